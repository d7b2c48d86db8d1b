/*
 * Presents a LecSync realtime speech session to its caller as one OkHttp WebSocket. On
 * construction it mints a session credential over HTTP using the caller's Authorization header,
 * checks it, then opens the provider socket. Provider events are posted to the main looper, where
 * they are turned into JSON messages carrying type and model and passed to the wrapped listener.
 * Audio is forwarded only after session.ready, and a finish text message switches the session to
 * draining. session.ended flushes the segments, reports usage once and closes, while any failure
 * path cancels everything and reports at most one onFailure.
 */
package com.shop.fasttranslate;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.net.URI;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapts LecSync's credential mint plus WebSocket to the OkHttp WebSocket contract.
 * The handshake never places the work credential in a URL; it is passed in the second offered
 * WebSocket subprotocol.
 */
final class LecSyncSpeechSocket implements WebSocket {

    private static final MediaType JSON = MediaType.get("application/json");
    /**
     * After this much time with no audio sent, the keepalive sends a ping.
     */
    private static final long KEEPALIVE_MS = 15_000;

    /**
     * Provider callbacks are posted here, so receive, fail and the flags below are changed from
     * the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Request originalRequest;
    private final String baseUrl;
    private final OkHttpClient http;
    private final WebSocketListener listener;
    private final Runnable nearingExpiry;
    /**
     * Turns each row callback from the segment merger into an outgoing event keyed by the merger's
     * row id.
     */
    private final LecSyncStreamSegments segments = new LecSyncStreamSegments(new LecSyncStreamSegments.Listener() {
        @Override
        public void source(long id,
                           String language,
                           String text,
                           long beginMs,
                           long endMs,
                           boolean complete) {
            // beginMs and endMs stay -1 for partials and for rows whose final carried no timing.
            emit("transcript", "id", id, "language", language, "text", text,
                    "beginMs", beginMs, "endMs", endMs, "complete", complete);
        }

        @Override
        public void translation(long id,
                                String source,
                                String target,
                                String text,
                                boolean complete) {
            emit("translation", "id", id, "source", source, "target", target,
                    "text", text, "complete", complete);
        }

        @Override
        public void incomplete(long id) {
            // Sent for rows that had text but never got a final translation when the session
            // ended.
            emit("cancelled", "id", id, "reason", "lecsync_missing_final");
        }
    });

    /**
     * In-flight credential request, kept so end() can cancel it.
     */
    private Call mint;
    /**
     * Null until connect runs, which is why send and queueSize check it.
     */
    private WebSocket provider;
    /**
     * Replaced by each valid usage.update, so only the last snapshot is ever reported.
     */
    private JSONObject latestUsage;
    private String providerSessionId = "";
    /**
     * Already checked to lie in 30..300, and used to time the renew callback.
     */
    private int maxSessionSeconds;
    /**
     * Time of the last audio frame or ping sent, on the elapsedRealtime clock.
     */
    private long lastInputAt;
    /**
     * Set by the first session.ready and never cleared; it gates audio and the keepalive.
     */
    private boolean ready;
    /**
     * Set by the finish message, which stops further audio and stops the keepalive from
     * rescheduling.
     */
    private boolean draining;
    /**
     * Set by end() and never reset, so every later event, emit and fail becomes a no-op.
     */
    private boolean closed;
    /**
     * Makes reportUsage one-shot per instance.
     */
    private boolean usageReported;

    /**
     * Pings only after a full quiet interval, then reschedules itself to wake when the next
     * interval would run out.
     */
    private final Runnable keepalive = new Runnable() {
        @Override public void run() {
            if (closed || draining || !ready || provider == null) return;
            long quiet = SystemClock.elapsedRealtime() - lastInputAt;
            if (quiet >= KEEPALIVE_MS) {
                if (!provider.send("{\"type\":\"session.ping\"}")) {
                    fail("LECSYNC_KEEPALIVE", null);
                    return;
                }
                lastInputAt = SystemClock.elapsedRealtime();
                quiet = 0;
            }
            // Example: audio was last sent 6,000 ms ago, so the next run comes in 9,000 ms; right
            // after a ping quiet is 0, so it comes in 15,000 ms.
            main.postDelayed(this, KEEPALIVE_MS - quiet);
        }
    };

    private final Runnable renew = this::renewIfNeeded;

    LecSyncSpeechSocket(Request originalRequest,
                        String baseUrl,
                        OkHttpClient http,
                        WebSocketListener listener,
                        Runnable nearingExpiry) {
        this.originalRequest = originalRequest;
        this.baseUrl = baseUrl;
        this.http = http;
        this.listener = listener;
        this.nearingExpiry = nearingExpiry;
        // Posted rather than called, so the mint starts on the main thread after the constructor
        // returns.
        main.post(this::mintCredential);
    }

    private void mintCredential() {
        if (closed) return;
        Request request = AccountRequestHeaders.attach(new Request.Builder()
                .url(baseUrl + "/v1/asr/lecsync/session")
                .header("Authorization", originalRequest.header("Authorization"))
                .post(RequestBody.create("{}", JSON))
                .build());
        mint = http.newCall(request);
        // Caps the whole mint call at 8 seconds.
        mint.timeout().timeout(8, TimeUnit.SECONDS);
        mint.enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                main.post(() -> fail("LECSYNC_MINT_FAILED", null));
            }

            @Override public void onResponse(Call call, Response response) {
                if (!response.isSuccessful()) {
                    main.post(() -> fail("LECSYNC_MINT_REJECTED", response));
                    return;
                }
                try (Response r = response) {
                    // Reads at most 8193 bytes of the body, and the try block closes the response;
                    // getString and getInt throw on missing fields, which lands in the catch
                    // below.
                    JSONObject credential = new JSONObject(r.peekBody(8193).string());
                    String token = credential.getString("token");
                    String wsUrl = credential.getString("wsUrl");
                    String sessionId = credential.getString("sessionId");
                    int limit = credential.getInt("maxSessionSeconds");
                    URI wsUri = new URI(wsUrl);
                    String host = wsUri.getHost();
                    // Only accept a plain wss endpoint on a LecSync host whose path names the minted session.
                    if (!"wss".equals(wsUri.getScheme()) || host == null
                            || !host.matches("(?i)([a-z0-9-]+\\.)+lecsync\\.com")
                            || wsUri.getRawQuery() != null || wsUri.getFragment() != null
                            || wsUri.getUserInfo() != null || !(wsUri.getPort() == -1 || wsUri.getPort() == 443)
                            || !wsUri.getPath().equals("/v1/sessions/" + sessionId)
                            || !sessionId.matches("[A-Za-z0-9_-]{6,160}")
                            || !token.matches("[A-Za-z0-9._~-]{24,8192}")
                            || limit < 30 || limit > 300) {
                        // Reusing JSONException sends every rejected field to the same
                        // LECSYNC_MINT_INVALID path, for example a limit of 20 or a URL carrying a
                        // query.
                        throw new JSONException("Invalid LecSync pilot credentials");
                    }
                    // Stored so receive can check that session.ready names this same session.
                    providerSessionId = sessionId;
                    main.post(() -> connect(wsUrl, token, limit));
                } catch (Exception ignored) {
                    main.post(() -> fail("LECSYNC_MINT_INVALID", null));
                }
            }
        });
    }

    /**
     * Skipped if the socket was closed while the mint was in flight.
     */
    private void connect(String wsUrl, String token, int limit) {
        if (closed) return;
        maxSessionSeconds = limit;
        Request request = new Request.Builder()
                .url(wsUrl)
                .header("Sec-WebSocket-Protocol", "lecsync.realtime.v1, " + token)
                .build();
        provider = http.newWebSocket(request, new WebSocketListener() {
            @Override public void onOpen(WebSocket webSocket, Response response) {
                main.post(() -> opened(webSocket));
            }

            @Override public void onMessage(WebSocket webSocket, String text) {
                main.post(() -> receive(text));
            }

            @Override public void onMessage(WebSocket webSocket, ByteString bytes) {
                main.post(() -> fail("LECSYNC_INVALID_MESSAGE", null));
            }

            @Override public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                main.post(() -> fail("LECSYNC_SOCKET_FAILED", response));
            }

            @Override public void onClosing(WebSocket webSocket, int code, String reason) {
                // Echoes the server's close code directly on the OkHttp thread to finish the
                // closing handshake.
                webSocket.close(code, null);
            }

            @Override public void onClosed(WebSocket webSocket, int code, String reason) {
                // Any close that reaches here is a failure unless this socket is already closed,
                // in which case fail only returns, so the normal close after session.ended stays
                // silent.
                main.post(() -> fail("LECSYNC_EARLY_CLOSE", null));
            }
        });
    }

    private void opened(WebSocket webSocket) {
        // A socket that opens after close is dropped; otherwise nothing is sent until
        // session.ready arrives.
        if (closed) webSocket.cancel();
    }

    private void renewIfNeeded() {
        // Does nothing once the session is closed or draining.
        if (!closed && !draining) nearingExpiry.run();
    }

    private void receive(String text) {
        if (closed) return;
        try {
            // Messages over 196,608 characters are rejected before parsing.
            if (text.length() > 196_608) throw new JSONException("Invalid LecSync message");
            JSONObject event = new JSONObject(text);
            String type = event.optString("type");
            if ("session.ready".equals(type)) {
                // A repeated ready is ignored, so the timers are never scheduled twice.
                if (ready) return;
                if (!providerSessionId.equals(event.optString("sessionId"))) {
                    throw new JSONException("Session mismatch");
                }
                ready = true;
                lastInputAt = SystemClock.elapsedRealtime();
                emit("ready", "route", "live", "sampleRate", 16_000, "channels", 1);
                main.postDelayed(keepalive, KEEPALIVE_MS);
                // Fires 10 s before the minted limit, e.g. 120 s gives 110,000 ms after ready.
                main.postDelayed(renew, (maxSessionSeconds - 10) * 1_000L);
            } else if ("session.error".equals(type)) {
                if ("CONCURRENCY_LIMIT".equals(event.optString("code"))) {
                    // A concurrency limit is passed on as an error event, and the socket is not
                    // torn down.
                    emit("error", "code", "LECSYNC_LIMIT");
                } else {
                    fail("LECSYNC_API_ERROR", null);
                }
            } else if ("usage.update".equals(type)) {
                latestUsage = new JSONObject().put("sessionId", providerSessionId);
                for (String field : new String[] {
                        "effectiveSeconds", "discardedSeconds", "accruedCents", "collectedCents"}) {
                    // A missing or non-numeric field reads as -1, so the whole update is rejected
                    // unless all four are valid non-negative numbers.
                    double value = event.optDouble(field, -1);
                    if (Double.isNaN(value) || Double.isInfinite(value) || value < 0) {
                        throw new JSONException("Invalid usage");
                    }
                    latestUsage.put(field, value);
                }
            } else if ("session.ended".equals(type)) {
                // Rows still lacking a final translation become cancelled events first, then usage
                // is reported, then finished is sent before the close.
                segments.finish();
                reportUsage();
                emit("finished");
                close(1000, null);
            } else if (type.startsWith("transcript.") || type.startsWith("translation.")) {
                // Any other event type is ignored.
                segments.accept(event);
            }
        } catch (Exception ignored) {
            // Any exception in handling, including the merger's size bounds, fails the whole
            // socket.
            fail("LECSYNC_INVALID_MESSAGE", null);
        }
    }

    /**
     * pairs alternate String key and value, e.g. emit("ready", "route", "live") gives
     * {"type":"ready","model":"lecsync-realtime-v1","route":"live"}.
     */
    private void emit(String type, Object... pairs) {
        if (closed) return;
        try {
            JSONObject json = new JSONObject()
                    .put("type", type)
                    .put("model", LecSyncStreamSegments.MODEL);
            for (int i = 0; i < pairs.length; i += 2) json.put((String) pairs[i], pairs[i + 1]);
            listener.onMessage(this, json.toString());
        } catch (JSONException ignored) {
            fail("LECSYNC_INVALID_EVENT", null);
        }
    }

    private void fail(String reason, Response response) {
        if (closed) {
            if (response != null) response.close();
            return;
        }
        // Cancelling first sets closed before the listener is told, so any send or close it makes
        // in response is refused.
        cancel();
        listener.onFailure(this, new IOException(reason), response);
    }

    /**
     * Sends the last usage snapshot once, with no retry; the result is ignored and the response is
     * closed.
     */
    private void reportUsage() {
        final JSONObject usage = latestUsage;
        if (usageReported || usage == null || providerSessionId.isEmpty()) return;
        // The flag is set before the request is built, so even a build error that is swallowed
        // below ends reporting for this instance.
        usageReported = true;
        try {
            Request request = AccountRequestHeaders.attach(new Request.Builder()
                    .url(baseUrl + "/v1/asr/lecsync/usage")
                    .header("Authorization", originalRequest.header("Authorization"))
                    .post(RequestBody.create(usage.toString(), JSON))
                    .build());
            Call call = http.newCall(request);
            call.timeout().timeout(6, TimeUnit.SECONDS);
            call.enqueue(new Callback() {
                @Override public void onFailure(Call call, IOException e) {}
                @Override public void onResponse(Call call, Response response) { response.close(); }
            });
        } catch (RuntimeException ignored) {}
    }

    @Override public Request request() { return originalRequest; }
    /**
     * Reports 0 until the provider socket exists.
     */
    @Override public long queueSize() { return provider == null ? 0 : provider.queueSize(); }

    @Override public boolean send(ByteString bytes) {
        if (closed || !ready || draining || provider == null) return false;
        boolean sent = provider.send(bytes);
        // A sent audio frame resets the quiet timer, so pings happen only during silence.
        if (sent) lastInputAt = SystemClock.elapsedRealtime();
        return sent;
    }

    @Override public boolean send(String text) {
        if (closed || !ready || draining || provider == null) return false;
        // Only this exact finish message is accepted; it becomes session.stop, and every other
        // text returns false.
        if ("{\"type\":\"finish\"}".equals(text)) {
            draining = true;
            return provider.send("{\"type\":\"session.stop\"}");
        }
        return false;
    }

    /**
     * The caller's reason is not forwarded, and a second call returns false.
     */
    @Override public boolean close(int code, String reason) {
        if (closed) return false;
        end();
        if (provider != null) provider.close(code, null);
        return true;
    }

    /**
     * Can run repeatedly, because end() and the provider cancel are both repeatable.
     */
    @Override public void cancel() {
        end();
        if (provider != null) provider.cancel();
    }

    private void end() {
        // Runs before closed is set and before the mint is cancelled, so a usage snapshot already
        // received is still sent on any shutdown path.
        reportUsage();
        closed = true;
        main.removeCallbacks(keepalive);
        main.removeCallbacks(renew);
        if (mint != null) mint.cancel();
    }
}
