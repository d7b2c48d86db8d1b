package com.shop.fasttranslate;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.TextureView;
import android.widget.FrameLayout;
import java.util.Arrays;

public final class CameraSceneView extends FrameLayout implements AutoCloseable {
    private volatile boolean captureInProgress;
    private volatile boolean captureRequested;
    private volatile long cropChanges;
    private volatile CameraRun current;
    private volatile long encodeFailures;
    private volatile long encodedFrames;
    private volatile long imageFrames;
    private volatile long lastImageAt;
    private Listener listener;
    private volatile CaptureSelection pendingCapture;
    private volatile long policyOffers;
    private volatile long sampledFrames;
    private volatile long sceneEpoch;
    private Bitmap snapshotBitmap;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final CameraFrameSession frameSession = new CameraFrameSession();
    private final Object frameStateLock = new Object();
    private volatile Mode mode = Mode.TEXT;
    private volatile String lastSkipReason = "not_started";
    private final TextureView texture;
    private final TextOverlay overlay;

    public enum Mode { CHAT, TEXT }

    private static final class Encoded {
        final byte[] jpeg;
        final int width;
        final int height;
        final Bitmap preview;
        Encoded(byte[] jpeg, int width, int height, Bitmap preview) {
            this.jpeg = jpeg;
            this.width = width;
            this.height = height;
            this.preview = preview;
        }
    }

    private static final class CaptureSelection {
        final float left;
        final float top;
        final float right;
        final float bottom;
        final float normalizedLeft;
        final float normalizedTop;
        final float normalizedRight;
        final float normalizedBottom;
        final int viewWidth;
        final int viewHeight;
        final int rotation;
        CaptureSelection(RectF crop, RectF visible, int viewWidth, int viewHeight, int rotation) {
            this.left = crop.left;
            this.top = crop.top;
            this.right = crop.right;
            this.bottom = crop.bottom;
            this.normalizedLeft = visible.left;
            this.normalizedTop = visible.top;
            this.normalizedRight = visible.right;
            this.normalizedBottom = visible.bottom;
            this.viewWidth = viewWidth;
            this.viewHeight = viewHeight;
            this.rotation = rotation;
        }
    }
    /**
     * Handles the JPEG still. It shares the single processing slot with preview frames, so only
     * one of the two paths decodes at a time. If any check fails, the image is closed in the
     * finally block.
     */
    private void stillImageAvailable(CameraRun run, ImageReader reader) {
        android.media.Image image = null;
        try {
            image = reader.acquireLatestImage();
            if (image == null) return;
            if (!active(run) || !run.awaitingJpeg || !captureRequested
                    || !run.processing.compareAndSet(false, true)) return;
            int length = image.getPlanes()[0].getBuffer().remaining();
            // Accepts 1 byte up to 24 MiB (25,165,824 bytes). Anything else goes to the catch
            // below, which releases the slot.
            if (length < 1 || length > 24 * 1024 * 1024) throw new IllegalArgumentException("Still image budget");
            byte[] encoded = new byte[length];
            image.getPlanes()[0].getBuffer().get(encoded);
            // Closing right after the copy returns the reader buffer before decoding starts.
            // Nulling the reference keeps the finally block from closing it twice.
            image.close();
            image = null;
            CaptureSelection capture = pendingCapture;
            int rotation = capture == null ? run.rotation : capture.rotation;
            long epoch = sceneEpoch;
            // Clearing these before the decode is queued makes any further still for this request
            // fail the check above.
            captureRequested = false;
            run.awaitingJpeg = false;
            lastSkipReason = "jpeg_still_capture";
            run.frames.execute(() -> {
                try {
                    Bitmap opened = PhotoImageLoader.fromCameraJpeg(encoded, rotation, run.front);
                    Arrays.fill(encoded, (byte) 0);
                    RectF crop = stillSelection(run, capture, opened);
                    main.post(() -> {
                        // The bitmap goes to the editor only if the run and epoch are still
                        // current. Otherwise it is recycled here, because nothing else holds it.
                        if (active(run) && editableEpoch(epoch)) openPhotoEditor(opened, 0, crop);
                        else opened.recycle();
                    });
                } catch (Exception | OutOfMemoryError ignored) {
                    main.post(() -> {
                        if (active(run) && editableEpoch(epoch)) {
                            captureInProgress = false;
                            report("照片暂时无法处理，请重新拍照");
                            updatePhotoControls();
                        }
                    });
                } finally {
                    // This also runs when decoding throws, so the JPEG bytes are zeroed and the
                    // slot is released on every path.
                    Arrays.fill(encoded, (byte) 0);
                    run.processing.set(false);
                }
            });
        } catch (Exception ignored) {
            run.awaitingJpeg = false;
            run.processing.set(false);
            lastSkipReason = "still_reader_failed";
        } finally {
            if (image != null) { try { image.close(); } catch (RuntimeException ignored) {} }
        }
    }

    // Maps the view selection to normalized coordinates of the decoded still bitmap.
    private RectF stillSelection(CameraRun run, CaptureSelection view, Bitmap bitmap) {
        RectF normalized = new RectF(0f, 0f, 1f, 1f);
        // With no selection or no usable still size, the whole frame is used.
        if (view == null || run.stillWidth < 2 || run.stillHeight < 2) return normalized;
        int[] roi = CameraRoiGeometry.sensorCrop(run.stillWidth, run.stillHeight, view.rotation,
                run.front, view.viewWidth, view.viewHeight, view.left, view.top, view.right,
                view.bottom, 0, 0, run.stillWidth, run.stillHeight, 64);
        if (roi == null) return normalized;
        // A rotation of 90 or 270 swaps the axes. For example, a 4000x3000 still at 90 becomes
        // 3000x4000 upright.
        float uprightWidth = view.rotation % 180 == 0 ? run.stillWidth : run.stillHeight;
        float uprightHeight = view.rotation % 180 == 0 ? run.stillHeight : run.stillWidth;
        float bitmapRatio = (float) bitmap.getWidth() / bitmap.getHeight();
        float sensorRatio = uprightWidth / uprightHeight;
        // If the decoded bitmap's aspect ratio differs from the upright sensor's by more than 10%,
        // the mapping would be off, so the full frame is used. For example, 3000/4000 = 0.75
        // against 0.75 passes.
        if (Math.abs(bitmapRatio / sensorRatio - 1f) > .1f) return normalized;
        // These start inverted so the first corner sets every bound.
        float left = 1f, top = 1f, right = 0f, bottom = 0f;
        // Bit 0 picks left or right and bit 1 picks top or bottom: corner 0 is (l,t), 1 is (r,t),
        // 2 is (l,b) and 3 is (r,b). After rotation any corner can land at any extreme, so the
        // bounds are taken over all four.
        for (int corner = 0; corner < 4; corner++) {
            int x = roi[(corner & 1) == 0 ? 0 : 2];
            int y = roi[(corner & 2) == 0 ? 1 : 3];
            float[] upright = CameraGeometry.rotate(x, y, run.stillWidth,
                    run.stillHeight, view.rotation);
            // The front camera image is mirrored horizontally.
            if (run.front) upright[0] = uprightWidth - upright[0];
            left = Math.min(left, upright[0] / uprightWidth);
            right = Math.max(right, upright[0] / uprightWidth);
            top = Math.min(top, upright[1] / uprightHeight);
            bottom = Math.max(bottom, upright[1] / uprightHeight);
        }
        return new RectF(Math.max(0f, left), Math.max(0f, top), Math.min(1f, right),
                Math.min(1f, bottom));
    }

    private void refreshTransform(boolean invalidatePreview) {
        CameraRun run = current; if (run == null || run.width < 1 || texture.getWidth() < 1 || texture.getHeight() < 1) return;
        int rotation = CameraGeometry.uprightRotation(run.sensorOrientation, displayDegrees(), run.front);
        if (rotation != run.rotation) {
            run.rotation = rotation;
            // A rotation change drops the live scene only while no frozen frame or photo is held.
            if (invalidatePreview && !frameSession.isFrozen() && !hasPhotographState()) invalidateScene(true);
        }
        CameraGeometry.Frame frame = new CameraGeometry.Frame(run.width, run.height, 0, 0, run.width, run.height, rotation, run.front);
        float[] source = new float[8], target = new float[8];
        float[][] corners = {{0, 0}, {run.width, 0}, {run.width, run.height}, {0, run.height}};
        for (int i = 0; i < 4; i++) {
            float[] sensor = CameraGeometry.texturePoint(corners[i][0], corners[i][1], run.width, run.height,
                    run.sensorOrientation, run.front, texture.getWidth(), texture.getHeight());
            source[i * 2] = sensor[0]; source[i * 2 + 1] = sensor[1];
            float[] view = frame.sensorToView(corners[i][0], corners[i][1], texture.getWidth(), texture.getHeight());
            target[i * 2] = view[0]; target[i * 2 + 1] = view[1];
        }
        // Three point pairs fix an affine map covering rotation, mirroring and scale. If solving
        // fails, the previous transform stays.
        Matrix matrix = new Matrix(); if (matrix.setPolyToPoly(source, 0, target, 0, 3)) texture.setTransform(matrix);
        overlay.invalidate();
    }

    /**
     * Every path either closes the image or hands it to processImage, which closes it.
     */
    private void imageAvailable(CameraRun run, ImageReader reader) {
        android.media.Image image = null; boolean ownsSlot = false;
        try {
            image = reader.acquireLatestImage();
            if (image == null) {
                // An empty read is only reported after 1.5 s without frames, so brief gaps don't
                // overwrite the last reason.
                if (lastImageAt == 0L || SystemClock.elapsedRealtime() - lastImageAt > 1_500L) {
                    lastSkipReason = "reader_empty";
                }
                return;
            }
            long sampleTime = SystemClock.elapsedRealtime();
            imageFrames++; lastImageAt = sampleTime;
            if (!active(run) || run.mode != Mode.TEXT) {
                lastSkipReason = "inactive_image";
                image.close(); return;
            }
            if (!captureRequested) {
                lastSkipReason = snapshotBitmap != null ? "photo_held" : "waiting_shutter";
                image.close(); return;
            }
            if (run.awaitingJpeg) { lastSkipReason = "waiting_still_jpeg"; image.close(); return; }
            if (!run.processing.compareAndSet(false, true)) {
                // Busy is reported only after 1.5 s without a new sample, so normal overlap stays
                // quiet.
                if (sampleTime - run.lastSampleAt > 1_500L) lastSkipReason = "worker_busy";
                image.close();
                return;
            }
            ownsSlot = true;
            run.lastSampleAt = sampleTime;
            long epoch = sceneEpoch;
            CaptureSelection capture = pendingCapture;
            int rotation = capture == null ? run.rotation : capture.rotation;
            android.media.Image ready = image;
            run.frames.execute(() -> processImage(run, ready, epoch, rotation, sampleTime));
        } catch (Exception failure) {
            // If execute threw after the slot was claimed, the image is closed here and the slot
            // released.
            lastSkipReason = ownsSlot ? "worker_rejected" : "reader_acquire_failed";
            if (image != null) {
                try { image.close(); } catch (RuntimeException ignored) {}
            }
            if (ownsSlot) run.processing.set(false);
        }
    }

    /**
     * The finally block always closes the image and releases the slot, whatever the outcome.
     */
    private void processImage(
            CameraRun run, android.media.Image image, long epoch, int rotation, long sampledAt) {
        boolean encoded = false;
        long reservation = -1L;
        try {
            // A scene invalidated since sampling makes this frame stale.
            if (!active(run) || epoch != sceneEpoch) {
                lastSkipReason = "sample_epoch_dropped";
                return;
            }
            CaptureSelection capture = pendingCapture;
            if (capture == null) {
                lastSkipReason = "capture_missing";
                return;
            }
            Rect source = image.getCropRect();
            Rect crop = new Rect(source);
            if (run.previousCrop != null && !run.previousCrop.equals(crop)) cropChanges++;
            run.previousCrop = new Rect(crop);
            int[] roi = CameraRoiGeometry.sensorCrop(image.getWidth(),
                    image.getHeight(), capture.rotation, run.front, capture.viewWidth,
                    capture.viewHeight, capture.left, capture.top, capture.right,
                    capture.bottom, crop.left, crop.top,
                    crop.right, crop.bottom, 64);
            if (roi == null) {
                lastSkipReason = "roi_too_small";
                main.post(() -> {
                    if (active(run) && epoch == sceneEpoch) {
                        invalidateScene(true);
                        report("取景框过小或过窄，请放大后拍照");
                    }
                });
                return;
            }
            Rect selected = new Rect(roi[0], roi[1], roi[2], roi[3]);
            android.media.Image.Plane[] planes = image.getPlanes();
            if (planes.length != 3) { lastSkipReason = "invalid_plane_count"; return; }
            CameraImagePlanes.Plane y = plane(planes[0]);
            // Holding the lock makes the request check and the reservation a single step. The
            // request is cleared only on a successful reservation, so a busy session leaves it
            // pending for a later frame.
            synchronized (frameStateLock) {
                if (!active(run) || epoch != sceneEpoch || !captureRequested) {
                    lastSkipReason = "sample_epoch_dropped";
                    return;
                }
                reservation = frameSession.reserve();
                if (reservation >= 0L) captureRequested = false;
            }
            if (reservation < 0L) { lastSkipReason = "photo_busy"; return; }
            sampledFrames++;
            lastSkipReason = "manual_shutter";
            // Set before encoding, so any failure from here on discards the reservation as failed.
            encoded = true;
            policyOffers++;
            byte[] nv21 = CameraImagePlanes.nv21(y, plane(planes[1]), plane(planes[2]),
                    selected.left, selected.top, selected.width(), selected.height());
            Encoded frame = encode(nv21, selected.width(), selected.height(), rotation, run.front);
            Arrays.fill(nv21, (byte) 0);
            if (frame == null) {
                encodeFailures++;
                frameSession.discard(reservation, true);
                main.post(() -> {
                    if (active(run) && epoch == sceneEpoch) {
                        invalidateScene(true);
                        report("照片暂时无法处理，请重新拍照");
                    }
                });
                return;
            }
            encodedFrames++;
            long finalReservation = reservation;
            // Publishing happens on the main thread. Every branch releases the reservation, and
            // the preview is either recycled or handed to the editor.
            main.post(() -> {
                if (!active(run) || mode != Mode.TEXT || epoch != sceneEpoch) {
                    lastSkipReason = "publish_epoch_dropped";
                    frameSession.discard(finalReservation, false);
                    frame.preview.recycle();
                } else if (listener == null) {
                    lastSkipReason = "listener_missing";
                    frameSession.discard(finalReservation, false);
                    frame.preview.recycle();
                    invalidateScene(true);
                } else {
                    frameSession.discard(finalReservation, false);
                    Arrays.fill(frame.jpeg, (byte) 0);
                    lastSkipReason = "preview_photo_edit_fallback";
                    // The NV21 data was already cut to the selection, so the editor gets the full
                    // rectangle.
                    openPhotoEditor(frame.preview, 0, new RectF(0f, 0f, 1f, 1f));
                }
            });
        } catch (Exception ignored) {
            lastSkipReason = encoded ? "encode_exception" : "sample_exception";
            if (encoded) {
                encodeFailures++;
                frameSession.discard(reservation, true);
            }
            main.post(() -> {
                if (active(run) && epoch == sceneEpoch) {
                    invalidateScene(true); report("这张照片未能处理，请重新拍照");
                }
            });
        } finally {
            try { image.close(); } catch (RuntimeException ignored) {}
            run.processing.set(false);
        }
    }

    private CameraImagePlanes.Plane plane(android.media.Image.Plane plane) {
        return new CameraImagePlanes.Plane(plane.getBuffer(), plane.getRowStride(), plane.getPixelStride());
    }

}
