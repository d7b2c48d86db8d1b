/*
 * Tracks what has been uploaded for conversation translation entries and for each session's titles
 * and start and end times, keeping every piece of sync state as a string in the settings key/value
 * table. Entries flow through pending, which pages through uploadable rows and gives each changed
 * row a new revision, and then through acknowledge, which records the server's answer or blocks
 * the fingerprint. Session metadata is offered by pendingMetadata only once sourceAcknowledged
 * holds for its entries. Cloud snapshots are merged by importMetadata and confirmed by
 * acknowledgeMetadata, and waiting reports whether anything is stuck as blocked. All fingerprints
 * are length-prefixed SHA-256 digests in lowercase hex.
 */
package com.shop.fasttranslate;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Every method is static and takes the database from the caller. None begins a transaction, so the
 * several settings writes made by one call are not grouped by this class.
 */
final class ConversationHistoryArchiveState {
    /**
     * A missing key yields "" rather than null. Callers rely on that: object turns "" into empty
     * state, and writing "" is how the pending and blocked markers are cleared.
     */
    static String get(SQLiteDatabase database, String key) {
        try (Cursor cursor = database.query(
                "settings", new String[]{"value"}, "key=?", new String[]{key},
                null, null, null
        )) { return cursor.moveToFirst() ? cursor.getString(0) : ""; }
    }

    /**
     * CONFLICT_REPLACE makes a conflicting existing row be replaced instead of failing the insert.
     */
    static void put(SQLiteDatabase database, String key, String value) {
        ContentValues values = new ContentValues();
        values.put("key", key); values.put("value", value);
        database.insertWithOnConflict("settings", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * A missing or "" value gives a fresh empty object, so callers can use opt and put without
     * null checks. Stored text that is not valid JSON throws.
     */
    static JSONObject object(
            SQLiteDatabase database, String key
    ) throws Exception {
        String value = get(database, key);
        return value.isEmpty() ? new JSONObject() : new JSONObject(value);
    }

    /**
     * Accepts 1 to 128 letters, digits, underscores or hyphens. For example, "abc" passes, while
     * null, "" and "session:abc" fail because ":" is not allowed.
     */
    static boolean raw(String value) {
        return value != null && value.matches("[A-Za-z0-9_-]{1,128}");
    }

    /**
     * Removes one leading "session:", so "session:abc" becomes "abc" and "abc" is returned as is.
     */
    static String raw(ConversationHistoryStore.Entry entry) {
        return entry.sessionId.startsWith("session:")
                ? entry.sessionId.substring("session:".length())
                : entry.sessionId;
    }

    /**
     * An incomplete entry counts as having an empty translation, so its fingerprint and uploaded
     * event do not follow partial translation text.
     */
    static String target(
            ConversationHistoryStore.Entry entry
    ) {
        return entry.complete ? entry.translation : "";
    }

    /**
     * Each value is fed as its UTF-8 byte length, a colon, then the bytes. For example, ("ab","c")
     * feeds "2:ab1:c" while ("a","bc") feeds "1:a2:bc", so different splits never collide on
     * concatenation. The prefix keeps digests of different record kinds apart.
     */
    static String hash(String prefix, String... values) throws Exception {
        java.security.MessageDigest digest = java.security.MessageDigest.getInstance("SHA-256");
        digest.update(prefix.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        for (String value : values) {
            byte[] bytes = value.getBytes(java.nio.charset.StandardCharsets.UTF_8);
            digest.update((bytes.length + ":").getBytes(java.nio.charset.StandardCharsets.UTF_8));
            digest.update(bytes);
        }
        StringBuilder builder = new StringBuilder();
        // Masking with 255 turns a negative byte such as -1 into ff, giving 64 hex characters in
        // all.
        for (byte value : digest.digest()) builder.append(String.format(
                java.util.Locale.ROOT, "%02x", value & 255
        ));
        return builder.toString();
    }

    /**
     * This is the fingerprint kept in upload state. Any change to the id, language, original or
     * completed translation produces a new one, and pending then assigns a new revision.
     */
    static String entryHash(
            String eventId, String language, String original, String translation
    ) throws Exception {
        return hash("conversation-entry-v1\n", eventId, language, original, translation);
    }

    static String entryHash(
            ConversationHistoryStore.Entry entry
    ) throws Exception {
        return entryHash(
                entry.id, entry.sourceLanguage, entry.original, target(entry)
        );
    }

    /**
     * Each column is looked up by name and throws if absent. The "session:" prefix is stripped
     * from session_id, a null meeting_id becomes "", and any nonzero complete value counts as
     * true.
     */
    static ConversationHistoryStore.Entry entry(Cursor cursor) {
        String source = cursor.getString(cursor.getColumnIndexOrThrow("session_id"));
        String meeting = cursor.getString(cursor.getColumnIndexOrThrow("meeting_id"));
        return new ConversationHistoryStore.Entry(
                cursor.getString(cursor.getColumnIndexOrThrow("id")),
                source.startsWith("session:") ? source.substring("session:".length()) : source,
                meeting == null ? "" : meeting,
                cursor.getString(cursor.getColumnIndexOrThrow("language")),
                cursor.getString(cursor.getColumnIndexOrThrow("original")),
                cursor.getString(cursor.getColumnIndexOrThrow("translation")),
                cursor.getString(cursor.getColumnIndexOrThrow("participant")),
                cursor.getLong(cursor.getColumnIndexOrThrow("at")),
                cursor.getInt(cursor.getColumnIndexOrThrow("complete")) != 0
        );
    }

    /**
     * The target language is "ru" for a "zh" source and "zh" for anything else. Because pending
     * only passes ru and zh entries, the uploaded pairs are ru to zh and zh to ru.
     */
    static JSONObject event(
            ConversationHistoryStore.Entry entry, int revision, long createdAt
    ) throws Exception {
        String target = "zh".equals(entry.sourceLanguage) ? "ru" : "zh";
        return new JSONObject()
                .put("conversationId", raw(entry))
                .put("eventId", entry.id)
                .put("revision", revision)
                .put("feature", "translation")
                .put("role", "participant")
                .put("type", "translation")
                .put("sourceLanguage", entry.sourceLanguage)
                .put("targetLanguage", target)
                .put("original", entry.original)
                .put("translation", target(entry))
                .put("createdAt", createdAt);
    }

    /**
     * Upload state is one JSON object per entry id, stored under "conversation-upload:" plus that
     * id.
     */
    static JSONObject state(SQLiteDatabase database, String id) throws Exception {
        return object(database, "conversation-upload:" + id);
    }

    static void state(
            SQLiteDatabase database, String id, JSONObject value
    ) {
        put(database, "conversation-upload:" + id, value.toString());
    }

    /**
     * Marks the entry's current content as both the latest and the acknowledged fingerprint and
     * lifts any block. The local revision never goes down: with stored revision 4 and a server
     * revision of 3, the state keeps revision 4 and sets remoteRevision to 3.
     */
    static void acknowledge(
                SQLiteDatabase database, ConversationHistoryStore.Entry entry,
                long revision, long remoteAt
    ) throws Exception {
        String hash = entryHash(entry);
        JSONObject state = state(database, entry.id);
        state.put("revision", Math.max(revision, state.optLong("revision")))
                .put("remoteRevision", revision).put("remoteAt", remoteAt)
                .put("fingerprint", hash).put("ackFingerprint", hash)
                .remove("blockedFingerprint");
        state(database, entry.id, state);
    }

    /**
     * remoteRevision only moves forward or stays equal, so an older row leaves it alone. The state
     * is saved even when unchanged, so an unseen id ends up stored as {}.
     */
    static void observed(
            SQLiteDatabase database, ConversationHistoryProtocol.Row row
    ) throws Exception {
        JSONObject state = state(database, row.id);
        if (row.revision >= state.optLong("remoteRevision")) {
            state.put("remoteRevision", row.revision).put("remoteAt", row.at);
        }
        state(database, row.id, state);
    }

    /**
     * A blocked fingerprint is skipped by pending and reported by waiting. This lasts until the
     * entry's content changes or acknowledge(entry, ...) removes the block.
     */
    static void block(
            SQLiteDatabase database, String id, String fingerprint
    ) throws Exception {
        JSONObject state = state(database, id);
        state.put("blockedFingerprint", fingerprint);
        state(database, id, state);
    }

    static ConversationHistoryStore.ConversationUploadPage pending(
                SQLiteDatabase database, String after, int limit
    ) throws Exception {
        ArrayList<ConversationHistoryStore.ConversationUpload> uploads = new ArrayList<>();
        // The cursor moves to every scanned id, skipped ones included, so the next page starts
        // after them. With no rows, the returned cursor equals after.
        String cursor = after;
        boolean more;
        // Asking for limit + 1 rows lets the extra row prove that another page exists without
        // processing it.
        String[] args = new String[]{after, String.valueOf(limit + 1)};
        try (Cursor rows = database.rawQuery(
                "SELECT e.* FROM visible_entries e JOIN visible_records r "
                        + "ON r.id=e.session_id WHERE r.kind='conversation' AND e.id>? "
                        + "ORDER BY e.id LIMIT ?",
                args
        )) {
            int scanned = 0;
            more = false;
            while (rows.moveToNext()) {
                // With limit 50 and 51 rows returned, the first 50 are handled and the 51st only
                // sets more.
                if (scanned++ >= limit) { more = true; break; }
                ConversationHistoryStore.Entry entry = entry(rows);
                cursor = entry.id;
                String recordId = raw(entry);
                if (!raw(recordId) || hidden(database, recordId)) continue;
                // The entry id must begin with its session id and a colon. For example, session
                // "abc" accepts "abc:7" but not "abd:7". Only ru or zh sources with non-blank
                // original text are uploaded.
                if (!entry.id.startsWith(recordId + ":")
                        || (!"ru".equals(entry.sourceLanguage)
                        && !"zh".equals(entry.sourceLanguage))
                        || entry.original.trim().isEmpty()) continue;
                JSONObject state = state(database, entry.id);
                String fingerprint = entryHash(entry);
                // Content the server already accepted, or content blocked after a revision
                // mismatch, is not offered again.
                if (fingerprint.equals(state.optString("ackFingerprint"))) continue;
                if (fingerprint.equals(state.optString("blockedFingerprint"))) continue;
                // New content gets one past the larger of the local and remote revisions; for
                // example, revision 2 and remoteRevision 5 give 6. Unchanged content that has not
                // been acknowledged keeps its stored revision, so a retry resends the same number.
                if (!fingerprint.equals(state.optString("fingerprint"))) {
                    long revision = Math.max(
                            state.optLong("revision"), state.optLong("remoteRevision")
                    ) + 1L;
                    // The revision has to fit the int used by ConversationUpload and the event.
                    if (revision > Integer.MAX_VALUE) {
                        throw new IllegalArgumentException("对话同步版本超出范围");
                    }
                    state.put("revision", revision)
                            .put("fingerprint", fingerprint)
                            .remove("blockedFingerprint");
                    state(database, entry.id, state);
                }
                // The default of 1 applies only when the state holds no revision.
                int revision = state.optInt("revision", 1);
                uploads.add(new ConversationHistoryStore.ConversationUpload(
                        entry.id, fingerprint, revision,
                        event(entry, revision, state.optLong("remoteAt", entry.at))
                ));
            }
        }
        return new ConversationHistoryStore.ConversationUploadPage(uploads, cursor, more);
    }

    /**
     * A server revision different from the one sent blocks this fingerprint, so pending skips it
     * and waiting reports true until the content changes. A match records the fingerprint as
     * acknowledged.
     */
    static boolean acknowledge(
                SQLiteDatabase database,
                ConversationHistoryStore.ConversationUpload upload,
                long revision
    ) throws Exception {
        if (revision != upload.revision) {
            block(database, upload.id, upload.fingerprint);
            return false;
        }
        JSONObject state = state(database, upload.id);
        state.put("remoteRevision", revision).put("ackFingerprint", upload.fingerprint);
        state(database, upload.id, state);
        return true;
    }

    /**
     * Uses the same length-prefixed encoding as hash but streams rows. It covers every visible
     * entry of the session, without pending's language and blank-text filters. sessionId must be
     * the "session:" form. BINARY ordering fixes the byte order of ids, so the same entries always
     * give the same digest. A session with no entries hashes the prefix alone.
     */
    static String sourceFingerprint(
            SQLiteDatabase database, String sessionId
    ) throws Exception {
        java.security.MessageDigest digest = java.security.MessageDigest.getInstance("SHA-256");
        digest.update("conversation-source-v1\n".getBytes(java.nio.charset.StandardCharsets.UTF_8));
        try (Cursor rows = database.query(
                "visible_entries", null, "session_id=?", new String[]{sessionId},
                null, null, "id COLLATE BINARY"
        )) {
            while (rows.moveToNext()) {
                ConversationHistoryStore.Entry entry = entry(rows);
                for (String value : new String[]{
                        entry.id, entry.sourceLanguage, entry.original, target(entry)
                }) {
                    byte[] bytes = value.getBytes(java.nio.charset.StandardCharsets.UTF_8);
                    digest.update((bytes.length + ":").getBytes(
                            java.nio.charset.StandardCharsets.UTF_8
                    ));
                    digest.update(bytes);
                }
            }
        }
        StringBuilder builder = new StringBuilder();
        for (byte value : digest.digest()) builder.append(String.format(
                java.util.Locale.ROOT, "%02x", value & 255
        ));
        return builder.toString();
    }

    /**
     * Only content fields are hashed; sequence, baseSequence, updatedAt and contentHash itself are
     * left out. A locally built object and a cloud snapshot with the same content therefore share
     * one hash. A missing field throws.
     */
    static String metadataHash(JSONObject value) throws Exception {
        return hash(
                "conversation-metadata-v1\n",
                value.getString("sessionId"), value.getString("titleZh"),
                value.getString("titleRu"), value.getString("sourceFingerprint"),
                String.valueOf(value.getLong("startedAt")),
                String.valueOf(value.getLong("endedAt"))
        );
    }

    /**
     * Accepts "0" or up to 16 digits without a leading zero, capped at 9007199254740991. For
     * example, "007" fails the pattern, and "9007199254740992" passes the pattern but fails the
     * bound.
     */
    static boolean metadataCursor(String value) {
        return value != null && value.matches("0|[1-9][0-9]{0,15}")
                && Long.parseLong(value) <= 9_007_199_254_740_991L;
    }

    /**
     * Presence is checked first, so a missing key reports this error before any getter runs.
     */
    static void validateMetadata(JSONObject metadata) throws Exception {
        for (String key : new String[]{
                "sessionId", "sequence", "contentHash", "titleZh", "titleRu",
                "sourceFingerprint", "startedAt", "endedAt", "updatedAt"
        }) if (!metadata.has(key)) {
            throw new IllegalArgumentException("云端标题格式异常");
        }
        // Since && binds tighter than ||, an endedAt of 0 is accepted as not ended, and any other
        // endedAt must be at least startedAt. For example, startedAt 100 with endedAt 50 is
        // rejected. The stored contentHash must equal the recomputed one, so an altered field
        // fails.
        if (!raw(metadata.getString("sessionId"))
                || !metadata.getString("contentHash").matches("[a-f0-9]{64}")
                || !metadata.getString("sourceFingerprint").matches("[a-f0-9]{64}")
                || !ConversationHistoryProtocol.validText(metadata.getString("titleZh"), 160)
                || !ConversationHistoryProtocol.validText(metadata.getString("titleRu"), 160)
                || metadata.getLong("sequence") < 1
                || metadata.getLong("sequence") > 9_007_199_254_740_991L
                || metadata.getLong("startedAt") < 1
                || metadata.getLong("endedAt") < 0
                || metadata.getLong("endedAt") != 0
                && metadata.getLong("endedAt") < metadata.getLong("startedAt")
                || metadata.getLong("updatedAt") < 1
                || !metadataHash(metadata).equals(metadata.getString("contentHash"))) {
            throw new IllegalArgumentException("云端标题校验异常");
        }
    }

    /**
     * history_id may hold either the plain or the "session:" form, so both are matched.
     */
    static boolean hidden(SQLiteDatabase database, String id) {
        try (Cursor cursor = database.rawQuery(
                "SELECT 1 FROM history_visibility WHERE history_id IN (?,?) LIMIT 1",
                new String[]{id, "session:" + id}
        )) { return cursor.moveToFirst(); }
    }

    /**
     * Returns null for an invalid or hidden id, when no conversation record "session:<id>" exists,
     * or when started is below 1. Titles default to "" when there is no title row. baseSequence is
     * the sequence of the last stored cloud snapshot, or 0 if there is none. contentHash is
     * computed last, over the fields already set.
     */
    static JSONObject metadata(
            SQLiteDatabase database, String sessionId
    ) throws Exception {
        if (!raw(sessionId) || hidden(database, sessionId)) return null;
        long started, ended;
        String key = "session:" + sessionId;
        try (Cursor record = database.query(
                "records", new String[]{"started_at", "ended_at"}, "id=? AND kind='conversation'",
                new String[]{key}, null, null, null
        )) {
            if (!record.moveToFirst()) return null;
            started = record.getLong(0); ended = record.getLong(1);
        }
        if (started < 1) return null;
        String zh = "", ru = "";
        try (Cursor titles = database.query(
                "conversation_titles", new String[]{"zh", "ru"}, "record_id=?",
                new String[]{key}, null, null, null
        )) {
            if (titles.moveToFirst()) { zh = titles.getString(0); ru = titles.getString(1); }
        }
        JSONObject old = object(
                database, "conversation-metadata-cloud:" + sessionId
        );
        JSONObject value = new JSONObject()
                .put("sessionId", sessionId)
                .put("baseSequence", old.optLong("sequence"))
                .put("titleZh", zh).put("titleRu", ru)
                .put("sourceFingerprint", sourceFingerprint(database, key))
                .put("startedAt", started).put("endedAt", ended);
        value.put("contentHash", metadataHash(value));
        return value;
    }

    static ConversationHistoryStore.ConversationMetadataPage pendingMetadata(
            SQLiteDatabase database, String after, int limit
    ) throws Exception {
        // Pages over records.source_id, which is used as the plain session id. The limit + 1 and
        // cursor rules are the same as in pending.
        ArrayList<JSONObject> result = new ArrayList<>(); String cursor = after; boolean more;
        try (Cursor rows = database.rawQuery(
                "SELECT source_id FROM records WHERE kind='conversation' AND source_id>? "
                        + "ORDER BY source_id LIMIT ?",
                new String[]{after, String.valueOf(limit + 1)}
        )) {
            int count = 0; more = false;
            while (rows.moveToNext()) {
                if (count++ >= limit) { more = true; break; }
                cursor = rows.getString(0);
                JSONObject value = metadata(database, cursor);
                // Metadata is queued only after every uploadable visible entry of the session is
                // acknowledged. A session with no uploadable visible entries never qualifies.
                if (value == null
                        || !sourceAcknowledged(database, "session:" + cursor)) continue;
                String hash = value.getString("contentHash");
                JSONObject remote = object(
                        database, "conversation-metadata-cloud:" + cursor
                );
                // A title clash with the stored cloud snapshot records the local hash as blocked
                // every time it is seen, and waiting then reports it.
                if (titleConflict(value, remote)) {
                    put(database, "conversation-metadata-blocked:" + cursor, hash);
                    continue;
                }
                // Content that was already confirmed, or blocked earlier, is not offered again.
                if (hash.equals(get(database, "conversation-metadata-ack:" + cursor))
                        || hash.equals(
                        get(database, "conversation-metadata-blocked:" + cursor)
                )) continue;
                JSONObject currentPending = object(
                        database, "conversation-metadata-pending:" + cursor
                );
                // A resend keeps the base of the upload already pending, even if a newer snapshot
                // was imported since. For example, a pending upload based on 3 still says 3 after
                // the cloud moves to 5.
                if (currentPending.length() > 0) {
                    value.put(
                            "baseSequence",
                            currentPending.optLong("baseSequence")
                    );
                }
                // Saved so importMetadata and acknowledgeMetadata can clear it once the cloud
                // matches.
                put(
                        database, "conversation-metadata-pending:" + cursor,
                        value.toString()
                );
                result.add(value);
            }
        }
        return new ConversationHistoryStore.ConversationMetadataPage(result, cursor, more);
    }

    /**
     * A language counts as clashing only when both sides pass usefulTitle and differ. If either
     * side is not useful, there is no conflict.
     */
    static boolean titleConflict(
            JSONObject local, JSONObject remote
    ) {
        for (String key : new String[]{"titleZh", "titleRu"}) {
            if (ConversationHistoryStore.usefulTitle(local.optString(key)) &&
                    ConversationHistoryStore.usefulTitle(remote.optString(key)) &&
                    !local.optString(key).equals(remote.optString(key))) return true;
        }
        return false;
    }

    /**
     * Compares each entry's current hash with its ackFingerprint. An entry edited after
     * acknowledgement, or one still blocked, keeps this false.
     */
    static boolean sourceAcknowledged(
            SQLiteDatabase database, String source
    ) throws Exception {
        boolean acknowledged = false;
        try (Cursor rows = database.query(
                "visible_entries", null, "session_id=?", new String[]{source},
                null, null, null
        )) {
            while (rows.moveToNext()) {
                ConversationHistoryStore.Entry entry = entry(rows);
                // Entries that pending never uploads are not waited for.
                if ((!"ru".equals(entry.sourceLanguage) && !"zh".equals(entry.sourceLanguage))
                        || entry.original.trim().isEmpty()) continue;
                if (!entryHash(entry).equals(
                        state(database, entry.id).optString("ackFingerprint")
                )) return false;
                acknowledged = true;
            }
        }
        // Returns false when the session has no uploadable visible entries.
        return acknowledged;
    }

    /**
     * Reports true when anything is stuck on a blocked fingerprint. This covers an entry in a
     * visible session whose current hash equals its blockedFingerprint, and a session whose
     * current metadata hash equals its blocked marker. Once content changes, the hashes no longer
     * match and the item stops counting.
     */
    static boolean waiting(SQLiteDatabase database) throws Exception {
        try (Cursor rows = database.rawQuery(
                "SELECT e.* FROM visible_entries e JOIN visible_records r "
                        + "ON r.id=e.session_id WHERE r.kind='conversation'", null
        )) {
            while (rows.moveToNext()) {
                ConversationHistoryStore.Entry entry = entry(rows);
                if (!hidden(database, raw(entry)) && entryHash(entry).equals(
                        state(database, entry.id).optString("blockedFingerprint")
                )) return true;
            }
        }
        try (Cursor rows = database.query(
                "records", new String[]{"source_id"}, "kind='conversation'",
                null, null, null, null
        )) {
            while (rows.moveToNext()) {
                String id = rows.getString(0);
                JSONObject metadata = metadata(database, id);
                if (metadata != null && metadata.getString("contentHash")
                        .equals(get(database, "conversation-metadata-blocked:" + id))) {
                    return true;
                }
            }
        }
        return false;
    }

    static boolean importMetadata(
            SQLiteDatabase database, JSONObject cloud
    ) throws Exception {
        // An invalid snapshot throws before anything is stored.
        validateMetadata(cloud);
        String source = cloud.getString("sessionId");
        if (hidden(database, source)) return false;
        JSONObject old = object(
                database, "conversation-metadata-cloud:" + source
        );
        // A snapshot older than the stored one is ignored; for example, stored 5 and incoming 4
        // return false. An equal sequence passes, which lets applyKnownMetadata import again.
        if (old.optLong("sequence") > cloud.getLong("sequence")) return false;
        // The snapshot is saved before the local checks, so metadata picks up its sequence as
        // baseSequence and applyKnownMetadata can retry it later.
        put(
                database, "conversation-metadata-cloud:" + source,
                cloud.toString()
        );
        JSONObject local = metadata(database, source);
        // Titles are merged only when the cloud snapshot was built from the same entries as the
        // local session.
        if (local == null || !local.getString("sourceFingerprint")
                .equals(cloud.getString("sourceFingerprint"))) return false;
        String localZh = local.optString("titleZh");
        String localRu = local.optString("titleRu");
        boolean useLocal = ConversationHistoryStore.usefulTitle(localZh)
                || ConversationHistoryStore.usefulTitle(localRu);
        boolean remoteUseful = ConversationHistoryStore.usefulTitle(cloud.optString("titleZh"))
                || ConversationHistoryStore.usefulTitle(cloud.optString("titleRu"));
        // When both sides have useful titles that disagree, the local hash is blocked.
        // pendingMetadata then skips it and waiting reports it.
        if (useLocal && remoteUseful && titleConflict(local, cloud)) {
            put(
                    database, "conversation-metadata-blocked:" + source,
                    local.getString("contentHash")
            );
            return false;
        }
        long revision;
        String target = "session:" + source;
        try (Cursor current = database.query(
                "records", new String[]{"source_revision"}, "id=?",
                new String[]{target}, null, null, null
        )) {
            // The record's source_revision, or 0 when there is no record, is saved with the title
            // row.
            revision = current.moveToFirst() ? current.getLong(0) : 0L;
        }
        // For each language, a useful local title wins and the cloud title fills the gap
        // otherwise.
        String zh = ConversationHistoryStore.usefulTitle(local.getString("titleZh"))
                ? local.getString("titleZh") : cloud.getString("titleZh");
        String ru = ConversationHistoryStore.usefulTitle(local.getString("titleRu"))
                ? local.getString("titleRu") : cloud.getString("titleRu");
        boolean changed = !zh.equals(local.getString("titleZh"))
                || !ru.equals(local.getString("titleRu"));
        ContentValues title = new ContentValues();
        title.put("record_id", target);
        title.put("source_revision", revision);
        title.put("zh", zh); title.put("ru", ru);
        // The title row is written only when the merge changed a title.
        if (changed) database.insertWithOnConflict(
                "conversation_titles", null, title,
                SQLiteDatabase.CONFLICT_REPLACE
        );
        ContentValues record = new ContentValues();
        record.put("started_at", cloud.getLong("startedAt"));
        record.put("ended_at", cloud.getLong("endedAt"));
        // Start and end times are taken from the cloud only for records whose status is restored.
        database.update(
                "records", record, "id=? AND status='restored'",
                new String[]{target}
        );
        // The hash is recomputed after the writes. If it now equals the cloud hash, the session is
        // confirmed and its pending and blocked markers are cleared to "".
        if (metadata(database, source).getString("contentHash").equals(
                cloud.getString("contentHash")
        )) {
            put(
                    database, "conversation-metadata-ack:" + source,
                    cloud.getString("contentHash")
            );
            put(database, "conversation-metadata-pending:" + source, "");
            put(database, "conversation-metadata-blocked:" + source, "");
        }
        // The result reflects title changes only, not time updates.
        return changed;
    }

    static boolean applyKnownMetadata(
            SQLiteDatabase database
    ) throws Exception {
        ArrayList<JSONObject> snapshots = new ArrayList<>();
        // All snapshots are read before importing, so the settings writes made by importMetadata
        // happen after this cursor is closed. Empty values are skipped.
        try (Cursor rows = database.query(
                "settings", new String[]{"value"}, "key LIKE ?",
                new String[]{"conversation-metadata-cloud:%"}, null, null, null
        )) {
            while (rows.moveToNext()) if (!rows.getString(0).isEmpty()) {
                snapshots.add(new JSONObject(rows.getString(0)));
            }
        }
        boolean changed = false;
        for (JSONObject snapshot : snapshots) {
            // |= does not short-circuit, so every snapshot is imported. A snapshot that fails
            // validation throws and stops the rest.
            changed |= importMetadata(database, snapshot);
        }
        return changed;
    }

    /**
     * The server's reply must validate and name the same session and hash that were sent. It is
     * then stored as the cloud snapshot, so the next metadata call bases on its sequence. The hash
     * is acknowledged and the pending and blocked markers are cleared.
     */
    static void acknowledgeMetadata(
                SQLiteDatabase database, JSONObject metadata,
                JSONObject acknowledged
    ) throws Exception {
        validateMetadata(acknowledged);
        String source = metadata.getString("sessionId");
        if (!source.equals(acknowledged.getString("sessionId"))
                || !metadata.getString("contentHash").equals(
                acknowledged.getString("contentHash")
        )) {
            throw new IllegalArgumentException("云端标题确认不一致");
        }
        put(
                database, "conversation-metadata-cloud:" + source,
                acknowledged.toString()
        );
        put(
                database, "conversation-metadata-ack:" + source,
                metadata.getString("contentHash")
        );
        put(
                database, "conversation-metadata-pending:" + source, ""
        );
        put(
                database, "conversation-metadata-blocked:" + source, ""
        );
    }

}
