/*
 * Measures main-thread responsiveness by posting a Ping from a scheduler thread every second and
 * timing how long it waits before the main looper runs it. A tick posts a new Ping only when none
 * is pending; otherwise it measures the wait and reports onStall once per ping past the threshold.
 * When the Ping runs, it clears itself, reports onRecovered if a stall was reported, and emits
 * onSnapshot at most every 15 seconds. All state is guarded by gate, and a generation counter
 * bumped on every start, stop and failed start turns ticks and pings from earlier runs into
 * no-ops.
 */
package com.shop.fasttranslate;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Low-overhead 1s heartbeat that reports main-thread stalls. */
public final class UiHealthProbe implements AutoCloseable {
    public interface Listener {
        void onStall(long blockedMillis);
        void onRecovered(long blockedMillis);
        void onSnapshot();
    }

    /**
     * With one-second ticks a stall is usually first seen on the second tick after posting, near 2
     * s, because the check at about 1 s is not yet over 1500 ms.
     */
    static final long STALL_AFTER_MS = 1_500L;
    /**
     * Snapshots come only from a Ping that ran, so none are emitted while the main thread is
     * blocked.
     */
    static final long SNAPSHOT_EVERY_MS = 15_000L;

    private final Listener listener;
    private final Clock clock;
    private final MainDispatcher main;
    private final Scheduler scheduler;
    private final Object gate = new Object();

    private Cancellation timer;
    /**
     * Ticks and pings carry the value they were created under and act only while it still matches.
     */
    private long generation;
    private boolean running;
    private boolean closed;
    /**
     * The ping posted to the main thread that has not run yet; a tick never posts a second one
     * while this is set.
     */
    private Ping pending;
    private long lastSnapshotAt;

    public UiHealthProbe(Listener listener) {
        this(listener, SystemClock::elapsedRealtime, androidMainDispatcher(),
                new ScheduledExecutorScheduler());
    }

    /**
     * All four dependencies are required; a null fails immediately rather than at the first tick.
     */
    UiHealthProbe(Listener listener, Clock clock, MainDispatcher main,
                  Scheduler scheduler) {
        if (listener == null || clock == null || main == null || scheduler == null)
            throw new IllegalArgumentException("Missing UI health diagnostic dependency");
        this.listener = listener;
        this.clock = clock;
        this.main = main;
        this.scheduler = scheduler;
    }

    /**
     * Starting while running or after close does nothing. If scheduling throws, the probe falls
     * back to stopped and bumps generation so nothing from the attempt can act.
     */
    public void start() {
        synchronized (gate) {
            if (closed || running) return;
            running = true;
            final long id = ++generation;
            // Resetting here means the first snapshot comes no sooner than 15 s after start.
            lastSnapshotAt = clock.now();
            try {
                timer = scheduler.everySecond(() -> tick(id));
            } catch (RuntimeException ignored) {
                running = false;
                generation++;
            }
        }
    }

    public void stop() {
        synchronized (gate) {
            stopLocked();
        }
    }

    @Override
    public void close() {
        synchronized (gate) {
            // Closing is one-way: afterwards start returns at once and active is always false.
            if (closed) return;
            stopLocked();
            closed = true;
            try {
                scheduler.close();
            } catch (RuntimeException ignored) {
                // Diagnostics must never prevent closing.
            }
        }
    }

    /**
     * Clears timer and pending before cancelling or removing them, so a throw from either call
     * still leaves the probe stopped; the generation bump covers a tick or ping already in flight.
     */
    private void stopLocked() {
        running = false;
        generation++;
        Cancellation currentTimer = timer;
        timer = null;
        Ping ping = pending;
        pending = null;
        if (currentTimer != null) {
            try {
                currentTimer.cancel();
            } catch (RuntimeException ignored) {
                // A failed cancellation must not keep the probe from stopping.
            }
        }
        if (ping != null) {
            try {
                main.remove(ping);
            } catch (RuntimeException ignored) {
                // Keep shutdown resilient if the main loop rejects removal.
            }
        }
    }

    private boolean active(long id) {
        return running && !closed && generation == id;
    }

    private void tick(long id) {
        synchronized (gate) {
            if (!active(id)) return;
            long now = clock.now();
            if (pending == null) {
                Ping ping = new Ping(id, now);
                pending = ping;
                try {
                    // A rejected post leaves nothing pending, so the next tick tries again. The
                    // identity check covers a dispatcher that ran the ping inline, which would
                    // already have cleared pending through the reentrant lock.
                    if (!main.post(ping) && pending == ping) pending = null;
                } catch (RuntimeException ignored) {
                    if (pending == ping) pending = null;
                }
                return;
            }

            // Clamped at zero in case the clock reads earlier than postedAt.
            long blocked = Math.max(0L, now - pending.postedAt);
            if (!pending.reported && blocked > STALL_AFTER_MS) {
                pending.reported = true;
                try {
                    listener.onStall(blocked);
                } catch (RuntimeException ignored) {
                    // Listener failures are ignored.
                }
            }
        }
    }

    private final class Ping implements Runnable {
        private final long generation;
        private final long postedAt;
        private boolean reported;

        Ping(long generation, long postedAt) {
            this.generation = generation;
            this.postedAt = postedAt;
        }

        @Override
        public void run() {
            synchronized (gate) {
                // A ping from an earlier run, or one that stop already detached, exits without
                // touching state.
                if (!active(generation) || pending != this) return;
                pending = null;
                long now = clock.now();
                if (reported) {
                    try {
                        listener.onRecovered(Math.max(0L, now - postedAt));
                    } catch (RuntimeException ignored) {
                        // The probe must continue emitting periodic snapshots after listener failure.
                    }
                }
                // Rechecks active because onRecovered runs under the same reentrant lock and may
                // have stopped or closed the probe.
                if (active(generation) && now - lastSnapshotAt >= SNAPSHOT_EVERY_MS) {
                    lastSnapshotAt = now;
                    try {
                        listener.onSnapshot();
                    } catch (RuntimeException ignored) {
                        // Listener failures are ignored.
                    }
                }
            }
        }
    }

    interface Clock { long now(); }
    interface MainDispatcher {
        boolean post(Runnable task);
        void remove(Runnable task);
    }
    interface Scheduler {
        Cancellation everySecond(Runnable task);
        void close();
    }
    interface Cancellation { void cancel(); }

    private static MainDispatcher androidMainDispatcher() {
        Handler handler = new Handler(Looper.getMainLooper());
        return new MainDispatcher() {
            @Override public boolean post(Runnable task) { return handler.post(task); }
            @Override public void remove(Runnable task) { handler.removeCallbacks(task); }
        };
    }

    private static final class ScheduledExecutorScheduler implements Scheduler {
        private final ScheduledThreadPoolExecutor worker;

        ScheduledExecutorScheduler() {
            // A single daemon thread, so ticks never overlap and the worker does not keep the
            // process alive.
            worker = new ScheduledThreadPoolExecutor(1, task -> {
                Thread thread = new Thread(task, "ui-health-diagnostic");
                thread.setDaemon(true);
                return thread;
            });
            // Cancelled tasks leave the queue, and shutdown drops delayed and periodic tasks, so
            // nothing is scheduled to run after close.
            worker.setRemoveOnCancelPolicy(true);
            worker.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
            worker.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
        }

        @Override
        public Cancellation everySecond(Runnable task) {
            // A zero initial delay makes the first tick post a ping at once; with a fixed delay, a
            // slow tick pushes later ones back instead of letting them bunch up.
            ScheduledFuture<?> future = worker.scheduleWithFixedDelay(task, 0L, 1L, TimeUnit.SECONDS);
            // cancel(false) does not interrupt a tick already running; such a tick is stopped by
            // the generation check instead.
            return () -> future.cancel(false);
        }

        @Override
        public void close() {
            worker.shutdownNow();
        }
    }
}
