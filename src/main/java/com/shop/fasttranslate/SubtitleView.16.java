package com.shop.fasttranslate;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.LongSparseArray;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.ArrayList;

public final class SubtitleView extends View {

    public interface OnConversationToolListener { void onConversationTool(String tool); }

    public enum CaptureMode { CONTINUOUS, HOLD_TO_TALK }
    public enum CaptureState { PAUSED, CONNECTING, LISTENING, DRAINING }

    private final RectF nearbyButtonBounds = new RectF();
    private final RectF uiLanguageBounds = new RectF();
    private final MarketCapsuleTicker marketTicker = new MarketCapsuleTicker();
    private boolean following = true;
    private float scrollPosition;
    private float totalHeight;
    private boolean cameraPresentation;
    private boolean facingMode;
    private boolean holdDraftPending;
    private boolean speakerFocusEnabled;
    private boolean facingTutorialGesture;
    private boolean facingLanguagesSwapped;
    private float facingSplitFraction = 0.5f;
    private CaptureMode captureMode = CaptureMode.HOLD_TO_TALK;
    private String realtimeSessionStatus = "";
    private boolean holdingCapture;
    private Runnable uiLanguageRequestedListener;
    private Runnable meetingModeListener;
    private Runnable messagesRequested;
    private Runnable historyRequestedListener;
    private Runnable marketRequestedListener;
    private OnCameraListener cameraListener;
    private OnInviteRoomListener inviteRoomListener;
    private OnSpeakerFocusListener speakerFocusListener;
    private OnManualTranslationListener manualTranslationListener;
    private boolean reportedBrowsingHistory;

    // Custom accessibility actions use ids from 33554433 upward.
    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        // Reported as a ScrollView so services treat the captions as a scroll container; the
        // camera view is reported as a plain View.
        info.setClassName(cameraPresentation ? "android.view.View" : "android.widget.ScrollView");
        boolean facingDualViewport = facingMode;
        // Facing mode measures scrollability against one panel, not the whole usable height. The
        // same viewport decides whether the scroll actions are added below.
        float viewport = facingDualViewport ? panelViewportHeight() : usableHeight();
        info.setScrollable(!cameraPresentation && totalHeight > viewport);
        // The session status is appended only while continuous capture runs and the status is
        // non-empty. A null description becomes an empty prefix.
        if (!cameraPresentation && continuousCaptureActive() && !realtimeSessionStatus.isEmpty()) {
            CharSequence description = getContentDescription();
            info.setContentDescription((description == null ? "" : description) + ui("\n本次时长与章节：", "\nВремя и глава: ") + realtimeSessionStatus);
        }
        if (cameraPresentation) {
            info.setClickable(false);
            info.removeAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_CLICK);
            return;
        }
        if (immersiveToolbar()) {
            // Offers ids 33554481 to 33554483, passing 1 to 3 on to conversationTool. When
            // messagesRequested is set, only 33554483 is offered. The range check in
            // performAccessibilityAction must keep the same bounds.
            for (int action = messagesRequested != null ? 3 : 1; action < 4;
                    action++) {
                info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
                        33554480 + action, immersiveLabel(action)));
            }
        }
        if (!cameraPresentation) {
            if (totalHeight > viewport) {
                info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD);
                info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD);
            }
            if (!roomChat()) {
                info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
                        33554433, messagesRequested != null
                        ? ui("打开我的资料", "Открыть мой профиль")
                        : ui(facingDualViewport ? "返回横屏双语模式" : "切换面对面模式",
                        facingDualViewport ? "Альбомный режим" : "Режим лицом к лицу")));
            }
            if (facingDualViewport) {
                // Swapping and re-centering exclude each other: swap while centered, re-center
                // otherwise.
                if (FacingDividerPolicy.centered(facingSplitFraction)) {
                    info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
                            33554445,
                            ui("交换上下中俄文", "Поменять языки местами")));
                } else {
                    info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
                            33554448,
                            ui("分隔线回到正中", "Вернуть разделитель в центр")));
                }
                info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
                        33554446,
                        ui("只看中文", "Только китайский")));
                info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
                        33554447,
                        ui("只看俄文", "Только русский")));
            }
            if (reportedBrowsingHistory) {
                info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
                        33554434, ui("回到实时", "К новым репликам")));
            }
        }
        // The capture toggle is offered whenever the camera is not shown. Its label follows the
        // current continuous-capture state.
        info.addAction(new AccessibilityNodeInfo.AccessibilityAction(33554436,
                continuousCaptureActive() ? ui("关闭实时翻译", "Выключить автоперевод")
                        : ui("开启实时翻译", "Включить автоперевод")));
        // Exactly one capture-mode action appears. Outside hold-to-talk it offers switching to
        // hold-to-talk. In that mode it offers finish while holding and start otherwise.
        if (captureMode != CaptureMode.HOLD_TO_TALK) {
            info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
                    33554438, ui("选择按住说话", "Запись при удержании")));
        } else if (holdingCapture) {
            info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
                    33554440,
                    ui("结束本句收音并发送", "Завершить запись и отправить")));
            // Edit and cancel need both an active hold and the draft gesture.
            // performAccessibilityAction checks both again.
            if (holdDraftGestureAvailable()) {
                info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
                        33554454,
                        ui("结束收音并编辑", "Завершить запись и изменить текст")));
                info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
                        33554455,
                        ui("取消本次输入", "Отменить сообщение")));
            }
        } else {
            info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
                    33554439,
                    ui("开始本句收音", "Начать запись реплики")));
        }
        if (manualTranslationListener != null) {
            info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
                    33554441,
                    ui("打字翻译", "Перевести текст")));
        }
        if (!roomChat() && cameraListener != null) {
            info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
                    33554442,
                    ui(cameraPresentation ? "退出相机" : "打开相机",
                            cameraPresentation ? "Закрыть камеру" : "Открыть камеру")));
        }
        if (facingDualViewport && speakerFocusListener != null) {
            info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
                    33554443, ui(
                            speakerFocusEnabled ? "管理对话双方过滤" : "登记并锁定对话双方",
                            speakerFocusEnabled ? "Настроить фильтр голосов"
                                    : "Добавить голоса собеседников")));
        }
        if (roomChat()) {
            info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
                    33554451, ui("聊天设置", "Настройки чата")));
        } else if (inviteRoomListener != null) {
            info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
                    33554444,
                    ui("查看邀请二维码", "Показать QR-код приглашения")));
        }
        if (historyRequestedListener != null) {
            info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
                    33554449,
                    ui("查看历史记录和AI对话总结",
                            "Открыть историю и итоги разговоров")));
        }
        if (!roomChat() && marketRequestedListener != null) {
            info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
                    33554452,
                    ui("打开中俄大市场", "Открыть китайско-российский рынок")));
        }
        // Bounds stay empty until the control has a place, so the action appears only for a
        // placed, enabled control with a listener.
        if (!uiLanguageBounds.isEmpty() && uiLanguageRequestedListener != null && isEnabled()) {
            info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
                    33554453,
                    uiLanguageAccessibilityLabel()));
        }
        if (!nearbyButtonBounds.isEmpty() && isEnabled()) {
            info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
                    33554457,
                    nearbyHeading()));
        }
    }

    @Override
    public boolean performAccessibilityAction(int action, Bundle arguments) {
        // A pending hold draft blocks every action, scrolling included, and nothing reaches super.
        if (holdDraftPending) return false;
        // The node info returns early in camera presentation and offers no custom actions, so all
        // actions are refused here too.
        if (cameraPresentation) return false;
        if (action == 33554453) {
            return requestUiLanguageChange();
        }
        if (action == 33554457) {
            return openNearby();
        }
        // Must match the loop in onInitializeAccessibilityNodeInfo: ids 33554481 to 33554483, and
        // only 33554483 while messagesRequested is set. Example: 33554482 becomes
        // conversationTool(2).
        if (immersiveToolbar()
                && action > 33554480 && action < 33554484
                && (messagesRequested == null || action == 33554483)) {
            conversationTool(action - 33554480);
            return true;
        }
        if (action == 33554451) {
            return requestRoomSettings();
        }
        if (action == 33554449 && historyRequestedListener != null && isEnabled()) {
            historyRequestedListener.run();
            return true;
        }
        if (action == 33554452 && !roomChat()
                && marketRequestedListener != null && isEnabled()) {
            marketRequestedListener.run();
            return true;
        }
        if (action == 33554450 && facingMode
                && meetingModeListener != null && isEnabled()) {
            meetingModeListener.run();
            return true;
        }
        if (action == 33554442 && !roomChat()) {
            return requestCamera();
        }
        if (action == 33554444 && !roomChat()
                && inviteRoomListener != null) {
            inviteRoomListener.onInviteRoomRequested();
            return true;
        }
        if (action == 33554443 && facingMode
                && speakerFocusListener != null) {
            speakerFocusListener.onSpeakerFocusRequested();
            return true;
        }
        if (action == 33554433 && !roomChat()) {
            toggleFacing();
            return true;
        }
        // Swapping is accepted only while the divider is centered, the same condition under which
        // the node info offers it.
        if (facingMode && action == 33554445
                && FacingDividerPolicy.centered(facingSplitFraction)) {
            activateFacingDivider();
            return true;
        }
        if (facingMode && (action == 33554446
                || action == 33554447
                || action == 33554448)) {
            if (action == 33554448) {
                // Resetting to center is accepted at any split position. The node info offers it
                // only when off center.
                setFacingSplitFraction(0.5f);
            } else {
                // Only Chinese and only Russian map to opposite ends of the split, and a language
                // swap flips them. Unswapped, 33554446 gives 0f and 33554447 gives 1f; swapped,
                // the values trade places.
                setFacingSplitFraction((action == 33554446)
                        == facingLanguagesSwapped ? 1f : 0f);
            }
            notifyFacingLayoutChanged();
            return true;
        }
        if (action == 33554434 && reportedBrowsingHistory) {
            scrollToLatest();
            return true;
        }
        if (action == 33554436) {
            toggleContinuousCapture();
            return true;
        }
        if (action == 33554438) {
            selectCaptureMode(CaptureMode.HOLD_TO_TALK);
            return true;
        }
        if (action == 33554439 && captureMode == CaptureMode.HOLD_TO_TALK) {
            beginHoldCapture();
            return true;
        }
        if (action == 33554440 && holdingCapture) {
            finishHoldCapture(false);
            return true;
        }
        if (action == 33554454 && holdingCapture
                && holdDraftGestureAvailable()) {
            completeHoldForEdit();
            return true;
        }
        if (action == 33554455 && holdingCapture
                && holdDraftGestureAvailable()) {
            finishHoldCapture(true);
            return true;
        }
        if (action == 33554441) {
            return requestManualTranslation();
        }
        if (action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD
                || action == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD) {
            float step = action == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD ? -1 : 1;
            // In facing mode one step is a full panel viewport; otherwise it is 70% of the usable
            // height, e.g. 1000 px usable moves 700 px. The target is clamped to the scroll range.
            float target = clamp(scrollPosition + step * (facingMode
                    ? panelViewportHeight() : usableHeight() * .7f));
            // Under half a pixel of movement means the view is already at that edge. Returning
            // false tells the accessibility service that nothing scrolled.
            if (Math.abs(target - scrollPosition) < .5f) return false;
            // Stops any motion and settles the text models before the position jumps. Clears
            // following, since the position is now user-chosen.
            stopMotion();
            settleTextModels();
            following = false;
            scrollPosition = target;
            settle();
            return true;
        }
        return super.performAccessibilityAction(action, arguments);
    }

    /**
     * Touches, animations and the hold capture are cancelled and capture touch ownership is
     * released before super detaches. Only detach gives up ownership.
     */
    @Override protected void onDetachedFromWindow() {
        cancelUiLanguageTouch();
        pauseMarketPresentation();
        stopFacingSwapAnimation();
        cancelLiveIconFrame();
        pauseFacingDragHint();
        cancelFacingDividerTouch();
        cancelHoldCapture();
        resetHoldAudioLevel();
        requestCaptureTouchOwnership(false);
        stopMotion();
        pauseTextAnimations();
        super.onDetachedFromWindow();
    }

    @Override protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility != VISIBLE) {
            cancelUiLanguageTouch();
            pauseMarketPresentation();
            stopFacingSwapAnimation();
            cancelLiveIconFrame();
            pauseFacingDragHint();
            cancelFacingDividerTouch();
            cancelHoldCapture();
            resetHoldAudioLevel();
            // Unlike onVisibilityChanged, hiding the window also settles the text models.
            settleTextModels();
        }
    }

    @Override protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility != VISIBLE) {
            cancelUiLanguageTouch();
            pauseMarketPresentation();
            stopFacingSwapAnimation();
            cancelLiveIconFrame();
            pauseFacingDragHint();
            cancelFacingDividerTouch();
            cancelHoldCapture();
            resetHoldAudioLevel();
        }
    }

    @Override public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (!hasWindowFocus) {
            cancelUiLanguageTouch();
            pauseMarketPresentation();
            stopFacingSwapAnimation();
            // During the tutorial gesture the tutorial is suspended so it can resume on refocus,
            // not simply paused.
            if (facingTutorialGesture) {
                suspendFacingTutorialUntilFocused();
            } else {
                pauseFacingDragHint();
            }
            cancelFacingDividerTouch();
            cancelHoldCapture();
        } else {
            resumeFacingTutorialWhenFocused();
            // The ticker is paused on focus loss and resumed here with the current uptime.
            // invalidate redraws it.
            marketTicker.resume(SystemClock.uptimeMillis());
            invalidate();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        resumeFacingTutorialWhenFocused();
    }

    @Override protected void onFocusChanged(boolean gained, int direction, Rect previouslyFocused) {
        super.onFocusChanged(gained, direction, previouslyFocused);
        if (!gained) {
            cancelFacingDividerTouch();
            cancelHoldCapture();
        }
    }

    /**
     * Touches and capture are cancelled before super.setEnabled, so nothing in progress outlives
     * the disable.
     */
    @Override public void setEnabled(boolean enabled) {
        if (!enabled) {
            cancelUiLanguageTouch();
            stopFacingSwapAnimation();
            pauseFacingDragHint();
            cancelFacingDividerTouch();
            cancelHoldCapture();
        }
        super.setEnabled(enabled);
    }

    /**
     * Explicit "ru" or "zh" is returned as given. Any other code, null included, falls back to
     * detection on the trimmed text, with "zh" passed as the second argument.
     */
    private String direction(String code, String text) {
        if ("ru".equals(code) || "zh".equals(code)) return code;
        String cleaned = clean(text);
        return CaptionTranslator.detectLanguage(cleaned, "zh");
    }
    /**
     * Null becomes an empty string, so callers can trim and test without null checks.
     */
    private String clean(String value) { return value == null ? "" : value.trim(); }

    /**
     * scaledDensity includes the user's font scale. dp rounds to whole pixels, e.g. 1.5 at density
     * 2 gives 3.
     */
    private float sp(float value) { return value * getResources().getDisplayMetrics().scaledDensity; }
    private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    private static final class MotionSlice {
        final StaggerTextModel model;
        final int entryStart;
        final int groupStart;
        final int length;
        final LongSparseArray<CellGeometry> geometry = new LongSparseArray<>();

        MotionSlice(StaggerTextModel model, int entryStart, int groupStart, int length) {
            this.model = model;
            this.entryStart = entryStart;
            this.groupStart = groupStart;
            this.length = length;
        }
    }

    private static final class MotionDrawCell {
        CellGeometry geometry;
        float progress;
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
        float top;
        float height;
        float fontSize;
        float textTop;
        boolean overfull;
        String original = "";
        String translation = "";
        StaticLayout originalLayout;
        StaticLayout translationLayout;
        TextPaint originalPaint;
        TextPaint translationPaint;
        float translationTop;
        float separatorTop;

        Group(long id, int part, String language) {
            this.id = id;
            this.part = part;
            // The key joins id and part, e.g. id 42 part 1 gives "42:1", so each part of one id
            // gets its own key.
            this.key = id + ":" + part;
            this.language = language;
        }
    }
}
