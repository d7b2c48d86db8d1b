/*
 * Runs the translation screen: it starts cloud activation, handles meeting recording, runs a
 * face-to-face tutorial, saves UI state and logs timing for voice trials. Ending a meeting is a
 * two-step process: requestMeetingMode seals the boundary, then finishMeetingBoundary re-posts
 * itself on the subtitle view every 80 ms until input stops draining or 8 s pass, and
 * finishMeetingBoundaryNow hands off to the history controller. The tutorial saves the facing
 * settings before changing them and restores them when it ends, and onSaveInstanceState saves
 * those earlier values too. reactivateCloud closes and nulls every client, then calls
 * activateCloud, which rebuilds the pipelines once a config arrives.
 */
package com.shop.fasttranslate;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.SystemClock;
import android.widget.EditText;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class MainActivity extends Activity {
    /**
     * When false, finishVoiceTrialTiming still drops the entry's timing and clears its last
     * target, but adds no line to voiceTrialCompleted.
     */
    private boolean voiceTrialTimingEnabled;

    private long activeEntry;
    private boolean assistantTranslationBusy;
    private boolean cameraActive;
    private CloudSpeechController cloudSpeech;
    private RoomSessionClient.Room currentRoom;
    private volatile boolean destroyed;
    private volatile boolean foreground;
    private HistoryMeetingController historyMeetings;
    private boolean inputDraining;
    private AccountLocalScope localScope;
    private Dialog manualDialog;
    private EditText manualInput;
    private long meetingCloseStarted;
    private boolean meetingClosing;
    private boolean meetingEndDispatched;
    private OnboardingFlow onboarding;
    private boolean onboardingPreview;
    private boolean photoLibraryAwaiting;
    private CloudReadAloud readAloud;
    private boolean readAloudBusy;
    private String relayBaseUrl;
    private CloudEndpointConfig relayConfig;
    private boolean roomCreating;
    private SubtitleView.CaptureMode roomPreviousCaptureMode;
    private boolean roomPreviousContinuous;
    private boolean roomPreviousFacing;
    private SubtitleView subtitles;
    private CaptionTranslator translator;
    private VisionTranslationClient visionTranslator;
    private String uiLanguage = "zh";
    /**
     * Kept as one instance so removeCallbacks can cancel a pending poll before a new one is
     * posted, which leaves at most one queued on the subtitle view.
     */
    private final Runnable finishMeetingWhenDrained = this::finishMeetingBoundary;
    private ScreenPresentationPolicy.Presentation selectedPresentation =
            ScreenPresentationPolicy.Presentation.PORTRAIT_FACING;
    private String photoLibraryOwner = "";
    private int voiceTrialRoute = 10;
    private volatile SubtitleView.CaptureMode captureMode =
            SubtitleView.CaptureMode.HOLD_TO_TALK;
    private volatile boolean continuousRequested = false;
    private String manualDraft = "";
    /**
     * Keyed by entry id in insertion order; reactivateCloud empties it along with the other
     * per-entry state.
     */
    private final LinkedHashMap<Long, DirectEntry> directEntries = new LinkedHashMap<>();
    /**
     * Posted on the subtitle view; it restarts listening only if the activity is still in the
     * foreground, not destroyed and no longer reading aloud, and reactivateCloud removes it before
     * closing clients.
     */
    private final Runnable resumeAfterReadAloud = () -> {
        if (foreground && !destroyed && !readAloudBusy) {
            startListening();
        }
    };
    private final Map<Long, Long> translationStarted = new HashMap<>();
    private String activeOriginal = "";

    private PhotoIntroClient photoIntroClient;
    private volatile boolean holdRequested;
    private volatile boolean holdAwaitingRelease;
    private volatile CloudSpeechController playbackInput;
    private String trialAccountReturnOwner = "";

    private SocialAccountState socialAccount;

    private boolean activationBusy;

    volatile RoomSessionClient roomClient;

    /**
     * Timing for one recognized entry; -1 means not measured yet, and the fields are written as
     * they are into the CSV line built by finishVoiceTrialTiming.
     */
    private static final class VoiceTrialTiming {
        final long firstRecognitionAt;
        final int route;
        long firstAsrMs = -1L;
        long firstReplyMs = -1L;
        long firstVisibleMs = -1L;
        long lastVisibleAt = -1L;
        long recognitionFinalAt = -1L;
        long maxQueueMs = -1L;
        long maxFirstTokenMs = -1L;
        long maxGrowingGapMs = -1L;
        long finalAfterRecognitionMs = -1L;
        int draftRewrites;
        int finalRewrites;
        int sourceLength;
        String lastTarget = "";

        VoiceTrialTiming(long firstRecognitionAt, int route) {
            this.firstRecognitionAt = firstRecognitionAt;
            this.route = route;
        }
    }

    private final Map<Long, VoiceTrialTiming>
            voiceTrialFirstRecognition = new LinkedHashMap<>();
    /**
     * Holds the finished timing lines in order, at most 120, and drops the oldest first.
     */
    private final ArrayDeque<String> voiceTrialCompleted = new ArrayDeque<>();

    /**
     * Removes the entry before doing anything else, so each entry reports at most once; an unknown
     * or already finished entry returns at once.
     */
    private void finishVoiceTrialTiming(long entry, String outcome) {
        VoiceTrialTiming timing =
                voiceTrialFirstRecognition.remove(entry);
        if (timing == null) return;
        timing.lastTarget = "";
        if (!voiceTrialTimingEnabled) return;
        // Route 11 takes priority over every trial check; otherwise the first matching condition
        // sets the label, and "legacy" is the fallback. For example, voiceTrialRoute 6 with every
        // trial predicate false gives "optimized_chase".
        String route = timing.route == 11
                ? "qwen_enhanced_continuous_trial"
                : isQwenEnhancedTrial() ? "qwen_enhanced"
                : isRussianColloquialTrial() ? "ru_colloquial"
                : isUltimateTrial() ? "ultimate_qwen_dp"
                : isLecsyncTrial() ? "lecsync"
                : voiceTrialRoute == 6
                ? "optimized_chase"
                : voiceTrialRoute == 4
                ? "adaptive_chase"
                : isSonioxReviewTrial() ? "soniox_review"
                : isSonioxTrial() ? "soniox"
                : voiceTrialRoute == 2
                ? "personal_direct"
                : voiceTrialRoute == 1
                ? "qwen_asr_direct"
                : "legacy";
        // The line is route and outcome followed by nine numbers, each ending in a comma, so every
        // line ends with a trailing comma.
        voiceTrialCompleted.addLast(route + ","
                + outcome + ","
                + timing.firstAsrMs + ","
                + timing.firstReplyMs + ","
                + timing.firstVisibleMs + ","
                + timing.maxQueueMs + ","
                + timing.maxFirstTokenMs + ","
                + timing.maxGrowingGapMs + ","
                + timing.finalAfterRecognitionMs + ","
                + timing.draftRewrites + ","
                + timing.finalRewrites + ",");
        while (voiceTrialCompleted.size() > 120) {
            voiceTrialCompleted.removeFirst();
        }
    }

    /**
     * Returns silently while destroyed, during onboarding or while an activation is already
     * running; it only shows a notice if a config is already loaded or the relay base URL is still
     * unknown.
     */
    private void connectTrialService() {
        if (destroyed || onboarding != null || activationBusy) return;
        if (relayConfig != null) {
            AppNotice.show(this, ui("服务已连接", "Сервис подключён"));
            return;
        }
        if (relayBaseUrl == null) {
            AppNotice.show(this,
                    ui("服务准备中，请稍候",
                            "Сервис готовится. Подождите."));
            return;
        }
        activateCloud();
    }

    /**
     * When no meeting is recording this starts one through toggleMeeting; otherwise it starts the
     * two-step close below, and repeated taps while closing only show a notice.
     */
    private void requestMeetingMode() {
        if (blockForRequiredUpdate()) return;
        if (destroyed || !foreground) return;
        if (historyMeetings == null) {
            AppNotice.show(this, ui("AI对话记录正在准备，请稍候",
                    "Итоги разговора загружаются."));
            return;
        }
        if (meetingClosing) {
            AppNotice.show(this, ui("正在收齐最后一句，请稍候",
                    "Сохраняем последнюю фразу. Подождите немного."));
            return;
        }
        if (!historyMeetings.isRecording()) {
            historyMeetings.toggleMeeting();
            return;
        }
        // A meeting change already in progress makes the request a no-op, so the boundary is not
        // sealed twice.
        if (historyMeetings.isChangingMeeting()) return;
        // The order matters: the boundary is sealed first, then the closing flags and start time
        // are set for the 8 s grace period, the hold capture is cancelled and input is finished,
        // and only then does the first drain poll run.
        historyMeetings.sealBoundary();
        meetingClosing = true;
        meetingEndDispatched = false;
        meetingCloseStarted =
                android.os.SystemClock.elapsedRealtime();
        holdRequested = false;
        holdAwaitingRelease = false;
        subtitles.cancelHoldCapture();
        finishUserInput("meeting_ended");
        finishMeetingBoundary();
    }

    // Re-polls while input is still draining, up to a grace period, then closes the meeting.
    private void finishMeetingBoundary() {
        if (!meetingClosing || meetingEndDispatched) return;
        boolean draining;
        // In a room, only the room client decides whether input is draining; otherwise it drains
        // while the local flag is set, cloud speech reports draining, or an active entry still has
        // original text.
        if (currentRoom != null && roomClient != null) {
            draining = roomClient.isInputDraining();
        } else {
            draining = inputDraining
                    || cloudSpeech != null
                    && cloudSpeech.isInputDraining()
                    || activeEntry != 0L && !activeOriginal.isEmpty();
        }
        // Waits only while in the foreground and not destroyed. For example, a close started at
        // 1000 ms that is still draining at 8900 ms gives 7900 < 8000, so it polls again in 80 ms;
        // at 9001 ms it closes even though input is still draining.
        if (foreground && !destroyed && draining
                && android.os.SystemClock.elapsedRealtime()
                - meetingCloseStarted < 8_000L) {
            subtitles.removeCallbacks(finishMeetingWhenDrained);
            subtitles.postDelayed(finishMeetingWhenDrained, 80L);
            return;
        }
        finishMeetingBoundaryNow();
    }

    /**
     * Setting meetingEndDispatched first stops a late queued poll from dispatching twice; both
     * flags are cleared only in the finishMeeting callback, which then refreshes the controls and
     * resumes listening if in the foreground.
     */
    private void finishMeetingBoundaryNow() {
        if (!meetingClosing || meetingEndDispatched) return;
        meetingEndDispatched = true;
        if (subtitles != null) {
            subtitles.removeCallbacks(finishMeetingWhenDrained);
        }
        if (historyMeetings == null) {
            meetingClosing = false;
            return;
        }
        historyMeetings.finishMeeting(() -> {
            meetingClosing = false;
            meetingEndDispatched = false;
            if (!destroyed) {
                updateCaptureControls();
                if (foreground) startListening();
            }
        });
    }

    /**
     * Facing mode maps to the portrait facing presentation and otherwise to landscape translation,
     * and the policy picks the orientation; the same orientation is never requested twice.
     */
    private void applyFacingOrientation(boolean facing) {
        ScreenPresentationPolicy.Presentation presentation = facing
                ? ScreenPresentationPolicy.Presentation.PORTRAIT_FACING
                : ScreenPresentationPolicy.Presentation.LANDSCAPE_TRANSLATION;
        int orientation = ScreenPresentationPolicy.orientation(
                presentation,
                false) == ScreenPresentationPolicy.Orientation.PORTRAIT
                ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        if (getRequestedOrientation() != orientation) {
            setRequestedOrientation(orientation);
        }
    }

    /**
     * Snapshot of the facing settings and requested orientation from before the tutorial, used
     * when it ends and when state is saved while it runs.
     */
    private boolean facingTutorialActive;
    private boolean tutorialOriginalFacing;
    private float tutorialOriginalSplit;
    private boolean tutorialOriginalSwapped;
    private boolean tutorialOriginalDragSeen;
    private int tutorialOriginalOrientation;

    /**
     * The active flag stops a second start from overwriting the snapshot with the tutorial's own
     * values; after saving, it forces facing mode, an even 0.5 split and a drag hint marked as
     * seen.
     */
    private void beginFacingTutorial() {
        if (blockForRequiredUpdate() || destroyed || facingTutorialActive
                || subtitles == null) {
            return;
        }
        facingTutorialActive = true;
        tutorialOriginalFacing = subtitles.isFacingMode();
        tutorialOriginalSplit = subtitles.getFacingSplitFraction();
        tutorialOriginalSwapped = subtitles.isFacingLanguagesSwapped();
        tutorialOriginalDragSeen = subtitles.isFacingDragHintSeen();
        tutorialOriginalOrientation = getRequestedOrientation();
        subtitles.setFacingDragHintSeen(true);
        subtitles.setFacingMode(true);
        subtitles.setFacingSplitFraction(0.5f);
        applyFacingOrientation(true);
        hideSystemBars();
        subtitles.requestApplyInsets();
    }

    /**
     * Restores the saved values whether or not the activity is ending, but changes orientation,
     * system bars and insets only while it is still alive.
     */
    private void endFacingTutorial() {
        if (!facingTutorialActive || subtitles == null) return;
        facingTutorialActive = false;
        subtitles.setFacingSplitFraction(tutorialOriginalSplit);
        subtitles.setFacingLanguagesSwapped(tutorialOriginalSwapped);
        subtitles.setFacingMode(tutorialOriginalFacing);
        subtitles.setFacingDragHintSeen(tutorialOriginalDragSeen);
        if (!destroyed && !isFinishing()) {
            if (getRequestedOrientation() != tutorialOriginalOrientation) {
                setRequestedOrientation(tutorialOriginalOrientation);
            }
            hideSystemBars();
            subtitles.requestApplyInsets();
        }
    }

    /**
     * While a room exists or is being created it saves the pre-room facing mode and capture
     * settings, and during the tutorial it saves the snapshot, so a restore never keeps those
     * temporary states. Camera mode is always saved as "text" and direct translation as false.
     */
    @Override
    protected void onSaveInstanceState(Bundle state) {
        // localScope is read without a null check, so it must be set before the first save.
        state.putString("account-scope",
                localScope.namespace("account"));
        state.putString("trial-account-return",
                trialAccountReturnOwner);
        state.putBoolean("photo-library-awaiting",
                photoLibraryAwaiting);
        state.putString("photo-library-owner",
                photoLibraryOwner);
        state.putBoolean("onboarding-preview", onboardingPreview);
        state.putString("screen-presentation-v1",
                ScreenPresentationPolicy.serializedValue(
                        selectedPresentation));
        if (subtitles != null) {
            boolean faceToFace;
            if (currentRoom != null || roomCreating) {
                faceToFace = roomPreviousFacing;
            } else if (facingTutorialActive) {
                faceToFace = tutorialOriginalFacing;
            } else {
                faceToFace = subtitles.isFacingMode();
            }
            state.putBoolean("face-to-face", faceToFace);
        }
        state.putBoolean("camera-active", cameraActive);
        state.putString("camera-mode", "text");
        if (subtitles != null) {
            state.putFloat("facing-split-fraction",
                    facingTutorialActive
                            ? tutorialOriginalSplit
                            : subtitles.getFacingSplitFraction());
            state.putBoolean("facing-languages-swapped",
                    facingTutorialActive
                            ? tutorialOriginalSwapped
                            : subtitles.isFacingLanguagesSwapped());
            state.putBoolean("facing-drag-hint-seen",
                    facingTutorialActive
                            ? tutorialOriginalDragSeen
                            : subtitles.isFacingDragHintSeen());
        }
        state.putBoolean("direct-translation", false);
        SubtitleView.CaptureMode saved = currentRoom != null || roomCreating
                ? roomPreviousCaptureMode : captureMode;
        boolean continuous = currentRoom != null || roomCreating
                ? roomPreviousContinuous : continuousRequested;
        // HOLD_TO_TALK is saved as "hold" and every other mode as "continuous".
        state.putString("capture-mode",
                saved == SubtitleView.CaptureMode.HOLD_TO_TALK
                        ? "hold" : "continuous");
        state.putBoolean("continuous-requested", continuous);
        // The open dialog's live text takes priority over the stored draft.
        state.putString("manual-text-draft",
                manualInput == null ? manualDraft
                        : manualInput.getText().toString());
        state.putBoolean("manual-input-open",
                manualDialog != null && manualDialog.isShowing());
        super.onSaveInstanceState(state);
    }

    /**
     * activationBusy prevents overlapping loads and is cleared on both ready and cancel; a config
     * that arrives after the activity is gone is dropped.
     */
    private void activateCloud() {
        if (blockForRequiredUpdate() || activationBusy || relayBaseUrl == null) {
            return;
        }
        activationBusy = true;
        CloudTrialActivation.load(this, relayBaseUrl, uiLanguage,
                new CloudTrialActivation.Listener() {
                    @Override public void onReady(CloudEndpointConfig config) {
                        activationBusy = false;
                        if (destroyed || isFinishing()) return;
                        initializePipelines(config);
                        startListening();
                    }
                    @Override public void onCancel() { activationBusy = false; }
                });
    }

    /**
     * With a social account signed in, this only leaves that session. Otherwise it ends the room,
     * pending speaker state and read-aloud notice even if the activity is finishing, then closes
     * and nulls every client and clears the entry state, the stored relay token and the assistant
     * config before activating again.
     */
    private void reactivateCloud() {
        if (blockForRequiredUpdate()) return;
        if (socialAccount != null) {
            leaveAccountSession(false);
            return;
        }
        cancelSocialLogin();
        finishRoomSession("authorization_changed");
        invalidateSpeakerPending();
        playbackInput = null;
        clearReadAloudNotice();
        if (destroyed || isFinishing() || relayBaseUrl == null) return;
        cancelCameraTranslation("reauthorizing");
        subtitles.removeCallbacks(resumeAfterReadAloud);
        holdRequested = false;
        holdAwaitingRelease = false;
        inputDraining = false;
        subtitles.cancelHoldCapture();
        readAloudBusy = false;
        if (readAloud != null) { readAloud.close(); readAloud = null; }
        if (cloudSpeech != null) {
            cloudSpeech.close();
            cloudSpeech = null;
        }
        if (translator != null) { translator.close(); translator = null; }
        closeSonioxReview();
        closeUltimateReview();
        if (visionTranslator != null) {
            visionTranslator.close();
            visionTranslator = null;
        }
        if (photoIntroClient != null) {
            photoIntroClient.close();
            photoIntroClient = null;
        }
        activeEntry = 0L;
        activeOriginal = "";
        translationStarted.clear();
        assistantTranslationBusy = false;
        directEntries.clear();
        SecretStore.forRelayToken(this).clear();
        setAssistantCloudConfig(null);
        activateCloud();
    }

}
