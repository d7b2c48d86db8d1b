/*
 * Stores translated conversation entries and meeting records in SQLite and turns their rows into
 * the immutable Entry and Meeting values. Meetings are read through the visible_records and
 * visible_entries views, and their counts and time spans come from the linked analysis session,
 * summary archive or group record when one exists. A one-time import copies utterances from old
 * JSONL event logs into the entries table under a synthetic session per folder, guarded by the
 * legacy_import_v1 flag in the settings table. Closing queues the helper's close on a shared
 * background thread.
 */
package com.shop.fasttranslate;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONObject;

public final class ConversationHistoryStore implements AutoCloseable {
    /**
     * One single thread for all instances, so queued tasks run strictly in submission order; it is
     * a daemon thread, so pending work does not keep the process alive.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "translation-history");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Immutable copy of one entries row; sessionId has its "session:" prefix removed by entry().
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

        Entry(String id, String sessionId, String meetingId, String sourceLanguage, String original,
                String translation, String participant, long at, boolean complete) {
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
         * Exports only the six display fields; sessionId, meetingId and complete are left out. The
         * Strings are never null when built by entry(), because text() maps SQL NULL to "".
         */
        public JSONObject segment() throws Exception {
            return new JSONObject().put("id", id)
                    .put("sourceLanguage", sourceLanguage)
                    .put("original", original)
                    .put("translation", translation)
                    .put("participant", participant)
                    .put("at", at);
        }
    }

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
        public final long sourceRevision;

        Meeting(String id, String language, String status, String summaryJson, String error,
                long startedAt, long endedAt, int entryCount, long sourceRevision) {
            this.id = id;
            // Matches the id under which meeting() looks the record up in visible_records.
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
         * A zero end time means the meeting has not ended; meeting() only replaces it with a
         * group's end time when that time is positive.
         */
        public boolean isActive() {
            return endedAt == 0L;
        }
    }

    // One utterance gathered from the old event logs before it is written as an entry.
    private static final class Legacy {
        /**
         * String fields start as "" so the isEmpty checks during import never meet null.
         */
        long at;
        String original = "";
        String translation = "";
        String language = "";
        String zh = "";
        String ru = "";
    }

    /**
     * Returns null when no meeting or analysis record exists for "meeting:" + id. The entry count
     * is taken by meeting_id when no analysis session is linked, otherwise by the session's group
     * filter. It is then replaced by the archive's visible entry count when an archive is found.
     * Any failure while loading the archive becomes an IllegalArgumentException with a fixed
     * message.
     */
    private Meeting meeting(SQLiteDatabase database, String id) {
        try (Cursor cursor = database.query("visible_records", null,
                "id=? AND kind IN ('meeting','analysis')", new String[] { "meeting:" + id }, null, null, null)) {
            if (!cursor.moveToFirst()) return null;
            String session = analysisSession(database, id);
            int count = count(database, session == null ? "meeting_id=?" : ConversationGroupState.where(session),
                    new String[] { session == null ? id : ConversationGroupState.value(session) });
            SummaryArchive archive = null;
            try {
                if (session != null) archive = archiveSource(database, session);
                if (archive != null) count = visibleArchiveEntries(database, archive).size();
            } catch (Exception exception) { throw new IllegalArgumentException("总结原话暂时无法读取"); }
            long start = number(cursor, "started_at");
            long end = number(cursor, "ended_at");
            // A grouped session takes its time span from the group record.
            if (session != null && session.startsWith("group:")) {
                try (Cursor group = database.query("records", new String[] { "started_at", "ended_at" },
                        "id=? AND kind='group'", new String[] { session }, null, null, null)) {
                    if (group.moveToFirst()) {
                        start = group.getLong(0);
                        if (group.getLong(1) > 0) end = group.getLong(1);
                    }
                }
            }
            return new Meeting(id, text(cursor, "language"), text(cursor, "status"),
                    text(cursor, "summary_json"), text(cursor, "error"), start, end, count,
                    number(cursor, "source_revision"));
        }
    }

    /**
     * Takes the first matching row; with no ORDER BY, which row comes first among several is up to
     * SQLite.
     */
    private static String analysisSession(SQLiteDatabase database, String meetingId) {
        try (Cursor cursor = database.query("session_analyses", new String[] { "session_id" },
                "meeting_id=?", new String[] { meetingId }, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    private Entry findEntry(SQLiteDatabase database, String id) {
        try (Cursor cursor = database.query("entries", null, "id=?", new String[] { id }, null, null, null)) {
            return cursor.moveToFirst() ? entry(cursor) : null;
        }
    }

    /**
     * Example: a stored session_id of "session:legacy-x" gives sessionId "legacy-x". The import
     * writes the prefixed form, so this reverses it. Any nonzero complete value counts as true.
     */
    private static Entry entry(Cursor cursor) {
        String sessionId = text(cursor, "session_id");
        Entry entry;
        entry = new Entry(
                text(cursor, "id"),
                sessionId.startsWith("session:") ? sessionId.substring(8) : sessionId,
                text(cursor, "meeting_id"),
                text(cursor, "language"),
                text(cursor, "original"),
                text(cursor, "translation"),
                text(cursor, "participant"),
                number(cursor, "at"),
                number(cursor, "complete") != 0);
        return entry;
    }

    /**
     * SQL NULL becomes "". A missing column throws IllegalArgumentException from
     * getColumnIndexOrThrow.
     */
    private static String text(Cursor cursor, String column) {
        int index = cursor.getColumnIndexOrThrow(column);
        return cursor.isNull(index) ? "" : cursor.getString(index);
    }

    private static long number(Cursor cursor, String column) {
        return cursor.getLong(cursor.getColumnIndexOrThrow(column));
    }

    /**
     * The where fragment is pasted into the SQL, so callers must pass a fixed fragment with ?
     * placeholders and the values in args. COUNT(*) always yields one row, which moveToFirst
     * positions on.
     */
    private static int count(SQLiteDatabase database, String where, String[] args) {
        try (Cursor cursor = database.rawQuery(
                "SELECT COUNT(*) FROM visible_entries WHERE " + where, args)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    private static String setting(SQLiteDatabase database, String key) {
        try (Cursor cursor = database.query("settings", new String[] { "value" }, "key=?",
                new String[] { key }, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : "";
        }
    }

    /**
     * A missing or non-numeric setting fails to parse and gives 0, and negative values are
     * clamped, so "-5" also gives 0.
     */
    private static long cutoff(SQLiteDatabase database) {
        try {
            return Math.max(0L, Long.parseLong(setting(database, "active_meeting_cutoff")));
        } catch (NumberFormatException exception) {
            return 0L;
        }
    }

    /**
     * Insert-or-replace, so writing the same key again replaces the conflicting row instead of
     * failing.
     */
    private static void setSetting(SQLiteDatabase database, String key, String value) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        database.insertWithOnConflict("settings", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Allows 1 to 160 letters, digits, dots, underscores, colons or hyphens, so "meeting:42"
     * passes while null, "" or anything with a space fails.
     */
    private static void requireId(String id) {
        if (id == null || !id.matches("[A-Za-z0-9._:-]{1,160}")) throw new IllegalArgumentException("记录编号异常");
    }

    private static void requireLanguage(String language) {
        if (!"zh".equals(language) && !"ru".equals(language)) throw new IllegalArgumentException("语种异常");
    }

    /**
     * Counts code points rather than UTF-16 units, so a surrogate-pair emoji counts once toward
     * maximum.
     */
    private static void requireText(String value, int maximum) {
        if (value == null || value.codePointCount(0, value.length()) > maximum) {
            throw new IllegalArgumentException("记录内容过长，未能保存");
        }
    }

    /**
     * Cuts on a code point boundary so a surrogate pair is never split; for example maximum 3
     * turns "abcd" into "abc".
     */
    private static String shortText(String value, int maximum) {
        if (value == null) return "";
        return value.codePointCount(0, value.length()) > maximum
                ? value.substring(0, value.offsetByCodePoints(0, maximum)) : value;
    }

    /**
     * Runs at most once: the flag is set at the end whether folders were imported, skipped or
     * failed. It is also set immediately when the log directory is absent or unreadable. Folders
     * are sorted by name in reverse, so the newest timestamped folders are read first.
     */
    private void importLegacy(SQLiteDatabase database) {
        if ("1".equals(setting(database, "legacy_import_v1"))) return;
        File[] folders = legacyLogs == null ? null : legacyLogs.listFiles(File::isDirectory);
        if (folders == null) { setSetting(database, "legacy_import_v1", "1"); return; }
        Arrays.sort(folders, Comparator.comparing(File::getName).reversed());
        // Total bytes of old log files read across all folders.
        long remaining = 12L * 1024L * 1024L;
        int folderCount = 0;
        for (File folder : folders) {
            if (!folder.getName().matches("[0-9]{8}T[0-9]{6}\\.[0-9]{3}Z-[a-f0-9]{8}")) continue;
            // Only folders whose names match the pattern are counted, up to 80. Processing stops
            // once the byte budget is spent.
            if (++folderCount > 80 || remaining <= 0) break;
            File[] files = folder.listFiles(candidate -> candidate.isFile() && candidate.getName().matches("events-[0-9]{6}\\.jsonl"));
            if (files == null) continue;
            // The six-digit counter makes name order equal numeric order, so events are read in
            // log order.
            Arrays.sort(files, Comparator.comparing(File::getName));
            // Insertion order keeps entries in the order each utterance was first seen within this
            // folder.
            LinkedHashMap<String, Legacy> grouped = new LinkedHashMap<>();
            for (File file : files) {
                long size = file.length();
                if (size > remaining) continue;
                remaining -= size;
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                        new FileInputStream(file), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        if (line.length() > 100000) continue;
                        JSONObject event; try { event = new JSONObject(line); } catch (Exception ignored) { continue; }
                        String type = event.optString("type", "");
                        long utterance = event.optLong("utteranceId", 0);
                        JSONObject fields = event.optJSONObject("fields");
                        // Events without a positive utteranceId or a fields object cannot be
                        // grouped and are dropped.
                        if (utterance <= 0 || fields == null) continue;
                        String request = fields.optString("requestId", "");
                        // Without a usable request id the folder name groups the utterance.
                        if (!request.matches("[A-Za-z0-9._:-]{1,100}")) request = folder.getName();
                        // Example: requestId "req-7" and utteranceId 3 give key "req-7:3" and
                        // later entry id "legacy:req-7:3".
                        String key = request + ":" + utterance;
                        Legacy item = grouped.get(key);
                        if (item == null) { item = new Legacy(); grouped.put(key, item); }
                        // The first nonzero timestamp wins, preferring timeMs and then
                        // fields.eventTimeMs; an event carrying 0 leaves the slot open for later
                        // events.
                        if (item.at == 0) item.at = event.optLong("timeMs", fields.optLong("eventTimeMs", 0));
                        // Since && binds tighter than ||, either a final translation request or a
                        // complete room utterance qualifies; a later qualifying event overwrites
                        // the earlier text.
                        if (type.equals("translation_requested") && fields.optBoolean("isFinal")
                                || type.equals("room_utterance") && fields.optBoolean("complete")) {
                            String text = fields.optString("normalizedText", fields.optString("normalized",
                                    fields.optString("text", fields.optString("original", ""))));
                            String language = fields.optString("detectedLanguage",
                                    fields.optString("sourceLanguage", fields.optString("language", "")));
                            if (!text.isEmpty() && ("zh".equals(language) || "ru".equals(language))) {
                                item.original = text; item.language = language;
                            }
                        }
                        if (type.equals("translation_final")) item.translation = fields.optString("translation", fields.optString("text", ""));
                        if (type.equals("room_translation") && fields.optBoolean("complete")) {
                            if ("zh".equals(fields.optString("targetLanguage"))) item.zh = fields.optString("translation", "");
                            if ("ru".equals(fields.optString("targetLanguage"))) item.ru = fields.optString("translation", "");
                        }
                        // Ends the current file once more than 5000 utterances are grouped; each
                        // later file in the folder reads one line before this check stops it
                        // again, and its size is still charged.
                        if (grouped.size() > 5000) break;
                    }
                } catch (Exception ignored) { }
            }
            // One transaction per folder, so a failure rolls back only that folder.
            database.beginTransaction();
            try {
                boolean started = false;
                // base, the folder's modification time, serves as the session start and as the
                // time for utterances that never got a timestamp.
                String sessionId = "legacy-" + folder.getName();
                long base = folder.lastModified();
                for (Map.Entry<String, Legacy> entry : grouped.entrySet()) {
                    Legacy item = entry.getValue();
                    // A room translation into the other language takes precedence.
                    String translated = "zh".equals(item.language) ? item.ru : item.zh;
                    if (!translated.isEmpty()) item.translation = translated;
                    // The 12000 limit is on UTF-16 length, not code points.
                    if (item.original.isEmpty() || item.language.isEmpty()
                            || item.original.length() > 12000 || item.translation.length() > 12000) continue;
                    // The session is created lazily, so a folder with no usable utterance leaves
                    // no empty session.
                    if (!started) { ensureSession(database, sessionId, "早期对话记录", base); started = true; }
                    ContentValues values = new ContentValues();
                    values.put("id", "legacy:" + entry.getKey()); values.put("session_id", "session:" + sessionId);
                    values.put("language", item.language); values.put("original", item.original);
                    values.put("translation", item.translation); values.put("participant", "");
                    values.put("at", item.at > 0 ? item.at : base); values.put("complete", item.translation.isEmpty() ? 0 : 1);
                    // Ignoring conflicts keeps rows already present; a key repeated in another
                    // folder is not overwritten.
                    database.insertWithOnConflict("entries", null, values, SQLiteDatabase.CONFLICT_IGNORE);
                }
                database.setTransactionSuccessful();
            } catch (Exception ignored) {
            } finally { database.endTransaction(); }
        }
        setSetting(database, "legacy_import_v1", "1");
    }

    @Override
    public synchronized void close() {
        if (closed) return;
        closed = true;
        IO.execute(helper::close);
    }

    private final Helper helper;
    /**
     * May be null, in which case the import only sets its done flag.
     */
    private final File legacyLogs;
    private volatile boolean closed;
}
