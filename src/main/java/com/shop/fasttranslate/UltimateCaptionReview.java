/*
 * Schedules reviews of caption translations across two separate reviewer transports, with at most
 * six queued jobs and a capped, id-ordered map holding the newest snapshot of each entry. consider
 * records a snapshot and its preceding context and queues a job when the policy gives a review
 * reason, and pump hands queued jobs to idle workers. Each job is ended once, by finish or
 * discard, whichever the timeout runnable, the transport callbacks, invalidate, reset or a queue
 * drop reaches first. A generation counter and snapshot identity decide whether a result still
 * reaches the listener.
 */
package com.shop.fasttranslate;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/** Bounded, two-worker caller of the text-review relay. */
final class UltimateCaptionReview implements AutoCloseable {
    interface Reviewer {
        interface Callback { void complete(String text); void failed(); void settled(); }
        void review(String source, String language, String before, TranslationContext context, Callback callback);
        boolean busy(); void cancel(); void close();
    }
    interface Listener { void correction(long entryId, String source, String language, String before, String after); void outcome(long entryId, String status, long latencyMs); }
    /**
     * The deadline is measured from when the job was queued, not from when a worker took it, so
     * queue wait uses up review time; a job queued at 1000 and started at 3000 gets its timeout
     * 2500 ms later.
     */
    private static final long DEADLINE_MS = 4500L; private static final int MAX_PENDING = 6; private static final int MAX_SNAPSHOTS = 256;
    /**
     * When latest grows past 256 entries, the lowest ids are evicted first. reset increments
     * generation, which makes every job created earlier stale.
     */
    private final CaptionTranslator.Dispatch dispatch; private final Listener listener; private final Worker[] workers; private final ArrayDeque<Job> pending = new ArrayDeque<>(); private final TreeMap<Long, Snapshot> latest = new TreeMap<>(); private long generation; private boolean closed;
    /**
     * Each worker needs its own transport, because busy and cancel act per transport and a shared
     * one would couple the two workers.
     */
    UltimateCaptionReview(CaptionTranslator.Dispatch dispatch, Listener listener, Reviewer first, Reviewer second) { if (dispatch == null || listener == null || first == null || second == null || first == second) throw new IllegalArgumentException("Independent review collaborators required"); this.dispatch = dispatch; this.listener = listener; workers = new Worker[]{new Worker(first), new Worker(second)}; }
    static UltimateCaptionReview forRelay(CloudEndpointConfig config, Listener listener) { final Handler main = new Handler(Looper.getMainLooper()); return new UltimateCaptionReview(new CaptionTranslator.Dispatch() { public void run(Runnable r) { main.post(r); } public void later(Runnable r, long d) { main.postDelayed(r, d); } public void remove(Runnable r) { main.removeCallbacks(r); } public long now() { return SystemClock.elapsedRealtime(); } }, listener, new ClientReviewer(config), new ClientReviewer(config)); }
    /**
     * An unchanged snapshot returns early, so repeated calls do not trigger a new review.
     * invalidate runs before the put, so jobs for the old text are dropped. If the new id is the
     * smallest of 257 entries, it is evicted at once and its job later ends silently as stale. A
     * full queue drops its oldest job as queue_dropped.
     */
    void consider(long entryId, String source, String language, String before) { if (closed || entryId <= 0) return; if (!UltimateReviewPolicy.valid(source, language, before)) { invalidate(entryId); return; } Snapshot old = latest.get(entryId); if (old != null && old.same(source, language, before)) return; invalidate(entryId); Snapshot next = new Snapshot(entryId, source, language, before); TranslationContext context = contextBefore(entryId); latest.put(entryId, next); while (latest.size() > MAX_SNAPSHOTS) latest.pollFirstEntry(); if (UltimateReviewPolicy.reason(source, before, language).isEmpty()) { listener.outcome(entryId, "not_needed", 0); return; } if (pending.size() == MAX_PENDING) finish(pending.removeFirst(), "queue_dropped", null); pending.addLast(new Job(next, context, dispatch.now(), generation)); pump(); }
    /**
     * Cancelled jobs are discarded without any outcome. A worker whose transport still reports
     * busy after cancel keeps its job, so pump skips that worker until the settled callback frees
     * it.
     */
    void invalidate(long entryId) { latest.remove(entryId); for (Iterator<Job> it = pending.iterator(); it.hasNext(); ) { Job job = it.next(); if (job.snapshot.id == entryId) { it.remove(); discard(job); } } for (Worker worker : workers) { Job active = worker.job; if (active == null || active.snapshot.id != entryId) continue; discard(active); worker.transport.cancel(); if (!worker.transport.busy() && worker.job == active) worker.job = null; } pump(); }
    /**
     * The snapshot is replaced only while it still holds the pre-correction text. A later consider
     * with the corrected text then counts as unchanged and is not reviewed again.
     */
    void acceptCorrection(long entryId, String source, String language, String before, String after) { if (closed || !UltimateReviewPolicy.valid(source, language, after)) return; Snapshot old = latest.get(entryId); if (old != null && old.same(source, language, before)) latest.put(entryId, new Snapshot(entryId, source, language, after)); }
    /**
     * Walks earlier entries from nearest to oldest, skips any whose source plus translation would
     * push the total past 900 characters, and stops at three. With lengths 400, 600 and 300 it
     * keeps 400, skips 600 because the total would be 1000, and keeps 300 for a total of 700.
     * addFirst keeps the result in oldest-first order.
     */
    private TranslationContext contextBefore(long entryId) { ArrayDeque<TranslationContext.Turn> kept = new ArrayDeque<>(); int used = 0; for (Map.Entry<Long, Snapshot> entry : latest.headMap(entryId, false).descendingMap().entrySet()) { Snapshot snapshot = entry.getValue(); int next = used + snapshot.source.length() + snapshot.before.length(); if (next > 900) continue; kept.addFirst(new TranslationContext.Turn(snapshot.language, snapshot.source, snapshot.before)); used = next; if (kept.size() == 3) break; } return new TranslationContext(new ArrayList<>(kept)); }
    /**
     * Stale jobs and jobs past their deadline are drained before a worker gets one. This keeps the
     * remaining budget passed to start positive.
     */
    private void pump() { if (closed) return; for (Worker worker : workers) { Job job; if (worker.job != null || worker.transport.busy()) continue; job = pending.pollFirst(); while (job != null && (!current(job) || dispatch.now() - job.started >= DEADLINE_MS)) { finish(job, "expired", null); job = pending.pollFirst(); } if (job != null) start(worker, job); } }
    /**
     * complete and failed free the worker only when the transport is no longer busy; otherwise
     * settled frees it. settled also ends the job as incomplete if no result arrived. A
     * synchronous throw from review counts as failed.
     */
    private void start(final Worker worker, final Job job) { worker.job = job; job.timeout = new Runnable() { public void run() { if (worker.job != job || job.finished) return; finish(job, "timeout", null); worker.transport.cancel(); if (!worker.transport.busy() && worker.job == job) { worker.job = null; pump(); } } }; dispatch.later(job.timeout, DEADLINE_MS - (dispatch.now() - job.started)); try { Snapshot s = job.snapshot; worker.transport.review(s.source, s.language, s.before, job.context, new Reviewer.Callback() { public void complete(String text) { finish(job, "checked", text); releaseIfIdle(worker, job); } public void failed() { finish(job, "failed", null); releaseIfIdle(worker, job); } public void settled() { if (worker.job != job) return; if (!job.finished) finish(job, "incomplete", null); worker.job = null; pump(); } }); } catch (RuntimeException error) { finish(job, "failed", null); worker.transport.cancel(); if (!worker.transport.busy() && worker.job == job) { worker.job = null; pump(); } } }
    /**
     * Uses identity rather than equality, so any newer snapshot for the id, including one stored
     * by acceptCorrection, makes the job stale.
     */
    private boolean current(Job job) { return !closed && job.generation == generation && latest.get(job.snapshot.id) == job.snapshot; }
    private void releaseIfIdle(Worker worker, Job job) { if (worker.job == job && !worker.transport.busy()) { worker.job = null; pump(); } }
    /**
     * Idempotent: marks the job finished and unschedules its timeout without notifying the
     * listener.
     */
    private void discard(Job job) { if (job.finished) return; job.finished = true; if (job.timeout != null) dispatch.remove(job.timeout); }
    /**
     * Once the deadline has passed, every status is reported as timeout. After
     * listener.correction, current is not checked again because the callback may already have
     * replaced the snapshot. Only generation and closed are checked before corrected is reported.
     */
    private void finish(Job job, String status, String review) { if (job.finished) return; discard(job); if (!current(job)) return; long latency = Math.max(0L, dispatch.now() - job.started); if (latency >= DEADLINE_MS) { listener.outcome(job.snapshot.id, "timeout", latency); return; } Snapshot s = job.snapshot; String edit = UltimateReviewPolicy.correction(s.source, s.language, s.before, review); if (edit != null) { listener.correction(s.id, s.source, s.language, s.before, edit); if (!closed && generation == job.generation) listener.outcome(s.id, "corrected", latency); return; } listener.outcome(s.id, review == null ? status : UltimateReviewPolicy.unchanged(review) ? "confirmed" : "edit_rejected", latency); }
    /**
     * A worker whose transport is still busy keeps its discarded job until that transport settles.
     */
    void reset() { generation++; pending.clear(); latest.clear(); for (Worker worker : workers) { Job active = worker.job; if (active != null) discard(active); worker.transport.cancel(); if (!worker.transport.busy() && worker.job == active) worker.job = null; } }
    /**
     * closed is set before reset, so pump and current reject further work during teardown.
     */
    @Override public void close() { if (closed) return; closed = true; reset(); for (Worker worker : workers) worker.transport.close(); }
    private static final class Snapshot { final long id; final String source; final String language; final String before; Snapshot(long id, String source, String language, String before) { this.id = id; this.source = source; this.language = language; this.before = before; } boolean same(String value, String lang, String text) { return source.equals(value) && language.equals(lang) && before.equals(text); } }
    private static final class Job { final Snapshot snapshot; final TranslationContext context; final long started; final long generation; boolean finished; Runnable timeout; Job(Snapshot snapshot, TranslationContext context, long started, long generation) { this.snapshot = snapshot; this.context = context; this.started = started; this.generation = generation; } }
    private static final class Worker { final Reviewer transport; Job job; Worker(Reviewer transport) { this.transport = transport; } }
    /**
     * Streaming deltas are ignored, and only final results or settlement are passed on. The
     * question_relation reason uses a separate call that always targets zh. Other reviews target
     * ru when the language is zh, and zh otherwise.
     */
    private static final class ClientReviewer implements Reviewer { final TranslationClient client; ClientReviewer(CloudEndpointConfig config) { client = new TranslationClient(config); } public void review(String source, String language, String before, TranslationContext context, Reviewer.Callback callback) { TranslationClient.Listener listener = new TranslationClient.Listener() { public void onDelta(String text, long index) { } public void onComplete(String text, long requestId, long latency) { callback.complete(text); } public void onError(String message) { callback.failed(); } public void onTransportSettled() { callback.settled(); } }; if ("question_relation".equals(UltimateReviewPolicy.reason(source, before, language))) client.reviewQuestionRelation(source, language, "zh", before, context, listener); else client.review(source, language, "zh".equals(language) ? "ru" : "zh", before, context, listener); } public boolean busy() { return client.hasUnsettledWork(); } public void cancel() { client.cancel(); } public void close() { client.close(); } }
}
