/*
 * Speaks a short Chinese or Russian text by POSTing it as JSON to a speech endpoint (a relay base
 * URL plus /tts with bearer auth, or an assistant base URL plus /v1/assistant-tts) and streaming
 * the returned 24 kHz mono 16-bit PCM into an audio sink. speak() replaces the current Task under
 * one lock and submits run() to a worker, which connects, checks the response headers, prebuffers,
 * starts playback and waits until the playback head reaches the last frame. State, error and level
 * callbacks go through Dispatch and are dropped unless the generation counter still matches, so a
 * later speak, cancel or close silences every older task. A scheduled sampler reads an RMS
 * envelope of the written audio at the current playback frame and reports it as a level.
 */
package com.shop.fasttranslate;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Once close() has run, speak and cancel return at once, so an instance cannot be reused.
 */
public final class CloudReadAloud implements AutoCloseable {
    public enum State { IDLE, LOADING, PLAYING }

    public interface Listener {
        void onState(@NonNull State state);

        default void onPlaybackStarting() {}

        default void onPlaybackLevel(float level) {}

        void onError(@NonNull String message);
    }

    /**
     * Runs listener callbacks; the public constructors post them to the main looper, while the
     * package constructors accept another dispatcher.
     */
    interface Dispatch {
        void post(@NonNull Runnable task);
    }

    interface ConnectionFactory {
        @NonNull
        HttpURLConnection open(@NonNull URL url) throws IOException;
    }

    /**
     * Must agree with the "24000" sample-rate header required by validatePcm and with the
     * AudioTrack format.
     */
    static final int SAMPLE_RATE = 24_000;
    /**
     * 5760 bytes is 2880 mono 16-bit frames, or 120 ms at 24 kHz; this much is written before
     * play() is called.
     */
    static final int PREBUFFER_BYTES = 5760;
    /**
     * 1680 frames is 70 ms per envelope window, and one window is exactly the 3360-byte write
     * chunk used in run().
     */
    static final int LEVEL_WINDOW_FRAMES = 1680;
    /**
     * 40 ms between level samples, that is 25 per second.
     */
    private static final int LEVEL_TICK_MS = 1_000 / 25;

    /**
     * 5,760,000 bytes is 2,880,000 frames, or 120 s, which is also the envelope's capacity, so
     * append() cannot hit its own frame limit while this cap holds.
     */
    private static final long MAX_AUDIO_BYTES = 5_760_000L;
    /**
     * Measured from Task creation; it bounds the download-and-write loop, not the wait for
     * playback to drain.
     */
    private static final long MAX_REQUEST_MS = 150_000L;

    private final CloudEndpointConfig config;
    private final String assistantBaseUrl;
    private final Listener listener;
    private final Dispatch dispatch;
    private final ConnectionFactory connections;
    private final AudioFactory audio;
    /**
     * Two threads let a cancelled task finish unwinding while the next one is already running.
     */
    private final ExecutorService workers = Executors.newFixedThreadPool(2);
    /**
     * Closes a replaced task's stream and connection away from the calling thread; a single thread
     * runs these jobs in submission order.
     */
    private final ExecutorService cleanup = Executors.newSingleThreadExecutor();
    /**
     * A daemon thread, so the sampler never keeps the process alive.
     */
    private final ScheduledThreadPoolExecutor levelSampler =
            new ScheduledThreadPoolExecutor(1, runnable -> {
                Thread thread = new Thread(runnable, "read-aloud-level");
                thread.setDaemon(true);
                return thread;
            });
    /**
     * Guards every mutable field below and each read of current, generation and closed.
     */
    private final Object gate = new Object();
    /**
     * Bumped by speak, cancel and close; each posted callback compares it with the value it
     * captured and does nothing if they differ.
     */
    private long generation;
    /**
     * Together with levelOwner and pendingLevel, this holds the newest level request, which the
     * single queued level post reads when it runs.
     */
    private long levelGeneration;
    private Task levelOwner;
    private Task current;
    /**
     * True while one level runnable is queued, so further level updates only overwrite
     * pendingLevel.
     */
    private boolean levelPosted;
    private float pendingLevel;
    private boolean closed;

    public CloudReadAloud(@NonNull CloudEndpointConfig config, @NonNull Listener listener) {
        this(config, listener, mainDispatch(),
                url -> (HttpURLConnection) url.openConnection(), AndroidAudio::new);
    }

    CloudReadAloud(@NonNull CloudEndpointConfig config, @NonNull Listener listener,
                   @NonNull Dispatch dispatch, @NonNull ConnectionFactory connections,
                   @NonNull AudioFactory audio) {
        this(config, null, listener, dispatch, connections, audio);
    }

    @NonNull
    static CloudReadAloud forAssistant(@NonNull String assistantBaseUrl,
                                       @NonNull Listener listener) {
        return new CloudReadAloud(assistantBaseUrl, listener, mainDispatch(),
                url -> (HttpURLConnection) url.openConnection(), AndroidAudio::new);
    }

    CloudReadAloud(@Nullable String assistantBaseUrl, @NonNull Listener listener,
                   @NonNull Dispatch dispatch, @NonNull ConnectionFactory connections,
                   @NonNull AudioFactory audio) {
        this(null, assistantBaseUrl, listener, dispatch, connections, audio);
    }

    private CloudReadAloud(@Nullable CloudEndpointConfig config,
                           @Nullable String assistantBaseUrl,
                           @NonNull Listener listener, @NonNull Dispatch dispatch,
                           @NonNull ConnectionFactory connections, @NonNull AudioFactory audio) {
        // A null listener or a missing config and base URL fails at once, despite the non-null
        // annotations.
        if ((config == null && assistantBaseUrl == null) || listener == null
                || dispatch == null || connections == null || audio == null) {
            throw new IllegalArgumentException("Missing read-aloud configuration");
        }
        // Any failure while normalizing the assistant URL is rethrown as one
        // IllegalArgumentException.
        try {
            this.assistantBaseUrl = assistantBaseUrl == null ? null
                    : CloudEndpointConfig.normalizeBaseUrl(assistantBaseUrl);
        } catch (Exception fail) {
            throw new IllegalArgumentException("Invalid assistant speech endpoint");
        }
        this.config = config;
        this.listener = listener;
        this.dispatch = dispatch;
        this.connections = connections;
        this.audio = audio;
        // Cancelled samplers are removed from the queue at once, and after shutdown no delayed or
        // periodic sampler runs again.
        levelSampler.setRemoveOnCancelPolicy(true);
        levelSampler.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        levelSampler.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
    }

    public void speak(@Nullable String text, @NonNull String language, boolean male) {
        speak(text, language, male, false);
    }

    /**
     * Always asks for a female voice, and sets checkAtServer so run() skips the local account
     * check and the status report.
     */
    void speakGuided(@Nullable String text, @NonNull String language) {
        speak(text, language, false, true);
    }

    private void speak(@Nullable String text, @NonNull String language, boolean male,
                       boolean checkAtServer) {
        Task replaced;
        Task task;
        // Marking the old task cancelled and installing the new one in one locked step means no
        // callback from the old generation can pass generationIs afterwards.
        synchronized (gate) {
            if (closed) return;
            replaced = current;
            if (replaced != null) replaced.cancelled = true;
            task = new Task(++generation, text, language, male, checkAtServer);
            current = task;
        }
        // Stops the old task's sampler, worker and sink before anything is posted for the new
        // task.
        cancelResources(replaced);
        // Resets the listener's level to zero for the new generation.
        level(task.generation, 0f, null);
        state(task, State.LOADING);
        synchronized (gate) {
            // Checked again because cancel or close may have run since the first lock; while gate
            // is held with closed false, close() cannot have shut workers down, so submit is not
            // rejected.
            if (active(task)) task.future = workers.submit(() -> run(task));
        }
    }

    public void cancel() {
        Task replaced;
        long next;
        synchronized (gate) {
            if (closed) return;
            replaced = current;
            current = null;
            // A fresh generation with no task makes every pending callback from the old task
            // stale.
            next = ++generation;
            if (replaced != null) replaced.cancelled = true;
        }
        cancelResources(replaced);
        level(next, 0f, null);
        // IDLE is delivered only if no speak or close has happened before this post runs.
        dispatch.post(() -> {
            if (generationIs(next)) listener.onState(State.IDLE);
        });
    }

    @Override
    public void close() {
        Task replaced;
        synchronized (gate) {
            if (closed) return;
            closed = true;
            ++generation;
            replaced = current;
            current = null;
            if (replaced != null) replaced.cancelled = true;
        }
        cancelResources(replaced);
        // closed is already set, so no new sampler or worker job can be submitted after these
        // shutdowns.
        levelSampler.shutdownNow();
        workers.shutdownNow();
        // Shutting cleanup down under gate pairs with the isShutdown check in cancelResources, so
        // execute() is never called on a shut-down executor; jobs already queued still run.
        synchronized (gate) {
            cleanup.shutdown();
        }
    }

    /**
     * A task is live only while the instance is open, it was not cancelled, it is still current,
     * and no newer generation has begun.
     */
    private boolean active(@NonNull Task task) {
        synchronized (gate) {
            return !closed && !task.cancelled && current == task && generation == task.generation;
        }
    }

    private boolean generationIs(long value) {
        synchronized (gate) { return !closed && generation == value; }
    }

    private void state(@NonNull Task task, @NonNull State state) {
        dispatch.post(() -> {
            if (generationIs(task.generation)) listener.onState(state);
        });
    }

    /**
     * Only the task that is still current clears itself and reports; a cancelled or replaced task
     * reports nothing, since its replacer already set the state.
     */
    private void finish(@NonNull Task task, @Nullable String error) {
        synchronized (gate) {
            if (!active(task)) return;
            current = null;
        }
        level(task.generation, 0f, null);
        dispatch.post(() -> {
            if (!generationIs(task.generation)) return;
            // The error, if any, is delivered before IDLE in the same post.
            if (error != null) listener.onError(error);
            listener.onState(State.IDLE);
        });
    }

    /**
     * Every early return after a blocking step still reaches the finally block, which releases the
     * sampler, sink, stream and connection and then calls finish.
     */
    private void run(@NonNull Task task) {
        HttpURLConnection connection = null;
        InputStream input = null;
        AudioSink sink = null;
        PlaybackEnvelope envelope = null;
        String failure = null;
        try {
            if (!active(task)) return;
            // Without relay config, a male voice request fails before any network call.
            if (config == null && task.male)
                throw new SpeechFailure("这段内容暂时无法播报");
            byte[] payload = requestBody(task.text, task.language, task.male)
                    .toString().getBytes(StandardCharsets.UTF_8);
            URL endpoint = config == null ? assistantEndpoint(assistantBaseUrl)
                    : endpoint(config);
            // The local account check applies only to the relay endpoint and only when the server
            // is not asked to do the check.
            if (config != null && !task.checkAtServer
                    && AccountRequestHeaders.blocked(endpoint.toString(),
                    "Bearer " + config.token)) {
                throw new SpeechFailure(AccountRequestHeaders.insufficientMessage(
                        "ru".equals(task.language)));
            }
            // Storing the connection in the task lets cancelResources disconnect it from another
            // thread, which ends a blocked write or read here.
            connection = connections.open(endpoint);
            task.connection = connection;
            if (!active(task)) return;
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(20_000);
            // Redirects are not followed, so a 3xx answer falls through to the non-200 error
            // below.
            connection.setInstanceFollowRedirects(false);
            if (config != null) {
                connection.setRequestProperty("Authorization", "Bearer " + config.token);
                // The account header is added only when the helper returns a token for this
                // endpoint and bearer value.
                String account = CloudEndpointConfig.accountUserToken(
                        endpoint.toString(), "Bearer " + config.token);
                if (account != null) {
                    connection.setRequestProperty("X-App-User-Token", account);
                }
            }
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "audio/pcm");
            connection.setDoOutput(true);
            // The payload length is known, so the body is sent with a fixed Content-Length instead
            // of being buffered or chunked.
            connection.setFixedLengthStreamingMode(payload.length);
            try (OutputStream body = connection.getOutputStream()) { body.write(payload); }

            int code = connection.getResponseCode();
            // Reports the HTTP status to the account helper under the same condition as the
            // pre-check above.
            if (config != null && !task.checkAtServer) {
                AccountRequestHeaders.status(endpoint.toString(), "Bearer " + config.token, code);
            }
            if (!active(task)) return;
            if (code != HttpURLConnection.HTTP_OK) throw new SpeechFailure(httpError(code));
            validatePcm(connection);
            input = connection.getInputStream();
            task.input = input;
            if (!active(task)) return;
            sink = audio.create();
            task.sink = sink;
            if (!active(task)) return;
            task.envelope = envelope = new PlaybackEnvelope();

            // 8193 bytes: slot 0 may hold one carried-over odd byte, after which a read still has
            // room for up to 8192 new bytes.
            byte[] buffer = new byte[8193];
            int unused = 0;
            long written = 0;
            boolean playbackStarted = false;
            while (active(task)) {
                if (elapsed(task) > MAX_REQUEST_MS)
                    throw new SpeechFailure("朗读等待时间太长，请重试");
                // Reads append after the carried byte, so count below covers both.
                int read = input.read(buffer, unused, buffer.length - unused);
                if (read < 0) break;
                if (read == 0) continue;
                int count = read + unused;
                // Clears the low bit so only whole 16-bit samples are written; for example count
                // 8193 gives aligned 8192 with one byte left over.
                int aligned = count & ~1;
                // The cap is checked before writing, so a stream over the limit fails without
                // writing the chunk that would pass it.
                if (written + aligned > MAX_AUDIO_BYTES)
                    throw new SpeechFailure("这段朗读太长，请选择较短的内容");
                for (int offset = 0; offset < aligned && active(task); ) {
                    // Before playback starts, writes stop exactly at the prebuffer size: with
                    // written 4000 and aligned 8192, the first attempt is min(8192, 1760) = 1760,
                    // which brings written to 5760 and starts playback, and the remaining 6432
                    // bytes go out in 3360-byte chunks.
                    int attemptedPlayback = playbackStarted
                            ? aligned - offset
                            : (int) Math.min(aligned - offset,
                            (long) PREBUFFER_BYTES - written);
                    int chunk = Math.min(3360, attemptedPlayback);
                    int wrote = sink.write(buffer, offset, chunk);
                    // The sink must take a positive, even byte count no larger than offered;
                    // anything else, including -1 from a cancelled sink, ends the task.
                    if (wrote <= 0 || wrote > chunk || (wrote & 1) != 0)
                        throw new IOException("PCM write failed");
                    // Only bytes the sink accepted enter the envelope, keeping envelope frames
                    // aligned with the sink's frame count.
                    envelope.append(buffer, offset, wrote);
                    written += wrote;
                    offset += wrote;
                    if (!playbackStarted && written >= PREBUFFER_BYTES) {
                        // A false result means the task was cancelled around play(), so this
                        // returns without reporting an error.
                        if (!startPlayback(task, sink)) return;
                        playbackStarted = true;
                    }
                }
                unused = count - aligned;
                // The leftover odd byte moves to the front to be joined with the next read.
                if (unused != 0) buffer[0] = buffer[aligned];
            }
            if (!active(task)) return;
            // A stream that ends on half a sample is rejected.
            if (unused != 0) throw new IOException("Incomplete PCM frame");
            if (written == 0) throw new SpeechFailure("朗读服务没有返回声音，请重试");
            // Pads the sink with silence; audio shorter than the prebuffer never started playback
            // in the loop, so it is started here.
            sink.finish();
            if (!playbackStarted && !startPlayback(task, sink)) return;
            // Two bytes per mono frame; the timeout is the remaining audio time plus 3 s, capped
            // at 125 s, so 48,000 unplayed frames give 2000 + 3000 = 5000 ms.
            long total = written / 2;
            long started = System.nanoTime();
            long timeout = Math.min(125_000L,
                    Math.max(0L, total - sink.playedFrames()) * 1_000L / SAMPLE_RATE + 3_000L);
            while (active(task) && sink.playedFrames() < total) {
                if ((System.nanoTime() - started) / 1_000_000L > timeout)
                    throw new SpeechFailure("声音播放中断，请重试");
                // Polls every 20 ms; an interrupt from future.cancel(true) ends the sleep with an
                // exception, whose message finish then drops because the task is no longer active.
                Thread.sleep(20);
            }
        } catch (SpeechFailure fail) {
            failure = fail.getMessage();
        } catch (Exception fail) {
            failure = "朗读连接或播放中断，请重试";
        } finally {
            // The sampler is stopped first so it does not read a sink that is being closed.
            stopLevelSampler(task);
            if (sink != null) {
                try { sink.close(); } catch (Exception ignored) {}
            }
            closeQuietly(input);
            disconnect(connection);
            // Clearing the envelope makes any sampler tick still running return without reading
            // it.
            if (envelope != null) task.envelope = null;
            finish(task, failure);
        }
    }

    /**
     * Trims the text and requires 1 to 1000 code points and at most 8000 UTF-8 bytes; language
     * must be "zh" or "ru", and gender becomes "male" or "female".
     */
    @NonNull
    static JSONObject requestBody(@Nullable String text, @NonNull String language, boolean male)
            throws Exception {
        String safeText = text == null ? "" : text.trim();
        if (safeText.isEmpty()
                || safeText.codePointCount(0, safeText.length()) > 1000
                || safeText.getBytes(StandardCharsets.UTF_8).length
                        > 8000)
            throw new SpeechFailure("请选择一段不超过1000字的译文朗读");
        if (!"zh".equals(language)
                && !"ru".equals(language))
            throw new SpeechFailure("当前朗读只支持中文和俄文");
        return new JSONObject().put("text", safeText).put("language", language)
                .put("gender", male ? "male" : "female");
    }

    /**
     * onPlaybackStarting runs on the worker thread while gate is held, so play() cannot race a
     * cancel that takes the lock; PLAYING is posted and the sampler started only after play()
     * succeeds.
     */
    private boolean startPlayback(@NonNull Task task, @NonNull AudioSink sink) throws Exception {
        synchronized (gate) {
            if (!active(task)) return false;
            listener.onPlaybackStarting();
            // The listener may cancel the task; check again before play().
            if (!active(task)) return false;
            sink.play();
        }
        state(task, State.PLAYING);
        startLevelSampler(task, sink);
        return true;
    }

    private void startLevelSampler(@NonNull Task task, @NonNull AudioSink sink) {
        synchronized (gate) {
            if (!active(task)) return;
            // Runs at once and then every 40 ms after the end of each run until its future is
            // cancelled.
            task.levelFuture = levelSampler.scheduleWithFixedDelay(() -> {
                if (!active(task)) return;
                PlaybackEnvelope envelope = task.envelope;
                if (envelope == null) return;
                float level = 0f;
                try {
                    // A runtime error from the sink or envelope gives a level of zero.
                    level = envelope.levelAt(sink.playedFrames());
                } catch (RuntimeException ignored) {}
                // lastLevel starts as NaN, so the first sample is always reported; after that,
                // only changed levels are sent.
                if (Float.compare(task.lastLevel, level) == 0) return;
                task.lastLevel = level;
                level(task.generation, level, task);
            }, 0L, LEVEL_TICK_MS, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Coalesces level updates: each call stores the newest clamped value, generation and owner,
     * and at most one dispatch is queued, which reports whatever value is latest when it runs; for
     * example amplitude 1.4 becomes 1.0.
     */
    private void level(long generation, float amplitude, @Nullable Task owner) {
        synchronized (gate) {
            // A null owner is used for the zero resets in speak, cancel and finish, which need
            // only the generation to match.
            if (!generationIs(generation) || owner != null && !active(owner)) return;
            levelGeneration = generation;
            pendingLevel = Math.max(0f, Math.min(1f, amplitude));
            levelOwner = owner;
            if (levelPosted) return;
            levelPosted = true;
            dispatch.post(() -> {
                synchronized (gate) {
                    levelPosted = false;
                    // Checked again on the dispatch thread, since the task may have been cancelled
                    // after the post was queued.
                    if (!generationIs(levelGeneration) || levelOwner != null && !active(levelOwner))
                        return;
                    listener.onPlaybackLevel(pendingLevel);
                }
            });
        }
    }

    /**
     * cancel(false) does not interrupt a tick already running; that tick stops itself through its
     * active check.
     */
    private static void stopLevelSampler(@NonNull Task task) {
        ScheduledFuture<?> sampler = task.levelFuture;
        if (sampler != null) sampler.cancel(false);
    }

    /**
     * Rejects a base URL where appending /tts would change the scheme, host or port, or would
     * produce user info or a query; a base URL ending in a query string, for instance, yields a
     * target with a query and fails.
     */
    @NonNull
    static URL endpoint(@NonNull CloudEndpointConfig config) throws Exception {
        URI source = new URI(config.baseUrl);
        URI target = new URI(config.baseUrl + "/tts");
        if (!source.getScheme().equals(target.getScheme())
                || !source.getHost().equalsIgnoreCase(target.getHost())
                || source.getPort() != target.getPort()
                || target.getUserInfo() != null
                || target.getQuery() != null) {
            throw new IOException("Invalid relay speech endpoint");
        }
        return target.toURL();
    }

    @NonNull
    static URL assistantEndpoint(@NonNull String assistantBaseUrl) throws Exception {
        // The base URL is normalized again here, so the method does not depend on the constructor
        // having done it.
        return new URL(CloudEndpointConfig.normalizeBaseUrl(assistantBaseUrl)
                + "/v1/assistant-tts");
    }

    /**
     * The media type is lowercased and any parameters after ';' are dropped, so "Audio/PCM;
     * charset=x" passes; the rate, channel and format headers must match exactly, since an equals
     * check on null fails.
     */
    static void validatePcm(@NonNull HttpURLConnection connection) throws IOException {
        String type = connection.getContentType();
        String format = connection.getHeaderField("X-Audio-Format");
        if (type == null || !"audio/pcm".equals(
                type.toLowerCase(Locale.ROOT).split(";", 2)[0].trim())
                || !"24000"
                .equals(connection.getHeaderField("X-Audio-Sample-Rate"))
                || !"1"
                .equals(connection.getHeaderField("X-Audio-Channels"))
                || !"pcm_s16le".equals(format)) {
            throw new IOException("Unsupported speech format");
        }
    }

    /**
     * Stops the sampler, interrupts the worker and cancels the sink straight away, and leaves
     * closing the stream and connection to the cleanup thread, which may block.
     */
    private void cancelResources(@Nullable Task task) {
        if (task == null) return;
        stopLevelSampler(task);
        Future<?> future = task.future;
        if (future != null) future.cancel(true);
        AudioSink sink = task.sink;
        if (sink != null) {
            try { sink.cancel(); } catch (Exception ignored) {}
        }
        synchronized (gate) {
            // After close() the cleanup executor is shut down, and the job is skipped.
            if (!cleanup.isShutdown()) {
                cleanup.execute(() -> {
                    closeQuietly(task.input);
                    disconnect(task.connection);
                });
            }
        }
    }

    private static void closeQuietly(@Nullable Closeable resource) {
        if (resource != null) try { resource.close(); } catch (Exception ignored) {}
    }

    private static void disconnect(@Nullable HttpURLConnection connection) {
        if (connection != null) try { connection.disconnect(); } catch (Exception ignored) {}
    }

    /**
     * Milliseconds since the Task was built, taken from the monotonic nano clock.
     */
    private static long elapsed(@NonNull Task task) {
        return (System.nanoTime() - task.started) / 1_000_000L;
    }

    @NonNull
    private static String httpError(int code) {
        if (code == 402) return AccountRequestHeaders.insufficientMessage(false);
        if (code == 401 || code == 403) return "朗读服务授权已失效，请重新激活应用";
        if (code == 404) return "朗读后台尚未更新，请先部署新版服务";
        if (code == 413) return "这段译文太长，请选择较短的内容";
        if (code == 429) return "朗读请求较多，请稍后再试";
        return "朗读服务暂时不可用，请稍后重试";
    }

    /**
     * Per-request state; fields set by the worker are volatile so cancelResources, the sampler and
     * the worker see each other's writes.
     */
    private static final class Task {
        final long generation;
        final String text;
        final String language;
        final boolean male;
        final boolean checkAtServer;
        final long started = System.nanoTime();
        volatile java.util.concurrent.Future<?> future;
        volatile ScheduledFuture<?> levelFuture;
        volatile HttpURLConnection connection;
        volatile InputStream input;
        volatile AudioSink sink;
        volatile PlaybackEnvelope envelope;
        /**
         * Read and written only by the single sampler thread.
         */
        float lastLevel = Float.NaN;
        volatile boolean cancelled;

        Task(long generation, @Nullable String text, @NonNull String language,
             boolean male, boolean checkAtServer) {
            this.generation = generation;
            this.text = text;
            this.language = language;
            this.male = male;
            this.checkAtServer = checkAtServer;
        }
    }

    interface AudioFactory { @NonNull AudioSink create() throws Exception; }

    /**
     * write returns bytes accepted, or a value of zero or less on failure; playedFrames counts
     * frames already played; cancel may be called from any thread.
     */
    interface AudioSink extends AutoCloseable {
        int write(@NonNull byte[] data, int offset, int count) throws Exception;
        void play() throws Exception;
        void finish() throws Exception;
        long playedFrames();
        void cancel();
        @Override void close();
    }

    /** Bounded PCM level history; sized for two minutes, not retained per chunk. */
    static final class PlaybackEnvelope {
        /**
         * 120 s at 24 kHz is 2,880,000 frames; divided by 1680 that is 1714 windows, plus one
         * gives 1715 slots, enough for the final frame index.
         */
        private final float[] windows =
                new float[(int) ((120L * SAMPLE_RATE / LEVEL_WINDOW_FRAMES) + 1L)];
        private long writtenFrames;
        private int inWindow;
        private double squareSum;

        /**
         * Rejects odd or negative counts, spans outside the array and any append past 120 s of
         * frames, so windowIndex always stays inside the array.
         */
        synchronized void append(@NonNull byte[] pcm, int offset, int count) throws IOException {
            if (count < 0 || (count & 1) != 0 || offset < 0
                    || offset > pcm.length - count
                    || writtenFrames + count / 2L >
                    120L * SAMPLE_RATE) {
                throw new IOException("Invalid PCM envelope span");
            }
            int index = offset;
            int end = offset + count;
            while (index < end) {
                // The window that the next frame falls in; frames fill windows in order without
                // gaps.
                int windowIndex = (int) (writtenFrames / LEVEL_WINDOW_FRAMES);
                int frames = Math.min(
                        (end - index) / 2, LEVEL_WINDOW_FRAMES - inWindow);
                for (int offered = 0; offered < frames; offered++, index += 2) {
                    // Little-endian signed 16-bit sample: low byte first, and the cast to short
                    // restores the sign.
                    short sample = (short) ((pcm[index] & 0xff)
                            | ((pcm[index + 1] & 0xff) << 8));
                    squareSum += (double) sample * sample;
                }
                inWindow += frames;
                writtenFrames += frames;
                // The current window's RMS so far, scaled to 0..1 by dividing by 32768; it is
                // rewritten as the window fills, so a partial window already has a level.
                windows[windowIndex] = (float) (
                        Math.sqrt(squareSum / inWindow) / 32_768.0);
                if (inWindow == LEVEL_WINDOW_FRAMES) {
                    inWindow = 0;
                    squareSum = 0;
                }
            }
        }

        /**
         * Frames at zero or outside the written range read as silence; otherwise, for example,
         * frame 3500 maps to window 3500 / 1680 = 2.
         */
        synchronized float levelAt(long frame) {
            if (frame <= 0 || frame >= writtenFrames) return 0f;
            return windows[(int) (frame / LEVEL_WINDOW_FRAMES)];
        }

        int windowCapacity() { return windows.length; }
    }

    /**
     * Streams PCM into a media-usage, speech-content AudioTrack; writes block until the track
     * accepts the data.
     */
    private static final class AndroidAudio implements AudioSink {
        private final AudioTrack track;
        private final int bufferBytes;
        private boolean started;
        private long queued;
        private volatile boolean cancelled;

        AndroidAudio() throws IOException {
            int minimum = AudioTrack.getMinBufferSize(SAMPLE_RATE,
                    AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            if (minimum <= 0) throw new IOException("Audio unavailable");
            // The track buffer holds at least one prebuffer, so the full 5760 bytes fit before
            // play().
            int size = Math.max(minimum, PREBUFFER_BYTES);
            track = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                    .setAudioFormat(new android.media.AudioFormat.Builder()
                            .setSampleRate(SAMPLE_RATE)
                            .setChannelMask(android.media.AudioFormat.CHANNEL_OUT_MONO)
                            .setEncoding(android.media.AudioFormat.ENCODING_PCM_16BIT).build())
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .setBufferSizeInBytes(size)
                    .build();
            if (track.getState() != AudioTrack.STATE_INITIALIZED) {
                track.release();
                throw new IOException("Audio unavailable");
            }
            // The real buffer may be larger than requested; its frame count times 2 bytes per mono
            // frame sets how much silence finish() pads to.
            bufferBytes = Math.max(size, track.getBufferSizeInFrames() * 2);
        }

        /**
         * Returns -1 after cancel or close, which run() treats as a failed write.
         */
        @Override public int write(@NonNull byte[] data, int offset, int count) {
            if (cancelled) return -1;
            int written = track.write(
                    data, offset, count, AudioTrack.WRITE_BLOCKING);
            // queued counts all accepted bytes, padding included.
            if (written > 0) queued += written;
            return written;
        }

        @Override public void play() throws IOException {
            if (cancelled) throw new IOException("Playback cancelled");
            if (started) return;
            track.play();
            started = true;
        }

        @Override public void finish() throws IOException {
            // Pad the track buffer with silence up to its capacity.
            byte[] silence = new byte[1024];
            // Writes silence in pieces of up to 1024 bytes until total queued bytes reach
            // bufferBytes; if more than that has already been queued, nothing is written.
            while (queued < bufferBytes) {
                int offered = (int) Math.min(silence.length, bufferBytes - queued);
                if (write(silence, 0, offered) <= 0)
                    throw new IOException("Audio priming failed");
            }
        }

        @Override public long playedFrames() {
            // The head position is read as an unsigned 32-bit count so it does not turn negative
            // once it passes the int range.
            return track.getPlaybackHeadPosition() & 0xFFFF_FFFFL;
        }
        @Override public void cancel() {
            cancelled = true;
            // pause then flush discards the queued audio; runtime errors from a track in the wrong
            // state are ignored.
            try { track.pause(); track.flush(); } catch (RuntimeException ignored) {}
        }
        @Override public void close() {
            cancelled = true;
            // release runs in finally, so the native track is freed even if stop() throws.
            try { track.stop(); } catch (RuntimeException ignored) {}
            finally { track.release(); }
        }
    }

    /**
     * Its message is shown to the user as is, while any other exception in run() is reported with
     * one generic message.
     */
    private static final class SpeechFailure extends IOException {
        SpeechFailure(@NonNull String message) { super(message); }
    }

    /**
     * Posts each callback onto the main looper through a Handler.
     */
    private static Dispatch mainDispatch() {
        Handler handler = new Handler(Looper.getMainLooper());
        return handler::post;
    }
}
