package com.shop.fasttranslate;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public final class CameraSceneView extends FrameLayout implements AutoCloseable {

    private static final float MIN_REGION = 0f;
    private static final int TARGET_CAPTURE_MIN_EDGE = 64;

    private final Handler main = new Handler(Looper.getMainLooper());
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
    private Listener listener;
    private Runnable sessionTimer;
    private Runnable regionTutorialTimer;
    private Runnable regionTutorialFrame;
    private boolean hasIntro;
    private boolean introPreparationAvailable;
    private int unplacedTextCount;
    private String introPlaybackState = "idle";
    private volatile boolean attached;
    private volatile boolean captureInProgress;
    private volatile CameraRun current;
    private volatile boolean desiredActive;
    private boolean displayRegistered;
    private volatile boolean permanentlyClosed;
    private RectF photographedRegion;
    private volatile long sceneEpoch;
    private Bitmap snapshotBitmap;
    private volatile boolean windowVisible = true;
    private boolean regionTutorialRequested;
    private boolean regionTutorialVisible;
    private long regionTutorialStartedAt;
    private volatile String lastSkipReason = "not_started";
    private int insetTop;
    private int insetBottom;
    private int insetLeft;
    private int insetRight;
    private final RectF captureRegion = new RectF(MIN_REGION, MIN_REGION, 1f, 1f);
    private final RectF maxCaptureArea = new RectF();
    private final DisplayManager.DisplayListener displayListener =
            new DisplayManager.DisplayListener() {
                @Override public void onDisplayAdded(int displayId) {}
                @Override public void onDisplayRemoved(int displayId) {}
                @Override public void onDisplayChanged(int displayId) {
                    refreshTransform(true);
                }
            };

    /**
     * Once a press becomes multi-touch or a drag leaves the view's bounds, the view gets a
     * synthetic cancel so its pressed state clears and no click fires. Every later event of that
     * gesture is consumed.
     */
    private void guardControlTouch(View view) {
        view.setOnTouchListener(new View.OnTouchListener() {
            boolean rejected;
            @Override public boolean onTouch(View v, MotionEvent e) {
                int action = e.getActionMasked();
                // Rejection lasts only until the next gesture starts.
                if (action == MotionEvent.ACTION_DOWN) rejected = false;
                if (!rejected) {
                    boolean multiTouch = e.getPointerCount() > 1;
                    boolean dragged = action == MotionEvent.ACTION_MOVE
                            && (e.getX() < 0f || e.getY() < 0f ||
                            e.getX() >= v.getWidth() || e.getY() >= v.getHeight());
                    if (multiTouch || dragged) {
                        rejected = true;
                        // The cancel is a copy, so the caller's event is not changed. It is
                        // recycled once the view has seen it.
                        MotionEvent cancel = MotionEvent.obtain(e);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        v.onTouchEvent(cancel);
                        cancel.recycle();
                    }
                }
                // While not rejected, returning false lets the view handle the event normally.
                return rejected;
            }
        });
    }

    private void updateInsets() {
        if (unplacedButton == null) return;
        updatePhotoControls();
        // Before the first layout the width is 0, so the display width is used instead.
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

        int buttonSize = Math.max(dp(48),
                (int) Math.ceil(Math.max(closeButton.getPaint().getFontSpacing(),
                        shutterButton.getPaint().getFontSpacing())) + dp(16));
        // The text button grows with its localized label.
        int closeWidth = dp(48);
        int importWidth = dp(48);
        int shutterWidth = dp(56);
        // The width follows the measured label plus dp(52) of padding, with dp(88) as the floor.
        int unplacedWidth = Math.max(dp(88),
                (int) Math.ceil(unplacedButton.getPaint().measureText(ui("译文", "Перевод"))) + dp(52));
        int[] widths = new int[] {closeWidth, importWidth, shutterWidth, unplacedWidth};
        boolean[] controlVisible = new boolean[] {true, true, true, true};
        CameraControlLayout.Result layout = CameraControlLayout.calculate(
                viewportWidth, insetLeft, insetRight, insetBottom, 0,
                dp(12), dp(8), buttonSize, widths, controlVisible);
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
            // Params are replaced only when they differ, so an unchanged layer does not trigger
            // another layout pass.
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
        // Example at density 1 with no snapshot and a font spacing of 20: max(72, 40 + 28) = 72. A
        // 1000 px tall view allows max(12, 160) = 160, so 72 is reserved. A 300 px view caps it at
        // 48.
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
        // An inverted or zero-size area is stored as empty. The shutter is then disabled and the
        // view region becomes an empty rect.
        if (captureRight > captureLeft && captureBottom > captureTop) {
            maxCaptureArea.set(captureLeft, captureTop, captureRight, captureBottom);
        } else {
            maxCaptureArea.setEmpty();
        }
        // The normalized region is only re-fitted to the new minimum size while the live preview
        // shows. A frozen snapshot or a running capture keeps its region. A null fit leaves the
        // region as it was.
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
            // Slot tops are measured inside a band of height floatingHeight anchored to the
            // bottom. The bottom margin is whatever remains below the slot.
            buttonParams.bottomMargin = cameraControlsTop - slot.top - slot.height;
            cameraControls[i].setLayoutParams(buttonParams);
        }
        // This overrides the enable state set in updatePhotoControls by also requiring a non-empty
        // capture area.
        shutterButton.setEnabled((!captureInProgress || snapshotBitmap != null)
                && !maxCaptureArea.isEmpty());
        overlay.invalidate();
        roiOverlay.invalidate();
        maybeShowRegionTutorial();
    }

    /**
     * Accepts only finite normalized coordinates inside [0, 1] with a positive width and height.
     */
    private boolean validRegion(float left, float top, float right, float bottom) {
        return !Float.isNaN(left) && !Float.isInfinite(left) && !Float.isNaN(top) &&
                !Float.isInfinite(top) && !Float.isNaN(right) && !Float.isInfinite(right) &&
                !Float.isNaN(bottom) && !Float.isInfinite(bottom) &&
                left >= MIN_REGION && top >= MIN_REGION && right <= 1f && bottom <= 1f &&
                right > left && bottom > top;
    }

    /**
     * Width and height are swapped for 90/270 rotations, and the larger ratio is used, so the
     * preview fills the view and is cropped. Example: a 1920x1080 run at rotation 90 gives a
     * 1080x1920 source; in a 1080x2000 view the scale is max(1.0, 1.0417) = 1.0417. Below 2 px on
     * a side, 1 is returned.
     */
    private float previewScale() {
        CameraRun run = current;
        if (run == null || run.width < 2 || run.height < 2) return 1f;
        int sourceWidth = run.rotation % 180 == 0 ? run.width : run.height;
        int sourceHeight = run.rotation % 180 == 0 ? run.height : run.width;
        return Math.max(getWidth() / (float) sourceWidth, getHeight() / (float) sourceHeight);
    }

    /**
     * Without a preview run the edge is 68 source px (64 + 4). With one, a 1920x1080 preview gives
     * ceil(64 * 1920 / 1280) = 96, max(64, 96) + 4 = 100, which is then multiplied by
     * previewScale() and never drops below dp(64).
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
     * The minimum edge as a fraction of the capture area, capped at 1. An empty area yields 1,
     * meaning the full area.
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
     * While a snapshot is shown, the region it was taken with is mapped instead of the editable
     * one.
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
        int left = Math.round(area.left);
        int top = Math.round(area.top);
        // Rounding could give zero or a negative size, so each side is kept at 1 px or more.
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

    /**
     * Image bounds come in the snapshot view's coordinates and are shifted into this view's
     * coordinates. They are empty when there is no snapshot or no capture area.
     */
    private RectF getSnapshotImageBounds() {
        if (snapshotBitmap == null || maxCaptureArea.isEmpty()) return new RectF();
        RectF bounds = snapshotView.imageBounds();
        bounds.offset(snapshotView.getLeft(), snapshotView.getTop());
        return bounds;
    }

    private RectF getSnapshotClipBounds() {
        return new RectF(snapshotView.getLeft(), snapshotView.getTop(),
                snapshotView.getRight(), snapshotView.getBottom());
    }

    /**
     * Shows the hint at most once per request, and only over a ready live preview. The scene epoch
     * is captured so that callbacks posted for an earlier scene do nothing.
     */
    private void maybeShowRegionTutorial() {
        CameraRun run = current;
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
        // The hint dismisses itself after 2000 ms and notifies the listener.
        main.postDelayed(regionTutorialTimer, 2000L);
        // The animated hint runs only while system animations are enabled.
        if (tutorialMotionEnabled()) {
            // Redraws about every 16 ms. It stops on its own once the hint is gone, the view is
            // hidden or detached, animations are turned off, or 2000 ms have passed.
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

    /**
     * On API 26+ the platform flag is used. Older versions read the global animator scale, where 0
     * means off. Any failure counts as disabled.
     */
    private boolean tutorialMotionEnabled() {
        try {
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
        // Captured before the flags are cleared, so the listener is told only when a hint was
        // actually requested or shown.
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
        if (shutterButton == null || introButton == null) return;
        unplacedButton.setVisibility(View.VISIBLE);
        unplacedButton.setEnabled(unplacedTextCount > 0);
        unplacedButton.setTextColor(unplacedTextCount > 0 ? 0xffffffff : 0xffaaaaaa);
        shutterButton.setText("");
        shutterButton.setContentDescription(ui(
                snapshotBitmap != null ? "重拍，返回相机预览" :
                        captureInProgress ? "正在固定照片" : "拍照并翻译，介绍一次",
                snapshotBitmap != null ? "Переснять и вернуться к камере" :
                        captureInProgress ? "Обработка снимка" : "Сфотографировать и перевести"));
        // During a capture the shutter stays usable only as the retake action for a shown
        // snapshot.
        shutterButton.setEnabled(!captureInProgress || snapshotBitmap != null);
        importButton.setEnabled(!captureInProgress);
        importButton.setContentDescription(ui("上传图片，从相册选择",
                "Загрузить фото из галереи"));

        boolean showIntroduction = snapshotBitmap != null && !permanentlyClosed;
        // A busy intro stays clickable even without an available action, because tapping it stops
        // playback.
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
        attached = true;
        restoreVisibleScene();
    }

    @Override protected void onDetachedFromWindow() {
        // Cleared before hiding, so the tutorial frame loop and registerDisplay already see the
        // view as detached.
        attached = false;
        hideScene();
        super.onDetachedFromWindow();
    }

    @Override protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (texture == null) return;
        if (visibility != View.VISIBLE) hideScene();
        else restoreVisibleScene();
    }

    @Override protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Recorded before the texture check so the flag stays current even when the rest is
        // skipped.
        windowVisible = visibility == View.VISIBLE;
        if (texture == null) return;
        if (!windowVisible) hideScene();
        else restoreVisibleScene();
    }

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A region drag in progress is abandoned because the geometry it refers to is about to
        // change.
        if (roiOverlay != null) roiOverlay.cancelGesture();
        updateInsets();
        refreshTransform(true);
    }

    /** Stops the camera run and display updates while the scene is hidden. */
    private void hideScene() {
        lastSkipReason = "scene_hidden";
        unregisterDisplay();
        invalidateScene(true);
        stopRun();
    }

    /**
     * Resumes the scene only when it is attached, wanted, not closed and visible.
     */
    private void restoreVisibleScene() {
        // Requires the stored flag as well as the live window visibility, since either can be out
        // of date.
        if (attached && desiredActive && !permanentlyClosed && windowVisible && isShown() &&
                getWindowVisibility() == View.VISIBLE) {
            registerDisplay();
            consumeImportedPhoto();
            maybeOpen();
        }
    }

    /**
     * Runs inline on the main thread. From any other thread the action is posted to it.
     */
    private void onMain(Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) action.run();
        else main.post(action);
    }

    private void registerDisplay() {
        // Registers at most once, and only while attached and visible. Callbacks are delivered on
        // the main handler.
        if (displayRegistered || !attached || !windowVisible || !isShown() || getWindowVisibility() != View.VISIBLE) return;
        DisplayManager display = (DisplayManager) getContext().getSystemService(Context.DISPLAY_SERVICE);
        if (display != null) {
            display.registerDisplayListener(displayListener, main);
            displayRegistered = true;
        }
    }

    private void unregisterDisplay() {
        if (!displayRegistered) return;
        DisplayManager display = (DisplayManager) getContext().getSystemService(Context.DISPLAY_SERVICE);
        if (display != null) display.unregisterDisplayListener(displayListener);
        // Cleared even when the service is unavailable, so a later register can try again.
        displayRegistered = false;
    }

    private void cancelSessionTimer() {
        if (sessionTimer != null) { main.removeCallbacks(sessionTimer); sessionTimer = null; }
    }

}
