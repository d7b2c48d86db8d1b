package com.shop.fasttranslate;

import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.LruCache;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Draws subtitle entries as groups of members with original and translation layouts, plus a footer
 * and a facing mode that splits the screen. Geometry changes go through updateViewport, which
 * clears every cache and reflows.
 */
public final class SubtitleView extends View {

    private final ArrayList<Entry> entries = new ArrayList<>();
    private final ArrayList<Group> groups = new ArrayList<>();
    private final Set<Long> capacityStarts = new HashSet<>();
    private final Map<String, Float> carriedFontSizes = new HashMap<>();
    /**
     * These three caches and emptyPromptLayouts are emptied together by clearLayouts, so a
     * typeface or viewport change never reuses a layout measured for old metrics.
     */
    private final LruCache<String, GroupLayout> layoutCache = new LruCache<>(128);
    private final LruCache<String, List<BilingualPagination.Page>> pageCache = new LruCache<>(128);
    private final LruCache<String, Boolean> continuationFitCache = new LruCache<>(128);
    private final ArrayList<MediaHit> mediaHits = new ArrayList<>();
    private final ArrayList<VoiceHit> voiceHits = new ArrayList<>();
    private final ArrayList<CopyHit> copyHits = new ArrayList<>();
    private final ArrayList<GroupHit> groupHits = new ArrayList<>();
    private final Set<Long> unreadEntries = new HashSet<>();
    private String activeRoomScope = "";
    private boolean roomActive;
    private final LruCache<String, StaticLayout> emptyPromptLayouts = new LruCache<>(8);
    private final RectF returnLiveBounds = new RectF();
    private int footerUtilityRows = 1;
    private boolean compactUtilityLabels;
    private final TextPaint smallText = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private Typeface typeface = PreviewDialogStyle.regular();
    private boolean customTypeface;
    private boolean heavyFont;
    private final HoldGestureOverlay holdGestureOverlay;
    private Shader selectionFill;
    private boolean following = true;
    private boolean reportedBrowsingHistory;
    private OnHistoryModeListener historyModeListener;
    private boolean cameraPresentation;
    private boolean facingMode;
    private boolean facingLanguagesSwapped;
    private float facingSplitFraction = 0.5f;
    private boolean facingDragHintSeen;
    private boolean facingDragHintStarted;
    private boolean facingDragHintActive;
    private boolean facingDragHintShowing;
    private boolean facingDragHintScheduled;
    private int facingDragHintPhase;
    private long facingDragHintStartedAt;
    private float facingDragHintBaseSplit;
    private boolean facingDragHintBaseSwapped;
    private long facingTutorialEnd;
    private long facingTutorialOffset;
    private boolean facingTutorialGesture;
    private boolean facingTutorialAwaitingFocus;
    private boolean facingTutorialOriginalMode;
    private float facingTutorialOriginalSplit;
    private boolean facingTutorialOriginalSwapped;
    private Runnable messagesRequested;
    private float scrollPosition;
    private long activeId = Long.MIN_VALUE;
    private long connectionStartedAt;
    private float textLeft;
    private float textWidth;
    private float topPadding;
    private float bottomPadding;
    private float appHeaderBottom;
    private float headerHeight;
    private float headerGap;
    private float pairGap;
    private float groupGap;
    private float separatorGap;
    private float minFontSize;
    private float maxFontSize;
    private float continuationReadableLineHeight;
    private float footerRowHeight;
    private float footerStatusHeight;
    private int footerBarLeft;
    private int footerBarRight;
    private int footerInsetLeft;
    private int footerInsetRight;
    private boolean footerSingleRow;
    private int insetLeft;
    private int insetTop;
    private int insetRight;
    private int insetBottom;
    private final ArrayList<Rect> displayCutouts = new ArrayList<>();
    private StaticLayout issueLayout;
    /**
     * Every drag-hint step is posted on this main-looper handler, and settleFacingDragHint removes
     * it, so at most one pending step survives a settle.
     */
    private final Handler captureGestureHandler = new Handler(Looper.getMainLooper());
    private final Runnable facingDragHintStep = this::advanceFacingDragHint;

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
            // Entry 42, part 1 gives key "42:1", so the parts of one entry never share a key.
            key = id + ":" + part;
            this.language = language;
        }
    }

    public void setFacingDragHintSeen(boolean seen) {
        // Repeating the current value returns early and leaves a running hint alone. Going back to
        // unseen clears started and phase so the hint can run from the beginning again.
        if (facingDragHintSeen == seen) {
            return;
        }
        facingDragHintSeen = seen;
        pauseFacingDragHint();
        if (!seen) {
            facingDragHintStarted = false;
            facingDragHintPhase = 0;
        }
        invalidate();
    }

    /** 暂停等同于离屏：停动画、还原分界、不推后续。 */
    public void pauseFacingDragHint() {
        // During the tutorial, pausing ends the tutorial and restores the saved mode, split and
        // swap, not just the hint's base values.
        if (facingTutorialGesture) {
            stopFacingTutorialGesture();
            return;
        }
        settleFacingDragHint();
    }

    private void settleFacingDragHint() {
        if (captureGestureHandler != null && facingDragHintStep != null) {
            captureGestureHandler.removeCallbacks(facingDragHintStep);
        }
        // Read before the flags are cleared, so a redraw happens only if the hint was actually on
        // screen.
        boolean wasShowing = facingDragHintShowing;
        // Base values are restored only while the hint owns the split. Otherwise the current split
        // and swap are the user's and must stay.
        if (facingDragHintActive) {
            facingSplitFraction = facingDragHintBaseSplit;
            facingLanguagesSwapped = facingDragHintBaseSwapped;
        }
        facingDragHintScheduled = false;
        facingDragHintActive = false;
        facingDragHintShowing = false;
        if (wasShowing) {
            invalidate();
        }
    }

    public void startFacingTutorialGesture(String section) {
        if (!"facing-swap".equals(section)
                && !"facing-divider".equals(section)) {
            stopFacingTutorialGesture();
            return;
        }
        // The old tutorial is stopped and the hint settled before the snapshot. Otherwise the
        // snapshot could capture tutorial state (facing mode on, split 0.5) as the original.
        stopFacingTutorialGesture();
        settleFacingDragHint();
        facingTutorialOriginalMode = facingMode;
        facingTutorialOriginalSplit = facingSplitFraction;
        facingTutorialOriginalSwapped = facingLanguagesSwapped;
        facingTutorialGesture = true;
        facingMode = true;
        facingSplitFraction = 0.5f;
        // Without window focus the tutorial waits. resumeFacingTutorialWhenFocused restarts the
        // clock once focus arrives.
        facingTutorialAwaitingFocus = !hasWindowFocus();
        // 分界段从 3400 毫秒处起播，交换段从头播。
        facingTutorialOffset = "facing-divider".equals(section) ? 3400L : 0L;
        // Elapsed time includes the offset, so the divider segment runs from 3400 to 9200 ms (5800
        // ms of playback) and the swap segment from 0 to 3400 ms.
        facingTutorialEnd = facingTutorialOffset > 0L ? 9200L : 3400L;
        facingDragHintActive = true;
        facingDragHintShowing = false;
        facingDragHintPhase = facingTutorialOffset > 0L ? 2 : 1;
        facingDragHintBaseSplit = 0.5f;
        facingDragHintBaseSwapped = facingLanguagesSwapped;
        // The clock starts 350 ms in the future. Elapsed time stays negative during this lead-in.
        facingDragHintStartedAt = SystemClock.uptimeMillis() + 350L;
        // Facing mode was just forced on, which changes the geometry.
        updateViewport();
        scheduleFacingDragHintStep();
        invalidate();
    }

    public void stopFacingTutorialGesture() {
        if (!facingTutorialGesture) {
            return;
        }
        // Settling restores the hint's base values (split 0.5). The lines after it then override
        // them with the values saved before the tutorial.
        facingTutorialGesture = false;
        settleFacingDragHint();
        facingMode = facingTutorialOriginalMode;
        facingSplitFraction = facingTutorialOriginalSplit;
        facingLanguagesSwapped = facingTutorialOriginalSwapped;
        facingTutorialEnd = 0L;
        facingTutorialOffset = 0L;
        facingTutorialAwaitingFocus = false;
        updateViewport();
        invalidate();
    }

    boolean facingTutorialAnimating() {
        // False while the tutorial waits for focus, because settling clears the scheduled flag.
        return facingTutorialGesture && facingDragHintScheduled;
    }

    private long facingDragHintElapsed() {
        long elapsed = SystemClock.uptimeMillis() - facingDragHintStartedAt;
        // 教程计时加上所选段落的起点偏移。
        return elapsed >= 0L && facingTutorialGesture ? elapsed + facingTutorialOffset : elapsed;
    }

    private void suspendFacingTutorialUntilFocused() {
        if (!facingTutorialGesture) {
            return;
        }
        settleFacingDragHint();
        // Marked active again after settling, so the next settle still restores the base split and
        // swap.
        facingDragHintActive = true;
        facingTutorialAwaitingFocus = true;
        invalidate();
    }

    private void resumeFacingTutorialWhenFocused() {
        if (!facingTutorialGesture || !facingTutorialAwaitingFocus || !hasWindowFocus()) {
            return;
        }
        facingTutorialAwaitingFocus = false;
        // The segment restarts from its offset after the same 350 ms lead-in rather than
        // continuing where it stopped.
        facingDragHintStartedAt = SystemClock.uptimeMillis() + 350L;
        scheduleFacingDragHintStep();
        invalidate();
    }

    public float getFacingSplitFraction() {
        return facingSplitFraction;
    }

    public void setFacingSplitFraction(float fraction) {
        // NaN and infinite values are ignored. Other values are clamped to [0, 1], so 1.3 becomes
        // 1.
        if (Float.isNaN(fraction) || Float.isInfinite(fraction)) {
            return;
        }
        float next = Math.max(0f, Math.min(1f, fraction));
        if (facingSplitFraction == next) {
            return;
        }
        facingSplitFraction = next;
        connectionStartedAt = 0L;
        // The swap animation continues only while the divider counts as centered.
        if (!FacingDividerPolicy.centered(next)) {
            stopFacingSwapAnimation();
        }
        // Only facing mode lays out by the split. Otherwise a redraw is enough.
        if (facingMode) {
            updateViewport();
        } else {
            invalidate();
        }
    }

    public boolean isFacingLanguagesSwapped() {
        return facingLanguagesSwapped;
    }

    public void setFacingLanguagesSwapped(boolean swapped) {
        if (facingLanguagesSwapped == swapped) {
            return;
        }
        facingLanguagesSwapped = swapped;
        connectionStartedAt = 0L;
        // Hit areas recorded for the old language arrangement are dropped so taps cannot land on
        // stale targets.
        voiceHits.clear();
        mediaHits.clear();
        copyHits.clear();
        groupHits.clear();
        updateAccessibility();
        invalidate();
    }

    public void setFacingMode(boolean enabled) {
        // Facing mode cannot be turned on while a room is active. Turning it off is always
        // allowed.
        if (roomActive && enabled) {
            return;
        }
        if (facingMode == enabled) {
            return;
        }
        if (!enabled) {
            pauseFacingDragHint();
            stopFacingSwapAnimation();
        }
        cancelFacingDividerTouch();
        facingMode = enabled;
        connectionStartedAt = 0L;
        // Leaving facing mode resets group font sizes so groups fit the full-screen layout again.
        if (!enabled) {
            resetAdaptiveGroupSizes();
        }
        stopMotion();
        // Capacity starts and carried sizes were computed for the other mode.
        capacityStarts.clear();
        carriedFontSizes.clear();
        updateViewport();
    }

    public void setTypeface(Typeface typeface) {
        // A null typeface falls back to sans-serif, bold or normal to match heavyFont.
        customTypeface = typeface != null;
        this.typeface = customTypeface
                ? typeface
                : Typeface.create("sans-serif", heavyFont ? Typeface.BOLD : Typeface.NORMAL);
        // Caches go first so the reflow measures with the new typeface.
        clearLayouts();
        reflow();
    }

    public boolean isHeavyFont() {
        return heavyFont;
    }

    public void setHeavyFont(boolean enabled) {
        heavyFont = enabled;
        // Choosing a weight always replaces any custom typeface.
        customTypeface = false;
        typeface = Typeface.create("sans-serif", enabled ? Typeface.BOLD : Typeface.NORMAL);
        clearLayouts();
        reflow();
    }

    public void scrollToLatest() {
        following = true;
        unreadEntries.clear();
        stopMotion();
        scrollPosition = maxPosition();
        publishHistoryMode(false);
        updateAccessibility();
        invalidate();
    }

    public boolean isBrowsingHistory() {
        return reportedBrowsingHistory;
    }

    private void publishHistoryMode(boolean browsingHistory) {
        if (reportedBrowsingHistory == browsingHistory) {
            return;
        }
        // The state is committed before the listener runs. The listener is called only on a
        // change, and any exception it throws is swallowed so the view stays consistent.
        reportedBrowsingHistory = browsingHistory;
        // Returning to live clears the unread set and the return-to-live bounds.
        if (!browsingHistory) {
            returnLiveBounds.setEmpty();
            unreadEntries.clear();
        }
        if (historyModeListener != null) {
            try {
                historyModeListener.onHistoryModeChanged(browsingHistory);
            } catch (RuntimeException ignored) {
            }
        }
    }

    public int getEntryCount() {
        return entries.size();
    }

    public int getUnreadEntryCount() {
        return unreadEntries.size();
    }

    public void updateRoomEntry(String roomScope, long entryKey, long startedAt,
                                long roomSequence, String phase, boolean failure,
                                String identity, String sourceLanguage,
                                String original, String translation,
                                boolean paragraphContinuation, boolean heartbeat) {
        updateRoomEntry(roomScope, entryKey, startedAt, roomSequence, phase, failure, identity,
                sourceLanguage, original, translation, paragraphContinuation, heartbeat, "");
    }

    public void updateRoomEntry(String roomScope, long entryKey, long startedAt,
                                long roomSequence, String phase, boolean failure,
                                String identity, String sourceLanguage,
                                String original, String translation,
                                boolean paragraphContinuation, boolean heartbeat,
                                String speakerLabel) {
        // 本构建不写入房间条目。
    }

    public int getGroupCount() {
        return groups.size();
    }

    public long getFocusedEntryId() {
        // The active entry is preferred while following and visible. Otherwise this returns the
        // last member of the nearest group, or Long.MIN_VALUE when there is none.
        if (following && find(activeId) != null && visibleEntry(find(activeId))) {
            return activeId;
        }
        Group nearest = nearest();
        return nearest == null || nearest.members.isEmpty()
                ? Long.MIN_VALUE : nearest.members.get(nearest.members.size() - 1).id;
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // A zero old size marks the first layout. Only a real resize cancels a hold capture.
        if (oldWidth > 0 && oldHeight > 0 && (oldWidth != width || oldHeight != height)) {
            cancelHoldCapture();
        }
        // 横竖屏切换时重新自适应字号。
        if (!facingMode && oldWidth > 0 && oldHeight > 0 && (oldWidth > oldHeight) != (width > height)) {
            resetAdaptiveGroupSizes();
        }
        updateViewport();
    }

    private void resetAdaptiveGroupSizes() {
        for (Group group : groups) {
            group.fontSize = 0f;
        }
    }

    public void setContentInsets(int left, int top, int right, int bottom) {
        setDisplayInsets(left, top, right, bottom, left, right, Collections.emptyList());
    }

    public void setDisplayInsets(int contentLeft, int contentTop, int contentRight, int contentBottom,
                                 int barLeft, int barRight, List<Rect> cutouts) {
        // Negative insets clamp to 0. Null and empty cutouts are dropped, and the rest are copied
        // so later changes by the caller have no effect here.
        int nextLeft = Math.max(0, contentLeft);
        int nextTop = Math.max(0, contentTop);
        int nextRight = Math.max(0, contentRight);
        int nextBottom = Math.max(0, contentBottom);
        int nextBarLeft = Math.max(0, barLeft);
        int nextBarRight = Math.max(0, barRight);
        ArrayList<Rect> nextCutouts = new ArrayList<>();
        if (cutouts != null) {
            for (Rect cutout : cutouts) {
                if (cutout != null && !cutout.isEmpty()) {
                    nextCutouts.add(new Rect(cutout));
                }
            }
        }
        // An unchanged input returns before the full relayout in updateViewport.
        if (nextLeft == insetLeft && nextTop == insetTop && nextRight == insetRight
                && nextBottom == insetBottom && nextBarLeft == footerBarLeft
                && nextBarRight == footerBarRight && displayCutouts.equals(nextCutouts)) {
            return;
        }
        insetLeft = nextLeft;
        insetTop = nextTop;
        insetRight = nextRight;
        insetBottom = nextBottom;
        holdGestureOverlay.setHorizontalInsets(nextLeft, nextRight);
        footerBarLeft = nextBarLeft;
        footerBarRight = nextBarRight;
        displayCutouts.clear();
        displayCutouts.addAll(nextCutouts);
        updateViewport();
    }

    private void clearLayouts() {
        settleTextModels();
        issueLayout = null;
        layoutCache.evictAll();
        pageCache.evictAll();
        continuationFitCache.evictAll();
        continuationReadableLineHeight = 0f;
        emptyPromptLayouts.evictAll();
    }

    private boolean roomChat() { return false; }

    private boolean visibleEntry(Entry entry) {
        // In a room, only entries with the active non-empty scope show. Outside a room, only
        // entries with an empty scope show.
        return entry != null && (roomActive
                ? !activeRoomScope.isEmpty()
                && activeRoomScope.equals(entry.roomScope)
                : entry.roomScope.isEmpty());
    }

    private boolean visibleGroup(Group group) {
        for (Entry entry : group.members) {
            if (visibleEntry(entry)) {
                return true;
            }
        }
        return false;
    }

    private long latestVisibleEntryId() {
        for (int i = entries.size() - 1; i >= 0; i--) {
            if (visibleEntry(entries.get(i))) {
                return entries.get(i).id;
            }
        }
        return Long.MIN_VALUE;
    }


    private float roomBubbleWidth() {
        return Math.min(textWidth * 0.86f, dp(480f));
    }

    private float roomTextWidth() {
        return Math.max(1f, roomBubbleWidth() - dp(20f));
    }

    private void updateViewport() {
        // Landscape here means content height of at most 560 dp, not aspect ratio. For example,
        // 1080 px at density 2.75 is about 393 dp, which counts as landscape.
        boolean landscape = contentHeight() / getResources().getDisplayMetrics().density <= 560f;
        float edge = dp(facingMode ? 24f : (landscape ? 28f : 52f));
        if (roomChat()) {
            edge = dp(12f);
        } else {
            // The edge is capped at 7% of content width. A 52 dp edge at density 3 is 156 px,
            // which a 1080 px width caps to 75.6 px.
            edge = Math.min(edge, contentWidth() * 0.07f);
        }
        // Facing mode adds the edge on top of the inset. Otherwise the larger of the two is used.
        textLeft = facingMode ? insetLeft + edge : Math.max(insetLeft, edge);
        float rightEdge = facingMode ? insetRight + edge : Math.max(insetRight, edge);
        textWidth = Math.max(1f, getWidth() - textLeft - rightEdge);
        // Rebuilt here because the gradient spans the current text column plus 4 dp each side.
        selectionFill = new LinearGradient(
                textLeft - dp(4f), 0f, textLeft + textWidth + dp(4f), 0f,
                new int[]{0xFFFFFFFF, 0xFFF6F6F6, 0xFFF6F6F6, 0xFFFFFFFF},
                new float[]{0f, 0.30f, 0.70f, 1f},
                Shader.TileMode.CLAMP);
        // Must run before topPadding, which reads appHeaderBottom.
        layoutAppHeader();
        if (roomChat()) {
            topPadding = dp(56f);
        } else {
            topPadding = facingMode
                    ? dp(10.5f)
                    : Math.max(0f, appHeaderBottom - insetTop)
                    + dp(landscape ? 10f : 12f);
        }
        footerRowHeight = Math.max(dp(42f), sp(13f) * 1.35f + dp(12f));
        if (roomChat()) {
            footerRowHeight = Math.max(dp(44f), footerRowHeight);
        }
        footerStatusHeight = roomChat() ? Math.max(dp(42f), sp(11f) * 1.2f + dp(8f))
                : dp(facingMode ? 3f : 30f);
        footerInsetLeft = footerBarLeft;
        footerInsetRight = footerBarRight;
        // Widen the footer insets until they stop changing; the pass count is
        // bounded by the number of cutouts.
        for (int i = 0; i < displayCutouts.size() + 2; i++) {
            measureFooter();
            int[] safeInsets = footerSafeInsets(getWidth(),
                    getHeight() - insetBottom - bottomPadding,
                    getHeight() - insetBottom,
                    footerBarLeft, footerBarRight, displayCutouts);
            int nextLeft = Math.max(footerInsetLeft, safeInsets[0]);
            int nextRight = Math.max(footerInsetRight, safeInsets[1]);
            if (nextLeft == footerInsetLeft && nextRight == footerInsetRight) {
                break;
            }
            footerInsetLeft = nextLeft;
            footerInsetRight = nextRight;
        }
        headerHeight = dp(22f);
        headerGap = dp(roomChat() ? 2f : 6f);
        pairGap = dp(roomChat() ? 4f : (landscape ? 6f : 9f));
        groupGap = facingMode ? 0f : dp(roomChat() ? 10f : (landscape ? 18f : 24f));
        separatorGap = dp(landscape ? 14f : 19f);
        // Height left for one text block after the header, the gaps and 2 dp. It is never below 1.
        float oneTextSlot = Math.max(1f, usableHeight() - headerHeight - headerGap - pairGap - separatorGap - dp(2f));
        float metricBudget = facingMode ? panelTextHeight() * 0.28f : Math.min(usableHeight() * 0.22f, oneTextSlot * 0.36f);
        // The sp floor is also capped by the metric budget, so tight screens shrink the minimum.
        // It is never below 1.
        minFontSize = Math.min(sp(landscape ? 23f : 28f), Math.max(1f, metricBudget));
        float maximumHeightBudget = facingMode
                ? panelTextHeight()
                : Math.max(usableHeight(), oneTextSlot * 2f);
        // Depends on minFontSize and is capped at 88 sp.
        maxFontSize = AdaptiveSubtitleSizing.maximum(
                textWidth, maximumHeightBudget, minFontSize, sp(88f));
        if (roomChat()) {
            minFontSize = sp(16f);
            maxFontSize = minFontSize;
        }
        // Runs after the inset loop has settled. All sizes changed, so caches are cleared before
        // the reflow.
        layoutFooterControls();
        clearLayouts();
        reflow();
    }

    private void measureFooter() {
        FooterLayout.Result geometry = footerGeometry();
        footerRowHeight = geometry.height;
        footerSingleRow = geometry.single;
        footerUtilityRows = geometry.toolRows;
        compactUtilityLabels = false;
        bottomPadding = cameraPresentation ? 0f :
                footerRowHeight * (footerSingleRow ? 1 : 2)
                        + (footerSingleRow ? 0f : geometry.gap) + footerStatusHeight + dp(6f);
        if (!cameraPresentation && !roomChat()) {
            // Rows are toolRows + 1 plus one gap when any tool rows exist. A 42 dp row with one
            // tool row gives 84 dp plus the gap.
            float utilityHeight = immersiveToolbar()
                    ? liveToolbarGeometry().totalHeight
                    : geometry.height * (geometry.toolRows + 1)
                    + (geometry.toolRows > 0 ? geometry.gap : 0f);
            bottomPadding = utilityHeight + footerStatusHeight + dp(6f);
        }
    }

    private LiveToolbarLayout.Result liveToolbarGeometry() {
        // With a messages callback there are two fixed buttons in slots 0 and 3, with empty boxes
        // in 1 and 2. A 300 px span with a 6 px gap gives 147 px per button.
        if (messagesRequested != null) {
            float left = footerInsetLeft + dp(8f);
            float right = getWidth() - footerInsetRight - dp(8f);
            float buttonHeight = dp(44f);
            float gap = dp(6f);
            float top = getHeight() - insetBottom - dp(5f)
                    - buttonHeight;
            float width = Math.max(1f, (right - left - gap) / 2f);
            FooterLayout.Box empty = new FooterLayout.Box(0f, 0f, 0f, 0f);
            return new LiveToolbarLayout.Result(new FooterLayout.Box[]{
                    new FooterLayout.Box(left, top, width, buttonHeight),
                    empty,
                    empty,
                    new FooterLayout.Box(left + width + gap, top, width, buttonHeight)
            }, buttonHeight, buttonHeight);
        }
        smallText.setTypeface(PreviewDialogStyle.regular());
        smallText.setTextSize(sp(11f));
        smallText.setLetterSpacing(0f);
        float labelWidth = dp(70f);
        // Labels are at least 70 dp wide, widened to the longest of the four labels plus 25 dp.
        for (int i = 0; i < 4; i++) {
            labelWidth = Math.max(labelWidth,
                    smallText.measureText(immersiveLabel(i)) + dp(25f));
        }
        return LiveToolbarLayout.compute(footerInsetLeft + dp(8f),
                getWidth() - footerInsetRight - dp(8f),
                getHeight() - insetBottom - dp(5f),
                getResources().getDisplayMetrics().density, labelWidth,
                narrowLiveToolbar());
    }

    private FooterLayout.Result footerGeometry() {
        float left = footerInsetLeft + dp(8f);
        float right = getWidth() - footerInsetRight - dp(8f);
        float baseline = getHeight() - insetBottom - dp(5f);
        if (roomChat()) {
            return FooterLayout.compute(left, right, baseline, dp(38f), dp(6f),
                    dp(104f));
        }
        // Outside facing mode the utility width is a fixed 44 dp. In facing mode the idle
        // utilities are measured against the available width.
        if (!facingMode) {
            return FooterLayout.focused(left, right, baseline,
                    getResources().getDisplayMetrics().density, true,
                    dp(44f));
        }
        return FooterLayout.focused(left, right, baseline,
                getResources().getDisplayMetrics().density, false, measureIdleUtilities(Math.max(1f, right - left)));
    }
}
