package com.shop.fasttranslate;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Hosts the live camera, the imported-photo crop editor and the translated snapshot. Scene changes
 * bump sceneEpoch, and late async results are dropped by comparing against it.
 */
public final class CameraSceneView extends FrameLayout implements AutoCloseable {
    public interface Listener {
        void onFrame(byte[] jpeg, int width, int height, long token);
        void onModeChanged(Mode mode);
        void onSceneInvalidated();
        void onIssue(String issue);
        default void onPhotoStarted(long token) {}
        default void onIntroPlaybackRequested() {}
        default void onAutoIntroChanged(boolean enabled) {}
        default void onUnplacedTextRequested() {}
        /**
         * Falls back to onUnplacedTextRequested unless a listener overrides it.
         */
        default void onTranslationTextRequested() { onUnplacedTextRequested(); }
        default void onImportRequested() {}
        default void onCaptureRegionTutorialDismissed() {}
        void onClose();
    }

    public static final class LayoutDiagnostics {
        public final long frameToken;
        public final int verifiedTextCount;
        public final int total;
        public final int painted;
        public final int skippedSmall;
        public final int ellipsized;
        public final int overlapPairs;

        private LayoutDiagnostics(long frameToken, int verifiedTextCount, int total,
                                  int painted, int skippedSmall, int ellipsized,
                                  int overlapPairs) {
            this.frameToken = frameToken;
            this.verifiedTextCount = verifiedTextCount;
            this.total = total;
            this.painted = painted;
            this.skippedSmall = skippedSmall;
            this.ellipsized = ellipsized;
            this.overlapPairs = overlapPairs;
        }

        /**
         * True when the overlay had to drop, shorten or overlap any text, so not every translation
         * is readable in place.
         */
        public boolean needsFullText() {
            return skippedSmall > 0 || ellipsized > 0 || overlapPairs > 0;
        }
    }

    private static final class Block {
        final String text;
        final String original;
        final double x;
        final double y;
        final double w;
        final double h;

        Block(String text, String original, double x, double y, double w, double h) {
            this.text = text;
            this.original = original;
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
        }
    }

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

    private final Handler main = new Handler(Looper.getMainLooper());
    private final PhotoZoomImageView snapshotView;
    private final PhotoTranslationRefineView translationRefine;
    private final TextOverlay overlay;
    private final TextView photoFeedback;
    private final RectF editCrop = new RectF(0f, 0f, 1f, 1f);
    /**
     * A single daemon thread runs photo loads and edits one at a time, in submission order, and
     * never keeps the process alive.
     */
    private final ExecutorService photoWorker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "photo-import-edit");
        thread.setDaemon(true);
        return thread;
    });
    private Bitmap editSource;
    private int editRotation;
    private boolean russianUi;
    private volatile long sceneEpoch;
    private Listener listener;

    private long photoFeedbackEpoch;
    private Runnable photoFeedbackTimer;
    private String photoFeedbackSource = "";

    public LayoutDiagnostics getTranslationLayoutDiagnostics() {
        return overlay.layoutDiagnostics();
    }

    public void setPhotoFeedback(String text, boolean autoHide) {
        onMain(() -> {
            String visible = text == null ? "" : text.trim();
            // Clearing is still allowed after close, so any feedback already on screen can be
            // hidden.
            if (permanentlyClosed && !visible.isEmpty()) return;
            if (photoFeedbackTimer != null) {
                main.removeCallbacks(photoFeedbackTimer);
                photoFeedbackTimer = null;
            }
            // The feedback and scene epochs are captured so a stale timer cannot hide newer
            // feedback or text from a later scene.
            final long epoch = ++photoFeedbackEpoch;
            final long scene = sceneEpoch;
            photoFeedbackSource = visible;
            renderPhotoFeedback();
            photoFeedback.setVisibility(visible.isEmpty() ? GONE : VISIBLE);
            if (autoHide && !visible.isEmpty()) {
                photoFeedbackTimer = () -> {
                    if (epoch != photoFeedbackEpoch || scene != sceneEpoch) return;
                    photoFeedbackTimer = null;
                    setPhotoFeedback("", false);
                };
                // Auto-hidden feedback stays on screen for 2.5 s.
                main.postDelayed(photoFeedbackTimer, 2_500L);
            }
        });
    }

    public void setTranslationLoading(long photoToken, long timestampMs,
                                      boolean loading) {
        onMain(() -> {
            // A stale token or a missing snapshot blocks only the start of loading. A stop always
            // goes through, so a spinner can be cleared.
            if (loading && (snapshotBitmap == null || !isFrameCurrent(photoToken))) return;
            translationRefine.setLoading(photoToken, timestampMs, loading);
        });
    }

    public String getPhotoFeedbackText() {
        return photoFeedback.getText().toString();
    }

    public String getPhotoFeedbackOriginalText() {
        return photoFeedbackSource;
    }

    private boolean untranslatedFeedback() {
        return russianUi
                && photoFeedbackSource.matches("(?s).*[\\p{IsHan}].*")
                && localizeFeedback(photoFeedbackSource).startsWith(
                "Не удалось обработать фото. Удержив\u0430йте");
    }

    private void renderPhotoFeedback() {
        final String localized = localizeFeedback(photoFeedbackSource)
                .replace("播报按钮", "头像")
                .replace("кнопкой озвучивания", "нажатием на аватар")
                .replace("Нажмите кнопку", "Нажмите на аватар");
        photoFeedback.setText(localized);
        photoFeedback.setGravity(Gravity.CENTER);
        photoFeedback.setTextAlignment(TEXT_ALIGNMENT_CENTER);
        photoFeedback.setContentDescription(localized);
        // Long press is enabled only for the Russian UI when the source contains Han text and
        // localizes to the generic photo-failure message.
        photoFeedback.setLongClickable(untranslatedFeedback());
    }

    private volatile boolean cameraFailed;
    private volatile boolean permanentlyClosed;
    private Uri pendingImport;
    private int insetLeft;
    private int insetRight;
    private int insetBottom;
    private Dialog blockDialog;
    private long tokenSequence;

    private Bitmap snapshotBitmap;
    private volatile CaptureSelection pendingCapture;
    private Runnable captureRequestTimer;
    private int[] cropBackgroundAccessibility;
    private PhotoCropPanel cropPanel;

    private volatile boolean desiredActive;
    private volatile boolean attached;
    private volatile boolean windowVisible = true;
    private volatile long currentToken = -1L;
    private long resultReceivedToken = -1L;
    private volatile long encodedFrames;
    private volatile long deliveredFrames;
    private volatile String lastSkipReason = "not_started";
    private volatile boolean captureInProgress;
    private volatile CameraRun current;
    private final CameraFrameSession frameSession = new CameraFrameSession();
    private CameraGeometry.Frame submittedGeometry;
    private RectF photographedRegion;
    private volatile boolean captureRequested;

    public void importPhoto(Uri uri) {
        onMain(() -> {
            // A null uri is ignored. A valid one is queued and loaded at once if the scene is
            // active, or on a later consumeImportedPhoto call.
            if (permanentlyClosed || uri == null) return;
            pendingImport = uri;
            consumeImportedPhoto();
        });
    }

    // Loads a queued import once the scene is active, then hands it to the crop editor.
    private void consumeImportedPhoto() {
        if (pendingImport == null || !desiredActive || !attached || !windowVisible
                || permanentlyClosed) return;
        final Uri uri = pendingImport;
        pendingImport = null;
        invalidateScene(true);
        cameraFailed = false;
        captureInProgress = true;
        updatePhotoControls();
        // The epoch is read after invalidateScene, so results belonging to this import match it.
        final long epoch = sceneEpoch;
        setPhotoFeedback(ui("正在读取图片…", "Открываю фото…"), false);
        photoWorker.execute(() -> {
            try {
                Bitmap bitmap = PhotoImageLoader.fromUri(getContext().getApplicationContext(), uri);
                main.post(() -> {
                    // The scene changed or went inactive while loading, so the decoded bitmap is
                    // released instead of shown.
                    if (!editableEpoch(epoch)) {
                        bitmap.recycle();
                        return;
                    }
                    captureInProgress = false;
                    openPhotoEditor(bitmap, 0, new RectF(0f, 0f, 1f, 1f));
                });
            } catch (Exception | OutOfMemoryError error) {
                main.post(() -> {
                    if (!editableEpoch(epoch)) return;
                    captureInProgress = false;
                    report(ui("图片暂时无法读取，请换一张重试",
                            "Не удалось открыть фото. Выберите другое."));
                    updatePhotoControls();
                });
            }
        });
    }

    private boolean editableEpoch(long epoch) {
        return epoch == sceneEpoch && desiredActive && attached && windowVisible && !permanentlyClosed;
    }

    private Activity activity() {
        Context context = getContext();
        // Walks the wrapper chain until an Activity is found. Returns null when the context has
        // none.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) return (Activity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    private void openPhotoEditor(Bitmap source, int rotation, RectF crop) {
        if (source == null || source.isRecycled() || permanentlyClosed) return;
        if (captureRequestTimer != null) {
            main.removeCallbacks(captureRequestTimer); captureRequestTimer = null;
        }
        captureRequested = false; captureInProgress = false; pendingCapture = null;
        // The frame session is cleared only when no snapshot is on screen, so a re-edit keeps the
        // current photo's session.
        if (snapshotBitmap == null) frameSession.clear();
        CameraRun run = current;
        // Live preview is paused under the editor, and any pending JPEG from the camera is no
        // longer awaited.
        if (run != null) { run.awaitingJpeg = false; pausePreview(run, currentToken); }
        removePhotoEditor();
        final long epoch = sceneEpoch;
        editSource = source;
        cropPanel = new PhotoCropPanel(getContext(), source, russianUi, rotation, crop,
                new PhotoCropPanel.Listener() {
            @Override public void onConfirm(int nextRotation, RectF nextCrop) {
                // The editor is removed before the epoch check, so it never stays on screen after
                // a stale confirm.
                removePhotoEditor();
                if (!editableEpoch(epoch)) return;
                captureInProgress = true;
                setPhotoFeedback(ui("正在处理图片…", "Подготавливаю фото…"), false);
                updatePhotoControls();
                photoWorker.execute(() -> {
                    Encoded encoded;
                    try { encoded = encodeEdited(source, nextRotation, nextCrop); }
                    catch (Exception | OutOfMemoryError error) { encoded = null; }
                    final Encoded result = encoded;
                    main.post(() -> {
                        if (!editableEpoch(epoch)) {
                            // A result from an outdated scene still owns a decoded preview bitmap,
                            // so it is recycled here.
                            if (result != null) result.preview.recycle();
                            return;
                        }
                        if (result == null) {
                            captureInProgress = false;
                            report(ui("这张照片未能处理，请重新选择区域",
                                    "Не удалось обработать фото. Измените область."));
                            updatePhotoControls();
                            return;
                        }
                        publishEditedPhoto(result, source, nextRotation, nextCrop);
                    });
                });
            }
            @Override public void onCancel() {
                removePhotoEditor();
                if (!editableEpoch(epoch)) return;
                captureInProgress = false;
                setPhotoFeedback("", false);
                // Cancelling a fresh import with no snapshot behind it returns to the live camera.
                // Cancelling a re-edit keeps the current photo.
                if (snapshotBitmap == null) {
                    editSource = null;
                    resumePreview(); maybeOpen();
                }
                updatePhotoControls();
            }
        });
        // Every existing child is hidden from accessibility while the editor covers it. The saved
        // flags are restored by index in removePhotoEditor.
        cropBackgroundAccessibility = new int[getChildCount()];
        for (int i = 0; i < cropBackgroundAccessibility.length; i++) {
            View child = getChildAt(i);
            cropBackgroundAccessibility[i] = child.getImportantForAccessibility();
            child.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        }
        cropPanel.setContentInsets(insetLeft, insetRight, insetBottom);
        addView(cropPanel, new LayoutParams(-1, -1));
        updatePhotoControls();
    }

    boolean cancelPhotoEditor() {
        if (cropPanel == null) return false;
        cropPanel.cancel();
        return true;
    }

    private void removePhotoEditor() {
        if (cropPanel == null) return;
        removeView(cropPanel);
        cropPanel = null;
        // cropPanel was added last and is already removed, so indices 0..n-1 match the children
        // recorded when the editor opened.
        for (int i = 0; i < cropBackgroundAccessibility.length; i++) {
            getChildAt(i).setImportantForAccessibility(cropBackgroundAccessibility[i]);
        }
        cropBackgroundAccessibility = null;
    }

    // Rotates, crops and downscales the photo, lowering JPEG quality until it fits the upload limit.
    private Encoded encodeEdited(Bitmap source, int rotation, RectF crop) {
        Matrix m = new Matrix(); m.postRotate(rotation);
        Bitmap rotated = Bitmap.createBitmap(source, 0, 0, source.getWidth(),
                source.getHeight(), m, true), cropped = null, scaled = null;
        try {
            // The crop is normalized. Left and top are floored and clamped into the bitmap, so on
            // a 1000 px width, 0.25 gives x = 250.
            int x = Math.max(0, Math.min(rotated.getWidth() - 1,
                    (int) Math.floor(crop.left * rotated.getWidth()))), y = Math.max(0,
                    Math.min(rotated.getHeight() - 1, (int) Math.floor(crop.top * rotated.getHeight())));
            // Right and bottom are ceiled and kept at least one pixel past x and y. With right
            // 0.75 on 1000 px, right = 750 and the width is 500.
            int right = Math.max(x + 1, Math.min(rotated.getWidth(),
                    (int) Math.ceil(crop.right * rotated.getWidth()))), bottom = Math.max(y + 1,
                    Math.min(rotated.getHeight(), (int) Math.ceil(crop.bottom * rotated.getHeight())));
            // Crops under 64 px on either side are rejected and reported as failed processing.
            if (right - x < 64 || bottom - y < 64) return null;
            cropped = Bitmap.createBitmap(rotated, x, y, right - x, bottom - y);
            // The longest side is capped at 1600 px, so 4000×3000 scales by 0.4 to 1600×1200.
            // Smaller crops are never upscaled.
            float scale = Math.min(1f, 1600f / Math.max(cropped.getWidth(), cropped.getHeight()));
            scaled = scale < 1f ? Bitmap.createScaledBitmap(cropped,
                    Math.max(1, Math.round(cropped.getWidth() * scale)),
                    Math.max(1, Math.round(cropped.getHeight() * scale)), true) : cropped;
            // Quality steps down until the JPEG fits 1536 KiB (1,572,864 bytes). If even quality
            // 42 is too large, the method returns null.
            for (int quality : new int[] {90, 82, 72, 58, 42}) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                if (scaled.compress(Bitmap.CompressFormat.JPEG, quality, out)
                        && out.size() > 0 && out.size() <= 1_536 * 1024) {
                    byte[] jpeg = out.toByteArray();
                    // The preview is decoded from the exact bytes sent, so the reported size and
                    // the displayed pixels match the uploaded frame.
                    Bitmap preview = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
                    if (preview != null) return new Encoded(jpeg, preview.getWidth(), preview.getHeight(), preview);
                }
            }
            return null;
        } finally {
            // createBitmap may return its input unchanged, so only distinct intermediates are
            // recycled. The caller's source is never recycled.
            if (scaled != null && scaled != cropped && scaled != source && scaled != rotated) scaled.recycle();
            if (cropped != null && cropped != source && cropped != rotated) cropped.recycle();
            if (rotated != source) rotated.recycle();
        }
    }

    private void publishEditedPhoto(Encoded encoded, Bitmap editSource, int rotation,
                                    RectF crop) {
        invalidateScene(true); cameraFailed = false;
        this.editSource = editSource; this.editRotation = rotation; editCrop.set(crop);
        long id = frameSession.reserve(); long token = ++tokenSequence;
        long now = SystemClock.elapsedRealtime();
        // If no frame slot can be reserved or published, the preview is released and nothing is
        // delivered.
        if (id < 0 || !frameSession.publish(id, token, now)) {
            encoded.preview.recycle(); return;
        }
        currentToken = token; resultReceivedToken = -1L;
        // An edited photo is treated as one full, unrotated frame covering the whole image.
        submittedGeometry = new CameraGeometry.Frame(encoded.width, encoded.height,
                0, 0, encoded.width, encoded.height, 0, false);
        photographedRegion = new RectF(0, 0, 1, 1);
        snapshotBitmap = encoded.preview; translationRefine.setPhoto(snapshotBitmap);
        snapshotView.setImageBitmap(snapshotBitmap); snapshotView.setVisibility(VISIBLE);
        snapshotView.resetPhotoTransform(); overlay.setVisibility(VISIBLE);
        captureInProgress = false; encodedFrames++; deliveredFrames++;
        lastSkipReason = "edited_photo_delivered"; updateInsets();
        CameraRun run = current; if (run != null) pausePreview(run, token);
        advanceFrameSession();
        Listener target = listener; if (target == null) return;
        target.onPhotoStarted(token);
        // onPhotoStarted may replace the listener or start a newer frame. The JPEG is delivered
        // only if both are unchanged.
        if (target == listener && isFrameCurrent(token)) {
            target.onFrame(encoded.jpeg, encoded.width, encoded.height, token);
        }
    }

    private void showBlockAt(float x, float y) {
        if (snapshotBitmap == null || permanentlyClosed) return;
        Block hit = null; double area = Double.MAX_VALUE;
        for (Block b : overlay.blocks) {
            // The tap point is normalized, while block bounds use 0..1000 units. Nested blocks
            // resolve to the smallest one containing the point.
            if (x * 1000 < b.x || x * 1000 > b.x + b.w || y * 1000 < b.y || y * 1000 > b.y + b.h) continue;
            if (b.w * b.h < area) { area = b.w * b.h; hit = b; }
        }
        if (hit == null) return;
        Activity a = activity(); if (a == null) return;
        // Only one details dialog is kept open at a time.
        if (blockDialog != null) blockDialog.dismiss();
        blockDialog = PhotoTextDetailsDialog.createSingle(a, hit.original, hit.text,
                russianUi ? "ru" : "zh");
        PhotoTextDetailsDialog.show(blockDialog);
    }

}
