/*
 * Loads assistant conversation history from the cloud `/v1/assistant-history` endpoint one page at
 * a time, for two purposes. A refresh fetches the newest page and restores it through
 * `AssistantConversationStore`. An earlier-page load fetches older pages and hands them straight
 * to the listener. Each request is enqueued on OkHttp, checked on the callback thread, then posted
 * to the main looper. There, `valid` discards results from calls that were cancelled, replaced or
 * closed. Fields such as `running`, `active` and the two cursors are read and changed on the main
 * thread, and every outcome ends in `finish`, which reports state to the `Listener`.
 */
package com.shop.fasttranslate;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

final class AssistantHistoryRestoreSync implements AutoCloseable {
    /**
     * Sent as the `limit` query parameter, and also enforced locally: a response whose `items`
     * array holds more than 20 entries is rejected as a failure.
     */
    static final int PAGE_SIZE = 20;
    /**
     * Minimum gap between successful refreshes; earlier-page loads neither check nor update it.
     */
    private static final long REFRESH_INTERVAL_MS = 30000L;
    private final AssistantConversationStore store;
    private final Listener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Call.Factory calls;
    /**
     * Non-null only when this object built or was given ownership of the client, and then `close`
     * shuts it down.
     */
    private final OkHttpClient owned;
    private final String base;
    private final String authorization;
    /**
     * Null for social sessions, so the `X-App-User-Token` header is sent only for app-user
     * identities.
     */
    private final String identity;
    private final boolean authenticated;
    /**
     * The one in-flight call; `valid` compares callbacks against it by identity, so clearing or
     * replacing it silences the old call.
     */
    private Call active;
    private long lastSuccess;
    private boolean closed;
    private boolean running;
    /**
     * Whether the in-flight call is an earlier-page load, which `rewindEarlier` may cancel;
     * refresh calls are left running.
     */
    private boolean activeEarlier;
    /**
     * Cursor for the page just older than the latest refresh, kept so `rewindEarlier` can return
     * paging to that point.
     */
    private String firstOlderCursor = "";
    /**
     * Cursor for the next older page to fetch; empty means no older page is known.
     */
    private String nextCursor = "";
    /**
     * Set once an older page has been shown, so later refreshes stop moving `nextCursor` under the
     * user.
     */
    private boolean pagedEarlier;

    /**
     * `state(loading, stale, earlier)` reports `stale` as true after a failed finish; `restored`
     * receives either the store's result or `{"records": ...}`, with both hidden arrays added.
     */
    interface Listener {
        void state(boolean loading, boolean stale, boolean earlier);
        void restored(JSONObject payload, boolean earlier);
    }

    AssistantHistoryRestoreSync(CloudEndpointConfig cloud, String appUserToken, AssistantConversationStore store, Listener listener) {
        this(cloud, appUserToken, store, listener, new OkHttpClient.Builder()
                .connectTimeout(4, TimeUnit.SECONDS).readTimeout(6, TimeUnit.SECONDS)
                .callTimeout(8, TimeUnit.SECONDS).followRedirects(false)
                .followSslRedirects(false).retryOnConnectionFailure(false).build(), true);
    }

    AssistantHistoryRestoreSync(CloudEndpointConfig cloud, String appUserToken, AssistantConversationStore store,
                                Listener listener, Call.Factory calls, boolean ownsClient) {
        // A null `listener` is not rejected here, but every path through `pull` and `finish` calls
        // it.
        if (cloud == null || store == null || calls == null) {
            throw new IllegalArgumentException("Missing history transport");
        }
        this.store = store;
        this.listener = listener;
        this.calls = calls;
        // When `ownsClient` is true, `calls` must be an `OkHttpClient`, because it is cast here.
        owned = ownsClient ? (OkHttpClient) calls : null;
        base = cloud.baseUrl;
        authorization = "Bearer " + cloud.token;
        identity = cloud.socialSession() ? null : appUserToken;
        // Loading is allowed for a social session, or for an app-user token that is non-null and
        // non-empty; otherwise `canLoad` blocks every request.
        authenticated = cloud.socialSession()
                || (identity != null && !identity.isEmpty());
    }

    void kick() {
        // Re-posts itself so that all state changes below happen on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post(this::kick);
            return;
        }
        if (!canLoad()) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        // Throttle example: if the last success was at 100000 ms, a kick at 120000 ms is ignored
        // (20000 < 30000), while one at 131000 ms pulls. A `lastSuccess` of 0 means no success
        // yet.
        if (lastSuccess > 0L && now - lastSuccess < REFRESH_INTERVAL_MS) {
            return;
        }
        // A refresh always requests cursor `"0"` and runs in refresh mode, so its result goes
        // through the store.
        pull("0", false);
    }

    boolean hasEarlier() {
        return !nextCursor.isEmpty();
    }

    boolean hasEarlierAfter(long visibleAt) {
        if (nextCursor.isEmpty()) return false;
        // Reads the number between index 2 and the next colon of the cursor; for a cursor whose
        // digits there are 1700, `visibleAt` 1500 gives true and 2000 gives false.
        int colon = nextCursor.indexOf(':', 2);
        long pageAt = Long.parseLong(nextCursor.substring(2, colon));
        return pageAt > visibleAt;
    }

    /**
     * Returns false without notifying the listener when closed, busy, unauthenticated or out of
     * cursors.
     */
    boolean loadEarlier() {
        if (!canLoad() || !hasEarlier()) {
            return false;
        }
        pull(nextCursor, true);
        return true;
    }

    void rewindEarlier() {
        // Only an earlier-page load is cancelled; the cancelled call's later failure is ignored,
        // because `active` no longer matches it.
        if (running && activeEarlier) {
            Call stale = active;
            active = null;
            running = false;
            if (stale != null) {
                stale.cancel();
            }
            listener.state(false, false, true);
        }
        // Paging restarts from the page after the latest refresh; the next refresh will move
        // `nextCursor` again.
        pagedEarlier = false;
        nextCursor = firstOlderCursor;
    }

    private boolean canLoad() {
        // `running` makes loads exclusive: no new request starts while one is in flight, whatever
        // its mode.
        return !closed && !running && authenticated;
    }

    private Request request(String cursor) {
        Request.Builder builder = new Request.Builder().url(HttpUrl.get(base + "/v1/assistant-history")
                        .newBuilder().addQueryParameter("limit", String.valueOf(PAGE_SIZE))
                        .addQueryParameter("cursor", cursor).build())
                .header("Authorization", authorization).header("Accept", "application/json");
        if (identity != null) {
            builder.header("X-App-User-Token", identity);
        }
        return builder.get().build();
    }

    private void pull(String cursor, boolean loadMode) {
        // Set before the listener runs, so a listener that calls `kick` or `loadEarlier`
        // re-entrantly is refused by `canLoad`.
        running = true;
        activeEarlier = loadMode;
        listener.state(true, false, loadMode);
        try {
            Call call = calls.newCall(request(cursor));
            active = call;
            call.enqueue(new Callback() {
                @Override public void onFailure(Call broken, IOException exception) {
                    reportFailure(call, loadMode);
                }

                @Override public void onResponse(Call done, Response response) {
                    try (Response ignored = response;
                         ResponseBody body = response.body()) {
                        // Count the HTTP body before JSON lifts it to UTF-16;
                        // this also bounds chunked responses without Content-Length.
                        if (!response.isSuccessful() || body == null
                                || body.contentLength() > 1048576L
                                || body.source().request(1048577L)) {
                            throw new IOException("History unavailable");
                        }
                        JSONObject payload = new JSONObject(body.string());
                        // The page is checked against the cursor that requested it before any of
                        // it is used.
                        AssistantHistoryProtocol.validatePage(payload, cursor);
                        if (payload.getJSONArray("items").length() > PAGE_SIZE) {
                            throw new IOException("History page too long");
                        }
                        // Parsing runs on the OkHttp thread, but acceptance happens on main, where
                        // `valid` drops results from calls that were cancelled or replaced
                        // meanwhile.
                        main.post(() -> {
                            if (valid(call)) {
                                accept(call, payload, loadMode);
                            }
                        });
                    } catch (Exception exception) {
                        // Parse, validation and size errors all take the same path as a network
                        // failure.
                        reportFailure(call, loadMode);
                    }
                }
            });
        } catch (Exception exception) {
            // OkHttp can reject impossible inputs synchronously; keep the async contract.
            finish(false, loadMode);
        }
    }

    private boolean valid(Call call) {
        return !closed && running && active == call;
    }

    /**
     * Failures reach the listener only for the still-current call, so stale callbacks cannot clear
     * a newer request's state.
     */
    private void reportFailure(Call call, boolean loadMode) {
        main.post(() -> {
            if (valid(call)) {
                finish(false, loadMode);
            }
        });
    }

    private void accept(Call call, JSONObject payload, boolean loadMode) {
        try {
            JSONArray hidden = payload.getJSONArray("hiddenConversations");
            JSONArray entries = payload.getJSONArray("hiddenEntries");
            JSONArray records = displayRecords(payload.getJSONArray("items"), hidden, entries);
            String nextPage = payload.isNull("nextCursor") ? "" : payload.getString("nextCursor");
            // Earlier pages skip the store entirely and reach the listener as filtered records
            // only.
            if (loadMode) {
                publish(new JSONObject().put("records", records), hidden, entries, nextPage, true);
                return;
            }
            // The store answers asynchronously, so `valid` is checked again in case `close` or
            // another call intervened.
            store.restoreCloud(records, hidden, entries, new AssistantConversationStore.Callback() {
                @Override public void onLoaded(JSONObject restored) {
                    if (!valid(call)) {
                        return;
                    }
                    try {
                        publish(restored, hidden, entries, nextPage, false);
                    } catch (Exception exception) {
                        finish(false, false);
                    }
                }

                @Override public void onError(String message) {
                    if (valid(call)) {
                        finish(false, false);
                    }
                }
            });
        } catch (Exception exception) {
            finish(false, loadMode);
        }
    }

    /**
     * Drops items whose `id` is in the hidden entries, whose `conversationId` is in the hidden
     * conversations, or that `restorable` rejects; the survivors are then ordered by
     * `chronological`.
     */
    private static JSONArray displayRecords(JSONArray items, JSONArray hiddenConversations, JSONArray hiddenEntries)
            throws Exception {
        Set<String> hiddenC = values(hiddenConversations);
        Set<String> hiddenE = values(hiddenEntries);
        List<JSONObject> visible = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (!hiddenE.contains(item.getString("id")) && !hiddenC.contains(item.getString("conversationId"))
                    && AssistantHistoryProtocol.restorable(item)) {
                visible.add(item);
            }
        }
        return AssistantHistoryProtocol.chronological(visible);
    }

    /**
     * Duplicate ids collapse into one set entry; a non-string element makes `getString` throw,
     * which fails the whole page.
     */
    private static Set<String> values(JSONArray array) throws Exception {
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < array.length(); i++) {
            ids.add(array.getString(i));
        }
        return ids;
    }

    /**
     * Mutates `applied` in place by adding both hidden arrays before handing it to the listener.
     */
    private void publish(JSONObject applied, JSONArray hiddenConversations, JSONArray hiddenEntries,
                         String nextPage, boolean earlier) throws Exception {
        applied.put("restoreHiddenConversations", hiddenConversations).put("restoreHiddenEntries", hiddenEntries);
        if (earlier) {
            pagedEarlier = true;
            nextCursor = nextPage;
        } else {
            firstOlderCursor = nextPage;
            // A refresh after paging keeps the user's older position, but still records
            // `firstOlderCursor` for a later rewind.
            if (!pagedEarlier) {
                nextCursor = nextPage;
            }
        }
        listener.restored(applied, earlier);
        finish(true, earlier);
    }

    /**
     * After `close`, no further state is reported.
     */
    private void finish(boolean refreshSuccess, boolean loadMode) {
        if (closed) {
            return;
        }
        active = null;
        running = false;
        // Only a successful refresh restarts the 30 s throttle; a failure leaves `lastSuccess` as
        // it was, so the next kick retries at once.
        if (refreshSuccess && !loadMode) {
            lastSuccess = SystemClock.elapsedRealtime();
        }
        listener.state(false, !refreshSuccess, loadMode);
    }

    /**
     * `closed` makes every pending posted callback and store callback fail `valid`; the listener
     * gets no final state call.
     */
    @Override public void close() {
        closed = true;
        running = false;
        if (active != null) {
            active.cancel();
            active = null;
        }
        if (owned != null) {
            NetworkCleanup.close(owned, null);
        }
    }
}
