/*
 * Keeps translated conversation history for one account scope in a SQLite database, with one
 * shared instance per database file name handed out by the static get methods and dropped by
 * release. Public and package methods wrap their work in lambdas passed to submit or
 * submitTransaction and report the outcome through a Callback. Local recording (startSession,
 * record, updateTranslation, saveOfflineRevision) writes rows to the records and entries tables.
 * restoreConversationPage merges cloud pages into those same tables, and per-entry revision and
 * fingerprint tokens in settings decide whether cloud data may overwrite local rows. Hiding works
 * through visibility rows that both the restore and the offline paths consult before writing.
 */
package com.shop.fasttranslate;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ConversationHistoryStore implements AutoCloseable {
    /**
     * Keyed by database file name and touched only inside the synchronized static methods, so the
     * class lock guards it; a cached store whose closed flag is set is replaced on the next get.
     */
    private static final Map<String, ConversationHistoryStore> SHARED = new LinkedHashMap<>();

    /**
     * Read by get to decide whether a cached instance can still be handed out.
     */
    private volatile boolean closed;
    /**
     * Starts as an empty string rather than null and is exposed through getLastError.
     */
    private volatile String lastError = "";

    private final Helper helper;
    private final PhotoHistoryFiles photoFiles;

    /**
     * Null unless the store was built with restoreLegacy, so any reader must check for null first.
     */
    private final File legacyLogs;

    /**
     * The application context is preferred because instances live in a static cache and would
     * otherwise keep a short-lived context alive. The photo folder sits next to the database under
     * the files directory, named after the database plus ".photos".
     */
    private ConversationHistoryStore(Context context, String name, boolean restoreLegacy) {
        Context app = context.getApplicationContext();
        if (app != null) context = app;
        helper = new Helper(context, name);
        photoFiles = new PhotoHistoryFiles(new File(context.getFilesDir(), name + ".photos"));
        legacyLogs = restoreLegacy
                ? new File(context.getFilesDir(), "conversation-logs") : null;
    }

    /**
     * Public callers always get the legacy scope's store.
     */
    public static synchronized ConversationHistoryStore get(Context context) {
        return get(context, AccountLocalScope.legacy());
    }

    /**
     * Repeated calls for the same scope return the same instance, so every caller shares one
     * helper and one photo folder until release or close.
     */
    static synchronized ConversationHistoryStore get(Context context, AccountLocalScope scope) {
        String name = scope.namespace("conversation-history") + ".db";
        ConversationHistoryStore store = SHARED.get(name);
        if (store == null || store.closed) {
            store = new ConversationHistoryStore(context, name, scope.isLegacy());
            SHARED.put(name, store);
        }
        return store;
    }

    /**
     * The store is removed from the cache before it is closed, so a following get builds a fresh
     * one; an unknown scope is a no-op.
     */
    static synchronized void release(AccountLocalScope scope) {
        ConversationHistoryStore store =
                SHARED.remove(scope.namespace("conversation-history") + ".db");
        if (store != null) store.close();
    }

    /**
     * Bypasses the shared cache and always enables the legacy log folder.
     */
    ConversationHistoryStore(Context context, String name) {
        this(context, name, true);
    }

    public String getLastError() { return lastError; }

    /**
     * Immutable snapshot of one entries row as returned by findEntry.
     */
    public static final class Entry {
        public final String id, sessionId, meetingId, sourceLanguage;
        public final String original, translation, participant;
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

        /** Serializes this entry as a portable segment. */
        public JSONObject segment() throws Exception {
            // Session, meeting and completion state are left out, so only the id, language, texts,
            // participant and time go into the segment.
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
     * onError has an empty default, so callers can implement onResult alone.
     */
    public interface Callback<T> {
        void onResult(T value);

        default void onError(String message) {}
    }

    /** Outcome of applying one cloud page of conversation rows. */
    public static final class ConversationRestoreResult {
        /**
         * changed is set by any applied row, any visibility change or any archive metadata change,
         * while visibilityChanged comes only from the visibility merge. applied counts rows
         * inserted, overwritten or repaired; skippedLocal counts rows that left local data in
         * place.
         */
        public final boolean changed, visibilityChanged;
        public final int applied, skippedLocal;
        ConversationRestoreResult(boolean changed, boolean visibilityChanged, int applied, int skippedLocal) {
            this.changed = changed; this.visibilityChanged = visibilityChanged;
            this.applied = applied; this.skippedLocal = skippedLocal;
        }
    }

    /** Applies a cloud page of rows and visibility records in one transaction, then stores the page cursor. */
    void restoreConversationPage(JSONArray rows, JSONArray visibility, String cursor,
                                 Callback<ConversationRestoreResult> callback) {
        // Both arrays are turned into strings before the background work starts, so later changes
        // by the caller do not affect the page. A null argument becomes an empty string, which
        // does not parse as a JSON array, so the whole page fails.
        String pageJson = rows == null ? "" : rows.toString();
        String visibilityJson = visibility == null ? "" : visibility.toString();
        submitTransaction(database -> {
            // The 1,048,576-character limit and the cursor check run before anything is written,
            // so an oversized page or a bad cursor never advances the stored cursor.
            if (pageJson.length() > 1_048_576 || !ConversationHistoryProtocol.cursor(cursor)) {
                throw new IllegalArgumentException("云端对话分页异常");
            }
            List<ConversationHistoryProtocol.Row> parsed =
                    ConversationHistoryProtocol.rows(new JSONArray(pageJson));
            // Visibility is merged before the rows are walked, so hide records arriving in the
            // same page already suppress the matching rows below.
            boolean visibilityChanged = mergeVisibilityRows(database, visibilityJson);
            boolean changed = visibilityChanged;
            int applied = 0;
            int skippedLocal = 0;
            for (ConversationHistoryProtocol.Row row : parsed) {
                String sessionId = row.history;
                // Legacy rows carry no origin session, so one is derived from the entry id; other
                // rows use their session field.
                String originSessionId = row.legacy
                        ? visibilityRawCandidate(row.id) : row.session;
                // Because && binds tighter than ||, the origin checks, both the raw id and its
                // "session:" form, run only when an origin id exists. Hidden rows are counted in
                // neither applied nor skippedLocal.
                if (historyHidden(database, row.history)
                        || !originSessionId.isEmpty()
                        && (historyHidden(database, originSessionId)
                        || historyHidden(database, "session:" + originSessionId))
                        || entryHidden(database, row.id)) continue;
                Entry existing = findEntry(database, row.id);
                if (!row.legacy) ConversationHistoryArchiveState.observed(database, row);
                // This token is written only after a successful restore, so an existing entry
                // without one was created locally.
                String cloudText = setting(database, "conversation-cloud-entry:" + row.id);
                JSONObject cloudEntry = cloudText.isEmpty() ? null : new JSONObject(cloudText);
                if (existing != null) {
                    String expectedSession = row.legacy ? row.history : row.session;
                    // An entry owned by a different session is left alone. Legacy rows are matched
                    // against their history id and other rows against their session field.
                    if (!existing.sessionId.equals(expectedSession)) {
                        skippedLocal++;
                        continue;
                    }
                    // For a local-only entry with the same language and original text there are
                    // three cases: the same translation is just acknowledged; a missing local
                    // translation is filled from the cloud and marked complete; a local
                    // translation that the cloud lacks is kept. Any other difference blocks the
                    // cloud row against the local entry's hash.
                    if (cloudEntry == null) {
                        if (!row.legacy && existing.sourceLanguage.equals(row.source)
                                && existing.original.equals(row.original)) {
                            String localTarget = ConversationHistoryArchiveState.target(existing);
                            if (localTarget.equals(row.translation)) {
                                ConversationHistoryArchiveState.acknowledge(
                                        database, existing, row.revision, row.at);
                                skippedLocal++;
                                continue;
                            }
                            if (localTarget.isEmpty() && !row.translation.isEmpty()) {
                                ContentValues repair = new ContentValues();
                                repair.put("translation", row.translation);
                                repair.put("complete", 1);
                                database.update("entries", repair, "id=?", new String[]{row.id});
                                ConversationHistoryArchiveState.acknowledge(
                                        database, findEntry(database, row.id), row.revision, row.at);
                                applied++;
                                changed = true;
                                continue;
                            }
                            if (!localTarget.isEmpty() && row.translation.isEmpty()) {
                                JSONObject archive = ConversationHistoryArchiveState
                                        .state(database, row.id);
                                // Math.max keeps the archive revision from moving backwards, for
                                // example a stored 7 with an incoming 5 stays 7.
                                archive.put("revision", Math.max(archive.optLong("revision"), row.revision));
                                ConversationHistoryArchiveState.state(database, row.id, archive);
                                skippedLocal++;
                                continue;
                            }
                        }
                        if (!row.legacy) {
                            ConversationHistoryArchiveState.block(
                                    database, row.id,
                                    ConversationHistoryArchiveState.entryHash(existing));
                        }
                        skippedLocal++;
                        continue;
                    }
                    // A cloud row older than the last restored revision is dropped without being
                    // counted.
                    long revision = cloudEntry.getLong("revision");
                    if (row.revision < revision) continue;
                    // A fingerprint mismatch means the entry changed locally after its last
                    // restore, so local data wins. A block is recorded only when the cloud row is
                    // newer and is not merely the same text with an empty translation.
                    if (!conversationFingerprint(existing).equals(cloudEntry.getString("fingerprint"))) {
                        boolean safeFutureTranslation = existing.sourceLanguage.equals(row.source)
                                && existing.original.equals(row.original)
                                && !ConversationHistoryArchiveState.target(existing).isEmpty()
                                && row.translation.isEmpty();
                        if (!row.legacy && row.revision > revision && !safeFutureTranslation) {
                            ConversationHistoryArchiveState.block(
                                    database, row.id,
                                    ConversationHistoryArchiveState.entryHash(existing));
                        }
                        skippedLocal++;
                        continue;
                    }
                    // At an equal revision the contents must match, and a mismatch throws, which
                    // fails the whole page. A match is acknowledged but counted in neither total.
                    if (row.revision == revision) {
                        if (!existing.sourceLanguage.equals(row.source)
                                || !existing.original.equals(row.original)
                                || !existing.translation.equals(row.translation)) {
                            throw new IllegalArgumentException("云端对话版本冲突");
                        }
                        if (!row.legacy) {
                            ConversationHistoryArchiveState.acknowledge(
                                    database, existing, row.revision, row.at);
                        }
                        continue;
                    }
                }
                // Only new entries, or newer revisions of entries left unchanged since their last
                // restore, get this far.
                boolean createdSession;
                // Checked before the record insert or ensureSession below, so it tells whether
                // this row is the one that created the record.
                try (Cursor cursor_ = database.query("records", new String[]{"id"}, "id=?",
                        new String[]{row.history}, null, null, null)) {
                    createdSession = !cursor_.moveToFirst();
                }
                // Legacy records get a title cut to 100 characters, with a fixed fallback title
                // when none is given. CONFLICT_IGNORE keeps a record that already exists.
                if (row.legacy) {
                    ContentValues source = new ContentValues();
                    source.put("id", row.history); source.put("kind", "legacy");
                    source.put("source_id", row.canonicalId);
                    source.put("title", shortText(row.title.isEmpty() ? "早期对话记录" : row.title, 100));
                    source.put("started_at", row.startedAt); source.put("ended_at", row.at);
                    source.put("status", "restored");
                    database.insertWithOnConflict("records", null, source,
                            SQLiteDatabase.CONFLICT_IGNORE);
                } else {
                    ensureSession(database, row.session, row.title, row.startedAt);
                }
                if (createdSession) {
                    ContentValues ended = new ContentValues();
                    ended.put("status", "restored");
                    ended.put("ended_at", row.at);
                    database.update("records", ended, "id=?", new String[]{row.history});
                } else {
                    // An existing record is widened only while its status is "restored". For
                    // example, a record spanning 100 to 200 and a row starting at 50 with time 300
                    // ends up spanning 50 to 300.
                    try (Cursor range = database.query("records",
                            new String[]{"status", "started_at", "ended_at"}, "id=?",
                            new String[]{row.history}, null, null, null)) {
                        if (range.moveToFirst() && "restored".equals(range.getString(0))) {
                            ContentValues expanded = new ContentValues();
                            expanded.put("started_at", Math.min(range.getLong(1), row.startedAt));
                            expanded.put("ended_at", Math.max(range.getLong(2), row.at));
                            database.update("records", expanded, "id=?", new String[]{row.history});
                        }
                    }
                }
                // Id, session and time are set only on insert, so an overwrite keeps the entry's
                // owner and timestamp.
                ContentValues entry = new ContentValues();
                entry.put("language", row.source); entry.put("original", row.original);
                entry.put("translation", row.translation); entry.put("participant", row.participant);
                entry.put("complete", row.complete ? 1 : 0);
                if (existing == null) {
                    entry.put("id", row.id); entry.put("session_id", sessionId);
                    entry.put("at", row.at);
                    database.insertOrThrow("entries", null, entry);
                } else {
                    database.update("entries", entry, "id=?", new String[]{row.id});
                }
                // The fingerprint is taken from the re-read row, so it matches the one findEntry
                // produces when the next page compares it.
                Entry restored = findEntry(database, row.id);
                JSONObject token = new JSONObject()
                        .put("revision", row.revision)
                        .put("fingerprint", conversationFingerprint(restored));
                setSetting(database, "conversation-cloud-entry:" + row.id, token.toString());
                if (!row.legacy) {
                    ConversationHistoryArchiveState.acknowledge(database, restored, row.revision, row.at);
                }
                applied++;
                changed = true;
            }
            // One-time pass that links every stored summary archive. The flag is written after the
            // loop inside the same transaction, so a failure leaves it unset and the pass runs
            // again on a later page.
            if (!"1".equals(setting(database, "archive-session-links-v1"))) {
                try (Cursor archives = database.query("summary_archives",
                        new String[]{"payload_json"}, null, null, null, null, null)) {
                    while (archives.moveToNext()) {
                        linkArchiveConversation(database, new JSONObject(archives.getString(0)));
                    }
                }
                setSetting(database, "archive-session-links-v1", "1");
            }
            changed |= ConversationHistoryArchiveState.applyKnownMetadata(database);
            ConversationGroupState.applyKnown(database);
            // The cursor is written last in the transaction, so it advances only when every row of
            // the page has been stored.
            setSetting(database, "conversation-cloud-cursor-v2", cursor);
            return new ConversationRestoreResult(changed, visibilityChanged, applied, skippedLocal);
        }, callback);
    }

    /**
     * Every stored field, including time and completion, goes into the hashed JSON, so any edit to
     * an entry changes its fingerprint.
     */
    private static String conversationFingerprint(Entry entry) throws Exception {
        return summaryFingerprint(new JSONObject()
                .put("session", entry.sessionId)
                .put("source", entry.sourceLanguage)
                .put("original", entry.original)
                .put("translation", entry.translation)
                .put("participant", entry.participant)
                .put("at", entry.at)
                .put("complete", entry.complete)
                .toString());
    }


    /** Clears all stored history tables and marks the legacy import as done. */
    public void clearUserHistory(Callback<Boolean> callback) {
        // Deleting the settings table also drops cloud tokens, the page cursor, the archive link
        // flag and the active meeting. legacy_import_v1 is written afterwards so that the delete
        // does not erase it.
        submitTransaction(database -> {
            String[] tables = {
                    "entries", "records", "summary_versions", "summary_archives",
                    "research_results", "session_analyses", "conversation_titles",
                    "photo_translations", "photo_translation_versions",
                    "photo_snapshot_enrichments", "photo_cloud_state",
                    "photo_entries",
                    "conversation_group_entries", "conversation_groups",
                    "entry_visibility", "history_visibility", "settings"};
            for (String table : tables) database.delete(table, null, null);
            setSetting(database, "legacy_import_v1", "1");
            return true;
        }, callback);
    }

    /**
     * Fire-and-forget: no callback, so failures are not reported to the caller.
     */
    public void startSession(String sessionId, String title, long startedAt) {
        submit(database -> {
            ensureSession(database, sessionId, title, startedAt); return null;
        }, null);
    }

    /**
     * The record id is the session id with a "session:" prefix; an unknown session updates no
     * rows.
     */
    public void endSession(String sessionId) {
        submit(database -> {
            requireId(sessionId);
            ContentValues values = new ContentValues();
            values.put("ended_at", System.currentTimeMillis());
            database.update("records", values, "id=?", new String[]{"session:" + sessionId});
            return null;
        }, null);
    }

    public void record(String sessionId, String id, String sourceLanguage, String original,
                       String translation, String participant, long at, boolean complete) {
        record(sessionId, id, sourceLanguage, original, translation,
                participant, at, complete, null);
    }

    /**
     * The original text must contain non-whitespace; texts are limited to 6,000 characters and the
     * participant to 80. A negative time is clamped to 0 both for the session start and for the
     * entry.
     */
    public void record(String sessionId, String id, String sourceLanguage, String original,
                       String translation, String participant, long at, boolean complete,
                       Callback<Entry> callback) {
        submit(database -> {
            requireId(sessionId);
            requireId(id);
            requireLanguage(sourceLanguage);
            if (original == null || original.trim().isEmpty()) {
                throw new IllegalArgumentException("没有可保存的原文");
            }
            requireText(original, 6_000);
            if (translation != null) requireText(translation, 6_000);
            requireText(participant == null ? "" : participant, 80);
            ensureSession(database, sessionId, "对话记录", Math.max(0L, at));
            Entry previous = findEntry(database, id);
            ContentValues values = new ContentValues();
            values.put("language", sourceLanguage);
            values.put("original", original.trim());
            // On update a null translation leaves the stored one unchanged; on insert it becomes
            // an empty string.
            if (translation != null) values.put("translation", translation.trim());
            values.put("participant", participant == null ? "" : participant.trim());
            values.put("complete", complete ? 1 : 0);
            if (previous == null) {
                values.put("id", id);
                values.put("session_id", "session:" + sessionId);
                values.put("at", Math.max(0L, at));
                // Only a new entry joins the active meeting, and only while the meeting record is
                // open (ended_at 0), the entry is at or after its start, and the cutoff is unset
                // (0 or less) or not passed. With a start of 1000 and an entry at 1500, a cutoff
                // of 0 attaches it while a cutoff of 1200 does not.
                String activeMeeting = setting(database, "active_meeting");
                if (!activeMeeting.isEmpty()) {
                    try (Cursor cursor = database.query("records", new String[]{"started_at", "ended_at"},
                            "id=? AND kind='meeting'", new String[]{"meeting:" + activeMeeting},
                            null, null, null)) {
                        long cutoff = cutoff(database);
                        long entryAt = Math.max(0L, at);
                        if (cursor.moveToFirst() && cursor.getLong(1) == 0
                                && entryAt >= cursor.getLong(0)
                                && (cutoff <= 0 || entryAt <= cutoff)) {
                            values.put("meeting_id", activeMeeting);
                        }
                    }
                }
                if (translation == null) values.put("translation", "");
                database.insertOrThrow("entries", null, values);
            } else {
                // Updates keep the session, time and meeting link set at insert.
                database.update("entries", values, "id=?", new String[]{id});
            }
            // The callback receives the row as re-read after the write.
            return findEntry(database, id);
        }, callback);
    }

    public void updateTranslation(String id, String translation, boolean complete) {
        updateTranslation(id, translation, complete, null);
    }

    /** Stores the local or refined offline result unless its entry, session or group is hidden. */
    void saveOfflineRevision(OfflineRefinementStore.Job job, boolean refined,
                             Callback<Entry> callback) {
        // Returns null without writing when the entry, its session in either id form, or its group
        // is hidden, when the chosen original is empty, or when the language is neither zh nor ru.
        submitTransaction(database -> {
            requireId(job.sessionId); requireId(job.entryId); requireId(job.groupId);
            if (entryHidden(database, job.entryId)
                    || historyHidden(database, job.sessionId)
                    || historyHidden(database, "session:" + job.sessionId)
                    || historyHidden(database, "group:" + job.groupId)) return null;
            String original = refined ? job.refinedOriginal : job.localOriginal;
            String translation = refined ? job.refinedTranslation : job.localTranslation;
            String source = refined ? job.sourceLanguage : job.localSourceLanguage;
            if (original.isEmpty() || !"zh".equals(source) && !"ru".equals(source)) return null;
            requireText(original, 6_000); requireText(translation, 6_000);
            Entry existing = findEntry(database, job.entryId);
            if (existing != null && !existing.sessionId.equals(job.sessionId)) {
                throw new IllegalArgumentException("Offline entry owner conflict");
            }
            if (existing != null) {
                // An existing entry missing from visible_entries is not touched.
                try (Cursor visible = database.query("visible_entries", new String[]{"id"},
                        "id=?", new String[]{job.entryId}, null, null, null)) {
                    if (!visible.moveToFirst()) return null;
                }
                // An identical entry is returned without a write; completion is expected to be
                // true exactly when the translation is non-empty, matching how it is stored below.
                if (existing.original.equals(original)
                        && existing.translation.equals(translation)
                        && existing.sourceLanguage.equals(source)
                        && existing.complete == !translation.isEmpty()) return existing;
            }
            ensureSession(database, job.sessionId, "离线翻译", job.at);
            boolean groupStarted;
            try (Cursor group = database.rawQuery(
                    "SELECT 1 FROM conversation_groups WHERE group_id=?",
                    new String[]{job.groupId})) {
                groupStarted = group.moveToFirst();
            }
            // A group seen for the first time is created as manual and finished at least 1 ms
            // after the job time, for example at 5000 with a duration of 0 it finishes at 5001.
            if (!groupStarted) {
                ConversationGroupState.prepare(database, job.groupId, "manual", job.at);
                ConversationGroupState.finish(database, job.groupId, job.at
                        + Math.max(1L, job.durationMs));
            }
            ConversationGroupState.bind(database, job.groupId, job.entryId, false);
            ContentValues values = new ContentValues();
            values.put("original", original); values.put("translation", translation);
            values.put("language", source);
            values.put("complete", translation.isEmpty() ? 0 : 1);
            if (existing == null) {
                values.put("id", job.entryId);
                values.put("session_id", "session:" + job.sessionId);
                // Participant, time and session are set only for a new row; updates leave them as
                // they were.
                values.put("at", job.at); values.put("participant", "");
                database.insertOrThrow("entries", null, values);
            } else {
                database.update("entries", values, "id=?", new String[]{job.entryId});
            }
            return findEntry(database, job.entryId);
        }, callback);
    }

    /**
     * An unknown id returns null without writing; the stored translation is trimmed.
     */
    public void updateTranslation(String id, String translation, boolean complete,
                                  Callback<Entry> callback) {
        submit(database -> {
            requireId(id); requireText(translation, 6_000);
            if (findEntry(database, id) == null) return null;
            ContentValues values = new ContentValues();
            values.put("translation", translation.trim());
            values.put("complete", complete ? 1 : 0);
            database.update("entries", values, "id=?", new String[]{id});
            return findEntry(database, id);
        }, callback);
    }

    /** Hides an entry by recording it in the visibility table. */
    public void discardEntry(String id) { discardEntry(id, null); }

    public void discardEntry(String id, Callback<Boolean> callback) {
        submitTransaction(database -> {
            requireId(id);
            return mergeVisibility(database, "entry", id, System.currentTimeMillis());
        }, callback);
    }

    /**
     * Hides the entry at the current time and passes mergeVisibility's result to the callback.
     */
    public void hideEntry(String id, Callback<Boolean> callback) {
        submitTransaction(database -> {
            requireId(id);
            return mergeVisibility(database, "entry", id, System.currentTimeMillis());
        }, callback);
    }

    public void hideHistory(String id, Callback<Boolean> callback) {
        submitTransaction(database -> {
            requireId(id);
            // Group ids are handed to the group state without their six-character "group:" prefix,
            // so "group:abc" becomes "abc".
            if (id.startsWith("group:")) {
                return ConversationGroupState.hide(database, id.substring(6),
                        System.currentTimeMillis(), false);
            }
            return mergeVisibility(database, "history", id, System.currentTimeMillis());
        }, callback);
    }

    /**
     * Emits history rows first and then entry rows, each ordered by id. Group ids are skipped
     * because hideHistory routes them to the group state. Items use the kind, id and hiddenAt
     * shape that importVisibility accepts.
     */
    public void exportVisibility(Callback<JSONArray> callback) {
        submit(database -> {
            JSONArray array = new JSONArray();
            for (String kind : new String[]{"history", "entry"}) {
                try (Cursor cursor = database.query(kind + "_visibility",
                        new String[]{kind + "_id", "hidden_at"}, null, null, null, null, kind + "_id")) {
                    while (cursor.moveToNext()) {
                        if ("history".equals(kind) && cursor.getString(0).startsWith("group:")) {
                            continue;
                        }
                        array.put(new JSONObject().put("kind", kind)
                                .put("id", cursor.getString(0)).put("hiddenAt", cursor.getLong(1)));
                    }
                }
            }
            return array;
        }, callback);
    }

    public void importVisibility(JSONArray items, Callback<Boolean> callback) {
        // The array is copied to a string before the background work, as in
        // restoreConversationPage.
        String raw = items == null ? "" : items.toString();
        submitTransaction(database -> mergeVisibilityRows(database, raw), callback);
    }

    /**
     * The whole batch is rejected when it exceeds 200,000 characters or 2,000 items. Any bad item
     * throws inside the caller's transaction, so merges already made for the batch do not survive.
     * hiddenAt must be positive and at most one day (86,400,000 ms) ahead of now, so a time two
     * days ahead fails. The result is true if any single merge reported a change.
     */
    private boolean mergeVisibilityRows(SQLiteDatabase database, String raw) throws Exception {
        if (raw.length() > 200_000) throw new IllegalArgumentException("隐藏记录过多，请分批同步");
        JSONArray items = new JSONArray(raw);
        if (items.length() > 2_000) throw new IllegalArgumentException("隐藏记录过多，请分批同步");
        boolean changed = false;
        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.getJSONObject(index);
            String kind = item.getString("kind");
            String targetId = item.getString("id");
            if (!"entry".equals(kind) && !"history".equals(kind)) {
                throw new IllegalArgumentException("隐藏记录类型异常");
            }
            requireId(targetId);
            long hiddenAt = item.getLong("hiddenAt");
            if (hiddenAt <= 0 || hiddenAt > System.currentTimeMillis() + 86_400_000L) {
                throw new IllegalArgumentException("隐藏时间异常");
            }
            changed |= mergeVisibility(database, kind, targetId, hiddenAt);
        }
        return changed;
    }

}
