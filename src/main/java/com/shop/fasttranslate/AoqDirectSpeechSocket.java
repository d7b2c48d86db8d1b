/*
 * Makes a speech-recognition relay session look like an OkHttp WebSocket to its listener. It mints
 * session credentials, either through the personal credentials on a background pool or by a POST
 * to the backend. It then connects the engine and starts a recognition task over the data track.
 * It streams PCM as base64 JSON events and turns the recognizer's events into transcript messages.
 * Final sentences that pass shouldReview may be rechecked before they are emitted as complete.
 * Engine, HTTP and pool callbacks post to the main handler and check closed there, and close()
 * drops queued posts and releases the process-wide engine slot.
 */
package com.shop.fasttranslate;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.alibaba.aoq.clientsdk.AoqClientEngine;
import com.alibaba.aoq.clientsdk.AoqClientListener;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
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

/**
 * Implements WebSocket so callers can use it like a socket, but send(ByteString) and send(String)
 * accept only audio frames and the finish command once the task has started.
 */
final class AoqDirectSpeechSocket implements WebSocket {
    private static final MediaType JSON = MediaType.get("application/json");
    private static final AoqClientEngine.AoqTrackType DATA =
            AoqClientEngine.AoqTrackType.AoqTrackTypeData;
    private static final AoqClientEngine.AoqTrackType AUDIO =
            AoqClientEngine.AoqTrackType.AoqTrackTypeAudio;
    /**
     * Shared by every instance, two daemon threads run the blocking personal mint and review
     * calls, so they never run on the main thread and never keep the process alive.
     */
    private static final ExecutorService PERSONAL_REQUESTS =
            Executors.newFixedThreadPool(2, command -> {
                Thread thread = new Thread(command, "personal-model-request");
                thread.setDaemon(true);
                return thread;
            });
    /**
     * 16,000 samples per second times 8 gives 128,000 samples, which is eight seconds of mono
     * audio at the rate the codec is set to.
     */
    private static final int MAX_REVIEW_SAMPLES = 16_000 * 8;
    /**
     * Static, so at most one instance holds the engine at a time; connect refuses with
     * AOQ_ENGINE_BUSY while another instance owns it.
     */
    private static AoqDirectSpeechSocket engineOwner;

    private final Context context;
    private final Request originalRequest;
    private final String baseUrl;
    private final OkHttpClient http;
    private final WebSocketListener listener;
    private final PcmHistory history;
    private final DirectTrialCredentials personal;
    private final Runnable nearingExpiry;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Random per socket; receive drops events whose task_id differs, but accepts events that carry
     * no task_id.
     */
    private final String taskId = UUID.randomUUID().toString();
    /**
     * Keyed by sentence id, so partial and final updates for one sentence share a Turn.
     */
    private final Map<Long, Turn> turns = new HashMap<>();

    private Call mintCall;
    private Call reviewCall;
    private Future<?> personalCall;
    private AoqClientEngine engine;
    private String sessionId;
    private boolean startSent;
    private boolean finishSent;
    private boolean taskStarted;
    private boolean taskFinished;
    /**
     * True while one review is outstanding; any final sentence that needs review meanwhile is
     * emitted as fallback instead of queueing.
     */
    private boolean reviewing;
    private boolean closed;
    /**
     * Pre-incremented per chunk, so the first audio event id is event_1.
     */
    private int sequence;

    AoqDirectSpeechSocket(
            Context context,
            Request request,
            String baseUrl,
            OkHttpClient http,
            WebSocketListener listener,
            PcmHistory history,
            DirectTrialCredentials personal,
            Runnable nearingExpiry
    ) {
        // The application context is kept, so the socket does not hold an Activity alive.
        this.context = context.getApplicationContext();
        originalRequest = request;
        this.baseUrl = baseUrl;
        // The derived client shares the original's pools but caps every mint and recheck call at 8
        // seconds.
        this.http = http.newBuilder().callTimeout(8, TimeUnit.SECONDS).build();
        this.listener = listener;
        this.history = history;
        this.personal = personal;
        this.nearingExpiry = nearingExpiry;
        // Posted rather than called, so no listener callback or failure can run before the
        // constructor returns.
        main.post(this::mint);
    }

    private void mint() {
        if (closed) return;
        if (personal != null) {
            // A mint exception becomes AOQ_PERSONAL_CREDENTIAL; the connect or fail post runs on
            // the main thread and first checks closed.
            personalCall = PERSONAL_REQUESTS.submit(() -> {
                try {
                    JSONObject fields = personal.mint();
                    main.post(() -> connect(fields, true));
                } catch (Exception e) {
                    main.post(() -> fail("AOQ_PERSONAL_CREDENTIAL", null));
                }
            });
            return;
        }
        // The backend mint takes an empty JSON object as its body.
        Request body = request("/v1/asr/direct/session", new JSONObject());
        mintCall = http.newCall(body);
        mintCall.enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException error) {
                main.post(() -> fail("AOQ_MINT_FAILED", null));
            }

            @Override public void onResponse(Call call, Response response) {
                if (!response.isSuccessful()) {
                    // The unsuccessful response stays open until this runnable either closes it
                    // (already closed) or hands it to the listener through fail.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        if (closed) response.close();
                        else fail("AOQ_MINT_REJECTED", response);
                    });
                    return;
                }
                try (response) {
                    // peekBody reads at most 16,385 bytes, so a longer body is parsed from a cut
                    // copy; try-with-resources closes the response either way.
                    JSONObject fields = new JSONObject(response.peekBody(16_385).string());
                    main.post(() -> connect(fields, false));
                } catch (Exception error) {
                    main.post(() -> fail("AOQ_MINT_INVALID", null));
                }
            }
        });
    }

    /**
     * Builds a JSON POST to baseUrl plus path carrying the original request's Authorization
     * header, then passes it through AccountRequestHeaders.attach.
     */
    private Request request(String path, JSONObject fields) {
        return AccountRequestHeaders.attach(
                new Request.Builder()
                        .url(baseUrl + path)
                        .header("Authorization", originalRequest.header("Authorization"))
                        .post(RequestBody.create(fields.toString(), JSON))
                        .build());
    }

    /**
     * Maps the two credential shapes onto one connect config; personal mode uses different key
     * names, reads workspaceIdHash from extraInfo and leaves sessionId empty. Any missing key
     * throws and ends in AOQ_UNAVAILABLE.
     */
    private void connect(JSONObject mint, boolean personalMode) {
        if (closed) return;
        try {
            if (engineOwner != null) {
                fail("AOQ_ENGINE_BUSY", null);
                return;
            }
            sessionId = personalMode ? "" : mint.getString("sessionId");
            AoqClientEngine.AoqConnectConfig connect =
                    new AoqClientEngine.AoqConnectConfig();
            connect.token = mint.getString(personalMode ? "aoqTokenForClient" : "token");
            connect.sid = mint.getString("sid");
            connect.certFingerprint = mint.getString(personalMode ? "clientRelayCertFingerprint" : "certFingerprint");
            connect.workspaceIdHash = personalMode
                    ? mint.getJSONObject("extraInfo").getString("workspaceIdHash")
                    : mint.getString("workspaceIdHash");
            JSONArray relays = mint.getJSONArray(personalMode ? "clientRelayEndpoints" : "relayEndpoints");
            // Accepts one to eight relays; any other count is thrown as JSONException and reported
            // as AOQ_UNAVAILABLE.
            if (relays.length() == 0 || relays.length() > 8) {
                throw new JSONException("Invalid AOQ relay count");
            }
            for (int index = 0; index < relays.length(); index++) {
                JSONObject value = relays.getJSONObject(index);
                AoqClientEngine.AoqRelayEndpoint relay =
                        new AoqClientEngine.AoqRelayEndpoint();
                relay.endpoint = value.getString("endpoint");
                relay.port = value.getInt("port");
                // A missing TCP port becomes 0, and a missing route index defaults to the relay's
                // position, so the third relay gets 2.
                relay.tcpPort = value.optInt(personalMode ? "tcp_port" : "tcpPort", 0);
                relay.routeIndex = value.optInt(personalMode ? "route_index" : "routeIndex", index);
                connect.relayEndpoints.add(relay);
            }
            // Publishes an audio and a data track and subscribes to a data track; the data tracks
            // carry the JSON control messages, audio events and recognizer results.
            AoqClientEngine.AoqTrackParam audio = new AoqClientEngine.AoqTrackParam();
            audio.trackType = AUDIO;
            connect.publishTracks.add(audio);
            AoqClientEngine.AoqTrackParam publish = new AoqClientEngine.AoqTrackParam();
            publish.trackType = DATA;
            connect.publishTracks.add(publish);
            AoqClientEngine.AoqTrackParam subscribe = new AoqClientEngine.AoqTrackParam();
            subscribe.trackType = DATA;
            connect.subscribeTracks.add(subscribe);

            AoqClientEngine.AoqCreateConfig config =
                    new AoqClientEngine.AoqCreateConfig();
            config.workDir = context.getCacheDir().getAbsolutePath();
            config.enableDumpAudio = false;
            // Claimed before createEngine, so a throw there still reaches fail, whose close clears
            // the claim; destroy is skipped because engine is still null.
            engineOwner = this;
            engine = AoqClientEngine.createEngine(context, config, new AoqClientListener() {
                @Override public void onConnectionStatusChange(AoqClientEngine.AoqConnectionStatus status) {
                    // Engine callbacks arrive off the main thread, so each one is posted and
                    // rechecks closed before touching state.
                    main.post(() -> {
                        if (closed) return;
                        // Connected starts the task, with startSent absorbing repeats; Failed
                        // always fails, and Disconnected fails only before task-finished, so a
                        // normal end after finishing is ignored.
                        if (status == AoqClientEngine.AoqConnectionStatus.AoqConnectionStatusConnected) {
                            startTask();
                        } else if (
                                status == AoqClientEngine.AoqConnectionStatus.AoqConnectionStatusFailed ||
                                        (status == AoqClientEngine.AoqConnectionStatus.AoqConnectionStatusDisconnected &&
                                                !taskFinished)
                        ) {
                            fail("AOQ_DISCONNECTED", null);
                        }
                    });
                }

                @Override public void onError(int code, String message) {
                    main.post(() -> fail("AOQ_ENGINE_ERROR", null));
                }

                @Override public void onDataMsg(AoqClientEngine.AoqDataMsg message) {
                    // Null payloads and payloads over 64 KiB are dropped before decoding, and
                    // never reach receive.
                    if (message == null || message.data == null || message.data.length > 65_536) return;
                    String value = new String(message.data, StandardCharsets.UTF_8);
                    main.post(() -> receive(value));
                }
            });
            AoqClientEngine.AoqAudioCodecConfig codec =
                    new AoqClientEngine.AoqAudioCodecConfig();
            codec.trackType = AUDIO;
            codec.codecType = AoqClientEngine.AoqEncoderType.AoqEncoderTypeAudioPCM;
            codec.sampleRate = 16_000;
            codec.channel = 1;
            codec.bitrate = 256_000;
            // The engine reports success as 0; any other value stops the setup.
            if (engine.setAudioEncoderConfig(codec) != 0) {
                fail("AOQ_PCM_CONFIG_FAILED", null);
                return;
            }
            // The audio media stream stays disabled, because send() carries audio as base64 events
            // on the data track.
            engine.enableSendMediaStream(AUDIO, false);
            // On a failed connect, fail closes the socket, and close also removes the timers
            // posted below.
            if (engine.connect(connect) != 0) fail("AOQ_CONNECT_FAILED", null);
            // Default 240 s: the warning fires at max(15, min(215, 225)) = 215 s and expiry at
            // max(30, min(230, 235)) = 230 s; with 20 s they become 15 s and 30 s.
            int expiresIn = mint.optInt(personalMode ? "sidExpiresInSecs" : "expiresInSeconds", 240);
            main.postDelayed(() -> { if (!closed && !finishSent && !taskFinished) nearingExpiry.run(); }, Math.max(15, Math.min(215, expiresIn - 15)) * 1_000L);
            main.postDelayed(() -> { if (!closed && !taskFinished) fail("AOQ_SESSION_EXPIRED", null); }, Math.max(30, Math.min(230, expiresIn - 5)) * 1_000L);
        } catch (Exception | LinkageError error) {
            fail("AOQ_UNAVAILABLE", null);
        }
    }

    /**
     * Sends run-task once per socket; taskStarted, which gates send(), is set only when receive
     * later sees task-started.
     */
    private void startTask() {
        if (startSent) return;
        startSent = true;
        try {
            // Asks for heartbeat sentences, which receive later discards, and a 400 ms silence
            // limit for ending a sentence.
            JSONObject parameters = new JSONObject()
                    .put("format", "pcm").put("sample_rate", 16_000)
                    .put("language_hints", new JSONArray().put("zh").put("ru"))
                    .put("keep_dialect", false).put("vad_model", "near_meeting_16k")
                    .put("max_sentence_silence", 400).put("heartbeat", true);
            JSONObject task = new JSONObject()
                    .put("task_group", "audio").put("task", "asr")
                    .put("function", "recognition").put("model", "qwen-audio-3.1-asr-flash-streaming")
                    .put("parameters", parameters).put("input", new JSONObject());
            // The data stream is enabled before the first message, because run-task travels on
            // that track.
            if (engine.enableSendMediaStream(DATA, true) != 0 || !sendMessage(control("run-task", task))) {
                fail("AOQ_TASK_START_FAILED", null);
            }
        } catch (Exception error) {
            fail("AOQ_TASK_START_FAILED", null);
        }
    }

    private JSONObject control(String action, JSONObject payload) throws JSONException {
        return new JSONObject()
                .put("header", new JSONObject().put("action", action).put("task_id", taskId).put("streaming", "duplex"))
                .put("payload", payload);
    }

    /**
     * Returns false when closed, before an engine exists, or when the engine returns non-zero.
     */
    private boolean sendMessage(JSONObject value) {
        if (closed || engine == null) return false;
        AoqClientEngine.AoqDataMsg message = new AoqClientEngine.AoqDataMsg();
        message.data = value.toString().getBytes(StandardCharsets.UTF_8);
        return engine.sendDataMsg(message) == 0;
    }

    @Override public Request request() { return originalRequest; }
    /**
     * Nothing is buffered here; every send goes straight to the engine.
     */
    @Override public long queueSize() { return 0; }

    @Override public boolean send(ByteString bytes) {
        if (closed || !taskStarted || finishSent) return false;
        try {
            byte[] pcm = bytes.toByteArray();
            // Splits audio into 640-byte events, 320 16-bit samples or 20 ms at 16 kHz; 1,500
            // bytes become chunks of 640, 640 and 220. A failing chunk returns false after the
            // earlier ones have gone out.
            for (int offset = 0; offset < pcm.length; offset += 640) {
                String audio = Base64.encodeToString(pcm, offset, Math.min(640, pcm.length - offset), Base64.NO_WRAP);
                JSONObject append = new JSONObject()
                        .put("type", "input_audio_buffer.append")
                        .put("event_id", "event_" + (++sequence))
                        .put("audio", audio);
                if (!sendMessage(append)) return false;
            }
            return true;
        } catch (Exception error) {
            return false;
        }
    }

    @Override public boolean send(String value) {
        // Only the exact text {"type":"finish"} is accepted; finishSent is set before sending, so
        // audio is refused afterwards even if this send fails.
        if (closed || !taskStarted || finishSent || !"{\"type\":\"finish\"}".equals(value)) return false;
        finishSent = true;
        try { return sendMessage(control("finish-task", new JSONObject().put("input", new JSONObject()))); }
        catch (JSONException error) { return false; }
    }

    /**
     * Runs on the main thread. Unknown events are ignored, while a parse error or a missing header
     * fails the socket.
     */
    private void receive(String raw) {
        if (closed) return;
        try {
            JSONObject message = new JSONObject(raw);
            JSONObject header = message.getJSONObject("header");
            if (!taskId.equals(header.optString("task_id", taskId))) return;
            switch (header.optString("event")) {
                case "task-started":
                    if (taskStarted) return;
                    taskStarted = true;
                    emit(new JSONObject().put("type", "ready").put("route", "direct-asr").put("sampleRate", 16_000).put("channels", 1).put("model", "qwen-audio-3.1-asr-flash-streaming"));
                    break;
                // Results before task-started are ignored, as are heartbeat sentences.
                case "result-generated":
                    if (!taskStarted) return;
                    JSONObject output = message.getJSONObject("payload").optJSONObject("output");
                    JSONObject sentence = output == null ? null : output.optJSONObject("sentence");
                    if (sentence != null && !sentence.optBoolean("heartbeat")) sentence(sentence);
                    break;
                case "task-finished":
                    // finished is emitted now, or by applyReview once an outstanding review
                    // returns.
                    taskFinished = true;
                    finishWhenDrained();
                    break;
                case "task-failed":
                    fail("AOQ_TASK_FAILED", null);
                    break;
            }
        } catch (Exception error) {
            fail("AOQ_INVALID_MESSAGE", null);
        }
    }

    private void sentence(JSONObject value) throws JSONException {
        // The id falls back to begin_time when sentence_id is absent; with neither it is -1 and
        // the sentence is dropped, as are empty texts and texts over 2,000 characters.
        long id = value.optLong("sentence_id", value.optLong("begin_time", -1));
        final String original = value.optString("text", "");
        if (id < 0 || original.isEmpty() || original.length() > 2_000) return;
        long begin = value.optLong("begin_time", -1);
        long end = value.optLong("end_time", -1);
        Turn turn = turns.get(id);
        if (turn == null) { turn = new Turn(begin); turns.put(id, turn); }
        // Once a final has been handled for an id, later updates for that id are ignored.
        if (turn.finalSeen) return;
        boolean isFinal = value.optBoolean("sentence_end");
        if (isFinal) turn.finalSeen = true;
        if (!isFinal || !shouldReview(original)) {
            emit(transcript(id, original, begin, end, isFinal, "", "qwen-audio-3.1-asr-flash-streaming"));
            return;
        }
        // The pending transcript is sent as incomplete, so the listener shows the text while the
        // review runs.
        emit(transcript(id, original, begin, end, false, "pending", "qwen-audio-3.1-asr-flash-streaming"));
        // The slice starts at the Turn's first begin_time, not the final's, so it covers the whole
        // sentence; a null slice means fallback.
        short[] samples = reviewing ? null : history.reviewSlice(turn.initialBegin, end);
        if (samples == null) {
            emit(transcript(id, original, begin, end, true, "fallback", "qwen-audio-3.1-asr-flash-streaming"));
            return;
        }
        if (samples.length > MAX_REVIEW_SAMPLES) {
            emit(transcript(id, original, begin, end, true, "fallback", "qwen-audio-3.1-asr-flash-streaming"));
            return;
        }
        // Packs samples as little-endian 16-bit PCM: 0x1234 becomes bytes 0x34 then 0x12.
        byte[] pcm = new byte[samples.length * 2];
        for (int index = 0; index < samples.length; index++) {
            pcm[index * 2] = (byte) samples[index];
            pcm[index * 2 + 1] = (byte) (samples[index] >> 8);
        }
        Arrays.fill(samples, (short) 0);
        // Set before the async work; applyReview clears it on the main thread.
        reviewing = true;
        if (personal != null) {
            personalCall = PERSONAL_REQUESTS.submit(() -> {
                String reviewed;
                try {
                    // A failing review keeps the original text; the stage is verified only when
                    // the result is non-null and differs from the original.
                    reviewed = personal.review(pcm, original);
                } catch (Exception e) {
                    reviewed = original;
                } finally {
                    Arrays.fill(pcm, (byte) 0);
                }
                String result = reviewed;
                main.post(() -> applyReview(id, original, begin, end, result,
                        result != null && !original.equals(result) ? "verified" : "fallback"));
            });
            return;
        }
        JSONObject request = new JSONObject()
                .put("sessionId", sessionId).put("utteranceId", String.valueOf(id))
                .put("text", original).put("pcmBase64", Base64.encodeToString(pcm, Base64.NO_WRAP));
        Arrays.fill(pcm, (byte) 0);
        Request body = request("/v1/asr/direct/recheck", request);
        reviewCall = http.newCall(body);
        reviewCall.enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException error) {
                main.post(() -> applyReview(id, original, begin, end, original, "fallback"));
            }

            @Override public void onResponse(Call call, Response response) {
                try (response) {
                    // A non-2xx reply goes to the catch, so the original text is emitted as
                    // fallback.
                    if (!response.isSuccessful()) throw new IOException("Review unavailable");
                    JSONObject fields = new JSONObject(response.peekBody(16_385).string());
                    String text = fields.getString("text");
                    // applyReview accepts only the stage value verified; any other stage keeps the
                    // original text.
                    String stage = fields.getJSONObject("verification").optString("stage");
                    main.post(() -> applyReview(id, original, begin, end, text, stage));
                } catch (Exception error) {
                    main.post(() -> applyReview(id, original, begin, end, original, "fallback"));
                }
            }
        });
    }

    // A final sentence is reviewed when it has a non-CJK letter above U+024F, no CJK letters, or only a short CJK run.
    private static boolean shouldReview(String text) {
        int cjk = 0;
        int letters = 0;
        // Walks code points, so a supplementary-plane ideograph counts as one letter. Examples:
        // two CJK letters give true (2 ≤ 4 and 2 ≤ 8), six give false, Cyrillic returns true at
        // once, and Latin-only text gives true through cjk == 0.
        for (int index = 0; index < text.length();) {
            int code = text.codePointAt(index);
            index += Character.charCount(code);
            if (!Character.isLetter(code)) continue;
            letters++;
            if (code >= 0x3400 && code <= 0x9fff || code >= 0xf900 && code <= 0xfaff || code >= 0x20000 && code <= 0x323af) cjk++;
            else if (code >= 0x0400 && code <= 0x052f || code > 0x024f) return true;
        }
        return cjk == 0 || cjk <= 4 && letters <= 8;
    }

    /**
     * Clears reviewing before emitting, so the following finishWhenDrained call can emit finished
     * if the task ended meanwhile.
     */
    private void applyReview(long id, String original, long begin, long end, String text, String stage) {
        if (closed) return;
        reviewing = false;
        // The reviewed text is used only when its stage is verified and it is non-empty and at
        // most 2,000 characters; otherwise the original is emitted under the streaming model.
        boolean verified = "verified".equals(stage) && text != null && !text.isEmpty() && text.length() <= 2_000;
        String result = verified ? text : original;
        try {
            emit(transcript(id, result, begin, end, true, verified ? stage : "fallback", verified ? "qwen-audio-3.1-asr-flash" : "qwen-audio-3.1-asr-flash-streaming"));
            finishWhenDrained();
        } catch (JSONException error) {
            fail("AOQ_INVALID_REVIEW", null);
        }
    }

    private static JSONObject transcript(long id, String text, long begin, long end, boolean complete, String stage, String model)
            throws JSONException {
        JSONObject output = new JSONObject()
                .put("type", "transcript").put("id", id).put("text", text)
                .put("beginMs", begin).put("endMs", end).put("complete", complete)
                .put("model", model);
        // An empty stage omits the verification object, which is how plain transcripts are sent.
        if (!stage.isEmpty()) output.put("verification", new JSONObject().put("stage", stage));
        return output;
    }

    private void finishWhenDrained() throws JSONException {
        // Emits finished only when the task has finished and no review is pending, so it follows
        // the last final transcript.
        if (taskFinished && !reviewing) emit(new JSONObject().put("type", "finished"));
    }

    private void emit(JSONObject message) {
        // Calls the listener synchronously with this socket as the source.
        listener.onMessage(this, message.toString());
    }

    /**
     * Closes before onFailure, so the listener sees a closed socket; a later fail only closes its
     * response.
     */
    private void fail(String reason, Response response) {
        if (closed) {
            if (response != null) response.close();
            return;
        }
        close(1_000, null);
        listener.onFailure(this, new IOException(reason), response);
    }

    /**
     * Idempotent: only the first call releases resources and returns true; the code and reason are
     * ignored.
     */
    @Override public boolean close(int code, String reason) {
        if (closed) return false;
        closed = true;
        // Drops every pending post on the main handler, including the expiry timers and results
        // already queued. A rejected mint is posted through a handler of its own, so it still runs
        // and closes its response. Work that finishes after this sees closed.
        main.removeCallbacksAndMessages(null);
        if (mintCall != null) mintCall.cancel();
        if (reviewCall != null) reviewCall.cancel();
        if (personalCall != null) personalCall.cancel(true);
        // Only the owning instance destroys the static engine, so a socket refused with
        // AOQ_ENGINE_BUSY leaves the owner's engine running.
        if (engineOwner == this) {
            engineOwner = null;
            try { if (engine != null) AoqClientEngine.destroy(); }
            catch (RuntimeException | LinkageError ignored) {}
        }
        engine = null;
        turns.clear();
        return true;
    }

    /**
     * Same as close(): there is no separate abrupt path.
     */
    @Override public void cancel() { close(1_000, null); }

    /**
     * Keeps the first begin_time seen for a sentence and whether its final has been handled.
     */
    private static final class Turn {
        final long initialBegin;
        boolean finalSeen;

        Turn(long initialBegin) { this.initialBegin = initialBegin; }
    }
}
