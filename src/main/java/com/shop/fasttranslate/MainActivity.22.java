/*
 * Rebuilds every account-bound cloud client whenever the relay endpoint changes or the user signs
 * out, and drives the social, Yandex and SMS account-link flows. A config change first tears down
 * usage polling, event sync and the market UI. It then creates new clients keyed either by the
 * social account or by the device identity, and derives a stable assistant conversation id from
 * that key. Leaving a session clears most state and possibly local history, then recreates the
 * activity so a fresh instance starts without an account. The volatile foreground and destroyed
 * flags guard callbacks that arrive after the user has moved on.
 */
package com.shop.fasttranslate;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.FrameLayout;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class MainActivity extends Activity {
    private FrameLayout sceneRoot;
    private SubtitleView subtitles;
    private AssistantAvatarView assistantAvatar;
    private LocalSpeechController speech;
    private CaptionTranslator translator;
    private OnboardingFlow onboarding;
    private ConversationContextPanel conversationContext;
    private AppAssistant appAssistant;
    private PreviewVoice previewVoice;
    private CloudSpeechController cloudSpeech;
    private CloudReadAloud readAloud;
    private NativeSocialMap socialMap;
    private HistoryMeetingController historyMeetings;
    /**
     * Cleared when the session is left; restorePendingYandex only offers a pending sign-in while
     * onboarding is shown and this is false.
     */
    private boolean onboardingPreview;
    /**
     * startSmsLink cancels read-aloud only while this is true.
     */
    private boolean readAloudBusy;
    private CloudEndpointConfig relayConfig;
    private AssistantChatClient publicAssistantChat;
    private AssistantChatClient authorizedAssistantChat;
    private AssistantAttachmentClient assistantAttachmentClient;
    private long accountAssistantLastEventAt;
    private AccountUsageClient accountUsageClient;
    private DeviceAccountIdentity deviceAccountIdentity;
    private AccountLocalScope localScope;
    private String relayBaseUrl;
    private AccountUsageClient.Snapshot accountUsageSnapshot;
    private AccountEventSync accountEventSync;
    /**
     * Empty while no account is configured; otherwise a name-based UUID built in
     * configureAccountUsage, so it stays the same for the same relay identity and account key.
     */
    private String accountAssistantConversationId = "";
    private String accountUsageStatus = "";
    private boolean syncedVisible;
    private String syncedFeature = "";
    /**
     * Reset to zero every time the account usage client is rebuilt.
     */
    private int accountUsageRetries;
    private String uiLanguage = "zh";
    private String profileName = "";
    private DirectTrialCredentials personalVoiceTrial;
    /**
     * leaveAccountSession resets the route to this same starting value.
     */
    private int voiceTrialRoute = 10;
    /**
     * These flags are volatile because lambdas run later through runOnUiThread and read them to
     * decide whether to act at all.
     */
    private volatile boolean holdRequested;
    private volatile boolean holdAwaitingRelease;
    private volatile boolean foreground;
    private volatile boolean destroyed;
    private boolean voiceTrialTimingEnabled;
    /**
     * Insertion-ordered map keyed by a long id; it is cleared together with the completed queue on
     * sign-out.
     */
    private final Map<Long, VoiceTrialTiming> voiceTrialFirstRecognition = new LinkedHashMap<>();
    private final ArrayDeque<String> voiceTrialCompleted = new ArrayDeque<>();
    private VoiceTrialTiming latestVoiceTrialTiming;
    private HoldTranslationTiming lastHoldTiming;
    private Dialog invitePreviewDialog;
    private MarketCapsuleFeed marketCapsuleFeed;
    /**
     * These entry markers are all zeroed when the account session is left.
     */
    private long lastHoldResultEntry;
    private long pendingHoldResultEntry;
    private SocialAccountState socialAccount;
    private SocialHoldResult socialResult;
    private long socialResultEntry;
    private OfficialAnnouncements officialAnnouncements;
    /**
     * Holds the account id that was verified when an SMS link started, and is emptied on sign-out.
     */
    private String smsLinkOwner = "";
    private String socialLinkOwner = "";
    private YandexLoginFlow yandexLogin;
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
                appAssistant.setAccountPortal(config, portalClient, portalScope);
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

}
