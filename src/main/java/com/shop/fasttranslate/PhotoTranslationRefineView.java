/*
 * A non-interactive overlay that, while a policy object reports a request, shows the photo through
 * successive pixelation levels. Each next level wipes down from the top with a feathered band and
 * a glint line, and once the pass reaches 7 a faint pulse also sweeps down. A single background
 * thread resizes the source into a working bitmap. Its result comes back through the main handler
 * and is kept only if the generation counter still matches, so retirePixels makes any in-flight
 * work stale by bumping it. updateLoop and advanceFrame drive a posted frame runnable timed by the
 * policy, and they stop while the view is hidden, detached or released, or while system animations
 * are off.
 */
package com.shop.fasttranslate;

import android.animation.ValueAnimator;
import android.content.Context;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class PhotoTranslationRefineView extends View {
    /**
     * Number of bands that feather the wipe edge; each is band / STRIPS tall, so 28dp / 14 gives
     * 2dp per strip.
     */
    private static final int STRIPS = 14;
    private final PhotoTranslationRefinePolicy policy = new PhotoTranslationRefinePolicy();
    private final Paint pixels = new Paint();
    private final Paint glintPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint waitingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF imageBounds = new RectF();
    private final RectF clipBounds = new RectF();
    private final Matrix waitingMatrix = new Matrix();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One thread with a one-slot queue and AbortPolicy allows at most one running task and one
     * waiting task; a further submit throws RejectedExecutionException, which preparePixels treats
     * as a failure. The thread is a daemon at background priority.
     */
    private final ThreadPoolExecutor worker = new ThreadPoolExecutor(
            1,
            1,
            0L,
            TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(1),
            runnable -> {
                Thread thread = new Thread(() -> {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    runnable.run();
                }, "PhotoRefinePixels");
                thread.setDaemon(true);
                return thread;
            },
            new ThreadPoolExecutor.AbortPolicy());
    /**
     * Kept in a field so that removeCallbacks in cancelFrame matches the same instance that
     * postDelayed queued.
     */
    private final Runnable nextFrame = this::advanceFrame;
    /**
     * Delivered on the main looper, so motionAllowed and updateLoop are only touched on the UI
     * thread.
     */
    private final ContentObserver motionObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            refreshMotionPreference();
        }
    };
    private final float density;
    private boolean motionAllowed;
    private boolean attached;
    private boolean released;
    private boolean observerRegistered;
    private boolean frameQueued;
    private Bitmap source;
    private Bitmap working;
    private Bitmap currentLevel;
    private Bitmap nextLevel;
    private Shader glint;
    private Shader waiting;
    /**
     * Bumped by retirePixels; worker results carry the value captured at submit time and are
     * dropped on mismatch. The two -1 fields below mean no preparation is pending and no failure
     * is recorded for the current generation.
     */
    private long generation;
    private long preparingGeneration = -1L;
    private long failedGeneration = -1L;
    /**
     * Cache keys for currentLevel and nextLevel; -1 means that slot holds nothing.
     */
    private int currentIndex = -1;
    private int nextIndex = -1;

    PhotoTranslationRefineView(Context context) {
        super(context);
        density = getResources().getDisplayMetrics().density;
        setClickable(false);
        setLongClickable(false);
        setFocusable(false);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        // Filtering stays off so that levels stretched over imageBounds show hard pixel blocks
        // instead of blurred ones.
        pixels.setFilterBitmap(false);
        motionAllowed = readMotionPreference();
        // A 20dp tall vertical band that goes transparent, faint white, transparent; onDraw moves
        // it each frame through waitingMatrix.
        waiting = new LinearGradient(
                0f,
                -10f * density,
                0f,
                10f * density,
                new int[]{0x00FFFFFF, 0x12FFFFFF, 0x00FFFFFF},
                null,
                Shader.TileMode.CLAMP);
    }

    void setPhoto(Bitmap image) {
        // Passing the same bitmap again is ignored, so a repeated call does not reset the policy
        // or restart the animation.
        if (released || source == image) return;
        clear();
        source = image;
    }

    void setLoading(long receivedBytes, long totalBytes, boolean editable) {
        if (released) return;
        // Only a change the policy accepts drops the working bitmap; the following updateLoop then
        // prepares a new one if the policy can draw.
        if (!policy.setLoading(receivedBytes, totalBytes, editable, SystemClock.uptimeMillis())) {
            return;
        }
        retirePixels();
        updateLoop();
    }

    void setGeometry(RectF imageBounds, RectF clipBounds) {
        // RectF.equals compares coordinates, so a layout pass with unchanged geometry keeps the
        // cached levels.
        if (this.imageBounds.equals(imageBounds) && this.clipBounds.equals(clipBounds)) {
            return;
        }
        this.imageBounds.set(imageBounds);
        this.clipBounds.set(clipBounds);
        // Cached levels are sized from imageBounds, so they must be rebuilt. working depends only
        // on source and is kept.
        nextLevel = null;
        currentLevel = null;
        nextIndex = -1;
        currentIndex = -1;
        // The glint spans the image width: transparent at both edges and opaque from 32% to 68%.
        glint = imageBounds.isEmpty() ? null : new LinearGradient(
                imageBounds.left,
                0f,
                imageBounds.right,
                0f,
                new int[]{0x00FFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0x00FFFFFF},
                new float[]{0f, 0.32f, 0.68f, 1f},
                Shader.TileMode.CLAMP);
        updateLoop();
    }

    void clear() {
        policy.clear();
        source = null;
        retirePixels();
        cancelFrame();
        invalidate();
    }

    /**
     * Idempotent. After this, setPhoto and setLoading return early and visibleHost is false.
     * shutdownNow interrupts the worker, and a running task checks for that before it draws.
     */
    void release() {
        if (released) return;
        released = true;
        clear();
        unregisterMotionObserver();
        worker.shutdownNow();
    }

    /**
     * Bumping generation makes the main-thread callback discard any result from a running task,
     * and clearing the queue drops a task that has not started. Resetting failedGeneration lets
     * the new generation try again.
     */
    private void retirePixels() {
        generation++;
        preparingGeneration = -1L;
        failedGeneration = -1L;
        worker.getQueue().clear();
        working = null;
        currentLevel = null;
        nextLevel = null;
        currentIndex = -1;
        nextIndex = -1;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        // The observer exists only while attached and not released; the refresh picks up any
        // setting change made while detached.
        if (!released) registerMotionObserver();
        refreshMotionPreference();
    }

    @Override
    protected void onDetachedFromWindow() {
        attached = false;
        policy.setHostVisible(false);
        retirePixels();
        cancelFrame();
        unregisterMotionObserver();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // policy is final and set by an initializer, so null here can only mean the callback
        // arrived from the superclass constructor before field initializers ran.
        if (policy != null) updateLoop();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (policy != null) updateLoop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (policy != null) refreshMotionPreference();
    }

    /**
     * Every condition needed to draw. isShown also covers the visibility of ancestor views.
     */
    private boolean visibleHost() {
        return !released
                && attached
                && source != null
                && !source.isRecycled()
                && !imageBounds.isEmpty()
                && !clipBounds.isEmpty()
                && isShown()
                && getWindowVisibility() == VISIBLE;
    }

    /**
     * Cancelling first keeps at most one frame queued. When drawing is not possible, a working
     * bitmap or a pending preparation is retired to free memory and stale results.
     */
    private void updateLoop() {
        cancelFrame();
        policy.setHostVisible(visibleHost());
        if (!policy.requested() || !visibleHost() || !motionAllowed) {
            if (working != null || preparingGeneration >= 0L) retirePixels();
            invalidate();
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (policy.canDraw(now)) preparePixels();
        invalidate();
        scheduleNext(now);
    }

    /**
     * frameQueued is cleared because this posted callback has now run. When the view is hidden the
     * loop stops without rescheduling, and the next updateLoop from a visibility, motion or
     * loading change restarts it.
     */
    private void advanceFrame() {
        frameQueued = false;
        policy.setHostVisible(visibleHost());
        long now = SystemClock.uptimeMillis();
        if (!visibleHost() || !motionAllowed || !policy.requested()) return;
        if (policy.canDraw(now)) {
            preparePixels();
            if (working != null) invalidate();
        }
        scheduleNext(now);
    }

    /**
     * A negative delay from the policy stops the loop.
     */
    private void scheduleNext(long now) {
        long delay = policy.nextDelay(now, motionAllowed);
        if (delay < 0L || frameQueued) return;
        // While the policy can draw but no working bitmap exists yet, no frame is posted; the
        // worker's main-thread callback calls updateLoop, which restarts the loop.
        if (policy.canDraw(now) && working == null) return;
        frameQueued = postDelayed(nextFrame, delay);
    }

    private void cancelFrame() {
        if (frameQueued) removeCallbacks(nextFrame);
        frameQueued = false;
    }

    /**
     * The token ties this job to the current generation. The method skips when a bitmap already
     * exists, when a job for this generation is pending, or when this generation has already
     * failed.
     */
    private void preparePixels() {
        long token = generation;
        if (working != null || preparingGeneration == token || failedGeneration == token || source == null) return;
        Bitmap original = source;
        if (original.isRecycled()) return;
        preparingGeneration = token;
        try {
            worker.execute(() -> {
                Bitmap produced = null;
                try {
                    // A recycled source or an interrupted worker still reports back with no result.
                    if (!original.isRecycled() && !Thread.currentThread().isInterrupted()) {
                        int side = Math.max(original.getWidth(), original.getHeight());
                        int width = PhotoTranslationRefinePolicy.workDimension(original.getWidth(), side);
                        int height = PhotoTranslationRefinePolicy.workDimension(original.getHeight(), side);
                        produced = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
                        // FILTER_BITMAP_FLAG smooths the downscale, unlike the unfiltered pixels
                        // paint used for display.
                        new Canvas(produced).drawBitmap(
                                original,
                                null,
                                new RectF(0f, 0f, width, height),
                                paint);
                    }
                } catch (RuntimeException | OutOfMemoryError ignored) {
                    if (produced != null) produced.recycle();
                    produced = null;
                }
                Bitmap result = produced;
                // All view state is read and written on the main thread; the worker only hands
                // over its bitmap.
                main.post(() -> {
                    // A stale result is recycled because nothing else holds it.
                    // preparingGeneration is reset only while it still names this token, so a
                    // newer pending job stays marked.
                    if (released || token != generation || source != original
                            || !policy.requested() || !visibleHost() || !motionAllowed) {
                        if (result != null) result.recycle();
                        if (preparingGeneration == token) preparingGeneration = -1L;
                        return;
                    }
                    preparingGeneration = -1L;
                    if (result == null) {
                        // The failure is pinned to this generation, so there is no retry until
                        // retirePixels starts a new one.
                        failedGeneration = token;
                        invalidate();
                        return;
                    }
                    working = result;
                    // Redraws and restarts the frame loop that scheduleNext held back while the
                    // bitmap was missing.
                    updateLoop();
                });
            });
        } catch (RejectedExecutionException ignored) {
            preparingGeneration = -1L;
            failedGeneration = token;
        }
    }

    /**
     * Reuses either cached slot. A block size of 1 returns working itself; any other level is a
     * filtered scale of working to the dimensions the policy computes from the image bounds and
     * density.
     */
    private Bitmap level(int index) {
        if (working == null) return null;
        if (index == currentIndex && currentLevel != null) return currentLevel;
        if (index == nextIndex && nextLevel != null) return nextLevel;
        if (PhotoTranslationRefinePolicy.blockAt(index) == 1) return working;
        int width = PhotoTranslationRefinePolicy.levelDimension(
                imageBounds.width(), density, working.getWidth(), index);
        int height = PhotoTranslationRefinePolicy.levelDimension(
                imageBounds.height(), density, working.getHeight(), index);
        return Bitmap.createScaledBitmap(working, width, height, true);
    }

    /**
     * Both levels are computed before any field is set. Because level checks the next-slot cache,
     * moving from (2, 3) to (3, 4) reuses level 3 and builds only level 4.
     */
    private boolean levels(int current, int next) {
        try {
            Bitmap currentBitmap = level(current);
            Bitmap after = level(next);
            currentLevel = currentBitmap;
            nextLevel = after;
            currentIndex = current;
            nextIndex = next;
        } catch (RuntimeException | OutOfMemoryError ignored) {
            // Marking the generation failed makes onDraw skip drawing, and working is dropped,
            // until retirePixels starts a new generation.
            failedGeneration = generation;
            currentLevel = null;
            nextLevel = null;
            working = null;
            cancelFrame();
            return false;
        }
        return currentLevel != null && nextLevel != null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        long now = SystemClock.uptimeMillis();
        if (!motionAllowed || !visibleHost() || !policy.canDraw(now) || working == null
                || failedGeneration == generation) return;

        // The whole part of pass picks the current level and the fraction is how far the next
        // level has wiped down. With 9 levels and progress 0.4, pass is 3.2, so current is 3 and
        // local is 0.2. The 1e-6 margin keeps a value like 2.9999999 from flooring to 2.
        float pass = policy.progress(now) * (PhotoTranslationRefinePolicy.levelCount() - 1);
        int current = Math.min(PhotoTranslationRefinePolicy.levelCount() - 1, (int) Math.floor(pass + 1e-6f));
        float local = Math.max(0f, pass - current);
        if (!levels(current, Math.min(PhotoTranslationRefinePolicy.levelCount() - 1, current + 1))) return;

        int save = canvas.save();
        // The two clips intersect, so pixels appear only where the visible clip and the image
        // overlap.
        canvas.clipRect(clipBounds);
        canvas.clipRect(imageBounds);
        pixels.setAlpha(255);
        canvas.drawBitmap(currentLevel, null, imageBounds, pixels);

        if (local > 0f && nextLevel != null) {
            // travel runs from 0 to height + band, so the band enters fully above the image and
            // leaves fully below it. Example with height 400px, density 1 and local 0.5: travel is
            // 214, center is 200, start is 186. Rows 0 to 186 show the next level solid and rows
            // 186 to 214 are feathered.
            float band = 28f * density;
            float travel = (imageBounds.height() + band) * local;
            float center = travel - band / 2f;
            float start = center - band / 2f;

            // Flooring ends the solid part on a whole pixel; the feathered strips cover the rest.
            float finished = Math.max(0f, (float) Math.floor(start));
            if (finished > 0f) {
                drawNextStrip(canvas, imageBounds.top, imageBounds.top + finished, 255);
            }

            // Feathered edge: strips fade out smoothly across the band.
            float stripHeight = band / STRIPS;
            for (int index = 0; index < STRIPS; index++) {
                float top = start + index * stripHeight;
                float bottom = top + stripHeight;
                // Strips wholly outside the image are skipped, and partly outside strips are
                // clamped to it.
                if (bottom <= 0f || top >= imageBounds.height()) continue;
                // depth falls from near 1 at the top strip toward 0, and smoothstep 3d² − 2d³
                // turns it into alpha. Index 0 gives d = 0.964 and alpha 254; index 13 gives d =
                // 0.036 and alpha 1.
                float depth = 1f - ((index + 0.5f) / STRIPS);
                int alpha = Math.round(255f * depth * depth * (3f - 2f * depth));
                drawNextStrip(
                        canvas,
                        imageBounds.top + Math.max(0f, top),
                        imageBounds.top + Math.min(imageBounds.height(), bottom),
                        alpha);
            }

            // Two horizontal bars are centered on the band: 4dp tall at alpha 30, then 2dp tall at
            // alpha 76. They are drawn only while the center lies inside the image.
            if (glint != null && center > 0f && center < imageBounds.height()) {
                glintPaint.setShader(glint);
                glintPaint.setAlpha(30);
                canvas.drawRect(
                        imageBounds.left,
                        imageBounds.top + center - 2f * density,
                        imageBounds.right,
                        imageBounds.top + center + 2f * density,
                        glintPaint);
                glintPaint.setAlpha(76);
                canvas.drawRect(
                        imageBounds.left,
                        imageBounds.top + center - density,
                        imageBounds.right,
                        imageBounds.top + center + density,
                        glintPaint);
            }
        }

        if (pass >= 7f) {
            // The phase elapsed × 0.12 mod 1 repeats about every 8.3 seconds, and the y position
            // runs from 10dp above the image to 10dp below it.
            float pulseY = ((policy.elapsedSeconds(now) * 0.12f) % 1f)
                    * (imageBounds.height() + 20f * density)
                    - 10f * density
                    + imageBounds.top;
            waitingMatrix.setTranslate(0f, pulseY);
            // The local matrix moves the gradient so that its bright middle follows pulseY.
            waiting.setLocalMatrix(waitingMatrix);
            waitingPaint.setShader(waiting);
            canvas.drawRect(
                    imageBounds.left,
                    pulseY - 10f * density,
                    imageBounds.right,
                    pulseY + 10f * density,
                    waitingPaint);
        }
        canvas.restoreToCount(save);
    }

    /**
     * The whole next level is drawn but clipped to the strip. Alpha goes back to 255 because the
     * pixels paint is shared with the base draw.
     */
    private void drawNextStrip(Canvas canvas, float top, float bottom, int alpha) {
        if (bottom <= top) return;
        int save = canvas.save();
        canvas.clipRect(imageBounds.left, top, imageBounds.right, bottom);
        pixels.setAlpha(alpha);
        canvas.drawBitmap(nextLevel, null, imageBounds, pixels);
        canvas.restoreToCount(save);
        pixels.setAlpha(255);
    }

    private void refreshMotionPreference() {
        motionAllowed = readMotionPreference();
        updateLoop();
    }

    /**
     * Motion counts as allowed only when animators are enabled (checked on API 26+) and the
     * duration scale is above zero; any exception reads as no motion.
     */
    private boolean readMotionPreference() {
        try {
            boolean systemEnabled = Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                    || ValueAnimator.areAnimatorsEnabled();
            float scale = Settings.Global.getFloat(
                    getContext().getContentResolver(),
                    Settings.Global.ANIMATOR_DURATION_SCALE,
                    1f);
            return systemEnabled && scale > 0f;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * The flag prevents a second registration and is set only after a successful one.
     */
    private void registerMotionObserver() {
        if (observerRegistered) return;
        try {
            getContext().getContentResolver().registerContentObserver(
                    Settings.Global.getUriFor(Settings.Global.ANIMATOR_DURATION_SCALE),
                    false,
                    motionObserver);
            observerRegistered = true;
        } catch (RuntimeException ignored) { }
    }

    private void unregisterMotionObserver() {
        if (!observerRegistered) return;
        try {
            getContext().getContentResolver().unregisterContentObserver(motionObserver);
        } catch (RuntimeException ignored) { }
        // Cleared even if unregistering throws, so a later attach can register again.
        observerRegistered = false;
    }
}
