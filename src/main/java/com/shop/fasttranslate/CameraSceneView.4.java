package com.shop.fasttranslate;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CameraSceneView extends FrameLayout implements AutoCloseable {

    public enum Mode { CHAT, TEXT }

    /**
     * Holds the selection in view pixels and as the normalized region (0 to 1, full frame by
     * default), together with the view size and rotation at the moment of the tap.
     */
    private static final class CaptureSelection {
        final float left, top, right, bottom;
        final float normalizedLeft, normalizedTop, normalizedRight, normalizedBottom;
        final int viewWidth, viewHeight, rotation;
        CaptureSelection(RectF viewRect, RectF sourceRect, int width, int height, int rot) {
            left = viewRect.left; top = viewRect.top; right = viewRect.right; bottom = viewRect.bottom;
            normalizedLeft = sourceRect.left; normalizedTop = sourceRect.top;
            normalizedRight = sourceRect.right; normalizedBottom = sourceRect.bottom;
            viewWidth = width;
            viewHeight = height;
            rotation = rot;
        }
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private Listener listener;
    private PhotoCropPanel cropPanel;
    private final TextOverlay overlay;
    private final RoiOverlay roiOverlay;
    private final PhotoTranslationRefineView translationRefine;
    /**
     * A single daemon thread runs photo work in order and never keeps the process alive. close()
     * stops it with shutdownNow.
     */
    private final ExecutorService photoWorker = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "photo-import-edit");
        thread.setDaemon(true);
        return thread;
    });
    private final CameraFrameSession frameSession = new CameraFrameSession();
    private final Object frameStateLock = new Object();
    private final RectF captureRegion = new RectF(0f, 0f, 1f, 1f);
    private final RectF maxCaptureArea = new RectF();

    /**
     * These fields are volatile because isFrameCurrent and diagnosticSnapshot read them without
     * going through the main thread.
     */
    private volatile Mode mode = Mode.TEXT;
    private volatile boolean desiredActive;
    private volatile boolean attached;
    private volatile boolean windowVisible = true;
    private volatile boolean permanentlyClosed;
    private volatile boolean cameraFailed;
    private volatile boolean captureRequested;
    private volatile boolean captureInProgress;
    private volatile CaptureSelection pendingCapture;
    private volatile CameraRun current;
    private volatile long currentToken = -1;
    private volatile long sceneEpoch;
    private long resultReceivedToken = -1;
    private String visionState = "";
    private String lastReportedIssue = "";
    private volatile long previewFrames, imageFrames, sampledFrames, policyOffers, encodedFrames,
            encodeFailures, deliveredFrames, motionResets, cropChanges;
    private volatile long lastPreviewAt, lastImageAt;
    private volatile String lastSkipReason = "not_started";
    private Bitmap snapshotBitmap;
    private boolean russianUi;
    private CameraGeometry.Frame submittedGeometry;
    private Runnable captureRequestTimer;
    private Uri pendingImport;
    private int insetLeft, insetTop, insetRight, insetBottom;

    private static final class Block {
        final String text, original;
        final double x, y, w, h;

        Block(String text, String original, double x, double y, double w, double h) {
            this.text = text; this.original = original; this.x = x; this.y = y; this.w = w; this.h = h;
        }
    }

    public void capturePhoto() {
        onMain(() -> {
            // Ignores the tap while a capture is running or a frozen snapshot is on screen.
            if (captureInProgress || snapshotBitmap != null) return;
            CameraRun run = current;
            if (!active(run) || run.width < 2 || !windowVisible || !isShown() || maxCaptureArea.isEmpty()) {
                report("相机或取景窗口尚未就绪，请稍候再拍");
                return;
            }
            refreshTransform(false);
            RectF selectedView = getViewCaptureRegion();
            CaptureSelection selection = new CaptureSelection(
                    selectedView, new RectF(captureRegion), getWidth(), getHeight(), run.rotation);
            dismissRegionTutorial(true);
            roiOverlay.cancelGesture();
            // Wait for a still JPEG only when a still reader and a session are available.
            run.awaitingJpeg = run.stillReader != null && run.session != null;
            // The selection and both flags change together under frameStateLock, so code reading
            // them under the same lock never sees a request without its selection.
            synchronized (frameStateLock) {
                pendingCapture = selection;
                captureRequested = true;
                captureInProgress = true;
            }
            setVisionState("正在拍照");
            setPhotoFeedback("正在拍照…", false);
            updatePhotoControls();
            long epoch = sceneEpoch;
            captureRequestTimer = () -> {
                captureRequestTimer = null;
                // The epoch check makes a stale timer harmless. If the scene was invalidated or a
                // new capture started since, this callback does nothing.
                if (epoch != sceneEpoch || !captureInProgress || snapshotBitmap != null) return;
                invalidateScene(true);
                report("未能取得照片，请重新拍照");
            };
            // Gives the whole capture 5000 ms. The still JPEG alone gets 2000 ms before the
            // preview fallback.
            main.postDelayed(captureRequestTimer, 5000L);
            if (run.awaitingJpeg) {
                requestStill(run);
                // 2 秒后若 JPEG 仍未到位，改用预览帧
                main.postDelayed(() -> {
                    // The preview fallback applies only while the same capture is still waiting
                    // for its JPEG. Clearing awaitingJpeg is the switch that ends the wait.
                    if (active(run) && epoch == sceneEpoch && captureInProgress
                            && run.awaitingJpeg) {
                        run.awaitingJpeg = false;
                        lastSkipReason = "still_timeout_preview_fallback";
                    }
                }, 2000L);
            }
        });
    }

    public void retakePhoto() {
        onMain(() -> {
            // Does nothing unless a snapshot is shown or a capture is running. cameraFailed is
            // reset so maybeOpen can try again.
            if (snapshotBitmap == null && !captureInProgress) return;
            invalidateScene(true);
            cameraFailed = false;
            resumePreview();
            maybeOpen();
            setVisionState("对准框内文字后拍照");
        });
    }

    public void setMode(Mode next) {}
    public Mode getMode() { return mode; }

    public void setSceneActive(boolean next) {
        onMain(() -> {
            // Returns early when closed or when nothing changes. The exception is reactivating
            // after a camera failure, which is let through so the camera gets another open
            // attempt.
            if (permanentlyClosed || (desiredActive == next && (!next || !cameraFailed))) return;
            desiredActive = next;
            cameraFailed = false;
            if (next) {
                lastReportedIssue = "";
                registerDisplay();
                setVisionState("对准文字");
                consumeImportedPhoto();
                maybeOpen();
            } else {
                unregisterDisplay();
                invalidateScene(true);
                stopRun();
                setVisionState("相机已暂停");
            }
        });
    }

    @Override
    public void close() {
        onMain(() -> {
            // Makes close() idempotent; everything after this runs once.
            if (permanentlyClosed) return;
            permanentlyClosed = true;
            desiredActive = false;
            pendingImport = null;
            unregisterDisplay();
            invalidateScene(true);
            translationRefine.release();
            stopRun();
            photoWorker.shutdownNow();
            listener = null;
        });
    }

    public void setContentInsets(int left, int top, int right, int bottom) {
        onMain(() -> {
            // Negative insets are clamped to 0. The crop panel receives no top inset.
            insetLeft = Math.max(0, left);
            insetTop = Math.max(0, top);
            insetRight = Math.max(0, right);
            insetBottom = Math.max(0, bottom);
            if (cropPanel != null) cropPanel.setContentInsets(insetLeft, insetRight, insetBottom);
            updateInsets();
        });
    }

    public void refreshLayout() {
        onMain(() -> {
            roiOverlay.cancelGesture();
            updateInsets();
            if (cropPanel != null) cropPanel.refreshLayout();
            requestLayout();
            requestApplyInsets();
            refreshTransform(true);
        });
    }

    public void setBottomReservedSpace(int px) { onMain(this::updateInsets); }

    public void setVisionState(String state) {
        onMain(() -> visionState = state == null ? "" : state);
    }

    public Diagnostics diagnosticSnapshot() {
        // A timestamp of 0 means no frame has arrived yet and is reported as -1. Otherwise the age
        // is clamped to 0 or more.
        long now = SystemClock.elapsedRealtime();
        return new Diagnostics(previewFrames, imageFrames, sampledFrames, policyOffers,
                encodedFrames, encodeFailures, deliveredFrames, motionResets, cropChanges,
                lastImageAt == 0 ? -1 : Math.max(0, now - lastImageAt),
                lastPreviewAt == 0 ? -1 : Math.max(0, now - lastPreviewAt), lastSkipReason);
    }

    /**
     * A token of 0 or less is never current, since -1 marks "none". A failed camera still accepts
     * results while a snapshot is held.
     */
    public boolean isFrameCurrent(long token) {
        return token > 0 && currentToken == token && desiredActive && attached
                && mode == Mode.TEXT && (!cameraFailed || snapshotBitmap != null)
                && !permanentlyClosed;
    }

    public void clearVisionResult() { onMain(() -> { overlay.blocks.clear(); overlay.textChanged(); }); }

    public void onVisionComplete(long token, boolean processed) {
        onMain(() -> {
            if (!isFrameCurrent(token)) return;
            cancelSessionTimer();
            frameSession.complete(token, processed, SystemClock.elapsedRealtime());
            setVisionState(processed
                    ? (overlay.blocks.isEmpty() ? "照片已保留" : "译文已显示")
                    : "这张照片暂未完成翻译，可重拍");
        });
    }

    public void setVisionResult(long token, JSONArray blocks) {
        onMain(() -> {
            // Results arriving before any geometry was submitted are dropped, because the boxes
            // would have no frame to map onto.
            if (!isFrameCurrent(token) || submittedGeometry == null) return;
            resultReceivedToken = token;
            overlay.blocks.clear();
            // Only the first 40 entries are read.
            if (blocks != null) for (int i = 0; i < Math.min(40, blocks.length()); i++) {
                JSONObject block = blocks.optJSONObject(i);
                if (block == null) continue;
                String translation = block.optString("translation", "").trim();
                String source = block.optString("source", "");
                String target = block.optString("target", "");
                JSONArray rect = block.optJSONArray("bbox");
                // An entry is skipped unless it has text of at most 800 chars, a canonical source,
                // a zh or ru target different from the source, and a bbox of exactly 4 numbers.
                if (translation.isEmpty() || translation.length() > 800
                        || !VisionTranslationClient.isCanonicalSourceLanguage(source)
                        || (!target.equals("zh") && !target.equals("ru")) || source.equals(target)
                        || rect == null || rect.length() != 4) continue;
                // Chinese translations are normalized and lose their full stops before display.
                if (target.equals("zh")) translation = ChineseNormalizer.normalize(translation)
                        .replace("。", "").trim();
                // A zh translation made only of full stops is empty at this point.
                if (translation.isEmpty()) continue;
                // NaN marks missing or non-numeric entries, leaving validBox to judge them.
                double x = rect.optDouble(0, Double.NaN), y = rect.optDouble(1, Double.NaN),
                        width = rect.optDouble(2, Double.NaN), height = rect.optDouble(3, Double.NaN);
                if (!CameraGeometry.validBox(x, y, width, height)) continue;
                overlay.blocks.add(new Block(translation,
                        block.optString("original", ""), x, y, width, height));
            }
            setVisionState(overlay.blocks.isEmpty() ? "未识别到清晰文字" : "译文已显示");
            // A successful result clears the last reported issue so that the same issue can be
            // reported again later.
            if (!overlay.blocks.isEmpty()) lastReportedIssue = "";
            overlay.textChanged();
        });
    }

    // -- Helpers ---------------------------------------------------

    private String localizeFeedback(String message) {
        // Matches against PHOTO_FEEDBACK while ignoring trailing dots, ellipses and full stops.
        // Either language column matches, and the result follows the UI language.
        String key = feedbackKey(message);
        for (String[] translation : PHOTO_FEEDBACK) {
            if (key.equals(feedbackKey(translation[0])) || key.equals(feedbackKey(translation[1]))) {
                return russianUi ? translation[1] : translation[0];
            }
        }
        // The fixed switch below only ever applies to the Russian UI.
        if (!russianUi) return message;
        switch (message) {
            case "正在拍照…": return "Снимаю…";
            case "取景范围无效，请重新调整": return "Измените размер или положение рамки.";
            case "相机或取景窗口尚未就绪，请稍候再拍":
                return "Камера ещё готовится. Попробуйте через секунду.";
            case "未能取得照片，请重新拍照":
                return "Не удалось сделать снимок. Попробуйте ещё раз.";
            case "这张照片等待较久，可重拍后再试":
                return "Перевод занимает слишком много времени. Сделайте новый снимок.";
            case "请允许相机权限后再开启相机":
                return "Разрешите доступ к камере.";
            case "相机已断开，请关闭后重试":
                return "Камера отключилась. Закройте её и откройте снова.";
            case "相机暂时不可用，请关闭后重试":
                return "Камера недоступна. Откройте её заново.";
            case "相机权限已关闭，请重新允许":
                return "Доступ к камере отключён. Включите его в настройках.";
            case "相机预览未能启动，请关闭后重试":
                return "Не удалось открыть камеру. Попробуйте ещё раз.";
            case "这台设备暂不支持当前相机预览":
                return "Этот режим камеры недоступен на устройстве.";
            case "取景框过小或过窄，请放大后拍照":
                return "Увеличьте рамку перед съёмкой.";
            case "照片暂时无法处理，请重新拍照":
            case "这张照片未能处理，请重新拍照":
                return "Не удалось обработать снимок. Сделайте новый.";
            case "相机预览未能恢复，请关闭后重试":
                return "Камера не возобновилась. Откройте её заново.";
            default:
                // Any other Chinese text is replaced by a generic Russian message.
                if (message.matches("(?s).*[\\p{IsHan}].*")) {
                    return "Не удалось обработать фото. Удерживайте сообщение, чтобы открыть подробности.";
                }
                return message;
        }
    }

    private static String feedbackKey(String message) {
        if (message == null) return "";
        // Strips any trailing run of "...", "…", "。" or "." after trimming. For example, " 正在拍照… "
        // becomes "正在拍照" and "Wait..." becomes "Wait". Null gives "".
        return message.trim().replaceAll("(?:\\.{3}|…|。|\\.)+$", "");
    }

    private TextView button(String label) {
        TextView view = new TextView(getContext());
        view.setText(label); view.setTextSize(15); view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.BLACK); view.setContentDescription(label);
        view.setFocusable(true); guardControlTouch(view);
        return view;
    }

    private GradientDrawable floatingBackground(boolean active, boolean circle) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(circle ? GradientDrawable.OVAL : GradientDrawable.RECTANGLE);
        if (!circle) drawable.setCornerRadius(dp(28));
        // Active buttons are about 85% opaque white (0xD9 = 217/255). Inactive ones are about 60%
        // black (0x99).
        drawable.setColor(active ? 0xD9FFFFFF : 0x99000000);
        drawable.setStroke(dp(1), active ? 0x66FFFFFF : 0x44FFFFFF);
        return drawable;
    }

}
