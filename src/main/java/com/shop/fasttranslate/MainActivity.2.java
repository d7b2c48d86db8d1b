/*
 * Builds the app's single screen: onCreate restores account scope, interface language, screen
 * presentation and capture choices from preferences and saved state, then stacks the subtitle
 * view, social center, assistant avatar, camera sheet and (when needed) onboarding in one
 * FrameLayout. The child views get listener lambdas and host objects that call back into activity
 * methods, so the activity's fields are the state these views share. Saved instance state is
 * dropped when it was written under a different account scope, so restored drafts, camera flags
 * and photo-library state never cross accounts. The remaining initialization runs only after the
 * first frame is drawn, through a one-shot draw listener that posts initializeAfterFirstFrame.
 */
package com.shop.fasttranslate;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * The volatile fields (destroyed, foreground, useDirectTranslation, captureMode, speakerGate) get
 * the Java guarantee that a write on one thread is visible to reads on another; the other fields
 * have no such guarantee.
 */
public final class MainActivity extends Activity {
    /**
     * destroyed and foreground are checked by listeners such as the language toggle and camera
     * issue handler, so they show no notice once the activity is gone or in the background.
     */
    private volatile boolean destroyed;
    private volatile boolean foreground;
    private AppUpdateManager appUpdates;
    /**
     * Set by the first draw callback and never reset here, so later draw callbacks return at once
     * and startup runs only once.
     */
    private boolean firstUiDrawn;
    private ViewTreeObserver.OnDrawListener startupDrawListener;
    /**
     * Kept in a field so the same Runnable instance is posted to the subtitle view's message
     * queue.
     */
    private final Runnable initializeVisibleServices = this::initializeAfterFirstFrame;
    private SubtitleView subtitles;
    private FrameLayout sceneRoot;
    private ConversationContextPanel conversationContext;
    private int announcementUnread;
    private volatile boolean useDirectTranslation;
    /**
     * Starts as HOLD_TO_TALK and may be replaced in onCreate by restoreCaptureChoices.
     */
    private volatile SubtitleView.CaptureMode captureMode = SubtitleView.CaptureMode.HOLD_TO_TALK;
    private volatile ConversationSpeakerGate speakerGate;
    private CameraSceneView cameraScene;
    private SocialCameraSheet cameraSheet;
    private PreviewVoice previewVoice;
    private AppAssistant appAssistant;
    private AssistantChatClient publicAssistantChat;
    private AssistantAvatarView assistantAvatar;
    private FrameLayout socialCenter;
    private NativeSocialMap socialMap;
    private CloudSpeechController cloudSpeech;
    private MarketCapsuleFeed marketCapsuleFeed;
    private HistoryMeetingController historyMeetings;
    /**
     * While a room is set, the facing toggle only rotates the screen and does not save a
     * presentation choice.
     */
    private RoomSessionClient.Room currentRoom;
    private OnboardingFlow onboarding;
    private boolean onboardingPreview;
    private boolean cameraActive;
    /**
     * Starts as TEXT, and onCreate sets it back to TEXT even when a camera state is restored.
     */
    private CameraSceneView.Mode cameraMode = CameraSceneView.Mode.TEXT;
    private final PhotoIntroPolicy photoIntroPolicy = new PhotoIntroPolicy();
    private OfficialAnnouncements officialAnnouncements;
    private boolean photoLibraryAwaiting;
    /**
     * Restored from saved state together with photoLibraryAwaiting, and only when that state
     * passed the account scope check.
     */
    private String photoLibraryOwner = "";
    private ScreenPresentationPolicy.Presentation selectedPresentation = ScreenPresentationPolicy.Presentation.PORTRAIT_FACING;
    private boolean facingTutorialActive;
    /**
     * Holds "zh" or "ru": onCreate takes the account's language, or "ru" from preferences, and any
     * other stored preference value gives "zh".
     */
    private String uiLanguage = "zh";
    private String profileName = "";
    private AccountLocalScope localScope;
    private DeviceAccountIdentity deviceAccountIdentity;
    private String trialAccountReturnOwner = "";
    private String photoFallbackTarget = "zh";
    private String manualDraft = "";
    private boolean restoreManualInput;
    private boolean accountHistoryShowing;
    private SocialAccountState socialAccount;
    private SocialLoginClient socialDiscovery;
    private SocialLoginClient smsLogin;
    private YandexLoginFlow yandexLogin;
    private WechatLoginFlow wechatLogin;
    private boolean invalidRelayBaseUrl;
    private String relayBaseUrl;
    private boolean holdAutoReadEnabled;
    private HoldTranslationTiming lastHoldTiming;
    private VoiceTrialTiming latestVoiceTrialTiming;
    private boolean voiceTrialTimingEnabled;
    /**
     * Route numbers go to the assistant's timing text; route 11 is labelled as the speed test
     * there and any other value as the default route.
     */
    private int voiceTrialRoute = 10;
    /**
     * Each entry is one CSV row; the export joins them with newlines under a fixed header, and an
     * empty deque gives an empty export.
     */
    private final ArrayDeque<String> voiceTrialCompleted = new ArrayDeque<>();
    /**
     * Random for each activity instance; it serves as the context panel's session id and as the
     * context scope while no history group is set.
     */
    private final String diagnosticRunId = UUID.randomUUID().toString();
    /**
     * Empty means no history group, so contextScope falls back to diagnosticRunId.
     */
    private String currentHistoryGroup = "";
    /**
     * Runs before every draw of sceneRoot so the social center is laid out each frame; returning
     * true lets the draw go ahead.
     */
    private final ViewTreeObserver.OnPreDrawListener socialLayoutPass =
        () -> {
            layoutSocialCenter();
            return true;
        };

    // Timing figures collected for one phrase of a voice trial; -1 marks a value not yet measured.
    private static final class VoiceTrialTiming {
        /**
         * Both rewrite counters start at zero and hold counts rather than times.
         */
        int draftRewrites;
        int finalRewrites;
        int sourceLength;
        /**
         * Each -1 means "not measured yet"; the timing strings pass these values as they are to
         * timingMs.
         */
        long firstAsrMs = -1L;
        long firstReplyMs = -1L;
        long firstVisibleMs = -1L;
        long lastVisibleAt = -1L;
        long recognitionFinalAt = -1L;
        long maxQueueMs = -1L;
        long maxFirstTokenMs = -1L;
        long maxGrowingGapMs = -1L;
        long finalAfterRecognitionMs = -1L;
        String lastTarget = "";
        /**
         * The recognition start time and route are fixed at construction, so one instance
         * describes one phrase on one route.
         */
        final long firstRecognitionAt;
        final int route;

        VoiceTrialTiming(long firstRecognitionAt, int route) {
            this.firstRecognitionAt = firstRecognitionAt;
            this.route = route;
        }
    }

    /**
     * Setup order matters: identity and login flows first, then account and scope, which decide
     * whether saved state is kept, then preferences, views and listeners, the assistant,
     * onboarding, setContentView, the update manager, inset handling and the deferred startup.
     */
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        deviceAccountIdentity = new DeviceAccountIdentity(getApplicationContext());
        yandexLogin = new YandexLoginFlow(this, socialListener("yandex"));
        wechatLogin = new WechatLoginFlow(this, socialListener("wechat"));
        socialDiscovery = new SocialLoginClient();
        smsLogin = new SocialLoginClient();
        AppNotice.init(this);
        SharedPreferences preferences = getSharedPreferences("wan-onboarding-profile", Activity.MODE_PRIVATE);
        try {
            // Any exception while loading clears the social session store and leaves socialAccount
            // null, so the device is then treated as legacy or signed out.
            socialAccount = SocialAccountState.load(this);
        } catch (Exception error) {
            SecretStore.forSocialSession(this).clear();
        }
        // With an account, ready means its name is non-empty; without one it falls back to the
        // "ready" flag in the onboarding preferences. For example, no account and ready=true gives
        // the legacy scope.
        boolean legacyReady = socialAccount == null
            ? preferences.getBoolean("ready", false)
            : !socialAccount.name.isEmpty();
        // Map owner is the account id, "legacy-device" for a ready device without an account, or
        // "" when signed out.
        NativeSocialMap.setOwner(this, socialAccount != null
            ? socialAccount.id
            : legacyReady ? "legacy-device" : "");
        // Three scopes: signed in (with the stored verified legacy account id, "" if none), legacy
        // for a ready device with no account, and signed out otherwise.
        localScope = socialAccount != null
            ? AccountLocalScope.signedIn(socialAccount.id,
                preferences.getString("verified-legacy-account", ""))
            : legacyReady ? AccountLocalScope.legacy() : AccountLocalScope.signedOut();
        // Saved state that belongs to another account scope is not restored.
        if (state != null && !localScope.namespace("account").equals(
            state.getString("account-scope")
        )) state = null;
        // Reached only when the saved state's account-scope string matched this scope's "account"
        // namespace.
        if (state != null) {
            trialAccountReturnOwner = state.getString("trial-account-return", "");
        }
        // Photo-library wait state is restored only together with its owner, both from state that
        // passed the scope check.
        if (state != null) {
            photoLibraryAwaiting = state.getBoolean("photo-library-awaiting", false);
            photoLibraryOwner = state.getString("photo-library-owner", "");
        }
        // Preview mode survives recreation only on a ready device whose saved state flagged it; a
        // fresh start with no state always clears it.
        onboardingPreview = legacyReady && state != null
            && state.getBoolean("onboarding-preview", false);
        // When not ready, onboarding is shown over the subtitles.
        boolean ready = legacyReady && !onboardingPreview;
        // An account's language wins; otherwise only a stored "ru" selects Russian.
        uiLanguage = socialAccount != null ? socialAccount.language
            : "ru".equals(preferences.getString("language", "")) ? "ru" : "zh";
        NativeSocialMap.setUiLanguage(this, uiLanguage);
        profileName = socialAccount != null ? socialAccount.name
            : preferences.getString("display-name", "");
        // The photo translation fallback target starts as the interface language.
        photoFallbackTarget = uiLanguage;
        holdAutoReadEnabled = getSharedPreferences("subtitle-appearance", MODE_PRIVATE).getBoolean("hold-auto-read", false);
        // The intro is muted when the photo-auto-intro preference is false; it defaults to true,
        // so by default it is not muted.
        photoIntroPolicy.setMuted(!getSharedPreferences("subtitle-appearance", MODE_PRIVATE).getBoolean("photo-auto-intro", true));
        // Read with a null default so restore can tell "never saved" from a saved value.
        String savedPresentation = getSharedPreferences("subtitle-appearance", MODE_PRIVATE)
            .getString("screen-presentation-v1", null);
        // A value in saved state wins over the stored preference; the older face-to-face boolean
        // is also passed to restore.
        selectedPresentation = ScreenPresentationPolicy.restore(
            state != null ? state.getString("screen-presentation-v1", savedPresentation) : savedPresentation,
            getSharedPreferences("subtitle-appearance", MODE_PRIVATE).getBoolean("face-to-face", false)
        );
        // True when the chosen presentation is a facing mode; it drives the initial orientation
        // and the subtitle view's facing layout.
        boolean facingReady = ScreenPresentationPolicy.facingMode(selectedPresentation);
        // Writes the resolved presentation back in both the serialized form and the older boolean,
        // so the two preference keys always agree after startup.
        getSharedPreferences("subtitle-appearance", MODE_PRIVATE).edit()
            .putString("screen-presentation-v1", ScreenPresentationPolicy.serializedValue(selectedPresentation))
            .putBoolean("face-to-face", facingReady)
            .apply();
        // Receives state after the scope check, so choices saved under another account are not
        // restored.
        restoreCaptureChoices(state);
        // Direct translation is turned off on every start and the stored preference is overwritten
        // with false, whatever was saved before.
        useDirectTranslation = false;
        getSharedPreferences("subtitle-appearance", MODE_PRIVATE)
            .edit()
            .putBoolean("direct-translation", false)
            .apply();
        // Manual draft, open input and camera flags come only from scope-checked saved state; cold
        // starts keep the field defaults.
        if (state != null) {
            manualDraft = state.getString("manual-text-draft", "");
            restoreManualInput = state.getBoolean("manual-input-open", false);
            cameraActive = state.getBoolean("camera-active", false);
            cameraMode = CameraSceneView.Mode.TEXT;
        }
        // While onboarding is shown, the camera and manual input are not reopened even if saved
        // state said so.
        if (!ready) {
            cameraActive = false;
            restoreManualInput = false;
        }
        // Passes true while onboarding is showing, so onboarding always starts in the facing
        // orientation.
        applyFacingOrientation(!ready || facingReady);
        // Volume keys control the media stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        // Keeps the display on while the window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        hideSystemBars();

        // Created before the other views because the context panel, camera sheet, assistant and
        // inset handler all refer to it.
        subtitles = new SubtitleView(this);
        AppNotice.attachHeader(this, subtitles);
        // The panel pulls its data through this host, so its language, scope and snapshots always
        // reflect current activity fields and subtitle content.
        conversationContext = new ConversationContextPanel(this, new ConversationContextPanel.Host() {
            @Override public String language() { return uiLanguage; }
            @Override public String sessionId() { return diagnosticRunId; }
            @Override public String contextScope() {
                return currentHistoryGroup.isEmpty() ? diagnosticRunId : currentHistoryGroup;
            }
            @Override public boolean allowPaidAction() {
                return MainActivity.this.allowPaidAction();
            }
            @Override public List<ConversationContextEntry> snapshot(boolean includeEarlier) {
                return currentHistorySnapshot(includeEarlier);
            }
            @Override public List<ConversationContextEntry> snapshotByIds(Set<String> ids) {
                // Filters the current snapshot by id: ids not present are dropped and the result
                // keeps snapshot order.
                ArrayList<ConversationContextEntry> selected = new ArrayList<>();
                for (ConversationContextEntry entry : subtitles.conversationSnapshot(false)) {
                    if (ids.contains(entry.id)) selected.add(entry);
                }
                return selected;
            }
            @Override public long revision() { return subtitles.conversationRevision(); }
            @Override public boolean hasSelection() { return subtitles.hasConversationSelection(); }
            @Override public void showEvidence(String id) { subtitles.highlightContextEntry(id); }
            @Override public void shareLive(String title) { shareCaptionLive(title); }
        });
        // Null check keeps a late viewer count update from touching a missing subtitle view.
        conversationContext.setViewerCountListener(viewerCount -> {
            if (subtitles != null) subtitles.setLiveViewerCount(viewerCount);
        });
        subtitles.setOnConversationToolListener(tool -> {
            if (conversationContext != null) conversationContext.open(tool);
        });
        subtitles.setOnUiLanguageRequestedListener(() -> {
            // Ignored once destroyed, while in the background, or while a required update blocks
            // the app.
            if (destroyed || !foreground || blockForRequiredUpdate()) return;
            // Toggles between the two languages: "ru" becomes "zh" and anything else becomes "ru".
            setAppLanguage("ru".equals(uiLanguage) ? "zh" : "ru");
            // Evaluated after setAppLanguage, so the notice is in the newly chosen language.
            AppNotice.show(this, "ru".equals(uiLanguage)
                ? "Язык интерфейса переключён на русский" : "已切换为中文");
        });
        subtitles.setUiLanguage(uiLanguage);
        subtitles.setProfileName(profileName);
        cameraScene = new CameraSceneView(this);
        cameraScene.setUiLanguage(uiLanguage);
        cameraScene.setMode(cameraMode);
        cameraScene.setListener(new CameraSceneView.Listener() {
            @Override public void onClose() { closeCamera(); }
            // The requested mode is not used; the scene is always set back to TEXT.
            @Override public void onModeChanged(CameraSceneView.Mode mode) {
                cameraScene.setMode(CameraSceneView.Mode.TEXT);
            }
            // Frames carry a generation number that is passed through to translateCameraFrame with
            // the pixel data.
            @Override public void onFrame(byte[] nv21, int width, int height, long generation) {
                translateCameraFrame(nv21, width, height, generation);
            }
            @Override public void onImportRequested() { openPhotoLibrary(); }
            @Override public void onSceneInvalidated() { cancelCameraTranslation("scene_changed"); }
            @Override public void onPhotoStarted(long generation) { beginPhotoSession(generation); }
            @Override public void onIntroPlaybackRequested() { requestPhotoIntroPlayback(); }
            @Override public void onAutoIntroChanged(boolean enabled) {
                setPhotoAutoIntroEnabled(enabled);
            }
            @Override public void onUnplacedTextRequested() { showUnplacedText(); }
            // Dismissal is saved, so the region tutorial stays hidden on later starts.
            @Override public void onCaptureRegionTutorialDismissed() {
                getSharedPreferences("subtitle-appearance", MODE_PRIVATE).edit()
                    .putBoolean("photo-region-tutorial-seen", true).apply();
            }
            @Override public void onIssue(String message) {
                // Camera errors are always recorded, but a notice is shown only while the activity
                // is alive, in front and the camera is open.
                record("camera_error", 0, "app", "message", message);
                if (!destroyed && foreground && cameraActive) {
                    AppNotice.show(MainActivity.this, message);
                }
            }
        });
        // The region tutorial is shown until its seen flag has been saved.
        cameraScene.setCaptureRegionTutorialVisible(!getSharedPreferences(
            "subtitle-appearance", MODE_PRIVATE
        ).getBoolean("photo-region-tutorial-seen", false));
        syncPhotoIntroControls();
        subtitles.setOnReadAloudListener(this::requestReadAloud);
        subtitles.setFacingMode(facingReady);
        // Split defaults to half the screen, and languages start swapped when the interface is
        // Russian; saved state then overrides these stored values.
        float facingSplit = getSharedPreferences("subtitle-appearance", MODE_PRIVATE).getFloat("facing-split-fraction", 0.5f);
        boolean facingSwapped = getSharedPreferences("subtitle-appearance", MODE_PRIVATE).getBoolean("facing-languages-swapped", "ru".equals(uiLanguage));
        boolean facingHintSeen = getSharedPreferences("subtitle-appearance", MODE_PRIVATE).getBoolean("facing-drag-hint-seen", false);
        if (state != null) {
            facingSplit = state.getFloat("facing-split-fraction", facingSplit);
            facingSwapped = state.getBoolean("facing-languages-swapped", facingSwapped);
            facingHintSeen = state.getBoolean("facing-drag-hint-seen", facingHintSeen);
        }
        subtitles.setFacingSplitFraction(facingSplit);
        subtitles.setFacingLanguagesSwapped(facingSwapped);
        subtitles.setFacingDragHintSeen(facingHintSeen);
        // Saved only outside the facing tutorial, so changes made during the tutorial do not
        // overwrite the user's own settings.
        subtitles.setOnFacingDragHintListener(() -> {
            if (!facingTutorialActive) {
                getSharedPreferences("subtitle-appearance", MODE_PRIVATE).edit().putBoolean("facing-drag-hint-seen", true).apply();
            }
        });
        // Same rule: split and swap changes during the tutorial are not saved.
        subtitles.setOnFacingLayoutListener((split, swapped) -> {
            if (!facingTutorialActive) {
                getSharedPreferences("subtitle-appearance", MODE_PRIVATE).edit()
                    .putFloat("facing-split-fraction", split)
                    .putBoolean("facing-languages-swapped", swapped)
                    .apply();
            }
        });
        // One button toggles the camera, based on cameraActive.
        subtitles.setOnCameraListener(() -> {
            if (cameraActive) closeCamera(); else openCamera();
        });
        // Subtitles start paused with continuation and direct translation off, in line with
        // useDirectTranslation being reset above.
        subtitles.setContinuationEnabled(false);
        subtitles.setDirectTranslationEnabled(false);
        subtitles.setCaptureMode(captureMode);
        subtitles.setCaptureState(SubtitleView.CaptureState.PAUSED);
        // Release, cancel and edit all end the hold capture the same way, differing only in the
        // reason string passed on.
        subtitles.setOnCaptureControlListener(new SubtitleView.OnCaptureControlListener() {
            @Override public void onCaptureModeChanged(SubtitleView.CaptureMode mode) {
                changeCaptureMode(mode);
            }
            @Override public void onContinuousToggle() { toggleContinuousCapture(); }
            @Override public void onHoldStart() { beginHoldCapture(); }
            @Override public void onHoldRelease() { releaseHoldCapture("hold_released"); }
            @Override public void onHoldCancel() { releaseHoldCapture("hold_cancelled"); }
            @Override public void onHoldEdit() { releaseHoldCapture("hold_edit"); }
        });
        subtitles.setOnManualTranslationListener(this::showManualTranslation);
        subtitles.setOnMarketRequestedListener(() -> openSocialScreen("market"));
        subtitles.setOnMessagesRequestedListener(() -> openSocialScreen("profile"));
        subtitles.setOnNearbyRequestedListener(() -> openSocialScreen("nearby"));
        // The market feed may not exist yet, so cycling does nothing until it does.
        subtitles.setOnMarketCycleListener(() -> {
            if (marketCapsuleFeed != null) marketCapsuleFeed.next();
        });
        // Blocked while a required update is pending; any realtime history review is cancelled
        // before history opens, and a loading notice is shown if the history controller is not
        // created yet.
        subtitles.setOnHistoryRequestedListener(() -> {
            if (blockForRequiredUpdate()) return;
            cancelRealtimeHistoryReview();
            if (historyMeetings != null) {
                accountHistoryShowing = true;
                syncAccountActivity();
                historyMeetings.showHistory();
            } else AppNotice.show(this, ui("正在加载历史…", "Загружаем историю…"));
        });
        // No speaker gate is in place at start.
        speakerGate = null;
        subtitles.setOnInviteRoomListener(this::showInvitePreview);
        subtitles.setOnRoomSettingsListener(null);
        // Blocked while a required update is pending; during the facing tutorial the view is
        // forced back to facing mode.
        subtitles.setOnFacingModeListener(facing -> {
            if (blockForRequiredUpdate()) return;
            if (facingTutorialActive) {
                subtitles.setFacingMode(true);
                return;
            }
            // Inside a room only the orientation changes (portrait for facing, landscape
            // otherwise); the saved presentation stays unchanged.
            if (currentRoom != null) {
                setRequestedOrientation(facing
                    ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                hideSystemBars();
                subtitles.requestApplyInsets();
                return;
            }
            // Outside a room the choice is saved in both preference forms and applied, and the
            // avatar is laid out again for the new shape.
            selectedPresentation = facing
                ? ScreenPresentationPolicy.Presentation.PORTRAIT_FACING
                : ScreenPresentationPolicy.Presentation.LANDSCAPE_TRANSLATION;
            getSharedPreferences("subtitle-appearance", MODE_PRIVATE).edit()
                .putBoolean("face-to-face", facing)
                .putString("screen-presentation-v1",
                    ScreenPresentationPolicy.serializedValue(selectedPresentation))
                .apply();
            applyFacingOrientation(facing);
            layoutAssistantAvatar();
            hideSystemBars();
            subtitles.requestApplyInsets();
        });
        subtitles.setOnBenchmarkRoomListener(null);

        // Children are drawn in the order added: subtitles at the bottom, then the social center,
        // avatar and camera sheet, with onboarding added last above all of them.
        sceneRoot = new FrameLayout(this);
        sceneRoot.addView(subtitles, new FrameLayout.LayoutParams(-1, -1));
        socialCenter = new FrameLayout(this);
        socialCenter.setVisibility(View.GONE);
        sceneRoot.addView(socialCenter, new FrameLayout.LayoutParams(-1, -1));
        // Registers the per-frame social layout pass on the scene root.
        sceneRoot.getViewTreeObserver().addOnPreDrawListener(socialLayoutPass);
        assistantAvatar = new AssistantAvatarView(this);
        assistantAvatar.setUiLanguage(uiLanguage);
        assistantAvatar.setVisibility(View.INVISIBLE);
        // Added with zero size at the top-left; layoutAssistantAvatar sets its real size and
        // position later.
        sceneRoot.addView(assistantAvatar, new FrameLayout.LayoutParams(0, 0, Gravity.TOP | Gravity.LEFT));
        // The sheet gets the subtitle view, social center and avatar along with the camera scene,
        // and opens at once if the camera was restored as active.
        cameraSheet = new SocialCameraSheet(this, cameraScene, this::closeCamera, subtitles, socialCenter, assistantAvatar);
        cameraSheet.setOpen(cameraActive);
        sceneRoot.addView(cameraSheet, new FrameLayout.LayoutParams(-1, -1));
        previewVoice = new PreviewVoice(this);
        // packagedBaseUrl throwing IllegalStateException sets the invalid flag and leaves
        // relayBaseUrl null; that null is still passed on as the speech endpoint, and no public
        // chat client is created.
        try {
            relayBaseUrl = CloudEndpointConfig.packagedBaseUrl();
        } catch (IllegalStateException error) {
            invalidRelayBaseUrl = true;
        }
        previewVoice.setSpeechEndpoint(relayBaseUrl);
        // Cloud config from the account is applied only while onboarding runs for a signed-in
        // account.
        if (!ready && socialAccount != null) previewVoice.setCloudConfig(socialAccount.relay());
        // Capture counts as ready when there is no cloud speech controller or its capture has been
        // released.
        previewVoice.setCaptureReady(() -> cloudSpeech == null || cloudSpeech.isCaptureReleased());
        // Voice issues go to onboarding while it exists, otherwise to the assistant.
        previewVoice.setIssueListener(issue -> {
            if (onboarding != null) onboarding.showVoiceIssue(issue);
            else if (appAssistant != null) appAssistant.showVoiceIssue(issue);
        });
        if (relayBaseUrl != null) publicAssistantChat = new AssistantChatClient(relayBaseUrl, true);
        appAssistant = new AppAssistant(this, sceneRoot, subtitles, assistantAvatar, previewVoice, new AppAssistant.Host() {
            @Override public String language() { return uiLanguage; }
            @Override public String name() { return profileName; }
            @Override public void changeLanguage(String language) {
                setAppLanguage(language);
            }
            @Override public void onShowing(boolean active) { setAssistantShowing(active); }
            @Override public void connectService() { connectTrialService(); }
            @Override public void previewRegistration() { startRegistrationPreview(); }
            @Override public int voiceTrialRoute() { return voiceTrialRoute; }
            @Override public String voiceTrialTimings() {
                // A recent hold-to-talk timing, when it should be shown, takes priority over the
                // per-phrase trial timing.
                if (showLastHoldTiming()) {
                    HoldTranslationTiming timing = lastHoldTiming;
                    String routeName = timing.route == 11
                        ? ui("提速测试", "Тест")
                        : ui("默认", "Основной");
                    return ui("上次按住说话（" + routeName + "）\n"
                            + "松手到首次字幕更新 " + timingMs(timing.firstCaptionMs)
                            + " · 松手到译文定稿 " + timingMs(timing.finalMs),
                        "Последняя запись (" + routeName + ")\n"
                            + "От отпускания до первых субтитров " + timingMs(timing.firstCaptionMs)
                            + " · до окончательного перевода " + timingMs(timing.finalMs));
                }
                // With no measured phrase the text is empty; unmeasured values stay -1 and are
                // still passed to timingMs.
                VoiceTrialTiming timing = latestVoiceTrialTiming;
                if (timing == null) return "";
                return ui(
                    "最近一句（" + timing.route + " 号线）· 听写首字 " + timingMs(timing.firstAsrMs) + "\n"
                        + "首原文到译文回包 " + timingMs(timing.firstReplyMs)
                        + " · 首次字幕更新 " + timingMs(timing.firstVisibleMs) + "\n"
                        + "最长排队 " + timingMs(timing.maxQueueMs)
                        + " · 请求等首包 " + timingMs(timing.maxFirstTokenMs) + "\n"
                        + "原文增长时的译文停顿 " + timingMs(timing.maxGrowingGapMs)
                        + " · 听写定稿后出完整译文 " + timingMs(timing.finalAfterRecognitionMs),
                    "Последняя фраза (маршрут " + timing.route + ") · первые слова "
                        + timingMs(timing.firstAsrMs) + "\n"
                        + "От исходного текста до ответа " + timingMs(timing.firstReplyMs)
                        + " · до первых субтитров " + timingMs(timing.firstVisibleMs) + "\n"
                        + "Очередь до " + timingMs(timing.maxQueueMs)
                        + " · ожидание ответа до " + timingMs(timing.maxFirstTokenMs) + "\n"
                        + "Пауза перевода до " + timingMs(timing.maxGrowingGapMs)
                        + " · после распознавания " + timingMs(timing.finalAfterRecognitionMs));
            }
            @Override public String voiceTrialTimingExport() {
                // Exporting turns timing collection on as a side effect, even when there is
                // nothing to export yet.
                voiceTrialTimingEnabled = true;
                if (showLastHoldTiming()) {
                    HoldTranslationTiming timing = lastHoldTiming;
                    // Hold timing exports as a single CSV row under its own three-column header.
                    return "route,releaseToFirstCaptionMs,releaseToFinalMs\n"
                        + timing.route + ","
                        + timing.firstCaptionMs + "," + timing.finalMs;
                }
                // With no completed trial rows the export is empty rather than a lone header.
                if (voiceTrialCompleted.isEmpty()) return "";
                return "wan-caption-trial-v1\n"
                    + "route,result,asrFirstMs,mtFirstReplyFromAsrMs,firstCaptionUpdateFromAsrMs,"
                    + "maxQueueMs,maxProviderFirstTokenMs,maxGrowingGapMs,finalAfterAsrMs,"
                    + "draftRewrites,finalRewrites,reviewElapsedMs\n"
                    + TextUtils.join("\n", voiceTrialCompleted);
            }
            @Override public void selectVoiceTrialRoute(int selected) { chooseVoiceTrial(selected); }
            // Polling is stopped before a forced refresh.
            @Override public void requestAccountRefresh() { stopAccountUsagePolling(); refreshAccountUsage(true); }
            @Override public boolean allowPaidAction() { return MainActivity.this.allowPaidAction(); }
            @Override public boolean requiredUpdateBlocked() { return blockForRequiredUpdate(); }
            @Override public void profileChanged(String name) {
                updateAccountProfileName(name);
            }
            @Override public void accountSignedOut(boolean remote) { leaveAccountSession(remote); }
            @Override public void accountDeletionScheduled(String deadline) { leaveAfterDeletionScheduled(deadline); }
            @Override public void linkYandex(boolean officialSdkAvailable) {
                startSocialLink("yandex", officialSdkAvailable);
            }
            @Override public void linkWechat() { startSocialLink("wechat", false); }
            @Override public void linkSms(boolean developmentFallback) {
                startSmsLink(developmentFallback);
            }
            @Override public void inviteFriends() { showInvitePreview(); }
            @Override public void beginFacingTutorial() { MainActivity.this.beginFacingTutorial(); }
            @Override public void endFacingTutorial() { MainActivity.this.endFacingTutorial(); }
        }, localScope);
        appAssistant.setChatClient(publicAssistantChat);
        officialAnnouncements = new OfficialAnnouncements(new OfficialAnnouncements.Listener() {
            // Unread count is cached and pushed to the social map only if that map already exists.
            @Override public void unreadChanged(int unread) {
                announcementUnread = unread;
                if (socialMap != null) socialMap.setAnnouncementUnread(unread);
            }
            @Override public void messagesChanged(List<OfficialAnnouncements.Entry> announcements) {
                if (appAssistant != null) appAssistant.showAnnouncements(announcements);
            }
        });
        appAssistant.setAnnouncements(officialAnnouncements);
        officialAnnouncements.setAccount(socialAccount);
        assistantAvatar.setContentDescription("万俄大翻译");
        assistantAvatar.setOnClickListener(view -> appAssistant.open());
        // Long press opens the test menu; returning true consumes the press so no click follows.
        assistantAvatar.setOnLongClickListener(view -> {
            appAssistant.openTestMenu();
            return true;
        });

        // Onboarding is built only when not ready; a preview gets an exit action, while a
        // signed-out device may show a stored deletion receipt if its deadline is valid.
        if (!ready) {
            onboarding = createOnboarding();
            syncAccountActivity();
            if (onboardingPreview) {
                onboarding.setPreviewExit(this::exitRegistrationPreview);
            } else if (socialAccount == null) {
                String receipt = preferences.getString("deletion-receipt-deadline", "");
                if (AccountDeletionDeadline.valid(receipt)) onboarding.showDeletionReceipt(receipt);
            }
            // Added last so it covers everything; the subtitles and avatar underneath are hidden
            // from accessibility services.
            sceneRoot.addView(onboarding.view(), new FrameLayout.LayoutParams(-1, -1));
            subtitles.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            assistantAvatar.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }
        setContentView(sceneRoot);

        // Update decisions read the language and current screen state through this host, which
        // also forwards required-update changes back to the activity.
        appUpdates = new AppUpdateManager(this, new AppUpdateManager.Host() {
            @Override
            public boolean russian() { return "ru".equals(uiLanguage); }

            @Override
            public boolean safeToOffer() { return canOfferAppUpdate(); }

            @Override
            public boolean safeToRequireUpdate() { return canRequireAppUpdate(); }

            @Override
            public void onRequiredUpdateRequired() { prepareRequiredUpdate(); }

            @Override
            public void onRequiredUpdateCleared() { clearRequiredUpdate(); }
        });
        appUpdates.start();

        // Any layout change of the subtitle view moves the avatar again.
        subtitles.addOnLayoutChangeListener((changedView, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            layoutAssistantAvatar();
        });
        subtitles.setOnApplyWindowInsetsListener((view, insets) -> {
            FullscreenWindowPolicy.Edges edges =
                FullscreenWindowPolicy.contentInsets(insets);
            // Content edges come from the fullscreen policy; left and right system bar insets are
            // read separately, through the Insets API on API 30+ and the older getters below that.
            int bottomInset = edges.bottom;
            int leftInset;
            int rightInset;
            if (Build.VERSION.SDK_INT >= 30) {
                Insets systemBars = insets.getInsets(WindowInsets.Type.systemBars());
                leftInset = systemBars.left;
                rightInset = systemBars.right;
            } else {
                leftInset = insets.getSystemWindowInsetLeft();
                rightInset = insets.getSystemWindowInsetRight();
            }
            // Cutout bounds are made relative to the subtitle view.
            ArrayList<Rect> horizontalCutouts = new ArrayList<>();
            // Cutout rects arrive in window coordinates and are shifted by the subtitle view's
            // window position; e.g. a cutout at (500,0)-(600,80) with the view at (0,24) becomes
            // (500,-24)-(600,56).
            if (Build.VERSION.SDK_INT >= 28 && insets.getDisplayCutout() != null) {
                int[] subtitlePosition = new int[2];
                subtitles.getLocationInWindow(subtitlePosition);
                for (Rect cutout : insets.getDisplayCutout().getBoundingRects()) {
                    Rect relative = new Rect(cutout);
                    relative.offset(-subtitlePosition[0], -subtitlePosition[1]);
                    horizontalCutouts.add(relative);
                }
            }
            subtitles.setDisplayInsets(edges.left, edges.top, edges.right, bottomInset, leftInset, rightInset, horizontalCutouts);
            cameraSheet.setTopInset(edges.top);
            // The camera scene gets a top inset of 0 because the camera sheet receives the top
            // inset itself.
            cameraScene.setContentInsets(edges.left, 0, edges.right, bottomInset);
            layoutAssistantAvatar();
            // Insets are returned unconsumed, so other views can still read them.
            return insets;
        });
        // Forces a first inset pass, since the listener was attached after the view was built.
        subtitles.requestApplyInsets();
        hideSystemBars();

        subtitles.setOnHistoryModeListener(browsing -> record("subtitle_follow_mode", 0, "app", "browsingHistory", browsing));
        // Remaining services start once the first frame has been drawn.
        startupDrawListener = () -> {
            // Draw callbacks fire every frame and the listener is not removed, so this flag limits
            // startup to one run; posting moves the work out of the draw pass to a later message.
            if (firstUiDrawn) return;
            firstUiDrawn = true;
            subtitles.post(initializeVisibleServices);
        };
        subtitles.getViewTreeObserver().addOnDrawListener(startupDrawListener);
    }
}
