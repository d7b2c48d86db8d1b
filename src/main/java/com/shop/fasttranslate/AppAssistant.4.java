package com.shop.fasttranslate;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import org.json.JSONObject;

/**
 * Builds and drives the assistant sheet inside the host activity; everything the sheet cannot do
 * itself is routed through the Host callbacks.
 */
final class AppAssistant {
    /**
     * Callbacks from the sheet to the host. With the defaults nothing is blocked, paid actions are
     * allowed, the link and account hooks do nothing, and an empty name gives the plain greeting.
     */
    interface Host {
        void onShowing(boolean showing);
        void beginFacingTutorial();
        void endFacingTutorial();
        String language();
        default String name() {
            return "";
        }
        void changeLanguage(String languageTag);
        void previewRegistration();
        void connectService();
        default boolean requiredUpdateBlocked() {
            return false;
        }
        default boolean allowPaidAction() {
            return true;
        }
        default void linkYandex(boolean bind) {
        }
        default void linkWechat() {
        }
        default void linkSms(boolean bind) {
        }
        default void inviteFriends() {
        }
        default void accountSignedOut(boolean ended) {
        }
        default void profileChanged(String nickname) {
        }
        default void accountDeletionScheduled(String scheduledAt) {
        }
        default void requestAccountRefresh() {
        }
        default int voiceTrialRoute() {
            return 0;
        }
        default void selectVoiceTrialRoute(int route) {
        }
        default String voiceTrialTimings() {
            return "";
        }
        default String voiceTrialTimingExport() {
            return "";
        }
    }
    private final Activity host;
    private final Host actions;
    private final AssistantAttachmentUi attachments;
    private final ArrayList<Message> history = new ArrayList<>();
    private Dialog dialog;
    private FrameLayout contentRegions;
    private LinearLayout chatRegion;
    private AccountPortalUi accountPortalUi;
    private AssistantAvatarView portrait;
    private TextView greetingText;
    private Button rechargeButton;
    private Button inviteButton;
    private String accountSection = "chat";
    private String welcomeName = "";
    private ImageButton speechButton;
    private LinearLayout transcript;
    private TranscriptScroll transcriptScroll;
    private TextView chatStatus;
    private TextView questionCount;
    private Button retryButton;
    private String failedQuestion;
    private boolean failedWebSearch;
    private EditText input;
    private Button webButton;
    private Button voiceButton;
    private Button attachButton;
    private Button sendButton;
    private boolean sendIconReady;
    private ScrollView accountControlsScroll;
    private boolean accountKeyboardVisible;
    private AssistantChatClient chatClient;
    private AccountPortalClient accountPortalClient;
    private String pendingQuestion;
    private boolean webSearchEnabled;
    private boolean rebuildingSheet;
    private boolean closed;
    private boolean historyLoaded;
    private boolean welcomeAfterLoad;
    private boolean conversationRestorePending;
    private String sheetLanguage;
    private String lastOrdinaryQuestion = "";
    private String uploadQuestion = "";
    private OfficialAnnouncements announcements;
    private FrameLayout coach;
    private TutorialLibraryDialog tutorialLibrary;
    /**
     * Opens the sheet at most once: it returns with no effect while an update is required, after
     * close, while the activity finishes, or while a sheet, coach or tutorial library is already
     * up. requestedName must be non-null because isEmpty is called on it.
     */
    private void openSheet(boolean withWelcome, String requestedName, String language) {
        if (actions.requiredUpdateBlocked()) return;
        if (closed || host.isFinishing() || dialog != null || coach != null || tutorialLibrary != null) return;
        startConversationRestore();
        attachments.setHostActive(true);
        if (withWelcome) welcomeName = requestedName;
        sheetLanguage = language;
        // Paired with markShowing(false) in the dismiss listener, so the host sees exactly one
        // show and one hide per sheet.
        markShowing(true);
        final LinearLayout content = column();
        content.setPadding(dp(20), dp(10), dp(20), dp(20));
        dialog = PreviewDialogStyle.createTall(host, content);
        // Every deferred callback below compares dialog against this instance and does nothing
        // once the sheet has been dismissed or replaced.
        final Dialog dlg = dialog;
        final LinearLayout accountControls = column();
        final LinearLayout chatControls = column();
        final ScrollView accountScroll = new ScrollView(host);
        accountControlsScroll = accountScroll;
        accountKeyboardVisible = false;
        accountScroll.setTag("assistant-account-controls");
        accountScroll.setFillViewport(false);
        accountScroll.setNestedScrollingEnabled(true);
        accountScroll.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        // Layout sizes use -1 for MATCH_PARENT and -2 for WRAP_CONTENT throughout.
        accountScroll.addView(accountControls, new FrameLayout.LayoutParams(-1, -2));
        content.addView(accountScroll, new LinearLayout.LayoutParams(-1, -2));
        // The account portal shares this region with the chat; the header
        // above it stays in place for every account section.
        contentRegions = new FrameLayout(host);
        chatRegion = chatControls;
        contentRegions.addView(chatControls, new FrameLayout.LayoutParams(-1, -1));
        // Zero height with weight 1 gives this region all height left after the header and the
        // account controls.
        content.addView(contentRegions, new LinearLayout.LayoutParams(-1, 0, 1f));

        final LinearLayout brand = new LinearLayout(host);
        brand.setGravity(Gravity.TOP | Gravity.END);
        portrait = newPortrait();
        portrait.setOnClickListener(v -> showAccountSection("profile"));
        portrait.setFocusable(true);
        portrait.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        portrait.setContentDescription(t("用户资料", "Профиль пользователя"));
        // Long press on the avatar opens the test menu instead of the profile.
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
        // The account action row gets 24 dp and the padding gets 3 dp; the rest is the greeting
        // line. For a visible height of 50 dp that is 50 - 3 - 24 = 23 dp. The floor of 1 keeps
        // the height positive for the layout and the division below.
        final int greetingLineHeight = Math.max(1, avatarVisibleHeight - verticalPadding - dp(24));
        final LinearLayout greetingBlock = column();
        greetingBlock.setPadding(dp(11), 0, 0, 0);
        // An empty requested name falls back to the host's name, and a null from the host becomes
        // empty.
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
        // The size is scaled by the ratio of line to glyph box: a 20 px box on a 16 px line gives
        // 0.8 of the current size.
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
        prepareAccountAction(rechargeButton);
        setButtonIcon(rechargeButton, R.drawable.ui_icon_recharge_coins, 13, true);
        inviteButton = button(t("邀请好友", "Позвать"), false, this::showInviteSection);
        inviteButton.setContentDescription(t("邀请好友", "Пригласить друзей"));
        prepareAccountAction(inviteButton);
        setButtonIcon(inviteButton, R.drawable.ui_icon_invite, 13, false);
        AccountActionRow accountActionRow = new AccountActionRow();
        accountActionRow.addView(rechargeButton);
        accountActionRow.addView(inviteButton);
        greetingBlock.addView(accountActionRow,
                new LinearLayout.LayoutParams(-1, -2));
        final LinearLayout.LayoutParams greetingPlacement =
                new LinearLayout.LayoutParams(0, avatarVisibleHeight, 1f);
        // Pushes the block down to where the avatar's visible circle starts, so both tops line up.
        greetingPlacement.topMargin = avatarVisibleTop;
        brand.addView(greetingBlock, greetingPlacement);

        final Button close = PreviewDialogStyle.closeButton(host, () -> {
            // While an update is required the close button leaves the sheet open.
            if (!actions.requiredUpdateBlocked()) dlg.dismiss();
        });
        close.setContentDescription(t("关闭", "Закрыть"));
        final LinearLayout.LayoutParams closeLayout = new LinearLayout.LayoutParams(dp(44), dp(44));
        closeLayout.setMarginStart(dp(4));
        brand.addView(close, closeLayout);
        // Index 0 puts the header above the account scroll and the content regions, even though it
        // is built after them.
        content.addView(brand, 0, new LinearLayout.LayoutParams(-1, -2));
        addUsageBalance(accountControls);
        // Quick actions and the speech toggle share one row.
        final LinearLayout quickActions = new LinearLayout(host);
        final Button tutorial = button(t("新手教学", "Обучение"), true, this::startCoach);
        setButtonIcon(tutorial, R.drawable.ui_icon_tutorial_bear, 16, true);
        final Button promotion = button(t("买俄货？", "В Маньчжурии?"), false, this::showPromotion);
        promotion.setTag("assistant-promotion");
        addQuickAction(quickActions, tutorial, false);
        addQuickAction(quickActions, promotion, true);
        // The Russian label is longer, so it gets a smaller text size.
        if (russian()) promotion.setTextSize(11);
        speechButton.setPadding(dp(10), dp(10), dp(10), dp(10));
        final LinearLayout.LayoutParams speechLayout = new LinearLayout.LayoutParams(dp(40), dp(40));
        speechLayout.setMarginStart(dp(7));
        speechLayout.gravity = Gravity.CENTER_VERTICAL;
        quickActions.addView(speechButton, speechLayout);
        add(accountControls, quickActions, 8);
        if (withWelcome) {
            // Only the welcome sheet offers this button, and it simply hides the sheet.
            add(accountControls, button(t("先自己试试", "Попробовать самостоятельно"), false, this::hide), 7);
        }
        transcript = column();
        transcriptScroll = new TranscriptScroll(host);
        transcriptScroll.setNestedScrollingEnabled(true);
        transcriptScroll.setFillViewport(false);
        transcriptScroll.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        transcriptScroll.setEarlierAction(dp(44), this::loadEarlierMessages);
        // Scrolling and any relayout of the transcript both reschedule the announcement read
        // check.
        transcriptScroll.setOnScrollChangeListener(
                (view, left, top, oldLeft, oldTop) -> scheduleAnnouncementRead());
        transcript.addOnLayoutChangeListener((view, left, top, right, bottom,
                oldLeft, oldTop, oldRight, oldBottom) -> scheduleAnnouncementRead());
        transcriptScroll.addView(transcript, new FrameLayout.LayoutParams(-1, -2));
        final LinearLayout.LayoutParams historyLayout = new LinearLayout.LayoutParams(-1, 0, 1f);
        historyLayout.topMargin = dp(8);
        chatControls.addView(transcriptScroll, historyLayout);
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
        retryButton = secondary(t("重试", "Повторить"), () -> {
            // Retry is refused while paid actions are not allowed. It resends only when a question
            // failed, nothing is pending and a client exists, and it reuses the failed web-search
            // flag.
            if (!actions.allowPaidAction()) return;
            if (failedQuestion != null && pendingQuestion == null && chatClient != null) {
                requestChat(failedQuestion, failedWebSearch);
            }
        });
        retryButton.setVisibility(View.GONE);
        // The minimum width and the 48 dp height keep retry a usable tap target next to a two-line
        // status.
        retryButton.setMinimumWidth(dp(76));
        retryButton.setPadding(dp(10), 0, dp(10), 0);
        final LinearLayout.LayoutParams retryLayout = new LinearLayout.LayoutParams(-2, dp(48));
        retryLayout.setMarginStart(dp(8));
        status.addView(retryButton, retryLayout);
        add(chatControls, status, 3);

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
        input.setMaxLines(5);
        input.setHorizontallyScrolling(false);
        input.setGravity(Gravity.TOP | Gravity.START);
        input.setMinWidth(0);
        input.setMinimumWidth(0);
        input.setHint(t("问我一个问题", "Задайте вопрос"));
        input.setTextColor(0xFF171717);
        input.setTextSize(15);
        input.setTypeface(PreviewDialogStyle.regular());
        // NO_EXTRACT_UI keeps the sheet visible in landscape instead of switching to a full-screen
        // editor.
        input.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NONE);
        input.setPadding(0, dp(4), 0, dp(4));
        // Typed or pasted text is cut off at 280 characters.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(280)});
        input.setBackgroundColor(Color.TRANSPARENT);
        // The composer container owns the subtle border; a nested EditText
        // drawable would paint a second visibly inset rectangle.
        composer.addView(input, new LinearLayout.LayoutParams(-1, -2));
        final LinearLayout controls = new LinearLayout(host);
        controls.setGravity(Gravity.CENTER_VERTICAL);
        webButton = composerPill(R.drawable.ui_icon_web_search,
                t("深度", "Глубоко"), () -> {
            // The toggle only flips local state; it applies to the next question sent.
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
            // Text typed in the box wins. Otherwise the last ordinary question goes along only if
            // it asks for a file; otherwise the upload goes with an empty question.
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
        final LinearLayout.LayoutParams sendLayout = new LinearLayout.LayoutParams(dp(40), dp(40));
        sendLayout.leftMargin = dp(6);
        controls.addView(sendButton, sendLayout);
        composer.addView(controls, new LinearLayout.LayoutParams(-1, dp(40)));
        refreshWebButton();
        refreshVoiceButton();
        // Every edit refreshes the composer state.
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence value, int start, int before, int count) { AppAssistant.this.refreshComposer(); }
            @Override public void afterTextChanged(Editable value) { }
        });
        input.setOnEditorActionListener((view, action, event) -> {
            // Other editor actions return false so the system keeps its default handling.
            if (action != EditorInfo.IME_ACTION_SEND) return false;
            sendInput();
            return true;
        });
        add(chatControls, composer, 7);
        accountPortalUi = new AccountPortalUi(host, new AccountPortalUi.Host() {
            @Override public boolean russian() { return AppAssistant.this.russian(); }
            @Override public boolean allowNewAction() { return !AppAssistant.this.actions.requiredUpdateBlocked(); }
            @Override public String currentName() { return AppAssistant.this.actions.name(); }
            @Override public void returnToChat() { AppAssistant.this.showChatSection(); }
            @Override public void linkYandex(boolean bind) { AppAssistant.this.actions.linkYandex(bind); }
            @Override public void linkWechat() { AppAssistant.this.actions.linkWechat(); }
            @Override public void linkSms(boolean bind) { AppAssistant.this.actions.linkSms(bind); }
            @Override public void accountChanged(JSONObject account) {
                // An account that fails to parse leaves the shown usage unchanged, but the host is
                // still asked to refresh.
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
            @Override public void signedOut(boolean deactivatedAccount) {
                AppAssistant.this.finishAccountExit(deactivatedAccount);
            }
            @Override public void deletionScheduled(String scheduledAt) {
                // Attachments, voice and the running chat stop before the sheet hides, and the
                // host hears about the deletion last.
                AppAssistant.this.attachments.stop();
                AppAssistant.this.stopVoice();
                AppAssistant.this.cancelChat();
                AppAssistant.this.hide();
                AppAssistant.this.actions.accountDeletionScheduled(scheduledAt);
            }
        });
        accountPortalUi.setClient(accountPortalClient);
        contentRegions.addView(accountPortalUi.view(),
                new FrameLayout.LayoutParams(-1, -1));
        // The portal starts hidden and the sheet opens on the chat section.
        accountPortalUi.view().setVisibility(View.GONE);
        accountSection = "chat";
        // Fits the composer and the account controls to the sheet's current size.
        final Runnable fitSheet = () -> {
            if (dialog != dlg || !dlg.isShowing() || content.getHeight() <= 0) return;
            final int availableHeight = content.getHeight() - content.getPaddingTop()
                    - content.getPaddingBottom();
            // A short sheet gets a smaller composer.
            final boolean heightCompact = availableHeight < dp(340);
            final int targetMinLines = heightCompact ? 1 : 3;
            final int targetMaxLines = heightCompact ? 3 : 5;
            if (input.getMinLines() != targetMinLines) input.setMinLines(targetMinLines);
            if (input.getMaxLines() != targetMaxLines) input.setMaxLines(targetMaxLines);
            // Width never drops below 120 dp for the compact check.
            final int availableWidth = Math.max(dp(120), content.getWidth()
                    - content.getPaddingLeft() - content.getPaddingRight()
                    - composer.getPaddingLeft() - composer.getPaddingRight());
            // On a narrow composer the pills and gaps shrink rather than clip.
            final boolean compactComposer = availableWidth < dp(220);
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
            resizeComposerControl(attachButton, dp(40), dp(40));
            resizeComposerControl(sendButton, dp(40), dp(40));
            // Height kept free for the chat area: 64 dp on sheets shorter than 300 dp, otherwise
            // 96 dp.
            final int reservedHeight = dp(availableHeight < dp(300) ? 64 : 96);
            final boolean accountMode = !"chat".equals(accountSection);
            // In an account section the chat controls are hidden, so they take no fixed height.
            final int chatFixedHeight = accountMode ? 0
                    : occupiedHeight(composer) + occupiedHeight(status)
                    + occupiedHeight(questionCount) + verticalMargins(transcriptScroll);
            // At density 1 with 600 px available, a 100 px header, 250 px of chat controls and 96
            // px reserved, the account controls may take 154 px. The floor of 0 keeps the height
            // non-negative.
            final int accountControlLimit = Math.max(0, availableHeight
                    - occupiedHeight(brand) - chatFixedHeight - reservedHeight);
            // Controls that fit wrap their content; taller ones are capped and scroll. The
            // measured height comes from the previous layout pass.
            final int requested = accountControls.getMeasuredHeight() <= accountControlLimit
                    ? ViewGroup.LayoutParams.WRAP_CONTENT : accountControlLimit;
            final ViewGroup.LayoutParams accountLayout = accountScroll.getLayoutParams();
            if (accountLayout.height != requested) {
                accountLayout.height = requested;
                accountScroll.setLayoutParams(accountLayout);
            }
        };
        content.getViewTreeObserver().addOnGlobalLayoutListener(fitSheet::run);
        // A stale sheet's dismissal is ignored. The reference is cleared before the views are torn
        // down, so callbacks that check it stop acting.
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
        if (announcements != null) announcements.setChatVisible(true);
        PreviewDialogStyle.tallBody(dialog, content, keyboardVisible -> {
            // Keyboard changes from a replaced sheet are ignored.
            if (dialog != dlg) return;
            // The avatar and greeting give way while the keyboard is open.
            portrait.setVisibility(keyboardVisible ? View.GONE : View.VISIBLE);
            greetingBlock.setVisibility(keyboardVisible ? View.GONE : View.VISIBLE);
            accountKeyboardVisible = keyboardVisible;
            updateAccountControlsVisibility();
            // Posted so the fit runs after the header visibility change has been laid out.
            content.post(fitSheet);
        });
        // The first fit waits until the sheet has a measured size.
        content.post(fitSheet);
        scrollToLatest();
        startConversationRestore();
        refreshChatState();
        // Until history has loaded the welcome is only remembered. The OR keeps an earlier
        // request, and the load handles it later.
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
}
