/*
 * Keeps conversation history, AI summaries and summary archives in SQLite. Each public method
 * hands a lambda to submit or submitTransaction and gets its result or error back through
 * Callback. A summary moves through a fixed path: prepareHistorySummary creates or reuses an
 * analysis record, selectSummaryLanguage picks the language, the markSummary methods go through
 * setSummary, and archiveSummaryResult or appendRetriedSummary freeze the entry snapshot into
 * summary_archives. The records row keyed "meeting:" plus the id, summary_versions rows keyed by
 * meeting, language and revision, and the sync cursor in settings are shared by these paths. The
 * sync methods list unsynced archives, record failures and import archives from elsewhere.
 */
package com.shop.fasttranslate;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no fields of its own in this part; every read and write goes through the SQLiteDatabase
 * passed to the submitted lambdas.
 */
public final class ConversationHistoryStore implements AutoCloseable {
    /**
     * historyId is the records primary key ("meeting:" plus id), and every update to the meeting's
     * row uses it. An endedAt of 0 marks a meeting that is still running.
     */
    public static final class Meeting { public final String id, historyId, language, status, summaryJson, error; public final long startedAt, endedAt, sourceRevision; public final int entryCount;
        Meeting(String id, String language, String status, String summaryJson, String error, long startedAt, long endedAt, int entryCount, long sourceRevision) { this.id = id; historyId = "meeting:" + id; this.language = language; this.status = status; this.summaryJson = summaryJson; this.error = error; this.startedAt = startedAt; this.endedAt = endedAt; this.entryCount = entryCount; this.sourceRevision = sourceRevision; }
        /**
         * setSummary refuses active meetings, and selectSummaryLanguage only changes the language
         * while a meeting is active.
         */
        public boolean isActive() { return endedAt == 0L; }
    }
    public static final class Entry { public final String id; public final String sessionId, meetingId, sourceLanguage, original, translation, participant;
        public final long at; public final boolean complete;
        Entry(String id, String sessionId, String meetingId, String sourceLanguage, String original, String translation, String participant, long at, boolean complete) { this.id = id; this.sessionId = sessionId; this.meetingId = meetingId; this.sourceLanguage = sourceLanguage; this.original = original; this.translation = translation; this.participant = participant; this.at = at; this.complete = complete; }
        /**
         * Builds the per-entry JSON stored in archive payloads; archiveSummaryResult adds
         * sessionId and complete to it, so restored entries keep both values.
         */
        public org.json.JSONObject segment() throws Exception { return new org.json.JSONObject().put("id", id).put("sourceLanguage", sourceLanguage).put("original", original).put("translation", translation).put("participant", participant).put("at", at); }
    }
    /**
     * entries is an unmodifiable view over the list passed in, so callers can't change it through
     * Detail.
     */
    public static final class Detail { public final SessionSummary session; public final Meeting meeting; public final List<Entry> entries; public final int totalEntries, nextOffset; public final boolean hasMore, tooLargeForSummary;
        Detail(SessionSummary session, Meeting meeting, List<Entry> entries, int totalEntries, int nextOffset, boolean hasMore, boolean tooLargeForSummary) { this.session = session; this.meeting = meeting; this.entries = Collections.unmodifiableList(entries); this.totalEntries = totalEntries; this.nextOffset = nextOffset; this.hasMore = hasMore; this.tooLargeForSummary = tooLargeForSummary; }
    }
    /**
     * Adds the "meeting:" prefix so load gets the records key, not the bare meeting id.
     */
    public void loadMeeting(String meetingId, Callback<Detail> callback) { load("meeting:" + meetingId, callback); }
    /**
     * The checks run in order inside one transaction. The language is validated first, then the
     * session group must be complete. Missing sessions and photo sessions are rejected. A session
     * that is already a meeting returns that meeting, and no new record is made.
     */
    public void prepareHistorySummary(String sessionId, String language, Callback<Meeting> callback) { submitTransaction(database -> {
        requireLanguage(language); ConversationGroupState.requireCompleteForSummary(database, sessionId); SessionSummary summary = findSession(database, sessionId); if (summary == null) throw new IllegalArgumentException("历史记录不存在"); if (summary.isPhoto()) throw new IllegalArgumentException("请在照片详情查看译文"); if (summary.isMeeting()) return meeting(database, summary.meetingId);
        // Reuses an analysis meeting already linked to this session, so calling this again returns
        // the same meeting and inserts no second record.
        try (Cursor found = database.query("session_analyses", new String[]{"meeting_id"}, "session_id=?", new String[]{sessionId}, null, null, null)) { if (found.moveToFirst()) return meeting(database, found.getString(0)); }
        // The empty check comes after the existing-link lookup, so a session that was linked
        // earlier still returns its meeting even if it now has no entries.
        if (summary.entryCount == 0) throw new IllegalArgumentException("这次没有已保存的对话");
        String meetingId = "history-" + summaryFingerprint(sessionId); ContentValues record = new ContentValues(); record.put("id", "meeting:" + meetingId); record.put("kind", "analysis"); record.put("source_id", meetingId);
        // The end time falls back to now while the session has no end, and is never earlier than
        // the start. For example, startedAt 1000 with endedAt 0 and now 5000 gives 5000; startedAt
        // 1000 with endedAt 900 gives 1000.
        String title = "AI对话记录"; record.put("title", title); record.put("started_at", summary.startedAt); record.put("ended_at", Math.max(summary.startedAt, summary.endedAt > 0 ? summary.endedAt : System.currentTimeMillis())); record.put("language", language); record.put("status", "pending"); database.insertOrThrow("records", null, record);
        // The session_analyses link is what the lookup above finds on later calls. Because it is
        // written in the same transaction as the record, the two are stored or rolled back
        // together.
        ContentValues link = new ContentValues(); link.put("session_id", sessionId); link.put("meeting_id", meetingId); database.insertOrThrow("session_analyses", null, link); return meeting(database, meetingId); }, callback); }
    /**
     * Copies the ids before the work is submitted, so a caller changing its list afterwards can't
     * change the query. A null list stays null so the submitted check can reject it.
     */
    public void loadEvidence(String meetingId, List<String> ids, Callback<List<Entry>> callback) { ArrayList<String> safeIds = ids == null ? null : new ArrayList<>(ids);
        // Allows at most 16 ids, and an empty list returns without touching the database. When the
        // session has an archived source, matches are filtered in memory from the archive's
        // visible entries instead of being queried, keeping the archive's order.
        submit(database -> { requireId(meetingId); if (safeIds == null || safeIds.size() > 16) throw new IllegalArgumentException("原话引用数量异常"); if (safeIds.isEmpty()) return Collections.emptyList(); String sessionId = analysisSession(database, meetingId); SummaryArchive archive = sessionId == null ? null : archiveSource(database, sessionId); if (archive != null) { ArrayList<Entry> result = new ArrayList<>(); for (Entry entry : visibleArchiveEntries(database, archive)) if (safeIds.contains(entry.id)) result.add(entry); return Collections.unmodifiableList(result); }
            // The first bind argument is the scope: the meeting id when no analysis session is
            // linked, otherwise the session group's value matching ConversationGroupState.where.
            StringBuilder where = new StringBuilder(sessionId == null ? "meeting_id=? AND id IN (" : ConversationGroupState.where(sessionId) + " AND id IN ("); ArrayList<String> args = new ArrayList<>(); args.add(sessionId == null ? meetingId : ConversationGroupState.value(sessionId));
            // args already holds the scope value, so a size above 1 means a placeholder was
            // written and a comma is needed. For ids [a, b] this gives "id IN (?,?)" with args
            // [scope, a, b]. Each id is validated before it is bound.
            for (String id : safeIds) { requireId(id); if (args.size() > 1) where.append(','); where.append('?'); args.add(id); } where.append(')'); ArrayList<Entry> result = new ArrayList<>();
            // The sort breaks ties by session, then by shorter id, then by binary id, so entries
            // with the same timestamp always come back in the same order.
            try (Cursor cursor = database.query("visible_entries", null, where.toString(), args.toArray(new String[0]), null, null, "at ASC,session_id COLLATE BINARY ASC,length(id) ASC,id COLLATE BINARY ASC")) { while (cursor.moveToNext()) result.add(entry(cursor)); } return Collections.unmodifiableList(result); }, callback); }
    /**
     * Runs in a transaction, so the meeting and its entries are read in one consistent snapshot
     * for summarising.
     */
    public void loadMeetingForSummary(String meetingId, Callback<Detail> callback) { submitTransaction(database -> detail(database, "meeting:" + meetingId, 0, 10001, true), callback); }
    public void selectSummaryLanguage(String meetingId, String language, Callback<Meeting> callback) { submitTransaction(database -> {
            // Choosing the current language returns at once, with no write. A switch is refused
            // while a summary is generating, so a result for the old language can't land after the
            // switch.
            requireLanguage(language); Meeting meeting = meeting(database, meetingId); if (meeting == null) throw new IllegalArgumentException("对话记录不存在"); if (language.equals(meeting.language)) return meeting; if ("generating".equals(meeting.status)) throw new IllegalArgumentException("请等待当前总结生成完成");
            ContentValues values = new ContentValues(); values.put("language", language);
            // For an ended meeting, restores the cached summary for the new language and current
            // source revision. An empty cache resets the status to pending with no summary, and
            // any earlier error is cleared either way.
            if (!meeting.isActive()) { String cached = cachedSummary(database, meetingId, language, meeting.sourceRevision); values.put("summary_json", cached); values.put("title", summaryTitle(cached)); values.put("status", cached.isEmpty() ? "pending" : SummaryCompletionStatus.recordState(new JSONObject(cached))); values.put("error", ""); }
            database.update("records", values, "id=?", new String[]{meeting.historyId}); return meeting(database, meetingId); }, callback); }

    /**
     * A revision of -1 skips setSummary's revision check; a null summary means only status and
     * error are written.
     */
    public void markSummaryPending(String meetingId, Callback<Meeting> c) { markSummaryPending(meetingId, -1L, c); }
    public void markSummaryPending(String meetingId, long sourceRevision, Callback<Meeting> c) { setSummary(meetingId, "generating", null, "", sourceRevision, c); }
    /**
     * Uses -1, so a failure is recorded whatever the current source revision is.
     */
    public void markSummaryFailed(String meetingId, String e, Callback<Meeting> c) { setSummary(meetingId, "failed", null, e, -1L, c); }
    public void markSummaryReady(String meetingId, JSONObject summary, Callback<Meeting> c) { markSummaryReady(meetingId, summary, -1L, c); }
    public void markSummaryReady(String meetingId, JSONObject summary, long sourceRevision, Callback<Meeting> c) { setSummary(meetingId, "ready", summary == null ? "" : summary.toString(), "", sourceRevision, c); }
    /**
     * The summary text, the entry list, the archive id and the timestamp are all fixed before the
     * work is submitted. The stored archive therefore reflects the caller's snapshot at call time.
     */
    public void archiveSummaryResult(Detail detail, JSONObject summary, long sourceRevision, Callback<SummaryArchive> callback) {
        String summaryText = summary == null ? "" : summary.toString(); ArrayList<Entry> entries = detail == null ? null : new ArrayList<>(detail.entries);
        String archiveId = UUID.randomUUID().toString(); long now = System.currentTimeMillis();
        submitTransaction(database -> { if (detail == null || detail.meeting == null || entries == null) throw new IllegalArgumentException("总结原话快照不存在"); JSONObject accepted = new JSONObject(summaryText); Meeting source = detail.meeting;
            // The summary must name the same meeting and language as the snapshot's meeting, or
            // nothing is stored.
            String language = accepted.getString("language"); if (!source.id.equals(accepted.optString("meetingId")) || !source.language.equals(language)) throw new IllegalArgumentException("总结归属异常");
            JSONArray json = new JSONArray(); for (Entry entry : entries) json.put(entry.segment().put("sessionId", entry.sessionId).put("complete", entry.complete));
            if (json.length() == 0) throw new IllegalArgumentException("总结原话快照为空"); String sessionId = analysisSession(database, source.id);
            // historyId is the linked analysis session when there is one, otherwise the detail's
            // session. The source times are kept at least 1, and an active meeting uses its start
            // as the end.
            JSONObject payload = new JSONObject().put("version", 1).put("id", archiveId).put("historyId", sessionId == null ? detail.session.id : sessionId).put("meetingId", source.id).put("title", accepted.optString("title", "AI对话记录")).put("language", language).put("sourceRevision", sourceRevision).put("createdAt", now).put("summary", accepted).put("entries", json).put("sourceStartedAt", Math.max(1L, source.startedAt)).put("sourceEndedAt", Math.max(1L, source.endedAt > 0 ? source.endedAt : source.startedAt)).put("sourceSnapshotState", "exact");
            // local archives pass false to insertArchive here, while accepted and imported ones
            // pass true.
            insertArchive(database, payload, false, 0L); Meeting current = meeting(database, source.id);
            // The live record and summary_versions are only updated when the meeting is still
            // ended and its revision and language still match. Otherwise the archive is kept, and
            // the record stays as it is.
            if (current != null && !current.isActive() && current.sourceRevision == sourceRevision && language.equals(current.language)) { ContentValues values = new ContentValues(); values.put("status", SummaryCompletionStatus.recordState(accepted)); values.put("summary_json", summaryText); values.put("title", summaryTitle(summaryText)); values.put("error", ""); database.update("records", values, "id=?", new String[]{current.historyId}); ContentValues version = new ContentValues(); version.put("meeting_id", current.id); version.put("language", language); version.put("source_revision", sourceRevision); version.put("summary_json", summaryText); database.replaceOrThrow("summary_versions", null, version); }
            ensureRestoredArchive(database, payload); return new SummaryArchive(payload, false); }, callback); }
    /**
     * Stores a new summary on top of an existing archive's entry snapshot. The payload gets a new
     * id, createdAt, title and summary, but keeps its entries and sourceRevision.
     */
    void appendRetriedSummary(SummaryArchive archive, JSONObject summary, Callback<SummaryArchive> callback) {
        String source = archive == null ? "" : archive.payloadJson, summaryText = summary == null ? "" : summary.toString();
        String archiveId = UUID.randomUUID().toString(); long now = System.currentTimeMillis();
        // A payload with no sourceSnapshotState counts as exact. The snapshot must have entries
        // and match the summary's meeting and language. SummaryCompletionStatus.read runs on the
        // summary before any insert.
        submitTransaction(database -> { JSONObject payload = new JSONObject(source); JSONObject accepted = new JSONObject(summaryText); if (!"exact".equals(payload.optString("sourceSnapshotState", "exact")) || payload.getJSONArray("entries").length() == 0 || !payload.getString("meetingId").equals(accepted.optString("meetingId")) || !payload.getString("language").equals(accepted.optString("language"))) throw new IllegalArgumentException("总结原话快照不可用"); SummaryCompletionStatus.read(accepted); payload.put("id", archiveId).put("createdAt", now).put("title", accepted.optString("title", "AI对话记录")).put("summary", accepted); insertArchive(database, payload, false, 0L); Meeting current = meeting(database, payload.getString("meetingId"));
            // Uses the same guard as archiveSummaryResult, but the revision is the one stored in
            // the payload. A retry for an outdated snapshot therefore only adds an archive.
            if (current != null && !current.isActive() && current.sourceRevision == payload.getLong("sourceRevision") && current.language.equals(accepted.getString("language"))) { ContentValues values = new ContentValues(); values.put("status", SummaryCompletionStatus.recordState(accepted)); values.put("summary_json", summaryText); values.put("title", summaryTitle(summaryText)); values.put("error", ""); database.update("records", values, "id=?", new String[]{current.historyId}); ContentValues version = new ContentValues(); version.put("meeting_id", current.id); version.put("language", current.language); version.put("source_revision", current.sourceRevision); version.put("summary_json", summaryText); database.replaceOrThrow("summary_versions", null, version); }
            ensureRestoredArchive(database, payload); return new SummaryArchive(payload, false); }, callback); }
    /**
     * Rejects a missing or still-running meeting. A non-negative revision must equal the meeting's
     * current one, so a result built from outdated entries is refused.
     */
    private void setSummary(String meetingId, String status, String summaryJson, String error, long sourceRevision, Callback<Meeting> callback) { submitTransaction(database -> { Meeting meeting = meeting(database, meetingId); if (meeting == null || meeting.isActive()) throw new IllegalArgumentException("请先结束AI记录再生成总结"); if (sourceRevision >= 0 && sourceRevision != meeting.sourceRevision) throw new IllegalArgumentException("原话已更新，请重新生成总结");
            // A late failure never overwrites a ready summary that has content; the meeting is
            // returned unchanged.
            if ("failed".equals(status) && "ready".equals(meeting.status) && !meeting.summaryJson.isEmpty()) return meeting;
            // A "ready" status with a summary is replaced by the state SummaryCompletionStatus
            // derives from that JSON. The error text is passed through shortText with a limit of
            // 240.
            ContentValues values = new ContentValues(); values.put("status", "ready".equals(status) && summaryJson != null && !summaryJson.isEmpty() ? SummaryCompletionStatus.recordState(new JSONObject(summaryJson)) : status); values.put("error", shortText(error, 240));
            // A null summary only updates status and error and leaves summary_json and title
            // alone. An empty or non-null summary goes to the validating branch.
            if (summaryJson == null) { database.update("records", values, "id=?", new String[]{meeting.historyId}); }
            else { if (summaryJson.isEmpty() || summaryJson.getBytes(StandardCharsets.UTF_8).length > 262144) throw new IllegalArgumentException("对话总结内容异常"); JSONObject json = new JSONObject(summaryJson); if (!meetingId.equals(json.opt("meetingId")) || !meeting.language.equals(json.opt("language"))) throw new IllegalArgumentException("总结语言已切换，请重新生成"); values.put("summary_json", summaryJson); values.put("title", summaryTitle(summaryJson)); ContentValues version = new ContentValues(); version.put("meeting_id", meetingId); version.put("language", meeting.language); version.put("source_revision", meeting.sourceRevision); version.put("summary_json", summaryJson); archiveGenerated(database, meeting, json, UUID.randomUUID().toString(), System.currentTimeMillis(), true); database.replaceOrThrow("summary_versions", null, version); database.update("records", values, "id=?", new String[]{meeting.historyId}); }
            // Re-reads the row so the callback sees the values just written.
            return meeting(database, meetingId); }, callback); }
    /**
     * Returns an empty string when no version exists for that meeting, language and revision;
     * callers treat empty as "no summary".
     */
    private static String cachedSummary(SQLiteDatabase database, String meetingId, String language, long revision) { try (Cursor cursor = database.query("summary_versions", new String[]{"summary_json"}, "meeting_id=? AND language=? AND source_revision=?", new String[]{meetingId, language, Long.toString(revision)}, null, null, null)) { return cursor.moveToFirst() ? cursor.getString(0) : ""; } }


    // "archive-session:" is 16 characters, so substr(key,17) yields the meeting id stored in the setting key.
    public void listSummaryArchives(String historyId, Callback<List<SummaryArchive>> callback) { submit(database -> { ArrayList<SummaryArchive> result = new ArrayList<>(); String[] args = {historyId, archiveMeetingForHistory(database, historyId), historyId}; try (Cursor cursor = database.query("summary_archives", new String[]{"payload_json", "synced", "sync_error"}, "history_id=? OR meeting_id=? OR meeting_id IN (SELECT substr(key,17) FROM settings WHERE key LIKE 'archive-session:%' AND value=?)", args, null, null, "created_at DESC,id DESC")) { while (cursor.moveToNext()) { SummaryArchive archive = new SummaryArchive(new JSONObject(cursor.getString(0)), cursor.getInt(1) != 0); archive.syncError = cursor.getString(2); result.add(archive); } } return Collections.unmodifiableList(result); }, callback); }
    /**
     * Picks the newest archive by created_at, breaking ties with id, and returns null when the
     * meeting has none.
     */
    private static SummaryArchive latestArchive(SQLiteDatabase database, String meetingId) throws Exception { try (Cursor cursor = database.query("summary_archives", new String[]{"payload_json", "synced"}, "meeting_id=?", new String[]{meetingId}, null, null, "created_at DESC,id DESC", "1")) { return cursor.moveToFirst() ? new SummaryArchive(new JSONObject(cursor.getString(0)), cursor.getInt(1) != 0) : null; } }
    /**
     * The limit is clamped to 1 to 20; for example 0 becomes 1 and 50 becomes 20. Only unsynced
     * archives with no recorded error are listed, oldest first. Each one is built with synced
     * false, which the filter guarantees.
     */
    public void pendingSummaryArchives(int limit, Callback<List<SummaryArchive>> callback) { submit(database -> { ArrayList<SummaryArchive> result = new ArrayList<>(); try (Cursor cursor = database.query("summary_archives", new String[]{"payload_json", "synced"}, "synced=0 AND sync_error=''", null, null, null, "created_at ASC,id ASC", String.valueOf(Math.max(1, Math.min(limit, 20))))) { while (cursor.moveToNext()) result.add(new SummaryArchive(new JSONObject(cursor.getString(0)), false)); } return Collections.unmodifiableList(result); }, callback); }
    /**
     * The cursor is the settings value that importSummaryArchives writes after each batch.
     */
    public void summarySyncCursor(Callback<String> callback) { submit(database -> setting(database, "summary-cloud-cursor"), callback); }
    public void summarySyncConflict(String archiveId, Callback<Boolean> callback) { summarySyncFailure(archiveId, "CONFLICT", callback); }
    /**
     * Only "CONFLICT" or "HTTP_" followed by three digits is accepted. The method returns false
     * when the archive is missing, already synced, or already has this error. Once an error is
     * stored, pendingSummaryArchives stops listing the archive.
     */
    public void summarySyncFailure(String archiveId, String error, Callback<Boolean> callback) { submit(database -> { if (!error.matches("CONFLICT|HTTP_[0-9]{3}")) throw new IllegalArgumentException("同步状态异常"); try (Cursor current = database.query("summary_archives", new String[]{"sync_error"}, "id=? AND synced=0", new String[]{archiveId}, null, null, null)) { if (!current.moveToFirst() || error.equals(current.getString(0))) return false; } ContentValues values = new ContentValues(); values.put("sync_error", error); database.update("summary_archives", values, "id=? AND synced=0", new String[]{archiveId}); return true; }, callback); }
    /**
     * The JSON is serialised before submitting, so later changes by the caller don't reach the
     * stored archive. sequence is read from the raw object, and optLong gives 0 when it is absent.
     */
    public void acceptSummaryArchive(JSONObject archive, Callback<Boolean> callback) { String payload = archive.toString(); submitTransaction(database -> { JSONObject accepted = archivePayload(new JSONObject(payload));
            boolean inserted = insertArchive(database, accepted, true, new JSONObject(payload).optLong("sequence")); ensureRestoredArchive(database, accepted); return inserted; }, callback); }
    /**
     * The whole batch and the cursor are written in one transaction. The cursor is saved even when
     * nothing new was inserted, and a null cursor is stored as "". The result is true if any
     * archive was newly inserted.
     */
    public void importSummaryArchives(org.json.JSONArray archives, String cursor, Callback<Boolean> callback) { String payload = archives.toString(); submitTransaction(database -> { org.json.JSONArray source = new org.json.JSONArray(payload); boolean imported = false; for (int i = 0; i < source.length(); i++) { JSONObject wrapper = source.getJSONObject(i); JSONObject accepted = archivePayload(wrapper); imported |= insertArchive(database, accepted, true, wrapper.optLong("sequence")); ensureRestoredArchive(database, accepted); } setSetting(database, "summary-cloud-cursor", cursor == null ? "" : cursor); return imported; }, callback); }


    /**
     * onError does nothing by default, so a caller that doesn't override it silently drops
     * failures.
     */
    public interface Callback<T> { void onResult(T result); default void onError(String message) {} }
}
