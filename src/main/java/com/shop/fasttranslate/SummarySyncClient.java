/*
 * Pushes locally pending summary archives to the backend in batches of 20 and then, when asked,
 * pulls remote archives page by page from a stored cursor, repeating every 30 seconds. kick starts
 * a cycle, which runs pushBatch, then push for each archive, then pull and pullPage, and ends in
 * finish, which schedules the next kick. Every step is an asynchronous store or HTTP callback that
 * continues the chain on the main looper, so the fields are read and written only there. The
 * listener is told when a cycle changed stored data, and close stops any further steps.
 */
package com.shop.fasttranslate;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

/** Pushes pending summary archives to the backend and pulls remote archive pages, rescheduling itself every 30 seconds. */
final class SummarySyncClient implements AutoCloseable {
    /**
     * Called on the main thread by finish, only when the cycle that just ended imported, accepted
     * or structurally changed stored data.
     */
    interface Listener { void changed(); }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final ConversationHistoryStore store;
    private final Listener listener;
    private final OkHttpClient http;
    private final String base;
    private final String authorization;
    private final String identity;
    /**
     * running lets only one cycle run at a time; pullRequested collects pull requests, including
     * ones made mid-cycle; dirty and batchConflict are reset by kick for each cycle; active is the
     * one HTTP call whose reply is still honoured.
     */
    private boolean running, pullRequested, closed, dirty, batchConflict; private Call active;
    /**
     * The timer that finish posts always requests a pull, so each periodic cycle also fetches
     * remote pages.
     */
    private final Runnable retry = () -> kick(true);

    SummarySyncClient(CloudEndpointConfig config, ConversationHistoryStore store, Listener listener) {
        this.store = store; this.listener = listener;
        base = config.baseUrl; authorization = "Bearer " + config.token;
        // When this is null, request omits the X-App-User-Token header.
        identity = CloudEndpointConfig.accountUserToken(base + "/v1/summary-archive", authorization);
        // Redirects are not followed, so a 3xx reply is unsuccessful, reaches push or pullPage as
        // a failure and ends the cycle.
        http = new OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).readTimeout(45, TimeUnit.SECONDS)
                .callTimeout(60, TimeUnit.SECONDS).followRedirects(false).followSslRedirects(false).build();
    }

    void kick(boolean pull) {
        // Calls from other threads are re-posted, which keeps every flag below on the main looper.
        if (Looper.myLooper() != Looper.getMainLooper()) { main.post(() -> kick(pull)); return; }
        // The pull flag is merged before the running check, so a request made during a cycle is
        // still honoured when that cycle reaches pull.
        if (closed) return; pullRequested |= pull; if (running) return; running = true;
        // Any queued retry is dropped because finish posts a new one at the end of this cycle.
        dirty = false; batchConflict = false; main.removeCallbacks(retry); pushBatch();
    }
    private Request.Builder request(String url) {
        Request.Builder b = new Request.Builder().url(url).header("Authorization", authorization)
                .header("Accept", "application/json").header("X-Wan-Summary-Status-Version", "2");
        if (identity != null) b.header("X-App-User-Token", identity); return b;
    }
    private interface Reply { void ready(JSONObject body); void failed(int status); }
    /**
     * Runs one call and hands its result to reply on the main looper: status 0 for an I/O failure,
     * the HTTP code for a non-2xx reply, 502 for an oversized or unparsable body. Results are
     * dropped if the client was closed or another call has since become active.
     */
    private void exchange(Request request, int max, Reply reply) {
        if (closed) return; Call call = http.newCall(request); active = call;
        call.enqueue(new Callback() {
            @Override public void onFailure(Call c, IOException e) { main.post(() -> {
                if (!closed && active == c) { active = null; reply.failed(0); }}); }
            @Override public void onResponse(Call c, Response r) {
                try (Response response = r) {
                    if (!response.isSuccessful()) { int s = response.code(); main.post(() -> {
                        if (!closed && active == c) { active = null; reply.failed(s); }}); return; }
                    // With max 8,454,144 (8 MiB plus 64 KiB), a body is rejected if it declares
                    // more, or if the source can buffer max + 1 bytes, which shows it has more
                    // than max bytes.
                    ResponseBody b = response.body(); if (b == null || b.contentLength() > max ||
                            b.source().request(max + 1L)) throw new IOException("Archive response too large");
                    JSONObject json = new JSONObject(b.string());
                    main.post(() -> { if (!closed && active == c) { active = null; reply.ready(json); }});
                } catch (Exception e) { main.post(() -> {
                    if (!closed && active == c) { active = null; reply.failed(502); }}); }
            }
        });
    }
    private void pushBatch() { if (closed) return;
        store.pendingSummaryArchives(20, new ConversationHistoryStore.Callback<List<ConversationHistoryStore.SummaryArchive>>() {
            @Override public void onResult(List<ConversationHistoryStore.SummaryArchive> value) {
                if (closed) return;
                // An empty batch skips straight to the pull phase; otherwise its archives are sent
                // one at a time from index 0.
                if (value.isEmpty()) pull(); else push(value, 0); }
            @Override public void onError(String m) { finish(); }
        }); }
    private void push(List<ConversationHistoryStore.SummaryArchive> pending, int index) {
        if (closed) return;
        // After a batch, a 409 switches to pulling; otherwise the next pending batch is fetched,
        // so pushing repeats until none are left.
        if (index >= pending.size()) { if (batchConflict) pull(); else pushBatch(); return; }
        ConversationHistoryStore.SummaryArchive archive = pending.get(index);
        exchange(request(base + "/v1/summary-archive/" + archive.id).put(RequestBody.create(archive.payloadJson,
                MediaType.get("application/json; charset=utf-8"))).build(), 8 * 1024 * 1024 + 64 * 1024, new Reply() {
            @Override public void ready(JSONObject body) { JSONObject item = body.optJSONObject("item");
                // A reply without an item for this archive's id ends the whole cycle.
                if (item == null || !archive.id.equals(item.optString("id"))) { finish(); return; }
                store.acceptSummaryArchive(item, new ConversationHistoryStore.Callback<Boolean>() {
                    @Override public void onResult(Boolean changed) { if (closed) return; dirty = dirty || Boolean.TRUE.equals(changed);
                        push(pending, index + 1); }
                    @Override public void onError(String m) { finish(); }
                }); }
            // Client errors other than 401, 403, 408 and 429 are recorded for this archive and the
            // batch moves on; those four, 3xx, 5xx and I/O failures (status 0) end the cycle and
            // leave it to the 30-second retry.
            @Override public void failed(int status) { if (status >= 400 && status < 500 &&
                    status != 401 && status != 403 && status != 408 && status != 429) {
                // A conflict forces a pull once this batch is done, even if no pull was requested.
                if (status == 409) { batchConflict = true; pullRequested = true; }
                store.summarySyncFailure(archive.id, status == 409 ? "CONFLICT" : "HTTP_" + status,
                        new ConversationHistoryStore.Callback<Boolean>() {
                    @Override public void onResult(Boolean structural) { if (closed) return;
                        dirty = dirty || Boolean.TRUE.equals(structural);
                        push(pending, index + 1); }
                    @Override public void onError(String m) { finish(); }
                }); return; } finish(); }
        });
    }
    /**
     * The pull request is consumed here, so a later cycle pulls only if kick asks again.
     */
    private void pull() { if (closed) return; if (!pullRequested) { finish(); return; } pullRequested = false;
        store.summarySyncCursor(new ConversationHistoryStore.Callback<String>() {
            @Override public void onResult(String value) { if (!closed) pullPage(value); }
            @Override public void onError(String m) { finish(); }
        }); }
    private void pullPage(String cursor) { if (closed) return;
        // Pages of one item each are fetched, starting from the cursor the store returned.
        HttpUrl.Builder url = okhttp3.HttpUrl.get(base + "/v1/summary-archive").newBuilder().addQueryParameter("limit", "1");
        if (cursor != null && !cursor.isEmpty()) url.addQueryParameter("cursor", cursor);
        exchange(request(url.build().toString()).get().build(), 8 * 1024 * 1024 + 64 * 1024, new Reply() {
            @Override public void ready(JSONObject body) { JSONArray items = body.optJSONArray("items");
                // A page is accepted only with an items array, version 1 and a cursor field.
                if (items == null || body.optInt("version") != 1 || !body.has("cursor")) { finish(); return; }
                // A JSON null nextCursor is treated as empty, which ends paging.
                String next = body.isNull("nextCursor") ? "" : body.optString("nextCursor", "");
                String current = body.optString("cursor", "");
                store.importSummaryArchives(items, current, new ConversationHistoryStore.Callback<Boolean>() {
                    @Override public void onResult(Boolean changed) { if (closed) return;
                        dirty = dirty || Boolean.TRUE.equals(changed);
                        // Paging stops on an empty next cursor or one equal to the cursor just
                        // requested, so the same page is not fetched in a loop.
                        if (next.isEmpty() || next.equals(cursor)) finish(); else pullPage(next); }
                    @Override public void onError(String m) { finish(); }
                }); }
            @Override public void failed(int status) { finish(); }
        });
    }
    /**
     * Every path that ends a cycle, whether it succeeded or failed, comes here.
     */
    private void finish() { if (closed) return; running = false; if (dirty && listener != null) listener.changed();
        main.removeCallbacks(retry); main.postDelayed(retry, 30_000L); }
    /**
     * Closing cancels the call in flight and the timer; callbacks that arrive later see closed and
     * do nothing.
     */
    @Override public void close() { closed = true; main.removeCallbacks(retry); if (active != null) active.cancel();
        active = null; NetworkCleanup.close(http, null); }
}
