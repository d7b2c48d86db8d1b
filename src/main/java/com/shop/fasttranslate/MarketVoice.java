/*
 * Runs hold-to-talk speech capture through PreviewVoice and reports recording state, partial text,
 * final text and problems to a Listener. press() checks that the microphone is free and permitted,
 * then starts a turn numbered by generation. Each callback of that turn publishes only while its
 * number is still current, so cancel() and close() silence it by bumping the counter. release()
 * ends the hold but leaves the turn current, so its final text still arrives. Each capture
 * controller that PreviewVoice creates is recorded, so readiness can require all of them to have
 * released the microphone.
 */
package com.shop.fasttranslate;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Hold-to-talk voice search. Capture only starts while the microphone is not
 * held by another capture.
 */
final class MarketVoice implements AutoCloseable {
    interface Listener {
        void recording(boolean recording);
        void partial(String text);
        void result(String text);
        void issue(String text);
    }
    private final Listener listener;
    private final MarketPhoto permission;
    private final boolean russian;
    private final PreviewVoice.CaptureReady captureReady;
    private final List<CloudSpeechController> captures = new ArrayList<>();
    private final PreviewVoice voice;
    private long generation;
    private boolean held;
    private boolean closed;

    MarketVoice(Activity activity,
            CloudEndpointConfig configuration,
            MarketPhoto permission,
            boolean russian,
            PreviewVoice.CaptureReady captureReady,
            Listener listener) {
        this.permission = permission;
        this.russian = russian;
        this.captureReady = captureReady;
        this.listener = listener;
        this.voice = new PreviewVoice(activity,
                (host, side, cloud, client) -> {
                    CloudSpeechController capture =
                            CloudSpeechController.forAssistant(
                                    host, side, cloud, client);
                    captures.add(capture);
                    return capture;
                });
        voice.setCloudConfig(configuration);
        // PreviewVoice may capture only when the external check passes, or none was given, and
        // every controller made so far reports its capture released.
        voice.setCaptureReady(() -> (captureReady == null
                || captureReady.ready()) && captureReleased());
    }

    void press() {
        if (closed || held) return;
        if (captureReady != null && !captureReady.ready()) {
            listener.issue(localize(
                    "麦克风正忙，请先停止实时翻译",
                    "Микрофон занят. Сначала остановите перевод."));
            return;
        }
        // When permission is not yet granted, the request is made and this press ends; the
        // continuation only shows a hint, so the user must press again to record.
        if (!permission.ensureMicrophone(() -> listener.issue(localize(
                "授权后请重新按住说话，也可以直接输入搜索",
                "После разрешения удерживайте кнопку ещё раз или введите запрос.")))) {
            return;
        }
        held = true;
        // Example: a press makes turn 1, and cancel raises generation to 2, so a late result from
        // turn 1 fails turn == generation and is dropped.
        long turn = ++generation;
        listener.recording(true);
        voice.listenHold(russian ? "ru" : "zh",
                text -> {
                    if (!closed && turn == generation) {
                        listener.partial(text);
                    }
                },
                text -> {
                    if (closed || turn != generation) return;
                    held = false;
                    listener.recording(false);
                    listener.result(text);
                },
                message -> {
                    if (closed || turn != generation) return;
                    held = false;
                    listener.recording(false);
                    listener.issue(message);
                },
                () -> {
                    if (closed || turn != generation) return;
                    held = false;
                    listener.recording(false);
                });
    }

    void release() {
        // release leaves generation unchanged, so this turn's final result is still delivered
        // after finishListening.
        if (closed || !held) return;
        held = false;
        listener.recording(false);
        voice.finishListening();
    }

    void cancel() {
        // Unlike release, cancel runs even after close and without a hold, and it always reports
        // recording as false.
        held = false;
        generation += 1L;
        voice.stop();
        listener.recording(false);
    }

    boolean captureReleased() {
        // Returns true when no controller has been created yet.
        for (CloudSpeechController capture : captures) {
            if (!capture.isCaptureReleased()) return false;
        }
        return true;
    }

    private String localize(String chinese, String russian) {
        return this.russian ? russian : chinese;
    }

    @Override
    public void close() {
        closed = true;
        held = false;
        // Makes every callback submitted before close unable to publish.
        generation += 1L;
        voice.close();
    }
}
