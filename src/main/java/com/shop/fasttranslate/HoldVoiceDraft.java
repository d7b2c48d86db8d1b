/*
 * Runs one press-and-hold voice message: it starts push-to-talk capture through
 * CloudSpeechController, builds the transcript from recognition callbacks keyed by utterance id,
 * and keeps the captured PCM alongside it. release() stops input. The drain callback, or the issue
 * poll once capture is released, then calls finish(), which either sends the text with its audio
 * through the host or hands the text to the host for editing. The choice starts as SEND and drops
 * to EDIT on time or length limits, uncertain or interrupted results, terminal stream events and
 * connection issues. Every callback goes through valid(), which closes the draft as soon as the
 * host is no longer current.
 */
package com.shop.fasttranslate;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;

final class HoldVoiceDraft implements AutoCloseable {
    /**
     * Cap on retained PCM bytes. A segment that would pass it is dropped and audioOverflow is set,
     * which later blocks sending.
     */
    private static final int MAX_AUDIO_BYTES = 1952000;

    /**
     * Host callbacks for one draft. send returns false to keep the draft open, and the default
     * methods are optional hooks for the latency trial.
     */
    interface Host {
        boolean current();
        void changed(String draft, boolean recording);
        void level(float value);
        void limit();
        void notice(String zh, String ru);
        void edit(String text);
        boolean send(
                String text, String source, long capturedAt, byte[] pcm);
        default void releasedForSend() {}
        default void drainedForSend() {}
        default void warmForSend(String text, String source, long capturedAt) {}
        void ended();
    }

    private final Activity activity;
    private final Host host;
    private final CloudSpeechController speech;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Transcript per utterance id, joined in first-insertion order. Re-putting an existing id
     * replaces its text without moving its position.
     */
    private final LinkedHashMap<Long, String> text = new LinkedHashMap<>();
    /**
     * Ids whose latest partial or sentence draft was non-blank and has not reached onFinal yet.
     * Filled only in the latency trial.
     */
    private final Set<Long> unfinishedText = new HashSet<>();
    private final ArrayList<byte[]> audio = new ArrayList<>();

    private boolean recording = true;
    private boolean limited;
    private boolean reviewRequired;
    private boolean editing;
    private boolean drained;
    private boolean closed;
    private boolean latencyTrial;
    private boolean releasedForSend;
    private boolean warmOffered;
    /**
     * Utterance id set by onUtterance or onUncertain. accept() ignores text while it is 0 or
     * negative.
     */
    private long callbackId;
    /**
     * Utterance whose sentence draft, or whose final result while still recording, settled the
     * tail. A new partial resets it to 0, and offerWarmup requires it to be positive.
     */
    private long providerTailId;
    private int audioBytes;
    private boolean audioOverflow;
    private HoldGesturePolicy.Choice choice = HoldGesturePolicy.Choice.SEND;
    /**
     * Reset to wall-clock time when the stream reports stream_started.
     */
    private long capturedAt = System.currentTimeMillis();
    private long started = SystemClock.elapsedRealtime();
    private String language = "";
    private long issueAt;
    private boolean issueEnding;

    /**
     * Reposts itself every 200 ms until close. After 60 s of recording it forces an EDIT release,
     * which clears recording, so the limit fires once.
     */
    private final Runnable tick = new Runnable() {
        public void run() {
            if (!valid()) return;
            if (recording && SystemClock.elapsedRealtime() - started >= 60000L) {
                limited = true;
                host.limit();
                release(HoldGesturePolicy.Choice.EDIT);
            }
            if (!closed) main.postDelayed(this, 200L);
        }
    };
    /**
     * Polls every 40 ms after an issue until capture is released, then finishes. If capture is
     * released 120 ms after the issue, finish runs on about the fourth poll. After 5 s it gives up
     * and closes the draft.
     */
    private final Runnable finishIssue = new Runnable() {
        public void run() {
            if (!valid() || drained) return;
            if (speech.isCaptureReleased()) {
                drained = true;
                finish();
                return;
            }
            if (SystemClock.elapsedRealtime() - issueAt >= 5000L) {
                host.notice(
                        "麦克风未能及时释放，本次输入已取消，请重新录制",
                        "Микрофон не освободился. Сообщение отменено; "
                                + "запишите заново.");
                close();
                return;
            }
            main.postDelayed(this, 40L);
        }
    };

    HoldVoiceDraft(
            Activity activity,
            CloudEndpointConfig config,
            boolean ultimateTrial,
            boolean russianColloquialTrial,
            boolean qwenEnhancedTrial,
            Host host
    ) {
        this.activity = activity;
        this.host = host;
        speech = new CloudSpeechController(activity, config,
                new LocalSpeechController.Listener() {
                    @Override public void onUtterance(long value) {
                        callbackId = value;
                    }
                    @Override public void onPartial(String value, String source) {
                        // A fresh partial means the tail is unsettled again, so warmup waits for
                        // the next sentence draft or final.
                        providerTailId = 0L;
                        trackUnfinished(value);
                        accept(value, source);
                    }
                    @Override public void onSentenceDraft(
                            String value, String source) {
                        trackUnfinished(value);
                        accept(value, source);
                        // Set after accept so this utterance becomes the settled tail that
                        // offerWarmup compares against.
                        providerTailId = callbackId;
                        offerWarmup();
                    }
                    @Override public void onFinal(String value, String source) {
                        unfinishedText.remove(callbackId);
                        accept(value, source);
                        if (recording) providerTailId = callbackId;
                    }
                    @Override public void onUncertain(
                            long utteranceId, String value, String source) {
                        // The id comes from the callback itself before accept, so uncertain text
                        // is stored under that utterance.
                        reviewRequired = true;
                        callbackId = utteranceId;
                        accept(value, source);
                        choice = HoldGesturePolicy.Choice.EDIT;
                    }
                    @Override public void onInputLevel(float value) {
                        if (valid() && recording) host.level(value);
                    }
                    @Override public void onStreamEvent(String channel, String event, String message,
                            long first, long second, String detail) {
                        if (!valid()) return;
                        if ("stream_started".equals(event)) capturedAt = System.currentTimeMillis();
                        else if ("stream_terminal".equals(event)) {
                            reviewRequired = true;
                            choice = HoldGesturePolicy.Choice.EDIT;
                        }
                    }
                    @Override public void onInterrupted(long utteranceId, String reason) {
                        if (valid()) {
                            reviewRequired = true;
                            choice = HoldGesturePolicy.Choice.EDIT;
                        }
                    }
                    @Override public void onPcmSegment(
                            PcmDiagnosticSegments.Segment segment) {
                        retain(segment.pcm);
                    }
                    @Override public void onIssue(String code, boolean flag) {
                        if (!valid()) return;
                        host.notice(
                                "语音连接已结束，请核对识别稿后发送",
                                "Соединение завершено. Проверьте текст "
                                        + "перед отправкой.");
                        reviewRequired = true;
                        choice = HoldGesturePolicy.Choice.EDIT;
                        // Once drained or editing, only the notice and the EDIT downgrade apply.
                        // Otherwise recording stops, and issueEnding keeps finishIssue from being
                        // scheduled more than once.
                        if (drained || editing) return;
                        recording = false;
                        host.changed(value(), false);
                        speech.stop();
                        if (!issueEnding) {
                            issueEnding = true;
                            issueAt = SystemClock.elapsedRealtime();
                            main.post(finishIssue);
                        }
                    }
                    @Override public void onInputDrained() {
                        if (!valid() || drained) return;
                        // In the latency trial, draining before a SEND release, or with an
                        // utterance still unfinished, forces editing.
                        if (latencyTrial && (!releasedForSend
                                || !unfinishedText.isEmpty())) {
                            choice = HoldGesturePolicy.Choice.EDIT;
                        }
                        recording = false;
                        drained = true;
                        // drainedForSend fires only if the release asked to send and nothing has
                        // downgraded the choice since.
                        if (releasedForSend
                                && choice == HoldGesturePolicy.Choice.SEND) {
                            host.drainedForSend();
                        }
                        host.changed(value(), false);
                        finish();
                    }
                });
        speech.setUltimateTrial(ultimateTrial);
        speech.setRussianColloquialTrial(russianColloquialTrial);
        speech.setQwenEnhancedTrial(qwenEnhancedTrial);
    }

    /**
     * Also gates unfinished-text tracking and warmup offers inside this class.
     */
    void setHoldLatencyTrial(boolean enabled) {
        latencyTrial = enabled;
        speech.setHoldLatencyTrial(enabled);
    }

    void start() {
        speech.startPushToTalk();
        main.post(tick);
    }

    void setAsrTrial(boolean enabled, DirectTrialCredentials credentials) {
        // Forwards the ASR trial flag and credentials; the other two arguments are fixed to false.
        speech.setVoiceTrial(enabled, false, credentials, false);
    }

    boolean recording() {
        return recording && !closed;
    }

    boolean captureReleased() {
        return speech.isCaptureReleased();
    }

    /**
     * Has a side effect: if the host is no longer current, the draft closes, so any later callback
     * becomes a no-op.
     */
    private boolean valid() {
        if (closed) return false;
        if (!host.current()) {
            close();
            return false;
        }
        return true;
    }

    private void trackUnfinished(String value) {
        // Tracking is skipped outside the latency trial, after close, while editing, or before any
        // utterance id exists.
        if (!latencyTrial || closed || editing || callbackId <= 0L) return;
        if (value == null || value.trim().isEmpty()) {
            unfinishedText.remove(callbackId);
        } else {
            unfinishedText.add(callbackId);
        }
    }

    private void accept(String value, String source) {
        if (!valid() || editing) return;
        if (callbackId <= 0L) return;
        String normalized = ChineseNormalizer.normalize(value == null ? "" : value)
                .trim();
        // A blank result removes that utterance's entry, so a partial that clears erases earlier
        // text for the same id.
        if (normalized.isEmpty()) text.remove(callbackId);
        else text.put(callbackId, normalized);
        // Only the codes zh and ru update the language; any other source keeps the last one seen.
        if ("zh".equals(source) || "ru".equals(source)) language = source;
        host.changed(value(), recording);
        // More than 2000 characters while recording forces an EDIT release. release clears
        // recording, so this runs once.
        if (recording && value().length() > 2000) {
            limited = true;
            host.limit();
            release(HoldGesturePolicy.Choice.EDIT);
        }
    }

    /**
     * Joins utterances with single spaces: {1:"a", 2:"b"} gives "a b", and an empty map gives "".
     */
    private String value() {
        StringBuilder output = new StringBuilder();
        for (String item : text.values()) {
            if (output.length() > 0) output.append(' ');
            output.append(item);
        }
        return output.toString();
    }

    private void offerWarmup() {
        // Warmup needs the latency trial, a SEND release, no close, drain, edit, review or
        // overflow, a settled tail, and at most one unfinished utterance, which must be that tail.
        // It is offered once per draft.
        if (!latencyTrial || !releasedForSend
                || choice != HoldGesturePolicy.Choice.SEND || closed
                || drained || editing
                || reviewRequired || audioOverflow || warmOffered
                || providerTailId <= 0L || unfinishedText.size() > 1
                || (!unfinishedText.isEmpty()
                        && !unfinishedText.contains(providerTailId))) return;
        long latest = 0L;
        // The last key in insertion order is the newest utterance. With ids 3 then 5 and tail 5
        // the offer continues; with tail 3 it stops.
        for (Long id : text.keySet()) latest = id;
        if (latest != providerTailId || !host.current()) return;
        String draft = value();
        // Checked before warmOffered is set, so an unsendable draft can still offer later.
        if (!HoldGesturePolicy.sendable(draft)) return;
        warmOffered = true;
        host.warmForSend(
                draft,
                CaptionTranslator.detectLanguage(draft, language),
                capturedAt);
    }

    /**
     * Synchronized with the copy in submit and the wipe in close, so the list and the byte count
     * change together.
     */
    private synchronized void retain(byte[] pcm) {
        if (closed || pcm == null) return;
        // With 1951000 bytes held, a 2000-byte segment is dropped. The overflow flag stays set for
        // the rest of the draft.
        if (audioBytes + pcm.length > MAX_AUDIO_BYTES) {
            audioOverflow = true;
            return;
        }
        audio.add(pcm);
        audioBytes += pcm.length;
    }

    /**
     * CANCEL closes at any time. Any other request is ignored once recording has stopped, so a
     * second release does nothing. A limit or review flag overrides the request with EDIT.
     */
    void release(HoldGesturePolicy.Choice requested) {
        if (closed) return;
        if (requested == HoldGesturePolicy.Choice.CANCEL) {
            close();
            return;
        }
        if (!recording) return;
        choice = limited || reviewRequired
                ? HoldGesturePolicy.Choice.EDIT : requested;
        releasedForSend = choice == HoldGesturePolicy.Choice.SEND;
        if (releasedForSend) {
            host.releasedForSend();
        }
        recording = false;
        host.level(0f);
        host.changed(value(), false);
        // The drain later arrives through onInputDrained, which calls finish.
        speech.finishInput();
        // Called here because the tail may already be settled by the time the finger lifts.
        offerWarmup();
    }

    /**
     * EDIT goes straight to the host editor. An empty transcript shows a notice and closes. An
     * unsendable draft, overflowing audio or a refused submit falls back to the editor.
     */
    private void finish() {
        if (!valid()) return;
        if (choice == HoldGesturePolicy.Choice.EDIT) {
            editing = true;
            host.edit(value());
            return;
        }
        if (value().trim().isEmpty()) {
            host.notice(
                    "没有识别到文字，请重新按住说话",
                    "Текст не распознан. Удерживайте кнопку и повторите.");
            close();
            return;
        }
        if (choice == HoldGesturePolicy.Choice.EDIT
                || !HoldGesturePolicy.sendable(value()) || audioOverflow) {
            editing = true;
            host.edit(value());
        } else if (!submit(value())) {
            editing = true;
            host.edit(value());
        }
    }

    /**
     * Also used by the host for edited text. It needs a drained draft and returns true only after
     * the host accepts the message, which closes the draft. On false the draft stays open.
     */
    boolean submit(String edited) {
        if (!valid() || !drained || !HoldGesturePolicy.sendable(edited)) return false;
        String source = CaptionTranslator.detectLanguage(edited, language);
        byte[] pcm;
        synchronized (this) {
            // Concatenates the segments in arrival order into one array sized by the running byte
            // count.
            pcm = new byte[audioBytes];
            int offset = 0;
            for (byte[] part : audio) {
                System.arraycopy(part, 0, pcm, offset, part.length);
                offset += part.length;
            }
        }
        // Incomplete audio is never sent. The draft stays open so the user can re-record.
        if (audioOverflow) {
            host.notice(
                    "本次原声不完整，请重新录制",
                    "Аудиозапись неполная. Запишите сообщение заново.");
            return false;
        }
        if (!host.send(edited, source, capturedAt, pcm)) return false;
        close();
        return true;
    }

    /**
     * Idempotent. It cancels both timers, closes speech, wipes audio and text, then calls ended
     * exactly once.
     */
    public void close() {
        if (closed) return;
        closed = true;
        recording = false;
        main.removeCallbacks(tick);
        main.removeCallbacks(finishIssue);
        speech.close();
        synchronized (this) {
            // Each retained chunk is zeroed before the list is dropped.
            for (byte[] part : audio) Arrays.fill(part, (byte) 0);
            audio.clear();
            audioBytes = 0;
        }
        text.clear();
        unfinishedText.clear();
        host.ended();
    }
}
