package com.shop.fasttranslate;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.YuvImage;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Camera preview, region-of-interest frame and capture pipeline in one view; camera work runs on
 * each CameraRun's own thread, view state on the main thread.
 */
public final class CameraSceneView extends FrameLayout implements AutoCloseable {
    public enum Mode { CHAT, TEXT }

    private final TextView photoFeedback;
    private static final class Encoded {
        final byte[] jpeg;
        final int width, height;
        final Bitmap preview;
        Encoded(byte[] jpeg, int width, int height, Bitmap preview) {
            this.jpeg = jpeg; this.width = width; this.height = height; this.preview = preview;
        }
    }

    private final class CameraRun {
        final Mode mode = Mode.TEXT;
        final HandlerThread thread = new HandlerThread("camera-scene");
        final Handler handler;
        final ExecutorService frames;
        final AtomicBoolean processing = new AtomicBoolean();
        volatile boolean closed, previewReady, awaitingJpeg, opening, deviceClosing, finished, previewPaused, front;
        boolean retriedWithoutStill, retriedSmaller;
        /**
         * Half of Long.MIN_VALUE so that subtracting it from a current time cannot overflow, and
         * the first sample is far past any interval.
         */
        long lastSampleAt = Long.MIN_VALUE / 2;
        StreamConfigurationMap streams;
        Surface preview;
        ImageReader reader, stillReader;
        CameraDevice device;
        CameraCaptureSession session;
        CaptureRequest repeatingRequest;
        Rect previousCrop;
        int afMode;
        volatile int sensorOrientation;
        volatile int width, height, rotation, stillWidth, stillHeight;
        CameraRun(Mode mode) {
            // getLooper needs the thread to be started first.
            thread.start();
            handler = new Handler(thread.getLooper());
            // A single thread keeps JPEG work one at a time and off the camera handler thread.
            frames = Executors.newSingleThreadExecutor(r -> new Thread(r, "camera-frame-jpeg"));
        }
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private Listener listener;
    private final RectF captureRegion = new RectF(0f, 0f, 1f, 1f);
    private final RectF maxCaptureArea = new RectF();
    private Bitmap snapshotBitmap;
    private String lastReportedIssue = "";
    private boolean regionTutorialVisible;
    private long regionTutorialStartedAt;
    private volatile CameraRun current;
    private CameraRun retiring;
    // Token of the current capture; queued preview work compares against it.
    private volatile long currentToken = -1L;
    private volatile boolean captureInProgress, cameraFailed;
    private volatile String lastSkipReason = "not_started";

    private Encoded encode(byte[] yuv, int w, int h, int rotation, boolean mirror) {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        if (!new YuvImage(yuv, ImageFormat.NV21, w, h, null)
                .compressToJpeg(new Rect(0, 0, w, h), 90, raw)) {
            lastSkipReason = "yuv_compress_failed";
            return null;
        }
        byte[] full = raw.toByteArray();
        // The NV21 frame is first turned into a Bitmap at quality 90 so it can be rotated,
        // mirrored and scaled before the final encode.
        Bitmap decoded = BitmapFactory.decodeByteArray(full, 0, full.length);
        if (decoded == null) {
            lastSkipReason = "bitmap_decode_failed";
            return null;
        }
        Bitmap rotated = decoded;
        try {
            Matrix transform = new Matrix();
            transform.postRotate(rotation);
            // The flip is applied after the rotation, so it mirrors the image as it appears
            // upright.
            if (mirror) transform.postScale(-1f, 1f);
            // createBitmap may hand back decoded itself, so every recycle below checks rotated !=
            // decoded to avoid recycling the same bitmap twice.
            rotated = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), transform, true);
            // Caps the longer side at 1600 px; e.g. a 4000x3000 frame gets scale 0.4 and becomes
            // 1600x1200, while smaller frames keep scale 1.
            float scale = Math.min(1f, 1600f / Math.max(rotated.getWidth(), rotated.getHeight()));
            if (scale < 1f) {
                Bitmap scaled = Bitmap.createScaledBitmap(rotated,
                        Math.max(1, Math.round(rotated.getWidth() * scale)),
                        Math.max(1, Math.round(rotated.getHeight() * scale)), true);
                if (rotated != decoded) rotated.recycle();
                rotated = scaled;
            }
            // Images under 64 px on either side are rejected rather than sent on.
            if (rotated.getWidth() < 64 || rotated.getHeight() < 64) {
                lastSkipReason = "roi_encoded_small";
                return null;
            }
            boolean oversized = false;
            // Lower the quality step by step until the JPEG fits in 1.5 MiB.
            for (int quality : new int[]{86, 72, 58, 42}) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                if (rotated.compress(Bitmap.CompressFormat.JPEG, quality, out) && out.size() > 0) {
                    if (out.size() <= 1572864) {
                        byte[] jpeg = out.toByteArray();
                        // The preview is decoded from the final JPEG, so it is a separate bitmap
                        // from rotated and survives the recycle in finally.
                        Bitmap preview = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
                        if (preview == null) {
                            lastSkipReason = "snapshot_decode_failed";
                            return null;
                        }
                        return new Encoded(jpeg, rotated.getWidth(), rotated.getHeight(), preview);
                    }
                    oversized = true;
                }
            }
            // oversized tells apart "every quality was too big" from "no quality produced any
            // bytes".
            lastSkipReason = oversized ? "jpeg_oversize" : "jpeg_compress_failed";
            return null;
        } finally {
            if (rotated != decoded) rotated.recycle();
            decoded.recycle();
            // Clears the intermediate JPEG bytes on every exit path, including the early returns.
            Arrays.fill(full, (byte) 0);
        }
    }
    private void pausePreview(CameraRun run, long token) {
        run.handler.post(() -> {
            // Runs on the camera thread; the token check drops a pause queued for a capture that
            // is no longer current. previewPaused is set only when stopRepeating succeeds.
            if (active(run) && currentToken == token && run.session != null) {
                try {
                    run.session.stopRepeating();
                    run.previewPaused = true;
                } catch (Exception ignored) {
                }
            }
        });
    }
    // Restarts the paused repeating preview request; a failure stops the camera run.
    private void resumePreview() {
        CameraRun run = current;
        if (!active(run)) return;
        // The run is checked again inside the post because it may close before the task runs.
        run.handler.post(() -> {
            if (!active(run) || !run.previewPaused || run.session == null
                    || run.repeatingRequest == null) return;
            try {
                run.session.setRepeatingRequest(run.repeatingRequest, null, run.handler);
                run.previewPaused = false;
            } catch (Exception error) {
                fail(run, "相机预览未能恢复，请关闭后重试");
            }
        });
    }

    private void stopRun() {
        CameraRun run = current;
        if (run == null) return;
        // Clearing current first makes later active checks reject this run; retiring keeps a
        // reference until the release finishes.
        current = null;
        run.closed = true;
        retiring = run;
        if (run.frames != null) run.frames.shutdownNow();
        // Release is posted to the camera thread so it runs after work already queued there.
        run.handler.post(() -> releaseRun(run));
    }

    private void releaseRun(CameraRun run) {
        if (run.session != null) {
            try { run.session.stopRepeating(); run.session.abortCaptures(); } catch (Exception ignored) { }
            run.session.close();
            run.session = null;
        }
        if (run.device != null) {
            CameraDevice device = run.device;
            run.device = null;
            run.deviceClosing = true;
            device.close();  // asynchronous; deviceClosing defers the final release below
        }
        if (run.reader != null) { try { run.reader.close(); } catch (Exception ignored) { } run.reader = null; }
        if (run.stillReader != null) { try { run.stillReader.close(); } catch (Exception ignored) { } run.stillReader = null; }
        if (run.preview != null) { run.preview.release(); run.preview = null; }
        // Final teardown happens once: only with no open in flight, no device close pending and
        // not already finished. While a flag is set, releaseRun has to run again later for the
        // thread to quit.
        if (!run.opening && !run.deviceClosing && !run.finished) {
            run.finished = true;
            if (run.frames != null) run.frames.shutdownNow();
            run.thread.quitSafely();
            // Only once the thread is told to quit are the references dropped and maybeOpen run on
            // the main thread.
            main.post(() -> {
                if (retiring == run) retiring = null;
                if (current == run) current = null;
                maybeOpen();
            });
        }
    }
    private void fail(CameraRun run, String message) {
        // Posted to the main thread, where the view state and stopRun are handled; a run rejected
        // by active is ignored.
        main.post(() -> {
            if (!active(run)) return;
            cameraFailed = true;
            invalidateScene(true);
            report(message);
            stopRun();
        });
    }
    private void report(String message) {
        setVisionState(message);
        setPhotoFeedback(message, false);
        // Views update every time, but a repeated message reaches the listener only once in a row.
        if (!message.equals(lastReportedIssue)) {
            lastReportedIssue = message;
            if (listener != null) listener.onIssue(message);
        }
    }
    private int dp(float dp) { return Math.round(dp * getResources().getDisplayMetrics().density); }
    private final class RoiOverlay extends View {
        final Paint frame = new Paint(Paint.ANTI_ALIAS_FLAG);
        final TextPaint guide = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        int pointer = -1, action;
        float downX, downY; float[] start;
        RoiOverlay(Context context) {
            super(context);
            setFocusable(true);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
            setContentDescription("取景框：拖动框内移动，拖动边角调整大小；只翻译框内画面");
            guide.setTypeface(Typeface.DEFAULT_BOLD);
            guide.setColor(0xFFFFFFFF);
        }
        /**
         * Also lets the parent intercept touches again.
         */
        void cancelGesture() { pointer = -1; action = 0; start = null; requestDisallowInterceptTouchEvent(false); }
        // Gesture flags: 1 left edge, 2 top edge, 4 right edge, 8 bottom edge, 16 moves the whole frame.
        @Override public boolean onTouchEvent(MotionEvent event) {
            int eventAction = event.getActionMasked();
            if (eventAction == MotionEvent.ACTION_DOWN) {
                // The frame cannot be edited while a snapshot is shown, a capture runs, the run is
                // inactive or the capture area is empty.
                if (snapshotBitmap != null || captureInProgress || !active(current) || maxCaptureArea.isEmpty()) return false;
                RectF rect = getViewCaptureRegion();
                float x = event.getX(), y = event.getY(), tolerance = dp(22f);
                if (x < rect.left - tolerance || x > rect.right + tolerance || y < rect.top - tolerance || y > rect.bottom + tolerance) return false;
                action = 0;
                // Left and right are exclusive; the nearer edge wins. Combined with a top or
                // bottom flag this gives a corner, e.g. 1|2 = 3 for top-left.
                if (Math.min(Math.abs(x - rect.left), Math.abs(x - rect.right)) <= tolerance)
                    action |= Math.abs(x - rect.left) <= Math.abs(x - rect.right)
                            ? 1 : 4;
                if (Math.min(Math.abs(y - rect.top), Math.abs(y - rect.bottom)) <= tolerance)
                    action |= Math.abs(y - rect.top) <= Math.abs(y - rect.bottom)
                            ? 2 : 8;
                if (action == 0) {
                    if (!rect.contains(x, y)) return false;
                    action = 16;
                }
                pointer = event.getPointerId(0); downX = x; downY = y;
                // The drag always starts from this normalized region, so deltas are measured from
                // the down point rather than added up per event.
                start = new float[]{captureRegion.left, captureRegion.top, captureRegion.right, captureRegion.bottom};
                // Keeps a scrolling parent from taking over the drag.
                requestDisallowInterceptTouchEvent(true);
                return true;
            }
            // A second finger or a cancel ends the gesture but still consumes the event.
            if (event.getPointerCount() > 1 || eventAction == MotionEvent.ACTION_CANCEL) {
                cancelGesture();
                return true;
            }
            if (eventAction == MotionEvent.ACTION_MOVE && pointer >= 0 && start != null) {
                int index = event.findPointerIndex(pointer);
                if (index < 0 || snapshotBitmap != null || captureInProgress
                        || !active(current)) { cancelGesture(); return true; }
                float dx = event.getX(index) - downX;
                float dy = event.getY(index) - downY;
                // Pixel deltas become fractions of the capture area, e.g. 300 px across a 1200 px
                // wide area is 0.25; a null result leaves the region unchanged.
                float[] next = CameraRoiGeometry.drag(start, action, dx / maxCaptureArea.width(),
                        dy / maxCaptureArea.height(), minimumRegionWidth(), minimumRegionHeight());
                if (next != null) {
                    captureRegion.set(next[0], next[1], next[2], next[3]);
                    updateSnapshotLayout();
                    invalidate();
                }
                if (Math.hypot(dx, dy)
                        > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    dismissRegionTutorial(true);
                }
                return true;
            }
            if (eventAction == MotionEvent.ACTION_UP) { cancelGesture(); return true; }
            // Keeps consuming events while a gesture is active.
            return pointer >= 0;
        }
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            RectF rect = snapshotBitmap == null ? getViewCaptureRegion() : getSnapshotClipBounds();
            frame.setStyle(Paint.Style.FILL);
            frame.setColor(0x88000000);
            // With no frame, the whole view is dimmed.
            if (rect.isEmpty()) { canvas.drawRect(0, 0, getWidth(), getHeight(), frame); return; }
            canvas.drawRect(0, 0, getWidth(), rect.top, frame);
            canvas.drawRect(0, rect.bottom, getWidth(), getHeight(), frame);
            canvas.drawRect(0, rect.top, rect.left, rect.bottom, frame);
            canvas.drawRect(rect.right, rect.top, getWidth(), rect.bottom, frame);
            frame.setStyle(Paint.Style.STROKE);
            frame.setColor(0xEEFFFFFF);
            frame.setStrokeWidth(dp(1.5f));
            canvas.drawRect(rect, frame);
            if (snapshotBitmap == null && !captureInProgress) {
                // Corner marks are at most a quarter of the shorter side, so they never meet on a
                // small frame; e.g. a 60 px wide frame gives 15 px.
                float corner = Math.min(dp(18f), Math.min(rect.width(), rect.height()) / 4f);
                frame.setStrokeWidth(dp(4f));
                for (float x : new float[]{rect.left, rect.right}) {
                    for (float y : new float[]{rect.top, rect.bottom}) {
                        float h = x == rect.left ? corner : -corner, v = y == rect.top ? corner : -corner;
                        canvas.drawLine(x, y, x + h, y, frame);
                        canvas.drawLine(x, y, x, y + v, frame);
                    }
                }
                frame.setStyle(Paint.Style.FILL);
                for (float[] p : new float[][]{{rect.centerX(), rect.top}, {rect.centerX(), rect.bottom},
                        {rect.left, rect.centerY()}, {rect.right, rect.centerY()}}) canvas.drawCircle(p[0], p[1], dp(4f), frame);
            }
            if (regionTutorialVisible && snapshotBitmap == null
                    && photoFeedback.getVisibility() != View.VISIBLE) {
                int saved = canvas.save();
                canvas.clipRect(rect);
                float x = rect.right - dp(12f), y = rect.top + dp(12f);
                // Hand and arrow hint near the top-right corner, eased in when motion is enabled.
                float animationProgress = 0f;
                if (tutorialMotionEnabled()) {
                    // The animation starts 150 ms after the tutorial appears and runs 1400 ms with
                    // cosine easing; at 850 ms progress is 0.5, a 11 dp shift.
                    float animationTime = Math.max(0f, Math.min(1f,
                            (SystemClock.elapsedRealtime()
                                    - regionTutorialStartedAt - 150L) / 1400f));
                    animationProgress = (float) (0.5 - 0.5 * Math.cos(animationTime * Math.PI));
                }
                float motion = dp(22f) * animationProgress;
                float pointerX = x - dp(8f) - motion, pointerY = y + dp(30f) + motion;
                frame.setColor(0xFFFFFFFF);
                frame.setStyle(Paint.Style.STROKE);
                frame.setStrokeWidth(dp(3f));
                frame.setStrokeCap(Paint.Cap.ROUND);
                Path pointer = new Path();
                pointer.moveTo(pointerX - dp(9f), pointerY + dp(14f));
                pointer.lineTo(pointerX - dp(15f), pointerY + dp(2f));
                pointer.quadTo(pointerX - dp(16f), pointerY - dp(3f),
                        pointerX - dp(10f), pointerY);
                pointer.lineTo(pointerX - dp(5f), pointerY + dp(5f));
                pointer.lineTo(pointerX - dp(5f), pointerY - dp(19f));
                pointer.quadTo(pointerX - dp(1f), pointerY - dp(25f),
                        pointerX + dp(3f), pointerY - dp(19f));
                pointer.lineTo(pointerX + dp(3f), pointerY - dp(4f));
                pointer.quadTo(pointerX + dp(18f), pointerY - dp(3f),
                        pointerX + dp(17f), pointerY + dp(9f));
                pointer.lineTo(pointerX + dp(12f), pointerY + dp(18f));
                canvas.drawPath(pointer, frame);
                canvas.drawLine(x, y, x - dp(25f), y + dp(25f), frame);
                canvas.drawLine(x - dp(25f), y + dp(25f),
                        x - dp(25f) + dp(11f), y + dp(25f), frame);
                canvas.drawLine(x - dp(25f), y + dp(25f),
                        x - dp(25f), y + dp(25f) - dp(11f), frame);
                // The paint is shared, so the cap is reset before the frame is next drawn.
                frame.setStrokeCap(Paint.Cap.BUTT);
                // Text size is the smaller of 14 sp and width/20, but at least 8 dp; e.g. a 300 px
                // wide frame gives 15 px.
                guide.setTextSize(Math.min(14f * getResources().getDisplayMetrics().scaledDensity,
                        Math.max(dp(8f), rect.width() / 20f)));
                String textValue = ui("拖动框移动 · 拉边角调整",
                        "Перетащите рамку или её угол");
                StaticLayout text = StaticLayout.Builder.obtain(textValue, 0, textValue.length(),
                        guide, Math.max(1, (int) rect.width() - dp(24f)))
                        .setAlignment(Layout.Alignment.ALIGN_CENTER).setIncludePad(false).build();
                canvas.translate(rect.left + dp(12f), rect.centerY() + dp(9f));
                text.draw(canvas);
                // Undoes both the clip and the translate.
                canvas.restoreToCount(saved);
            }
        }
    }
}
