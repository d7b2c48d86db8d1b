/*
 * Keeps one process-wide balance watch and wraps HTTP calls so that paid endpoints are
 * short-circuited while the balance is known to be too low. An owner registers callbacks with
 * observe. A 402 on an eligible request, or balance(false), blocks for 60 seconds and runs the
 * exhausted callback only when no block was already running. GuardedCall checks blocked() before
 * sending and returns a local 402 instead, and it feeds real status codes back through status().
 * attach rebuilds the user-token header from the URL and authorization.
 */
package com.shop.fasttranslate;

import java.io.IOException;
import java.net.URI;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Timeout;

final class AccountRequestHeaders {
    /**
     * State for one owner: blockedUntil is a System.nanoTime deadline where 0 means not blocked,
     * and denialReported limits the denied callback to one run per block episode.
     */
    private static final class Access {
        final Object owner;
        final String authorization;
        final Runnable exhausted;
        final Runnable denied;
        volatile long blockedUntil;
        boolean denialReported;
        Access(Object owner, String authorization, Runnable exhausted, Runnable denied) {
            this.owner = owner;
            this.authorization = authorization;
            this.exhausted = exhausted;
            this.denied = denied;
        }
    }

    /**
     * Only one registration exists at a time, and each observe replaces it.
     */
    private static volatile Access access;

    static void observe(Object owner, Runnable exhausted) { observe(owner, exhausted, null); }
    static void observe(Object owner, Runnable exhausted, Runnable denied) {
        observe(owner, null, exhausted, denied);
    }
    static void observe(Object owner, String authorization, Runnable exhausted, Runnable denied) {
        access = new Access(owner, authorization, exhausted, denied);
    }
    /**
     * Clears only while the caller still owns the registration, so an old owner cannot remove a
     * newer one.
     */
    static void release(Object owner) {
        Access current = access;
        if (current != null && current.owner == owner) access = null;
    }

    static boolean balanceBlocked() {
        Access current = access;
        // Subtracting instead of comparing keeps the check correct when nanoTime wraps around.
        return current != null && current.blockedUntil != 0
                && current.blockedUntil - System.nanoTime() > 0;
    }

    static void balance(boolean sufficient) {
        Access current = access;
        if (current == null) return;
        // Low balance takes the same path as a 402 but never fires the denied notice; enough
        // balance lifts the block and resets the notice.
        if (!sufficient) { insufficient(current, false); return; }
        synchronized (current) {
            current.blockedUntil = 0;
            current.denialReported = false;
        }
    }

    private static void insufficient(Access current, boolean noticeDenial) {
        boolean exhausted;
        boolean denialNotice;
        synchronized (current) {
            // A response belonging to an older owner must not poison a successor.
            if (current != access) return;
            long now = System.nanoTime();
            // A new episode starts when nothing was blocked or the old deadline has passed;
            // otherwise the deadline is only moved out by 60 seconds.
            exhausted = current.blockedUntil == 0
                    || current.blockedUntil - now <= 0;
            if (exhausted) current.denialReported = false;
            current.blockedUntil = now + TimeUnit.SECONDS.toNanos(60);
            denialNotice = noticeDenial && !current.denialReported;
            if (denialNotice) current.denialReported = true;
        }
        // Callbacks run after the lock is released.
        if (exhausted && current.exhausted != null) current.exhausted.run();
        if (denialNotice && current.denied != null) current.denied.run();
    }

    static boolean blocked(String requestUrl, String authorization) {
        Access current = access;
        return current != null && balanceBlocked() && eligible(current, requestUrl, authorization);
    }

    /**
     * A request qualifies only if its authorization matches any token pinned by observe, and it is
     * either a social bearer on the relay prefixes or carries an account user token. Its path must
     * also end in one of the listed services or /tts; for example /v1/translate qualifies and
     * /v1/account/profile does not.
     */
    private static boolean eligible(Access current, String requestUrl, String authorization) {
        if (current.authorization != null && !current.authorization.equals(authorization)) return false;
        boolean configured = requestUrl != null && (requestUrl.startsWith("https://relay.example/")
                || requestUrl.startsWith("wss://relay.example/"))
                && authorization != null && authorization.startsWith("Bearer ")
                && CloudEndpointConfig.socialToken(authorization.substring(7));
        if (!configured && CloudEndpointConfig.accountUserToken(requestUrl, authorization) == null) {
            return false;
        }
        try {
            // URLs that cannot be parsed fall into the catch and do not qualify.
            String path = new URI(requestUrl).getPath();
            return path.matches(".*/v1/(?:translate|translate-image|photo-intro|"
                    + "meeting-summary|conversation-research|conversation-assist|"
                    + "assistant-chat|assistant-attachment|assistant-tts|"
                    + "assistant-listen|listen|live-translate)$") || path.endsWith("/tts");
        } catch (Exception ignored) { return false; }
    }

    static void status(String requestUrl, String authorization, int status) {
        status(requestUrl, authorization, status, true);
    }

    /**
     * Only status 402 on a qualifying request counts; other codes leave the block as it is.
     */
    static void status(String requestUrl, String authorization, int status, boolean noticeDenial) {
        Access current = access;
        if (status == 402 && current != null
                && eligible(current, requestUrl, authorization)) {
            insufficient(current, noticeDenial);
        }
    }

    static String insufficientMessage(boolean login) {
        return UserNoticePolicy.insufficientMessage(login);
    }

    static Call newCall(Call.Factory factory, Request request) {
        return newCall(factory, request, true);
    }

    /**
     * attach rewrites the headers before the factory builds the call; a null call from the factory
     * comes back as null.
     */
    static Call newCall(Call.Factory factory, Request request, boolean noticeDenial) {
        Call call = factory.newCall(attach(request));
        return call == null ? null : new GuardedCall(call, noticeDenial);
    }

    /**
     * Wraps a call so it runs once, returns a local 402 with code INSUFFICIENT_BALANCE while
     * blocked, and reports real statuses; denied carries the noticeDenial flag.
     */
    private static final class GuardedCall implements Call {
        final Call delegate;
        final boolean denied;
        final AtomicBoolean executed = new AtomicBoolean();
        GuardedCall(Call delegate, boolean denied) { this.delegate = delegate; this.denied = denied; }
        private boolean blocked() {
            return AccountRequestHeaders.blocked(
                    request().url().toString(), request().header("Authorization"));
        }
        private Response unavailable() {
            return new Response.Builder().request(request()).protocol(Protocol.HTTP_1_1)
                    .code(402).message("Payment Required")
                    .header("Content-Type", "application/json")
                    .body(ResponseBody.create("{\"error\":{\"code\":\"INSUFFICIENT_BALANCE\"}}",
                            MediaType.get("application/json")))
                    .build();
        }
        private void received(Response response) {
            AccountRequestHeaders.status(request().url().toString(),
                    request().header("Authorization"), response.code(), denied);
        }
        @Override public Request request() { return delegate.request(); }
        @Override public Response execute() throws IOException {
            // Needs its own once-only guard, because a blocked call never reaches the delegate's
            // guard.
            if (!executed.compareAndSet(false, true)) {
                throw new IllegalStateException("Already Executed");
            }
            if (isCanceled()) throw new IOException("Canceled");
            if (blocked()) return unavailable();
            Response response = delegate.execute();
            received(response);
            return response;
        }
        @Override public void enqueue(Callback callback) {
            if (!executed.compareAndSet(false, true)) {
                throw new IllegalStateException("Already Executed");
            }
            if (isCanceled()) {
                callback.onFailure(this, new IOException("Canceled"));
                return;
            }
            // The local 402 is delivered on the calling thread, not asynchronously.
            if (blocked()) {
                try { callback.onResponse(this, unavailable()); }
                catch (IOException exception) { callback.onFailure(this, exception); }
                return;
            }
            delegate.enqueue(new Callback() {
                @Override public void onFailure(Call call, IOException exception) {
                    callback.onFailure(GuardedCall.this, exception);
                }
                @Override public void onResponse(Call call, Response response) throws IOException {
                    // The status is recorded before the caller sees the response.
                    received(response);
                    callback.onResponse(GuardedCall.this, response);
                }
            });
        }
        @Override public void cancel() { delegate.cancel(); }
        @Override public boolean isExecuted() { return executed.get(); }
        @Override public boolean isCanceled() { return delegate.isCanceled(); }
        @Override public Timeout timeout() { return delegate.timeout(); }
        /**
         * Wraps a fresh delegate clone, which gets a new executed flag.
         */
        @Override public Call clone() { return new GuardedCall(delegate.clone(), denied); }
    }

    /**
     * Always removes any incoming X-App-User-Token and sets one only when CloudEndpointConfig
     * derives a token from the URL and authorization.
     */
    static Request attach(Request request) {
        String userToken = CloudEndpointConfig.accountUserToken(
                request.url().toString(), request.header("Authorization"));
        Request.Builder builder = request.newBuilder().removeHeader("X-App-User-Token");
        if (userToken != null) builder.header("X-App-User-Token", userToken);
        return builder.build();
    }

    private AccountRequestHeaders() {}
}
