/*
 * Runs the assistant sheet shown over the translator scene. The sheet is a tall dialog holding a
 * chat transcript, a composer for typing, dictation, deep search and attachments, a balance panel,
 * account and invite sections, and a tutorial overlay that highlights scene controls. Questions
 * pass through acceptQuestion to a canned answer, an attachment task or requestChat. Replies enter
 * history through appendStoredMessage, are saved with a 500 ms debounce and may be sent once to
 * the ConversationSink. Nothing is saved until restoreConversation has merged the stored records.
 * Bumping voiceGeneration, chatGeneration or welcomeGeneration makes callbacks from superseded
 * work return without effect.
 */
package com.shop.fasttranslate;

import android.widget.ScrollView;

import java.math.BigDecimal;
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
import android.widget.TextView;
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
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.graphics.drawable.Drawable;
import java.util.Locale;
import java.text.NumberFormat;
import org.json.JSONException;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;
import android.net.Uri;
import android.animation.ValueAnimator;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Insets;
import android.graphics.RectF;
import android.os.Build;
import android.view.WindowInsets;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.inputmethod.InputMethodManager;
import android.graphics.Canvas;
import android.graphics.Path;
import android.os.SystemClock;
import android.text.style.ReplacementSpan;
import android.view.MotionEvent;

/**
 * Views and the dialog are changed on the main thread. Store load, store clear and preview
 * callbacks are moved back there with runOnUiThread before they touch any state.
 */
final class AppAssistant {
    private static final int COMPOSER_TOOL_HEIGHT_DP = 40;
    private static final int ASSISTANT_SECTION_GAP_DP = 8;
    private static final int INTRO_AVATAR_SIZE_DP = 58;
    private static final String ASSISTANT_PREFERENCES = "wan-assistant-preferences";
    private static final String AUTOMATIC_SPEECH_KEY = "automatic-speech";
    private static final int ACCENT = 0xFF282828;
    

    private static final int MAX_QUESTION = 280;

    private static final int MAX_REPLY_CONTEXT = 450;
    private static final int MAX_CHAT_TURNS = 3;
    private static final int MAX_MESSAGES = 96;
    private static final int MESSAGE_PAGE_SIZE = 20;
    /**
     * Speaking amplitudes that moveMouth cycles through, one every 115 ms. Step 7 uses index 7 % 6
     * = 1, which is 0.04.
     */
    private static final float[] MOUTH_OPENINGS = new float[]{0.10f, 0.04f, 0.13f, 0.02f, 0.07f, 0.00f};
    /**
     * One tutorial page. target names the highlighted control: a SubtitleView tutorial target, or
     * "avatar" for the footer avatar. The title and text pairs are picked by sheet language.
     * spoken false shows the caption at once, with no voice cue.
     */
    private static final class Step {
        final String target; final String zhTitle; final String ruTitle; final String zh; final String ru; final boolean spoken;
        Step(String target, String zhTitle, String ruTitle, String zh, String ru){ this(target, zhTitle, ruTitle, zh, ru, true); }
        Step(String target, String zhTitle, String ruTitle, String zh, String ru, boolean spoken){ this.target=target; this.zhTitle=zhTitle; this.ruTitle=ruTitle; this.zh=zh; this.ru=ru; this.spoken=spoken; }
    }
    /**
     * Source list for enabledSteps. A step's target also forms its voice cue in showStep: "tour_"
     * plus the target with hyphens turned into underscores, so "facing-swap" becomes
     * "tour_facing_swap".
     */
    private static final Step[] ALL_STEPS = new Step[]{
        new Step("hold", "按住说话", "Перевод по очереди", "按住说话时查看识别稿，松手发送；左滑取消，右滑编辑后再发送。单次最长60秒，到时先确认，不自动发送。", "Удерживайте кнопку и следите за текстом. Отпустите для отправки, влево — отмена, вправо — правка. До 60 секунд; по лимиту нужна проверка, без автоматической отправки."), 
        new Step("continuous", "实时翻译", "Перевод в реальном времени", "点击开启，不间断翻译；再次点击关闭。适合长时间对话、会议和交流。", "Нажмите, чтобы переводить речь непрерывно. Ещё раз — остановить. Для долгих разговоров и встреч."),
        new Step("typing", "打字翻译", "Перевод текста", "输入后先核对，再发送翻译。姓名、地址等重要信息，更方便准确表达。", "Введите текст, проверьте и отправьте на перевод. Так проще точно передать имя, адрес и другие важные сведения."),
        new Step("camera", "拍照翻译", "Перевод по фото", "拍下看不懂的文字，也能认识陌生物品，听我简短介绍。", "Сфотографируйте непонятный текст или незнакомый предмет. Я переведу надписи и кратко расскажу, что на фото."),
        new Step("history", "历史记录", "История", "回看历史对话，让AI整理长谈或会议的要点与建议；需要时可联网核对信息。", "В истории можно перечитать разговоры. ИИ выделит главное и предложит выводы, а при необходимости проверит сведения в интернете."),
        new Step("room", "邀请交流", "Приглашение", "对方不用装APP，扫描你的二维码，就能用各自的手机一起聊天翻译。", "Собеседникам не нужно устанавливать приложение. Пусть отсканируют ваш QR-код — и общайтесь с переводом каждый со своего телефона."),
        new Step("rotate", "横屏字幕", "Горизонтальные субтитры", "切换横屏，让译文像字幕一样显示。适合持续交流、会议和商务旁听。", "В горизонтальном режиме перевод выглядит как субтитры. Удобно для долгой беседы, совещаний и деловых выступлений."),
        new Step("facing-swap", "镜像翻转", "Перевод лицом к собеседнику", "分隔线在正中时，点 ∞ 调换上下译文，让各自的语言朝向自己。", "Когда разделитель посередине, нажмите ∞, чтобы поменять языки местами."),
        new Step("facing-divider", "自由分屏", "Размер областей перевода", "上下拖动分隔线，拉到顶或底就只看一种语言。点箭头回到正中。", "Перетащите разделитель к краю, чтобы оставить один язык. Нажмите стрелку, чтобы вернуть разделитель в центр.")};
    /**
     * Pages spliced in for the social tab. All four are built with spoken false, so showStep
     * reveals their captions immediately instead of waiting for speech.
     */
    private static final Step[] SOCIAL_GUIDE_STEPS = new Step[]{
        new Step("avatar", "置顶的万俄大翻译", "Закреплённый помощник Ваньэ", "点置顶行打开小万助手，下面是好友私聊。", "Нажмите закреплённую строку, чтобы открыть помощника. Ниже находятся личные чаты.", false),
        new Step("nearby", "附近译友", "Переводчики рядом", "可查看附近译友、开始私聊，也可把附近可见切换为隐身。", "Здесь можно найти собеседника поблизости, открыть чат или отключить свою видимость.", false),
        new Step("market", "中俄大市场", "Русско-китайский рынок", "在市场看帖子，点作者头像即可免费私聊。自己的新帖成功发布后扣 500 额度。", "Откройте рынок и нажмите аватар автора, чтобы написать бесплатно. Публикация своего объявления стоит 500 единиц.", false),
        new Step("profile", "我的资料", "Мой профиль", "在这里管理资料、系统通知和黑名单，查看个人二维码及收到的礼物。", "Здесь можно настроить профиль и уведомления, открыть чёрный список, личный QR-код и подарки.", false)
    };
    /**
     * Must stay below ALL_STEPS and SOCIAL_GUIDE_STEPS, because static fields initialise in source
     * order and enabledSteps would otherwise read null arrays. With the current lists it yields
     * eleven pages: hold, continuous, typing, camera, history, the four social pages, facing-swap
     * and facing-divider.
     */
    private static final Step[] STEPS = enabledSteps();
    /**
     * Final page, used when the index equals STEPS.length. Its empty target means positionCoach
     * finds nothing to highlight, so the card stays at the top. It is voiced with the "tour_done"
     * cue.
     */
    private static final Step DONE = new Step("", "引导完成", "Готово", "有问题，随时点我的头像。", "Если есть вопросы, нажмите на мой портрет.");
    /**
     * Shared with accountTodaySpent and accountDailyGift. Null means not known yet:
     * refreshTokenUsage shows a dash and TokenUsageBar draws only the grey track.
     */
    private BigDecimal accountAvailable;
    private ScrollView accountControlsScroll;
    private BigDecimal accountDailyGift;
    /**
     * Receives every record that emitConversationRecordOnce delivers. The arguments, in order, are
     * the record or chunk id, the sender ("user" or "assistant"), the text and the language code
     * "ru" or "zh".
     */
    interface ConversationSink { void onText(String background, String time, String question, String reply); }

    /**
     * Callbacks into the hosting screen. The default methods let a host without accounts or voice
     * trials leave them out. requiredUpdateBlocked is checked by most entry points before they
     * act.
     */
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

    /**
     * Context pair sent with later chat requests. Replies are stored cut to MAX_REPLY_CONTEXT
     * (450) UTF-16 units, while the transcript shows the full answer.
     */
    private static final class ChatTurn {
        final String question;
        final String reply;

        ChatTurn(String question, String reply) {
            this.question = question;
            this.reply = reply;
        }
    }

    /**
     * Bookkeeping for the records one attachment sends to the sink. owner is the account at
     * creation, and maySyncAttachment stops sending once the current account differs. id keys the
     * synthetic task record and the terminal records.
     */
    private static final class AttachmentRecordState {
        /**
         * Bumped each time the entry starts processing, so a retried task that fails again gets a
         * new terminal key. For example, "<id>:2:failed" follows "<id>:1:failed".
         */
        int attempt;
        String fileEventId;
        boolean fileSent;
        AssistantOriginalUpload.Status originalStatus;
        boolean processing;
        boolean taskSent;
        final String id = UUID.randomUUID().toString();
        /**
         * Key of the last terminal record sent. It is compared so that one failed or cancelled
         * attempt is reported only once.
         */
        String lastTerminal = "";
        final String owner;

        AttachmentRecordState(String owner) {
            this.owner = owner;
        }
    }

    /**
     * Same string as the literal written in toggleAutomaticSpeech. Reading and writing must keep
     * using one key, or the setting resets on restart.
     */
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
    /**
     * Remembers "scope:chunkId" keys already delivered, so a record reaches the sink at most once
     * per account scope even when refreshAttachment runs repeatedly.
     */
    private final AttachmentRecordPolicy.Once emittedConversationRecords =
            new AttachmentRecordPolicy.Once();
    /**
     * Insertion-ordered so that attachmentRecordState can evict the oldest entry once more than 96
     * are tracked.
     */
    private final LinkedHashMap<AssistantAttachmentUi.Entry, AttachmentRecordState> attachmentRecordStates =
            new LinkedHashMap<>();
    /**
     * Captured by each AssistantHistoryRestoreSync listener. closeConversationRestore bumps it so
     * callbacks from a closed sync are ignored.
     */
    private long conversationRestoreGeneration;
    /**
     * True while the first cloud restore page loads. It blocks the greeting and disables the
     * earlier-messages button.
     */
    private boolean conversationRestorePending;
    /**
     * Set from the first non-empty storage owner. Cloud restore only runs while setAccountPortal
     * receives this same owner.
     */
    private String conversationStorageOwner = "";
    private AccountPortalClient accountPortalClient;
    private AccountPortalUi accountPortalUi;
    private String accountPortalConnectionScope = "";
    private String accountSection = "chat";
    private boolean accountKeyboardVisible;
    private String accountStatus = "";
    private BigDecimal accountTodaySpent;
    private boolean automaticSpeech = false;
    /**
     * Messages kept in memory and saved, at most HISTORY_LIMIT (96). appendStoredMessage evicts
     * from the front, and restores sort by time.
     */
    private final ArrayList<Message> history = new ArrayList<>();
    /**
     * False until restoreConversation has run. While it is false, saves are only marked as wanted,
     * and welcome and cloud restore wait.
     */
    private boolean historyLoaded;
    /**
     * Set once the user pulls for earlier messages. Later window renders then keep the older part
     * already shown instead of snapping back to the newest 20.
     */
    private boolean historyExpanded;
    /**
     * Dirty flag for flushConversation. It is also set before history loads, so the first flush
     * after the load writes.
     */
    private boolean historySaveWanted;
    /**
     * Messages outside history that are still rendered, either evicted by the 96 cap or loaded as
     * earlier cloud pages. They are shown, but conversationRecords never saves them.
     */
    private final ArrayList<Message> earlierMessages = new ArrayList<>();
    private boolean loadingEarlierMessages;
    /**
     * Number of messages of transcriptHistory that lie before the rendered window. The
     * earlier-messages button shows while this is positive.
     */
    private int unrenderedMessages;
    /**
     * Set once the conversation store is closed. Later saves and restores return early.
     */
    private boolean storeClosed;
    /**
     * Kept as one Runnable instance so that removeCallbacks in scheduleConversationSave and
     * flushConversation cancels the posted save.
     */
    private final Runnable saveConversation = this::flushConversation;

    private Dialog dialog;
    private Dialog testMenu;
    private boolean showing;
    /**
     * closed marks final shutdown. welcomeAfterLoad defers a welcome until history loads.
     * welcoming is true while a welcome request is outstanding. voiceFinishing is true between
     * finishVoiceInput and the final transcript.
     */
    private boolean closed, welcomeAfterLoad, welcoming, voiceFinishing;
    /**
     * True while refreshLayout rebuilds the sheet. It suppresses the automatic greetings in
     * openSheet and in the restore listener.
     */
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
     * Timestamp for every transcript child placed by insertTranscriptView, keyed by view identity
     * and used to keep children ordered by time.
     */
    private final Map<View, Long> transcriptTimes = new IdentityHashMap<>();
    private EditText input;
    private boolean expandedQuestionDraft;
    private Button sendButton, voiceButton, retryButton, webButton, attachButton, inviteButton;
    private ImageButton speechButton;
    /**
     * Cache flags for refreshSendButton, so the send icon drawable is only rebuilt when its
     * enabled state flips or after the sheet is recreated.
     */
    private boolean sendIconReady, sendIconEnabled;
    private TextView chatStatus;
    /**
     * voiceGeneration is bumped by stopVoice and before each spoken reply. chatGeneration is
     * bumped by every request and by cancelChat. A callback holding an older value does nothing.
     * chatFailure keeps the last status code, or 0 for local failures.
     */
    private int voiceGeneration, chatGeneration, chatFailure;
    /**
     * voiceHolding means dictation started and the user has not stopped it. listening means the
     * recogniser session is live, including the finishing phase. voiceAtLimit means the time limit
     * triggered the finish.
     */
    private boolean voiceHolding, listening, speaking, voiceAtLimit;
    private String welcomeName = "";
    private int welcomeGeneration;
    private AssistantChatClient.Handle welcomeRequest;
    private Runnable welcomeTimeout;
    private String sheetLanguage;
    /**
     * Local answer waiting on speech that is not yet in the transcript. refreshLayout and
     * toggleAutomaticSpeech append it, so it is not lost when speech is interrupted.
     */
    private String unpublishedLocalAnswer;
    private TutorialLibraryDialog tutorialLibrary;
    private InvitePreviewDialog.Embedded embeddedInvite;
    private OfficialAnnouncements announcements;
    /**
     * Latest list from showAnnouncements. It stays empty until the host supplies one.
     */
    private List<OfficialAnnouncements.Entry> announcementEntries = Collections.emptyList();
    /**
     * Announcement id mapped to its rendered view. renderAnnouncements adds only new ids and
     * removes withdrawn ones, and readVisibleAnnouncements measures these views.
     */
    private final Map<Long, View> announcementViews = new HashMap<>();
    /**
     * Held as one instance so that scheduleAnnouncementRead can collapse many scroll and layout
     * events into a single posted check.
     */
    private final Runnable acknowledgeVisibleAnnouncements = this::readVisibleAnnouncements;

    private AssistantChatClient chatClient;
    private AssistantChatClient.Handle chatRequest;
    /**
     * Index of the current tutorial page, STEPS.length for the DONE page, or -1 when no coach is
     * shown. positionCoach returns early on -1.
     */
    private int coachIndex = -1;

    /**
     * contextScope of the current chat client. Chat turns belong to this scope and are dropped
     * when it changes.
     */
    private String turnScope = "";
    /**
     * Scope and turns read from the store. restoreRememberedTurns brings them back only when they
     * match turnScope and nothing has been asked yet this session.
     */
    private String rememberedScope = "";
    private JSONArray rememberedTurns = new JSONArray();
    private final ArrayList<ChatTurn> chatTurns = new ArrayList<>();
    /**
     * Follow-up turns for each attachment conversation, keyed by the identity of
     * entry.conversationOwner, with at most three turns each.
     */
    private final IdentityHashMap<Object, ArrayList<ChatTurn>> fileTurns = new IdentityHashMap<>();
    /**
     * Count of requests made this session, from chat, attachment conversations, the promotion or
     * an owner change. A non-zero value stops restoreRememberedTurns, the post-load greeting, and
     * flushConversation's fallback to remembered turns.
     */
    private int ordinaryRequests;
    /**
     * Last question sent. The attach button reuses it as the upload question when the composer is
     * empty and the question asks for a file.
     */
    private String lastOrdinaryQuestion = "";
    /**
     * Question to send with the next chosen file. refreshAttachment uses it up once the upload's
     * metadata is ready.
     */
    private String uploadQuestion = "";
    /**
     * "shop", "cafe" or empty. Together with the owner and scope below, it decides whether
     * follow-ups get merchant facts and media.
     */
    private String promotionContext = "";
    private String promotionContextOwner = "";
    private String promotionContextScope = "";
    /**
     * Question of the request in flight, or null. Most entry points refuse new input while it is
     * set.
     */
    private String pendingQuestion;
    private boolean pendingWebSearch;
    /**
     * Question whose request failed or was cancelled. It is kept for the retry button, along with
     * the web-search flag below.
     */
    private String failedQuestion;
    private boolean failedWebSearch;
    private boolean webSearchEnabled;

    AppAssistant(Activity host, FrameLayout scene, SubtitleView subtitles,
                 AssistantAvatarView footerAvatar, PreviewVoice voice, Host actions) {
        // Uses the legacy account scope for callers that do not supply one.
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
        // Preferences, thumbnails and the conversation store are each namespaced by the account
        // scope, so two accounts keep separate local data.
        assistantPreferences = accountScope.namespace("wan-assistant-preferences");
        attachmentPreviews = new AssistantAttachmentPreview(host.getApplicationContext(),
                accountScope.namespace("assistant-thumbnails-v1"));
        merchantMedia = new AssistantMerchantMedia(host);
        conversationStore = new AssistantConversationStore(
                host.getApplicationContext(), accountScope.namespace("assistant-local-v1"));
        // Spoken replies stay off until the user turns them on.
        automaticSpeech = host.getSharedPreferences(assistantPreferences, Activity.MODE_PRIVATE)
                .getBoolean(KEY_SPEECH, false);
        // Routes attachment events back here. beforeUse stops voice and chat before a picker
        // opens, and connect closes the sheet before asking the host to connect.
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
        // The load starts last, so a callback that arrives at once still finds every field set. A
        // load error is treated as an empty record, so historyLoaded still becomes true and saving
        // can start.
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

    /**
     * Null becomes "". appendAttachment copies the value onto each new attachment.
     */
    void setAttachmentArchiveConversation(String conversationId) {
        attachmentArchiveConversation = conversationId == null ? "" : conversationId;
    }

    /** Tutorial steps without the room step, with the social guide in place of the rotate step. */
    private static Step[] enabledSteps() {
        // From the nine pages of ALL_STEPS, "room" is dropped and "rotate" becomes the four social
        // pages, giving eleven in total.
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
        restorePendingUploadCards();
    }

    /**
     * Derives the storage owner from the logical base URL, the token and the device token. With no
     * config the owner is "", which keeps cloud restore from starting.
     */
    void setAccountPortal(CloudEndpointConfig config, String deviceToken) {
        setAccountPortal(config, deviceToken, config == null ? "" : AccountPortalClient.scopeHash(
                OfficialRelayMigration.logicalBase(config.baseUrl) + "\n" + config.token,
                deviceToken));
    }

    /**
     * The connection scope hashes the raw base URL and token, while the one-argument overload
     * derives the owner from the logical base. A matching client, owner and scope count as the
     * same connection, and then only the restore settings are refreshed.
     */
    void setAccountPortal(CloudEndpointConfig config, String deviceToken,
                          String storageOwner) {
        String account = storageOwner == null ? "" : storageOwner;
        String connectionScope = config == null ? "" : AccountPortalClient.scopeHash(config.baseUrl
                + "\n" + config.token, deviceToken);
        boolean sameConnection = accountPortalClient != null
                && accountRecordOwner.equals(account)
                && accountPortalConnectionScope.equals(connectionScope);
        // Read before anything changes accountSection, so an open invite page can be rebuilt below
        // against the new client.
        boolean resetInvite = "invite".equals(accountSection);
        if (!sameConnection) {
            closeEmbeddedInvite();
            clearPromotionContext();
        }
        // Runs when a non-empty owner is replaced by a different value. It drops attachment
        // owners, the request in flight and all chat context. Bumping ordinaryRequests also keeps
        // restoreRememberedTurns from reviving the old account's turns.
        if (!accountRecordOwner.isEmpty() && !accountRecordOwner.equals(storageOwner)) {
            resetAttachmentOwners();
            cancelChat();
            chatTurns.clear();
            rememberedTurns = new JSONArray();
            rememberedScope = "";
            ordinaryRequests++;
        }
        accountRecordOwner = account;
        attachments.setPersistenceOwner(account);
        restorePendingUploadCards();
        if (!sameConnection) {
            closeConversationRestore();
            clearEarlierMessages();
            renderHistoryWindow(false);
        }
        conversationRestoreConfig = null;
        conversationRestoreDeviceToken = null;
        if (config != null && storageOwner != null && !storageOwner.isEmpty()) {
            // The first non-empty owner is locked in. For any other owner the restore config stays
            // null and no cloud restore starts.
            if (conversationStorageOwner.isEmpty()) conversationStorageOwner = storageOwner;
            if (conversationStorageOwner.equals(storageOwner)) {
                conversationRestoreConfig = config;
                conversationRestoreDeviceToken = deviceToken;
                startConversationRestore();
            }
        }
        // The rest runs only for a new connection: the old client is closed and its replacement is
        // handed to the portal UI.
        if (sameConnection) return;
        if (accountPortalClient != null) accountPortalClient.close();
        accountPortalClient = (config == null) ? null
                : new AccountPortalClient(config, deviceToken);
        accountPortalConnectionScope = connectionScope;
        if (accountPortalUi != null) accountPortalUi.setClient(accountPortalClient);
        // An invite page made with the old client was closed above. The sheet returns to chat and
        // reopens the invite page with the new client, or only refreshes the history button when
        // there is no client.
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

    /**
     * True while the activity still expects the attachment picker's result.
     */
    boolean awaitingAttachmentResult() {
        return attachments.awaitingPicker();
    }

    boolean showingAttachmentResult() {
        return dialog != null && dialog.isShowing() && attachments.isProcessing();
    }

    /**
     * While an update is required, any picker result is thrown away. It is still reported as
     * consumed when a picker was open, so the activity does not treat it as its own.
     */
    boolean handleAttachmentResult(int requestCode, int resultCode, Intent data) {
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

    /**
     * Stops every paid action. If a payment is in flight, the sheet stays open but cannot be
     * dismissed, so the payment result can still arrive. clearRequiredUpdate reverses this.
     */
    void prepareRequiredUpdate() {
        attachments.stop();
        stopVoice();
        cancelChat();
        if (testMenu != null) testMenu.dismiss();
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

    /**
     * Opens the sheet if needed and switches to recharge with the exhausted notice. It returns
     * false when blocked or when the sheet could not be shown.
     */
    boolean openRechargeForBalance() {
        if (actions.requiredUpdateBlocked()) return false;
        if (dialog == null) openSheet(false, "");
        showAccountSection("recharge", true);
        return dialog != null && "recharge".equals(accountSection);
    }

    void setAnnouncements(OfficialAnnouncements source) {
        announcements = source;
    }

    /**
     * The list is kept even when the chat is not visible. openSheet and showChatSection render it
     * later.
     */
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
     * Rebuilds the sheet after a configuration change. A tutorial library or coach only relayouts.
     * Profile, account, invite and payment pages keep their views and only reapply insets, so the
     * state inside those pages survives.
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
        // Everything that lives only in the old views is captured here, before detachDialog clears
        // them.
        String draft = input == null ? "" : input.getText().toString();
        String language = sheetLanguage;
        boolean greeting = welcoming;
        String failure = unpublishedLocalAnswer;
        String section = accountSection;
        boolean notice = accountPortalUi != null && accountPortalUi.showingExhaustion();
        // detachDialog nulls dialog before dismissing, so the dismiss listener skips its cleanup
        // and showing stays true. The host therefore sees no hide-and-show during the rebuild.
        stopVoice();
        detachDialog();
        // Suppresses openSheet's own greeting. The block below adds the right one, the
        // personalised welcome if one was in progress.
        rebuildingSheet = true;
        try {
            openSheet(false, "", language);
            setQuestionDraft(draft);
            if (!"chat".equals(section)) showAccountSection(section, notice);
            if (failure != null) appendMessage(false, failure);
            // A greeting is re-added only when loaded history is empty and no question is pending,
            // matching what the user saw before the rebuild.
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

    /**
     * A null snapshot shows the waiting state. A blank profile name falls back to the host's name,
     * and the greeting label changes only when some name exists.
     */
    void setAccountUsage(AccountUsageClient.Snapshot snapshot) {
        accountStatus = "";
        if (snapshot == null) { setAccountWaiting(); return; }
        String name = snapshot.profileName;
        if (name == null || name.trim().isEmpty()) name = actions.name();
        if (name != null && !name.trim().isEmpty()) {
            welcomeName = name.trim();
            if (greetingText != null) {
                greetingText.setText(t("你好，" + welcomeName,
                        "Здравствуйте, " + welcomeName));
            }
        }
        // todayUsedCredits may be null and then stays null. The other two amounts are converted
        // unconditionally, and a positive balance clears the portal's exhausted notice.
        accountTodaySpent = snapshot.todayUsedCredits == null
                ? null : new BigDecimal(snapshot.todayUsedCredits);
        accountAvailable = new BigDecimal(snapshot.availableCredits);
        if (accountAvailable.signum() > 0 && accountPortalUi != null) {
            accountPortalUi.clearExhausted();
        }
        accountDailyGift = new BigDecimal(snapshot.dailyGiftCredits);
        refreshTokenUsage();
    }

    /**
     * All three figures set to null means unknown: the panel shows dashes and the querying
     * message.
     */
    void setAccountWaiting() {
        accountStatus = "";
        accountTodaySpent = accountAvailable = accountDailyGift = null;
        refreshTokenUsage();
    }

    /**
     * A null status still marks the account as unavailable, using a generic code, so the panel
     * shows the retry message instead of the querying one.
     */
    void setAccountUnavailable(String status) {
        accountStatus = status == null ? "ACCOUNT_UNAVAILABLE" : status;
        refreshTokenUsage();
    }

    /**
     * Rejects negative or inconsistent counts by showing the waiting state. Example: total 1000
     * and used 250 give spent 250 and available 750, with no daily gift line.
     */
    void setTokenUsage(long totalTokens, long usedTokens) {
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

    /**
     * Any language other than "ru" is treated as Chinese. The sheet stays in that language until
     * it closes.
     */
    void welcome(String name, String appLanguage) {
        String cleanName = name == null ? "" : name.trim();
        String language = "ru".equals(appLanguage) ? "ru" : "zh";
        openSheet(true, cleanName, language);
    }

    void stopPaidActions() {
        attachments.stop();
        stopVoice();
        cancelChat();
        refreshChatState();
    }

    /**
     * Returns true when the back press was handled. A required update swallows it. An account page
     * first returns to chat, and a second press closes the sheet.
     */
    boolean handleBack() {
        if (actions.requiredUpdateBlocked()) return true;
        if (tutorialLibrary != null) return tutorialLibrary.handleBack();
        if (coach == null && dialog == null) return false;
        if (dialog != null && !"chat".equals(accountSection)) {
            showChatSection();
            return true;
        }
        hide();
        return true;
    }

    /**
     * A payment in flight keeps the sheet open across pause so the result can be shown. Otherwise
     * the sheet closes.
     */
    void pause() {
        if (accountPortalUi != null && accountPortalUi.isPaymentInFlight()) {
            stopVoice();
            cancelChat();
            return;
        }
        hide();
    }

    /**
     * Ignored after close or for the same client. A new client cancels the pending request.
     * Statuses 401, 403 and 404 are cleared because they described the old client.
     */
    void setChatClient(AssistantChatClient client) {
        if (closed || chatClient == client) return;
        cancelChat();
        chatClient = client;
        if (chatFailure == 401 || chatFailure == 403 || chatFailure == 404) chatFailure = 0;
        String scope = client == null ? "" : client.contextScope();
        // An empty scope always clears context, so turns never carry over between clients that
        // have no scope.
        if (!scope.equals(turnScope) || scope.isEmpty()) {
            chatTurns.clear();
            resetAttachmentOwners();
            clearPromotionContext();
        }
        turnScope = scope;
        // May bring back stored turns when the new scope equals the stored one.
        restoreRememberedTurns();
        refreshChatState();
    }

    /**
     * closed is set first so that async callbacks checking it return early. If the store never
     * delivered its records, the session's turns are merged into what is stored instead of
     * overwriting it. The store is closed only after that save call.
     */
    void close() {
        closed = true;
        clearPromotionContext();
        closeConversationRestore();
        webSearchEnabled = false;
        attachments.close();
        fileTurns.clear();
        attachmentPreviews.close();
        merchantMedia.close();
        cancelChat();
        failedQuestion = null;
        hide();
        historySaveWanted = true;
        // flushConversation needs historySaveWanted, which is set just above.
        if (historyLoaded) flushConversation();
        else {
            // History not loaded yet: merge the in-memory turns into the stored records.
            JSONArray saved = new JSONArray();
            for (ChatTurn turn : chatTurns) saved.put(json("question", turn.question, "reply", turn.reply));
            conversationStore.saveMerged(conversationRecords(), saved, turnScope, ordinaryRequests == 0, null);
        }
        closeConversationStore();
        chatClient = null;
        if (accountPortalClient != null) {
            accountPortalClient.close();
            accountPortalClient = null;
        }
    }

    /**
     * While a sheet is open its fixed language wins. Otherwise the host's current language is
     * used.
     */
    private boolean russian() {
        return "ru".equals(sheetLanguage == null ? actions.language() : sheetLanguage);
    }

    private String t(String chinese, String russian) {
        return russian() ? russian : chinese;
    }

    private String lang() {
        return russian() ? "ru" : "zh";
    }

    private int dp(float value) {
        return PreviewDialogStyle.dp(host, value);
    }

    private void openSheet(boolean freshChat, String welcomeName) {
        openSheet(freshChat, welcomeName, null);
    }

    /**
     * Refuses while an update is required, after close, while the activity is finishing, or while
     * a sheet, coach or tutorial library is already up. withWelcome asks for a greeting, and a
     * null language follows the host. Builds the header, balance panel, transcript, status row and
     * composer, then places the account portal in the same region as the chat.
     */
    private void openSheet(boolean withWelcome, String requestedName, String language) {
        if (actions.requiredUpdateBlocked()) return;
        if (closed || host.isFinishing() || dialog != null || coach != null || tutorialLibrary != null) return;
        startConversationRestore();
        attachments.setHostActive(true);
        if (withWelcome) welcomeName = requestedName;
        sheetLanguage = language;
        markShowing(true);
        final LinearLayout content = column();
        content.setPadding(dp(20), dp(10), dp(20), dp(20));
        dialog = PreviewDialogStyle.createTall(host, content);
        // Captured so that listeners created here can tell whether dialog still refers to this
        // sheet after a rebuild or dismissal.
        final Dialog dlg = dialog;
        final LinearLayout accountControls = column();
        final LinearLayout chatControls = column();
        final ScrollView accountScroll = new ScrollView(host);
        accountControlsScroll = accountScroll;
        // Reset for each sheet. The keyboard callback updates it, and
        // updateAccountControlsVisibility hides the balance area while it is true.
        accountKeyboardVisible = false;
        accountScroll.setTag("assistant-account-controls");
        accountScroll.setFillViewport(false);
        accountScroll.setNestedScrollingEnabled(true);
        accountScroll.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        accountScroll.addView(accountControls, new FrameLayout.LayoutParams(-1, -2));
        content.addView(accountScroll, new LinearLayout.LayoutParams(-1, -2));
        // The account portal shares this region with the chat; the header
        // above it stays in place for every account section.
        contentRegions = new FrameLayout(host);
        chatRegion = chatControls;
        contentRegions.addView(chatControls, new FrameLayout.LayoutParams(-1, -1));
        content.addView(contentRegions, new LinearLayout.LayoutParams(-1, 0, 1f));

        final LinearLayout brand = new LinearLayout(host);
        brand.setGravity(Gravity.TOP | Gravity.END);
        portrait = newPortrait();
        // Tapping the avatar opens the profile page. A long press opens the route and test menu.
        portrait.setOnClickListener(v -> showAccountSection("profile"));
        portrait.setFocusable(true);
        portrait.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        portrait.setContentDescription(t("用户资料", "Профиль пользователя"));
        portrait.setOnLongClickListener(v -> {
            showTestMenu();
            return true;
        });
        speechButton = new ImageButton(host);
        speechButton.setOnClickListener(v -> toggleAutomaticSpeech());
        speechButton.setMinimumWidth(0);
        speechButton.setMinimumHeight(0);
        speechButton.setPadding(dp(6), dp(6), dp(6), dp(6));
        speechButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        speechButton.setStateListAnimator(null);
        speechButton.setBackground(PreviewDialogStyle.round(host, 0xFFF5F5F5, 21));
        refreshSpeechToggle();
        final int avatarSize = dp(58);
        brand.addView(portrait, new LinearLayout.LayoutParams(avatarSize, avatarSize));

        // The text block spans the avatar's visible height.
        final int avatarVisibleTop = AvatarCircle.contentTop(avatarSize);
        final int avatarVisibleHeight = AvatarCircle.contentBottom(avatarSize) - avatarVisibleTop;
        final int verticalPadding = dp(3);
        // The greeting gets the avatar's visible height minus the 3 dp gap and the 24 dp
        // AccountActionRow, so greeting, gap and row together span the visible avatar. It never
        // drops below 1 px.
        final int greetingLineHeight = Math.max(1, avatarVisibleHeight - verticalPadding - dp(24));
        final LinearLayout greetingBlock = column();
        greetingBlock.setPadding(dp(11), 0, 0, 0);
        // An explicit welcome name wins, otherwise the host's current name is used. A blank name
        // gives the plain greeting.
        final String rawName = requestedName.isEmpty() ? actions.name() : requestedName;
        final String name = (rawName == null ? "" : rawName).trim();
        final String greeting = name.isEmpty()
                ? t("你好", "Здравствуйте")
                : t("你好，" + name, "Здравствуйте, " + name);
        greetingText = text(greeting, 14, 0xFF171717, true);
        greetingText.setIncludeFontPadding(false);
        greetingText.setLineSpacing(0f, 1f);
        greetingText.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        greetingText.setMaxLines(1);
        greetingText.setEllipsize(TextUtils.TruncateAt.END);
        // Shrink the glyphs when the font's ascent-to-descent box is taller
        // than the line reserved for the greeting.
        final Paint.FontMetrics greetingMetrics = greetingText.getPaint().getFontMetrics();
        final float greetingMetricHeight = greetingMetrics.descent - greetingMetrics.ascent;
        // Example: a 40 px ascent-to-descent box on a 30 px line scales the text size by 30/40 =
        // 0.75.
        if (greetingMetricHeight > greetingLineHeight) {
            greetingText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    greetingText.getTextSize() * greetingLineHeight / greetingMetricHeight);
        }
        final LinearLayout.LayoutParams greetingLayout =
                new LinearLayout.LayoutParams(-1, greetingLineHeight);
        greetingLayout.bottomMargin = verticalPadding;
        greetingBlock.addView(greetingText, greetingLayout);
        // Recharge and invite share the row under the greeting.
        rechargeButton = button(t("充值额度", "Пополнить"), true,
                () -> showAccountSection("recharge"));
        // Recharge and invite shrink to 11 sp single lines so both fit the 24 dp row, with a
        // middle ellipsis when the text is too long.
        prepareAccountAction(rechargeButton);
        setButtonIcon(rechargeButton, R.drawable.ui_icon_recharge_coins, 13, true);
        inviteButton = button(t("邀请好友", "Позвать"), false, this::showInviteSection);
        inviteButton.setContentDescription(t("邀请好友", "Пригласить друзей"));
        prepareAccountAction(inviteButton);
        setButtonIcon(inviteButton, R.drawable.ui_icon_invite, 13, false);
        // Splits its width evenly between recharge and invite.
        AccountActionRow accountActionRow = new AccountActionRow();
        accountActionRow.addView(rechargeButton);
        accountActionRow.addView(inviteButton);
        greetingBlock.addView(accountActionRow,
                new LinearLayout.LayoutParams(-1, -2));
        final LinearLayout.LayoutParams greetingPlacement =
                new LinearLayout.LayoutParams(0, avatarVisibleHeight, 1f);
        greetingPlacement.topMargin = avatarVisibleTop;
        brand.addView(greetingBlock, greetingPlacement);

        // The close button does nothing while an update is required, so the dialog stays up.
        final Button close = PreviewDialogStyle.closeButton(host, () -> {
            if (!actions.requiredUpdateBlocked()) dlg.dismiss();
        });
        close.setContentDescription(t("关闭", "Закрыть"));
        final LinearLayout.LayoutParams closeLayout = new LinearLayout.LayoutParams(dp(44), dp(44));
        closeLayout.setMarginStart(dp(4));
        brand.addView(close, closeLayout);
        // Inserted at index 0, above the balance scroll added earlier.
        content.addView(brand, 0, new LinearLayout.LayoutParams(-1, -2));
        addUsageBalance(accountControls);
        // Quick actions and the speech toggle share one row.
        final LinearLayout quickActions = new LinearLayout(host);
        // The tutorial opens the chapter library. Quick start from there runs the coach overlay.
        final Button tutorial = button(t("新手教学", "Обучение"), true, this::startCoach);
        setButtonIcon(tutorial, R.drawable.ui_icon_tutorial_bear, 16, true);
        // The promotion question is answered locally, without a chat request.
        final Button promotion = button(t("买俄货？", "В Маньчжурии?"), false, this::showPromotion);
        promotion.setTag("assistant-promotion");
        addQuickAction(quickActions, tutorial, false);
        addQuickAction(quickActions, promotion, true);
        if (russian()) promotion.setTextSize(11);
        speechButton.setPadding(dp(10), dp(10), dp(10), dp(10));
        final LinearLayout.LayoutParams speechLayout = new LinearLayout.LayoutParams(dp(40), dp(40));
        speechLayout.setMarginStart(dp(7));
        speechLayout.gravity = Gravity.CENTER_VERTICAL;
        quickActions.addView(speechButton, speechLayout);
        add(accountControls, quickActions, 8);
        // Only the welcome flow offers closing the sheet so the user can try things alone.
        if (withWelcome) {
            add(accountControls, button(t("先自己试试", "Попробовать самостоятельно"), false, this::hide), 7);
        }
        transcript = column();
        transcriptScroll = new TranscriptScroll(host);
        transcriptScroll.setNestedScrollingEnabled(true);
        transcriptScroll.setFillViewport(false);
        transcriptScroll.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        // A downward pull of 44 dp at the top of the transcript loads earlier messages.
        transcriptScroll.setEarlierAction(dp(44), this::loadEarlierMessages);
        // Scrolling and relayout both schedule a check of which announcements have been read.
        transcriptScroll.setOnScrollChangeListener(
                (view, left, top, oldLeft, oldTop) -> scheduleAnnouncementRead());
        transcript.addOnLayoutChangeListener((view, left, top, right, bottom,
                oldLeft, oldTop, oldRight, oldBottom) -> scheduleAnnouncementRead());
        transcriptScroll.addView(transcript, new FrameLayout.LayoutParams(-1, -2));
        final LinearLayout.LayoutParams historyLayout = new LinearLayout.LayoutParams(-1, 0, 1f);
        historyLayout.topMargin = dp(8);
        chatControls.addView(transcriptScroll, historyLayout);
        // Runs after transcript exists, so the stored history and announcements appear at once.
        renderLatestMessages();
        final LinearLayout status = new LinearLayout(host);
        status.setGravity(Gravity.CENTER_VERTICAL);
        chatStatus = text("", 12, 0xFF626262, false);
        status.addView(chatStatus, new LinearLayout.LayoutParams(0, -2, 1f));
        chatStatus.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        chatStatus.setVisibility(View.GONE);
        // Text-size accessibility setting can expand the status line while the
        // adjacent retry button keeps its fixed size. Bound the line count so
        // neither the retry action nor the bottom composer can be clipped.
        chatStatus.setMaxLines(2);
        chatStatus.setEllipsize(TextUtils.TruncateAt.END);
        // Retry needs paid access, a failed question, no request pending and a chat client.
        retryButton = secondary(t("重试", "Повторить"), () -> {
            if (!actions.allowPaidAction()) return;
            if (failedQuestion != null && pendingQuestion == null && chatClient != null) {
                requestChat(failedQuestion, failedWebSearch);
            }
        });
        retryButton.setVisibility(View.GONE);
        retryButton.setMinimumWidth(dp(76));
        retryButton.setPadding(dp(10), 0, dp(10), 0);
        final LinearLayout.LayoutParams retryLayout = new LinearLayout.LayoutParams(-2, dp(48));
        retryLayout.setMarginStart(dp(8));
        status.addView(retryButton, retryLayout);
        add(chatControls, status, 3);

        // Counter shown only for drafts over MAX_INPUT_CHARS.
        questionCount = text("", 11, 0xFF171717, false);
        questionCount.setGravity(Gravity.END);
        questionCount.setVisibility(View.GONE);
        add(chatControls, questionCount, 0);

        final LinearLayout composer = column();
        composer.setPadding(dp(10), dp(8), dp(10), dp(6));
        composer.setBackground(PreviewDialogStyle.round(host, 0xFFF5F5F5, 16));
        input = new EditText(host);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        input.setSingleLine(false);
        // Start with three lines; the layout pass below may reduce it on a
        // short sheet.
        input.setMinLines(3);
        // fitSheet lowers the range to one to three lines when the sheet is shorter than 340 dp.
        input.setMaxLines(5);
        input.setHorizontallyScrolling(false);
        input.setGravity(Gravity.TOP | Gravity.START);
        input.setMinWidth(0);
        input.setMinimumWidth(0);
        input.setHint(t("问我一个问题", "Задайте вопрос"));
        input.setTextColor(0xFF171717);
        input.setTextSize(15);
        input.setTypeface(PreviewDialogStyle.regular());
        // Full-screen extract editing is disabled, so the sheet stays visible above the keyboard.
        input.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NONE);
        input.setPadding(0, dp(4), 0, dp(4));
        // Typing is capped at MAX_INPUT_CHARS (280). setQuestionDraft widens the cap to 4096 for
        // drafts that are already longer.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_INPUT_CHARS)});
        input.setBackgroundColor(Color.TRANSPARENT);
        // The composer container owns the subtle border; a nested EditText
        // drawable would paint a second visibly inset rectangle.
        composer.addView(input, new LinearLayout.LayoutParams(-1, -2));
        final LinearLayout controls = new LinearLayout(host);
        controls.setGravity(Gravity.CENTER_VERTICAL);
        webButton = composerPill(R.drawable.ui_icon_web_search,
                t("深度", "Глубоко"), () -> {
            webSearchEnabled = !webSearchEnabled;
            refreshWebButton();
        });
        controls.addView(webButton, new LinearLayout.LayoutParams(0, dp(40), 1f));
        voiceButton = composerPill(R.drawable.ui_icon_hold,
                t("语音", "Голос"), this::toggleVoiceInput);
        final LinearLayout.LayoutParams voiceLayout =
                new LinearLayout.LayoutParams(0, dp(40), 1f);
        voiceLayout.leftMargin = dp(6);
        controls.addView(voiceButton, voiceLayout);
        // Leave a gap between the two text actions and the circular add button.
        final View attachDivider = new View(host);
        controls.addView(attachDivider, new LinearLayout.LayoutParams(dp(8), 1));
        // The plus opens one attachment picker; the typed text, or a recent
        // question that asks for a file, goes along with the upload.
        attachButton = composerIcon(R.drawable.ui_icon_add_attachment, () -> {
            // Typed text takes priority. Otherwise the last question is reused only when
            // AssistantAttachmentIntent judges that it asks for a file. In any other case no
            // question goes with the upload.
            final String typed = input == null ? "" : input.getText().toString().trim();
            uploadQuestion = !typed.isEmpty() ? typed
                    : AssistantAttachmentIntent.routesToFile(lastOrdinaryQuestion, false)
                            ? lastOrdinaryQuestion : "";
            attachments.choose(lang());
        });
        attachButton.setContentDescription(t("添加图片或文件", "Добавить изображение или файл"));
        final LinearLayout.LayoutParams attachLayout = new LinearLayout.LayoutParams(dp(40), dp(40));
        controls.addView(attachButton, attachLayout);
        // The add control is icon-only and occupies exactly 40 dp.
        attachButton.setBackground(PreviewDialogStyle.round(host, 0xFFE9E9E9, 20));
        // The empty label keeps the circular button icon-only. refreshSendButton supplies the
        // icon.
        sendButton = button("", false, this::sendInput);
        sendButton.setContentDescription(t("发送", "Отправить"));
        sendButton.setMinWidth(0);
        sendButton.setMinimumWidth(0);
        sendButton.setMinHeight(0);
        sendButton.setMinimumHeight(0);
        sendButton.setStateListAnimator(null);
        sendButton.setBackground(PreviewDialogStyle.round(host, 0xFFE9E9E9, 20));
        // Keep the circular send button identical to the circular attach
        // button and icon-only instead of rendering a truncated "发".
        sendIconReady = false;
        // Same 40 dp square as the attach button.
        final LinearLayout.LayoutParams sendLayout = new LinearLayout.LayoutParams(dp(40), dp(40));
        sendLayout.leftMargin = dp(6);
        controls.addView(sendButton, sendLayout);
        composer.addView(controls, new LinearLayout.LayoutParams(-1, dp(40)));
        refreshWebButton();
        refreshVoiceButton();
        // Every edit re-evaluates the send and voice buttons and the length counter.
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence value, int start, int before, int count) { AppAssistant.this.refreshComposer(); }
            @Override public void afterTextChanged(Editable value) { }
        });
        // The send action from the keyboard behaves like the send button.
        input.setOnEditorActionListener((view, action, event) -> {
            if (action != EditorInfo.IME_ACTION_SEND) return false;
            sendInput();
            return true;
        });
        add(chatControls, composer, 7);
        // Host for the account portal. Its sign-out and deletion callbacks lead back here to stop
        // work and close the sheet.
        accountPortalUi = new AccountPortalUi(host, new AccountPortalUi.Host() {
            @Override public boolean russian() { return AppAssistant.this.russian(); }
            @Override public boolean allowNewAction() { return !AppAssistant.this.actions.requiredUpdateBlocked(); }
            @Override public String currentName() { return AppAssistant.this.actions.name(); }
            @Override public void returnToChat() { AppAssistant.this.showChatSection(); }
            @Override public void linkYandex(boolean bind) { AppAssistant.this.actions.linkYandex(bind); }
            @Override public void linkWechat() { AppAssistant.this.actions.linkWechat(); }
            @Override public void linkSms(boolean bind) { AppAssistant.this.actions.linkSms(bind); }
            @Override public void accountChanged(JSONObject account) {
                // A malformed account object leaves the panel unchanged. A refresh is requested
                // anyway.
                try {
                    AppAssistant.this.setAccountUsage(AccountUsageClient.parse(account));
                } catch (Exception ignored) {
                }
                AppAssistant.this.actions.requestAccountRefresh();
            }
            @Override public void profileChanged(String nickname) {
                AppAssistant.this.welcomeName = nickname;
                if (AppAssistant.this.greetingText != null) {
                    AppAssistant.this.greetingText.setText(AppAssistant.this.t("你好，" + nickname, "Здравствуйте, " + nickname));
                }
                AppAssistant.this.actions.profileChanged(nickname);
            }
            // The sign-out path wipes local history only when the account was deactivated.
            @Override public void signedOut(boolean deactivatedAccount) {
                AppAssistant.this.finishAccountExit(deactivatedAccount);
            }
            @Override public void deletionScheduled(String scheduledAt) {
                AppAssistant.this.attachments.stop();
                AppAssistant.this.stopVoice();
                AppAssistant.this.cancelChat();
                AppAssistant.this.hide();
                AppAssistant.this.actions.accountDeletionScheduled(scheduledAt);
            }
        });
        // The portal is added to the same FrameLayout as the chat and starts hidden.
        accountPortalUi.setClient(accountPortalClient);
        contentRegions.addView(accountPortalUi.view(),
                new FrameLayout.LayoutParams(-1, -1));
        accountPortalUi.view().setVisibility(View.GONE);
        accountSection = "chat";
        // Fits the composer and the account controls to the sheet's current size.
        final Runnable fitSheet = () -> {
            // Runs after every global layout and returns early when the sheet was replaced or not
            // yet measured. Each setter below compares with the current value first, so a pass
            // with nothing to change triggers no further layout.
            if (dialog != dlg || !dlg.isShowing() || content.getHeight() <= 0) return;
            final int availableHeight = content.getHeight() - content.getPaddingTop()
                    - content.getPaddingBottom();
            // A short sheet gets a smaller composer.
            final boolean heightCompact = availableHeight < dp(340);
            // Under 340 dp of height the input uses one to three lines; otherwise three to five.
            final int targetMinLines = heightCompact ? 1 : 3;
            final int targetMaxLines = heightCompact ? 3 : 5;
            if (input.getMinLines() != targetMinLines) input.setMinLines(targetMinLines);
            if (input.getMaxLines() != targetMaxLines) input.setMaxLines(targetMaxLines);
            // Usable composer width, never below 120 dp.
            final int availableWidth = Math.max(dp(120), content.getWidth()
                    - content.getPaddingLeft() - content.getPaddingRight()
                    - composer.getPaddingLeft() - composer.getPaddingRight());
            // On a narrow composer the pills and gaps shrink rather than clip.
            final boolean compactComposer = availableWidth < dp(220);
            // Under 220 dp of composer width the pills use the compact sizes set by
            // fitComposerPill.
            fitComposerPill(webButton, compactComposer);
            fitComposerPill(voiceButton, compactComposer);
            final LinearLayout.LayoutParams voiceParams =
                    (LinearLayout.LayoutParams) voiceButton.getLayoutParams();
            if (voiceParams.leftMargin != dp(compactComposer ? 4 : 6)) {
                voiceParams.leftMargin = dp(compactComposer ? 4 : 6);
                voiceButton.setLayoutParams(voiceParams);
            }
            final ViewGroup.LayoutParams dividerParams = attachDivider.getLayoutParams();
            if (dividerParams.width != dp(compactComposer ? 4 : 8)) {
                dividerParams.width = dp(compactComposer ? 4 : 8);
                attachDivider.setLayoutParams(dividerParams);
            }
            // Attach and send stay 40 dp squares, and resizeComposerControl also centres their
            // glyphs.
            resizeComposerControl(attachButton, dp(40), dp(40));
            resizeComposerControl(sendButton, dp(40), dp(40));
            // Height held back for the transcript: 64 dp on sheets under 300 dp, 96 dp otherwise.
            final int reservedHeight = dp(availableHeight < dp(300) ? 64 : 96);
            final boolean accountMode = !"chat".equals(accountSection);
            // In an account section the chat column is hidden, so it takes no height.
            final int chatFixedHeight = accountMode ? 0
                    : occupiedHeight(composer) + occupiedHeight(status)
                    + occupiedHeight(questionCount) + verticalMargins(transcriptScroll);
            // Example: 1000 px available, a 200 px brand row, 500 px of chat parts and 288 px
            // reserved leave a 12 px limit for the balance area.
            final int accountControlLimit = Math.max(0, availableHeight
                    - occupiedHeight(brand) - chatFixedHeight - reservedHeight);
            // Controls that fit keep wrap_content. Taller ones get the limit and scroll inside
            // accountScroll.
            final int requested = accountControls.getMeasuredHeight() <= accountControlLimit
                    ? ViewGroup.LayoutParams.WRAP_CONTENT : accountControlLimit;
            final ViewGroup.LayoutParams accountLayout = accountScroll.getLayoutParams();
            if (accountLayout.height != requested) {
                accountLayout.height = requested;
                accountScroll.setLayoutParams(accountLayout);
            }
        };
        content.getViewTreeObserver().addOnGlobalLayoutListener(fitSheet::run);
        // detachDialog sets dialog to null before dismissing, so this cleanup runs only when the
        // dialog is dismissed on its own: back, an outside tap or the close button.
        dialog.setOnDismissListener(unused -> {
            if (dialog != dlg) return;
            attachments.stop();
            dialog = null;
            clearChatViews();
            stopVoice();
            sheetLanguage = null;
            markShowing(false);
        });
        PreviewDialogStyle.showTall(dialog);
        // Announcements are told that the chat is on screen.
        if (announcements != null) announcements.setChatVisible(true);
        // While the keyboard is open, the avatar, greeting and balance area hide, and the sheet is
        // refitted.
        PreviewDialogStyle.tallBody(dialog, content, keyboardVisible -> {
            if (dialog != dlg) return;
            // The avatar and greeting give way while the keyboard is open.
            portrait.setVisibility(keyboardVisible ? View.GONE : View.VISIBLE);
            greetingBlock.setVisibility(keyboardVisible ? View.GONE : View.VISIBLE);
            accountKeyboardVisible = keyboardVisible;
            updateAccountControlsVisibility();
            content.post(fitSheet);
        });
        // Posted so the first fit runs after the views have a size.
        content.post(fitSheet);
        scrollToLatest();
        startConversationRestore();
        refreshChatState();
        // Before history loads, a requested welcome is deferred to restoreConversation and a
        // restoring notice shows. After loading, a welcome is requested now, or the plain greeting
        // is shown for an empty history unless a rebuild or a cloud restore is under way.
        if (!historyLoaded) {
            // The welcome waits until the history has loaded.
            welcomeAfterLoad = welcomeAfterLoad || withWelcome;
            status(t("正在恢复聊天…", "Восстанавливаем переписку…"));
        } else if (withWelcome) {
            requestWelcome(requestedName);
        } else if (!rebuildingSheet && history.isEmpty() && !conversationRestorePending) {
            answer(t("你好，我是万俄大翻译。想聊什么？", "Привет! Я — 万俄大翻译. О чём поговорим?"), null);
        }
    }
    /**
     * Hard limit for sent questions, in UTF-16 units. The input filter and restoreRememberedTurns
     * also use it.
     */
    private static final int MAX_INPUT_CHARS = 280;

    /**
     * Returns zero for layout params without margins.
     */
    private static int verticalMargins(View child) {
        ViewGroup.LayoutParams params = child.getLayoutParams();
        if (!(params instanceof ViewGroup.MarginLayoutParams)) return 0;
        ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
        return margins.topMargin + margins.bottomMargin;
    }

    /**
     * Gone views take no height. Visible and invisible views count their measured height plus
     * margins.
     */
    private static int occupiedHeight(View view) {
        return view.getVisibility() == View.GONE
                ? 0
                : view.getMeasuredHeight() + verticalMargins(view);
    }

    private void addCompact(LinearLayout row, Button button) {
        button.setTextSize(13);
        button.setPadding(dp(9), 0, dp(9), 0);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                dp(48));
        params.leftMargin = dp(5);
        row.addView(button, params);
    }

    /**
     * Builds a button without text that has a 20 dp start drawable tinted dark. composerPill and
     * tintComposerIcon change it later.
     */
    private Button composerIcon(int drawableRes, Runnable action) {
        Button button = button("", false, action);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setPadding(dp(10), dp(10), dp(10), dp(10));
        button.setStateListAnimator(null);
        // mutate keeps the tint from spreading to other users of the same drawable resource.
        Drawable drawable = host.getDrawable(drawableRes).mutate();
        drawable.setTint(0xFF171717);
        drawable.setBounds(0, 0, dp(20), dp(20));
        button.setCompoundDrawablesRelative(drawable, null, null, null);
        return button;
    }

    /**
     * A pill is composerIcon plus a 13 sp one-line label, ellipsised at the end, with 4 dp between
     * icon and text.
     */
    private Button composerPill(int drawableRes, String text, Runnable action) {
        Button button = composerIcon(drawableRes, action);
        button.setText(text);
        button.setTextSize(13);
        button.setSingleLine(true);
        button.setMaxLines(1);
        button.setEllipsize(TextUtils.TruncateAt.END);
        button.setCompoundDrawablePadding(dp(4));
        button.setPadding(dp(7), 0, dp(7), 0);
        return button;
    }

    // Apply each derived value only when it actually changes, so repeated layout
    // passes do not trigger needless relayouts.
    private void fitComposerPill(Button button, boolean compact) {
        // Compact sizes are 10 sp text, a 14 dp icon, a 2 dp gap and 1 dp side padding. Normal
        // sizes are 13 sp, 20 dp, 4 dp and 7 dp.
        int textSp = compact ? 10 : 13;
        // getTextSize returns pixels, so the wanted size is converted. At a scaled density of 3,
        // 13 sp is 39 px.
        float wantedTextSize = textSp * host.getResources().getDisplayMetrics().scaledDensity;
        if (Math.abs(button.getTextSize() - wantedTextSize) > 0.1f) {
            button.setTextSize(textSp);
        }
        int wantedIconSize = dp(compact ? 14 : 20);
        Drawable[] startDrawables = button.getCompoundDrawablesRelative();
        Drawable startDrawable = startDrawables[0];
        if (startDrawable != null && startDrawable.getBounds().width() != wantedIconSize) {
            startDrawable.setBounds(0, 0, wantedIconSize, wantedIconSize);
        }
        int wantedDrawablePadding = dp(compact ? 2 : 4);
        if (button.getCompoundDrawablePadding() != wantedDrawablePadding) {
            button.setCompoundDrawablePadding(wantedDrawablePadding);
        }
        int wantedHorizontalPadding = dp(compact ? 1 : 7);
        if (button.getPaddingLeft() != wantedHorizontalPadding
                || button.getPaddingTop() != 0
                || button.getPaddingRight() != wantedHorizontalPadding
                || button.getPaddingBottom() != 0) {
            button.setPadding(wantedHorizontalPadding, 0, wantedHorizontalPadding, 0);
        }
    }

    // Sizes the control in pixels and centers its glyph through padding.
    private void resizeComposerControl(Button button, int width, int height) {
        // Layout params are replaced only when the size differs.
        ViewGroup.LayoutParams existingParams = button.getLayoutParams();
        if (existingParams.width != width || existingParams.height != height) {
            existingParams.width = width;
            existingParams.height = height;
            button.setLayoutParams(existingParams);
        }
        // The send icon is 24 dp and other icons are 20 dp. Example: a 40 dp square leaves (40 −
        // 24) / 2 = 8 dp of padding on each side for send and 10 dp for attach.
        int glyphSizePx = dp(button == sendButton ? 24 : 20);
        int requiredInsetPx = Math.max(0, (width - glyphSizePx) / 2);
        int requiredVerticalPx = Math.max(0, (height - glyphSizePx) / 2);
        if (button.getPaddingLeft() != requiredInsetPx
                || button.getPaddingTop() != requiredVerticalPx
                || button.getPaddingRight() != requiredInsetPx
                || button.getPaddingBottom() != requiredVerticalPx) {
            button.setPadding(requiredInsetPx, requiredVerticalPx, requiredInsetPx, requiredVerticalPx);
        }
    }

    /**
     * Active buttons are dark with white text and icon. Inactive ones are light grey with a grey
     * icon.
     */
    private void tintComposerIcon(Button button, boolean active) {
        if (button == null) return;
        button.setBackground(PreviewDialogStyle.round(host, active ? 0xFF171717 : 0xFFE9E9E9, 20));
        button.setTextColor(active ? 0xFFFFFFFF : 0xFF171717);
        Drawable drawable = button.getCompoundDrawablesRelative()[0];
        if (drawable != null) drawable.setTint(active ? 0xFFFFFFFF : 0xFF626262);
    }

    /**
     * The colour follows webSearchEnabled, and the content description says whether deep mode is
     * on.
     */
    private void refreshWebButton() {
        tintComposerIcon(webButton, webSearchEnabled);
        if (webButton != null) {
            webButton.setContentDescription(webSearchEnabled
                    ? t("深度已开启，将深入思考并联网核对，点击关闭",
                    "Глубокий режим включён: анализ и поиск. Нажмите, чтобы выключить")
                    : t("深度已关闭，点击开启",
                    "Глубокий режим выключен. Нажмите, чтобы включить"));
        }
    }

    /**
     * Dark while recording or finishing. The label reads "stop" only while holding.
     */
    private void refreshVoiceButton() {
        tintComposerIcon(voiceButton, voiceHolding || voiceFinishing);
        if (voiceButton != null) voiceButton.setContentDescription(voiceFinishing
                ? t("正在完成转写", "Завершаем распознавание")
                : voiceHolding
                ? t("停止录音并填入草稿", "Закончить запись и заполнить черновик")
                : t("语音输入，点击开始，再次点击结束", "Голосовой ввод: нажмите для начала и ещё раз для завершения"));
        if (voiceButton != null) voiceButton.setText(voiceHolding
                ? t("结束", "Стоп")
                : t("语音", "Голос"));
    }

    private void refreshSendButton(boolean enabled) {
        if (sendButton == null) return;
        sendButton.setEnabled(enabled);
        // Fetches a fresh drawable only on the first call after the sheet is built, or when the
        // enabled state flips.
        if (!sendIconReady || sendIconEnabled != enabled) {
            Drawable icon = host.getDrawable(enabled
                    ? R.drawable.ui_icon_send_active
                    : R.drawable.ui_icon_send_inactive).mutate();
            icon.clearColorFilter();
            icon.setBounds(0, 0, dp(24), dp(24));
            sendButton.setCompoundDrawablesRelative(icon, null, null, null);
            sendIconReady = true;
            sendIconEnabled = enabled;
        }
    }

    /**
     * Opens the sheet first if needed, because showTestMenu requires an open sheet.
     */
    void openTestMenu() {
        if (closed || actions.requiredUpdateBlocked()) return;
        if (dialog == null) open();
        showTestMenu();
    }

    /**
     * Stops voice and replaces any open menu. The dismiss listener clears testMenu only if it
     * still refers to this menu.
     */
    private void showTestMenu() {
        if (actions.requiredUpdateBlocked() || dialog == null || closed) return;
        stopVoice();
        if (testMenu != null) testMenu.dismiss();
        LinearLayout root = column();
        root.setPadding(dp(20), dp(12), dp(20), dp(20));
        Dialog menu = PreviewDialogStyle.create(host, root);
        testMenu = menu;
        menu.setOnDismissListener(finished -> {
            if (testMenu == menu) testMenu = null;
        });
        root.addView(PreviewDialogStyle.header(host,
                t("翻译线路", "Маршрут перевода"),
                menu::dismiss));
        // Routes 10 and 11 are passed to the host unchanged. The current one is drawn as the
        // primary button.
        int selectedVoiceRoute = actions.voiceTrialRoute();
        add(root, button(t("默认 · 千问增强", "Основной · Qwen"),
                        selectedVoiceRoute == 10, () -> {
                    menu.dismiss();
                    actions.selectVoiceTrialRoute(10);
                }), 8);
        add(root, button(t("按住 / 连续提速 · 测试", "Ускорение обоих голосовых режимов · тест"),
                        selectedVoiceRoute == 11, () -> {
                    menu.dismiss();
                    actions.selectVoiceTrialRoute(11);
                }), 8);
        add(root, button(t("测试注册流程", "Проверить регистрацию"),
                        false, () -> {
                    menu.dismiss();
                    hide();
                    actions.previewRegistration();
                }), 8);
        // The timing text and the copy button appear only when the host has data.
        String timingReport = actions.voiceTrialTimings();
        if (!timingReport.isEmpty()) {
            add(root, text(timingReport, 12, 0xFF626262, false), 8);
        }
        String timingExport = actions.voiceTrialTimingExport();
        if (!timingExport.isEmpty()) {
            add(root, button(t("复制本轮测速数据", "Копировать замеры"),
                    false, () -> copyChatText(timingExport)), 8);
        }
        PreviewDialogStyle.show(menu);
    }

    /**
     * Refuses while an update is required, while a request is pending, while listening, and for
     * blank text.
     */
    private void sendInput() {
        if (actions.requiredUpdateBlocked()) return;
        if (input == null || pendingQuestion != null || listening) return;
        String message = input.getText().toString().trim();
        if (message.isEmpty()) return;
        // The normal filter caps typing at 280, but a draft from setQuestionDraft can be longer.
        // It stays in the box with a hint to shorten it.
        if (message.length() > MAX_INPUT_CHARS) {
            status(longQuestionMessage());
            return;
        }
        // Paid access is checked before the question draft is cleared.
        if (!actions.allowPaidAction()) return;
        // The box is cleared only after paid access is confirmed, so a refusal keeps the draft.
        input.setText("");
        acceptQuestion(message);
    }

    private String longQuestionMessage() {
        return t("内容较长，已完整放入输入框。请缩短后发送。",
                "Текст целиком сохранён в поле ввода. Сократите его и отправьте.");
    }

    /**
     * Replaces the draft, moves the cursor to the end and refreshes the buttons.
     */
    private void setQuestionDraft(String message) {
        if (input == null) return;
        // Drafts over 280 units switch to a 4096 filter so setText does not clip them.
        // refreshComposer restores the 280 filter once the draft is short enough.
        expandedQuestionDraft = message.length() > MAX_INPUT_CHARS;
        // Keep a long draft complete instead of clipping it at the normal filter.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(
                expandedQuestionDraft ? 4096 : MAX_INPUT_CHARS)});
        input.setText(message);
        input.setSelection(input.getText().length());
        refreshComposer();
    }

    /**
     * A tap while holding finishes dictation, and a tap while idle starts it. Taps during
     * finishing do nothing.
     */
    private void toggleVoiceInput() {
        if (voiceHolding) finishVoiceInput();
        else if (!listening) beginVoiceInput();
    }

    /**
     * Refuses without a sheet, while a request is pending, while already listening, for an
     * over-long draft, or without paid access.
     */
    private void beginVoiceInput() {
        if (actions.requiredUpdateBlocked()) {
            resetVoiceTouch();
            return;
        }
        if (dialog == null || pendingQuestion != null || listening) {
            resetVoiceTouch();
            return;
        }
        if (input != null && input.getText().length() > MAX_INPUT_CHARS) {
            status(longQuestionMessage());
            return;
        }
        if (!actions.allowPaidAction()) {
            resetVoiceTouch();
            return;
        }
        // The draft from before dictation is kept, and the final transcript is appended after a
        // newline.
        String draft = input == null ? "" : input.getText().toString();
        // stopVoice bumps voiceGeneration before it is captured, so every callback below belongs
        // to this session only.
        stopVoice();
        final int generation = voiceGeneration;
        voiceHolding = true;
        listening = true;
        voiceAtLimit = false;
        voiceFinishing = false;
        portrait.setState(AssistantAvatarView.State.LISTENING);
        retryButton.setVisibility(View.GONE);
        voiceButton.setEnabled(true);
        refreshComposer();
        status(t("正在听，再点麦克风结束。",
                "Слушаю. Нажмите микрофон ещё раз, когда закончите."));
        // Four callbacks follow: partial text shown as status, the final text, an error, and the
        // time limit, which finishes the session like a second tap.
        voice.listenHold(lang(), partial -> {
            if (generation != voiceGeneration || dialog == null) return;
            if (!listening) return;
            status(partial);
        }, spoken -> {
            if (generation != voiceGeneration || dialog == null) return;
            // The final text is applied only after finishVoiceInput has set voiceFinishing. A
            // result that arrives earlier is ignored.
            if (!voiceFinishing) return;
            voiceAtLimit = false;
            voiceFinishing = false;
            voiceHolding = false;
            listening = false;
            resetVoiceTouch();
            restorePortrait();
            refreshChatState();
            String text = spoken == null ? "" : spoken.trim();
            if (!text.isEmpty()) {
                // Example: draft "Hello" and transcript "how are you" give "Hello\nhow are you".
                // The status warns when the result exceeds 280 units.
                setQuestionDraft(draft.isEmpty() ? text : draft + "\n" + text);
                status(input.getText().length() > MAX_INPUT_CHARS
                        ? longQuestionMessage()
                        : t("已填入草稿，确认后点发送。",
                        "Текст в черновике. Проверьте и нажмите «Отпр.»."));
            } else status(t("没听清，请再说一次。",
                    "Не расслышала. Повторите."));
        }, error -> {
            // Any error resets all voice flags and shows the text from voiceInputIssue.
            if (generation != voiceGeneration || dialog == null) return;
            voiceAtLimit = false;
            voiceFinishing = false;
            voiceHolding = false;
            listening = false;
            resetVoiceTouch();
            restorePortrait();
            refreshChatState();
            status(voiceInputIssue(error));
        }, () -> {
            // The limit callback acts only while the user is still holding.
            if (generation != voiceGeneration || dialog == null || !voiceHolding) return;
            voiceAtLimit = true;
            finishVoiceInput();
        });
    }

    /**
     * Empty errors, and errors that mention holding the button, become a hint to tap the
     * microphone again or type. Other messages are shown as they are.
     */
    private String voiceInputIssue(String error) {
        return error == null || error.isEmpty()
                || error.contains("按住") || error.contains("Удерживайте")
                ? t("没收到语音，请再点麦克风或打字。",
                "Речь не получена. Нажмите микрофон ещё раз или напишите.")
                : error;
    }

    private void finishVoiceInput() {
        // Acts once per session: only while listening and holding, and not already finishing.
        if (!listening || !voiceHolding || voiceFinishing) return;
        voiceHolding = false;
        voiceFinishing = true;
        resetVoiceTouch();
        status(t("正在收齐最后一句…",
                "Завершаю последнюю фразу…"));
        refreshComposer();
        // The completion callback clears voiceFinishing.
        voice.finishListening();
    }

    private void cancelVoiceInput() {
        boolean activeSession = listening;
        stopVoice();
        if (activeSession && dialog != null) {
            status(t("已取消", "Отменено"));
        }
        refreshComposer();
    }

    /**
     * Clears the pressed look and lets parent views intercept touches again.
     */
    private void resetVoiceTouch() {
        if (voiceButton == null) return;
        voiceButton.setPressed(false);
        if (voiceButton.getParent() != null) {
            voiceButton.getParent().requestDisallowInterceptTouchEvent(false);
        }
    }

    /**
     * Route for a sent question. Credential-like and over-long text is refused, then the user
     * message is appended. After that it tries, in order, an attachment follow-up, an attachment
     * instruction, a canned answer and finally the chat service.
     */
    private void acceptQuestion(String message) {
        // Nothing new starts while a request is in flight.
        if (pendingQuestion != null) return;
        stopVoice();
        failedQuestion = null;
        chatFailure = 0;
        refreshChatState();
        // Credential-shaped text is refused locally.
        if (chatClient != null
                && AssistantChatClient.hasCredentialText(message)) {
            status(privateTextMessage());
            return;
        }
        // A second length check: over-long text is put back as a draft instead of being sent.
        String trimmed = message.trim();
        if (trimmed.length() > MAX_INPUT_CHARS) {
            setQuestionDraft(trimmed);
            status(longQuestionMessage());
            return;
        }
        if (input != null) input.setText("");
        // Appended before routing so every path shows the question. appendMessage saves it once
        // history is loaded and emits it.
        appendMessage(true, trimmed);
        // A recent attachment that accepts this text as a follow-up receives it as an attachment
        // conversation.
        if (attachments.allowsFollowUp(recentAttachment, trimmed)) {
            converseAttachment(recentAttachment, trimmed);
            return;
        }
        // True means the attachment UI took over the text.
        if (attachments.handleInstruction(
                trimmed, webSearchEnabled, lang())) {
            return;
        }
        // From here on the question is ordinary, so any attachment conversation is left.
        leaveAttachmentConversation();
        // Local product help is answered before any chat request.
        String reply = productHelp(trimmed, chatClient == null);
        // productHelp's second argument is true when there is no chat client, and that case always
        // yields a local answer. Otherwise a null result sends the question to the service.
        if (reply != null) answer(reply, null);
        else requestChat(trimmed);
    } private void showPromotion() {
        // Shows a fixed merchant answer. It is refused during a payment. Otherwise it clears
        // voice, attachments and pending or failed chat, returns to chat, and records the merchant
        // context for follow-ups.
        if (actions.requiredUpdateBlocked() || closed || dialog == null || chatRegion == null) return;
        if (paymentInFlight()) {
            AppNotice.show(host, t("支付处理中，请稍候", "Платёж обрабатывается. Подождите")); return;
        }
        stopVoice(); attachments.stop(); cancelChat(); leaveAttachmentConversation();
        failedQuestion = null; pendingWebSearch = false; failedWebSearch = false; chatFailure = 0; showChatSection();
        // A Russian sheet sets the cafe context and a Chinese sheet sets the shop context.
        String question = t("买俄货？", "В Маньчжурии?"), reply = promotionReply(russian()); promotionContext = russian() ? "cafe" : "shop";
        // The context is tied to the current account owner and chat scope, and
        // ownsPromotionContext checks both.
        promotionContextOwner = accountRecordOwner; promotionContextScope = chatClient == null ? "" : chatClient.contextScope();
        // A local merchant answer advances the same request state as a model answer and drops remembered turns.
        ordinaryRequests++; lastOrdinaryQuestion = question; rememberedTurns = new JSONArray(); rememberedScope = "";
        // Only authenticated clients keep the exchange as chat context. It is capped at three
        // turns, with the reply cut to 450 units.
        if (chatClient != null && chatClient.isAuthenticated()) {
            if (chatTurns.size() == 3) chatTurns.remove(0);
            chatTurns.add(new ChatTurn(question, truncate(reply, MAX_REPLY_CONTEXT))); turnScope = chatClient.contextScope();
        }
        // Passing true makes answer store the reply and emit it as an assistant record, then add
        // the matching merchant media marker.
        appendMessage(true, question); refreshChatState(); answer(reply, null, true, merchantMarker(russian() ? "cafe" : "storefront"));
    }
    /**
     * Fixed merchant text for the sheet language, shown by showPromotion.
     */
    static String promotionReply(boolean russian) {
        if (!russian) return "买俄货？来万俄！俄国直营，国际连锁，优选1万+俄国好物！\n\n逛万俄优选，买俄国好货，一店全俄扫货！乌拉！\n\n客服电话/微信：13800000000";
        return "В Маньчжурии? Загляните в кофейню «Ура»!\n\nЗдесь вас ждут ароматный кофе, вкусные десерты и выпечка. На втором этаже — уютное пространство для отдыха, общения и деловых встреч.\n\nМы находимся на Третьей улице, в пешеходной зоне «Шуанцзыцзо» (三道街双子座步行街).\n\nПриходите за кофе и хорошим настроением! Если не можете нас найти, напишите, где вы сейчас — помогу сориентироваться.";
    }
    /**
     * Empties context, owner and scope together, so ownsPromotionContext becomes false.
     */
    private void clearPromotionContext() { promotionContextScope = ""; promotionContextOwner = ""; promotionContext = ""; }
    /**
     * True only when a context is set and both the account owner and the chat scope are the ones
     * it was set under.
     */
    private boolean ownsPromotionContext() {
        return !promotionContext.isEmpty() && promotionContextOwner.equals(accountRecordOwner)
                && promotionContextScope.equals(chatClient == null ? "" : chatClient.contextScope());
    }

    /**
     * True for text that contains any merchant keyword (Chinese, Russian or Latin), or that equals
     * a short continuation such as "继续" or "да". Example: "где кафе?" matches through "где", while
     * "да, спасибо" matches neither list.
     */
    static boolean promotionFollowUp(String question) {
        // Lower-cased with the root locale, so Latin and Cyrillic keywords match regardless of
        // case.
        String q = question == null ? "" : question.toLowerCase(Locale.ROOT).trim();
        return contains(q, "万俄", "俄货", "商城", "小程序", "微信", "二维码", "qr", "购物", "店", "买",
                "咖啡", "乌拉", "满洲里", "三道街", "双子座", "导航", "地址", "位置", "路线", "找不到",
                "怎么找", "怎么到", "怎么去", "怎么走", "在哪",
                "哪里", "几点", "营业", "联系方式", "电话", "客服", "甜点", "面包", "菜单", "多少钱",
                "价格", "超能", "冰淇淋", "冰激凌", "甜甜圈", "恰巴塔", "美式", "拿铁", "茶饮", "96",
                "照片", "图片", "门头", "环境", "看看", "десерт", "выпеч", "кофе", "кафе",
                "маньчжур", "магазин", "товар", "куп", "заказ", "достав", "прилож", "wechat", "weixin",
                "адрес", "найт", "найд", "доехать", "дойти", "улиц", "добра", "как пройти",
                "как доехать", "где", "навигац", "карт", "время", "работ", "открыт", "закрыт",
                "сколько", "стоит", "цен", "меню", "сайт", "онлайн", "контакт", "телефон", "фото",
                "интерьер", "морожен", "пончик", "чиабатт", "американо", "латте", "чай", "напит")
                || matches(q, "继续", "详细点", "具体说说", "还有吗", "怎么操作", "是吗", "да",
                "подробнее", "ещё", "еще", "продолжай", "покажи", "покажите");
    }

    /**
     * Fixed fact sheet for the model. The same text serves both "shop" and "cafe", and any other
     * context gets "".
     */
    static String promotionFacts(String context) {
        if (!"shop".equals(context) && !"cafe".equals(context)) return "";
        return "已确认商家资料，仅回答当前商家追问，按界面语言回复；不编价格、库存、营业时间、原料、配送承诺、地图坐标、路程或链接。"
                + "万俄优选：俄国直营、国际连锁、1万+俄国好物，客服/微信13800000000。"
                + "微信小程序准确名“万俄优选商城”：微信搜索→小程序→输入该名，可复制名称搜索。"
                + "未给AppID或实体店详细地址，勿套咖啡馆地址。"
                + "乌拉咖啡馆/кофейня «Ура»在满洲里三道街双子座步行街，提供咖啡、甜点、面包，二楼适合休闲商务。"
                + "地图搜“乌拉咖啡馆 满洲里 三道街双子座步行街”，先问当前地标；无实时定位，不保证某地图商家匹配。"
                + "热销：超能冰淇淋、96°西伯利亚冰咖啡、甜甜圈、恰巴塔、美式、拿铁、茶饮，可按冷热/口味介绍。"
                + "96°可选择是否添加酒，适合拍照打卡，瓶可带走留念；不是饮品浓度或温度，不说默认无酒精，不给未成年推荐含酒版本。"
                + "菜单金额单位为人民币元/юани，不换算卢布；须注明所给规格和团购条件，以店员确认为准。";
    }

    /**
     * Acts only with an owned context. Shop keywords are checked first, so text naming both the
     * mini shop and coffee switches to "shop". Text with neither keeps the current topic.
     */
    private void selectPromotionTopic(String question) {
        if (!ownsPromotionContext()) return;
        String q = question == null ? "" : question.toLowerCase(Locale.ROOT);
        if (contains(q, "万俄", "俄货", "商城", "小程序", "магазин", "wechat", "weixin", "qr")) {
            promotionContext = "shop";
        } else if (contains(q, "乌拉", "咖啡", "甜甜圈", "恰巴塔", "冰淇淋", "冰激凌", "超能", "96", "美式",
                "拿铁", "茶饮", "饮品", "面包", "甜点", "菜单", "кофе", "кафе", "морожен",
                "пончик", "чиабатт", "американо", "латте", "чай", "напит", "выпеч", "меню")) {
            promotionContext = "cafe";
        }
    }

    /**
     * For the cafe, catalog lines are added while the total stays within 1000 code points.
     * Example: 700 code points of facts plus a 250-point line gives 951; a following 60-point line
     * would reach 1012, so the loop stops.
     */
    private String promotionRequestFacts(String question) {
        StringBuilder facts = new StringBuilder(promotionFacts(promotionContext));
        if ("cafe".equals(promotionContext)) {
            // The catalog is asked for at most the space left after the facts and one newline.
            String catalog = AssistantMerchantCatalog.forQuestion(host, question, Math.max(0, 1000 - facts.length() - 1));
            if (catalog != null) {
                for (String line : catalog.split("\\r?\\n")) {
                    if (line.isEmpty()) continue;
                    if (facts.codePointCount(0, facts.length()) + line.codePointCount(0, line.length()) + 1 > 1000) break;
                    facts.append('\n').append(line);
                }
            }
        }
        return facts.toString();
    }

    /**
     * Marker text stored as an assistant message. renderMessage asks merchantMedia to turn it into
     * media.
     */
    private static String merchantMarker(String context) { return "[WAN_MERCHANT_MEDIA_V1:" + context + ']'; }

    /**
     * Returns a media marker for a merchant follow-up, or "". The order is: cafe item photos,
     * which need an explicit request to see; shop-code questions; buying in the shop context; then
     * photo or location questions, which give the cafe or storefront picture.
     */
    private String promotionMediaFor(String input) {
        // Updates the topic first, so the checks below see the context this question selects.
        selectPromotionTopic(input);
        if (!ownsPromotionContext() || !promotionFollowUp(input)) return "";
        String text = input == null ? "" : input.toLowerCase(Locale.ROOT);
        boolean asksImage = contains(text, "照片", "图片", "看看", "看一下", "看一眼", "什么样",
                "фото", "картин", "покажи", "покажите", "выгляд");
        // Cafe item photos are only offered when the user explicitly asks to see something
        if ("cafe".equals(promotionContext) && asksImage) {
            if (contains(text, "特色杯", "杯子", "造型杯", "чашк", "стакан", "кружк")) {
                return merchantMarker("special-cup");
            }
            if (contains(text, "冰淇淋", "冰激凌", "超能", "морожен")) {
                return merchantMarker("icecream");
            }
            if (contains(text, "96", "冰咖啡", "сибир", "айс")) {
                return merchantMarker("ice-coffee");
            }
            if (contains(text, "甜甜圈", "пончик")) {
                return merchantMarker("donuts");
            }
            if (contains(text, "恰巴塔", "чиабатт")) {
                return merchantMarker("ciabatta");
            }
            if (contains(text, "美式", "拿铁", "茶", "饮品",
                    "американо", "латте", "чай", "напит")) {
                return merchantMarker("drinks");
            }
        }
        // App, mini-program or QR questions get the shop code in either context.
        if (contains(text, "商城", "小程序", "微信", "二维码", "прилож", "wechat", "weixin", "qr")) {
            return merchantMarker("shop-code");
        }
        if ("shop".equals(promotionContext)
                && contains(text, "买", "网购", "购买", "куп", "заказ", "онлайн", "сайт")) {
            return merchantMarker("shop-code");
        }
        if (contains(text, "照片", "图片", "门头", "环境", "看看", "找不到", "位置", "在哪", "哪里",
                "怎么走", "怎么去", "地址", "фото", "интерьер", "где", "найт", "добра",
                "адрес", "покажи", "покажите")) {
            return merchantMarker("cafe".equals(promotionContext) ? "cafe" : "storefront");
        }
        return "";
    }

    /**
     * Empty markers add nothing. Others become an assistant message and a sink record, and follow
     * the transcript end only if the user was already there.
     */
    private void appendMerchantMedia(String marker) {
        if (marker == null || marker.isEmpty()) return;
        Message message = new Message(false, marker);
        boolean following = followingLatest();
        appendStoredMessage(message, following);
        emitConversationRecordOnce(message.id, "assistant", marker, lang());
    }

    /**
     * Returns a canned local answer for questions about the app (and, in the chat scene,
     * a few small-talk topics), or null when the question is left to the chat service.
     */
    private String productHelp(String text, boolean chatScene) {
        // Outside the local scene, only questions accepted by AssistantQuestionIntent are
        // considered.
        if (!chatScene && !AssistantQuestionIntent.useLocalHelp(text)) {
            return null;
        }
        String q = text.toLowerCase(Locale.ROOT);
        // In the local scene every question counts as a control question. Otherwise the text must
        // mention app controls or equal a feature name.
        boolean controlQuestion = chatScene || contains(q, "按钮", "app", "界面", "功能", "怎么用",
                "怎么操作", "怎么开", "如何用", "如何开", "在哪看", "在哪里看", "在哪里开",
                "使用教程", "切换语言", "кнопк", "приложен", "как польз", "как включ",
                "как открыть", "как сменить язык", "где посмотреть", "функц")
                || matches(q, "拍照翻译", "连续翻译", "按住说话", "历史记录", "ai总结",
                "邀请交流", "镜像翻译", "切换语言", "непрерывный перевод",
                "перевод по фото", "зеркальный режим", "итоги разговора");
        // Questions about rooms, invites, QR codes or friends get the not-available answer first,
        // before any feature help.
        if (matches(q, "房间", "邀请", "扫码", "好友", "邀请交流", "聊天房间", "翻译房间", "二维码",
                "qr", "чат", "друзья", "приглашение", "комната")
                || contains(q, "添加好友", "加好友", "добавить друга")
                || (controlQuestion && contains(q, "房间", "邀请", "扫码", "好友", "qr",
                "комнат", "приглас", "список друзей"))) {
            return t(
                    "扫码聊天和好友功能暂未开放，可以用面对面翻译交流。",
                    "Чаты по QR-коду и добавление друзей пока недоступны. Используйте перевод лицом к лицу.");
        }
        // Outside the local scene, questions that are not about controls go to the chat service.
        if (!controlQuestion) return null;
        if (contains(q, "拍照", "相机", "фото", "камер")) {
            return t(
                    "点相机拍文字，拍完可切换译文和讲解语言。",
                    "Снимите текст камерой. Затем можно сменить язык перевода и пояснений.");
        }
        if (contains(q, "历史", "记录", "总结", "истори", "итог")) {
            return t(
                    "打开「历史」，进入一段对话，再点顶部的「AI总结」。",
                    "Откройте разговор в истории и нажмите «AI-итоги» вверху.");
        }
        if (contains(q, "房间", "邀请", "扫码", "qr", "комнат", "приглас")) {
            return t(
                    "点「邀请」，让对方扫码，用各自手机说话或打字。",
                    "Нажмите «Пригласить». По QR-коду можно войти и говорить или писать.");
        }
        if (contains(q, "镜像", "横屏", "竖屏", "зеркал", "экран")) {
            return t(
                    "点布局图标切换横屏或镜像，面对面各看一半。",
                    "Кнопка экрана меняет обычный и зеркальный режимы. Каждый читает свою половину.");
        }
        if (contains(q, "怎么用", "开始翻译", "翻译", "收音", "按住", "怎么说",
                "перевод", "автоперевод", "как пользоваться", "говорить")) {
            return t(
                    "轮流聊用「按住说话」，自由聊开「实时翻译」。",
                    "По очереди — удерживайте кнопку. Для беседы без нажатий включите автоперевод.");
        }
        if (contains(q, "换语言", "切换语言", "语言", "язык")) {
            return t(
                    "点主界面顶部、头像旁的语言按钮切换，镜像和新总结会同步。",
                    "Смените язык кнопкой рядом с портретом вверху главного экрана. Он будет основным для экрана и новых итогов.");
        }
        // Small-talk answers and the final fallback exist only for the local scene, so there every
        // question gets some answer.
        if (!chatScene) return null;
        if (contains(q, "吃", "美食", "菜单", "еда", "блюд", "поесть", "вкус")) {
            return t(
                    "点餐可试 пельмени（俄式饺子）或 борщ（红菜汤）。过敏可以说 «У меня аллергия на…»。",
                    "Попробуйте 饺子 — пельмени или 火锅 — хого. Если не едите острое, скажите «不要辣».");
        }
        if (contains(q, "旅游", "旅行", "俄罗斯", "中国", "去哪", "кита", "поезд",
                "путешест", "росси")) {
            return t(
                    "第一次去俄罗斯，可以先看莫斯科或圣彼得堡。问地铁在哪，可以说 «Где метро?»。",
                    "Для знакомства с Китаем подойдут Пекин или Сиань. «地铁站在哪儿？» значит «Где метро?».");
        }
        if (contains(q, "谢谢", "感谢", "спасибо", "благодар")) {
            return t("不客气，随时叫我。", "Пожалуйста. Обращайтесь!");
        }
        if (contains(q, "你好", "你是谁", "早上好", "привет", "здравствуйте", "кто ты")) {
            return t(
                    "我是万俄大翻译，可以帮你翻译、聊聊中俄生活。",
                    "Я — 万俄大翻译. Помогу с переводом и вопросами о Китае и России.");
        }
        return t(
                "可以先看功能引导，或学一句旅行用语。",
                "Могу показать функции или подсказать фразу для поездки.");
    }

    /**
     * Substring test: true if any keyword occurs anywhere in the text.
     */
    private static boolean contains(String q, String... words) {
        for (String word : words) {
            if (q.contains(word)) return true;
        }
        return false;
    }

    /**
     * Whole-text test: true only for an exact match.
     */
    private static boolean matches(String q, String... values) {
        for (String value : values) {
            if (q.equals(value)) return true;
        }
        return false;
    }

    /**
     * Uses the local welcome when there is no client, no name, or the name looks private.
     * Otherwise it asks the service and accepts the reply only if it is at most 350 characters and
     * contains both the user's name and the assistant's name. A 12 s timer falls back to the local
     * text.
     */
    private void requestWelcome(String userName) {
        if (actions.requiredUpdateBlocked()) return;
        stopVoice();
        cancelChat();
        failedQuestion = null;
        chatFailure = 0;
        String code = lang();
        String local = localWelcome(userName, code);
        AssistantChatClient client = chatClient;
        if (client == null || userName.isEmpty() || AssistantChatClient.hasPrivateText(userName)) {
            answer(local, "registration_welcome");
            return;
        }
        // The sheet and language at request time. ownsWelcome compares them, so a reply meant for
        // a closed or rebuilt sheet is dropped.
        Dialog owner = dialog;
        int generation = ++welcomeGeneration;
        welcoming = true;
        refreshChatState();
        // Fall back to the local welcome if the service does not answer in time.
        welcomeTimeout = () -> finishWelcome(generation, owner, code, local);
        // After 12 s the local welcome is shown, and finishWelcome cancels the other path.
        scene.postDelayed(welcomeTimeout, 12_000);
        AssistantChatClient.Handle handle = client.request(code, "welcome",
                new JSONArray().put(chatMessage("user", userName)), new AssistantChatClient.Listener() {
                    @Override
                    public void onReply(String reply) {
                        String value = reply == null || reply.length() > 350
                                || !reply.contains(userName)
                                || !reply.contains("万俄大翻译") ? local : reply;
                        AppAssistant.this.finishWelcome(generation, owner, code, value);
                    }

                    @Override
                    public void onFailure(int status) {
                        AppAssistant.this.finishWelcome(generation, owner, code, local);
                    }
                });
        // The request may already have finished inside request(). The handle is kept only if this
        // welcome is still outstanding, and a null handle falls back at once.
        if (ownsWelcome(generation, owner, code)) {
            welcomeRequest = handle;
            if (handle == null) finishWelcome(generation, owner, code, local);
        }
    }

    /**
     * Valid only while not closed and welcoming, with the same generation, the same dialog and the
     * same language.
     */
    private boolean ownsWelcome(int generation, Dialog owner, String code) {
        return !closed && welcoming && welcomeGeneration == generation && dialog == owner
                && code.equals(lang());
    }

    /**
     * cancelWelcome bumps the generation, so whichever of reply, failure or timeout comes second
     * is ignored.
     */
    private void finishWelcome(int generation, Dialog owner, String code, String reply) {
        if (!ownsWelcome(generation, owner, code)) return;
        cancelWelcome();
        refreshChatState();
        answer(reply, "registration_welcome");
    }

    /**
     * Bumps the generation, removes the timeout and cancels the request handle.
     */
    private void cancelWelcome() {
        welcomeGeneration++;
        welcoming = false;
        if (welcomeTimeout != null) scene.removeCallbacks(welcomeTimeout);
        welcomeTimeout = null;
        AssistantChatClient.Handle handle = welcomeRequest;
        welcomeRequest = null;
        if (handle != null) handle.cancel();
    }

    /**
     * Example: language "ru" with an empty name gives the Russian greeting without a name. For
     * Chinese, a given name is placed before 你好.
     */
    static String localWelcome(String name, String language) {
        String clean = name == null ? "" : name.trim();
        if ("ru".equals(language))
            return "Здравствуйте" + (clean.isEmpty() ? "" : ", " + clean)
                    + "! Я — 万俄大翻译, помогу общаться на русском и китайском.";
        return (clean.isEmpty() ? "你好" : clean + "你好") + "，我是万俄大翻译。中俄交流，交给我。";
    }

    private void requestChat(String question) {
        requestChat(question, webSearchEnabled);
    }

    /**
     * Sends an ordinary question with chat context. A new request drops remembered turns, counts
     * toward ordinaryRequests and may clear the promotion context. The reply is appended, spoken
     * when a sheet is open, and kept as context for authenticated clients.
     */
    private void requestChat(String question, boolean webSearch) {
        if (actions.requiredUpdateBlocked())
            return;
        AssistantChatClient client = chatClient;
        if (client == null)
            return;
        String clientMessageId = UUID.randomUUID().toString();
        for (int index = history.size() - 1; index >= 0; index--)
            if (history.get(index).user && question.equals(history.get(index).text)) {
                clientMessageId = history.get(index).id;
                break;
            }
        // Computed before chatMessages, which may clear the promotion context, so a merchant
        // marker can still be chosen for this question.
        String mediaRequestQuestion = promotionMediaFor(question);
        lastOrdinaryQuestion = question;
        ordinaryRequests++;
        rememberedTurns = new JSONArray();
        rememberedScope = "";
        stopVoice();

        failedQuestion = null;
        chatFailure = 0;
        pendingQuestion = question;
        pendingWebSearch = webSearch;
        // Each request gets a new generation, and a reply or failure from an older one is ignored.
        int generation = ++chatGeneration;
        refreshChatState();
        // The second argument to chatMessages is whether the client is authenticated.
        AssistantChatClient.Handle pendingRequest = client.request(lang(), "assistant",
                chatMessages(question, client.isAuthenticated()), webSearch, new AssistantChatClient.Listener() {
                    @Override public void onReply(String answer) {
                        onReply(answer, Collections.emptyList());
                    }

                    @Override public void onReply(String answer, List<AssistantChatClient.Source> sources) {
                    // Ignored after a cancel, a newer request or close.
                    if (generation != chatGeneration || pendingQuestion == null || closed)
                        return;
                    pendingQuestion = null;
                    chatRequest = null;
                    // The full answer is shown, and a 450-unit prefix is kept as context.
                    String displayed = truncate(answer, 450);
                    // Credential-like replies are never kept as context.
                    if (client.isAuthenticated() && !AssistantChatClient.hasCredentialText(displayed)) {
                        if (chatTurns.size() == 3)
                            chatTurns.remove(0);
                        chatTurns.add(new ChatTurn(question, displayed));
                        turnScope = client.contextScope();
                    }
                    refreshChatState();
                    Message reply = new Message(false, answer, null, sources);
                    appendStoredMessage(reply, followingLatest());
                    // Only answers from authenticated clients are sent to the sink.
                    if (client.isAuthenticated() && conversationSink != null)
                        emitConversationRecordOnce(reply.id, "assistant", answer, lang());
                    appendMerchantMedia(mediaRequestQuestion);
                    if (dialog != null) {
                        // speak captures voiceGeneration, so bumping it here cuts off earlier
                        // speech callbacks. The reply is already shown, so the start action is
                        // empty.
                        ++AppAssistant.this.voiceGeneration;
                        speak(null, answer, portrait, () -> {
                        },
                                () -> restorePortrait(), true);
                    }
                } @Override public void onFailure(int statusCode) {
                    failChat(generation, statusCode);
                }
                });
        // If the listener already ran inside request(), the handle is not kept. A null handle
        // counts as a failure with status 0.
        if (generation != chatGeneration || pendingQuestion == null)
            return;
        chatRequest = pendingRequest;
        if (chatRequest == null)
            failChat(generation, 0);
    }

    /**
     * Builds the message list. When the second argument is true, it starts with the merchant facts
     * as a user and assistant pair if a context is owned, then adds the last three turns (two when
     * facts were added), then the question. Example: three stored turns plus owned facts give 2 +
     * 4 + 1 = 7 messages.
     */
    private JSONArray chatMessages(String question, boolean webSearch) {
        JSONArray messages = new JSONArray();
        // Without a merchant follow-up the context is cleared, so facts are not sent with
        // unrelated questions.
        selectPromotionTopic(question);
        if (!ownsPromotionContext() || !promotionFollowUp(question))
            clearPromotionContext();
        if (webSearch) {
            boolean promotionContext = ownsPromotionContext();
            if (promotionContext) {
                messages.put(chatMessage("user", "请根据以下已确认商家资料回答本次追问。"));
                messages.put(chatMessage("assistant", promotionRequestFacts(question)));
            }
            for (int index = Math.max(0, chatTurns.size() - (promotionContext ? 2 : 3)); index < chatTurns
                    .size(); index++) {
                ChatTurn turn = chatTurns.get(index);
                messages.put(chatMessage("user", turn.question));
                messages.put(chatMessage("assistant", turn.reply));
            }
        }
        return messages.put(chatMessage("user", question));
    }

    /**
     * Putting string values cannot fail, so a JSONException is turned into an AssertionError.
     */
    private static JSONObject chatMessage(String role, String text) {
        try {
            return new JSONObject().put("role", role).put("text", text);
        } catch (JSONException error) {
            throw new AssertionError(error);
        }
    }

    private static String truncate(String text, int maximumUnits) {
        if (text.length() <= maximumUnits)
            return text;
        // Example: with a limit of 450 and a high surrogate at index 449, the cut falls at 449, so
        // the surrogate pair is dropped whole.
        int end = maximumUnits;
        // Do not cut a surrogate pair in half.
        if (Character.isHighSurrogate(text.charAt(end - 1)))
            end--;
        return text.substring(0, end);
    }

    /**
     * Moves the pending question to failedQuestion along with its web flag. refreshChatState then
     * shows the message and the retry button.
     */
    private void failChat(int generation, int statusCode) {
        if (generation != chatGeneration || pendingQuestion == null || closed)
            return;
        failedQuestion = pendingQuestion;
        failedWebSearch = pendingWebSearch;
        pendingQuestion = null;
        chatRequest = null;
        chatFailure = statusCode;
        refreshChatState();
    }

    /**
     * Bumping the generation makes the old listener ignore its reply. An interrupted question
     * becomes a failed one with status 0, so retry is offered with the generic message.
     */
    private void cancelChat() {
        chatGeneration++;
        if (chatRequest != null)
            chatRequest.cancel();
        chatRequest = null;
        if (pendingQuestion != null) {
            failedQuestion = pendingQuestion;
            failedWebSearch = pendingWebSearch;
            pendingQuestion = null;
            chatFailure = 0;
        }
    }

    /**
     * Balance card: a remaining-ratio bar, balance and today's spend side by side, then a daily
     * gift or status line.
     */
    private void addUsageBalance(LinearLayout parent) {
        LinearLayout usage = column();
        usage.setPadding(dp(12), dp(10), dp(12), dp(10));
        usage.setBackground(PreviewDialogStyle.round(host, 0xfff5f5f5, 13));
        usageBar = new TokenUsageBar();
        usage.addView(usageBar, new LinearLayout.LayoutParams(-1, dp(4)));
        LinearLayout columns = new LinearLayout(host);
        usageRemaining = usageAmount(columns, t("余额", "Баланс"), false);
        usageSpent = usageAmount(columns, t("今日已用", "Потрачено сегодня"), true);
        add(usage, columns, 6);
        // Daily gift or account status text, filled in by refreshTokenUsage.
        usageDaily = addText(usage, "", 10, 0xff626262, false, 6);
        add(parent, usage, 8);
        refreshTokenUsage();
    }

    /**
     * A label over a bold one-line amount. The right column also holds the percent text in its
     * label row.
     */
    private TextView usageAmount(LinearLayout row, String title, boolean rightDescription) {
        LinearLayout stack = column();
        TextView label = text(title, 10, 0xff626262, false);
        label.setMaxLines(1);
        label.setEllipsize(TextUtils.TruncateAt.END);
        if (rightDescription) {
            LinearLayout labelRow = new LinearLayout(host);
            labelRow.setGravity(Gravity.CENTER_VERTICAL);
            labelRow.addView(label, new LinearLayout.LayoutParams(0, -2, 1));
            usagePercent = text("—", 10, 0xff171717, false);
            usagePercent.setSingleLine(true);
            usagePercent.setGravity(Gravity.END);
            usagePercent.setTag("account-usage-percent");
            LinearLayout.LayoutParams percentParams = new LinearLayout.LayoutParams(-2, -2);
            percentParams.leftMargin = dp(4);
            labelRow.addView(usagePercent, percentParams);
            add(stack, labelRow, 0);
        } else {
            add(stack, label, 0);
        }
        TextView value = addText(stack, "—", 13, 0xff171717, true, 2);
        value.setMaxLines(1);
        value.setEllipsize(TextUtils.TruncateAt.END);
        row.addView(stack, new LinearLayout.LayoutParams(0, -2, 1));
        return value;
    }

    /**
     * Pushes the balance fields into the views. The percent text from CreditDisplayPolicy is "—"
     * when the amounts are unknown.
     */
    private void refreshTokenUsage() {
        String percent = CreditDisplayPolicy.percent(accountAvailable, accountTodaySpent);
        boolean amountKnown = !"—".equals(percent);
        if (rechargeButton != null)
            rechargeButton.setContentDescription(amountKnown
                    ? t("充值额度，今日剩余 ", "Пополнить баланс. Остаток на сегодня: ") + percent
                    : t("充值额度", "Пополнить баланс"));
        if (usagePercent != null) {
            if (!TextUtils.equals(usagePercent.getText(), percent))
                usagePercent.setText(percent);
            usagePercent.setContentDescription(
                    t("今日剩余额度比例：", "Остаток на сегодня: ") + percent);
        }
        if (usageRemaining != null && usageSpent != null) {
            // Amounts use Russian or Chinese grouping with exactly two decimals. The daily gift
            // uses up to two.
            Locale russian = new Locale("ru");
            NumberFormat rubles = NumberFormat.getNumberInstance(
                    russian() ? russian : Locale.CHINA);
            rubles.setMinimumFractionDigits(2);
            rubles.setMaximumFractionDigits(2);
            usageSpent.setText(accountTodaySpent == null ? "—" : rubles.format(accountTodaySpent));
            usageRemaining.setText(accountAvailable == null ? "—" : rubles.format(accountAvailable));
            NumberFormat daily = NumberFormat
                    .getNumberInstance(russian() ? russian : Locale.CHINA);
            daily.setMinimumFractionDigits(0);
            daily.setMaximumFractionDigits(2);
            // With no status and a known gift, the gift line is shown. Otherwise the status
            // message shows, prefixed with "last balance" when an older amount is still displayed.
            if (usageDaily != null)
                usageDaily.setText(accountStatus.isEmpty() && accountDailyGift != null
                        ? t("每日赠送 ", "Ежедневно: ") + daily.format(accountDailyGift)
                                + t(" · 当日有效，充值额度和充值赠送长期有效",
                                        " · До конца дня. Пополнение и бонус за него бессрочны")
                        : ((accountAvailable != null && !accountStatus.isEmpty()
                                ? t("上次余额 · ", "Последний баланс · ")
                                : "") + accountStatusMessage()));
            // CreditDisplayPolicy decides the low state, and the balance then turns red like the
            // bar.
            int amountColor = CreditDisplayPolicy.low(accountAvailable, accountTodaySpent)
                    ? 0xffcb3038 : 0xff171717;
            usageRemaining.setTextColor(amountColor);
        }
        if (usageBar != null)
            usageBar.invalidate();
    }

    /**
     * Matched by substring in this order, so a status mentioning 404 wins over TIMEOUT. An empty
     * status means the balance is still being queried.
     */
    private String accountStatusMessage() {
        if (accountStatus.contains("404"))
            return t("额度后台尚未更新（404）", "Сервис баланса ещё не обновлён (404)");
        if (accountStatus.contains("403"))
            return t("测试账号注册未开放（403）", "Тестовая регистрация не открыта (403)");
        if (accountStatus.contains("401"))
            return t("连接认证失败（401）", "Ошибка авторизации (401)");
        if (accountStatus.contains("TIMEOUT"))
            return t("连接超时，稍后自动重试", "Время ожидания истекло. Повторим позже");
        if (accountStatus.contains("RESPONSE") || accountStatus.contains("INVALID"))
            return t("额度数据格式不匹配", "Неверный формат данных баланса");
        return accountStatus.isEmpty()
                ? t("正在查询额度…", "Проверяем баланс…")
                : t("暂时无法更新额度，会自动重试", "Не удалось обновить баланс. Повторим автоматически");
    }

    private String privateTextMessage() {
        return t(
                "请去掉验证码、密码或密钥后再发送。",
                "Перед отправкой удалите коды подтверждения, пароли и ключи.");
    }

    /**
     * 402 is checked first, so an insufficient balance is reported even without a client. Then
     * come a missing client, 404, 401 or 403, 422, 429, 408 or 504, and finally a generic line.
     */
    private String chatFailureMessage() {
        if (chatFailure == 402)
            return AccountRequestHeaders.insufficientMessage(russian());
        if (chatClient == null)
            return t("请连接测试服务。", "Подключите тестовый сервис.");
        if (chatFailure == 404)
            return t("问答暂不可用，请更新服务。", "Чат недоступен. Обновите сервис.");
        // For an authenticated client, 401 or 403 means access has expired. Otherwise the user
        // must connect first.
        if (chatFailure == 401 || chatFailure == 403)
            return chatClient.isAuthenticated()
                    ? t("授权已失效，请重新连接。", "Доступ истёк. Подключитесь заново.")
                    : t("请先连接测试服务。", "Сначала подключите тестовый сервис.");
        if (chatFailure == 422)
            return privateTextMessage();
        if (chatFailure == 429)
            return t("我有点忙，稍后再试。", "Сейчас занята. Попробуйте позже.");
        if (chatFailure == 408 || chatFailure == 504)
            return t("回答超时，请重试。", "Ответ задержался. Повторите запрос.");
        return t("没能回答，请再试一次。", "Не смогла ответить. Попробуйте ещё раз.");
    }

    /**
     * Re-evaluates the composer after any change to the text or the chat state.
     */
    private void refreshComposer() {
        int length = input == null ? 0 : input.getText().length();
        boolean longDraft = length > MAX_INPUT_CHARS;
        // When a long draft is shortened to 280 units or fewer, the normal filter returns and the
        // long-draft status is cleared.
        if (expandedQuestionDraft && !longDraft) {
            expandedQuestionDraft = false;
            input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_INPUT_CHARS)});
            if (chatStatus != null && longQuestionMessage().contentEquals(chatStatus.getText())) {
                status("");
            }
        }
        if (questionCount != null) {
            questionCount.setText(length + " / " + MAX_INPUT_CHARS
                    + t(" · 请缩短后发送", " · сократите текст"));
            questionCount.setVisibility(longDraft ? View.VISIBLE : View.GONE);
        }
        // Send needs no pending request, no dictation, non-blank text and at most 280 units.
        refreshSendButton(pendingQuestion == null && !listening && !longDraft
                && input != null && !input.getText().toString().trim().isEmpty());
        // Typing is disabled while dictation is live.
        if (input != null) input.setEnabled(!listening);
        if (voiceButton != null) {
            voiceButton.setEnabled(pendingQuestion == null && !voiceFinishing && !longDraft);
        }
        refreshVoiceButton();
    }

    /**
     * Refreshes the composer first. The rest needs a sheet and is skipped while listening, so the
     * dictation status is not overwritten.
     */
    private void refreshChatState() {
        refreshComposer();
        if (dialog == null || listening) return;
        // Retry is hidden without a failed question or a client, and for 422, whose message asks
        // the user to remove private text.
        retryButton.setVisibility(failedQuestion == null || chatClient == null
                || chatFailure == 422 ? View.GONE : View.VISIBLE);
        // A 402 while the balance is blocked relabels the retry button as recharge.
        retryButton.setText(chatFailure == 402 && AccountRequestHeaders.balanceBlocked()
                ? t("充值", "Пополнить")
                : t(failedWebSearch ? "重试深度" : "重试",
                failedWebSearch ? "Повторить анализ" : "Повторить"));
        // Status priority: pending request, then welcome, then history restore, then the failure
        // message or nothing.
        if (pendingQuestion != null) {
            portrait.setState(AssistantAvatarView.State.THINKING);
            status(t(pendingWebSearch ? "正在深度思考并搜索…" : "正在回答…",
                    pendingWebSearch ? "Анализирую и ищу…" : "Готовлю ответ…"));
        } else if (welcoming) {
            portrait.setState(AssistantAvatarView.State.THINKING);
            status(t("正在打招呼…", "Готовлю приветствие…"));
        } else if (!historyLoaded) {
            status(t("正在恢复聊天…", "Восстанавливаем переписку…"));
        } else {
            if (!speaking) restorePortrait();
            status(failedQuestion == null ? "" : chatFailureMessage());
        }
    }

    private void answer(String reply, String speech) {
        answer(reply, speech, false);
    }

    private void answer(String reply, String speech, boolean unlockForSpeech) {
        answer(reply, speech, unlockForSpeech, "");
    }

    /**
     * Shows a local answer, through speech when that is enabled. display runs both as the speech
     * start and in the finish callback, and the shown flag makes sure it appends once. With
     * unlockForSpeech the reply goes straight into history, is sent to the sink and may add media.
     * Otherwise appendMessage stores it without a sink record.
     */
    private void answer(String reply, String speech, boolean unlockForSpeech, String mediaJson) {
        final int generation = ++voiceGeneration;
        final String answer = reply;
        // Kept until displayed, so refreshLayout or turning speech off can still show it.
        unpublishedLocalAnswer = reply;
        status(t("准备回答…", "Готовлю ответ…"));
        if (portrait != null) portrait.setState(AssistantAvatarView.State.THINKING);
        final boolean[] shown = {false};
        final Runnable[] display = new Runnable[1];
        display[0] = () -> {
            if (generation != voiceGeneration || dialog == null || shown[0]) return;
            shown[0] = true;
            unpublishedLocalAnswer = null;
            status("");
            if (unlockForSpeech) {
                Message message = new Message(false, answer);
                appendStoredMessage(message, followingLatest());
                emitConversationRecordOnce(message.id, "assistant", answer, lang());
                appendMerchantMedia(mediaJson);
            } else {
                appendMessage(false, answer);
            }
        };
        speak(speech, answer, portrait, display[0], () -> {
            if (generation != voiceGeneration || dialog == null) return;
            display[0].run();
            restorePortrait();
        });
    }

    /**
     * Plain text message with no sources.
     */
    private void appendMessage(boolean user, String text) {
        appendMessage(user, text, Collections.emptyList());
    }

    private void appendMessage(boolean user, String text, List<AssistantChatClient.Source> sources) {
        Message message = new Message(user, text, null, sources);
        appendStoredMessage(message, true);
        // User messages are saved at once and sent to the sink. Assistant messages rely on the
        // debounced save.
        if (user) {
            if (historyLoaded) flushConversation();
            emitConversationRecordOnce(message.id, "user", text, lang());
        }
    }

    /**
     * Card for a newly chosen file. Its message id becomes the local and archive event id, so
     * later records and restored uploads find the same card.
     */
    private void appendAttachment(AssistantAttachmentUi.Entry entry) {
        automaticAttachment = entry;
        recentAttachment = entry;
        Message card = new Message(true, "", entry);
        card.kind = "file";
        attachmentRecordState(entry).fileEventId = card.id;
        entry.localEventId = card.id;
        entry.archiveEvent = card.id;
        entry.archiveConversation = attachmentArchiveConversation;
        appendStoredMessage(card, true);
        refreshAttachment(entry);
    }

    /**
     * Syncs after any attachment change. It updates record state, copies the original upload
     * status to the card, sends the waiting upload question, adds a task card when an action
     * starts without one, refreshes every card of the entry, and sets the avatar state.
     */
    private void refreshAttachment(AssistantAttachmentUi.Entry changed) {
        syncAttachmentRecordState(changed);
        if (changed.originalStatus != null && !changed.localEventId.isEmpty()) {
            for (Message item : history) {
                if (changed.localEventId.equals(item.id)
                        && item.attachment != null) {
                    item.attachment.originalStatus = changed.originalStatus;
                    attachmentRecordState(item.attachment).originalStatus = changed.originalStatus;
                    updateAttachmentMessage(item);
                    break;
                }
            }
        }
        // The upload question is sent once: only for the automatic entry, with metadata ready,
        // validation no longer awaited, no action chosen, and the sheet open.
        if (automaticAttachment == changed && changed.metadataReady
                && !attachments.awaitingValidation(changed) && changed.action.isEmpty()
                && dialog != null && !closed) {
            String question = uploadQuestion;
            automaticAttachment = null;
            uploadQuestion = "";
            if (!question.isEmpty()) converseAttachment(changed, question);
        }
        if (!changed.action.isEmpty()) {
            Message existing = null;
            for (Message item : history) {
                // A card matches by identity, or by event id for an entry that shares the same
                // conversation owner.
                if ("file".equals(item.kind) && (item.attachment == changed
                        || changed.localEventId.equals(item.id) && item.attachment != null
                        && item.attachment.conversationOwner == changed.conversationOwner)) {
                    existing = item;
                    break;
                }
            }
            // A new card is added only while the task is unfinished. Otherwise an existing card is
            // pointed at this entry.
            if (existing == null && !changed.complete) {
                Message task = new Message(true, "", changed);
                task.kind = "file";
                task.id = changed.localEventId.isEmpty() ? task.id : changed.localEventId;
                changed.localEventId = task.id;
                appendStoredMessage(task, followingLatest());
            } else if (existing != null && !changed.complete) {
                existing.attachment = changed;
            }
        }
        for (Message item : history) {
            if (item.attachment == changed) updateAttachmentMessage(item);
        }
        // For an attachment conversation, the avatar shows thinking while the recent entry
        // processes, unless speaking or listening. Otherwise it returns to idle when no chat
        // request is pending.
        if (changed == recentAttachment && changed.conversation != null && dialog != null) {
            if (!listening && (changed.processing || pendingQuestion == null)) {
                if (changed.processing && !speaking) {
                    portrait.setState(AssistantAvatarView.State.THINKING);
                } else if (!speaking) {
                    restorePortrait();
                }
            }
        }
        // Attachment changes mark history as dirty.
        scheduleConversationSave();
    }

    /**
     * Adds one result of an attachment task. Each item is added only once.
     */
    private void appendAttachmentPart(AssistantAttachmentUi.Entry entry, AssistantAttachmentUi.Item item) {
        for (Message existingPart : history) {
            if (existingPart.attachmentItem == item) return;
        }
        // Conversational results read as answers. They are spoken, and for authenticated clients
        // with no credential-like text they are kept as follow-up context.
        if (item.result.conversational) {
            String reply = item.result.translation;
            Message part = new Message(false, reply, entry, item.result.sources);
            part.kind = "part";
            part.attachmentItem = item;
            appendStoredMessage(part, followingLatest());
            syncAttachmentAnswer(entry, item, part);
            if (chatClient != null && chatClient.isAuthenticated()
                    && !AssistantChatClient.hasCredentialText(entry.instruction)
                    && !AssistantChatClient.hasCredentialText(reply)) {
                ArrayList<ChatTurn> scope = fileTurns.get(entry.conversationOwner);
                if (scope == null) {
                    // When 96 conversations are tracked, all are dropped before a new one is
                    // added. Each conversation keeps its last three turns.
                    if (fileTurns.size() >= 96) fileTurns.clear();
                    scope = new ArrayList<>();
                    fileTurns.put(entry.conversationOwner, scope);
                }
                if (scope.size() == 3) scope.remove(0);
                scope.add(new ChatTurn(entry.instruction, truncate(reply, MAX_REPLY_CONTEXT)));
            }
            if (dialog != null && !listening) {
                voiceGeneration++;
                speak(null, reply, portrait, () -> {}, this::restorePortrait, true);
            }
        } else {
            // Other results join translation and explanation with a blank line; either part may be
            // empty.
            StringBuilder text = new StringBuilder(item.result.translation);
            if (!item.result.explanation.isEmpty()) {
                if (text.length() > 0) text.append("\n\n");
                text.append(item.result.explanation);
            }
            Message part = new Message(false, text.toString(), entry);
            part.kind = "part";
            part.attachmentItem = item;
            appendStoredMessage(part, followingLatest());
            syncAttachmentAnswer(entry, item, part);
        }
    }

    /**
     * Asks whether the text applies to the file or goes as an ordinary question. Earlier
     * confirmations for the same entry are disabled, so only the latest can be answered.
     */
    private void appendAttachmentConfirmation(AssistantAttachmentUi.Entry entry,
            String question, boolean web) {
        for (Message item : history) {
            if (item.attachment != entry || !"confirm".equals(item.kind)) continue;
            item.confirmationActive = false;
            updateAttachmentMessage(item);
        }
        Message confirmation = new Message(false, t("这条要求用于文件，还是作为普通问题？",
                "Применить задачу к файлу или задать обычный вопрос?"), entry);
        confirmation.kind = "confirm";
        confirmation.confirmationQuestion = question;
        confirmation.confirmationWeb = web;
        appendStoredMessage(confirmation, true);
    }

    /**
     * Creates state on first use with the current owner. Beyond 96 entries the oldest is evicted.
     */
    private AttachmentRecordState attachmentRecordState(AssistantAttachmentUi.Entry entry) {
        AttachmentRecordState state = attachmentRecordStates.get(entry);
        if (state == null) {
            state = new AttachmentRecordState(accountRecordOwner);
            attachmentRecordStates.put(entry, state);
            while (attachmentRecordStates.size() > 96) {
                attachmentRecordStates.remove(attachmentRecordStates.keySet().iterator().next());
            }
        }
        return state;
    }

    /**
     * Records are sent only for an entry the attachment UI still owns, with a sink and an
     * authenticated client, and only while the record owner is the current account.
     */
    private boolean maySyncAttachment(AssistantAttachmentUi.Entry entry, AttachmentRecordState state) {
        return !closed && attachments.owns(entry)
                && conversationSink != null && chatClient != null && chatClient.isAuthenticated()
                && AttachmentRecordPolicy.sameOwner(state.owner, accountRecordOwner);
    }

    private void syncAttachmentFileRecord(AssistantAttachmentUi.Entry entry,
            AttachmentRecordState state, String safeName, String language) {
        // Needs the card's event id and is sent only once.
        if (state.fileEventId == null || state.fileSent) return;
        boolean ru = "ru".equals(language);
        String type = AppAssistant.fileBadge(entry.format, safeName);
        // A generic badge becomes IMG for image MIME types.
        if ("FILE".equals(type) && entry.mime.startsWith("image/")) type = "IMG";
        String text = (ru ? "[Запись о вложении]\nФайл: " : "[附件记录]\n文件：")
                + safeName + (ru ? "\nТип: " : "\n类型：") + type;
        state.fileSent = emitConversationRecordOnce(state.fileEventId, "user", text, language);
    }

    /**
     * Sends the file, task and terminal records as an entry progresses.
     */
    private void syncAttachmentRecordState(AssistantAttachmentUi.Entry entry) {
        if (entry == null || closed) return;
        AttachmentRecordState state = attachmentRecordState(entry);
        if (!maySyncAttachment(entry, state)) return;
        // Processing rising from false to true starts a new attempt.
        if (entry.processing && !state.processing) {
            state.processing = true;
            ++state.attempt;
        } else if (!entry.processing) {
            state.processing = false;
        }
        // Nothing is recorded until the entry shows metadata, a format, completion, cancellation
        // or an error.
        boolean observable = entry.metadataReady || !entry.format.isEmpty()
                || entry.complete || entry.cancelled || !entry.error.isEmpty();
        if (!observable) return;
        String language = "ru".equals(entry.language) ? "ru" : "zh";
        boolean ru = "ru".equals(language);
        String safeName = AttachmentRecordPolicy.safeName(entry.name);
        syncAttachmentFileRecord(entry, state, safeName, language);
        if (entry.originalStatus != null) state.originalStatus = entry.originalStatus;
        // The task record is sent once. It reuses the id of the newest user text message equal to
        // the instruction; otherwise a synthetic "<state id>:request" record describes the task.
        if (!entry.action.isEmpty() && !state.taskSent) {
            String eventId = null;
            if (!entry.instruction.isEmpty()) {
                for (int i = history.size() - 1; i >= 0; --i) {
                    Message item = history.get(i);
                    if (item.user && "text".equals(item.kind)
                            && entry.instruction.equals(item.text)) {
                        eventId = item.id;
                        break;
                    }
                }
            }
            String taskText = eventId != null
                    ? AttachmentRecordPolicy.safeText(entry.instruction)
                    : (ru ? "[Задача для вложения]\nФайл: " : "[附件任务]\n文件：")
                    + safeName + "\n" + AssistantAttachmentUi.actionTitle(language, entry.action)
                    + (entry.instruction.isEmpty() ? "" : "\n"
                    + AttachmentRecordPolicy.safeText(entry.instruction));
            state.taskSent = emitConversationRecordOnce(eventId == null ? state.id + ":request"
                    : eventId, "user", taskText, language);
        }
        String terminal = entry.cancelled ? "cancelled"
                : !entry.error.isEmpty() ? "failed" : "";
        // Example: a cancelled second attempt gives "<id>:2:cancelled". A repeat call with the
        // same key is skipped through lastTerminal.
        String key = state.id + ":" + state.attempt + ":" + terminal;
        if (!terminal.isEmpty() && !key.equals(state.lastTerminal)
                && emitConversationRecordOnce(key, "assistant",
                (ru ? "[Задача вложения: " : "[附件任务：")
                        + (entry.cancelled ? (ru ? "отменена]" : "已取消]")
                        : (ru ? "не завершена]" : "未完成]"))
                        + (ru ? "\nФайл: " : "\n文件：") + safeName
                        + (ru ? "\nГотовых частей сохранено: " : "\n已完成结果保留：")
                        + entry.items.size()
                        + (entry.error.isEmpty() ? ""
                        : "\n" + AttachmentRecordPolicy.safeText(entry.error)), language)) {
            state.lastTerminal = key;
        }
    }

    private void syncAttachmentAnswer(AssistantAttachmentUi.Entry entry,
            AssistantAttachmentUi.Item item, Message part) {
        // Also refreshes the file and task records first, so the answer record follows them.
        if (!maySyncAttachment(entry, attachmentRecordState(entry)) || item == null || item.result == null) return;
        syncAttachmentRecordState(entry);
        String language = "ru".equals(entry.language) ? "ru" : "zh";
        boolean ru = "ru".equals(language);
        String header = (ru ? "[Ответ по вложению]\nФайл: " : "[附件回答]\n文件：")
                + AttachmentRecordPolicy.safeName(entry.name);
        if (item.label != null && !item.label.trim().isEmpty()) {
            header += "\n" + AttachmentRecordPolicy.safeText(item.label);
        }
        String answer = item.result.translation;
        if (!item.result.explanation.isEmpty()) {
            answer += (answer.isEmpty() ? "" : "\n\n") + item.result.explanation;
        }
        emitConversationRecordOnce(part.id, "assistant", header + "\n\n"
                + AttachmentRecordPolicy.safeText(answer), language);
    }
    /**
     * Cap on history. Evicted messages may still be rendered through earlierMessages.
     */
    private static final int HISTORY_LIMIT = 96;
    /**
     * Set once pending uploads were restored for the current owner. resetAttachmentOwners clears
     * it.
     */
    private boolean restoredPendingUploads;

    // Sends the text to the sink in chunks; each chunk is sent at most once per account scope.
    private boolean emitConversationRecordOnce(String recordId, String sender, String text,
                                               String language) {
        // Returns false only after close, without a sink, with an unauthenticated or absent
        // client, or for blank text. Chunks already claimed and deliveries that throw still return
        // true.
        if (closed || conversationSink == null || chatClient == null
                || !chatClient.isAuthenticated()
                || text == null || text.trim().isEmpty()) return false;
        List<String> chunks = AttachmentRecordPolicy.chunks(text);
        // Keys use the account owner, or the client scope when no owner is set.
        String scope = accountRecordOwner.isEmpty() ? chatClient.contextScope() : accountRecordOwner;
        for (int i = 0; i < chunks.size(); i++) {
            // Example: 40,000 code points split into 15,500, 15,500 and 9,000, with ids
            // "x:chunk:1" to "x:chunk:3" and each text headed by a part counter such as 1/3. A
            // record with one chunk keeps its plain id.
            String chunkId = chunks.size() == 1 ? recordId
                    : recordId + ':' + "chunk:" + (i + 1);
            String completionKey = scope + ':' + chunkId;
            // A claimed key is not sent again, even if the delivery below throws.
            if (!emittedConversationRecords.claim(completionKey)) continue;
            String chunkText = chunks.size() == 1 ? chunks.get(i)
                    : ("ru".equals(language) ? "[Часть записи " : "[记录分段 ")
                            + (i + 1) + "/" + chunks.size() + "]\n" + chunks.get(i);
            try {
                conversationSink.onText(chunkId, sender, chunkText, language);
            } catch (RuntimeException ignored) {
                // A failed delivery must not abort the following chunks.
            }
        }
        return true;
    }

    /**
     * Counts as following when the bottom is within 48 dp of view. Without transcript views it
     * returns true.
     */
    private boolean followingLatest() {
        if (transcript == null || transcriptScroll == null) return true;
        return transcript.getHeight() - transcriptScroll.getScrollY()
                - transcriptScroll.getHeight() <= dp(48);
    }

    /**
     * Adds a message to history and to the transcript. resumeMoving scrolls to the end afterwards.
     */
    private void appendStoredMessage(Message message, boolean resumeMoving) {
        while (history.size() >= HISTORY_LIMIT) {
            // Evict the oldest message that does not hold live attachment controls.
            int evictIndex = 0;
            for (; evictIndex < history.size(); evictIndex++) {
                if (!protectsAttachmentControls(history.get(evictIndex))) break;
            }
            // If every message protects controls, the oldest is evicted anyway.
            if (evictIndex == history.size()) evictIndex = 0;
            Message evicted = history.remove(evictIndex);
            // An evicted message that is rendered moves to earlierMessages so it stays on screen.
            // One that is not rendered loses its preview and leaves the hidden count.
            if (transcript != null && isRendered(evicted)) {
                earlierMessages.add(evicted);
            } else {
                releasePreview(evicted);
                if (unrenderedMessages > 0) unrenderedMessages--;
            }
        }
        if (transcript != null) setMessageTopMargin(transcript.getChildAt(0), 0);
        history.add(message);
        renderMessage(message);
        updateEarlierMessagesButton();
        scheduleConversationSave();
        // Callers pass followingLatest(), so a user reading older messages is not moved.
        if (resumeMoving) scrollToLatest();
    }

    /**
     * Protected while its upload is unfinished and has an upload id.
     */
    private static boolean protectsAttachmentControls(Message message) {
        return "file".equals(message.kind) && message.attachment != null
                && !message.attachment.complete && !message.attachment.uploadId.isEmpty();
    }

    /**
     * Inline buttons act only for the dialog they were built in, and only for an entry the
     * attachment UI still owns and history still holds.
     */
    private boolean ownsInline(AssistantAttachmentUi.Entry entry, Dialog expected) {
        if (closed || dialog != expected || expected == null || !expected.isShowing()
                || !attachments.owns(entry)) return false;
        for (Message message : history) if (message.attachment == entry) return true;
        return false;
    }

    /**
     * Refreshes a card or a confirmation. Confirmation buttons follow canConfirm. File cards
     * update the preview, status, error and both action buttons.
     */
    private void updateAttachmentMessage(Message message) {
        AssistantAttachmentUi.Entry entry = message.attachment;
        if (entry == null) return;
        if ("confirm".equals(message.kind)) {
            boolean enabled = message.confirmationActive && attachments.canConfirm(
                    entry, message.confirmationQuestion, message.confirmationWeb);
            for (Button button : message.inlineButtons) button.setEnabled(enabled);
            return;
        }
        if (message.previewCard == null) return;
        loadAttachmentPreview(message);
        String status = attachmentStatus(entry);
        message.liveLabel.setText(status);
        message.previewCard.setContentDescription(
                fileHeading(entry.format, entry.name) + " · " + status);
        // With no action, translate or summarize, the card shows the two action buttons and hides
        // the live label. Other unfinished tasks show pause and retry, with the status label under
        // the badge.
        boolean actionCard = entry.action.isEmpty() || "translate".equals(entry.action)
                || "summarize".equals(entry.action);
        message.liveLabel.setVisibility(actionCard ? View.GONE : View.VISIBLE);
        FrameLayout.LayoutParams badgeLayout =
                (FrameLayout.LayoutParams) message.previewBadge.getLayoutParams();
        int badgeBottom = actionCard ? 0 : dp(15);
        if (badgeLayout.bottomMargin != badgeBottom) {
            badgeLayout.bottomMargin = badgeBottom;
            message.previewBadge.setLayoutParams(badgeLayout);
        }
        String error = entry.cancelled ? "" : entry.error;
        message.fileError.setText(error);
        message.fileError.setVisibility(error.isEmpty() ? View.GONE : View.VISIBLE);
        // Only entries the attachment UI owns and has not rejected as a whole can act.
        boolean ownsCurrent = attachments.owns(entry) && !entry.wholeRejected;
        // Direct actions need the entry's whole-file format to match the format derived from its
        // name and MIME type.
        boolean directoryPlain = ownsCurrent && !entry.wholeFormat.isEmpty()
                && AssistantFilePolicy.format(entry.name, entry.mime).equals(entry.wholeFormat);
        if (actionCard || entry.complete) {
            updateAttachmentAction(message.leftFileAction, entry, "translate", directoryPlain, ownsCurrent);
            updateAttachmentAction(message.rightFileAction, entry, "summarize", directoryPlain, ownsCurrent);
            return;
        }
        // Custom tasks show pause while processing, and retry or continue when stopped.
        boolean retry = ownsCurrent && !entry.processing;
        message.leftFileAction.setText(t("暂停", "Пауза"));
        message.leftFileAction.setVisibility(entry.processing && ownsCurrent
                ? View.VISIBLE : View.INVISIBLE);
        message.leftFileAction.setEnabled(entry.processing && ownsCurrent);
        message.rightFileAction.setText(t(
                entry.cancelled ? "继续" : "重试", entry.cancelled ? "Продолжить" : "Повторить"));
        message.rightFileAction.setVisibility(retry ? View.VISIBLE : View.INVISIBLE);
        message.rightFileAction.setEnabled(retry);
    }

    /**
     * One action button on a card. The label reads done, the in-progress status, or retry. The
     * button is hidden when direct actions are not allowed, unless it is the selected action that
     * is running or can be retried.
     */
    private void updateAttachmentAction(Button button, AssistantAttachmentUi.Entry entry,
            String action, boolean directoryAllowed, boolean owned) {
        boolean translate = "translate".equals(action);
        boolean selected = action.equals(entry.action);
        boolean selectedDone = entry.completedAction(action);
        boolean retry = selected && owned && !entry.processing && !entry.complete;
        String label = t(translate ? "翻译" : "总结", translate ? "Перевести" : "Итоги");
        if (selectedDone) label = t(translate ? "已翻译" : "已总结",
                translate ? "Переведено" : "Итоги готовы");
        else if (selected && entry.processing) label += "\n" + attachmentStatus(entry);
        else if (retry) label += "\n" + t(entry.cancelled ? "继续" : "重试",
                entry.cancelled ? "Продолжить" : "Повторить");
        if (!label.contentEquals(button.getText())) button.setText(label);
        button.setVisibility(!directoryAllowed && !(selected && (entry.processing || retry))
                ? View.INVISIBLE : View.VISIBLE);
        // Enabled for a retry, or for a fresh action on an allowed, idle entry that has no
        // unfinished action.
        button.setEnabled(retry || directoryAllowed && !selectedDone && !entry.processing
                && (entry.action.isEmpty() || entry.complete));
    }

    /**
     * Order matters: completion, then pause, then error, then idle, then the upload phase with its
     * percentage, such as "上传 42%".
     */
    private String attachmentStatus(AssistantAttachmentUi.Entry entry) {
        if (entry.complete) return t("已完成", "Готово");
        if (entry.cancelled) return t("已暂停", "На паузе");
        if (!entry.error.isEmpty()) return t("未完成", "Не готово");
        if (!entry.processing) return t("待处理", "Выберите");
        if (entry.uploadPhase == null) return t("读取文件", "Чтение");
        switch (entry.uploadPhase) {
            case SENDING: return t("上传 ", "Загрузка ") + entry.uploadPercent + "%";
            case QUEUED: return t("等待模型", "В очереди");
            default: return t("模型处理中", "Обработка");
        }
    }

    /**
     * Starts a new action on a completed file. A null result means the original file must be
     * picked again.
     */
    private void followAttachment(AssistantAttachmentUi.Entry entry, String question, String buttonText) {
        if (!actions.allowPaidAction()) return;
        AssistantAttachmentUi.Entry current = attachments.followUp(
                entry, question, buttonText, lang(), webSearchEnabled);
        if (current == null) {
            status(t("请重新选择原文件。", "Выберите оригинал файла ещё раз."));
            return;
        }
        recentAttachment = current;
        automaticAttachment = null;
        uploadQuestion = "";
        refreshAttachment(current);
    }

    // Sends a free-text question about the attachment together with its earlier turns.
    private void converseAttachment(AssistantAttachmentUi.Entry entry, String question) {
        // Earlier turns of this file's conversation go first, as user and assistant pairs.
        if (actions.requiredUpdateBlocked()) return;
        JSONArray conversation = new JSONArray();
        ArrayList<ChatTurn> turns = fileTurns.get(entry.conversationOwner);
        if (turns != null) for (ChatTurn turn : turns) {
            conversation.put(AppAssistant.chatMessage("user", turn.question));
            conversation.put(AppAssistant.chatMessage("assistant", turn.reply));
        }
        // Counts as an ordinary request, so remembered turns are dropped and the upload question
        // is used up.
        ordinaryRequests++;
        lastOrdinaryQuestion = question;
        rememberedTurns = new JSONArray();
        rememberedScope = "";
        automaticAttachment = null;
        uploadQuestion = "";
        AssistantAttachmentUi.Entry current = attachments.followUp(
                entry, question, lang(), conversation, webSearchEnabled);
        if (current == null) {
            status(t("请重新选择原文件。", "Выберите оригинал файла ещё раз."));
            return;
        }
        recentAttachment = current;
        refreshAttachment(current);
    }

    /**
     * Clears pending automatic questions and detaches the attachment conversation, so the next
     * text is ordinary.
     */
    private void leaveAttachmentConversation() {
        automaticAttachment = null;
        uploadQuestion = "";
        attachments.detachConversation();
    }

    private void resetAttachmentOwners() {
        automaticAttachment = null;
        recentAttachment = null;
        uploadQuestion = "";
        fileTurns.clear();
        // Lets pending uploads be restored again for the next owner.
        restoredPendingUploads = false;
        attachments.forgetOwners();
    }

    /**
     * Runs once per owner, after history loads, when the attachment UI can restore. File cards
     * with the same id are rebound and re-rendered; cards not yet in history are appended without
     * scrolling.
     */
    private void restorePendingUploadCards() {
        if (closed || !historyLoaded || restoredPendingUploads || !attachments.canRestoreUploads()) return;
        restoredPendingUploads = true;
        for (AssistantAttachmentUi.Entry entry : attachments.restoreUploads()) {
            Message existing = null;
            for (Message message : history) {
                if (!entry.localEventId.equals(message.id) || !"file".equals(message.kind)) continue;
                existing = message;
                break;
            }
            if (existing == null) {
                Message restored = new Message(true, "", entry);
                restored.kind = "file";
                restored.id = entry.localEventId;
                appendStoredMessage(restored, false);
            } else {
                existing.attachment = entry;
                if (existing.renderedView != null && transcript != null) {
                    removeTranscriptView(existing.renderedView);
                    renderMessage(existing);
                }
            }
            // The archive id lets later records use the original card's event.
            if (!entry.archiveEvent.isEmpty()) {
                attachmentRecordState(entry).fileEventId = entry.archiveEvent;
            }
        }
    }

    private void renderMessage(Message message) {
        renderMessage(message, false);
    }

    /**
     * Builds the view for a message and forwards afterEqualTime to insertTranscriptView.
     */
    private void renderMessage(Message message, boolean afterEqualTime) {
        if (transcript == null) return;
        // Old control references are cleared first, so updates never reach views from an earlier
        // render.
        message.inlineButtons.clear();
        message.liveLabel = null;
        message.rightFileAction = null;
        message.leftFileAction = null;
        message.fileError = null;
        if (!message.user) {
            // Assistant messages that are merchant markers render as media instead of text.
            View mediaView = merchantMedia.create(message.text, lang());
            if (mediaView != null) {
                LinearLayout.LayoutParams mediaParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                mediaParams.gravity = Gravity.START;
                addMessageView(message, mediaView, mediaParams, afterEqualTime);
                return;
            }
        }
        if ("file".equals(message.kind)) { renderAttachmentCard(message, afterEqualTime); return; }
        if ("confirm".equals(message.kind)) {
            renderAttachmentConfirmation(message, afterEqualTime);
            return;
        }
        TextView text = conversationBubble(message.text, message.user, 0);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // User messages sit at the end edge, assistant messages at the start.
        params.gravity = message.user ? Gravity.END : Gravity.START;
        LinearLayout bubble = new BubbleColumn(host, false);
        bubble.addView(text, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        for (AssistantChatClient.Source source : message.sources) {
            TextView sourceView = text("↗ " + source.title, 12, 0xFF626262, false);
            sourceView.setMaxLines(2);
            sourceView.setEllipsize(TextUtils.TruncateAt.END);
            sourceView.setPadding(dp(5), dp(5), dp(5), dp(5));
            // Each source opens its link through openSource.
            sourceView.setOnClickListener(click -> openSource(source.url));
            LinearLayout.LayoutParams sourceParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            sourceParams.topMargin = dp(3);
            bubble.addView(sourceView, sourceParams);
        }
        addMessageView(message, bubble, params, afterEqualTime);
    }

    /**
     * Text bubble that copies its text on long press. A maxDp of 0 leaves the width to
     * BubbleColumn.
     */
    private TextView conversationBubble(String text, boolean user, int maxDp) {
        TextView view = text(text, 15, user ? 0xFFFFFFFF : 0xFF171717, false);
        view.setBackground(new ConversationBubbleDrawable(host,
                user ? 0xFF282828 : 0xFFF5F5F5, user));
        // The wider padding sits on the tail side: the right for user bubbles, the left for
        // assistant bubbles.
        view.setPadding(dp(user ? 12 : 22), dp(8), dp(user ? 22 : 12), dp(8));
        view.setMinHeight(dp(40));
        if (maxDp > 0) view.setMaxWidth(dp(maxDp));
        view.setOnLongClickListener(click -> {
            copyChatText(view.getText().toString());
            return true;
        });
        return view;
    }

    /**
     * Example: 1000 px with a 114 px end margin gives min(840, 886) = 840 px. The result is never
     * below 1.
     */
    static int peerBubbleLimit(int available, int endMarginPx) {
        // At most 84% of the width, and always leaving the end margin free.
        return Math.max(1, Math.min((int) (available * 0.84f), available - endMarginPx));
    }

    private void addMessageView(Message message, View view,
                                LinearLayout.LayoutParams params, boolean afterEqualTime) {
        // Remembered so the view can later be removed and its message recognised as rendered.
        message.renderedView = view;
        insertTranscriptView(view, params, message.createdAt, afterEqualTime);
    }

    private void insertTranscriptView(View view, LinearLayout.LayoutParams params, long time,
                                      boolean afterEqualTime) {
        // Insertion sort by time; equal times go before existing views unless afterEqualTime.
        int index = transcript.getChildCount();
        // Scans back from the end past views that are newer, or that have an equal time when
        // afterEqualTime is set. A view without a recorded time stops the scan. Example: times 10,
        // 20, 20 and a new view at 20. With false it is inserted at index 3, after both; with true
        // it goes to index 1.
        while (index > 0) {
            Long previous = transcriptTimes.get(transcript.getChildAt(index - 1));
            if (previous == null || previous < time
                    || previous == time && !afterEqualTime) break;
            index--;
        }
        transcriptTimes.put(view, time);
        // The first view has no top margin; the rest get 5 dp.
        if (index == 0) setMessageTopMargin(transcript.getChildAt(0), dp(5));
        params.topMargin = index == 0 ? 0 : dp(5);
        transcript.addView(view, index, params);
    }

    private void removeTranscriptView(View view) {
        if (view == null || transcript == null) return;
        transcriptTimes.remove(view);
        transcript.removeView(view);
        // The new first child loses its top margin.
        setMessageTopMargin(transcript.getChildAt(0), 0);
    }

    /**
     * Column whose width is capped by peerBubbleLimit with a 38 dp clearance. fill makes it take
     * exactly that width, as confirmation cards do.
     */
    private static final class BubbleColumn extends LinearLayout {
        private final boolean fill;
        private final int clearance;

        BubbleColumn(Context context, boolean fill) {
            super(context);
            this.fill = fill;
            setOrientation(LinearLayout.VERTICAL);
            clearance = Math.round(
                    context.getResources().getDisplayMetrics().density * 38f);
        }

        @Override
        protected void onMeasure(int wSpec, int hSpec) {
            // An unspecified width is passed unchanged, since there is no size to cap.
            int specifiedWidth = MeasureSpec.getMode(wSpec) == MeasureSpec.UNSPECIFIED
                    ? wSpec
                    : MeasureSpec.makeMeasureSpec(
                            peerBubbleLimit(MeasureSpec.getSize(wSpec), clearance),
                            fill ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
            super.onMeasure(specifiedWidth, hSpec);
        }
    }
    private static final int HISTORY_PAGE = 20;

    /**
     * Adds new announcements in time order, removes withdrawn ones and toggles the
     * earlier-announcements button. The scroll position is kept unless the user was at the end.
     */
    private void renderAnnouncements() {
        if (announcements == null || transcript == null || transcriptScroll == null) {
            return;
        }
        boolean preserveScroll = !followingLatest();
        if (preserveScroll) {
            transcriptScroll.keepPosition(firstTranscriptAnchor());
        }
        Set<Long> active = new HashSet<>();
        // Bubbles are capped at 78% of the screen width in dp.
        int bubbleWidth = (int) (host.getResources().getConfiguration()
                .screenWidthDp * .78f);
        for (OfficialAnnouncements.Entry entry : announcementEntries) {
            active.add(entry.id);
            if (announcementViews.containsKey(entry.id)) {
                continue;
            }
            boolean promotion = "promotion".equals(entry.kind);
            String label = !promotion
                    ? t("官方公告", "Объявление")
                    : t("广告", "Реклама");
            // The body is a label line (official notice or advert), the text in the sheet language
            // and, for promotions, the sender line.
            String body = label + "\n" + entry.text(russian());
            if (promotion) {
                body += "\n\n" + promotionPublisher();
            }
            TextView messageText = conversationBubble(body, false, bubbleWidth);
            View rendered = messageText;
            if (promotion) {
                LinearLayout group = column();
                group.addView(messageText, new LinearLayout.LayoutParams(-2, -2));
                Button optOut = button(t("停止接收广告",
                        "Отписаться от рекламы"), false, () -> {});
                optOut.setTextSize(12);
                // Set here because the listener needs the button itself. The button disables
                // itself while saving, and re-enables with a notice if the save fails.
                optOut.setOnClickListener(view -> {
                    optOut.setEnabled(false);
                    announcements.promotionPreference(false, saved -> {
                        // Skipped when the view was removed while saving.
                        if (!optOut.isAttachedToWindow()) {
                            return;
                        }
                        if (Boolean.FALSE.equals(saved)) {
                            optOut.setText(t("已停止接收广告",
                                    "Реклама отключена"));
                        } else {
                            optOut.setEnabled(true);
                            AppNotice.show(host,
                                    t("暂时无法保存，请重试。",
                                            "Не удалось сохранить. Повторите попытку."));
                        }
                    });
                });
                group.addView(optOut, new LinearLayout.LayoutParams(-2, -2));
                rendered = group;
            }
            LinearLayout.LayoutParams announcementParams = new LinearLayout.LayoutParams(-2, -2);
            announcementParams.gravity = Gravity.START;
            announcementViews.put(entry.id, rendered);
            insertTranscriptView(rendered, announcementParams, entry.createdAt, false);
        }
        Iterator<Map.Entry<Long, View>> rendered = announcementViews.entrySet().iterator();
        while (rendered.hasNext()) {
            Map.Entry<Long, View> rememberedView = rendered.next();
            if (active.contains(rememberedView.getKey())) {
                continue;
            }
            removeTranscriptView(rememberedView.getValue());
            rendered.remove();
        }
        // insertHistoryButton uses Long.MIN_VALUE, so this button sorts above every message.
        if (announcements.hasEarlier() && earlierAnnounceButton == null) {
            earlierAnnounceButton = historyButton(t("更早的公告",
                    "Ранние объявления"), announcements::loadEarlier);
            insertHistoryButton(earlierAnnounceButton);
        } else if (!announcements.hasEarlier() && earlierAnnounceButton != null) {
            removeTranscriptView(earlierAnnounceButton);
            earlierAnnounceButton = null;
        }
        if (!preserveScroll) {
            scrollToLatest();
        }
        scheduleAnnouncementRead();
    }

    /**
     * Repeated calls collapse into one posted check.
     */
    private void scheduleAnnouncementRead() {
        if (transcript == null || announcementViews.isEmpty()) {
            return;
        }
        transcript.removeCallbacks(acknowledgeVisibleAnnouncements);
        transcript.post(acknowledgeVisibleAnnouncements);
    }

    /**
     * Marks the announcements the user can see as read, only while the chat transcript is visible
     * and has focus.
     */
    private void readVisibleAnnouncements() {
        if (announcements == null || dialog == null || !dialog.isShowing()
                || transcript == null || !transcript.isShown()
                || !transcript.hasWindowFocus()
                || !"chat".equals(accountSection)) {
            return;
        }
        List<Long> visible = new ArrayList<>();
        Rect clipped = new Rect();
        for (Map.Entry<Long, View> rememberedView : announcementViews.entrySet()) {
            View view = rememberedView.getValue();
            if (view instanceof LinearLayout) {
                // Promotional cards also hold the opt-out button below the
                // message; only the announcement text counts as being read.
                view = ((LinearLayout) view).getChildAt(0);
            }
            // Counts as read when at least min(height, 42 dp) of the text is visible.
            if (view.getLocalVisibleRect(clipped)
                    && clipped.height() >= Math.min(view.getHeight(), dp(42))) {
                visible.add(rememberedView.getKey());
            }
        }
        announcements.markVisible(visible);
    }

    /**
     * Fixed sender line for promotional announcements.
     */
    private String promotionPublisher() {
        return t("发送方 Example Co.\n客服 5550100",
                "Отправитель: Example Co.\nПоддержка: +86 5550100");
    }

    /**
     * Sets a top margin and relayouts only when it changes.
     */
    private void setMessageTopMargin(View view, int topMargin) {
        if (view == null) return;
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
        if (params.topMargin == topMargin) return;
        params.topMargin = topMargin;
        view.setLayoutParams(params);
    }

    /**
     * Rounded grey pill with an up-arrow icon. Its text turns lighter when disabled.
     */
    private Button historyButton(String label, Runnable action) {
        Button b = button(label, false, action);
        b.setTextSize(14);
        b.setGravity(Gravity.CENTER);
        b.setMinimumHeight(dp(44));
        b.setMinHeight(dp(44));
        b.setPadding(dp(14), dp(4), dp(14), dp(4));
        int disabled = 0xff707070;
        int enabled = 0xff414141;
        ColorStateList textColors = new ColorStateList(
                new int[][]{new int[]{-android.R.attr.state_enabled},
                        new int[0]}, new int[]{disabled, enabled});
        b.setTextColor(textColors);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xfff5f5f5);
        background.setCornerRadius(dp(32));
        background.setStroke(dp(1), 0xffe5e5e5);
        b.setBackground(new RippleDrawable(ColorStateList.valueOf(0x16000000),
                background, null));
        setButtonIcon(b, R.drawable.ui_icon_history_up, 14, false);
        return b;
    }

    private void insertHistoryButton(View b) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        // Long.MIN_VALUE with afterEqualTime places the button above every message.
        insertTranscriptView(b, params, Long.MIN_VALUE, true);
    }

    private void updateEarlierMessagesButton() {
        if (transcript == null) return;
        // Shown while local messages are hidden above the window or the cloud restore reports
        // more.
        boolean hasEarlier = unrenderedMessages > 0
                || (conversationRestore != null && conversationRestore.hasEarlier());
        if (!hasEarlier && earlierMessagesButton != null) {
            removeTranscriptView(earlierMessagesButton);
            earlierMessagesButton = null;
        } else if (hasEarlier && earlierMessagesButton == null) {
            earlierMessagesButton = historyButton(
                    t("更早的消息", "Предыдущие сообщения"),
                    this::loadEarlierMessages);
            earlierMessagesButton.setTag("assistant-earlier-messages");
            insertHistoryButton(earlierMessagesButton);
        }
        if (earlierMessagesButton != null) {
            // Disabled while a page loads or while the first restore is pending.
            earlierMessagesButton.setEnabled(!loadingEarlierMessages
                    && !conversationRestorePending);
            String label = loadingEarlierMessages
                    ? t("正在加载…", "Загрузка…")
                    : t("更早的消息", "Предыдущие сообщения");
            // setButtonIcon stores the plain label as the content description, so comparing
            // against it avoids rebuilding the icon span on each call.
            if (!label.contentEquals(earlierMessagesButton.getContentDescription())) {
                earlierMessagesButton.setText(label);
                setButtonIcon(earlierMessagesButton, R.drawable.ui_icon_history_up,
                        14, false);
            }
        }
    }

    /**
     * Every known message, from history and earlier pages, sorted by time. The rendered window is
     * indexed against this list.
     */
    private ArrayList<Message> transcriptHistory() {
        ArrayList<Message> merged = new ArrayList<>(earlierMessages);
        merged.addAll(history);
        Collections.sort(merged, (left, right) -> Long.compare(left.createdAt, right.createdAt));
        return merged;
    }

    /**
     * Rendered means the view still sits in the current transcript.
     */
    private boolean isRendered(Message message) {
        return transcript != null && message.renderedView != null
                && message.renderedView.getParent() == transcript;
    }

    /**
     * First visible message reaching below the scroll top, skipping the history buttons.
     * keepPosition uses it to hold the view steady while content above changes.
     */
    private View firstTranscriptAnchor() {
        int top = transcriptScroll.getScrollY();
        for (int index = 0; index < transcript.getChildCount(); index++) {
            View child = transcript.getChildAt(index);
            if (child == earlierMessagesButton || child == earlierAnnounceButton
                    || child.getVisibility() != View.VISIBLE) continue;
            if (child.getBottom() > top) return child;
        }
        return null;
    }

    /**
     * Loads the next page: from the cloud when the local window cannot cover it, otherwise by
     * widening the rendered window.
     */
    private void loadEarlierMessages() {
        if (transcript == null || !historyLoaded || conversationRestorePending
                || loadingEarlierMessages
                || dialog == null || !dialog.isShowing()
                || !"chat".equals(accountSection)) return;
        if (conversationRestore != null && conversationRestore.hasEarlier()) {
            ArrayList<Message> merged = transcriptHistory();
            // Example: with 35 hidden messages the next page starts at index 15. The cloud is
            // asked when it has earlier messages newer than that one's time, or when fewer than 20
            // are hidden.
            boolean needsOlderThanWindow = unrenderedMessages < HISTORY_PAGE
                    || conversationRestore.hasEarlierAfter(
                    merged.get(unrenderedMessages - HISTORY_PAGE).createdAt);
            // A cloud load that started returns here; its listener re-renders.
            if (needsOlderThanWindow && conversationRestore.loadEarlier()) {
                return;
            }
        }
        if (unrenderedMessages > 0) renderHistoryWindow(true);
    }

    /**
     * Chooses which messages of transcriptHistory are on screen. Normally that is the newest 20.
     * Once expanded, the oldest rendered one is kept, and includeEarlier reaches 20 further back,
     * stopping short of any time after which the cloud still has earlier messages.
     */
    private void renderHistoryWindow(boolean includeEarlier) {
        if (transcript == null) return;
        boolean preserveScroll = includeEarlier || !followingLatest();
        if (preserveScroll) transcriptScroll.keepPosition(firstTranscriptAnchor());
        ArrayList<Message> all = transcriptHistory();
        // Example: 50 messages give a start of 30, with 30 hidden. A pull for earlier messages
        // with the first rendered one at 30 moves the start to 10.
        int desiredStart = Math.max(0, all.size() - HISTORY_PAGE);
        boolean expanded = includeEarlier || historyExpanded;
        if (expanded) {
            int firstRendered = 0;
            while (firstRendered < all.size()
                    && !isRendered(all.get(firstRendered))) firstRendered++;
            if (firstRendered < all.size()) {
                desiredStart = includeEarlier
                        ? Math.max(0, firstRendered - HISTORY_PAGE)
                        : firstRendered;
                if (includeEarlier && conversationRestore != null) {
                    while (desiredStart < firstRendered
                            && conversationRestore.hasEarlierAfter(
                            all.get(desiredStart).createdAt)) {
                        desiredStart++;
                    }
                }
            }
        }
        if (includeEarlier) historyExpanded = true;
        unrenderedMessages = desiredStart;
        // Views before the start, or whose message time changed after a restore, are removed so
        // they can be re-inserted in order.
        for (int index = 0; index < all.size(); index++) {
            Message item = all.get(index);
            if (isRendered(item) && (index < desiredStart || !Objects.equals(
                    item.createdAt, transcriptTimes.get(item.renderedView)))) {
                removeTranscriptView(item.renderedView);
                releasePreview(item);
                item.renderedView = null;
            }
        }
        // Rendered newest first with afterEqualTime, so each older message with the same time goes
        // in front.
        for (int index = all.size() - 1; index >= desiredStart; index--) {
            Message item = all.get(index);
            if (!isRendered(item)) renderMessage(item, true);
        }
        updateEarlierMessagesButton();
        if (!preserveScroll) scrollToLatest();
    }

    private void renderLatestMessages() {
        renderHistoryWindow(false);
        renderAnnouncements();
    }

    /**
     * Removes earlier pages from view and memory, and resets the expansion.
     */
    private void clearEarlierMessages() {
        for (Message historical : earlierMessages) {
            removeTranscriptView(historical.renderedView);
            releasePreview(historical);
        }
        earlierMessages.clear();
        loadingEarlierMessages = false;
        historyExpanded = false;
    }

    /**
     * Cancels the pending read check and any scroll restore, for times when the transcript is
     * hidden.
     */
    private void pauseOlderMessages() {
        if (transcript == null) return;
        transcript.removeCallbacks(acknowledgeVisibleAnnouncements);
        transcriptScroll.clearPosition();
    }

    /**
     * Confirmation card with two buttons; the disabled argument is forwarded as afterEqualTime.
     * Each button re-checks ownership and canConfirm, and the card is disabled once the attachment
     * UI accepts the choice.
     */
    private void renderAttachmentConfirmation(Message m, boolean disabled) {
        AssistantAttachmentUi.Entry entry = m.attachment;
        Dialog owner = dialog;
        LinearLayout container = new BubbleColumn(host, true);
        container.setBackground(
                new ConversationBubbleDrawable(host, 0xfff5f5f5, false));
        container.setPadding(dp(22), dp(10), dp(12), dp(10));
        container.addView(text(m.text, 14, 0xff171717, false));
        Button question = inlineButton(t("用于这个文件", "Применить к файлу"), () -> {
            if (!m.confirmationActive || !ownsInline(entry, owner)
                    || !attachments.canConfirm(entry, m.confirmationQuestion,
                    m.confirmationWeb)) return;
            if (attachments.start(entry, "custom", m.confirmationQuestion,
                    lang(), m.confirmationWeb)) {
                m.confirmationActive = false;
            }
            refreshAttachment(entry);
        });
        Button ordinary = inlineButton(t("作为普通问题", "Обычный вопрос"), () -> {
            if (!m.confirmationActive || !ownsInline(entry, owner)
                    || !attachments.canConfirm(entry, m.confirmationQuestion,
                    m.confirmationWeb)) return;
            if (attachments.confirmOrdinary(entry, m.confirmationQuestion,
                    m.confirmationWeb)) {
                m.confirmationActive = false;
            }
            refreshAttachment(entry);
        });
        m.inlineButtons.add(question);
        m.inlineButtons.add(ordinary);
        add(container, question, 8);
        add(container, ordinary, 5);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
        params.gravity = Gravity.START;
        addMessageView(m, container, params, disabled);
        updateAttachmentMessage(m);
    }

    /**
     * Readable heading for a badge: images and files are localised, Word and PPT are grouped, and
     * any other badge is shown as it is.
     */
    private String fileHeading(String format, String name) {
        String kind = fileBadge(format, name);
        switch (kind) {
            case "IMG": return t("图片", "Фото");
            case "DOC":
            case "DOCX": return "Word";
            case "PPT":
            case "PPTX": return "PPT";
            case "FILE": return t("文件", "Файл");
            default: return kind;
        }
    }

    /**
     * File card: a 92 dp preview with badge and status, with an action button on each side when a
     * live entry exists. Restored records without an entry show only the preview.
     */
    private void renderAttachmentCard(Message m, boolean disabled) {
        releasePreview(m);
        AssistantAttachmentUi.Entry entry = m.attachment;
        JSONObject saved = m.savedFile;
        if (entry == null && saved == null) return;
        String rawName = entry == null ? saved.optString("name", "") : entry.name;
        String heading = fileHeading(entry == null
                ? saved.optString("format", "") : entry.format, rawName);
        LinearLayout card = new LinearLayout(host);
        card.setGravity(Gravity.CENTER_HORIZONTAL); card.setOrientation(LinearLayout.VERTICAL);
        LinearLayout stage = new LinearLayout(host); stage.setGravity(Gravity.CENTER);
        FrameLayout preview = new FrameLayout(host);
        GradientDrawable pb = PreviewDialogStyle.round(host, 0xfff5f5f5, 46);
        pb.setStroke(dp(1), 0xffe4e4e4); preview.setBackground(pb); preview.setClipToOutline(true);
        m.previewImage = new ImageView(host); m.previewImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        preview.addView(m.previewImage, new FrameLayout.LayoutParams(-1, -1));
        m.previewBadge = text(heading, 17, 0xff171717, true); m.previewBadge.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams badgeLp = new FrameLayout.LayoutParams(-1, -1);
        badgeLp.bottomMargin = dp(15); preview.addView(m.previewBadge, badgeLp);
        // A saved card reads "done" only when its saved state was complete. Any other saved state
        // reads "from history".
        String live = saved != null && "complete".equals(saved.optString("state"))
                ? t("已完成", "Готово")
                : t("历史附件", "Из истории");
        m.liveLabel = text(live, 10, 0xff171717, false);
        m.liveLabel.setGravity(Gravity.CENTER); m.liveLabel.setSingleLine(true);
        m.liveLabel.setPadding(dp(4), dp(2), dp(4), dp(2));
        m.liveLabel.setBackground(PreviewDialogStyle.round(host, 0xecffffff, 9));
        FrameLayout.LayoutParams liveLp = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        liveLp.bottomMargin = dp(10); preview.addView(m.liveLabel, liveLp);
        preview.setContentDescription(heading + " · " + live);
        // A long press copies the file name after safeName removes paths and control characters.
        String safeName = rawName;
        preview.setOnLongClickListener(view -> {
            copyChatText(AttachmentRecordPolicy.safeName(safeName));
            return true;
        });
        Dialog owner = dialog;
        if (entry != null) {
            m.leftFileAction = attachmentButton(
                    () -> useAttachmentCard(m, owner, true));
            LinearLayout.LayoutParams op = new LinearLayout.LayoutParams(
                    0, dp(36), 1f);
            op.rightMargin = dp(8); stage.addView(m.leftFileAction, op);
        }
        stage.addView(preview, new LinearLayout.LayoutParams(dp(92), dp(92)));
        if (entry != null) {
            m.rightFileAction = attachmentButton(
                    () -> useAttachmentCard(m, owner, false));
            LinearLayout.LayoutParams op = new LinearLayout.LayoutParams(
                    0, dp(36), 1f);
            op.leftMargin = dp(8); stage.addView(m.rightFileAction, op);
        }
        card.addView(stage, new LinearLayout.LayoutParams(-1, -2));
        m.fileError = text("", 12, 0xff8b4f49, false); m.fileError.setGravity(Gravity.CENTER);
        m.fileError.setVisibility(View.GONE); add(card, m.fileError, 6);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(268), -2);
        params.gravity = Gravity.CENTER_HORIZONTAL; addMessageView(m, card, params, disabled);
        m.previewCard = preview;
        if (entry == null) loadAttachmentPreview(m); else updateAttachmentMessage(m);
    }


    /**
     * Handles the two card buttons. It pauses running custom tasks, refuses while another file is
     * processing, retries an unfinished action, starts an idle pending file, or follows up a
     * completed one.
     */
    private void useAttachmentCard(Message textMessage,Dialog currentDialog,boolean left) {
        AssistantAttachmentUi.Entry uploaded = textMessage.attachment;
        Button button = left ? textMessage.leftFileAction : textMessage.rightFileAction;
        if (!ownsInline(uploaded,currentDialog)
                || uploaded.wholeRejected
                || button == null || !button.isEnabled() || button.getVisibility() != View.VISIBLE) return;
        if (uploaded.processing) {
            // Running translate or summarize tasks cannot be paused from here.
            if (left && !"translate".equals(uploaded.action)
                    && !"summarize".equals(uploaded.action)) attachments.cancel(uploaded);
            return;
        }
        if (attachments.isProcessing()) {
            status(t("请等当前文件处理完成。","Дождитесь завершения текущей обработки."));
            return;
        }
        if (!actions.allowPaidAction()) return;
        String requested = left ? "translate" : "summarize";
        // An action that already finished is not repeated.
        if (uploaded.completedAction(requested)) return;
        if (!uploaded.action.isEmpty() && !uploaded.complete) {
            // For an unfinished action, the left button retries only a translate task and the
            // right button retries any other action.
            if (requested.equals(uploaded.action)
                    || !(left || "translate".equals(uploaded.action))) {
                attachments.retry(uploaded);
            }
            return;
        }
        automaticAttachment = null;
        uploadQuestion = "";
        // An idle entry starts only when adoptPending accepts it.
        if (uploaded.action.isEmpty() && attachments.adoptPending(uploaded)) {
            attachments.start(uploaded,requested,"",lang(),webSearchEnabled);
        } else if (uploaded.complete) {
            followAttachment(uploaded,requested,"");
        }
    }

    /**
     * Example: name "scan.HEIC" gives IMG, format "docx" gives DOCX, and a name ending ".tar" with
     * no known format gives FILE.
     */
    private static String fileBadge(String format,String name) {
        if ("image".equals(format)
                || name.toLowerCase(Locale.ROOT).matches(".*\\.(jpe?g|png|webp|heic|heif|gif|bmp)$")) {
            return "IMG";
        }
        // A known format wins over the extension. Otherwise the extension is tried.
        if (format != null && format.matches("pdf|docx?|pptx?|xlsx?|txt")) {
            return format.toUpperCase(Locale.ROOT);
        }
        int dot = name.lastIndexOf('.');
        if (dot >= 0) {
            String extension = name.substring(dot + 1).toLowerCase(Locale.ROOT);
            if (extension.matches("pdf|docx?|pptx?|xlsx?|txt")) return extension.toUpperCase(Locale.ROOT);
        }
        return "FILE";
    }

    /**
     * Loads a thumbnail once per identity: message id, URI, name and MIME type. Saved records load
     * by name alone, with JPEG assumed for image names.
     */
    private void loadAttachmentPreview(Message message) {
        AssistantAttachmentUi.Entry item = message.attachment;
        if (message.previewCard == null || dialog == null) return;
        String name = item == null ? message.savedFile.optString("name", "") : item.name;
        String format = item == null ? message.savedFile.optString("format", "") : item.format;
        String mime = item == null || item.mime.isEmpty()
                ? ("IMG".equals(fileBadge(format, name)) ? "image/jpeg" : "")
                : item.mime;
        Uri source = item == null ? null : item.uri;
        String identity = message.id + "\n" + source + "\n" + name + "\n" + mime;
        if (identity.equals(message.previewKey)) return;
        AssistantAttachmentPreview.Handle previous = message.previewHandle;
        message.previewKey = identity;
        Dialog expectedDialog = dialog;
        View card = message.previewCard;
        // Thumbnails are at most 320 px. The new load starts before the old handle is cancelled.
        message.previewHandle = attachmentPreviews.load(
                message.id, source, name, mime, Math.min(320, dp(92)),
                result -> host.runOnUiThread(() -> {
                    // Ignore results for a card that was replaced or a sheet that was closed meanwhile.
                    if (closed || dialog != expectedDialog || !expectedDialog.isShowing()
                            || message.previewCard != card || !history.contains(message)
                            || !identity.equals(message.previewKey)) return;
                    // Without a thumbnail the text badge stays visible.
                    if (result.thumbnail != null) {
                        message.previewImage.setImageBitmap(result.thumbnail);
                        message.previewBadge.setVisibility(View.GONE);
                    } else {
                        message.previewImage.setImageDrawable(null);
                        message.previewBadge.setVisibility(View.VISIBLE);
                    }
                }));
        if (previous != null) previous.cancel();
    }

    /**
     * Cancels loading and forgets the preview views, so a re-render starts fresh.
     */
    private void releasePreview(Message message) {
        if (message.previewHandle != null) message.previewHandle.cancel();
        message.previewHandle = null;
        message.previewKey = "";
        message.previewCard = null;
        message.previewImage = null;
        message.previewBadge = null;
    }

    /**
     * Debounces saves to 500 ms after the last change. Before history loads it only marks the save
     * as wanted.
     */
    private void scheduleConversationSave() {
        historySaveWanted = true;
        if (!historyLoaded || closed) return;
        scene.removeCallbacks(saveConversation);
        scene.postDelayed(saveConversation,500);
    }

    /**
     * Saves history and chat turns now. It is skipped before load, when nothing changed, or after
     * the store closed.
     */
    private void flushConversation() {
        scene.removeCallbacks(saveConversation);
        if (!historyLoaded || !historySaveWanted || storeClosed) return;
        historySaveWanted = false;
        JSONArray turns = new JSONArray(); String scope = turnScope;
        for (ChatTurn turn : chatTurns) {
            turns.put(json("question",turn.question,"reply",turn.reply));
        }
        // When this session has no turns, no requests and no client scope, the stored remembered
        // turns are written back so they are not lost.
        if (turns.length() == 0 && ordinaryRequests == 0 && turnScope.isEmpty()
                && !rememberedScope.isEmpty()) {
            turns = rememberedTurns; scope = rememberedScope;
        }
        conversationStore.save(conversationRecords(), turns, scope);
    }

    /**
     * Serialises history for the store. Kinds other than text, file, part and notice, such as
     * confirm, are stored as a generic notice.
     */
    private JSONArray conversationRecords() {
        JSONArray records = new JSONArray();
        for (Message message : history) {
            String kind = message.kind;
            String text = message.text;
            if (!"text".equals(kind) && !"file".equals(kind)
                    && !"part".equals(kind) && !"notice".equals(kind)) {
                kind = "notice";
                text = t("文件操作记录。", "Запись о задаче с файлом.");
            }
            JSONObject record = json(
                    "id", message.id,
                    "user", message.user,
                    "kind", kind,
                    "text", text,
                    "createdAt", message.createdAt);
            JSONArray sources = new JSONArray();
            for (AssistantChatClient.Source source : message.sources) {
                sources.put(json("title", source.title, "url", source.url));
            }
            put(record, "sources", sources);
            // Cloud fields are written only for messages that came from the cloud or were matched
            // with it.
            if (!message.cloudConversationId.isEmpty()) {
                put(record, "cloudConversationId", message.cloudConversationId);
                put(record, "cloudRevision", message.cloudRevision);
                put(record, "createdAt", message.createdAt);
            }
            // Live entries save name, format, action, completion state and counts. Restored cards
            // keep their saved JSON.
            if ("file".equals(kind)) {
                AssistantAttachmentUi.Entry item = message.attachment;
                JSONObject file = item == null ? message.savedFile : json(
                        "name", item.name,
                        "format", item.format,
                        "action", item.action,
                        "state", item.complete ? "complete" : "interrupted",
                        "total", item.total,
                        "done", item.items.size());
                if (file != null) put(record, "file", file);
            }
            if ("part".equals(kind)) {
                AssistantAttachmentUi.Item item = message.attachmentItem;
                // The index is 1-based within the entry's items.
                JSONObject part = item == null ? message.savedPart : json(
                        "label", item.label,
                        "source", item.result.source,
                        "target", item.result.target,
                        "hasText", item.result.hasText,
                        "index", message.attachment.items.indexOf(item) + 1,
                        "total", message.attachment.total);
                if (part != null) put(record, "part", part);
            }
            records.put(record);
        }
        return records;
    }

    /**
     * First merge of stored records with messages added before the load. Stored ones come first,
     * duplicates by id are dropped, and only the newest 96 remain.
     */
    private void restoreConversation(JSONObject stored) {
        // Runs once. Once both the sheet and the store are closed, there is nothing to load into.
        if (historyLoaded || closed && storeClosed) return;
        JSONArray array = stored.optJSONArray("records");
        ArrayList<Message> restored = new ArrayList<>(); HashSet<String> ids = new HashSet<>();
        if (array != null) for (int i = 0; i < array.length(); i++) {
            JSONObject record = array.optJSONObject(i); if (record == null) continue;
            Message message = restoredMessage(record);
            if (message != null && ids.add(message.id)) restored.add(message);
        }
        for (Message message : history) {
            if (ids.add(message.id)) restored.add(message);
        }
        while (restored.size() > HISTORY_LIMIT) restored.remove(0);
        // Views of dropped messages are removed.
        for (Message removed : history) if (!restored.contains(removed)) {
            removeTranscriptView(removed.renderedView); releasePreview(removed);
        }
        history.clear(); history.addAll(restored);
        rememberedScope = stored.optString("contextScope", "");
        JSONArray turns = stored.optJSONArray("turns");
        rememberedTurns = turns == null ? new JSONArray() : turns;
        // historyLoaded must be true before uploads and turns are restored, because both check it.
        historyLoaded = true; restorePendingUploadCards(); restoreRememberedTurns();
        if (!closed) startConversationRestore();
        if (!closed && transcript != null) {
            renderLatestMessages(); refreshChatState();
            // A greeting appears only when nothing has been asked yet, and a deferred welcome wins
            // over the plain greeting.
            if (ordinaryRequests == 0 && pendingQuestion == null) {
                if (welcomeAfterLoad) requestWelcome(welcomeName);
                else if (history.isEmpty() && !conversationRestorePending) answer(t("你好，我是万俄大翻译。想聊什么？","Привет! Я — 万俄大翻译. О чём поговорим?"), null);
            }
        }
        // Saves the merged result at once. If the sheet was closed meanwhile, the store closes
        // after this save.
        welcomeAfterLoad = false; historySaveWanted = true; flushConversation();
        if (closed) closeConversationStore();
    }

    /**
     * Starts or nudges cloud restore. It needs loaded history, an open store, a config, and a
     * shown sheet on the chat section.
     */
    private void startConversationRestore() {
        if (closed || !historyLoaded || storeClosed || conversationRestoreConfig == null
                || transcript == null || dialog == null || !dialog.isShowing()
                || !"chat".equals(accountSection)) return;
        if (conversationRestore != null) { conversationRestore.kick(); return; }
        long generation = ++conversationRestoreGeneration;
        // Local messages are saved first so the sync sees them.
        historySaveWanted = true; flushConversation();
        conversationRestore = new AssistantHistoryRestoreSync(
                conversationRestoreConfig, conversationRestoreDeviceToken, conversationStore,
                new AssistantHistoryRestoreSync.Listener() {
                    // Snapshots from a replaced sync are dropped by the generation check.
                    @Override public void restored(JSONObject snapshot, boolean earlier) {
                        if (!closed && generation == conversationRestoreGeneration) {
                            applyRestoredConversation(snapshot, earlier);
                        }
                    }

                    @Override public void state(boolean active, boolean failed, boolean earlier) {
                        if (closed || generation != conversationRestoreGeneration) return;
                        // Earlier pages drive the loading flag and a failure notice. The first
                        // load drives the pending flag.
                        if (earlier) {
                            loadingEarlierMessages = active;
                            if (failed && transcript != null && "chat".equals(accountSection)) {
                                AppNotice.show(host, t("无法加载更早的消息，请重试。", "Не удалось загрузить предыдущие сообщения. Повторите."));
                            }
                        } else {
                            conversationRestorePending = active;
                            if (!active && transcript != null && pendingQuestion == null && history.isEmpty()) {
                                status(failed ? t("聊天记录暂时无法恢复，请稍后重试。", "История чата пока недоступна. Повторите позже.") : "");
                                // After a successful first restore that left history empty, the
                                // plain greeting is shown unless a rebuild, a welcome or an
                                // earlier page is expected.
                                if (!failed && !rebuildingSheet && !welcoming && !welcomeAfterLoad
                                        && !conversationRestore.hasEarlier() && "chat".equals(accountSection)) {
                                    answer(t("你好，我是万俄大翻译。想聊什么？", "Привет! Я — 万俄大翻译. О чём поговорим?"), null);
                                }
                            }
                        }
                        updateEarlierMessagesButton();
                    }
                });
        conversationRestore.kick();
    }

    /**
     * Bumps the generation so the old listener stops, then closes the sync.
     */
    private void closeConversationRestore() {
        conversationRestoreGeneration++;
        loadingEarlierMessages = false; conversationRestorePending = false;
        if (conversationRestore != null) { conversationRestore.close(); conversationRestore = null; }
    }

    /**
     * Merges a cloud snapshot. Hidden entries and conversations are removed locally, known
     * messages take the cloud ids, revision and time, and new ones join history, or
     * earlierMessages for earlier pages.
     */
    private void applyRestoredConversation(JSONObject snapshot, boolean earlier) {
        if (closed || !historyLoaded || storeClosed) return;
        HashSet<String> hiddenEntries = new HashSet<>(); HashSet<String> hiddenConversations = new HashSet<>();
        JSONArray hiddenEntryArray = snapshot.optJSONArray("restoreHiddenEntries");
        JSONArray hiddenConversationArray = snapshot.optJSONArray("restoreHiddenConversations");
        if (hiddenEntryArray != null) for (int i = 0; i < hiddenEntryArray.length(); i++) {
            hiddenEntries.add(hiddenEntryArray.optString(i));
        }
        if (hiddenConversationArray != null) for (int i = 0; i < hiddenConversationArray.length(); i++) {
            hiddenConversations.add(hiddenConversationArray.optString(i));
        }
        // The scroll position is held for earlier pages, or when the user is not at the end.
        if (transcriptScroll != null && (earlier || !followingLatest())) {
            transcriptScroll.keepPosition(firstTranscriptAnchor());
        }
        boolean changed = removeHiddenMessages(history, hiddenEntries, hiddenConversations);
        removeHiddenMessages(earlierMessages, hiddenEntries, hiddenConversations);
        LinkedHashMap<String, Message> byId = new LinkedHashMap<>();
        for (Message message : history) byId.put(message.id, message);
        HashSet<String> earlierIds = new HashSet<>();
        for (Message message : earlierMessages) earlierIds.add(message.id);
        ArrayList<Message> olderRecords = new ArrayList<>(20);
        JSONArray records = snapshot.optJSONArray("records");
        if (records != null) for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.optJSONObject(i); if (record == null) continue;
            Message restored = restoredMessage(record);
            if (restored == null || hiddenEntries.contains(restored.id)
                    || hiddenConversations.contains(restored.cloudConversationId)) continue;
            Message local = byId.get(restored.id);
            if (local != null) {
                if (!restored.cloudConversationId.isEmpty()) {
                    local.cloudConversationId = restored.cloudConversationId;
                    local.cloudRevision = restored.cloudRevision;
                    local.createdAt = restored.createdAt;
                }
            } else if (!earlierIds.contains(restored.id)) {
                // Messages already in earlierMessages are not duplicated.
                if (earlier) olderRecords.add(restored); else byId.put(restored.id, restored);
            }
        }
        if (earlier) earlierMessages.addAll(0, olderRecords);
        if (!earlier) {
            history.clear(); history.addAll(byId.values());
            Collections.sort(history, (a, b) -> Long.compare(a.createdAt, b.createdAt));
            // Overflow beyond 96 moves to earlierMessages when rendered, as eviction does in
            // appendStoredMessage.
            while (history.size() > HISTORY_LIMIT) {
                Message message = history.remove(0);
                if (isRendered(message)) earlierMessages.add(message); else releasePreview(message);
            }
        }
        if (transcript != null) { renderHistoryWindow(earlier); refreshChatState(); }
        // Saves after a first-page merge or any removal. Earlier pages alone are not saved.
        if (!earlier || changed) { historySaveWanted = true; flushConversation(); }
    }

    /**
     * Removes messages whose id or cloud conversation is hidden, together with their views and
     * previews, and reports whether any were removed.
     */
    private boolean removeHiddenMessages(List<Message> target,
            HashSet<String> hiddenEntries, HashSet<String> hiddenConversations) {
        boolean changed = false;
        for (Iterator<Message> iterator = target.iterator(); iterator.hasNext();) {
            Message item = iterator.next();
            if (!hiddenEntries.contains(item.id) && !hiddenConversations.contains(item.cloudConversationId)) continue;
            removeTranscriptView(item.renderedView); releasePreview(item); iterator.remove(); changed = true;
        }
        return changed;
    }

    /**
     * Brings back stored turns as chat context when history is loaded, nothing has been asked yet,
     * and the client scope equals the stored scope.
     */
    private void restoreRememberedTurns() {
        if (!historyLoaded || ordinaryRequests != 0 || turnScope.isEmpty()
                || !turnScope.equals(rememberedScope)) return;
        chatTurns.clear();
        JSONArray records = conversationRecords();
        // Only the last three remembered turns are brought back as chat context.
        for (int i =  Math.max(0,rememberedTurns.length()- 3); i < rememberedTurns.length();i++) {
            // Example: five stored turns restore the ones at indices 2, 3 and 4.
            JSONObject stored = rememberedTurns.optJSONObject(i);
            if (stored == null) continue;
            String question = stored.optString("question",""),reply = stored.optString("reply","");
            // Turns that are empty, exceed the length limits, look like credentials, or came from
            // old file exchanges are skipped.
            if (!question.isEmpty() && !reply.isEmpty() && question.length() <= MAX_INPUT_CHARS
                    && reply.length() <= MAX_REPLY_CONTEXT && !AssistantChatClient.hasCredentialText(question)
                    && !AssistantChatClient.hasCredentialText(reply)
                    && !AssistantAttachmentIntent.isLegacyFileTurn(records, question, reply)) {
                chatTurns.add(new ChatTurn(question, reply));
            }
        }
    }

    /**
     * Builds a message from a stored record. Absent fields fall back to a text message, revision 1
     * and time 0.
     */
    private Message restoredMessage(JSONObject record) {
        String kind = record.optString("kind","text");
        List<AssistantChatClient.Source> sources = Collections.emptyList();
        try {
            // Bad source data leaves the list empty.
            sources = AssistantChatClient.decodeSources(json("sources",record.optJSONArray("sources")));
        } catch (Exception ignored) {}
        Message message = new Message(record.optBoolean("user"),
                record.optString("text",""), null, sources);
        message.id = record.optString("id", message.id);
        message.kind = kind;
        message.cloudConversationId = record.optString("cloudConversationId", "");
        message.cloudRevision = record.optInt("cloudRevision", 1);
        message.createdAt = record.optLong("createdAt", 0);
        message.savedFile = record.optJSONObject("file");
        message.savedPart = record.optJSONObject("part");
        // A file record without its saved file data cannot be shown, so it is dropped.
        return "file".equals(kind) && message.savedFile == null ? null : message;
    }

    /**
     * Closes the store once and clears in-memory history, context and record bookkeeping.
     */
    private void closeConversationStore() {
        if (storeClosed) return;
        storeClosed = true; conversationStore.close();
        clearEarlierMessages();
        for (Message message : history) releasePreview(message);
        history.clear(); chatTurns.clear(); fileTurns.clear();
        rememberedTurns = new JSONArray(); attachmentRecordStates.clear();
        emittedConversationRecords.clear();
    }

    // Builds an object from alternating key and value arguments.
    private static JSONObject json(Object... values) {
        // Example: json("a", 1, "b", "x") gives {"a":1,"b":"x"}. A trailing key without a value is
        // ignored.
        JSONObject value = new JSONObject();
        for (int i = 0; i + 1 < values.length; i += 2) put(value, (String) values[i], values[i + 1]);
        return value;
    }

    private static void put(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Compact 12 sp single-line button for cards.
     */
    private Button inlineButton(String label, Runnable action) {
        Button button = button(label, false, action);
        button.setTextSize(12f);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setPadding(dp(4), 0, dp(4), 0);
        button.setSingleLine(true);
        button.setMaxLines(1);
        button.setEllipsize(TextUtils.TruncateAt.END);
        return button;
    }

    /**
     * Two-line variant for card actions, so a status line fits under the label.
     */
    private Button attachmentButton(Runnable action) {
        Button button = inlineButton("", action);
        button.setMinimumHeight(0);
        button.setSingleLine(false);
        button.setMaxLines(2);
        return button;
    }

    /**
     * Puts the text on the clipboard and confirms. Empty text does nothing.
     */
    private void copyChatText(String text) {
        ClipboardManager clipboard = (ClipboardManager) host.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null || text == null || text.isEmpty()) return;
        try {
            clipboard.setPrimaryClip(ClipData.newPlainText("万俄大翻译", text));
            AppNotice.show(host, t("已复制", "Скопировано"));
        } catch (RuntimeException e) {
            AppNotice.show(host, t("复制失败，请重试。", "Не удалось скопировать. Повторите."));
        }
    }

    private void openSource(String url) {
        if (actions.requiredUpdateBlocked()) return;
        // Only http and https links are opened.
        if (url == null || !(url.startsWith("https://") || url.startsWith("http://"))) return;
        try {
            host.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (RuntimeException e) {
            AppNotice.show(host, t("暂时打不开这个来源。", "Не удалось открыть источник."));
        }
    }

    private void scrollToLatest() {
        // The scroll waits for layout when a layout is pending.
        if (transcriptScroll != null && transcript != null) transcriptScroll.scrollToEnd(transcript);
    }

    /**
     * Empty text hides the status line.
     */
    private void status(String message) {
        if (chatStatus == null) return;
        chatStatus.setText(message);
        chatStatus.setVisibility(message.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Opens the tutorial chapter library in place of the sheet. Quick start launches the coach,
     * and closing the library hides everything.
     */
    private void startCoach() {
        if (actions.requiredUpdateBlocked() || closed || host.isFinishing() || host.isDestroyed()
                || paymentInFlight() || tutorialLibrary != null) return;
        String lang = lang();
        attachments.stop();
        stopVoice();
        detachDialog();
        tutorialLibrary = new TutorialLibraryDialog(host, lang, FormalTutorialCatalog.CHAPTERS,
                new TutorialLibraryDialog.Listener() {
                    @Override
                    public void quickStart(TutorialLibraryDialog current) { quickStart(current, ""); }

                    @Override
                    public void quickStart(TutorialLibraryDialog current, String guideId) {
                        if (tutorialLibrary != current) return;
                        tutorialLibrary = null;
                        // A required update or a shutdown during the library closes everything
                        // instead of starting the coach.
                        if (closed || actions.requiredUpdateBlocked()) hide();
                        else startQuickCoach(guideId);
                    }

                    @Override
                    public void closed(TutorialLibraryDialog current) {
                        if (tutorialLibrary != current) return;
                        tutorialLibrary = null;
                        hide();
                    }
                });
        markShowing(true);
        tutorialLibrary.show();
    }

    private void startQuickCoach() { startQuickCoach(""); }

    /**
     * Adds the full-screen coach overlay to the scene and shows the page for guideId, or the first
     * page when the id is unknown.
     */
    private void startQuickCoach(String guideId) {
        if (actions.requiredUpdateBlocked()) return;
        attachments.stop();
        stopVoice();
        detachDialog();
        coach = new FrameLayout(host);
        coach.setClickable(true);
        coach.setFocusable(true);
        coach.setContentDescription(t("新手教学", "Обучение"));
        pointer = new CoachPointer();
        coach.addView(pointer, new FrameLayout.LayoutParams(-1, -1));
        coach.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> positionCoach());
        coach.setOnApplyWindowInsetsListener((v, insets) -> { v.post(this::positionCoach); return insets; });
        scene.addView(coach, new FrameLayout.LayoutParams(-1, -1));
        coach.requestApplyInsets();
        markShowing(true);
        int start = 0;
        for (int i = 0; i < STEPS.length; i++)
            if (STEPS[i].target.equals(guideId)) { start = i; break; }
        showStep(start);
    }

    /**
     * Builds a coach page: a card with avatar, step count and title, a caption kept transparent
     * until speech starts, and back and next buttons. Face-to-face pages also start the host's
     * facing tutorial.
     */
    private void showStep(int index) {
        if (coach == null) return;
        subtitles.stopFacingTutorialGesture();
        stopVoice();
        // Captured after stopVoice, so only this page's speech callbacks reveal the caption.
        final int generation = voiceGeneration;
        coachIndex = index;
        Step step = index == STEPS.length ? DONE : STEPS[index];
        boolean faceToFaceGuide = "facing-swap".equals(step.target) || "facing-divider".equals(step.target);
        if (faceToFaceGuide) {
            actions.beginFacingTutorial();
            subtitles.startFacingTutorialGesture(step.target);
        } else {
            actions.endFacingTutorial();
        }
        String text = t(step.zh, step.ru);

        if (coachPanelScroll != null) coach.removeView(coachPanelScroll);
        if (coachPortrait != null) coachPortrait.setHostActive(false);
        coachCard = column();
        coachCard.setPadding(dp(14), dp(11), dp(14), dp(13));
        GradientDrawable cardBg = PreviewDialogStyle.round(host, -1, 0);
        float coachRadius = dp(22);
        // Only the bottom corners are rounded.
        cardBg.setCornerRadii(new float[]{0, 0, 0, 0, coachRadius, coachRadius, coachRadius, coachRadius});
        coachCard.setBackground(cardBg);
        coachPanelScroll = new ScrollView(host);
        coachPanelScroll.setFillViewport(false);
        coachPanelScroll.setClipToOutline(true);
        coachPanelScroll.setBackground(cardBg.getConstantState().newDrawable().mutate());
        coachPanelScroll.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        coachPanelScroll.setElevation(dp(4));
        coachPanelScroll.addView(coachCard, new FrameLayout.LayoutParams(-1, -2));
        FrameLayout.LayoutParams panelLp = new FrameLayout.LayoutParams(-1, -2, Gravity.TOP);
        coach.addView(coachPanelScroll, panelLp);
        coachCard.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> positionCoach());

        LinearLayout top = new LinearLayout(host);
        top.setGravity(Gravity.CENTER_VERTICAL);
        coachPortrait = newPortrait();
        top.addView(coachPortrait, new LinearLayout.LayoutParams(dp(44), dp(44)));
        LinearLayout titles = column();
        titles.setPadding(dp(6), 0, 0, 0);
        // Example: index 2 shows "· 3/11" with the current eleven pages.
        addText(titles, index == STEPS.length ? t("新手教学", "Обучение")
                        : t("新手教学", "Обучение") + " · " + (index + 1) + "/" + STEPS.length,
                12, -10329502, false, 0);
        addText(titles, t(step.zhTitle, step.ruTitle), 17, -15263977, true, 2);
        top.addView(titles, new LinearLayout.LayoutParams(0, -2, 1));
        Button close = PreviewDialogStyle.closeButton(host, this::hide);
        close.setContentDescription(t("退出引导", "Закрыть обучение"));
        LinearLayout.LayoutParams closeLp = new LinearLayout.LayoutParams(dp(44), dp(44));
        closeLp.leftMargin = dp(8);
        top.addView(close, closeLp);
        coachCard.addView(top);

        coachCaptionScroll = new ScrollView(host);
        coachCaptionScroll.setFillViewport(false);
        coachCaptionScroll.setNestedScrollingEnabled(true);
        coachCaptionScroll.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        coachCaption = text("", 15, -15263977, false);
        coachCaptionScroll.addView(coachCaption, new FrameLayout.LayoutParams(-1, -2));
        add(coachCard, coachCaptionScroll, 6);
        final TextView captionView = coachCaption;
        // The caption stays invisible until the voice starts.
        captionView.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        captionView.setText(text);
        // Transparent text keeps the caption's size for layout while hiding it until the voice
        // begins.
        captionView.setTextColor(Color.TRANSPARENT);
        captionView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

        LinearLayout actions = new LinearLayout(host);
        if (index > 0) addWeighted(actions, button(t("上一步", "Назад"), false,
                () -> showStep(index - 1)), false);
        // The last page reads "finish" and leads to DONE. DONE reads "start" and closes the coach.
        addWeighted(actions, button(index == STEPS.length ? t("开始使用", "Начать")
                        : index == STEPS.length - 1 ? t("完成引导", "Завершить")
                        : t("下一步", "Далее"),
                true, index == STEPS.length ? this::hide : () -> showStep(index + 1)), index > 0);
        add(coachCard, actions, 11);
        coach.post(this::positionCoach);
        // The slide-in is skipped when the system has animations turned off, on API 26 and later.
        if (Build.VERSION.SDK_INT < 26 || ValueAnimator.areAnimatorsEnabled()) {
            coachPanelScroll.setTranslationY(-dp(12));
            coachPanelScroll.setAlpha(0);
            coachPanelScroll.animate().translationY(0).alpha(1).setDuration(180).start();
        }
        // Pages that are not spoken show the caption at once.
        if (!step.spoken) {
            captionView.setTextColor(-15263977);
            captionView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            return;
        }
        // Either the speech start or the speech end reveals the caption, as long as the page is
        // still current.
        speak(index == STEPS.length ? "tour_done" : "tour_" + step.target.replace('-', '_'),
                text, coachPortrait, () -> {
            if (generation != voiceGeneration || coach == null) return;
            captionView.setTextColor(-15263977);
            captionView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        }, () -> {
            if (generation != voiceGeneration || coach == null) return;
            captionView.setTextColor(-15263977);
            captionView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        }, false);
    }

    /**
     * Places the coach card above or below the target and sizes it to fit.
     */
    private void positionCoach() {
        if (coach == null || coachCard == null || coachPanelScroll == null
                || pointer == null || coachIndex < 0) return;
        int width = pointer.getWidth(), height = pointer.getHeight();
        if (width == 0 || height == 0) return;
        FrameLayout.LayoutParams cardLp = (FrameLayout.LayoutParams) coachPanelScroll.getLayoutParams();
        String targetId = coachIndex == STEPS.length ? "" : STEPS[coachIndex].target;
        SubtitleView.TutorialTarget target = coachTarget(targetId);
        android.graphics.RectF targetRect = target == null ? null : target.bounds;

        // Insets from system bars and cutouts, read through the API that matches the SDK level.
        int insetLeft = 0, insetTop = 0, insetRight = 0, insetBottom = 0;
        WindowInsets insets = coach.getRootWindowInsets();
        if (insets != null) {
            if (Build.VERSION.SDK_INT >= 30) {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout());
                insetLeft = bars.left; insetTop = bars.top;
                insetRight = bars.right; insetBottom = bars.bottom;
            } else {
                insetLeft = insets.getSystemWindowInsetLeft();
                insetTop = insets.getSystemWindowInsetTop();
                insetRight = insets.getSystemWindowInsetRight();
                insetBottom = insets.getSystemWindowInsetBottom();
            }
        }
        int availableBottom = height - insetBottom - dp(8);
        int panelTop = 0;
        if (targetRect != null) {
            int targetTop = Math.round(targetRect.top) - dp(15);
            int targetBottom = Math.round(targetRect.bottom) + dp(15);
            int bottomRegion = availableBottom - targetBottom;
            int topRegion = targetTop - insetTop;
            // A target within 148 dp of the top with more room below puts the card under it.
            // Otherwise the card stays at the top and ends at the target. Example at 3× density
            // with no top inset: a target from 100 to 300 px gives a card top of 345 px.
            if (targetTop < dp(148) + insetTop && bottomRegion > topRegion) {
                panelTop = targetBottom;
                availableBottom -= panelTop;
            } else if (targetTop > 0) {
                availableBottom = targetTop;
            }
        }

        int safeLeft = insetLeft + dp(14), safeRight = insetRight + dp(14);
        int topPadding = panelTop == 0 ? insetTop + dp(11) : dp(11);
        if (coachCard.getPaddingLeft() != safeLeft || coachCard.getPaddingTop() != topPadding
                || coachCard.getPaddingRight() != safeRight) {
            coachCard.setPadding(safeLeft, topPadding, safeRight, dp(13));
        }
        // Height available to the card, at least 1 px.
        int cardAvailable = Math.max(1, availableBottom);
        // Fixed parts are the padding, the margins, and every child except the caption at its
        // measured height or 44 dp, whichever is larger.
        int fixedContentHeight = coachCard.getPaddingTop() + coachCard.getPaddingBottom();
        for (int i = 0; i < coachCard.getChildCount(); i++) {
            View child = coachCard.getChildAt(i);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) child.getLayoutParams();
            fixedContentHeight += lp.topMargin + lp.bottomMargin;
            if (child != coachCaptionScroll) fixedContentHeight += Math.max(dp(44), child.getMeasuredHeight());
        }
        int minimumCaptionHeight = coachCaption == null ? dp(24)
                : Math.max(dp(24), coachCaption.getLineHeight());
        // The card prefers 44% of the overlay height. It never goes below its fixed parts plus one
        // caption line, or above the available height.
        int preferredCardHeight = Math.round(height * 0.44f);
        int fixedHeight = fixedContentHeight + minimumCaptionHeight;
        int desiredHeight = Math.min(cardAvailable, Math.max(fixedHeight, preferredCardHeight));
        // When even the minimum content does not fit, the whole panel takes the
        // available height and scrolls.
        boolean exceedsAvailable = fixedHeight > cardAvailable;

        if (coachCaptionScroll != null && coachCaption != null) {
            int wrapWidth = Math.max(1, width - safeLeft - safeRight);
            coachCaption.measure(View.MeasureSpec.makeMeasureSpec(wrapWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int captionHeight;
            // When even the minimum does not fit, the caption keeps its full height and the whole
            // card scrolls within cardAvailable.
            if (exceedsAvailable) {
                captionHeight = coachCaption.getMeasuredHeight();
            } else {
                int captionBudget = Math.max(minimumCaptionHeight, desiredHeight - fixedContentHeight);
                captionHeight = Math.min(coachCaption.getMeasuredHeight(), captionBudget);
            }
            LinearLayout.LayoutParams captionLp =
                    (LinearLayout.LayoutParams) coachCaptionScroll.getLayoutParams();
            if (captionLp.height != captionHeight) {
                captionLp.height = captionHeight;
                coachCaptionScroll.setLayoutParams(captionLp);
            }
        }

        // -2 is wrap_content.
        int targetCardHeight = exceedsAvailable ? cardAvailable : -2;
        int expectedCardHeight = Math.min(cardAvailable, fixedContentHeight
                + (coachCaptionScroll == null ? 0 : coachCaptionScroll.getLayoutParams().height));
        if (cardLp.width != width || cardLp.height != targetCardHeight || cardLp.topMargin != panelTop
                || cardLp.leftMargin != 0 || cardLp.rightMargin != 0) {
            cardLp.width = width;
            cardLp.height = targetCardHeight;
            cardLp.topMargin = panelTop;
            cardLp.leftMargin = 0;
            cardLp.rightMargin = 0;
            coachPanelScroll.setLayoutParams(cardLp);
        }
        // Expected card bounds in the pointer's coordinates.
        android.graphics.RectF cardRect = new android.graphics.RectF(
                0, panelTop, width, panelTop + expectedCardHeight);
        // The expected card rect lets the pointer skip arrows that would overlap the card.
        pointer.update(targetId, target, cardRect);
    }

    /** Returns the target's bounds in the pointer's coordinates, or null when it is not shown. */
    private SubtitleView.TutorialTarget coachTarget(String target) {
        // An empty target name means nothing to highlight.
        if (target.isEmpty()) return null;
        SubtitleView.TutorialTarget tutorialTarget;
        if ("avatar".equals(target)) {
            if (!footerAvatar.isShown()
                    || footerAvatar.getHeight() <= 0 || footerAvatar.getWidth() <= 0) return null;
            float cx = footerAvatar.getWidth() / 2f;
            float cy = footerAvatar.getHeight() / 2f;
            // The footer avatar highlight is a circle centred on the view, at a fixed fraction of
            // its half-size.
            float radius = Math.min(cx, cy) * 0.77272725f;
            tutorialTarget = new SubtitleView.TutorialTarget(
                    new android.graphics.RectF(cx - radius, cy - radius,
                            cx + radius, cy + radius), radius);
            footerAvatar.getLocationInWindow(location);
        } else {
            tutorialTarget = subtitles.getTutorialTarget(target);
            if (tutorialTarget == null) return null;
            subtitles.getLocationInWindow(location);
        }
        // Bounds are shifted from the source view's window position to the pointer's.
        pointer.getLocationInWindow(pointerLocation);
        tutorialTarget.bounds.offset(location[0] - pointerLocation[0],
                location[1] - pointerLocation[1]);
        return tutorialTarget;
    }

    private void speak(String cue, String text, AssistantAvatarView avatar, Runnable start,
                       Runnable finish) {
        speak(cue, text, avatar, start, finish, false);
    }

    /**
     * With automatic speech off, start and finish run at once, and finish is skipped if start
     * bumped the generation. Otherwise online, cue or plain speech is used. begin animates the
     * mouth and end returns the avatar to idle; both are ignored after a newer generation.
     */
    private void speak(String cue, String text, AssistantAvatarView avatar, Runnable start,
                       Runnable finish, boolean online) {
        if (actions.requiredUpdateBlocked()) return;
        final int generation = voiceGeneration;
        if (!automaticSpeech) {
            start.run();
            if (generation == voiceGeneration) finish.run();
            return;
        }
        Runnable begin = () -> {
            if (generation != voiceGeneration) return;
            start.run();
            if (avatar == null) return;
            speaking = true;
            avatar.setState(AssistantAvatarView.State.SPEAKING);
            moveMouth(avatar, generation, 0);
        };
        Runnable end = () -> {
            if (generation != voiceGeneration) return;
            speaking = false;
            if (avatar != null) avatar.setState(AssistantAvatarView.State.IDLE);
            finish.run();
        };
        if (online) voice.speakOnline(text, lang(), begin, end);
        else if (cue == null) voice.speak(text, lang(), begin, end);
        else voice.speakCue(cue, text, lang(), begin, end);
    }

    /**
     * Steps the mouth every 115 ms until speech ends, a newer generation starts, or the avatar
     * leaves the window.
     */
    private void moveMouth(AssistantAvatarView avatar, int generation, int step) {
        if (!speaking || generation != voiceGeneration || !avatar.isAttachedToWindow()) return;
        avatar.setSpeechAmplitude(MOUTH_OPENINGS[step % MOUTH_OPENINGS.length]);
        avatar.postDelayed(() -> moveMouth(avatar, generation, step + 1), 115L);
    }

    /**
     * One transcript entry. In this code kind is "text", "file", "part", "confirm" or "notice".
     * The view fields belong to the current render and are reset on each render.
     */
    private static final class Message {
        /**
         * Random by default. Restored and attachment messages reuse stored ids or event ids.
         */
        String id = UUID.randomUUID().toString();
        String cloudConversationId = "";
        int cloudRevision = 1;
        /**
         * Sorting key for the transcript and storage. Cloud restore may overwrite it.
         */
        long createdAt = System.currentTimeMillis();
        final String text;
        final boolean user;
        AssistantAttachmentUi.Entry attachment;
        AssistantAttachmentUi.Item attachmentItem;
        final List<AssistantChatClient.Source> sources;
        String kind = "text";
        String confirmationQuestion = "";
        boolean confirmationWeb;
        boolean confirmationActive = true;
        View renderedView;
        View previewCard;
        ImageView previewImage;
        TextView previewBadge;
        AssistantAttachmentPreview.Handle previewHandle;
        String previewKey = "";
        JSONObject savedFile;
        JSONObject savedPart;
        TextView liveLabel;
        TextView fileError;
        Button leftFileAction;
        Button rightFileAction;
        final ArrayList<Button> inlineButtons = new ArrayList<>();

        Message(boolean user, String text) {
            this(user, text, null, Collections.emptyList());
        }

        Message(boolean user, String text, AssistantAttachmentUi.Entry attachment) {
            this(user, text, attachment, Collections.emptyList());
        }

        Message(boolean user, String text,
                AssistantAttachmentUi.Entry attachment,
                List<AssistantChatClient.Source> sources) {
            this.user = user;
            this.text = text;
            this.attachment = attachment;
            // Sources are copied, so later changes to the caller's list do not show here.
            this.sources = sources == null ? Collections.emptyList()
                    : new ArrayList<>(sources);
        }
    }

    /**
     * The icon and description show whether replies are read aloud.
     */
    private void refreshSpeechToggle() {
        if (speechButton == null) {
            return;
        }
        Drawable icon = host.getDrawable(automaticSpeech ? R.drawable.ui_icon_speech_on
                : R.drawable.ui_icon_speech_off).mutate();
        icon.setTint(0xFF171717);
        speechButton.setImageDrawable(icon);
        speechButton.setContentDescription(automaticSpeech
                ? t("自动播报已开启，点击关闭", "Автоозвучивание включено. Нажмите, чтобы выключить")
                : t("自动播报已关闭，点击开启", "Автоозвучивание выключено. Нажмите, чтобы включить"));
    }

    /**
     * Puts a tinted icon inline before the label, using a span over the object-replacement
     * character and the space after it. The plain label becomes the content description.
     */
    private void setButtonIcon(Button button, int drawableRes, int dpSize,
                               boolean inverse) {
        Drawable icon = host.getDrawable(drawableRes).mutate();
        icon.setTint(inverse ? 0xFFFFFFFF : 0xFF171717);
        int size = dp(dpSize);
        icon.setBounds(0, 0, size, size);
        CharSequence label = button.getText();
        SpannableString text = new SpannableString("\uFFFC " + label);
        text.setSpan(new InlineButtonIcon(icon, dp(4F)), 0, 2,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        button.setCompoundDrawables(null, null, null, null);
        button.setText(text);
        button.setContentDescription(label);
        button.setGravity(Gravity.CENTER);
    }

    private void showAccountSection(String section) {
        showAccountSection(section, false);
    }

    /**
     * Any section other than profile or account-details opens recharge. openRecharge while
     * recharge is already open only marks it exhausted, and openRecharge also keeps attachment and
     * chat work running.
     */
    private void showAccountSection(String section, boolean openRecharge) {
        if (actions.requiredUpdateBlocked()) return;
        if (dialog == null || accountPortalUi == null || chatRegion == null) return;
        if (openRecharge && "recharge".equals(accountSection)) {
            accountPortalUi.markExhausted();
            return;
        }
        stopVoice();
        if (!openRecharge) {
            attachments.stop();
            cancelChat();
        }
        closeEmbeddedInvite();
        accountSection = "profile".equals(section) || "account-details".equals(section)
                ? section : "recharge";
        if (announcements != null) announcements.setChatVisible(false);
        // The transcript is hidden, so pending reads and scroll restores are dropped.
        pauseOlderMessages();
        updateAccountControlsVisibility();
        chatRegion.setVisibility(View.GONE);
        accountPortalUi.view().setVisibility(View.VISIBLE);
        accountPortalUi.show(accountSection, openRecharge);
        // Hides the keyboard and clears the focus left from the composer.
        View focused = host.getCurrentFocus();
        if (focused != null) {
            InputMethodManager manager =
                    (InputMethodManager) host.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (manager != null) {
                manager.hideSoftInputFromWindow(focused.getWindowToken(), 0);
            }
            focused.clearFocus();
        }
    }

    /**
     * Returns to chat: hides the portal and invite page, re-renders announcements, refreshes state
     * and resumes cloud restore.
     */
    private void showChatSection() {
        if (actions.requiredUpdateBlocked()) return;
        if (accountPortalUi == null || chatRegion == null) return;
        accountPortalUi.hide();
        accountPortalUi.view().setVisibility(View.GONE);
        closeEmbeddedInvite();
        accountSection = "chat";
        chatRegion.setVisibility(View.VISIBLE);
        if (announcements != null) announcements.setChatVisible(true);
        renderAnnouncements();
        updateAccountControlsVisibility();
        refreshChatState();
        scrollToLatest();
        updateEarlierMessagesButton();
        startConversationRestore();
    }

    /**
     * Shows the embedded invite page, hiding the portal and the balance area. The page is created
     * when none is open and kept until closeEmbeddedInvite.
     */
    private void showInviteSection() {
        if (actions.requiredUpdateBlocked()) return;
        if (dialog == null || contentRegions == null || chatRegion == null) return;
        // Does nothing when the invite page is already showing.
        if ("invite".equals(accountSection) && embeddedInvite != null) return;
        if (accountPortalClient == null) {
            AppNotice.show(host, t("请先登录并连接服务", "Сначала войдите в аккаунт"));
            return;
        }
        stopVoice();
        attachments.stop();
        cancelChat();
        if (accountPortalUi != null) {
            accountPortalUi.hide();
            accountPortalUi.view().setVisibility(View.GONE);
        }
        if (embeddedInvite == null) {
            embeddedInvite = InvitePreviewDialog.createEmbedded(host,
                    russian() ? "ru" : "zh",
                    accountPortalClient, this::showChatSection);
            contentRegions.addView(embeddedInvite.view(), new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
        }
        accountSection = "invite";
        pauseOlderMessages();
        chatRegion.setVisibility(View.GONE);
        embeddedInvite.view().setVisibility(View.VISIBLE);
        if (announcements != null) announcements.setChatVisible(false);
        updateAccountControlsVisibility();
        View focused = host.getCurrentFocus();
        if (focused != null) {
            InputMethodManager manager = (InputMethodManager)
                    host.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (manager != null) manager.hideSoftInputFromWindow(focused.getWindowToken(), 0);
            focused.clearFocus();
        }
    }

    private void closeEmbeddedInvite() {
        if (embeddedInvite == null) return;
        View view = embeddedInvite.view();
        embeddedInvite.close();
        embeddedInvite = null;
        // The view is detached from its parent, so a later invite adds a fresh one.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    /**
     * The balance area hides on the invite page and while the keyboard is open.
     */
    private void updateAccountControlsVisibility() {
        if (accountControlsScroll == null) return;
        int visibility = accountKeyboardVisible
                || "invite".equals(accountSection) ? View.GONE : View.VISIBLE;
        if (accountControlsScroll.getVisibility() != visibility) {
            accountControlsScroll.setVisibility(visibility);
        }
    }

    /**
     * Stops paid work after sign-out or deactivation. Deactivation clears local history, context
     * and the store, then closes the sheet and tells the host once clearing ends, with or without
     * an error. A plain sign-out closes at once.
     */
    private void finishAccountExit(boolean accountDeleted) {
        attachments.stop();
        stopVoice();
        cancelChat();
        if (accountDeleted) {
            pauseOlderMessages();
            closeConversationRestore();
            clearEarlierMessages();
            history.clear();
            chatTurns.clear();
            fileTurns.clear();
            rememberedTurns = new JSONArray();
            automaticAttachment = null;
            recentAttachment = null;
            rememberedScope = "";
            // historyLoaded stays true and no save is wanted, so a later flush writes nothing
            // until something new happens.
            historyLoaded = true;
            historySaveWanted = false;
            host.getWindow().getDecorView().removeCallbacks(saveConversation);
            conversationStore.clear(new AssistantConversationStore.Callback() {
                @Override public void onLoaded(JSONObject conversation) {
                    host.runOnUiThread(() -> {
                        if (!closed) {
                            hide();
                            actions.accountSignedOut(true);
                        }
                    });
                }
                @Override public void onError(String message) {
                    host.runOnUiThread(() -> {
                        if (!closed) {
                            hide();
                            actions.accountSignedOut(true);
                        }
                    });
                }
            });
        } else {
            hide();
            actions.accountSignedOut(false);
        }
    }

    /**
     * Saves the choice. Turning speech off while not dictating also stops speech, shows any answer
     * still waiting and reveals the coach caption.
     */
    private void toggleAutomaticSpeech() {
        if (actions.requiredUpdateBlocked()) return;
        automaticSpeech = !automaticSpeech;
        host.getSharedPreferences(assistantPreferences, Activity.MODE_PRIVATE)
                .edit().putBoolean("automatic-speech", automaticSpeech).apply();
        refreshSpeechToggle();
        if (!automaticSpeech && !listening) {
            String pending = unpublishedLocalAnswer;
            unpublishedLocalAnswer = null;
            voiceGeneration++;
            speaking = false;
            voice.stop();
            if (pending != null && dialog != null) appendMessage(false, pending);
            if (coachPortrait != null) {
                coachPortrait.setState(AssistantAvatarView.State.IDLE);
            }
            if (coachCaption != null) {
                coachCaption.setTextColor(0xFF171717);
                coachCaption.setImportantForAccessibility(
                        View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            }
            restorePortrait();
            refreshChatState();
        }
    }

    /**
     * Shown only when the sheet is up and dictation is not using the status line.
     */
    void showVoiceIssue(String message) {
        if (!closed && dialog != null && dialog.isShowing() && !listening) {
            status(message);
        }
    }

    /**
     * Returns the avatar to idle and re-enables voice when no request is pending.
     */
    private void restorePortrait() {
        if (portrait != null) {
            portrait.setState(AssistantAvatarView.State.IDLE);
        }
        if (voiceButton != null) {
            voiceButton.setEnabled(pendingQuestion == null);
            refreshVoiceButton();
        }
    }

    /**
     * Ends welcome, dictation and speech. The generation bump stops every callback captured before
     * it.
     */
    private void stopVoice() {
        cancelWelcome();
        unpublishedLocalAnswer = null;
        voiceGeneration++;
        voiceAtLimit = false;
        voiceFinishing = false;
        voiceHolding = false;
        listening = false;
        speaking = false;
        resetVoiceTouch();
        voice.stop();
        restorePortrait();
        if (coachPortrait != null) {
            coachPortrait.setState(AssistantAvatarView.State.IDLE);
        }
    }

    /**
     * dialog is nulled before dismiss, so the dismiss listener skips its cleanup and showing keeps
     * its value.
     */
    private void detachDialog() {
        Dialog owner = dialog;
        dialog = null;
        clearChatViews();
        if (owner != null) {
            owner.dismiss();
        }
    }

    /**
     * Drops references to the sheet's views and resets per-sheet state. History stays; only its
     * views and previews go.
     */
    private void clearChatViews() {
        merchantMedia.dismiss();
        closeEmbeddedInvite();
        pauseOlderMessages();
        // The earlier-page cursor rewinds, since the next sheet starts from the newest page.
        if (conversationRestore != null) conversationRestore.rewindEarlier();
        clearEarlierMessages();
        unrenderedMessages = 0;
        if (announcements != null) announcements.setChatVisible(false);
        announcementViews.clear();
        transcriptTimes.clear();
        earlierAnnounceButton = null;
        earlierMessagesButton = null;
        for (Message message : history) {
            releasePreview(message);
            message.renderedView = null;
        }
        if (portrait != null) portrait.setHostActive(false);
        portrait = null;
        transcriptScroll = null;
        transcript = null;
        input = null;
        chatStatus = null;
        questionCount = null;
        expandedQuestionDraft = false;
        greetingText = null;
        rechargeButton = null;
        inviteButton = null;
        usagePercent = null;
        usageRemaining = null;
        usageSpent = null;
        usageBar = null;
        usageDaily = null;
        retryButton = null;
        sendButton = null;
        sendIconReady = false;
        voiceButton = null;
        speechButton = null;
        attachButton = null;
        webButton = null;
        if (accountPortalUi != null) accountPortalUi.hide();
        accountPortalUi = null;
        contentRegions = null;
        chatRegion = null;
        accountSection = "chat";
        accountControlsScroll = null;
        accountKeyboardVisible = false;
    }

    /**
     * Closes whatever is up: sheet, coach, test menu or library. Saving, stopping attachments and
     * turning off deep mode run even when nothing is shown.
     */
    void hide() {
        subtitles.stopFacingTutorialGesture();
        attachments.stop();
        flushConversation();
        webSearchEnabled = false;
        if (testMenu != null) testMenu.dismiss();
        TutorialLibraryDialog library = tutorialLibrary;
        tutorialLibrary = null;
        if (library != null) library.close();
        // With nothing visible, the rest is skipped.
        if (!showing && dialog == null && coach == null) return;
        stopVoice();
        detachDialog();
        if (coach != null) scene.removeView(coach);
        if (coachPortrait != null) coachPortrait.setHostActive(false);
        coach = null;
        coachCard = null;
        coachPanelScroll = null;
        coachCaptionScroll = null;
        coachCaption = null;
        coachPortrait = null;
        pointer = null;
        coachIndex = -1;
        actions.endFacingTutorial();
        sheetLanguage = null;
        markShowing(false);
    }

    /**
     * Tells the host only about real changes.
     */
    private void markShowing(boolean value) {
        if (showing == value) return;
        showing = value;
        actions.onShowing(value);
    }

    /**
     * Display-only avatar. Callers add listeners where they need them.
     */
    private AssistantAvatarView newPortrait() {
        AssistantAvatarView avatar = new AssistantAvatarView(host);
        avatar.setOnClickListener(null);
        avatar.setClickable(false);
        avatar.setFocusable(false);
        avatar.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return avatar;
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(host);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /**
     * Styled button whose action is skipped while an update is required.
     */
    private Button button(String label, boolean primary, Runnable action) {
        Button button = PreviewDialogStyle.action(host, label, primary);
        button.setTextSize(14);
        button.setSingleLine(false);
        button.setMaxLines(2);
        button.setIncludeFontPadding(false);
        button.setGravity(Gravity.CENTER);
        button.setOnClickListener(view -> {
            if (!actions.requiredUpdateBlocked()) action.run();
        });
        return button;
    }

    /**
     * 11 sp single line with a middle ellipsis, for the tight account row.
     */
    private void prepareAccountAction(Button button) {
        button.setTextSize(11);
        button.setPadding(dp(2), 0, dp(2), 0);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setIncludeFontPadding(false);
        button.setSingleLine(true);
        button.setEllipsize(TextUtils.TruncateAt.MIDDLE);
    }

    private Button secondary(String label, Runnable action) {
        Button button = button(label, false, action);
        button.setMinHeight(0);
        button.setMinimumHeight(dp(42));
        button.setTextSize(12);
        button.setPadding(dp(5), dp(4), dp(5), dp(4));
        return button;
    }

    /**
     * Text view with the app typeface and 2 dp of extra line spacing.
     */
    private TextView text(String value, int sizeSp, int color, boolean bold) {
        TextView view = new TextView(host);
        view.setText(value);
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        view.setTypeface(bold ? PreviewDialogStyle.medium() : PreviewDialogStyle.regular());
        view.setLineSpacing(dp(2), 1.0F);
        return view;
    }

    private TextView addText(LinearLayout parent, String value, int sizeSp,
                             int color, boolean bold, int topDp) {
        TextView view = text(value, sizeSp, color, bold);
        add(parent, view, topDp);
        return view;
    }

    /**
     * Adds a full-width child with a top margin given in dp.
     */
    private void add(LinearLayout parent, View child, int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(topDp);
        parent.addView(child, params);
    }

    /**
     * Equal-width child. marginStart adds a 7 dp gap before it.
     */
    private void addWeighted(LinearLayout parent, View child, boolean marginStart) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        if (marginStart) params.leftMargin = dp(7);
        parent.addView(child, params);
    }

    private void addQuickAction(LinearLayout row, Button button, boolean marginStart) {
        button.setTextSize(12);
        button.setSingleLine(true);
        button.setEllipsize(TextUtils.TruncateAt.END);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setPadding(dp(6), 0, dp(6), 0);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0, dp(40), 1);
        if (marginStart) params.setMarginStart(dp(7));
        row.addView(button, params);
    }

    /**
     * Lays its children out in one 24 dp row of equal widths with 6 dp gaps.
     */
    private final class AccountActionRow extends ViewGroup {
        AccountActionRow() { super(host); }

        @Override protected LayoutParams generateDefaultLayoutParams() {
            return new LayoutParams(LayoutParams.WRAP_CONTENT, dp(24));
        }

        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            final int count = getChildCount(), gap = dp(6), height = dp(24);
            // Without a width limit, each child is given 108 dp.
            final int cap = Math.max(1, count) * dp(108) + Math.max(0, count - 1) * gap
                    + getPaddingLeft() + getPaddingRight();
            final int widthSize = resolveSize(View.MeasureSpec.getMode(widthSpec)
                    == View.MeasureSpec.UNSPECIFIED ? cap : View.MeasureSpec.getSize(widthSpec),
                    widthSpec);
            final int inner = Math.max(0, widthSize - getPaddingLeft() - getPaddingRight());
            setMeasuredDimension(widthSize, resolveSize((count == 0 ? 0 : height)
                    + getPaddingTop() + getPaddingBottom(), heightSpec));
            final int parts = Math.max(1, count);
            final int total = Math.max(0, inner - gap * (parts - 1));
            for (int i = 0; i < count; i++) {
                // Example: 301 px inner width, an 18 px gap and two children leave 283 px, split
                // as 142 and 141.
                final int width = total / parts + (i < total % parts ? 1 : 0);
                getChildAt(i).measure(
                        View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            }
        }

        /**
         * Children are placed left to right, each advancing by its measured width plus the gap.
         */
        @Override protected void onLayout(boolean changed, int left, int top, int right,
                int bottom) {
            int x = getPaddingLeft();
            final int y = getPaddingTop();
            for (int i = 0; i < getChildCount(); i++) {
                final View child = getChildAt(i);
                child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
                x += child.getMeasuredWidth() + dp(6);
            }
        }
    }

    /**
     * Helpers that prepare attachment records for the sink: owner checks, name and text cleaning,
     * and chunking.
     */
    static final class AttachmentRecordPolicy {
        private static final int CHUNK_POINTS = 15500;

        /**
         * An empty or null record owner never matches.
         */
        static boolean sameOwner(String recordOwner, String currentOwner) {
            return recordOwner != null && !recordOwner.isEmpty()
                    && recordOwner.equals(currentOwner);
        }

        /**
         * Example: "/storage/emulated/0/Download/report.pdf" becomes "report.pdf". Blank names and
         * data: names become FILE, and longer names are cut to 120 code points.
         */
        static String safeName(String rawName) {
            if (rawName == null) return "FILE";
            String name = rawName.replaceAll("[\\p{Cc}\\p{Cf}]", " ").trim();
            final int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
            if (slash >= 0) name = name.substring(slash + 1);
            name = safeText(name);
            if (name.isEmpty() || name.startsWith("data:")) return "FILE";
            final int points = name.codePointCount(0, name.length());
            return points > 120 ? name.substring(0,
                    name.offsetByCodePoints(0, 120)) : name;
        }

        /**
         * Replaces local URIs, drive paths, common device paths, base64 data URIs and runs of 256
         * or more base64 characters with placeholders, then removes control characters except tab,
         * newline and carriage return.
         */
        static String safeText(String text) {
            if (text == null) return "";
            return text
                    .replaceAll("(?i)(?:file|content)://[^\\s<>\\\"']+",
                            "[local reference omitted]")
                    .replaceAll("(?i)\\b[A-Z]:[\\\\/][^\\r\\n<>\\\"']+",
                            "[local path omitted]")
                    .replaceAll("(?i)(?<![:\\w])/(?:storage|sdcard|data/user|data/data|Users|home)/[^\\r\\n<>\\\"']+",
                            "[local path omitted]")
                    .replaceAll("(?i)data:[a-z0-9.+/-]+(?:;[a-z0-9=._-]+)*;base64,[a-z0-9+/=\\s]+",
                            "[encoded data omitted]")
                    .replaceAll("(?<![A-Za-z0-9+/=])[A-Za-z0-9+/]{256,}={0,2}(?![A-Za-z0-9+/=])",
                            "[encoded data omitted]")
                    .replaceAll("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F\\x7F]", "");
        }

        /**
         * Splits by code points, so surrogate pairs stay together. Example: 16,000 code points
         * give chunks of 15,500 and 500.
         */
        static List<String> chunks(String text) {
            final ArrayList<String> chunks = new ArrayList<>();
            if (text == null || text.isEmpty()) return chunks;
            for (int start = 0; start < text.length(); ) {
                final int points = text.codePointCount(start, text.length());
                final int end = text.offsetByCodePoints(start, Math.min(CHUNK_POINTS, points));
                chunks.add(text.substring(start, end));
                start = end;
            }
            return chunks;
        }

        /**
         * Bounded set of claimed ids. Beyond 4096 the oldest is forgotten and could be claimed
         * again.
         */
        static final class Once {
            private final LinkedHashMap<String, Boolean> ids = new LinkedHashMap<>();

            /**
             * The first claim of an id returns true, and later claims return false.
             */
            boolean claim(String id) {
                if (ids.containsKey(id)) return false;
                ids.put(id, Boolean.TRUE);
                while (ids.size() > 4096) ids.remove(ids.keySet().iterator().next());
                return true;
            }

            void clear() { ids.clear(); }
        }
    }

    /**
     * Scroll view that keeps a message anchored across layout, scrolls to the end after pending
     * layouts, and runs the earlier action when pulled down at the top.
     */
    private static final class TranscriptScroll extends ScrollView {
        private View scrollAnchor;
        private int anchorTop;
        private boolean followLayout;
        private boolean trackingPull;
        private boolean pullReady;
        private float pullX;
        private float pullY;
        private int pullDistance;
        private Runnable earlier;

        TranscriptScroll(Context context) { super(context); }

        void setEarlierAction(int distance, Runnable action) {
            pullDistance = distance;
            earlier = action;
        }

        /**
         * A pull counts when, at the scroll top, the finger moves down at least pullDistance and
         * more down than sideways. It fires on release, after the normal scroll handling. Moving
         * while scrolled resets the start point, and a second finger cancels the pull.
         */
        @Override public boolean dispatchTouchEvent(MotionEvent event) {
            boolean run = false;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    pullX = event.getX();
                    pullY = event.getY();
                    trackingPull = true;
                    pullReady = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (!trackingPull) break;
                    final float x = event.getX(), y = event.getY();
                    if (getScrollY() > 0) {
                        pullX = x;
                        pullY = y;
                        pullReady = false;
                        break;
                    }
                    final float down = y - pullY;
                    pullReady = down >= pullDistance && down > Math.abs(x - pullX);
                    break;
                case MotionEvent.ACTION_UP:
                    run = trackingPull && pullReady && getScrollY() == 0;
                    pullReady = false;
                    trackingPull = false;
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_POINTER_DOWN:
                    pullReady = false;
                    trackingPull = false;
                    break;
                default:
                    break;
            }
            final boolean handled = super.dispatchTouchEvent(event);
            if (run && earlier != null) earlier.run();
            return handled;
        }

        /**
         * Only the first anchor before a layout is kept.
         */
        void keepPosition(View anchor) {
            if (scrollAnchor == null && anchor != null) {
                scrollAnchor = anchor;
                anchorTop = anchor.getTop();
            }
        }

        /**
         * When a layout is pending, the scroll waits for onLayout.
         */
        void scrollToEnd(View content) {
            if (isLayoutRequested() || content.isLayoutRequested() || !isLaidOut()) {
                followLayout = true;
            } else {
                scrollTo(0, content.getHeight());
            }
        }

        void clearPosition() {
            scrollAnchor = null;
            followLayout = false;
        }

        /**
         * After layout it scrolls to the end if asked; otherwise it shifts the scroll by how far
         * the anchor moved. Example: an anchor moving from 400 to 1000 px with the scroll at 300
         * gives 900.
         */
        @Override protected void onLayout(boolean changed, int left, int top, int right,
                int bottom) {
            final int oldScroll = getScrollY();
            super.onLayout(changed, left, top, right, bottom);
            final View anchor = scrollAnchor;
            final boolean follow = followLayout;
            clearPosition();
            if (follow && getChildCount() > 0) {
                scrollTo(0, getChildAt(0).getHeight());
            } else if (anchor != null && anchor.getParent() == getChildAt(0)) {
                scrollTo(0, oldScroll + anchor.getTop() - anchorTop);
            }
        }
    }

    /**
     * Remaining-balance bar: a grey track, then a dark or red fill for the remaining ratio.
     */
    private final class TokenUsageBar extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        TokenUsageBar() {
            super(host);
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override protected void onDraw(Canvas canvas) {
            final float radius = getHeight() / 2f;
            paint.setColor(0xFFDDDDDD);
            canvas.drawRoundRect(0f, 0f, getWidth(), getHeight(),
                    radius, radius, paint);
            final BigDecimal ratio = CreditDisplayPolicy.remainingRatio(
                    accountAvailable, accountTodaySpent);
            // An unknown or zero ratio draws only the track.
            if (ratio == null || ratio.signum() == 0) return;
            final float width = getWidth() * ratio.floatValue();
            paint.setColor(CreditDisplayPolicy.low(accountAvailable, accountTodaySpent)
                    ? 0xFFCB3038 : 0xFF171717);
            canvas.drawRoundRect(0f, 0f, width, getHeight(), radius, radius, paint);
        }
    }

    /**
     * Overlay that dims the scene except the target, outlines the target, pulses for 480 ms on a
     * new target, and draws an arrow from the card to the target.
     */
    private final class CoachPointer extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path shade = new Path();
        private final Path arrow = new Path();
        private final RectF card = new RectF();
        private RectF focus;
        private float focusRadius;
        private long highlightSince;
        private String targetKey = "";

        CoachPointer() {
            super(host);
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        void update(String key, SubtitleView.TutorialTarget target, RectF nextCard) {
            // The pulse restarts only when the target name changes.
            if (!targetKey.equals(key)) highlightSince = SystemClock.uptimeMillis();
            targetKey = key;
            setTarget(target);
            card.set(nextCard);
            invalidate();
        }

        private void setTarget(SubtitleView.TutorialTarget target) {
            focus = target == null ? null : target.bounds;
            focusRadius = target == null ? 0f : target.radius;
        }

        @Override protected void onDraw(Canvas canvas) {
            // Face-to-face targets move during their gesture animation, so their bounds are
            // refreshed each frame while it runs, under a lighter shade.
            final boolean animatedRawCard = "facing-swap".equals(targetKey)
                    || "facing-divider".equals(targetKey);
            if (animatedRawCard) {
                setTarget(coachTarget(targetKey));
                if (subtitles.facingTutorialAnimating()) postInvalidateOnAnimation();
            }
            shade.reset();
            // An even-odd fill cuts the target out of the full-screen shade.
            shade.setFillType(Path.FillType.EVEN_ODD);
            shade.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
            if (focus != null) shade.addRoundRect(focus, focusRadius, focusRadius,
                    Path.Direction.CW);
            paint.setColor(animatedRawCard ? 0x28000000 : 0x4D000000);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawPath(shade, paint);
            if (focus == null) return;

            paint.setColor(0xFFFFFFFF);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(2));
            paint.setStrokeCap(Paint.Cap.ROUND);
            canvas.drawRoundRect(focus, focusRadius, focusRadius, paint);

            final long elapsed = SystemClock.uptimeMillis() - highlightSince;
            final boolean animate = elapsed < 480L
                    && (Build.VERSION.SDK_INT < 26 || ValueAnimator.areAnimatorsEnabled());
            if (animate) {
                final float progress = elapsed / 480f;
                // The ring grows from 1 to 7 dp while its alpha fades from 160 to 0.
                final float grow = dp(1f + 6f * progress);
                paint.setAlpha(Math.round(160f * (1f - progress)));
                canvas.drawRoundRect(focus.left - grow, focus.top - grow,
                        focus.right + grow, focus.bottom + grow,
                        focusRadius + grow, focusRadius + grow, paint);
                paint.setAlpha(255);
                postInvalidateOnAnimation();
            }

            final boolean below = card.bottom <= focus.top;
            // No arrow is drawn when the card and the target overlap vertically.
            if (!below && card.top < focus.bottom) return;
            final float x = focus.centerX();
            final float start = below ? card.bottom + dp(2) : card.top - dp(2);
            final float end = below ? focus.top - dp(2) : focus.bottom + dp(2);
            // The arrow starts at least 16 dp inside the card's edges.
            final float cardX = Math.min(card.right - dp(16),
                    Math.max(card.left + dp(16), x));
            final float side = below ? -dp(6) : dp(6);
            // No arrow is drawn when it would be shorter than 6 dp.
            if (Math.abs(start - end) < dp(6)) return;
            arrow.reset();
            arrow.moveTo(cardX, start);
            arrow.lineTo(x, end);
            arrow.moveTo(x - dp(5), end + side);
            arrow.lineTo(x, end);
            arrow.lineTo(x + dp(5), end + side);
            canvas.drawPath(arrow, paint);
        }
    }

    /**
     * Span that draws a drawable in place of text, centred vertically on the text.
     */
    private static final class InlineButtonIcon extends ReplacementSpan {
        private final Drawable icon;
        private final int gap;

        InlineButtonIcon(Drawable icon, int gap) {
            this.icon = icon;
            this.gap = gap;
        }

        @Override public int getSize(Paint paint, CharSequence text, int start, int end,
                Paint.FontMetricsInt fm) {
            // The line metrics grow to fit an icon taller than the text.
            if (fm != null) {
                final Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
                final int center = (metrics.ascent + metrics.descent) / 2;
                fm.ascent = Math.min(metrics.ascent, center - icon.getBounds().height() / 2);
                fm.descent = Math.max(metrics.descent, center + icon.getBounds().height() / 2);
                fm.top = Math.min(metrics.top, fm.ascent);
                fm.bottom = Math.max(metrics.bottom, fm.descent);
            }
            // The width is the icon plus the gap.
            return icon.getBounds().width() + gap;
        }

        @Override public void draw(Canvas canvas, CharSequence text, int start, int end,
                float x, int top, int y, int bottom, Paint paint) {
            final Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
            // The centre lies between ascent and descent, measured from the baseline y.
            final float center = y + (metrics.ascent + metrics.descent) / 2f;
            final int add = canvas.save();
            canvas.translate(x, center - icon.getBounds().height() / 2f);
            icon.draw(canvas);
            canvas.restoreToCount(add);
        }
    }
}
