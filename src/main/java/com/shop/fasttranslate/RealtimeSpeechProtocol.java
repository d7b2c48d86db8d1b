/*
 * Drives one speech-recognition session over either of two JSON wire dialects: it builds the
 * client start and finish events and interprets each server message passed to accept. The state
 * moves from NEW to STARTING on startMessage, to READY when the server confirms, to FINISHING on
 * finishMessage, and ends in FINISHED or FAILED, after which messages are ignored. Server
 * utterance keys map to process-wide numeric item ids. Every change is reported synchronously
 * through the Listener from inside accept, so the listener sees ids, speech offsets and
 * transcripts in message order.
 */
package com.shop.fasttranslate;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** State and item lifecycle for the Qwen realtime speech dialects. */
public final class RealtimeSpeechProtocol {
    public static final String QWEN3_MODEL = "qwen3-asr-flash-realtime";
    public static final String STREAMING_MODEL =
            "qwen-audio-3.1-asr-flash-streaming";

    public enum State { NEW, STARTING, READY, FINISHING, FINISHED, FAILED }
    public enum Dialect { QWEN3_REALTIME, QWEN_AUDIO_STREAMING }

    public static final class ProtocolException extends Exception {
        ProtocolException(String code) { super(code); }
    }

    public interface Listener {
        default void onReady() {}

        default void onUtterance(long itemId, String itemKey) {}

        default void onSpeechStarted(long itemId, long offsetMs) {}

        default void onSpeechStopped(long itemId, long offsetMs) {}

        void onTranscript(long itemId, String transcript,
                          String language, boolean completed);

        default void onError(long itemId, String code, String message,
                             boolean fatal) {}

        default void onFinished() {}
    }

    private static final class Item {
        final long id;
        String text = "";
        String language = "";
        boolean complete;
        boolean started;
        boolean stopped;
        Item(long id) { this.id = id; }
    }

    /**
     * Static, so item ids keep increasing across every protocol instance in the process; the first
     * id handed out is 1, which leaves 0 free for session-level errors.
     */
    private static final AtomicLong NEXT_ID = new AtomicLong();
    private static final int MAX_ITEMS = 4096;

    private final Dialect dialect;
    private final String taskId;
    private final Listener listener;
    // Server item keys mapped to local items, capped at MAX_ITEMS per task.
    private final Map<String, Item> items = new LinkedHashMap<>();
    /**
     * Advanced only by eventId, so the event ids for one task run taskId-1, taskId-2 and so on.
     */
    private long eventCounter;
    private State state = State.NEW;

    public RealtimeSpeechProtocol(Dialect dialect, Listener listener) {
        this(dialect, UUID.randomUUID().toString(), listener);
    }

    /** Creates a protocol with an explicit task id. */
    RealtimeSpeechProtocol(Dialect dialect, String taskId,
                           Listener listener) {
        if (dialect == null || listener == null
                || taskId == null || taskId.isEmpty()) {
            throw new IllegalArgumentException(
                    "Missing realtime protocol configuration");
        }
        this.dialect = dialect;
        this.taskId = taskId;
        this.listener = listener;
    }

    public State getState() { return state; }
    public String getTaskId() { return taskId; }

    public String startMessage() throws ProtocolException {
        if (state != State.NEW) throw new ProtocolException("session_already_started");
        JSONObject event;
        // Both dialects declare 16000 Hz PCM input and a 400 ms silence setting; the streaming
        // dialect also sends fixed zh and ru language hints.
        if (dialect == Dialect.QWEN3_REALTIME) {
            event = json("event_id", eventId(), "type", "session.update",
                    "session", json(
                    "input_audio_format", "pcm",
                    "sample_rate", 16000,
                    "input_audio_transcription", new JSONObject(),
                    "turn_detection", json("type", "server_vad",
                            "threshold", 0.2, "silence_duration_ms", 400)));
        } else {
            event = json("header", header("run-task"), "payload", json(
                    "task_group", "audio", "task", "asr",
                    "function", "recognition", "model", STREAMING_MODEL,
                    "parameters", json("format", "pcm",
                            "sample_rate", 16000,
                            "language_hints", new JSONArray().put("zh").put("ru"),
                            "keep_dialect", false,
                            "vad_model", "near_meeting_16k",
                            "max_sentence_silence", 400),
                    "input", new JSONObject()));
        }
        // The state changes only after the event is built, so a ProtocolException from json leaves
        // the protocol in NEW and startMessage can be called again.
        state = State.STARTING;
        return event.toString();
    }

    public String finishMessage() throws ProtocolException {
        // STARTING is allowed, so a session can be closed before the server confirms it; ready()
        // acts only from STARTING, so READY is then never reached.
        if (state != State.STARTING && state != State.READY) {
            throw new ProtocolException("session_not_running");
        }
        JSONObject event = dialect == Dialect.QWEN3_REALTIME
                ? json("event_id", eventId(), "type", "session.finish")
                : json("header", header("finish-task"),
                "payload", json("input", new JSONObject()));
        state = State.FINISHING;
        return event.toString();
    }

    public boolean accept(String message) throws ProtocolException {
        // Terminal states return before parsing, so late messages after finish or failure give
        // false without throwing.
        if (state == State.FINISHED || state == State.FAILED) return false;
        // A null message, or one over 1048576 chars (UTF-16 units, not bytes), is rejected without
        // parsing.
        if (message == null || message.length() > 1_048_576) throw new ProtocolException("invalid_server_event");
        try {
            JSONObject event = new JSONObject(message);
            // The result says whether the event was recognised and applied; false means it was
            // ignored, for example an unknown type or an item event before READY.
            return dialect == Dialect.QWEN3_REALTIME
                    ? qwen3(event) : streaming(event);
        } catch (JSONException exception) {
            throw new ProtocolException("invalid_server_event");
        }
    }

    private boolean qwen3(JSONObject event) throws JSONException, ProtocolException {
        String type = event.optString("type", "");
        // Session-level events are handled in any live state, including STARTING; session.created
        // only acknowledges the session and changes nothing.
        if ("session.created".equals(type)) return true;
        if ("session.updated".equals(type)) { ready(); return true; }
        // finished() sets FINISHED whatever the current state, even if finishMessage was never
        // sent.
        if ("session.finished".equals(type)) { finished(); return true; }
        if ("error".equals(type)) {
            // A top-level error is fatal: the state becomes FAILED and the listener receives item
            // id 0.
            error(0, event.optJSONObject("error"), true);
            return true;
        }
        // Item events that arrive before the server confirms the session are ignored, not
        // buffered.
        if (state != State.READY && state != State.FINISHING) return false;
        if ("conversation.item.created".equals(type)) {
            JSONObject item = event.optJSONObject("item");
            if (item == null) throw new ProtocolException("missing_item_id");
            // Creation only registers the key; item fires onUtterance the first time a key is
            // seen.
            item(requiredId(item, "id"));
            return true;
        }
        if ("input_audio_buffer.committed".equals(type)) {
            item(requiredId(event, "item_id"));
            return true;
        }
        if ("input_audio_buffer.speech_started".equals(type)) {
            speechStarted(item(requiredId(event, "item_id")),
                    event.optLong("audio_start_ms", -1L));
            return true;
        }
        if ("input_audio_buffer.speech_stopped".equals(type)) {
            speechStopped(item(requiredId(event, "item_id")),
                    event.optLong("audio_end_ms", -1L));
            return true;
        }
        if ("conversation.item.input_audio_transcription.text".equals(type)) {
            // Only the first content part is tracked; events for any other index are ignored.
            if (event.optInt("content_index", 0) != 0) return false;
            // Partial results join the confirmed text and the still-changing stash into one
            // string, e.g. text "hel" and stash "lo" give "hello".
            transcript(item(requiredId(event, "item_id")),
                    event.optString("text", "") + event.optString("stash", ""),
                    event.optString("language", ""), false);
            return true;
        }
        if ("conversation.item.input_audio_transcription.completed".equals(type)) {
            if (event.optInt("content_index", 0) != 0) return false;
            transcript(item(requiredId(event, "item_id")),
                    event.optString("transcript", ""),
                    event.optString("language", ""), true);
            return true;
        }
        if ("conversation.item.input_audio_transcription.failed".equals(type)) {
            Item item = item(requiredId(event, "item_id"));
            // A failure is reported once and as non-fatal; marking the item complete also stops
            // later transcripts and speech events for it.
            if (!item.complete) {
                item.complete = true;
                error(item.id, event.optJSONObject("error"), false);
            }
            return true;
        }
        return false;
    }

    private boolean streaming(JSONObject event) throws JSONException, ProtocolException {
        JSONObject header = event.optJSONObject("header");
        // Messages with no header, or for another task id, are ignored because every event in this
        // dialect carries its task id.
        if (header == null || !taskId.equals(header.optString("task_id", ""))) return false;
        String type = header.optString("event", "");
        if ("task-started".equals(type)) { ready(); return true; }
        if ("task-finished".equals(type)) { finished(); return true; }
        if ("task-failed".equals(type)) {
            state = State.FAILED;
            // Unlike the other dialect's error path, the code and message are read from the
            // header, with service_error as the fallback code.
            listener.onError(0, header.optString("error_code", "service_error"), header.optString("error_message", ""), true);
            return true;
        }
        if (!"result-generated".equals(type)
                || (state != State.READY && state != State.FINISHING)) {
            return false;
        }
        JSONObject payload = event.optJSONObject("payload");
        JSONObject output = payload == null ? null : payload.optJSONObject("output");
        JSONObject sentence = output == null ? null : output.optJSONObject("sentence");
        if (sentence == null) throw new ProtocolException("missing_sentence");
        // Heartbeat sentences are consumed without creating an item.
        if (sentence.optBoolean("heartbeat", false)) return true;
        long rawId = sentence.optLong("sentence_id", -1L);
        if (rawId <= 0) throw new ProtocolException("missing_sentence_id");
        // The numeric sentence id is turned back into a decimal string so both dialects share one
        // key map.
        Item item = item(Long.toString(rawId));
        // Either flag triggers a start; speechStarted drops repeats and negative offsets, so a
        // sentence that carries begin_time on every result still reports one start.
        if (sentence.optBoolean("sentence_begin", false)
                || sentence.has("begin_time")) {
            speechStarted(item, sentence.optLong("begin_time", -1L));
        }
        boolean end = sentence.optBoolean("sentence_end", false);
        if (end) {
            speechStopped(item, sentence.optLong("end_time", -1L));
        }
        // The end flag also marks completion, so the result that reports the stop finalises the
        // transcript too.
        transcript(item, sentence.optString("text", ""), "", end);
        JSONObject stash = sentence.optJSONObject("stash");
        if (stash != null) {
            long stashId = stash.optLong("sentence_id", -1L);
            // A stash for a different sentence is delivered as a partial transcript of that
            // sentence's item, creating the item if needed; a stash with the same id or empty text
            // is dropped.
            if (stashId > 0 && stashId != rawId
                    && !stash.optString("text", "").isEmpty()) {
                transcript(item(Long.toString(stashId)),
                        stash.optString("text", ""), "", false);
            }
        }
        return true;
    }

    private void ready() {
        // Only the first confirmation fires onReady; a repeated confirmation, or one that arrives
        // after finishMessage, changes nothing.
        if (state == State.STARTING) {
            state = State.READY;
            listener.onReady();
        }
    }

    private void finished() {
        state = State.FINISHED;
        listener.onFinished();
    }

    private void error(long itemId, JSONObject error,
                       boolean fatal) {
        if (fatal) state = State.FAILED;
        listener.onError(itemId,
                error == null ? "service_error" : error.optString("code", "service_error"),
                error == null ? "" : error.optString("message", ""), fatal);
    }

    private Item item(String key) throws ProtocolException {
        Item item = items.get(key);
        if (item == null) {
            // Items are never removed during a task, so the 4096 cap counts every distinct key
            // ever seen, and a longer session fails with connection_item_limit.
            if (items.size() >= MAX_ITEMS) throw new ProtocolException("connection_item_limit");
            item = new Item(NEXT_ID.incrementAndGet());
            items.put(key, item);
            listener.onUtterance(item.id, key);
        }
        return item;
    }

    private void speechStarted(Item item, long offsetMs) {
        // offsetMs is -1 when the server omitted it; such events are dropped without setting
        // started, so a later event with a real offset can still report.
        if (!item.complete && !item.started && offsetMs >= 0L) {
            item.started = true;
            listener.onSpeechStarted(item.id, offsetMs);
        }
    }

    private void speechStopped(Item item, long offsetMs) {
        if (!item.complete && !item.stopped && offsetMs >= 0L) {
            item.stopped = true;
            listener.onSpeechStopped(item.id, offsetMs);
        }
    }

    private void transcript(Item item, String text, String language,
                            boolean completed) throws ProtocolException {
        // A completed item's text is final; repeats and late partials are dropped silently.
        if (item.complete) return;
        // Limits are in chars: 65536 for text and 32 for language; going over throws and aborts
        // the whole message.
        if (text.length() > 64 * 1024 || language.length() > 32) {
            throw new ProtocolException("oversize_transcription");
        }
        // Partials are skipped when empty or identical to the last report; a completion is always
        // delivered, even with empty or unchanged text, so the listener gets the final state.
        if (!completed && (text.isEmpty()
                || (text.equals(item.text) && language.equals(item.language)))) {
            return;
        }
        item.text = text;
        item.language = language;
        item.complete = completed;
        listener.onTranscript(item.id, text, language, completed);
    }

    private String eventId() { return taskId + "-" + (++eventCounter); }

    private JSONObject header(String action) throws ProtocolException {
        return json("action", action, "task_id", taskId, "streaming", "duplex");
    }

    private static String requiredId(JSONObject value, String key) throws ProtocolException {
        // optString also turns a numeric id into its string form; an empty id or one over 256
        // chars is rejected.
        String id = value.optString(key, "");
        if (id.isEmpty() || id.length() > 256) throw new ProtocolException("missing_item_id");
        return id;
    }

    private static JSONObject json(Object... values) throws ProtocolException {
        JSONObject object = new JSONObject();
        try {
            // Arguments are read as key/value pairs, and keys must be Strings; a trailing key
            // without a value is ignored.
            for (int index = 0; index + 1 < values.length; index += 2) {
                object.put((String) values[index], values[index + 1]);
            }
        } catch (JSONException exception) {
            // Any JSONException from put is reported as invalid_client_event.
            throw new ProtocolException("invalid_client_event");
        }
        return object;
    }
}
