package com.shop.fasttranslate;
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
import android.widget.FrameLayout;
import android.widget.TextView;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A camera screen built as one FrameLayout. It holds the live TextureView preview, a frozen-photo
 * view with overlays, and floating controls. Fields marked volatile are also read off the main
 * thread. Public setters post their work to the main thread through onMain.
 */
public final class CameraSceneView extends FrameLayout implements AutoCloseable {

    public enum Mode { CHAT, TEXT }

    /**
     * Fixed copy of a capture request. The values are copied out of the RectFs, so later changes
     * to those rectangles do not alter a pending capture.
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
     * Implementers must supply the first five callbacks. The rest are optional and do nothing by
     * default.
     */
    public interface Listener {
        void onFrame(byte[] jpeg, int width, int height, long epoch);

        void onClose();

        void onIssue(String message);

        void onModeChanged(Mode mode);

        void onSceneInvalidated();

        default void onPhotoStarted(long epoch) {
        }

        default void onUnplacedTextRequested() {
        }

        /**
         * Forwards to onUnplacedTextRequested, so an implementation that overrides only that
         * callback still receives translation button clicks.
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
     * Text view that paints a 28dp icon from UiIcons centred in its bounds. The icon uses the
     * given tint while enabled and gray while disabled.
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
            float iconSize = dp(28);
            // Centres the icon square. For a 56x48 dp view the icon is inset 14dp left and right
            // and 10dp top and bottom.
            UiIcons.draw(canvas, key, new RectF((getWidth() - iconSize) / 2f,
                    (getHeight() - iconSize) / 2f, (getWidth() + iconSize) / 2f,
                    (getHeight() + iconSize) / 2f), isEnabled() ? tint : Color.GRAY, 1f);
        }
    }

    private volatile boolean attached;
    private Dialog blockDialog;
    private volatile boolean cameraFailed;
    private volatile boolean captureInProgress;
    private Runnable captureRequestTimer;
    private volatile boolean captureRequested;
    private int[] cropBackgroundAccessibility;
    private volatile long cropChanges;
    private PhotoCropPanel cropPanel;
    private volatile CameraRun current;
    private volatile long deliveredFrames;
    private volatile boolean desiredActive;
    private boolean displayRegistered;
    private int editRotation;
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
    private volatile CaptureSelection pendingCapture;
    private Uri pendingImport;
    private volatile boolean permanentlyClosed;
    private long photoFeedbackEpoch;
    private Runnable photoFeedbackTimer;
    private RectF photographedRegion;
    private Rect photographedSensorCrop;
    private volatile long policyOffers;
    private volatile long previewFrames;
    private Runnable regionTutorialFrame;
    private boolean regionTutorialRequested;
    private long regionTutorialStartedAt;
    private Runnable regionTutorialTimer;
    private boolean regionTutorialVisible;
    private CameraRun retiring;
    private boolean russianUi;
    private volatile long sampledFrames;
    private volatile long sceneEpoch;
    private Runnable sessionTimer;
    private Bitmap snapshotBitmap;
    private CameraGeometry.Frame submittedGeometry;
    private long tokenSequence;
    private float trackedSensorX;
    private float trackedSensorY;
    private int unplacedTextCount;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final RectF editCrop = new RectF(0.0F, 0.0F, 1.0F, 1.0F);
    /**
     * A single daemon thread runs photo import and edit work one task at a time and does not keep
     * the process alive by itself.
     */
    private final ExecutorService photoWorker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "photo-import-edit");
        thread.setDaemon(true);
        return thread;
    });
    private final CameraFrameSession frameSession = new CameraFrameSession();
    private final Object frameStateLock = new Object();
    /**
     * Starts out covering the whole 0..1 range on both axes.
     */
    private final RectF captureRegion = new RectF(0.0F, 0.0F, 1.0F, 1.0F);
    private final RectF maxCaptureArea = new RectF();
    private String photoFeedbackSource = "";
    private String introPlaybackState = "idle";
    private String introPlaybackAction = "";
    private boolean autoIntroEnabled = true;
    private String visionState = "";
    private String lastReportedIssue = "";
    private volatile Mode mode = Mode.TEXT;
    private volatile boolean windowVisible = true;
    private long lastFrameOfferedAt = -4611686018427387904L;
    private volatile long currentToken = -1L;
    private long resultReceivedToken = -1L;
    private volatile String lastSkipReason = "not_started";
    /**
     * Any display change forces the preview transform to be recomputed. Additions and removals are
     * ignored.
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

    public CameraSceneView(Context context) {
        super(context);
        // -16777216 is opaque black, 0xFF000000.
        setBackgroundColor(-16777216);
        // With splitting off, every pointer of a gesture goes to the child that got the first
        // touch, so a second finger cannot drive another control at the same time.
        setMotionEventSplittingEnabled(false);
        texture = new TextureView(context);
        addView(texture, new FrameLayout.LayoutParams(-1, -1));
        // Layout changes refresh the transform without forcing it. Surface size and display
        // changes force it.
        texture.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                refreshTransform(false));
        // Children are added bottom to top: camera texture, frozen photo, translation refine
        // layer, text overlay, region overlay, then the floating controls. Changing the add order
        // changes what draws over what and what gets touches first.
        snapshotView = new PhotoZoomImageView(context);
        snapshotView.setBackgroundColor(-16777216);
        snapshotView.setImportantForAccessibility(1);
        snapshotView.setContentDescription("\u7167\u7247\uff1a\u53cc\u6307\u7f29\u653e\uff0c\u70b9\u6587\u5b57\u6846\u67e5\u770b\u539f\u6587\u548c\u8bd1\u6587");
        snapshotView.setVisibility(8);
        addView(snapshotView, new FrameLayout.LayoutParams(-1, -1));
        translationRefine = new PhotoTranslationRefineView(context);
        addView(translationRefine, new FrameLayout.LayoutParams(-1, -1));
        overlay = new TextOverlay(context);
        addView(overlay, new FrameLayout.LayoutParams(-1, -1));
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
        closeButton = PreviewDialogStyle.closeButton(context, () -> {
            // The scene is deactivated before the listener hears about the close, so the camera is
            // already being stopped when the listener reacts.
            setSceneActive(false);
            if (listener != null) {
                listener.onClose();
            }
        });
        closeButton.setTextColor(-1);
        closeButton.setBackground(floatingBackground(false, true));
        closeButton.setContentDescription("\u5173\u95ed");
        guardControlTouch(closeButton);
        // Gravity 83 is BOTTOM|LEFT, 81 is BOTTOM|CENTER_HORIZONTAL, 49 is TOP|CENTER_HORIZONTAL,
        // and 85 is BOTTOM|RIGHT.
        addView(closeButton, new FrameLayout.LayoutParams(dp(48.0F), dp(48.0F), 83));
        shutterButton = new IconControl(context, "camera", -16777216);
        shutterButton.setBackground(floatingBackground(true, false));
        guardControlTouch(shutterButton);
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
            // Import is ignored while a capture is in progress.
            if (!captureInProgress && listener != null) {
                listener.onImportRequested();
            }
        });
        addView(importButton, new FrameLayout.LayoutParams(dp(48.0F), dp(48.0F), 83));
        introButton = new AssistantAvatarView(context);
        guardControlTouch(introButton);
        introButton.setVisibility(8);
        addView(introButton, new FrameLayout.LayoutParams(dp(56.0F), dp(56.0F), 49));
        introButton.setOnClickListener(view -> {
            // Intro playback can only be requested while a photo is frozen and either playback is
            // busy or an action is available. After the view is closed for good, clicks do
            // nothing.
            if (!permanentlyClosed && snapshotBitmap != null && (introBusy() || introActionAvailable())
                    && listener != null) {
                listener.onIntroPlaybackRequested();
            }
        });
        unplacedButton = button("\u8bd1\u6587");
        unplacedButton.setSingleLine(true);
        unplacedButton.setEllipsize(TextUtils.TruncateAt.END);
        // -5592406 is 0xFFAAAAAA, the gray used while no text is available. -1 is white.
        unplacedButton.setTextColor(-5592406);
        unplacedButton.setBackground(floatingBackground(false, false));
        unplacedButton.setEnabled(false);
        // mutate() keeps the tint from leaking into other users of the same drawable. Explicit
        // bounds are required because setCompoundDrawables uses the bounds as set.
        Drawable drawable = context.getDrawable(R.drawable.ui_icon_photo_text_list).mutate();
        drawable.setTint(-1);
        drawable.setBounds(0, 0, dp(22.0F), dp(22.0F));
        unplacedButton.setCompoundDrawables(drawable, null, null, null);
        unplacedButton.setCompoundDrawablePadding(dp(6.0F));
        unplacedButton.setPadding(dp(12.0F), 0, dp(12.0F), 0);
        addView(unplacedButton, new FrameLayout.LayoutParams(dp(120.0F), dp(48.0F), 85));
        unplacedButton.setOnClickListener(view -> {
            // Clicks are ignored while there is no text, even though the button is also disabled
            // then.
            if (unplacedTextCount > 0 && !permanentlyClosed && listener != null) {
                listener.onTranslationTextRequested();
            }
        });
        photoFeedback = new TextView(context);
        photoFeedback.setTextSize(14.0F);
        photoFeedback.setTextColor(-1);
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
        // A polite live region makes accessibility services announce feedback text when it
        // changes.
        photoFeedback.setAccessibilityLiveRegion(1);
        photoFeedback.setVisibility(8);
        photoFeedback.setOnLongClickListener(view -> {
            // Long-press opens the details dialog only for untranslated feedback. Any earlier
            // dialog is dismissed first so at most one is open. Nothing is shown once the activity
            // is finishing.
            if (!untranslatedFeedback()) {
                return false;
            }
            Activity activity = activity();
            if (activity != null && !activity.isFinishing()) {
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
        photoFeedback.setLongClickable(false);
        addView(photoFeedback, new FrameLayout.LayoutParams(-2, -2, 49));
        texture.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                CameraSceneView.this.maybeOpen();
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                CameraSceneView.this.refreshTransform(true);
            }

            // Marks the run's preview as not ready before stopping it. The scene is invalidated
            // only when no photograph state is kept, so a frozen photo survives losing the
            // surface. Returning true lets the TextureView release the SurfaceTexture itself.
            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Read once into a local because current can be replaced from another thread.
                CameraRun run = CameraSceneView.this.current;
                if (run != null) {
                    run.previewReady = false;
                }
                if (!CameraSceneView.this.hasPhotographState()) {
                    CameraSceneView.this.invalidateScene(true);
                }
                CameraSceneView.this.stopRun();
                return true;
            }

            // Runs once per rendered preview frame. It updates the preview counter and timestamp,
            // marks the current run's preview ready, and gives a pending region tutorial the
            // chance to appear.
            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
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
        updateInsets();
    }

    public void setListener(Listener listener) {
        onMain(() -> this.listener = listener);
    }

    public void setUiLanguage(String language) {
        onMain(() -> {
            // Only exactly "ru" selects Russian. Any other value, null included, selects Chinese.
            // Labels are rebuilt only when the choice actually changes.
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

    public RectF getCaptureRegion() {
        return new RectF(captureRegion);
    }

    public void setCaptureRegion(float left, float top, float right, float bottom) {
        onMain(() -> {
            // The region is locked while a photo is frozen or being captured.
            if (snapshotBitmap == null && !captureInProgress) {
                if (!validRegion(left, top, right, bottom)) {
                    report("\u53d6\u666f\u8303\u56f4\u65e0\u6548\uff0c\u8bf7\u91cd\u65b0\u8c03\u6574");
                    return;
                }
                float[] region = CameraRoiGeometry.constrain(left, top, right, bottom,
                        minimumRegionWidth(), minimumRegionHeight());
                if (region == null) {
                    return;
                }
                // Ends any gesture in progress on the overlay before the region changes under it.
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
            // The request is remembered so the tutorial can still appear later if it cannot be
            // shown right away.
            regionTutorialRequested = true;
            maybeShowRegionTutorial();
        });
    }

    public boolean isCaptureRegionTutorialVisible() {
        return regionTutorialVisible;
    }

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
            // Amplitude updates are dropped unless a photo is frozen and playback is in the
            // "playing" state.
            if (!permanentlyClosed && snapshotBitmap != null && "playing".equals(introPlaybackState)) {
                introButton.setSpeechAmplitude(amplitude);
            }
        });
    }

    public void setIntroPlaybackAction(String action) {
        onMain(() -> {
            // Only "zh" and "ru" are kept. Anything else, null included, clears the action to an
            // empty string.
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
     * Alias that sets the same flag as setIntroPreparationAvailable.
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
            // Negative counts are clamped to 0, which also leaves the button disabled.
            unplacedTextCount = Math.max(0, count);
            updateTextCountLabel();
            unplacedButton.setEnabled(unplacedTextCount > 0);
            updateInsets();
        });
    }

    private void updateTextCountLabel() {
        unplacedButton.setText(ui("\u8bd1\u6587", "\u041f\u0435\u0440\u0435\u0432\u043e\u0434"));
        // White while there is text to show, gray otherwise.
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
     * Alias for setTranslationTextCount, the same as setUnplacedTextCount.
     */
    public void setTextDetailsCount(int count) {
        setTranslationTextCount(count);
    }

    public int getTextDetailsCount() {
        return getTranslationTextCount();
    }

    public void setUnplacedTextCount(int count) {
        setTranslationTextCount(count);
    }

    public int getUnplacedTextCount() {
        return getTranslationTextCount();
    }
}
