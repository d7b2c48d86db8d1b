/*
 * Runs one shared translation room from the UI dispatch thread: create posts to the rooms
 * endpoint, connect opens the room socket and authenticates with the member token, and receive
 * turns each JSON event into Listener calls. Session fields change inside ui.run or ui.later
 * callbacks, and each delayed or network callback captures generation, audioEpoch, reconnectTicket
 * or heartbeatTicket and does nothing once that counter has moved on. Speech goes through a
 * CaptureTask: the microphone thread queues 1280-byte frames of 16 kHz mono 16-bit audio (40 ms
 * each), audio_ready triggers a prebuffer burst, and a paced pump then sends one frame per 40 ms
 * until audio_stop and audio_stopped close the utterance. History pages and member removal are
 * separate HTTP calls tracked in operations and dropped when the room changes.
 */
package com.shop.fasttranslate;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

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
import org.json.JSONObject;

/**
 * Client for a shared translation room: room creation, the room socket, the microphone uplink,
 * history paging and member removal.
 */
public final class RoomSessionClient implements AutoCloseable {
    /**
     * Content type of every JSON POST this client sends: create, leave or close, history and kick.
     */
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private final CloudEndpointConfig config;
    private final Listener listener;
    private final Dispatch ui;
    private final Call.Factory calls;
    private final SocketFactory sockets;
    private final CaptureFactory captures;
    private final Clock clock;
    /**
     * Single daemon thread that runs each CaptureTask's blocking read loop, so a new task's loop
     * queues behind a previous one that is still releasing its recorder.
     */
    private final ExecutorService microphone =
            Executors.newSingleThreadExecutor(job -> {
                Thread thread = new Thread(job, "room-microphone");
                thread.setDaemon(true);
                return thread;
            });
    /**
     * Runs Capture.stop() off the UI thread when stopCapture ends a task. The native release stays
     * on the microphone thread, so the two never race on release.
     */
    private final ExecutorService cleanup =
            Executors.newSingleThreadExecutor(job -> {
                Thread thread = new Thread(job, "room-input-cleanup");
                thread.setDaemon(true);
                return thread;
            });
    /**
     * Deduplicates utterances from room_state snapshots and live events. It is cleared when the
     * room ends, so a new room starts with an empty transcript.
     */
    private final RoomTranscriptStore transcript = new RoomTranscriptStore();

    /**
     * Non-null from a successful create until end. Volatile because getRoom and isActive may be
     * read off the UI thread.
     */
    private volatile Room room;
    private volatile WebSocket socket;
    private volatile CaptureTask input;
    private volatile boolean closed;
    /**
     * Incremented by create and by end. Callbacks capture it as owner, and current(owner) rejects
     * them once it differs, so late answers for an ended room are dropped.
     */
    private volatile long generation;
    /**
     * Incremented by every startAudio and by each uplink teardown (disconnect, going to
     * background, end). taskCurrent and the drain and renewal timers compare against it to spot
     * stale audio work.
     */
    private long audioEpoch;
    /**
     * In-flight create call. It blocks a second create and is matched by identity in the
     * callbacks, so an answer to a cancelled call is ignored.
     */
    private Call creating;
    /**
     * History and kick calls in flight. loadHistory and kick refuse new ones once two are pending,
     * and end cancels every one.
     */
    private final HashSet<Call> operations = new HashSet<>();
    /**
     * Foreground flag. While false, connect, reconnect and heartbeat do nothing, and
     * setHostActive(false) closes the socket.
     */
    private boolean hostActive = true;
    private boolean authenticated;
    /**
     * True while the user wants to capture. startAudio sets it; stopping, errors, disconnects and
     * audio_stopped clear it.
     */
    private boolean wanted;
    /**
     * True from sending audio_start until audio_ready arrives or the attempt is torn down.
     */
    private boolean awaitingReady;
    /**
     * True while a stopped utterance waits for audio_stop to go out and for the server's
     * audio_stopped. Cleared by audio_stopped, disconnects, backgrounding and end.
     */
    private boolean draining;
    /**
     * Keeps audio_stop to one message per startAudio. sendAudioStop sets it and startAudio clears
     * it.
     */
    private boolean stopSent;
    /**
     * Starts true and is set false by startAudio. The first audio_stopped sets it back, so
     * repeated audio_stopped events are ignored.
     */
    private boolean audioStoppedAcknowledged = true;
    /**
     * Set by a ROOM_AUDIO_LIMIT error and cleared only by end, so startAudio refuses speech for
     * the rest of that room.
     */
    private boolean roomAudioUnavailable;
    /**
     * Set when a non-fatal SESSION_LIMIT error interrupts active speech and a renewal is allowed.
     * The following audio_stopped then delays its ready report.
     */
    private boolean renewingBoundary;
    /**
     * True while the 650 ms renewal delay is running, so the microphone release callback does not
     * report ready early.
     */
    private boolean renewalReadyPending;
    /**
     * Counts SESSION_LIMIT renewals. A renewal is taken only while it is below 4.
     */
    private int renewCount;
    /**
     * Exponent for the reconnect backoff. Set to 0 on successful authentication and on manual
     * reconnect; a disconnect shows its message only when it is 0.
     */
    private int reconnectAttempt;
    /**
     * Each scheduled reconnect captures the value it creates. Any later increment (authentication,
     * manual reconnect, host change, end) makes that timer do nothing.
     */
    private long reconnectTicket;
    /**
     * Identifies the live heartbeat loop. Incrementing it stops any loop that captured an older
     * value.
     */
    private long heartbeatTicket;
    /**
     * Monotonic time of authentication or of the last pong. The heartbeat disconnects once 45 s
     * pass without one.
     */
    private long lastPongAt;

    /**
     * Injection constructor. Every collaborator except sockets is required. When sockets is null,
     * calls must be an OkHttpClient, because its newWebSocket is used to open room sockets.
     */
    RoomSessionClient(
            CloudEndpointConfig config,
            Listener listener,
            Dispatch ui,
            Call.Factory calls,
            SocketFactory sockets,
            CaptureFactory captures,
            Clock clock) {
        if (config == null || listener == null || ui == null || calls == null
                || captures == null || clock == null) {
            throw new IllegalArgumentException("Missing room collaborator");
        }
        this.config = config;
        this.listener = listener;
        this.ui = ui;
        this.calls = calls;
        this.captures = captures;
        this.clock = clock;
        this.sockets = sockets == null ? ((OkHttpClient) calls)::newWebSocket : sockets;
    }

    /**
     * Production wiring: main-looper dispatch, the default OkHttp client (which also opens
     * sockets) and the real microphone.
     */
    public RoomSessionClient(CloudEndpointConfig config, Listener listener) {
        this(config, listener, mainDispatch(), defaultClient(), null,
                AndroidCapture::new);
    }

    /**
     * Uses System.nanoTime converted to milliseconds, so pacing and timeouts do not move with
     * wall-clock changes.
     */
    RoomSessionClient(
            CloudEndpointConfig config,
            Listener listener,
            Dispatch ui,
            Call.Factory calls,
            SocketFactory sockets,
            CaptureFactory captures) {
        this(config, listener, ui, calls, sockets, captures,
                () -> System.nanoTime() / 1_000_000L);
    }

    /**
     * The read timeout of 0 keeps an idle room socket open. Liveness comes from OkHttp's 15 s ping
     * and the app-level heartbeat. Redirects and silent retries are off, so a request goes only to
     * the configured host and only once.
     */
    private static OkHttpClient defaultClient() {
        return new OkHttpClient.Builder()
                .connectTimeout(8, TimeUnit.SECONDS)
                .callTimeout(12, TimeUnit.SECONDS)
                .readTimeout(0, TimeUnit.MILLISECONDS)
                .writeTimeout(5, TimeUnit.SECONDS)
                .pingInterval(15, TimeUnit.SECONDS)
                .followRedirects(false)
                .followSslRedirects(false)
                .retryOnConnectionFailure(false)
                .build();
    }

    /**
     * run executes inline when already on the main thread, and posts otherwise. later always posts
     * with a delay, so timers never run synchronously.
     */
    private static Dispatch mainDispatch() {
        Handler handler = new Handler(Looper.getMainLooper());
        return new Dispatch() {
            @Override
            public void run(Runnable task) {
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    task.run();
                } else {
                    handler.post(task);
                }
            }

            @Override
            public void later(Runnable task, long delayMillis) {
                handler.postDelayed(task, delayMillis);
            }
        };
    }

    /**
     * Creates a room without an owner identity.
     */
    public void create(String name, String readingLanguage) {
        create(name, readingLanguage, null);
    }

    /**
     * Builds and enqueues the create request on the UI thread. The result comes back through
     * Listener.onRoom, onState and onIssue. Any exception while building the request is reported
     * through the catch at the end with state idle.
     */
    public void create(String name, String readingLanguage, String ownerKey) {
        ui.run(() -> {
            if (closed || room != null || creating != null) {
                // A second tap is ignored while a room exists or is being created.
                return;
            }
            if (!"zh".equals(readingLanguage) && !"ru".equals(readingLanguage)) {
                issue("INVALID_READING_LANGUAGE", "请选择中文或俄文阅读");
                return;
            }
            // Captured as owner. A later end or create raises generation, so this attempt's
            // callbacks return early.
            long owner = ++generation;
            try {
                // A blank or null name falls back to the default display name; anything else is
                // trimmed and passed through RoomTranscriptStore.text with a 24 limit.
                String displayName = name == null || name.trim().isEmpty()
                        ? "发起人"
                        : RoomTranscriptStore.text(name.trim(), 24);
                JSONObject body = new JSONObject()
                        .put("name", displayName)
                        .put("readingLanguage", readingLanguage);
                if (ownerKey != null) {
                    // An owner key must be exactly 43 characters from A-Z, a-z, 0-9, underscore
                    // and hyphen, and must differ from the service token. It is only ever placed
                    // in the request body.
                    if (!ownerKey.matches("[A-Za-z0-9_-]{43}")
                            || ownerKey.equals(config.token)) {
                        throw new IllegalArgumentException("owner identity");
                    }
                    body.put("ownerKey", ownerKey);
                }
                Request request = new Request.Builder()
                        .url(config.baseUrl + "/v1/rooms")
                        .header("Authorization", "Bearer " + config.token)
                        .post(RequestBody.create(body.toString(), JSON))
                        .build();
                Call call = calls.newCall(request);
                // Assigned before enqueue, so a second tap is ignored and the callbacks can check
                // that they belong to this call.
                creating = call;
                listener.onState("creating");
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call failed, IOException error) {
                        ui.run(() -> {
                            // Drops failures for an ended room or a superseded call, so they
                            // cannot reset state that belongs to a newer attempt.
                            if (!current(owner) || creating != failed) {
                                return;
                            }
                            creating = null;
                            listener.onState("idle");
                            issue("CREATE_NETWORK_FAILED", "房间创建失败，请检查网络后重试");
                        });
                    }

                    @Override
                    public void onResponse(Call answered, Response response) {
                        Room created = null;
                        String createError = "房间创建失败，请稍后再试";
                        String code = "CREATE_RESPONSE_INVALID";
                        // Try-with-resources closes the response on success, HTTP error and parse
                        // failure alike.
                        try (Response responded = response) {
                            if (!responded.isSuccessful()) {
                                createError = statusMessage(responded.code());
                                code = "HTTP_" + responded.code();
                                // A 503 is checked for a store-unavailable code, given either as
                                // {"error":{"code":...}} or as {"error":"..."}. Any other 503
                                // keeps the generic mapping from statusMessage.
                                if (responded.code() == 503) {
                                    try {
                                        Object serverError = new JSONObject(readBody(responded))
                                                .opt("error");
                                        String serverCode = serverError instanceof JSONObject
                                                ? ((JSONObject) serverError).optString("code")
                                                : serverError instanceof String
                                                ? (String) serverError
                                                : "";
                                        if ("ROOM_STORE_UNAVAILABLE".equals(serverCode)) {
                                            createError = "固定房间的长期存储尚未启用，请先完成后台配置";
                                            code = serverCode;
                                        }
                                    } catch (Exception ignoredBody) {
                                        // A non-JSON gateway error still gets the generic failure.
                                    }
                                }
                            } else {
                                // Room validates the whole payload. Any failure lands in the
                                // catch, which keeps code CREATE_RESPONSE_INVALID and switches to
                                // the malformed-response message.
                                Room parsed = new Room(new JSONObject(readBody(responded)), config);
                                // Rejects the room if the invitation link echoes the owner key,
                                // because the link is meant to be shared.
                                if (ownerKey != null && parsed.inviteUrl.contains(ownerKey)) {
                                    throw new IllegalArgumentException("owner identity in invitation");
                                }
                                created = parsed;
                            }
                        } catch (Exception error) {
                            createError = "房间服务返回异常，请稍后再试";
                        }
                        // Copied into effectively final locals so the UI lambda can capture them.
                        Room result = created;
                        String errorCode = code;
                        String errorMessage = createError;
                        ui.run(() -> {
                            if (!current(owner) || creating != answered) {
                                return;
                            }
                            creating = null;
                            if (result == null) {
                                listener.onState("idle");
                                issue(errorCode, errorMessage);
                                return;
                            }
                            // The room is published before connecting. If the app is in the
                            // background, the socket opens later through setHostActive(true).
                            room = result;
                            reconnectAttempt = 0;
                            listener.onRoom(result);
                            if (hostActive) {
                                connect(owner);
                            }
                        });
                    }
                });
            } catch (Exception error) {
                // Reached when building the request throws, for example from the name check, an
                // invalid owner key or JSON errors.
                creating = null;
                listener.onState("idle");
                issue("INVALID_NAME", "名字请控制在24个字以内");
            }
        });
    }

    public Room getRoom() {
        return room;
    }

    /**
     * True from a successful create until end or close.
     */
    public boolean isActive() {
        return !closed && room != null;
    }

    /**
     * True only after room_state authenticated the current socket, not merely when the socket
     * opened.
     */
    public boolean isConnected() {
        return !closed && authenticated && socket != null;
    }

    /**
     * True when there is no capture task or its recorder was released. startAudio needs this
     * before opening the microphone again.
     */
    public boolean isCaptureReleased() {
        CaptureTask task = input;
        return task == null || task.released;
    }

    /**
     * Also true while audio_start is still pending after the user already stopped, because the
     * server may still open and then close the uplink.
     */
    public boolean isInputDraining() {
        return draining || (awaitingReady && !wanted);
    }

    /**
     * True while speech is wanted and either audio_ready is pending or the recorder is still held.
     */
    public boolean isAudioStartingOrCapturing() {
        return wanted && (awaitingReady || input != null && !input.released);
    }

    /**
     * Manual reconnect, ignored while authenticated. Incrementing reconnectTicket voids any
     * pending backoff timer, and the reset attempt makes the backoff restart at 750 ms and shows
     * the next failure message. Nulling socket before cancel makes the old socket's callbacks fail
     * socketCurrent.
     */
    public void reconnect() {
        ui.run(() -> {
            if (closed || room == null || !hostActive || authenticated) {
                return;
            }
            reconnectTicket++;
            reconnectAttempt = 0;
            WebSocket old = socket;
            socket = null;
            if (old != null) {
                old.cancel();
            }
            connect(generation);
        });
    }

    /**
     * Going inactive tears down audio, stops the heartbeat and closes the socket with code 1000.
     * Because socket is nulled first, the close callback fails socketCurrent and schedules no
     * reconnect. Going active opens a fresh socket with a reset backoff when a room exists.
     */
    public void setHostActive(boolean active) {
        ui.run(() -> {
            if (closed || hostActive == active) {
                return;
            }
            hostActive = active;
            reconnectTicket++;
            if (!active) {
                heartbeatTicket++;
                cancelUplink(input);
                audioEpoch++;
                wanted = false;
                awaitingReady = false;
                draining = false;
                renewingBoundary = false;
                stopCapture();
                WebSocket old = socket;
                socket = null;
                authenticated = false;
                if (old != null) {
                    old.close(1000, "background");
                }
                if (room != null) {
                    listener.onState("paused");
                }
            } else if (room != null && socket == null) {
                reconnectAttempt = 0;
                connect(generation);
            }
        });
    }

    /**
     * Opens at most one socket: it returns while socket is set. The socket counts as connected
     * only after room_state; until then authenticated stays false and a 10 s timer disconnects it.
     */
    private void connect(long owner) {
        if (!current(owner) || room == null || !hostActive || socket != null) {
            return;
        }
        authenticated = false;
        listener.onState("connecting");
        socket = sockets.open(new Request.Builder().url(room.wsUrl).build(), new WebSocketListener() {
            @Override
            public void onOpen(WebSocket opened, Response response) {
                // Authenticates by sending the member token as the first message. A socket that
                // opens after being superseded is cancelled instead.
                ui.run(() -> {
                    if (!socketCurrent(owner, opened)) {
                        opened.cancel();
                        return;
                    }
                    try {
                        opened.send(new JSONObject()
                                .put("type", "auth")
                                .put("token", room.memberToken)
                                .toString());
                    } catch (Exception error) {
                        disconnected(owner, opened, "房间连接失败，请重新连接");
                    }
                });
            }

            @Override
            public void onMessage(WebSocket connected, String text) {
                ui.run(() -> receive(owner, connected, text));
            }

            // Binary frames from the server are not accepted and are handled as a disconnect.
            @Override
            public void onMessage(WebSocket ignored, ByteString bytes) {
                ui.run(() -> disconnected(owner, ignored, "房间返回格式异常"));
            }

            @Override
            public void onFailure(WebSocket failed, Throwable error, Response response) {
                ui.run(() -> disconnected(owner, failed, "房间连接已断开，点邀请按钮可重新连接"));
            }

            @Override
            public void onClosed(WebSocket closedSocket, int code, String reason) {
                ui.run(() -> disconnected(owner, closedSocket, "房间连接已断开"));
            }
        });
        // The timeout compares against this exact socket, so a later reconnect's socket is not
        // closed by an earlier attempt's timer.
        WebSocket attempt = socket;
        ui.later(() -> {
            if (socketCurrent(owner, attempt) && !authenticated) {
                disconnected(owner, attempt, "房间连接超时，请重新连接");
            }
        }, 10000);
    }

    /**
     * False after close or once generation moved past owner.
     */
    private boolean current(long owner) {
        return !closed && generation == owner;
    }

    /**
     * Also requires that expected is still the live socket, so events from a replaced socket are
     * ignored.
     */
    private boolean socketCurrent(long owner, WebSocket expected) {
        return current(owner) && socket == expected;
    }

    /**
     * Handles one server event on the UI thread. Any exception, from JSON parsing or from a
     * validation throw, disconnects the socket through the catch at the end, which may schedule a
     * reconnect.
     */
    private void receive(long owner, WebSocket expected, String text) {
        if (!socketCurrent(owner, expected)) {
            return;
        }
        // Texts over 96,000 characters are refused before parsing.
        if (text == null || text.length() > 96_000) {
            disconnected(owner, expected, "房间消息过长，请重新连接");
            return;
        }
        try {
            JSONObject message = new JSONObject(text);
            String type = message.optString("type");
            // room_state must name this room and this participant. It marks the socket
            // authenticated and cancels any pending reconnect. Later snapshots refresh
            // participants, transcript and history flags without reporting ready again.
            if (type.equals("room_state")) {
                if (!room.id.equals(message.optString("roomId"))
                        || !room.participantId.equals(message.optString("selfId"))) {
                    throw new IllegalArgumentException();
                }
                boolean firstAuthentication = !authenticated;
                authenticated = true;
                reconnectAttempt = 0;
                reconnectTicket++;
                // maxMembers is optional here, but when present it must equal the value fixed at
                // creation.
                if (message.has("maxMembers")
                        && message.optInt("maxMembers", -1) != room.maxMembers) {
                    throw new IllegalArgumentException("members");
                }
                JSONArray participants = message.optJSONArray("participants");
                if (participants != null) {
                    listener.onParticipants(validateParticipants(participants));
                }
                // At most 60 snapshot utterances; each goes through offer, so entries already in
                // the transcript are not reported twice.
                JSONArray entries = message.optJSONArray("utterances");
                if (entries != null) {
                    if (entries.length() > 60) {
                        throw new IllegalArgumentException();
                    }
                    for (int index = 0; index < entries.length(); index++) {
                        offer(entries.getJSONObject(index));
                    }
                }
                // Prefers historyHasMore and nextBeforeSequence, falling back to historyTruncated
                // and retainedFromSequence, then to false and 0.
                listener.onHistoryAvailability(
                        message.optBoolean("historyHasMore",
                                message.optBoolean("historyTruncated", false)),
                        message.optLong("nextBeforeSequence",
                                message.optLong("retainedFromSequence", 0)));
                // The heartbeat starts only on the first authentication of this socket, with
                // lastPongAt counted from now.
                if (firstAuthentication) {
                    lastPongAt = clock.millis();
                    startHeartbeat(owner, expected);
                    diagnostic("authenticated", "OK", participants == null
                            ? 0 : participants.length());
                    listener.onState("ready");
                }
            } else if (!authenticated) {
                throw new IllegalArgumentException();
            } else if (type.equals("pong")) {
                lastPongAt = clock.millis();
            } else if (type.equals("utterance")) {
                JSONObject entry = message.optJSONObject("utterance");
                // Accepts an utterance either wrapped under "utterance" or given as the message
                // itself.
                offer(entry == null ? message : message.getJSONObject("utterance"));
            } else if (type.equals("participants")) {
                JSONArray participants = message.optJSONArray("participants");
                if (participants == null) {
                    throw new IllegalArgumentException("participants");
                }
                listener.onParticipants(validateParticipants(participants));
            } else if (type.equals("member_removed")) {
                // Only removal of this participant ends the room. Notifying the server is skipped
                // because membership is already gone.
                if (room.participantId.equals(message.optString("participantId"))) {
                    end(false, "你已被移出房间");
                }
            } else if (type.equals("audio_ready")) {
                // The format must match the capture exactly: 16000 Hz, one channel and 40 ms
                // frames, which is 640 samples or 1280 bytes per frame.
                if (message.optInt("sampleRate") != 16000
                        || message.optInt("channels") != 1
                        || message.optInt("frameMs") != 40) {
                    throw new IllegalArgumentException();
                }
                CaptureTask task = input;
                // The expected reply to audio_start. If the task was cancelled meanwhile, the
                // server uplink is stopped right away; otherwise buffered onset frames start
                // flowing.
                if (awaitingReady) {
                    awaitingReady = false;
                    if (task == null || task.canceled) {
                        sendAudioStop();
                        return;
                    }
                    readyUplink(task);
                    if (wanted && task.started && !task.canceled) {
                        listener.onState("listening");
                    }
                } else if (task == null || !task.ready) {
                    if (draining || !wanted) {
                        sendAudioStop();
                    } else {
                        throw new IllegalArgumentException();
                    }
                }
            } else if (type.equals("audio_stopped")) {
                // Only the first audio_stopped after a startAudio counts, because startAudio
                // clears the flag.
                if (audioStoppedAcknowledged) {
                    return;
                }
                audioStoppedAcknowledged = true;
                boolean immediateRenewal = renewingBoundary;
                renewingBoundary = false;
                wanted = false;
                awaitingReady = false;
                draining = false;
                cancelUplink(input);
                stopCapture();
                // Server confirmation is the uplink boundary; microphone release retains its own drain.
                if (input != null && input.released) {
                    input = null;
                }
                // At a renewal boundary, ready is reported 650 ms later, and only if no new
                // utterance started (audioEpoch unchanged and wanted still false).
                if (immediateRenewal) {
                    renewalReadyPending = true;
                    long boundaryEpoch = audioEpoch;
                    // Report ready only after a short delay at a renewal boundary.
                    ui.later(() -> {
                        if (current(owner) && audioEpoch == boundaryEpoch
                                && !wanted) {
                            renewalReadyPending = false;
                            listener.onState(isCaptureReleased()
                                    ? "ready" : "releasing");
                        }
                    }, 650);
                } else {
                    listener.onState(isCaptureReleased() ? "ready" : "releasing");
                }
            } else if (type.equals("room_closed")) {
                diagnostic("server_closed", message.optString("reason")
                        .toUpperCase(Locale.ROOT), -1);
                end(false, "房间已结束");
            } else if (type.equals("error")) {
                String errorCode = message.optString("code");
                boolean fatal = message.optBoolean("fatal");
                // Errors counted as non-fatal only show a message and leave audio running.
                // RATE_LIMIT belongs to them only when no audio_start is pending, so it still ends
                // a start that is waiting for audio_ready.
                boolean nonFatal = (errorCode.equals("BAD_CONTROL")
                        || (errorCode.equals("RATE_LIMIT") && !awaitingReady)
                        || errorCode.equals("LANGUAGE_UNCERTAIN")
                        || errorCode.startsWith("TRANSLATION_"))
                        && !fatal;
                if (nonFatal) {
                    issue(errorCode, safeMessage(message.optString("message")));
                    return;
                }
                // Speech counts as active if wanted, starting, or still holding the recorder; only
                // then is there an uplink to drain.
                boolean wasActive = wanted || awaitingReady
                        || (input != null && !input.released);
                // Example: a non-fatal SESSION_LIMIT during speech with renewCount 3 gives a
                // renewal (renewCount becomes 4, state draining). The next one is not a renewal
                // and reports paused.
                boolean immediateRenewal = !fatal && wasActive
                        && errorCode.equals("SESSION_LIMIT") && renewCount < 4;
                // Once set, this flag stays until the room ends, so startAudio refuses audio for
                // the rest of this room.
                if (errorCode.equals("ROOM_AUDIO_LIMIT")) {
                    roomAudioUnavailable = true;
                }
                wanted = false;
                awaitingReady = false;
                // Draining is entered only with an active uplink, so maybeStopUplink can send
                // audio_stop and the 45 s drain timer can fire.
                draining = wasActive;
                renewingBoundary = immediateRenewal;
                cancelUplink(input);
                stopCapture();
                if (wasActive) {
                    maybeStopUplink(input);
                    scheduleDrainTimeout(owner);
                }
                if (immediateRenewal) { renewCount++; listener.onState("draining"); }
                else listener.onState("paused");
                issue(errorCode, safeMessage(message.optString("message")));
                // A fatal error ends the room locally after the message, without notifying the
                // server.
                if (message.optBoolean("fatal")) {
                    end(false, "房间暂不可用");
                }
            }
        } catch (Exception error) {
            disconnected(owner, expected, "房间消息格式异常，请重新连接");
        }
    }

    /**
     * Returns the same array after checking it: no more entries than maxMembers, every entry an
     * object, ids unique after RoomTranscriptStore.identifier, names accepted by
     * RoomTranscriptStore.text with a 40 limit (the result is unused), language zh or ru, and
     * owner and connected given as JSON booleans. Any failure throws into receive's catch.
     */
    private JSONArray validateParticipants(JSONArray participants) {
        if (room == null || participants.length() > room.maxMembers) {
            throw new IllegalArgumentException("participants");
        }
        HashSet<String> identifiers = new HashSet<>();
        for (int i = 0; i < participants.length(); i++) {
            JSONObject participant = participants.optJSONObject(i);
            if (participant == null) {
                throw new IllegalArgumentException("participant");
            }
            String identifier = RoomTranscriptStore.identifier(participant.optString("id", ""));
            if (!identifiers.add(identifier)) {
                throw new IllegalArgumentException("duplicate participant");
            }
            RoomTranscriptStore.text(participant.optString("name", ""), 40);
            String language = participant.optString("readingLanguage");
            if (!"zh".equals(language) && !"ru".equals(language)) {
                throw new IllegalArgumentException("participant language");
            }
            if (!(participant.opt("owner") instanceof Boolean)
                    || !(participant.opt("connected") instanceof Boolean)) {
                throw new IllegalArgumentException("participant flags");
            }
        }
        return participants;
    }

    /**
     * Passes only constrained values to onDiagnostic. Event must be 1–40 lowercase letters or
     * underscores (else "client"), code 1–64 uppercase letters, digits or underscores (else
     * "UNKNOWN"), and counts outside 0–64 become -1. Example: ("authenticated", "OK", 70) is sent
     * as count -1.
     */
    private void diagnostic(String event, String code, int count) {
        String safeEvent = event != null && event.matches("[a-z_]{1,40}") ? event : "client";
        String safeCode = code != null && code.matches("[A-Z0-9_]{1,64}") ? code : "UNKNOWN";
        listener.onDiagnostic(safeEvent, safeCode,
                count < 0 || count > 64 ? -1 : count);
    }

    /**
     * Logs the code as an "issue" diagnostic, then shows the message.
     */
    private void issue(String code, String message) {
        diagnostic("issue", code, -1);
        listener.onIssue(message);
    }

    /**
     * Parse errors propagate to receive and disconnect. The listener hears only utterances the
     * transcript accepted.
     */
    private void offer(JSONObject raw) {
        RoomTranscriptStore.Utterance utterance = RoomTranscriptStore.Utterance.parse(raw);
        if (transcript.offer(utterance)) {
            listener.onUtterance(utterance);
        }
    }

    /**
     * Starts one utterance. The microphone opens before audio_start is sent, so speech before
     * audio_ready is buffered, up to 40 frames or 1.6 s. The new task is bound to the current
     * generation, a new audioEpoch and this socket, and any of them changing stales it. If
     * audio_ready does not arrive within 12 s, the attempt fails.
     */
    public void startAudio() {
        ui.run(() -> {
            if (closed || room == null || !authenticated || socket == null) {
                issue("ROOM_NOT_CONNECTED", "请先连接房间");
                return;
            }
            if (roomAudioUnavailable) {
                listener.onState("paused");
                issue("ROOM_AUDIO_LIMIT",
                        "本房间语音次数已用完，仍可打字交流，请结束后重新邀请");
                return;
            }
            if (wanted) {
                return;
            }
            // A new utterance waits until the previous one drained and its recorder was released,
            // so two capture tasks never overlap on the microphone.
            if (draining || !isCaptureReleased()) {
                issue("AUDIO_DRAINING", "正在完成上一句，请稍候");
                return;
            }
            cancelUplink(input);
            input = null;
            renewingBoundary = false;
            renewalReadyPending = false;
            // Cleared so this utterance's audio_stopped is processed.
            audioStoppedAcknowledged = false;
            wanted = true;
            awaitingReady = true;
            stopSent = false;
            long owner = generation;
            long generationEpoch = ++audioEpoch;
            WebSocket audioSocket = socket;
            CaptureTask task = new CaptureTask(owner, generationEpoch, audioSocket);
            input = task;
            listener.onState("audio_connecting");
            startCapture(task);
            send("audio_start");
            ui.later(() -> {
                if (taskCurrent(task) && awaitingReady) {
                    failUplink(task, "AUDIO_START_TIMEOUT", "语音连接超时，本句已停止，请重试");
                }
            }, 12000);
        });
    }

    /**
     * Stops the microphone at once; the server is then drained. audio_stop goes out through
     * maybeStopUplink only when the queue is empty and the recorder released, so trailing frames
     * are still sent. Without a connected socket, nothing is drained.
     */
    public void stopAudio() {
        ui.run(() -> {
            if (closed) return;
            renewingBoundary = false;
            boolean active = wanted || awaitingReady || input != null
                    && !input.released;
            wanted = false;
            stopCapture();
            if (active && authenticated && socket != null) {
                draining = true;
                listener.onState("draining");
                maybeStopUplink(input);
                scheduleDrainTimeout(generation);
            }
        });
    }
    /**
     * After 45 s, a drain still waiting in the same audio epoch drops the socket, which also
     * starts a reconnect for persistent rooms.
     */
    private void scheduleDrainTimeout(long owner) {
        long epoch = audioEpoch;
        ui.later(() -> {
            if (current(owner) && audioEpoch == epoch
                    && draining && socket != null) {
                disconnected(owner, socket, "这句等待完成超时，请重新连接房间");
            }
        }, 45_000);
    }
    /**
     * Sends audio_stop only once for each startAudio.
     */
    private void sendAudioStop() {
        if (!stopSent) { stopSent = true; send("audio_stop"); }
    }

    /**
     * Returns false when not connected, for blank text, over 160 code points, or when the socket
     * refuses the message. The trimmed text is sent; the caller learns only whether it was queued.
     */
    public boolean sendText(String text) {
        if (closed || room == null || !authenticated || socket == null
                || text == null || text.trim().isEmpty()
                || text.codePointCount(0, text.length()) > 160) {
            return false;
        }
        try {
            return socket.send(new JSONObject().put("type", "text")
                    .put("text", text.trim()).toString());
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Current means it is the live input, belongs to the current audioEpoch, and its socket and
     * generation are still live.
     */
    private boolean taskCurrent(CaptureTask task) {
        return task != null && input == task && task.epoch == audioEpoch
                && socketCurrent(task.owner, task.socket);
    }

    /**
     * Zeroes each queued frame before dropping it, so no speech stays in memory.
     */
    private static void clearFrames(CaptureTask task) {
        byte[] frame;
        while ((frame = task.frames.pollFirst()) != null) {
            Arrays.fill(frame, (byte) 0);
        }
    }

    /**
     * Runs under the task lock, so the microphone thread's offerFrame sees canceled and enqueues
     * nothing after this.
     */
    private void cancelUplink(CaptureTask task) {
        if (task == null) {
            return;
        }
        synchronized (task) {
            task.canceled = true;
            task.ready = false;
            task.pumpScheduled = false;
            clearFrames(task);
        }
    }

    /**
     * Called on the microphone thread. The frame is copied because the read buffer is reused for
     * the next frame. Example: a 41st frame waiting before audio_ready (40 already queued, 1.6 s)
     * cancels the task, stops capture and reports ONSET_BUFFER_FULL on the UI thread. A false
     * result ends the read loop.
     */
    private boolean offerFrame(CaptureTask task, byte[] pcm) {
        boolean queueFull = false;
        synchronized (task) {
            if (task.canceled || !taskCurrent(task)) {
                return false;
            }
            if (task.frames.size() >= 40) {
                // The onset buffer is bounded; overflowing it stops this utterance.
                task.canceled = true;
                task.stop.set(true);
                clearFrames(task);
                queueFull = true;
            } else {
                task.frames.addLast(Arrays.copyOf(pcm, 1280));
            }
        }
        if (queueFull) {
            ui.run(() -> {
                if (taskCurrent(task)) {
                    failUplink(task, "ONSET_BUFFER_FULL", "连接尚未准备好，本句已停止，请重新说");
                }
            });
            return false;
        }
        requestPump(task);
        return true;
    }

    /**
     * Schedules at most one pump at a time, and only after readyUplink, with frames waiting.
     * Example: nextSendAt 1040 and now 1010 give a 30 ms delay; an overdue deadline gives 0.
     */
    private void requestPump(CaptureTask task) {
        long delay;
        synchronized (task) {
            if (task.canceled || !task.ready || task.pumpScheduled || task.frames.isEmpty()) {
                return;
            }
            task.pumpScheduled = true;
            delay = Math.max(0, task.nextSendAt - clock.millis());
        }
        ui.later(() -> pumpFrame(task), delay);
    }

    /**
     * Runs on the UI thread. It fails the utterance once OkHttp has more than 64,000 bytes queued,
     * about 50 frames or 2 s of audio, instead of letting latency grow. The frame is zeroed
     * whether or not it was sent.
     */
    private boolean sendFrame(CaptureTask task, byte[] pcm) {
        boolean delivered = false;
        try {
            if (!taskCurrent(task) || task.canceled) {
                return false;
            }
            if (task.socket.queueSize() <= 64_000 && task.socket.send(ByteString.of(pcm))) {
                delivered = true;
            } else {
                failUplink(task, "AUDIO_UPLINK_FAILED", "网络较慢，本句已停止，请重试");
            }
        } catch (RuntimeException error) {
            failUplink(task, "AUDIO_UPLINK_FAILED", "网络较慢，本句已停止，请重试");
        } finally {
            Arrays.fill(pcm, (byte) 0);
        }
        return delivered;
    }

    /**
     * Holding pumpScheduled true during the burst stops offerFrame from scheduling a pump in
     * parallel. Example: 30 queued frames give prebufferMs 1200; 25 frames (1 s) go at once and
     * the remaining 5 follow at 40 ms intervals. A failed send inside sendFrame already reported
     * the failure, so the loop just returns.
     */
    private void readyUplink(CaptureTask task) throws Exception {
        final int buffered;
        synchronized (task) {
            if (task.canceled || task.ready || !taskCurrent(task)) {
                return;
            }
            task.ready = true;
            task.pumpScheduled = true;
            buffered = task.frames.size();
        }
        if (!task.socket.send(new JSONObject()
                .put("type", "audio_clock")
                .put("prebufferMs", Math.min(1_600, buffered * 40))
                .toString())) {
            failUplink(task, "AUDIO_UPLINK_FAILED", "网络暂不可用，请重试");
            return;
        }
        // This bounded burst establishes the room jitter buffer; afterwards exactly one frame per 40 ms leaves.
        for (int index = 0; index < Math.min(25, buffered); index++) {
            byte[] frame;
            synchronized (task) { frame = task.frames.pollFirst(); }
            if (frame == null || !sendFrame(task, frame)) return;
        }
        synchronized (task) {
            task.nextSendAt = clock.millis() + 40L;
            task.pumpScheduled = false;
        }
        requestPump(task); maybeStopUplink(task);
    }

    /**
     * Sends one frame, then sets the next deadline 40 ms later. An empty queue still resets
     * pacing. A stale task is cancelled instead of sent.
     */
    private void pumpFrame(CaptureTask task) {
        if (!taskCurrent(task)) {
            cancelUplink(task);
            return;
        }
        byte[] frame;
        synchronized (task) {
            if (task.canceled || !task.ready) {
                task.pumpScheduled = false;
                return;
            }
            frame = task.frames.pollFirst();
        }
        if (frame != null && !sendFrame(task, frame)) {
            return;
        }
        synchronized (task) {
            task.nextSendAt = clock.millis() + 40L;
            task.pumpScheduled = false;
        }
        requestPump(task);
        maybeStopUplink(task);
    }

    /**
     * Sends audio_stop only while draining, once, and with a socket. With no task, this waits
     * until audio_start is no longer pending. With a task, it waits until the producer finished,
     * the recorder released and the queue emptied, and, unless cancelled, for audio_ready.
     */
    private void maybeStopUplink(CaptureTask task) {
        if (!draining || socket == null || stopSent) return;
        if (task == null) { if (!awaitingReady) sendAudioStop(); return; }
        synchronized (task) {
            if (!task.released || !task.producerDone || !task.frames.isEmpty()
                    || awaitingReady && !task.canceled) return;
        }
        if (taskCurrent(task)) sendAudioStop();
    }

    /**
     * Reports each task's failure only once. It moves the task into draining rather than
     * resetting, so the server still receives audio_stop and the drain timeout covers a missing
     * audio_stopped.
     */
    private void failUplink(CaptureTask task, String code, String message) {
        if (!taskCurrent(task) || task.failureReported) {
            return;
        }
        task.failureReported = true;
        wanted = false;
        awaitingReady = false;
        draining = true;
        renewingBoundary = false;
        cancelUplink(task);
        stopCapture();
        listener.onState("paused");
        issue(code, message);
        maybeStopUplink(task);
        scheduleDrainTimeout(task.owner);
    }

    /**
     * Captures on the microphone thread. The stop flag is checked before and after creating the
     * recorder, so a stop during creation never starts it. Reads fill exactly 1280 bytes per
     * frame, and each read must be positive, even and no larger than the space left. Cleanup stops
     * and releases the recorder, then hands the outcome to the UI thread.
     */
    private void startCapture(CaptureTask task) {
        microphone.execute(() -> {
            Capture capture = null;
            byte[] pcm = new byte[1280];
            int filled = 0;
            try {
                if (task.stop.get() || !taskCurrent(task)) {
                    return;
                }
                capture = captures.create();
                task.capture = capture;
                if (task.stop.get() || !taskCurrent(task)) {
                    return;
                }
                capture.start();
                task.started = true;
                Capture opened = capture;
                // The listening state is reported from whichever happens last: the recorder
                // starting here, or audio_ready in receive.
                ui.run(() -> {
                    if (taskCurrent(task) && !task.canceled && wanted) {
                        if (opened instanceof AndroidCapture) {
                            diagnostic("capture", ((AndroidCapture) opened)
                                    .processingCode(), -1);
                        }
                        // Listening is reported once the server has also readied the uplink.
                        if (task.ready) listener.onState("listening");
                    }
                });
                while (!task.stop.get()) {
                    int read = capture.read(pcm, filled,
                            1280 - filled);
                    int expectedRemaining = 1280 - filled;
                    if (read <= 0 || (read & 1) != 0 || read > expectedRemaining) {
                        throw new IllegalStateException();
                    }
                    filled += read;
                    if (filled == 1280) {
                        if (!offerFrame(task, pcm)) {
                            break;
                        }
                        filled = 0;
                    }
                }
            } catch (Exception error) {
                ui.run(() -> {
                    if (taskCurrent(task) && !task.stop.get()) {
                        failUplink(task, "CAPTURE_OR_UPLINK_FAILED",
                                "录音或网络暂不可用，请重试");
                    }
                });
            } finally {
                // A partial last frame is zero-padded and queued when capture was stopped.
                if (filled > 0 && task.stop.get() && !task.canceled) {
                    // Example: 600 bytes read when stop arrives leaves bytes 600–1279 zeroed, and
                    // the frame is queued as the last one.
                    Arrays.fill(pcm, filled & ~1, pcm.length, (byte) 0);
                    offerFrame(task, pcm);
                }
                Capture openCapture = capture;
                boolean released = true;
                if (openCapture != null) {
                    try {
                        openCapture.stop();
                    } catch (Exception ignoredStop) {
                        // Release below still runs.
                    }
                    // Release failure is recorded separately from stop failure, because only
                    // release decides whether the microphone can be reused.
                    try {
                        openCapture.release();
                    } catch (Exception error) {
                        released = false;
                    }
                }
                Arrays.fill(pcm, (byte) 0);
                task.released = released;
                task.producerDone = true;
                // If the task was replaced, this is ignored. A failed release pauses audio with a
                // restart prompt. A stale task just clears input. While draining, this may be the
                // moment audio_stop becomes possible. After audio_stopped, this is where ready is
                // reported, unless a renewal delay is pending.
                ui.run(() -> {
                    if (input != task) return;
                    if (!task.released) {
                        wanted = false; cancelUplink(task); listener.onState("paused");
                        issue("CAPTURE_RELEASE_FAILED", "麦克风释放失败，请重启应用后重试");
                        return;
                    }
                    if (!taskCurrent(task)) {
                        input = null; return;
                    }
                    if (draining) maybeStopUplink(task);
                    else if (!wanted && audioStoppedAcknowledged) {
                        input = null;
                        if (!renewalReadyPending) listener.onState("ready");
                    }
                });
            }
        });
    }

    /**
     * compareAndSet makes stopping happen once per task. If the recorder does not exist yet, the
     * capture loop sees the flag before starting it. A stop on a shut-down cleanup executor is
     * caught, and release on the microphone thread still runs.
     */
    private void stopCapture() {
        CaptureTask task = input;
        if (task != null && task.stop.compareAndSet(false, true)) {
            Capture capture = task.capture;
            if (capture != null) {
                try {
                    cleanup.execute(() -> {
                        try { capture.stop(); } catch (Exception ignored) { }
                    });
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Sends a control message on the live socket. A refused send is handled as a disconnect of
     * that socket.
     */
    private void send(String type) {
        WebSocket current = socket;
        if (current == null) return;
        try {
            if (!current.send(new JSONObject().put("type", type).toString())) {
                disconnected(generation, current, "房间连接已断开");
            }
        } catch (Exception error) {
            disconnected(generation, current, "房间连接已断开");
        }
    }

    /**
     * Handles only the live socket, so repeated close and failure callbacks act once. It tears
     * down audio, stops the heartbeat and cancels the socket. The message is shown only for the
     * first failure in a reconnect streak, and later backoff failures stay quiet.
     */
    private void disconnected(long owner, WebSocket failed, String message) {
        if (!socketCurrent(owner, failed)) {
            return;
        }
        cancelUplink(input);
        audioEpoch++;
        heartbeatTicket++;
        socket = null;
        authenticated = false;
        wanted = false;
        awaitingReady = false;
        draining = false;
        renewingBoundary = false;
        stopCapture();
        failed.cancel();
        listener.onState("disconnected");
        if (reconnectAttempt == 0) {
            issue("SOCKET_DISCONNECTED", message);
        }
        scheduleReconnect(owner);
    }

    /**
     * Reconnects only persistent rooms in the foreground. The delay is min(30000, 750 << min(6,
     * attempt)): attempts 0 to 5 wait 750, 1500, 3000, 6000, 12000 and 24000 ms, and later
     * attempts wait 30000 ms. The captured ticket voids this timer if anything else reconnects or
     * authenticates first.
     */
    private void scheduleReconnect(long owner) {
        if (!hostActive || !current(owner) || room == null || !room.persistent) {
            return;
        }
        final long ticket = ++reconnectTicket;
        final long delay = Math.min(30_000,
                750L << Math.min(6, reconnectAttempt++));
        ui.later(() -> {
            if (current(owner) && hostActive && room != null && socket == null
                    && reconnectTicket == ticket) {
                connect(owner);
            }
        }, delay);
    }

    /**
     * Runs only for persistent rooms. Every 15 s it checks for a pong within the last 45 s, then
     * sends a ping and reschedules itself. Any failed check or send disconnects the socket.
     */
    private void startHeartbeat(long owner, WebSocket expected) {
        if (room == null || !room.persistent) {
            return;
        }
        final long ticket = ++heartbeatTicket;
        ui.later(new Runnable() {
            @Override
            public void run() {
                if (!socketCurrent(owner, expected) || !authenticated
                        || !hostActive || heartbeatTicket != ticket) {
                    return;
                }
                if (clock.millis() - lastPongAt >= 45_000) {
                    disconnected(owner, expected, "房间连接暂时中断，正在重新连接");
                    return;
                }
                try {
                    if (!expected.send(new JSONObject().put("type", "ping").toString())) {
                        disconnected(owner, expected, "房间连接已断开");
                        return;
                    }
                } catch (Exception error) {
                    disconnected(owner, expected, "房间连接已断开");
                    return;
                }
                ui.later(this, 15_000);
            }
        }, 15_000);
    }

    /**
     * Ends the room with a server notification. Non-persistent rooms are closed on the server;
     * persistent ones are left.
     */
    public void endRoom() {
        ui.run(() -> end(true, "房间已结束"));
    }

    /**
     * Same as endRoom except for the reason passed to onClosed.
     */
    public void leaveRoom() {
        ui.run(() -> end(true, "已离开房间"));
    }

    /**
     * Does nothing after close or when no room, create or socket exists. Incrementing generation
     * and the tickets voids every pending callback. Calls are cancelled, the socket is closed with
     * 1000 and the transcript cleared. The server call uses the old member token and is
     * fire-and-forget, so onClosed is reported without waiting for it.
     */
    private void end(boolean notifyServer, String reason) {
        if (closed) {
            return;
        }
        if (room == null && creating == null && socket == null) {
            return;
        }
        Room previous = room;
        cancelUplink(input);
        audioEpoch++;
        generation++;
        reconnectTicket++;
        heartbeatTicket++;
        wanted = false;
        awaitingReady = false;
        draining = false;
        authenticated = false;
        roomAudioUnavailable = false;
        stopCapture();
        if (creating != null) {
            creating.cancel();
            creating = null;
        }
        // Cancelled calls still reach their callbacks, but those return early because generation
        // changed.
        for (Call operation : operations) {
            operation.cancel();
        }
        operations.clear();
        WebSocket oldSocket = socket;
        socket = null;
        room = null;
        transcript.clear();
        if (oldSocket != null) {
            oldSocket.close(1000, "leave");
        }
        if (notifyServer && previous != null) {
            Request request = new Request.Builder()
                    .url(config.baseUrl
                            + (previous.persistent ? "/v1/rooms/leave" : "/v1/rooms/close"))
                    .header("Authorization", "Bearer " + previous.memberToken)
                    .post(RequestBody.create("{}", JSON))
                    .build();
            calls.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call ignored, IOException error) {
                    // The local exit already took effect.
                }

                @Override
                public void onResponse(Call ignored, Response response) {
                    response.close();
                }
            });
        }
        listener.onClosed(reason);
    }

    /**
     * end runs before closed is set, because end returns early once closed is true. The executors
     * shut down after the recorder stop was queued.
     */
    @Override
    public void close() {
        ui.run(() -> {
            if (closed) return;
            end(true, "closed");
            closed = true;
            microphone.shutdown();
            cleanup.shutdown();
        });
    }

    /**
     * Loads one page of at most 60 utterances for a persistent room. beforeSequence 0 omits the
     * cursor and asks for the newest page. It shares the two-call limit with kick. The result
     * reaches the listener only if the same room and generation are still current, and the body
     * may be up to 524,288 bytes (512 KiB).
     */
    public void loadHistory(long beforeSequence, HistoryListener result) {
        ui.run(() -> {
            if (result == null) {
                return;
            }
            Room prior = room;
            long owner = generation;
            if (closed || prior == null || !prior.persistent || beforeSequence < 0) {
                result.onFailure("房间记录暂不可用");
                return;
            }
            if (operations.size() >= 2) {
                result.onFailure("正在处理房间请求，请稍候");
                return;
            }
            try {
                JSONObject body = new JSONObject().put("limit", 60);
                if (beforeSequence > 0) {
                    body.put("beforeSequence", beforeSequence);
                }
                Request request = new Request.Builder()
                        .url(config.baseUrl + "/v1/rooms/history")
                        .header("Authorization", "Bearer " + prior.memberToken)
                        .post(RequestBody.create(body.toString(), JSON))
                        .build();
                Call call = calls.newCall(request);
                operations.add(call);
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call failed, IOException error) {
                        ui.run(() -> {
                            operations.remove(failed);
                            if (current(owner) && room == prior) {
                                result.onFailure("房间记录加载失败，请重试");
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call answered, Response response) {
                        HistoryPage page = null;
                        String failure = "房间记录加载失败，请重试";
                        try (Response responded = response) {
                            if (responded.isSuccessful()) {
                                // HistoryPage checks ordering and the cursor against the requested
                                // sequence; any violation lands in the catch below.
                                page = new HistoryPage(new JSONObject(readBody(responded, 524_288)),
                                        beforeSequence);
                            } else if (responded.code() == 401 || responded.code() == 403) {
                                failure = "房间访问已失效，请重新打开邀请";
                            }
                        } catch (Exception error) {
                            failure = "房间记录返回异常，请重试";
                        }
                        HistoryPage loaded = page;
                        String failureMessage = failure;
                        ui.run(() -> {
                            operations.remove(answered);
                            if (current(owner) && room == prior) {
                                if (loaded != null) {
                                    result.onPage(loaded);
                                } else {
                                    result.onFailure(failureMessage);
                                }
                            }
                        });
                    }
                });
            } catch (Exception error) {
                result.onFailure("房间记录暂不可用");
            }
        });
    }

    /**
     * Removes another member of a persistent room; removing oneself is refused. The id must pass
     * RoomTranscriptStore.identifier, otherwise the catch reports failure. Only the HTTP status
     * decides success, and the response body is not read.
     */
    public void kick(String participantId, OperationListener result) {
        ui.run(() -> {
            if (result == null) {
                return;
            }
            Room prior = room;
            long owner = generation;
            if (closed || prior == null || !prior.persistent || participantId == null
                    || participantId.equals(prior.participantId)) {
                result.onFailure("无法移除这位成员");
                return;
            }
            if (operations.size() >= 2) {
                result.onFailure("正在处理房间请求，请稍候");
                return;
            }
            try {
                String identifier = RoomTranscriptStore.identifier(participantId);
                Request request = new Request.Builder()
                        .url(config.baseUrl + "/v1/rooms/kick")
                        .header("Authorization", "Bearer " + prior.memberToken)
                        .post(RequestBody.create(new JSONObject()
                                .put("participantId", identifier).toString(), JSON))
                        .build();
                Call call = calls.newCall(request);
                operations.add(call);
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call failed, IOException error) {
                        ui.run(() -> {
                            operations.remove(failed);
                            if (current(owner) && room == prior) {
                                result.onFailure("移除成员失败，请重试");
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call answered, Response response) {
                        boolean successful;
                        try (Response responded = response) {
                            successful = responded.isSuccessful();
                        }
                        ui.run(() -> {
                            operations.remove(answered);
                            if (current(owner) && room == prior) {
                                if (successful) {
                                    result.onDone();
                                } else {
                                    result.onFailure("移除成员失败，请刷新后重试");
                                }
                            }
                        });
                    }
                });
            } catch (Exception error) {
                result.onFailure("无法移除这位成员");
            }
        });
    }

    /**
     * Responses other than history pages are limited to 16,000 bytes.
     */
    private static String readBody(Response response) throws Exception {
        return readBody(response, 16_000);
    }

    /**
     * Reads in 4 KiB chunks and throws as soon as the total would exceed limit. Example with
     * 16,000: three chunks make 12,288 bytes, and a fourth full chunk would make 16,384, so it
     * throws. The bytes are decoded as UTF-8.
     */
    private static String readBody(Response response, int limit) throws Exception {
        if (response.body() == null) {
            throw new IllegalArgumentException();
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (InputStream stream = response.body().byteStream()) {
            byte[] chunk = new byte[4096];
            int read;
            while ((read = stream.read(chunk)) >= 0) {
                if (buffer.size() + read > limit) {
                    throw new IllegalArgumentException();
                }
                buffer.write(chunk, 0, read);
            }
        }
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Null is also replaced. Messages of up to 160 characters without the marker pass through
     * unchanged.
     */
    private static String safeMessage(String message) {
        // Long or key-like server messages are replaced by a generic one.
        return message == null || message.length() > 160 || message.contains("sk-")
                ? "房间暂不可用，请稍后再试" : message;
    }

    /**
     * Maps a failed create status to a message. 404 and 503 share one text, which create may still
     * override for the store-unavailable code.
     */
    private static String statusMessage(int code) {
        if (code == 404 || code == 503) {
            return "房间后台尚未启用，请先更新服务";
        }
        if (code == 401 || code == 403) {
            return "服务授权已失效，请重新激活";
        }
        if (code == 429) {
            return "房间创建较多，请稍后再试";
        }
        return "房间创建失败，请稍后再试";
    }

    /**
     * Called on the UI dispatch thread, only while the requesting room is still current.
     */
    public interface HistoryListener {
        void onPage(HistoryPage page);

        void onFailure(String message);
    }

    /**
     * Called on the UI dispatch thread, only while the requesting room is still current.
     */
    public interface OperationListener {
        void onDone();

        void onFailure(String message);
    }

    /**
     * Validated history page. It holds at most 60 utterances with unique ids and strictly
     * increasing sequences, all below the requested cursor when one was given. Example: a request
     * before 500 returning sequences 440 to 499 with hasMore true must give a nextBeforeSequence
     * from 1 to 440; 450 is rejected.
     */
    public static final class HistoryPage {
        public final List<RoomTranscriptStore.Utterance> utterances;
        public final boolean hasMore;
        public final long nextBeforeSequence;
        public final long maxMessages;
        public final long maxJournalBytes;

        private HistoryPage(JSONObject object, long requestedBefore) throws Exception {
            JSONArray entries = object.getJSONArray("utterances");
            if (entries.length() > 60) {
                throw new IllegalArgumentException("history bound");
            }
            ArrayList<RoomTranscriptStore.Utterance> page = new ArrayList<>();
            HashSet<String> identifiers = new HashSet<>();
            long previousSequence = 0;
            for (int index = 0; index < entries.length(); index++) {
                RoomTranscriptStore.Utterance utterance =
                        RoomTranscriptStore.Utterance.parse(entries.getJSONObject(index));
                if (!identifiers.add(utterance.id)
                        || utterance.sequence <= previousSequence
                        || (requestedBefore > 0
                        && utterance.sequence >= requestedBefore)) {
                    throw new IllegalArgumentException("history order");
                }
                previousSequence = utterance.sequence;
                page.add(utterance);
            }
            // hasMore must be an actual JSON boolean; a string "true" is rejected.
            if (!(object.opt("hasMore") instanceof Boolean)) {
                throw new IllegalArgumentException("history flags");
            }
            hasMore = object.getBoolean("hasMore");
            nextBeforeSequence = object.optLong("nextBeforeSequence", 0);
            JSONObject retention = object.optJSONObject("retention");
            // Missing retention gives 0. maxMessages is clamped to 0..1,000,000,000 and
            // maxJournalBytes to at least 0.
            maxMessages = retention == null ? 0
                    : Math.max(0, Math.min(1_000_000_000L,
                    retention.optLong("maxMessages", 0)));
            maxJournalBytes = retention == null ? 0
                    : Math.max(0, retention.optLong("maxJournalBytes", 0));
            if (hasMore && (page.isEmpty() || nextBeforeSequence < 1
                    || nextBeforeSequence > page.get(0).sequence
                    || (requestedBefore > 0
                    && nextBeforeSequence >= requestedBefore))) {
                throw new IllegalArgumentException("history cursor");
            }
            this.utterances = Collections.unmodifiableList(page);
        }
    }

    /**
     * Called on the UI dispatch thread. onState receives plain strings such as creating,
     * connecting, ready, audio_connecting, listening, draining, releasing, paused, disconnected
     * and idle.
     */
    public interface Listener {
        void onRoom(Room room);

        void onState(String state);

        void onParticipants(JSONArray participants);

        void onUtterance(RoomTranscriptStore.Utterance utterance);

        void onIssue(String message);

        void onClosed(String reason);

        default void onHistoryAvailability(boolean hasMore, long nextBeforeSequence) {
        }

        default void onDiagnostic(String event, String code, int count) {
        }
    }

    /**
     * Parsed from the create response and used as the session's identity. Any invalid field
     * throws, and create turns that into an invalid-response issue.
     */
    public static final class Room {
        public final String id;
        public final String participantId;
        public final String name;
        public final String readingLanguage;
        /**
         * Bearer credential for socket auth, leave or close, history and kick. It is
         * package-private so it is not part of the public room view.
         */
        final String memberToken;
        public final String inviteUrl;
        public final String wsUrl;
        public final long expiresAt;
        public final boolean persistent;
        public final int maxMembers;

        Room(JSONObject object, CloudEndpointConfig config) throws Exception {
            // Only version 1 payloads that mark this client as owner are accepted.
            if (object.optInt("version") != 1 || !object.optBoolean("owner")) {
                throw new IllegalArgumentException("room");
            }
            id = RoomTranscriptStore.identifier(object.optString("roomId"));
            participantId = RoomTranscriptStore.identifier(object.optString("participantId"));
            name = RoomTranscriptStore.text(object.optString("name"), 40);
            readingLanguage = object.optString("readingLanguage");
            if (!readingLanguage.equals("zh") && !readingLanguage.equals("ru")) {
                throw new IllegalArgumentException("language");
            }
            memberToken = object.optString("memberToken");
            // Must be 32 to 512 printable ASCII characters without spaces, and must differ from
            // the service token.
            if (!memberToken.matches("[!-~]{32,512}") || memberToken.equals(config.token)) {
                throw new IllegalArgumentException("credential");
            }
            inviteUrl = object.optString("inviteUrl");
            wsUrl = object.optString("wsUrl");
            expiresAt = object.optLong("expiresAt", -1);
            persistent = object.optBoolean("persistent", false);
            maxMembers = object.has("maxMembers") ? object.getInt("maxMembers") : 2;
            // maxMembers defaults to 2 and must be an integer from 2 to 64. The doubleValue
            // comparison rejects 10.5, which getInt would otherwise read as 10.
            if (maxMembers < 2 || maxMembers > 64
                    || object.has("maxMembers") && (!(object.opt("maxMembers") instanceof Number)
                    || ((Number) object.opt("maxMembers")).doubleValue() != maxMembers)) {
                throw new IllegalArgumentException("members");
            }
            // Persistent rooms must report no expiry (0) and exactly 10 members.
            if (persistent && (expiresAt != 0 || maxMembers != 10)) {
                throw new IllegalArgumentException("persistent room");
            }
            URI invitation = new URI(inviteUrl);
            URI socketUri = new URI(wsUrl);
            URI base = new URI(config.baseUrl);
            boolean loopback = "localhost".equals(invitation.getHost())
                    || "127.0.0.1".equals(invitation.getHost());
            if (!("https".equals(invitation.getScheme())
                    || loopback && "http".equals(invitation.getScheme()))
                    || invitation.getUserInfo() != null || invitation.getHost() == null
                    || inviteUrl.length() > 2048 || inviteUrl.contains(config.token)
                    || inviteUrl.contains(memberToken) || expiresAt < 0) {
                throw new IllegalArgumentException("invitation");
            }
            // The socket URL must match the configured base: wss for an https base and ws
            // otherwise, same host ignoring case, same port, no user info, query or fragment, and
            // the base path plus /v1/room-events.
            if (!socketUri.getScheme().equals(base.getScheme().equals("https")
                    ? "wss" : "ws")
                    || socketUri.getHost() == null
                    || !socketUri.getHost().equalsIgnoreCase(base.getHost())
                    || socketUri.getPort() != base.getPort()
                    || socketUri.getUserInfo() != null
                    || socketUri.getRawQuery() != null || socketUri.getRawFragment() != null
                    || !socketUri.getPath().equals(base.getPath() + "/v1/room-events")) {
                throw new IllegalArgumentException("socket");
            }
        }
    }

    /**
     * run executes the task on the UI thread; later schedules it after delayMillis. The session's
     * fields rely on both running on the same thread.
     */
    interface Dispatch {
        void run(Runnable task);

        void later(Runnable task, long delayMillis);
    }

    /**
     * Monotonic milliseconds used for pacing, pong tracking and nothing else.
     */
    interface Clock {
        long millis();
    }

    interface SocketFactory {
        WebSocket open(Request request, WebSocketListener listener);
    }

    interface CaptureFactory {
        Capture create();
    }

    /**
     * read must return a positive, even byte count no larger than length; the capture loop treats
     * anything else as a failure.
     */
    interface Capture {
        void start();

        int read(byte[] pcm, int offset, int length);

        void stop();

        void release();
    }

    /**
     * Records 16 kHz mono 16-bit PCM into a buffer of at least twice the platform minimum and at
     * least 5120 bytes (four frames). It prefers the voice-communication source and attaches
     * CaptureProcessing to the recorder's audio session.
     */
    private static final class AndroidCapture implements Capture {
        private final AudioRecord recorder;
        private final boolean communicationSource;
        private final CaptureProcessing processing;

        AndroidCapture() {
            int minimum = AudioRecord.getMinBufferSize(
                    16_000, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            // A non-positive minimum means the platform cannot record this format, so construction
            // fails and the capture loop reports it.
            if (minimum <= 0) {
                throw new IllegalStateException();
            }
            AudioRecord communication = null;
            boolean communicationAvailable = false;
            try {
                communication = new AudioRecord(
                        MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                        16_000, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT,
                        Math.max(minimum * 2, 5120));
                communicationAvailable = true;
            } catch (RuntimeException ignored) {
                communication = null;
            }
            // A communication recorder that failed to initialize is released before falling back,
            // so only one native recorder stays open.
            if (communication == null
                    || communication.getState() != AudioRecord.STATE_INITIALIZED) {
                if (communication != null) communication.release();
                communication = null;
                communicationAvailable = false;
            }
            // Falls back to the plain microphone source when the communication source is unavailable.
            AudioRecord instance = communication == null
                    ? new AudioRecord(MediaRecorder.AudioSource.MIC,
                    16_000, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(minimum * 2, 5120))
                    : communication;
            if (instance.getState() != AudioRecord.STATE_INITIALIZED) {
                instance.release();
                throw new IllegalStateException();
            }
            recorder = instance;
            communicationSource = communicationAvailable;
            processing = CaptureProcessing.attach(
                    recorder.getAudioSessionId(),
                    new AndroidCaptureEffects());
        }

        /**
         * Example: voice communication with both effects gives VOICE_COMMUNICATION_AEC_NS, which
         * passes the diagnostic code filter.
         */
        String processingCode() {
            return (communicationSource ? "VOICE_COMMUNICATION" : "MIC")
                    + (processing.aecEnabled() ? "_AEC" : "")
                    + (processing.noiseSuppressorEnabled() ? "_NS" : "");
        }

        @Override
        public void start() {
            recorder.startRecording();
            if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                throw new IllegalStateException();
            }
        }

        @Override
        public int read(byte[] pcm, int offset, int length) {
            // Blocks until the requested bytes are read. stopCapture calls stop from the cleanup
            // thread while this loop may still be waiting here.
            return recorder.read(pcm, offset, length, AudioRecord.READ_BLOCKING);
        }

        @Override
        public void stop() {
            // Called twice per task, from the cleanup thread and from the capture thread's
            // finally; a stop on a recorder that is not recording is ignored.
            try {
                recorder.stop();
            } catch (IllegalStateException ignored) {
                // The capture thread still owns the single native release point below.
            }
        }

        @Override
        public void release() {
            // The finally releases the recorder even if closing the effects throws.
            try {
                processing.close();
            } finally {
                recorder.release();
            }
        }
    }

    /**
     * State of one utterance, shared by the UI and microphone threads. frames, nextSendAt and
     * pumpScheduled are guarded by the task's own lock. The other flags are volatile so the thread
     * that did not write them sees them.
     */
    private static final class CaptureTask {
        final long owner;
        final long epoch;
        /**
         * The socket that was live at start. Frames are sent only to it, and a reconnect stales
         * the task.
         */
        final WebSocket socket;
        final AtomicBoolean stop = new AtomicBoolean();
        volatile Capture capture;
        volatile boolean started;
        final ArrayDeque<byte[]> frames = new ArrayDeque<>();
        /**
         * Monotonic deadline for the next paced frame, 40 ms after the previous send.
         */
        long nextSendAt;
        volatile boolean ready;
        /**
         * True while a pump is scheduled or the readyUplink burst runs, so pumping never overlaps.
         */
        boolean pumpScheduled;
        volatile boolean canceled;
        volatile boolean released;
        volatile boolean producerDone;
        /**
         * Touched only on the UI thread, so failUplink reports once per task.
         */
        boolean failureReported;

        CaptureTask(long owner, long epoch, WebSocket socket) {
            this.owner = owner;
            this.epoch = epoch;
            this.socket = socket;
        }
    }
}
