/*
 * Runs a live speech-captioning screen with assistant, account, social-link and meeting helpers.
 * Most of the code shown decides what keeps running when the window loses focus. onPause first
 * stops background feeds and login flows. It then tries three retain checks in order (live share,
 * attachment window in multi-window, split-screen continuous capture), and the first that returns
 * true ends onPause with capture still running. Otherwise pauseVisibleServices tears down the
 * captioning session, and onStop always calls it, so any retained capture ends once the window is
 * hidden. onDestroy closes every helper and logs the session close last.
 */
package com.shop.fasttranslate;

import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import java.util.LinkedHashSet;
import java.util.Set;

public final class MainActivity extends Activity {
    private SubtitleView subtitles;
    private LocalSpeechController speech;
    private CloudSpeechController cloudSpeech;
    private CaptionTranslator translator;
    private Dialog invitePreviewDialog;
    private Dialog manualDialog;
    private Dialog roomSetupDialog;
    private MarketDialog marketDialog;
    private MarketCapsuleFeed marketCapsuleFeed;
    private AppUpdateManager appUpdates;
    /**
     * Volatile so reads from other threads see the latest value. pauseVisibleServices clears
     * foreground, and onDestroy sets destroyed, which is never reset afterwards.
     */
    private volatile boolean manualInputBusy;
    private volatile boolean foreground;
    private volatile boolean destroyed;
    private volatile boolean holdRequested;
    private volatile boolean holdAwaitingRelease;
    private boolean inputDraining;
    private CloudReadAloud readAloud;
    private boolean readAloudBusy;
    private BenchmarkLink benchmarkLink;
    private UiHealthProbe uiHealthProbe;
    private AutoLogUploader logUploader;
    private VisionTranslationClient visionTranslator;
    private PhotoIntroClient photoIntroClient;
    private CameraSceneView cameraScene;
    private FrameLayout sceneRoot;
    private AssistantAvatarView assistantAvatar;
    private AppAssistant appAssistant;
    private AssistantChatClient authorizedAssistantChat;
    private AssistantChatClient publicAssistantChat;
    private AssistantAttachmentClient assistantAttachmentClient;
    private NativeSocialMap socialMap;
    private SocialLoginClient smsLogin;
    private SocialLoginClient socialDiscovery;
    private YandexLoginFlow yandexLogin;
    private WechatLoginFlow wechatLogin;
    private SocialAccountState socialAccount;
    private AccountEventSync accountEventSync;
    private AccountUsageClient accountUsageClient;
    private AccountPortalClient invitePortalClient;
    private OfficialAnnouncements officialAnnouncements;
    private OnboardingFlow onboarding;
    private TrialAvatarCrop onboardingAvatarCrop;
    private PreviewVoice previewVoice;
    /**
     * The empty string, not null, means nothing is pending, so these fields are tested with
     * isEmpty; a request is the owner in pendingTrialAccountDetails plus an optional action in
     * pendingInlineAccountAction.
     */
    private String pendingTrialAccountDetails = "";
    private String pendingInlineAccountAction = "";
    private String trialAccountReturnOwner = "";
    /**
     * Null means no live share is open; otherwise it holds the owner at the moment the share
     * opened, so retainLiveShareCapture stops retaining capture if the current owner changes.
     */
    private String liveShareOwner;
    private boolean cameraActive;
    private boolean assistantShowing;
    private boolean assistantTranslationBusy;
    private long assistantNoticeUntil;
    private boolean splitVisiblePaused;
    private boolean meetingClosing;
    private boolean meetingEndDispatched;
    /**
     * These Runnables are kept as single instances because removeCallbacks matches the exact
     * object that was posted; a fresh lambda at cancel time would match nothing.
     */
    private final Runnable finishMeetingWhenDrained = this::finishMeetingBoundary;
    private SpeakerEnrollmentRecorder speakerEnrollment;
    private volatile ConversationSpeakerGate speakerGate;
    private HistoryMeetingController historyMeetings;
    private SessionAudioArchive historyAudioArchive;
    private LegacyRecordingHistoryController legacyRecordings;
    private TranslationMediaPanel conversationMediaPanel;
    private TranslationPhotoCapture conversationPhoto;
    private RoomSessionClient.Room currentRoom;
    volatile RoomSessionClient roomClient;
    private final Runnable initializeVisibleServices = this::initializeAfterFirstFrame;
    private ViewTreeObserver.OnDrawListener startupDrawListener;
    private final Runnable restoreAssistantState = this::updateAssistantState;
    /**
     * Posted work can run after the window is backgrounded or destroyed, so it bails out first;
     * otherwise it recomputes the busy flag from the translator's pending state.
     */
    private final Runnable refreshAssistantTranslationState = () -> {
        if (destroyed || !foreground) {
            return;
        }
        assistantTranslationBusy = translator != null && translator.hasPendingTranslation();
        updateAssistantState();
    };
    /**
     * Continuous capture counts for the retain checks only when both the mode is CONTINUOUS and
     * continuousRequested is true; hold-to-talk is the starting mode.
     */
    private volatile SubtitleView.CaptureMode captureMode = SubtitleView.CaptureMode.HOLD_TO_TALK;
    private volatile boolean continuousRequested = false;
    /**
     * Guards writes to captureState, such as the "paused" write in pauseVisibleServices.
     */
    private final Object healthStateGate = new Object();
    private volatile String captureState = "idle";
    private String readAloudState = "idle";
    /**
     * Restarts listening only while still in the foreground and with no read-aloud in progress, so
     * a late post after a pause does nothing.
     */
    private final Runnable resumeAfterReadAloud = () -> {
        if (foreground && !destroyed && !readAloudBusy) {
            startListening();
        }
    };
    private String diagnosticSession;
    private ConversationLog conversationLog;
    private ConversationContextPanel conversationContext;
    /**
     * sessionGate guards pendingRecognition; the LinkedHashSet drops duplicate ids and keeps
     * arrival order, so cancellation records are written in the order recognitions started. An
     * activeEntry of 0 means no caption is active.
     */
    private final Object sessionGate = new Object();
    private long activeEntry;
    private final Set<Long> pendingRecognition = new LinkedHashSet<>();
    private final Runnable finishRechargeRotation = this::showPortraitRecharge;
    private String activeOriginal = "";
    /**
     * Lays out the social center before each draw and returns true so the draw goes ahead;
     * onDestroy detaches it.
     */
    private final ViewTreeObserver.OnPreDrawListener socialLayoutPass = () -> {
        layoutSocialCenter();
        return true;
    };

    /**
     * Consumes a pending account request once. Example: owner "A", action "yandex", current owner
     * "A" clears both fields, stores "A" as the return owner and starts the link; if yandexLogin
     * is then not active, the profile reopens at once.
     */
    private void openPendingTrialAccountDetails() {
        if (pendingTrialAccountDetails.isEmpty()) {
            return;
        }
        String owner = pendingTrialAccountDetails;
        String action = pendingInlineAccountAction;
        // Cleared before any check, so a request that fails the checks is dropped rather than kept
        // for a later attempt.
        pendingTrialAccountDetails = "";
        pendingInlineAccountAction = "";
        // The login action skips the foreground, destroyed and onboarding checks below; it only
        // needs the owner to still match.
        if ("login".equals(action) && owner.equals(NativeSocialMap.currentOwner(this))) {
            openOfficialSocialLogin();
            return;
        }
        if (destroyed || !foreground || isFinishing() || onboarding != null || socialAccount == null
                || !owner.equals(NativeSocialMap.currentOwner(this))) {
            return;
        }
        // Nothing opens while blockForRequiredUpdate() returns true, and an unknown action string
        // is ignored.
        if (appAssistant != null && !blockForRequiredUpdate()) {
            if (action.isEmpty()) {
                appAssistant.openAccountProfile();
            } else if ("sms-bind".equals(action) || "sms-verify".equals(action)) {
                trialAccountReturnOwner = owner;
                startSmsLink("sms-verify".equals(action));
                // When the SMS link started onboarding, the return to the profile is left for
                // later; otherwise it happens right away.
                if (onboarding == null) {
                    returnToTrialProfile();
                }
            } else if ("yandex".equals(action)) {
                trialAccountReturnOwner = owner;
                startSocialLink("yandex", false);
                if (yandexLogin == null || !yandexLogin.isActive()) {
                    returnToTrialProfile();
                }
            }
        }
    }

    /**
     * One-shot: the owner is cleared first, and true is returned whenever a return was pending,
     * even if the screen checks then stop the profile from opening.
     */
    private boolean returnToTrialProfile() {
        if (trialAccountReturnOwner.isEmpty()) {
            return false;
        }
        String owner = trialAccountReturnOwner;
        trialAccountReturnOwner = "";
        if (!destroyed && foreground && !isFinishing() && onboarding == null && socialAccount != null
                && owner.equals(NativeSocialMap.currentOwner(this)) && !blockForRequiredUpdate()) {
            openSocialScreen("profile");
        }
        return true;
    }

    /**
     * Gathers window, power and keyguard state, and leaves the decision to
     * SplitScreenCapturePolicy.retainOnPause. isInMultiWindowMode exists only from API level N, so
     * older devices always report no split screen, and a missing KeyguardManager counts as
     * unlocked.
     */
    private boolean retainVisibleSplitCapture() {
        boolean splitScreen = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInMultiWindowMode();
        PowerManager power = (PowerManager) getSystemService(Context.POWER_SERVICE);
        KeyguardManager keyguard = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        return SplitScreenCapturePolicy.retainOnPause(
                splitScreen,
                power != null && power.isInteractive(),
                keyguard != null && keyguard.isKeyguardLocked(),
                foreground && !destroyed && !isFinishing() && onboarding == null
                        && !assistantShowing && !cameraActive && !manualInputBusy && currentRoom == null,
                captureMode == SubtitleView.CaptureMode.CONTINUOUS && continuousRequested
        );
    }

    /**
     * True only while the assistant shows an attachment result in multi-window mode, with the
     * screen interactive and unlocked. Unlike the split check, a missing KeyguardManager returns
     * false here.
     */
    private boolean retainVisibleAttachment() {
        if (appAssistant == null || !appAssistant.showingAttachmentResult()
                || Build.VERSION.SDK_INT < Build.VERSION_CODES.N || !isInMultiWindowMode()
                || !foreground || destroyed || isFinishing()) {
            return false;
        }
        PowerManager power = (PowerManager) getSystemService(Context.POWER_SERVICE);
        KeyguardManager keyguard = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        return power != null && power.isInteractive() && keyguard != null && !keyguard.isKeyguardLocked();
    }

    /**
     * Opens at most one live share at a time: a null watch URL, an open share or non-continuous
     * capture returns silently.
     */
    private void shareCaptionLive(String sessionId) {
        String watchUrl = TrialLiveLink.watchUrl(sessionId);
        if (watchUrl == null || !foreground || destroyed || isFinishing() || liveShareOwner != null
                || !continuousRequested || captureMode != SubtitleView.CaptureMode.CONTINUOUS
                || !conversationContext.liveShareActive()) {
            return;
        }
        // The owner is stored before opening, so a share that starts at once already counts as
        // open.
        liveShareOwner = NativeSocialMap.currentOwner(this);
        try {
            NativeSocialMap.openLiveShare(this, watchUrl);
        } catch (ActivityNotFoundException e) {
            liveShareOwner = null;
            AppNotice.show(this,
                    ui("\u6682\u65f6\u65e0\u6cd5\u6253\u5f00\u5206\u4eab",
                    "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043e\u0442\u043a\u0440\u044b\u0442\u044c \u043e\u043a\u043d\u043e \u043e\u0442\u043f\u0440\u0430\u0432\u043a\u0438"));
        }
    }

    /**
     * Keeps capture through onPause only for the owner who opened the share, while continuous
     * capture is still requested and the screen is on and unlocked.
     */
    private boolean retainLiveShareCapture() {
        if (liveShareOwner == null || !liveShareOwner.equals(NativeSocialMap.currentOwner(this)) || destroyed
                || isFinishing() || !foreground || !continuousRequested
                || captureMode != SubtitleView.CaptureMode.CONTINUOUS || !conversationContext.liveShareActive()) {
            return false;
        }
        PowerManager power = (PowerManager) getSystemService(Context.POWER_SERVICE);
        KeyguardManager keyguard = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        return power != null && power.isInteractive() && keyguard != null && !keyguard.isKeyguardLocked();
    }

    /**
     * Tells cloudSpeech whether the window is in multi-window mode; onMultiWindowModeChanged and
     * the split-retain path in onPause both resync it.
     */
    private void syncSplitCaptureProfile() {
        if (cloudSpeech != null) {
            cloudSpeech.setExternalPlaybackListening(
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInMultiWindowMode()
            );
        }
    }

    @Override
    public void onMultiWindowModeChanged(boolean inMultiWindowMode) {
        super.onMultiWindowModeChanged(inMultiWindowMode);
        hideSystemBars();
        syncSplitCaptureProfile();
        // A split-retained onPause returned before pausing, so leaving split mode runs the
        // deferred pause now.
        if (!inMultiWindowMode && splitVisiblePaused) {
            pauseVisibleServices();
        }
        record("app_multi_window", 0, "app", "reason", inMultiWindowMode ? "entered" : "exited");
    }

    /**
     * The steps before the retain checks run on every pause. The order of the checks decides which
     * reason wins, and every path calls super.onPause, as Android requires.
     */
    @Override
    protected void onPause() {
        if (officialAnnouncements != null) {
            officialAnnouncements.setForeground(false);
        }
        if (socialMap != null) {
            socialMap.pauseLocation();
        }
        if (marketCapsuleFeed != null) {
            marketCapsuleFeed.stop();
        }
        cancelRealtimeHistoryReview();
        if (marketDialog != null) {
            marketDialog.pause();
        }
        if (appUpdates != null) {
            appUpdates.onPause();
        }
        if (yandexLogin != null) {
            yandexLogin.onPause();
        }
        if (wechatLogin != null) {
            wechatLogin.onPause();
        }
        closeDailyGift();
        stopAccountUsagePolling();
        // Capture keeps running for the live share; nothing is recorded on this path.
        if (retainLiveShareCapture()) {
            super.onPause();
            return;
        }
        if (retainVisibleAttachment()) {
            record("app_visible_pause", 0, "app", "reason", "attachment_window_visible");
            super.onPause();
            return;
        }
        if (retainVisibleSplitCapture()) {
            // The feed was stopped above; it restarts so it keeps updating while the window stays
            // visible in split mode.
            if (marketCapsuleFeed != null) {
                marketCapsuleFeed.start();
            }
            // Marks the pause as deferred, so onMultiWindowModeChanged or onStop later completes
            // it.
            splitVisiblePaused = true;
            syncSplitCaptureProfile();
            record("app_visible_pause", 0, "app", "reason", "split_screen_visible");
            super.onPause();
            return;
        }
        pauseVisibleServices();
        super.onPause();
    }

    /**
     * Clearing the owner ends any live-share retention; the pause that onPause may have skipped
     * always runs here.
     */
    @Override
    protected void onStop() {
        liveShareOwner = null;
        pauseVisibleServices();
        stopAssistantVoiceForHiddenWindow();
        super.onStop();
    }

    /**
     * The assistant is left running while it waits for an attachment result, so that result is not
     * lost.
     */
    private void stopAssistantVoiceForHiddenWindow() {
        if (previewVoice != null) {
            previewVoice.stop();
        }
        if (appAssistant != null && !appAssistant.awaitingAttachmentResult()) {
            appAssistant.pause();
        }
    }

    /**
     * The part before the foreground check runs on every call. The rest runs once per foreground
     * period, because it clears foreground, so the calls from onPause, onStop and
     * onMultiWindowModeChanged do not tear down twice.
     */
    private void pauseVisibleServices() {
        stopHoldReadAloud();
        if (marketCapsuleFeed != null) {
            marketCapsuleFeed.stop();
        }
        if (legacyRecordings != null) {
            legacyRecordings.foreground(false);
        }
        if (historyAudioArchive != null) {
            historyAudioArchive.endClip();
        }
        if (conversationMediaPanel != null) {
            conversationMediaPanel.close();
            conversationMediaPanel = null;
        }
        if (conversationContext != null) {
            conversationContext.stopLive();
            conversationContext.hide();
        }
        stopAccountUsagePolling();
        splitVisiblePaused = false;
        clearReadAloudNotice();
        if (!foreground) {
            return;
        }
        if (roomClient != null) {
            // Inside a room, continuous capture is dropped and the host is marked inactive;
            // outside a room, continuousRequested survives the pause.
            continuousRequested = false;
            roomClient.setHostActive(false);
        }
        if (subtitles != null) {
            subtitles.pauseFacingDragHint();
        }
        closeSpeakerFocus(true);
        // Cleared before the speech engines and posted work are stopped, so Runnables that check
        // foreground do nothing from here on.
        foreground = false;
        stopLongSessionTracking();
        syncAccountActivity();
        if (onboarding != null) {
            onboarding.pause();
        }
        if (appAssistant != null && !previewVoice.awaitingPermission() && !appAssistant.awaitingAttachmentResult()) {
            appAssistant.pause();
        }
        if (historyMeetings != null) {
            historyMeetings.setHostActive(false);
        }
        // A meeting end still waiting for its drained callback is finished now instead of being
        // left pending.
        if (meetingClosing && !meetingEndDispatched) {
            finishMeetingBoundaryNow();
        }
        assistantTranslationBusy = false;
        assistantNoticeUntil = 0;
        if (assistantAvatar != null) {
            assistantAvatar.setHostActive(false);
            assistantAvatar.removeCallbacks(restoreAssistantState);
        }
        if (subtitles != null) {
            subtitles.removeCallbacks(refreshAssistantTranslationState);
        }
        cancelCameraTranslation("left_foreground");
        updateCameraActivity();
        holdRequested = false;
        holdAwaitingRelease = false;
        inputDraining = false;
        if (subtitles != null) {
            subtitles.cancelHoldCapture();
        }
        synchronized (healthStateGate) {
            captureState = "paused";
        }
        if (uiHealthProbe != null) {
            uiHealthProbe.stop();
        }
        if (subtitles != null) {
            subtitles.setTextAnimationsEnabled(false);
        }
        subtitles.removeCallbacks(resumeAfterReadAloud);
        if (readAloud != null) {
            readAloud.cancel();
        }
        readAloudBusy = false;
        readAloudState = "idle";
        if (benchmarkLink != null) {
            benchmarkLink.pause();
        }
        if (speech != null) {
            speech.stop();
        }
        if (cloudSpeech != null) {
            cloudSpeech.stop();
        }
        // While a photo result is pending, unfinished captions go to history first instead of
        // being lost. Ids take the form "c_<number>", so substring(2) turns "c_42" into 42.
        boolean photoWorkPaused = conversationPhoto != null
                && conversationPhoto.awaitingResult();
        if (photoWorkPaused) {
            for (ConversationContextEntry entry : subtitles.conversationSnapshot(false)) {
                if (!entry.complete) {
                    try {
                        preservePhotoCaption(Long.parseLong(entry.id.substring(2)));
                    } catch (Exception ignored) {
                        // A malformed id never stops the pause path.
                    }
                }
            }
        }
        interruptDirectEntries("left_foreground");
        if (translator != null) {
            translator.resetContext();
        }
        // The active caption is dropped from the translator before it is retired, so its result
        // cannot arrive for a discarded entry.
        if (activeEntry != 0 && translator != null && !activeOriginal.isEmpty()) {
            translator.discard(activeEntry);
            retireActiveCaptionForPause(photoWorkPaused);
        }
        // Each pending recognition is logged as cancelled, then the set is emptied under the same
        // lock that guards it.
        synchronized (sessionGate) {
            for (long entry : pendingRecognition) {
                record("asr_cancelled", entry, "app", "reason", "left_foreground", "discarded", true);
            }
            pendingRecognition.clear();
        }
        record("app_pause", 0, "app");
        updateCaptureControls();
        // Periodic upload stops, but one sync is requested so the pause records above are sent.
        if (logUploader != null) {
            logUploader.pausePeriodic();
            logUploader.requestSync();
        }
    }

    /**
     * Closes every helper roughly in dependency order and sets most fields to null, so a callback
     * that arrives later sees null instead of a closed object.
     */
    @Override
    protected void onDestroy() {
        if (onboardingAvatarCrop != null) {
            onboardingAvatarCrop.close();
            onboardingAvatarCrop = null;
        }
        // Listeners are removed only through a live ViewTreeObserver, because a dead observer
        // throws on removal.
        if (sceneRoot != null && sceneRoot.getViewTreeObserver().isAlive()) {
            sceneRoot.getViewTreeObserver().removeOnPreDrawListener(socialLayoutPass);
        }
        if (socialMap != null) {
            socialMap.dispose();
        }
        stopLongSessionTracking();
        closeMarketCapsule();
        cancelRealtimeHistoryReview();
        closeMarket();
        if (invitePortalClient != null) {
            invitePortalClient.close();
            invitePortalClient = null;
        }
        if (appUpdates != null) {
            appUpdates.close();
            appUpdates = null;
        }
        closeDailyGift();
        destroyed = true;
        if (officialAnnouncements != null) {
            officialAnnouncements.close();
            officialAnnouncements = null;
        }
        closeConversationMedia();
        if (yandexLogin != null) {
            // The login in progress is cancelled only when the activity is really finishing, not
            // when it is destroyed for another reason such as recreation.
            if (isFinishing()) {
                yandexLogin.cancel();
            }
            yandexLogin.close();
            yandexLogin = null;
        }
        if (wechatLogin != null) {
            wechatLogin.close();
            wechatLogin = null;
        }
        if (socialDiscovery != null) {
            socialDiscovery.close();
            socialDiscovery = null;
        }
        cancelSmsRequest();
        cancelDeletionRequest();
        if (smsLogin != null) {
            smsLogin.close();
            smsLogin = null;
        }
        closeOnboardingAccount();
        if (sceneRoot != null) {
            sceneRoot.removeCallbacks(finishRechargeRotation);
        }
        AccountRequestHeaders.release(this);
        if (accountEventSync != null) {
            accountEventSync.close();
            accountEventSync = null;
        }
        stopAccountUsagePolling();
        if (accountUsageClient != null) {
            accountUsageClient.close();
            accountUsageClient = null;
        }
        clearReadAloudNotice();
        if (onboarding != null) {
            onboarding.close();
            onboarding = null;
        }
        if (conversationContext != null) {
            conversationContext.close();
            conversationContext = null;
        }
        if (appAssistant != null) {
            appAssistant.close();
            appAssistant = null;
        }
        if (authorizedAssistantChat != null) {
            authorizedAssistantChat.close();
        }
        if (publicAssistantChat != null) {
            publicAssistantChat.close();
        }
        if (assistantAttachmentClient != null) {
            assistantAttachmentClient.close();
        }
        if (previewVoice != null) {
            previewVoice.close();
            previewVoice = null;
        }
        if (subtitles != null) {
            subtitles.removeCallbacks(finishMeetingWhenDrained);
        }
        // Finishes a meeting end that was still waiting, after the drained callback above was
        // removed and so can no longer run it.
        if (meetingClosing && !meetingEndDispatched) {
            finishMeetingBoundaryNow();
        }
        if (historyMeetings != null) {
            historyMeetings.close();
            historyMeetings = null;
        }
        if (subtitles != null) {
            subtitles.removeCallbacks(initializeVisibleServices);
            if (startupDrawListener != null && subtitles.getViewTreeObserver().isAlive()) {
                subtitles.getViewTreeObserver().removeOnDrawListener(startupDrawListener);
            }
        }
        startupDrawListener = null;
        if (assistantAvatar != null) {
            assistantAvatar.setHostActive(false);
            assistantAvatar.removeCallbacks(restoreAssistantState);
        }
        if (subtitles != null) {
            subtitles.removeCallbacks(refreshAssistantTranslationState);
        }
        if (roomSetupDialog != null) {
            roomSetupDialog.dismiss();
        }
        if (invitePreviewDialog != null) {
            invitePreviewDialog.dismiss();
        }
        // The room session ends here with the reason "activity_destroyed", before the speaker gate
        // and enrollment recorder are closed.
        finishRoomSession("activity_destroyed");
        closeSpeakerFocus(true);
        if (speakerGate != null) {
            speakerGate.close();
            speakerGate = null;
        }
        if (speakerEnrollment != null) {
            speakerEnrollment.close();
            speakerEnrollment = null;
        }
        invalidatePhotoIntro("activity_destroyed");
        if (visionTranslator != null) {
            visionTranslator.close();
            visionTranslator = null;
        }
        if (photoIntroClient != null) {
            photoIntroClient.close();
            photoIntroClient = null;
        }
        if (cameraScene != null) {
            cameraScene.close();
        }
        if (manualDialog != null) {
            manualDialog.dismiss();
        }
        if (uiHealthProbe != null) {
            uiHealthProbe.close();
            uiHealthProbe = null;
        }
        if (subtitles != null) {
            subtitles.removeCallbacks(resumeAfterReadAloud);
        }
        if (readAloud != null) {
            readAloud.close();
        }
        if (benchmarkLink != null) {
            benchmarkLink.close();
        }
        if (speech != null) {
            speech.close();
        }
        if (cloudSpeech != null) {
            cloudSpeech.close();
        }
        if (translator != null) {
            translator.close();
        }
        closeSonioxReview();
        closeUltimateReview();
        // "app_close" is recorded before the session closes so it lands in that session, and a
        // sync is then requested to upload it.
        if (conversationLog != null) {
            record("app_close", 0, "app");
            conversationLog.closeSession(diagnosticSession);
            if (logUploader != null) {
                logUploader.requestSync();
            }
        }
        super.onDestroy();
    }

    /**
     * Does nothing when no caption is active; afterwards activeEntry is 0 and activeOriginal is
     * empty.
     */
    private void retireActiveCaptionForPause(boolean photoWorkPaused) {
        if (activeEntry == 0) {
            return;
        }
        if (photoWorkPaused) {
            // A photo result is still pending: mark the entry interrupted instead of discarding it.
            subtitles.interruptEntry(activeEntry);
            record("asr_interrupted", activeEntry, "app", "reason", "photo_attachment",
                    "complete", false, "discarded", false);
        } else {
            // Without pending photo work, the caption is removed and logged as cancelled and
            // discarded.
            subtitles.discardEntry(activeEntry);
            record("asr_cancelled", activeEntry, "app", "reason", "left_foreground", "discarded", true);
        }
        activeEntry = 0;
        activeOriginal = "";
    }

    /**
     * Copies one unfinished caption into meeting history, matched by the id "c_" plus the entry
     * (entry 42 matches "c_42"). Only captions whose source language is "zh" or "ru" are copied,
     * the last argument is false, and the search stops at the first match.
     */
    private void preservePhotoCaption(long entry) {
        if (historyMeetings == null || subtitles == null) {
            return;
        }
        for (ConversationContextEntry caption : subtitles.conversationSnapshot(false)) {
            if (("c_" + entry).equals(caption.id) && !caption.complete
                    && ("zh".equals(caption.sourceLanguage)
                    || "ru".equals(caption.sourceLanguage))) {
                historyMeetings.source(entry, caption.sourceLanguage,
                        caption.original, caption.translation, caption.participant, caption.at, false);
                return;
            }
        }
    }

}
