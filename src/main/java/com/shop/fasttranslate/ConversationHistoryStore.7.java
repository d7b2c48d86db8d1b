/*
 * Keeps translated conversation entries, meetings, AI summary archives and cached web research in
 * SQLite. Archives are built by archiveGenerated from a meeting and its entries (snapshotEntries),
 * then stored by insertArchive. Their ids are either a SHA-256 fingerprint of canonical JSON or a
 * 36-character id. insertArchive never overwrites a stored payload with different content; it only
 * raises the sync flag. migrateSummaryArchives turns stored summaries into archives once, inside
 * one transaction. ensureRestoredArchive links a restored archive to its session and may add an
 * "archive" row to records. Research reads and writes only proceed while matchesSummary confirms
 * the caller's fingerprint still hashes the meeting's current summary.
 */
package com.shop.fasttranslate;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ConversationHistoryStore implements AutoCloseable {
    /**
     * Immutable row for one translated utterance; at is one of the sort keys snapshotEntries uses
     * when reading visible_entries.
     */
    public static final class Entry {
        public final String id;
        public final String sessionId;
        public final String meetingId;
        public final String sourceLanguage;
        public final String original;
        public final String translation;
        public final String participant;
        public final long at;
        public final boolean complete;

        Entry(
                String id,
                String sessionId,
                String meetingId,
                String sourceLanguage,
                String original,
                String translation,
                String participant,
                long at,
                boolean complete
        ) {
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
         * Leaves out sessionId, meetingId and complete. snapshotEntries adds sessionId and
         * complete afterwards, and linkArchiveConversation later reads sessionId back from archive
         * entries.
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

    /**
     * Snapshot of one meeting row. historyId is derived as "meeting:" + id, the same key
     * ensureRestoredArchive passes to historyHidden.
     */
    public static final class Meeting {
        public final String id;
        public final String historyId;
        public final String language;
        public final String status;
        public final String summaryJson;
        public final String error;
        public final long startedAt;
        public final long endedAt;
        public final int entryCount;
        /**
         * Recorded into archives and research rows; research lookups only hit when this value
         * matches exactly.
         */
        public final long sourceRevision;

        Meeting(
                String id,
                String language,
                String status,
                String summaryJson,
                String error,
                long startedAt,
                long endedAt,
                int entryCount,
                long sourceRevision
        ) {
            this.id = id;
            historyId = "meeting:" + id;
            this.language = language;
            this.status = status;
            this.summaryJson = summaryJson;
            this.error = error;
            this.startedAt = startedAt;
            this.endedAt = endedAt;
            this.entryCount = entryCount;
            this.sourceRevision = sourceRevision;
        }

        /**
         * An endedAt of 0 means still running; archiveGenerated then uses startedAt as
         * sourceEndedAt.
         */
        public boolean isActive() {
            return endedAt == 0;
        }
    }

    /**
     * Copies only a fixed set of keys, so extra keys are dropped. source.get throws when a
     * required key is absent, which rejects incomplete input before any check runs; only title and
     * sourceSnapshotState get defaults.
     */
    private static JSONObject archivePayload(JSONObject source) throws Exception {
        JSONObject payload = new JSONObject();
        for (String key : new String[]{"version", "id", "historyId", "meetingId", "language",
                "sourceRevision", "createdAt", "summary", "entries", "sourceStartedAt",
                "sourceEndedAt"}) {
            payload.put(key, source.get(key));
        }
        payload.put("title", source.optString("title", ""))
                .put("sourceSnapshotState", source.optString("sourceSnapshotState", "exact"));
        // The id must be 64 lowercase hex characters (summaryFingerprint's format) or 36
        // hex-and-hyphen characters, and the language must be zh or ru. The entry cap depends on
        // the summary version: version 2 allows 10000 entries, anything else 2000, so a version 1
        // summary with 2500 entries is rejected.
        if (payload.getInt("version") != 1
                || !payload.getString("id").matches(
                "(?:[a-f0-9]{64}|[a-f0-9-]{36})")
                || (!"zh".equals(payload.getString("language"))
                && !"ru".equals(payload.getString("language")))
                || payload.getJSONArray("entries").length() > (payload.getJSONObject("summary")
                .optInt("version") == 2 ? 10000 : 2000)) {
            throw new IllegalArgumentException("总结归档格式异常");
        }
        return payload;
    }

    /**
     * Idempotent store. A new id is inserted and returns true. An identical stored payload returns
     * true only when this call is synced and the row was not yet synced. A stored payload that
     * differs in canonical form throws, so the saved row stays untouched.
     */
    private static boolean insertArchive(
            SQLiteDatabase database,
            JSONObject payload,
            boolean synced,
            long remoteSequence
    ) throws Exception {
        // 插入前完整验证归档格式。
        SummaryArchive verified = new SummaryArchive(payload, synced);
        String payloadJson = payload.toString();
        boolean exists = false;
        boolean alreadySynced = false;
        try (Cursor existing = database.query("summary_archives",
                new String[]{"payload_json", "synced"}, "id=?",
                new String[]{payload.getString("id")}, null, null, null)) {
            // A row with the same id must match in content. Only its sync state may change.
            if (existing.moveToFirst()) {
                exists = true;
                alreadySynced = existing.getInt(1) != 0;
                JSONObject current = new JSONObject(existing.getString(0));
                // Canonical forms are compared so that stored JSON with a different key order
                // still counts as the same archive.
                if (!canonical(current).equals(canonical(payload))) {
                    throw new IllegalArgumentException("总结归档版本冲突，已保存版本未被覆盖");
                }
            }
        }
        if (!exists) {
            ContentValues values = new ContentValues();
            values.put("id", payload.getString("id"));
            values.put("history_id", payload.getString("historyId"));
            values.put("meeting_id", payload.getString("meetingId"));
            values.put("language", payload.getString("language"));
            values.put("source_revision", payload.getLong("sourceRevision"));
            values.put("created_at", payload.getLong("createdAt"));
            // entry_count is computed from the entries array rather than read from the payload.
            values.put("entry_count", payload.getJSONArray("entries").length());
            values.put("payload_json", payloadJson);
            values.put("synced", synced ? 1 : 0);
            values.put("remote_sequence", remoteSequence);
            database.insertOrThrow("summary_archives", null, values);
        } else if (synced) {
            ContentValues values = new ContentValues();
            values.put("synced", 1);
            values.put("sync_error", "");
            values.put("remote_sequence", remoteSequence);
            database.update("summary_archives", values, "id=?",
                    new String[]{payload.getString("id")});
        }
        return !exists || (synced && !alreadySynced);
    }

    /**
     * Deterministic serialization: object keys are sorted, array order is kept, strings are
     * escaped with JSONObject.quote, and both Java null and JSONObject.NULL become null. For
     * example {"b":1,"a":"x"} yields {"a":"x","b":1}. Equal content therefore gives equal strings
     * for conflict checks and fingerprints.
     */
    private static String canonical(Object value) throws Exception {
        if (value == null || value == JSONObject.NULL) {
            return "null";
        } else if (value instanceof JSONObject) {
            JSONObject source = (JSONObject) value;
            ArrayList<String> keys = new ArrayList<>();
            Iterator<String> iterator = source.keys();
            while (iterator.hasNext()) {
                keys.add(iterator.next());
            }
            Collections.sort(keys);
            StringBuilder result = new StringBuilder("{");
            for (String key : keys) {
                // Anything beyond the opening brace means an earlier member was written, so a
                // separator is needed.
                if (result.length() > 1) {
                    result.append(',');
                }
                result.append(JSONObject.quote(key))
                        .append(':')
                        .append(canonical(source.get(key)));
            }
            return result.append('}').toString();
        } else if (value instanceof JSONArray) {
            JSONArray source = (JSONArray) value;
            StringBuilder result = new StringBuilder("[");
            for (int index = 0; index < source.length(); index++) {
                if (index > 0) {
                    result.append(',');
                }
                result.append(canonical(source.get(index)));
            }
            return result.append(']').toString();
        } else if (value instanceof String) {
            return JSONObject.quote((String) value);
        } else {
            return String.valueOf(value);
        }
    }

    /**
     * Maps a history id to a meeting id in three steps and returns the first hit. First a records
     * row with that id whose kind is neither conversation nor group. Next a session_analyses row
     * for the id as a session. Finally the fallback query. Returns "" when nothing matches.
     */
    private static String archiveMeetingForHistory(
            SQLiteDatabase database,
            String id
    ) {
        try (Cursor records = database.query("records",
                new String[]{"kind", "source_id"}, "id=?", new String[]{id},
                null, null, null)) {
            if (records.moveToFirst()
                    && !"conversation".equals(records.getString(0))
                    && !"group".equals(records.getString(0))) {
                return records.getString(1);
            }
        }
        try (Cursor analysis = database.query("session_analyses",
                new String[]{"meeting_id"}, "session_id=?", new String[]{id},
                null, null, null)) {
            if (analysis.moveToFirst()) {
                return analysis.getString(0);
            }
        }
        // Picks the most recently started meeting that coincides exactly with this session. Every
        // entry of the meeting belongs to the session, and the session has no entries elsewhere or
        // with a null meeting_id. The id fills all three placeholders.
        try (Cursor legacy = database.rawQuery(
                "SELECT r.source_id FROM records r WHERE r.kind='meeting' "
                        + "AND EXISTS(SELECT 1 FROM entries e WHERE e.meeting_id=r.source_id "
                        + "AND e.session_id=?) "
                        + "AND NOT EXISTS(SELECT 1 FROM entries e WHERE e.meeting_id=r.source_id "
                        + "AND e.session_id<>?) "
                        + "AND NOT EXISTS(SELECT 1 FROM entries e WHERE e.session_id=? "
                        + "AND (e.meeting_id IS NULL OR e.meeting_id<>r.source_id)) "
                        + "ORDER BY r.started_at DESC LIMIT 1",
                new String[]{id, id, id})) {
            return legacy.moveToFirst() ? legacy.getString(0) : "";
        }
    }

    /**
     * Reuses an existing archive when the meeting has an analysis session that already has one, so
     * the snapshot copies that archive's visible entries instead of re-reading live rows.
     */
    private static JSONArray snapshotEntries(
            SQLiteDatabase database,
            String meetingId
    ) throws Exception {
        String analysisSession = analysisSession(database, meetingId);
        JSONArray entries = new JSONArray();
        SummaryArchive immutable = analysisSession == null ? null
                : archiveSource(database, analysisSession);
        if (immutable != null) {
            for (Entry entry : visibleArchiveEntries(database, immutable)) {
                entries.put(entry.segment()
                        .put("sessionId", entry.sessionId)
                        .put("complete", entry.complete));
            }
            return entries;
        }
        // The selection and its argument are chosen together: meeting_id for a plain meeting, or
        // the group filter and value for an analysis session.
        try (Cursor cursor = database.query("visible_entries", null,
                analysisSession == null
                        ? "meeting_id=?"
                        : ConversationGroupState.where(analysisSession),
                new String[]{analysisSession != null
                        ? ConversationGroupState.value(analysisSession)
                        : meetingId}, null, null,
                "at ASC,session_id COLLATE BINARY ASC,length(id) ASC,id COLLATE BINARY ASC")) {
            while (cursor.moveToNext()) {
                Entry entry = entry(cursor);
                entries.put(entry.segment()
                        .put("sessionId", entry.sessionId)
                        .put("complete", entry.complete));
            }
        }
        return entries;
    }

    /**
     * Builds an archive and stores it unsynced with remote sequence 0. historyId is the analysis
     * session when there is one. createdAt, sourceStartedAt and sourceEndedAt are clamped to at
     * least 1, so a meeting with startedAt 0 and endedAt 0 records 1 for both.
     */
    private static JSONObject archiveGenerated(
            SQLiteDatabase database,
            Meeting meeting,
            JSONObject summary,
            String id,
            long createdAt,
            boolean capturedSourceStillCurrent
    ) throws Exception {
        String analysisSession = analysisSession(database, meeting.id);
        // When the source has moved past the captured revision, no entries are read at all.
        JSONArray entries = capturedSourceStillCurrent ? snapshotEntries(database, meeting.id) : new JSONArray();
        // segments 有硬上限；源已变化、为空或超出上限时不保存快照，绝不裁剪出不完整快照。
        boolean exactSnapshot = capturedSourceStillCurrent && entries.length() > 0
                && entries.length() <= (summary.optInt("version") == 2 ? 10000 : 2000);
        if (!exactSnapshot) {
            entries = new JSONArray();
        }
        JSONObject archive = new JSONObject()
                .put("version", 1)
                .put("id", id)
                .put("historyId", analysisSession == null ? meeting.historyId : analysisSession)
                .put("meetingId", meeting.id)
                .put("title", summary.optString("title", "AI对话记录"))
                .put("language", summary.optString("language", meeting.language))
                .put("sourceRevision", meeting.sourceRevision)
                .put("createdAt", Math.max(1L, createdAt))
                .put("summary", summary)
                .put("entries", entries)
                .put("sourceStartedAt", Math.max(1L, meeting.startedAt))
                .put("sourceEndedAt", Math.max(
                        1L,
                        meeting.endedAt > 0 ? meeting.endedAt : meeting.startedAt
                ))
                .put("sourceSnapshotState", exactSnapshot ? "exact" : "unavailable");
        // A conflicting archive with the same id throws here. During migration that ends the
        // transaction without marking it complete.
        insertArchive(database, archive, false, 0L);
        return archive;
    }

    private void migrateSummaryArchives(SQLiteDatabase database) throws Exception {
        // 迁移只执行一次。
        if ("1".equals(setting(database, "summary-archive-migration-v1"))) {
            return;
        }
        // One timestamp is shared by every archive created in this run.
        long createdAt = System.currentTimeMillis();
        // 迁移状态与旧版全部总结归档属于同一逻辑写操作。事务保留现状，
        // 使旧数据绝不会被只迁移一半就标记为完成。
        database.beginTransactionNonExclusive();
        try {
            // origin 每次安装只随机生成一次，参与旧版总结归档 ID 的计算。
            String origin = setting(database, "summary-archive-origin-v1");
            if (origin.isEmpty()) {
                origin = UUID.randomUUID().toString();
                setSetting(database, "summary-archive-origin-v1", origin);
            }
            // Only non-empty summaries are read, ordered by meeting and language. Versions whose
            // meeting no longer exists are skipped.
            try (Cursor current = database.query("summary_versions", null,
                    "summary_json<>''", null, null, null,
                    "meeting_id,language")) {
                while (current.moveToNext()) {
                    String meetingId = text(current, "meeting_id");
                    String json = text(current, "summary_json");
                    String language = text(current, "language");
                    Meeting meeting = meeting(database, meetingId);
                    if (meeting == null) {
                        continue;
                    }
                    long revision = number(current, "source_revision");
                    // Newline-separated inputs make the id depend on origin, meeting, language,
                    // revision and canonical summary. Re-migrating the same content therefore
                    // yields the same id, which insertArchive accepts as a duplicate.
                    String id = summaryFingerprint("legacy-summary-v1\n" + origin
                            + "\n" + meetingId
                            + "\n" + language + "\n" + revision + "\n"
                            + canonical(new JSONObject(json)));
                    // Copies the meeting but takes language, summary and revision from the version
                    // row, so the archive describes that version.
                    Meeting versionSource = new Meeting(meeting.id, language,
                            meeting.status, json, meeting.error, meeting.startedAt,
                            meeting.endedAt, meeting.entryCount, revision);
                    // A snapshot is taken only when this version's revision is still the meeting's
                    // current one; otherwise the archive is marked unavailable.
                    archiveGenerated(database, versionSource,
                            new JSONObject(json), id, createdAt,
                            revision == meeting.sourceRevision);
                }
            }
            // Summaries stored directly on meeting or analysis records use the meeting's current
            // language and revision. When summary_versions already held the same summary at that
            // revision, the computed id is identical and the insert is a no-op.
            try (Cursor records = database.query("records", null,
                    "kind IN ('meeting','analysis') AND summary_json<>''",
                    null, null, null, null)) {
                while (records.moveToNext()) {
                    Meeting meeting = meeting(database, text(records, "source_id"));
                    if (meeting == null) {
                        continue;
                    }
                    String json = text(records, "summary_json");
                    String id = summaryFingerprint("legacy-summary-v1\n" + origin
                            + "\n" + meeting.id
                            + "\n" + meeting.language + "\n" + meeting.sourceRevision
                            + "\n" + canonical(new JSONObject(json)));
                    archiveGenerated(database, meeting, new JSONObject(json), id,
                            createdAt, true);
                }
            }
            // The completion flag is written inside the same transaction, so it only persists with
            // the archives.
            setSetting(database, "summary-archive-migration-v1", "1");
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    private static void ensureRestoredArchive(
            SQLiteDatabase database,
            JSONObject archive
    ) throws Exception {
        // 已隐藏的历史在恢复归档后仍保持隐藏。
        String historyId = archive.getString("historyId");
        String meetingId = archive.getString("meetingId");
        if (historyHidden(database, historyId)
                || historyHidden(database, "meeting:" + meetingId)) {
            return;
        }
        // Linking runs before the records check, so the session link is saved even when no archive
        // view is created.
        linkArchiveConversation(database, archive);
        try (Cursor meetingRecord = database.rawQuery(
                "SELECT 1 FROM records WHERE kind IN ('meeting','analysis') AND source_id=? LIMIT 1",
                new String[]{meetingId})) {
            if (meetingRecord.moveToFirst()) {
                // 已有会话记录时不再创建独立归档视图。
                return;
            }
        }
        // The view id is derived from history and meeting, so repeated restores target the same
        // records row.
        String id = "archive:" + summaryFingerprint(historyId + "\n" + meetingId);
        long createdAt = archive.getLong("createdAt");
        // 已记录的视图创建时间晚于归档创建时间时跳过。
        try (Cursor completed = database.query("settings", new String[]{"value"},
                "key=?", new String[]{"archive-view-created:" + id},
                null, null, null)) {
            // A stored value that is not a number is ignored and the view is written again.
            if (completed.moveToFirst()) {
                try {
                    // Only a strictly later recorded time skips. A stored 2000 against an archive
                    // at 1500 returns early, while 1500 against 1500 rewrites the row.
                    if (Long.parseLong(completed.getString(0)) > createdAt) {
                        return;
                    }
                } catch (NumberFormatException ignored) {
                }
            }
        }
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("kind", "archive");
        values.put("source_id", meetingId);
        values.put("title", summaryTitle(archive.getJSONObject("summary").toString()));
        values.put("started_at", archive.getLong("sourceStartedAt"));
        values.put("ended_at", archive.getLong("sourceEndedAt"));
        values.put("language", archive.getString("language"));
        values.put("status", SummaryCompletionStatus.recordState(
                archive.getJSONObject("summary")));
        values.put("source_revision", archive.getLong("sourceRevision"));
        values.put("summary_json", archive.getJSONObject("summary").toString());
        // CONFLICT_REPLACE lets a newer archive overwrite the earlier view row with the same id.
        database.insertWithOnConflict("records", null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
        setSetting(database, "archive-view-created:" + id, String.valueOf(createdAt));
    }

    /**
     * Writes a link only when every entry names the same valid session. An optional "session:"
     * prefix of 8 characters is stripped first. For example "session:a1" and "a1" both become a1
     * and store "session:a1". Empty entries, a mismatch or an invalid id write nothing.
     */
    private static void linkArchiveConversation(
            SQLiteDatabase database,
            JSONObject archive
    ) throws Exception {
        JSONArray entries = archive.getJSONArray("entries");
        String session = "";
        for (int index = 0; index < entries.length(); index++) {
            String value = entries.getJSONObject(index).getString("sessionId");
            if (value.startsWith("session:")) {
                value = value.substring(8);
            }
            if (!value.matches("[A-Za-z0-9_-]{1,128}")) {
                return;
            }
            if (session.isEmpty()) {
                session = value;
            } else if (!session.equals(value)) {
                return;
            }
        }
        if (!session.isEmpty()) {
            setSetting(database, "archive-session:" + archive.getString("meetingId"),
                    "session:" + session);
        }
    }

    /**
     * Falls back to the default title for empty JSON, unparsable JSON or a blank title. Otherwise
     * the trimmed title is shortened to 100 via shortText.
     */
    private static String summaryTitle(String json) {
        if (!json.isEmpty()) {
            try {
                String value = new JSONObject(json).optString("title", "").trim();
                if (!value.isEmpty()) {
                    return shortText(value, 100);
                }
            } catch (Exception ignored) {
            }
        }
        return "AI对话记录";
    }

    /**
     * Returns 64 lowercase hex characters, since Character.forDigit with radix 16 emits lowercase.
     * That is the exact form matchesSummary and archivePayload accept.
     */
    public static String summaryFingerprint(String summaryJson) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(summaryJson.getBytes(StandardCharsets.UTF_8));
            StringBuilder output = new StringBuilder(64);
            for (byte value : digest) {
                // Masking before the shift stops the byte's sign extension from leaking in. A byte
                // of -1 gives 15 for both nibbles, i.e. "ff".
                output.append(Character.forDigit((value & 0xF0) >>> 4, 16))
                        .append(Character.forDigit(value & 0x0F, 16));
            }
            return output.toString();
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException("Missing SHA-256", error);
        }
    }

    /**
     * 只在会话、总结指纹、语言和修订全部匹配时返回缓存。重生成总结会改变指纹或修订，
     * 旧联网结果因此不会再显示给新摘要。
     */
    public void loadResearch(
            String meetingId,
            String fingerprint,
            Callback<JSONObject> callback
    ) {
        // Looks up the row with the meeting's current language and revision, not caller-supplied
        // ones. It yields null when the summary no longer matches or no row exists.
        submit(database -> {
            Meeting meeting = meeting(database, meetingId);
            if (!matchesSummary(meeting, fingerprint)) {
                return null;
            }
            try (Cursor cursor = database.query("research_results",
                    new String[]{"result_json"},
                    "meeting_id=? AND fingerprint=? AND language=? AND source_revision=?",
                    new String[]{meetingId, fingerprint, meeting.language,
                            Long.toString(meeting.sourceRevision)},
                    null, null, null)) {
                return cursor.moveToFirst() ? new JSONObject(cursor.getString(0)) : null;
            }
        }, callback);
    }

    public void saveResearch(
            String meetingId,
            String fingerprint,
            JSONObject result,
            Callback<Boolean> callback
    ) {
        // Serialized on the caller's thread. A null result becomes empty and is rejected with an
        // exception inside the transaction.
        String resultJson = result == null ? "" : result.toString();
        submitTransaction(database -> {
            Meeting meeting = meeting(database, meetingId);
            if (!matchesSummary(meeting, fingerprint)) {
                return false;
            }
            // length() counts UTF-16 chars, so the limit is 65536 characters rather than bytes.
            if (resultJson.isEmpty() || resultJson.length() > 64 * 1024) {
                throw new IllegalArgumentException("联网分析内容异常");
            }
            JSONObject parsed = new JSONObject(resultJson);
            // The payload must echo meeting, fingerprint and current language. opt returns an
            // Object, so a non-string value never equals.
            if (!meetingId.equals(parsed.opt("meetingId"))
                    || !fingerprint.equals(parsed.opt("fingerprint"))
                    || !meeting.language.equals(parsed.opt("language"))) {
                return false;
            }
            ContentValues values = new ContentValues();
            values.put("meeting_id", meetingId);
            values.put("fingerprint", fingerprint);
            values.put("language", meeting.language);
            // The revision stored is the meeting's current one, which loadResearch later requires
            // to match.
            values.put("source_revision", meeting.sourceRevision);
            values.put("result_json", resultJson);
            // A row that conflicts under the table's constraints is replaced, so saving again
            // overwrites the earlier result.
            database.replaceOrThrow("research_results", null, values);
            return true;
        }, callback);
    }

    /**
     * A null meeting, an empty summary or a malformed fingerprint fail before any hashing.
     * Otherwise the fingerprint must equal the SHA-256 of the meeting's current summary JSON.
     */
    private static boolean matchesSummary(Meeting meeting, String fingerprint) {
        return meeting != null
                && fingerprint != null
                && fingerprint.matches("[0-9a-f]{64}")
                && !meeting.summaryJson.isEmpty()
                && fingerprint.equals(summaryFingerprint(meeting.summaryJson));
    }

    /**
     * Passes the same id and callback to hideHistory.
     */
    public void delete(String id, Callback<Boolean> callback) {
        hideHistory(id, callback);
    }

    /**
     * onError defaults to doing nothing, so callers that ignore failures only implement onResult.
     */
    public interface Callback<T> {
        void onResult(T value);

        default void onError(String message) {
        }
    }
}
