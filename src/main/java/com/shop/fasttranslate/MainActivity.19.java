/*
 * Hosts the translator screen and decides who owns the microphone. startListening is the single
 * gate that resume, permission results and release retries all lead into. It checks a long chain
 * of blockers (required update, balance, onboarding, room state, pending microphone releases, busy
 * flags) before it starts cloud push-to-talk, continuous cloud capture or local speech. When an
 * earlier capture owner (a retired hold draft, a retiring room client, speaker enrollment) has not
 * released the microphone, it re-posts itself on the subtitle view until a timeout and then shows
 * a notice. A required update tears down dialogs, read-aloud, camera and pending callbacks once,
 * and it takes over only after capture, draining and pending translations have finished.
 */
package com.shop.fasttranslate;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Translator entry point: subtitle surface, hold/continuous control, and manual translation.
 */
public final class MainActivity extends Activity {
    /**
     * Values of captureState; startListening moves it to connecting only when it is not already
     * listening, so a running capture is never shown as going back to connecting.
     */
    private static final String HEALTH_CAPTURE_IDLE = "idle";
    private static final String HEALTH_CAPTURE_CONNECTING = "connecting";
    private static final String HEALTH_CAPTURE_LISTENING = "listening";
    // Poll interval while an earlier microphone user is still releasing its capture.
    private static final long MICROPHONE_RELEASE_RETRY_MS = 40L;
    // Waiting for a room or speaker-profile microphone release gives up after this long.
    private static final long MICROPHONE_RELEASE_TIMEOUT_MS = 3000L;

    private FrameLayout sceneRoot;
    private SubtitleView subtitles;
    private LocalSpeechController speech;
    private Dialog manualDialog;
    private Dialog invitePreviewDialog;
    RoomInviteDialog roomInviteDialog;

/**
 * Volatile because resumeAfterReadAloud and the gate checks in startListening read these when
 * posted callbacks run, which can be after the lifecycle has changed.
 */
private volatile boolean foreground;
    private volatile boolean destroyed;

    private boolean requiredUpdatePrepared;
    private boolean restoreManualInput;
    private boolean microphoneRequested;

    private SpeakerEnrollmentRecorder speakerEnrollment;
    private boolean speakerEnrollmentBusy;
    /**
     * Elapsed-realtime start of the current speaker-release wait; 0 means no wait is in progress,
     * and it is reset to 0 once the enrollment reports the release.
     */
    private long speakerReleaseWaitStarted;
    /**
     * holdAwaitingRelease is set when a push-to-talk start finds the previous cloud capture not
     * yet released; both flags are cleared whenever the hold is cancelled or denied.
     */
    private volatile boolean holdRequested;
    private volatile boolean holdAwaitingRelease;
    private volatile boolean manualInputBusy;
    /**
     * Start of the wait for retiredHoldVoiceDraft to release its capture; 0 means no wait is in
     * progress.
     */
    private long holdReleaseWaitStarted;
    private boolean inputDraining;
    private HistoryMeetingController historyMeetings;
    private boolean meetingClosing;
    private boolean accountHistoryShowing;

    volatile RoomSessionClient roomClient;
    /**
     * Picks the start path: HOLD_TO_TALK needs cloudSpeech and uses startPushToTalk, while any
     * other mode uses cloudSpeech.start or falls back to local speech.
     */
    private volatile SubtitleView.CaptureMode captureMode = SubtitleView.CaptureMode.HOLD_TO_TALK;
    private volatile boolean continuousRequested = false;
    private CloudSpeechController cloudSpeech;
    private HoldVoiceDraft holdVoiceDraft;
    /**
     * A previous hold draft that no longer owns input but may still hold the microphone;
     * startListening polls it and clears the field only after captureReleased is true.
     */
    private HoldVoiceDraft retiredHoldVoiceDraft;
    // Closing a room waits here until the old client reports that its microphone capture was released.
    private RoomSessionClient retiringRoomClient;
    private boolean roomCreating;
    /**
     * Start of the retiring-room release wait, with the same 0-means-idle rule as the other wait
     * timestamps.
     */
    private long roomReleaseWaitStarted;
    private Dialog roomSetupDialog;
    private Dialog roomSettingsDialog;
    private Dialog roomHistoryDialog;
    private RoomSessionClient.Room currentRoom;

    private AutoLogUploader logUploader;
    private BenchmarkLink benchmarkLink;
    private CaptionTranslator translator;
    private CloudReadAloud readAloud;
    private OfficialAnnouncements officialAnnouncements;
    private boolean readAloudBusy;
    private UiHealthProbe uiHealthProbe;

    private AccountLocalScope localScope;

    private YandexLoginFlow yandexLogin;
    private WechatLoginFlow wechatLogin;
    private OnboardingFlow onboarding;
    /**
     * Owner recorded from an account-details result whose owner matched the current account; the
     * empty string means nothing is pending.
     */
    private String pendingTrialAccountDetails = "";
    private String pendingInlineAccountAction = "";

    private AppAssistant appAssistant;
    private boolean assistantShowing;
    private AssistantAvatarView assistantAvatar;
    private NativeSocialMap socialMap;
    private String liveShareOwner;
    private MarketCapsuleFeed marketCapsuleFeed;
    private PreviewVoice previewVoice;
    private AppUpdateManager appUpdates;
    private String uiLanguage = "zh";
    private boolean firstUiDrawn;
    private boolean startupInitialized;
    private boolean splitVisiblePaused;
    /**
     * Kept as one Runnable instance so that removeCallbacks in prepareRequiredUpdate cancels
     * exactly the callback posted from onResume or clearRequiredUpdate.
     */
    private final Runnable initializeVisibleServices = this::initializeAfterFirstFrame;

    private boolean legacyRecordingPlayback;

    /**
     * Lock used when captureState is read and updated together, so the connecting transition and
     * the listening check happen as one step.
     */
    private final Object healthStateGate = new Object();
    private volatile String captureState = HEALTH_CAPTURE_IDLE;

    // Translation camera module (product-specific lifecycle and permissions).
    private boolean cameraActive;
    private boolean cameraPermissionRequested;
    private boolean cameraPermissionInFlight;
    private TranslationPhotoCapture conversationPhoto;
    private TranslationMediaClient conversationMedia;
    private PhotoHistoryArchiveSync photoHistoryArchiveSync;
    private PhotoHistoryRestoreSync photoHistoryRestoreSync;
    private boolean photoLibraryAwaiting;
    /**
     * Account namespace recorded when the gallery was opened; a result for request code 43 is used
     * only if the current account namespace still equals it.
     */
    private String photoLibraryOwner = "";
    private Uri pendingPhotoLibraryUri;
    private ConversationHistoryArchiveSync conversationHistoryArchiveSync;
    private ConversationHistoryRestoreSync conversationHistoryRestoreSync;
    private HistoryVisibilitySync historyVisibilitySync;
    private LegacyRecordingHistoryController legacyRecordings;
    private Dialog photoUnplacedDialog;

        /**
         * Retry callbacks are fields so that removeCallbacks before each postDelayed leaves at
         * most one pending retry per wait.
         */
        private final Runnable resumeAfterSpeakerRelease = this::startListening;
    /**
     * Rechecks foreground, destroyed and readAloudBusy when it runs, because read-aloud may finish
     * after the activity has left the foreground or another read-aloud has started.
     */
    private final Runnable resumeAfterReadAloud = () -> {
        if (foreground && !destroyed && !readAloudBusy) startListening();
    };
    private final Runnable resumeAfterRoomRelease = this::startListening;

    /**
     * Teardown runs once per required-update episode, guarded by requiredUpdatePrepared; later
     * calls only forward to the assistant and refresh the controls. Hold and continuous requests
     * are cleared before saveCaptureIntent is called.
     */
    private void prepareRequiredUpdate() {
        if (!requiredUpdateActive() || destroyed) return;
        if (!requiredUpdatePrepared) {
            requiredUpdatePrepared = true;
            closeMarket();
            holdAwaitingRelease = false;
            holdRequested = false;
            continuousRequested = false;
            restoreManualInput = false;
            saveCaptureIntent();
            // Pending resume and startup callbacks are dropped before capture and camera cleanup.
            if (subtitles != null) {
                subtitles.cancelHoldCapture();
                subtitles.removeCallbacks(resumeAfterReadAloud);
                subtitles.removeCallbacks(initializeVisibleServices);
            }
            // Ends any ongoing user input, passing "required_update" as the reason.
            finishUserInput("required_update");
            if (onboarding != null) onboarding.pause();
            if (historyMeetings != null) historyMeetings.setHostActive(false);
            if (readAloud != null) readAloud.cancel();
            readAloudBusy = false;
            clearReadAloudNotice();
            if (previewVoice != null) previewVoice.stop();
            closeDailyGift();
            // Passes false to closeSpeakerFocus during this teardown.
            closeSpeakerFocus(false);
            if (manualDialog != null) manualDialog.dismiss();
            if (photoUnplacedDialog != null) photoUnplacedDialog.dismiss();
            if (invitePreviewDialog != null) invitePreviewDialog.dismiss();
            if (roomInviteDialog != null) roomInviteDialog.dismiss();
            if (roomSettingsDialog != null) roomSettingsDialog.dismiss();
            if (roomHistoryDialog != null) roomHistoryDialog.dismiss();
            if (roomSetupDialog != null) roomSetupDialog.dismiss();
            // Leave the camera as soon as the mandatory-update condition is observed.
            if (cameraActive) closeCamera();
        }
        // Runs on every call, not only the first, so the assistant is told each time the
        // required-update state is seen again.
        if (appAssistant != null) appAssistant.prepareRequiredUpdate();
        updateCaptureControls();
    }

    /**
     * Returns true only when the required update may take over: foreground, first frame drawn, not
     * finishing, no payment in flight, and every capture producer released and idle. It calls
     * prepareRequiredUpdate first, so the teardown happens even when takeover is refused; on
     * success it also dismisses meeting dialogs and hides account history.
     */
    private boolean canRequireAppUpdate() {
        if (!requiredUpdateActive() || destroyed) return false;
        if (!foreground || !firstUiDrawn || isFinishing()) return false;
        prepareRequiredUpdate();
        // A payment in flight keeps the required update from taking over.
        if (appAssistant != null && appAssistant.paymentInFlight()) return false;
        // A required update starts only after the producer has released the capture lifecycle.
        if (inputDraining
                || (cloudSpeech != null && (!cloudSpeech.isCaptureReleased() || cloudSpeech.isInputDraining()))
                || (roomClient != null && !roomClient.isCaptureReleased())
                || (translator != null && translator.hasPendingTranslation())) return false;
        if (historyMeetings != null) historyMeetings.dismissDialogs();
        accountHistoryShowing = false;
        return true;
    }

    /**
     * Resets requiredUpdatePrepared so that the next required update runs the full teardown again;
     * onboarding, deferred startup and meeting hosting resume only when the activity is foreground
     * and not destroyed.
     */
    private void clearRequiredUpdate() {
        requiredUpdatePrepared = false;
        if (appAssistant != null) appAssistant.clearRequiredUpdate();
        if (destroyed || !foreground) return;
        if (onboarding != null) onboarding.start();
        else if (firstUiDrawn && !startupInitialized) subtitles.post(initializeVisibleServices);
        if (historyMeetings != null) historyMeetings.setHostActive(true);
        updateCaptureControls();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Returning true consumes the event, so no view receives touches while
        // blockForRequiredUpdate reports true.
        if (blockForRequiredUpdate()) return true;
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        // The same rule for generic motion events such as pointer and scroll input.
        if (blockForRequiredUpdate()) return true;
        return super.dispatchGenericMotionEvent(event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Foreground state and background feeds are restored before the required-update check, so
        // they run even when the update blocks the rest of resume.
        liveShareOwner = null;
        TrialPushApplication.from(this).permissionRevoked();
        if (socialMap != null) socialMap.refresh();
        splitVisiblePaused = false;
        foreground = true;
        syncInlineNickname();
        if (marketCapsuleFeed != null) marketCapsuleFeed.start();
        if (legacyRecordings != null) legacyRecordings.foreground(true);
        if (appUpdates != null) appUpdates.onResume();
        // While a required update is active, resume stops here: no login handling, sync kicks,
        // deferred startup or capture start.
        if (requiredUpdateActive()) {
            prepareRequiredUpdate();
            hideSystemBars();
            return;
        }
        if (officialAnnouncements != null) officialAnnouncements.setForeground(true);

        if (yandexLogin != null) {
            restorePendingYandex();
            yandexLogin.handleIntent(getIntent());
            yandexLogin.onResume();
        }
        if (wechatLogin != null) wechatLogin.onResume();
        syncAccountActivity();
        refreshAccountUsage(true);
        if (appAssistant != null) {
            appAssistant.refreshAccountProfileIfVisible();
        }

        // Onboarding also returns early, so history syncs, deferred startup and startListening
        // wait until onboarding is gone.
        if (onboarding != null) {
            hideSystemBars();
            onboarding.start();
            return;
        }

        if (historyMeetings != null) {
            historyMeetings.setHostActive(true);
        }
        // Pending photo uploads and the history archive, restore and visibility syncs are
        // restarted on each resume.
        if (conversationMedia != null) {
            conversationMedia.kickPhotoUploads();
        }
        if (historyVisibilitySync != null) {
            historyVisibilitySync.kick(true);
        }
        if (photoHistoryArchiveSync != null) {
            photoHistoryArchiveSync.kick();
        }
        if (photoHistoryRestoreSync != null) {
            photoHistoryRestoreSync.kick();
        }
        if (conversationHistoryRestoreSync != null) {
            conversationHistoryRestoreSync.kick();
        }
        if (conversationHistoryArchiveSync != null) {
            conversationHistoryArchiveSync.kick();
        }
        // Deferred startup runs only once the first frame has been drawn.
        if (firstUiDrawn && !startupInitialized) subtitles.post(initializeVisibleServices);
        // The assistant avatar is only host-active while the camera is closed.
        if (assistantAvatar != null) assistantAvatar.setHostActive(!cameraActive);
        if (subtitles != null) subtitles.setTextAnimationsEnabled(false);
        if (benchmarkLink != null) benchmarkLink.resume();
        hideSystemBars();
        record("app_resume", 0L, "app");
        if (uiHealthProbe != null) {
            uiHealthProbe.start();
        }
        if (logUploader != null) {
            logUploader.start();
        }

        // The manual translation dialog is reopened at most once per saved request, because the
        // flag is cleared before showing it.
        if (restoreManualInput) {
            restoreManualInput = false;
            showManualTranslation();
        }
        // The camera permission is asked for at most once while cameraPermissionRequested stays
        // set; cameraPermissionInFlight blocks startListening until the request code 42 result
        // arrives.
        if (cameraActive
                && !cameraPermissionRequested
                && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            cameraPermissionRequested = true;
            cameraPermissionInFlight = true;
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 42);
        }
        updateCameraActivity();
        consumePhotoLibraryResult();
        // Called last so that every flag set above is already in place when the capture gates are
        // evaluated.
        startListening();
    }

    /**
     * Every exit path ends with updateCaptureControls, so the controls always reflect why capture
     * did or did not start. The checks are ordered: open and retired hold drafts, legacy playback,
     * required update, balance, overlays, room lifecycle, local blockers, speaker release,
     * mode-specific readiness, then permission.
     */
    private void startListening() {
        if (holdVoiceDraft != null) {
            // A new capture waits while a hold voice draft is still open.
            updateCaptureControls();
            return;
        }
        // Example: the first call records T and re-posts every 40 ms; a call at T+5000 or later
        // stops retrying and shows the notice, and capture stays blocked until the draft reports
        // release.
        if (retiredHoldVoiceDraft != null) {
            if (!retiredHoldVoiceDraft.captureReleased()) {
                long pendingNow = SystemClock.elapsedRealtime();
                if (holdReleaseWaitStarted == 0L) holdReleaseWaitStarted = pendingNow;
                if (pendingNow - holdReleaseWaitStarted < 5000L) {
                    subtitles.postDelayed(this::startListening, MICROPHONE_RELEASE_RETRY_MS);
                } else {
                    showPipelineNotice(UserNoticePolicy.speech("麦克风未能安全释放，请重新打开应用", false,
                            "ru".equals(uiLanguage)));
                }
                updateCaptureControls();
                return;
            }
            retiredHoldVoiceDraft = null;
            holdReleaseWaitStarted = 0L;
        }
        if (legacyRecordingPlayback) {
            updateCaptureControls();
            return;
        }
        // Required version gate must precede every capture and permission path.
        if (requiredUpdateActive()) {
            updateCaptureControls();
            return;
        }
        // Because && binds tighter than ||, the balance block applies when in a room, or when
        // neither trial check passes, and only if the balance is blocked.
        if ((currentRoom != null || !usesDirectDpTrial() && !isSonioxTrial()) && AccountRequestHeaders.balanceBlocked()) {
            // A blocked balance keeps capture off.
            updateCaptureControls();
            return;
        }
        if (foreground && !destroyed) {
            syncSplitCaptureProfile();
        }
        if (onboarding != null || assistantShowing || marketBlocksCapture()) {
            updateCaptureControls();
            return;
        }
        if (meetingClosing) {
            updateCaptureControls();
            return;
        }

        if (roomCreating) {
            updateCaptureControls();
            return;
        }

        // Room teardown must release the microphone before anything else captures. The pending
        // retry is removed before reposting so that repeated calls do not stack callbacks; after
        // 3000 ms only the notice is shown.
        if (retiringRoomClient != null && !retiringRoomClient.isCaptureReleased()) {
            long pendingNow = SystemClock.elapsedRealtime();
            if (roomReleaseWaitStarted == 0L) roomReleaseWaitStarted = pendingNow;
            if (pendingNow - roomReleaseWaitStarted < MICROPHONE_RELEASE_TIMEOUT_MS) {
                subtitles.removeCallbacks(resumeAfterRoomRelease);
                subtitles.postDelayed(resumeAfterRoomRelease, MICROPHONE_RELEASE_RETRY_MS);
            } else {
                showPipelineNotice(UserNoticePolicy.speech("房间麦克风仍在释放", false, "ru".equals(uiLanguage)));
            }
            updateCaptureControls();
            return;
        }
        // Reached when no room is retiring or its capture is released, so the wait state is
        // cleared for the next close.
        retiringRoomClient = null;
        roomReleaseWaitStarted = 0L;
        // Room capture goes through startRoomListening and skips the local blockers below.
        if (currentRoom != null) {
            startRoomListening();
            return;
        }
        // Local capture also needs the foreground, no read-aloud, enrollment, manual input, camera
        // text or camera permission dialog in progress, and a capture request.
        if (!foreground || destroyed || readAloudBlocksCapture() || speakerEnrollmentBusy
                || manualInputBusy || cameraTextActive() || cameraPermissionInFlight
                || !captureRequested()) {
            updateCaptureControls();
            return;
        }
        if (speech == null && cloudSpeech == null) {
            updateCaptureControls();
            return;
        }
        // Speaker enrollment may still hold the microphone after it finishes; this uses the same
        // 40 ms polling and 3000 ms limit as the room wait.
        if (speakerEnrollment != null && !speakerEnrollment.isCaptureReleased()) {
            long pendingNow = SystemClock.elapsedRealtime();
            if (speakerReleaseWaitStarted == 0L) speakerReleaseWaitStarted = pendingNow;
            if (pendingNow - speakerReleaseWaitStarted < MICROPHONE_RELEASE_TIMEOUT_MS) {
                subtitles.removeCallbacks(resumeAfterSpeakerRelease);
                subtitles.postDelayed(resumeAfterSpeakerRelease, MICROPHONE_RELEASE_RETRY_MS);
            } else {
                showPipelineNotice(UserNoticePolicy.speech("麦克风仍在释放", false, "ru".equals(uiLanguage)));
            }
            updateCaptureControls();
            return;
        }
        speakerReleaseWaitStarted = 0L;
        // In hold mode only cloudSpeech can capture, so local speech is used only in the other
        // mode.
        if (captureMode == SubtitleView.CaptureMode.HOLD_TO_TALK) {
            if (cloudSpeech == null) {
                updateCaptureControls();
                return;
            }
            if (cloudSpeech.isPushToTalkActive()) {
                updateCaptureControls();
                return;
            }
            if (!cloudSpeech.isCaptureReleased()) {
                // The previous capture has not released the microphone yet.
                holdAwaitingRelease = true;
                updateCaptureControls();
                return;
            }
            // When push-to-talk cannot start, the hold is cancelled outright instead of waiting,
            // and the hold flags are cleared.
            if (!cloudSpeech.canStartPushToTalk()) {
                holdRequested = false;
                holdAwaitingRelease = false;
                subtitles.cancelHoldCapture();
                showPipelineNotice(UserNoticePolicy.speech("正在完成上一句", false, "ru".equals(uiLanguage)));
                updateCaptureControls();
                return;
            }
            holdAwaitingRelease = false;
        } else if (inputDraining || cloudSpeech != null && cloudSpeech.isInputDraining()) {
            updateCaptureControls();
            return;
        }
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            setInputHistoryOwner();
            // The transition is done under healthStateGate so the check and the write are not
            // split by another thread.
            synchronized (healthStateGate) {
                if (!HEALTH_CAPTURE_LISTENING.equals(captureState)) captureState = HEALTH_CAPTURE_CONNECTING;
            }
            if (cloudSpeech != null) {
                if (captureMode == SubtitleView.CaptureMode.HOLD_TO_TALK) cloudSpeech.startPushToTalk();
                else cloudSpeech.start();
            } else {
                speech.start();
            }
        } else if (!microphoneRequested) {
            holdRequested = false;
            holdAwaitingRelease = false;
            subtitles.cancelHoldCapture();
            microphoneRequested = true;
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 41);
        } else {
            holdRequested = false;
            holdAwaitingRelease = false;
            subtitles.cancelHoldCapture();
            showMicrophonePermissionNotice();
        }
        updateCaptureControls();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (socialMap != null) socialMap.permissionsResult(requestCode, grantResults);
        if (conversationPhoto != null && conversationPhoto.permission(requestCode, grantResults)) return;
        if (requestCode == 4407) {
            // An empty grantResults array, as when the request is cancelled, counts as denied.
            if (previewVoice != null) previewVoice.permissionResult(grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED);
            return;
        }
        if (requestCode == 42) {
            // Clearing the in-flight flag lets startListening proceed whatever the outcome; a
            // denial still refreshes camera activity so that gallery translation stays usable.
            cameraPermissionInFlight = false;
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                updateCameraActivity();
                startListening();
            } else {
                // Gallery capture remains available even when live camera preview is denied.
                updateCameraActivity();
                AppNotice.show(this, ui(
                        "相机未开启，仍可上传相册图片翻译",
                        "Камера недоступна. Можно выбрать фото из галереи."));
            }
            return;
        }
        if (requestCode == 41) {
            // A grant re-enters startListening from the top, so every gate is checked again.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startListening();
            } else {
                showMicrophonePermissionNotice();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Login result: any failure (not OK, no data, no URI, or a URI the flow rejects) cancels
        // the login flow.
        if (requestCode == 5737) {
            if (yandexLogin != null) {
                restorePendingYandex();
                if (resultCode != RESULT_OK || data == null || data.getData() == null
                        || !yandexLogin.handleIntent(new Intent(Intent.ACTION_VIEW, data.getData()))) {
                    yandexLogin.cancel();
                }
            }
            return;
        }
        if (requestCode == 6413) {
            if (resultCode == RESULT_OK && data != null) {
                String forgeOwner = data.getStringExtra("social.account-details.owner");
                // Ignore callbacks that belong to an older account owner.
                String action = data.getStringExtra("social.account-details.action");
                // Results for another account owner are dropped. When the activity is not
                // foreground, the stored owner is used later by openPendingTrialAccountDetails
                // from onPostResume.
                if (NativeSocialMap.currentOwner(this).equals(forgeOwner)) {
                    pendingTrialAccountDetails = forgeOwner;
                    // A missing action is stored as the empty string.
                    pendingInlineAccountAction = action == null ? "" : action;
                    if (foreground && sceneRoot != null) sceneRoot.post(this::openPendingTrialAccountDetails);
                }
            }
            return;
        }
        if (requestCode == 5736) {
            // A result that is not OK is passed on as null data.
            handleOnboardingAvatar(resultCode == RESULT_OK ? data : null);
            return;
        }
        if (requestCode == 43) {
            // photoLibraryAwaiting is cleared whatever the outcome, so only one result per gallery
            // launch is accepted, and only while the camera is still open for the same account.
            boolean currentGallery = !destroyed && cameraActive && photoLibraryAwaiting && localScope != null
                    && localScope.namespace("account").equals(photoLibraryOwner);
            photoLibraryAwaiting = false;
            if (currentGallery && resultCode == RESULT_OK && data != null && data.getData() != null) {
                pendingPhotoLibraryUri = data.getData();
                consumePhotoLibraryResult();
            }
            return;
        }
        // Codes not handled above go to conversationPhoto, and the attachment handler gets them
        // only if conversationPhoto does not consume them.
        if (conversationPhoto != null && conversationPhoto.result(requestCode, resultCode)) return;
        if (appAssistant != null) appAssistant.handleAttachmentResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPostResume() {
        // Runs after onResume has finished, so pending account details open once resume state is
        // restored; the intent action is cleared so a later resume does not open the login again.
        super.onPostResume();
        openPendingTrialAccountDetails();
        if ("com.shop.fasttranslate.OPEN_OFFICIAL_SOCIAL_LOGIN".equals(getIntent().getAction())) {
            getIntent().setAction(null);
            openOfficialSocialLogin();
        }
    }

    // Opens the account profile in the assistant when the activity is in a usable foreground state.
    void openOfficialSocialLogin() {
        // Because of short-circuit evaluation, blockForRequiredUpdate is only evaluated after the
        // other state checks pass.
        if (destroyed || !foreground || isFinishing() || onboarding != null
                || appAssistant == null || blockForRequiredUpdate()) return;
        appAssistant.openAccountProfile();
    }

}
