/*
 * Places a social panel between the subtitle header and footer and runs read-aloud for
 * hold-to-talk results. layoutSocialCenter runs on every pre-draw pass and after state changes. It
 * reads the shared flags and the subtitle geometry, creates the map and result views on first
 * need, and switches which one is visible. Read-aloud moves from pendingHoldSpeech through
 * readHoldTranslation, which posts to the subtitle view's thread and then calls startReadAloud.
 * stopHoldReadAloud clears both the pending and the playing request. The auto-read switch is saved
 * in the "subtitle-appearance" preferences.
 */
package com.shop.fasttranslate;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

public final class MainActivity extends Activity {
    private volatile boolean holdRequested = false;
    private volatile SubtitleView.CaptureMode captureMode = SubtitleView.CaptureMode.HOLD_TO_TALK;
    private volatile boolean continuousRequested = false;
    private String uiLanguage = "zh";

    private boolean assistantShowing;
    private boolean accountHistoryShowing;
    private boolean holdAutoReadEnabled;
    private long lastHoldResultEntry;
    private long pendingHoldResultEntry;
    private CloudReadAloud readAloud;
    private boolean readAloudBusy;
    private HoldVoiceDraft holdVoiceDraft;
    private HoldReadAloud playingHoldSpeech;
    private HoldReadAloud pendingHoldSpeech;

    private AppAssistant appAssistant;
    private boolean cameraActive;
    private RoomSessionClient.Room currentRoom;
    private boolean roomCreating;
    private volatile boolean destroyed;
    private volatile boolean foreground;
    private boolean facingTutorialActive;
    private boolean inputDraining;
    private volatile boolean manualInputBusy;
    private OnboardingFlow onboarding;
    private SubtitleView subtitles;

    /**
     * A read-aloud request for one subtitle entry; translatedAt is set only when its translation
     * arrives and speech is started.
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

    private FrameLayout socialCenter;
    private NativeSocialMap socialMap;
    private SocialHoldResult socialResult;
    private long socialResultEntry;
    private int announcementUnread;

    private final Runnable accountUsagePoll = () -> refreshAccountUsage(true);
    private long nextEntry = 1;
    private String activeOriginal = "";
    private String activeLanguage = "zh";
    private final UserNoticePolicy.Gate pipelineNoticeGate = new UserNoticePolicy.Gate(900L);
    /**
     * Returning true lets the frame draw; running layout before each frame keeps the panel's
     * margins in step with the subtitle geometry.
     */
    private final ViewTreeObserver.OnPreDrawListener socialLayoutPass = () -> {
        layoutSocialCenter();
        return true;
    };
    private String lastSheetWindowGeometry = "";

    private void layoutSocialCenter() {
        if (socialCenter == null || destroyed || !foreground) {
            return;
        }
        // The manual-input flag blocks the scene only while the panel is not already on screen, so
        // a panel that is showing stays up during manual input.
        boolean scene = onboarding == null && !facingTutorialActive && currentRoom == null
                && !(manualInputBusy && !socialCenter.isShown()) && !continuousRequested
                && !requiredUpdateActive() && subtitles.getVisibility() == View.VISIBLE;
        // A press counts as in progress while the button is held, while social input is pending,
        // or while hold-to-talk input is still draining after release.
        boolean pressedScene = scene && (holdRequested || subtitles.isHoldingCapture()
                || subtitles.socialInputPending()
                || (captureMode == SubtitleView.CaptureMode.HOLD_TO_TALK && inputDraining));
        subtitles.setSocialHoldBackdrop(scene && pressedScene && !cameraActive
                && !assistantShowing && !accountHistoryShowing, lastHoldResultEntry);
        int top = subtitles.socialCenterTop();
        int footerBottom = subtitles.getFooterReservedHeight();
        // The camera overrides a press, so the home pane stays up while the camera is active.
        boolean homePane = scene && (!pressedScene || cameraActive);
        subtitles.setSocialHomePane(homePane);
        // The panel needs space between the header and the footer: with height 1200, top 400 and
        // footer 300, 1200 > 700 passes, but a height of 700 fails.
        boolean usable = homePane
                && subtitles.getHeight() > top + footerBottom;
        if (!usable) {
            if (socialCenter.getVisibility() == View.VISIBLE) {
                socialCenter.setVisibility(View.GONE);
            }
            // The avatar is repositioned on both paths, so it follows the panel whether the panel
            // is shown or hidden.
            layoutAssistantAvatar();
            return;
        }
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) socialCenter.getLayoutParams();
        // setLayoutParams requests a new layout, so calling it on every pre-draw pass would cause
        // relayout every frame; it is reassigned only when a margin changes.
        if (params.topMargin != top || params.bottomMargin != footerBottom) {
            params.topMargin = top;
            params.bottomMargin = footerBottom;
            socialCenter.setLayoutParams(params);
        }
        if (socialMap == null) {
            socialMap = new NativeSocialMap(this, () -> {
                if (appAssistant != null) appAssistant.open();
            }, () -> {
                if (appAssistant != null) appAssistant.openTestMenu();
            });
            socialCenter.addView(socialMap, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            // The map may be created after the unread count was set, so the count is copied in
            // here.
            socialMap.setAnnouncementUnread(announcementUnread);
        }
        if (socialResultEntry != 0 && socialResult == null) {
            socialResult = new SocialHoldResult(this, this::closeSocialResult,
                    this::toggleHoldReadAloud);
            socialCenter.addView(socialResult, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
        // If the subtitles can no longer bind the entry, the entry is cleared so the map shows
        // again.
        boolean showResult = socialResultEntry != 0
                && subtitles.bindSocialResult(socialResultEntry, socialResult);
        if (!showResult) {
            socialResultEntry = 0;
        }
        socialMap.setVisibility(showResult ? View.GONE : View.VISIBLE);
        if (socialResult != null) {
            socialResult.setVisibility(showResult ? View.VISIBLE : View.GONE);
            // The sound switch is shown only on the result whose speech is still pending.
            socialResult.setSoundSwitch(showResult && socialResultEntry == pendingHoldResultEntry,
                    holdAutoReadEnabled, "ru".equals(uiLanguage));
        }
        if (socialCenter.getVisibility() != View.VISIBLE) {
            socialCenter.setVisibility(View.VISIBLE);
        }
        layoutAssistantAvatar();
    }

    private void closeSocialResult() {
        // Speech stops first, so audio never outlives the result it belongs to.
        stopHoldReadAloud();
        socialResultEntry = 0;
        layoutSocialCenter();
    }

    private void toggleHoldReadAloud() {
        holdAutoReadEnabled = !holdAutoReadEnabled;
        SharedPreferences prefs = getSharedPreferences("subtitle-appearance", MODE_PRIVATE);
        prefs.edit().putBoolean("hold-auto-read", holdAutoReadEnabled).apply();
        // Turning auto-read off also silences any speech that is pending or playing.
        if (!holdAutoReadEnabled) stopHoldReadAloud();
        layoutSocialCenter();
    }

    private void stopHoldReadAloud() {
        pendingHoldSpeech = null;
        // The pending request is always dropped; readAloud is cancelled only if something is
        // playing.
        if (playingHoldSpeech == null) return;
        playingHoldSpeech = null;
        if (readAloud != null) readAloud.cancel();
    }

    private void readHoldTranslation(long entryId, String text, long translatedAt) {
        HoldReadAloud request = pendingHoldSpeech;
        // Only a translation for the pending request's entry goes on; results for other entries
        // are ignored.
        if (request == null || request.id != entryId) return;
        subtitles.post(() -> {
            // Dropped if a newer request replaced this one before the post ran
            if (pendingHoldSpeech != request) return;
            // The request is consumed even when a condition below fails, so each translation is
            // read at most once.
            pendingHoldSpeech = null;
            // Conditions are checked again when the post runs, because focus, capture and room
            // state may have changed since the translation arrived.
            if (holdAutoReadEnabled && socialResultEntry == entryId && !destroyed && foreground
                    && hasWindowFocus() && !holdRequested && holdVoiceDraft == null
                    && !inputDraining && !readAloudBusy && !originalPlaybackGateActive()
                    && !cameraActive && !manualInputBusy && !continuousRequested
                    && currentRoom == null && text != null && !text.trim().isEmpty()) {
                request.translatedAt = translatedAt;
                startReadAloud(text, request.language, false, false, request);
            }
        });
    }

    private void openSocialScreen(String language) {
        // Opening is refused during onboarding, camera use, manual input or a room; otherwise hold
        // speech stops before the screen opens.
        if (!foreground || destroyed || onboarding != null || cameraActive
                || manualInputBusy || currentRoom != null) {
            return;
        }
        stopHoldReadAloud();
        NativeSocialMap.open(this, language);
    }

}
