/*
 * Sends GET and POST JSON requests and JPEG image fetches to a fixed list of market paths on three
 * daemon worker threads, and hands each outcome to callbacks through a Dispatch, which by default
 * posts to the Android main looper. Each call creates a Job that serves as the returned Handle and
 * holds the live HTTP call. The Job stays in a shared set until its final step runs on the
 * dispatch side. A callback fires only while the client is open and the job is uncancelled, so
 * cancelExcept and close silence pending replies. After close, new calls return an already
 * cancelled handle and never reply.
 */
package com.shop.fasttranslate;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.json.JSONTokener;

/** Bounded cloud-market HTTP client with cancellable jobs. */
final class MarketClient implements AutoCloseable {
    interface Handle { void cancel(); }
    interface Reply { void ready(JSONObject body); void failed(String code); }
    interface ImageReply { void ready(byte[] bytes); void failed(); }
    interface Dispatch { void post(Runnable work); }

    /**
     * Largest body read, in bytes: 2 MiB (2,097,152) for JSON and 3 MiB for images. read() throws
     * once the running total would pass the limit.
     */
    private static final int JSON_LIMIT = 2 * 1024 * 1024;
    private static final int IMAGE_LIMIT = 3 * 1024 * 1024;

    private final CloudEndpointConfig config;
    private final String deviceToken;
    private final Call.Factory calls;
    private final Dispatch dispatch;
    /**
     * This is the client built by this class itself, and close() shuts it down. It is null when
     * the caller supplies its own Call.Factory, and close() then leaves that factory alone.
     */
    private final OkHttpClient owned;
    /**
     * Holds jobs whose final dispatch step has not yet run. Iterating it must hold the set's own
     * lock, as cancelExcept and close do.
     */
    private final Set<Job> jobs = Collections.synchronizedSet(new HashSet<>());
    private final ExecutorService io = Executors.newFixedThreadPool(3,
        r -> { Thread t = new Thread(r, "market-http"); t.setDaemon(true); return t; });
    private volatile boolean closed;

    MarketClient(CloudEndpointConfig config, String deviceToken) {
        // Redirects and silent connection retries are turned off. The 75-second call timeout
        // bounds the whole exchange, and request() reports such a timeout as MARKET_TIMEOUT.
        this(config, deviceToken, new OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS)
            .callTimeout(75, TimeUnit.SECONDS).followRedirects(false).followSslRedirects(false)
            .retryOnConnectionFailure(false).build());
    }

    private MarketClient(CloudEndpointConfig config, String deviceToken, OkHttpClient client) {
        // The built client serves both as the call factory and as the owned client, and replies
        // are posted to the main thread.
        this(config, deviceToken, client, new Handler(Looper.getMainLooper())::post, client);
    }

    MarketClient(CloudEndpointConfig config, String deviceToken, Call.Factory calls,
                 Dispatch dispatch) { this(config, deviceToken, calls, dispatch, null); }

    private MarketClient(CloudEndpointConfig config, String deviceToken, Call.Factory calls,
                         Dispatch dispatch, OkHttpClient owned) {
        // A device token is needed only when the config is not a social session. It must then be
        // exactly 64 lowercase hex characters, so an uppercase or 63-character token is rejected.
        boolean validAccount = config != null && calls != null && dispatch != null
            && (config.socialSession()
                || deviceToken != null && deviceToken.matches("[a-f0-9]{64}"));
        if (!validAccount) throw new IllegalArgumentException("Invalid market account");
        this.config = config; this.deviceToken = deviceToken;
        this.calls = calls; this.dispatch = dispatch; this.owned = owned;
    }

    /**
     * Allow-list checked before any work. GET may reach config, the post list or one post; POST
     * may reach search, prepare, publish, or a post's contacts, state or report. Ids are 1 to 100
     * letters, digits, underscores or hyphens, so a slash or dot inside an id fails the match, and
     * any other method returns false.
     */
    static boolean validRoute(String method, String path) {
        if (path == null) return false;
        if ("GET".equals(method)) return path.equals("/v1/market/config")
            || path.equals("/v1/market/posts")
            || path.matches("/v1/market/posts/[A-Za-z0-9_-]{1,100}");
        return "POST".equals(method) && (path.equals("/v1/market/search")
            || path.equals("/v1/market/prepare") || path.equals("/v1/market/publish")
            || path.matches("/v1/market/posts/[A-Za-z0-9_-]{1,100}/(?:contacts|state|report)"));
    }

    static boolean validImage(String path) {
        return path != null && path.matches(
            "/v1/market/posts/[A-Za-z0-9_-]{1,100}/images/[A-Za-z0-9_-]{1,100}");
    }

    Handle request(String method, String path, JSONObject body, Reply reply) {
        if (!validRoute(method, path) || reply == null) throw new IllegalArgumentException("Invalid market route");
        // The job is registered before the closed check. A racing close therefore either cancels
        // it in its sweep or has already set the flag that this check sees.
        Job job = new Job(); jobs.add(job);
        if (closed) { job.cancel(); jobs.remove(job); return job; }
        // A null body is sent as an empty JSON object on POST; GET ignores the payload.
        String payload = body == null ? "{}" : body.toString();
        io.execute(() -> {
            // Starts as the network error, so a failure before any response, such as a refused
            // connection, reports this code.
            String errorCode = "MARKET_NETWORK_ERROR";
            try {
                Request.Builder builder = headers(path);
                if ("GET".equals(method)) builder.get();
                else builder.post(RequestBody.create(payload,
                    MediaType.get("application/json; charset=utf-8")));
                // The call is stored before the next check so that Job.cancel can reach it. A
                // cancel that came earlier found no call, so the check cancels the call here
                // instead.
                job.call = calls.newCall(accountRequest(builder.build()));
                if (!active(job)) { job.cancel(); dispatch.post(() -> jobs.remove(job)); return; }
                try (Response response = job.call.execute()) {
                    if (!active(job)) { dispatch.post(() -> jobs.remove(job)); return; }
                    // Fallback code used when the body cannot be read or parsed.
                    if (response.isSuccessful()) errorCode = "MARKET_NETWORK_ERROR";
                    else if (response.code() == 401) errorCode = "ACCOUNT_UNAUTHORIZED";
                    else if (response.code() == 403) errorCode = "MARKET_FORBIDDEN";
                    else errorCode = "MARKET_HTTP_" + response.code();
                    // A body not declared as JSON skips parsing and fails with the status code
                    // chosen above. For example, a 502 HTML page reports MARKET_HTTP_502, and a
                    // 200 text page reports MARKET_NETWORK_ERROR.
                    boolean json = response.body() != null
                        && response.header("Content-Type", "").toLowerCase(Locale.ROOT)
                            .startsWith("application/json");
                    if (!json) throw new IOException();
                    byte[] bytes = read(response.body().byteStream(), JSON_LIMIT, job);
                    JSONTokener tokener = new JSONTokener(new String(bytes, StandardCharsets.UTF_8));
                    Object parsed = tokener.nextValue();
                    // Only one top-level object with nothing after it is accepted. An array or
                    // "{}x" throws and keeps the fallback code.
                    if (!(parsed instanceof JSONObject) || tokener.nextClean() != 0) throw new IOException();
                    JSONObject result = (JSONObject) parsed;
                    if (response.isSuccessful()) {
                        // active is checked again on the dispatch thread, because cancel or close
                        // may come between posting and running.
                        dispatch.post(() -> { if (active(job)) reply.ready(result); jobs.remove(job); });
                        return;
                    }
                    // For an error status, the server's error.code replaces the fallback when it
                    // is 1 to 100 uppercase letters, digits or underscores. For example, a 409
                    // body {"error":{"code":"POST_TAKEN"}} reports POST_TAKEN, while "bad code"
                    // becomes MARKET_NETWORK_ERROR.
                    JSONObject error = result.optJSONObject("error");
                    String code = error == null ? "MARKET_HTTP_" + response.code()
                        : error.optString("code", "MARKET_HTTP_" + response.code());
                    errorCode = code.matches("[A-Z0-9_]{1,100}") ? code : "MARKET_NETWORK_ERROR";
                }
            } catch (InterruptedIOException error) {
                // Socket timeouts and call timeouts are InterruptedIOException subtypes, so they
                // land here. A cancelled job still reaches no callback because of the active check
                // below.
                errorCode = "MARKET_TIMEOUT";
            } catch (Exception error) {
                // the code chosen so far is reported
            }
            String failure = errorCode;
            dispatch.post(() -> {
                if (active(job)) reply.failed(failure); jobs.remove(job);
            });
        });
        return job;
    }

    /**
     * Follows the same job life cycle as request. Any failure, whether a non-2xx status, a
     * non-image content type or a body over 3 MiB, ends in failed() with no code.
     */
    Handle image(String path, ImageReply reply) {
        if (!validImage(path) || reply == null) throw new IllegalArgumentException("Invalid market image");
        Job job = new Job(); jobs.add(job);
        if (closed) { job.cancel(); jobs.remove(job); return job; }
        io.execute(() -> {
            try {
                // Accept is set after headers(), so image/jpeg replaces the JSON value.
                Request request = headers(path).header("Accept", "image/jpeg").get().build();
                job.call = calls.newCall(accountRequest(request));
                if (!active(job)) { job.cancel(); dispatch.post(() -> jobs.remove(job)); return; }
                try (Response response = job.call.execute()) {
                    if (!response.isSuccessful() || response.body() == null
                        || !response.header("Content-Type", "").toLowerCase(Locale.ROOT)
                            .startsWith("image/")) throw new IOException();
                    byte[] bytes = read(response.body().byteStream(), IMAGE_LIMIT, job);
                    dispatch.post(() -> { if (active(job)) reply.ready(bytes); jobs.remove(job); });
                }
            } catch (Exception error) {
                dispatch.post(() -> { if (active(job)) reply.failed(); jobs.remove(job); });
            }
        });
        return job;
    }

    /**
     * Every request carries the endpoint's bearer token and the no-cache headers.
     */
    private Request.Builder headers(String path) {
        Request.Builder builder = new Request.Builder()
            .url(config.baseUrl + path).header("Authorization", "Bearer " + config.token)
            .header("Accept", "application/json").header("Cache-Control", "no-cache, no-store");
        if (!config.socialSession())
            builder.header("X-App-User-Token", deviceToken);
        return builder;
    }

    /**
     * The device token header is applied again after AccountRequestHeaders.attach, so it is that
     * header's final value for device accounts. Social sessions keep whatever attach produced.
     */
    private Request accountRequest(Request request) {
        Request withSession = AccountRequestHeaders.attach(request);
        if (config.socialSession()) return withSession;
        return withSession.newBuilder()
            .header("X-App-User-Token", deviceToken).build();
    }

    /**
     * Reads in 8 KiB chunks and stops early on cancel or close, not only at end of stream. The
     * source is closed whether the method returns or throws.
     */
    private byte[] read(InputStream stream, int limit, Job job) throws IOException {
        try (InputStream source = stream) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] chunk = new byte[8 * 1024];
            for (int read; (read = source.read(chunk)) != -1;) {
                // With JSON_LIMIT, a body of exactly 2,097,152 bytes passes, and one byte more
                // throws before it is buffered.
                if (!active(job) || output.size() + read > limit) throw new IOException();
                output.write(chunk, 0, read);
            }
            return output.toByteArray();
        }
    }

    private boolean active(Job job) { return !closed && !job.cancelled; }

    /**
     * Cancelled jobs stay in the set until their own posted step removes them. Passing null
     * cancels every job.
     */
    void cancelExcept(Handle current) {
        synchronized (jobs) { for (Job job : jobs) if (job != current) job.cancel(); }
    }

    @Override public void close() {
        // Set before the sweep, so a job registered afterwards is caught by the closed check in
        // request or image, and running workers stop delivering.
        closed = true;
        synchronized (jobs) { for (Job job : jobs) job.cancel(); jobs.clear(); }
        // Interrupts the workers and drops queued tasks that have not started; their jobs were
        // already cleared, so they never call back.
        io.shutdownNow();
        if (owned != null) NetworkCleanup.close(owned, null);
    }

    /**
     * Cancelling sets the flag read by active() and cancels the HTTP call once one is attached. It
     * may be called more than once.
     */
    private static final class Job implements Handle {
        volatile Call call;
        volatile boolean cancelled;
        @Override public void cancel() {
            cancelled = true;
            Call current = call;
            if (current != null) current.cancel();
        }
    }
}
