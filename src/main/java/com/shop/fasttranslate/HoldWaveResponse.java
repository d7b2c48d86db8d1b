/*
 * Static helpers over a caller-owned array of SAMPLES levels. accept shifts the history left and
 * appends a smoothed level. at reads an interpolated point that slides one slot toward its place
 * over TRANSITION_MS after each append, and transitioning reports whether that slide still changes
 * the drawing.
 */
package com.shop.fasttranslate;

/** Smooths input levels into the sample history drawn by the hold wave. */
final class HoldWaveResponse {
    static final int SAMPLES = 14;
    static final long STALE_MS = 160L;
    static final long TRANSITION_MS = 48L;

    private HoldWaveResponse() {}

    /**
     * The target is clamped to 0..1, with NaN treated as 0. Rises use a gain of 0.90 and falls
     * 0.70: previous 0.5 and target 0.8 gives 0.77. A target of 0.02 or less drops to a quarter of
     * previous and also quarters the older history.
     */
    static float accept(float[] samples, float previous, float rawTarget) {
        float target = Float.isNaN(rawTarget) ? 0f
                : Math.max(0f, Math.min(1f, rawTarget));
        float attack = target > previous ? 0.90f : 0.70f;
        float smoothed = previous + (target - previous) * attack;
        if (target <= 0.02f) smoothed = previous * 0.25f;
        // Levels under 0.015 snap to zero so the wave settles flat.
        if (smoothed < 0.015f) smoothed = 0f;
        System.arraycopy(samples, 1, samples, 0, samples.length - 1);
        if (target <= 0.02f) {
            for (int i = 0; i < samples.length - 1; i++) {
                samples[i] *= 0.25f;
                if (samples[i] < 0.015f) samples[i] = 0f;
            }
        }
        samples[samples.length - 1] = smoothed;
        return smoothed;
    }

    /**
     * At age 0 the read point sits one slot back, and at 24 ms half a slot back. Position 5 at 24
     * ms blends samples 4 and 5 equally. The final position is pinned to the newest sample.
     */
    static float at(float[] samples, float position, long ageMs) {
        float progress = Math.max(0f, Math.min(
                1f, ageMs / (float) TRANSITION_MS));
        float previous = 1f - progress;
        float pixels;
        if (position >= samples.length - 1) {
            pixels = samples.length - 1;
        } else {
            pixels = Math.max(0f, position - previous);
        }
        int first = (int) pixels;
        int second = Math.min(samples.length - 1, first + 1);
        float blend = pixels - first;
        return samples[first] * (1f - blend) + samples[second] * blend;
    }

    static boolean transitioning(float[] samples, long ageMs) {
        // Negative ages and ages at or past the window are never transitioning. Inside it,
        // neighbouring samples must differ by more than 0.001.
        if (ageMs < 0L || ageMs >= TRANSITION_MS) return false;
        for (int i = 1; i < samples.length; i++) {
            if (Math.abs(samples[i] - samples[i - 1]) > 0.001f) return true;
        }
        return false;
    }
}
