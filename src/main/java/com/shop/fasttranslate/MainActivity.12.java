/*
 * Drives the capture indicator and the guards around it for a translation screen.
 * awaitSpeakerMicrophone starts two-person voice enrollment once cloud capture has let go of the
 * microphone, and finishSpeakerEnrollment reports the result. updateCaptureControls turns many
 * shared flags into one CaptureState for the subtitle view. While continuous capture runs, a
 * long-session guard tracks elapsed time, chapters and pause prompts: syncLongSessionScope starts
 * or restarts the policy and posts the first tick, tickLongSession re-posts itself every second
 * while the policy is active, and stopLongSessionTracking tears all of it down. Delayed callbacks
 * compare a captured owner token with speakerOwner and skip their work when the two differ.
 */
package com.shop.fasttranslate;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.SystemClock;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.UUID;

public final class MainActivity extends Activity {

    /**
     * A single Runnable instance is kept so removeCallbacks can match the exact object that was
     * posted; a new method reference created at removal time would not be the same object.
     */
    private final Runnable longSessionTick = this::tickLongSession;
    /**
     * Kept as one instance for the same reason, so closeSpeakerFocus can remove a pending resume.
     */
    private final Runnable resumeAfterSpeakerRelease = this::startListening;

    private SubtitleView subtitles;
    private volatile boolean foreground;
    private volatile boolean destroyed;
    private boolean assistantShowing;
    private boolean cameraActive;
    private boolean cameraPermissionInFlight;
    private boolean accountHistoryShowing;
    private volatile boolean manualInputBusy;
    private AlertDialog speakerDialog;
    private AlertDialog longSessionDialog;
    private TextView longSessionDialogText;
    private OnboardingFlow onboarding;
    private ConversationContextPanel conversationContext;
    private HistoryMeetingController historyMeetings;
    private AccountUsageClient.Snapshot inviteGiftCandidate;
    private final LongSessionPolicy longSessionPolicy = new LongSessionPolicy();
    /**
     * Ensures at most one tick is queued, because both syncLongSessionScope and tickLongSession
     * may post one.
     */
    private boolean longSessionTickScheduled;
    private boolean historyHoldWasActive;
    private LongSessionPolicy.Prompt longSessionDialogPrompt = LongSessionPolicy.Prompt.NONE;
    private LongSessionPolicy.Prompt longSessionPausePrompt = LongSessionPolicy.Prompt.NONE;
    /**
     * -1 means no pause request is pending; otherwise it holds the elapsedRealtime of the tick
     * that raised the request.
     */
    private long longSessionPauseRequestedAt = -1L;
    private String longSessionPauseScope = "";

    private LocalSpeechController speech;
    private CloudSpeechController cloudSpeech;
    private EditText manualInput;
    volatile RoomSessionClient roomClient;
    private RoomSessionClient.Room currentRoom;
    private boolean roomCreating;
    private String roomAudioState = "idle";
    private volatile SubtitleView.CaptureMode captureMode = SubtitleView.CaptureMode.HOLD_TO_TALK;
    private volatile boolean holdRequested;
    private volatile boolean holdAwaitingRelease;
    private HoldVoiceDraft holdVoiceDraft;
    private volatile boolean continuousRequested = false;
    private volatile String captureState = "idle";
    private boolean inputDraining;

    private volatile ConversationSpeakerGate speakerGate;
    private SpeakerEnrollmentRecorder speakerEnrollment;
    private TextView speakerEnrollmentStatus;
    private boolean speakerEnrollmentBusy;
    /**
     * Enrollment callbacks capture this value when they start and drop their results once it has
     * changed.
     */
    private volatile long speakerOwner;
    private boolean readAloudBusy;
    private final String diagnosticRunId = UUID.randomUUID().toString();
    private String realtimeHistoryGroup = "";
    /**
     * Maps a speech id to its history group; observeRealtimeTranslation ignores speech whose group
     * differs from realtimeHistoryGroup.
     */
    private final LinkedHashMap<Long, String> inputHistoryGroups = new LinkedHashMap<>();

    /**
     * Polls every 40 ms until cloud capture has released the microphone, then records one speaker.
     * The deadline is fixed by requestedAt, so with requestedAt = 10000 the poll at
     * elapsedRealtime 13000 gives up after about 75 retries.
     */
    private void awaitSpeakerMicrophone(long owner, int index, Button aliceButton,
            Button bobButton, long requestedAt) {
        // Each retry checks again that the screen is live and that the dialog still belongs to
        // this request.
        if (destroyed || !foreground || owner != speakerOwner || speakerDialog == null) return;
        if (cloudSpeech == null || cloudSpeech.isCaptureReleased()) {
            speakerEnrollment.start(new SpeakerEnrollmentRecorder.Listener() {
                @Override public void onProgress(int elapsedSeconds) {
                    // Progress is moved onto the UI thread before the status view is touched, and
                    // skipped if the enrollment was replaced or closed.
                    runOnUiThread(() -> {
                        if (owner != speakerOwner || speakerEnrollmentStatus == null) return;
                        // index is zero-based, so it is shown as index + 1.
                        speakerEnrollmentStatus.setText(
                                "第 " + (index + 1) + " 人请单独说话 · " + elapsedSeconds + " 秒");
                    });
                }

                @Override public void onComplete(short[] pcm, int sampleRate) {
                    ConversationSpeakerGate gate = speakerGate;
                    if (destroyed || owner != speakerOwner || gate == null) {
                        // Discarded audio is zeroed before returning, so stale samples do not stay
                        // in the buffer.
                        Arrays.fill(pcm, (short) 0);
                        return;
                    }
                    gate.enroll(index, pcm, sampleRate, result -> runOnUiThread(() -> {
                        record("speaker_enrollment", 0, "local",
                                "reason", result.reason,
                                "registeredCount", result.registeredCount,
                                "elapsedMs", result.elapsedMs);
                        // The status names the registered count out of 2 on success, has its own
                        // message for ambiguous_enrollment, and falls back to a generic retry hint
                        // for every other reason.
                        finishSpeakerEnrollment(owner, aliceButton, bobButton,
                                result.success
                                        ? "已登记 " + result.registeredCount + " / 2 人"
                                        : "ambiguous_enrollment".equals(result.reason)
                                        ? "两个声音太相似，请两人分别重录"
                                        : "未登记成功，请靠近手机连续说一小段再试");
                    }));
                    Arrays.fill(pcm, (short) 0);
                }

                @Override public void onError(String reason) {
                    runOnUiThread(() -> finishSpeakerEnrollment(
                            owner, aliceButton, bobButton, "未能录到声音，请检查麦克风后重试"));
                }
            });
            return;
        }
        // Gives up once 3000 ms have passed since the request while the microphone is still held.
        if (SystemClock.elapsedRealtime() - requestedAt >= 3000) {
            finishSpeakerEnrollment(owner, aliceButton, bobButton, "麦克风仍在释放，请稍后重试");
            return;
        }
        // Retries on the subtitle view's queue with the original requestedAt, so retries never
        // extend the deadline.
        subtitles.postDelayed(() -> awaitSpeakerMicrophone(
                owner, index, aliceButton, bobButton, requestedAt), 40L);
    }

    /**
     * Re-enables both speaker buttons and the positive button. It uses the same guard as
     * awaitSpeakerMicrophone, so a late result never touches a dismissed or replaced dialog.
     */
    private void finishSpeakerEnrollment(long owner, Button aliceButton,
            Button bobButton, String status) {
        if (destroyed || !foreground || owner != speakerOwner || speakerDialog == null) return;
        speakerEnrollmentStatus.setText(status);
        aliceButton.setEnabled(true);
        bobButton.setEnabled(true);
        speakerDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
        speakerDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setText("开启旁人过滤");
    }

    /**
     * Fields are cleared before the dialog is dismissed, so callbacks that run later see
     * speakerDialog == null and return. true drops all enrollments through clear(); false only
     * cancels pending work through cancelPending().
     */
    private void closeSpeakerFocus(boolean clearEnrollmentsImmediately) {
        invalidateSpeakerPending();
        if (subtitles != null) subtitles.removeCallbacks(resumeAfterSpeakerRelease);
        if (speakerEnrollment != null) speakerEnrollment.cancel();
        AlertDialog dialog = speakerDialog;
        speakerDialog = null;
        speakerEnrollmentStatus = null;
        if (dialog != null) dialog.dismiss();
        speakerEnrollmentBusy = false;
        if (clearEnrollmentsImmediately && speakerGate != null) speakerGate.clear();
        else if (speakerGate != null) speakerGate.cancelPending();
        // The subtitle view then shows whether the speaker filter is still enabled after teardown.
        if (subtitles != null) subtitles.setSpeakerFocusEnabled(speakerFilterEnabled());
    }

    /**
     * Does nothing while a room exists or is being created, so room sessions never overwrite the
     * stored capture mode and continuous flag.
     */
    private void saveCaptureIntent() {
        if (currentRoom != null || roomCreating) return;
        getSharedPreferences("subtitle-appearance", MODE_PRIVATE).edit()
                .putString("capture-mode", captureMode == SubtitleView.CaptureMode.HOLD_TO_TALK
                        ? "hold" : "continuous")
                .putBoolean("continuous-requested", continuousRequested)
                .apply();
    }

    /**
     * Recomputes the capture state shown by the subtitle view. Precedence: an active hold draft,
     * then room sessions, then blocking conditions, then hold-to-talk, then draining, then whether
     * capture was requested.
     */
    private void updateCaptureControls() {
        if (subtitles != null) subtitles.setHoldDraftGestures(holdDraftAvailable());
        // While a hold draft exists, only its own recording or draining state is shown and all
        // other updates are skipped.
        if (holdVoiceDraft != null) {
            if (subtitles != null) {
                subtitles.setCaptureMode(captureMode);
                subtitles.setCaptureState(holdVoiceDraft.recording()
                        ? SubtitleView.CaptureState.LISTENING
                        : SubtitleView.CaptureState.DRAINING);
            }
            return;
        }
        // Detects the falling edge of a hold: if the previous call saw holdRequested true and this
        // one sees false, the manual history group is closed at the current wall-clock time.
        if (historyHoldWasActive && !holdRequested && currentRoom == null
                && historyMeetings != null) {
            historyMeetings.finishManualGroup(System.currentTimeMillis());
        }
        // Stored for the next call's edge check.
        historyHoldWasActive = holdRequested;
        sealStoppedHistoryGroup();
        syncLongSessionScope();
        if (subtitles == null || destroyed) return;
        layoutAssistantAvatar();
        updateAssistantState();
        subtitles.setEmptyPromptSuppressed(manualInputBusy);
        if (manualInput != null) updateManualInputState();
        subtitles.setCaptureMode(captureMode);
        if (currentRoom != null) {
            SubtitleView.CaptureState state;
            // In a room, any local blocker pauses. Room draining comes next; otherwise only the
            // room audio state "listening" shows LISTENING.
            if (!foreground || manualInputBusy || cameraActive || readAloudBusy || !captureRequested()) {
                state = SubtitleView.CaptureState.PAUSED;
            } else if (roomClient != null && roomClient.isInputDraining()) {
                state = SubtitleView.CaptureState.DRAINING;
            } else {
                state = "listening".equals(roomAudioState)
                        ? SubtitleView.CaptureState.LISTENING : SubtitleView.CaptureState.CONNECTING;
            }
            subtitles.setCaptureState(state);
            return;
        }
        // Draining shows only while input is still being flushed and no continuous input is live.
        boolean deviceDraining = inputDraining
                || (cloudSpeech != null && cloudSpeech.isInputDraining());
        // Live continuous input overrides draining, so leftover flushing is not shown while new
        // audio is flowing.
        if (captureMode == SubtitleView.CaptureMode.CONTINUOUS
                && cloudSpeech != null && cloudSpeech.hasContinuousInput()) {
            deviceDraining = false;
        }
        SubtitleView.CaptureState state;
        // Any of these conditions pauses capture whatever the mode, including an enrollment
        // recorder that has not yet released the microphone.
        if (!foreground || onboarding != null || assistantShowing || marketBlocksCapture()
                || (speech == null && cloudSpeech == null) || roomCreating
                || readAloudBlocksCapture() || speakerEnrollmentBusy
                || (speakerEnrollment != null && !speakerEnrollment.isCaptureReleased())
                || manualInputBusy || cameraTextActive() || cameraPermissionInFlight) {
            state = SubtitleView.CaptureState.PAUSED;
        } else if (captureMode == SubtitleView.CaptureMode.HOLD_TO_TALK && holdRequested) {
            // In hold-to-talk, waiting for release shows DRAINING, and LISTENING needs both an
            // active push-to-talk and captureState "listening".
            if (holdAwaitingRelease) state = SubtitleView.CaptureState.DRAINING;
            else if (cloudSpeech != null && cloudSpeech.isPushToTalkActive()
                    && "listening".equals(captureState)) {
                state = SubtitleView.CaptureState.LISTENING;
            } else {
                state = SubtitleView.CaptureState.CONNECTING;
            }
        } else if (captureMode == SubtitleView.CaptureMode.HOLD_TO_TALK && cloudSpeech != null
                && cloudSpeech.canStartPushToTalk()) {
            state = SubtitleView.CaptureState.PAUSED;
        } else if (deviceDraining) {
            state = SubtitleView.CaptureState.DRAINING;
        } else if (!captureRequested()) {
            state = SubtitleView.CaptureState.PAUSED;
        } else {
            state = "listening".equals(captureState)
                    ? SubtitleView.CaptureState.LISTENING : SubtitleView.CaptureState.CONNECTING;
        }
        subtitles.setCaptureState(state);
        layoutAssistantAvatar();
        if (conversationContext != null) {
            // The context panel is realtime only for requested continuous capture in the
            // foreground with the assistant hidden.
            conversationContext.realtime(continuousRequested
                    && captureMode == SubtitleView.CaptureMode.CONTINUOUS
                    && foreground && !assistantShowing);
        }
        if (inviteGiftCandidate != null) maybeShowInvitationReward();
    }

    /**
     * Stricter than the visibility check in tickLongSession: when this is false the session stays
     * tracked, but input is interrupted and output time is suspended.
     */
    private boolean longSessionVisibleInput() {
        return !destroyed && foreground && continuousRequested
                && captureMode == SubtitleView.CaptureMode.CONTINUOUS && currentRoom == null
                && !roomCreating && !requiredUpdateActive() && onboarding == null
                && !assistantShowing && !accountHistoryShowing && !marketBlocksCapture()
                && !manualInputBusy && !cameraActive && !readAloudBlocksCapture()
                && !speakerEnrollmentBusy;
    }

    /** Feeds visible realtime translations of the current history group into the long-session policy. */
    private void observeRealtimeTranslation(long speech, String text, boolean isFinal,
            boolean active) {
        // Only speech belonging to the current realtime history group counts, and only while the
        // policy is active in continuous, non-room, foreground mode.
        if (destroyed || !foreground || !continuousRequested
                || captureMode != SubtitleView.CaptureMode.CONTINUOUS
                || currentRoom != null || !longSessionPolicy.active()
                || realtimeHistoryGroup.isEmpty()
                || !realtimeHistoryGroup.equals(inputHistoryGroups.get(speech))) return;
        // Inactive results still finish a final translation, so the policy does not treat that
        // speech as open.
        if (!active) {
            if (isFinal) longSessionPolicy.finishTranslation(speech);
            return;
        }
        // When the policy accepts output and a NO_OUTPUT prompt or pause is pending, the pause
        // request is cleared and a tick runs at once to re-evaluate and close the prompt.
        if (!longSessionPolicy.translation(speech, text, isFinal,
                SystemClock.elapsedRealtime())) return;
        if (longSessionDialogPrompt == LongSessionPolicy.Prompt.NO_OUTPUT
                || longSessionPausePrompt == LongSessionPolicy.Prompt.NO_OUTPUT) {
            longSessionPauseRequestedAt = -1;
            longSessionPausePrompt = LongSessionPolicy.Prompt.NONE;
            longSessionPauseScope = "";
            tickLongSession();
        }
    }

    /**
     * The scope joins the media owner, this run's id and the history group. For example, if the
     * group changes from g1 to g2, the scope string changes, so tracking stops (closing dialogs
     * and clearing any pause) and restarts from the current time.
     */
    private void syncLongSessionScope() {
        boolean active = !destroyed && foreground && continuousRequested
                && captureMode == SubtitleView.CaptureMode.CONTINUOUS && currentRoom == null
                && !realtimeHistoryGroup.isEmpty();
        if (!active) {
            stopLongSessionTracking();
            return;
        }
        String scope = currentConversationMediaOwner() + '|' + diagnosticRunId
                + '|' + realtimeHistoryGroup;
        if (!scope.equals(longSessionPolicy.scope())) {
            stopLongSessionTracking();
            longSessionPolicy.start(scope, SystemClock.elapsedRealtime());
        }
        if (longSessionVisibleInput()) {
            longSessionPolicy.resumeOutput(SystemClock.elapsedRealtime());
        } else {
            longSessionPolicy.interruptInput();
            longSessionPolicy.suspendOutput(SystemClock.elapsedRealtime());
        }
        // Posts one immediate tick; later ticks come from tickLongSession itself.
        if (subtitles != null && !longSessionTickScheduled) {
            longSessionTickScheduled = true;
            subtitles.post(longSessionTick);
        }
    }

    /**
     * Resets the policy, the pending tick, the status text, the pause request and the dialog
     * together, so a restart begins with no state left over.
     */
    private void stopLongSessionTracking() {
        longSessionPolicy.stop();
        longSessionTickScheduled = false;
        if (subtitles != null) {
            subtitles.removeCallbacks(longSessionTick);
            subtitles.setRealtimeSessionStatus("");
        }
        longSessionPauseRequestedAt = -1;
        longSessionPausePrompt = LongSessionPolicy.Prompt.NONE;
        longSessionPauseScope = "";
        closeLongSessionDialog();
    }

    /**
     * Fields are cleared before dismiss, so code that runs during dismissal sees no open dialog.
     */
    private void closeLongSessionDialog() {
        AlertDialog dialog = longSessionDialog;
        longSessionDialog = null;
        longSessionDialogText = null;
        longSessionDialogPrompt = LongSessionPolicy.Prompt.NONE;
        if (dialog != null) dialog.dismiss();
    }

    /**
     * Any queued tick is removed first, so a direct call and a posted one never both re-post.
     */
    private void tickLongSession() {
        if (subtitles != null) subtitles.removeCallbacks(longSessionTick);
        longSessionTickScheduled = false;
        if (destroyed || subtitles == null || !longSessionPolicy.active()) return;
        // Losing foreground, continuous mode or the room-free state ends tracking completely,
        // while other blockers only suspend it.
        boolean visible = foreground && continuousRequested
                && captureMode == SubtitleView.CaptureMode.CONTINUOUS
                && currentRoom == null;
        if (!visible) {
            stopLongSessionTracking();
            return;
        }
        long now = SystemClock.elapsedRealtime();
        if (!longSessionVisibleInput()) {
            longSessionPolicy.interruptInput();
            longSessionPolicy.suspendOutput(now);
            closeLongSessionDialog();
        } else {
            longSessionPolicy.resumeOutput(now);
            LongSessionPolicy.Tick tick = longSessionPolicy.tick(now);
            // The status line shows the formatted elapsed time and the chapter number, with ui
            // choosing between the two given texts.
            subtitles.setRealtimeSessionStatus(
                    LongSessionPolicy.formatElapsed(tick.elapsedMs) + ui(" · " + tick.chapter + "章",
                            " · гл." + tick.chapter));
            // An hour reminder replaces the chapter notice when both happen on the same tick.
            if (tick.hourReminder) {
                AppNotice.show(this, ui("已实时翻译1小时，请留意时长和剩余额度",
                        "Перевод идёт уже час. Проверьте время и остаток лимита."));
            } else if (tick.chapterChanged) {
                AppNotice.show(this, ui("已进入第" + tick.chapter + "章，翻译继续",
                        "Начата глава " + tick.chapter + ". Перевод продолжается."));
            }
            if (tick.prompt == LongSessionPolicy.Prompt.NONE) closeLongSessionDialog();
            else showLongSessionPrompt(tick);
            // A pause is recorded only once per request: with longSessionPauseRequestedAt still
            // -1, the time, the prompt and the scope are stored and a diagnostic names the reason.
            if (tick.pause != LongSessionPolicy.Prompt.NONE
                    && longSessionPauseRequestedAt < 0) {
                longSessionPauseRequestedAt = now;
                longSessionPausePrompt = tick.pause;
                longSessionPauseScope = longSessionPolicy.scope();
                record("long_session_guard", 0, "app",
                        "reason", tick.pause == LongSessionPolicy.Prompt.NO_OUTPUT
                                ? "no_output_pause_requested"
                                : tick.pause == LongSessionPolicy.Prompt.QUIET
                                ? "quiet_pause_requested" : "duration_pause_requested",
                        "noOutputMs", longSessionPolicy.noOutputElapsed(now));
            }
            // Called on every visible tick, whether or not a pause was raised on this one.
            completeLongSessionPause(false);
        }
        // Re-posts itself every 1000 ms while the policy stays active.
        if (longSessionPolicy.active() && !longSessionTickScheduled) {
            longSessionTickScheduled = true;
            subtitles.postDelayed(longSessionTick, 1_000L);
        }
    }
}
