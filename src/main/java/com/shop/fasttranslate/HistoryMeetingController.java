/*
 * Records live translation events into ConversationHistoryStore and runs the history dialog where
 * saved conversations, photo translations and AI summaries are browsed. Event methods such as
 * observe, source, translation and discarded write entries keyed by sessionId:eventId. The
 * prepare, seal and finish methods open and close realtime and manual conversation groups. The
 * dialog switches between a paged list (showList, appendHistoryPage, historyRows) and a detail
 * page (showDetail, then a conversation, photo or archive renderer); list and detail callbacks
 * check a pageGeneration token through page() and drop stale results. Summary runs are owned
 * through generatingId plus summaryGeneration, automatic titles through titleGeneration and a
 * per-opening titleBudget, and close() sets closed so most pending callbacks return early.
 */
package com.shop.fasttranslate;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import org.json.JSONArray;
import org.json.JSONObject;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import java.util.List;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.ViewGroup;
import com.shop.fasttranslate.ConversationHistoryStore.SessionSummary;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Set;
import android.content.res.ColorStateList;
import android.widget.ProgressBar;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import org.json.JSONException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.widget.FrameLayout;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;

public final class HistoryMeetingController implements AutoCloseable {
    /**
     * Gate checked before paid actions such as summary generation, archive retries and research.
     * The default lambda returns true, and setPaidAccess puts that default back when it is given
     * null.
     */
    interface PaidAccess { boolean allow(); }
    private static final int HISTORY_FRAME_BATCH = 12;
    /**
     * Shared by all instances and guarded by the avatarWaiters lock. It is true while the single
     * background decode of the avatar asset runs, so later controllers only register as waiters
     * instead of starting a second decode.
     */
    private static boolean avatarLoading;
    /**
     * Avatar bitmap shared by every controller. It is read without the lock on the UI thread and
     * written inside the avatarWaiters lock when a load ends; it stays null when the asset could
     * not be decoded.
     */
    private static volatile Bitmap summaryAvatar;
    /**
     * Controllers waiting for the avatar, held weakly so that waiting does not keep a controller
     * alive. The list itself is also the lock for avatarLoading and summaryAvatar.
     */
    private static final ArrayList<WeakReference<HistoryMeetingController>> avatarWaiters = new ArrayList<>();

    private final Activity host;
    /**
     * Live session that events are recorded into; key() joins it with an event id to form entry
     * ids.
     */
    private final String sessionId;
    /**
     * Scope of the account whose history is shown; a legacy scope needs a verified owner before
     * summary sync may start.
     */
    private final AccountLocalScope localScope;
    private final ConversationHistoryStore store;
    private final Listener listener;
    private final ConversationResearchPanel research;
    /**
     * Current cloud endpoint. Replacing it rebuilds client and titleClient, and summary sync
     * restarts; null leaves both clients null.
     */
    private CloudEndpointConfig config;
    /**
     * Summary client; null without a config, in which case generate marks the summary failed
     * instead of sending a request.
     */
    private MeetingSummaryClient client;
    /**
     * Summary sync client; created at most once per config by startSummarySync and closed on a
     * config change or close().
     */
    private SummarySyncClient summarySync;
    /**
     * Account id accepted for a legacy scope. It stays empty until setVerifiedLegacyAccount sees a
     * well-formed UUID, and after that it can only be set to the same value again.
     */
    private String verifiedLegacySummaryOwner = "";

    /**
     * Main history dialog; null whenever it is not built, and reset to null by its dismiss
     * listener.
     */
    private Dialog dialog;
    /**
     * Secondary dialogs. Opening a new one dismisses the old one first, and each dismiss listener
     * clears the field only if it still refers to the dialog being dismissed.
     */
    private Dialog deletionDialog;
    private Dialog evidenceDialog;
    private Dialog photoHistoryDialog;
    /**
     * Scroll view of the main dialog; its Y offset is read before re-rendering so a refreshed page
     * keeps its position.
     */
    private ScrollView readingScroll;
    /**
     * Playback panel for recorded audio and photos; closed whenever the client changes, the host
     * goes to background or visibility changes.
     */
    private TranslationMediaPanel mediaPanel;
    private TranslationMediaClient media;
    /**
     * Passed to each new media panel; may be null.
     */
    private TranslationMediaPanel.PlaybackListener mediaPlayback;
    /**
     * Views on the current detail page keyed by entry id, so onMediaChanged can update one row's
     * background, photo thumbnail or marker without rebuilding the page.
     */
    private final LinkedHashMap<String, View> mediaRows = new LinkedHashMap<>();
    private final LinkedHashMap<String, ImageButton> photoButtons = new LinkedHashMap<>();
    private final LinkedHashMap<String, ImageButton> markerButtons = new LinkedHashMap<>();
    /**
     * Run after an entry is discarded or something is hidden, so the owner can react to changed
     * visibility.
     */
    private Runnable visibilityChanged;
    /**
     * Metadata line of each list row, keyed by history id; renderListMetadata writes into these.
     */
    private final LinkedHashMap<String, TextView> listMetadataViews = new LinkedHashMap<>();
    /**
     * Summaries of the rows currently drawn, in display order; sameListRows compares a reload
     * against this order.
     */
    private final LinkedHashMap<String, ConversationHistoryStore.SessionSummary> listRows = new LinkedHashMap<>();
    /**
     * Media scope per history id, filled asynchronously by loadListScopes.
     */
    private final LinkedHashMap<String, ConversationHistoryStore.MediaScope> listMediaScopes = new LinkedHashMap<>();
    /**
     * Decoded photo thumbnails for photo rows, keyed by history id.
     */
    private final LinkedHashMap<String, Bitmap> photoListThumbnails = new LinkedHashMap<>();
    /**
     * Media session ids waiting for a full metadata load; at most METADATA_PREFETCH_LANGUAGES of
     * them load at once.
     */
    private final ArrayDeque<String> metadataQueue = new ArrayDeque<>();
    /**
     * Media session ids already queued in the current metadata generation, so each one is
     * requested only once.
     */
    private final HashSet<String> metadataRequested = new HashSet<>();
    /**
     * History ids whose metadata line must be redrawn at the next flush.
     */
    private final LinkedHashSet<String> metadataDirty = new LinkedHashSet<>();
    /**
     * Number of metadata loads in flight; reset only by setMediaClient when the client changes.
     */
    private int metadataActive;
    /**
     * Bumped by clearListMetadata; thumbnail, scope and metadata callbacks compare it with the
     * value they captured and stop when it differs.
     */
    private long metadataGeneration;
    /**
     * True while a delayed metadata flush is posted, so further redraw requests only add ids to
     * metadataDirty.
     */
    private boolean metadataRefreshQueued;
    /**
     * Gap of five minutes (300000 ms): manual input later than this after the previous manual
     * input starts a new group.
     */
    private static final long MANUAL_GROUP_GAP_MS = 5L * 60L * 1000L;
    /**
     * At most one group id is in use at a time. Preparing a realtime group closes the manual one,
     * and manual input joins an open realtime group.
     */
    private String realtimeGroup = "";
    private String manualGroup = "";
    /**
     * Time of the latest manual input; 0 when no manual group is open.
     */
    private long manualLastInputAt;
    /**
     * Meeting started by toggleMeeting; cleared only after the store confirms that it ended.
     */
    private ConversationHistoryStore.Meeting activeMeeting;
    private LinearLayout content;
    private Button back;
    private TextView heading;
    private Button closeButton;
    /**
     * Empty while the list is shown; otherwise the history id of the open detail page.
     */
    private String visibleId = "";
    /**
     * Entry offset of the detail page, or row offset of the list page.
     */
    private int visibleOffset;
    /**
     * Summary button of the current detail page; the plain label is kept so the avatar icon can be
     * put in front of it once the avatar finishes loading.
     */
    private Button visibleSummaryButton;
    private String visibleSummaryLabel = "";
    /**
     * True while prepareHistorySummary runs; it blocks a second request and shows the busy state
     * on the detail page.
     */
    private boolean preparingSummary;
    /**
     * Bumped on each start, cancellation or endpoint change. Summary callbacks act only while it
     * still equals the value they captured (see owns).
     */
    private long summaryGeneration;
    /**
     * Meeting id of the one summary run in progress; empty when no run is active.
     */
    private String generatingId = "";
    /**
     * True while a meeting is starting or ending, which blocks toggleMeeting and language
     * switches.
     */
    private boolean changingMeeting;
    private boolean closed;
    /**
     * True until the constructor has checked for a meeting left active, so isChangingMeeting
     * reports busy until then.
     */
    private boolean loadingMeeting = true;
    /**
     * Host visibility; notices and opening a meeting are skipped while it is false.
     */
    private boolean foreground = true;
    /**
     * Meeting shown on the detail page; entry deletion uses it to cancel a summary of that
     * meeting.
     */
    private String visibleMeetingId = "";
    /**
     * Total history count, -1 until the first page loads; the heading leaves out the count while
     * it is negative.
     */
    private int historyTotalCount = -1;
    /**
     * True once media scopes of the drawn list have arrived; a scroll-only reload reuses rows only
     * then.
     */
    private boolean listScopesReady;
    /**
     * listState string of the page last drawn; an equal string together with equal rows skips a
     * full redraw.
     */
    private String renderedListState = "";
    /**
     * Page token: every list or detail load increments it, and page() rejects callbacks that hold
     * an older value.
     */
    private long pageGeneration;
    /**
     * List page and scroll saved when a row is opened; the back button returns to them.
     */
    private int historyOffset;
    private int historyScroll;
    /**
     * Set by showHistory so the first rendered list kicks summary and photo sync once.
     */
    private boolean openingSyncPending;
    private boolean photoHistoryWaiting;
    private boolean photoHistorySyncing;
    /**
     * Run to ask the owner for a photo history sync.
     */
    private Runnable photoHistorySyncRequested;
    private boolean conversationHistoryWaiting;
    private boolean conversationHistorySyncing;
    private boolean conversationCloudRestored;
    /**
     * Set only while renderArchiveInto draws; renderSavedSummary reads it to route retry and
     * evidence actions to the archive instead of the live meeting.
     */
    private ConversationHistoryStore.SummaryArchive renderingArchive;
    private Dialog archiveDialog;
    /**
     * Run to ask the owner to sync archives after stored data changed.
     */
    private Runnable archiveSyncRequested;
    /**
     * True while a coalesced list reload is posted.
     */
    private boolean listRefreshQueued;
    /**
     * Rows waiting for an automatic title; titles are generated one row at a time.
     */
    private final ArrayDeque<ConversationHistoryStore.SessionSummary> titleQueue = new ArrayDeque<>();
    /**
     * Keys of the form id:sourceRevision already queued or tried in this controller, so a row is
     * not titled twice.
     */
    private final HashSet<String> titleAttempts = new HashSet<>();
    /**
     * Earliest retry time per title key after a failed attempt, kept to at most 256 keys.
     */
    private final LinkedHashMap<String, Long> titleRetryAt = new LinkedHashMap<>();
    private static final long TITLE_RETRY_MS = 90L * 1000L;
    /**
     * Title views of the visible list keyed by history id, so a finished title can be written in
     * place.
     */
    private final LinkedHashMap<String, TextView> titleViews =
            new LinkedHashMap<>();
    /**
     * True while one title is being loaded, generated or saved.
     */
    private boolean titleBusy;
    /**
     * Network title requests left for this opening: 3 from showHistory, 1 for a stopped group, and
     * 0 after a deletion.
     */
    private int titleBudget;
    /**
     * Bumped to discard in-flight title results after an endpoint change, a stop of paid actions
     * or a deletion.
     */
    private int titleGeneration;
    private AssistantChatClient titleClient;
    private AssistantChatClient.Handle titleRequest;
    /**
     * Only "ru" or "zh" is ever stored; a device language other than Russian falls back to "zh".
     */
    private String uiLanguage = Locale.getDefault().getLanguage().equals("ru") ? "ru" : "zh";
    /**
     * True while the store switches a summary language; summary generation and further switches
     * wait for it.
     */
    private boolean switchingLanguage;
    /**
     * Insertion-ordered maps trimmed to 512 entries by removing the oldest inserted key.
     */
    private final LinkedHashMap<Long, Long> sourceStarts = new LinkedHashMap<>();
    /**
     * Last recorded snapshot per event: language, text and generated title, without the
     * translation.
     */
    private final LinkedHashMap<Long, String> sourceSnapshots = new LinkedHashMap<>();
    /**
     * Last final snapshot per event including the translation, so an identical final update is not
     * stored twice.
     */
    private final LinkedHashMap<Long, String> completedSnapshots = new LinkedHashMap<>();
    /**
     * Optional; group and entry deletions are also forwarded to it.
     */
    private LegacyRecordingHistoryController legacyRecordings;
    /**
     * Default allows every paid action until the owner installs a gate.
     */
    private PaidAccess paidAccess = () -> true;

    /**
     * May be set to null; deletions then only go to the store.
     */
    void setLegacyRecordings(LegacyRecordingHistoryController legacyRecordings) {
        this.legacyRecordings = legacyRecordings;
    }
    private static final int INK = 0xff171717;
    private static final int MUTED = 0xff626262;
    private static final int SURFACE = 0xfff5f5f5;
    private static final int LINE = 0xffe8e8e8;

    /**
     * Callbacks to the host: dialog closed, state changes and a request to stop recording, which
     * the host completes through finishMeeting.
     */
    public interface Listener {
        void onDialogClosed();
        /**
         * hasMeetings is true while a summary runs or a meeting is starting or ending (see
         * publish).
         */
        void onState(boolean recording, boolean hasMeetings);
        void onStopRequested();
    }

    /**
     * Redraws the open page, keeping the detail scroll position, and then asks for an archive
     * sync; nothing happens while the dialog is closed.
     */
    void onLegacyRecordingsChanged() {
        if (closed || dialog == null || !dialog.isShowing()) return;
        if (visibleId.isEmpty()) {
            queueListRefresh();
        } else {
            showDetail(visibleId, visibleOffset,
                    readingScroll == null ? 0 : readingScroll.getScrollY());
        }
        requestArchiveSync();
    }

    /**
     * The store and the avatar load are set up and the live session is opened before the stored
     * active meeting is checked. publish runs only after that check, so loadingMeeting keeps
     * toggleMeeting from starting a meeting before it ends.
     */
    HistoryMeetingController(Activity host, String sessionId, Listener listener,
                             AccountLocalScope localScope) {
        this.host = host;
        this.sessionId = sessionId;
        this.listener = listener;
        this.localScope = localScope;
        store = ConversationHistoryStore.get(host, localScope);
        prepareSummaryAvatar();
        // Research gets the paid gate as a lambda, so a later setPaidAccess also applies to it.
        research = new ConversationResearchPanel(host, store, () -> paidAccess.allow());
        // Opens the live session with a fixed default title at the current time; close() ends it
        // with endSession.
        store.startSession(sessionId, "\u5bf9\u8bdd\u8bb0\u5f55", System.currentTimeMillis());
        // Any meeting still marked active from an earlier run is ended before the UI is published.
        store.activeMeeting(new ConversationHistoryStore.Callback<ConversationHistoryStore.Meeting>() {
            @Override public void onResult(ConversationHistoryStore.Meeting meeting) {
                if (closed) return;
                // Only a meeting that is still active gets ended; a missing or ended meeting just
                // clears the loading flag.
                if (meeting != null && meeting.isActive()) {
                    store.endMeeting(meeting.id,
                            new ConversationHistoryStore.Callback<ConversationHistoryStore.Meeting>() {
                                @Override public void onResult(ConversationHistoryStore.Meeting ended) {
                                    if (closed) return;
                                    loadingMeeting = false;
                                    publish();
                                }

                                @Override public void onError(String message) {
                                    if (closed) return;
                                    loadingMeeting = false;
                                    publish();
                                    // A storage failure also clears loadingMeeting, so recording
                                    // can still be started.
                                    notice(storageError(message));
                                }
                            });
                } else {
                    loadingMeeting = false;
                    publish();
                }
            }

            @Override public void onError(String message) {
                if (closed) return;
                loadingMeeting = false;
                publish();
                notice(storageError(message));
            }
        });
    }

    /**
     * The open panel is closed first because it was built with the old client. When the client
     * really changes, the in-flight count is reset and list metadata cleared, because callbacks of
     * the old client stop decrementing once media no longer equals the client they captured.
     */
    void setMediaClient(TranslationMediaClient media) {
        if (mediaPanel != null) {
            mediaPanel.close();
            mediaPanel = null;
        }
        boolean changed = this.media != media;
        if (changed) {
            metadataActive = 0;
            clearListMetadata();
        }
        this.media = media;
        // Only a visible dialog is refreshed; otherwise the next render uses the new client.
        if (changed && dialog != null && dialog.isShowing()) {
            refreshVisible();
        }
    }

    void setMediaPlaybackListener(TranslationMediaPanel.PlaybackListener mediaPlayback) {
        this.mediaPlayback = mediaPlayback;
    }
    /**
     * Convenience constructor that uses the legacy local scope.
     */
    public HistoryMeetingController(Activity host, String sessionId, Listener listener) {
        this(host, sessionId, listener, AccountLocalScope.legacy());
    }

    /**
     * Any code other than "ru" becomes "zh"; for example "en" maps to "zh", and when that already
     * is the language nothing is redrawn.
     */
    public void setUiLanguage(String code) {
        String normalized = "ru".equals(code) ? "ru" : "zh";
        if (uiLanguage.equals(normalized)) return;
        uiLanguage = normalized;
        refreshVisible();
    }

    /**
     * Russian UI check shared by every bilingual label in this class.
     */
    private boolean russianUi() {
        return "ru".equals(uiLanguage);
    }

    /**
     * Picks the Chinese or Russian variant for the current UI language.
     */
    private String ui(String zh, String ru) {
        return tr(russianUi(), zh, ru);
    }

    /**
     * Turns store or service messages into user text. A balance shortage and a group still being
     * restored are recognised by substring; any other message is shown as it is in Chinese UI or
     * replaced by a generic Russian sentence.
     */
    private String storageError(String message) {
        if (message != null && message.contains("翻译额度不足")) {
            return AccountRequestHeaders.insufficientMessage(russianUi());
        }
        if (message != null && message.contains("对话分组仍在恢复")) {
            return ui(message, "Разговор ещё восстанавливается. Дождитесь синхронизации и повторите создание итогов.");
        }
        return ui(message, "Не удалось загрузить или сохранить историю.");
    }

    /**
     * A same instance, or an equal baseUrl and token, changes nothing. Otherwise all work on the
     * old endpoint is invalidated: the summaryGeneration bump makes old summary callbacks fail
     * owns(), a running summary is marked failed, and title work is cancelled with its attempt and
     * retry records cleared so rows can be titled again.
     */
    public void setCloudConfig(CloudEndpointConfig config) {
        if (closed || config == this.config) {
            return;
        }
        if (this.config != null && config != null
                && this.config.baseUrl.equals(config.baseUrl)
                && this.config.token.equals(config.token)) {
            return;
        }
        summaryGeneration++;
        if (client != null) client.close();
        if (summarySync != null) {
            summarySync.close();
            summarySync = null;
        }
        if (!generatingId.isEmpty()) {
            String interrupted = generatingId;
            generatingId = "";
            store.markSummaryFailed(
                    interrupted,
                    "\u670d\u52a1\u8fde\u63a5\u5df2\u66f4\u65b0\uff0c\u8bf7\u91cd\u65b0\u751f\u6210\u603b\u7ed3",
                    null);
        }
        titleGeneration++;
        if (titleRequest != null) titleRequest.cancel();
        if (titleClient != null) titleClient.close();
        titleBusy = false;
        clearTitleQueue();
        titleAttempts.clear();
        titleRetryAt.clear();
        this.config = config;
        // A null config leaves both clients null; generate then marks summaries failed and
        // runNextTitle does nothing.
        titleClient = config == null ? null : new AssistantChatClient(config);
        client = config == null ? null : new MeetingSummaryClient(config);
        research.setCloudConfig(config);
        publish();
        // Runs after the clients exist, and only starts sync when an account owner is known.
        startSummarySync();
    }

    /** Accepts a verified account id (UUID) as legacy summary owner; once set, it cannot change. */
    void setVerifiedLegacyAccount(String accountId) {
        // The id must be lowercase hex in 8-4-4-4-12 form; uppercase, null or a non-legacy scope
        // is ignored.
        if (closed || !localScope.isLegacy() || accountId == null
                || !accountId.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-"
                + "[0-9a-f]{4}-[0-9a-f]{12}")) {
            return;
        }
        // A second, different id is ignored; the same id again only retries starting sync.
        if (!verifiedLegacySummaryOwner.isEmpty()
                && !verifiedLegacySummaryOwner.equals(accountId)) {
            return;
        }
        verifiedLegacySummaryOwner = accountId;
        startSummarySync();
    }

    /**
     * Starts sync once per config (summarySync must be null). accountId() returning normally means
     * the scope has an account; if it throws IllegalStateException, a legacy scope still qualifies
     * when a verified owner was set.
     */
    private void startSummarySync() {
        if (closed || config == null || summarySync != null) return;
        boolean ready;
        try {
            localScope.accountId();
            ready = true;
        } catch (IllegalStateException missingAccount) {
            ready = localScope.isLegacy() && !verifiedLegacySummaryOwner.isEmpty();
        }
        if (!ready) return;
        // The callback redraws the visible page when synced summaries arrive.
        summarySync = new SummarySyncClient(config, store, () -> {
            if (!closed) refreshVisible();
        });
        summarySync.kick(true);
    }

    /**
     * Recording means a meeting is held and the store still reports it active.
     */
    public boolean isRecording() { return activeMeeting != null && activeMeeting.isActive(); }
    /**
     * Going to the background closes the media panel; coming back kicks summary sync. foreground
     * also gates notices and openMeeting.
     */
    public void setHostActive(boolean active) {
        foreground = active;
        if (!active && mediaPanel != null) {
            mediaPanel.close();
            mediaPanel = null;
        }
        if (active && summarySync != null) summarySync.kick(true);
    }

    /**
     * Null restores the allow-all default.
     */
    void setPaidAccess(PaidAccess access) {
        paidAccess = access == null ? () -> true : access;
    }

    /**
     * Stops billed work: the summary token is invalidated and requests cancelled, a running
     * summary is marked failed with the balance message, title work is dropped, and research is
     * cut off with a null config. The clients stay, so restorePaidAccess only needs to hand
     * research the config again.
     */
    public void stopPaidActions() {
        if (closed) return;
        summaryGeneration++;
        if (client != null) {
            client.cancelAll();
        }
        if (!generatingId.isEmpty()) {
            String interrupted = generatingId;
            generatingId = "";
            store.markSummaryFailed(interrupted, AccountRequestHeaders.insufficientMessage(
                    russianUi()), null);
        }
        titleGeneration++;
        if (titleRequest != null) titleRequest.cancel();
        titleRequest = null;
        titleBusy = false;
        clearTitleQueue();
        research.setCloudConfig(null);
        publish();
        refreshVisible();
    }

    /**
     * Research gets the current config back; summary and title clients were never removed.
     */
    public void restorePaidAccess() {
        if (!closed) research.setCloudConfig(config);
    }
    /**
     * Busy while a meeting starts or ends, the startup check runs, or a summary language is
     * switched.
     */
    public boolean isChangingMeeting() { return changingMeeting || loadingMeeting || switchingLanguage; }

    /**
     * Starts a realtime group at timestampMs. Any open realtime group is sealed first; an open
     * manual group is finished at its last input time, or at timestampMs when none was recorded;
     * then a new UUID group is prepared and returned.
     */
    String prepareRealtimeGroup(long timestampMs) {
        if (closed) return "";
        sealRealtimeGroup(timestampMs);
        if (!manualGroup.isEmpty()) {
            long end = manualLastInputAt > 0L ? manualLastInputAt : timestampMs;
            store.finishConversationGroup(manualGroup, end, groupSaved());
        }
        manualGroup = "";
        manualLastInputAt = 0L;
        realtimeGroup = UUID.randomUUID().toString();
        store.prepareConversationGroup(realtimeGroup, "realtime",
                timestampMs, groupSaved());
        return realtimeGroup;
    }

    /**
     * Manual input joins an open realtime group. Otherwise the manual group is reused when the
     * input comes within five minutes of the previous one: after input at 0 ms, input at 299000 ms
     * reuses it and input at 301000 ms creates a new UUID group. The last input time moves to
     * timestampMs either way.
     */
    String prepareManualGroup(long timestampMs) {
        if (closed) return "";
        if (!realtimeGroup.isEmpty()) return realtimeGroup;
        if (existingManualGroup(timestampMs) == null) {
            manualGroup = UUID.randomUUID().toString();
            store.prepareConversationGroup(manualGroup, "manual",
                    timestampMs, groupSaved());
        }
        manualLastInputAt = timestampMs;
        return manualGroup;
    }

    /**
     * Returns null when a new manual group would be needed: none exists, the time is earlier than
     * the last input, or the gap is over MANUAL_GROUP_GAP_MS. A gap of exactly 300000 ms still
     * reuses the group; an empty string comes back only when closed.
     */
    String existingManualGroup(long timestampMs) {
        if (closed) return "";
        if (!realtimeGroup.isEmpty()) return realtimeGroup;
        if (manualGroup.isEmpty() || timestampMs < manualLastInputAt
                || timestampMs - manualLastInputAt > MANUAL_GROUP_GAP_MS) {
            return null;
        }
        return manualGroup;
    }

    /**
     * Writes the group's end without clearing it, so input within the gap can still join; Math.max
     * keeps the last input time from moving backward.
     */
    void finishManualGroup(long timestampMs) {
        if (closed || !realtimeGroup.isEmpty() || manualGroup.isEmpty()) return;
        manualLastInputAt = Math.max(manualLastInputAt, timestampMs);
        store.finishConversationGroup(manualGroup, timestampMs, groupSaved());
    }

    /**
     * The field is cleared before the store call, so code that runs meanwhile sees no open
     * realtime group. The manual group is dropped too, since manual input was being merged into
     * the realtime one.
     */
    void sealRealtimeGroup(long timestampMs) {
        if (closed || realtimeGroup.isEmpty()) return;
        String sealed = realtimeGroup;
        realtimeGroup = "";
        store.finishConversationGroup(sealed, timestampMs, groupSaved());
        manualGroup = "";
        manualLastInputAt = 0L;
    }

    /**
     * Links an entry to a group; entry ids use the same key() form as recorded entries.
     */
    void bindEntryGroup(long eventId, String conversationGroupId) {
        if (closed || eventId <= 0L || conversationGroupId == null
                || conversationGroupId.isEmpty()) return;
        store.bindConversationGroup(
                conversationGroupId, key(eventId), groupSaved());
    }

    /**
     * Callback shared by group writes: success asks for an archive sync, failure shows a storage
     * notice; both do nothing once closed.
     */
    private ConversationHistoryStore.Callback<Boolean> groupSaved() {
        return new ConversationHistoryStore.Callback<Boolean>() {
            @Override public void onResult(Boolean value) {
                if (!closed) requestArchiveSync();
            }

            @Override public void onError(String message) {
                if (!closed) notice(storageError(message));
            }
        };
    }

    /** Remembers the first start time seen for an event id. */
    public void rememberSourceStart(long eventId, long timestampMs) {
        // Only the first start time counts; later calls for the same id do not move it. Beyond 512
        // ids the oldest inserted are dropped.
        if (closed || eventId <= 0L) return;
        if (!sourceStarts.containsKey(eventId)) sourceStarts.put(eventId, timestampMs);
        while (sourceStarts.size() > 512) {
            sourceStarts.remove(sourceStarts.keySet().iterator().next());
        }
    }

    /** Seals the active meeting's boundary at the current time. */
    public void sealBoundary() {
        // Only an active recording has a boundary to seal.
        if (closed || !isRecording()) return;
        store.sealMeetingBoundary(activeMeeting.id, System.currentTimeMillis());
    }

    /** Records source text for an event, skipping snapshots that did not change. */
    public void source(long eventId, String language, String text, String translation,
                       String generatedTitle, long fallbackTimestampMs,
                       boolean finalSource) {
        // Only non-blank text in "zh" or "ru" is recorded.
        if (closed || eventId <= 0L || text == null || text.trim().isEmpty()
                || (!"zh".equals(language) && !"ru".equals(language))) return;
        // The snapshot covers language, text and title but not the translation, so a new
        // translation alone does not count as a change for interim updates.
        String snapshot = language + "\n" + text + "\n"
                + (generatedTitle == null ? "" : generatedTitle);
        String previous = sourceSnapshots.get(eventId);
        boolean changed = !snapshot.equals(previous);
        // Unchanged interim updates are skipped. A final update goes through unless the same
        // final, translation included, was already stored: interim "A" followed by a final "A"
        // with translation "B" is stored, a second identical final is not.
        if (!changed && !finalSource) return;
        String finalSnapshot = snapshot + "\n"
                + (translation == null ? "" : translation);
        if (finalSource && finalSnapshot.equals(completedSnapshots.get(eventId))) {
            return;
        }
        sourceSnapshots.put(eventId, snapshot);
        if (finalSource) {
            completedSnapshots.put(eventId, finalSnapshot);
        } else {
            // An interim update clears the final marker, so a later identical final is stored
            // again.
            completedSnapshots.remove(eventId);
        }
        // Both maps are trimmed separately by dropping their oldest inserted ids.
        while (sourceSnapshots.size() > 512) {
            sourceSnapshots.remove(sourceSnapshots.keySet().iterator().next());
        }
        while (completedSnapshots.size() > 512) {
            completedSnapshots.remove(
                    completedSnapshots.keySet().iterator().next());
        }
        // The first remembered start time is used as the entry time, falling back to the caller's
        // timestamp.
        Long startedAt = sourceStarts.get(eventId);
        // When the text changed on an event seen before and no translation came with it, an empty
        // string is sent instead of null; for a first or unchanged snapshot null is passed on as
        // it is.
        store.record(sessionId, key(eventId), language, text,
                translation == null && changed && previous != null
                        ? "" : translation,
                generatedTitle, startedAt == null ? fallbackTimestampMs : startedAt,
                finalSource, new ConversationHistoryStore.Callback<ConversationHistoryStore.Entry>() {
                    @Override public void onResult(ConversationHistoryStore.Entry value) {
                        requestArchiveSync();
                    }
                });
    }

    /** Updates the stored translation for an event. */
    public void translation(long eventId, String translation, boolean finalTranslation) {
        // A null translation is ignored, while an empty one is stored.
        if (closed || eventId <= 0L || translation == null) return;
        store.updateTranslation(key(eventId), translation, finalTranslation,
                new ConversationHistoryStore.Callback<ConversationHistoryStore.Entry>() {
                    @Override public void onResult(ConversationHistoryStore.Entry value) {
                        requestArchiveSync();
                    }
                });
    }

    /**
     * Discards the entry of a rejected event; on success the owner hears about the visibility
     * change and an archive sync is requested.
     */
    public void discarded(long eventId) {
        if (closed || eventId <= 0L) return;
        store.discardEntry(key(eventId), new ConversationHistoryStore.Callback<Boolean>() {
            @Override public void onResult(Boolean value) {
                if (closed) return;
                if (visibilityChanged != null) visibilityChanged.run();
                requestArchiveSync();
            }
        });
    }

    /**
     * Entry id used in the store: session "s1" and event 42 give "s1:42".
     */
    private String key(long eventId) { return sessionId + ":" + eventId; }

    /**
     * A final translation_requested records the original as an interim source without translation;
     * translation_final and translation_reviewed store a final translation; asr_rejected discards
     * the entry; other types are ignored. payload must not be null for the first branch.
     */
    public void observe(String type, long eventId, Map<String, Object> payload) {
        if (closed || eventId <= 0L) return;
        if ("translation_requested".equals(type)
                && Boolean.TRUE.equals(payload.get("isFinal"))) {
            source(eventId, string(payload.get("sourceLanguage")),
                    string(payload.get("original")), null, "",
                    System.currentTimeMillis(), false);
        } else if ("translation_final".equals(type)
                || "translation_reviewed".equals(type)) {
            // A missing or non-string translation becomes an empty final translation through
            // string().
            translation(eventId, string(payload.get("translation")), true);
        } else if ("asr_rejected".equals(type)) {
            discarded(eventId);
        }
    }

    /**
     * Anything that is not a String, null included, becomes an empty string.
     */
    private static String string(Object value) {
        return value instanceof String ? (String) value : "";
    }


    /**
     * One control with several outcomes: busy shows a notice; recording asks the listener to stop
     * (which ends through finishMeeting); a running summary opens its detail page; otherwise a
     * meeting starts in the UI language captured now, with changingMeeting set so a second tap
     * during the store call only gets the busy notice.
     */
    public void toggleMeeting() {
        if (closed) return;
        if (isChangingMeeting()) { notice(ui("\u6b63\u5728\u51c6\u5907AI\u5bf9\u8bdd\u8bb0\u5f55\uff0c\u8bf7\u7a0d\u5019", "\u041f\u043e\u0434\u043e\u0436\u0434\u0438\u0442\u0435, \u0433\u043e\u0442\u043e\u0432\u0438\u043c \u0437\u0430\u043f\u0438\u0441\u044c.")); return; }
        if (isRecording()) { listener.onStopRequested(); return; }
        if (!generatingId.isEmpty()) { openMeeting(generatingId); return; }
        changingMeeting = true;
        publish();
        String uiLanguageSnapshot = uiLanguage;
        store.startMeeting(uiLanguageSnapshot, new ConversationHistoryStore.Callback<ConversationHistoryStore.Meeting>() {
            @Override public void onResult(ConversationHistoryStore.Meeting meeting) {
                if (closed) return;
                activeMeeting = meeting;
                changingMeeting = false;
                publish();
                notice(ui("AI\u5bf9\u8bdd\u8bb0\u5f55\u5df2\u5f00\u542f\uff0c\u8bed\u97f3\u548c\u6253\u5b57\u5bf9\u8bdd\u4f1a\u4e00\u8d77\u4fdd\u5b58", "\u0417\u0430\u043f\u0438\u0441\u044c \u043d\u0430\u0447\u0430\u043b\u0430\u0441\u044c. \u0413\u043e\u043b\u043e\u0441\u043e\u0432\u044b\u0435 \u0438 \u0442\u0435\u043a\u0441\u0442\u043e\u0432\u044b\u0435 \u0440\u0435\u043f\u043b\u0438\u043a\u0438 \u0441\u043e\u0445\u0440\u0430\u043d\u044f\u044e\u0442\u0441\u044f."));
                refreshVisible();
            }
            @Override public void onError(String error) {
                if (closed) return;
                changingMeeting = false;
                publish();
                notice(storageError(error));
            }
        });
    }

    /**
     * boundarySaved runs on every path, including the early return and after closing, so the
     * caller can continue once the boundary is stored or given up.
     */
    public void finishMeeting(Runnable boundarySaved) {
        if (closed || !isRecording() || changingMeeting) { if (boundarySaved != null) boundarySaved.run(); return; }
        String id = activeMeeting.id;
        changingMeeting = true;
        publish();
        store.endMeeting(id, new ConversationHistoryStore.Callback<ConversationHistoryStore.Meeting>() {
            @Override public void onResult(ConversationHistoryStore.Meeting meeting) {
                if (boundarySaved != null) boundarySaved.run();
                if (closed) return;
                // activeMeeting is cleared only after the store confirms; on error the meeting
                // stays active and recording continues to be reported.
                activeMeeting = null; changingMeeting = false; publish(); refreshVisible();
            }
            @Override public void onError(String error) {
                if (boundarySaved != null) boundarySaved.run();
                if (closed) return;
                changingMeeting = false; publish(); notice(storageError(error));
            }
        });
    }

    /**
     * Loads the meeting, checks that it ended and has entries, builds segments, marks it pending
     * at the current source revision, builds a snapshot, sends the request and archives the
     * result. Each stage first calls owns(id, owner), so an endpoint change, cancellation,
     * deletion or close in between stops the run.
     */
    private void generate(String id) {
        if (closed || switchingLanguage) return;
        // Saved conversations are not analysed while a recording runs.
        if (isRecording()) { notice(ui("\u8bf7\u5148\u7ed3\u675f\u5f53\u524d\u8bb0\u5f55\uff0c\u518d\u91cd\u65b0\u5206\u6790\u5df2\u4fdd\u5b58\u7684\u5bf9\u8bdd", "\u0421\u043d\u0430\u0447\u0430\u043b\u0430 \u0437\u0430\u0432\u0435\u0440\u0448\u0438\u0442\u0435 \u0442\u0435\u043a\u0443\u0449\u0443\u044e \u0437\u0430\u043f\u0438\u0441\u044c.")); return; }
        if (research.isSearching(id)) { notice(ui("\u8bf7\u7b49\u8054\u7f51\u5206\u6790\u5b8c\u6210\uff0c\u518d\u91cd\u65b0\u751f\u6210\u603b\u7ed3", "\u0414\u043e\u0436\u0434\u0438\u0442\u0435\u0441\u044c \u0437\u0430\u0432\u0435\u0440\u0448\u0435\u043d\u0438\u044f \u043f\u043e\u0438\u0441\u043a\u0430, \u043f\u0440\u0435\u0436\u0434\u0435 \u0447\u0435\u043c \u043e\u0431\u043d\u043e\u0432\u0438\u0442\u044c \u0438\u0442\u043e\u0433\u0438.")); return; }
        // Without a client the summary is marked failed in storage, so the detail page shows the
        // retry hint.
        if (client == null) {
            store.markSummaryFailed(id, "\u8bf7\u5148\u6fc0\u6d3b\u5728\u7ebf\u7ffb\u8bd1\u670d\u52a1\uff0c\u518d\u751f\u6210\u603b\u7ed3", null);
            refreshVisible();
            notice(ui("\u539f\u59cb\u5bf9\u8bdd\u5df2\u4fdd\u5b58\uff0c\u8fde\u63a5\u7ffb\u8bd1\u670d\u52a1\u540e\u53ef\u91cd\u65b0\u751f\u6210\u603b\u7ed3", "\u0420\u0430\u0437\u0433\u043e\u0432\u043e\u0440 \u0441\u043e\u0445\u0440\u0430\u043d\u0451\u043d. \u041f\u043e\u0434\u043a\u043b\u044e\u0447\u0438\u0442\u0435 \u043f\u0435\u0440\u0435\u0432\u043e\u0434, \u0447\u0442\u043e\u0431\u044b \u043f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u044c \u043f\u043e\u043f\u044b\u0442\u043a\u0443."));
            return;
        }
        if (!generatingId.isEmpty()) { notice(ui("\u6b63\u5728\u751f\u6210\u4e0a\u4e00\u4efd\u603b\u7ed3\uff0c\u8bf7\u7a0d\u5019", "\u041f\u043e\u0434\u043e\u0436\u0434\u0438\u0442\u0435, \u0433\u043e\u0442\u043e\u0432\u0438\u043c \u043f\u0440\u0435\u0434\u044b\u0434\u0443\u0449\u0438\u0435 \u0438\u0442\u043e\u0433\u0438.")); return; }
        // generatingId together with the incremented summaryGeneration forms the token that owns()
        // checks.
        generatingId = id;
        long owner = ++summaryGeneration;
        publish();
        store.loadMeetingForSummary(id, new ConversationHistoryStore.Callback<ConversationHistoryStore.Detail>() {
            @Override public void onResult(ConversationHistoryStore.Detail detail) {
                if (!owns(id, owner)) return;
                // Guards again on the loaded data, because the meeting may have been restarted or
                // emptied after the button was drawn.
                if (detail.meeting == null || detail.meeting.isActive()) { failed(id, owner, "\u8bf7\u5148\u7ed3\u675f\u5bf9\u8bdd\u8bb0\u5f55\u518d\u751f\u6210\u603b\u7ed3"); return; }
                if (detail.entries.isEmpty()) { failed(id, owner, "\u8fd9\u6b21\u6ca1\u6709\u5df2\u8bc6\u522b\u7684\u5bf9\u8bdd\uff0c\u8bf7\u5148\u5f00\u542f\u6536\u97f3\u6216\u4f7f\u7528\u6253\u5b57\u7ffb\u8bd1"); return; }
                JSONArray segments;
                // Segment building failing means the conversation cannot be sent in one request;
                // the run fails while the entries stay stored.
                try { segments = ConversationHistoryStore.summarySegments(detail); }
                catch (Exception e) { failed(id, owner, "\u5bf9\u8bdd\u5185\u5bb9\u8d85\u51fa\u5355\u6b21\u603b\u7ed3\u8303\u56f4\uff0c\u5168\u90e8\u539f\u59cb\u5bf9\u8bdd\u5df2\u4fdd\u7559"); return; }
                // The revision read here is both marked pending and passed to the archive, so the
                // saved summary matches the entries that were sent.
                long sourceRevision = detail.meeting.sourceRevision;
                store.markSummaryPending(id, sourceRevision, new ConversationHistoryStore.Callback<ConversationHistoryStore.Meeting>() {
                    @Override public void onResult(ConversationHistoryStore.Meeting meeting) {
                        if (!owns(id, owner)) return;
                        refreshVisible();
                        JSONArray snapshot;
                        try { snapshot = ConversationHistoryStore.summarySnapshot(detail); }
                        catch (Exception e) { failed(id, owner, "\u603b\u7ed3\u539f\u8bdd\u5feb\u7167\u4e0d\u53ef\u7528"); return; }
                        // resumeSummary passes a partial summary of the same meeting and language
                        // so only unfinished chapters are redone; request returning false means
                        // nothing was queued, which fails the run.
                        if (client == null || !client.request(id, meeting.language, segments, snapshot, resumeSummary(detail.meeting.summaryJson, id, meeting.language), new MeetingSummaryClient.Listener() {
                            @Override public void onResult(String ignored, JSONObject result) {
                                store.archiveSummaryResult(detail, result, sourceRevision, new ConversationHistoryStore.Callback<ConversationHistoryStore.SummaryArchive>() {
                                    @Override public void onResult(ConversationHistoryStore.SummaryArchive archive) {
                                        // Sync is kicked even when this run no longer owns the
                                        // meeting, because the archive was still written.
                                        if (summarySync != null && !closed) summarySync.kick(false);
                                        if (!owns(id, owner)) return;
                                        generatingId = ""; publish(); refreshVisible();
                                        // The notice follows the archive's completion status; for
                                        // a complete one the language follows the archive, not the
                                        // UI, and the text depends on whether sync is running.
                                        notice("partial".equals(archive.completionStatus) ? ui("\u5df2\u5b8c\u6210\u7684\u7ae0\u8282\u5df2\u4fdd\u5b58\uff0c\u53ef\u7ee7\u7eed\u5b8c\u6210\u5269\u4f59\u90e8\u5206", "\u0413\u043e\u0442\u043e\u0432\u044b\u0435 \u0433\u043b\u0430\u0432\u044b \u0441\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u044b. \u041c\u043e\u0436\u043d\u043e \u0437\u0430\u0432\u0435\u0440\u0448\u0438\u0442\u044c \u043e\u0441\u0442\u0430\u0432\u0448\u0438\u0435\u0441\u044f \u0447\u0430\u0441\u0442\u0438.")
                                                : "degraded".equals(archive.completionStatus) ? ui("\u539f\u8bdd\u5df2\u4fdd\u5b58\uff0c\u6838\u5bf9\u672a\u5b8c\u6210\uff0c\u53ef\u91cd\u65b0\u6838\u5bf9", "\u0420\u0435\u043f\u043b\u0438\u043a\u0438 \u0441\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u044b. \u041f\u0440\u043e\u0432\u0435\u0440\u043a\u0430 \u043d\u0435 \u0437\u0430\u0432\u0435\u0440\u0448\u0435\u043d\u0430 \u2014 \u043f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u0435 \u0435\u0451.")
                                                : tr("ru".equals(archive.language),
                                                summarySync == null ? "\u603b\u7ed3\u5df2\u4fdd\u5b58\u5728\u672c\u673a\uff0c\u767b\u5f55\u540e\u540c\u6b65\u5230\u8d26\u6237" : "\u603b\u7ed3\u5df2\u4fdd\u5b58\u5728\u672c\u673a\uff0c\u6b63\u5728\u540c\u6b65\u5230\u8d26\u6237",
                                                summarySync == null ? "\u0418\u0442\u043e\u0433\u0438 \u0441\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u044b \u043d\u0430 \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u0435. \u0412\u043e\u0439\u0434\u0438\u0442\u0435 \u0434\u043b\u044f \u0441\u0438\u043d\u0445\u0440\u043e\u043d\u0438\u0437\u0430\u0446\u0438\u0438." : "\u0418\u0442\u043e\u0433\u0438 \u0441\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u044b \u043d\u0430 \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u0435. \u0421\u0438\u043d\u0445\u0440\u043e\u043d\u0438\u0437\u0438\u0440\u0443\u0435\u043c \u0441 \u0430\u043a\u043a\u0430\u0443\u043d\u0442\u043e\u043c."));
                                    }
                                    @Override public void onError(String error) { failed(id, owner, error); }
                                });
                            }
                            @Override public void onIssue(String ignored, String message, String optionsJson) { failed(id, owner, message); }
                        })) failed(id, owner, "\u603b\u7ed3\u670d\u52a1\u6b63\u5728\u5904\u7406\u4e2d\uff0c\u53ef\u7a0d\u540e\u91cd\u8bd5");
                    }
                    @Override public void onError(String error) { failed(id, owner, error); }
                });
            }
            @Override public void onError(String error) { failed(id, owner, error); }
        });
    }

    /**
     * A run is still current only while the controller is open, its meeting id is generatingId and
     * no newer generation started.
     */
    private boolean owns(String id, long owner) {
        return !closed && id.equals(generatingId) && summaryGeneration == owner;
    }

    /**
     * Clears generatingId and publishes before the store write, so the UI stops showing progress
     * even if marking the failure fails.
     */
    private void failed(String id, long owner, String message) {
        if (!owns(id, owner)) return;
        generatingId = "";
        publish();
        store.markSummaryFailed(id, message, new ConversationHistoryStore.Callback<ConversationHistoryStore.Meeting>() {
            @Override public void onResult(ConversationHistoryStore.Meeting meeting) {
                if (!closed) refreshVisible();
            }
            @Override public void onError(String error) {
                if (!closed) notice(storageError(error));
            }
        });
        notice(storageError(message));
    }

    /**
     * The second flag is true while a summary runs or a meeting starts or ends.
     */
    private void publish() { if (!closed) listener.onState(isRecording(), !generatingId.isEmpty() || changingMeeting); }

    /**
     * Notices are dropped when closed, in the background or while the host is finishing.
     */
    private void notice(String text) {
        if (closed || !foreground || host.isFinishing()) return;
        AppNotice.show(host, text);
    }

    /**
     * Switches the meeting's summary language and is refused while anything else is busy. On
     * success an ended meeting without a summary in the new language starts generating at once;
     * the busy notice uses the meeting's current language.
     */
    private void selectSummaryLanguage(ConversationHistoryStore.Meeting meeting, String language) {
        if (closed || language.equals(meeting.language) || switchingLanguage) return;
        boolean ru = "ru".equals(meeting.language);
        if (changingMeeting || !generatingId.isEmpty() || research.isSearching(meeting.id)) {
            notice(tr(ru, "\u5f53\u524d\u5206\u6790\u5b8c\u6210\u540e\u53ef\u5207\u6362\u603b\u7ed3\u8bed\u8a00", "\u041f\u0435\u0440\u0435\u043a\u043b\u044e\u0447\u0438\u0442\u044c \u044f\u0437\u044b\u043a \u043c\u043e\u0436\u043d\u043e \u043f\u043e\u0441\u043b\u0435 \u0437\u0430\u0432\u0435\u0440\u0448\u0435\u043d\u0438\u044f \u0430\u043d\u0430\u043b\u0438\u0437\u0430."));
            return;
        }
        switchingLanguage = true;
        store.selectSummaryLanguage(meeting.id, language, new ConversationHistoryStore.Callback<ConversationHistoryStore.Meeting>() {
            @Override public void onResult(ConversationHistoryStore.Meeting updated) {
                // The flag is cleared before the closed check so it cannot stay set.
                switchingLanguage = false;
                if (closed) return;
                // Keeps the recording meeting in step with the updated record.
                if (activeMeeting != null && activeMeeting.id.equals(updated.id)) activeMeeting = updated;
                refreshVisible();
                if (!updated.isActive() && updated.summaryJson.isEmpty()) generate(updated.id);
            }
            @Override public void onError(String error) {
                switchingLanguage = false;
                if (!closed) notice(tr(ru, error, "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u0435\u0440\u0435\u043a\u043b\u044e\u0447\u0438\u0442\u044c \u044f\u0437\u044b\u043a \u0438\u0442\u043e\u0433\u043e\u0432."));
            }
        });
    }

    /**
     * Opening from the user allows three automatic titles and one sync kick after the first page
     * renders.
     */
    public void showHistory() {
        if (closed) return;
        titleBudget = 3; openingSyncPending = true; ensureDialog(); showList(0);
    }

    /**
     * Opens a stopped realtime group's detail when the id is a lowercase UUID and the group has
     * entries. completion gets true only after the page is shown; an invalid id, a closed or
     * hidden host, a refused allowed check, an empty group or an error give false.
     */
    void openStoppedRealtimeGroup(String groupId, BooleanSupplier allowed, Consumer<Boolean> completion) {
        if (closed || groupId == null
                || !groupId.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")) {
            completion.accept(false);
            return;
        }
        // History id form for conversation groups, the same prefix that confirmHistoryDeletion
        // strips.
        String historyId = "group:" + groupId;
        // Loading one entry is enough to test that the group exists and is not empty.
        store.load(historyId, 0, 1, new ConversationHistoryStore.Callback<ConversationHistoryStore.Detail>() {
            @Override public void onResult(ConversationHistoryStore.Detail detail) {
                if (closed || !foreground || host.isFinishing() || !allowed.getAsBoolean()
                        || detail == null || detail.totalEntries <= 0
                        || !historyId.equals(detail.session.id)) {
                    completion.accept(false);
                    return;
                }
                // Opened from a stopped group, only one automatic title is allowed and no opening
                // sync runs.
                titleBudget = 1;
                openingSyncPending = false;
                ensureDialog();
                showDetail(historyId, 0);
                completion.accept(true);
            }

            @Override public void onError(String error) {
                if (!closed && foreground && allowed.getAsBoolean()) notice(storageError(error));
                completion.accept(false);
            }
        });
    }

    /**
     * The setters only store the runnables; each may be null, in which case that notification is
     * skipped.
     */
    void setVisibilityChangedListener(Runnable listener) { visibilityChanged = listener; }
    void setPhotoHistorySyncListener(Runnable listener) { photoHistorySyncRequested = listener; }
    void setArchiveSyncRequested(Runnable listener) { archiveSyncRequested = listener; }

    /**
     * Archive syncs are requested only while open and when a runnable is set.
     */
    private void requestArchiveSync() { if (!closed && archiveSyncRequested != null) archiveSyncRequested.run(); }

    /**
     * Only a real change of state redraws, and only on the list page, where the sync lines appear.
     */
    void setPhotoHistorySyncState(boolean syncing, boolean waiting) {
        if (closed) return;
        boolean changed = photoHistorySyncing != syncing
                || photoHistoryWaiting != waiting;
        photoHistorySyncing = syncing;
        photoHistoryWaiting = waiting;
        if (changed && dialog != null && dialog.isShowing()
                && visibleId.isEmpty()) {
            queueListRefresh();
        }
    }

    /**
     * On a photo detail page the full-screen viewer is closed and the page redrawn at the same
     * scroll, since the photo may have changed.
     */
    void onRemotePhotosChanged() {
        if (closed || dialog == null || !dialog.isShowing()) return;
        if (visibleId.isEmpty()) queueListRefresh();
        else if (visibleId.startsWith("photo:")) {
            if (photoHistoryDialog != null) photoHistoryDialog.dismiss();
            showDetail(visibleId, visibleOffset,
                    readingScroll == null ? 0 : readingScroll.getScrollY());
        }
    }

    /**
     * Same pattern as the photo state: a real change on the list page queues a redraw.
     */
    void setConversationHistorySyncState(boolean syncing,
                                         boolean waiting) {
        if (closed) return;
        boolean changed = conversationHistorySyncing != syncing
                || conversationHistoryWaiting != waiting;
        conversationHistorySyncing = syncing;
        conversationHistoryWaiting = waiting;
        if (changed && dialog != null && dialog.isShowing()
                && visibleId.isEmpty()) {
            queueListRefresh();
        }
    }

    /**
     * One-shot; it lets restored rows qualify for automatic titles and changes listState.
     */
    void onConversationHistoryRestored() {
        if (closed || conversationCloudRestored) return;
        conversationCloudRestored = true;
        if (dialog != null && dialog.isShowing() && visibleId.isEmpty()) {
            queueListRefresh();
        }
    }

    /**
     * Only conversation-backed detail pages (session: or cloud: ids) are redrawn; other pages stay
     * as they are.
     */
    void onRemoteConversationsChanged() {
        if (closed || dialog == null || !dialog.isShowing()) return;
        if (visibleId.isEmpty()) queueListRefresh();
        else if (visibleId.startsWith("session:")
                || visibleId.startsWith("cloud:")) {
            showDetail(visibleId, visibleOffset,
                    readingScroll == null ? 0 : readingScroll.getScrollY());
        }
    }

    /**
     * Visibility may remove what is on screen, so every secondary dialog closes and the list
     * reloads from the first page.
     */
    void onRemoteVisibilityChanged() {
        if (closed) return;
        if (mediaPanel != null) {
            mediaPanel.close();
            mediaPanel = null;
        }
        if (photoHistoryDialog != null) photoHistoryDialog.dismiss();
        if (evidenceDialog != null) evidenceDialog.dismiss();
        if (archiveDialog != null) archiveDialog.dismiss();
        if (deletionDialog != null) deletionDialog.dismiss();
        if (dialog != null && dialog.isShowing()) showList(0);
    }

    /**
     * For a history without a meeting: the store prepares one in the UI language. A meeting
     * prepared in another language goes through the language switch, otherwise generation may
     * start.
     */
    private void summarizeHistory(ConversationHistoryStore.SessionSummary s) {
        if (closed || preparingSummary) return;
        preparingSummary = true;
        refreshVisible();
        store.prepareHistorySummary(s.id, uiLanguage,
                new ConversationHistoryStore.Callback<ConversationHistoryStore.Meeting>() {
            // The flag is cleared before the closed and null checks so it cannot stay set.
            public void onResult(ConversationHistoryStore.Meeting m) {
                preparingSummary = false;
                if (closed || m == null) return;
                refreshVisible();
                if (!uiLanguage.equals(m.language)) {
                    selectSummaryLanguage(m, uiLanguage); return;
                }
                // Generate only when the summary is missing or incomplete and not already in progress.
                if (!m.id.equals(generatingId)
                        && (!"ready".equals(m.status)
                        || m.summaryJson.isEmpty()
                        || SummaryCompletionStatus.incompleteState(
                        SummaryCompletionStatus.state(m.summaryJson)))) {
                    // generate still checks its own guards (recording, research, client, another
                    // run).
                    generate(m.id);
                }
            }

            public void onError(String e) {
                preparingSummary = false;
                if (closed) return;
                refreshVisible();
                notice(storageError(e));
            }
        });
    }

    /**
     * Meeting detail ids use the form "meeting:<id>".
     */
    private void openMeeting(String id) {
        if (closed || !foreground || host.isFinishing()) return;
        ensureDialog();
        showDetail("meeting:" + id, 0);
    }

    /**
     * Builds the main dialog once. Its dismiss listener is the one place where page state is torn
     * down: views released, caches cleared, pageGeneration bumped so pending loads drop their
     * results, and the listener told unless the controller is closing.
     */
    private void ensureDialog() {
        if (dialog != null) return;
        LinearLayout page = readingPage();
        dialog = PreviewDialogStyle.createTall(host, page);
        LinearLayout header = new LinearLayout(host);
        header.setGravity(Gravity.CENTER_VERTICAL);
        // Back returns to the list page and scroll saved when the row was opened.
        back = PreviewDialogStyle.backButton(host,
                () -> showList(historyOffset, historyScroll));
        back.setContentDescription(ui("返回", "Назад"));
        header.addView(back, new LinearLayout.LayoutParams(
                dp(44.0F), dp(44.0F)));
        heading = text(ui("历史记录", "История"), 21, Color.rgb(23, 23, 23), true);
        heading.setSingleLine(true);
        heading.setEllipsize(TextUtils.TruncateAt.END);
        header.addView(heading, new LinearLayout.LayoutParams(0, -2, 1));
        // Dismissing runs the teardown listener below.
        closeButton = PreviewDialogStyle.closeButton(host, () -> dialog.dismiss());
        closeButton.setContentDescription(ui("关闭", "Закрыть"));
        header.addView(closeButton, new LinearLayout.LayoutParams(
                dp(44.0F), dp(44.0F)));
        page.addView(header, new LinearLayout.LayoutParams(
                -1, dp(52.0F)));
        content = column();
        readingScroll = readingScroll(page, content);
        dialog.setOnDismissListener(d -> {
            // Research is detached before views are dropped so it stops writing into them.
            research.detach();
            titleViews.clear();
            clearTitleQueue();
            if (evidenceDialog != null) evidenceDialog.dismiss();
            if (archiveDialog != null) archiveDialog.dismiss();
            dialog = null;
            content = null;
            readingScroll = null;
            heading = null;
            back = null;
            closeButton = null;
            clearMediaRows();
            clearListMetadata();
            visibleSummaryButton = null;
            visibleId = "";
            historyOffset = 0;
            historyScroll = 0;
            // -1 hides the count until the next first page loads.
            historyTotalCount = -1;
            renderedListState = "";
            listRefreshQueued = false;
            openingSyncPending = false;
            // Invalidates every load still pending against this dialog.
            pageGeneration++;
            if (!closed) listener.onDialogClosed();
        });
        PreviewDialogStyle.showTall(dialog);
        PreviewDialogStyle.tallBody(dialog, page);
    }

    // True while the dialog is open and the given page load is still the current one.
    private boolean page(long token) {
        // Also false after close, since closed is checked first.
        return !closed && dialog != null && dialog.isShowing()
                && token == pageGeneration;
    }

    /**
     * List pages opened this way start at the top.
     */
    private void showList(int offset) { showList(offset, 0); }

    private void showList(final int offset, final int restoreY) {
        if (dialog == null) return;
        // The same list page is already shown, so its rows can be kept while reloading.
        final boolean scrollOnly = visibleId.isEmpty() && visibleOffset == offset
                && !listRows.isEmpty();
        // Leaving a detail page: research is detached and detail state reset before the async load
        // starts.
        research.detach();
        visibleSummaryButton = null;
        visibleMeetingId = "";
        visibleId = "";
        visibleOffset = offset;
        setHistoryHeading();
        back.setVisibility(View.GONE);
        heading.setPadding(0, 0, dp(8), 0);
        closeButton.setContentDescription(ui("关闭", "Закрыть"));
        // A new token makes any earlier list or detail load stale.
        final long token = ++pageGeneration;
        // A full reload clears old rows and shows a loading line; a scroll-only reload leaves rows
        // on screen to avoid a flash.
        if (!scrollOnly) {
            titleViews.clear();
            clearMediaRows();
            clearListMetadata();
            content.removeAllViews();
            content.addView(text(ui("正在读取…", "Загрузка…"),
                    14, Color.rgb(98, 98, 98), false));
        }
        // Pages hold 60 rows, the same step as SUCCESS_PAGE.
        store.listHistoryPage(offset, 60,
                new ConversationHistoryStore.Callback<
                        ConversationHistoryStore.HistoryPage>() {
            public void onResult(ConversationHistoryStore.HistoryPage result) {
                if (!page(token)) return;
                final List<ConversationHistoryStore.SessionSummary> rows = result.rows;
                historyTotalCount = result.totalCount;
                setHistoryHeading();
                // An offset past the end, as after deletions, jumps to the last page: with 125
                // rows, (124 / 60) * 60 = 120.
                if (offset > 0 && rows.isEmpty()
                        && result.totalCount > 0) {
                    int last = ((result.totalCount - 1) / 60)
                            * 60;
                    showList(last);
                    return;
                }
                String state = listState(offset);
                // Same page, same header state and identical rows: only scopes reload, the scroll
                // is restored and the opening sync may start.
                if (scrollOnly && listScopesReady
                        && state.equals(renderedListState)
                        && sameListRows(rows)) {
                    loadListScopes(rows);
                    restoreScroll(token, restoreY);
                    startOpeningSync();
                    return;
                }
                titleViews.clear();
                clearMediaRows();
                clearListMetadata();
                content.removeAllViews();
                renderedListState = state;
                // Sync state lines come before the rows, conversation history first, then photos.
                if (conversationHistorySyncing || conversationHistoryWaiting) {
                    content.addView(text(conversationHistorySyncing
                                    ? ui("正在恢复对话历史…",
                                    "Восстанавливаем историю разговоров…")
                                    : ui("对话历史等待同步，联网后会继续。",
                                    "История разговоров ожидает подключения к сети."),
                            12, Color.rgb(98, 98, 98), false), spacing(-1, 0, 6, 8));
                }
                if (photoHistorySyncing || photoHistoryWaiting) {
                    content.addView(text(photoHistorySyncing
                                    ? ui("正在同步照片历史…",
                                    "Синхронизация истории фото…")
                                    : ui("照片历史等待同步，联网后会继续。",
                                    "История фото ожидает подключения к сети."),
                            12, Color.rgb(98, 98, 98), false), spacing(-1, 0, 6, 8));
                }
                // The empty-state title and note follow the sync flags, with conversation restore
                // taking precedence over photo restore.
                if (rows.isEmpty()) {
                    LinearLayout empty = column();
                    empty.setGravity(Gravity.CENTER);
                    TextView title = text(conversationHistorySyncing
                                    ? ui("正在恢复对话历史",
                                    "Восстанавливаем разговоры")
                                    : photoHistorySyncing
                                    ? ui("正在恢复照片与译文",
                                    "Восстанавливаем фото и переводы")
                                    : ui("还没有历史记录",
                                    "История пока пуста"),
                            18, Color.rgb(23, 23, 23), true);
                    title.setGravity(Gravity.CENTER);
                    TextView note = text(conversationHistorySyncing || conversationHistoryWaiting
                                    ? ui("登录同一账号后，会自动恢复已同步的对话、原声和照片。",
                                    "После входа в тот же аккаунт восстановятся сохранённые разговоры, аудио и фото.")
                                    : photoHistorySyncing || photoHistoryWaiting
                                    ? ui("登录同一账号后，会自动恢复已同步的照片历史。",
                                    "История фото восстановится после входа в тот же аккаунт.")
                                    : ui("照片与翻译会自动保存在这里。",
                                    "Фото и переводы будут сохраняться здесь."),
                            14, Color.rgb(98, 98, 98), false);
                    note.setGravity(Gravity.CENTER);
                    empty.addView(title, spacing(-2, 0, 0, 8));
                    empty.addView(note);
                    content.addView(empty, spacing(-1, 0, 56, 40));
                }
                // Rows are drawn in batches from the first row on.
                appendHistoryPage(result, offset, restoreY, token, 0);
            }

            public void onError(String e) {
                if (!page(token)) return;
                titleViews.clear();
                clearListMetadata();
                renderedListState = "";
                // The retry reloads the same offset from the top.
                showPageError(token, e, () -> showList(offset));
                startOpeningSync();
            }
        });
    }
    /**
     * Step of the newer and older buttons; equal to the 60-row page size used by listHistoryPage.
     */
    private static final int SUCCESS_PAGE = 60;

    /**
     * Maximum number of full media metadata loads running at once.
     */
    private static final int METADATA_PREFETCH_LANGUAGES = 2;

    /**
     * Draws rows start to end of one page; further batches are posted until all rows exist. Then
     * scopes and titles start loading and the paging buttons, any store error line and the opening
     * sync follow.
     */
    private void appendHistoryPage(ConversationHistoryStore.HistoryPage page, int offset,
            int restoreScroll, long generation, int start) {
        if (!page(generation)) return;
        List<SessionSummary> rows = page.rows;
        // Without a scroll position to restore, rows are added in chunks of 12 per animation frame.
        int end = restoreScroll <= 0 ? Math.min(rows.size(), start + 12) : rows.size();
        // Rows are drawn with the page offset so a tap can save it for the back button.
        historyRows(rows.subList(start, end), offset);

        // Scroll is restored once, after the first batch.
        if (start == 0) restoreScroll(generation, restoreScroll);
        if (end < rows.size()) {
            Runnable next = () -> appendHistoryPage(page, offset, restoreScroll, generation, end);
            // The first continuation waits one extra frame so the first batch can lay out first.
            // For 30 rows without a restore: rows 0 to 12 now, 12 to 24 two frames later, 24 to 30
            // on the next frame.
            if (start == 0) {
                content.postOnAnimation(() -> {
                    if (page(generation)) content.postOnAnimation(next);
                });
            } else content.postOnAnimation(next);
            return;
        }
        // Scopes and titles load only after every row view exists, since both write into row
        // views.
        if (!rows.isEmpty()) {
            loadListScopes(rows);
            runNextTitle();
        }
        LinearLayout actions = actions();
        // Newer records step back by 60 but never below 0.
        if (offset > 0) addAction(actions, button(
                ui("较新的记录", "Более новые записи"),
                () -> showList(Math.max(0, offset - SUCCESS_PAGE))));
        if (page.hasMore) addAction(actions, button(
                ui("更早的记录", "Более ранние записи"),
                () -> showList(offset + SUCCESS_PAGE)));
        if (actions.getChildCount() > 0) content.addView(actions, spacing(-1, 0, 18, 0));
        // The store's last error, if any, is shown under the list.
        if (!store.getLastError().isEmpty()) content.addView(text(
                storageError(store.getLastError()), 12, 0xff9a4c3b, false));
        startOpeningSync();
    }

    /**
     * Heading with the total count once known; the Russian variant adds no unit.
     */
    private void setHistoryHeading() {
        if (heading != null) heading.setText((ui("历史记录", "История"))
                + (historyTotalCount >= 0 ? " · " + historyTotalCount + ui("条", "") : ""));
    }

    /**
     * Everything besides rows that changes the list's header lines; equal strings mean those lines
     * need no redraw.
     */
    private String listState(int offset) {
        return offset + ":" + historyTotalCount + ":" + uiLanguage + ":"
                + conversationCloudRestored + ":" + conversationHistorySyncing + ":"
                + conversationHistoryWaiting + ":"
                + photoHistorySyncing + ":" + photoHistoryWaiting + ":"
                + store.getLastError();
    }

    /**
     * Compares in order against the rows drawn last; any differing visible field or a different
     * count forces a full redraw.
     */
    private boolean sameListRows(List<SessionSummary> rows) {
        if (rows.size() != listRows.size()) return false;
        Iterator<SessionSummary> current = listRows.values().iterator();
        for (SessionSummary next : rows) {
            SessionSummary old = current.next();
            if (!next.id.equals(old.id)
                    || !next.kind.equals(old.kind)
                    || !next.title.equals(old.title)
                    || !next.status.equals(old.status)
                    || !next.language.equals(old.language)
                    || !next.meetingId.equals(old.meetingId)
                    || next.entryCount != old.entryCount
                    || next.sourceRevision != old.sourceRevision
                    || next.startedAt != old.startedAt
                    || next.endedAt != old.endedAt
                    || !next.titleZh.equals(old.titleZh)
                    || !next.titleRu.equals(old.titleRu)
                    || !next.previewZh.equals(old.previewZh)
                    || !next.previewRu.equals(old.previewRu)) return false;
        }
        return true;
    }

    /**
     * Coalesces refreshes into one reload 32 ms later. The captured dialog guards against the
     * dialog being dismissed and rebuilt in between; dismissal already reset the flag in that
     * case.
     */
    private void queueListRefresh() {
        if (closed || dialog == null || content == null || !dialog.isShowing()
                || !visibleId.isEmpty() || listRefreshQueued) return;
        listRefreshQueued = true;
        Dialog map = dialog;
        content.postDelayed(() -> {
            if (dialog != map) return;
            listRefreshQueued = false;
            if (!closed && dialog.isShowing() && visibleId.isEmpty()) {
                showList(visibleOffset, readingScroll != null ? readingScroll.getScrollY() : 0);
            }
        }, 32);
    }

    /**
     * Runs once per opening. Posting delays the sync kick until the current rendering has
     * finished.
     */
    private void startOpeningSync() {
        if (!openingSyncPending || closed || dialog == null || content == null) return;
        openingSyncPending = false;
        Dialog activeDialog = dialog;
        content.post(() -> {
            if (closed || dialog != activeDialog || !dialog.isShowing()) return;
            if (summarySync != null) summarySync.kick(true);
            if (photoHistorySyncRequested != null) photoHistorySyncRequested.run();
        });
    }

    /**
     * Builds one view per row, registers it in the maps that metadata rendering and title updates
     * use, starts thumbnail loads for photo rows and queues automatic titles.
     */
    private void historyRows(List<SessionSummary> sessions, int offset) {
        for (SessionSummary row : sessions) {
            LinearLayout item = column();
            int v = dp(15);
            item.setPadding(dp(1), v, dp(1), v);
            item.setMinimumHeight(dp(72));
            item.setFocusable(true);
            item.setBackground(touch(0xffffffff, 0, 0));

            TextView title = text(historyTitle(row), 16, 0xff171717, true);
            title.setMaxLines(2);
            title.setEllipsize(TextUtils.TruncateAt.END);
            item.addView(title);
            // Registered so runNextTitle can replace the title in place.
            titleViews.put(row.id, title);

            TextView meta = text("", 12, 0xff626262, false);
            meta.setLineSpacing(dp(4), 1);
            LinearLayout bottom = actions(); bottom.setGravity(Gravity.BOTTOM);
            bottom.addView(meta, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            bottom.addView(deleteButton(ui("删除这条历史", "Удалить запись"),
                    () -> confirmHistoryDeletion(row)),
                    new LinearLayout.LayoutParams(dp(28), dp(28)));
            item.addView(bottom, spacing(-1, 0, 4, 0));
            listRows.put(row.id, row);
            listMetadataViews.put(row.id, meta);
            // The first metadata line is drawn now with whatever scope data is already there.
            renderListMetadata(row.id);

            // Saves the page and scroll so back returns to this spot.
            item.setOnClickListener(v2 -> {
                historyOffset = offset;
                historyScroll = readingScroll.getScrollY();
                showDetail(row.id, 0);
            });
            content.addView(item, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            rule(content, 0);
            if (row.isPhoto()) {
                // Captured so a thumbnail arriving after the list was cleared is ignored.
                long owner = metadataGeneration;
                store.loadPhotoTranslation(row.id, new ConversationHistoryStore.Callback<ConversationHistoryStore.PhotoTranslation>() {
                    @Override public void onResult(ConversationHistoryStore.PhotoTranslation photo) {
                        if (photo == null || closed || owner != metadataGeneration) return;
                        PhotoHistoryViewer.listThumbnail(photo.jpegFile, bitmap -> {
                            // A stale bitmap is recycled here because nothing else will hold it.
                            if (closed || owner != metadataGeneration) {
                                if (bitmap != null) bitmap.recycle();
                                return;
                            }
                            if (bitmap != null) {
                                photoListThumbnails.put(row.id, bitmap);
                                renderListMetadata(row.id);
                            }
                        });
                    }
                });
            }
            // Queue an automatic title for untitled rows that are not archived, not waiting on a
            // cloud restore and not within a retry delay.
            String titleKey = row.id + ":" + row.sourceRevision;
            Long retryAt = titleRetryAt.get(titleKey);
            if (!"archive".equals(row.kind)
                    && (!"restored".equals(row.status)
                        || (conversationCloudRestored && !conversationHistorySyncing
                            && !conversationHistoryWaiting))
                    && !row.isPhoto() && titleBudget > 0 && titleClient != null
                    && !row.hasGeneratedTitle()
                    && !row.hasSavedTitle(uiLanguage) && !titleAttempts.contains(titleKey)
                    && (retryAt == null || retryAt <= System.currentTimeMillis())) {
                // The key is id:sourceRevision, so a row whose content changed gets a new attempt
                // even after an earlier one.
                titleAttempts.add(titleKey);
                titleQueue.add(row);
            }
        }
    }

    /**
     * Loads media scopes for non-photo rows. When the result still belongs to this page and
     * generation and the list is visible, scopes are merged, every line redrawn, and each media
     * session id queued once: cached metadata is read right away and the full load goes through
     * the queue.
     */
    private void loadListScopes(List<SessionSummary> sessions) {
        long owner = metadataGeneration;
        long loadPage = pageGeneration;
        ArrayList<String> meetingIds = new ArrayList<>();
        // Photo rows have no media scope.
        for (SessionSummary session : sessions) if (!session.isPhoto()) meetingIds.add(session.id);
        store.loadMediaScopes(meetingIds, new ConversationHistoryStore.Callback<Map<String, ConversationHistoryStore.MediaScope>>() {
            @Override public void onResult(Map<String, ConversationHistoryStore.MediaScope> scopes) {
                if (closed || owner != metadataGeneration || !page(loadPage) || !visibleId.isEmpty()) return;
                listMediaScopes.putAll(scopes);
                listScopesReady = true;
                refreshListMetadata();
                if (media == null) return;
                for (ConversationHistoryStore.MediaScope scope : scopes.values())
                    for (String sessionId : scope.entriesBySession.keySet())
                        if (metadataRequested.add(sessionId)) {
                            TranslationMediaClient expected = media;
                            // Cached metadata redraws only the rows that include this session.
                            expected.loadCachedMetadata(sessionId, () -> {
                                if (closed || owner != metadataGeneration || media != expected) return;
                                refreshListMetadata(sessionId);
                            });
                            metadataQueue.add(sessionId);
                        }
                loadNextMetadata(owner);
            }
        });
    }

    /**
     * The generation bump invalidates pending thumbnails, scopes, metadata loads and flushes; the
     * in-flight count is left as it is.
     */
    private void clearListMetadata() {
        metadataGeneration++;
        metadataQueue.clear();
        metadataRequested.clear();
        metadataDirty.clear();
        metadataRefreshQueued = false;
        listScopesReady = false;
        listMetadataViews.clear();
        listRows.clear();
        listMediaScopes.clear();
        photoListThumbnails.clear();
    }

    /**
     * Keeps up to two loads running. Each finished load decrements the count when the client is
     * unchanged, redraws the affected rows when the generation is unchanged, and pulls the next id
     * under the current generation.
     */
    private void loadNextMetadata(long owner) {
        if (closed || owner != metadataGeneration || media == null || !visibleId.isEmpty()) return;
        while (metadataActive < METADATA_PREFETCH_LANGUAGES && !metadataQueue.isEmpty()) {
            String sessionId = metadataQueue.removeFirst();
            metadataActive++;
            TranslationMediaClient expected = media;
            expected.load(sessionId, new TranslationMediaClient.Reply() {
                private void finished() {
                    // A load from a replaced client neither decrements the new count nor pulls
                    // more work.
                    if (media != expected) return;
                    metadataActive = Math.max(0, metadataActive - 1);
                    if (closed) return;
                    if (owner == metadataGeneration) refreshListMetadata(sessionId);
                    loadNextMetadata(metadataGeneration);
                }

                @Override public void ready(JSONObject metadata) {
                    finished();
                }

                @Override public void failed(int status) {
                    finished();
                }
            });
        }
    }

    /**
     * Marks every drawn row for redraw.
     */
    private void refreshListMetadata() {
        metadataDirty.addAll(listMetadataViews.keySet());
        flushListMetadataSoon();
    }

    /**
     * Marks every row whose scope includes the given media session.
     */
    private void refreshListMetadata(String sessionId) {
        for (Map.Entry<String, ConversationHistoryStore.MediaScope> scope : listMediaScopes.entrySet()) {
            if (scope.getValue().entriesBySession.containsKey(sessionId)) metadataDirty.add(scope.getKey());
        }
        flushListMetadataSoon();
    }

    /**
     * Marks every row whose scope contains the entry; the inner break stops after the first
     * matching session of a scope.
     */
    private void refreshEntryListMetadata(String entryId) {
        for (Map.Entry<String, ConversationHistoryStore.MediaScope> scope : listMediaScopes.entrySet()) {
            for (Set<String> entries : scope.getValue().entriesBySession.values()) {
                if (entries.contains(entryId)) {
                    metadataDirty.add(scope.getKey());
                    break;
                }
            }
        }
        flushListMetadataSoon();
    }

    /**
     * Coalesces redraws into one pass 16 ms later. A generation change drops the pass;
     * clearListMetadata has already reset the flag then.
     */
    private void flushListMetadataSoon() {
        if (closed || content == null || !visibleId.isEmpty() || metadataRefreshQueued
                || metadataDirty.isEmpty()) return;
        metadataRefreshQueued = true;
        long owner = metadataGeneration;
        content.postDelayed(() -> {
            if (owner != metadataGeneration) return;
            metadataRefreshQueued = false;
            if (closed || content == null || !visibleId.isEmpty()) return;
            // The dirty set is copied and cleared before drawing, so ids marked during drawing
            // wait for the next flush.
            ArrayList<String> ids = new ArrayList<>(metadataDirty);
            metadataDirty.clear();
            for (String id : ids) renderListMetadata(id);
        }, 16);
    }

    /**
     * Builds the row's metadata line: date, entry count with unit, then a photo icon for photo
     * rows, media photo and marked counts once the media summary is complete, and the avatar when
     * the scope has a summary. Rows no longer registered are skipped.
     */
    private void renderListMetadata(String sessionId) {
        TextView meta = listMetadataViews.get(sessionId);
        SessionSummary row = listRows.get(sessionId);
        if (meta == null || row == null) return;
        StringBuilder stats = new StringBuilder()
                .append(date(row.startedAt)).append("  ·  ").append(row.entryCount)
                .append(ui(row.isPhoto() ? " 段" : " 句",
                        row.isPhoto() ? " фрагм." : " репл."));
        SpannableStringBuilder line = new SpannableStringBuilder(stats.toString());
        if (row.isPhoto()) {
            line.append("  ");
            Bitmap thumbnail = photoListThumbnails.get(sessionId);
            appendIcon(line, thumbnail == null
                    ? UiIcons.drawable("photo_library", 0xff626262)
                    : new EntryPhotoIcon(thumbnail), 12);
            // A photo row always shows a count of 1 after its icon.
            line.append("\u00a01");
        }
        ConversationHistoryStore.MediaScope scope = listMediaScopes.get(sessionId);
        if (media != null && scope != null) {
            TranslationMediaClient.Summary mediaSummary = media.summarize(scope);
            if (mediaSummary.complete) {
                if (mediaSummary.photoCount > 0) {
                    line.append("  ");
                    Bitmap thumbnail = mediaSummary.thumbnailEntry.isEmpty()
                            ? null : media.thumbnail(mediaSummary.thumbnailEntry);
                    appendIcon(line, thumbnail == null
                            ? round(0xffeeeeee, 0xffdddddd, 8)
                            : new EntryPhotoIcon(thumbnail), 12);
                    line.append("\u00a0").append(String.valueOf(mediaSummary.photoCount));
                }
                if (mediaSummary.markedCount > 0) {
                    line.append("  ");
                    appendIcon(line, UiIcons.drawable("entry_marker_marked", 0xff777777), 12);
                    line.append("\u00a0").append(String.valueOf(mediaSummary.markedCount));
                }
                // The thumbnail is requested so a later redraw can show it.
                if (!mediaSummary.thumbnailEntry.isEmpty()) media.loadThumbnail(mediaSummary.thumbnailEntry);
            }
        }
        if (scope != null && scope.hasSummary) {
            Drawable avatar = summaryAvatarDrawable();
            if (avatar != null) {
                line.append("  ");
                appendIcon(line, avatar, 12);
            }
        }
        meta.setText(line);
    }

    /**
     * Converts sp to pixels with scaledDensity: 12 sp at scaledDensity 3 gives 36 px, never below
     * 1.
     */
    private void appendIcon(SpannableStringBuilder target, Drawable source, int sizeSp) {
        appendIconPixels(target, source,
                Math.max(1, Math.round(sizeSp * host.getResources().getDisplayMetrics().scaledDensity)));
    }

    /**
     * The icon takes the place of one object replacement character through a span, so it flows
     * inline with the text; a null drawable adds nothing.
     */
    private void appendIconPixels(SpannableStringBuilder target, Drawable source, int size) {
        if (source == null) return;
        source.setBounds(0, 0, size, size);
        int start = target.length();
        target.append('\uFFFC');
        target.setSpan(new CenteredIconSpan(source), start, start + 1,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * A new drawable wraps the shared bitmap on each call; null until the avatar has loaded.
     */
    private Drawable summaryAvatarDrawable() {
        Bitmap avatar = summaryAvatar;
        return avatar == null ? null : new EntryPhotoIcon(avatar);
    }

    /**
     * Without the avatar the plain label is returned. The icon is 1.1 times the button's text
     * size, or 18 sp before a button exists.
     */
    private CharSequence summaryButtonLabel(String label) {
        Drawable avatar = summaryAvatarDrawable();
        if (avatar == null) return label;
        SpannableStringBuilder content = new SpannableStringBuilder();
        float textSize = visibleSummaryButton == null
                ? host.getResources().getDisplayMetrics().scaledDensity * 18
                : visibleSummaryButton.getTextSize() * 1.1f;
        appendIconPixels(content, avatar, Math.max(1, Math.round(textSize)));
        content.append("  ").append(label);
        return content;
    }

    /**
     * Loads the avatar once per process: the first controller starts a daemon thread, later ones
     * only register as waiters. The asset is decoded at a power-of-two sample size so its longer
     * side is at most 128 px; 1000 px gives sample 8 and 125 px. Waiters are copied and cleared
     * under the lock, and each one still alive redraws on its UI thread.
     */
    private void prepareSummaryAvatar() {
        synchronized (avatarWaiters) {
            // Already loaded: nothing to wait for and no waiter registered.
            if (summaryAvatar != null) return;
            avatarWaiters.add(new WeakReference<>(this));
            if (avatarLoading) return;
            avatarLoading = true;
        }
        Context appContext = host.getApplicationContext();
        Thread thread = new Thread(() -> {
            Bitmap loaded = null;
            try {
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                // The first pass reads only the size, so the sample size can be chosen before the
                // real decode.
                bounds.inJustDecodeBounds = true;
                try (InputStream input = appContext.getAssets().open("assistant/front.png")) {
                    BitmapFactory.decodeStream(input, null, bounds);
                }
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 1;
                while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > 128) {
                    options.inSampleSize *= 2;
                }
                try (InputStream input = appContext.getAssets().open("assistant/front.png")) {
                    loaded = BitmapFactory.decodeStream(input, null, options);
                }
            } catch (Exception ignored) { }
            ArrayList<WeakReference<HistoryMeetingController>> waiters;
            synchronized (avatarWaiters) {
                summaryAvatar = loaded;
                avatarLoading = false;
                waiters = new ArrayList<>(avatarWaiters);
                avatarWaiters.clear();
            }
            for (WeakReference<HistoryMeetingController> reference : waiters) {
                HistoryMeetingController controller = reference.get();
                if (controller == null) continue;
                // The redraw hops to the controller's UI thread because it touches views.
                controller.host.runOnUiThread(() -> {
                    if (controller.closed) return;
                    controller.refreshListMetadata();
                    if (controller.visibleSummaryButton != null) {
                        controller.visibleSummaryButton.setText(
                                controller.summaryButtonLabel(controller.visibleSummaryLabel));
                    }
                });
            }
        }, "history-summary-avatar");
        thread.setDaemon(true);
        thread.start();
    }

  /**
   * Removes attempt records of queued rows that never started, so they can be queued again later;
   * rows already tried keep their records.
   */
  private void clearTitleQueue() {
    for (ConversationHistoryStore.SessionSummary item : titleQueue) {
      titleAttempts.remove(item.id + ":" + item.sourceRevision);
    }
    titleQueue.clear();
  }

  /**
   * A saved title is shown with default titles translated for Russian; restored rows show their
   * title or a generic name; other rows put the start date before the title, or a generic name
   * before the date when there is no title.
   */
  private String historyTitle(ConversationHistoryStore.SessionSummary item) {
    String shared = item.displayTitle(uiLanguage);
    if (item.hasSavedTitle(uiLanguage)) return recordTitle(shared, russianUi());
    if ("restored".equals(item.status)) {
      return shared.isEmpty() ? ui("对话记录", "Разговор") : shared;
    }
    String stamp = date(item.startedAt);
    return shared.isEmpty()
        ? ui("对话 · ", "Разговор · ") + stamp
        : stamp + " · " + shared;
  }

  /**
   * The row may be queued again 90 s later; only the 256 newest retry times are kept.
   */
  private void retryTitleLater(ConversationHistoryStore.SessionSummary row) {
    String key = row.id + ":" + row.sourceRevision;
    titleAttempts.remove(key);
    titleRetryAt.put(key, System.currentTimeMillis() + 90000L);
    while (titleRetryAt.size() > 256) {
      titleRetryAt.remove(titleRetryAt.keySet().iterator().next());
    }
  }

  /**
   * Serial pipeline, one row at a time: load up to 8 entries, show an existing generated title if
   * any, show a cached summary title meanwhile, send trimmed texts, save a useful zh and ru title
   * against the loaded revision, then reload to display it. Every callback stops when closed or
   * the title generation changed.
   */
  private void runNextTitle() {
    // While the balance is blocked the queue stays untouched for a later call.
    if (AccountRequestHeaders.balanceBlocked()) return;
    if (closed || titleBusy || titleClient == null || titleQueue.isEmpty()) return;
    // With no budget left the queue is cleared, releasing its attempt records.
    if (titleBudget <= 0) {
      clearTitleQueue();
      return;
    }
    ConversationHistoryStore.SessionSummary row = titleQueue.removeFirst();
    titleBusy = true;
    int owner = titleGeneration;
    store.load(row.id, 0, 8, new ConversationHistoryStore.Callback<>() {
      @Override public void onResult(ConversationHistoryStore.Detail detail) {
        if (closed || owner != titleGeneration) return;
        // A title generated elsewhere in the meantime only needs to be shown.
        if (detail.session.hasGeneratedTitle()) {
          TextView saved = titleViews.get(row.id);
          if (saved != null) saved.setText(historyTitle(detail.session));
          titleBusy = false;
          runNextTitle();
          return;
        }
        // A summary title in the UI language is shown while the generated one is pending.
        if (detail.meeting != null && !detail.meeting.summaryJson.isEmpty()
            && uiLanguage.equals(detail.meeting.language)) {
          try {
            String cached = new JSONObject(detail.meeting.summaryJson)
                .optString("title", "");
            TextView existing = titleViews.get(row.id);
            if (existing != null && ConversationHistoryStore.usefulTitle(cached)) {
              existing.setText(cached);
            }
          } catch (Exception ignored) {
          }
        }
        JSONArray texts = new JSONArray();
        for (ConversationHistoryStore.Entry entry : detail.entries) {
          String value = entry.original.trim();
          // Trimming by code points keeps surrogate pairs whole: 200 code points become the first
          // 180.
          if (value.codePointCount(0, value.length()) > 180) {
            value = value.substring(0, value.offsetByCodePoints(0, 180));
          }
          // Empty lines and text flagged as private are not sent.
          if (!value.isEmpty() && !AssistantChatClient.hasPrivateText(value)) {
            texts.put(value);
          }
        }
        // Nothing sendable: the row is skipped without spending budget.
        if (texts.length() == 0 || titleClient == null) {
          titleBusy = false;
          runNextTitle();
          return;
        }
        // Budget is spent only when a request is actually sent.
        titleBudget--;
        titleRequest = titleClient.historyTitle(texts, new AssistantChatClient.TitleListener() {
          @Override public void onTitle(String zh, String ru) {
            if (closed || owner != titleGeneration) return;
            titleRequest = null;
            // Both languages must be useful; otherwise the row is retried later.
            if (!ConversationHistoryStore.usefulTitle(zh)
                || !ConversationHistoryStore.usefulTitle(ru)) {
              retryTitleLater(row);
              titleBusy = false;
              runNextTitle();
              return;
            }
            // Saved against the revision that was loaded, not the one in the list row.
            store.saveTitle(row.id, detail.session.sourceRevision, zh, ru,
                new ConversationHistoryStore.Callback<>() {
                  @Override public void onResult(Boolean updated) {
                    if (closed || owner != titleGeneration) return;
                    titleBusy = false;
                    if (Boolean.TRUE.equals(updated)) {
                      titleRetryAt.remove(row.id + ":" + row.sourceRevision);
                      requestArchiveSync();
                      if ("restored".equals(row.status)) {
                        notice(ui("已为这条历史重新生成标题，正在同步到账户",
                            "Для этой записи создано новое название. Синхронизируем с аккаунтом."));
                      }
                    } else {
                      // Nothing saved: the attempt record is dropped so a later render can queue
                      // the row again.
                      titleAttempts.remove(row.id + ":" + row.sourceRevision);
                    }
                    if (Boolean.TRUE.equals(updated)) {
                      // Reloads one entry to display the title through historyTitle.
                      store.load(row.id, 0, 1,
                          new ConversationHistoryStore.Callback<>() {
                            @Override public void onResult(
                                ConversationHistoryStore.Detail saved) {
                              if (closed || owner != titleGeneration) return;
                              TextView view = titleViews.get(row.id);
                              if (view != null) view.setText(historyTitle(saved.session));
                            }
                          });
                    }
                    runNextTitle();
                  }

                  @Override public void onError(String ignored) {
                    if (closed || owner != titleGeneration) return;
                    retryTitleLater(row);
                    titleBusy = false;
                    runNextTitle();
                  }
                });
          }

          @Override public void onFailure(int ignored) {
            if (closed || owner != titleGeneration) return;
            titleRequest = null;
            retryTitleLater(row);
            titleBusy = false;
            runNextTitle();
          }
        });
      }

      @Override public void onError(String ignored) {
        if (!closed && owner == titleGeneration) {
          retryTitleLater(row);
          titleBusy = false;
          runNextTitle();
        }
      }
    });
  }

  /**
   * Opens at the top of the page.
   */
  private void showDetail(String id, int offset) {
    showDetail(id, offset, 0);
  }

  /**
   * Resets list and detail state, then routes by kind: photo sessions, archive-only sessions and
   * conversations. For a conversation with a meeting, the summary in the UI language is fetched
   * first; if that fails the page renders without a meeting.
   */
  private void showDetail(String id, int offset, int scrollY) {
    if (dialog == null) return;
    research.detach();
    titleViews.clear();
    clearMediaRows();
    clearListMetadata();
    visibleSummaryButton = null;
    visibleMeetingId = "";
    visibleId = id;
    visibleOffset = offset;
    heading.setText(ui("对话详情", "Разговор"));
    back.setVisibility(View.VISIBLE);
    heading.setPadding(dp(10), 0, dp(8), 0);
    // New token; callbacks of the previous page are now stale.
    long generation = ++pageGeneration;
    content.removeAllViews();
    content.addView(text(ui("正在读取…", "Загрузка…"), 14, 0xFF626262, false));
    // Detail pages hold 80 entries, the same step as the newer and older buttons.
    store.load(id, offset, 80, new ConversationHistoryStore.Callback<>() {
      @Override public void onResult(ConversationHistoryStore.Detail detail) {
        if (!page(generation)) return;
        if (detail.session.isPhoto()) {
          renderPhotoDetail(detail, id, offset, scrollY, generation);
          return;
        }
        if ("archive".equals(detail.session.kind)) {
          renderRestoredDetail(detail, id, generation);
          return;
        }
        if (detail.meeting != null) {
          store.summaryForLanguage(detail.meeting, uiLanguage,
              new ConversationHistoryStore.Callback<>() {
                @Override public void onResult(ConversationHistoryStore.Meeting display) {
                  if (page(generation)) {
                    renderDetail(detail, display, id, offset, scrollY, generation);
                  }
                }

                @Override public void onError(String ignored) {
                  if (page(generation)) {
                    renderDetail(detail, null, id, offset, scrollY, generation);
                  }
                }
              });
        } else {
          renderDetail(detail, null, id, offset, scrollY, generation);
        }
      }

      @Override public void onError(String message) {
        showPageError(generation, message, () -> showDetail(id, offset));
      }
    });
  }

  /**
   * Draws the detail page: title, date and count, the summary button with a label matching the
   * summary state, archive access, progress while generating, audio playback, the meeting summary,
   * entries and paging.
   */
  private void renderDetail(ConversationHistoryStore.Detail detail,
      ConversationHistoryStore.Meeting meeting, String id, int offset, int scrollY,
      long generation) {
    visibleMeetingId = meeting == null ? "" : meeting.id;
    content.removeAllViews();
    mediaRows.clear();
    markerButtons.clear();
    photoButtons.clear();
    boolean russian = russianUi();
    content.addView(text(historyTitle(detail.session), 21, 0xFF171717, true),
        spacing(-1, 0, 12, 5));
    content.addView(text(date(detail.session.startedAt) + "  ·  " + detail.totalEntries
            + ui(" 句", " репл."),
        12, 0xFF626262, false), spacing(-1, 0, 0, 14));
    // The page counts as busy while a summary is prepared, this meeting generates, or a language
    // switch runs.
    boolean generating = preparingSummary
        || (meeting != null && meeting.id.equals(generatingId)) || switchingLanguage;
    String label;
    if (generating) {
      label = ui("正在整理…", "Готовим итоги…");
    } else if (meeting != null
        && "partial".equals(SummaryCompletionStatus.state(meeting.summaryJson))) {
      label = ui("继续完成总结", "Завершить итоги");
    } else if (meeting != null
        && "degraded".equals(SummaryCompletionStatus.state(meeting.summaryJson))) {
      label = ui("重新核对", "Повторить проверку");
    } else {
      label = meeting != null && !meeting.summaryJson.isEmpty()
          ? ui("更新AI总结", "Обновить итоги")
          : ui("AI总结", "Итоги с ИИ");
    }
    // Behind the paid gate: without a meeting the history is prepared first; a language mismatch
    // goes through the language switch; otherwise the language is confirmed in the store before
    // generate runs.
    Button smart = actionButton(label, true, () -> {
      if (!paidAccess.allow()) return;
      if (meeting == null) {
        summarizeHistory(detail.session);
        return;
      }
      if (!uiLanguage.equals(meeting.language)) {
        selectSummaryLanguage(meeting, uiLanguage);
        return;
      }
      store.selectSummaryLanguage(meeting.id, uiLanguage,
          new ConversationHistoryStore.Callback<>() {
            @Override public void onResult(ConversationHistoryStore.Meeting selected) {
              if (!closed) generate(selected.id);
            }

            @Override public void onError(String message) {
              if (!closed) notice(storageError(message));
            }
          });
    });
    visibleSummaryButton = smart;
    // The plain label is kept so the avatar can be put in front of it again later.
    visibleSummaryLabel = smart.getText().toString();
    smart.setText(summaryButtonLabel(visibleSummaryLabel));
    smart.setEnabled(!generating);
    content.addView(smart, spacing(-1, 0, 0, 14));
    if (meeting != null) {
      content.addView(button(ui("查看历次总结", "Все сохранённые итоги"),
          () -> showArchiveVersions(id)), spacing(-1, 0, 0, 14));
    }
    if (generating) {
      ProgressBar loading = new ProgressBar(host, null,
          android.R.attr.progressBarStyleHorizontal);
      loading.setIndeterminate(true);
      loading.setIndeterminateTintList(ColorStateList.valueOf(0xFF555555));
      content.addView(loading, new LinearLayout.LayoutParams(-1, dp(4)));
      content.addView(text(ui("AI正在整理对话。可以先返回，完成后会保存在这里。",
              "ИИ анализирует разговор. Можно вернуться к списку — результат сохранится здесь."),
          13, 0xFF626262, false), spacing(-1, 0, 9, 15));
    }
    // Playback is offered only for non-legacy sessions with entries; the first entry's raw session
    // id names the recording.
    if (media != null && !"legacy".equals(detail.session.kind) && !detail.entries.isEmpty()) {
      String rawId = rawSession(detail.entries.get(0));
      content.addView(button(ui("播放对话原声", "Послушать разговор"),
              () -> openMedia(rawId, "", 0L)),
          spacing(-1, 0, 0, 8));
      // Once metadata is ready, photo and marker buttons of this page are refreshed.
      media.load(rawId, new TranslationMediaClient.Reply() {
        @Override public void ready(JSONObject ignored) {
          if (page(generation)) refreshMediaRows();
        }

        @Override public void failed(int ignored) {}
      });
    }
    if (meeting == null) {
      // Without a meeting, archives are checked asynchronously; the button goes in at index min(3,
      // children), right after title, date line and summary button, and only if the page was not
      // replaced.
      LinearLayout expectedContent = content;
      store.listSummaryArchives(id,
          new ConversationHistoryStore.Callback<>() {
            @Override public void onResult(
                List<ConversationHistoryStore.SummaryArchive> archives) {
              if (page(generation) && !archives.isEmpty() && content == expectedContent) {
                expectedContent.addView(
                    button(ui("查看历次总结", "Все сохранённые итоги"),
                        () -> showArchiveVersions(id)),
                    Math.min(3, expectedContent.getChildCount()),
                    spacing(-1, 0, 0, 14));
              }
            }
          });
    }
    if (meeting != null) renderMeeting(meeting);
    section(ui("对话内容", "Сообщения"));
    if (offset > 0) {
      // Newer entries step back by 80, never below 0.
      content.addView(button(ui("较新的对话", "Более новые реплики"),
          () -> showDetail(id, Math.max(0, offset - 80))), spacing(-2, 0, 0, 6));
    }
    if (detail.entries.isEmpty()) {
      content.addView(text(ui("还没有已识别的对话", "Распознанных реплик пока нет"), 14,
          0xFF626262, false));
    }
    for (ConversationHistoryStore.Entry entry : detail.entries) {
      addUtterance(content, entry, russian);
    }
    if (detail.hasMore) {
      content.addView(button(ui("更早的对话", "Более ранние реплики"),
              () -> showDetail(id, detail.nextOffset)), spacing(-1, 0, 16, 0));
    }
    // Scroll is restored after the whole page was built.
    restoreScroll(generation, scrollY);
  }

    /**
     * Photo detail: title and count, then the photo loaded asynchronously with its intro and the
     * text blocks whose entries are still visible, then the saved translations as entries.
     */
    private void renderPhotoDetail(
        ConversationHistoryStore.Detail detail,
        String historyId,
        int newestOffset,
        int scroll,
        long generation
    ) {
        visibleMeetingId = "";
        heading.setText(ui("图片翻译", "Фото и перевод"));
        content.removeAllViews();
        TextView title = text(historyTitle(detail.session), 21, 0xff171717, true);
        content.addView(title, spacing(-1, 0, 12, 5));
        content.addView(
            text(
                date(detail.session.startedAt)
                    + "  ·  "
                    + detail.totalEntries
                    + ui(" 段译文", " фрагм. перевода"),
                12,
                0xff626262,
                false
            ),
            spacing(-1, 0, 0, 12)
        );
        ImageView image = new ImageView(host);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setBackground(round(0xfff5f5f5, 0, 12));
        image.setContentDescription(ui("查看照片，可放大", "Открыть и увеличить фото"));
        content.addView(image, new LinearLayout.LayoutParams(-1, dp(240)));
        TextView photoHint = text(
            ui("点击照片放大，双指缩放、点文字框查看原译文", "Нажмите на фото. Увеличьте двумя пальцами и выберите рамку."),
            12,
            0xff626262,
            false
        );
        content.addView(photoHint, spacing(-1, 0, 7, 14));
        LinearLayout analysisBlocks = column();
        content.addView(analysisBlocks);
        // Ids of entries still visible; blocks of hidden entries are left off the photo.
        HashSet<String> archivedEntries = new HashSet<>();
        for (ConversationHistoryStore.Entry candidate : detail.entries) {
            archivedEntries.add(candidate.id);
        }
        store.loadPhotoTranslation(historyId, new ConversationHistoryStore.Callback<>() {
            @Override
            public void onResult(ConversationHistoryStore.PhotoTranslation photo) {
                if (!page(generation) || photo == null) {
                    return;
                }
                JSONArray visibleBlocks = new JSONArray();
                try {
                    JSONObject saved = new JSONObject(photo.resultJson);
                    JSONObject intro = saved.optJSONObject("intro");
                    String introText = intro == null ? "" : intro.optString("text", "").trim();
                    if (!introText.isEmpty()) {
                        analysisBlocks.addView(
                            text(ui("图片简介", "Описание фото"), 15, 0xff171717, true),
                            spacing(-1, 0, 0, 6)
                        );
                        analysisBlocks.addView(
                            selectable(introText, 14, 0xff626262),
                            spacing(-1, 0, 0, 14)
                        );
                    }
                    JSONArray blocks = saved.optJSONArray("blocks");
                    if (blocks == null || blocks.length() == 0) {
                        photoHint.setText(ui(
                            "点击照片放大，原文和译文保留在下方",
                            "Нажмите, чтобы увеличить фото. Оригинал и перевод — ниже."
                        ));
                    }
                    if (blocks != null) {
                        // Only blocks whose entries are still visible are shown on the photo.
                        for (int index = 0; index < blocks.length(); index++) {
                            // Block index i matches the entry id "photo:<photoId>:photo:<i>".
                            String entryId = "photo:" + photo.photoId + ":photo:" + index;
                            if (archivedEntries.contains(entryId)) {
                                visibleBlocks.put(blocks.getJSONObject(index));
                            }
                        }
                    }
                } catch (Exception ignored) {
                    // An unreadable saved result still leaves the photo and the entries below.
                }
                // The thumbnail is applied only while this page is still current.
                PhotoHistoryViewer.thumbnail(image, photo.jpegFile, () -> page(generation));
                image.setOnClickListener(v -> {
                    if (!page(generation)) {
                        return;
                    }
                    // One full-screen viewer at a time.
                    if (photoHistoryDialog != null) {
                        photoHistoryDialog.dismiss();
                    }
                    photoHistoryDialog = PhotoHistoryViewer.open(
                        host,
                        photo.jpegFile,
                        visibleBlocks,
                        russianUi()
                    );
                });
            }

            @Override
            public void onError(String message) {
                // A photo read failure leaves the translations below in place.
                if (page(generation)) {
                    notice(ui(
                        "照片暂时无法读取，译文仍保留在下方",
                        "Фото недоступно. Сохранённый перевод доступен ниже."
                    ));
                }
            }
        });
        section(ui("译文", "Перевод"));
        if (detail.entries.isEmpty()) {
            content.addView(
                text(ui("暂无可显示的译文", "Нет доступного перевода"), 14, 0xff626262, false)
            );
        }
        for (ConversationHistoryStore.Entry entry : detail.entries) {
            addUtterance(content, entry, russianUi(), true);
        }
        restoreScroll(generation, scroll);
    }

    /**
     * Icon-only button; the label becomes its content description.
     */
    private ImageButton deleteButton(String label, Runnable action) {
        ImageButton button = new ImageButton(host);
        button.setImageDrawable(UiIcons.drawable("delete", 0xff626262));
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int padding = dp(7);
        button.setPadding(padding, padding, padding, padding);
        button.setBackground(touch(Color.TRANSPARENT, Color.TRANSPARENT, 8));
        button.setContentDescription(label);
        button.setOnClickListener(v -> action.run());
        return button;
    }

    /**
     * Hides a whole history after confirmation. Group ids are also hidden in legacy recordings
     * with the "group:" prefix (6 characters) removed. Afterward a summary of that meeting is
     * cancelled, title work stops and the list reloads from the first page.
     */
    private void confirmHistoryDeletion(ConversationHistoryStore.SessionSummary session) {
        String message = ui("删除这条历史记录？", "Удалить запись из истории?");
        confirmDeletion(message, () -> {
            if (legacyRecordings != null && session.id.startsWith("group:")) {
                legacyRecordings.hideGroup(session.id.substring(6));
            }
            store.hideHistory(session.id, new ConversationHistoryStore.Callback<>() {
                @Override
                public void onResult(Boolean changed) {
                    if (closed) {
                        return;
                    }
                    cancelSummaryForDeletion(session.meetingId);
                    afterVisibilityChange();
                    showList(0);
                }

                @Override
                public void onError(String error) {
                    if (!closed) {
                        notice(storageError(error));
                    }
                }
            });
        });
    }

    /**
     * History id, meeting and offset are captured when the prompt opens, so the redraw returns to
     * the page the entry was on.
     */
    private void confirmEntryDeletion(ConversationHistoryStore.Entry entry) {
        String historyId = visibleId;
        String meetingId = visibleMeetingId;
        int offset = visibleOffset;
        String message = ui("删除这条翻译？", "Удалить эту реплику?");
        confirmDeletion(message, () -> {
            if (legacyRecordings != null) {
                legacyRecordings.hideEntry(entry.id);
            }
            store.hideEntry(entry.id, new ConversationHistoryStore.Callback<>() {
                @Override
                public void onResult(Boolean changed) {
                    if (closed) {
                        return;
                    }
                    cancelSummaryForDeletion(meetingId);
                    afterVisibilityChange();
                    if (evidenceDialog != null) {
                        evidenceDialog.dismiss();
                    }
                    if (photoHistoryDialog != null) {
                        photoHistoryDialog.dismiss();
                    }
                    if (!historyId.isEmpty()) {
                        // The same detail page is redrawn; the list opens instead when no detail
                        // was shown.
                        showDetail(historyId, Math.max(0, offset));
                    } else {
                        showList(0);
                    }
                }

                @Override
                public void onError(String error) {
                    if (!closed) {
                        notice(storageError(error));
                    }
                }
            });
        });
    }

    /**
     * One confirmation at a time. The action runs after the dialog closes and only while the
     * controller and host are alive. Width clamp example: at 1080 px wide with dp(48) = 144, 936
     * px is available, which lies between dp(220) and dp(360) and is used as is.
     */
    private void confirmDeletion(String message, Runnable action) {
        if (closed || host.isFinishing() || host.isDestroyed()) {
            return;
        }
        if (deletionDialog != null) {
            deletionDialog.dismiss();
        }
        LinearLayout panel = column();
        panel.setPadding(dp(20), dp(22), dp(20), dp(18));
        panel.setBackground(round(0xffffffff, 0, 20));
        panel.setClipToOutline(true);
        TextView title = text(message, 18, 0xff171717, true);
        title.setGravity(Gravity.CENTER);
        panel.addView(title, spacing(-1, 0, 0, 20));
        Dialog confirmation = new Dialog(
            host,
            android.R.style.Theme_Material_Light_Dialog_NoActionBar
        );
        confirmation.setOwnerActivity(host);
        confirmation.setContentView(panel);
        confirmation.setCanceledOnTouchOutside(true);
        LinearLayout buttons = actions();
        Button cancel = button(ui("取消", "Отмена"), confirmation::dismiss);
        cancel.setId(android.R.id.button2);
        cancel.setBackground(touch(0xfff5f5f5, Color.TRANSPARENT, 12));
        cancel.setTextColor(0xff171717);
        Button confirm = button(ui("删除", "Удалить"), () -> {
            confirmation.dismiss();
            if (!closed && !host.isFinishing() && !host.isDestroyed()) {
                action.run();
            }
        });
        confirm.setId(android.R.id.button1);
        confirm.setBackground(touch(0xff171717, Color.TRANSPARENT, 12));
        confirm.setTextColor(0xffffffff);
        buttons.addView(
            cancel,
            new LinearLayout.LayoutParams(0, dp(44), 1f)
        );
        LinearLayout.LayoutParams confirmParams = new LinearLayout.LayoutParams(
            0,
            dp(44),
            1f
        );
        confirmParams.setMarginStart(dp(10));
        buttons.addView(confirm, confirmParams);
        panel.addView(
            buttons,
            new LinearLayout.LayoutParams(-1, -2)
        );
        deletionDialog = confirmation;
        confirmation.setOnDismissListener(finished -> {
            // Clears the field only if no newer confirmation replaced it.
            if (deletionDialog == confirmation) {
                deletionDialog = null;
            }
        });
        confirmation.show();
        Window window = confirmation.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(0.28f);
            window.setGravity(Gravity.CENTER);
            int maximumWidth = host.getResources().getDisplayMetrics().widthPixels - dp(48);
            window.setLayout(Math.min(dp(360), Math.max(dp(220), maximumWidth)), -2);
        }
    }

    /**
     * Acts only when the deleted content belongs to the meeting currently being summarised: the
     * token is invalidated, requests cancelled and the summary marked failed because its source
     * changed.
     */
    private void cancelSummaryForDeletion(String meetingId) {
        if (meetingId == null || meetingId.isEmpty() || !meetingId.equals(generatingId)) {
            return;
        }
        summaryGeneration++;
        if (client != null) {
            client.cancelAll();
        }
        String cancelledId = generatingId;
        generatingId = "";
        store.markSummaryFailed(
            cancelledId,
            ui(
                "原话已调整，请重新生成总结",
                "Реплики изменились. Создайте итоги заново."
            ),
            null
        );
        publish();
    }

    /**
     * Title work stops, and a zero budget prevents new titles for the rest of this opening;
     * showHistory sets it back to 3.
     */
    private void afterVisibilityChange() {
        titleGeneration++;
        if (titleRequest != null) {
            titleRequest.cancel();
        }
        titleRequest = null;
        titleBusy = false;
        titleBudget = 0;
        clearTitleQueue();
        if (visibilityChanged != null) {
            visibilityChanged.run();
        }
        requestArchiveSync();
    }

    /**
     * An active meeting shows only a note. A stored summary is rendered; without one, an earlier
     * archive in the UI language is shown if any, plus a hint when the last run failed.
     */
    private void renderMeeting(ConversationHistoryStore.Meeting meeting) {
        boolean russian = russianUi();
        if (meeting.isActive()) {
            content.addView(
                text(ui(
                    "对话仍在记录，结束后可生成总结。",
                    "Разговор ещё записывается. Итоги доступны после завершения."
                ), 14, 0xff626262, false)
            );
            return;
        }
        if (!meeting.summaryJson.isEmpty()) {
            try {
                renderSavedSummary(meeting, new JSONObject(meeting.summaryJson), russian);
            } catch (JSONException exception) {
                content.addView(
                    text(
                        ui("总结暂时无法显示，原始对话仍在下方。", "Не удалось показать итоги. Исходные сообщения доступны ниже."),
                        14,
                        0xff626262,
                        false
                    )
                );
            }
            return;
        }
        LinearLayout saved = column();
        content.addView(saved);
        // Captured so the archive result is dropped if the page was replaced.
        long owner = pageGeneration;
        store.listSummaryArchives(
            meeting.historyId,
            new ConversationHistoryStore.Callback<>() {
                @Override
                public void onResult(List<ConversationHistoryStore.SummaryArchive> archives) {
                    if (!page(owner) || archives.isEmpty()) {
                        return;
                    }
                    ConversationHistoryStore.SummaryArchive archive = preferredArchive(archives);
                    saved.addView(
                        text(
                            ui("原话已更新，以下保留此前已保存的总结。", "Реплики обновлены. Ниже сохранён предыдущий итог."),
                            13,
                            0xff626262,
                            false
                        )
                    );
                    renderArchiveInto(saved, archive, false);
                }
            }
        );
        // The failure hint is hidden while this meeting is generating again.
        if (!meeting.error.isEmpty() && !meeting.id.equals(generatingId)) {
            content.addView(
                text(
                    ui("上次总结未完成，可以重新生成。", "Не удалось завершить анализ. Попробуйте ещё раз."),
                    13,
                    0xff626262,
                    false
                ),
                spacing(-1, 0, 0, 9)
            );
        }
    }

    /**
     * First archive in the UI language, else the first archive; the list must not be empty.
     */
    private ConversationHistoryStore.SummaryArchive preferredArchive(
        List<ConversationHistoryStore.SummaryArchive> archives
    ) {
        for (ConversationHistoryStore.SummaryArchive archive : archives) {
            if (uiLanguage.equals(archive.language)) {
                return archive;
            }
        }
        return archives.get(0);
    }

    /**
     * Archive-only history: title, archive list button and the preferred archive with its
     * originals; nothing else is loaded.
     */
    private void renderRestoredDetail(
            ConversationHistoryStore.Detail detail,
            String sessionId,
            long generation
    ) {
        content.removeAllViews();
        visibleSummaryButton = null;
        content.addView(text(historyTitle(detail.session), 21, 0xff171717, true),
                spacing(-1, 0, 10, 8));
        content.addView(button(ui("查看历次总结", "Все сохранённые итоги"),
                        () -> showArchiveVersions(sessionId)),
                spacing(-1, 0, 0, 14));
        LinearLayout target = content;
        store.listSummaryArchives(sessionId,
                new ConversationHistoryStore.Callback<>() {
                    @Override
                    public void onResult(
                            List<ConversationHistoryStore.SummaryArchive> archives
                    ) {
                        if (page(generation) && !archives.isEmpty()) {
                            renderArchiveInto(
                                    target,
                                    preferredArchive(archives),
                                    true
                            );
                        }
                    }
                });
    }

    /**
     * A version conflict wins over other sync errors; without an error the line says whether the
     * archive is synced or waiting.
     */
    private String archiveStatus(
            ConversationHistoryStore.SummaryArchive archive
    ) {
        String status = completionLabel(archive.completionStatus, russianUi())
                + " · ";
        if ("CONFLICT".equals(archive.syncError)) {
            return status + ui(
                    "同步版本冲突，完整副本仍保留在本机",
                    "Конфликт синхронизации. Полная копия сохранена на устройстве."
            );
        }
        if (!archive.syncError.isEmpty()) {
            return status + ui(
                    "这份总结尚未同步，完整副本保留在本机，等待检查同步问题",
                    "Этот итог пока не синхронизирован. Полная копия сохранена на устройстве."
            );
        }
        return status + ui(
                archive.synced ? "已同步到账户" : "已保存在本机，待同步到账户",
                archive.synced
                        ? "Синхронизировано с аккаунтом"
                        : "Сохранено на устройстве. Ожидает синхронизации."
        );
    }

    /**
     * Draws an archive's date, language, status and, for old archives, a missing-snapshot note,
     * then its summary and optionally its original entries.
     */
    private void renderArchiveInto(
            LinearLayout target,
            ConversationHistoryStore.SummaryArchive archive,
            boolean includeOriginals
    ) {
        target.addView(text(ui("保存于 ", "Сохранено ")
                        + date(archive.createdAt) + " · "
                        + ("ru".equals(archive.language) ? "Русский" : "中文"),
                12, 0xff626262, false), spacing(-1, 0, 6, 0));
        target.addView(text(archiveStatus(archive), 12, 0xff626262, false),
                spacing(-1, 0, 0, 10));
        if ("unavailable".equals(archive.snapshotState)) {
            target.addView(text(ui(
                            "这份旧总结已保留；当时的原话快照未保存，无法补回。",
                            "Этот старый итог сохранён. Снимок исходных реплик тогда не сохранялся и недоступен."),
                    13, 0xff626262, false), spacing(-1, 0, 0, 12));
        }
        // renderSavedSummary draws into the content field, so point it at the target for the duration.
        LinearLayout previousContent = content;
        // Restored in finally so an exception cannot leave content pointing at the target.
        ConversationHistoryStore.SummaryArchive previousArchive =
                renderingArchive;
        content = target;
        renderingArchive = archive;
        try {
            // A ready meeting is built from the archive so the shared renderer can draw it;
            // renderingArchive stops research from attaching.
            renderSavedSummary(new ConversationHistoryStore.Meeting(
                            archive.meetingId, archive.language, "ready",
                            archive.summaryJson, "",
                            archive.sourceStartedAt, archive.sourceEndedAt,
                            archive.entries.size(), archive.sourceRevision),
                    new JSONObject(archive.summaryJson), russianUi());
        } catch (Exception error) {
            target.addView(text(
                            ui("总结暂时无法显示，已保存的副本仍在。",
                                    "Не удалось показать итог. Сохранённая копия не удалена."),
                            13, 0xff626262, false));
        } finally {
            content = previousContent;
            renderingArchive = previousArchive;
        }
        // Originals are drawn in batches.
        if (includeOriginals && !archive.entries.isEmpty()) {
            target.addView(text(ui("生成这份总结时的原话",
                            "Исходные реплики для этого итога"),
                            16, 0xff171717, true),
                    spacing(-1, 0, 16, 8));
            appendArchiveSnapshot(target, archive, 0);
        }
    }

    /**
     * Adds up to 80 originals from start; 200 entries give 0 to 80, then 80 to 160, then 160 to
     * 200 through the button.
     */
    private void appendArchiveSnapshot(
            LinearLayout target,
            ConversationHistoryStore.SummaryArchive archive,
            int start
    ) {
        int end = Math.min(start + 80, archive.entries.size());
        for (int index = start; index < end; index++) {
            ConversationHistoryStore.Entry entry = archive.entries.get(index);
            target.addView(selectable(entry.original, 14, 0xff626262),
                    spacing(-1, 0, 5, 2));
            if (!entry.translation.isEmpty()) {
                target.addView(selectable(entry.translation, 15, 0xff171717),
                        spacing(-1, 0, 0, 8));
            }
            View divider = new View(host);
            divider.setBackgroundColor(0xffe8e8e8);
            target.addView(divider, new LinearLayout.LayoutParams(
                    -1, Math.max(1, dp(.5f))));
        }
        if (end < archive.entries.size()) {
            Button more = button(ui("显示更多原话",
                            "Ещё исходные реплики"), () -> {
            });
            // This listener replaces the one button() installed, so the button can remove itself
            // before the next batch.
            more.setOnClickListener(view -> {
                target.removeView(more);
                appendArchiveSnapshot(target, archive, end);
            });
            target.addView(more, spacing(-1, 0, 12, 6));
        }
    }

    /**
     * Lists every archive of the history as buttons in their own dialog; the result is dropped if
     * the page changed meanwhile.
     */
    private void showArchiveVersions(String sessionId) {
        long generation = pageGeneration;
        store.listSummaryArchives(sessionId,
                new ConversationHistoryStore.Callback<>() {
                    @Override
                    public void onResult(
                            List<ConversationHistoryStore.SummaryArchive> archives
                    ) {
                        if (!page(generation)) return;
                        LinearLayout root = readingPage();
                        Dialog archiveTarget =
                                PreviewDialogStyle.createTall(host, root);
                        if (archiveDialog != null) archiveDialog.dismiss();
                        archiveDialog = archiveTarget;
                        root.addView(PreviewDialogStyle.header(host,
                                ui("历次保存的总结", "Все сохранённые итоги"),
                                archiveTarget::dismiss));
                        LinearLayout target = column();
                        readingScroll(root, target);
                        if (archives.isEmpty()) {
                            target.addView(text(ui("还没有已保存的总结",
                                            "Сохранённых итогов пока нет"), 14,
                                            0xff626262, false));
                        }
                        for (ConversationHistoryStore.SummaryArchive archive : archives) {
                            String title = (archive.title.isEmpty()
                                    ? ui("对话总结", "Итоги разговора")
                                    : archive.title) + "\n"
                                    + ui("保存于 ", "Сохранено ")
                                    + date(archive.createdAt) + " · "
                                    + ("ru".equals(archive.language)
                                    ? "Русский" : "中文")
                                    + "\n" + archiveStatus(archive);
                            Button button = button(title,
                                    () -> openArchive(archive));
                            button.setSingleLine(false);
                            button.setGravity(Gravity.CENTER_VERTICAL
                                    | Gravity.LEFT);
                            button.setPadding(dp(14), dp(12), dp(14), dp(12));
                            target.addView(button,
                                    spacing(-1, 0, 0, 12));
                        }
                        archiveTarget.setOnDismissListener(dismissed -> {
                            if (archiveDialog == archiveTarget) {
                                archiveDialog = null;
                            }
                        });
                        PreviewDialogStyle.showTall(archiveTarget);
                        PreviewDialogStyle.tallBody(archiveTarget, root);
                    }
                });
    }

    /**
     * Opens one archive with its originals, replacing any open archive dialog, including the
     * version list.
     */
    private void openArchive(ConversationHistoryStore.SummaryArchive archive) {
        if (closed || host.isFinishing()) return;
        LinearLayout root = readingPage();
        Dialog archiveTarget = PreviewDialogStyle.createTall(host, root);
        if (archiveDialog != null) archiveDialog.dismiss();
        archiveDialog = archiveTarget;
        root.addView(PreviewDialogStyle.header(host,
                archive.title.isEmpty()
                        ? ui("已保存的总结", "Сохранённый итог")
                        : archive.title,
                archiveTarget::dismiss));
        LinearLayout target = column();
        readingScroll(root, target);
        renderArchiveInto(target, archive, true);
        archiveTarget.setOnDismissListener(dismissed -> {
            if (archiveDialog == archiveTarget) archiveDialog = null;
        });
        PreviewDialogStyle.showTall(archiveTarget);
        PreviewDialogStyle.tallBody(archiveTarget, root);
    }

    /**
     * Evidence is taken from the archive's own snapshot in its order, so it shows entries as they
     * were when the summary was made.
     */
    private void showArchiveEvidence(
            ConversationHistoryStore.SummaryArchive archive,
            JSONArray evidenceIds,
            boolean russian
    ) {
        LinearLayout root = readingPage();
        Dialog evidenceTarget = PreviewDialogStyle.createTall(host, root);
        root.addView(PreviewDialogStyle.header(host,
                tr(russian, "这份总结对应的原话",
                        "Исходные реплики этого итога"),
                evidenceTarget::dismiss));
        LinearLayout target = column();
        readingScroll(root, target);
        HashSet<String> ids = new HashSet<>();
        for (int index = 0; index < evidenceIds.length(); index++) {
            ids.add(evidenceIds.optString(index));
        }
        int found = 0;
        for (ConversationHistoryStore.Entry entry : archive.entries) {
            if (!ids.contains(entry.id)) continue;
            found += 1;
            target.addView(selectable(entry.original, 14, 0xff626262),
                    spacing(-1, 0, 8, 4));
            if (!entry.translation.isEmpty()) {
                target.addView(selectable(entry.translation, 15, 0xff171717),
                        spacing(-1, 0, 0, 12));
            }
        }
        // No matching entry means the old archive kept no snapshot.
        if (found == 0) {
            target.addView(text(tr(russian,
                            "这份旧总结未保留对应的原话快照",
                            "Снимок исходных реплик для этого старого итога недоступен"),
                    14, 0xff626262, false));
        }
        if (evidenceDialog != null) {
            evidenceDialog.dismiss();
        }
        evidenceDialog = evidenceTarget;
        evidenceTarget.setOnDismissListener(dismissed -> {
            if (evidenceDialog == evidenceTarget) {
                evidenceDialog = null;
            }
        });
        PreviewDialogStyle.showTall(evidenceTarget);
        PreviewDialogStyle.tallBody(evidenceTarget, root);
    }

    /**
     * Draws a summary from JSON: status line, retry for incomplete ones, overview card, chapters
     * or flat topics and decisions, insights, language notes, actions, open questions, warnings
     * and a copy button. A null renderingArchive means a live meeting, which routes retry and
     * evidence to the store.
     */
    private void renderSavedSummary(ConversationHistoryStore.Meeting meeting, JSONObject summary, boolean ru) {
        ConversationHistoryStore.SummaryArchive archive = renderingArchive;
        String state = SummaryCompletionStatus.state(summary);
        boolean incomplete = SummaryCompletionStatus.incomplete(summary);
        boolean chapters = SummaryChapters.available(summary);
        boolean partial = "partial".equals(state);
        content.addView(text(completionLabel(state, ru), 15, 0xff171717, true), spacing(-1, 0, 0, 7));
        if (incomplete) {
            content.addView(text(tr(ru, partial
                            ? "已完成的章节已保留，整场总结尚未完成。继续时只补未完成的部分，并保存为新版本。"
                            : "这次只保存了原话摘录，AI总结尚未完成。重新核对会保存为新版本，原记录仍保留。",
                    partial
                            ? "Готовые главы сохранены, общий итог ещё не завершён. Продолжение дополнит только незавершённые части и сохранит новую версию."
                            : "Сохранены только выдержки: итоги ИИ не завершены. Повторная проверка создаст новую версию; прежняя запись сохранится."),
                    14, 0xff626262, false), spacing(-1, 0, 0, 8));
            // Retry is offered for live meetings and for archives with an exact, non-empty snapshot
            if (archive == null || "exact".equals(archive.snapshotState) && !archive.entries.isEmpty()) {
                // A live meeting regenerates; an archive is re-checked from its snapshot.
                Button retry = button(tr(ru, partial ? "继续完成未完成部分" : "重新核对",
                                partial ? "Завершить оставшиеся части" : "Повторить проверку"),
                        () -> { if (paidAccess.allow()) { if (archive == null) generate(meeting.id);
                        else retryArchive(archive); }});
                // Disabled while any summary runs.
                retry.setEnabled(generatingId.isEmpty());
                retry.setContentDescription(tr(ru, "重新核对这份原话并保存新版本",
                        "Повторить проверку реплик и сохранить новую версию"));
                content.addView(retry, spacing(-1, 0, 0, 12));
            }
        }
        String overview = summary.optString("overview");
        String sceneLabel = sceneLabel(summary.optString("scene"), ru);
        LinearLayout overviewCard = column();
        overviewCard.setBackground(round(0xfff5f5f5, 0xffe8e8e8, 16));
        overviewCard.setPadding(dp(16), dp(14), dp(16), dp(12));
        if (!sceneLabel.isEmpty()) {
            overviewCard.addView(text(sceneLabel, 12, 0xff626262, false), spacing(-1, 0, 0, 5));
        }
        // With chapters the heading is pending overview, overview or excerpts; without chapters it
        // is excerpts when incomplete, otherwise the summary title.
        overviewCard.addView(text(chapters
                        ? (partial ? tr(ru, "整场概览 · 待完成", "Общий обзор · не завершён")
                        : !incomplete ? tr(ru, "整场概览", "Общий обзор")
                        : tr(ru, "原话摘录", "Выдержки из разговора"))
                        : (incomplete ? tr(ru, "原话摘录", "Выдержки из разговора")
                        : tr(ru, "对话总结", "Итоги разговора")),
                17, 0xff171717, true), spacing(-1, 0, 0, 4));
        overviewCard.addView(selectable(overview, 16, 0xff171717));
        content.addView(overviewCard, spacing(-1, 0, 0, 3));
        if (chapters) {
            renderSummaryChapters(meeting, summary, archive, ru);
        } else {
            stringsSection(tr(ru, "主要话题", "Основные темы"), summary.optJSONArray("topics"));
            stringsSection(tr(ru, "明确结论", "Подтверждённые выводы"), summary.optJSONArray("decisions"));
        }
        JSONArray insights = summary.optJSONArray("insights");
        if (insights != null && insights.length() > 0) {
            section(tr(ru, "值得留意", "На что обратить внимание"));
            for (int i = 0; i < insights.length(); i++) {
                JSONObject insight = insights.optJSONObject(i);
                if (insight == null) continue;
                content.addView(text(insightLabel(insight.optString("kind"), ru) + " · "
                                + insight.optString("title"), 15, 0xff171717, true),
                        spacing(-1, 0, 7, 3));
                content.addView(selectable(insight.optString("analysis"), 15, 0xff171717));
                JSONArray evidence = insight.optJSONArray("evidenceIds");
                // Evidence for a live meeting comes from the store, for an archive from its
                // snapshot.
                if (evidence != null) content.addView(button(tr(ru, "查看对应原话", "Посмотреть исходные реплики"),
                        () -> {if (archive == null) showEvidence(meeting.id, evidence, ru);
                        else showArchiveEvidence(archive, evidence, ru);}), spacing(-1, 0, 3, 9));
            }
        }
        JSONArray languageNotes = summary.optJSONArray("languageNotes");
        if (languageNotes != null && languageNotes.length() > 0) {
            section(tr(ru, "语言与理解", "Язык и смысл"));
            for (int i = 0; i < languageNotes.length(); i++) {
                JSONObject note = languageNotes.optJSONObject(i);
                if (note == null) continue;
                content.addView(selectable(note.optString("detail"), 15, 0xff171717));
                JSONArray evidence = note.optJSONArray("evidenceIds");
                if (evidence != null) {
                    content.addView(button(tr(ru, "查看对应原话", "Посмотреть исходные реплики"),
                            () -> {if (archive == null) showEvidence(meeting.id, evidence, ru);
                            else showArchiveEvidence(archive, evidence, ru);}),
                            spacing(-1, 0, 3, 9));
                }
            }
        }
        JSONArray actions = summary.optJSONArray("actions");
        // Actions and open questions belong to the flat layout only.
        if (!chapters && actions != null && actions.length() > 0) {
            section(tr(ru, "待办事项", "Следующие шаги"));
            for (int i = 0; i < actions.length(); i++) {
                JSONObject action = actions.optJSONObject(i);
                if (action == null) continue;
                String line = "• " + action.optString("task");
                if (!action.optString("owner").isEmpty())
                    line += tr(ru, "\n  负责人：", "\n  Ответственный: ") + action.optString("owner");
                if (!action.optString("deadline").isEmpty())
                    line += tr(ru, "\n  时间：", "\n  Срок: ") + action.optString("deadline");
                content.addView(selectable(line, 15, 0xff171717));
            }
        }
        if (!chapters) stringsSection(tr(ru, "待确认", "Открытые вопросы"), summary.optJSONArray("openQuestions"));
        stringsSection(tr(ru, "说明", "Примечания"), summary.optJSONArray("warnings"));
        LinearLayout actionLayout = actions();
        addAction(actionLayout, button(tr(ru, partial ? "复制已完成内容" : incomplete ? "复制原话摘录" : "复制总结",
                partial ? "Скопировать готовые части" : incomplete ? "Скопировать выдержки" : "Скопировать итоги"), () -> {
            ClipboardManager manager = (ClipboardManager) host.getSystemService(Context.CLIPBOARD_SERVICE);
            if (manager == null) return;
            manager.setPrimaryClip(ClipData.newPlainText(tr(ru, "对话总结", "Итоги разговора"),
                            sharedSummaryText(summary, ru)));
            notice(tr(ru, "总结已复制", "Итоги скопированы."));
        }));
        // Research attaches only to a live, ready, complete summary whose meeting is not
        // generating.
        boolean readyForResearch = "ready".equals(meeting.status) && !meeting.id.equals(generatingId);
        content.addView(actionLayout, spacing(-1, 0, 16, 0));
        if (readyForResearch && archive == null && !incomplete) {
            research.attach(content, meeting, summary);
        }
    }

    /**
     * Chapter cards with a collapsed body. The count comes from progress.completed over the
     * chapter count: completed 2 of 5 chapters shows 2 / 5.
     */
    private void renderSummaryChapters(ConversationHistoryStore.Meeting meeting, JSONObject summary,
                                       ConversationHistoryStore.SummaryArchive archive, boolean ru) {
        JSONArray chapters = summary.optJSONArray("chapters");
        if (chapters == null || chapters.length() == 0) return;
        section(tr(ru, "章节详情", "Главы разговора"));
        JSONObject progress = summary.optJSONObject("progress");
        int completed = progress == null ? 0 : progress.optInt("completed");
        int total = chapters.length();
        content.addView(text(tr(ru, "已完成 ", "Готово ") + completed + " / " + total
                        + tr(ru, " 章", " глав"), 12, 0xff626262, false),
                spacing(-1, 0, 0, 9));
        for (int i = 0; i < chapters.length(); i++) {
            JSONObject chapter = chapters.optJSONObject(i);
            if (chapter == null) continue;
            // Only a verified chapter shows its content; others show a waiting note.
            boolean completedChapter = "verified".equals(chapter.optString("completionStatus"));
            LinearLayout card = column();
            card.setBackground(round(0xfff5f5f5, 0xffe8e8e8, 14));
            // Collapsed chapter body, toggled by the header
            LinearLayout body = column();
            // Bodies start hidden; the header toggles them.
            body.setPadding(dp(14), 0, dp(14), dp(14));
            body.setVisibility(View.GONE);
            String headline = (i + 1) + ". " + chapter.optString("title");
            card.addView(summaryChapterHeader(headline, chapterRange(chapter, ru) + " · "
                            + chapter.optInt("entryCount") + tr(ru, " 句", " репл.") + " · "
                            + tr(ru, completedChapter ? "已完成" : "待重试",
                            completedChapter ? "Готово" : "Нужно повторить"), body, ru),
                    new LinearLayout.LayoutParams(-1, -2));
            if (completedChapter) {
                body.addView(selectable(chapter.optString("overview"), 15, 0xff171717));
                JSONArray chapterTopics = chapter.optJSONArray("topics");
                if (chapterTopics != null && chapterTopics.length() > 0) {
                    for (int t = 0; t < chapterTopics.length(); t++) {
                        body.addView(selectable("• " + chapterTopics.optString(t), 14, 0xff171717),
                                spacing(-1, 0, 7, 0));
                    }
                }
                JSONArray evidence = chapter.optJSONArray("evidenceIds");
                if (evidence != null && evidence.length() > 0) {
                    body.addView(button(tr(ru, "查看对应原话", "Посмотреть исходные реплики"),
                            () -> {if (archive == null) showEvidence(meeting.id, evidence, ru);
                            else showArchiveEvidence(archive, evidence, ru);}),
                            spacing(-1, 0, 12, 0));
                }
            } else {
                body.addView(text(tr(ru,
                                "本章原话已保存，摘要尚未完成。点击上方“继续完成”只补未完成部分。",
                                "Реплики этой главы сохранены, итог ещё не готов. Кнопка продолжения завершит только оставшиеся части."),
                        14, 0xff626262, false));
            }
            card.addView(body, new LinearLayout.LayoutParams(-1, -2));
            content.addView(card, spacing(-1, 0, 0, 10));
        }
    }


    /**
     * Clickable chapter header. It reports itself as a button, and its child labels are hidden
     * from accessibility so the content description carries title, subtitle and action. A click
     * toggles the body, the label text, the arrow rotation by 180 degrees and the narration.
     */
    private LinearLayout summaryChapterHeader(
            String title,
            String subtitle,
            LinearLayout body,
            boolean russian
    ) {
        LinearLayout header = new LinearLayout(host) {
            @Override public CharSequence getAccessibilityClassName() { return Button.class.getName(); }
        };
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setMinimumHeight(dp(48));
        header.setPadding(dp(14), dp(12), dp(14), dp(12));
        header.setFocusable(true);
        header.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        header.setForeground(new RippleDrawable(
                ColorStateList.valueOf(0x14000000),
                null,
                round(Color.WHITE, 0, 14)
        ));
        LinearLayout labels = column();
        labels.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        labels.addView(text(title, 15, 0xff171717, true));
        labels.addView(text(subtitle, 12, 0xff626262, false), spacing(-1, 0, 4, 0));
        header.addView(labels, new LinearLayout.LayoutParams(0, -2, 1f));
        LinearLayout translationAction = actions();
        translationAction.setGravity(Gravity.CENTER_VERTICAL);
        translationAction.setPadding(dp(8), dp(6), dp(7), dp(6));
        translationAction.setBackground(round(Color.WHITE, 0xffe8e8e8, 10));
        translationAction.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        String expandText = tr(russian, "\u5c55\u5f00", "Раскрыть");
        String collapseText = tr(russian, "\u6536\u8d77", "Свернуть");
        TextView state = text(expandText, 13, 0xff171717, true);
        state.setSingleLine(true);
        translationAction.addView(state);
        ImageView stateArrow = new ImageView(host);
        stateArrow.setImageResource(R.drawable.trial_summary_chapter_chevron);
        LinearLayout.LayoutParams stateArrowParams = new LinearLayout.LayoutParams(dp(14), dp(14));
        stateArrowParams.setMarginStart(dp(4));
        translationAction.addView(stateArrow, stateArrowParams);
        LinearLayout.LayoutParams translationParams = new LinearLayout.LayoutParams(-2, -2);
        translationParams.setMarginStart(dp(10));
        header.addView(translationAction, translationParams);
        String stateNarration = title + ". " + subtitle + ". ";
        String expandNarration = tr(russian, "\u5c55\u5f00\u7ae0\u8282\u8be6\u60c5", "Раскрыть главу");
        String collapseNarration = tr(russian, "\u6536\u8d77\u7ae0\u8282\u8be6\u60c5", "Свернуть главу");
        header.setContentDescription(stateNarration + expandNarration);
        header.setOnClickListener(click -> {
            boolean collapse = body.getVisibility() == View.VISIBLE;
            body.setVisibility(collapse ? View.GONE : View.VISIBLE);
            state.setText(collapse ? expandText : collapseText);
            stateArrow.setRotation(collapse ? 0f : 180f);
            header.setContentDescription(stateNarration + (collapse ? expandNarration : collapseNarration));
        });
        return header;
    }

    /**
     * HH:mm range in the device time zone; missing times read as 0.
     */
    private String chapterRange(JSONObject chapter, boolean russian) {
        java.text.SimpleDateFormat time = new java.text.SimpleDateFormat("HH:mm", russian ? new java.util.Locale("ru") : java.util.Locale.SIMPLIFIED_CHINESE);
        return time.format(new java.util.Date(chapter.optLong("startedAt"))) + "–"
                + time.format(new java.util.Date(chapter.optLong("endedAt")));
    }

    /**
     * Unknown states get a generic unconfirmed label.
     */
    private static String completionLabel(String status, boolean russian) {
        if ("verified".equals(status)) return tr(russian, "\u603b\u7ed3\u5b8c\u6210", "Итоги готовы");
        if ("partial".equals(status)) {
            return tr(russian, "\u7ae0\u8282\u5df2\u4fdd\u5b58 \u00b7 \u6574\u573a\u603b\u7ed3\u672a\u5b8c\u6210",
                    "Главы сохранены · общий итог не завершён");
        }
        if ("degraded".equals(status)) {
            return tr(russian, "\u539f\u8bdd\u6458\u5f55 \u00b7 \u6838\u5bf9\u672a\u5b8c\u6210",
                    "Выдержки · проверка не завершена");
        }
        if ("legacy".equals(status)) return tr(russian, "\u5386\u53f2\u603b\u7ed3", "Ранее сохранённые итоги");
        return tr(russian, "\u603b\u7ed3\u72b6\u6001\u6682\u65f6\u65e0\u6cd5\u786e\u8ba4", "Статус итогов не подтверждён");
    }

    /** Re-checks a stored summary from its exact original snapshot. */
    private void retryArchive(ConversationHistoryStore.SummaryArchive archive) {
        // Ignored while any summary runs.
        if (closed || !generatingId.isEmpty()) return;
        if (client == null) {
            notice(ui("\u8bf7\u5148\u767b\u5f55\u5e76\u8fde\u63a5\u670d\u52a1\uff0c\u518d\u91cd\u65b0\u6838\u5bf9",
                    "Войдите и подключитесь к сервису для повторной проверки."));
            return;
        }
        if (!"exact".equals(archive.snapshotState) || archive.entries.isEmpty()) {
            notice(ui("\u8fd9\u4efd\u65e7\u603b\u7ed3\u672a\u4fdd\u5b58\u539f\u8bdd\uff0c\u65e0\u6cd5\u91cd\u65b0\u6838\u5bf9",
                    "Для этого старого итога нет снимка реплик."));
            return;
        }
        // Utterances are built before any state changes, so a bad snapshot leaves the controller
        // idle.
        final JSONArray utterances = new JSONArray();
        try {
            for (ConversationHistoryStore.Entry entry : archive.entries) utterances.put(entry.segment());
        } catch (Exception exception) {
            notice(storageError("\u603b\u7ed3\u539f\u8bdd\u5feb\u7167\u4e0d\u53ef\u7528"));
            return;
        }
        // Uses the archive's meeting id so owns() tracks this run like a live one.
        generatingId = archive.meetingId;
        long generation = ++summaryGeneration;
        publish();
        refreshVisible();
        JSONArray source;
        try {
            // The archive payload's entries are sent as the source snapshot.
            source = new JSONObject(archive.payloadJson).getJSONArray("entries");
        } catch (Exception exception) {
            retryArchiveFailed(archive.meetingId, generation, "\u603b\u7ed3\u539f\u8bdd\u5feb\u7167\u4e0d\u53ef\u7528");
            return;
        }
        boolean queued = client.request(archive.meetingId, archive.language, utterances, source, resumeSummary(archive.summaryJson, archive.meetingId, archive.language), new MeetingSummaryClient.Listener() {
            @Override public void onResult(String meetingId, JSONObject summary) {
                // The result becomes a new archive version, which is opened when this run still
                // owns the meeting.
                store.appendRetriedSummary(archive, summary, new ConversationHistoryStore.Callback<ConversationHistoryStore.SummaryArchive>() {
                    @Override public void onResult(ConversationHistoryStore.SummaryArchive result) {
                        if (summarySync != null && !closed) summarySync.kick(false);
                        if (!owns(meetingId, generation)) return;
                        generatingId = "";
                        publish();
                        refreshVisible();
                        openArchive(result);
                        notice("partial".equals(result.completionStatus)
                                ? ui("\u5df2\u8865\u5145\u5b8c\u6210\u90e8\u5206\u7ae0\u8282\uff0c\u539f\u8bdd\u548c\u5386\u6b21\u7248\u672c\u5df2\u4fdd\u7559", "Часть глав дополнена. Реплики и прежние версии сохранены.")
                                : "degraded".equals(result.completionStatus)
                                ? ui("\u6838\u5bf9\u672a\u5b8c\u6210\uff0c\u539f\u8bdd\u548c\u5386\u6b21\u7248\u672c\u5df2\u4fdd\u7559", "Проверка не завершена. Реплики и прежние версии сохранены.")
                                : ui("\u6838\u5bf9\u5b8c\u6210\uff0c\u5df2\u4fdd\u5b58\u4e3a\u65b0\u7248\u672c", "Проверка завершена. Сохранена новая версия."));
                    }
                    @Override public void onError(String message) { retryArchiveFailed(meetingId, generation, message); }
                });
            }
            @Override public void onIssue(String meetingId, String message, String detail) {
                retryArchiveFailed(meetingId, generation, message);
            }
        });
        // Not queued: ownership is released and a notice shown.
        if (!queued) retryArchiveFailed(archive.meetingId, generation, ui("\u6682\u65f6\u65e0\u6cd5\u5f00\u59cb\u6838\u5bf9\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5", "Не удалось начать проверку. Повторите позже."));
    }

    /**
     * Unlike failed(), nothing is written to the store; ownership is released and a notice shown.
     */
    private void retryArchiveFailed(String meetingId, long generation, String message) {
        if (!owns(meetingId, generation)) return;
        generatingId = "";
        publish();
        refreshVisible();
        notice(storageError(message));
    }

    /** Only a partial version-2 summary of the same meeting and language lets the retry resume its chapters. */
    private JSONObject resumeSummary(String summaryJson, String meetingId, String language) {
        // Unparseable or empty JSON returns null, so a full run starts.
        try {
            JSONObject source = new JSONObject(summaryJson);
            return source.optInt("version") == 2
                    && meetingId.equals(source.optString("meetingId"))
                    && language.equals(source.optString("language"))
                    && "partial".equals(SummaryCompletionStatus.read(source))
                    ? source : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /** Shows the stored originals referenced by a summary's evidence link. */
    private void showEvidence(String meetingId, JSONArray refs, boolean russian) {
        long generation = pageGeneration;
        ArrayList<String> ids = new ArrayList<>();
        // At most the first 16 references are loaded.
        for (int i = 0; i < refs.length() && i < 16; i++) ids.add(refs.optString(i));
        store.loadEvidence(meetingId, ids, new ConversationHistoryStore.Callback<List<ConversationHistoryStore.Entry>>() {
            @Override public void onResult(List<ConversationHistoryStore.Entry> entries) {
                if (!page(generation)) return;
                LinearLayout page = readingPage();
                LinearLayout header = actions();
                header.setGravity(Gravity.CENTER_VERTICAL);
                Button backToHistory = PreviewDialogStyle.backButton(host, () -> {
                    if (evidenceDialog != null) evidenceDialog.dismiss();
                });
                backToHistory.setContentDescription(tr(russian, "\u8fd4\u56de", "Назад"));
                header.addView(backToHistory, new LinearLayout.LayoutParams(dp(44), dp(44)));
                TextView title = text(tr(russian, "\u5bf9\u5e94\u539f\u8bdd", "Исходные реплики"), 18, 0xff171717, true);
                title.setPadding(dp(10), 0, 0, 0);
                header.addView(title, new LinearLayout.LayoutParams(0, -2, 1f));
                page.addView(header, new LinearLayout.LayoutParams(-1, dp(58)));
                LinearLayout body = column();
                body.addView(text(tr(russian, "\u8fd9\u4e9b\u539f\u8bdd\u6765\u81ea\u672c\u6b21\u5bf9\u8bdd\uff0c\u4f9b\u56de\u770b\u6838\u5bf9\u3002", "Реплики из этого разговора для проверки итогов."), 14, 0xff626262, false), spacing(-1, 0, 8, 13));
                if (entries.isEmpty()) body.addView(text(tr(russian, "\u5bf9\u5e94\u539f\u8bdd\u6682\u65f6\u65e0\u6cd5\u8bfb\u53d6", "Исходные реплики недоступны"), 14, 0xff626262, false));
                for (ConversationHistoryStore.Entry entry : entries) addUtterance(body, entry, russian);
                readingScroll(page, body);
                // One evidence dialog at a time; the dismiss listener clears the field only for
                // its own dialog.
                if (evidenceDialog != null) evidenceDialog.dismiss();
                Dialog evidence = PreviewDialogStyle.createTall(host, page);
                evidenceDialog = evidence;
                evidence.setOnDismissListener(ignored -> {
                    if (evidenceDialog == evidence) evidenceDialog = null;
                });
                PreviewDialogStyle.showTall(evidence);
                PreviewDialogStyle.tallBody(evidence, page);
            }
            @Override public void onError(String message) {
                if (page(generation)) notice(storageError(message));
            }
        });
    }

    /** Summary text for sharing, followed by an app signature. */
    private String sharedSummaryText(JSONObject summary, boolean russian) {
        // Trailing whitespace of the summary is trimmed before the signature.
        return summaryText(summary).trim() + "\n\n——\n"
                + tr(russian,
                    "\u6765\u81ea\u4e07\u4fc4\u5927\u7ffb\u8bd1 App \u00b7 \u8ba9\u4e2d\u4fc4\u4ea4\u6d41\u66f4\u8f7b\u677e",
                    "Подготовлено в 万俄大翻译 App — общайтесь на русском и китайском без барьеров.");
    }

    /**
     * Plain-text summary: title, overview, completion state and chapters when present, insights
     * and language notes, then the flat arrays; object items print as task — owner / deadline,
     * other items as they are.
     */
    private String summaryText(JSONObject summary) {
        StringBuilder out = new StringBuilder(summary.optString("title")).append('\n')
                .append(summary.optString("overview"));
        boolean russian = "ru".equals(summary.optString("language"));
        if (SummaryChapters.available(summary)) {
            if (SummaryCompletionStatus.incomplete(summary)) {
                out.append('\n').append(completionLabel(SummaryCompletionStatus.state(summary), russian));
            }
            JSONArray chapters = summary.optJSONArray("chapters");
            if (chapters != null) for (int i = 0; i < chapters.length(); i++) {
                JSONObject ch = chapters.optJSONObject(i);
                if (ch == null) continue;
                out.append("\n\n").append(i + 1).append(". ").append(ch.optString("title"))
                        .append(" · ").append(chapterRange(ch, russian));
                // Unfinished chapters print a short note instead of content.
                if (!"verified".equals(ch.optString("completionStatus"))) {
                    out.append('\n').append(tr(russian,
                            "本章摘要未完成", "Итог главы ещё не готов"));
                    continue;
                }
                out.append('\n').append(ch.optString("overview"));
                JSONArray topics = ch.optJSONArray("topics");
                if (topics != null) for (int j = 0; j < topics.length(); j++)
                    out.append("\n• ").append(topics.optString(j));
            }
        }
        for (String key : new String[]{"insights", "languageNotes"}) {
            JSONArray array = summary.optJSONArray(key);
            if (array == null) continue;
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item == null) continue;
                out.append("\n• ");
                if ("insights".equals(key))
                    out.append('[').append(insightLabel(item.optString("kind"), russian)).append("] ")
                            .append(item.optString("title")).append(" — ").append(item.optString("analysis"));
                else out.append(item.optString("detail"));
            }
        }
        for (String key : new String[]{
                "topics", "decisions", "actions", "openQuestions", "warnings"}) {
            JSONArray array = summary.optJSONArray(key);
            if (array == null) continue;
            for (int i = 0; i < array.length(); i++) {
                Object raw = array.opt(i);
                if (raw instanceof JSONObject) {
                    JSONObject item = (JSONObject) raw;
                    out.append("\n• ").append(item.optString("task"));
                    if (!item.optString("owner").isEmpty())
                        out.append(" — ").append(item.optString("owner"));
                    if (!item.optString("deadline").isEmpty())
                        out.append(" / ").append(item.optString("deadline"));
                } else out.append("\n• ").append(raw);
            }
        }
        return out.toString();
    }

    /**
     * Numbered rows with a rule after each; a null or empty array draws nothing.
     */
    private void stringsSection(String title, JSONArray values) {
        if (values == null || values.length() == 0) return;
        section(title);
        for (int i = 0; i < values.length(); i++) {
            LinearLayout row = actions();
            row.addView(text((i + 1) + ".", 13, -10329502, false),
                    new LinearLayout.LayoutParams(dp(24), LinearLayout.LayoutParams.WRAP_CONTENT));
            row.addView(selectable(values.optString(i), 15, -15263977),
                    new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            content.addView(row, spacing(-1, 0, 6, 0));
            rule(content, 5);
        }
    }

    /**
     * Strips the "session:" prefix: "session:abc" gives "abc"; other ids are returned unchanged.
     */
    private String rawSession(ConversationHistoryStore.Entry entry) {
        return entry.sessionId.startsWith("session:") ? entry.sessionId.substring(8) : entry.sessionId;
    }

    /**
     * On a detail page the scope is loaded first: a restricted-audio scope opens only that scope,
     * otherwise the whole session. The result is dropped if another page opened meanwhile.
     */
    private void openMedia(String sessionId, String entryId, long at) {
        if (media == null) return;
        String selected = visibleId;
        if (!selected.isEmpty()) {
            store.loadMediaScopes(Collections.singletonList(selected),
                    new ConversationHistoryStore.Callback<Map<String,
                            ConversationHistoryStore.MediaScope>>() {
                        @Override public void onResult(
                                Map<String, ConversationHistoryStore.MediaScope> scopes) {
                            if (closed || !selected.equals(visibleId) || media == null) return;
                            ConversationHistoryStore.MediaScope scope = scopes.get(selected);
                            if (scope == null) return;
                            if (mediaPanel != null) mediaPanel.close();
                            mediaPanel = new TranslationMediaPanel(host, media, russianUi(), mediaPlayback);
                            if (scope.restrictAudio) mediaPanel.open(scope, entryId, at);
                            else mediaPanel.open(sessionId, entryId, at);
                        }
                    });
            return;
        }
        if (mediaPanel != null) mediaPanel.close();
        mediaPanel = new TranslationMediaPanel(host, media, russianUi(), mediaPlayback);
        mediaPanel.open(sessionId, entryId, at);
    }

    /**
     * Flat icon button; the label becomes its content description.
     */
    private ImageButton mediaIcon(String icon, String label, Runnable action) {
        ImageButton value = new ImageButton(host);
        value.setImageDrawable(UiIcons.drawable(icon, -8947849));
        value.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        value.setPadding(dp(9), dp(9), dp(9), dp(9));
        value.setBackgroundColor(0);
        value.setElevation(0f);
        value.setContentDescription(label);
        value.setOnClickListener(view -> action.run());
        return value;
    }

    /**
     * Views belong to the page being replaced.
     */
    private void clearMediaRows() {
        mediaRows.clear();
        photoButtons.clear();
        markerButtons.clear();
    }

    /**
     * On the list the rows containing the entry are redrawn; on a detail page only that entry's
     * photo, marker and background change.
     */
    void onMediaChanged(String entryId) {
        if (closed || media == null || dialog == null || !dialog.isShowing()) return;
        if (visibleId.isEmpty()) {
            refreshEntryListMetadata(entryId);
            return;
        }
        ImageButton photo = photoButtons.get(entryId);
        if (photo != null) photoIcon(photo, entryId);
        ImageButton marker = markerButtons.get(entryId);
        if (marker != null) marker.setImageDrawable(UiIcons.drawable(
                media.marked(entryId) ? "entry_marker_marked" : "entry_marker",
                -8947849));
        View row = mediaRows.get(entryId);
        // Marked rows get a tinted background, others white.
        if (row != null) row.setBackground(round(media.marked(entryId)
                ? -657931 : -1, 0, 9));
    }

    /**
     * Shows the thumbnail when cached, otherwise the camera icon, and requests the thumbnail when
     * the entry has a photo.
     */
    private void photoIcon(ImageButton button, String entryId) {
        Bitmap thumb = media.thumbnail(entryId);
        button.setImageDrawable(thumb == null
                ? UiIcons.drawable("entry_camera", -8947849)
                : new EntryPhotoIcon(thumb));
        if (media.hasPhoto(entryId)) media.loadThumbnail(entryId);
    }

    /**
     * Brings every row of the page up to date with the media client's current marks and
     * thumbnails.
     */
    private void refreshMediaRows() {
        if (media == null) return;
        for (Map.Entry<String, ImageButton> entry : photoButtons.entrySet())
            photoIcon(entry.getValue(), entry.getKey());
        for (Map.Entry<String, View> entry : mediaRows.entrySet())
            entry.getValue().setBackground(round(media.marked(entry.getKey())
                    ? -657931 : -1, 0, 9));
        for (Map.Entry<String, ImageButton> entry : markerButtons.entrySet())
            entry.getValue().setImageDrawable(UiIcons.drawable(media.marked(entry.getKey())
                    ? "entry_marker_marked" : "entry_marker", -8947849));
    }

    private void addUtterance(LinearLayout root, ConversationHistoryStore.Entry entry, boolean russian) {
        addUtterance(root, entry, russian, false);
    }

    /**
     * One entry row. Media controls appear only with a client, on non-photo pages and for
     * non-cloud sessions. Text locales are set per language; on photo pages the source uses the
     * entry language and the translation a detected one.
     */
    private void addUtterance(LinearLayout root, ConversationHistoryStore.Entry entry,
            boolean russian, boolean sourcePrimary) {
        boolean chinese = "zh".equals(entry.sourceLanguage);
        String sessionId = rawSession(entry);
        LinearLayout box = column();
        box.setPadding(dp(7), dp(2), dp(7), dp(4));
        mediaRows.put(entry.id, box);
        box.setBackground(round(media != null && media.marked(entry.id)
                ? -657931 : -1, 0, 9));
        root.addView(box, spacing(-1, 0, 10, 0));
        String time = new SimpleDateFormat("HH:mm", russian
                ? new Locale("ru") : Locale.SIMPLIFIED_CHINESE).format(new Date(entry.at));
        LinearLayout top = actions();
        top.setGravity(Gravity.CENTER_VERTICAL);
        String label = entry.participant.isEmpty() ? time : entry.participant + " · " + time;
        TextView who = text(label, 11, -10329502, false);
        who.setMaxLines(1);
        who.setEllipsize(TextUtils.TruncateAt.END);
        who.setMaxWidth(dp(125));
        top.addView(who, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        top.addView(deleteButton(ui("删除这条翻译", "Удалить реплику"), () ->
                confirmEntryDeletion(entry)), new LinearLayout.LayoutParams(dp(28), dp(28)));
        // Cloud sessions get no playback, photo or marker buttons.
        if (media != null && !sourcePrimary && !entry.sessionId.startsWith("cloud:")) {
            top.addView(mediaIcon("volume", ui("播放这句附近的原声", "Послушать эту реплику"),
                    () -> openMedia(sessionId, entry.id, entry.at)),
                    new LinearLayout.LayoutParams(dp(34), dp(34)));
            ImageButton photo = mediaIcon("entry_camera", ui("查看照片", "Посмотреть фото"),
                    () -> openMedia(sessionId, entry.id, entry.at));
            photoButtons.put(entry.id, photo);
            photoIcon(photo, entry.id);
            top.addView(photo, new LinearLayout.LayoutParams(dp(34), dp(34)));
            // Toggles the mark; both outcomes redraw all rows so the button matches the stored
            // state.
            ImageButton marker = mediaIcon("entry_marker", ui("标记这句", "Отметить реплику"), () ->
                    media.mark(sessionId, entry.id, !media.marked(entry.id),
                            new TranslationMediaClient.Reply() {
                                @Override public void failed(int code) {
                                    notice(ui("标记暂未保存，请重试", "Не удалось сохранить отметку"));
                                    refreshMediaRows();
                                }

                                @Override public void ready(JSONObject body) {
                                    refreshMediaRows();
                                }
                            }));
            markerButtons.put(entry.id, marker);
            if (media.marked(entry.id))
                marker.setImageDrawable(UiIcons.drawable("entry_marker_marked",
                        -8947849));
            top.addView(marker, new LinearLayout.LayoutParams(dp(34), dp(34)));
        }
        // Copies the translation, or the original when there is none.
        top.addView(mediaIcon("entry_copy", ui("复制这条翻译", "Скопировать перевод"), () ->
                        copyEntryText(entry.translation.isEmpty() ? entry.original : entry.translation)),
                new LinearLayout.LayoutParams(dp(34), dp(34)));
        box.addView(top);
        TextView source = selectable(entry.original, 14, -10329502);
        source.setTextLocale(sourcePrimary ? Locale.forLanguageTag(entry.sourceLanguage)
                : (chinese ? Locale.SIMPLIFIED_CHINESE : new Locale("ru")));
        box.addView(source);
        boolean missing = entry.translation.isEmpty();
        // A missing translation shows a placeholder in the muted color.
        String shown = missing ? tr(russian, "暂无译文，原文已保存",
                "Оригинал сохранён. Перевода пока нет.") : entry.translation;
        TextView translation = selectable(shown, 16, missing
                ? -10329502 : -15263977);
        translation.setPadding(0, dp(5), 0, dp(7));
        translation.setTextLocale(sourcePrimary
                ? ("zh".equals(CaptionTranslator.detectLanguage(shown, "zh"))
                        ? Locale.SIMPLIFIED_CHINESE : new Locale("ru"))
                : (chinese ? new Locale("ru") : Locale.SIMPLIFIED_CHINESE));
        box.addView(translation);
        rule(root, 8);
    }

    /**
     * Section heading on the current content target.
     */
    private void section(String title) {
        content.addView(text(title, 17, -15263977, true), spacing(-1, 0, 23, 8));
    }

    /**
     * Null or empty text copies nothing; no notice without a clipboard.
     */
    private void copyEntryText(String value) {
        if (value == null || value.isEmpty()) return;
        ClipboardManager clipboard = (ClipboardManager)
                host.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) return;
        clipboard.setPrimaryClip(ClipData.newPlainText(ui("翻译", "Перевод"), value));
        notice(ui("已复制", "Скопировано"));
    }

    /**
     * Hairline of at least 1 px with a top margin.
     */
    private void rule(LinearLayout parent, int top) {
        View view = new View(host);
        view.setBackgroundColor(-1513240);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                -1, Math.max(1, dp(1f / 2f)));
        params.topMargin = dp(top);
        parent.addView(view, params);
    }

    private LinearLayout column() {
        LinearLayout value = new LinearLayout(host);
        value.setOrientation(LinearLayout.VERTICAL);
        return value;
    }

    /**
     * Horizontal row, the LinearLayout default.
     */
    private LinearLayout actions() {
        LinearLayout value = new LinearLayout(host);
        value.setGravity(Gravity.START);
        return value;
    }

    /**
     * Equal-width buttons; all but the first get a start margin.
     */
    private void addAction(LinearLayout row, Button button) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        if (row.getChildCount() > 0) params.setMarginStart(dp(7));
        row.addView(button, params);
    }

    /**
     * Width passes through (-1 fill, -2 wrap); height 0 means wrap content.
     */
    private LinearLayout.LayoutParams spacing(int width, int height, int top, int bottom) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                width, height == 0 ? -2 : height);
        params.topMargin = dp(top);
        params.bottomMargin = dp(bottom);
        return params;
    }

    private LinearLayout readingPage() {
        LinearLayout value = column();
        value.setPadding(dp(20), dp(12), dp(20), dp(18));
        return value;
    }

    /**
     * Centers a 620 dp column: if dp(620) is 1240 px, a 1440 px width leaves (1440 - 1240) / 2 =
     * 100 px per side, never less than dp(18).
     */
    private void applyPagePadding(LinearLayout view, int left, int top, int right, int bottom, int width) {
        int side = Math.max(dp(18), (width - left - right - dp(620)) / 2);
        view.setPadding(side + left, dp(5) + top, side + right, dp(5) + bottom);
    }

    /**
     * The scroll view takes the remaining height through weight 1.
     */
    private ScrollView readingScroll(LinearLayout parent, LinearLayout page) {
        ScrollView scroll = new ScrollView(host);
        scroll.setFillViewport(false);
        scroll.setVerticalScrollBarEnabled(false);
        page.setPadding(0, dp(5), 0, dp(22));
        scroll.addView(page, new FrameLayout.LayoutParams(-1, -2));
        parent.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        return scroll;
    }

    /**
     * White full-screen window with light system bars; the light navigation bar flag needs API 26.
     */
    private void styleReadingWindow(Dialog dialog, View root) {
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(-1));
            window.setLayout(-1, -1);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(-1);
            window.setNavigationBarColor(-1);
            int flags = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            window.getDecorView().setSystemUiVisibility(flags);
        }
        root.requestApplyInsets();
    }

    /**
     * Posted so it runs after layout, and dropped if the page changed.
     */
    private void restoreScroll(long token, int scroll) {
        ScrollView target = readingScroll;
        target.post(() -> {
            if (page(token)) target.scrollTo(0, scroll);
        });
    }

    /**
     * Selectable text with a little vertical padding.
     */
    private TextView selectable(String value, int sp, int color) {
        TextView view = text(value, sp, color, false);
        view.setTextIsSelectable(true);
        view.setPadding(0, dp(2), 0, dp(4));
        return view;
    }

    /**
     * Base text view; fallback line spacing exists from API 28.
     */
    private TextView text(String value, int sp, int color, boolean strong) {
        TextView view = new TextView(host);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setTypeface(strong ? PreviewDialogStyle.medium() : PreviewDialogStyle.regular());
        view.setIncludeFontPadding(false);
        view.setLineSpacing(dp(3), 1.0f);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) view.setFallbackLineSpacing(true);
        return view;
    }

    /**
     * Compact symbol button; the label becomes its content description.
     */
    private Button navButton(String symbol, String label, Runnable action) {
        Button button = actionButton(symbol, false, action);
        button.setContentDescription(label);
        button.setTextSize(25f);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setPadding(0, 0, 0, 0);
        button.setBackground(touch(-657931, 0, 24));
        return button;
    }

    /**
     * The active language is disabled so it cannot be picked again.
     */
    private Button languageButton(String label, boolean active, Runnable action) {
        Button button = button(label, action);
        button.setSelected(active);
        button.setEnabled(!active);
        button.setTextColor(active ? -15263977 : -10329502);
        button.setTypeface(active ? PreviewDialogStyle.medium() : PreviewDialogStyle.regular());
        button.setBackground(touch(active ? -1 : -657931,
                active ? -1513240 : 0, 10));
        return button;
    }

    private Button button(String label, Runnable action) {
        return actionButton(label, false, action);
    }

    /**
     * Clicks after close are ignored.
     */
    private Button actionButton(String label, boolean primary, Runnable action) {
        Button button = PreviewDialogStyle.action(host, label, primary);
        button.setTextSize(14f);
        button.setElevation(0f);
        button.setStateListAnimator(null);
        button.setOnClickListener(view -> {
            if (!closed) action.run();
        });
        return button;
    }

    /**
     * Only a non-zero stroke color draws a hairline border.
     */
    private GradientDrawable round(int color, int stroke, int radius) {
        GradientDrawable value = PreviewDialogStyle.round(host, color, radius);
        if (stroke != 0) value.setStroke(Math.max(1, dp(1f / 2f)), stroke);
        return value;
    }

    /**
     * Ripple over a rounded background.
     */
    private RippleDrawable touch(int color, int stroke, int radius) {
        return new RippleDrawable(ColorStateList.valueOf(0x14000000),
                round(color, stroke, radius), null);
    }

    private int dp(float value) {
        return PreviewDialogStyle.dp(host, value);
    }

    /**
     * Known scene values are localised, ignoring case and whitespace; anything else is shown as
     * given.
     */
    private static String sceneLabel(String value, boolean ru) {
        switch (value.trim().toLowerCase(Locale.ROOT)) {
            case "business":
                return tr(ru, "商务沟通", "Деловой разговор");
            case "friends":
                return tr(ru, "朋友聊天", "Дружеский разговор");
            case "daily":
            case "daily life":
                return tr(ru, "日常交流", "Повседневный разговор");
            case "mixed":
                return tr(ru, "综合对话", "Разные темы");
            case "general":
            case "general conversation":
                return tr(ru, "对话交流", "Разговор");
            default:
                return value;
        }
    }

    /**
     * Unknown kinds are labelled as observations.
     */
    private static String insightLabel(String value, boolean ru) {
        if ("inference".equals(value)) {
            return tr(ru, "可能的理解", "Возможная интерпретация");
        }
        if ("suggestion".equals(value)) {
            return tr(ru, "建议", "Рекомендация");
        }
        return tr(ru, "对话观察", "Наблюдение");
    }

    /**
     * Translates the two default record titles for Russian; other titles pass through.
     */
    private static String recordTitle(String title, boolean ru) {
        if (!ru) return title;
        if ("对话记录".equals(title)) return "Разговор";
        if ("AI对话记录".equals(title)) return "Запись разговора";
        return title;
    }

    private static String tr(boolean ru, String zh, String rus) {
        return ru ? rus : zh;
    }

    /**
     * Russian day-first or Chinese year-first date with time.
     */
    private String date(long time) {
        return new SimpleDateFormat(
                russianUi() ? "dd.MM.yyyy HH:mm" : "yyyy-MM-dd HH:mm",
                russianUi() ? new Locale("ru") : Locale.SIMPLIFIED_CHINESE)
                .format(new Date(time));
    }

    /**
     * Chinese status labels; unknown states fall through to the regenerate label.
     */
    private static String status(String status) {
        return "recording".equals(status) ? "记录中"
                : "generating".equals(status) ? "正在生成总结"
                : "partial".equals(status) ? "章节已保存 · 待继续"
                : "degraded".equals(status) ? "原话摘录 · 核对未完成"
                : "ready".equals(status) ? "总结已完成"
                : "pending".equals(status) ? "待生成总结"
                : "可重新生成总结";
    }

    /**
     * Russian labels for the same states; Chinese goes to the single-argument version.
     */
    private static String status(String status, boolean ru) {
        if (!ru) return status(status);
        switch (status) {
            case "recording": return "Идёт запись";
            case "generating": return "Готовим итоги";
            case "ready": return "Итоги готовы";
            case "partial": return "Главы сохранены · можно продолжить";
            case "degraded": return "Выдержки · проверка не завершена";
            case "pending": return "Итоги ещё не подготовлены";
            default: return "Можно повторить";
        }
    }

    /**
     * Replaces the page with the error text and a retry button.
     */
    private void showPageError(long generation, String reason, Runnable retry) {
        // Skip results that belong to a page which has since been replaced.
        if (!page(generation)) return;
        content.removeAllViews();
        content.addView(text(storageError(reason), 15, 0xff777777, false));
        content.addView(button(ui("重试", "Повторить"), retry));
    }

    /**
     * List refreshes are coalesced; a detail page is rebuilt at once at its scroll position.
     */
    private void refreshVisible() {
        if (dialog == null || !dialog.isShowing()) return;
        final int scrollY = readingScroll.getScrollY();
        if (visibleId.isEmpty()) queueListRefresh();
        else showDetail(visibleId, visibleOffset, scrollY);
    }

    /**
     * Dismissing the main dialog runs its teardown listener.
     */
    public void dismissDialogs() {
        if (photoHistoryDialog != null) photoHistoryDialog.dismiss();
        if (deletionDialog != null) deletionDialog.dismiss();
        if (evidenceDialog != null) evidenceDialog.dismiss();
        if (dialog != null) dialog.dismiss();
    }

    /**
     * The closed flag and page token come first so pending callbacks stop. Then dialogs, sync,
     * media, research, title and summary clients shut down, an unfinished summary is marked
     * failed, the live session ends, and the main dialog is dismissed, whose listener skips
     * onDialogClosed because closed is set.
     */
    @Override
    public void close() {
        if (closed) return;
        closed = true;
        pageGeneration++;
        if (photoHistoryDialog != null) photoHistoryDialog.dismiss();
        if (deletionDialog != null) deletionDialog.dismiss();
        if (summarySync != null) {
            summarySync.close();
            summarySync = null;
        }
        if (archiveDialog != null) {
            archiveDialog.dismiss();
            archiveDialog = null;
        }
        if (mediaPanel != null) {
            mediaPanel.close();
            mediaPanel = null;
        }
        research.close();
        if (titleRequest != null) titleRequest.cancel();
        if (titleClient != null) titleClient.close();
        titleQueue.clear();
        if (client != null) client.close();
        if (!generatingId.isEmpty()) {
            store.markSummaryFailed(generatingId, "上次生成未完成，可重新生成总结", null);
        }
        store.endSession(sessionId);
        if (dialog != null) dialog.dismiss();
    }
}
