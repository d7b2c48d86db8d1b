/*
 * Runs the translator screen's input handling: press-and-hold voice capture, hold release, sending
 * a held voice draft for translation, and a typed-translation dialog. A hold press goes through
 * beginLegacyHoldCapture, which either hands audio to the room client or starts cloud or local
 * capture. Release goes through releaseHoldCapture, which either resolves the HoldVoiceDraft or
 * calls finishUserInput. submitHoldDraft then sends finished text to the room or to the local
 * translator and history. The flags holdRequested, holdAwaitingRelease, readAloudBusy and
 * manualInputBusy are shared by all these paths, and each entry point checks them first so that
 * only one input mode is active at a time.
 */
package com.shop.fasttranslate;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class MainActivity extends Activity {
    private SubtitleView subtitles; private CaptionTranslator translator; private CloudSpeechController cloudSpeech;
    private LocalSpeechController speech; private AutoLogUploader logUploader; private String uiLanguage = "zh";
    /**
     * Declared volatile so that reads on other threads see the latest value of each lifecycle and
     * hold flag.
     */
    private volatile boolean foreground; private volatile boolean destroyed; private volatile boolean holdRequested;
    /**
     * Passed to useFastHold and HoldTranslationTiming when a held draft is submitted; nothing in
     * this class changes it.
     */
    private int voiceTrialRoute = 10;
    /**
     * Set when a hold starts while cloud capture has not yet been released, so the press is
     * waiting on the previous capture rather than recording fresh.
     */
    private volatile boolean holdAwaitingRelease; private boolean holdAutoReadEnabled; private boolean speakerEnrollmentBusy;
    private CloudReadAloud readAloud; private boolean readAloudBusy; private volatile CloudSpeechController playbackInput;
    /**
     * When still set at the next hold press, the pending input is finished with the reason
     * playback_barge_in_restart before a new capture starts.
     */
    private boolean playbackHotHandoff;
    private String readAloudState = "idle";
    volatile RoomSessionClient roomClient;
    private boolean roomInputAllowed;
    /**
     * Holds the last text sent to a room, so the room path can later match it to the reply.
     */
    private String roomPendingTyped = "";
    private boolean inputDraining;
    private HoldVoiceDraft holdVoiceDraft;
    private HoldReadAloud pendingHoldSpeech;
    private HoldTranslationTiming lastHoldTiming;
    private RoomSessionClient.Room currentRoom;
    private boolean meetingClosing;
    private HistoryMeetingController historyMeetings;
    private SessionAudioArchive historyAudioArchive;
    private SocialAccountState socialAccount;
    private NativeSocialMap socialMap;
    private Dialog manualDialog;
    private EditText manualInput;
    private volatile boolean manualInputBusy;
    private long manualDraftOwner;
    private TextView manualInputCounter;
    private TextView manualInputHint;
    private Button manualInputSubmit;
    private String manualInputNotice = "";
    private String manualDraft = "";
    private long socialResultEntry;
    private long pendingHoldResultEntry;
    /**
     * Lock guarding writes to captureState; finishUserInput takes it before marking local capture
     * as paused.
     */
    private final Object healthStateGate = new Object();
    private volatile String captureState = "idle";
    private volatile SubtitleView.CaptureMode captureMode = SubtitleView.CaptureMode.HOLD_TO_TALK;
    /**
     * Maps an entry id to the elapsedRealtime reading taken when its translation was requested, so
     * later code can measure latency per entry.
     */
    private final Map<Long, Long> translationStarted = new HashMap<>();
    /**
     * Queued on the subtitle view and removed when the manual dialog opens; when it runs it
     * restarts listening only if the screen is still foreground, not destroyed and not reading
     * aloud.
     */
    private final Runnable resumeAfterReadAloud = () -> {
        if (foreground && !destroyed && !readAloudBusy) startListening();
    };

    /**
     * Every early return leaves holdRequested unchanged, so a second press while a hold is active
     * does nothing.
     */
    private void beginLegacyHoldCapture() {
        if (destroyed || !foreground) return;
        if (!allowVoiceTrialAction()) {
            subtitles.cancelHoldCapture();
            return;
        }
        cancelRealtimeHistoryReview();
        // In a room, audio goes to the room session. Any read-aloud in progress is cut off so it
        // does not overlap the user's speech, and the speaker-enrollment, camera and capture-mode
        // checks below are skipped.
        if (currentRoom != null) {
            if (destroyed || !foreground || manualInputBusy || holdRequested) return;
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
        // Outside a room, a hold is refused during speaker enrollment, manual input or camera
        // text, and whenever the capture mode is not HOLD_TO_TALK.
        if (destroyed || !foreground || speakerEnrollmentBusy || manualInputBusy || cameraTextActive()
                || captureMode != SubtitleView.CaptureMode.HOLD_TO_TALK || holdRequested) return;
        // Barge-in: pressing during read-aloud stops playback and interrupts playback capture, and
        // clears playbackInput before any new capture decision.
        if (readAloudBusy) {
            if (readAloud != null) readAloud.cancel();
            readAloudBusy = false; readAloudState = "idle";
            if (cloudSpeech != null) cloudSpeech.interruptPlaybackCapture();
            playbackInput = null; setInputHistoryOwner();
            // If the cloud controller can reuse the input it already has open, the hold continues
            // on that input without calling startListening, and the method returns early.
            if (cloudSpeech != null && cloudSpeech.adoptCurrentInputForPushToTalk()) {
                playbackHotHandoff = false; holdRequested = true; holdAwaitingRelease = false;
                subtitles.startNewParagraph();
                record("capture_control", 0L, "app", "reason", "playback_barge_in_hot");
                updateCaptureControls();
                return;
            }
        }
        if (playbackHotHandoff) { playbackHotHandoff = false; finishUserInput("playback_barge_in_restart"); }
        // A hold starts if the previous capture is still open (it is then marked awaiting release)
        // or if a fresh push-to-talk can begin. For example, if the capture is not released,
        // holdAwaitingRelease becomes true.
        if (cloudSpeech != null && (!cloudSpeech.isCaptureReleased() || cloudSpeech.canStartPushToTalk())) {
            holdRequested = true; setInputHistoryOwner();
            holdAwaitingRelease = !cloudSpeech.isCaptureReleased();
            subtitles.startNewParagraph();
            record("capture_control", 0L, "app", "reason", "hold_pressed");
            startListening();
        } else {
            holdRequested = false; holdAwaitingRelease = false;
            subtitles.cancelHoldCapture();
            showPipelineNotice(cloudSpeech == null
                    ? UserNoticePolicy.speech("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u05fc\ufffd\ufffd\ufffd\ufffd",
                    false, "ru".equals(uiLanguage))
                    : UserNoticePolicy.speech("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u04bb\ufffd\ufffd",
                    false, "ru".equals(uiLanguage)));
            updateCaptureControls();
        }
    }

    /**
     * With a voice draft pending, the reason string chooses its outcome: hold_cancelled cancels,
     * hold_edit edits, and anything else sends. finishUserInput is not called on this path.
     */
    private void releaseHoldCapture(String reason) {
        if (holdVoiceDraft != null) {
            HoldGesturePolicy.Choice choice = "hold_cancelled".equals(reason)
                    ? HoldGesturePolicy.Choice.CANCEL
                    : "hold_edit".equals(reason)
                    ? HoldGesturePolicy.Choice.EDIT : HoldGesturePolicy.Choice.SEND;
            holdRequested = false;
            holdAwaitingRelease = false;
            holdVoiceDraft.release(choice);
            updateCaptureControls();
            return;
        }
        // Guards against a release without a matching press, such as a duplicate release event, so
        // input is finished at most once per hold.
        if (!holdRequested) return;
        holdRequested = false; holdAwaitingRelease = false;
        record("capture_control", 0L, "app", "reason", reason);
        finishUserInput(reason);
        updateCaptureControls();
        if (logUploader != null) logUploader.requestSync();
    }

    /**
     * Returns true only when the text was handed off, to the room or to the translator. A false
     * result leaves nothing recorded, so the caller can keep the draft.
     */
    private boolean submitHoldDraft(String text, String hintLanguage, long audioStart, byte[] audio,
                                    long id, long archiveId) {
        if (destroyed || !foreground || translator == null
                || !HoldGesturePolicy.sendable(text)) return false;
        // Sendability is checked twice: once on the raw text, then again after normalizing and
        // trimming, because cleanup can empty text that passed the first check.
        String clean = ChineseNormalizer.normalize(text).trim();
        String language = CaptionTranslator.detectLanguage(clean, hintLanguage);
        // Only Chinese and Russian are accepted; any other detected language rejects the draft.
        if (!HoldGesturePolicy.sendable(clean)
                || (!"zh".equals(language) && !"ru".equals(language))) return false;
        // Room sessions get only the cleaned text. History, subtitles and the local translator are
        // all skipped, and a failed send shows a notice and returns false.
        if (currentRoom != null && roomClient != null) {
            if (!roomClient.sendText(clean)) { AppNotice.show(this,
                    ui("房间连接尚未就绪", "Соединение с комнатой ещё не готово")); return false; }
            roomPendingTyped = clean;
            return true;
        }
        // The history group is prepared before the id is bound to it; an empty group skips the
        // group binding below.
        String historyGroup = prepareInputHistoryGroup(audioStart);
        prepareEnhancedInput(historyGroup);
        pendingHoldResultEntry = id;
        socialResultEntry = id;
        // Read-aloud targets the opposite language of the source: zh is read back as ru, and
        // anything else as zh.
        if (holdAutoReadEnabled)
            pendingHoldSpeech = new HoldReadAloud(id, "zh".equals(language) ? "ru" : "zh",
                    archiveId);
        // The end is audioStart plus audio.length / 32 using integer division, and null audio adds
        // nothing. For example, 64000 bytes starting at 5000 gives 7000.
        long audioEnd = audio == null ? 0L : audio.length / 32L;
        audioEnd += audioStart;
        if (historyMeetings != null) {
            historyMeetings.rememberSourceStart(id, audioStart);
            if (!historyGroup.isEmpty()) {
                rememberHistoryGroup(id, historyGroup);
                historyMeetings.bindEntryGroup(id, historyGroup);
                // The manual group is closed at whichever is later, the wall clock or the computed
                // audio end.
                historyMeetings.finishManualGroup(Math.max(System.currentTimeMillis(), audioEnd));
            }
        }
        subtitles.startNewParagraph();
        subtitles.scrollToLatest();
        // The entry is created with its text before its start time is set and the original is
        // committed, so those two calls have an entry to update.
        beginOrUpdate(id, clean, language);
        subtitles.setUltimateSourceStartedAt(id, audioStart);
        subtitles.commitOriginal(id);
        // Audio is archived under a random UUID with its dashes removed, separate from the entry
        // id.
        if (historyAudioArchive != null && audio != null && audio.length > 0)
            historyAudioArchive.archiveDraft(UUID.randomUUID().toString().replace("-", ""),
                    audioStart, audio);
        translationStarted.put(id, android.os.SystemClock.elapsedRealtime());
        record("translation_requested", id, language, "original", clean, "inputMethod",
                "held_voice", "sourceLanguage", language, "targetLanguage",
                "zh".equals(language) ? "ru" : "zh", "isFinal", true);
        if (isQwenEnhancedTrial() && archiveId >= 0L)
            lastHoldTiming = new HoldTranslationTiming(id, voiceTrialRoute, archiveId);
        // The HOLD latency trial is used only when archiveId is non-negative and useFastHold
        // accepts the route; otherwise NONE is passed.
        translator.finish(id, clean, language, archiveId >= 0L && useFastHold(voiceTrialRoute)
                ? TranslationContext.LatencyTrial.HOLD : TranslationContext.LatencyTrial.NONE);
        // Language evidence is recorded only when the detector and manualLanguage agree on the
        // cleaned text.
        if (language.equals(manualLanguage(clean))) recordSocialFlagLanguage(language);
        requestLogSync();
        return true;
    }

    /**
     * Evidence is recorded only for the signed-in account whose namespace matches the current map
     * owner; the native profile is refreshed only when record reports a change.
     */
    private void recordSocialFlagLanguage(String language) {
        if (socialAccount == null) return;
        String owner = NativeSocialMap.ownerNamespace(socialAccount.id);
        if (!owner.equals(NativeSocialMap.currentOwner(this))) return;
        if (SocialFlagEvidence.record(this, owner, language) && socialMap != null)
            socialMap.refreshNativeProfile();
    }

    /**
     * A user_paused finish keeps any realtime history review open; every other reason closes it.
     */
    private void finishUserInput(String reason) {
        if (!"user_paused".equals(reason)) cancelRealtimeHistoryReview();
        // In a room, only the room audio is stopped, and draining mirrors the room client. The
        // capture_input_finished record below is not written on this path.
        if (currentRoom != null && roomClient != null) {
            roomClient.stopAudio();
            inputDraining = roomClient.isInputDraining();
            record("room_input_finished", 0L, "room", "reason", reason);
            updateCaptureControls();
            return;
        }
        if (cloudSpeech != null) {
            // Draining is set true and the controls are refreshed before finishInput, so the UI
            // shows draining during the call; afterwards the flag is re-read from the controller.
            inputDraining = true;
            updateCaptureControls();
            cloudSpeech.finishInput();
            inputDraining = cloudSpeech.isInputDraining();
        } else {
            if (speech != null) speech.stop();
            inputDraining = false;
            synchronized (healthStateGate) {
                captureState = "paused";
            }
        }
        record("capture_input_finished", 0L, "app", "reason", reason);
    }

    private void showManualTranslation() {
        // While a meeting is closing, typed input is refused with a notice, before any other state
        // is touched.
        if (meetingClosing) {
            AppNotice.show(this,
                    ui("正在收齐最后一句，请稍候再输入", "Сохраняем последнюю фразу. Подождите немного."));
            return;
        }
        // manualDialog being non-null means a dialog is already open, so a second open request is
        // ignored.
        if (destroyed || !foreground || manualDialog != null) return;
        if (!allowManualTranslationAction()) return;
        stopHoldReadAloud();
        cancelRealtimeHistoryReview();
        // All other input is torn down before the dialog is built: pending speaker work, camera
        // translation, any hold, queued resume, read-aloud, and live capture.
        invalidateSpeakerPending(); manualInputBusy = true;
        cancelCameraTranslation("manual_input"); updateCameraActivity();
        holdRequested = false; holdAwaitingRelease = false;
        subtitles.cancelHoldCapture(); subtitles.removeCallbacks(resumeAfterReadAloud);
        if (readAloud != null && readAloudBusy) readAloud.cancel();
        finishUserInput("manual_input_opened"); updateCaptureControls();
        final EditText input = new EditText(this);
        input.setHint(ui("输入中文或俄文",
                "Введите текст на русском или китайском"));
        input.setMinLines(2); input.setMaxLines(4);
        input.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        input.setGravity(Gravity.TOP | Gravity.START);
        input.setTextSize(16); input.setTypeface(PreviewDialogStyle.regular());
        input.setTextColor(0xff171717); input.setHintTextColor(0xff626262);
        input.setHighlightColor(0xffdddddd);
        input.setBackground(null); input.setPadding(0, 0, 0, 0);
        // Restores unsent text from an earlier dismissal and puts the cursor at its end.
        input.setText(manualDraft == null ? "" : manualDraft);
        input.setSelection(input.length());

        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        int pad = PreviewDialogStyle.dp(this, 20);
        int smallGap = PreviewDialogStyle.dp(this, 12);
        container.setPadding(pad, smallGap, pad, pad);
        Dialog dialog = PreviewDialogStyle.create(this, container);
        LinearLayout header = PreviewDialogStyle.header(this, ui("打字翻译", "Перевод текста"),
                dialog::dismiss);
        if ("ru".equals(uiLanguage))
            header.getChildAt(header.getChildCount() - 1).setContentDescription("Закрыть");
        container.addView(header);
        LinearLayout inputCard = new LinearLayout(this);
        inputCard.setOrientation(LinearLayout.VERTICAL);
        inputCard.setBackground(PreviewDialogStyle.round(this, 0xfff5f5f5, 16));
        inputCard.setPadding(smallGap, smallGap, smallGap, smallGap); LinearLayout.LayoutParams cardP = new LinearLayout.LayoutParams(-1, -2);
        cardP.topMargin = smallGap; container.addView(inputCard, cardP);
        inputCard.addView(input, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout counterRow = new LinearLayout(this);
        counterRow.setGravity(Gravity.TOP);
        counterRow.setPadding(0, smallGap, 0, 0); inputCard.addView(counterRow,
                new LinearLayout.LayoutParams(-1, -2));
        TextView hint = new TextView(this); hint.setTextSize(12);
        hint.setTypeface(PreviewDialogStyle.regular());
        final TextView counter = new TextView(this); counter.setTextSize(12);
        counter.setTextColor(0xff626262); counter.setTypeface(PreviewDialogStyle.regular());
        counter.setGravity(Gravity.END);
        hint.setPadding(0, 0, smallGap, 0);
        counterRow.addView(hint, new LinearLayout.LayoutParams(0, -2, 1));
        counterRow.addView(counter, new LinearLayout.LayoutParams(-2, -2));
        final Button button = PreviewDialogStyle.action(this, ui("翻译", "Перевести"), true);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(-1, -2);
        buttonParams.topMargin = smallGap; container.addView(button, buttonParams);
        // A one-element array so the click and dismiss lambdas can share a changeable flag.
        final boolean[] submitted = {false};
        manualDialog = dialog;
        manualInput = input;
        manualInputCounter = counter;
        manualInputHint = hint;
        manualInputSubmit = button;
        manualInputNotice = "";
        // The filter rebuilds the full text the edit would produce. If the policy accepts it,
        // returning null keeps the edit; otherwise the replaced span of dest is returned, which
        // leaves the text unchanged.
        input.setFilters(new InputFilter[]{(source, start, end, dest, dstart, dend) -> {
            String candidate = dest.subSequence(0, dstart).toString()
                    + source.subSequence(start, end)
                    + dest.subSequence(dend, dest.length());
            if (ManualInputPolicy.acceptsEdit(dest, candidate)) return null;
            String notice;
            if (ManualInputPolicy.inspect(candidate)
                    == ManualInputPolicy.Status.INVALID_UNICODE) {
                notice = ui("字符不完整，请重新输入",
                        "Неполный символ. Введите текст заново.");
            } else if (end - start > 1) {
                notice = ui("超过160字，请分段粘贴",
                        "До 160 символов. Вставьте текст частями.");
            } else {
                notice = ui("已满160字，请先翻译",
                        "Достигнут лимит в 160 символов.");
            }
            String before = dest.toString();
            String finalNotice = notice;
            // The notice is posted instead of set inside the filter. It applies only if this
            // dialog's input is still current and its text still equals the pre-edit text.
            input.post(() -> {
                if (manualInput == input && before.equals(input.getText().toString())) {
                    manualInputNotice = finalNotice;
                    updateManualInputState();
                }
            });
            return dest.subSequence(dstart, dend);
        }});
        // Any accepted text change clears the previous notice, so a rejection message stays only
        // until the next successful edit.
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence value, int start,
                                                    int count, int after) {}
            @Override public void onTextChanged(CharSequence value, int start,
                                                int before, int count) {}
            @Override public void afterTextChanged(Editable value) {
                if (manualInput == input) {
                    manualInputNotice = "";
                    updateManualInputState();
                }
            }
        });
        // On success the flag is set before dismiss, so the dismiss listener does not save the
        // submitted text as a draft.
        button.setOnClickListener(view -> {
            if (submitManualTranslation(input.getText().toString())) {
                submitted[0] = true; dialog.dismiss();
            } else {
                manualInputNotice = manualInputProblem(input.getText().toString());
                updateManualInputState();
            }
        });
        updateManualInputState();
        input.requestFocus();
        // Keeps the keyboard open and resizes the dialog so the button stays reachable.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                            | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        // Ignores dismissal of a dialog that has already been replaced. Otherwise it saves the
        // draft unless submitted, clears every manual-input field, and restarts listening if the
        // activity is still alive.
        dialog.setOnDismissListener(canceled -> {
            if (manualDialog != dialog) return;
            if (!submitted[0]) {
                manualDraft = input.getText().toString();
                manualDraftOwner = 0L;
            }
            manualDialog = null;
            manualInput = null;
            manualInputBusy = false;
            manualInputCounter = null;
            manualInputHint = null;
            manualInputSubmit = null;
            manualInputNotice = "";
            record("manual_input_closed", 0L, "app");
            if (!destroyed) {
                hideSystemBars(); updateCameraActivity(); updateCaptureControls(); startListening();
            }
        });
        record("manual_input_opened", 0L, "app");
        PreviewDialogStyle.show(dialog);
    }

    /**
     * Pending read-aloud request for a held-voice entry: the entry id, the language to speak, and
     * the third constructor value. The mutable translatedAt and heard fields are filled in after
     * creation; submitHoldDraft creates it only when holdAutoReadEnabled is set.
     */
    private static final class HoldReadAloud {
        final long id;
        final String language;
        final long releasedAt;
        long translatedAt;
        boolean heard;
        HoldReadAloud(long id, String language, long releasedAt) {
            this.id = id; this.language = language; this.releasedAt = releasedAt;
        }
    }
}
