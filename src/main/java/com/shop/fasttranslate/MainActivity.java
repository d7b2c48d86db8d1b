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
import android.view.WindowInsets;
import android.view.WindowManager;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import android.content.Intent;
import java.util.LinkedHashMap;
import okhttp3.Call;
import org.json.JSONException;
import org.json.JSONObject;
import android.os.SystemClock;
import java.util.Map;
import android.app.Dialog;
import android.widget.EditText;
import java.util.HashMap;
import android.util.Log;
import java.util.LinkedHashSet;
import org.json.JSONArray;
import android.content.ActivityNotFoundException;
import android.net.Uri;
import java.util.Arrays;
import android.Manifest;
import android.content.pm.PackageManager;
import android.content.DialogInterface;
import android.app.AlertDialog;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.Locale;
import android.graphics.RectF;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.view.MotionEvent;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.PowerManager;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.io.File;
import android.content.res.Configuration;
import java.math.BigDecimal;
import java.text.NumberFormat;
import org.json.JSONTokener;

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

    /*
     * Builds the app's single screen: onCreate restores account scope, interface language, screen
     * presentation and capture choices from preferences and saved state, then stacks the subtitle
     * view, social center, assistant avatar, camera sheet and (when needed) onboarding in one
     * FrameLayout. The child views get listener lambdas and host objects that call back into activity
     * methods, so the activity's fields are the state these views share. Saved instance state is
     * dropped when it was written under a different account scope, so restored drafts, camera flags
     * and photo-library state never cross accounts. The remaining initialization runs only after the
     * first frame is drawn, through a one-shot draw listener that posts initializeAfterFirstFrame.
     * The volatile fields (destroyed, foreground, useDirectTranslation, captureMode, speakerGate) get
     * the Java guarantee that a write on one thread is visible to reads on another; the other fields
     * have no such guarantee.
     */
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
    private FrameLayout sceneRoot;
    private ConversationContextPanel conversationContext;
    private volatile boolean useDirectTranslation;
    private volatile ConversationSpeakerGate speakerGate;
    private CameraSceneView cameraScene;
    private SocialCameraSheet cameraSheet;
    private PreviewVoice previewVoice;
    private AssistantChatClient publicAssistantChat;
    private AssistantAvatarView assistantAvatar;
    private CloudSpeechController cloudSpeech;
    private MarketCapsuleFeed marketCapsuleFeed;
    private HistoryMeetingController historyMeetings;
    private boolean onboardingPreview;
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
    private String profileName = "";
    private AccountLocalScope localScope;
    private DeviceAccountIdentity deviceAccountIdentity;
    private String trialAccountReturnOwner = "";
    private String photoFallbackTarget = "zh";
    private String manualDraft = "";
    private boolean restoreManualInput;
    private SocialAccountState socialAccount;
    private SocialLoginClient socialDiscovery;
    private SocialLoginClient smsLogin;
    private YandexLoginFlow yandexLogin;
    private WechatLoginFlow wechatLogin;
    private boolean invalidRelayBaseUrl;
    private String relayBaseUrl;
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

    /*
     * Runs the main activity's startup and the onboarding overlay. After the first frame is drawn,
     * initializeAfterFirstFrame builds the history meeting controller and UI health probe once, then
     * picks one path: signed-in social account, bad relay configuration, cloud via a stored relay
     * token, or local pipelines. Onboarding is an OnboardingFlow view laid over sceneRoot, whose
     * listener sends sign-in, SMS, avatar and finish events back here. A profile save chains
     * TrialProfileClient.save, a profile PATCH, a preference flag and recreate(). Async callbacks keep
     * the flow and account they began with and drop their result if either has changed or the activity
     * is destroyed.
     */
    /**
     * Flow that launched the gallery picker. It is non-null while a pick is pending, which blocks
     * a second pick, and is compared with onboarding when the result comes back.
     */
    private OnboardingFlow avatarPickerOwner;
    private AccountPortalClient onboardingAccount;
    /**
     * Pending profile upload. While it is non-null, finishOnboarding ignores further finish
     * events; the upload callback or closeOnboardingAccount clears it.
     */
    private Call onboardingTrialUpload;
    private TrialAvatarCrop onboardingAvatarCrop;
    private ConversationHistoryArchiveSync conversationHistoryArchiveSync;
    private ConversationHistoryRestoreSync conversationHistoryRestoreSync;
    private boolean historyHoldWasActive;
    private HistoryVisibilitySync historyVisibilitySync;
    private volatile boolean holdAwaitingRelease;
    private PhotoHistoryArchiveSync photoHistoryArchiveSync;
    private PhotoHistoryRestoreSync photoHistoryRestoreSync;
    private boolean startupInitialized;
    private UiHealthProbe uiHealthProbe;
    private String realtimeHistoryGroup = "";
    /**
     * LinkedHashMap keeps groups in insertion order; startup clears it along with the other
     * grouping fields.
     */
    private final LinkedHashMap<Long, String> inputHistoryGroups = new LinkedHashMap<>();

    /**
     * The startup draw listener is removed on every call, before the guard, so it fires at most
     * once even when startup is deferred.
     */
    private void initializeAfterFirstFrame() {
        if (startupDrawListener != null && subtitles != null) {
            ViewTreeObserver observer = subtitles.getViewTreeObserver();
            if (observer.isAlive()) observer.removeOnDrawListener(startupDrawListener);
            startupDrawListener = null;
        }
        // Startup runs once per activity, and only while in the foreground, after the first draw
        // and with no onboarding overlay. A deferred call is retried when the preview ends.
        if (destroyed || isFinishing() || !foreground || !firstUiDrawn || startupInitialized || onboarding != null) return;
        if (blockForRequiredUpdate()) return;
        // Set before any service is built, so a second post of this runnable stops at the guard.
        startupInitialized = true;
        realtimeHistoryGroup = "";
        historyHoldWasActive = false;
        currentHistoryGroup = "";
        inputHistoryGroups.clear();
        historyMeetings = new HistoryMeetingController(this, diagnosticRunId, new HistoryMeetingController.Listener() {
            @Override
            public void onState(boolean active, boolean paused) {
                if (!destroyed) subtitles.setMeetingState(active, paused);
            }

            @Override
            public void onStopRequested() {
                requestMeetingMode();
            }

            @Override
            public void onDialogClosed() {
                accountHistoryShowing = false;
                syncAccountActivity();
                if (!destroyed) {
                    hideSystemBars();
                    subtitles.requestApplyInsets();
                }
            }
        }, localScope);
        historyMeetings.setUiLanguage(uiLanguage);
        // Each hook null-checks its sync, because the syncs may not exist when the controller
        // fires.
        historyMeetings.setArchiveSyncRequested(() -> {
            if (conversationHistoryArchiveSync != null) conversationHistoryArchiveSync.kick();
        });
        historyMeetings.setVisibilityChangedListener(() -> {
            // Plain visibility changes kick the visibility sync with false; photo history changes
            // kick it with true and also kick the photo archive, photo restore and conversation
            // restore syncs.
            if (historyVisibilitySync != null) historyVisibilitySync.kick(false);
        });
        historyMeetings.setPhotoHistorySyncListener(() -> {
            if (historyVisibilitySync != null) historyVisibilitySync.kick(true);
            if (photoHistoryArchiveSync != null) photoHistoryArchiveSync.kick();
            if (photoHistoryRestoreSync != null) photoHistoryRestoreSync.kick();
            if (conversationHistoryRestoreSync != null) conversationHistoryRestoreSync.kick();
        });
        historyMeetings.setPaidAccess(this::allowPaidAction);
        // Diagnostics start here only for a legacy local scope with no social account.
        if (socialAccount == null && localScope.isLegacy()) initializeDiagnostics();
        uiHealthProbe = new UiHealthProbe(new UiHealthProbe.Listener() {
            @Override
            public void onStall(long elapsedMs) {
                recordBackgroundStall(elapsedMs);
            }

            @Override
            public void onRecovered(long elapsedMs) {
                record("ui_main_recovered", 0, "app", "probeWaitMs", elapsedMs);
                recordUiHealth();
                requestLogSync();
            }

            @Override
            public void onSnapshot() {
                recordUiHealth();
                recordCameraHealth();
            }
        });
        uiHealthProbe.start();
        // Signed-in path: pipelines use the account's relay. Each one-shot preference flag is
        // removed before it is acted on, so the welcome or restore notice shows once. The relay
        // checks below are skipped.
        if (socialAccount != null) {
            initializePipelines(socialAccount.relay());
            SharedPreferences onboarding = getSharedPreferences("wan-onboarding-profile", MODE_PRIVATE);
            if (onboarding.getBoolean("social-welcome", false)) {
                onboarding.edit().remove("social-welcome").apply();
                appAssistant.welcome(profileName);
            }
            if (onboarding.getBoolean("account-restored-notice", false)) {
                onboarding.edit().remove("account-restored-notice").apply();
                AppNotice.show(this, ui("账号已恢复", "Аккаунт восстановлен"));
            }
            startListening();
            return;
        }
        // An invalid relay configuration records the error, shows a notice and stops startup with
        // no pipelines built.
        if (invalidRelayBaseUrl) {
            record("cloud_configuration_error", 0, "app", "errorCode", "invalid_relay_configuration");
            AppNotice.show(this, ui("服务地址异常，请重新安装或联系管理员", "Ошибка адреса сервиса. Переустановите приложение или обратитесь в поддержку"));
            return;
        }
        // With a relay URL, the cloud is activated only when the stored relay token key is
        // non-empty; an exception while reading it skips activation. With no relay URL, local
        // pipelines start with a null relay and listening begins at once.
        if (relayBaseUrl != null) {
            try {
                if (!SecretStore.forRelayToken(this).getKey().isEmpty()) activateCloud();
            } catch (Exception ignored) { }
        } else {
            initializePipelines(null);
            startListening();
        }
    }

    /**
     * Returns the Russian text only when uiLanguage is exactly "ru"; any other value, including
     * the default "zh", gives the Chinese text.
     */
    private String ui(String chinese, String russian) {
        return "ru".equals(uiLanguage) ? russian : chinese;
    }

    /**
     * Defaults are set first, so a null bundle leaves hold-to-talk. continuousRequested can be
     * true only in continuous mode: a saved "hold" mode with continuous-requested true still
     * yields false.
     */
    private void restoreCaptureChoices(Bundle state) {
        captureMode = SubtitleView.CaptureMode.HOLD_TO_TALK;
        continuousRequested = false;
        if (state == null) return;
        captureMode = "continuous".equals(state.getString("capture-mode", "hold"))
                ? SubtitleView.CaptureMode.CONTINUOUS
                : SubtitleView.CaptureMode.HOLD_TO_TALK;
        continuousRequested = captureMode == SubtitleView.CaptureMode.CONTINUOUS
                && state.getBoolean("continuous-requested", false);
    }

    /**
     * Clears the capture mode and any pending hold, pushes the state into subtitles, then saves
     * the capture intent so the reset outlasts a restart.
     */
    private void resetTranslationChoicesAfterRegistration() {
        captureMode = SubtitleView.CaptureMode.HOLD_TO_TALK;
        continuousRequested = false;
        holdRequested = false;
        holdAwaitingRelease = false;
        subtitles.cancelHoldCapture();
        subtitles.setCaptureMode(captureMode);
        subtitles.setContinuationEnabled(false);
        saveCaptureIntent();
    }

    /**
     * The fourth argument is true only for a real onboarding with a signed-in account, never for
     * the preview.
     */
    private OnboardingFlow createOnboarding() {
        OnboardingFlow flow = new OnboardingFlow(this, previewVoice, uiLanguage,
                !onboardingPreview && socialAccount != null,
                new OnboardingFlow.Listener() {
                    @Override public void onProvider(String provider, String language) {
                        startSocialLogin(provider, language, "signin", false);
                    }
                    @Override public void onSmsSend(String number) {
                        sendSmsCode(number);
                    }
                    @Override public void onSmsRetry(String number) {
                        // Retry calls the two-argument overload with false, unlike a first send.
                        sendSmsCode(number, false);
                    }
                    @Override public void onSmsVerify(String number, String code, String language,
                                                      SocialLoginClient.SmsChallenge challenge) {
                        verifySmsCode(number, code, language, challenge);
                    }
                    @Override public void onSmsCancel() {
                        cancelSmsForm();
                    }
                    @Override public void onPickAvatar() {
                        pickOnboardingAvatar();
                    }
                    @Override public void onFinished(String language, String name, String contact, byte[] avatarBytes) {
                        finishOnboarding(language, name, contact, avatarBytes);
                    }
                    @Override public void onCancel() {
                        leaveAccountSession(false);
                    }
                    @Override public void onSwitchLoginMethod() {
                        // Switching login method cancels any social login, SMS request and
                        // deletion request still in flight.
                        cancelSocialLogin();
                        cancelSmsRequest();
                        cancelDeletionRequest();
                    }
                    @Override public void onDismissDeletionReceipt() {
                        clearDeletionReceipt();
                        if (onboarding != null) onboarding.showLoginMethods();
                    }
                });
        return flow;
    }

    private void finishOnboarding(String language, String name, String contact, byte[] avatar) {
        if (destroyed || onboarding == null) return;
        // A non-null validation result is the message to show, and it stops the finish.
        String validation = OnboardingFlow.profileRequirement(
                avatar, contact, "ru".equals(language));
        if (validation != null) {
            onboarding.showProfileRequirement(validation);
            return;
        }
        // The preview finishes locally with no network call.
        if (onboardingPreview) {
            finishRegistrationPreview(name, language);
            return;
        }
        SocialAccountState account = socialAccount;
        // Returns silently while an upload or profile request is in flight, so repeated taps never
        // start a second save.
        if (account == null || onboardingAccount != null || onboardingTrialUpload != null) return;
        // Kept so the callback can tell whether the flow was replaced while the upload ran.
        OnboardingFlow owner = onboarding;
        owner.setProgress("ru".equals(language)
                ? "Проверяем данные профиля…" : "正在检查昵称和头像…", true, false);
        onboardingTrialUpload = TrialProfileClient.save(account, name, language, contact, avatar,
                (saved, errorCode) -> {
            // Cleared first so that, after any error, the user can finish again.
            onboardingTrialUpload = null;
            if (destroyed || onboarding != owner || socialAccount != account) return;
            // An empty errorCode means success. NATIVE_AUTH ends the session, rejection codes ask
            // for another photo, review-retry and busy codes ask to retry later, and any other
            // code shows the network message.
            if (!errorCode.isEmpty()) {
                if ("NATIVE_AUTH".equals(errorCode)) {
                    leaveAccountSession(false);
                } else if ("AVATAR_REJECTED".equals(errorCode)
                        || "REVIEW_REJECTED".equals(errorCode)
                        || "MODERATION_REJECTED".equals(errorCode)) {
                    owner.setProgress("ru".equals(language)
                            ? "Фото не прошло проверку. Выберите другое." : "头像未通过审核，请换张照片。",
                            false, true);
                } else if ("REVIEW_RETRY".equals(errorCode)
                        || "AI_BUSY".equals(errorCode)) {
                    owner.setProgress("ru".equals(language)
                            ? "Проверка фото ещё не завершена. Повторите позже."
                            : "头像暂未审完，请稍后重试。", false, true);
                } else {
                    owner.setProgress("ru".equals(language)
                            ? "Не удалось сохранить профиль. Проверьте сеть и повторите."
                            : "资料暂未保存，请检查网络后重试。", false, true);
                }
                return;
            }
            // On a successful upload the nickname is saved next, through the account portal.
            saveOnboardingName(account, language, name);
        });
    }

    private void pickOnboardingAvatar() {
        if (destroyed || onboarding == null || avatarPickerOwner != null
                || onboardingAvatarCrop != null) return;
        // Set before launching, so a result arriving later can be matched to this flow.
        avatarPickerOwner = onboarding;
        // 5736 is the request code of the avatar picker result
        if (!TrialAvatarCrop.pick(this, 5736)) {
            // When the picker cannot be launched, the owner is cleared so another pick is allowed.
            avatarPickerOwner = null;
            AppNotice.show(this, ui("找不到系统相册", "Галерея недоступна"));
        }
    }

    private void handleOnboardingAvatar(Intent data) {
        OnboardingFlow owner = avatarPickerOwner;
        // Cleared before the checks, so a cancelled or stale result still ends the pending pick.
        avatarPickerOwner = null;
        if (destroyed || owner == null || onboarding != owner || data == null
                || data.getData() == null) return;
        owner.setProgress(ui("正在读取头像…", "Загружаем фото…"), true, false);
        // The supplier stays true only while the activity is alive and the same flow is shown, so
        // the crop can tell when its owner is gone.
        onboardingAvatarCrop = new TrialAvatarCrop(this, owner.russianUi(),
                () -> !destroyed && onboarding == owner, (avatar, errorMessage) -> {
            onboardingAvatarCrop = null;
            if (destroyed || isFinishing() || onboarding != owner) return;
            // A null errorMessage clears the progress text; a non-null one is shown as an error.
            owner.setProgress(errorMessage == null ? "" : errorMessage,
                    false, errorMessage != null);
            if (avatar != null) {
                owner.setProfileAvatar(avatar);
            }
        });
        onboardingAvatarCrop.open(data.getData());
    }

    private void saveOnboardingName(SocialAccountState account, String language, String name) {
        // Kept in onboardingAccount so finishOnboarding's guard blocks new saves until
        // closeOnboardingAccount releases it.
        onboardingAccount = new AccountPortalClient(account.relay(), null);
        try {
            JSONObject body = new JSONObject().put("name", name).put("language", language);
            onboardingAccount.request("PATCH", "/v1/account/profile", body, new AccountPortalClient.Callback() {
                @Override public void success(JSONObject payload) {
                    if (destroyed || onboarding == null || socialAccount != account) return;
                    // Closed before the response is validated, so every path past the guard
                    // releases the client.
                    closeOnboardingAccount();
                    JSONObject response = payload.optJSONObject("account");
                    // The response must name the same account id, and its name must equal the
                    // normalized form of the entered name; otherwise the save counts as invalid.
                    if (response == null || !account.id.equals(response.optString("id"))) {
                        nameSaveFailed("ACCOUNT_RESPONSE_INVALID", language);
                        return;
                    }
                    String confirmedName = response.optString("name", "");
                    if (!NicknameInputPolicy.normalize(name).equals(confirmedName)) {
                        nameSaveFailed("ACCOUNT_RESPONSE_INVALID", language);
                        return;
                    }
                    try {
                        // The confirmed name is persisted, then the activity is recreated to show
                        // the welcome.
                        socialAccount = account.save(MainActivity.this, confirmedName, language);
                        welcomeAfterSocialSignIn();
                    } catch (Exception error) {
                        nameSaveFailed("ACCOUNT_RESPONSE_INVALID", language);
                    }
                }
                @Override public void failure(String code) {
                    if (destroyed || onboarding == null || socialAccount != account) return;
                    closeOnboardingAccount();
                    // ACCOUNT_UNAUTHORIZED ends the session; any other code is mapped to nickname
                    // feedback.
                    if ("ACCOUNT_UNAUTHORIZED".equals(code)) leaveAccountSession(false);
                    else nameSaveFailed(code, language);
                }
            });
        } catch (JSONException error) {
            // A failure while building the body also releases the client before reporting.
            closeOnboardingAccount();
            nameSaveFailed("ACCOUNT_RESPONSE_INVALID", language);
        }
    }

    /**
     * Cancels the upload and closes the portal client, nulling both so finishOnboarding's guard
     * admits a new attempt.
     */
    private void closeOnboardingAccount() {
        if (onboardingTrialUpload != null) {
            onboardingTrialUpload.cancel();
            onboardingTrialUpload = null;
        }
        if (onboardingAccount != null) {
            onboardingAccount.close();
            onboardingAccount = null;
        }
    }

    private void nameSaveFailed(String errorCode, String language) {
        // Policy-specific feedback wins; a null result falls back to the generic network message
        // in the chosen language.
        String mapped = NicknameInputPolicy.feedback(errorCode, "ru".equals(language));
        onboarding.setProgress(mapped != null ? mapped : "ru".equals(language)
                        ? "Имя не сохранено. Проверьте сеть и повторите."
                        : "昵称尚未保存，请检查网络后重试。", false, true);
    }

    private void welcomeAfterSocialSignIn() {
        // The flag is written before recreate(); the new instance reads and removes it during
        // startup and then calls appAssistant.welcome.
        getSharedPreferences("wan-onboarding-profile", MODE_PRIVATE).edit()
                .putBoolean("social-welcome", true).apply();
        recreate();
    }

    private void removeOnboarding() {
        // The view is captured before close() and nulled afterwards, so it can still be detached
        // from sceneRoot.
        View view = onboarding.view();
        onboarding.close();
        // Cleared before syncAccountActivity so the sync sees no overlay; subtitles and the avatar
        // are then made accessible again.
        onboarding = null;
        syncAccountActivity();
        sceneRoot.removeView(view);
        subtitles.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        assistantAvatar.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    private void startRegistrationPreview() {
        // A required update blocks the preview before any state changes.
        if (blockForRequiredUpdate()) return;
        if (destroyed || isFinishing() || onboarding != null) return;
        onboardingPreview = true;
        // Any hold capture, busy read-aloud and open user input are ended before the overlay
        // covers the screen.
        holdRequested = false;
        holdAwaitingRelease = false;
        subtitles.cancelHoldCapture();
        if (readAloud != null && readAloudBusy) readAloud.cancel();
        finishUserInput("registration_preview");
        onboarding = createOnboarding();
        syncAccountActivity();
        onboarding.setPreviewExit(this::exitRegistrationPreview);
        // The overlay fills sceneRoot (-1 is MATCH_PARENT), and the views beneath it are hidden
        // from accessibility.
        sceneRoot.addView(onboarding.view(), new FrameLayout.LayoutParams(-1, -1));
        subtitles.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        assistantAvatar.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        applyFacingOrientation(true);
        hideSystemBars();
        OnboardingFlow currentFlow = onboarding;
        // The flow starts on a later frame, and only if the activity is still in the foreground
        // with the same flow shown.
        sceneRoot.post(() -> {
            if (foreground && onboarding == currentFlow) currentFlow.start();
        });
    }

    private void exitRegistrationPreview() {
        finishRegistrationPreview(null, null);
    }

    /**
     * A null name means the user left the preview; a name means it was completed, and a welcome is
     * shown instead of restarting listening.
     */
    private void finishRegistrationPreview(String name, String language) {
        if (!onboardingPreview || onboarding == null) return;
        removeOnboarding();
        onboardingPreview = false;
        // Orientation goes back to whatever facing mode subtitles report.
        applyFacingOrientation(subtitles.isFacingMode());
        hideSystemBars();
        updateCaptureControls();
        if (name != null) appAssistant.welcome(name, language);
        // Startup was skipped while the overlay was present, so it is posted again once the first
        // frame has been drawn.
        if (firstUiDrawn) subtitles.post(initializeVisibleServices);
        if (foreground && name == null) startListening();
    }

    /*
     * Drives a live speech-captioning screen and switches it between numbered voice-trial routes,
     * rebuilding the translator and speech settings when the route changes. The UI-language and
     * assistant-panel setters push their state into the subtitle, camera, avatar and history views and
     * pause or resume listening. Recognition and translation callbacks feed per-utterance timing
     * records kept in a small insertion-ordered map. The most recent record is what timing displays
     * compare against the last hold-to-talk measurement.
     */
    private CaptionTranslator translator;
    private CaptionTranslator.Listener captionTranslationListener;
    private CloudEndpointConfig relayConfig;
    private DirectTrialCredentials personalVoiceTrial;
    private AccountUsageClient.Snapshot accountUsageSnapshot;
    private String enhancedTranslationGroup = "";
    /**
     * Keyed by utterance id in insertion order, so the first key is always the oldest entry;
     * rememberVoiceTrialRecognition evicts from the front to keep at most 32.
     */
    private final Map<Long, VoiceTrialTiming> voiceTrialFirstRecognition =
            new LinkedHashMap<Long, VoiceTrialTiming>();
    private String speechSource = "whisper";
    private final LiveCaptionDirectionGate captionDirectionGate = new LiveCaptionDirectionGate();
    /**
     * Zero means no subtitle entry is currently being filled; applyVoiceTrial interrupts a
     * non-zero entry before resetting it.
     */
    private long activeEntry;
    private long callbackUtterance;
    private String socialLinkOwner = "";
    private String accountUsageStatus = "";
    private void setAppLanguage(String language) {
        // Any value other than "ru", including null, falls back to "zh", so uiLanguage only ever
        // holds one of those two codes.
        String next = "ru".equals(language) ? "ru" : "zh";
        boolean changed = !next.equals(uiLanguage);
        uiLanguage = next;
        NativeSocialMap.setUiLanguage(this, uiLanguage);
        photoFallbackTarget = uiLanguage;
        saveDisplayedProfile();
        subtitles.setUiLanguage(uiLanguage);
        if (marketCapsuleFeed != null) {
            marketCapsuleFeed.setRussian("ru".equals(uiLanguage));
        }
        cameraScene.setUiLanguage(uiLanguage);
        assistantAvatar.setUiLanguage(uiLanguage);
        // The swapped-facing preference and the room presentation are rewritten only on a real
        // change, so reapplying the same language leaves a user's manual swap in place.
        if (changed) {
            getSharedPreferences("subtitle-appearance", MODE_PRIVATE).edit()
                    .putBoolean("facing-languages-swapped", "ru".equals(uiLanguage))
                    .apply();
            if (currentRoom != null) {
                subtitles.setRoomPresentation(true, uiLanguage, currentRoom.id);
            }
        }
        if (historyMeetings != null) historyMeetings.setUiLanguage(uiLanguage);
        // Runs after every view has received the new language, so the photo handler sees
        // consistent state.
        if (changed) onPhotoPrimaryLanguageChanged();
        assistantAvatar.setContentDescription("速译通");
    }

    private void setAssistantShowing(boolean showing) {
        // Repeated calls with the same state are no-ops, and nothing changes after destroy, so the
        // polling and listening side effects below never run twice.
        if (assistantShowing == showing || destroyed) return;
        assistantShowing = showing;
        syncAccountActivity();
        if (showing) {
            // Cached usage is shown at once, with a waiting state only when none is cached; a
            // stored unavailable message then overrides it before a fresh refresh starts.
            if (accountUsageSnapshot != null) appAssistant.setAccountUsage(accountUsageSnapshot);
            else appAssistant.setAccountWaiting();
            if (!accountUsageStatus.isEmpty()) appAssistant.setAccountUnavailable(accountUsageStatus);
            refreshAccountUsage(false);
        } else {
            // Stops the polling used while the panel is open before scheduling the next background
            // poll.
            stopAccountUsagePolling();
            scheduleAccountUsagePoll();
            restoreOrientationAfterRecharge();
            if (foreground && !socialLinkOwner.isEmpty()) cancelSocialLogin();
        }
        // Opening the panel ends any hold capture, read-aloud and pending input; closing it
        // resumes listening only while the activity is in the foreground.
        if (showing) {
            holdRequested = false;
            holdAwaitingRelease = false;
            subtitles.cancelHoldCapture();
            if (readAloud != null && readAloudBusy) readAloud.cancel();
            finishUserInput("assistant_opened");
        } else if (foreground) {
            hideSystemBars();
            startListening();
        }
        updateCaptureControls();
    }

    private void chooseVoiceTrial(int trial) {
        // Out-of-range values and the already active route are ignored, so a repeated selection
        // does not tear down the translation chain.
        if (trial < 0 || trial > 11 || trial == voiceTrialRoute) {
            return;
        }
        // Every route except 0 needs a live speech controller and a relay configured with one
        // fixed base URL; otherwise a notice is shown and the route stays as it is.
        if (trial != 0 && (cloudSpeech == null || relayConfig == null
                || !"https://translate.relay.example".equals(relayConfig.baseUrl))) {
            AppNotice.show(this, ui("请登录广州测试服务再切换",
                    "Войдите в тестовый сервис, чтобы сменить маршрут"));
            return;
        }
        // Route 2 first collects credentials in a dialog; the switch happens later in the
        // callback, and only if credentials are supplied.
        if (trial == 2) {
            DirectTrialCredentials.show(this, "ru".equals(uiLanguage),
                    credentials -> applyVoiceTrial(2, credentials));
            return;
        }
        applyVoiceTrial(trial, null);
    }

    boolean usesDirectDpTrial() {
        // Route 2 counts as direct only after credentials were stored by applyVoiceTrial.
        return voiceTrialRoute == 2 && personalVoiceTrial != null;
    }

    private boolean isSonioxTrial() {
        return voiceTrialRoute == 3 || voiceTrialRoute == 5;
    }

    private boolean isSonioxReviewTrial() {
        return voiceTrialRoute == 5;
    }

    private boolean isLecsyncTrial() {
        return voiceTrialRoute == 7;
    }

    private boolean isUltimateTrial() {
        return voiceTrialRoute == 8;
    }

    private boolean isRussianColloquialTrial() {
        return voiceTrialRoute == 9;
    }

    private boolean isQwenEnhancedTrial() {
        return voiceTrialRoute == 10 || voiceTrialRoute == 11;
    }

    private CaptionTranslator createRelayTranslator(
            CloudEndpointConfig config, CaptionTranslator.Listener listener) {
        // Checks run from most to least specific. Routes 10 and 11, 9, 8 and 6 each get a
        // dedicated relay translator. All others use the plain relay translator, and only route 4
        // turns on its extra flag.
        if (isQwenEnhancedTrial()) return CaptionTranslator.forRelayQwenEnhanced(config, listener);
        if (isRussianColloquialTrial()) return CaptionTranslator.forRelayRussianColloquial(config, listener);
        if (isUltimateTrial()) return CaptionTranslator.forRelayUltimate(config, listener);
        if (voiceTrialRoute == 6) {
            return CaptionTranslator.forRelayOptimized(config, listener);
        }
        return CaptionTranslator.forRelay(config, listener, voiceTrialRoute == 4);
    }

    private boolean usesDirectCaption() {
        // A direct caption path is used when direct translation is forced, or on routes 3, 5 and
        // 7.
        return useDirectTranslation
                || isSonioxTrial() || isLecsyncTrial();
    }

    private String directCaptionSource() {
        if (isLecsyncTrial()) return "lecsync";
        if (isSonioxTrial()) return "soniox";
        // Fallback label when direct translation was forced on a route that names no source of its
        // own.
        return "qwen_livetranslate";
    }

    private void applyVoiceTrial(int trial, DirectTrialCredentials directTrial) {
        stopHoldReadAloud();
        if (holdVoiceDraft != null) holdVoiceDraft.close();
        if (conversationContext != null) conversationContext.stopLive();
        // True when leaving route 2 with stored credentials or entering with new ones, because
        // either case needs a translator built from different credentials.
        boolean directCredentialsChanged = usesDirectDpTrial() || directTrial != null;
        // Equality operators group left to right, so this compares whether the old and the new
        // route are each 4. For example, going 0 to 4 gives false != true, meaning changed; going
        // 0 to 1 gives false != false, meaning unchanged.
        boolean relayRouteChanged = voiceTrialRoute == 4 != (trial == 4);
        boolean optimizedRouteChanged = voiceTrialRoute == 6 != (trial == 6);
        boolean ultimateRouteChanged = voiceTrialRoute == 8 != (trial == 8);
        boolean russianRouteChanged = voiceTrialRoute == 9 != (trial == 9);
        boolean qwenRouteChanged = voiceTrialRoute == 10 != (trial == 10);
        boolean qwenRefinementRouteChanged = voiceTrialRoute == 11 != (trial == 11);
        // The translator is rebuilt only when a route-specific translator choice flips; switching
        // between, say, routes 0 and 1 keeps the current translator and only retunes the speech
        // side.
        boolean restartTranslationService = directCredentialsChanged
                || relayRouteChanged || optimizedRouteChanged
                || ultimateRouteChanged || russianRouteChanged
                || qwenRouteChanged || qwenRefinementRouteChanged;
        // Stop the current chain before switching routes.
        if (translator != null) translator.cancel();
        interruptDirectEntries("route_changed");
        closeUltimateReview();
        if (activeEntry != 0L) subtitles.interruptEntry(activeEntry);
        activeEntry = 0L;
        activeOriginal = "";
        callbackUtterance = 0L;
        captionDirectionGate.clear();
        // Close out the timing of utterances recognized on the old route.
        for (Long pending : new ArrayList<Long>(voiceTrialFirstRecognition.keySet())) {
            finishVoiceTrialTiming(pending, "interrupted");
        }
        voiceTrialRoute = trial;
        enhancedTranslationGroup = "";
        personalVoiceTrial = directTrial;
        latestVoiceTrialTiming = null;
        // The old translator, already cancelled above, is closed and replaced only when a relay is
        // configured; without one the existing translator object stays.
        if (restartTranslationService && captionTranslationListener != null) {
            if (relayConfig != null) {
                if (translator != null) translator.close();
                // With direct credentials the translator is built from their key instead of the
                // relay.
                translator = directTrial == null
                        ? createRelayTranslator(relayConfig, captionTranslationListener)
                        : new CaptionTranslator(directTrial.deepSeekKey,
                                captionTranslationListener);
            }
        }
        // Label for the speech source: routes 7, 3 and 5 have their own names, 2 and 1 mark the
        // personal and direct speech paths, and everything else reports the default.
        speechSource = isLecsyncTrial() ? "lecsync"
                : isSonioxTrial() ? "soniox"
                : trial == 2 ? "qwen_asr_personal"
                : trial == 1 ? "qwen_asr_aoq"
                : "qwen_asr";
        subtitles.setDirectTranslationEnabled(usesDirectCaption());
        if (cloudSpeech != null) {
            // The first flag is true only for routes 1 and 2, the direct speech routes; route 11
            // alone enables the continuous latency test.
            cloudSpeech.setVoiceTrial(trial == 1 || trial == 2,
                    isSonioxTrial(), directTrial, isSonioxReviewTrial());
            cloudSpeech.setLecsyncTrial(isLecsyncTrial());
            cloudSpeech.setUltimateTrial(isUltimateTrial());
            cloudSpeech.setRussianColloquialTrial(isRussianColloquialTrial());
            cloudSpeech.setQwenEnhancedTrial(isQwenEnhancedTrial());
            cloudSpeech.setContinuousLatencyTrial(trial == 11);
        }
        // Clears any input drain left from the old route so capture controls are computed fresh.
        inputDraining = false;
        if (appAssistant != null) appAssistant.hide();
        updateCaptureControls();
        String message = trial == 11
                ? ui("已切到按住和连续翻译提速测试",
                        "Включён тест ускорения обоих голосовых режимов")
                : trial == 10
                ? ui("已切回默认千问增强线路", "Включён основной маршрут Qwen")
                : isRussianColloquialTrial()
                ? ui("已切到俄语口语测试：短句复核后翻译",
                        "Включён тест русской речи с проверкой коротких фраз")
                : isUltimateTrial()
                ? ui("已切到终极版测试：千问＋DP，正式默认未变",
                        "Включён новый тест Qwen + DP; основной маршрут сохранён")
                : isLecsyncTrial()
                ? ui("已切到 LecSync 测试线路",
                        "Включён тест LecSync")
                : trial == 6
                ? ui("已切到优化追译测试，正式默认未变",
                        "Включён улучшенный тестовый перевод")
                : isSonioxReviewTrial()
                ? ui("已切到 Soniox 通用翻译与疑难复核测试",
                        "Включён Soniox с проверкой перевода")
                : isSonioxTrial()
                ? ui("已切到 Soniox 实时同传测试",
                        "Включён синхронный перевод Soniox")
                : trial == 2
                ? ui("已切到双直连测试", "Включены два прямых подключения")
                : trial == 1
                ? ui("已切到千问直连，保留俄语复核",
                        "Включён прямой Bailian с проверкой русского")
                : trial == 4
                ? ui("已开启广州自适应追译测试",
                        "Включён тест адаптивного перевода")
                : ui("已切回旧线路", "Включён маршрут через Гуанчжоу");
        AppNotice.show(this, message);
    }

    private boolean showLastHoldTiming() {
        // The hold measurement is preferred when there is no voice-trial record, or when the hold
        // was released at or after the newest trial utterance started.
        return lastHoldTiming != null && (latestVoiceTrialTiming == null
                || lastHoldTiming.releasedAt >= latestVoiceTrialTiming.firstRecognitionAt);
    }

    private static String timingMs(long value) {
        // For example, 250 becomes "250 ms" and -1 becomes "—".
        return value < 0L ? "—" : value + " ms";
    }

    private void rememberVoiceTrialRecognition(
            long utteranceId, String source, boolean finalRecognition,
            long recognitionAt, long asrFirstMs) {
        // Blank recognitions create no record, so an utterance is timed from its first non-empty
        // text.
        if (source == null || source.trim().isEmpty()) return;
        VoiceTrialTiming timing = voiceTrialFirstRecognition.get(utteranceId);
        if (timing == null) {
            timing = new VoiceTrialTiming(recognitionAt, voiceTrialRoute);
            timing.firstAsrMs = asrFirstMs;
            voiceTrialFirstRecognition.put(utteranceId, timing);
            // Drops the oldest entries until 32 remain; for example, a 33rd utterance evicts the
            // earliest one still in the map.
            while (voiceTrialFirstRecognition.size() > 32) {
                voiceTrialFirstRecognition.remove(voiceTrialFirstRecognition.keySet().iterator().next());
            }
        }
        int sourceLength = source.length();
        // Only growth of the recognized text counts as a gap. It is measured from the later of the
        // first recognition and the last visible translation; with a first recognition at 1000,
        // nothing shown yet and growth at 1400, the gap is 400.
        if (sourceLength > timing.sourceLength) {
            timing.maxGrowingGapMs = Math.max(timing.maxGrowingGapMs,
                    recognitionAt - Math.max(timing.firstRecognitionAt, timing.lastVisibleAt));
        }
        timing.sourceLength = sourceLength;
        if (finalRecognition) timing.recognitionFinalAt = recognitionAt;
        // The newest-starting record wins; ties go to the latest call.
        if (latestVoiceTrialTiming == null
                || timing.firstRecognitionAt >= latestVoiceTrialTiming.firstRecognitionAt) {
            latestVoiceTrialTiming = timing;
        }
    }

    private void rememberVoiceTrialTiming(
            long utteranceId, String target, boolean finalText, long callbackMs, boolean visibleUpdate) {
        VoiceTrialTiming timing = voiceTrialFirstRecognition.get(utteranceId);
        // Only utterances already opened by rememberVoiceTrialRecognition are timed, and blank
        // translations are ignored.
        if (timing == null || target.trim().isEmpty()) return;
        if (timing.firstReplyMs < 0L) {
            // Clamped at zero in case the callback time precedes the first recognition; both times
            // must be on the same clock.
            timing.firstReplyMs = Math.max(0L, callbackMs - timing.firstRecognitionAt);
        }
        // Differences below are taken against elapsedRealtime, so recognition times passed in must
        // use that clock too.
        long visibleAt = SystemClock.elapsedRealtime();
        if (visibleUpdate) {
            if (timing.firstVisibleMs < 0L) {
                timing.firstVisibleMs = Math.max(0L, visibleAt - timing.firstRecognitionAt);
            }
            timing.lastVisibleAt = visibleAt;
            if (voiceTrialTimingEnabled) {
                // A rewrite is counted when the new text does not extend the last shown text;
                // since lastTarget starts empty, the first visible update never counts.
                if (!target.startsWith(timing.lastTarget)) {
                    if (finalText) timing.finalRewrites++;
                    else timing.draftRewrites++;
                }
                timing.lastTarget = target;
            }
        }
        // A final translation closes the record. The delay after final recognition is set only if
        // a final recognition was seen; for example, final at 5000 and shown at 5300 gives 300.
        if (finalText) {
            if (timing.recognitionFinalAt >= 0L) {
                timing.finalAfterRecognitionMs = Math.max(
                        0L, visibleAt - timing.recognitionFinalAt);
            }
            finishVoiceTrialTiming(utteranceId, "complete");
        }
    }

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
    private boolean assistantTranslationBusy;
    private Dialog manualDialog;
    private EditText manualInput;
    private long meetingCloseStarted;
    private boolean meetingClosing;
    private boolean meetingEndDispatched;
    private SubtitleView.CaptureMode roomPreviousCaptureMode;
    private boolean roomPreviousContinuous;
    private boolean roomPreviousFacing;
    private VisionTranslationClient visionTranslator;
    /**
     * Kept as one instance so removeCallbacks can cancel a pending poll before a new one is
     * posted, which leaves at most one queued on the subtitle view.
     */
    private final Runnable finishMeetingWhenDrained = this::finishMeetingBoundary;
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

    private PhotoIntroClient photoIntroClient;
    private volatile CloudSpeechController playbackInput;

    private boolean activationBusy;

    volatile RoomSessionClient roomClient;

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
     * Pipeline state lives in fields because the listeners built in initializePipelines are anonymous
     * inner classes that read and write it directly.
     */
    private LocalSpeechController speech;
    private boolean cloudMode;
    /**
     * Starts true, and every text callback and cancel sets it back to true. onRecognition copies
     * the result's finality into it, and onInterrupted is the one path that leaves it false.
     */
    private boolean callbackWasFinal = true;
    /**
     * Lock for grouped updates to captureState, healthStreamId and the health counters. Each field
     * is also volatile, so single reads need no lock.
     */
    private final Object healthStateGate = new Object();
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
     * While true, partial, draft, final and uncertain speech text is dropped before it reaches the
     * accept methods.
     */
    private boolean speakerEnrollmentBusy;
    private String readAloudState = "idle";
    private String readAloudLanguage = "";
    private boolean readAloudMale;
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


    private String diagnosticSession;
    private ConversationLog conversationLog;
    private AutoLogUploader logUploader;
    private BenchmarkLink benchmarkLink;
    private TranslationTimingTrace translationTimingTrace;
    private SessionAudioArchive historyAudioArchive;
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
                        // CaptionTranslator hands on nanoseconds; below zero (not yet) stays as it is.
                        if (firstTokenMs > 0L) firstTokenMs /= 1_000_000L;
                        if (totalMs > 0L) totalMs /= 1_000_000L;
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

    /*
     * Runs the photo-translation side of the main screen and connects legacy recording history to live
     * speech capture. A photo session starts when a camera result is accepted. It gets a fresh history
     * id and an owner generation from PhotoIntroPolicy, and every later vision response, intro request
     * or playback is checked against that session id, that generation and the target revision before
     * it changes anything. Per-target results and intro translations stay cached in maps until
     * invalidatePhotoIntro clears them and zeroes the JPEG bytes. Intro speech uses the same
     * read-aloud fields as other read-aloud output, so photoSpeechOwned marks when the photo holds
     * them.
     */
    private LegacyRecordingHistoryController legacyRecordings;
    /**
     * Bumped each time a legacy controller is built; a Host whose captured generation no longer
     * matches stops acting.
     */
    private long legacyRecordingOwnerGeneration;
    private boolean legacyRecordingPlayback;
    private byte[] photoJpeg;
    private int photoImageWidth;
    private int photoImageHeight;
    /**
     * -1 means no vision request is pending; a cancelled busy target request resets it to -1.
     */
    private long cameraPendingToken = -1L;
    private long cameraRequestStartedAt;
    private String photoIntroText = "";
    private long photoIntroGeneration;
    /**
     * Returned by photoIntroPolicy.beginPhoto and passed to isCurrent, so state from an earlier
     * photo fails the check.
     */
    private long photoOwnerGeneration;
    private boolean photoIntroRequestBusy;
    private String photoIntroLanguage = "";
    private String photoRequestedTarget = "zh";
    private boolean photoAutoSupplementAttempted;
    private boolean photoTargetBusy;
    private String photoPendingTarget = "";
    private boolean photoPendingFixed;
    /**
     * Set by cancelPhotoTargetRequest so a late response counts as already handled;
     * invalidatePhotoIntro clears it for the next photo.
     */
    private boolean photoResultHandled;
    private JSONArray photoPlacedBlocks = new JSONArray();
    private JSONArray photoUnplacedBlocks = new JSONArray();
    /**
     * Intro text keyed by language code; only the primary language ("zh" or "ru") is looked up.
     */
    private final Map<String, String> photoIntroTranslations = new HashMap<>();
    private String photoDisplayedTarget = "";
    private boolean photoDisplayedTextIncomplete;
    private final Map<String, PhotoTargetResult> photoTargetResults = new HashMap<>();
    private boolean photoTextPartial;
    private Dialog photoUnplacedDialog;
    private String readAloudText = "";
    private Uri pendingPhotoLibraryUri;
    private long photoHistoryAt;
    private String photoHistoryId = "";
    /**
     * Holds one vision translation result for one target; savePhotoHistory re-parses each JSON
     * part from its string form, so stored history does not share objects with this holder.
     */
    private static final class PhotoTargetResult {
        final JSONArray blocks;
        final JSONObject intro;
        final JSONObject decision;
        final JSONArray unplaced;
        final JSONArray warnings;
        final String target;

        PhotoTargetResult(JSONArray blocks, JSONObject intro, JSONObject decision,
                          JSONArray unplaced, JSONArray warnings, String target) {
            this.blocks = blocks;
            this.intro = intro;
            this.decision = decision;
            this.unplaced = unplaced;
            this.warnings = warnings;
            this.target = target;
        }
    }

    /**
     * Builds the legacy recording controller only when none exists, endpoints and a social account
     * are present, and the activity is alive. The Host captures the account id and a fresh
     * generation, so after an account switch or a rebuild its callbacks stop acting, except
     * language and captureReleased, and foreground and allowPaid then report false.
     */
    private void configureLegacyRecordings(CloudEndpointConfig endpoints) {
        if (legacyRecordings != null || endpoints == null || socialAccount == null || destroyed) return;
        final String owner = localScope.accountId();
        final long generation = ++legacyRecordingOwnerGeneration;
        legacyRecordings = new LegacyRecordingHistoryController(this, localScope, endpoints, new LegacyRecordingHistoryController.Host() {
            private boolean current() {
                // A Host is current only if the activity is alive, its generation is the latest, a
                // controller exists and the media owner is still the same account.
                return !destroyed && generation == legacyRecordingOwnerGeneration && legacyRecordings != null &&
                        owner.equals(currentConversationMediaOwner());
            }
            @Override public String language() { return uiLanguage; }
            @Override public boolean foreground() { return current() && foreground; }
            @Override public boolean allowPaid() { return current() && allowPaidAction(); }
            // Finishes cloud input and stops local speech before recordings play, then records
            // whether cloud input is still draining.
            @Override public void pauseCaptureForPlayback() {
                if (!current()) return;
                if (cloudSpeech != null) cloudSpeech.finishInput();
                if (speech != null) speech.stop();
                inputDraining = cloudSpeech != null && cloudSpeech.isInputDraining();
            }
            // Does not check current(); with no cloud controller, capture counts as released.
            @Override public boolean captureReleased() {
                return cloudSpeech == null || cloudSpeech.isCaptureReleased();
            }
            @Override public void historyChanged() {
                if (current() && historyMeetings != null) historyMeetings.onLegacyRecordingsChanged();
            }
            @Override public void visibilityChanged() {
                if (!current()) return;
                if (historyVisibilitySync != null) historyVisibilitySync.kick(false);
                if (historyMeetings != null) historyMeetings.onRemoteVisibilityChanged();
            }
            // Stores the playback flag before the gate is recomputed from it; when playback ends,
            // listening restarts.
            @Override public void playback(boolean playing) {
                if (!current()) return;
                legacyRecordingPlayback = playing;
                if (cloudSpeech != null) cloudSpeech.setPlaybackActive(originalPlaybackGateActive());
                if (!playing) startListening();
            }
        });
        // Passes the new controller to an existing history meeting controller.
        if (historyMeetings != null) historyMeetings.setLegacyRecordings(legacyRecordings);
    }

    private boolean cameraTextActive() {
        return cameraActive;
    }

    /**
     * Ignores results that acceptCameraResult rejects and repeats for a session that is already
     * current, so a duplicate delivery does not wipe the shown photo. Invalidation has to come
     * before the new id is assigned, because it resets photoSessionId to -1 and clears every
     * cache.
     */
    private void beginPhotoSession(long sessionId) {
        if (!acceptCameraResult(sessionId)) return;
        if (photoIntroPolicy.isCurrent(sessionId, photoOwnerGeneration)) return;
        invalidatePhotoIntro("new_photo");
        photoSessionId = sessionId;
        // A new history id for each photo; savePhotoHistory and its error notice key on it.
        photoHistoryId = UUID.randomUUID().toString();
        photoHistoryAt = System.currentTimeMillis();
        photoOwnerGeneration = photoIntroPolicy.beginPhoto(sessionId);
        photoRequestedTarget = photoFallbackTarget;
        photoNextIntroLanguage = photoPrimaryLanguage();
        syncPhotoIntroControls();
    }

    private void openPhotoLibrary() {
        // photoLibraryAwaiting blocks a second picker while one is open.
        if (destroyed || !foreground || !cameraActive || photoLibraryAwaiting) return;
        photoLibraryOwner = localScope.namespace("account");
        photoLibraryAwaiting = true;
        pendingPhotoLibraryUri = null;
        Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("image/*");
        picker.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivityForResult(picker, 43);
        } catch (ActivityNotFoundException e) {
            // Cleared so the user can try again after the failure notice.
            photoLibraryAwaiting = false;
            AppNotice.show(this, ui(
                    "当前设备没有可用的图片选择器", "На устройстве нет приложения для выбора фото."));
        }
    }

    private void consumePhotoLibraryResult() {
        // When any condition fails, the URI is left pending, so a later call can still import it
        // once the camera is visible in the foreground.
        if (pendingPhotoLibraryUri == null || destroyed || !foreground || !cameraActive || cameraScene == null) return;
        // Only import the picked photo into the account that opened the picker.
        if (localScope == null || !localScope.namespace("account").equals(photoLibraryOwner)) {
            // A picked image is dropped when the account scope differs from the one recorded when
            // the picker opened.
            pendingPhotoLibraryUri = null;
            return;
        }
        Uri uri = pendingPhotoLibraryUri;
        // Cleared before import so each picked URI is imported at most once.
        pendingPhotoLibraryUri = null;
        updateCameraActivity();
        cameraScene.importPhoto(uri);
    }

    private void savePhotoHistory(long sessionId, PhotoTargetResult result) {
        // Saves nothing for a stale session, a photo without a history id, missing JPEG bytes or a
        // missing scope.
        if (sessionId != photoSessionId || photoHistoryId.isEmpty()
                || photoJpeg == null || localScope == null) return;
        String fallbackText = result.intro == null ? "" : result.intro.optString("text", "");
        // Example: 0 placed blocks, 0 unplaced blocks and intro text "  " add up to nothing, so no
        // history entry is written.
        if (result.blocks.length() + result.unplaced.length() == 0 && fallbackText.trim().isEmpty()) return;
        // Copied into locals so the callback uses this photo's id and sync even if a new photo
        // starts before the store answers.
        String historyId = photoHistoryId;
        PhotoHistoryArchiveSync sync = photoHistoryArchiveSync;
        ConversationHistoryStore history = ConversationHistoryStore.get(this, localScope);
        // Save a private copy so that later changes to photoJpeg do not affect it.
        byte[] jpeg = Arrays.copyOf(photoJpeg, photoJpeg.length);
        try {
            // Each part is re-parsed from its string form, so the stored meta is detached from the
            // cached result.
            JSONObject meta = new JSONObject()
                    .put("blocks", new JSONArray(result.blocks.toString()))
                    .put("unplacedBlocks", new JSONArray(result.unplaced.toString()))
                    .put("warnings", new JSONArray(result.warnings.toString()))
                    .put("intro", result.intro == null ? JSONObject.NULL : new JSONObject(result.intro.toString()))
                    .put("targetDecision", result.decision == null
                            ? JSONObject.NULL : new JSONObject(result.decision.toString()));
            // Queue for archive sync before the local save as well as after it.
            if (sync != null) sync.enqueue(historyId);
            history.savePhotoTranslation(historyId, photoHistoryAt, jpeg, photoImageWidth, photoImageHeight, meta,
                    new ConversationHistoryStore.Callback<ConversationHistoryStore.SessionSummary>() {
                @Override public void onResult(ConversationHistoryStore.SessionSummary value) {
                    // Zeroes the private JPEG copy once the store has finished with it.
                    Arrays.fill(jpeg, (byte) 0);
                    if (sync != null) sync.enqueue(historyId);
                }

                @Override public void onError(String ignored) {
                    Arrays.fill(jpeg, (byte) 0);
                    // Shows the notice only if the camera still shows the same photo; otherwise
                    // the failure is silent.
                    if (!destroyed && cameraActive && historyId.equals(photoHistoryId)) {
                        AppNotice.show(MainActivity.this, ui(
                                "图片译文已显示，历史暂未保存，请稍后重试",
                                "Перевод показан, но пока не сохранён в истории."));
                    }
                }
            });
        } catch (Exception e) {
            // Clear the copy if the result could not be serialized.
            Arrays.fill(jpeg, (byte) 0);
            record("camera_history_issue", 0, "app", "reason", "invalid_photo_snapshot");
        }
    }

    /**
     * Pushes the photo state to the camera view. "cached" means a primary-language intro exists
     * for the current photo, and "available" also allows intro fragments that could be sent.
     * Playback state priority: loading, then the read-aloud state while the photo owns speech,
     * then error, then idle; for example, a busy request while speech runs reports "loading".
     */
    private void syncPhotoIntroControls() {
        if (cameraScene == null) return;
        cameraScene.setTranslationLoading(photoSessionId, photoTargetRevision, photoTargetBusy);
        String primary = photoPrimaryLanguage();
        boolean cached = photoIntroTranslations.containsKey(primary) &&
                photoIntroPolicy.isCurrent(photoSessionId, photoOwnerGeneration);
        boolean available = photoIntroPolicy.isCurrent(photoSessionId, photoOwnerGeneration)
                && (!photoIntroTranslations.isEmpty() || collectPhotoIntroFragments(primary).length() > 0);
        String playbackState = photoIntroRequestBusy ? "loading"
                : photoSpeechOwned && readAloudBusy ? readAloudState
                : photoIntroPlaybackError ? "error" : "idle";
        cameraScene.setIntroPreparationAvailable(available);
        cameraScene.setIntroPlaybackAction("");
        cameraScene.setIntroPlaybackState(playbackState, cached,
                !photoIntroPolicy.isMuted());
        // Count placed and unplaced text blocks of the current photo only.
        cameraScene.setTranslationTextCount(
                photoIntroPolicy.isCurrent(photoSessionId, photoOwnerGeneration)
                        ? photoPlacedBlocks.length() + photoUnplacedBlocks.length() : 0);
    }

    /**
     * Gives up read-aloud ownership, clears the shared read-aloud fields, drops a pending resume,
     * cancels playback and releases audio focus, and points the next intro at the primary
     * language.
     */
    private void stopPhotoIntroSpeech(String reason) {
        if (!photoSpeechOwned) return;
        photoNextIntroLanguage = photoPrimaryLanguage();
        photoSpeechOwned = false;
        photoSpeechSessionId = -1L;
        photoSpeakingLanguage = "";
        readAloudBusy = false;
        readAloudState = "idle";
        readAloudText = "";
        readAloudLanguage = "";
        if (subtitles != null) subtitles.removeCallbacks(resumeAfterReadAloud);
        if (readAloud != null) readAloud.cancel();
        releasePhotoAudioFocus();
        record("camera_intro_cancelled", 0, "app", "sequence", photoSessionId, "reason", reason);
        syncPhotoIntroControls();
    }

    private void invalidatePhotoIntro(String reason) {
        // Order matters: the target request is cancelled first (bumping the revision), then the
        // intro request, then speech, while photoSessionId still holds the old id for the recorded
        // events.
        cancelPhotoTargetRequest(reason);
        cancelPhotoIntroRequest(reason);
        stopPhotoIntroSpeech(reason);
        photoIntroPolicy.invalidate();
        photoSessionId = -1L;
        photoIntroText = "";
        photoIntroLanguage = "";
        photoIntroTranslations.clear();
        photoAutoSupplementAttempted = false;
        photoPlacedBlocks = new JSONArray();
        photoTargetResults.clear();
        // Zeroes the bytes before dropping the reference.
        if (photoJpeg != null) Arrays.fill(photoJpeg, (byte) 0);
        photoJpeg = null;
        photoImageWidth = 0;
        photoImageHeight = 0;
        photoDisplayedTarget = "";
        photoDisplayedTextIncomplete = false;
        photoTextPartial = false;
        photoNextIntroLanguage = "";
        photoSpeakingLanguage = "";
        photoUnplacedBlocks = new JSONArray();
        if (photoUnplacedDialog != null) {
            photoUnplacedDialog.dismiss();
            photoUnplacedDialog = null;
        }
        photoIntroPlaybackError = false;
        photoResultHandled = false;
        if (cameraScene != null) cameraScene.setPhotoFeedback("", false);
        syncPhotoIntroControls();
    }

    /**
     * Stores the choice under "photo-auto-intro" in the "subtitle-appearance" preferences; muting
     * also cancels a pending intro request and current intro speech.
     */
    private void setPhotoAutoIntroEnabled(boolean enabled) {
        photoIntroPolicy.setMuted(!enabled);
        getSharedPreferences("subtitle-appearance", MODE_PRIVATE).edit()
                .putBoolean("photo-auto-intro", enabled).apply();
        if (!enabled) {
            cancelPhotoIntroRequest("muted");
            stopPhotoIntroSpeech("muted");
        }
        syncPhotoIntroControls();
        record("camera_intro_preference", 0, "app", "reason", enabled ? "enabled" : "muted");
    }

    /**
     * Works as a toggle: while the photo is still being recognised it only shows feedback; a
     * second tap cancels a pending intro request or stops intro speech; otherwise, after the
     * paid-action check, it requests the primary-language intro.
     */
    private void requestPhotoIntroPlayback() {
        if (destroyed || !foreground || !cameraActive
                || !photoIntroPolicy.isCurrent(photoSessionId, photoOwnerGeneration)) return;
        if (photoTargetBusy) {
            if (cameraScene != null) cameraScene.setPhotoFeedback(
                    "正在识别照片，请稍候；可重拍或关闭", true);
            return;
        }
        if (photoIntroRequestBusy) {
            cancelPhotoIntroRequest("user_stopped");
            cameraScene.setPhotoFeedback("已停止准备介绍，照片和译文已保留", true);
            return;
        }
        if (photoSpeechOwned && readAloudBusy) {
            stopPhotoIntroSpeech("user_stopped");
            return;
        }
        if (!allowPaidAction()) return;
        requestPhotoIntroLanguage(photoPrimaryLanguage());
    }

    /**
     * Automatic path after a result, skipped when muted or when the balance is blocked.
     */
    private void maybeSpeakPhotoIntro() {
        if (destroyed || !foreground || !cameraActive || readAloud == null
                || photoIntroPolicy.isMuted() || AccountRequestHeaders.balanceBlocked()) return;
        selectCachedPhotoIntro();
        if (photoIntroText.isEmpty()) {
            // No cached intro in the primary language: request it once automatically.
            if (!photoAutoSupplementAttempted && (!photoIntroTranslations.isEmpty()
                    || collectPhotoIntroFragments(photoPrimaryLanguage()).length() > 0)) {
                photoAutoSupplementAttempted = true;
                startPhotoIntroRequest(photoPrimaryLanguage(), true);
            }
            return;
        }
        // The policy decides whether this session and generation may still auto-play.
        if (!photoIntroPolicy.tryAutoAttempt(photoSessionId, photoOwnerGeneration)) return;
        speakPhotoIntro();
    }

    private void speakPhotoIntro() {
        speakPhotoIntro(photoIntroLanguage, photoIntroText);
    }

    /**
     * "ru" maps to "zh"; every other value, including "zh" and "", maps to "ru".
     */
    private static String oppositePhotoLanguage(String language) {
        return "ru".equals(language) ? "zh" : "ru";
    }

    private String photoPrimaryLanguage() {
        return "ru".equals(uiLanguage) ? "ru" : "zh";
    }

    /**
     * Example: with uiLanguage "ru" and only a "zh" intro cached, text and language become "" and
     * the next intro language becomes "ru".
     */
    private void selectCachedPhotoIntro() {
        String primary = photoPrimaryLanguage();
        String primaryText = photoIntroTranslations.get(primary);
        photoIntroText = primaryText == null ? "" : primaryText;
        photoIntroLanguage = primaryText == null ? "" : primary;
        photoNextIntroLanguage = primary;
    }

    /**
     * Stops work in the old language for a current photo and reselects the cached intro for the
     * new primary language.
     */
    private void onPhotoPrimaryLanguageChanged() {
        if (cameraScene == null) return;
        if (photoIntroPolicy.isCurrent(photoSessionId, photoOwnerGeneration)) {
            cancelPhotoIntroRequest("ui_language_changed");
            stopPhotoIntroSpeech("ui_language_changed");
            selectCachedPhotoIntro();
        }
        syncPhotoIntroControls();
    }

    private void cancelPhotoTargetRequest(String reason) {
        boolean wasBusy = photoTargetBusy;
        // Advance the revision even when idle so that late responses are rejected.
        long cancelledRevision = photoTargetRevision++;
        photoTargetBusy = false;
        photoPendingTarget = "";
        photoPendingFixed = false;
        photoResultHandled = true;
        if (visionTranslator != null) visionTranslator.cancel();
        if (wasBusy) {
            record("camera_request_cancelled", 0, "app", "sequence", photoSessionId,
                    "targetRevision", cancelledRevision, "reason", reason,
                    "elapsedMs", Math.max(0L, SystemClock.elapsedRealtime() - cameraRequestStartedAt));
            // Only a request that was busy clears the pending token and tells the scene that
            // vision ended without success.
            cameraPendingToken = -1L;
            if (cameraScene != null) cameraScene.onVisionComplete(photoSessionId, false);
        }
        syncPhotoIntroControls();
    }

    private boolean acceptPhotoTargetResponse(long sessionId, long targetRevision) {
        // Accept only responses for the current photo and the current target revision.
        return acceptCameraResult(sessionId) && photoTargetBusy && !photoResultHandled
                && targetRevision == photoTargetRevision
                && photoIntroPolicy.isCurrent(sessionId, photoOwnerGeneration);
    }

    private void requestPhotoIntroLanguage(String target) {
        // Only the primary language is accepted; for example, with uiLanguage "ru" a "zh" target
        // returns at once. It also waits until no target request is busy.
        if (!photoPrimaryLanguage().equals(target) || photoTargetBusy
                || !acceptCameraResult(photoSessionId)
                || !photoIntroPolicy.isCurrent(photoSessionId, photoOwnerGeneration)) return;
        cancelPhotoIntroRequest("language_changed");
        stopPhotoIntroSpeech("language_changed");
        photoNextIntroLanguage = target;
        String cachedIntro = photoIntroTranslations.get(target);
        // A cached intro plays immediately and is logged as stage "cached"; otherwise a request is
        // started that is not marked automatic.
        if (cachedIntro != null) {
            photoIntroText = cachedIntro;
            photoIntroLanguage = target;
            speakPhotoIntro(target, cachedIntro);
            record("camera_intro_selected", 0, "app", "sequence", photoSessionId,
                    "introGeneration", photoIntroGeneration, "language", target,
                    "stage", "cached");
        } else {
            startPhotoIntroRequest(target, false);
        }
    }

    /*
     * Runs the camera screen's photo translation and spoken introduction: a captured JPEG is sent for
     * translation, the placed and unplaced text blocks from it feed an introduction request, and an
     * accepted introduction is read aloud while holding audio focus. Each kind of request is guarded
     * by counters (photoSessionId, photoTargetRevision, photoIntroGeneration, photoOwnerGeneration,
     * photoFocusEpoch). A counter is bumped when a request starts or is cancelled, and a late callback
     * whose captured value no longer matches is dropped. Busy flags and pending fields are set before
     * a request is sent and cleared on every result, error or refused start, and most paths end by
     * calling syncPhotoIntroControls.
     */
    private AudioManager photoAudioManager;
    private AudioManager.OnAudioFocusChangeListener photoFocusListener;
    /**
     * photoFocusEpoch rises on every focus acquire and release, so a focus callback can tell
     * whether it still belongs to the current request.
     */
    private long photoFocusEpoch;
    private String photoIntroRequestedLanguage="";
    /**
     * photoIntroGeneration is bumped on every start and cancel, and a response is accepted only if
     * it carries the latest value.
     */
    private long photoIntroRequestOwner, photoIntroStartedAt;
    private boolean photoIntroRequestAutomatic;
    private PlaybackFocus playbackFocus;
    /**
     * Walks placed blocks first, then unplaced, keeping at most six fragments and 1000 code points
     * in total, deduplicated by language plus text. A block that would overflow the budget is
     * skipped, but scanning continues: with 950 used, an 80-point block (1030) is dropped while a
     * later 40-point one still fits.
     */
    private JSONArray collectPhotoIntroFragments(String language){
        JSONArray result=new JSONArray();
        Set<String> seen=new LinkedHashSet<>();
        JSONArray[] sources={photoPlacedBlocks,photoUnplacedBlocks};
        int characters=0;
        for(JSONArray source:sources){
            // The six-fragment cap is checked per iteration, so once it is reached the unplaced
            // source adds nothing.
            for(int index=0;index<source.length()&&result.length()<6;index++){
                JSONObject block=source.optJSONObject(index);
                if(block==null)continue;
                String blockSource=block.optString("source","");
                String blockTarget=block.optString("target","");
                String original=introFragmentText(block.optString("original",""));
                String translated=introFragmentText(block.optString("translation",""));
                // Use the original text when it is already in the requested language, otherwise the translation.
                boolean preferOriginal=blockSource.equals(language)&&PhotoIntroClient.validFragment(original,blockSource);
                String text=preferOriginal?original:translated;
                String fragmentLanguage=preferOriginal?blockSource:blockTarget;
                if(!PhotoIntroClient.validFragment(text,fragmentLanguage)
                    ||!seen.add(fragmentLanguage+":"+text))continue;
                int next=characters+text.codePointCount(0,text.length());
                if(next>1000)continue;
                // The character count advances only after put succeeds, so a failed put uses none
                // of the budget.
                try{result.put(new JSONObject().put("text",text).put("language",fragmentLanguage));characters=next;}
                catch(Exception ignored){}
            }
        }
        return result;
    }
    private static String introFragmentText(String value){
        // Collapses runs of CR, LF, tab and space into one space and trims, e.g. " a\n\tb "
        // becomes "a b".
        return value.replaceAll("[\\r\\n\\t ]+"," ").trim();
    }
    /**
     * State is captured before the bump so the log reports the cancelled generation; the bump
     * makes any in-flight response fail acceptPhotoIntroResponse, and the log is written only if a
     * request was active.
     */
    private void cancelPhotoIntroRequest(String reason){
        boolean active=photoIntroRequestBusy;
        long generation=photoIntroGeneration;
        String language=photoIntroRequestedLanguage;
        photoIntroGeneration++;
        photoIntroRequestBusy=false;
        photoIntroRequestedLanguage="";
        if(photoIntroClient!=null)photoIntroClient.cancel();
        if(active)record("camera_intro_request_cancelled",0,"app","sequence",photoSessionId,
            "introGeneration",generation,"language",language,"reason",reason,
            "elapsedMs",Math.max(0,SystemClock.elapsedRealtime()-photoIntroStartedAt));
        syncPhotoIntroControls();
    }
    /**
     * Every condition must hold: the request is still busy, and session, owner generation, intro
     * generation and requested language all match. The language must also still be primary and the
     * policy current, so a response that arrives after a language switch is dropped.
     */
    private boolean acceptPhotoIntroResponse(long sequence,long generation,String language){
        return acceptCameraResult(sequence)&&photoIntroRequestBusy
            &&sequence==photoSessionId&&photoIntroRequestOwner==photoOwnerGeneration
            &&generation==photoIntroGeneration&&language.equals(photoIntroRequestedLanguage)
            &&language.equals(photoPrimaryLanguage())&&photoIntroPolicy.isCurrent(sequence,photoOwnerGeneration);
    }
    /**
     * Returns without feedback if the language is not primary, the camera result is not accepted,
     * or a request is already busy.
     */
    private void startPhotoIntroRequest(String language,boolean automatic){
        if(!photoPrimaryLanguage().equals(language)||!acceptCameraResult(photoSessionId)||photoIntroRequestBusy)return;
        String fallback=oppositePhotoLanguage(language);
        String fallbackText=photoIntroTranslations.get(fallback);
        // A cached opposite-language intro wins: fragments stay empty and the cached text is sent
        // with its language; otherwise fragments are gathered from the blocks.
        JSONArray fragments=fallbackText==null?collectPhotoIntroFragments(language):new JSONArray();
        if(fallbackText==null&&fragments.length()==0){
            cameraScene.setPhotoFeedback("暂无可靠文字或介绍，请重新拍照",false);
            syncPhotoIntroControls();
            return;
        }
        // No request state has been changed yet at this point, so returning here leaves nothing to
        // roll back.
        if(photoIntroClient==null){
            cameraScene.setPhotoFeedback("介绍连接尚未准备好，点播报按钮可重试",false);
            return;
        }
        // The owner, language and busy flag must be stored before request is called, because
        // acceptPhotoIntroResponse compares against them.
        long generation=++photoIntroGeneration;
        photoIntroRequestOwner=photoOwnerGeneration;
        photoIntroRequestedLanguage=language;
        photoIntroRequestBusy=true;
        photoIntroRequestAutomatic=automatic;
        photoIntroStartedAt=SystemClock.elapsedRealtime();
        photoIntroPlaybackError=false;
        photoNextIntroLanguage=language;
        boolean started=photoIntroClient.request(photoSessionId,generation,language,
            fallbackText,fallbackText==null?null:fallback,fragments);
        if(started){
            cameraScene.setPhotoFeedback("正在准备"+photoLanguageName(language)+"介绍…",false);
            record("camera_intro_request_started",0,"app","sequence",photoSessionId,"introGeneration",generation,
                "language",language,"introSource",fallbackText==null?"fragments":"known_intro",
                "stage",automatic?"auto":"manual","blockCount",fragments.length());
        }else{
            // When the send is refused, the busy flag and language are reset, but the generation
            // keeps its bumped value, so any callback carrying it is still rejected because busy
            // is false.
            photoIntroRequestBusy=false;photoIntroRequestedLanguage="";photoIntroPlaybackError=true;
            cameraScene.setPhotoFeedback("上一请求正在结束，点播报按钮可重试",false);
            record("camera_intro_request_error",0,"app","sequence",photoSessionId,"introGeneration",generation,
                "language",language,"reason","TRANSPORT_BUSY_OR_INVALID");
        }
        syncPhotoIntroControls();
    }
    /**
     * The text is validated both before and after Chinese normalization because normalization can
     * change it; only the primary language also updates photoIntroText and photoIntroLanguage.
     */
    private boolean rememberPhotoIntro(String text,String language){
        if(!PhotoIntroClient.validIntro(text,language))return false;
        if("zh".equals(language))text=ChineseNormalizer.normalize(text);
        if(!PhotoIntroClient.validIntro(text,language))return false;
        photoIntroTranslations.put(language,text);
        if(photoPrimaryLanguage().equals(language)){
            photoIntroText=text;photoIntroLanguage=language;
        }
        return true;
    }
    private void handlePhotoIntroResult(long sequence,long generation,String language,String text){
        if(!acceptPhotoIntroResponse(sequence,generation,language))return;
        boolean automatic=photoIntroRequestAutomatic;
        // Busy is cleared before the text is stored, so a duplicate response for the same
        // generation fails acceptance.
        photoIntroRequestBusy=false;photoIntroRequestedLanguage="";
        boolean accepted=rememberPhotoIntro(text,language);
        record("camera_intro_request_result",0,"app","sequence",sequence,"introGeneration",generation,
            "language",language,"status",accepted?"ready":"no_reliable_intro","characters",
            accepted?text.codePointCount(0,text.length()):0,
            "elapsedMs",Math.max(0,SystemClock.elapsedRealtime()-photoIntroStartedAt));
        if(!accepted){
            photoIntroPlaybackError=true;photoNextIntroLanguage=language;
            cameraScene.setPhotoFeedback("暂时没有可靠介绍，照片译文已保留；可点播报按钮重试",false);
        }else{
            cameraScene.setPhotoFeedback("",false);
            // The automatic path leaves playback to maybeSpeakPhotoIntro; a manual request speaks
            // the stored text at once.
            if(automatic)maybeSpeakPhotoIntro();
            else speakPhotoIntro(language,photoIntroTranslations.get(language));
        }
        syncPhotoIntroControls();
    }
    private void handlePhotoIntroIssue(long sequence,long generation,String language,String reason,String legacyReason){
        if(!acceptPhotoIntroResponse(sequence,generation,language))return;
        photoIntroRequestBusy=false;photoIntroRequestedLanguage="";
        photoIntroPlaybackError=true;photoNextIntroLanguage=language;
        // An insufficient-balance reason clears the feedback line and shows the balance notice;
        // any other reason is shown to the user as it arrives.
        if(UserNoticePolicy.isInsufficient(reason)){
            cameraScene.setPhotoFeedback("",false);
            showInsufficientBalanceNotice();
        }else{
            cameraScene.setPhotoFeedback(reason,false);
        }
        // Only codes of 1–48 uppercase letters or underscores are logged as they are, e.g.
        // "TIMEOUT" stays and "timeout" becomes "UNAVAILABLE".
        String safeCode=legacyReason!=null&&legacyReason.matches("[A-Z_]{1,48}")?legacyReason:"UNAVAILABLE";
        record("camera_intro_request_error",0,"app","sequence",sequence,"introGeneration",generation,
            "language",language,"reason",safeCode,
            "elapsedMs",Math.max(0,SystemClock.elapsedRealtime()-photoIntroStartedAt));
        syncPhotoIntroControls();
    }

    /**
     * Needs a captured JPEG and an accepted camera result; fixedTarget marks a user-chosen
     * language switch rather than automatic recognition.
     */
    private void startPhotoTargetRequest(String targetLanguage,boolean fixedTarget){
        if(photoJpeg==null||!acceptCameraResult(photoSessionId))return;
        if(visionTranslator==null){
            cameraScene.setPhotoFeedback("翻译连接尚未准备好，请稍后重试",false);
            syncPhotoIntroControls();
            return;
        }
        long revision=++photoTargetRevision;
        photoPendingTarget=targetLanguage;
        photoPendingFixed=fixedTarget;
        photoTargetBusy=true;
        photoResultHandled=false;
        photoIntroPlaybackError=false;
        cameraPendingToken=photoSessionId;
        cameraRequestStartedAt=SystemClock.elapsedRealtime();
        // Controls are refreshed before the send so they already show the busy state.
        syncPhotoIntroControls();
        if(visionTranslator.translatePhoto(photoJpeg,photoImageWidth,photoImageHeight,photoSessionId,
            targetLanguage,fixedTarget,revision)){
            record("camera_request_started",0,"app","sequence",photoSessionId,"targetRevision",revision,
                "targetLanguage",targetLanguage,"stage",fixedTarget?"manual":"auto",
                "width",photoImageWidth,"height",photoImageHeight);
            cameraScene.setPhotoFeedback(fixedTarget
                    ?"正在切换为"+photoLanguageName(targetLanguage)+"讲解…"
                    :"正在识别照片…",
                false);
        }else{
            // A refused send undoes the pending state and marks the result handled, so the scene
            // is completed as a failure right away.
            photoTargetBusy=false;photoResultHandled=true;photoPendingTarget="";photoPendingFixed=false;
            cameraPendingToken=-1L;
            record("camera_request_skipped",0,"app","sequence",photoSessionId,"targetRevision",revision,
                "reason","transport_busy_or_invalid_frame");
            cameraScene.onVisionComplete(photoSessionId,false);
            cameraScene.setPhotoFeedback("上一请求正在结束，请稍后再点一次",false);
            syncPhotoIntroControls();
        }
    }
    /**
     * Any code other than "ru" is named as Chinese.
     */
    private static String photoLanguageName(String language){return "ru".equals(language)?"俄语":"中文";}
    /**
     * Drops issues for stale session or revision. The diagnostic is logged only for codes that
     * start with an uppercase letter, and a block index outside 0–23 is logged as -1.
     */
    private void handleCameraPhotoIssue(long sequence,long revision,String message,String code,int block){
        if(!acceptPhotoTargetResponse(sequence,revision))return;
        boolean fixed=photoPendingFixed;
        String target=photoPendingTarget;
        photoTargetBusy=false;photoResultHandled=true;
        photoPendingTarget="";photoPendingFixed=false;cameraPendingToken=-1L;
        // After a failed fixed switch, the requested language is remembered as the next intro
        // language.
        if(fixed)photoNextIntroLanguage=target;
        if(code!=null&&code.matches("[A-Z][A-Z_]{0,47}"))
            record("camera_response_diagnostic",0,"app","sequence",sequence,"targetRevision",revision,
                "reason",code,"blockIndex",block<0||block>=24?-1:block);
        record("camera_translation_error",0,"app","sequence",sequence,"targetRevision",revision,
            "targetLanguage",target,"message",message,
            "elapsedMs",Math.max(0,SystemClock.elapsedRealtime()-cameraRequestStartedAt));
        cameraScene.onVisionComplete(sequence,false);
        if(UserNoticePolicy.isInsufficient(message)){
            cameraScene.setPhotoFeedback("",false);
            showInsufficientBalanceNotice();
        }else cameraScene.setPhotoFeedback(fixed&&!photoDisplayedTarget.isEmpty()
                ?"未完成语言切换，当前译文已保留；点语言按钮可重试"
                :message,false);
        syncPhotoIntroControls();
    }
    /**
     * Silently ignores stale sessions, a non-current policy, a missing reader, empty text or a
     * non-primary language.
     */
    private void speakPhotoIntro(String language,String text){
        if(!acceptCameraResult(photoSessionId)||!photoIntroPolicy.isCurrent(photoSessionId,photoOwnerGeneration)
            ||readAloud==null||text==null||text.isEmpty())return;
        if(!photoPrimaryLanguage().equals(language))return;
        // The balance check comes before audio focus, so a blocked account never takes focus.
        if(AccountRequestHeaders.balanceBlocked()){showInsufficientBalanceNotice();return;}
        photoIntroPlaybackError=false;
        if(!acquirePhotoAudioFocus()){
            photoIntroPlaybackError=true;photoNextIntroLanguage=language;
            record("camera_intro_error",0,"app","sequence",photoSessionId,
                "introGeneration",photoIntroGeneration,"language",language,
                "reason","audio_focus_denied");
            cameraScene.setPhotoFeedback("暂时无法播放介绍，点播报按钮可重试",false);
            syncPhotoIntroControls();
            return;
        }
        // Recording ownership here lets a later focus loss stop this speech through
        // stopPhotoIntroSpeech instead of the generic interruption path.
        photoSpeechOwned=true;photoSpeechSessionId=photoSessionId;
        photoSpeechGeneration=photoOwnerGeneration;photoSpeakingLanguage=language;
        startReadAloud(text,language,false,true);
        syncPhotoIntroControls();
    }

    /**
     * Releases any earlier listener first, which bumps the epoch, then bumps it again for the new
     * listener. Callbacks from older listeners therefore see a different epoch and do nothing.
     */
    private boolean acquirePhotoAudioFocus(){
        releasePhotoAudioFocus();
        photoAudioManager=(AudioManager)getSystemService(AUDIO_SERVICE);
        if(playbackFocus==null&&photoAudioManager==null)return false;
        final long epoch=++photoFocusEpoch;
        photoFocusListener=focusChange->{
            // Android's loss codes (loss, transient loss, and transient loss that may duck) are
            // all negative, so any loss triggers the stop; gains are ignored.
            if(focusChange<0){
                runOnUiThread(()->{
                    // A newer focus request or a release makes this callback stale.
                    if(photoFocusEpoch!=epoch)return;
                    if(photoSpeechOwned)stopPhotoIntroSpeech("audio_focus_lost");
                    else{
                        if(readAloud!=null)readAloud.cancel();
                        CloudSpeechController input=playbackInput;
                        if(input!=null)input.setPlaybackActive(originalPlaybackGateActive());
                        playbackInput=null;
                        record("read_aloud_interrupted",0,"app","reason","audio_focus_lost");
                        releasePhotoAudioFocus();
                    }
                });
            }
        };
        try{
            // playbackFocus is preferred when present; otherwise the AudioManager request uses
            // STREAM_MUSIC with transient may-duck gain.
            if(playbackFocus!=null){
                if(playbackFocus.request(photoFocusListener))return true;
            }else{
                int result=photoAudioManager.requestAudioFocus(photoFocusListener,
                    AudioManager.STREAM_MUSIC,AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
                if(result==AudioManager.AUDIOFOCUS_REQUEST_GRANTED)return true;
            }
        }catch(RuntimeException ignored){}
        releasePhotoAudioFocus();
        return false;
    }
    private void releasePhotoAudioFocus(){
        // The epoch is bumped even when nothing is held, which turns any queued loss callback into
        // a no-op.
        photoFocusEpoch++;
        if(playbackFocus!=null&&photoFocusListener!=null){
            try{playbackFocus.abandon(photoFocusListener);}
            catch(RuntimeException ignored){}
        }else if(photoAudioManager!=null&&photoFocusListener!=null){
            try{photoAudioManager.abandonAudioFocus(photoFocusListener);}
            catch(RuntimeException ignored){}
        }
        photoFocusListener=null;
    }

    /**
     * For callers without unplaced blocks, empty arrays are passed for those blocks and their
     * usage.
     */
    private void handleCameraPhotoResult(long sequence,JSONArray blocks,JSONObject usage,JSONObject observation){
        handleCameraPhotoResult(sequence,blocks,usage,observation,new JSONArray(),new JSONArray());
    }

    private void handleCameraPhotoResult(long sequence,JSONArray placed,JSONObject placedUsage,
            JSONObject observation,JSONArray unplaced,JSONArray unplacedUsage){
        // The result is tagged with the current photoTargetRevision, so it is matched to the most
        // recent target request.
        handleCameraPhotoTargetResult(sequence,photoTargetRevision,placed,placedUsage,observation,unplaced,unplacedUsage);
    }

    /*
     * Runs the camera photo-translation flow and keeps its state in one set of fields. openCamera
     * switches to text mode, pauses speech input and asks for camera permission if needed.
     * translateCameraFrame takes one JPEG per photo session and starts a target request.
     * handleCameraPhotoTargetResult checks the returned translation direction, caches the result per
     * target language and passes it to applyPhotoTargetResult, which paints blocks, picks feedback
     * text and starts intro playback. closeCamera cancels pending work and clears the scene; later
     * results are then dropped by acceptCameraResult.
     */
    /**
     * 1536 * 1024 = 1,572,864 bytes; translateCameraFrame silently ignores larger frames rather
     * than shrinking them.
     */
    private static final int MAX_PHOTO_IMAGE_BYTES = 1536 * 1024;
    private boolean cameraPermissionRequested;
    private boolean cameraPermissionInFlight;

    /**
     * Receives one translation response, drops it if stale or blockless, checks the translation
     * direction, clears the pending-request state, caches the result and then applies it or keeps
     * the current display.
     */
    private void handleCameraPhotoTargetResult(
        long sequence,
        long targetRevision,
        JSONArray blocks,
        JSONObject intro,
        JSONObject decision,
        JSONArray unplaced,
        JSONArray warnings
    ) {
        if (!acceptPhotoTargetResponse(sequence, targetRevision)) return;
        if (blocks == null) return;
        String source = decision == null ? "none" : decision.optString("source", "none");
        // With no decision object, the target is inferred from the source, and the source is then
        // always "none"; otherwise the server's target is used as given.
        String usedTarget = decision == null
            ? PhotoIntroPolicy.resolveTarget(source, photoRequestedTarget)
            : decision.optString("target", "");
        String directionBasis = decision == null ? "" : decision.optString("basis", "");
        // A manual (fixed) request must come back in the language the user picked; an automatic
        // one must match what resolveTarget gives for the detected source.
        String expectedTarget = photoPendingFixed
            ? photoPendingTarget
            : PhotoIntroPolicy.resolveTarget(source, photoRequestedTarget);
        // Rules per decision basis. Manual requests need basis "manual" and the picked target.
        // Basis "text" needs a zh/ru pair or a mixed source: source "zh" with target "ru" passes,
        // but "zh" to "zh" fails. Basis "preferred" needs the preferred target, and any other
        // basis fails.
        boolean directionMatches = decision == null
            ? usedTarget.equals(expectedTarget)
            : photoPendingFixed
            ? "manual".equals(directionBasis) && usedTarget.equals(photoPendingTarget)
            : "text".equals(directionBasis)
            ? ("mixed".equals(source)
                || ("zh".equals(source) && "ru".equals(usedTarget))
                || ("ru".equals(source) && "zh".equals(usedTarget)))
            : "preferred".equals(directionBasis) && usedTarget.equals(photoRequestedTarget);
        // Any target other than zh or ru, or a direction mismatch, goes to the issue path with
        // code "DIRECTION" and nothing is cached or shown.
        if (!("zh".equals(usedTarget) || "ru".equals(usedTarget)) || !directionMatches) {
            handleCameraPhotoIssue(
                sequence,
                targetRevision,
                "\u56fe\u7247\u7ffb\u8bd1\u65b9\u5411\u672a\u80fd\u786e\u8ba4\uff0c\u8bf7\u518d\u8bd5\u4e00\u6b21",
                "DIRECTION",
                -1
            );
            return;
        }
        // Saved before photoPendingFixed is cleared below, because it decides the manual-retry
        // branch and whether the intro is spoken at once.
        boolean manualTarget = photoPendingFixed;
        // Null unplaced or warnings become empty arrays, so later length() calls and warning loops
        // never meet null.
        PhotoTargetResult result = new PhotoTargetResult(
            blocks,
            intro,
            decision,
            unplaced == null ? new JSONArray() : unplaced,
            warnings == null ? new JSONArray() : warnings,
            usedTarget
        );
        // From here the request counts as finished: the busy flag, pending target and pending
        // token are all cleared before applying, so a new request can start.
        photoTargetBusy = false;
        photoResultHandled = true;
        photoPendingTarget = "";
        photoPendingFixed = false;
        cameraPendingToken = -1L;
        boolean untranslatedPhotoWithoutBlocks = untranslatedPhotoWithoutBlocks(result);
        if (untranslatedPhotoWithoutBlocks) photoTargetResults.remove(usedTarget);
        else photoTargetResults.put(usedTarget, result);
        // blockCount is placed plus unplaced; elapsedMs is clamped at zero in case
        // cameraRequestStartedAt is later than now.
        record(
            "camera_translation",
            0L,
            "app",
            "blockCount",
            blocks.length() + result.unplaced.length(),
            "sequence",
            sequence,
            "targetRevision",
            targetRevision,
            "placedBlockCount",
            blocks.length(),
            "unplacedBlockCount",
            result.unplaced.length(),
            "sourceLanguage",
            source,
            "targetLanguage",
            usedTarget,
            "reason",
            result.warnings.toString(),
            "note",
            photoDirectionNote(result, directionBasis),
            "elapsedMs",
            Math.max(0L, SystemClock.elapsedRealtime() - cameraRequestStartedAt)
        );
        // A manual language switch that produced nothing keeps the translation already on screen.
        // The attempted language is set as the next intro language so the language button can
        // retry, and the result is not applied.
        if (manualTarget && untranslatedPhotoWithoutBlocks && !photoDisplayedTarget.isEmpty()) {
            photoNextIntroLanguage = usedTarget;
            cameraScene.setPhotoFeedback(
                "\u672a\u53d6\u5f97\u65b0\u8bed\u8a00\u8bd1\u6587\uff0c\u539f\u8bd1\u6587\u5df2\u4fdd\u7559\uff1b\u70b9\u8bed\u8a00\u6309\u94ae\u53ef\u91cd\u8bd5",
                false
            );
            syncPhotoIntroControls();
            return;
        }
        // Manual requests pass openIntro = true so a ready intro is spoken right away.
        applyPhotoTargetResult(sequence, result, manualTarget);
    }

    /**
     * Builds a log string that counts block directions over placed and unplaced blocks; null
     * entries are skipped and not counted. Example: one zh→ru placed block and one unplaced block
     * with source "en" give "blockPolicy=zh-ru-pair;introBasis=text;zhToRu=1;ruToZh=0;other=1".
     */
    private static String photoDirectionNote(PhotoTargetResult result, String basis) {
        int zhToRu = 0;
        int ruToZh = 0;
        int other = 0;
        JSONArray[] arrays = {result.blocks, result.unplaced};
        for (JSONArray array : arrays) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject block = array.optJSONObject(i);
                if (block == null) continue;
                String source = block.optString("source", "");
                String target = block.optString("target", "");
                if ("zh".equals(source) && "ru".equals(target)) zhToRu++;
                else if ("ru".equals(source) && "zh".equals(target)) ruToZh++;
                else other++;
            }
        }
        return "blockPolicy=zh-ru-pair;introBasis=" + basis
            + ";zhToRu=" + zhToRu + ";ruToZh=" + ruToZh + ";other=" + other;
    }

    /**
     * True only when both block arrays are empty and the warnings contain UNTRANSLATED_TEXT; empty
     * arrays with only NO_READABLE_TEXT give false.
     */
    private static boolean untranslatedPhotoWithoutBlocks(PhotoTargetResult result) {
        if (result.blocks.length() + result.unplaced.length() != 0) return false;
        for (int i = 0; i < result.warnings.length(); i++) {
            if ("UNTRANSLATED_TEXT".equals(result.warnings.optString(i))) return true;
        }
        return false;
    }

    /**
     * Shows a validated result, but only if the frame is still current and the photo owner
     * generation has not changed since the request.
     */
    private void applyPhotoTargetResult(long sequence, PhotoTargetResult result, boolean openIntro) {
        if (!acceptCameraResult(sequence)) return;
        if (!photoIntroPolicy.isCurrent(sequence, photoOwnerGeneration)) return;
        // A details dialog built from the previous result would show stale blocks, so it is closed
        // first.
        if (photoUnplacedDialog != null) {
            photoUnplacedDialog.dismiss();
            photoUnplacedDialog = null;
        }
        photoDisplayedTarget = result.target;
        photoDisplayedTextIncomplete = untranslatedPhotoWithoutBlocks(result);
        photoTextPartial = false;
        // Either warning marks the text as partial; the details dialog gets this flag through
        // photoTextPartial.
        for (int i = 0; i < result.warnings.length(); i++) {
            String warning = result.warnings.optString(i);
            if ("UNTRANSLATED_TEXT".equals(warning) || "TEXT_LIMIT_REACHED".equals(warning)) {
                photoTextPartial = true;
            }
        }
        photoPlacedBlocks = result.blocks;
        photoUnplacedBlocks = result.unplaced;
        // Reset for each shown result so the next intro language starts from the primary language.
        photoNextIntroLanguage = photoPrimaryLanguage();
        photoIntroPlaybackError = false;
        cameraScene.setVisionResult(sequence, result.blocks);
        cameraScene.onVisionComplete(sequence, true);
        savePhotoHistory(sequence, result);
        // An intro is remembered only if its language equals the result's target; a mismatched
        // intro is ignored, and selectCachedPhotoIntro then picks from what is already cached.
        if (result.intro != null) {
            String text = result.intro.optString("text", "").trim();
            String introLanguage = result.intro.optString("language", "");
            if (result.target.equals(introLanguage)) {
                rememberPhotoIntro(text, introLanguage);
            }
        }
        selectCachedPhotoIntro();
        // Status depends on placed blocks first, then on unplaced blocks and whether an intro text
        // is now available, so it must run after selectCachedPhotoIntro.
        cameraScene.setVisionState(result.blocks.length() == 0
            ? (photoUnplacedBlocks.length() > 0
                ? "\u8bd1\u6587\u53ef\u70b9\u8865\u5145\u8bd1\u6587\u67e5\u770b"
                : photoIntroText.isEmpty()
                ? "\u6682\u672a\u627e\u5230\u6e05\u6670\u5185\u5bb9\uff0c\u53ef\u91cd\u62cd"
                : "\u7167\u7247\u5df2\u5904\u7406")
            : (photoIntroText.isEmpty()
                ? "\u8bd1\u6587\u5df2\u663e\u793a\uff0c\u672c\u6b21\u6ca1\u6709\u53ef\u7528\u4ecb\u7ecd"
                : "\u8bd1\u6587\u5df2\u663e\u793a\uff0c\u53ef\u70b9\u5587\u53ed\u91cd\u542c\u4ecb\u7ecd"));
        syncPhotoIntroControls();
        // Read after setVisionResult so the counts reflect the blocks just painted.
        CameraSceneView.LayoutDiagnostics layout = cameraScene.getTranslationLayoutDiagnostics();
        record(
            "camera_text_layout",
            0L,
            "app",
            "sequence",
            sequence,
            "blockCount",
            layout.total,
            "paintedBlockCount",
            layout.painted,
            "skippedSmallBlockCount",
            layout.skippedSmall,
            "ellipsizedBlockCount",
            layout.ellipsized,
            "overlapPairCount",
            layout.overlapPairs,
            "placedBlockCount",
            photoPlacedBlocks.length(),
            "unplacedBlockCount",
            photoUnplacedBlocks.length()
        );
        boolean untranslated = false;
        boolean noText = false;
        boolean trimmed = false;
        for (int i = 0; i < result.warnings.length(); i++) {
            String warning = result.warnings.optString(i);
            if ("UNTRANSLATED_TEXT".equals(warning)) untranslated = true;
            else if ("NO_READABLE_TEXT".equals(warning)) noText = true;
            else if ("TEXT_LIMIT_REACHED".equals(warning)) trimmed = true;
        }
        int visibleBlockCount = result.blocks.length() + photoUnplacedBlocks.length();
        // Feedback is chosen in priority order: text-limit trimming, then nothing to show at all,
        // untranslated text, unplaced blocks, mixed-language source, intro only, silence when an
        // intro exists or intro playback is muted, and finally the no-intro message.
        if (trimmed) {
            cameraScene.setPhotoFeedback(
                visibleBlockCount > 0
                    ? "\u7167\u7247\u6587\u5b57\u8f83\u591a\uff0c\u5df2\u5148\u663e\u793a\u90e8\u5206\u8bd1\u6587\uff1b\u53ef\u5206\u533a\u62cd\u7167\u67e5\u770b\u5176\u4f59\u5185\u5bb9"
                    : "\u7167\u7247\u6587\u5b57\u8f83\u591a\uff0c\u8bf7\u5206\u533a\u62cd\u7167\u4ee5\u4fbf\u5b8c\u6574\u7ffb\u8bd1",
                false
            );
        } else if (visibleBlockCount == 0 && photoIntroText.isEmpty()) {
            cameraScene.setPhotoFeedback(
                untranslated
                    ? "\u8fd9\u5f20\u7167\u7247\u6682\u672a\u8bd1\u51fa\uff0c\u8bf7\u7f29\u5c0f\u53d6\u666f\u8303\u56f4\u91cd\u62cd"
                    : noText
                    ? "\u672a\u627e\u5230\u6e05\u6670\u6587\u5b57\uff0c\u8bf7\u9760\u8fd1\u4e00\u70b9\u91cd\u62cd"
                    : "\u6682\u672a\u627e\u5230\u6e05\u6670\u6587\u5b57\u6216\u53ef\u786e\u8ba4\u7269\u4f53\uff0c\u8bf7\u6362\u4e2a\u89d2\u5ea6\u91cd\u62cd",
                false
            );
        } else if (untranslated) {
            cameraScene.setPhotoFeedback(
                photoUnplacedBlocks.length() > 0
                    ? "\u90e8\u5206\u6587\u5b57\u6682\u672a\u8bd1\u51fa\uff0c\u5176\u4f59\u53ef\u70b9\u8bd1\u6587\u67e5\u770b"
                    : "\u90e8\u5206\u6587\u5b57\u6682\u672a\u8bd1\u51fa\uff0c\u8bf7\u7ed3\u5408\u539f\u56fe\u786e\u8ba4",
                true
            );
        } else if (photoUnplacedBlocks.length() > 0) {
            cameraScene.setPhotoFeedback(
                "\u6709\u4e9b\u8bd1\u6587\u672a\u80fd\u5b9a\u4f4d\uff0c\u53ef\u70b9\u8bd1\u6587\u67e5\u770b",
                true
            );
        } else if (visibleBlockCount > 0
            && result.decision != null
            && "mixed".equals(result.decision.optString("source", ""))
        ) {
            cameraScene.setPhotoFeedback("\u591a\u8bed\u6587\u5b57\u5df2\u5206\u522b\u7ffb\u8bd1", true);
        } else if (visibleBlockCount == 0 && !photoIntroText.isEmpty()) {
            cameraScene.setPhotoFeedback(
                "\u672c\u6b21\u672a\u8bc6\u522b\u5230\u8bd1\u6587\uff0c\u5148\u4ecb\u7ecd\u7167\u7247\u5185\u5bb9\uff1b\u53ef\u91cd\u65b0\u62cd\u7167",
                false
            );
        } else if (!photoIntroText.isEmpty() || photoIntroPolicy.isMuted()) {
            cameraScene.setPhotoFeedback("", false);
        } else {
            cameraScene.setPhotoFeedback(
                "\u8bd1\u6587\u5df2\u663e\u793a\uff0c\u672c\u6b21\u6682\u65e0\u53ef\u7528\u4ecb\u7ecd",
                true
            );
        }
        record(
            "camera_intro_ready",
            0L,
            "app",
            "sequence",
            sequence,
            "targetRevision",
            photoTargetRevision,
            "language",
            photoIntroLanguage,
            "characters",
            photoIntroText.length()
        );
        // Manual switches speak the intro directly; automatic results defer to
        // maybeSpeakPhotoIntro.
        if (openIntro && !photoIntroText.isEmpty()) speakPhotoIntro();
        else maybeSpeakPhotoIntro();
    }

    /**
     * Opens the full-text dialog only for the current, visible photo session that has at least one
     * block and no dialog already showing.
     */
    private void showUnplacedText() {
        if (blockForRequiredUpdate()) return;
        if (destroyed || !foreground || !cameraActive) return;
        if (photoPlacedBlocks.length() + photoUnplacedBlocks.length() == 0) return;
        if (!photoIntroPolicy.isCurrent(photoSessionId, photoOwnerGeneration)) return;
        if (photoUnplacedDialog != null && photoUnplacedDialog.isShowing()) return;
        Dialog dialog = PhotoTextDetailsDialog.create(
            this,
            photoPlacedBlocks,
            photoUnplacedBlocks,
            photoTextPartial,
            uiLanguage
        );
        photoUnplacedDialog = dialog;
        // Clears the field only if it still points at this dialog, so closing an old dialog cannot
        // forget a newer one.
        dialog.setOnDismissListener(finished -> {
            if (photoUnplacedDialog == dialog) photoUnplacedDialog = null;
        });
        PhotoTextDetailsDialog.show(dialog);
    }

    /**
     * Time of the last "camera_scene_invalidated" record, in elapsedRealtime milliseconds, used to
     * throttle that event.
     */
    private long lastCameraInvalidationRecord;

    /**
     * Records counters from the scene's diagnostic snapshot; it does nothing unless the camera is
     * active, so closeCamera must call it before clearing cameraActive.
     */
    private void recordCameraHealth() {
        if (!cameraActive || cameraScene == null || destroyed) return;
        CameraSceneView.Diagnostics health = cameraScene.diagnosticSnapshot();
        record(
            "camera_health",
            0L,
            "app",
            "previewFrames",
            health.previewFrames,
            "imageFrames",
            health.imageFrames,
            "sampledFrames",
            health.sampledFrames,
            "policyOffers",
            health.policyOffers,
            "encodedFrames",
            health.encodedFrames,
            "encodeFailures",
            health.encodeFailures,
            "deliveredFrames",
            health.deliveredFrames,
            "motionResets",
            health.motionResets,
            "cropChanges",
            health.cropChanges,
            "lastImageAgeMs",
            health.lastImageAgeMs,
            "lastPreviewAgeMs",
            health.lastPreviewAgeMs,
            "lastSkipReason",
            health.lastSkipReason
        );
    }

    /**
     * Invalidates the intro, cancels the translator and logs the dropped request once before
     * clearing its token. Because the token is reset, a second call does not log the same request
     * again.
     */
    private void cancelCameraTranslation(String reason) {
        invalidatePhotoIntro(reason);
        if (visionTranslator != null) visionTranslator.cancel();
        if (cameraPendingToken > 0L) {
            record(
                "camera_request_cancelled",
                0L,
                "app",
                "sequence",
                cameraPendingToken,
                "reason",
                reason,
                "elapsedMs",
                Math.max(0L, SystemClock.elapsedRealtime() - cameraRequestStartedAt)
            );
            cameraPendingToken = -1L;
        }
        long now = SystemClock.elapsedRealtime();
        // Logs at most once per 2000 ms: cancels at 10,000 and 11,500 ms give one record, and one
        // at 12,100 ms gives another. closeCamera clears cameraActive first, so closing never logs
        // this event.
        if (cameraActive && now - lastCameraInvalidationRecord >= 2000L) {
            lastCameraInvalidationRecord = now;
            record("camera_scene_invalidated", 0L, "app", "reason", reason);
        }
    }

    /**
     * Gate shared by frame submission and result display: a response is used only while the
     * activity is alive, visible, not in manual input, in camera text mode and showing the same
     * frame sequence.
     */
    private boolean acceptCameraResult(long sequence) {
        return !destroyed
            && foreground
            && !manualInputBusy
            && cameraTextActive()
            && cameraScene != null
            && cameraScene.isFrameCurrent(sequence);
    }

    /**
     * Starts at most one translation per photo session, and only for a current frame, an allowed
     * paid action and a non-empty JPEG within the size limit.
     */
    private void translateCameraFrame(byte[] jpegBytes, int imageWidth, int imageHeight, long sequence) {
        if (!acceptCameraResult(sequence)) return;
        if (!allowPaidAction()) return;
        // A new sequence starts a new photo session before the single-submission check below.
        if (!photoIntroPolicy.isCurrent(sequence, photoOwnerGeneration)) beginPhotoSession(sequence);
        // A photo is submitted for translation only once.
        if (photoJpeg != null) return;
        if (jpegBytes == null || jpegBytes.length == 0 || jpegBytes.length > MAX_PHOTO_IMAGE_BYTES) return;
        // The bytes are copied, so later reuse of the caller's buffer cannot change the stored
        // photo.
        photoJpeg = Arrays.copyOf(jpegBytes, jpegBytes.length);
        photoImageWidth = imageWidth;
        photoImageHeight = imageHeight;
        record("camera_frame_offered", 0L, "app", "sequence", sequence, "width", imageWidth, "height", imageHeight);
        startPhotoTargetRequest(photoRequestedTarget, false);
    }

    /**
     * The scene runs only while the activity is alive, visible, in camera mode and not in manual
     * input; call this after any of those flags changes.
     */
    private void updateCameraActivity() {
        syncAccountActivity();
        if (cameraScene == null) return;
        cameraScene.setSceneActive(
            !destroyed
                && foreground
                && cameraActive
                && !manualInputBusy
        );
    }

    /**
     * Refused while a translation room exists or is being created; otherwise switches into
     * text-camera mode and requests camera permission if it is not yet granted.
     */
    private void openCamera() {
        if (currentRoom != null || roomCreating) {
            AppNotice.show(this,
                "\u8bf7\u5148\u7ed3\u675f\u7ffb\u8bd1\u623f\u95f4\uff0c\u518d\u4f7f\u7528\u62cd\u7167\u7ffb\u8bd1");
            return;
        }
        invalidateSpeakerPending();
        // Opening an already open camera does nothing, so state and the "camera_opened" record are
        // not duplicated.
        if (destroyed || !foreground || cameraActive) return;
        if (!allowPaidAction()) return;
        stopHoldReadAloud();
        cameraActive = true;
        record("camera_opened", 0L, "app", "cameraMode", "text");
        cameraMode = CameraSceneView.Mode.TEXT;
        cameraScene.setMode(CameraSceneView.Mode.TEXT);
        cameraSheet.setOpen(true);
        suspendForCameraText();

        // Hold-to-talk state is reset before the permission prompt so no hold capture is left
        // running behind it; 42 is the request code passed to the system.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            cameraPermissionRequested = true;
            cameraPermissionInFlight = true;
            holdRequested = false;
            holdAwaitingRelease = false;
            subtitles.cancelHoldCapture();
            requestPermissions(new String[] {Manifest.permission.CAMERA}, 42);
        }
        updateCameraActivity();
        updateCaptureControls();
        hideSystemBars();
    }

    /**
     * Tears down camera mode: pending photo-library state is dropped and translation cancelled
     * before the scene is cleared, then listening resumes.
     */
    private void closeCamera() {
        if (!cameraActive || destroyed) return;
        recordCameraHealth();
        cameraActive = false;
        pendingPhotoLibraryUri = null;
        photoLibraryAwaiting = false;
        photoLibraryOwner = "";
        record("camera_closed", 0L, "app");
        cancelCameraTranslation("camera_closed");
        cameraScene.setSceneActive(false);
        cameraScene.clearVisionResult();
        cameraSheet.setOpen(false);
        subtitles.requestApplyInsets();
        updateCaptureControls();
        startListening();
        hideSystemBars();
    }

    /**
     * Stops hold capture, queued listening restarts and any read-aloud in progress, then ends user
     * input, so camera text mode starts with no speech activity.
     */
    private void suspendForCameraText() {
        holdRequested = false;
        holdAwaitingRelease = false;
        subtitles.cancelHoldCapture();
        subtitles.removeCallbacks(resumeAfterReadAloud);
        if (readAloud != null && readAloudBusy) readAloud.cancel();
        finishUserInput("camera_text_opened");
    }

    /*
     * Runs the translation screen's main activity, deciding when live speech capture may run while
     * overlays such as the market, invite QR preview, camera and shared rooms take over the screen.
     * captureRequested is the single gate: it combines the required-update, onboarding, assistant,
     * market and room flags with the capture mode's own request flag. A closed market dialog is kept
     * as retiringMarket and polled until it releases the microphone; only then does listening restart.
     * Room events come through a listener tied to a UI generation, and each event updates subtitles,
     * diagnostics, capture state and notices. Several flags are volatile because other threads read
     * them.
     */
    /**
     * Handle of the room notice on screen; cancelled before a new one appears or on clear, so at
     * most one room notice is visible.
     */
    private AppNotice.Handle roomNoticeToast;
    private long roomNoticeAt;
    private String roomNotice = "";
    private String roomIssueScope = "";
    private String roomAudioState = "idle";
    private String roomPendingTyped = "";
    /**
     * Maps a remote utterance id to a local subtitle entry id in insertion order; onUtterance caps
     * it at 100 entries.
     */
    private final LinkedHashMap<String, Long> roomEntryIds = new LinkedHashMap<>();
    private Dialog roomSettingsDialog;
    private Dialog invitePreviewDialog;
    private AccountPortalClient invitePortalClient;
    /**
     * Each room listener captures this value when built, and every callback returns early once it
     * no longer matches, so events from an earlier connection are dropped.
     */
    private long roomUiGeneration;

    /**
     * Back presses are handled in a fixed priority order, and the first handler that claims the
     * press ends it. During a required update, back never falls through: it finishes the activity
     * unless a payment is in flight, and otherwise does nothing.
     */
    @Override
    public void onBackPressed() {
        if (requiredUpdateActive()) {
            if (appAssistant == null || !appAssistant.paymentInFlight()) {
                finish();
            }
            return;
        }
        if (onboarding != null && onboarding.back()) {
            return;
        }
        if (onboardingPreview) {
            exitRegistrationPreview();
            return;
        }
        if (appAssistant != null && appAssistant.handleBack()) {
            return;
        }
        if (rechargeReturnOrientation != null && !assistantShowing) {
            restoreOrientationAfterRecharge();
            return;
        }
        if (cameraActive) {
            // cancelPhotoEditor returns true when it consumed the press; only when it returns
            // false is the camera closed.
            if (!cameraScene.cancelPhotoEditor()) {
                closeCamera();
            }
        } else if (socialResultEntry != 0L && !continuousRequested) {
            closeSocialResult();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Calling marketBlocksCapture here can also clear retiringMarket as a side effect. In a room,
     * capture is refused while room input is not allowed.
     */
    private boolean captureRequested() {
        if (requiredUpdateActive()
                || onboarding != null
                || assistantShowing
                || marketBlocksCapture()
                || roomCreating
                || (currentRoom != null && !roomInputAllowed)) {
            return false;
        }
        return captureMode == SubtitleView.CaptureMode.CONTINUOUS
                ? continuousRequested : holdRequested;
    }

    /**
     * A busy read-aloud blocks capture only in a room, without a cloudSpeech controller, while
     * photo speech owns playback, or while the camera is open.
     */
    private boolean readAloudBlocksCapture() {
        if (!readAloudBusy) return false;
        return currentRoom != null || cloudSpeech == null || photoSpeechOwned || cameraActive;
    }

    private void showRoomSettings() {
        if (blockForRequiredUpdate()) return;
    }

    private void reconnectRoomClient() {
        if (roomClient != null) roomClient.reconnect();
    }

    private void closeRoomAsOwner() {
        finishRoomSession("owner_left");
    }

    /**
     * Callbacks can arrive after the activity has left the foreground or been destroyed; in that
     * case they end without showing anything.
     */
    private void kickParticipant(String participantId) {
        RoomSessionClient client = roomClient;
        if (client == null) return;
        client.kick(participantId, new RoomSessionClient.OperationListener() {
            @Override
            public void onDone() {
                if (destroyed || !foreground) return;
                AppNotice.show(MainActivity.this, ui("成员已移除", "Участник удалён"));
            }

            @Override
            public void onFailure(String errorCode) {
                if (destroyed || !foreground) return;
                AppNotice.show(MainActivity.this, ui(errorCode, "Не удалось удалить участника. Повторите."));
            }
        });
    }

    /**
     * Clears the field only if the dismissed dialog is still the current one, so dismissing an old
     * dialog does not drop a newer one.
     */
    private void onRoomSettingsDismissed(Dialog dialog, DialogInterface dialog1) {
        if (roomSettingsDialog == dialog) roomSettingsDialog = null;
        if (!destroyed) hideSystemBars();
    }
    private Integer rechargeReturnOrientation;

    private void showRoomHistory() {
        if (blockForRequiredUpdate()) return;
    }

    private MarketDialog marketDialog;
    private MarketDialog retiringMarket;
    private boolean marketShowing;
    /**
     * Opening requires relay settings, a usage snapshot, and either a social session or a device
     * account. The device token is passed only when there is no social session.
     */
    private void showMarket() {
        if (blockForRequiredUpdate()) return;
        if (destroyed || !foreground || cameraActive || manualInputBusy || marketBlocksCapture()) return;
        if (relayConfig == null || accountUsageSnapshot == null
                || (!relayConfig.socialSession() && deviceAccountIdentity == null)) {
            AppNotice.show(this, ui("请先登录并连接服务",
                    "Сначала войдите в аккаунт и подключитесь"));
            return;
        }
        // Stop all local input before the market takes over capture.
        holdRequested = false;
        holdAwaitingRelease = false;
        subtitles.cancelHoldCapture();
        if (readAloud != null && readAloudBusy) readAloud.cancel();
        finishUserInput("market_opened");
        marketShowing = true;
        try {
            String initialPostId = subtitles.getDisplayedMarketPostId();
            // The one-element array lets the dismiss lambda compare against this exact dialog. A
            // late dismiss from an older dialog then returns at the identity check.
            final MarketDialog[] open = new MarketDialog[1];
            MarketDialog dialog = new MarketDialog(
                    this,
                    relayConfig,
                    relayConfig.socialSession() ? null : deviceAccountIdentity.token(),
                    "ru".equals(uiLanguage),
                    () -> refreshAccountUsage(true),
                    () -> cloudSpeech == null || cloudSpeech.isCaptureReleased());
            open[0] = dialog;
            marketDialog = dialog;
            dialog.setOnDismiss(() -> {
                if (marketDialog != open[0]) return;
                marketDialog = null;
                marketShowing = false;
                // The dismissed dialog becomes retiringMarket, so marketBlocksCapture stays true
                // until that dialog reports capture released.
                retiringMarket = open[0];
                if (marketCapsuleFeed != null) marketCapsuleFeed.refreshNow();
                if (!destroyed) {
                    refreshAccountUsage(true);
                    hideSystemBars();
                    awaitMarketCaptureRelease(open[0], 0);
                    updateCaptureControls();
                }
            });
            // If the subtitles show a market post id, the market opens straight on that post; an
            // empty id opens the default view.
            if (initialPostId.isEmpty()) dialog.show();
            else dialog.showPost(initialPostId);
            updateCaptureControls();
        } catch (Exception e) {
            marketDialog = null;
            marketShowing = false;
            AppNotice.show(this, ui("大市场暂时无法打开，请重试", "Не удалось открыть рынок. Повторите."));
            if (foreground) startListening();
        }
    }

    /**
     * The fields are cleared before close(), so the dialog's own dismiss callback fails its
     * identity check, and this method does the retiring and polling itself.
     */
    private void closeMarket() {
        MarketDialog current = marketDialog;
        marketDialog = null;
        marketShowing = false;
        if (current != null) {
            retiringMarket = current;
            current.close();
            if (!destroyed) awaitMarketCaptureRelease(current, 0);
        }
    }

    /**
     * Drops retiringMarket as soon as it reports capture released, so a finished market stops
     * blocking capture on the next check.
     */
    private boolean marketBlocksCapture() {
        if (retiringMarket != null && retiringMarket.captureReleased()) retiringMarket = null;
        return marketShowing || retiringMarket != null;
    }

    /**
     * Stops if the activity is destroyed or another dialog is now retiring. On release it restarts
     * listening only when in the foreground with no market open.
     */
    private void awaitMarketCaptureRelease(MarketDialog dialog, int attempts) {
        if (destroyed || retiringMarket != dialog) return;
        if (dialog.captureReleased()) {
            retiringMarket = null;
            if (foreground && !marketShowing) startListening();
            updateCaptureControls();
            return;
        }
        // Poll every 25 ms, up to 120 times, until the closing market releases capture.
        if (attempts < 120) {
            subtitles.postDelayed(() -> awaitMarketCaptureRelease(dialog, attempts + 1), 25L);
        } else {
            AppNotice.show(this, ui("录音正在结束，请稍后手动恢复翻译", "Запись завершается. Чуть позже включите перевод."));
        }
    }

    private void showInvitePreview() {
        if (blockForRequiredUpdate()) return;
        // invitePreviewDialog being non-null keeps the preview to one instance at a time.
        if (destroyed || !foreground || cameraActive || manualInputBusy || invitePreviewDialog != null) return;
        cancelRealtimeHistoryReview();
        try {
            if (relayConfig == null
                    || (!relayConfig.socialSession() && deviceAccountIdentity == null)) {
                AppNotice.show(this, ui("请先登录并连接服务", "Сначала войдите в аккаунт"));
                return;
            }
            AccountPortalClient portalClient = new AccountPortalClient(relayConfig,
                    relayConfig.socialSession() ? null : deviceAccountIdentity.token());
            invitePortalClient = portalClient;
            Dialog created = InvitePreviewDialog.create(this, uiLanguage, portalClient);
            invitePreviewDialog = created;
            created.setOnDismissListener(dialog -> {
                if (invitePreviewDialog == created) invitePreviewDialog = null;
                // The portal client is closed exactly once: here if this dialog still owns it, or
                // in the catch block if setup failed.
                if (invitePortalClient == portalClient) {
                    invitePortalClient = null;
                    portalClient.close();
                }
                if (!destroyed) hideSystemBars();
            });
            PreviewDialogStyle.show(created);
        } catch (Exception e) {
            // Covers failures from creating the portal client, creating the dialog or showing it;
            // the client field is released so a later attempt starts fresh.
            if (invitePortalClient != null) {
                invitePortalClient.close();
                invitePortalClient = null;
            }
            AppNotice.show(this, ui("二维码暂不可用，请重试", "Не удалось показать QR-код. Повторите."));
        }
    }

    private void showRoomInvitation() {
        if (blockForRequiredUpdate()) return;
    }

    private void createRoom(String roomCode, String password) {
    }

    private RoomSessionClient.Listener createRoomListener(final long connectionUiGeneration) {
        return new RoomSessionClient.Listener() {
            @Override
            public void onRoom(RoomSessionClient.Room room) {
            }

            @Override
            public void onParticipants(JSONArray participants) {
                if (destroyed || connectionUiGeneration != roomUiGeneration) return;
                roomParticipants = participants;
                recordRoomDiagnostic("room_participants", "membership", "UPDATED", participants.length());
                updateRoomInvitationStatus();
            }

            @Override
            public void onUtterance(RoomTranscriptStore.Utterance utterance) {
                if (destroyed || connectionUiGeneration != roomUiGeneration || currentRoom == null) return;
                // A known remote id reuses its local entry id, so later revisions of an utterance
                // update the same subtitle row.
                Long entryIdBoxed = roomEntryIds.get(utterance.id);
                if (entryIdBoxed == null) {
                    entryIdBoxed = CloudSpeechController.allocateUtteranceId();
                    roomEntryIds.put(utterance.id, entryIdBoxed);
                }
                // Keep only the 100 most recently added remote ids.
                while (roomEntryIds.size() > 100) {
                    // Lookups with get do not reorder the map, so eviction follows first
                    // insertion: the 101st distinct id removes the oldest key. If an evicted id
                    // arrives again, it gets a fresh entry id and a new row.
                    roomEntryIds.remove(roomEntryIds.keySet().iterator().next());
                }
                long entryId = entryIdBoxed;
                boolean self = currentRoom.participantId.equals(utterance.participantId);
                subtitles.updateRoomEntry(currentRoom.id, entryId, utterance.sequence,
                        utterance.startedAt, self ? ui("我", "Я") : utterance.name, self,
                        utterance.sourceText, utterance.sourceLanguage, utterance.translationZh,
                        utterance.translationRu, utterance.sourceFinal, utterance.translationFinal,
                        utterance.translationError);
                // Typed text waiting for its room echo is cleared when this participant's
                // utterance matches it after normalization and trimming; the manual draft is
                // cleared only if it still holds that same text.
                if (self && !roomPendingTyped.isEmpty()) {
                    String normalized = ChineseNormalizer.normalize(utterance.sourceText).trim();
                    if (normalized.equals(roomPendingTyped)) {
                        if (manualDraft.equals(roomPendingTyped)) manualDraft = "";
                        roomPendingTyped = "";
                    }
                }
                lastAsrAt = SystemClock.elapsedRealtime();
                if (utterance.translationFinal) lastTranslationAt = lastAsrAt;
                record("room_utterance", entryId, "room", "sequence", utterance.sequence,
                        "targetRevision", utterance.revision, "roomId", currentRoom.id,
                        "participantId", utterance.participantId, "remoteUtteranceId", utterance.id,
                        "original", utterance.sourceText, "sourceLanguage", utterance.sourceLanguage,
                        "complete", utterance.translationFinal, "errorCode", utterance.translationError,
                        "characters", utterance.sourceText.codePointCount(0, utterance.sourceText.length()));
                // One translation record is written for each non-empty target language, so an
                // utterance can produce zero, one or two records.
                if (!utterance.translationZh.isEmpty()) {
                    record("room_translation", entryId, "room", "roomId", currentRoom.id,
                            "participantId", utterance.participantId, "remoteUtteranceId", utterance.id,
                            "sequence", utterance.sequence, "targetRevision", utterance.revision,
                            "targetLanguage", "zh", "translation", utterance.translationZh,
                            "complete", utterance.translationFinal);
                }
                if (!utterance.translationRu.isEmpty()) {
                    record("room_translation", entryId, "room", "roomId", currentRoom.id,
                            "participantId", utterance.participantId, "remoteUtteranceId", utterance.id,
                            "sequence", utterance.sequence, "targetRevision", utterance.revision,
                            "targetLanguage", "ru", "translation", utterance.translationRu,
                            "complete", utterance.translationFinal);
                }
            }

            @Override
            public void onState(String audioState) {
                if (destroyed || connectionUiGeneration != roomUiGeneration) return;
                roomAudioState = audioState;
                if (audioState.equals("ready") || audioState.equals("listening")) {
                    clearRoomNotice();
                    subtitles.setRoomDisconnected(false);
                } else if (audioState.equals("disconnected")) {
                    subtitles.setRoomDisconnected(true);
                }
                recordRoomDiagnostic("room_state", audioState, "STATE_CHANGED", roomParticipants.length());
                synchronized (healthStateGate) {
                    // Maps room states to capture states: listening stays listening,
                    // audio_connecting and connecting become connecting, and every other state,
                    // including ready and disconnected, becomes paused.
                    captureState = audioState.equals("listening") ? "listening"
                            : audioState.equals("audio_connecting") || audioState.equals("connecting")
                            ? "connecting" : "paused";
                }
                if (audioState.equals("disconnected") || audioState.equals("paused")) {
                    // Paused always cancels a continuous request. Disconnected keeps it only in
                    // continuous mode while in the foreground, so listening can resume once the
                    // room is ready again. A hold request is always cancelled.
                    if (audioState.equals("paused") || !foreground
                            || captureMode != SubtitleView.CaptureMode.CONTINUOUS) {
                        continuousRequested = false;
                    }
                    holdRequested = false;
                    subtitles.cancelHoldCapture();
                }
                updateRoomInvitationStatus();
                updateCaptureControls();
                // Listening restarts only on the ready state, and only if input is allowed and a
                // capture request is still pending.
                if (audioState.equals("ready") && foreground && currentRoom != null
                        && roomInputAllowed && captureRequested()) startListening();
            }

            @Override
            public void onDiagnostic(String stage, String errorCode, int participants) {
                if (destroyed || connectionUiGeneration != roomUiGeneration) return;
                if ("authenticated".equals(stage)) {
                    clearRoomNotice();
                    subtitles.setRoomDisconnected(false);
                }
                recordRoomDiagnostic("room_diagnostic", stage, errorCode, participants);
            }

            @Override
            public void onIssue(String message) {
                if (destroyed || connectionUiGeneration != roomUiGeneration) return;
                recordRoomDiagnostic("room_issue", "ui", "CLIENT_ISSUE", roomParticipants.length());
                // An issue while the room is being created ends the session as create_failed and
                // shows the message directly. Later issues go through the deduplicated room
                // notice.
                if (roomCreating) {
                    finishRoomSession("create_failed");
                    if (foreground) AppNotice.show(MainActivity.this, message);
                } else {
                    showRoomNotice(message);
                    updateRoomInvitationStatus();
                }
            }

            @Override
            public void onClosed(String reason) {
                if (destroyed || connectionUiGeneration != roomUiGeneration) return;
                finishRoomSession(reason);
            }
        };
    }
    private boolean roomInputAllowed;
    private JSONArray roomParticipants = new JSONArray();

    /**
     * Resetting roomNoticeAt to zero means the next notice, even an identical one, is not treated
     * as a duplicate.
     */
    private void clearRoomNotice() {
        roomNotice = "";
        roomNoticeAt = 0L;
        if (roomNoticeToast != null) {
            roomNoticeToast.cancel();
            roomNoticeToast = null;
        }
        if (subtitles != null) subtitles.clearScopedIssue(roomIssueScope);
    }

    private void showRoomNotice(String message) {
        if (subtitles != null) subtitles.clearScopedIssue(roomIssueScope);
        // A null message, and any message while the UI language is Russian, is replaced by the
        // fixed room-unavailable text.
        if (message == null || "ru".equals(uiLanguage)) {
            message = ui("房间暂不可用，请重试",
                    "Комната недоступна. Попробуйте позже.");
        }
        long now = SystemClock.elapsedRealtime();
        // The same notice within two seconds is not shown again.
        boolean duplicate = message.equals(roomNotice) && now - roomNoticeAt < 2_000L;
        // The timestamp updates even for a suppressed duplicate. For example, the same message
        // every 1.5 s keeps being suppressed after the first display, because each repeat falls
        // within 2 s of the one before.
        roomNotice = message;
        roomNoticeAt = now;
        if (foreground && !duplicate) {
            if (roomNoticeToast != null) roomNoticeToast.cancel();
            roomNoticeToast = AppNotice.show(this, message);
        }
    }

    /**
     * Without a current room, the ids are written as empty strings and maxMembers as 0; the entry
     * id is always 0.
     */
    private void recordRoomDiagnostic(String event, String stage, String errorCode, int participants) {
        RoomSessionClient.Room room = currentRoom;
        record(event, 0L, "room", "roomId", room == null ? "" : room.id,
                "participantId", room == null ? "" : room.participantId, "stage", stage,
                "errorCode", errorCode, "participantCount", participants,
                "maxMembers", room == null ? 0 : room.maxMembers);
    }

    private void showCurrentRoomInvitation() {
        if (blockForRequiredUpdate()) return;
    }

    final void enterRoomChat() {
    }

    /*
     * Runs live captioning with an optional two-person speaker filter and a shared room session. For
     * each utterance, audio and final text arrive separately. checkSpeakerAudio starts an asynchronous
     * classification, queueSpeakerFinal attaches the text, and deliverSpeakerFinal acts only once both
     * halves exist: it either discards the entry everywhere or passes the text on to acceptFinal.
     * speakerOwner works as a generation counter, and bumping it makes every in-flight verdict stale.
     * finishRoomSession tears down all room state and restores the capture mode and facing that were
     * saved for the room.
     */
    /**
     * Cap on utterances awaiting a verdict; when the ninth arrives, the oldest entry is forcibly
     * marked as allowed and dropped from the map.
     */
    private static final int MAX_SPEAKER_PENDING = 8;
    private static final class SpeakerPending {
        /**
         * decided and allow come from the classifier; finalArrived, text and language come from
         * queueSpeakerFinal. owner snapshots speakerOwner at creation so that late results can be
         * recognised as stale.
         */
        final long id; final long owner; boolean decided; boolean allow; boolean finalArrived; String text; String language;
        SpeakerPending(long id, long owner) { this.id = id; this.owner = owner; }
    }
    RoomInviteDialog roomInviteDialog;
    private Dialog roomHistoryDialog;
    private RoomSessionClient retiringRoomClient;
    private SpeakerEnrollmentRecorder speakerEnrollment;
    private TextView speakerEnrollmentStatus; private AlertDialog speakerDialog;
    /**
     * Insertion order matters: iterator().next() in checkSpeakerAudio relies on it to find the
     * oldest pending entry.
     */
    private volatile long speakerOwner; private final LinkedHashMap<Long,SpeakerPending> speakerPending=new LinkedHashMap<>();

    private boolean speakerFilterEnabled(){return speakerGate!=null&&speakerGate.isEnabled();}
    /** 使所有尚未完成的声音判定失效。 */
    private void invalidateSpeakerPending(){speakerOwner++;speakerPending.clear();}
    /**
     * When any guard here returns early, no pending entry exists, so the later final text goes
     * through queueSpeakerFinal unfiltered as "no_audio".
     */
    private void checkSpeakerAudio(long id,short[]samples,int size){
        if(!speakerFilterEnabled()||speakerEnrollmentBusy||cameraActive||manualInputBusy||id<=0)return;
        SpeakerPending pending=new SpeakerPending(id,speakerOwner);
        // 待判定过多时放行最早的一句
        if(speakerPending.size()>=MAX_SPEAKER_PENDING){
            // The forced allow only delivers if this entry's final text is already present.
            // Otherwise the entry is removed, and its text later finds no pending entry and passes
            // through unfiltered.
            SpeakerPending old=speakerPending.values().iterator().next();old.decided=true;old.allow=true;
            deliverSpeakerFinal(old);speakerPending.remove(old.id);
        }
        speakerPending.put(id,pending);
        // The verdict may arrive on another thread, so it hops to the UI thread before touching
        // the map.
        speakerGate.classify(id,samples,size,decision->runOnUiThread(()->{
            // The identity check drops a verdict whose entry was replaced, removed or invalidated.
            // The owner check catches a generation bump even if the map was refilled.
            if(destroyed||!foreground||pending.owner!=speakerOwner||speakerPending.get(id)!=pending||!speakerFilterEnabled())return;
            pending.decided=true;pending.allow=decision.allow;
            record("speaker_check",id,"local","reason",decision.reason,"speakerOutcome",decision.outcome.name().toLowerCase(Locale.ROOT),"confidence",decision.bestScore,"matchedSlot",decision.matchedSlot,"elapsedMs",decision.elapsedMs,"discarded",!decision.allow);
            // Does nothing yet if the final text has not arrived; queueSpeakerFinal completes the
            // pair later.
            deliverSpeakerFinal(pending);
        }));
    }
    /** @return 旁人过滤已接管（或丢弃）该最终文本时为 true。 */
    private boolean queueSpeakerFinal(long id,String text,String language){
        // With the filter on but the activity in the background, or camera or manual input busy,
        // the text is swallowed (true) and never shown.
        if(speakerFilterEnabled()&&(destroyed||!foreground||manualInputBusy||cameraActive)){speakerPending.remove(id);return true;}
        // Returning false tells the caller to handle the text itself, for example when the filter
        // is off or the text is blank.
        if(!speakerFilterEnabled()||id<=0||text==null||text.trim().isEmpty()){if(id>0)speakerPending.remove(id);return false;}
        SpeakerPending pending=speakerPending.get(id);
        if(pending==null){record("speaker_check",id,"local","reason","no_audio","speakerOutcome","uncertain","discarded",false);return false;}
        pending.text=text;pending.language=language;pending.finalArrived=true;deliverSpeakerFinal(pending);return true;
    }
    /**
     * Both halves are needed. The first caller with the other half already present wins, and the
     * entry is removed so it is delivered at most once.
     */
    private void deliverSpeakerFinal(SpeakerPending pending){
        if(!pending.decided||!pending.finalArrived||pending.owner!=speakerOwner||speakerPending.get(pending.id)!=pending)return;
        speakerPending.remove(pending.id);
        // Removal happens before these checks, so an entry blocked by a state change is dropped,
        // not retried.
        if(destroyed||!foreground||manualInputBusy||cameraActive||speakerEnrollmentBusy)return;
        // A rejected utterance is purged from the translator, subtitles, knownEntries and
        // translationStarted, so no caption or translation remains.
        if(!pending.allow){
            if(translator!=null)translator.discard(pending.id);subtitles.discardEntry(pending.id);
            knownEntries.remove(pending.id);translationStarted.remove(pending.id);return;
        }
        // Pretends the delayed utterance is the current final callback while acceptFinal runs,
        // then restores the previous values even if it throws.
        long previous=callbackUtterance;boolean previousFinal=callbackWasFinal;callbackUtterance=pending.id;callbackWasFinal=true;
        try{acceptFinal(pending.text,pending.language,false);}finally{callbackUtterance=previous;callbackWasFinal=previousFinal;}
    }
    private void showSpeakerFocus(){
        if(blockForRequiredUpdate())return;if(destroyed||!foreground||cameraActive||manualInputBusy||speakerDialog!=null||speakerGate==null)return;
        if(Build.VERSION.SDK_INT<27){AppNotice.show(this,"双方声音核验需要 Android 8.1 或更新版本");return;}
        if(cloudSpeech==null){AppNotice.show(this,"请连接语音服务后再登记双方");return;}
        // Permission is requested with code 41 and the dialog is not opened; the user must trigger
        // it again once permission is granted.
        if(checkSelfPermission(Manifest.permission.RECORD_AUDIO)!=PackageManager.PERMISSION_GRANTED){requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},41);return;}
        // Enrollment takes over the microphone: read-aloud is cancelled, pending verdicts are
        // invalidated, and both recognisers are stopped.
        if(readAloud!=null&&readAloudBusy)readAloud.cancel();speakerEnrollmentBusy=true;invalidateSpeakerPending();
        cloudSpeech.stop();inputDraining=cloudSpeech.isInputDraining();if(speech!=null)speech.stop();updateCaptureControls();
        LinearLayout body=new LinearLayout(this);body.setOrientation(LinearLayout.VERTICAL);body.setPadding(28,16,28,8);
        TextView intro=new TextView(this);intro.setText("双方各单独说约 5 秒，再开启旁人过滤\n声音特征只保存在本次对话的手机内存\n短句或不确定时保留；同时说话暂不能分开\n开启后会等句尾核验，再显示译文");intro.setTextColor(0xff444444);intro.setTextSize(15);body.addView(intro);
        speakerEnrollmentStatus=new TextView(this);speakerEnrollmentStatus.setText("已登记 "+speakerGate.getRegisteredCount()+" / 2 人");speakerEnrollmentStatus.setTextColor(Color.BLACK);speakerEnrollmentStatus.setTextSize(17);speakerEnrollmentStatus.setPadding(0,18,0,12);body.addView(speakerEnrollmentStatus);
        Button first=new Button(this);first.setText("登记第一人");Button second=new Button(this);second.setText("登记第二人");body.addView(first);body.addView(second);
        AlertDialog dialog=new AlertDialog.Builder(this).setTitle("锁定对话双方 · 试验").setView(body).setPositiveButton(speakerFilterEnabled()?"关闭旁人过滤":"开启旁人过滤",null).setNeutralButton("清除声音",null).setNegativeButton("返回",null).create();speakerDialog=dialog;
        first.setOnClickListener(v->enrollSpeaker(0,first,second));second.setOnClickListener(v->enrollSpeaker(1,first,second));
        // The identity check ignores dismissal of a superseded dialog. On a real close, enrollment
        // and pending work are cancelled and listening resumes if the activity is in the
        // foreground.
        dialog.setOnDismissListener(ignored->{if(speakerDialog!=dialog)return;speakerDialog=null;speakerEnrollmentStatus=null;if(speakerEnrollment!=null)speakerEnrollment.cancel();if(speakerGate!=null)speakerGate.cancelPending();speakerEnrollmentBusy=false;invalidateSpeakerPending();subtitles.setSpeakerFocusEnabled(speakerFilterEnabled());if(foreground&&!destroyed){startListening();hideSystemBars();}});dialog.show();
        // Listeners are attached after show() so a refused toggle keeps the dialog open.
        // setEnabled returning false means the gate rejected enabling, shown as a request to
        // register both people first.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{boolean enable=!speakerFilterEnabled();if(!speakerGate.setEnabled(enable)){AppNotice.show(this,"请先分别登记两个人的声音");return;}record("speaker_focus",0,"local","reason",enable?"enabled":"disabled","registeredCount",speakerGate.getRegisteredCount());dialog.dismiss();});
        // Clearing resets registrations, turns filtering off and re-enables both enroll buttons.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v->{if(speakerEnrollment!=null)speakerEnrollment.cancel();speakerGate.clear();invalidateSpeakerPending();subtitles.setSpeakerFocusEnabled(false);speakerEnrollmentStatus.setText("声音已清除，请重新登记");first.setEnabled(true);second.setEnabled(true);dialog.getButton(AlertDialog.BUTTON_POSITIVE).setText("开启旁人过滤");});
    }
    private void enrollSpeaker(int slot,Button first,Button second){
        // Works only while the speaker dialog is open and an enrollment session is active; the
        // recorder is created lazily on first use.
        if(speakerDialog==null||destroyed||!foreground||(speakerEnrollment==null&&!speakerEnrollmentBusy))return;if(speakerEnrollment==null)speakerEnrollment=new SpeakerEnrollmentRecorder();
        // Filtering is turned off and verdicts are invalidated while recording, so capture and
        // classification cannot overlap.
        speakerGate.setEnabled(false);speakerGate.cancelPending();invalidateSpeakerPending();subtitles.setSpeakerFocusEnabled(false);
        first.setEnabled(false);second.setEnabled(false);speakerDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        // The current generation and start time are handed on to the microphone wait.
        long owner=speakerOwner;speakerEnrollmentStatus.setText("等待麦克风就绪…");
        awaitSpeakerMicrophone(owner,slot,first,second,SystemClock.elapsedRealtime());
    }
    private void updateRoomInvitationStatus(){
        if(roomInviteDialog==null)return;StringBuilder names=new StringBuilder();
        for(int i=0;i<roomParticipants.length();i++){JSONObject p=roomParticipants.optJSONObject(i);if(p==null)continue;if(names.length()>0)names.append(ui("、",", "));names.append(p.optString("name",ui("访客","Гость"))).append(p.optBoolean("connected")?ui("（在线）"," (онлайн)"):ui("（待连接）"," (ожидает подключения)"));}
        String audio="listening".equals(roomAudioState)?ui("实时翻译中","Идёт перевод"):
            "disconnected".equals(roomAudioState)?ui("连接断开，可在设置中重连","Связь прервана. Подключитесь через настройки."):
            "paused".equals(roomAudioState)?ui("已暂停，点实时翻译或按住说话继续","Пауза. Включите автоперевод или удерживайте кнопку речи."):
            "draining".equals(roomAudioState)?ui("正在完成上一句","Завершаем перевод реплики"):ui("房间已准备好","Комната готова");
        String participants=names.length()==0?ui("等待成员扫码加入","Ожидаем участников"):names.toString();
        // Capacity falls back to 2 when there is no current room, e.g. "1/2 participants".
        roomInviteDialog.setStatus(participants+"\n"+audio+" · "+roomParticipants.length()+"/"+(currentRoom==null?2:currentRoom.maxMembers)+ui("人"," участников")+(roomNotice.isEmpty()?"":"\n"+roomNotice));
    }
    private void startRoomListening(){}

    /**
     * Returns at once if no client, room or creation is active, so repeated calls are harmless.
     */
    final void finishRoomSession(String reason){
        if(roomClient==null&&currentRoom==null&&!roomCreating)return;
        // Only 1 to 48 lowercase letters or underscores are kept, uppercased. For example,
        // "user_left" becomes "USER_LEFT", while "Left!" or null becomes "ROOM_ENDED".
        recordRoomDiagnostic("room_ending","lifecycle",reason!=null&&
            reason.matches("[a-z_]{1,48}")?reason.toUpperCase(Locale.ROOT):"ROOM_ENDED",roomParticipants.length());
        // roomClient is nulled before endRoom and close, so readers of the volatile field stop
        // using it; the old client is kept in retiringRoomClient.
        roomUiGeneration++;clearRoomNotice();roomIssueScope="";if(subtitles!=null)subtitles.setRoomDisconnected(false);roomCreating=false;roomInputAllowed=false;currentRoom=null;roomAudioState="idle";RoomSessionClient client=roomClient;roomClient=null;
        if(client!=null){retiringRoomClient=client;client.endRoom();client.close();}
        // Each field is cleared before dismiss, so anything run by the dismissal sees no open
        // dialog.
        if(roomInviteDialog!=null){RoomInviteDialog d=roomInviteDialog;roomInviteDialog=null;d.dismiss();}
        if(roomSettingsDialog!=null){Dialog d=roomSettingsDialog;roomSettingsDialog=null;d.dismiss();}
        if(roomHistoryDialog!=null){Dialog d=roomHistoryDialog;roomHistoryDialog=null;d.dismiss();}
        roomEntryIds.clear();roomPendingTyped="";holdRequested=false;holdAwaitingRelease=false;inputDraining=false;
        // 恢复进入房间前的采集方式和朝向
        if(roomPreviousCaptureMode!=null){captureMode=roomPreviousCaptureMode;continuousRequested=roomPreviousContinuous;}
        if(subtitles!=null){subtitles.cancelHoldCapture();subtitles.setRoomPresentation(false,"");subtitles.setFacingMode(roomPreviousFacing);subtitles.startNewParagraph();}
        if(!destroyed){applyFacingOrientation(roomPreviousFacing);updateCaptureControls();if(foreground)startListening();}
        // Records the raw reason, unlike the sanitised diagnostic above.
        record("room_ended",0,"room","reason",reason);}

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

    /**
     * A single Runnable instance is kept so removeCallbacks can match the exact object that was
     * posted; a new method reference created at removal time would not be the same object.
     */
    private final Runnable longSessionTick = this::tickLongSession;
    /**
     * Kept as one instance for the same reason, so closeSpeakerFocus can remove a pending resume.
     */
    private final Runnable resumeAfterSpeakerRelease = this::startListening;
    private AlertDialog longSessionDialog;
    private TextView longSessionDialogText;
    private AccountUsageClient.Snapshot inviteGiftCandidate;
    /**
     * Ensures at most one tick is queued, because both syncLongSessionScope and tickLongSession
     * may post one.
     */
    private boolean longSessionTickScheduled;
    private LongSessionPolicy.Prompt longSessionPausePrompt = LongSessionPolicy.Prompt.NONE;
    private String longSessionPauseScope = "";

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
        // Gives up once MICROPHONE_RELEASE_TIMEOUT_MS has passed since the request while the
        // microphone is still held.
        if (SystemClock.elapsedRealtime() - requestedAt >= MICROPHONE_RELEASE_TIMEOUT_MS) {
            finishSpeakerEnrollment(owner, aliceButton, bobButton, "麦克风仍在释放，请稍后重试");
            return;
        }
        // Retries on the subtitle view's queue with the original requestedAt, so retries never
        // extend the deadline.
        subtitles.postDelayed(() -> awaitSpeakerMicrophone(
                owner, index, aliceButton, bobButton, requestedAt), MICROPHONE_RELEASE_RETRY_MS);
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

    /*
     * Part of the main activity: it runs the long-session guard dialog, places and animates the
     * assistant avatar, and links each input to a history group. Each LongSessionPolicy tick either
     * builds a new prompt dialog or refreshes its countdown. A pause request is remembered and
     * finished later by completeLongSessionPause, and scope strings make callbacks from an older
     * session do nothing. The avatar copies bounds reported by the subtitle view into the scene root.
     * Its state is picked from read-aloud, busy flags, a timed notice and capture status. Input ids
     * map to realtime or manual groups, so snapshots and translator context stay inside one group.
     */

    /**
     * After a DURATION pause request, the pause waits at most this long for a final phrase before
     * going ahead anyway.
     */
    private static final long LONG_SESSION_PAUSE_GRACE_MS = 30_000L;

    private void showLongSessionPrompt(LongSessionPolicy.Tick tick) {
        // The dialog is rebuilt only when none is open or the prompt kind has changed; later ticks
        // with the same prompt only rewrite the countdown text.
        if (longSessionDialog == null || longSessionDialogPrompt != tick.prompt) {
            closeLongSessionDialog();
            LongSessionPolicy.Prompt prompt = tick.prompt;
            // The scope is captured when the dialog is built, so a click that arrives after the
            // policy's scope has changed is ignored.
            String scope = longSessionPolicy.scope();
            TextView text = new TextView(this);
            AlertDialog dialog = LongSessionPromptChrome.create(this,
                    prompt == LongSessionPolicy.Prompt.DURATION
                            ? ui("还要继续实时翻译吗？", "Продолжить перевод?")
                            : prompt == LongSessionPolicy.Prompt.NO_OUTPUT
                            ? ui("已1分钟没有新译文", "Нет нового перевода уже минуту")
                            : ui("暂未检测到说话", "Речь не обнаружена"),
                    text,
                    ui("继续翻译", "Продолжить"),
                    ui("暂停并保存", "Остановить и сохранить"),
                    () -> {
                        // Continuing also clears any pending pause, so a later
                        // completeLongSessionPause returns early instead of pausing.
                        if (destroyed || !scope.equals(longSessionPolicy.scope())) return;
                        longSessionPolicy.continueSession(prompt, SystemClock.elapsedRealtime());
                        longSessionPauseRequestedAt = -1L;
                        longSessionPausePrompt = LongSessionPolicy.Prompt.NONE;
                        longSessionPauseScope = "";
                        closeLongSessionDialog();
                        record("long_session_guard", 0L, "app", "reason", "user_continued");
                        tickLongSession();
                    },
                    () -> {
                        // The pause button acts only while continuous capture is still requested,
                        // so a stale dialog cannot toggle capture back on.
                        if (destroyed || !scope.equals(longSessionPolicy.scope()) || !continuousRequested) return;
                        pauseLongSessionNow();
                    }
            );
            longSessionDialog = dialog;
            longSessionDialogText = text;
            longSessionDialogPrompt = prompt;
            if (prompt == LongSessionPolicy.Prompt.NO_OUTPUT) {
                record("long_session_guard", 0L, "app", "reason", "no_output_warning",
                        "noOutputMs", longSessionPolicy.noOutputElapsed(SystemClock.elapsedRealtime()));
            }
            // The fields are cleared only if this dialog is still the current one, so dismissing a
            // replaced dialog cannot wipe the references of its successor.
            dialog.setOnDismissListener(d -> {
                if (longSessionDialog == dialog) {
                    longSessionDialog = null;
                    longSessionDialogText = null;
                    longSessionDialogPrompt = LongSessionPolicy.Prompt.NONE;
                }
                hideSystemBars();
            });
            dialog.show();
        }
        if (longSessionDialogText != null) {
            // While a pause is pending, the countdown is replaced by a wrap-up message.
            if (longSessionPauseRequestedAt >= 0L) longSessionDialogText.setText(ui(
                    "正在收齐最后一句，随后暂停并保存本次记录。",
                    "Завершаем последнюю фразу, затем остановим перевод и сохраним запись."));
            else {
                // Remaining time is rounded up to whole seconds with a minimum of 1: 1500 ms gives
                // (1500+999)/1000 = 2, and 0 ms gives 1.
                long seconds = Math.max(1L, (tick.remainingMs + 999L) / 1000L);
                longSessionDialogText.setText(tick.prompt == LongSessionPolicy.Prompt.DURATION
                        ? ui("本轮使用时段即将达到2小时。点击继续可再使用2小时；" + seconds
                        + "秒内未确认，将收尾后暂停。已保存记录与附件会保留。", "Текущий период работы приближается к двухчасовому лимиту. Можно продолжить ещё на 2 часа. Без подтверждения через "
                        + seconds + " с завершим фразу и остановим перевод. Сохранённые записи и вложения останутся.")
                        : tick.prompt == LongSessionPolicy.Prompt.NO_OUTPUT
                        ? ui("已1分钟没有新增译文。" + seconds + "秒后将暂停并保存；有新译文会取消提示。需要继续时，也可以点击继续翻译。", "Нового перевода нет уже минуту. Через " + seconds + " с остановим перевод и сохраним запись. Новый перевод отменит предупреждение. При необходимости нажмите «Продолжить».")
                        : ui("已连续5分钟确认未检测到说话。" + seconds + "秒后将收尾并暂停；检测到声音会取消此提示。也可以点击继续。", "В течение 5 минут речь не обнаружена. Через " + seconds + " с завершим фразу и остановим перевод. Звук отменит предупреждение. Также можно продолжить вручную."));
            }
        }
    }

    private void completeLongSessionPause(boolean finalAvailable) {
        // Nothing happens unless a pause is pending, visible input is active, and the policy scope
        // is still the one the pause was requested in.
        if (longSessionPauseRequestedAt < 0L || !longSessionVisibleInput() || !longSessionPauseScope.equals(longSessionPolicy.scope())) return;
        long now = SystemClock.elapsedRealtime();
        // If the policy no longer reports the same pause prompt, for example because speech
        // resumed, the pending pause is dropped.
        if (longSessionPolicy.tick(now).pause != longSessionPausePrompt) {
            longSessionPauseRequestedAt = -1L;
            longSessionPausePrompt = LongSessionPolicy.Prompt.NONE;
            longSessionPauseScope = "";
            return;
        }
        // QUIET and NO_OUTPUT pauses happen at once; a DURATION pause waits for a final result or
        // the grace period, e.g. requested at 100000 ms and now 130000 ms gives 30000 ≥ 30000, so
        // it pauses.
        if (finalAvailable || longSessionPausePrompt == LongSessionPolicy.Prompt.QUIET
                || longSessionPausePrompt == LongSessionPolicy.Prompt.NO_OUTPUT
                || now - longSessionPauseRequestedAt >= LONG_SESSION_PAUSE_GRACE_MS) pauseLongSessionNow();
    }

    private void pauseLongSessionNow() {
        // The guard makes the toggle run only while continuous capture is requested and the
        // activity is alive.
        if (!continuousRequested || destroyed) return;
        closeLongSessionDialog();
        toggleContinuousCapture();
        AppNotice.show(this, ui("已暂停，正在保存本次记录；"
                + "需要时可重新开始实时翻译", "Перевод остановлен, сохраняем запись. При необходимости начните новый сеанс."));
    }

    private void layoutAssistantAvatar() {
        // A subtitle width of 0 means the view has not been laid out yet, so there are no bounds
        // to copy.
        if (assistantAvatar == null || subtitles == null || subtitles.getWidth() == 0) return;
        RectF sourceBounds = subtitles.getAssistantAvatarBounds();
        assistantAvatar.setHeaderCircle(currentRoom == null && subtitles.isFacingMode());
        // The avatar is hidden and deactivated when the subtitle view reports no bounds, the
        // social map is missing or hidden, or onboarding is showing.
        if (sourceBounds.isEmpty() || socialMap == null || !socialMap.isShown() || onboarding != null) {
            assistantAvatar.setVisibility(View.GONE);
            assistantAvatar.setHostActive(false);
            return;
        }

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) assistantAvatar.getLayoutParams();
        // Width and height are clamped to at least 1 px so the exact measure specs below never get
        // zero.
        int size = Math.max(1, Math.round(sourceBounds.width()));
        int sceneHeight = Math.max(1, Math.round(sourceBounds.height()));
        // Bounds are in subtitle-view coordinates; adding the view's left and top makes them
        // parent coordinates. E.g. left 0, centerX 100, size 40 gives 80.
        int left = subtitles.getLeft() + Math.round(sourceBounds.centerX() - size / 2f);
        int top = subtitles.getTop() + Math.round(sourceBounds.centerY() - sceneHeight / 2f);
        // Margins are measured inside the scene root's padding, so the padding is subtracted: with
        // left 80 and padding 16, leftMargin becomes 64.
        int localLeft = left - sceneRoot.getPaddingLeft();
        int localTop = top - sceneRoot.getPaddingTop();
        // Layout params are reassigned only when a value changed, which avoids a layout request on
        // every call.
        if (params.width != size || params.height != sceneHeight
                || params.leftMargin != localLeft || params.topMargin != localTop) {
            params.width = size;
            params.height = sceneHeight;
            params.leftMargin = localLeft;
            params.topMargin = localTop;
            assistantAvatar.setLayoutParams(params);
        }

        assistantAvatar.setVisibility(View.VISIBLE);
        // Measuring and laying out directly places the avatar at once, not only after the pending
        // layout pass.
        if (assistantAvatar.getMeasuredWidth() != size || assistantAvatar.getMeasuredHeight() != sceneHeight) {
            assistantAvatar.measure(
                    View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(sceneHeight, View.MeasureSpec.EXACTLY));
        }
        if (assistantAvatar.getLeft() != left || assistantAvatar.getTop() != top
                || assistantAvatar.getWidth() != size
                || assistantAvatar.getHeight() != sceneHeight) {
            assistantAvatar.layout(left, top, left + size, top + sceneHeight);
        }
        // The avatar's host is active only while the activity is in the foreground, the camera is
        // off, and the activity is not destroyed.
        assistantAvatar.setHostActive(foreground && !cameraActive && !destroyed);
    }

    private AssistantAvatarView.State assistantNotice = AssistantAvatarView.State.IDLE;

    private long assistantNoticeUntil;

    /**
     * One Runnable instance is kept so removeCallbacks can cancel the exact callback that was
     * posted.
     */
    private final Runnable restoreAssistantState = this::updateAssistantState;

    private void showAssistantNotice(AssistantAvatarView.State state, long milliseconds) {
        if (assistantAvatar == null || destroyed || !foreground) {
            return;
        }
        assistantNotice = state;
        // uptimeMillis is the same clock postDelayed uses, so the restore runs when the notice
        // expires.
        assistantNoticeUntil = SystemClock.uptimeMillis() + milliseconds;
        // Cancelling the earlier restore stops it from ending a newer notice early.
        assistantAvatar.removeCallbacks(restoreAssistantState);
        assistantAvatar.postDelayed(restoreAssistantState, milliseconds);
        updateAssistantState();
    }

    private void updateAssistantState() {
        if (assistantAvatar == null || destroyed) {
            return;
        }
        // Host activity is updated before the early return, so going to the background or opening
        // the camera still deactivates the avatar.
        assistantAvatar.setHostActive(foreground && !cameraActive);
        if (!foreground || cameraActive) {
            return;
        }
        AssistantAvatarView.State resolved;
        // Priority order: speaking, then thinking, then a live notice, then listening, then idle,
        // so a notice never hides busy or playback states.
        if ("playing".equals(readAloudState)) {
            resolved = AssistantAvatarView.State.SPEAKING;
        } else if ("loading".equals(readAloudState) || assistantTranslationBusy
                || manualInputBusy || inputDraining || roomCreating) {
            resolved = AssistantAvatarView.State.THINKING;
        } else if (SystemClock.uptimeMillis() < assistantNoticeUntil) {
            resolved = assistantNotice;
        } else if (captureRequested() && "listening".equals(
                currentRoom == null ? captureState : roomAudioState)) {
            resolved = AssistantAvatarView.State.LISTENING;
        } else {
            resolved = AssistantAvatarView.State.IDLE;
        }
        assistantAvatar.setState(resolved);
    }

    private void rememberHistoryGroup(long id, String group) {
        // The first group recorded for an id wins; later calls for the same id change nothing.
        if (!inputHistoryGroups.containsKey(id)) inputHistoryGroups.put(id, group);
        // Drop the oldest entries once more than 512 inputs are tracked.
        while (inputHistoryGroups.size() > 512) {
            inputHistoryGroups.remove(inputHistoryGroups.keySet().iterator().next());
        }
    }

    private List<ConversationContextEntry> currentHistorySnapshot(boolean manual) {
        List<ConversationContextEntry> source = subtitles.conversationSnapshot(manual);
        // Manual snapshots, and snapshots taken with no current group, are returned unfiltered.
        if (manual || currentHistoryGroup.isEmpty()) return source;
        // Keep only entries whose "c_<id>" input belongs to the current history group.
        ArrayList<ConversationContextEntry> scoped = new ArrayList<>();
        for (ConversationContextEntry entry : source) {
            try {
                // An id such as "c_42" looks up input 42; ids without the prefix are dropped, and
                // a non-numeric suffix throws and the entry is skipped.
                if (entry.id.startsWith("c_") && currentHistoryGroup.equals(
                        inputHistoryGroups.get(Long.parseLong(entry.id.substring(2))))) {
                    scoped.add(entry);
                }
            } catch (NumberFormatException ignored) {
            }
        }
        return scoped;
    }

    private String prepareInputHistoryGroup() {
        return prepareInputHistoryGroup(System.currentTimeMillis());
    }

    private String prepareInputHistoryGroup(long timestampMs) {
        // Rooms and a missing history controller get the empty group, which also leaves
        // currentHistoryGroup unchanged.
        if (historyMeetings == null || currentRoom != null) return "";
        // A non-positive timestamp is replaced with the current wall-clock time.
        long now = timestampMs > 0L ? timestampMs : System.currentTimeMillis();
        if (captureMode == SubtitleView.CaptureMode.CONTINUOUS && continuousRequested) {
            if (realtimeHistoryGroup.isEmpty()) {
                realtimeHistoryGroup = historyMeetings.prepareRealtimeGroup(now);
            }
            currentHistoryGroup = realtimeHistoryGroup;
            return realtimeHistoryGroup;
        }
        currentHistoryGroup = historyMeetings.prepareManualGroup(now);
        return currentHistoryGroup;
    }

    private void setInputHistoryOwner() {
        // The same group goes to the translator and to both speech controllers, so every result of
        // this input carries one owner.
        String group = prepareInputHistoryGroup();
        prepareEnhancedInput(group);
        if (cloudSpeech != null) cloudSpeech.setHistoryGroup(group);
        if (speech != null) speech.setHistoryGroup(group);
    }

    private void prepareEnhancedInput(String group) {
        if (!isQwenEnhancedTrial() || translator == null) return;
        // Translator context is reset only when the group changes, so consecutive inputs in one
        // realtime group share context.
        if (!enhancedTranslationGroup.equals(group)) {
            translator.resetContext();
            enhancedTranslationGroup = group;
        }
        translator.beginInput();
    }

    private void bindEnhancedHistoryOwner(long segmentId) {
        if (destroyed || !isQwenEnhancedTrial() || translator == null) return;
        // The segment is bound as owned only if its recorded group is non-empty and equals the
        // group the translator context currently belongs to.
        String owner = inputHistoryGroups.get(segmentId);
        translator.bindHistoryOwner(segmentId,
                owner != null && !owner.isEmpty() && owner.equals(enhancedTranslationGroup));
    }

    private void sealStoppedHistoryGroup() {
        if (realtimeHistoryGroup.isEmpty() || historyMeetings == null) return;
        // The realtime group is sealed once continuous capture stops, the mode changes, or the
        // activity leaves the foreground; while capture keeps running the group stays open.
        if (!continuousRequested || captureMode != SubtitleView.CaptureMode.CONTINUOUS || !foreground) {
            historyMeetings.sealRealtimeGroup(System.currentTimeMillis());
            realtimeHistoryGroup = "";
        }
    }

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
     * Fields marked volatile are the ones that can be read off the main thread, such as capture mode,
     * request flags, lifecycle flags and the direct-translation switch; the rest are touched only from
     * activity code.
     */
    private final RealtimeHistoryReview realtimeHistoryReview = new RealtimeHistoryReview();
    /**
     * Kept as one instance so postDelayed and removeCallbacks refer to the same Runnable; a new
     * method reference each time would never be removed.
     */
    private final Runnable finishRealtimeHistoryReview = this::finishRealtimeHistoryReview;
    private long conversationMediaEpoch;
    private HoldDraftEditor holdDraftEditor;
    private boolean microphoneRequested;
    private boolean playbackHotHandoff;
    private HoldVoiceDraft retiredHoldVoiceDraft;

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
    private long manualDraftOwner;
    private TextView manualInputCounter;
    private TextView manualInputHint;
    private Button manualInputSubmit;
    private String manualInputNotice = "";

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

    /*
     * Turns typed text and streamed caption updates into translated subtitle entries that share one
     * subtitle view. Typed text is checked by manualInputProblem and updateManualInputState;
     * submitManualTranslation then either sends it to the current room or gives it a new entry id and
     * passes it to the translator, keeping the draft in pendingManualDrafts until completeManualDraft
     * receives the outcome. Direct captions arrive as separate source and translation updates per
     * entry id and are merged in a bounded DirectEntry map. A pair is rendered once both sides exist,
     * and when both sides are complete it is committed and persisted exactly once, then optionally
     * sent to a relay reviewer whose correction is applied only if the entry still matches. Nearly
     * every entry point returns early once destroyed is set or the screen is not in the foreground.
     */
    /** Submitted manual text, keyed by entry id, kept until its translation completes. */
    private final LinkedHashMap<Long, String> pendingManualDrafts = new LinkedHashMap<>();

    /**
     * Holds the source and target updates for one entry id. The committed flag makes sure the
     * final pair is committed, persisted and reviewed only once.
     */
    private static final class DirectEntry {
        String source = "";
        String language = "";
        String target = "";
        boolean sourceComplete;
        boolean targetComplete;
        boolean committed;
        long targetReceivedAt;
    }
    private SonioxCaptionReview sonioxCaptionReview;
    private UltimateCaptionReview ultimateCaptionReview;

    /**
     * Returns "" when the text can be submitted, otherwise a localized message. The checks run in
     * the same order as submitManualTranslation, so the submit button state matches what submit
     * accepts. For example, "你好 привет" passes the length checks, but manualLanguage finds both
     * scripts and returns "", so the mixed-language message is returned.
     */
    private String manualInputProblem(String raw) {
        ManualInputPolicy.Status status = ManualInputPolicy.inspect(raw);
        if (status == ManualInputPolicy.Status.EMPTY) {
            return ui("请输入中文或俄文", "Введите текст на русском или китайском");
        }
        if (status == ManualInputPolicy.Status.INVALID_UNICODE) {
            return ui("包含不完整字符，请重新输入", "Текст содержит неполный символ.");
        }
        if (status == ManualInputPolicy.Status.TOO_LONG) {
            return ui("最多160字，请分段输入", "До 160 символов. Разделите текст на части.");
        }
        // Normalization can change the text, so the normalized and trimmed form is checked again
        // before its language is decided.
        String text = ChineseNormalizer.normalize(raw).trim();
        if (ManualInputPolicy.inspect(text) != ManualInputPolicy.Status.VALID) {
            return ui("最多160字，请分段输入", "До 160 символов за один перевод.");
        }
        if (manualLanguage(text).isEmpty()) {
            return ui("中俄文请分开输入", "Вводите китайский и русский текст отдельно.");
        }
        if (translator == null) {
            return ui("点头像连接服务", "Подключите сервис через портрет.");
        }
        return "";
    }

    /**
     * Refreshes the counter, hint text, hint colors and submit button from the current input; does
     * nothing until all three views are bound.
     */
    private void updateManualInputState() {
        if (manualInput == null || manualInputCounter == null || manualInputHint == null) {
            return;
        }
        String raw = manualInput.getText().toString();
        int count = ManualInputPolicy.count(raw);
        manualInputCounter.setText(count + " / 160");
        String problem = manualInputProblem(raw);
        // Empty input has a problem but is not shown as blocked, so the initial prompt keeps the
        // neutral color.
        boolean blocked = !problem.isEmpty() && !raw.isEmpty();
        String text;
        if (!manualInputNotice.isEmpty()) {
            text = manualInputNotice;
        } else if (problem.isEmpty()) {
            // An empty problem means the normalized text is purely one language. The raw text
            // picks the label, and anything other than "zh" gets the Russian-to-Chinese label.
            text = "zh".equals(manualLanguage(raw))
                    ? ui("中文 → 俄文", "Китайский → русский")
                    : ui("Русский → 中文", "Русский → китайский");
        } else {
            text = raw.isEmpty() ? ui("自动识别中俄文", "Автоопределение языка") : problem;
        }
        manualInputHint.setText(text);
        manualInputHint.setTextColor(blocked || !manualInputNotice.isEmpty() ? 0xffb3261e : 0xff777777);
        manualInputCounter.setTextColor(count > 160 ? 0xffb3261e : 0xff777777);
        if (manualInputSubmit != null) {
            // The button stays disabled while translator is null, because manualInputProblem
            // reports that case too.
            manualInputSubmit.setEnabled(problem.isEmpty());
        }
    }

    /**
     * Always removes the pending text, but only the entry that still owns the draft may change it.
     * On failure the submitted text is restored so it can be sent again. On success the draft is
     * cleared only if it still equals the submitted text, which keeps edits made after submitting.
     * Example: entry 7 owns "你好" and a later submission makes entry 9 the owner; the outcome for 7
     * then only drops its map entry.
     */
    private void completeManualDraft(long entryId, boolean success) {
        String pending = pendingManualDrafts.remove(entryId);
        if (pending == null || manualDraftOwner != entryId) {
            return;
        }
        manualDraftOwner = 0L;
        if (!success) {
            manualDraft = pending;
        } else if (pending.equals(manualDraft)) {
            manualDraft = "";
        }
    }

    /** Returns "zh" or "ru" when the text is purely Han or purely Russian Cyrillic, otherwise "". */
    private static String manualLanguage(String text) {
        // Walks the text by code point, so a supplementary ideograph stored as a surrogate pair is
        // counted once.
        int index = 0;
        int han = 0;
        int cyrillic = 0;
        while (index < text.length()) {
            int codePoint = text.codePointAt(index);
            index += Character.charCount(codePoint);
            Character.UnicodeBlock block = Character.UnicodeBlock.of(codePoint);
            // UnicodeBlock.of returns null for code points outside any block; those get an empty
            // name and are skipped like digits, Latin letters and punctuation.
            String name = block == null ? "" : block.toString();
            if (name.startsWith("CJK_UNIFIED_IDEOGRAPHS")
                    || name.startsWith("CJK_COMPATIBILITY_IDEOGRAPHS")) {
                han++;
            } else if (name.startsWith("CYRILLIC")) {
                // Only А–я, Ё and ё count. Any other letter from a Cyrillic block rejects the
                // whole text at once, so "Привет, 123" gives "ru" but a text with a non-Russian
                // Cyrillic letter gives "".
                if ((codePoint >= 0x0410 && codePoint <= 0x044f)
                        || codePoint == 0x0401 || codePoint == 0x0451) cyrillic++;
                else return "";
            }
        }
        if (han > 0 && cyrillic == 0) return "zh";
        if (cyrillic > 0 && han == 0) return "ru";
        return "";
    }

    /**
     * Returns true only when the text was handed off, either to the room or to the translator. The
     * raw text is checked before normalizing and the normalized text again after, as in
     * manualInputProblem.
     */
    private boolean submitManualTranslation(String text) {
        if (meetingClosing || destroyed || !foreground || translator == null || text == null) return false;
        ManualInputPolicy.Status status = ManualInputPolicy.inspect(text);
        if (status != ManualInputPolicy.Status.VALID) return false;
        if (!allowManualTranslationAction()) return false;
        text = ChineseNormalizer.normalize(text).trim();
        if (ManualInputPolicy.inspect(text) != ManualInputPolicy.Status.VALID) return false;
        String sourceLanguage = manualLanguage(text);
        if (sourceLanguage.isEmpty()) return false;
        // In a room nothing is translated locally; a failed send shows a notice and returns false
        // with the draft unchanged.
        if (currentRoom != null && roomClient != null) {
            if (!roomClient.sendText(text)) {
                AppNotice.show(this, "\u8bf7\u5148\u8fde\u63a5\u623f\u95f4\uff0c\u518d\u53d1\u9001\u6587\u5b57");
                return false;
            }
            manualDraft = text;
            roomPendingTyped = text;
            record("room_text_sent", 0L, "room",
                    "characters", text.codePointCount(0, text.length()),
                    "sourceLanguage", sourceLanguage);
            recordSocialFlagLanguage(sourceLanguage);
            return true;
        }
        // Camera text mode is closed and the history group prepared before the entry id is
        // allocated, so the new entry joins the current group.
        if (cameraTextActive()) closeCamera();
        String historyGroup = prepareInputHistoryGroup();
        prepareEnhancedInput(historyGroup);
        long entryId = CloudSpeechController.allocateUtteranceId();
        // The entry is bound to its history group only when a history controller exists and a
        // group was prepared.
        if (historyMeetings != null && !historyGroup.isEmpty()) {
            rememberHistoryGroup(entryId, historyGroup);
            historyMeetings.bindEntryGroup(entryId, historyGroup);
            historyMeetings.finishManualGroup(System.currentTimeMillis());
        }
        manualDraft = text;
        socialResultEntry = entryId;
        manualDraftOwner = entryId;
        pendingManualDrafts.put(entryId, text);
        // Keeps at most 8 pending drafts by evicting the oldest. A later outcome for an evicted
        // entry finds nothing and leaves manualDraft alone.
        while (pendingManualDrafts.size() > 8) {
            pendingManualDrafts.remove(pendingManualDrafts.keySet().iterator().next());
        }
        // The original is shown and committed in a new paragraph before translation starts, so the
        // typed text appears at once.
        subtitles.startNewParagraph();
        subtitles.scrollToLatest();
        beginOrUpdate(entryId, text, sourceLanguage);
        subtitles.commitOriginal(entryId);
        // The start time is stored before translator.finish, so elapsed times count the whole
        // request.
        translationStarted.put(entryId, SystemClock.elapsedRealtime());
        record("translation_requested", entryId, sourceLanguage, "original", text,
                "inputMethod", "typed", "sourceLanguage", sourceLanguage,
                "targetLanguage", "zh".equals(sourceLanguage) ? "ru" : "zh", "isFinal", true);
        translator.finish(entryId, text, sourceLanguage);
        recordSocialFlagLanguage(sourceLanguage);
        requestLogSync();
        return true;
    }

    /**
     * Gets or creates the merge record for an entry. The new record is the newest, so eviction
     * never removes it. An evicted id that gets another update starts over with an uncommitted,
     * empty record.
     */
    private DirectEntry directEntry(long entryId) {
        DirectEntry entry = directEntries.get(entryId);
        if (entry == null) {
            entry = new DirectEntry();
            directEntries.put(entryId, entry);
            while (directEntries.size() > 150) {
                directEntries.remove(directEntries.keySet().iterator().next());
            }
        }
        return entry;
    }

    /**
     * Takes a source update for a direct caption. It is ignored while read-aloud is busy, for
     * non-positive ids, for blank text, for languages other than zh and ru, and after the entry is
     * committed.
     */
    private void acceptDirectSource(long entryId, String rawText, String language, boolean complete) {
        if (destroyed || !foreground || !usesDirectCaption()
                || readAloudBusy || entryId <= 0 || rawText == null || rawText.trim().isEmpty()) return;
        if (!"zh".equals(language) && !"ru".equals(language)) return;
        DirectEntry entry = directEntry(entryId);
        if (entry.committed) return;
        entry.source = ChineseNormalizer.normalize(rawText).trim();
        entry.language = language;
        entry.sourceComplete = complete;
        activeEntry = entryId;
        activeOriginal = entry.source;
        activeLanguage = language;
        beginOrUpdate(entryId, entry.source, language);
        // Only the first source update of an entry records the start time and the started event.
        if (!translationStarted.containsKey(entryId)) {
            translationStarted.put(entryId, SystemClock.elapsedRealtime());
            record("direct_translation_started", entryId, directCaptionSource(),
                    "sourceLanguage", language, "targetLanguage", "zh".equals(language) ? "ru" : "zh");
        }
        // Committing the original before rendering lets renderDirectTarget commit the pair at once
        // if the translation is already final.
        if (complete) subtitles.commitOriginal(entryId);
        renderDirectTarget(entryId, entry);
        if (complete && activeEntry == entryId) {
            activeEntry = 0L;
            activeOriginal = "";
        }
    }

    /**
     * Takes a translation update; only the zh→ru and ru→zh directions are accepted.
     */
    private void acceptDirectTranslation(long entryId, String rawText, String sourceLanguage,
            String targetLanguage, boolean complete, String model) {
        if (destroyed || !foreground || !usesDirectCaption()
                || readAloudBusy || entryId <= 0 || rawText == null) return;
        boolean zhRu = "zh".equals(sourceLanguage) && "ru".equals(targetLanguage);
        boolean ruZh = "ru".equals(sourceLanguage) && "zh".equals(targetLanguage);
        if (!zhRu && !ruZh) return;
        DirectEntry entry = directEntry(entryId);
        // Once a complete target has arrived, later partial updates can't overwrite it.
        if (entry.committed || entry.targetComplete) return;
        entry.target = ChineseNormalizer.normalize(rawText).trim();
        entry.targetComplete = complete;
        // A translation may arrive before any source; the language is taken from the translation,
        // and rendering waits until a source exists.
        if (entry.language.isEmpty()) {
            entry.language = sourceLanguage;
        }
        // The same timestamp goes to the shared field and the entry, so both agree.
        lastTranslationAt = SystemClock.elapsedRealtime();
        entry.targetReceivedAt = lastTranslationAt;
        record(complete ? "translation_final" : "translation_partial", entryId,
                directCaptionSource(), "rawText", rawText,
                "translation", entry.target, "complete", complete,
                "sourceLanguage", sourceLanguage, "targetLanguage", targetLanguage,
                "model", model, "elapsedMs", elapsedSinceTranslation(entryId));
        renderDirectTarget(entryId, entry);
    }

    /**
     * Called after every source or target update. It does nothing until both texts exist, and it
     * commits only when both sides are complete. Example: the source completes, a partial
     * translation renders as not final, and then the final translation arrives, finalPair is true
     * and the pair is committed. The order works the other way round too.
     */
    private void renderDirectTarget(long entryId, DirectEntry entry) {
        if (entry.source.isEmpty() || entry.target.isEmpty()) return;
        boolean finalPair = entry.sourceComplete && entry.targetComplete;
        boolean pairChanged = subtitles.updateTranslation(entryId, entry.target, finalPair, false);
        observeRealtimeTranslation(entryId, entry.target, finalPair, pairChanged);
        rememberVoiceTrialTiming(entryId, entry.target, finalPair,
                entry.targetReceivedAt, pairChanged);
        // Setting committed before the commit steps means later updates for this entry return
        // early, so it is never persisted twice.
        if (!finalPair || entry.committed) return;
        if (entryId == pendingHoldResultEntry) lastHoldResultEntry = entryId;
        entry.committed = true;
        subtitles.commitEntry(entryId);
        translationStarted.remove(entryId);
        persistDirectCaption(entryId, entry);
        requestLogSync();
        maybeRotateSession();
        // Review runs last, after the pair is committed and persisted, because the correction
        // listener requires entry.committed.
        reviewSonioxCaption(entryId, entry);
    }

    /**
     * Writes the pair to meeting history and syncs a requested and a final event with the same
     * payload. It is also called after a review correction, so the same entry id is written again
     * with the corrected translation.
     */
    private void persistDirectCaption(long entryId, DirectEntry entry) {
        if (destroyed || entryId <= 0 || entry.source.isEmpty() || entry.target.isEmpty()) {
            return;
        }
        if (historyMeetings != null) {
            historyMeetings.source(entryId, entry.language, entry.source,
                    entry.target, "", System.currentTimeMillis(), true);
        }
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("isFinal", Boolean.TRUE);
        payload.put("original", entry.source);
        payload.put("sourceLanguage", entry.language);
        payload.put("translation", entry.target);
        syncCompletedTranslation("translation_requested", entryId, payload);
        syncCompletedTranslation("translation_final", entryId, payload);
    }

    /**
     * Runs only in the review trial with a relay config. The reviewer is created once, reused for
     * later entries, and cleared by closeSonioxReview.
     */
    private void reviewSonioxCaption(long entryId, DirectEntry entry) {
        if (!isSonioxReviewTrial() || relayConfig == null) {
            return;
        }
        if (sonioxCaptionReview == null) {
            sonioxCaptionReview = SonioxCaptionReview.forRelay(relayConfig,
                    new SonioxCaptionReview.Listener() {
                        @Override
                        public void correction(long entryId, String original,
                                String sourceLanguage, String machineTranslation,
                                String correctedTranslation) {
                            // A correction is used only if the entry still exists, is committed
                            // and still has the reviewed source, language and target. Late
                            // corrections for evicted or changed entries are dropped.
                            if (destroyed || !foreground || !isSonioxReviewTrial()) return;
                            DirectEntry entry = directEntries.get(entryId);
                            if (entry == null || !entry.committed
                                    || !entry.source.equals(original)
                                    || !entry.language.equals(sourceLanguage)
                                    || !entry.target.equals(machineTranslation)) {
                                return;
                            }
                            // The view must accept the correction before the entry and the history
                            // record change.
                            if (!subtitles.applyReviewedTranslation(entryId,
                                    machineTranslation, correctedTranslation)) return;
                            entry.target = correctedTranslation;
                            persistDirectCaption(entryId, entry);
                            record("translation_reviewed", entryId, "soniox",
                                    "translation", correctedTranslation,
                                    "sourceLanguage", sourceLanguage,
                                    "targetLanguage", "zh".equals(sourceLanguage) ? "ru" : "zh");
                            requestLogSync();
                        }

                        @Override
                        public void outcome(long entryId, String result, long elapsedMs) {
                            record("translation_review_check", entryId, "soniox",
                                    "result", result, "elapsedMs", elapsedMs);
                            // The outcome is always recorded. A timing row is added only when
                            // timing is on: field 0 tags the reviewer, field 1 the result, field
                            // 11 the elapsed time, and the rest stay empty.
                            if (!voiceTrialTimingEnabled) return;
                            String[] values = new String[12];
                            Arrays.fill(values, "");
                            values[0] = "soniox_review";
                            values[1] = "review_" + result;
                            values[11] = String.valueOf(elapsedMs);
                            voiceTrialCompleted.addLast(TextUtils.join(",", values));
                            while (voiceTrialCompleted.size() > 120) {
                                voiceTrialCompleted.removeFirst();
                            }
                        }
                    });
        }
        sonioxCaptionReview.consider(entryId, entry.source, entry.language, entry.target);
    }

    /**
     * Nulling the field makes the next review create a new reviewer.
     */
    private void closeSonioxReview() {
        if (sonioxCaptionReview != null) sonioxCaptionReview.close();
        sonioxCaptionReview = null;
    }

    /**
     * Scans the subtitle conversation snapshot for the item whose id is "c_" plus the entry id, so
     * entry 42 matches "c_42". Returns null when subtitles is unset or nothing matches.
     */
    private ConversationContextEntry ultimateEntry(long entryId) {
        if (subtitles == null) return null;
        String wanted = "c_" + entryId;
        for (ConversationContextEntry item : subtitles.conversationSnapshot(false)) {
            if (wanted.equals(item.id)) return item;
        }
        return null;
    }

    /**
     * Skipped inside a room. Only a complete entry with both original and translation is sent, and
     * the reviewer is created on first use.
     */
    private void reviewUltimateCaption(long entryId) {
        if (!isUltimateTrial() || relayConfig == null || currentRoom != null
                || destroyed || !foreground) return;
        ConversationContextEntry entry = ultimateEntry(entryId);
        if (entry == null || !entry.complete || entry.original.isEmpty()
                || entry.translation.isEmpty()) {
            return;
        }
        if (ultimateCaptionReview == null) {
            ultimateCaptionReview = UltimateCaptionReview.forRelay(relayConfig,
                    new UltimateCaptionReview.Listener() {
                        @Override
                        public void correction(long entryId, String original,
                                String sourceLanguage, String machineTranslation, String correctedTranslation) {
                            applyUltimateCorrection(entryId, original, sourceLanguage,
                                    machineTranslation, correctedTranslation);
                        }

                        @Override
                        public void outcome(long entryId, String result, long elapsedMs) {
                            record("translation_review_check", entryId, "deepseek",
                                    "result", result, "elapsedMs", elapsedMs);
                            if (!voiceTrialTimingEnabled) return;
                            String[] values = new String[12];
                            Arrays.fill(values, "");
                            values[0] = "ultimate_qwen_dp";
                            values[1] = "review_" + result;
                            values[11] = String.valueOf(elapsedMs);
                            voiceTrialCompleted.addLast(TextUtils.join(",", values));
                            while (voiceTrialCompleted.size() > 120) {
                                voiceTrialCompleted.removeFirst();
                            }
                        }
                    });
        }
        ultimateCaptionReview.consider(entryId, entry.original,
                entry.sourceLanguage, entry.translation);
    }

    /**
     * Checks the correction against the current snapshot, because the entry may have changed while
     * the review ran. The view has to accept the normalized text first; only then are the
     * translator and the reviewer told, so all three hold the same corrected text. Returns false
     * if any check fails.
     */
    private boolean applyUltimateCorrection(long entryId, String original, String sourceLanguage,
            String machineTranslation, String correctedTranslation) {
        if (destroyed || !foreground || !isUltimateTrial() || currentRoom != null) return false;
        ConversationContextEntry entry = ultimateEntry(entryId);
        if (entry == null || !entry.complete
                || !entry.original.equals(original)
                || !entry.sourceLanguage.equals(sourceLanguage)
                || !entry.translation.equals(machineTranslation)) {
            return false;
        }
        String normalized = ChineseNormalizer.normalize(correctedTranslation);
        if (!subtitles.applyReviewedTranslation(entryId, machineTranslation, normalized)) return false;
        if (translator != null) {
            translator.acceptReviewedTranslation(entryId, original, sourceLanguage,
                    machineTranslation, normalized);
        }
        if (ultimateCaptionReview != null) {
            ultimateCaptionReview.acceptCorrection(entryId, original, sourceLanguage,
                    machineTranslation, normalized);
        }
        record("translation_reviewed", entryId, "deepseek", "translation", normalized,
                "sourceLanguage", sourceLanguage,
                "targetLanguage", "zh".equals(sourceLanguage) ? "ru" : "zh");
        requestLogSync();
        return true;
    }

    /**
     * Pending speech is cleared before the reviewer is closed, and the field is nulled so the next
     * review creates a new reviewer.
     */
    private void closeUltimateReview() {
        clearUltimatePendingSpeech();
        if (ultimateCaptionReview != null) ultimateCaptionReview.close();
        ultimateCaptionReview = null;
    }

    /*
     * Turns speech-recognition partial and final results into subtitle entries and translation
     * requests, dropping them while a room exists or is being created, the activity is destroyed or in
     * the background, direct translation is on, capture is blocked, or the translator is missing.
     * Partials must pass captionDirectionGate. In the ultimate trial, rejected partials are parked and
     * retried, and finals go to a lazily built boundary assembler whose listener calls back into
     * beginOrUpdate and submitFinal. Entry ids come from callbackUtterance, then activeEntry, then
     * nextEntry, and beginOrUpdate keeps nextEntry above every id it sees. The discard paths remove an
     * entry from each shared structure, and every shown access to pendingRecognition holds
     * sessionGate.
     */
    /**
     * Parked previews keyed by entry id in insertion order; holdUltimatePreview keeps at most 32
     * and evicts the oldest first.
     */
    private final Map<Long, UltimateHeldPreview> ultimateHeldPreviews = new LinkedHashMap<>();
    /**
     * Wall-clock audio start per entry in insertion order, capped at 256 by
     * rememberUltimateAudioStart and read back in beginOrUpdate.
     */
    private final Map<Long, Long> ultimateAudioStarts = new LinkedHashMap<>();

    /**
     * Snapshot of a partial the direction gate refused; retry is kept so removeUltimateHeldPreview
     * can cancel it and the retry lambda can check it is still the current hold.
     */
    private static final class UltimateHeldPreview {
        final long id; final String text; final String language; final boolean sentenceDraft;
        int attempts; Runnable retry;
        UltimateHeldPreview(long id, String text, String language, boolean sentenceDraft) {
            this.id = id; this.text = text; this.language = language; this.sentenceDraft = sentenceDraft;
        }
    }

    /**
     * Both caption reviews are reset and pending speech is cleared even when direct caption is
     * off; only then are uncommitted direct entries interrupted and logged. Committed entries are
     * skipped in the loop but still leave the map when it is cleared at the end.
     */
    private void interruptDirectEntries(String reason) {
        if (sonioxCaptionReview != null) sonioxCaptionReview.reset();
        if (ultimateCaptionReview != null) ultimateCaptionReview.reset();
        clearUltimatePendingSpeech();
        if (!usesDirectCaption()) return;
        for (Map.Entry<Long, DirectEntry> live : directEntries.entrySet()) {
            if (live.getValue().committed) continue;
            long id = live.getKey();
            subtitles.interruptEntry(id);
            translationStarted.remove(id);
            synchronized (sessionGate) { pendingRecognition.remove(id); }
            record("asr_interrupted", id, directCaptionSource(), "reason", reason, "complete", false, "discarded", false);
            if (activeEntry == id) { activeEntry = 0; activeOriginal = ""; }
        }
        directEntries.clear();
    }

    /**
     * A String from the static get of the reflectively loaded class is returned trimmed; a missing
     * class, any exception, or a null or non-String value falls through to SecretStore, and if
     * that throws the result is an empty string.
     */
    private String trialKey() {
        try {
            Object value = Class.forName("com.shop.fasttranslate.TrialCredential").getMethod("get").invoke(null);
            if (value instanceof String) return ((String) value).trim();
        } catch (Exception ignored) {}
        try { return new SecretStore(this).getKey(); } catch (Exception ignored) { return ""; }
    }
    private UltimateBoundaryAssembler ultimateBoundary;

    /**
     * Blank text and every gate condition return silently. Id choice: with callbackUtterance 0,
     * activeEntry 0 and nextEntry 5, the id is 5 but nextEntry is not advanced here; only
     * beginOrUpdate raises it to 6, so a refused partial lets the next one reuse 5.
     */
    private void acceptPartial(String text, String language, boolean sentenceDraft, boolean continuous) {
        if (currentRoom != null || roomCreating || destroyed || !foreground || useDirectTranslation || readAloudBlocksCapture() || speakerEnrollmentBusy || translator == null || text == null || text.trim().isEmpty()) return;
        // In continuous capture without cloud speech, the attribution check may withhold a
        // partial, passed as non-final, with no logging.
        if (cloudSpeech == null && captureMode == SubtitleView.CaptureMode.CONTINUOUS
                && StandaloneSubtitleAttribution.withhold(text, false)) return;
        String normalized = ChineseNormalizer.normalize(text).trim();
        String detectedLanguage = CaptionTranslator.detectLanguage(normalized, language);
        long id = callbackUtterance > 0L ? callbackUtterance : activeEntry != 0L ? activeEntry : nextEntry;
        long now = SystemClock.elapsedRealtime();
        // The continuous flag is checked first, so a continuous partial uses the continuous gate
        // even in the ultimate trial.
        boolean accepted = continuous ? captionDirectionGate.acceptContinuousTrialPartial(id, detectedLanguage, normalized, now)
                : isUltimateTrial() ? captionDirectionGate.acceptUltimatePartial(id, detectedLanguage, normalized, now)
                : captionDirectionGate.acceptPartial(id, detectedLanguage, normalized, now);
        // Refused partials are logged; the ultimate trial parks them for retry and other modes
        // drop them.
        if (!accepted) {
            record("asr_preview_direction_held", id, speechSource, "detectedLanguage", detectedLanguage);
            if (isUltimateTrial()) holdUltimatePreview(id, normalized, detectedLanguage, sentenceDraft);
            return;
        }
        // An accepted partial cancels any parked older text for the same id so its retry cannot
        // resubmit stale text.
        removeUltimateHeldPreview(id);
        submitPartial(id, normalized, detectedLanguage, sentenceDraft, continuous);
    }

    /**
     * Makes the entry active, updates its subtitle and sends the text as a sentence draft or a
     * partial; the ultimate trial also shows it to the boundary assembler first.
     */
    private void submitPartial(long id, String normalized, String detectedLanguage,
            boolean sentenceDraft, boolean continuous) {
        bindEnhancedHistoryOwner(id);
        if (isUltimateTrial()) ultimateBoundary().observeNext(id, normalized, detectedLanguage, sentenceDraft);
        activeLanguage = detectedLanguage;
        activeEntry = id;
        beginOrUpdate(activeEntry, normalized, activeLanguage);
        subtitles.setContinuousTrialSource(activeEntry, continuous);
        activeOriginal = normalized;
        // Keeps the first partial's time so latency is measured from the earliest preview.
        if (!translationStarted.containsKey(activeEntry)) translationStarted.put(activeEntry, SystemClock.elapsedRealtime());
        if (sentenceDraft) translator.sentenceDraft(activeEntry, normalized, activeLanguage, continuous);
        else translator.partial(activeEntry, normalized, activeLanguage, continuous);
    }

    /**
     * Ignores destroyed state and ids of 0 or below; otherwise removes the id from the gate,
     * translator, subtitles, every map and set, and the held previews, then closes its trial
     * timing and logs the rejection.
     */
    private void discardStandaloneSubtitleAttribution(long id) {
        if (destroyed || id <= 0L) return;
        removeUltimateHeldPreview(id);
        if (ultimateBoundary != null) ultimateBoundary.discard(id);
        captionDirectionGate.discard(id);
        if (translator != null) translator.discard(id);
        if (subtitles != null) subtitles.discardEntry(id);
        directEntries.remove(id);
        knownEntries.remove(id);
        speakerPending.remove(id);
        translationStarted.remove(id);
        synchronized (sessionGate) { pendingRecognition.remove(id); }
        finishVoiceTrialTiming(id, "subtitle_attribution_filtered");
        if (activeEntry == id) { activeEntry = 0; activeOriginal = ""; }
        record("asr_rejected", id, speechSource, "discarded", true,
                "reason", "subtitle_attribution_filtered");
    }

    private void acceptFinal(String text, String language, boolean continuous) {
        if (currentRoom != null || roomCreating || destroyed || !foreground || useDirectTranslation || readAloudBlocksCapture() || speakerEnrollmentBusy || translator == null) return;
        // Finals are checked with the final flag; a withheld final discards the callback or active
        // entry instead of showing it.
        if (cloudSpeech == null && captureMode == SubtitleView.CaptureMode.CONTINUOUS
                && StandaloneSubtitleAttribution.withhold(text, true)) {
            discardStandaloneSubtitleAttribution(callbackUtterance > 0L ? callbackUtterance : activeEntry);
            return;
        }
        // A blank final discards the current entry if there is one; the unclear-speech notice and
        // the avatar question appear only when the callback was marked final, and the log sync
        // runs either way.
        if (text == null || text.trim().isEmpty()) {
            long id = callbackUtterance > 0L ? callbackUtterance : activeEntry;
            if (id != 0L) {
                removeUltimateHeldPreview(id);
                if (ultimateBoundary != null) ultimateBoundary.discard(id);
                captionDirectionGate.discard(id);
                translator.discard(id); subtitles.discardEntry(id); knownEntries.remove(id); translationStarted.remove(id);
                record("asr_rejected", id, speechSource, "discarded", true,
                        "reason", "empty_or_rejected_result");
            }
            if (activeEntry == id) { activeEntry = 0; activeOriginal = ""; }
            if (foreground && callbackWasFinal) showPipelineNotice(
                    UserNoticePolicy.unclear("ru".equals(uiLanguage)));
            if (callbackWasFinal) showAssistantNotice(AssistantAvatarView.State.QUESTION,
                    1600L);
            requestLogSync();
            return;
        }
        String normalized = ChineseNormalizer.normalize(text).trim();
        String detectedLanguage = CaptionTranslator.detectLanguage(normalized, language);
        // Unlike acceptPartial this consumes nextEntry: with no callback or active entry and
        // nextEntry 5, the final gets id 5 and nextEntry becomes 6.
        long id = callbackUtterance > 0L ? callbackUtterance : activeEntry != 0L ? activeEntry : nextEntry++;
        removeUltimateHeldPreview(id);
        // In the ultimate trial the assembler owns finals and reaches submitFinal later through
        // its finish or revise callbacks.
        if (isUltimateTrial()) {
            ultimateBoundary().onFinal(id, normalized, detectedLanguage);
            return;
        }
        submitFinal(id, normalized, detectedLanguage,
                continuous ? TranslationContext.LatencyTrial.CONTINUOUS : TranslationContext.LatencyTrial.NONE);
    }

    /**
     * Accepted only in the Russian colloquial or enhanced trial, for a positive id and non-blank
     * text whose language is "ru", or "zh" in the enhanced trial. The original is committed and
     * shown, but pending translation is discarded and the entry is interrupted, so no translation
     * appears; history gets empty translation fields.
     */
    private void acceptUncertainRussian(long id, String text, String language) {
        boolean enhanced = isQwenEnhancedTrial();
        if ((!isRussianColloquialTrial() && !enhanced)
                || currentRoom != null || roomCreating || destroyed || !foreground
                || useDirectTranslation || readAloudBlocksCapture() || translator == null
                || id <= 0L || text == null || text.trim().isEmpty()
                || (!"ru".equals(language)
                && (!enhanced || !"zh".equals(language)))) return;
        String original = ChineseNormalizer.normalize(text).trim();
        if (enhanced) bindEnhancedHistoryOwner(id);
        removeUltimateHeldPreview(id);
        captionDirectionGate.discard(id);
        translator.discard(id);
        beginOrUpdate(id, original, language);
        subtitles.commitOriginal(id);
        subtitles.clearTranslationDraft(id);
        subtitles.interruptEntry(id);
        if (historyMeetings != null) historyMeetings.source(id, language, original, "", "",
                System.currentTimeMillis(), false);
        translationStarted.remove(id);
        record("asr_uncertain", id, speechSource, "original", original,
                "sourceLanguage", language, "complete", true, "reason",
                enhanced ? "subtitle_credit_pending" : "critical_ambiguity");
        finishVoiceTrialTiming(id, "uncertain");
        if (activeEntry == id) { activeEntry = 0; activeOriginal = ""; }
        // The enhanced trial shows a 15000 ms notice of its own; the other trial shows the generic
        // unclear notice.
        showPipelineNotice(enhanced ? new UserNoticePolicy.Notice(
                "enhanced_credit_pending",
                "疑似字幕署名，待确认，暂不作为译文，请结合原声核对。",
                "Возможная подпись к субтитрам. Пока не переводим; проверьте по записи.",
                "ru".equals(uiLanguage), 15000L, false)
                : UserNoticePolicy.unclear("ru".equals(uiLanguage)));
        showAssistantNotice(AssistantAvatarView.State.QUESTION,
                1800L);
        requestLogSync();
    }

    /**
     * Used by the boundary listener, which has no latency trial to pass.
     */
    private void submitFinal(long id, String normalized, String detectedLanguage) {
        submitFinal(id, normalized, detectedLanguage, TranslationContext.LatencyTrial.NONE);
    }

    /**
     * The direction is confirmed and the original committed before translator.finish. The logged
     * target is "zh" for Russian and "ru" for anything else. The active entry is cleared
     * afterwards so the next partial takes a new id, while activeLanguage keeps the final's
     * language.
     */
    private void submitFinal(long id, String normalized, String detectedLanguage,
            TranslationContext.LatencyTrial trial) {
        bindEnhancedHistoryOwner(id);
        captionDirectionGate.confirm(id, detectedLanguage, SystemClock.elapsedRealtime());
        beginOrUpdate(id, normalized, detectedLanguage);
        subtitles.setContinuousTrialSource(id,
                trial == TranslationContext.LatencyTrial.CONTINUOUS);
        subtitles.commitOriginal(id);
        translationStarted.put(id, SystemClock.elapsedRealtime());
        record("translation_requested", id, detectedLanguage, "original", normalized,
                "sourceLanguage", detectedLanguage, "targetLanguage",
                "ru".equals(detectedLanguage) ? "zh" : "ru", "isFinal", true);
        translator.finish(id, normalized, detectedLanguage, trial);
        if (activeEntry == id) { activeEntry = 0; activeOriginal = ""; }
        activeLanguage = detectedLanguage;
    }

    // Keeps a direction-held preview and retries it a couple of times before dropping it.
    private void holdUltimatePreview(long id, String text, String language, boolean sentenceDraft) {
        // Removing first cancels any earlier retry for the id, so each id has at most one retry
        // loop.
        removeUltimateHeldPreview(id);
        UltimateHeldPreview held = new UltimateHeldPreview(id, text, language, sentenceDraft);
        held.retry = () -> {
            // A retry whose hold was replaced or removed finds a different map value and exits.
            if (ultimateHeldPreviews.get(id) != held) return;
            if (destroyed || !foreground || !isUltimateTrial() || currentRoom != null
                    || roomCreating || useDirectTranslation || readAloudBlocksCapture()
                    || speakerEnrollmentBusy || translator == null) {
                removeUltimateHeldPreview(id); return;
            }
            if (captionDirectionGate.acceptUltimatePartial(id,
                    held.language, held.text, SystemClock.elapsedRealtime())) {
                removeUltimateHeldPreview(id);
                submitPartial(id, held.text, held.language,
                        held.sentenceDraft, false);
            } else if (++held.attempts < 2) {
                subtitles.postDelayed(held.retry, 160L);
            } else removeUltimateHeldPreview(id);
        };
        ultimateHeldPreviews.put(id, held);
        // Insertion order makes the first key the oldest hold, and removal also cancels its posted
        // retry.
        while (ultimateHeldPreviews.size() > 32) {
            removeUltimateHeldPreview(ultimateHeldPreviews.keySet().iterator().next());
        }
        subtitles.postDelayed(held.retry, 160L);
    }

    /**
     * The subtitles check covers calls made before the view exists.
     */
    private void removeUltimateHeldPreview(long entry) {
        UltimateHeldPreview held = ultimateHeldPreviews.remove(entry);
        if (held != null && held.retry != null && subtitles != null) {
            subtitles.removeCallbacks(held.retry);
        }
    }

    private void clearUltimatePendingSpeech() {
        // Iterates a copy because each removal changes the map.
        for (Long entry : new ArrayList<>(ultimateHeldPreviews.keySet())) {
            removeUltimateHeldPreview(entry);
        }
        if (ultimateBoundary != null) ultimateBoundary.clear();
        ultimateAudioStarts.clear();
    }

    /**
     * Built on first use. Dispatch posts delayed tasks on the subtitle view, runs immediate tasks
     * inline and reads time from elapsedRealtime, so all assembler callbacks run on that view's
     * thread.
     */
    private UltimateBoundaryAssembler ultimateBoundary() {
        if (ultimateBoundary == null) {
            ultimateBoundary = new UltimateBoundaryAssembler(
                    new CaptionTranslator.Dispatch() {
                        @Override public void later(Runnable task, long delayMillis) {
                            subtitles.postDelayed(task, delayMillis);
                        }
                        @Override public void run(Runnable task) { task.run(); }
                        @Override public long now() { return SystemClock.elapsedRealtime(); }
                        @Override public void remove(Runnable task) {
                            subtitles.removeCallbacks(task);
                        }
                    },
                    new UltimateBoundaryAssembler.Listener() {
                        @Override public void bridge(long entry, long previous, String previousText,
                                String language) {
                            // Each callback rechecks ultimateSpeechActive because delayed tasks
                            // may fire after the trial stopped or the activity left the
                            // foreground.
                            if (!ultimateSpeechActive()) return;
                            ConversationContextEntry current = ultimateEntry(entry);
                            ConversationContextEntry prior = ultimateEntry(previous);
                            // Different speakers: do not carry the previous sentence over as context.
                            if (current != null && prior != null
                                    && !current.participant.isEmpty()
                                    && !prior.participant.isEmpty()
                                    && !current.participant.equals(prior.participant)) {
                                translator.setAdjacentSourceContext(entry, 0L, "", language);
                                return;
                            }
                            // The same speaker, or a missing or empty participant on either side,
                            // keeps the previous sentence as context.
                            translator.setAdjacentSourceContext(entry, previous,
                                    previousText, language);
                        }
                        // The preview makes the entry active and updates its subtitle; the
                        // assembler's translation text is sent as a sentence draft only when it is
                        // non-empty.
                        @Override public void preview(long entry, String original,
                                String translation, String language) {
                            if (!ultimateSpeechActive()) return;
                            activeEntry = entry;
                            activeLanguage = language;
                            activeOriginal = original;
                            beginOrUpdate(entry, original, language);
                            if (!translationStarted.containsKey(entry)) {
                                translationStarted.put(entry, SystemClock.elapsedRealtime());
                            }
                            if (!translation.isEmpty()) {
                                translator.sentenceDraft(entry, translation, language);
                            }
                        }
                        @Override public void finish(long entry, String original,
                                String language) {
                            if (ultimateSpeechActive()) submitFinal(entry, original, language);
                        }
                        // A revision applies only if the stored entry still holds oldOriginal in
                        // the same language; otherwise a newer result has replaced it and the
                        // revision is ignored.
                        @Override public void revise(long entry, String oldOriginal,
                                String original, String language) {
                            if (!ultimateSpeechActive()) return;
                            ConversationContextEntry current = ultimateEntry(entry);
                            if (current == null || !current.original.equals(oldOriginal)
                                    || !current.sourceLanguage.equals(language)) return;
                            submitFinal(entry, original, language);
                        }
                    });
        }
        return ultimateBoundary;
    }

    private boolean ultimateSpeechActive() {
        return isUltimateTrial() && !destroyed && foreground && currentRoom == null
                && !useDirectTranslation && translator != null;
    }

    /**
     * Only the ultimate or enhanced trial, positive entries and a buffer of 0 to 120000 ms are
     * accepted, and the first call per entry wins. Example: a wall clock of 1000000 ms and 2500 ms
     * buffered give 997500; Math.max keeps the value at least 1.
     */
    private void rememberUltimateAudioStart(long entry, long bufferedMilliseconds) {
        if ((!isUltimateTrial() && !isQwenEnhancedTrial()) || entry <= 0L
                || bufferedMilliseconds < 0L || bufferedMilliseconds > 120000L
                || ultimateAudioStarts.containsKey(entry)) return;
        long started = Math.max(1L, System.currentTimeMillis() - bufferedMilliseconds);
        ultimateAudioStarts.put(entry, started);
        while (ultimateAudioStarts.size() > 256) {
            ultimateAudioStarts.remove(ultimateAudioStarts.keySet().iterator().next());
        }
        if (historyMeetings != null) historyMeetings.rememberSourceStart(entry, started);
    }

    /**
     * In the ultimate or enhanced trial, the text is compared with the stored entry after removing
     * punctuation and whitespace. "你好，" to "你好世界" is an extension, while "hello" to "help" or a
     * language change marks a source revision.
     */
    private void beginOrUpdate(long id, String text, String language) {
        if (isUltimateTrial() || isQwenEnhancedTrial()) {
            ConversationContextEntry old = ultimateEntry(id);
            if (old != null) {
                // Compare without punctuation and whitespace; anything but an extension counts as a revision.
                String oldKey = old.original.replaceAll("[\\p{P}\\p{Z}\\s]+", "");
                String nextKey = text.replaceAll("[\\p{P}\\p{Z}\\s]+", "");
                if (!old.sourceLanguage.equals(language) || !nextKey.startsWith(oldKey)) {
                    subtitles.markUltimateSourceRevision(id);
                }
                // The caption review is invalidated on any change to text or language, pure
                // extensions included.
                if (isUltimateTrial() && ultimateCaptionReview != null
                        && (!old.original.equals(text)
                        || !old.sourceLanguage.equals(language))) {
                    ultimateCaptionReview.invalidate(id);
                }
            }
        }
        // The current wall-clock time is passed to history on every update, not only the first.
        long startedAt = System.currentTimeMillis();
        if (historyMeetings != null) historyMeetings.rememberSourceStart(id, startedAt);
        // Keeps nextEntry past every id seen, including callback ids, so later fresh ids never
        // collide.
        nextEntry = Math.max(nextEntry, id + 1L);
        // In hold-to-talk with no room, the latest entry updated while the key is held or awaiting
        // release becomes the hold and social result entry.
        if (captureMode == SubtitleView.CaptureMode.HOLD_TO_TALK
                && (holdRequested || holdAwaitingRelease) && currentRoom == null) {
            pendingHoldResultEntry = id; socialResultEntry = id;
        }
        if (knownEntries.add(id)) subtitles.beginEntry(id, text, language);
        else subtitles.updateOriginal(id, text, language);
        // A start recorded by rememberUltimateAudioStart is applied only in the two trials that
        // record it.
        Long audioStartedAt = (isUltimateTrial() || isQwenEnhancedTrial())
                ? ultimateAudioStarts.get(id) : null;
        if (audioStartedAt != null) subtitles.setUltimateSourceStartedAt(id, audioStartedAt);
        while (knownEntries.size() > 150) knownEntries.remove(knownEntries.iterator().next());
    }

    /*
     * Collects diagnostic events about capture, translation, read-aloud and layout state, and writes
     * them into a session-based conversation log that a background uploader syncs. Diagnostics start
     * only when a trial configuration loads and has not expired. The log and uploader are then kept in
     * static fields, so later instances of the activity reuse them. Every event passes through record,
     * which adds common state, feeds the timing trace, history controller and benchmark link, and
     * writes to the log under a session chosen per record id. Sessions rotate after three minutes in
     * the foreground, and most upload requests are throttled to one every 30 seconds.
     */
    /**
     * A static lock, so initializeDiagnostics calls from different activity instances read and
     * replace the shared log and uploader as one step.
     */
    private static final Object DIAGNOSTICS_GATE = new Object();

    /**
     * Shared by all instances. A new instance reuses them while the uploader is null or not
     * closed; otherwise it builds new ones and overwrites these.
     */
    private static ConversationLog sharedConversationLog;
    private static AutoLogUploader sharedLogUploader;
    private long sessionStartedAt;
    private long lastLogSyncAt;
    private long lastUiHealthRecordAt;
    private DailyGiftDialog dailyGiftDialog;

    /**
     * An immutable holder, so a reader without a lock sees a logger, uploader and session id that
     * belong together; publishHealthBinding replaces it whole instead of changing fields.
     */
    private static final class DiagnosticBinding {
        final ConversationLog logger; final AutoLogUploader uploader;
        final String sessionId; final String requestId;
        DiagnosticBinding(ConversationLog logger, AutoLogUploader uploader, String sessionId, String requestId) {
            this.logger = logger; this.uploader = uploader; this.sessionId = sessionId; this.requestId = requestId;
        }
    }

    /**
     * Null until diagnostics start, and null again only if a later publish finds no log or
     * session.
     */
    private volatile DiagnosticBinding healthBinding;
    /**
     * Insertion-ordered, so the first key is always the oldest record id, which the eviction loop
     * relies on.
     */
    private final java.util.LinkedHashMap<Long, String> diagnosticSessions = new java.util.LinkedHashMap<>();

    /**
     * Returns milliseconds since the stored start, or -1 when none is stored; for example, a start
     * at 5000 and now at 5750 gives 750.
     */
    private long elapsedSinceTranslation(long recordId) {
        Long startedAt = translationStarted.get(recordId);
        return startedAt == null ? -1L : SystemClock.elapsedRealtime() - startedAt.longValue();
    }

    /**
     * The gate is consulted only when the activity is visible and alive, because ||
     * short-circuits, so notices that could not be shown never reach it.
     */
    private void showPipelineNotice(UserNoticePolicy.Notice notice) {
        if (!foreground || destroyed || !pipelineNoticeGate.allow(
                notice, SystemClock.elapsedRealtime())) return;
        AppNotice.show(this, notice.text);
    }

    /**
     * Builds a speech notice from fixed text with a true flag, choosing the language variant from
     * uiLanguage.
     */
    private void showMicrophonePermissionNotice() {
        showPipelineNotice(UserNoticePolicy.speech(
                "请允许麦克风权限", true, "ru".equals(uiLanguage)));
    }

    private void showInsufficientBalanceNotice() {
        showPipelineNotice(UserNoticePolicy.insufficient("ru".equals(uiLanguage)));
    }

    /**
     * Runs once per instance to attach this activity to a diagnostic log. It either reuses the
     * shared log and uploader or creates both, then publishes the health binding. Every exit
     * before the log is set leaves diagnostics off, and record then writes nothing to any log.
     */
    private void initializeDiagnostics() {
        synchronized (DIAGNOSTICS_GATE) {
            org.json.JSONObject config;
            long expiresAt;
            try {
                // The configuration is loaded by reflection through a static get method. Any
                // exception, such as the class being absent, malformed JSON or no expiresAtMs,
                // returns with diagnostics off.
                String trialJson = (String) Class.forName(
                        "com.shop.fasttranslate.TrialUploadConfig").getMethod("get").invoke(null);
                config = new org.json.JSONObject(trialJson);
                expiresAt = config.getLong("expiresAtMs");
            } catch (Exception ignored) {
                return; // no usable trial upload configuration
            }
            // Expiry is compared against wall-clock time, not elapsed realtime, so changing the
            // device clock changes the outcome.
            if (System.currentTimeMillis() >= expiresAt) return;
            // Reuse path: this instance gets a fresh session in the shared log but keeps whatever
            // uploader is shared, including none.
            if (sharedConversationLog != null
                    && (sharedLogUploader == null || !sharedLogUploader.isClosed())) {
                conversationLog = sharedConversationLog;
                logUploader = sharedLogUploader;
                diagnosticSession = conversationLog.beginSession();
                sessionStartedAt = SystemClock.elapsedRealtime();
                publishHealthBinding(); return;
            }
            // The log and its first session exist before the uploader is built, so the
            // configuration-error record in the catch below still reaches this log.
            conversationLog = new ConversationLog(this);
            conversationLog.setAudioEnabled(true);
            diagnosticSession = conversationLog.beginSession();
            sessionStartedAt = SystemClock.elapsedRealtime();
            try {
                org.json.JSONObject fields = config.getJSONObject("fields");
                java.util.Map<String, String> fixed = new java.util.LinkedHashMap<>();
                java.util.Iterator<String> keys = fields.keys();
                // Copies every entry of the fields object as a string into an insertion-ordered
                // map; a missing fields object throws into the catch.
                while (keys.hasNext()) { String key = keys.next(); fixed.put(key, fields.getString(key)); }
                String installId = getSharedPreferences("diagnostic-installation", MODE_PRIVATE)
                        .getString("id", "");
                // The stored id is kept only if it is exactly 32 lowercase hex characters. An
                // empty or malformed value is replaced by a dashless random UUID, which has that
                // form, and saved.
                if (!installId.matches("[a-f0-9]{32}")) {
                    installId = UUID.randomUUID().toString().replace("-", "");
                    getSharedPreferences("diagnostic-installation", MODE_PRIVATE)
                            .edit().putString("id", installId).apply();
                }
                AutoLogUploader.TicketProvider provider =
                        AutoLogUploader.staticPolicyProvider(
                                config.getString("uploadUrl"), config.getString("allowedHost"),
                                config.getString("prefix"), fixed,
                                config.getLong("expiresAtMs"), installId);
                // The listener captures this particular log, so a CLOSED uploader closes it even
                // if the field later points elsewhere.
                final ConversationLog shared = conversationLog;
                logUploader = new AutoLogUploader(conversationLog, provider, state -> {
                    if (state == AutoLogUploader.State.CLOSED) shared.close();
                });
            } catch (Exception ignored) {
                // On failure the log keeps running without an uploader; logUploader stays as it
                // was, null on a fresh instance.
                record("upload_configuration_error", 0L, "app", "errorCode", "upload_not_configured");
            }
            // Published even when logUploader is null, and the reuse test accepts a null uploader,
            // so later instances share this log without uploading.
            sharedConversationLog = conversationLog;
            sharedLogUploader = logUploader;
            publishHealthBinding();
        }
    }

    private void publishHealthBinding() {
        // Immutable snapshot of the current diagnostic session, read by recordBackgroundStall.
        healthBinding = conversationLog == null || diagnosticSession == null
                ? null : new DiagnosticBinding(conversationLog, logUploader,
                        diagnosticSession, diagnosticRunId);
    }

    /**
     * Reads the binding snapshot once, so logger, session and uploader match. It writes straight
     * to the log, skipping record and its observers, and asks for a sync without the 30-second
     * throttle.
     */
    private void recordBackgroundStall(long probeWaitMs) {
        final DiagnosticBinding binding = healthBinding;
        if (!foreground || destroyed || binding == null) return;
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("requestId", binding.requestId);
        fields.put("probeWaitMs", probeWaitMs);
        fields.put("captureState", captureState);
        fields.put("translationRoute", isQwenEnhancedTrial() ? "qwen_enhanced" : isRussianColloquialTrial() ? "ru_colloquial" : isUltimateTrial() ? "ultimate_qwen_dp" : isLecsyncTrial() ? "lecsync" : voiceTrialRoute == 6 ? "optimized_chase"
                : isSonioxTrial() ? "soniox" : useDirectTranslation ? "live"
                        : voiceTrialRoute == 4 ? "chunk_preview" : "legacy");
        binding.logger.eventInSession(binding.sessionId, "ui_main_unresponsive", 0L, "app", fields);
        if (binding.uploader != null) binding.uploader.requestSync();
    }

    /**
     * Records the sheet's layout only when a measured value has changed. Every value is joined
     * into a colon-separated signature and compared with the previous one. It returns early
     * without a log, so the other observers in record are not fed either.
     */
    void recordSheetWindowGeometry(View window, View shell, View panel, View scroll,
            View content, int safeLeft, int safeRight, boolean keyboardVisible) {
        if (destroyed || conversationLog == null) return;
        int[] windowAt = new int[2];
        int[] panelAt = new int[2];
        int[] scrollAt = new int[2];
        int[] shellAt = new int[2];
        window.getLocationOnScreen(windowAt);
        shell.getLocationOnScreen(shellAt);
        panel.getLocationOnScreen(panelAt);
        scroll.getLocationOnScreen(scrollAt);
        // Largest bottom margin and padding among up to eight ancestors of the shell.
        int nestedBottomInset = 0;
        int nestedPaddingInset = 0;
        View ancestor = shell;
        // The walk stops at the window, at a parent that is not a View, or after eight steps. For
        // example, ancestors with bottom margins 0, 24 and 8 give nestedBottomInset 24.
        for (int depth = 0; depth < 8 && ancestor != window
                && ancestor.getParent() instanceof View; depth++) {
            ancestor = (View) ancestor.getParent();
            nestedPaddingInset = Math.max(nestedPaddingInset, ancestor.getPaddingBottom());
            ViewGroup.LayoutParams parameters = ancestor.getLayoutParams();
            if (parameters instanceof ViewGroup.MarginLayoutParams) {
                nestedBottomInset = Math.max(nestedBottomInset,
                        ((ViewGroup.MarginLayoutParams) parameters).bottomMargin);
            }
        }
        // Multi-window needs API 24 and cutouts need API 28. Only the first cutout rectangle is
        // kept, with the total count separate; otherwise the rectangle stays all zero.
        boolean multiWindow = Build.VERSION.SDK_INT >= 24 && isInMultiWindowMode();
        android.graphics.Rect cutout = new android.graphics.Rect();
        android.view.WindowInsets root = window.getRootWindowInsets();
        int cutoutCount = 0;
        if (Build.VERSION.SDK_INT >= 28 && root != null && root.getDisplayCutout() != null) {
            java.util.List<android.graphics.Rect> bounds = root.getDisplayCutout().getBoundingRects();
            cutoutCount = bounds.size();
            if (!bounds.isEmpty()) cutout.set(bounds.get(0));
        }
        // The cutout count is not part of the signature, so a change in count alone, with the same
        // first rectangle, is not recorded.
        String signature = windowAt[0] + ":" + windowAt[1] + ":" + window.getWidth()
                + ":" + window.getHeight() + ":" + shell.getWidth() + ":"
                + scrollAt[0] + ":" + scrollAt[1] + ":" + scroll.getWidth()
                + ":" + scroll.getHeight() + ":" + content.getPaddingLeft()
                + ":" + content.getPaddingRight() + ":" + content.getPaddingBottom()
                + ":" + safeLeft + ":" + safeRight + ":" + keyboardVisible
                + ":" + panelAt[0] + ":" + panelAt[1] + ":" + panel.getWidth()
                + ":" + panel.getHeight() + ":" + panel.getPaddingBottom()
                + ":" + cutout.toShortString() + ":" + shellAt[0] + ":" + shellAt[1]
                + ":" + shell.getHeight() + ":" + nestedBottomInset
                + ":" + nestedPaddingInset + ":" + multiWindow;
        if (signature.equals(lastSheetWindowGeometry)) return;
        lastSheetWindowGeometry = signature;
        record("sheet_window_geometry", 0L, "app",
                "windowX", windowAt[0], "windowY", windowAt[1],
                "windowWidth", window.getWidth(), "windowHeight", window.getHeight(),
                "shellWidth", shell.getWidth(), "shellX", shellAt[0], "shellY", shellAt[1],
                "shellHeight", shell.getHeight(),
                "frameworkMarginBottom", nestedBottomInset,
                "frameworkPaddingBottom", nestedPaddingInset, "multiWindow", multiWindow,
                "surfaceX", scrollAt[0], "surfaceY", scrollAt[1],
                "surfaceWidth", scroll.getWidth(), "surfaceHeight", scroll.getHeight(),
                "contentPaddingLeft", content.getPaddingLeft(),
                "contentPaddingRight", content.getPaddingRight(),
                "safeLeft", safeLeft, "safeRight", safeRight,
                "panelX", panelAt[0], "panelY", panelAt[1],
                "panelWidth", panel.getWidth(), "panelHeight", panel.getHeight(),
                "imeBottom", panel.getPaddingBottom(),
                "contentPaddingBottom", content.getPaddingBottom(),
                "cutoutCount", cutoutCount, "cutoutLeft", cutout.left,
                "cutoutTop", cutout.top, "cutoutRight", cutout.right,
                "cutoutBottom", cutout.bottom, "keyboardVisible", keyboardVisible);
        // Goes through the 30-second throttle, so frequent layout changes do not each trigger an
        // upload.
        requestLogSync();
    }

    /**
     * Records at most once per second. The first call always passes because the stored time starts
     * at 0. For example, calls at 10000 and 10600 record once, and a call at 11000 records again
     * since 1000 is not below 1000.
     */
    private void recordUiHealth() {
        if (destroyed || !foreground || subtitles == null) return;
        final SubtitleView.DiagnosticSnapshot ui = subtitles.diagnosticSnapshot();
        long now = SystemClock.elapsedRealtime();
        if (lastUiHealthRecordAt != 0L && now - lastUiHealthRecordAt < 1000L) return;
        lastUiHealthRecordAt = now;
        String recordedCaptureState;
        String recordedStreamId;
        long recordedCaptureProgressAt;
        long recordedCapturedSamples;
        long recordedSentSamples;
        // Only these capture fields are copied under the lock; the UI snapshot and the other flags
        // are read as they stand.
        synchronized (healthStateGate) {
            recordedCaptureState = captureState;
            recordedStreamId = healthStreamId;
            recordedCaptureProgressAt = lastCaptureProgressAt;
            recordedCapturedSamples = healthCapturedSamples;
            recordedSentSamples = healthSentSamples;
        }
        record("ui_health", 0L, "app",
                "captureState", recordedCaptureState,
                "streamId", recordedStreamId,
                "readAloudState", readAloudState,
                "browsingHistory", ui.browsingHistory,
                "facingMode", ui.facingMode,
                "continuationEnabled", ui.continuationEnabled,
                "textAnimationsEnabled", ui.textAnimationsEnabled,
                "directTranslationEnabled", ui.directTranslationEnabled,
                "captureMode", captureMode == SubtitleView.CaptureMode.HOLD_TO_TALK
                        ? "hold" : "continuous",
                "continuousRequested", continuousRequested,
                "holdActive", holdRequested,
                "inputDraining", inputDraining,
                "manualInputBusy", manualInputBusy,
                "contentRevision", ui.contentRevision,
                "lastDrawnRevision", ui.lastDrawnRevision,
                "drawCount", ui.drawCount,
                "lastDrawAgeMs", ageMs(now, ui.lastDrawAtMs),
                "lastDrawDurationMs", ui.lastDrawDurationMs,
                "maxDrawDurationMs", ui.maxDrawDurationMs,
                "lastReflowDurationMs", ui.lastReflowDurationMs,
                "maxReflowDurationMs", ui.maxReflowDurationMs,
                "lastAsrAgeMs", ageMs(now, lastAsrAt),
                "lastTranslationAgeMs", ageMs(now, lastTranslationAt),
                "lastCaptureProgressAgeMs", ageMs(now, recordedCaptureProgressAt),
                "capturedSamples", recordedCapturedSamples,
                "sentSamples", recordedSentSamples,
                "entryCount", ui.entryCount,
                "groupCount", ui.groupCount,
                "width", ui.width,
                "height", ui.height,
                "issueVisible", ui.issueVisible,
                "sdkInt", Build.VERSION.SDK_INT,
                "readInsetLeft", ui.readInsetLeft,
                "readInsetRight", ui.readInsetRight,
                "readInsetBottom", ui.readInsetBottom,
                "footerInsetLeft", ui.footerInsetLeft,
                "footerInsetRight", ui.footerInsetRight,
                "footerBarLeft", ui.footerBarLeft,
                "footerBarRight", ui.footerBarRight,
                "cutoutCount", ui.cutoutCount,
                "avatarLeft", ui.avatarLeft);
        requestLogSync();
    }

    /**
     * A time of zero or less means it was never set and gives -1, and later times clamp to 0. For
     * example, now at 8000 and then at 7200 gives 800.
     */
    private static long ageMs(long now, long then) {
        return then <= 0L ? -1L : Math.max(0L, now - then);
    }

    /**
     * The varargs are name/value pairs added after the common values, so a caller's key overrides
     * a common key of the same name. A trailing odd element is ignored because the loop needs i +
     * 1 in range.
     */
    private void record(String event, long recordId, String source, Object... fields) {
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("requestId", diagnosticRunId);
        values.put("captureMode", captureMode == SubtitleView.CaptureMode.HOLD_TO_TALK ? "hold" : "continuous");
        values.put("continuousRequested", continuousRequested);
        values.put("holdActive", holdRequested);
        values.put("holdAwaitingRelease", holdAwaitingRelease);
        values.put("cameraActive", cameraActive);
        // The first true test wins, in this order. A particular source string also selects the
        // live label even when direct translation is off.
        values.put("translationRoute", isQwenEnhancedTrial() ? "qwen_enhanced" : isRussianColloquialTrial() ? "ru_colloquial" : isUltimateTrial() ? "ultimate_qwen_dp" : isLecsyncTrial() ? "lecsync" : voiceTrialRoute == 6 ? "optimized_chase"
                : isSonioxReviewTrial() ? "soniox_review" : isSonioxTrial() ? "soniox"
                        : useDirectTranslation || "qwen_livetranslate".equals(source)
                        ? "live" : voiceTrialRoute == 2 ? "personal_direct"
                        : voiceTrialRoute == 1 ? "qwen_direct" : voiceTrialRoute == 4
                        ? "chunk_preview" : "legacy");
        for (int i = 0; i + 1 < fields.length; i += 2) {
            values.put(String.valueOf(fields[i]), fields[i + 1]);
        }
        // The timing trace sees every event, including those the two filters below stop.
        if (translationTimingTrace != null) {
            translationTimingTrace.record(event, recordId,
                    String.valueOf(values.get("translationRoute")), values);
        }
        // Soniox-sourced events in the Soniox trial and pipeline events in the direct-DP
        // trial go no further than the timing trace.
        if (isSonioxTrial() && "soniox".equals(source)) return;
        if (usesDirectDpTrial() && (event.startsWith("asr_") || event.startsWith("translation_")
                || "audio_captured".equals(event) || event.startsWith("stream_"))) return;
        syncCompletedTranslation(event, recordId, values);
        // Events from the room source are kept out of the history meetings but still reach the
        // benchmark link and the log.
        if (historyMeetings != null && !"room".equals(source)) {
            historyMeetings.observe(event, recordId, values);
        }
        BenchmarkLink link = benchmarkLink;
        if (link != null) link.observed(event, recordId, values);
        // Read into a local once, so the null check and the write use the same log.
        ConversationLog log = conversationLog;
        if (log != null) log.eventInSession(diagnosticSessionFor(recordId), event, recordId, source, values);
    }

    /**
     * Pins each positive record id to the session that was current at its first event, so that
     * record's later events stay there after a rotation; ids of zero or less use the current
     * session. The rotation check runs first, so a new record can start the fresh session. Once
     * more than 2048 ids are held, the oldest inserted id is dropped, and its next event joins the
     * current session.
     */
    private String diagnosticSessionFor(long recordId) {
        synchronized (sessionGate) {
            maybeRotateSession();
            if (recordId <= 0L) return diagnosticSession;
            String session = diagnosticSessions.get(recordId);
            if (session == null) {
                session = diagnosticSession;
                diagnosticSessions.put(recordId, session);
                while (diagnosticSessions.size() > 2048) {
                    diagnosticSessions.remove(diagnosticSessions.keySet().iterator().next());
                }
            }
            return session;
        }
    }

    /**
     * The throttle decision is made under sessionGate, but requestSync runs after the lock is
     * released. For example, after a sync at 40000, a request at 65000 is dropped and one at 70000
     * passes.
     */
    private void requestLogSync() {
        long now = SystemClock.elapsedRealtime();
        AutoLogUploader uploader;
        synchronized (sessionGate) {
            uploader = logUploader;
            if (uploader == null) return;
            // At most one sync request every 30 seconds.
            if (now - lastLogSyncAt < 30_000L) return;
            lastLogSyncAt = now;
        }
        uploader.requestSync();
    }

    /**
     * Rotation happens only while the activity is visible and only when an event asks for a
     * session. Once the current session is older than 180000 ms, it is closed and a new one
     * opened. The binding is republished so stall reports follow the new session, and a sync is
     * requested directly, bypassing the throttle.
     */
    private void maybeRotateSession() {
        synchronized (sessionGate) {
            if (!foreground || destroyed || conversationLog == null) return;
            long now = SystemClock.elapsedRealtime();
            if (now - sessionStartedAt <= 180_000L) return;
            conversationLog.closeSession(diagnosticSession);
            diagnosticSession = conversationLog.beginSession();
            sessionStartedAt = SystemClock.elapsedRealtime();
            publishHealthBinding();
            if (logUploader != null) logUploader.requestSync();
        }
    }

    /**
     * True only when the activity is visible, drawn and started, and nothing else is busy or on
     * screen. Most dialogs block only while showing, but a non-null roomInviteDialog blocks even
     * when hidden.
     */
    private boolean canOfferAppUpdate() {
        return !destroyed && foreground && firstUiDrawn && startupInitialized
                && onboarding == null && !activationBusy && !cameraActive
                && !assistantShowing && !marketShowing && !facingTutorialActive
                && !continuousRequested && !holdRequested && !inputDraining
                && !manualInputBusy && !readAloudBusy
                && currentRoom == null && !roomCreating
                && (translator == null || !translator.hasPendingTranslation())
                && (manualDialog == null || !manualDialog.isShowing())
                && (dailyGiftDialog == null || !dailyGiftDialog.isShowing())
                && (invitePreviewDialog == null || !invitePreviewDialog.isShowing())
                && roomInviteDialog == null
                && (speakerDialog == null || !speakerDialog.isShowing());
    }

    /**
     * Both checks return false when no update manager exists, so nothing is blocked before one is
     * created.
     */
    private boolean requiredUpdateActive() {
        return appUpdates != null && appUpdates.requiredUpdateActive();
    }

    private boolean blockForRequiredUpdate() {
        return appUpdates != null && appUpdates.guardRequiredUpdate();
    }

    /*
     * Hosts the translator screen and decides who owns the microphone. startListening is the single
     * gate that resume, permission results and release retries all lead into. It checks a long chain
     * of blockers (required update, balance, onboarding, room state, pending microphone releases, busy
     * flags) before it starts cloud push-to-talk, continuous cloud capture or local speech. When an
     * earlier capture owner (a retired hold draft, a retiring room client, speaker enrollment) has not
     * released the microphone, it re-posts itself on the subtitle view until a timeout and then shows
     * a notice. A required update tears down dialogs, read-aloud, camera and pending callbacks once,
     * and it takes over only after capture, draining and pending translations have finished.
     * Translator entry point: subtitle surface, hold/continuous control, and manual translation.
     */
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

    private boolean requiredUpdatePrepared;
    /**
     * Elapsed-realtime start of the current speaker-release wait; 0 means no wait is in progress,
     * and it is reset to 0 once the enrollment reports the release.
     */
    private long speakerReleaseWaitStarted;
    /**
     * Start of the wait for retiredHoldVoiceDraft to release its capture; 0 means no wait is in
     * progress.
     */
    private long holdReleaseWaitStarted;
    /**
     * Start of the retiring-room release wait, with the same 0-means-idle rule as the other wait
     * timestamps.
     */
    private long roomReleaseWaitStarted;
    private Dialog roomSetupDialog;
    /**
     * Owner recorded from an account-details result whose owner matched the current account; the
     * empty string means nothing is pending.
     */
    private String pendingTrialAccountDetails = "";
    private String pendingInlineAccountAction = "";
    private String liveShareOwner;
    private boolean splitVisiblePaused;
    private TranslationPhotoCapture conversationPhoto;
    private TranslationMediaClient conversationMedia;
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

    /*
     * Runs a live speech-captioning screen with assistant, account, social-link and meeting helpers.
     * Most of the code shown decides what keeps running when the window loses focus. onPause first
     * stops background feeds and login flows. It then tries three retain checks in order (live share,
     * attachment window in multi-window, split-screen continuous capture), and the first that returns
     * true ends onPause with capture still running. Otherwise pauseVisibleServices tears down the
     * captioning session, and onStop always calls it, so any retained capture ends once the window is
     * hidden. onDestroy closes every helper and logs the session close last.
     */
    private AssistantChatClient authorizedAssistantChat;
    private AssistantAttachmentClient assistantAttachmentClient;
    private AccountEventSync accountEventSync;
    private AccountUsageClient accountUsageClient;
    private TranslationMediaPanel conversationMediaPanel;
    private final Runnable finishRechargeRotation = this::showPortraitRecharge;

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

    /*
     * Keeps one set of conversation media helpers in this activity, tied to one cloud endpoint config
     * and one account owner. The helpers are the media client, audio archive, four history sync
     * objects, photo capture and timing trace. configureConversationMedia reuses the current set when
     * the config and owner are unchanged; otherwise it calls closeConversationMedia and builds a new
     * set. Each close bumps an epoch counter. Every callback captures the epoch and owner it was built
     * with and does nothing once either no longer matches, so late events from a closed set are
     * dropped. Original-audio playback from panels, legacy recordings and read-aloud is combined into
     * one flag that is pushed to cloudSpeech.
     */
    /**
     * Fixed when the activity is constructed, so every rebuilt audio archive and photo capture
     * gets the same conversation start time.
     */
    private final long conversationStartedAt = System.currentTimeMillis();
    private CloudEndpointConfig conversationMediaConfig;
    /**
     * Empty while no media set exists; otherwise it holds the owner the current set was built for,
     * and configureConversationMedia compares it against the live owner to detect an account
     * switch.
     */
    private String conversationMediaOwner = "";
    /**
     * Identity-based, so each panel instance counts separately even if panels compare equal; an
     * empty set means no panel is playing original audio.
     */
    private final Set<TranslationMediaPanel> originalAudioPlaybacks =
            Collections.newSetFromMap(new IdentityHashMap<>());

    /**
     * Does nothing while no capture exists, which is the case whenever media is unconfigured. For
     * run id "abc" and entry 42, the capture opens with media id "abc:42". The caption is
     * preserved before the capture opens.
     */
    private void requestConversationPhoto(long entryId) {
        if (conversationPhoto == null) return;
        preservePhotoCaption(entryId);
        conversationPhoto.open(diagnosticRunId + ":" + entryId);
    }

    /**
     * True if any one source is playing: for example, one open panel with read-aloud "idle" and no
     * legacy playback still gives true.
     */
    private boolean originalPlaybackGateActive() {
        return legacyRecordingPlayback
                || !originalAudioPlaybacks.isEmpty()
                || "playing".equals(readAloudState);
    }

    /**
     * A start is ignored while destroyed or in the background, so the panel is never added to the
     * set. A stop always removes the panel. The flag is recomputed in both cases, so removing the
     * last panel while read-aloud is "playing" leaves cloudSpeech told that playback is active.
     */
    private void onOriginalPlayback(TranslationMediaPanel panel, boolean active) {
        if (active) {
            if (destroyed || !foreground) return;
            originalAudioPlaybacks.add(panel);
            // Cancels read-aloud only while it is busy, so original audio and read-aloud never
            // overlap through this path.
            if (readAloud != null && readAloudBusy) readAloud.cancel();
        } else {
            originalAudioPlaybacks.remove(panel);
        }
        if (cloudSpeech != null) cloudSpeech.setPlaybackActive(originalPlaybackGateActive());
    }

    /**
     * Tears down the whole set and is safe to call repeatedly, since each helper is checked for
     * null and nulled after closing. Read-aloud, history review and legacy recordings stop first.
     * Then the sync objects close, and the photo and conversation sync indicators on
     * historyMeetings are reset to false, false.
     */
    private void closeConversationMedia() {
        stopHoldReadAloud();
        cancelRealtimeHistoryReview();
        closeLegacyRecordings();
        if (historyVisibilitySync != null) {
            historyVisibilitySync.close();
            historyVisibilitySync = null;
        }
        if (photoHistoryArchiveSync != null) {
            photoHistoryArchiveSync.close();
            photoHistoryArchiveSync = null;
        }
        if (photoHistoryRestoreSync != null) {
            photoHistoryRestoreSync.close();
            photoHistoryRestoreSync = null;
        }
        if (conversationHistoryArchiveSync != null) {
            conversationHistoryArchiveSync.close();
            conversationHistoryArchiveSync = null;
        }
        if (conversationHistoryRestoreSync != null) {
            conversationHistoryRestoreSync.close();
            conversationHistoryRestoreSync = null;
        }
        if (historyMeetings != null) {
            historyMeetings.setPhotoHistorySyncState(false, false);
            historyMeetings.setConversationHistorySyncState(false, false);
        }
        // Bumped before the media client closes, so any callback that runs during or after
        // teardown fails its epoch check.
        conversationMediaEpoch++;
        lastHoldTiming = null;
        if (translationTimingTrace != null) {
            translationTimingTrace.close();
            translationTimingTrace = null;
        }
        // Detached from cloudSpeech before the archive closes, so speech never holds a closed
        // archive.
        if (cloudSpeech != null) cloudSpeech.setHistoryAudioArchive(null);
        if (historyAudioArchive != null) {
            historyAudioArchive.close();
            historyAudioArchive = null;
        }
        if (conversationMediaPanel != null) {
            conversationMediaPanel.close();
            conversationMediaPanel = null;
        }
        if (conversationPhoto != null) {
            conversationPhoto.close();
            conversationPhoto = null;
        }
        // Closed after the panel and photo capture, both of which were built on this client.
        if (conversationMedia != null) {
            conversationMedia.close();
            conversationMedia = null;
        }
        if (historyMeetings != null) {
            historyMeetings.setMediaClient(null);
            historyMeetings.setMediaPlaybackListener(null);
        }
        // Panels closed above may not have reported a stop, so the set is cleared outright and the
        // flag recomputed from the remaining sources.
        originalAudioPlaybacks.clear();
        if (cloudSpeech != null) cloudSpeech.setPlaybackActive(originalPlaybackGateActive());
        if (subtitles != null) subtitles.setEntryMediaListener(null);
        // Clearing config and owner means the next configure call can never take the reuse path,
        // even with an identical config.
        conversationMediaConfig = null;
        conversationMediaOwner = "";
    }

    /**
     * Uses the account id when available; if accountId throws, it falls back to "local:" plus the
     * account namespace. localScope must already be set, because the fallback calls it again.
     */
    private String currentConversationMediaOwner() {
        try {
            return localScope.accountId();
        } catch (Exception ignored) {
            return "local:" + localScope.namespace("account");
        }
    }

    /**
     * The generation is bumped and the field nulled before close runs, so anything reading
     * legacyRecordings during close sees null. closeConversationMedia recomputes the playback flag
     * afterwards, after this clears legacyRecordingPlayback.
     */
    private void closeLegacyRecordings() {
        legacyRecordingOwnerGeneration++;
        LegacyRecordingHistoryController stale = legacyRecordings;
        legacyRecordings = null;
        if (stale != null) stale.close();
        if (historyMeetings != null) historyMeetings.setLegacyRecordings(null);
        legacyRecordingPlayback = false;
    }

    /**
     * Reuse needs a non-null config, an existing set, the same owner, and an equal baseUrl and
     * token; reuse only reattaches the client and playback listener to historyMeetings. Any
     * mismatch, such as the same baseUrl with a new token, closes everything, bumps the epoch and
     * rebuilds. A null config, or a destroyed activity, leaves everything closed.
     */
    private void configureConversationMedia(CloudEndpointConfig config) {
        if (config != null
                && conversationMediaConfig != null
                && conversationMediaOwner.equals(currentConversationMediaOwner())
                && config.baseUrl.equals(conversationMediaConfig.baseUrl)
                && config.token.equals(conversationMediaConfig.token)) {
            if (historyMeetings != null) {
                historyMeetings.setMediaClient(conversationMedia);
                historyMeetings.setMediaPlaybackListener(this::onOriginalPlayback);
            }
            return;
        }
        closeConversationMedia();
        if (config == null || destroyed) return;
        conversationMediaConfig = config;
        conversationMediaOwner = currentConversationMediaOwner();
        // Captured after the close, so these match the new generation; every listener below
        // compares against them.
        final long mediaEpoch = conversationMediaEpoch;
        final String audioOwner = conversationMediaOwner;
        translationTimingTrace = new TranslationTimingTrace(this, config, localScope, diagnosticRunId);
        // The archive is built only when socialAccount exists; otherwise historyAudioArchive stays
        // null and cloudSpeech is given null.
        if (socialAccount != null) {
            historyAudioArchive = new SessionAudioArchive(this, config, localScope, diagnosticRunId,
                    conversationStartedAt, new SessionAudioArchive.Listener() {
                        @Override
                        public void onSaved(String entryId) {
                        }

                        @Override
                        public void onIssue(String issue) {
                            // Recorded immediately, but the notice is posted to the UI thread. It
                            // is shown only if the activity is still alive and in the foreground
                            // and the same generation and owner are current.
                            record("history_audio_issue", 0L, "app", "reason", issue);
                            runOnUiThread(() -> {
                                if (!destroyed && foreground && !isFinishing()
                                        && mediaEpoch == conversationMediaEpoch
                                        && audioOwner.equals(currentConversationMediaOwner())) {
                                    String notice;
                                    // Recognized issue prefixes map to fixed Russian notices, and
                                    // any other issue gets the generic retry-after-network notice.
                                    // A Russian UI shows the mapped notice; every other UI
                                    // language shows the raw issue text.
                                    if (issue.startsWith("原声云端空间不足")) {
                                        notice = "Облако для аудио заполнено. Запись сохранена на устройстве; перевод продолжается.";
                                    } else if (issue.startsWith("原声暂存已满")) {
                                        notice = "Буфер аудио заполнен. Этот фрагмент не сохранён; перевод продолжается.";
                                    } else if (issue.startsWith("本段原声保存失败")) {
                                        notice = "Не удалось сохранить этот фрагмент аудио. Перевод продолжается.";
                                    } else {
                                        notice = "Аудио пока не загружено. Повторим после восстановления сети.";
                                    }
                                    AppNotice.show(MainActivity.this, "ru".equals(uiLanguage) ? notice : issue);
                                }
                            });
                        }
                    });
        }
        if (cloudSpeech != null) cloudSpeech.setHistoryAudioArchive(historyAudioArchive);
        // historyMeetings hears about every media id. Subtitles update only for ids with this
        // run's prefix: "abc:42" gives entry 42. A non-numeric suffix, or any failure in the
        // subtitle calls, is swallowed.
        conversationMedia = new TranslationMediaClient(this, config, localScope, mediaId -> {
            if (destroyed || conversationMedia == null || mediaEpoch != conversationMediaEpoch
                    || !audioOwner.equals(currentConversationMediaOwner())) return;
            if (historyMeetings != null) historyMeetings.onMediaChanged(mediaId);
            String prefix = diagnosticRunId + ":";
            if (!mediaId.startsWith(prefix)) return;
            try {
                long entryId = Long.parseLong(mediaId.substring(prefix.length()));
                subtitles.setEntryMedia(entryId, conversationMedia.marked(mediaId),
                        conversationMedia.hasPhoto(mediaId));
                subtitles.setEntryPhotoThumbnail(entryId, conversationMedia.thumbnail(mediaId));
                // The cached thumbnail is set first; a load is requested only when the media has a
                // photo.
                if (conversationMedia.hasPhoto(mediaId)) conversationMedia.loadThumbnail(mediaId);
            } catch (Exception ignored) {
            }
        });
        // One history store is shared by all four sync objects, so they read and write the same
        // local history.
        final ConversationHistoryStore historyStore = ConversationHistoryStore.get(this, localScope);
        // Remote visibility changes first retry pending photo uploads, then refresh the meeting
        // history view.
        historyVisibilitySync = new HistoryVisibilitySync(this, config, localScope, historyStore, () -> {
            if (destroyed || mediaEpoch != conversationMediaEpoch
                    || !audioOwner.equals(currentConversationMediaOwner())
                    || historyMeetings == null) return;
            if (conversationMedia != null) conversationMedia.kickPhotoUploads();
            historyMeetings.onRemoteVisibilityChanged();
        });
        photoHistoryArchiveSync = new PhotoHistoryArchiveSync(this, config, localScope, historyStore,
                conversationMedia, new PhotoHistoryArchiveSync.Listener() {
                    @Override
                    public void changed() {
                        if (destroyed || mediaEpoch != conversationMediaEpoch
                                || !audioOwner.equals(currentConversationMediaOwner())) return;
                        // A change in the photo archive prompts the restore side to run again.
                        if (photoHistoryRestoreSync != null) photoHistoryRestoreSync.kick();
                    }
                });
        photoHistoryRestoreSync = new PhotoHistoryRestoreSync(config, historyStore, conversationMedia,
                new PhotoHistoryRestoreSync.Listener() {
                    // Same check as the other listeners: the activity is alive, the generation and
                    // owner are current, and historyMeetings exists to receive the update.
                    private boolean valid() {
                        return !destroyed && mediaEpoch == conversationMediaEpoch
                                && audioOwner.equals(currentConversationMediaOwner())
                                && historyMeetings != null;
                    }

                    @Override
                    public void changed() {
                        if (valid()) historyMeetings.onRemotePhotosChanged();
                    }

                    @Override
                    public void visibilityChanged() {
                        if (valid()) {
                            conversationMedia.kickPhotoUploads();
                            historyMeetings.onRemoteVisibilityChanged();
                        }
                    }

                    @Override
                    public void state(boolean restoring, boolean archiving) {
                        if (valid()) historyMeetings.setPhotoHistorySyncState(restoring, archiving);
                    }
                });
        conversationHistoryArchiveSync = new ConversationHistoryArchiveSync(config, historyStore,
                new ConversationHistoryArchiveSync.Listener() {
                    private boolean valid() {
                        return !destroyed && mediaEpoch == conversationMediaEpoch
                                && audioOwner.equals(currentConversationMediaOwner())
                                && historyMeetings != null;
                    }

                    // Archive state is ignored; the conversation sync indicator is driven only by
                    // the restore sync's state callback.
                    @Override
                    public void state(boolean archiving, boolean changed) {
                    }

                    @Override
                    public void changed() {
                        if (valid()) historyMeetings.onRemoteConversationsChanged();
                    }

                    @Override
                    public void restoreRequired() {
                        if (valid() && conversationHistoryRestoreSync != null) {
                            conversationHistoryRestoreSync.rescan();
                        }
                    }

                    @Override
                    public void diagnostic(JSONObject payload) {
                        // Missing payload keys fall back to org.json's opt defaults: an empty
                        // string, 0 or false.
                        if (!valid() || payload == null) return;
                        record("conversation_group_sync", 0L, "app",
                                "phase", payload.optString("phase"),
                                "reason", payload.optString("code"),
                                "httpStatus", payload.optInt("httpStatus"),
                                "groupHash", payload.optString("groupHash"),
                                "entryHash", payload.optString("entryHash"),
                                "ready", payload.optBoolean("ready"),
                                "running", payload.optBoolean("running"),
                                "waiting", payload.optBoolean("waiting"),
                                "groups", payload.optInt("groups"),
                                "dirtyGroups", payload.optInt("dirtyGroups"),
                                "unconfirmedGroups", payload.optInt("unconfirmedGroups"),
                                "members", payload.optInt("members"),
                                "unconfirmedMembers", payload.optInt("unconfirmedMembers"));
                    }
                });
        conversationHistoryRestoreSync = new ConversationHistoryRestoreSync(config, historyStore,
                new ConversationHistoryRestoreSync.Listener() {
                    private boolean valid() {
                        return !destroyed && mediaEpoch == conversationMediaEpoch
                                && audioOwner.equals(currentConversationMediaOwner())
                                && historyMeetings != null;
                    }

                    @Override
                    public void changed() {
                        if (valid()) historyMeetings.onRemoteConversationsChanged();
                    }

                    @Override
                    public void visibilityChanged() {
                        if (valid()) {
                            conversationMedia.kickPhotoUploads();
                            historyMeetings.onRemoteVisibilityChanged();
                        }
                    }

                    @Override
                    public void state(boolean restoring, boolean archiving) {
                        if (valid()) {
                            historyMeetings.setConversationHistorySyncState(restoring, archiving);
                        }
                    }

                    @Override
                    public void completed() {
                        // The archive sync is marked ready only after a restore completes while
                        // this generation is still current.
                        if (valid()) {
                            historyMeetings.onConversationHistoryRestored();
                            if (conversationHistoryArchiveSync != null) {
                                conversationHistoryArchiveSync.setReady();
                            }
                        }
                    }
                });
        // Kicks start only after all four objects are assigned, because their listeners reach each
        // other through these fields, for example archive changes kicking photo restore.
        historyVisibilitySync.kick(true);
        photoHistoryArchiveSync.kick();
        photoHistoryRestoreSync.kick();
        conversationHistoryRestoreSync.kick();
        // The language choice is fixed when the capture is created; a later uiLanguage change
        // takes effect only after a rebuild.
        conversationPhoto = new TranslationPhotoCapture(this, conversationMedia,
                diagnosticRunId, conversationStartedAt, "ru".equals(uiLanguage));
        if (historyMeetings != null) {
            historyMeetings.setMediaClient(conversationMedia);
            historyMeetings.setMediaPlaybackListener(this::onOriginalPlayback);
        }
        // A photo tap shows the options menu when the entry already has a photo, and opens the
        // camera otherwise.
        subtitles.setEntryMediaListener(new SubtitleView.EntryMediaListener() {
            @Override
            public void onPhoto(long entryId, boolean exists) {
                if (exists) showConversationPhotoOptions(entryId);
                else requestConversationPhoto(entryId);
            }

            @Override
            public void onMarker(long entryId, boolean marked) {
                // Sends the opposite of the current mark, so a marked entry is unmarked. Success
                // needs no action because the change arrives through the media-changed callback; a
                // failure shows a notice in the UI language.
                if (conversationMedia == null) return;
                conversationMedia.mark(diagnosticRunId, diagnosticRunId + ":" + entryId,
                        !marked, new TranslationMediaClient.Reply() {
                            @Override
                            public void ready(JSONObject response) {
                            }

                            @Override
                            public void failed(int code) {
                                AppNotice.show(MainActivity.this, "ru".equals(uiLanguage)
                                        ? "Не удалось сохранить отметку" : "标记暂未保存，请重试");
                            }
                        });
            }
        });
    }

    /**
     * Builds a modal menu for an entry that already has a photo: a header with a dismiss action,
     * then a view button and a retake button. Each button is full width, 48dp tall, with a 12dp
     * top margin, and has its elevation and state animator removed.
     */
    private void showConversationPhotoOptions(long entryId) {
        final String mediaId = diagnosticRunId + ":" + entryId;
        LinearLayout menu = new LinearLayout(this);
        menu.setOrientation(LinearLayout.VERTICAL);
        int pad0 = PreviewDialogStyle.dp(this, 18f);
        menu.setPadding(pad0, pad0, pad0, pad0);
        final Dialog popup = PreviewDialogStyle.create(this, menu);
        menu.addView(PreviewDialogStyle.header(this, "ru".equals(uiLanguage)
                ? "Фото к реплике" : "这句的照片", popup::dismiss));
        Button view = PreviewDialogStyle.action(this, "ru".equals(uiLanguage)
                ? "Посмотреть фото" : "查看照片", false);
        Button replace = PreviewDialogStyle.action(this, "ru".equals(uiLanguage)
                ? "Добавить фото" : "再拍一张", false);
        for (Button button : new Button[]{view, replace}) {
            button.setElevation(0f);
            button.setStateListAnimator(null);
            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(-1, PreviewDialogStyle.dp(this, 48f));
            params.topMargin = PreviewDialogStyle.dp(this, 12f);
            menu.addView(button, params);
        }
        view.setOnClickListener(tap -> {
            popup.dismiss();
            // Only one viewer panel is kept. The previous one is closed before the new panel
            // replaces it, and the new panel reports original-audio playback through
            // onOriginalPlayback.
            if (conversationMediaPanel != null) conversationMediaPanel.close();
            conversationMediaPanel = new TranslationMediaPanel(this, conversationMedia,
                    "ru".equals(uiLanguage), this::onOriginalPlayback);
            conversationMediaPanel.open(diagnosticRunId, mediaId, 0L);
        });
        replace.setOnClickListener(tap -> {
            popup.dismiss();
            // Dismisses first, then goes through the same path as an entry with no photo, so the
            // caption is preserved before capture.
            requestConversationPhoto(entryId);
        });
        PreviewDialogStyle.show(popup);
    }

    /*
     * Rebuilds every account-bound cloud client whenever the relay endpoint changes or the user signs
     * out, and drives the social, Yandex and SMS account-link flows. A config change first tears down
     * usage polling, event sync and the market UI. It then creates new clients keyed either by the
     * social account or by the device identity, and derives a stable assistant conversation id from
     * that key. Leaving a session clears most state and possibly local history, then recreates the
     * activity so a fresh instance starts without an account. The volatile foreground and destroyed
     * flags guard callbacks that arrive after the user has moved on.
     */
    private long accountAssistantLastEventAt;
    /**
     * Empty while no account is configured; otherwise a name-based UUID built in
     * configureAccountUsage, so it stays the same for the same relay identity and account key.
     */
    private String accountAssistantConversationId = "";
    private boolean syncedVisible;
    private String syncedFeature = "";
    /**
     * Reset to zero every time the account usage client is rebuilt.
     */
    private int accountUsageRetries;
    /**
     * Holds the account id that was verified when an SMS link started, and is emptied on sign-out.
     */
    private String smsLinkOwner = "";
    private String activeSocialProvider = "";
    private String activeSocialIntent = "";
    private boolean activeSocialAlternate;
    /**
     * Makes restorePendingYandex do its work at most once per activity instance.
     */
    private boolean checkedPendingYandex;

    /**
     * A null config drops all authorized clients, and the assistant falls back to the public chat
     * client. The new clients are installed before the previous ones are closed, so the assistant
     * never holds a closed client.
     */
    private void setAssistantCloudConfig(CloudEndpointConfig config) {
        // Receives the current socialAccount, which may be null after sign-out.
        if (officialAnnouncements != null) {
            officialAnnouncements.setAccount(socialAccount);
        }
        configureAccountUsage(config);
        configureConversationMedia(config);
        // The old clients are kept here so they can be closed only after their replacements are in
        // place.
        AssistantChatClient previousAssistant = authorizedAssistantChat;
        AssistantAttachmentClient previousAttachments = assistantAttachmentClient;
        authorizedAssistantChat = config == null ? null : new AssistantChatClient(config, true);
        assistantAttachmentClient = config == null ? null : new AssistantAttachmentClient(config);
        if (conversationContext != null) conversationContext.setConfig(config);
        if (appAssistant != null) {
            appAssistant.setChatClient(authorizedAssistantChat == null ? publicAssistantChat
                    : authorizedAssistantChat);
            appAssistant.setAttachmentClient(assistantAttachmentClient);
        }
        if (previewVoice != null) previewVoice.setCloudConfig(config);
        if (previousAssistant != null) previousAssistant.close();
        if (previousAttachments != null) previousAttachments.close();
    }

    /**
     * Resets all usage, event-sync and conversation state, then rebuilds it along one of two
     * paths: a social account with a config, or the device identity. The device path also runs
     * when the config is null, so the identity is deactivated there. A usage refresh is always
     * forced at the end.
     */
    private void configureAccountUsage(CloudEndpointConfig config) {
        closeMarketCapsule();
        closeMarket();
        if (invitePreviewDialog != null) invitePreviewDialog.dismiss();
        closeDailyGift();
        stopAccountUsagePolling();
        if (accountUsageClient != null) accountUsageClient.close();
        accountUsageClient = null;
        accountUsageSnapshot = null;
        accountUsageStatus = "";
        accountUsageRetries = 0;
        if (accountEventSync != null) accountEventSync.close();
        accountEventSync = null;
        accountAssistantConversationId = "";
        accountAssistantLastEventAt = 0L;
        syncedVisible = false;
        syncedFeature = "";
        // Registers the bearer header, or null to clear it, and two callbacks that are both moved
        // onto the UI thread.
        AccountRequestHeaders.observe(this,
                config == null ? null : "Bearer " + config.token,
                () -> runOnUiThread(this::handleInsufficientBalance),
                () -> runOnUiThread(() -> {
                    // This runs later on the UI thread, so it re-checks the balance block and the
                    // activity state before showing the notice and restarting polling.
                    if (!AccountRequestHeaders.balanceBlocked()
                            || destroyed || !foreground) return;
                    showInsufficientBalanceNotice();
                    stopAccountUsagePolling();
                    refreshAccountUsage(true);
                }));
        if (appAssistant != null) appAssistant.setAccountWaiting();
        if (config != null && socialAccount != null) {
            // Clears the global account identity before the social scope is derived from the
            // tokens below.
            CloudEndpointConfig.setAccountIdentity(null, null);
            AccountPortalClient portalClient = null;
            String relayToken = "";
            // A relay token is read only for a legacy local scope; any failure leaves it empty,
            // which turns off the device-token path below.
            if (localScope.isLegacy()) {
                try { relayToken = SecretStore.forRelayToken(this).getKey(); }
                catch (Exception ignored) { }
            }
            // With a relay token, the device token becomes the account key and the relay identity
            // becomes the logical base. Otherwise the social id and the raw base URL are used.
            String deviceToken = relayToken.isEmpty()
                    ? null : deviceAccountIdentity.token();
            String accountKey = deviceToken == null ? socialAccount.id : deviceToken;
            String relayIdentity = deviceToken == null
                    ? config.baseUrl
                    : OfficialRelayMigration.logicalBase(config.baseUrl);
            // The scope joins the relay identity and relay token with a newline and hashes them
            // with the account key. The portal client is passed as null.
            String portalScope = AccountPortalClient.scopeHash(
                    relayIdentity + "\n" + relayToken, accountKey);
            if (appAssistant != null) {
                appAssistant.setAccountPortal(config, (String) null, portalScope);
            }
            accountUsageClient = new AccountUsageClient(config, null);
            accountEventSync = new AccountEventSync(getApplicationContext(), config,
                    localScope, socialAccount.token, deviceToken,
                    deviceToken == null ? null : relayToken);
            // nameUUIDFromBytes is deterministic: the same relay identity plus newline plus
            // account key always gives the same id, so the assistant conversation survives
            // restarts.
            accountAssistantConversationId = UUID.nameUUIDFromBytes(
                    (relayIdentity + "\n" + accountKey).getBytes(
                            StandardCharsets.UTF_8)).toString();
            syncAccountActivity();
        }
        else if (deviceAccountIdentity != null) {
            deviceAccountIdentity.activate(config);
            if (appAssistant != null) {
                // The device token is handed to the portal only when a config exists.
                appAssistant.setAccountPortal(config,
                        config == null ? null
                        : deviceAccountIdentity.token());
            }
            if (config != null) {
                accountUsageClient = new AccountUsageClient(config,
                        deviceAccountIdentity.token());
                accountEventSync = new AccountEventSync(getApplicationContext(), config,
                        deviceAccountIdentity.token());
                accountAssistantConversationId = UUID.nameUUIDFromBytes(
                        (OfficialRelayMigration.logicalBase(config.baseUrl) + "\n"
                                + deviceAccountIdentity.token()).getBytes(
                                StandardCharsets.UTF_8)).toString();
                syncAccountActivity();
            }
        }
        // The conversation id is final by now; it stays empty when neither branch assigned one.
        if (appAssistant != null) {
            appAssistant.setConversationSink(this::syncAssistantText);
            appAssistant.setAttachmentArchiveConversation(
                    accountAssistantConversationId);
        }
        refreshAccountUsage(true);
    }

    /**
     * Shows an empty id and text when there is no feed or the feed has no current post.
     */
    private void refreshMarketCapsule() {
        if (subtitles == null) return;
        MarketCapsuleFeed.Post post = marketCapsuleFeed == null ? null : marketCapsuleFeed.current();
        subtitles.setMarketPost(post == null ? "" : post.id, post == null ? "" : post.text);
    }

    private void closeMarketCapsule() {
        // The field is nulled before close so that a refresh running meanwhile sees no feed.
        MarketCapsuleFeed feed = marketCapsuleFeed;
        marketCapsuleFeed = null;
        if (feed != null) feed.close();
        if (subtitles != null) subtitles.setMarketPost("", "");
    }

    /**
     * Blank names are ignored. The trimmed name is saved and shown, then polling restarts with a
     * forced refresh so the usage data reflects the new profile.
     */
    private void updateAccountProfileName(String name) {
        if (destroyed || name == null || name.trim().isEmpty()) return;
        profileName = name.trim();
        saveDisplayedProfile();
        subtitles.setProfileName(profileName);
        if (socialMap != null) socialMap.refreshNativeProfile();
        stopAccountUsagePolling();
        refreshAccountUsage(true);
    }

    /**
     * Takes the stored account state only if its id and token still match the live session and it
     * carries a different, non-empty name. Any load failure leaves the current state as it is.
     */
    private void syncInlineNickname() {
        if (socialAccount == null || subtitles == null) return;
        try {
            SocialAccountState current = SocialAccountState.load(this);
            if (current == null || !socialAccount.id.equals(current.id)
                    || !socialAccount.token.equals(current.token)
                    || current.name.isEmpty() || current.name.equals(profileName)) return;
            socialAccount = current;
            profileName = current.name;
            subtitles.setProfileName(profileName);
            if (socialMap != null) socialMap.refreshNativeProfile();
        } catch (Exception ignored) { }
    }

    /**
     * For a social account, save returns the updated state, which replaces the field; a failure
     * keeps the old one. Without an account the name and language go to preferences
     * asynchronously.
     */
    private void saveDisplayedProfile() {
        if (socialAccount != null) {
            try { socialAccount = socialAccount.save(this, profileName, uiLanguage); }
            catch (Exception ignored) { }
        } else getSharedPreferences("wan-onboarding-profile", MODE_PRIVATE)
                .edit().putString("display-name", profileName)
                .putString("language", uiLanguage).apply();
    }

    /**
     * Shuts down every live flow, clears credentials and per-account state, tears down the cloud
     * clients, and finally recreates the activity. A deleted account also has its local history
     * cleared first. Nothing happens if the activity is already destroyed or finishing.
     */
    private void leaveAccountSession(boolean deleted) {
        if (destroyed || isFinishing()) return;
        stopLongSessionTracking();
        cancelRealtimeHistoryReview();
        cancelSocialLogin();
        cancelSmsRequest();
        cancelDeletionRequest();
        smsLinkOwner = "";
        closeOnboardingAccount();
        // The stored social session is cleared before the field is nulled, so a new instance
        // cannot restore it.
        SecretStore.forSocialSession(this).clear();
        socialAccount = null;
        lastHoldResultEntry = 0L;
        pendingHoldResultEntry = 0L;
        socialResultEntry = 0L;
        // Rebinds the result view with a zero entry and empty text; the flag is true only when the
        // UI language is "ru".
        if (socialResult != null) socialResult.bind(0L, "", "", "ru".equals(uiLanguage));
        NativeSocialMap.setOwner(this, "");
        closeDailyGift();
        // commit writes synchronously, so the "ready" flag is already false when recreate starts
        // the next instance.
        getSharedPreferences("wan-onboarding-profile", MODE_PRIVATE).edit()
                .putBoolean("ready", false)
                .remove("display-name")
                .remove("social-welcome")
                .remove("account-restored-notice")
                .commit();
        onboardingPreview = false;
        resetTranslationChoicesAfterRegistration();
        finishRoomSession(deleted ? "account_deleted" : "account_signed_out");
        if (previewVoice != null) previewVoice.stop();
        if (appAssistant != null) appAssistant.stopPaidActions();
        if (conversationContext != null) {
            conversationContext.stopLive();
            conversationContext.hide();
        }
        if (cloudSpeech != null) cloudSpeech.stop();
        if (speech != null) speech.stop();
        if (translator != null) translator.cancel();
        personalVoiceTrial = null;
        closeSonioxReview();
        closeUltimateReview();
        voiceTrialRoute = 10;
        lastHoldTiming = null;
        voiceTrialTimingEnabled = false;
        voiceTrialFirstRecognition.clear();
        voiceTrialCompleted.clear();
        latestVoiceTrialTiming = null;
        if (readAloud != null) readAloud.cancel();
        if (historyMeetings != null) {
            historyMeetings.close();
            historyMeetings = null;
        }
        cancelCameraTranslation("account_signed_out");
        cancelPhotoIntroRequest("account_signed_out");
        stopAccountUsagePolling();
        // The field is nulled first. A deleted account discards its pending events, while a normal
        // sign-out only closes the sync.
        AccountEventSync eventSync = accountEventSync;
        accountEventSync = null;
        if (deleted && eventSync != null) eventSync.discardForAccountDeletion();
        else if (eventSync != null) eventSync.close();
        // This passes null through configureAccountUsage, which resets usage and falls to the
        // device-identity branch if one exists.
        setAssistantCloudConfig(null);
        // Clearing history is asynchronous. Both callbacks release the store and recreate the
        // activity, and a failure also shows a notice first.
        if (deleted) {
            ConversationHistoryStore.get(getApplicationContext(), localScope)
                    .clearUserHistory(new ConversationHistoryStore.Callback<Boolean>() {
                        @Override public void onResult(Boolean ignored) {
                            ConversationHistoryStore.release(localScope);
                            if (!destroyed && !isFinishing()) recreate();
                        }
                        @Override public void onError(String ignored) {
                            ConversationHistoryStore.release(localScope);
                            if (!destroyed && !isFinishing()) {
                                AppNotice.show(MainActivity.this,
                                        ui("账号已注销，本机历史清理失败，请联系客服",
                                                "Аккаунт удалён. Не удалось очистить историю на устройстве. Обратитесь в поддержку"));recreate();
                            }
                        }
                    });
        } else {
            // On a plain sign-out, local history is kept and the store is only released.
            ConversationHistoryStore.release(localScope);
            recreate();
        }
    }

    /**
     * An invalid deadline does nothing and the session stays. A valid one is committed with the
     * language, then the session is left as a sign-out, so local history is kept.
     */
    private void leaveAfterDeletionScheduled(String deadlineIso) {
        if (!AccountDeletionDeadline.valid(deadlineIso)) return;
        getSharedPreferences("wan-onboarding-profile", MODE_PRIVATE).edit()
                .putString("deletion-receipt-deadline", deadlineIso)
                .putString("language", uiLanguage).commit();
        leaveAccountSession(false);
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
    }

    /**
     * The official social-login action is saved with setIntent. It runs at once only in the
     * foreground, with its action cleared so it is not handled twice; otherwise it waits on the
     * stored intent. Any other intent goes to the Yandex flow after a pending sign-in is restored.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent == null) return;
        if ("com.shop.fasttranslate.OPEN_OFFICIAL_SOCIAL_LOGIN".equals(intent.getAction())) {
            setIntent(intent);
            if (foreground) {
                intent.setAction(null);
                openOfficialSocialLogin();
            }
        } else if (yandexLogin != null) {
            restorePendingYandex();
            yandexLogin.handleIntent(intent);
        }
    }

    private void restorePendingYandex() {
        if (checkedPendingYandex) return;
        checkedPendingYandex = true;
        // The link context is supplied lazily. The flag is true only during real onboarding with
        // no signed-in account.
        YandexLoginFlow.RestoredFlow restored = yandexLogin.restorePending(
                this::currentYandexLinkContext,
                onboarding != null && !onboardingPreview && socialAccount == null);
        if (restored == null) return;
        activeSocialProvider = "yandex";
        activeSocialIntent = restored.intent;
        activeSocialAlternate = restored.alternate;
        socialLinkOwner = restored.accountId;
        // For link intents the language is left alone; other intents restore the language chosen
        // before authorization.
        if (!"link".equals(restored.intent)
                && onboarding != null) {
            uiLanguage = restored.language;
            onboarding.restoreAuthorizationLanguage(restored.language);
        }
    }

    /**
     * Returns null when there is no verified account. A social account links with its own token
     * and no config. Otherwise a context is built only for the official relay base URL with a
     * non-empty relay token.
     */
    private YandexLoginFlow.LinkContext currentYandexLinkContext()
            throws Exception {
        String accountId = currentVerifiedAccountId();
        if (accountId.isEmpty()) return null;
        if (socialAccount != null) {
            return new YandexLoginFlow.LinkContext(
                    accountId, null, socialAccount.token);
        }
        if (!"https://translate-relay.example".equals(relayBaseUrl)) return null;
        String relayToken = SecretStore.forRelayToken(this).getKey();
        if (relayToken.isEmpty()) return null;
        return new YandexLoginFlow.LinkContext(accountId,
                new CloudEndpointConfig(relayBaseUrl, relayToken),
                deviceAccountIdentity.token());
    }

    /**
     * Resolves in order: empty while onboarding is shown, then the social id, then empty for a
     * non-legacy scope, then the usage snapshot, then the saved legacy id.
     */
    private String currentVerifiedAccountId() {
        if (onboarding != null) return "";
        if (socialAccount != null) return socialAccount.id;
        if (localScope == null || !localScope.isLegacy()) return "";
        if (accountUsageSnapshot != null) return accountUsageSnapshot.accountId;
        return getSharedPreferences("wan-onboarding-profile", MODE_PRIVATE)
                .getString("verified-legacy-account", "");
    }

    /**
     * Each listener captures its provider, so status and completion are routed to the flow that
     * started it.
     */
    private YandexLoginFlow.Listener socialListener(String provider) {
        return new YandexLoginFlow.Listener() {
            @Override public void onStatus(String message) {
                showSocialStatus(provider, message);
            }
            @Override public void onComplete(String accountId,
                                             SocialLoginClient.Result result) {
                completeSocialLogin(provider, accountId, result);
            }
        };
    }

    /**
     * Linking requires a known account id. Without one the usage refresh is forced and the user is
     * asked to retry.
     */
    private void startSocialLink(String provider, boolean alternate) {
        if (blockForRequiredUpdate()) return;
        if (onboarding != null || !foreground || destroyed) return;
        if (relayConfig == null || accountUsageSnapshot == null
                || accountUsageSnapshot.accountId.isEmpty()) {
            refreshAccountUsage(true);
            AppNotice.show(this, ui("正在核对当前账号，请稍后再试",
                    "Проверяем текущий аккаунт. Попробуйте чуть позже"));
            return;
        }
        startSocialLogin(provider, uiLanguage, "link", alternate);
    }

    /**
     * Also refuses when there is neither a social account nor the official relay. It then stops
     * capture and input, opens the SMS form full-screen over the scene, and hides the subtitles
     * from accessibility before starting onboarding.
     */
    private void startSmsLink(boolean automatic) {
        if (blockForRequiredUpdate()) return;
        if (onboarding != null || !foreground || destroyed || isFinishing()) return;
        if (relayConfig == null || accountUsageSnapshot == null
                || accountUsageSnapshot.accountId.isEmpty()
                || (socialAccount == null && !"https://translate-relay.example"
                        .equals(relayConfig.baseUrl))) {
            AppNotice.show(this, ui("暂时无法验证当前账号，请稍后再试",
                    "Пока не удалось проверить аккаунт. Попробуйте позже"));return;
        }
        cancelSocialLogin();
        // Records which account owned the link when it began.
        smsLinkOwner = accountUsageSnapshot.accountId;
        holdAwaitingRelease = false;
        holdRequested = false;
        subtitles.cancelHoldCapture();
        // Read-aloud is cancelled only while it is actually speaking.
        if (readAloud != null && readAloudBusy) readAloud.cancel();
        finishUserInput("account_sms_link");
        onboarding = createOnboarding();
        onboarding.showSmsForm(uiLanguage, true, automatic);
        syncAccountActivity();
        appAssistant.dismissForAccountFlow();
        // -1 is MATCH_PARENT for both dimensions, so the onboarding view covers the whole scene.
        sceneRoot.addView(onboarding.view(), new FrameLayout.LayoutParams(-1, -1));
        subtitles.setImportantForAccessibility(
                View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        assistantAvatar.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        applyFacingOrientation(true);
        hideSystemBars();
        updateCaptureControls();
        // start runs last, after the view is attached and the system bars are hidden.
        onboarding.start();
    }

    /**
     * Keeps one id per install. A saved value is reused only if it is exactly 32 lowercase hex
     * characters; otherwise a new one is made. A random UUID without hyphens is 32 lowercase hex
     * characters, so the generated id passes this check next time.
     */
    private String smsInstallId() {
        SharedPreferences preferences = getSharedPreferences(
                "sms-install-v1", MODE_PRIVATE);
        String saved = preferences.getString("id", "");
        if (saved.matches("[a-f0-9]{32}")) return saved;
        String created = UUID.randomUUID().toString().replace("-", "");
        // apply writes in the background. The created id is returned right away, so callers do not
        // wait on storage.
        preferences.edit().putString("id", created).apply();
        return created;
    }

    /**
     * The one-argument form always passes true as the second argument.
     */
    private void sendSmsCode(String phoneNumber) {
        sendSmsCode(phoneNumber, true);
    }

    /*
     * Runs phone-number SMS sign-in, phone linking and social login from the onboarding screen. Each
     * SMS step captures the current OnboardingFlow, shows progress and sends one request through
     * smsLogin, keeping its handle in smsRequest. Every callback drops its result if that screen was
     * replaced or the activity was destroyed. A non-empty smsLinkOwner, or a "link" intent for social
     * login, makes the request link rather than sign in. It then carries the social account token, or
     * the device identity token plus relayConfig when there is no social account. showSmsError turns
     * reason codes into text, and cancelSmsForm returns either to the login methods or to the profile.
     */
    /**
     * Non-null while an SMS send or verify is in flight. Both entry points return early while it
     * is set, so at most one runs at a time, and every completion path clears it.
     */
    private SocialLoginClient.Handle smsRequest;
    private void sendSmsCode(String phone, boolean allowAutomaticRetry) {
        OnboardingFlow screen = onboarding;
        if (screen == null || smsRequest != null || onboardingPreview || destroyed || !foreground) return;
        // The revision is captured before sending, so an automatic retry after a cooldown is
        // allowed only if the form did not change meanwhile.
        int formRevision = screen.smsFormRevision();
        boolean link = !smsLinkOwner.isEmpty();
        String intent = link ? "link" : "signin";
        // relayConfig is passed only when linking without a social account, because the device
        // identity token is used instead.
        CloudEndpointConfig config = link && socialAccount == null ? relayConfig : null;
        String linkToken = link
                ? (socialAccount != null ? socialAccount.token : deviceAccountIdentity.token()) : null;
        screen.setProgress(smsText("正在发送验证码…", "Отправляем код…"), true, false);
        try {
            smsRequest = smsLogin.sendSms(phone, smsInstallId(), intent, config, linkToken,
                    new SocialLoginClient.Callback<SocialLoginClient.SmsChallenge>() {
                        @Override public void success(SocialLoginClient.SmsChallenge challenge) {
                            if (onboarding != screen || destroyed) return;
                            smsRequest = null;
                            screen.smsSent(phone, challenge);
                        }
                        @Override public void failure(String reason) { showSmsError(screen, reason, false); }
                        // Only SMS_TRY_LATER with a positive delay becomes a cooldown. Any other
                        // reason, such as SMS_DEVICE_DAILY_LIMIT with 3600, goes to showSmsError
                        // carrying the delay so the message can show a retry time.
                        @Override public void failure(String reason, int retryAfterSeconds) {
                            if (onboarding != screen || destroyed || isFinishing()
                                    || !"SMS_TRY_LATER".equals(reason) || retryAfterSeconds <= 0) {
                                showSmsError(screen, reason, false, retryAfterSeconds);
                                return;
                            }
                            smsRequest = null;
                            // Automatic retry needs all of these: the caller allowed it, this is
                            // sign-in rather than link, the activity is in the foreground, and the
                            // form revision is unchanged.
                            boolean allowRetry = allowAutomaticRetry && !link && foreground
                                    && formRevision == screen.smsFormRevision();
                            screen.smsCoolingDown(phone, retryAfterSeconds, allowRetry);
                        }
                    });
        } catch (IllegalArgumentException e) { showSmsError(screen, "SMS_LOGIN_UNAVAILABLE", false); }
    }

    private void verifySmsCode(String phone, String code, String language,
                               SocialLoginClient.SmsChallenge challenge) {
        OnboardingFlow screen = onboarding;
        if (screen == null || smsRequest != null || onboardingPreview || destroyed || !foreground) return;
        // The owner is copied now, so the callback compares against the account that started the
        // verification even if smsLinkOwner changes later.
        String owner = smsLinkOwner;
        boolean link = !owner.isEmpty();
        String intent = link ? "link" : "signin";
        CloudEndpointConfig config = link && socialAccount == null ? relayConfig : null;
        String linkToken = link
                ? (socialAccount != null ? socialAccount.token : deviceAccountIdentity.token()) : null;
        screen.setProgress(smsText("正在验证…", "Проверяем код…"), true, false);
        try {
            smsRequest = smsLogin.verifySms(phone, code, smsInstallId(), language, challenge,
                    intent, config, linkToken, new SocialLoginClient.Callback<SocialLoginClient.Result>() {
                        @Override public void success(SocialLoginClient.Result result) {
                            if (onboarding != screen || destroyed || isFinishing()) return;
                            smsRequest = null;
                            if (link) {
                                // A link succeeds only when the verified user is the owner and the
                                // usage snapshot belongs to that same account. Anything else is
                                // reported as SMS_ACCOUNT_CONFLICT.
                                if (!owner.equals(result.user.id) || accountUsageSnapshot == null
                                        || !owner.equals(accountUsageSnapshot.accountId)) {
                                    showSmsError(screen, "SMS_ACCOUNT_CONFLICT", true);
                                    return;
                                }
                                // Read before cancelSmsForm, which removes the onboarding screen
                                // in link mode.
                                boolean verifyingBoundPhone = screen.verifyingBoundPhone();
                                cancelSmsForm();
                                AppNotice.show(MainActivity.this, verifyingBoundPhone
                                        ? ui("已验证绑定号码", "Номер подтверждён")
                                        : ui("手机号已绑定", "Номер привязан"));
                            } else if (socialAccount == null) {
                                // The chosen language is stored before finishVerifiedSignIn so
                                // that the signed-in session uses it.
                                uiLanguage = language;
                                finishVerifiedSignIn(result);
                            }
                        }
                        @Override public void failure(String reason) { showSmsError(screen, reason, true); }
                    });
        } catch (IllegalArgumentException e) { showSmsError(screen, "SMS_LOGIN_UNAVAILABLE", true); }
    }

    private String smsText(String zh, String ru) {
        // Sign-in always shows the Chinese text, while link mode lets ui pick between the two.
        return smsLinkOwner.isEmpty() ? zh : ui(zh, ru);
    }

    private void showSmsError(OnboardingFlow screen, String reason, boolean verification) {
        showSmsError(screen, reason, verification, 0);
    }

    private void showSmsError(OnboardingFlow screen, String reason, boolean verification,
                              int retryAfterSeconds) {
        // Errors for a stale screen are ignored. Clearing smsRequest lets the user send or verify
        // again.
        if (onboarding != screen || destroyed) return;
        smsRequest = null; String message;
        switch (reason) {
            case "SMS_CODE_INVALID" -> message = smsText("验证码不正确或已过期，请重试。",
                    "Неверный или просроченный код. Попробуйте ещё раз.");
            case "SMS_DEVICE_DAILY_LIMIT" -> message = smsDeviceLimitMessage(System.currentTimeMillis(), retryAfterSeconds);
            case "SMS_TRY_LATER" -> message = smsText("操作太频繁，请稍后再试。",
                    "Слишком много попыток. Попробуйте позже.");
            // HTTP_404 is treated the same as SMS login being turned off.
            case "SMS_LOGIN_UNAVAILABLE", "HTTP_404" -> message = smsText("短信登录暂未开通。", "Вход по SMS пока недоступен.");
            // The wording differs depending on whether an already bound number is being
            // re-verified or a new one is being linked.
            case "SMS_ACCOUNT_CONFLICT" -> message = screen.verifyingBoundPhone()
                    ? smsText("该号码与绑定号码不一致，请输入原号码。",
                    "Этот номер не совпадает с привязанным. Введите прежний номер.")
                    : smsText("暂时无法绑定该手机号，请检查账号。",
                    "Не удалось привязать номер. Проверьте аккаунт.");
            case "ACCOUNT_DELETED" -> message = smsText("该账号已永久注销。", "Этот аккаунт уже удалён навсегда.");
            case "ACCOUNT_RESTORE_INVALID" -> message = smsText("暂时无法恢复账号，请用原登录方式重试。",
                    "Не удалось восстановить аккаунт. Войдите прежним способом ещё раз.");
            // Unknown reasons fall back on the verification flag, which chooses between
            // failed-verify and failed-send wording.
            default -> message = verification ? smsText("验证未完成，请稍后重试。",
                    "Не удалось подтвердить код. Попробуйте позже.")
                    : smsText("验证码发送失败，请稍后重试。",
                    "Не удалось отправить код. Попробуйте позже.");
        }
        screen.setProgress(message, false, true);
    }

    private String smsDeviceLimitMessage(long now, int retryAfterSeconds) {
        String base = smsText("这台设备已达到验证码发送上限（24 小时内 20 次）。",
                "На этом устройстве исчерпан лимит: 20 SMS с кодом за 24 часа.");
        // A non-positive delay means no retry time is known, so only a generic "try later" is
        // appended.
        if (retryAfterSeconds <= 0) return base + smsText("请稍后再试。", " Попробуйте позже.");
        // Round the retry time up to the next full minute.
        long retryAt = (now + retryAfterSeconds * 1000L + 59_999L) / 60_000L * 60_000L;
        // Worked example: at 10:00:30 with 90 s the target is exactly 10:02:00, which stays put;
        // with 91 s it becomes 10:03. The time is formatted with Locale.ROOT in the default time
        // zone, using a pattern chosen by smsText.
        String time = new SimpleDateFormat(smsText("M月d日 HH:mm", "dd.MM HH:mm"), Locale.ROOT)
                .format(new Date(retryAt));
        return base + smsText("请在 " + time + " 后再试。",
                " Повторите после " + time + ".");
    }

    private void cancelSmsRequest() {
        // The handle is cleared even when nothing was pending, so the form is always left ready
        // for a new request.
        if (smsRequest != null) smsRequest.cancel();
        smsRequest = null;
    }

    private void cancelSmsForm() {
        cancelSmsRequest();
        cancelDeletionRequest();
        if (onboarding == null) return;
        // In sign-in mode it only goes back to the method list. In link mode it clears the owner,
        // removes onboarding, restores orientation, system bars and capture controls, and then
        // opens the trial profile or the account profile.
        if (smsLinkOwner.isEmpty()) onboarding.showLoginMethods();
        else {
            smsLinkOwner = ""; removeOnboarding();
            applyFacingOrientation(subtitles.isFacingMode());
            hideSystemBars(); updateCaptureControls();
            if (!returnToTrialProfile()) appAssistant.openAccountProfile();
        }
    }

    private void startSocialLogin(String provider, String language, String intent,
                                  boolean alternate) {
        // A required-update block wins over everything else, and no login starts while in the
        // background or without a discovery client.
        if (blockForRequiredUpdate()) return;
        if (!foreground || destroyed || isFinishing() || socialDiscovery == null) return;
        // A repeated request with the same provider, intent and alternate flag first asks the
        // active flow to retry, and it is restarted only when that retry returns false.
        if (provider.equals(activeSocialProvider) && intent.equals(activeSocialIntent)
                && activeSocialAlternate == alternate) {
            boolean retried = "yandex".equals(provider) ? yandexLogin.retry() : wechatLogin.retry();
            if (retried) return;
        }
        // Earlier state is cleared before the new provider fields are set, so stale callbacks fail
        // the provider and intent check below.
        cancelSocialLogin(); boolean link = "link".equals(intent);
        if (!link) uiLanguage = language;
        activeSocialProvider = provider; activeSocialIntent = intent;
        activeSocialAlternate = alternate; socialLinkOwner = link ? accountUsageSnapshot.accountId : "";
        showSocialStatus(provider, "OAUTH_STARTING");
        CloudEndpointConfig config = link && socialAccount == null ? relayConfig : null;
        String token = link ? (socialAccount != null ? socialAccount.token : deviceAccountIdentity.token()) : null;
        // The yandex flow starts at once. The other provider first needs discovery to learn
        // whether it is enabled and its app id.
        if ("yandex".equals(provider)) {
            yandexLogin.start(intent, language, config, token, socialLinkOwner,
                    alternate);
            return;
        }
        socialDiscovery.providers(new SocialLoginClient.Callback<SocialLoginClient.Providers>() {
            @Override public void success(SocialLoginClient.Providers result) {
                // A discovery result is dropped if the user switched provider or intent while it
                // was pending.
                if (!provider.equals(activeSocialProvider) || !intent.equals(activeSocialIntent)) return;
                // If starting the flow returns false while the activity is in the background, the
                // attempt is shown as cancelled.
                if (!result.wechat) showSocialStatus(provider, "OAUTH_PROVIDER_UNAVAILABLE");
                else if (!wechatLogin.start(intent, language, config, token, result.wechatAppId)
                        && !foreground) showSocialStatus(provider, "OAUTH_CANCELLED");
            }
            @Override public void failure(String reason) { showSocialStatus(provider, reason); }
        });
    }

    private void cancelSocialLogin() {
        // All active fields are reset and both flows are cancelled, whichever one was running.
        activeSocialProvider = ""; activeSocialIntent = ""; socialLinkOwner = "";
        activeSocialAlternate = false;
        if (yandexLogin != null) yandexLogin.cancel();
        if (wechatLogin != null) wechatLogin.cancel();
    }

    /*
     * Turns social sign-in and account-link status codes into on-screen progress, and applies each
     * finished result once. showSocialStatus maps a status code from the active provider flow to a
     * message plus busy and retry flags, which go to the onboarding screen or to a notice.
     * completeSocialLogin clears the active provider, intent and link-owner fields before acting, then
     * either confirms a link or hands the result to finishVerifiedSignIn. A result carrying a deletion
     * proof starts an account restore through smsLogin; its callbacks act only while ownsDeletion
     * still matches the same screen and proof. A restore answered with ACCOUNT_DELETED wipes that
     * account's local history, assistant data and queued social events.
     */
    /**
     * Handle of the in-flight restore request; while it is non-null, restoreVerifiedLegacyLogin
     * refuses to start another.
     */
    private SocialLoginClient.Handle deletionRequest;
    /**
     * Token for the restore in progress; ownsDeletion compares it by reference to spot stale
     * callbacks.
     */
    private SocialLoginClient.DeletionProof pendingAccountDeletion;

    private void showSocialStatus(String provider, String code) {
        // Lets a yandex OAUTH_FLOW_INVALID through even when no flow is active; with provider
        // "yandex", activeSocialProvider "" and that code, the check below passes, while any other
        // code from a non-active provider is dropped.
        boolean add = "yandex".equals(provider)
                && activeSocialProvider.isEmpty()
                && "OAUTH_FLOW_INVALID".equals(code);
        if (destroyed || isFinishing()
                || (!provider.equals(activeSocialProvider) && !add)) {
            return;
        }
        final boolean yandex = "yandex".equals(provider);
        // The yandex provider is the only one that can be in link mode.
        final boolean link = yandex && "link".equals(activeSocialIntent);
        // Display name spliced into the shared messages; for yandex it holds "Yandex" despite the
        // variable name.
        final String wechat = yandex ? "Yandex" : ui("微信", "WeChat");
        final String message;
        final boolean busy;
        final boolean allowRetry;
        // Every branch sets all three finals; busy and allowRetry are passed unchanged to the
        // onboarding screen.
        switch (code) {
            case "OAUTH_OPENING_BROWSER":
            case "OAUTH_STARTING":
                message = link
                        ? ui("正在绑定 Yandex ID…",
                                "Привязываем Яндекс ID…")
                        : yandex ? ui("正在登录 Yandex…", "Входим через Яндекс ID…")
                        : ui("正在打开" + wechat + "授权…",
                        "Открываем вход через " + wechat + "…");
                busy = true;
                allowRetry = false;
                break;
            case "OAUTH_WAITING_IN_WECHAT":
            case "OAUTH_WAITING_IN_BROWSER":
                // During a link, waiting codes show nothing, so the screen keeps its previous
                // message.
                if (!socialLinkOwner.isEmpty()) {
                    return;
                }
                message = yandex ? ui("授权后，请点网页上的「返回万俄大翻译」",
                        "После авторизации нажмите «Вернуться в приложение» на веб-странице")
                        : ui("请在微信完成授权，再返回 App",
                        "Подтвердите вход через WeChat и вернитесь в приложение");
                busy = false;
                allowRetry = false;
                break;
            case "OAUTH_CHECKING":
            case "OAUTH_REDEEMING":
                message = link
                        ? ui("正在确认 Yandex ID 绑定…",
                                "Подтверждаем привязку Яндекс ID…")
                        : ui("正在确认登录…", "Завершаем вход…");
                busy = true;
                allowRetry = false;
                break;
            case "ACCOUNT_DELETED":
                message = ui("该账号已永久注销。", "Этот аккаунт уже удалён навсегда.");
                busy = false;
                allowRetry = true;
                break;
            case "ACCOUNT_RESTORE_INVALID":
                message = ui("暂时无法恢复账号，请用原登录方式重试。",
                        "Не удалось восстановить аккаунт. Войдите прежним способом ещё раз.");
                busy = false;
                allowRetry = true;
                break;
            case "OAUTH_PROVIDER_UNAVAILABLE":
            case "OAUTH_SIGNIN_NOT_ENABLED":
                message = ui(wechat + "登录暂未开放",
                        "Вход через " + wechat + " пока недоступен");
                busy = false;
                allowRetry = true;
                break;
            case "OAUTH_BROWSER_UNAVAILABLE":
                message = ui("Yandex 登录需要支持授权标签页的浏览器。请安装或更新 Chrome，或使用手机号登录。",
                        "Для входа через Яндекс нужен браузер с вкладкой авторизации. Установите или обновите Chrome либо войдите по номеру телефона.");
                busy = false;
                allowRetry = true;
                break;
            case "OAUTH_WECHAT_NOT_INSTALLED":
                message = ui("请先安装微信，或选择 Yandex 登录",
                        "Установите WeChat или войдите через Яндекс");
                busy = false;
                allowRetry = true;
                break;
            case "OAUTH_CANCELLED":
                message = ui("已取消授权", "Вход отменён");
                busy = false;
                allowRetry = false;
                break;
            case "OAUTH_FLOW_EXPIRED":
            case "OAUTH_FLOW_INVALID":
                message = ui("找不到这次授权或授权已过期，请从 App 重新发起。",
                        "Сеанс авторизации не найден или истёк. Начните заново в приложении.");
                busy = false;
                allowRetry = true;
                break;
            case "OAUTH_LOCAL_SAVE_FAILED":
                message = ui("无法保存本次授权，请稍后重试。",
                        "Не удалось сохранить сеанс авторизации. Попробуйте позже.");
                busy = false;
                allowRetry = true;
                break;
            case "OAUTH_ACCOUNT_CONFLICT":
                message = ui("这个账号已绑定其他用户",
                        "Эта учётная запись уже привязана к другому профилю");
                busy = false;
                allowRetry = true;
                break;
            // Any unrecognised code becomes a generic failure that can be retried.
            default:
                message = ui("授权未完成，请再试一次",
                        "Не удалось завершить вход. Попробуйте ещё раз");
                busy = false;
                allowRetry = true;
                break;
        }
        // The onboarding screen takes precedence; without it the message appears as a notice only
        // in the foreground, and is otherwise dropped.
        if (onboarding != null) {
            if (yandex) {
                onboarding.setYandexProgress(message, busy, allowRetry);
            } else {
                onboarding.setProgress(message, busy, allowRetry);
            }
        } else if (foreground) {
            AppNotice.show(this, message);
        }
        // Ends a link on any retryable failure and also on cancellation, which has allowRetry
        // false, unless a yandex login flow is still active; the waiting and busy codes never end
        // it.
        if (link && (allowRetry || "OAUTH_CANCELLED".equals(code))
                && (yandexLogin == null || !yandexLogin.isActive())) {
            returnToTrialProfile();
        }
    }

    private void completeSocialLogin(String provider,
                                     String intent,
                                     SocialLoginClient.Result result) {
        // Results from a flow that is no longer the active one are ignored.
        if (!provider.equals(activeSocialProvider)
                || !intent.equals(activeSocialIntent)) {
            return;
        }
        // Captured before the fields are cleared, because it is needed for the link check below.
        final String expectedAccount = socialLinkOwner;
        // Clearing first means a repeated delivery for the same provider and intent fails the
        // check above and is dropped.
        activeSocialProvider = "";
        activeSocialIntent = "";
        activeSocialAlternate = false;
        socialLinkOwner = "";
        // A result that arrives in the background is discarded, and the state is already cleared,
        // so it is not applied later.
        if (destroyed || !foreground || isFinishing()) {
            return;
        }
        if ("link".equals(intent)) {
            // The link is accepted only when the result's user, the account that started the link
            // and the current verified account are the same id.
            if (result.user == null
                    || expectedAccount.isEmpty()
                    || !expectedAccount.equals(result.user.id)
                    || !expectedAccount.equals(currentVerifiedAccountId())) {
                AppNotice.show(this, ui(
                        "账号已变化，请重新打开资料核对绑定",
                        "Аккаунт изменился. Проверьте привязку в профиле"));
                returnToTrialProfile();
                return;
            }
            // Opens the account profile only when returnToTrialProfile reports false.
            if (!returnToTrialProfile() && appAssistant != null) {
                appAssistant.openAccountProfile();
            }
            AppNotice.show(this, "yandex".equals(provider)
                    ? ui("Yandex ID 绑定成功", "Яндекс ID привязан")
                    : ui("微信绑定成功", "WeChat привязан"));
            return;
        }
        // Sign-in is applied only on a live, non-preview onboarding screen, with no account yet,
        // and not for a flow that began as a link.
        if (onboarding == null || onboardingPreview
                || socialAccount != null || !expectedAccount.isEmpty()) {
            return;
        }
        finishVerifiedSignIn(result);
    }

    private void finishVerifiedSignIn(SocialLoginClient.Result result) {
        // A deletion proof takes priority over the user; with neither, nothing happens.
        if (result.deletionProof != null) {
            restoreVerifiedLegacyLogin(result.deletionProof);
        } else if (result.user != null) {
            acceptSocialSignIn(result, result.restored);
        }
    }

    private void cancelDeletionRequest() {
        // Resetting both fields together makes ownsDeletion fail for the old proof, so any late
        // callback becomes a no-op.
        if (deletionRequest != null) {
            deletionRequest.cancel();
        }
        deletionRequest = null;
        pendingAccountDeletion = null;
    }

    private void clearDeletionReceipt() {
        // Removes only the deadline key from the same preferences file that
        // purgeFinalizedLocalAccount reads.
        getSharedPreferences("wan-onboarding-profile", MODE_PRIVATE)
                .edit()
                .remove("deletion-receipt-deadline")
                .apply();
    }

    private void restoreVerifiedLegacyLogin(SocialLoginClient.DeletionProof proof) {
        final OnboardingFlow screen = onboarding;
        if (screen == null || onboardingPreview || socialAccount != null
                || deletionRequest != null || smsLogin == null
                || destroyed || isFinishing()) {
            return;
        }
        // Set before the request goes out, so both callbacks can match against it.
        pendingAccountDeletion = proof;
        screen.setProgress(ui("正在恢复账号…", "Восстанавливаем аккаунт…"),
                true, false);
        deletionRequest = smsLogin.restoreAccount(proof,
                new SocialLoginClient.Callback<SocialLoginClient.Result>() {
                    @Override
                    public void success(SocialLoginClient.Result result) {
                        // On success the restore state is cleared before the account is accepted,
                        // which is always passed as restored.
                        if (!ownsDeletion(screen, proof)) return;
                        cancelDeletionRequest();
                        acceptSocialSignIn(result, true);
                    }

                    @Override
                    public void failure(String errorCode) {
                        showDeletionError(screen, proof, errorCode);
                    }
                });
    }

    private boolean ownsDeletion(OnboardingFlow screen,
                                 SocialLoginClient.DeletionProof proof) {
        // Reference checks: a new onboarding screen, a different proof or an account that is
        // already signed in all make the callback stale.
        return !destroyed && !isFinishing() && onboarding == screen
                && pendingAccountDeletion == proof
                && socialAccount == null;
    }

    private void showDeletionError(OnboardingFlow screen,
                                   SocialLoginClient.DeletionProof proof,
                                   String code) {
        if (!ownsDeletion(screen, proof)) {
            return;
        }
        cancelDeletionRequest();
        // Both outcomes return to the login methods with retry allowed.
        screen.showLoginMethods();
        if ("ACCOUNT_DELETED".equals(code)) {
            // Local data is purged only when the server reports the account permanently deleted.
            clearDeletionReceipt();
            purgeFinalizedLocalAccount(proof.accountId);
            screen.setProgress(ui("该账号已永久注销。",
                    "Этот аккаунт уже удалён навсегда."), false, true);
        } else {
            screen.setProgress(ui("暂时无法恢复账号，请用原登录方式重试。",
                    "Не удалось восстановить аккаунт. Войдите прежним способом ещё раз."),
                    false, true);
        }
    }

    private void purgeFinalizedLocalAccount(String accountId) {
        // The scope combines the deleted account id with the stored verified legacy account, or ""
        // if none is stored.
        final AccountLocalScope scope = AccountLocalScope.signedIn(
                accountId,
                getSharedPreferences("wan-onboarding-profile", MODE_PRIVATE)
                        .getString("verified-legacy-account", ""));
        // The scope is released on both outcomes; an error also shows the local-deletion notice.
        ConversationHistoryStore.get(getApplicationContext(), scope)
                .clearUserHistory(new ConversationHistoryStore.Callback<Boolean>() {
                    @Override public void onResult(Boolean result) {
                        ConversationHistoryStore.release(scope);
                    }

                    @Override public void onError(String message) {
                        ConversationHistoryStore.release(scope);
                        localDeletionIssue();
                    }
                });
        final AssistantConversationStore assistantStore =
                new AssistantConversationStore(getApplicationContext(),
                        scope.namespace("assistant-local-v1"));
        // The store is closed on both paths; thumbnails are cleared only after the conversation
        // store reports success, and a false result from clear counts as a failure.
        assistantStore.clear(new AssistantConversationStore.Callback() {
            @Override public void onLoaded(JSONObject snapshot) {
                assistantStore.close();
                if (!new AssistantThumbnailStore(new File(
                        getFilesDir(), scope.namespace("assistant-thumbnails-v1")))
                        .clear()) {
                    localDeletionIssue();
                }
            }

            @Override public void onError(String message) {
                assistantStore.close();
                localDeletionIssue();
            }
        });
        // Called right after the two clears are started, without waiting for their callbacks.
        AccountEventSync.discardSocialQueue(getApplicationContext(), scope);
    }

    private void localDeletionIssue() {
        // Shown only while the activity is alive and in the foreground; otherwise the failure goes
        // unreported, and each failing step can show its own notice.
        if (!destroyed && foreground) {
            AppNotice.show(this, ui(
                    "账号已注销，但部分本机记录未能清理。",
                    "Аккаунт удалён, но часть истории на устройстве очистить не удалось."));
        }
    }

    /*
     * Coordinates the account side of the activity: balance polling, gift and invitation dialogs, the
     * recharge flow, activity sync and read-aloud notices. refreshAccountUsage sends one request at a
     * time, tagged with a generation number. Its listener stores the snapshot, updates the profile and
     * the global balance flag, hands the snapshot to the gift dialogs and schedules the next poll on
     * sceneRoot. Paid actions check that balance flag and may open recharge, which can force portrait
     * first and restore the old orientation later. The foreground and destroyed flags gate almost
     * every callback, so work that arrives after pause or destroy is dropped.
     */
    private AccountUsageClient.Handle accountUsageRequest;
    /**
     * Incremented for every request and by stopAccountUsagePolling; listeners compare it with the
     * value they captured, so late replies from superseded or cancelled requests are ignored.
     */
    private int accountUsageGeneration;
    private AppNotice.Handle readAloudNotice;
    private String readAloudNoticeText = "";

    /**
     * Stores the signed-in session, resets the onboarding "ready" flag and records whether this
     * was a restored sign-in. It then either asks for a name or recreates the activity. A null
     * name becomes empty and a null language falls back to the current UI language.
     */
    private void acceptSocialSignIn(SocialLoginClient.Result login, boolean restored) {
        try {
            String name = login.user.name == null ? "" : login.user.name;
            String language = login.user.language == null ? uiLanguage : login.user.language;
            socialAccount = new SocialAccountState(login.user.id, login.sessionToken, name, language)
                    .save(this, name, language);
            NativeSocialMap.setOwner(this, socialAccount.id);
            clearDeletionReceipt();
            // Written before recreate(), so the recreated instance reads the reset flag and the
            // restore notice.
            getSharedPreferences("wan-onboarding-profile", MODE_PRIVATE).edit()
                    .putBoolean("ready", false)
                    .putBoolean("account-restored-notice", restored)
                    .apply();
            uiLanguage = language;
            // With no name the user stays in onboarding, and the preview voice gets the relay
            // config first; otherwise recreate() rebuilds the UI under the new account.
            if (socialAccount.name.isEmpty()) {
                previewVoice.setCloudConfig(socialAccount.relay());
                onboarding.requireName(language);
            }
            else recreate();
        } catch (Exception ignored) {
            // Any failure while saving or switching leaves onboarding showing a retry message
            // instead of a half-applied account.
            onboarding.setProgress(ui("无法保存登录信息，请重试", "Не удалось сохранить вход. Попробуйте ещё раз"), false, true);
        }
    }

    private void refreshAccountUsage(boolean force) {
        // At most one request is in flight. Without force, a refresh runs only while the assistant
        // is showing.
        if (destroyed || !foreground || accountUsageClient == null || accountUsageRequest != null
                || (!assistantShowing && !force)) return;
        // Captures the client and generation so the listener can tell whether it still belongs to
        // the current request.
        AccountUsageClient owner = accountUsageClient;
        int generation = ++accountUsageGeneration;
        accountUsageRequest = owner.refresh(profileName, uiLanguage, new AccountUsageClient.Listener() {
            @Override public void onSnapshot(AccountUsageClient.Snapshot snapshot) {
                if (destroyed || !foreground || accountUsageClient != owner
                        || generation != accountUsageGeneration) return;
                // A snapshot for a different account than the signed-in one ends the session
                // instead of being applied.
                if (socialAccount != null && !socialAccount.id.equals(snapshot.accountId)) {
                    leaveAccountSession(false);
                    return;
                }
                // In a legacy scope, the first account id ever seen is stored once. History is
                // told only when a later snapshot matches it: if "A" was stored, a snapshot for
                // "B" is never passed on.
                if (socialAccount == null && localScope.isLegacy()) {
                    SharedPreferences state = getSharedPreferences("wan-onboarding-profile", MODE_PRIVATE);
                    if (!state.contains("verified-legacy-account")) {
                        state.edit().putString("verified-legacy-account", snapshot.accountId).apply();
                    }
                    if (historyMeetings != null && snapshot.accountId.equals(
                            state.getString("verified-legacy-account", ""))) {
                        historyMeetings.setVerifiedLegacyAccount(snapshot.accountId);
                    }
                }
                // Read before the field is overwritten, so the market feed refreshes only on the
                // first successful snapshot.
                boolean firstSnapshot = accountUsageSnapshot == null;
                accountUsageRequest = null;
                accountUsageSnapshot = snapshot;
                if (firstSnapshot && marketCapsuleFeed != null) marketCapsuleFeed.refreshNow();
                accountUsageStatus = "";
                accountUsageRetries = 0;
                if (snapshot.profileName != null && !snapshot.profileName.isEmpty()
                        && !snapshot.profileName.equals(profileName)) {
                    profileName = snapshot.profileName;
                    saveDisplayedProfile();
                    subtitles.setProfileName(profileName);
                    if (socialMap != null) socialMap.refreshNativeProfile();
                }
                if (accountEventSync != null) accountEventSync.setReady();
                // The global flag is true only when availableCredits parses to a value above zero,
                // so "0.00" gives false; the string must be numeric for BigDecimal.
                AccountRequestHeaders.balance(new BigDecimal(snapshot.availableCredits).signum() > 0);

                if (assistantShowing && appAssistant != null) appAssistant.setAccountUsage(snapshot);
                // Both dialogs take the snapshot as a pending candidate and show it only once the
                // UI allows.
                dailyGiftCandidate = snapshot;
                inviteGiftCandidate = snapshot;
                maybeShowInvitationReward();
                maybeShowDailyGift();
                scheduleAccountUsagePoll();
            }

            @Override public void onUnavailable() {
                onUnavailable("ACCOUNT_UNAVAILABLE");
            }

            @Override public void onUnavailable(final String reason) {
                if (destroyed || !foreground || accountUsageClient != owner
                        || generation != accountUsageGeneration) return;
                // Only a reason ending in _HTTP_401 signs a social account out. Other failures
                // keep the session and go to the retry schedule.
                if (socialAccount != null && reason.endsWith("_HTTP_401")) {
                    leaveAccountSession(false);
                    return;
                }
                accountUsageRequest = null;
                accountUsageStatus = reason;
                // Candidates are dropped so no gift dialog is built from data this failure leaves
                // unconfirmed.
                dailyGiftCandidate = null;
                inviteGiftCandidate = null;
                if (assistantShowing && appAssistant != null) appAssistant.setAccountUnavailable(reason);
                scheduleAccountUsagePoll();
            }
        });
    }
    private AccountUsageClient.Snapshot dailyGiftCandidate;

    /**
     * Shows the pending invitation reward once UI and lifecycle conditions allow. A blocking
     * condition returns without clearing the candidate, so a later snapshot or a dialog dismissal
     * retries. An account mismatch or no pending keys discards it.
     */
    private void maybeShowInvitationReward() {
        AccountUsageClient.Snapshot candidate = inviteGiftCandidate;
        if (candidate == null || requiredUpdateActive() || !firstUiDrawn || !foreground || !hasWindowFocus() || destroyed || isFinishing()
                || onboarding != null || assistantShowing || marketShowing || cameraActive || manualInputBusy
                || holdRequested || (dailyGiftDialog != null && dailyGiftDialog.isShowing())) return;
        if (accountUsageSnapshot == null || !candidate.accountId.equals(accountUsageSnapshot.accountId)) {
            inviteGiftCandidate = null;
            return;
        }
        SharedPreferences notices = getSharedPreferences("wan-invite-gift-notices", MODE_PRIVATE);
        InviteGiftNotice notice = InviteGiftNotice.pending(candidate, notices);
        if (notice.keys.isEmpty()) {
            inviteGiftCandidate = null;
            return;
        }
        // Russian UI formats the amount with Russian grouping; every other language uses the
        // Chinese locale.
        Locale locale = "ru".equals(uiLanguage) ? new Locale("ru") : Locale.CHINA;
        String amount = NumberFormat.getNumberInstance(locale).format(notice.amount);
        DailyGiftDialog dialog = new DailyGiftDialog(this, uiLanguage, amount, false, true);
        giftDismissListener(dialog);
        // If the dialog cannot show, the candidate stays and the notice is not marked, so it is
        // offered again later.
        if (!dialog.show()) return;
        dailyGiftDialog = dialog;
        inviteGiftCandidate = null;
        notice.markShown(notices);
    }

    /**
     * The dismissed dialog clears the field only if it is still the current one. It then posts a
     * retry of both gift checks, because one dialog blocks the other.
     */
    private void giftDismissListener(DailyGiftDialog dialog) {
        dialog.setOnDismiss(() -> {
            if (dailyGiftDialog == dialog) dailyGiftDialog = null;
            if (!destroyed && subtitles != null) subtitles.post(() -> {
                maybeShowInvitationReward();
                maybeShowDailyGift();
            });
        });
    }

    private void maybeShowDailyGift() {
        if (requiredUpdateActive()) return;
        AccountUsageClient.Snapshot snapshot = dailyGiftCandidate;
        if (snapshot == null || !firstUiDrawn || !foreground || !hasWindowFocus() || destroyed || isFinishing()
                || onboarding != null || (dailyGiftDialog != null && dailyGiftDialog.isShowing())) return;
        // The candidate is used up before the remaining checks, so each snapshot is judged at most
        // once even if it is rejected below.
        dailyGiftCandidate = null;
        if (snapshot.dailyGiftDay.isEmpty() || snapshot.paidAvailableCredits == null) return;
        BigDecimal gift = new BigDecimal(snapshot.dailyGiftCredits);
        if (gift.signum() <= 0 || new BigDecimal(snapshot.dailyAvailableCredits).signum() <= 0) return;
        SharedPreferences notices = getSharedPreferences("wan-daily-gift-notices", MODE_PRIVATE);
        // Days are compared as strings against the last day recorded for this account, and only a
        // later day passes. An equal day gives 0 and returns.
        if (snapshot.dailyGiftDay.compareTo(notices.getString(snapshot.accountId, "")) <= 0) return;
        // The dialog appears only when paid credits are below the gift: with a gift of 10, paid 3
        // shows it and paid 15 does not. In both cases the day is recorded, unless showing fails.
        if (new BigDecimal(snapshot.paidAvailableCredits).compareTo(gift) < 0) {
            Locale locale = "ru".equals(uiLanguage) ? new Locale("ru") : Locale.CHINA;
            String amount = NumberFormat.getNumberInstance(locale).format(gift);
            boolean byVoice = appAssistant == null || appAssistant.automaticSpeechEnabled();
            DailyGiftDialog dialog = new DailyGiftDialog(this, uiLanguage, amount, byVoice);
            giftDismissListener(dialog);
            if (!dialog.show()) return;
            dailyGiftDialog = dialog;
        }
        notices.edit().putString(snapshot.accountId, snapshot.dailyGiftDay).apply();
    }

    private void closeDailyGift() {
        // Pending candidates are dropped as well, so a dismissal listener cannot reopen a dialog
        // right after an explicit close.
        dailyGiftCandidate = null;
        inviteGiftCandidate = null;
        DailyGiftDialog current = dailyGiftDialog;
        if (current == null) return;
        current.close();
        dailyGiftDialog = null;
    }

    private void scheduleAccountUsagePoll() {
        if (sceneRoot == null) return;
        // Removing first keeps at most one poll queued.
        sceneRoot.removeCallbacks(accountUsagePoll);
        if (destroyed || !foreground || accountUsageClient == null) return;
        // After a failure, retries come 1500 ms and then 4000 ms later (retries 0→1→2). After that
        // the normal branch applies: a 10 s poll while the assistant shows or an invitation is
        // pending, otherwise none until the next explicit refresh.
        if (!accountUsageStatus.isEmpty() && accountUsageRetries < 2) {
            accountUsageRetries++;
            sceneRoot.postDelayed(accountUsagePoll, accountUsageRetries == 1 ? 1500L : 4000L);
        } else if (assistantShowing || (accountUsageSnapshot != null && accountUsageSnapshot.invitationPending)) {
            sceneRoot.postDelayed(accountUsagePoll, 10000L);
        }
    }

    private void stopAccountUsagePolling() {
        // Bumping the generation makes any reply already on its way fail the listener's staleness
        // check, even if cancel does not stop it.
        accountUsageGeneration++;
        if (sceneRoot != null) sceneRoot.removeCallbacks(accountUsagePoll);
        AccountUsageClient.Handle request = accountUsageRequest;
        accountUsageRequest = null;
        if (request != null) request.cancel();
    }

    /**
     * Blocks only on a required update, the lifecycle, or the known-empty balance. Without a
     * confirmed snapshot it allows the action and starts a forced check in parallel.
     */
    private boolean allowPaidAction() {
        if (blockForRequiredUpdate()) return false;
        if (destroyed || !foreground) return false;
        if (AccountRequestHeaders.balanceBlocked()) { openRechargeForBalance(); return false; }
        if (accountUsageClient == null || (accountUsageSnapshot != null && accountUsageStatus.isEmpty())) return true;
        // The notice shows only when no request is running, so repeated taps during a check do not
        // stack notices.
        if (accountUsageRequest == null) AppNotice.show(this, ui("正在核对翻译额度…", "Проверяем баланс перевода…"));
        refreshAccountUsage(true);
        return true;
    }

    private void openRechargeForBalance() {
        if (blockForRequiredUpdate()) return;
        if (destroyed || !foreground || onboarding != null || appAssistant == null) return;
        // A rotation for recharge is already under way, so it does not rotate again; only an open
        // assistant is asked to show recharge.
        if (rechargeReturnOrientation != null) {
            if (assistantShowing) appAssistant.openRechargeForBalance();
            return;
        }
        // isInMultiWindowMode needs API 24, so older devices count as full-window. Portrait is
        // forced only for a full-window landscape activity not already requesting portrait, and
        // recharge opens after 450 ms to let the rotation finish.
        boolean windowPortrait = Build.VERSION.SDK_INT < 24 || !isInMultiWindowMode();
        if (windowPortrait && getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            rechargeReturnOrientation = getRequestedOrientation();
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            sceneRoot.postDelayed(finishRechargeRotation, 450L);
        } else {
            appAssistant.openRechargeForBalance();
        }
    }

    private void showPortraitRecharge() {
        if (rechargeReturnOrientation == null) return;
        // Restores the saved orientation if recharge is no longer needed or could not be opened;
        // otherwise the orientation stays forced until restoreOrientationAfterRecharge runs.
        if (destroyed || !foreground || !AccountRequestHeaders.balanceBlocked()
                || !appAssistant.openRechargeForBalance()) restoreOrientationAfterRecharge();
    }

    private void restoreOrientationAfterRecharge() {
        if (rechargeReturnOrientation == null) return;
        sceneRoot.removeCallbacks(finishRechargeRotation);
        // Clears the field before changing orientation, so later calls see no rotation pending.
        int orientation = rechargeReturnOrientation;
        rechargeReturnOrientation = null;
        if (!destroyed && getRequestedOrientation() != orientation) setRequestedOrientation(orientation);
    }

    private void handleInsufficientBalance() {
        // Does nothing when the balance flag is not set, or for the trial path outside a room.
        if (destroyed || (currentRoom == null && isSonioxTrial()) || !AccountRequestHeaders.balanceBlocked()) return;
        // Computed before the flags are cleared, so the finish call and the notice run only if
        // capture was active or still draining.
        boolean stopping = holdRequested || holdAwaitingRelease || continuousRequested || inputDraining;
        holdRequested = false;
        holdAwaitingRelease = false;
        continuousRequested = false;
        saveCaptureIntent();
        if (subtitles != null) {
            subtitles.cancelHoldCapture();
            // Queued resume tasks would restart listening after the stop, so they are removed.
            subtitles.removeCallbacks(resumeAfterReadAloud);
            subtitles.removeCallbacks(resumeAfterSpeakerRelease);
            subtitles.removeCallbacks(resumeAfterRoomRelease);
        }
        if (stopping) finishUserInput("insufficient_balance");
        updateCaptureControls();
        if (stopping) showInsufficientBalanceNotice();
    }

    private void syncAccountActivity() {
        if (accountEventSync == null) return;
        boolean visible = foreground && !destroyed && onboarding == null;
        // When several views are open the feature is chosen in this order: assistant, photo,
        // history, translation. The sync is told only when visibility or the feature changes.
        String feature = assistantShowing ? "assistant" : cameraActive ? "photo"
                : accountHistoryShowing ? "history" : "translation";
        if (visible != syncedVisible || !feature.equals(syncedFeature)) {
            syncedVisible = visible;
            syncedFeature = feature;
            accountEventSync.setVisible(visible, feature);
        }
    }

    private boolean allowManualTranslationAction() {
        if (blockForRequiredUpdate()) return false;
        // Outside a room the direct trial skips the balance check; inside a room the paid check
        // always applies.
        return (currentRoom == null && usesDirectDpTrial()) || allowPaidAction();
    }

    private boolean allowVoiceTrialAction() {
        if (blockForRequiredUpdate()) return false;
        return (currentRoom == null && isSonioxTrial() && !destroyed && foreground)
                || allowManualTranslationAction();
    }

    private void syncAssistantText(String id, String role, String text, String language) {
        AccountEventSync sync = accountEventSync;
        if (sync == null || accountAssistantConversationId.isEmpty() || onboarding != null
                || text == null || text.isEmpty()
                || text.codePointCount(0, text.length()) > 16000) return;
        // Timestamps never repeat or go backwards: with a last value of 1000 and a clock reading
        // of 1000 (or 990), the event gets 1001.
        long at = Math.max(System.currentTimeMillis(), accountAssistantLastEventAt + 1);
        accountAssistantLastEventAt = at;
        try {
            sync.event(new JSONObject()
                    .put("conversationId", accountAssistantConversationId)
                    .put("eventId", id).put("revision", 1)
                    .put("feature", "assistant").put("role", role)
                    .put("type", "assistant").put("sourceLanguage", language)
                    .put("targetLanguage", language).put("original", text)
                    .put("translation", "").put("createdAt", at));
        } catch (Exception ignored) { }
    }

    private void syncCompletedTranslation(String ignoredId, long ignoredRevision,
            Map<String, Object> ignoredFields) { }

    private void requestReadAloud(String text, String language, boolean maleVoice) {
        startReadAloud(text, language, false, false);
    }

    private void clearReadAloudNotice() {
        AppNotice.Handle handle = readAloudNotice;
        readAloudNotice = null;
        // Fields are reset before cancelling, so the next notice never sees the old text.
        readAloudNoticeText = "";
        if (handle != null) handle.cancel();
    }

    private void updateReadAloudNotice(CloudReadAloud.State state, boolean done) {
        if (destroyed || !foreground || done || state == CloudReadAloud.State.IDLE) {
            clearReadAloudNotice();
            return;
        }

        final String text;
        // In a room, or without cloud speech, the microphone is paused during read-aloud;
        // otherwise the text depends on whether audio is still loading.
        if (currentRoom != null || cloudSpeech == null) {
            text = ui("正在朗读 · 暂停收音", "Озвучивание · микрофон приостановлен");
        } else {
            text = state == CloudReadAloud.State.LOADING
                    ? ui("准备朗读 · 可以继续说话", "Готовим озвучивание · можно говорить")
                    : ui("正在朗读 · 按住说话可打断",
                            "Озвучивание · удерживайте кнопку, чтобы говорить");
        }
        // An identical text keeps the current notice instead of flashing a new one.
        if (text.equals(readAloudNoticeText)) return;
        clearReadAloudNotice();
        readAloudNoticeText = text;
        readAloudNotice = AppNotice.show(this, text);
    }

    private void startReadAloud(final String text, final String language, boolean male,
            final boolean force) {
        startReadAloud(text, language, male, force, null);
    }

    /*
     * Coordinates captioning, cloud read-aloud and photo speech for the activity: window focus and
     * configuration callbacks restore fullscreen and relayout views, startReadAloud takes over audio
     * and capture state before handing text to readAloud, and RecognitionDiagnostics validates a small
     * JSON descriptor. startReadAloud remembers the text, language and voice it started in the
     * readAloud* fields, so an identical request while busy cancels playback instead of restarting it.
     * When photo speech or the absence of cloud input forces a full stop, it drains pendingRecognition
     * under sessionGate and discards each entry from translator, subtitles and translationStarted.
     */

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if (hasFocus) {
      hideSystemBars();
      maybeShowInvitationReward();
      maybeShowDailyGift();
    }
  }

  @Override
  public void onConfigurationChanged(Configuration configuration) {
    super.onConfigurationChanged(configuration);
    if (appAssistant != null) appAssistant.refreshLayout();
    // Once back in portrait, finish showing the recharge screen.
    if (rechargeReturnOrientation != null
        && !assistantShowing
        && configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
      // Removing before posting leaves at most one pending run when several portrait changes
      // arrive in a row.
      sceneRoot.removeCallbacks(finishRechargeRotation);
      sceneRoot.post(finishRechargeRotation);
    }
    if (subtitles != null) {
      subtitles.requestLayout();
      subtitles.requestApplyInsets();
    }
    if (cameraActive && cameraScene != null) cameraScene.refreshLayout();
    // Reapplied after every configuration change, so fullscreen survives a rotation.
    hideSystemBars();
  }

  final void hideSystemBars() {
    FullscreenWindowPolicy.apply(getWindow(), true);
  }

  private void startReadAloud(
      String text,
      String language,
      boolean maleVoice,
      boolean fromPhoto,
      HoldReadAloud holdSpeech) {
    if (blockForRequiredUpdate()) return;
    // Text that is null or only whitespace, and any language other than zh or ru, returns without
    // a notice or a log record.
    if (destroyed
        || !foreground
        || text == null
        || text.trim().isEmpty()
        || (!"zh".equals(language) && !"ru".equals(language))) return;
    // Photo read-aloud skips allowPaidAction; every other source must pass it.
    if (!fromPhoto && !allowPaidAction()) return;
    if (readAloud == null) {
      AppNotice.show(this, "指定音色朗读需要连接新版翻译后台");
      return;
    }
    // The trimmed text is what gets compared, stored, counted in the log and spoken.
    String clean = text.trim();
    // A non-photo read-aloud takes over from any photo intro speech.
    if (!fromPhoto) cancelPhotoIntroRequest("other_read_aloud");
    if (!fromPhoto && photoSpeechOwned) releasePhotoAudioFocus();
    if (!fromPhoto) {
      photoSpeechOwned = false;
      photoSpeechSessionId = -1L;
      syncPhotoIntroControls();
    }
    // Requesting the same text, language and voice again while busy cancels it.
    if (!fromPhoto
        && readAloudBusy
        && clean.equals(readAloudText)
        && language.equals(readAloudLanguage)
        && maleVoice == readAloudMale) {
      readAloud.cancel();
      return;
    }
    // If focus cannot be taken, any running read-aloud is cancelled so nothing keeps playing
    // without focus.
    if (!fromPhoto && !acquirePhotoAudioFocus()) {
      if (readAloudBusy) readAloud.cancel();
      clearReadAloudNotice();
      AppNotice.show(this, "暂时无法播放朗读，请稍后再试");
      return;
    }
    clearReadAloudNotice();
    // Drops a queued resume so listening does not restart in the middle of the new playback.
    subtitles.removeCallbacks(resumeAfterReadAloud);
    if (currentRoom != null && roomClient != null) roomClient.stopAudio();
    // Only a non-photo request with cloud input in hold-to-talk mode ends the current hold first,
    // so speech captured up to this point is finished rather than dropped.
    if (!fromPhoto && cloudSpeech != null
        && captureMode == SubtitleView.CaptureMode.HOLD_TO_TALK
        && (holdRequested || cloudSpeech.isPushToTalkActive())) finishUserInput("read_aloud_hold_boundary");
    holdRequested = false;
    holdAwaitingRelease = false;
    // On the non-photo path with cloud input, capture keeps running and inputDraining keeps its
    // value.
    if (fromPhoto || cloudSpeech == null) inputDraining = false;
    subtitles.cancelHoldCapture();
    readAloudBusy = true;
    readAloudState = "loading";
    readAloudText = clean;
    readAloudLanguage = language;
    readAloudMale = maleVoice;
    playingHoldSpeech = holdSpeech;
    // Only non-photo playback outside a room records cloudSpeech as the playback input; every
    // other case clears it.
    playbackInput = !fromPhoto && currentRoom == null ? cloudSpeech : null;
    // Photo read-aloud, or reading without cloud input, stops all capture and
    // discards every entry still waiting for recognition or translation.
    if (fromPhoto || cloudSpeech == null) {
      if (speech != null) speech.stop();
      if (cloudSpeech != null) cloudSpeech.stop();
      interruptDirectEntries("read_aloud");
      // Copying under the lock and working outside it keeps the translator and subtitle calls from
      // running while sessionGate is held; the set also absorbs activeEntry if it is already
      // pending, so no id is discarded twice.
      Set<Long> clearedIds = new LinkedHashSet<>();
      synchronized (sessionGate) {
        clearedIds.addAll(pendingRecognition);
        pendingRecognition.clear();
      }
      if (activeEntry != 0L) clearedIds.add(activeEntry);
      for (long id : clearedIds) {
        if (translator != null) translator.discard(id);
        subtitles.interruptEntry(id);
        translationStarted.remove(id);
        record("asr_interrupted", id, speechSource, "reason", "read_aloud",
            "complete", false, "discarded", false);
      }
      activeEntry = 0L;
      activeOriginal = "";
    }
    // sequence carries photoSessionId for photo speech and -1 for every other source.
    record("read_aloud_requested", 0L, "app", "language", language,
        "gender", maleVoice ? "male" : "female", "characters", clean.length(),
        "sequence", fromPhoto ? photoSessionId : -1L);
    readAloud.speak(clean, language, maleVoice);
    updateCaptureControls();
  }

  interface PlaybackFocus {
    boolean request(AudioManager.OnAudioFocusChangeListener listener);

    void abandon(AudioManager.OnAudioFocusChangeListener listener);
  }

  static final class RecognitionDiagnostics {
    /**
     * Keys copied into the result only when their value is a finite number from 0 to 1.
     */
    private static final String[] PROBABILITIES = {
        "probZh",
        "probRu",
        "probOther",
        "bestProbability",
        "tokenProbability",
        "noSpeechProbability"
    };

    // Accepts only a fixed descriptor shape: a single JSON object with a
    // well-formed decision; unknown keys and out-of-range values are dropped.
    static Map<String, Object> parse(String value) {
      // The length cap and nesting check run before any tokenizing, so oversized or deeply nested
      // input never reaches JSONTokener.
      if (value == null
          || value.isEmpty()
          || value.length() > 4096
          || !boundedNesting(value)) return null;
      Object parsed;
      try {
        JSONTokener tokener = new JSONTokener(value);
        parsed = tokener.nextValue();
        // nextClean returning anything but 0 means text follows the object, so input like
        // {"decision":"a"} x is rejected.
        if (!(parsed instanceof JSONObject) || tokener.nextClean() != 0) return null;
      } catch (Exception ignored) {
        return null;
      }
      JSONObject object = (JSONObject) parsed;
      Object decision = object.opt("decision");
      if (!(decision instanceof String)) return null;
      String safeDecision = ((String) decision).trim();
      // A decision such as asr_final passes, while Final or 9x fails, and any failure here rejects
      // the whole descriptor.
      if (!safeDecision.matches("[a-z][a-z0-9_]{0,63}")) return null;
      Map<String, Object> fields = new LinkedHashMap<>();
      fields.put("decision", safeDecision);
      for (String key : PROBABILITIES) {
        Object probability = object.opt(key);
        if (!(probability instanceof Number)) continue;
        double number = ((Number) probability).doubleValue();
        if (!Double.isNaN(number)
            && !Double.isInfinite(number)
            && number >= 0d
            && number <= 1d) fields.put(key, number);
      }
      Object language = object.opt("bestLanguage");
      if (language instanceof String
          && ((String) language).matches("[a-z]{2,3}|other|unknown")) {
        fields.put("bestLanguage", language);
      }
      Object audioContext = object.opt("audioContext");
      if (audioContext instanceof Number) {
        // Kept only as a whole number from 0 to 4096, so 12.0 is stored as 12 while 12.5 or -1 is
        // dropped.
        double number = ((Number) audioContext).doubleValue();
        if (!Double.isNaN(number)
            && !Double.isInfinite(number)
            && number >= 0d
            && number <= 4096d
            && number == Math.floor(number)) {
          fields.put("audioContext", (int) number);
        }
      }
      Object retried = object.opt("retried");
      if (retried instanceof Boolean) {
        fields.put("retried", retried);
      }
      // Holds decision first, then whichever of the optional fields passed their checks.
      return Collections.unmodifiableMap(fields);
    }

    // Rejects input whose brackets outside strings are unbalanced or nest
    // deeper than 8 levels, or that ends inside a string.
    private static boolean boundedNesting(String value) {
      // Example: for {"a":"}"} the brace inside quotes is skipped, depth goes 1 and back to 0, and
      // the check passes; for }{ depth drops to -1 at the first character and it fails.
      int depth = 0;
      boolean inString = false;
      boolean escaped = false;
      for (int index = 0; index < value.length(); index++) {
        char character = value.charAt(index);
        if (inString) {
          // A backslash marks the next character as escaped, so \" does not end the string.
          if (escaped) escaped = false;
          else if (character == '\\') escaped = true;
          else if (character == '"') inString = false;
        } else if (character == '"') inString = true;
        else if (character == '{' || character == '[') {
          if (++depth > 8) return false;
        } else if ((character == '}' || character == ']') && --depth < 0) return false;
      }
      return !inString && depth == 0;
    }
  }

}
