package com.shop.fasttranslate;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.text.TextPaint;
import android.view.View;
import java.util.Arrays;

public final class SubtitleView extends View {

    private static final float FOOTER_GAP_DP = 4f;
    private static final float FOOTER_CONTENT_MARGIN_DP = 8f;
    private static final long LIVE_ICON_FRAME_MS = 2_000L;

    public enum CaptureMode {
        CONTINUOUS,
        HOLD_TO_TALK
    }

    public enum CaptureState {
        PAUSED,
        CONNECTING,
        LISTENING,
        DRAINING
    }

    private float appHeaderBottom;
    private boolean cameraPresentation;
    private boolean compactUtilityLabels;
    private boolean facingMode;
    private int footerInsetLeft;
    private int footerInsetRight;
    private float footerRowHeight;
    private boolean footerSingleRow;
    private float footerStatusHeight;
    private Runnable historyRequestedListener;
    private int insetBottom;
    private OnInviteRoomListener inviteRoomListener;
    private boolean marketInHeader;
    private Runnable meetingModeListener;
    private Runnable messagesRequested;
    private Runnable nearbyRequested;
    private boolean reportedBrowsingHistory;
    private boolean speakerFocusEnabled;
    private OnSpeakerFocusListener speakerFocusListener;
    private boolean uiLanguageTouchActive;
    private boolean uiLanguageTouchCancelled;

    private final RectF nearbyButtonBounds = new RectF();
    private final RectF facingSwitchBounds = new RectF();
    private final RectF returnLiveBounds = new RectF();
    private final RectF continuationSwitchBounds = new RectF();
    private final RectF continuousCaptureBounds = new RectF();
    private final RectF holdCaptureBounds = new RectF();
    private final RectF manualTranslationBounds = new RectF();
    private final RectF cameraBounds = new RectF();
    private final RectF speakerFocusBounds = new RectF();
    private final RectF inviteRoomBounds = new RectF();
    private final RectF historyButtonBounds = new RectF();
    private final RectF meetingButtonBounds = new RectF();
    private final RectF assistantAvatarBounds = new RectF();
    private final RectF uiLanguageBounds = new RectF();
    /**
     * The capacity of 7 bounds addUtilityControl, which does no range check.
     * prepareUtilityControls adds at most five.
     */
    private final RectF[] utilityControls = new RectF[7];
    private final float[] utilityWidths = new float[7];
    private final float[] utilityRowWidths = new float[7];
    private final int[] utilityRows = new int[7];
    private int utilityControlCount;
    private int footerUtilityRows = 1;
    private final Paint decoration = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint smallText = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    private CaptureMode captureMode = CaptureMode.HOLD_TO_TALK;
    private CaptureState captureState = CaptureState.PAUSED;
    private boolean meetingRecording;
    private boolean meetingSummarizing;
    private boolean holdingCapture;
    private boolean systemMotionAllowed = true;
    private boolean roomActive;

    // Collects the visible utility controls and returns their total width including gaps.
    private float prepareUtilityControls(boolean compact, float maxWidth) {
        utilityControlCount = 0;
        if (historyRequestedListener != null) {
            addUtilityControl(historyButtonBounds, ui("历史记录", "История"), false, maxWidth);
        }
        if (meetingModeListener != null) {
            addUtilityControl(meetingButtonBounds, meetingButtonLabel(compact), false, maxWidth);
        }
        if (!roomChat() && speakerFocusListener != null) {
            addUtilityControl(speakerFocusBounds, speakerLabel(compact), false, maxWidth);
        }
        if (inviteRoomListener != null) {
            addUtilityControl(inviteRoomBounds, inviteLabel(compact), false, maxWidth);
        }
        if (!roomChat()) {
            addUtilityControl(facingSwitchBounds, "", true, maxWidth);
        }
        // Only n − 1 gaps lie between n controls. The max keeps the total at 0 when no control is
        // visible. Example: widths 60, 80 and 40 with a 4 dp gap give 188.
        float total = dp(FOOTER_GAP_DP) * Math.max(0, utilityControlCount - 1);
        for (int i = 0; i < utilityControlCount; i++) {
            total += utilityWidths[i];
        }
        return total;
    }

    private void addUtilityControl(RectF bounds, String label, boolean iconOnly, float maxWidth) {
        utilityControls[utilityControlCount] = bounds;
        // Widths are capped at maxWidth so one control never overflows a row. Icon-only controls
        // are 40 dp, and labelled ones are at least 44 dp.
        utilityWidths[utilityControlCount] = Math.min(maxWidth,
                iconOnly ? dp(40f) : Math.max(dp(44f), footerPillWidth(label)));
        utilityControlCount++;
    }

    // Wraps the utility controls into rows no wider than maxWidth; returns the row count.
    private int packUtilityRows(float maxWidth) {
        // Row widths from the previous pass must be cleared, because a row counts as non-empty
        // once its width is above zero.
        Arrays.fill(utilityRowWidths, 0f);
        int row = 0;
        for (int i = 0; i < utilityControlCount; i++) {
            float spacing = utilityRowWidths[row] > 0f ? dp(FOOTER_GAP_DP) : 0f;
            // The 0.5 px slack keeps float rounding from pushing an exactly fitting control onto a
            // new row. A control always goes into an empty row, even when it alone fills the
            // width. Example with a 4 dp gap: maxWidth 200, row at 150, next control 50 gives 204
            // > 200.5, so it wraps.
            if (utilityRowWidths[row] > 0f
                    && utilityRowWidths[row] + spacing + utilityWidths[i] > maxWidth + 0.5f) {
                row++;
                spacing = 0f;
            }
            utilityRows[i] = row;
            utilityRowWidths[row] += spacing + utilityWidths[i];
        }
        // Returns the number of rows used. With no controls this is still 1.
        return row + 1;
    }

    private void layoutExtendedFooterControls() {
        float gap = dp(FOOTER_GAP_DP);
        float contentLeft = footerInsetLeft + dp(FOOTER_CONTENT_MARGIN_DP);
        float contentRight = getWidth() - footerInsetRight - dp(FOOTER_CONTENT_MARGIN_DP);
        float primaryBottom = getHeight() - insetBottom - dp(5f);
        // Multi-row mode stacks the capture row on top of the utility rows. The avatar is centred
        // on that whole block.
        int primaryRows = footerSingleRow ? 1 : footerUtilityRows + 1;
        float primaryHeight = footerRowHeight * primaryRows + gap * (primaryRows - 1);
        float primaryStart = layoutAssistantAvatar(
                contentLeft, primaryBottom, primaryHeight, gap);
        float utilityLeft = primaryStart;
        float idleControlHeight = footerRowHeight;
        float utilityRight = contentRight;
        float utilityBottom = primaryBottom;
        // The floor of 1 keeps the packing width positive when the avatar leaves no room.
        float utilitySpace = Math.max(1f, utilityRight - utilityLeft);
        // These bounds are cleared so a control that is not added again in this pass keeps no
        // rectangle from an earlier layout.
        facingSwitchBounds.setEmpty();
        continuationSwitchBounds.setEmpty();
        speakerFocusBounds.setEmpty();
        inviteRoomBounds.setEmpty();
        prepareUtilityControls(compactUtilityLabels, utilitySpace);
        int utilityRowCount = packUtilityRows(utilitySpace);
        int currentUtilityRow = -1;
        float utilityX = 0f;
        for (int i = 0; i < utilityControlCount; i++) {
            int row = utilityRows[i];
            if (row != currentUtilityRow) {
                currentUtilityRow = row;
                // Each row is right-aligned: it starts at the right edge minus that row's packed
                // width.
                utilityX = utilityRight - utilityRowWidths[row];
            }
            // Row 0 is the highest and the last row sits on utilityBottom. With two rows, row 0
            // ends one control height plus one gap higher.
            float bottom = utilityBottom
                    - (utilityRowCount - 1 - row) * (idleControlHeight + gap);
            utilityControls[i].set(utilityX, bottom - idleControlHeight,
                    utilityX + utilityWidths[i], bottom);
            utilityX += utilityWidths[i] + gap;
        }
        // With several rows the capture pills move above all the utility rows. The shift uses
        // footerUtilityRows, not the row count just packed.
        if (!footerSingleRow) {
            utilityBottom -= footerUtilityRows * (idleControlHeight + gap);
        }
        // In single-row mode the capture widgets sit to the left of the first utility control, so
        // a first control must have been placed. Outside room chat the facing switch always
        // provides one.
        float widgetsRight = footerSingleRow
                ? utilityControls[0].left - gap
                : utilityRight;
        // Room chat has no camera, and the keyboard button sits at the left before the capture
        // pills. Otherwise the camera and keyboard are placed right to left, ending at
        // widgetsRight.
        if (roomChat()) {
            cameraBounds.setEmpty();
            manualTranslationBounds.set(utilityLeft, utilityBottom - idleControlHeight,
                    utilityLeft + dp(40f), utilityBottom);
            utilityLeft = manualTranslationBounds.right + gap;
        } else {
            cameraBounds.set(widgetsRight - dp(40f), utilityBottom - idleControlHeight,
                    widgetsRight, utilityBottom);
            widgetsRight = cameraBounds.left - gap;
            manualTranslationBounds.set(widgetsRight - dp(40f), utilityBottom - idleControlHeight,
                    widgetsRight, utilityBottom);
            widgetsRight = manualTranslationBounds.left - gap;
        }
        // One gap is subtracted for the space between the two capture pills. The floor of 1 keeps
        // the widths positive when the widgets crowd the row.
        float captureSpace = Math.max(1f, widgetsRight - utilityLeft - gap);
        // The continuous pill takes its label width but never more than 45% of the space, and the
        // hold pill gets the rest. Example: captureSpace 300 caps it at 135, leaving about 165
        // minus the gap.
        float captureMainWidth = Math.min(footerPillWidth(ui("实时翻译", "Автоперевод")),
                captureSpace * 0.45f);
        continuousCaptureBounds.set(utilityLeft, utilityBottom - idleControlHeight,
                utilityLeft + captureMainWidth, utilityBottom);
        holdCaptureBounds.set(continuousCaptureBounds.right + gap,
                utilityBottom - idleControlHeight, widgetsRight, utilityBottom);
        if (reportedBrowsingHistory) {
            // The return-live pill is as wide as its label, capped at the content width minus 24
            // dp.
            float maximum = Math.min(Math.max(1f, footerContentWidth() - dp(24f)),
                    returnLivePillWidth(unreadLabel()));
            float statusRowWidth = contentLeft + dp(48f) + gap;
            float historyLeft = utilityControls[0].left - statusRowWidth;
            float rightEdge = utilityControls[0].left - gap;
            // The pill shares the first utility row only in multi-row mode, and only when the room
            // left of the first control can hold it. Otherwise it is centred above the capture row
            // and the status line.
            boolean alignWithIdleControls = !footerSingleRow
                    && utilityRows[0] == 0
                    && historyLeft - gap >= maximum;
            if (alignWithIdleControls) {
                float top = utilityControls[0].top;
                returnLiveBounds.set(rightEdge - maximum, top, rightEdge, top + idleControlHeight);
            } else {
                float centre = footerInsetLeft + footerContentWidth() / 2f;
                float bottom = utilityBottom - idleControlHeight
                        - footerStatusHeight - gap;
                returnLiveBounds.set(centre - maximum / 2f, bottom - idleControlHeight,
                        centre + maximum / 2f, bottom);
            }
        } else {
            returnLiveBounds.setEmpty();
        }
    }

    private float layoutAssistantAvatar(
            float panelLeft, float panelBottom, float panelHeight, float gap) {
        float size = dp(roomChat() ? 44f : 48f);
        float top = panelBottom - panelHeight / 2f - size / 2f;
        assistantAvatarBounds.set(panelLeft, top, panelLeft + size, top + size);
        return assistantAvatarBounds.right + gap;
    }


    private String meetingButtonLabel(boolean compact) {
        if (meetingRecording) {
            return ui(compact ? "结束" : "结束总结", compact ? "Стоп" : "Завершить");
        }
        if (meetingSummarizing) {
            return ui(compact ? "整理中" : "总结中…", "Итоги…");
        }
        return ui(compact ? "总结" : "AI总结", compact ? "Итоги" : "ИИ-итоги");
    }

    private String speakerLabel(boolean compact) {
        if (compact) {
            return ui("双方", "Фильтр");
        }
        return speakerFocusEnabled
                ? ui("双方：开", "Фильтр: вкл.")
                : ui("双方：关", "Фильтр: выкл.");
    }

    private String inviteLabel(boolean compact) {
        if (compact) {
            return ui(roomActive ? "房间" : "邀请", roomActive ? "Комната" : "Позвать");
        }
        return roomButtonLabel();
    }

    private String inviteButtonLabel() {
        return inviteLabel(compactUtilityLabels);
    }

    private String continuousCaptureLabel() {
        return continuousCaptureActive()
                ? ui("停止实时", "Стоп")
                : ui("实时翻译", "Перевод");
    }

    /**
     * CONNECTING counts as active, so the button shows the stop label before audio starts.
     */
    private boolean continuousCaptureActive() {
        return captureMode == CaptureMode.CONTINUOUS
                && (captureState == CaptureState.LISTENING
                    || captureState == CaptureState.CONNECTING);
    }

    private String holdCaptureLabel() {
        if (roomChat() && !holdingCapture) {
            return ui("按住说话", "Говорить");
        }
        if (!holdingCapture) {
            return ui("按住说话", "Говорить");
        }
        if (captureState == CaptureState.LISTENING) {
            return ui("松开发送", "Отпустите");
        }
        if (captureState == CaptureState.DRAINING) {
            return ui("等待收音", "Подождите");
        }
        return ui("正在准备", "Готовлюсь…");
    }

    private String captureStatus() {
        if (captureState == CaptureState.DRAINING) {
            return ui("正在完成上一句", "Завершаю перевод…");
        }
        // The connecting status appears only while the user is asking to capture, by holding or in
        // continuous mode.
        if (captureState == CaptureState.CONNECTING
                && (holdingCapture || captureMode == CaptureMode.CONTINUOUS)) {
            return ui("正在连接…", "Подключение…");
        }
        return "";
    }

    private void drawFooterControls(Canvas canvas) {
        // Layout runs even in camera presentation, so the bounds stay current while nothing is
        // drawn.
        layoutFooterControls();
        if (cameraPresentation) {
            return;
        }
        if (!roomChat()) {
            drawCompactAppControls(canvas);
            return;
        }
        if (!assistantAvatarBounds.isEmpty()) {
            drawFooterSurface(canvas, assistantAvatarBounds, false);
        }
        boolean continuousActive = continuousCaptureActive();
        long liveIconTimeMs = SystemClock.uptimeMillis();
        // The live icon animation repeats every 2000 ms and has progress 0 to 1. Example: uptime
        // 5300 gives 1300 / 2000 = 0.65. It stays at 0 when capture is inactive or system motion
        // is off.
        float liveProgress = continuousActive && systemMotionAllowed
                ? (liveIconTimeMs % LIVE_ICON_FRAME_MS) / (float) LIVE_ICON_FRAME_MS
                : 0f;
        drawFooterLabel(canvas, continuousCaptureBounds, continuousCaptureLabel(),
                continuousActive ? "live_on" : "live_off", continuousActive, liveProgress);
        drawFooterLabel(canvas, holdCaptureBounds,
                holdCaptureLabel(), "hold", holdingCapture, 0f);
        drawManualTranslationSwitch(canvas);
        drawFacingSwitch(canvas);
        drawCameraSwitch(canvas);
        drawFooterIcon(canvas, inviteRoomBounds, "invite", false);
        drawFooterLabel(canvas, historyButtonBounds,
                ui("历史记录", "История"), "history_clock_dashed", false, 0f);
        drawMarketIcon(canvas, liveIconTimeMs);
        if (reportedBrowsingHistory) {
            drawFooterPill(canvas, returnLiveBounds, unreadLabel());
        }

        String captureStatus = captureStatus();
        boolean showingAudioLevel = holdingCapture || audioLevelCaptureActive();
        if (showingAudioLevel) {
            drawHoldAudioLevel(canvas);
        } else if (!captureStatus.isEmpty()) {
            // smallText is shared, so typeface, size, spacing and colour are reset before each
            // use.
            smallText.setTypeface(PreviewDialogStyle.regular());
            smallText.setTextSize(sp(11f));
            smallText.setLetterSpacing(0f);
            smallText.setColor(0xFF777777);
            float available = Math.max(1f, footerContentWidth() - dp(16f));
            float width = smallText.measureText(captureStatus);
            // The text size shrinks by the overflow ratio so the line fits. Example: 300 px text
            // in 240 px available gives 11 sp × 0.8.
            if (width > available) {
                smallText.setTextSize(smallText.getTextSize() * available / width);
            }
            float lineTop = continuousCaptureBounds.top - footerStatusHeight / 2f;
            // The text is centred horizontally in the content width. Subtracting half of ascent
            // plus descent centres the glyphs vertically on lineTop.
            canvas.drawText(captureStatus, footerInsetLeft
                            + (footerContentWidth()
                            - smallText.measureText(captureStatus)) / 2f,
                    lineTop - (smallText.ascent() + smallText.descent()) / 2f,
                    smallText);
        }
        // The next frame is scheduled from the same timestamp the icons were drawn with.
        scheduleLiveIconFrame(liveIconTimeMs);
    }

    private void drawCompactAppControls(Canvas canvas) {
        long liveIconTimeMs = SystemClock.uptimeMillis();
        drawAppHeader(canvas, liveIconTimeMs);
        // While a hold gesture is drafting, only the header and the audio level are drawn.
        if (holdingCapture && holdDraftGestureAvailable()) {
            if (!facingMode) {
                drawHoldAudioLevel(canvas);
            }
            return;
        }
        boolean continuousActive = continuousCaptureActive();
        float liveProgress = continuousActive && systemMotionAllowed
                ? (liveIconTimeMs % LIVE_ICON_FRAME_MS) / (float) LIVE_ICON_FRAME_MS
                : 0f;
        drawMainCapture(canvas, continuousCaptureBounds, continuousCaptureLabel(),
                continuousActive ? "live_on" : "live_off", true, liveProgress);
        drawMainCapture(canvas, holdCaptureBounds, holdCaptureLabel(), "hold", false, 0f);
        if (facingMode) {
            drawIdleUtility(canvas, historyButtonBounds, "history", "history_clock_dashed");
        } else {
            drawUtilityLabel(canvas, historyButtonBounds, utilityLabel("history"),
                    "history_clock_dashed");
        }
        if (facingMode) {
            drawIdleUtility(canvas, manualTranslationBounds, "typing", "keyboard");
        } else {
            drawOutlinedUtility(canvas, manualTranslationBounds, utilityLabel("typing"),
                    "keyboard");
        }
        if (facingMode) {
            drawIdleUtility(canvas, cameraBounds, "camera", "camera");
        } else {
            drawUtilityLabel(canvas, cameraBounds, utilityLabel("camera"), "camera");
        }
        if (facingMode) {
            drawIdleUtility(canvas, facingSwitchBounds, "rotate",
                    messagesRequested == null ? "rotate" : "social_me");
        } else {
            drawOutlinedUtility(canvas, facingSwitchBounds, utilityLabel("rotate"),
                    messagesRequested == null ? "rotate" : "social_me");
        }
        if (!marketInHeader) drawMarketIcon(canvas, liveIconTimeMs);
        if (immersiveToolbar()) {
            drawImmersiveControl(canvas, 1);
            drawImmersiveControl(canvas, 2);
            drawImmersiveControl(canvas, 3);
        }
        if (reportedBrowsingHistory) drawFooterPill(canvas, returnLiveBounds, unreadLabel());

        if (!facingMode) drawHoldAudioLevel(canvas);
        String captureStatus = captureStatus();
        if (!captureStatus.isEmpty() && !facingMode && !audioLevelCaptureActive()) {
            smallText.setTypeface(PreviewDialogStyle.regular());
            smallText.setTextSize(sp(11f));
            smallText.setLetterSpacing(0f);
            smallText.setColor(0xFF777777);
            float lineTop = continuousCaptureBounds.top - footerStatusHeight / 2f;
            canvas.drawText(captureStatus, footerInsetLeft
                            + (footerContentWidth()
                            - smallText.measureText(captureStatus)) / 2f,
                    lineTop - (smallText.ascent() + smallText.descent()) / 2f,
                    smallText);
        }
        scheduleLiveIconFrame(liveIconTimeMs);
    }

    private void drawAppHeader(Canvas canvas, long liveIconTimeMs) {
        // The decoration paint is shared, so any shader left over from earlier drawing is cleared
        // before the header fill.
        decoration.setShader(null);
        decoration.setStyle(Paint.Style.FILL);
        decoration.setColor(Color.WHITE);
        canvas.drawRect(0f, 0f, getWidth(), appHeaderBottom, decoration);
        drawUiLanguageButton(canvas);
        drawHeaderButton(canvas, nearbyButtonBounds, nearbyHeading(), false,
                "social_nearby");
        if (marketInHeader) drawMarketIcon(canvas, liveIconTimeMs);
    }

    private String uiLanguageButtonLabel() {
        // The label names the language the button switches to, not the current one.
        return ui("Русский", "中文");
    }

    private String nearbyHeading() {
        return ui("附近译友", "Рядом");
    }

    private boolean openNearby() {
        // Returns false when there is no listener, the button is not laid out, or the view is
        // disabled. In those cases the tap is not consumed here.
        if (nearbyRequested == null || nearbyButtonBounds.isEmpty() || !isEnabled()) return false;
        nearbyRequested.run();
        return true;
    }

    private String uiLanguageAccessibilityLabel() {
        return ui("切换为俄文界面", "Переключить интерфейс на китайский");
    }

    private void drawUiLanguageButton(Canvas canvas) {
        drawHeaderButton(canvas, uiLanguageBounds, uiLanguageButtonLabel(),
                uiLanguageTouchActive && !uiLanguageTouchCancelled,
                nearbyRequested == null ? null : "social_language");
    }

    private static float controlRadius(RectF bounds) {
        // Half the shorter side gives fully rounded pill ends.
        return Math.min(bounds.width(), bounds.height()) / 2f;
    }

    private RectF headerPillBounds(RectF anchor) {
        // An anchor that is not laid out yields an empty rectangle.
        if (anchor.isEmpty()) {
            return new RectF();
        }
        smallText.setTypeface(PreviewDialogStyle.regular());
        smallText.setTextSize(sp(12f));
        smallText.setLetterSpacing(0f);
        // The pill height is the text height plus 4 dp, clamped to the range 28 to 40 dp.
        float height = Math.min(dp(40f), Math.max(dp(28f),
                smallText.descent() - smallText.ascent() + dp(4f)));
        return new RectF(anchor.left, anchor.centerY() - height / 2f,
                anchor.right, anchor.centerY() + height / 2f);
    }

}
