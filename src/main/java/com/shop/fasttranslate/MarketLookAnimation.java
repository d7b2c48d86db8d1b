/*
 * Computes, from a millisecond clock value and without state, a look offset in [-1, 1], a blink
 * height factor and the delay before the next frame. All three repeat every 12 seconds.
 */
package com.shop.fasttranslate;

/** Pure occasional look/blink schedule, isolated from drawing. */
final class MarketLookAnimation {
    static final long CYCLE_MS = 12000L;
    static final long MOTION_MS = 2400L;

    private MarketLookAnimation() {}

    static float offset(long nowMs) {
        // floorMod keeps the phase in 0..11999 even for negative times; for example, -1000 maps to
        // 11000.
        long phase = Math.floorMod(nowMs, CYCLE_MS);
        // Eases left within 320 ms and holds to 620 ms. It then sweeps right until 1180 ms, holds
        // to 1500 ms, and returns to center by 1820 ms.
        if (phase < 320L) return -smooth(phase / 320f);
        if (phase < 620L) return -1f;
        if (phase < 1180L) return -1f + 2f * smooth((phase - 620L) / 560f);
        if (phase < 1500L) return 1f;
        if (phase < 1820L) return 1f - smooth((phase - 1500L) / 320f);
        return 0f;
    }

    static float blink(long nowMs) {
        long phase = Math.floorMod(nowMs, CYCLE_MS);
        if (phase < 1940L || phase > 2220L) return 1f;
        // Half a sine wave over 280 ms, so at phase 2080 the factor reaches its minimum of 0.12.
        double amount = (phase - 1940L) / 280.0 * Math.PI;
        return 1f - (float) Math.sin(amount) * 0.88f;
    }

    /**
     * Smoothstep, 3v² − 2v³; for example, 0.25 gives 0.15625.
     */
    private static float smooth(float value) { return value * value * (3f - 2f * value); }

    static long nextDelay(long nowMs) {
        long phase = Math.floorMod(nowMs, CYCLE_MS);
        // Returns 40 ms frames during the first 2400 ms of motion, otherwise a wait until the next
        // cycle. For example, a time of 5000 waits 7000 ms.
        return phase < MOTION_MS ? 40L : CYCLE_MS - phase;
    }
}
