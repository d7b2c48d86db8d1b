/*
 * Stores translated conversation entries and meeting records in SQLite, and returns them as paged
 * details or as input for summaries. Every operation goes through submit, which queues a Job on
 * one shared daemon thread. Before the first job of each store instance, the worker opens the
 * writable database and runs recovery, legacy import and archive migration, then posts the job's
 * result or an error message to the main looper. submitTransaction wraps a job in a transaction.
 * detail maps a record's kind to a scope over visible_entries or to archived entries, and
 * summarySegments turns a detail into size-bounded JSON segments.
 */
package com.shop.fasttranslate;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ConversationHistoryStore implements AutoCloseable {
    /**
     * IO is static, so every store instance shares this one worker thread and all jobs run one at
     * a time in submission order.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "translation-history");
        thread.setDaemon(true);
        return thread;
    });

    private final Helper helper;
    /**
     * Every callback is posted through this handler, so onResult and onError always run on the
     * main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean closed;
    /**
     * Written by the worker thread when a job fails; volatile so other threads read the latest
     * message.
     */
    private volatile String lastError = "";
    /**
     * Read and written only inside jobs on the single IO thread, so it needs no volatile; it is
     * per instance, so each store runs the startup steps itself.
     */
    private boolean opened;

    public interface Callback<T> {
        void onResult(T value);

        /**
         * Empty by default, so a caller that ignores failures only implements onResult.
         */
        default void onError(String message) {
        }
    }

    /**
     * Any exception thrown here is caught in submit and turned into an error message for the
     * callback.
     */
    private interface Job<T> {
        T run(SQLiteDatabase writable) throws Exception;
    }

    public static final class Entry {
        public final String id, sessionId, meetingId, sourceLanguage, original, translation, participant;
        public final long at;
        public final boolean complete;

        Entry(String id, String sessionId, String meetingId, String sourceLanguage,
              String original, String translation, String participant, long at, boolean complete) {
            this.id = id;
            this.sessionId = sessionId;
            this.meetingId = meetingId;
            this.sourceLanguage = sourceLanguage;
            this.original = original;
            this.translation = translation;
            this.participant = participant;
            this.at = at;
            this.complete = complete;
        }

        /**
         * Leaves out sessionId, meetingId and complete; summarySnapshot adds sessionId and
         * complete back.
         */
        public JSONObject segment() throws Exception {
            return new JSONObject()
                    .put("id", id)
                    .put("sourceLanguage", sourceLanguage)
                    .put("original", original)
                    .put("translation", translation)
                    .put("participant", participant)
                    .put("at", at);
        }
    }

    public static final class Meeting {
        public final String id, historyId, language, status, summaryJson, error;
        public final long startedAt, endedAt, sourceRevision;
        public final int entryCount;

        Meeting(String id, String language, String status, String summaryJson, String error,
                long startedAt, long endedAt, int entryCount, long sourceRevision) {
            this.id = id;
            // This prefixed id is the row id in records: recover updates the row where id equals
            // historyId, so id "42" maps to "meeting:42".
            this.historyId = "meeting:" + id;
            this.language = language;
            this.status = status;
            this.summaryJson = summaryJson;
            this.error = error;
            this.startedAt = startedAt;
            this.endedAt = endedAt;
            this.entryCount = entryCount;
            this.sourceRevision = sourceRevision;
        }

        public boolean isActive() {
            // Zero end time means the meeting is still running; recover closes such a meeting by
            // writing ended_at.
            return endedAt == 0;
        }
    }

    public static final class Detail {
        public final SessionSummary session;
        public final Meeting meeting;
        public final List<Entry> entries;
        public final int totalEntries;
        /**
         * Equals the request offset plus the rows returned, e.g. offset 40 with 20 rows gives 60;
         * hasMore is true while that stays below totalEntries.
         */
        public final int nextOffset;
        public final boolean hasMore;
        /**
         * Set only when the detail was loaded for a summary and the total is above 10000 entries.
         */
        public final boolean tooLargeForSummary;

        Detail(SessionSummary session, Meeting meeting, List<Entry> entries, int totalEntries,
               int nextOffset, boolean hasMore, boolean tooLargeForSummary) {
            this.session = session;
            this.meeting = meeting;
            this.entries = Collections.unmodifiableList(entries);
            this.totalEntries = totalEntries;
            this.nextOffset = nextOffset;
            this.hasMore = hasMore;
            this.tooLargeForSummary = tooLargeForSummary;
        }
    }

    public void flush(Callback<Boolean> callback) {
        // The job does nothing, but the single worker thread runs it after every job submitted
        // earlier, so the true result marks that pending writes are done.
        submit(database -> true, callback);
    }

    public static JSONArray summarySegments(Detail detail) throws Exception {
        // A missing detail, a detail with no meeting, or one flagged too large is rejected with a
        // fixed IllegalArgumentException message.
        if (detail == null || detail.meeting == null || detail.tooLargeForSummary) {
            throw new IllegalArgumentException("\u5bf9\u8bdd\u5185\u5bb9\u8d85\u51fa\u5355\u6b21\u603b\u7ed3\u8303\u56f4");
        }
        JSONArray segments = new JSONArray();
        long codePoints = 0L;
        for (Entry entry : detail.entries) {
            // Counts code points rather than chars, so a surrogate pair counts once; the total
            // covers both the original and the translation of every entry so far.
            codePoints += (long) (entry.original.codePointCount(0, entry.original.length())
                    + entry.translation.codePointCount(0, entry.translation.length()));
            // Fails as soon as the running total passes 900000, e.g. entries of 600000 and then
            // 400000 fail on the second, which is never added; no partial array is returned.
            if (codePoints > 900000L) {
                throw new IllegalArgumentException("\u5bf9\u8bdd\u5185\u5bb9\u8d85\u51fa\u5355\u6b21\u603b\u7ed3\u8303\u56f4\uff0c\u539f\u59cb\u8bb0\u5f55\u5df2\u5b8c\u6574\u4fdd\u7559");
            }
            segments.put(entry.segment());
        }
        return segments;
    }

    /**
     * Unlike summarySegments this applies no null or size checks, and each segment also carries
     * sessionId and complete.
     */
    static JSONArray summarySnapshot(Detail detail) throws Exception {
        JSONArray snapshot = new JSONArray();
        for (Entry entry : detail.entries) {
            snapshot.put(entry.segment().put("sessionId", entry.sessionId).put("complete", entry.complete));
        }
        return snapshot;
    }

    private <T> void submitTransaction(Job<T> job, Callback<T> callback) {
        submit(database -> {
            // Non-exclusive mode lets other connections keep reading while the job writes.
            database.beginTransactionNonExclusive();
            T result;
            try {
                result = job.run(database);
                // Reached only if the job returns normally; after an exception endTransaction
                // rolls everything back and the exception reaches submit's catch.
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            // The result is returned after endTransaction, so the callback sees data that is
            // already committed.
            return result;
        }, callback);
    }

    // Runs the job on the history thread; the database is recovered and migrated on first use.
    private synchronized <T> void submit(Job<T> job, Callback<T> callback) {
        // A closed store rejects the job at once through the error callback, without queuing
        // anything.
        if (closed) {
            fail(callback, "\u5386\u53f2\u8bb0\u5f55\u5df2\u5173\u95ed");
            return;
        }
        // The method is synchronized, so the closed check and the hand-off to IO happen as one
        // step for this instance.
        try {
            IO.execute(() -> {
                try {
                    SQLiteDatabase writable = helper.getWritableDatabase();
                    // opened is set only after all three startup steps succeed; if one throws,
                    // this job fails and the next job runs them all again.
                    if (!opened) {
                        recover(writable);
                        importLegacy(writable);
                        migrateSummaryArchives(writable);
                        opened = true;
                    }
                    T result = job.run(writable);
                    // A null callback makes the job fire-and-forget, and its result is dropped.
                    if (callback != null) {
                        main.post(() -> callback.onResult(result));
                    }
                } catch (Exception e) {
                    // IllegalArgumentException carries the store's own messages, shortened to 240
                    // characters; any other exception is replaced by one fixed generic message.
                    lastError = e instanceof IllegalArgumentException ? shortText(e.getMessage(), 240)
                            : "\u5386\u53f2\u8bb0\u5f55\u6682\u65f6\u65e0\u6cd5\u4fdd\u5b58\uff0c\u8bf7\u68c0\u67e5\u624b\u673a\u5b58\u50a8\u7a7a\u95f4";
                    fail(callback, lastError);
                }
            });
        } catch (RejectedExecutionException e) {
            fail(callback, "\u5386\u53f2\u8bb0\u5f55\u5df2\u5173\u95ed");
        }
    }

    private <T> void fail(Callback<T> callback, String message) {
        if (callback != null) {
            main.post(() -> callback.onError(message));
        }
    }

    // Marks interrupted summary runs as failed and closes a meeting that was left open.
    private void recover(SQLiteDatabase database) {
        // A status still set to generating means the run stopped partway, so meeting and analysis
        // records are marked failed and can be generated again.
        ContentValues failed = new ContentValues();
        failed.put("status", "failed");
        failed.put("error",
                "\u4e0a\u6b21\u603b\u7ed3\u751f\u6210\u672a\u5b8c\u6210\uff0c\u53ef\u91cd\u65b0\u751f\u6210");
        database.update("records", failed, "kind IN ('meeting','analysis') AND status='generating'", null);
        // The active_meeting setting names a meeting that was still running when the store last
        // shut down.
        String activeMeeting = setting(database, "active_meeting");
        if (!activeMeeting.isEmpty()) {
            Meeting meeting = meeting(database, activeMeeting);
            long cutoff = cutoff(database);
            // The meeting is closed only if a cutoff was recorded; a still-active meeting with no
            // cutoff keeps both settings and stays active.
            if (meeting != null && meeting.isActive() && cutoff > 0L) {
                ContentValues ended = new ContentValues();
                // The end time is never earlier than the start, e.g. start 1000 with cutoff 900
                // gives 1000.
                ended.put("ended_at", Math.max(meeting.startedAt, cutoff));
                ended.put("status", "pending");
                database.update("records", ended, "id=?", new String[]{meeting.historyId});
                setSetting(database, "active_meeting", "");
                setSetting(database, "active_meeting_cutoff", "");
            } else if (meeting == null || !meeting.isActive()) {
                setSetting(database, "active_meeting", "");
                setSetting(database, "active_meeting_cutoff", "");
            }
        }
    }

    /**
     * Looks the id up with the shared record query, then reads one page from the archive or from
     * visible_entries, depending on the record kind.
     */
    private Detail detail(SQLiteDatabase database, String id, int offset, int limit, boolean forSummary)
            throws Exception {
        SessionSummary summary = findSession(database, id);
        if (summary == null) {
            throw new IllegalArgumentException("\u5386\u53f2\u8bb0\u5f55\u4e0d\u5b58\u5728");
        }
        if ("archive".equals(summary.kind)) {
            // Archive records page through the newest archive's entries in memory rather than
            // through SQL.
            SummaryArchive archive = latestArchive(database, summary.meetingId);
            if (archive == null) {
                throw new IllegalArgumentException("\u603b\u7ed3\u5f52\u6863\u4e0d\u5b58\u5728");
            }
            List<Entry> all = visibleArchiveEntries(database, archive);
            List<Entry> page = pageArchive(all, offset, limit, forSummary);
            int total = all.size();
            // The meeting is rebuilt from the archive: its status comes from the archived summary
            // JSON and its entry count is the visible archived total.
            Meeting meeting = new Meeting(archive.meetingId, archive.language,
                    SummaryCompletionStatus.recordState(new JSONObject(archive.summaryJson)), archive.summaryJson, "",
                    archive.sourceStartedAt, archive.sourceEndedAt, total, summary.sourceRevision);
            return new Detail(summary, meeting, page, total, offset + page.size(), page.size() + offset < total,
                    forSummary && total > 10000);
        }
        String analysedSession;
        if ("analysis".equals(summary.kind)) {
            // An analysis record reads the entries of the session it analysed; if that session
            // cannot be found, the record is treated as missing.
            analysedSession = analysisSession(database, summary.meetingId);
        } else {
            analysedSession = null;
        }
        if ("analysis".equals(summary.kind) && analysedSession == null) {
            throw new IllegalArgumentException("\u5386\u53f2\u8bb0\u5f55\u4e0d\u5b58\u5728");
        }
        // When the analysed session has an archive, its entries come from that archive instead of
        // the live tables.
        SummaryArchive archive = analysedSession == null ? null : archiveSource(database, analysedSession);
        if (archive != null) {
            List<Entry> all = visibleArchiveEntries(database, archive);
            List<Entry> page = pageArchive(all, offset, limit, forSummary);
            return new Detail(summary, meeting(database, summary.meetingId), page, all.size(),
                    offset + page.size(), page.size() + offset < all.size(), forSummary && all.size() > 10000);
        }
        ArrayList<Entry> entries = new ArrayList<>();
        String scopeId = analysedSession != null ? analysedSession : id;
        if (forSummary) {
            // For a summary, the completeness check on the scope runs before any entries are read.
            ConversationGroupState.requireCompleteForSummary(database, scopeId);
        }
        // A meeting's own record selects by meeting_id; every other scope uses the clause and
        // argument that ConversationGroupState builds for scopeId.
        boolean ownMeeting = summary.isMeeting() && analysedSession == null;
        String where = ownMeeting ? "meeting_id=?" : ConversationGroupState.where(scopeId);
        String whereArg = ownMeeting ? summary.meetingId : ConversationGroupState.value(scopeId);
        if (("conversation".equals(summary.kind) || "legacy".equals(summary.kind)) && !forSummary) {
            // Entries moved into a group are shown with the group, not with their conversation.
            where = where + " AND NOT EXISTS(SELECT 1 FROM conversation_group_entries g WHERE g.entry_id=visible_entries.id)";
        }
        // The total uses the same filter as the page query, so nextOffset and hasMore stay
        // consistent with it.
        int total = count(database, where, new String[]{whereArg});
        // Summaries read oldest first; display reads newest first with the same tie-breaks
        // reversed, so offset 0 is the newest page. Sorting by length(id) before id puts "9"
        // before "10".
        String order = forSummary ? "at ASC,session_id COLLATE BINARY ASC,length(id) ASC,id COLLATE BINARY ASC"
                : "at DESC,session_id COLLATE BINARY DESC,length(id) DESC,id COLLATE BINARY DESC";
        try (Cursor cursor = database.query("visible_entries", null, where, new String[]{whereArg}, null, null, order,
                offset + "," + limit)) {
            while (cursor.moveToNext()) {
                entries.add(entry(cursor));
            }
        }
        if (!forSummary) {
            // The newest-first page is flipped back into chronological order for display.
            Collections.reverse(entries);
        }
        Meeting meeting = summary.isMeeting() ? meeting(database, summary.meetingId) : null;
        if (!summary.isMeeting()) {
            // A non-meeting record first takes the meeting linked to it in session_analyses.
            try (Cursor cursor = database.query("session_analyses", new String[]{"meeting_id"}, "session_id=?",
                    new String[]{summary.id}, null, null, null)) {
                if (cursor.moveToFirst()) {
                    meeting = meeting(database, cursor.getString(0));
                }
            }
            if (meeting == null) {
                // Falls back to the latest meeting that holds exactly this session's entries.
                try (Cursor cursor = database.rawQuery("SELECT r.source_id FROM visible_records r WHERE r.kind='meeting' AND EXISTS(SELECT 1 FROM visible_entries e WHERE e.meeting_id=r.source_id AND e.session_id=?) AND NOT EXISTS(SELECT 1 FROM visible_entries e WHERE e.meeting_id=r.source_id AND e.session_id<>?) AND NOT EXISTS(SELECT 1 FROM visible_entries e WHERE e.session_id=? AND (e.meeting_id IS NULL OR e.meeting_id<>r.source_id)) ORDER BY r.started_at DESC LIMIT 1",
                        new String[]{summary.id, summary.id, summary.id})) {
                    if (cursor.moveToFirst()) {
                        meeting = meeting(database, cursor.getString(0));
                    }
                }
            }
        }
        return new Detail(summary, meeting, entries, total, offset + entries.size(), entries.size() + offset < total,
                forSummary && total > 10000);
    }

    private void ensureSession(SQLiteDatabase database, String sessionId, String title, long startedAt) {
        // The id is validated before any row is built.
        requireId(sessionId);
        ContentValues values = new ContentValues();
        // The record id is the session id with a "session:" prefix.
        values.put("id", "session:" + sessionId);
        values.put("kind", "conversation");
        values.put("source_id", sessionId);
        // A null or blank title falls back to a fixed default, and the stored title is shortened
        // to 100 characters.
        values.put("title", shortText(title == null || title.trim().isEmpty() ? "\u5bf9\u8bdd\u8bb0\u5f55" : title, 100));
        // A negative start time is stored as 0.
        values.put("started_at", Math.max(0L, startedAt));
        values.put("ended_at", 0);
        values.put("language", "");
        values.put("status", "");
        // CONFLICT_IGNORE keeps an existing row untouched, so a repeated call never changes its
        // title or start time.
        database.insertWithOnConflict("records", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    private static String recordSelect() {
        // Decides which visible_entries belong to a record: meetings by meeting_id, groups through
        // conversation_group_entries, conversation, legacy and photo by session id minus entries
        // moved into a group, and analyses by the analysed session or by its group.
        String scope = "(r.kind='meeting' AND e.meeting_id=r.source_id) OR (r.kind='group' AND EXISTS(SELECT 1 FROM conversation_group_entries g WHERE g.entry_id=e.id AND g.group_id=r.source_id)) OR (r.kind IN ('conversation','legacy','photo') AND e.session_id=r.id AND NOT EXISTS(SELECT 1 FROM conversation_group_entries g WHERE g.entry_id=e.id)) OR (r.kind='analysis' AND (e.session_id=(SELECT session_id FROM session_analyses WHERE meeting_id=r.source_id) OR EXISTS(SELECT 1 FROM session_analyses a JOIN conversation_group_entries g ON a.session_id='group:'||g.group_id WHERE a.meeting_id=r.source_id AND g.entry_id=e.id)))";
        // Chinese text is the original when the entry's language is zh and otherwise the
        // translation; ruText does the same for ru.
        String zhText = "CASE WHEN e.language='zh' THEN e.original ELSE e.translation END";
        String ruText = "CASE WHEN e.language='ru' THEN e.original ELSE e.translation END";
        String order = "e.at ASC,e.session_id COLLATE BINARY ASC,length(e.id) ASC,e.id COLLATE BINARY ASC";
        // Column order is what session(cursor) reads by index, 0 to 13. Archive records take
        // entry_count from their newest archive row, and the last two columns hold the first
        // non-blank Chinese and Russian lines in oldest-first order.
        return "SELECT r.id,r.kind,r.title,r.source_id,r.language,r.status,r.started_at,r.ended_at,CASE WHEN r.kind='archive' THEN COALESCE((SELECT a.entry_count FROM summary_archives a WHERE a.meeting_id=r.source_id ORDER BY a.created_at DESC,a.id DESC LIMIT 1),0) ELSE (SELECT COUNT(*) FROM visible_entries e WHERE "
                + scope
                + ") END AS entry_count,r.source_revision,COALESCE((SELECT t.zh FROM conversation_titles t WHERE t.record_id=r.id),''),COALESCE((SELECT t.ru FROM conversation_titles t WHERE t.record_id=r.id),''),COALESCE((SELECT "
                + zhText + " FROM visible_entries e WHERE (" + scope + ") AND length(trim(" + zhText + "))>0 ORDER BY "
                + order + " LIMIT 1),''),COALESCE((SELECT "
                + ruText + " FROM visible_entries e WHERE (" + scope + ") AND length(trim(" + ruText + "))>0 ORDER BY "
                + order + " LIMIT 1),'') FROM visible_records r";
    }

    private SessionSummary findSession(SQLiteDatabase database, String id) throws Exception {
        try (Cursor cursor = database.rawQuery(recordSelect() + " WHERE r.id=?", new String[]{id})) {
            // Returns null when no visible record has the id, and detail reports that as a missing
            // record.
            return cursor.moveToFirst() ? visibleSession(database, cursor) : null;
        }
    }

    // Archive and analysis records take their count and first lines from the archived entries.
    private static SessionSummary visibleSession(SQLiteDatabase database, Cursor cursor) throws Exception {
        // The SQL row gives the base summary; the archive, if any, then replaces the entry count
        // and first lines.
        SessionSummary summary = session(cursor);
        SummaryArchive archive;
        if ("archive".equals(summary.kind)) {
            archive = latestArchive(database, summary.meetingId);
        } else if ("analysis".equals(summary.kind)) {
            archive = archiveSource(database, analysisSession(database, summary.meetingId));
        } else {
            archive = null;
        }
        if (archive == null) {
            return summary;
        }
        List<Entry> entries = visibleArchiveEntries(database, archive);
        String firstZh;
        String firstRu;
        if (!entries.isEmpty()) {
            Entry first = entries.get(0);
            // Picks the side of the first entry that is in each language: the original when the
            // source language matches, otherwise the translation.
            firstZh = "zh".equals(first.sourceLanguage) ? first.original : first.translation;
            firstRu = "ru".equals(first.sourceLanguage) ? first.original : first.translation;
        } else {
            firstZh = "";
            firstRu = "";
        }
        return new SessionSummary(summary.id, summary.kind, summary.title, summary.meetingId, summary.language,
                summary.status, summary.startedAt, summary.endedAt, entries.size(), summary.sourceRevision,
                summary.titleZh, summary.titleRu, firstZh, firstRu);
    }

    private static SessionSummary session(Cursor cursor) {
        String kind = cursor.getString(1);
        // Conversation, photo and group records get an empty meetingId; every other kind takes
        // source_id as its meetingId.
        return new SessionSummary(cursor.getString(0), kind, cursor.getString(2),
                !"conversation".equals(kind) && !"photo".equals(kind) && !"group".equals(kind)
                        ? cursor.getString(3) : "",
                cursor.getString(4), cursor.getString(5), cursor.getLong(6), cursor.getLong(7), cursor.getInt(8),
                cursor.getLong(9), cursor.getString(10), cursor.getString(11), cursor.getString(12),
                cursor.getString(13));
    }
}
