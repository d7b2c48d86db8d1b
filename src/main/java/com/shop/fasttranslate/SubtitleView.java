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
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.MotionEvent;
import java.util.Collections;
import java.util.Iterator;
import android.animation.ValueAnimator;
import android.os.Build;
import android.provider.Settings;
import java.util.Arrays;
import android.graphics.LinearGradient;
import android.graphics.Color;
import android.graphics.Canvas;
import android.graphics.Region;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.LineHeightSpan;
import android.util.LongSparseArray;
import android.text.TextUtils;
import java.util.Locale;
import android.view.ViewConfiguration;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.view.ViewParent;
import android.os.Bundle;
import android.view.accessibility.AccessibilityNodeInfo;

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
        if (canAnimateFacingSwap() && SystemClock.uptimeMillis() - facingSwapStartedAt < FACING_SWAP_DURATION_MS) {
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

    public void setRoomPresentation(boolean active, String readingLanguage) {
        setRoomPresentation(active, readingLanguage, "");
    }

    public void setRoomPresentation(boolean active, String readingLanguage,
                                    String roomScope) {
        if (active) return;
        // The scope is empty unless a room is active and a scope was given.
        String scope = active && roomScope != null ? roomScope : "";
        boolean sessionChanged = roomActive != active
                || !activeRoomScope.equals(scope);
        if (sessionChanged) {
            clearFacingSelection();
        }
        roomDisconnected = false;
        roomActive = active;
        activeRoomScope = scope;
        // Hit regions belong to the previous presentation and are dropped here.
        voiceHits.clear();
        mediaHits.clear();
        copyHits.clear();
        groupHits.clear();
        if (active && facingMode) {
            // Facing mode is not shown while a room is active.
            setFacingMode(false);
        }
        // Active rooms read Russian only when asked for "ru" and Chinese for anything else;
        // outside a room the language is empty.
        String language = active && "ru".equals(readingLanguage) ? "ru"
                : active ? "zh" : "";
        roomReadingLanguage = language;
        // The active entry moves to the latest visible one, and unread ids that are gone or no
        // longer visible are pruned.
        activeId = latestVisibleEntryId();
        Iterator<Long> unread = unreadEntries.iterator();
        while (unread.hasNext()) {
            Entry entry = find(unread.next());
            if (entry == null || !visibleEntry(entry)) unread.remove();
        }
        clearLayouts();
        scrollToLatest();
        updateViewport();
    }

    public void setOnSpeakerFocusListener(OnSpeakerFocusListener listener) {
        speakerFocusListener = listener;
        reflow();
    }

    public void setSpeakerFocusEnabled(boolean enabled) {
        speakerFocusEnabled = enabled;
        updateAccessibility();
        invalidate();
    }

    public DiagnosticSnapshot diagnosticSnapshot() {
        return new DiagnosticSnapshot(this);
    }


    /**
     * A known id is treated as an update of its original text. Each new entry gets the next
     * ordinal and takes over as active.
     */
    public void beginEntry(long id, String original, String language) {
        if (find(id) != null) {
            activeId = id;
            updateOriginal(id, original, language);
            return;
        }
        // A new entry clears any shown issue message.
        issue = "";
        issueScope = "";
        issueLayout = null;
        Entry entry = new Entry(id, clean(original), direction(language, original));
        entry.startedAt = System.currentTimeMillis();
        entry.sourceReceivedAt = SystemClock.uptimeMillis();
        entry.ordinal = nextOrdinal++;
        entry.sourceMotion.update(
                presentation(entry.original), canAnimateText(), motionNow());
        entries.add(entry);
        activeId = id;
        if (reportedBrowsingHistory && visibleEntry(entry)) unreadEntries.add(id);
        // A pending paragraph break is consumed by the first entry created after it.
        if (nextParagraphPending) {
            paragraphStarts.add(id);
            nextParagraphPending = false;
        }
        contentRevision++;
        // Keep at most 100 entries; the oldest one is dropped.
        if (entries.size() > 100) {
            // The carry steps run while the entry is still in the list, before it is removed.
            Entry removed = entries.get(0);
            carryBeforeRemoval(removed);
            carryParagraphBoundary(removed);
            entries.remove(0);
            photoThumbnails.remove(removed.id);
            capacityStarts.remove(removed.id);
            unreadEntries.remove(removed.id);
        }
        reflow();
    }

    /**
     * An unknown id starts a new entry; beginEntry calls back here only for ids it already holds,
     * so the two never loop.
     */
    public void updateOriginal(long id, String original, String language) {
        Entry entry = find(id);
        if (entry == null) {
            beginEntry(id, original, language);
            return;
        }
        String cleaned = clean(original);
        String next = direction(language, cleaned);
        boolean directionChanged = !entry.language.equals(next);
        if (directionChanged) {
            // A language correction resets the translation and both motion models.
            entry.translation = "";
            entry.complete = false;
            capacityStarts.remove(id);
            // Only an entry that already had text is marked as starting in a corrected direction.
            if (!entry.original.isEmpty()) {
                entry.startsCorrectedDirection = true;
            }
            entry.chunkPreviewAdopted = false;
            entry.stableTranslationPrefix = "";
            entry.ultimateRebasePrefix = null;
            entry.sourceMotion.settle();
            entry.targetMotion.settle();
            // The target language is the opposite of the source: a "zh" source translates to "ru",
            // anything else to "zh".
            entry.sourceMotion = new StaggerTextModel(next);
            entry.targetMotion = new StaggerTextModel("zh".equals(next) ? "ru" : "zh");
        }
        // A direction change continues even when the text is identical, so the new motion model
        // receives the text.
        if (!directionChanged && entry.original.equals(cleaned)) return;
        entry.original = cleaned;
        entry.language = next;
        // New source text un-finalizes and un-commits the entry.
        entry.originalFinal = false;
        entry.committed = false;
        contentRevision++;
        entry.sourceReceivedAt = SystemClock.uptimeMillis();
        entry.sourceMotion.update(
                presentation(cleaned), canAnimateText(), motionNow());
        reflow();
    }

    void setUltimateSourceStartedAt(long id, long sourceStartedAt) {
        Entry entry = find(id);
        // Non-positive timestamps are ignored and the local start time is kept.
        if (entry != null && sourceStartedAt > 0L) {
            entry.startedAt = sourceStartedAt;
        }
    }

    public boolean updateTranslation(long id, String translation, boolean complete) {
        return updateTranslation(id, translation, complete, true);
    }

    /**
     * Applies only to an entry that is complete, committed and still shows expectedTranslation; a
     * stale, empty or identical review returns false.
     */
    boolean applyReviewedTranslation(long id, String expectedTranslation,
                                     String reviewedTranslation) {
        Entry entry = find(id);
        if (entry == null || !entry.complete || !entry.committed
                || !entry.translation.equals(expectedTranslation)) return false;
        String cleaned = clean(reviewedTranslation);
        if (cleaned.isEmpty() || entry.translation.equals(cleaned)) return false;
        // Temporarily stop following so the replaced text is stored without animation.
        boolean wasFollowing = following;
        following = false;
        boolean changed;
        try {
            changed = storeTranslation(
                    entry, cleaned, presentation(cleaned), true);
            entry.targetMotion.settle();
        } finally {
            following = wasFollowing;
        }
        return changed;
    }

    boolean updateTranslation(
            long id, String translation, boolean complete, boolean allowShortFirstUpdate) {
        return updateTranslation(
                id, translation, complete, allowShortFirstUpdate, false, false,
                "");
    }

    boolean updateTranslationPreview(long id, String translation) {
        return updateTranslation(
                id, translation, false, true, true, false, "");
    }

    boolean updateChunkTranslationPreview(long id, String translation) {
        return updateTranslation(
                id, translation, false, true, true, true, "");
    }

    boolean updateTrailingTranslationPreview(
            long id, String sourcePrefix, String translation) {
        return updateTranslation(
                id, translation, false, true, true, true, presentation(sourcePrefix));
    }

    boolean updateStableChunkTranslationPreview(
            long id, String sourcePrefix, String translation) {
        Entry entry = find(id);
        if (entry == null || entry.complete) return false;
        String stablePrefix = presentation(sourcePrefix);
        String cleaned = clean(translation);
        String presented = presentation(cleaned);
        // Drop frames that were cut against a different stable prefix.
        if (!entry.stableTranslationPrefix.equals(stablePrefix)) return false;
        String translatedTail = SubtitleTextPresentation.translatedTail(
                presented, stablePrefix);
        if (translatedTail == null || translatedTail.isEmpty()) return false;
        // The prefix advances before the check below, so a frame that is not displayed still moves
        // the stable prefix forward.
        entry.stableTranslationPrefix = presented;
        String current = entry.targetMotion.text();
        // Rejected when the shown draft already extends this frame, or, for the first chunk, when
        // the opening draft is kept.
        if (SubtitleTextPresentation.translatedTail(current, presented) != null
                || (stablePrefix.isEmpty()
                && SubtitleTextPresentation.retainsOpeningDraft(
                        current, presented, "zh".equals(entry.language)))) {
            return false;
        }
        return storeTranslation(entry, cleaned, presented, false);
    }

    boolean updateIncrementalTranslationPreview(
            long id, String sourcePrefix, String translation, boolean terminalBoundary) {
        Entry entry = find(id);
        if (entry == null || entry.complete) return false;
        String stablePrefix = presentation(sourcePrefix);
        String cleaned = clean(translation);
        String presented = presentation(cleaned);
        if (!entry.stableTranslationPrefix.equals(stablePrefix)) return false;
        boolean chinese = "zh".equals(entry.language);
        if (!SubtitleTextPresentation.acceptsIncrementalTail(
                entry.targetMotion.text(), presented, stablePrefix,
                terminalBoundary, chinese)) return false;
        return storeTranslation(entry, cleaned, presented, false);
    }

    boolean updateRevisableTailPreview(
        long id, String sourcePrefix, String translation, boolean terminalBoundary) {
        return updateRevisableTailPreview(
            id, sourcePrefix, translation, terminalBoundary, false);
    }

    boolean updateEnhancedRevisableTailPreview(
        long id, String sourcePrefix, String translation, boolean terminalBoundary) {
        return updateRevisableTailPreview(
            id, sourcePrefix, translation, terminalBoundary, true);
    }

    void setContinuousTrialSource(long id, boolean enabled) {
        Entry entry = find(id);
        if (entry != null) {
            entry.continuousRussian = enabled && "ru".equals(entry.language);
        }
    }

    boolean updateContinuousSentencePreview(
        long id, String sourceSnapshot, String translation) {
        Entry entry = find(id);
        // Only continuous Russian entries are handled, and only while the snapshot still equals
        // the current original text.
        if (entry == null || entry.complete || !entry.continuousRussian
                || !entry.original.equals(sourceSnapshot)) return false;
        String current = entry.targetMotion.text();
        String presented = presentation(translation);
        // True when the new source brings a quantity that the shown draft contradicts
        // while the previously shown source did not.
        boolean numberChanged = !entry.lastVisibleSource.isEmpty()
            && !entry.lastVisibleSource.equals(sourceSnapshot)
            && !EnhancedNumberPolicy.quantities(
                sourceSnapshot, "ru").isEmpty()
            && !EnhancedNumberPolicy.conflict(
                entry.lastVisibleSource, "ru", "zh", current)
            && EnhancedNumberPolicy.conflict(
                sourceSnapshot, "ru", "zh", current);
        // Replacing an obsolete draft is tried only before any stable chunk is fixed; otherwise
        // the frame goes through the enhanced revisable-tail path with an empty prefix as a
        // terminal boundary.
        if (entry.stableTranslationPrefix.isEmpty()
                && SubtitleTextPresentation.replacesObsoleteRussianDraft(
                entry.lastVisibleSource, sourceSnapshot, current, presented,
                numberChanged)) {
            entry.ultimateSourceRevision = false;
            entry.ultimateRebasePrefix = null;
            return storeTranslation(
                entry, clean(translation), presented, false);
        }
        return updateEnhancedRevisableTailPreview(id, "", translation, true);
    }

    /**
     * Stage codes left for ultimatePreviewStage: 21 once the echo check passes, 22 or 23 on
     * rejection without or with a pending rebase prefix, 20 for an exact tail and 24 for an
     * accepted rebase. An echo rejection returns before this point and leaves the previous stage.
     */
    private boolean updateRevisableTailPreview(
        long id, String sourcePrefix, String translation,
        boolean terminalBoundary, boolean enhanced) {
        Entry entry = find(id);
        if (entry == null || entry.complete) return false;
        if (entry.continuousRussian
                && SubtitleTextPresentation.foreignSourceEcho(
                        entry.original, translation)) return false;
        entry.ultimatePreviewStage = 21;
        String stablePrefix = presentation(sourcePrefix);
        String cleaned = clean(translation);
        String presented = presentation(cleaned);
        if (!entry.stableTranslationPrefix.equals(stablePrefix)) return false;
        boolean chinese = "zh".equals(entry.language);
        boolean exact = enhanced
                ? SubtitleTextPresentation.acceptsEnhancedRevisableTail(
                entry.targetMotion.text(), presented, stablePrefix,
                terminalBoundary, chinese, entry.ultimateSourceRevision,
                SystemClock.uptimeMillis() - entry.targetReceivedAt
                        >= 1200L)
                : SubtitleTextPresentation.acceptsRevisableTail(
                entry.targetMotion.text(), presented, stablePrefix,
                terminalBoundary, chinese, entry.ultimateSourceRevision);
        if (!exact
                && !SubtitleTextPresentation.acceptsUltimatePrefixRebase(
                entry.targetMotion.text(), presented,
                entry.ultimateRebasePrefix, stablePrefix,
                terminalBoundary,
                SystemClock.uptimeMillis() - entry.targetReceivedAt >= 1500L,
                chinese)) {
            entry.ultimatePreviewStage = entry.ultimateRebasePrefix == null
                    ? 22 : 23;
            return false;
        }
        entry.ultimatePreviewStage = exact ? 20 : 24;
        entry.ultimateRebasePrefix = null;
        // Only a terminal boundary clears the pending source revision.
        if (terminalBoundary) entry.ultimateSourceRevision = false;
        return storeTranslation(entry, cleaned, presented, false);
    }

    /**
     * An unknown id reports stage 21.
     */
    int ultimatePreviewStage(long id) {
        Entry entry = find(id);
        return entry == null ? 21 : entry.ultimatePreviewStage;
    }

    void markUltimateSourceRevision(long id) {
        Entry entry = find(id);
        if (entry != null) entry.ultimateSourceRevision = true;
    }

    boolean updateUltimateStableChunkTranslationPreview(
            long id, String sourcePrefix, String translation) {
        return updateUltimateStableChunkTranslationPreview(
                id, sourcePrefix, translation, false);
    }

    boolean updateEnhancedStableChunkTranslationPreview(
            long id, String sourcePrefix, String translation) {
        return updateUltimateStableChunkTranslationPreview(
                id, sourcePrefix, translation, true);
    }

    private boolean updateUltimateStableChunkTranslationPreview(
            long id, String sourcePrefix, String translation,
            boolean enhanced) {
        Entry entry = find(id);
        if (entry == null || entry.complete) return false;
        // Reject echoes of the source before touching any preview state.
        if (entry.continuousRussian
                && SubtitleTextPresentation.foreignSourceEcho(
                        entry.original, translation)) return false;
        String stablePrefix = presentation(sourcePrefix);
        String cleaned = clean(translation);
        String presented = presentation(cleaned);
        if (!entry.stableTranslationPrefix.equals(stablePrefix)) return false;
        String translatedTail = SubtitleTextPresentation.translatedTail(
                presented, stablePrefix);
        if (translatedTail == null || translatedTail.isEmpty()) return false;
        // The stable prefix advances before the draft is compared, so it moves forward even when
        // this frame is not shown.
        entry.stableTranslationPrefix = presented;
        String current = entry.targetMotion.text();
        // A frame that extends the shown draft is stored directly. Otherwise it is rejected if the
        // draft already extends it, stored if enhanced revisable-tail rules accept it, or else
        // used only to remember a rebase prefix.
        if (!presented.startsWith(current)) {
            if (SubtitleTextPresentation.translatedTail(
                    current, presented) != null) {
                entry.ultimateRebasePrefix = null;
                return false;
            } else if (enhanced
                    && SubtitleTextPresentation.acceptsEnhancedRevisableTail(
                    current, presented, stablePrefix, true,
                    "zh".equals(entry.language),
                    entry.ultimateSourceRevision, false)) {
                entry.ultimateRebasePrefix = null;
                entry.ultimateSourceRevision = false;
                return storeTranslation(entry, cleaned, presented, false);
            } else {
                // Remember the prefix the shown draft still agrees with.
                if (entry.ultimateRebasePrefix == null
                        && SubtitleTextPresentation.translatedTail(
                                current, stablePrefix) != null) {
                    entry.ultimateRebasePrefix = stablePrefix;
                }
                return false;
            }
        }
        entry.ultimateRebasePrefix = null;
        return storeTranslation(entry, cleaned, presented, false);
    }

    void resetIncrementalTranslationPreview(long id, String sourcePrefix) {
        Entry entry = find(id);
        if (entry == null || entry.complete) return;
        String stablePrefix = presentation(sourcePrefix);
        // Only move the stable prefix back to a prefix of the current one.
        if (SubtitleTextPresentation.translatedTail(
                entry.stableTranslationPrefix, stablePrefix) != null) {
            entry.stableTranslationPrefix = stablePrefix;
        }
    }

    void resetUltimateTranslationPreview(long id, String sourcePrefix) {
        Entry entry = find(id);
        if (entry == null || entry.complete) return;
        String previous = entry.stableTranslationPrefix;
        String stablePrefix = presentation(sourcePrefix);
        resetIncrementalTranslationPreview(id, sourcePrefix);
        // Stops when the reset did not take effect or the prefix did not change.
        if (!entry.stableTranslationPrefix.equals(stablePrefix)
                || previous.equals(stablePrefix)) return;
        String current = entry.targetMotion.text();
        String tail = SubtitleTextPresentation.translatedTail(
                current, stablePrefix);
        // If the draft still extends the new prefix, remember that prefix for a later rebase,
        // unless the draft has nothing beyond it. Otherwise drop a remembered prefix that the new
        // one no longer extends.
        if (tail != null) {
            entry.ultimateRebasePrefix = tail.isEmpty() ? null : stablePrefix;
        } else if (entry.ultimateRebasePrefix != null
                && SubtitleTextPresentation.translatedTail(
                        stablePrefix, entry.ultimateRebasePrefix) == null) {
            entry.ultimateRebasePrefix = null;
        }
    }

    /**
     * Complete frames skip every check. A draft is refused for a complete entry or when it does
     * not extend the stable prefix, and is stored only if at least one of the four acceptance
     * tests passes.
     */
    private boolean updateTranslation(
            long id,
            String translation,
            boolean complete,
            boolean allowShortFirstUpdate,
            boolean allowCorrectedShortFirstUpdate,
            boolean allowCorrectedChunkAdoption,
            String incrementalTrailingPrefix) {
        Entry entry = find(id);
        if (entry == null) return false;
        String cleaned = clean(translation);
        String presented = presentation(cleaned);
        String current = entry.targetMotion.text();
        if (!complete) {
            if (entry.complete) return false;
            if (SubtitleTextPresentation.translatedTail(
                    presented, entry.stableTranslationPrefix) == null) return false;
            boolean growing =
                    SubtitleTextPresentation.acceptsTranslationDraft(current, presented,
                            allowShortFirstUpdate);
            boolean correctedStart = allowCorrectedShortFirstUpdate
                    && SubtitleTextPresentation.replacesShortDraft(
                            current, presented, "zh".equals(entry.language));
            boolean adoptedChunkPreview = allowCorrectedChunkAdoption
                    && !entry.chunkPreviewAdopted
                    && SubtitleTextPresentation.adoptsChunkPreview(
                            current, presented, "zh".equals(entry.language));
            boolean grewIncrementally =
                    SubtitleTextPresentation.extendsTranslatedTail(
                            current, presented, incrementalTrailingPrefix,
                            "zh".equals(entry.language));
            if (!growing && !correctedStart && !adoptedChunkPreview
                    && !grewIncrementally) return false;
            // The flag is set whenever chunk adoption was allowed, even if another test accepted
            // the frame, so later chunk frames can no longer adopt.
            if (allowCorrectedChunkAdoption) {
                // A chunk preview may be adopted only once per entry.
                entry.chunkPreviewAdopted = true;
            }
        }
        return storeTranslation(entry, cleaned, presented, complete);
    }

    private boolean storeTranslation(
        Entry entry, String cleaned, String presented, boolean complete) {
        String current = entry.targetMotion.text();
        // Drafts of continuous Russian entries that echo the source are dropped; complete text is
        // stored regardless.
        if (!complete && entry.continuousRussian
                && SubtitleTextPresentation.foreignSourceEcho(
                        entry.original, presented)) return false;
        boolean newlyComplete = complete && !entry.complete;
        entry.complete = complete;
        if (complete) {
            entry.stableTranslationPrefix = "";
            entry.ultimateSourceRevision = false;
            entry.ultimateRebasePrefix = null;
        } else {
            // A new draft reopens a committed entry.
            entry.committed = false;
        }
        // The receive time and last visible source move only when the stored text actually
        // changes, so repeated identical frames do not reset the age checks below.
        if (!entry.translation.equals(cleaned)) {
            entry.targetReceivedAt = SystemClock.uptimeMillis();
            if (entry.continuousRussian) {
                entry.lastVisibleSource = entry.original;
            }
        }
        // A complete translation is never animated; only drafts may be.
        entry.targetMotion.update(presented, !complete && canAnimateText(),
                motionNow());
        if (!entry.translation.equals(cleaned)) {
            entry.translation = cleaned;
            contentRevision++;
            if (reportedBrowsingHistory && visibleEntry(entry)) {
                unreadEntries.add(entry.id);
            }
            reflow();
        } else if (newlyComplete && roomActive) {
            updateAccessibility();
            invalidate();
        } else if (newlyComplete) {
            contentRevision++;
            reflow();
        } else {
            updateAccessibility();
            invalidate();
        }
        // Reports whether the displayed text changed, comparing presented forms, not the cleaned
        // text stored in translation.
        return !current.equals(presented);
    }

    public void commitOriginal(long id) {
        Entry entry = find(id);
        if (entry == null) return;
        entry.originalFinal = true;
        entry.sourceMotion.settle();
        invalidate();
    }

    /**
     * Commits and completes the entry at once, settling both motion models so no animation
     * continues.
     */
    public void commitEntry(long id) {
        Entry entry = find(id);
        if (entry == null) return;
        boolean newlyComplete = !entry.complete;
        entry.committed = true;
        entry.complete = true;
        entry.originalFinal = true;
        entry.sourceMotion.settle();
        entry.targetMotion.settle();
        if (newlyComplete && roomActive) {
            updateAccessibility();
            invalidate();
        } else if (newlyComplete) {
            contentRevision++;
            reflow();
        } else {
            updateAccessibility();
            invalidate();
        }
    }

    /**
     * Complete entries keep their translation; only drafts are cleared.
     */
    void clearTranslationDraft(long id) {
        Entry entry = find(id);
        if (entry == null || entry.complete) return;
        // Replace the whole target model instead of animating the draft away.
        entry.translation = "";
        entry.stableTranslationPrefix = "";
        entry.ultimateRebasePrefix = null;
        entry.ultimateSourceRevision = false;
        entry.chunkPreviewAdopted = false;
        entry.targetMotion = new StaggerTextModel("");
        contentRevision++;
        reflow();
    }

    /**
     * Marks the entry committed and interrupted but not complete; an already complete entry is
     * left alone.
     */
    public void interruptEntry(long id) {
        Entry entry = find(id);
        if (entry == null || entry.complete) return;
        entry.committed = true;
        entry.interrupted = true;
        entry.sourceMotion.settle();
        entry.targetMotion.settle();
        updateAccessibility();
        invalidate();
    }

    /**
     * Carry steps run before the entry leaves the list. If it was active, the newest remaining
     * entry becomes active, or none when the list is empty.
     */
    public void discardEntry(long id) {
        Entry entry = find(id);
        if (entry == null) return;
        carryBeforeRemoval(entry);
        carryParagraphBoundary(entry);
        entries.remove(entry);
        photoThumbnails.remove(id);
        capacityStarts.remove(id);
        unreadEntries.remove(id);
        contentRevision++;
        if (activeId == id) activeId = entries.isEmpty()
                ? Long.MIN_VALUE : entries.get(entries.size() - 1).id;
        reflow();
    }

    public void setTextAnimationsEnabled(boolean enabled) {
        // The old schedule state is taken before the system preference is read again, so a change
        // in either input triggers the rebind below.
        boolean wasScheduled =
                textAnimationsEnabled && systemMotionAllowed;
        textAnimationsEnabled = enabled;
        systemMotionAllowed = readSystemMotionPreference();
        if (!systemMotionAllowed) cancelLiveIconFrame();
        if (!systemMotionAllowed) {
            pauseFacingDragHint();
            stopFacingSwapAnimation();
        }
        // Disabling animation, by the caller or the system, settles all running text motion at
        // once.
        if (!enabled || !systemMotionAllowed) settleTextModels();
        boolean scheduled =
                textAnimationsEnabled && systemMotionAllowed;
        if (wasScheduled != scheduled) {
            // Rebind motion slices when animation is switched on or off.
            for (Group group : groups) bindMotionSlices(group);
        }
        invalidate();
    }

    public void pauseTextAnimations() { setTextAnimationsEnabled(false); }

    /**
     * Animation needs the feature switch, the system preference and following. A time override
     * lets motion run even when the window is not visible.
     */
    private boolean canAnimateText() {
        return textAnimationsEnabled
                && systemMotionAllowed
                && following
                && (motionTimeOverride >= 0L || getWindowVisibility() == View.VISIBLE);
    }

    private long motionNow() {
        return motionTimeOverride >= 0L
                ? motionTimeOverride : SystemClock.uptimeMillis();
    }

    // Honors the system animator setting; defaults to allowing motion if it can't be read.
    private boolean readSystemMotionPreference() {
        try {
            if (Build.VERSION.SDK_INT >= 26) {
                return ValueAnimator.areAnimatorsEnabled();
            }
            // Before API 26 the global animator duration scale is read. A scale of 0 means
            // animations are off.
            return Settings.Global.getFloat(getContext().getContentResolver(), "animator_duration_scale", 1.0f) > 0.0f;
        } catch (RuntimeException e) {
            return true;
        }
    }

    private void settleTextModels() {
        for (Entry entry : entries) {
            entry.sourceMotion.settle();
            entry.targetMotion.settle();
        }
        frameHasTextMotion = false;
    }

    public void showIssue(String text) {
        // Clears the scope so that clearScopedIssue cannot remove an unscoped issue.
        issueScope = "";
        issue = clean(text);
        issueLayout = null;
        updateAccessibility();
        invalidate();
    }

    public void clearIssue() {
        issueScope = "";
        issue = "";
        issueLayout = null;
        updateAccessibility();
        invalidate();
    }

    public void showScopedIssue(String scope, String text) {
        issueScope = scope == null ? "" : scope;
        issue = clean(text);
        issueLayout = null;
        updateAccessibility();
        invalidate();
    }

    public void clearScopedIssue(String scope) {
        // A null or empty scope never clears anything, so unscoped issues can only be removed by
        // clearIssue.
        if (scope != null && !scope.isEmpty() && scope.equals(issueScope)) {
            clearIssue();
        }
    }

    public void setRoomDisconnected(boolean disconnected) {
        // Disconnected is only shown while a room is active. Setting it without a room stores
        // false.
        boolean value = roomActive && disconnected;
        if (roomDisconnected == value) {
            return;
        }
        roomDisconnected = value;
        updateAccessibility();
        invalidate();
    }

    private String roomButtonLabel() {
        String chinese;
        String russian;
        if (roomActive) {
            if (roomDisconnected) {
                chinese = "\u91cd\u8fde";
                russian = "\u041f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u044c";
            } else {
                chinese = "\u623f\u95f4";
                russian = "\u041a\u043e\u043c\u043d\u0430\u0442\u0430";
            }
        } else {
            chinese = "\u9080\u8bf7";
            russian = "\u041f\u0440\u0438\u0433\u043b\u0430\u0441\u0438\u0442\u044c";
        }
        return ui(chinese, russian);
    }

    public void setOnReadAloudListener(OnReadAloudListener listener) {
        readAloudListener = listener;
    }

    public void setOnFacingModeListener(OnFacingModeListener listener) {
        facingModeListener = listener;
    }

    public void setOnFacingLayoutListener(OnFacingLayoutListener listener) {
        facingLayoutListener = listener;
    }

    public void setOnFacingDragHintListener(OnFacingDragHintListener listener) {
        facingDragHintListener = listener;
    }

    public void setOnHistoryModeListener(OnHistoryModeListener listener) {
        historyModeListener = listener;
    }

    public void setOnContinuationModeListener(OnContinuationModeListener listener) {
        continuationModeListener = listener;
    }

    public void setOnTranslationRouteListener(OnTranslationRouteListener listener) {
        translationRouteListener = listener;
    }

    // The benchmark room entry point is disabled; any listener is discarded.
    public void setOnBenchmarkRoomListener(OnBenchmarkRoomListener listener) {
        benchmarkRoomListener = null;
    }

    public void setOnManualTranslationListener(OnManualTranslationListener listener) {
        manualTranslationListener = listener;
        updateAccessibility();
        invalidate();
    }

    public void setEmptyPromptSuppressed(boolean suppressed) {
        if (emptyPromptSuppressed == suppressed) {
            return;
        }
        emptyPromptSuppressed = suppressed;
        updateAccessibility();
        invalidate();
    }

    public void setOnCameraListener(OnCameraListener listener) {
        cameraListener = listener;
        updateAccessibility();
        invalidate();
    }

    public boolean isCameraPresentation() { return cameraPresentation; }

    public boolean isCameraShowingCaptions() { return false; }

    public int getFooterReservedHeight() {
        // Camera presentation reserves no footer. For example, bottomPadding 47.2 with insetBottom
        // 24 gives 48 + 24 = 72.
        return cameraPresentation ? 0 : (int) Math.ceil(bottomPadding) + insetBottom;
    }

    public RectF getAssistantAvatarBounds() {
        // Lays out the footer first so the bounds are current. It returns a copy so callers cannot
        // move the internal rect.
        layoutFooterControls();
        return new RectF(assistantAvatarBounds);
    }

    public void setCameraPresentation(boolean presentation, boolean animate) {
        if (cameraPresentation == presentation) {
            return;
        }
        // In-progress gestures are cancelled and the level reset before the flag flips, so cancel
        // callbacks see the old presentation.
        pauseFacingDragHint();
        cancelFacingDividerTouch();
        cancelHoldCapture();
        resetHoldAudioLevel();
        cameraPresentation = presentation;
        if (presentation) {
            cancelLiveIconFrame();
            stopFacingSwapAnimation();
        }
        setFocusable(!presentation);
        setClickable(!presentation);
        // 2 and 1 are View.IMPORTANT_FOR_ACCESSIBILITY_NO and _YES. The background is transparent
        // (0) in camera presentation and opaque white (-1) otherwise.
        setImportantForAccessibility(presentation ? 2 : 1);
        setBackgroundColor(presentation ? 0 : -1);
        updateViewport();
    }

    private boolean requestCamera() {
        if (isEnabled() && cameraListener != null) {
            cancelHoldCapture();
            cameraListener.onCameraRequested();
            return true;
        }
        return false;
    }

    private boolean requestManualTranslation() {
        if (isEnabled() && manualTranslationListener != null) {
            cancelHoldCapture();
            manualTranslationListener.onManualTranslationRequested();
            return true;
        }
        return false;
    }

    void setHoldDraftText(String text) {
        holdDraftText = text == null ? "" : text;
        // The overlay gets the transcript even when not holding. Redraw is requested only while
        // holding.
        holdGestureOverlay.transcript(holdDraftText, canAnimateHoldText(), android.os.SystemClock.uptimeMillis());
        if (holdingCapture) {
            invalidate();
        }
    }

    private boolean canAnimateHoldText() {
        // A time override allows text animation even when the window is not visible.
        return textAnimationsEnabled
            && systemMotionAllowed
            && (motionTimeOverride >= 0L || getWindowVisibility() == VISIBLE);
    }

    void setHoldDraftPending(boolean pending) {
        holdDraftPending = pending;
    }

    void rejectHoldPress() {
        holdingCapture = false;
        holdGestureOverlay.end();
        removeCallbacks(holdOverlayTick);
        resetHoldAudioLevel();
        updateAccessibility();
        invalidate();
    }

    void completeHoldForEdit() {
        if (!holdingCapture) {
            return;
        }
        // Simulates a drag far past the edit threshold so the overlay resolves to the edit choice.
        holdGestureOverlay.move(getWidth() * 3, 0f, 0f, getWidth());
        // Not a cancel, so the choice comes from the overlay. That holds only when the draft
        // gesture is available; otherwise the hold is sent.
        finishHoldCapture(false);
    }

    public void setOnCaptureControlListener(OnCaptureControlListener listener) {
        // A different listener first gets the current hold cancelled, so the old listener sees
        // onHoldCancel before it is replaced.
        if (captureControlListener != listener) {
            cancelHoldCapture();
        }
        captureControlListener = listener;
    }

    public CaptureMode getCaptureMode() { return captureMode; }
    public CaptureState getCaptureState() { return captureState; }

    public void setRealtimeSessionStatus(String status) {
        if (status == null) {
            status = "";
        }
        // Status text is capped at 80 chars. Null becomes empty.
        if (status.length() > 80) {
            status = status.substring(0, 80);
        }
        if (status.equals(realtimeSessionStatus)) {
            return;
        }
        realtimeSessionStatus = status;
        // Only the continuous capture control shows this text. If it has not been laid out,
        // nothing is redrawn.
        if (!continuousCaptureBounds.isEmpty()) {
            invalidate((int) continuousCaptureBounds.left, (int) continuousCaptureBounds.top,
                (int) Math.ceil(continuousCaptureBounds.right), (int) Math.ceil(continuousCaptureBounds.bottom));
        }
    }

    public boolean isHoldingCapture() { return holdingCapture; }

    public void setCaptureMode(CaptureMode mode) {
        // The hold is cancelled while the old mode is still set, so the listener is told before
        // the mode changes.
        if (mode == null || captureMode == mode) return;
        cancelHoldCapture();
        resetHoldAudioLevel();
        captureMode = mode;
        if (!continuousCaptureActive()) cancelLiveIconFrame();
        updateViewport();
        updateAccessibility();
        invalidate();
    }

    public void setCaptureState(CaptureState state) {
        if (state == null || captureState == state) return;
        // The toolbar state is read before the change, so the viewport is recomputed only when the
        // change flips it.
        boolean oldToolbar = immersiveToolbar();
        resetHoldAudioLevel();
        captureState = state;
        if (!continuousCaptureActive()) cancelLiveIconFrame();
        if (oldToolbar != immersiveToolbar()) updateViewport();
        updateAccessibility();
        invalidate();
    }

    public void cancelHoldCapture() {
        continuousPressCandidate = false;
        manualPressCandidate = false;
        cameraPressCandidate = false;
        historyPressCandidate = false;
        meetingPressCandidate = false;
        if (captureGestureHandler != null && benchmarkLongPress != null) {
            captureGestureHandler.removeCallbacks(benchmarkLongPress);
        }
        // cancelHoldCapture clears every pending press candidate first. This call is a no-op when
        // no hold is active.
        finishHoldCapture(true);
    }

    private boolean selectCaptureMode(CaptureMode mode) {
        // Returns false and does not notify the listener when the mode is unchanged.
        if (captureMode == mode) return false;
        setCaptureMode(mode);
        if (captureControlListener != null) {
            try {
                captureControlListener.onCaptureModeChanged(mode);
            } catch (RuntimeException ignored) {
            }
        }
        return true;
    }

    private void toggleContinuousCapture() {
        // Switches to CONTINUOUS first, so the toggle always acts on continuous capture.
        selectCaptureMode(CaptureMode.CONTINUOUS);
        if (captureControlListener != null) {
            try {
                captureControlListener.onContinuousToggle();
            } catch (RuntimeException ignored) {
            }
        }
    }

    private void beginHoldCapture() {
        if (cameraPresentation || captureMode != CaptureMode.HOLD_TO_TALK || holdingCapture) return;
        if (captureControlListener == null) return;
        resetHoldAudioLevel();
        holdingCapture = true;
        holdDraftText = "";
        if (holdDraftGestureAvailable()) {
            holdGestureOverlay.begin(android.os.SystemClock.uptimeMillis());
            removeCallbacks(holdOverlayTick);
            postDelayed(holdOverlayTick, 200L);
        }
        updateAccessibility();
        invalidate();
        try {
            captureControlListener.onHoldStart();
        } catch (RuntimeException e) {
            finishHoldCapture(true);
        }
        // Re-checked because onHoldStart may end the hold, for example through rejectHoldPress.
        // Haptics fire only for a press that is still held.
        if (holdingCapture) {
            HoldCaptureHaptics.acceptedPress(this);
        }
    }

    /**
     * No-op when not holding, so repeated cancels are harmless. A cancelled hold always ends as
     * CANCEL. Without the draft gesture, a release always ends as SEND.
     */
    private void finishHoldCapture(boolean cancelled) {
        if (!holdingCapture) return;
        HoldGesturePolicy.Choice choice = cancelled ? HoldGesturePolicy.Choice.CANCEL
            : (holdDraftGestureAvailable() ? holdGestureOverlay.choice() : HoldGesturePolicy.Choice.SEND);
        holdGestureOverlay.end();
        removeCallbacks(holdOverlayTick);
        // Cleared before the listener runs, so a re-entrant cancel or finish from the callback
        // returns early.
        holdingCapture = false;
        resetHoldAudioLevel();
        updateAccessibility();
        invalidate();
        if (captureControlListener != null) {
            try {
                if (choice == HoldGesturePolicy.Choice.CANCEL) captureControlListener.onHoldCancel();
                else if (choice == HoldGesturePolicy.Choice.EDIT) captureControlListener.onHoldEdit();
                else captureControlListener.onHoldRelease();
            } catch (RuntimeException ignored) {
            }
        }
    }

    public void setHoldAudioLevel(float level) {
        setCaptureAudioLevel(level);
    }

    public void setCaptureAudioLevel(float level) {
        // Levels are dropped unless capture is listening and the view is actually on screen. This
        // keeps frame work from piling up while hidden.
        if (!audioLevelCaptureActive() || !isAttachedToWindow()
                || !isShown() || getWindowVisibility() != VISIBLE) {
            return;
        }
        holdLevelSmoothed = HoldWaveResponse.accept(holdLevels, holdLevelSmoothed, level);
        holdLevelAt = SystemClock.uptimeMillis();
        // Each new level pushes the decay back by 160 ms, so the waveform clears only after input
        // stops.
        captureGestureHandler.removeCallbacks(holdLevelDecay);
        captureGestureHandler.postDelayed(holdLevelDecay, 160L);
        invalidateHoldAudioBand();
        scheduleHoldLevelFrame();
    }

    private boolean audioLevelCaptureActive() {
        return !cameraPresentation && captureState == CaptureState.LISTENING
            && (holdingCapture || captureMode == CaptureMode.CONTINUOUS);
    }

    private RectF audioLevelAnchor() {
        return immersiveToolbar() ? immersiveBounds[0]
            : (captureMode == CaptureMode.CONTINUOUS ? continuousCaptureBounds : holdCaptureBounds);
    }

    private void resetHoldAudioLevel() {
        captureGestureHandler.removeCallbacks(holdLevelDecay);
        cancelHoldLevelFrame();
        Arrays.fill(holdLevels, 0f);
        holdLevelSmoothed = 0f;
        holdLevelAt = 0L;
        if (siriWaveform != null) {
            siriWaveform.reset();
        }
        holdAudioBounds.setEmpty();
    }

    private void invalidateHoldAudioBand() {
        if (facingMode && !cameraPresentation) {
            layoutAudioLevelBounds();
        }
        if (!holdAudioBounds.isEmpty()) {
            // Floor, ceil and a one-pixel margin cover partially covered pixels at the band's
            // edges.
            invalidate((int) Math.floor(holdAudioBounds.left) - 1,
                (int) Math.floor(holdAudioBounds.top) - 1,
                (int) Math.ceil(holdAudioBounds.right) + 1,
                (int) Math.ceil(holdAudioBounds.bottom) + 1);
            return;
        }
        RectF anchor = audioLevelAnchor();
        // Fallback when the band has no bounds yet: a strip of footerStatusHeight directly above
        // the anchor, inside the footer insets.
        if (!anchor.isEmpty()) {
            invalidate(footerInsetLeft, (int) Math.floor(anchor.top - footerStatusHeight),
                (int) Math.ceil(getWidth() - footerInsetRight), (int) Math.ceil(anchor.top));
        }
    }

    private void cancelHoldLevelFrame() {
        removeCallbacks(holdLevelFrame);
        holdLevelFrameScheduled = false;
    }

    private void scheduleHoldLevelFrame() {
        // Stops the per-frame loop once the smoothed level is below 0.015 and the wave is no
        // longer transitioning. A new level restarts it.
        if (holdLevelFrameScheduled || !systemMotionAllowed || !audioLevelCaptureActive()
                || !isAttachedToWindow() || !isShown() || getWindowVisibility() != VISIBLE
                || (holdLevelSmoothed < 0.015f && !HoldWaveResponse.transitioning(
                    holdLevels, SystemClock.uptimeMillis() - holdLevelAt))) {
            return;
        }
        holdLevelFrameScheduled = true;
        postOnAnimation(holdLevelFrame);
    }

    private void advanceHoldLevelFrame() {
        // Cleared first so scheduleHoldLevelFrame can post the next frame.
        holdLevelFrameScheduled = false;
        if (!audioLevelCaptureActive()) {
            return;
        }
        invalidateHoldAudioBand();
        scheduleHoldLevelFrame();
    }

    private void decayHoldAudioLevel() {
        if (!audioLevelCaptureActive()
                || SystemClock.uptimeMillis() - holdLevelAt < 160L) return;
        cancelHoldLevelFrame();
        Arrays.fill(holdLevels, 0f);
        holdLevelSmoothed = 0f;
        if (siriWaveform != null) {
            siriWaveform.reset();
        }
        invalidateHoldAudioBand();
    }

    public boolean isDirectTranslationEnabled() { return directTranslationEnabled; }

    public void setDirectTranslationEnabled(boolean enabled) {
        if (directTranslationEnabled == enabled) {
            return;
        }
        directTranslationEnabled = enabled;
        updateAccessibility();
        invalidate();
        if (translationRouteListener != null) {
            // The route change stays applied even if the listener throws.
            try {
                translationRouteListener.onTranslationRouteChanged(enabled);
            } catch (RuntimeException ignored) {
            }
        }
    }

    public void startNewParagraph() {
        // Only sets a flag. No redraw is requested here.
        nextParagraphPending = true;
    }

    public boolean isContinuationEnabled() { return continuationEnabled; }

    public void setContinuationEnabled(boolean enabled) {
        if (continuationEnabled == enabled) {
            return;
        }
        // Computed before any state changes. The view keeps following the newest text if it
        // already was, or if the user has neither browsed history nor dragged.
        boolean targetFollowing = following || !reportedBrowsingHistory && !dragged;
        boolean browsingBeforeReflow = reportedBrowsingHistory;
        // The anchor is recorded only while browsing history. It is identified by the last
        // member's entry id and part index, because the groups are rebuilt by reflow() and old
        // Group objects cannot be matched afterwards.
        Group preferred = browsingBeforeReflow ? nearest() : null;
        long preferredEntry = preferred == null || preferred.members.isEmpty()
            ? Long.MIN_VALUE
            : preferred.members.get(preferred.members.size() - 1).id;
        int preferredPart = preferred == null || preferred.partIndices.isEmpty()
            ? 0
            : preferred.partIndices.get(preferred.partIndices.size() - 1);
        continuationEnabled = enabled;
        // Every cached layout, page and fit result depends on the continuation setting, so all of
        // them are dropped. Group font sizes are reset to 0 so that reflow() computes them again.
        stopMotion();
        capacityStarts.clear();
        carriedFontSizes.clear();
        layoutCache.evictAll();
        pageCache.evictAll();
        continuationFitCache.evictAll();
        for (Group group : groups) {
            group.fontSize = 0f;
        }
        following = targetFollowing;
        reflow();
        // Only when not following. A following view is placed by reflow() itself.
        if (!targetFollowing && preferredEntry != Long.MIN_VALUE) {
            // Keep the part the reader was looking at centered after the layout changes.
            Group anchor = null;
            // The break only exits the inner loop. If more than one group holds the same entry and
            // part, the last of those groups becomes the anchor.
            for (Group group : groups) {
                for (int index = 0; index < group.members.size(); index++) {
                    if (group.members.get(index).id == preferredEntry
                            && group.partIndices.get(index) == preferredPart) {
                        anchor = group;
                        break;
                    }
                }
            }
            if (anchor != null) {
                // Centers the anchor group in the visible area. For example, top 1000, height 200
                // and viewport 800 give 1000 + 100 - 400 = 700, and then clamp limits it to the
                // scroll range.
                scrollPosition = clamp(anchor.top + anchor.height / 2f
                    - (facingMode ? panelViewportHeight() : usableHeight()) / 2f);
            }
            updateAccessibility();
            invalidate();
        }
        // The listener runs after the view is fully updated. Its exceptions are swallowed so the
        // new mode stays applied.
        if (continuationModeListener != null) {
            try {
                continuationModeListener.onContinuationModeChanged(enabled);
            } catch (RuntimeException ignored) {
            }
        }
    }

    public boolean isFacingMode() { return facingMode; }
    public boolean isFacingDragHintSeen() { return facingDragHintSeen; }

    /*
     * Draws subtitle entries as groups of members with original and translation layouts, plus a footer
     * and a facing mode that splits the screen. Geometry changes go through updateViewport, which
     * clears every cache and reflows.
     */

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

    // Fraction of the text size by which animated cells start below their final baseline.
    private static final float MOTION_LIFT_FRACTION = 0.12f;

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

    /*
     * Group.key joins id and part with a colon, so id 7 and part 2 give "7:2". Selection and hits
     * match on this key.
     */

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
        if (canAnimateFacingSwap() && now - facingSwapStartedAt < FACING_SWAP_DURATION_MS) {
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

    private void advanceFacingDragHint() {
        // The step runnable may already be posted. Removing it first and clearing the flag keeps
        // at most one pending step.
        captureGestureHandler.removeCallbacks(facingDragHintStep);
        facingDragHintScheduled = false;
        if (!facingDragHintActive) return;
        if (!canRunFacingDragHint()) {
            // A tutorial gesture that is waiting for focus stays active without pausing, so it
            // resumes when focus returns. Any other blocked hint pauses.
            if (!facingTutorialGesture || !facingTutorialAwaitingFocus) {
                pauseFacingDragHint();
            }
            return;
        }

        // A negative elapsed time counts as the delay before the hint starts: nothing is shown,
        // but the timeline still runs. The hint ends at the tutorial's end time, or after 9200 ms
        // (4600 × 2) otherwise.
        long elapsed = facingDragHintElapsed();
        long limit = facingTutorialGesture
                ? facingTutorialEnd : 4600L * 2L;
        if (elapsed >= limit) {
            // A tutorial run settles the hint; a regular run ends by recording the hint as seen,
            // which also notifies the listener once.
            if (facingTutorialGesture) {
                settleFacingDragHint();
            } else {
                markFacingDragHintSeen();
            }
            invalidate();
            return;
        }

        facingDragHintShowing = elapsed >= 0L;
        // Phase 1 (0 to 3400 ms) shows the language swap and phase 2 shows the drag. The swap
        // shows between 1160 and 2560 ms and is XORed with the starting state, so it always shows
        // the opposite of what the user had.
        facingDragHintPhase = elapsed < 3400L ? 1 : 2;
        boolean swap = elapsed >= 1160L && elapsed < 2560L;
        facingLanguagesSwapped = swap ^ facingDragHintBaseSwapped;
        float split = facingDragHintBaseSplit;
        // Split keyframes: 0.5 to 0.24 over 3400 to 4900 ms, then to 0.76 by 6800 ms, then back to
        // 0.5 by 8500 ms. Outside these windows the base split is used. For example, at 4150 ms
        // the progress is 0.5, so the split is 0.5 − 0.26 × 0.5 = 0.37.
        if (elapsed >= 3400L && elapsed < 4900L) {
            split = hintLerp(0.5f, 0.24f, (elapsed - 3400L) / 1500f);
        } else if (elapsed >= 4900L && elapsed < 6800L) {
            split = hintLerp(0.24f, 0.76f, (elapsed - 4900L) / 1900f);
        } else if (elapsed >= 6800L && elapsed < 8500L) {
            split = hintLerp(0.76f, 0.5f, (elapsed - 6800L) / 1700f);
        }
        facingSplitFraction = split;
        invalidate();
        scheduleFacingDragHintStep();
    }

    /** Smoothstep interpolation between two values, with progress clamped to [0, 1]. */
    private static float hintLerp(float from, float to, float progress) {
        float ratio = Math.max(0f, Math.min(1f, progress));
        // Smoothstep eases both ends. For example, a progress of 0.25 gives 0.0625 × 2.5 ≈ 0.156.
        ratio = ratio * ratio * (3f - 2f * ratio);
        return from + (to - from) * ratio;
    }

    private void markFacingDragHintSeen() {
        // This guard makes the listener fire at most once. Exceptions from the listener are
        // swallowed so the animation step keeps running.
        if (facingDragHintSeen) return;
        facingDragHintSeen = true;
        pauseFacingDragHint();
        if (facingDragHintListener != null) {
            try {
                facingDragHintListener.onFacingDragHintSeen();
            } catch (RuntimeException ignored) {
            }
        }
    }

    private void drawConnectionPort(Canvas canvas, float centerX, float centerY) {
        decoration.setStyle(Paint.Style.FILL);
        decoration.setColor(0xFFFFFFFF);
        // A white dot, then a grey outline at the same radius.
        canvas.drawCircle(centerX, centerY, dp(1.8f), decoration);
        decoration.setStyle(Paint.Style.STROKE);
        decoration.setColor(0xFFC6C6C6);
        canvas.drawCircle(centerX, centerY, dp(1.8f), decoration);
    }

    private void drawRule(Canvas canvas, float y) {
        decoration.setStyle(Paint.Style.FILL);
        // This is a wedge 1.2 dp tall at the left that narrows to a point at the right, fading out
        // along the gradient. The shader is cleared afterwards because decoration is shared by
        // other drawing.
        decoration.setShader(new LinearGradient(textLeft, 0f, textLeft + textWidth, 0f, new int[]{
                0xAAAAAAAA,
                0x55CCCCCC,
                0x00DDDDDD
        }, new float[]{0f, 0.58f, 1f}, Shader.TileMode.CLAMP));
        Path rule = new Path();
        rule.moveTo(textLeft, y);
        rule.lineTo(textLeft + textWidth, y + dp(0.6f));
        rule.lineTo(textLeft, y + dp(1.2f));
        rule.close();
        canvas.drawPath(rule, decoration);
        decoration.setShader(null);
    }

    private void drawHeader(Canvas canvas, Group group, float top) {
        float actionWidth = entryActionsWidth();
        float actionLeft = textLeft + textWidth - actionWidth;
        // In a room (not facing mode) the target is the reading language. Otherwise it is the
        // opposite of the group language, and every language other than "zh" maps to "zh".
        String targetLanguage = (roomActive && !facingMode)
                ? roomReadingLanguage
                : ("zh".equals(group.language) ? "ru" : "zh");
        drawGroupLabel(canvas, group, top, actionLeft - dp(8f));
        drawVoiceFor(canvas, group, group.translation, targetLanguage,
                actionLeft, top, actionWidth, null);
    }

    private void drawGroupLabel(Canvas canvas, Group group, float top, float maximumRight) {
        Entry first = group.members.isEmpty() ? null : group.members.get(0);
        Entry latest = group.members.isEmpty() ? null : group.members.get(group.members.size() - 1);
        smallText.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        smallText.setTextSize(sp(11f));
        smallText.setColor(0xFF777777);
        smallText.setLetterSpacing(0f);
        // The part is zero-based and shown plus one, for example "07·2". A range of members
        // appends the last ordinal, as in "07–09".
        String number = first == null ? "" : String.format(Locale.ROOT, "%02d", first.ordinal)
                + (group.part > 0 ? "\u00b7" + (group.part + 1) : "");
        if (first != null && latest != first) {
            number += "\u2013" + String.format(Locale.ROOT, "%02d", latest.ordinal);
        }
        String language;
        if ("zh".equals(group.language)) {
            language = ui("\u4e2d\u6587", "\u041a\u0438\u0442\u0430\u0439\u0441\u043a\u0438\u0439");
        } else if ("ru".equals(group.language)) {
            language = ui("\u4fc4\u6587", "\u0420\u0443\u0441\u0441\u043a\u0438\u0439");
        } else {
            language = ui("\u8bed\u79cd\u672a\u660e",
                    "\u042f\u0437\u044b\u043a \u043d\u0435\u044f\u0441\u0435\u043d");
        }
        String status = "";
        if (latest != null) {
            if (roomActive) {
                // In a room, the status comes from the first member. Otherwise it appears only
                // while the latest member is incomplete, with one text per originalFinal state.
                status = roomEntryStatus(first);
            } else if (!latest.complete) {
                status = latest.originalFinal
                        ? ui(" \u00b7 \u7ffb\u8bd1\u4e2d",
                        " \u00b7 \u041f\u0435\u0440\u0435\u0432\u043e\u0434\u2026")
                        : ui(" \u00b7 \u542c\u5199", " \u00b7 \u0420\u0435\u0447\u044c\u2026");
            }
        }
        String participant = first == null || first.participant.isEmpty()
                ? "" : first.participant + " \u00b7 ";
        String label = number + " \u00b7 " + participant + language + status;
        // The width is kept at 1 or more, so a label squeezed by the actions still ellipsizes
        // instead of failing.
        label = TextUtils.ellipsize(label, smallText, Math.max(1f,
                maximumRight - textLeft), TextUtils.TruncateAt.END).toString();
        // The baseline is placed so the text sits vertically centered in the header.
        canvas.drawText(label, textLeft, top + headerHeight / 2f
                - (smallText.ascent() + smallText.descent()) / 2f, smallText);
    }

    private void drawTranslationRowBackground(Canvas canvas, Group group, float top) {
        if (groupMarked(group)) {
            decoration.setShader(null);
            decoration.setColor(0xFFF5F5F5);
            decoration.setStyle(Paint.Style.FILL);
            RectF marked = new RectF(textLeft - dp(4f), top,
                    textLeft + textWidth + dp(4f), top + group.height);
            canvas.drawRoundRect(marked, dp(8f), dp(8f), decoration);
        }
        boolean jumpFlash = highlightId == group.id
                && SystemClock.uptimeMillis() < highlightUntil;
        if (selectedGroupKey.equals(group.key) || jumpFlash) {
            drawSelectionFill(canvas, top, top + group.height);
            // This reposts a redraw every 60 ms while the flash lasts, so the flash also clears
            // once highlightUntil passes.
            if (jumpFlash) postInvalidateDelayed(60L);
        }
        // The tap region reaches 10 dp left of the text.
        RectF regionBounds = new RectF(textLeft - dp(10f), top,
                textLeft + textWidth, top + group.height);
        if (clipVisibleHit(canvas, regionBounds, null)) {
            groupHits.add(new GroupHit(group, regionBounds));
        }
        applyCaptionColors(group);
    }

    private void drawSelectionFill(Canvas canvas, float top, float bottom) {
        decoration.setStyle(Paint.Style.FILL);
        decoration.setColor(0xFFFFFFFF);
        decoration.setShader(selectionFill);
        canvas.drawRect(textLeft - dp(4f), top, textLeft + textWidth + dp(4f), bottom, decoration);
        decoration.setShader(null);
    }

    private void applyCaptionColors(Group group) {
        Entry latest = group.members.isEmpty()
                ? null : group.members.get(group.members.size() - 1);
        // An empty group leaves the paints unchanged. A final original is darker grey, and a
        // complete translation is black.
        if (latest != null) {
            group.originalPaint.setColor(latest.originalFinal ? 0xFF666666 : 0xFF999999);
            group.translationPaint.setColor(latest.complete ? 0xFF000000 : 0xFF555555);
        }
    }

    private void drawVoiceFor(Canvas canvas, Group group, String text, String language,
                              float actionLeft, float top, float actionWidth, RectF mirror) {
        boolean media = entryMediaListener != null && !roomChat()
                && !group.members.isEmpty();
        boolean immersiveRoomQuestion = media && messagesRequested != null
                && conversationToolListener != null;
        // Slot order: 0 is voice, 1 is photo, 2 is marker, 3 is question (only when present), and
        // copy is last. Room chat shows voice only, and the plain layout shows voice and copy.
        int actionCount = roomChat() ? 1 : media ? (immersiveRoomQuestion ? 5 : 4) : 2;
        // For example, 156 dp across 5 slots gives 31.2 dp per slot and a 16 dp icon with a 7.6 dp
        // inset. The icon is never smaller than 1 px.
        float slot = actionWidth / actionCount;
        float centerY = top + headerHeight / 2f;
        float iconSize = Math.min(dp(16f), Math.max(1f, slot - dp(8f)));
        float extraIconInset = (slot - iconSize) / 2f;
        float iconTop = centerY - iconSize / 2f;
        float iconBottom = centerY + iconSize / 2f;
        RectF voiceIcon = new RectF(actionLeft + extraIconInset, iconTop,
                actionLeft + (slot + iconSize) / 2f, iconBottom);
        UiIcons.draw(canvas, "volume", voiceIcon,
                text.isEmpty() ? 0xFFC9C9C9 : 0xFF777777, 0f);
        // Hit areas reach 8 dp above and below the header row, so they are taller than the icons.
        RectF voiceHitBounds = new RectF(actionLeft, top - dp(8f),
                actionLeft + slot, top + headerHeight + dp(8f));
        if (clipVisibleHit(canvas, voiceHitBounds, mirror)) {
            voiceHits.add(new VoiceHit(group, voiceHitBounds, text, language));
        }
        if (roomChat()) return;
        if (media) {
            // Slot 1 holds the photo action, slot 2 the marker action.
            for (int action = 0; action < 2; action++) {
                float left = actionLeft + (action + 1) * slot;
                // This defaults to the first member. It picks the first member found in the
                // action's set, so the action shows as marked if any member is in that set.
                long entryId = group.members.get(0).id;
                Set<Long> markedActionIds = action == 0 ? photoEntries : markedEntries;
                for (Entry member : group.members) {
                    if (markedActionIds.contains(member.id)) {
                        entryId = member.id;
                        break;
                    }
                }
                boolean marked = markedActionIds.contains(entryId);
                RectF markerIcon = new RectF(left + extraIconInset, iconTop,
                        left + (iconSize + slot) / 2f, iconBottom);
                // Only the photo action can show a thumbnail in place of its icon.
                EntryPhotoIcon photoIcon = action != 0
                        ? null : photoThumbnails.get(entryId);
                if (photoIcon != null) {
                    photoIcon.setBounds(Math.round(markerIcon.left), Math.round(markerIcon.top),
                            Math.round(markerIcon.right), Math.round(markerIcon.bottom));
                    photoIcon.draw(canvas);
                } else {
                    UiIcons.draw(canvas, action == 0 ? "entry_camera"
                            : marked ? "entry_marker_marked" : "entry_marker", markerIcon, 0xFF777777, 0f);
                }
                RectF actionHitBounds = new RectF(left, top - dp(8f),
                        left + slot, top + headerHeight + dp(8f));
                if (clipVisibleHit(canvas, actionHitBounds, mirror)) {
                    mediaHits.add(new MediaHit(entryId, action, actionHitBounds, marked));
                }
            }
        }
        if (immersiveRoomQuestion) {
            float questionLeft = actionLeft + 3f * slot;
            RectF questionIcon = new RectF(questionLeft + extraIconInset, iconTop,
                    questionLeft + (iconSize + slot) / 2f, iconBottom);
            UiIcons.draw(canvas, "context_question", questionIcon, 0xFF777777, 0f);
            RectF questionHitBounds = new RectF(questionLeft, top - dp(8f),
                    questionLeft + slot, top + headerHeight + dp(8f));
            if (clipVisibleHit(canvas, questionHitBounds, mirror)) {
                // The question hit carries the group id and key rather than a member id.
                MediaHit question = new MediaHit(group.id, 2, questionHitBounds, false);
                question.groupKey = group.key;
                mediaHits.add(question);
            }
        }
        float copyLeft = actionLeft + (immersiveRoomQuestion ? 4 : media ? 3 : 1) * slot;
        RectF copyIcon = new RectF(copyLeft + extraIconInset, iconTop,
                copyLeft + (iconSize + slot) / 2f, iconBottom);
        // An empty text only greys the icon; the copy hit is still registered.
        UiIcons.draw(canvas, "entry_copy", copyIcon,
                text.isEmpty() ? 0xFFC9C9C9 : 0xFF777777, 0f);
        RectF copyHitBounds = new RectF(copyLeft, top - dp(8f),
                copyLeft + slot, top + headerHeight + dp(8f));
        if (clipVisibleHit(canvas, copyHitBounds, mirror)) {
            copyHits.add(new CopyHit(copyHitBounds, text));
        }
    }

    private float entryActionsWidth() {
        // 72 dp fits voice and copy. The wider widths fit the media actions, and the question slot
        // as well when messagesRequested is set.
        if (entryMediaListener == null) return dp(72f);
        return dp(messagesRequested == null ? 128f : 156f);
    }

    private float facingVoiceWidth() {
        // This leaves at least 64 dp for text, with a floor of 1 px.
        return Math.max(1f, Math.min(entryActionsWidth(), textWidth - dp(64f)));
    }

    /**
     * Clips the hit bounds to the canvas clip; when a mirror is given, the bounds are
     * reflected through its center to match a rotated drawing.
     */
    private boolean clipVisibleHit(Canvas canvas, RectF bounds, RectF mirror) {
        // The bounds are modified in place: first cut to the canvas clip, then mirrored. This
        // returns false when the clip is empty or the bounds lie fully outside it.
        if (!canvas.getClipBounds(hitClipBounds)
                || !bounds.intersect(hitClipBounds.left, hitClipBounds.top,
                hitClipBounds.right, hitClipBounds.bottom)) {
            return false;
        }
        if (mirror != null) {
            // This reflects through the mirror's center, which is a 180° turn. For example, with
            // the center x at 100, a span of 10 to 30 becomes 170 to 190.
            bounds.set(mirror.centerX() * 2f - bounds.right,
                    mirror.centerY() * 2f - bounds.bottom,
                    mirror.centerX() * 2f - bounds.left,
                    mirror.centerY() * 2f - bounds.top);
        }
        return !bounds.isEmpty();
    }

    private void drawFacingSwitch(Canvas canvas) {
        drawFooterIcon(canvas, facingSwitchBounds, "rotate", false);
    }

    private void layoutFooterControls() {
        roomSettingsBounds.setEmpty(); meetingButtonBounds.setEmpty();
        speakerFocusBounds.setEmpty();
        // The camera presentation clears every footer target and cancels any pending language
        // touch before the footer geometry is computed.
        if (cameraPresentation) {
            facingSwitchBounds.setEmpty();
            continuationSwitchBounds.setEmpty();
            returnLiveBounds.setEmpty();
            continuousCaptureBounds.setEmpty();
            holdCaptureBounds.setEmpty();
            manualTranslationBounds.setEmpty();
            cameraBounds.setEmpty();
            inviteRoomBounds.setEmpty();
            historyButtonBounds.setEmpty();
            trophyButtonBounds.setEmpty();
            assistantAvatarBounds.setEmpty();
            uiLanguageBounds.setEmpty();
            cancelUiLanguageTouch();
            return;
        }
        for (RectF bounds : immersiveBounds) bounds.setEmpty();
        FooterLayout.Result layout = footerGeometry();
        setFooterBounds(assistantAvatarBounds, layout.avatar);
        setFooterBounds(continuousCaptureBounds, layout.live);
        setFooterBounds(holdCaptureBounds, layout.hold);
        setFooterBounds(manualTranslationBounds, layout.keyboard);
        setFooterBounds(inviteRoomBounds, layout.invite);
        setFooterBounds(historyButtonBounds, layout.history);
        setFooterBounds(trophyButtonBounds, layout.trophy);
        continuationSwitchBounds.setEmpty();
        setFooterBounds(cameraBounds, layout.camera);
        setFooterBounds(facingSwitchBounds, layout.rotate);
        if (!roomChat()) {
            layoutAppHeader();
            // The immersive toolbar takes over: box 0 becomes the live capture target, and the
            // regular footer buttons are cleared.
            if (immersiveToolbar()) {
                LiveToolbarLayout.Result toolbar = liveToolbarGeometry();
                for (int i = 0; i < 4; i++) {
                    setFooterBounds(immersiveBounds[i], toolbar.boxes[i]);
                }
                continuousCaptureBounds.set(immersiveBounds[0]);
                holdCaptureBounds.setEmpty();
                manualTranslationBounds.setEmpty();
                historyButtonBounds.setEmpty();
                cameraBounds.setEmpty();
                facingSwitchBounds.setEmpty();
                trophyButtonBounds.setEmpty();
                pauseMarketPresentation();
            }
        }
        if (reportedBrowsingHistory) {
            float padding = dp(24f);
            // The pill is as wide as its label needs, up to the footer content width minus 24 dp,
            // and at least 1 px. It sits above the live row, past the status line plus a 4 dp gap.
            float pillWidth = footerContentWidth() - padding;
            pillWidth = Math.min(Math.max(1f, pillWidth), returnLivePillWidth(unreadLabel()));
            float centerX = footerInsetLeft + footerContentWidth() / 2f;
            float bottom = layout.live.top - footerStatusHeight - dp(4f);
            float top = bottom - footerRowHeight;
            returnLiveBounds.set(centerX - pillWidth / 2f, top,
                    centerX + pillWidth / 2f, top + footerRowHeight);
        } else {
            returnLiveBounds.setEmpty();
        }
    }

    /**
     * This copies the coordinates, so the target does not share state with the layout result.
     */
    private static void setFooterBounds(RectF target, FooterLayout.Box source) {
        target.set(source.left, source.top, source.right, source.bottom);
    }

    private boolean extendedFooter() {
        return !roomChat() && (historyRequestedListener != null
                || meetingModeListener != null);
    }

    private static final float FOOTER_GAP_DP = 4f;
    private static final float FOOTER_CONTENT_MARGIN_DP = 8f;
    private static final long LIVE_ICON_FRAME_MS = 2_000L;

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

    private void drawImmersiveControl(Canvas canvas,int index){
        RectF bounds=immersiveBounds[index];
        if(bounds.isEmpty())return;
        // In the narrow toolbar the last control is drawn as the main capture button instead of a
        // plain labelled chip.
        if(narrowLiveToolbar()&&index==3){drawMainCapture(canvas,bounds,immersiveLabel(index),"caption_live",false,0f);return;}
        if(!narrowLiveToolbar()){
            decoration.setStyle(android.graphics.Paint.Style.FILL);decoration.setShader(null);decoration.setColor(0xFFF3F3F3);
            canvas.drawRoundRect(bounds,dp(18f),dp(18f),decoration);}
        smallText.setTypeface(PreviewDialogStyle.medium());smallText.setTextSize(sp(12f));
        smallText.setLetterSpacing(0f);smallText.setColor(0xFF333333);
        String icon=new String[]{"live_on","context_info","context_question","caption_live"}[index];
        float iconWidth=icon.isEmpty()?0f:dp(17f),space=iconWidth>0f?dp(5f):0f;
        String text=immersiveLabel(index);
        float available=Math.max(1f,bounds.width()-dp(12f)-iconWidth-space);
        float width=smallText.measureText(text);
        // The label first shrinks in proportion to the space left, never below 11sp, and whatever
        // still does not fit is ellipsized. For example, a 12sp label measuring 80px in 60px
        // scales to 9sp, is held at 11sp, and then loses its tail.
        if(width>available)smallText.setTextSize(Math.max(sp(11f),smallText.getTextSize()*available/width));
        text=TextUtils.ellipsize(text,smallText,available,TextUtils.TruncateAt.END).toString();
        float textWidth=smallText.measureText(text);
        float start=bounds.centerX()-(iconWidth+space+textWidth)/2f;
        if(iconWidth>0f){
            RectF iconBounds=new RectF(start,bounds.centerY()-iconWidth/2f,
                    start+iconWidth,bounds.centerY()+iconWidth/2f);
            UiIcons.draw(canvas,icon,iconBounds,0xFF555555,
                    systemMotionAllowed?SystemClock.uptimeMillis()%2000L/2000f:0f);
        }
        canvas.drawText(text,start+iconWidth+space,
                bounds.centerY()-(smallText.ascent()+smallText.descent())/2f,smallText);
    }
    private boolean handleImmersiveTouch(MotionEvent event){
        int action=event.getActionMasked();
        if(action==MotionEvent.ACTION_DOWN){
            // Footer bounds are laid out again before the hit test so that a press never tests
            // against rectangles from an older layout.
            layoutFooterControls(); immersivePressed=-1;
            // The scan starts at 1, so the control at index 0 never takes a press here; its bounds
            // are only drawn and checked by canAnimateLiveIcon.
            for(int i=1;i<4;i++)if(immersiveBounds[i].contains(event.getX(),event.getY())){
                immersivePressed=i;captureDownX=event.getX();captureDownY=event.getY();
                requestCaptureTouchOwnership(true);
                return true;
            }
            return false;
        }
        // A gesture that did not start on a control is not consumed, so its later events go on to
        // the other handlers.
        if(immersivePressed==-1)return false;
        if(action==MotionEvent.ACTION_MOVE){
            float slop=ViewConfiguration.get(getContext()).getScaledTouchSlop();
            // Moving past the touch slop keeps the gesture but cancels the press.
            if(Math.abs(event.getX()-captureDownX)>slop||Math.abs(event.getY()-captureDownY)>slop)
                immersivePressed=-2;
            return true;
        }
        // Other actions, such as a second pointer, are swallowed while a press is tracked.
        if(action!=MotionEvent.ACTION_UP&&action!=MotionEvent.ACTION_CANCEL)return true;
        // The state is reset and capture ownership is released before the tool runs, so a listener
        // that throws cannot leave the view holding the gesture.
        int pressed=immersivePressed;immersivePressed=-1;
        requestCaptureTouchOwnership(false);
        // A click fires only on ACTION_UP, only if the press was not cancelled by movement (index
        // >= 0), and only if the finger lifts inside the same control.
        if(action==MotionEvent.ACTION_UP&&pressed>=0&&immersiveBounds[pressed].contains(event.getX(),event.getY())){
            conversationTool(pressed);performClick();
        }
        return true;
    }
    private boolean canAnimateLiveIcon(){
        return continuousCaptureActive()&&!cameraPresentation&&systemMotionAllowed
                &&isAttachedToWindow()&&isShown()&&getWindowVisibility()==VISIBLE
                &&(!continuousCaptureBounds.isEmpty()||
                immersiveToolbar()&&!immersiveBounds[0].isEmpty());
    }
    private void scheduleLiveIconFrame(long now){
        long delay=LiveIconAnimation.nextDelay(now,continuousCaptureActive(),
                !cameraPresentation&&isAttachedToWindow()&&isShown()&&
                        getWindowVisibility()==VISIBLE,systemMotionAllowed);
        // A negative delay means the icon should not animate, so any pending frame is dropped.
        if(delay<0L){cancelLiveIconFrame();return;}
        // A frame that is already pending is not posted again, which keeps only one callback
        // queued.
        if(liveIconFrameScheduled)return;
        liveIconFrameScheduled=true;postDelayed(liveIconFrame,delay);
    }
    private void cancelLiveIconFrame(){
        if(liveIconFrame!=null)removeCallbacks(liveIconFrame);
        liveIconFrameScheduled=false;
    }

    private void drawFooterSurface(Canvas canvas,RectF bounds,boolean pressed){
        decoration.setShader(null);decoration.setStyle(android.graphics.Paint.Style.FILL);
        decoration.setColor(pressed?0xFFF1F1F1:0xFFFFFFFF);
        float radius=controlRadius(bounds);
        canvas.drawRoundRect(bounds,radius,radius,decoration);
        decoration.setStyle(android.graphics.Paint.Style.STROKE);
        // The stroke is at least one pixel wide, so it stays visible on low-density screens.
        decoration.setStrokeWidth(Math.max(1,dp(.8f)));
        decoration.setColor(pressed?0xFFB7B7B7:0xFFDEDEDE);
        canvas.drawRoundRect(bounds,radius,radius,decoration);
    }
    private void drawFooterIcon(Canvas canvas,RectF bounds,String icon,boolean pressed){
        if(bounds.isEmpty())return;drawFooterSurface(canvas,bounds,pressed);
        // The icon takes 55% of the shorter side, capped at 23dp. A 36dp button gives a 19.8dp
        // icon.
        float iconSize=Math.min(dp(23f),Math.min(bounds.width(),bounds.height())*.55f);
        UiIcons.draw(canvas,icon,new RectF(bounds.centerX()-iconSize/2f,
                bounds.centerY()-iconSize/2f,bounds.centerX()+iconSize/2f,
                bounds.centerY()+iconSize/2f),0xFF555555,0f);
    }
    private void drawFooterLabel(Canvas canvas,RectF bounds,String text,String icon,
            boolean pressed,float phase){
        if(bounds.isEmpty())return;drawFooterSurface(canvas,bounds,pressed);
        float iconSize=Math.min(dp(19f),bounds.height()*.46f);
        float gap=Math.min(dp(5f),bounds.width()*.035f);
        float maxWidth=Math.max(1f,bounds.width()-dp(12f)-iconSize-gap);
        smallText.setTypeface(pressed?PreviewDialogStyle.medium():PreviewDialogStyle.regular());
        smallText.setTextSize(sp(13f));smallText.setLetterSpacing(0f);
        smallText.setColor(0xFF444444);
        float textWidth=smallText.measureText(text);
        // Unlike the immersive label, this text has no minimum size, and the clip below hides
        // anything that still overflows.
        if(textWidth>maxWidth)smallText.setTextSize(
                smallText.getTextSize()*maxWidth/textWidth);
        textWidth=smallText.measureText(text);
        float left=bounds.centerX()-(iconSize+gap+textWidth)/2f;
        float midY=bounds.centerY();
        canvas.save();canvas.clipRect(bounds);
        UiIcons.draw(canvas,icon,new RectF(left,midY-iconSize/2f,
                left+iconSize,midY+iconSize/2f),0xFF555555,phase);
        canvas.drawText(text,left+iconSize+gap,
                midY-(smallText.ascent()+smallText.descent())/2f,smallText);
        canvas.restore();
    }
    private void drawRoomHeader(Canvas canvas){
        if(roomSettingsBounds.isEmpty())return;
        float bottom=insetTop+topPadding;
        decoration.setShader(null);decoration.setStyle(android.graphics.Paint.Style.FILL);
        decoration.setColor(0xFFFFFFFF);
        canvas.drawRect(insetLeft,insetTop,getWidth()-insetRight,bottom,decoration);
        float x=roomSettingsBounds.centerX(),y=roomSettingsBounds.centerY();
        decoration.setColor(0xFFF4F4F4);canvas.drawCircle(x,y,dp(18f),decoration);
        decoration.setStyle(android.graphics.Paint.Style.STROKE);
        decoration.setStrokeWidth(dp(1.5f));decoration.setStrokeCap(android.graphics.Paint.Cap.ROUND);
        decoration.setColor(0xFF555555);
        canvas.drawCircle(x,y,dp(7f),decoration);canvas.drawCircle(x,y,dp(2.5f),decoration);
        for(int i=0;i<8;i++){
            // The gear has eight spokes, one every 45 degrees, from radius 7dp out to 10dp.
            double angle=Math.PI*i/4.0;float cos=(float)Math.cos(angle),sin=(float)Math.sin(angle);
            canvas.drawLine(x+cos*dp(7f),y+sin*dp(7f),x+cos*dp(10f),y+sin*dp(10f),decoration);
        }
        // The round cap is reset because the shared paint is reused by every other drawing method.
        decoration.setStrokeCap(android.graphics.Paint.Cap.BUTT);
        smallText.setTypeface(PreviewDialogStyle.medium());smallText.setTextSize(sp(14f));
        smallText.setColor(0xFF222222);smallText.setLetterSpacing(0f);
        String title=ui(roomDisconnected?"聊天 · 已断开":"翻译聊天",
                roomDisconnected?"Чат · нет связи":"Чат с переводом");
        float titleStart=roomSettingsBounds.right+dp(7f);
        float available=getWidth()-insetRight-dp(12f)-titleStart;
        canvas.drawText(TextUtils.ellipsize(title,smallText,Math.max(1f,available),
                TextUtils.TruncateAt.END).toString(),titleStart,
                y-(smallText.ascent()+smallText.descent())/2f,smallText);
    }
    private void drawManualTranslationSwitch(Canvas canvas) {
        drawFooterIcon(canvas,manualTranslationBounds,"keyboard",false);
    }
    private void drawCameraSwitch(Canvas canvas) {
        drawFooterIcon(canvas,cameraBounds,"camera",false);
    }
    private float footerPillWidth(String text){
        smallText.setTypeface(Typeface.create("sans-serif",Typeface.NORMAL));
        smallText.setTextSize(sp(13f));smallText.setLetterSpacing(0f);
        // Measured with the same plain sans-serif 13sp as an unpressed pill, plus 20dp of padding,
        // so the width matches what drawFooterPill draws.
        return smallText.measureText(text)+dp(20f);
    }
    private float returnLivePillWidth(String text){
        // Adds the 16dp icon and the 5dp gap that drawFooterPill reserves before the text.
        return footerPillWidth(text)+dp(16f)+dp(5f);
    }
    private String unreadLabel(){
        // With no unread entries the pill only offers a way back to live. Otherwise it shows the
        // count, e.g. "Новых: 3".
        return unreadEntries.isEmpty()?ui("回到实时","К новым")
                :ui("新增 ","Новых: ")+unreadEntries.size()+ui(" · 实时","");
    }
    private void drawFooterPill(Canvas canvas,RectF bounds,String text) {
        drawFooterPill(canvas,bounds,text,false);
    }
    private void drawFooterPill(Canvas canvas,RectF bounds,String text,boolean pressed) {
        if(bounds.isEmpty())return;
        smallText.setTypeface(Typeface.create("sans-serif",pressed?Typeface.BOLD:Typeface.NORMAL));
        smallText.setTextSize(sp(13f));smallText.setLetterSpacing(0f);
        smallText.setColor(cameraPresentation?0xFFFFFFFF:
                pressed?0xFF333333:0xFF555555);
        // The icon and the gap give up space before the text does. Each shrinks toward zero when
        // the pill is narrower than its 16dp padding allows.
        float iconWidth=Math.min(dp(16f),Math.max(0f,bounds.width()-dp(16f)));
        float space=Math.min(dp(5f),Math.max(0f,bounds.width()-dp(16f)-iconWidth));
        float maxText=Math.max(1f,bounds.width()-dp(16f)-iconWidth-space);
        float textWidth=smallText.measureText(text);
        if(textWidth>maxText)smallText.setTextSize(smallText.getTextSize()*maxText/textWidth);
        float left=bounds.left,right=bounds.right,midY=bounds.centerY();
        // The radius is at least 17dp, or half the text height plus 6dp, but never more than half
        // the bounds height minus 2dp. A 44dp tall pill is capped at 20dp, leaving a 2dp margin
        // above and below.
        float radius=Math.min(Math.max(dp(17f),
                (smallText.descent()-smallText.ascent())/2f+dp(6f)),bounds.height()/2f-dp(2f));
        RectF pill=new RectF(left,midY-radius,right,midY+radius);
        decoration.setShader(null);decoration.setStyle(android.graphics.Paint.Style.FILL);
        decoration.setColor(cameraPresentation?(pressed?0xE6454545:0xB3000000):
                pressed?0xFFEEEEEE:0xFAFFFFFF);
        canvas.drawRoundRect(pill,radius,radius,decoration);
        decoration.setStyle(android.graphics.Paint.Style.STROKE);
        decoration.setStrokeWidth(Math.max(1,dp(1f)));
        decoration.setColor(cameraPresentation?0x99FFFFFF:
                pressed?0xFF999999:0xFFD7D7D7);
        canvas.drawRoundRect(pill,radius,radius,decoration);
        float start=(left+right-iconWidth-space-smallText.measureText(text))/2f;
        canvas.save();canvas.clipRect(pill);
        UiIcons.draw(canvas,"return_live",new RectF(start,midY-iconWidth/2f,
                start+iconWidth,midY+iconWidth/2f),
                smallText.getColor(),0f);
        canvas.drawText(text,start+iconWidth+space,
                midY-(smallText.ascent()+smallText.descent())/2f,smallText);
        canvas.restore();
    }

    private void handleTap(float x, float y) {
        // If nearby cannot open, the tap falls through to the later targets instead of being
        // consumed.
        if (nearbyButtonBounds.contains(x, y)) { if (openNearby()) return; }
        if (roomSettingsBounds.contains(x,y)) {
            // Opening settings restores the follow state from before the touch, undoing any change
            // the gesture made.
            following = followingBeforeTouch;
            requestRoomSettings();return;
        }
        if (reportedBrowsingHistory&&returnLiveBounds.contains(x,y)) { scrollToLatest(); return; }
        if (trophyButtonBounds.contains(x,y)) {
            // The trophy area always consumes the tap, even when the view is disabled or no
            // listener is set.
            if(isEnabled()&&marketRequestedListener!=null)marketRequestedListener.run();
            return;
        }
        // Invite and speaker focus consume the tap only when a listener is present; otherwise it
        // falls through.
        if (inviteRoomBounds.contains(x,y) && inviteRoomListener != null) {
            inviteRoomListener.onInviteRoomRequested(); return;
        }
        if (speakerFocusBounds.contains(x,y) && speakerFocusListener != null) {
            speakerFocusListener.onSpeakerFocusRequested(); return;
        }
        if (facingSwitchBounds.contains(x,y)) {
            toggleFacing();return;
        }
        // In room chat a tap on a message group goes to the group, not to its inline buttons.
        boolean nestedTarget=false;
        if(roomChat())for(GroupHit hit:groupHits)if(hit.bounds.contains(x,y)){nestedTarget=true;break;}
        for (MediaHit hit : mediaHits) {
            if (hit.bounds.contains(x, y)&&!nestedTarget) {
                // Action 2 selects the hit's group and asks for an explanation. Action 0 opens the
                // photo, and any other action opens the marker.
                if(hit.action==2&&conversationToolListener!=null){
                    selectedGroupKey=hit.groupKey;invalidate();
                    conversationToolListener.onConversationTool("explain");
                }else if(entryMediaListener!=null){
                    if(hit.action==0)entryMediaListener.onPhoto(hit.id,hit.active);
                    else entryMediaListener.onMarker(hit.id,hit.active);
                }
                // The tap is consumed even when no listener is set.
                return;
            }
        }
        for(CopyHit hit:copyHits)if(hit.bounds.contains(x,y)&&!nestedTarget){
            copyEntryText(hit.text);return;
        }
        for (VoiceHit hit : voiceHits) {
            if (hit.bounds.contains(x, y)&&!nestedTarget) {
                // A voice button with no text swallows the tap without reading anything aloud.
                if(hit.text.isEmpty())return;
                if (readAloudListener != null) readAloudListener.onReadAloud(hit.text,hit.language,false);
                else AppNotice.show(getContext(),ui("朗读音色尚未接入","Озвучивание недоступно"));
                return;
            }
        }
        // This loop ignores nestedTarget, so in room chat a tap on a group always ends up here.
        for (GroupHit hit : groupHits) {
            if (hit.bounds.contains(x, y)) {
                highlightId = hit.id;
                // In facing mode the timed highlight is cleared and the tap toggles which half is
                // selected.
                if(facingMode){highlightUntil=0L;toggleFacingSelection(hit);}
                else{
                    // Tapping the selected group again clears the selection. The highlight lasts
                    // 1.2 seconds.
                    selectedGroupKey=selectedGroupKey.equals(hit.key)?"":hit.key;
                    highlightUntil=SystemClock.uptimeMillis()+1_200L;invalidate();
                }
                return;
            }
        }
    }
    private void copyEntryText(String text){
        // Null or empty text leaves the clipboard unchanged and shows no notice.
        if(text==null||text.isEmpty())return;
        ClipboardManager clipboard=(ClipboardManager)getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        if(clipboard==null)return;
        clipboard.setPrimaryClip(ClipData.newPlainText(ui("翻译","Перевод"),text));
        AppNotice.show(getContext(),ui("已复制","Скопировано"));
    }
    private boolean requestRoomSettings(){return false;}
    private void toggleFacingSelection(GroupHit hit){
        Group group=groupByKey(hit.key);
        // A hit whose group is no longer present is ignored.
        if(group==null)return;
        selectFacingGroup(group,hit.topHalf,true);
    }

    private void selectFacingGroup(Group group, boolean original, boolean moved) {
        Group previous = groupByKey(selectedGroupKey);
        // Tapping the selected group again, without moving or from the other panel, only restarts
        // the connection animation. Layout and scroll stay as they are.
        if (group == previous && (!moved || selectionFromTop != original)) {
            startFacingConnection(original);
            invalidate();
            return;
        }

        // Centre taken before refitting. After the refit the scroll moves by the same amount the
        // centre moved. Example: centre 500 before, 560 after, so the scroll grows by 60.
        float anchor = group.top + group.height / 2f;
        if (group == previous) {
            clearFacingSelection();
            fit(group);
        } else {
            selectedGroupKey = group.key;
            startFacingConnection(original);
            if (previous != null) {
                fit(previous);
            }
            fit(group);
        }
        positionGroups();
        scrollPosition = following || followingBeforeTouch
                ? maxPosition()
                : clamp(scrollPosition + (group.top + group.height / 2f) - anchor);

        // When not following, the selected group's centre is brought into the smaller of the two
        // panel viewports if it lies outside it.
        if (!following && !followingBeforeTouch && !selectedGroupKey.isEmpty()) {
            float topViewport = panelViewportHeight(facingPanelBounds(true).height());
            float bottomViewport = panelViewportHeight(facingPanelBounds(false).height());
            float viewport = Math.min(topViewport, bottomViewport);
            float center = group.top + group.height / 2f;
            if (viewport > headerHeight + headerGap) {
                float start = facingPanelScroll(viewport);
                if (center < start || center >= start + viewport) {
                    scrollPosition = clamp(center - panelViewportHeight() + viewport / 2f);
                }
            }
        }

        updateAccessibility();
        invalidate();
    }

    private void startFacingConnection(boolean original) {
        selectionFromTop = original;
        // Zero means no connection animation. It is used when the system motion preference is off.
        connectionStartedAt = readSystemMotionPreference()
                ? motionNow()
                : 0L;
    }

    private void clearFacingSelection() {
        selectedGroupKey = "";
        connectionStartedAt = 0L;
    }

    private void clearFacingSelectionFor(long id) {
        // The ":" in the prefix keeps id 12 from matching the key "123:0".
        if (selectedGroupKey.startsWith(id + ":")) clearFacingSelection();
    }

    private void toggleFacing() {
        // When a messages handler is set, it takes the place of the facing-mode toggle.
        if (messagesRequested != null) {
            messagesRequested.run();
            return;
        }
        boolean value = !facingMode;
        setFacingMode(value);
        if (facingModeListener != null) facingModeListener.onFacingModeChanged(value);
    }

    private void requestCaptureTouchOwnership(boolean owned) {
        ViewParent parent = getParent();
        // Stops parents from stealing the gesture while a control owns it. Passing false hands
        // control back.
        if (parent != null) parent.requestDisallowInterceptTouchEvent(owned);
    }

    private void notifyFacingLayoutChanged() {
        if (facingLayoutListener != null) {
            // A failing listener must not break the touch handling that called it, so runtime
            // exceptions are dropped.
            try {
                facingLayoutListener.onFacingLayoutChanged(facingSplitFraction, facingLanguagesSwapped);
            } catch (RuntimeException ignored) {
            }
        }
    }

    private void swapFacingLanguages() {
        setFacingLanguagesSwapped(!facingLanguagesSwapped);
        startFacingSwapAnimation();
        notifyFacingLayoutChanged();
    }

    /**
     * Settling happens before the listener is notified, so listeners only ever receive the settled
     * fraction.
     */
    private void finishFacingDividerDrag() {
        facingSplitFraction = FacingDividerPolicy.settle(
                facingSplitFraction,
                facingPanelsBottom() - facingPanelsTop(),
                dp(12f)
        );
        markFacingDragHintSeen();
        updateViewport();
        notifyFacingLayoutChanged();
    }

    private void activateFacingDivider() {
        markFacingDragHintSeen();
        // A tap on an already centred divider swaps the languages. Otherwise the tap only
        // re-centres the split, without swapping.
        if (FacingDividerPolicy.centered(facingSplitFraction)) {
            swapFacingLanguages();
            return;
        }
        setFacingSplitFraction(0.5f);
        notifyFacingLayoutChanged();
    }

    private void cancelFacingDividerTouch() {
        dividerDragDirection = 0;
        dividerLastDragY = 0f;
        if (!dividerTouchActive) return;
        // Read before the state is cleared. A drag that is cancelled still settles and reports its
        // split instead of being lost.
        boolean keepSplit = dividerDragging;
        dividerTouchActive = false;
        dividerDragging = false;
        dividerPointerId = MotionEvent.INVALID_POINTER_ID;
        requestCaptureTouchOwnership(false);
        if (keepSplit) {
            finishFacingDividerDrag();
        } else {
            invalidate();
        }
    }

    /**
     * Handles the facing-mode divider gesture. Returns true only while this gesture owns the
     * touch, so the capture controls and scrolling see no events from a divider drag.
     */
    private boolean handleFacingDividerTouch(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            cancelFacingDividerTouch();
            dividerGestureCancelled = false;
            layoutFacingDivider();
            if (!isEnabled() || facingDividerBounds.isEmpty()
                    || !facingDividerBounds.contains(event.getX(), event.getY())) {
                return false;
            }
            // Voice buttons block the divider only outside the swap control. A press on the swap
            // control wins even where a voice button overlaps it.
            if (!facingSwapBounds.contains(event.getX(), event.getY())) {
                for (VoiceHit hit : voiceHits) {
                    if (hit.bounds.contains(event.getX(), event.getY())) return false;
                }
            }
            for (MediaHit hit : mediaHits) {
                if (hit.bounds.contains(event.getX(), event.getY())) return false;
            }
            for (CopyHit hit : copyHits) {
                if (hit.bounds.contains(event.getX(), event.getY())) {
                    return false;
                }
            }
            pauseFacingDragHint();
            cancelHoldCapture();
            stopMotion();
            connectionStartedAt = 0L;
            dividerTouchActive = true;
            dividerDragging = false;
            dividerDragDirection = 0;
            // Only the first pointer is tracked. A second finger or losing this pointer ends the
            // gesture further down.
            dividerPointerId = event.getPointerId(0);
            dividerDownX = event.getX();
            dividerDownY = event.getY();
            dividerStartSplit = facingSplitFraction;
            dividerLastDragY = dividerDownY;
            dividerDownOnControl = facingSwapBounds.contains(dividerDownX, dividerDownY);
            requestCaptureTouchOwnership(true);
            invalidate();
            return true;
        }
        // After a gesture was cut short by a second finger, the rest of it is swallowed until UP
        // or CANCEL. That keeps it from reaching the capture controls or scrolling.
        if (dividerGestureCancelled) {
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) dividerGestureCancelled = false;
            return true;
        }
        if (!dividerTouchActive) return false;

        int index = event.findPointerIndex(dividerPointerId);
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_DOWN
                || action == MotionEvent.ACTION_POINTER_UP || index < 0) {
            cancelFacingDividerTouch();
            // ACTION_CANCEL already ends the gesture, so the flag is set only when more events of
            // the same gesture will still arrive.
            dividerGestureCancelled = action != MotionEvent.ACTION_CANCEL
                    && action != MotionEvent.ACTION_UP;
            return true;
        }

        float dx = event.getX(index) - dividerDownX;
        float dy = event.getY(index) - dividerDownY;
        float slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
            // Only vertical movement past the touch slop turns a press into a drag. After that the
            // drag continues even if the finger comes back inside the slop.
            if (Math.abs(dy) > slop) {
                if (!dividerDragging) stopFacingSwapAnimation();
                dividerDragging = true;
            }
            if (dividerDragging) {
                float movement = event.getY(index) - dividerLastDragY;
                if (movement > 0f) dividerDragDirection = 1;
                else if (movement < 0f) dividerDragDirection = -1;
                // Floored at 1 so a collapsed panel area cannot cause a divide by zero.
                float height = Math.max(1f, facingPanelsBottom() - facingPanelsTop());
                float split = dividerStartSplit + dy / height;
                split = Math.max(0f, Math.min(1f, split));
                // Snap the divider to an edge once it is dragged close to it.
                float corridor = Math.min(dp(22f) / height, 0.12f);
                if (split < corridor) split = 0f;
                else if (split > 1f - corridor) split = 1f;
                facingSplitFraction = split;
                // Changing the split changes the panel viewport and so the maximum scroll. The
                // position is re-clamped, or pinned to the end while following.
                scrollPosition = following ? maxPosition() : clamp(scrollPosition);
                invalidate();
            }
            dividerLastDragY = event.getY(index);
        }
        if (action == MotionEvent.ACTION_UP) {
            boolean drag = dividerDragging;
            // A swap tap must start on the swap control, stay within the slop and end on it, and
            // must not have become a drag.
            boolean swapTap = !drag && dividerDownOnControl
                    && dx * dx + dy * dy <= slop * slop
                    && facingSwapBounds.contains(event.getX(index), event.getY(index));
            // Drag state is cleared before the finish call, so the layout listener is notified
            // with the gesture already over.
            dividerTouchActive = false;
            dividerDragging = false;
            dividerDragDirection = 0;
            dividerLastDragY = 0f;
            dividerPointerId = MotionEvent.INVALID_POINTER_ID;
            requestCaptureTouchOwnership(false);
            if (drag) {
                finishFacingDividerDrag();
            } else if (swapTap) {
                activateFacingDivider();
                performClick();
            } else {
                invalidate();
            }
        }
        return true;
    }

    /**
     * Footer controls. When regions overlap, the first match wins in this order: history, meeting,
     * camera, manual, continuous, hold. Hold-to-talk is the only one that acts on DOWN; the rest
     * act on UP.
     */
    private boolean handleCaptureTouch(MotionEvent event) {
        if (immersiveToolbar() && handleImmersiveTouch(event)) return true;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            cancelHoldCapture();
            captureTouchActive = false;
            benchmarkLongPressHandled = false;
            capturePointerId = MotionEvent.INVALID_POINTER_ID;
            layoutFooterControls();
            float x = event.getX();
            float y = event.getY();
            boolean continuous = continuousCaptureBounds.contains(x, y);
            boolean hold = holdCaptureBounds.contains(x, y);
            boolean manual = manualTranslationBounds.contains(x, y);
            boolean camera = cameraBounds.contains(x, y);
            boolean history = historyButtonBounds.contains(x, y);
            boolean meeting = meetingButtonBounds.contains(x, y);
            if (!isEnabled() || (!continuous && !hold && !manual && !camera && !history && !meeting)) return false;
            captureTouchActive = true;
            capturePointerId = event.getPointerId(0);
            captureDownX = x;
            captureDownY = y;
            requestCaptureTouchOwnership(true);
            if (history) {
                historyPressCandidate = true;
            } else if (meeting) {
                meetingPressCandidate = true;
            } else if (camera) {
                cameraPressCandidate = true;
            } else if (manual) {
                manualPressCandidate = true;
            } else if (continuous) {
                continuousPressCandidate = true;
            } else {
                selectCaptureMode(CaptureMode.HOLD_TO_TALK);
                beginHoldCapture();
            }
            return true;
        }
        if (!captureTouchActive) return false;
        // A second finger ends any hold capture but keeps the touch owned. Only the tracked
        // pointer can complete a press.
        if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP) {
            cancelHoldCapture();
            return true;
        }
        int index = event.findPointerIndex(capturePointerId);
        if (action == MotionEvent.ACTION_CANCEL || index < 0) {
            cancelHoldCapture();
            captureTouchActive = false;
            capturePointerId = MotionEvent.INVALID_POINTER_ID;
            requestCaptureTouchOwnership(false);
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            float x = event.getX(index);
            float y = event.getY(index);
            float slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            float dx = x - captureDownX;
            float dy = y - captureDownY;
            // Tap candidates drop out once the finger leaves their button or moves beyond the
            // slop. The continuous button checks only its bounds.
            boolean outside = !manualTranslationBounds.contains(x, y) || dx * dx + dy * dy > slop * slop;
            if (manualPressCandidate && outside) manualPressCandidate = false;
            if (cameraPressCandidate && (!cameraBounds.contains(x, y) || dx * dx + dy * dy > slop * slop)) {
                cameraPressCandidate = false;
            }
            if (historyPressCandidate && (!historyButtonBounds.contains(x, y) || dx * dx + dy * dy > slop * slop)) {
                historyPressCandidate = false;
            }
            if (meetingPressCandidate && (!meetingButtonBounds.contains(x, y) || dx * dx + dy * dy > slop * slop)) {
                meetingPressCandidate = false;
            }
            if (holdingCapture) {
                // Without the draft gesture, sliding off the hold button ends the capture at once.
                // With it, finger movement drives the overlay instead.
                if (!holdDraftGestureAvailable()) {
                    if (!holdCaptureBounds.contains(x, y)) {
                        finishHoldCapture(true);
                    }
                } else {
                    holdGestureOverlay.trackFinger(x, y, captureDownX, captureDownY, slop,
                            getWidth());
                    invalidate();
                }
            }
            if (continuousPressCandidate && !continuousCaptureBounds.contains(x, y)) {
                continuousPressCandidate = false;
                captureGestureHandler.removeCallbacks(benchmarkLongPress);
            }
            return true;
        }
        if (action == MotionEvent.ACTION_UP) {
            // All request flags are computed before the state below is cleared. Each tap must also
            // be shorter than the system long-press timeout.
            boolean toggle = continuousPressCandidate
                    && !benchmarkLongPressHandled
                    && continuousCaptureBounds.contains(event.getX(index), event.getY(index));
            float dx = event.getX(index) - captureDownX;
            float dy = event.getY(index) - captureDownY;
            float slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            boolean requestManual = manualPressCandidate
                    && manualTranslationBounds.contains(event.getX(index), event.getY(index))
                    && dx * dx + dy * dy <= slop * slop
                    && event.getEventTime() - event.getDownTime()
                    < ViewConfiguration.getLongPressTimeout();
            boolean requestCamera = cameraPressCandidate
                    && cameraBounds.contains(event.getX(index), event.getY(index))
                    && dx * dx + dy * dy <= slop * slop
                    && event.getEventTime() - event.getDownTime()
                    < ViewConfiguration.getLongPressTimeout();
            boolean requestHistory = historyPressCandidate
                    && historyButtonBounds.contains(event.getX(index), event.getY(index))
                    && dx * dx + dy * dy <= slop * slop
                    && event.getEventTime() - event.getDownTime()
                    < ViewConfiguration.getLongPressTimeout();
            boolean requestMeeting = meetingPressCandidate
                    && meetingButtonBounds.contains(event.getX(index), event.getY(index))
                    && dx * dx + dy * dy <= slop * slop
                    && event.getEventTime() - event.getDownTime()
                    < ViewConfiguration.getLongPressTimeout();
            if (holdingCapture) {
                holdGestureOverlay.trackFinger(event.getX(index), event.getY(index),
                        captureDownX, captureDownY, slop, getWidth());
            }
            captureGestureHandler.removeCallbacks(benchmarkLongPress);
            continuousPressCandidate = false;
            manualPressCandidate = false;
            cameraPressCandidate = false;
            historyPressCandidate = false;
            meetingPressCandidate = false;
            captureTouchActive = false;
            capturePointerId = MotionEvent.INVALID_POINTER_ID;
            requestCaptureTouchOwnership(false);
            // Passes true only when drafting is unavailable and the finger was released outside
            // the hold button.
            finishHoldCapture(!holdDraftGestureAvailable()
                    && !holdCaptureBounds.contains(event.getX(index), event.getY(index)));
            // Actions run after touch ownership is released and all candidates are reset.
            if (toggle) toggleContinuousCapture();
            if (requestManual) requestManualTranslation();
            if (requestCamera) requestCamera();
            if (requestHistory && historyRequestedListener != null) {
                historyRequestedListener.run();
            }
            if (requestMeeting && meetingModeListener != null) {
                meetingModeListener.run();
            }
            benchmarkLongPressHandled = false;
            performClick();
            return true;
        }
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While a hold draft is pending, every event is consumed and nothing else reacts.
        if (holdDraftPending) return true;
        int action = event.getActionMasked();
        // In camera presentation every touch passes through. A DOWN first drops any divider or
        // capture gesture that was in progress.
        if (cameraPresentation) {
            if (action == MotionEvent.ACTION_DOWN) {
                cancelFacingDividerTouch();
                cancelHoldCapture();
                captureTouchActive = false;
                capturePointerId = MotionEvent.INVALID_POINTER_ID;
                requestCaptureTouchOwnership(false);
            }
            // Kept until the gesture ends, so a gesture that began in camera presentation keeps
            // passing through even if presentation ends midway.
            cameraPassthroughTouch = action != MotionEvent.ACTION_UP
                    && action != MotionEvent.ACTION_CANCEL;
            return false;
        }
        if (handleUiLanguageTouch(event)) return true;
        if (handleMarketTouch(event)) return true;
        if (action == MotionEvent.ACTION_DOWN) {
            cameraPassthroughTouch = false;
        }
        if (cameraPassthroughTouch) {
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                cameraPassthroughTouch = false;
            }
            return false;
        }
        // Order matters: the divider is tried before the footer controls, and both before
        // scrolling.
        if (handleFacingDividerTouch(event)) {
            return true;
        }
        if (handleCaptureTouch(event)) {
            return true;
        }
        boolean handled = gestures.onTouchEvent(event);
        // A touch that neither dragged nor flung restores following and jumps to the end, if
        // following was on when the touch began.
        if ((event.getActionMasked() == MotionEvent.ACTION_UP
                || event.getActionMasked() == MotionEvent.ACTION_CANCEL)
                && !dragged && !flinging && followingBeforeTouch) {
            following = true;
            scrollPosition = maxPosition();
            publishHistoryMode(false);
            updateAccessibility();
            invalidate();
        }
        // Settles after a drag that did not fling, or after any cancel. A fling settles in
        // computeScroll when the scroller stops.
        if ((event.getActionMasked() == MotionEvent.ACTION_UP && dragged && !flinging)
                || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            settle();
        }
        return handled || super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollPosition = clamp(scroller.getCurrY());
            updateAccessibility();
            postInvalidateOnAnimation();
        } else if (flinging) {
            flinging = false;
            settle();
        }
    }

    private void settle() {
        float max = maxPosition();
        // Coming within 20 dp of the end turns following back on. This method never turns it off.
        if (max - scrollPosition < dp(20f)) following = true;
        publishHistoryMode(!following);
        updateAccessibility();
        invalidate();
    }

    private void stopMotion() {
        if (!scroller.isFinished()) scroller.abortAnimation();
        flinging = false;
    }

    private float maxPosition() {
        // In facing mode scroll limits come from the panel viewport, not the whole view. The
        // result is never below 0.
        float usable = facingMode ? panelViewportHeight() : usableHeight();
        return Math.max(0f, totalHeight - usable);
    }

    private float clamp(float value) {
        return Math.max(0f, Math.min(maxPosition(), value));
    }

    private float usableHeight() {
        // At least 1, so later divisions and comparisons never see a zero or negative height.
        return Math.max(1f, contentHeight() - topPadding - bottomPadding);
    }

    private float facingPanelsTop() {
        return Math.max(insetTop, appHeaderBottom);
    }

    private float facingPanelsBottom() {
        // Never above the panels' top, even when the insets exceed the view height.
        return Math.max(facingPanelsTop(), getHeight() - insetBottom - bottomPadding);
    }

    private float facingPanelHeight() {
        // The taller of the two panels. Example: top 100, bottom 900, split 0.25 gives middle 300,
        // panels 200 and 600, so 600.
        return Math.max(1f,
                Math.max(facingUpperBottom() - facingPanelsTop(), facingPanelsBottom() - facingLowerTop()));
    }

    private float facingMiddle() {
        return facingPanelsTop()
                + (facingPanelsBottom() - facingPanelsTop()) * facingSplitFraction;
    }

    private float facingDividerRadius() {
        // Limited to half the panel area so the divider fits in very short layouts.
        return Math.min(dp(11f), (facingPanelsBottom() - facingPanelsTop()) / 2f);
    }

    private float facingDividerIconY() {
        return facingMiddle();
    }

    private float facingUpperBottom() {
        // Keeps the middle within the panel area, so neither panel gets a negative height.
        return Math.max(facingPanelsTop(), facingMiddle());
    }

    private float facingLowerTop() {
        return Math.min(facingPanelsBottom(), facingMiddle());
    }

    private RectF facingPanelBounds(boolean upper){
        return upper?new RectF(insetLeft,facingPanelsTop(),getWidth()-insetRight,facingUpperBottom())
            :new RectF(insetLeft,facingLowerTop(),getWidth()-insetRight,facingPanelsBottom());
    }
    private float facingInnerBottom(){return dp(10);}
    private float panelTextHeight(){
        return Math.max(1f,facingPanelHeight()-topPadding-facingInnerBottom()-headerHeight-headerGap);
    }
    /**
     * Floored at 1, unlike the overload, so callers get a non-zero height.
     */
    private float panelViewportHeight(){
        return Math.max(1f,panelViewportHeight(facingPanelHeight()));
    }
    private float panelViewportHeight(float panelHeight){
        return Math.max(0f,panelHeight-topPadding-facingInnerBottom());
    }
    /**
     * Scroll for one facing panel: the part of the content whose bottom lines up with the bottom
     * of the viewport, kept within 0 and the content's overflow. Example: totalHeight 1000,
     * panelHeight 400, viewport 360, scrollPosition 500 gives min(600, 460) = 460.
     */
    private float facingPanelScroll(float panelHeight){
        float maxScroll=Math.max(0f,totalHeight-panelHeight);
        float exposedTail=scrollPosition+panelViewportHeight()-panelHeight;
        return Math.max(0f,Math.min(maxScroll,exposedTail));
    }
    /**
     * Both sizes are floored at 1 when the insets use up the view.
     */
    private float contentWidth(){return Math.max(1,getWidth()-insetLeft-insetRight);}
    private float contentHeight(){return Math.max(1,getHeight()-insetTop-insetBottom);}
    /**
     * Linear scan; returns the first entry with the id, or null.
     */
    private Entry find(long id){
        for(Entry entry:entries)if(entry.id==id)return entry;
        return null;
    }
    private Group groupByKey(String key){
        for(Group group:groups)if(group.key.equals(key))return group;
        return null;
    }
    private Group groupById(long id){
        for(Group group:groups)if(group.id==id)return group;
        return null;
    }
    /**
     * Prefers the visible group holding the active entry. If several do, the last one in list
     * order wins. Otherwise it returns the last visible group, or null when none is visible.
     */
    private Group latestGroup(){
        Group result=null;
        Group latest=null;
        for(Group group:groups){
            if(!visibleGroup(group))continue;
            latest=group;
            for(Entry item:group.members)if(visibleEntry(item)&&item.id==activeId)result=group;
        }
        return result==null?latest:result;
    }
    /**
     * The visible group under the middle of the viewport. A group that spans the centre scores 0;
     * others score by the distance from their own middle. On a tie the earlier group is kept,
     * because the test is strict <.
     */
    private Group nearest(){
        float center=scrollPosition+(facingMode?panelViewportHeight():usableHeight())/2f;
        Group result=null;
        float best=Float.MAX_VALUE;
        for(Group group:groups){
            if(!visibleGroup(group))continue;
            float distance=group.top<=center&&group.top+group.height>=center?0f
                :Math.abs(group.top+group.height/2f-center);
            if(distance<best){
                best=distance;
                result=group;
            }
        }
        return result;
    }
    /**
     * In camera presentation the description is cleared and nothing else is built.
     */
    private void updateAccessibility(){
        if(cameraPresentation){
            if(getContentDescription()!=null&&!"".contentEquals(getContentDescription()))
                setContentDescription("");
            return;
        }
        Group group=following?latestGroup():nearest();
        String text=group==null?issue:(("zh".equals(group.language)?
            ui("中文译为俄文","С китайского на русский"):
            ui("俄文译为中文","С русского на китайский"))+"\n"+
            group.original+(group.translation.isEmpty()?"":"\n"+group.translation));
        // The empty prompt replaces the group text and carries the issue itself.
        if(shouldDrawEmptyPrompt()){
            text=(roomChat()?ui(
                "大家好，发一句话或按住说话，就能开始交流。译文会留在这里，慢慢聊。",
                "Привет! Напишите сообщение или удерживайте кнопку, пока говорите. "
                    +"Перевод останется здесь — общайтесь в своём темпе."):ui(
                "示例\n"+emptySampleText("zh")+"\n"+emptySampleText("ru"),
                "Пример\n"+emptySampleText("ru")+"\n"+emptySampleText("zh")))
                +(issue.isEmpty()?"":"\n"+issue);
        }
        if(roomChat()){
            text+=ui("\n翻译群聊，我的消息在右边，其他人的消息在左边",
                "\nЧат с переводом. Ваши сообщения справа, "
                    +"сообщения собеседников слева.");
            if(group!=null&&!group.members.isEmpty())
                text+=roomEntryStatus(group.members.get(0));
        }else{
            text+=facingMode?(facingLanguagesSwapped?ui(
                "\n面对面模式，上方中文旋转，下方俄文",
                "\nРежим лицом к лицу. Сверху китайский, снизу русский."):ui(
                "\n面对面模式，上方俄文旋转，下方中文",
                "\nРежим лицом к лицу. Сверху русский, снизу китайский.")):
                ui("\n横屏双语模式","\nАльбомный режим с двумя языками.");
            text+=ui("，右下角可切换"," Переключатель внизу справа.");
        }
        if(facingMode)text+=ui("\n拖动分隔线调整两侧大小。",
            "\nПеретащите разделитель, чтобы изменить размеры. ")+
            (FacingDividerPolicy.centered(facingSplitFraction)?
                ui("点无限图标交换中俄。","Коснитесь знака бесконечности, чтобы поменять языки. "):
                ui("点箭头让分隔线回到正中。","Коснитесь стрелки, чтобы вернуть разделитель в центр. "))+
                ui("上方占比 ","Верхняя часть: ")+Math.round(facingSplitFraction*100f)+"%";
        if(manualTranslationListener!=null)text+=ui(
            "\n点按键盘可打字翻译","\nКоснитесь клавиатуры, чтобы перевести текст.");
        if(roomChat())text+=ui(
            "\n左上角是聊天设置，可查看二维码、成员和房间记录",
            "\nСлева вверху — настройки чата: QR-код, участники и сообщения комнаты.");
        if((facingMode||roomChat())&&historyRequestedListener!=null)text+=ui(
            "\n历史记录：查看已保存的翻译和AI对话总结",
            "\nИстория переводов и итогов разговоров.");
        if(facingMode&&marketRequestedListener!=null)text+=ui(
            "\n中俄大市场：查看和发布便民信息",
            "\nКитайско-российский рынок: объявления и поиск.");
        if(facingMode&&meetingModeListener!=null)text+="\n"+(meetingRecording?ui(
            "AI对话总结正在记录，点按结束总结",
            "Идёт запись. Нажмите, чтобы подвести итоги."):meetingSummarizing?ui(
            "AI对话总结正在生成",
            "Подводим итоги…"):ui(
            "点按开始AI对话总结，结束后整理本次聊天的重点、结论和待办",
            "Начните запись, чтобы получить итоги разговора."));
        text+="\n"+(captureMode==CaptureMode.CONTINUOUS?ui(
            "实时翻译","Автоперевод")+", "+captureAccessibilityState()
            :ui("按住说话","Удерживайте для записи")+", "+captureAccessibilityState());
        if(reportedBrowsingHistory)text+=ui(
            "\n正在查看历史，点击回到实时继续跟随",
            "\nВы просматриваете историю. Нажмите, чтобы вернуться к новым репликам.");
        // With no group the text already is the issue, so it is added only when a group is shown.
        if(group!=null&&!issue.isEmpty())text+="\n"+issue;
        // The description is set only when it changed, so an identical description is not
        // reapplied.
        if(!text.contentEquals(getContentDescription()!=null?getContentDescription():""))
            setContentDescription(text);
    }
    private String captureAccessibilityState(){
        // While held, PAUSED and CONNECTING both read as "preparing".
        if(holdingCapture){
            if(captureState==CaptureState.LISTENING)return ui(
                "正在收音，松开发送","Идёт запись. Отпустите, чтобы перевести.");
            if(captureState==CaptureState.DRAINING)return ui(
                "等待收音，松开取消","Подождите или отпустите, чтобы отменить.");
            return ui("正在准备，松开结束","Готовлюсь. Отпустите, чтобы завершить.");
        }
        if(captureState==CaptureState.LISTENING)return ui("正在收音","Идёт запись");
        if(captureState==CaptureState.CONNECTING)return ui("正在连接","Подключение");
        if(captureState==CaptureState.DRAINING)return ui("正在完成上一句","Завершаю перевод");
        return ui("已暂停","На паузе");
    }

    // Custom accessibility actions use ids from 33554433 upward.
    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        // Reported as a ScrollView so services treat the captions as a scroll container; the
        // camera view is reported as a plain View.
        info.setClassName(cameraPresentation ? "android.view.View" : "android.widget.ScrollView");
        boolean facingDualViewport = facingMode;
        // Facing mode measures scrollability against one panel, not the whole usable height. The
        // same viewport decides whether the scroll actions are added below.
        float viewport = facingDualViewport ? panelViewportHeight() : usableHeight();
        info.setScrollable(!cameraPresentation && totalHeight > viewport);
        // The session status is appended only while continuous capture runs and the status is
        // non-empty. A null description becomes an empty prefix.
        if (!cameraPresentation && continuousCaptureActive() && !realtimeSessionStatus.isEmpty()) {
            CharSequence description = getContentDescription();
            info.setContentDescription((description == null ? "" : description) + ui("\n本次时长与章节：", "\nВремя и глава: ") + realtimeSessionStatus);
        }
        if (cameraPresentation) {
            info.setClickable(false);
            info.removeAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_CLICK);
            return;
        }
        if (immersiveToolbar()) {
            // Offers ids 33554481 to 33554483, passing 1 to 3 on to conversationTool. When
            // messagesRequested is set, only 33554483 is offered. The range check in
            // performAccessibilityAction must keep the same bounds.
            for (int action = messagesRequested != null ? 3 : 1; action < 4;
                    action++) {
                info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
                        33554480 + action, immersiveLabel(action)));
            }
        }
        if (!cameraPresentation) {
            if (totalHeight > viewport) {
                info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD);
                info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD);
            }
            if (!roomChat()) {
                info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
                        33554433, messagesRequested != null
                        ? ui("打开我的资料", "Открыть мой профиль")
                        : ui(facingDualViewport ? "返回横屏双语模式" : "切换面对面模式",
                        facingDualViewport ? "Альбомный режим" : "Режим лицом к лицу")));
            }
            if (facingDualViewport) {
                // Swapping and re-centering exclude each other: swap while centered, re-center
                // otherwise.
                if (FacingDividerPolicy.centered(facingSplitFraction)) {
                    info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
                            33554445,
                            ui("交换上下中俄文", "Поменять языки местами")));
                } else {
                    info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
                            33554448,
                            ui("分隔线回到正中", "Вернуть разделитель в центр")));
                }
                info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
                        33554446,
                        ui("只看中文", "Только китайский")));
                info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
                        33554447,
                        ui("只看俄文", "Только русский")));
            }
            if (reportedBrowsingHistory) {
                info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
                        33554434, ui("回到实时", "К новым репликам")));
            }
        }
        // The capture toggle is offered whenever the camera is not shown. Its label follows the
        // current continuous-capture state.
        info.addAction(new AccessibilityNodeInfo.AccessibilityAction(33554436,
                continuousCaptureActive() ? ui("关闭实时翻译", "Выключить автоперевод")
                        : ui("开启实时翻译", "Включить автоперевод")));
        // Exactly one capture-mode action appears. Outside hold-to-talk it offers switching to
        // hold-to-talk. In that mode it offers finish while holding and start otherwise.
        if (captureMode != CaptureMode.HOLD_TO_TALK) {
            info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
                    33554438, ui("选择按住说话", "Запись при удержании")));
        } else if (holdingCapture) {
            info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
                    33554440,
                    ui("结束本句收音并发送", "Завершить запись и отправить")));
            // Edit and cancel need both an active hold and the draft gesture.
            // performAccessibilityAction checks both again.
            if (holdDraftGestureAvailable()) {
                info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
                        33554454,
                        ui("结束收音并编辑", "Завершить запись и изменить текст")));
                info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
                        33554455,
                        ui("取消本次输入", "Отменить сообщение")));
            }
        } else {
            info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
                    33554439,
                    ui("开始本句收音", "Начать запись реплики")));
        }
        if (manualTranslationListener != null) {
            info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
                    33554441,
                    ui("打字翻译", "Перевести текст")));
        }
        if (!roomChat() && cameraListener != null) {
            info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
                    33554442,
                    ui(cameraPresentation ? "退出相机" : "打开相机",
                            cameraPresentation ? "Закрыть камеру" : "Открыть камеру")));
        }
        if (facingDualViewport && speakerFocusListener != null) {
            info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
                    33554443, ui(
                            speakerFocusEnabled ? "管理对话双方过滤" : "登记并锁定对话双方",
                            speakerFocusEnabled ? "Настроить фильтр голосов"
                                    : "Добавить голоса собеседников")));
        }
        if (roomChat()) {
            info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
                    33554451, ui("聊天设置", "Настройки чата")));
        } else if (inviteRoomListener != null) {
            info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
                    33554444,
                    ui("查看邀请二维码", "Показать QR-код приглашения")));
        }
        if (historyRequestedListener != null) {
            info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
                    33554449,
                    ui("查看历史记录和AI对话总结",
                            "Открыть историю и итоги разговоров")));
        }
        if (!roomChat() && marketRequestedListener != null) {
            info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
                    33554452,
                    ui("打开中俄大市场", "Открыть китайско-российский рынок")));
        }
        // Bounds stay empty until the control has a place, so the action appears only for a
        // placed, enabled control with a listener.
        if (!uiLanguageBounds.isEmpty() && uiLanguageRequestedListener != null && isEnabled()) {
            info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
                    33554453,
                    uiLanguageAccessibilityLabel()));
        }
        if (!nearbyButtonBounds.isEmpty() && isEnabled()) {
            info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
                    33554457,
                    nearbyHeading()));
        }
    }

    @Override
    public boolean performAccessibilityAction(int action, Bundle arguments) {
        // A pending hold draft blocks every action, scrolling included, and nothing reaches super.
        if (holdDraftPending) return false;
        // The node info returns early in camera presentation and offers no custom actions, so all
        // actions are refused here too.
        if (cameraPresentation) return false;
        if (action == 33554453) {
            return requestUiLanguageChange();
        }
        if (action == 33554457) {
            return openNearby();
        }
        // Must match the loop in onInitializeAccessibilityNodeInfo: ids 33554481 to 33554483, and
        // only 33554483 while messagesRequested is set. Example: 33554482 becomes
        // conversationTool(2).
        if (immersiveToolbar()
                && action > 33554480 && action < 33554484
                && (messagesRequested == null || action == 33554483)) {
            conversationTool(action - 33554480);
            return true;
        }
        if (action == 33554451) {
            return requestRoomSettings();
        }
        if (action == 33554449 && historyRequestedListener != null && isEnabled()) {
            historyRequestedListener.run();
            return true;
        }
        if (action == 33554452 && !roomChat()
                && marketRequestedListener != null && isEnabled()) {
            marketRequestedListener.run();
            return true;
        }
        if (action == 33554450 && facingMode
                && meetingModeListener != null && isEnabled()) {
            meetingModeListener.run();
            return true;
        }
        if (action == 33554442 && !roomChat()) {
            return requestCamera();
        }
        if (action == 33554444 && !roomChat()
                && inviteRoomListener != null) {
            inviteRoomListener.onInviteRoomRequested();
            return true;
        }
        if (action == 33554443 && facingMode
                && speakerFocusListener != null) {
            speakerFocusListener.onSpeakerFocusRequested();
            return true;
        }
        if (action == 33554433 && !roomChat()) {
            toggleFacing();
            return true;
        }
        // Swapping is accepted only while the divider is centered, the same condition under which
        // the node info offers it.
        if (facingMode && action == 33554445
                && FacingDividerPolicy.centered(facingSplitFraction)) {
            activateFacingDivider();
            return true;
        }
        if (facingMode && (action == 33554446
                || action == 33554447
                || action == 33554448)) {
            if (action == 33554448) {
                // Resetting to center is accepted at any split position. The node info offers it
                // only when off center.
                setFacingSplitFraction(0.5f);
            } else {
                // Only Chinese and only Russian map to opposite ends of the split, and a language
                // swap flips them. Unswapped, 33554446 gives 0f and 33554447 gives 1f; swapped,
                // the values trade places.
                setFacingSplitFraction((action == 33554446)
                        == facingLanguagesSwapped ? 1f : 0f);
            }
            notifyFacingLayoutChanged();
            return true;
        }
        if (action == 33554434 && reportedBrowsingHistory) {
            scrollToLatest();
            return true;
        }
        if (action == 33554436) {
            toggleContinuousCapture();
            return true;
        }
        if (action == 33554438) {
            selectCaptureMode(CaptureMode.HOLD_TO_TALK);
            return true;
        }
        if (action == 33554439 && captureMode == CaptureMode.HOLD_TO_TALK) {
            beginHoldCapture();
            return true;
        }
        if (action == 33554440 && holdingCapture) {
            finishHoldCapture(false);
            return true;
        }
        if (action == 33554454 && holdingCapture
                && holdDraftGestureAvailable()) {
            completeHoldForEdit();
            return true;
        }
        if (action == 33554455 && holdingCapture
                && holdDraftGestureAvailable()) {
            finishHoldCapture(true);
            return true;
        }
        if (action == 33554441) {
            return requestManualTranslation();
        }
        if (action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD
                || action == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD) {
            float step = action == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD ? -1 : 1;
            // In facing mode one step is a full panel viewport; otherwise it is 70% of the usable
            // height, e.g. 1000 px usable moves 700 px. The target is clamped to the scroll range.
            float target = clamp(scrollPosition + step * (facingMode
                    ? panelViewportHeight() : usableHeight() * .7f));
            // Under half a pixel of movement means the view is already at that edge. Returning
            // false tells the accessibility service that nothing scrolled.
            if (Math.abs(target - scrollPosition) < .5f) return false;
            // Stops any motion and settles the text models before the position jumps. Clears
            // following, since the position is now user-chosen.
            stopMotion();
            settleTextModels();
            following = false;
            scrollPosition = target;
            settle();
            return true;
        }
        return super.performAccessibilityAction(action, arguments);
    }

    /**
     * Touches, animations and the hold capture are cancelled and capture touch ownership is
     * released before super detaches. Only detach gives up ownership.
     */
    @Override protected void onDetachedFromWindow() {
        cancelUiLanguageTouch();
        pauseMarketPresentation();
        stopFacingSwapAnimation();
        cancelLiveIconFrame();
        pauseFacingDragHint();
        cancelFacingDividerTouch();
        cancelHoldCapture();
        resetHoldAudioLevel();
        requestCaptureTouchOwnership(false);
        stopMotion();
        pauseTextAnimations();
        super.onDetachedFromWindow();
    }

    @Override protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility != VISIBLE) {
            cancelUiLanguageTouch();
            pauseMarketPresentation();
            stopFacingSwapAnimation();
            cancelLiveIconFrame();
            pauseFacingDragHint();
            cancelFacingDividerTouch();
            cancelHoldCapture();
            resetHoldAudioLevel();
            // Unlike onVisibilityChanged, hiding the window also settles the text models.
            settleTextModels();
        }
    }

    @Override protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility != VISIBLE) {
            cancelUiLanguageTouch();
            pauseMarketPresentation();
            stopFacingSwapAnimation();
            cancelLiveIconFrame();
            pauseFacingDragHint();
            cancelFacingDividerTouch();
            cancelHoldCapture();
            resetHoldAudioLevel();
        }
    }

    @Override public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (!hasWindowFocus) {
            cancelUiLanguageTouch();
            pauseMarketPresentation();
            stopFacingSwapAnimation();
            // During the tutorial gesture the tutorial is suspended so it can resume on refocus,
            // not simply paused.
            if (facingTutorialGesture) {
                suspendFacingTutorialUntilFocused();
            } else {
                pauseFacingDragHint();
            }
            cancelFacingDividerTouch();
            cancelHoldCapture();
        } else {
            resumeFacingTutorialWhenFocused();
            // The ticker is paused on focus loss and resumed here with the current uptime.
            // invalidate redraws it.
            marketTicker.resume(SystemClock.uptimeMillis());
            invalidate();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        resumeFacingTutorialWhenFocused();
    }

    @Override protected void onFocusChanged(boolean gained, int direction, Rect previouslyFocused) {
        super.onFocusChanged(gained, direction, previouslyFocused);
        if (!gained) {
            cancelFacingDividerTouch();
            cancelHoldCapture();
        }
    }

    /**
     * Touches and capture are cancelled before super.setEnabled, so nothing in progress outlives
     * the disable.
     */
    @Override public void setEnabled(boolean enabled) {
        if (!enabled) {
            cancelUiLanguageTouch();
            stopFacingSwapAnimation();
            pauseFacingDragHint();
            cancelFacingDividerTouch();
            cancelHoldCapture();
        }
        super.setEnabled(enabled);
    }

    /**
     * Explicit "ru" or "zh" is returned as given. Any other code, null included, falls back to
     * detection on the trimmed text, with "zh" passed as the second argument.
     */
    private String direction(String code, String text) {
        if ("ru".equals(code) || "zh".equals(code)) return code;
        String cleaned = clean(text);
        return CaptionTranslator.detectLanguage(cleaned, "zh");
    }
    /**
     * Null becomes an empty string, so callers can trim and test without null checks.
     */
    private String clean(String value) { return value == null ? "" : value.trim(); }

    /**
     * scaledDensity includes the user's font scale. dp rounds to whole pixels, e.g. 1.5 at density
     * 2 gives 3.
     */
    private float sp(float value) { return value * getResources().getDisplayMetrics().scaledDensity; }
    private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    static final class TutorialTarget {
        final RectF bounds;
        final float radius;

        TutorialTarget(RectF bounds, float radius) {
            // Copies the rectangle so that later changes to the caller's RectF do not move the
            // target.
            this.bounds = new RectF(bounds);
            this.radius = radius;
        }
    }

    private static final class Entry {
        final long id;
        String original;
        String lastVisibleSource = "";
        String translation = "";
        String stableTranslationPrefix = "";
        String language;
        boolean committed;
        boolean originalFinal;
        boolean chunkPreviewAdopted;
        boolean interrupted;
        boolean expanded;
        boolean complete;
        boolean roomSelf;
        boolean continuousRussian;
        boolean startsCorrectedDirection;
        boolean ultimateSourceRevision;
        int ultimatePreviewStage;
        long ordinal;
        long startedAt;
        long sourceReceivedAt;
        long targetReceivedAt;
        long roomSequence;
        String participant = "";
        String roomScope = "";
        String roomZh = "";
        String roomRu = "";
        String roomTranslationError = "";
        String ultimateRebasePrefix;
        StaggerTextModel sourceMotion;
        StaggerTextModel targetMotion;
        List<BilingualPagination.Page> offsetPages;
        final ArrayList<PageOffset> offsets = new ArrayList<>();

        Entry(long id, String original, String language) {
            this.id = id;
            this.original = original;
            this.language = language;
            sourceMotion = new StaggerTextModel(language);
            // Any source language other than "zh" gets a "zh" target model; only "zh" gets "ru".
            targetMotion = new StaggerTextModel("zh".equals(language) ? "ru" : "zh");
        }
    }

    private static final class CellGeometry {
        final StaticLayout layout;
        final int start;
        final int end;
        final Path path = new Path();
        final RectF bounds = new RectF();
        final ArrayList<TextRun> runs = new ArrayList<>();

        CellGeometry(StaticLayout layout, int start, int end) {
            this.layout = layout;
            this.start = start;
            this.end = end;
            layout.getSelectionPath(start, end, path);
            // Exact bounds are computed because they are used to cull cells against clipBounds.
            path.computeBounds(bounds, true);
            int first = layout.getLineForOffset(start);
            // Uses end - 1 so that a range ending exactly at a line break stays on its own line
            // and does not pull in the following empty line.
            int last = layout.getLineForOffset(Math.max(start, end - 1));
            for (int line = first; line <= last; line++) {
                int lineStart = Math.max(start, layout.getLineStart(line));
                int lineEnd = Math.min(end, layout.getLineEnd(line));
                // Trailing '\n' and '\r' are dropped so the run covers only glyphs that get drawn.
                while (lineEnd > lineStart) {
                    CharSequence text = layout.getText();
                    int index = lineEnd - 1;
                    if (text.charAt(index) == '\n' || layout.getText().charAt(index) == '\r') lineEnd--;
                    else break;
                }
                // A line left with only break characters adds no run, so runs can be empty while
                // path and bounds still hold the selection shape.
                if (lineStart >= lineEnd) continue;
                runs.add(new TextRun(layout, lineStart, lineEnd, line));
            }
        }
    }

    /**
     * Captures a group's computed layout so that it can be restored onto the group later. Paints
     * and layouts are shared by reference, not cloned.
     */
    private static final class GroupLayout {
        final float fontSize;
        final float height;
        final float textTop;
        final float translationTop;
        final float separatorTop;
        final boolean overfull;
        final TextPaint originalPaint;
        final TextPaint translationPaint;
        final StaticLayout originalLayout;
        final StaticLayout translationLayout;

        GroupLayout(Group group) {
            fontSize = group.fontSize;
            height = group.height;
            textTop = group.textTop;
            translationTop = group.translationTop;
            separatorTop = group.separatorTop;
            overfull = group.overfull;
            originalPaint = group.originalPaint;
            translationPaint = group.translationPaint;
            originalLayout = group.originalLayout;
            translationLayout = group.translationLayout;
        }

        void apply(Group group) {
            group.fontSize = fontSize;
            group.height = height;
            group.textTop = textTop;
            group.translationTop = translationTop;
            group.separatorTop = separatorTop;
            group.overfull = overfull;
            group.originalPaint = originalPaint;
            group.translationPaint = translationPaint;
            group.originalLayout = originalLayout;
            group.translationLayout = translationLayout;
        }
    }

    public static final class DiagnosticSnapshot {
        public final long contentRevision;
        public final long lastDrawnRevision;
        public final long lastReflowDurationMs;
        public final long maxReflowDurationMs;
        public final long lastDrawDurationMs;
        public final long maxDrawDurationMs;
        public final long lastDrawAtMs;
        public final long drawCount;
        public final int entryCount;
        public final int groupCount;
        public final int width;
        public final int height;
        public final int readInsetLeft;
        public final int readInsetRight;
        public final int readInsetBottom;
        public final int footerInsetLeft;
        public final int footerInsetRight;
        public final int footerBarLeft;
        public final int footerBarRight;
        public final int cutoutCount;
        public final float avatarLeft;
        public final boolean browsingHistory;
        public final boolean facingMode;
        public final boolean issueVisible;
        public final boolean continuationEnabled;
        public final boolean textAnimationsEnabled;
        public final boolean directTranslationEnabled;
        public final CaptureMode captureMode;
        public final CaptureState captureState;
        public final boolean holdingCapture;
        public final boolean cameraPresentation;
        public final boolean cameraShowCaptions;

        /**
         * Values are read once when the snapshot is built; later changes to the view do not show
         * up in it.
         */
        DiagnosticSnapshot(SubtitleView view) {
            contentRevision = view.contentRevision;
            lastDrawnRevision = view.lastDrawnRevision;
            lastReflowDurationMs = view.lastReflowDurationMs;
            maxReflowDurationMs = view.maxReflowDurationMs;
            lastDrawDurationMs = view.lastDrawDurationMs;
            maxDrawDurationMs = view.maxDrawDurationMs;
            lastDrawAtMs = view.lastDrawAtMs;
            drawCount = view.drawCount;
            entryCount = view.entries.size();
            groupCount = view.groups.size();
            width = view.getWidth();
            height = view.getHeight();
            readInsetLeft = view.insetLeft;
            readInsetRight = view.insetRight;
            readInsetBottom = view.insetBottom;
            footerInsetLeft = view.footerInsetLeft;
            footerInsetRight = view.footerInsetRight;
            footerBarLeft = view.footerBarLeft;
            footerBarRight = view.footerBarRight;
            cutoutCount = view.displayCutouts.size();
            avatarLeft = view.assistantAvatarBounds.left;
            browsingHistory = view.reportedBrowsingHistory;
            facingMode = view.facingMode;
            issueVisible = view.lastDrawIssueVisible;
            continuationEnabled = view.continuationEnabled;
            textAnimationsEnabled = view.textAnimationsEnabled;
            directTranslationEnabled = view.directTranslationEnabled;
            captureMode = view.captureMode;
            captureState = view.captureState;
            holdingCapture = view.holdingCapture;
            cameraPresentation = view.cameraPresentation;
            // This field is always false in every snapshot.
            cameraShowCaptions = false;
        }
    }

    /**
     * One visitor is bound to a slice and layout before each visit pass, and it writes into the
     * view's shared drawCells and activeTextMask.
     */
    private final class MotionVisitor implements StaggerTextModel.CellVisitor {
        private MotionSlice slice;
        private StaticLayout layout;

        void bind(MotionSlice slice, StaticLayout layout) {
            this.slice = slice;
            this.layout = layout;
        }

        @Override
        public void visit(long id, int start, int end, float progress) {
            // The limit is the length of drawCells; any cells beyond the 32nd in one pass are
            // dropped silently.
            if (drawCellCount >= 32) return;
            // Cell offsets are entry-relative. Only the part that falls inside this slice's window
            // is kept.
            int clippedStart = Math.max(start, slice.entryStart);
            int clippedEnd = Math.min(end, slice.entryStart + slice.length);
            if (clippedStart >= clippedEnd) return;
            // Maps the clipped range into the group layout. With entryStart 10, groupStart 4 and
            // length 5, a cell 8..13 clips to 10..13 and lands at 4..7.
            int layoutStart = slice.groupStart + clippedStart - slice.entryStart;
            int layoutEnd = slice.groupStart + clippedEnd - slice.entryStart;
            // Ranges that fall outside the current layout text are skipped instead of being
            // measured.
            if (layoutStart < 0 || layoutEnd > layout.getText().length()) return;
            CellGeometry geometry = slice.geometry.get(id);
            // Cached geometry is reused only when the cell id maps to the same range in the same
            // layout object; otherwise the selection path is rebuilt.
            if (geometry == null || geometry.start != layoutStart || geometry.end != layoutEnd
                    || geometry.layout != layout) {
                geometry = new CellGeometry(layout, layoutStart, layoutEnd);
                slice.geometry.put(id, geometry);
            }
            // Cells entirely outside clipBounds are culled after caching, so their geometry
            // remains available for later frames.
            if (geometry.bounds.right <= clipBounds.left || geometry.bounds.left >= clipBounds.right
                    || geometry.bounds.bottom <= clipBounds.top || geometry.bounds.top >= clipBounds.bottom) {
                return;
            }
            // The draw cell objects are reused, and the counter is advanced only for cells that
            // will be drawn.
            MotionDrawCell draw = drawCells[drawCellCount++];
            draw.geometry = geometry;
            draw.progress = progress;
            // The mask accumulates the outline of every visible animated cell in this pass.
            activeTextMask.addPath(geometry.path);
        }
    }

}
