/*
 * Keeps a per-owner local copy of assistant conversation history as one versioned JSON snapshot in
 * app-private storage. Public calls build Operation objects, and submit queues them under gate.
 * One drain task per store runs them in order on the shared IO thread: it reads, normalizes or
 * merges the snapshot, writes it back through Disk, and posts the result or an error key to the
 * Callback through Dispatch. Every snapshot, whether loaded, cleared, saved, merged or restored,
 * passes through normalize, which checks each record and turn field by field and caps counts and
 * serialized size. A newer save replaces a queued trailing save, and close only stops new
 * submissions.
 */
package com.shop.fasttranslate;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

final class AssistantConversationStore implements AutoCloseable {

    static final int VERSION = 1;
    /**
     * MAX_RECORDS and MAX_TURNS cap the kept records and context turns, and MAX_TEXT caps a
     * record's text in code points. MAX_BYTES caps both the file read from disk and the UTF-8 size
     * of a snapshot about to be written.
     */
    static final int MAX_RECORDS = 96, MAX_TURNS = 3, MAX_TEXT = 32 * 1024, MAX_BYTES = 4 * 1024 * 1024;
    /**
     * Limit on pending operations per store; the operation being run has already left the queue
     * and does not count.
     */
    private static final int MAX_QUEUED = 16;

    /**
     * Both methods are reached only through dispatch.post, never called directly on the worker
     * thread; onError gets a short key such as store_busy or save_failed and does nothing unless
     * overridden.
     */
    interface Callback { void onLoaded(JSONObject snapshot); default void onError(String safeKey) {} }
    interface Dispatch { void post(Runnable task); }
    /**
     * A read that returns null or an empty array is treated by readSnapshot as an empty snapshot.
     */
    interface Disk { byte[] read() throws Exception; void write(byte[] bytes) throws Exception; void clear() throws Exception; }

    /**
     * Static, so every store instance shares this one daemon thread; a drain task of one store
     * runs to the end of its queue before another store's drain task starts.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "assistant-local-history"); t.setDaemon(true); return t;
    });

    /**
     * Whitelists checked by record, file and part; the empty string in FORMATS and ACTIONS lets a
     * file carry no format or action.
     */
    private static final Set<String> KINDS = new HashSet<>(Arrays.asList(
        "text", "file", "part", "notice"));
    private static final Set<String> FORMATS = new HashSet<>(Arrays.asList(
        "", "image", "pdf", "doc", "docx", "ppt", "pptx", "xls", "xlsx",
        "txt", "md", "csv", "json"));
    private static final Set<String> ACTIONS = new HashSet<>(Arrays.asList(
        "", "translate", "summarize", "keypoints", "custom"));
    private static final Set<String> SOURCES = new HashSet<>(Arrays.asList(
        "zh", "ru", "mixed", "other", "none"));
    private static final Set<String> TARGETS = new HashSet<>(Arrays.asList(
        "zh", "ru", "mixed", "none"));

    private final Disk disk;
    private final ExecutorService worker;
    private final Dispatch dispatch;
    /**
     * gate guards queue, running and closed; running stays true while a drain task is scheduled or
     * active, so submit schedules at most one at a time.
     */
    private final Object gate = new Object();
    private final ArrayDeque<Operation> queue = new ArrayDeque<>();
    private boolean running;
    private boolean closed;

    /**
     * Prefers the application context, falling back to the given one when that is null, and names
     * the file from a hash of ownerKey; callbacks are posted to the main thread.
     */
    AssistantConversationStore(Context context, String ownerKey) {
        this(new PrivateDisk(context.getApplicationContext() != null
            ? context.getApplicationContext() : context, fileName(ownerKey)), mainDispatch());
    }

    /**
     * Rejects a missing disk or dispatch up front; the worker is always the shared IO executor.
     */
    AssistantConversationStore(Disk disk, Dispatch dispatch) {
        if (disk == null || dispatch == null) throw new IllegalArgumentException("Missing local storage");
        this.disk = disk;
        this.dispatch = dispatch;
        this.worker = IO;
    }

    private static Dispatch mainDispatch() {
        Handler handler = new Handler(Looper.getMainLooper());
        return handler::post;
    }

    /**
     * The key must be non-blank and at most 512 chars. Its SHA-256 digest as 64 lowercase hex
     * digits forms the name, so the key itself never appears in the file name.
     */
    static String fileName(String ownerKey) {
        if (ownerKey == null || ownerKey.trim().isEmpty() || ownerKey.length() > 512) throw new IllegalArgumentException("Invalid storage namespace");
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(ownerKey.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            // value & 0xff turns the signed byte into 0..255 so %02x gives exactly two digits,
            // e.g. byte -1 becomes ff.
            for (byte value : digest) hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            return "assistant-conversation-" + hex + ".json";
        } catch (Exception e) {
            throw new IllegalStateException("Storage hash unavailable");
        }
    }

    /**
     * load and clear carry no data; both deliver a snapshot to onLoaded, and for clear it is the
     * empty one.
     */
    void load(Callback callback) { submit(new Operation("load", null, null, "", callback)); }
    void clear(Callback callback) { submit(new Operation("clear", null, null, "", callback)); }
    /**
     * Merges cloud entries into local records while keeping local turns and scope, and drops
     * hidden ids and conversations; see mergeRestored.
     */
    void restoreCloud(JSONArray entries, JSONArray hiddenConversations,
                      JSONArray hiddenEntries, Callback callback) {
        submit(new Operation("restore", entries, null, "", callback, false,
            hiddenConversations, hiddenEntries));
    }
    /**
     * A plain save replaces the stored snapshot with the normalized arguments without reading the
     * file; an empty scope means no turns are kept.
     */
    void save(JSONArray records, JSONArray turns) { save(records, turns, ""); }
    void save(JSONArray records, JSONArray turns, String contextScope) {
        save(records, turns, contextScope, null);
    }
    void save(JSONArray records, JSONArray turns, String contextScope, Callback result) {
        submit(new Operation("save", records, turns, contextScope, result));
    }
    /**
     * The merge runs against what is on disk when the operation executes, not when it is
     * submitted; replaceTurns lets empty incoming turns keep the local ones, see merge.
     */
    void saveMerged(JSONArray cloudRecords, JSONArray localTurns,
                    String contextScope, boolean replaceTurns, Callback result) {
        submit(new Operation("merge", cloudRecords, localTurns, contextScope, result,
            replaceTurns));
    }

    /**
     * If the newest queued operation is also a save, it is removed in favour of this one and its
     * callback gets superseded. A save queued behind a load, merge or restore is left alone. The
     * removal happens before the size check, so a save into a full queue that ends in a save still
     * fits.
     */
    private void submit(Operation operation) {
        Operation replaced;
        String rejection;
        synchronized (gate) {
            if (closed) {
                replaced = null;
                rejection = "store_closed";
            } else {
                replaced = "save".equals(operation.type)
                    && !queue.isEmpty()
                    && "save".equals(queue.peekLast().type)
                    ? queue.removeLast() : null;
                if (queue.size() >= MAX_QUEUED) {
                    rejection = "store_busy";
                } else {
                    rejection = null;
                    queue.addLast(operation);
                    if (!running) { running = true; worker.execute(this::drain); }
                }
            }
        }
        // Callbacks are posted after leaving gate, so no client callback is dispatched while the
        // lock is held.
        if (replaced != null) failure(replaced.callback, "superseded");
        if (rejection != null) failure(operation.callback, rejection);
    }

    /**
     * Takes one operation at a time under gate and runs it outside the lock, so disk work never
     * blocks submit. Finding the queue empty and clearing running happen in one locked step. A
     * concurrent submit therefore either sees running true and its operation is picked up by this
     * loop, or sees it false and starts a new drain.
     */
    private void drain() {
        while (true) {
            Operation operation;
            synchronized (gate) {
                operation = queue.pollFirst();
                if (operation == null) { running = false; return; }
            }
            try {
                JSONObject result;
                if ("load".equals(operation.type)) result = readSnapshot();
                else if ("clear".equals(operation.type)) { disk.clear(); result = empty(); }
                else {
                    // Restore and merge read the current file first, so a read failure aborts the
                    // operation and nothing is written.
                    if ("restore".equals(operation.type)) {
                        result = mergeRestored(readSnapshot(), operation.records,
                            operation.hiddenConversations, operation.hiddenEntries);
                    } else if ("merge".equals(operation.type)) {
                        result = merge(readSnapshot(), operation.records,
                            operation.turns, operation.scope, operation.preserve);
                    }
                    else result = normalize(operation.records, operation.turns, operation.scope);
                    byte[] bytes = result.toString().getBytes(StandardCharsets.UTF_8);
                    // Oversized output fails the operation before disk.write, so the old file
                    // stays in place.
                    if (bytes.length > MAX_BYTES) throw new IOException("size");
                    disk.write(bytes);
                }
                loaded(operation.callback, result);
            } catch (Exception ignored) {
                failure(operation.callback, "save".equals(operation.type)
                        || "merge".equals(operation.type)
                    ? "save_failed" : "clear".equals(operation.type)
                    ? "clear_failed" : "load_failed");
            }
        }
    }

    /**
     * Rejects rather than repairs: invalid UTF-8, anything other than a single JSON object, or a
     * version that is not the integer 1 all throw, so load fails instead of returning partial
     * data. A valid file is normalized again, so the same limits apply to whatever the file holds.
     */
    private JSONObject readSnapshot() throws Exception {
        byte[] bytes = disk.read();
        if (bytes == null || bytes.length == 0) return empty();
        if (bytes.length > MAX_BYTES) throw new IOException("size");
        String raw = StandardCharsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes)).toString();
        JSONTokener tokener = new JSONTokener(raw);
        Object value = tokener.nextValue();
        // nextClean returns 0 only at the end of input, so trailing text such as a second object
        // fails.
        if (!(value instanceof JSONObject) || tokener.nextClean() != 0) {
            throw new IOException("json");
        }
        JSONObject snapshot = (JSONObject) value;
        // Only an integer-typed 1 passes; a value such as 1.0 or "1" is rejected by the instanceof
        // check.
        if (!(snapshot.opt("version") instanceof Integer)
            || snapshot.getInt("version") != VERSION) throw new IOException("version");
        return normalize(snapshot.optJSONArray("records"), snapshot.optJSONArray("turns"),
            snapshot.optString("contextScope", ""));
    }

    private void loaded(Callback callback, JSONObject snapshot) {
        if (callback != null) dispatch.post(() -> callback.onLoaded(snapshot));
    }

    private void failure(Callback callback, String key) {
        if (callback != null) dispatch.post(() -> callback.onError(key));
    }

    /**
     * Only stops new submissions, which then get store_closed; operations already queued still run
     * and deliver their callbacks, and the shared IO thread keeps running.
     */
    @Override public void close() { synchronized (gate) { closed = true; } }

    /**
     * Version 1, empty scope, no records and no turns.
     */
    static JSONObject empty() { return normalize(new JSONArray(), new JSONArray(), ""); }

    /**
     * Normalizes both sides, then keys records by id with local first and incoming second. An id
     * present in both keeps its local position but takes the incoming record, and new incoming ids
     * are appended. For example, local [a,b] and incoming [b',c] give [a,b',c], which the final
     * normalize trims to the newest 96.
     */
    static JSONObject merge(JSONObject current, JSONArray incomingRecords,
                            JSONArray incomingTurns, String scope,
                            boolean replaceTurns) {
        try {
            JSONObject incoming = normalize(incomingRecords, incomingTurns, scope);
            JSONObject local = normalize(current.optJSONArray("records"),
                current.optJSONArray("turns"), current.optString("contextScope", ""));
            LinkedHashMap<String, JSONObject> identity = new LinkedHashMap<>();
            for (JSONArray records : new JSONArray[] { local.getJSONArray("records"),
                    incoming.getJSONArray("records") }) {
                for (int i = 0; i < records.length(); i++) {
                    JSONObject record = records.getJSONObject(i);
                    identity.put(record.getString("id"), record);
                }
            }
            JSONArray records = new JSONArray();
            for (JSONObject record : identity.values()) records.put(record);
            String cloudScope = incoming.getString("contextScope");
            String localScope = local.getString("contextScope");
            // turnsEmpty and blankScope look at the raw arguments, while cloudScope is the
            // normalized value, which is empty both for a blank scope and for a malformed one.
            boolean turnsEmpty = incomingTurns == null || incomingTurns.length() == 0;
            boolean blankScope = scope == null || scope.isEmpty();
            boolean cloudScopeValid = blankScope || scope.matches("[a-f0-9]{64}");
            // Local turns survive only when the caller asks for it, sends no turns, sends a blank
            // or well-formed scope, and that scope is blank or equals the local one. E.g.
            // replaceTurns true, no turns and a blank scope keep the local turns and local scope.
            // Any sent turn, or a different valid scope, takes the incoming side even if its turns
            // are empty.
            boolean useLocalTurns = replaceTurns
                && turnsEmpty
                && cloudScopeValid
                && (cloudScope.isEmpty() || cloudScope.equals(localScope));
            JSONArray turns = useLocalTurns
                ? local.getJSONArray("turns") : incoming.getJSONArray("turns");
            String contextScope = useLocalTurns ? localScope : cloudScope;
            return normalize(records, turns, contextScope);
        } catch (Exception e) {
            throw new IllegalStateException("Invalid local merge");
        }
    }

    /**
     * Cloud records go in first and local ones second, so a shared id keeps the cloud position but
     * takes the local content. When the cloud copy has cloudConversationId, the local copy is
     * rewritten to carry the cloud's conversation id, revision and createdAt. Entries whose id is
     * in hiddenEntries, or whose cloudConversationId is in hiddenConversations, are dropped from
     * both sides. Turns and scope always come from the local snapshot.
     */
    static JSONObject mergeRestored(JSONObject current, JSONArray cloudRecords,
                                    JSONArray hiddenConversations,
                                    JSONArray hiddenEntries) {
        try {
            JSONObject local = normalize(current.optJSONArray("records"),
                current.optJSONArray("turns"), current.optString("contextScope", ""));
            JSONObject cloud = normalize(cloudRecords, new JSONArray(), "");
            HashSet<String> hiddenConversationSet = new HashSet<>();
            HashSet<String> hiddenEntrySet = new HashSet<>();
            for (JSONArray hidden : new JSONArray[] { hiddenConversations, hiddenEntries }) {
                // Either list with more than 2048 entries fails the whole restore before anything
                // is merged.
                if (hidden != null && hidden.length() > 2_048) {
                    throw new IllegalArgumentException("visibility");
                }
            }
            if (hiddenConversations != null) {
                for (int i = 0; i < hiddenConversations.length(); ++i) {
                    hiddenConversationSet.add(hiddenConversations.getString(i));
                }
            }
            if (hiddenEntries != null) {
                for (int i = 0; i < hiddenEntries.length(); ++i) {
                    hiddenEntrySet.add(hiddenEntries.getString(i));
                }
            }
            LinkedHashMap<String, JSONObject> identity = new LinkedHashMap<>();
            for (JSONArray records : new JSONArray[] { cloud.getJSONArray("records"),
                    local.getJSONArray("records") }) {
                for (int i = 0; i < records.length(); ++i) {
                    JSONObject entry = records.getJSONObject(i);
                    String id = entry.getString("id");
                    String conversation = entry.optString("cloudConversationId", "");
                    if (hiddenEntrySet.contains(id)
                        || hiddenConversationSet.contains(conversation)) continue;
                    JSONObject previous = identity.get(id);
                    if (previous != null && previous.has("cloudConversationId")) {
                        // Copied before editing, so the normalized input record itself is not
                        // changed.
                        entry = new JSONObject(entry.toString());
                        entry.put("cloudConversationId",
                                previous.getString("cloudConversationId"))
                            .put("cloudRevision", previous.optInt("cloudRevision", 1))
                            .put("createdAt", previous.optLong("createdAt", 0L));
                    }
                    identity.put(id, entry);
                }
            }
            ArrayList<JSONObject> ordered = new ArrayList<>(identity.values());
            // Sorted by createdAt ascending; Collections.sort is stable, so records with equal or
            // missing (0) times keep their map order, and the final normalize keeps the newest 96
            // from the end.
            Collections.sort(ordered, (left, right) -> Long.compare(
                left.optLong("createdAt", 0L), right.optLong("createdAt", 0L)));
            JSONArray records = new JSONArray();
            for (JSONObject entry : ordered) records.put(entry);
            return normalize(records, local.getJSONArray("turns"),
                local.getString("contextScope"));
        } catch (Exception e) {
            throw new IllegalStateException("Invalid restored conversation");
        }
    }

    /**
     * Rebuilds a snapshot from arbitrary input. Turns are kept only with a scope of 64 lowercase
     * hex digits, and of the last 32 turn entries the newest three valid ones are kept in their
     * original order. Records are scanned newest-first over at most the last 4096 entries, and the
     * first valid record for each id wins. The scan stops at 96 records or when the next record
     * would push the serialized size past MAX_BYTES. Any unexpected exception becomes
     * IllegalStateException.
     */
    static JSONObject normalize(JSONArray inputRecords, JSONArray inputTurns, String inputScope) {
        try {
            final String scope = inputScope != null && inputScope.matches("[a-f0-9]{64}")
                ? inputScope : "";
            JSONArray turns = new JSONArray();
            ArrayList<JSONObject> selectedTurns = new ArrayList<>();
            if (!scope.isEmpty() && inputTurns != null) {
                // Example: with a valid scope, 40 turns are read from index 39 down to 8, stopping
                // once three have passed the checks.
                for (int i = inputTurns.length() - 1;
                        i >= Math.max(0, inputTurns.length() - 32);
                        --i) {
                    if (selectedTurns.size() >= MAX_TURNS) break;
                    JSONObject turn = inputTurns.optJSONObject(i);
                    if (turn == null) continue;
                    String question = string(turn, "question");
                    String reply = string(turn, "reply");
                    // The question may have at most 280 and the reply at most 450 code points, and
                    // neither may be blank or flagged by AssistantChatClient.hasPrivateText. The
                    // pair also must not be matched by AssistantAttachmentIntent.isLegacyFileTurn
                    // against the input records.
                    if (validText(question, 280) && validText(reply, 450)
                        && !question.trim().isEmpty() && !reply.trim().isEmpty()
                        && !AssistantChatClient.hasPrivateText(question)
                        && !AssistantChatClient.hasPrivateText(reply)
                        && !AssistantAttachmentIntent.isLegacyFileTurn(
                            inputRecords, question, reply)) {
                        selectedTurns.add(new JSONObject().put("question", question).put("reply", reply));
                    }
                }
            }
            Collections.reverse(selectedTurns);
            for (JSONObject turn : selectedTurns) turns.put(turn);
            JSONObject snapshot = new JSONObject().put("version", VERSION)
                .put("contextScope", scope)
                .put("records", new JSONArray()).put("turns", turns);
            // The budget starts from the skeleton with an empty records array. Each record then
            // adds its own size plus one comma after the first, tracking how the filled array will
            // serialize.
            int bytes = snapshot.toString().getBytes(StandardCharsets.UTF_8).length;
            ArrayList<JSONObject> selected = new ArrayList<>();
            HashSet<String> identities = new HashSet<>();
            if (inputRecords != null) {
                for (int i = inputRecords.length() - 1;
                        i >= Math.max(0, inputRecords.length() - 4096);
                        --i) {
                    if (selected.size() >= MAX_RECORDS) break;
                    JSONObject candidate = record(inputRecords.optJSONObject(i));
                    // The scan runs from the end, so a repeated id here is an older copy and is
                    // skipped.
                    if (candidate == null || !identities.add(candidate.getString("id"))) continue;
                    int delta = candidate.toString().getBytes(StandardCharsets.UTF_8).length
                        + (selected.isEmpty() ? 0 : 1);
                    // A record that does not fit ends the scan instead of being skipped, so older,
                    // smaller records never fill the space and the kept set is a contiguous newest
                    // run of valid records.
                    if (bytes + delta > MAX_BYTES) break;
                    bytes += delta;
                    selected.add(candidate);
                }
            }
            // Both lists were built newest-first and are reversed to oldest-first before being
            // stored.
            Collections.reverse(selected);
            JSONArray records = new JSONArray();
            for (JSONObject candidate : selected) records.put(candidate);
            snapshot.put("records", records);
            return snapshot;
        } catch (Exception e) {
            throw new IllegalStateException("Invalid local conversation snapshot");
        }
    }

    /**
     * Returns a copy that holds only known fields, or null to drop the record; any exception also
     * drops it.
     */
    private static JSONObject record(JSONObject input) {
        if (input == null) return null;
        try {
            String id = string(input, "id");
            String kind = string(input, "kind");
            String text = string(input, "text");
            // user must be a real Boolean; a string such as "true" drops the record.
            if (id == null || !id.matches("[A-Za-z0-9._:-]{1,160}")
                || !(input.opt("user") instanceof Boolean)) return null;
            // These kinds are stored as notice rather than rejected.
            if (Arrays.asList("actions", "controls", "confirm").contains(kind)) kind = "notice";
            if (!KINDS.contains(kind) || !validText(text, MAX_TEXT)) return null;
            // Records tied to a cloud conversation id of c_ plus 64 hex digits are checked with
            // hasCredentialText, and others with hasPrivateText; only kind text is checked this
            // way.
            boolean cloudBacked = input.optString("cloudConversationId", "")
                .matches("c_[a-f0-9]{64}");
            if ("text".equals(kind)
                && (cloudBacked
                    ? AssistantChatClient.hasCredentialText(text)
                    : AssistantChatClient.hasPrivateText(text))) return null;
            JSONObject file = file(input.optJSONObject("file"));
            // Blank text is allowed only for a file record that carries a valid file.
            if (text.trim().isEmpty() && !("file".equals(kind) && file != null)) return null;
            JSONObject result = new JSONObject().put("id", id).put("user", input.getBoolean("user"))
                .put("kind", kind).put("text", text)
                .put("createdAt", validAt(input.opt("createdAt")))
                .put("sources", sources(input.optJSONArray("sources")));
            if (file != null) result.put("file", file);
            // A cloudRevision that is missing, not an integer, or outside 1..Integer.MAX_VALUE
            // becomes 1, because number returns its minimum of 1.
            if (cloudBacked) {
                result.put("cloudConversationId", input.getString("cloudConversationId"))
                    .put("cloudRevision", Math.max(1, number(input,
                        "cloudRevision", 1, Integer.MAX_VALUE)))
                    .put("createdAt", validAt(input.opt("createdAt")));
            }
            JSONObject part = part(input.optJSONObject("part"));
            if (part != null) result.put("part", part);
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads only the first 12 entries. Each must have a title of at most 160 and a url of at most
     * 2048 code points, and must decode to exactly one source through
     * AssistantChatClient.decodeSources. Duplicates by decoded url are dropped, an entry that
     * throws is skipped without affecting the rest, and the output holds only title and url.
     */
    private static JSONArray sources(JSONArray input) {
        JSONArray result = new JSONArray();
        HashSet<String> seen = new HashSet<>();
        if (input == null) return result;
        for (int i = 0; i < Math.min(input.length(), 12); ++i) {
            try {
                JSONObject source = input.getJSONObject(i);
                if (!validText(string(source, "title"), 160)
                    || !validText(string(source, "url"), 2_048)) continue;
                List<AssistantChatClient.Source> decoded = AssistantChatClient.decodeSources(new JSONObject()
                    .put("sources", new JSONArray().put(source)));
                if (decoded.size() == 1 && seen.add(decoded.get(0).url)) {
                    result.put(new JSONObject()
                        .put("title", decoded.get(0).title)
                        .put("url", decoded.get(0).url));
                }
            } catch (Exception ignored) {
            }
        }
        return result;
    }

    /**
     * A bad name, format or action drops only the file. The record survives unless it then has
     * blank text.
     */
    private static JSONObject file(JSONObject input) throws Exception {
        if (input == null) return null;
        String name = string(input, "name");
        String format = string(input, "format");
        String action = string(input, "action");
        if (!validText(name, 120) || name.trim().isEmpty()
            || name.matches("(?s).*[\\p{Cc}].*") || !FORMATS.contains(format)
            || !ACTIONS.contains(action)) return null;
        // Counts must be integers in 0..32 or they become 0, and done is then capped at total.
        // E.g. total 5 and done 7 give done 5, and a stated complete stays complete. Total 40
        // becomes 0, so the state is interrupted. Any state other than a consistent complete is
        // stored as interrupted.
        int total = number(input, "total", 0, 32);
        int done = Math.min(total, number(input, "done", 0, 32));
        String state = "complete".equals(string(input, "state")) && total > 0 && done == total
            ? "complete" : "interrupted";
        JSONObject result = new JSONObject().put("name", name).put("format", format)
            .put("action", action).put("state", state).put("total", total).put("done", done);
        // Cloud ids are kept only as a pair, and only when both are well-formed.
        if (input.optString("cloudConversationId", "")
                .matches("c_[a-f0-9]{64}")
            && input.optString("cloudEventId", "")
                .matches("[A-Za-z0-9._:-]{1,160}")) {
            result.put("cloudConversationId", input.getString("cloudConversationId"))
                .put("cloudEventId", input.getString("cloudEventId"));
        }
        return result;
    }

    /**
     * label must have at most 160 code points, source and target must be in the whitelists, and
     * hasText must be a real Boolean; index and total outside 0..32 become 0.
     */
    private static JSONObject part(JSONObject input) throws Exception {
        if (input == null) return null;
        String label = string(input, "label");
        String source = string(input, "source");
        String target = string(input, "target");
        if (!validText(label, 160) || !SOURCES.contains(source) || !TARGETS.contains(target)
            || !(input.opt("hasText") instanceof Boolean)) return null;
        return new JSONObject().put("label", label).put("source", source).put("target", target)
            .put("hasText", input.getBoolean("hasText"))
            .put("index", number(input, "index", 0, 32))
            .put("total", number(input, "total", 0, 32));
    }

    /**
     * Only integer types are accepted; a double such as 1.5, a string, or any value outside the
     * range becomes 0.
     */
    private static long validAt(Object value) {
        if (!(value instanceof Long) && !(value instanceof Integer)) return 0L;
        long result = ((Number) value).longValue();
        return result >= 0L && result <= 8_640_000_000_000_000L ? result : 0L;
    }

    /**
     * Out-of-range values return min rather than being clamped, e.g. with 0..32 both -3 and 40
     * give 0. The range check runs on the long before the cast, so large Long values cannot wrap.
     */
    private static int number(JSONObject input, String name, int min, int max) {
        Object value = input.opt(name);
        if (!(value instanceof Integer) && !(value instanceof Long)) return min;
        long result = ((Number) value).longValue();
        return (int) (result < min || result > max ? min : result);
    }

    /**
     * Returns null for anything that is not a JSON string, so numbers and booleans are not coerced
     * and then fail validText.
     */
    private static String string(JSONObject input, String name) {
        Object value = input.opt(name);
        return value instanceof String ? (String) value : null;
    }

    private static boolean validText(String value, int max) {
        if (value == null || value.codePointCount(0, value.length()) > max) return false;
        if (value.matches("(?s).*[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F\\x7F].*")) return false;
        for (int i = 0; i < value.length(); ++i) {
            char unit = value.charAt(i);
            if (!Character.isSurrogate(unit)) {
                continue;
            }
            if (!Character.isHighSurrogate(unit)
                || i + 1 >= value.length()
                || !Character.isLowSurrogate(value.charAt(i + 1))) {
                return false;
            }
            i++;
        }
        return true;
    }

    /**
     * One queued request; preserve carries replaceTurns for merge, and the hidden lists are used
     * only by restore.
     */
    private static final class Operation {
        final String type;
        final JSONArray records;
        final JSONArray turns;
        final String scope;
        final Callback callback;
        final boolean preserve;
        final JSONArray hiddenConversations;
        final JSONArray hiddenEntries;

        Operation(String type, JSONArray records, JSONArray turns, String scope, Callback callback) {
            this(type, records, turns, scope, callback, false);
        }

        Operation(String type, JSONArray records, JSONArray turns, String scope,
                  Callback callback, boolean preserve) {
            this(type, records, turns, scope, callback, preserve, null, null);
        }

        Operation(String type, JSONArray records, JSONArray turns, String scope,
                  Callback callback, boolean preserve, JSONArray hiddenConversations,
                  JSONArray hiddenEntries) {
            this.type = type;
            this.records = records;
            this.turns = turns;
            this.scope = scope;
            this.callback = callback;
            this.preserve = preserve;
            this.hiddenConversations = hiddenConversations;
            this.hiddenEntries = hiddenEntries;
        }
    }

    /**
     * Disk backed by an AtomicFile in the app files directory; the AtomicFile is created lazily on
     * first use.
     */
    private static final class PrivateDisk implements Disk {
        private final Context context;
        private final String name;
        private AtomicFile file;

        PrivateDisk(Context context, String name) { this.context = context; this.name = name; }

        private AtomicFile atomic() {
            if (file == null) file = new AtomicFile(new File(context.getFilesDir(), name));
            return file;
        }

        /**
         * A missing file returns null, which readSnapshot treats as empty; content above MAX_BYTES
         * throws during reading, before it is fully buffered.
         */
        @Override public byte[] read() throws Exception {
            try (InputStream input = atomic().openRead();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[16 * 1024];
                while (true) {
                    int count = input.read(buffer);
                    if (count == -1) return output.toByteArray();
                    if (output.size() + count > MAX_BYTES) throw new IOException("size");
                    output.write(buffer, 0, count);
                }
            } catch (FileNotFoundException missing) {
                return null;
            }
        }

        @Override public void write(byte[] bytes) throws Exception {
            AtomicFile target = atomic();
            File primary = target.getBaseFile();
            File backup = new File(primary.getPath() + ".bak");
            if (!primary.exists() && !backup.exists()) {
                // Create the file in private mode before the first atomic write.
                FileOutputStream created = context.openFileOutput(name, Context.MODE_PRIVATE);
                if (created != null) created.close();
            }
            // The data is synced to storage before finishWrite commits it. On any failure,
            // failWrite discards the partial write and the error is rethrown, so drain reports
            // save_failed.
            FileOutputStream output = null;
            try {
                output = target.startWrite();
                output.write(bytes);
                output.getFD().sync();
                target.finishWrite(output);
            } catch (Throwable error) {
                if (output != null) target.failWrite(output);
                throw error;
            }
        }

        /**
         * After AtomicFile.delete, any leftover base, .bak or .new file is removed; one that
         * cannot be deleted throws, which drain reports as clear_failed.
         */
        @Override public void clear() throws Exception {
            AtomicFile target = atomic();
            target.delete();
            File primary = target.getBaseFile();
            File backup = new File(primary.getPath() + ".bak");
            File journal = new File(primary.getPath() + ".new");
            for (File next : new File[] { primary, backup, journal }) {
                if (next.exists() && !next.delete()) throw new IOException("clear");
            }
        }
    }
}
