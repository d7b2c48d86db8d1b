/*
 * Stateless arithmetic for the facing-mode divider: snapping a fraction to center, choosing an
 * arrow direction and clamping positions around a point y.
 */
package com.shop.fasttranslate;

/** Position helpers for the facing-mode divider, including snapping it to center. */
final class FacingDividerPolicy {
    static final float CENTER = 0.5f;

    private FacingDividerPolicy() {}

    static boolean centered(float fraction) {
        return fraction == CENTER;
    }

    /**
     * Tolerance is thresholdPx over span, capped at 0.06: span 1000 and threshold 24 give 0.024,
     * so 0.52 snaps to exactly CENTER, which centered then detects by exact equality.
     */
    static float settle(float fraction, float span, float thresholdPx) {
        float tolerance = Math.min(thresholdPx / Math.max(1f, span), 0.06f);
        return Math.abs(fraction - CENTER) <= tolerance ? CENTER : fraction;
    }

    static int arrowDirection(float fraction, int savedDirection) {
        // With no saved direction, a fraction below center gives 1, above center gives -1, and
        // exactly center gives 0.
        return savedDirection == 0 ? Float.compare(CENTER, fraction) : savedDirection;
    }

    static float iconCenter(float top, float bottom, float y, float half) {
        return Math.max(top + half, Math.min(bottom - half, y));
    }

    static float upperBottom(float top, float median, float y, float half) {
        return Math.max(top, Math.min(median, y - half));
    }

    static float lowerTop(float bottom, float median, float y, float half) {
        return Math.min(bottom, Math.max(median, y + half));
    }

    static float turnTarget(float position, boolean clockwise) {
        return position + (clockwise ? 360f : -360f);
    }
}
