package com.shop.fasttranslate;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.View;

import java.util.ArrayList;

public final class SubtitleView extends View {
    private boolean cameraPresentation;
    private boolean emptyPromptSuppressed;
    private boolean facingLanguagesSwapped;
    private boolean facingMode;
    private boolean facingTutorialGesture;
    private float headerGap;
    private float headerHeight;
    private long highlightUntil;
    private int insetLeft;
    private int insetRight;
    private int insetTop;
    private StaticLayout issueLayout;
    private boolean lastDrawEmptyPromptVisible;
    private float minFontSize;
    private float pairGap;
    private boolean reportedBrowsingHistory;
    private boolean russianUi;
    private float scrollPosition;
    private float separatorGap;
    private boolean socialHomePane;
    private float textLeft;
    private float textWidth;
    private float topPadding;
    private final ArrayList<Entry> entries = new ArrayList<Entry>();
    private final ArrayList<Group> groups = new ArrayList<Group>();
    /**
     * Long.MIN_VALUE marks "no highlighted group".
     */
    private long highlightId = Long.MIN_VALUE;
    private String roomReadingLanguage = "";
    private final LruCache<String, StaticLayout> emptyPromptLayouts = new LruCache<String, StaticLayout>(8);
    private final RectF emptyPromptZhBounds = new RectF();
    private final RectF emptyPromptRuBounds = new RectF();
    private final Paint decoration = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint smallText = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private boolean following = true;
    private long activeId = Long.MIN_VALUE;
    private String issue = "";

    private static final class Group {
        final long id; final int part;
        final String key; final String language;
        float top;
        final ArrayList<Entry> members = new ArrayList<Entry>();
        final ArrayList<BilingualPagination.Page> parts = new ArrayList<BilingualPagination.Page>();
        final ArrayList<Integer> partIndices = new ArrayList<Integer>();
        final ArrayList<MotionSlice> originalSlices = new ArrayList<MotionSlice>();
        final ArrayList<MotionSlice> targetSlices = new ArrayList<MotionSlice>();
        String original = "", translation = "";
        StaticLayout originalLayout, translationLayout;
        TextPaint originalPaint, translationPaint;
        float fontSize;
        float height, textTop, translationTop, separatorTop;
        boolean overfull;
        /**
         * The key "id:part" tells apart the parts of one entry split across pages.
         */
        Group(long id, int part, String language) {
            this.id = id; this.part = part; key = id + ":" + part; this.language = language;
        }
    }
    private static final class GroupHit {
        final long id; final String key; final RectF bounds;
        final boolean topHalf;
        final float anchorY;
        GroupHit(Group group, RectF bounds) {
            this(group, bounds, false, bounds.centerY());
        }

        GroupHit(Group group, RectF bounds, boolean topHalf, float anchorY) {
            id = group.id;
            key = group.key;
            this.bounds = bounds;
            this.topHalf = topHalf;
            this.anchorY = anchorY;
        }
    }
    private final ArrayList<GroupHit> groupHits = new ArrayList<GroupHit>();
    private int socialHoldBackdropWidth, socialHoldBackdropHeight;
    private long socialHoldBackdropEntry;
    private String socialHoldBackdropOriginal, socialHoldBackdropTranslation;
    private SocialHoldResult.CaptionLayout socialHoldBackdropLayout;

    private void drawSocialHoldBackdrop(Canvas canvas, float bottom) {
        Entry entry = find(socialHoldBackdropEntry); if (entry == null) return;
        int inset = PreviewDialogStyle.dp(getContext(), 18);
        int left = insetLeft + inset;
        int width = getWidth() - insetLeft - insetRight - inset * 2;
        int top = socialCenterTop() + PreviewDialogStyle.dp(getContext(), 44);
        int height = (int) bottom - top - PreviewDialogStyle.dp(getContext(), 6);
        // Nothing is drawn when the insets leave no positive area.
        if (width <= 0 || height <= 0) return;
        // The caption layout is rebuilt only when the box size or either text changes; otherwise
        // the cached one is drawn.
        if (socialHoldBackdropLayout == null || width != socialHoldBackdropWidth ||
                height != socialHoldBackdropHeight ||
                !entry.original.equals(socialHoldBackdropOriginal) ||
                !entry.translation.equals(socialHoldBackdropTranslation)) {
            socialHoldBackdropLayout = new SocialHoldResult.CaptionLayout(
                    getContext(), entry.original, entry.translation, width, height);
            socialHoldBackdropWidth = width;
            socialHoldBackdropHeight = height;
            socialHoldBackdropOriginal = entry.original;
            socialHoldBackdropTranslation = entry.translation;
        }
        socialHoldBackdropLayout.draw(canvas, left, top, width, height);
    }

    private void drawRoomChat(Canvas canvas, float viewportBottom) {
        canvas.save();
        canvas.clipRect(
                insetLeft, insetTop + topPadding, getWidth() - insetRight, viewportBottom);
        for (Group group : groups) {
            // group.top is in content space; subtracting scrollPosition moves it into view space.
            float top = insetTop + topPadding + group.top - scrollPosition;
            // Groups entirely outside the viewport are skipped. So are empty groups, because the
            // header reads the first member.
            if (top + group.height < insetTop || top > viewportBottom || group.members.isEmpty()) continue;
            Entry first = group.members.get(0);
            float textPadding = dp(10), rowWidth = roomBubbleWidth();
            float minimumPreview = Math.min(dp(112), rowWidth);
            float contentWidth = Math.max(textPadding * 2,
                    Math.max(widestLine(group.originalLayout), widestLine(group.translationLayout)) +
                            textPadding * 2);
            float bubbleWidth = Math.min(rowWidth,
                    Math.max(minimumPreview, contentWidth));
            // The reader's own messages align to the right edge of the text column, others to the
            // left.
            float left = first.roomSelf
                    ? textLeft + textWidth - bubbleWidth : textLeft;
            RectF bubble = new RectF(
                    left, top + headerHeight + headerGap,
                    left + bubbleWidth,
                    top + group.height);
            decoration.setShader(null);
            decoration.setStyle(Paint.Style.FILL);
            decoration.setColor(first.roomSelf ? 0xffe9eaec : 0xfff4f4f5);
            canvas.drawRoundRect(bubble, dp(11), dp(11), decoration);
            // postInvalidateDelayed keeps redrawing every 60 ms while the highlight lasts. The
            // first frame after highlightUntil drops the stroke without any separate timer.
            if (highlightId == group.id &&
                    SystemClock.uptimeMillis() < highlightUntil) {
                decoration.setStyle(Paint.Style.STROKE);
                decoration.setStrokeWidth(Math.max(1, dp(1)));
                decoration.setColor(0xffa3a7ac);
                canvas.drawRoundRect(bubble, dp(15), dp(15), decoration);
                postInvalidateDelayed(60L);
            }

            smallText.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            smallText.setTextSize(sp(11));
            smallText.setColor(0xff73777c);
            smallText.setLetterSpacing(0);
            String header = (first.participant.isEmpty()
                    ? ui(first.roomSelf ? "我" : "访客",
                    first.roomSelf ? "Я" : "Гость")
                    : first.participant) +
                    roomEntryStatus(first);
            // Floored at 1 so ellipsize never gets a zero or negative width.
            float headerTextWidth = Math.max(
                    1, bubbleWidth - dp(32));
            String drawHeader = TextUtils.ellipsize(
                    header, smallText, headerTextWidth,
                    TextUtils.TruncateAt.END).toString();
            // Ascent is negative, so subtracting half of ascent+descent centres the glyphs
            // vertically. For example, ascent −11 and descent 3 put the baseline 4 px below the
            // strip's middle.
            float headerBaseline = top + headerHeight / 2f -
                    (smallText.ascent() + smallText.descent()) / 2f;
            float headerTextLeft = left + dp(32);
            canvas.drawText(drawHeader, headerTextLeft, headerBaseline,
                    smallText);

            // Group paints are shared with the facing layout, which sets its own colours, so they
            // are reset on every draw.
            group.originalPaint.setColor(0xff000000);
            group.translationPaint.setColor(0xff000000);
            canvas.save();
            canvas.clipRect(bubble);
            canvas.translate(left + textPadding, top + group.textTop);
            if (!group.original.isEmpty()) group.originalLayout.draw(canvas);
            if (!group.translation.isEmpty()) {
                canvas.translate(0f, group.translationTop);
                group.translationLayout.draw(canvas);
            }
            canvas.restore();
            String spoken = group.translation.isEmpty() ?
                    group.original : group.translation;
            // With no translation, the original is voiced in the language opposite the reading
            // language; otherwise the translation is voiced in the reading language.
            String lang = group.translation.isEmpty()
                    ? ("zh".equals(roomReadingLanguage) ? "ru" : "zh")
                    : roomReadingLanguage;
            drawVoiceFor(canvas, group, spoken, lang, left,
                    top, dp(44), null);
            RectF visibleBubble = new RectF(bubble);
            if (clipVisibleHit(canvas, visibleBubble, null))
                groupHits.add(new GroupHit(group, visibleBubble));
        }
        canvas.restore();
    }

    /**
     * Complete entries show no status. Errors take precedence over progress, and progress depends
     * on whether the original is final.
     */
    private String roomEntryStatus(Entry entry) {
        if (entry.complete) return "";
        if (!entry.roomTranslationError.isEmpty()) {
            return ui(entry.roomTranslationError
                            .equals("LANGUAGE_UNCERTAIN")
                            ? " · 语种待确认" : " · 译文暂未完成",
                    entry.roomTranslationError
                            .equals("LANGUAGE_UNCERTAIN")
                            ? " · Язык неясен" : " · Нет перевода");
        }
        return ui(entry.originalFinal ? " · 翻译中" : " · 听写中",
                entry.originalFinal ? " · Перевод…"
                        : " · Распознавание…");
    }

    /**
     * An empty layout yields 0.
     */
    private static float widestLine(StaticLayout layout) {
        float widest = 0;
        for (int i = 0; i < layout.getLineCount(); i++)
            widest = Math.max(widest, layout.getLineWidth(i));
        return widest;
    }

    /**
     * Order matters. Camera and social panes never show the prompt, and the tutorial gesture
     * forces it even with content present. Otherwise any visible group or entry with text hides
     * it.
     */
    private boolean shouldDrawEmptyPrompt() {
        if (cameraPresentation || socialHomePane) return false;
        if (facingTutorialGesture) return true;
        if (emptyPromptSuppressed ||
                reportedBrowsingHistory) return false;
        for (Group group : groups) {
            if (!visibleGroup(group)) continue;
            if (!group.original.isEmpty() || !group.translation.isEmpty())
                return false;
        }
        for (Entry entry : entries) {
            if (!visibleEntry(entry)) continue;
            if (!presentation(entry.original).isEmpty() ||
                    !presentation(entry.translation).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    private void drawEmptyPrompts(Canvas canvas, float bottom) {
        // A pending issue message reserves its height plus 16dp at the bottom, but the bottom
        // never moves above insetTop. The layout is built once and reused while issueLayout is
        // set.
        if (!issue.isEmpty() && !facingTutorialGesture) {
            if (issueLayout == null) {
                TextPaint paint = paint(Math.min(sp(24),
                        minFontSize), 0xff777777);
                issueLayout = makeLayout(issue, paint, textWidth);
            }
            bottom = Math.max(insetTop, bottom -
                    issueLayout.getHeight() - dp(16));
        }
        if (roomChat()) {
            drawEmptyPromptBox(canvas, ui(
                    "大家好，发一句话或按住说话，就能开始交流。译文会留在这里，慢慢聊。",
                    "Привет! Напишите сообщение или удерживайте кнопку, пока говорите. Перевод останется здесь — общайтесь в своём темпе."),
                    new RectF(textLeft, insetTop + topPadding,
                            textLeft + textWidth, bottom),
                    russianUi ? emptyPromptRuBounds : emptyPromptZhBounds);
        } else if (facingMode) {
            drawEmptySamplePanel(canvas, facingPanelBounds(true), true,
                    facingLanguagesSwapped ? "zh" : "ru", facingMiddle());
            drawEmptySamplePanel(canvas, facingPanelBounds(false), false,
                    facingLanguagesSwapped ? "ru" : "zh", bottom);
        } else {
            drawEmptySamplePair(canvas, bottom);
        }
        // This reflects whether any sample text or welcome box recorded hit bounds.
        lastDrawEmptyPromptVisible = !emptyPromptZhBounds.isEmpty() ||
                !emptyPromptRuBounds.isEmpty();
    }

    private void drawEmptySamplePanel(Canvas canvas, RectF panel,
                                      boolean dim, String sampleLanguage,
                                      float contentBottom) {
        // The panel is too short to hold padding, header and bottom inset, so nothing is drawn.
        if (panel.height() <= topPadding + headerHeight +
                headerGap + facingInnerBottom()) return;
        canvas.save();
        canvas.clipRect(panel);
        if (dim) {
            canvas.rotate(180f, panel.centerX(), panel.centerY());
        }
        // Only the horizontal axis is scaled, and near-1 values are skipped to avoid a needless
        // transform.
        float drawScale = facingDragHintFlipScale();
        if (drawScale < 0.999f) {
            canvas.scale(drawScale, 1f,
                    panel.centerX(), panel.centerY());
        }
        float top = panel.top + topPadding;
        // In the upper panel contentBottom is the middle line, so its samples stop there even if
        // the panel extends further.
        float bottom = Math.min(panel.bottom -
                facingInnerBottom(), contentBottom);
        drawSampleLabel(canvas,
                "zh".equals(sampleLanguage)
                        ? "示例 · 中文" : "Пример · Русский", top);
        RectF bounds = "zh".equals(sampleLanguage)
                ? emptyPromptZhBounds : emptyPromptRuBounds;
        // The sample in the UI's own language is grey and the other is black, matching the
        // source/target colours of the paired layout.
        boolean translated = "ru".equals(sampleLanguage) == russianUi;
        float nextTop = drawSampleText(canvas,
                emptySampleText(sampleLanguage),
                new RectF(textLeft, top + headerHeight + headerGap,
                        textLeft + textWidth, bottom),
                translated ? 0xff666666 : 0xff000000, bounds);
        if (nextTop + separatorGap < bottom)
            drawRule(canvas, nextTop + separatorGap);
        // Hit bounds are mirrored back into screen space for the rotated panel.
        if (dim && !bounds.isEmpty()) {
            // Rotating 180° about the centre maps x to 2·cx − x and y to 2·cy − y, so left/right
            // and top/bottom swap places. For example, with cx = 100, drawn bounds 20..60 become
            // 140..180 on screen.
            RectF rotated = new RectF(
                    panel.centerX() * 2 - bounds.right,
                    panel.centerY() * 2 - bounds.bottom,
                    panel.centerX() * 2 - bounds.left,
                    panel.centerY() * 2 - bounds.top);
            bounds.set(rotated);
        }
        canvas.restore();
    }

    private void drawEmptySamplePair(Canvas canvas, float bottom) {
        float top = insetTop + topPadding;
        canvas.save();
        canvas.clipRect(textLeft, insetTop, textLeft + textWidth, bottom);
        drawSampleLabel(canvas,
                ui("示例 · 中文 → 俄文", "Пример · Русский → 中文"), top);

        RectF first = russianUi ? emptyPromptRuBounds : emptyPromptZhBounds;
        RectF second = russianUi ? emptyPromptZhBounds : emptyPromptRuBounds;
        String sourceLanguage = russianUi ? "ru" : "zh";
        String targetLanguage = russianUi ? "zh" : "ru";
        float secondTop = drawSampleText(canvas, emptySampleText(sourceLanguage),
                new RectF(textLeft, top + headerHeight + headerGap,
                        textLeft + textWidth, bottom), 0xff666666, first);
        float divider = drawSampleText(canvas, emptySampleText(targetLanguage),
                new RectF(textLeft, secondTop + pairGap,
                        textLeft + textWidth, bottom), 0xff000000, second);
        if (divider + separatorGap < bottom) drawRule(canvas, divider + separatorGap);
        canvas.restore();
    }

    private void drawSampleLabel(Canvas canvas, String label, float top) {
        smallText.setTypeface(Typeface.create(
                "sans-serif", Typeface.NORMAL));
        smallText.setTextSize(sp(11));
        smallText.setColor(0xff777777);
        smallText.setLetterSpacing(0f);
        float baseline = top + headerHeight / 2f -
                (smallText.ascent() + smallText.descent()) / 2f;
        canvas.drawText(TextUtils.ellipsize(label, smallText, textWidth,
                TextUtils.TruncateAt.END).toString(), textLeft, baseline, smallText);
    }

    private float drawSampleText(Canvas canvas, String text, RectF bounds,
                                 int color, RectF hitBounds) {
        // Returning bounds.top lets callers stack the next block without a gap when nothing fits.
        if (bounds.width() < 1 || bounds.height() < 1) return bounds.top;
        // The key holds everything that changes the layout: text, rounded width, text size and
        // colour. The cache keeps at most 8 layouts.
        String key = "sample:" + text + ':' + Math.round(bounds.width()) +
                ':' + sp(14) + ':' + color;
        StaticLayout layout = emptyPromptLayouts.get(key);
        if (layout == null) {
            layout = makeLayout(text, paint(sp(14), color), bounds.width());
            emptyPromptLayouts.put(key, layout);
        }
        // Hit bounds cover only the visible part of the text, never below bounds.bottom.
        hitBounds.set(bounds.left, bounds.top, bounds.right,
                Math.min(bounds.bottom, bounds.top + layout.getHeight()));
        canvas.save();
        canvas.clipRect(bounds);
        canvas.translate(bounds.left, bounds.top);
        layout.draw(canvas);
        canvas.restore();
        // The returned value is where the next block starts; it may lie past bounds.bottom when
        // text was clipped.
        return bounds.top + layout.getHeight();
    }

    private void drawEmptyPromptBox(Canvas canvas, String text, RectF bounds,
                                    RectF hitBounds) {
        // The top 22dp holds the label strip, so the box needs more height than that.
        if (bounds.width() < 1 || bounds.height() <= dp(22)) return;
        float padding = dp(12);
        float maxWidth = Math.min(
                bounds.width(), roomBubbleWidth());
        float maximumTextWidth = Math.max(1, maxWidth - padding * 2);
        // Size and colour are fixed for the box, so the key carries only text and width.
        String key = "room-welcome:" + text + ':' +
                Math.round(maxWidth);
        StaticLayout layout = emptyPromptLayouts.get(key);
        if (layout == null) {
            layout = makeLayout(text, paint(sp(15), 0xff45484b),
                    maximumTextWidth);
            emptyPromptLayouts.put(key, layout);
        }
        // The box starts below the 22dp label strip, whose text is centred at 11dp.
        float top = bounds.top + dp(22), height = layout.getHeight() + padding * 2;
        hitBounds.set(bounds.left, top, bounds.left + maxWidth,
                Math.min(bounds.bottom, top + height));
        canvas.save();
        canvas.clipRect(bounds);
        smallText.setTypeface(Typeface.create(
                "sans-serif", Typeface.NORMAL));
        smallText.setTextSize(sp(11));
        smallText.setColor(0xff73777c);
        canvas.drawText("万俄大翻译", bounds.left,
                bounds.top + dp(11) - (smallText.ascent() + smallText.descent()) / 2f,
                smallText);
        decoration.setShader(null);
        decoration.setStyle(Paint.Style.FILL);
        decoration.setColor(0xfff4f4f5);
        // The drawn bubble is the same rectangle that answers taps.
        canvas.drawRoundRect(hitBounds, dp(11), dp(11), decoration);
        canvas.translate(bounds.left + padding, top + padding);
        layout.draw(canvas);
        canvas.restore();
    }

    private void drawFacing(Canvas canvas, Group active, long now) {
        RectF first = facingPanelBounds(true);
        RectF second = facingPanelBounds(false);
        // Every group is drawn in both panels; the first is the rotated one.
        for (Group group : groups) {
            applyCaptionColors(group);
            drawFacingLanguage(canvas, group, first, true,
                    facingLanguagesSwapped ? "zh" : "ru",
                    group == active, now);
            drawFacingLanguage(canvas, group, second, false,
                    facingLanguagesSwapped ? "ru" : "zh",
                    group == active, now);
        }
        drawFacingConnection(canvas, now);
    }

    private void drawFacingLanguage(Canvas canvas, Group group, RectF panel, boolean dim,
                                    String language, boolean active, long now) {
        if (panel.height() <= topPadding + headerHeight +
                headerGap + facingInnerBottom()) return;
        float viewport = panelViewportHeight(panel.height());
        float top = topPadding + group.top -
                facingPanelScroll(viewport);
        if (top + group.height < topPadding || top > panel.height() - facingInnerBottom()) {
            return;
        }
        // Any language other than "zh" counts as the same side. The original is shown when panel
        // and group are both "zh" or both not.
        boolean original = "zh".equals(language) == "zh".equals(group.language);
        StaticLayout layout = original
                ? group.originalLayout : group.translationLayout;
        String text = original ? group.original : group.translation;
        // This assumes the group has at least one member; the last one is the live one checked for
        // following.
        Entry entry = group.members.get(group.members.size() - 1);
        // Keep the tail of the live entry in view while it is still being written.
        if (following && entry.id == activeId && !entry.complete && top < topPadding) {
            float preferred = group.textTop + layout.getHeight() +
                    separatorGap + dp(2);
            float follow = Math.min(0, viewport - preferred);
            top = Math.max(top, topPadding + follow);
        }
        drawFacingPanel(canvas, group, panel, dim, layout, text, language,
                original ? group.originalSlices : group.targetSlices,
                active, now, top);
    }

}
