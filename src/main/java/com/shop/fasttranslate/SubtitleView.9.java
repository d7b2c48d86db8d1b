package com.shop.fasttranslate;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.LongSparseArray;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Group.key joins id and part with a colon, so id 7 and part 2 give "7:2". Selection and hits
 * match on this key.
 */
public final class SubtitleView extends View {
    private static final class Group {
        float fontSize;
        float height;
        StaticLayout originalLayout;
        TextPaint originalPaint;
        boolean overfull;
        float separatorTop;
        float textTop;
        float top;
        StaticLayout translationLayout;
        TextPaint translationPaint;
        float translationTop;
        final ArrayList<Entry> members = new ArrayList<>();
        final ArrayList<BilingualPagination.Page> parts = new ArrayList<>();
        final ArrayList<Integer> partIndices = new ArrayList<>();
        final ArrayList<MotionSlice> originalSlices = new ArrayList<>();
        final ArrayList<MotionSlice> targetSlices = new ArrayList<>();
        String original = "";
        String translation = "";
        final long id;
        final int part;
        final String key;
        final String language;

        Group(long id, int part, String language) {
            this.id = id;
            this.part = part;
            this.key = id + ":" + part;
            this.language = language;
        }
    }

    private static final class MotionSlice {
        final LongSparseArray<CellGeometry> geometry = new LongSparseArray<>();
        final StaggerTextModel model;
        final int entryStart;
        final int groupStart;
        final int length;

        MotionSlice(StaggerTextModel model, int entryStart, int groupStart, int length) {
            this.model = model;
            this.entryStart = entryStart;
            this.groupStart = groupStart;
            this.length = length;
        }
    }

    private static final class GroupHit {
        final long id;
        final String key;
        final RectF bounds;
        final boolean topHalf;
        final float anchorY;

        /**
         * Hits made with this constructor count as the bottom half, with the anchor at the
         * vertical center of their bounds.
         */
        GroupHit(Group group, RectF bounds) {
            this(group, bounds, false, bounds.centerY());
        }

        GroupHit(Group group, RectF bounds, boolean topHalf, float anchorY) {
            this.id = group.id;
            this.key = group.key;
            this.bounds = bounds;
            this.topHalf = topHalf;
            this.anchorY = anchorY;
        }
    }

    private boolean cameraPresentation;
    private boolean facingMode;
    private boolean holdingCapture;
    private int insetLeft;
    private int insetRight;
    private float textLeft;
    private float textWidth;
    private boolean selectionFromTop;
    private final ArrayList<GroupHit> groupHits = new ArrayList<>();
    private String selectedGroupKey = "";
    private final Path connectionPath = new Path();
    private final Path visibleConnectionPath = new Path();
    private final PathMeasure connectionMeasure = new PathMeasure();
    private final RectF emptyPromptZhBounds = new RectF();
    private final RectF emptyPromptRuBounds = new RectF();
    private float headerHeight;
    private float headerGap;
    private final RectF facingDividerBounds = new RectF();
    private final RectF facingSwapBounds = new RectF();
    private final Paint decoration = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint smallText = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private float topPadding;
    private float facingSplitFraction = .5f;
    private boolean facingSwapAnimating;
    private float facingSwapStartAngle;
    private float facingSwapTargetAngle;
    private long facingSwapStartedAt;
    private boolean facingSwapFrameScheduled;
    private boolean dividerTouchActive;
    private boolean facingDragHintStarted;
    private boolean facingDragHintSeen;
    private boolean facingDragHintActive;
    private boolean facingDragHintShowing;
    private boolean facingDragHintScheduled;
    private boolean facingTutorialGesture;
    private boolean facingTutorialAwaitingFocus;
    private boolean facingLanguagesSwapped;
    private float facingDragHintBaseSplit;
    private boolean facingDragHintBaseSwapped;
    private int facingDragHintPhase;
    private long facingDragHintStartedAt;
    private String issue = "";
    private final Handler captureGestureHandler = new Handler(Looper.getMainLooper());
    private final Runnable facingDragHintStep = this::advanceFacingDragHint;
    private final Runnable facingSwapFrame = () -> {
        facingSwapFrameScheduled = false;
        if (!facingSwapAnimating) return;
        if (canAnimateFacingSwap() && SystemClock.uptimeMillis() - facingSwapStartedAt < 320L) {
            invalidateFacingSwapIcon();
        } else {
            stopFacingSwapAnimation();
        }
    };
    private long connectionStartedAt;

    private void drawFacingPanel(Canvas canvas, Group group, RectF bounds, boolean flipped, StaticLayout layout,
            String text, String textLanguage, List<MotionSlice> slices, boolean animate, long now, float offsetY) {
        RectF concealedBounds = bounds;
        canvas.save();
        // Clipping before the optional rotation keeps all drawing inside the panel, whichever way
        // it faces.
        canvas.clipRect(bounds);
        if (flipped) {
            canvas.rotate(180.0F, bounds.centerX(), bounds.centerY());
        }
        // This clip is set after the rotation, so on a flipped panel the top padding and the
        // bottom inset land on the opposite screen edges.
        canvas.clipRect(bounds.left, bounds.top + topPadding, bounds.right, bounds.bottom - facingInnerBottom());
        float groupTop = bounds.top + offsetY;
        float voiceWidth = facingVoiceWidth();
        float voiceLeft = textLeft + textWidth - voiceWidth;
        RectF groupBounds = new RectF(textLeft - dp(4.0F), groupTop, textLeft + textWidth + dp(4.0F),
                group.height + groupTop);
        if (groupMarked(group)) {
            decoration.setShader(null);
            decoration.setColor(-657931);
            decoration.setStyle(Paint.Style.FILL);
            canvas.drawRoundRect(groupBounds, dp(8.0F), dp(8.0F), decoration);
        }
        if (selectedGroupKey.equals(group.key)) {
            drawSelectionFill(canvas, groupBounds.top, groupBounds.bottom);
        }
        // Anchor in screen space: a rotated panel mirrors its center about the panel's middle.
        float anchorY = flipped ? bounds.centerY() * 2.0F - groupBounds.centerY() : groupBounds.centerY();
        // The hit is recorded only when clipVisibleHit returns true. Flipped panels also pass
        // their panel bounds to it.
        if (clipVisibleHit(canvas, groupBounds, flipped ? concealedBounds : null)) {
            groupHits.add(new GroupHit(group, groupBounds, flipped, anchorY));
        }
        drawGroupLabel(canvas, group, groupTop, voiceLeft - dp(8.0F));
        drawVoiceFor(canvas, group, text, textLanguage, voiceLeft, groupTop, voiceWidth,
                flipped ? concealedBounds : null);
        if (!text.isEmpty()) {
            canvas.save();
            canvas.translate(textLeft, headerHeight + groupTop + headerGap);
            drawCaption(canvas, layout, slices, animate, now);
            // The last argument is true only when the panel text is in the group's own language.
            drawReceiptCursor(canvas, layout, group, textLanguage.equals(group.language), now);
            canvas.restore();
        } else {
            // With no text yet, a placeholder is drawn. Subtracting the ascent puts its top at the
            // top of the text area.
            smallText.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            smallText.setTextSize(sp(15.0F));
            smallText.setColor(-6710887);
            canvas.drawText(ui("\u6b63\u5728\u7ffb\u8bd1\u2026", "\u041f\u0435\u0440\u0435\u0432\u043e\u0434\u2026"),
                    textLeft, headerHeight + groupTop + headerGap - smallText.ascent(), smallText);
        }
        drawRule(canvas, groupTop + group.height - dp(2.0F));
        canvas.restore();
    }

    private void drawFacingConnection(Canvas canvas, long now) {
        if (selectedGroupKey.isEmpty()) {
            return;
        }
        GroupHit topHit = null;
        GroupHit bottomHit = null;
        // A hit counts only when its anchor lies in [bounds.top, bounds.bottom). When several hits
        // share a half, the last one wins.
        for (GroupHit candidate : groupHits) {
            if (selectedGroupKey.equals(candidate.key) && !(candidate.anchorY < candidate.bounds.top)
                    && !(candidate.anchorY >= candidate.bounds.bottom)) {
                if (candidate.topHalf) {
                    topHit = candidate;
                    continue;
                }
                bottomHit = candidate;
            }
        }
        // A connection is drawn only when the selected group has a hit in both halves.
        if (topHit != null && bottomHit != null) {
            GroupHit startHit = selectionFromTop ? topHit : bottomHit;
            GroupHit endHit = selectionFromTop ? bottomHit : topHit;
            float startX = selectionFromTop ? startHit.bounds.left - dp(1.0F) : startHit.bounds.right + dp(1.0F);
            float endX = selectionFromTop ? endHit.bounds.left - dp(1.0F) : endHit.bounds.right + dp(1.0F);
            // Room is the free width between the nearer endpoint and the inset, minus 3dp. The
            // bend never exceeds it, so the curve stays inside the insets.
            float room = selectionFromTop ? Math.min(startX, endX) - insetLeft - dp(3.0F)
                    : getWidth() - insetRight - dp(3.0F) - Math.max(startX, endX);
            float bend = Math.min(dp(16.0F), room);
            // With no room at all, nothing is drawn.
            if (bend <= 0.0F) {
                return;
            }
            // Selections from the top bulge to the left of the left edges. Otherwise the curve
            // bulges to the right of the right edges.
            if (selectionFromTop) {
                bend = -bend;
            }
            connectionPath.rewind();
            connectionPath.moveTo(startX, startHit.anchorY);
            connectionPath.cubicTo(startX + bend, startHit.anchorY, endX + bend, endHit.anchorY, endX,
                    endHit.anchorY);
            float progress;
            // A start time of 0 means there is no reveal animation, so the curve is drawn whole.
            if (connectionStartedAt == 0L) {
                progress = 1.0F;
            } else {
                // For example, 195 ms after the start gives progress 0.5. Remaining is then 0.5,
                // and 1 - 0.125 = 87.5% of the length is shown.
                progress = Math.min(1.0F, Math.max(0.0F, (now - connectionStartedAt) / 390.0F));
            }
            Path drawnPath = connectionPath;
            if (progress < 1.0F) {
                // Reveal the curve with a cubic ease-out.
                float remaining = 1.0F - progress;
                connectionMeasure.setPath(connectionPath, false);
                visibleConnectionPath.rewind();
                connectionMeasure.getSegment(0.0F,
                        connectionMeasure.getLength() * (1.0F - remaining * remaining * remaining),
                        visibleConnectionPath, true);
                drawnPath = visibleConnectionPath;
                // Another frame is requested until progress reaches 1.
                postInvalidateOnAnimation();
            }
            decoration.setShader(null);
            decoration.setColor(-3750202);
            decoration.setStyle(Paint.Style.STROKE);
            decoration.setStrokeWidth(Math.max(1, dp(1.0F)));
            decoration.setStrokeCap(Paint.Cap.ROUND);
            canvas.drawPath(drawnPath, decoration);
            drawConnectionPort(canvas, startX, startHit.anchorY);
            // The end port appears only once the curve reaches it.
            if (progress >= 1.0F) {
                drawConnectionPort(canvas, endX, endHit.anchorY);
            }
            // The paint is shared, so the cap goes back to BUTT for later strokes.
            decoration.setStrokeCap(Paint.Cap.BUTT);
        }
    }

    private void layoutFacingDivider() {
        // Both rectangles are cleared first, so they stay empty outside facing mode, in camera
        // presentation, or when the panels are under 1px tall.
        facingDividerBounds.setEmpty();
        facingSwapBounds.setEmpty();
        if (!facingMode || cameraPresentation) {
            return;
        }
        float panelsTop = facingPanelsTop();
        float panelsHeight = facingPanelsBottom() - panelsTop;
        if (panelsHeight < 1.0F) {
            return;
        }
        // Capping the radius at half the panel height keeps the clamp range below non-empty. For
        // example, a 30px panel height gives a radius of at most 15px.
        float radius = Math.min(dp(22.0F), panelsHeight / 2.0F);
        float middle = Math.max(panelsTop + radius, Math.min(facingPanelsBottom() - radius, facingMiddle()));
        float top = middle - radius;
        float bottom = middle + radius;
        facingDividerBounds.set(insetLeft, top, getWidth() - insetRight, bottom);
        float centerX = insetLeft + contentWidth() / 2.0F;
        facingSwapBounds.set(centerX - dp(22.0F), top, centerX + dp(22.0F), bottom);
    }

    private void drawFacingDivider(Canvas canvas) {
        layoutFacingDivider();
        // Empty swap bounds mean no divider is laid out, so nothing is drawn.
        if (facingSwapBounds.isEmpty()) {
            return;
        }
        maybeStartFacingDragHint();
        float middle = facingMiddle();
        float centerX = facingSwapBounds.centerX();
        float iconY = facingDividerIconY();
        decoration.setShader(null);
        decoration.setStyle(Paint.Style.STROKE);
        decoration.setStrokeWidth(Math.max(1, dp(0.6F)));
        decoration.setColor(-7566196);
        drawHoldAudioLevel(canvas);
        decoration.setColor(-8947849);
        decoration.setStrokeWidth(Math.max(1, dp(1.25F)));
        decoration.setStrokeCap(Paint.Cap.ROUND);
        decoration.setStrokeJoin(Paint.Join.ROUND);
        int arrowDirection = FacingDividerPolicy.arrowDirection(facingSplitFraction, 0);
        // While the hint shows, it replaces the swap icon and the arrow. The cap is reset before
        // the early return.
        if (facingDragHintShowing) {
            drawFacingDragHint(canvas, centerX, iconY);
            decoration.setStrokeCap(Paint.Cap.BUTT);
            return;
        }
        // A direction of 0 shows the rotating swap icon. Otherwise an arrow is shown, rotated 180
        // degrees when the direction is positive.
        if (arrowDirection == 0) {
            float radius = Math.min(dp(10.0F), facingDividerRadius());
            canvas.save();
            canvas.rotate(facingSwapAngle(SystemClock.uptimeMillis()), centerX, iconY);
            UiIcons.draw(canvas, "mirror_swap",
                    new RectF(centerX - radius, iconY - radius, centerX + radius, iconY + radius),
                    -10066330, 0.0F);
            canvas.restore();
            // This does nothing unless a swap animation is running.
            scheduleFacingSwapFrame();
        } else {
            // The arrow box is 24dp wide and 8dp tall. It sits just above the middle when the
            // direction is negative and just below it otherwise.
            RectF arrowBounds = new RectF(centerX - dp(12.0F), arrowDirection < 0 ? middle - dp(8.0F) : middle,
                    centerX + dp(12.0F), arrowDirection >= 0 ? middle + dp(8.0F) : middle);
            canvas.save();
            if (arrowDirection > 0) {
                canvas.rotate(180.0F, arrowBounds.centerX(), arrowBounds.centerY());
            }
            UiIcons.draw(canvas, "divider_down", arrowBounds, -7171438, 0.0F);
            canvas.restore();
        }
        decoration.setStrokeCap(Paint.Cap.BUTT);
    }

    /**
     * The animation runs only while every condition here holds. If any one fails, the next frame
     * or angle query stops it.
     */
    private boolean canAnimateFacingSwap() {
        return facingMode && !cameraPresentation && isEnabled() && isAttachedToWindow() && isShown()
                && getWindowVisibility() == View.VISIBLE && hasWindowFocus() && readSystemMotionPreference();
    }

    private float facingSwapAngle(long now) {
        if (!facingSwapAnimating) {
            return 0.0F;
        }
        // Frames are drawn for 320 ms after the start.
        if (canAnimateFacingSwap() && now - facingSwapStartedAt < 320L) {
            float t = Math.max(0.0F, Math.min(1.0F, (now - facingSwapStartedAt) / 320.0F));
            // Smoothstep between the start and target angles.
            return facingSwapStartAngle
                    + (facingSwapTargetAngle - facingSwapStartAngle) * (t * t * (3.0F - t * 2.0F));
        }
        // Reading the angle after the time has run out also ends the animation, which resets the
        // angles and returns 0.
        stopFacingSwapAnimation();
        return 0.0F;
    }

    private void startFacingSwapAnimation() {
        if (!canAnimateFacingSwap()) {
            stopFacingSwapAnimation();
            return;
        }
        long now = SystemClock.uptimeMillis();
        // The current angle is read before any field changes, so a restart mid-turn continues from
        // the angle on screen. This read may itself stop the animation, which clears
        // facingSwapAnimating before the next line tests it.
        float currentAngle = facingSwapAngle(now);
        float turnTarget = FacingDividerPolicy.turnTarget(facingSwapAnimating ? facingSwapTargetAngle : 0.0F,
                facingLanguagesSwapped);
        facingSwapStartAngle = currentAngle;
        facingSwapTargetAngle = turnTarget;
        facingSwapStartedAt = now;
        facingSwapAnimating = true;
        invalidateFacingSwapIcon();
        scheduleFacingSwapFrame();
    }

    private void scheduleFacingSwapFrame() {
        if (!facingSwapAnimating) {
            return;
        }
        if (!canAnimateFacingSwap()) {
            stopFacingSwapAnimation();
            return;
        }
        if (facingSwapFrameScheduled) {
            return;
        }
        facingSwapFrameScheduled = true;
        // Each frame reschedules itself through the redraw of the icon. The flag prevents posting
        // the same frame twice.
        postDelayed(facingSwapFrame, 16L);
    }

    private void invalidateFacingSwapIcon() {
        if (facingSwapBounds != null && !facingSwapBounds.isEmpty()) {
            int margin = dp(2.0F);
            // Only the icon rectangle is redrawn, rounded outward and grown by 2dp on each side.
            invalidate((int) Math.floor(facingSwapBounds.left) - margin,
                    (int) Math.floor(facingSwapBounds.top) - margin,
                    (int) Math.ceil(facingSwapBounds.right) + margin,
                    (int) Math.ceil(facingSwapBounds.bottom) + margin);
        }
    }

    private void stopFacingSwapAnimation() {
        if (facingSwapFrame != null) {
            removeCallbacks(facingSwapFrame);
        }
        boolean wasAnimating = facingSwapAnimating;
        facingSwapAnimating = false;
        facingSwapFrameScheduled = false;
        facingSwapStartAngle = 0.0F;
        facingSwapTargetAngle = 0.0F;
        // Invalidating only when an animation was running keeps repeated stops from causing
        // redraws.
        if (wasAnimating) {
            invalidateFacingSwapIcon();
        }
    }

    private float facingDragHintSize() {
        return dp(42.0F);
    }

    /** Returns the label top below or above the hand icon, avoiding the empty prompts; NaN if neither fits. */
    private float facingDragHintLabelTop(float iconY, float iconSize, float labelHeight) {
        // The hand icon spans from iconY - 0.22 * size to iconY + 0.78 * size. "Below" starts 14dp
        // under it, and "above" ends 14dp over it.
        float below = 0.78F * iconSize + iconY + dp(14.0F);
        float above = iconY - iconSize * 0.22F - dp(14.0F) - labelHeight;
        RectF[] prompts = {emptyPromptZhBounds, emptyPromptRuBounds};
        for (int i = 0; i < 2; i++) {
            RectF prompt = prompts[i];
            if (!prompt.isEmpty()) {
                // Each non-empty prompt pushes the label 10dp clear of it.
                below = Math.max(below, prompt.bottom + dp(10.0F));
                above = Math.min(above, prompt.top - dp(10.0F) - labelHeight);
            }
        }
        if (labelHeight + below <= facingPanelsBottom() - dp(6.0F)) {
            return below;
        }
        if (above >= facingPanelsTop() + dp(6.0F)) {
            return above;
        }
        return Float.NaN;
    }

    private void drawFacingDragHint(Canvas canvas, float centerX, float iconY) {
        float size = facingDragHintSize();
        // The icon is placed so that the point at (0.41, 0.22) of its size lands on (centerX,
        // iconY). At 42dp that is 17.22dp left of centerX and 9.24dp above iconY.
        float iconLeft = centerX - 0.41F * size;
        float iconTop = iconY - 0.22F * size;
        UiIcons.draw(canvas, "drag_hand", new RectF(iconLeft, iconTop, iconLeft + size, iconTop + size),
                -10066330, 0.0F);
        String zh;
        String ru;
        // Phases 0 and 1 show the first pair of labels, and later phases show the second pair.
        if (facingDragHintPhase < 2) {
            zh = "\u70b9\u4e00\u4e0b\uff0c\u4ea4\u6362\u4e2d\u4fc4\u6587";
            ru = "\u041d\u0430\u0436\u043c\u0438\u0442\u0435, \u0447\u0442\u043e\u0431\u044b \u043f\u043e\u043c\u0435\u043d\u044f\u0442\u044c \u044f\u0437\u044b\u043a\u0438";
        } else {
            zh = "\u4e0a\u4e0b\u62d6\u52a8\uff0c\u8c03\u6574\u663e\u793a\u533a\u57df";
            ru = "\u041f\u043e\u0442\u044f\u043d\u0438\u0442\u0435 \u0432\u0432\u0435\u0440\u0445 \u0438\u043b\u0438 \u0432\u043d\u0438\u0437";
        }
        String label = ui(zh, ru);
        smallText.setTypeface(PreviewDialogStyle.regular());
        smallText.setTextSize(sp(12.0F));
        smallText.setLetterSpacing(0.0F);
        smallText.setColor(-10066330);
        // The 24dp width holds 12dp padding on each side, matching the text inset below. The width
        // never drops under 1px.
        String shown = TextUtils.ellipsize(label, smallText, Math.max(1.0F, textWidth - dp(24.0F)),
                TextUtils.TruncateAt.END).toString();
        float labelWidth = smallText.measureText(shown) + dp(24.0F);
        float labelHeight = smallText.getFontSpacing() + dp(14.0F);
        float labelTop = facingDragHintLabelTop(iconY, size, labelHeight);
        // If the label fits neither below nor above, only the hand is drawn.
        if (Float.isNaN(labelTop)) {
            return;
        }
        float halfWidth = labelWidth / 2.0F;
        RectF labelBounds = new RectF(centerX - halfWidth, labelTop, centerX + halfWidth, labelHeight + labelTop);
        decoration.setShader(null);
        decoration.setStyle(Paint.Style.FILL);
        decoration.setColor(-789517);
        canvas.drawRoundRect(labelBounds, dp(14.0F), dp(14.0F), decoration);
        canvas.drawText(shown, labelBounds.left + dp(12.0F),
                labelBounds.centerY() - (smallText.ascent() + smallText.descent()) / 2.0F, smallText);
    }

    private float facingDragHintFlipScale() {
        if (!facingDragHintShowing) {
            return 1.0F;
        }
        long elapsed = facingDragHintElapsed();
        long flipStart = 2300L;
        long flipTime;
        // Two 520 ms flip windows exist, at 900–1420 ms and at 2300–2820 ms. Outside them the
        // scale is 1.
        if (elapsed < 2300L || elapsed > 2820L) {
            flipStart = 900L;
            if (elapsed < 900L || elapsed > 1420L) {
                flipTime = -1L;
            } else {
                flipTime = elapsed - flipStart;
            }
        } else {
            flipTime = elapsed - flipStart;
        }
        // Over a window, |cos| goes 1 → 0 → 1. The 0.02 floor keeps the width from reaching zero.
        // For example, 260 ms into a window gives 0.02.
        return flipTime >= 0L ? Math.max(0.02F, (float) Math.abs(Math.cos(flipTime * Math.PI / 520.0))) : 1.0F;
    }

    private boolean canRunFacingDragHint() {
        // A tutorial gesture bypasses the seen flag and the issue and capture checks.
        return facingMode && (facingDragHintActive || FacingDividerPolicy.centered(facingSplitFraction))
                && !cameraPresentation && (facingTutorialGesture || !facingDragHintSeen) && isEnabled()
                && isAttachedToWindow() && isShown() && getWindowVisibility() == View.VISIBLE && hasWindowFocus()
                && readSystemMotionPreference() && shouldDrawEmptyPrompt()
                && (facingTutorialGesture || issue.isEmpty() && !continuousCaptureActive() && !holdingCapture);
    }

    private void maybeStartFacingDragHint() {
        // The hint starts automatically at most once, and never while the divider is being
        // touched.
        if (facingTutorialGesture || facingDragHintStarted || facingDragHintSeen || dividerTouchActive) {
            return;
        }
        if (!canRunFacingDragHint()) {
            return;
        }
        facingDragHintStarted = true;
        facingDragHintActive = true;
        facingDragHintShowing = false;
        facingDragHintPhase = 0;
        facingDragHintBaseSplit = facingSplitFraction;
        facingDragHintBaseSwapped = facingLanguagesSwapped;
        // The start time lies 700 ms ahead, so the first step runs after that delay.
        facingDragHintStartedAt = SystemClock.uptimeMillis() + 700L;
        scheduleFacingDragHintStep();
    }

    private void scheduleFacingDragHintStep() {
        // The scheduled flag keeps the step from being posted twice.
        if (!facingDragHintActive || facingDragHintScheduled) {
            return;
        }
        // While a tutorial waits for focus, no step is posted.
        if (facingTutorialGesture && facingTutorialAwaitingFocus) {
            return;
        }
        facingDragHintScheduled = true;
        // The delay is at least 16 ms, even when the start time has already passed.
        captureGestureHandler.postDelayed(facingDragHintStep,
                Math.max(16L, facingDragHintStartedAt - SystemClock.uptimeMillis()));
    }
}
