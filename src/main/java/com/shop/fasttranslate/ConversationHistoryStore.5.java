/*
 * Reads and hides conversation history stored in SQLite. It loads the original text of a session's
 * entries, builds media scopes that map history ids to their visible entry ids grouped by session,
 * and checks whether a photo upload still points at a visible entry. Hiding goes through
 * mergeVisibility. It stamps hidden_at rows through putVisibility, spreads the hiding to related
 * entries, sessions, meetings, groups and archives, and then resets the summaries of the affected
 * records. History ids carry prefixes such as "session:", "photo:", "meeting:", "group:" and
 * "archive:", and the code adds or strips them to match each table's stored form.
 */
package com.shop.fasttranslate;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONObject;

public final class ConversationHistoryStore implements AutoCloseable {
    /**
     * onError has an empty default, so an implementer that does not override it silently drops
     * failure reasons.
     */
    public interface Callback<T> { void onResult(T value); default void onError(String reason) {} }

    /**
     * An immutable snapshot of one spoken or photographed segment; archive payloads and the
     * queries here both produce these.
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

        Entry(String id, String sessionId, String meetingId, String sourceLanguage, String original, String translation, String participant, long at, boolean complete) {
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
         * Serializes only the display fields; sessionId, meetingId and complete are left out, so
         * they cannot be rebuilt from this JSON alone.
         */
        public JSONObject segment() throws Exception {
            return new JSONObject().put("id", id).put("sourceLanguage", sourceLanguage).put("original", original)
                    .put("translation", translation).put("participant", participant).put("at", at);
        }
    }

    /** 按条目 id 读取某会话可见条目的原文，只读不改动历史文本。 */
    public void loadOriginals(String historyId, Callback<Map<String, String>> callback) {
        submit(database -> {
            // Accepts both forms of the id: "session:abc" is cut at index 8, the length of
            // "session:", giving "abc", and a bare "abc" passes through unchanged.
            String sessionId = historyId != null && historyId.startsWith("session:") ? historyId.substring(8) : historyId;
            requireId(sessionId);
            LinkedHashMap<String, String> originals = new LinkedHashMap<>();
            // The sort is by time, then session, then id length, then id, so when times tie "x:9"
            // comes before "x:10" rather than after it as plain string order would put it.
            try (Cursor cursor = database.query("visible_entries", new String[]{"id", "original"}, "session_id=?", new String[]{"session:" + sessionId}, null, null, "at ASC,session_id COLLATE BINARY ASC,length(id) ASC,id COLLATE BINARY ASC")) {
                while (cursor.moveToNext()) originals.put(cursor.getString(0), cursor.getString(1));
            }
            if (originals.isEmpty()) {
                // Photo sessions store their rows under "photo:" instead of "session:", so this is
                // tried only when the session form found nothing.
                try (Cursor cursor = database.query("visible_entries", new String[]{"id", "original"}, "session_id=?", new String[]{"photo:" + sessionId}, null, null, "at ASC,session_id COLLATE BINARY ASC,length(id) ASC,id COLLATE BINARY ASC")) {
                    while (cursor.moveToNext()) originals.put(cursor.getString(0), cursor.getString(1));
                }
            }
            // 没有可见条目时，从已存摘要归档中按条目 id 恢复原文。
            if (originals.isEmpty()) {
                // Archives are read newest first, and the containsKey guard keeps the first
                // original seen, so for an id found in several archives the newest archive wins.
                try (Cursor cursor = database.query("summary_archives", new String[]{"payload_json", "synced"}, null, null, null, null, "created_at DESC,id DESC")) {
                    while (cursor.moveToNext()) {
                        SummaryArchive archive = new SummaryArchive(new JSONObject(cursor.getString(0)), cursor.getInt(1) != 0);
                        for (Entry entry : archive.entries) {
                            // Archive entries keep the bare session id, so hiding is checked under
                            // both the prefixed and the bare history id, the same rule
                            // visibleArchiveEntries applies.
                            if (sessionId.equals(entry.sessionId) && !entryHidden(database, entry.id)
                                    && !historyHidden(database, "session:" + sessionId) && !historyHidden(database, sessionId)
                                    && !originals.containsKey(entry.id)) {
                                originals.put(entry.id, entry.original);
                            }
                        }
                    }
                }
            }
            // An empty map comes back when neither live rows nor archives hold anything for the
            // session.
            return Collections.unmodifiableMap(originals);
        }, callback);
    }

    public void loadMediaScopes(List<String> historyIds, Callback<Map<String, MediaScope>> callback) {
        // The list is copied at call time so later changes by the caller cannot affect the
        // deferred work; a null list is kept and rejected inside the submitted work.
        ArrayList<String> requested = historyIds == null ? null : new ArrayList<>(historyIds);
        submit(database -> {
            // The cap of 60 counts duplicates, because the ids are only deduplicated in the loop
            // below.
            if (requested == null || requested.size() > 60) throw new IllegalArgumentException("历史范围异常");
            LinkedHashMap<String, MediaScope> scopes = new LinkedHashMap<>();
            ListReadContext listContext = new ListReadContext(database);
            // LinkedHashSet drops repeated ids and keeps the first-request order, which the
            // returned map preserves.
            for (String historyId : new LinkedHashSet<>(requested)) {
                requireId(historyId);
                SessionSummary summary = basicSession(database, historyId);
                // Unknown histories are left out of the result entirely instead of being mapped to
                // an empty scope.
                if (summary == null) continue;
                LinkedHashMap<String, Set<String>> entries = new LinkedHashMap<>();
                if ("legacy".equals(summary.kind)) {
                    // Legacy histories report no entries; only whether a saved summary exists.
                    scopes.put(historyId, new MediaScope(historyId, Collections.emptyMap(), hasSavedSummary(database, summary)));
                    continue;
                }
                // Archive histories take their entries from the archive payload filtered by
                // visibility, are always marked as having a saved summary, and take their time
                // span from the archive only when it belongs to a group.
                if ("archive".equals(summary.kind)) {
                    SummaryArchive archive = listContext.archive(summary.meetingId);
                    if (archive != null) {
                        for (Entry entry : listContext.visible(archive)) {
                            Set<String> visible = entries.get(entry.sessionId);
                            if (visible == null) entries.put(entry.sessionId, visible = new LinkedHashSet<>());
                            visible.add(entry.id);
                        }
                    }
                    boolean grouped = archive != null && archive.historyId.startsWith("group:");
                    scopes.put(historyId, new MediaScope(historyId, entries, true, grouped, grouped ? archive.sourceStartedAt : 0, grouped ? archive.sourceEndedAt : 0));
                    continue;
                }
                // An analysis record linked to a session is scoped by that session's entries
                // instead of its meeting's.
                String analysisSession = "analysis".equals(summary.kind) ? analysisSession(database, summary.meetingId) : null;
                String source = analysisSession != null ? analysisSession : historyId;
                // Plain meetings filter by meeting_id; every other case delegates the filter
                // column and value for the source id to ConversationGroupState.
                String where = summary.isMeeting() && analysisSession == null ? "meeting_id=?" : ConversationGroupState.where(source);
                String argument = summary.isMeeting() && analysisSession == null ? summary.meetingId : ConversationGroupState.value(source);
                // Entries already moved into a conversation group are excluded so they are counted
                // under the group, not under the original conversation.
                if ("conversation".equals(summary.kind) || "legacy".equals(summary.kind)) {
                    where += " AND NOT EXISTS(SELECT 1 FROM conversation_group_entries g WHERE g.entry_id=visible_entries.id)";
                }
                try (Cursor cursor = database.query("visible_entries", new String[]{"id", "session_id"}, where, new String[]{argument}, null, null, "at ASC,session_id COLLATE BINARY ASC,length(id) ASC,id COLLATE BINARY ASC")) {
                    while (cursor.moveToNext()) {
                        String entrySession = cursor.getString(1);
                        // "session:" is always stripped, "photo:" only for photo histories:
                        // "photo:p1" becomes "p1" for a photo history but stays "photo:p1"
                        // elsewhere.
                        String sessionId = entrySession.startsWith("session:") ? entrySession.substring(8)
                                : summary.isPhoto() && entrySession.startsWith("photo:") ? entrySession.substring(6) : entrySession;
                        Set<String> ids = entries.get(sessionId);
                        if (ids == null) entries.put(sessionId, ids = new LinkedHashSet<>());
                        ids.add(cursor.getString(0));
                    }
                }
                // A group source takes its start and end from the group's own summary; a
                // conversation that is grouped only because one of its entries sits in a group
                // gets 0 for both, since groupSummary stays null.
                boolean grouped = source.startsWith("group:");
                SessionSummary groupSummary = grouped ? basicSession(database, source) : null;
                if ("conversation".equals(summary.kind)) {
                    try (Cursor group = database.rawQuery("SELECT 1 FROM entries e JOIN conversation_group_entries g ON g.entry_id=e.id WHERE e.session_id=? LIMIT 1", new String[]{historyId})) {
                        grouped = grouped || group.moveToFirst();
                    }
                }
                scopes.put(historyId, new MediaScope(historyId, entries, hasSavedSummary(database, summary), grouped, grouped && groupSummary != null ? groupSummary.startedAt : 0, grouped && groupSummary != null ? groupSummary.endedAt : 0));
            }
            return Collections.unmodifiableMap(scopes);
        }, callback);
    }

    private static boolean hasSavedSummary(SQLiteDatabase database, SessionSummary summary) {
        // Three archive matches count as a saved summary: history id, the meeting from
        // archiveMeetingForHistory, or a settings key "archive-session:<meeting>" whose value is
        // this history; substr(key,17) skips the 16-character prefix.
        try (Cursor archive = database.rawQuery("SELECT 1 FROM summary_archives WHERE history_id=? OR meeting_id=? OR meeting_id IN (SELECT substr(key,17) FROM settings WHERE key LIKE 'archive-session:%' AND value=?) LIMIT 1", new String[]{summary.id, archiveMeetingForHistory(database, summary.id), summary.id})) {
            if (archive.moveToFirst()) return true;
        }
        // For meetings the record id is the history id. Otherwise it matches a record whose source
        // is an analysis meeting of this session. It also matches a meeting record whose entries
        // all belong to this session while all of this session's entries lie in that meeting. A
        // summary counts when either the record or any version is non-empty.
        try (Cursor cursor = database.rawQuery("SELECT 1 FROM records r WHERE " + (summary.isMeeting() ? "r.id=?" : "(r.source_id IN (SELECT meeting_id FROM session_analyses WHERE session_id=?) OR (r.kind='meeting' AND EXISTS(SELECT 1 FROM entries e WHERE e.meeting_id=r.source_id AND e.session_id=?) AND NOT EXISTS(SELECT 1 FROM entries e WHERE e.meeting_id=r.source_id AND e.session_id<>?) AND NOT EXISTS(SELECT 1 FROM entries e WHERE e.session_id=? AND (e.meeting_id IS NULL OR e.meeting_id<>r.source_id))))") + " AND (r.summary_json<>'' OR EXISTS(SELECT 1 FROM summary_versions v WHERE v.meeting_id=r.source_id AND v.summary_json<>'')) LIMIT 1",
                summary.isMeeting() ? new String[]{summary.id} : new String[]{summary.id, summary.id, summary.id, summary.id})) {
            return cursor.moveToFirst();
        }
    }

    private static boolean entryHidden(SQLiteDatabase database, String entryId) {
        // Any row counts as hidden; the stored hidden_at value is not compared here.
        try (Cursor cursor = database.query("entry_visibility", new String[]{"entry_id"}, "entry_id=?", new String[]{entryId}, null, null, null)) {
            return cursor.moveToFirst();
        }
    }

    /**
     * 照片上传只读校验：条目已删除返回 0，隐藏或不再可见返回 -1，可见返回 1。
     */
    void photoUploadEligibility(String sessionId, String entryId, Callback<Integer> callback) {
        submit(database -> {
            // Malformed ids give -1 instead of failing, so callers always receive one of the three
            // codes.
            if (sessionId == null || !sessionId.matches("[A-Za-z0-9._:-]{1,160}")
                    || entryId == null || !entryId.matches("[A-Za-z0-9._:-]{1,160}")) return -1;
            String session = "session:" + sessionId;
            // Hiding checks run before the existence check, so a deleted entry that was also
            // hidden reports -1 rather than 0.
            if (entryHidden(database, entryId) || historyHidden(database, sessionId)
                    || historyHidden(database, session)) return -1;
            // Group history ids are formed by prefixing "group:" to group_id, so an entry inside a
            // hidden group is blocked even if the entry itself is not hidden.
            try (Cursor group = database.rawQuery("SELECT 1 FROM conversation_group_entries g JOIN history_visibility h ON h.history_id='group:'||g.group_id WHERE g.entry_id=? LIMIT 1", new String[]{entryId})) {
                if (group.moveToFirst()) return -1;
            }
            try (Cursor entry = database.query("entries", new String[]{"session_id", "meeting_id"}, "id=?", new String[]{entryId}, null, null, null)) {
                if (!entry.moveToFirst()) return 0;
                // The entry must still belong to exactly this session and its meeting, if any,
                // must not be hidden.
                if (!session.equals(entry.getString(0)) || (!entry.isNull(1) && historyHidden(database, "meeting:" + entry.getString(1)))) return -1;
            }
            try (Cursor visible = database.query("visible_entries", new String[]{"id"}, "id=?", new String[]{entryId}, null, null, null)) {
                return visible.moveToFirst() ? 1 : -1;
            }
        }, callback);
    }

    private static boolean historyHidden(SQLiteDatabase database, String historyId) {
        // Matches the exact string only, which is why callers test both prefixed and bare forms.
        try (Cursor cursor = database.query("history_visibility", new String[]{"history_id"}, "history_id=?", new String[]{historyId}, null, null, null)) {
            return cursor.moveToFirst();
        }
    }

    /** 写入 &lt;kind&gt;_visibility 隐藏时间，只接受更晚的时间；仅在此前未隐藏时返回 true。 */
    private static boolean putVisibility(SQLiteDatabase database, String kind, String id, long hiddenAt) {
        // The table and column names are concatenated into SQL, so kind must only ever be the
        // fixed values "entry" or "history".
        String table = kind + "_visibility";
        String column = kind + "_id";
        long previous;
        try (Cursor cursor = database.query(table, new String[]{"hidden_at"}, column + "=?", new String[]{id}, null, null, null)) {
            // A missing row reads as 0, so a hiddenAt of 0 or less is never written.
            previous = cursor.moveToFirst() ? cursor.getLong(0) : 0L;
        }
        // Only strictly later stamps replace the old one: with 100 stored, 100 returns false
        // without writing, 150 overwrites and still returns false, and with no row 150 writes and
        // returns true.
        if (previous >= hiddenAt) return false;
        ContentValues values = new ContentValues();
        values.put(column, id);
        values.put("hidden_at", Long.valueOf(hiddenAt));
        database.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        return previous == 0L;
    }

    /** 从形如 "&lt;会话&gt;:&lt;正整数&gt;" 的条目 id 中取出会话部分，不符合时返回空串。 */
    private static String visibilityRawCandidate(String entryId) {
        // With lastIndexOf, "a:b:3" yields session "a:b", which the pattern then rejects; a
        // separator at index 0 or none at all gives "".
        int separator = entryId == null ? -1 : entryId.lastIndexOf(':');
        if (separator < 1) return "";
        String session = entryId.substring(0, separator);
        String number = entryId.substring(separator + 1);
        // Leading zeros are refused: "abc:12" gives "abc", "abc:012" gives "".
        if (!session.matches("[A-Za-z0-9_-]{1,128}") || !number.matches("[1-9][0-9]{0,18}")) return "";
        try {
            // Nineteen digits can exceed Long.MAX_VALUE; "9999999999999999999" throws during
            // parsing and yields "".
            return Long.parseLong(number) > 0L ? session : "";
        } catch (NumberFormatException e) {
            return "";
        }
    }

    private static String historyRawCandidate(String historyId) {
        // Only one "session:" prefix is removed; ids such as "meeting:x" keep a colon, fail the
        // pattern and give "".
        if (historyId.startsWith("session:")) historyId = historyId.substring(8);
        return !historyId.matches("[A-Za-z0-9_-]{1,128}") ? "" : historyId;
    }

    /**
     * 隐藏一条条目或历史，并连带隐藏相关条目与历史，最后重置受影响记录的摘要。
     * 无任何新变化时返回此前是否未隐藏。
     */
    private boolean mergeVisibility(SQLiteDatabase database, String kind, String id, long hiddenAt) throws Exception {
        // Captured before any write so that the no-change path can report the state from before
        // this call.
        boolean wasHidden = "entry".equals(kind) ? entryHidden(database, id) : historyHidden(database, id);
        boolean updated = putVisibility(database, kind, id, hiddenAt);
        LinkedHashSet<String> rawEntries = new LinkedHashSet<>();
        String rawSession = "history".equals(kind) ? historyRawCandidate(id) : "";
        boolean rawUpdated = false;
        if (!rawSession.isEmpty()) {
            rawUpdated = putVisibility(database, "history", "session:" + rawSession, hiddenAt);
            String prefix = rawSession + ":";
            // substr compares an exact prefix, unlike LIKE, where "_" in a session name would act
            // as a wildcard.
            try (Cursor cursor = database.query("entries", new String[]{"id", "session_id"}, "session_id=? OR (session_id LIKE 'cloud:%' AND substr(id,1,?)=?)", new String[]{"session:" + rawSession, String.valueOf(prefix.length()), prefix}, null, null, null)) {
                while (cursor.moveToNext()) {
                    String entryId = cursor.getString(0);
                    // Cloud rows must map back to exactly this session: for "abc", "abc:7" is
                    // kept, while "abc:x:7" matches the prefix but is dropped because its
                    // candidate "abc:x" fails the pattern.
                    if (cursor.getString(1).equals("session:" + rawSession) || rawSession.equals(visibilityRawCandidate(entryId))) rawEntries.add(entryId);
                }
            }
            // The |= keeps rawUpdated true if any single entry was newly stamped.
            for (String entryId : rawEntries) rawUpdated |= putVisibility(database, "entry", entryId, hiddenAt);
        }
        // Nothing was newly stamped, so no cascade runs and no record is reset.
        if (!updated && !rawUpdated) return !wasHidden;
        LinkedHashSet<String> entryIds = new LinkedHashSet<>(rawEntries);
        LinkedHashSet<String> affectedHistories = new LinkedHashSet<>();
        if (!rawSession.isEmpty()) affectedHistories.add("session:" + rawSession);
        if ("entry".equals(kind)) {
            entryIds.add(id);
        } else {
            affectedHistories.add(id);
            String recordKind;
            String sourceId;
            // A history without a records row falls back to empty kind and source, so its entries
            // are looked up by session_id equal to the id itself.
            try (Cursor cursor = database.query("records", new String[]{"kind", "source_id"}, "id=?", new String[]{id}, null, null, null)) {
                if (cursor.moveToFirst()) {
                    recordKind = cursor.getString(0);
                    sourceId = cursor.getString(1);
                } else {
                    sourceId = "";
                    recordKind = "";
                }
            }
            String analysisSession = "analysis".equals(recordKind) ? analysisSession(database, sourceId) : null;
            if (analysisSession != null) {
                // Hiding an analysis record also hides the session it analyses, using the same
                // stamp.
                putVisibility(database, "history", analysisSession, hiddenAt);
                affectedHistories.add(analysisSession);
            }
            String where = "meeting".equals(recordKind) ? "meeting_id=?" : "session_id=?";
            // Meeting records gather entries by meeting, analysis records by their session, and
            // all others by the history id as session.
            String argument = "meeting".equals(recordKind) ? sourceId : analysisSession != null ? analysisSession : id;
            try (Cursor cursor = database.query("entries", new String[]{"id"}, where, new String[]{argument}, null, null, null)) {
                while (cursor.moveToNext()) entryIds.add(cursor.getString(0));
            }
            if ("archive".equals(recordKind)) {
                // For archive records the archive's own history and meeting are hidden too, and
                // every archived entry joins the cascade.
                SummaryArchive archive = latestArchive(database, sourceId);
                if (archive != null) {
                    putVisibility(database, "history", archive.historyId, hiddenAt);
                    putVisibility(database, "history", "meeting:" + archive.meetingId, hiddenAt);
                    affectedHistories.add(archive.historyId);
                    affectedHistories.add("meeting:" + archive.meetingId);
                    for (Entry entry : archive.entries) entryIds.add(entry.id);
                }
            }
            // Hiding the meeting currently marked active clears both the active marker and its
            // cutoff.
            if (id.equals("meeting:" + setting(database, "active_meeting"))) {
                setSetting(database, "active_meeting", "");
                setSetting(database, "active_meeting_cutoff", "");
            }
        }
        for (String entryId : entryIds) {
            putVisibility(database, "entry", entryId, hiddenAt);
            Entry entry = findEntry(database, entryId);
            if (entry != null) {
                // Photo and cloud sessions are stored with their prefix already, while other
                // sessions need "session:" added to form a history id.
                affectedHistories.add(!entry.sessionId.startsWith("photo:") && !entry.sessionId.startsWith("cloud:")
                        ? "session:" + entry.sessionId : entry.sessionId);
                if (!entry.meetingId.isEmpty()) affectedHistories.add("meeting:" + entry.meetingId);
            }
            try (Cursor cursor = database.query("conversation_group_entries", new String[]{"group_id"}, "entry_id=?", new String[]{entryId}, null, null, null)) {
                // Only the first group row is used; the group is flagged dirty.
                if (cursor.moveToFirst()) {
                    affectedHistories.add("group:" + cursor.getString(0));
                    database.execSQL("UPDATE conversation_groups SET dirty=1 WHERE group_id=?", new Object[]{cursor.getString(0)});
                }
            }
        }
        // Every archive is scanned; any that holds an affected entry adds its history, its meeting
        // and its fingerprinted "archive:" id.
        try (Cursor cursor = database.query("summary_archives", new String[]{"payload_json", "synced"}, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                SummaryArchive archive = new SummaryArchive(new JSONObject(cursor.getString(0)), cursor.getInt(1) != 0);
                for (Entry entry : archive.entries) {
                    if (entryIds.contains(entry.id)) {
                        affectedHistories.add(archive.historyId);
                        affectedHistories.add("meeting:" + archive.meetingId);
                        affectedHistories.add("archive:" + summaryFingerprint(archive.historyId + "\n" + archive.meetingId));
                        break;
                    }
                }
            }
        }
        // Iterating a copy lets analysis meetings be added to the set during the loop; their own
        // analyses are not followed further.
        for (String historyId : new ArrayList<>(affectedHistories)) {
            try (Cursor cursor = database.query("session_analyses", new String[]{"meeting_id"}, "session_id=?", new String[]{historyId}, null, null, null)) {
                while (cursor.moveToNext()) affectedHistories.add("meeting:" + cursor.getString(0));
            }
        }
        for (String historyId : affectedHistories) {
            // Each affected record gets a new source revision and a cleared error. Its summary is
            // dropped unless it is an archive. Meeting and analysis records also get the default
            // title and go back to 'recording' if the meeting has not ended, otherwise to
            // 'pending'. Ids with no record row update nothing.
            database.execSQL("UPDATE records SET source_revision=source_revision+1,summary_json=CASE WHEN kind='archive' THEN summary_json ELSE '' END,error='',title=CASE WHEN kind IN ('meeting','analysis') THEN ? ELSE title END,status=CASE WHEN kind IN ('meeting','analysis') THEN CASE WHEN kind='meeting' AND ended_at=0 THEN 'recording' ELSE 'pending' END ELSE status END WHERE id=?",
                    new Object[]{"AI对话记录", historyId});
        }
        // Any new stamp reports true, even when the id itself had already been hidden.
        return true;
    }

    private static List<Entry> visibleArchiveEntries(SQLiteDatabase database, SummaryArchive archive) {
        ArrayList<Entry> visible = new ArrayList<>();
        // A null archive yields an empty list instead of failing.
        if (archive == null) return visible;
        for (Entry entry : archive.entries) {
            if (!entryHidden(database, entry.id) && !historyHidden(database, "session:" + entry.sessionId)
                    && !historyHidden(database, entry.sessionId)) {
                visible.add(entry);
            }
        }
        return visible;
    }

    private static SummaryArchive archiveSource(SQLiteDatabase database, String recordId) throws Exception {
        if (recordId == null) return null;
        SummaryArchive archive = null;
        // Only archive records still present in visible_records resolve; hidden or non-archive
        // records give null.
        try (Cursor cursor = database.query("visible_records", new String[]{"source_id"}, "id=? AND kind='archive'", new String[]{recordId}, null, null, null)) {
            if (cursor.moveToFirst()) archive = latestArchive(database, cursor.getString(0));
        }
        return archive;
    }

    /** 从头取前 limit 条，或从尾部跳过 offset 条后向前取 limit 条。 */
    private static List<Entry> pageArchive(List<Entry> entries, int offset, int limit, boolean fromStart) {
        // With fromStart the offset is ignored and the first limit entries are copied.
        if (fromStart) return new ArrayList<>(entries.subList(0, Math.min(entries.size(), limit)));
        // From the end: 10 entries, offset 3 and limit 4 give end 7 and start 3, returning indexes
        // 3 to 6; an offset of at least the size returns an empty list.
        int end = Math.max(0, entries.size() - offset);
        int start = Math.max(0, end - limit);
        return new ArrayList<>(entries.subList(start, end));
    }
}
