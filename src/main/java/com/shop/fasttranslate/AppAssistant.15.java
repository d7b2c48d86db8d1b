package com.shop.fasttranslate;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class AppAssistant {
    interface Host {
        void changeLanguage(String target);

        void onShowing(boolean showing);

        void previewRegistration();

        void connectService();

        String language();

        /**
         * Defaults let a host leave voice-trial, account and linking hooks unimplemented. Paid
         * actions are allowed and updates are not blocking unless overridden.
         */
        default int voiceTrialRoute() { return 0; }

        default String voiceTrialTimings() { return ""; }

        default String voiceTrialTimingExport() { return ""; }

        default void selectVoiceTrialRoute(int route) {}

        default void requestAccountRefresh() {}

        default void profileChanged(String name) {}

        default void accountSignedOut(boolean forgetAssistantHistory) {}

        default void accountDeletionScheduled(String effectiveAt) {}

        default void linkYandex(boolean returnToAssistant) {}

        default void linkWechat() {}

        default void linkSms(boolean returnToAssistant) {}

        default void inviteFriends() {}

        default boolean allowPaidAction() { return true; }

        default boolean requiredUpdateBlocked() { return false; }

        default String name() { return ""; }

        void beginFacingTutorial();

        void endFacingTutorial();
    }

    private final Activity host;
    private final FrameLayout scene;
    private final SubtitleView subtitles;
    private final PreviewVoice voice;
    private final Host actions;
    private final String assistantPreferences;
    private final AssistantMerchantMedia merchantMedia;
    private final AssistantConversationStore conversationStore;
    private AssistantHistoryRestoreSync conversationRestore;
    private final AssistantAttachmentUi attachments;

    private Dialog dialog;
    private Dialog testMenu;
    private TutorialLibraryDialog tutorialLibrary;
    private AccountPortalUi accountPortalUi;
    private InvitePreviewDialog.Embedded embeddedInvite;
    private AccountPortalClient accountPortalClient;
    private OfficialAnnouncements announcements;
    private FrameLayout coach;
    private LinearLayout coachCard;
    private ScrollView coachPanelScroll;
    private ScrollView coachCaptionScroll;
    private TextView coachCaption;
    private AssistantAvatarView coachPortrait;
    private CoachPointer pointer;
    private AssistantAvatarView portrait;
    private TranscriptScroll transcriptScroll;
    private LinearLayout transcript;
    private EditText input;
    private TextView chatStatus;
    private TextView questionCount;
    private boolean expandedQuestionDraft;
    private TextView greetingText;
    private Button retryButton;
    private Button sendButton;
    private boolean sendIconReady;
    private Button voiceButton;
    private ImageButton speechButton;
    private Button attachButton;
    private Button webButton;
    private Button rechargeButton;
    private Button inviteButton;
    private Button earlierMessagesButton;
    private FrameLayout contentRegions;
    private LinearLayout chatRegion;
    /**
     * Holds "chat", "invite", "recharge", "profile" or "account-details". clearChatViews resets it
     * to "chat".
     */
    private String accountSection = "chat";
    private ScrollView accountControlsScroll;
    private boolean accountKeyboardVisible;
    private TextView usagePercent;
    private TextView usageRemaining;
    private TextView usageSpent;
    private View earlierAnnounceButton;
    private TokenUsageBar usageBar;
    private TextView usageDaily;
    private AssistantAttachmentUi.Entry automaticAttachment;
    private AssistantAttachmentUi.Entry recentAttachment;

    private boolean showing;
    private boolean listening;
    private boolean speaking;
    private boolean voiceHolding;
    private boolean voiceFinishing;
    private boolean voiceAtLimit;
    private boolean automaticSpeech = false;
    private boolean historyLoaded;
    private boolean historySaveWanted;
    private boolean closed;
    private boolean webSearchEnabled;
    private String unpublishedLocalAnswer;
    private int voiceGeneration;
    private String pendingQuestion;

    /**
     * -1 means no coach step is active. hide() restores it.
     */
    private int coachIndex = -1;
    private String sheetLanguage;
    private String rememberedScope = "";
    private JSONArray rememberedTurns = new JSONArray();
    private final ArrayList<Message> history = new ArrayList<>();
    private final ArrayList<ChatTurn> chatTurns = new ArrayList<>();
    /**
     * Keys are compared by identity, so two equal but distinct file objects keep separate turn
     * lists.
     */
    private final IdentityHashMap<Object, ArrayList<ChatTurn>> fileTurns = new IdentityHashMap<>();
    private int unrenderedMessages;
    private final Map<Long, View> announcementViews = new HashMap<>();
    /**
     * Keyed by view identity, so each transcript row maps to its own timestamp.
     */
    private final Map<View, Long> transcriptTimes = new IdentityHashMap<>();
    /**
     * One Runnable instance is kept so that removeCallbacks can match the same object that was
     * posted.
     */
    private final Runnable saveConversation = this::flushConversation;

    interface ConversationSink {
        void onText(String question, String answer,
                    String conversationId, String turnId);
    }

    /**
     * A message gets a random id and its creation time when constructed, and a cloud revision
     * starting at 1. Sources are copied, so later changes to the caller's list do not affect it,
     * and null becomes an empty list.
     */
    private static final class Message {
        String id = UUID.randomUUID().toString();
        String cloudConversationId = "";
        int cloudRevision = 1;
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
            this.sources = sources == null ? Collections.emptyList()
                    : new ArrayList<>(sources);
        }
    }

    private void refreshSpeechToggle() {
        if (speechButton == null) {
            return;
        }
        // mutate() keeps the tint from leaking into other users of the same drawable resource.
        Drawable icon = host.getDrawable(automaticSpeech ? R.drawable.ui_icon_speech_on
                : R.drawable.ui_icon_speech_off).mutate();
        icon.setTint(0xFF171717);
        speechButton.setImageDrawable(icon);
        speechButton.setContentDescription(automaticSpeech
                ? t("自动播报已开启，点击关闭", "Автоозвучивание включено. Нажмите, чтобы выключить")
                : t("自动播报已关闭，点击开启", "Автоозвучивание выключено. Нажмите, чтобы включить"));
    }

    private void setButtonIcon(Button button, int drawableRes, int dpSize,
                               boolean inverse) {
        Drawable icon = host.getDrawable(drawableRes).mutate();
        icon.setTint(inverse ? 0xFFFFFFFF : 0xFF171717);
        int size = dp(dpSize);
        icon.setBounds(0, 0, size, size);
        CharSequence label = button.getText();
        // The icon is drawn as an inline span over the first two characters, the
        // object-replacement character and the space after it. The span runs from 0 to 2 and must
        // stay aligned with this prefix. Compound drawables are cleared so the icon is not drawn
        // twice. The content description keeps the plain label so the placeholder character is not
        // announced.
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

    private void showAccountSection(String section, boolean openRecharge) {
        if (actions.requiredUpdateBlocked()) return;
        if (dialog == null || accountPortalUi == null || chatRegion == null) return;
        // Asking for recharge while already on it only flags the portal as exhausted. The section
        // is not rebuilt and voice is left running.
        if (openRecharge && "recharge".equals(accountSection)) {
            accountPortalUi.markExhausted();
            return;
        }
        stopVoice();
        // Opening recharge from elsewhere keeps attachments and the running chat request alive.
        // Other sections stop both.
        if (!openRecharge) {
            attachments.stop();
            cancelChat();
        }
        closeEmbeddedInvite();
        // Any value other than "profile" or "account-details" falls back to "recharge".
        accountSection = "profile".equals(section) || "account-details".equals(section)
                ? section : "recharge";
        if (announcements != null) announcements.setChatVisible(false);
        pauseOlderMessages();
        updateAccountControlsVisibility();
        chatRegion.setVisibility(View.GONE);
        accountPortalUi.view().setVisibility(View.VISIBLE);
        accountPortalUi.show(accountSection, openRecharge);
        // The keyboard is hidden and focus cleared so no input in the hidden chat region keeps the
        // soft keyboard open.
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
        // Returning to chat resumes the history restore that other sections may have left paused.
        startConversationRestore();
    }

    private void showInviteSection() {
        if (actions.requiredUpdateBlocked()) return;
        if (dialog == null || contentRegions == null || chatRegion == null) return;
        // Reopening the invite section while it is already shown does nothing. The embedded invite
        // is created once and reused until closeEmbeddedInvite.
        if ("invite".equals(accountSection) && embeddedInvite != null) return;
        // The invite page needs a portal client, so without one only a notice is shown.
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

    /**
     * The view is captured before close() and the field nulled, then the view is detached from
     * whatever parent still holds it.
     */
    private void closeEmbeddedInvite() {
        if (embeddedInvite == null) return;
        View view = embeddedInvite.view();
        embeddedInvite.close();
        embeddedInvite = null;
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    private void updateAccountControlsVisibility() {
        if (accountControlsScroll == null) return;
        // Account controls are hidden while the keyboard is up or the invite page is shown. They
        // are written only when the visibility changes.
        int visibility = accountKeyboardVisible
                || "invite".equals(accountSection) ? View.GONE : View.VISIBLE;
        if (accountControlsScroll.getVisibility() != visibility) {
            accountControlsScroll.setVisibility(visibility);
        }
    }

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
            // historyLoaded is set to true so the emptied history is treated as final rather than
            // loaded again.
            historyLoaded = true;
            historySaveWanted = false;
            // The save runnable is removed by instance, and historySaveWanted is cleared. Together
            // they stop a pending delayed save from writing the discarded conversation back after
            // the store is cleared.
            host.getWindow().getDecorView().removeCallbacks(saveConversation);
            // Sign-out proceeds whether clearing the store succeeds or fails; both callbacks do
            // the same thing. They hop to the UI thread and do nothing if the assistant was closed
            // in the meantime.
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

    private void toggleAutomaticSpeech() {
        if (actions.requiredUpdateBlocked()) return;
        automaticSpeech = !automaticSpeech;
        host.getSharedPreferences(assistantPreferences, Activity.MODE_PRIVATE)
                .edit().putBoolean("automatic-speech", automaticSpeech).apply();
        refreshSpeechToggle();
        // Turning speech off while not listening cuts the current playback. An answer held back
        // for speaking is published as plain text instead. If no dialog exists, that answer is
        // dropped.
        if (!automaticSpeech && !listening) {
            String pending = unpublishedLocalAnswer;
            unpublishedLocalAnswer = null;
            // voiceGeneration is advanced here, as in stopVoice, whenever speech is cut off.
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

    void showVoiceIssue(String message) {
        // Voice issues are shown only on a visible dialog and never while listening.
        if (!closed && dialog != null && dialog.isShowing() && !listening) {
            status(message);
        }
    }

    private void restorePortrait() {
        if (portrait != null) {
            portrait.setState(AssistantAvatarView.State.IDLE);
        }
        if (voiceButton != null) {
            // Voice input stays disabled while a question is awaiting its answer.
            voiceButton.setEnabled(pendingQuestion == null);
            refreshVoiceButton();
        }
    }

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
     * The field is nulled before teardown and dismissal. Code reached during that work then sees
     * dialog == null, and the guards in methods like showAccountSection return early.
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
     * Only views are released here; history messages stay and just lose their rendered view and
     * previews, so a later dialog can render them again.
     */
    private void clearChatViews() {
        merchantMedia.dismiss();
        closeEmbeddedInvite();
        pauseOlderMessages();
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
     * Attachments, the pending save, web search, the test menu and the tutorial library are always
     * torn down, even when nothing is showing. The early return only skips view teardown.
     */
    void hide() {
        subtitles.stopFacingTutorialGesture();
        attachments.stop();
        flushConversation();
        webSearchEnabled = false;
        if (testMenu != null) testMenu.dismiss();
        // The field is cleared before close() so anything reached from close() sees no library.
        TutorialLibraryDialog library = tutorialLibrary;
        tutorialLibrary = null;
        if (library != null) library.close();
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
        // onShowing(false) is reported last, after all views and the coach overlay are gone.
        markShowing(false);
    }

    /**
     * Host.onShowing fires only on an actual change, so repeated hide() calls notify once.
     */
    private void markShowing(boolean value) {
        if (showing == value) return;
        showing = value;
        actions.onShowing(value);
    }

    /**
     * The avatar is decorative: it takes no clicks or focus and is skipped by accessibility
     * services.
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
     * Clicks are ignored while a required update blocks the app, so every button made here obeys
     * that gate.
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

    private void prepareAccountAction(Button button) {
        button.setTextSize(11);
        button.setPadding(dp(2), 0, dp(2), 0);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setIncludeFontPadding(false);
        button.setSingleLine(true);
        // Middle ellipsis keeps both ends of a long single-line label visible.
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

    private void add(LinearLayout parent, View child, int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(topDp);
        parent.addView(child, params);
    }

    /**
     * Zero width with weight 1 makes children share the row equally. Only non-first children get
     * the 7dp gap.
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

    private static final class Step {
        final String target;
        final String zhTitle;
        final String ruTitle;
        final String zh;
        final String ru;
        final boolean spoken;

        Step(String target, String zhTitle, String ruTitle,
             String zh, String ru) {
            // Steps built without the flag are spoken.
            this(target, zhTitle, ruTitle, zh, ru, true);
        }

        Step(String target, String zhTitle, String ruTitle,
             String zh, String ru, boolean spoken) {
            this.target = target;
            this.zhTitle = zhTitle;
            this.ruTitle = ruTitle;
            this.zh = zh;
            this.ru = ru;
            this.spoken = spoken;
        }
    }
}
