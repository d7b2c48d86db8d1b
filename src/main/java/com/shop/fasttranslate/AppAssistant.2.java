package com.shop.fasttranslate;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class AppAssistant {
    interface ConversationSink { void onText(String background, String time, String question, String reply); }

    interface Host {
        String language();
        void onShowing(boolean showing);
        void beginFacingTutorial();
        void endFacingTutorial();
        void previewRegistration();
        default String name() { return ""; }
        default void requestAccountRefresh() { }
        default boolean allowPaidAction() { return true; }
        default boolean requiredUpdateBlocked() { return false; }
        default void profileChanged(String profile) { }
        default void accountSignedOut(boolean rememberAccount) { }
        default void accountDeletionScheduled(String deleteAfter) { }
        default void linkYandex(boolean password) { }
        default void linkWechat() { }
        default void linkSms(boolean devicePhone) { }
        default void inviteFriends() { }
        void changeLanguage(String language);
        default int voiceTrialRoute() { return 0; }
        default String voiceTrialTimings() { return ""; }
        default String voiceTrialTimingExport() { return ""; }
        default void selectVoiceTrialRoute(int route) { }
        void connectService();
    }

    private static final class Step {
        final String target;
        final String zhTitle;
        final String ruTitle;
        final String zh;
        final String ru;
        final boolean spoken;

        Step(String target, String zhTitle, String ruTitle, String zh, String ru) {
            this(target, zhTitle, ruTitle, zh, ru, true);
        }

        Step(String target, String zhTitle, String ruTitle, String zh, String ru, boolean spoken) {
            this.target = target;
            this.zhTitle = zhTitle;
            this.ruTitle = ruTitle;
            this.zh = zh;
            this.ru = ru;
            this.spoken = spoken;
        }
    }

    private static final class ChatTurn {
        final String question;
        final String reply;

        ChatTurn(String question, String reply) {
            this.question = question;
            this.reply = reply;
        }
    }

    /**
     * Per-attachment record progress, keyed by entry in attachmentRecordStates. Each state gets
     * its own random id when created. The owner is fixed at creation.
     */
    private static final class AttachmentRecordState {
        int attempt;
        String fileEventId;
        boolean fileSent;
        AssistantOriginalUpload.Status originalStatus;
        boolean processing;
        boolean taskSent;
        final String id = UUID.randomUUID().toString();
        String lastTerminal = "";
        final String owner;

        AttachmentRecordState(String owner) {
            this.owner = owner;
        }
    }

    private static final String KEY_SPEECH = "automatic-speech";

    private ConversationSink conversationSink;
    private final Activity host;
    private final FrameLayout scene;
    private final SubtitleView subtitles;
    private final AssistantAvatarView footerAvatar;
    private final PreviewVoice voice;
    private final Host actions;
    private final String assistantPreferences;
    private final AssistantAttachmentPreview attachmentPreviews;
    private final AssistantMerchantMedia merchantMedia;
    private final AssistantConversationStore conversationStore;
    private AssistantHistoryRestoreSync conversationRestore;
    private CloudEndpointConfig conversationRestoreConfig;
    private String conversationRestoreDeviceToken;
    private final AssistantAttachmentUi attachments;
    private AssistantAttachmentUi.Entry automaticAttachment;
    private AssistantAttachmentUi.Entry recentAttachment;
    private String attachmentArchiveConversation = "";
    private String accountRecordOwner = "";
    private final AttachmentRecordPolicy.Once emittedConversationRecords =
            new AttachmentRecordPolicy.Once();
    private final LinkedHashMap<AssistantAttachmentUi.Entry, AttachmentRecordState> attachmentRecordStates =
            new LinkedHashMap<>();
    private long conversationRestoreGeneration;
    private boolean conversationRestorePending;
    private String conversationStorageOwner = "";
    private AccountPortalClient accountPortalClient;
    private AccountPortalUi accountPortalUi;
    private String accountPortalConnectionScope = "";
    private String accountSection = "chat";
    private boolean accountKeyboardVisible;
    private String accountStatus = "";
    private BigDecimal accountTodaySpent;
    private BigDecimal accountAvailable;
    private BigDecimal accountDailyGift;
    private boolean automaticSpeech = false;
    private final ArrayList<Message> history = new ArrayList<>();
    private boolean historyLoaded;
    private boolean historyExpanded;
    private boolean historySaveWanted;
    private final ArrayList<Message> earlierMessages = new ArrayList<>();
    private boolean loadingEarlierMessages;
    private int unrenderedMessages;
    private boolean storeClosed;
    private final Runnable saveConversation = this::flushConversation;

    private Dialog dialog;
    private Dialog testMenu;
    private boolean showing;
    private boolean closed, welcomeAfterLoad, welcoming, voiceFinishing;
    private boolean rebuildingSheet;
    private FrameLayout contentRegions, coach;
    private ScrollView coachPanelScroll;
    private ScrollView coachCaptionScroll;
    private LinearLayout chatRegion;
    private LinearLayout coachCard;
    private AssistantAvatarView portrait;
    private AssistantAvatarView coachPortrait;
    private CoachPointer pointer;
    private final int[] location = new int[2];
    private final int[] pointerLocation = new int[2];
    private TextView greetingText;
    private TextView coachCaption;
    private TextView questionCount;
    private TokenUsageBar usageBar;
    private TextView usagePercent, usageSpent, usageRemaining, usageDaily;
    private Button rechargeButton;
    private View earlierAnnounceButton;
    private LinearLayout transcript;
    private Button earlierMessagesButton;
    private TranscriptScroll transcriptScroll;
    /**
     * Keyed by view identity, so entries follow the exact view instances, not equal values.
     */
    private final Map<View, Long> transcriptTimes = new IdentityHashMap<>();
    private EditText input;
    private boolean expandedQuestionDraft;
    private Button sendButton, voiceButton, retryButton, webButton, attachButton, inviteButton;
    private ImageButton speechButton;
    private boolean sendIconReady, sendIconEnabled;
    private TextView chatStatus;
    private int voiceGeneration, chatGeneration, chatFailure;
    private boolean voiceHolding, listening, speaking, voiceAtLimit;
    private String welcomeName = "";
    private int welcomeGeneration;
    private AssistantChatClient.Handle welcomeRequest;
    private Runnable welcomeTimeout;
    private String sheetLanguage;
    private String unpublishedLocalAnswer;
    private TutorialLibraryDialog tutorialLibrary;
    private InvitePreviewDialog.Embedded embeddedInvite;
    private OfficialAnnouncements announcements;
    private List<OfficialAnnouncements.Entry> announcementEntries = Collections.emptyList();
    private final Map<Long, View> announcementViews = new HashMap<>();
    private final Runnable acknowledgeVisibleAnnouncements = this::readVisibleAnnouncements;

    private AssistantChatClient chatClient;
    private AssistantChatClient.Handle chatRequest;
    private int coachIndex = -1;

    private String turnScope = "";
    private String rememberedScope = "";
    private JSONArray rememberedTurns = new JSONArray();
    private final ArrayList<ChatTurn> chatTurns = new ArrayList<>();
    /**
     * Turns are grouped per attachment object by identity, not by equality.
     */
    private final IdentityHashMap<Object, ArrayList<ChatTurn>> fileTurns = new IdentityHashMap<>();
    private int ordinaryRequests;
    private String lastOrdinaryQuestion = "";
    private String uploadQuestion = "";
    private String promotionContext = "";
    private String promotionContextOwner = "";
    private String promotionContextScope = "";
    private String pendingQuestion;
    private boolean pendingWebSearch;
    private String failedQuestion;
    private boolean failedWebSearch;
    private boolean webSearchEnabled;

    AppAssistant(Activity host, FrameLayout scene, SubtitleView subtitles,
                 AssistantAvatarView footerAvatar, PreviewVoice voice, Host actions) {
        this(host, scene, subtitles, footerAvatar, voice, actions, AccountLocalScope.legacy());
    }

    AppAssistant(Activity host, FrameLayout scene, SubtitleView subtitles,
                 AssistantAvatarView footerAvatar, PreviewVoice voice, Host actions,
                 AccountLocalScope accountScope) {
        this.host = host;
        this.scene = scene;
        this.subtitles = subtitles;
        this.footerAvatar = footerAvatar;
        this.voice = voice;
        this.actions = actions;
        assistantPreferences = accountScope.namespace("wan-assistant-preferences");
        attachmentPreviews = new AssistantAttachmentPreview(host.getApplicationContext(),
                accountScope.namespace("assistant-thumbnails-v1"));
        merchantMedia = new AssistantMerchantMedia(host);
        conversationStore = new AssistantConversationStore(
                host.getApplicationContext(), accountScope.namespace("assistant-local-v1"));
        // Automatic speech defaults to off until stored for this account scope.
        automaticSpeech = host.getSharedPreferences(assistantPreferences, Activity.MODE_PRIVATE)
                .getBoolean(KEY_SPEECH, false);
        attachments = new AssistantAttachmentUi(host, voice, new AssistantAttachmentUi.Listener() {
            @Override public void beforeUse() { stopVoice(); cancelChat(); refreshChatState(); }
            @Override public void onEntry(AssistantAttachmentUi.Entry entry) { appendAttachment(entry); }
            @Override public void onConfirm(AssistantAttachmentUi.Entry entry, String text, boolean webSearch) { appendAttachmentConfirmation(entry, text, webSearch); }
            @Override public void ordinaryQuestion(String text, boolean webSearch) {
                requestChat(text, webSearch);
            }
            @Override public void onItem(AssistantAttachmentUi.Entry entry, AssistantAttachmentUi.Item item) { appendAttachmentPart(entry, item); }
            @Override public void onChanged(AssistantAttachmentUi.Entry entry) { refreshAttachment(entry); }
            @Override public void onNotice(String text) { appendMessage(false, text); }
            @Override public void connect() { hide(); actions.connectService(); }
        }, accountScope);
        // Both callbacks restore on the UI thread. A load error restores an empty record, so the
        // restore step still runs.
        conversationStore.load(new AssistantConversationStore.Callback() {
            @Override
            public void onLoaded(JSONObject record) {
                host.runOnUiThread(
                        () -> AppAssistant.this.restoreConversation(record));
            }

            @Override
            public void onError(String message) {
                host.runOnUiThread(() -> AppAssistant.this.restoreConversation(new JSONObject()));
            }
        });
    }

    void setAttachmentArchiveConversation(String conversationId) {
        // Null is stored as the empty string, so readers never see null.
        attachmentArchiveConversation = conversationId == null ? "" : conversationId;
    }

    /** Tutorial steps without the room step, with the social guide in place of the rotate step. */
    private static Step[] enabledSteps() {
        ArrayList<Step> list = new ArrayList<>();
        for (Step step : ALL_STEPS) {
            if ("rotate".equals(step.target)) {
                Collections.addAll(list, SOCIAL_GUIDE_STEPS);
            } else if (!"room".equals(step.target)) {
                list.add(step);
            }
        }
        return list.toArray(new Step[0]);
    }

    void setConversationSink(ConversationSink sink) { conversationSink = sink; }

    void setAttachmentClient(AssistantAttachmentClient client) {
        attachments.setClient(client);
        // Pending upload cards are restored once a client exists to resume them.
        restorePendingUploadCards();
    }

    void setAccountPortal(CloudEndpointConfig config, String deviceToken) {
        setAccountPortal(config, deviceToken, config == null ? "" : AccountPortalClient.scopeHash(
                OfficialRelayMigration.logicalBase(config.baseUrl) + "\n" + config.token,
                deviceToken));
    }

    /**
     * Order matters here. sameConnection and resetInvite are read before accountRecordOwner, the
     * connection scope and accountSection are overwritten below. The storage owner is stored even
     * when the connection is unchanged.
     */
    void setAccountPortal(CloudEndpointConfig config, String deviceToken,
                          String storageOwner) {
        String account = storageOwner == null ? "" : storageOwner;
        // This scope hashes the raw baseUrl. The storage owner from the three-argument-less
        // overload hashes the logical base instead, so the two values are never compared with each
        // other.
        String connectionScope = config == null ? "" : AccountPortalClient.scopeHash(config.baseUrl
                + "\n" + config.token, deviceToken);
        boolean sameConnection = accountPortalClient != null
                && accountRecordOwner.equals(account)
                && accountPortalConnectionScope.equals(connectionScope);
        boolean resetInvite = "invite".equals(accountSection);
        if (!sameConnection) {
            closeEmbeddedInvite();
            clearPromotionContext();
        }
        // The previous owner's state is dropped only when there was a non-empty owner before and
        // the new storageOwner differs from it. A null storageOwner counts as different here. The
        // first owner set after construction never triggers this reset.
        if (!accountRecordOwner.isEmpty() && !accountRecordOwner.equals(storageOwner)) {
            resetAttachmentOwners();
            cancelChat();
            chatTurns.clear();
            rememberedTurns = new JSONArray();
            rememberedScope = "";
            ordinaryRequests++;
        }
        accountRecordOwner = account;
        // Attachments persist under the new owner before pending upload cards are restored for it.
        attachments.setPersistenceOwner(account);
        restorePendingUploadCards();
        if (!sameConnection) {
            closeConversationRestore();
            clearEarlierMessages();
            renderHistoryWindow(false);
        }
        // The restore settings are cleared on every call. This way restore only runs with the
        // config and token passed in this call, and only when the owner matches.
        conversationRestoreConfig = null;
        conversationRestoreDeviceToken = null;
        if (config != null && storageOwner != null && !storageOwner.isEmpty()) {
            // conversationStorageOwner is set once, by the first non-empty owner that arrives with
            // a config. Later calls restart conversation restore only for that same owner. Any
            // other owner leaves restore unconfigured.
            if (conversationStorageOwner.isEmpty()) conversationStorageOwner = storageOwner;
            if (conversationStorageOwner.equals(storageOwner)) {
                conversationRestoreConfig = config;
                conversationRestoreDeviceToken = deviceToken;
                startConversationRestore();
            }
        }
        // With an unchanged connection the existing portal client is kept, so the rest of the
        // method only runs after an owner or endpoint change. The restore settings above were
        // still refreshed.
        if (sameConnection) return;
        if (accountPortalClient != null) accountPortalClient.close();
        accountPortalClient = (config == null) ? null
                : new AccountPortalClient(config, deviceToken);
        accountPortalConnectionScope = connectionScope;
        if (accountPortalUi != null) accountPortalUi.setClient(accountPortalClient);
        // An open invite section belonged to the old client. It is reopened on the new client, or
        // the sheet falls back to the chat view when there is no client.
        if (resetInvite) {
            accountSection = "chat";
            if (chatRegion != null) chatRegion.setVisibility(View.VISIBLE);
            updateAccountControlsVisibility();
            if (accountPortalClient != null) {
                showInviteSection();
            } else {
                updateEarlierMessagesButton();
            }
        }
    }

    boolean automaticSpeechEnabled() { return automaticSpeech; }

    boolean awaitingAttachmentResult() {
        return attachments.awaitingPicker();
    }

    boolean showingAttachmentResult() {
        return dialog != null && dialog.isShowing() && attachments.isProcessing();
    }

    boolean handleAttachmentResult(int requestCode, int resultCode, Intent data) {
        // While a required update blocks the app, attachment work is stopped. The result is
        // reported as consumed only if a picker was actually awaited.
        if (actions.requiredUpdateBlocked()) {
            boolean consumed = attachments.awaitingPicker();
            attachments.stop();
            return consumed;
        }
        return attachments.handleResult(requestCode, resultCode, data);
    }

    boolean paymentInFlight() {
        return accountPortalUi != null && accountPortalUi.isPaymentInFlight();
    }

    void prepareRequiredUpdate() {
        attachments.stop();
        stopVoice();
        cancelChat();
        if (testMenu != null) testMenu.dismiss();
        // During a payment the sheet stays open but cannot be dismissed, until clearRequiredUpdate
        // makes it cancelable again.
        if (paymentInFlight()) {
            if (dialog != null) {
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
            }
        } else {
            hide();
        }
    }

    void clearRequiredUpdate() {
        if (dialog != null) {
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
        }
    }

    void open() { openSheet(false, ""); }

    boolean openRechargeForBalance() {
        if (actions.requiredUpdateBlocked()) return false;
        if (dialog == null) openSheet(false, "");
        showAccountSection("recharge", true);
        // Returns true only when the sheet exists and the switch to the recharge section took
        // effect.
        return dialog != null && "recharge".equals(accountSection);
    }

    void setAnnouncements(OfficialAnnouncements source) {
        announcements = source;
    }

    void showAnnouncements(List<OfficialAnnouncements.Entry> entries) {
        announcementEntries = entries;
        if (transcript != null && "chat".equals(accountSection)) {
            renderAnnouncements();
        }
    }

    void openAccountProfile() {
        open();
        showAccountSection("account-details");
    }

    void refreshAccountProfileIfVisible() {
        if (dialog != null && dialog.isShowing() && accountPortalUi != null
                && "account-details".equals(accountSection)) {
            accountPortalUi.refreshProfile();
        }
    }

    void dismissForAccountFlow() {
        hide();
    }

    /**
     * Rebuilds the whole sheet. Every piece of visible state that the rebuild would discard is
     * captured first: the draft, the language, the welcome flag, the unpublished answer, the
     * section and the exhaustion notice. All of this happens before detachDialog.
     */
    void refreshLayout() {
        if (actions.requiredUpdateBlocked()) return;
        if (tutorialLibrary != null) {
            tutorialLibrary.refreshLayout();
            return;
        }
        if (coach != null) {
            coach.post(this::positionCoach);
            return;
        }
        if (dialog == null || !dialog.isShowing() || closed) return;
        // These sections, and an in-flight payment, are not rebuilt. They only get new insets and
        // a new layout pass, so their on-screen state stays in place.
        if ("profile".equals(accountSection)
                || "account-details".equals(accountSection)
                || "invite".equals(accountSection)
                || (accountPortalUi != null && accountPortalUi.isPaymentInFlight())) {
            Window window = dialog.getWindow();
            if (window != null) {
                window.getDecorView().requestApplyInsets();
                window.getDecorView().requestLayout();
            }
            return;
        }
        String draft = input == null ? "" : input.getText().toString();
        String language = sheetLanguage;
        boolean greeting = welcoming;
        String failure = unpublishedLocalAnswer;
        String section = accountSection;
        boolean notice = accountPortalUi != null && accountPortalUi.showingExhaustion();
        stopVoice();
        detachDialog();
        // rebuildingSheet is reset in finally, so the flag cannot stay set if openSheet or a
        // restore step throws.
        rebuildingSheet = true;
        try {
            openSheet(false, "", language);
            setQuestionDraft(draft);
            if (!"chat".equals(section)) showAccountSection(section, notice);
            if (failure != null) appendMessage(false, failure);
            // The greeting is added again only when history has finished loading, is empty, and no
            // question is waiting. This avoids a greeting above restored or pending messages.
            if (historyLoaded && history.isEmpty() && pendingQuestion == null) {
                appendMessage(false, greeting
                        ? localWelcome(welcomeName, lang())
                        : t("你好，我是万俄大翻译。想聊什么？",
                        "Привет! Я — 万俄大翻译. О чём поговорим?"));
            }
        } finally {
            rebuildingSheet = false;
        }
    }

    void setAccountUsage(AccountUsageClient.Snapshot snapshot) {
        accountStatus = "";
        // A missing snapshot resets to the waiting state instead of keeping old numbers.
        if (snapshot == null) { setAccountWaiting(); return; }
        String name = snapshot.profileName;
        // When the snapshot has no usable profile name, the host's name is used. If both are
        // blank, the previous welcomeName and greeting are kept.
        if (name == null || name.trim().isEmpty()) name = actions.name();
        if (name != null && !name.trim().isEmpty()) {
            welcomeName = name.trim();
            if (greetingText != null) {
                greetingText.setText(t("你好，" + welcomeName,
                        "Здравствуйте, " + welcomeName));
            }
        }
        accountTodaySpent = snapshot.todayUsedCredits == null
                ? null : new BigDecimal(snapshot.todayUsedCredits);
        accountAvailable = new BigDecimal(snapshot.availableCredits);
        // Only a positive balance clears the exhausted notice. A zero or negative balance leaves
        // it shown.
        if (accountAvailable.signum() > 0 && accountPortalUi != null) {
            accountPortalUi.clearExhausted();
        }
        accountDailyGift = new BigDecimal(snapshot.dailyGiftCredits);
        refreshTokenUsage();
    }

    void setAccountWaiting() {
        accountStatus = "";
        accountTodaySpent = accountAvailable = accountDailyGift = null;
        refreshTokenUsage();
    }

    void setAccountUnavailable(String status) {
        // A null status still marks the account as unavailable, with a generic code.
        accountStatus = status == null ? "ACCOUNT_UNAVAILABLE" : status;
        refreshTokenUsage();
    }

    void setTokenUsage(long totalTokens, long usedTokens) {
        // Negative counts, or used greater than total, are treated as unknown rather than shown.
        // For example, total 1000 and used 250 give 250 spent and 750 available, with no daily
        // gift.
        if (usedTokens < 0L || totalTokens < 0L || usedTokens > totalTokens) {
            setAccountWaiting();
            return;
        }
        accountTodaySpent = BigDecimal.valueOf(usedTokens);
        accountAvailable = BigDecimal.valueOf(totalTokens - usedTokens);
        accountDailyGift = null;
        refreshTokenUsage();
    }

    void welcome(String name) {
        welcome(name, actions.language());
    }

    void welcome(String name, String appLanguage) {
        String cleanName = name == null ? "" : name.trim();
        // Any language other than "ru", including null, falls back to "zh".
        String language = "ru".equals(appLanguage) ? "ru" : "zh";
        openSheet(true, cleanName, language);
    }

    void stopPaidActions() {
        attachments.stop();
        stopVoice();
        cancelChat();
        refreshChatState();
    }

    boolean handleBack() {
        // While a required update blocks the app, back is always consumed.
        if (actions.requiredUpdateBlocked()) return true;
        if (tutorialLibrary != null) return tutorialLibrary.handleBack();
        if (coach == null && dialog == null) return false;
        // Back from any non-chat section returns to chat. The sheet closes only from the chat
        // section.
        if (dialog != null && !"chat".equals(accountSection)) {
            showChatSection();
            return true;
        }
        hide();
        return true;
    }

    void pause() {
        // A pause during payment keeps the sheet open and only stops voice and chat. Any other
        // pause hides it.
        if (accountPortalUi != null && accountPortalUi.isPaymentInFlight()) {
            stopVoice();
            cancelChat();
            return;
        }
        hide();
    }

    void setChatClient(AssistantChatClient client) {
        // Passing the same instance again, or any client after close, does nothing. In particular
        // it does not cancel the running chat.
        if (closed || chatClient == client) return;
        cancelChat();
        chatClient = client;
        // The failure codes 401, 403 and 404 are cleared when the client changes. Any other
        // failure code is carried over to the new client.
        if (chatFailure == 401 || chatFailure == 403 || chatFailure == 404) chatFailure = 0;
        String scope = client == null ? "" : client.contextScope();
        // An empty scope always clears the turns. Two scope-less clients therefore never share
        // conversation context, while a client with the same non-empty scope keeps it.
        if (!scope.equals(turnScope) || scope.isEmpty()) {
            chatTurns.clear();
            resetAttachmentOwners();
            clearPromotionContext();
        }
        turnScope = scope;
        restoreRememberedTurns();
        refreshChatState();
    }

}
