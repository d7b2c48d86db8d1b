/*
 * Draws the market_face icon into a target rectangle, keeping the nose fixed while the rest of the
 * face slides sideways and squashes vertically. Neutral input takes a single plain draw. Any other
 * input maps the canvas to a 44-unit viewport and draws the icon three times under different
 * clips.
 */
package com.shop.fasttranslate;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;

/** Market-tab face; the look offset shifts the features beside the nose and blink squashes them. */
final class MarketFacePainter {
    private static final RectF VIEWPORT = new RectF(0, 0, 44, 44);
    private static final Path NOSE = new Path();
    private static final int INK = 0xFF333333;

    static {
        NOSE.moveTo(21.379f, 9.292f); NOSE.lineTo(14.31f, 35.417f);
        NOSE.lineTo(12.01f, 35.417f); NOSE.lineTo(19.079f, 9.292f); NOSE.close();
    }

    private MarketFacePainter() {}

    static void draw(Canvas canvas, RectF target, float offset, float blink) {
        // An offset within 0.0001 of zero together with a blink of 1 means no change, so the
        // unclipped icon is drawn directly.
        if (Math.abs(offset) < 0.0001f && blink > 0.9999f) {
            UiIcons.draw(canvas, "market_face", target, INK, 0f); return;
        }
        canvas.save(); canvas.translate(target.left, target.top);
        canvas.scale(target.width() / 44f, target.height() / 44f);
        // This clip comes before the shift below, so the nose stays in place.
        canvas.save(); canvas.clipPath(NOSE);
        UiIcons.draw(canvas, "market_face", VIEWPORT, INK, 0f); canvas.restore();
        // The shift is offset times 1.8 viewport units, so -1 moves the features 1.8 units left.
        // Blink scales height about (22, 19), so 0.12 flattens the features to 12 percent.
        canvas.save(); canvas.translate(offset * 1.8f, 0f); canvas.scale(1f, blink, 22f, 19f);
        canvas.save(); canvas.clipRect(0, 0, 24, 44);
        // The left half excludes the nose, so the moving copy does not overdraw the fixed nose.
        canvas.clipPath(NOSE, Region.Op.DIFFERENCE);
        UiIcons.draw(canvas, "market_face", VIEWPORT, INK, 0f); canvas.restore();
        canvas.clipRect(24, 0, 44, 44);
        UiIcons.draw(canvas, "market_face", VIEWPORT, INK, 0f);
        canvas.restore(); canvas.restore();
    }
}
