/*
 * Sends a meeting's dialogue segments to a summary endpoint and checks the JSON reply before
 * handing it to a listener. The flow starts in request, which validates the arguments and
 * registers a Task under the gate. The single preparation thread then builds and size-checks the
 * body and enqueues the HTTP call. The OkHttp callback parses and validates the response. result
 * or issue then posts to the dispatch, which removes the task and calls the listener only if the
 * task is still active. The tasks map and the closed flag are shared state guarded by gate, and
 * cancellations run on the cleanup thread.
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
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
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
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/** Submits finished dialogue text to the protected server and validates its answer off the UI thread. */
public final class MeetingSummaryClient implements AutoCloseable {
    /**
     * Request cap in UTF-8 bytes for plain summaries: 1024 × 1024 = 1,048,576.
     */
    private static final int MAX_REQUEST_BYTES = 1024 * 1024;
    /**
     * Request cap when a snapshot is present (chaptered request): 4,456,448 bytes, which is 4.25 ×
     * 1,048,576.
     */
    private static final int MAX_CHAPTER_REQUEST_BYTES = 4_456_448;
    /**
     * Response cap of 262,144 bytes, enforced by readJson against both the declared length and the
     * bytes actually streamed.
     */
    private static final int MAX_RESPONSE_BYTES = 256 * 1024;
    private final CloudEndpointConfig config;
    private final Call.Factory calls;
    private final Dispatch dispatch;
    /**
     * Non-null only when this instance built the client itself, so close shuts it down; a
     * caller-supplied call factory is left open.
     */
    private final OkHttpClient ownedClient;
    /**
     * A single daemon thread, so prepare runs for one task at a time in submission order and never
     * keeps the process alive.
     */
    private final ExecutorService preparation = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "meeting-summary-prepare");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Cancellations run here instead of on the caller's thread, including calls to cancelCall made
     * while holding gate inside prepare.
     */
    private final ExecutorService cleanup = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "meeting-summary-cleanup");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Guards tasks and closed; the volatile Task fields are also read outside it.
     */
    private final Object gate = new Object();
    /**
     * In-flight tasks keyed by meeting id; a task counts as active only while this map holds that
     * exact instance under its id.
     */
    private final LinkedHashMap<String, Task> tasks = new LinkedHashMap<>();
    /**
     * Once true, request refuses new work and active() is false for every task.
     */
    private boolean closed;

    public MeetingSummaryClient(CloudEndpointConfig config) {
        // Default client with no redirects and no automatic retry; the 150-second call timeout
        // bounds the whole exchange, above the 130-second read timeout.
        this(config, new OkHttpClient.Builder()
                .connectTimeout(8, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .readTimeout(130, TimeUnit.SECONDS)
                .callTimeout(150, TimeUnit.SECONDS)
                .followRedirects(false)
                .followSslRedirects(false)
                .retryOnConnectionFailure(false)
                .build());
    }

    private MeetingSummaryClient(CloudEndpointConfig config, OkHttpClient client) {
        // The same client both issues calls and is owned, so close releases it; callbacks go to
        // the Android main looper.
        this(config, client, mainDispatch(), client);
    }

    /** Uses a caller-supplied call factory and dispatch; the client is not owned and not closed here. */
    MeetingSummaryClient(CloudEndpointConfig config, Call.Factory calls, Dispatch dispatch) {
        this(config, calls, dispatch, null);
    }

    private MeetingSummaryClient(CloudEndpointConfig config, Call.Factory calls, Dispatch dispatch,
                                 OkHttpClient ownedClient) {
        // Rejects a missing dependency at construction so later code can dereference these fields
        // without checks.
        if (config == null || calls == null || dispatch == null) {
            throw new IllegalArgumentException("Missing meeting summary configuration");
        }
        this.config = config;
        this.calls = calls;
        this.dispatch = dispatch;
        this.ownedClient = ownedClient;
    }

    public boolean request(String meetingId, String language, JSONArray segments, Listener listener) {
        return request(meetingId, language, segments, null, listener);
    }

    public boolean request(String meetingId, String language, JSONArray segments,
                           JSONArray snapshot, Listener listener) {
        return request(meetingId, language, segments, snapshot, null, listener);
    }

    /**
     * Returns false without any callback if the listener, id or segments is null, the language is
     * not zh or ru, the client is closed, two tasks are already running, the same meeting is in
     * flight, or the executor rejects the work. A true return means at most one listener callback
     * follows; none follows if the task is cancelled or the client is closed first.
     */
    public boolean request(String meetingId, String language, JSONArray segments,
                           JSONArray snapshot, JSONObject resume, Listener listener) {
        if (listener == null || meetingId == null
                || !("zh".equals(language) || "ru".equals(language)) || segments == null) {
            return false;
        }
        // snapshot and resume are turned into strings now, but segments is read later on the
        // preparation thread, so the caller must not change that array until a callback arrives.
        Task task = new Task(meetingId, language, listener,
                snapshot == null ? null : snapshot.toString(),
                resume == null ? null : resume.toString());
        synchronized (gate) {
            // At most two meetings run at once, and each meeting id can have only one task.
            if (closed || tasks.size() >= 2 || tasks.containsKey(meetingId)) {
                return false;
            }
            tasks.put(meetingId, task);
        }
        try {
            preparation.execute(() -> prepare(task, segments));
        } catch (RejectedExecutionException ignored) {
            // Drops the registration so the id does not stay busy after the executor refuses the
            // work.
            remove(task);
            return false;
        }
        return true;
    }

    /**
     * True from an accepted request until its result or issue is delivered, or until cancel
     * removes it.
     */
    public boolean isBusy(String meetingId) {
        synchronized (gate) {
            return tasks.containsKey(meetingId);
        }
    }

    private void prepare(Task task, JSONArray segments) {
        // Skips all work if the task was cancelled or the client was closed while the task waited
        // in the queue.
        if (!active(task)) return;
        final String body; // Built and sanitized away from the Activity thread.
        try {
            // A snapshot selects the chapter limits of 10,000 segments and 900,000 code points,
            // instead of 2,000 segments and 180,000 code points.
            JSONObject object = task.snapshot == null
                    ? requestBody(task.id, task.language, segments)
                    : chapterRequestBody(task.id, task.language, segments);
            // Evidence ids come from the validated output rows, so parseResult later accepts only
            // references to segments that were actually sent.
            HashSet<String> ids = new HashSet<>();
            JSONArray array = object.getJSONArray("segments");
            for (int i = 0; i < array.length(); i++) {
                ids.add(array.getJSONObject(i).getString("id"));
            }
            task.evidenceIds = Collections.unmodifiableSet(ids);
            task.sourceRows = array;
            // resumeSummary is attached only when resumeCandidate fully validates it; otherwise it
            // returns null and is silently left out.
            JSONObject resumeSummary = resumeCandidate(
                    task.resume, task.id, task.language, array,
                    task.snapshot == null ? null : new JSONArray(task.snapshot));
            if (resumeSummary != null) object.put("resumeSummary", resumeSummary);
            body = object.toString();
            // The size is checked after resumeSummary is added, so a large resume can push the
            // body over the limit; for example, 1,048,577 bytes fails a plain request.
            if (body.getBytes(StandardCharsets.UTF_8).length
                    > (task.snapshot == null ? MAX_REQUEST_BYTES : MAX_CHAPTER_REQUEST_BYTES)) {
                throw new InputProblem("对话内容超出单次总结范围，原始记录已保留");
            }
        } catch (Exception exception) {
            // An InputProblem's message reaches the user unchanged; any other failure, such as a
            // JSONException on a row, gets the generic format message. Both use the code INPUT.
            issue(task, exception instanceof InputProblem ? exception.getMessage()
                    : "对话内容格式异常，原始记录已保留", "INPUT");
            return;
        }
        try {
            Request.Builder builder = new Request.Builder()
                    .url(config.baseUrl + "/v1/meeting-summary")
                    .header("Authorization", "Bearer " + config.token)
                    .header("Accept", "application/json");
            // Chaptered requests declare status version 2 and the snapshot hash that
            // resumeCandidate also compares against completionProof.sourceSnapshotSha256.
            if (task.snapshot != null) {
                builder.header("X-Wan-Summary-Status-Version", "2")
                        .header("X-Wan-Summary-Snapshot-Sha256", SummaryCompletionStatus.snapshotHash(
                                new JSONArray(task.snapshot)));
            }
            Request request = builder.post(RequestBody.create(body, MediaType.get("application/json; charset=utf-8")))
                    .build();
            // A null call from AccountRequestHeaders is treated as a transport failure and
            // reported as NETWORK.
            Call call = AccountRequestHeaders.newCall(calls, request);
            if (call == null) throw new IOException("Unavailable transport");
            // Storing the call under the gate settles the race with cancel. If cancel ran first,
            // the task is gone and the new call is cancelled here; if cancel runs later, it finds
            // task.call set.
            synchronized (gate) {
                if (!active(task)) {
                    cancelCall(call);
                    return;
                }
                task.call = call;
            }
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException exception) {
                    // Socket and call timeouts surface as InterruptedIOException subclasses and
                    // map to TIMEOUT; every other failure maps to NETWORK. Failures caused by
                    // cancellation are dropped inside issue because the task is no longer active.
                    boolean timeout = exception instanceof InterruptedIOException;
                    issue(task, timeout ? "总结生成超时，记录已保存，可稍后重试"
                                    : "总结暂时无法生成，记录已保存，可稍后重试",
                            timeout ? "TIMEOUT" : "NETWORK");
                }

                @Override
                public void onResponse(Call call, Response response) {
                    JSONObject result = null;
                    String problem = null;
                    String code = "RESPONSE";
                    // try-with-resources closes the response on every path, including the early
                    // return for an inactive task.
                    try (Response ignored = response) {
                        if (!active(task)) return;
                        if (!response.isSuccessful()) {
                            int status = response.code();
                            // The code and the message are chosen separately. A 402 keeps the code
                            // HTTP but takes its message from AccountRequestHeaders, and a 503
                            // falls through to HTTP with the generic message.
                            code = status == 401 || status == 403 ? "AUTH"
                                    : status == 404 ? "UPDATE_REQUIRED"
                                    : status == 413 ? "TOO_LARGE"
                                    : status == 429 ? "BUSY"
                                    : status == 408 || status == 504 ? "TIMEOUT"
                                    : "HTTP";
                            problem = status == 402 ? AccountRequestHeaders.insufficientMessage(false)
                                    : status == 401 || status == 403 ? "对话总结授权已失效，请重新激活"
                                    : status == 404 ? "对话总结后台尚未启用，请更新服务后重试"
                                    : status == 413 ? "对话内容超出单次总结范围，原始记录已完整保存"
                                    : status == 429 ? "对话总结服务繁忙，记录已保存，可稍后重试"
                                    : status == 408 || status == 504 ? "总结生成超时，记录已保存，可稍后重试"
                                    : "总结暂时无法生成，记录已保存，可稍后重试";
                        } else {
                            // Validates against the evidence ids and source rows recorded in
                            // prepare, so the summary can cite only segments from this request.
                            result = parseResult(readJson(response.body()), task.id, task.language,
                                    task.evidenceIds);
                            SummaryChapters.validateSource(result, task.sourceRows);
                        }
                    } catch (Exception exception) {
                        problem = "总结结果未能确认，原始记录已保存，可重新生成";
                        result = null;
                    }
                    // After the early inactive return both values stay null, so nothing is posted.
                    if (result != null) result(task, result);
                    else if (problem != null) issue(task, problem, code);
                }
            });
        } catch (Exception exception) {
            // Failures while building the request, such as a bad URL or snapshot hash, are
            // reported as NETWORK.
            issue(task, "总结暂时无法生成，记录已保存，可稍后重试", "NETWORK");
        }
    }

    /**
     * Removing the task under the gate makes any pending result or issue drop silently, so the
     * listener gets no callback. A registered call is cancelled asynchronously.
     */
    public void cancel(String meetingId) {
        final Task task;
        synchronized (gate) { task = tasks.remove(meetingId); }
        if (task != null && task.call != null) cancelCall(task.call);
    }

    /**
     * Copies and clears the tasks inside the lock, then cancels outside it so no call is cancelled
     * while holding gate.
     */
    public void cancelAll() {
        final Task[] snapshot;
        synchronized (gate) {
            snapshot = tasks.values().toArray(new Task[0]);
            tasks.clear();
        }
        for (Task task : snapshot) if (task.call != null) cancelCall(task.call);
    }

    /**
     * Only the first call has any effect. After shutdown, submissions are rejected, so late
     * cancellations use the fallback thread in cancelCall.
     */
    @Override public void close() {
        synchronized (gate) {
            if (closed) return;
            closed = true;
        }
        cancelAll();
        preparation.shutdown();
        cleanup.shutdown();
        if (ownedClient != null) NetworkCleanup.close(ownedClient, null);
    }

    /**
     * Once cleanup is shut down, each cancellation gets its own daemon thread instead.
     */
    private void cancelCall(Call call) {
        try { cleanup.execute(call::cancel); }
        catch (RejectedExecutionException ignored) {
            Thread thread = new Thread(call::cancel, "meeting-summary-cancel");
            thread.setDaemon(true);
            thread.start();
        }
    }

    /**
     * Compares identity, so a stale task cannot act for a newer request that reused the same
     * meeting id after a cancel.
     */
    private boolean active(Task task) {
        synchronized (gate) { return !closed && tasks.get(task.id) == task; }
    }

    /**
     * Removes the entry only if it still belongs to this task, leaving any newer task for the id
     * in place.
     */
    private void remove(Task task) {
        synchronized (gate) { if (tasks.get(task.id) == task) tasks.remove(task.id); }
    }

    /**
     * The active check and the removal run on the dispatch thread, so a cancel that lands before
     * this runnable suppresses the callback; the listener itself is called outside the lock.
     */
    private void result(Task task, JSONObject result) {
        dispatch.post(() -> {
            synchronized (gate) { if (!active(task)) return; tasks.remove(task.id); }
            task.listener.onResult(task.id, result);
        });
    }

    private void issue(Task task, String message, String code) {
        dispatch.post(() -> {
            synchronized (gate) { if (!active(task)) return; tasks.remove(task.id); }
            task.listener.onIssue(task.id, message, code);
        });
    }

    /**
     * Plain limits: 2,000 segments and 180,000 code points of original plus translation.
     */
    static JSONObject requestBody(String meetingId, String language, JSONArray source) throws Exception {
        return requestBody(meetingId, language, source, 2000, 180_000);
    }

    static JSONObject chapterRequestBody(String meetingId, String language, JSONArray source)
            throws Exception {
        return requestBody(meetingId, language, source, 10_000, 900_000);
    }

    /**
     * Accepts a previous summary only if it parses against these segments' ids, has version 2,
     * reads as "partial", carries a proof hash equal to this snapshot's hash, and passes source
     * validation. Any exception yields null, so a bad resume is dropped instead of failing the
     * request.
     */
    static JSONObject resumeCandidate(String value, String meetingId, String language,
                                      JSONArray segments, JSONArray snapshot) {
        // Reuses a previous partial summary only when it matches this snapshot and its segments.
        if (value == null || snapshot == null) return null;
        try {
            Set<String> ids = new HashSet<>();
            for (int index = 0; index < segments.length(); index++) {
                ids.add(segments.getJSONObject(index).getString("id"));
            }
            JSONObject result = parseResult(value, meetingId, language, ids);
            if (result.optInt("version") != 2
                    || !"partial".equals(SummaryCompletionStatus.read(result))
                    || !SummaryCompletionStatus.snapshotHash(snapshot).equals(
                    result.getJSONObject("completionProof").getString("sourceSnapshotSha256"))) {
                return null;
            }
            SummaryChapters.validateSource(result, segments);
            return result;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Rebuilds every row with exactly six fields in a fixed shape, and throws an InputProblem with
     * a user-facing message on the first violation.
     */
    private static JSONObject requestBody(String meetingId, String language, JSONArray source,
                                          int maxSegments, long maxContext) throws Exception {
        // The id pattern allows 1 to 160 characters from ASCII letters, digits, dot, underscore,
        // colon and hyphen; segment ids use the same pattern.
        if (meetingId == null || !meetingId.matches("[A-Za-z0-9._:-]{1,160}")
                || !("zh".equals(language) || "ru".equals(language))) {
            throw new InputProblem("对话编号或语种异常");
        }
        if (source == null || source.length() == 0) {
            throw new InputProblem("这次没有可总结的对话，记录已保存");
        }
        if (source.length() > maxSegments) {
            throw new InputProblem("对话内容超出单次总结范围，原始记录已完整保存");
        }
        JSONArray output = new JSONArray();
        HashSet<String> ids = new HashSet<>();
        long totalContext = 0;
        for (int index = 0; index < source.length(); index++) {
            Object item = source.get(index);
            // keys demands exactly these six keys, so both an extra field and a missing one fail.
            if (!(item instanceof JSONObject)
                    || !keys((JSONObject) item, "id", "sourceLanguage", "original",
                    "translation", "participant", "at")) throw new InputProblem("对话内容格式异常");
            JSONObject row = (JSONObject) item;
            String id = string(row, "id", 160, false);
            String sourceLanguage = string(row, "sourceLanguage", 2, false);
            String original = string(row, "original", 6000, false);
            // translation and participant may be blank; id, sourceLanguage and original may not.
            String translation = string(row, "translation", 6000, true);
            String participant = string(row, "participant", 80, true);
            Object timestamp = row.opt("at");
            // ids.add returning false catches duplicate segment ids within one request.
            if (!id.matches("[A-Za-z0-9._:-]{1,160}") || !ids.add(id)
                    || !("zh".equals(sourceLanguage) || "ru".equals(sourceLanguage))) {
                throw new InputProblem("对话内容格式异常");
            }
            if (!(timestamp instanceof Number)) throw new InputProblem("对话时间格式异常");
            Number timestampValue = (Number) timestamp;
            double timestampNumber = timestampValue.doubleValue();
            // Accepts only non-negative whole numbers up to 2^53−1, the largest integer a double
            // holds exactly, so longValue below is exact; for example, 12.5 and −1 both fail.
            if (Double.isNaN(timestampNumber) || Double.isInfinite(timestampNumber)
                    || timestampNumber < 0 || timestampNumber != Math.floor(timestampNumber)
                    || timestampNumber > 9_007_199_254_740_991.0) {
                throw new InputProblem("对话时间格式异常");
            }
            // Counts code points, so a character outside the BMP counts once; for example, 100,000
            // plus 80,001 gives 180,001 and fails the plain limit.
            totalContext += original.codePointCount(0, original.length())
                    + translation.codePointCount(0, translation.length());
            if (totalContext > maxContext) {
                throw new InputProblem("对话内容超出单次总结范围，原始记录已完整保存");
            }
            // at is written as a long, so an input of 1.0 is sent as 1.
            output.put(new JSONObject().put("id", id).put("sourceLanguage", sourceLanguage)
                    .put("original", original).put("translation", translation)
                    .put("participant", participant).put("at", timestampValue.longValue()));
        }
        return new JSONObject().put("version", 1).put("meetingId", meetingId)
                .put("language", language).put("segments", output);
    }

    /**
     * With an empty evidence set, any insight or language note fails evidence(), so only summaries
     * with empty insights and languageNotes pass.
     */
    static JSONObject parseResult(String raw, String meetingId, String language) throws Exception {
        return parseResult(raw, meetingId, language, Collections.emptySet());
    }

    static JSONObject parseResult(String raw, String meetingId, String language,
                                  Set<String> segmentIds) throws Exception {
        // Requires exactly one JSON value, which must be an object; nextClean returns 0 only when
        // nothing but whitespace follows.
        JSONTokener tokens = new JSONTokener(raw);
        Object parsed = tokens.nextValue();
        if (!(parsed instanceof JSONObject) || tokens.nextClean() != 0) {
            throw new IOException("Invalid meeting response");
        }
        JSONObject object = (JSONObject) parsed;
        // The key check runs on a copy with the optional completion fields removed, plus chapters
        // and progress for version 2, so only the core fields must match exactly.
        JSONObject baseline = new JSONObject(object.toString());
        baseline.remove("completionStatus");
        baseline.remove("completionProof");
        try {
            // A JSONException from the completion-status reader is rethrown as IOException, like
            // every other rejection here.
            SummaryCompletionStatus.read(object);
        } catch (JSONException exception) {
            throw new IOException("Invalid summary completion", exception);
        }
        // Chaptered when version is numerically 2, so both 2 and 2.0 count.
        boolean chaptered = object.opt("version") instanceof Number
                && ((Number) object.opt("version")).doubleValue() == 2d;
        if (chaptered) {
            baseline.remove("chapters");
            baseline.remove("progress");
            SummaryChapters.validate(object, segmentIds);
        }
        // The core key set must match exactly, version must be 1 (or 2 when chaptered), and
        // meetingId and language must equal the request's.
        if (!keys(baseline, "version", "meetingId", "language", "title", "overview",
                "topics", "decisions", "actions", "openQuestions", "warnings", "scene",
                "insights", "languageNotes") || !(object.opt("version") instanceof Number)
                || ((Number) object.opt("version")).doubleValue() != (chaptered ? 2 : 1)
                || !meetingId.equals(object.opt("meetingId"))
                || !language.equals(object.opt("language"))) {
            throw new IOException("Invalid meeting response owner");
        }
        string(object, "title", 80, false);
        string(object, "overview", 1500, false);
        string(object, "scene", 60, true);
        // Item limits are 12 topics, 20 decisions, 8 warnings and 12 open questions; warnings
        // allow 200 code points per item, the others 350.
        for (String key : new String[]{"topics", "decisions", "openQuestions", "warnings"}) {
            int maxItems = "topics".equals(key) ? 12 : "decisions".equals(key) ? 20
                    : "warnings".equals(key) ? 8 : 12;
            int maxChars = "warnings".equals(key) ? 200 : 350;
            JSONArray array = array(object, key, maxItems);
            for (int i = 0; i < array.length(); i++) {
                Object value = array.get(i);
                if (!(value instanceof String) || count((String) value) > maxChars
                        || ((String) value).trim().isEmpty() || !unicode((String) value)) {
                    throw new IOException("Invalid meeting text");
                }
            }
        }
        JSONArray actions = array(object, "actions", 20);
        for (int i = 0; i < actions.length(); i++) {
            Object value = actions.get(i);
            if (!(value instanceof JSONObject) || !keys((JSONObject) value, "task", "owner", "deadline")) {
                throw new IOException("Invalid meeting action");
            }
            string((JSONObject) value, "task", 350, false);
            string((JSONObject) value, "owner", 80, true);
            string((JSONObject) value, "deadline", 120, true);
        }
        JSONArray insights = array(object, "insights", 8);
        for (int i = 0; i < insights.length(); i++) {
            Object value = insights.get(i);
            if (!(value instanceof JSONObject) || !keys((JSONObject) value, "title", "analysis", "kind", "evidenceIds")) {
                throw new IOException("Invalid dialogue insight");
            }
            string((JSONObject) value, "title", 100, false);
            string((JSONObject) value, "analysis", 1200, false);
            String kind = string((JSONObject) value, "kind", 16, false);
            if (!"observation".equals(kind) && !"inference".equals(kind) && !"suggestion".equals(kind)) {
                throw new IOException("Invalid insight kind");
            }
            evidence((JSONObject) value, segmentIds);
        }
        JSONArray notes = array(object, "languageNotes", 6);
        for (int i = 0; i < notes.length(); i++) {
            Object value = notes.get(i);
            if (!(value instanceof JSONObject) || !keys((JSONObject) value, "detail", "evidenceIds")) {
                throw new IOException("Invalid dialogue language note");
            }
            string((JSONObject) value, "detail", 800, false);
            evidence((JSONObject) value, segmentIds);
        }
        // The whole serialized object is measured in code points after validation. A fresh object
        // parsed from that string is returned, not the parsed instance.
        int maximum = chaptered ? 100_000 : 48_000;
        String canonical = object.toString();
        if (count(canonical) > maximum) throw new IOException("Meeting response too long");
        return new JSONObject(canonical);
    }

    /**
     * A missing or non-array value fails the same way as a list that is too long.
     */
    private static JSONArray array(JSONObject object, String key, int maximum) throws Exception {
        Object value = object.opt(key);
        if (!(value instanceof JSONArray) || ((JSONArray) value).length() > maximum) {
            throw new IOException("Invalid dialogue list");
        }
        return (JSONArray) value;
    }

    /**
     * Requires 1 to 8 ids, each matching the id pattern, unique within the list, and present in
     * segmentIds.
     */
    private static void evidence(JSONObject object, Set<String> segmentIds) throws Exception {
        JSONArray values = array(object, "evidenceIds", 8);
        if (values.length() == 0) throw new IOException("Missing dialogue evidence");
        HashSet<String> ids = new HashSet<>();
        for (int i = 0; i < values.length(); i++) {
            Object value = values.get(i);
            if (!(value instanceof String) || !((String) value).matches("[A-Za-z0-9._:-]{1,160}")
                    || !ids.add((String) value) || segmentIds == null
                    || !segmentIds.contains((String) value)) {
                throw new IOException("Unknown dialogue evidence");
            }
        }
    }

    private static int count(String value) { return value.codePointCount(0, value.length()); }

    private static String string(JSONObject object, String key, int maximum, boolean blankAllowed)
            throws Exception {
        Object value = object.opt(key);
        if (!(value instanceof String)) {
            throw new IOException("Invalid meeting string");
        }
        if (count((String) value) > maximum
                || (!blankAllowed && ((String) value).trim().isEmpty())
                || !unicode((String) value)) {
            throw new IOException("Invalid meeting text");
        }
        return (String) value;
    }

    private static boolean unicode(String value) {
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            if (character == '\0') return false;
            if (Character.isHighSurrogate(character)) {
                if (++index >= value.length() || !Character.isLowSurrogate(value.charAt(index))) {
                    return false;
                }
            } else if (Character.isLowSurrogate(character)) return false;
        }
        return true;
    }

    /**
     * Succeeds only when the key count equals the number of distinct allowed names and every key
     * is allowed, which amounts to exact set equality.
     */
    private static boolean keys(JSONObject object, String... allowed) {
        HashSet<String> set = new HashSet<>();
        CollectionsHelper.add(set, allowed);
        if (object.length() != set.size()) return false;
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) if (!set.contains(keys.next())) return false;
        return true;
    }

    /**
     * An unknown length is reported as −1 and passes the first check, so the streaming loop
     * enforces the cap. Only application/json is accepted, with parameters such as charset
     * ignored. The body is always decoded as strict UTF-8, and malformed bytes throw.
     */
    private static String readJson(ResponseBody body) throws Exception {
        if (body == null || body.contentLength() > MAX_RESPONSE_BYTES) {
            throw new IOException("Meeting response too long");
        }
        MediaType type = body.contentType();
        if (type == null || !"application".equals(type.type()) || !"json".equals(type.subtype())) {
            throw new IOException("Invalid meeting response type");
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (InputStream input = body.byteStream()) {
            byte[] chunk = new byte[8192];
            int offset;
            while ((offset = input.read(chunk)) != -1) {
                // Checked before writing; for example, 262,000 bytes already buffered plus 8,192
                // read exceeds 262,144.
                if (output.size() + offset > MAX_RESPONSE_BYTES) throw new IOException("Meeting response too long");
                output.write(chunk, 0, offset);
            }
        }
        return StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(output.toByteArray())).toString();
    }

    /**
     * Posts listener callbacks to the Android main thread.
     */
    private static Dispatch mainDispatch() {
        Handler handler = new Handler(Looper.getMainLooper());
        return handler::post;
    }

    /**
     * Where result and issue run the final active check and call the listener.
     */
    interface Dispatch { void post(Runnable runnable); }

    /**
     * Receives at most one callback per accepted request, always through the Dispatch.
     */
    public interface Listener {
        void onResult(String meetingId, JSONObject result);
        void onIssue(String meetingId, String message, String code);
    }

    /**
     * Per-request state; call, sourceRows and evidenceIds are written on the preparation thread
     * and read on OkHttp and cancelling threads, so they are volatile.
     */
    private static final class Task {
        final String id;
        final String language;
        final Listener listener;
        final String snapshot;
        final String resume;
        volatile Call call;
        volatile JSONArray sourceRows;
        volatile Set<String> evidenceIds = Collections.emptySet();
        Task(String id, String language, Listener listener, String snapshot, String resume) {
            this.id = id;
            this.language = language;
            this.listener = listener;
            this.snapshot = snapshot;
            this.resume = resume;
        }
    }

    /**
     * Marks errors whose message is shown to the user as-is; prepare replaces every other
     * exception with a generic message.
     */
    private static final class InputProblem extends IOException {
        InputProblem(String message) { super(message); }
    }

    /**
     * Copies the allowed names into the set; duplicates collapse, which lowers the expected key
     * count in keys.
     */
    private static final class CollectionsHelper {
        static void add(Set<String> output, String[] values) {
            for (String value : values) output.add(value);
        }
    }
}
