/*
 * Builds and connects the activity's speech, translation, read-aloud and camera-photo pipelines,
 * and routes their callbacks into the subtitle view, the diagnostic logs and the capture-state
 * fields. initializePipelines chooses cloud mode when a relay config is present. It creates one
 * listener per client, then either a CloudSpeechController or a LocalSpeechController. Recognition
 * results, audio, stream events and errors from that controller come back through the speech
 * listener defined here. Translator callbacks update SubtitleView, timing records and, on a final
 * result, commit the entry and start hold read-aloud. Callbacks share activity fields: health
 * fields are guarded by healthStateGate, stream bindings and pending recognition ids by
 * sessionGate, and capture flags are volatile because some callbacks run off the UI thread.
 */
package com.shop.fasttranslate;

import android.app.Activity;
import android.os.SystemClock;
import android.util.Log;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pipeline state lives in fields because the listeners built in initializePipelines are anonymous
 * inner classes that read and write it directly.
 */
public final class MainActivity extends Activity {
    private SubtitleView subtitles;
    private LocalSpeechController speech;
    private CaptionTranslator translator;
    private CaptionTranslator.Listener captionTranslationListener;
    private boolean cloudMode;
    private CloudEndpointConfig relayConfig;
    private CloudSpeechController cloudSpeech;
    /**
     * Utterance id from onUtterance, used by the next final or error callback. Every text
     * callback, cancel and interrupt puts it back to 0L, so it only means something while one
     * callback is running.
     */
    private long callbackUtterance;
    /**
     * Starts true, and every text callback and cancel sets it back to true. onRecognition copies
     * the result's finality into it, and onInterrupted is the one path that leaves it false.
     */
    private boolean callbackWasFinal = true;
    /**
     * Cleared to 0L, together with activeOriginal to "", when the cancelled or interrupted id is
     * the active one.
     */
    private long activeEntry;
    private String activeOriginal = "";

    /**
     * Insertion-ordered map of direct-caption entries by id. onDirectCancelled removes the
     * cancelled id.
     */
    private final LinkedHashMap<Long, DirectEntry> directEntries = new LinkedHashMap<>();
    /**
     * Lock for grouped updates to captureState, healthStreamId and the health counters. Each field
     * is also volatile, so single reads need no lock.
     */
    private final Object healthStateGate = new Object();
    /**
     * Volatile because listener callbacks read it from non-UI threads, as the runOnUiThread hop in
     * onInputActivity shows.
     */
    private volatile boolean destroyed;
    private volatile boolean foreground;
    private volatile long lastCaptureProgressAt;
    private volatile long healthCapturedSamples;
    private volatile long healthSentSamples;
    /**
     * Values written in this file: "idle", "connecting", "listening", "recovering", "stopped" and
     * "paused".
     */
    private volatile String captureState = "idle";
    /**
     * Only stream events whose id equals this value update the health fields. A
     * "stream_waiting_ready" event replaces it.
     */
    private volatile String healthStreamId = "";
    private volatile long lastAsrAt;
    private volatile long lastTranslationAt;
    /**
     * Set only when a non-blank final translation arrives for the id held in
     * pendingHoldResultEntry.
     */
    private long lastHoldResultEntry;
    private long pendingHoldResultEntry;
    /**
     * When its id matches a rendered, non-blank translation, it receives the caption time, the
     * displayed flag and the finality.
     */
    private HoldTranslationTiming lastHoldTiming;
    /**
     * Together with holdAwaitingRelease, decides whether a capture release or a finished drain
     * restarts listening. Both must be true for a restart on the hold path.
     */
    private volatile boolean holdRequested;
    private volatile boolean holdAwaitingRelease;
    /**
     * Starts in hold-to-talk. In CONTINUOUS mode, listening restarts only while
     * continuousRequested is true.
     */
    private volatile SubtitleView.CaptureMode captureMode = SubtitleView.CaptureMode.HOLD_TO_TALK;
    private volatile boolean continuousRequested = false;
    /**
     * Copied from cloudSpeech.isInputDraining() on each drain callback. It is false whenever there
     * is no cloud controller.
     */
    private boolean inputDraining;
    /**
     * While true, partial, draft, final and uncertain speech text is dropped before it reaches the
     * accept methods.
     */
    private boolean speakerEnrollmentBusy;
    /**
     * When true, every caption-translator callback except queue diagnostics returns early.
     * onDirectUsage records usage only when it is true.
     */
    private volatile boolean useDirectTranslation;
    /**
     * The value "ru" selects the Russian text of notices. The ui helper is always given both
     * language strings.
     */
    private String uiLanguage = "zh";

    private AssistantAvatarView assistantAvatar;
    private CloudReadAloud readAloud;
    /**
     * The speech controller told about read-aloud playback. On IDLE its gate is reset to
     * originalPlaybackGateActive() and the field is cleared.
     */
    private volatile CloudSpeechController playbackInput;
    /**
     * Package-visible. onPlaybackStarting throws IllegalStateException while this client exists
     * and has not released capture.
     */
    volatile RoomSessionClient roomClient;
    /**
     * Cleared when translation of the same id fails, so that failed entry is not read aloud.
     */
    private HoldReadAloud pendingHoldSpeech;
    /**
     * The hold utterance now playing. onPlaybackLevel uses it for the first-audible timing log,
     * and IDLE clears it.
     */
    private HoldReadAloud playingHoldSpeech;
    /**
     * True for any read-aloud state other than IDLE. While true, the delayed resume of listening
     * does nothing.
     */
    private boolean readAloudBusy;
    private String readAloudState = "idle";
    private String readAloudLanguage = "";
    private boolean readAloudMale;

    private boolean cameraActive;
    private CameraSceneView cameraScene;
    private VisionTranslationClient visionTranslator;
    private PhotoIntroClient photoIntroClient;
    private final PhotoIntroPolicy photoIntroPolicy = new PhotoIntroPolicy();
    /**
     * Photo fields: -1L means no session. Photo speech is current only while
     * photoIntroPolicy.isCurrent(photoSpeechSessionId, photoSpeechGeneration) holds.
     */
    private long photoSessionId = -1L;
    private long photoSpeechSessionId = -1L;
    private long photoSpeechGeneration;
    /**
     * Passed as the revision for plain vision issues, which carry none of their own.
     */
    private long photoTargetRevision;
    /**
     * True while a photo intro owns read-aloud playback. It routes amplitude to the camera scene
     * and changes how IDLE and errors are handled.
     */
    private boolean photoSpeechOwned;
    private boolean photoIntroPlaybackError;
    /**
     * Language for the next intro. It is reset to photoPrimaryLanguage() when playback starts with
     * a speaking language or when an intro fails.
     */
    private String photoNextIntroLanguage = "";
    private String photoSpeakingLanguage = "";

    private final LongSessionPolicy longSessionPolicy = new LongSessionPolicy();
    /**
     * When it is QUIET, any non-zero input activity calls tickLongSession at once.
     */
    private LongSessionPolicy.Prompt longSessionDialogPrompt = LongSessionPolicy.Prompt.NONE;
    /**
     * -1L means no pause is pending. A final recognition while it is set posts
     * completeLongSessionPause(true).
     */
    private long longSessionPauseRequestedAt = -1L;

    /**
     * Recomputes the busy flag from translator.hasPendingTranslation() and redraws the avatar.
     * Queue diagnostics remove any posted copy before posting, so at most one is ever queued.
     */
    private final Runnable refreshAssistantTranslationState = () -> {
        if (destroyed || !foreground) return;
        assistantTranslationBusy = translator != null && translator.hasPendingTranslation();
        updateAssistantState();
    };

    /**
     * Posted 300 ms after read-aloud goes idle. It checks foreground, destroyed and readAloudBusy
     * again because any of them can change during the delay.
     */
    private final Runnable resumeAfterReadAloud = () -> {
        if (!foreground || destroyed || readAloudBusy) return;
        startListening();
    };


    private String diagnosticSession;
    /**
     * One random id per activity instance. Every StreamBinding stores it as the logged requestId.
     */
    private final String diagnosticRunId = UUID.randomUUID().toString();
    private ConversationLog conversationLog;
    private AutoLogUploader logUploader;
    private BenchmarkLink benchmarkLink;
    private TranslationTimingTrace translationTimingTrace;
    private SessionAudioArchive historyAudioArchive;
    private HistoryMeetingController historyMeetings;
    private DirectTrialCredentials personalVoiceTrial;
    /**
     * Compared with literal route numbers to choose the speech source label, the voice-trial flags
     * and the route names in logs.
     */
    private int voiceTrialRoute = 10;
    /**
     * Per-entry timing keyed by id. onTiming and onQueueDiagnostic keep running maxima of
     * first-token and queue wait in it.
     */
    private final Map<Long, VoiceTrialTiming> voiceTrialFirstRecognition = new LinkedHashMap<>();
    /**
     * Source label on ASR records. In cloud mode initializePipelines replaces it.
     */
    private String speechSource = "whisper";
    /**
     * Guards pendingRecognition and diagnosticStreams, which are touched from audio, recognition
     * and stream callbacks.
     */
    private final Object sessionGate = new Object();
    /**
     * Ids with captured audio still waiting for recognition. They are added in onAudio and removed
     * on a final recognition, a direct cancel or an interrupt.
     */
    private final Set<Long> pendingRecognition = new LinkedHashSet<>();

    /**
     * Logging target captured when a stream starts waiting. Later events for that stream keep
     * writing to the same log and session even after maybeRotateSession moves conversationLog or
     * diagnosticSession on.
     */
    private static final class StreamBinding {
        final ConversationLog logger;
        final AutoLogUploader uploader;
        final String sessionId;
        final String requestId;

        StreamBinding(
                ConversationLog logger,
                AutoLogUploader uploader,
                String sessionId,
                String requestId
        ) {
            this.logger = logger;
            this.uploader = uploader;
            this.sessionId = sessionId;
            this.requestId = requestId;
        }
    }

    /**
     * Keyed by the 32-hex stream id. A binding is added on "stream_waiting_ready" and removed on
     * "stream_end".
     */
    private final Map<String, StreamBinding> diagnosticStreams = new HashMap<>();
    /**
     * A discarded direct entry is removed from this set.
     */
    private final Set<Long> knownEntries = new LinkedHashSet<>();
    /**
     * Start times behind elapsedSinceTranslation. They are removed after a final result, an issue,
     * a cancel or an interrupt.
     */
    private final Map<Long, Long> translationStarted = new HashMap<>();

    /**
     * May run more than once. Each call closes the reviews, stores launchConfig and passes it to
     * history meetings, but the clients are built only while translator is null and the activity
     * is not destroyed. A null launchConfig selects local mode.
     */
    private void initializePipelines(CloudEndpointConfig launchConfig) {
        closeSonioxReview();
        closeUltimateReview();
        relayConfig = launchConfig;
        if (historyMeetings != null) historyMeetings.setCloudConfig(relayConfig);
        // This guard makes repeat calls update only the config. It also stops building after
        // destroy.
        if (translator != null || destroyed) return;
        setAssistantCloudConfig(relayConfig);

        // Cloud mode depends only on the config being non-null. The vision, photo-intro and
        // read-aloud clients, the cloud speech source and CloudSpeechController all exist only in
        // cloud mode.
        cloudMode = relayConfig != null;
        // Every vision result variant ends in handleCameraPhotoResult or
        // handleCameraPhotoTargetResult, and every issue ends in handleCameraPhotoIssue.
        if (cloudMode) visionTranslator = new VisionTranslationClient(
                relayConfig,
                new VisionTranslationClient.Listener() {
                    @Override
                    public void onResult(long requestId, JSONArray items) {
                        // A plain result has no photo metadata or intro notice, so nulls are
                        // passed.
                        handleCameraPhotoResult(requestId, items, null, null);
                    }

                    @Override
                    public void onPhotoResult(
                            long requestId,
                            JSONArray quickItems,
                            JSONObject photoMeta,
                            JSONObject introNotice
                    ) {
                        handleCameraPhotoResult(requestId, quickItems, photoMeta, introNotice);
                    }

                    @Override
                    public void onPhotoResultDetailed(
                            long requestId,
                            JSONArray quickItems,
                            JSONObject photoMeta,
                            JSONObject introNotice,
                            JSONArray photoContent,
                            JSONArray introLanguages
                    ) {
                        handleCameraPhotoResult(
                                requestId,
                                quickItems,
                                photoMeta,
                                introNotice,
                                photoContent,
                                introLanguages
                        );
                    }

                    @Override
                    public void onIssue(long requestId, String reason) {
                        // A plain issue carries no revision or code, so the current
                        // photoTargetRevision, an empty code and a retry delay of -1 are passed.
                        handleCameraPhotoIssue(requestId, photoTargetRevision, reason, "", -1);
                    }

                    @Override
                    public void onIssueDetailed(
                            long requestId,
                            String reason,
                            String code,
                            int retryAfterSeconds
                    ) {
                        handleCameraPhotoIssue(
                                requestId,
                                photoTargetRevision,
                                reason,
                                code,
                                retryAfterSeconds
                        );
                    }

                    @Override
                    public void onPhotoTargetResult(
                            long requestId,
                            long targetRevision,
                            JSONArray quickItems,
                            JSONObject photoMeta,
                            JSONObject introNotice,
                            JSONArray photoContent,
                            JSONArray introLanguages
                    ) {
                        handleCameraPhotoTargetResult(
                                requestId,
                                targetRevision,
                                quickItems,
                                photoMeta,
                                introNotice,
                                photoContent,
                                introLanguages
                        );
                    }

                    @Override
                    public void onPhotoTargetIssue(
                            long requestId,
                            long targetRevision,
                            String reason,
                            String code,
                            int retryAfterSeconds
                    ) {
                        handleCameraPhotoIssue(
                                requestId,
                                targetRevision,
                                reason,
                                code,
                                retryAfterSeconds
                        );
                    }
                }
        );
        if (cloudMode) photoIntroClient = new PhotoIntroClient(
                relayConfig,
                new PhotoIntroClient.Listener() {
                    @Override
                    public void onResult(
                            long requestId,
                            long targetRevision,
                            String language,
                            String mediaUrl,
                            boolean cached
                    ) {
                        // The cached flag is not passed on. A cached and a fresh intro are handled
                        // the same way.
                        handlePhotoIntroResult(requestId, targetRevision, language, mediaUrl);
                    }

                    @Override
                    public void onIssue(
                            long requestId,
                            long targetRevision,
                            String reason,
                            String code,
                            String language
                    ) {
                        handlePhotoIntroIssue(requestId, targetRevision, reason, code, language);
                    }
                }
        );
        // Read-aloud listener. It ties playback state to capture gating, hold-speech timing,
        // photo-intro ownership and the delayed resume of listening.
        if (cloudMode) readAloud = new CloudReadAloud(relayConfig, new CloudReadAloud.Listener() {
            @Override
            public void onPlaybackStarting() {
                // Playback is refused by throwing while a room client still holds the microphone.
                RoomSessionClient room = roomClient;
                if (room != null && !room.isCaptureReleased()) {
                    throw new IllegalStateException("Room microphone has not released");
                }
                // Otherwise the input controller registered for this playback is told that
                // playback is active.
                CloudSpeechController input = playbackInput;
                if (input != null) input.setPlaybackActive(true);
            }

            @Override
            public void onPlaybackLevel(float amplitude) {
                // The first positive amplitude of a hold utterance is logged once. For example,
                // releasedAt 10,000, translatedAt 10,800 and first sound at 11,500 log elapsedMs
                // 1,500 and ttsMs 700. A negative releasedAt logs elapsedMs -1.
                HoldReadAloud playing = playingHoldSpeech;
                if (amplitude > 0f && playing != null && !playing.heard) {
                    playing.heard = true;
                    long now = SystemClock.elapsedRealtime();
                    long elapsed = playing.releasedAt >= 0L ? now - playing.releasedAt : -1L;
                    long ttsMs = now - playing.translatedAt;
                    Log.i("HoldReadAloud", "language=" + playing.language
                            + " elapsedMs=" + elapsed
                            + " ttsMs=" + ttsMs
                            + " voice=cherry");
                    record("hold_read_aloud_started", playing.id, "app",
                            "language", playing.language, "elapsedMs", elapsed,
                            "ttsMs", ttsMs);
                }
                // Amplitude always drives the avatar. It drives the camera intro only while a
                // photo intro owns playback and the camera is active.
                if (!destroyed && assistantAvatar != null) {
                    assistantAvatar.setSpeechAmplitude(amplitude);
                }
                if (!destroyed && cameraActive && photoSpeechOwned && cameraScene != null) {
                    cameraScene.setIntroSpeechAmplitude(amplitude);
                }
            }

            @Override
            public void onState(CloudReadAloud.State state) {
                // onState maps the playback state onto capture state, photo-intro ownership,
                // notices and the scheduled restart of listening.
                if (destroyed) return;
                // A photo intro that is no longer current is stopped, and the rest of the state
                // handling is skipped.
                if (photoSpeechOwned
                        && !photoIntroPolicy.isCurrent(photoSpeechSessionId, photoSpeechGeneration)) {
                    stopPhotoIntroSpeech("stale_photo");
                    return;
                }
                // Both values are captured before IDLE clears playingHoldSpeech and
                // photoSpeechOwned below. The log record and the notice decision still see the
                // state from before the transition.
                boolean photoPlaybackBusy = photoSpeechOwned;
                boolean showNotice = playingHoldSpeech != null;
                readAloudBusy = state != CloudReadAloud.State.IDLE;
                readAloudState = state == CloudReadAloud.State.LOADING ? "loading"
                        : state == CloudReadAloud.State.PLAYING ? "playing" : "idle";
                // On IDLE the input gate is reset to originalPlaybackGateActive() rather than
                // false. Photo audio focus is released here only when no photo intro owned
                // playback; the photo branch below releases it otherwise.
                if (state == CloudReadAloud.State.IDLE) {
                    playingHoldSpeech = null;
                    CloudSpeechController input = playbackInput;
                    if (input != null) input.setPlaybackActive(originalPlaybackGateActive());
                    playbackInput = null;
                    if (!photoPlaybackBusy) releasePhotoAudioFocus();
                }
                // The logged sequence is the photo session id only for photo playback, otherwise
                // -1.
                record("read_aloud_state", 0L, "app",
                        "state", readAloudState, "capturePaused", readAloudBusy,
                        "sequence", photoPlaybackBusy ? photoSpeechSessionId : -1L,
                        "language", readAloudLanguage,
                        "gender", readAloudMale ? "male" : "female");
                if (photoPlaybackBusy) {
                    // Once an intro is actually playing in some language, the next intro language
                    // returns to the primary one.
                    if (state == CloudReadAloud.State.PLAYING
                            && !photoSpeakingLanguage.isEmpty()) {
                        photoNextIntroLanguage = photoPrimaryLanguage();
                    }
                    // When a photo intro ends, ownership, the session id and the speaking language
                    // are reset before the controls are synced.
                    if (state == CloudReadAloud.State.IDLE) {
                        photoSpeechOwned = false;
                        photoSpeechSessionId = -1L;
                        photoSpeakingLanguage = "";
                        releasePhotoAudioFocus();
                    }
                    syncPhotoIntroControls();
                }
                updateReadAloudNotice(state, photoPlaybackBusy || showNotice);
                // Removing first and then re-posting leaves a single resume even when several idle
                // states arrive in a row. Listening resumes only in the foreground with the camera
                // closed.
                subtitles.removeCallbacks(resumeAfterReadAloud);
                if (!readAloudBusy && foreground && !cameraActive) {
                    subtitles.postDelayed(resumeAfterReadAloud, 300L);
                }
                updateCaptureControls();
            }

            @Override
            public void onError(String message) {
                clearReadAloudNotice();
                showAssistantNotice(AssistantAvatarView.State.ALERT, 1_600L);
                if (photoSpeechOwned && photoIntroPolicy.isCurrent(
                        photoSpeechSessionId,
                        photoSpeechGeneration
                )) {
                    photoIntroPlaybackError = true;
                    photoNextIntroLanguage = photoPrimaryLanguage();
                    if (!destroyed && foreground && cameraScene != null) {
                        // A balance shortfall gets its own notice. Any other photo failure shows
                        // feedback that invites a retry.
                        if (UserNoticePolicy.isInsufficient(message)) {
                            showInsufficientBalanceNotice();
                        } else {
                            cameraScene.setPhotoFeedback(
                                    ui("讲解暂时不可用，可点播报按钮重试",
                                            "Озвучивание недоступно. Нажмите кнопку, чтобы повторить"),
                                    false
                            );
                        }
                    }
                    syncPhotoIntroControls();
                    record("camera_intro_error", 0L, "app",
                            "sequence", photoSessionId, "reason", "speech_failed");
                    return;
                }
                // A generic failure shows a notice only in the foreground, but it is always
                // logged.
                if (!destroyed && foreground) {
                    if (UserNoticePolicy.isInsufficient(message)) {
                        showInsufficientBalanceNotice();
                    } else {
                        AppNotice.show(MainActivity.this,
                                ui("暂时无法朗读，请重试", "Не удалось озвучить. Повторите"));
                    }
                }
                record("read_aloud_error", 0L, "app", "message", message);
            }
        });
        // Label choice: the direct-caption source first, then the personal label for route 2, the
        // route-1 label, and otherwise the default cloud ASR label.
        if (cloudMode) speechSource = usesDirectCaption()
                ? directCaptionSource()
                : voiceTrialRoute == 2
                ? "qwen_asr_personal"
                : voiceTrialRoute == 1 ? "qwen_asr_aoq" : "qwen_asr";
        // Local mode needs a trial key. With an empty key a notice is shown and the method returns
        // while translator is still null, so a later call can try the build again.
        String translateKey = cloudMode ? "" : trialKey();
        if (!cloudMode && translateKey.isEmpty()) {
            AppNotice.show(this, ui("翻译服务未连接，请点头像检查", "Проверьте подключение через портрет"));
            return;
        }
        // Translator listener. Each preview flavour becomes one SubtitleView update, and
        // recordRenderedTranslation logs it and applies final-result handling.
        CaptionTranslator.Listener translationListener =
                new CaptionTranslator.Listener() {
                    @Override
                    public void onTranslation(long id, String translation, boolean finalResult) {
                        // A full translation, with its finality passed through.
                        renderTranslation(id, translation, finalResult, false, false, "");
                    }

                    @Override
                    public void onPreviewReady(long id, String translation) {
                        // A plain preview, which is never final.
                        renderTranslation(id, translation, false, true, false, "");
                    }

                    @Override
                    public void onChunkPreviewReady(long id, String translation) {
                        // A chunk preview takes the appendSentence path in renderTranslation.
                        renderTranslation(id, translation, false, true, true, "");
                    }

                    @Override
                    public void onTrailingPreviewReady(
                            long id,
                            String stableTranslation,
                            String trailingTranslation
                    ) {
                        // The normalized stable text becomes the committed text. If it normalizes
                        // to an empty string, renderTranslation falls back to the plain preview
                        // path.
                        renderTranslation(
                                id,
                                trailingTranslation,
                                false,
                                true,
                                false,
                                ChineseNormalizer.normalize(stableTranslation)
                        );
                    }

                    @Override
                    public void onStableChunkReady(
                            long id,
                            String source,
                            String translation
                    ) {
                        // A stable chunk always counts as consecutive.
                        renderIncremental(id, source, translation, true, true);
                    }

                    @Override
                    public void onIncrementalPreview(
                            long id,
                            String source,
                            String translation,
                            boolean stable
                    ) {
                        // The stable flag is used as the consecutive argument of the incremental
                        // update.
                        renderIncremental(id, source, translation, false, stable);
                    }

                    @Override
                    public void onRevisableTailPreview(
                            long id,
                            String stableSource,
                            String displayedTranslation,
                            boolean stableBoundary
                    ) {
                        // Only the ultimate and enhanced trials render revisable tails. Direct
                        // translation suppresses them.
                        if (destroyed
                                || !(isUltimateTrial() || isQwenEnhancedTrial())
                                || useDirectTranslation) return;
                        String translation = ChineseNormalizer.normalize(displayedTranslation);
                        String source = ChineseNormalizer.normalize(stableSource);
                        // The lengths come from the raw strings. With a 12-char stable source and
                        // a 30-char displayed text, stableLength is 12 and tailLength is 18. A
                        // displayed text shorter than the source gives tailLength 0.
                        recordRenderedTranslation(id, displayedTranslation, translation, false,
                                isQwenEnhancedTrial()
                                        ? subtitles.updateEnhancedRevisableTailPreview(
                                        id,
                                        source,
                                        translation,
                                        stableBoundary
                                ) : subtitles.updateRevisableTailPreview(
                                id,
                                source,
                                translation,
                                stableBoundary
                        ), subtitles.ultimatePreviewStage(id),
                                stableSource.length(),
                                Math.max(0, displayedTranslation.length()
                                        - stableSource.length()));
                    }

                    @Override
                    public void onContinuousSentencePreview(
                            long id,
                            String sourceSuffix,
                            String translation
                    ) {
                        // A continuous sentence preview logs stableLength 0 and the whole rendered
                        // length as its tail.
                        if (destroyed || useDirectTranslation) return;
                        String rendered = ChineseNormalizer.normalize(translation);
                        recordRenderedTranslation(id, translation, rendered, false,
                                subtitles.updateContinuousSentencePreview(
                                        id,
                                        ChineseNormalizer.normalize(sourceSuffix),
                                        rendered
                                ), subtitles.ultimatePreviewStage(id), 0, rendered.length());
                    }

                    @Override
                    public void onPreviewReset(long id, String stableTranslation) {
                        if (destroyed || useDirectTranslation) return;
                        // Each trial family resets its own preview kind.
                        if (isUltimateTrial() || isQwenEnhancedTrial()) {
                            subtitles.resetUltimateTranslationPreview(
                                    id,
                                    ChineseNormalizer.normalize(stableTranslation)
                            );
                        } else {
                            subtitles.resetIncrementalTranslationPreview(
                                    id,
                                    ChineseNormalizer.normalize(stableTranslation)
                            );
                        }
                    }

                    // Chooses the SubtitleView update: a stable chunk goes to the enhanced,
                    // ultimate or plain stable-chunk update in that order of precedence. Anything
                    // else goes to the incremental update with the consecutive flag.
                    private void renderIncremental(
                            long id,
                            String source,
                            String translation,
                            boolean stableChunk,
                            boolean consecutive
                    ) {
                        if (destroyed || useDirectTranslation) return;
                        String rendered = ChineseNormalizer.normalize(translation);
                        String sourceText = ChineseNormalizer.normalize(source);
                        recordRenderedTranslation(id, translation, rendered, false,
                                stableChunk
                                ? isQwenEnhancedTrial()
                                ? subtitles.updateEnhancedStableChunkTranslationPreview(
                                id,
                                sourceText,
                                rendered
                        ) : isUltimateTrial()
                                ? subtitles.updateUltimateStableChunkTranslationPreview(
                                id,
                                sourceText,
                                rendered
                        ) : subtitles.updateStableChunkTranslationPreview(
                                id,
                                sourceText,
                                rendered
                        ) : subtitles.updateIncrementalTranslationPreview(
                                id,
                                sourceText,
                                rendered,
                                consecutive
                        ));
                    }

                    // Precedence: appendSentence, then a non-empty committed text, then preview,
                    // and otherwise updateTranslation with finality. The boolean the subtitle
                    // update returns is recorded as "displayed".
                    private void renderTranslation(
                            long id,
                            String translation,
                            boolean finalResult,
                            boolean preview,
                            boolean appendSentence,
                            String committedTranslation
                    ) {
                        if (destroyed || useDirectTranslation) return;
                        String rendered = ChineseNormalizer.normalize(translation);
                        recordRenderedTranslation(id, translation, rendered, finalResult,
                                appendSentence
                                ? subtitles.updateChunkTranslationPreview(id, rendered)
                                : !committedTranslation.isEmpty()
                                ? subtitles.updateTrailingTranslationPreview(
                                id,
                                committedTranslation,
                                rendered
                        ) : preview
                                ? subtitles.updateTranslationPreview(id, rendered)
                                : subtitles.updateTranslation(id, rendered, finalResult));
                    }

                    // Stage -1 selects the unstaged record, which is named final or partial
                    // according to finalResult.
                    private void recordRenderedTranslation(
                            long id,
                            String originalTranslation,
                            String translation,
                            boolean finalResult,
                            boolean displayed
                    ) {
                        recordRenderedTranslation(
                                id,
                                originalTranslation,
                                translation,
                                finalResult,
                                displayed,
                                -1,
                                0,
                                0
                        );
                    }

                    // Central sink for every rendered translation. It stamps lastTranslationAt,
                    // feeds the hold, realtime and voice-trial timing, writes one record, and runs
                    // completion steps for final results.
                    private void recordRenderedTranslation(
                            long id,
                            String originalTranslation,
                            String translation,
                            boolean finalResult,
                            boolean displayed,
                            int stage,
                            int stableChars,
                            int tailChars
                    ) {
                        long observedAt = SystemClock.elapsedRealtime();
                        lastTranslationAt = observedAt;
                        // Hold timing gets only non-blank text for the id being timed.
                        if (lastHoldTiming != null && lastHoldTiming.id == id
                                && translation != null && !translation.trim().isEmpty()) {
                            lastHoldTiming.caption(observedAt, displayed, finalResult);
                        }
                        observeRealtimeTranslation(
                                id,
                                translation,
                                finalResult,
                                displayed
                        );
                        rememberVoiceTrialTiming(
                                id,
                                translation,
                                finalResult,
                                observedAt,
                                displayed
                        );
                        // Staged records are always named "translation_partial", even when
                        // finalResult is true. The unstaged form below chooses the name from
                        // finalResult.
                        if (stage >= 0) record(
                                "translation_partial",
                                id,
                                "deepseek",
                                "rawText", originalTranslation,
                                "translation", translation,
                                "complete", finalResult,
                                "elapsedMs", elapsedSinceTranslation(id),
                                "displayed", displayed,
                                "stageCode", stage,
                                "stableLength", stableChars,
                                "tailLength", tailChars
                        );
                        else record(
                                finalResult ? "translation_final" : "translation_partial",
                                id,
                                "deepseek",
                                "rawText", originalTranslation,
                                "translation", translation,
                                "complete", finalResult,
                                "elapsedMs", elapsedSinceTranslation(id),
                                "displayed", displayed
                        );
                        // Completion order for a final result: close the manual draft, commit the
                        // entry, read the hold translation aloud, review it, drop the start time,
                        // sync logs, maybe rotate the session, then show done. The start time is
                        // removed only after the record above has used it for elapsedMs.
                        if (finalResult) {
                            // Marks the hold result only for the awaited hold entry and only when
                            // it has text.
                            if (id == pendingHoldResultEntry
                                    && translation != null && !translation.trim().isEmpty()) {
                                lastHoldResultEntry = id;
                            }
                            completeManualDraft(id, true);
                            subtitles.commitEntry(id);
                            readHoldTranslation(id, translation, observedAt);
                            reviewUltimateCaption(id);
                            translationStarted.remove(id);
                            requestLogSync();
                            maybeRotateSession();
                            showAssistantNotice(AssistantAvatarView.State.DONE, 900L);
                        }
                    }

                    @Override
                    public void onIssue(long id, String reason) {
                        if (destroyed || useDirectTranslation) return;
                        if (pendingHoldSpeech != null && pendingHoldSpeech.id == id) {
                            pendingHoldSpeech = null;
                        }
                        // In the Russian colloquial trial, SOURCE_INCOMPLETE is logged with code
                        // 102 and returns early. The timing, draft and entry stay open for more
                        // input.
                        boolean recoverable = isRussianColloquialTrial()
                                && "SOURCE_INCOMPLETE".equals(reason);
                        boolean recoverableUnclear = isRussianColloquialTrial()
                                && "SOURCE_UNCLEAR".equals(reason);
                        if (recoverable) {
                            record("translation_error", id, "deepseek",
                                    "message", reason, "reasonCode", 102);
                            requestLogSync();
                            return;
                        }
                        // All other failures end timing and close the draft unsuccessfully. Under
                        // the colloquial trial the code is 101 for SOURCE_UNCLEAR and 100
                        // otherwise; elsewhere no code is logged.
                        finishVoiceTrialTiming(id, "issue");
                        completeManualDraft(id, false);
                        if (isRussianColloquialTrial()) {
                            record("translation_error", id, "deepseek",
                                    "message", reason,
                                    "reasonCode", recoverableUnclear
                                    ? 101 : 100
                            );
                        } else record("translation_error", id, "deepseek", "message", reason);
                        translationStarted.remove(id);
                        // An unclear source also clears the draft and interrupts the entry. It
                        // then shows the unclear notice with the QUESTION avatar instead of ALERT.
                        if (recoverableUnclear) {
                            subtitles.clearTranslationDraft(id);
                            subtitles.interruptEntry(id);
                        }
                        showPipelineNotice(recoverableUnclear
                                ? UserNoticePolicy.unclear("ru".equals(uiLanguage))
                                : UserNoticePolicy.translation(reason, "ru".equals(uiLanguage)));
                        showAssistantNotice(recoverableUnclear
                                        ? AssistantAvatarView.State.QUESTION
                                        : AssistantAvatarView.State.ALERT,
                                1_600L);
                        requestLogSync();
                    }

                    @Override
                    public void onTiming(
                            long id,
                            long firstTokenMs,
                            long totalMs,
                            boolean streaming
                    ) {
                        // Keeps the largest first-token latency seen for an entry. For example,
                        // 420 followed by 310 leaves 420.
                        if (useDirectTranslation) return;
                        VoiceTrialTiming timing = voiceTrialFirstRecognition.get(id);
                        if (timing != null) {
                            timing.maxFirstTokenMs = Math.max(
                                    timing.maxFirstTokenMs,
                                    firstTokenMs
                            );
                        }
                        record(
                                "translation_timing",
                                id,
                                "deepseek",
                                "firstTokenMs", firstTokenMs,
                                "totalMs", totalMs,
                                "complete", streaming
                        );
                    }

                    @Override
                    public void onOutputCheck(long id, String reason) {
                        // Repair outcomes are always logged. Number checks are logged only in the
                        // enhanced trial, and only an unresolved number shows a notice, and only
                        // in the foreground.
                        if ("repair_started".equals(reason)
                                || "repair_applied".equals(reason)
                                || "repair_fallback".equals(reason)
                                || "promoted_draft_recheck".equals(reason)) {
                            record("translation_output_check", id, "deepseek", "reason", reason);
                        }
                        if (!isQwenEnhancedTrial()) return;
                        if ("number_normalized".equals(reason)
                                || "number_unresolved".equals(reason)) {
                            record("translation_output_check", id, "deepseek", "reason", reason);
                            if (!destroyed && foreground
                                    && "number_unresolved".equals(reason)) {
                                showPipelineNotice(new UserNoticePolicy.Notice(
                                        "enhanced_number_check",
                                        "译文数字待核对，请对照原文或原声。",
                                        "Проверьте числа в переводе по исходному тексту или записи.",
                                        "ru".equals(uiLanguage),
                                        15_000L,
                                        false
                                ));
                            }
                        }
                    }

                    @Override
                    public void onQueueDiagnostic(
                            long id,
                            String stage,
                            long waitMs,
                            int activeJobs,
                            int pendingJobs
                    ) {
                        VoiceTrialTiming timing = voiceTrialFirstRecognition.get(id);
                        if (timing != null && "started".equals(stage)) {
                            timing.maxQueueMs = Math.max(timing.maxQueueMs, waitMs);
                        }
                        subtitles.removeCallbacks(refreshAssistantTranslationState);
                        subtitles.post(refreshAssistantTranslationState);
                        record("translation_queue", id, "app", "reason", stage,
                                "queueMs", waitMs,
                                "activeCount", activeJobs,
                                "pendingCount", pendingJobs);
                    }
                };
        // Kept in a field so the same listener can be passed to a translator built later.
        captionTranslationListener = translationListener;
        // Cloud mode builds either a direct translator from the personal trial key or a relay
        // translator. Local mode uses the trial key checked above.
        translator = cloudMode
                ? usesDirectDpTrial()
                ? new CaptionTranslator(personalVoiceTrial.deepSeekKey, translationListener)
                : createRelayTranslator(relayConfig, translationListener)
                : new CaptionTranslator(translateKey, translationListener);

        // Speech listener shared by the cloud and local controllers. It turns capture,
        // recognition, stream and error events into subtitle, capture-state and log updates.
        LocalSpeechController.Listener speechListener = new LocalSpeechController.Listener() {
            @Override
            public void onHistoryGroup(long id, String meetingId) {
                if (!destroyed && historyMeetings != null && !meetingId.isEmpty()) {
                    rememberHistoryGroup(id, meetingId);
                    historyMeetings.bindEntryGroup(id, meetingId);
                }
                bindEnhancedHistoryOwner(id);
            }

            @Override
            public void onInputLevel(float amplitude) {
                if (destroyed || !foreground || subtitles == null) return;
                // The level meter moves only while a hold is held, or while continuous capture is
                // requested in continuous mode.
                if (!holdRequested && (captureMode != SubtitleView.CaptureMode.CONTINUOUS
                        || !continuousRequested)) return;
                subtitles.setCaptureAudioLevel(amplitude);
            }

            // May arrive off the UI thread. destroyed is checked both before and after the hop to
            // the UI thread.
            @Override public void onInputActivity(final int kind) {
                if (destroyed) return;
                runOnUiThread(() -> {
                    if (destroyed || !longSessionPolicy.active()) return;
                    longSessionPolicy.inputActivity(kind, SystemClock.elapsedRealtime());
                    // Non-zero activity during a QUIET prompt ticks the long-session policy at
                    // once instead of waiting for the next tick.
                    if (kind != 0 && longSessionDialogPrompt == LongSessionPolicy.Prompt.QUIET) {
                        tickLongSession();
                    }
                });
            }

            @Override
            public void onCaptureReleased() {
                record("capture_microphone_released", 0L, "app");
                // Listening restarts after a release only for a hold waiting on that release, or
                // for requested continuous capture.
                if (holdRequested && holdAwaitingRelease
                        || captureMode == SubtitleView.CaptureMode.CONTINUOUS && continuousRequested) {
                    startListening();
                }
                updateCaptureControls();
            }

            @Override
            public void onInputDrained() {
                inputDraining = cloudSpeech != null && cloudSpeech.isInputDraining();
                // The enhanced trial seals translator input once draining is over and no hold or
                // continuous capture is requested.
                if (isQwenEnhancedTrial() && !inputDraining
                        && !holdRequested && !continuousRequested && translator != null) {
                    translator.sealInput();
                }
                // A hold that is requested but not waiting for release is cancelled when
                // push-to-talk is no longer active.
                if (captureMode == SubtitleView.CaptureMode.HOLD_TO_TALK
                        && holdRequested && !holdAwaitingRelease
                        && (cloudSpeech == null || !cloudSpeech.isPushToTalkActive())) {
                    holdRequested = false;
                    holdAwaitingRelease = false;
                    subtitles.cancelHoldCapture();
                }
                // Capture counts as paused only with no hold requested and the cloud microphone
                // released (or no cloud controller).
                if (!holdRequested && (cloudSpeech == null || cloudSpeech.isCaptureReleased())) {
                    synchronized (healthStateGate) {
                        captureState = "paused";
                    }
                }
                record("capture_drain_completed", 0L, "app");
                updateCaptureControls();
                // Continuous capture takes priority over a pending hold restart.
                if (captureMode == SubtitleView.CaptureMode.CONTINUOUS
                        && continuousRequested) startListening();
                else if (holdRequested && holdAwaitingRelease) startListening();
                requestLogSync();
            }

            @Override
            public void onAuthorizationRequired() {
                cancelRealtimeHistoryReview();
                holdRequested = false;
                holdAwaitingRelease = false;
                subtitles.cancelHoldCapture();
                record("cloud_authorization_required", 0L, "app");
                reactivateCloud();
            }

            @Override
            public void onUtterance(long id) { callbackUtterance = id; }

            @Override
            public void onPartial(String rawText, String detectedLanguage) {
                onPartial(rawText, detectedLanguage, false);
            }

            // Partials are dropped while enrollment is busy or the speaker filter is on. The
            // finally block resets the per-callback fields even if acceptPartial throws.
            @Override
            public void onPartial(
                    String rawText,
                    String detectedLanguage,
                    boolean durationLimit
            ) {
                try {
                    if (!speakerEnrollmentBusy && !speakerFilterEnabled()) {
                        acceptPartial(rawText, detectedLanguage, false, durationLimit);
                    }
                } finally {
                    callbackUtterance = 0L;
                    callbackWasFinal = true;
                }
            }

            @Override
            public void onSentenceDraft(String rawText, String detectedLanguage) {
                onSentenceDraft(rawText, detectedLanguage, false);
            }

            // A draft is passed to acceptPartial with its draft flag set, and finalSegment goes in
            // the last argument.
            @Override
            public void onSentenceDraft(
                    String rawText,
                    String detectedLanguage,
                    boolean finalSegment
            ) {
                try {
                    if (!speakerEnrollmentBusy && !speakerFilterEnabled()) {
                        acceptPartial(rawText, detectedLanguage, true, finalSegment);
                    }
                } finally {
                    callbackUtterance = 0L;
                    callbackWasFinal = true;
                }
            }

            @Override
            public void onFinal(String rawText, String detectedLanguage) {
                onFinal(rawText, detectedLanguage, false);
            }

            // Finals go first to queueSpeakerFinal with the utterance id. acceptFinal runs only
            // when that returns false, so the speaker filter alone does not drop finals.
            @Override
            public void onFinal(String rawText, String detectedLanguage, boolean durationLimit) {
                try {
                    if (!speakerEnrollmentBusy
                            && !queueSpeakerFinal(
                            callbackUtterance,
                            rawText,
                            detectedLanguage
                    )) {
                        acceptFinal(rawText, detectedLanguage, durationLimit);
                    }
                } finally {
                    callbackUtterance = 0L;
                    callbackWasFinal = true;
                }
            }

            @Override
            public void onUncertain(long id, String partialText, String detectedLanguage) {
                try {
                    if (!speakerEnrollmentBusy && !speakerFilterEnabled()) {
                        acceptUncertainRussian(id, partialText, detectedLanguage);
                    }
                } finally {
                    callbackUtterance = 0L;
                    callbackWasFinal = true;
                }
            }

            @Override public void onSourceWarning(long id, String rawText, int reviewCode) {
                // Only review codes 1 and 2 in the enhanced trial are logged and shown, and
                // translation stays allowed.
                if (!isQwenEnhancedTrial() || destroyed || !foreground
                        || (reviewCode != 1 && reviewCode != 2)) return;
                record("asr_review", id, speechSource,
                        "reviewCode", reviewCode, "translationAllowed", true);
                showPipelineNotice(new UserNoticePolicy.Notice(
                        "enhanced_source_check",
                        "原声复核存在分歧，已保留原识别，请留意数字和否定。",
                        "Повторное распознавание расходится с исходным. Проверьте числа и отрицание.",
                        "ru".equals(uiLanguage),
                        15_000L,
                        false
                ));
            }

            @Override
            public void onDirectSource(
                    long id,
                    String rawText,
                    String detectedLanguage,
                    boolean finalResult
            ) {
                try {
                    // Not filtered by enrollment or the speaker filter. The callback fields are
                    // still reset afterwards.
                    acceptDirectSource(id, rawText, detectedLanguage, finalResult);
                } finally {
                    callbackUtterance = 0L;
                    callbackWasFinal = true;
                }
            }

            @Override
            public void onDirectTranslation(
                    long id,
                    String rawText,
                    String targetLanguage,
                    String delta,
                    boolean finalTranslation,
                    String model
            ) {
                acceptDirectTranslation(id, rawText, targetLanguage, delta, finalTranslation, model);
            }

            @Override
            public void onDirectCancelled(long id, String reason) {
                if (destroyed || !usesDirectCaption()) return;
                boolean sonioxRetraction = "soniox_retracted_preview".equals(reason);
                boolean discard = sonioxRetraction || !(isSonioxTrial() || isLecsyncTrial());
                directEntries.remove(id);
                translationStarted.remove(id);
                finishVoiceTrialTiming(id, sonioxRetraction ? "withdrawn" : "interrupted");
                synchronized (sessionGate) {
                    pendingRecognition.remove(id);
                }
                if (discard) {
                    subtitles.discardEntry(id);
                    knownEntries.remove(id);
                } else {
                    subtitles.interruptEntry(id);
                }
                if (activeEntry == id) {
                    activeEntry = 0L;
                    activeOriginal = "";
                }
                record("direct_translation_cancelled", id, directCaptionSource(),
                        "reason", reason, "discarded", discard);
                // Only a missing final from either trial shows the generic translation notice.
                if ((isSonioxTrial() && "soniox_missing_final".equals(reason))
                        || (isLecsyncTrial() && "lecsync_missing_final".equals(reason))) {
                    showPipelineNotice(UserNoticePolicy.translation(
                            "",
                            "ru".equals(uiLanguage)
                    ));
                }
                callbackUtterance = 0L;
                callbackWasFinal = true;
                requestLogSync();
            }

            @Override
            public void onDirectUsage(String model, String language, String usageJson) {
                if (destroyed || !useDirectTranslation
                        || usageJson == null || usageJson.length() > 4_096) return;
                try {
                    JSONObject usage = new JSONObject(usageJson);
                    JSONObject input = usage.optJSONObject("input_tokens_details");
                    JSONObject out = usage.optJSONObject("output_tokens_details");
                    record("provider_usage", 0L, "qwen_livetranslate",
                            "model", model,
                            "targetLanguage", language,
                            "inputTokens", usage.optLong("input_tokens", -1),
                            "outputTokens", usage.optLong("output_tokens", -1),
                            "audioInputTokens", input == null ? -1 : input.optLong("audio_tokens", 0),
                            "textInputTokens", input == null ? -1 : input.optLong("text_tokens", 0),
                            "audioOutputTokens", out == null ? -1 : out.optLong("audio_tokens", 0),
                            "textOutputTokens", out == null ? -1 : out.optLong("text_tokens", 0));
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onInterrupted(long id, String reason) {
                if (destroyed || !foreground) return;
                // The enhanced trial keeps the photo caption before the entry is interrupted.
                if (isQwenEnhancedTrial()) preservePhotoCaption(id);
                if (translator != null) translator.discard(id);
                subtitles.interruptEntry(id);
                finishVoiceTrialTiming(id, "interrupted");
                translationStarted.remove(id);
                synchronized (sessionGate) {
                    pendingRecognition.remove(id);
                }
                record("asr_interrupted", id, speechSource,
                        "reason", reason, "complete", false, "discarded", false);
                if (activeEntry == id) {
                    activeEntry = 0L;
                    activeOriginal = "";
                }
                callbackUtterance = 0L;
                // Unlike the other resets, an interruption leaves callbackWasFinal false.
                callbackWasFinal = false;
                requestLogSync();
            }

            @Override
            public void onRecognition(long id, String rawText, String detectedLanguage,
                                      boolean finalResult, long elapsedMs, String model) {
                // Only non-blank text counts as speech for the long-session policy.
                if (rawText != null && !rawText.trim().isEmpty()) {
                    longSessionPolicy.speech(SystemClock.elapsedRealtime());
                }
                // A pending pause completes after a final result, posted to run later on the UI
                // thread.
                if (finalResult && longSessionPauseRequestedAt >= 0L) {
                    subtitles.post(() -> completeLongSessionPause(true));
                }
                if (cloudMode && rawText != null && !rawText.trim().isEmpty()) {
                    rememberUltimateAudioStart(id, elapsedMs);
                }
                callbackWasFinal = finalResult;
                lastAsrAt = SystemClock.elapsedRealtime();
                // elapsedMs is passed to voice-trial timing only in cloud mode, and -1 otherwise.
                // The log key names it utteranceElapsedMs in cloud mode and recognitionMs locally.
                rememberVoiceTrialRecognition(
                        id,
                        rawText,
                        finalResult,
                        lastAsrAt,
                        cloudMode ? elapsedMs : -1L
                );
                record(finalResult ? "asr_final" : "asr_partial", id, speechSource,
                        "rawText", rawText,
                        "normalizedText", ChineseNormalizer.normalize(rawText),
                        "detectedLanguage", detectedLanguage,
                        "complete", finalResult,
                        cloudMode ? "utteranceElapsedMs" : "recognitionMs", elapsedMs,
                        "model", model);
                // A final result ends the wait that onAudio started for this id.
                if (finalResult) synchronized (sessionGate) {
                    pendingRecognition.remove(id);
                }
            }

            @Override
            public void onRecognitionDiagnostics(
                    long id,
                    String decision,
                    boolean finalResult
            ) {
                if (cloudMode) {
                    try {
                        boolean enhancedDiagnostics = isQwenEnhancedTrial();
                        if (decision == null || decision.length()
                                > (enhancedDiagnostics ? 512 : 256)) return;
                        JSONObject root = new JSONObject(decision);
                        String reason = root.optString("decision", "");
                        String stream = root.optString("streamId", "");
                        if (enhancedDiagnostics) {
                            String fingerprint = root.optString("providerTextSha256", "");
                            Object restored = root.opt("prefixRestored");
                            String token = root.optString("restoredToken", "");
                            // Evidence is logged only with a 64-hex fingerprint and a boolean
                            // prefixRestored, for a final or a restored prefix, with a token that
                            // is empty or 2 to 12 lowercase Cyrillic letters.
                            if (fingerprint.matches("[a-f0-9]{64}")
                                    && restored instanceof Boolean
                                    && (finalResult || Boolean.TRUE.equals(restored))
                                    && (token.isEmpty()
                                    || token.matches("[а-яё]{2,12}"))) {
                                record("asr_source_evidence", id, speechSource,
                                        "providerTextSha256", fingerprint,
                                        "prefixRestored", restored,
                                        "restoredToken", token,
                                        "complete", finalResult,
                                        "streamId", stream.matches("[a-f0-9]{32}")
                                                ? stream : "");
                            }
                        }
                        // A reason that does not fit the lowercase identifier pattern drops the
                        // remaining diagnostics.
                        if (!reason.matches("[a-z][a-z0-9_]{0,63}")) return;
                        String stage = root.optString("stage", "");
                        // Stages outside the allowed set are logged as "". The "critical" stage is
                        // allowed only in the colloquial trial.
                        if (!"pending".equals(stage)
                                && !"verified".equals(stage)
                                && !"fallback".equals(stage)
                                && (!isRussianColloquialTrial()
                                || !"critical".equals(stage))) stage = "";
                        if (isRussianColloquialTrial() && finalResult
                                && root.has("reviewCode")) {
                            int reviewCode = root.optInt("reviewCode", -1);
                            // Review codes from 0 to 10 are logged. When translationAllowed is
                            // missing, it defaults to 0 for a critical stage and 1 otherwise.
                            if (reviewCode >= 0 && reviewCode <= 10) {
                                record("asr_review", id, speechSource,
                                        "complete", true,
                                        "stage", stage,
                                        "reviewCode", reviewCode,
                                        "translationAllowed", root.optInt(
                                                "translationAllowed",
                                                "critical".equals(stage) ? 0 : 1
                                        ) == 1,
                                        "beginMs", root.optLong("beginMs", -1L),
                                        "endMs", root.optLong("endMs", -1L));
                            }
                        }
                        record("asr_diagnostics", id, speechSource,
                                "reason", reason,
                                "complete", finalResult,
                                "streamId", stream.matches("[a-f0-9]{32}") ? stream : "",
                                "beginMs", root.optLong("beginMs", -1L),
                                "endMs", root.optLong("endMs", -1L),
                                "stage", stage);
                    } catch (Exception ignored) {
                    }
                    // Cloud mode always returns here, so the local score parser never sees relay
                    // JSON.
                    return;
                }
                // A null parse result means nothing is logged.
                Map<?, ?> scores = RecognitionDiagnostics.parse(decision);
                if (scores == null) return;
                record("asr_diagnostics", id, speechSource,
                        "reason", scores.get("decision"),
                        "complete", finalResult,
                        "scores", scores);
            }

            @Override
            public void onAudio(long id, short[] samples, int sampleRate) {
                if (destroyed || !foreground) return;
                // Every audio block goes to the speaker check. Only routes that keep audio logs go
                // on to record it.
                checkSpeakerAudio(id, samples, sampleRate);
                if (usesDirectDpTrial() || isSonioxTrial()) return;
                synchronized (sessionGate) {
                    String sessionId = diagnosticSessionFor(id);
                    pendingRecognition.add(id);
                    if (conversationLog != null) {
                        conversationLog.audioInSession(sessionId, id, samples, sampleRate);
                    }
                    // durationMs uses long arithmetic. For example, 16,000 samples at 16,000 Hz
                    // give 1,000 ms.
                    record("audio_captured", id, speechSource,
                            "sampleRate", sampleRate,
                            "sampleCount", samples.length,
                            "durationMs", samples.length * 1000L / sampleRate);
                }
            }

            @Override
            public void onPcmSegment(PcmDiagnosticSegments.Segment segment) {
                StreamBinding stream;
                // The binding is read under the lock and written after it. Segments for streams
                // without a binding are dropped.
                synchronized (sessionGate) {
                    stream = diagnosticStreams.get(segment.streamId);
                }
                if (stream != null) stream.logger.streamAudioInSession(
                        stream.sessionId,
                        segment
                );
            }

            @Override
            public void onStreamEvent(
                    String streamId,
                    String type,
                    String model,
                    long capturedSamples,
                    long sentSamples,
                    String reason
            ) {
                // Events with a malformed stream id or type are ignored completely.
                if (streamId == null || !streamId.matches("[a-f0-9]{32}")
                        || type == null || !type.matches("stream_[a-z_]{1,48}")) return;
                // A planned renewal suspends long-session tracking. Any other recovery, end,
                // terminal or capture-change event counts as interrupted input.
                if ("stream_recovery".equals(type)
                        && "enhanced_graceful_renewal".equals(reason)) {
                    longSessionPolicy.suspendForPlannedRenewal(SystemClock.elapsedRealtime());
                } else if ("stream_recovery".equals(type)
                        || "stream_terminal".equals(type)
                        || ("stream_end".equals(type)
                        && !"enhanced_graceful_renewal".equals(reason))
                        || "stream_capture_silenced".equals(type)
                        || "stream_capture_resumed".equals(type)
                        || "stream_playback_capture".equals(type)
                        || "stream_capture_profile".equals(type)) {
                    longSessionPolicy.interruptInput();
                }
                if (translationTimingTrace != null) {
                    Map<String, Object> fields = new LinkedHashMap<>();
                    fields.put("streamId", streamId);
                    fields.put("capturedSamples", capturedSamples);
                    fields.put("sentSamples", sentSamples);
                    fields.put("model", model);
                    fields.put("reason", reason);
                    // The route label is chosen by trial checks first, then by route number, with
                    // "legacy" as the fallback.
                    translationTimingTrace.record(type, 0L, isQwenEnhancedTrial()
                                    ? "qwen_enhanced" : isRussianColloquialTrial()
                                    ? "ru_colloquial"
                                    : isUltimateTrial()
                                    ? "ultimate_qwen_dp"
                                    : isLecsyncTrial()
                                    ? "lecsync" : isSonioxReviewTrial()
                                    ? "soniox_review" : isSonioxTrial()
                                    ? "soniox" : voiceTrialRoute == 6
                                    ? "optimized_chase"
                                    : voiceTrialRoute == 4
                                    ? "chunk_preview" : voiceTrialRoute == 1
                                    ? "qwen_direct" : voiceTrialRoute == 2
                                    ? "personal_direct" : "legacy", fields);
                }
                synchronized (healthStateGate) {
                    // A waiting stream becomes the tracked stream and its counters are zeroed, so
                    // events from older streams no longer change health.
                    if ("stream_waiting_ready".equals(type)) {
                        healthStreamId = streamId;
                        captureState = "connecting";
                        lastCaptureProgressAt = 0L;
                        healthCapturedSamples = 0L;
                        healthSentSamples = 0L;
                    }
                    if (streamId.equals(healthStreamId)) {
                        if ("stream_started".equals(type)) captureState = "listening";
                        else if ("stream_recovery".equals(type)) {
                            captureState = "stopped".equals(reason) ? "stopped" : "recovering";
                        } else if ("stream_end".equals(type)
                                && !"recovering".equals(captureState)) {
                            // An end does not replace "recovering". Otherwise it becomes stopped
                            // in the foreground and paused in the background.
                            captureState = foreground ? "stopped" : "paused";
                        }
                        // Progress and start both refresh the last-progress time and the sample
                        // counters.
                        if ("stream_progress".equals(type) || "stream_started".equals(type)) {
                            lastCaptureProgressAt = SystemClock.elapsedRealtime();
                            healthCapturedSamples = capturedSamples;
                            healthSentSamples = sentSamples;
                        }
                    }
                }
                // Controls are redrawn on the UI thread, because this callback may run elsewhere.
                subtitles.post(() -> updateCaptureControls());
                // These routes keep no per-stream diagnostic log, so processing stops here.
                if (usesDirectDpTrial() || isSonioxTrial()) return;
                StreamBinding binding;
                synchronized (sessionGate) {
                    // The session is rotated before the binding is made, so a new stream logs into
                    // the fresh session.
                    if ("stream_waiting_ready".equals(type) && !destroyed
                            && conversationLog != null) {
                        maybeRotateSession();
                        diagnosticStreams.put(streamId, new StreamBinding(
                                conversationLog,
                                logUploader,
                                diagnosticSession,
                                diagnosticRunId
                        ));
                    }
                    binding = diagnosticStreams.get(streamId);
                }
                if (binding == null) return;
                Map<String, Object> fields = new LinkedHashMap<>();
                fields.put("requestId", binding.requestId);
                fields.put("streamId", streamId);
                // The logged route also checks the model prefix and whether the id mentions live
                // translation, so it can differ from the trace label above.
                fields.put("translationRoute", isQwenEnhancedTrial()
                        ? "qwen_enhanced"
                        : isRussianColloquialTrial()
                        ? "ru_colloquial"
                        : isUltimateTrial()
                        ? "ultimate_qwen_dp"
                        : model != null && model.startsWith("lecsync")
                        ? "lecsync"
                        : voiceTrialRoute == 6
                        ? "optimized_chase"
                        : model != null && model.contains("livetranslate")
                        ? "live" : voiceTrialRoute == 1 ? "qwen_direct"
                        : voiceTrialRoute == 4
                        ? "chunk_preview" : "legacy");
                // Only model ids that cannot be mistaken for keys or hashes are logged.
                fields.put("model", model != null
                        && model.matches("[a-z][a-z0-9._-]{1,95}")
                        && !model.startsWith("sk-") && !model.startsWith("rk-")
                        && !model.matches("[a-f0-9]{32,}")
                        ? model : "qwen-audio-3.1-asr-flash-streaming"
                );
                fields.put("capturedSamples", capturedSamples);
                fields.put("sentSamples", sentSamples);
                fields.put("reason", reason);
                // Read once into a local, so the benchmark link is checked and used as the same
                // object.
                BenchmarkLink benchmark = benchmarkLink;
                if (benchmark != null) benchmark.observed(type, 0L, fields);
                // The logged source is taken from the model id as well.
                binding.logger.eventInSession(
                        binding.sessionId,
                        type,
                        0L,
                        model != null && model.startsWith("lecsync")
                                ? "lecsync" : model != null && model.contains("livetranslate")
                                ? "qwen_livetranslate" : "qwen_asr",
                        fields
                );
                // A stream end flushes its own uploader and then drops the binding. Progress only
                // asks for a log sync.
                if ("stream_end".equals(type)) {
                    if (binding.uploader != null) binding.uploader.requestSync();
                    synchronized (sessionGate) {
                        diagnosticStreams.remove(streamId);
                    }
                } else if ("stream_progress".equals(type)) {
                    requestLogSync();
                }
            }

            @Override
            public void onIssue(String message, boolean critical) {
                UserNoticePolicy.Notice notice = UserNoticePolicy.speech(
                        message,
                        critical,
                        "ru".equals(uiLanguage)
                );
                if (critical) {
                    cancelRealtimeHistoryReview();
                    holdRequested = false;
                    holdAwaitingRelease = false;
                    continuousRequested = false;
                    saveCaptureIntent();
                    subtitles.cancelHoldCapture();
                    synchronized (healthStateGate) {
                        captureState = "stopped";
                    }
                }
                // callbackUtterance is 0L unless this error arrives inside a final callback.
                record("asr_error", callbackUtterance, speechSource,
                        "message", message, "complete", critical);
                showPipelineNotice(notice);
                updateCaptureControls();
            }
        };
        if (cloudMode) {
            cloudSpeech = new CloudSpeechController(this, relayConfig, speechListener);
            cloudSpeech.setHistoryAudioArchive(historyAudioArchive);
            cloudSpeech.setSubtitleAttributionDiscard(this::discardStandaloneSubtitleAttribution);
            // The cloud controller is built with direct translation off.
            cloudSpeech.setDirectTranslationEnabled(false);
            // The first flag is true only for routes 1 and 2. Route 11 turns on the continuous
            // latency trial below.
            cloudSpeech.setVoiceTrial(
                    voiceTrialRoute == 1 || voiceTrialRoute == 2,
                    isSonioxTrial(),
                    personalVoiceTrial,
                    isSonioxReviewTrial()
            );
            cloudSpeech.setLecsyncTrial(isLecsyncTrial());
            cloudSpeech.setUltimateTrial(isUltimateTrial());
            cloudSpeech.setRussianColloquialTrial(isRussianColloquialTrial());
            cloudSpeech.setQwenEnhancedTrial(isQwenEnhancedTrial());
            cloudSpeech.setContinuousLatencyTrial(voiceTrialRoute == 11);
        } else {
            speech = new LocalSpeechController(this, speechListener);
        }
        // Called in both modes; in local mode relayConfig is null.
        configureLegacyRecordings(relayConfig);
    }

    /**
     * Timing for one hold utterance read aloud. releasedAt is final and a negative value means no
     * release time; translatedAt is set later, and heard flips once on the first audible level.
     */
    private static final class HoldReadAloud {
        final long id;
        final String language;
        final long releasedAt;
        long translatedAt;
        boolean heard;

        HoldReadAloud(long id, String language, long releasedAt) {
            this.id = id;
            this.language = language;
            this.releasedAt = releasedAt;
        }
    }

}
