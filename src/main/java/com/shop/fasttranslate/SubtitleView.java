package com.shop.fasttranslate;

import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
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
import android.view.GestureDetector;
import android.view.View;
import android.widget.OverScroller;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class SubtitleView extends View {
    interface EntryMediaListener {
        void onPhoto(long id, boolean filled);

        void onMarker(long id, boolean filled);
    }

    public enum CaptureMode {CONTINUOUS, HOLD_TO_TALK}

    public enum CaptureState {PAUSED, CONNECTING, LISTENING, DRAINING}

    public interface OnHistoryModeListener {
        void onHistoryModeChanged(boolean enabled);
    }

    public interface OnFacingModeListener {
        void onFacingModeChanged(boolean enabled);
    }

    public interface OnFacingLayoutListener {
        void onFacingLayoutChanged(float splitFraction, boolean swapped);
    }

    public interface OnFacingDragHintListener {
        void onFacingDragHintSeen();
    }

    public interface OnConversationToolListener {
        void onConversationTool(String action);
    }

    public interface OnSpeakerFocusListener {
        void onSpeakerFocusRequested();
    }

    public interface OnInviteRoomListener {
        void onInviteRoomRequested();
    }

    public interface OnBenchmarkRoomListener {
        void onConnectBenchmarkRoom();
    }

    public interface OnReadAloudListener {
        void onReadAloud(String originalText, String translationText, boolean continuePlayback);
    }

    public interface OnTranslationRouteListener {
        void onTranslationRouteChanged(boolean directChinese);
    }

    public interface OnContinuationModeListener {
        void onContinuationModeChanged(boolean enabled);
    }

    public interface OnManualTranslationListener {
        void onManualTranslationRequested();
    }

    public interface OnCameraListener {
        void onCameraRequested();
    }

    public interface OnCaptureControlListener {
        void onCaptureModeChanged(CaptureMode mode);

        void onContinuousToggle();

        void onHoldStart();

        void onHoldRelease();

        void onHoldCancel();

        /**
         * Implementations that don't override this treat an edit of the hold draft the same as a
         * cancel.
         */
        default void onHoldEdit() {
            onHoldCancel();
        }
    }

    /**
     * Long.MIN_VALUE is the "no entry" sentinel; highlightId and activeId start at this same
     * value.
     */
    private static final long NO_ENTRY = Long.MIN_VALUE;
    static final float HEADER_PORTRAIT_FRACTION = 0.77272725F;

    /**
     * The fixed action ids all lie between 0x02000001 and 0x02000019 and are not declared in
     * numeric order. A new id must differ from every other one and stay below ACTION_CONTEXT_BASE,
     * or it can clash with a per-entry context action.
     */
    private static final int ACTION_TOGGLE_FACING = 0x02000001;
    private static final int ACTION_RETURN_LIVE = 0x02000002;
    private static final int ACTION_TOGGLE_CONTINUOUS = 0x02000004;
    private static final int ACTION_CAMERA = 0x0200000A;
    private static final int ACTION_RELEASE_HOLD = 0x02000008;
    private static final int ACTION_MANUAL_TRANSLATION = 0x02000009;
    private static final int ACTION_START_HOLD = 0x02000007;
    private static final int ACTION_SELECT_HOLD = 0x02000006;
    private static final int ACTION_EDIT_HOLD = 0x02000016;
    private static final int ACTION_CANCEL_HOLD = 0x02000017;

    private static final int ACTION_CONNECT_BENCHMARK = 0x02000005;
    private static final int ACTION_INVITE_ROOM = 0x0200000C;
    private static final int ACTION_SPEAKER_FOCUS = 0x0200000B;
    private static final int ACTION_SWAP_FACING_LANGUAGES = 0x0200000D;
    private static final int FACING_CONNECTION_COLOR = 0xFFC6C6C6;
    private static final long FACING_CONNECTION_MS = 390L;
    private static final int ACTION_FACING_CHINESE_ONLY = 0x0200000E;
    private static final int ACTION_FACING_RUSSIAN_ONLY = 0x0200000F;
    private static final int ACTION_FACING_EQUAL_PANES = 0x02000010;
    /**
     * This is held as one Runnable instance so the exact reference that was posted can be passed
     * to removeCallbacks. A fresh method reference would not match by identity, and the pending
     * step would keep running.
     */
    private final Runnable facingDragHintStep = this::advanceFacingDragHint;
    private static final int ACTION_SAVED_HISTORY = 0x02000011;
    private static final int ACTION_MEETING_MODE = 0x02000012;
    private static final int ACTION_ROOM_SETTINGS = 0x02000013;
    private static final int ACTION_MARKET = 0x02000014;
    private static final int ACTION_UI_LANGUAGE = 0x02000015;
    private static final int ACTION_OPEN_NEARBY = 0x02000019;
    // Per-entry context actions are offset from this base.
    private static final int ACTION_CONTEXT_BASE = 0x02000030;
    private static final float FACING_SELECTED_SP = 16f;
    private static final float FACING_BODY_SP = 14f;
    /**
     * facingSwapFrame compares against a literal 320 ms rather than this constant, so the swap
     * length is set in both places.
     */
    private static final long FACING_SWAP_DURATION_MS = 320L;
    private static final int MAX_ENTRIES = 100;
    private static final int SELECTION_FILL_COLOR = 0xFFF6F6F6;
    private static final String ROOM_EMPTY_PROMPT_RU = "\u041f\u0440\u0438\u0432\u0435\u0442! \u041d\u0430\u043f\u0438\u0448\u0438\u0442\u0435 \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435 \u0438\u043b\u0438 \u0443\u0434\u0435\u0440\u0436\u0438\u0432\u0430\u0439\u0442\u0435 \u043a\u043d\u043e\u043f\u043a\u0443, \u043f\u043e\u043a\u0430 \u0433\u043e\u0432\u043e\u0440\u0438\u0442\u0435. \u041f\u0435\u0440\u0435\u0432\u043e\u0434 \u043e\u0441\u0442\u0430\u043d\u0435\u0442\u0441\u044f \u0437\u0434\u0435\u0441\u044c \u2014 \u043e\u0431\u0449\u0430\u0439\u0442\u0435\u0441\u044c \u0432 \u0441\u0432\u043e\u0451\u043c \u0442\u0435\u043c\u043f\u0435.";
    private static final String ROOM_EMPTY_PROMPT_ZH = "\u5927\u5bb6\u597d\uff0c\u53d1\u4e00\u53e5\u8bdd\u6216\u6309\u4f4f\u8bf4\u8bdd\uff0c\u5c31\u80fd\u5f00\u59cb\u4ea4\u6d41\u3002\u8bd1\u6587\u4f1a\u7559\u5728\u8fd9\u91cc\uff0c\u6162\u6162\u804a\u3002";
    private int insetLeft;
    private int insetTop;
    private int insetRight;
    private int insetBottom;
    private static final String[] IDLE_UTILITY_KEYS = {
            "history", "typing", "market", "camera", "rotate"
    };

    /**
     * This keeps the group's id and key instead of the Group itself. The bounds RectF is stored as
     * passed.
     */
    private static final class GroupHit {
        final long id;
        final String key;
        final RectF bounds;
        final boolean topHalf;
        final float anchorY;

        GroupHit(Group group, RectF bounds) {
            // A plain hit counts as not in the top half and is anchored at the vertical centre of
            // its bounds.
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

    /**
     * 16 ms is roughly one 60 Hz frame. Over the 9,200 ms duration that is about 575 steps (9200 /
     * 16 = 575).
     */
    private static final long FACING_DRAG_HINT_STEP_MS = 16L;
    private static final long FACING_DRAG_HINT_DURATION_MS = 9_200L;

    private final Paint decoration = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint whiteCaptureIcon = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint smallText = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Rect hitClipBounds = new Rect();
    private final RectF nearbyButtonBounds = new RectF();
    private final RectF facingSwitchBounds = new RectF();
    private final RectF facingDividerBounds = new RectF();
    private final RectF facingSwapBounds = new RectF();
    private final RectF returnLiveBounds = new RectF();
    private final RectF continuationSwitchBounds = new RectF();
    private final RectF continuousCaptureBounds = new RectF();

    private final RectF holdCaptureBounds = new RectF();
    private String holdDraftText = "";
    private boolean holdDraftGestures = true;
    // Repaints the hold overlay every 200 ms while capture is held.
    private final Runnable holdOverlayTick = new Runnable() {
        @Override
        public void run() {
            // The tick re-posts itself only while holdingCapture is true. After release at most
            // one more tick runs, and then the loop stops without a removeCallbacks call.
            if (holdingCapture) {
                invalidate();
                postDelayed(this, 200L);
            }
        }
    };
    private final HoldGestureOverlay holdGestureOverlay;
    private final RectF holdAudioBounds = new RectF();
    private final RectF manualTranslationBounds = new RectF();
    private final RectF cameraBounds = new RectF();
    private final RectF speakerFocusBounds = new RectF();
    private final RectF inviteRoomBounds = new RectF();
    private final RectF historyButtonBounds = new RectF();

    private final RectF trophyButtonBounds = new RectF();
    private final RectF meetingButtonBounds = new RectF();
    private final RectF assistantAvatarBounds = new RectF();
    private final RectF uiLanguageBounds = new RectF();
    /**
     * -1 is never a MotionEvent pointer id, since those are non-negative, so it marks that no
     * pointer is tracked. dividerPointerId and capturePointerId start the same way.
     */
    private int uiLanguagePointerId = -1;
    private final RectF marketFaceBounds = new RectF();
    private final RectF marketTickerBounds = new RectF();
    private final Path marketCapsulePath = new Path();
    private final MarketCapsuleTicker marketTicker = new MarketCapsuleTicker();
    private String marketPostId = "";
    private String marketText = "";
    private String marketPressedPostId = "";
    private String marketDrawnPostId = "";
    private String marketDrawnText = "";

    private final RectF roomSettingsBounds = new RectF();
    /**
     * These four arrays share a fixed capacity of 7 utility slots. Writing an eighth slot throws
     * ArrayIndexOutOfBoundsException.
     */
    private final RectF[] utilityControls = new RectF[7];
    private final float[] utilityWidths = new float[7];
    private final float[] utilityRowWidths = new float[7];
    private final int[] utilityRows = new int[7];
    private int utilityControlCount;
    private int footerUtilityRows = 1;
    /**
     * This is sized from IDLE_UTILITY_KEYS, so adding or removing a key resizes this array with
     * it.
     */
    private final float[] idleUtilityWidths = new float[IDLE_UTILITY_KEYS.length];

    private static final class VoiceHit {
        final Group group;
        final RectF bounds;
        final String text;
        final String language;

        VoiceHit(Group group, RectF bounds, String text, String language) {
            this.group = group;
            this.bounds = bounds;
            this.text = text;
            this.language = language;
        }
    }

    /**
     * groupKey is the one mutable field, so it can be filled in after the hit is built.
     */
    private static final class MediaHit {
        final long id;
        final int action;
        final RectF bounds;
        final boolean active;
        String groupKey;

        MediaHit(long id, int action, RectF bounds, boolean active) {
            this.id = id;
            this.action = action;
            this.bounds = bounds;
            this.active = active;
        }
    }

    private static final class CopyHit {
        final RectF bounds;
        final String text;

        CopyHit(RectF bounds, String text) {
            this.bounds = bounds;
            this.text = text;
        }
    }

    private final float[] holdLevels = new float[14];

    private static final class MotionDrawCell {
        CellGeometry geometry;
        float progress;
    }

    /**
     * key joins id and part. For example, id 42 with part 1 gives "42:1", so two groups with the
     * same id but different parts get different keys.
     */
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
        StaticLayout originalLayout;
        StaticLayout translationLayout;
        TextPaint originalPaint;
        TextPaint translationPaint;
        float top;
        float height;
        float textTop;
        float translationTop;
        float separatorTop;
        float fontSize;
        boolean overfull;

        Group(long id, int part, String language) {
            this.id = id;
            this.part = part;
            this.key = id + ":" + part;
            this.language = language;
        }
    }
    /**
     * This fixes the length of drawCells, so no more than 32 motion cells can be held at once.
     */
    private static final int MAX_DRAW_CELLS = 32;

    private float appHeaderBottom;
    private boolean benchmarkLongPressHandled;
    private OnBenchmarkRoomListener benchmarkRoomListener;
    private float bottomPadding;
    private OnCameraListener cameraListener;
    private boolean cameraPassthroughTouch;
    private boolean cameraPresentation;
    private boolean cameraPressCandidate;
    private OnCaptureControlListener captureControlListener;
    private float captureDownX;
    private float captureDownY;
    private boolean captureTouchActive;
    private boolean compactUtilityLabels;
    private long connectionStartedAt;
    private long contentRevision;
    private OnContinuationModeListener continuationModeListener;
    private float continuationReadableLineHeight;
    private boolean continuousPressCandidate;
    private OnConversationToolListener conversationToolListener;
    private boolean customTypeface;
    private boolean directTranslationEnabled;
    private boolean dividerDownOnControl;
    private float dividerDownX;
    private float dividerDownY;
    private int dividerDragDirection;
    private boolean dividerDragging;
    private boolean dividerGestureCancelled;
    private float dividerLastDragY;
    private float dividerStartSplit;
    private boolean dividerTouchActive;
    private boolean dragged;
    private int drawCellCount;
    private long drawCount;
    private boolean emptyPromptSuppressed;
    private EntryMediaListener entryMediaListener;
    private boolean facingDragHintActive;
    private float facingDragHintBaseSplit;
    private boolean facingDragHintBaseSwapped;
    private OnFacingDragHintListener facingDragHintListener;
    private int facingDragHintPhase;
    private boolean facingDragHintScheduled;
    private boolean facingDragHintSeen;
    private boolean facingDragHintShowing;
    private boolean facingDragHintStarted;
    private long facingDragHintStartedAt;
    private boolean facingLanguagesSwapped;
    private OnFacingLayoutListener facingLayoutListener;
    private boolean facingMode;
    private OnFacingModeListener facingModeListener;
    private boolean facingSwapAnimating;
    private boolean facingSwapFrameScheduled;
    private float facingSwapStartAngle;
    private long facingSwapStartedAt;
    private float facingSwapTargetAngle;
    private boolean facingTutorialAwaitingFocus;
    private long facingTutorialEnd;
    private boolean facingTutorialGesture;
    private long facingTutorialOffset;
    private boolean facingTutorialOriginalMode;
    private float facingTutorialOriginalSplit;
    private boolean facingTutorialOriginalSwapped;
    private boolean flinging;
    private boolean followingBeforeTouch;
    private int footerBarLeft;
    private int footerBarRight;
    private int footerInsetLeft;
    private int footerInsetRight;
    private float footerRowHeight;
    private boolean footerSingleRow;
    private float footerStatusHeight;
    private boolean frameHasTextMotion;
    private float groupGap;
    private float headerGap;
    private float headerHeight;
    private boolean heavyFont;
    private long highlightUntil;
    private OnHistoryModeListener historyModeListener;
    private boolean historyPressCandidate;
    private Runnable historyRequestedListener;
    private boolean holdDraftPending;
    private long holdLevelAt;
    private boolean holdLevelFrameScheduled;
    private float holdLevelSmoothed;
    private boolean holdingCapture;
    private boolean idleUtilityIconsOnly;
    private boolean idleUtilityShortLabels;
    private float idleUtilityTextSize;
    private OnInviteRoomListener inviteRoomListener;
    private StaticLayout issueLayout;
    private long lastDrawAtMs;
    private long lastDrawDurationMs;
    private boolean lastDrawEmptyPromptVisible;
    private boolean lastDrawIssueVisible;
    private long lastDrawnRevision;
    private long lastReflowDurationMs;
    private boolean liveIconFrameScheduled;
    private int liveViewerCount;
    private boolean manualPressCandidate;
    private OnManualTranslationListener manualTranslationListener;
    private Runnable marketCycleListener;
    private float marketDownX;
    private float marketDownY;
    private boolean marketIconFrameScheduled;
    private boolean marketInHeader;
    private Runnable marketRequestedListener;
    private float marketTickerOffset;
    private boolean marketTouchActive;
    private boolean marketTouchCancelled;
    private long maxDrawDurationMs;
    private float maxFontSize;
    private long maxReflowDurationMs;
    private Runnable meetingModeListener;
    private boolean meetingPressCandidate;
    private boolean meetingRecording;
    private boolean meetingSummarizing;
    private Runnable messagesRequested;
    private float minFontSize;
    private Runnable nearbyRequested;
    private boolean nextParagraphPending;
    private float pairGap;
    private OnReadAloudListener readAloudListener;
    private boolean reportedBrowsingHistory;
    private boolean roomActive;
    private boolean roomDisconnected;
    private Runnable roomSettingsListener;
    private boolean russianUi;
    private float scrollPosition;
    private Shader selectionFill;
    private boolean selectionFromTop;
    private float separatorGap;
    private boolean socialHoldBackdrop;
    private long socialHoldBackdropEntry;
    private int socialHoldBackdropHeight;
    private SocialHoldResult.CaptionLayout socialHoldBackdropLayout;
    private String socialHoldBackdropOriginal;
    private String socialHoldBackdropTranslation;
    private int socialHoldBackdropWidth;
    private boolean socialHomePane;
    private boolean speakerFocusEnabled;
    private OnSpeakerFocusListener speakerFocusListener;
    private float textLeft;
    private float textWidth;
    private float topPadding;
    private float totalHeight;
    private boolean touchTop;
    private OnTranslationRouteListener translationRouteListener;
    private float uiLanguageDownX;
    private float uiLanguageDownY;
    private Runnable uiLanguageRequestedListener;
    private boolean uiLanguageTouchActive;
    private boolean uiLanguageTouchCancelled;
    private final RectF[] immersiveBounds = {new RectF(), new RectF(), new RectF(), new RectF()};
    /**
     * -1 lies outside the indices 0 to 3 of immersiveBounds.
     */
    private int immersivePressed = -1;
    private final ArrayList<Entry> entries = new ArrayList<>();
    private final ArrayList<Group> groups = new ArrayList<>();
    private final Set<Long> capacityStarts = new HashSet<>();
    private final Set<Long> paragraphStarts = new HashSet<>();
    private final Map<String, Float> carriedFontSizes = new HashMap<>();
    /**
     * These caches use the base LruCache without overriding sizeOf, so each counts entries. Each
     * holds up to 128 keys and evicts the least recently used beyond that.
     */
    private final LruCache<String, GroupLayout> layoutCache = new LruCache<>(128);
    private final LruCache<String, List<BilingualPagination.Page>> pageCache = new LruCache<>(128);
    private final LruCache<String, Boolean> continuationFitCache = new LruCache<>(128);
    private final Map<Long, EntryPhotoIcon> photoThumbnails = new HashMap<>();
    private final Set<Long> markedEntries = new HashSet<>();
    private final Set<Long> photoEntries = new HashSet<>();
    private final ArrayList<MediaHit> mediaHits = new ArrayList<>();
    private final ArrayList<VoiceHit> voiceHits = new ArrayList<>();
    private final ArrayList<CopyHit> copyHits = new ArrayList<>();
    private final ArrayList<GroupHit> groupHits = new ArrayList<>();
    private final Set<Long> unreadEntries = new HashSet<>();
    private long nextOrdinal = 1L;
    private long highlightId = Long.MIN_VALUE;
    private String selectedGroupKey = "";
    private final Path connectionPath = new Path();
    private final Path visibleConnectionPath = new Path();
    private final PathMeasure connectionMeasure = new PathMeasure();
    private String roomReadingLanguage = "";
    private String activeRoomScope = "";
    private String profileName = "";
    /**
     * This cache holds at most 8 prompt layouts under the same entry-count rule.
     */
    private final LruCache<String, StaticLayout> emptyPromptLayouts = new LruCache<>(8);
    private final RectF emptyPromptZhBounds = new RectF();
    private final RectF emptyPromptRuBounds = new RectF();
    private Typeface typeface = PreviewDialogStyle.regular();
    private boolean following = true;
    /**
     * 0.5 starts the facing panes at an even split.
     */
    private float facingSplitFraction = 0.5F;
    private int dividerPointerId = -1;
    private long activeId = Long.MIN_VALUE;
    private final ArrayList<Rect> displayCutouts = new ArrayList<>();
    private String issue = "";
    private String issueScope = "";
    private CaptureMode captureMode = CaptureMode.HOLD_TO_TALK;
    private CaptureState captureState = CaptureState.PAUSED;
    private String realtimeSessionStatus = "";
    private int capturePointerId = -1;
    /**
     * Both runnables are created once, so the same instances can be posted and later removed.
     */
    private final Runnable holdLevelFrame = () -> advanceHoldLevelFrame();
    private final Runnable holdLevelDecay = () -> decayHoldAudioLevel();
    private boolean continuationEnabled = false;
    private boolean textAnimationsEnabled = false;
    private boolean systemMotionAllowed = true;
    private long motionTimeOverride = -1L;
    private final Path activeTextMask = new Path();
    private final Rect clipBounds = new Rect();
    private final MotionDrawCell[] drawCells = new MotionDrawCell[MAX_DRAW_CELLS];
    private final MotionVisitor motionVisitor = new MotionVisitor();
    /**
     * This handler is bound to the main looper, so its callbacks run on the UI thread alongside
     * drawing and touch handling, whichever thread posts them.
     */
    private final Handler captureGestureHandler = new Handler(Looper.getMainLooper());
    private final Runnable benchmarkLongPress = () -> {};
    // Redraws only the market icon area, with a small margin.
    private final Runnable marketIconFrame = () -> {
        // The flag is cleared before the early return, so a later request can post the frame again
        // even when animation is not allowed right now.
        marketIconFrameScheduled = false;
        if (!canAnimateMarketIcon()) {
            return;
        }
        // Only the icon's rectangle plus 2 dp on each side is redrawn, not the whole view. The
        // (int) casts truncate toward zero.
        invalidate((int) trophyButtonBounds.left - dp(2.0F), (int) trophyButtonBounds.top - dp(2.0F),
                (int) trophyButtonBounds.right + dp(2.0F), (int) trophyButtonBounds.bottom + dp(2.0F));
    };
    // Redraws only the live icon area, which sits in the immersive toolbar or on the continuous button.
    private final Runnable liveIconFrame = () -> {
        liveIconFrameScheduled = false;
        if (!canAnimateLiveIcon()) {
            return;
        }
        int margin = dp(2.0F);
        RectF bounds;
        if (immersiveToolbar()) {
            bounds = immersiveBounds[0];
        } else {
            bounds = continuousCaptureBounds;
        }
        // floor and ceil push fractional edges outward, so the partial redraw covers any partly
        // covered pixel. The 2 dp margin is added on top of that.
        invalidate((int) Math.floor(bounds.left) - margin, (int) Math.floor(bounds.top) - margin,
                (int) Math.ceil(bounds.right) + margin, (int) Math.ceil(bounds.bottom) + margin);
    };
    private final Runnable facingSwapFrame = () -> {
        facingSwapFrameScheduled = false;
        if (!facingSwapAnimating) {
            return;
        }
        // A frame only repaints the swap icon while animation is allowed and less than 320 ms have
        // passed since facingSwapStartedAt.
        if (canAnimateFacingSwap() && SystemClock.uptimeMillis() - facingSwapStartedAt < 320L) {
            invalidateFacingSwapIcon();
            return;
        }
        // This is reached both on timeout and when animation becomes disallowed mid-swap, so the
        // swap ends at once instead of running out its time.
        stopFacingSwapAnimation();
    };
    private final SiriWaveform siriWaveform;
    private final OverScroller scroller;
    private final GestureDetector gestures;

}
