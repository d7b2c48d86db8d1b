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
}
