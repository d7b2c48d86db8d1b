/*
 * Plays a looping confetti animation by cutting one 128-pixel tile at a time out of a sprite-sheet
 * asset and drawing it centred and scaled to the view's smaller side. The loop runs only after
 * startLoop has been called and while the view is attached, shown and window-visible, and on
 * Android O and later only while system animators are enabled; each lifecycle and visibility
 * callback calls updateLoop to resume or pause it. The frame is chosen from time elapsed since
 * startedAt, so late callbacks skip frames instead of slowing the animation. release ends the loop
 * and drops the bitmap, after which the view cannot be restarted.
 */
package com.shop.fasttranslate;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.SystemClock;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

final class DailyGiftConfettiView extends View {
    private static final String SPRITE_ASSET = "daily-gift/icons8-confetti-sprite.png";
    private static final int COLUMNS = 7;
    private static final int TILE_SIZE = 128;
    private static final int FRAME_COUNT = 28;
    private static final int FRAME_RATE = 24;

    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final Rect source = new Rect();
    private final RectF destination = new RectF();
    /**
     * One shared instance, so removeCallbacks can find and cancel the frame already posted.
     */
    private final Runnable nextFrame = this::advanceFrame;

    private Bitmap sprite;
    private int frame;
    /**
     * -1 marks the loop as paused; updateLoop starts a frame chain only from this state, so at
     * most one chain is scheduled.
     */
    private long startedAt = -1L;
    private boolean loopRequested;

    DailyGiftConfettiView(Context context) {
        super(context);
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        sprite = loadSprite(context);
    }

    void startLoop() {
        // Does nothing without a valid sprite, and a repeated call does not start a second chain.
        if (sprite == null || loopRequested) return;
        loopRequested = true;
        updateLoop();
    }

    void release() {
        loopRequested = false;
        pauseLoop();
        sprite = null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateLoop();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Detaching is final: release clears the sprite, so a reattached view stays blank and
        // startLoop refuses to run.
        release();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        updateLoop();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        updateLoop();
    }

    private boolean canAnimate() {
        return loopRequested && isAttachedToWindow() && isShown()
                && getWindowVisibility() == VISIBLE
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || ValueAnimator.areAnimatorsEnabled());
    }

    private void updateLoop() {
        if (!loopRequested) return;
        if (!canAnimate()) {
            pauseLoop();
        } else if (startedAt < 0L) {
            startedAt = SystemClock.uptimeMillis();
            advanceFrame();
        }
    }

    private void pauseLoop() {
        startedAt = -1L;
        removeCallbacks(nextFrame);
    }

    private void advanceFrame() {
        if (!canAnimate()) {
            pauseLoop();
            return;
        }
        long now = SystemClock.uptimeMillis();
        long elapsed = now - startedAt;
        // Example: elapsed 1000 ms at 24 fps gives source frame 24, shown as tile 24 % 28 = 24.
        long sourceFrame = (elapsed * FRAME_RATE) / 1000L;
        frame = (int) (sourceFrame % FRAME_COUNT);
        invalidate();

        // Start time of the next frame, rounded up to whole milliseconds
        long nextFrameMillis = ((sourceFrame + 1L) * 1000L + FRAME_RATE - 1L) / FRAME_RATE;
        // Example: source frame 24 makes the next frame due at (25000 + 23) / 24 = 1042 ms, so
        // with elapsed 1000 the wait is 42 ms; the 1 ms floor keeps the delay from being zero or
        // negative.
        postDelayed(nextFrame, Math.max(1L, nextFrameMillis - elapsed));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (sprite == null) return;
        // Example: frame 10 sits in column 10 % 7 = 3, row 10 / 7 = 1, so the source tile is (384,
        // 128) to (512, 256).
        int left = (frame % COLUMNS) * TILE_SIZE;
        int top = (frame / COLUMNS) * TILE_SIZE;
        source.set(left, top, left + TILE_SIZE, top + TILE_SIZE);
        // The destination is a square centred in the view, so in a non-square view the unused
        // space is left empty on two sides.
        float size = Math.min(getWidth(), getHeight());
        float destinationLeft = (getWidth() - size) / 2f;
        float destinationTop = (getHeight() - size) / 2f;
        destination.set(destinationLeft, destinationTop,
                destinationLeft + size, size + destinationTop);
        canvas.drawBitmap(sprite, source, destination, paint);
    }

    // The sprite sheet holds 7 columns by 4 rows of square tiles
    private static Bitmap loadSprite(Context context) {
        try (InputStream input = context.getAssets().open(SPRITE_ASSET)) {
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            // Any other size is rejected so the tile arithmetic in onDraw never reads outside the
            // bitmap; a null sprite means the loop never starts.
            if (bitmap == null || bitmap.getWidth() != TILE_SIZE * COLUMNS
                    || bitmap.getHeight() != TILE_SIZE * 4) {
                return null;
            }
            return bitmap;
        } catch (IOException e) {
            return null;
        }
    }
}
