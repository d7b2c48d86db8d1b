/*
 * Stores and reads translation history in SQLite: meeting records, restored photo translations,
 * their entries, saved titles and paged history lists. Each public method hands a lambda to submit
 * or submitTransaction and reports its result through a Callback instead of returning it. The
 * records table holds one row per history item, with an id made of a kind prefix such as
 * "meeting:" or "photo:" followed by a source id. The settings rows "active_meeting" and
 * "active_meeting_cutoff" track the one meeting that is recording. A meeting moves through
 * startMeeting, then optionally sealMeetingBoundary, then endMeeting, which writes ended_at and
 * clears both settings. saveTitle and summaryForLanguage compare source_revision so that results
 * computed for older content are rejected or not reused.
 */
package com.shop.fasttranslate;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each operation reads or writes the database passed to its lambda; no method here keeps database
 * state in fields.
 */
public final class ConversationHistoryStore implements AutoCloseable {
    /**
     * Read-only snapshot of one meeting row from the records table.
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
         * Counter of the record's content revision, compared by cached summary lookups and by
         * saveTitle.
         */
        public final long sourceRevision;

        /**
         * historyId is derived rather than passed: an id of "abc" gives the records.id
         * "meeting:abc", matching the id startMeeting inserts.
         */
        Meeting(
                String id,
                String language,
                String status,
                String summaryJson,
                String error,
                long startedAt,
                long endedAt,
                int entryCount,
                long sourceRevision) {
            this.id = id;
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

        /**
         * startMeeting inserts ended_at 0 and endMeeting replaces it with a time no earlier than
         * startedAt, so zero marks a meeting still recording.
         */
        public boolean isActive() {
            return endedAt == 0L;
        }
    }

    /**
     * One stored utterance: original text, its translation, and the session and meeting it belongs
     * to.
     */
    public static final class Entry {
        public final String id;
        public final String sessionId;
        public final String meetingId;
        public final String sourceLanguage;
        public final String original;
        public final String translation;
        public final String participant;
        /**
         * Time in milliseconds. It is the first sort key whenever entries are ordered.
         */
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
                boolean complete) {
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
         * Leaves out sessionId, meetingId and complete. JSONObject.put can throw JSONException,
         * which is why the method declares Exception.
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
     * One page of a record's entries, together with the paging position and totals.
     */
    public static final class Detail {
        public final SessionSummary session;
        public final Meeting meeting;
        public final List<Entry> entries;
        public final int totalEntries;
        public final int nextOffset;
        public final boolean hasMore;
        public final boolean tooLargeForSummary;

        Detail(SessionSummary session, Meeting meeting, List<Entry> entries, int totalEntries,
                int nextOffset, boolean hasMore, boolean tooLargeForSummary) {
            this.session = session;
            this.meeting = meeting;
            // Collections.unmodifiableList gives a read-only view, not a copy, so the list passed
            // in must not be changed afterwards.
            this.entries = Collections.unmodifiableList(entries);
            this.totalEntries = totalEntries;
            this.nextOffset = nextOffset;
            this.hasMore = hasMore;
            this.tooLargeForSummary = tooLargeForSummary;
        }
    }

    public static final class HistoryPage {
        public final List<SessionSummary> rows;
        public final int totalCount;
        public final boolean hasMore;
        HistoryPage(List<SessionSummary> rows, int totalCount, int offset) {
            this.rows = Collections.unmodifiableList(rows);
            this.totalCount = totalCount;
            // Example: offset 40 with 20 rows and a total of 75 gives 60 < 75, so hasMore is true.
            // Offset 60 with 15 rows gives 75 < 75, so it is false.
            hasMore = offset + rows.size() < totalCount;
        }
    }

    /**
     * onError has an empty default, so a caller that overrides only onResult drops errors without
     * notice.
     */
    public interface Callback<T> {
        void onResult(T value);

        default void onError(String message) {
        }
    }

    /**
     * Writes one photo snapshot into entries, photo_entries links, the records row, a version
     * table and photo_translations. It opens no transaction itself, so its writes are atomic only
     * when the caller already holds one.
     */
    private void writeRestoredPhoto(
            SQLiteDatabase database,
            PhotoHistorySnapshot snapshot,
            File jpeg,
            int width,
            int height,
            boolean recordExists,
            boolean enrichment) throws Exception {
        String historyId = "photo:" + snapshot.photoId;
        // Every existing link for this photo is marked inactive first. Segments still present are
        // set active again by the replace at the end of the loop, so segments missing from the new
        // snapshot stay inactive.
        ContentValues inactive = new ContentValues();
        inactive.put("active", 0);
        database.update("photo_entries", inactive, "photo_id=?", new String[]{snapshot.photoId});
        JSONArray segments = PhotoHistorySnapshot.flatten(snapshot.result);
        String preview = "";
        for (int index = 0; index < segments.length(); index++) {
            JSONObject segment = segments.getJSONObject(index);
            String source = segment.getString("source");
            String target = segment.getString("target");
            String original = segment.getString("original");
            String translation = segment.getString("translation");
            // The title preview prefers the Chinese side of the first segment.
            if (preview.isEmpty()) {
                // Only the first segment with a non-empty chosen text sets the preview. Source
                // "ru" with target "zh" takes the translation. Source "zh", or any target other
                // than "zh", takes the original.
                if ("zh".equals(source) || !"zh".equals(target)) {
                    preview = original;
                } else {
                    preview = translation;
                }
            }
            // The id depends only on the photo id and the segment position, e.g.
            // "photo:P1:photo:0". Restoring the same photo again updates those rows instead of
            // adding new ones.
            String entryId = historyId + ":photo:" + index;
            ContentValues entry = new ContentValues();
            entry.put("language", source);
            entry.put("original", original);
            entry.put("translation", translation);
            entry.put("participant", "");
            entry.put("complete", 1);
            // An existing entry keeps its id, session_id and at, and only its language and text
            // fields are refreshed.
            if (findEntry(database, entryId) == null) {
                entry.put("id", entryId);
                entry.put("session_id", historyId);
                // Each segment gets its own rising time so that ordering by at follows segment
                // order. A snapshot time of 1000 gives 1000, 1001, 1002.
                entry.put("at", Long.valueOf(snapshot.at + index));
                database.insertOrThrow("entries", null, entry);
            } else {
                database.update("entries", entry, "id=?", new String[]{entryId});
            }
            ContentValues link = new ContentValues();
            link.put("entry_id", entryId);
            link.put("photo_id", snapshot.photoId);
            link.put("active", 1);
            // CONFLICT_REPLACE turns a link that already exists back to active without a
            // duplicate-key failure.
            database.insertWithOnConflict("photo_entries", null, link, SQLiteDatabase.CONFLICT_REPLACE);
        }
        ContentValues record = new ContentValues();
        // An empty preview falls back to a fixed default title. Otherwise previewTitle is given
        // the preview and 28.
        record.put("title", preview.isEmpty() ? "拍照翻译" : previewTitle(preview, 28));
        record.put("status", "ready");
        // A new record starts and ends at the snapshot time. An existing record instead has its
        // source_revision raised by one, so titles saved for the old revision no longer match in
        // saveTitle.
        if (!recordExists) {
            record.put("id", historyId);
            record.put("kind", "photo");
            record.put("source_id", snapshot.photoId);
            record.put("started_at", Long.valueOf(snapshot.at));
            record.put("ended_at", Long.valueOf(snapshot.at));
            database.insertOrThrow("records", null, record);
        } else {
            database.update("records", record, "id=?", new String[]{historyId});
            database.execSQL(
                    "UPDATE records SET source_revision=source_revision+1 WHERE id=?",
                    new Object[]{historyId});
        }
        ContentValues version = new ContentValues();
        version.put("photo_id", snapshot.photoId);
        version.put("revision", Integer.valueOf(snapshot.revision));
        version.put("created_at", System.currentTimeMillis());
        version.put("result_json", snapshot.resultJson);
        // Every call appends one version row, to the enrichment table or the translation-version
        // table depending on the flag.
        database.insertOrThrow(
                enrichment ? "photo_snapshot_enrichments" : "photo_translation_versions", null, version);
        ContentValues translation = new ContentValues();
        translation.put("photo_id", snapshot.photoId);
        translation.put("history_id", historyId);
        translation.put("jpeg_name", jpeg.getName());
        translation.put("width", width);
        translation.put("height", height);
        translation.put("at", Long.valueOf(snapshot.at));
        translation.put("revision", Integer.valueOf(snapshot.revision));
        translation.put("result_json", snapshot.resultJson);
        translation.put("image_sha256", snapshot.imageSha256);
        // The photo's current row is replaced as a whole with the snapshot's revision, image size,
        // file name and hash.
        database.insertWithOnConflict("photo_translations", null, translation, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Yields null when no meeting id is stored in settings. meeting() may also yield null if the
     * stored id has no record.
     */
    public void activeMeeting(Callback<Meeting> callback) {
        submit(database -> {
            String id = setting(database, "active_meeting");
            return id.isEmpty() ? null : meeting(database, id);
        }, callback);
    }

    /**
     * Returns the running meeting unchanged while one is active, whatever language was asked for.
     * requireLanguage runs before anything is read.
     */
    public void startMeeting(String language, Callback<Meeting> callback) {
        submit(database -> {
            requireLanguage(language);
            String active = setting(database, "active_meeting");
            if (!active.isEmpty()) {
                Meeting current = meeting(database, active);
                if (current != null && current.isActive()) {
                    return current;
                }
            }

            // A random UUID becomes source_id and settings value, and "meeting:" plus the UUID
            // becomes the records id, which is the form Meeting.historyId rebuilds.
            String id = UUID.randomUUID().toString();
            long now = System.currentTimeMillis();
            // The insert and both setting changes commit together, so active_meeting never names a
            // record that was not written.
            database.beginTransaction();
            try {
                ContentValues record = new ContentValues();
                record.put("id", "meeting:" + id);
                record.put("kind", "meeting");
                record.put("source_id", id);
                record.put("title", "AI对话记录");
                record.put("started_at", now);
                record.put("ended_at", 0);
                record.put("language", language);
                record.put("status", "recording");
                database.insertOrThrow("records", null, record);
                setSetting(database, "active_meeting", id);
                // The cutoff is cleared so a boundary sealed for an earlier meeting cannot limit
                // the new one.
                setSetting(database, "active_meeting_cutoff", "");
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            // Read back after the transaction ends, so the result reflects the committed row.
            return meeting(database, id);
        }, callback);
    }

    /**
     * Records a storage cutoff for the active meeting without ending it, and endMeeting later uses
     * that cutoff as ended_at. The callback is null, so the outcome is not reported. An id that is
     * not the active meeting, or whose record already has ended_at set, changes nothing.
     */
    public void sealMeetingBoundary(String id, long endedAtMillis) {
        submit(database -> {
            requireId(id);
            if (endedAtMillis <= 0L) {
                throw new IllegalArgumentException("对话结束时间异常");
            }
            if (!id.equals(setting(database, "active_meeting"))) {
                return null;
            }
            String recordId = "meeting:" + id;
            try (Cursor row = database.query(
                    "records",
                    new String[]{"started_at", "ended_at"},
                    "id=? AND kind='meeting'",
                    new String[]{recordId},
                    null,
                    null,
                    null)) {
                if (row.moveToFirst() && row.getLong(1) == 0L) {
                    long storageBoundary = cutoff(database);
                    // The boundary is never before the meeting start, and an existing positive
                    // cutoff can only move it earlier. Start 1000 with end 5000 gives 5000. Adding
                    // an existing cutoff of 4000 gives 4000. An end of 500 gives 1000.
                    long boundary = Math.max(row.getLong(0), endedAtMillis);
                    if (storageBoundary > 0L) boundary = Math.min(storageBoundary, boundary);
                    setSetting(
                            database,
                            "active_meeting_cutoff",
                            String.valueOf(boundary));
                }
            }
            return null;
        }, null);
    }

    /**
     * A missing record throws. An already ended meeting comes back unchanged, so repeated calls
     * are harmless.
     */
    public void endMeeting(String id, Callback<Meeting> callback) {
        submit(database -> {
            Meeting current = meeting(database, id);
            if (current == null) {
                throw new IllegalArgumentException("对话记录不存在");
            }
            if (!current.isActive()) {
                return current;
            }
            database.beginTransaction();
            try {
                // Only the active meeting uses the sealed cutoff. Any other meeting ends at the
                // current time.
                boolean isActiveMeeting = id.equals(setting(database, "active_meeting"));
                long storageBoundary = isActiveMeeting ? cutoff(database) : 0L;
                ContentValues record = new ContentValues();
                // Example: cutoff 4000 with start 1000 gives 4000. With no cutoff and a current
                // time of 9000, it gives 9000. The result is never earlier than startedAt.
                record.put("ended_at", Math.max(storageBoundary > 0L ? storageBoundary : System.currentTimeMillis(), current.startedAt));
                record.put("status", "pending");
                database.update("records", record, "id=?", new String[]{current.historyId});
                // The settings are cleared only when this meeting was the active one, so ending a
                // different meeting leaves the recording meeting in place.
                if (isActiveMeeting) {
                    setSetting(database, "active_meeting", "");
                    setSetting(database, "active_meeting_cutoff", "");
                }
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            return meeting(database, id);
        }, callback);
    }

    /**
     * Shorthand for the first page.
     */
    public void listHistory(int limit, Callback<List<SessionSummary>> callback) {
        listHistory(0, limit, callback);
    }

    /**
     * Adapts the paged call to a plain row list. A null callback is allowed and the result is then
     * discarded.
     */
    public void listHistory(int offset, int limit, Callback<List<SessionSummary>> callback) {
        listHistoryPage(offset, limit, new Callback<HistoryPage>() {
            @Override
            public void onResult(HistoryPage page) {
                if (callback != null) {
                    callback.onResult(page.rows);
                }
            }

            @Override
            public void onError(String message) {
                if (callback != null) {
                    callback.onError(message);
                }
            }
        });
    }

    /**
     * Offset is clamped to at least 0 and limit to 1..200. Offset -5 becomes 0, limit 0 becomes 1
     * and limit 500 becomes 200.
     */
    public void listHistoryPage(int offset, int limit, Callback<HistoryPage> callback) {
        int safeOffset = Math.max(0, offset);
        int safeLimit = Math.max(1, Math.min(200, limit));
        submit(database -> {
            int total;
            // Visibility rules: archives show unless their linked conversation, named in settings
            // "archive-session:"+source_id, has visible entries. Photos always show. Groups show
            // only with entries. Conversations and legacy records show only with entries outside
            // every group. A meeting is hidden when one conversation holds all of its entries and
            // nothing else.
            try (Cursor count = database.rawQuery(
                    "SELECT COUNT(*) FROM visible_records r "
                            + "WHERE (r.kind='archive' AND NOT EXISTS(SELECT 1 FROM settings l JOIN visible_records s ON s.id=l.value AND s.kind='conversation' WHERE l.key='archive-session:'||r.source_id AND EXISTS(SELECT 1 FROM visible_entries e WHERE e.session_id=s.id)))"
                            + " OR r.kind='photo'"
                            + " OR (r.kind='group' AND EXISTS(SELECT 1 FROM visible_entries e JOIN conversation_group_entries g ON g.entry_id=e.id WHERE g.group_id=r.source_id))"
                            + " OR (r.kind IN ('conversation','legacy') AND EXISTS(SELECT 1 FROM visible_entries e WHERE e.session_id=r.id AND NOT EXISTS(SELECT 1 FROM conversation_group_entries g WHERE g.entry_id=e.id)))"
                            + " OR (r.kind='meeting' AND NOT EXISTS(SELECT 1 FROM visible_records s WHERE s.kind='conversation' AND EXISTS(SELECT 1 FROM visible_entries e WHERE e.meeting_id=r.source_id AND e.session_id=s.id) AND NOT EXISTS(SELECT 1 FROM visible_entries e WHERE e.meeting_id=r.source_id AND e.session_id<>s.id) AND NOT EXISTS(SELECT 1 FROM visible_entries e WHERE e.session_id=s.id AND (e.meeting_id IS NULL OR e.meeting_id<>r.source_id))))",
                    null)) {
                count.moveToFirst();
                total = count.getInt(0);
            }
            ArrayList<SessionSummary> sessions = new ArrayList<>();
            ListReadContext reading = new ListReadContext(database);
            // The WHERE clause must stay identical to the count query above, or total and hasMore
            // will disagree with the rows returned. The id tie-break keeps pages stable when start
            // times are equal.
            try (Cursor cursor = database.rawQuery(
                    recordBasics()
                            + " WHERE (r.kind='archive' AND NOT EXISTS(SELECT 1 FROM settings l JOIN visible_records s ON s.id=l.value AND s.kind='conversation' WHERE l.key='archive-session:'||r.source_id AND EXISTS(SELECT 1 FROM visible_entries e WHERE e.session_id=s.id)))"
                            + " OR r.kind='photo'"
                            + " OR (r.kind='group' AND EXISTS(SELECT 1 FROM visible_entries e JOIN conversation_group_entries g ON g.entry_id=e.id WHERE g.group_id=r.source_id))"
                            + " OR (r.kind IN ('conversation','legacy') AND EXISTS(SELECT 1 FROM visible_entries e WHERE e.session_id=r.id AND NOT EXISTS(SELECT 1 FROM conversation_group_entries g WHERE g.entry_id=e.id)))"
                            + " OR (r.kind='meeting' AND NOT EXISTS(SELECT 1 FROM visible_records s WHERE s.kind='conversation' AND EXISTS(SELECT 1 FROM visible_entries e WHERE e.meeting_id=r.source_id AND e.session_id=s.id) AND NOT EXISTS(SELECT 1 FROM visible_entries e WHERE e.meeting_id=r.source_id AND e.session_id<>s.id) AND NOT EXISTS(SELECT 1 FROM visible_entries e WHERE e.session_id=s.id AND (e.meeting_id IS NULL OR e.meeting_id<>r.source_id))))"
                            + " ORDER BY r.started_at DESC,r.id DESC LIMIT ? OFFSET ?",
                    new String[]{String.valueOf(safeLimit), String.valueOf(safeOffset)})) {
                while (cursor.moveToNext()) {
                    // Every row on the page shares one ListReadContext.
                    sessions.add(listSession(database, session(cursor), reading));
                }
            }
            // The clamped offset is passed so that hasMore is computed from the position actually
            // read.
            return new HistoryPage(sessions, total, safeOffset);
        }, callback);
    }

    /**
     * Produces 14 columns in the order session(cursor) reads them. The literal 0 and the two empty
     * strings stand for count, first and last, which listSession fills in. Missing titles read as
     * empty strings.
     */
    private static String recordBasics() {
        return "SELECT r.id,r.kind,r.title,r.source_id,r.language,r.status,"
                + "r.started_at,r.ended_at,0,r.source_revision,"
                + "COALESCE(t.zh,''),COALESCE(t.ru,''),'','' FROM visible_records r "
                + "LEFT JOIN conversation_titles t ON t.record_id=r.id";
    }

    /**
     * Yields null when no visible record has this id.
     */
    private static SessionSummary basicSession(SQLiteDatabase database, String id) {
        try (Cursor cursor = database.rawQuery(
                recordBasics() + " WHERE r.id=?", new String[]{id})) {
            return cursor.moveToFirst() ? session(cursor) : null;
        }
    }

    /**
     * Fills count, first and last for a list row. Archives are read through ListReadContext; every
     * other kind is counted with SQL.
     */
    private static SessionSummary listSession(
            SQLiteDatabase database,
            SessionSummary base,
            ListReadContext reading) throws Exception {
        SummaryArchive archive = null;
        // An analysis record whose source session is an archive reads that archive's entries.
        if ("archive".equals(base.kind)) {
            archive = reading.archive(base.meetingId);
        } else if ("analysis".equals(base.kind)) {
            String sessionId = analysisSession(database, base.meetingId);
            SessionSummary source = sessionId == null ? null : basicSession(database, sessionId);
            if (source != null && "archive".equals(source.kind)) {
                archive = reading.archive(source.meetingId);
            }
        }
        String first = "";
        String last = "";
        int count = 0;
        if (archive != null) {
            List<Entry> entries = reading.visible(archive);
            count = entries.size();
            if (!entries.isEmpty()) {
                Entry item = entries.get(0);
                // Both texts come from the same first entry. For sourceLanguage "ru", first is the
                // translation and last is the original.
                first = "zh".equals(item.sourceLanguage) ? item.original : item.translation;
                last = "ru".equals(item.sourceLanguage) ? item.original : item.translation;
            }
        } else if (!"archive".equals(base.kind)) {
            // An analysis record reads the entries of the session it was made from.
            String dataId = "analysis".equals(base.kind)
                    ? analysisSession(database, base.meetingId) : null;
            String scope = "visible_entries e";
            String predicate;
            String scopeId;
            // When base.isMeeting() holds and no analysis source was found, entries are scoped by
            // meeting_id instead of session_id.
            if (base.isMeeting() && dataId == null) {
                scopeId = base.meetingId;
                predicate = "e.meeting_id=?";
            } else {
                scopeId = dataId != null ? dataId : base.id;
                // "group:g7" becomes g7, which is matched against group_id through the join.
                if (scopeId.startsWith("group:")) {
                    scope += " JOIN conversation_group_entries g ON g.entry_id=e.id";
                    scopeId = scopeId.substring("group:".length());
                    predicate = "g.group_id=?";
                } else if ("analysis".equals(base.kind)) {
                    predicate = "e.session_id=?";
                } else {
                    // Plain sessions leave out grouped entries, the same rule the history filter
                    // uses, so list counts agree with what made the row visible.
                    predicate = "e.session_id=?"
                            + " AND NOT EXISTS(SELECT 1 FROM conversation_group_entries g WHERE g.entry_id=e.id)";
                }
            }
            try (Cursor cursor = database.rawQuery(
                    "SELECT COUNT(*) FROM " + scope + " WHERE " + predicate,
                    new String[]{scopeId})) {
                cursor.moveToFirst();
                count = cursor.getInt(0);
            }
            // Ties on time fall to session id, then to shorter id, then to binary id. Equal-time
            // ids of the same prefix therefore sort "…:2" before "…:10".
            String ordered = " ORDER BY e.at ASC,e.session_id COLLATE BINARY ASC,length(e.id) ASC,e.id COLLATE BINARY ASC LIMIT 1";
            // first is the earliest non-blank Chinese side: the original when the entry's language
            // is zh, otherwise the translation.
            try (Cursor cursor = database.rawQuery(
                    "SELECT CASE WHEN e.language='zh' THEN e.original ELSE e.translation END FROM "
                            + scope + " WHERE " + predicate
                            + " AND length(trim(CASE WHEN e.language='zh' THEN e.original ELSE e.translation END))>0"
                            + ordered,
                    new String[]{scopeId})) {
                if (cursor.moveToFirst()) {
                    first = cursor.getString(0);
                }
            }
            // last is likewise the earliest non-blank Russian side, not text from the latest
            // entry.
            try (Cursor cursor = database.rawQuery(
                    "SELECT CASE WHEN e.language='ru' THEN e.original ELSE e.translation END FROM "
                            + scope + " WHERE " + predicate
                            + " AND length(trim(CASE WHEN e.language='ru' THEN e.original ELSE e.translation END))>0"
                            + ordered,
                    new String[]{scopeId})) {
                if (cursor.moveToFirst()) {
                    last = cursor.getString(0);
                }
            }
        }
        // A new summary is built because the base row only had placeholders for count, first and
        // last.
        return new SessionSummary(
                base.id,
                base.kind,
                base.title,
                base.meetingId,
                base.language,
                base.status,
                base.startedAt,
                base.endedAt,
                count,
                base.sourceRevision,
                base.titleZh,
                base.titleRu,
                first,
                last);
    }

    /**
     * Yields false when the record is missing or its revision has moved on since the titles were
     * made. Text limits of 18 and 60 are passed to requireText, and titles that fail usefulTitle
     * throw.
     */
    public void saveTitle(
            String sessionId,
            long sourceRevision,
            String zhTitle,
            String ruTitle,
            Callback<Boolean> callback) {
        submitTransaction(database -> {
            SessionSummary session = findSession(database, sessionId);
            if (session == null || session.sourceRevision != sourceRevision) {
                return false;
            }
            requireText(zhTitle, 18);
            requireText(ruTitle, 60);
            if (!usefulTitle(zhTitle) || !usefulTitle(ruTitle)) {
                throw new IllegalArgumentException("标题过于笼统");
            }
            ContentValues title = new ContentValues();
            title.put("record_id", sessionId);
            title.put("source_revision", sourceRevision);
            // A useful title already stored is kept, so a new title only fills a side that lacks
            // one.
            title.put("zh", usefulTitle(session.titleZh) ? session.titleZh : zhTitle.trim());
            title.put("ru", usefulTitle(session.titleRu) ? session.titleRu : ruTitle.trim());
            database.replaceOrThrow("conversation_titles", null, title);
            // For "session:" ids, two settings keys are cleared. For "group:" ids, the group is
            // marked dirty.
            if (sessionId.startsWith("session:")) {
                String id = sessionId.substring("session:".length());
                setSetting(database, "conversation-metadata-pending:" + id, "");
                setSetting(database, "conversation-metadata-blocked:" + id, "");
            } else if (sessionId.startsWith("group:")) {
                database.execSQL(
                        "UPDATE conversation_groups SET dirty=1 WHERE group_id=?",
                        new Object[]{sessionId.substring("group:".length())});
            }
            return true;
        }, callback);
    }

    /**
     * Yields null for a missing meeting and the stored meeting when the language already matches.
     * Otherwise a summary cached for the current revision is used.
     */
    public void summaryForLanguage(Meeting meeting, String language, Callback<Meeting> callback) {
        submitTransaction(database -> {
            requireLanguage(language);
            Meeting current = meeting(database, meeting.id);
            if (current == null) {
                return null;
            }
            if (language.equals(current.language)) {
                return current;
            }
            String cached = cachedSummary(database, current.id, language, current.sourceRevision);
            // The cache is written into the record only for an ended meeting that is not
            // generating, so a meeting still in progress never has its record rewritten here.
            if (!cached.isEmpty() && !current.isActive()
                    && !"generating".equals(current.status)) {
                ContentValues record = new ContentValues();
                record.put("language", language);
                record.put("summary_json", cached);
                record.put("title", summaryTitle(cached));
                // The record status comes from SummaryCompletionStatus applied to the cached JSON,
                // not a fixed value.
                record.put("status", SummaryCompletionStatus.recordState(new JSONObject(cached)));
                record.put("error", "");
                database.update("records", record, "id=?", new String[]{current.historyId});
                return meeting(database, current.id);
            }
            // Returned without being saved: the record stays unchanged, and the status reads ready
            // or pending depending on whether a cached summary exists.
            return new Meeting(
                    current.id,
                    language,
                    cached.isEmpty() ? "pending" : "ready",
                    cached,
                    current.error,
                    current.startedAt,
                    current.endedAt,
                    current.entryCount,
                    current.sourceRevision);
        }, callback);
    }

    /**
     * Loads the first 200 entries.
     */
    public void load(String sessionId, Callback<Detail> callback) {
        load(sessionId, 0, 200, callback);
    }

    /**
     * Offset is clamped to at least 0 and limit to 1..500. The final argument passed to detail is
     * always false on this path.
     */
    public void load(String sessionId, int offset, int limit, Callback<Detail> callback) {
        int safeOffset = Math.max(0, offset);
        int safeLimit = Math.max(1, Math.min(500, limit));
        submit(database -> detail(database, sessionId, safeOffset, safeLimit, false), callback);
    }

}
