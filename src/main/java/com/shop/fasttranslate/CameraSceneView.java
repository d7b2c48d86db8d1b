/*
 * Implements a full-screen camera scene for photo translation. It previews the back camera through
 * Camera2 into a TextureView, and the user drags a normalized capture region over it. The shutter
 * takes a still JPEG, or falls back to a cropped YUV preview frame; an imported image takes the
 * same later path. The result passes through a crop/rotate editor before being encoded, frozen on
 * screen and handed to the listener with a fresh positive token. Translation blocks then come back
 * through setVisionResult and are laid out over the frozen photo. UI state lives on the main
 * thread, and each camera run has its own handler thread and frame executor. Every asynchronous
 * step records sceneEpoch (and often the token) and drops its result if invalidateScene has moved
 * on in the meantime.
 */
package com.shop.fasttranslate;
import android.widget.FrameLayout;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.TextureView;
import android.widget.TextView;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import android.content.ContextWrapper;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.view.View;
import java.io.ByteArrayOutputStream;
import android.graphics.drawable.GradientDrawable;
import org.json.JSONArray;
import org.json.JSONObject;
import android.animation.ValueAnimator;
import android.os.Build;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ImageReader;
import android.util.Size;
import android.view.Surface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.YuvImage;
import android.os.HandlerThread;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.ViewConfiguration;
import java.util.concurrent.atomic.AtomicBoolean;

// Holds the size limit for captured JPEG data and a table of paired Chinese/Russian
// feedback messages shown to the user during photo translation.
public final class CameraSceneView extends FrameLayout implements AutoCloseable {
    /**
     * 1_536 * 1_024 is 1,572,864 bytes (1.5 MiB), the same amount that encode and encodeEdited
     * write out as literals for their JPEG size checks.
     */
    private static final int MAX_JPEG_BYTES = 1_536 * 1_024;

    /**
     * Each row pairs a Chinese message with its Russian counterpart. localizeFeedback compares an
     * incoming message, after feedbackKey strips trailing ellipses and full stops, against both
     * columns. It returns the column for the current UI language, and the first matching row wins.
     */
    private static final String[][] PHOTO_FEEDBACK = new String[][]{
            {"正在读取图片…", "Открываю фото…"},
            {"正在处理图片…", "Подготавливаю фото…"},
            {"正在识别照片…", "Распознаю текст на фото…"},
            {"正在识别照片，请稍候；可重拍或关闭", "Распознаю фото. Подождите, переснимите или закройте."},
            {"部分文字暂未译出，请结合原图确认", "Часть текста пока не переведена. Сверьтесь с оригиналом."},
            {"部分文字暂未译出，其余可点译文查看", "Часть текста пока не переведена. Остальное — в разделе «Перевод»."},
            {"正在准备中文介绍…", "Готовлю описание на китайском…"},
            {"正在准备俄语介绍…", "Готовлю описание на русском…"},
            {"正在切换为中文讲解…", "Переключаю на китайский…"},
            {"正在切换为俄语讲解…", "Переключаю на русский…"},
            {"已停止准备介绍，照片和译文已保留", "Подготовка описания остановлена. Фото и перевод сохранены."},
            {"暂无可靠文字或介绍，请重新拍照", "Нет достоверного текста или описания. Сделайте новый снимок."},
            {"介绍连接尚未准备好，点播报按钮可重试", "Сервис описания ещё не готов. Повторите кнопкой озвучивания."},
            {"上一请求正在结束，点播报按钮可重试", "Предыдущий запрос завершается. Повторите кнопкой озвучивания."},
            {"暂时没有可靠介绍，照片译文已保留；可点播报按钮重试", "Надёжного описания пока нет. Перевод сохранён; можно повторить озвучивание."},
            {"翻译连接尚未准备好，请稍后重试", "Сервис перевода ещё не готов. Повторите позже."},
            {"上一请求正在结束，请稍后再点一次", "Предыдущий запрос завершается. Нажмите ещё раз чуть позже."},
            {"未完成语言切换，当前译文已保留；点语言按钮可重试", "Не удалось сменить язык. Текущий перевод сохранён; повторите кнопкой языка."},
            {"暂时无法播放介绍，点播报按钮可重试", "Не удалось озвучить описание. Нажмите кнопку для повтора."},
            {"未取得新语言译文，原译文已保留；点语言按钮可重试", "Нет перевода на новый язык. Прежний перевод сохранён; повторите кнопкой языка."},
            {"照片文字较多，已先显示部分译文；可分区拍照查看其余内容", "Текста много. Часть перевода показана; снимите остальные участки отдельно."},
            {"照片文字较多，请分区拍照以便完整翻译", "Текста много. Снимайте отдельные участки для полного перевода."},
            {"这张照片暂未译出，请缩小取景范围重拍", "Перевода пока нет. Уменьшите область и пересните."},
            {"未找到清晰文字，请靠近一点重拍", "Чёткий текст не найден. Поднесите камеру ближе и пересните."},
            {"暂未找到清晰文字或可确认物体，请换个角度重拍", "Нет чёткого текста или узнаваемого объекта. Смените ракурс и пересните."},
            {"有些译文未能定位，可点译文查看", "Часть перевода без рамок. Откройте раздел «Перевод»."},
            {"多语文字已分别翻译", "Тексты на разных языках переведены отдельно."},
            {"本次未识别到译文，先介绍照片内容；可重新拍照", "Текст для перевода не найден. Доступно описание фото; можно переснять."},
            {"译文已显示，本次暂无可用介绍", "Перевод показан. Описание пока недоступно."},
            {"讲解暂时不可用，可点播报按钮重试", "Озвучивание недоступно. Нажмите кнопку, чтобы повторить"},
            {"介绍准备超时，可点播报按钮重试", "Подготовка описания заняла слишком много времени. Повторите озвучивание."},
            {"介绍暂时不可用，可点播报按钮重试", "Описание пока недоступно. Повторите кнопкой озвучивания."},
            {"介绍服务授权已失效，请重新激活", "Доступ к сервису описания истёк. Войдите снова."},
            {"介绍正在处理中，请稍后重试", "Описание ещё готовится. Повторите чуть позже."},
            {"介绍服务需要更新，请更新后台后重试", "Сервис описания требует обновления. Повторите после обновления."},
            {"介绍结果未能确认，可点播报按钮重试", "Не удалось подтвердить описание. Повторите озвучивание."},
            {"看字翻译暂时不可用，请稳住画面后重试。", "Перевод по фото недоступен. Удерживайте камеру ровно и повторите."},
            {"照片翻译服务需要更新，请更新后台后重试。", "Сервис перевода фото требует обновления. Повторите после обновления."},
            {"看字翻译等待超时，请稳住画面后重试。", "Время перевода истекло. Удерживайте камеру ровно и повторите."},
            {"测试口令已失效，请重新激活。", "Доступ к переводу истёк. Войдите снова."},
            {"请稍候两秒，再翻译新的画面。", "Подождите две секунды перед новым переводом."}
    };


    /**
     * mode is initialized to TEXT and nothing shown assigns another value. CameraRun also fixes
     * its own mode to TEXT, so every check against Mode.TEXT in this class passes.
     */
    public enum Mode { CHAT, TEXT }

    /**
     * Immutable snapshot taken on the main thread when the shutter is pressed. It holds the
     * selection in view pixels, the same region normalized to maxCaptureArea, the view size and
     * the display-relative rotation. Camera and frame threads read it through pendingCapture, so a
     * layout change or rotation after the press cannot move a capture that is already in flight.
     */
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

        /**
         * Values are copied out of the rectangles instead of keeping references, so later changes
         * to captureRegion or to the caller's RectF cannot alter a selection that a worker thread
         * is still using.
         */
        CaptureSelection(RectF crop, RectF normalized, int viewWidth, int viewHeight, int rotation) {
            left = crop.left;
            top = crop.top;
            right = crop.right;
            bottom = crop.bottom;
            normalizedLeft = normalized.left;
            normalizedTop = normalized.top;
            normalizedRight = normalized.right;
            normalizedBottom = normalized.bottom;
            this.viewWidth = viewWidth;
            this.viewHeight = viewHeight;
            this.rotation = rotation;
        }
    }

    /**
     * Every listener call in this class is made on the main thread, either inside onMain or from a
     * main.post callback.
     */
    public interface Listener {
        /**
         * Receives the encoded upright JPEG of a confirmed photo and its pixel size. epoch is the
         * photo token that onPhotoStarted received just before. Results must be sent back with
         * this token through setVisionResult and onVisionComplete, or isFrameCurrent rejects them.
         */
        void onFrame(byte[] jpeg, int width, int height, long epoch);

        void onClose();

        /**
         * Called by report only when the message differs from lastReportedIssue, so a repeated
         * failure is not announced twice. Activation, a non-empty vision result or a new message
         * resets that.
         */
        void onIssue(String message);

        void onModeChanged(Mode mode);

        /**
         * Fired at the end of invalidateScene, after the epoch has advanced and the photo, token,
         * overlay blocks and intro state have been cleared.
         */
        void onSceneInvalidated();

        default void onPhotoStarted(long epoch) {
        }

        default void onUnplacedTextRequested() {
        }

        /**
         * The default forwards to onUnplacedTextRequested, so a listener that overrides only that
         * method still receives clicks on the translation-list button.
         */
        default void onTranslationTextRequested() {
            onUnplacedTextRequested();
        }

        default void onIntroPlaybackRequested() {
        }

        default void onAutoIntroChanged(boolean enabled) {
        }

        default void onImportRequested() {
        }

        default void onCaptureRegionTutorialDismissed() {
        }
    }

    /**
     * A focusable, clickable TextView that paints a UiIcons icon centered over its bounds. The
     * icon uses the given tint while enabled and gray while disabled, so disabling the control
     * visibly dims it without a separate drawable.
     */
    private final class IconControl extends TextView {
        final String key;
        final int tint;

        IconControl(Context context, String iconKey, int iconTint) {
            super(context);
            key = iconKey;
            tint = iconTint;
            UiIcons.init(context);
            setFocusable(true);
            setClickable(true);
            setGravity(Gravity.CENTER);
            setIncludeFontPadding(false);
            setPadding(0, 0, 0, 0);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // The icon square is 28 dp, centered. In a 56×48 view at density 1, the rect runs from
            // (14, 10) to (42, 38).
            float iconSize = dp(28);
            UiIcons.draw(canvas, key, new RectF((getWidth() - iconSize) / 2f,
                    (getHeight() - iconSize) / 2f, (getWidth() + iconSize) / 2f,
                    (getHeight() + iconSize) / 2f), isEnabled() ? tint : Color.GRAY, 1f);
        }
    }

    /**
     * Mirrors attachment to a window. It is volatile because camera threads and frame workers read
     * it through active() and editableEpoch.
     */
    private volatile boolean attached;
    private Dialog blockDialog;
    /**
     * Set when permission is missing or the camera fails to open or run. While it is set,
     * maybeOpen refuses to open. setSceneActive(true) and retakePhoto clear it to retry.
     */
    private volatile boolean cameraFailed;
    /**
     * True from the shutter press or import start until the editor opens, the attempt fails or is
     * cancelled. It is set again while a confirmed edit is being encoded. It locks the capture
     * region, disables import and keeps maybeOpen from opening a camera.
     */
    private volatile boolean captureInProgress;
    /**
     * Five-second watchdog posted by capturePhoto. If no photo is frozen when it fires, the scene
     * is reset and the capture failure is reported. Opening the editor or clearing the photograph
     * cancels it.
     */
    private Runnable captureRequestTimer;
    /**
     * Set by the shutter and cleared as soon as either a still JPEG or a preview frame claims the
     * capture. Only one frame is taken per press.
     */
    private volatile boolean captureRequested;
    /**
     * importantForAccessibility values of each child present when the crop editor opened, indexed
     * by child position. removePhotoEditor restores them after removing the panel.
     */
    private int[] cropBackgroundAccessibility;
    private volatile long cropChanges;
    /**
     * Non-null while the crop editor is on screen. Its presence stops maybeOpen and makes
     * hasPhotographState true.
     */
    private PhotoCropPanel cropPanel;
    /**
     * The live camera run. Only main-thread code assigns it: maybeOpen sets it and stopRun clears
     * it. Camera-thread callbacks compare against it in active() to notice they have been
     * replaced.
     */
    private volatile CameraRun current;
    private volatile long deliveredFrames;
    /**
     * What the host last requested through setSceneActive. close forces it to false permanently.
     */
    private volatile boolean desiredActive;
    private boolean displayRegistered;
    private int editRotation;
    /**
     * Decoded source of the last photo sent to the editor. It is kept with editRotation and
     * editCrop after a confirmed edit so the published photo still refers to its origin.
     */
    private Bitmap editSource;
    private volatile long encodeFailures;
    private volatile long encodedFrames;
    private boolean hasIntro;
    private volatile long imageFrames;
    private int insetBottom;
    private int insetLeft;
    private int insetRight;
    private int insetTop;
    private boolean introPreparationAvailable;
    private volatile long lastImageAt;
    private volatile long lastPreviewAt;
    private Listener listener;
    private volatile long motionResets;
    /**
     * Selection for the pending shutter press. It is written together with captureRequested under
     * frameStateLock so a frame thread never sees one without the other.
     */
    private volatile CaptureSelection pendingCapture;
    /**
     * An import URI waiting until the scene is active, attached and visible. A newer importPhoto
     * call replaces it, and close discards it.
     */
    private Uri pendingImport;
    /**
     * Set once by close and never cleared. Almost every entry point checks it and does nothing
     * afterwards.
     */
    private volatile boolean permanentlyClosed;
    /**
     * Increased by every setPhotoFeedback call. An auto-hide timer remembers the value it was
     * posted with, so replacing the message disarms the older timer.
     */
    private long photoFeedbackEpoch;
    private Runnable photoFeedbackTimer;
    /**
     * Normalized region used to place the frozen snapshot. Published photos set it to the full
     * 0..1 square because the editor has already cropped the image.
     */
    private RectF photographedRegion;
    private Rect photographedSensorCrop;
    private volatile long policyOffers;
    private volatile long previewFrames;
    private Runnable regionTutorialFrame;
    private boolean regionTutorialRequested;
    private long regionTutorialStartedAt;
    private Runnable regionTutorialTimer;
    private boolean regionTutorialVisible;
    /**
     * A stopped run whose camera device is still being released. maybeOpen waits until releaseRun
     * clears it, so a new device is never opened while the old one is closing.
     */
    private CameraRun retiring;
    private boolean russianUi;
    private volatile long sampledFrames;
    /**
     * Incremented under frameStateLock by invalidateScene. Timers, workers and camera callbacks
     * record it and discard their results when it has changed.
     */
    private volatile long sceneEpoch;
    private Runnable sessionTimer;
    private Bitmap snapshotBitmap;
    /**
     * Geometry of the published JPEG. setVisionResult ignores results while it is null, and
     * TextOverlay lays nothing out.
     */
    private CameraGeometry.Frame submittedGeometry;
    /**
     * Pre-incremented for each published photo, so the first token is 1 and tokens stay positive,
     * which isFrameCurrent requires. -1 in currentToken therefore always means no photo.
     */
    private long tokenSequence;
    private float trackedSensorX;
    private float trackedSensorY;
    private int unplacedTextCount;
    /**
     * Main-thread handler used for every posted UI update and timer.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final RectF editCrop = new RectF(0.0F, 0.0F, 1.0F, 1.0F);
    /**
     * Single daemon thread, so imports and edit encodings run one at a time and never keep the
     * process alive. close shuts it down with shutdownNow.
     */
    private final ExecutorService photoWorker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "photo-import-edit");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Tracks the one photo slot: reserve returns a negative id when no slot can be taken, publish
     * binds the slot to a token, complete and discard end it, and clear drops it on invalidation.
     * timedOut, isPending and readableUntil drive the wait timer in advanceFrameSession.
     */
    private final CameraFrameSession frameSession = new CameraFrameSession();
    /**
     * Guards sceneEpoch and frameSession clearing together with the captureRequested and
     * pendingCapture handoff. A frame thread reserving a slot sees either the old epoch with the
     * request still open, or the new epoch.
     */
    private final Object frameStateLock = new Object();
    /**
     * Normalized to maxCaptureArea, not to the whole view. (0, 0, 1, 1) fills the area between the
     * top label reserve and the bottom controls.
     */
    private final RectF captureRegion = new RectF(0.0F, 0.0F, 1.0F, 1.0F);
    /**
     * View-pixel rectangle computed by updateInsets. It is empty when there is no room, which
     * blocks capture, region drags and the tutorial.
     */
    private final RectF maxCaptureArea = new RectF();
    /**
     * The feedback message as it was given, before localization. It is also the text of the
     * long-press detail dialog.
     */
    private String photoFeedbackSource = "";
    /**
     * One of "idle", "loading", "playing" or "error". setIntroPlaybackState maps any other value
     * to "idle".
     */
    private String introPlaybackState = "idle";
    private String introPlaybackAction = "";
    private boolean autoIntroEnabled = true;
    private String visionState = "";
    private String lastReportedIssue = "";
    private volatile Mode mode = Mode.TEXT;
    private volatile boolean windowVisible = true;
    /**
     * Equals Long.MIN_VALUE / 2, far enough in the past that subtracting it from a real timestamp
     * cannot overflow.
     */
    private long lastFrameOfferedAt = -4611686018427387904L;
    /**
     * Token of the frozen photo, or -1 when there is none. It is volatile because camera threads
     * compare it in pausePreview.
     */
    private volatile long currentToken = -1L;
    private long resultReceivedToken = -1L;
    /**
     * Last reason a frame was skipped or used, kept only for diagnosticSnapshot.
     */
    private volatile String lastSkipReason = "not_started";
    /**
     * Only onDisplayChanged matters. It recomputes the preview transform with invalidation
     * enabled, so a rotation while previewing resets a live, unfrozen scene.
     */
    private final DisplayManager.DisplayListener displayListener = new DisplayManager.DisplayListener() {
        @Override
        public void onDisplayAdded(int displayId) {}

        @Override
        public void onDisplayRemoved(int displayId) {}

        @Override
        public void onDisplayChanged(int displayId) {
            CameraSceneView.this.refreshTransform(true);
        }
    };
    private final TextureView texture;
    private final PhotoZoomImageView snapshotView;
    private final PhotoTranslationRefineView translationRefine;
    private final TextOverlay overlay;
    private final RoiOverlay roiOverlay;
    private final TextView closeButton;
    private final TextView shutterButton;
    private final TextView importButton;
    private final AssistantAvatarView introButton;
    private final TextView unplacedButton;
    private final TextView photoFeedback;

    /**
     * Children are added in drawing order: camera texture, frozen snapshot, refinement layer,
     * translation overlay, region overlay, then controls and feedback on top. The gravities and
     * sizes given here are only initial, because updateInsets replaces them.
     */
    public CameraSceneView(Context context) {
        super(context);
        // -16777216 is opaque black, shown behind the texture before the first frame.
        setBackgroundColor(-16777216);
        // Disabling splitting keeps a second finger from being sent to a different child, so a
        // region drag and a button press cannot run at the same time.
        setMotionEventSplittingEnabled(false);
        texture = new TextureView(context);
        addView(texture, new FrameLayout.LayoutParams(-1, -1));
        // Any relayout of the texture recomputes the preview matrix, without resetting the scene.
        texture.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                refreshTransform(false));
        snapshotView = new PhotoZoomImageView(context);
        snapshotView.setBackgroundColor(-16777216);
        // 1 is IMPORTANT_FOR_ACCESSIBILITY_YES. The view stays GONE (8) until a photo is
        // published.
        snapshotView.setImportantForAccessibility(1);
        snapshotView.setContentDescription("\u7167\u7247\uff1a\u53cc\u6307\u7f29\u653e\uff0c\u70b9\u6587\u5b57\u6846\u67e5\u770b\u539f\u6587\u548c\u8bd1\u6587");
        snapshotView.setVisibility(8);
        addView(snapshotView, new FrameLayout.LayoutParams(-1, -1));
        translationRefine = new PhotoTranslationRefineView(context);
        addView(translationRefine, new FrameLayout.LayoutParams(-1, -1));
        overlay = new TextOverlay(context);
        addView(overlay, new FrameLayout.LayoutParams(-1, -1));
        // Taps are mapped to the smallest translation block under the finger. A zoom or pan moves
        // the image bounds, so the refinement geometry, block layout and region frame are redrawn
        // against the new bounds.
        snapshotView.setPhotoListener(new PhotoZoomImageView.Listener() {
            @Override
            public void onPhotoTap(float x, float y) {
                CameraSceneView.this.showBlockAt(x, y);
            }

            @Override
            public void onTransform() {
                CameraSceneView.this.syncTranslationRefineGeometry();
                CameraSceneView.this.overlay.textChanged();
                CameraSceneView.this.roiOverlayInvalidate();
            }
        });
        roiOverlay = new RoiOverlay(context);
        addView(roiOverlay, new FrameLayout.LayoutParams(-1, -1));
        // The scene is deactivated before the listener is told, so the camera has already stopped
        // when onClose runs.
        closeButton = PreviewDialogStyle.closeButton(context, () -> {
            setSceneActive(false);
            if (listener != null) {
                listener.onClose();
            }
        });
        closeButton.setTextColor(-1);
        closeButton.setBackground(floatingBackground(false, true));
        closeButton.setContentDescription("\u5173\u95ed");
        guardControlTouch(closeButton);
        // Gravity 83 is BOTTOM|LEFT, at 48×48 dp.
        addView(closeButton, new FrameLayout.LayoutParams(dp(48.0F), dp(48.0F), 83));
        // The icon tint is opaque black because the shutter uses the light, active background.
        shutterButton = new IconControl(context, "camera", -16777216);
        shutterButton.setBackground(floatingBackground(true, false));
        guardControlTouch(shutterButton);
        // Gravity 81 is BOTTOM|CENTER_HORIZONTAL.
        addView(shutterButton, new FrameLayout.LayoutParams(dp(56.0F), dp(48.0F), 81));
        // The shutter doubles as the retake control while a photo is frozen.
        shutterButton.setOnClickListener(view -> {
            if (snapshotBitmap != null) {
                retakePhoto();
            } else {
                capturePhoto();
            }
        });
        importButton = new IconControl(context, "photo_library", -1);
        importButton.setBackground(floatingBackground(false, false));
        guardControlTouch(importButton);
        importButton.setContentDescription("\u4e0a\u4f20\u56fe\u7247");
        importButton.setOnClickListener(view -> {
            // Ignored while a capture or encoding is running, so a second photo cannot race the
            // first.
            if (!captureInProgress && listener != null) {
                listener.onImportRequested();
            }
        });
        addView(importButton, new FrameLayout.LayoutParams(dp(48.0F), dp(48.0F), 83));
        introButton = new AssistantAvatarView(context);
        guardControlTouch(introButton);
        introButton.setVisibility(8);
        // Gravity 49 is TOP|CENTER_HORIZONTAL. The avatar stays GONE until a photo is frozen.
        addView(introButton, new FrameLayout.LayoutParams(dp(56.0F), dp(56.0F), 49));
        introButton.setOnClickListener(view -> {
            // Forwards only for a frozen photo when an intro is loading or playing, so the tap can
            // stop it, or when one is available or can be prepared.
            if (!permanentlyClosed && snapshotBitmap != null && (introBusy() || introActionAvailable())
                    && listener != null) {
                listener.onIntroPlaybackRequested();
            }
        });
        unplacedButton = button("\u8bd1\u6587");
        unplacedButton.setSingleLine(true);
        unplacedButton.setEllipsize(TextUtils.TruncateAt.END);
        // -5592406 is 0xFFAAAAAA, the gray used for the disabled label. updatePhotoControls sets
        // the same value.
        unplacedButton.setTextColor(-5592406);
        unplacedButton.setBackground(floatingBackground(false, false));
        unplacedButton.setEnabled(false);
        // mutate gives this button its own drawable state, so the white tint does not change other
        // users of the same resource.
        Drawable drawable = context.getDrawable(R.drawable.ui_icon_photo_text_list).mutate();
        drawable.setTint(-1);
        drawable.setBounds(0, 0, dp(22.0F), dp(22.0F));
        unplacedButton.setCompoundDrawables(drawable, null, null, null);
        unplacedButton.setCompoundDrawablePadding(dp(6.0F));
        unplacedButton.setPadding(dp(12.0F), 0, dp(12.0F), 0);
        // Gravity 85 is BOTTOM|RIGHT.
        addView(unplacedButton, new FrameLayout.LayoutParams(dp(120.0F), dp(48.0F), 85));
        unplacedButton.setOnClickListener(view -> {
            // Does nothing until setTranslationTextCount reports at least one text.
            if (unplacedTextCount > 0 && !permanentlyClosed && listener != null) {
                listener.onTranslationTextRequested();
            }
        });
        photoFeedback = new TextView(context);
        photoFeedback.setTextSize(14.0F);
        photoFeedback.setTextColor(-1);
        // 17 is Gravity.CENTER and text alignment 4 is TEXT_ALIGNMENT_CENTER. renderPhotoFeedback
        // sets both again on every render.
        photoFeedback.setGravity(17);
        photoFeedback.setTextAlignment(4);
        photoFeedback.setMaxLines(4);
        photoFeedback.setEllipsize(TextUtils.TruncateAt.END);
        photoFeedback.setPadding(dp(12.0F), dp(8.0F), dp(12.0F), dp(8.0F));
        photoFeedback.setBackground(floatingBackground(false, false));
        photoFeedback.setClickable(false);
        photoFeedback.setLongClickable(false);
        photoFeedback.setFocusable(false);
        photoFeedback.setImportantForAccessibility(1);
        // Live region 1 is POLITE, so screen readers announce each new feedback message without
        // interrupting.
        photoFeedback.setAccessibilityLiveRegion(1);
        photoFeedback.setVisibility(8);
        // The long press shows the original message only when untranslatedFeedback holds. That
        // happens when the Russian UI replaced unmatched Chinese text with a generic line, so the
        // user can still read the detail.
        photoFeedback.setOnLongClickListener(view -> {
            if (!untranslatedFeedback()) {
                return false;
            }
            Activity activity = activity();
            if (activity != null && !activity.isFinishing()) {
                // Any earlier dialog is dismissed so only one detail dialog is open at a time.
                if (blockDialog != null) {
                    blockDialog.dismiss();
                }
                blockDialog = new AlertDialog.Builder(activity)
                        .setTitle(ui("\u670d\u52a1\u63d0\u793a\u8be6\u60c5",
                        "\u041f\u043e\u0434\u0440\u043e\u0431\u043d\u043e\u0441\u0442\u0438 \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u044f"))
                        .setMessage(photoFeedbackSource)
                        .setPositiveButton(ui("\u5173\u95ed", "\u0417\u0430\u043a\u0440\u044b\u0442\u044c"),
                        (dialog, which) -> {}).create();
                blockDialog.show();
                return true;
            }
            return false;
        });
        // This is only the initial state. renderPhotoFeedback re-enables long clicks whenever the
        // current message qualifies.
        photoFeedback.setLongClickable(false);
        addView(photoFeedback, new FrameLayout.LayoutParams(-2, -2, 49));
        // The camera opens only after the texture has a surface, and loses its preview when the
        // surface goes away.
        texture.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                CameraSceneView.this.maybeOpen();
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                CameraSceneView.this.refreshTransform(true);
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                CameraRun run = CameraSceneView.this.current;
                if (run != null) {
                    // Cleared first so the region tutorial cannot start against a surface that no
                    // longer exists.
                    run.previewReady = false;
                }
                // A frozen photo, an open editor or a loading import survives losing the preview
                // surface. Only a live preview scene is reset.
                if (!CameraSceneView.this.hasPhotographState()) {
                    CameraSceneView.this.invalidateScene(true);
                }
                CameraSceneView.this.stopRun();
                // Returning true lets the TextureView release the SurfaceTexture itself once the
                // run has been stopped.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                // Each drawn preview frame updates diagnostics and marks the run previewReady,
                // which is the last condition maybeShowRegionTutorial waits for.
                CameraSceneView.this.previewFrames++;
                CameraSceneView.this.lastPreviewAt = SystemClock.elapsedRealtime();
                CameraRun run = CameraSceneView.this.current;
                if (run != null) {
                    run.previewReady = true;
                }
                CameraSceneView.this.maybeShowRegionTutorial();
            }
        });
        setVisionState("\u76f8\u673a\u5c1a\u672a\u5f00\u542f");
        // Runs before the first layout, which is why updateInsets falls back to display metrics
        // when the view size is still zero.
        updateInsets();
    }

    public void setListener(Listener listener) {
        // Posted when called off the main thread, so the new listener takes effect only after
        // pending main-thread work.
        onMain(() -> this.listener = listener);
    }

    public void setUiLanguage(String language) {
        onMain(() -> {
            // Any value other than "ru" selects Chinese. An unchanged language returns early
            // without rebuilding labels.
            boolean russian = "ru".equals(language);
            if (russian == russianUi) {
                return;
            }
            russianUi = russian;
            introButton.setUiLanguage(language);
            String closeLabel = ui("\u5173\u95ed", "\u0417\u0430\u043a\u0440\u044b\u0442\u044c");
            closeButton.setContentDescription(closeLabel);
            roiOverlay.setContentDescription(ui("\u53d6\u666f\u6846\uff1a\u62d6\u52a8\u6846\u5185\u79fb\u52a8\uff0c\u62d6\u52a8\u8fb9\u89d2\u8c03\u6574\u5927\u5c0f\uff1b\u53ea\u7ffb\u8bd1\u6846\u5185\u753b\u9762",
                    "\u0420\u0430\u043c\u043a\u0430 \u043f\u0435\u0440\u0435\u0432\u043e\u0434\u0430: \u043f\u0435\u0440\u0435\u0442\u0430\u0449\u0438\u0442\u0435 \u0435\u0451 \u0438\u043b\u0438 \u043f\u043e\u0442\u044f\u043d\u0438\u0442\u0435 \u0437\u0430 \u0443\u0433\u043e\u043b. \u041f\u0435\u0440\u0435\u0432\u043e\u0434\u0438\u0442\u0441\u044f \u0442\u043e\u043b\u044c\u043a\u043e \u0442\u0435\u043a\u0441\u0442 \u0432\u043d\u0443\u0442\u0440\u0438 \u0440\u0430\u043c\u043a\u0438."));
            updateTextCountLabel();
            renderPhotoFeedback();
            snapshotView.setContentDescription(ui("\u7167\u7247\uff1a\u53cc\u6307\u7f29\u653e\uff0c\u70b9\u6587\u5b57\u6846\u67e5\u770b\u539f\u6587\u548c\u8bd1\u6587",
                    "\u0424\u043e\u0442\u043e: \u043c\u0430\u0441\u0448\u0442\u0430\u0431 \u0434\u0432\u0443\u043c\u044f \u043f\u0430\u043b\u044c\u0446\u0430\u043c\u0438, \u043a\u0430\u0441\u0430\u043d\u0438\u0435 \u0442\u0435\u043a\u0441\u0442\u0430 \u043e\u0442\u043a\u0440\u044b\u0432\u0430\u0435\u0442 \u043e\u0440\u0438\u0433\u0438\u043d\u0430\u043b \u0438 \u043f\u0435\u0440\u0435\u0432\u043e\u0434"));
            updateInsets();
        });
    }

    private void roiOverlayInvalidate() {
        if (roiOverlay != null) {
            roiOverlay.invalidate();
        }
    }

    /** Picks the Russian text when the UI language is Russian, the Chinese text otherwise. */
    private String ui(String chinese, String russian) {
        return russianUi ? russian : chinese;
    }

    /**
     * Returns a copy normalized to maxCaptureArea, so callers cannot change the live region.
     */
    public RectF getCaptureRegion() {
        return new RectF(captureRegion);
    }

    public void setCaptureRegion(float left, float top, float right, float bottom) {
        // Calls made while a photo is frozen or being captured are dropped, not queued.
        onMain(() -> {
            // The region is locked while a photo is frozen or being captured.
            if (snapshotBitmap == null && !captureInProgress) {
                // Rejects NaN, infinite values, values outside 0..1 and zero or inverted sizes
                // before constraining.
                if (!validRegion(left, top, right, bottom)) {
                    report("\u53d6\u666f\u8303\u56f4\u65e0\u6548\uff0c\u8bf7\u91cd\u65b0\u8c03\u6574");
                    return;
                }
                // constrain enforces the minimum width and height fractions for the current
                // preview. A null result means the region cannot be made to fit and is ignored
                // without a message.
                float[] region = CameraRoiGeometry.constrain(left, top, right, bottom,
                        minimumRegionWidth(), minimumRegionHeight());
                if (region == null) {
                    return;
                }
                // Any drag in progress is cancelled so its next move does not overwrite the region
                // just set.
                roiOverlay.cancelGesture();
                captureRegion.set(region[0], region[1], region[2], region[3]);
                updateSnapshotLayout();
                roiOverlay.invalidate();
                return;
            }
        });
    }

    public void setCaptureRegionTutorialVisible(boolean visible) {
        onMain(() -> {
            if (!visible) {
                dismissRegionTutorial(false);
                return;
            }
            // The request is remembered, so if the preview is not ready yet the tutorial appears
            // later, when a frame arrives or updateInsets runs.
            regionTutorialRequested = true;
            maybeShowRegionTutorial();
        });
    }

    public boolean isCaptureRegionTutorialVisible() {
        return regionTutorialVisible;
    }

    /**
     * Ignored after close. Each value is stored and the controls and layout are refreshed through
     * updateInsets.
     */
    public void setIntroPlaybackState(String state, boolean hasIntro, boolean autoIntroEnabled) {
        onMain(() -> {
            if (permanentlyClosed) {
                return;
            }
            // Unknown states fall back to "idle".
            introPlaybackState = !"loading".equals(state) && !"playing".equals(state) && !"error".equals(state)
                    ? "idle" : state;
            this.hasIntro = hasIntro;
            this.autoIntroEnabled = autoIntroEnabled;
            updateInsets();
        });
    }

    public void setIntroSpeechAmplitude(float amplitude) {
        onMain(() -> {
            // Amplitude reaches the avatar only while an intro is playing over a frozen photo, so
            // late values after playback ends are dropped.
            if (!permanentlyClosed && snapshotBitmap != null && "playing".equals(introPlaybackState)) {
                introButton.setSpeechAmplitude(amplitude);
            }
        });
    }

    public void setIntroPlaybackAction(String action) {
        onMain(() -> {
            // Only "zh" and "ru" are kept, and anything else becomes the empty string.
            introPlaybackAction = !"zh".equals(action) && !"ru".equals(action) ? "" : action;
            updateInsets();
        });
    }

    public String getIntroPlaybackAction() {
        return introPlaybackAction;
    }

    public void setIntroPreparationAvailable(boolean available) {
        onMain(() -> {
            this.introPreparationAvailable = available;
            updateInsets();
        });
    }

    /**
     * Alias that sets the same introPreparationAvailable flag the intro button relies on.
     */
    public void setPhotoLanguageSwitchAvailable(boolean available) {
        setIntroPreparationAvailable(available);
    }

    public boolean isPhotoLanguageSwitchAvailable() {
        return introPreparationAvailable;
    }

    public String getIntroPlaybackState() {
        return introPlaybackState;
    }

    public boolean hasIntro() {
        return hasIntro;
    }

    public boolean isAutoIntroEnabled() {
        return autoIntroEnabled;
    }

    public boolean isPhotoFrozen() {
        return snapshotBitmap != null;
    }

    public void setTranslationTextCount(int count) {
        onMain(() -> {
            if (permanentlyClosed) {
                return;
            }
            // Negative counts are clamped to zero, which disables the translation-list button.
            unplacedTextCount = Math.max(0, count);
            updateTextCountLabel();
            unplacedButton.setEnabled(unplacedTextCount > 0);
            updateInsets();
        });
    }

    private void updateTextCountLabel() {
        unplacedButton.setText(ui("\u8bd1\u6587", "\u041f\u0435\u0440\u0435\u0432\u043e\u0434"));
        // White when there is text to open, and the 0xFFAAAAAA gray otherwise.
        unplacedButton.setTextColor(unplacedTextCount > 0 ? -1 : -5592406);
        unplacedButton.setContentDescription(ui("\u67e5\u770b\u672c\u5f20\u7167\u7247\u7684\u5168\u90e8 "
                + unplacedTextCount + " \u6761\u539f\u6587\u548c\u8bd1\u6587",
                "\u0412\u0441\u0435 \u0442\u0435\u043a\u0441\u0442\u044b \u0438 \u043f\u0435\u0440\u0435\u0432\u043e\u0434\u044b \u043d\u0430 \u0444\u043e\u0442\u043e: "
                + unplacedTextCount));
    }

    public int getTranslationTextCount() {
        return unplacedTextCount;
    }

    /**
     * Alias for setTranslationTextCount.
     */
    public void setTextDetailsCount(int count) {
        setTranslationTextCount(count);
    }

    public int getTextDetailsCount() {
        return getTranslationTextCount();
    }

    /**
     * Alias for setTranslationTextCount.
     */
    public void setUnplacedTextCount(int count) {
        setTranslationTextCount(count);
    }

    public int getUnplacedTextCount() {
        return getTranslationTextCount();
    }


    /**
     * Counts from TextOverlay's most recent layout. frameToken is the photo token that layout was
     * prepared for, and verifiedTextCount is the count last passed to setTranslationTextCount.
     */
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
         * True when at least one block was too small to draw, was truncated, or overlaps another,
         * meaning the full list view is needed to read every translation.
         */
        public boolean needsFullText() {
            return skippedSmall > 0 || ellipsized > 0 || overlapPairs > 0;
        }
    }

    /**
     * One translation box. x, y, w and h are in thousandths (0..1000) of the snapshot image
     * bounds, as prepareLayout and showBlockAt read them.
     */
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

    /**
     * Result of encoding: the upload JPEG, its pixel size and a bitmap decoded from that same
     * JPEG. Whoever receives it must recycle preview or hand it on.
     */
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

    /**
     * Triggers a layout pass first if the overlay's cached layout is stale.
     */
    public LayoutDiagnostics getTranslationLayoutDiagnostics() {
        return overlay.layoutDiagnostics();
    }

    public void setPhotoFeedback(String text, boolean autoHide) {
        onMain(() -> {
            // null becomes the empty string. After close only clearing is accepted, so late
            // failures cannot show a message on a closed scene.
            String visible = text == null ? "" : text.trim();
            if (permanentlyClosed && !visible.isEmpty()) return;
            if (photoFeedbackTimer != null) {
                main.removeCallbacks(photoFeedbackTimer);
                photoFeedbackTimer = null;
            }
            // Both epochs are captured so the auto-hide timer clears only this message, in this
            // scene.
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
                // Auto-hiding messages clear after 2,500 ms unless a newer message or a scene
                // reset came first.
                main.postDelayed(photoFeedbackTimer, 2_500L);
            }
        });
    }

    public void setTranslationLoading(long photoToken, long timestampMs,
                                      boolean loading) {
        onMain(() -> {
            // Turning loading on is accepted only for the current frozen photo. Turning it off is
            // always forwarded, so an indicator can be cleared even after the token has changed.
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
        // True only in the Russian UI, for a raw message containing Han characters that
        // localizeFeedback could not match and replaced with its generic fallback, which this
        // prefix compares against.
        return russianUi
                && photoFeedbackSource.matches("(?s).*[\\p{IsHan}].*")
                && localizeFeedback(photoFeedbackSource).startsWith(
                "Не удалось обработать фото. Удержив\u0430йте");
    }

    private void renderPhotoFeedback() {
        // Applied after localization, so table rows and pass-through text that mention the
        // playback button are reworded to point at the avatar, which is the actual control.
        final String localized = localizeFeedback(photoFeedbackSource)
                .replace("播报按钮", "头像")
                .replace("кнопкой озвучивания", "нажатием на аватар")
                .replace("Нажмите кнопку", "Нажмите на аватар");
        photoFeedback.setText(localized);
        photoFeedback.setGravity(Gravity.CENTER);
        photoFeedback.setTextAlignment(TEXT_ALIGNMENT_CENTER);
        photoFeedback.setContentDescription(localized);
        // Keeps the long-press detail available only while the generic Russian fallback is
        // showing.
        photoFeedback.setLongClickable(untranslatedFeedback());
    }

    public void importPhoto(Uri uri) {
        onMain(() -> {
            if (permanentlyClosed || uri == null) return;
            // A newer URI replaces any import still waiting. consumeImportedPhoto runs it now or
            // when the scene becomes usable.
            pendingImport = uri;
            consumeImportedPhoto();
        });
    }

    // Loads a queued import once the scene is active, then hands it to the crop editor.
    private void consumeImportedPhoto() {
        // Waits for an active, attached and visible scene. setSceneActive(true) and
        // restoreVisibleScene call this again.
        if (pendingImport == null || !desiredActive || !attached || !windowVisible
                || permanentlyClosed) return;
        final Uri uri = pendingImport;
        pendingImport = null;
        // Any frozen photo or capture is discarded before the import starts. The epoch it produces
        // is the one the loader checks.
        invalidateScene(true);
        cameraFailed = false;
        // captureInProgress blocks the shutter, import and maybeOpen while the file loads.
        captureInProgress = true;
        updatePhotoControls();
        final long epoch = sceneEpoch;
        setPhotoFeedback(ui("正在读取图片…", "Открываю фото…"), false);
        photoWorker.execute(() -> {
            try {
                // Loading runs on photoWorker. If the scene changed while it ran, the decoded
                // bitmap is recycled instead of shown.
                Bitmap bitmap = PhotoImageLoader.fromUri(getContext().getApplicationContext(), uri);
                main.post(() -> {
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

    /**
     * True only when nothing has invalidated the scene since epoch was taken and the scene is
     * still wanted, attached, visible and open.
     */
    private boolean editableEpoch(long epoch) {
        return epoch == sceneEpoch && desiredActive && attached && windowVisible && !permanentlyClosed;
    }

    /**
     * Walks the ContextWrapper chain until it finds an Activity. It returns null when the view is
     * hosted by a non-activity context, and dialogs are then skipped.
     */
    private Activity activity() {
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) return (Activity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    /**
     * Replaces the capture state with the crop editor. The watchdog and capture flags are cleared,
     * the preview is paused, and every other child is hidden from accessibility while the panel
     * covers them. Confirming encodes on photoWorker and publishes the result. Cancelling restarts
     * the camera when no photo is frozen.
     */
    private void openPhotoEditor(Bitmap source, int rotation, RectF crop) {
        if (source == null || source.isRecycled() || permanentlyClosed) return;
        if (captureRequestTimer != null) {
            main.removeCallbacks(captureRequestTimer); captureRequestTimer = null;
        }
        captureRequested = false; captureInProgress = false; pendingCapture = null;
        // The frame slot is cleared only when nothing is frozen, so a published photo keeps its
        // session.
        if (snapshotBitmap == null) frameSession.clear();
        CameraRun run = current;
        // awaitingJpeg is cleared so a late still image is ignored. pausePreview runs on the
        // camera thread and acts only if currentToken is unchanged by then.
        if (run != null) { run.awaitingJpeg = false; pausePreview(run, currentToken); }
        removePhotoEditor();
        final long epoch = sceneEpoch;
        editSource = source;
        cropPanel = new PhotoCropPanel(getContext(), source, russianUi, rotation, crop,
                new PhotoCropPanel.Listener() {
            @Override public void onConfirm(int nextRotation, RectF nextCrop) {
                // The panel is removed before anything else, so accessibility states are restored
                // even when the epoch check below fails.
                removePhotoEditor();
                if (!editableEpoch(epoch)) return;
                captureInProgress = true;
                setPhotoFeedback(ui("正在处理图片…", "Подготавливаю фото…"), false);
                updatePhotoControls();
                photoWorker.execute(() -> {
                    Encoded encoded;
                    // Any exception or OutOfMemoryError becomes a null result, which is reported
                    // as a failed edit.
                    try { encoded = encodeEdited(source, nextRotation, nextCrop); }
                    catch (Exception | OutOfMemoryError error) { encoded = null; }
                    final Encoded result = encoded;
                    main.post(() -> {
                        if (!editableEpoch(epoch)) {
                            // Stale results still own a decoded preview, which is recycled here.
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
                        // publishEditedPhoto takes ownership of the preview bitmap.
                        publishEditedPhoto(result, source, nextRotation, nextCrop);
                    });
                });
            }
            @Override public void onCancel() {
                removePhotoEditor();
                if (!editableEpoch(epoch)) return;
                captureInProgress = false;
                setPhotoFeedback("", false);
                // With nothing frozen, cancelling returns to live capture: the paused repeating
                // request restarts and a camera opens if none is running.
                if (snapshotBitmap == null) {
                    editSource = null;
                    resumePreview(); maybeOpen();
                }
                updatePhotoControls();
            }
        });
        // Indices are recorded before the panel is added. Since removePhotoEditor removes the
        // panel first, each index again refers to the same child when values are restored.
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

    /**
     * Returns whether an editor was open. cancel is expected to lead to the panel's onCancel path,
     * which performs the cleanup.
     */
    boolean cancelPhotoEditor() {
        if (cropPanel == null) return false;
        cropPanel.cancel();
        return true;
    }

    private void removePhotoEditor() {
        if (cropPanel == null) return;
        removeView(cropPanel);
        cropPanel = null;
        // Assumes the children at the saved indices are unchanged since the editor opened.
        for (int i = 0; i < cropBackgroundAccessibility.length; i++) {
            getChildAt(i).setImportantForAccessibility(cropBackgroundAccessibility[i]);
        }
        cropBackgroundAccessibility = null;
    }

    // Rotates, crops and downscales the photo, lowering JPEG quality until it fits the upload limit.
    private Encoded encodeEdited(Bitmap source, int rotation, RectF crop) {
        // Filtering is on, and createBitmap may return its input unchanged, which is why the
        // finally block compares references before recycling.
        Matrix m = new Matrix(); m.postRotate(rotation);
        Bitmap rotated = Bitmap.createBitmap(source, 0, 0, source.getWidth(),
                source.getHeight(), m, true), cropped = null, scaled = null;
        try {
            // Edges are floored and ceiled, then clamped so the crop keeps at least one pixel. For
            // a 1000×800 bitmap with left 0.1234 and right 0.5, x = 123 and right = 500.
            int x = Math.max(0, Math.min(rotated.getWidth() - 1,
                    (int) Math.floor(crop.left * rotated.getWidth()))), y = Math.max(0,
                    Math.min(rotated.getHeight() - 1, (int) Math.floor(crop.top * rotated.getHeight())));
            int right = Math.max(x + 1, Math.min(rotated.getWidth(),
                    (int) Math.ceil(crop.right * rotated.getWidth()))), bottom = Math.max(y + 1,
                    Math.min(rotated.getHeight(), (int) Math.ceil(crop.bottom * rotated.getHeight())));
            // A crop under 64 pixels on either side returns null and is reported as an edit
            // failure.
            if (right - x < 64 || bottom - y < 64) return null;
            cropped = Bitmap.createBitmap(rotated, x, y, right - x, bottom - y);
            // Limits the long edge to 1600 px. For example, 3200×2400 scales by 0.5 to 1600×1200,
            // and anything already within the limit is kept as is.
            float scale = Math.min(1f, 1600f / Math.max(cropped.getWidth(), cropped.getHeight()));
            scaled = scale < 1f ? Bitmap.createScaledBitmap(cropped,
                    Math.max(1, Math.round(cropped.getWidth() * scale)),
                    Math.max(1, Math.round(cropped.getHeight() * scale)), true) : cropped;
            // Quality steps down from 90 to 42. The first result that is non-empty, at most
            // 1,572,864 bytes and decodable wins, and null means none qualified.
            for (int quality : new int[] {90, 82, 72, 58, 42}) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                if (scaled.compress(Bitmap.CompressFormat.JPEG, quality, out)
                        && out.size() > 0 && out.size() <= 1_536 * 1024) {
                    byte[] jpeg = out.toByteArray();
                    Bitmap preview = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
                    if (preview != null) return new Encoded(jpeg, preview.getWidth(), preview.getHeight(), preview);
                }
            }
            return null;
        } finally {
            // The returned preview is a fresh decode of the JPEG, so every intermediate can be
            // recycled. The caller's source never is.
            if (scaled != null && scaled != cropped && scaled != source && scaled != rotated) scaled.recycle();
            if (cropped != null && cropped != source && cropped != rotated) cropped.recycle();
            if (rotated != source) rotated.recycle();
        }
    }

    private void publishEditedPhoto(Encoded encoded, Bitmap editSource, int rotation,
                                    RectF crop) {
        // The scene is invalidated before the edit state is stored, because clearPhotograph resets
        // editSource, editRotation and editCrop.
        invalidateScene(true); cameraFailed = false;
        this.editSource = editSource; this.editRotation = rotation; editCrop.set(crop);
        long id = frameSession.reserve(); long token = ++tokenSequence;
        long now = SystemClock.elapsedRealtime();
        // If no slot can be reserved or published, the preview is recycled and the scene stays
        // cleared.
        if (id < 0 || !frameSession.publish(id, token, now)) {
            encoded.preview.recycle(); return;
        }
        currentToken = token; resultReceivedToken = -1L;
        // The JPEG is already upright and cropped, so the geometry is the full frame with rotation
        // 0 and no mirroring.
        submittedGeometry = new CameraGeometry.Frame(encoded.width, encoded.height,
                0, 0, encoded.width, encoded.height, 0, false);
        photographedRegion = new RectF(0, 0, 1, 1);
        snapshotBitmap = encoded.preview; translationRefine.setPhoto(snapshotBitmap);
        snapshotView.setImageBitmap(snapshotBitmap); snapshotView.setVisibility(VISIBLE);
        snapshotView.resetPhotoTransform(); overlay.setVisibility(VISIBLE);
        captureInProgress = false; encodedFrames++; deliveredFrames++;
        lastSkipReason = "edited_photo_delivered"; updateInsets();
        // Stops the camera's repeating request while the photo is frozen. The token keeps a later
        // photo from being affected by this pause.
        CameraRun run = current; if (run != null) pausePreview(run, token);
        // Starts the wait timer for this photo's session.
        advanceFrameSession();
        // The listener is read once. After onPhotoStarted it is checked again, along with the
        // token, because that callback may replace the listener or invalidate the photo before
        // onFrame would be sent.
        Listener target = listener; if (target == null) return;
        target.onPhotoStarted(token);
        if (target == listener && isFrameCurrent(token)) {
            target.onFrame(encoded.jpeg, encoded.width, encoded.height, token);
        }
    }

    /**
     * Tap coordinates are normalized to the image and scaled by 1000 to match block units. When
     * boxes nest, the smallest-area box containing the point wins. For example, a tap at (0.3,
     * 0.4) becomes (300, 400) and hits a block spanning x 250..350.
     */
    private void showBlockAt(float x, float y) {
        if (snapshotBitmap == null || permanentlyClosed) return;
        Block hit = null; double area = Double.MAX_VALUE;
        for (Block b : overlay.blocks) {
            if (x * 1000 < b.x || x * 1000 > b.x + b.w || y * 1000 < b.y || y * 1000 > b.y + b.h) continue;
            if (b.w * b.h < area) { area = b.w * b.h; hit = b; }
        }
        if (hit == null) return;
        Activity a = activity(); if (a == null) return;
        if (blockDialog != null) blockDialog.dismiss();
        blockDialog = PhotoTextDetailsDialog.createSingle(a, hit.original, hit.text,
                russianUi ? "ru" : "zh");
        PhotoTextDetailsDialog.show(blockDialog);
    }

    public void capturePhoto() {
        onMain(() -> {
            if (captureInProgress || snapshotBitmap != null) return;
            CameraRun run = current;
            // run.width < 2 means open has not chosen a preview size yet. An empty maxCaptureArea
            // means there is no room to frame a capture.
            if (!active(run) || run.width < 2 || !windowVisible || !isShown() || maxCaptureArea.isEmpty()) {
                report("相机或取景窗口尚未就绪，请稍候再拍");
                return;
            }
            // Refreshing first ensures run.rotation reflects the current display rotation before
            // it is copied into the selection.
            refreshTransform(false);
            RectF selectedView = getViewCaptureRegion();
            CaptureSelection selection = new CaptureSelection(
                    selectedView, new RectF(captureRegion), getWidth(), getHeight(), run.rotation);
            dismissRegionTutorial(true);
            roiOverlay.cancelGesture();
            // Wait for a still JPEG only when a still reader and a session are available.
            run.awaitingJpeg = run.stillReader != null && run.session != null;
            // Both flags and the selection are published under the lock that processImage uses, so
            // the frame thread sees all three or none.
            synchronized (frameStateLock) {
                pendingCapture = selection;
                captureRequested = true;
                captureInProgress = true;
            }
            setVisionState("正在拍照");
            setPhotoFeedback("正在拍照…", false);
            updatePhotoControls();
            long epoch = sceneEpoch;
            // If nothing has been frozen or sent to the editor after 5,000 ms, the scene is reset
            // and a capture failure is reported. The epoch check ignores presses that were
            // superseded.
            captureRequestTimer = () -> {
                captureRequestTimer = null;
                if (epoch != sceneEpoch || !captureInProgress || snapshotBitmap != null) return;
                invalidateScene(true);
                report("未能取得照片，请重新拍照");
            };
            main.postDelayed(captureRequestTimer, 5000L);
            if (run.awaitingJpeg) {
                requestStill(run);
                // 2 秒后若 JPEG 仍未到位，改用预览帧
                main.postDelayed(() -> {
                    // Only the flag is cleared. imageAvailable then stops dropping preview frames,
                    // and the next one takes the capture.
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
            // Does nothing unless a photo is frozen or a capture is pending.
            if (snapshotBitmap == null && !captureInProgress) return;
            invalidateScene(true);
            cameraFailed = false;
            // resumePreview restarts a paused run. maybeOpen covers the case where the run was
            // stopped altogether.
            resumePreview();
            maybeOpen();
            setVisionState("对准框内文字后拍照");
        });
    }

    public void setMode(Mode next) {}
    public Mode getMode() { return mode; }

    public void setSceneActive(boolean next) {
        onMain(() -> {
            // Repeated calls are ignored, except activating again after a camera failure, which
            // retries.
            if (permanentlyClosed || (desiredActive == next && (!next || !cameraFailed))) return;
            desiredActive = next;
            cameraFailed = false;
            if (next) {
                // Clearing lastReportedIssue lets the same failure message reach onIssue again in
                // the new session.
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
            // Idempotent and irreversible. The listener is cleared last, so onSceneInvalidated
            // from invalidateScene still reaches it.
            if (permanentlyClosed) return;
            permanentlyClosed = true;
            desiredActive = false;
            pendingImport = null;
            unregisterDisplay();
            invalidateScene(true);
            translationRefine.release();
            stopRun();
            // shutdownNow interrupts a running import or encode. Anything they post afterwards
            // fails editableEpoch because permanentlyClosed is set.
            photoWorker.shutdownNow();
            listener = null;
        });
    }

    public void setContentInsets(int left, int top, int right, int bottom) {
        onMain(() -> {
            // Negative insets are clamped to zero.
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
            // A layout pass moves the region, so any drag in progress is abandoned before
            // recomputing.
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
        // Each counter is read separately, so the snapshot is not atomic across fields. Ages are
        // -1 when no image or preview frame has ever arrived.
        long now = SystemClock.elapsedRealtime();
        return new Diagnostics(previewFrames, imageFrames, sampledFrames, policyOffers,
                encodedFrames, encodeFailures, deliveredFrames, motionResets, cropChanges,
                lastImageAt == 0 ? -1 : Math.max(0, now - lastImageAt),
                lastPreviewAt == 0 ? -1 : Math.max(0, now - lastPreviewAt), lastSkipReason);
    }

    public boolean isFrameCurrent(long token) {
        // A token is current only if it is positive, matches the frozen photo, and the scene is
        // active, attached, in TEXT mode and open. A camera failure does not invalidate a photo
        // that is already frozen.
        return token > 0 && currentToken == token && desiredActive && attached
                && mode == Mode.TEXT && (!cameraFailed || snapshotBitmap != null)
                && !permanentlyClosed;
    }

    public void clearVisionResult() { onMain(() -> { overlay.blocks.clear(); overlay.textChanged(); }); }

    public void onVisionComplete(long token, boolean processed) {
        onMain(() -> {
            // Stale completions are ignored so they cannot end the session of a newer photo.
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
            // Results are dropped for stale tokens or when no geometry has been published.
            if (!isFrameCurrent(token) || submittedGeometry == null) return;
            resultReceivedToken = token;
            overlay.blocks.clear();
            // At most the first 40 entries are read, so the overlay never holds more than 40
            // blocks.
            if (blocks != null) for (int i = 0; i < Math.min(40, blocks.length()); i++) {
                JSONObject block = blocks.optJSONObject(i);
                if (block == null) continue;
                String translation = block.optString("translation", "").trim();
                String source = block.optString("source", "");
                String target = block.optString("target", "");
                JSONArray rect = block.optJSONArray("bbox");
                // A block is kept only with a non-empty translation of at most 800 characters, a
                // canonical source language, a zh or ru target different from the source, and a
                // four-number bbox.
                if (translation.isEmpty() || translation.length() > 800
                        || !VisionTranslationClient.isCanonicalSourceLanguage(source)
                        || (!target.equals("zh") && !target.equals("ru")) || source.equals(target)
                        || rect == null || rect.length() != 4) continue;
                // Chinese translations are normalized and lose their full stops before display.
                if (target.equals("zh")) translation = ChineseNormalizer.normalize(translation)
                        .replace("。", "").trim();
                if (translation.isEmpty()) continue;
                // Missing or non-numeric bbox entries become NaN before being handed to
                // CameraGeometry.validBox.
                double x = rect.optDouble(0, Double.NaN), y = rect.optDouble(1, Double.NaN),
                        width = rect.optDouble(2, Double.NaN), height = rect.optDouble(3, Double.NaN);
                if (!CameraGeometry.validBox(x, y, width, height)) continue;
                overlay.blocks.add(new Block(translation,
                        block.optString("original", ""), x, y, width, height));
            }
            setVisionState(overlay.blocks.isEmpty() ? "未识别到清晰文字" : "译文已显示");
            // A non-empty result clears lastReportedIssue, so the same issue later is reported
            // again.
            if (!overlay.blocks.isEmpty()) lastReportedIssue = "";
            overlay.textChanged();
        });
    }

    // -- Helpers ---------------------------------------------------

    private String localizeFeedback(String message) {
        String key = feedbackKey(message);
        for (String[] translation : PHOTO_FEEDBACK) {
            if (key.equals(feedbackKey(translation[0])) || key.equals(feedbackKey(translation[1]))) {
                return russianUi ? translation[1] : translation[0];
            }
        }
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

    /**
     * Strips trailing runs of "...", "…", "。" or "." after trimming, so "Открываю фото…" and
     * "Открываю фото" yield the same key. null yields the empty string.
     */
    private static String feedbackKey(String message) {
        if (message == null) return "";
        return message.trim().replaceAll("(?:\\.{3}|…|。|\\.)+$", "");
    }

    private TextView button(String label) {
        TextView view = new TextView(getContext());
        // A plain text button with its label doubling as the content description, and the same
        // touch guard as the other controls.
        view.setText(label); view.setTextSize(15); view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.BLACK); view.setContentDescription(label);
        view.setFocusable(true); guardControlTouch(view);
        return view;
    }

    /**
     * The active style is 85% white (0xD9) with a 40% white stroke. The inactive style is 60%
     * black (0x99) with a 27% white stroke. The shape is a circle, or a rectangle with 28 dp
     * corners that forms a pill at 56 dp height.
     */
    private GradientDrawable floatingBackground(boolean active, boolean circle) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(circle ? GradientDrawable.OVAL : GradientDrawable.RECTANGLE);
        if (!circle) drawable.setCornerRadius(dp(28));
        drawable.setColor(active ? 0xD9FFFFFF : 0x99000000);
        drawable.setStroke(dp(1), active ? 0x66FFFFFF : 0x44FFFFFF);
        return drawable;
    }

    /**
     * Lower bound of every normalized region edge in validRegion.
     */
    private static final float MIN_REGION = 0f;
    /**
     * Minimum capture edge in source pixels for a 1280-pixel preview. minimumViewEdge scales it
     * with the real preview size.
     */
    private static final int TARGET_CAPTURE_MIN_EDGE = 64;

    /**
     * Cancels a press when a second finger lands or a drag leaves the view's bounds, so accidental
     * multi-finger or sliding touches do not click. After rejecting, it consumes the rest of the
     * gesture. Otherwise it returns false and normal click handling proceeds.
     */
    private void guardControlTouch(View view) {
        view.setOnTouchListener(new View.OnTouchListener() {
            boolean rejected;
            @Override public boolean onTouch(View v, MotionEvent e) {
                int action = e.getActionMasked();
                // Each new gesture starts unrejected.
                if (action == MotionEvent.ACTION_DOWN) rejected = false;
                if (!rejected) {
                    boolean multiTouch = e.getPointerCount() > 1;
                    boolean dragged = action == MotionEvent.ACTION_MOVE
                            && (e.getX() < 0f || e.getY() < 0f ||
                            e.getX() >= v.getWidth() || e.getY() >= v.getHeight());
                    if (multiTouch || dragged) {
                        rejected = true;
                        // A synthetic CANCEL sent to the view clears its pressed state, so
                        // releasing the finger later cannot count as a click.
                        MotionEvent cancel = MotionEvent.obtain(e);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        v.onTouchEvent(cancel);
                        cancel.recycle();
                    }
                }
                return rejected;
            }
        });
    }

    private void updateInsets() {
        // Returns while the constructor is still assigning children, since updatePhotoControls and
        // the layout below need them all.
        if (unplacedButton == null) return;
        updatePhotoControls();
        // Before the first layout, the display width stands in for the view width.
        int viewportWidth = getWidth() > 0 ? getWidth()
                : getResources().getDisplayMetrics().widthPixels;
        photoFeedback.setMaxWidth(
                Math.max(dp(1), viewportWidth - insetLeft - insetRight - dp(24)));

        FrameLayout.LayoutParams avatarParams = new FrameLayout.LayoutParams(
                dp(56), dp(56), Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        avatarParams.topMargin = insetTop + dp(12);
        avatarParams.leftMargin = insetLeft;
        avatarParams.rightMargin = insetRight;
        introButton.setLayoutParams(avatarParams);

        // Buttons are at least 48 dp tall, or taller when the font spacing plus 16 dp needs more.
        int buttonSize = Math.max(dp(48),
                (int) Math.ceil(Math.max(closeButton.getPaint().getFontSpacing(),
                        shutterButton.getPaint().getFontSpacing())) + dp(16));
        // The text button grows with its localized label.
        int closeWidth = dp(48);
        int importWidth = dp(48);
        int shutterWidth = dp(56);
        // The label width plus 52 dp covers 12 dp padding on each side, the 22 dp icon and its 6
        // dp gap, with an 88 dp minimum.
        int unplacedWidth = Math.max(dp(88),
                (int) Math.ceil(unplacedButton.getPaint().measureText(ui("译文", "Перевод"))) + dp(52));
        int[] widths = new int[] {closeWidth, importWidth, shutterWidth, unplacedWidth};
        boolean[] controlVisible = new boolean[] {true, true, true, true};
        // The widths and visibility flags are in the same order as the cameraControls array below,
        // which is how each returned slot is matched to its view.
        CameraControlLayout.Result layout = CameraControlLayout.calculate(
                viewportWidth, insetLeft, insetRight, insetBottom, 0,
                dp(12), dp(8), buttonSize, widths, controlVisible);
        // Height of the control band measured up from the bottom. The capture area ends 12 dp
        // above it.
        int cameraControlsTop = layout.floatingHeight;

        FrameLayout.LayoutParams feedbackParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
        feedbackParams.setMargins(insetLeft + dp(12), 0, insetRight + dp(12), 0);
        photoFeedback.setLayoutParams(feedbackParams);

        // Full-size layers are reset to fill the whole view without margins.
        View[] fullSizeLayers = new View[] {texture, translationRefine, overlay, roiOverlay};
        for (View layer : fullSizeLayers) {
            FrameLayout.LayoutParams existing =
                    (FrameLayout.LayoutParams) layer.getLayoutParams();
            if (existing.width != FrameLayout.LayoutParams.MATCH_PARENT
                    || existing.height != FrameLayout.LayoutParams.MATCH_PARENT
                    || existing.leftMargin != 0 || existing.topMargin != 0
                    || existing.rightMargin != 0 || existing.bottomMargin != 0) {
                layer.setLayoutParams(new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
            }
        }
        int cameraViewportHeight = getHeight() > 0 ? getHeight()
                : getResources().getDisplayMetrics().heightPixels;
        // The label band is 72 dp live or 92 dp frozen, or two feedback lines plus 28 dp if that
        // is larger. It is then limited to 16% of the height, with at least 12 dp. For example, a
        // 2000 px tall view at density 3 reserves min(216, 320) = 216 px.
        float labelRegionHeight =
                Math.max(dp(snapshotBitmap == null ? 72 : 92),
                        (int) Math.ceil(photoFeedback.getPaint().getFontSpacing() * 2f)
                                + dp(28));
        float labelReserve = Math.min(labelRegionHeight,
                Math.max(dp(12), cameraViewportHeight * 0.16f));
        float captureLeft = insetLeft + dp(12);
        float captureTop = insetTop + labelReserve;
        float captureRight = viewportWidth - insetRight - dp(12);
        float captureBottom = cameraViewportHeight
                - cameraControlsTop - dp(12);
        // When insets and controls leave no positive area, the capture area becomes empty, which
        // disables the shutter and region drags.
        if (captureRight > captureLeft && captureBottom > captureTop) {
            maxCaptureArea.set(captureLeft, captureTop, captureRight, captureBottom);
        } else {
            maxCaptureArea.setEmpty();
        }
        // The region is refitted to the current minimum size only while it is editable. A frozen
        // or capturing region is left as it is.
        if (snapshotBitmap == null && !captureInProgress) {
            float[] fit = CameraRoiGeometry.constrain(captureRegion.left, captureRegion.top,
                    captureRegion.right, captureRegion.bottom,
                    minimumRegionWidth(), minimumRegionHeight());
            if (fit != null) captureRegion.set(fit[0], fit[1], fit[2], fit[3]);
        }
        updateSnapshotLayout();

        View[] cameraControls = new View[] {
                closeButton, importButton, shutterButton, unplacedButton
        };
        for (int i = 0; i < cameraControls.length; i++) {
            CameraControlLayout.Slot slot = layout.slots[i];
            if (slot == null) continue;
            FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(
                    slot.width, slot.height, Gravity.LEFT | Gravity.BOTTOM);
            buttonParams.leftMargin = slot.left;
            // Converts the slot's top offset within the band into a bottom margin. For example, a
            // 200 px band with a slot at top 40 and height 144 gives a margin of 16.
            buttonParams.bottomMargin = cameraControlsTop - slot.top - slot.height;
            cameraControls[i].setLayoutParams(buttonParams);
        }
        // Unlike updatePhotoControls, this also requires a non-empty capture area.
        shutterButton.setEnabled((!captureInProgress || snapshotBitmap != null)
                && !maxCaptureArea.isEmpty());
        overlay.invalidate();
        roiOverlay.invalidate();
        maybeShowRegionTutorial();
    }

    private boolean validRegion(float left, float top, float right, float bottom) {
        return !Float.isNaN(left) && !Float.isInfinite(left) && !Float.isNaN(top) &&
                !Float.isInfinite(top) && !Float.isNaN(right) && !Float.isInfinite(right) &&
                !Float.isNaN(bottom) && !Float.isInfinite(bottom) &&
                left >= MIN_REGION && top >= MIN_REGION && right <= 1f && bottom <= 1f &&
                right > left && bottom > top;
    }

    /**
     * Scale at which the upright preview covers the view. A 1280×720 preview rotated 90° is
     * 720×1280 upright, so a 1080×2400 view gives max(1.5, 1.875) = 1.875. It returns 1 before a
     * size is known.
     */
    private float previewScale() {
        CameraRun run = current;
        if (run == null || run.width < 2 || run.height < 2) return 1f;
        int sourceWidth = run.rotation % 180 == 0 ? run.width : run.height;
        int sourceHeight = run.rotation % 180 == 0 ? run.height : run.width;
        return Math.max(getWidth() / (float) sourceWidth, getHeight() / (float) sourceHeight);
    }

    /**
     * The minimum region edge in view pixels. For a 1280×720 preview, ceil(64 × 1280 / 1280) = 64,
     * plus 4 gives 68 source pixels. At scale 1.875 that is 127.5, so at density 3 the 64 dp floor
     * (192 px) decides.
     */
    private float minimumViewEdge() {
        CameraRun run = current;
        // Without known preview dimensions a fixed minimum is used; otherwise the minimum edge in
        // source pixels is derived from the preview size and scaled into view space.
        float sourceEdge = run == null ? 68f :
                Math.max(64f,
                        (float) Math.ceil((double) TARGET_CAPTURE_MIN_EDGE
                                * Math.max(run.width, run.height)
                                / 1280.0)) + 4f;
        return Math.max(dp(64), sourceEdge * previewScale());
    }

    /**
     * Converts the minimum edge to a fraction of the capture area, capped at 1. For example, 192
     * px in a 1000 px wide area is 0.192. With no area, the region must fill it.
     */
    private float minimumRegionWidth() {
        float area = maxCaptureArea.width();
        return area > 0f ? Math.min(1f, minimumViewEdge() / maxCaptureArea.width()) : 1f;
    }

    private float minimumRegionHeight() {
        float area = maxCaptureArea.height();
        return area > 0f ? Math.min(1f, minimumViewEdge() / maxCaptureArea.height()) : 1f;
    }

    /**
     * A frozen photo is placed using photographedRegion, and a live preview uses captureRegion.
     * For example, area (36, 216, 1044, 1800) with normalized left 0.1 gives 36 + 0.1 × 1008 =
     * 136.8.
     */
    private RectF getViewCaptureRegion() {
        RectF normalized;
        if (snapshotBitmap != null && photographedRegion != null) {
            normalized = photographedRegion;
        } else {
            normalized = captureRegion;
        }
        if (maxCaptureArea.isEmpty()) return new RectF();
        return new RectF(
                maxCaptureArea.left + normalized.left * maxCaptureArea.width(),
                maxCaptureArea.top + normalized.top * maxCaptureArea.height(),
                maxCaptureArea.left + normalized.right * maxCaptureArea.width(),
                maxCaptureArea.top + normalized.bottom * maxCaptureArea.height());
    }

    private void updateSnapshotLayout() {
        RectF area = getViewCaptureRegion();
        // Each dimension is at least one pixel, so an empty capture area still yields valid layout
        // params.
        int left = Math.round(area.left);
        int top = Math.round(area.top);
        int width = Math.max(1, Math.round(area.right) - left);
        int height = Math.max(1, Math.round(area.bottom) - top);
        FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams(width, height, Gravity.LEFT | Gravity.TOP);
        params.leftMargin = left;
        params.topMargin = top;
        snapshotView.setLayoutParams(params);
        syncTranslationRefineGeometry();
    }

    /**
     * Publish the snapshot's image bounds and clip bounds to the refinement overlay.
     */
    private void syncTranslationRefineGeometry() {
        translationRefine.setGeometry(getSnapshotImageBounds(), getSnapshotClipBounds());
    }

    private RectF getSnapshotImageBounds() {
        // Empty when nothing is frozen or there is no capture area. TextOverlay then treats the
        // viewport as too small and lays nothing out.
        if (snapshotBitmap == null || maxCaptureArea.isEmpty()) return new RectF();
        RectF bounds = snapshotView.imageBounds();
        // imageBounds is relative to the snapshot view and is moved into this view's coordinates,
        // which the overlays draw in.
        bounds.offset(snapshotView.getLeft(), snapshotView.getTop());
        return bounds;
    }

    private RectF getSnapshotClipBounds() {
        return new RectF(snapshotView.getLeft(), snapshotView.getTop(),
                snapshotView.getRight(), snapshotView.getBottom());
    }

    private void maybeShowRegionTutorial() {
        CameraRun run = current;
        // The tutorial needs a request, a live preview that has drawn a frame, an available
        // texture and a capture area, with no photo or capture in progress.
        if (!regionTutorialRequested || regionTutorialVisible || snapshotBitmap != null ||
                captureInProgress || !active(run) || !run.previewReady ||
                !texture.isAvailable() || maxCaptureArea.isEmpty()) return;
        regionTutorialVisible = true;
        regionTutorialStartedAt = SystemClock.elapsedRealtime();
        roiOverlay.invalidate();
        long epoch = sceneEpoch;
        regionTutorialTimer = () -> {
            if (epoch == sceneEpoch) dismissRegionTutorial(true);
        };
        // The tutorial hides itself after 2,000 ms, unless the scene has been invalidated by then.
        main.postDelayed(regionTutorialTimer, 2000L);
        // The animated hint runs only while system animations are enabled.
        if (tutorialMotionEnabled()) {
            // Redraws about every 16 ms for the easing animation. It stops once 2,000 ms have
            // passed, or when the scene, visibility or animation setting changes.
            regionTutorialFrame = new Runnable() {
                @Override public void run() {
                    if (epoch != sceneEpoch || !regionTutorialVisible || !attached || !windowVisible
                            || !isShown() || !tutorialMotionEnabled()
                            || SystemClock.elapsedRealtime() - regionTutorialStartedAt
                            >= 2000L) return;
                    roiOverlay.invalidate();
                    main.postDelayed(this, 16L);
                }
            };
            main.post(regionTutorialFrame);
        }
    }

    private boolean tutorialMotionEnabled() {
        try {
            // API 26 and later ask ValueAnimator directly. Older versions read the global animator
            // duration scale, where 0 means animations are off. Any failure returns false, which
            // gives a static hint.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return ValueAnimator.areAnimatorsEnabled();
            }
            return Settings.Global.getFloat(getContext().getContentResolver(),
                    Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0f;
        } catch (Exception e) {
            return false;
        }
    }

    private void dismissRegionTutorial(boolean notify) {
        // The dismissal is reported only if a tutorial was requested or visible, so repeated calls
        // notify at most once.
        boolean wasShown = regionTutorialRequested || regionTutorialVisible;
        if (regionTutorialTimer != null) {
            main.removeCallbacks(regionTutorialTimer);
            regionTutorialTimer = null;
        }
        if (regionTutorialFrame != null) {
            main.removeCallbacks(regionTutorialFrame);
            regionTutorialFrame = null;
        }
        regionTutorialRequested = false;
        regionTutorialVisible = false;
        roiOverlay.invalidate();
        if (wasShown && notify && listener != null) listener.onCaptureRegionTutorialDismissed();
    }

    private boolean introBusy() {
        return "loading".equals(introPlaybackState) ||
                "playing".equals(introPlaybackState);
    }

    private boolean introActionAvailable() {
        return hasIntro || introPreparationAvailable;
    }

    private void updatePhotoControls() {
        // Returns while construction is still assigning the controls.
        if (shutterButton == null || introButton == null) return;
        unplacedButton.setVisibility(View.VISIBLE);
        unplacedButton.setEnabled(unplacedTextCount > 0);
        // 0xffaaaaaa is the same gray as -5592406 used elsewhere for the disabled label.
        unplacedButton.setTextColor(unplacedTextCount > 0 ? 0xffffffff : 0xffaaaaaa);
        shutterButton.setText("");
        shutterButton.setContentDescription(ui(
                snapshotBitmap != null ? "重拍，返回相机预览" :
                        captureInProgress ? "正在固定照片" : "拍照并翻译，介绍一次",
                snapshotBitmap != null ? "Переснять и вернуться к камере" :
                        captureInProgress ? "Обработка снимка" : "Сфотографировать и перевести"));
        // During a capture the shutter stays enabled only when a photo is frozen, where it acts as
        // retake.
        shutterButton.setEnabled(!captureInProgress || snapshotBitmap != null);
        importButton.setEnabled(!captureInProgress);
        importButton.setContentDescription(ui("上传图片，从相册选择",
                "Загрузить фото из галереи"));

        // The avatar exists only over a frozen photo. It is dimmed to 78% and made unclickable
        // when there is nothing to play, prepare or stop.
        boolean showIntroduction = snapshotBitmap != null && !permanentlyClosed;
        boolean canUseIntroduction = showIntroduction &&
                (introActionAvailable() || introBusy());
        introButton.setVisibility(showIntroduction ? View.VISIBLE : View.GONE);
        introButton.setClickable(canUseIntroduction);
        introButton.setHostActive(showIntroduction);
        introButton.setAlpha(canUseIntroduction ? 1f : 0.78f);
        AssistantAvatarView.State avatarState;
        if ("playing".equals(introPlaybackState)) {
            avatarState = AssistantAvatarView.State.SPEAKING;
        } else if ("loading".equals(introPlaybackState)) {
            avatarState = AssistantAvatarView.State.THINKING;
        } else if ("error".equals(introPlaybackState)) {
            avatarState = AssistantAvatarView.State.ALERT;
        } else {
            avatarState = AssistantAvatarView.State.IDLE;
        }
        introButton.setState(avatarState);
        String avatarDescription = introBusy()
                ? ui("点击头像停止介绍", "Нажмите на аватар, чтобы остановить озвучивание")
                : introActionAvailable()
                ? ui("点击头像重播介绍", "Нажмите на аватар, чтобы прослушать описание")
                : ui("当前照片暂无可播放简介", "Для этого снимка пока нет описания");
        introButton.setContentDescription(avatarDescription);
        introButton.invalidate();
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Setting attached before restoreVisibleScene lets it pass its checks and open the camera.
        attached = true;
        restoreVisibleScene();
    }

    @Override protected void onDetachedFromWindow() {
        // Cleared before hideScene so that active() already fails for camera callbacks racing with
        // the teardown.
        attached = false;
        hideScene();
        super.onDetachedFromWindow();
    }

    @Override protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Skips calls made before the constructor has assigned texture.
        if (texture == null) return;
        if (visibility != View.VISIBLE) hideScene();
        else restoreVisibleScene();
    }

    @Override protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Recorded before the null check so the flag is correct even during construction.
        windowVisible = visibility == View.VISIBLE;
        if (texture == null) return;
        if (!windowVisible) hideScene();
        else restoreVisibleScene();
    }

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A resize moves the region, so any drag in progress is abandoned before the layout is
        // recomputed.
        if (roiOverlay != null) roiOverlay.cancelGesture();
        updateInsets();
        refreshTransform(true);
    }

    /** Stops the camera run and display updates while the scene is hidden. */
    private void hideScene() {
        // The run is stopped and the scene reset whenever the view is hidden. A frozen photo does
        // not survive hiding.
        lastSkipReason = "scene_hidden";
        unregisterDisplay();
        invalidateScene(true);
        stopRun();
    }

    /**
     * Resumes the scene only when it is attached, wanted, not closed and visible.
     */
    private void restoreVisibleScene() {
        if (attached && desiredActive && !permanentlyClosed && windowVisible && isShown() &&
                getWindowVisibility() == View.VISIBLE) {
            registerDisplay();
            consumeImportedPhoto();
            maybeOpen();
        }
    }

    private void onMain(Runnable action) {
        // On the main thread the action runs before this method returns. From other threads it is
        // posted, so getters called right afterwards may still see old values.
        if (Looper.myLooper() == Looper.getMainLooper()) action.run();
        else main.post(action);
    }

    private void registerDisplay() {
        // Registration needs a visible window, so a hidden scene receives no display callbacks.
        if (displayRegistered || !attached || !windowVisible || !isShown() || getWindowVisibility() != View.VISIBLE) return;
        DisplayManager display = (DisplayManager) getContext().getSystemService(Context.DISPLAY_SERVICE);
        if (display != null) {
            // Callbacks arrive on the main handler, so refreshTransform runs on the UI thread.
            display.registerDisplayListener(displayListener, main);
            displayRegistered = true;
        }
    }

    private void unregisterDisplay() {
        if (!displayRegistered) return;
        DisplayManager display = (DisplayManager) getContext().getSystemService(Context.DISPLAY_SERVICE);
        if (display != null) display.unregisterDisplayListener(displayListener);
        displayRegistered = false;
    }

    private void cancelSessionTimer() {
        // Removing the callback and nulling the field together keeps the timer from firing after
        // its session has changed.
        if (sessionTimer != null) { main.removeCallbacks(sessionTimer); sessionTimer = null; }
    }


    /**
     * Resets photo, capture, intro and feedback state to the live-preview defaults. A pending
     * tutorial request survives only if the scene is still active, visible and open.
     */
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
        // The overlay is made visible again in case a caller hid it.
        overlay.setVisibility(VISIBLE);
        boolean restoreRegionTutorial = regionTutorialRequested
                && desiredActive
                && attached
                && windowVisible
                && isShown()
                && !permanentlyClosed;
        dismissRegionTutorial(false);
        regionTutorialRequested = restoreRegionTutorial;
        roiOverlay.cancelGesture();
        // An empty message hides the feedback and disarms any auto-hide timer.
        setPhotoFeedback("", false);
        captureRequested = false;
        captureInProgress = false;
        pendingCapture = null;
        snapshotView.setImageDrawable(null);
        snapshotView.setVisibility(GONE);
        snapshotBitmap = null;
        photographedRegion = null;
        photographedSensorCrop = null;
        // -1 means no photo, so every isFrameCurrent check fails until the next publish.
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
        // The epoch bump and the session clear happen under the lock so a frame thread checking
        // inside its own locked block never sees one without the other.
        synchronized (frameStateLock) {
            sceneEpoch++;
            frameSession.clear();
        }
        clearPhotograph();
        if (listener != null) {
            listener.onSceneInvalidated();
        }
    }

    /**
     * The last clause covers an import loading, or a confirmed edit encoding: a capture in
     * progress with no shutter request or selection pending.
     */
    private boolean hasPhotographState() {
        return snapshotBitmap != null
                || editSource != null
                || cropPanel != null
                || (captureInProgress && !captureRequested && pendingCapture == null);
    }

    /**
     * If the session has timed out, the current photo's session is completed as failed and the
     * wait is reported. If it is still pending, a re-check is scheduled for readableUntil, at
     * least 1 ms ahead.
     */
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
            main.postDelayed(sessionTimer, Math.max(1L, frameSession.readableUntil() - now));
        }
    }

    private int displayDegrees() {
        // getRotation returns 0..3 quarter turns, so the result is 0, 90, 180 or 270. With no
        // display attached, 0 is assumed.
        return getDisplay() == null ? 0 : getDisplay().getRotation() * 90;
    }

    private boolean active(CameraRun run) {
        // A run counts as live only while it is the current run, not closed, wanted, attached,
        // free of failures and the scene is open. Every camera callback checks this before
        // touching shared state.
        return run != null
                && !run.closed
                && desiredActive
                && attached
                && current == run
                && !cameraFailed
                && !permanentlyClosed;
    }

    private void maybeOpen() {
        // Opens only when no run exists or is retiring, nothing is captured, frozen or being
        // edited, and the texture and window are visible.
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
            // A missing permission marks the camera as failed, so it is not retried until the
            // scene is reactivated.
            cameraFailed = true;
            report("请允许相机权限后再开启相机");
            return;
        }
        CameraRun run = new CameraRun(mode);
        current = run;
        // Opening is posted to the run's own thread, so all Camera2 calls and callbacks for this
        // run happen there.
        run.handler.post(() -> open(run));
    }

    /**
     * Runs on the run's handler thread. Any exception before openCamera is reported through fail,
     * which posts to the main thread.
     */
    private void open(CameraRun run) {
        if (!active(run)) return;
        try {
            CameraManager manager = (CameraManager) getContext().getSystemService(Context.CAMERA_SERVICE);
            if (manager == null) throw new IllegalStateException();
            String id = null;
            CameraCharacteristics characteristics = null;
            // Prefer the back camera; otherwise fall back to the first one listed.
            for (String candidate : manager.getCameraIdList()) {
                // This local named current holds the candidate's characteristics, not the run
                // field.
                CameraCharacteristics current = manager.getCameraCharacteristics(candidate);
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
            // A missing sensor orientation is treated as 0.
            int orientation = rawOrientation == null ? 0 : rawOrientation;
            run.front = facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT;
            run.sensorOrientation = orientation;
            run.streams = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (run.streams == null) throw new IllegalStateException();
            run.afMode = chooseFocus(characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES));
            // The preview size must also be offered for YUV_420_888, so the same size feeds both
            // the preview surface and the frame reader.
            Size preview = chooseSize(run.streams, true);
            run.width = preview.getWidth();
            run.height = preview.getHeight();
            run.rotation = CameraGeometry.uprightRotation(orientation, displayDegrees(), run.front);
            SurfaceTexture surface = texture.getSurfaceTexture();
            if (surface == null || !active(run)) return;
            surface.setDefaultBufferSize(run.width, run.height);
            run.preview = new Surface(surface);
            if (run.mode == Mode.TEXT) {
                // Two buffers let one frame be processed while the next is queued, and
                // acquireLatestImage discards older frames.
                run.reader = ImageReader.newInstance(run.width, run.height, ImageFormat.YUV_420_888, 2);
                run.reader.setOnImageAvailableListener(reader -> imageAvailable(run, reader), run.handler);
            }
            // The still reader is optional. If it cannot be created, captures fall back to preview
            // frames.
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
            // Now that the size is known, the preview matrix is computed on the main thread.
            main.post(() -> {
                if (active(run)) refreshTransform(false);
            });
            if (!active(run)) return;
            // opening keeps releaseRun from finishing the run while openCamera is still pending.
            run.opening = true;
            manager.openCamera(id, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice opened) {
                    run.opening = false;
                    run.device = opened;
                    // If the run was superseded while the device opened, it is released
                    // immediately instead of starting a session.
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
                    // deviceClosing makes releaseRun wait for onClosed before finishing the run.
                    run.deviceClosing = true;
                    opened.close();
                    fail(run, "相机已断开，请关闭后重试");
                    // If stopRun has already marked the run closed, fail does nothing, so the
                    // release is completed here.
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
                    // onClosed is the last device callback. If the run was stopped meanwhile, this
                    // completes the deferred release.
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

    /**
     * Chooses the preview size whose area is closest to 921,600 (1280×720). Sizes over 1920 px on
     * the long edge are skipped, and those over 1280 get a 10,000,000 penalty. For example,
     * 960×720 scores 230,400 and beats 1920×1080, which scores 1,152,000 + 10,000,000.
     */
    private Size chooseSize(StreamConfigurationMap map, boolean withReader) {
        Size[] sizes = map.getOutputSizes(SurfaceTexture.class);
        Size[] readerSizes = withReader ? map.getOutputSizes(ImageFormat.YUV_420_888) : null;
        if (sizes == null || sizes.length == 0) throw new IllegalStateException();
        Size best = null;
        long bestScore = Long.MAX_VALUE;
        // Closest to 1280x720 in area, long edge at most 1920, sizes above 1280 heavily penalized.
        for (Size size : sizes) {
            if (withReader && (readerSizes == null || !Arrays.asList(readerSizes).contains(size))) continue;
            int longEdge = Math.max(size.getWidth(), size.getHeight());
            if (longEdge > 1920) continue;
            long area = (long) size.getWidth() * size.getHeight();
            long score = Math.abs(area - 921_600L) + (longEdge > 1280 ? 10_000_000L : 0L);
            if (score < bestScore) {
                best = size;
                bestScore = score;
            }
        }
        if (best == null) throw new IllegalStateException();
        return best;
    }

    /**
     * Chooses the JPEG size closest to 6,000,000 pixels, between 640×480 and a 4096 px long edge
     * and at most 12 MP. For example, 2592×1944 scores 961,152 and beats 3264×2448, which scores
     * 1,990,272. It returns null if none fits.
     */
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
            long score = Math.abs(area - 6_000_000L);
            if (score < bestScore) {
                best = size;
                bestScore = score;
            }
        }
        return best;
    }

    /**
     * The first supported mode in preference order wins: continuous picture, continuous video,
     * auto, off. With no list, OFF is used.
     */
    private int chooseFocus(int[] available) {
        if (available != null) {
            int[] preferred = {
                    CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_PICTURE,
                    CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_VIDEO,
                    CameraCharacteristics.CONTROL_AF_MODE_AUTO,
                    CameraCharacteristics.CONTROL_AF_MODE_OFF
            };
            for (int mode : preferred)
                for (int supported : available) if (mode == supported) return mode;
        }
        return CameraCharacteristics.CONTROL_AF_MODE_OFF;
    }

    /**
     * One retry per run at a smaller preview. It picks a YUV-capable size below the current area
     * with a long edge of at most 640, closest to 307,200 (640×480). The preview and reader
     * surfaces are rebuilt and the scene reset, while the still reader is kept.
     */
    private boolean retrySmaller(CameraRun run) {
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
            // For example, from 1280×720, 640×480 scores 0 and beats 352×288, which scores
            // 205,824.
            long score = Math.abs(area - 307_200L);
            if (score < bestScore) {
                best = size;
                bestScore = score;
            }
        }
        if (best == null) return false;
        run.retriedSmaller = true;
        try {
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
            // Without a surface the retry is abandoned, and the run stays marked as retried.
            if (surface == null) return false;
            run.width = best.getWidth();
            run.height = best.getHeight();
            run.previousCrop = null;
            // Resets the sampling clock so the worker_busy check starts fresh for the new size.
            run.lastSampleAt = Long.MIN_VALUE / 2L;
            surface.setDefaultBufferSize(run.width, run.height);
            run.preview = new Surface(surface);
            run.reader = ImageReader.newInstance(run.width, run.height, ImageFormat.YUV_420_888, 2);
            run.reader.setOnImageAvailableListener(reader -> imageAvailable(run, reader), run.handler);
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
        // One retry per run that drops the still reader and rebuilds the session. Captures then
        // rely on preview frames.
        if (!active(run) || run.stillReader == null || run.retriedWithoutStill) return false;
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

    /**
     * The session is built on the camera thread. Failures go through retryWithoutStill, then
     * retrySmaller, then fail. Each retry is allowed once, so the chain ends.
     */
    private void createSession(CameraRun run) {
        if (!active(run) || run.device == null) return;
        try {
            List<Surface> outputs = new ArrayList<>();
            outputs.add(run.preview);
            if (run.reader != null) outputs.add(run.reader.getSurface());
            // The preview template targets only the preview surface and the YUV reader.
            CaptureRequest.Builder request = run.device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            for (Surface output : outputs) request.addTarget(output);
            // The still surface is part of the session but not a target of the repeating preview.
            if (run.stillReader != null) outputs.add(run.stillReader.getSurface());
            request.set(CaptureRequest.CONTROL_AF_MODE, run.afMode);
            request.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            run.device.createCaptureSession(outputs, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    // A session configured after the run was superseded is closed right away.
                    if (!active(run)) {
                        session.close();
                        return;
                    }
                    run.session = session;
                    try {
                        run.repeatingRequest = request.build();
                        // The built request is kept so resumePreview can restart it after a pause.
                        session.setRepeatingRequest(run.repeatingRequest, null, run.handler);
                        run.previewPaused = false;
                        lastSkipReason = "waiting_image";
                        // In AUTO focus mode, one capture with a START trigger starts focusing.
                        // The builder is then set back to IDLE so later builds from it do not
                        // trigger again.
                        if (run.afMode == CaptureRequest.CONTROL_AF_MODE_AUTO) {
                            request.set(CaptureRequest.CONTROL_AF_TRIGGER,
                                    CaptureRequest.CONTROL_AF_TRIGGER_START);
                            session.capture(request.build(), null, run.handler);
                            request.set(CaptureRequest.CONTROL_AF_TRIGGER,
                                    CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
                        }
                    } catch (Exception e) {
                        // A failure while starting the preview tries a smaller size once before
                        // failing the run.
                        if (!retrySmaller(run)) fail(run, "相机预览未能启动，请关闭后重试");
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession configured) {
                    configured.close();
                    // Configuration is retried first without the still surface, then at a smaller
                    // size, and the run fails only when neither is possible.
                    if (active(run) && !retryWithoutStill(run) && !retrySmaller(run)) {
                        fail(run, "这台设备暂不支持当前相机预览");
                    }
                }
            }, run.handler);
        } catch (Exception e) {
            // An exception before configuration tries again without the still reader only.
            if (!retryWithoutStill(run)) fail(run, "相机预览未能启动，请关闭后重试");
        }
    }

    private void requestStill(CameraRun run) {
        run.handler.post(() -> {
            // Checked again on the camera thread, because the fallback timer or an invalidation
            // may have ended the wait meanwhile.
            if (!active(run) || !run.awaitingJpeg || run.stillReader == null || run.session == null) return;
            try {
                CaptureRequest.Builder request = run.device.createCaptureRequest(
                        CameraDevice.TEMPLATE_STILL_CAPTURE);
                request.addTarget(run.stillReader.getSurface());
                request.set(CaptureRequest.CONTROL_AF_MODE, run.afMode);
                request.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                // JPEG orientation 0 leaves the rotation to stillImageAvailable, which passes the
                // selection's rotation to the loader.
                request.set(CaptureRequest.JPEG_ORIENTATION, 0);
                request.set(CaptureRequest.JPEG_QUALITY, (byte) 95);
                run.session.capture(request.build(), new CameraCaptureSession.CaptureCallback() {
                    @Override
                    public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request,
                            CaptureFailure failure) {
                        // A failed still capture clears awaitingJpeg, so the next preview frame
                        // takes the capture instead.
                        if (active(run)) {
                            run.awaitingJpeg = false;
                            lastSkipReason = "still_failed_preview_fallback";
                        }
                    }
                }, run.handler);
            } catch (Exception ignored) {
                // Any error while building the request also falls back to preview frames.
                run.awaitingJpeg = false;
                lastSkipReason = "still_unavailable_preview_fallback";
            }
        });
    }
    /**
     * Runs on the camera thread. The JPEG is used only if a shutter press is still waiting for it
     * and the processing slot is free. The bytes are copied, the image is closed early, and
     * decoding runs on the frame executor before the editor opens on the main thread.
     */
    private void stillImageAvailable(CameraRun run, ImageReader reader) {
        android.media.Image image = null;
        try {
            image = reader.acquireLatestImage();
            if (image == null) return;
            if (!active(run) || !run.awaitingJpeg || !captureRequested
                    || !run.processing.compareAndSet(false, true)) return;
            int length = image.getPlanes()[0].getBuffer().remaining();
            // Rejects empty buffers and anything over 24 MiB. The exception is caught below and
            // clears the wait.
            if (length < 1 || length > 24 * 1024 * 1024) throw new IllegalArgumentException("Still image budget");
            byte[] encoded = new byte[length];
            image.getPlanes()[0].getBuffer().get(encoded);
            image.close();
            image = null;
            CaptureSelection capture = pendingCapture;
            int rotation = capture == null ? run.rotation : capture.rotation;
            long epoch = sceneEpoch;
            // Clearing captureRequested here keeps a preview frame from also being used for this
            // press.
            captureRequested = false;
            run.awaitingJpeg = false;
            lastSkipReason = "jpeg_still_capture";
            run.frames.execute(() -> {
                try {
                    Bitmap opened = PhotoImageLoader.fromCameraJpeg(encoded, rotation, run.front);
                    // The JPEG copy is zero-filled once the decode is done, and again in finally
                    // in case decoding threw.
                    Arrays.fill(encoded, (byte) 0);
                    RectF crop = stillSelection(run, capture, opened);
                    main.post(() -> {
                        // The editor receives the full decoded bitmap with the view selection as
                        // its initial crop. A stale result is recycled instead.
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
        // Without a selection or a known still size, the whole image is offered.
        if (view == null || run.stillWidth < 2 || run.stillHeight < 2) return normalized;
        // Maps the view selection into still-image pixels with a 64 px minimum. A null result
        // falls back to the full image.
        int[] roi = CameraRoiGeometry.sensorCrop(run.stillWidth, run.stillHeight, view.rotation,
                run.front, view.viewWidth, view.viewHeight, view.left, view.top, view.right,
                view.bottom, 0, 0, run.stillWidth, run.stillHeight, 64);
        if (roi == null) return normalized;
        float uprightWidth = view.rotation % 180 == 0 ? run.stillWidth : run.stillHeight;
        float uprightHeight = view.rotation % 180 == 0 ? run.stillHeight : run.stillWidth;
        float bitmapRatio = (float) bitmap.getWidth() / bitmap.getHeight();
        float sensorRatio = uprightWidth / uprightHeight;
        // If the decoded bitmap's aspect ratio is more than 10% off the upright still's ratio, the
        // mapped crop is not trusted. For example, a 4000×3000 still at 90° is 3000×4000 upright
        // (0.75), which matches a 3000×4000 bitmap.
        if (Math.abs(bitmapRatio / sensorRatio - 1f) > .1f) return normalized;
        float left = 1f, top = 1f, right = 0f, bottom = 0f;
        // Corners are taken by bit pattern: 0 is left-top, 1 right-top, 2 left-bottom and 3
        // right-bottom. Each is rotated upright, mirrored for the front camera, and their bounding
        // box is normalized.
        for (int corner = 0; corner < 4; corner++) {
            int x = roi[(corner & 1) == 0 ? 0 : 2];
            int y = roi[(corner & 2) == 0 ? 1 : 3];
            float[] upright = CameraGeometry.rotate(x, y, run.stillWidth,
                    run.stillHeight, view.rotation);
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
        // Returns until both the preview size and the texture size are known.
        CameraRun run = current; if (run == null || run.width < 1 || texture.getWidth() < 1 || texture.getHeight() < 1) return;
        int rotation = CameraGeometry.uprightRotation(run.sensorOrientation, displayDegrees(), run.front);
        if (rotation != run.rotation) {
            run.rotation = rotation;
            // A changed rotation resets the scene only when asked to, and only when no photo is
            // frozen or in progress, so rotating the device keeps an existing photo.
            if (invalidatePreview && !frameSession.isFrozen() && !hasPhotographState()) invalidateScene(true);
        }
        CameraGeometry.Frame frame = new CameraGeometry.Frame(run.width, run.height, 0, 0, run.width, run.height, rotation, run.front);
        float[] source = new float[8], target = new float[8];
        // Texture corners go through texturePoint (source) and sensorToView (target).
        // setPolyToPoly with three point pairs yields an affine matrix. If it fails, the previous
        // transform is kept.
        float[][] corners = {{0, 0}, {run.width, 0}, {run.width, run.height}, {0, run.height}};
        for (int i = 0; i < 4; i++) {
            float[] sensor = CameraGeometry.texturePoint(corners[i][0], corners[i][1], run.width, run.height,
                    run.sensorOrientation, run.front, texture.getWidth(), texture.getHeight());
            source[i * 2] = sensor[0]; source[i * 2 + 1] = sensor[1];
            float[] view = frame.sensorToView(corners[i][0], corners[i][1], texture.getWidth(), texture.getHeight());
            target[i * 2] = view[0]; target[i * 2 + 1] = view[1];
        }
        Matrix matrix = new Matrix(); if (matrix.setPolyToPoly(source, 0, target, 0, 3)) texture.setTransform(matrix);
        overlay.invalidate();
    }

    /**
     * Runs on the camera thread for each YUV frame. Frames are dropped until a shutter press is
     * waiting and no still JPEG is expected, and one at a time is passed to the frame executor
     * through the processing flag.
     */
    private void imageAvailable(CameraRun run, ImageReader reader) {
        android.media.Image image = null; boolean ownsSlot = false;
        try {
            image = reader.acquireLatestImage();
            if (image == null) {
                // reader_empty is recorded only when no image has arrived for 1.5 s, so brief gaps
                // do not overwrite more useful reasons.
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
            // While a still JPEG is expected, preview frames are dropped so the two paths do not
            // both capture.
            if (run.awaitingJpeg) { lastSkipReason = "waiting_still_jpeg"; image.close(); return; }
            if (!run.processing.compareAndSet(false, true)) {
                // worker_busy is recorded only when the worker has been busy for more than 1.5 s
                // since its last sample.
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
            // Ownership of the image passes to processImage, which closes it and releases the slot
            // in its finally block.
            run.frames.execute(() -> processImage(run, ready, epoch, rotation, sampleTime));
        } catch (Exception failure) {
            // If execute throws, for example because the executor was shut down, the image is
            // closed and the slot released here.
            lastSkipReason = ownsSlot ? "worker_rejected" : "reader_acquire_failed";
            if (image != null) {
                try { image.close(); } catch (RuntimeException ignored) {}
            }
            if (ownsSlot) run.processing.set(false);
        }
    }

    /**
     * Runs on the frame executor. It crops the selection out of the YUV frame, encodes it and
     * sends it to the editor on the main thread. It reserves a frame slot under frameStateLock so
     * only one frame per press gets through, and every failure resets the scene with a message.
     */
    private void processImage(
            CameraRun run, android.media.Image image, long epoch, int rotation, long sampledAt) {
        boolean encoded = false;
        long reservation = -1L;
        try {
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
            // Crop-rectangle changes between frames are counted for diagnostics only.
            if (run.previousCrop != null && !run.previousCrop.equals(crop)) cropChanges++;
            run.previousCrop = new Rect(crop);
            // Maps the view selection into frame pixels within the image's crop rectangle, with a
            // 64 px minimum. null means the selection is too small to capture.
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
            // YUV_420_888 frames have three planes, and anything else is skipped.
            if (planes.length != 3) { lastSkipReason = "invalid_plane_count"; return; }
            CameraImagePlanes.Plane y = plane(planes[0]);
            synchronized (frameStateLock) {
                // Checked again under the lock. captureRequested is cleared only when a slot was
                // actually reserved, so a busy session leaves the press to be retried by a later
                // frame.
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
            encoded = true;
            policyOffers++;
            // Only the selected rectangle is converted to NV21, so less data is encoded.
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
            // The reservation is discarded in every branch, because the frame goes to the editor
            // and publishEditedPhoto reserves a fresh slot when it is confirmed.
            main.post(() -> {
                if (!active(run) || mode != Mode.TEXT || epoch != sceneEpoch) {
                    lastSkipReason = "publish_epoch_dropped";
                    frameSession.discard(finalReservation, false);
                    frame.preview.recycle();
                } else if (listener == null) {
                    lastSkipReason = "listener_missing";
                    frameSession.discard(finalReservation, false);
                    frame.preview.recycle();
                    // With no listener to receive a photo, the scene is reset instead of opening
                    // the editor.
                    invalidateScene(true);
                } else {
                    frameSession.discard(finalReservation, false);
                    // Only the preview bitmap goes to the editor. The JPEG bytes are zero-filled
                    // and not used further.
                    Arrays.fill(frame.jpeg, (byte) 0);
                    lastSkipReason = "preview_photo_edit_fallback";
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
            // The image is closed and the processing slot released on every path, including early
            // returns.
            try { image.close(); } catch (RuntimeException ignored) {}
            run.processing.set(false);
        }
    }

    private CameraImagePlanes.Plane plane(android.media.Image.Plane plane) {
        // Buffers are wrapped, not copied, so they are valid only until the image is closed.
        return new CameraImagePlanes.Plane(plane.getBuffer(), plane.getRowStride(), plane.getPixelStride());
    }


    /**
     * State for one camera opening. It has its own HandlerThread for Camera2 callbacks and a
     * single frame executor for decoding and encoding. The processing flag limits frame work to
     * one image at a time. A run is never reused: stopRun marks it closed, and a new run replaces
     * it.
     */
    private final class CameraRun {
        final Mode mode = Mode.TEXT;
        final HandlerThread thread = new HandlerThread("camera-scene");
        final Handler handler;
        final ExecutorService frames;
        final AtomicBoolean processing = new AtomicBoolean();
        volatile boolean closed, previewReady, awaitingJpeg, opening, deviceClosing, finished, previewPaused, front;
        boolean retriedWithoutStill, retriedSmaller;
        /**
         * Starts at Long.MIN_VALUE / 2 so the first busy-time subtraction cannot overflow.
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
            thread.start();
            handler = new Handler(thread.getLooper());
            frames = Executors.newSingleThreadExecutor(r -> new Thread(r, "camera-frame-jpeg"));
        }
    }

    /**
     * Encodes NV21 to a quality-90 JPEG and decodes it, rotates and optionally mirrors it, and
     * limits the long edge to 1600 px. It then re-encodes at falling quality until the result is
     * at most 1,572,864 bytes. It returns null and sets lastSkipReason on any failure.
     */
    private Encoded encode(byte[] yuv, int w, int h, int rotation, boolean mirror) {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        if (!new YuvImage(yuv, ImageFormat.NV21, w, h, null)
                .compressToJpeg(new Rect(0, 0, w, h), 90, raw)) {
            lastSkipReason = "yuv_compress_failed";
            return null;
        }
        byte[] full = raw.toByteArray();
        Bitmap decoded = BitmapFactory.decodeByteArray(full, 0, full.length);
        if (decoded == null) {
            lastSkipReason = "bitmap_decode_failed";
            return null;
        }
        Bitmap rotated = decoded;
        try {
            Matrix transform = new Matrix();
            transform.postRotate(rotation);
            // Mirroring is applied after rotation, so front-camera frames come out as the user
            // sees them.
            if (mirror) transform.postScale(-1f, 1f);
            rotated = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), transform, true);
            float scale = Math.min(1f, 1600f / Math.max(rotated.getWidth(), rotated.getHeight()));
            if (scale < 1f) {
                Bitmap scaled = Bitmap.createScaledBitmap(rotated,
                        Math.max(1, Math.round(rotated.getWidth() * scale)),
                        Math.max(1, Math.round(rotated.getHeight() * scale)), true);
                if (rotated != decoded) rotated.recycle();
                rotated = scaled;
            }
            // Results under 64 px on either side are rejected.
            if (rotated.getWidth() < 64 || rotated.getHeight() < 64) {
                lastSkipReason = "roi_encoded_small";
                return null;
            }
            boolean oversized = false;
            // Lower the quality step by step until the JPEG fits in 1.5 MiB.
            for (int quality : new int[]{86, 72, 58, 42}) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                if (rotated.compress(Bitmap.CompressFormat.JPEG, quality, out) && out.size() > 0) {
                    // 1572864 is 1.5 MiB. An oversized result moves on to the next lower quality.
                    if (out.size() <= 1572864) {
                        byte[] jpeg = out.toByteArray();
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
            lastSkipReason = oversized ? "jpeg_oversize" : "jpeg_compress_failed";
            return null;
        } finally {
            // The returned preview is decoded separately from the JPEG, so both working bitmaps
            // are always recycled, and the intermediate JPEG is zero-filled.
            if (rotated != decoded) rotated.recycle();
            decoded.recycle();
            Arrays.fill(full, (byte) 0);
        }
    }
    private void pausePreview(CameraRun run, long token) {
        run.handler.post(() -> {
            // Pauses only if the token is still current when the camera thread gets to it, so a
            // pause queued for an older photo cannot affect a newer scene.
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
        run.handler.post(() -> {
            // Only a run paused by pausePreview is restarted, and only with the request stored at
            // session setup.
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
        // The run is detached on the main thread and kept in retiring. Frame work is cancelled and
        // the device is released on the run's own thread, and until that finishes maybeOpen cannot
        // open another camera.
        CameraRun run = current;
        if (run == null) return;
        current = null;
        run.closed = true;
        retiring = run;
        if (run.frames != null) run.frames.shutdownNow();
        run.handler.post(() -> releaseRun(run));
    }

    /**
     * Runs on the camera thread. It can be called several times: from stopRun, from onOpened after
     * being superseded, and from onDisconnected, onError or onClosed. Resources are closed on each
     * call, but the thread is stopped and the main thread notified only once, when no open or
     * close is still pending.
     */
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
        // finished guarantees the final steps happen once even if several callbacks reach here.
        if (!run.opening && !run.deviceClosing && !run.finished) {
            run.finished = true;
            if (run.frames != null) run.frames.shutdownNow();
            run.thread.quitSafely();
            // Back on the main thread, the retired run is forgotten and a new camera may open if
            // the scene still wants one.
            main.post(() -> {
                if (retiring == run) retiring = null;
                if (current == run) current = null;
                maybeOpen();
            });
        }
    }
    /**
     * Posted to the main thread, and ignored if the run is no longer live, so failures of old runs
     * cannot reset a newer scene.
     */
    private void fail(CameraRun run, String message) {
        main.post(() -> {
            if (!active(run)) return;
            cameraFailed = true;
            invalidateScene(true);
            report(message);
            stopRun();
        });
    }
    private void report(String message) {
        // The message becomes both the vision state and a persistent feedback line. The listener
        // hears it only when it differs from the last reported message.
        setVisionState(message);
        setPhotoFeedback(message, false);
        if (!message.equals(lastReportedIssue)) {
            lastReportedIssue = message;
            if (listener != null) listener.onIssue(message);
        }
    }
    /**
     * For example, 48 dp at density 2.75 is 132 px.
     */
    private int dp(float dp) { return Math.round(dp * getResources().getDisplayMetrics().density); }
    /**
     * Draws the dimmed surround and frame of the capture region, handles dragging and resizing it,
     * and paints the one-time drag hint.
     */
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
         * Also lets parents intercept touches again, which were blocked while the drag ran.
         */
        void cancelGesture() { pointer = -1; action = 0; start = null; requestDisallowInterceptTouchEvent(false); }
        // Gesture flags: 1 left edge, 2 top edge, 4 right edge, 8 bottom edge, 16 moves the whole frame.
        @Override public boolean onTouchEvent(MotionEvent event) {
            int eventAction = event.getActionMasked();
            if (eventAction == MotionEvent.ACTION_DOWN) {
                // Drags start only over a live preview with room for a region and nothing captured
                // or capturing.
                if (snapshotBitmap != null || captureInProgress || !active(current) || maxCaptureArea.isEmpty()) return false;
                RectF rect = getViewCaptureRegion();
                // Touches up to 22 dp outside the frame still count, so edges can be grabbed
                // easily.
                float x = event.getX(), y = event.getY(), tolerance = dp(22f);
                if (x < rect.left - tolerance || x > rect.right + tolerance || y < rect.top - tolerance || y > rect.bottom + tolerance) return false;
                action = 0;
                // The nearest horizontal and vertical edges within tolerance are combined. A touch
                // near both the left and top edges gives 1 | 2 = 3, which resizes from that
                // corner.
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
                // Each move applies its full offset from the down point to this saved region
                // instead of adding up increments, so rounding cannot drift.
                pointer = event.getPointerId(0); downX = x; downY = y;
                start = new float[]{captureRegion.left, captureRegion.top, captureRegion.right, captureRegion.bottom};
                requestDisallowInterceptTouchEvent(true);
                return true;
            }
            // A second finger or a cancel ends the drag, and the region keeps its last value.
            if (event.getPointerCount() > 1 || eventAction == MotionEvent.ACTION_CANCEL) {
                cancelGesture();
                return true;
            }
            if (eventAction == MotionEvent.ACTION_MOVE && pointer >= 0 && start != null) {
                int index = event.findPointerIndex(pointer);
                // The drag is abandoned if the pointer vanished or a capture started during the
                // gesture.
                if (index < 0 || snapshotBitmap != null || captureInProgress
                        || !active(current)) { cancelGesture(); return true; }
                float dx = event.getX(index) - downX;
                float dy = event.getY(index) - downY;
                // Offsets are converted to fractions of the capture area. For example, 100 px
                // across a 1000 px area moves the region by 0.1.
                float[] next = CameraRoiGeometry.drag(start, action, dx / maxCaptureArea.width(),
                        dy / maxCaptureArea.height(), minimumRegionWidth(), minimumRegionHeight());
                if (next != null) {
                    captureRegion.set(next[0], next[1], next[2], next[3]);
                    updateSnapshotLayout();
                    invalidate();
                }
                // Once the finger moves past the touch slop, the user has found the gesture, so
                // the tutorial is dismissed.
                if (Math.hypot(dx, dy)
                        > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    dismissRegionTutorial(true);
                }
                return true;
            }
            if (eventAction == MotionEvent.ACTION_UP) { cancelGesture(); return true; }
            // Events for a gesture already in progress are consumed, and others are passed on.
            return pointer >= 0;
        }
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // A frozen photo is outlined at the snapshot view's bounds, and a live preview at the
            // capture region.
            RectF rect = snapshotBitmap == null ? getViewCaptureRegion() : getSnapshotClipBounds();
            frame.setStyle(Paint.Style.FILL);
            frame.setColor(0x88000000);
            // With no region, the whole view is dimmed.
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
                // Corner marks are at most 18 dp and at most a quarter of the region's shorter
                // side, so small regions keep visible edges.
                float corner = Math.min(dp(18f), Math.min(rect.width(), rect.height()) / 4f);
                frame.setStrokeWidth(dp(4f));
                for (float x : new float[]{rect.left, rect.right}) {
                    for (float y : new float[]{rect.top, rect.bottom}) {
                        // Signs point each mark inward from its corner.
                        float h = x == rect.left ? corner : -corner, v = y == rect.top ? corner : -corner;
                        canvas.drawLine(x, y, x + h, y, frame);
                        canvas.drawLine(x, y, x, y + v, frame);
                    }
                }
                frame.setStyle(Paint.Style.FILL);
                for (float[] p : new float[][]{{rect.centerX(), rect.top}, {rect.centerX(), rect.bottom},
                        {rect.left, rect.centerY()}, {rect.right, rect.centerY()}}) canvas.drawCircle(p[0], p[1], dp(4f), frame);
            }
            // The hint is hidden while a feedback message is visible, so the two never overlap.
            if (regionTutorialVisible && snapshotBitmap == null
                    && photoFeedback.getVisibility() != View.VISIBLE) {
                int saved = canvas.save();
                canvas.clipRect(rect);
                float x = rect.right - dp(12f), y = rect.top + dp(12f);
                // Hand and arrow hint near the top-right corner, eased in when motion is enabled.
                float animationProgress = 0f;
                if (tutorialMotionEnabled()) {
                    // Time is normalized over 1,400 ms after a 150 ms delay, then eased with a
                    // half cosine. Halfway through, at 850 ms, progress is 0.5, which moves the
                    // hand 11 dp.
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
                frame.setStrokeCap(Paint.Cap.BUTT);
                // The text size is at most 14 sp and at least 8 dp, and in between it follows one
                // twentieth of the region width.
                guide.setTextSize(Math.min(14f * getResources().getDisplayMetrics().scaledDensity,
                        Math.max(dp(8f), rect.width() / 20f)));
                String textValue = ui("拖动框移动 · 拉边角调整",
                        "Перетащите рамку или её угол");
                StaticLayout text = StaticLayout.Builder.obtain(textValue, 0, textValue.length(),
                        guide, Math.max(1, (int) rect.width() - dp(24f)))
                        .setAlignment(Layout.Alignment.ALIGN_CENTER).setIncludePad(false).build();
                // The text is centered in a band 12 dp inside each side, just below the region's
                // middle.
                canvas.translate(rect.left + dp(12f), rect.centerY() + dp(9f));
                text.draw(canvas);
                canvas.restoreToCount(saved);
            }
        }
    }

    /**
     * Immutable copy of the counters and ages from diagnosticSnapshot. An age of -1 means that
     * kind of frame was never seen.
     */
    public static final class Diagnostics {
        public final long previewFrames;
        public final long imageFrames;
        public final long sampledFrames;
        public final long policyOffers;
        public final long encodedFrames;
        public final long encodeFailures;
        public final long deliveredFrames;
        public final long motionResets;
        public final long cropChanges;
        public final long lastImageAgeMs;
        public final long lastPreviewAgeMs;
        public final String lastSkipReason;
        private Diagnostics(long previewFrames, long imageFrames, long sampledFrames, long policyOffers, long encodedFrames, long encodeFailures, long deliveredFrames, long motionResets, long cropChanges, long lastImageAgeMs, long lastPreviewAgeMs, String lastSkipReason) {
            this.previewFrames = previewFrames; this.imageFrames = imageFrames; this.sampledFrames = sampledFrames; this.policyOffers = policyOffers;
            this.encodedFrames = encodedFrames; this.encodeFailures = encodeFailures; this.deliveredFrames = deliveredFrames;
            this.motionResets = motionResets; this.cropChanges = cropChanges; this.lastImageAgeMs = lastImageAgeMs;
            this.lastPreviewAgeMs = lastPreviewAgeMs; this.lastSkipReason = lastSkipReason;
        }
    }

    /**
     * Draws translation blocks over the frozen photo, fitting each text into its box. Layout is
     * cached and rebuilt only when the blocks, the photo token, the viewport or the density
     * change. The blocks list is only changed on the main thread.
     */
    private final class TextOverlay extends View {
        final List<Block> blocks = new ArrayList<>();
        final Paint background = new Paint(Paint.ANTI_ALIAS_FLAG);
        final TextPaint text = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        final TextPaint marker = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        final List<PreviewBlock> prepared = new ArrayList<>();
        final RectF preparedViewport = new RectF();
        long version;
        long preparedVersion = Long.MIN_VALUE;
        long preparedToken = Long.MIN_VALUE;
        float preparedDensity;
        int skippedSmall;
        int ellipsized;
        int overlapPairs;

        TextOverlay(Context context) {
            super(context);
            // The overlay is hidden from accessibility services.
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            background.setColor(0xF7FFFFFF);
            text.setColor(Color.BLACK);
            text.setTypeface(Typeface.DEFAULT_BOLD);
            marker.setColor(Color.BLACK);
            marker.setTypeface(Typeface.DEFAULT_BOLD);
        }

        void textChanged() {
            // Incrementing version and resetting preparedVersion together forces the next
            // prepareLayout to rebuild.
            version++;
            preparedVersion = Long.MIN_VALUE;
            prepared.clear();
            invalidate();
        }

        LayoutDiagnostics layoutDiagnostics() {
            // Forces a layout pass so the counts match the current blocks even if nothing has been
            // drawn yet.
            prepareLayout();
            return new LayoutDiagnostics(preparedToken, unplacedTextCount, blocks.size(),
                    prepared.size(), skippedSmall, ellipsized, overlapPairs);
        }

        private void prepareLayout() {
            RectF viewport = getSnapshotImageBounds();
            float density = getResources().getDisplayMetrics().density;
            // The cache key covers everything that moves boxes: block content, photo token, image
            // bounds and density.
            if (preparedVersion == version && preparedToken == currentToken
                    && preparedViewport.equals(viewport) && preparedDensity == density) return;
            preparedVersion = version;
            preparedToken = currentToken;
            preparedViewport.set(viewport); preparedDensity = density; prepared.clear();
            overlapPairs = 0; ellipsized = 0; skippedSmall = 0;
            if (mode != Mode.TEXT || submittedGeometry == null
                    || viewport.width() < 4f || viewport.height() < 4f) {
                // Nothing is laid out outside text mode or without a usable viewport.
                skippedSmall = blocks.size(); return;
            }
            for (Block block : blocks) {
                // Block coordinates are in thousandths of the viewport.
                RectF rect = new RectF(
                        viewport.left + (float) (block.x * viewport.width() / 1000.0),
                        viewport.top + (float) (block.y * viewport.height() / 1000.0),
                        viewport.left + (float) (((block.x + block.w) * viewport.width()) / 1000.0),
                        viewport.top + (float) (((block.y + block.h) * viewport.height()) / 1000.0));
                // Boxes are clipped to the image. Anything smaller than 12×10 dp after clipping is
                // counted as skipped and not drawn.
                if (!rect.intersect(viewport) || rect.width() < dp(12) || rect.height() < dp(10)) {
                    skippedSmall++;
                    continue;
                }
                float padding = dp(3);
                float availableHeight = Math.max(1f, rect.height() - padding * 2f);
                int width = Math.max(1, (int) (rect.width() - padding * 2f));
                TextPaint paint = new TextPaint(text);
                // Text sizes are searched between 9 dp and 34 dp, never above the box's inner
                // height.
                float min = dp(9); float max = Math.max(min, Math.min(dp(34), availableHeight));
                // Binary search for the largest text size that fits the box height.
                for (int i = 0; i < 7; i++) {
                    // Seven halvings narrow the range to about 1/128 of its width. For 9..34 px
                    // that is under 0.2 px, and the last size that fit is kept.
                    float mid = (min + max) / 2f; paint.setTextSize(mid);
                    if (layout(block.text, width, Integer.MAX_VALUE, paint).getHeight() <= availableHeight) min = mid; else max = mid;
                }
                paint.setTextSize(min); StaticLayout layout = layout(block.text, width, Integer.MAX_VALUE, paint);
                boolean clipped = layout.getHeight() > availableHeight;
                if (clipped) {
                    // When even 9 dp overflows, the text is limited to as many lines as fit, with
                    // at least one, and ellipsized. For example, a 60 px inner height with 20 px
                    // spacing allows 3 lines.
                    int fitLines = Math.max(1, (int) (availableHeight / Math.max(1f, paint.getFontSpacing())));
                    layout = layout(block.text, width, fitLines, paint);
                }
                // Ellipsized lines or text past the last line count as truncated.
                for (int i = 0; i < layout.getLineCount(); i++) {
                    clipped |= layout.getEllipsisCount(i) > 0;
                }
                int lastLine = layout.getLineCount() - 1;
                clipped |= lastLine < 0 || layout.getLineEnd(lastLine) < block.text.length();
                if (clipped) ellipsized++;
                // Each overlapping pair is counted once, when the later block of the pair is
                // added.
                for (PreviewBlock earlier : prepared) {
                    if (RectF.intersects(earlier.box, rect)) overlapPairs++;
                }
                prepared.add(new PreviewBlock(rect, layout, clipped));
            }
        }

        /**
         * Boxes are drawn in block order, so later ones cover earlier ones where they overlap.
         */
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            prepareLayout();
            if (prepared.isEmpty()) return;
            int stack = canvas.save();
            // Clipping to both the image bounds and the snapshot view keeps zoomed-in boxes from
            // spilling onto the controls.
            canvas.clipRect(preparedViewport);
            canvas.clipRect(getSnapshotClipBounds());
            for (PreviewBlock block : prepared) {
                RectF rect = block.box;
                canvas.drawRoundRect(rect, dp(2), dp(2), background);
                int saved = canvas.save();
                canvas.clipRect(rect);
                // The 3 dp offset matches the padding subtracted from the box when the text was
                // laid out.
                canvas.translate(rect.left + dp(3), rect.top + dp(3));
                block.layout.draw(canvas);
                canvas.restoreToCount(saved);
                if (block.truncated) {
                    // Mark truncated text with an ellipsis in the lower right corner.
                    saved = canvas.save();
                    canvas.clipRect(rect);
                    // The marker size runs from 6 to 10 dp, shrinking with short boxes.
                    marker.setTextSize(Math.min(dp(10), Math.max(dp(6), rect.height() - dp(2))));
                    float markerWidth = marker.measureText("…") + dp(2);
                    float right = rect.right;
                    float left = Math.max(rect.left, right - markerWidth);
                    float baseline = rect.bottom - dp(1) - marker.descent();
                    float top = Math.max(rect.top, marker.ascent() + baseline);
                    canvas.drawRect(left, top, right, rect.bottom, background);
                    canvas.drawText("…", left + dp(1), baseline, marker);
                    canvas.restoreToCount(saved);
                }
            }
            canvas.restoreToCount(stack);
        }

        private StaticLayout layout(String text, int width, int maxLines, TextPaint paint) {
            // Every block layout uses the same settings: start alignment, no extra padding,
            // high-quality breaking with hyphenation, and end ellipsis at the full width once
            // maxLines is reached.
            return StaticLayout.Builder.obtain(text, 0, text.length(), paint, width)
                    .setAlignment(Layout.Alignment.ALIGN_NORMAL).setIncludePad(false)
                    .setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY)
                    .setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NORMAL)
                    .setMaxLines(maxLines).setEllipsize(TextUtils.TruncateAt.END)
                    .setEllipsizedWidth(width).build();
        }
    }

    /**
     * A laid-out block: its clipped box in view pixels, the text layout drawn inside it, and
     * whether the text was cut short, which draws the trailing "…" marker.
     */
    private static final class PreviewBlock {
        final RectF box;
        final StaticLayout layout;
        final boolean truncated;
        PreviewBlock(RectF box, StaticLayout layout, boolean truncated) {
            this.box = box;
            this.layout = layout;
            this.truncated = truncated;
        }
    }

}
