package com.shop.fasttranslate;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.LruCache;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class SubtitleView extends View {
    private long maxReflowDurationMs;

    private static final class Group {
        final ArrayList<Entry> members = new ArrayList<>();
        final ArrayList<BilingualPagination.Page> parts = new ArrayList<>();
        final ArrayList<Integer> partIndices = new ArrayList<>();
        final ArrayList<MotionSlice> originalSlices = new ArrayList<>();
        final ArrayList<MotionSlice> targetSlices = new ArrayList<>();
        final long id;
        final int part;
        final String key;
        final String language;
        float top;
        float height;
        float textTop;
        float translationTop;
        float separatorTop;
        float fontSize;
        StaticLayout originalLayout;
        StaticLayout translationLayout;
        String original = "";
        String translation = "";
        TextPaint originalPaint;
        TextPaint translationPaint;
        boolean overfull;

        Group(long id, int part, String language) {
            this.id = id;
            this.part = part;
            // The "id:part" format is shared with obtain() and carriedFontSizes keys.
            this.key = id + ":" + part;
            this.language = language;
        }
    }
    private final ArrayList<Entry> entries = new ArrayList<>();
    private final ArrayList<Group> groups = new ArrayList<>();
    private final Set<Long> capacityStarts = new HashSet<>();
    private final Set<Long> paragraphStarts = new HashSet<>();
    private final Map<String, Float> carriedFontSizes = new HashMap<>();
    private final LruCache<String, List<BilingualPagination.Page>> pageCache = new LruCache<>(128);
    private final LruCache<String, Boolean> continuationFitCache = new LruCache<>(128);
    private String selectedGroupKey = "";
    private String roomReadingLanguage = "";
    /**
     * The order matches idleUtilityWidths, and the array length must stay 5.
     */
    private static final String[] IDLE_UTILITY_KEYS = {"history", "typing", "market", "camera", "rotate"};
    private final RectF nearbyButtonBounds = new RectF();
    private final RectF inviteRoomBounds = new RectF();
    private final RectF assistantAvatarBounds = new RectF();
    private final RectF uiLanguageBounds = new RectF();
    private final RectF marketFaceBounds = new RectF();
    private final RectF marketTickerBounds = new RectF();
    private boolean idleUtilityIconsOnly;
    private boolean idleUtilityShortLabels;
    private float idleUtilityTextSize;
    private final float[] idleUtilityWidths = new float[5];
    private final TextPaint smallText = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private float textWidth;
    private float textLeft;
    private float headerHeight;
    private float headerGap;
    private float separatorGap;
    private float pairGap;
    private float groupGap;
    private float continuationReadableLineHeight;
    private float minFontSize;
    private float scrollPosition;
    private float totalHeight;
    private boolean following = true;
    private int footerInsetLeft;
    private int footerInsetRight;
    private int footerBarLeft;
    private int footerBarRight;
    private int insetTop;
    private int insetRight;
    private boolean holdingCapture;
    private boolean holdDraftPending;
    private boolean socialHoldBackdrop;
    private boolean marketInHeader;
    private boolean cameraPresentation;
    private boolean facingMode;
    private boolean roomActive;
    private boolean russianUi;
    private boolean uiLanguageTouchActive;
    private boolean continuationEnabled = false;
    private Runnable messagesRequested;
    private Runnable nearbyRequested;
    private Runnable uiLanguageRequestedListener;
    private long connectionStartedAt;
    private float appHeaderBottom;
    /**
     * Long.MIN_VALUE means no active entry.
     */
    private long activeId = Long.MIN_VALUE;
    private long lastReflowDurationMs;

    private String utilityLabel(String key) {
        switch (key) {
            case "history":
                return ui("\u5386\u53f2", "\u0418\u0441\u0442\u043e\u0440\u0438\u044f");
            case "typing":
                return ui("\u6253\u5b57", "\u0422\u0435\u043a\u0441\u0442");
            case "market":
                return ui("\u5e02\u573a", "\u0420\u044b\u043d\u043e\u043a");
            case "camera":
                return ui("\u62cd\u7167", "\u0424\u043e\u0442\u043e");
        }
        // "rotate" and any unknown key fall through to here. Which label is used depends on
        // whether messagesRequested is set.
        return messagesRequested == null
                ? ui("\u7ffb\u8f6c", "\u042d\u043a\u0440\u0430\u043d")
                : ui("\u6211\u7684", "\u041f\u0440\u043e\u0444\u0438\u043b\u044c");
    }

    private String idleUtilityLabel(String key) {
        // In icons-only mode the label is empty, so no text width is added.
        if (idleUtilityIconsOnly) return "";
        if (russianUi && idleUtilityShortLabels) {
            if ("history".equals(key)) return "\u0418\u0441\u0442.";
            if ("typing".equals(key)) return "\u0412\u0432\u043e\u0434";
        }
        return utilityLabel(key);
    }

    private float idleUtilityIconSize(String key) {
        return dp("typing".equals(key) ? 24f : "market".equals(key) ? 20f : 18f);
    }

    /**
     * Each slot is at least 44dp wide. A label adds 3dp plus its text width to the icon, and every
     * slot adds 4dp of padding.
     */
    private float idleUtilityMaximumWidth(float textSize) {
        smallText.setTypeface(PreviewDialogStyle.regular());
        smallText.setTextSize(textSize);
        smallText.setLetterSpacing(0f);
        float width = 0f;
        for (String key : IDLE_UTILITY_KEYS) {
            String label = idleUtilityLabel(key);
            float natural = idleUtilityIconSize(key)
                    + (label.isEmpty() ? 0f : dp(3f) + smallText.measureText(label)) + dp(4f);
            width = Math.max(width, Math.max(dp(44f), natural));
        }
        return width;
    }

    /**
     * The gap is at most 2dp or 1% of the width. The five slots share the rest. For example, a
     * width of 400 with a 2px gap gives slots of (400 - 8) / 5 = 78.4.
     */
    private float[] measureIdleUtilities(float contentWidth) {
        float gap = Math.min(dp(2f), contentWidth / 100f);
        float slotWidth = Math.max(1f, (contentWidth - gap * 4f) / 5f);
        float normal = sp(12f);
        float compact = sp(11f);
        idleUtilityShortLabels = false;
        // A Russian UI narrower than 600dp always shows icons only. The steps after this one are
        // full labels, then short labels, then a smaller text size, then icons only.
        idleUtilityIconsOnly = russianUi && getWidth() < dp(600f);
        idleUtilityTextSize = normal;
        if (!idleUtilityIconsOnly && idleUtilityMaximumWidth(normal) > slotWidth) {
            idleUtilityShortLabels = true;
            // Short labels are checked again, because they change only two labels and only in
            // Russian.
            if (idleUtilityMaximumWidth(normal) > slotWidth) {
                if (idleUtilityMaximumWidth(compact) <= slotWidth) {
                    // Binary search for the largest text size that still fits the slot.
                    float low = compact;
                    float high = normal;
                    // Eight halvings of the 11–12sp range leave a precision of 1/256 sp. The low
                    // bound always fits.
                    for (int i = 0; i < 8; i++) {
                        float middle = (low + high) / 2f;
                        if (idleUtilityMaximumWidth(middle) <= slotWidth) low = middle;
                        else high = middle;
                    }
                    idleUtilityTextSize = low;
                } else {
                    idleUtilityIconsOnly = true;
                }
            }
        }
        // The measuring calls above leave the paint at the last size they tried, so it is set
        // again to the chosen size.
        smallText.setTypeface(PreviewDialogStyle.regular());
        smallText.setTextSize(idleUtilityTextSize);
        smallText.setLetterSpacing(0f);
        for (int i = 0; i < idleUtilityWidths.length; i++) {
            String key = IDLE_UTILITY_KEYS[i];
            String label = idleUtilityLabel(key);
            idleUtilityWidths[i] = Math.max(dp(44f), idleUtilityIconSize(key)
                    + (label.isEmpty() ? 0f : dp(3f) + smallText.measureText(label)) + dp(4f));
        }
        return idleUtilityWidths;
    }

    private void layoutAppHeader() {
        // The old bounds are kept so that a touch in progress is cancelled when the language
        // button moves or disappears.
        float oldLeft = uiLanguageBounds.left;
        float oldTop = uiLanguageBounds.top;
        float oldRight = uiLanguageBounds.right;
        float oldBottom = uiLanguageBounds.bottom;
        marketInHeader = false;
        nearbyButtonBounds.setEmpty();
        boolean nearbyBusy = nearbyRequested != null
                && (continuousCaptureActive() || holdingCapture || holdDraftPending || socialHoldBackdrop);
        // Whenever the header is hidden, all header targets are emptied and the header takes no
        // height beyond the inset.
        if (cameraPresentation || roomChat()
                || !facingMode || nearbyBusy) {
            cancelUiLanguageTouch();
            uiLanguageBounds.setEmpty();
            pauseMarketPresentation();
            appHeaderBottom = insetTop;
            assistantAvatarBounds.setEmpty();
            inviteRoomBounds.setEmpty();
            marketFaceBounds.setEmpty();
            marketTickerBounds.setEmpty();
            return;
        }
        float top = insetTop + dp(5f);
        float keyboardLeft = Math.max(footerBarLeft, textLeft - dp(5f));
        float size = dp(44f);
        float gap = dp(4f);
        float pad = dp(getWidth() <= dp(350f) ? 13f : 16f);

        if (nearbyRequested == null) {
            assistantAvatarBounds.set(keyboardLeft, top, keyboardLeft + size, top + size);
        } else {
            float avatarRadius = size / 1.5454545f;
            float centre = pad + size / 2f;
            float avatarTop = top + size + dp(37f);
            assistantAvatarBounds.set(centre - avatarRadius, avatarTop - avatarRadius,
                    centre + avatarRadius, avatarTop + avatarRadius);
        }
        uiLanguageBounds.setEmpty();
        if (uiLanguageRequestedListener != null) {
            smallText.setTypeface(PreviewDialogStyle.regular());
            smallText.setTextSize(sp(12f));
            smallText.setLetterSpacing(0f);
            float languageLeft = nearbyRequested == null
                    ? assistantAvatarBounds.right + gap : pad;
            float rightBoundary = getWidth() - Math.max(insetRight, footerBarRight) - dp(8f);
            float availableWidth = rightBoundary - languageLeft;
            float languageWidth = Math.min(Math.max(size, smallText.measureText(
                    uiLanguageButtonLabel()) + dp(24f)), availableWidth);
            if (nearbyRequested != null) {
                float nearbyGap = dp(6f);
                float nearbyWidth = Math.max(dp(56f),
                        smallText.measureText(nearbyHeading()) + dp(34f));
                float languageMinimum = Math.max(dp(52f), smallText.measureText(
                        uiLanguageButtonLabel()) + dp(34f));
                // The language button is never wider than its label minimum. It shrinks to leave
                // room for the nearby button, but not below min(minimum, 44dp).
                languageWidth = Math.min(languageMinimum,
                        Math.max(size, availableWidth - nearbyGap - nearbyWidth));
                float nearbyLeft = languageLeft + languageWidth + nearbyGap;
                // The nearby button is placed only if at least 44dp remains to its right boundary.
                if (rightBoundary - nearbyLeft >= size) {
                    nearbyButtonBounds.set(nearbyLeft, top,
                            Math.min(rightBoundary, nearbyWidth + nearbyLeft), top + size);
                }
            }
            // A language button narrower than 44dp is not placed at all.
            if (languageWidth >= size) {
                uiLanguageBounds.set(languageLeft, top, languageWidth + languageLeft, size + top);
            }
        }
        if (uiLanguageTouchActive && (oldLeft != uiLanguageBounds.left
                || oldTop != uiLanguageBounds.top || oldRight != uiLanguageBounds.right
                || oldBottom != uiLanguageBounds.bottom)) {
            cancelUiLanguageTouch();
        }
        inviteRoomBounds.setEmpty();
        appHeaderBottom = Math.max(insetTop, top + size + dp(5f));
    }

    /**
     * Cutouts outside the vertical content band, or entirely outside 0..width, are ignored. A
     * cutout whose centre is in the left half widens the left inset to its right edge. Any other
     * cutout widens the right inset. For example, at width 1080 a cutout starting at x=980 gives a
     * right inset of 100. Negative fallbacks become 0. With no cutouts, the fallbacks are
     * returned.
     */
    static int[] footerSafeInsets(float width, float contentTop, float contentBottom,
                                   int fallbackLeft, int fallbackRight, List<Rect> cutouts) {
        int left = Math.max(0, fallbackLeft);
        int right = Math.max(0, fallbackRight);
        for (Rect cutout : cutouts) {
            if (cutout.bottom <= contentTop || cutout.top >= contentBottom
                    || cutout.right <= 0 || cutout.left >= width) continue;
            if (cutout.exactCenterX() <= width / 2f) {
                left = Math.max(left, Math.max(0, cutout.right));
            } else {
                right = Math.max(right, Math.max(0, Math.round(width) - cutout.left));
            }
        }
        return new int[]{left, right};
    }

    private float footerContentWidth() {
        // Never below 1, even when the insets exceed the view width.
        return Math.max(1, getWidth() - footerInsetLeft - footerInsetRight);
    }

    private void reflow() {
        if (textWidth <= 0f) return;
        long started = SystemClock.elapsedRealtimeNanos();
        try {
            // The anchor group and the selection are captured before the group list is cleared,
            // because both are looked up again in the rebuilt list.
            Group previous = following ? null : nearest();
            String previousKey = previous == null ? "" : previous.key;
            long previousId = previous == null || previous.members.isEmpty()
                    ? Long.MIN_VALUE : previous.members.get(0).id;
            int previousPart = previous == null || previous.partIndices.isEmpty()
                    ? 0 : previous.partIndices.get(0);
            Group selected = groupByKey(selectedGroupKey);
            long selectedId = selected == null || selected.members.isEmpty()
                    ? Long.MIN_VALUE : selected.members.get(0).id;
            int selectedPart = selected == null || selected.partIndices.isEmpty()
                    ? 0 : selected.partIndices.get(0);
            float previousTop = previous == null ? 0f : previous.top;
            float oldPosition = scrollPosition;
            // Old groups are reused by "id:part" key so their fitted font size survives the
            // rebuild.
            Map<String, Group> reusable = new HashMap<>();
            for (Group group : groups) reusable.put(group.key, group);
            groups.clear();
            if (find(activeId) == null || !visibleEntry(find(activeId))) activeId = latestVisibleEntryId();
            Group current = null;
            boolean paragraphStarted = false;
            for (Entry entry : entries) {
                if (!visibleEntry(entry)) continue;
                // Paragraph starts are OR-ed in before the empty-entry check, so a paragraph start
                // on an empty entry carries over to the next entry that has text.
                paragraphStarted |= paragraphStarts.contains(entry.id);
                if (entry.original.isEmpty() && entry.translation.isEmpty()) continue;
                List<BilingualPagination.Page> output = pages(entry);
                for (int partIndex = 0; partIndex < output.size(); partIndex++) {
                    BilingualPagination.Page part = output.get(partIndex);
                    boolean split = output.size() > 1;
                    // Any of these conditions opens a new group. When continuation is off, every
                    // page of every entry gets its own group.
                    boolean forceNewGroup = current == null || (roomActive && current.id != entry.id)
                            || paragraphStarted
                            || entry.startsCorrectedDirection
                            || !continuationEnabled
                            || !current.language.equals(entry.language)
                            || capacityStarts.contains(entry.id)
                            || partIndex > 0;
                    if (forceNewGroup) {
                        current = obtain(reusable, entry, partIndex);
                        groups.add(current);
                    }
                    // fit() may shrink the group's font size; the old value is restored if the
                    // candidate is moved out.
                    float before = current.fontSize;
                    current.members.add(entry);
                    current.parts.add(part);
                    current.partIndices.add(partIndex);
                    boolean fits = fit(current);
                    // In facing mode a group with more than one member must also fit the panel
                    // viewport.
                    if (facingMode && current.members.size() > 1) {
                        fits = fits && facingContinuationFits(current);
                    }
                    boolean protectedLiveTurn = !roomActive
                            && (!entry.complete && !entry.interrupted && entry.translation.isEmpty());
                    // A live turn outside a room (not complete, not interrupted, no translation
                    // yet) is never moved out of the group, even when it no longer fits, so the
                    // overfull group is kept as is.
                    if (!fits && current.members.size() > 1 && !protectedLiveTurn) {
                        // Drop the candidate again and restore the font size the
                        // group had before it was added.
                        current.members.remove(current.members.size() - 1);
                        current.parts.remove(current.parts.size() - 1);
                        current.partIndices.remove(current.partIndices.size() - 1);
                        current.fontSize = before;
                        fit(current);
                        // From now on this entry always starts its own group.
                        if (partIndex == 0) capacityStarts.add(entry.id);
                        current = obtain(reusable, entry, partIndex);
                        groups.add(current);
                        current.members.add(entry);
                        current.parts.add(part);
                        current.partIndices.add(partIndex);
                        fit(current);
                    }
                    // After any page of a multi-page entry, nothing may join that group, so the
                    // next entry or page always opens a new one.
                    if (split) current = null;
                    paragraphStarted = false;
                }
            }
            // Keep the selection on the group that now holds the selected part,
            // or clear it once that part is gone.
            if (selectedId != Long.MIN_VALUE) {
                Group continuingSelection = groupContaining(selectedId, selectedPart);
                if (continuingSelection == null) {
                    clearFacingSelection();
                } else if (!selectedGroupKey.equals(continuingSelection.key)) {
                    selectedGroupKey = continuingSelection.key;
                    // Moving the selection to another group resets connectionStartedAt.
                    connectionStartedAt = 0L;
                    fit(continuingSelection);
                }
            }
            for (Group group : groups) bindMotionSlices(group);
            positionGroups();
            // While following, the view always sticks to the bottom.
            if (following) {
                stopMotion();
                scrollPosition = maxPosition();
            } else {
                Group laterVersion = groupByKey(previousKey);
                if (laterVersion == null && previousId != Long.MIN_VALUE) {
                    laterVersion = groupContaining(previousId, previousPart);
                }
                // Without following, the scroll position moves by however far the anchor group
                // moved, so the same content stays on screen. If the anchor is gone, the position
                // is only clamped.
                scrollPosition = clamp(oldPosition + (laterVersion == null ? 0f
                        : laterVersion.top - previousTop));
            }
            updateAccessibility();
            invalidate();
        } finally {
            // This runs even when the reflow throws. Integer division truncates, so a 1.9 ms pass
            // is recorded as 1.
            lastReflowDurationMs = Math.max(0L,
                    (SystemClock.elapsedRealtimeNanos() - started) / 1_000_000L);
            maxReflowDurationMs = Math.max(maxReflowDurationMs, lastReflowDurationMs);
        }
    }

    /**
     * Matches both the entry id and the page index, because one entry may span several groups.
     */
    private Group groupContaining(long entryId, int part) {
        for (Group candidate : groups) {
            for (int i = 0; i < candidate.members.size(); i++) {
                if (candidate.members.get(i).id == entryId
                        && candidate.partIndices.get(i) == part) return candidate;
            }
        }
        return null;
    }

    private boolean facingContinuationFits(Group candidate) {
        float upper = panelViewportHeight(facingPanelBounds(true).height());
        float lower = panelViewportHeight(facingPanelBounds(false).height());
        // Measured lazily, once, and then reused as long as it stays positive.
        if (continuationReadableLineHeight <= 0f) {
            continuationReadableLineHeight = makeLayout("\u4e2d\u0410", paint(sp(16f), Color.BLACK), textWidth).getHeight();
        }
        float readableReservation = headerHeight + headerGap + continuationReadableLineHeight
                + separatorGap + dp(2f);
        // If either panel is too short for a header plus one readable line, the taller panel is
        // used. Otherwise the shorter one is used, so the continuation fits both panels.
        float viewport = upper < readableReservation || lower < readableReservation
                ? Math.max(upper, lower) : Math.min(upper, lower);
        // The viewport is rounded to whole pixels in the key, and '\0' separates the two texts so
        // different splits of the same characters get different keys.
        String key = Math.round(viewport) + "|" + candidate.original + '\0' + candidate.translation;
        Boolean cached = continuationFitCache.get(key);
        if (cached != null) return cached;
        TextPaint paint = paint(sp(16f), Color.BLACK);
        float originalHeight = candidate.original.isEmpty() ? 0f
                : makeLayout(candidate.original, paint, textWidth).getHeight();
        float translationHeight = candidate.translation.isEmpty() ? 0f
                : makeTranslationLayout(candidate.translation, paint, textWidth).getHeight();
        boolean fits = headerHeight + headerGap + Math.max(originalHeight, translationHeight)
                + separatorGap + dp(2f) <= viewport;
        continuationFitCache.put(key, fits);
        return fits;
    }

    private void positionGroups() {
        float top = 0f;
        for (int i = 0; i < groups.size(); i++) {
            Group group = groups.get(i);
            group.top = top;
            top += group.height;
            if (i + 1 < groups.size()) {
                Group next = groups.get(i + 1);
                // Consecutive same-language groups outside a room without a paragraph break get at
                // most 8dp between them. No gap follows the last group.
                boolean continues = !roomActive && continuationEnabled
                        && group.language.equals(next.language)
                        && !paragraphStarts.contains(next.id);
                top += continues ? Math.min(groupGap, dp(8f)) : groupGap;
            }
        }
        totalHeight = top;
    }

    private List<BilingualPagination.Page> pages(Entry entry) {
        String original = entry.original;
        String translation = entry.translation;
        // Outside a room, unfinished entries and entries with one empty side are never paginated
        // and form a single page.
        boolean singlePage = !roomActive && (!entry.complete || original.isEmpty() || translation.isEmpty());
        if (roomActive && !facingMode && !entry.roomScope.isEmpty()
                && (!entry.roomZh.isEmpty() || !entry.roomRu.isEmpty())) {
            // When the reading language is "zh", the room's Russian text is shown as the original
            // and the Chinese text as the translation.
            original = "zh".equals(roomReadingLanguage)
                    ? entry.roomRu : entry.roomZh;
            translation = "zh".equals(roomReadingLanguage)
                    ? entry.roomZh : entry.roomRu;
        }
        String key = entry.language + "|" + roomReadingLanguage + "|" + facingMode
                + "|" + singlePage + "|" + original + "\0" + translation;
        List<BilingualPagination.Page> value = pageCache.get(key);
        if (value == null) {
            // Pages are measured at a fixed size: 16sp in facing mode, otherwise the minimum font
            // size.
            final float pageFontSize = facingMode ? sp(16f) : minFontSize;
            value = singlePage
                    ? Collections.singletonList(new BilingualPagination.Page(original, translation))
                    : BilingualPagination.paginate(original, translation, entry.language,
                    (left, right) -> pageFits(left, right, pageFontSize));
            pageCache.put(key, value);
        }
        return value;
    }

    private boolean pageFits(String original, String translation, float fontSize) {
        String originalText = SubtitleTextPresentation.display(original);
        String translationText = SubtitleTextPresentation.display(translation);
        TextPaint paint = paint(fontSize, Color.BLACK);
        float width = roomChat() ? roomTextWidth() : textWidth;
        float originalHeight = originalText.isEmpty() ? 0f
                : makeLayout(originalText, paint, width).getHeight();
        float translationHeight = translationText.isEmpty() ? 0f
                : makeTranslationLayout(translationText, paint, width).getHeight();
        if (roomChat()) {
            float gap = originalHeight > 0f && translationHeight > 0f ? pairGap : 0f;
            return headerHeight + headerGap + dp(20f) + originalHeight + translationHeight + gap
                    <= usableHeight();
        }
        if (facingMode) {
            // In facing mode only the taller side counts against the panel height.
            return Math.max(originalHeight, translationHeight) + separatorGap + dp(2f)
                    <= panelTextHeight();
        }
        float sideBySide = originalHeight + translationHeight
                + (originalHeight > 0f && translationHeight > 0f ? pairGap : 0f);
        // If one side is empty, twice the non-empty height plus pairGap is reserved. For example,
        // an original of 100px with no translation needs 200px + pairGap.
        float attached = originalHeight == 0f || translationHeight == 0f
                ? Math.max(originalHeight, translationHeight) * 2f + pairGap
                : sideBySide;
        float required = headerHeight + headerGap + attached + separatorGap + dp(2f);
        return required <= usableHeight();
    }

    private Group obtain(Map<String, Group> reusable, Entry entry, int part) {
        String key = entry.id + ":" + part;
        Group group = reusable.get(key);
        // A reused group keeps its font size. A new group, including one replacing a group whose
        // language changed, takes a carried font size at most once, because remove() consumes it.
        if (group == null || !group.language.equals(entry.language)) {
            group = new Group(entry.id, part, entry.language);
            Float carried = carriedFontSizes.remove(key);
            if (carried != null) group.fontSize = carried;
        }
        // Reused groups are always emptied, and reflow refills them.
        group.members.clear();
        group.parts.clear();
        group.partIndices.clear();
        return group;
    }

    /**
     * Called before an entry is removed. If the entry heads a group with more members, the second
     * member inherits the group's font size as its page 0. It is also marked as a capacity start
     * so it does not merge back. Only the first such group is handled.
     */
    private void carryBeforeRemoval(Entry entry) {
        clearFacingSelectionFor(entry.id);
        for (Group group : groups) {
            if (group.id != entry.id || group.members.size() <= 1) continue;
            long nextId = group.members.get(1).id;
            carriedFontSizes.put(nextId + ":0", group.fontSize);
            capacityStarts.add(nextId);
            break;
        }
        // Carried sizes for the removed entry's own pages are dropped. The ":" suffix keeps id 1
        // from matching keys of id 12.
        Iterator<String> keys = carriedFontSizes.keySet().iterator();
        while (keys.hasNext()) {
            if (keys.next().startsWith(entry.id + ":")) keys.remove();
        }
    }

}
