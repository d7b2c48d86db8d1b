/*
 * Runs authenticated JSON calls against a fixed set of account routes on one background thread,
 * and hands each outcome to a dispatcher, which is the Android main thread by default. Each new
 * request cancels and replaces the previous one. A Job holds its cancel flag and its live call,
 * and active(job) is checked again before sending, while reading and inside the posted callback,
 * so stale results are dropped. Responses are size-capped, strictly UTF-8 decoded and must be one
 * JSON object. A root client can create read-only invitation children that share its config and
 * snapshots and are closed with it.
 */
package com.shop.fasttranslate;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.json.JSONTokener;

final class AccountPortalClient implements AutoCloseable {
    /**
     * Limit of 262,144 bytes on a response body, checked against the declared length and again
     * while streaming.
     */
    private static final int MAX_JSON = 256 * 1024;

    interface Handle { void cancel(); }
    interface Dispatch { void post(Runnable task); }
    interface Callback {
        void success(JSONObject body);
        void failure(String code);
    }

    private final CloudEndpointConfig config;
    private final String deviceToken;
    private final String storageScope;
    private final Call.Factory calls;
    private final Dispatch dispatch;
    private final OkHttpClient owned;
    /**
     * A single worker runs requests one at a time in submission order, and as a daemon thread it
     * does not keep the process alive.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "account-portal");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Runs Call.cancel away from the caller's thread, which may be the dispatcher thread calling
     * Job.cancel or a thread holding the client lock.
     */
    private final ExecutorService cleanup = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "account-portal-cleanup");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Null for a root client; children forward snapshot calls to it and may only GET the invites
     * route.
     */
    private final AccountPortalClient parent;
    private final Set<AccountPortalClient> children = new HashSet<>();
    private volatile boolean closed;
    /**
     * The only job whose result may be delivered; replacing or clearing it makes any older job
     * inactive.
     */
    private volatile Job current;
    /**
     * Taken from the profile field of a successful profile response and cleared on close.
     */
    private JSONObject profileSnapshot;
    /**
     * Kept only on a root client and handed out as copies.
     */
    private JSONObject invitationSnapshot;

    /**
     * Builds an owned client with a 5s connect, 10s read and 15s total timeout, no redirects and
     * no automatic retries, and delivers results on the main thread.
     */
    AccountPortalClient(CloudEndpointConfig config, String token) {
        this(config, token,
                new OkHttpClient.Builder()
                        .connectTimeout(5, TimeUnit.SECONDS)
                        .readTimeout(10, TimeUnit.SECONDS)
                        .callTimeout(15, TimeUnit.SECONDS)
                        .followRedirects(false)
                        .followSslRedirects(false)
                        .retryOnConnectionFailure(false)
                        .build());
    }

    private AccountPortalClient(CloudEndpointConfig config, String token, OkHttpClient client) {
        this(config, token, client, mainDispatch(), client);
    }

    /**
     * Uses a caller-supplied factory and dispatcher, so owned stays null and close does not
     * release that factory.
     */
    AccountPortalClient(CloudEndpointConfig config, String token, Call.Factory calls, Dispatch dispatch) {
        this(config, token, calls, dispatch, null);
    }

    private AccountPortalClient(CloudEndpointConfig config, String token, Call.Factory calls,
            Dispatch dispatch, OkHttpClient owned) {
        this(config, token, calls, dispatch, owned, null);
    }

    private AccountPortalClient(CloudEndpointConfig config, String token, Call.Factory calls,
            Dispatch dispatch, OkHttpClient owned, AccountPortalClient parent) {
        // A device token must be exactly 64 lowercase hex characters unless the config is a social
        // session, in which case it is not checked.
        if (config == null || (!config.socialSession()
                && (token == null || !token.matches("[a-f0-9]{64}")))
                || calls == null || dispatch == null) {
            throw new IllegalArgumentException("Invalid account transport");
        }
        this.config = config;
        this.deviceToken = token;
        this.calls = calls;
        this.dispatch = dispatch;
        this.owned = owned;
        this.parent = parent;
        // The scope is a 64-char SHA-256 hex string; social sessions hash the base URL plus a
        // fixed suffix with the config token, so their input differs from a device-token scope on
        // the same URL.
        storageScope = config.socialSession()
                ? scopeHash(config.baseUrl + "\nsocial-session", config.token)
                : scopeHash(config.baseUrl, token);
    }

    String storageScope() { return storageScope; }
    String relayBaseUrl() { return config.baseUrl; }
    JSONObject profileSnapshot() { return profileSnapshot; }

    /**
     * Drops closed children, then creates one that shares config, token, factory and dispatcher
     * but has no owned client, so closing it leaves the parent's transport open.
     */
    synchronized AccountPortalClient invitationChannel() {
        if (closed || parent != null) throw new IllegalStateException("Account transport unavailable");
        Iterator<AccountPortalClient> iterator = children.iterator();
        while (iterator.hasNext()) if (iterator.next().closed) iterator.remove();
        AccountPortalClient child = new AccountPortalClient(config, deviceToken, calls, dispatch,
                null, this);
        children.add(child);
        return child;
    }

    /**
     * Children delegate to the root, which returns a fresh copy so callers cannot change the
     * stored snapshot, or null once closed.
     */
    JSONObject invitationSnapshot() {
        if (parent != null) return parent.invitationSnapshot();
        synchronized (this) {
            return closed ? null : copy(invitationSnapshot);
        }
    }

    void rememberInvitation(JSONObject data) {
        if (parent != null) { parent.rememberInvitation(data); return; }
        synchronized (this) {
            // Null data, or data whose code fails InvitePosterCatalog.validCode, leaves the
            // previous snapshot in place.
            if (closed || data == null
                    || !InvitePosterCatalog.validCode(data.optString("code", ""))) return;
            invitationSnapshot = copy(data);
        }
    }

    /**
     * Deep copy by string round trip; any failure yields null instead of throwing.
     */
    private static JSONObject copy(JSONObject object) {
        if (object == null) return null;
        try { return new JSONObject(object.toString()); }
        catch (Exception ignored) { return null; }
    }

    static String scopeHash(String baseUrl, String token) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256")
                    .digest((baseUrl + "\n" + token).getBytes(StandardCharsets.UTF_8));
            StringBuilder result = new StringBuilder();
            // Masking each byte to 0..255 gives two lowercase hex digits per byte, so 32 digest
            // bytes become 64 characters.
            for (byte value : bytes) result.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            return result.toString();
        } catch (Exception ignored) { throw new IllegalStateException("Account storage scope unavailable"); }
    }

    private static Dispatch mainDispatch() {
        Handler main = new Handler(Looper.getMainLooper());
        return main::post;
    }

    /**
     * Checks the method (GET, POST or PATCH), the route and the callback, cancels the previous job
     * and makes the new one current before queueing it. If the client is closed or the executor
     * rejects the task, the returned handle is already cancelled and its callback is never run.
     */
    synchronized Handle request(String method, String route, JSONObject body, Callback callback) {
        if (!validRoute(route) || (!"GET".equals(method) && !"POST".equals(method)
                && !"PATCH".equals(method)) || callback == null) {
            throw new IllegalArgumentException("Invalid account request");
        }
        if (parent != null && (!"GET".equals(method) || !"/v1/account/invites".equals(route))) {
            throw new IllegalArgumentException("Invitation channel is read-only");
        }
        if (current != null) current.cancel();
        Job job = new Job(callback);
        current = job;
        // Binds as closed, or this is a child whose parent is closed.
        if (closed || parent != null && parent.closed) {
            job.cancelled.set(true);
            return job;
        }
        try { io.execute(() -> execute(job, method, route, body)); }
        catch (RuntimeException rejected) { job.cancelled.set(true); }
        return job;
    }

    /**
     * Exact routes, plus order routes whose id is 1 to 100 letters, digits, underscores or
     * hyphens, optionally ending in /simulate; for example
     * /v1/account/recharge/orders/ab_1/simulate passes, and an id containing a dot fails.
     */
    static boolean validRoute(String route) {
        return route != null && (route.equals("/v1/account/profile")
                || route.equals("/v1/account/contact-change")
                || route.equals("/v1/account/invites")
                || route.equals("/v1/account/delete")
                || route.equals("/v1/account/delete/schedule")
                || route.equals("/v1/account/logout")
                || route.equals("/v1/account/recharge/options")
                || route.equals("/v1/account/recharge/orders")
                || route.matches("/v1/account/recharge/orders/[A-Za-z0-9_-]{1,100}(?:/simulate)?"));
    }

    /**
     * Live only while this client and any parent are open, the job is still current and it has not
     * been cancelled.
     */
    private boolean active(Job job) {
        return !closed && (parent == null || !parent.closed) && current == job
                && !job.cancelled.get();
    }

    private void execute(Job job, String method, String route, JSONObject body) {
        // Starts as the network error and is overwritten as the response is understood, so an
        // exception reports the last code reached.
        String code = "ACCOUNT_NETWORK_ERROR";
        try {
            if (!active(job)) return;
            Request.Builder builder = new Request.Builder()
                    .url(config.baseUrl + route)
                    .header("Authorization", "Bearer " + config.token)
                    .header("Accept", "application/json");
            if ("GET".equals(method)) builder.get();
            else builder.method(method, RequestBody.create((body == null ? new JSONObject() : body).toString(),
                    MediaType.get("application/json; charset=utf-8")));
            // Device-token sessions add the token header; social sessions send only the bearer
            // token.
            if (!config.socialSession()) builder.header("X-App-User-Token", deviceToken);
            Request request = builder.build();
            Call call = calls.newCall(request);
            // Stored before the recheck so a concurrent Job.cancel can reach the call; if the job
            // is already inactive, the call is cancelled here.
            job.call = call;
            if (!active(job)) {
                cancel(call);
                return;
            }
            try (Response response = call.execute()) {
                if (!active(job)) return;
                // A missing body or a non-JSON content type, compared case-insensitively, ends as
                // the network error code.
                if (response.body() == null || !response.header("Content-Type", "").toLowerCase(java.util.Locale.ROOT)
                        .startsWith("application/json")) {
                    throw new IOException("Invalid account response");
                }
                // A declared length of -1 means unknown and passes this check; the running total
                // is checked per chunk, e.g. 262,000 buffered plus a 4,096-byte read is 266,096
                // and fails.
                if (response.body().contentLength() > MAX_JSON) throw new IOException("Large account response");
                java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream();
                try (java.io.InputStream stream = response.body().byteStream()) {
                    byte[] chunk = new byte[4096];
                    int read;
                    while ((read = stream.read(chunk)) >= 0) {
                        if (!active(job)) return;
                        if (output.size() + read > MAX_JSON) throw new IOException("Large account response");
                        output.write(chunk, 0, read);
                    }
                }
                // The strict decoder throws on invalid UTF-8 instead of replacing bad bytes.
                String text = StandardCharsets.UTF_8.newDecoder()
                        .onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT)
                        .decode(java.nio.ByteBuffer.wrap(output.toByteArray()))
                        .toString();
                JSONTokener tokens = new JSONTokener(text);
                Object value = tokens.nextValue();
                // Requires one JSON object with only whitespace after it, since nextClean returns
                // 0 at end of input.
                if (!(value instanceof JSONObject) || tokens.nextClean() != 0) {
                    throw new IOException("Invalid account response");
                }
                JSONObject payload = (JSONObject) value;
                if (response.code() >= 200 && response.code() < 300) {
                    // The job is checked again under the lock because it may have been replaced or
                    // cancelled meanwhile; current is cleared before the callback runs outside the
                    // lock.
                    dispatch.post(() -> {
                        synchronized (AccountPortalClient.this) {
                            if (!active(job)) return;
                            current = null;
                            if ("/v1/account/profile".equals(route)) {
                                JSONObject profile = payload.optJSONObject("profile");
                                if (profile != null) profileSnapshot = profile;
                            }
                        }
                        job.callback.success(payload);
                    });
                    return;
                }
                // Prefers error.code from the body, falling back to ACCOUNT_HTTP_ plus the status,
                // e.g. ACCOUNT_HTTP_503, when it is missing or is not 1 to 100 uppercase letters,
                // digits or underscores.
                JSONObject error = payload.optJSONObject("error");
                code = error == null ? "ACCOUNT_HTTP_" + response.code()
                        : error.optString("code", "ACCOUNT_HTTP_" + response.code());
                if (!code.matches("[A-Z0-9_]{1,100}")) code = "ACCOUNT_HTTP_" + response.code();
            } finally {
                job.call = null;
            }
        } catch (InterruptedIOException ignored) {
            // Timeouts, including the 15s call timeout of the owned client, arrive as interrupted
            // I/O.
            code = "ACCOUNT_TIMEOUT";
        } catch (Exception ignored) {
            // Keeps the error code reached so far.
        }
        final String failureCode = code;
        // A failure is also delivered only if the job is still active when the posted task runs.
        dispatch.post(() -> {
            synchronized (AccountPortalClient.this) {
                if (!active(job)) return;
                current = null;
            }
            job.callback.failure(failureCode);
        });
    }

    synchronized void cancel() {
        if (current != null) current.cancel();
        current = null;
    }

    /**
     * Cleanup is queued on its own thread; after close the executor rejects it and it is skipped.
     */
    private void cancel(Call call) {
        if (call == null) return;
        try { cleanup.execute(call::cancel); }
        catch (RuntimeException ignored) { /* Cleanup executor already shut down. */ }
    }

    @Override
    public synchronized void close() {
        if (closed) return;
        closed = true;
        invitationSnapshot = null;
        profileSnapshot = null;
        for (AccountPortalClient child : children) child.close();
        children.clear();
        cancel();
        io.shutdownNow();
        cleanup.shutdown();
        if (owned != null) NetworkCleanup.close(owned, null);
    }

    /**
     * The handle given to callers; cancel sets the flag first so active() turns false, then
     * cancels any live call.
     */
    private final class Job implements Handle {
        final Callback callback;
        volatile Call call;
        final AtomicBoolean cancelled = new AtomicBoolean();
        Job(Callback callback) { this.callback = callback; }
        @Override public void cancel() {
            cancelled.set(true);
            AccountPortalClient.this.cancel(call);
        }
    }
}
