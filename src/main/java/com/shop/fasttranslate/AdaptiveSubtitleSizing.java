/*
 * Computes subtitle text sizes in pixels from the box width and height, size caps and a text
 * scale, with layout measurement supplied by the caller through HeightMeasure. maximum derives an
 * upper size from the box, target picks a starting size from the preferred size and the width, and
 * fit shrinks from that start by bisection until the measured height fits. Invalid caps fall back:
 * a non-positive or non-finite minimum becomes 1, and the maximum never drops below the minimum.
 */
package com.shop.fasttranslate;

/**
 * Pure subtitle sizing from measured geometry.
 */
public final class AdaptiveSubtitleSizing {
    public interface HeightMeasure {
        /** Returns the wrapped height in px for the given text size. */
        float height(float textPx);
    }

    public static final class Fit {
        public final float size;
        public final boolean fits;
        private Fit(float size, boolean fits) {
            this.size = size;
            this.fits = fits;
        }
    }

    private AdaptiveSubtitleSizing() {
    }

    public static float maximum(float widthPx, float heightPx,
                                float minCap, float maxCap) {
        float lower = minimum(minCap);
        float upper = maximum(maxCap, lower);
        if (!positive(widthPx) || !positive(heightPx)) return lower;
        double byHeight = heightPx * 0.16;
        double byWidth = widthPx * 0.075;
        // Takes the smaller of 16% of the height and 7.5% of the width, floors it to a multiple of
        // 4, then clamps; width 1080 and height 1920 give min(307.2, 81) = 81, which floors to 80.
        return (float) java.lang.Math.max(lower, java.lang.Math.min(upper,
                java.lang.Math.floor(java.lang.Math.min(byHeight, byWidth) / 4.0) * 4.0));
    }

    public static float target(float widthPx, float preferredPx,
                               float minCap, float maxCap,
                               float textScale) {
        float lower = minimum(minCap);
        float upper = maximum(maxCap, lower);
        float value = positive(preferredPx) ? clamp(preferredPx, lower, upper) : upper;
        double scale = positive(textScale) ? textScale : 1.0;
        double width = finite(widthPx) ? java.lang.Math.max(0.0, widthPx)
                : Double.MAX_VALUE;
        // For example upper 48, width 400 and scale 4 give 100 columns, so 48/√100 = 4.8, which
        // rounds down to 4.75 before the clamp; a non-finite width drives the result to lower.
        double columns = java.lang.Math.max(1.0, width / scale);
        // Rounded down to a quarter pixel.
        float legible = (float) (java.lang.Math.floor(upper / java.lang.Math.sqrt(columns) * 4.0)
                / 4.0);
        return java.lang.Math.min(value, clamp(legible, lower, upper));
    }

    public static Fit fit(float widthPx, float preferredPx,
                          float minCap, float maxCap,
                          float textScale, float maxHeightPx,
                          HeightMeasure measure) {
        float lower = minimum(minCap);
        float start = target(widthPx, preferredPx, lower,
                maximum(maxCap, lower), textScale);
        // Without a measure or a positive height limit, the minimum is returned with fits false.
        if (!positive(maxHeightPx) || measure == null) {
            return new Fit(lower, false);
        }
        if (fits(measure.height(start), maxHeightPx)) {
            return new Fit(start, true);
        }
        // When the start is already the minimum, or even the minimum overflows, there is nothing
        // to search.
        if (start <= lower || !fits(measure.height(lower), maxHeightPx)) {
            return new Fit(lower, false);
        }
        float best = lower, high = start;
        // best always fits and high never does; twelve halvings shrink the gap by 4,096 times, and
        // the result is floored to a quarter pixel and kept within [lower, start].
        for (int number = 0; number < 12; number++) {
            float value = best + (high - best) / 2f;
            if (fits(measure.height(value), maxHeightPx)) best = value;
            else high = value;
        }
        best = (float) java.lang.Math.floor(best * 4f) / 4f;
        return new Fit(clamp(best, lower, start), true);
    }

    private static boolean fits(float height, float maximum) {
        // NaN, infinite and negative measured heights count as not fitting.
        return finite(height) && height >= 0f && height <= maximum;
    }

    private static float minimum(float value) {
        return positive(value) ? value : 1f;
    }

    private static float maximum(float value, float fallback) {
        return positive(value) ? java.lang.Math.max(fallback, value) : fallback;
    }

    private static float clamp(float value, float lower, float upper) {
        return java.lang.Math.max(lower,
                java.lang.Math.min(upper, value));
    }

    private static boolean positive(float value) {
        return finite(value) && value > 0f;
    }

    private static boolean finite(float value) {
        return !Float.isNaN(value) && !Float.isInfinite(value);
    }
}
