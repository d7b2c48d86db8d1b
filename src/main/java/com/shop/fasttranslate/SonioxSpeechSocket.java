/*
 * Wraps a two-stage speech connection behind OkHttp's WebSocket interface: it first posts to the
 * app backend to get a short-lived provider token and session length, then opens the provider's
 * streaming socket with that token, sends the session configuration and forwards the caller's
 * audio frames. Provider messages pass through SonioxStreamSegments, whose callbacks become JSON
 * events delivered as text messages to the caller's listener. Network callbacks post their work to
 * the main-thread Handler, except the close-handshake reply, so the ready, draining and closed
 * flags are read and written on that thread. Once closed is set, events are suppressed and later
 * failures only release their responses.
 */
package com.shop.fasttranslate;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SonioxSpeechSocket implements WebSocket {

    private static final String ENDPOINT =
            "wss://stt-rt.soniox.com/transcribe-websocket";

    private static final MediaType JSON = MediaType.get("application/json");

    /**
     * Idle time after which a keepalive frame is sent, and the longest delay between keepalive
     * checks.
     */
    private static final long KEEPALIVE_MS = 15_000;

    /**
     * Returned by request(); its Authorization header is also reused for the credential call.
     */
    private final Request originalRequest;

    private final String baseUrl;

    private final OkHttpClient http;

    private final WebSocketListener listener;

    /**
     * Run ten seconds before the minted session length runs out, unless the socket is draining or
     * closed by then.
     */
    private final Runnable nearingExpiry;

    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Every segment callback goes through emit, so nothing reaches the listener after close; both
     * cancellation kinds produce a "cancelled" event and differ only in the reason field.
     */
    private final SonioxStreamSegments segments =
            new SonioxStreamSegments(new SonioxStreamSegments.Listener() {
                @Override
                public void source(long id, String language, String text,
                        long beginMs, long endMs, boolean complete) {
                    emit("transcript", "id", id, "language", language,
                            "text", text, "beginMs", beginMs,
                            "endMs", endMs, "complete", complete);
                }

                @Override
                public void translation(
                        long id, String sourceLanguage,
                        String targetLanguage,
                        String text, boolean complete) {
                    emit("translation", "id", id,
                            "source", sourceLanguage,
                            "target", targetLanguage,
                            "text", text, "complete", complete);
                }

                @Override
                public void incomplete(long id) {
                    emit("cancelled", "id", id,
                            "reason", "soniox_missing_final");
                }

                @Override
                public void retracted(long id) {
                    emit("cancelled", "id", id,
                            "reason", "soniox_retracted_preview");
                }
            });

    /**
     * Null until connect runs, so queueSize, send, close and cancel must all handle null.
     */
    private WebSocket provider;

    /**
     * Kept so end can cancel an in-flight credential call; if its callbacks still arrive, fail
     * returns early because closed is already set.
     */
    private Call mint;

    /**
     * Set only after the configuration frame is accepted; audio sent before that is refused.
     */
    private boolean ready;

    /**
     * Set when the finish request is forwarded; it blocks further audio and keepalives and
     * suppresses renewal.
     */
    private boolean draining;

    private boolean closed;

    private int maxSessionSeconds;

    /**
     * Elapsed-realtime of the last successful audio or keepalive send; the keepalive schedule is
     * measured from it.
     */
    private long lastInputAt;

    /**
     * Wakes just when a full KEEPALIVE_MS of idleness would be reached: if audio went out 4 s ago
     * it sleeps 11 s, and after sending a keepalive idle is reset to 0, so it waits the full 15 s.
     * It stops rescheduling once closed, draining or not ready.
     */
    private final Runnable keepalive =
            new Runnable() {
                @Override
                public void run() {
                    if (closed || draining || !ready
                            || provider == null) return;
                    long idle = SystemClock.elapsedRealtime() - lastInputAt;
                    if (idle >= KEEPALIVE_MS) {
                        if (!provider.send(
                                "{\"type\":\"keepalive\"}")) {
                            fail("SONIOX_KEEPALIVE", null);
                            return;
                        }
                        lastInputAt =
                                SystemClock.elapsedRealtime();
                        idle = 0;
                    }
                    main.postDelayed(
                            this, KEEPALIVE_MS - idle);
                }
            };

    /**
     * Held in a field so end can remove this exact instance from the Handler.
     */
    private final Runnable renew = this::renewIfNeeded;

    SonioxSpeechSocket(
            Request originalRequest,
            String baseUrl,
            OkHttpClient http,
            WebSocketListener listener,
            Runnable nearingExpiry) {
        this.originalRequest = originalRequest;
        this.baseUrl = baseUrl;
        this.http = http;
        this.listener = listener;
        this.nearingExpiry = nearingExpiry;
        // Posting the first step keeps all state changes on the main thread; a cancel before it
        // runs makes mintCredential return at once.
        main.post(this::mintCredential);
    }

    private void mintCredential() {
        if (closed) return;
        Request request = AccountRequestHeaders.attach(
                new Request.Builder()
                        .url(baseUrl + "/v1/asr/soniox/session")
                        .header("Authorization",
                                originalRequest.header(
                                        "Authorization"))
                        .post(RequestBody.create(
                                "{}", JSON))
                        .build());
        mint = http.newCall(request);
        /*
         * The call timeout covers the whole exchange, including reading
         * and parsing the body.
         */
        mint.timeout().timeout(8, TimeUnit.SECONDS);
        mint.enqueue(new Callback() {

            @Override
            public void onFailure(
                    Call call, IOException error) {
                // OkHttp runs these callbacks on its own threads, so each outcome is posted back
                // to main.
                main.post(() -> fail(
                        "SONIOX_MINT_FAILED", null));
            }

            @Override
            public void onResponse(
                    Call call, Response response) {
                // The unsuccessful response is handed to fail, which passes it to
                // listener.onFailure or closes it if the socket is already closed.
                if (!response.isSuccessful()) {
                    main.post(() -> fail(
                            "SONIOX_MINT_REJECTED",
                            response));
                    return;
                }
                // The body is read through peekBody with a byte cap, and try-with-resources closes
                // the response whether parsing succeeds or throws.
                try (Response ready = response) {
                    JSONObject body = new JSONObject(
                            ready.peekBody(8193)
                                    .string());
                    String token =
                            body.getString("token");
                    int seconds =
                            body.getInt("maxSessionSeconds");
                    // The token must match the expected pattern and the session must last 30 to
                    // 300 s, so the renewal timer fires between 20 and 290 s after open; any
                    // violation is reported like malformed JSON.
                    if (!token.matches(
                            "snx_temp_[A-Za-z0-9_.-]{24,4096}")
                            || seconds < 30
                            || seconds > 300) {
                        throw new JSONException(
                                "Invalid Soniox pilot credentials");
                    }
                    main.post(() -> connect(
                            token, seconds));
                } catch (Exception error) {
                    main.post(() -> fail(
                            "SONIOX_MINT_INVALID", null));
                }
            }
        });
    }

    private void connect(
            String token, int seconds) {
        // A cancel between the credential call and this post leaves provider null and nothing is
        // opened.
        if (closed) return;
        maxSessionSeconds = seconds;
        Request request = new Request.Builder()
                .url(ENDPOINT)
                .header("Authorization",
                        "Bearer " + token)
                .build();
        provider = http.newWebSocket(
                request, new WebSocketListener() {

                    @Override
                    public void onOpen(
                            WebSocket webSocket,
                            Response response) {
                        main.post(() -> opened(
                                webSocket));
                    }

                    @Override
                    public void onMessage(
                            WebSocket webSocket,
                            String text) {
                        main.post(() ->
                                receive(text));
                    }

                    @Override
                    public void onMessage(
                            WebSocket webSocket,
                            ByteString bytes) {
                        // Binary frames are not expected from the provider and end the session.
                        main.post(() -> fail(
                                "SONIOX_INVALID_MESSAGE",
                                null));
                    }

                    @Override
                    public void onFailure(
                            WebSocket webSocket,
                            Throwable error,
                            Response response) {
                        main.post(() -> fail(
                                "SONIOX_SOCKET_FAILED",
                                response));
                    }

                    @Override
                    public void onClosing(
                            WebSocket webSocket,
                            int code,
                            String reason) {
                        // Answers the server's close handshake with the same code directly on the
                        // socket thread.
                        webSocket.close(code, null);
                    }

                    @Override
                    public void onClosed(
                            WebSocket webSocket,
                            int code,
                            String reason) {
                        // A normal finish runs close() first, which sets closed, so this fail
                        // becomes a no-op; any other close is reported as a failure.
                        main.post(() -> fail(
                                "SONIOX_EARLY_CLOSE",
                                null));
                    }
                });
    }

    /**
     * If the wrapper closed while the socket was opening, the new socket is cancelled. Otherwise
     * the timers start: with maxSessionSeconds 300, renewal runs after 290000 ms.
     */
    private void opened(WebSocket webSocket) {
        if (closed) {
            webSocket.cancel();
            return;
        }
        if (!webSocket.send(
                SonioxStreamSegments.config())) {
            fail("SONIOX_CONFIG_FAILED", null);
            return;
        }
        ready = true;
        lastInputAt =
                SystemClock.elapsedRealtime();
        // The announced format must match the sample rate and channel count in
        // SonioxStreamSegments.config.
        emit("ready",
                "route", "live",
                "sampleRate", 16_000,
                "channels", 1);
        main.postDelayed(
                keepalive, KEEPALIVE_MS);
        main.postDelayed(renew,
                (maxSessionSeconds - 10)
                        * 1_000L);
    }

    private void renewIfNeeded() {
        if (closed || draining) return;
        nearingExpiry.run();
    }

    /**
     * Error code 429 yields a non-fatal "error" event and the socket stays open; any other error
     * code fails the session. Oversized text, bad JSON and segment limits all surface as
     * SONIOX_INVALID_MESSAGE.
     */
    private void receive(String text) {
        if (closed) return;
        try {
            if (text.length() > 192 * 1024) {
                throw new JSONException(
                        "Invalid Soniox message");
            }
            JSONObject response =
                    new JSONObject(text);
            if (response.has("error_code")) {
                if (response.optInt(
                        "error_code") == 429) {
                    emit("error", "code",
                            "SONIOX_LIMIT");
                } else {
                    fail("SONIOX_API_ERROR", null);
                }
                return;
            }
            JSONArray tokens =
                    response.optJSONArray("tokens");
            if (tokens != null) {
                segments.accept(tokens);
            }
            if (response.optBoolean("finished")) {
                // Finishing the segments first makes every completed turn reach the listener
                // before the "finished" event and the close.
                segments.finish();
                emit("finished");
                close(1000, null);
            }
        } catch (Exception error) {
            fail("SONIOX_INVALID_MESSAGE", null);
        }
    }

    /**
     * values must alternate key and value, e.g. emit("ready", "route", "live") yields
     * {"type":"ready","model":...,"route":"live"}; events are delivered as text messages with this
     * wrapper as the socket.
     */
    private void emit(
            String type, Object... values) {
        if (closed) return;
        try {
            JSONObject event = new JSONObject()
                    .put("type", type)
                    .put("model",
                            SonioxStreamSegments.MODEL);
            for (int index = 0;
                    index < values.length;
                    index += 2) {
                event.put(
                        (String) values[index],
                        values[index + 1]);
            }
            listener.onMessage(
                    this, event.toString());
        } catch (JSONException ignored) {
            fail("SONIOX_INVALID_EVENT", null);
        }
    }

    private void fail(
            String reason, Response response) {
        if (closed) {
            if (response != null)
                response.close();
            return;
        }
        // cancel sets closed before the listener runs, so any fail or emit triggered from inside
        // onFailure is ignored.
        cancel();
        listener.onFailure(this,
                new IOException(reason), response);
    }

    @Override
    public Request request() {
        return originalRequest;
    }

    @Override
    public long queueSize() {
        // Reports 0 until the provider socket exists.
        return provider == null ? 0
                : provider.queueSize();
    }

    /**
     * Audio is accepted only while ready and not draining; each successful send postpones the next
     * keepalive.
     */
    @Override
    public boolean send(ByteString bytes) {
        if (closed || !ready || draining
                || provider == null) {
            return false;
        }
        boolean sent = provider.send(bytes);
        if (sent) {
            lastInputAt =
                    SystemClock.elapsedRealtime();
        }
        return sent;
    }

    /**
     * Only the exact finish message is accepted; it becomes an empty text frame to the provider
     * and switches to draining, and the provider's later finished response closes the socket. Any
     * other text returns false.
     */
    @Override
    public boolean send(String text) {
        if (closed || !ready || draining
                || provider == null
                || !"{\"type\":\"finish\"}".equals(text)) {
            return false;
        }
        draining = true;
        return provider.send("");
    }

    /**
     * Returns false when already closed; end sets closed first so the provider's onClosed callback
     * becomes a no-op.
     */
    @Override
    public boolean close(int code, String reason) {
        if (closed) return false;
        end();
        if (provider != null) {
            provider.close(code, null);
        }
        return true;
    }

    /**
     * Safe to call repeatedly and before the provider exists, since only non-null handles are
     * cancelled.
     */
    @Override
    public void cancel() {
        end();
        if (provider != null) {
            provider.cancel();
        }
    }

    /**
     * Stops both timers and the credential call but keeps provider, so queueSize still works after
     * close.
     */
    private void end() {
        closed = true;
        main.removeCallbacks(keepalive);
        main.removeCallbacks(renew);
        if (mint != null) {
            mint.cancel();
        }
    }
}
