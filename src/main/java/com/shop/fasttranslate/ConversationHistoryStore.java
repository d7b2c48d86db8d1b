/*
 * Keeps local translation history in a database and syncs conversation archives, metadata and
 * conversation groups with a cloud service. Each public operation wraps its work in a lambda that
 * receives the database and passes it to submit or submitTransaction; the lambda's return value
 * goes to a Callback, and an exception thrown inside it is the failure path. Restore pages are
 * applied in a fixed order: imports first, then visibility, then reconciliation, and the page
 * cursor is saved last. Upload and metadata paths pair a pending read with a later acknowledge or
 * conflict call that records the cloud's answer.
 */
package com.shop.fasttranslate;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import java.io.File;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.UUID;
import java.util.Set;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.concurrent.RejectedExecutionException;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Comparator;
import android.database.sqlite.SQLiteOpenHelper;

public final class ConversationHistoryStore implements AutoCloseable {
    private static final String DEFAULT_MEETING_TITLE = "AI对话记录";
    /**
     * Sort keys for entries: time first, then session id, then id length before id text, so ids of
     * digits order numerically within a tie, e.g. "9" before "10". Plain text order would put "10"
     * first.
     */
    private static final String ENTRY_ALIAS_ASC = "e.at ASC,e.session_id COLLATE BINARY ASC,length(e.id) ASC,e.id COLLATE BINARY ASC";
    private static final String ENTRY_ASC = "at ASC,session_id COLLATE BINARY ASC,length(id) ASC,id COLLATE BINARY ASC";
    /**
     * The exact reverse of ENTRY_ASC, key by key, so paging backwards meets rows in the mirror
     * order.
     */
    private static final String ENTRY_DESC = "at DESC,session_id COLLATE BINARY DESC,length(id) DESC,id COLLATE BINARY DESC";
    // Which history list rows have at least one visible entry and are not shadowed by another row.
    private static final String HISTORY_LIST_VISIBLE = "(r.kind='archive' AND NOT EXISTS(SELECT 1 FROM settings l JOIN visible_records s ON s.id=l.value AND s.kind='conversation' WHERE l.key='archive-session:'||r.source_id AND EXISTS(SELECT 1 FROM visible_entries e WHERE e.session_id=s.id))) OR r.kind='photo' OR (r.kind='group' AND EXISTS(SELECT 1 FROM visible_entries e JOIN conversation_group_entries g ON g.entry_id=e.id WHERE g.group_id=r.source_id)) OR (r.kind IN ('conversation','legacy') AND EXISTS(SELECT 1 FROM visible_entries e WHERE e.session_id=r.id AND NOT EXISTS(SELECT 1 FROM conversation_group_entries g WHERE g.entry_id=e.id))) OR (r.kind='meeting' AND NOT EXISTS(SELECT 1 FROM visible_records s WHERE s.kind='conversation' AND EXISTS(SELECT 1 FROM visible_entries e WHERE e.meeting_id=r.source_id AND e.session_id=s.id) AND NOT EXISTS(SELECT 1 FROM visible_entries e WHERE e.meeting_id=r.source_id AND e.session_id<>s.id) AND NOT EXISTS(SELECT 1 FROM visible_entries e WHERE e.session_id=s.id AND (e.meeting_id IS NULL OR e.meeting_id<>r.source_id))))";
    /**
     * Upper bounds on summary input, measured in characters and in entries.
     */
    static final int SUMMARY_MAX_CHARACTERS = 900000;
    static final int SUMMARY_MAX_ENTRIES = 10000;
    /**
     * LinkedHashMap is not thread-safe, so any access shared across threads needs outside locking.
     */
    private static final Map<String, ConversationHistoryStore> SHARED = new LinkedHashMap<>();
    /**
     * With one thread, tasks run one at a time in the order they are queued. Marking it as a
     * daemon keeps it from holding the process open.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor(run -> {
        Thread thread = new Thread(run, "translation-history");
        thread.setDaemon(true);
        return thread;
    });

    private final Helper helper;
    private final PhotoHistoryFiles photoFiles;
    /**
     * Bound to the main looper, so anything posted through it runs on the UI thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final File legacyLogs;
    private boolean opened;
    private volatile boolean closed;
    /**
     * Starts as an empty string, not null.
     */
    private volatile String lastError = "";

    void historyRestoreUiState(String kind, Callback<HistoryRestoreUiState> callback) {
        submit(database -> {
            // The kind is checked inside the task, so an invalid kind surfaces as a failure of the
            // task rather than at the call site.
            requireRestoreKind(kind);
            boolean hasCachedRows;
            // For photos, any visible photo record counts. For other kinds, a conversation, legacy
            // or group record counts if a visible entry belongs to its session, or, for groups, is
            // linked to it through conversation_group_entries.
            try (Cursor cursor = database.rawQuery(
                    "photo".equals(kind)
                            ? "SELECT 1 FROM visible_records WHERE kind='photo' LIMIT 1"
                            : "SELECT 1 FROM visible_records r "
                            + "WHERE r.kind IN ('conversation','legacy','group') AND EXISTS("
                            + "SELECT 1 FROM visible_entries e WHERE e.session_id=r.id "
                            + "OR (r.kind='group' AND EXISTS(SELECT 1 FROM conversation_group_entries g "
                            + "WHERE g.entry_id=e.id AND g.group_id=r.source_id))) LIMIT 1",
                    null
            )) {
                // moveToFirst is true exactly when the LIMIT 1 query returned a row.
                hasCachedRows = cursor.moveToFirst();
            }
            // Completed only when the stored setting is exactly "1", which
            // markHistoryRestoreCompleted writes. A missing or different value reads as not
            // completed.
            return new HistoryRestoreUiState(
                    "1".equals(setting(database, "history-restore-completed:" + kind)),
                    hasCachedRows
            );
        }, callback);
    }

    void markHistoryRestoreCompleted(String kind, Callback<Boolean> callback) {
        submitTransaction(database -> {
            requireRestoreKind(kind);
            setSetting(database, "history-restore-completed:" + kind, "1");
            return true;
        }, callback);
    }

    /**
     * Only "conversation" and "photo" pass. A null kind also throws, because equals is called on
     * the literals.
     */
    private static void requireRestoreKind(String kind) {
        if (!"conversation".equals(kind)
                && !"photo".equals(kind)) {
            throw new IllegalArgumentException("历史恢复类型异常");
        }
    }

    void prepareConversationGroup(
            String groupId,
            String anchorId,
            long at,
            Callback<Boolean> callback
    ) {
        submitTransaction(database -> {
            ConversationGroupState.prepare(database, groupId, anchorId, at);
            return true;
        }, callback);
    }

    void finishConversationGroup(String entryId, long at, Callback<Boolean> callback) {
        submitTransaction(database -> {
            ConversationGroupState.finish(database, entryId, at);
            return true;
        }, callback);
    }

    void bindConversationGroup(String groupId, String entryId, Callback<Boolean> callback) {
        // Passes false as the last bind argument, whereas the acknowledge and restore paths pass
        // true for the same call.
        submitTransaction(database -> ConversationGroupState.bind(database, groupId, entryId, false), callback);
    }

    void conversationGroupCursor(Callback<String> callback) {
        submit(database -> {
            String cursor = setting(database, "conversation-group-cursor");
            // A missing or malformed stored cursor falls back to "0", so syncing restarts from the
            // beginning instead of failing.
            return ConversationHistoryArchiveState.metadataCursor(cursor) ? cursor : "0";
        }, callback);
    }

    void pendingConversationGroups(Callback<JSONArray> callback) {
        submitTransaction(ConversationGroupState::pendingGroups, callback);
    }

    /**
     * Same as the overload above but limited to one group, and returns a single object instead of
     * an array.
     */
    void pendingConversationGroups(String groupId, Callback<JSONObject> callback) {
        submitTransaction(database -> ConversationGroupState.pendingGroups(database, groupId), callback);
    }

    void pendingConversationGroupMembers(Callback<JSONArray> callback) {
        submitTransaction(ConversationGroupState::pendingMembers, callback);
    }

    void pendingConversationGroupMembers(String groupId, Callback<JSONObject> callback) {
        submitTransaction(database -> ConversationGroupState.pendingMembers(database, groupId), callback);
    }

    void pendingConversationGroupHides(Callback<JSONArray> callback) {
        submitTransaction(ConversationGroupState::pendingHides, callback);
    }

    void pendingConversationGroupHides(String groupId, Callback<JSONObject> callback) {
        submitTransaction(database -> ConversationGroupState.pendingHides(database, groupId), callback);
    }

    void conversationGroupSyncInventory(Callback<JSONObject> callback) {
        submit(ConversationGroupState::syncInventory, callback);
    }

    void saveConversationGroupSyncDiagnostic(JSONObject diagnostic, Callback<Boolean> callback) {
        // The diagnostic is serialized before the task is queued, so later changes to the caller's
        // object do not affect what is stored.
        String value = diagnostic.toString();
        submitTransaction(database -> {
            setSetting(database, "conversation-group-sync:last", value);
            return true;
        }, callback);
    }

    void acknowledgeConversationGroup(JSONObject group, JSONObject ack, Callback<Boolean> callback) {
        submitTransaction(database -> {
            ConversationGroupState.acknowledgeGroup(database, group, ack);
            return true;
        }, callback);
    }

    void conversationGroupConflict(JSONObject group, Callback<Boolean> callback) {
        submitTransaction(database -> ConversationGroupState.importGroup(database, group), callback);
    }

    void acknowledgeConversationGroupMembers(JSONArray members, Callback<Boolean> callback) {
        submitTransaction(database -> {
            // Each member must carry string groupId and entryId keys. getString throws on a
            // missing key, which stops the loop at that member.
            for (int index = 0; index < members.length(); index++) {
                JSONObject member = members.getJSONObject(index);
                ConversationGroupState.bind(
                        database,
                        member.getString("groupId"),
                        member.getString("entryId"),
                        true
                );
            }
            return true;
        }, callback);
    }

    void acknowledgeConversationGroupHide(
            String groupId,
            long hiddenAt,
            long cloudSequence,
            Callback<Boolean> callback
    ) {
        submitTransaction(database -> {
            // Only a positive cloud sequence is accepted as proof of the acknowledgement.
            if (cloudSequence <= 0L) {
                throw new IllegalArgumentException("Conversation group hide acknowledgement");
            }
            ConversationGroupState.hide(database, groupId, hiddenAt, true);
            // MAX keeps cloud_sequence from moving backwards: with 7 stored, an ack of 5 leaves 7
            // and an ack of 9 stores 9.
            database.execSQL(
                    "UPDATE conversation_groups SET cloud_sequence=MAX(cloud_sequence,?) WHERE group_id=?",
                    new Object[]{cloudSequence, groupId}
            );
            return true;
        }, callback);
    }

    void restoreConversationGroups(JSONObject page, Callback<ConversationRestoreResult> callback) {
        // The page is snapshotted as text here and parsed again inside the task, so the task works
        // on its own copy.
        String value = page.toString();
        submitTransaction(database -> {
            JSONObject body = new JSONObject(value);
            JSONArray groups = body.getJSONArray("groups");
            JSONArray members = body.getJSONArray("members");
            JSONArray visibility = body.getJSONArray("visibility");
            boolean changed = false;
            // Groups are imported before members, so member bindings can refer to groups that
            // arrive in the same page. |= instead of || keeps every item applied after changed
            // turns true.
            for (int index = 0; index < groups.length(); index++) {
                changed |= ConversationGroupState.importGroup(database, groups.getJSONObject(index));
            }
            for (int index = 0; index < members.length(); index++) {
                JSONObject member = members.getJSONObject(index);
                changed |= ConversationGroupState.bind(
                        database,
                        member.getString("groupId"),
                        member.getString("entryId"),
                        true
                );
            }
            boolean visibilityChanged = false;
            // Only "group" and "entry" visibility kinds are accepted. Any other kind throws,
            // failing the whole page.
            for (int index = 0; index < visibility.length(); index++) {
                JSONObject item = visibility.getJSONObject(index);
                String kind = item.getString("kind");
                boolean current;
                if ("group".equals(kind)) {
                    current = ConversationGroupState.hide(
                            database,
                            item.getString("id"),
                            item.getLong("hiddenAt"),
                            true
                    );
                } else if ("entry".equals(kind)) {
                    current = mergeVisibility(
                            database,
                            "entry",
                            item.getString("id"),
                            item.getLong("hiddenAt")
                    );
                } else {
                    throw new IllegalArgumentException("Conversation group visibility");
                }
                visibilityChanged |= current;
            }
            ConversationGroupState.applyKnown(database);
            // The cursor is stored only after every import and merge above finished without
            // throwing, so a failed page is fetched again from the old cursor.
            setSetting(database, "conversation-group-cursor", body.getString("cursor"));
            return new ConversationRestoreResult(
                    changed || visibilityChanged,
                    visibilityChanged,
                    groups.length() + members.length(),
                    0
            );
        }, callback);
    }

    void conversationRestoreCursor(Callback<String> callback) {
        submit(database -> {
            String cursor = setting(database, "conversation-cloud-cursor-v2");
            // Validated with ConversationHistoryProtocol.cursor; anything else reads as "0".
            return ConversationHistoryProtocol.cursor(cursor) ? cursor : "0";
        }, callback);
    }

    void resetConversationRestoreCursor(Callback<Boolean> callback) {
        submit(database -> {
            // Writes the same "0" that conversationRestoreCursor returns for a missing value, so
            // the next restore starts over.
            setSetting(database, "conversation-cloud-cursor-v2", "0");
            return true;
        }, callback);
    }

    void conversationMetadataCursor(Callback<String> callback) {
        submit(database -> {
            String cursor = setting(database, "conversation-metadata-cursor");
            return ConversationHistoryArchiveState.metadataCursor(cursor) ? cursor : "0";
        }, callback);
    }

    void pendingConversationEntries(String after, int max, Callback<ConversationUploadPage> callback) {
        submitTransaction(database -> ConversationHistoryArchiveState.pending(
                database,
                after,
                Math.max(1, Math.min(100, max))
        ), callback);
    }

    void pendingConversationMetadata(
            String after,
            int max,
            Callback<ConversationMetadataPage> callback
    ) {
        submitTransaction(database -> ConversationHistoryArchiveState.pendingMetadata(
                database,
                after,
                Math.max(1, Math.min(100, max))
        ), callback);
    }

    void conversationArchiveWaiting(Callback<Boolean> callback) {
        submit(ConversationHistoryArchiveState::waiting, callback);
    }

    void acknowledgeConversationUploads(
            List<ConversationUpload> uploads,
            JSONObject response,
            Callback<Boolean> callback
    ) {
        submitTransaction(database -> {
            // getJSONArray throws if acceptedEvents is absent, which fails the whole
            // acknowledgement.
            JSONArray accepted = response.getJSONArray("acceptedEvents");
            response.optJSONArray("rejected");
            boolean complete = true;
            for (ConversationUpload upload : uploads) {
                long revision = -1L;
                // Scans every accepted event for each upload. If several share the eventId, the
                // last one wins. The revision comes from "revision", then "currentRevision", else
                // -1.
                for (int index = 0; index < accepted.length(); index++) {
                    JSONObject item = accepted.getJSONObject(index);
                    if (upload.id.equals(item.optString("eventId"))) {
                        revision = item.optLong("revision", item.optLong("currentRevision", -1L));
                    }
                }
                // Zero counts as a valid revision; only a missing match (-1) blocks the upload.
                if (revision >= 0) {
                    complete &= ConversationHistoryArchiveState.acknowledge(
                            database,
                            upload,
                            revision
                    );
                } else {
                    // An upload with no accepted event is blocked by id and fingerprint, and the
                    // batch is reported incomplete.
                    ConversationHistoryArchiveState.block(
                            database,
                            upload.id,
                            upload.fingerprint
                    );
                    complete = false;
                }
            }
            // True only if every upload was matched and acknowledged; an empty upload list yields
            // true.
            return complete;
        }, callback);
    }

    void acknowledgeConversationMetadata(
            JSONObject metadata,
            JSONObject ack,
            Callback<Boolean> callback
    ) {
        submitTransaction(database -> {
            ConversationHistoryArchiveState.acknowledgeMetadata(database, metadata, ack);
            return true;
        }, callback);
    }

    void conversationMetadataConflict(
            JSONObject conflict,
            JSONObject cloud,
            Callback<Boolean> callback
    ) {
        submitTransaction(database -> {
            String id = conflict.getString("sessionId");
            // Cloud metadata is imported before local metadata is read, so the comparison below
            // sees the local state after the import.
            boolean changed = cloud != null
                    && ConversationHistoryArchiveState.importMetadata(database, cloud);
            JSONObject local = ConversationHistoryArchiveState.metadata(database, id);
            // Blocks the session when the two sides differ in title, source fingerprint, start
            // time or end time. The content hash is stored as the block value.
            if (cloud != null
                    && local != null
                    && (ConversationHistoryArchiveState.titleConflict(local, cloud)
                    || !local.getString("sourceFingerprint")
                    .equals(cloud.getString("sourceFingerprint"))
                    || local.getLong("startedAt") != cloud.getLong("startedAt")
                    || local.getLong("endedAt") != cloud.getLong("endedAt"))) {
                ConversationHistoryArchiveState.put(
                        database,
                        "conversation-metadata-blocked:" + id,
                        conflict.getString("contentHash")
                );
            } else if (cloud != null && local != null) {
                // When both sides agree, the local copy is rebased on the cloud sequence and
                // queued again as pending. The block marker is cleared by writing an empty string.
                local.put("baseSequence", cloud.getLong("sequence"));
                ConversationHistoryArchiveState.put(
                        database,
                        "conversation-metadata-pending:" + id,
                        local.toString()
                );
                ConversationHistoryArchiveState.put(
                        database,
                        "conversation-metadata-blocked:" + id,
                        ""
                );
            } else {
                // With no cloud record or no local record, the session is blocked with the
                // conflict's content hash.
                ConversationHistoryArchiveState.put(
                        database,
                        "conversation-metadata-blocked:" + id,
                        conflict.getString("contentHash")
                );
            }
            // Reports only whether the cloud import changed anything, not whether a block or
            // pending row was written.
            return changed;
        }, callback);
    }

    void restoreConversationMetadataPage(
            JSONArray metadata,
            JSONArray visibility,
            String nextAfter,
            Callback<ConversationRestoreResult> callback
    ) {
        String metadataJson = metadata.toString();
        String visibilityJson = visibility.toString();
        submitTransaction(database -> {
            // The cursor and the serialized size, at most 1048576 characters, are checked before
            // any database work.
            if (!ConversationHistoryArchiveState.metadataCursor(nextAfter)
                    || metadataJson.length()
                    > 1048576) {
                throw new IllegalArgumentException("云端标题分页异常");
            }
            boolean visibilityChanged = mergeVisibilityRows(database, visibilityJson);
            JSONArray pageMetadata = new JSONArray(metadataJson);
            // The 100-item limit is checked after the visibility rows have been merged.
            if (pageMetadata.length() > 100) {
                throw new IllegalArgumentException("云端标题数量异常");
            }
            // Starts from visibilityChanged, so a page that only changes visibility still reports
            // a change.
            boolean changed = visibilityChanged;
            for (int index = 0; index < pageMetadata.length(); index++) {
                changed |= ConversationHistoryArchiveState.importMetadata(
                        database,
                        pageMetadata.getJSONObject(index)
                );
            }
            changed |= ConversationHistoryArchiveState.applyKnownMetadata(database);
            // Saved last, as in restoreConversationGroups, so the cursor moves only after the page
            // applied without throwing.
            setSetting(database, "conversation-metadata-cursor", nextAfter);
            return new ConversationRestoreResult(
                    changed,
                    visibilityChanged,
                    pageMetadata.length(),
                    0
            );
        }, callback);
    }

    /**
     * One page of pending conversation uploads, with the cursor to continue from and whether more
     * remain.
     */
    static final class ConversationUploadPage {
        final List<ConversationUpload> items;
        final String nextAfter;
        final boolean hasMore;

        ConversationUploadPage(
                List<ConversationUpload> items,
                String nextAfter,
                boolean hasMore
        ) {
            // unmodifiableList wraps the caller's list without copying it, so later changes to
            // that list still show through.
            this.items = Collections.unmodifiableList(items);
            this.nextAfter = nextAfter;
            this.hasMore = hasMore;
        }
    }

    /**
     * Same shape as ConversationUploadPage, for metadata objects.
     */
    static final class ConversationMetadataPage {
        final List<JSONObject> items;
        final String nextAfter;
        final boolean hasMore;

        ConversationMetadataPage(
                List<JSONObject> items,
                String nextAfter,
                boolean hasMore
        ) {
            this.items = Collections.unmodifiableList(items);
            this.nextAfter = nextAfter;
            this.hasMore = hasMore;
        }
    }

    /**
     * Rejects null, empty and generic titles. Control and format characters are removed, then the
     * text is lowercased with Locale.ROOT and stripped of whitespace and punctuation. For example,
     * " AI 对话！" becomes "ai对话" and "Chat." becomes "chat", and both match the fixed list, while
     * "Trip plan" becomes "tripplan" and passes.
     */
    static boolean usefulTitle(String title) {
        if (title == null) {
            return false;
        }
        String normalized = title.replaceAll("[\\p{Cc}\\p{Cf}]", "")
                .trim()
                .toLowerCase(Locale.ROOT)
                .replaceAll("[\\s\\p{Punct}。！？，、·—]+", "");
        return !normalized.isEmpty() && !normalized.matches(
                "(?:ai|ии)?(?:对话|聊天|交流|会话|对话记录|聊天记录|对话总结"
                        + "|聊天总结|对话摘要|未命名对话|未命名聊天|早期对话|早期对话记录"
                        + "|早期聊天记录|早期记录|历史对话|历史记录|会议记录|разговор"
                        + "|диалог|беседа|чат|история|итоги|итогиразговора|записьразговора"
                        + "|записьдиалога|старыеразговоры|ранниеразговоры|ранниезаписи"
                        + "|историяразговора|conversation|conversationrecord"
                        + "|conversationrecords|chat|summary|earlyconversationrecords)"
        );
    }

    /**
     * For "ru", a title fails if it contains any Han character. For every other language,
     * including null, it fails if it contains any Cyrillic character. "Привет" with "en" gives
     * false.
     */
    private static boolean titleMatchesLanguage(String title, String language) {
        return "ru".equals(language)
                ? !title.matches(".*[\\p{IsHan}].*")
                : !title.matches(".*[\\p{IsCyrillic}].*");
    }

    /**
     * Replaces control and format characters with spaces, collapses whitespace and trims, then
     * cuts by code points so surrogate pairs are never split. With limit 3, "abcdef" becomes
     * "abc…". A negative limit makes offsetByCodePoints throw on non-empty text.
     */
    private static String previewTitle(String value, int limit) {
        if (value == null) {
            return "";
        }
        String clean = value.replaceAll("[\\p{Cc}\\p{Cf}]", " ")
                .replaceAll("\\s+", " ")
                .trim();
        if (clean.isEmpty()) {
            return "";
        }
        int codePoints = clean.codePointCount(0, clean.length());
        return codePoints <= limit
                ? clean
                : clean.substring(0, clean.offsetByCodePoints(0, limit)).trim() + "…";
    }

    /**
     * Tells the UI whether a restore of one kind was marked complete and whether any visible rows
     * of that kind already exist locally.
     */
    static final class HistoryRestoreUiState {
        final boolean completed;
        final boolean hasCachedRows;

        HistoryRestoreUiState(boolean completed, boolean hasCachedRows) {
            this.completed = completed;
            this.hasCachedRows = hasCachedRows;
        }
    }

    /**
     * One conversation event queued for upload. The id is matched against eventId in the server
     * response, and the fingerprint is used when blocking it.
     */
    static final class ConversationUpload {
        final String id;
        final String fingerprint;
        final int revision;
        final JSONObject event;

        ConversationUpload(
                String id,
                String fingerprint,
                int revision,
                JSONObject event
        ) {
            this.id = id;
            this.fingerprint = fingerprint;
            this.revision = revision;
            this.event = event;
        }
    }

    /**
     * Has a single abstract method, so lambdas fit. onError does nothing by default, so a caller
     * that implements only onResult ignores failures.
     */
    public interface Callback<T> {
        void onResult(T value);

        default void onError(String message) {
        }
    }

    /**
     * Both constructions above pass 0 for skippedLocal.
     */
    public static final class ConversationRestoreResult {
        public final boolean changed;
        public final boolean visibilityChanged;
        public final int applied;
        public final int skippedLocal;

        ConversationRestoreResult(
                boolean changed,
                boolean visibilityChanged,
                int applied,
                int skippedLocal
        ) {
            this.changed = changed;
            this.visibilityChanged = visibilityChanged;
            this.applied = applied;
            this.skippedLocal = skippedLocal;
        }
    }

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

    /*
     * Keeps the local history of photo translations in SQLite and reconciles it with cloud snapshots.
     * savePhotoTranslation writes a photo's JPEG through photoFiles, then updates its entry rows, its
     * record, a version row and the photo_translations row. The revision number rises on every real
     * content change. photo_cloud_state holds the revision and digest last confirmed with the cloud;
     * the listing, sync-marking and restore methods compare it with the local row. All database work
     * is passed as lambdas to submit or submitTransaction, and results come back through Callback.
     * Holds photoFiles, which reads and writes the JPEG files; rows in photo_translations point to
     * those files by jpeg_name.
     */

    /**
     * Confirmed cloud state for one photo; a photo with no photo_cloud_state row reads as revision
     * 0, empty digest and non-legacy.
     */
    private static final class PhotoCloudState {
        int revision;
        String digest = "";
        boolean legacy;
    }

    /**
     * In-memory copy of one photo_translations row, with resultDigest computed from resultJson
     * rather than stored.
     */
    private static final class StoredPhoto {
        String id;
        String jpegName;
        String imageSha;
        int revision;
        String resultJson;
        String resultDigest;
        long at;
        int width;
        int height;
    }

    /**
     * changed reports any local change, including merged visibility rows; applied is true only
     * when the remote result was written; skippedLocal is true only when the policy kept the local
     * version.
     */
    public static final class PhotoRestoreResult {
        public final boolean changed;
        public final boolean applied;
        public final boolean skippedLocal;

        PhotoRestoreResult(boolean changed, boolean applied, boolean skippedLocal) {
            this.changed = changed;
            this.applied = applied;
            this.skippedLocal = skippedLocal;
        }
    }

    /**
     * nextAfter is the cursor to pass as after for the next page; on an empty page it repeats the
     * previous cursor.
     */
    public static final class PhotoIdPage {
        public final List<String> ids;
        public final String nextAfter;
        public final boolean hasMore;

        PhotoIdPage(List<String> ids, String nextAfter, boolean hasMore) {
            // The view wraps a list that each page method builds fresh, so callers cannot alter
            // the page.
            this.ids = Collections.unmodifiableList(ids);
            this.nextAfter = nextAfter;
            this.hasMore = hasMore;
        }
    }

    /**
     * Validates the result, stores the image, then either only refreshes the image hash when the
     * content is unchanged, or writes a new revision across entries, photo_entries, records,
     * photo_translation_versions and photo_translations.
     */
    public void savePhotoTranslation(String photoId, long at, byte[] jpeg, int width, int height,
                                     JSONObject result, Callback<SessionSummary> callback) {
        // The copy and the serialised result are taken before the background lambda runs, so the
        // caller's later changes to the array or JSON object cannot reach the write.
        byte[] jpegCopy = jpeg == null ? null : jpeg.clone();
        String resultJson = result == null ? "" : result.toString();
        submitTransaction(database -> {
            requireId(photoId);
            // An at of zero or less is rejected because it seeds both the session time and the
            // entry timestamps.
            if (photoId.length() > 100 || at <= 0 || resultJson.length() > 100000)
                throw new IllegalArgumentException("照片记录异常");
            JSONObject value = new JSONObject(resultJson);
            JSONArray blocks = value.optJSONArray("blocks");
            JSONArray unplaced = value.optJSONArray("unplacedBlocks");
            PhotoHistorySnapshot.validateResult(value);
            if (blocks == null) throw new IllegalArgumentException("照片译文异常");
            if (unplaced == null) unplaced = new JSONArray();
            // Up to 24 blocks are allowed in total; entry ids are numbered by position across both
            // arrays, so 20 blocks plus 5 unplaced would be rejected.
            if (blocks.length() + unplaced.length() > 24)
                throw new IllegalArgumentException("照片译文过多");
            String sessionId = "photo:" + photoId;
            File saved = photoFiles.save(photoId, jpegCopy, width, height);
            int revision = 1;
            long savedAt = at;
            boolean exists = false;
            // Width and height of an existing photo must match; an identical canonical result
            // returns early, so no new revision, version row or entry change is written.
            try (Cursor old = database.query("photo_translations",
                    new String[]{"result_json", "width", "height", "at", "revision"},
                    "photo_id=?", new String[]{photoId}, null, null, null)) {
                if (old.moveToFirst()) {
                    if (width != old.getInt(1) || height != old.getInt(2))
                        throw new IllegalArgumentException("照片已有保存版本，请重新拍照");
                    if (canonical(new JSONObject(old.getString(0))).equals(canonical(value))) {
                        ContentValues image = new ContentValues();
                        image.put("image_sha256", PhotoHistorySnapshot.sha256(jpegCopy));
                        database.update("photo_translations", image, "photo_id=?", new String[]{photoId});
                        return findSession(database, sessionId);
                    }
                    // A changed result keeps the first save time, so the session keeps its place,
                    // and bumps the revision, so 2 becomes 3.
                    savedAt = old.getLong(3);
                    revision = old.getInt(4) + 1;
                    exists = true;
                }
            }
            // Every link for this photo is deactivated first; the loop below reactivates only the
            // current positions, so entries beyond a shorter new result stay inactive.
            ContentValues oldActive = new ContentValues();
            oldActive.put("active", 0);
            database.update("photo_entries", oldActive, "photo_id=?", new String[]{photoId});
            JSONArray items = new JSONArray();
            // Placed blocks come first, then unplaced ones, and this order fixes each item's index
            // i in its entry id.
            for (int i = 0; i < blocks.length(); i++) items.put(blocks.getJSONObject(i));
            for (int i = 0; i < unplaced.length(); i++) items.put(unplaced.getJSONObject(i));
            String title = "";
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                String source = item.getString("source");
                String target = item.getString("target");
                String original = item.getString("original");
                String translation = item.getString("translation");
                // Target must be zh or ru and differ from a source such as "en" or "pt-BR"; one
                // bad item throws and aborts the whole save.
                if (!source.matches("[a-z]{2,8}(?:-[A-Za-z0-9]{2,8})?")
                        || (!"zh".equals(target) && !"ru".equals(target))
                        || source.equals(target) || original.trim().isEmpty() || translation.trim().isEmpty())
                    throw new IllegalArgumentException("照片译文语种异常");
                requireText(original, 2000);
                requireText(translation, 2000);
                // The title comes from the first item: for source ru and target zh it is the
                // translation, and for source zh and target ru it is the original.
                if (title.isEmpty()) title = "zh".equals(source) || !"zh".equals(target)
                        ? original : translation;
                // Entry ids depend only on session and position, so a resave updates the same rows
                // rather than adding new ones.
                String entryId = sessionId + ":photo:" + i;
                ContentValues entry = new ContentValues();
                entry.put("language", source);
                entry.put("original", original);
                entry.put("translation", translation);
                entry.put("participant", "");
                entry.put("complete", 1);
                if (findEntry(database, entryId) == null) {
                    entry.put("id", entryId);
                    entry.put("session_id", sessionId);
                    // New entries get savedAt plus their index, so items sort in block order;
                    // updated entries keep their old at.
                    entry.put("at", savedAt + i);
                    database.insertOrThrow("entries", null, entry);
                } else {
                    database.update("entries", entry, "id=?", new String[]{entryId});
                }
                ContentValues link = new ContentValues();
                link.put("entry_id", entryId);
                link.put("photo_id", photoId);
                link.put("active", 1);
                database.insertWithOnConflict("photo_entries", null, link,
                        SQLiteDatabase.CONFLICT_REPLACE);
            }
            ContentValues record = new ContentValues();
            // Titles are cut to 28 characters by previewTitle; the default title is used only when
            // there were no items.
            record.put("title", title.isEmpty() ? "拍照翻译" : previewTitle(title, 28));
            record.put("status", "ready");
            // A first save creates the record with start and end equal to savedAt; a later save
            // bumps source_revision.
            if (!exists) {
                record.put("id", sessionId);
                record.put("kind", "photo");
                record.put("source_id", photoId);
                record.put("started_at", savedAt);
                record.put("ended_at", savedAt);
                database.insertOrThrow("records", null, record);
            } else {
                database.update("records", record, "id=?", new String[]{sessionId});
                database.execSQL("UPDATE records SET source_revision=source_revision+1 WHERE id=?",
                        new Object[]{sessionId});
            }
            // Every revision is also kept in photo_translation_versions, which
            // markPhotoSnapshotSynced later searches to confirm older revisions.
            ContentValues version = new ContentValues();
            version.put("photo_id", photoId);
            version.put("revision", revision);
            version.put("created_at", System.currentTimeMillis());
            version.put("result_json", resultJson);
            database.insertOrThrow("photo_translation_versions", null, version);
            // The REPLACE writes the whole row again, and the hash is taken from the bytes just
            // stored.
            ContentValues image = new ContentValues();
            image.put("photo_id", photoId);
            image.put("history_id", sessionId);
            image.put("jpeg_name", saved.getName());
            image.put("width", width);
            image.put("height", height);
            image.put("at", savedAt);
            image.put("revision", revision);
            image.put("result_json", resultJson);
            image.put("image_sha256", PhotoHistorySnapshot.sha256(jpegCopy));
            database.insertWithOnConflict("photo_translations", null, image,
                    SQLiteDatabase.CONFLICT_REPLACE);
            return findSession(database, sessionId);
        }, callback);
    }

    /**
     * The id is checked with findSession and then looked up as a history_id in photo_translations.
     */
    public void loadPhotoTranslation(String photoId, Callback<PhotoTranslation> callback) {
        submit(database -> {
            requireId(photoId);
            if (findSession(database, photoId) == null)
                throw new IllegalArgumentException("历史记录不存在");
            return photoTranslation(database, photoId);
        }, callback);
    }

    /**
     * Unlike loadPhotoTranslation, skips the findSession check and goes straight to the history_id
     * lookup. A photo whose row is gone, such as after the history was cleared, gives null.
     */
    public void loadPhotoTranslationForSync(String photoId, Callback<PhotoTranslation> callback) {
        submit(database -> {
            requireId(photoId);
            try (Cursor cursor = database.query("photo_translations", new String[]{"photo_id"},
                    "history_id=?", new String[]{photoId}, null, null, null)) {
                if (!cursor.moveToFirst()) return null;
            }
            return photoTranslation(database, photoId);
        }, callback);
    }

    /**
     * Adds the "photo:" prefix that savePhotoTranslation uses for the session id before the
     * history_id lookup.
     */
    public void loadPhotoTranslationForArchive(String photoId, Callback<PhotoTranslation> callback) {
        loadPhotoTranslationForSync("photo:" + photoId, callback);
    }

    /**
     * Builds a PhotoTranslation from the row whose history_id matches, adding entry ids, visible
     * ids, image hash, result digest and cloud state.
     */
    private PhotoTranslation photoTranslation(SQLiteDatabase database, String sessionId) throws Exception {
        try (Cursor cursor = database.query("photo_translations", null, "history_id=?",
                new String[]{sessionId}, null, null, null)) {
            if (!cursor.moveToFirst()) throw new IllegalArgumentException("照片记录不存在");
            String id = text(cursor, "photo_id");
            String resultJson = text(cursor, "result_json");
            JSONObject value = new JSONObject(resultJson);
            // Counts blocks plus unplaced blocks to rebuild every entry id that
            // savePhotoTranslation made; a missing blocks array throws.
            int count = value.getJSONArray("blocks").length()
                    + (value.optJSONArray("unplacedBlocks") == null
                    ? 0 : value.getJSONArray("unplacedBlocks").length());
            ArrayList<String> entryIds = new ArrayList<>();
            LinkedHashSet<String> visibleIds = new LinkedHashSet<>();
            for (int i = 0; i < count; i++) {
                String entryId = sessionId + ":photo:" + i;
                entryIds.add(entryId);
                // An entry counts as visible only if visible_entries has its id; visibleIds keeps
                // the order of the blocks.
                try (Cursor visible = database.query("visible_entries", new String[]{"id"},
                        "id=?", new String[]{entryId}, null, null, null)) {
                    if (visible.moveToFirst()) visibleIds.add(entryId);
                }
            }
            // Computes and stores the image hash if the row has none yet, so this read path can
            // write to photo_translations.
            String imageSha = photoImageSha(database, id, text(cursor, "jpeg_name"),
                    text(cursor, "image_sha256"));
            PhotoCloudState state = photoCloudState(database, id);
            return new PhotoTranslation(id, photoFiles.read(text(cursor, "jpeg_name")),
                    (int) number(cursor, "width"), (int) number(cursor, "height"),
                    number(cursor, "at"), (int) number(cursor, "revision"), resultJson, entryIds,
                    visibleIds, imageSha, PhotoHistorySnapshot.digest(value),
                    state.revision, state.digest, state.legacy);
        }
    }

    /**
     * Keyset paging by photo_id: it fetches limit plus one rows to learn whether more exist
     * without a count query.
     */
    public void listPhotoIds(String after, int maximum, Callback<PhotoIdPage> callback) {
        String start = after == null ? "" : after;
        submit(database -> {
            if (!start.isEmpty()) requireId(start);
            // Limits maximum to 1..100, so 0 gives pages of 1 and 500 gives pages of 100.
            int limit = Math.max(1, Math.min(100, maximum));
            ArrayList<String> ids = new ArrayList<>();
            try (Cursor cursor = database.query("photo_translations", new String[]{"photo_id"},
                    "photo_id>?", new String[]{start}, null, null,
                    "photo_id ASC", Integer.toString(limit + 1))) {
                while (cursor.moveToNext()) ids.add(cursor.getString(0));
            }
            // With limit 100, a 101st row sets hasMore and is dropped, and nextAfter becomes the
            // 100th id.
            boolean more = ids.size() > limit;
            if (more) ids.remove(ids.size() - 1);
            return new PhotoIdPage(ids, ids.isEmpty() ? start : ids.get(ids.size() - 1), more);
        }, callback);
    }

    /**
     * Pages like listPhotoIds, but only over photos with no cloud state or whose confirmed
     * revision differs from the local one.
     */
    public void pendingPhotoIds(String after, int maximum, Callback<PhotoIdPage> callback) {
        String start = after == null ? "" : after;
        submit(database -> {
            if (!start.isEmpty()) requireId(start);
            int limit = Math.max(1, Math.min(100, maximum));
            ArrayList<String> ids = new ArrayList<>();
            try (Cursor cursor = database.rawQuery("SELECT p.photo_id FROM photo_translations p "
                    + "LEFT JOIN photo_cloud_state c ON c.photo_id=p.photo_id "
                    + "WHERE p.photo_id>? AND (c.photo_id IS NULL OR c.confirmed_revision<>p.revision) "
                    + "ORDER BY p.photo_id ASC LIMIT ?", new String[]{start, Integer.toString(limit + 1)})) {
                while (cursor.moveToNext()) ids.add(cursor.getString(0));
            }
            boolean more = ids.size() > limit;
            if (more) ids.remove(ids.size() - 1);
            return new PhotoIdPage(ids, ids.isEmpty() ? start : ids.get(ids.size() - 1), more);
        }, callback);
    }

    /**
     * Returns true only when confirmPhoto changed the cloud state; every rejected case returns
     * false rather than throwing.
     */
    public void markPhotoSnapshotSynced(String photoId, int revision, String resultJson,
                                        Callback<Boolean> callback) {
        String result = resultJson == null ? "" : resultJson;
        submitTransaction(database -> {
            requireId(photoId);
            if (revision < 1 || result.length() > 100000)
                throw new IllegalArgumentException("照片同步版本异常");
            String digest = PhotoHistorySnapshot.digest(new JSONObject(result));
            StoredPhoto current = storedPhoto(database, photoId);
            // A revision newer than the local one, or an unknown photo, cannot be confirmed.
            if (current == null || revision > current.revision) return false;
            // The current revision must match the local result digest; an older one must match a
            // digest kept for that revision in the versions or enrichments tables.
            if (revision == current.revision) {
                if (!digest.equals(current.resultDigest)) return false;
            } else {
                boolean known = false;
                for (String table : new String[]{"photo_translation_versions",
                        "photo_snapshot_enrichments"}) {
                    try (Cursor cursor = database.query(table, new String[]{"result_json"},
                            "photo_id=? AND revision=?",
                            new String[]{photoId, Integer.toString(revision)}, null, null, null)) {
                        while (cursor.moveToNext()) {
                            if (digest.equals(PhotoHistorySnapshot.digest(
                                    new JSONObject(cursor.getString(0))))) known = true;
                        }
                    }
                }
                if (!known) return false;
            }
            // A sync confirmation always records the state as non-legacy.
            return confirmPhoto(database, photoId, revision, digest, false);
        }, callback);
    }

    /**
     * Reports whether a remote snapshot should be downloaded; identity mismatches throw, and the
     * answer depends on the value returned by photoRestoreDecision.
     */
    public void needsPhotoRestore(JSONObject photo, Callback<Boolean> callback) {
        String json = photo == null ? "" : photo.toString();
        submit(database -> {
            PhotoHistorySnapshot remote = new PhotoHistorySnapshot(new JSONObject(json));
            StoredPhoto current = storedPhoto(database, remote.photoId);
            // A photo missing locally always needs a restore.
            if (current == null) return true;
            validatePhotoIdentity(current, remote);
            int decision = photoRestoreDecision(database, current, remote);
            // A decision of 3 means no restore; any value other than 2 or 3 means a restore.
            if (decision == 3) return false;
            if (decision != 2) return true;
            // For decision 2, a restore is still needed if the confirmed state lags the local row,
            // if a legacy confirmation would be replaced by a non-legacy remote, or if the local
            // JPEG cannot be read.
            PhotoCloudState cloud = photoCloudState(database, remote.photoId);
            if (cloud.revision != current.revision || !cloud.digest.equals(current.resultDigest)
                    || cloud.legacy && !remote.legacy) return true;
            try {
                photoFiles.read(current.jpegName);
                return false;
            } catch (Exception ignored) {
                return true;
            }
        }, callback);
    }

    /**
     * Merges visibility, checks the image hash and size, always saves the JPEG, then only confirms
     * (decision 2) or writes the remote result (other decisions except 3).
     */
    public void restorePhotoSnapshot(JSONObject photoResult, byte[] remoteJpeg,
                                     Callback<PhotoRestoreResult> callback) {
        String resultJson = photoResult == null ? "" : photoResult.toString();
        byte[] jpeg = remoteJpeg == null ? null : remoteJpeg.clone();
        submitTransaction(database -> {
            JSONObject value = new JSONObject(resultJson);
            PhotoHistorySnapshot remote = new PhotoHistorySnapshot(value);
            JSONArray visibility = value.optJSONArray("visibility");
            // Visibility rows are merged before the decision, so they apply even when the local
            // version is kept.
            boolean changed = visibility != null && mergeVisibilityRows(database, visibility.toString());
            StoredPhoto current = storedPhoto(database, remote.photoId);
            if (current != null) validatePhotoIdentity(current, remote);
            int decision = current == null ? 1 : photoRestoreDecision(database, current, remote);
            // Decision 3 returns before the image is checked, so a null or corrupt JPEG is
            // accepted in this case.
            if (decision == 3) return new PhotoRestoreResult(changed, false, true);
            // The downloaded bytes must hash to the snapshot's imageSha256 before anything is
            // written.
            if (jpeg == null || !remote.imageSha256.equals(PhotoHistorySnapshot.sha256(jpeg)))
                throw new IllegalArgumentException("云端照片校验失败，未替换本机结果");
            int[] actualSize = PhotoHistoryFiles.dimensions(jpeg);
            // A remote width or height of 0 falls back to the size read from the JPEG itself.
            int width = remote.width == 0 ? actualSize[0] : remote.width;
            int height = remote.height == 0 ? actualSize[1] : remote.height;
            if (current != null && (current.width != width || current.height != height))
                throw new IllegalArgumentException("照片尺寸与已保存版本不一致");
            // The image counts as changed only when a local row exists but its file cannot be
            // read; the save below then restores that file.
            boolean imageChanged = current != null;
            if (current != null) {
                try {
                    photoFiles.read(current.jpegName);
                    imageChanged = false;
                } catch (Exception ignored) {
                }
            }
            // The file is written for every decision except 3, including when only the
            // confirmation changes.
            File saved = photoFiles.save(remote.photoId, jpeg, width, height);
            changed |= imageChanged;
            // For decision 2 the local result stays, and changed is true only if visibility, the
            // image file or the cloud state moved.
            if (decision == 2) {
                changed |= confirmPhoto(database, remote.photoId, remote.revision,
                        remote.resultDigest, remote.legacy);
                return new PhotoRestoreResult(changed, false, false);
            }
            // The flags passed are whether a local row exists and whether the decision was 4.
            writeRestoredPhoto(database, remote, saved, width, height,
                    current != null, decision == 4);
            confirmPhoto(database, remote.photoId, remote.revision, remote.resultDigest, remote.legacy);
            return new PhotoRestoreResult(true, true, false);
        }, callback);
    }

    /**
     * Reads the confirmed cloud state, falling back to the defaults of PhotoCloudState when no row
     * exists.
     */
    private PhotoCloudState photoCloudState(SQLiteDatabase database, String photoId) {
        PhotoCloudState state = new PhotoCloudState();
        try (Cursor cursor = database.query("photo_cloud_state", null,
                "photo_id=?", new String[]{photoId}, null, null, null)) {
            if (cursor.moveToFirst()) {
                state.revision = (int) number(cursor, "confirmed_revision");
                state.digest = text(cursor, "confirmed_result_digest");
                state.legacy = number(cursor, "confirmed_legacy") != 0;
            }
        }
        return state;
    }

    /**
     * Moves the confirmed state forward only, returning whether a row was written.
     */
    private boolean confirmPhoto(SQLiteDatabase database, String photoId, int revision,
                                 String digest, boolean legacy) {
        PhotoCloudState current = photoCloudState(database, photoId);
        // An older revision never overwrites a newer confirmation.
        if (current.revision > revision) return false;
        // An equal revision and digest is a no-op, unless the stored state is legacy and the new
        // one is not: (3, d, legacy) confirmed with (3, d, non-legacy) rewrites the row with
        // legacy 0.
        if (current.revision == revision && current.digest.equals(digest)
                && (!current.legacy || legacy)) return false;
        ContentValues value = new ContentValues();
        value.put("photo_id", photoId);
        value.put("confirmed_revision", revision);
        value.put("confirmed_result_digest", digest);
        value.put("confirmed_legacy", legacy ? 1 : 0);
        database.insertWithOnConflict("photo_cloud_state", null, value,
                SQLiteDatabase.CONFLICT_REPLACE);
        return true;
    }

    /**
     * Returns null when the photo has no row; otherwise it also parses result_json, so a malformed
     * stored result throws.
     */
    private StoredPhoto storedPhoto(SQLiteDatabase database, String photoId) throws Exception {
        try (Cursor cursor = database.query("photo_translations", null,
                "photo_id=?", new String[]{photoId}, null, null, null)) {
            if (!cursor.moveToFirst()) return null;
            StoredPhoto photo = new StoredPhoto();
            photo.id = photoId;
            photo.jpegName = text(cursor, "jpeg_name");
            photo.imageSha = text(cursor, "image_sha256");
            photo.resultJson = text(cursor, "result_json");
            photo.resultDigest = PhotoHistorySnapshot.digest(new JSONObject(photo.resultJson));
            photo.revision = (int) number(cursor, "revision");
            photo.width = (int) number(cursor, "width");
            photo.height = (int) number(cursor, "height");
            photo.at = number(cursor, "at");
            // A missing hash is computed from the file and stored; if the file cannot be read the
            // error is swallowed and imageSha stays empty.
            if (photo.imageSha.isEmpty()) {
                try {
                    photo.imageSha = photoImageSha(database, photoId, photo.jpegName, "");
                } catch (Exception ignored) {
                }
            }
            return photo;
        }
    }

    /**
     * Returns the stored hash when present; otherwise hashes the file, writes the hash back to the
     * row and returns it.
     */
    private String photoImageSha(SQLiteDatabase database, String photoId, String jpegName,
                                 String saved) throws Exception {
        if (!saved.isEmpty()) return saved;
        String sha = PhotoHistorySnapshot.sha256(photoFiles.readBytes(jpegName));
        ContentValues value = new ContentValues();
        value.put("image_sha256", sha);
        database.update("photo_translations", value, "photo_id=?", new String[]{photoId});
        return sha;
    }

    /**
     * The capture time must always match, the image hash is compared only when the local one is
     * known, and the size only when the remote width is positive.
     */
    private void validatePhotoIdentity(StoredPhoto current, PhotoHistorySnapshot remote) {
        if (current.at != remote.at || !current.imageSha.isEmpty()
                && !current.imageSha.equals(remote.imageSha256)
                || remote.width > 0 && (current.width != remote.width || current.height != remote.height))
            throw new IllegalArgumentException("云端照片归属与已保存版本不一致");
    }

    /**
     * Passes local, confirmed and remote revisions and digests to PhotoRestorePolicy.decide,
     * together with whether both sides share a revision and have the same texts.
     */
    private int photoRestoreDecision(SQLiteDatabase database, StoredPhoto current,
                                     PhotoHistorySnapshot remote) throws Exception {
        PhotoCloudState cloud = photoCloudState(database, current.id);
        return PhotoRestorePolicy.decide(current.revision, current.resultDigest, cloud.revision,
                cloud.digest, cloud.legacy, remote.revision, remote.resultDigest, remote.legacy,
                current.revision == remote.revision && PhotoHistorySnapshot.sameTexts(
                        new JSONObject(current.resultJson), remote.result));
    }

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
     * Each operation reads or writes the database passed to its lambda; no method here keeps database
     * state in fields.
     */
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

    /*
     * Reads and hides conversation history stored in SQLite. It loads the original text of a session's
     * entries, builds media scopes that map history ids to their visible entry ids grouped by session,
     * and checks whether a photo upload still points at a visible entry. Hiding goes through
     * mergeVisibility. It stamps hidden_at rows through putVisibility, spreads the hiding to related
     * entries, sessions, meetings, groups and archives, and then resets the summaries of the affected
     * records. History ids carry prefixes such as "session:", "photo:", "meeting:", "group:" and
     * "archive:", and the code adds or strips them to match each table's stored form.
     */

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

    /*
     * Keeps conversation history, AI summaries and summary archives in SQLite. Each public method
     * hands a lambda to submit or submitTransaction and gets its result or error back through
     * Callback. A summary moves through a fixed path: prepareHistorySummary creates or reuses an
     * analysis record, selectSummaryLanguage picks the language, the markSummary methods go through
     * setSummary, and archiveSummaryResult or appendRetriedSummary freeze the entry snapshot into
     * summary_archives. The records row keyed "meeting:" plus the id, summary_versions rows keyed by
     * meeting, language and revision, and the sync cursor in settings are shared by these paths. The
     * sync methods list unsynced archives, record failures and import archives from elsewhere.
     * Holds no fields of its own in this part; every read and write goes through the SQLiteDatabase
     * passed to the submitted lambdas.
     */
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

    /*
     * Stores translated conversation entries and meeting records in SQLite, and returns them as paged
     * details or as input for summaries. Every operation goes through submit, which queues a Job on
     * one shared daemon thread. Before the first job of each store instance, the worker opens the
     * writable database and runs recovery, legacy import and archive migration, then posts the job's
     * result or an error message to the main looper. submitTransaction wraps a job in a transaction.
     * detail maps a record's kind to a scope over visible_entries or to archived entries, and
     * summarySegments turns a detail into size-bounded JSON segments.
     */

    /**
     * Any exception thrown here is caught in submit and turned into an error message for the
     * callback.
     */
    private interface Job<T> {
        T run(SQLiteDatabase writable) throws Exception;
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
            if (codePoints > SUMMARY_MAX_CHARACTERS) {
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
                    forSummary && total > SUMMARY_MAX_ENTRIES);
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
                    offset + page.size(), page.size() + offset < all.size(), forSummary && all.size() > SUMMARY_MAX_ENTRIES);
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
                forSummary && total > SUMMARY_MAX_ENTRIES);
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

    /*
     * Stores translated conversation entries and meeting records in SQLite and turns their rows into
     * the immutable Entry and Meeting values. Meetings are read through the visible_records and
     * visible_entries views, and their counts and time spans come from the linked analysis session,
     * summary archive or group record when one exists. A one-time import copies utterances from old
     * JSONL event logs into the entries table under a synthetic session per folder, guarded by the
     * legacy_import_v1 flag in the settings table. Closing queues the helper's close on a shared
     * background thread.
     */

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

    /*
     * Defines the data holders and the SQLite schema behind a translation history: conversation and
     * meeting records, their spoken entries, generated summaries, immutable summary archives and photo
     * translations. Helper builds schema version 8, either fresh in onCreate or step by step in
     * onUpgrade, and installs triggers that bump a record's source_revision and reset its generated
     * summary whenever its entries change, so derived titles and summaries can be detected as stale.
     * Hiding is stored as rows in visibility tables, and the visible_entries and visible_records views
     * filter on them. SummaryArchive rebuilds and checks an archive from its JSON payload. Job is the
     * unit of work that runs against an open SQLiteDatabase.
     * Implements AutoCloseable, so an instance can be opened in a try-with-resources block.
     */

    /**
     * Read-only row for a history list: every field is final and set once by the longest
     * constructor.
     */
    public static final class SessionSummary {
        public final String id, kind, title, meetingId, language, status;
        public final long startedAt, endedAt, sourceRevision;
        public final int entryCount;
        public final String titleZh, titleRu;
        public final String previewZh, previewRu;
        /**
         * The shorter constructors chain to the full one, filling sourceRevision with 0 and the
         * generated titles and previews with empty strings.
         */
        SessionSummary(String id, String kind, String title, String meetingId, String language,
                String status, long startedAt, long endedAt, int entryCount) {
            this(id, kind, title, meetingId, language, status, startedAt, endedAt, entryCount, 0L, "", "");
        }
        SessionSummary(String id, String kind, String title, String meetingId, String language,
                String status, long startedAt, long endedAt, int entryCount, long sourceRevision,
                String titleZh, String titleRu) {
            this(id, kind, title, meetingId, language, status, startedAt, endedAt, entryCount,
                    sourceRevision, titleZh, titleRu, "", "");
        }
        SessionSummary(String id, String kind, String title, String meetingId, String language,
                String status, long startedAt, long endedAt, int entryCount, long sourceRevision,
                String titleZh, String titleRu, String previewZh, String previewRu) {
            this.id = id; this.kind = kind; this.title = title; this.meetingId = meetingId;
            this.language = language; this.status = status; this.startedAt = startedAt;
            this.endedAt = endedAt; this.entryCount = entryCount;
            this.sourceRevision = sourceRevision;
            this.titleZh = titleZh; this.titleRu = titleRu;
            this.previewZh = previewZh; this.previewRu = previewRu;
        }
        /**
         * Analysis records count as meetings too, so both kinds take the meeting path wherever
         * this is checked.
         */
        public boolean isMeeting() { return "meeting".equals(kind) || "analysis".equals(kind); }
        public boolean isPhoto() { return "photo".equals(kind); }
        /**
         * True only when both the Chinese and the Russian generated titles pass usefulTitle; a
         * single useful language is not enough.
         */
        public boolean hasGeneratedTitle() {
            return usefulTitle(titleZh) && usefulTitle(titleRu);
        }
        /**
         * Any language other than "ru" selects the Chinese field; since && binds tighter than ||,
         * the stored title counts only when it also matches the display language.
         */
        public boolean hasSavedTitle(String displayLanguage) {
            return usefulTitle("ru".equals(displayLanguage) ? titleRu : titleZh)
                    || usefulTitle(title) && titleMatchesLanguage(title, displayLanguage);
        }
        // Prefers the generated title, then the stored title, then a preview built from the entries.
        public String displayTitle(String uiLanguage) {
            // Any uiLanguage other than "ru", including null, falls back to the Chinese fields.
            String generated = "ru".equals(uiLanguage) ? titleRu : titleZh;
            if (usefulTitle(generated)) return generated.trim();
            if (usefulTitle(title) && titleMatchesLanguage(title, uiLanguage)) return title.trim();
            // The preview gets a limit of 48 for Russian and 28 otherwise, so a Russian fallback
            // title may be longer than a Chinese one.
            return previewTitle("ru".equals(uiLanguage) ? previewRu : previewZh,
                    "ru".equals(uiLanguage) ? 48 : 28);
        }
    }

    /**
     * Archive of one summary together with the exact entries it was built from, parsed from the
     * stored payload JSON and checked during construction.
     */
    public static final class SummaryArchive {
        public final String id, historyId, meetingId, language, title, summaryJson, payloadJson,
                snapshotState;
        public final long createdAt, sourceRevision, sourceStartedAt, sourceEndedAt;
        public final boolean synced;
        public final String completionStatus;
        public final List<Entry> entries;
        /**
         * The only mutable field; it defaults to an empty string and is not read from the payload.
         */
        public String syncError = "";

        /**
         * getString, getLong and getJSONObject throw when a required key is missing, so a payload
         * without id, historyId, meetingId, language, the timestamps, summary or entries fails to
         * load.
         */
        SummaryArchive(JSONObject object, boolean synced) throws Exception {
            id = object.getString("id");
            historyId = object.getString("historyId");
            meetingId = object.getString("meetingId");
            language = object.getString("language");
            // Optional: optString gives an empty string when the key is absent.
            title = object.optString("title");
            createdAt = object.getLong("createdAt");
            sourceRevision = object.getLong("sourceRevision");
            sourceStartedAt = object.getLong("sourceStartedAt");
            sourceEndedAt = object.getLong("sourceEndedAt");
            summaryJson = object.getJSONObject("summary").toString();
            // Keeps the whole object re-serialized, entries and summary included, so the archive
            // can be written back as one payload.
            payloadJson = object.toString();
            // Payloads without sourceSnapshotState are treated as "exact".
            snapshotState = object.optString("sourceSnapshotState", "exact");
            this.synced = synced;
            completionStatus = SummaryCompletionStatus.read(object.getJSONObject("summary"));
            List<Entry> source = new ArrayList<>();
            JSONArray entryArray = object.getJSONArray("entries");
            for (int index = 0; index < entryArray.length(); index++) {
                JSONObject item = entryArray.getJSONObject(index);
                // Every entry takes the archive's meetingId instead of a per-item value; missing
                // optional fields become an empty string, 0 or false.
                source.add(new Entry(item.getString("id"), item.getString("sessionId"), meetingId,
                        item.optString("sourceLanguage"), item.optString("original"),
                        item.optString("translation"), item.optString("participant"),
                        item.optLong("at"), item.optBoolean("complete")));
            }
            // Wrapped read-only so callers cannot change the archived source.
            entries = Collections.unmodifiableList(source);
            JSONObject completionSummary = object.getJSONObject("summary");
            // The proof is optional: when present, the hash rebuilt from the raw entries array
            // must equal the stored sourceSnapshotSha256, otherwise construction fails with
            // IllegalArgumentException; archives without a proof skip this check.
            if (completionSummary.has("completionProof")) {
                String rebuilt = SummaryCompletionStatus.snapshotHash(entryArray);
                String expected = completionSummary.getJSONObject("completionProof")
                        .getString("sourceSnapshotSha256");
                if (!rebuilt.equals(expected)) {
                    throw new IllegalArgumentException("总结原话快照校验失败");
                }
            }
            // Runs last, after every field is assigned; any exception here or above aborts the
            // constructor, so no half-checked archive reaches a caller.
            SummaryChapters.validateSource(object.getJSONObject("summary"), entryArray);
        }
    }

    /**
     * Photo translation with its JPEG file, result, entry ids and the last revision and digest the
     * cloud confirmed.
     */
    public static final class PhotoTranslation {
        public final String photoId, historyId, firstEntryId;
        public final File jpegFile;
        public final int width, height, revision, cloudConfirmedRevision;
        public final long at;
        public final String resultJson, imageSha256, resultDigest;
        private final String cloudConfirmedDigest;
        public final boolean cloudConfirmedLegacy;
        public final List<String> entryIds;
        public final Set<String> visibleEntryIds;

        PhotoTranslation(String photoId, File jpegFile, int width, int height, long at, int revision,
                String resultJson, List<String> entryIds, Set<String> visibleEntryIds,
                String imageSha256, String resultDigest, int cloudConfirmedRevision,
                String cloudConfirmedDigest, boolean cloudConfirmedLegacy) {
            // Ids are derived from photoId: for photoId "p1", historyId is "photo:p1" and
            // firstEntryId is "photo:p1:photo:0".
            this.photoId = photoId; historyId = "photo:" + photoId;
            firstEntryId = "photo:" + photoId + ":photo:0";
            this.jpegFile = jpegFile; this.width = width; this.height = height;
            this.at = at; this.revision = revision; this.resultJson = resultJson;
            // Collections.unmodifiable* wraps the given collections without copying them, so
            // changes the caller later makes to them still show through.
            this.entryIds = Collections.unmodifiableList(entryIds);
            this.visibleEntryIds = Collections.unmodifiableSet(visibleEntryIds);
            this.imageSha256 = imageSha256; this.resultDigest = resultDigest;
            this.cloudConfirmedRevision = cloudConfirmedRevision;
            this.cloudConfirmedDigest = cloudConfirmedDigest;
            this.cloudConfirmedLegacy = cloudConfirmedLegacy;
        }

        /**
         * Confirmed only when both the local revision and the result digest equal the cloud
         * values; a matching revision with a different digest counts as unconfirmed, and the
         * legacy flag is not consulted.
         */
        public boolean isCloudConfirmed() {
            return revision == cloudConfirmedRevision
                    && resultDigest.equals(cloudConfirmedDigest);
        }
    }

    private static final class Helper extends SQLiteOpenHelper {
        Helper(Context context, String name) {
            // Schema version 8 with no cursor factory; write-ahead logging lets reads go on while
            // a write is in progress.
            super(context, name, null, 8);
            setWriteAheadLoggingEnabled(true);
        }
        @Override public void onCreate(SQLiteDatabase database) {
            // Records of every kind share one table; source_id links a record to its meeting or
            // session, and source_revision counts changes to its source entries.
            database.execSQL("CREATE TABLE records(id TEXT PRIMARY KEY,kind TEXT NOT NULL,source_id TEXT NOT NULL,title TEXT NOT NULL,started_at INTEGER NOT NULL,ended_at INTEGER NOT NULL DEFAULT 0,language TEXT NOT NULL DEFAULT '',status TEXT NOT NULL DEFAULT '',summary_json TEXT NOT NULL DEFAULT '',error TEXT NOT NULL DEFAULT '',source_revision INTEGER NOT NULL DEFAULT 0)");
            database.execSQL("CREATE TABLE entries(id TEXT PRIMARY KEY,session_id TEXT NOT NULL,meeting_id TEXT,language TEXT NOT NULL,original TEXT NOT NULL,translation TEXT NOT NULL DEFAULT '',participant TEXT NOT NULL DEFAULT '',at INTEGER NOT NULL,complete INTEGER NOT NULL DEFAULT 0)");
            // The two indexes serve reads of one session's or one meeting's entries in time order.
            database.execSQL("CREATE INDEX entries_session ON entries(session_id,at)");
            database.execSQL("CREATE INDEX entries_meeting ON entries(meeting_id,at)");
            database.execSQL("CREATE TABLE settings(key TEXT PRIMARY KEY,value TEXT NOT NULL)");
            // A fresh install runs the same helpers as the upgrade path in the same order, which
            // matters: createAnalysisTables drops a trigger made by createVersionTables, and
            // createPhotoCloudTables alters a table made by createVisibilityAndPhotoTables.
            createVersionTables(database);
            createAnalysisTables(database);
            createTitleTables(database);
            createArchiveTables(database);
            createVisibilityAndPhotoTables(database);
            createPhotoCloudTables(database);
            // Called on both the create and the upgrade path.
            ConversationGroupState.create(database);
        }
        @Override public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            // Only upgrades from versions 1 through 7 to exactly 8 are handled; anything else
            // throws and the database is not opened.
            if (oldVersion < 1 || oldVersion > 7 || newVersion != 8)
                throw new IllegalStateException("Unsupported history database version");
            // Version 1 lacked source_revision; after adding it, existing zh and ru meeting
            // summaries with non-empty JSON are copied into summary_versions so they survive.
            if (oldVersion < 2) {
                database.execSQL("ALTER TABLE records ADD COLUMN source_revision INTEGER NOT NULL DEFAULT 0");
                createVersionTables(database);
                database.execSQL("INSERT INTO summary_versions(meeting_id,language,source_revision,summary_json) SELECT source_id,language,source_revision,summary_json FROM records WHERE kind='meeting' AND language IN ('zh','ru') AND summary_json<>''");
            }
            // The steps are cumulative: from version 4, for example, only the archive, visibility
            // and photo, and photo cloud steps run.
            if (oldVersion < 3) createAnalysisTables(database);
            if (oldVersion < 4) createTitleTables(database);
            if (oldVersion < 5) createArchiveTables(database);
            if (oldVersion < 6) createVisibilityAndPhotoTables(database);
            if (oldVersion < 7) createPhotoCloudTables(database);
            // Runs on every upgrade whatever the old version was.
            ConversationGroupState.create(database);
        }
        private static void createPhotoCloudTables(SQLiteDatabase database) {
            // Photo rows that already exist get an empty image_sha256.
            database.execSQL("ALTER TABLE photo_translations ADD COLUMN image_sha256 TEXT NOT NULL DEFAULT ''");
            database.execSQL("CREATE TABLE photo_cloud_state(photo_id TEXT PRIMARY KEY,confirmed_revision INTEGER NOT NULL,confirmed_result_digest TEXT NOT NULL,confirmed_legacy INTEGER NOT NULL DEFAULT 0)");
            database.execSQL("CREATE TABLE photo_snapshot_enrichments(photo_id TEXT NOT NULL,revision INTEGER NOT NULL,created_at INTEGER NOT NULL,result_json TEXT NOT NULL,PRIMARY KEY(photo_id,revision))");
            // Any UPDATE aborts, so an enrichment row can only be inserted or deleted, never
            // changed in place.
            database.execSQL("CREATE TRIGGER photo_enrichment_immutable BEFORE UPDATE ON photo_snapshot_enrichments BEGIN SELECT RAISE(ABORT,'Immutable photo enrichment'); END");
        }

        private static void createVisibilityAndPhotoTables(SQLiteDatabase database) {
            // Hiding is recorded as rows with a hidden time instead of deleting data, and the
            // views below filter on them.
            database.execSQL("CREATE TABLE entry_visibility(entry_id TEXT PRIMARY KEY,hidden_at INTEGER NOT NULL)");
            database.execSQL("CREATE TABLE history_visibility(history_id TEXT PRIMARY KEY,hidden_at INTEGER NOT NULL)");
            database.execSQL("CREATE TABLE photo_translations(photo_id TEXT PRIMARY KEY,history_id TEXT NOT NULL UNIQUE,jpeg_name TEXT NOT NULL,width INTEGER NOT NULL,height INTEGER NOT NULL,at INTEGER NOT NULL,revision INTEGER NOT NULL,result_json TEXT NOT NULL)");
            database.execSQL("CREATE TABLE photo_translation_versions(photo_id TEXT NOT NULL,revision INTEGER NOT NULL,created_at INTEGER NOT NULL,result_json TEXT NOT NULL,PRIMARY KEY(photo_id,revision))");
            database.execSQL("CREATE TRIGGER photo_version_immutable BEFORE UPDATE ON photo_translation_versions BEGIN SELECT RAISE(ABORT,'Immutable photo translation'); END");
            database.execSQL("CREATE TABLE photo_entries(entry_id TEXT PRIMARY KEY,photo_id TEXT NOT NULL,active INTEGER NOT NULL)");
            // An entry is visible unless it is hidden by id, its session or "meeting:" plus its
            // meeting_id is hidden, or it belongs to a photo marked inactive; an entry with
            // meeting_id "m1" disappears once "meeting:m1" is hidden.
            database.execSQL("CREATE VIEW visible_entries AS SELECT e.* FROM entries e WHERE NOT EXISTS(SELECT 1 FROM entry_visibility v WHERE v.entry_id=e.id) AND NOT EXISTS(SELECT 1 FROM history_visibility h WHERE h.history_id=e.session_id OR h.history_id='meeting:'||e.meeting_id) AND NOT EXISTS(SELECT 1 FROM photo_entries p WHERE p.entry_id=e.id AND p.active=0)");
            // A record is hidden by its own id; an analysis record also when a session linked to
            // its meeting in session_analyses is hidden; an archive record also when its meeting
            // or one of that meeting's archive history ids is hidden.
            database.execSQL("CREATE VIEW visible_records AS SELECT r.* FROM records r WHERE NOT EXISTS(SELECT 1 FROM history_visibility h WHERE h.history_id=r.id OR (r.kind='analysis' AND EXISTS(SELECT 1 FROM session_analyses l WHERE l.meeting_id=r.source_id AND l.session_id=h.history_id)) OR (r.kind='archive' AND (h.history_id='meeting:'||r.source_id OR EXISTS(SELECT 1 FROM summary_archives a WHERE a.meeting_id=r.source_id AND a.history_id=h.history_id))))");
        }
        private static void createArchiveTables(SQLiteDatabase database) {
            database.execSQL("CREATE TABLE summary_archives(id TEXT PRIMARY KEY,history_id TEXT NOT NULL,meeting_id TEXT NOT NULL,language TEXT NOT NULL,source_revision INTEGER NOT NULL,created_at INTEGER NOT NULL,entry_count INTEGER NOT NULL,payload_json TEXT NOT NULL,synced INTEGER NOT NULL DEFAULT 0,remote_sequence INTEGER NOT NULL DEFAULT 0,sync_error TEXT NOT NULL DEFAULT '')");
            database.execSQL("CREATE INDEX summary_archives_meeting ON summary_archives(meeting_id,created_at)");
            // Lets pending archives be read by sync state in creation order.
            database.execSQL("CREATE INDEX summary_archives_pending ON summary_archives(synced,created_at)");
            // The trigger covers only the content columns, so synced, remote_sequence and
            // sync_error can still be updated after an archive is written.
            database.execSQL("CREATE TRIGGER summary_archive_immutable BEFORE UPDATE OF id,history_id,meeting_id,language,source_revision,created_at,entry_count,payload_json ON summary_archives BEGIN SELECT RAISE(ABORT,'Immutable summary archive'); END");
        }
        private static void createTitleTables(SQLiteDatabase database) {
            // Generated titles in both languages, stamped with the source_revision they were made
            // from.
            database.execSQL("CREATE TABLE conversation_titles(record_id TEXT PRIMARY KEY,source_revision INTEGER NOT NULL,zh TEXT NOT NULL,ru TEXT NOT NULL)");
            // Any new entry bumps the revision of the conversation record whose id equals its
            // session_id, so titles stamped with the older revision no longer match.
            database.execSQL("CREATE TRIGGER history_title_insert AFTER INSERT ON entries BEGIN "
                    + "UPDATE records SET source_revision=source_revision+1 WHERE id=NEW.session_id AND kind='conversation'; END");
            // Fires only when a watched value really changes, so rewriting an entry with identical
            // content leaves the revision alone.
            database.execSQL("CREATE TRIGGER history_title_update AFTER UPDATE OF original,language,participant,translation,complete ON entries WHEN "
                    + "NEW.original<>OLD.original OR NEW.language<>OLD.language OR NEW.participant<>OLD.participant OR NEW.translation<>OLD.translation OR NEW.complete<>OLD.complete BEGIN "
                    + "UPDATE records SET source_revision=source_revision+1 WHERE id=NEW.session_id AND kind='conversation'; END");
            database.execSQL("CREATE TRIGGER history_title_delete AFTER DELETE ON entries BEGIN "
                    + "UPDATE records SET source_revision=source_revision+1 WHERE id=OLD.session_id AND kind='conversation'; END");
            // Deleting a record also removes its generated titles.
            database.execSQL("CREATE TRIGGER history_title_record_delete AFTER DELETE ON records BEGIN DELETE FROM conversation_titles WHERE record_id=OLD.id; END");
        }

        private static void createVersionTables(SQLiteDatabase database) {
            // Keeps one summary per meeting and language, and one research result per meeting and
            // fingerprint, each with the source_revision it was made from.
            database.execSQL("CREATE TABLE summary_versions(meeting_id TEXT NOT NULL,language TEXT NOT NULL,source_revision INTEGER NOT NULL,summary_json TEXT NOT NULL,PRIMARY KEY(meeting_id,language))");
            database.execSQL("CREATE TABLE research_results(meeting_id TEXT NOT NULL,fingerprint TEXT NOT NULL,language TEXT NOT NULL,source_revision INTEGER NOT NULL,result_json TEXT NOT NULL,PRIMARY KEY(meeting_id,fingerprint))");
            // Only entries with a meeting id revise a meeting record.
            database.execSQL("CREATE TRIGGER history_source_insert AFTER INSERT ON entries " +
                    "WHEN NEW.meeting_id IS NOT NULL BEGIN " + reviseMeeting("NEW.meeting_id") + " END");
            // This first form watches only original, language and participant;
            // createAnalysisTables replaces it with a wider one.
            database.execSQL("CREATE TRIGGER history_source_update AFTER UPDATE OF original, language, participant ON entries " +
                    "WHEN NEW.meeting_id IS NOT NULL AND " +
                    "(NEW.original<>OLD.original OR NEW.language<>OLD.language OR NEW.participant<>OLD.participant) BEGIN " +
                    reviseMeeting("NEW.meeting_id") + " END");
            database.execSQL("CREATE TRIGGER history_source_delete AFTER DELETE ON entries " +
                    "WHEN OLD.meeting_id IS NOT NULL BEGIN " + reviseMeeting("OLD.meeting_id") + " END");
        }

        // Trigger body that bumps the meeting's revision and resets its generated summary.
        private static String reviseMeeting(String meetingIdExpression) {
            // Matches the record with id "meeting:" plus the meeting id and clears its summary,
            // error and title; status stays when the meeting has not ended (ended_at is 0) or is
            // generating, otherwise it becomes pending.
            return "UPDATE records SET source_revision=source_revision+1,summary_json='',error=''," +
                    "title='AI对话记录',status=CASE WHEN ended_at=0 OR status='generating' THEN status ELSE 'pending' END " +
                    "WHERE id='meeting:'||" + meetingIdExpression + " AND kind='meeting';";
        }

        private static void createAnalysisTables(SQLiteDatabase database) {
            // session_id is the key and meeting_id is unique, so each session links to at most one
            // meeting and the reverse.
            database.execSQL("CREATE TABLE session_analyses(session_id TEXT PRIMARY KEY,meeting_id TEXT NOT NULL UNIQUE)");
            // Recreates history_source_update so that translation and complete changes also revise
            // the meeting, matching the conversation title triggers.
            database.execSQL("DROP TRIGGER history_source_update");
            database.execSQL("CREATE TRIGGER history_source_update AFTER UPDATE OF original,language,participant,translation,complete ON entries " +
                    "WHEN NEW.meeting_id IS NOT NULL AND " +
                    "(NEW.original<>OLD.original OR NEW.language<>OLD.language OR NEW.participant<>OLD.participant OR NEW.translation<>OLD.translation OR NEW.complete<>OLD.complete) BEGIN " +
                    reviseMeeting("NEW.meeting_id") + " END");
            // These fire for every entry change whatever its meeting id, updating the analysis
            // records linked to the entry's session.
            database.execSQL("CREATE TRIGGER history_analysis_insert AFTER INSERT ON entries BEGIN "
                    + reviseAnalysis("NEW.session_id") + " END");
            database.execSQL("CREATE TRIGGER history_analysis_update AFTER UPDATE OF original,language,participant,translation,complete ON entries " +
                    "WHEN NEW.original<>OLD.original OR NEW.language<>OLD.language OR NEW.participant<>OLD.participant OR " +
                    "NEW.translation<>OLD.translation OR NEW.complete<>OLD.complete BEGIN "
                    + reviseAnalysis("NEW.session_id") + " END");
            database.execSQL("CREATE TRIGGER history_analysis_delete AFTER DELETE ON entries BEGIN "
                    + reviseAnalysis("OLD.session_id") + " END");
        }

        // Trigger body that resets every analysis record linked to the session.
        private static String reviseAnalysis(String sessionIdExpression) {
            // Unlike reviseMeeting there is no ended_at check, so any analysis that is not
            // generating goes back to pending.
            return "UPDATE records SET source_revision=source_revision+1,summary_json='',error=''," +
                    "title='AI对话记录',status=CASE WHEN status='generating' THEN status ELSE 'pending' END " +
                    "WHERE kind='analysis' AND source_id IN (SELECT meeting_id FROM session_analyses WHERE session_id=" + sessionIdExpression + ");";
        }
    }

    /*
     * Defines the value types a conversation-history store hands out and uses inside itself:
     * transcript entries, meetings, paged detail and list views, media scopes, and restore and upload
     * page results. Most carriers wrap their lists and maps in unmodifiable views when built, so
     * callers can read them but not change them. ListReadContext holds one database handle plus caches
     * that fill as they are needed, so one listing pass reads each history's archive and the two
     * visibility tables on first need and then reuses them. Paging types pair a list with either a
     * numeric offset or a nextAfter key, plus a hasMore flag telling the caller whether to ask again.
     */

    /**
     * Nothing in this class ever clears its caches. It fits a single read pass over db; a context
     * kept longer would not see rows changed after they were first loaded.
     */
    private static final class ListReadContext {
        final SQLiteDatabase db;
        final Map<String, SummaryArchive> archives = new LinkedHashMap<>();
        Set<String> hiddenEntries;
        Set<String> hiddenHistories;

        ListReadContext(SQLiteDatabase db) {
            this.db = db;
        }

        /** Loads each history's latest archive once per context. */
        SummaryArchive archive(String historyId) throws Exception {
            // Checks containsKey rather than testing the value for null. That way a null from
            // latestArchive is cached too, and a history with no archive is not queried again.
            if (!archives.containsKey(historyId)) {
                archives.put(historyId, latestArchive(db, historyId));
            }
            return archives.get(historyId);
        }

        /** Reads the hidden entry and history ids on first use. */
        void visibility() {
            // hiddenEntries doubles as the loaded marker. Both sets are assigned before either
            // query runs, and every later call returns here at once.
            if (hiddenEntries != null) {
                return;
            }
            hiddenEntries = new LinkedHashSet<>();
            hiddenHistories = new LinkedHashSet<>();
            try (Cursor cursor = db.query("entry_visibility",
                    new String[]{"entry_id"}, null, null, null, null, null)) {
                while (cursor.moveToNext()) hiddenEntries.add(cursor.getString(0));
            }
            try (Cursor cursor = db.query("history_visibility",
                    new String[]{"history_id"}, null, null, null, null, null)) {
                while (cursor.moveToNext()) hiddenHistories.add(cursor.getString(0));
            }
        }

        /**
         * Drops an archive entry if its own id is hidden, or if its session is hidden under either
         * key form. For example, sessionId "s1" is hidden by a history_visibility row of
         * "session:s1" or of plain "s1". The visibility tables are loaded before the null check,
         * so even a null archive, which gives an empty list, triggers that first read.
         */
        List<Entry> visible(SummaryArchive archive) {
            visibility();
            ArrayList<Entry> result = new ArrayList<>();
            if (archive == null) return result;
            for (Entry e : archive.entries) {
                if (hiddenEntries.contains(e.id)) continue;
                if (hiddenHistories.contains("session:" + e.sessionId)
                        || hiddenHistories.contains(e.sessionId)) continue;
                result.add(e);
            }
            return result;
        }
    }

    public static final class MediaScope {
        public final String historyId;
        public final Map<String, Set<String>> entriesBySession;
        public final boolean hasSummary;
        public final boolean restrictAudio;
        public final long audioStartAt;
        public final long audioEndAt;

        /**
         * Shorthand for a scope with no audio restriction: restrictAudio is false and both audio
         * bounds are zero.
         */
        MediaScope(String historyId, Map<String, Set<String>> entriesBySession, boolean hasSummary) {
            this(historyId, entriesBySession, hasSummary, false, 0, 0);
        }

        MediaScope(String historyId, Map<String, Set<String>> entriesBySession, boolean hasSummary,
                   boolean restrictAudio, long audioStartAt, long audioEndAt) {
            this.historyId = historyId;
            // Copies deeply: each set goes into a fresh LinkedHashSet that keeps its order and is
            // then made read-only. Later edits to the caller's map or sets therefore cannot reach
            // this scope. A null set value would make the LinkedHashSet constructor throw.
            LinkedHashMap<String, Set<String>> copy = new LinkedHashMap<>();
            for (Map.Entry<String, Set<String>> e : entriesBySession.entrySet()) {
                LinkedHashSet<String> ids = new LinkedHashSet<>(e.getValue());
                copy.put(e.getKey(), Collections.unmodifiableSet(ids));
            }
            this.entriesBySession = Collections.unmodifiableMap(copy);
            this.hasSummary = hasSummary;
            this.restrictAudio = restrictAudio;
            this.audioStartAt = audioStartAt;
            this.audioEndAt = audioEndAt;
        }
    }
}
