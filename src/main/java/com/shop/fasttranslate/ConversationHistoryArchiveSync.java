/*
 * Uploads locally pending conversation history to a cloud account in one sequential run per kick.
 * A run sends entry events in size-capped batches, then metadata items, group hides and groups one
 * at a time, and finally group member rows in batches. Each phase pages through the store with an
 * after-cursor until the page has no more, then starts the next phase. Steps chain through
 * callbacks, and HTTP results from OkHttp threads are posted to the main looper before they touch
 * state, with a single call tracked as active. Rejected items are skipped or split in halves and
 * mark the run as waiting, while transport, parse or store failures end it through finish, which
 * reports state, may request a restore, and schedules the next attempt.
 */
package com.shop.fasttranslate;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Once close runs, an instance cannot be used again: closed is never cleared, every step checks
 * it, and the client's dispatcher executor is shut down.
 */
final class ConversationHistoryArchiveSync implements AutoCloseable {
    /**
     * Hooks raised during a run. Each has an empty default, so a caller overrides only the ones it
     * needs.
     */
    interface Listener {
        /**
         * Raised from finish when the run changed the store through an acknowledgement or a
         * conflict import, that is, when dirty was set.
         */
        default void changed() {
        }

        /**
         * Gets (true, false) when a run starts and (false, waiting) when it ends. Waiting is true
         * if any item was deferred, rejected or conflicting, or if the run failed.
         */
        default void state(boolean running, boolean waiting) {
        }

        /**
         * Raised when a run hit a 410, an entry acknowledgement conflict or a missing member
         * group. kick then does nothing until setReady is called again, because ready is cleared.
         */
        default void restoreRequired() {
        }

        /**
         * Receives capped error events from diagnostic and uncapped inventory snapshots from
         * inventory.
         */
        default void diagnostic(JSONObject details) {
        }
    }

    /**
     * Continuation for a reply whose body parsed as JSON. It runs on the main looper after active
     * is cleared, and it also gets non-200 statuses, so each phase decides whether to skip,
     * resolve or fail.
     */
    private interface Received {
        void ready(int status, JSONObject response);
    }

    /**
     * Posts work and delayed retries to the main looper. setReady and kick re-post themselves here
     * from other threads, and HTTP callbacks hop here before they touch any field.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ConversationHistoryStore store;
    private final Listener listener;
    private final String base;
    /**
     * Built once from the configured token and sent on every request.
     */
    private final String authorization;
    /**
     * Optional per-user token sent as X-App-User-Token. When it is null or empty, the header is
     * left out.
     */
    private final String identity;
    /**
     * When this is false, kick returns before starting a run, so this instance never uploads.
     */
    private final boolean authenticated;
    /**
     * Timeouts are 5 s to connect, 12 s between reads and 20 s for the whole call. Redirects and
     * automatic retries are off, so any failure reaches onFailure and ends the run instead of
     * being retried silently.
     */
    private final OkHttpClient http = new OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(12, TimeUnit.SECONDS)
            .callTimeout(20, TimeUnit.SECONDS)
            .followRedirects(false)
            .followSslRedirects(false)
            .retryOnConnectionFailure(false)
            .build();
    /**
     * Kept in a field because removeCallbacks matches the Runnable by identity. A new this::kick
     * at each call might not cancel an earlier postDelayed.
     */
    private final Runnable retry = this::kick;
    /**
     * Set only by close. Steps and store callbacks check it and stop, and post refuses to send
     * once it is set.
     */
    private boolean closed;
    /**
     * Set by setReady and cleared by finish when a restore is required. kick does nothing while it
     * is false.
     */
    private boolean ready;
    /**
     * True from kick until finish. A kick during a run only sets again, which finish turns into an
     * immediate new run only after a success.
     */
    private boolean running;
    /**
     * Marks that something in this run could not be completed: a rejected or blocked item, a
     * conflict, a waiting archive, or a failed run. It selects the shorter retry delay.
     */
    private boolean waiting;
    private boolean again;
    /**
     * Set when an acknowledgement or conflict import changed the store. finish reports it through
     * changed and then clears it.
     */
    private boolean dirty;
    /**
     * Makes finish clear ready and raise restoreRequired instead of re-running. It is reset at the
     * start of each run.
     */
    private boolean restoreAfterInventory;
    /**
     * The call whose reply is still expected. Replies from any other call, such as a cancelled
     * one, are dropped by comparing against this field.
     */
    private Call active;
    /**
     * Phase label stamped on diagnostics and inventories. kick sets it to entries and each scan
     * sets its own label; finish leaves it as it was.
     */
    private String phase = "idle";
    /**
     * Per-run counter, reset in kick, that caps stored and forwarded diagnostic events at 24.
     */
    private int diagnosticCount;
    /**
     * Per-run count of batch halvings, shared by entry and member batches. Once it passes 32, the
     * rest of a rejected batch is skipped instead of split further.
     */
    private int isolationSplits;

    ConversationHistoryArchiveSync(
            CloudEndpointConfig config,
            ConversationHistoryStore store,
            Listener listener) {
        this.store = store;
        this.listener = listener;
        base = config.baseUrl;
        authorization = "Bearer " + config.token;
        identity = CloudEndpointConfig.accountUserToken(
                base + "/v1/account/events",
                authorization);
        // A run is allowed with either a social session or a non-empty user token. Without both,
        // kick never starts anything.
        authenticated = config.socialSession()
                || (identity != null && !identity.isEmpty());
    }

    /**
     * Enables uploads and starts a run at once. After a restore-required finish, this is the only
     * call that re-enables kick.
     */
    void setReady() {
        // Re-posts itself to the main looper, so the flags are only changed from there.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post(this::setReady);
            return;
        }
        if (closed) {
            return;
        }
        ready = true;
        kick();
    }

    /**
     * Starts a run with a clean per-run state, or, if a run is already going, marks that another
     * one is wanted once it succeeds.
     */
    void kick() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post(this::kick);
            return;
        }
        // A kick blocked by close, readiness or credentials is dropped and nothing is queued. A
        // later setReady or a timed retry has to start the run.
        if (closed || !ready || !authenticated) {
            return;
        }
        if (running) {
            // Only one run at a time, because the upload chain shares offsets, counters and the
            // active call.
            again = true;
            return;
        }
        running = true;
        waiting = false;
        // Per-run flags and budgets start fresh here, so counts from a failed run do not carry
        // over.
        dirty = false;
        restoreAfterInventory = false;
        diagnosticCount = 0;
        isolationSplits = 0;
        phase = "entries";
        // Cancels a pending timed retry so it cannot fire while this run is going or just after it
        // ends.
        main.removeCallbacks(retry);
        if (listener != null) {
            listener.state(true, false);
        }
        // The inventory request and the entry scan run side by side. The snapshot's callback is
        // not part of the upload chain and does not delay it.
        inventory("started");
        scanEntries("");
    }

    /**
     * Every request carries the bearer token and asks for JSON. The user token is added only when
     * present.
     */
    private Request.Builder request(String path) {
        Request.Builder request = new Request.Builder()
                .url(base + path)
                .header("Authorization", authorization)
                .header("Accept", "application/json");
        if (identity != null && !identity.isEmpty()) {
            request.header("X-App-User-Token", identity);
        }
        return request;
    }

    /**
     * Sends one JSON POST and hands the parsed reply to received on the main looper. A network
     * error or an oversized or non-JSON body logs a diagnostic and ends the run with
     * finish(false), and received is not called.
     */
    private void post(String path, JSONObject body, Received received) {
        if (closed) {
            return;
        }
        try {
            Call call = http.newCall(request(path)
                    .post(RequestBody.create(
                            body.toString(),
                            MediaType.get("application/json; charset=utf-8")))
                    .build());
            // Recorded before enqueue so the reply handlers below can tell whether this call is
            // still the expected one.
            active = call;
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException error) {
                    main.post(() -> {
                        // A reply for a call that was cancelled, replaced, or returned after close
                        // is ignored and changes no state.
                        if (closed || active != call) {
                            return;
                        }
                        active = null;
                        // The failure diagnostic carries hashes of the first item or event in the
                        // request body, if there is one.
                        diagnostic("HTTP_NETWORK", 0, first(body));
                        finish(false);
                    });
                }

                @Override
                public void onResponse(Call call, Response response) {
                    // The status is read before the body so the invalid-response diagnostic below
                    // can still report it.
                    int status = response.code();
                    try (ResponseBody responseBody = response.body()) {
                        // Responses larger than 256 KiB are rejected.
                        if (responseBody == null
                                || responseBody.contentLength() > 262_144L
                                || responseBody.source().request(262_145L)) {
                            throw new IOException("History acknowledgement unavailable");
                        }
                        // Parsing runs on OkHttp's thread. Only the finished result is posted to
                        // the main looper.
                        JSONObject parsed = new JSONObject(responseBody.string());
                        main.post(() -> {
                            if (closed || active != call) {
                                return;
                            }
                            active = null;
                            // A non-200 reply is logged with the server's error code, then still
                            // passed on so the phase can treat it as an item rejection or a
                            // conflict.
                            if (status != 200) {
                                diagnostic(code(parsed), status, first(body));
                            }
                            received.ready(status, parsed);
                        });
                    } catch (Exception error) {
                        main.post(() -> {
                            if (closed || active != call) {
                                return;
                            }
                            active = null;
                            diagnostic("HTTP_RESPONSE_INVALID", status, first(body));
                            finish(false);
                        });
                    }
                }
            });
        } catch (Exception error) {
            // A failure while building or enqueuing the request, such as an unparseable URL, ends
            // the run at once.
            finish(false);
        }
    }

    /**
     * Picks the first object of the body's items array, else of its events array, else the body
     * itself. An empty array gives null, and diagnostic then records no identifier hashes.
     */
    private static JSONObject first(JSONObject body) {
        JSONArray array = body.optJSONArray("items");
        if (array == null) {
            array = body.optJSONArray("events");
        }
        return array == null ? body : array.optJSONObject(0);
    }

    /**
     * Uses error.code from the reply only if it is 1 to 80 characters of capitals, digits and
     * underscores. For example, GROUP_LOCKED is kept, while "bad code!" or a missing error object
     * becomes HTTP_REJECTED.
     */
    private static String code(JSONObject body) {
        JSONObject error = body.optJSONObject("error");
        String code = error == null ? "HTTP_REJECTED"
                : error.optString("code", "HTTP_REJECTED");
        return code.matches("[A-Z0-9_]{1,80}") ? code : "HTTP_REJECTED";
    }

    /**
     * Statuses that count as a problem with the item, not with the run. Callers skip or split on
     * these and carry on, while any other non-200 ends the run. Some callers first check 409 or
     * 410 for special handling.
     */
    private static boolean itemRejected(int status) {
        return status == 400 || status == 404 || status == 409
                || status == 410 || status == 413 || status == 422;
    }

    /**
     * Builds a snapshot of the run state, saves it to the store and forwards it to the listener.
     * The save's result is ignored, and a JSON error drops the event.
     */
    private void diagnostic(String code, int status, JSONObject details) {
        // Post-increment: counts 0 through 23 pass, so the 25th and later calls in a run return
        // before doing anything.
        if (closed || diagnosticCount++ >= 24) {
            return;
        }
        try {
            JSONObject event = new JSONObject()
                    .put("phase", phase)
                    .put("code", code)
                    .put("httpStatus", status)
                    .put("ready", ready)
                    .put("running", running)
                    .put("waiting", waiting)
                    .put("at", System.currentTimeMillis());
            if (details != null) {
                String group = details.optString("groupId");
                // Uses the entry id, or the event id when there is none. Upload events and
                // metadata rows name their items differently.
                String entry = details.optString(
                        "entryId",
                        details.optString("eventId"));
                // Identifiers are only recorded as hashes.
                if (!group.isEmpty()) {
                    event.put("groupHash", ConversationHistoryArchiveState.hash(
                            "group-sync-id-v1\n",
                            group));
                }
                if (!entry.isEmpty()) {
                    event.put("entryHash", ConversationHistoryArchiveState.hash(
                            "group-sync-id-v1\n",
                            entry));
                }
            }
            // Fire and forget: both store callbacks are empty, so a failed save does not affect
            // the run.
            store.saveConversationGroupSyncDiagnostic(
                    event,
                    new ConversationHistoryStore.Callback<>() {
                        @Override
                        public void onResult(Boolean value) {
                        }

                        @Override
                        public void onError(String error) {
                        }
                    });
            if (listener != null) {
                listener.diagnostic(event);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Asks the store for an inventory object and stamps it with the phase at request time, the
     * given code and the current flags. It then forwards the object to the listener without
     * counting against the diagnostic cap.
     */
    private void inventory(String code) {
        // Captured now because phase may move on to a later stage before the store answers.
        String localPhase = phase;
        store.conversationGroupSyncInventory(
                new ConversationHistoryStore.Callback<>() {
                    @Override
                    public void onResult(JSONObject value) {
                        if (closed) {
                            return;
                        }
                        try {
                            // The flags are read when the store answers, so they may already show
                            // a later state than the phase label does.
                            value.put("phase", localPhase)
                                    .put("code", code)
                                    .put("ready", ready)
                                    .put("running", running)
                                    .put("waiting", waiting)
                                    .put("at", System.currentTimeMillis());
                            if (listener != null) {
                                listener.diagnostic(value);
                            }
                        } catch (Exception ignored) {
                        }
                    }

                    @Override
                    public void onError(String error) {
                        // A failed inventory is recorded as an ordinary capped diagnostic.
                        diagnostic("GROUP_INVENTORY_UNAVAILABLE", 0, null);
                    }
                });
    }

    /**
     * Each object in the page's blocked array marks the run as waiting and is logged under its own
     * code, or GROUP_LOCAL_DEFERRED when it has none.
     */
    private void blocked(JSONObject pageData) {
        JSONArray blocked = pageData.optJSONArray("blocked");
        if (blocked == null) {
            return;
        }
        for (int index = 0; index < blocked.length(); index++) {
            JSONObject details = blocked.optJSONObject(index);
            if (details != null) {
                waiting = true;
                diagnostic(
                        details.optString("code", "GROUP_LOCAL_DEFERRED"),
                        0,
                        details);
            }
        }
    }

    /**
     * Loads the next page of at most 100 pending entry uploads after the cursor and starts sending
     * it from offset 0. A store error ends the run.
     */
    private void scanEntries(String after) {
        if (closed) {
            return;
        }
        store.pendingConversationEntries(
                after,
                100,
                new ConversationHistoryStore.Callback<>() {
                    @Override
                    public void onResult(ConversationHistoryStore
                            .ConversationUploadPage value) {
                        if (!closed) {
                            sendEntries(value, 0);
                        }
                    }

                    @Override
                    public void onError(String error) {
                        finish(false);
                    }
                });
    }

    /**
     * Sends the page in consecutive batches, each continuation calling back with the next offset.
     * When the page is used up, it follows nextAfter while hasMore is set, then moves on to
     * metadata. With 45 items, the batches are 0–19, 20–39 and 40–44, then offset 45 ends the
     * page.
     */
    private void sendEntries(
            ConversationHistoryStore.ConversationUploadPage value,
            int offset) {
        if (closed) {
            return;
        }
        if (offset >= value.items.size()) {
            if (value.hasMore) {
                scanEntries(value.nextAfter);
            } else {
                scanMetadata("");
            }
            return;
        }
        try {
            JSONArray body = new JSONArray();
            List<ConversationHistoryStore.ConversationUpload> selected =
                    new ArrayList<>();
            // Batches hold at most 20 entries and stay under the size limit,
            // except when a single entry is larger on its own.
            for (int index = offset;
                    index < value.items.size() && selected.size() < 20;
                    index++) {
                ConversationHistoryStore.ConversationUpload item =
                        value.items.get(index);
                // Measures the batch as it would be with this item, by copying the body and
                // appending the item. The cap is 480 * 960 = 460,800 UTF-8 bytes.
                int size = new JSONArray(body.toString())
                        .put(item.event)
                        .toString()
                        .getBytes(StandardCharsets.UTF_8)
                        .length;
                // The first item is always taken, so the loop always advances. For example, a
                // 500,000-byte event is sent alone, while two 300,000-byte events go in separate
                // batches.
                if (size > 480 * 960 && !selected.isEmpty()) {
                    break;
                }
                body.put(item.event);
                selected.add(item);
            }
            // The continuation resumes right after the items that were actually sent.
            int next = offset + selected.size();
            sendEntryBatch(selected, () -> sendEntries(value, next));
        } catch (Exception error) {
            finish(false);
        }
    }

    /**
     * Posts the batch's events with an empty activities array. On success it lets the store
     * acknowledge them, and then it runs next.
     */
    private void sendEntryBatch(
            List<ConversationHistoryStore.ConversationUpload> selected,
            Runnable next) {
        if (closed) {
            return;
        }
        try {
            JSONArray events = new JSONArray();
            for (ConversationHistoryStore.ConversationUpload item : selected) {
                events.put(item.event);
            }
            post(
                    "/v1/account/events",
                    new JSONObject()
                            .put("events", events)
                            .put("activities", new JSONArray()),
                    (status, response) -> {
                        if (itemRejected(status)) {
                            waiting = true;
                            // A single rejected entry is skipped, leaving the run marked as
                            // waiting, and the chain moves on.
                            if (selected.size() == 1) {
                                next.run();
                                return;
                            }
                            // Split a rejected batch in halves to isolate the rejected entries.
                            isolationSplits++;
                            // Once more than 32 halvings have been spent in this run, the whole
                            // remaining sub-batch is skipped after one diagnostic naming its first
                            // event.
                            if (isolationSplits > 32) {
                                diagnostic(
                                        "ENTRY_ISOLATION_BUDGET",
                                        status,
                                        selected.get(0).event);
                                next.run();
                                return;
                            }
                            // The left half is smaller or equal, for example 20 becomes 10 + 10
                            // and 5 becomes 2 + 3. The right half is only sent after the left
                            // half's whole chain, including its own splits, has finished.
                            int mid = selected.size() / 2;
                            sendEntryBatch(
                                    new ArrayList<>(selected.subList(0, mid)),
                                    () -> sendEntryBatch(
                                            new ArrayList<>(selected.subList(
                                                    mid,
                                                    selected.size())),
                                            next));
                            return;
                        }
                        // A non-rejected reply must be 200 with ok set to true and an
                        // acceptedEvents array, or the run ends.
                        if (status != 200
                                || !response.optBoolean("ok")
                                || response.optJSONArray("acceptedEvents") == null) {
                            finish(false);
                            return;
                        }
                        store.acknowledgeConversationUploads(
                                selected,
                                response,
                                new ConversationHistoryStore.Callback<>() {
                                    @Override
                                    public void onResult(Boolean result) {
                                        if (closed) {
                                            return;
                                        }
                                        // Any result other than TRUE, including null, is treated
                                        // as an acknowledgement conflict. The run continues but
                                        // ends by asking for a restore.
                                        if (!Boolean.TRUE.equals(result)) {
                                            waiting = true;
                                            restoreAfterInventory = true;
                                            diagnostic(
                                                    "ENTRY_ACK_CONFLICT",
                                                    200,
                                                    selected.get(0).event);
                                        }
                                        // Set even on conflict, because the store was consulted
                                        // and may have changed.
                                        dirty = true;
                                        next.run();
                                    }

                                    @Override
                                    public void onError(String error) {
                                        finish(false);
                                    }
                                });
                    });
        } catch (Exception error) {
            finish(false);
        }
    }

    /**
     * Same paging as scanEntries, for metadata items, and it switches the phase label first.
     */
    private void scanMetadata(String after) {
        if (closed) {
            return;
        }
        phase = "metadata";
        store.pendingConversationMetadata(
                after,
                100,
                new ConversationHistoryStore.Callback<>() {
                    @Override
                    public void onResult(ConversationHistoryStore
                            .ConversationMetadataPage value) {
                        if (!closed) {
                            sendMetadata(value, 0);
                        }
                    }

                    @Override
                    public void onError(String error) {
                        finish(false);
                    }
                });
    }

    /**
     * Sends one metadata item per request and resumes at offset + 1 after each reply is handled.
     * At the end of the page, it follows nextAfter or moves on to group hides.
     */
    private void sendMetadata(
            ConversationHistoryStore.ConversationMetadataPage value,
            int offset) {
        if (closed) {
            return;
        }
        if (offset >= value.items.size()) {
            if (value.hasMore) {
                scanMetadata(value.nextAfter);
            } else {
                scanGroupHides("");
            }
            return;
        }
        JSONObject wire = value.items.get(offset);
        try {
            post(
                    "/v1/conversation-history/metadata",
                    new JSONObject()
                            .put("version", 1)
                            .put("items", new JSONArray().put(wire)),
                    (status, response) -> {
                        // On 409, the store resolves the item against the server's current copy.
                        // again is set so that a successful run is followed at once by another
                        // pass.
                        if (status == 409) {
                            waiting = true;
                            store.conversationMetadataConflict(
                                    wire,
                                    response.optJSONObject("current"),
                                    new ConversationHistoryStore.Callback<>() {
                                        @Override
                                        public void onResult(Boolean result) {
                                            if (closed) {
                                                return;
                                            }
                                            // dirty is raised only if the store reports that the
                                            // conflict changed something.
                                            dirty |= Boolean.TRUE.equals(result);
                                            again = true;
                                            sendMetadata(value, offset + 1);
                                        }

                                        @Override
                                        public void onError(String error) {
                                            finish(false);
                                        }
                                    });
                        } else if (status == 410) {
                            // A 410 skips the item and makes the run end with a restore request.
                            waiting = true;
                            restoreAfterInventory = true;
                            sendMetadata(value, offset + 1);
                        } else if (itemRejected(status)) {
                            waiting = true;
                            sendMetadata(value, offset + 1);
                        } else {
                            JSONArray items = response.optJSONArray("items");
                            // A normal reply must be 200 and version 1, with exactly one
                            // acknowledgement item, or the run ends.
                            if (status != 200
                                    || response.optInt("version") != 1
                                    || items == null
                                    || items.length() != 1) {
                                finish(false);
                                return;
                            }
                            store.acknowledgeConversationMetadata(
                                    wire,
                                    items.optJSONObject(0),
                                    new ConversationHistoryStore.Callback<>() {
                                        @Override
                                        public void onResult(Boolean result) {
                                            if (closed) {
                                                return;
                                            }
                                            dirty = true;
                                            sendMetadata(value, offset + 1);
                                        }

                                        @Override
                                        public void onError(String error) {
                                            finish(false);
                                        }
                                    });
                        }
                    });
        } catch (Exception error) {
            finish(false);
        }
    }

    /**
     * Pages through pending group hides. Blocked rows reported by the store are logged before the
     * page's items are sent.
     */
    private void scanGroupHides(String after) {
        if (closed) {
            return;
        }
        phase = "group_hides";
        store.pendingConversationGroupHides(
                after,
                new ConversationHistoryStore.Callback<>() {
                    @Override
                    public void onResult(JSONObject value) {
                        if (!closed) {
                            blocked(value);
                            sendGroupHides(
                                    value,
                                    value.optJSONArray("items"),
                                    0);
                        }
                    }

                    @Override
                    public void onError(String error) {
                        diagnostic("GROUP_LOCAL_SCAN_FAILED", 0, null);
                        finish(false);
                    }
                });
    }

    /**
     * Sends one hide per request as a copy of the stored row with version 1 added, so the page's
     * own object is not changed.
     */
    private void sendGroupHides(
            JSONObject pageData,
            JSONArray items,
            int index) {
        if (closed) {
            return;
        }
        if (index >= items.length()) {
            if (pageData.optBoolean("hasMore")) {
                scanGroupHides(pageData.optString("nextAfter"));
            } else {
                scanGroups("");
            }
            return;
        }
        try {
            JSONObject local = items.getJSONObject(index);
            post(
                    "/v1/conversation-groups/hide",
                    new JSONObject(local.toString())
                            .put("version", 1),
                    (status, response) -> {
                        if (itemRejected(status)) {
                            waiting = true;
                            sendGroupHides(pageData, items, index + 1);
                            return;
                        }
                        // The server must echo the same groupId and a hiddenAt no earlier than the
                        // local one. For example, local 1000 with reply 900 ends the run, while
                        // reply 1000 or 1200 is accepted.
                        if (status != 200
                                || response.optInt("version") != 1
                                || !local.optString("groupId").equals(
                                        response.optString("groupId"))
                                || response.optLong("hiddenAt")
                                        < local.optLong("hiddenAt")) {
                            finish(false);
                            return;
                        }
                        // The store records the server's hiddenAt and sequence, not the local
                        // values.
                        store.acknowledgeConversationGroupHide(
                                local.optString("groupId"),
                                response.optLong("hiddenAt"),
                                response.optLong("sequence"),
                                new ConversationHistoryStore.Callback<>() {
                                    @Override
                                    public void onResult(Boolean result) {
                                        if (closed) {
                                            return;
                                        }
                                        dirty = true;
                                        sendGroupHides(
                                                pageData,
                                                items,
                                                index + 1);
                                    }

                                    @Override
                                    public void onError(String error) {
                                        finish(false);
                                    }
                                });
                    });
        } catch (Exception error) {
            finish(false);
        }
    }

    /**
     * Pages through pending groups, logging blocked rows first, then sends the page one group per
     * request.
     */
    private void scanGroups(String after) {
        if (closed) {
            return;
        }
        phase = "groups";
        store.pendingConversationGroups(
                after,
                new ConversationHistoryStore.Callback<>() {
                    @Override
                    public void onResult(JSONObject value) {
                        if (!closed) {
                            blocked(value);
                            sendGroups(value, value.optJSONArray("items"), 0);
                        }
                    }

                    @Override
                    public void onError(String error) {
                        diagnostic("GROUP_LOCAL_SCAN_FAILED", 0, null);
                        finish(false);
                    }
                });
    }

    /**
     * Each item gets one request and one reply. At the end of the page, it follows nextAfter or
     * moves on to group members.
     */
    private void sendGroups(JSONObject pageData, JSONArray items, int index) {
        if (closed) {
            return;
        }
        if (index >= items.length()) {
            if (pageData.optBoolean("hasMore")) {
                scanGroups(pageData.optString("nextAfter"));
            } else {
                scanGroupMembers("");
            }
            return;
        }
        try {
            JSONObject local = items.getJSONObject(index);
            post(
                    "/v1/conversation-groups",
                    new JSONObject()
                            .put("version", 1)
                            .put("items", new JSONArray().put(local)),
                    (status, response) -> {
                        JSONObject conflict = response.optJSONObject("current");
                        // A 409 that carries current is handled as a conflict before itemRejected,
                        // since 409 is also in that list. A 409 without current falls through and
                        // is skipped.
                        if (status == 409 && conflict != null) {
                            waiting = true;
                            JSONObject current = response.optJSONObject("current");
                            // A conflict reply about a different group ends the run instead of
                            // importing it.
                            if (!local.optString("groupId")
                                    .equals(current.optString("groupId"))) {
                                finish(false);
                                return;
                            }
                            store.conversationGroupConflict(
                                    current,
                                    new ConversationHistoryStore.Callback<>() {
                                        @Override
                                        public void onResult(Boolean result) {
                                            if (closed) {
                                                return;
                                            }
                                            dirty = true;
                                            sendGroups(
                                                    pageData,
                                                    items,
                                                    index + 1);
                                        }

                                        // A failed conflict import is logged and skipped. A failed
                                        // acknowledgement further down ends the run instead.
                                        @Override
                                        public void onError(String error) {
                                            diagnostic(
                                                    "GROUP_CONFLICT_IMPORT_FAILED",
                                                    409,
                                                    local);
                                            sendGroups(
                                                    pageData,
                                                    items,
                                                    index + 1);
                                        }
                                    });
                            return;
                        }
                        if (itemRejected(status)) {
                            waiting = true;
                            // Among rejections, only 410 also requests a restore.
                            if (status == 410) {
                                restoreAfterInventory = true;
                            }
                            sendGroups(pageData, items, index + 1);
                            return;
                        }
                        JSONArray acknowledgements = response.optJSONArray("items");
                        // A normal reply must be 200 and version 1, with exactly one
                        // acknowledgement, or the run ends.
                        if (status != 200
                                || response.optInt("version") != 1
                                || acknowledgements == null
                                || acknowledgements.length() != 1) {
                            finish(false);
                            return;
                        }
                        store.acknowledgeConversationGroup(
                                local,
                                acknowledgements.optJSONObject(0),
                                new ConversationHistoryStore.Callback<>() {
                                    @Override
                                    public void onResult(Boolean result) {
                                        if (closed) {
                                            return;
                                        }
                                        dirty = true;
                                        sendGroups(
                                                pageData,
                                                items,
                                                index + 1);
                                    }

                                    @Override
                                    public void onError(String error) {
                                        diagnostic(
                                                "GROUP_ACK_INVALID",
                                                200,
                                                local);
                                        finish(false);
                                    }
                                });
                    });
        } catch (Exception error) {
            finish(false);
        }
    }

    /**
     * Unlike the earlier group phases, each page of member rows is sent as one batch. Once the
     * last page is done, the inventory check ends the run.
     */
    private void scanGroupMembers(String after) {
        if (closed) {
            return;
        }
        phase = "members";
        store.pendingConversationGroupMembers(
                after,
                new ConversationHistoryStore.Callback<>() {
                    @Override
                    public void onResult(JSONObject value) {
                        if (closed) {
                            return;
                        }
                        blocked(value);
                        sendGroupMembers(
                                value.optJSONArray("items"),
                                () -> {
                    if (value.optBoolean("hasMore")) {
                        scanGroupMembers(value.optString("nextAfter"));
                    } else {
                        finishInventory();
                    }
                });
                    }

                    @Override
                    public void onError(String error) {
                        diagnostic("GROUP_LOCAL_SCAN_FAILED", 0, null);
                        finish(false);
                    }
                });
    }

    /**
     * Posts the rows as one batch. A rejection splits it by index, so 5 rows become left 0–1 and
     * right 2–4. An empty array goes straight to next without a request.
     */
    private void sendGroupMembers(JSONArray items, Runnable next) {
        if (closed) {
            return;
        }
        if (items.length() == 0) {
            next.run();
            return;
        }
        try {
            post(
                    "/v1/conversation-groups/members",
                    new JSONObject()
                            .put("version", 1)
                            .put("items", items),
                    (status, response) -> {
                        if (itemRejected(status)) {
                            waiting = true;
                            if (items.length() == 1) {
                                // A single rejected row with 404 or 410 also requests a restore.
                                // Other statuses only skip it.
                                if (status == 404 || status == 410) {
                                    restoreAfterInventory = true;
                                }
                                next.run();
                                return;
                            }
                            // Split a rejected batch in halves to isolate the rejected rows.
                            isolationSplits++;
                            if (isolationSplits > 32) {
                                diagnostic(
                                        "GROUP_ISOLATION_BUDGET",
                                        status,
                                        items.optJSONObject(0));
                                next.run();
                                return;
                            }
                            try {
                                JSONArray left = new JSONArray();
                                JSONArray right = new JSONArray();
                                for (int index = 0; index < items.length();
                                        index++) {
                                    (index < items.length() / 2 ? left : right)
                                            .put(items.getJSONObject(index));
                                }
                                sendGroupMembers(
                                        left,
                                        () -> sendGroupMembers(right, next));
                            } catch (Exception failure) {
                                finish(false);
                            }
                            return;
                        }
                        JSONArray acknowledgements = response.optJSONArray("items");
                        // Acknowledgements must match the request in count and order. Each pair
                        // must agree on entryId and groupId, and a missing field makes getString
                        // throw, which ends the run.
                        if (status != 200
                                || response.optInt("version") != 1
                                || acknowledgements == null
                                || acknowledgements.length() != items.length()) {
                            finish(false);
                            return;
                        }
                        try {
                            for (int index = 0; index < items.length();
                                    index++) {
                                JSONObject requestItem =
                                        items.getJSONObject(index);
                                JSONObject ack =
                                        acknowledgements.getJSONObject(index);
                                if (!requestItem.getString("entryId").equals(
                                                ack.getString("entryId"))
                                        || !requestItem.getString("groupId")
                                                .equals(
                                                        ack.getString("groupId"))) {
                                    throw new IllegalArgumentException(
                                            "Conversation group member ack");
                                }
                            }
                        } catch (Exception error) {
                            finish(false);
                            return;
                        }
                        // Only after every pair matched does the store receive the whole
                        // acknowledgement array.
                        store.acknowledgeConversationGroupMembers(
                                acknowledgements,
                                new ConversationHistoryStore.Callback<>() {
                                    @Override
                                    public void onResult(Boolean result) {
                                        if (!closed) {
                                            dirty = true;
                                            next.run();
                                        }
                                    }

                                    @Override
                                    public void onError(String error) {
                                        diagnostic(
                                                "GROUP_MEMBER_ACK_INVALID",
                                                200,
                                                items.optJSONObject(0));
                                        finish(false);
                                    }
                                });
                    });
        } catch (Exception error) {
            finish(false);
        }
    }

    /**
     * Asks the store whether archive items are still waiting. A true answer adds to waiting, and
     * the run is finished as a success either way.
     */
    private void finishInventory() {
        store.conversationArchiveWaiting(
                new ConversationHistoryStore.Callback<>() {
                    @Override
                    public void onResult(Boolean value) {
                        if (!closed) {
                            waiting |= Boolean.TRUE.equals(value);
                            finish(true);
                        }
                    }

                    @Override
                    public void onError(String error) {
                        finish(false);
                    }
                });
    }

    /**
     * Ends a run. It reports changes and state, then chooses between a restore request, an
     * immediate re-run, or a timed retry. Calls after close do nothing.
     */
    private void finish(boolean succeeded) {
        if (closed) {
            return;
        }
        running = false;
        // changed is raised before state, and only if this run touched the store.
        if (dirty && listener != null) {
            listener.changed();
        }
        dirty = false;
        // A failed run always counts as waiting, which selects the 30 s retry.
        waiting |= !succeeded;
        // The final inventory is stamped completed or retry_pending.
        inventory(succeeded ? "completed" : "retry_pending");
        if (listener != null) {
            listener.state(false, waiting);
        }
        main.removeCallbacks(retry);
        // With ready cleared, the retry posted here still fires after 30 s, but kick returns early
        // until setReady is called again.
        if (restoreAfterInventory) {
            ready = false;
            restoreAfterInventory = false;
            if (listener != null) {
                listener.restoreRequired();
            }
            main.postDelayed(retry, 30_000);
        } else if (succeeded && again) {
            again = false;
            kick();
        } else {
            // Retries after 300,000 ms (5 min) when the run succeeded with nothing waiting,
            // otherwise after 30,000 ms.
            main.postDelayed(retry, succeeded && !waiting
                    ? 300_000
                    : 30_000);
        }
    }

    /**
     * Cancels the tracked call and every queued call, drops pooled connections and shuts down the
     * dispatcher's executor. After this the client cannot send again.
     */
    @Override
    public void close() {
        closed = true;
        main.removeCallbacks(retry);
        Call call = active;
        active = null;
        if (call != null) {
            call.cancel();
        }
        http.dispatcher().cancelAll();
        http.connectionPool().evictAll();
        http.dispatcher().executorService().shutdown();
    }
}
