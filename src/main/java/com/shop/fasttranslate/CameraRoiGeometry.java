/*
 * Works on a region of interest given in normalized 0..1 view coordinates. constrain keeps it
 * inside the unit square at or above a minimum size. drag applies a pointer delta to chosen edges
 * or moves the whole box. sensorCrop inverts the cover-and-center view mapping used by
 * CameraGeometry.Frame to find an even-aligned sensor crop. fit centers an image in a rectangle.
 * Bad input gives null, or an all-zero rectangle for fit, rather than an exception.
 */
package com.shop.fasttranslate;

/** Pure ROI normalization, dragging and sensor crop math. */
public final class CameraRoiGeometry {
    private CameraRoiGeometry() {}

    /**
     * Edge flags can be combined, such as LEFT | TOP = 3, while MOVE must be passed alone.
     */
    public static final int LEFT = 1, TOP = 2, RIGHT = 4, BOTTOM = 8, MOVE = 16;

    public static float[] constrain(float left, float top, float right, float bottom,
                                    float minWidth, float minHeight) {
        if (!finite(left, top, right, bottom, minWidth, minHeight)
                || right <= left || bottom <= top) return null;
        minWidth = clamp(minWidth, 0f, 1f);
        minHeight = clamp(minHeight, 0f, 1f);
        // The size is fixed before the position, so the box slides back inside rather than
        // shrinking. Example: left 0.8, right 1.1, minimum 0.1 gives width 0.3 and left clamp(0.8,
        // 0, 0.7) = 0.7.
        float width = clamp(right - left, minWidth, 1f);
        float height = clamp(bottom - top, minHeight, 1f);
        float l = clamp(left, 0f, 1f - width);
        float t = clamp(top, 0f, 1f - height);
        return new float[]{l, t, l + width, t + height};
    }

    public static float[] drag(float[] r, int edges, float dx, float dy,
                               float minWidth, float minHeight) {
        if (r == null || r.length != 4 || !finite(dx, dy, minWidth, minHeight))
            return null;
        minWidth = clamp(minWidth, 0f, 1f);
        minHeight = clamp(minHeight, 0f, 1f);
        // The input is normalized first, so the edge limits below start from a valid box.
        float[] out = constrain(r[0], r[1], r[2], r[3], minWidth, minHeight);
        if (out == null) return null;
        if (edges == MOVE) {
            // Example: with out[0] = 0.2, a dx of -0.5 is cut to -0.2, so the box keeps its size
            // at the left border.
            dx = clamp(dx, -out[0], 1f - out[2]);
            dy = clamp(dy, -out[1], 1f - out[3]);
            out[0] += dx; out[2] += dx; out[1] += dy; out[3] += dy;
            return out;
        }
        // Each edge stops at least the minimum size away from the opposite edge.
        if ((edges & LEFT) != 0) out[0] = clamp(out[0] + dx, 0f, out[2] - minWidth);
        if ((edges & RIGHT) != 0) out[2] = clamp(out[2] + dx, out[0] + minWidth, 1f);
        if ((edges & TOP) != 0) out[1] = clamp(out[1] + dy, 0f, out[3] - minHeight);
        if ((edges & BOTTOM) != 0) out[3] = clamp(out[3] + dy, out[1] + minHeight, 1f);
        return constrain(out[0], out[1], out[2], out[3], minWidth, minHeight);
    }

    /** Even-aligned sensor crop inside the mapped view rectangle, or null if it would be too small. */
    public static int[] sensorCrop(int sw, int sh, int rotation, boolean mirror,
                                   int viewWidth, int viewHeight,
                                   float l, float t, float r, float b, int minL, int minT,
                                   int maxR, int maxB, int minSide) {
        if (sw < 2 || sh < 2 || viewWidth < 1 || viewHeight < 1 || rotation % 90 != 0
                || !finite(l, t, r, b) || l < 0 || t < 0 || r > viewWidth
                || b > viewHeight || r <= l || b <= t) return null;
        int upW = rotation % 180 == 0 ? sw : sh;
        int upH = rotation % 180 == 0 ? sh : sw;
        // Same cover scale and centering as sensorToView; the loop runs it backwards.
        double scale = Math.max((double) viewWidth / upW, (double) viewHeight / upH);
        double ox = (viewWidth - upW * scale) / 2.0;
        double oy = (viewHeight - upH * scale) / 2.0;
        double minX = Double.POSITIVE_INFINITY, maxX = Double.NEGATIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < 4; i++) {
            // The centering offset and scale are removed to reach upright pixels, then the mirror
            // and rotation are undone.
            double x = (((i & 1) == 0 ? l : r) - ox) / scale;
            double y = (((i & 2) == 0 ? t : b) - oy) / scale;
            if (mirror) x = upW - x;
            double sx, sy;
            switch ((rotation % 360 + 360) % 360) {
                // For 90, rotate sends sensor (x, y) to (sh - y, x), so upright (X, Y) comes from
                // (Y, sh - X).
                case 90: sx = y; sy = sh - x; break;
                case 180: sx = sw - x; sy = sh - y; break;
                case 270: sx = sw - y; sy = x; break;
                default: sx = x; sy = y; break;
            }
            minX = Math.min(minX, sx); maxX = Math.max(maxX, sx);
            minY = Math.min(minY, sy); maxY = Math.max(maxY, sy);
        }
        // Left and top round up to even and right and bottom round down, so the crop stays inside
        // both the mapped rectangle and the limits. Example: minX 101.3 gives ceil(50.65) * 2 =
        // 102.
        int left = (int) Math.ceil(Math.max(Math.max(0, minL), minX) / 2.0) * 2;
        int top = (int) Math.ceil(Math.max(Math.max(0, minT), minY) / 2.0) * 2;
        int right = (int) Math.floor(Math.min(Math.min(sw, maxR), maxX) / 2.0) * 2;
        int bottom = (int) Math.floor(Math.min(Math.min(sh, maxB), maxY) / 2.0) * 2;
        int w = right - left, h = bottom - top;
        // The longer side is scaled to at most 1280. Example: 2560x100 gives a scale of 0.5, and
        // 100 becomes 50 < 64, so the crop is refused.
        double encodeScale = Math.min(1.0, 1280.0 / Math.max(w, h));
        // Each side needs at least 64 pixels, whatever minSide is.
        int minimum = Math.max(64, minSide);
        return w < minimum || h < minimum || Math.round(w * encodeScale) < 64
                || Math.round(h * encodeScale) < 64 ? null : new int[]{left, top, right, bottom};
    }

    public static float[] fit(int width, int height, float left, float top,
                              float right, float bottom) {
        if (width < 1 || height < 1 || !finite(left, top, right, bottom)
                || right <= left || bottom <= top) return new float[]{0, 0, 0, 0};
        float availW = right - left, availH = bottom - top;
        // The difference of two finite floats can still overflow to infinity.
        if (!finite(availW, availH)) return new float[]{0, 0, 0, 0};
        // The smaller ratio makes the whole image fit, with the spare space split on both sides.
        // Example: 400x200 in 100x100 gives scale 0.25, size 100x50 and y offset 25.
        float scale = Math.min(availW / width, availH / height);
        float w = width * scale, h = height * scale;
        float x = left + (availW - w) / 2f, y = top + (availH - h) / 2f;
        return new float[]{x, y, x + w, y + h};
    }

    private static boolean finite(float... values) {
        for (float value : values) if (Float.isNaN(value) || Float.isInfinite(value)) return false;
        return true;
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
