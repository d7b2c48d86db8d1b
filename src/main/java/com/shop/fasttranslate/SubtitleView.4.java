package com.shop.fasttranslate;

import android.animation.ValueAnimator;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.StaticLayout;
import android.util.LruCache;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class SubtitleView extends View {

    public enum CaptureState { PAUSED, CONNECTING, LISTENING, DRAINING }

    public enum CaptureMode { CONTINUOUS, HOLD_TO_TALK }

    private boolean reportedBrowsingHistory;
    private boolean dragged;
    private OnReadAloudListener readAloudListener;
    private OnFacingModeListener facingModeListener;
    private OnFacingLayoutListener facingLayoutListener;
    private OnHistoryModeListener historyModeListener;
    private OnContinuationModeListener continuationModeListener;
    private OnTranslationRouteListener translationRouteListener;
    private OnBenchmarkRoomListener benchmarkRoomListener;
    private OnManualTranslationListener manualTranslationListener;
    private OnFacingDragHintListener facingDragHintListener;
    private OnCaptureControlListener captureControlListener;
    private OnCameraListener cameraListener;
    private CaptureMode captureMode = CaptureMode.HOLD_TO_TALK;
    private CaptureState captureState = CaptureState.PAUSED;
    private boolean roomActive;
    private boolean roomDisconnected;
    private boolean holdingCapture;
    private boolean holdDraftPending;
    private String holdDraftText = "";
    private final Runnable holdOverlayTick = new Runnable() {
        @Override
        public void run() {
            // Repaints every 200 ms while holding. The tick stops re-posting itself once the hold
            // ends.
            if (holdingCapture) {
                invalidate();
                postDelayed(this, 200L);
            }
        }
    };
    private final Handler captureGestureHandler = new Handler(Looper.getMainLooper());
    private final Runnable benchmarkLongPress = () -> {};
    private float bottomPadding;
    private boolean cameraPresentation;
    private boolean cameraPressCandidate;
    private boolean continuousPressCandidate;
    private boolean directTranslationEnabled;
    private boolean emptyPromptSuppressed;
    private boolean facingMode;
    private int footerInsetLeft;
    private int footerInsetRight;
    private float footerStatusHeight;
    private boolean frameHasTextMotion;
    private boolean historyPressCandidate;
    private long holdLevelAt;
    private boolean holdLevelFrameScheduled;
    private float holdLevelSmoothed;
    private int insetBottom;
    private StaticLayout issueLayout;
    private boolean manualPressCandidate;
    private boolean meetingPressCandidate;
    private boolean nextParagraphPending;
    private float scrollPosition;
    private final RectF[] immersiveBounds = {new RectF(), new RectF(), new RectF(), new RectF()};
    private final ArrayList<Entry> entries = new ArrayList<>();
    private final ArrayList<Group> groups = new ArrayList<>();
    private final Set<Long> capacityStarts = new HashSet<>();
    private final Map<String, Float> carriedFontSizes = new HashMap<>();
    /**
     * Each cache keeps at most 128 entries. All three are emptied when the continuation setting
     * changes.
     */
    private final LruCache<String, GroupLayout> layoutCache = new LruCache<>(128);
    private final LruCache<String, List<BilingualPagination.Page>> pageCache = new LruCache<>(128);
    private final LruCache<String, Boolean> continuationFitCache = new LruCache<>(128);
    private final RectF continuousCaptureBounds = new RectF();
    private final RectF holdCaptureBounds = new RectF();
    private final RectF holdAudioBounds = new RectF();
    private final RectF assistantAvatarBounds = new RectF();
    private String issue = "";
    private String issueScope = "";
    private String realtimeSessionStatus = "";
    private final float[] holdLevels = new float[14];
    private final Runnable holdLevelFrame = () -> advanceHoldLevelFrame();
    private final Runnable holdLevelDecay = () -> decayHoldAudioLevel();
    private boolean continuationEnabled = false;
    private boolean textAnimationsEnabled = false;
    private boolean systemMotionAllowed = true;
    private long motionTimeOverride = -1L;
    private final SiriWaveform siriWaveform;
    private final HoldGestureOverlay holdGestureOverlay;

    public interface OnReadAloudListener {
        void onReadAloud(String source, String target, boolean flag);
    }

    public interface OnFacingModeListener {
        void onFacingModeChanged(boolean facing);
    }

    public interface OnFacingLayoutListener {
        void onFacingLayoutChanged(float position, boolean settled);
    }

    public interface OnFacingDragHintListener {
        void onFacingDragHintSeen();
    }

    public interface OnHistoryModeListener {
        void onHistoryModeChanged(boolean browsing);
    }

    public interface OnContinuationModeListener {
        void onContinuationModeChanged(boolean enabled);
    }

    public interface OnTranslationRouteListener {
        void onTranslationRouteChanged(boolean direct);
    }

    public interface OnBenchmarkRoomListener {
        void onConnectBenchmarkRoom();
    }

    public interface OnManualTranslationListener {
        void onManualTranslationRequested();
    }

    public interface OnCameraListener {
        void onCameraRequested();
    }

    public interface OnCaptureControlListener {
        void onCaptureModeChanged(CaptureMode mode);
        void onHoldStart();
        void onHoldRelease();
        /**
         * Listeners that do not handle edit treat it as a cancel.
         */
        default void onHoldEdit() { onHoldCancel(); }
        void onHoldCancel();
        void onContinuousToggle();
    }

    // Honors the system animator setting; defaults to allowing motion if it can't be read.
    private boolean readSystemMotionPreference() {
        try {
            if (Build.VERSION.SDK_INT >= 26) {
                return ValueAnimator.areAnimatorsEnabled();
            }
            // Before API 26 the global animator duration scale is read. A scale of 0 means
            // animations are off.
            return Settings.Global.getFloat(getContext().getContentResolver(), "animator_duration_scale", 1.0f) > 0.0f;
        } catch (RuntimeException e) {
            return true;
        }
    }

    private void settleTextModels() {
        for (Entry entry : entries) {
            entry.sourceMotion.settle();
            entry.targetMotion.settle();
        }
        frameHasTextMotion = false;
    }

    public void showIssue(String text) {
        // Clears the scope so that clearScopedIssue cannot remove an unscoped issue.
        issueScope = "";
        issue = clean(text);
        issueLayout = null;
        updateAccessibility();
        invalidate();
    }

    public void clearIssue() {
        issueScope = "";
        issue = "";
        issueLayout = null;
        updateAccessibility();
        invalidate();
    }

    public void showScopedIssue(String scope, String text) {
        issueScope = scope == null ? "" : scope;
        issue = clean(text);
        issueLayout = null;
        updateAccessibility();
        invalidate();
    }

    public void clearScopedIssue(String scope) {
        // A null or empty scope never clears anything, so unscoped issues can only be removed by
        // clearIssue.
        if (scope != null && !scope.isEmpty() && scope.equals(issueScope)) {
            clearIssue();
        }
    }

    public void setRoomDisconnected(boolean disconnected) {
        // Disconnected is only shown while a room is active. Setting it without a room stores
        // false.
        boolean value = roomActive && disconnected;
        if (roomDisconnected == value) {
            return;
        }
        roomDisconnected = value;
        updateAccessibility();
        invalidate();
    }

    private String roomButtonLabel() {
        String chinese;
        String russian;
        if (roomActive) {
            if (roomDisconnected) {
                chinese = "\u91cd\u8fde";
                russian = "\u041f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u044c";
            } else {
                chinese = "\u623f\u95f4";
                russian = "\u041a\u043e\u043c\u043d\u0430\u0442\u0430";
            }
        } else {
            chinese = "\u9080\u8bf7";
            russian = "\u041f\u0440\u0438\u0433\u043b\u0430\u0441\u0438\u0442\u044c";
        }
        return ui(chinese, russian);
    }

    public void setOnReadAloudListener(OnReadAloudListener listener) {
        readAloudListener = listener;
    }

    public void setOnFacingModeListener(OnFacingModeListener listener) {
        facingModeListener = listener;
    }

    public void setOnFacingLayoutListener(OnFacingLayoutListener listener) {
        facingLayoutListener = listener;
    }

    public void setOnFacingDragHintListener(OnFacingDragHintListener listener) {
        facingDragHintListener = listener;
    }

    public void setOnHistoryModeListener(OnHistoryModeListener listener) {
        historyModeListener = listener;
    }

    public void setOnContinuationModeListener(OnContinuationModeListener listener) {
        continuationModeListener = listener;
    }

    public void setOnTranslationRouteListener(OnTranslationRouteListener listener) {
        translationRouteListener = listener;
    }

    // The benchmark room entry point is disabled; any listener is discarded.
    public void setOnBenchmarkRoomListener(OnBenchmarkRoomListener listener) {
        benchmarkRoomListener = null;
    }

    public void setOnManualTranslationListener(OnManualTranslationListener listener) {
        manualTranslationListener = listener;
        updateAccessibility();
        invalidate();
    }

    public void setEmptyPromptSuppressed(boolean suppressed) {
        if (emptyPromptSuppressed == suppressed) {
            return;
        }
        emptyPromptSuppressed = suppressed;
        updateAccessibility();
        invalidate();
    }

    public void setOnCameraListener(OnCameraListener listener) {
        cameraListener = listener;
        updateAccessibility();
        invalidate();
    }

    public boolean isCameraPresentation() { return cameraPresentation; }

    public boolean isCameraShowingCaptions() { return false; }

    public int getFooterReservedHeight() {
        // Camera presentation reserves no footer. For example, bottomPadding 47.2 with insetBottom
        // 24 gives 48 + 24 = 72.
        return cameraPresentation ? 0 : (int) Math.ceil(bottomPadding) + insetBottom;
    }

    public RectF getAssistantAvatarBounds() {
        // Lays out the footer first so the bounds are current. It returns a copy so callers cannot
        // move the internal rect.
        layoutFooterControls();
        return new RectF(assistantAvatarBounds);
    }

    public void setCameraPresentation(boolean presentation, boolean animate) {
        if (cameraPresentation == presentation) {
            return;
        }
        // In-progress gestures are cancelled and the level reset before the flag flips, so cancel
        // callbacks see the old presentation.
        pauseFacingDragHint();
        cancelFacingDividerTouch();
        cancelHoldCapture();
        resetHoldAudioLevel();
        cameraPresentation = presentation;
        if (presentation) {
            cancelLiveIconFrame();
            stopFacingSwapAnimation();
        }
        setFocusable(!presentation);
        setClickable(!presentation);
        // 2 and 1 are View.IMPORTANT_FOR_ACCESSIBILITY_NO and _YES. The background is transparent
        // (0) in camera presentation and opaque white (-1) otherwise.
        setImportantForAccessibility(presentation ? 2 : 1);
        setBackgroundColor(presentation ? 0 : -1);
        updateViewport();
    }

    private boolean requestCamera() {
        if (isEnabled() && cameraListener != null) {
            cancelHoldCapture();
            cameraListener.onCameraRequested();
            return true;
        }
        return false;
    }

    private boolean requestManualTranslation() {
        if (isEnabled() && manualTranslationListener != null) {
            cancelHoldCapture();
            manualTranslationListener.onManualTranslationRequested();
            return true;
        }
        return false;
    }

    void setHoldDraftText(String text) {
        holdDraftText = text == null ? "" : text;
        // The overlay gets the transcript even when not holding. Redraw is requested only while
        // holding.
        holdGestureOverlay.transcript(holdDraftText, canAnimateHoldText(), android.os.SystemClock.uptimeMillis());
        if (holdingCapture) {
            invalidate();
        }
    }

    private boolean canAnimateHoldText() {
        // A time override allows text animation even when the window is not visible.
        return textAnimationsEnabled
            && systemMotionAllowed
            && (motionTimeOverride >= 0L || getWindowVisibility() == VISIBLE);
    }

    void setHoldDraftPending(boolean pending) {
        holdDraftPending = pending;
    }

    void rejectHoldPress() {
        holdingCapture = false;
        holdGestureOverlay.end();
        removeCallbacks(holdOverlayTick);
        resetHoldAudioLevel();
        updateAccessibility();
        invalidate();
    }

    void completeHoldForEdit() {
        if (!holdingCapture) {
            return;
        }
        // Simulates a drag far past the edit threshold so the overlay resolves to the edit choice.
        holdGestureOverlay.move(getWidth() * 3, 0f, 0f, getWidth());
        // Not a cancel, so the choice comes from the overlay. That holds only when the draft
        // gesture is available; otherwise the hold is sent.
        finishHoldCapture(false);
    }

    public void setOnCaptureControlListener(OnCaptureControlListener listener) {
        // A different listener first gets the current hold cancelled, so the old listener sees
        // onHoldCancel before it is replaced.
        if (captureControlListener != listener) {
            cancelHoldCapture();
        }
        captureControlListener = listener;
    }

    public CaptureMode getCaptureMode() { return captureMode; }
    public CaptureState getCaptureState() { return captureState; }

    public void setRealtimeSessionStatus(String status) {
        if (status == null) {
            status = "";
        }
        // Status text is capped at 80 chars. Null becomes empty.
        if (status.length() > 80) {
            status = status.substring(0, 80);
        }
        if (status.equals(realtimeSessionStatus)) {
            return;
        }
        realtimeSessionStatus = status;
        // Only the continuous capture control shows this text. If it has not been laid out,
        // nothing is redrawn.
        if (!continuousCaptureBounds.isEmpty()) {
            invalidate((int) continuousCaptureBounds.left, (int) continuousCaptureBounds.top,
                (int) Math.ceil(continuousCaptureBounds.right), (int) Math.ceil(continuousCaptureBounds.bottom));
        }
    }

    public boolean isHoldingCapture() { return holdingCapture; }

    public void setCaptureMode(CaptureMode mode) {
        // The hold is cancelled while the old mode is still set, so the listener is told before
        // the mode changes.
        if (mode == null || captureMode == mode) return;
        cancelHoldCapture();
        resetHoldAudioLevel();
        captureMode = mode;
        if (!continuousCaptureActive()) cancelLiveIconFrame();
        updateViewport();
        updateAccessibility();
        invalidate();
    }

    public void setCaptureState(CaptureState state) {
        if (state == null || captureState == state) return;
        // The toolbar state is read before the change, so the viewport is recomputed only when the
        // change flips it.
        boolean oldToolbar = immersiveToolbar();
        resetHoldAudioLevel();
        captureState = state;
        if (!continuousCaptureActive()) cancelLiveIconFrame();
        if (oldToolbar != immersiveToolbar()) updateViewport();
        updateAccessibility();
        invalidate();
    }

    public void cancelHoldCapture() {
        continuousPressCandidate = false;
        manualPressCandidate = false;
        cameraPressCandidate = false;
        historyPressCandidate = false;
        meetingPressCandidate = false;
        if (captureGestureHandler != null && benchmarkLongPress != null) {
            captureGestureHandler.removeCallbacks(benchmarkLongPress);
        }
        // cancelHoldCapture clears every pending press candidate first. This call is a no-op when
        // no hold is active.
        finishHoldCapture(true);
    }

    private boolean selectCaptureMode(CaptureMode mode) {
        // Returns false and does not notify the listener when the mode is unchanged.
        if (captureMode == mode) return false;
        setCaptureMode(mode);
        if (captureControlListener != null) {
            try {
                captureControlListener.onCaptureModeChanged(mode);
            } catch (RuntimeException ignored) {
            }
        }
        return true;
    }

    private void toggleContinuousCapture() {
        // Switches to CONTINUOUS first, so the toggle always acts on continuous capture.
        selectCaptureMode(CaptureMode.CONTINUOUS);
        if (captureControlListener != null) {
            try {
                captureControlListener.onContinuousToggle();
            } catch (RuntimeException ignored) {
            }
        }
    }

    private void beginHoldCapture() {
        if (cameraPresentation || captureMode != CaptureMode.HOLD_TO_TALK || holdingCapture) return;
        if (captureControlListener == null) return;
        resetHoldAudioLevel();
        holdingCapture = true;
        holdDraftText = "";
        if (holdDraftGestureAvailable()) {
            holdGestureOverlay.begin(android.os.SystemClock.uptimeMillis());
            removeCallbacks(holdOverlayTick);
            postDelayed(holdOverlayTick, 200L);
        }
        updateAccessibility();
        invalidate();
        try {
            captureControlListener.onHoldStart();
        } catch (RuntimeException e) {
            finishHoldCapture(true);
        }
        // Re-checked because onHoldStart may end the hold, for example through rejectHoldPress.
        // Haptics fire only for a press that is still held.
        if (holdingCapture) {
            HoldCaptureHaptics.acceptedPress(this);
        }
    }

    /**
     * No-op when not holding, so repeated cancels are harmless. A cancelled hold always ends as
     * CANCEL. Without the draft gesture, a release always ends as SEND.
     */
    private void finishHoldCapture(boolean cancelled) {
        if (!holdingCapture) return;
        HoldGesturePolicy.Choice choice = cancelled ? HoldGesturePolicy.Choice.CANCEL
            : (holdDraftGestureAvailable() ? holdGestureOverlay.choice() : HoldGesturePolicy.Choice.SEND);
        holdGestureOverlay.end();
        removeCallbacks(holdOverlayTick);
        // Cleared before the listener runs, so a re-entrant cancel or finish from the callback
        // returns early.
        holdingCapture = false;
        resetHoldAudioLevel();
        updateAccessibility();
        invalidate();
        if (captureControlListener != null) {
            try {
                if (choice == HoldGesturePolicy.Choice.CANCEL) captureControlListener.onHoldCancel();
                else if (choice == HoldGesturePolicy.Choice.EDIT) captureControlListener.onHoldEdit();
                else captureControlListener.onHoldRelease();
            } catch (RuntimeException ignored) {
            }
        }
    }

    public void setHoldAudioLevel(float level) {
        setCaptureAudioLevel(level);
    }

    public void setCaptureAudioLevel(float level) {
        // Levels are dropped unless capture is listening and the view is actually on screen. This
        // keeps frame work from piling up while hidden.
        if (!audioLevelCaptureActive() || !isAttachedToWindow()
                || !isShown() || getWindowVisibility() != VISIBLE) {
            return;
        }
        holdLevelSmoothed = HoldWaveResponse.accept(holdLevels, holdLevelSmoothed, level);
        holdLevelAt = SystemClock.uptimeMillis();
        // Each new level pushes the decay back by 160 ms, so the waveform clears only after input
        // stops.
        captureGestureHandler.removeCallbacks(holdLevelDecay);
        captureGestureHandler.postDelayed(holdLevelDecay, 160L);
        invalidateHoldAudioBand();
        scheduleHoldLevelFrame();
    }

    private boolean audioLevelCaptureActive() {
        return !cameraPresentation && captureState == CaptureState.LISTENING
            && (holdingCapture || captureMode == CaptureMode.CONTINUOUS);
    }

    private RectF audioLevelAnchor() {
        return immersiveToolbar() ? immersiveBounds[0]
            : (captureMode == CaptureMode.CONTINUOUS ? continuousCaptureBounds : holdCaptureBounds);
    }

    private void resetHoldAudioLevel() {
        captureGestureHandler.removeCallbacks(holdLevelDecay);
        cancelHoldLevelFrame();
        Arrays.fill(holdLevels, 0f);
        holdLevelSmoothed = 0f;
        holdLevelAt = 0L;
        if (siriWaveform != null) {
            siriWaveform.reset();
        }
        holdAudioBounds.setEmpty();
    }

    private void invalidateHoldAudioBand() {
        if (facingMode && !cameraPresentation) {
            layoutAudioLevelBounds();
        }
        if (!holdAudioBounds.isEmpty()) {
            // Floor, ceil and a one-pixel margin cover partially covered pixels at the band's
            // edges.
            invalidate((int) Math.floor(holdAudioBounds.left) - 1,
                (int) Math.floor(holdAudioBounds.top) - 1,
                (int) Math.ceil(holdAudioBounds.right) + 1,
                (int) Math.ceil(holdAudioBounds.bottom) + 1);
            return;
        }
        RectF anchor = audioLevelAnchor();
        // Fallback when the band has no bounds yet: a strip of footerStatusHeight directly above
        // the anchor, inside the footer insets.
        if (!anchor.isEmpty()) {
            invalidate(footerInsetLeft, (int) Math.floor(anchor.top - footerStatusHeight),
                (int) Math.ceil(getWidth() - footerInsetRight), (int) Math.ceil(anchor.top));
        }
    }

    private void cancelHoldLevelFrame() {
        removeCallbacks(holdLevelFrame);
        holdLevelFrameScheduled = false;
    }

    private void scheduleHoldLevelFrame() {
        // Stops the per-frame loop once the smoothed level is below 0.015 and the wave is no
        // longer transitioning. A new level restarts it.
        if (holdLevelFrameScheduled || !systemMotionAllowed || !audioLevelCaptureActive()
                || !isAttachedToWindow() || !isShown() || getWindowVisibility() != VISIBLE
                || (holdLevelSmoothed < 0.015f && !HoldWaveResponse.transitioning(
                    holdLevels, SystemClock.uptimeMillis() - holdLevelAt))) {
            return;
        }
        holdLevelFrameScheduled = true;
        postOnAnimation(holdLevelFrame);
    }

    private void advanceHoldLevelFrame() {
        // Cleared first so scheduleHoldLevelFrame can post the next frame.
        holdLevelFrameScheduled = false;
        if (!audioLevelCaptureActive()) {
            return;
        }
        invalidateHoldAudioBand();
        scheduleHoldLevelFrame();
    }

    private void decayHoldAudioLevel() {
        if (!audioLevelCaptureActive()
                || SystemClock.uptimeMillis() - holdLevelAt < 160L) return;
        cancelHoldLevelFrame();
        Arrays.fill(holdLevels, 0f);
        holdLevelSmoothed = 0f;
        if (siriWaveform != null) {
            siriWaveform.reset();
        }
        invalidateHoldAudioBand();
    }

    public boolean isDirectTranslationEnabled() { return directTranslationEnabled; }

    public void setDirectTranslationEnabled(boolean enabled) {
        if (directTranslationEnabled == enabled) {
            return;
        }
        directTranslationEnabled = enabled;
        updateAccessibility();
        invalidate();
        if (translationRouteListener != null) {
            // The route change stays applied even if the listener throws.
            try {
                translationRouteListener.onTranslationRouteChanged(enabled);
            } catch (RuntimeException ignored) {
            }
        }
    }

    public void startNewParagraph() {
        // Only sets a flag. No redraw is requested here.
        nextParagraphPending = true;
    }

    public boolean isContinuationEnabled() { return continuationEnabled; }

    public void setContinuationEnabled(boolean enabled) {
        if (continuationEnabled == enabled) {
            return;
        }
        // Computed before any state changes. The view keeps following the newest text if it
        // already was, or if the user has neither browsed history nor dragged.
        boolean targetFollowing = following || !reportedBrowsingHistory && !dragged;
        boolean browsingBeforeReflow = reportedBrowsingHistory;
        // The anchor is recorded only while browsing history. It is identified by the last
        // member's entry id and part index, because the groups are rebuilt by reflow() and old
        // Group objects cannot be matched afterwards.
        Group preferred = browsingBeforeReflow ? nearest() : null;
        long preferredEntry = preferred == null || preferred.members.isEmpty()
            ? Long.MIN_VALUE
            : preferred.members.get(preferred.members.size() - 1).id;
        int preferredPart = preferred == null || preferred.partIndices.isEmpty()
            ? 0
            : preferred.partIndices.get(preferred.partIndices.size() - 1);
        continuationEnabled = enabled;
        // Every cached layout, page and fit result depends on the continuation setting, so all of
        // them are dropped. Group font sizes are reset to 0 so that reflow() computes them again.
        stopMotion();
        capacityStarts.clear();
        carriedFontSizes.clear();
        layoutCache.evictAll();
        pageCache.evictAll();
        continuationFitCache.evictAll();
        for (Group group : groups) {
            group.fontSize = 0f;
        }
        following = targetFollowing;
        reflow();
        // Only when not following. A following view is placed by reflow() itself.
        if (!targetFollowing && preferredEntry != Long.MIN_VALUE) {
            // Keep the part the reader was looking at centered after the layout changes.
            Group anchor = null;
            // The break only exits the inner loop. If more than one group holds the same entry and
            // part, the last of those groups becomes the anchor.
            for (Group group : groups) {
                for (int index = 0; index < group.members.size(); index++) {
                    if (group.members.get(index).id == preferredEntry
                            && group.partIndices.get(index) == preferredPart) {
                        anchor = group;
                        break;
                    }
                }
            }
            if (anchor != null) {
                // Centers the anchor group in the visible area. For example, top 1000, height 200
                // and viewport 800 give 1000 + 100 - 400 = 700, and then clamp limits it to the
                // scroll range.
                scrollPosition = clamp(anchor.top + anchor.height / 2f
                    - (facingMode ? panelViewportHeight() : usableHeight()) / 2f);
            }
            updateAccessibility();
            invalidate();
        }
        // The listener runs after the view is fully updated. Its exceptions are swallowed so the
        // new mode stays applied.
        if (continuationModeListener != null) {
            try {
                continuationModeListener.onContinuationModeChanged(enabled);
            } catch (RuntimeException ignored) {
            }
        }
    }

    public boolean isFacingMode() { return facingMode; }
    public boolean isFacingDragHintSeen() { return facingDragHintSeen; }
}
