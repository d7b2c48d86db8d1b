/*
 * Sends attachment content to an assistant service and hands back validated results through
 * listeners, along two paths. The translate methods encode an inline JSON payload with
 * encodeRequest on the single payload thread and post it asynchronously with OkHttp. The upload
 * methods build a ticket with encodeTicket and run a blocking PrivateOssUpload transfer on the
 * upload worker, then optionally link the stored original to a conversation event. Both paths
 * check the shared closed flag and their own cancelled flag at each step. Every callback goes
 * through deliver, so nothing reaches a listener after cancel or close.
 */
package com.shop.fasttranslate;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSource;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Owns two executors and two OkHttp clients, so close must be called to stop their work; after
 * close, every operation is ignored or rejected.
 */
final class AssistantAttachmentClient implements AutoCloseable {
    /**
     * Caps the encoded inline request body at 14 MiB (14,680,064 bytes); encodeRequest throws on
     * anything larger.
     */
    private static final int MAX_REQUEST_BYTES = 14 * 1024 * 1024;
    /**
     * Caps response bodies at 128 KiB (131,072 bytes); readResponse checks both the declared
     * length and the bytes actually buffered.
     */
    private static final int MAX_RESPONSE_BYTES = 128 * 1024;
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * Formats accepted by encodeRequest; a format outside this set makes the request invalid
     * before anything is sent.
     */
    private static final Set<String> FORMATS = new HashSet<>(Arrays.asList(
            "image", "pdf", "doc", "docx", "ppt", "pptx", "xls", "xlsx", "txt", "md", "csv", "json"
    ));
    /**
     * The source and target sets differ only in "other", which decodeResult accepts as a source
     * but not as a target.
     */
    private static final Set<String> SOURCES = new HashSet<>(Arrays.asList("zh", "ru", "mixed", "other", "none"));
    private static final Set<String> TARGETS = new HashSet<>(Arrays.asList("zh", "ru", "mixed", "none"));

    /**
     * Returned by every translate and upload call; cancelling stops later listener callbacks and
     * aborts any network work in flight.
     */
    interface Handle {
        void cancel();
    }

    /**
     * Each operation ends in at most one onResult or onFailure, and both run on the Dispatch
     * thread.
     */
    interface Listener {
        void onResult(Result result);
        void onFailure(int code, String errorCode, String message);
    }

    enum UploadPhase { SENDING, QUEUED, PROCESSING }

    /**
     * Adds upload progress, the outcome of linking the original, and a signal that the server
     * rejected the upload for good (terminal, gone or expired).
     */
    interface UploadListener extends Listener {
        void onProgress(UploadPhase phase, int progress);
        default void onOriginalStatus(AssistantOriginalUpload.Status status) {}
        void onUploadRejection();
    }

    /**
     * Decides which thread runs listener callbacks; the config constructor posts them to the
     * Android main looper.
     */
    interface Dispatch {
        void post(Runnable action);
    }

    /**
     * Immutable answer; a conversational or plain answer lives in translation, with source and
     * target set to "none".
     */
    static final class Result {
        final String translation;
        final String explanation;
        final String source;
        final String target;
        final boolean hasText;
        final boolean conversational;
        final List<AssistantChatClient.Source> sources;

        /**
         * Defaults to a non-conversational result with no sources.
         */
        Result(String translation, String explanation, String source, String target, boolean hasText) {
            this(translation, explanation, source, target, hasText, false);
        }

        Result(String translation, String explanation, String source, String target,
               boolean hasText, boolean conversational) {
            // The empty list from Collections.emptyList is immutable, so callers must not add to
            // sources.
            this(translation, explanation, source, target, hasText, conversational, java.util.Collections.emptyList());
        }

        Result(String translation, String explanation, String source, String target,
               boolean hasText, boolean conversational, List<AssistantChatClient.Source> sources) {
            this.translation = translation;
            this.explanation = explanation;
            this.source = source;
            this.target = target;
            this.hasText = hasText;
            this.conversational = conversational;
            this.sources = sources;
        }
    }

    /**
     * Endpoint for inline payload requests; also the key passed to AccountRequestHeaders.blocked
     * before an upload starts.
     */
    private final String url;
    /**
     * Upload control endpoint for PrivateOssUpload; also the key for looking up the account user
     * token.
     */
    private final String ossControl;
    /**
     * Endpoint used by linkOriginal to attach an uploaded original to a conversation event.
     */
    private final String originals;
    private final String token;
    private final Dispatch dispatch;
    /**
     * Client for inline payloads: no redirects and no automatic retries, so a POST is never
     * replayed or sent elsewhere.
     */
    private final OkHttpClient client;
    /**
     * Derived with newBuilder, so it shares the main client's settings and connection pool but
     * uses the shorter 125 s read and 130 s call limits for uploads.
     */
    private final OkHttpClient uploads;
    /**
     * One thread runs uploads strictly one after another; its queue has no bound, so execute is
     * refused only after shutdown.
     */
    private final ScheduledThreadPoolExecutor uploadWorker;
    /**
     * One payload thread plus a queue of two: at most three translate calls can be pending at
     * once, and a fourth concurrent call is refused with 429 ATTACHMENT_BUSY.
     */
    private final ThreadPoolExecutor payloads = new ThreadPoolExecutor(1, 1, 0L,
            TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(2), runnable -> {
        Thread thread = new Thread(runnable, "attachment-payload");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Set once by close; checked before each step and again inside every posted callback.
     */
    private final AtomicBoolean closed = new AtomicBoolean();

    /**
     * Any failure while normalizing the base URL becomes one generic IllegalArgumentException, so
     * the supplied URL is never echoed in the message.
     */
    AssistantAttachmentClient(String baseUrl, String token, Dispatch dispatch) {
        String endpoint;
        try {
            endpoint = CloudEndpointConfig.normalizeBaseUrl(baseUrl);
            url = endpoint + "/v1/assistant-attachment";
            ossControl = endpoint + "/v1/oss-uploads";
            originals = endpoint + "/v1/account/attachments";
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid attachment endpoint");
        }
        if (token == null || token.isEmpty() || dispatch == null)
            throw new IllegalArgumentException("Attachment authorization required");
        this.token = token;
        this.dispatch = dispatch;
        client = new OkHttpClient.Builder()
                .connectTimeout(8, TimeUnit.SECONDS)
                .writeTimeout(35, TimeUnit.SECONDS)
                .readTimeout(185, TimeUnit.SECONDS)
                .callTimeout(190, TimeUnit.SECONDS)
                .followRedirects(false)
                .followSslRedirects(false)
                .retryOnConnectionFailure(false)
                .build();
        uploads = client.newBuilder()
                .readTimeout(125, TimeUnit.SECONDS)
                .callTimeout(130, TimeUnit.SECONDS)
                .build();
        // The daemon thread does not keep the process alive, and removing cancelled tasks stops
        // them piling up in the queue.
        uploadWorker = new ScheduledThreadPoolExecutor(1, runnable -> {
            Thread thread = new Thread(runnable, "attachment-upload");
            thread.setDaemon(true);
            return thread;
        });
        uploadWorker.setRemoveOnCancelPolicy(true);
    }

    AssistantAttachmentClient(CloudEndpointConfig config) {
        // Posts every listener callback to the Android main thread.
        this(config.baseUrl, config.token, new Handler(Looper.getMainLooper())::post);
    }

    /**
     * Turns false once close has run.
     */
    boolean isAuthenticated() {
        return !token.isEmpty() && !closed.get();
    }

    /**
     * Takes the byte count from the reader upload, or -1 when the upload is null; -1 fails ticket
     * validation, so the task reports 400 INVALID_INPUT when it starts.
     */
    Handle upload(String id, AssistantAttachmentReader.Upload upload, String language, String name,
                  String format, String action, String instruction, JSONArray conversation,
                  boolean webSearch, UploadListener listener) {
        return upload(
                id,
                upload,
                upload == null ? -1 : upload.bytes,
                language,
                name,
                format,
                action,
                instruction,
                conversation,
                webSearch,
                "",
                "",
                listener);
    }

    /**
     * Runs without plain-result styling; passing empty original ids skips linking the original.
     */
    Handle upload(String id, PrivateOssUpload.Source source, long bytes, String language, String name,
                  String format, String action, String instruction, JSONArray conversation,
                  boolean webSearch, String originalConversation, String originalEvent,
                  UploadListener listener) {
        return upload(
                id,
                source,
                bytes,
                language,
                name,
                format,
                action,
                instruction,
                conversation,
                webSearch,
                originalConversation,
                originalEvent,
                false,
                listener);
    }

    /**
     * Builds the ticket when constructing the task, so bad input surfaces later as a listener
     * failure, not a thrown exception. The returned handle can be cancelled even before the worker
     * starts.
     */
    Handle upload(String id, PrivateOssUpload.Source source, long bytes, String language, String name,
                  String format, String action, String instruction, JSONArray conversation,
                  boolean webSearch, String originalConversation, String originalEvent,
                  boolean plainResult, UploadListener listener) {
        UploadTask operation = new UploadTask(
                id,
                source,
                bytes,
                language,
                name,
                format,
                action,
                instruction,
                conversation,
                webSearch,
                originalConversation,
                originalEvent,
                plainResult,
                listener);
        try {
            // A refusal happens only once close has shut the worker down, and then deliver drops
            // the busy failure because closed is set.
            uploadWorker.execute(operation::start);
        } catch (RejectedExecutionException e) {
            failure(operation.cancelled, listener, 429, "ATTACHMENT_BUSY", language);
        }
        return operation;
    }

    /**
     * These overloads fill the omitted action, instruction and conversation with null and web
     * search with false, then delegate to the full version.
     */
    Handle translate(String language, String type, String content, int part, int total,
                     String name, String format, Listener listener) {
        return translate(language, type, content, part, total, name, format, null, listener);
    }

    Handle translate(String language, String type, String content, int part, int total,
                     String name, String format, String action, Listener listener) {
        return translate(language, type, content, part, total, name, format, action, null, listener);
    }

    Handle translate(String language, String type, String content, int part, int total,
                     String name, String format, String action, String instruction, Listener listener) {
        return translate(language, type, content, part, total, name, format, action, instruction, null, listener);
    }

    Handle translate(String language, String type, String content, int part, int total,
                     String name, String format, String action, String instruction,
                     JSONArray conversation, Listener listener) {
        return translate(language, type, content, part, total, name, format, action, instruction,
                conversation, false, listener);
    }

    /**
     * Encoding and sending happen on the payload thread, so heavy base64 work never runs on the
     * caller's thread. The returned handle shares the cancelled flag and call slot with start.
     */
    Handle translate(String language, String type, String content, int part, int total,
                     String name, String format, String action, String instruction,
                     JSONArray conversation, boolean webSearch, Listener listener) {
        AtomicBoolean cancelled = new AtomicBoolean();
        AtomicReference<Call> activeCall = new AtomicReference<>();
        try {
            payloads.execute(() -> start(cancelled, activeCall, language, type, content, part, total,
                    name, format, action, instruction, conversation, webSearch, listener));
        } catch (RejectedExecutionException e) {
            // Also reached after close, when shutdownNow has made the executor refuse work;
            // deliver then drops the failure.
            failure(cancelled, listener, 429, "ATTACHMENT_BUSY", language);
        }
        return () -> {
            // Only the first cancel acts; later calls return at once.
            if (!cancelled.compareAndSet(false, true)) return;
            // If start has not stored the call yet, start sees the flag after storing it and
            // cancels the call itself.
            Call call = activeCall.get();
            if (call != null) {
                // Cancel off the caller's thread so it never blocks on network teardown.
                Thread cancellation = new Thread(call::cancel, "attachment-part-cancel");
                cancellation.setDaemon(true);
                cancellation.start();
            }
        };
    }

    /**
     * Runs on the payload thread. It checks cancellation before encoding, after encoding and after
     * publishing the call, so cancel at any point means no request or a cancelled one.
     */
    private void start(AtomicBoolean cancelled, AtomicReference<Call> activeCall, String language, String type,
                       String content, int part, int total, String name, String format,
                       String action, String instruction, JSONArray conversation, boolean webSearch,
                       Listener listener) {
        if (cancelled.get() || closed.get()) return;
        Call call;
        try {
            // Validation failures throw here and are reported as 400 INVALID_INPUT; running out of
            // memory on a huge payload is reported as 413.
            byte[] payload = encodeRequest(language, type, content, part, total, name, format,
                    action, instruction, conversation, webSearch);
            if (cancelled.get() || closed.get()) return;
            Request request = new Request.Builder()
                    .url(url)
                    .header("Authorization", "Bearer " + token)
                    .header("Accept", "application/json")
                    .post(RequestBody.create(payload, JSON))
                    .build();
            call = AccountRequestHeaders.newCall(client, request);
            // The per-call limit replaces the client default: 185 s for file and image payloads,
            // 45 s for text.
            call.timeout().timeout(("file".equals(type) || "image".equals(type)) ? 185 : 45, TimeUnit.SECONDS);
        } catch (OutOfMemoryError e) {
            failure(cancelled, listener, 413, "FILE_TOO_LARGE", language);
            return;
        } catch (Exception e) {
            failure(cancelled, listener, 400, "INVALID_INPUT", language);
            return;
        }
        // Publishing the call before re-checking the flags closes the race with the handle: either
        // cancel sees the call, or this check sees the flag.
        activeCall.set(call);
        if (cancelled.get() || closed.get()) {
            call.cancel();
            return;
        }
        call.enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException error) {
                // OkHttp reports read and call timeouts as InterruptedIOException, which map to
                // 504; other I/O errors map to code 0, which gets the generic message.
                boolean timeout = error instanceof InterruptedIOException;
                AssistantAttachmentClient.this.failure(cancelled, listener, timeout ? 504 : 0,
                        timeout ? "ATTACHMENT_TIMEOUT" : "NETWORK_ERROR", language);
            }

            @Override public void onResponse(Call call, Response response) {
                try (Response httpResponse = response) {
                    // The body is parsed even on error statuses to pull out error.code; if it is
                    // not valid JSON, the catch below still reports the HTTP status.
                    JSONObject json = readResponse(httpResponse.body());
                    if (!httpResponse.isSuccessful()) {
                        String errorCode = json.optJSONObject("error") == null
                                ? "ATTACHMENT_FAILED"
                                : json.getJSONObject("error").optString("code", "ATTACHMENT_FAILED");
                        // Any server code outside 1 to 60 uppercase letters, digits or underscores
                        // is replaced, so only a bounded token reaches the listener.
                        if (!errorCode.matches("[A-Z_0-9]{1,60}")) errorCode = "ATTACHMENT_FAILED";
                        failure(cancelled, listener, httpResponse.code(), errorCode, language);
                        return;
                    }
                    // A request that carried a conversation expects the conversational envelope.
                    Result result = decodeResult(json, conversation != null);
                    deliver(cancelled, () -> listener.onResult(result));
                } catch (Exception e) {
                    // Failures while reading or decoding a 2xx body become 502 INVALID_RESULT; on
                    // error statuses the real code is kept.
                    if (!response.isSuccessful()) {
                        failure(cancelled, listener, response.code(), "ATTACHMENT_FAILED", language);
                    } else {
                        failure(cancelled, listener, 502, "INVALID_RESULT", language);
                    }
                }
            }
        });
    }

    /**
     * These overloads fill the omitted options with null or false and delegate to the full
     * encoder.
     */
    static byte[] encodeRequest(String language, String type, String content, int part, int total,
                                String name, String format) throws Exception {
        return encodeRequest(language, type, content, part, total, name, format, null);
    }

    static byte[] encodeRequest(String language, String type, String content, int part, int total,
                                String name, String format, String action) throws Exception {
        return encodeRequest(language, type, content, part, total, name, format, action, null);
    }

    static byte[] encodeRequest(String language, String type, String content, int part, int total,
                                String name, String format, String action, String instruction) throws Exception {
        return encodeRequest(language, type, content, part, total, name, format, action, instruction, null);
    }

    static byte[] encodeRequest(String language, String type, String content, int part, int total,
                                String name, String format, String action, String instruction,
                                JSONArray conversation) throws Exception {
        return encodeRequest(language, type, content, part, total,
                name, format, action, instruction, conversation, false);
    }

    /**
     * Throws IOException on any invalid input and returns UTF-8 JSON bytes. Example: part 2 with
     * total 2 fails because part must be below total; total 33 fails because the limit is 32.
     */
    static byte[] encodeRequest(String language, String type, String content, int part, int total,
                                String name, String format, String action, String instruction,
                                JSONArray conversation, boolean webSearch) throws Exception {
        if (!validIdentity(language, name)
                || (!"text".equals(type) && !"image".equals(type) && !"file".equals(type))
                || content == null || content.trim().isEmpty()
                || total < 1 || total > 32 || part < 0 || part >= total || !FORMATS.contains(format)) {
            throw new IOException("input");
        }
        // Text is counted in code points: 4,000 normally, 65,536 when a conversation is attached.
        if ("text".equals(type)) {
            if (content.codePointCount(0, content.length()) > (conversation == null ? 4000 : 65536)) {
                throw new IOException("text too large");
            }
        } else if (content.length() > ("file".equals(type) ? 13_981_016 : 2_796_204)
                || !content.matches("[A-Za-z0-9+/]+={0,2}") || "file".equals(type) && (part != 0 || total != 1)) {
            // Images and files are sent as a single base64 payload; files must not be split.
            throw new IOException("image too large");
        }
        JSONObject request = new JSONObject()
                .put("language", language)
                .put("kind", type)
                .put("content", content)
                .put("part", part)
                .put("total", total)
                .put("name", name)
                .put("format", format);
        // Adds action, instruction, conversation and webSearch only after they pass validation.
        putOptions(request, action, instruction, conversation, webSearch);
        byte[] bytes = request.toString().getBytes(StandardCharsets.UTF_8);
        if (bytes.length > MAX_REQUEST_BYTES) throw new IOException("request too large");
        return bytes;
    }

    /**
     * Builds the upload ticket, which names the file but carries only its byte count, not its
     * content. The id must be a lowercase hex 8-4-4-4-12 string, and bytes must lie between 1 and
     * the reader's limit for the format.
     */
    static byte[] encodeTicket(String id, long bytes, String language, String name, String format,
                               String action, String instruction, JSONArray conversation,
                               boolean webSearch) throws Exception {
        if (id == null || !id.matches("[a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12}")
                || !validIdentity(language, name) || bytes <= 0
                || bytes > AssistantAttachmentReader.uploadLimit(format)) {
            throw new IOException("invalid upload ticket");
        }
        JSONObject request = new JSONObject()
                .put("requestId", id)
                .put("bytes", bytes)
                .put("language", language)
                .put("name", name)
                .put("format", format);
        putOptions(request, action, instruction, conversation, webSearch);
        return request.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Shared by both encoders: the language must be zh or ru, and the name at most 120 code points
     * with no control or format characters.
     */
    private static boolean validIdentity(String language, String name) {
        return ("zh".equals(language) || "ru".equals(language))
                && name != null
                && name.codePointCount(0, name.length()) <= 120
                && !name.matches("(?s).*[\\p{Cc}\\p{Cf}].*");
    }

    /**
     * Rules: action is null or one of four values; an instruction is allowed, and required, only
     * with custom; a conversation needs custom and at most six turns.
     */
    private static void putOptions(JSONObject request, String action, String instruction,
                                   JSONArray conversation, boolean webSearch) throws Exception {
        if (action != null
                && !"translate".equals(action)
                && !"summarize".equals(action)
                && !"keypoints".equals(action)
                && !"custom".equals(action)) {
            throw new IOException("invalid action");
        }
        if ("custom".equals(action)) {
            if (instruction == null || instruction.trim().isEmpty()
                    || instruction.codePointCount(0, instruction.length()) > 280
                    || instruction.matches("(?s).*[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F\\x7F].*")) {
                throw new IOException("invalid instruction");
            }
        } else if (instruction != null) {
            throw new IOException("unexpected instruction");
        }
        if (conversation != null) {
            if (!"custom".equals(action) || conversation.length() > 6) {
                throw new IOException("invalid conversation");
            }
            for (int i = 0; i < conversation.length(); i++) {
                // getJSONObject and getString throw if a turn is not an object or lacks role or
                // text, so malformed turns fail here as well.
                JSONObject turn = conversation.getJSONObject(i);
                String turnRole = turn.getString("role");
                String turnText = turn.getString("text");
                // Requiring exactly two keys rejects turns with extra fields; user turns allow 280
                // code points and assistant turns 450.
                if (turn.length() != 2
                        || (!"user".equals(turnRole) && !"assistant".equals(turnRole))
                        || turnText.trim().isEmpty()
                        || turnText.codePointCount(0, turnText.length()) >
                                ("user".equals(turnRole) ? 280 : 450)
                        || turnText.matches(
                                "(?s).*[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F\\x7F].*")) {
                    throw new IOException("invalid conversation");
                }
            }
        }
        if (action != null) request.put("action", action);
        // The instruction is sent trimmed, while conversation turns are sent exactly as given.
        if (instruction != null) request.put("instruction", instruction.trim());
        if (conversation != null) request.put("conversation", conversation);
        if (webSearch) request.put("webSearch", true);
    }

    /**
     * contentLength is -1 when the length is unknown, so that first check cannot block a chunked
     * body; the request call catches it.
     */
    private static JSONObject readResponse(ResponseBody body) throws Exception {
        if (body == null || body.contentLength() > MAX_RESPONSE_BYTES) {
            throw new IOException("response too large");
        }
        BufferedSource source = body.source();
        // request returns true only if at least 131,073 bytes can be buffered, meaning the body is
        // over the limit; otherwise the whole body is already buffered for readUtf8.
        if (source.request(MAX_RESPONSE_BYTES + 1L)) throw new IOException("response too large");
        return new JSONObject(source.readUtf8());
    }

    static Result decodeResult(JSONObject json) throws Exception {
        return decodeResult(json, false);
    }

    /**
     * The envelope must hold exactly one key, answer, with up to 40,000 code points and not blank;
     * the result is marked hasText with source and target "none".
     */
    static Result decodePlainResult(JSONObject json) throws Exception {
        if (json.length() != 1 || !json.has("answer")) {
            throw new IOException("invalid attachment envelope");
        }
        String answer = text(json, "answer", 40_000);
        if (answer.isEmpty()) throw new IOException("empty attachment answer");
        return new Result(answer, "", "none", "none", true);
    }

    static Result decodeResult(JSONObject json, boolean conversational) throws Exception {
        // The conversational envelope is answer alone or answer plus sources, so any other key is
        // rejected; the answer is capped at 6,000 code points.
        if (conversational) {
            boolean hasSources = json.has("sources");
            if (json.length() != (hasSources ? 2 : 1) || !json.has("answer")) {
                throw new IOException("invalid conversational envelope");
            }
            String answer = text(json, "answer", 6_000);
            if (answer.isEmpty()) throw new IOException("empty conversational answer");
            return new Result(
                    answer,
                    "",
                    "none",
                    "none",
                    false,
                    true,
                    hasSources ? AssistantChatClient.decodeSources(json) : java.util.Collections.emptyList());
        }
        String translation = text(json, "translation", 16_000);
        String explanation = text(json, "explanation", 500);
        String source = json.getString("source");
        String target = json.getString("target");
        // hasText must be a real JSON boolean; a string such as "true" is rejected before
        // getBoolean could convert it.
        if (!(json.get("hasText") instanceof Boolean) || !SOURCES.contains(source) || !TARGETS.contains(target)) {
            throw new IOException("invalid result");
        }
        boolean hasText = json.getBoolean("hasText");
        // The fields must agree. With hasText true, a translation and real source and target are
        // required; with hasText false, the translation must be empty. Example: hasText false,
        // translation "", explanation "No text found", source "none" passes.
        if ((hasText && (translation.isEmpty() || source.equals("none") || target.equals("none")))
                || (!hasText && !translation.isEmpty())
                || (translation.isEmpty() && explanation.isEmpty())) {
            throw new IOException("empty result");
        }
        return new Result(translation, explanation, source, target, hasText);
    }

    /**
     * Requires a real JSON string and returns it trimmed; length is counted on the trimmed text,
     * and control characters other than tab, line feed and carriage return are rejected.
     */
    private static String text(JSONObject json, String key, int max) throws Exception {
        Object value = json.get(key);
        if (!(value instanceof String)) throw new IOException("invalid string");
        String text = ((String) value).trim();
        if (text.codePointCount(0, text.length()) > max
                || text.matches("(?s).*[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F\\x7F].*")) {
            throw new IOException("invalid text");
        }
        return text;
    }

    /**
     * Builds the localized message on the calling thread, then posts onFailure only if the
     * operation is still live.
     */
    private void failure(AtomicBoolean cancelled, Listener listener, int code, String error,
                         String language) {
        String message = errorMessage(code, error, language);
        deliver(cancelled, () -> listener.onFailure(code, error, message));
    }

    /**
     * The order of checks matters. Balance comes first, then expired or missing uploads, so a 410
     * carrying OSS_UPLOAD_EXPIRED gets the retry message rather than the update-server one. Any
     * language other than ru gets Chinese text, and code 0 from a network error falls through to
     * the generic message.
     */
    static String errorMessage(int code, String error, String language) {
        if (code == 402 || "INSUFFICIENT_BALANCE".equals(error)) {
            return AccountRequestHeaders.insufficientMessage("ru".equals(language));
        }
        boolean russian = "ru".equals(language);
        if ("OSS_UPLOAD_EXPIRED".equals(error) || "OSS_UPLOAD_NOT_FOUND".equals(error)) {
            return russian
                    ? "Время загрузки истекло. Повторите, чтобы начать заново."
                    : "上传记录已过期，重试可重新上传";
        }
        if (code == 404 || code == 410) {
            return russian
                    ? "Обновите сервер для работы с файлами."
                    : "请更新后台后再处理文件";
        }
        if (code == 401 || code == 403) {
            return russian
                    ? "Подключите сервис заново."
                    : "连接已失效，请重新连接测试服务";
        }
        if (code == 413 || "PART_TOO_LONG".equals(error)) {
            return russian
                    ? "Этот фрагмент слишком большой. Выберите файл поменьше."
                    : "这部分内容过长，请选择较小文件";
        }
        if (code == 429 || code == 503) {
            return russian
                    ? "Сервис занят. Повторите чуть позже."
                    : "服务正忙，请稍后重试";
        }
        if (code == 504) {
            return russian
                    ? "Ответ задержался. Попробуйте ещё раз."
                    : "等待回答超时，可以重试";
        }
        return russian
                ? "Не удалось ответить. Попробуйте ещё раз."
                : "这次暂时没能回答，可以重试";
    }

    /**
     * One upload operation. Field initializers capture the bearer header and the current account
     * token, so a later account switch makes the upload stale. The constructor only prepares the
     * ticket and transfer, and start does the blocking work on the upload worker.
     */
    private final class UploadTask implements Handle {
        private final String authorization = "Bearer " + token;
        /**
         * Taken once at creation; isCurrent and linkOriginal compare it with a fresh lookup to
         * notice when the user has changed.
         */
        private final String account = CloudEndpointConfig.accountUserToken(ossControl, authorization);
        private final AtomicBoolean cancelled = new AtomicBoolean();
        private final String language;
        private final PrivateOssUpload.Source source;
        private final UploadListener listener;
        private final String originalConversation;
        private final String originalEvent;
        private final boolean conversational;
        private final boolean plainResult;
        private final JSONObject ticket;
        private final PrivateOssUpload transfer;

        UploadTask(String id, PrivateOssUpload.Source fileSource, long bytes, String language,
                   String name, String format, String action, String instruction,
                   JSONArray conversation, boolean webSearch, String originalConversation,
                   String originalEvent, boolean plainResult, UploadListener listener) {
            this.language = language;
            source = fileSource;
            this.listener = listener;
            // Originals are only archived for files up to 10 MiB.
            this.originalConversation = bytes <= 10485760L
                    ? originalConversation : "";
            this.originalEvent = bytes <= 10485760L
                    ? originalEvent : "";
            conversational = conversation != null;
            this.plainResult = plainResult;
            JSONObject parsed = null;
            // The encoded ticket is parsed back so that intent and, for plain results, resultStyle
            // can be added to what encodeTicket checked.
            try {
                parsed = new JSONObject(new String(encodeTicket(
                        id, bytes, language, name, format, action, instruction, conversation,
                        webSearch), StandardCharsets.UTF_8));
                parsed.put("intent", "assistant");
                if (plainResult) parsed.put("resultStyle", "plain-v1");
            } catch (Exception e) {
                // A null ticket is reported by start as 400 INVALID_INPUT, on the listener's
                // thread rather than as a thrown exception.
                parsed = null;
            }
            ticket = parsed;
            transfer = new PrivateOssUpload(ossControl, authorization, account, uploads,
                    new PrivateOssUpload.Observer() {
                        // The transfer is still wanted only while not cancelled or closed, and the
                        // signed-in identity has not changed: either a social token, or an account
                        // token equal to the one captured at creation.
                        @Override public boolean isCurrent() {
                            return !cancelled.get() && !closed.get()
                                    && (CloudEndpointConfig.socialToken(token)
                                    || (account != null && Objects.equals(
                                    account,
                                    CloudEndpointConfig.accountUserToken(ossControl, authorization))));
                        }

                        @Override public void progress(String phase, int percent) {
                            UploadPhase mapped;
                            // Unknown phase names are ignored rather than reported.
                            switch (phase) {
                                case "uploading":
                                    mapped = UploadPhase.SENDING;
                                    break;
                                case "queued":
                                    mapped = UploadPhase.QUEUED;
                                    break;
                                case "processing":
                                    mapped = UploadPhase.PROCESSING;
                                    break;
                                default:
                                    return;
                            }
                            deliver(cancelled, () -> listener.onProgress(mapped, percent));
                        }
                    });
        }

        /**
         * Runs on the upload worker; transfer blocks until the server result envelope arrives or a
         * failure is thrown.
         */
        void start() {
            if (cancelled.get() || closed.get()) return;
            if (ticket == null) {
                failure(cancelled, listener, 400, "INVALID_INPUT", language);
                return;
            }
            // An account already marked as lacking balance is stopped before any bytes are sent.
            if (AccountRequestHeaders.blocked(url, authorization)) {
                failure(cancelled, listener, 402, "INSUFFICIENT_BALANCE", language);
                return;
            }
            try {
                JSONObject envelope = transfer.transfer(ticket, source, true);
                JSONObject result = envelope.getJSONObject("result");
                // A plain-style answer is used only when requested and the result really contains
                // answer; otherwise the regular or conversational rules apply.
                Result decoded = plainResult && result.has("answer")
                        ? decodePlainResult(result)
                        : decodeResult(result, conversational);
                // The answer is delivered first, so the user never waits on the extra
                // original-linking request.
                deliver(cancelled, () -> listener.onResult(decoded));
                if (!originalConversation.isEmpty() && !originalEvent.isEmpty()) {
                    AssistantOriginalUpload.Status status =
                            linkOriginal(envelope.getString("id"));
                    deliver(cancelled, () -> listener.onOriginalStatus(status));
                }
            } catch (PrivateOssUpload.Failure failure) {
                // Rejections that make a retry of the same upload pointless are reported through
                // onUploadRejection and then also through onFailure, in that order on the dispatch
                // thread.
                if (failure.terminal
                        || failure.status == 410
                        || "OSS_UPLOAD_EXPIRED".equals(failure.code)
                        || "OSS_UPLOAD_NOT_FOUND".equals(failure.code)) {
                    deliver(cancelled, listener::onUploadRejection);
                }
                failure(cancelled, listener, failure.status, failure.code, language);
            } catch (Exception e) {
                failure(cancelled, listener, 502, "INVALID_RESULT", language);
            }
        }

        /**
         * Returns SAVED only for a 2xx whose body has ok set to true. 415 and 413 map to their own
         * statuses, and everything else, including a request that cannot be built, ends as FAILED.
         */
        private AssistantOriginalUpload.Status linkOriginal(String uploadId) {
            try {
                HttpUrl endpoint = HttpUrl.get(originals)
                        .newBuilder()
                        .addQueryParameter("conversationId", originalConversation)
                        .addQueryParameter("eventId", originalEvent)
                        .build();
                Request.Builder builder = new Request.Builder()
                        .url(endpoint)
                        .header("Authorization", authorization)
                        .post(RequestBody.create(
                                new JSONObject().put("uploadId", uploadId).toString(),
                                JSON));
                if (account != null) builder.header("X-App-User-Token", account);
                Request request = builder.build();
                // At most two attempts; only server errors and I/O failures are retried.
                for (int attempt = 0; attempt < 2 && !cancelled.get() && !closed.get()
                        && (account == null || Objects.equals(
                        account,
                        CloudEndpointConfig.accountUserToken(ossControl, authorization)));
                     attempt++) {
                    Call call = uploads.newCall(request);
                    call.timeout().timeout(8, TimeUnit.SECONDS);
                    try (Response response = call.execute()) {
                        if (response.isSuccessful()
                                && readResponse(response.body()).optBoolean("ok")) {
                            return AssistantOriginalUpload.Status.SAVED;
                        }
                        // A 2xx without ok true also lands below and breaks out as FAILED.
                        // Example: a 503 followed by a 200 with ok true returns SAVED on the
                        // second attempt.
                        if (response.code() == 415) {
                            return AssistantOriginalUpload.Status.UNSUPPORTED;
                        }
                        if (response.code() == 413) {
                            return AssistantOriginalUpload.Status.TOO_LARGE;
                        }
                        if (response.code() < 500) break;
                    } catch (IOException ignored) {
                    }
                }
            } catch (Exception ignored) {
            }
            return AssistantOriginalUpload.Status.FAILED;
        }

        /**
         * Only the first cancel acts. The transfer is cancelled on a daemon thread so the caller
         * never blocks, and deliver stops any later callbacks at once.
         */
        @Override public void cancel() {
            if (!cancelled.compareAndSet(false, true)) return;
            Thread pause = new Thread(transfer::cancel, "attachment-upload-pause");
            pause.setDaemon(true);
            pause.start();
        }
    }

    /**
     * Checking before posting avoids queueing dead work. The check inside the posted runnable
     * catches a cancel or close that happens before the dispatch thread runs it.
     */
    private void deliver(AtomicBoolean cancelled, Runnable task) {
        if (closed.get() || cancelled.get()) return;
        dispatch.post(() -> {
            if (closed.get() || cancelled.get()) return;
            task.run();
        });
    }

    /**
     * Runs its body once. shutdownNow interrupts the running workers and drops queued tasks, and
     * the closed flag silences every callback that is already posted.
     */
    @Override public void close() {
        if (closed.compareAndSet(false, true)) {
            payloads.shutdownNow();
            uploadWorker.shutdownNow();
            NetworkCleanup.close(client, null);
        }
    }
}
