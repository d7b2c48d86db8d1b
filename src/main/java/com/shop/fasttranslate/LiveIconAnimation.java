/*
 * Returns the delay before the live icon's next frame: -1 to stop, 34 ms within the first 800 ms
 * of each 2 s cycle, otherwise the wait until the next cycle.
 */
package com.shop.fasttranslate;

final class LiveIconAnimation {
    private LiveIconAnimation() {
    }

    static long nextDelay(long nowMs, boolean active, boolean activityVisible,
                          boolean animationsEnabled) {
        if (!active || !activityVisible || !animationsEnabled) {
            return -1L;
        }
        final long cycle = 2000L;
        final long activeUntil = 800L;
        long phase = nowMs % cycle;
        if (phase < 0) {
            phase += cycle;
        }
        if (phase >= activeUntil) {
            return cycle - phase;
        }
        return 34L;
    }
}
