/*
 * Coordinates speech capture on this screen: switching between hold-to-talk and continuous modes,
 * opening the finished realtime conversation once capture has fully settled, and running one
 * hold-to-talk voice draft at a time. User actions enter through changeCaptureMode,
 * toggleContinuousCapture and beginHoldCapture. These set the volatile request flags shared with
 * the capture code, then persist the intent with saveCaptureIntent and refresh the controls.
 * Stopping continuous capture files a review ticket, which finishRealtimeHistoryReview polls every
 * 100 ms until capture, translation and speaker work are idle and the local audio save has
 * finished, and only then opens the stopped group. A hold draft snapshots the press-time state,
 * and its Host rejects callbacks once any part of that state has changed.
 */
package com.shop.fasttranslate;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import java.util.LinkedHashMap;

/**
 * Fields marked volatile are the ones that can be read off the main thread, such as capture mode,
 * request flags, lifecycle flags and the direct-translation switch; the rest are touched only from
 * activity code.
 */
public final class MainActivity extends Activity {
    private LocalSpeechController speech;
    private CloudSpeechController cloudSpeech;
    private CaptionTranslator translator;
    volatile RoomSessionClient roomClient;
    /**
     * Starts in hold-to-talk, so continuous listening must be chosen explicitly.
     */
    private volatile SubtitleView.CaptureMode captureMode = SubtitleView.CaptureMode.HOLD_TO_TALK;

    /**
     * All three are reset together on every mode change, so no request from one mode carries into
     * another.
     */
    private volatile boolean continuousRequested = false, holdRequested = false, holdAwaitingRelease = false;

    private String readAloudState = "idle";
    private long socialResultEntry;
    /**
     * Kept in insertion order by entry id; a realtime history review waits until this is empty.
     */
    private final LinkedHashMap<Long, SpeakerPending> speakerPending = new LinkedHashMap<>();
    private HistoryMeetingController historyMeetings;
    private AutoLogUploader logUploader;
    private SessionAudioArchive historyAudioArchive;
    private String realtimeHistoryGroup = "";
    private String currentHistoryGroup = "";
    private final RealtimeHistoryReview realtimeHistoryReview = new RealtimeHistoryReview();
    /**
     * Kept as one instance so postDelayed and removeCallbacks refer to the same Runnable; a new
     * method reference each time would never be removed.
     */
    private final Runnable finishRealtimeHistoryReview = this::finishRealtimeHistoryReview;
    private String activeOriginal = "", enhancedTranslationGroup = "";

    private boolean accountHistoryShowing;
    private long activeEntry;
    private boolean assistantShowing;
    private boolean cameraActive;
    private long conversationMediaEpoch;
    private RoomSessionClient.Room currentRoom;
    private volatile boolean destroyed;
    private volatile boolean foreground;
    private HoldDraftEditor holdDraftEditor;
    private HoldVoiceDraft holdVoiceDraft;
    private boolean inputDraining;
    private volatile boolean manualInputBusy;
    private boolean meetingClosing;
    private boolean microphoneRequested;
    private OnboardingFlow onboarding;
    private DirectTrialCredentials personalVoiceTrial;
    private boolean playbackHotHandoff;
    private CloudReadAloud readAloud;
    private boolean readAloudBusy;
    private CloudEndpointConfig relayConfig;
    private HoldVoiceDraft retiredHoldVoiceDraft;
    private boolean roomCreating;
    private boolean roomInputAllowed;
    private boolean speakerEnrollmentBusy;
    private SubtitleView subtitles;
    private volatile boolean useDirectTranslation;
    private String uiLanguage = "zh";
    private ScreenPresentationPolicy.Presentation selectedPresentation = ScreenPresentationPolicy.Presentation.PORTRAIT_FACING;
    /**
     * Route 10 is one of the two routes useFastHold accepts, so fast hold is on by default.
     */
    private int voiceTrialRoute = 10;

    /**
     * Ignores null or unchanged requests, so calling it again with the current mode does not end
     * input or reset flags.
     */
    private void changeCaptureMode(SubtitleView.CaptureMode requested) {
        if (blockForRequiredUpdate()) return;
        if (destroyed || requested == null || captureMode == requested) return;
        cancelRealtimeHistoryReview();
        holdRequested = false;
        holdAwaitingRelease = false;
        continuousRequested = false;
        captureMode = requested;
        saveCaptureIntent();
        // A hot handoff keeps cloud input open when switching to hold while read-aloud is playing
        // and capture is still live and not draining; beginHoldCapture later closes it with
        // "hold_draft_barge_in" instead of ending it here.
        playbackHotHandoff = readAloudBusy && requested == SubtitleView.CaptureMode.HOLD_TO_TALK
                && cloudSpeech != null && !cloudSpeech.isCaptureReleased()
                && !cloudSpeech.isInputDraining();
        if (!playbackHotHandoff) finishUserInput("mode_changed");
        subtitles.startNewParagraph();
        record("capture_mode_changed", 0, "app", "reason", "user_selected");
        updateCaptureControls();
    }

    /**
     * Starting requires allowVoiceTrialAction, but stopping does not, so a user can always pause.
     */
    private void toggleContinuousCapture() {
        if (blockForRequiredUpdate()) return;
        if (destroyed || !foreground) return;
        if (!continuousRequested && !allowVoiceTrialAction()) return;
        stopHoldReadAloud();
        cancelRealtimeHistoryReview();
        // Evaluated before the toggle, so it is true only when a running continuous session
        // outside a room is being stopped and history is available.
        final boolean reviewVisibleHistory = continuousRequested && currentRoom == null
                && historyMeetings != null;
        if (reviewVisibleHistory) {
            realtimeHistoryReview.request(realtimeHistoryGroup, currentConversationMediaOwner(),
                    SystemClock.elapsedRealtime());
        }
        if (currentRoom != null) roomInputAllowed = true;
        // changeCaptureMode clears continuousRequested, so pressing this from hold mode always
        // flips to started.
        if (captureMode != SubtitleView.CaptureMode.CONTINUOUS) {
            changeCaptureMode(SubtitleView.CaptureMode.CONTINUOUS);
        }
        holdRequested = false;
        holdAwaitingRelease = false;
        continuousRequested = !continuousRequested;
        socialResultEntry = 0;
        // A new group is created from the wall clock and handed to both speech controllers, so
        // cloud and local results land in the same history group.
        if (continuousRequested && historyMeetings != null && currentRoom == null) {
            realtimeHistoryGroup = historyMeetings.prepareRealtimeGroup(System.currentTimeMillis());
            currentHistoryGroup = realtimeHistoryGroup;
            prepareEnhancedInput(realtimeHistoryGroup);
            if (cloudSpeech != null) cloudSpeech.setHistoryGroup(realtimeHistoryGroup);
            if (speech != null) speech.setHistoryGroup(realtimeHistoryGroup);
            AppNotice.show(this, ui("已开始新的实时对话", "Начат новый разговор"));
        } else {
            sealStoppedHistoryGroup();
            if (currentRoom == null) {
                AppNotice.show(this, ui("本次实时对话已结束", "Разговор завершён"));
            }
        }
        saveCaptureIntent();
        record("capture_control", 0, "app", "reason", continuousRequested
                ? "continuous_started" : "user_paused");
        if (continuousRequested) {
            // When earlier input is still draining, listening is not started here, which keeps a
            // new session from overlapping the old tail.
            if (!inputDraining && (cloudSpeech == null || !cloudSpeech.isInputDraining())) {
                subtitles.startNewParagraph();
                startListening();
            }
        } else {
            finishUserInput("user_paused");
        }
        updateCaptureControls();
        // The first review attempt runs right after input is finished; later attempts come from
        // the 100 ms repost inside the review.
        if (reviewVisibleHistory) finishRealtimeHistoryReview();
        if (logUploader != null) logUploader.requestSync();
    }

    /**
     * subtitles can still be null, so the pending repost is removed only when a view exists.
     */
    private void cancelRealtimeHistoryReview() {
        realtimeHistoryReview.cancel();
        if (subtitles != null) {
            subtitles.removeCallbacks(finishRealtimeHistoryReview);
        }
    }

    /**
     * Realtime history opens only when nothing else holds the screen or the microphone: no room,
     * meeting, capture, manual input, camera, assistant, onboarding, update prompt or open
     * history.
     */
    private boolean canOpenStoppedRealtimeHistory() {
        return !destroyed && foreground && !isFinishing() && !requiredUpdateActive()
                && onboarding == null && historyMeetings != null && currentRoom == null
                && !roomCreating && !meetingClosing && !continuousRequested
                && !holdRequested && !manualInputBusy && !cameraActive && !assistantShowing
                && !accountHistoryShowing && !marketBlocksCapture();
    }

    /**
     * Each pass either cancels the ticket (lost ownership, gate closed, or expired), waits for
     * in-flight work, waits for the local save, or opens the group; every waiting path depends on
     * the repost below.
     */
    private void finishRealtimeHistoryReview() {
        RealtimeHistoryReview.Ticket ticket = realtimeHistoryReview.pending();
        if (ticket == null) return;
        if (!realtimeHistoryReview.owns(ticket, currentConversationMediaOwner())
                || !canOpenStoppedRealtimeHistory()) {
            cancelRealtimeHistoryReview();
            return;
        }
        if (realtimeHistoryReview.expired(ticket, SystemClock.elapsedRealtime())) {
            cancelRealtimeHistoryReview();
            AppNotice.show(this, ui("本次记录仍在收尾，可从历史记录查看",
                    "Запись ещё завершается. Её можно открыть в истории."));
            record("realtime_history_review", 0, "app", "reason", "tail_timeout");
            return;
        }
        subtitles.removeCallbacks(finishRealtimeHistoryReview);
        // The repost comes before the busy checks, so the early returns that follow keep polling,
        // while cancelRealtimeHistoryReview removes it.
        subtitles.postDelayed(finishRealtimeHistoryReview, 100L);

        // Capture still counts as busy until the cloud controller has released capture and stopped
        // draining.
        boolean captureMemberDraining = inputDraining || (cloudSpeech != null
                && (!cloudSpeech.isCaptureReleased() || cloudSpeech.isInputDraining()));
        boolean finalTranslationPending = translator != null && translator.hasPendingTranslation();
        // An open entry with non-empty original text means an utterance has not yet been
        // finalized.
        boolean activeUtterancePending = activeEntry != 0 && !activeOriginal.isEmpty();
        if (captureMemberDraining || finalTranslationPending || activeUtterancePending
                || !speakerPending.isEmpty()) {
            return;
        }

        if (!ticket.localSaved) {
            // A save wait is set up only when queueLocalSave accepts this ticket for the current
            // owner.
            if (realtimeHistoryReview.queueLocalSave(ticket, currentConversationMediaOwner())) {
                if (historyAudioArchive == null) {
                    // Without an archive there is nothing to wait for, so the save is marked
                    // finished at once and the next 100 ms pass reaches beginOpen.
                    realtimeHistoryReview.localSaveFinished(ticket, currentConversationMediaOwner());
                } else {
                    historyAudioArchive.whenLocallySettled(saved -> {
                        // Ownership is checked again because the conversation may have changed
                        // before the archive reports back.
                        if (!realtimeHistoryReview.owns(ticket, currentConversationMediaOwner())) return;
                        if (!saved) {
                            cancelRealtimeHistoryReview();
                            AppNotice.show(this, ui("记录已保留，可从历史记录查看",
                                    "Запись сохранена. Откройте её в истории."));
                            return;
                        }
                        realtimeHistoryReview.localSaveFinished(ticket, currentConversationMediaOwner());
                        // Re-enters at once instead of waiting for the next tick, now that
                        // localSaved is set.
                        finishRealtimeHistoryReview();
                    });
                }
            }
            return;
        }

        if (!realtimeHistoryReview.beginOpen(ticket, currentConversationMediaOwner())) return;
        // The stopped group is always shown in facing mode; the choice is written to preferences
        // and the orientation, avatar and system bars are updated to match.
        if (!subtitles.isFacingMode()) {
            subtitles.setFacingMode(true);
            selectedPresentation = ScreenPresentationPolicy.Presentation.PORTRAIT_FACING;
            getSharedPreferences("subtitle-appearance", MODE_PRIVATE).edit()
                    .putBoolean("face-to-face", true)
                    .putString("screen-presentation-v1",
                            ScreenPresentationPolicy.serializedValue(selectedPresentation))
                    .apply();
            applyFacingOrientation(true);
            layoutAssistantAvatar();
            hideSystemBars();
        }
        // The check passed in repeats ownership, expiry and the open gate, so the group can be
        // refused if the review became stale in the meantime.
        historyMeetings.openStoppedRealtimeGroup(
                ticket.groupId,
                () -> realtimeHistoryReview.owns(ticket, currentConversationMediaOwner())
                        && !realtimeHistoryReview.expired(ticket, SystemClock.elapsedRealtime())
                        && canOpenStoppedRealtimeHistory(),
                opened -> {
                    // consume lets only one completion act on the ticket; removing the callback
                    // ends polling whether or not the group opened.
                    if (!realtimeHistoryReview.consume(ticket, currentConversationMediaOwner())) return;
                    subtitles.removeCallbacks(finishRealtimeHistoryReview);
                    if (opened) {
                        // Setting accountHistoryShowing also closes canOpenStoppedRealtimeHistory,
                        // so no second review can open on top of it.
                        accountHistoryShowing = true;
                        syncAccountActivity();
                        record("realtime_history_review", 0, "app", "reason", "opened_stopped_group");
                    }
                });
    }

    /**
     * The draft path needs no room, no direct captions, no speaker filter, plus cloud speech and a
     * relay config; otherwise beginHoldCapture falls back to the legacy hold.
     */
    private boolean holdDraftAvailable() {
        return currentRoom == null && !usesDirectCaption() && !speakerFilterEnabled()
                && cloudSpeech != null && relayConfig != null;
    }

    /**
     * For example, the default route 10 gives true, while route 1 or 2 gives false.
     */
    private static boolean useFastHold(int route) {
        return route == 11 || route == 10;
    }

    /**
     * Every refusal below calls rejectHoldPress or cancelHoldCapture, so the hold control never
     * stays pressed without a draft.
     */
    private void beginHoldCapture() {
        stopHoldReadAloud();
        if (!holdDraftAvailable()) {
            beginLegacyHoldCapture();
            return;
        }
        if (destroyed || !foreground) {
            subtitles.rejectHoldPress();
            return;
        }
        // Allows only one draft: a press is refused while a draft is live, or while the retired
        // draft has not yet released its capture.
        if (holdVoiceDraft != null
                || retiredHoldVoiceDraft != null && !retiredHoldVoiceDraft.captureReleased()) {
            subtitles.rejectHoldPress();
            AppNotice.show(this, ui("正在完成上一句，请稍候再按",
                    "Предыдущая реплика завершается. Подождите немного."));
            return;
        }
        retiredHoldVoiceDraft = null;
        if (!allowVoiceTrialAction()) {
            subtitles.cancelHoldCapture();
            return;
        }
        cancelRealtimeHistoryReview();
        if (currentRoom != null) {
            if (manualInputBusy || holdRequested) {
                subtitles.cancelHoldCapture();
                return;
            }
            if (readAloudBusy && readAloud != null) {
                readAloud.cancel();
                readAloudBusy = false;
                readAloudState = "idle";
            }
            roomInputAllowed = true;
            holdRequested = true;
            holdAwaitingRelease = false;
            startListening();
            return;
        }
        // If the microphone permission is missing, the press is cancelled and permission is
        // requested; the user has to press again after granting it.
        if (speakerEnrollmentBusy || manualInputBusy || cameraTextActive()
                || captureMode != SubtitleView.CaptureMode.HOLD_TO_TALK || relayConfig == null
                || checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            subtitles.cancelHoldCapture();
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                microphoneRequested = true;
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 41);
            }
            return;
        }
        // Read-aloud is stopped so playback does not compete with the new recording.
        if (readAloudBusy && readAloud != null) {
            readAloud.cancel();
            readAloudBusy = false;
            readAloudState = "idle";
        }
        // Closes the cloud input that changeCaptureMode left open for the hot handoff.
        if (playbackHotHandoff) {
            playbackHotHandoff = false;
            finishUserInput("hold_draft_barge_in");
        }
        // If earlier cloud or room capture is still open, the user is asked to press again instead
        // of two recordings overlapping.
        if ((cloudSpeech != null && (!cloudSpeech.isCaptureReleased()
                || cloudSpeech.isInputDraining()))
                || (roomClient != null && !roomClient.isCaptureReleased())) {
            subtitles.cancelHoldCapture();
            AppNotice.show(this, ui("上一段收音正在结束，请再按一次",
                    "Предыдущая запись завершается. Нажмите ещё раз."));
            return;
        }
        // These values are fixed at press time; current() compares each one against the live
        // state, so a change in owner, epoch, room, orientation, mode, trial route or direct
        // translation makes the draft stale.
        final String ownerToken = currentConversationMediaOwner();
        final long ownerEpoch = conversationMediaEpoch;
        final RoomSessionClient.Room activeRoom = currentRoom;
        final int orientation = getResources().getConfiguration().orientation;
        final int trialVersion = voiceTrialRoute;
        final boolean directAtStart = useDirectTranslation;
        final boolean fastHold = useFastHold(trialVersion);
        // One id is shared by the release, drain, prefetch and send records of this utterance.
        final long entryId = CloudSpeechController.allocateUtteranceId();
        final CaptionTranslator expectedTranslator = translator;
        // The one-element array lets the Host refer to its own draft before the constructor
        // returns; current() and ended() compare it with holdVoiceDraft.
        final HoldVoiceDraft[] holder = new HoldVoiceDraft[1];
        holder[0] = new HoldVoiceDraft(this, relayConfig, isUltimateTrial(), isRussianColloquialTrial(),
                isQwenEnhancedTrial(), new HoldVoiceDraft.Host() {
                    // -1 means not released; it is set on release and reset to -1 when the draft
                    // moves to the editor.
                    private long releaseAt = -1;

                    @Override public void releasedForSend() {
                        releaseAt = SystemClock.elapsedRealtime();
                        record("capture_input_finished", entryId, "app",
                                "reason", "hold_released",
                                "stageCode", trialVersion);
                    }

                    // A drain is logged only after a release, so drains from an edited or
                    // unreleased draft are not recorded.
                    @Override public void drainedForSend() {
                        if (releaseAt >= 0) {
                            record("capture_drain_completed", entryId,
                                    "app", "stageCode", trialVersion);
                        }
                    }

                    // The prefetch runs only for fast hold, after release, with the same
                    // translator and a current draft. contextChanged is true when no manual group
                    // matches capturedAt or the group differs from enhancedTranslationGroup, for
                    // example "g2" against "g1".
                    @Override public void warmForSend(String original,
                                                      String language, long capturedAt) {
                        if (!fastHold || releaseAt < 0 || expectedTranslator == null
                                || expectedTranslator != translator || !current()) return;
                        String existingGroup = historyMeetings == null ? ""
                                : historyMeetings.existingManualGroup(capturedAt);
                        boolean contextChanged = existingGroup == null
                                || !enhancedTranslationGroup.equals(existingGroup);
                        expectedTranslator.prefetchHeldFinal(
                                entryId, ChineseNormalizer.normalize(original),
                                language, contextChanged);
                    }

                    // Abandoning the prefetch keeps the translator from holding a result for an
                    // entry that will not be sent as released.
                    private void cancelWarmup() {
                        if (fastHold && expectedTranslator != null) {
                            expectedTranslator.abandonHeldPrefetch(entryId);
                        }
                    }

                    @Override public boolean current() {
                        return !destroyed && foreground && !isFinishing()
                                && holdVoiceDraft == holder[0]
                                && ownerEpoch == conversationMediaEpoch
                                && ownerToken.equals(currentConversationMediaOwner())
                                && activeRoom == currentRoom
                                && orientation == getResources().getConfiguration().orientation
                                && captureMode == SubtitleView.CaptureMode.HOLD_TO_TALK
                                && trialVersion == voiceTrialRoute
                                && directAtStart == useDirectTranslation;
                    }

                    // holdRequested follows readiness, so the controls show whether a sendable
                    // draft exists.
                    @Override public void changed(String original, boolean ready) {
                        if (subtitles != null) {
                            subtitles.setHoldDraftText(original);
                            subtitles.setHoldDraftPending(!ready);
                        }
                        holdRequested = ready;
                        updateCaptureControls();
                    }

                    @Override public void level(float value) {
                        if (subtitles != null) subtitles.setCaptureAudioLevel(value);
                    }

                    // Capture stopped at its limit; the draft moves into edit completion and the
                    // user is asked to review it.
                    @Override public void limit() {
                        if (subtitles != null) subtitles.completeHoldForEdit();
                        AppNotice.show(MainActivity.this,
                                ui("已停止收音，请核对后发送", "Запись остановлена. Проверьте текст и отправьте."));
                    }

                    // Any earlier editor is closed first; the editor's send and cancel act on this
                    // same draft through holder[0].
                    @Override public void edit(String original) {
                        if (!current()) return;
                        cancelWarmup();
                        // The editor now owns the draft, so an earlier release
                        // must no longer send it.
                        releaseAt = -1;
                        subtitles.rejectHoldPress();
                        if (holdDraftEditor != null) holdDraftEditor.close();
                        holdDraftEditor = new HoldDraftEditor(MainActivity.this, original,
                                "ru".equals(uiLanguage), new HoldDraftEditor.Listener() {
                                    @Override public boolean send(String editedOriginal) {
                                        return holder[0].submit(editedOriginal);
                                    }
                                    @Override public void cancel() {
                                        holder[0].close();
                                    }
                                });
                    }

                    // releaseAt is passed as-is, so an edited draft is submitted with -1.
                    @Override public boolean send(String original, String language,
                                                  long occurredAt, byte[] pcm) {
                        return current() && submitHoldDraft(original, language, occurredAt,
                                pcm, entryId, releaseAt);
                    }

                    @Override public void notice(String zh, String ru) {
                        if (destroyed || !foreground) return;
                        AppNotice.show(MainActivity.this, ui(zh, ru));
                    }

                    // The prefetch is always abandoned, but only the current draft is retired;
                    // keeping it in retiredHoldVoiceDraft makes beginHoldCapture refuse presses
                    // until its capture is released.
                    @Override public void ended() {
                        cancelWarmup();
                        if (holdVoiceDraft != holder[0]) return;
                        retiredHoldVoiceDraft = holdVoiceDraft;
                        holdVoiceDraft = null;
                        holdRequested = false;
                        holdAwaitingRelease = false;
                        if (holdDraftEditor != null) {
                            // The field is cleared before close, so it never points at a closed
                            // editor.
                            HoldDraftEditor editor = holdDraftEditor;
                            holdDraftEditor = null;
                            editor.close();
                        }
                        subtitles.rejectHoldPress();
                        subtitles.setHoldDraftPending(false);
                        subtitles.setHoldDraftText("");
                        updateCaptureControls();
                        hideSystemBars();
                    }
                });
        // Assigned before start so current() already matches holder[0] when the first callbacks
        // arrive.
        holdVoiceDraft = holder[0];
        // Routes 1 and 2 run the ASR comparison trial.
        holdVoiceDraft.setAsrTrial(voiceTrialRoute == 1 || voiceTrialRoute == 2,
                personalVoiceTrial);
        holdRequested = true;
        holdAwaitingRelease = false;
        holdVoiceDraft.setHoldLatencyTrial(fastHold);
        updateCaptureControls();
        record("capture_control", 0, "app", "reason", "hold_draft_pressed");
        // Recording starts last, after the flags, the trial settings and the controls are in
        // place.
        holdVoiceDraft.start();
    }

}
