/*
 * Screens each caption translation with SonioxReviewPolicy and, when the policy names a reason,
 * queues a review job for one of two Reviewer workers, reporting decisions through
 * Listener.outcome and accepted rewrites through Listener.correction. consider admits an id, pump
 * hands the oldest unexpired job to an idle worker, start arms a deadline timer and sends the
 * request, and finish turns the reply into a status. A worker is freed only once its transport
 * reports no unsettled work, and each freed slot calls pump again. A generation counter raised by
 * reset keeps jobs from before the reset from reporting anything.
 */
package com.shop.fasttranslate;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashSet;

final class SonioxCaptionReview implements AutoCloseable {
    private static final int MAX_PENDING = 6;
    /**
     * The deadline counts from when consider queued the job, so time spent waiting in pending uses
     * up part of the same 4.5 s budget.
     */
    private static final long DEADLINE_MS = 4_500L;
    private final ArrayDeque<Job> pending = new ArrayDeque<>();
    /**
     * Holds at most three earlier turns, kept only for zh or ru targets, and is used as
     * conversation context for later reviews.
     */
    private final ArrayDeque<TranslationContext.Turn> recent = new ArrayDeque<>();
    /**
     * Insertion-ordered, so trimming to 256 evicts the oldest ids first; an evicted id could be
     * admitted again.
     */
    private final LinkedHashSet<Long> admitted = new LinkedHashSet<>();
    private final Worker[]workers;
    private final CaptionTranslator.Dispatch dispatch;
    private final Listener listener;
    /**
     * Each job records the generation at creation, and finish stays silent for jobs whose
     * generation no longer matches.
     */
    private long generation;
    private boolean closed;

    SonioxCaptionReview(CaptionTranslator.Dispatch dispatch,Listener listener,Reviewer first,Reviewer second){
        this.dispatch=dispatch;this.listener=listener;workers=new Worker[]{new Worker(first),new Worker(second)};
    }

    static SonioxCaptionReview forRelay(CloudEndpointConfig cloud,Listener listener){
        Handler main=new Handler(Looper.getMainLooper());
        CaptionTranslator.Dispatch dispatch=new CaptionTranslator.Dispatch(){
            public void run(Runnable task){main.post(task);}
            public void later(Runnable task,long delayMillis){main.postDelayed(task,delayMillis);}
            public void remove(Runnable task){main.removeCallbacks(task);}
            public long now(){return SystemClock.elapsedRealtime();}
        };
        return new SonioxCaptionReview(dispatch,listener,new ClientReviewer(cloud),new ClientReviewer(cloud));
    }

    void consider(long id,String source,String target,String presented){
        if(closed||id<=0||admitted.contains(id))return;
        admitted.add(id);while(admitted.size()>256)admitted.remove(admitted.iterator().next());
        // The context is copied before the current turn is appended, so a job sees only the turns
        // before it.
        String reason=SonioxReviewPolicy.reason(source,presented,target);TranslationContext context=new TranslationContext(new ArrayList<>(recent));
        if(source!=null&&presented!=null&&!source.trim().isEmpty()&&!presented.trim().isEmpty()&&source.length()<=2000&&presented.length()<=2000&&("zh".equals(target)||"ru".equals(target)))recent.addLast(new TranslationContext.Turn(target,source,presented));
        while(recent.size()>3)recent.removeFirst();
        if(reason.isEmpty()){listener.outcome(id,"not_needed",0L);return;}
        // With six jobs waiting, the oldest is dropped and reported so that the newest caption
        // always gets a slot.
        if(pending.size()==MAX_PENDING)listener.outcome(pending.removeFirst().id,"queue_dropped",0L);
        pending.addLast(new Job(id,source,target,presented,context,dispatch.now(),generation));pump();
    }

    private void pump(){
        if(closed)return;
        // A worker counts as idle only when it holds no job and its transport has settled, so a
        // cancelled request still in flight blocks that worker.
        for(Worker worker:workers)if(worker.job==null&&!worker.transport.busy()){
            // Jobs already past the deadline are reported as expired with their age and skipped
            // until a live one is found.
            Job job=pending.pollFirst();while(job!=null&&dispatch.now()-job.started>=DEADLINE_MS){listener.outcome(job.id,"expired",dispatch.now()-job.started);job=pending.pollFirst();}
            if(job!=null)start(worker,job);
        }
    }

    private void start(final Worker worker,final Job job){
        worker.job=job;
        job.timeout=()->{if(worker.job!=job||job.finished)return;finish(job,"timeout",null);worker.transport.cancel();if(!worker.transport.busy()){worker.job=null;pump();}};
        // Schedules only the time left; a job that waited 1000 ms in the queue gets a timer of
        // 3500 ms.
        dispatch.later(job.timeout,DEADLINE_MS-(dispatch.now()-job.started));
        try{worker.transport.review(job.source,job.language,job.before,job.context,new Reviewer.Callback(){
            public void complete(String reply){finish(job,"checked",reply);releaseIfIdle(worker,job);}
            public void failed(){finish(job,"failed",null);releaseIfIdle(worker,job);}
            // settled is the one callback that frees the worker even after a reset or timeout has
            // marked the job finished, because the transport is idle by then.
            public void settled(){if(worker.job!=job)return;if(!job.finished)finish(job,"incomplete",null);worker.job=null;pump();}
        });}catch(RuntimeException error){finish(job,"failed",null);worker.transport.cancel();if(!worker.transport.busy()){worker.job=null;pump();}}
    }

    private void releaseIfIdle(Worker worker,Job job){if(worker.job!=job||worker.transport.busy())return;worker.job=null;pump();}

    private void finish(Job job,String status,String reply){
        // The finished flag makes the first of reply, failure, timeout or settle win, and later
        // calls return at once.
        if(job.finished)return;job.finished=true;dispatch.remove(job.timeout);if(closed||job.generation!=generation)return;
        long elapsed=dispatch.now()-job.started;
        // A reply that arrives after the deadline is reported as a timeout and is never turned
        // into a correction.
        if(elapsed>=DEADLINE_MS){listener.outcome(job.id,"timeout",elapsed);return;}
        String correction=SonioxReviewPolicy.correction(job.source,job.language,job.before,reply);
        if(correction!=null){listener.correction(job.id,job.source,job.language,job.before,correction);listener.outcome(job.id,"corrected",elapsed);return;}
        // A non-null reply that yields no correction becomes confirmed when it holds an empty edit
        // list and edit_rejected otherwise.
        if(reply!=null)status=SonioxReviewPolicy.unchanged(reply)?"confirmed":"edit_rejected";listener.outcome(job.id,status,elapsed);
    }

    void reset(){
        generation++; pending.clear(); recent.clear(); admitted.clear();
        // In-flight jobs are marked finished without a report, and a worker whose transport is
        // still busy keeps its job until the settled callback releases it.
        for(Worker worker:workers){if(worker.job!=null){worker.job.finished=true;dispatch.remove(worker.job.timeout);}worker.transport.cancel();if(!worker.transport.busy())worker.job=null;}
    }

    /**
     * reset runs first, so no pending or in-flight job reports anything once the transports are
     * closed.
     */
    @Override public void close(){ if(closed)return;closed=true; reset(); for(Worker worker:workers)worker.transport.close(); }

    interface Listener{ void correction(long id,String source,String sourceLanguage,String before,String after); void outcome(long id,String status,long elapsed); }

    private static final class Job{
        final long id,generation; final long started; final String source,language,before; final TranslationContext context;
        Runnable timeout; boolean finished;
        Job(long id,String source,String language,String before,TranslationContext context,long started,long generation){this.id=id;this.source=source;this.language=language;this.before=before;this.context=context;this.started=started;this.generation=generation;}
    }

    private static final class Worker{ final Reviewer transport; Job job; Worker(Reviewer transport){this.transport=transport;} }

    interface Reviewer{
        interface Callback{void complete(String structuredReply); void failed(); void settled();}
        void review(String source,String sourceLanguage,String currentTranslation,TranslationContext context,Callback callback);
        boolean busy(); void cancel(); void close();
    }

    private static final class ClientReviewer implements Reviewer{
        final TranslationClient client;
        ClientReviewer(CloudEndpointConfig cloud){client=new TranslationClient(cloud);}
        public void review(String source,String language,String currentTranslation,TranslationContext context,Callback callback){
            // The reviewer is asked to translate into the other language of the zh/ru pair;
            // partial deltas are ignored and only the full reply is used.
            String target="zh".equals(language)?"ru":"zh";
            client.review(source,language,target,currentTranslation,context,new TranslationClient.Listener(){
                public void onDelta(String text,long elapsed){}
                public void onComplete(String text,long first,long total){callback.complete(text);}
                public void onError(String message){callback.failed();}
                public void onTransportSettled(){callback.settled();}
            });
        }
        public boolean busy(){return client.hasUnsettledWork();}
        public void cancel(){client.cancel();}
        public void close(){client.close();}
    }
}
