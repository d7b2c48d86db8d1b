/*
 * Fetches an account's credit balance from a cloud endpoint on a background thread and hands a
 * parsed Snapshot or an error code to a Listener through a Dispatch. refresh cancels the previous
 * Job, makes a new one current and queues run on the single io thread. run first registers or
 * patches the profile when the name and language pair differs from the last one that succeeded,
 * then GETs the balance; execute checks status, content type, size, UTF-8 and JSON shape before
 * parse checks every field. Results reach the listener only while that job is still current, not
 * cancelled and the client not closed; close cancels the current job and shuts both executors
 * down.
 */
package com.shop.fasttranslate;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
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

final class AccountUsageClient implements AutoCloseable {
    /**
     * Response bodies are limited to 262,144 bytes, checked against the declared length and again
     * while streaming.
     */
    private static final int MAX_JSON_BYTES = 256 * 1024;
    private final CloudEndpointConfig config;
    private final String deviceToken;
    /**
     * Every request is created through this factory; with the public constructor it is the same
     * OkHttpClient that is stored in owned.
     */
    private final Call.Factory calls;
    private final Dispatch dispatch;
    /**
     * Non-null only when this instance built its own OkHttpClient, so close passes a client to
     * NetworkCleanup only in that case and never touches an injected factory.
     */
    private final OkHttpClient owned;
    /**
     * One daemon thread, so at most one run executes at a time; registeredProfile is read and
     * written only inside run, and therefore only on this thread.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "account-usage");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Call.cancel is queued here rather than called on the canceller's thread; close uses
     * shutdown, not shutdownNow, so cancels that are already queued still run.
     */
    private final ExecutorService cleanup = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "account-usage-cleanup");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Read by active() from the io thread and the dispatch thread, and written under the monitor.
     */
    private volatile boolean closed;
    /**
     * Holds the "name\nlanguage" key of the last profile request that succeeded; null forces the
     * next run to send that request again.
     */
    private String registeredProfile;
    /**
     * The only job whose results are delivered; replacing it makes every earlier job inactive.
     */
    private volatile Job current;

    interface Handle { void cancel(); }
    interface Listener {
        void onSnapshot(Snapshot snapshot);
        void onUnavailable();
        /**
         * Listeners that don't need the failure code implement only the no-argument version, which
         * this default calls.
         */
        default void onUnavailable(String code) { onUnavailable(); }
    }
    interface Dispatch { void post(Runnable action); }

    static final class Snapshot {
        final String accountId, availableCredits, usedCredits, totalCredits;
        final String dailyAvailableCredits, dailyGiftCredits, profileName, dailyGiftDay;
        final String paidAvailableCredits, todayUsedCredits;
        final java.util.List<InviteReward> inviteRewards;
        final boolean invitationPending;

        /**
         * The shorter constructors fill in defaults: name null, dailyGiftDay "", paid and
         * todayUsed null, no rewards, pending false.
         */
        Snapshot(String id, String available, String used,
                 String dailyAvailable, String dailyGift) {
            this(id, available, used, dailyAvailable, dailyGift, null);
        }

        Snapshot(String id, String available, String used,
                 String dailyAvailable, String dailyGift, String name) {
            this(id, available, used, dailyAvailable, dailyGift, name, "", null);
        }

        Snapshot(String id, String available, String used,
                 String dailyAvailable, String dailyGift, String name,
                 String dailyGiftDay, String paidAvailable) {
            this(id, available, used, dailyAvailable, dailyGift, name, dailyGiftDay, paidAvailable, null);
        }

        Snapshot(String id, String available, String used,
                 String dailyAvailable, String dailyGift, String name,
                 String dailyGiftDay, String paidAvailable, String todayUsed) {
            this(id, available, used, dailyAvailable, dailyGift, name, dailyGiftDay, paidAvailable,
                    todayUsed, java.util.Collections.emptyList(), false);
        }

        Snapshot(String id, String available, String used,
                 String dailyAvailable, String dailyGift, String name,
                 String dailyGiftDay, String paidAvailable, String todayUsed,
                 java.util.List<InviteReward> rewards, boolean pending) {
            accountId = id;
            availableCredits = available;
            usedCredits = used;
            dailyAvailableCredits = dailyAvailable;
            dailyGiftCredits = dailyGift;
            profileName = name;
            this.dailyGiftDay = dailyGiftDay;
            paidAvailableCredits = paidAvailable;
            todayUsedCredits = todayUsed;
            // The rewards list is copied and wrapped, so later changes to the caller's list don't
            // show; a null list throws NullPointerException.
            inviteRewards = java.util.Collections.unmodifiableList(new java.util.ArrayList<>(rewards));
            invitationPending = pending;
            // Computed as available plus used, e.g. "12.50" and "3.25" give "15.75"; a value that
            // isn't a decimal number throws NumberFormatException.
            totalCredits = new BigDecimal(available).add(new BigDecimal(used)).toPlainString();
        }
    }

    static final class InviteReward {
        final String id, credits, day, expiresAt;

        InviteReward(String id, String credits, String day, String expiresAt) {
            this.id = id;
            this.credits = credits;
            this.day = day;
            this.expiresAt = expiresAt;
        }
    }

    /**
     * The message is used as the listener's error code as-is, e.g. "BALANCE_HTTP_500".
     */
    private static final class AccountFailure extends IOException {
        AccountFailure(String message) { super(message); }
    }

    AccountUsageClient(CloudEndpointConfig config, String deviceToken) {
        // Connect 5 s, read 8 s, whole call 12 s; redirects are not followed, so a 3xx reply ends
        // as a non-200 failure.
        this(config, deviceToken, new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(8, TimeUnit.SECONDS)
                .callTimeout(12, TimeUnit.SECONDS)
                .followRedirects(false)
                .followSslRedirects(false)
                .retryOnConnectionFailure(true)
                .build());
    }

    private AccountUsageClient(CloudEndpointConfig config, String deviceToken, OkHttpClient client) {
        // The same client serves as both the call factory and the owned client that close
        // releases.
        this(config, deviceToken, client, mainDispatch(), client);
    }

    private static Dispatch mainDispatch() {
        android.os.Handler handler =
                new android.os.Handler(android.os.Looper.getMainLooper());
        return handler::post;
    }

    AccountUsageClient(CloudEndpointConfig config, String deviceToken,
                       Call.Factory calls, Dispatch dispatch) {
        this(config, deviceToken, calls, dispatch, null);
    }

    private AccountUsageClient(CloudEndpointConfig config, String deviceToken,
                               Call.Factory calls, Dispatch dispatch,
                               OkHttpClient owned) {
        // A device token is required only outside a social session and must be exactly 64
        // lowercase hex characters, so uppercase hex is rejected.
        if (config == null
                || (!config.socialSession()
                && (deviceToken == null || !deviceToken.matches("[a-f0-9]{64}")))
                || calls == null || dispatch == null) {
            throw new IllegalArgumentException("Invalid account transport");
        }
        this.config = config;
        this.deviceToken = deviceToken;
        this.calls = calls;
        this.dispatch = dispatch;
        this.owned = owned;
    }

    /**
     * Synchronized with close, so current and closed change together.
     */
    synchronized Handle refresh(String profileName,
                                String language,
                                Listener listener) {
        if (listener == null) throw new IllegalArgumentException("Missing account listener");
        if (current != null) current.cancel();
        Job job = new Job(listener);
        current = job;
        // Once closed, the returned job is already cancelled and its listener is never called.
        if (closed) {
            job.cancelled.set(true);
            return job;
        }
        String normalizedName = profileName == null ? "" : profileName.trim();
        // Any language other than "ru", null included, becomes "zh".
        String normalizedLanguage = "ru".equals(language) ? "ru" : "zh";
        try {
            io.execute(() -> run(job, normalizedName, normalizedLanguage));
        } catch (RuntimeException rejected) {
            job.cancelled.set(true);
        }
        return job;
    }

    private boolean active(Job job) {
        return !closed && current == job && !job.cancelled.get();
    }

    private void run(Job job, String profileName, String language) {
        try {
            if (!active(job)) return;
            // A change in either the name or the language gives a new key and triggers the profile
            // request again.
            String profile = profileName + "\n" + language;
            if (!profile.equals(registeredProfile)) {
                // The stage becomes the prefix of failure codes, e.g. "REGISTER_HTTP_409".
                job.stage = config.socialSession() ? "PROFILE" : "REGISTER";
                JSONObject body = new JSONObject().put("language", language);
                // Social sessions PATCH only the language to the profile path; device sessions
                // POST both name and language to register.
                if (!config.socialSession()) body.put("name", profileName);
                String path = config.socialSession()
                        ? "/v1/account/profile" : "/v1/account/register?view=balance";
                RequestBody newBody = RequestBody.create(body.toString(),
                        MediaType.get("application/json; charset=utf-8"));
                execute(job, request(path)
                        .method(config.socialSession() ? "PATCH" : "POST", newBody).build());
                // A job cancelled while the request was in flight leaves the key unchanged, so the
                // next refresh sends it again.
                if (!active(job)) return;
                registeredProfile = profile;
            }
            job.stage = "BALANCE";
            JSONObject response = execute(job,
                    request("/v1/account/me?view=balance").get().build());
            final Snapshot snapshot;
            // Any parse failure, whether JSONException, NumberFormatException, ArithmeticException
            // or IOException, becomes one code.
            try {
                snapshot = parse(response);
            } catch (Exception invalid) {
                throw new AccountFailure("ACCOUNT_RESPONSE_INVALID");
            }
            dispatch.post(() -> {
                // This is checked again on the dispatch thread because the job may have been
                // replaced or cancelled after posting; current is cleared before the listener
                // runs.
                if (active(job)) {
                    current = null;
                    job.listener.onSnapshot(snapshot);
                }
            });
        } catch (Exception suppressed) {
            // Cancelled or superseded jobs end silently, including the "Account request cancelled"
            // IOExceptions that execute throws.
            if (!active(job)) return;
            // Codes: an AccountFailure keeps its message; an InterruptedIOException, which
            // includes socket timeouts, gives ACCOUNT_TIMEOUT; anything else gives e.g.
            // "PROFILE_NETWORK_ERROR".
            String code = suppressed instanceof AccountFailure
                    ? suppressed.getMessage()
                    : suppressed instanceof InterruptedIOException
                    ? "ACCOUNT_TIMEOUT" : job.stage + "_NETWORK_ERROR";
            // Any failure in the REGISTER stage, or a 401 or 403 in any stage such as
            // "BALANCE_HTTP_401", forces the next refresh to register again.
            if ("REGISTER".equals(job.stage) || code.endsWith("_401") || code.endsWith("_403")) {
                registeredProfile = null;
            }
            dispatch.post(() -> {
                if (active(job)) { current = null; job.listener.onUnavailable(code); }
            });
        }
    }

    private Request.Builder request(String path) {
        Request.Builder builder = new Request.Builder()
                .url(config.baseUrl + path)
                .header("Authorization", "Bearer " + config.token)
                .header("Accept", "application/json");
        // The device token header is sent only outside a social session; the bearer token is
        // always sent.
        if (!config.socialSession()) builder.header("X-App-User-Token", deviceToken);
        return builder;
    }

    private JSONObject execute(Job job, Request request) throws Exception {
        if (!active(job)) throw new IOException("Account request cancelled");
        Call call = calls.newCall(request);
        // The call is published so Job.cancel can stop it; the check after it catches a cancel
        // that landed between newCall and this assignment.
        job.call = call;
        if (!active(job)) { cancel(call); throw new IOException("Account request cancelled"); }
        try (Response response = call.execute()) {
            if (!active(job)) throw new IOException("Account request cancelled");
            // Any status other than 200, including 204 and 3xx, fails with the stage and the code.
            if (response.code() != 200) {
                throw new AccountFailure(job.stage + "_HTTP_" + response.code());
            }
            if (response.body() == null) throw new AccountFailure("ACCOUNT_RESPONSE_INVALID");
            // A missing header defaults to "" and fails; the prefix test is case-insensitive and
            // accepts "application/json; charset=utf-8".
            if (!response.header("Content-Type", "").toLowerCase(Locale.ROOT)
                    .startsWith("application/json")) {
                throw new AccountFailure("ACCOUNT_RESPONSE_INVALID");
            }
            okhttp3.ResponseBody body = response.body();
            // An unknown length (-1) passes here and is bounded by the streaming check below.
            if (body.contentLength() > MAX_JSON_BYTES) {
                throw new AccountFailure("ACCOUNT_RESPONSE_INVALID");
            }
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            try (java.io.InputStream input = body.byteStream()) {
                byte[] chunk = new byte[4096];
                for (int read; (read = input.read(chunk)) >= 0;) {
                    // Checked for each chunk: a cancel during download aborts it, and 260,000
                    // bytes plus a 4,096-byte read (264,096) is over the limit, while exactly
                    // 262,144 bytes is allowed.
                    if (!active(job) || bytes.size() + read > MAX_JSON_BYTES) {
                        throw new AccountFailure("ACCOUNT_RESPONSE_INVALID");
                    }
                    bytes.write(chunk, 0, read);
                }
            }
            // Malformed bytes throw CharacterCodingException instead of being replaced; it is an
            // IOException, so run reports the stage's network-error code.
            String raw = StandardCharsets.UTF_8.newDecoder()
                    .onMalformedInput(java.nio.charset.CodingErrorAction.REPORT)
                    .onUnmappableCharacter(java.nio.charset.CodingErrorAction.REPORT)
                    .decode(java.nio.ByteBuffer.wrap(bytes.toByteArray()))
                    .toString();
            org.json.JSONTokener parser = new org.json.JSONTokener(raw);
            Object root = parser.nextValue();
            // nextValue reads a single value and nextClean returns 0 only when nothing but
            // whitespace follows, so a top-level array or trailing text such as "{} x" is
            // rejected.
            if (!(root instanceof JSONObject) || parser.nextClean() != 0) {
                throw new AccountFailure("ACCOUNT_RESPONSE_INVALID");
            }
            return (JSONObject) root;
        } finally {
            // Cleared even on failure, so a later cancel doesn't target a finished call.
            job.call = null;
        }
    }

    /**
     * Requires the objects account, account.balance, account.balance.quota and policy;
     * getJSONObject throws if any is missing.
     */
    static Snapshot parse(JSONObject root) throws Exception {
        JSONObject account = root.getJSONObject("account");
        JSONObject balance = account.getJSONObject("balance");
        JSONObject quota = balance.getJSONObject("quota");
        JSONObject policy = root.getJSONObject("policy");
        Object id = account.get("id");
        if (!(id instanceof String) || ((String) id).isEmpty()
                || ((String) id).length() > 160) {
            throw new IOException("Account response invalid");
        }
        String available = credit(quota.get("available"));
        String used = credit(quota.get("used"));
        String dailyAvailable = credit(quota.get("daily"));
        Object daily = policy.get("dailyFreeCredits");
        Object rate = policy.get("creditsPerCostYuan");
        // The rate must be exactly 10,000 and the daily gift must be a number from 0 to
        // 1,000,000,000.
        if (!(daily instanceof Number) || !(rate instanceof Number)
                || ((Number) rate).doubleValue() != 10_000d
                || ((Number) daily).doubleValue() < 0
                || ((Number) daily).doubleValue() > 1_000_000_000d) {
            throw new IOException("Account policy invalid");
        }
        // UNNECESSARY throws ArithmeticException when more than two decimals would be lost: 50
        // gives "50.00", 12.5 gives "12.50", 12.345 fails.
        String dailyGift =
                new BigDecimal(daily.toString()).setScale(2, RoundingMode.UNNECESSARY)
                        .toPlainString();
        String profile = null;
        // The name is optional; when present it must be a string of at most 80 code points with no
        // control or format characters, and it is trimmed only after those checks.
        if (account.has("name")) {
            Object actual = account.get("name");
            if (!(actual instanceof String) || ((String) actual).codePointCount(0,
                    ((String) actual).length()) > 80 || ((String) actual)
                    .matches("(?s).*[\\p{Cc}\\p{Cf}].*")) {
                throw new IOException("Account profile invalid");
            }
            profile = ((String) actual).trim();
        }
        Object actualDay = balance.opt("day");
        // An absent or ill-formed day becomes "" instead of failing the parse.
        String dailyGiftDay = actualDay instanceof String
                && ((String) actualDay).matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")
                ? (String) actualDay : "";
        // The paid and todayUsed amounts are optional, but each must be a valid credit string when
        // present.
        String paidAvailable = quota.has("paid")
                ? credit(quota.get("paid")) : null;
        String todayUsed = quota.has("todayUsed")
                ? credit(quota.get("todayUsed")) : null;
        java.util.List<InviteReward> rewards = new java.util.ArrayList<>();
        boolean invitationPending = false;
        // pending must be a real JSON boolean, not the string "true", and a rewards array of at
        // most 20 entries is required.
        if (account.has("invitation")) {
            JSONObject invitation = account.getJSONObject("invitation");
            if (!(invitation.get("pending") instanceof Boolean)) {
                throw new IOException("Invitation response invalid");
            }
            invitationPending = invitation.getBoolean("pending");
            org.json.JSONArray records = invitation.getJSONArray("rewards");
            if (records.length() > 20) {
                throw new IOException("Invitation response invalid");
            }
            java.util.Set<String> identifiers = new java.util.HashSet<>();
            for (int index = 0; index < records.length(); index++) {
                JSONObject record = records.getJSONObject(index);
                String identifier = record.getString("id");
                String day = record.getString("day");
                String expiresAt = record.getString("expiresAt");
                String credits = credit(record.get("credits"));
                // Each reward needs an id of 8 to 160 allowed characters that is unique in the
                // list, a day equal to dailyGiftDay, positive credits, and an expiry with
                // millisecond precision and a Z suffix; one bad record fails the whole parse.
                if (!identifier.matches("[A-Za-z0-9._:-]{8,160}")
                        || !identifiers.add(identifier)
                        || !day.equals(dailyGiftDay)
                        || new BigDecimal(credits).signum() <= 0
                        || !expiresAt.matches(
                        "[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}\\.[0-9]{3}Z")) {
                    throw new IOException("Invitation response invalid");
                }
                rewards.add(new InviteReward(identifier, credits, day, expiresAt));
            }
        }
        return new Snapshot((String) id, available, used,
                dailyAvailable, dailyGift, profile, dailyGiftDay, paidAvailable,
                todayUsed, rewards, invitationPending);
    }

    private static String credit(Object value) throws IOException {
        // Accepts "0.50" or "1234.00" (at most 15 integer digits, no leading zero, exactly two
        // decimals); rejects "01.00", "5", "5.5" and the JSON number 5.0.
        if (value instanceof String && ((String) value).matches("(?:0|[1-9][0-9]{0,14})\\.[0-9]{2}")) {
            return (String) value;
        }
        throw new IOException("Account amount invalid");
    }

    private void cancel(Call call) {
        if (call == null) return;
        // A refusal after close is ignored, so cancelling never throws.
        try { cleanup.execute(call::cancel); } catch (RuntimeException ignored) {}
    }

    @Override
    public synchronized void close() {
        // Repeat calls do nothing; afterwards refresh returns only cancelled jobs.
        if (closed) return;
        closed = true;
        if (current != null) current.cancel();
        current = null;
        // shutdownNow interrupts a run in progress, and its listener is not called because closed
        // is now set.
        io.shutdownNow();
        cleanup.shutdown();
        if (owned != null) NetworkCleanup.close(owned, null);
    }

    /**
     * Jobs are the handles given to callers; each one's cancelled flag feeds active().
     */
    private final class Job implements Handle {
        final Listener listener;
        final AtomicBoolean cancelled = new AtomicBoolean();
        /**
         * Written on the io thread and read by cancel from other threads.
         */
        volatile Call call;
        volatile String stage = "REGISTER";

        Job(Listener listener) {
            this.listener = listener;
        }

        @Override public void cancel() {
            // The flag is set first so every later active() check fails, then any call in flight
            // is cancelled.
            cancelled.set(true);
            AccountUsageClient.this.cancel(call);
        }
    }
}
