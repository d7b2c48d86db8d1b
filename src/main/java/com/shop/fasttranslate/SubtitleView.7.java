package com.shop.fasttranslate;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Typeface;
import android.os.Build;
import android.os.SystemClock;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.LineHeightSpan;
import android.util.LongSparseArray;
import android.util.LruCache;
import android.view.View;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class SubtitleView extends View {
    static final int MAX_DRAW_CELLS = 32;

    private static final class TextRun {
        final int contextEnd;
        final int contextStart;
        final int end;
        final boolean rtl;
        final int start;
        final float x;
        final float baseline;

        TextRun(StaticLayout layout, int start, int end, int line) {
            this.start = start;
            this.end = end;
            this.contextStart = layout.getLineStart(line);
            this.contextEnd = layout.getLineEnd(line);
            this.x = layout.getPrimaryHorizontal(start);
            this.baseline = layout.getLineBaseline(line);
            this.rtl = layout.isRtlCharAt(start);
        }
    }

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

    private static final class ExactLineHeight implements LineHeightSpan {
        final int height;

        ExactLineHeight(float height) {
            this.height = Math.round(height);
        }

        @Override
        public void chooseHeight(
                CharSequence text,
                int start,
                int end,
                int spanTop,
                int lineTop,
                Paint.FontMetricsInt metrics
        ) {
            int current = metrics.descent - metrics.ascent;
            int padding = Math.max(height, current) - current;
            int above = padding / 2;
            metrics.ascent -= above;
            metrics.descent += padding - above;
            metrics.top = metrics.ascent;
            metrics.bottom = metrics.descent;
        }
    }

    private static final class PageOffset {
        final int source;
        final int target;

        PageOffset(int source, int target) {
            this.source = source;
            this.target = target;
        }
    }

    private static final class Group {
        final String key;
        final long id;
        String original = "";
        String translation = "";
        StaticLayout originalLayout;
        StaticLayout translationLayout;
        TextPaint originalPaint;
        TextPaint translationPaint;
        final String language;
        final int part;
        final ArrayList<Entry> members = new ArrayList<>();
        final ArrayList<BilingualPagination.Page> parts = new ArrayList<>();
        final ArrayList<Integer> partIndices = new ArrayList<>();
        final ArrayList<MotionSlice> originalSlices = new ArrayList<>();
        final ArrayList<MotionSlice> targetSlices = new ArrayList<>();

        float fontSize;
        float height;
        float separatorTop;
        float textTop;
        float top;
        float translationTop;
        boolean overfull;

        Group(long id, int part, String language) {
            this.id = id;
            this.part = part;
            this.key = id + ":" + part;
            this.language = language;
        }
    }

    // Fraction of the text size by which animated cells start below their final baseline.
    private static final float MOTION_LIFT_FRACTION = 0.12f;

    private final ArrayList<Entry> entries = new ArrayList<>();
    private final ArrayList<Group> groups = new ArrayList<>();
    private final Set<Long> paragraphStarts = new HashSet<>();
    private final LruCache<String, GroupLayout> layoutCache = new LruCache<>(128);
    private final ArrayList<MediaHit> mediaHits = new ArrayList<>();
    private final ArrayList<VoiceHit> voiceHits = new ArrayList<>();
    private long contentRevision;
    private float scrollPosition;
    private boolean following = true;
    private String issue = "";
    private String selectedGroupKey = "";
    private final Paint decoration = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Typeface typeface = PreviewDialogStyle.regular();

    private boolean textAnimationsEnabled = false;
    private boolean frameHasTextMotion;
    private boolean systemMotionAllowed = true;

    private float appHeaderBottom;
    private float bottomPadding;
    private float topPadding;
    private boolean cameraPresentation;
    private long drawCount;
    private boolean facingDragHintActive;
    private boolean facingMode;
    private boolean facingTutorialAwaitingFocus;
    private boolean facingTutorialGesture;
    private float headerGap;
    private float headerHeight;
    private float pairGap;
    private float separatorGap;
    private long holdLevelAt;
    private float holdLevelSmoothed;
    private StaticLayout issueLayout;
    private long lastDrawAtMs;
    private long lastDrawDurationMs;
    private boolean lastDrawEmptyPromptVisible;
    private boolean lastDrawIssueVisible;
    private long lastDrawnRevision;
    private long maxDrawDurationMs;
    private float maxFontSize;
    private float minFontSize;
    private boolean roomActive;
    private boolean russianUi;
    private boolean socialHoldBackdrop;
    private boolean socialHomePane;
    private float textLeft;
    private float textWidth;

    private int insetTop;
    private int insetRight;
    private int insetBottom;
    private int insetLeft;
    private final Path activeTextMask = new Path();
    private final Rect clipBounds = new Rect();
    private final MotionDrawCell[] drawCells = new MotionDrawCell[MAX_DRAW_CELLS];
    private int drawCellCount;
    private final MotionVisitor motionVisitor = new MotionVisitor();

    private void carryParagraphBoundary(Entry entry) {
        if (!paragraphStarts.remove(entry.id)) return;
        int index = entries.indexOf(entry);
        if (index >= 0 && index + 1 < entries.size()) {
            paragraphStarts.add(entries.get(index + 1).id);
        } else {
            nextParagraphPending = true;
        }
    }

    private boolean fit(Group group) {
        aggregate(group);
        float intendedFont = facingMode
                ? sp(selectedGroupKey.equals(group.key) ? 16f : 14f)
                : 0f;
        String key = group.key + "|" + (facingMode
                ? intendedFont : group.fontSize) + "|" + group.original
                + "\u0000" + group.translation;
        GroupLayout cached = layoutCache.get(key);
        if (cached != null) {
            cached.apply(group);
            return !group.overfull;
        }
        if (facingMode) {
            layout(group, intendedFont);
            group.overfull = group.height > panelViewportHeight();
            layoutCache.put(key, new GroupLayout(group));
            return !group.overfull;
        }
        float line = measuredUnits(group.original) + measuredUnits(group.translation);
        float appearance = Math.min(30f, textWidth / Math.max(1, dp(30f)));
        AdaptiveSubtitleSizing.Fit sized = AdaptiveSubtitleSizing.fit(
                line,
                group.fontSize,
                minFontSize,
                maxFontSize,
                appearance,
                usableHeight(),
                size -> {
                    layout(group, size);
                    return group.height;
                });
        layout(group, sized.size);
        group.overfull = !sized.fits;
        if (group.overfull && !roomActive && group.translation.isEmpty()) {
            group.separatorTop = group.textTop + group.originalLayout.getHeight() + separatorGap;
            group.height = group.separatorTop + dp(2f);
            group.overfull = group.height > usableHeight();
        }
        layoutCache.put(key, new GroupLayout(group));
        return !group.overfull;
    }

    private void aggregate(Group group) {
        StringBuilder original = new StringBuilder();
        StringBuilder translation = new StringBuilder();
        for (BilingualPagination.Page page : group.parts) {
            append(original, page.source, group.language);
            append(translation, page.target, "zh".equals(group.language) ? "ru" : "zh");
        }
        group.original = original.toString();
        group.translation = translation.toString();
    }

    private void append(StringBuilder text, String value, String language) {
        String part = presentation(value);
        if (part.isEmpty()) return;
        if (text.length() > 0) {
            char previous = text.charAt(text.length() - 1);
            text.append("zh".equals(language) && "，、；：？！,.!?;:".indexOf(previous) < 0
                    ? '，' : ' ');
        }
        text.append(part);
    }

    private float measuredUnits(String text) {
        return text.isEmpty() ? 0f : Math.max(
                0f,
                Layout.getDesiredWidth(text, paint(100f, Color.BLACK)) / 100f);
    }

    private void layout(Group group, float size) {
        Entry representative = group.members.isEmpty() ? null : group.members.get(0);
        boolean chatLayout = roomChat();
        float translationScale = chatLayout ? 0.875f : 0.65f;
        float originalSize = facingMode ? size : size * translationScale;
        group.fontSize = size;
        group.originalPaint = paint(
                originalSize,
                chatLayout ? Color.BLACK : 0xff666666);
        group.translationPaint = paint(size, Color.BLACK);
        float columnWidth = chatLayout ? roomTextWidth() : textWidth;
        group.originalLayout = makeLayout(group.original, group.originalPaint, columnWidth);
        group.translationLayout = makeTranslationLayout(group.translation, group.translationPaint, columnWidth);

        float original = group.original.isEmpty() ? 0f : group.originalLayout.getHeight();
        float translation = group.translation.isEmpty() ? 0f : group.translationLayout.getHeight();
        float content = original + translation + (
                original > 0f && translation > 0f ? pairGap : 0f);
        if (!chatLayout && (original == 0f || translation == 0f)) {
            content = Math.max(original, translation) * 2f + pairGap;
        }
        group.textTop = headerHeight + headerGap;
        group.translationTop = original + (original > 0f && translation > 0f ? pairGap : 0f);
        if (chatLayout) {
            group.textTop += dp(10f);
            group.separatorTop = group.textTop + content;
            group.height = group.separatorTop + dp(10f);
            return;
        }
        group.separatorTop = group.textTop + content + separatorGap;
        group.height = facingMode
                ? group.textTop + Math.max(original, translation)
                        + separatorGap + dp(2f)
                : group.separatorTop + dp(2f);
    }

    private static String presentation(String value) {
        return SubtitleTextPresentation.display(value).replaceAll("\\s+", " ").trim();
    }

    private void bindMotionSlices(Group group) {
        group.originalSlices.clear();
        group.targetSlices.clear();
        if (roomActive || !textAnimationsEnabled || !systemMotionAllowed) return;
        StringBuilder original = new StringBuilder();
        StringBuilder target = new StringBuilder();
        for (int order = 0; order < group.members.size(); order++) {
            Entry entry = group.members.get(order);
            BilingualPagination.Page part = group.parts.get(order);
            List<BilingualPagination.Page> parts = pages(entry);
            if (entry.offsetPages != parts) {
                entry.offsetPages = parts;
                entry.offsets.clear();
                int originalOffset = 0;
                int targetOffset = 0;
                for (BilingualPagination.Page page : parts) {
                    String source = presentation(page.source);
                    String translation = presentation(page.target);
                    PageOffset offset = new PageOffset(
                            normalizedOffset(
                                    entry.original,
                                    originalOffset,
                                    entry.sourceMotion.text(),
                                    source),
                            normalizedOffset(
                                    entry.translation,
                                    targetOffset,
                                    entry.targetMotion.text(),
                                    translation));
                    entry.offsets.add(offset);
                    originalOffset += page.source.length();
                    targetOffset += page.target.length();
                }
            }
            String originalPart = presentation(part.source);
            String targetPart = presentation(part.target);
            int partIndex = group.partIndices.get(order);
            append(original, part.source, group.language);
            append(target, part.target,
                    "zh".equals(group.language) ? "ru" : "zh");
            PageOffset offsets = entry.offsets.get(partIndex);
            if (!originalPart.isEmpty() && offsets.source >= 0) {
                group.originalSlices.add(new MotionSlice(
                        entry.sourceMotion,
                        offsets.source,
                        original.length() - originalPart.length(),
                        originalPart.length()));
            }
            if (!targetPart.isEmpty() && offsets.target >= 0) {
                group.targetSlices.add(new MotionSlice(
                        entry.targetMotion,
                        offsets.target,
                        target.length() - targetPart.length(),
                        targetPart.length()));
            }
        }
    }

    private static int normalizedOffset(
            String text,
            int boundary,
            String model,
            String target) {
        String before = text.substring(0, Math.min(boundary, text.length()));
        int storageOffset = presentation(before).length();
        if (target.isEmpty()) return Math.min(storageOffset, model.length());
        if (storageOffset <= model.length()
                && model.startsWith(target, storageOffset)) {
            return storageOffset;
        }
        if (storageOffset < model.length()
                && model.charAt(storageOffset) == ' '
                && model.startsWith(target, storageOffset + 1)) {
            return storageOffset + 1;
        }
        return -1;
    }

    private void drawCaption(
            Canvas canvas,
            StaticLayout layout,
            List<MotionSlice> slices,
            boolean active,
            long now) {
        if (!active || slices.isEmpty()) {
            layout.draw(canvas);
            return;
        }
        drawCellCount = 0;
        activeTextMask.reset();
        canvas.getClipBounds(clipBounds);
        for (int index = slices.size() - 1; index >= 0 && drawCellCount < MAX_DRAW_CELLS; index--) {
            MotionSlice slice = slices.get(index);
            motionVisitor.bind(slice, layout);
            slice.model.visitActive(now, motionVisitor);
        }
        if (drawCellCount == 0) {
            layout.draw(canvas);
            return;
        }
        canvas.save();
        if (Build.VERSION.SDK_INT >= 26) canvas.clipOutPath(activeTextMask);
        else canvas.clipPath(activeTextMask, Region.Op.DIFFERENCE);
        layout.draw(canvas);
        canvas.restore();

        TextPaint paint = layout.getPaint();
        int alpha = paint.getAlpha();
        float lift = Math.min(dp(5f), paint.getTextSize() * MOTION_LIFT_FRACTION);
        try {
            for (int index = 0; index < drawCellCount; index++) {
                MotionDrawCell drawCell = drawCells[index];
                float progress = drawCell.progress;
                paint.setAlpha(Math.round(alpha * (0.65f + progress * 0.35f)));
                float dy = lift * (1f - progress);
                for (TextRun run : drawCell.geometry.runs) {
                    canvas.drawTextRun(
                            layout.getText(),
                            run.start,
                            run.end,
                            run.contextStart,
                            run.contextEnd,
                            run.x,
                            run.baseline + dy,
                            run.rtl,
                            paint);
                }
            }
        } finally {
            paint.setAlpha(alpha);
        }
        frameHasTextMotion = true;
    }

    private boolean nextParagraphPending;

    private boolean holdingCapture;

    /** A subtle, alpha blinking tail after the latest character in an actively updating row. */
    private void drawReceiptCursor(
            Canvas canvas,
            StaticLayout layout,
            Group group,
            boolean original,
            long now) {
        if (!following || group != latestGroup() || group.members.isEmpty() || !isShown()
                || getWindowVisibility() != View.VISIBLE || !readSystemMotionPreference()) {
            return;
        }
        Entry entry = group.members.get(group.members.size() - 1);
        long receivedAt = original ? entry.sourceReceivedAt : entry.targetReceivedAt;
        boolean updating = original ? !entry.originalFinal : !entry.complete;
        if (!updating || receivedAt == 0L || now - receivedAt > 1600L
                || layout.getText().length() == 0) {
            return;
        }
        int length = layout.getText().length();
        int line = layout.getLineForOffset(length);
        float x = layout.getPrimaryHorizontal(length) + dp(2f);
        int limit = layout.getWidth() - dp(2f);
        float cursorX = x > limit ? limit : x;
        decoration.setShader(null);
        decoration.setStyle(Paint.Style.STROKE);
        decoration.setStrokeWidth(Math.max(1, dp(1.5f)));
        decoration.setStrokeCap(Paint.Cap.ROUND);
        decoration.setColor((now / 320L & 1L) == 0L ? 0xff777777 : 0x55777777);
        canvas.drawLine(cursorX, layout.getLineTop(line) + dp(3f),
                cursorX, layout.getLineBottom(line) - dp(3f), decoration);
        decoration.setStrokeCap(Paint.Cap.BUTT);
        decoration.setStyle(Paint.Style.FILL);
        postInvalidateDelayed(160L);
    }

    private TextPaint paint(float size, int color) {
        TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG | TextPaint.SUBPIXEL_TEXT_FLAG);
        paint.setTextSize(size);
        paint.setTypeface(typeface);
        paint.setColor(color);
        paint.setLetterSpacing(-0.01f);
        return paint;
    }

    private StaticLayout makeLayout(String text, TextPaint paint, float width) {
        return makeLayout(text, paint, width, StaticLayout.BREAK_STRATEGY_HIGH_QUALITY);
    }

    private StaticLayout makeTranslationLayout(
            String text,
            TextPaint paint,
            float width) {
        return makeLayout(
                text,
                paint,
                width,
                roomActive
                        ? StaticLayout.BREAK_STRATEGY_HIGH_QUALITY
                        : StaticLayout.BREAK_STRATEGY_SIMPLE);
    }

    private StaticLayout makeLayout(
            String text,
            TextPaint paint,
            float width,
            int breakStrategy) {
        SpannableString value = new SpannableString(text);
        if (value.length() > 0) {
            value.setSpan(
                    new ExactLineHeight(paint.getTextSize() * 1.12f),
                    0,
                    value.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return StaticLayout.Builder.obtain(
                        value,
                        0,
                        value.length(),
                        paint,
                        Math.max(1, Math.round(width)))
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setIncludePad(false)
                .setLineSpacing(0f, 1f)
                .setBreakStrategy(breakStrategy)
                .setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE)
                .build();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (facingDragHintActive && !canRunFacingDragHint()
                && !(facingTutorialGesture && facingTutorialAwaitingFocus)) {
            pauseFacingDragHint();
        }
        long start = SystemClock.elapsedRealtimeNanos();
        lastDrawIssueVisible = false;
        lastDrawEmptyPromptVisible = false;
        emptyPromptZhBounds.setEmpty();
        emptyPromptRuBounds.setEmpty();
        super.onDraw(canvas);
        voiceHits.clear();
        mediaHits.clear();
        copyHits.clear();
        groupHits.clear();

        frameHasTextMotion = false;
        long now = motionNow();
        Group active = canAnimateText() ? latestGroup() : null;
        canvas.save();
        // Clip off the bottom inset.
        canvas.clipRect(0, 0, getWidth(), getHeight() - insetBottom);

        if (cameraPresentation) {
            canvas.restore();
            lastDrawAtMs = SystemClock.elapsedRealtime();
            lastDrawnRevision = contentRevision;
            drawCount++;
            lastDrawDurationMs = Math.max(0L, (
                    SystemClock.elapsedRealtimeNanos() - start) / 1_000_000L);
            maxDrawDurationMs = Math.max(maxDrawDurationMs, lastDrawDurationMs);
            return;
        }

        float scrollTop = insetTop + topPadding;
        float visibleBottom = getHeight() - insetBottom - bottomPadding;
        if (socialHoldBackdrop) {
            drawSocialHoldBackdrop(canvas, visibleBottom);
        } else if (socialHomePane) {
            // Nothing is drawn behind the social home pane.
        } else if (shouldDrawEmptyPrompt()) {
            drawEmptyPrompts(canvas, visibleBottom);
        } else if (facingMode) {
            drawFacing(canvas, active, now);
        } else if (roomChat()) {
            drawRoomChat(canvas, visibleBottom);
        } else {
            canvas.save();
            canvas.clipRect(insetLeft, Math.max(insetTop, appHeaderBottom),
                    getWidth() - insetRight, visibleBottom);
            for (Group group : groups) {
                float y = scrollTop + group.top - scrollPosition;
                if (group.height + y < insetTop || y > visibleBottom) continue;
                drawTranslationRowBackground(canvas, group, y);
                drawHeader(canvas, group, y);
                canvas.save();
                canvas.translate(textLeft, group.textTop + y);
                if (!group.original.isEmpty()) {
                    drawCaption(canvas, group.originalLayout,
                            group.originalSlices, group == active, now);
                    drawReceiptCursor(canvas, group.originalLayout, group, true, now);
                }
                if (!group.translation.isEmpty()) {
                    canvas.translate(0, group.translationTop);
                    drawCaption(canvas, group.translationLayout,
                            group.targetSlices, group == active, now);
                    drawReceiptCursor(canvas, group.translationLayout, group, false, now);
                }
                canvas.restore();
                drawRule(canvas, y + group.separatorTop);
            }
            canvas.restore();
        }
        if (!socialHoldBackdrop && !socialHomePane
                && !issue.isEmpty() && !facingTutorialGesture) {
            if (issueLayout == null) {
                issueLayout = makeLayout(issue,
                        paint(Math.min(sp(24f), minFontSize), 0xff777777),
                        textWidth);
            }
            float top = Math.max(
                    Math.max(insetTop, appHeaderBottom) + dp(8f),
                    visibleBottom - issueLayout.getHeight() - dp(8f));
            decoration.setStyle(Paint.Style.FILL);
            decoration.setColor(0xf5ffffff);
            canvas.drawRect(textLeft - dp(5f), top - dp(5f),
                    textLeft + textWidth + dp(5f), visibleBottom, decoration);
            canvas.save();
            canvas.translate(textLeft, top);
            issueLayout.draw(canvas);
            canvas.restore();
            lastDrawIssueVisible = true;
        }
        if (facingMode && !socialHoldBackdrop && !socialHomePane) drawFacingDivider(canvas);
        drawFooterControls(canvas);
        if (roomChat()) drawRoomHeader(canvas);
        canvas.restore();

        // The hold overlay is drawn above all subtitle content.
        if (holdingCapture && holdDraftGestureAvailable()) {
            float smoothedLevel = audioLevelCaptureActive()
                    && SystemClock.uptimeMillis() - holdLevelAt < 160L
                    ? holdLevelSmoothed : 0f;
            holdGestureOverlay.draw(canvas, getWidth(), getHeight(),
                    Math.max(insetTop, appHeaderBottom), insetBottom,
                    russianUi, smoothedLevel, SystemClock.uptimeMillis(),
                    canAnimateHoldText());
            if (canAnimateHoldText()
                    && holdGestureOverlay.textAnimating(SystemClock.uptimeMillis())) {
                postInvalidateOnAnimation();
            }
        }
        lastDrawAtMs = SystemClock.elapsedRealtime();
        lastDrawnRevision = contentRevision;
        drawCount++;
        lastDrawDurationMs = Math.max(0L, (
                SystemClock.elapsedRealtimeNanos() - start) / 1_000_000L);
        maxDrawDurationMs = Math.max(maxDrawDurationMs, lastDrawDurationMs);
        if (frameHasTextMotion && canAnimateText()) {
            postInvalidateOnAnimation();
        }
    }

}
