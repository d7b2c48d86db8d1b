/*
 * Client for one image translation request at a time. translatePhoto validates the frame, builds
 * the JSON request and enqueues it under a lock. The OkHttp callback frees the in-flight slot on a
 * network thread, then posts the outcome to the main thread. There it reaches the listener only if
 * the task is still current and its generation is unchanged. cancel and close bump the generation
 * so late replies are dropped and cancel the call on a background thread; close also tears down
 * the HTTP client.
 */
package com.shop.fasttranslate;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends one photo at a time to the relay's image translation. Every outcome of translatePhoto
 * arrives on the main thread as onPhotoTargetResult or onPhotoTargetIssue with the request's
 * session id and target revision.
 */
final class VisionTranslationClient {
    /** The same cap as MainActivity.MAX_PHOTO_IMAGE_BYTES. */
    private static final int MAX_IMAGE_BYTES = 1536 * 1024;
    /**
     * Reply bodies larger than this are refused before they are read as a string.
     */
    private static final int MAX_RESPONSE_BYTES = 512 * 1024;
    private static final String UNAVAILABLE = "看字翻译暂时不可用，请稳住画面后重试。";
    private static final String TIMEOUT = "看字翻译等待超时，请稳住画面后重试。";

    /**
     * Of these methods, this client calls only onPhotoTargetResult and onPhotoTargetIssue.
     */
    interface Listener {
        void onResult(long requestId, JSONArray blocks);
        void onPhotoResult(long requestId, JSONArray blocks, JSONObject intro, JSONObject decision);
        void onPhotoResultDetailed(long requestId, JSONArray blocks, JSONObject intro,
                JSONObject decision, JSONArray unplaced, JSONArray warnings);
        void onIssue(long requestId, String reason);
        void onIssueDetailed(long requestId, String reason, String code, int retryAfterSeconds);
        void onPhotoTargetResult(long requestId, long targetRevision, JSONArray blocks,
                JSONObject intro, JSONObject decision, JSONArray unplaced, JSONArray warnings);
        void onPhotoTargetIssue(long requestId, long targetRevision, String reason, String code,
                int retryAfterSeconds);
    }

    /**
     * Snapshot of one request: its generation when created, the ids echoed back to the listener,
     * and the call to cancel.
     */
    private static final class Task {
        final long generation;
        final long sessionId;
        final long revision;
        final Call call;

        Task(long generation, long sessionId, long revision, Call call) {
            this.generation = generation;
            this.sessionId = sessionId;
            this.revision = revision;
            this.call = call;
        }
    }

    private final CloudEndpointConfig config;
    private final Listener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService cleanup = Executors.newSingleThreadExecutor();
    /**
     * Guards current, transport, generation and closed, which the caller, OkHttp threads and the
     * main thread all touch.
     */
    private final Object gate = new Object();
    /**
     * No redirects and no silent retries, so each photo goes once to the configured base URL;
     * callTimeout bounds the whole exchange at 60 seconds.
     */
    private final OkHttpClient http = new OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .readTimeout(45, TimeUnit.SECONDS)
            .callTimeout(60, TimeUnit.SECONDS)
            .followRedirects(false)
            .followSslRedirects(false)
            .retryOnConnectionFailure(false)
            .build();
    /**
     * current may still reach the listener; transport is the call still in flight. A cancelled
     * call keeps the client busy until its own callback releases it.
     */
    private Task current;
    private Task transport;
    /**
     * Raised by every new request, cancel and close; a task whose stored value differs from it is
     * stale.
     */
    private long generation;
    private boolean closed;

    VisionTranslationClient(CloudEndpointConfig config, Listener listener) {
        if (config == null || listener == null) {
            throw new IllegalArgumentException("Missing photo translation configuration");
        }
        this.config = config;
        this.listener = listener;
    }

    /** A source tag like "en" or "pt-BR", the rule PhotoHistorySnapshot checks too. */
    static boolean isCanonicalSourceLanguage(String language) {
        // Example: "en" and "pt-BR" pass, while "EN", "e" and "en_US" do not.
        return language != null && language.matches("[a-z]{2,8}(?:-[A-Za-z0-9]{2,8})?");
    }

    /**
     * Returns false when the frame or target is invalid, a call is still in flight, or the client
     * is closed. fixedTarget asks for exactly targetLanguage; otherwise it is the preferred target.
     */
    boolean translatePhoto(byte[] jpeg, int width, int height, long sessionId,
            String targetLanguage, boolean fixedTarget, long revision) {
        // Only "zh" and "ru" are accepted as targets, and the raw bytes are checked against the
        // cap before Base64 makes them larger.
        if (jpeg == null || jpeg.length == 0 || jpeg.length > MAX_IMAGE_BYTES || width <= 0
                || height <= 0 || !"zh".equals(targetLanguage) && !"ru".equals(targetLanguage)) {
            return false;
        }
        Task task;
        synchronized (gate) {
            // Both slots must be empty, so a refused call changes nothing and leaves the pending
            // request untouched.
            if (closed || current != null || transport != null) return false;
            try {
                JSONObject body = new JSONObject().put("version", 1)
                        .put("image", Base64.encodeToString(jpeg, Base64.NO_WRAP))
                        .put("mimeType", "image/jpeg")
                        .put("width", width).put("height", height)
                        .put("targetLanguage", targetLanguage)
                        .put("fixedTarget", fixedTarget);
                Request request = new Request.Builder()
                        .url(config.baseUrl + "/v1/translate-image")
                        .header("Authorization", "Bearer " + config.token)
                        .header("Accept", "application/json")
                        .post(RequestBody.create(body.toString(),
                                MediaType.get("application/json; charset=utf-8")))
                        .build();
                Call call = AccountRequestHeaders.newCall(http, request);
                // Returning false here leaves both slots empty, so the client stays usable.
                if (call == null) return false;
                task = new Task(++generation, sessionId, revision, call);
            } catch (Exception invalid) {
                return false;
            }
            current = task;
            transport = task;
        }
        task.call.enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException error) {
                // Released before posting, so the slot is free even if the outcome is later
                // dropped as stale.
                release(task);
                // OkHttp timeouts surface as InterruptedIOException subclasses and become TIMEOUT;
                // any other failure becomes NETWORK.
                boolean timeout = error instanceof InterruptedIOException;
                issue(task, timeout ? TIMEOUT : UNAVAILABLE, timeout ? "TIMEOUT" : "NETWORK", -1);
            }

            @Override public void onResponse(Call call, Response response) {
                JSONObject reply = null;
                int status = response.code();
                int retryAfter = -1;
                // try-with-resources closes the response in every case; a body that fails parse
                // sets status to -1, so it is reported as RESPONSE instead of by HTTP code.
                try (response) {
                    if (response.isSuccessful()) reply = parse(response.body());
                    else retryAfter = retryAfter(response.header("Retry-After"));
                } catch (Exception invalid) {
                    status = -1;
                } finally {
                    release(task);
                }
                if (reply != null) result(task, reply);
                else if (status == -1) issue(task, UNAVAILABLE, "RESPONSE", -1);
                else issue(task, message(status), code(status), retryAfter);
            }
        });
        return true;
    }

    void cancel() {
        synchronized (gate) {
            if (closed) return;
            // The bump makes any outcome already posted fail active(); the call itself is
            // cancelled on the cleanup thread, off the caller's thread.
            generation++;
            current = null;
            if (transport != null) cleanup.execute(transport.call::cancel);
        }
    }

    void close() {
        Task active;
        synchronized (gate) {
            if (closed) return;
            closed = true;
            generation++;
            current = null;
            active = transport;
            // shutdown still runs a cancel that is already queued but accepts no new ones.
            cleanup.shutdown();
        }
        // Any call still in flight is handed over with the client and closed outside the lock.
        NetworkCleanup.close(http, active == null ? null : active.call);
    }

    /** The reply must be one JSON object with a blocks array; the rest is optional. */
    private static JSONObject parse(ResponseBody body) throws Exception {
        if (body == null || body.contentLength() > MAX_RESPONSE_BYTES
                || body.source().request(MAX_RESPONSE_BYTES + 1L)) {
            throw new IOException("Invalid photo translation body");
        }
        JSONObject reply = new JSONObject(body.string());
        if (reply.optJSONArray("blocks") == null) throw new IOException("Missing blocks");
        return reply;
    }

    private static int retryAfter(String value) {
        try {
            // "120" gives 120, "-5" gives 0, and a non-numeric date form gives -1, the same as a
            // missing header.
            return value == null ? -1 : Math.max(0, Integer.parseInt(value.trim()));
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    /** Texts are those CameraSceneView localizes. */
    private static String message(int status) {
        if (status == 402) return AccountRequestHeaders.insufficientMessage(false);
        if (status == 401 || status == 403) return "测试口令已失效，请重新激活。";
        if (status == 404) return "照片翻译服务需要更新，请更新后台后重试。";
        if (status == 429) return "请稍候两秒，再翻译新的画面。";
        if (status == 408 || status == 504) return TIMEOUT;
        return UNAVAILABLE;
    }

    private static String code(int status) {
        // Kept in step with message; for example 504 maps to TIMEOUT and its timeout text, and any
        // unlisted status maps to HTTP.
        return status == 402 ? "INSUFFICIENT_BALANCE" : status == 401 || status == 403 ? "AUTH"
                : status == 404 ? "UPDATE_REQUIRED" : status == 429 ? "BUSY"
                : status == 408 || status == 504 ? "TIMEOUT" : "HTTP";
    }

    private boolean active(Task task) {
        synchronized (gate) {
            // All three must hold: the client is not closed, this is still the current task, and
            // no cancel has run since it was created.
            return !closed && current == task && generation == task.generation;
        }
    }

    private void release(Task task) {
        // The identity check means a late callback can never clear the slot of a different
        // request.
        synchronized (gate) { if (transport == task) transport = null; }
    }

    /** Clearing current on the main thread lets the listener start the next request at once. */
    private void result(Task task, JSONObject reply) {
        // The check runs on the main thread at delivery time, so a cancel that comes after the
        // reply arrived but before this runs still suppresses it.
        main.post(() -> {
            if (!active(task)) return;
            synchronized (gate) { current = null; }
            // The session id fills the listener's requestId parameter; optional fields arrive as
            // null when the reply lacks them.
            listener.onPhotoTargetResult(task.sessionId, task.revision,
                    reply.optJSONArray("blocks"), reply.optJSONObject("intro"),
                    reply.optJSONObject("decision"), reply.optJSONArray("unplaced"),
                    reply.optJSONArray("warnings"));
        });
    }

    /**
     * Same delivery rule as result; retryAfterSeconds is -1 when it is not known.
     */
    private void issue(Task task, String message, String code, int retryAfterSeconds) {
        main.post(() -> {
            if (!active(task)) return;
            synchronized (gate) { current = null; }
            listener.onPhotoTargetIssue(task.sessionId, task.revision, message, code,
                    retryAfterSeconds);
        });
    }
}
