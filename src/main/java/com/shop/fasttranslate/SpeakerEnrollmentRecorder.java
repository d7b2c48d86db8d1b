/*
 * Records one fixed-length 16 kHz mono utterance on a single daemon worker thread and hands the
 * samples to a Listener. Each start or cancel bumps a generation counter, and every stage checks
 * it so that superseded or closed captures go quiet. A scheduled watchdog stops the shared current
 * input after eight seconds so that a blocked read returns. pendingWork and current together
 * report whether the audio source has been fully released.
 */
package com.shop.fasttranslate;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/** Captures one bounded local speaker-enrollment utterance on a disposable worker. */
public final class SpeakerEnrollmentRecorder implements AutoCloseable {
    private static final int RATE = 16_000;
    /**
     * 72,000 samples at 16,000 Hz is 4.5 seconds of audio.
     */
    private static final int SAMPLES = 72_000;

    /**
     * Once set by close, active fails for every generation and start returns without queuing work.
     */
    private volatile boolean closed;

    public interface Listener {
        void onProgress(int secondsLeft);
        void onComplete(short[] samples, int sampleRate);
        void onError(String error);
    }

    interface Input extends AutoCloseable {
        void start();
        int read(short[] out, int offset, int length);
        void stop();
        @Override
        void close();
    }

    interface Factory {
        Input create();
    }

    private final Factory factory;
    private final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "speaker-enrollment-input");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Incremented by each start (through cancel) and each cancel; a capture only stays active
     * while this still equals the value it was given.
     */
    private final AtomicLong generation = new AtomicLong();
    /**
     * Counts captures that are queued or running; it is decremented in record's finally block or
     * when the executor rejects the task.
     */
    private final AtomicInteger pendingWork = new AtomicInteger();
    private final ScheduledExecutorService watchdog = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "speaker-enrollment-deadline");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Shared with cancel and the watchdog so that they can stop a read in progress from another
     * thread.
     */
    private volatile Input current;

    public SpeakerEnrollmentRecorder() { this(AndroidInput::new); }

    SpeakerEnrollmentRecorder(Factory factory) { this.factory = factory; }

    public void start(Listener listener) {
        if (listener == null) throw new IllegalArgumentException("Missing enrollment listener");
        // Invalidates any earlier capture before reading the generation that the new capture will
        // own.
        cancel();
        if (closed) return;
        long current = generation.get();
        pendingWork.incrementAndGet();
        try {
            worker.execute(() -> record(current, listener));
        } catch (RejectedExecutionException ignored) {
            // Execution is rejected after close has shut the worker down, so the count is rolled
            // back.
            pendingWork.decrementAndGet();
        }
    }

    private void record(long current, Listener listener) {
        short[] samples = new short[SAMPLES];
        Input input = null;
        AtomicBoolean timedOut = new AtomicBoolean();
        ScheduledFuture<?> deadlineTask = null;
        boolean completed = false;
        String terminalError = null;
        try {
            if (!active(current)) return;
            // Stopping the input makes a blocked read return, so the loop can notice the timeout.
            deadlineTask = watchdog.schedule(() -> {
                if (!active(current)) return;
                timedOut.set(true);
                Input running = this.current;
                if (running != null) {
                    try { running.stop(); } catch (RuntimeException ignored) { }
                }
            }, 8L, TimeUnit.SECONDS);
            input = factory.create();
            // Rechecks the generation after the possibly slow create, and refuses to start if the
            // watchdog has already fired while no input was published.
            synchronized (this) {
                if (!active(current)) return;
                this.current = input;
                if (timedOut.get()) throw new IllegalStateException("capture_timeout");
                input.start();
            }
            int written = 0;
            // A second, wall-clock deadline covers reads that return normally but slowly without
            // the watchdog being involved.
            final long deadline = System.nanoTime() + 8_000_000_000L;
            int lastSeconds = -1;
            while (written < SAMPLES && active(current)) {
                if (timedOut.get() || System.nanoTime() > deadline) {
                    throw new IllegalStateException("capture_timeout");
                }
                int remaining = SAMPLES - written;
                // Rounds up, so remaining 72,000 gives (72,000 + 15,999) / 16,000 = 5, and
                // remaining 1,600 gives 1; progress is reported only when this value changes.
                int secondsLeft = Math.max(0, (remaining + RATE - 1) / RATE);
                if (secondsLeft != lastSeconds) {
                    listener.onProgress(secondsLeft);
                    lastSeconds = secondsLeft;
                }
                // Each read asks for at most 1,600 samples, which is 0.1 seconds.
                int read = input.read(samples, written, Math.min(1_600, remaining));
                // A stopped or failed recorder returns zero or a negative code, which ends the
                // capture as unavailable.
                if (read <= 0 || read > remaining) throw new IllegalStateException("capture_unavailable");
                written += read;
            }
            input.stop();
            input.close();
            synchronized (this) {
                if (this.current == input) this.current = null;
            }
            input = null;

            // A cancel during the loop exits with fewer than SAMPLES written, so no callback is
            // made.
            if (active(current) && written == SAMPLES) {
                completed = true;
                listener.onComplete(samples, RATE);
            }
        } catch (Exception ignored) {
            // A failing completion callback is not reported as a capture error.
            terminalError = !completed && active(current)
                    ? timedOut.get() ? "capture_timeout" : "capture_unavailable"
                    : null;
        } finally {
            // A watchdog that has not run yet is dropped; an already running one is allowed to
            // finish.
            if (deadlineTask != null) deadlineTask.cancel(false);
            if (input != null) {
                try { input.stop(); } catch (RuntimeException ignored) { }
                try { input.close(); } catch (RuntimeException ignored) { }
                synchronized (this) {
                    if (this.current == input) this.current = null;
                }
            }
            if (!completed) {
                // Audio that was never delivered is wiped from the buffer.
                Arrays.fill(samples, (short) 0);
            }
            pendingWork.decrementAndGet();
        }
        // Called after the finally block, so isCaptureReleased is already true when the listener
        // sees the error.
        if (terminalError != null && active(current)) listener.onError(terminalError);
    }

    private boolean active(long value) { return !closed && generation.get() == value; }

    /**
     * Only true when no input is published and no capture is queued or running.
     */
    public boolean isCaptureReleased() {
        return current == null && pendingWork.get() == 0;
    }

    /**
     * Does not wait for the worker; the capture notices the new generation at its next check.
     */
    public void cancel() {
        generation.incrementAndGet();
        Input running = current;
        if (running != null) {
            try { running.stop(); } catch (RuntimeException ignored) { }
        }
    }

    @Override
    public void close() {
        closed = true;
        cancel();
        worker.shutdown();
        watchdog.shutdown();
    }

    private static final class AndroidInput implements Input {
        private final AudioRecord record;

        AndroidInput() {
            int min = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            if (min <= 0) throw new IllegalStateException("capture_unavailable");
            record = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(min, 3_200 * Short.BYTES));
            if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                record.release();
                throw new IllegalStateException("capture_unavailable");
            }
        }

        @Override public void start() { record.startRecording(); }
        @Override public int read(short[] out, int offset, int length) { return record.read(out, offset, length); }
        @Override public void stop() {
            // An IllegalStateException from stopping a recorder that is not recording is
            // swallowed, so repeated stops from cancel, the watchdog and cleanup stay harmless.
            try { record.stop(); } catch (IllegalStateException ignored) { }
        }
        @Override public void close() { record.release(); }
    }
}
