package com.shop.fasttranslate;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A FrameLayout that shows a camera preview under text overlays and can hold a photographed frame.
 * Camera work runs on each CameraRun's handler and view work on the main thread, so flags read
 * from both sides are volatile.
 */
public final class CameraSceneView extends FrameLayout implements AutoCloseable {
    public enum Mode {
        CHAT,
        TEXT
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final TextureView texture;
    private final PhotoZoomImageView snapshotView;
    private final PhotoTranslationRefineView translationRefine;
    private final TextOverlay overlay;
    private final RoiOverlay roiOverlay;
    private final TextView unplacedButton;
    private Listener listener;
    private final RectF editCrop = new RectF(0f, 0f, 1f, 1f);
    private final CameraFrameSession frameSession = new CameraFrameSession();
    private final Object frameStateLock = new Object();

    private volatile boolean attached;
    private volatile boolean desiredActive;
    private volatile Mode mode = Mode.TEXT;
    private volatile boolean windowVisible = true;
    private volatile boolean cameraFailed;
    private volatile boolean permanentlyClosed;
    private boolean hasIntro;
    private boolean introPreparationAvailable;
    private String introPlaybackState = "idle";
    private String introPlaybackAction = "";
    private volatile boolean captureRequested;
    private volatile boolean captureInProgress;
    private volatile CaptureSelection pendingCapture;
    private Bitmap editSource;
    private int editRotation;
    private PhotoCropPanel cropPanel;
    private Bitmap snapshotBitmap;
    private RectF photographedRegion;
    private Rect photographedSensorCrop;
    private CameraGeometry.Frame submittedGeometry;
    private float trackedSensorX;
    private float trackedSensorY;
    /**
     * -1 means no photo token. The session timer only re-checks positive tokens.
     */
    private volatile long currentToken = -1L;
    private long resultReceivedToken = -1L;
    private int unplacedTextCount;
    private volatile String lastSkipReason = "not_started";
    private volatile long sceneEpoch;
    private volatile CameraRun current;
    private CameraRun retiring;
    private Runnable captureRequestTimer;
    private Runnable sessionTimer;
    private Dialog blockDialog;
    private boolean regionTutorialRequested;

    private void clearPhotograph() {
        translationRefine.clear();
        cancelSessionTimer();
        if (captureRequestTimer != null) {
            main.removeCallbacks(captureRequestTimer);
            captureRequestTimer = null;
        }
        removePhotoEditor();
        if (blockDialog != null) {
            blockDialog.dismiss();
            blockDialog = null;
        }
        editSource = null;
        editRotation = 0;
        editCrop.set(0f, 0f, 1f, 1f);
        overlay.setVisibility(VISIBLE);
        // This is computed before dismissRegionTutorial and written back after it. A pending
        // tutorial request therefore survives the clear only while the camera is wanted, attached,
        // shown and not closed for good.
        boolean restoreRegionTutorial = regionTutorialRequested
                && desiredActive
                && attached
                && windowVisible
                && isShown()
                && !permanentlyClosed;
        dismissRegionTutorial(false);
        regionTutorialRequested = restoreRegionTutorial;
        roiOverlay.cancelGesture();
        setPhotoFeedback("", false);
        captureRequested = false;
        captureInProgress = false;
        pendingCapture = null;
        snapshotView.setImageDrawable(null);
        snapshotView.setVisibility(GONE);
        snapshotBitmap = null;
        photographedRegion = null;
        photographedSensorCrop = null;
        currentToken = -1L;
        resultReceivedToken = -1L;
        submittedGeometry = null;
        trackedSensorX = 0f;
        trackedSensorY = 0f;
        hasIntro = false;
        introPreparationAvailable = false;
        introPlaybackState = "idle";
        introPlaybackAction = "";
        unplacedTextCount = 0;
        unplacedButton.setEnabled(false);
        overlay.blocks.clear();
        overlay.textChanged();
        updateInsets();
    }

    private void invalidateScene(boolean resetIntro) {
        synchronized (frameStateLock) {
            // The epoch is bumped and the frame session cleared under one lock, so frame work
            // tagged with an older epoch can be recognised as stale.
            sceneEpoch++;
            frameSession.clear();
        }
        clearPhotograph();
        if (listener != null) {
            listener.onSceneInvalidated();
        }
    }

    private boolean hasPhotographState() {
        // A capture counts as photograph state only once it is past the request stage: in
        // progress, no longer requested, and with no selection waiting.
        return snapshotBitmap != null
                || editSource != null
                || cropPanel != null
                || (captureInProgress && !captureRequested && pendingCapture == null);
    }

    private void advanceFrameSession() {
        cancelSessionTimer();
        long now = SystemClock.elapsedRealtime();
        if (frameSession.timedOut(now)) {
            long oldToken = currentToken;
            if (frameSession.complete(oldToken, false, now)) {
                translationRefine.clear();
                report("这张照片等待较久，可重拍后再试");
            }
        }
        if (frameSession.isPending()) {
            long token = currentToken;
            long epoch = sceneEpoch;
            // Only re-check if the scene and the photo token are still the same when the timer fires.
            sessionTimer = () -> {
                if (epoch == sceneEpoch && token > 0 && token == currentToken) {
                    advanceFrameSession();
                }
            };
            // The delay is floored at 1 ms, so a deadline that is now or already past still gets
            // one more pass through the timeout check above.
            main.postDelayed(sessionTimer, Math.max(1L, frameSession.readableUntil() - now));
        }
    }

    private int displayDegrees() {
        // getRotation returns 0 to 3, so ROTATION_90 (1) becomes 90 degrees. With no display the
        // result is 0.
        return getDisplay() == null ? 0 : getDisplay().getRotation() * 90;
    }

    /**
     * The check current == run makes callbacks from a superseded run stop on their own. Every
     * camera-thread step re-checks this because the view state can change between posting and
     * running.
     */
    private boolean active(CameraRun run) {
        return run != null
                && !run.closed
                && desiredActive
                && attached
                && current == run
                && !cameraFailed
                && !permanentlyClosed;
    }

    private void maybeOpen() {
        if (!desiredActive || !attached || cameraFailed || permanentlyClosed || current != null
                || retiring != null
                || captureInProgress
                || snapshotBitmap != null
                || cropPanel != null
                || !texture.isAvailable()
                || !windowVisible
                || !isShown()
                || getWindowVisibility() != VISIBLE) return;
        if (getContext().checkSelfPermission(android.Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // Setting cameraFailed makes later maybeOpen calls return early.
            cameraFailed = true;
            report("请允许相机权限后再开启相机");
            return;
        }
        CameraRun run = new CameraRun(mode);
        current = run;
        // The run is published in current on the main thread before open runs on its handler. If
        // the view closes in between, active(run) is false and open returns at once.
        run.handler.post(() -> open(run));
    }

    private void open(CameraRun run) {
        if (!active(run)) return;
        try {
            CameraManager manager = (CameraManager) getContext().getSystemService(Context.CAMERA_SERVICE);
            if (manager == null) throw new IllegalStateException();
            String id = null;
            CameraCharacteristics characteristics = null;
            // Prefer the back camera; otherwise fall back to the first one listed.
            for (String candidate : manager.getCameraIdList()) {
                // This local current holds the candidate's characteristics and hides the field of
                // the same name inside the loop.
                CameraCharacteristics current = manager.getCameraCharacteristics(candidate);
                // The first listed camera is kept as the fallback. A back-facing one replaces it
                // and ends the search.
                if (id == null) {
                    id = candidate;
                    characteristics = current;
                }
                Integer facing = current.get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                    id = candidate;
                    characteristics = current;
                    break;
                }
            }
            if (id == null || characteristics == null) throw new IllegalStateException();
            Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
            Integer rawOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            int orientation = rawOrientation == null ? 0 : rawOrientation;
            run.front = facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT;
            run.sensorOrientation = orientation;
            run.streams = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (run.streams == null) throw new IllegalStateException();
            run.afMode = chooseFocus(characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES));
            Size preview = chooseSize(run.streams, true);
            run.width = preview.getWidth();
            run.height = preview.getHeight();
            run.rotation = CameraGeometry.uprightRotation(orientation, displayDegrees(), run.front);
            SurfaceTexture surface = texture.getSurfaceTexture();
            // This runs on run.handler. Since maybeOpen ran, the texture may have lost its surface
            // or the run may have been superseded.
            if (surface == null || !active(run)) return;
            surface.setDefaultBufferSize(run.width, run.height);
            run.preview = new Surface(surface);
            if (run.mode == Mode.TEXT) {
                // The YUV reader exists only in TEXT mode and uses the preview size, which
                // chooseSize picks from sizes offered for both formats. It holds at most two
                // images.
                run.reader = ImageReader.newInstance(run.width, run.height, ImageFormat.YUV_420_888, 2);
                run.reader.setOnImageAvailableListener(reader -> imageAvailable(run, reader), run.handler);
            }
            // The still reader is optional. With no suitable JPEG size, or any failure here,
            // stillReader stays null and the preview opens without it.
            try {
                Size stillSize = chooseStillSize(run.streams);
                if (stillSize != null) {
                    run.stillWidth = stillSize.getWidth();
                    run.stillHeight = stillSize.getHeight();
                    run.stillReader = ImageReader.newInstance(run.stillWidth, run.stillHeight, ImageFormat.JPEG, 2);
                    run.stillReader.setOnImageAvailableListener(
                            reader -> stillImageAvailable(run, reader),
                            run.handler);
                }
            } catch (Exception ignored) {
                run.stillReader = null;
            }
            main.post(() -> {
                if (active(run)) refreshTransform(false);
            });
            if (!active(run)) return;
            run.opening = true;
            manager.openCamera(id, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice opened) {
                    run.opening = false;
                    run.device = opened;
                    // A device that opens after the run stopped being active is released at once
                    // instead of starting a session.
                    if (!active(run)) {
                        releaseRun(run);
                        return;
                    }
                    createSession(run);
                }

                @Override
                public void onDisconnected(CameraDevice opened) {
                    run.opening = false;
                    run.device = null;
                    // deviceClosing stays true until onClosed arrives. Whichever callback sees
                    // run.closed performs releaseRun.
                    run.deviceClosing = true;
                    opened.close();
                    fail(run, "相机已断开，请关闭后重试");
                    if (run.closed) releaseRun(run);
                }

                @Override
                public void onError(CameraDevice opened, int error) {
                    run.opening = false;
                    run.device = null;
                    run.deviceClosing = true;
                    opened.close();
                    fail(run, "相机暂时不可用，请关闭后重试");
                    if (run.closed) releaseRun(run);
                }

                @Override
                public void onClosed(CameraDevice closed) {
                    run.deviceClosing = false;
                    if (run.closed) releaseRun(run);
                }
            }, run.handler);
        } catch (SecurityException e) {
            run.opening = false;
            fail(run, "相机权限已关闭，请重新允许");
        } catch (Exception e) {
            run.opening = false;
            fail(run, "相机暂时不可用，请关闭后重试");
        }
    }

    private Size chooseSize(StreamConfigurationMap map, boolean withReader) {
        Size[] sizes = map.getOutputSizes(SurfaceTexture.class);
        Size[] readerSizes = withReader ? map.getOutputSizes(ImageFormat.YUV_420_888) : null;
        if (sizes == null || sizes.length == 0) throw new IllegalStateException();
        Size best = null;
        long bestScore = Long.MAX_VALUE;
        // Closest to 1280x720 in area, long edge at most 1920, sizes above 1280 heavily penalized.
        for (Size size : sizes) {
            // When a reader is used, only sizes also offered for YUV_420_888 count, so preview and
            // reader share dimensions.
            if (withReader && (readerSizes == null || !Arrays.asList(readerSizes).contains(size))) continue;
            int longEdge = Math.max(size.getWidth(), size.getHeight());
            if (longEdge > 1920) continue;
            long area = (long) size.getWidth() * size.getHeight();
            // 921,600 is 1280 x 720. For example, 1280x960 scores 307,200, 640x480 scores 614,400,
            // and 1920x1080 scores 1,152,000 + 10,000,000. A long edge above 1280 therefore wins
            // only when nothing smaller qualifies.
            long score = Math.abs(area - 921_600L) + (longEdge > 1280 ? 10_000_000L : 0L);
            if (score < bestScore) {
                best = size;
                bestScore = score;
            }
        }
        if (best == null) throw new IllegalStateException();
        return best;
    }

    private Size chooseStillSize(StreamConfigurationMap map) {
        Size[] sizes = map.getOutputSizes(ImageFormat.JPEG);
        if (sizes == null) return null;
        Size best = null;
        long bestScore = Long.MAX_VALUE;
        for (Size size : sizes) {
            long area = (long) size.getWidth() * size.getHeight();
            if (size.getWidth() < 640 || size.getHeight() < 480
                    || Math.max(size.getWidth(), size.getHeight()) > 4096
                    || area > 12_000_000L) continue;
            // This aims for about 6 megapixels, within a 640x480 minimum, a 4096 long edge and
            // 12,000,000 px. For example, 3264x2448 scores 1,990,272 and 4000x3000 scores
            // 6,000,000. The result is null when no size qualifies.
            long score = Math.abs(area - 6_000_000L);
            if (score < bestScore) {
                best = size;
                bestScore = score;
            }
        }
        return best;
    }

    private int chooseFocus(int[] available) {
        if (available != null) {
            int[] preferred = {
                    CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_PICTURE,
                    CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_VIDEO,
                    CameraCharacteristics.CONTROL_AF_MODE_AUTO,
                    CameraCharacteristics.CONTROL_AF_MODE_OFF
            };
            // The first supported mode wins, in the order continuous picture, continuous video,
            // auto, off. A null or unmatched list yields OFF. The loop variable mode hides the
            // field mode.
            for (int mode : preferred)
                for (int supported : available) if (mode == supported) return mode;
        }
        return CameraCharacteristics.CONTROL_AF_MODE_OFF;
    }

    private boolean retrySmaller(CameraRun run) {
        // A second call on the same run returns false, and retriedSmaller is set before the
        // rebuild, so a failing attempt cannot loop. The target is 640x480 (307,200 px), with a
        // long edge of at most 640, an area strictly below the current one, and a size offered for
        // YUV.
        if (!active(run) || run.retriedSmaller || run.streams == null) return false;
        Size[] sizes = run.streams.getOutputSizes(SurfaceTexture.class);
        Size[] readerSizes = run.streams.getOutputSizes(ImageFormat.YUV_420_888);
        if (sizes == null || readerSizes == null) return false;
        Size best = null;
        long bestScore = Long.MAX_VALUE;
        long current = (long) run.width * run.height;
        for (Size size : sizes) {
            long area = (long) size.getWidth() * size.getHeight();
            if (area >= current || Math.max(size.getWidth(), size.getHeight()) > 640
                    || !Arrays.asList(readerSizes).contains(size)) continue;
            long score = Math.abs(area - 307_200L);
            if (score < bestScore) {
                best = size;
                bestScore = score;
            }
        }
        if (best == null) return false;
        run.retriedSmaller = true;
        try {
            // The old session, reader and preview surface are released before new ones are built
            // at the smaller size.
            if (run.session != null) {
                run.session.close();
                run.session = null;
            }
            if (run.reader != null) {
                run.reader.close();
                run.reader = null;
            }
            if (run.preview != null) {
                run.preview.release();
                run.preview = null;
            }
            SurfaceTexture surface = texture.getSurfaceTexture();
            if (surface == null) return false;
            run.width = best.getWidth();
            run.height = best.getHeight();
            run.previousCrop = null;
            // This is set far in the past. Halving Long.MIN_VALUE leaves headroom so subtracting
            // it from a clock reading stays within long range.
            run.lastSampleAt = Long.MIN_VALUE / 2L;
            surface.setDefaultBufferSize(run.width, run.height);
            run.preview = new Surface(surface);
            run.reader = ImageReader.newInstance(run.width, run.height, ImageFormat.YUV_420_888, 2);
            run.reader.setOnImageAvailableListener(reader -> imageAvailable(run, reader), run.handler);
            // The frame size changed, so the scene is invalidated on the main thread before the
            // transform is recomputed.
            main.post(() -> {
                if (active(run)) {
                    invalidateScene(true);
                    refreshTransform(false);
                }
            });
            createSession(run);
            return true;
        } catch (Exception ignored) {
        }
        return false;
    }

    private boolean retryWithoutStill(CameraRun run) {
        if (!active(run) || run.stillReader == null || run.retriedWithoutStill) return false;
        // Dropping the still surface is the first fallback. awaitingJpeg is cleared so no still
        // capture stays outstanding.
        run.retriedWithoutStill = true;
        run.awaitingJpeg = false;
        try {
            run.stillReader.close();
        } catch (Exception ignored) {
        }
        run.stillReader = null;
        createSession(run);
        return true;
    }

    private void createSession(CameraRun run) {
        if (!active(run) || run.device == null) return;
        try {
            List<Surface> outputs = new ArrayList<>();
            outputs.add(run.preview);
            if (run.reader != null) outputs.add(run.reader.getSurface());
            CaptureRequest.Builder request = run.device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            for (Surface output : outputs) request.addTarget(output);
            // The still surface is part of the session but not a target of the repeating preview.
            if (run.stillReader != null) outputs.add(run.stillReader.getSurface());
            request.set(CaptureRequest.CONTROL_AF_MODE, run.afMode);
            request.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            run.device.createCaptureSession(outputs, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    if (!active(run)) {
                        session.close();
                        return;
                    }
                    run.session = session;
                    try {
                        // The repeating request is built before the AF trigger is set, so only the
                        // one-shot capture carries TRIGGER_START. The builder is then reset to
                        // IDLE.
                        run.repeatingRequest = request.build();
                        session.setRepeatingRequest(run.repeatingRequest, null, run.handler);
                        run.previewPaused = false;
                        lastSkipReason = "waiting_image";
                        if (run.afMode == CaptureRequest.CONTROL_AF_MODE_AUTO) {
                            request.set(CaptureRequest.CONTROL_AF_TRIGGER,
                                    CaptureRequest.CONTROL_AF_TRIGGER_START);
                            session.capture(request.build(), null, run.handler);
                            request.set(CaptureRequest.CONTROL_AF_TRIGGER,
                                    CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
                        }
                    } catch (Exception e) {
                        if (!retrySmaller(run)) fail(run, "相机预览未能启动，请关闭后重试");
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession configured) {
                    configured.close();
                    // Fallbacks run in order: drop the still surface, then try a smaller preview,
                    // and only then report failure.
                    if (active(run) && !retryWithoutStill(run) && !retrySmaller(run)) {
                        fail(run, "这台设备暂不支持当前相机预览");
                    }
                }
            }, run.handler);
        } catch (Exception e) {
            // A synchronous failure here retries only without the still surface.
            if (!retryWithoutStill(run)) fail(run, "相机预览未能启动，请关闭后重试");
        }
    }

    private void requestStill(CameraRun run) {
        run.handler.post(() -> {
            // These are re-checked on the camera thread, since the run, session or pending still
            // may have changed after posting.
            if (!active(run) || !run.awaitingJpeg || run.stillReader == null || run.session == null) return;
            try {
                CaptureRequest.Builder request = run.device.createCaptureRequest(
                        CameraDevice.TEMPLATE_STILL_CAPTURE);
                request.addTarget(run.stillReader.getSurface());
                request.set(CaptureRequest.CONTROL_AF_MODE, run.afMode);
                request.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                // Orientation 0 writes no rotation into the JPEG, so it stays in sensor
                // orientation.
                request.set(CaptureRequest.JPEG_ORIENTATION, 0);
                request.set(CaptureRequest.JPEG_QUALITY, (byte) 95);
                run.session.capture(request.build(), new CameraCaptureSession.CaptureCallback() {
                    @Override
                    public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request,
                            CaptureFailure failure) {
                        // A failed still only clears awaitingJpeg and records the reason; the
                        // repeating preview keeps running.
                        if (active(run)) {
                            run.awaitingJpeg = false;
                            lastSkipReason = "still_failed_preview_fallback";
                        }
                    }
                }, run.handler);
            } catch (Exception ignored) {
                run.awaitingJpeg = false;
                lastSkipReason = "still_unavailable_preview_fallback";
            }
        });
    }

}
