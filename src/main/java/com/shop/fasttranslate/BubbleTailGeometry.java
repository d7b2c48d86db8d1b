/*
 * Geometry for a speech bubble whose tail is part of one closed outline. bodyBounds gives the
 * rectangle left for the body, and outline draws body plus tail; both cap the tail at a third of
 * the frame width.
 */
package com.shop.fasttranslate;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;

/** 把底部尾巴并入气泡总外边框。 */
final class BubbleTailGeometry {
    private BubbleTailGeometry() {}

    /**
     * The tail strip is removed from the left edge when leftSided is false and from the right edge
     * when it is true, matching where outline puts the tail after mirroring.
     */
    static void bodyBounds(RectF out, RectF frame, float desiredTailWidth, boolean leftSided) {
        float tailWidth = Math.max(0f, Math.min(desiredTailWidth, frame.width() / 3f));
        out.set(frame.left + (leftSided ? 0f : tailWidth), frame.top,
                frame.right - (leftSided ? tailWidth : 0f), frame.bottom);
    }

    static void outline(Path path, RectF frame, float cornerRadius, float desiredTailWidth,
                        boolean leftSided) {
        path.rewind();
        if (frame.width() <= 0f || frame.height() <= 0f) return;
        float tailWidth = Math.max(0f, Math.min(desiredTailWidth, frame.width() / 3f));
        float left = frame.left + tailWidth;
        float top = frame.top;
        float right = frame.right;
        float bottom = frame.bottom;
        float radius = Math.max(0f, Math.min(cornerRadius, Math.min(frame.height() / 2f,
                (right - left) / 2f)));
        float bodyBottom = Math.max(0f, Math.min(cornerRadius, frame.height()));

        // The tail starts on the body's left edge, cornerRadius (capped at the frame height) above
        // the bottom. It curves out to the tip at the frame's bottom-left corner, then rejoins the
        // bottom edge.
        path.moveTo(left, bottom - bodyBottom);
        float outwardEnd = left - tailWidth;
        path.cubicTo(left, bottom, outwardEnd, bottom, outwardEnd, bottom);
        path.quadTo(left, bottom, left + radius, bottom);
        path.lineTo(right - radius, bottom);
        path.quadTo(right, bottom, right, bottom - radius);
        path.lineTo(right, top + radius);
        path.quadTo(right, top, right - radius, top);
        path.lineTo(left + radius, top);
        path.quadTo(left, top, left, top + radius);
        path.close();

        // Mirroring about the frame centre moves the tail to the right edge.
        if (leftSided) {
            Matrix mirror = new Matrix();
            mirror.setScale(-1f, 1f, frame.centerX(), frame.centerY());
            path.transform(mirror);
        }
    }
}
