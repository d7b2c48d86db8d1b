package com.shop.fasttranslate;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.os.SystemClock;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.LruCache;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.OverScroller;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class SubtitleView extends View {
    private float appHeaderBottom;
    private long connectionStartedAt;
    private long contentRevision;
    private boolean dragged;
    private boolean facingLanguagesSwapped;
    private boolean facingMode;
    private boolean flinging;
    private boolean followingBeforeTouch;
    private int footerInsetLeft;
    private int footerInsetRight;
    private float headerGap;
    private float headerHeight;
    private long highlightUntil;
    private boolean holdDraftPending;
    private int insetTop;
    private int liveViewerCount;
    private Runnable marketCycleListener;
    private Runnable marketRequestedListener;
    private float marketTickerOffset;
    private boolean marketTouchActive;
    private Runnable meetingModeListener;
    private boolean meetingRecording;
    private boolean meetingSummarizing;
    private Runnable messagesRequested;
    private Runnable nearbyRequested;
    private boolean roomActive;
    private Runnable roomSettingsListener;
    private boolean russianUi;
    private float scrollPosition;
    private boolean socialHoldBackdrop;
    private long socialHoldBackdropEntry;
    private SocialHoldResult.CaptionLayout socialHoldBackdropLayout;
    private String socialHoldBackdropOriginal;
    private String socialHoldBackdropTranslation;
    private boolean socialHomePane;
    private boolean touchTop;
    private final ArrayList<Entry> entries = new ArrayList<>();
    private final ArrayList<Group> groups = new ArrayList<>();
    private final Map<Long, EntryPhotoIcon> photoThumbnails = new HashMap<>();
    private final Set<Long> markedEntries = new HashSet<>();
    private final Set<Long> photoEntries = new HashSet<>();
    private final ArrayList<MediaHit> mediaHits = new ArrayList<>();
    private OnConversationToolListener conversationToolListener;
    private EntryMediaListener entryMediaListener;
    private long highlightId = Long.MIN_VALUE;
    private String selectedGroupKey = "";
    private String roomReadingLanguage = "";
    private String profileName = "";
    private final LruCache<String, StaticLayout> emptyPromptLayouts = new LruCache<>(8);
    private final OverScroller scroller;
    private final GestureDetector gestures;
    private OnInviteRoomListener inviteRoomListener;
    private Runnable historyRequestedListener;
    private Runnable uiLanguageRequestedListener;
    private final RectF nearbyButtonBounds = new RectF();
    private final RectF facingSwitchBounds = new RectF();
    private final RectF facingDividerBounds = new RectF();
    private final RectF facingSwapBounds = new RectF();
    private final RectF continuationSwitchBounds = new RectF();
    private final RectF continuousCaptureBounds = new RectF();
    private final RectF holdCaptureBounds = new RectF();
    private boolean holdDraftGestures = true;
    private final RectF manualTranslationBounds = new RectF();
    private final RectF cameraBounds = new RectF();
    private final RectF historyButtonBounds = new RectF();
    private final RectF trophyButtonBounds = new RectF();
    private final RectF meetingButtonBounds = new RectF();
    private final RectF uiLanguageBounds = new RectF();
    private final MarketCapsuleTicker marketTicker = new MarketCapsuleTicker();
    private String marketPostId = "";
    private String marketText = "";
    private String marketPressedPostId = "";
    private String marketDrawnPostId = "";
    private String marketDrawnText = "";
    private final Paint whiteCaptureIcon = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean following = true;
    private boolean systemMotionAllowed = true;
    /**
     * All 32 cells are allocated in the constructor and reused afterwards.
     */
    private final MotionDrawCell[] drawCells = new MotionDrawCell[32];
    private final SiriWaveform siriWaveform;
    private final HoldGestureOverlay holdGestureOverlay;

    private static final class MotionDrawCell {
        CellGeometry geometry;
        float progress;
    }

    public interface OnConversationToolListener {
        void onConversationTool(String key);
    }

    public interface OnInviteRoomListener {
        void onInviteRoomRequested();
    }

    interface EntryMediaListener {
        void onMarker(long entryId, boolean enabled);
        void onPhoto(long entryId, boolean present);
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
        float top;
        float height;
        boolean overfull;
        StaticLayout originalLayout;
        StaticLayout translationLayout;
        TextPaint originalPaint;
        TextPaint translationPaint;
        float fontSize;
        float textTop;
        float translationTop;
        float separatorTop;

        Group(long id, int part, String language) {
            this.id = id;
            this.part = part;
            // Keys always contain ':', so the empty selectedGroupKey never matches a group and
            // stands for no selection.
            this.key = id + ":" + part;
            this.language = language;
        }
    }

    public SubtitleView(Context context) {
        super(context);
        UiIcons.init(context);
        siriWaveform = new SiriWaveform(context);
        holdGestureOverlay = new HoldGestureOverlay(context);
        // SRC_IN with opaque white paints anything drawn with this paint solid white while keeping
        // its alpha.
        whiteCaptureIcon.setColorFilter(new PorterDuffColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN));
        // The motion preference is read once, at construction.
        systemMotionAllowed = readSystemMotionPreference();
        for (int i = 0; i < drawCells.length; i++) drawCells[i] = new MotionDrawCell();
        setBackgroundColor(0xFFFFFFFF);
        setFocusable(true);
        setClickable(true);
        setLongClickable(false);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        scroller = new OverScroller(context);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onDown(MotionEvent event) {
                stopMotion();
                settleTextModels();
                // The previous following state is saved before it is cleared. Swapping these two
                // lines would always save false.
                followingBeforeTouch = following;
                following = false;
                dragged = false;
                touchTop = facingMode && event.getY() < facingMiddle();
                return true;
            }
            @Override public boolean onScroll(MotionEvent first, MotionEvent second,
                                              float distanceX, float distanceY) {
                connectionStartedAt = 0L;
                dragged = true;
                // In facing mode a drag in the upper half inverts distanceY, so both halves follow
                // the finger in their own reading direction. connectionStartedAt is zeroed on
                // every scroll step.
                scrollPosition = clamp(scrollPosition + (touchTop ? -distanceY : distanceY));
                // Once the view sits 20dp or more short of the newest end, history mode is
                // published.
                if (maxPosition() - scrollPosition >= dp(20)) publishHistoryMode(true);
                updateAccessibility();
                invalidate();
                return true;
            }
            @Override public boolean onFling(MotionEvent first, MotionEvent second,
                                             float velocityX, float velocityY) {
                // With no groups, the fling is not consumed.
                if (groups.isEmpty()) return false;
                // GestureDetector velocity is in screen direction, while scrollPosition grows
                // against the finger. The sign is flipped except in the upper facing half,
                // matching onScroll. Horizontal range is pinned to 0 and vertical range runs from
                // 0 to maxPosition().
                float signedVelocity = touchTop ? velocityY : -velocityY;
                scroller.fling(0, Math.round(scrollPosition), 0, Math.round(signedVelocity),
                        0, 0, 0, Math.round(maxPosition()));
                flinging = true;
                postInvalidateOnAnimation();
                return true;
            }
            @Override public boolean onSingleTapUp(MotionEvent event) {
                handleTap(event.getX(), event.getY());
                return performClick();
            }
        });
    }

    void setLiveViewerCount(int liveViewerCount) {
        // Negative counts are clamped to 0. A redraw happens only on change.
        int safe = Math.max(0, liveViewerCount);
        if (this.liveViewerCount == safe) return;
        this.liveViewerCount = safe;
        invalidate();
    }

    public void setOnConversationToolListener(OnConversationToolListener listener) {
        conversationToolListener = listener;
        updateViewport();
    }

    private boolean immersiveToolbar() {
        // The immersive toolbar appears only outside room chat, with a tool listener set and
        // continuous capture running.
        return !roomChat() && conversationToolListener != null && continuousCaptureActive();
    }

    private String immersiveLabel(int buttonIndex) {
        // Both arrays are indexed by buttonIndex 0..3. Only index 2 gets a shorter label on a
        // narrow toolbar.
        String[] chinese = {"停止实时", "没听懂", "问一下AI", "直播 " + liveViewerCount};
        String[] russian = {"Стоп", "Объяснить", "Спросить", "Эфир " + liveViewerCount};
        if (buttonIndex == 2 && narrowLiveToolbar()) {
            chinese[2] = "问AI";
            russian[2] = "Вопрос";
        }
        return ui(chinese[buttonIndex], russian[buttonIndex]);
    }

    private boolean narrowLiveToolbar() {
        // Narrow means facing mode, portrait or square, and a footer width after insets and 16dp
        // of padding of at most 480dp.
        return facingMode && getHeight() >= getWidth()
                && getWidth() - footerInsetLeft - footerInsetRight - dp(16) <= dp(480);
    }

    private void conversationTool(int buttonIndex) {
        // Index 0 toggles capture locally, even without a listener. Indices 1..3 reach the
        // listener. An index outside 0..3 throws.
        if (buttonIndex == 0) { toggleContinuousCapture(); return; }
        if (conversationToolListener == null) return;
        String[] keys = {"stop", "explain", "question", "live"};
        conversationToolListener.onConversationTool(keys[buttonIndex]);
    }

    public List<ConversationContextEntry> conversationSnapshot(boolean selectedOnly) {
        Group selected = selectedOnly ? groupByKey(selectedGroupKey) : null;
        ArrayList<ConversationContextEntry> result = new ArrayList<>();
        for (Entry entry : entries) {
            // Skips room-scoped entries and entries with no original text. When selectedOnly is
            // set but no group matches selectedGroupKey, selected is null and every remaining
            // entry is returned.
            if (!entry.roomScope.isEmpty() || entry.original.isEmpty()
                    || (selected != null && !selected.members.contains(entry))) continue;
            result.add(new ConversationContextEntry("c_" + entry.id, entry.original, entry.translation,
                    entry.language, entry.participant, entry.startedAt, entry.originalFinal));
        }
        return Collections.unmodifiableList(result);
    }

    public boolean hasConversationSelection() {
        return groupByKey(selectedGroupKey) != null;
    }

    public long conversationRevision() {
        return contentRevision;
    }

    public void highlightContextEntry(String id) {
        // Accepts only ids of the form "c_" + decimal entry id, as built by conversationSnapshot.
        // A malformed number is swallowed by the catch below.
        if (id == null || !id.startsWith("c_")) return;
        try {
            Group group = groupContaining(Long.parseLong(id.substring(2)), 0);
            if (group == null) return;
            // Jumping to a referenced entry leaves automatic following mode.
            stopMotion();
            settleTextModels();
            following = false;
            followingBeforeTouch = false;
            highlightId = group.id;
            if (facingMode) {
                highlightUntil = 0L;
                // A "zh" group goes to the upper panel unless the languages are swapped, which
                // flips the choice.
                boolean upper = "zh".equals(group.language) != facingLanguagesSwapped;
                selectFacingGroup(group, upper, false);
                float viewHeight = panelViewportHeight();
                RectF lower = facingPanelBounds(true);
                RectF upPanel = facingPanelBounds(false);
                float lowerHeight = panelViewportHeight(lower.height());
                float upHeight = panelViewportHeight(upPanel.height());
                // Fall back to the full viewport while the facing panels have no usable height.
                float panelHeight = Math.min(lowerHeight, upHeight);
                if (panelHeight <= headerHeight + headerGap) panelHeight = viewHeight;
                scrollPosition = clamp(group.top + group.height / 2f
                        - viewHeight + panelHeight / 2f);
            } else {
                selectedGroupKey = group.key;
                // The highlight lasts 1800 ms on the uptime clock, so wall-clock changes do not
                // shorten it. Facing mode uses no timed highlight.
                highlightUntil = SystemClock.uptimeMillis() + 1800L;
                // This centres the group in the usable height. For example, top 1000, height 200
                // and usableHeight 600 give 1100 - 300 = 800, then clamp().
                scrollPosition = clamp(group.top + group.height / 2f - usableHeight() / 2f);
            }
            publishHistoryMode(true);
            updateAccessibility();
            invalidate();
        } catch (NumberFormatException ignored) {}
    }

    void setEntryPhotoThumbnail(long entryId, Bitmap bitmap) {
        // Thumbnails are kept only for entries that currently exist.
        if (find(entryId) == null) return;
        EntryPhotoIcon current = photoThumbnails.get(entryId);
        if (bitmap == null) {
            if (current == null) return;
            photoThumbnails.remove(entryId);
        } else {
            // The same bitmap returns early to avoid a redundant redraw. A null bitmap removes the
            // thumbnail.
            if (current != null && current.matches(bitmap)) return;
            photoThumbnails.put(entryId, new EntryPhotoIcon(bitmap));
        }
        invalidate();
    }

    void setEntryMediaListener(EntryMediaListener listener) {
        entryMediaListener = listener;
        // Removing the listener drops all marker, photo and hit-area state.
        if (listener == null) {
            markedEntries.clear();
            photoEntries.clear();
            photoThumbnails.clear();
            mediaHits.clear();
        }
        invalidate();
    }

    void setEntryMedia(long entryId, boolean marked, boolean hasPhoto) {
        if (marked) markedEntries.add(entryId); else markedEntries.remove(entryId);
        if (hasPhoto) photoEntries.add(entryId); else photoEntries.remove(entryId);
        invalidate();
    }

    private boolean groupMarked(Group group) {
        for (Entry entry : group.members) if (markedEntries.contains(entry.id)) return true;
        return false;
    }

    void setOnNearbyRequestedListener(Runnable listener) {
        nearbyRequested = listener;
    }

    void setOnMessagesRequestedListener(Runnable listener) {
        messagesRequested = listener;
    }

    /** First y coordinate below the status/app header strip. */
    int socialCenterTop() {
        // Rounding up keeps a fractional header bottom from overlapping the first content row.
        return (int) Math.ceil(Math.max(insetTop, appHeaderBottom));
    }

    boolean socialInputPending() {
        return holdDraftPending;
    }

    void setSocialHomePane(boolean socialHomePane) {
        if (this.socialHomePane == socialHomePane) return;
        this.socialHomePane = socialHomePane;
        invalidate();
    }

    void setSocialHoldBackdrop(boolean active, long entryId) {
        if (socialHoldBackdrop == active && socialHoldBackdropEntry == entryId) return;
        // The cached backdrop layout and texts belong to one entry. They are dropped only when the
        // entry changes, not when only active toggles.
        if (socialHoldBackdropEntry != entryId) {
            socialHoldBackdropLayout = null; socialHoldBackdropTranslation = null;
            socialHoldBackdropOriginal = null;
        }
        socialHoldBackdrop = active; socialHoldBackdropEntry = entryId;
        invalidate();
    }

    boolean bindSocialResult(long entryId, SocialHoldResult result) {
        Entry entry = find(entryId);
        if (entry == null || result == null) return false;
        // Returns false for an unknown entry or null result. Otherwise the result is bound with
        // the current UI language.
        result.bind(entryId, entry.original, entry.translation, russianUi);
        return true;
    }

    private boolean holdDraftGestureAvailable() {
        return holdDraftGestures && !roomChat();
    }

    void setHoldDraftGestures(boolean enabled) {
        if (holdDraftGestures == enabled) return;
        // Any hold capture in progress is cancelled before the flag changes, whether enabling or
        // disabling.
        cancelHoldCapture();
        holdDraftGestures = enabled;
    }

    public void setOnInviteRoomListener(OnInviteRoomListener inviteRoomListener) {
        this.inviteRoomListener = inviteRoomListener;
        updateAccessibility();
        updateViewport();
    }

    public void setOnRoomSettingsListener(Runnable listener) {
        // The listener is deliberately discarded; room settings are not exposed from this view.
        roomSettingsListener = null;
        updateAccessibility();
        updateViewport();
    }

    public void setOnHistoryRequestedListener(Runnable listener) {
        historyRequestedListener = listener;
        updateAccessibility();
        updateViewport();
    }

    public void setOnMarketRequestedListener(Runnable listener) {
        marketRequestedListener = listener;
        updateAccessibility();
        invalidate();
    }

    public void setOnUiLanguageRequestedListener(Runnable listener) {
        // A pending language-control touch is cancelled before the listener is replaced.
        cancelUiLanguageTouch();
        uiLanguageRequestedListener = listener;
        updateAccessibility();
        updateViewport();
    }

    /** Returns the on-screen vertical midpoint of the header language control, or -1. */
    int noticeHeaderCenterOnScreen() {
        // Empty bounds mean the control is not laid out or not shown.
        if (uiLanguageBounds.isEmpty()) return -1;
        int[] location = new int[2];
        getLocationOnScreen(location);
        // The bounds are in view coordinates, so the view's screen y is added.
        return location[1] + Math.round(uiLanguageBounds.centerY());
    }

    void setOnMarketCycleListener(Runnable listener) {
        marketCycleListener = listener;
    }

    void setMarketPost(String postId, String text) {
        if (postId == null) postId = "";
        if (text == null) text = "";
        // An unchanged post returns early, so the ticker is not reset and does not restart from
        // offset 0.
        if (marketPostId.equals(postId) && marketText.equals(text)) return;
        marketPostId = postId;
        marketText = text;
        marketTicker.reset();
        marketTickerOffset = 0f;
        invalidate();
        // An empty post id clears all ticker touch state and gives up capture touch ownership.
        if (postId.isEmpty()) {
            marketTouchActive = false;
            marketPressedPostId = "";
            marketDrawnPostId = "";
            marketDrawnText = "";
            requestCaptureTouchOwnership(false);
        }
    }

    String getDisplayedMarketPostId() {
        // While a press is active, the id captured at press time is reported, even if the drawn
        // post changes meanwhile.
        return marketTouchActive ? marketPressedPostId : marketDrawnPostId;
    }

    public void setOnMeetingModeListener(Runnable listener) {
        meetingModeListener = listener;
        updateAccessibility();
        updateViewport();
    }

    public void setMeetingState(boolean recording, boolean summarizing) {
        if (meetingRecording == recording && meetingSummarizing == summarizing) return;
        meetingRecording = recording;
        meetingSummarizing = summarizing;
        updateAccessibility();
        updateViewport();
    }

    public RectF getHistoryButtonBounds() {
        // Controls are laid out first so the bounds are current. A copy is returned, so callers
        // cannot change the internal rect.
        layoutFooterControls();
        return new RectF(historyButtonBounds);
    }

    public RectF getTrophyButtonBounds() {
        layoutFooterControls();
        return new RectF(trophyButtonBounds);
    }

    public RectF getMeetingButtonBounds() {
        layoutFooterControls();
        return new RectF(meetingButtonBounds);
    }

    public void setUiLanguage(String language) {
        // Any value other than "ru", null included, selects the Chinese UI.
        boolean russian = "ru".equals(language);
        if (russianUi == russian) return;
        cancelUiLanguageTouch();
        russianUi = russian;
        // The room reading language follows the UI language only while a room is active.
        if (roomActive) roomReadingLanguage = russian ? "ru" : "zh";
        setFacingLanguagesSwapped(russian);
        updateViewport();
    }

    public void setProfileName(String name) {
        String cleaned = cleanProfileName(name);
        if (profileName.equals(cleaned)) return;
        profileName = cleaned;
        // The cached empty-prompt layouts embed the profile name, so they must be rebuilt.
        emptyPromptLayouts.evictAll();
        updateAccessibility();
        invalidate();
    }

    /** Strips control/format characters, collapses whitespace and caps the name at 24 code points. */
    private static String cleanProfileName(String name) {
        // For example, " Anna\tMaria " becomes "Anna Maria". Null becomes "".
        String cleaned = name == null ? ""
                : name.replaceAll("[\\p{Cc}\\p{Cf}]", " ").replaceAll("\\s+", " ").trim();
        if (cleaned.codePointCount(0, cleaned.length()) > 24) {
            // offsetByCodePoints cuts after 24 code points without splitting a surrogate pair. The
            // trim drops a space left at the cut.
            return cleaned.substring(0, cleaned.offsetByCodePoints(0, 24)).trim();
        }
        return cleaned;
    }

    private String ui(String chinese, String russian) {
        return russianUi ? russian : chinese;
    }

    private String emptySampleText(String language) {
        if ("ru".equals(language)) {
            String name = profileName.isEmpty() ? "Здравствуйте!"
                    : "Здравствуйте, " + profileName + "!";
            return name + " Теперь можно свободно общаться с друзьями из Китая.";
        }
        // The Chinese greeting puts a full-width comma before the name. With an empty name, no
        // comma is added.
        String name = profileName.isEmpty() ? "" : "，" + profileName;
        return "你好" + name + "！我们可以开始与俄罗斯朋友畅快交流啦！";
    }

    TutorialTarget getTutorialTarget(String key) {
        // Returns null for a null key or before the view has a size. Footer controls and the
        // divider are laid out first so the bounds are current.
        if (key == null || getWidth() <= 0 || getHeight() <= 0) return null;
        layoutFooterControls();
        layoutFacingDivider();
        boolean rounded = false;
        RectF target;
        switch (key) {
            case "hold":
                target = holdCaptureBounds;
                rounded = true;
                break;
            case "continuous":
                target = continuousCaptureBounds;
                rounded = true;
                break;
            case "continuation":
                target = continuationSwitchBounds;
                break;
            case "typing":
                target = manualTranslationBounds;
                // In facing mode outside room chat, this target is highlighted with square
                // corners.
                if (!roomChat() && facingMode) break;
                rounded = true;
                break;
            case "camera":
                target = cameraBounds;
                rounded = roomChat();
                break;
            case "history":
            case "summary":
                target = historyButtonBounds;
                rounded = roomChat();
                break;
            case "trophy":
            case "market":
                target = trophyButtonBounds;
                rounded = roomChat();
                break;
            case "nearby":
                target = headerPillBounds(nearbyButtonBounds);
                rounded = true;
                break;
            case "profile":
                if (messagesRequested == null) return null;
                target = facingSwitchBounds;
                if (!roomChat() && facingMode) break;
                rounded = true;
                break;
            case "room":
                return null;
            case "rotate":
                target = facingSwitchBounds;
                if (!roomChat() && facingMode) break;
                rounded = true;
                break;
            case "facing-swap": {
                if (facingSwapBounds.isEmpty()) return null;
                // The swap target is a circle of radius min(10dp, divider radius), centred on the
                // swap icon's x and the divider icon's y.
                float radius = Math.min(dp(10), facingDividerRadius());
                float centerX = facingSwapBounds.centerX();
                float centerY = facingDividerIconY();
                return new TutorialTarget(new RectF(centerX - radius, centerY - radius,
                        centerX + radius, centerY + radius), radius);
            }
            case "facing-divider":
                target = facingDividerBounds;
                break;
            case "language":
                target = headerPillBounds(uiLanguageBounds);
                rounded = true;
                break;
            default:
                return null;
        }
        // Controls that are not laid out or hidden have empty bounds and give no target.
        if (target.isEmpty()) return null;
        return new TutorialTarget(target, rounded ? controlRadius(target) : 0f);
    }
}
