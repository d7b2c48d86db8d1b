/*
 * Draws a drawable inline in text so that its vertical middle lines up with the middle of the
 * surrounding glyphs instead of resting on the baseline. getSize reports the drawable's width as
 * the advance and, when line metrics are requested, enlarges them just enough to fit a drawable
 * taller than the text. draw then shifts the canvas so the drawable lands on that center. Both
 * read the drawable's bounds, so the bounds must be set before layout.
 */
package com.shop.fasttranslate;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

final class CenteredIconSpan extends ImageSpan {
    CenteredIconSpan(Drawable drawable) {
        super(drawable, ImageSpan.ALIGN_BASELINE);
    }

    @Override
    public int getSize(
            Paint paint,
            CharSequence text,
            int start,
            int end,
            Paint.FontMetricsInt fontMetricsInt
    ) {
        Drawable drawable = getDrawable();
        Rect bounds = drawable.getBounds();
        if (fontMetricsInt != null) {
            Paint.FontMetricsInt textMetrics = paint.getFontMetricsInt();
            fontMetricsInt.ascent = textMetrics.ascent;
            fontMetricsInt.descent = textMetrics.descent;
            fontMetricsInt.top = textMetrics.top;
            fontMetricsInt.bottom = textMetrics.bottom;
            int drawableHeight = bounds.height();
            int textHeight = textMetrics.descent - textMetrics.ascent;
            // The growth is split across both sides, and an odd pixel goes below. For example,
            // ascent -28 and descent 8 give a height of 36, so a 41-pixel drawable gives growth 5,
            // ascent -30 and descent 11.
            int growth = drawableHeight - textHeight;
            if (growth > 0) {
                fontMetricsInt.ascent -= growth / 2;
                fontMetricsInt.descent += (growth + 1) / 2;
                fontMetricsInt.top = Math.min(fontMetricsInt.top, fontMetricsInt.ascent);
                fontMetricsInt.bottom = Math.max(
                        fontMetricsInt.bottom,
                        fontMetricsInt.descent
                );
            }
        }
        return bounds.width();
    }

    @Override
    public void draw(
            Canvas canvas,
            CharSequence text,
            int start,
            int end,
            float x,
            int top,
            int y,
            int bottom,
            Paint paint
    ) {
        Drawable drawable = getDrawable();
        Rect bounds = drawable.getBounds();
        // Ascent is negative, so baseline 100, ascent -28 and descent 8 put the center at 90.
        float textCenter = y + (paint.ascent() + paint.descent()) / 2f;
        canvas.save();
        // Subtracting bounds.left and bounds.top cancels any offset in the drawable's own bounds,
        // so its top-left lands at x and half its height above the text center.
        canvas.translate(
                x - bounds.left,
                textCenter - bounds.height() / 2f - bounds.top
        );
        drawable.draw(canvas);
        canvas.restore();
    }
}
