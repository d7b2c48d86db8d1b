package com.shop.fasttranslate;

import android.app.Activity;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs meeting recording and summary generation over the asynchronous history store. Every store
 * callback checks closed first, so results that arrive after close() change no state and show no
 * notice.
 */
public final class HistoryMeetingController implements AutoCloseable {
    public interface Listener {
        void onState(boolean meetingRecording, boolean historyBusy);
        void onStopRequested();
        void onDialogClosed();
    }
    private final Activity host;
    private final ConversationHistoryStore store;
    private final ConversationResearchPanel research;
    private final Listener listener;
    /**
     * The default is "ru" only when the device locale is Russian. Every other locale falls back to
     * "zh".
     */
    private String uiLanguage = "ru".equals(Locale.getDefault().getLanguage()) ? "ru" : "zh";
    private ConversationHistoryStore.Meeting activeMeeting;
    private MeetingSummaryClient client;
    private SummarySyncClient summarySync;
    /**
     * An empty string means no summary job is running. Only one job can run at a time.
     */
    private String generatingId = "";
    /**
     * Each generate() run takes the next value as its owner token. Callbacks holding an older
     * token are ignored.
     */
    private long summaryGeneration;
    private int titleBudget;
    private boolean foreground = true;
    private boolean closed;
    private boolean openingSyncPending;
    private boolean changingMeeting;
    private boolean switchingLanguage;
    private Runnable visibilityChanged;
    private Runnable photoHistorySyncRequested;
    private Runnable archiveSyncRequested;

    /**
     * The checks run in priority order. A pending start or stop only shows a wait notice. While
     * recording, a tap asks the listener to stop. While a summary is generating, a tap opens that
     * meeting and never starts a second one.
     */
    public void toggleMeeting() {
        if (closed) return;
        if (isChangingMeeting()) { notice(ui("\u6b63\u5728\u51c6\u5907AI\u5bf9\u8bdd\u8bb0\u5f55\uff0c\u8bf7\u7a0d\u5019", "\u041f\u043e\u0434\u043e\u0436\u0434\u0438\u0442\u0435, \u0433\u043e\u0442\u043e\u0432\u0438\u043c \u0437\u0430\u043f\u0438\u0441\u044c.")); return; }
        if (isRecording()) { listener.onStopRequested(); return; }
        if (!generatingId.isEmpty()) { openMeeting(generatingId); return; }
        // This is set before the asynchronous start, so a second tap gets the wait notice instead
        // of starting two meetings.
        changingMeeting = true;
        publish();
        // The language is captured at tap time, so a later change to uiLanguage does not affect
        // the meeting already being started.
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
     * boundarySaved runs exactly once on every path: nothing to end, success, error, or close
     * during the save. Callers can safely wait on it.
     */
    public void finishMeeting(Runnable boundarySaved) {
        if (closed || !isRecording() || changingMeeting) { if (boundarySaved != null) boundarySaved.run(); return; }
        String id = activeMeeting.id;
        changingMeeting = true;
        publish();
        store.endMeeting(id, new ConversationHistoryStore.Callback<ConversationHistoryStore.Meeting>() {
            @Override public void onResult(ConversationHistoryStore.Meeting meeting) {
                // This runs before the closed check, so the callback still fires after close().
                if (boundarySaved != null) boundarySaved.run();
                if (closed) return;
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
     * Allowed only for an ended meeting, with no language switch, no running search for it, and no
     * other job in flight.
     */
    private void generate(String id) {
        if (closed || switchingLanguage) return;
        if (isRecording()) { notice(ui("\u8bf7\u5148\u7ed3\u675f\u5f53\u524d\u8bb0\u5f55\uff0c\u518d\u91cd\u65b0\u5206\u6790\u5df2\u4fdd\u5b58\u7684\u5bf9\u8bdd", "\u0421\u043d\u0430\u0447\u0430\u043b\u0430 \u0437\u0430\u0432\u0435\u0440\u0448\u0438\u0442\u0435 \u0442\u0435\u043a\u0443\u0449\u0443\u044e \u0437\u0430\u043f\u0438\u0441\u044c.")); return; }
        if (research.isSearching(id)) { notice(ui("\u8bf7\u7b49\u8054\u7f51\u5206\u6790\u5b8c\u6210\uff0c\u518d\u91cd\u65b0\u751f\u6210\u603b\u7ed3", "\u0414\u043e\u0436\u0434\u0438\u0442\u0435\u0441\u044c \u0437\u0430\u0432\u0435\u0440\u0448\u0435\u043d\u0438\u044f \u043f\u043e\u0438\u0441\u043a\u0430, \u043f\u0440\u0435\u0436\u0434\u0435 \u0447\u0435\u043c \u043e\u0431\u043d\u043e\u0432\u0438\u0442\u044c \u0438\u0442\u043e\u0433\u0438.")); return; }
        // Without a client, the failure is recorded with no callback and the conversation is left
        // in place.
        if (client == null) {
            store.markSummaryFailed(id, "\u8bf7\u5148\u6fc0\u6d3b\u5728\u7ebf\u7ffb\u8bd1\u670d\u52a1\uff0c\u518d\u751f\u6210\u603b\u7ed3", null);
            refreshVisible();
            notice(ui("\u539f\u59cb\u5bf9\u8bdd\u5df2\u4fdd\u5b58\uff0c\u8fde\u63a5\u7ffb\u8bd1\u670d\u52a1\u540e\u53ef\u91cd\u65b0\u751f\u6210\u603b\u7ed3", "\u0420\u0430\u0437\u0433\u043e\u0432\u043e\u0440 \u0441\u043e\u0445\u0440\u0430\u043d\u0451\u043d. \u041f\u043e\u0434\u043a\u043b\u044e\u0447\u0438\u0442\u0435 \u043f\u0435\u0440\u0435\u0432\u043e\u0434, \u0447\u0442\u043e\u0431\u044b \u043f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u044c \u043f\u043e\u043f\u044b\u0442\u043a\u0443."));
            return;
        }
        if (!generatingId.isEmpty()) { notice(ui("\u6b63\u5728\u751f\u6210\u4e0a\u4e00\u4efd\u603b\u7ed3\uff0c\u8bf7\u7a0d\u5019", "\u041f\u043e\u0434\u043e\u0436\u0434\u0438\u0442\u0435, \u0433\u043e\u0442\u043e\u0432\u0438\u043c \u043f\u0440\u0435\u0434\u044b\u0434\u0443\u0449\u0438\u0435 \u0438\u0442\u043e\u0433\u0438.")); return; }
        generatingId = id;
        // A job that failed and was replaced by a newer generate() keeps its old token. Its late
        // callbacks then fail owns() and are dropped.
        long owner = ++summaryGeneration;
        publish();
        store.loadMeetingForSummary(id, new ConversationHistoryStore.Callback<ConversationHistoryStore.Detail>() {
            @Override public void onResult(ConversationHistoryStore.Detail detail) {
                // Every asynchronous step rechecks ownership before touching state.
                if (!owns(id, owner)) return;
                if (detail.meeting == null || detail.meeting.isActive()) { failed(id, owner, "\u8bf7\u5148\u7ed3\u675f\u5bf9\u8bdd\u8bb0\u5f55\u518d\u751f\u6210\u603b\u7ed3"); return; }
                if (detail.entries.isEmpty()) { failed(id, owner, "\u8fd9\u6b21\u6ca1\u6709\u5df2\u8bc6\u522b\u7684\u5bf9\u8bdd\uff0c\u8bf7\u5148\u5f00\u542f\u6536\u97f3\u6216\u4f7f\u7528\u6253\u5b57\u7ffb\u8bd1"); return; }
                JSONArray segments;
                // Any exception while building segments ends the job. Stored entries are not
                // changed.
                try { segments = ConversationHistoryStore.summarySegments(detail); }
                catch (Exception e) { failed(id, owner, "\u5bf9\u8bdd\u5185\u5bb9\u8d85\u51fa\u5355\u6b21\u603b\u7ed3\u8303\u56f4\uff0c\u5168\u90e8\u539f\u59cb\u5bf9\u8bdd\u5df2\u4fdd\u7559"); return; }
                // The revision is captured before markSummaryPending, so the archived result is
                // tied to the entries that were loaded.
                long sourceRevision = detail.meeting.sourceRevision;
                store.markSummaryPending(id, sourceRevision, new ConversationHistoryStore.Callback<ConversationHistoryStore.Meeting>() {
                    @Override public void onResult(ConversationHistoryStore.Meeting meeting) {
                        if (!owns(id, owner)) return;
                        refreshVisible();
                        JSONArray snapshot;
                        try { snapshot = ConversationHistoryStore.summarySnapshot(detail); }
                        catch (Exception e) { failed(id, owner, "\u603b\u7ed3\u539f\u8bdd\u5feb\u7167\u4e0d\u53ef\u7528"); return; }
                        // client can become null while the store is working. A false return from
                        // request also ends the job with the busy message.
                        if (client == null || !client.request(id, meeting.language, segments, snapshot, resumeSummary(detail.meeting.summaryJson, id, meeting.language), new MeetingSummaryClient.Listener() {
                            @Override public void onResult(String ignored, JSONObject result) {
                                // The result is archived without an ownership check. A finished
                                // summary is stored even after the controller has stopped tracking
                                // the job.
                                store.archiveSummaryResult(detail, result, sourceRevision, new ConversationHistoryStore.Callback<ConversationHistoryStore.SummaryArchive>() {
                                    @Override public void onResult(ConversationHistoryStore.SummaryArchive archive) {
                                        // Sync is kicked before the ownership check, so any
                                        // archived result gets synced.
                                        if (summarySync != null && !closed) summarySync.kick(false);
                                        if (!owns(id, owner)) return;
                                        generatingId = ""; publish(); refreshVisible();
                                        // "partial" and "degraded" use the UI language. A complete
                                        // result uses the archive's own language, and its wording
                                        // depends on whether summarySync is set.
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
     * This is false after close, after the job was cleared, or once a newer generation has
     * started.
     */
    private boolean owns(String id, long owner) {
        return !closed && id.equals(generatingId) && summaryGeneration == owner;
    }

    /**
     * generatingId is cleared and published before the store write, so the UI stops showing busy
     * right away. The notice does not wait for markSummaryFailed.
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
     * historyBusy covers both a running summary and a pending meeting start or stop.
     */
    private void publish() { if (!closed) listener.onState(isRecording(), !generatingId.isEmpty() || changingMeeting); }

    /**
     * Notices are suppressed when the controller is closed, backgrounded, or the activity is
     * finishing.
     */
    private void notice(String text) {
        if (closed || !foreground || host.isFinishing()) return;
        AppNotice.show(host, text);
    }

    private void selectSummaryLanguage(ConversationHistoryStore.Meeting meeting, String language) {
        // The call is a no-op for the current language or when a switch is already in flight.
        if (closed || language.equals(meeting.language) || switchingLanguage) return;
        boolean ru = "ru".equals(meeting.language);
        if (changingMeeting || !generatingId.isEmpty() || research.isSearching(meeting.id)) {
            notice(tr(ru, "\u5f53\u524d\u5206\u6790\u5b8c\u6210\u540e\u53ef\u5207\u6362\u603b\u7ed3\u8bed\u8a00", "\u041f\u0435\u0440\u0435\u043a\u043b\u044e\u0447\u0438\u0442\u044c \u044f\u0437\u044b\u043a \u043c\u043e\u0436\u043d\u043e \u043f\u043e\u0441\u043b\u0435 \u0437\u0430\u0432\u0435\u0440\u0448\u0435\u043d\u0438\u044f \u0430\u043d\u0430\u043b\u0438\u0437\u0430."));
            return;
        }
        switchingLanguage = true;
        store.selectSummaryLanguage(meeting.id, language, new ConversationHistoryStore.Callback<ConversationHistoryStore.Meeting>() {
            @Override public void onResult(ConversationHistoryStore.Meeting updated) {
                // The flag is cleared before the closed check, so it never stays set.
                switchingLanguage = false;
                if (closed) return;
                if (activeMeeting != null && activeMeeting.id.equals(updated.id)) activeMeeting = updated;
                refreshVisible();
                // An ended meeting with no summary in the new language starts generation right
                // away.
                if (!updated.isActive() && updated.summaryJson.isEmpty()) generate(updated.id);
            }
            @Override public void onError(String error) {
                switchingLanguage = false;
                if (!closed) notice(tr(ru, error, "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u0435\u0440\u0435\u043a\u043b\u044e\u0447\u0438\u0442\u044c \u044f\u0437\u044b\u043a \u0438\u0442\u043e\u0433\u043e\u0432."));
            }
        });
    }

    public void showHistory() {
        if (closed) return;
        // Opening the list uses a titleBudget of 3 and a pending sync. A direct group open uses 1
        // and no sync.
        titleBudget = 3; openingSyncPending = true; ensureDialog(); showList(0);
    }

    void openStoppedRealtimeGroup(String groupId, BooleanSupplier allowed, Consumer<Boolean> completion) {
        // groupId must be a lowercase hyphenated UUID, for example 8-4-4-4-12 hex digits. Any
        // other value fails before the store is touched.
        if (closed || groupId == null
                || !groupId.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")) {
            completion.accept(false);
            return;
        }
        String historyId = "group:" + groupId;
        // Only one entry is loaded, enough to confirm that the group exists and has entries.
        store.load(historyId, 0, 1, new ConversationHistoryStore.Callback<ConversationHistoryStore.Detail>() {
            @Override public void onResult(ConversationHistoryStore.Detail detail) {
                // The state is rechecked after the load, because the user may have left the
                // screen. allowed is evaluated at callback time. completion runs exactly once on
                // every path.
                if (closed || !foreground || host.isFinishing() || !allowed.getAsBoolean()
                        || detail == null || detail.totalEntries <= 0
                        || !historyId.equals(detail.session.id)) {
                    completion.accept(false);
                    return;
                }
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

    void setVisibilityChangedListener(Runnable listener) { visibilityChanged = listener; }
    void setPhotoHistorySyncListener(Runnable listener) { photoHistorySyncRequested = listener; }
    void setArchiveSyncRequested(Runnable listener) { archiveSyncRequested = listener; }

    private void requestArchiveSync() { if (!closed && archiveSyncRequested != null) archiveSyncRequested.run(); }
}
