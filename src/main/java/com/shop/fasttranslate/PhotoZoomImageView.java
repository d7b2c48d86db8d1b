/*
 * An ImageView that fits a drawable to the view and lets the user pinch-zoom between 1x and 6x,
 * drag to pan, double-tap to toggle 2.5x, and single-tap to report the tapped point as fractions
 * of the image. Gestures change only zoom and the offsets. updateMatrix then recomputes the fit
 * scale, clamps the offsets so an image larger than the view still covers that axis, applies the
 * matrix and notifies the listener. imageBounds reports the drawable rectangle mapped through the
 * last applied matrix.
 */
package com.shop.fasttranslate;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public final class PhotoZoomImageView extends ImageView {
    public interface Listener {
        void onPhotoTap(float xFraction, float yFraction);
        void onTransform();
    }

    private Listener listener;
    private final Matrix transform = new Matrix();
    private float zoom = 1f;
    private float offsetX;
    private float offsetY;
    private boolean multiTouch;
    private final ScaleGestureDetector scale;
    private final GestureDetector gestures;

    public PhotoZoomImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
        setClickable(true);
        scale = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScale(ScaleGestureDetector detector) {
                float previous = zoom;
                zoom = Math.max(1f, Math.min(6f, zoom * detector.getScaleFactor()));
                // factor uses the clamped zoom, so at 6x a pinch with scale factor 1.2 gives
                // factor 1 and leaves the offsets unchanged.
                float factor = zoom / previous;
                // Keep the point under the gesture focus fixed while zooming.
                offsetX = (offsetX + getWidth() / 2f - detector.getFocusX()) * factor - getWidth() / 2f + detector.getFocusX();
                offsetY = (offsetY + getHeight() / 2f - detector.getFocusY()) * factor - getHeight() / 2f + detector.getFocusY();
                updateMatrix();
                return true;
            }
        });
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onDown(MotionEvent event) { return true; }
            @Override public boolean onScroll(MotionEvent from, MotionEvent to, float distanceX, float distanceY) {
                // Scrolling is ignored during a pinch so that panning does not fight the
                // focus-point correction.
                if (scale.isInProgress()) return true;
                offsetX -= distanceX;
                offsetY -= distanceY;
                updateMatrix();
                return true;
            }
            @Override public boolean onDoubleTap(MotionEvent event) {
                // Any zoom above 1 returns to the centered fit; at exactly 1 it jumps to a
                // centered 2.5x.
                zoom = zoom > 1f ? 1f : 2.5f;
                offsetX = offsetY = 0f;
                updateMatrix();
                return true;
            }
            @Override public boolean onSingleTapConfirmed(MotionEvent event) {
                // A tap that ends a gesture which ever had two pointers is not reported.
                if (multiTouch || listener == null) return true;
                Matrix inverse = new Matrix();
                // The inverse maps view coordinates into intrinsic drawable coordinates; taps
                // outside the drawable are ignored, and a tap on the image center reports (0.5,
                // 0.5).
                if (!transform.invert(inverse)) return true;
                float[] location = new float[]{event.getX(), event.getY()};
                inverse.mapPoints(location);
                Drawable drawable = getDrawable();
                if (drawable != null && location[0] >= 0f && location[1] >= 0f
                        && location[0] <= drawable.getIntrinsicWidth() && location[1] <= drawable.getIntrinsicHeight())
                    listener.onPhotoTap(location[0] / drawable.getIntrinsicWidth(), location[1] / drawable.getIntrinsicHeight());
                return true;
            }
        });
    }

    public void setPhotoListener(Listener listener) { this.listener = listener; }

    @Override public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Called from the super constructor before fields are initialized.
        if (transform != null) resetPhotoTransform();
    }

    @Override public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        if (transform != null) resetPhotoTransform();
    }

    public void resetPhotoTransform() {
        zoom = 1f;
        offsetX = offsetY = 0f;
        updateMatrix();
    }

    public RectF imageBounds() {
        Drawable drawable = getDrawable();
        // An empty rectangle means there is no drawable.
        if (drawable == null) return new RectF();
        RectF bounds = new RectF(0f, 0f, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        transform.mapRect(bounds);
        return bounds;
    }

    public float photoZoom() { return zoom; }

    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        updateMatrix();
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        if (getDrawable() == null) return false;
        // multiTouch resets on each down and latches once any event has more than one pointer,
        // until the next down.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) multiTouch = false;
        if (event.getPointerCount() > 1) multiTouch = true;
        // Stops the parent from taking over drags until up or cancel; returning true keeps the
        // rest of the gesture coming here.
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
        scale.onTouchEvent(event);
        gestures.onTouchEvent(event);
        if ((event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL)
                && getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
        return true;
    }

    private void updateMatrix() {
        Drawable drawable = getDrawable();
        // Before layout there is no size; onSizeChanged calls this again once one exists.
        if (drawable == null || getWidth() < 1 || getHeight() < 1) return;
        // Uses the smaller ratio so the whole image fits at zoom 1. In a 1000×500 view, a
        // 2000×2000 image gets fit 0.25 and is 500×500, so both limits are 0. At zoom 2 it is
        // 1000×1000, giving maxX 0 and maxY 250.
        float fit = Math.min(getWidth() / (float) drawable.getIntrinsicWidth(), getHeight() / (float) drawable.getIntrinsicHeight());
        float width = drawable.getIntrinsicWidth() * fit * zoom;
        float height = drawable.getIntrinsicHeight() * fit * zoom;
        float maxX = Math.max(0f, (width - getWidth()) / 2f);
        float maxY = Math.max(0f, (height - getHeight()) / 2f);
        offsetX = Math.max(-maxX, Math.min(maxX, offsetX));
        offsetY = Math.max(-maxY, Math.min(maxY, offsetY));
        transform.reset();
        transform.setScale(fit * zoom, fit * zoom);
        transform.postTranslate((getWidth() - width) / 2f + offsetX, (getHeight() - height) / 2f + offsetY);
        setImageMatrix(transform);
        // Fires on every update, resets included, so overlays can follow the new bounds.
        if (listener != null) listener.onTransform();
    }
}
