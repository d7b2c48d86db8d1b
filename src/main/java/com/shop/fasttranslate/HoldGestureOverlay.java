/*
 * Draws the press-and-hold voice overlay and works out which of send, cancel or edit the finger is
 * choosing. The overlay has a dimmed backdrop, a bubble holding either the live transcript or a
 * peer waveform, a status line, a half-oval board with two mirrored arc bands, and a bottom hint.
 * A session runs as begin(), then transcript() and trackFinger() or move() calls mixed with draw()
 * calls each frame, then end(). geometry() caches the layout until the size, keyboard bounds or
 * insets change. The band paths it builds are used both for painting and for the hit regions that
 * move() tests, so hits always match the last geometry computed. The Paint objects are shared
 * across steps, so any style change is undone before the next shape is drawn.
 */
package com.shop.fasttranslate;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.os.Build;
import android.os.SystemClock;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import java.util.ArrayList;

/**
 * Drawing and hit testing for the press-and-hold speech overlay.
 */
final class HoldGestureOverlay {
    /**
     * Shared fill paint for the backdrop, bubble, board and bands. buildHit and draw switch it to
     * STROKE for a moment and set it back to FILL.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Layer paint with saturation zero, so everything composited through it in drawTranscript
     * comes out grayscale.
     */
    private final Paint monochromeTextPaint = new Paint();
    /**
     * Layer paint whose SRC_IN white filter recolors every opaque pixel of the peer waveform layer
     * to white, keeping the waveform's alpha.
     */
    private final Paint lightWavePaint = new Paint();
    private final TextPaint text = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint bodyText = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
    /**
     * Rectangles filled by geometry(). Callers in the package read them, and draw() uses bubble
     * and wave.
     */
    final RectF bubble = new RectF();
    final RectF wave = new RectF();
    final RectF cancel = new RectF();
    final RectF edit = new RectF();
    final RectF board = new RectF();
    private final RectF boardRim = new RectF();
    private final Path cancelPath = new Path();
    private final Path editPath = new Path();
    private final Path hitPath = new Path();
    private final Path activeMask = new Path();
    private final Path cellPath = new Path();
    /**
     * Touch regions for the two bands, clipped to the view by hitClip. move() tests them before
     * falling back to HoldGesturePolicy.
     */
    private final Region cancelHit = new Region();
    private final Region editHit = new Region();
    private final Region hitClip = new Region();
    /**
     * Cached text-on-path layout for each band. configureLabel sets the path range, and
     * drawArcLabel fills in the size and offsets.
     */
    private final ArcLabel cancelLabel = new ArcLabel();
    private final ArcLabel editLabel = new ArcLabel();
    private final float density;
    /**
     * scaledDensity tracks the user's font scale. Text sizes take the smaller of an sp-based and a
     * dp-based size, so large font settings are capped.
     */
    private final float scaled;
    private boolean active;
    private long startedAt;
    private String value = "";
    /**
     * Replaced with a language-specific model once the first non-empty transcript arrives (see
     * transcript).
     */
    private StaggerTextModel textMotion = new StaggerTextModel();
    private HoldGesturePolicy.Choice choice = HoldGesturePolicy.Choice.SEND;
    private StaticLayout layout;
    private int layoutWidth;
    private int safeLeft;
    private int safeRight;
    /**
     * A width of -1 forces geometry() to rebuild on its next call, unless it is called with width
     * -1. setHorizontalInsets uses this to invalidate the cache.
     */
    private float geometryWidth = -1;
    private float geometryHeight;
    private float geometryTop;
    private float geometryBottom;
    private HoldOverlayGeometry dimensions;
    private LinearGradient boardTint;
    /**
     * Pool of MotionCell objects reused frame to frame. Only the first cellCount entries are valid
     * for the current frame.
     */
    private final ArrayList<MotionCell> cells = new ArrayList<>();
    private int cellCount;
    /**
     * One animating text range for the current frame: character offsets [start, end), its
     * progress, and its selection outline in the layout.
     */
    private static final class MotionCell {
        int start;
        int end;
        float progress;
        final android.graphics.Path path = new android.graphics.Path();
    }
    /**
     * Text-on-path state for a band label. hOffset is the distance along path where the text
     * starts, usableStart and usableEnd bound that distance, anchorX is the x the text tries to
     * centre under, and advance is the text width at size.
     */
    private static final class ArcLabel {
        final Path path = new Path();
        final PathMeasure measure = new PathMeasure();
        final float[] point = new float[2];
        String value = "";
        float size;
        float hOffset;
        float vOffset;
        float usableStart;
        float usableEnd;
        float anchorX;
        float advance;
    }

    HoldGestureOverlay(Context context) {
        density = context.getResources().getDisplayMetrics().density;
        scaled = context.getResources().getDisplayMetrics().scaledDensity;
        text.setTypeface(PreviewDialogStyle.regular());
        bodyText.setTypeface(PreviewDialogStyle.regular());
        ColorMatrix gray = new ColorMatrix();
        gray.setSaturation(0);
        monochromeTextPaint.setColorFilter(new ColorMatrixColorFilter(gray));
        lightWavePaint.setColorFilter(new PorterDuffColorFilter(
                0xFFFFFFFF, PorterDuff.Mode.SRC_IN));
    }

    /**
     * Starts a session at time now. Choice returns to SEND, and the transcript, layout and
     * animation cells are cleared so the first draw rebuilds them.
     */
    void begin(long now) {
        active = true;
        startedAt = now;
        value = "";
        layout = null;
        choice = HoldGesturePolicy.Choice.SEND;
        textMotion = new StaggerTextModel();
        cells.clear();
    }

    /**
     * Settling the text model here means no stagger animation carries into the next begin(), which
     * makes its own model anyway.
     */
    void end() {
        active = false;
        layout = null;
        value = "";
        textMotion.settle();
        cells.clear();
    }

    boolean active() {
        return active;
    }

    void transcript(String next) {
        transcript(next, true, SystemClock.uptimeMillis());
    }

    /**
     * Accepts a new transcript snapshot. A null is treated as empty.
     */
    void transcript(String next, boolean animate, long now) {
        String normalized = next == null ? "" : next;
        // The language hint is chosen only on the transition from empty to non-empty text. If any
        // Cyrillic char is present the model gets "ru", otherwise "zh"; later snapshots keep that
        // choice.
        if (value.length() == 0 && normalized.length() > 0) {
            textMotion = new StaggerTextModel(
                    hasCyrillic(normalized) ? "ru" : "zh");
        }
        // The model sees every snapshot, even an unchanged one. The layout and cells are dropped
        // only when the text actually differs, because cell offsets index the old string.
        textMotion.update(normalized, animate, now);
        if (!value.equals(normalized)) {
            value = normalized;
            layout = null;
            cells.clear();
        }
    }

    /**
     * Scans UTF-16 chars and returns on the first one in the basic CYRILLIC block. Other Cyrillic
     * blocks do not count.
     */
    private static boolean hasCyrillic(String text) {
        for (int index = 0; index < text.length(); index++) {
            if (Character.UnicodeBlock.of(text.charAt(index)) ==
                    Character.UnicodeBlock.CYRILLIC) {
                return true;
            }
        }
        return false;
    }

    /**
     * False whenever the overlay is inactive, whatever the model still holds.
     */
    boolean textAnimating(long now) {
        return active && textMotion.activeCount(now) > 0;
    }

    void settleText() {
        textMotion.settle();
    }

    HoldGesturePolicy.Choice choice() {
        return choice;
    }

    /**
     * Counts as SEND when the finger is still within touch slop of the down point, or inside the
     * keyboard strip: at or below buttonTop and within half of centerGap of centerX. For example,
     * with slop 8 and a drift of (5, 5), 50 <= 64 gives SEND.
     */
    void trackFinger(float x, float y, float downX, float downY, float touchSlop,
            float distance) {
        float dx = x - downX, dy = y - downY;
        boolean inKeyboard = dimensions != null && y >= dimensions.buttonTop &&
                Math.abs(x - dimensions.centerX) <= dimensions.centerGap / 2f;
        if (dx * dx + dy * dy <= touchSlop * touchSlop || inKeyboard) {
            choice = HoldGesturePolicy.Choice.SEND;
        } else {
            move(x, y, downX, distance);
        }
    }

    /**
     * Band regions take precedence, cancel before edit. Coordinates are truncated to int for
     * Region.contains, so 12.9 tests as 12.
     */
    void move(float x, float y, float downX, float distance) {
        if (cancelHit.contains((int) x, (int) y)) {
            choice = HoldGesturePolicy.Choice.CANCEL;
        } else if (editHit.contains((int) x, (int) y)) {
            choice = HoldGesturePolicy.Choice.EDIT;
        } else {
            choice = HoldGesturePolicy.choice(x, downX, distance, density);
        }
    }

    private float dp(float value) {
        return value * density;
    }

    /**
     * Insets feed HoldOverlayGeometry, so a change resets geometryWidth to force a full rebuild on
     * the next geometry() call. Equal values return early and keep the cache.
     */
    void setHorizontalInsets(int newSafeLeft, int newSafeRight) {
        if (safeLeft == newSafeLeft && safeRight == newSafeRight) {
            return;
        }
        safeLeft = newSafeLeft;
        safeRight = newSafeRight;
        geometryWidth = -1;
    }

    /**
     * Rebuilds the cached shapes only when dimensions is null or a size or keyboard bound changed.
     * The body layout and bubble rectangle are refreshed on every call.
     */
    void geometry(float width, float height, float keyboardTop,
            float keyboardBottom) {
        if (dimensions == null || width != geometryWidth ||
                height != geometryHeight || keyboardTop != geometryTop ||
                keyboardBottom != geometryBottom) {
            geometryWidth = width;
            geometryHeight = height;
            geometryTop = keyboardTop;
            geometryBottom = keyboardBottom;
            layout = null;
            dimensions = new HoldOverlayGeometry(width, height, keyboardTop,
                    keyboardBottom, density, scaled / density, safeLeft, safeRight);
            HoldOverlayGeometry d = dimensions;
            board.set(d.centerX - d.radiusX, d.centerY - d.radiusY,
                    d.centerX + d.radiusX, d.centerY + d.radiusY);
            // Vertical gradient from the board top to d.bottom. The alpha rises downward and CLAMP
            // holds the end colours beyond that span.
            boardTint = new LinearGradient(0, board.top, 0, d.bottom, 0x74ffffff,
                    0x9cffffff, Shader.TileMode.CLAMP);
            boardRim.set(board);
            // The rim is inset 1.6dp, half of the 3.2dp stroke used in draw(), so the stroke's
            // outer edge lines up with the board edge.
            boardRim.inset(dp(1.6f), dp(1.6f));
            buildBand(cancelPath, d);
            // The edit band is the cancel band reflected about the vertical line x = centerX, so
            // both bands have the same shape.
            Matrix mirror = new Matrix();
            mirror.setScale(-1f, 1f, d.centerX, 0f);
            cancelPath.transform(mirror, editPath);
            configureLabel(cancelLabel, d, false);
            configureLabel(editLabel, d, true);
            cancelPath.computeBounds(cancel, true);
            editPath.computeBounds(edit, true);
            // Visual bounds are cropped to the view. hitClip rounds the size up so a fractional
            // edge pixel stays hittable.
            cancel.intersect(0, 0, width, height);
            edit.intersect(0, 0, width, height);
            hitClip.set(0, 0, (int) Math.ceil(width), (int) Math.ceil(height));
            buildHit(cancelPath, cancelHit);
            buildHit(editPath, editHit);
        }
        HoldOverlayGeometry d = dimensions;
        // The transcript size is the smaller of 18sp and 20dp (compact) or 24dp.
        bodyText.setTextSize(Math.min(18f * scaled, dp(d.compact ? 20f : 24f)));
        bodyText.setColor(Color.WHITE);
        // 36dp leaves 18dp on each side, matching the clip and translate in drawTranscript. The
        // width is at least 1 because StaticLayout needs a positive width.
        int bodyWidth = Math.max(1, (int) (
                d.bubbleRight - d.bubbleLeft - dp(36f)));
        // The cells are cleared with the layout because their selection paths belong to the old
        // layout.
        if (layout == null || layoutWidth != bodyWidth) {
            layoutWidth = bodyWidth;
            // An ellipsis stands in while the transcript is empty so the bubble keeps a one-line
            // height. Lines are spaced at 1.12 and include no extra padding.
            layout = new StaticLayout(value.length() == 0 ? "…" : value,
                    bodyText, bodyWidth, Layout.Alignment.ALIGN_NORMAL,
                    1.12f, 0, false);
            cells.clear();
        }
        float desiredPadding = dp(d.compact ? 16f : 30f);
        // Height is the layout plus padding, at least 70dp, with bubbleMaxHeight winning last. For
        // example, at density 2 a 100px layout plus 60px padding gives 160, which is kept if the
        // maximum is 300. The bubble grows upward from bubbleBottom.
        float bubbleHeight = Math.min(d.bubbleMaxHeight,
                Math.max(dp(70f), layout.getHeight() + desiredPadding));
        bubble.set(d.bubbleLeft, d.bubbleBottom - bubbleHeight,
                d.bubbleRight, d.bubbleBottom);
        wave.setEmpty();
    }

    /**
     * Builds the touch region of a band: its filled shape joined with a
     * wide stroke around its outline.
     */
    private void buildHit(Path shape, Region output) {
        // First the filled band itself, clipped to the view.
        output.setPath(shape, hitClip);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(dp(16f));
        // A 16dp round-joined stroke of the outline, turned into a fill path, widens the region by
        // about 8dp on every side when unioned below.
        paint.getFillPath(shape, hitPath);
        Region touchable = new Region();
        touchable.setPath(hitPath, hitClip);
        output.op(touchable, Region.Op.UNION);
        // Restores FILL on the shared paint. The stroke width stays at 16dp, but draw() sets its
        // own width before stroking.
        paint.setStyle(Paint.Style.FILL);
    }

    /** One continuous arc band around the board with a rounded end cap. */
    private void buildBand(Path path, HoldOverlayGeometry d) {
        path.reset();
        RectF outer = new RectF(
                d.centerX - d.outerRadiusX, d.centerY - d.outerRadiusY,
                d.centerX + d.outerRadiusX, d.centerY + d.outerRadiusY);
        RectF inner = new RectF(
                d.centerX - d.innerRadiusX, d.centerY - d.innerRadiusY,
                d.centerX + d.innerRadiusX, d.centerY + d.innerRadiusY);
        // forceMoveTo starts a fresh contour at startAngle on the outer ellipse and sweeps to
        // endAngle. The start end is later closed with a straight segment.
        path.arcTo(outer, d.startAngle, d.endAngle - d.startAngle, true);
        double endRad = Math.toRadians(d.endAngle);
        float cosEnd = (float) Math.cos(endRad);
        float sinEnd = (float) Math.sin(endRad);
        float midRadiusX = d.innerRadiusX + d.band / 2f;
        float midRadiusY = d.innerRadiusY + d.band / 2f;
        // The cap is centred on the band's mid-line at endAngle, with radius band/2.
        float capCenterX = d.centerX + midRadiusX * cosEnd;
        float capCenterY = d.centerY + midRadiusY * sinEnd;
        // The derivative of the ellipse at endAngle gives the direction the band travels.
        // Normalised, it points past the band's end, where the cap bulges.
        float tangentX = -midRadiusX * sinEnd;
        float tangentY = midRadiusY * cosEnd;
        float tangentLength = (float) Math.hypot(tangentX, tangentY);
        float outwardX = tangentX / tangentLength;
        float outwardY = tangentY / tangentLength;
        // The radial unit vector at endAngle. It separates the cap's outer-edge point (plus) from
        // its inner-edge point (minus).
        float normalX = cosEnd, normalY = sinEnd;
        float radius = d.band / 2f;
        float outerCapX = capCenterX + outwardX * radius;
        float outerCapY = capCenterY + outwardY * radius;
        // 0.5522847498 times the radius is the standard control-handle length for approximating a
        // quarter circle with one cubic Bézier.
        float kappa = 0.5522847498f * radius;
        float handleOutX = kappa * outwardX;
        float handleOutY = kappa * outwardY;
        float handleInX = kappa * normalX;
        float handleInY = kappa * normalY;
        // First quarter: from the outer edge around to the cap tip, outerCap.
        path.cubicTo(capCenterX + normalX * radius + handleOutX,
                capCenterY + normalY * radius + handleOutY,
                outerCapX + handleInX, outerCapY + handleInY,
                outerCapX, outerCapY);
        // Second quarter: from the tip back to the inner edge, at capCenter minus normal times
        // radius.
        float nodeX = capCenterX - normalX * radius;
        float nodeY = capCenterY - normalY * radius;
        path.cubicTo(outerCapX - handleInX, outerCapY - handleInY,
                nodeX + handleOutX, nodeY + handleOutY, nodeX, nodeY);
        // The inner ellipse runs backwards from endAngle to startAngle without a move, and close()
        // joins it to the outer arc's start.
        path.arcTo(inner, d.endAngle, d.startAngle - d.endAngle, false);
        path.close();
    }

    /**
     * Lays the label's text path along the band centre line and works out how far along it text
     * may sit.
     */
    private void configureLabel(ArcLabel label, HoldOverlayGeometry d,
            boolean editSide) {
        RectF centerline = new RectF(
                d.centerX - d.labelRadiusX, d.centerY - d.labelRadiusY,
                d.centerX + d.labelRadiusX, d.centerY + d.labelRadiusY);
        // The edit side reflects the cancel range with 540 - angle, which equals 180 - angle plus
        // 360, and reverses the endpoints so the sweep stays positive and text still runs left to
        // right. For example, a range of 150° to 240° becomes 300° to 390°.
        float start = editSide ? 540f - d.labelEndAngle : d.startAngle;
        float end = editSide ? 540f - d.startAngle : d.labelEndAngle;
        label.path.reset();
        label.path.arcTo(centerline, start, end - start, true);
        label.measure.setPath(label.path, false);
        // Cancel text may not start before readableLeft + 12dp, and edit text may not run past
        // readableRight - 12dp. The other end is the path's own end.
        label.usableStart = editSide ? 0 : distanceAtX(label,
                d.readableLeft + dp(12f));
        label.usableEnd = editSide ? distanceAtX(label,
                d.readableRight - dp(12f)) : label.measure.getLength();
        // The labels try to centre at 24% and 76% of the width. Resetting value forces
        // drawArcLabel to recompute for the new path.
        label.anchorX = d.width * (editSide ? 0.76f : 0.24f);
        label.value = "";
    }

    /**
     * Bisection for the distance along the path whose point has the given x. It assumes x grows
     * with distance along the path.
     */
    private float distanceAtX(ArcLabel label, float x) {
        float low = 0, high = label.measure.getLength();
        // 24 halvings narrow the range to the length divided by 2^24. If x is outside the path's
        // span, the result lands at one end.
        for (int step = 0; step < 24; step++) {
            float middle = (low + high) / 2f;
            label.measure.getPosTan(middle, label.point, null);
            if (label.point[0] < x) {
                low = middle;
            } else {
                high = middle;
            }
        }
        return (low + high) / 2f;
    }

    private void drawArcLabel(Canvas canvas, ArcLabel label, String newValue,
            boolean active) {
        // Size and offsets are recomputed only when the label string changes. Otherwise the cached
        // layout is reused each frame.
        if (!newValue.equals(label.value)) {
            text.setTextSize(Math.min(17f * scaled, dp(23f)));
            float natural = text.measureText(newValue);
            float available = Math.max(dp(1f), label.usableEnd - label.usableStart);
            // Shrinks only to fit. For example, a 40px base size with a natural width of 200 and
            // 150 available gives 30px. Both divisors are floored at 1dp.
            label.size = text.getTextSize() *
                    Math.min(1f, available / Math.max(dp(1f), natural));
            text.setTextSize(label.size);
            label.advance = text.measureText(newValue);
            // Centres on anchorX, clamped to the usable range. If the text is wider than the
            // range, the min goes below usableStart and the max picks usableStart.
            label.hOffset = Math.max(label.usableStart,
                    Math.min(label.usableEnd - label.advance,
                            distanceAtX(label, label.anchorX) -
                                    label.advance / 2f));
            // Ascent is negative, so this centres the glyph box on the path. For example, ascent
            // -30 and descent 8 give an offset of 11.
            label.vOffset = -(text.ascent() + text.descent()) / 2f;
            label.value = newValue;
        }
        text.setTextSize(label.size);
        text.setTextAlign(Paint.Align.LEFT);
        text.setColor(active ? 0xff171717 : Color.WHITE);
        canvas.drawTextOnPath(label.value, label.path, label.hOffset,
                label.vOffset, text);
    }

    void draw(Canvas canvas, float width, float height,
            float keyboardTop, float keyboardBottom, boolean dark, float level,
            long now, boolean animated) {
        draw(canvas, width, height, keyboardTop, keyboardBottom, dark, level,
                now, animated, null);
    }

    void drawPeerVoice(Canvas canvas, float width, float height, boolean dark,
            float level, long now, boolean animated, SiriWaveform waveform) {
        draw(canvas, width, height, 0f, 0f, dark, level, now, animated, waveform);
    }

    /**
     * Draws one frame of the overlay. Nothing is drawn while inactive, and geometry is refreshed
     * first so every rectangle is current.
     */
    private void draw(Canvas canvas, float width, float height,
            float keyboardTop, float keyboardBottom, boolean dark, float level,
            long now, boolean animated, SiriWaveform peerVoice) {
        if (!active) {
            return;
        }
        // A frame drawn without animation shows the final text, so the stagger model is settled
        // first.
        if (!animated) {
            textMotion.settle();
        }
        geometry(width, height, keyboardTop, keyboardBottom);
        HoldOverlayGeometry d = dimensions;
        boolean showWave = peerVoice != null;
        paint.setColor(0xd9262626);
        canvas.drawRect(0, 0, width, height, paint);
        paint.setColor(0xff171717);
        canvas.drawRoundRect(bubble, dp(24), dp(24), paint);
        if (showWave) {
            wave.set(bubble);
            wave.inset(dp(20), dp(12));
            if (!wave.isEmpty()) {
                // The waveform is drawn into its own layer bounded by the wave rectangle. On
                // restore, lightWavePaint turns it white.
                int save = canvas.saveLayer(wave, lightWavePaint);
                peerVoice.draw(canvas, wave, level, now, animated);
                canvas.restoreToCount(save);
            }
        } else {
            drawTranscript(canvas, now, animated);
        }
        text.setColor(Color.WHITE);
        text.setTextSize(Math.min(13f * scaled, dp(17f)));
        // dark selects the Russian strings and otherwise the Chinese ones. The wording depends on
        // the choice and on whether a peer waveform is shown.
        String status = choice == HoldGesturePolicy.Choice.CANCEL ?
                (dark ? "Отпустите для отмены" : "松手取消") :
                choice == HoldGesturePolicy.Choice.EDIT ? (showWave ?
                (dark ? "Отпустите, чтобы перевести в текст" : "松手转文字") :
                (dark ? "Отпустите для правки" : "松手编辑")) :
                (showWave ? (dark ? "Отпустите для отправки голоса" :
                        "松手发语音") : (dark ? "Отпустите для отправки" : "松手发送"));
        long heldMillis = now - startedAt;
        int secondsLeft = HoldGesturePolicy.secondsLeft(heldMillis);
        // On a board shorter than 32dp the bottom hint is not drawn, so the countdown or the 60s
        // limit moves into the status line.
        boolean showControls = d.boardHeight >= dp(32f);
        float maximumTextWidth = Math.max(1f, d.readableRight - d.readableLeft - dp(24f));
        if (!showControls) {
            status += " · " + (secondsLeft <= 10 ? (dark ? secondsLeft + " с" :
                    secondsLeft + " 秒") : (dark ? "до 60 с" : "最长60秒"));
        }
        float statusWidth = text.measureText(status);
        // Scales the size down in proportion. For example, 300px of text at size 26 with 240px
        // available becomes size 20.8.
        if (statusWidth > maximumTextWidth) {
            text.setTextSize(text.getTextSize() * maximumTextWidth / statusWidth);
        }
        canvas.drawText(status, d.readableCenter -
                text.measureText(status) / 2f, bubble.bottom + d.hintOffset, text);
        paint.setColor(Color.WHITE);
        // The gradient applies to the board fill only. The shader is cleared right after so the
        // rim and bands get flat colours.
        paint.setShader(boardTint);
        canvas.drawOval(board, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(3.2f));
        paint.setColor(0x24ffffff);
        canvas.drawOval(boardRim, paint);
        paint.setStyle(Paint.Style.FILL);
        band(canvas, cancelPath, cancelLabel, dark ? "Отмена" : "取消",
                choice == HoldGesturePolicy.Choice.CANCEL);
        String edit = showWave ? (dark ? "В текст" : "转文字") :
                (dark ? "Правка" : "编辑");
        band(canvas, editPath, editLabel, edit,
                choice == HoldGesturePolicy.Choice.EDIT);
        text.setColor(0xff383838);
        text.setTextSize(Math.min(12f * scaled, dp(16f)));
        String hint = secondsLeft <= 10 ? (dark ? "Осталось " + secondsLeft + " с" :
                "还可说 " + secondsLeft + " 秒") :
                showWave ? (dark ? "До 60 с · влево — отмена · вправо — в текст" :
                        "最长60秒 · 左滑取消 · 右滑转文字") :
                (dark ? "До 60 с · влево — отмена · вправо — правка" :
                        "最长60秒 · 左滑取消 · 右滑编辑");
        // The countdown replaces the full action legend near the limit.
        if (secondsLeft > 10 && text.measureText(hint) > maximumTextWidth) {
            hint = dark ? "До 60 с · ← Отмена · " + edit + " →" :
                    "最长60秒 · ← 取消 · " + edit + " →";
        }
        // If even the short legend or countdown is too wide, the size drops to 10dp. It is not
        // measured again after that.
        if (text.measureText(hint) > maximumTextWidth) {
            text.setTextSize(dp(10f));
        }
        if (showControls) {
            canvas.drawText(hint, d.readableCenter -
                    text.measureText(hint) / 2f, height - keyboardBottom - dp(15f), text);
        }
    }

    /**
     * Places the transcript so its newest lines stay visible, and clips away any line only partly
     * shown at the top.
     */
    private void drawTranscript(Canvas canvas, long now, boolean animated) {
        float inset = dp(dimensions.compact ? 8f : 15f);
        float bottom = bubble.bottom - inset;
        float ideal = bubble.centerY() - layout.getHeight() / 2f;
        // The text is centred in the bubble but never closer than the inset to the bottom. A
        // layout taller than the bubble starts above it, and its earliest lines are clipped.
        float limitedTop = Math.min(ideal, bottom - layout.getHeight());
        int saved = canvas.save();
        float padding = dp(dimensions.compact ? 4f : 10f);
        float lineClip = limitedTop;
        float clipTop = bubble.top + padding;
        if (lineClip < clipTop) {
            int clipped = layout.getLineForVertical((int) (clipTop - lineClip));
            if (clipped + 1 < layout.getLineCount() &&
                    layout.getLineTop(clipped) < clipTop - lineClip) {
                clipTop = lineClip + layout.getLineTop(clipped + 1);
            }
        }
        canvas.clipRect(bubble.left + dp(18f), clipTop,
                bubble.right - dp(18f), bubble.bottom - padding);
        canvas.translate(bubble.left + dp(18f), limitedTop);
        // The text is composited through the grayscale layer, so any coloured glyph appears
        // desaturated.
        int compositeSave = canvas.saveLayer(null, monochromeTextPaint);
        drawText(canvas, now, animated);
        canvas.restoreToCount(compositeSave);
        canvas.restoreToCount(saved);
    }

    private void band(Canvas canvas, Path path, ArcLabel label, String name,
            boolean active) {
        paint.setColor(active ? 0xf6ffffff : 0x1bffffff);
        canvas.drawPath(path, paint);
        drawArcLabel(canvas, label, name, active);
    }

    /**
     * Draws the settled text normally and the animating ranges on top, faded and lowered by their
     * progress.
     */
    private void drawText(Canvas canvas, long now, boolean animated) {
        if (!animated || value.length() == 0) {
            layout.draw(canvas);
            return;
        }
        // cellCount is a field because the visitor lambda below cannot change a local.
        cellCount = 0;
        activeMask.reset();
        textMotion.visitActive(now, (index, start, end, progress) -> {
            // At most 32 ranges are animated per frame. A range ending past the current string is
            // skipped, and any skipped range is drawn as part of the static text.
            if (cellCount >= 32 || end > value.length()) {
                return;
            }
            // Reuses pooled cells and appends a new one only when the pool is exhausted.
            MotionCell cell = cellCount < cells.size() ? cells.get(cellCount) :
                    new MotionCell();
            if (cellCount == cells.size()) {
                cells.add(cell);
            }
            cell.start = start;
            cell.end = end;
            cell.progress = progress;
            // The layout's selection outline covers the range across line breaks. Together these
            // outlines form the mask cut out of the static draw.
            layout.getSelectionPath(start, end, cellPath);
            cell.path.set(cellPath);
            activeMask.addPath(cell.path);
            cellCount++;
        });
        if (cellCount == 0) {
            layout.draw(canvas);
            return;
        }
        canvas.save();
        // clipOutPath exists from API 26. Older versions get the same result with a DIFFERENCE
        // clip.
        if (Build.VERSION.SDK_INT >= 26) {
            canvas.clipOutPath(activeMask);
        } else {
            canvas.clipPath(activeMask, Region.Op.DIFFERENCE);
        }
        layout.draw(canvas);
        canvas.restore();
        int baseAlpha = bodyText.getAlpha();
        // The largest offset is the smaller of 5dp and 12% of the text size. rise * (1 - progress)
        // pushes a cell down, and it reaches the baseline at progress 1.
        float rise = Math.min(dp(5f), bodyText.getTextSize() * 0.12f);
        try {
            for (int cellIndex = 0; cellIndex < cellCount; cellIndex++) {
                MotionCell cell = cells.get(cellIndex);
                // Alpha runs from 65% to 100%. For example, a base of 255 gives 166 at progress 0
                // and 210 at progress 0.5.
                bodyText.setAlpha(Math.round(baseAlpha *
                        (0.65f + 0.35f * cell.progress)));
                int firstLine = layout.getLineForOffset(cell.start);
                // end - 1 is used because an end offset on a line boundary belongs to the next
                // line. The max keeps an empty range on its start line.
                int lastLine = layout.getLineForOffset(Math.max(cell.start,
                        cell.end - 1));
                for (int line = firstLine; line <= lastLine; line++) {
                    int renderStart = Math.max(cell.start,
                            layout.getLineStart(line));
                    int renderEnd = Math.min(cell.end, layout.getLineEnd(line));
                    // Trailing line-break chars are trimmed so the run holds only drawable text. A
                    // range made only of breaks is skipped.
                    while (renderEnd > renderStart &&
                            (value.charAt(renderEnd - 1) == '\n' ||
                                    value.charAt(renderEnd - 1) == '\r')) {
                        renderEnd--;
                    }
                    if (renderStart >= renderEnd) {
                        continue;
                    }
                    // Passing the whole line as context shapes glyphs as the layout does. x comes
                    // from the layout's own position for renderStart.
                    canvas.drawTextRun(value, renderStart, renderEnd,
                            layout.getLineStart(line), layout.getLineEnd(line),
                            layout.getPrimaryHorizontal(renderStart),
                            layout.getLineBaseline(line) + rise * (1f - cell.progress),
                            layout.isRtlCharAt(renderStart), bodyText);
                }
            }
        } finally {
            // The alpha is restored even if drawing throws, because bodyText is shared with the
            // layout.
            bodyText.setAlpha(baseAlpha);
        }
    }
}
