/*
 * Sends one validated photo-introduction request at a time over an OkHttp call factory and hands
 * the outcome to a Listener through a Dispatch, which by default posts to the Android main looper.
 * request builds and checks the JSON body, then records the work under gate as both current
 * (waiting for delivery) and transport (call in flight) before enqueuing it. The callbacks clear
 * transport, check the response strictly and post either a result or an issue. A delivery only
 * reaches the listener if its task is still current and its generation matches, so cancel and
 * close, which both bump generation, silence late answers. Cancelling the underlying call is
 * handed to a single cleanup thread.
 */
package com.shop.fasttranslate;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;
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
import org.json.JSONTokener;

/** Requests one photo introduction at a time and delivers the outcome through the dispatch. */
public final class PhotoIntroClient implements AutoCloseable {
    /**
     * Upper bound, in UTF-8 bytes, on the serialized request body (12 KiB); requestBody throws
     * past it, so request returns false.
     */
    private static final int MAX_BYTES = 12 * 1024;
    /**
     * Upper bound on the response body (8 KiB), checked first against the declared length and
     * again while streaming in readJson.
     */
    private static final int MAX_RESPONSE_BYTES = 8 * 1024;

    public interface Listener {
        void onResult(long photoId, long requestId, String language,
                String text, boolean uncertain);
        void onIssue(long photoId, long requestId, String language,
                String message, String errorCode);
    }

    /**
     * Seam for choosing the delivery thread; the public constructor posts to the main looper, and
     * the package-private constructor accepts any Dispatch.
     */
    interface Dispatch { void post(Runnable runnable); }

    private final CloudEndpointConfig config;
    private final Listener listener;
    private final Call.Factory calls;
    private final Dispatch dispatch;
    private final OkHttpClient ownedClient;
    /**
     * Guards current, transport, generation, closed and each Task's cancellationQueued; result and
     * issue also hold it while calling the listener.
     */
    private final Object gate = new Object();
    /**
     * Runs Call.cancel off the caller's thread; it is shut down by close, after any final
     * cancellation has been queued.
     */
    private final ExecutorService cleanup = Executors.newSingleThreadExecutor();
    /**
     * Task whose outcome may still reach the listener; it is cleared on delivery, cancel or close.
     */
    private Task current;
    /**
     * Task whose HTTP call has not yet finished; only release clears it, so after cancel a new
     * request is refused until the old call's callback runs.
     */
    private Task transport;
    /**
     * Incremented by each request, cancel and close; a task whose stored generation differs is
     * stale and its outcome is dropped.
     */
    private long generation;
    private boolean closed;

    private static final class Task {
        final long generation;
        final long photoId;
        final long requestId;
        final String language;
        final Call call;
        /**
         * Set once the call's cancellation is queued, so cancel followed by close submits
         * Call.cancel at most once per task.
         */
        boolean cancellationQueued;
        Task(long generation, long photoId, long requestId,
                String language, Call call) {
            this.generation = generation;
            this.photoId = photoId;
            this.requestId = requestId;
            this.language = language;
            this.call = call;
        }
    }

    /**
     * Builds a client this instance owns, with no redirects or retries and a 10 second ceiling on
     * the whole call; close passes it to NetworkCleanup.
     */
    public PhotoIntroClient(CloudEndpointConfig config, Listener listener) {
        this(config, listener, new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .writeTimeout(5, TimeUnit.SECONDS)
                .readTimeout(8, TimeUnit.SECONDS)
                .callTimeout(10, TimeUnit.SECONDS)
                .followRedirects(false)
                .followSslRedirects(false)
                .retryOnConnectionFailure(false)
                .build());
    }

    private PhotoIntroClient(CloudEndpointConfig config,
            Listener listener, OkHttpClient client) {
        this(config, listener, client, mainDispatch(), client);
    }

    private static Dispatch mainDispatch() {
        Handler main = new Handler(Looper.getMainLooper());
        return main::post;
    }

    /**
     * Used with an injected factory and dispatch; ownedClient is null, so close does not call
     * NetworkCleanup.
     */
    PhotoIntroClient(CloudEndpointConfig config, Listener listener,
            Call.Factory calls, Dispatch dispatch) {
        this(config, listener, calls, dispatch, null);
    }

    private PhotoIntroClient(CloudEndpointConfig config,
            Listener listener, Call.Factory calls, Dispatch dispatch,
            OkHttpClient ownedClient) {
        // The token and base URL are read later without further checks, so only the four
        // references are validated here.
        if (config == null || listener == null || calls == null
                || dispatch == null) {
            throw new IllegalArgumentException("Missing photo introduction configuration");
        }
        this.config = config;
        this.listener = listener;
        this.calls = calls;
        this.dispatch = dispatch;
        this.ownedClient = ownedClient;
    }

    /** Returns false when the request is invalid, the worker is busy or already closed. */
    public boolean request(long photoId, long requestId, String language,
                           String knownIntro, String knownIntroLanguage,
                           JSONArray fragments) {
        JSONObject body;
        try {
            // The body is built and checked before taking gate; any validation failure surfaces
            // only as a false return, with no listener call.
            body = requestBody(language, knownIntro, knownIntroLanguage,
                    fragments, config.token);
        } catch (Exception ignored) {
            return false;
        }
        Task task;
        synchronized (gate) {
            // A cancelled call that is still in flight keeps transport set, so this rejects a new
            // request until that call's callback releases it.
            if (closed || current != null || transport != null) return false;
            try {
                Request request = new Request.Builder()
                        .url(config.baseUrl + "/v1/photo-intro")
                        .header("Authorization", "Bearer " + config.token)
                        .header("Accept", "application/json")
                        .post(RequestBody.create(body.toString(),
                                MediaType.get("application/json; charset=utf-8")))
                        .build();
                Call call = AccountRequestHeaders.newCall(calls, request);
                // A null call means nothing was started, so no state is recorded and the caller
                // gets false.
                if (call == null) return false;
                // Pre-increment gives the new task a generation no earlier task holds; for
                // example, after generation 3 this task gets 4 and a later cancel moves the
                // counter to 5.
                task = new Task(++generation, photoId, requestId, language, call);
                current = task;
                // Both fields are set together so the busy check above covers both the pending
                // delivery and the network call.
                transport = task;
            } catch (RuntimeException ignored) {
                return false;
            }
        }
        try {
            task.call.enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException error) {
                // Releasing before posting lets a request made after the issue is delivered
                // proceed, because transport is already clear by then.
                release(task);
                issue(task, error instanceof InterruptedIOException
                        ? "介绍准备超时，可点播报按钮重试" : "介绍暂时不可用，可点播报按钮重试",
                        error instanceof InterruptedIOException ? "TIMEOUT" : "NETWORK");
            }

            @Override public void onResponse(Call call, Response response) {
                JSONObject result = null;
                String issue = null;
                String errorCode = "";
                try (response) {
                    // A stale task still passes through finally, so transport is released even
                    // when its answer is ignored.
                    if (!active(task)) {
                        return;
                    }
                    if (!response.isSuccessful()) {
                        int status = response.code();
                        // Maps status codes to error codes; for example, 401 or 403 give AUTH, 408
                        // or 504 give TIMEOUT, and 402 falls through to HTTP.
                        errorCode = status == 401 || status == 403 ? "AUTH"
                                : status == 429 ? "BUSY"
                                : status == 408 || status == 504 ? "TIMEOUT"
                                : status == 404 ? "UPDATE_REQUIRED" : "HTTP";
                        // The message is chosen separately from the code, so 402 yields the
                        // account's insufficient-balance text with errorCode HTTP.
                        issue = status == 402
                                ? AccountRequestHeaders.insufficientMessage(false)
                                : status == 401 || status == 403
                                        ? "介绍服务授权已失效，请重新激活"
                                        : status == 429 ? "介绍正在处理中，请稍后重试"
                                        : status == 404 ? "介绍服务需要更新，请更新后台后重试"
                                        : "介绍暂时不可用，可点播报按钮重试";
                    } else {
                        // Any failure in reading, decoding or validating the body lands in the
                        // catch below and is reported as RESPONSE.
                        result = parseResult(readJson(response.body()), task.language,
                                config.token);
                    }
                } catch (Exception err) {
                    issue = "介绍结果未能确认，可点播报按钮重试";
                    errorCode = "RESPONSE";
                } finally {
                    // Runs before result or issue is posted, so transport is clear by the time the
                    // listener hears the outcome.
                    release(task);
                }
                if (result != null) {
                    result(task, result);
                } else if (issue != null) {
                    issue(task, issue, errorCode);
                }
            }
            });
        } catch (RuntimeException ignored) {
            // If enqueue throws, the task was recorded but never started; releasing it and posting
            // an issue keeps the state consistent even though true is still returned.
            release(task);
            issue(task, "介绍暂时不可用，可点播报按钮重试", "NETWORK");
        }
        return true;
    }

    public void cancel() {
        synchronized (gate) {
            if (closed) return;
            // Bumping generation makes any result already posted but not yet run fail its active
            // check.
            generation++;
            current = null;
            // Only the in-flight call is cancelled; transport stays set until that call's callback
            // runs.
            cancelAsync(transport);
        }
    }

    @Override public void close() {
        Call closing = null;
        Task active;
        synchronized (gate) {
            if (closed) return;
            // Set before cancelling so a later request, cancel or close returns early.
            closed = true;
            generation++;
            current = null;
            active = transport;
            cancelAsync(active);
            // Tasks already queued, including the cancellation just submitted, still run after
            // shutdown; any later execute would be rejected.
            cleanup.shutdown();
        }
        // Only a client built by the public constructor is handed to NetworkCleanup, together with
        // the in-flight call if one exists.
        if (ownedClient != null) {
            NetworkCleanup.close(ownedClient,
                    active == null ? closing : active.call);
        }
    }

    private void cancelAsync(Task task) {
        if (task == null || task.cancellationQueued) return;
        task.cancellationQueued = true;
        // Call.cancel runs on the cleanup thread rather than while gate is held.
        cleanup.execute(task.call::cancel);
    }

    private boolean active(Task task) {
        synchronized (gate) {
            // All three checks matter: closed covers close, current covers an earlier delivery,
            // and generation covers a cancel followed by a new request.
            return !closed && current == task
                    && generation == task.generation;
        }
    }

    private void release(Task task) {
        // Identity check so a callback from an older task cannot clear a newer task's transport.
        synchronized (gate) { if (transport == task) transport = null; }
    }

    private void result(Task task, JSONObject result) {
        dispatch.post(() -> {
            synchronized (gate) {
                // Re-checked on the dispatch thread because cancel or close may have run after the
                // callback posted this; gate is reentrant, so active can lock it again.
                if (!active(task)) return;
                // Cleared before notifying so the listener can start a new request from inside
                // onResult.
                current = null;
                listener.onResult(task.photoId, task.requestId, task.language,
                        result.isNull("text") ? null : result.optString("text"),
                        result.optBoolean("uncertain", true));
            }
        });
    }

    private void issue(Task task, String message, String errorCode) {
        dispatch.post(() -> {
            synchronized (gate) {
                if (!active(task)) return;
                current = null;
                listener.onIssue(task.photoId, task.requestId, task.language,
                        message, errorCode);
            }
        });
    }

    static JSONObject requestBody(String language, String knownIntro,
                                  String knownIntroLanguage,
                                  JSONArray fragments,
                                  String token) throws Exception {
        // Only zh and ru are accepted as target languages.
        if (!language(language)) throw new IOException("Invalid introduction language");
        // A null knownIntro means no known introduction; it is sent as JSON null, but then at
        // least one fragment is required.
        JSONObject intro = knownIntro == null
                ? null : new JSONObject();
        if (intro != null && (!validText(knownIntro, knownIntroLanguage,
                120, token))) {
            throw new IOException("Invalid known introduction");
        }
        if (intro != null) {
            intro.put("text", knownIntro).put("language", knownIntroLanguage);
        }
        if (fragments == null) fragments = new JSONArray();
        JSONArray bounded = new JSONArray();
        int totalLength = 0;
        // The fragment count (at most 6) is checked before any fragment is examined.
        if (fragments.length() > 6) throw new IOException("Too many introduction fragments");
        for (int i = 0; i < fragments.length(); i++) {
            Object item = fragments.get(i);
            // Each fragment must hold exactly the keys text and language; extra or missing keys
            // reject the whole request.
            if (!(item instanceof JSONObject fragment) || !keys(fragment, "text", "language")) {
                throw new IOException("Invalid introduction fragment");
            }
            Object text = fragment.opt("text");
            Object fragmentLanguage = fragment.opt("language");
            if (!(text instanceof String) || !(fragmentLanguage instanceof String)
                    || !validText((String) text, (String) fragmentLanguage, 320, token)) {
                throw new IOException("Invalid introduction fragment");
            }
            // Limits count code points, not UTF-16 units, so a supplementary character counts as
            // one.
            totalLength += ((String) text).codePointCount(0, ((String) text).length());
            // Running total across fragments; for example, six 200-code-point fragments reach 1000
            // after the fifth and fail at the sixth with 1200.
            if (totalLength > 1000) throw new IOException("Introduction fragments too long");
            bounded.put(new JSONObject()
                    .put("text", text)
                    .put("language", fragmentLanguage));
        }
        // Requires some evidence: a known intro or at least one fragment.
        if (intro == null && bounded.length() == 0) {
            throw new IOException("No reliable introduction evidence");
        }
        JSONObject body = new JSONObject().put("version", 1)
                .put("language", language)
                .put("knownIntro", intro == null ? JSONObject.NULL : intro)
                .put("fragments", bounded);
        // Even inside the code-point limits, JSON escaping and multi-byte UTF-8 can push the body
        // past MAX_BYTES, so the final size is measured here.
        if (body.toString().getBytes(StandardCharsets.UTF_8).length > MAX_BYTES) {
            throw new IOException("Introduction request too long");
        }
        return body;
    }

    static JSONObject parseResult(String raw, String language,
                                  String token) throws Exception {
        // The response must be exactly one JSON value; nextClean returning '\0' shows nothing but
        // whitespace follows it.
        JSONTokener tokener = new JSONTokener(raw);
        Object parsed = tokener.nextValue();
        // The response's language must equal the requested one, and uncertain must be a real
        // Boolean, not a string or number.
        if (!(parsed instanceof JSONObject object)
                || tokener.nextClean() != '\0'
                || !keys(object, "text", "language", "uncertain")
                || !language(language) || !language.equals(object.opt("language"))
                || !(object.opt("uncertain") instanceof Boolean)) {
            throw new IOException("Invalid introduction response");
        }
        if (object.isNull("text")) {
            // A null text is only accepted when uncertain is true; null with uncertain false is
            // treated as invalid.
            if (!object.getBoolean("uncertain")) throw new IOException("Invalid empty introduction");
            return new JSONObject().put("text", JSONObject.NULL)
                    .put("language", language).put("uncertain", true);
        }
        Object text = object.opt("text");
        // Returned text faces the same checks as a known intro, including the 120 code-point limit
        // and the token check.
        if (!(text instanceof String) || !validText((String) text, language, 120, token)) {
            throw new IOException("Invalid introduction text");
        }
        return new JSONObject().put("text", text).put("language", language)
                .put("uncertain", object.getBoolean("uncertain"));
    }

    static boolean validIntro(String text, String language) {
        // An empty token turns off the token-containment check in validText.
        return validText(text, language, 120, "");
    }

    static boolean validFragment(String text, String language) {
        return validText(text, language, 320, "");
    }

    private static boolean language(String value) {
        return "zh".equals(value) || "ru".equals(value);
    }

    private static boolean validText(String text, String language,
                                     int maximumCharacters, String token) {
        // Rejects null, empty, or padded text, text over the limit, text containing the token, and
        // text matching an embedded image data URI, a PEM private key header, or two
        // credential-style prefixes.
        if (!language(language) || text == null || text.isEmpty()
                || !text.equals(text.trim())
                || text.codePointCount(0, text.length()) > maximumCharacters
                || (token != null && !token.isEmpty() && text.contains(token))
                || text.matches("(?is).*(?:"
                + "data:image/|-----BEGIN (?:RSA |EC |OPENSSH )?PRIVATE KEY-----"
                + "|\\bsk-(?:ws-)?[A-Za-z0-9_.-]{16,}"
                + "|\\bLTAI[A-Za-z0-9]{12,}).*")) {
            return false;
        }
        int cyrillic = 0;
        int chinese = 0;
        // Walks code points by hand so unpaired surrogates are rejected rather than counted.
        for (int index = 0; index < text.length();) {
            char first = text.charAt(index);
            if (Character.isHighSurrogate(first)) {
                if (index + 1 >= text.length()
                        || !Character.isLowSurrogate(text.charAt(index + 1))) return false;
            } else if (Character.isLowSurrogate(first)) return false;
            int codePoint = text.codePointAt(index);
            index += Character.charCount(codePoint);
            // Control characters, including tab and newline, and DEL make the text invalid.
            if (codePoint < 32 || codePoint == 127) return false;
            Character.UnicodeBlock block = Character.UnicodeBlock.of(codePoint);
            String blockName = block == null ? "" : block.toString();
            // Only CJK ideograph blocks and the basic Russian Cyrillic letters, including Ё and ё,
            // are counted; digits, Latin and punctuation count toward neither script.
            if (blockName.startsWith("CJK_UNIFIED_IDEOGRAPHS")
                    || blockName.startsWith("CJK_COMPATIBILITY_IDEOGRAPHS")) {
                chinese++;
            } else if ((codePoint >= 0x0410 && codePoint <= 0x044F)
                    || codePoint == 0x0401 || codePoint == 0x0451) {
                cyrillic++;
            }
        }
        // The expected script must be present and at least double the other; for example, six
        // Cyrillic letters and one ideograph pass for ru (6 ≥ 2) but fail for zh (1 ≥ 12 is
        // false).
        boolean scriptOk = "zh".equals(language) ? chinese != 0 && chinese >= cyrillic * 2
                : cyrillic != 0 && cyrillic >= chinese * 2;
        // Only Russian text checked with the 120 limit, that is introductions, is further capped
        // at 30 whitespace-separated words.
        return scriptOk && (maximumCharacters != 120 || !"ru".equals(language)
                || text.split("[\\s\\p{Z}\\uFEFF]+").length <= 30);
    }

    private static boolean keys(JSONObject object, String... names) {
        // Equal size plus every key being listed means the key set matches exactly, assuming names
        // has no duplicates.
        if (object.length() != names.length) return false;
        Iterator<String> iterator = object.keys();
        while (iterator.hasNext()) {
            if (!Arrays.asList(names).contains(iterator.next())) return false;
        }
        return true;
    }

    private static String readJson(ResponseBody body) throws Exception {
        MediaType contentType = body == null ? null : body.contentType();
        // The content type must be application/json; a declared length of -1 (unknown) passes here
        // and is caught by the streaming cap.
        if (body == null || contentType == null
                || !"application".equals(contentType.type())
                || !"json".equals(contentType.subtype())
                || body.contentLength() > MAX_RESPONSE_BYTES) {
            throw new IOException("Invalid introduction body");
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (InputStream input = body.byteStream()) {
            byte[] buffer = new byte[1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                // Checked before writing, so no more than MAX_RESPONSE_BYTES is ever buffered.
                if (output.size() + read > MAX_RESPONSE_BYTES) {
                    throw new IOException("Introduction response too long");
                }
                output.write(buffer, 0, read);
            }
        }
        // Strict decoding turns invalid UTF-8 into an exception instead of replacement characters.
        return StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(output.toByteArray())).toString();
    }
}
