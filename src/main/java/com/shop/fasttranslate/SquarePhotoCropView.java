package com.shop.fasttranslate;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows the largest centered square of a photo, filling the view; dragging pans the photo under
 * the square. The crop is kept as fractions of the bitmap (AvatarCropGeometry form).
 */
final class SquarePhotoCropView extends View {
    private final Bitmap source;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Rect target = new Rect();
    private float[] crop;
    private float[] start;
    private float downX, downY;

    SquarePhotoCropView(Context context, Bitmap source) {
        super(context);
        this.source = source;
        crop = AvatarCropGeometry.centered(source.getWidth(), source.getHeight());
    }

    /** The visible square in source-bitmap pixels, always inside the bitmap. */
    Rect cropRect() {
        int[] square = AvatarCropGeometry.pixels(crop, source.getWidth(), source.getHeight());
        return new Rect(square[0], square[1], square[0] + square[2], square[1] + square[2]);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (source.isRecycled()) return;
        target.set(0, 0, getWidth(), getHeight());
        canvas.drawBitmap(source, cropRect(), target, paint);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        if (getWidth() <= 0) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                start = crop.clone();
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (start == null) return true;
                // The photo follows the finger, so the square moves the other way. One view pixel
                // covers side / viewWidth bitmap pixels; drag() takes fractions of the bitmap.
                float side = (start[2] - start[0]) * source.getWidth();
                float perPixel = side / getWidth();
                crop = AvatarCropGeometry.drag(start, 0,
                        -(event.getX() - downX) * perPixel / source.getWidth(),
                        -(event.getY() - downY) * perPixel / source.getHeight(),
                        source.getWidth(), source.getHeight());
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                start = null;
                return true;
            default:
                return true;
        }
    }
}
