/*
 * Drives the loading and empty indicators of a history restore through Sink: begin clears both
 * and, only when cloud and local are both false, schedules the loading state after 300 ms; finish
 * and close cancel that post, and finish shows empty when both flags are false.
 */
package com.shop.fasttranslate;

import android.os.Handler;

final class HistoryRestorePresentation {
    interface Sink {
        void state(boolean showLoading, boolean showEmpty);
    }

    private final Handler main;
    private final Sink sink;
    private final Runnable delayed;
    private boolean running;
    private boolean showInitial;

    HistoryRestorePresentation(Handler main, Sink sink) {
        this.main = main;
        this.sink = sink;
        this.delayed = () -> {
            // Rechecked when the post runs, so a loading state is not shown after finish or close
            // has cleared running.
            if (running && showInitial) this.sink.state(true, false);
        };
    }

    void begin(boolean cloud, boolean local) {
        running = true;
        showInitial = !cloud && !local;
        main.removeCallbacks(delayed);
        sink.state(false, false);
        if (showInitial) {
            main.postDelayed(delayed, 300L);
        }
    }

    void finish(boolean cloud, boolean local) {
        running = false;
        main.removeCallbacks(delayed);
        sink.state(false, !cloud && !local);
    }

    void close() {
        running = false;
        main.removeCallbacks(delayed);
    }
}
