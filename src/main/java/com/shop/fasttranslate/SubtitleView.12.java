package com.shop.fasttranslate;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.SystemClock;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public final class SubtitleView extends View {
    private final RectF trophyButtonBounds = new RectF();
    private final RectF marketFaceBounds = new RectF();
    private final RectF marketTickerBounds = new RectF();
    private final Path marketCapsulePath = new Path();
    private final MarketCapsuleTicker marketTicker = new MarketCapsuleTicker();
    private final RectF facingSwapBounds = new RectF();
    private final RectF continuousCaptureBounds = new RectF();
    private final RectF holdAudioBounds = new RectF();
    private final RectF uiLanguageBounds = new RectF();
    private boolean cameraPresentation;
    private boolean facingDragHintShowing;
    private boolean facingMode;
    private int footerInsetLeft;
    private int footerInsetRight;
    private float footerStatusHeight;
    private long holdLevelAt;
    private float holdLevelSmoothed;
    private boolean holdingCapture;
    private float idleUtilityTextSize;
    private float textLeft;
    private float textWidth;
    private float uiLanguageDownX;
    private float uiLanguageDownY;
    private Runnable uiLanguageRequestedListener;
    private boolean uiLanguageTouchActive;
    private boolean uiLanguageTouchCancelled;
    private int uiLanguagePointerId = -1;
    private float marketDownX;
    private float marketDownY;
    private boolean marketTouchActive;
    private boolean marketTouchCancelled;
    private boolean marketIconFrameScheduled;
    private boolean marketInHeader;
    private float marketTickerOffset;
    private String marketPressedPostId = "";
    private String marketDrawnPostId = "";
    private String marketDrawnText = "";
    private Runnable marketRequestedListener;
    private final Paint decoration = new Paint(1);
    private final Paint whiteCaptureIcon = new Paint(1);
    private final TextPaint smallText = new TextPaint(1);
    private String realtimeSessionStatus = "";
    private boolean systemMotionAllowed = true;
    private final SiriWaveform siriWaveform;

    private void drawHeaderButton(Canvas canvas, RectF bounds, String text, boolean active, String iconKind) {
        if (bounds.isEmpty()) return;
        RectF pill = headerPillBounds(bounds);
        float radius = controlRadius(pill);
        int textColor = isEnabled() ? 0xff555555 : 0xff999999;
        smallText.setColor(textColor);
        decoration.setShader(null);
        decoration.setStyle(Paint.Style.FILL);
        decoration.setColor(active ? 0xffe8e8e8 : 0xfff3f3f3);
        canvas.drawRoundRect(pill, radius, radius, decoration);
        float iconSize = iconKind == null ? 0f : dp(16);
        float gap = iconKind == null ? 0f : dp(4);
        float labelWidth = Math.max(1f, pill.width() - dp(12) - iconSize - gap);
        CharSequence label = TextUtils.ellipsize(text, smallText, labelWidth, TextUtils.TruncateAt.END);
        // Measures the ellipsized label, not the full text, so the icon-and-label group is centred
        // on what is actually drawn.
        float startX = pill.centerX() - (smallText.measureText(label.toString()) + iconSize + gap) / 2f;
        float centerY = pill.centerY();
        if (iconKind != null) {
            UiIcons.draw(canvas, iconKind, new RectF(startX, centerY - iconSize / 2f, startX + iconSize, centerY + iconSize / 2f), smallText.getColor(), 0f);
        }
        // Centres the glyph box vertically. For example, ascent −12 and descent 4 give a baseline
        // 4 px below centreY.
        float baseline = centerY - (smallText.ascent() + smallText.descent()) / 2f;
        canvas.drawText(label.toString(), startX + iconSize + gap, baseline, smallText);
    }

    /**
     * Returns false without calling the listener when the view is disabled, hidden, has no
     * listener, or has an empty control.
     */
    private boolean requestUiLanguageChange() {
        layoutFooterControls();
        if (!isEnabled() || !isShown() || getWindowVisibility() != VISIBLE
                || uiLanguageRequestedListener == null || uiLanguageBounds.isEmpty()) return false;
        uiLanguageRequestedListener.run();
        return true;
    }

    /**
     * Only acts while a tap is active, so touch ownership taken at DOWN is released exactly once.
     */
    private void cancelUiLanguageTouch() {
        if (!uiLanguageTouchActive) return;
        uiLanguageTouchActive = false;
        uiLanguageTouchCancelled = false;
        uiLanguagePointerId = MotionEvent.INVALID_POINTER_ID;
        requestCaptureTouchOwnership(false);
        invalidate();
    }

    /**
     * Tracks a single pointer as a tap. Any second finger, a move past touch slop, or leaving the
     * bounds marks the tap cancelled for good, but the view keeps consuming events until UP or
     * CANCEL so the gesture is not handed elsewhere halfway.
     */
    private boolean handleUiLanguageTouch(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // Clears any earlier tap first, so a lost UP cannot leave ownership or the pointer id
            // stale.
            cancelUiLanguageTouch();
            // Lays out again so the hit test uses bounds for the current size. Empty bounds mean
            // the control is not shown and never match.
            layoutFooterControls();
            if (!isEnabled() || uiLanguageRequestedListener == null
                    || !uiLanguageBounds.contains(event.getX(), event.getY())) return false;
            uiLanguageTouchActive = true;
            uiLanguageTouchCancelled = false;
            uiLanguagePointerId = event.getPointerId(0);
            uiLanguageDownX = event.getX();
            uiLanguageDownY = event.getY();
            requestCaptureTouchOwnership(true);
            invalidate();
            return true;
        }
        // Non-DOWN events return false unless this handler owns the gesture, so other handlers
        // still see them.
        if (!uiLanguageTouchActive) return false;
        int pointerIndex = event.findPointerIndex(uiLanguagePointerId);
        if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP) {
            uiLanguageTouchCancelled = true;
        }
        // A missing index means the tracked pointer left the event. That, like CANCEL, ends the
        // tap without a click.
        if (pointerIndex < 0 || action == MotionEvent.ACTION_CANCEL) {
            cancelUiLanguageTouch();
            return true;
        }
        float dx = event.getX(pointerIndex) - uiLanguageDownX;
        float dy = event.getY(pointerIndex) - uiLanguageDownY;
        float touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        // Compares squared distances to skip a square root. For example, with a slop of 8 px a
        // move of (6, 6) gives 72 < 64? No, 72 > 64, so it cancels.
        if (dx * dx + dy * dy > touchSlop * touchSlop
                || !uiLanguageBounds.contains(event.getX(pointerIndex), event.getY(pointerIndex))) {
            uiLanguageTouchCancelled = true;
        }
        // The release decision must be read before cancelUiLanguageTouch resets the cancelled
        // flag.
        if (action == MotionEvent.ACTION_UP) {
            boolean release = !uiLanguageTouchCancelled;
            cancelUiLanguageTouch();
            // The click is only reported when the request really ran, because visibility is
            // checked again at release.
            if (release && requestUiLanguageChange()) performClick();
        }
        return true;
    }

    private void drawMainCapture(Canvas canvas, RectF bounds, String text, String iconKind, boolean active, float iconAngle) {
        if (bounds.isEmpty()) return;
        decoration.setShader(null);
        decoration.setStyle(Paint.Style.FILL);
        decoration.setColor(active ? 0xff171717 : holdingCapture ? 0xffe8e8e8 : 0xfff2f2f2);
        float radius = controlRadius(bounds);
        canvas.drawRoundRect(bounds, radius, radius, decoration);
        decoration.setStyle(Paint.Style.STROKE);
        decoration.setStrokeWidth(Math.max(1, dp(0.8f)));
        decoration.setColor(0xffdedede);
        canvas.drawRoundRect(bounds, radius, radius, decoration);
        // Identity comparison: only the continuous-capture button switches to the two-line layout
        // with the session status under its label.
        if (bounds == continuousCaptureBounds && !roomChat()
                && continuousCaptureActive() && !realtimeSessionStatus.isEmpty()) {
            drawIconLabel(canvas, new RectF(bounds.left, bounds.top + dp(2f),
                            bounds.right, bounds.centerY() + dp(4f)), text, iconKind,
                    active ? 0xffffffff : 0xff333333, Math.min(sp(12), bounds.height() * 0.28f),
                    dp(17), iconAngle);
            smallText.setTypeface(PreviewDialogStyle.regular());
            smallText.setTextSize(Math.min(sp(9.5f), bounds.height() * 0.24f));
            smallText.setLetterSpacing(0f);
            smallText.setColor(active ? 0xffdddddd : 0xff666666);
            CharSequence detail = TextUtils.ellipsize(realtimeSessionStatus, smallText,
                    Math.max(1f, bounds.width() - dp(12)), TextUtils.TruncateAt.END);
            float detailBaseline = bounds.bottom - dp(10)
                    - (smallText.ascent() + smallText.descent()) / 2f;
            canvas.save();
            canvas.clipRect(bounds);
            canvas.drawText(detail.toString(), bounds.centerX() - smallText.measureText(detail.toString()) / 2f,
                    detailBaseline, smallText);
            canvas.restore();
            return;
        }
        drawIconLabel(canvas, bounds, text, iconKind,
                active ? 0xffffffff : 0xff333333, sp(13), dp(19), iconAngle);
    }

    private void drawUtilityLabel(Canvas canvas, RectF bounds, String text, String iconKind) {
        if (bounds.isEmpty()) return;
        drawIconLabel(canvas, bounds, text, iconKind, 0xff444444, sp(12),
                dp("keyboard".equals(iconKind) ? 24 : 18), 0f);
    }

    private void drawIdleUtility(Canvas canvas, RectF bounds, String fullText, String iconKind) {
        if (bounds.isEmpty()) return;
        String text = idleUtilityLabel(fullText);
        float icon = idleUtilityIconSize(fullText);
        float gap = text.isEmpty() ? 0f : dp(3);
        smallText.setTypeface(PreviewDialogStyle.regular());
        smallText.setTextSize(idleUtilityTextSize);
        smallText.setLetterSpacing(0f);
        smallText.setColor(0xff444444);
        float width = icon + gap + smallText.measureText(text);
        float left = bounds.centerX() - width / 2f;
        float cy = bounds.centerY();
        canvas.save();
        canvas.clipRect(bounds);
        UiIcons.draw(canvas, iconKind, new RectF(left, cy - icon / 2f,
                left + icon, cy + icon / 2f), 0xff444444, 0f);
        if (!text.isEmpty()) {
            canvas.drawText(text, left + icon + gap, cy - (smallText.ascent() + smallText.descent()) / 2f, smallText);
        }
        canvas.restore();
    }

    private void drawOutlinedUtility(Canvas canvas, RectF bounds, String text, String iconKind) {
        if (bounds.isEmpty()) return;
        decoration.setShader(null);
        decoration.setStyle(Paint.Style.STROKE);
        decoration.setStrokeWidth(Math.max(1, dp(0.8f)));
        decoration.setColor(0xffdedede);
        float radius = controlRadius(bounds);
        canvas.drawRoundRect(bounds, radius, radius, decoration);
        drawUtilityLabel(canvas, bounds, text, iconKind);
    }

    private void drawIconLabel(Canvas canvas, RectF bounds, String text, String iconKind, int color,
                               float textSize, float iconSize, float iconAngle) {
        smallText.setTypeface(PreviewDialogStyle.regular());
        smallText.setTextSize(textSize);
        smallText.setLetterSpacing(0f);
        smallText.setColor(color);
        float gap = dp("keyboard".equals(iconKind) ? 3 : 5);
        // At least 1 px, so ellipsize always gets a positive width even on very narrow buttons.
        float labelWidth = Math.max(1f, bounds.width() - iconSize - gap - dp("keyboard".equals(iconKind) ? 2 : 6));
        CharSequence label = TextUtils.ellipsize(text, smallText, labelWidth, TextUtils.TruncateAt.END);
        // Centres icon, gap and ellipsized label as one group, so a shortened label stays centred.
        float left = bounds.centerX() - (iconSize + gap + smallText.measureText(label.toString())) / 2f;
        float cy = bounds.centerY();
        canvas.save();
        canvas.clipRect(bounds);
        RectF iconBounds = new RectF(left, cy - iconSize / 2f, left + iconSize, cy + iconSize / 2f);
        // A white live icon is drawn in its own layer so that whiteCaptureIcon's settings apply
        // when the layer is composited.
        if ("live_on".equals(iconKind) && color == 0xffffffff) {
            int layer = canvas.saveLayer(iconBounds, whiteCaptureIcon);
            UiIcons.draw(canvas, iconKind, iconBounds, color, iconAngle);
            canvas.restoreToCount(layer);
        } else {
            UiIcons.draw(canvas, iconKind, iconBounds, color, iconAngle);
        }
        canvas.drawText(label.toString(), left + iconSize + gap, cy - (smallText.ascent() + smallText.descent()) / 2f, smallText);
        canvas.restore();
    }

    /**
     * Facing mode outside the camera uses a band 32 dp tall centred on the divider across the text
     * column. Otherwise the band spans the footer between the insets.
     */
    private void layoutAudioLevelBounds() {
        if (facingMode && !cameraPresentation) {
            float y = facingDividerIconY();
            holdAudioBounds.set(textLeft, y - dp(16), textLeft + textWidth, y + dp(16));
            return;
        }
        float startX = footerInsetLeft + dp(8);
        float endX = getWidth() - footerInsetRight - dp(8);
        RectF anchor = audioLevelAnchor();
        // No anchor or no horizontal room leaves the bounds empty, and nothing is drawn.
        if (anchor.isEmpty() || endX <= startX) {
            holdAudioBounds.setEmpty();
            return;
        }
        float cy = anchor.top - footerStatusHeight / 2f - dp(3);
        // Clamped to 3–24 dp. For example, a 20 dp status height gives 14 dp and a 40 dp status
        // height gives 24 dp.
        float height = Math.max(dp(3), Math.min(dp(24), footerStatusHeight - dp(6)));
        holdAudioBounds.set(startX, cy - height / 2f, endX, cy + height / 2f);
    }

    /**
     * Amplitude counts only while capture is running and the last level is under 160 ms old.
     * Otherwise it drops to 0, so the waveform goes flat when level updates stop.
     */
    private void drawHoldAudioLevel(Canvas canvas) {
        layoutAudioLevelBounds();
        if (holdAudioBounds.isEmpty()) return;
        long now = SystemClock.uptimeMillis();
        float amplitude = audioLevelCaptureActive() && now - holdLevelAt < 160L
                ? holdLevelSmoothed : 0f;
        canvas.save();
        if (facingMode) {
            canvas.clipRect(textLeft, facingPanelsTop(),
                    textLeft + textWidth, facingPanelsBottom());
            // Cuts a circle around the drag-hint icon out of the clip so the wave does not draw
            // over it. The radius is 18% of the hint size plus 1.5 dp.
            if (facingDragHintShowing) {
                Path iconGap = new Path();
                iconGap.addCircle(facingSwapBounds.centerX(), facingDividerIconY(),
                        facingDragHintSize() * 0.18f + dp(1.5f), Path.Direction.CW);
                canvas.clipPath(iconGap, Region.Op.DIFFERENCE);
            }
        }
        siriWaveform.draw(canvas, holdAudioBounds, amplitude, now, systemMotionAllowed);
        canvas.restore();
    }

    /**
     * Animation runs only while the control is visible, focused, idle and reduced motion is not
     * requested. The same test also stops rescheduling.
     */
    private boolean canAnimateMarketIcon() {
        return marketRequestedListener != null && !trophyButtonBounds.isEmpty()
                && systemMotionAllowed && !marketTouchActive && !cameraPresentation
                && isEnabled() && hasWindowFocus() && isAttachedToWindow()
                && isShown() && getWindowVisibility() == VISIBLE;
    }

    /**
     * The flag is cleared together with the removed callback so a later draw can post a new frame.
     */
    private void cancelMarketIconFrame() {
        removeCallbacks(marketIconFrame);
        marketIconFrameScheduled = false;
    }

    private void pauseMarketPresentation() {
        marketTicker.pause(SystemClock.uptimeMillis());
        cancelMarketIconFrame();
        // Ownership is only released if a press had taken it.
        if (marketTouchActive) requestCaptureTouchOwnership(false);
        marketTouchActive = false;
        marketPressedPostId = "";
    }

    private void drawMarketIcon(Canvas canvas, long now) {
        // Hidden control: drop any pending frame so callbacks stop posting.
        if (trophyButtonBounds.isEmpty()) {
            cancelMarketIconFrame();
            return;
        }
        if (!roomChat() && marketInHeader) {
            drawMarketCapsule(canvas, now);
            return;
        }
        if (roomChat()) drawFooterSurface(canvas, trophyButtonBounds, false);
        // The ticker stays paused and its drawn state is cleared; only the face may animate.
        marketTicker.pause(now);
        marketDrawnPostId = "";
        marketDrawnText = "";
        marketTickerBounds.setEmpty();
        marketTickerOffset = 0f;
        boolean animate = canAnimateMarketIcon();
        float avatarLook = animate ? MarketLookAnimation.offset(now) : 0f;
        // In room chat the face is 70% of the smaller side, capped at 26 dp. For example, 30 dp
        // bounds give a 21 dp face.
        float size = roomChat() ? Math.min(dp(26), Math.min(trophyButtonBounds.width(),
                trophyButtonBounds.height()) * 0.7f) : dp(20);
        boolean idleLabel = !roomChat() && facingMode && !marketInHeader;
        String text = roomChat() ? ""
                : (idleLabel ? idleUtilityLabel("market")
                : (marketInHeader ? "" : utilityLabel("market")));
        smallText.setTypeface(PreviewDialogStyle.regular());
        smallText.setTextSize(idleLabel ? idleUtilityTextSize : sp(12));
        smallText.setLetterSpacing(0f);
        smallText.setColor(0xff444444);
        float padding = idleLabel
                ? (text.isEmpty() ? 0 : dp(3)) + dp(4) : dp(10);
        float textWidth = Math.max(1f, trophyButtonBounds.width() - size - padding);
        CharSequence label = TextUtils.ellipsize(text, smallText, textWidth, TextUtils.TruncateAt.END);
        // No label means no gap, so the face alone is centred.
        float gap = label.length() == 0 ? 0f : (idleLabel ? dp(3) : dp(5));
        float left = trophyButtonBounds.centerX()
                - (size + gap + smallText.measureText(label.toString())) / 2f;
        float cy = trophyButtonBounds.centerY();
        canvas.save();
        canvas.clipRect(trophyButtonBounds);
        marketFaceBounds.set(left, cy - size / 2f, left + size, cy + size / 2f);
        MarketFacePainter.draw(canvas, marketFaceBounds, avatarLook,
                animate ? MarketLookAnimation.blink(now) : 1f);
        if (label.length() > 0) {
            canvas.drawText(label.toString(), left + size + gap,
                    cy - (smallText.ascent() + smallText.descent()) / 2f, smallText);
        }
        canvas.restore();
        // The flag keeps at most one frame callback pending, however often the view redraws.
        if (animate && !marketIconFrameScheduled) {
            marketIconFrameScheduled = true;
            postDelayed(marketIconFrame, MarketLookAnimation.nextDelay(now));
        } else if (!animate) cancelMarketIconFrame();
    }

    /**
     * Header variant: an outlined capsule 28 dp tall. A 14 dp corner radius, half the height,
     * gives fully round ends.
     */
    private void drawMarketCapsule(Canvas canvas, long now) {
        RectF tube = new RectF(trophyButtonBounds.left, trophyButtonBounds.centerY() - dp(14),
                Math.max(trophyButtonBounds.left + 1f, trophyButtonBounds.right - dp(7)),
                trophyButtonBounds.centerY() + dp(14));
        decoration.setShader(null);
        decoration.setStyle(Paint.Style.STROKE);
        decoration.setColor(0xffc6c6c6);
        decoration.setStrokeWidth(Math.max(1, dp(1)));
        marketCapsulePath.reset();
        marketCapsulePath.addRoundRect(tube, dp(14), dp(14), Path.Direction.CW);
        canvas.drawPath(marketCapsulePath, decoration);
        boolean active = canAnimateMarketIcon();
        // Like the footer icon, the ticker stays paused and its drawn state is cleared here.
        marketTicker.pause(now);
        marketDrawnPostId = "";
        marketDrawnText = "";
        marketTickerBounds.setEmpty();
        marketTickerOffset = 0f;
        float cy = tube.centerY();
        float iconSize = dp(16);
        smallText.setTypeface(PreviewDialogStyle.regular());
        smallText.setTextSize(sp(16));
        smallText.setLetterSpacing(0f);
        smallText.setColor(0xff555555);
        float faceLeft = tube.left + dp(8);
        marketFaceBounds.set(faceLeft, cy - iconSize / 2f, faceLeft + iconSize, cy + iconSize / 2f);
        MarketFacePainter.draw(canvas, marketFaceBounds,
                active ? MarketLookAnimation.offset(now) : 0f,
                active ? MarketLookAnimation.blink(now) : 1f);
        float textLeft = marketFaceBounds.right + dp(5);
        smallText.setTextSize(sp(11));
        CharSequence text = TextUtils.ellipsize(
                ui("市场", "Рынок"), smallText, Math.max(1f, tube.right - dp(8) - textLeft),
                TextUtils.TruncateAt.END);
        canvas.drawText(text.toString(), textLeft,
                cy - (smallText.ascent() + smallText.descent()) / 2f, smallText);
        if (active && !marketIconFrameScheduled) {
            marketIconFrameScheduled = true;
            postDelayed(marketIconFrame, MarketLookAnimation.nextDelay(now));
        } else if (!active) cancelMarketIconFrame();
    }

    /**
     * The ticker is paused for the duration of a press and resumed on UP or CANCEL.
     */
    private boolean handleMarketTouch(MotionEvent event) {
        int action = event.getActionMasked();
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) {
            layoutFooterControls();
            if (isEnabled() && !trophyButtonBounds.isEmpty()
                    && trophyButtonBounds.contains(event.getX(), event.getY())) {
                marketTouchActive = true;
                marketTouchCancelled = false;
                marketDownX = event.getX();
                marketDownY = event.getY();
                // Remember which post this touch pressed.
                marketPressedPostId = marketDrawnPostId;
                marketTicker.pause(now);
                requestCaptureTouchOwnership(true);
                invalidate();
                return true;
            }
            return false;
        }
        if (!marketTouchActive) return false;
        if (action == MotionEvent.ACTION_MOVE) {
            float slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            // Movement past touch slop turns the press into a cancelled one. Later events are
            // still consumed.
            if (Math.hypot(event.getX() - marketDownX, event.getY() - marketDownY) > slop) {
                marketTouchCancelled = true;
            }
            return true;
        }
        if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP) {
            marketTouchCancelled = true;
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            boolean inside = action == MotionEvent.ACTION_UP && !marketTouchCancelled
                    && trophyButtonBounds.contains(event.getX(), event.getY());
            // The finally block restores touch state, the ticker and ownership even if the
            // listener throws.
            try {
                if (inside && marketRequestedListener != null) { marketRequestedListener.run(); performClick(); }
            } finally {
                marketTouchActive = false;
                marketPressedPostId = "";
                marketTicker.resume(now);
                requestCaptureTouchOwnership(false);
                invalidate();
            }
            return true;
        }
        // Other events while pressed are consumed to keep the gesture here.
        return true;
    }

}
