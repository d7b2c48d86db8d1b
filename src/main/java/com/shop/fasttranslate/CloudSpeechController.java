/*
 * Streams 16 kHz mono PCM from the microphone to a cloud speech WebSocket and turns the JSON
 * events that come back into listener callbacks for recognition, direct translation, usage,
 * diagnostics and user-facing issues. Main-thread state (the current Session, the wanted flag, the
 * generation counter, the receiving map, retiring and pendingDrain) decides which sessions are
 * still live and when a new one may open. Each Session runs its own capture thread that fills
 * pendingAudio, and flushAudio on the main thread paces those frames onto the socket. Errors go
 * through fail, which either ends an input-intent session or disposes it and reconnects through
 * awaitRelease and a RecoveryPlan only once the old capture has been released.
 */
package com.shop.fasttranslate;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioRecordingConfiguration;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Nearly every public entry point marshals onto the main looper through onMain, so controller
 * fields without volatile are read and written only there. After close, the closed flag makes
 * every entry point and posted callback a no-op.
 */
public final class CloudSpeechController implements AutoCloseable {
    /**
     * At 16 kHz with 16-bit mono samples one millisecond is 32 bytes; flushAudio's pacing credit
     * multiplies milliseconds by 32 on that basis.
     */
    private static final int SAMPLE_RATE = 16_000;
    /**
     * 1280 bytes is 640 samples, or 40 ms of audio; the capture loop fills one such frame before
     * handing it to enqueueAudio.
     */
    private static final int FRAME_BYTES = 640 * 2;
    /**
     * 64,000 bytes is 2 s of audio waiting in the WebSocket's outgoing queue; half of it (1 s) is
     * the threshold used when deciding whether the UI should show speaking activity.
     */
    private static final long MAX_QUEUED_BYTES = 64_000L;
    /**
     * 160,000 bytes is 5 s of audio, i.e. 125 full frames, held in pendingAudio before
     * enqueueAudio closes input and fails the session with INPUT_BUFFER_LIMIT.
     */
    private static final int MAX_BUFFERED_INPUT_BYTES = 160_000;
    /**
     * Counted from finishInput: if a finishing session is still active this long afterwards, it is
     * ended with input_drain_timeout.
     */
    private static final long INPUT_DRAIN_TIMEOUT_MS = 25_000L;
    private static final String LIVE_MODEL = "qwen3.8-livetranslate-flash-realtime";
    /**
     * Starts at 2^40 and is shared by allocateUtteranceId and by item(), which gives each server
     * utterance a fresh local id from this counter, so ids from the two sources never coincide.
     */
    private static final AtomicLong NEXT_ID = new AtomicLong(1L << 40);

    /**
     * Thread-safe through the atomic counter; each call returns a value one higher than the
     * previous id handed out by either caller.
     */
    public static long allocateUtteranceId() {
        return NEXT_ID.incrementAndGet();
    }

    /**
     * Seam for opening the plain socket; when the constructor receives null it uses the OkHttp
     * client's newWebSocket.
     */
    interface SocketFactory { WebSocket open(Request request, WebSocketListener listener); }
    /**
     * The capture thread calls start once, then read repeatedly until it returns zero or less, and
     * finally stop and release in its finally block; stopCapture may also call stop from the
     * cleanup thread, always under the session's captureGate.
     */
    interface Capture {
        void start();
        int read(byte[] buffer, int offset, int length);
        void stop();
        void release();
    }
    /**
     * When no factory is supplied, startCapture builds an AndroidCapture instead.
     */
    interface CaptureFactory { Capture create(); }
    /**
     * When set, continuous (non push-to-talk) sessions hold back transcripts and translations that
     * StandaloneSubtitleAttribution.withhold marks, and complete withheld utterances are handed to
     * discard by their local item id.
     */
    interface SubtitleAttributionDiscard {
        void discard(long utteranceId);
    }

    /**
     * Wraps one AudioRecord plus its capture effects and, on API 29 and newer, a monitor that
     * reports whether the system has silenced this client.
     */
    private static final class AndroidCapture implements Capture {
        final AudioRecord recorder;
        final boolean communicationSource;
        final CaptureProcessing processing;
        private final RecordingMonitor recordingMonitor;

        AndroidCapture(boolean externalPlayback, Handler callbackHandler,
                       RecordingStateListener recordingListener) {
            // A zero or negative minimum means AudioRecord rejected the 16 kHz mono 16-bit
            // configuration, so construction fails and the capture thread turns the exception into
            // CAPTURE_FAILED.
            int minimum = AudioRecord.getMinBufferSize(SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            if (minimum <= 0) throw new IllegalStateException();
            AudioRecord selected = null;
            boolean communication = false;
            // When listening to external playback only the MIC source is tried and no capture
            // effects are attached; otherwise VOICE_COMMUNICATION is tried first and any
            // RuntimeException from it falls through to MIC, leaving communicationSource false.
            if (!externalPlayback) {
                try {
                    selected = create(MediaRecorder.AudioSource.VOICE_COMMUNICATION, minimum);
                    communication = true;
                } catch (RuntimeException ignored) {}
            }
            if (selected == null) selected = create(MediaRecorder.AudioSource.MIC, minimum);
            recorder = selected;
            communicationSource = communication;
            // Effects bind to the recorder's audio session id; passing null effects in
            // external-playback mode means that path records without them.
            processing = CaptureProcessing.attach(recorder.getAudioSessionId(),
                    externalPlayback ? null : new AndroidCaptureEffects());
            // The monitor is attached only on API 29 and newer, and attach itself may still return
            // null, so every use checks for null.
            recordingMonitor = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    ? Api29RecordingMonitor.attach(recorder, callbackHandler, recordingListener)
                    : null;
        }

        /**
         * The buffer is the larger of twice the platform minimum and four frames (5120 bytes). A
         * recorder that fails to initialise is released before the exception so its native
         * resources are not left behind.
         */
        private static AudioRecord create(int source, int minimum) {
            AudioRecord created = new AudioRecord(source, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(minimum * 2, FRAME_BYTES * 4));
            if (created.getState() != AudioRecord.STATE_INITIALIZED) {
                created.release();
                throw new IllegalStateException("Capture source unavailable");
            }
            return created;
        }
        /**
         * State is checked both before and after startRecording, because startRecording can return
         * without the recorder actually entering RECORDSTATE_RECORDING; either failure throws and
         * the capture thread reports it.
         */
        @Override public void start() {
            if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new IllegalStateException();
            }
            recorder.startRecording();
            if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                throw new IllegalStateException();
            }
            if (recordingMonitor != null) recordingMonitor.started();
        }
        @Override public int read(byte[] buffer, int offset, int length) {
            // READ_BLOCKING waits until data arrives; AudioRecord returns a byte count or a
            // negative error code, and the capture loop treats anything at or below zero as the
            // end of input.
            return recorder.read(buffer, offset, length, AudioRecord.READ_BLOCKING);
        }
        @Override public void stop() { recorder.stop(); }
        /**
         * The monitor is unregistered first; the try/finally guarantees recorder.release runs even
         * when closing the effects throws.
         */
        @Override public void release() {
            if (recordingMonitor != null) recordingMonitor.close();
            try { processing.close(); } finally { recorder.release(); }
        }
    }
    private interface RecordingMonitor {
        void started();
        void close();
    }
    private interface RecordingStateListener { void changed(boolean silenced); }

    /**
     * Listens for recording-configuration changes for this recorder's session and forwards only
     * changes in the silenced flag, deduplicated through lastSilenced.
     */
    private static final class Api29RecordingMonitor implements RecordingMonitor {
        final AudioRecord recorder;
        final RecordingStateListener listener;
        final AudioManager.AudioRecordingCallback callback;
        boolean closed;
        Boolean lastSilenced;

        /**
         * Any RuntimeException or LinkageError while registering yields null, so capture proceeds
         * without silencing notifications rather than failing.
         */
        static RecordingMonitor attach(
                AudioRecord recorder, Handler handler, RecordingStateListener listener) {
            try {
                return new Api29RecordingMonitor(recorder, handler, listener);
            } catch (RuntimeException | LinkageError ignored) {
                return null;
            }
        }

        Api29RecordingMonitor(AudioRecord recorder, Handler handler,
                              RecordingStateListener listener) {
            this.recorder = recorder;
            this.listener = listener;
            callback = new AudioManager.AudioRecordingCallback() {
                // The callback sees configurations for every recording client; only the first
                // whose client session id matches this recorder is used.
                @Override public void onRecordingConfigChanged(List<AudioRecordingConfiguration> configs) {
                    for (AudioRecordingConfiguration config : configs) {
                        if (config.getClientAudioSessionId() == recorder.getAudioSessionId()) {
                            changed(config.isClientSilenced());
                            return;
                        }
                    }
                }
            };
            // handler::post serves as the Executor, so callbacks arrive on the handler supplied by
            // AndroidCapture, which is the controller's main handler.
            recorder.registerAudioRecordingCallback(handler::post, callback);
        }

        /**
         * Synchronized because started() runs on the capture thread while callbacks run on the
         * handler thread. A null lastSilenced lets the first report through; after that, a
         * repeated value such as false then false is dropped.
         */
        synchronized void changed(boolean silenced) {
            if (closed || lastSilenced != null && lastSilenced == silenced) return;
            lastSilenced = silenced;
            if (listener != null) listener.changed(silenced);
        }

        /**
         * Queries the active configuration right after recording starts so a session that is
         * already silenced is reported without waiting for a change callback.
         */
        @Override public void started() {
            try {
                AudioRecordingConfiguration config = recorder.getActiveRecordingConfiguration();
                if (config != null) changed(config.isClientSilenced());
            } catch (RuntimeException | LinkageError ignored) {}
        }

        /**
         * Idempotent; once closed, changed() ignores late callbacks that were already queued on
         * the handler.
         */
        @Override public synchronized void close() {
            if (closed) return;
            closed = true;
            try { recorder.unregisterAudioRecordingCallback(callback); }
            catch (RuntimeException | LinkageError ignored) {}
        }
    }
    private final Activity activity;
    private final OkHttpClient client;
    private final CloudEndpointConfig config;
    private final LocalSpeechController.Listener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final String assistantListenUrl;
    private final SocketFactory sockets;
    private final CaptureFactory captures;
    /**
     * Read once by each capture thread when its capture starts, so setting it affects only
     * captures that start afterwards.
     */
    private volatile SessionAudioArchive historyAudioArchive;
    private SubtitleAttributionDiscard subtitleAttributionDiscard;
    /**
     * Copied into each Session when it is constructed and, through the session, into each Item, so
     * a change applies to later sessions and adopted holds.
     */
    private volatile String nextHistoryGroup = "";
    private final QwenEnhancedSpeechContext enhancedContext =
            new QwenEnhancedSpeechContext();
    private volatile String lastTransportFailure = "";
    /**
     * Written from OkHttp's callback thread in onFailure; 0 means the failure came with no HTTP
     * response.
     */
    private volatile int lastTransportStatus;
    /**
     * A single daemon thread, so stop requests queued by stopCapture run one after another and
     * never on the main thread.
     */
    private final ExecutorService captureCleanup = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "speech-input-cleanup");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Sessions whose input has ended but whose results are still expected, keyed by their
     * generation; active() keeps them alive even though they are no longer current.
     */
    private final Map<Long, Session> receiving = new ConcurrentHashMap<>();
    private final PlaybackCapturePolicy playbackCapture = new PlaybackCapturePolicy();

    private volatile Session current;
    /**
     * A session whose capture thread has not finished or whose release failed; connect refuses to
     * open a new capture while it is set.
     */
    private Session retiring;
    /**
     * The session whose release finishSession or notifyWhenReleased is waiting on before reporting
     * onInputDrained.
     */
    private volatile Session pendingDrain;
    /**
     * At most one pending reconnection; replacing or clearing it makes earlier delayed
     * drainRecovery calls return early through validRecovery.
     */
    private RecoveryPlan recovery;
    private volatile boolean wanted;
    private volatile boolean closed;
    private volatile boolean directTranslationEnabled;
    /**
     * These trial flags are read only when a Session is constructed, so their setters stop the
     * running session for the new value to take effect on the next one.
     */
    private boolean aoqTrial;
    private boolean sonioxTrial;
    private boolean sonioxReviewTrial;
    private boolean lecsyncTrial;
    private boolean ultimateTrial;
    private boolean russianColloquialTrial;
    private boolean qwenEnhancedTrial;
    private boolean nextEnhancedPreroll;
    private DirectTrialCredentials personalTrial;
    private boolean holdLatencyTrial;
    private boolean continuousLatencyTrial;
    private volatile boolean externalPlaybackListening;
    /**
     * Incremented for every new session and on stopInternal, finishSession and unsafeRelease; a
     * RecoveryPlan whose generation no longer matches is ignored.
     */
    private long generation;
    /**
     * Consecutive-failure count used for backoff; fail stops reconnecting once it reaches 5, and
     * it resets after a session sends audio for more than 15 s or produces a non-blank recognised
     * transcript.
     */
    private int failures;

    /**
     * Per-utterance state. The session maps the server's utterance id to one Item whose id is a
     * freshly allocated local id, and that local id is what listeners receive.
     */
    private static final class Item {
        final long id;
        final String historyGroup;
        boolean complete;
        boolean attributionPending;
        boolean sourceWarningShown;
        /**
         * Empty until directSource resolves a known language; translations arriving before that
         * are buffered in pendingTranslation.
         */
        String sourceLanguage = "";
        /**
         * Holds the newest translation while the source language is unknown or attribution is
         * pending; a buffered complete translation is not replaced by a later one.
         */
        PendingTranslation pendingTranslation;
        boolean translationComplete;
        boolean cancelled;
        /**
         * -1 means no beginMs seen yet; latency and audio slicing then treat it as 0 or whatever
         * PcmHistory.slice makes of -1.
         */
        long beginMs = -1L;
        Item(long id) { this(id, ""); }
        Item(long id, String historyGroup) {
            this.id = id;
            this.historyGroup = historyGroup;
        }
    }
    private static final class PendingTranslation {
        final String text;
        final String source;
        final String target;
        final boolean complete;
        final String model;
        PendingTranslation(String text, String source, String target,
                           boolean complete, String model) {
            this.text = text;
            this.source = source;
            this.target = target;
            this.complete = complete;
            this.model = model;
        }
    }
    /**
     * Options are snapshotted from the controller at construction, so one session never changes
     * route mid-stream. Fields touched by both the capture thread and the main thread are volatile
     * or guarded by captureGate or pendingAudio's monitor.
     */
    final class Session {
        final long generation;
        final boolean soniox;
        final boolean lecsync;
        final boolean direct;
        volatile boolean pushToTalk;
        final boolean aoq;
        final DirectTrialCredentials personal;
        final boolean ultimate;
        final boolean russianColloquial;
        final boolean qwenEnhanced;
        final boolean holdLatencyTrial;
        final boolean continuousLatencyTrial;
        boolean initialContinuousPreroll;
        boolean renewalPreroll;
        long lastTranscriptAt;
        boolean serverRenewalRequested;
        Runnable enhancedRenewal;
        volatile boolean externalPlayback;
        /**
         * Field initialisers run before the constructor body, so this captures the history group
         * pending at the moment the session is created.
         */
        String historyGroup = nextHistoryGroup;
        final AtomicBoolean ended = new AtomicBoolean();
        final AtomicBoolean diagnosticsEnded = new AtomicBoolean();
        final AtomicBoolean captureStopQueued = new AtomicBoolean();
        final Object captureGate = new Object();
        /**
         * A random UUID with dashes removed, giving 32 hex characters that identify this stream in
         * diagnostics and the archive.
         */
        final String streamId = UUID.randomUUID().toString().replace("-", "");
        /**
         * Forwards each PCM diagnostic segment to the listener, swallowing listener exceptions;
         * segments whose reason is interval additionally emit a stream_progress event.
         */
        final PcmDiagnosticSegments diagnostics = new PcmDiagnosticSegments(
                streamId, SAMPLE_RATE, 10,
                segment -> {
                    try {
                        listener.onPcmSegment(segment);
                    } catch (RuntimeException ignored) {}
                    if ("interval".equals(segment.reason)) {
                        streamEvent(this, "stream_progress", "interval");
                    }
                });
        /**
         * Keyed by the server's utterance id; insertion order means interruption callbacks fire in
         * arrival order.
         */
        final Map<Long, Item> items = new LinkedHashMap<>();
        /**
         * Receives each frame after it is sent, so complete transcripts can be matched to their
         * audio through slice(beginMs, endMs).
         */
        final PcmHistory history = new PcmHistory(60);
        volatile WebSocket socket;
        volatile AudioRecord recorder;
        volatile Capture capture;
        volatile Thread captureThread;
        SessionAudioArchive archive;
        volatile long audioStartedAt;
        /**
         * catchUpMs is the head start, in ms of audio, allowed beyond real time since ready;
         * queueBlockedAt is -1 whenever the socket queue is not holding back a frame.
         */
        long readyAt, sentBytes, catchUpMs = 1_000L, queueBlockedAt = -1L;
        /**
         * Guarded by synchronizing on itself: the capture thread appends, the main thread removes,
         * and dispose drains it.
         */
        final ArrayDeque<byte[]> pendingAudio = new ArrayDeque<>();
        int pendingBytes;
        volatile boolean captureExpected;
        volatile boolean captureFinished;
        volatile boolean captureReleaseSucceeded;
        volatile boolean captureSilenced;
        boolean releaseFailureReported;
        boolean captureReleaseNotified;
        volatile boolean inputClosed;
        volatile boolean finishing;
        boolean flushScheduled;
        boolean finishSent;
        volatile String endReason = "";
        String terminalCode = "";
        volatile boolean ready;
        volatile String model;
        String lastLanguage = "";
        long lastLanguageAt, lastUiLevelAt, lastAudioSentAt, lastActivityAt;
        /**
         * The frame that overflowed the input buffer, kept so dispose can record it as unsent
         * audio in diagnostics.
         */
        byte[] rejectedTail;
        boolean drainNotified;
        Session(long generation) { this(generation, false); }
        /**
         * Route precedence: direct is on when direct translation is enabled or either direct trial
         * is set; aoq needs a non-direct route; the three ASR profiles need neither direct nor aoq
         * nor an assistant URL. For example, sonioxTrial with qwenEnhancedTrial gives direct true
         * and qwenEnhanced false.
         */
        Session(long generation, boolean pushToTalk) {
            this.generation = generation;
            soniox = sonioxTrial;
            lecsync = lecsyncTrial;
            direct = directTranslationEnabled || soniox || lecsync;
            this.pushToTalk = pushToTalk;
            aoq = aoqTrial && !direct;
            personal = personalTrial;
            ultimate = ultimateTrial && !direct && !aoq
                    && assistantListenUrl == null;
            russianColloquial = russianColloquialTrial && !direct && !aoq
                    && assistantListenUrl == null;
            qwenEnhanced = qwenEnhancedTrial && !direct && !aoq
                    && assistantListenUrl == null;
            // Latency trials apply only to qwenEnhanced sessions on one fixed base URL; the hold
            // variant needs push-to-talk and the continuous one its absence, so at most one is
            // ever on.
            holdLatencyTrial = CloudSpeechController.this.holdLatencyTrial
                    && qwenEnhanced && pushToTalk && config != null
                    && "https://speech.example".equals(config.baseUrl);
            continuousLatencyTrial = CloudSpeechController.this.continuousLatencyTrial
                    && qwenEnhanced && !pushToTalk && config != null
                    && "https://speech.example".equals(config.baseUrl);
            externalPlayback = externalPlaybackListening;
            // Initial model name per route; a ready event may replace it with the model the server
            // advertises.
            model = lecsync ? "lecsync-realtime-v1"
                    : soniox ? "stt-rt-v6"
                    : direct ? LIVE_MODEL : "qwen-audio-3.1-asr-flash-streaming";
        }
    }

    /**
     * A session counts as active when nothing is closed or ended and it is either current (while
     * input is wanted or it is finishing) or registered in receiving under its own generation.
     * Delayed callbacks and socket events check this so stale sessions are ignored.
     */
    private boolean active(Session session) {
        return !closed && !session.ended.get()
                && ((current == session && (wanted || session.finishing))
                || receiving.get(session.generation) == session);
    }

    public CloudSpeechController(
            Activity activity, CloudEndpointConfig config,
            LocalSpeechController.Listener listener) {
        this(activity, config, listener, null);
    }

    /**
     * A managed config's base URL takes precedence over the given assistant URL; the resulting
     * non-null assistantListenUrl blocks the trial setters and suppresses the activity and level
     * callbacks.
     */
    static CloudSpeechController forAssistant(
            Activity activity, String assistantBaseUrl, CloudEndpointConfig managedConfig,
            LocalSpeechController.Listener listener) {
        return new CloudSpeechController(activity, managedConfig, listener, null, null,
                managedConfig != null ? managedConfig.baseUrl : assistantBaseUrl);
    }

    CloudSpeechController(
            Activity activity, CloudEndpointConfig config,
            LocalSpeechController.Listener listener, SocketFactory sockets) {
        this(activity, config, listener, sockets, null);
    }

    CloudSpeechController(
            Activity activity, CloudEndpointConfig config,
            LocalSpeechController.Listener listener, SocketFactory sockets,
            CaptureFactory captures) {
        this(activity, config, listener, sockets, captures, null);
    }

    CloudSpeechController(
            Activity activity, CloudEndpointConfig config,
            LocalSpeechController.Listener listener, SocketFactory sockets,
            CaptureFactory captures, String assistantBaseUrl) {
        // Either a config or an assistant URL must be present; speechRequest then prefers the
        // assistant URL when both exist.
        if (activity == null ||
                (config == null && assistantBaseUrl == null) || listener == null) {
            throw new IllegalArgumentException("Missing cloud speech configuration");
        }
        this.activity = activity;
        this.config = config;
        this.listener = listener;
        try {
            // The normalised origin is turned into a WebSocket URL by swapping the scheme: an
            // https origin becomes wss plus the text after its 6-character prefix; anything else
            // is assumed to start with the 5-character http prefix. Any exception, including from
            // normalizeBaseUrl, becomes IllegalArgumentException.
            String assistantOrigin = assistantBaseUrl == null ? null
                    : CloudEndpointConfig.normalizeBaseUrl(assistantBaseUrl);
            String assistantWebSocket = assistantOrigin == null ? null
                    : (assistantOrigin.startsWith("https:") ? "wss:" + assistantOrigin.substring(6)
                    : "ws:" + assistantOrigin.substring(5)) + "/v1/assistant-listen";
            this.assistantListenUrl = assistantWebSocket;
        } catch (Exception error) {
            throw new IllegalArgumentException("Invalid assistant speech configuration");
        }
        // The interceptor strips Sec-WebSocket-Extensions from every request so no extension is
        // negotiated. A read timeout of 0 disables it for the long-lived socket, 15 s pings keep
        // it alive, and disabling redirects and retries makes every failure reach onFailure.
        this.client = new OkHttpClient.Builder()
                .addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                        .removeHeader("Sec-WebSocket-Extensions")
                        .build())).connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(5, TimeUnit.SECONDS).readTimeout(0, TimeUnit.MILLISECONDS)
                .pingInterval(15, TimeUnit.SECONDS)
                .followRedirects(false).followSslRedirects(false)
                .retryOnConnectionFailure(false).build();
        this.sockets = sockets == null ? client::newWebSocket : sockets;
        this.captures = captures;
    }

    public void start() { onMain(() -> startInternal(false)); }

    /**
     * Takes effect when the next capture starts; a running capture keeps the archive it picked up.
     */
    void setHistoryAudioArchive(SessionAudioArchive archive) {
        historyAudioArchive = archive;
    }

    void setSubtitleAttributionDiscard(SubtitleAttributionDiscard discard) {
        subtitleAttributionDiscard = discard;
    }

    /**
     * Accepts the empty string or 1 to 128 characters from letters, digits, underscore and hyphen;
     * anything else, including null, throws before any state changes. The enhanced context is
     * rebound to the new owner at once.
     */
    void setHistoryGroup(String historyGroup) {
        if (historyGroup == null || !(historyGroup.isEmpty()
                || historyGroup.matches("[A-Za-z0-9_-]{1,128}"))) {
            throw new IllegalArgumentException("History group");
        }
        nextHistoryGroup = historyGroup;
        enhancedContext.owner(historyGroup);
    }

    public void startPushToTalk() { onMain(() -> startInternal(true)); }
    /**
     * Always records the flag for future captures. A live continuous, non-aoq session whose
     * capture mode differs is restarted: its input is finished, it moves to receiving so its
     * results still arrive, and a new session connects with the other capture profile.
     */
    public void setExternalPlaybackListening(boolean enabled) {
        onMain(() -> {
            if (closed) return;
            externalPlaybackListening = enabled;
            Session session = current;
            if (!wanted || session == null || session.aoq || session.pushToTalk
                    || session.finishing || !session.captureExpected
                    || session.externalPlayback == enabled || receiving.size() >= 2) return;
            streamEvent(session, "stream_capture_profile",
                    enabled ? "external_playback" : "conversation");
            // finishInput runs synchronously here because this lambda is already on the main
            // thread; it clears wanted, which is restored below so connect proceeds.
            finishInput();
            if (closed || current != session || session.ended.get()) return;
            receiving.put(session.generation, session);
            current = null;
            // While the old capture thread is still running it becomes retiring, and connect then
            // waits for its release through awaitRelease.
            if (!session.captureFinished) retiring = session;
            wanted = true;
            connect();
        });
    }

    /**
     * Capacity counts a live current session plus every receiving one, against a limit of 1 under
     * aoqTrial and 2 otherwise. For example, a finishing current session with one receiving
     * session gives 2, which is only allowed when aoq is off and nothing else blocks.
     */
    public boolean canStartPushToTalk() {
        Session session = current;
        int capacity = (session != null && !session.ended.get() ? 1 : 0)
                + receiving.size();
        return !closed && !wanted && isCaptureReleased() && capacity < (aoqTrial ? 1 : 2)
                && (session == null || session.finishing);
    }

    public boolean isPushToTalkActive() {
        Session session = current;
        return !closed && wanted && session != null && session.pushToTalk
                && !session.finishing && !session.ended.get();
    }

    public boolean hasContinuousInput() {
        Session session = current;
        return !closed && wanted && session != null && !session.pushToTalk
                && !session.finishing && !session.inputClosed && !session.ended.get();
    }

    /**
     * Lets a hold gesture reuse a continuous session that is already streaming audio instead of
     * reconnecting. Only runs on the main thread and only when the session is ready, still
     * capturing and has started audio.
     */
    public boolean adoptCurrentInputForPushToTalk() {
        if (Looper.myLooper() != Looper.getMainLooper()) return false;
        Session session = current;
        if (closed || !wanted || session == null || !session.ready
                || session.finishing || session.inputClosed
                || session.ended.get() || !session.captureExpected
                || session.captureFinished || session.audioStartedAt <= 0) {
            return false;
        }
        // An enhanced session keeps the history group it was opened with; when the pending group
        // differs, its input is finished and false tells the caller to start a fresh push-to-talk
        // session.
        if (session.qwenEnhanced && !session.historyGroup.equals(nextHistoryGroup)) {
            finishInput();
            return false;
        }
        session.pushToTalk = true;
        session.historyGroup = nextHistoryGroup;
        // Once adopted, the session is intent-driven, so any scheduled reconnection and the
        // failure count no longer apply.
        recovery = null;
        failures = 0;
        streamEvent(session, "stream_playback_capture", "explicit_hold_adopted");
        return true;
    }

    /**
     * The policy is updated immediately on the calling thread because the capture thread reads it
     * for every chunk; only the diagnostic event is posted to the main thread.
     */
    public void setPlaybackActive(boolean active) {
        if (closed) return;
        playbackCapture.setPlaybackActive(
                active, android.os.SystemClock.elapsedRealtime());
        onMain(() -> {
            if (closed) return;
            Session session = current;
            if (session != null) {
                streamEvent(session, "stream_playback_capture",
                        active ? "gate_on" : "gate_off_tail");
            }
        });
    }

    public void interruptPlaybackCapture() {
        onMain(() -> {
            if (closed) return;
            playbackCapture.interruptPlayback();
            Session session = current;
            if (session != null) {
                streamEvent(session, "stream_playback_capture", "explicit_barge_in");
            }
        });
    }

    public void enableFullDuplexPlaybackCapture(boolean enabled) {
        onMain(() -> {
            if (closed) return;
            playbackCapture.enableFullDuplex(enabled);
            Session session = current;
            if (session != null) {
                streamEvent(session, "stream_playback_capture",
                        enabled ? "duplex_opt_in" : "duplex_opt_out");
            }
        });
    }

    /**
     * Always false for injected captures, since only AndroidCapture exposes its effects.
     */
    public boolean isFullDuplexPlaybackCaptureAvailable() {
        Session session = current;
        return session != null && !session.ended.get()
                && session.capture instanceof AndroidCapture
                && ((AndroidCapture) session.capture).processing.aecEnabled();
    }

    /**
     * Reports the current session's audio source and effects together with the playback gate
     * state; a JSONException leaves whatever keys were already added.
     */
    public JSONObject playbackCaptureDiagnostics() {
        Session session = current;
        AndroidCapture capture = session != null && session.capture instanceof AndroidCapture
                ? (AndroidCapture) session.capture : null;
        CaptureProcessing processing = capture == null ? null : capture.processing;
        boolean aecEnabled = processing != null && processing.aecEnabled();
        JSONObject diagnostics = new JSONObject();
        try {
            diagnostics
                    .put("audioSource", capture == null ? "unallocated"
                            : capture.communicationSource
                            ? "voice_communication" : "mic")
                    .put("aecAvailable", processing != null && processing.aecAvailable())
                    .put("aecEnabled", aecEnabled)
                    .put("noiseSuppressorAvailable", processing != null
                            && processing.noiseSuppressorAvailable())
                    .put("noiseSuppressorEnabled", processing != null
                            && processing.noiseSuppressorEnabled())
                    .put("playbackActive", playbackCapture.isPlaybackActive())
                    .put("fullDuplexOptIn", playbackCapture.isFullDuplexOptIn())
                    .put("captureGated", playbackCapture.shouldGate(
                            android.os.SystemClock.elapsedRealtime(), aecEnabled))
                    .put("playbackGatedSamples", playbackCapture.gatedSamples())
                    .put("diagnosticPcm", "post_playback_gate");
        } catch (JSONException ignored) {}
        return diagnostics;
    }

    /**
     * Push-to-talk defers to canStartPushToTalk; continuous start is refused while any input is
     * draining or a retiring capture has not finished releasing. Both cases report a non-fatal
     * issue and leave state unchanged.
     */
    private void startInternal(boolean pushToTalk) {
        if (closed || wanted) return;
        if (pushToTalk ? !canStartPushToTalk()
                : isInputDraining() || retiring != null
                && (!retiring.captureFinished || !retiring.captureReleaseSucceeded)) {
            listener.onIssue("正在完成上一句，请稍候再按住说话。", false); return;
        }
        // A missing RECORD_AUDIO grant is reported as a fatal issue before any session or socket
        // is created.
        if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            listener.onIssue("请允许麦克风权限，才能开始语音翻译。", true); return;
        }
        // A finishing current session moves into receiving so its remaining results still arrive
        // while the new hold session becomes current.
        if (pushToTalk && current != null) {
            receiving.put(current.generation, current);
            current = null;
        }
        wanted = true;
        failures = 0;
        // Push-to-talk connects with an adopted hold, which starts capture before ready;
        // continuous input asks to preserve audio, which only matters when the continuous latency
        // trial is on.
        connect(pushToTalk, !pushToTalk);
    }
    /**
     * With no current session, drain is reported right away only when nothing is receiving (a null
     * retiring reports immediately). Otherwise the session is marked finishing, capture is
     * stopped, and the finish message goes out from flushAudio once capture has finished and
     * queued audio is sent.
     */
    public void finishInput() {
        onMain(() -> {
            wanted = false;
            recovery = null;
            Session session = current;
            if (session == null) {
                if (receiving.isEmpty()) notifyWhenReleased(retiring);
                return;
            }
            // Repeated calls after finishing has begun change nothing and add no extra timers.
            if (session.finishing) return;
            session.finishing = true;
            session.endReason = "input_finished";
            stopCapture(session);
            // A session that never started capture has nothing to release, so it is marked
            // finished and released here so the finish can be sent straight away.
            if (!session.captureExpected) {
                session.captureFinished = true;
                session.captureReleaseSucceeded = true;
            }
            flushAudio(session);
            // If the capture thread has not finished 5 s after finishInput, the session is ended
            // with interruptions and a fatal microphone-release issue is raised.
            main.postDelayed(() -> {
                if (active(session) && session.finishing
                        && !session.captureFinished) {
                    finishSession(session, "capture_release_timeout", true);
                    unsafeRelease();
                }
            }, 5_000);
            main.postDelayed(() -> {
                if (active(session) && session.finishing) {
                    listener.onIssue("这句语音等待完成超时，请检查网络后重新说。", false);
                    finishSession(session, "input_drain_timeout", true);
                }
            }, INPUT_DRAIN_TIMEOUT_MS);
        });
    }

    /**
     * True while a drain is pending, any session is receiving, or the current session is
     * finishing.
     */
    public boolean isInputDraining() {
        Session session = current;
        return pendingDrain != null || !receiving.isEmpty()
                || session != null && session.finishing;
    }
    /**
     * Each of current, retiring and pendingDrain must be absent or finished with a successful
     * release; a current session that never expected capture counts as released.
     */
    public boolean isCaptureReleased() {
        Session session = current;
        Session old = retiring;
        Session drain = pendingDrain;
        return (session == null || !session.captureExpected
                || session.captureFinished && session.captureReleaseSucceeded)
                && (old == null || old.captureFinished && old.captureReleaseSucceeded)
                && (drain == null || drain.captureFinished
                && drain.captureReleaseSucceeded);
    }
    public void stop() { onMain(() -> stopInternal("foreground_stop")); }
    /**
     * Open utterances are interrupted with route_changed before the stop, and only a continuous
     * session that was wanted before and still is afterwards is reconnected on the new route.
     */
    public void setDirectTranslationEnabled(boolean enabled) {
        onMain(() -> {
            if (closed || assistantListenUrl != null
                    || directTranslationEnabled == enabled) return;
            boolean wasWanted = wanted;
            directTranslationEnabled = enabled;
            Session session = current;
            boolean pushToTalk = session != null && session.pushToTalk;
            if (session != null) for (Item item : session.items.values()) {
                if (!item.cancelled && (!item.complete
                        || session.direct && !item.translationComplete)) {
                    item.complete = true;
                    item.translationComplete = true;
                    item.pendingTranslation = null;
                    listener.onInterrupted(item.id, "route_changed");
                }
            }
            // Rechecked because the onInterrupted callbacks above run synchronously and may have
            // closed the controller or changed the setting again.
            if (closed || directTranslationEnabled != enabled) return;
            boolean reconnect = wasWanted && wanted && !pushToTalk;
            stopInternal("route_changed");
            failures = 0;
            if (reconnect) { wanted = true; connect(); }
        });
    }
    public boolean isDirectTranslationEnabled() { return directTranslationEnabled; }
    void setVoiceTrial(boolean aoq, boolean soniox, DirectTrialCredentials personal) {
        setVoiceTrial(aoq, soniox, personal, false);
    }
    /**
     * Any call while the lecsync trial is on always restarts, since it clears that trial;
     * otherwise nothing happens unless a value changes. sonioxReview is kept only alongside
     * soniox.
     */
    void setVoiceTrial(boolean aoq, boolean soniox, DirectTrialCredentials personal,
                       boolean sonioxReview) {
        onMain(() -> {
            if (closed || assistantListenUrl != null) return;
            if (!lecsyncTrial && aoq == aoqTrial && soniox == sonioxTrial
                    && personal == personalTrial && sonioxReview == sonioxReviewTrial) return;
            stopInternal("route_changed");
            lecsyncTrial = false;
            aoqTrial = aoq;
            sonioxTrial = soniox;
            sonioxReviewTrial = soniox && sonioxReview;
            personalTrial = personal;
            failures = 0;
        });
    }
    /**
     * Enabling this trial clears every other direct-route trial so only one direct route is
     * configured at a time.
     */
    void setLecsyncTrial(boolean enabled) {
        onMain(() -> {
            if (closed || assistantListenUrl != null || lecsyncTrial == enabled) return;
            stopInternal("route_changed");
            lecsyncTrial = enabled;
            if (enabled) {
                aoqTrial = false;
                sonioxTrial = false;
                sonioxReviewTrial = false;
                personalTrial = null;
            }
            failures = 0;
        });
    }
    void setUltimateTrial(boolean enabled) {
        onMain(() -> {
            if (closed || assistantListenUrl != null || ultimateTrial == enabled) return;
            stopInternal("route_changed");
            ultimateTrial = enabled;
            failures = 0;
        });
    }
    void setRussianColloquialTrial(boolean enabled) {
        onMain(() -> {
            if (closed || assistantListenUrl != null
                    || russianColloquialTrial == enabled) return;
            stopInternal("route_changed");
            russianColloquialTrial = enabled;
            failures = 0;
        });
    }
    /**
     * Clears the enhanced context so recent originals from the previous mode are not sent as
     * context, then rebinds it to the pending history group.
     */
    void setQwenEnhancedTrial(boolean enabled) {
        onMain(() -> {
            if (closed || assistantListenUrl != null
                    || qwenEnhancedTrial == enabled) return;
            stopInternal("route_changed");
            qwenEnhancedTrial = enabled;
            enhancedContext.clear();
            enhancedContext.owner(nextHistoryGroup);
            failures = 0;
        });
    }

    int lastTransportStatus() {
        return lastTransportStatus;
    }

    /**
     * Clears wanted and any pending drain or recovery, bumps generation so queued plans and timers
     * no longer match, disposes the current and every receiving session, and resets the playback
     * gate. An endReason already set on the session is kept.
     */
    private void stopInternal(String endReason) {
        nextEnhancedPreroll = false;
        Session session = current;
        if (session != null && session.endReason.isEmpty()) session.endReason = endReason;
        wanted = false;
        generation++;
        recovery = null;
        pendingDrain = null;
        current = null;
        if (session != null) dispose(session, endReason);
        for (Session old : receiving.values()) dispose(old, endReason);
        receiving.clear();
        playbackCapture.reset();
    }

    /**
     * closed is set before stopping so callbacks already queued become no-ops; the cleanup
     * executor is shut down after stopInternal has queued its capture stops.
     */
    @Override
    public void close() {
        onMain(() -> {
            if (closed) return;
            closed = true;
            stopInternal("closed");
            captureCleanup.shutdown();
            NetworkCleanup.close(client, null);
        });
    }
    /**
     * On the main thread the action runs synchronously, so callers there see its effects before
     * returning; other threads post it to the main looper.
     */
    private void onMain(Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) action.run();
        else main.post(action);
    }
    /**
     * Stricter than active(): only the current, wanted session with input still open may keep
     * reading. The capture loop polls this, so clearing wanted or setting inputClosed makes it
     * stop.
     */
    private boolean capturing(Session session) {
        return !closed && current == session && wanted
                && !session.inputClosed && !session.ended.get();
    }

    private void connect() { connect(false, false); }

    /**
     * Blocks when account headers report the listen URL and token as blocked, except for the
     * soniox and personal trials. A retiring session must have finished and released its capture
     * first: an unfinished one defers through awaitRelease, and a failed release aborts with
     * unsafeRelease.
     */
    private void connect(boolean adoptedHold, boolean preserveContinuousAudio) {
        if (!wanted || closed) return;
        if (config != null && !sonioxTrial && personalTrial == null
                && AccountRequestHeaders.blocked(config.listenUrl(),
                "Bearer " + config.token)) {
            wanted = false;
            listener.onIssue(AccountRequestHeaders.insufficientMessage(false), true);
            return;
        }
        if (retiring != null) {
            if (!retiring.captureFinished) { awaitRelease(retiring, 0); return; }
            if (!retiring.captureReleaseSucceeded) { unsafeRelease(); return; }
            retiring = null;
        }
        // The new session takes the next generation and becomes current before any socket exists,
        // so active() accepts its early callbacks.
        Session session = new Session(++generation, adoptedHold);
        session.initialContinuousPreroll =
                preserveContinuousAudio && session.continuousLatencyTrial;
        session.renewalPreroll = session.qwenEnhanced && nextEnhancedPreroll
                && !adoptedHold;
        nextEnhancedPreroll = false;
        current = session;
        streamEvent(session, "stream_waiting_ready",
                adoptedHold ? "explicit_hold_bounded_preroll"
                        : session.initialContinuousPreroll
                        ? "continuous_trial_bounded_preroll"
                        : session.renewalPreroll
                            ? "enhanced_renewal_bounded_preroll"
                            : "ready_before_capture_no_audio_yet");
        // Rechecked after streamEvent because the listener call may have stopped or closed the
        // controller.
        if (!active(session)) return;
        // In the preroll cases capture starts before ready, so audio collects in pendingAudio
        // while the socket connects; otherwise the ready event starts capture.
        if (adoptedHold || session.renewalPreroll || session.initialContinuousPreroll) {
            startCapture(session);
        }
        Request request = speechRequest(session);
        try {
            WebSocketListener socketListener = new WebSocketListener() {
                // OkHttp delivers on its own thread; posting keeps receive and all session state
                // on the main thread.
                @Override public void onMessage(WebSocket socket, String text) {
                    main.post(() -> receive(session, text));
                }
                // The protocol carries audio only upstream, so any binary frame from the server is
                // treated as invalid and triggers recovery.
                @Override public void onMessage(WebSocket socket, ByteString bytes) {
                    fail(session, "语音服务返回异常，正在重新连接。", false, false,
                            "INVALID_MESSAGE");
                }
                @Override public void onFailure(
                        WebSocket socket, Throwable error, Response response) {
                    lastTransportFailure = error == null
                            ? "unknown" : error.getClass().getSimpleName();
                    lastTransportStatus = response == null ? 0 : response.code();
                    // HTTP 401 or 403 count as authorization failures except on aoq and soniox
                    // routes; 402 is insufficient balance; on aoq, every other failure is treated
                    // as fatal rather than retried.
                    boolean authorization = !session.aoq && !session.soniox && response != null
                            && (response.code() == 401 || response.code() == 403);
                    boolean insufficientBalance = response != null && response.code() == 402;
                    boolean qianwenLimit = session.aoq && !insufficientBalance;
                    String message;
                    if (response != null && response.code() == 429) {
                        message = "Soniox 测试额度暂时达到上限，请稍后再试。";
                    } else if (response != null && response.code() == 403) {
                        message = "当前账号未开通 Soniox 测试，请换用测试账号。";
                    } else {
                        message = qianwenLimit ? "千问直连中断，请检查网络或切回旧线路。"
                                : session.soniox ? "Soniox 连接失败，请检查网络或切回旧线路。"
                                : "语音连接中断，正在重新连接。";
                    }
                    // A 402 is recorded against the request URL and its Authorization header so
                    // later connects can be blocked before opening a socket.
                    if (insufficientBalance) {
                        AccountRequestHeaders.status(request.url().toString(),
                                request.header("Authorization"), 402);
                    }
                    if (response != null) response.close();
                    // Message precedence is lecsync, then soniox, then balance, authorization, aoq
                    // and the generic retry text. Authorization, balance, aoq and soniox failures
                    // stop reconnecting; all others retry with backoff.
                    fail(session, session.lecsync
                            ? (insufficientBalance
                            ? AccountRequestHeaders.insufficientMessage(false)
                            : "LecSync 连接失败，请检查网络或切回原线路。")
                            : session.soniox
                            ? message
                            : insufficientBalance
                            ? AccountRequestHeaders.insufficientMessage(false)
                            : authorization
                            ? "测试口令已失效，请重新激活。"
                            : qianwenLimit ? "千问直连中断，请检查网络或切回旧线路。"
                            : "语音连接中断，正在重新连接。",
                            authorization || insufficientBalance || qianwenLimit
                                    || session.soniox, authorization,
                            insufficientBalance ? "INSUFFICIENT_BALANCE"
                                    : authorization ? "UNAUTHORIZED" : "TRANSPORT_FAILURE");
                }
                // Echoing the server's close code completes the closing handshake; the onClosed
                // that follows fails the session, which is a no-op once it has been disposed.
                @Override public void onClosing(WebSocket socket, int code, String reason) {
                    socket.close(code, null);
                }
                @Override public void onClosed(WebSocket socket, int code, String reason) {
                    fail(session, "语音连接已结束，正在重新连接。", false, false,
                            "CONNECTION_CLOSED");
                }
            };
            // Lets the direct-route socket wrappers end a continuous session's input; push-to-talk
            // sessions are left to the hold gesture.
            Runnable externalFinish = () -> {
                if (current == session && active(session) && !session.pushToTalk) finishInput();
            };
            // The lecsync, soniox and aoq routes wrap the request in their own socket classes over
            // the shared client; every other route opens through the socket factory.
            session.socket = session.lecsync
                    ? new LecSyncSpeechSocket(request, config.baseUrl, client, socketListener,
                    externalFinish)
                    : session.soniox
                    ? new SonioxSpeechSocket(request, config.baseUrl, client, socketListener,
                    externalFinish)
                    : session.aoq
                    ? new AoqDirectSpeechSocket(
                    activity, request, config.baseUrl, client, socketListener, session.history,
                    session.personal, externalFinish)
                    : sockets.open(request, socketListener);
        } catch (RuntimeException error) {
            fail(session, "语音连接未能建立，请检查网络后重试。", false, false,
                    "TRANSPORT_FAILURE");
            return;
        }
        // Usually a no-op because the session is not ready yet; it only sends once ready, but
        // keeps the flushing path uniform.
        flushAudio(session);
        // A session that has not received ready within 15 s is failed with START_TIMEOUT and goes
        // through normal recovery.
        main.postDelayed(() -> {
            if (active(session) && !session.ready) {
                fail(session, "语音连接超时，正在重试。", false, false, "START_TIMEOUT");
            }
        }, 15_000L);
    }

    /**
     * Not marshalled to the main thread and stops nothing; it only changes which later
     * push-to-talk sessions qualify for the hold trial.
     */
    void setHoldLatencyTrial(boolean enabled) {
        holdLatencyTrial = enabled;
    }

    void setContinuousLatencyTrial(boolean enabled) {
        onMain(() -> {
            if (closed || assistantListenUrl != null
                    || continuousLatencyTrial == enabled) return;
            continuousLatencyTrial = enabled;
            stopInternal("route_changed");
            failures = 0;
        });
    }

    /**
     * The URL is the assistant endpoint when set, otherwise the live-translate URL for direct
     * routes other than soniox, otherwise the listen URL. The bearer token is added only when a
     * config exists.
     */
    private Request speechRequest(Session session) {
        Request.Builder builder = new Request.Builder().url(assistantListenUrl == null
                ? (session.direct && !session.soniox ? config.liveTranslateUrl() : config.listenUrl())
                : assistantListenUrl);
        if (config != null) {
            builder.header("Authorization", "Bearer " + config.token);
        }
        if (session.qwenEnhanced) {
            builder.header("X-Wan-ASR-Profile", "qwen-enhanced-v1");
            if (session.holdLatencyTrial) {
                builder.header("X-Wan-Latency-Trial", "hold-v1");
            } else if (session.continuousLatencyTrial) {
                builder.header("X-Wan-Latency-Trial", "continuous-v1");
            }
            // Recent confirmed originals for this history group are sent as base64url JSON without
            // padding or line breaks; when there are none, or anything throws, the context header
            // is simply left off.
            try {
                JSONArray rows = new JSONArray();
                for (QwenEnhancedSpeechContext.Row row : enhancedContext.snapshot(
                        session.historyGroup,
                        android.os.SystemClock.elapsedRealtime())) {
                    rows.put(new JSONObject()
                            .put("language", row.language)
                            .put("text", row.text));
                }
                if (rows.length() > 0) {
                    builder.header("X-Wan-ASR-Context", Base64.encodeToString(
                            new JSONObject().put("recentOriginals", rows).toString()
                                    .getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE
                                    | Base64.NO_PADDING | Base64.NO_WRAP));
                }
            } catch (Exception ignored) {}
        } else if (session.russianColloquial) {
            builder.header("X-Wan-ASR-Profile", "russian-colloquial-v2");
        } else if (session.ultimate) {
            builder.header("X-Wan-ASR-Profile", "ultimate-context-v1");
        }
        return AccountRequestHeaders.attach(builder.build());
    }
    /**
     * Only runs on the main thread for an active session. Messages over 65,536 characters,
     * malformed JSON, missing required fields, or events that break the protocol all throw and are
     * handled uniformly as INVALID_MESSAGE.
     */
    private void receive(Session session, String text) {
        if (!active(session)) return;
        if (text == null || text.length() > 65_536) {
            fail(session, "语音服务返回异常，正在重新连接。", false, false, "INVALID_MESSAGE"); return;
        }
        try {
            JSONObject event = new JSONObject(text);
            String type = event.optString("type", "");
            if ("ready".equals(type)) {
                // A second ready, a sample rate other than 16 kHz, or more than one channel is a
                // protocol error; the route must be live exactly when this session is direct.
                if (session.ready || event.optInt("sampleRate") != SAMPLE_RATE
                        || event.optInt("channels") != 1) {
                    throw new IllegalArgumentException();
                }
                if (session.direct && !"live".equals(event.optString("route", ""))) {
                    throw new IllegalArgumentException();
                }
                if (!session.direct && "live".equals(event.optString("route", ""))) {
                    throw new IllegalArgumentException();
                }
                session.ready = true;
                session.readyAt = android.os.SystemClock.elapsedRealtime();
                // Only latency-trial sessions may widen the head start, and only to a whole value
                // from 1,000 to 5,000 ms; other values keep the default 1,000 ms.
                Object eventCatchUp = event.opt("catchUpMs");
                if ((session.holdLatencyTrial || session.continuousLatencyTrial)
                        && eventCatchUp instanceof Number) {
                    long requested = ((Number) eventCatchUp).longValue();
                    if (requested >= 1_000 && requested <= 5_000) {
                        session.catchUpMs = requested;
                    }
                }
                // An advertised model that fails safeModel falls back to the route default, and
                // the stream_ready detail records whether the model was absent, accepted or
                // replaced.
                String advertisedModel = event.optString("model", "");
                session.model = safeModel(advertisedModel, session.direct ? LIVE_MODEL
                        : "qwen-audio-3.1-asr-flash-streaming");
                streamEvent(session, "stream_ready", !event.has("model")
                        ? "legacy_model_fallback"
                        : session.model.equals(advertisedModel)
                        ? "model_reported" : "invalid_model_fallback");
                // Preroll sessions already started capture in connect; a session that began
                // finishing before ready never starts it.
                if (!session.captureExpected && !session.finishing) startCapture(session);
                flushAudio(session);
                if (session.qwenEnhanced && !session.pushToTalk) {
                    scheduleEnhancedRenewal(session);
                }
            } else if ("utterance".equals(type)) {
                item(session, event.getLong("id"));
            } else if ("transcript".equals(type)) {
                // Transcripts before ready break the protocol; events for a complete or cancelled
                // item are ignored so a late partial cannot reopen it.
                if (!session.ready) throw new IllegalArgumentException();
                Item item = item(session, event.getLong("id")); if (item.complete || item.cancelled) return;
                String transcript = event.getString("text");
                if (transcript.length() > 4_000) throw new IllegalArgumentException();
                boolean complete = event.getBoolean("complete");
                if (session.qwenEnhanced) {
                    session.lastTranscriptAt =
                            android.os.SystemClock.elapsedRealtime();
                }
                // When attribution withholds a transcript, the item is marked pending so its
                // translations stay buffered; a withheld complete transcript cancels the item and
                // hands its id to the discard hook instead of any recognition callback.
                if (subtitleAttributionDiscard != null && !session.pushToTalk
                        && StandaloneSubtitleAttribution.withhold(transcript, complete)) {
                    item.attributionPending = true;
                    if (complete) {
                        item.cancelled = item.complete = item.translationComplete = true;
                        item.pendingTranslation = null;
                        subtitleAttributionDiscard.discard(item.id);
                    }
                    return;
                }
                item.attributionPending = false;
                JSONObject verificationValue =
                        event.optJSONObject("verification");
                // safeStage keeps only pending, verified or fallback, which is why the critical
                // checks below read the raw stage from verificationValue.
                String verificationStage = safeStage(verificationValue);
                Object verificationAllowed = verificationValue == null
                        ? null : verificationValue.opt("translationAllowed");
                String prediction = session.qwenEnhanced
                        ? enhancedEvidenceReason(verificationValue) : "";
                // Blocks only when the enhanced reason starts with CREDIT_, translationAllowed is
                // exactly false and the stage is pending or critical. For example,
                // SOURCE_CREDIT_PENDING maps to CREDIT_PENDING, so with translationAllowed false
                // and stage pending this is true.
                boolean predictionBlocksTranslation = !prediction.isEmpty()
                        && prediction.startsWith("CREDIT_")
                        && Boolean.FALSE.equals(verificationAllowed)
                        && ("pending".equals(verificationStage)
                        || "critical".equals(verificationValue.optString("stage")));
                // The trial verdict counts only when translationAllowed is an actual boolean; a
                // missing or non-boolean value leaves translation allowed.
                boolean trialVerificationPresent =
                        (session.russianColloquial
                                || session.qwenEnhanced && !prediction.isEmpty())
                                && verificationAllowed instanceof Boolean;
                boolean trialTranslationAllowed = !trialVerificationPresent
                        || Boolean.TRUE.equals(verificationAllowed);
                // For russianColloquial, a critical stage or a complete transcript whose
                // translation is disallowed is escalated to critical, which routes it to
                // onUncertain below.
                if (session.russianColloquial && verificationValue != null
                        && ("critical".equals(verificationValue.optString("stage"))
                        || complete && !trialTranslationAllowed)) {
                    verificationStage = "critical";
                }
                if (predictionBlocksTranslation && complete) {
                    verificationStage = "critical";
                }
                String aliasModel = event.has("model")
                        ? safeModel(event.optString("model", ""), session.model)
                        : session.model;
                // Completion is sticky: once a complete transcript arrives, later events for the
                // item return early above. A missing beginMs leaves the earlier value in place.
                if (complete) item.complete = true; long begin = event.optLong("beginMs", -1L); long end = event.optLong("endMs", -1L);
                if (begin >= 0) item.beginMs = begin;
                if (session.direct) {
                    directSource(session, item, event, transcript, complete, aliasModel, end);
                    return;
                }
                // The last strong language is passed as a hint only if it was confirmed within the
                // last 60 s.
                String recentLanguage = (android.os.SystemClock.elapsedRealtime() - session.lastLanguageAt) <= 60_000L ? session.lastLanguage : "";
                CloudLanguagePolicy.Result language = CloudLanguagePolicy.detect(transcript, event.optString("language", ""), recentLanguage);
                // Only complete, strongly detected and unblocked transcripts update the hint, and
                // for enhanced sessions they also become context rows for later requests.
                if (complete && language.isStrong() && !predictionBlocksTranslation) {
                    session.lastLanguage = language.language;
                    session.lastLanguageAt = android.os.SystemClock.elapsedRealtime();
                    if (session.qwenEnhanced) {
                        enhancedContext.confirm(
                                item.historyGroup, item.id, transcript, language.language,
                                session.lastLanguageAt);
                    }
                }
                // Audio is sliced only for complete transcripts. Latency is now minus audio start
                // minus beginMs: audio started 10,000 ms ago with beginMs 8,000 gives 2,000 ms; -1
                // means audio never started.
                short[] completeAudio = complete ? session.history.slice(
                        item.beginMs, end) : null;
                long latency = session.audioStartedAt == 0L ? -1L : Math.max(0L,
                        android.os.SystemClock.elapsedRealtime() - session.audioStartedAt - Math.max(0L, item.beginMs)); if (completeAudio != null) listener.onAudio(item.id, completeAudio, SAMPLE_RATE); listener.onUtterance(item.id);
                JSONObject recognitionDiagnostics = new JSONObject()
                        .put("decision", language.reason.code)
                        .put("streamId", session.streamId)
                        .put("beginMs", item.beginMs)
                        .put("endMs", end)
                        .put("stage", verificationStage);
                if (session.qwenEnhanced) {
                    JSONObject source = event.optJSONObject("sourceEvidence");
                    String providerHash = source == null ? ""
                            : source.optString("providerTextSha256", "");
                    // Source evidence is reported only with a well-formed 64-character lowercase
                    // hex hash; the restored token is added only if it is 2 to 12 lowercase
                    // Cyrillic letters.
                    if (providerHash.matches("[a-f0-9]{64}")) {
                        recognitionDiagnostics
                                .put("providerTextSha256", providerHash)
                                .put("prefixRestored",
                                        source.optBoolean("prefixRestored", false));
                        String restoredToken = source.optString("restoredToken", "");
                        if (restoredToken.matches("[а-яё]{2,12}")) {
                            recognitionDiagnostics.put("restoredToken",
                                    restoredToken);
                        }
                    }
                }
                if (session.russianColloquial && verificationValue != null) {
                    Object reviewCode = verificationValue.opt("reviewCode");
                    // reviewCode is copied only when it is an integral number from 0 to 10, so
                    // fractional or out-of-range values are dropped.
                    if (reviewCode instanceof Number
                            && ((Number) reviewCode).doubleValue()
                            == ((Number) reviewCode).intValue()
                            && ((Number) reviewCode).intValue() >= 0
                            && ((Number) reviewCode).intValue() <= 10) {
                        recognitionDiagnostics.put("reviewCode",
                                ((Number) reviewCode).intValue());
                    }
                    if (trialVerificationPresent) {
                        recognitionDiagnostics.put("translationAllowed",
                                trialTranslationAllowed ? 1 : 0);
                    }
                }
                // For enhanced sessions with a recognised reason, the diagnostics code is 3 when
                // blocked, 1 for a primary-retained fact disagreement and 2 for every other
                // reason.
                if (session.qwenEnhanced && !prediction.isEmpty()) {
                    recognitionDiagnostics.put("translationAllowed",
                            predictionBlocksTranslation ? 0 : 1);
                    recognitionDiagnostics.put("reviewCode",
                            predictionBlocksTranslation ? 3
                                    : "FACT_DISAGREEMENT_PRIMARY_RETAINED".equals(prediction)
                                    ? 1 : 2);
                }
                listener.onRecognitionDiagnostics(
                        item.id, recognitionDiagnostics.toString(), complete);
                listener.onRecognition(item.id, transcript, language.language, complete, latency, aliasModel);
                // A blocked transcript still reaches onRecognition, but skips final, draft and
                // partial delivery; only its complete form is reported as uncertain.
                if (predictionBlocksTranslation) {
                    if (complete) listener.onUncertain(
                            item.id, transcript, language.language);
                    return;
                }
                // The warning is shown at most once per item, and only for the two reasons that do
                // not block translation.
                if (session.qwenEnhanced && complete && !item.sourceWarningShown
                        && ("FACT_DISAGREEMENT_PRIMARY_RETAINED".equals(prediction)
                        || "NOVEL_REVIEW_CREDIT".equals(prediction))) {
                    item.sourceWarningShown = true;
                    listener.onSourceWarning(
                            item.id, language.language,
                            "FACT_DISAGREEMENT_PRIMARY_RETAINED".equals(prediction) ? 1 : 2);
                }
                // Delivery order: russianColloquial critical finals go to onUncertain; known
                // languages go to final, pending-stage draft or partial; an unknown complete
                // language outside assistant mode sends an empty final plus a non-fatal issue.
                if (session.russianColloquial && complete
                        && "critical".equals(verificationStage)) {
                    listener.onUncertain(item.id, transcript, language.language);
                } else if (language.isKnown()) {
                    // Only a non-blank transcript in a known language counts as progress that
                    // resets the failure count.
                    if (!transcript.trim().isEmpty()) failures = 0;
                    if (complete) listener.onFinal(transcript, language.language,
                            session.continuousLatencyTrial && !session.pushToTalk);
                    else if ("pending".equals(verificationStage)) {
                        listener.onSentenceDraft(transcript, language.language, session.continuousLatencyTrial);
                    } else {
                        listener.onPartial(transcript, language.language, session.continuousLatencyTrial);
                    }
                } else if (complete && assistantListenUrl == null) { listener.onFinal("", ""); listener.onIssue("这句语种暂不明确，请继续用中文或俄语说完整句。", false); }
            } else if ("translation".equals(type)) {
                // Translations are valid only on a ready direct session and must name two
                // different languages drawn from zh and ru.
                if (!session.direct || !session.ready) throw new IllegalArgumentException();
                Item item = item(session, event.getLong("id"));
                if (item.cancelled || item.translationComplete) return;
                String source = event.getString("source"), target = event.getString("target");
                if (!pair(source, target)) throw new IllegalArgumentException();
                String translatedText = event.getString("text");
                if (translatedText.length() > 4_000) {
                    throw new IllegalArgumentException();
                } boolean complete = event.getBoolean("complete");
                // A withheld translation is dropped without buffering; the matching source
                // transcript decides the item's fate.
                if (subtitleAttributionDiscard != null && !session.pushToTalk
                        && StandaloneSubtitleAttribution.withhold(translatedText, complete)) {
                    return;
                }
                String aliasModel = event.has("model")
                        ? safeModel(event.optString("model", ""), session.model)
                        : session.model;
                PendingTranslation translation = new PendingTranslation(
                        translatedText, source, target, complete, aliasModel);
                // A known source language that disagrees cancels the item; an unknown source or
                // pending attribution buffers the translation; otherwise it is delivered at once.
                if (!item.attributionPending && !item.sourceLanguage.isEmpty()
                        && !item.sourceLanguage.equals(source)) cancelDirect(item, "source_direction_changed");
                else if (item.sourceLanguage.isEmpty() || item.attributionPending) {
                    if (item.pendingTranslation == null || !item.pendingTranslation.complete) item.pendingTranslation = translation;
                } else deliverDirectTranslation(item, translation);
            } else if ("cancelled".equals(type)) {
                if (!session.direct || !session.ready) throw new IllegalArgumentException();
                Item item = item(session, event.getLong("id"));
                String reason = event.optString("reason", "cancelled");
                // The server's reason is forwarded only if it is 1 to 64 lowercase letters or
                // underscores; anything else becomes cancelled.
                cancelDirect(item, reason.matches("[a-z_]{1,64}") ? reason
                        : "cancelled");
            } else if ("usage".equals(type)) {
                // Usage is accepted only on a ready direct session with a zh or ru target, at most
                // 4,096 characters once serialised, and made only of numbers as numericUsage
                // requires.
                if (!session.direct || !session.ready || !language(event.optString(
                        "target", ""))) {
                    throw new IllegalArgumentException();
                } JSONObject usage = event.getJSONObject("usage");
                String usageText = usage.toString();
                if (usageText.length() > 4_096
                        || !numericUsage(usage, 0)) throw new IllegalArgumentException();
                listener.onDirectUsage(event.has("model")
                                ? safeModel(event.optString("model", ""), session.model)
                                : session.model,
                        event.getString("target"), usageText);
            } else if ("error".equals(type)) {
                // Connection-limit codes on the lecsync and soniox routes stop reconnecting, since
                // retrying would hit the same limit.
                if (session.lecsync && "LECSYNC_LIMIT".equals(event.optString("code"))) {
                    fail(session, "LecSync 连接数已达上限，请稍后再试。",
                            true, false, "LECSYNC_LIMIT");
                    return;
                }
                if (session.soniox && "SONIOX_LIMIT".equals(event.optString("code"))) {
                    fail(session, "Soniox 测试额度暂时达到上限，请稍后再试。", true, false, "SONIOX_LIMIT");
                    return;
                }
                // Other error codes are normalised by safeCode; authorization and balance errors
                // stop, and anything else retries with backoff.
                String errorCode = CloudSessionRecoveryPolicy.safeCode(event.optString("code", ""));
                boolean authorization = "UNAUTHORIZED".equals(errorCode);
                boolean insufficientBalance = "INSUFFICIENT_BALANCE".equals(errorCode);
                if (insufficientBalance && config != null) {
                    AccountRequestHeaders.status(config.listenUrl(), "Bearer " + config.token, 402, false);
                }
                fail(session, insufficientBalance ? AccountRequestHeaders.insufficientMessage(false)
                                : authorization
                                ? "测试口令已失效，请重新激活。"
                                : "语音连接正在恢复，请稍候。",
                        authorization || insufficientBalance, authorization, errorCode);
            } else if ("renew".equals(type)) {
                // Only honoured for ready, continuous enhanced sessions that are not finishing.
                // The flag adds 5 s to the age the renewal check sees, and the check runs now
                // instead of at its next delayed slot.
                if (session.qwenEnhanced && session.ready
                        && !session.pushToTalk && !session.finishing) {
                    session.serverRenewalRequested = true;
                    scheduleEnhancedRenewal(session);
                    main.removeCallbacks(session.enhancedRenewal);
                    main.post(session.enhancedRenewal);
                }
            } else if ("finished".equals(type)) {
                // finished is expected only after this client sent finish while finishing; at any
                // other time it counts as an unexpected end and triggers recovery.
                if (session.finishing && session.finishSent) {
                    finishSession(session, "input_finished", false);
                } else {
                    fail(session, "语音连接正在更新，请稍候。", false, false,
                            "FINISHED");
                }
            }
        } catch (Exception error) {
            fail(session, "语音服务返回异常，正在重新连接。", false, false, "INVALID_MESSAGE");
        }
    }
    /**
     * Direct-route transcript handling: the server must report zh or ru, and a resolved language
     * that differs from the item's earlier one cancels it. Buffered translations are delivered
     * once the source language is known.
     */
    private void directSource(Session session, Item item, JSONObject event, String text, boolean complete, String model, long end) throws Exception {
        String language = event.optString("language", ""); if (!language(language)) throw new IllegalArgumentException();
        String recentLanguage = (android.os.SystemClock.elapsedRealtime() - session.lastLanguageAt) <= 60_000L ? session.lastLanguage : "";
        CloudLanguagePolicy.Result resolved = CloudLanguagePolicy.detect(text, language, recentLanguage);
        if (resolved.isKnown() && !item.sourceLanguage.isEmpty()
                && !item.sourceLanguage.equals(resolved.language)) {
            cancelDirect(item, "source_direction_changed");
            return;
        }
        // A strong complete detection becomes the 60-second language hint, as in receive.
        if (complete && resolved.isStrong()) { session.lastLanguage = resolved.language; session.lastLanguageAt = android.os.SystemClock.elapsedRealtime(); }
        short[] completeAudio = complete ? session.history.slice(
                item.beginMs, end) : null;
        // Same latency and audio rules as receive, except complete audio is not passed to onAudio
        // on the soniox and lecsync routes.
        long latency = session.audioStartedAt == 0L ? -1L : Math.max(0L, android.os.SystemClock.elapsedRealtime() - session.audioStartedAt - Math.max(0L, item.beginMs)); if (completeAudio != null && !session.soniox && !session.lecsync) listener.onAudio(item.id, completeAudio, SAMPLE_RATE); listener.onUtterance(item.id); listener.onRecognitionDiagnostics(item.id, new JSONObject().put("decision", resolved.reason.code).put("streamId", session.streamId).put("beginMs", item.beginMs).put("endMs", end).toString(), complete); listener.onRecognition(item.id, text, resolved.language, complete, latency, model);
        // An unknown language only cancels the item once the transcript is complete; unknown
        // partials are reported through onRecognition and otherwise ignored.
        if (!resolved.isKnown()) { if (complete) cancelDirect(item, "language_unknown"); return; }
        item.sourceLanguage = resolved.language; if (!text.trim().isEmpty()) failures = 0; listener.onDirectSource(item.id, text, resolved.language, complete);
        // The buffered translation is taken out before delivery, so it is delivered or cancelled
        // at most once.
        PendingTranslation pending = item.pendingTranslation; item.pendingTranslation = null;
        if (pending != null) {
            if (!item.sourceLanguage.equals(pending.source)) cancelDirect(item, "source_direction_changed");
            else deliverDirectTranslation(item, pending);
        }
    }
    /**
     * A complete translation marks the item done, after which receive drops any later translation
     * for it.
     */
    private void deliverDirectTranslation(Item item, PendingTranslation translation) {
        if (item.cancelled || item.translationComplete) return;
        if (translation.complete) item.translationComplete = true; listener.onDirectTranslation(item.id, translation.text, translation.source, translation.target, translation.complete, translation.model);
    }
    /**
     * Idempotent: the first call marks the item complete, translated and cancelled and notifies
     * the listener; later calls do nothing.
     */
    private void cancelDirect(Item item, String reason) {
        if (item.cancelled) return; item.cancelled = item.complete = item.translationComplete = true; item.pendingTranslation = null;
        listener.onDirectCancelled(item.id, reason);
    }
    private static boolean language(String language) { return "zh".equals(language) || "ru".equals(language); }
    private static boolean pair(String source, String target) { return language(source) && language(target) && !source.equals(target); }
    /**
     * Accepts up to three nesting levels (depth 0 to 2) with at most 16 keys each, named with 1 to
     * 40 lowercase letters or underscores. Values must be nested objects or finite numbers from 0
     * to 1e12; {"input_tokens":12,"details":{"audio":3}} passes, while a string or array value
     * fails.
     */
    private static boolean numericUsage(JSONObject object, int depth) throws Exception {
        if (depth > 2 || object.length() > 16) return false;
        java.util.Iterator<String> names = object.keys();
        while (names.hasNext()) {
            String name = names.next(); if (!name.matches("[a-z_]{1,40}")) return false;
            Object value = object.get(name);
            if (value instanceof org.json.JSONObject) { if (!numericUsage((JSONObject) value, depth + 1)) return false; }
            else if (!(value instanceof Number)) return false;
            else { double number = ((Number) value).doubleValue(); if (Double.isNaN(number) || Double.isInfinite(number) || number < 0 || number > 1E12) return false; }
        } return true;
    }
    /**
     * Server ids must be positive; each new one is mapped to a fresh local id from NEXT_ID, and a
     * session keeps at most 4,096 items before further new ids are treated as a protocol error.
     */
    private Item item(Session session, long id) {
        if (id <= 0) throw new IllegalArgumentException();
        Item item = session.items.get(id); if (item == null) {
            if (session.items.size() >= 4_096) throw new IllegalArgumentException();
            item = new Item(NEXT_ID.incrementAndGet(), session.historyGroup); session.items.put(id, item);
            if (!item.historyGroup.isEmpty()) {
                try {
                    // Listener exceptions are swallowed so a failing history hook cannot abort
                    // message handling.
                    listener.onHistoryGroup(item.id, item.historyGroup);
                } catch (RuntimeException ignored) {}
            }
        }
        return item;
    }
    private void startCapture(Session session) {
        // Runs at most once per session; captureExpected is set before the thread starts so
        // finishInput and dispose know a release must be awaited.
        if (session.captureExpected || !capturing(session)) return;
        session.externalPlayback = externalPlaybackListening;
        session.captureExpected = true;
        session.captureThread = new Thread(() -> {
            Capture local = null;
            byte[] buffer = new byte[FRAME_BYTES];
            int filled = 0;
            try {
                android.os.Process.setThreadPriority(
                        android.os.Process.THREAD_PRIORITY_AUDIO);
                // Creating the capture can block or throw, so it happens on the capture thread,
                // and its exceptions reach the catch blocks below.
                local = captures == null
                        ? new AndroidCapture(session.externalPlayback, main,
                        silenced -> onMain(() -> recordingSilenced(session, silenced)))
                        : captures.create();
                // Publishing the capture and starting it under captureGate serialises with
                // stopCapture: a stop queued before this point finds capturing false here and
                // never starts, and one queued after sees the capture and stops it.
                synchronized (session.captureGate) {
                    session.capture = local;
                    if (local instanceof AndroidCapture) {
                        session.recorder = ((AndroidCapture) local).recorder;
                    }
                    // Returning from inside try still runs the finally block, which stops and
                    // releases the capture just created.
                    if (!capturing(session)) return;
                    local.start(); session.audioStartedAt = android.os.SystemClock.elapsedRealtime();
                    session.archive = historyAudioArchive;
                    if (session.archive != null) {
                        session.archive.startStream(session.streamId,
                                System.currentTimeMillis());
                    }
                }
                streamEvent(session, "stream_started",
                        session.pushToTalk ? "microphone_started_on_hold"
                                : session.initialContinuousPreroll
                                ? "microphone_started_on_continuous_trial"
                                : session.renewalPreroll ? "microphone_started_on_renewal"
                                : "microphone_started_after_ready");
                if (local instanceof AndroidCapture) {
                    AndroidCapture android = (AndroidCapture) local;
                    boolean echo = android.processing.aecEnabled();
                    boolean noise = android.processing.noiseSuppressorEnabled();
                    streamEvent(session, "stream_capture_processing",
                            (android.communicationSource ? "communication" : "mic")
                            + (echo ? "_aec" : "") + (noise ? "_ns" : "")
                                    + (echo || noise ? "" : "_plain"));
                }
                // Each outer pass fills one 1280-byte frame from as many reads as needed; a frame
                // left short when capture ends is still sent below.
                while (capturing(session)) {
                    filled = 0; int quiet = 0;
                    while (filled < FRAME_BYTES) {
                        if (!capturing(session)) break;
                        int requested = FRAME_BYTES - filled;
                        int read = local.read(buffer, filled, requested);
                        if (read <= 0) {
                            // A failed read while input is still wanted is a capture failure.
                            if (capturing(session)) throw new IllegalStateException();
                            break;
                        }
                        // An odd byte count would split a 16-bit sample and a read larger than
                        // requested would overrun the frame, so both are capture failures.
                        if ((read & 1) != 0 || read > requested) {
                            throw new IllegalStateException();
                        }
                        boolean aecEnabled = local instanceof AndroidCapture
                                && ((AndroidCapture) local).processing.aecEnabled();
                        long playbackGateNow = android.os.SystemClock.elapsedRealtime();
                        // True when the system silenced the client, capture is in
                        // external-playback mode, playback is active, or the playback gate applies
                        // at this moment; its negation is what AudioQuietEvidence.classify
                        // receives.
                        boolean sourcePolicyAllowsRecording = session.captureSilenced
                                || session.externalPlayback
                                || playbackCapture.isPlaybackActive()
                                || playbackCapture.shouldGate(playbackGateNow, aecEnabled);
                        int observed = AudioQuietEvidence.classify(
                                buffer, filled, read, !sourcePolicyAllowsRecording);
                        // Across one frame, a chunk classified 1 sticks, while -1 replaces only a
                        // value that is not 1; 0 never overrides. The frame's result feeds the
                        // activity level.
                        if (observed == 1
                                || observed == -1
                                && quiet != 1) {
                            quiet = observed;
                        }
                        // The archive receives each chunk after playbackCapture.process has run
                        // over the same buffer region.
                        playbackCapture.process(buffer, filled, read,
                                android.os.SystemClock.elapsedRealtime(), aecEnabled);
                        if (session.archive != null) {
                            session.archive.pcm(session.streamId, buffer, filled, read);
                        }
                        filled += read;
                    }
                    if (filled > 0) {
                        // Activity is throttled to one post per 160 ms and omitted in assistant
                        // mode. On the main thread it reports the level only if the session is
                        // ready, not silenced, the post is under 1 s old, the send queue holds
                        // under 32,000 bytes and audio was sent within the last second; otherwise
                        // -1.
                        if (assistantListenUrl == null) {
                            long now = android.os.SystemClock.elapsedRealtime();
                            if (now - session.lastActivityAt >= 160L) {
                                session.lastActivityAt = now;
                                int level = quiet;
                                main.post(() -> {
                                    if (!capturing(session)) return;
                                    boolean speaking = session.ready && !session.finishing
                                            && !session.captureSilenced
                                            && android.os.SystemClock.elapsedRealtime() - now
                                            < 1_000L
                                            && session.socket != null
                                            && session.socket.queueSize()
                                            < MAX_QUEUED_BYTES / 2
                                            && session.lastAudioSentAt > 0
                                            && android.os.SystemClock.elapsedRealtime()
                                            - session.lastAudioSentAt
                                            < 1_000L;
                                    try {
                                        listener.onInputActivity(speaking ? level : -1);
                                    } catch (RuntimeException ignored) {}
                                });
                            }
                        }
                        if (assistantListenUrl == null) {
                            long now = android.os.SystemClock.elapsedRealtime();
                            // Level updates are throttled to one per 80 ms and computed from the
                            // whole frame before it is padded.
                            if (now - session.lastUiLevelAt >= 80L) {
                                session.lastUiLevelAt = now;
                                float level = HoldAudioLevel.pcm16(buffer, 0, filled);
                                main.post(() -> {
                                    if (capturing(session)) {
                                        try {
                                            listener.onInputLevel(level);
                                        } catch (RuntimeException ignored) {}
                                    }
                                });
                            }
                        }
                        // Short frames are padded with silence to at least half a frame.
                        if (filled < 640) {
                            Arrays.fill(buffer, filled, 640, (byte) 0);
                            filled = 640;
                        }
                        // enqueueAudio copies the bytes, so the same buffer is reused for the next
                        // frame.
                        enqueueAudio(session, buffer, filled);
                        filled = 0;
                    }
                }
            } catch (SecurityException error) {
                // Permission loss always goes through fail, which does nothing if the session is
                // no longer active.
                session.endReason = "microphone_permission";
                fail(session, "麦克风权限不可用，请在手机设置中允许。",
                        true, false, "MICROPHONE_PERMISSION");
            } catch (Exception error) {
                // Other exceptions are reported only while the session is still capturing, so
                // errors caused by an intentional stop or dispose are silent.
                if (capturing(session)) {
                    session.endReason = "capture_failed";
                    fail(session, "麦克风收音中断，请重新打开应用。",
                            true, false, "CAPTURE_FAILED");
                }
            } finally {
                if (session.archive != null) {
                    session.archive.stopStream(session.streamId);
                }
                Capture stopping = local;
                // A capture that was never created needs no release and counts as released;
                // otherwise success requires release() to return normally.
                boolean captureReleaseSucceeded = stopping == null;
                if (local != null) {
                    synchronized (session.captureGate) {
                        try { stopping.stop(); } catch (Exception ignored) {}
                        try {
                            stopping.release();
                            captureReleaseSucceeded = true;
                        } catch (RuntimeException ignored) {}
                    }
                }
                // A partial frame left by an exception or early exit is recorded as unsent
                // diagnostic audio on the main thread.
                if (filled > 0) {
                    final byte[] tail = Arrays.copyOf(buffer, filled);
                    main.post(() -> session.diagnostics
                            .append(tail, tail.length, false));
                }
                // References are cleared only after a successful release, so a failed release
                // leaves them set for inspection.
                synchronized (session.captureGate) {
                    if (captureReleaseSucceeded) {
                        session.recorder = null;
                        session.capture = null;
                    }
                }
                session.captureThread = null;
                // captureReleaseSucceeded is written before captureFinished; both are volatile, so
                // any thread that sees finished also sees the release result.
                session.captureReleaseSucceeded = captureReleaseSucceeded;
                session.captureFinished = true;
                main.post(() -> captureFinished(session));
            }
        }, "cloud-speech-capture");
        session.captureThread.start();
    }

    /**
     * Called on the capture thread. An ended session's frames go only to diagnostics. With 125
     * full frames (160,000 bytes) already pending, the next one is rejected, input closes so the
     * capture loop stops, and the session fails with INPUT_BUFFER_LIMIT.
     */
    private void enqueueAudio(Session session, byte[] frame, int length) {
        boolean rejected = false;
        synchronized (session.pendingAudio) {
            if (session.ended.get()) {
                byte[] discarded = Arrays.copyOf(frame, length);
                main.post(() -> session.diagnostics
                        .append(discarded, discarded.length, false)); return;
            }
            if (session.pendingBytes + length > MAX_BUFFERED_INPUT_BYTES) {
                session.rejectedTail = Arrays.copyOf(frame, length);
                session.inputClosed = rejected = true;
            } else {
                session.pendingAudio.addLast(Arrays.copyOf(frame, length));
                session.pendingBytes += length;
            }
        }
        if (rejected) {
            fail(session, "网络连接较慢，这句语音无法完整保留，请稍后重新说。", true, false, "INPUT_BUFFER_LIMIT");
        } else main.post(() -> flushAudio(session));
    }
    /**
     * Sends queued frames only while the session is active, ready, has a socket and has not sent
     * finish. Credit is elapsed time since ready plus catchUpMs, times 32 bytes, minus bytes sent:
     * 200 ms after ready with the default 1,000 ms that is 38,400 bytes, so after 29 frames
     * (37,120 bytes) only one more goes out before a 40 ms retry.
     */
    private void flushAudio(Session session) {
        if (!active(session) || !session.ready || session.socket == null
                || session.finishSent) return;
        while (active(session)) {
            byte[] frame; long now;
            synchronized (session.pendingAudio) { frame = session.pendingAudio.peekFirst(); }
            if (frame == null) break; now = android.os.SystemClock.elapsedRealtime();
            long credit = (Math.max(0L, now - session.readyAt) + session.catchUpMs) * 32L - session.sentBytes;
            if (frame.length > credit) { scheduleAudioFlush(session); return; }
            long queued = session.socket.queueSize();
            // With a widened head start, a full socket queue is tolerated for up to 5 s of retries
            // before failing; the check below then fails immediately once the queue already holds
            // more than 64,000 bytes.
            if (session.catchUpMs > 1_000L
                    && queued + frame.length > MAX_QUEUED_BYTES) {
                if (session.queueBlockedAt < 0) session.queueBlockedAt = now;
                if (now - session.queueBlockedAt < 5_000L) { scheduleAudioFlush(session); return; }
                fail(session, "网络传输积压，请检查网络后重新说。",
                        false, false, "SEND_BACKPRESSURE"); return;
            }
            session.queueBlockedAt = -1L;
            if (queued > MAX_QUEUED_BYTES) {
                fail(session, "网络传输积压，请检查网络后重新说。",
                        false, false, "SEND_BACKPRESSURE"); return;
            }
            // The frame is removed only after every check passes, so a frame that was held back
            // stays first in line.
            synchronized (session.pendingAudio) {
                frame = session.pendingAudio.removeFirst(); session.pendingBytes -= frame.length;
            }
            // Diagnostics record each frame with its send result; only sent frames count toward
            // pacing and enter the history used for slicing.
            boolean sent = session.socket.send(ByteString.of(frame));
            session.diagnostics.append(frame, frame.length, sent);
            if (!sent) {
                fail(session, "语音发送中断，请检查网络后重新说。",
                        false, false, "SEND_FAILED");
                return;
            }
            session.sentBytes += frame.length;
            session.lastAudioSentAt = android.os.SystemClock.elapsedRealtime();
            session.history.append(frame, frame.length);
        }
        // Finish is sent only after capture has finished and every queued frame has gone out, and
        // only if the release succeeded. finishSent is set first so later calls return early.
        if (active(session) && session.finishing && session.captureFinished) {
            if (!session.captureReleaseSucceeded) {
                finishSession(session, "capture_release_failed", true);
                return;
            } session.finishSent = true; endDiagnostics(session); if (!session.socket.send("{\"type\":\"finish\"}")) fail(session, "这句语音未能完成，请检查网络后重新说。", false, false, "SEND_FAILED");
        }
    }
    /**
     * Coalesces retries: at most one 40 ms delayed flush is pending per session.
     */
    private void scheduleAudioFlush(Session session) {
        if (session.flushScheduled) return; session.flushScheduled = true;
        main.postDelayed(() -> { session.flushScheduled = false; flushAudio(session); }, 40L);
    }
    /**
     * Ignored once the session stops capturing. Activity is reset to -1 on every change, and a
     * silencing also shows a non-fatal issue.
     */
    private void recordingSilenced(Session session, boolean silenced) {
        if (!capturing(session)) return;
        session.captureSilenced = silenced;
        listener.onInputActivity(-1);
        streamEvent(session, silenced ? "stream_capture_silenced"
                        : "stream_capture_resumed",
                silenced ? "system_capture_policy" : "system_capture_available");
        if (silenced) {
            listener.onIssue("麦克风被系统暂时静音，请暂停其他录音", false);
        }
    }

    private static String safeModel(String model) {
        return safeModel(model, "qwen-audio-3.1-asr-flash-streaming");
    }

    /**
     * Accepts 2 to 96 characters starting with a lowercase letter and using lowercase letters,
     * digits, dot, underscore or hyphen; values starting with sk- or rk-, or made only of 32 or
     * more hex digits, fall back. For example, any name starting with an uppercase letter falls
     * back.
     */
    private static String safeModel(String model, String fallback) {
        return model == null || !model.matches("[a-z][a-z0-9._-]{1,95}")
                || model.startsWith("sk-") || model.startsWith("rk-")
                || model.matches("[a-f0-9]{32,}") ? fallback : model;
    }

    private static String safeStage(JSONObject object) {
        String stage = object == null ? "" : object.optString("stage", "");
        return "pending".equals(stage) || "verified".equals(stage)
                || "fallback".equals(stage) ? stage : "";
    }

    /**
     * Only evidence with the qwen-enhanced-v1 profile counts. SOURCE_CREDIT_PENDING is renamed to
     * CREDIT_PENDING, six listed reasons pass unchanged, and anything else yields the empty
     * string.
     */
    private static String enhancedEvidenceReason(JSONObject object) {
        if (object == null || !"qwen-enhanced-v1" .equals(object.optString("profile", ""))) {
            return "";
        }
        String reason = object.optString("reasonCode", "");
        if ("SOURCE_CREDIT_PENDING".equals(reason)) return "CREDIT_PENDING";
        return "CREDIT_REVIEW_UNAVAILABLE".equals(reason)
                || "CREDIT_REVIEW_DISAGREES".equals(reason)
                || "CREDIT_ACTOR_DISAGREEMENT".equals(reason)
                || "CREDIT_REVIEW_BUDGET".equals(reason)
                || "FACT_DISAGREEMENT_PRIMARY_RETAINED".equals(reason)
                || "NOVEL_REVIEW_CREDIT".equals(reason) ? reason : "";
    }
    /**
     * Attaches the current captured and sent sample counts; listener exceptions are swallowed so
     * diagnostics cannot break the session.
     */
    private void streamEvent(Session session, String event, String detail) {
        PcmDiagnosticSegments.Snapshot counts = session.diagnostics.snapshot();
        try {
            listener.onStreamEvent(session.streamId, event, session.model,
                    counts.capturedSamples, counts.sentSamples, detail);
        } catch (RuntimeException ignored) {}
    }
    private void endDiagnostics(Session session) {
        // The atomic flag makes this run once, whether first reached from flushAudio,
        // captureFinished or dispose.
        if (!session.diagnosticsEnded.compareAndSet(false, true)) return;
        session.diagnostics.finish(session.endReason.isEmpty()
                ? "capture_ended" : session.endReason);
        streamEvent(session, "stream_end", session.endReason.isEmpty()
                ? "capture_ended" : session.endReason);
    }

    private void fail(Session session, String message, boolean stop) {
        fail(session, message, stop, false, "UNKNOWN");
    }

    /**
     * Creates the renewal runnable once per session and first runs it after SOFT_RENEW_MS; while
     * renewal is not due, or two sessions are already receiving, it re-checks every 250 ms.
     */
    private void scheduleEnhancedRenewal(Session session) {
        if (!session.qwenEnhanced || session.enhancedRenewal != null) return;
        session.enhancedRenewal = () -> {
            if (closed || current != session || !wanted || !active(session)
                    || session.pushToTalk || session.finishing) return;
            boolean hasUnfinishedUtterance = false;
            for (Item item : session.items.values()) {
                if (!item.complete && !item.cancelled) {
                    hasUnfinishedUtterance = true;
                    break;
                }
            }
            long now = android.os.SystemClock.elapsedRealtime();
            // With no transcript yet, silence counts as unbounded, so only age and unfinished
            // utterances decide.
            long silence = session.lastTranscriptAt == 0L ? Long.MAX_VALUE
                    : Math.max(0L, now - session.lastTranscriptAt);
            long age = now - session.readyAt
                    + (session.serverRenewalRequested
                    ? 5_000L : 0L);
            if (receiving.size() >= 2 || !EnhancedSpeechRenewalPolicy.due(
                    age, hasUnfinishedUtterance, silence)) {
                main.postDelayed(session.enhancedRenewal, 250L);
                return;
            }
            renewEnhancedInput(session);
        };
        main.postDelayed(session.enhancedRenewal,
                EnhancedSpeechRenewalPolicy.SOFT_RENEW_MS);
    }

    /**
     * Restarts a continuous enhanced session without losing results: input finishes, the session
     * moves to receiving, and a new session connects after the old capture is released, with
     * preroll so capture starts before ready.
     */
    private void renewEnhancedInput(Session session) {
        if (!session.qwenEnhanced || current != session || !wanted
                || !active(session) || session.pushToTalk || session.finishing) return;
        streamEvent(session, "stream_recovery", "enhanced_graceful_renewal");
        finishInput();
        if (closed || current != session || session.ended.get()) return;
        session.endReason = "enhanced_graceful_renewal";
        receiving.put(session.generation, session);
        current = null;
        wanted = true;
        nextEnhancedPreroll = true;
        if (!session.captureFinished) retiring = session;
        // awaitRelease with no delay lets drainRecovery connect as soon as this capture has
        // finished, or straight away if it already has.
        awaitRelease(session, 0);
    }

    private void fail(Session session, String message, boolean stop,
                      boolean authorization) {
        fail(session, message, stop, authorization,
                authorization ? "UNAUTHORIZED" : "UNKNOWN");
    }

    /**
     * Always runs on the main thread and only for active sessions. Sessions that are finishing or
     * push-to-talk end without reconnecting; closedByIntent means the session had already been
     * moved out of current, so the user gets a softer message and it is never fatal.
     */
    private void fail(Session session, String message, boolean stop,
                      boolean authorization, String code) {
        onMain(() -> {
            if (!active(session)) return;
            String normalizedCode = CloudSessionRecoveryPolicy.safeCode(code);
            session.terminalCode = normalizedCode;
            if (session.finishing || session.pushToTalk) {
                boolean closedByIntent = current != session;
                if (!closedByIntent) {
                    streamEvent(session, "stream_terminal", normalizedCode);
                    streamEvent(session, "stream_recovery", "stopped_by_input_intent");
                }
                finishSession(session, normalizedCode, true);
                if (authorization && !closedByIntent) listener.onAuthorizationRequired();
                else listener.onIssue(closedByIntent
                        ? "上一句语音未能完整识别，请重新说这句。"
                        : stop || "INPUT_BUFFER_LIMIT".equals(normalizedCode)
                        ? message : "这句语音未能完整识别，请检查网络后重新说。",
                        !closedByIntent && stop);
                return;
            }
            // audioMs is -1 when capture never started; together with the sample counts it lets
            // the recovery policy decide whether this was an expected session limit rather than a
            // failure.
            long audioMs = session.audioStartedAt == 0L ? -1L
                    : android.os.SystemClock.elapsedRealtime() - session.audioStartedAt;
            PcmDiagnosticSegments.Snapshot audio = session.diagnostics.snapshot();
            boolean expectedLimit = !stop && !authorization
                    && session.captureExpected && CloudSessionRecoveryPolicy
                    .expectedLimit(normalizedCode, session.ready, audioMs,
                            audio.capturedSamples, audio.sentSamples);
            // A session that streamed for more than 15 s resets the failure streak before this
            // failure is counted.
            if (audioMs > 15_000L) failures = 0;
            boolean stopped = stop || failures >= 5;
            streamEvent(session, "stream_terminal", normalizedCode);
            streamEvent(session, "stream_recovery", expectedLimit ? "expected_limit_after_release"
                    : stopped ? "stopped" : "backoff_after_release");
            // Every open utterance, or direct translation still waiting, is closed and reported as
            // interrupted before the session is disposed.
            for (Item item : session.items.values()) {
                if (!item.cancelled && (!item.complete || session.direct && !item.translationComplete)) {
                    item.complete = item.translationComplete = true; item.pendingTranslation = null;
                    listener.onInterrupted(item.id, CloudSessionRecoveryPolicy.interruptionReason(normalizedCode));
                }
            }
            // The post-increment hands backoffMs the count before this failure, so the first
            // failure uses backoffMs(0); expected limits and stopped sessions reconnect with no
            // delay or not at all.
            int delay = !expectedLimit && !stopped ? CloudSessionRecoveryPolicy.backoffMs(failures++) : 0;
            dispose(session, expectedLimit ? "expected_session_limit"
                    : authorization ? "authorization_required"
                    : stop ? "fatal_error" : "connection_interrupted");
            current = null;
            if (stopped) wanted = false;
            if (authorization) listener.onAuthorizationRequired();
            else if (!expectedLimit) listener.onIssue(stopped && !stop
                    ? "语音连接连续失败，请检查网络后重新打开应用。" : message, stopped);
            // Reconnection waits for the old capture through awaitRelease rather than connecting
            // here.
            if (stopped) return; awaitRelease(session, delay);
        });
    }
    /**
     * The plan records the current generation and the earliest retry time. A watchdog fires at the
     * later of 5 s and delay plus 5 s, raising unsafeRelease if the old capture still has not
     * finished.
     */
    private void awaitRelease(Session old, int delay) {
        RecoveryPlan plan = new RecoveryPlan(old, generation, android.os.SystemClock.elapsedRealtime() + delay);
        recovery = plan; main.postDelayed(() -> drainRecovery(plan), delay);
        main.postDelayed(() -> { if (validRecovery(plan) && !old.captureFinished) unsafeRelease(); },
                Math.max(5_000, delay + 5_000));
    }
    /**
     * A plan stays valid only while it is the latest one, input is wanted, the controller is open,
     * the generation is unchanged and no session is current.
     */
    private boolean validRecovery(RecoveryPlan plan) { return recovery == plan && wanted && !closed && generation == plan.generation && current == null; }
    /**
     * Waits out the remaining delay, then needs the old capture to have finished; if it has not,
     * captureFinished drives this again later. A failed release aborts with unsafeRelease;
     * otherwise retiring is cleared and a new session connects.
     */
    private void drainRecovery(RecoveryPlan plan) {
        if (!validRecovery(plan)) return; long wait = plan.notBefore - android.os.SystemClock.elapsedRealtime();
        if (wait > 0) { main.postDelayed(() -> drainRecovery(plan), wait); return; }
        if (!plan.old.captureFinished) return; if (!plan.old.captureReleaseSucceeded) { unsafeRelease(); return; }
        recovery = null; if (retiring == plan.old) retiring = null; connect();
    }
    /**
     * Posted by the capture thread when it exits: sends the pending finish, closes diagnostics for
     * ended sessions, completes a pending drain or recovery, and reports onCaptureReleased once
     * per session after a successful release.
     */
    private void captureFinished(Session session) {
        if (active(session) && session.finishing) flushAudio(session); if (session.ended.get()) endDiagnostics(session);
        if (pendingDrain == session) notifyWhenReleased(session);
        RecoveryPlan plan = recovery; if (plan != null && plan.old == session) drainRecovery(plan);
        else if (retiring == session && session.captureReleaseSucceeded) retiring = null;
        if (!closed && session.captureReleaseSucceeded && !session.captureReleaseNotified) {
            session.captureReleaseNotified = true; listener.onCaptureReleased();
        }
    }
    /**
     * Stops wanting input and bumps generation, so every pending recovery plan becomes invalid,
     * then raises a fatal issue.
     */
    private void unsafeRelease() { recovery = null; wanted = false; generation++; listener.onIssue("麦克风未能安全释放，请重新打开应用。", true); }

    /**
     * Ends a session without reconnecting. For the current one it also stops wanting input, bumps
     * generation and marks it as the pending drain. contaminateOld reports unfinished utterances
     * and untranslated direct items as interrupted with the given reason.
     */
    private void finishSession(Session session, String reason,
                               boolean contaminateOld) {
        if (!active(session)) return;
        if (current == session) {
            wanted = false;
            recovery = null;
            generation++;
            pendingDrain = session;
        }
        if (contaminateOld) {
            for (Item item : session.items.values()) {
                if (item.cancelled || item.complete
                        && (!session.direct || item.translationComplete)) continue;
                item.complete = item.translationComplete = true;
                item.pendingTranslation = null;
                listener.onInterrupted(item.id, reason);
            }
        }
        dispose(session, reason);
        if (current == session) current = null;
        // The two-argument remove only drops the entry if it still maps to this exact session.
        receiving.remove(session.generation, session);
        notifyWhenReleased(session);
        // If the capture has still not finished 5 s later while this session remains the pending
        // drain, unsafeRelease is raised.
        main.postDelayed(() -> {
            if (pendingDrain == session && !session.captureFinished && !closed) unsafeRelease();
        }, 5_000L);
    }

    /**
     * A null session means nothing is left to wait for. An unfinished capture becomes pendingDrain
     * and is retried from captureFinished; a failed release is reported once; otherwise
     * onInputDrained fires once per session.
     */
    private void notifyWhenReleased(Session session) {
        if (closed) return;
        if (session == null) { listener.onInputDrained(); return; }
        if (!session.captureFinished) { pendingDrain = session; return; }
        if (!session.captureReleaseSucceeded) {
            if (!session.releaseFailureReported) {
                session.releaseFailureReported = true; unsafeRelease();
            } return;
        }
        if (retiring == session) retiring = null;
        if (pendingDrain == session) pendingDrain = null;
        if (!session.drainNotified) {
            session.drainNotified = true; listener.onInputDrained();
        }
    }

    /** Queues a single off-main-thread stop of the session's capture. */
    private void stopCapture(Session session) {
        // inputClosed is set before queuing so capturing() turns false and the capture loop exits
        // even if the stop below takes time; the compare-and-set ensures only one stop is ever
        // queued.
        session.inputClosed = true;
        if (!session.captureStopQueued.compareAndSet(false, true)) return;
        captureCleanup.execute(() -> {
            // Holding captureGate serialises this stop with the capture thread's start and
            // release, so stop never runs on a released capture or before start.
            synchronized (session.captureGate) {
                Capture local = session.capture;
                if (local != null) {
                    try { local.stop(); } catch (Exception ignored) {}
                }
            }
        });
    }

    /**
     * Runs once per session through the ended flag. It cancels any renewal, records a capture
     * still outstanding as retiring, drains pending and rejected audio into diagnostics as unsent,
     * and closes the socket.
     */
    private void dispose(Session session, String reason) {
        if (!session.ended.compareAndSet(false, true)) return;
        if (session.enhancedRenewal != null) {
            main.removeCallbacks(session.enhancedRenewal);
        }
        if (session.captureExpected && (!session.captureFinished || !session.captureReleaseSucceeded)) {
            retiring = session;
        }
        if (session.endReason.isEmpty()) {
            session.endReason = reason;
        }
        stopCapture(session);
        synchronized (session.pendingAudio) {
            byte[] queued;
            while ((queued = session.pendingAudio.pollFirst()) != null) {
                session.diagnostics.append(queued, queued.length, false);
            }
            session.pendingBytes = 0;
            if (session.rejectedTail != null) {
                session.diagnostics.append(
                        session.rejectedTail, session.rejectedTail.length, false);
                session.rejectedTail = null;
            }
        }
        // A session that never started capture has nothing to release, so it is marked finished
        // and released here.
        if (!session.captureExpected) {
            session.captureReleaseSucceeded = true;
            session.captureFinished = true;
            endDiagnostics(session);
        }
        if (session.captureFinished) {
            endDiagnostics(session);
        }
        // A normal 1000 close is requested first; if the socket is still open 2 s later it is
        // cancelled outright.
        WebSocket socket = session.socket; if (socket != null) { socket.close(1000, null); main.postDelayed(socket::cancel, 2_000L); }
    }

    /**
     * Immutable snapshot for one reconnection attempt: the session whose capture must be released,
     * the generation it belongs to, and the earliest elapsedRealtime at which connect may run.
     */
    private static final class RecoveryPlan {
        final Session old;
        final long generation;
        final long notBefore;
        RecoveryPlan(Session old, long generation, long notBefore) {
            this.old = old;
            this.generation = generation;
            this.notBefore = notBefore;
        }
    }
}
