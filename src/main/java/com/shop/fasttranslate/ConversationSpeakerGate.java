package com.shop.fasttranslate;

import android.os.SystemClock;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Two-person speaker filter for one conversation. Each person enrols about 5 s of speech, which
 * the engine turns into an embedding kept in memory only. With the filter on, every utterance is
 * embedded and compared with both by cosine similarity: a clear match is kept, a clear mismatch
 * with both is discarded, and short or uncertain utterances are kept. Engine work runs on one
 * worker thread, every request has a timeout, and callbacks may arrive on any thread.
 */
final class ConversationSpeakerGate {
    interface Engine extends AutoCloseable {
        /** Embedding of one utterance; throws on audio it cannot take. */
        float[] embed(short[] pcm, int sampleRate);

        @Override void close();
    }

    interface Callback<T> {
        void onResult(T result);
    }

    enum Outcome { MATCHED, REJECTED, UNCERTAIN }

    static final class Decision {
        final boolean allow;
        final String reason;
        final Outcome outcome;
        /** Mean cosine with the closer speaker, 0 when nothing was compared. */
        final float bestScore;
        /** 0 or 1 for a match, otherwise -1. */
        final int matchedSlot;
        final long elapsedMs;

        private Decision(boolean allow, String reason, Outcome outcome, float bestScore,
                         int matchedSlot, long elapsedMs) {
            this.allow = allow;
            this.reason = reason;
            this.outcome = outcome;
            this.bestScore = bestScore;
            this.matchedSlot = matchedSlot;
            this.elapsedMs = elapsedMs;
        }

        /** Kept without a verdict, for example when too short or on timeout. */
        private static Decision keep(String reason, long startedAt) {
            return new Decision(true, reason, Outcome.UNCERTAIN, 0f, -1, since(startedAt));
        }
    }

    static final class Enrollment {
        final boolean success;
        /** "enrolled" on success; "ambiguous_enrollment" when both voices sound alike. */
        final String reason;
        final int registeredCount;
        final long elapsedMs;

        private Enrollment(boolean success, String reason, int registeredCount, long elapsedMs) {
            this.success = success;
            this.reason = reason;
            this.registeredCount = registeredCount;
            this.elapsedMs = elapsedMs;
        }
    }

    /** Cosine at or above which a voice is taken as the enrolled speaker's. */
    private static final float MATCH_SCORE = 0.5f;
    /** Cosine below which, for both speakers, a voice is taken as somebody else's. */
    private static final float OTHER_SCORE = 0.3f;
    /** The engine takes 1 to 8 seconds of audio. */
    private static final int MIN_SECONDS = 1, MAX_SECONDS = 8;
    private static final long CLASSIFY_TIMEOUT_MS = 4_000L, ENROLL_TIMEOUT_MS = 10_000L;

    private final Engine engine;
    private final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "speaker-gate");
        thread.setDaemon(true);
        return thread;
    });
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(
            runnable -> {
                Thread thread = new Thread(runnable, "speaker-gate-timeout");
                thread.setDaemon(true);
                return thread;
            });
    /** One flag per request still awaiting its result; setting it drops the result. */
    private final Set<AtomicBoolean> pending = ConcurrentHashMap.newKeySet();
    /** Unit-length embeddings of the two people, guarded by this. */
    private final float[][] slots = new float[2][];
    /** Bumped whenever the enrolled voices change, so work begun on older voices is not used. */
    private long version;
    private volatile boolean enabled;
    private boolean closed;

    ConversationSpeakerGate(Engine engine) {
        this.engine = engine;
    }

    boolean isEnabled() {
        return enabled;
    }

    /** Turning the filter on is refused (false) until both people are enrolled. */
    synchronized boolean setEnabled(boolean enable) {
        if (enable && (closed || getRegisteredCount() < 2)) return false;
        enabled = enable;
        return true;
    }

    synchronized int getRegisteredCount() {
        return (slots[0] == null ? 0 : 1) + (slots[1] == null ? 0 : 1);
    }

    /**
     * Judges one utterance. Under a second, or with the filter off, it is kept at once. Longer
     * than 8 s, it is judged on its first and last 8 s. The audio is copied before this returns.
     */
    void classify(long entryId, short[] samples, int sampleRate, Callback<Decision> callback) {
        long startedAt = SystemClock.elapsedRealtime();
        if (samples == null || sampleRate <= 0 || samples.length < MIN_SECONDS * sampleRate) {
            callback.onResult(Decision.keep("too_short", startedAt));
            return;
        }
        boolean off;
        float[][] enrolled;
        long current;
        synchronized (this) {
            off = closed || !enabled;
            enrolled = slots.clone();
            current = version;
        }
        if (off) {
            callback.onResult(Decision.keep("filter_off", startedAt));
            return;
        }
        int window = MAX_SECONDS * sampleRate;
        short[] head = Arrays.copyOf(samples, Math.min(samples.length, window));
        short[] tail = samples.length > window
                ? Arrays.copyOfRange(samples, samples.length - window, samples.length) : null;
        AtomicBoolean finished = new AtomicBoolean();
        pending.add(finished);
        try {
            ScheduledFuture<?> timeout = timer.schedule(() -> finish(finished, null, callback,
                    Decision.keep("timeout", startedAt)), CLASSIFY_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            worker.execute(new ConversationSpeakerGateClassifyRunnable(this, finished, entryId,
                    head, sampleRate, tail, current, enrolled, startedAt, timeout, callback));
        } catch (RejectedExecutionException closedMeanwhile) {
            wipe(head, tail);
            finish(finished, null, callback, Decision.keep("closed", startedAt));
        }
    }

    /** Worker side of classify; head and tail are this gate's copies and are wiped here. */
    void onClassifySamples(AtomicBoolean finished, long entryId, short[] head, int sampleRate,
                           short[] tail, long version, float[][] enrolled, long startedAt,
                           ScheduledFuture<?> timeout, Callback<Decision> callback) {
        try {
            if (finished.get()) return;
            boolean stale;
            synchronized (this) {
                stale = closed || version != this.version;
            }
            if (stale) {
                finish(finished, timeout, callback, Decision.keep("enrollment_changed", startedAt));
                return;
            }
            float[] scores = new float[2];
            int windows = 0;
            for (short[] clip : new short[][]{head, tail}) {
                if (clip == null) continue;
                float[] embedding = unit(engine.embed(clip, sampleRate));
                for (int slot = 0; slot < 2; slot++) scores[slot] += dot(embedding, enrolled[slot]);
                windows++;
            }
            int best = scores[0] >= scores[1] ? 0 : 1;
            float score = scores[best] / windows;
            finish(finished, timeout, callback, score >= MATCH_SCORE
                    ? new Decision(true, "matched", Outcome.MATCHED, score, best, since(startedAt))
                    : score < OTHER_SCORE
                    ? new Decision(false, "other_speaker", Outcome.REJECTED, score, -1, since(startedAt))
                    : new Decision(true, "uncertain", Outcome.UNCERTAIN, score, -1, since(startedAt)));
        } catch (RuntimeException failure) {
            finish(finished, timeout, callback, Decision.keep("embedding_failed", startedAt));
        } finally {
            wipe(head, tail);
        }
    }

    /**
     * Enrols slot 0 or 1 from one recording, replacing that slot's voice. It fails with
     * "ambiguous_enrollment" when the voice matches the other slot's. The audio is copied before
     * this returns, because the caller zeroes its buffer right after.
     */
    void enroll(int slot, short[] pcm, int sampleRate, Callback<Enrollment> callback) {
        long startedAt = SystemClock.elapsedRealtime();
        short[] copy = pcm.clone();
        long current;
        int count;
        synchronized (this) {
            current = version;
            count = getRegisteredCount();
        }
        AtomicBoolean finished = new AtomicBoolean();
        pending.add(finished);
        try {
            ScheduledFuture<?> timeout = timer.schedule(new ConversationSpeakerGateEnrollRunnable(
                    this, finished, callback, count, startedAt), ENROLL_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            worker.execute(new ConversationSpeakerGateTimeoutRunnable(this, finished, current, copy,
                    slot, sampleRate, startedAt, timeout, callback));
        } catch (RejectedExecutionException closedMeanwhile) {
            Arrays.fill(copy, (short) 0);
            finish(finished, null, callback, new Enrollment(false, "closed", count, since(startedAt)));
        }
    }

    /** Worker side of enroll; pcm is this gate's copy and is wiped here. */
    void onEnrollSamples(AtomicBoolean finished, long version, short[] pcm, int slot,
                         int sampleRate, long startedAt, ScheduledFuture<?> timeout,
                         Callback<Enrollment> callback) {
        try {
            if (finished.get()) return;
            String failure;
            try {
                float[] embedding = unit(engine.embed(pcm, sampleRate));
                synchronized (this) {
                    float[] other = slots[1 - slot];
                    if (closed || version != this.version) failure = "enrollment_changed";
                    else if (other != null && dot(embedding, other) >= MATCH_SCORE) {
                        failure = "ambiguous_enrollment";
                    } else {
                        // Claimed before storing, so a timeout firing now cannot report a failure
                        // for a voice that was kept.
                        if (!finished.compareAndSet(false, true)) return;
                        slots[slot] = embedding;
                        this.version++;
                        failure = null;
                    }
                }
            } catch (RuntimeException error) {
                failure = "embedding_failed";
            }
            if (failure != null) {
                finish(finished, timeout, callback,
                        new Enrollment(false, failure, getRegisteredCount(), since(startedAt)));
            } else {
                deliver(finished, timeout, callback,
                        new Enrollment(true, "enrolled", getRegisteredCount(), since(startedAt)));
            }
        } finally {
            Arrays.fill(pcm, (short) 0);
        }
    }

    /**
     * Timeout of one enrolment: it fails and the voices stay as they were, so registeredCount
     * is the count taken when it started.
     */
    void onEnrollFinished(AtomicBoolean finished, Callback<Enrollment> callback,
                          int registeredCount, long startedAt) {
        finish(finished, null, callback,
                new Enrollment(false, "timeout", registeredCount, since(startedAt)));
    }

    /** Forgets both voices and turns the filter off; pending results are dropped. */
    void clear() {
        cancelPending();
        synchronized (this) {
            for (int slot = 0; slot < 2; slot++) {
                if (slots[slot] != null) Arrays.fill(slots[slot], 0f);
                slots[slot] = null;
            }
            version++;
            enabled = false;
        }
    }

    /** Drops the results of every request not yet answered; their callbacks never run. */
    void cancelPending() {
        pending.removeIf(flag -> {
            flag.set(true);
            return true;
        });
    }

    /** The engine is closed on the worker, after the task it may be running. */
    void close() {
        synchronized (this) {
            if (closed) return;
            closed = true;
        }
        clear();
        worker.execute(engine::close);
        worker.shutdown();
        timer.shutdownNow();
    }

    private <T> void finish(AtomicBoolean finished, ScheduledFuture<?> timeout,
                            Callback<T> callback, T result) {
        if (finished.compareAndSet(false, true)) deliver(finished, timeout, callback, result);
    }

    /** For a request whose flag the caller has already claimed. */
    private <T> void deliver(AtomicBoolean finished, ScheduledFuture<?> timeout,
                             Callback<T> callback, T result) {
        pending.remove(finished);
        if (timeout != null) timeout.cancel(false);
        callback.onResult(result);
    }

    private static float[] unit(float[] vector) {
        double sum = 0;
        for (float value : vector) sum += value * value;
        double norm = Math.sqrt(sum);
        if (!(norm > 0) || Double.isInfinite(norm)) throw new IllegalArgumentException("Empty embedding");
        float[] out = new float[vector.length];
        for (int i = 0; i < vector.length; i++) out[i] = (float) (vector[i] / norm);
        return out;
    }

    private static float dot(float[] a, float[] b) {
        if (a.length != b.length) throw new IllegalArgumentException("Embedding size changed");
        float sum = 0;
        for (int i = 0; i < a.length; i++) sum += a[i] * b[i];
        return sum;
    }

    private static void wipe(short[] head, short[] tail) {
        Arrays.fill(head, (short) 0);
        if (tail != null) Arrays.fill(tail, (short) 0);
    }

    private static long since(long startedAt) {
        return SystemClock.elapsedRealtime() - startedAt;
    }
}
