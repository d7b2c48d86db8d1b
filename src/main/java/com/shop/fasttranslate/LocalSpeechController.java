/*
 * Captures microphone audio on a background thread, cuts it into utterances with an adaptive
 * energy detector, and runs a native speech model over the clips on a single inference thread.
 * Results are posted back to the main thread through Listener. start() loads the model or starts
 * capture, and stop() and close() end the session. Each start and stop bumps a generation counter,
 * and every queued clip, capture loop and posted callback carries the generation it was made
 * under. Work from an older session is dropped at each hand-off by checking active(token), which
 * avoids cross-thread cancellation. Finished clips queue up to three deep, while only the newest
 * partial clip is kept.
 */
package com.shop.fasttranslate;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Main-thread callers drive the public methods. Capture and inference touch shared state only
 * through the volatile fields, queueLock (finals, latestPartial, draining) and nativeLock (model
 * pointers).
 */
public final class LocalSpeechController implements AutoCloseable {
    /**
     * Audio frame sizes below are in samples at 16 kHz. FRAME_SAMPLES is 20 ms, PRE_ROLL_SAMPLES
     * 320 ms, END_SILENCE_SAMPLES 800 ms, MAX_CLIP_SAMPLES 12 s (192000), PARTIAL_START_SAMPLES 2
     * s and PARTIAL_STEP_SAMPLES 1.2 s (19200).
     */
    private static final int SAMPLE_RATE = 16_000;
    private static final int FRAME_SAMPLES = 320;
    private static final int PRE_ROLL_SAMPLES = 5_120;
    private static final int END_SILENCE_SAMPLES = 12_800;
    private static final int MAX_CLIP_SAMPLES = SAMPLE_RATE * 12;
    private static final int PARTIAL_START_SAMPLES = SAMPLE_RATE * 2;
    private static final int PARTIAL_STEP_SAMPLES = SAMPLE_RATE * 6 / 5;
    /**
     * Diagnostic JSON longer than this is replaced by an empty string in decodeOutput rather than
     * truncated.
     */
    static final int MAX_DIAGNOSTIC_JSON_CHARS = 4096;
    private static final String DEFAULT_MODEL = "models/ggml-base-q5_1.bin";
    private static final String FAST_MODEL = "models/ggml-base-q5_1.bin";
    /**
     * Resolved once, during class initialisation; start() refuses to run when it is false.
     */
    private static final boolean NATIVE_AVAILABLE = loadNative();

    /**
     * Within this class, events are posted to the main thread, except onAudio, which runs on the
     * capture thread inside enqueue. The default overloads that carry a status flag ignore it and
     * forward to the two-argument forms.
     */
    public interface Listener {
        void onPartial(String text, String language);
        void onFinal(String text, String language);
        void onIssue(String message, boolean fatal);

        default void onPartial(String text, String language, boolean status) {
            onPartial(text, language);
        }
        default void onSentenceDraft(String text, String language) { onPartial(text, language); }
        default void onSentenceDraft(String text, String language, boolean status) {
            onSentenceDraft(text, language);
        }
        default void onFinal(String text, String language, boolean status) {
            onFinal(text, language);
        }
        default void onUncertain(long utteranceId, String text, String detailJson) {}
        default void onSourceWarning(long utteranceId, String text, int attempts) {}
        default void onInterrupted(long utteranceId, String text) {}
        default void onDirectSource(long utteranceId, String text, String language, boolean status) {}
        default void onDirectTranslation(
                long utteranceId,
                String source,
                String target,
                String text,
                boolean status,
                String notice
        ) {}
        default void onDirectCancelled(long utteranceId, String reason) {}
        default void onDirectUsage(String model, String promptText, String responseText) {}
        /**
         * By default an expired authorization is reported as a fatal issue.
         */
        default void onAuthorizationRequired() {
            onIssue("测试口令已失效，请重新激活。", true);
        }

        default void onInputDrained() {}
        default void onCaptureReleased() {}

        default void onInputLevel(float level) {}

        default void onInputActivity(int milliLevel) {}

        /**
         * Called before {@link #onUtterance(long)} for a clip with a nonempty history group.
         * A nonempty value matches [A-Za-z0-9_-]{1,128}.
         */
        default void onHistoryGroup(long utteranceId, String historyGroup) {}

        /** Called for every delivered recognition result before its partial or final event. */
        default void onUtterance(long utteranceId) {}

        default void onRecognition(
                long utteranceId,
                String rawOutputText,
                String decisionLanguage,
                boolean complete,
                long inferenceMs,
                String model
        ) {}

        default void onRecognitionDiagnostics(long utteranceId, String json, boolean complete) {}
        default void onAudio(long utteranceId, short[] pcm, int sampleRate) {}
        default void onStreamEvent(
                String phase,
                String text,
                String language,
                long turnMs,
                long captureBufferMs,
                String state
        ) {}

        default void onPcmSegment(PcmDiagnosticSegments.Segment segment) {}
    }

    private final Activity activity;
    private final Listener listener;
    private final String modelAsset;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService inference = Executors.newSingleThreadExecutor();
    /**
     * Guards publishing and clearing of nativePointer and fastPointer, so that cancel and free
     * never race with the loader.
     */
    private final Object nativeLock = new Object();
    private final Object queueLock = new Object();
    /**
     * Completed clips waiting for inference, oldest first, capped at three by enqueue. Guarded by
     * queueLock together with latestPartial and draining.
     */
    private final ArrayDeque<Clip> finals = new ArrayDeque<>();

    /**
     * Touched only on the main thread, and keeps a second start() from launching a duplicate model
     * load.
     */
    private boolean loading;
    private volatile boolean closed;
    private volatile boolean wanted;
    private boolean draining;
    /**
     * Session token. A stale clip, capture loop or posted callback compares its copy against this
     * value and quietly stops.
     */
    private volatile long generation;
    /**
     * Incremented only by the capture thread. startCapture never runs two capture threads at once.
     */
    private long utteranceCounter;
    /**
     * Highest utterance id whose final clip was queued. Partials at or below it are obsolete and
     * get skipped.
     */
    private volatile long latestEndedUtterance;
    private Clip latestPartial;

    private volatile long nativePointer;
    /**
     * Model used for partial clips. It holds the same pointer as nativePointer when the default
     * model is in use, which is why the cancel and free paths compare the two before acting on
     * fastPointer.
     */
    private volatile long fastPointer;

    private volatile AudioRecord recorder;
    private Thread captureThread;
    private volatile String nextHistoryGroup = "";
    private String captureHistoryGroup = "";

    public LocalSpeechController(Activity activity, Listener listener) {
        this(activity, listener, DEFAULT_MODEL);
    }

    public LocalSpeechController(Activity activity, Listener listener, String modelAsset) {
        if (activity == null || listener == null || modelAsset == null) {
            throw new IllegalArgumentException("Missing speech configuration");
        }
        this.activity = activity;
        this.listener = listener;
        this.modelAsset = modelAsset;
    }

    /**
     * The empty string is allowed and means no group. It is captured when start() runs, so a
     * change made mid-session applies to the next session only.
     */
    void setHistoryGroup(String historyGroup) {
        if (historyGroup == null || (!historyGroup.isEmpty()
                && !historyGroup.matches("[A-Za-z0-9_-]{1,128}"))) {
            throw new IllegalArgumentException("History group");
        }
        nextHistoryGroup = historyGroup;
    }

    public void start() {
        onMain(() -> {
            if (closed || wanted) return;
            if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                listener.onIssue("请允许麦克风权限，才能开始语音翻译。", true);
                return;
            }
            if (!NATIVE_AVAILABLE) {
                listener.onIssue("这台手机暂时无法加载本地语音引擎。", true);
                return;
            }
            wanted = true;
            captureHistoryGroup = nextHistoryGroup;
            // The new generation invalidates any capture thread or queued clip left over from a
            // previous session.
            final long current = ++generation;
            if (nativePointer != 0 && fastPointer != 0) startCapture(current);
            else loadModel();
        });
    }

    public void stop() {
        onMain(this::stopInternal);
    }

    /**
     * Clearing the queue and bumping the generation first means a clip already in inference is
     * discarded when deliver rechecks active(). Stopping the recorder unblocks the capture
     * thread's blocking read so it can exit, and nativeCancel asks a running transcription to end
     * early.
     */
    private void stopInternal() {
        wanted = false;
        generation++;
        synchronized (queueLock) {
            finals.clear();
            latestPartial = null;
        }
        AudioRecord active = recorder;
        if (active != null) {
            try { active.stop(); } catch (Exception ignored) {}
        }
        synchronized (nativeLock) {
            if (nativePointer != 0) nativeCancel(nativePointer);
            if (fastPointer != 0 && fastPointer != nativePointer) nativeCancel(fastPointer);
        }
    }

    @Override
    public void close() {
        onMain(() -> {
            if (closed) return;
            closed = true;
            stopInternal();
            inference.execute(() -> {
                long main;
                long fast;
                synchronized (nativeLock) {
                    main = nativePointer;
                    fast = fastPointer;
                    nativePointer = 0;
                    fastPointer = 0;
                }
                if (fast != 0 && fast != main) nativeFree(fast);
                if (main != 0) nativeFree(main);
            });
            inference.shutdown();
        });
    }

    /**
     * True only while the session is wanted, not closed, and still the same session that produced
     * the token.
     */
    private boolean active(long token) {
        return wanted && !closed && token == generation;
    }

    /**
     * Loads on the inference thread, then reports back on the main thread, where capture starts if
     * the session is still wanted. Pointers are published under nativeLock only when the
     * controller is not closed. Otherwise the locals stay nonzero and are freed right here.
     */
    private void loadModel() {
        if (loading) return;
        loading = true;
        inference.execute(() -> {
            long main = 0;
            long fast = 0;
            Throwable failure = null;
            try {
                main = nativeLoad(modelFile().getAbsolutePath());
                if (main == 0) {
                    throw new IllegalStateException("No speech model");
                }
                // With the default asset the partial model shares the main pointer. Another asset
                // loads FAST_MODEL as a second model.
                fast = DEFAULT_MODEL.equals(modelAsset)
                        ? main
                        : nativeLoad(modelFile(FAST_MODEL).getAbsolutePath());
                if (fast == 0) {
                    throw new IllegalStateException("No partial speech model");
                }
                synchronized (nativeLock) {
                    if (!closed) {
                        nativePointer = main;
                        fastPointer = fast;
                        main = 0;
                        fast = 0;
                    }
                }
            } catch (Exception | LinkageError | OutOfMemoryError error) {
                failure = error;
            }
            // Reached with nonzero locals only on failure or after close. An already loaded main
            // model is then freed, and the fast one is freed only when it is a distinct model.
            if (fast != 0 && fast != main) nativeFree(fast);
            if (main != 0) nativeFree(main);
            final Throwable reason = failure;
            this.main.post(() -> {
                loading = false;
                if (closed || !wanted) return;
                if (nativePointer != 0 && fastPointer != 0) {
                    // Uses the current generation, not the one from the triggering start(),
                    // because a stop and start during loading may have replaced it.
                    startCapture(generation);
                    return;
                }
                stopInternal();
                listener.onIssue(reason instanceof OutOfMemoryError
                        ? "手机可用内存不足，暂时无法载入本地语音模型。"
                        : "本地语音模型未能载入，请重新打开应用。", true);
            });
        });
    }

    private File modelFile() throws Exception {
        return modelFile(modelAsset);
    }

    /**
     * Copies the asset into app storage, because the native loader needs a file path. An existing
     * copy larger than 1,000,000 bytes is reused when its length matches available(), or when
     * available() gives no positive estimate. Otherwise the asset is streamed into a ".part" file,
     * synced, size-checked, and renamed over the target, so a partly written file never takes the
     * final name.
     */
    private File modelFile(String asset) throws Exception {
        File directory = new File(activity.getFilesDir(), "speech-models");
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Model directory unavailable");
        }
        String name = new File(asset).getName();
        File target = new File(directory, name);
        try (InputStream input = activity.getAssets().open(asset)) {
            int expected = input.available();
            if (target.isFile() && target.length() > 1_000_000L
                    && (expected <= 0 || target.length() == expected)) {
                return target;
            }
            File temporary = new File(directory, name + ".part");
            try (FileOutputStream output = new FileOutputStream(temporary, false)) {
                byte[] buffer = new byte[64 * 1024];
                for (int count; (count = input.read(buffer)) != -1;) {
                    output.write(buffer, 0, count);
                }
                output.getFD().sync();
            }
            if (temporary.length() < 1_000_000L) {
                throw new IOException("Incomplete model asset");
            }
            if (target.exists() && !target.delete()) {
                throw new IOException("Cannot replace speech model");
            }
            if (!temporary.renameTo(target)) {
                throw new IOException("Cannot commit speech model");
            }
        }
        return target;
    }

    /**
     * A previous capture thread may still be draining its blocking read after stop(). This polls
     * every 80 ms until it dies, so only one thread ever owns the microphone and utteranceCounter.
     */
    private void startCapture(long token) {
        if (!active(token)) return;
        if (captureThread != null && captureThread.isAlive()) {
            main.postDelayed(() -> startCapture(token), 80);
            return;
        }
        final String historyGroup = captureHistoryGroup;
        captureThread = new Thread(() -> capture(token, historyGroup), "shop-local-audio");
        captureThread.start();
    }

    /**
     * Runs on the capture thread. Every failure is turned into a fatal issue for its token, and
     * the finally block always releases the recorder.
     */
    private void capture(long token, String historyGroup) {
        AudioRecord current = null;
        try {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
            int minimum = AudioRecord.getMinBufferSize(
                    SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            if (minimum <= 0) throw new IllegalStateException("Unsupported microphone format");
            current = new AudioRecord(
                    MediaRecorder.AudioSource.VOICE_RECOGNITION,
                    SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(minimum * 2, SAMPLE_RATE / 2));
            if (current.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new IllegalStateException("Microphone unavailable");
            }
            // Published before the active check so stopInternal can stop it. If the session
            // already ended, the early return still releases it in finally.
            recorder = current;
            if (!active(token)) return;
            current.startRecording();
            if (current.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                throw new IllegalStateException("Microphone did not start");
            }

            // The preroll ring buffer holds the last 320 ms of audio so that a clip includes the
            // sound just before speech was detected.
            short[] frame = new short[FRAME_SAMPLES];
            short[] preroll = new short[PRE_ROLL_SAMPLES];
            short[] clip = new short[MAX_CLIP_SAMPLES];
            float noise = 0.003f;
            int calibrationCount = 0;
            float[] calibration = new float[20];
            int preStart = 0;
            int preLength = 0;
            int speechStreak = 0;
            boolean utterance = false;
            int clipLength = 0;
            int lastPartialLength = 0;
            int silenceSamples = 0;
            int speechSamples = 0;
            long clipId = 0;

            while (active(token)) {
                int read = current.read(frame, 0, frame.length, AudioRecord.READ_BLOCKING);
                if (!active(token)) break;
                // A blocking read returns zero or less only on error. A stopped recorder has
                // already ended the loop through the active check above.
                if (read <= 0) throw new IllegalStateException("Microphone read failed");

                double energy = 0;
                for (int index = 0; index < read; index++) {
                    double sample = frame[index] / 32768.0;
                    energy += sample * sample;
                    // Every sample enters the ring, even during calibration or an utterance.
                    // preStart moves forward once the ring is full, so the ring always holds the
                    // newest PRE_ROLL_SAMPLES.
                    preroll[(preStart + preLength) % preroll.length] = frame[index];
                    if (preLength < preroll.length) {
                        preLength++;
                    } else {
                        preStart = (preStart + 1) % preroll.length;
                    }
                }
                float rms = (float) Math.sqrt(energy / read);
                // The first 20 frames (400 ms) only calibrate. The fifth-lowest RMS, the 20th
                // percentile, becomes the noise floor, clamped to 0.0015–0.012, so a few loud
                // frames at startup do not raise it.
                if (calibrationCount < calibration.length) {
                    calibration[calibrationCount++] = rms;
                    if (calibrationCount == calibration.length) {
                        java.util.Arrays.sort(calibration);
                        noise = Math.max(0.0015f, Math.min(0.012f, calibration[4]));
                    }
                    continue;
                }
                // The threshold is 2.4 times the noise floor, clamped to 0.007–0.040. For example,
                // noise 0.005 gives 0.012, and noise 0.002 gives 0.0048, which is raised to 0.007.
                float threshold = Math.max(0.007f, Math.min(0.040f, noise * 2.4f));
                boolean speech = rms > threshold;

                if (!utterance) {
                    if (!speech) {
                        // Keep a conservative noise floor derived only from non-speech frames.
                        noise = Math.max(0.001f, noise * 0.985f + rms * 0.015f);
                    }
                    speechStreak = speech ? speechStreak + 1 : 0;
                    // Three speech frames in a row, 60 ms, start an utterance. The ring already
                    // holds those frames, so the clip is seeded with its whole content, copied
                    // from preStart (oldest) onward. The destination formula reduces to preStart
                    // when clipLength equals preLength.
                    if (speechStreak >= 3) {
                        utterance = true;
                        clipId = ++utteranceCounter;
                        clipLength = preLength;
                        for (int source = 0, destination = (preStart + preLength - clipLength + preroll.length) % preroll.length;
                             source < clipLength;
                             source++, destination = (destination + 1) % preroll.length) {
                            clip[source] = preroll[destination];
                        }
                        lastPartialLength = 0;
                        silenceSamples = 0;
                        // Counts the triggering frames as speech, so a short burst still counts
                        // toward the 125 ms minimum.
                        speechSamples = speechStreak * read;
                    }
                    continue;
                }

                // A full clip truncates the frame. clipLength then reaches clip.length, which
                // forces the final below.
                int appended = Math.min(read, clip.length - clipLength);
                System.arraycopy(frame, 0, clip, clipLength, appended);
                clipLength += appended;
                if (speech) speechSamples += read;
                silenceSamples = speech ? 0 : silenceSamples + read;

                // An utterance ends after 800 ms of continuous silence or at 12 s. It is queued
                // only when it has at least 2000 speech samples (125 ms), so brief noise bursts
                // are discarded silently.
                if (clipLength >= clip.length || silenceSamples >= END_SILENCE_SAMPLES) {
                    if (speechSamples >= SAMPLE_RATE / 8) {
                        enqueue(new Clip(token, clipId, Arrays.copyOf(clip, clipLength), true, historyGroup));
                    }
                    utterance = false;
                    speechStreak = 0;
                    clipLength = 0;
                    lastPartialLength = 0;
                    silenceSamples = 0;
                    speechSamples = 0;
                } else if (clipLength >= PARTIAL_START_SAMPLES
                        && clipLength - lastPartialLength >= PARTIAL_STEP_SAMPLES) {
                    enqueue(new Clip(token, clipId, Arrays.copyOf(clip, clipLength), false, historyGroup));
                    lastPartialLength = clipLength;
                }
            }
        } catch (OutOfMemoryError error) {
            fatal(token, "手机可用内存不足，语音识别已暂停。");
        } catch (SecurityException error) {
            fatal(token, "请在手机设置中允许麦克风权限。");
        } catch (Exception | LinkageError error) {
            fatal(token, "麦克风暂时不可用，请检查权限或关闭占用麦克风的应用。");
        } finally {
            if (current != null) {
                try { current.stop(); } catch (Exception ignored) {}
                try { current.release(); } catch (Exception ignored) {}
                if (recorder == current) recorder = null;
            }
        }
    }

    /**
     * Called on the capture thread. The active check is repeated inside the lock because
     * stopInternal may clear the queue between the two. When a fourth final arrives, the oldest is
     * evicted and reported as unrecognised with a slow-device warning, so its utterance still gets
     * a result. A single drain task is scheduled only when none is running.
     */
    private void enqueue(Clip next) {
        if (!active(next.generation)) return;
        Clip dropped = null;
        synchronized (queueLock) {
            if (!active(next.generation)) return;
            if (next.complete) {
                latestEndedUtterance = Math.max(latestEndedUtterance, next.utterance);
                if (latestPartial != null && latestPartial.utterance <= next.utterance) latestPartial = null;
                if (finals.size() >= 3) dropped = finals.removeFirst();
                finals.addLast(next);
            } else {
                // Only the newest partial is kept.
                latestPartial = next;
            }
            if (!draining) {
                draining = true;
                inference.execute(this::drain);
            }
        }
        if (next.complete && active(next.generation)) {
            listener.onAudio(next.utterance, next.pcm, SAMPLE_RATE);
        }
        if (dropped != null) {
            deliver(dropped, null, 0, modelName(modelAsset),
                    "手机处理语音较慢，这句话未完成识别，请分成短句。");
        }
    }

    /**
     * Runs on the inference executor and takes queued finals before the pending partial. It skips
     * clips from old sessions and partials of utterances that already ended.
     */
    private void drain() {
        try {
            while (!closed) {
                final Clip next;
                synchronized (queueLock) {
                    next = finals.isEmpty() ? latestPartial : finals.removeFirst();
                    if (next == latestPartial) latestPartial = null;
                    if (next == null) return;
                }
                if (!active(next.generation)) continue;
                // Skips a partial for an utterance that already ended.
                if (!next.complete && next.utterance <= latestEndedUtterance) {
                    continue;
                }

                // Finals go to the main model and partials to the fast one. A zero pointer means
                // close() has already taken the models.
                long pointer = next.complete ? nativePointer : fastPointer;
                if (pointer == 0) continue;
                String model = modelName(next.complete ? modelAsset : FAST_MODEL);
                long started = 0;
                String[] output;
                try {
                    float[] samples = new float[next.pcm.length];
                    // Scales 16-bit samples to the float range [-1, 1).
                    for (int index = 0; index < samples.length; index++) {
                        samples[index] = next.pcm[index] / 32768f;
                    }
                    started = SystemClock.elapsedRealtime();
                    // Uses between one and four threads, depending on the available processors.
                    int threads = Math.min(4, Math.max(1, Runtime.getRuntime().availableProcessors()));
                    output = nativeTranscribe(pointer, samples, threads, "");
                } catch (OutOfMemoryError error) {
                    deliver(next, null, elapsed(started), model, "手机可用内存不足，语音识别已暂停。");
                    fatal(next.generation, "手机可用内存不足，语音识别已暂停。");
                    return;
                } catch (Exception | LinkageError error) {
                    deliver(next, null, elapsed(started), model, "这句话没有听清，正在继续聆听。");
                    continue;
                }
                deliver(next, output, elapsed(started), model, null);
            }
        } finally {
            // A clip enqueued after the loop found the queue empty, but before draining was reset,
            // would otherwise wait with no drain scheduled. This recheck picks it up.
            synchronized (queueLock) {
                draining = false;
                if (!closed && wanted && (!finals.isEmpty() || latestPartial != null)) {
                    draining = true;
                    inference.execute(this::drain);
                }
            }
        }
    }

    /**
     * Parses on the calling thread, then replays on the main thread after rechecking the session.
     * Raw recognition and diagnostics are reported for every clip. A partial that became obsolete
     * while in flight stops there. Otherwise the history group and utterance id come first, then a
     * final or partial. A rejected result sends an empty final plus a non-fatal issue. With no
     * warning, the issue is raised only for complete clips.
     */
    private void deliver(Clip clip, String[] output, long inferenceMs, String model, String warning) {
        if (!active(clip.generation)) return;
        NativeResult parsed = decodeOutput(output);
        main.post(() -> {
            if (!active(clip.generation)) return;
            listener.onRecognition(
                    clip.utterance,
                    parsed.raw,
                    parsed.detected,
                    clip.complete,
                    inferenceMs,
                    model
            );
            listener.onRecognitionDiagnostics(clip.utterance, parsed.diagnostics, clip.complete);
            if (!clip.complete && clip.utterance <= latestEndedUtterance) return;
            if (!clip.historyGroup.isEmpty()) {
                try {
                    listener.onHistoryGroup(clip.utterance, clip.historyGroup);
                } catch (RuntimeException ignored) {
                    // A failing history listener must not suppress speech delivery.
                }
            }
            listener.onUtterance(clip.utterance);
            if (!parsed.accepted) {
                listener.onFinal("", "");
                if (warning != null) {
                    listener.onIssue(warning, false);
                } else if (clip.complete) {
                    listener.onIssue("这句话没有听清中文或俄语，正在继续聆听。", false);
                }
                return;
            }
            if (clip.complete) listener.onFinal(parsed.text, parsed.language);
            else listener.onPartial(parsed.text, parsed.language);
        });
    }

    /**
     * Expects [raw text, detected language, diagnostics JSON], and any missing or null slot
     * becomes "". A result is accepted only for language "zh" or "ru" with nonblank text. For
     * example, {" 你好 ", "zh", null} gives text "你好", language "zh" and empty diagnostics. A null
     * output, as used for dropped or failed clips, is always rejected.
     */
    static NativeResult decodeOutput(String[] output) {
        String raw = output == null || output.length == 0 || output[0] == null ? "" : output[0];
        String detected = output == null || output.length < 2 || output[1] == null
                ? "" : output[1].trim();
        String diagnostics = output == null || output.length < 3 || output[2] == null
                || output[2].length() > MAX_DIAGNOSTIC_JSON_CHARS ? "" : output[2];
        boolean accepted = ("zh".equals(detected) || "ru".equals(detected))
                && !raw.trim().isEmpty();
        return new NativeResult(
                raw,
                detected,
                accepted ? raw.trim() : "",
                accepted ? detected : "",
                accepted,
                diagnostics
        );
    }

    private static long elapsed(long started) {
        return started == 0 ? 0 : Math.max(0, SystemClock.elapsedRealtime() - started);
    }

    /**
     * "models/ggml-base-q5_1.bin" reports as "base". Names with neither known prefix report the
     * bare file name.
     */
    private static String modelName(String asset) {
        String name = new File(asset).getName();
        if (name.startsWith("ggml-tiny")) return "tiny";
        if (name.startsWith("ggml-base")) return "base";
        return name;
    }

    /**
     * Posts a non-fatal issue only if the token's session is still active when it runs on the main
     * thread.
     */
    private void issue(long token, String message) {
        main.post(() -> { if (active(token)) listener.onIssue(message, false); });
    }

    /**
     * Callable from any thread. The session is stopped on the main thread before the fatal issue
     * is reported, and a stale token does nothing.
     */
    private void fatal(long token, String message) {
        main.post(() -> {
            if (!active(token)) return;
            stopInternal();
            listener.onIssue(message, true);
        });
    }

    /**
     * Runs inline when already on the main thread, so start() and stop() take effect immediately
     * there.
     */
    private void onMain(Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) action.run();
        else main.post(action);
    }

    /**
     * A missing or incompatible native library yields false instead of failing class
     * initialisation.
     */
    private static boolean loadNative() {
        try {
            System.loadLibrary("shop_whisper");
            return true;
        } catch (LinkageError error) {
            return false;
        }
    }

    private static native long nativeLoad(String path);
    private static native void nativeFree(long pointer);
    private static native String[] nativeTranscribe(long pointer, float[] pcm, int threads, String initialPrompt);
    private static native void nativeCancel(long pointer);

    /**
     * One captured audio segment. pcm is a private copy made by Arrays.copyOf at capture time,
     * complete marks the end of an utterance, and generation ties the clip to its session.
     */
    private static final class Clip {
        final long generation;
        final long utterance;
        final short[] pcm;
        final boolean complete;
        final String historyGroup;

        Clip(long generation, long utterance, short[] pcm, boolean complete) {
            this(generation, utterance, pcm, complete, "");
        }

        Clip(long generation, long utterance, short[] pcm, boolean complete, String historyGroup) {
            this.generation = generation;
            this.utterance = utterance;
            this.pcm = pcm;
            this.complete = complete;
            this.historyGroup = historyGroup;
        }
    }

    /**
     * raw and detected always hold the engine output. text and language are filled only when
     * accepted, and otherwise stay empty.
     */
    static final class NativeResult {
        final String raw;
        final String detected;
        final String text;
        final String language;
        final boolean accepted;
        final String diagnostics;

        NativeResult(String raw, String detected, String text, String language,
                     boolean accepted, String diagnostics) {
            this.raw = raw;
            this.detected = detected;
            this.text = text;
            this.language = language;
            this.accepted = accepted;
            this.diagnostics = diagnostics;
        }
    }
}
