/*
 * Draws one filled chat bubble whose outline BubbleTailGeometry rebuilds whenever the bounds
 * change, passing 20 dp and 10 dp values and the self flag. draw only fills that cached path, so
 * the outline is empty until bounds are first set. getPadding reserves the 10 dp tail strip on the
 * right for self bubbles and on the left for others.
 */
package com.shop.fasttranslate;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/** One bounded chat-bubble shape. The body contract is bounds minus the tail margin. */
final class ConversationBubbleDrawable extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path outline = new Path();
    private final boolean self;
    private final float density;

    ConversationBubbleDrawable(Context context, int fill, boolean self) {
        this.paint.setColor(fill);
        this.self = self;
        // Density is read once here, so dp sizes follow the context at construction time.
        this.density = context.getResources().getDisplayMetrics().density;
    }

    @Override protected void onBoundsChange(android.graphics.Rect bounds) {
        BubbleTailGeometry.outline(
                this.outline, new RectF(bounds), 20f * this.density, 10f * this.density, this.self);
    }

    @Override public void draw(Canvas canvas) {
        canvas.drawPath(this.outline, this.paint);
    }

    @Override public boolean getPadding(android.graphics.Rect padding) {
        int tail = Math.round(10f * this.density);
        // At density 3 the tail is 30 px, so a self bubble pads (0, 0, 30, 0) and another bubble
        // pads (30, 0, 0, 0).
        padding.set(this.self ? 0 : tail, 0, this.self ? tail : 0, 0);
        return true;
    }

    @Override public void setAlpha(int alpha) {
        this.paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override public void setColorFilter(ColorFilter filter) {
        this.paint.setColorFilter(filter);
        invalidateSelf();
    }

    @Override public int getOpacity() {
        // Reported as translucent because the anti-aliased path leaves the area outside the bubble
        // transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
