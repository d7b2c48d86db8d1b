/*
 * Drawable that paints a bitmap center-cropped into a circle with a thin light grey rim.
 * onBoundsChange computes the circle and the shader matrix, and draw uses only those cached
 * values, so bounds must be set before anything is drawn.
 */
package com.shop.fasttranslate;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

final class EntryPhotoIcon extends Drawable {
    private final Bitmap bitmap;
    private final BitmapShader shader;
    private final Paint photo = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint rim = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix matrix = new Matrix();
    private float radius;
    private float x;
    private float y;

    EntryPhotoIcon(Bitmap bitmap) {
        this.bitmap = bitmap;
        shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        photo.setShader(shader);
    }

    /**
     * Compares by identity, so a different bitmap with the same pixels does not match.
     */
    boolean matches(Bitmap candidate) {
        return bitmap == candidate;
    }

    /**
     * Example: bounds 100x60 give side 60, inset 1.5 and radius 28.5; a 200x100 bitmap scales by
     * max(0.285, 0.57) = 0.57 to 114x57, centered so the circle crops its sides.
     */
    @Override protected void onBoundsChange(Rect bounds) {
        float side = Math.min(bounds.width(), bounds.height());
        float inset = Math.max(0.5f, side * 0.025f);
        radius = Math.max(0f, side / 2f - inset);
        x = bounds.exactCenterX();
        y = bounds.exactCenterY();
        float scale = Math.max(radius * 2f / bitmap.getWidth(), radius * 2f / bitmap.getHeight());
        matrix.setScale(scale, scale);
        matrix.postTranslate(x - bitmap.getWidth() * scale / 2f,
                y - bitmap.getHeight() * scale / 2f);
        shader.setLocalMatrix(matrix);
    }

    @Override public void draw(Canvas canvas) {
        if (radius <= 0f || bitmap.isRecycled()) return;
        canvas.drawCircle(x, y, radius, photo);
        // setColor replaces alpha as well, so the alpha stored by setAlpha is folded back into the
        // top byte.
        rim.setColor((rim.getAlpha() << 24) | 0x00DDDDDD);
        rim.setStyle(Paint.Style.STROKE);
        rim.setStrokeWidth(Math.max(0.5f, radius * 0.04f));
        canvas.drawCircle(x, y, radius, rim);
    }

    @Override public void setAlpha(int alpha) {
        photo.setAlpha(alpha); rim.setAlpha(alpha); invalidateSelf();
    }
    @Override public void setColorFilter(ColorFilter colorFilter) {
        photo.setColorFilter(colorFilter); invalidateSelf();
    }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
