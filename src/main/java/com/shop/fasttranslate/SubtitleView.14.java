package com.shop.fasttranslate;

import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.OverScroller;

import java.util.ArrayList;

public final class SubtitleView extends View {

    private float appHeaderBottom;
    private boolean benchmarkLongPressHandled;
    private float bottomPadding;
    private boolean cameraPassthroughTouch;
    private boolean cameraPresentation;
    private boolean cameraPressCandidate;
    private float captureDownX;
    private float captureDownY;
    private boolean captureTouchActive;
    private long connectionStartedAt;
    private boolean continuousPressCandidate;
    private boolean dividerDownOnControl;
    private float dividerDownX;
    private float dividerDownY;
    private int dividerDragDirection;
    private boolean dividerDragging;
    private boolean dividerGestureCancelled;
    private float dividerLastDragY;
    private float dividerStartSplit;
    private boolean dividerTouchActive;
    private boolean dragged;
    private boolean facingLanguagesSwapped;
    private OnFacingLayoutListener facingLayoutListener;
    private boolean facingMode;
    private OnFacingModeListener facingModeListener;
    private boolean flinging;
    private boolean followingBeforeTouch;
    private float headerGap;
    private float headerHeight;
    private boolean historyPressCandidate;
    private Runnable historyRequestedListener;
    private boolean holdDraftPending;
    private boolean holdingCapture;
    private int insetBottom;
    private int insetTop;
    private boolean manualPressCandidate;
    private Runnable meetingModeListener;
    private boolean meetingPressCandidate;
    private Runnable messagesRequested;
    private float scrollPosition;
    private boolean selectionFromTop;
    private float topPadding;
    private float totalHeight;
    private final ArrayList<MediaHit> mediaHits = new ArrayList<>();
    private final ArrayList<VoiceHit> voiceHits = new ArrayList<>();
    private final ArrayList<CopyHit> copyHits = new ArrayList<>();
    private String selectedGroupKey = "";
    private final RectF facingDividerBounds = new RectF();
    private final RectF facingSwapBounds = new RectF();
    private final RectF continuousCaptureBounds = new RectF();
    private final RectF holdCaptureBounds = new RectF();
    private final RectF manualTranslationBounds = new RectF();
    private final RectF cameraBounds = new RectF();
    private final RectF historyButtonBounds = new RectF();
    private final RectF meetingButtonBounds = new RectF();
    private boolean following = true;
    private float facingSplitFraction = 0.5f;
    private int dividerPointerId = -1;
    private int capturePointerId = -1;
    private final Handler captureGestureHandler = new Handler(Looper.getMainLooper());
    private final Runnable benchmarkLongPress = () -> {};
    private final HoldGestureOverlay holdGestureOverlay;
    private final OverScroller scroller;
    private final GestureDetector gestures;

    public enum CaptureMode {
        CONTINUOUS,
        HOLD_TO_TALK
    }

    private static final class Group {
        final long id;
        final int part;
        final String key;
        final String language;
        final ArrayList<Entry> members = new ArrayList<>();
        final ArrayList<BilingualPagination.Page> parts = new ArrayList<>();
        final ArrayList<Integer> partIndices = new ArrayList<>();
        final ArrayList<MotionSlice> originalSlices = new ArrayList<>();
        final ArrayList<MotionSlice> targetSlices = new ArrayList<>();
        String original = "";
        String translation = "";
        StaticLayout originalLayout;
        StaticLayout translationLayout;
        TextPaint originalPaint;
        TextPaint translationPaint;
        float top;
        float height;
        float textTop;
        float translationTop;
        float separatorTop;
        float fontSize;
        boolean overfull;

        Group(long id, int part, String language) {
            this.id = id;
            this.part = part;
            // Key format "id:part". clearFacingSelectionFor relies on this prefix.
            this.key = id + ":" + part;
            this.language = language;
        }
    }

    private static final class MediaHit {
        final long id;
        final int action;
        final RectF bounds;
        final boolean active;
        String groupKey;

        MediaHit(long id, int action, RectF bounds, boolean active) {
            this.id = id;
            this.action = action;
            this.bounds = bounds;
            this.active = active;
        }
    }

    private static final class VoiceHit {
        final Group group;
        final RectF bounds;
        final String text;
        final String language;

        VoiceHit(Group group, RectF bounds, String text, String language) {
            this.group = group;
            this.bounds = bounds;
            this.text = text;
            this.language = language;
        }
    }

    private static final class CopyHit {
        final RectF bounds;
        final String text;

        CopyHit(RectF bounds, String text) {
            this.bounds = bounds;
            this.text = text;
        }
    }

    private void selectFacingGroup(Group group, boolean original, boolean moved) {
        Group previous = groupByKey(selectedGroupKey);
        // Tapping the selected group again, without moving or from the other panel, only restarts
        // the connection animation. Layout and scroll stay as they are.
        if (group == previous && (!moved || selectionFromTop != original)) {
            startFacingConnection(original);
            invalidate();
            return;
        }

        // Centre taken before refitting. After the refit the scroll moves by the same amount the
        // centre moved. Example: centre 500 before, 560 after, so the scroll grows by 60.
        float anchor = group.top + group.height / 2f;
        if (group == previous) {
            clearFacingSelection();
            fit(group);
        } else {
            selectedGroupKey = group.key;
            startFacingConnection(original);
            if (previous != null) {
                fit(previous);
            }
            fit(group);
        }
        positionGroups();
        scrollPosition = following || followingBeforeTouch
                ? maxPosition()
                : clamp(scrollPosition + (group.top + group.height / 2f) - anchor);

        // When not following, the selected group's centre is brought into the smaller of the two
        // panel viewports if it lies outside it.
        if (!following && !followingBeforeTouch && !selectedGroupKey.isEmpty()) {
            float topViewport = panelViewportHeight(facingPanelBounds(true).height());
            float bottomViewport = panelViewportHeight(facingPanelBounds(false).height());
            float viewport = Math.min(topViewport, bottomViewport);
            float center = group.top + group.height / 2f;
            if (viewport > headerHeight + headerGap) {
                float start = facingPanelScroll(viewport);
                if (center < start || center >= start + viewport) {
                    scrollPosition = clamp(center - panelViewportHeight() + viewport / 2f);
                }
            }
        }

        updateAccessibility();
        invalidate();
    }

    private void startFacingConnection(boolean original) {
        selectionFromTop = original;
        // Zero means no connection animation. It is used when the system motion preference is off.
        connectionStartedAt = readSystemMotionPreference()
                ? motionNow()
                : 0L;
    }

    private void clearFacingSelection() {
        selectedGroupKey = "";
        connectionStartedAt = 0L;
    }

    private void clearFacingSelectionFor(long id) {
        // The ":" in the prefix keeps id 12 from matching the key "123:0".
        if (selectedGroupKey.startsWith(id + ":")) clearFacingSelection();
    }

    private void toggleFacing() {
        // When a messages handler is set, it takes the place of the facing-mode toggle.
        if (messagesRequested != null) {
            messagesRequested.run();
            return;
        }
        boolean value = !facingMode;
        setFacingMode(value);
        if (facingModeListener != null) facingModeListener.onFacingModeChanged(value);
    }

    private void requestCaptureTouchOwnership(boolean owned) {
        ViewParent parent = getParent();
        // Stops parents from stealing the gesture while a control owns it. Passing false hands
        // control back.
        if (parent != null) parent.requestDisallowInterceptTouchEvent(owned);
    }

    private void notifyFacingLayoutChanged() {
        if (facingLayoutListener != null) {
            // A failing listener must not break the touch handling that called it, so runtime
            // exceptions are dropped.
            try {
                facingLayoutListener.onFacingLayoutChanged(facingSplitFraction, facingLanguagesSwapped);
            } catch (RuntimeException ignored) {
            }
        }
    }

    private void swapFacingLanguages() {
        setFacingLanguagesSwapped(!facingLanguagesSwapped);
        startFacingSwapAnimation();
        notifyFacingLayoutChanged();
    }

    /**
     * Settling happens before the listener is notified, so listeners only ever receive the settled
     * fraction.
     */
    private void finishFacingDividerDrag() {
        facingSplitFraction = FacingDividerPolicy.settle(
                facingSplitFraction,
                facingPanelsBottom() - facingPanelsTop(),
                dp(12f)
        );
        markFacingDragHintSeen();
        updateViewport();
        notifyFacingLayoutChanged();
    }

    private void activateFacingDivider() {
        markFacingDragHintSeen();
        // A tap on an already centred divider swaps the languages. Otherwise the tap only
        // re-centres the split, without swapping.
        if (FacingDividerPolicy.centered(facingSplitFraction)) {
            swapFacingLanguages();
            return;
        }
        setFacingSplitFraction(0.5f);
        notifyFacingLayoutChanged();
    }

    private void cancelFacingDividerTouch() {
        dividerDragDirection = 0;
        dividerLastDragY = 0f;
        if (!dividerTouchActive) return;
        // Read before the state is cleared. A drag that is cancelled still settles and reports its
        // split instead of being lost.
        boolean keepSplit = dividerDragging;
        dividerTouchActive = false;
        dividerDragging = false;
        dividerPointerId = MotionEvent.INVALID_POINTER_ID;
        requestCaptureTouchOwnership(false);
        if (keepSplit) {
            finishFacingDividerDrag();
        } else {
            invalidate();
        }
    }

    /**
     * Handles the facing-mode divider gesture. Returns true only while this gesture owns the
     * touch, so the capture controls and scrolling see no events from a divider drag.
     */
    private boolean handleFacingDividerTouch(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            cancelFacingDividerTouch();
            dividerGestureCancelled = false;
            layoutFacingDivider();
            if (!isEnabled() || facingDividerBounds.isEmpty()
                    || !facingDividerBounds.contains(event.getX(), event.getY())) {
                return false;
            }
            // Voice buttons block the divider only outside the swap control. A press on the swap
            // control wins even where a voice button overlaps it.
            if (!facingSwapBounds.contains(event.getX(), event.getY())) {
                for (VoiceHit hit : voiceHits) {
                    if (hit.bounds.contains(event.getX(), event.getY())) return false;
                }
            }
            for (MediaHit hit : mediaHits) {
                if (hit.bounds.contains(event.getX(), event.getY())) return false;
            }
            for (CopyHit hit : copyHits) {
                if (hit.bounds.contains(event.getX(), event.getY())) {
                    return false;
                }
            }
            pauseFacingDragHint();
            cancelHoldCapture();
            stopMotion();
            connectionStartedAt = 0L;
            dividerTouchActive = true;
            dividerDragging = false;
            dividerDragDirection = 0;
            // Only the first pointer is tracked. A second finger or losing this pointer ends the
            // gesture further down.
            dividerPointerId = event.getPointerId(0);
            dividerDownX = event.getX();
            dividerDownY = event.getY();
            dividerStartSplit = facingSplitFraction;
            dividerLastDragY = dividerDownY;
            dividerDownOnControl = facingSwapBounds.contains(dividerDownX, dividerDownY);
            requestCaptureTouchOwnership(true);
            invalidate();
            return true;
        }
        // After a gesture was cut short by a second finger, the rest of it is swallowed until UP
        // or CANCEL. That keeps it from reaching the capture controls or scrolling.
        if (dividerGestureCancelled) {
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) dividerGestureCancelled = false;
            return true;
        }
        if (!dividerTouchActive) return false;

        int index = event.findPointerIndex(dividerPointerId);
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_DOWN
                || action == MotionEvent.ACTION_POINTER_UP || index < 0) {
            cancelFacingDividerTouch();
            // ACTION_CANCEL already ends the gesture, so the flag is set only when more events of
            // the same gesture will still arrive.
            dividerGestureCancelled = action != MotionEvent.ACTION_CANCEL
                    && action != MotionEvent.ACTION_UP;
            return true;
        }

        float dx = event.getX(index) - dividerDownX;
        float dy = event.getY(index) - dividerDownY;
        float slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
            // Only vertical movement past the touch slop turns a press into a drag. After that the
            // drag continues even if the finger comes back inside the slop.
            if (Math.abs(dy) > slop) {
                if (!dividerDragging) stopFacingSwapAnimation();
                dividerDragging = true;
            }
            if (dividerDragging) {
                float movement = event.getY(index) - dividerLastDragY;
                if (movement > 0f) dividerDragDirection = 1;
                else if (movement < 0f) dividerDragDirection = -1;
                // Floored at 1 so a collapsed panel area cannot cause a divide by zero.
                float height = Math.max(1f, facingPanelsBottom() - facingPanelsTop());
                float split = dividerStartSplit + dy / height;
                split = Math.max(0f, Math.min(1f, split));
                // Snap the divider to an edge once it is dragged close to it.
                float corridor = Math.min(dp(22f) / height, 0.12f);
                if (split < corridor) split = 0f;
                else if (split > 1f - corridor) split = 1f;
                facingSplitFraction = split;
                // Changing the split changes the panel viewport and so the maximum scroll. The
                // position is re-clamped, or pinned to the end while following.
                scrollPosition = following ? maxPosition() : clamp(scrollPosition);
                invalidate();
            }
            dividerLastDragY = event.getY(index);
        }
        if (action == MotionEvent.ACTION_UP) {
            boolean drag = dividerDragging;
            // A swap tap must start on the swap control, stay within the slop and end on it, and
            // must not have become a drag.
            boolean swapTap = !drag && dividerDownOnControl
                    && dx * dx + dy * dy <= slop * slop
                    && facingSwapBounds.contains(event.getX(index), event.getY(index));
            // Drag state is cleared before the finish call, so the layout listener is notified
            // with the gesture already over.
            dividerTouchActive = false;
            dividerDragging = false;
            dividerDragDirection = 0;
            dividerLastDragY = 0f;
            dividerPointerId = MotionEvent.INVALID_POINTER_ID;
            requestCaptureTouchOwnership(false);
            if (drag) {
                finishFacingDividerDrag();
            } else if (swapTap) {
                activateFacingDivider();
                performClick();
            } else {
                invalidate();
            }
        }
        return true;
    }

    /**
     * Footer controls. When regions overlap, the first match wins in this order: history, meeting,
     * camera, manual, continuous, hold. Hold-to-talk is the only one that acts on DOWN; the rest
     * act on UP.
     */
    private boolean handleCaptureTouch(MotionEvent event) {
        if (immersiveToolbar() && handleImmersiveTouch(event)) return true;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            cancelHoldCapture();
            captureTouchActive = false;
            benchmarkLongPressHandled = false;
            capturePointerId = MotionEvent.INVALID_POINTER_ID;
            layoutFooterControls();
            float x = event.getX();
            float y = event.getY();
            boolean continuous = continuousCaptureBounds.contains(x, y);
            boolean hold = holdCaptureBounds.contains(x, y);
            boolean manual = manualTranslationBounds.contains(x, y);
            boolean camera = cameraBounds.contains(x, y);
            boolean history = historyButtonBounds.contains(x, y);
            boolean meeting = meetingButtonBounds.contains(x, y);
            if (!isEnabled() || (!continuous && !hold && !manual && !camera && !history && !meeting)) return false;
            captureTouchActive = true;
            capturePointerId = event.getPointerId(0);
            captureDownX = x;
            captureDownY = y;
            requestCaptureTouchOwnership(true);
            if (history) {
                historyPressCandidate = true;
            } else if (meeting) {
                meetingPressCandidate = true;
            } else if (camera) {
                cameraPressCandidate = true;
            } else if (manual) {
                manualPressCandidate = true;
            } else if (continuous) {
                continuousPressCandidate = true;
            } else {
                selectCaptureMode(CaptureMode.HOLD_TO_TALK);
                beginHoldCapture();
            }
            return true;
        }
        if (!captureTouchActive) return false;
        // A second finger ends any hold capture but keeps the touch owned. Only the tracked
        // pointer can complete a press.
        if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP) {
            cancelHoldCapture();
            return true;
        }
        int index = event.findPointerIndex(capturePointerId);
        if (action == MotionEvent.ACTION_CANCEL || index < 0) {
            cancelHoldCapture();
            captureTouchActive = false;
            capturePointerId = MotionEvent.INVALID_POINTER_ID;
            requestCaptureTouchOwnership(false);
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            float x = event.getX(index);
            float y = event.getY(index);
            float slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            float dx = x - captureDownX;
            float dy = y - captureDownY;
            // Tap candidates drop out once the finger leaves their button or moves beyond the
            // slop. The continuous button checks only its bounds.
            boolean outside = !manualTranslationBounds.contains(x, y) || dx * dx + dy * dy > slop * slop;
            if (manualPressCandidate && outside) manualPressCandidate = false;
            if (cameraPressCandidate && (!cameraBounds.contains(x, y) || dx * dx + dy * dy > slop * slop)) {
                cameraPressCandidate = false;
            }
            if (historyPressCandidate && (!historyButtonBounds.contains(x, y) || dx * dx + dy * dy > slop * slop)) {
                historyPressCandidate = false;
            }
            if (meetingPressCandidate && (!meetingButtonBounds.contains(x, y) || dx * dx + dy * dy > slop * slop)) {
                meetingPressCandidate = false;
            }
            if (holdingCapture) {
                // Without the draft gesture, sliding off the hold button ends the capture at once.
                // With it, finger movement drives the overlay instead.
                if (!holdDraftGestureAvailable()) {
                    if (!holdCaptureBounds.contains(x, y)) {
                        finishHoldCapture(true);
                    }
                } else {
                    holdGestureOverlay.trackFinger(x, y, captureDownX, captureDownY, slop,
                            getWidth());
                    invalidate();
                }
            }
            if (continuousPressCandidate && !continuousCaptureBounds.contains(x, y)) {
                continuousPressCandidate = false;
                captureGestureHandler.removeCallbacks(benchmarkLongPress);
            }
            return true;
        }
        if (action == MotionEvent.ACTION_UP) {
            // All request flags are computed before the state below is cleared. Each tap must also
            // be shorter than the system long-press timeout.
            boolean toggle = continuousPressCandidate
                    && !benchmarkLongPressHandled
                    && continuousCaptureBounds.contains(event.getX(index), event.getY(index));
            float dx = event.getX(index) - captureDownX;
            float dy = event.getY(index) - captureDownY;
            float slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            boolean requestManual = manualPressCandidate
                    && manualTranslationBounds.contains(event.getX(index), event.getY(index))
                    && dx * dx + dy * dy <= slop * slop
                    && event.getEventTime() - event.getDownTime()
                    < ViewConfiguration.getLongPressTimeout();
            boolean requestCamera = cameraPressCandidate
                    && cameraBounds.contains(event.getX(index), event.getY(index))
                    && dx * dx + dy * dy <= slop * slop
                    && event.getEventTime() - event.getDownTime()
                    < ViewConfiguration.getLongPressTimeout();
            boolean requestHistory = historyPressCandidate
                    && historyButtonBounds.contains(event.getX(index), event.getY(index))
                    && dx * dx + dy * dy <= slop * slop
                    && event.getEventTime() - event.getDownTime()
                    < ViewConfiguration.getLongPressTimeout();
            boolean requestMeeting = meetingPressCandidate
                    && meetingButtonBounds.contains(event.getX(index), event.getY(index))
                    && dx * dx + dy * dy <= slop * slop
                    && event.getEventTime() - event.getDownTime()
                    < ViewConfiguration.getLongPressTimeout();
            if (holdingCapture) {
                holdGestureOverlay.trackFinger(event.getX(index), event.getY(index),
                        captureDownX, captureDownY, slop, getWidth());
            }
            captureGestureHandler.removeCallbacks(benchmarkLongPress);
            continuousPressCandidate = false;
            manualPressCandidate = false;
            cameraPressCandidate = false;
            historyPressCandidate = false;
            meetingPressCandidate = false;
            captureTouchActive = false;
            capturePointerId = MotionEvent.INVALID_POINTER_ID;
            requestCaptureTouchOwnership(false);
            // Passes true only when drafting is unavailable and the finger was released outside
            // the hold button.
            finishHoldCapture(!holdDraftGestureAvailable()
                    && !holdCaptureBounds.contains(event.getX(index), event.getY(index)));
            // Actions run after touch ownership is released and all candidates are reset.
            if (toggle) toggleContinuousCapture();
            if (requestManual) requestManualTranslation();
            if (requestCamera) requestCamera();
            if (requestHistory && historyRequestedListener != null) {
                historyRequestedListener.run();
            }
            if (requestMeeting && meetingModeListener != null) {
                meetingModeListener.run();
            }
            benchmarkLongPressHandled = false;
            performClick();
            return true;
        }
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While a hold draft is pending, every event is consumed and nothing else reacts.
        if (holdDraftPending) return true;
        int action = event.getActionMasked();
        // In camera presentation every touch passes through. A DOWN first drops any divider or
        // capture gesture that was in progress.
        if (cameraPresentation) {
            if (action == MotionEvent.ACTION_DOWN) {
                cancelFacingDividerTouch();
                cancelHoldCapture();
                captureTouchActive = false;
                capturePointerId = MotionEvent.INVALID_POINTER_ID;
                requestCaptureTouchOwnership(false);
            }
            // Kept until the gesture ends, so a gesture that began in camera presentation keeps
            // passing through even if presentation ends midway.
            cameraPassthroughTouch = action != MotionEvent.ACTION_UP
                    && action != MotionEvent.ACTION_CANCEL;
            return false;
        }
        if (handleUiLanguageTouch(event)) return true;
        if (handleMarketTouch(event)) return true;
        if (action == MotionEvent.ACTION_DOWN) {
            cameraPassthroughTouch = false;
        }
        if (cameraPassthroughTouch) {
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                cameraPassthroughTouch = false;
            }
            return false;
        }
        // Order matters: the divider is tried before the footer controls, and both before
        // scrolling.
        if (handleFacingDividerTouch(event)) {
            return true;
        }
        if (handleCaptureTouch(event)) {
            return true;
        }
        boolean handled = gestures.onTouchEvent(event);
        // A touch that neither dragged nor flung restores following and jumps to the end, if
        // following was on when the touch began.
        if ((event.getActionMasked() == MotionEvent.ACTION_UP
                || event.getActionMasked() == MotionEvent.ACTION_CANCEL)
                && !dragged && !flinging && followingBeforeTouch) {
            following = true;
            scrollPosition = maxPosition();
            publishHistoryMode(false);
            updateAccessibility();
            invalidate();
        }
        // Settles after a drag that did not fling, or after any cancel. A fling settles in
        // computeScroll when the scroller stops.
        if ((event.getActionMasked() == MotionEvent.ACTION_UP && dragged && !flinging)
                || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            settle();
        }
        return handled || super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollPosition = clamp(scroller.getCurrY());
            updateAccessibility();
            postInvalidateOnAnimation();
        } else if (flinging) {
            flinging = false;
            settle();
        }
    }

    private void settle() {
        float max = maxPosition();
        // Coming within 20 dp of the end turns following back on. This method never turns it off.
        if (max - scrollPosition < dp(20f)) following = true;
        publishHistoryMode(!following);
        updateAccessibility();
        invalidate();
    }

    private void stopMotion() {
        if (!scroller.isFinished()) scroller.abortAnimation();
        flinging = false;
    }

    private float maxPosition() {
        // In facing mode scroll limits come from the panel viewport, not the whole view. The
        // result is never below 0.
        float usable = facingMode ? panelViewportHeight() : usableHeight();
        return Math.max(0f, totalHeight - usable);
    }

    private float clamp(float value) {
        return Math.max(0f, Math.min(maxPosition(), value));
    }

    private float usableHeight() {
        // At least 1, so later divisions and comparisons never see a zero or negative height.
        return Math.max(1f, contentHeight() - topPadding - bottomPadding);
    }

    private float facingPanelsTop() {
        return Math.max(insetTop, appHeaderBottom);
    }

    private float facingPanelsBottom() {
        // Never above the panels' top, even when the insets exceed the view height.
        return Math.max(facingPanelsTop(), getHeight() - insetBottom - bottomPadding);
    }

    private float facingPanelHeight() {
        // The taller of the two panels. Example: top 100, bottom 900, split 0.25 gives middle 300,
        // panels 200 and 600, so 600.
        return Math.max(1f,
                Math.max(facingUpperBottom() - facingPanelsTop(), facingPanelsBottom() - facingLowerTop()));
    }

    private float facingMiddle() {
        return facingPanelsTop()
                + (facingPanelsBottom() - facingPanelsTop()) * facingSplitFraction;
    }

    private float facingDividerRadius() {
        // Limited to half the panel area so the divider fits in very short layouts.
        return Math.min(dp(11f), (facingPanelsBottom() - facingPanelsTop()) / 2f);
    }

    private float facingDividerIconY() {
        return facingMiddle();
    }

    private float facingUpperBottom() {
        // Keeps the middle within the panel area, so neither panel gets a negative height.
        return Math.max(facingPanelsTop(), facingMiddle());
    }

    private float facingLowerTop() {
        return Math.min(facingPanelsBottom(), facingMiddle());
    }

}
