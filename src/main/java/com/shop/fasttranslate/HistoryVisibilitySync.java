/*
 * Keeps per-item hide times in step between the local history store and a cloud endpoint. A run
 * exports local items, pushes those newer than their stored acknowledgement in batches, then, if a
 * pull was requested, pages server changes into the store from a saved cursor. Every step ends in
 * finish, which notifies the listener when the store changed and either starts a queued run or
 * schedules another pulling run after 30 seconds. kick moves itself onto the main thread and
 * network replies are posted back there; the running, again and pullRequested flags serialise
 * runs, and close stops everything.
 */
package com.shop.fasttranslate;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Locale;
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

final class HistoryVisibilitySync implements AutoCloseable {
    /**
     * Batch size for pushes and page size for pulls; push also stops after MAX * 10 = 1000 items
     * per run.
     */
    private static final int MAX = 100;
    /**
     * Delay before finish re-runs kick(true), so even a successful run schedules the next pulling
     * run 30 s later.
     */
    private static final long RETRY_MS = 30000L;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ConversationHistoryStore store;
    private final Listener listener;
    private final OkHttpClient http;
    private final String base;
    private final String authorization;
    private final String identity;
    private final SharedPreferences preferences;
    /**
     * Call whose reply may still be delivered; exchange drops any reply whose call is no longer
     * this one.
     */
    private Call active;
    private boolean closed;
    private boolean running;
    /**
     * Set when kick arrives during a run; finish then starts one more run at once instead of
     * waiting for the retry.
     */
    private boolean again;
    /**
     * Sticky pull request; cleared only after a pull finishes, so a failed run keeps it for the
     * retry or the next kick.
     */
    private boolean pullRequested;
    /**
     * True once an import in this run reported a change; finish passes it on to the listener.
     */
    private boolean dirty;
    private final Runnable retry = () -> kick(true);

    interface Listener { void changed(); }

    HistoryVisibilitySync(
            Context context,
            CloudEndpointConfig config,
            AccountLocalScope scope,
            ConversationHistoryStore store,
            Listener listener) {
        this.store = store;
        this.listener = listener;
        // Short timeouts with no redirects or automatic retries; failures reach exchange as failed
        // replies and are retried only through the 30 s schedule.
        this.http = new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(8, TimeUnit.SECONDS)
                .callTimeout(12, TimeUnit.SECONDS)
                .followRedirects(false)
                .followSslRedirects(false)
                .retryOnConnectionFailure(false)
                .build();
        this.base = config.baseUrl;
        this.authorization = "Bearer " + config.token;
        String userToken = CloudEndpointConfig.accountUserToken(
                base + "/v1/history-visibility", authorization);
        this.identity = userToken;
        // Preferences are namespaced by the account scope, so acknowledgements and the cursor are
        // kept per account.
        this.preferences = context.getApplicationContext()
                .getSharedPreferences(
                        scope.namespace("history-visibility-sync"),
                        Context.MODE_PRIVATE);
    }

    void kick(boolean pull) {
        // All state is touched on the main thread; calls from other threads re-post themselves
        // there.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post(() -> kick(pull));
            return;
        }
        if (closed) {
            return;
        }
        // OR-ed so a pull asked for by an earlier kick is not lost when a later one passes false.
        pullRequested |= pull;
        if (running) {
            again = true;
            return;
        }
        running = true;
        // Reset per run; changes from the previous run were already reported by finish.
        dirty = false;
        main.removeCallbacks(retry);
        store.exportVisibility(new ConversationHistoryStore.Callback<JSONArray>() {
            @Override public void onResult(JSONArray local) {
                if (closed) {
                    return;
                }
                ArrayList<JSONObject> pending = new ArrayList<>();
                try {
                    for (int index = 0; index < local.length(); index++) {
                        JSONObject item = local.getJSONObject(index);
                        // One malformed local item aborts the whole run rather than pushing a
                        // partial set.
                        if (!valid(item)) {
                            throw new IOException("Invalid visibility");
                        }
                        // Queues only items whose hiddenAt is newer than the time acknowledged
                        // under key(item); an item never acknowledged compares against 0, so any
                        // valid time qualifies.
                        if (preferences.getLong(key(item), 0L) < item.getLong("hiddenAt")) {
                            // Rebuilt from its string so the queued object is a separate instance
                            // from the exported one.
                            pending.add(new JSONObject(item.toString()));
                        }
                    }
                } catch (Exception exception) {
                    finish();
                    return;
                }
                push(pending, 0);
            }
            @Override public void onError(String message) { finish(); }
        });
    }

    private Request.Builder request(String url) {
        Request.Builder builder = new Request.Builder()
                .url(url)
                .header("Authorization", authorization)
                .header("Accept", "application/json");
        // The user-token header is sent only when the constructor obtained a token.
        if (identity != null) {
            builder.header("X-App-User-Token", identity);
        }
        return builder;
    }

    private interface Reply {
        void ready(JSONObject body);
        void failed();
    }

    private void exchange(Request request, Reply reply) {
        if (closed) {
            return;
        }
        Call call = http.newCall(request);
        // Recording the call makes any earlier in-flight call's reply stale.
        active = call;
        call.enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException exception) {
                main.post(() -> {
                    if (!closed && active == call) {
                        active = null;
                        reply.failed();
                    }
                });
            }

            @Override
            public void onResponse(
                    Call call,
                    Response response) {
                // try-with-resources closes the response on every path, including the thrown bound
                // errors.
                try (Response closing = response) {
                    if (!response.isSuccessful()) {
                        throw new IOException("Visibility unavailable");
                    }
                    ResponseBody body = response.body();
                    // Caps the body at 64 KiB: a declared length over 65536 fails, and
                    // request(65537) is true when more than 65536 bytes can be buffered, so a body
                    // with no declared length is bounded too.
                    if (body == null
                            || body.contentLength() > 64 * 1024
                            || body.source().request(64 * 1024 + 1)) {
                        throw new IOException("Visibility response bound");
                    }
                    // Parsing runs on the OkHttp thread; only the parsed object is handed to the
                    // main thread.
                    JSONObject value = new JSONObject(body.string());
                    // Delivered only while open and while this call is still active, so replies
                    // after close or from a replaced call are dropped.
                    main.post(() -> {
                        if (!closed && active == call) {
                            active = null;
                            reply.ready(value);
                        }
                    });
                } catch (Exception exception) {
                    main.post(() -> {
                        if (!closed && active == call) {
                            active = null;
                            reply.failed();
                        }
                    });
                }
            }
        });
    }

    private void push(ArrayList<JSONObject> pending, int start) {
        if (closed) {
            return;
        }
        // Stops at the end of the list or after 1000 items; with 250 pending, batches start at 0,
        // 100 and 200, and start 300 moves on to pull(0); items past 1000 are pushed by a later
        // run.
        if (start >= pending.size() || start >= MAX * 10) {
            pull(0);
            return;
        }
        JSONArray array = new JSONArray();
        for (int index = start;
             index < Math.min(pending.size(), start + MAX); index++) {
            array.put(pending.get(index));
        }
        try {
            JSONObject root = new JSONObject().put("version", 1).put("items", array);
            exchange(request(base + "/v1/history-visibility")
                            .post(RequestBody.create(root.toString(),
                                    MediaType.get("application/json; charset=utf-8")))
                            .build(),
                    new Reply() {
                        @Override public void ready(JSONObject response) {
                            JSONArray accepted = response.optJSONArray("items");
                            // The server must echo one item per sent item, in the same order.
                            if (response.optInt("version") != 1
                                    || accepted == null
                                    || accepted.length() != array.length()) {
                                finish();
                                return;
                            }
                            try {
                                for (int index = 0; index < accepted.length(); index++) {
                                    JSONObject item = accepted.getJSONObject(index);
                                    JSONObject expected = array.getJSONObject(index);
                                    // Each echoed item must match the sent kind and id and may
                                    // carry a later but not an earlier hiddenAt.
                                    if (!valid(item)
                                            || !item.getString("kind").equals(expected.getString("kind"))
                                            || !item.getString("id").equals(expected.getString("id"))
                                            || item.getLong("hiddenAt") < expected.getLong("hiddenAt")) {
                                        throw new IOException("Visibility acknowledgement");
                                    }
                                }
                            } catch (Exception exception) {
                                finish();
                                return;
                            }
                            // Echoed items are imported so a later server time wins locally; the
                            // batch is acknowledged only after that import succeeds.
                            store.importVisibility(accepted, new ConversationHistoryStore.Callback<Boolean>() {
                                @Override public void onResult(Boolean changed) {
                                    if (closed) {
                                        return;
                                    }
                                    dirty |= Boolean.TRUE.equals(changed);
                                    acknowledge(accepted);
                                    // Advances by the size of the batch just sent, e.g. from 100
                                    // to 200.
                                    push(pending, start + array.length());
                                }

                                @Override
                                public void onError(String message) {
                                    finish();
                                }
                            });
                        }

                        @Override public void failed() {
                            finish();
                        }
                    });
        } catch (Exception exception) {
            finish();
        }
    }

    private void pull(int page) {
        if (closed) {
            return;
        }
        // Without a requested pull, the push phase alone completes the run.
        if (!pullRequested) {
            finish();
            return;
        }
        // Starts at "0" and is advanced only after a page has been imported.
        String cursor = preferences.getString("cursor", "0");
        String url = HttpUrl.get(base + "/v1/history-visibility")
                .newBuilder()
                .addQueryParameter("limit", String.valueOf(MAX))
                .addQueryParameter("cursor", cursor)
                .build()
                .toString();
        exchange(request(url).get().build(), new Reply() {
            @Override
            public void ready(JSONObject response) {
                JSONArray items = response.optJSONArray("items");
                String next = response.optString("cursor", "");
                // A JSON null nextCursor counts as no further page.
                String followUp = response.isNull("nextCursor")
                        ? ""
                        : response.optString("nextCursor", "");
                // Rejects the page unless version is 1, it holds at most MAX items, the new cursor
                // is a valid decimal, and any nextCursor equals that new cursor and differs from
                // the one just sent, which stops a loop on one cursor.
                if (response.optInt("version") != 1
                        || items == null
                        || items.length() > MAX
                        || !cursor(next)
                        || (!followUp.isEmpty()
                        && (!followUp.equals(next) || followUp.equals(cursor)))) {
                    finish();
                    return;
                }
                try {
                    for (int index = 0; index < items.length(); index++) {
                        if (!valid(items.getJSONObject(index))) {
                            throw new IOException("Visibility item");
                        }
                    }
                } catch (Exception exception) {
                    finish();
                    return;
                }
                store.importVisibility(items, new ConversationHistoryStore.Callback<Boolean>() {
                    @Override
                    public void onResult(Boolean changed) {
                        if (closed) {
                            return;
                        }
                        dirty |= Boolean.TRUE.equals(changed);
                        acknowledge(items);
                        // Saved after the import, so a failed import refetches the same page on
                        // the next run.
                        preferences.edit().putString("cursor", next).apply();
                        // At most 10 pages (0 to 9) per run; when more remain after page 9 the run
                        // still ends and clears pullRequested, and the saved cursor resumes on the
                        // next pulling run.
                        if (!followUp.isEmpty() && page + 1 < 10) {
                            pull(page + 1);
                        } else {
                            pullRequested = false;
                            finish();
                        }
                    }

                    @Override
                    public void onError(String message) {
                        finish();
                    }
                });
            }

            @Override public void failed() {
                finish();
            }
        });
    }

    private void acknowledge(JSONArray items) {
        // Keeps the larger of the stored and received time per key, so acknowledgements never move
        // backward; if any item throws, the editor is dropped and nothing is written.
        SharedPreferences.Editor editor = preferences.edit();
        try {
            for (int index = 0; index < items.length(); index++) {
                JSONObject item = items.getJSONObject(index);
                editor.putLong(key(item),
                        Math.max(preferences.getLong(key(item), 0L),
                                item.getLong("hiddenAt")));
            }
        } catch (Exception ignored) {
            return;
        }
        editor.apply();
    }

    /**
     * Requires exactly three keys: kind "history" or "entry", an id of 1 to 160 letters, digits,
     * '.', '_', ':' or '-' starting with a letter or digit, and a whole positive hiddenAt up to
     * 8.64E15; e.g. 1.5 fails because rint gives 2.0.
     */
    static boolean valid(JSONObject value) {
        if (value == null
                || value.length() != 3
                || !value.has("kind")
                || !value.has("id")
                || !value.has("hiddenAt")) {
            return false;
        }
        String kind = value.optString("kind", "");
        String id = value.optString("id", "");
        Object time = value.opt("hiddenAt");
        if (!("history".equals(kind) || "entry".equals(kind))
                || !id.matches("[A-Za-z0-9][A-Za-z0-9._:-]{0,159}")
                || !(time instanceof Number)) {
            return false;
        }
        double epoch = ((Number) time).doubleValue();
        return epoch > 0d
                && epoch <= 8.64E15d
                && epoch == Math.rint(epoch);
    }

    /**
     * Allows "0" or up to 16 digits without a leading zero, no greater than 2^53 − 1; "007" fails
     * the pattern, and "9007199254740992" passes it but fails the bound.
     */
    private static boolean cursor(String value) {
        if (value == null || !value.matches("(?:0|[1-9][0-9]{0,15})")) {
            return false;
        }
        try {
            return Long.parseLong(value) <= 9007199254740991L;
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * Key is "ack:" plus 64 hex digits of SHA-256 over kind, newline and id, giving 68 characters
     * for any id; & 0xff prints byte -1 as "ff" rather than a sign-extended value.
     */
    private static String key(JSONObject value) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                (value.getString("kind") + "\n" + value.getString("id"))
                        .getBytes(StandardCharsets.UTF_8));
        StringBuilder output = new StringBuilder("ack:");
        for (byte item : digest) {
            output.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        }
        return output.toString();
    }

    /**
     * Ignored after close, so no listener call or retry follows it.
     */
    private void finish() {
        if (closed) {
            return;
        }
        running = false;
        if (dirty && listener != null) {
            listener.changed();
        }
        main.removeCallbacks(retry);
        if (again) {
            again = false;
            // kick ORs this into pullRequested, keeping a pending pull for the follow-up run.
            kick(pullRequested);
        } else {
            // On success and failure alike, another pulling run is scheduled in RETRY_MS.
            main.postDelayed(retry, RETRY_MS);
        }
    }

    @Override
    public void close() {
        closed = true;
        main.removeCallbacks(retry);
        if (active != null) {
            active.cancel();
            active = null;
        }
        // close is final: the closed flag blocks every entry point and the client's executor is
        // shut down.
        http.dispatcher().cancelAll();
        http.connectionPool().evictAll();
        http.dispatcher().executorService().shutdown();
    }
}
