/*
 * Wraps an account sign-in service reached over HTTP. It reads provider settings, starts provider
 * flows, polls their result, completes WeChat callbacks, runs SMS challenges and restores or
 * finalizes accounts awaiting deletion. Each public method checks its arguments, builds a request
 * and passes it to send, which enqueues it and delivers one outcome through the Dispatch. Only one
 * request is tracked at a time: a new send cancels the previous Job, and a late answer from a
 * superseded or closed job is dropped. Response bodies pass through readObject and then a Decoder,
 * whose JSONException becomes OAUTH_RESPONSE_INVALID.
 */
package com.shop.fasttranslate;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

final class SocialLoginClient implements AutoCloseable {
    /**
     * Chooses the thread callbacks run on; the default posts to the Android main looper.
     */
    interface Dispatch { void post(Runnable task); }
    interface Callback<T> {
        void success(T value);

        void failure(String error);

        /**
         * send calls this form for every HTTP error, with 0 when no retry delay was accepted;
         * implementations that ignore delays get the plain failure.
         */
        default void failure(String error, int retryAfterSeconds) {
            failure(error);
        }
    }
    interface Handle { void cancel(); }
    /**
     * Server error codes that, with status 429, make send extract a retry delay.
     */
    static final String SMS_TRY_LATER = "SMS_TRY_LATER";
    static final String SMS_DEVICE_DAILY_LIMIT =
        "SMS_DEVICE_DAILY_LIMIT";

    /**
     * Provider switches read from the /providers response; decoding fails if either flag is
     * missing or not a real JSON boolean.
     */
    static final class Providers {
        final boolean yandex, wechat;
        final String wechatAppId;

        private Providers(JSONObject json) throws JSONException {
            yandex = booleanField(json, "yandex");
            wechat = booleanField(json, "wechat");
            wechatAppId = optionalString(json, "wechatAppId");
            // A WeChat app id is required whenever WeChat is enabled and validated whenever
            // present, so an id of 8 to 128 allowed characters must appear in both cases.
            if ((wechat || wechatAppId != null)
                    && (wechatAppId == null
                    || !wechatAppId.matches("[A-Za-z0-9_-]{8,128}"))) {
                throw new JSONException("Invalid WeChat configuration");
            }
        }
    }

    /**
     * Server state for one provider login, carried into later result or completeWechat calls.
     */
    static final class Flow {
        final String provider, intent, flowId, flowToken, state;
        final String authorizationUrl;
        /**
         * The client base URL at creation; requireOwnedFlow rejects flows whose origin differs
         * from the calling client's base URL.
         */
        private final String origin;
        /**
         * Auth headers reused on every follow-up request of a link flow; null for other intents.
         */
        private final LinkProof linkProof;

        private Flow(String provider, String intent, String origin,
                LinkProof linkProof, JSONObject json)
                throws JSONException {
            this(provider, intent, origin, linkProof, json, false);
        }

        private Flow(String provider, String intent, String origin,
                LinkProof linkProof, JSONObject json,
                boolean trustedPendingRestore) throws JSONException {
            this.provider = provider;
            this.intent = intent;
            this.origin = origin;
            this.linkProof = linkProof;
            flowId = opaque(json, "flowId");
            flowToken = opaque(json, "flowToken");
            state = opaque(json, "state");
            authorizationUrl = optionalString(json, "authorizationUrl");
            // Flows rebuilt from saved state must carry no authorization URL; fresh "yandex" flows
            // must carry a URL bound to this state; any other provider must carry none.
            boolean validUrl = trustedPendingRestore
                ? authorizationUrl == null
                : "yandex".equals(provider)
                ? validYandexUrl(authorizationUrl, state)
                : authorizationUrl == null;
            if (!validUrl) throw new JSONException(
                "Invalid provider authorization URL");
        }

        /**
         * Returns an empty string for flows without a link proof.
         */
        String proofFingerprint() {
            return linkProof == null ? "" : linkProof.fingerprint();
        }
    }

    /**
     * Proof that an account awaits deletion; restoreToken stays private and is sent only by
     * restoreAccount and finalizeAccountDeletion.
     */
    static final class DeletionProof {
        final String accountId, deleteAfter;
        private final String restoreToken;

        private DeletionProof(JSONObject json) throws JSONException {
            accountId = requiredString(json, "accountId");
            deleteAfter = requiredString(json, "deleteAfter");
            restoreToken = requiredString(json, "restoreToken");
            // The id must be a lowercase hyphenated UUID and the token a fixed prefix plus 64 hex
            // digits; the deadline format is left to AccountDeletionDeadline.
            if (!accountId.matches("[0-9a-f]{8}-[0-9a-f]{4}-"
                    + "[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")
                    || !AccountDeletionDeadline.valid(deleteAfter)
                    || !restoreToken.matches("wan_restore_[a-f0-9]{64}")) {
                throw new JSONException("Invalid account recovery proof");
            }
        }
    }

    /**
     * Decoded login outcome; the checks bind each status to which optional fields may appear for
     * the given intent.
     */
    static final class Result {
        final String status, sessionToken, error;
        final boolean restored;
        final User user;
        final DeletionProof deletionProof;

        private Result(String intent, JSONObject json) throws JSONException {
            status = requiredString(json, "status");
            if (!"pending".equals(status) && !"complete".equals(status)
                    && !"failed".equals(status)
                    && !"deletion_pending".equals(status)) {
                throw new JSONException("Unknown login status");
            }
            // error is set only for "failed", and an unsafe or absent code becomes OAUTH_FAILED.
            error = "failed".equals(status)
                ? safeError(optionalString(json, "error"), "OAUTH_FAILED")
                : null;
            deletionProof = "deletion_pending".equals(status)
                ? new DeletionProof(json) : null;
            // An absent or null "restored" reads as false; any other non-boolean fails decoding.
            restored = !json.isNull("restored")
                && booleanField(json, "restored");
            if (restored
                    && (!"signin".equals(intent)
                    || !"complete".equals(status))) {
                throw new JSONException("Unexpected account restoration result");
            }
            // && binds before ||: a proof is refused for link flows, and a restoreToken without
            // deletion_pending status is refused.
            if (deletionProof != null && "link".equals(intent)
                    || deletionProof == null && !json.isNull("restoreToken")) {
                throw new JSONException("Unexpected account recovery proof");
            }
            // Only a complete result may carry a session; a signin must carry both token and user,
            // while link results may omit them.
            if ("complete".equals(status)) {
                sessionToken = optionalString(json, "sessionToken");
                JSONObject value = json.optJSONObject("user");
                user = value == null ? null : new User(value);
                if (sessionToken != null && !validSessionToken(sessionToken)) {
                    throw new JSONException("Invalid login session");
                }
                if ("signin".equals(intent)
                        && (sessionToken == null || user == null)) {
                    throw new JSONException("Missing login session");
                }
                // A restore flow may not finish by itself; it must end in deletion_pending so the
                // caller chooses between restoreAccount and finalizeAccountDeletion.
                if ("restore".equals(intent)) {
                    throw new JSONException(
                        "Recovery requires an explicit decision");
                }
            } else {
                // Pending, failed and deletion_pending results must not leak a session token.
                if (!json.isNull("sessionToken")) {
                    throw new JSONException("Unexpected login session");
                }
                sessionToken = null;
                user = null;
            }
        }
    }

    static final class User {
        final String id, name, language;
        private User(JSONObject json) throws JSONException {
            id = opaque(json, "id");
            name = optionalString(json, "name");
            language = optionalString(json, "language");
            // (?s) lets .* cross line breaks, so a name with several control characters, such as
            // two newlines, is still rejected.
            if (name != null && (name.length() > 100
                    || name.matches("(?s).*\\p{Cntrl}.*"))) {
                throw new JSONException("Invalid account name");
            }
            // Only the two supported UI languages are accepted; null means none given.
            if (language != null && !"zh".equals(language)
                    && !"ru".equals(language)) {
                throw new JSONException("Invalid account language");
            }
        }
    }

    /**
     * Server-issued SMS challenge; verifySms echoes its id.
     */
    static final class SmsChallenge {
        final String id;
        final int retryAfterSeconds;

        private SmsChallenge(JSONObject json) throws JSONException {
            id = requiredString(json, "challengeId");
            retryAfterSeconds = json.getInt("retryAfterSeconds");
            // The id must be 48 hex digits and the resend delay 1 to 300 seconds.
            if (!id.matches("[a-f0-9]{48}")
                    || retryAfterSeconds < 1 || retryAfterSeconds > 300) {
                throw new JSONException("Invalid SMS challenge");
            }
        }
    }

    /**
     * Turns a parsed body into a value; a thrown JSONException is reported as
     * OAUTH_RESPONSE_INVALID.
     */
    private interface Decoder<T> { T read(JSONObject json) throws JSONException; }

    /**
     * 16384 bytes, checked against both the declared length and the bytes actually read.
     */
    private static final int MAX_JSON = 16 * 1024;
    private static final MediaType JSON = MediaType.get(
        "application/json; charset=utf-8");
    private static final String ROOT = "/v1/account/oauth";
    private static final String SMS_ROOT = "/v1/account/sms";
    private final String baseUrl;
    private final Call.Factory calls;
    private final Dispatch dispatch;
    /**
     * Non-null only for the no-argument constructor; close then shuts it down, and its presence
     * forbids loopback base URLs.
     */
    private final OkHttpClient owned;
    /**
     * Single daemon thread that runs Call.cancel so callers never cancel a call on their own
     * thread.
     */
    private final ExecutorService cleanup =
        Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "social-login-cleanup");
            thread.setDaemon(true);
            return thread;
        });
    /**
     * The one job whose answer may still be delivered; guarded by this object's monitor.
     */
    private Job current;
    /**
     * Once true, send returns do-nothing handles and never calls back.
     */
    private boolean closed;

    /**
     * Redirects and connection retries are off, so every answer comes from exactly the requested
     * URL; onResponse checks this again for injected transports.
     */
    SocialLoginClient() {
        this(new OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(12, TimeUnit.SECONDS)
            .callTimeout(15, TimeUnit.SECONDS)
            .followRedirects(false)
            .followSslRedirects(false)
            .retryOnConnectionFailure(false)
            .build());
    }

    private SocialLoginClient(OkHttpClient client) {
        this("https://api.translator.example", client, mainDispatch(), client);
    }

    SocialLoginClient(String baseUrl, Call.Factory calls, Dispatch dispatch) {
        this(baseUrl, calls, dispatch, null);
    }

    /**
     * Accepts only the fixed production base URL, or a loopback host when the caller supplies the
     * transport; any failure, including URI parsing, becomes one generic IllegalArgumentException.
     */
    private SocialLoginClient(String baseUrl, Call.Factory calls,
            Dispatch dispatch, OkHttpClient owned) {
        try {
            this.baseUrl = CloudEndpointConfig.normalizeBaseUrl(baseUrl);
            URI parsed = new URI(this.baseUrl);
            boolean test = owned == null && ("127.0.0.1".equals(parsed.getHost())
                || "localhost".equals(parsed.getHost()));
            if (!"https://api.translator.example".equals(this.baseUrl)
                    && !test || calls == null || dispatch == null) {
                throw new IllegalArgumentException();
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid social login transport");
        }
        this.calls = calls;
        this.dispatch = dispatch;
        this.owned = owned;
    }

    /**
     * GETs the provider settings and decodes them into Providers.
     */
    Handle providers(Callback<Providers> callback) {
        return send(request("/providers").get().build(), Providers::new, callback);
    }

    /**
     * Rejects unknown provider, intent or language before any network work; for "yandex" sign-ins
     * the body also asks the server to report a pending account restore.
     */
    Handle start(String provider, String intent, String language,
            CloudEndpointConfig endpoint, String identityToken,
            Callback<Flow> callback) {
        if (!("yandex".equals(provider) || "wechat".equals(provider))
                || !("signin".equals(intent) || "link".equals(intent)
                || "restore".equals(intent))
                || !("zh".equals(language) || "ru".equals(language))) {
            throw new IllegalArgumentException("Invalid social login intent");
        }
        LinkProof linkProof = linkProof(intent, endpoint, identityToken);
        JSONObject body = object(
            "provider", provider, "intent", intent, "language", language);
        if ("yandex".equals(provider)) {
            requestPendingRestore(body, intent);
        }
        // The Flow records this client's base URL and link proof, so result and completeWechat
        // later send the same auth headers.
        return send(post(request("/start", linkProof), body),
            json -> new Flow(provider, intent, baseUrl, linkProof, json),
            callback);
    }

    /**
     * Rebuilds a saved "yandex" flow without contacting the server; the saved JSON must not
     * contain an authorization URL.
     */
    Flow restoreYandexFlow(String intent, CloudEndpointConfig endpoint,
            String identityToken, JSONObject json) throws JSONException {
        if (!("signin".equals(intent) || "link".equals(intent)
                || "restore".equals(intent))) {
            throw new JSONException("Invalid saved Yandex intent");
        }
        LinkProof linkProof = linkProof(intent, endpoint, identityToken);
        return new Flow("yandex", intent, baseUrl, linkProof, json, true);
    }

    /**
     * Link flows need proof of the current account: either a session token alone, or an endpoint
     * on this base URL with its token plus a 64-hex device token. Other intents must pass neither
     * and get null, so no auth headers are sent.
     */
    private LinkProof linkProof(String intent, CloudEndpointConfig endpoint,
            String identityToken) {
        if ("link".equals(intent)) {
            if (endpoint == null) {
                if (!validSessionToken(identityToken)) {
                    throw new IllegalArgumentException("Invalid link identity");
                }
            } else {
                if (!baseUrl.equals(endpoint.baseUrl)
                        || identityToken == null
                        || !identityToken.matches("[a-f0-9]{64}")) {
                    throw new IllegalArgumentException("Invalid link identity");
                }
            }
            return endpoint == null
                ? new LinkProof(identityToken, null)
                : new LinkProof(endpoint.token, identityToken);
        }
        if (endpoint != null || identityToken != null) {
            throw new IllegalArgumentException("Unexpected sign-in credentials");
        }
        return null;
    }

    /**
     * Requests an SMS code; the intent is not checked here beyond linkProof, and signin again asks
     * for pending-restore reporting.
     */
    Handle sendSms(String phone, String deviceId, String intent,
            CloudEndpointConfig endpoint, String identityToken,
            Callback<SmsChallenge> callback) {
        LinkProof linkProof = linkProof(intent, endpoint, identityToken);
        JSONObject body = object(
            "phone", phone, "deviceId", deviceId, "intent", intent);
        requestPendingRestore(body, intent);
        return send(post(request(SMS_ROOT, "/start", linkProof), body),
            SmsChallenge::new, callback);
    }

    /**
     * Sends the code for the given challenge; the decoded result must either hold a deletion proof
     * or be complete with a user, so a complete link answer without user is refused.
     */
    Handle verifySms(String phone, String code, String deviceId,
            String language, SmsChallenge challenge, String intent,
            CloudEndpointConfig endpoint, String identityToken,
            Callback<Result> callback) {
        LinkProof linkProof = linkProof(intent, endpoint, identityToken);
        JSONObject body = object("phone", phone, "code", code,
            "deviceId", deviceId, "language", language,
            "challengeId", challenge.id, "intent", intent);
        return send(post(request(SMS_ROOT, "/verify", linkProof), body), json -> {
            Result result = new Result(intent, json);
            if (result.deletionProof == null
                    && (!"complete".equals(result.status) || result.user == null)) {
                throw new JSONException("Incomplete SMS login result");
            }
            return result;
        }, callback);
    }

    Handle result(Flow flow, Callback<Result> callback) {
        return result(flow, null, callback);
    }

    /**
     * Polls a flow's outcome; the receipt is allowed only for "yandex" flows and must be 64 hex
     * digits.
     */
    Handle result(Flow flow, String restoreReceipt, Callback<Result> callback) {
        requireOwnedFlow(flow);
        boolean beforeRestore = "yandex".equals(flow.provider);
        if (restoreReceipt != null
                && (!beforeRestore || !restoreReceipt.matches("[a-f0-9]{64}"))) {
            throw new IllegalArgumentException("Invalid login receipt");
        }
        JSONObject body = restoreReceipt == null
            ? object("flowId", flow.flowId, "flowToken", flow.flowToken)
            : object("flowId", flow.flowId, "flowToken", flow.flowToken,
                "receipt", restoreReceipt);
        return send(post(request("/result", flow.linkProof), body), json -> {
            Result result = new Result(flow.intent, json);
            // Without a receipt a "yandex" poll may only see pending or failed; complete or
            // deletion_pending then fails decoding.
            if (beforeRestore && restoreReceipt == null && (
                    "complete".equals(result.status)
                        || result.deletionProof != null)) {
                throw new JSONException("Missing Yandex login receipt");
            }
            return result;
        }, callback);
    }

    /**
     * Finishes a WeChat flow; the state must equal the flow's own state and the code must be 1 to
     * 512 URL-safe characters.
     */
    Handle completeWechat(Flow flow, String state, String code,
            Callback<Result> callback) {
        requireOwnedFlow(flow);
        if (!"wechat".equals(flow.provider)
                || !flow.state.equals(state)
                || code == null || !code.matches("[A-Za-z0-9._~-]{1,512}")) {
            throw new IllegalArgumentException("Invalid WeChat callback");
        }
        JSONObject body = object("flowId", flow.flowId, "flowToken", flow.flowToken,
            "state", state, "code", code);
        return send(post(request("/wechat/complete", flow.linkProof), body),
            json -> new Result(flow.intent, json), callback);
    }

    /**
     * Sends no link proof; decoded as signin so a "restored" flag is allowed.
     */
    Handle restoreAccount(DeletionProof proof, Callback<Result> callback) {
        JSONObject body = object("restoreToken", proof.restoreToken);
        return send(post(request("/v1/account", "/restore", null), body),
            json -> {
                Result result = new Result("signin", json);
                // The restored user must be the account named in the proof, so a response for
                // another account is refused.
                if (!"complete".equals(result.status) || result.user == null
                        || !proof.accountId.equals(result.user.id)) {
                    throw new JSONException("Unexpected restored account");
                }
                return result;
            }, callback);
    }

    /**
     * Sends the restore token with a literal confirmation; success yields the proof's account id.
     */
    Handle finalizeAccountDeletion(DeletionProof proof,
            Callback<String> callback) {
        JSONObject body = object("restoreToken", proof.restoreToken,
            "confirmation", "DELETE");
        return send(post(request("/v1/account", "/finalize", null), body),
            json -> {
                // Boolean.TRUE.equals needs real JSON true values; strings such as "true" fail.
                if (!Boolean.TRUE.equals(json.opt("ok"))
                        || !Boolean.TRUE.equals(json.opt("deleted"))
                        || !proof.accountId.equals(
                        requiredString(json, "accountId"))) {
                    throw new JSONException("Unexpected account deletion receipt");
                }
                return proof.accountId;
            }, callback);
    }

    private void requireOwnedFlow(Flow flow) {
        if (flow == null || !baseUrl.equals(flow.origin)) {
            throw new IllegalArgumentException("Invalid login flow");
        }
    }

    private Request.Builder request(String path) {
        return request(path, null);
    }

    private Request.Builder request(String path, LinkProof linkProof) {
        return request(ROOT, path, linkProof);
    }

    /**
     * The URL is plain concatenation, so ROOT with "/start" gives base plus
     * "/v1/account/oauth/start".
     */
    private Request.Builder request(String root, String path,
            LinkProof linkProof) {
        Request.Builder builder = new Request.Builder()
            .url(baseUrl + root + path)
            .header("Accept", "application/json");
        if (linkProof != null) linkProof.apply(builder);
        return builder;
    }

    /**
     * Serializes the body as UTF-8 JSON and finishes the builder as a POST.
     */
    private static Request post(Request.Builder builder, JSONObject body) {
        return builder.post(RequestBody.create(body.toString(), JSON)).build();
    }

    /**
     * Synchronized so replacing current and enqueuing happen as one step against other sends and
     * close.
     */
    private synchronized <T> Handle send(Request request, Decoder<T> decoder,
            Callback<T> callback) {
        if (callback == null) {
            throw new IllegalArgumentException("Missing social login callback");
        }
        if (closed) return () -> {};
        // The old job is marked cancelled first, so its late answer fails active and its callback
        // never runs.
        if (current != null) current.cancel();
        Job job = new Job(calls.newCall(request));
        current = job;
        job.call.enqueue(new okhttp3.Callback() {
            // Any IOException other than a timeout, including cancellation, maps to a network
            // error; finish drops it if the job was superseded.
            @Override public void onFailure(Call call, IOException e) {
                finish(job, () -> callback.failure(e instanceof
                    InterruptedIOException
                    ? "OAUTH_TIMEOUT" : "OAUTH_NETWORK_ERROR"));
            }
            @Override public void onResponse(Call call, Response response) {
                try (Response completed = response) {
                    // A superseded job's body is never read; try-with-resources still closes the
                    // response.
                    if (!active(job)) return;
                    // A changed URL or any prior response means a redirect or retry happened
                    // inside the transport, and such answers are refused.
                    if (!request.url().equals(completed.request().url())
                            || completed.priorResponse() != null) {
                        finish(job, () -> callback.failure("OAUTH_RESPONSE_INVALID"));
                        return;
                    }
                    if (!completed.isSuccessful()) {
                        String error = "OAUTH_HTTP_" + completed.code();
                        int retryAfter = 0;
                        try {
                            // The error body may hold a nested error.code or a flat error string;
                            // if either is missing, malformed or unsafe the code stays OAUTH_HTTP_
                            // plus the status, such as OAUTH_HTTP_503.
                            JSONObject json = readObject(completed.body());
                            JSONObject nested = json.optJSONObject("error");
                            error = safeError(nested == null
                                ? optionalString(json, "error")
                                : optionalString(nested, "code"), error);
                            // A daily-limit 429 takes the delay from the body, else from a
                            // Retry-After header: with no body value and header "3600" the delay
                            // is 3600.
                            if (completed.code() == 429
                                    && SMS_DEVICE_DAILY_LIMIT.equals(error)) {
                                retryAfter = smsRetryAfterSeconds(json,
                                    completed.header("Retry-After"));
                            } else if (completed.code() == 429
                                    && SMS_TRY_LATER.equals(error)) {
                                // For try-later only the body counts, and delays above 60 are
                                // dropped, so 120 reports 0.
                                int value = smsRetryAfterSeconds(json, null);
                                if (value <= 60) retryAfter = value;
                            }
                        } catch (IOException | JSONException ignored) {
                            // Preserve the HTTP-status classification.
                        }
                        // Effectively final copies for the lambda.
                        String finalError = error;
                        int finalRetryAfter = retryAfter;
                        finish(job, () -> callback.failure(
                            finalError, finalRetryAfter));
                        return;
                    }
                    // Decoder JSONExceptions fall to the catch below and report
                    // OAUTH_RESPONSE_INVALID.
                    T value = decoder.read(readObject(completed.body()));
                    finish(job, () -> callback.success(value));
                } catch (InterruptedIOException e) {
                    finish(job, () -> callback.failure("OAUTH_TIMEOUT"));
                } catch (IOException | JSONException e) {
                    finish(job, () -> callback.failure("OAUTH_RESPONSE_INVALID"));
                }
            }
        });
        return job;
    }

    private synchronized boolean active(Job job) {
        return !closed && current == job && !job.cancelled.get();
    }

    /**
     * Checks activity again on the dispatch thread because cancel, close or a newer send may
     * happen after the network thread called finish. Clearing current before delivery stops a
     * later send or close from cancelling a job that already finished, and the callback runs
     * outside the lock.
     */
    private void finish(Job job, Runnable delivery) {
        dispatch.post(() -> {
            synchronized (SocialLoginClient.this) {
                if (!active(job)) return;
                current = null;
            }
            delivery.run();
        });
    }

    /**
     * Idempotent; the current job's cancel task is queued before shutdown, and shutdown still runs
     * queued tasks.
     */
    @Override public synchronized void close() {
        if (closed) return;
        closed = true;
        if (current != null) current.cancel();
        current = null;
        cleanup.shutdown();
        if (owned != null) NetworkCleanup.close(owned, null);
    }

    /**
     * Handle for one call; its cancelled flag alone silences delivery even before Call.cancel
     * runs.
     */
    private final class Job implements Handle {
        final Call call;
        final AtomicBoolean cancelled = new AtomicBoolean();

        Job(Call call) {
            this.call = call;
        }

        /**
         * compareAndSet makes repeated cancels queue at most one Call.cancel.
         */
        @Override public void cancel() {
            if (cancelled.compareAndSet(false, true)) {
                try {
                    cleanup.execute(call::cancel);
                } catch (RuntimeException ignored) {
                    // Already shutting down; the client close owns final cleanup.
                }
            }
        }
    }

    /**
     * Handler.post on the main looper, so callbacks run on the Android UI thread.
     */
    private static Dispatch mainDispatch() {
        Handler handler = new Handler(Looper.getMainLooper());
        return handler::post;
    }

    /**
     * Requires an application/json type; an unknown length (-1) passes here and is bounded by the
     * streaming check below.
     */
    private static JSONObject readObject(ResponseBody body)
            throws IOException, JSONException {
        MediaType type = body == null ? null : body.contentType();
        if (type == null || !"application".equals(type.type())
                || !"json".equals(type.subtype())
                || body.contentLength() > MAX_JSON) {
            throw new IOException("Invalid social login response");
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream stream = body.byteStream()) {
            byte[] buffer = new byte[2048];
            int read;
            while ((read = stream.read(buffer)) != -1) {
                // Stops once total bytes would exceed 16384; a chunked 20 KB body fails before its
                // end is buffered.
                if (bytes.size() + read > MAX_JSON) {
                    throw new IOException("Social login response too large");
                }
                bytes.write(buffer, 0, read);
            }
        }
        // Strict decoding turns malformed UTF-8 into a CharacterCodingException, an IOException,
        // so it reports OAUTH_RESPONSE_INVALID.
        String text = StandardCharsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes.toByteArray())).toString();
        JSONTokener tokener = new JSONTokener(text);
        Object value = tokener.nextValue();
        // nextClean returns 0 only at end of input, so trailing content such as a second object
        // after "{}" is refused, as is a top-level array.
        if (!(value instanceof JSONObject) || tokener.nextClean() != 0) {
            throw new JSONException("Invalid social login JSON");
        }
        return (JSONObject) value;
    }

    /**
     * Takes alternating keys and values, so it expects an even number of arguments.
     */
    private static JSONObject object(String... pairs) {
        try {
            JSONObject value = new JSONObject();
            for (int i = 0; i < pairs.length; i += 2) value.put(pairs[i], pairs[i + 1]);
            return value;
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid social login request");
        }
    }

    /**
     * Only signin requests ask for a pending-restore report; other intents leave the body
     * unchanged.
     */
    private static void requestPendingRestore(JSONObject body, String intent) {
        if (!"signin".equals(intent)) return;
        try {
            body.put("restorePending", true);
        } catch (JSONException e) {
            throw new IllegalArgumentException(
                "Invalid social login request");
        }
    }

    /**
     * json.get throws when the field is absent, and a string such as "true" is refused.
     */
    private static boolean booleanField(JSONObject json, String name)
            throws JSONException {
        Object value = json.get(name);
        if (!(value instanceof Boolean)) {
            throw new JSONException("Invalid login provider flags");
        }
        return (Boolean) value;
    }

    private static String requiredString(JSONObject json, String name)
            throws JSONException {
        String value = optionalString(json, name);
        if (value == null) throw new JSONException("Missing social login field");
        return value;
    }

    /**
     * Absent or JSON null both give null; any non-string value, such as a number, fails.
     */
    private static String optionalString(JSONObject json, String name)
            throws JSONException {
        if (json.isNull(name)) return null;
        Object value = json.get(name);
        if (!(value instanceof String)) {
            throw new JSONException("Invalid social login field");
        }
        return (String) value;
    }

    /**
     * Server identifiers must be 16 to 128 URL-safe characters.
     */
    private static String opaque(JSONObject json, String name)
            throws JSONException {
        String value = requiredString(json, name);
        if (!value.matches("[A-Za-z0-9_-]{16,128}")) {
            throw new JSONException("Invalid social login identifier");
        }
        return value;
    }

    /**
     * Keeps only upper-case codes up to 80 characters; "rate limit" becomes the fallback.
     */
    private static String safeError(String value, String fallback) {
        return value == null || !value.matches("[A-Z0-9_]{1,80}")
            ? fallback : value;
    }

    /**
     * Returns 0 when no valid delay exists. A body value must be a whole number from 1 to 86400:
     * 30.0 gives 30, while 30.5 fails the equality check and falls through to the header.
     */
    private static int smsRetryAfterSeconds(JSONObject json, String header) {
        Object value = json.opt("retryAfterSeconds");
        if (value instanceof Number) {
            double seconds = ((Number) value).doubleValue();
            int rounded = (int) seconds;
            if (seconds >= 1 && seconds <= 86_400
                    && seconds == rounded) return rounded;
        }
        // The header must be 1 to 5 digits and also within 86400, so "99999" gives 0.
        if (header != null && header.matches("[0-9]{1,5}")) {
            int seconds = Integer.parseInt(header);
            if (seconds >= 1 && seconds <= 86_400) return seconds;
        }
        return 0;
    }

    /**
     * Also used for session tokens in link proofs; null is invalid.
     */
    static boolean validSessionToken(String value) {
        return value != null && value.matches("wan1_[a-f0-9]{64}");
    }

    /**
     * Auth material for link requests: a bearer token and an optional device token.
     */
    private static final class LinkProof {
        final String bearer, legacyDeviceToken;

        LinkProof(String bearer, String legacyDeviceToken) {
            this.bearer = bearer;
            this.legacyDeviceToken = legacyDeviceToken;
        }

        /**
         * Sets Authorization always and the device header only when a device token exists.
         */
        void apply(Request.Builder builder) {
            builder.header("Authorization", "Bearer " + bearer);
            if (legacyDeviceToken != null) {
                builder.header("X-App-User-Token", legacyDeviceToken);
            }
        }

        /**
         * Hashes the prefixed bearer with the device token, or "social" when none, so flows with
         * different credentials get different fingerprints.
         */
        String fingerprint() {
            return AccountPortalClient.scopeHash(
                "yandex-link-v1\n" + bearer,
                legacyDeviceToken == null ? "social" : legacyDeviceToken);
        }
    }

    /**
     * Rewrites a valid .com authorization URL onto the .ru host, keeping path and query; a .ru URL
     * comes back unchanged and an invalid one throws.
     */
    static String alternateYandexUrl(String url, String state) {
        if (!validYandexUrl(url, state)) {
            throw new IllegalArgumentException("Invalid Yandex authorization URL");
        }
        return url.startsWith("https://oauth.yandex.com")
            ? "https://oauth.yandex.ru" + url.substring(
                "https://oauth.yandex.com".length())
            : url;
    }

    /**
     * Accepts only https URLs of at most 4096 characters on either OAuth host, default port, path
     * /authorize, with no user info or fragment.
     */
    static boolean validYandexUrl(String value, String state) {
        if (value == null || value.length() > 4096 || state == null) {
            return false;
        }
        try {
            URI uri = new URI(value);
            if (!"https".equals(uri.getScheme())
                    || uri.getRawUserInfo() != null
                    || uri.getRawFragment() != null
                    || uri.getPort() != -1 && uri.getPort() != 443
                    || !"/authorize".equals(uri.getRawPath())
                    || !"oauth.yandex.ru".equals(uri.getHost())
                        && !"oauth.yandex.com".equals(uri.getHost())) {
                return false;
            }
            // HttpUrl decodes the query; exactly one state equal to the flow's state and exactly
            // one response_type of "code" are required, and any parse error gives false.
            HttpUrl parsed = HttpUrl.get(value);
            return parsed.queryParameterValues("state").size() == 1
                && state.equals(parsed.queryParameter("state"))
                && parsed.queryParameterValues("response_type").size() == 1
                && "code".equals(parsed.queryParameter("response_type"));
        } catch (Exception ignored) {
            return false;
        }
    }
}
