package com.shop.fasttranslate;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

final class MarketDialog implements AutoCloseable {

    private static final class TitleFace extends View {
        private final Paint brackets = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path outline = new Path();
        private final RectF face = new RectF(8f, 3f, 34f, 29f);
        private final Runnable frame = () -> {
            scheduled = false;
            if (canAnimate()) {
                invalidate();
            }
        };
        private boolean scheduled;
        private boolean stopped;

        TitleFace(Context context) {
            super(context);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            brackets.setColor(0xff333333);
            brackets.setStyle(Paint.Style.STROKE);
            brackets.setStrokeWidth(1.25f);
            brackets.setStrokeCap(Paint.Cap.ROUND);
            // The brackets are drawn in 42x32 design units on either side of the face rectangle,
            // which spans x 8 to 34.
            outline.moveTo(7f, 5f);
            outline.cubicTo(2.8f, 10f, 2.8f, 22f, 7f, 27f);
            outline.moveTo(35f, 5f);
            outline.cubicTo(39.2f, 10f, 39.2f, 22f, 35f, 27f);
        }

        private boolean canAnimate() {
            if (stopped || !isAttachedToWindow() || !isShown() || getWindowVisibility()!= VISIBLE) {
                return false;
            }
            try {
                // Before API 26 the global animator duration scale stands in for the system
                // switch. Unset reads as 1 (enabled), and 0 means animations are off.
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? ValueAnimator.areAnimatorsEnabled()
                    : Settings.Global.getFloat(getContext().getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0f;
            } catch (RuntimeException e) {
                // A failed settings read counts as animations enabled, so the face keeps moving
                // rather than freezing.
                return true;
            }
        }

        private void cancelFrame() {
            // The frame is null only if this runs before this class's field initializers, such as
            // from a superclass constructor callback.
            if (frame != null) {
                removeCallbacks(frame);
            }
            scheduled = false;
        }

        /**
         * Stopping is permanent, because nothing clears stopped. Attach and visibility changes
         * then no longer restart drawing.
         */
        void stop() {
            stopped = true;
            cancelFrame();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            boolean animate = canAnimate();
            long now = SystemClock.uptimeMillis();
            // Fits the 42x32 design box uniformly and centres it. For example, an 84x48 view gives
            // scale min(2, 1.5) = 1.5, a 63x48 box, and an x inset of 10.5.
            float scale = Math.min(getWidth() / 42f, getHeight() / 32f);
            canvas.save();
            canvas.translate((getWidth() - 42f * scale) / 2f, (getHeight() - 32f * scale) / 2f);
            canvas.scale(scale, scale);
            canvas.drawPath(outline, brackets);
            MarketFacePainter.draw(canvas, face, animate ? MarketLookAnimation.offset(now) : 0f,
                    animate ? MarketLookAnimation.blink(now) : 1f);
            canvas.restore();
            // The scheduled flag keeps at most one frame callback pending. Each frame clears it
            // and invalidates, and the resulting draw posts the next one. When animation is not
            // allowed, the static pose (offset 0, blink 1) is drawn and any pending frame is
            // dropped.
            if (animate && !scheduled) {
                scheduled = true;
                postDelayed(frame, MarketLookAnimation.nextDelay(now));
            } else if (!animate) {
                cancelFrame();
            }
        }

        @Override
        protected void onAttachedToWindow() {
            // Detaching cancelled the frame, so a redraw is needed to start the loop again.
            super.onAttachedToWindow();
            if (!stopped) {
                invalidate();
            }
        }

        @Override
        protected void onDetachedFromWindow() {
            cancelFrame();
            super.onDetachedFromWindow();
        }

        @Override
        protected void onWindowVisibilityChanged(int visibility) {
            super.onWindowVisibilityChanged(visibility);
            // Drops the pending frame and redraws, so the loop restarts from a fresh draw that
            // rechecks canAnimate.
            cancelFrame();
            if (visibility == VISIBLE && !stopped) {
                invalidate();
            }
        }

        @Override
        protected void onVisibilityChanged(View changedView, int visibility) {
            super.onVisibilityChanged(changedView, visibility);
            cancelFrame();
            if (visibility == VISIBLE && !stopped) {
                invalidate();
            }
        }
    }

    private static final class PhotoRemoveButton extends View {
        private final float density;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        PhotoRemoveButton(Context context) {
            super(context);
            this.density = context.getResources().getDisplayMetrics().density;
            setClickable(true);
            setFocusable(true);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float width = getWidth();
            float height = getHeight();
            float x = width / 2f;
            float y = height / 2f;
            // The radius is a fixed 9dp whatever the view size.
            float radius = 9f * density;

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(isPressed() ? 0xffeeeeee : 0xffffffff);
            canvas.drawCircle(x, y, radius, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(density);
            paint.setColor(0xff222222);
            // Insetting by half the stroke width keeps the outline inside the filled circle.
            canvas.drawCircle(x, y, radius - density / 2f, paint);

            float arm = 2.6f * density;
            paint.setStrokeWidth(1.5f * density);
            paint.setStrokeCap(Paint.Cap.ROUND);
            canvas.drawLine(x - arm, y - arm, x + arm, y + arm, paint);
            canvas.drawLine(x - arm, y + arm, x + arm, y - arm, paint);
        }

        @Override
        protected void drawableStateChanged() {
            super.drawableStateChanged();
            invalidate();
        }
    }

    private static final class ZoomPhotoView extends View {
        private Bitmap photo;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final Matrix transform = new Matrix();
        private final Path clip = new Path();
        private final RectF bounds = new RectF();
        private final float[] values = new float[9];
        private float fitScale = 1f;
        private final ScaleGestureDetector scaleGesture;
        private final GestureDetector gestures;

        ZoomPhotoView(Context context) {
            super(context);
            setBackgroundColor(0xff000000);
            setClickable(true);
            setFocusable(true);
            scaleGesture = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                    return true;
                }
            });
            gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent event) {
                    // Claiming the down event lets the detector receive the rest of the gesture.
                    return true;
                }

                @Override
                public boolean onScroll(MotionEvent start, MotionEvent current, float distanceX, float distanceY) {
                    // While pinching, the scale detector already moves the focus point, so drag
                    // panning is skipped.
                    if (!scaleGesture.isInProgress()) {
                        transform.postTranslate(-distanceX, -distanceY);
                        constrain();
                        invalidate();
                    }
                    return true;
                }

                @Override
                public boolean onDoubleTap(MotionEvent event) {
                    // Above 1.2x, a double tap returns to the fit. Otherwise it zooms 3x at the
                    // tap, still capped at 5x.
                    if (scaleFactor() > 1.2f) {
                        resetFit();
                    } else {
                        zoom(3f, event.getX(), event.getY());
                    }
                    return true;
                }
            });
        }

        /**
         * The view takes ownership of the bitmap. The previous one is recycled, and the caller
         * must not use it afterwards.
         */
        void setPhoto(Bitmap nextPhoto) {
            release();
            photo = nextPhoto;
            resetFit();
        }

        void release() {
            Bitmap previous = photo;
            photo = null;
            if (previous != null && !previous.isRecycled()) {
                previous.recycle();
            }
            invalidate();
        }

        /**
         * MSCALE_X is the zoom only because this matrix only ever receives scale and translate,
         * never rotation or skew. A result of 1 means fitted.
         */
        float scaleFactor() {
            transform.getValues(values);
            return values[Matrix.MSCALE_X] / fitScale;
        }

        void resetFit() {
            transform.reset();
            if (photo != null && !photo.isRecycled() && getWidth() > 0 && getHeight() > 0) {
                // For example, a 1000x500 photo in a 400x400 view gives min(0.4, 0.8) = 0.4. It
                // shows at 400x200 with a 100 px top offset.
                fitScale = Math.min(getWidth() / (float) photo.getWidth(), getHeight() / (float) photo.getHeight());
                transform.setScale(fitScale, fitScale);
                transform.postTranslate((getWidth() - photo.getWidth() * fitScale) / 2f,
                        (getHeight() - photo.getHeight() * fitScale) / 2f);
            }
            invalidate();
        }

        void zoom(float factor, float x, float y) {
            if (photo == null || photo.isRecycled() || getWidth() == 0 || getHeight() == 0
                    || Float.isNaN(factor) || Float.isInfinite(factor)) {
                return;
            }
            float current = scaleFactor();
            // Zoom stays between 1x and 5x of the fit. If the current zoom is 4 and the factor is
            // 2, next is 5, so the matrix is scaled by 1.25 about the focus point.
            float next = Math.max(1f, Math.min(5f, current * factor));
            transform.postScale(next / current, next / current, x, y);
            constrain();
            invalidate();
        }

        /**
         * An axis smaller than the view is centred. An axis larger than the view is shifted so no
         * empty gap shows at either edge.
         */
        private void constrain() {
            if (photo == null || photo.isRecycled()) {
                return;
            }
            float deltaX = 0f;
            float deltaY = 0f;
            bounds.set(0, 0, photo.getWidth(), photo.getHeight());
            transform.mapRect(bounds);
            if (bounds.width() <= getWidth()) {
                deltaX = (getWidth() - bounds.width()) / 2f - bounds.left;
            } else if (bounds.left > 0f) {
                deltaX = -bounds.left;
            } else if (bounds.right < getWidth()) {
                deltaX = getWidth() - bounds.right;
            }
            if (bounds.height() <= getHeight()) {
                deltaY = (getHeight() - bounds.height()) / 2f - bounds.top;
            } else if (bounds.top > 0f) {
                deltaY = -bounds.top;
            } else if (bounds.bottom < getHeight()) {
                deltaY = getHeight() - bounds.bottom;
            }
            transform.postTranslate(deltaX, deltaY);
        }

        @Override
        protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            super.onSizeChanged(width, height, oldWidth, oldHeight);
            resetFit();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (photo == null || photo.isRecycled()) {
                return;
            }
            bounds.set(0, 0, photo.getWidth(), photo.getHeight());
            transform.mapRect(bounds);
            // Rounded 12dp corners follow the photo's on-screen bounds, so they stay on the image
            // while zoomed.
            float corner = 12f * getResources().getDisplayMetrics().density;
            clip.reset();
            clip.addRoundRect(bounds, corner, corner, Path.Direction.CW);
            int saved = canvas.save();
            canvas.clipPath(clip);
            canvas.drawBitmap(photo, transform, paint);
            canvas.restoreToCount(saved);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            scaleGesture.onTouchEvent(event);
            gestures.onTouchEvent(event);
            // Every ACTION_UP counts as a click, including the end of a drag or pinch.
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                performClick();
            }
            return true;
        }

        @Override
        public boolean performClick() {
            return super.performClick();
        }
    }

    private static final class PhotoCloseButton extends View {
        private final float density;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        PhotoCloseButton(Context context) {
            super(context);
            this.density = context.getResources().getDisplayMetrics().density;
            setClickable(true);
            setFocusable(true);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float width = getWidth();
            float height = getHeight();
            float x = width / 2f;
            float y = height / 2f;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(isPressed() ? 0xff484848 : 0xff303030);
            // The circle fills the smaller view dimension, and the arms are a fixed 7.5dp.
            canvas.drawCircle(x, y, Math.min(width, height) / 2f, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2f * density);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setColor(0xffffffff);
            float arm = 7.5f * density;
            canvas.drawLine(x - arm, y - arm, x + arm, y + arm, paint);
            canvas.drawLine(x - arm, y + arm, x + arm, y - arm, paint);
        }

        @Override
        protected void drawableStateChanged() {
            super.drawableStateChanged();
            invalidate();
        }
    }

}
