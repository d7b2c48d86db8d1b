package com.shop.fasttranslate;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

final class AppAssistant {
    private static final int MAX_INPUT_CHARS = 280;

    private final Activity host;
    private final Host actions;
    private final PreviewVoice voice;
    private final AssistantAttachmentUi attachments;
    private Dialog dialog;
    private boolean closed;
    private AssistantChatClient chatClient;
    private Dialog testMenu;
    private AssistantAvatarView portrait;
    private EditText input;
    private Button sendButton;
    private Button retryButton;
    private Button voiceButton;
    private Button webButton;
    private boolean sendIconEnabled;
    private boolean sendIconReady;
    private boolean expandedQuestionDraft;
    private String pendingQuestion;
    private String failedQuestion;
    private int chatFailure;
    private boolean listening;
    private boolean voiceHolding;
    private boolean voiceAtLimit;
    // Set while the final transcription is still pending.
    private boolean voiceFinishing;
    // Invalidates pending/in-flight voice callbacks from the old session.
    private int voiceGeneration;
    private boolean webSearchEnabled;
    private AssistantAttachmentUi.Entry recentAttachment;

    private static int verticalMargins(View child) {
        ViewGroup.LayoutParams params = child.getLayoutParams();
        // Layouts without margin params count as zero margin.
        if (!(params instanceof ViewGroup.MarginLayoutParams)) return 0;
        ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
        return margins.topMargin + margins.bottomMargin;
    }

    private static int occupiedHeight(View view) {
        // Only GONE views take no space. INVISIBLE views still count their measured height and
        // margins.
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

    private Button composerIcon(int drawableRes, Runnable action) {
        Button button = button("", false, action);
        // Both the TextView and View minimums are cleared so the padding alone sets the size.
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setPadding(dp(10), dp(10), dp(10), dp(10));
        button.setStateListAnimator(null);
        // mutate keeps this tint and bounds from affecting other users of the same drawable
        // resource.
        Drawable drawable = host.getDrawable(drawableRes).mutate();
        drawable.setTint(0xFF171717);
        drawable.setBounds(0, 0, dp(20), dp(20));
        button.setCompoundDrawablesRelative(drawable, null, null, null);
        return button;
    }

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
        int textSp = compact ? 10 : 13;
        float wantedTextSize = textSp * host.getResources().getDisplayMetrics().scaledDensity;
        // getTextSize is in pixels, so the wanted size is converted the same way. For example,
        // 13sp at scaledDensity 3 is 39px. The 0.1px tolerance avoids resetting a size that
        // already matches.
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
        ViewGroup.LayoutParams existingParams = button.getLayoutParams();
        if (existingParams.width != width || existingParams.height != height) {
            existingParams.width = width;
            existingParams.height = height;
            button.setLayoutParams(existingParams);
        }
        int glyphSizePx = dp(button == sendButton ? 24 : 20);
        // Padding centers the glyph. With a 120px width and a 60px glyph, the inset is 30px on
        // each side. It is clamped to 0 when the control is smaller than the glyph.
        int requiredInsetPx = Math.max(0, (width - glyphSizePx) / 2);
        int requiredVerticalPx = Math.max(0, (height - glyphSizePx) / 2);
        if (button.getPaddingLeft() != requiredInsetPx
                || button.getPaddingTop() != requiredVerticalPx
                || button.getPaddingRight() != requiredInsetPx
                || button.getPaddingBottom() != requiredVerticalPx) {
            button.setPadding(requiredInsetPx, requiredVerticalPx, requiredInsetPx, requiredVerticalPx);
        }
    }

    private void tintComposerIcon(Button button, boolean active) {
        if (button == null) return;
        button.setBackground(PreviewDialogStyle.round(host, active ? 0xFF171717 : 0xFFE9E9E9, 20));
        button.setTextColor(active ? 0xFFFFFFFF : 0xFF171717);
        // Index 0 is the start drawable set by composerIcon.
        Drawable drawable = button.getCompoundDrawablesRelative()[0];
        if (drawable != null) drawable.setTint(active ? 0xFFFFFFFF : 0xFF626262);
    }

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
        // The drawable is reloaded only on the first call or when the enabled state flips.
        // sendIconReady tells the first call apart from a real "disabled" state.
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

    void openTestMenu() {
        // The test menu needs the main dialog, so it is opened first if needed.
        if (closed || actions.requiredUpdateBlocked()) return;
        if (dialog == null) open();
        showTestMenu();
    }

    private void showTestMenu() {
        if (actions.requiredUpdateBlocked() || dialog == null || closed) return;
        // Any active voice session is stopped before the menu opens.
        stopVoice();
        // Only one test menu is shown at a time. The earlier one is dismissed before the new one
        // takes the field.
        if (testMenu != null) testMenu.dismiss();
        LinearLayout root = column();
        root.setPadding(dp(20), dp(12), dp(20), dp(20));
        Dialog menu = PreviewDialogStyle.create(host, root);
        testMenu = menu;
        // This clears the field only if it still points to this menu, so a replaced menu that is
        // dismissed late cannot null out the newer one.
        menu.setOnDismissListener(finished -> {
            if (testMenu == menu) testMenu = null;
        });
        root.addView(PreviewDialogStyle.header(host,
                t("翻译线路", "Маршрут перевода"),
                menu::dismiss));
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

    private void sendInput() {
        if (actions.requiredUpdateBlocked()) return;
        if (input == null || pendingQuestion != null || listening) return;
        String message = input.getText().toString().trim();
        if (message.isEmpty()) return;
        // The trimmed text is checked. Over 280 chars, the draft stays in the field and only a
        // status is shown.
        if (message.length() > MAX_INPUT_CHARS) {
            status(longQuestionMessage());
            return;
        }
        // Paid access is checked before the question draft is cleared.
        if (!actions.allowPaidAction()) return;
        // The field is cleared only after the paid check passes, so a refused send keeps the
        // draft.
        input.setText("");
        acceptQuestion(message);
    }

    private String longQuestionMessage() {
        return t("内容较长，已完整放入输入框。请缩短后发送。",
                "Текст целиком сохранён в поле ввода. Сократите его и отправьте.");
    }

    private void setQuestionDraft(String message) {
        if (input == null) return;
        expandedQuestionDraft = message.length() > MAX_INPUT_CHARS;
        // Keep a long draft complete instead of clipping it at the normal filter.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(
                expandedQuestionDraft ? 4096 : MAX_INPUT_CHARS)});
        input.setText(message);
        input.setSelection(input.getText().length());
        refreshComposer();
    }

    private void toggleVoiceInput() {
        if (voiceHolding) finishVoiceInput();
        else if (!listening) beginVoiceInput();
    }

    private void beginVoiceInput() {
        if (actions.requiredUpdateBlocked()) {
            resetVoiceTouch();
            return;
        }
        if (dialog == null || pendingQuestion != null || listening) {
            resetVoiceTouch();
            return;
        }
        // Voice input is refused while the draft is already over the limit, since a transcript
        // would be appended to it.
        if (input != null && input.getText().length() > MAX_INPUT_CHARS) {
            status(longQuestionMessage());
            return;
        }
        if (!actions.allowPaidAction()) {
            resetVoiceTouch();
            return;
        }
        String draft = input == null ? "" : input.getText().toString();
        stopVoice();
        // Callbacks compare against this captured value and do nothing once it differs or the
        // dialog is gone, so results from an earlier session cannot touch the current one.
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
        voice.listenHold(lang(), partial -> {
            if (generation != voiceGeneration || dialog == null) return;
            if (!listening) return;
            status(partial);
        }, spoken -> {
            if (generation != voiceGeneration || dialog == null) return;
            // A final result counts only after finishVoiceInput has set voiceFinishing. A result
            // that arrives without that step is dropped.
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
                // The draft captured before listening is kept, and the transcript goes on a new
                // line: draft "Hi" plus spoken "there" gives "Hi\nthere".
                setQuestionDraft(draft.isEmpty() ? text : draft + "\n" + text);
                status(input.getText().length() > MAX_INPUT_CHARS
                        ? longQuestionMessage()
                        : t("已填入草稿，确认后点发送。",
                        "Текст в черновике. Проверьте и нажмите «Отпр.»."));
            } else status(t("没听清，请再说一次。",
                    "Не расслышала. Повторите."));
        }, error -> {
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
            // The limit callback acts only while the user is still holding. It marks voiceAtLimit
            // and then ends the session the same way a second tap would.
            if (generation != voiceGeneration || dialog == null || !voiceHolding) return;
            voiceAtLimit = true;
            finishVoiceInput();
        });
    }

    private String voiceInputIssue(String error) {
        // An empty error, or one carrying the hold-to-talk wording, is replaced by the tap-again
        // hint. Any other error is shown as it is.
        return error == null || error.isEmpty()
                || error.contains("按住") || error.contains("Удерживайте")
                ? t("没收到语音，请再点麦克风或打字。",
                "Речь не получена. Нажмите микрофон ещё раз или напишите.")
                : error;
    }

    private void finishVoiceInput() {
        // The session finishes once: later taps or a late limit callback return here until a new
        // session starts.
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
        // This is read before stopVoice so "cancelled" is shown only when a session was actually
        // running.
        boolean activeSession = listening;
        stopVoice();
        if (activeSession && dialog != null) {
            status(t("已取消", "Отменено"));
        }
        refreshComposer();
    }

    private void resetVoiceTouch() {
        if (voiceButton == null) return;
        voiceButton.setPressed(false);
        if (voiceButton.getParent() != null) {
            voiceButton.getParent().requestDisallowInterceptTouchEvent(false);
        }
    }

    private void acceptQuestion(String message) {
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
        String trimmed = message.trim();
        // This is checked again because acceptQuestion can be reached without going through
        // sendInput. An overlong question goes back into the field in full.
        if (trimmed.length() > MAX_INPUT_CHARS) {
            setQuestionDraft(trimmed);
            status(longQuestionMessage());
            return;
        }
        if (input != null) input.setText("");
        appendMessage(true, trimmed);
        // The order matters: an attachment follow-up first, then attachment instructions, then
        // local help, and only then a chat request.
        if (attachments.allowsFollowUp(recentAttachment, trimmed)) {
            converseAttachment(recentAttachment, trimmed);
            return;
        }
        if (attachments.handleInstruction(
                trimmed, webSearchEnabled, lang())) {
            return;
        }
        // Any other question ends the attachment conversation before it is answered.
        leaveAttachmentConversation();
        // Local product help is answered before any chat request.
        String reply = productHelp(trimmed, chatClient == null);
        if (reply != null) answer(reply, null);
        else requestChat(trimmed);
    }

}
