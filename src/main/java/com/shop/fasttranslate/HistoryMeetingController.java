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

/**
 * Owns the history dialogs and the per-session recording state. Every store callback checks closed
 * first, so results that arrive after close() change nothing.
 */
public final class HistoryMeetingController implements AutoCloseable {
    interface PaidAccess { boolean allow(); }
    private static final int HISTORY_FRAME_BATCH = 12;
    private static boolean avatarLoading;
    private static volatile Bitmap summaryAvatar;
    private static final ArrayList<WeakReference<HistoryMeetingController>> avatarWaiters = new ArrayList<>();

    private final Activity host;
    private final String sessionId;
    private final AccountLocalScope localScope;
    private final ConversationHistoryStore store;
    private final Listener listener;
    private final ConversationResearchPanel research;
    private CloudEndpointConfig config;
    private MeetingSummaryClient client;
    private SummarySyncClient summarySync;
    private String verifiedLegacySummaryOwner = "";

    private Dialog dialog;
    private Dialog deletionDialog;
    private Dialog evidenceDialog;
    private Dialog photoHistoryDialog;
    private ScrollView readingScroll;
    private TranslationMediaPanel mediaPanel;
    private TranslationMediaClient media;
    private TranslationMediaPanel.PlaybackListener mediaPlayback;
    private final LinkedHashMap<String, View> mediaRows = new LinkedHashMap<>();
    private final LinkedHashMap<String, ImageButton> photoButtons = new LinkedHashMap<>();
    private final LinkedHashMap<String, ImageButton> markerButtons = new LinkedHashMap<>();
    private Runnable visibilityChanged;
    private final LinkedHashMap<String, TextView> listMetadataViews = new LinkedHashMap<>();
    private final LinkedHashMap<String, ConversationHistoryStore.SessionSummary> listRows = new LinkedHashMap<>();
    private final LinkedHashMap<String, ConversationHistoryStore.MediaScope> listMediaScopes = new LinkedHashMap<>();
    private final LinkedHashMap<String, Bitmap> photoListThumbnails = new LinkedHashMap<>();
    private final ArrayDeque<String> metadataQueue = new ArrayDeque<>();
    private final HashSet<String> metadataRequested = new HashSet<>();
    private final LinkedHashSet<String> metadataDirty = new LinkedHashSet<>();
    private int metadataActive;
    private long metadataGeneration;
    private boolean metadataRefreshQueued;
    private static final long MANUAL_GROUP_GAP_MS = 5L * 60L * 1000L;
    private String realtimeGroup = "";
    private String manualGroup = "";
    private long manualLastInputAt;
    private ConversationHistoryStore.Meeting activeMeeting;
    private LinearLayout content;
    private Button back;
    private TextView heading;
    private Button closeButton;
    private String visibleId = "";
    private int visibleOffset;
    private Button visibleSummaryButton;
    private String visibleSummaryLabel = "";
    private boolean preparingSummary;
    private long summaryGeneration;
    private String generatingId = "";
    private boolean changingMeeting;
    private boolean closed;
    private boolean loadingMeeting = true;
    private boolean foreground = true;
    private String visibleMeetingId = "";
    private int historyTotalCount = -1;
    private boolean listScopesReady;
    private String renderedListState = "";
    private long pageGeneration;
    private int historyOffset;
    private int historyScroll;
    private boolean openingSyncPending;
    private boolean photoHistoryWaiting;
    private boolean photoHistorySyncing;
    private Runnable photoHistorySyncRequested;
    private boolean conversationHistoryWaiting;
    private boolean conversationHistorySyncing;
    private boolean conversationCloudRestored;
    private ConversationHistoryStore.SummaryArchive renderingArchive;
    private Dialog archiveDialog;
    private Runnable archiveSyncRequested;
    private boolean listRefreshQueued;
    private final ArrayDeque<ConversationHistoryStore.SessionSummary> titleQueue = new ArrayDeque<>();
    private final HashSet<String> titleAttempts = new HashSet<>();
    private final LinkedHashMap<String, Long> titleRetryAt = new LinkedHashMap<>();
    private static final long TITLE_RETRY_MS = 90L * 1000L;
    private final LinkedHashMap<String, TextView> titleViews =
            new LinkedHashMap<>();
    private boolean titleBusy;
    private int titleBudget;
    private int titleGeneration;
    private AssistantChatClient titleClient;
    private AssistantChatClient.Handle titleRequest;
    private String uiLanguage = Locale.getDefault().getLanguage().equals("ru") ? "ru" : "zh";
    private boolean switchingLanguage;
    private final LinkedHashMap<Long, Long> sourceStarts = new LinkedHashMap<>();
    private final LinkedHashMap<Long, String> sourceSnapshots = new LinkedHashMap<>();
    private final LinkedHashMap<Long, String> completedSnapshots = new LinkedHashMap<>();
    private LegacyRecordingHistoryController legacyRecordings;
    private PaidAccess paidAccess = () -> true;

    /**
     * Legacy recordings are only refreshed through onLegacyRecordingsChanged, which this setter
     * does not call.
     */
    void setLegacyRecordings(LegacyRecordingHistoryController legacyRecordings) {
        this.legacyRecordings = legacyRecordings;
    }
    private static final int INK = 0xff171717;
    private static final int MUTED = 0xff626262;
    private static final int SURFACE = 0xfff5f5f5;
    private static final int LINE = 0xffe8e8e8;

    public interface Listener {
        void onDialogClosed();
        void onState(boolean recording, boolean hasMeetings);
        void onStopRequested();
    }

    void onLegacyRecordingsChanged() {
        // Only a showing dialog is refreshed. The archive sync is skipped here as well.
        if (closed || dialog == null || !dialog.isShowing()) return;
        if (visibleId.isEmpty()) {
            queueListRefresh();
        } else {
            // The detail view is rebuilt at the same item and offset. The reading scroll position
            // is kept, or 0 if no reading view exists yet.
            showDetail(visibleId, visibleOffset,
                    readingScroll == null ? 0 : readingScroll.getScrollY());
        }
        requestArchiveSync();
    }

    HistoryMeetingController(Activity host, String sessionId, Listener listener,
                             AccountLocalScope localScope) {
        this.host = host;
        this.sessionId = sessionId;
        this.listener = listener;
        this.localScope = localScope;
        store = ConversationHistoryStore.get(host, localScope);
        prepareSummaryAvatar();
        research = new ConversationResearchPanel(host, store, () -> paidAccess.allow());
        store.startSession(sessionId, "\u5bf9\u8bdd\u8bb0\u5f55", System.currentTimeMillis());
        // Any meeting still marked active from an earlier run is ended before the UI is published.
        store.activeMeeting(new ConversationHistoryStore.Callback<ConversationHistoryStore.Meeting>() {
            @Override public void onResult(ConversationHistoryStore.Meeting meeting) {
                if (closed) return;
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

    void setMediaClient(TranslationMediaClient media) {
        if (mediaPanel != null) {
            mediaPanel.close();
            mediaPanel = null;
        }
        // A change is judged by reference. Passing the same client again only drops the open media
        // panel.
        boolean changed = this.media != media;
        if (changed) {
            // List metadata fetched through the previous client is dropped, so rows are filled
            // again from the new one.
            metadataActive = 0;
            clearListMetadata();
        }
        this.media = media;
        if (changed && dialog != null && dialog.isShowing()) {
            refreshVisible();
        }
    }

    void setMediaPlaybackListener(TranslationMediaPanel.PlaybackListener mediaPlayback) {
        this.mediaPlayback = mediaPlayback;
    }
    public HistoryMeetingController(Activity host, String sessionId, Listener listener) {
        this(host, sessionId, listener, AccountLocalScope.legacy());
    }

    public void setUiLanguage(String code) {
        // Any code other than "ru", including null, selects Chinese. A call that leaves the
        // normalized language unchanged does not redraw.
        String normalized = "ru".equals(code) ? "ru" : "zh";
        if (uiLanguage.equals(normalized)) return;
        uiLanguage = normalized;
        refreshVisible();
    }

    private boolean russianUi() {
        return "ru".equals(uiLanguage);
    }

    private String ui(String zh, String ru) {
        return tr(russianUi(), zh, ru);
    }

    private String storageError(String message) {
        // Quota errors are recognised by their text, so the wording must match what the store
        // reports.
        if (message != null && message.contains("翻译额度不足")) {
            return AccountRequestHeaders.insufficientMessage(russianUi());
        }
        if (message != null && message.contains("对话分组仍在恢复")) {
            return ui(message, "Разговор ещё восстанавливается. Дождитесь синхронизации и повторите создание итогов.");
        }
        // In Chinese the store's own message is shown unchanged. In Russian it is replaced by a
        // fixed text.
        return ui(message, "Не удалось загрузить или сохранить историю.");
    }

    public void setCloudConfig(CloudEndpointConfig config) {
        if (closed || config == this.config) {
            return;
        }
        // A new config object with the same base URL and token keeps the existing clients, queues
        // and sync.
        if (this.config != null && config != null
                && this.config.baseUrl.equals(config.baseUrl)
                && this.config.token.equals(config.token)) {
            return;
        }
        // Raising the generation makes callbacks from summary requests already in flight stale.
        summaryGeneration++;
        if (client != null) client.close();
        if (summarySync != null) {
            summarySync.close();
            summarySync = null;
        }
        // A summary being generated through the old endpoint is recorded as failed, so it does not
        // stay pending.
        if (!generatingId.isEmpty()) {
            String interrupted = generatingId;
            generatingId = "";
            store.markSummaryFailed(
                    interrupted,
                    "\u670d\u52a1\u8fde\u63a5\u5df2\u66f4\u65b0\uff0c\u8bf7\u91cd\u65b0\u751f\u6210\u603b\u7ed3",
                    null);
        }
        // Title requests are restarted from scratch. Earlier attempts and retry delays are
        // forgotten because they belonged to the old endpoint.
        titleGeneration++;
        if (titleRequest != null) titleRequest.cancel();
        if (titleClient != null) titleClient.close();
        titleBusy = false;
        clearTitleQueue();
        titleAttempts.clear();
        titleRetryAt.clear();
        this.config = config;
        // A null config leaves the title, summary and sync clients all null. startSummarySync then
        // returns early.
        titleClient = config == null ? null : new AssistantChatClient(config);
        client = config == null ? null : new MeetingSummaryClient(config);
        research.setCloudConfig(config);
        publish();
        startSummarySync();
    }

    /** Accepts a verified account id (UUID) as legacy summary owner; once set, it cannot change. */
    void setVerifiedLegacyAccount(String accountId) {
        // The id must be lowercase hex in 8-4-4-4-12 form. Anything else is ignored, as is any
        // call on a non-legacy scope.
        if (closed || !localScope.isLegacy() || accountId == null
                || !accountId.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-"
                + "[0-9a-f]{4}-[0-9a-f]{12}")) {
            return;
        }
        // The first accepted id wins. A different id later is ignored, while repeating the same id
        // only retries starting the sync.
        if (!verifiedLegacySummaryOwner.isEmpty()
                && !verifiedLegacySummaryOwner.equals(accountId)) {
            return;
        }
        verifiedLegacySummaryOwner = accountId;
        startSummarySync();
    }

    private void startSummarySync() {
        // At most one sync client exists. setCloudConfig closes it and nulls it before this can
        // create another.
        if (closed || config == null || summarySync != null) return;
        boolean ready;
        // An IllegalStateException from accountId() is taken to mean no account. A legacy scope
        // may still sync once a verified owner is set.
        try {
            localScope.accountId();
            ready = true;
        } catch (IllegalStateException missingAccount) {
            ready = localScope.isLegacy() && !verifiedLegacySummaryOwner.isEmpty();
        }
        if (!ready) return;
        // The sync client refreshes the visible view only while this controller is open.
        summarySync = new SummarySyncClient(config, store, () -> {
            if (!closed) refreshVisible();
        });
        summarySync.kick(true);
    }

    public boolean isRecording() { return activeMeeting != null && activeMeeting.isActive(); }
    public void setHostActive(boolean active) {
        foreground = active;
        // Media playback does not survive the host going to the background. The panel is rebuilt
        // when next needed.
        if (!active && mediaPanel != null) {
            mediaPanel.close();
            mediaPanel = null;
        }
        if (active && summarySync != null) summarySync.kick(true);
    }

    void setPaidAccess(PaidAccess access) {
        // A null access means paid actions are always allowed.
        paidAccess = access == null ? () -> true : access;
    }

    public void stopPaidActions() {
        if (closed) return;
        // Unlike setCloudConfig, the clients are kept and only their requests are cancelled, so
        // restorePaidAccess can resume.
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
        // Research stays without a config until restorePaidAccess hands back the current one.
        research.setCloudConfig(null);
        publish();
        refreshVisible();
    }

    public void restorePaidAccess() {
        if (!closed) research.setCloudConfig(config);
    }
    /**
     * Also true while the initial active-meeting check from the constructor is still running.
     */
    public boolean isChangingMeeting() { return changingMeeting || loadingMeeting || switchingLanguage; }

    String prepareRealtimeGroup(long timestampMs) {
        if (closed) return "";
        // Starting realtime input closes any previous realtime group. It also closes the open
        // manual group at its last input time, or at timestampMs if no input was recorded.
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

    String prepareManualGroup(long timestampMs) {
        if (closed) return "";
        // While a realtime group is open, manual input joins it instead of starting its own group.
        if (!realtimeGroup.isEmpty()) return realtimeGroup;
        if (existingManualGroup(timestampMs) == null) {
            manualGroup = UUID.randomUUID().toString();
            store.prepareConversationGroup(manualGroup, "manual",
                    timestampMs, groupSaved());
        }
        // Each manual input extends the 5-minute window used by existingManualGroup.
        manualLastInputAt = timestampMs;
        return manualGroup;
    }

    String existingManualGroup(long timestampMs) {
        if (closed) return "";
        if (!realtimeGroup.isEmpty()) return realtimeGroup;
        // Input more than 5 minutes after the last one, or stamped earlier than it, starts a new
        // group. For example, last input at 10:00:00 and new input at 10:05:01 gives null.
        if (manualGroup.isEmpty() || timestampMs < manualLastInputAt
                || timestampMs - manualLastInputAt > MANUAL_GROUP_GAP_MS) {
            return null;
        }
        return manualGroup;
    }

    void finishManualGroup(long timestampMs) {
        if (closed || !realtimeGroup.isEmpty() || manualGroup.isEmpty()) return;
        // The recorded last-input time never moves backwards, but the store is given timestampMs
        // as passed.
        manualLastInputAt = Math.max(manualLastInputAt, timestampMs);
        store.finishConversationGroup(manualGroup, timestampMs, groupSaved());
    }

    void sealRealtimeGroup(long timestampMs) {
        if (closed || realtimeGroup.isEmpty()) return;
        String sealed = realtimeGroup;
        // The field is cleared before the store call, so the same group cannot be sealed twice.
        // Manual grouping restarts after it.
        realtimeGroup = "";
        store.finishConversationGroup(sealed, timestampMs, groupSaved());
        manualGroup = "";
        manualLastInputAt = 0L;
    }

    void bindEntryGroup(long eventId, String conversationGroupId) {
        if (closed || eventId <= 0L || conversationGroupId == null
                || conversationGroupId.isEmpty()) return;
        store.bindConversationGroup(
                conversationGroupId, key(eventId), groupSaved());
    }

    /**
     * A fresh callback per call. A successful save triggers an archive sync and a failure is shown
     * as a storage error.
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
        if (closed || eventId <= 0L) return;
        // Only the first start time is kept. With more than 512 ids, the oldest inserted entries
        // are evicted first.
        if (!sourceStarts.containsKey(eventId)) sourceStarts.put(eventId, timestampMs);
        while (sourceStarts.size() > 512) {
            sourceStarts.remove(sourceStarts.keySet().iterator().next());
        }
    }

    /** Seals the active meeting's boundary at the current time. */
    public void sealBoundary() {
        if (closed || !isRecording()) return;
        store.sealMeetingBoundary(activeMeeting.id, System.currentTimeMillis());
    }

    /** Records source text for an event, skipping snapshots that did not change. */
    public void source(long eventId, String language, String text, String translation,
                       String generatedTitle, long fallbackTimestampMs,
                       boolean finalSource) {
        // Blank text and languages other than "zh" or "ru" are dropped, including the "" that
        // string() returns for non-strings.
        if (closed || eventId <= 0L || text == null || text.trim().isEmpty()
                || (!"zh".equals(language) && !"ru".equals(language))) return;
        // The snapshot holds language, text and title but not the translation. Translation changes
        // alone therefore do not count as a source change.
        String snapshot = language + "\n" + text + "\n"
                + (generatedTitle == null ? "" : generatedTitle);
        String previous = sourceSnapshots.get(eventId);
        boolean changed = !snapshot.equals(previous);
        // An unchanged interim update is skipped. A final one still goes through unless the same
        // text and translation were already stored as final.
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
            // A later non-final update means a repeated final must be recorded again.
            completedSnapshots.remove(eventId);
        }
        // Both caches keep at most 512 ids, evicting in insertion order. A re-put id keeps its
        // original position.
        while (sourceSnapshots.size() > 512) {
            sourceSnapshots.remove(sourceSnapshots.keySet().iterator().next());
        }
        while (completedSnapshots.size() > 512) {
            completedSnapshots.remove(
                    completedSnapshots.keySet().iterator().next());
        }
        Long startedAt = sourceStarts.get(eventId);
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
        if (closed || eventId <= 0L || translation == null) return;
        store.updateTranslation(key(eventId), translation, finalTranslation,
                new ConversationHistoryStore.Callback<ConversationHistoryStore.Entry>() {
                    @Override public void onResult(ConversationHistoryStore.Entry value) {
                        requestArchiveSync();
                    }
                });
    }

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
     * Store keys combine session and event, for example session "s1" and event 42 give "s1:42".
     */
    private String key(long eventId) { return sessionId + ":" + eventId; }

    public void observe(String type, long eventId, Map<String, Object> payload) {
        if (closed || eventId <= 0L) return;
        // Only final recognition results are recorded as source. They are stored as non-final
        // without a translation until translation_final or translation_reviewed arrives.
        if ("translation_requested".equals(type)
                && Boolean.TRUE.equals(payload.get("isFinal"))) {
            source(eventId, string(payload.get("sourceLanguage")),
                    string(payload.get("original")), null, "",
                    System.currentTimeMillis(), false);
        } else if ("translation_final".equals(type)
                || "translation_reviewed".equals(type)) {
            translation(eventId, string(payload.get("translation")), true);
        } else if ("asr_rejected".equals(type)) {
            discarded(eventId);
        }
    }

    /**
     * Missing or non-string payload values become "". source() rejects that, but translation()
     * stores it as the translation.
     */
    private static String string(Object value) {
        return value instanceof String ? (String) value : "";
    }
}
