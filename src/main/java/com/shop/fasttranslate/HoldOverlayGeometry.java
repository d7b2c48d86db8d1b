/*
 * Computes, in pixels, the layout of an arc-shaped overlay at the bottom of the screen from its
 * size, insets, density and font scale. Nested ellipses share one center below the bottom edge:
 * the board, an inner edge one gap further out, and an outer edge one band beyond that, with
 * labels midway through the band. The constructor fixes every value once; the surface methods then
 * give the top y of each ellipse for an x, and a text bubble rectangle is placed above the arc
 * inside the readable horizontal area.
 */
package com.shop.fasttranslate;

/** 底部弧形覆盖层的几何计算。 */
final class HoldOverlayGeometry {
    final float width;
    final float bottom;
    final float centerX;
    final float centerY;
    final float radiusX;
    final float radiusY;
    final float innerRadiusX;
    final float innerRadiusY;
    final float outerRadiusX;
    final float outerRadiusY;
    final float labelRadiusX;
    final float labelRadiusY;
    final float startAngle;
    final float endAngle;
    final float labelEndAngle;
    final float buttonTop;
    final float bubbleLeft;
    final float bubbleRight;
    final float bubbleBottom;
    final float bubbleMaxHeight;
    final float band;
    final float gap;
    final float centerGap;
    final float hintOffset;
    final float hintClearance;
    final float boardHeight;
    final boolean compact;
    final float readableLeft;
    final float readableRight;
    final float readableCenter;
    private final float density;

    /**
     * Passes zero horizontal insets, so the readable area spans the full width.
     */
    HoldOverlayGeometry(float width, float height, float topInset, float bottomInset,
                        float density, float fontScale) {
        this(width, height, topInset, bottomInset, density, fontScale, 0f, 0f);
    }

    /**
     * horizontalInsetStart/End 是左右不可遮挡的安全带；气泡在两者之间的可读区域内居中。
     */
    HoldOverlayGeometry(float width, float height, float topInset, float bottomInset,
                        float density, float fontScale,
                        float horizontalInsetStart, float horizontalInsetEnd) {
        // Width and density are clamped to stay positive, keeping later divisions and dp sizes
        // finite.
        this.width = Math.max(1f, width);
        this.density = Math.max(0.1f, density);
        this.readableLeft = Math.max(0f, Math.min(this.width - 1f, horizontalInsetStart));
        // readableRight stays at least 1 px right of readableLeft even when the two insets
        // overlap.
        this.readableRight = Math.max(readableLeft + 1f,
                this.width - Math.max(0f, horizontalInsetEnd));
        float readableWidth = this.readableRight - this.readableLeft;
        this.readableCenter = (readableLeft + readableRight) / 2f;
        bottom = Math.max(topInset, height - bottomInset);
        // available is at least 120 dp; below 280 dp the layout switches to compact spacing.
        float available = Math.max(dp(120f), bottom - topInset);
        compact = available < dp(280f);
        gap = dp(compact ? 8f : 12f);
        centerGap = dp(20f);
        hintOffset = dp(compact ? 21f : 25f);
        hintClearance = dp(compact ? 32f : 40f);
        float hintMargin = dp(24f);
        float minimumPreview = dp(70f);
        float minimumGaps = gap * 1.5f;
        float minimumBottomMargin = dp(8f);
        float bottomBudget = available - hintMargin - minimumPreview - hintClearance
                - minimumGaps - minimumBottomMargin;
        // Compact layouts fit the band into what is left of the height, clamped to 48–52 dp;
        // otherwise it is 58 dp, or 62 dp when fontScale exceeds 1.2.
        band = compact
                ? Math.min(dp(52f), Math.max(dp(48f), bottomBudget))
                : dp(fontScale > 1.2f ? 62f : 58f);
        float boardLimit = Math.min(dp(82f), Math.max(dp(48f), available * 0.15f));
        float boardBudget = available - hintMargin - minimumPreview - hintClearance
                - band - minimumGaps;
        // With density 1, fontScale 1 and 500 px available: limit is min(82, 75) = 75, budget is
        // 500-24-70-40-58-18 = 290, so boardHeight is 75.
        boardHeight = Math.min(boardLimit, Math.max(dp(8f), boardBudget));
        centerX = this.width / 2f;
        // The center sits below the bottom edge by 0.8 of the board height, 60 px in that example,
        // so only the top of each ellipse shows.
        centerY = bottom + boardHeight * 0.8f;
        radiusX = this.width * 0.83f;
        radiusY = boardHeight * 1.8f;
        innerRadiusX = radiusX + gap;
        innerRadiusY = radiusY + gap * 1.5f;
        outerRadiusX = innerRadiusX + band;
        outerRadiusY = innerRadiusY + band;
        labelRadiusX = innerRadiusX + band / 2f;
        labelRadiusY = innerRadiusY + band / 2f;
        float boardMargin = dp(12f);
        float labelMargin = centerGap / 2f + dp(12f);
        // The start point lies 12 dp beyond the left screen edge; cosines past -1 are clamped,
        // putting the start at 180 degrees.
        startAngle = topAngle((-boardMargin - centerX) / innerRadiusX);
        // The numerator reduces to -(centerGap/2 + band/2), so the arc stops left of the center
        // and leaves a gap there.
        endAngle = topAngle((centerX - centerGap / 2f - band / 2f - centerX)
                / labelRadiusX);
        labelEndAngle = topAngle(-labelMargin / labelRadiusX);
        // The outer ellipse is highest at centerX, so this is the topmost y of the band.
        buttonTop = centerY - outerRadiusY;
        // The margin is at least 16 dp or 4.5% of the readable width; the bubble is capped at 760
        // dp and centered in the readable area, which can be off the screen center.
        float bubbleMargin = Math.max(dp(16f), readableWidth * 0.045f);
        float bubbleWidth = Math.max(1f, Math.min(dp(760f),
                readableWidth - bubbleMargin * 2f));
        bubbleLeft = this.readableCenter - bubbleWidth / 2f;
        bubbleRight = bubbleLeft + bubbleWidth;
        // Zero while available is at most 320 dp, then 10% of the excess, capped at 32 dp.
        float bubbleUpperMargin = Math.min(dp(32f), Math.max(0f, (available - dp(320f)) * 0.1f));
        bubbleBottom = Math.min(topInset + available * 0.52f - bubbleUpperMargin,
                buttonTop - hintClearance);
        // The bubble height never falls below 1 dp, even when bubbleBottom is close to topInset.
        bubbleMaxHeight = Math.max(dp(1f), bubbleBottom - topInset - dp(24f));
    }

    float boardSurface(float x) {
        return surface(x, radiusX, radiusY);
    }

    float innerSurface(float x) {
        return surface(x, innerRadiusX, innerRadiusY);
    }

    float outerSurface(float x) {
        return surface(x, outerRadiusX, outerRadiusY);
    }

    float labelY(float x) {
        return surface(x, labelRadiusX, labelRadiusY);
    }

    /**
     * Slope of the label ellipse, ry·n / (rx·√(1−n²)); clamping 1−n² at 1e-4 keeps the division
     * finite near the ends, and at centerX the angle is 0.
     */
    float labelTangentDegrees(float x) {
        float dx = x - centerX;
        float normalized = dx / labelRadiusX;
        float slope = labelRadiusY * normalized
                / (labelRadiusX * (float) Math.sqrt(Math.max(1.0e-4f,
                1f - normalized * normalized)));
        return (float) Math.toDegrees(Math.atan(slope));
    }

    /**
     * Upper half of the ellipse; beyond the horizontal radius the root is clamped to 0 and centerY
     * is returned.
     */
    private float surface(float x, float rx, float ry) {
        float n = (x - centerX) / rx;
        return centerY - ry * (float) Math.sqrt(Math.max(0f, 1f - n * n));
    }

    /**
     * Clamping avoids a NaN from acos; the result falls between 180 and 360 degrees, the upper
     * half of the ellipse.
     */
    private static float topAngle(float cosine) {
        float clamped = Math.max(-1f, Math.min(1f, cosine));
        return 360f - (float) Math.toDegrees(Math.acos(clamped));
    }

    private float dp(float value) {
        return value * density;
    }
}
