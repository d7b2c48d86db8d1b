package com.shop.fasttranslate;
import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AppAssistant {
    private final Activity host;
    private final Host actions;
    private AssistantChatClient chatClient;
    private AssistantChatClient.Handle chatRequest;
    private int chatGeneration;
    private boolean closed;
    private final ArrayList<ChatTurn> chatTurns = new ArrayList<>();
    private final ArrayList<Message> history = new ArrayList<>();
    private String pendingQuestion, failedQuestion;
    private boolean pendingWebSearch, failedWebSearch;
    private boolean webSearchEnabled;
    private int chatFailure;
    private int ordinaryRequests;
    private int voiceGeneration;
    private ConversationSink conversationSink;
    private Dialog dialog;
    private AssistantAvatarView portrait;
    private BigDecimal accountAvailable;
    private BigDecimal accountDailyGift;
    private BigDecimal accountTodaySpent;
    private String accountStatus = "";
    private String turnScope = "";
    private String rememberedScope = "";
    private JSONArray rememberedTurns = new JSONArray();
    private String lastOrdinaryQuestion = "";

    private static final class ChatTurn {
        final String question, reply;

        ChatTurn(String question, String reply) {
            this.question = question;
            this.reply = reply;
        }
    }

    static String localWelcome(String name, String language) {
        // A null or blank name gives the greeting without a name. Any language other than "ru"
        // gets the Chinese text.
        String clean = name == null ? "" : name.trim();
        if ("ru".equals(language))
            return "Здравствуйте" + (clean.isEmpty() ? "" : ", " + clean)
                    + "! Я — 万俄大翻译, помогу общаться на русском и китайском.";
        return (clean.isEmpty() ? "你好" : clean + "你好") + "，我是万俄大翻译。中俄交流，交给我。";
    }

    private void requestChat(String question) {
        requestChat(question, webSearchEnabled);
    }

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
        // Each request gets a new generation, so callbacks and failures from earlier requests fail
        // the generation check and are ignored.
        int generation = ++chatGeneration;
        refreshChatState();
        // The authentication flag, not webSearch, decides whether chatMessages sends earlier
        // turns.
        AssistantChatClient.Handle pendingRequest = client.request(lang(), "assistant",
                chatMessages(question, client.isAuthenticated()), webSearch, new AssistantChatClient.Listener() {
                    @Override public void onReply(String answer) {
                        onReply(answer, Collections.emptyList());
                    }

                    @Override public void onReply(String answer, List<AssistantChatClient.Source> sources) {
                    // Drops replies from a cancelled or superseded request, a second callback for
                    // the same request, and replies that arrive after the assistant closed.
                    if (generation != chatGeneration || pendingQuestion == null || closed)
                        return;
                    pendingQuestion = null;
                    chatRequest = null;
                    // Only the stored context is capped at 450 UTF-16 units. The message shown and
                    // spoken still uses the full answer.
                    String displayed = truncate(answer, 450);
                    // Only authenticated replies without credential text are kept as context for
                    // later questions.
                    if (client.isAuthenticated() && !AssistantChatClient.hasCredentialText(displayed)) {
                        // At most three turns are kept, and the oldest is dropped first.
                        if (chatTurns.size() == 3)
                            chatTurns.remove(0);
                        chatTurns.add(new ChatTurn(question, displayed));
                        turnScope = client.contextScope();
                    }
                    refreshChatState();
                    Message reply = new Message(false, answer, null, sources);
                    appendStoredMessage(reply, followingLatest());
                    if (client.isAuthenticated() && conversationSink != null)
                        emitConversationRecordOnce(reply.id, "assistant", answer, lang());
                    appendMerchantMedia(mediaRequestQuestion);
                    if (dialog != null) {
                        ++AppAssistant.this.voiceGeneration;
                        speak(null, answer, portrait, () -> {
                        },
                                () -> restorePortrait(), true);
                    }
                } @Override public void onFailure(int statusCode) {
                    failChat(generation, statusCode);
                }
                });
        // The listener may already have run during client.request(). In that case the generation
        // or pendingQuestion has changed, and the returned handle must not become chatRequest.
        if (generation != chatGeneration || pendingQuestion == null)
            return;
        chatRequest = pendingRequest;
        // A null handle means no request was started. It is reported as a failure with status 0,
        // which shows the generic retry message.
        if (chatRequest == null)
            failChat(generation, 0);
    }

    private JSONArray chatMessages(String question, boolean webSearch) {
        JSONArray messages = new JSONArray();
        selectPromotionTopic(question);
        if (!ownsPromotionContext() || !promotionFollowUp(question))
            clearPromotionContext();
        if (webSearch) {
            boolean promotionContext = ownsPromotionContext();
            if (promotionContext) {
                messages.put(chatMessage("user", "请根据以下已确认商家资料回答本次追问。"));
                messages.put(chatMessage("assistant", promotionRequestFacts(question)));
            }
            // With promotion facts, only the last two turns are sent instead of three. For
            // example, with three stored turns this starts at index 1 and sends turns 1 and 2
            // after the two fact messages.
            for (int index = Math.max(0, chatTurns.size() - (promotionContext ? 2 : 3)); index < chatTurns
                    .size(); index++) {
                ChatTurn turn = chatTurns.get(index);
                messages.put(chatMessage("user", turn.question));
                messages.put(chatMessage("assistant", turn.reply));
            }
        }
        // The current question is always the last message, even when no context is sent.
        return messages.put(chatMessage("user", question));
    }

    private static JSONObject chatMessage(String role, String text) {
        try {
            return new JSONObject().put("role", role).put("text", text);
        } catch (JSONException error) {
            // Both values are Strings with non-null keys, so put cannot throw here.
            throw new AssertionError(error);
        }
    }

    /**
     * The limit counts UTF-16 units. If the limit is 450 and unit 449 is a high surrogate, the
     * result is 449 units long so that no unpaired surrogate is left.
     */
    private static String truncate(String text, int maximumUnits) {
        if (text.length() <= maximumUnits)
            return text;
        int end = maximumUnits;
        // Do not cut a surrogate pair in half.
        if (Character.isHighSurrogate(text.charAt(end - 1)))
            end--;
        return text.substring(0, end);
    }

    private void failChat(int generation, int statusCode) {
        if (generation != chatGeneration || pendingQuestion == null || closed)
            return;
        // The question and its web-search flag are kept so the same request can be retried.
        failedQuestion = pendingQuestion;
        failedWebSearch = pendingWebSearch;
        pendingQuestion = null;
        chatRequest = null;
        chatFailure = statusCode;
        refreshChatState();
    }

    private void cancelChat() {
        // The generation is bumped first, so a reply that lands during cancellation is still
        // ignored.
        chatGeneration++;
        if (chatRequest != null)
            chatRequest.cancel();
        chatRequest = null;
        // A cancelled question becomes retryable with status 0, not an HTTP failure code.
        if (pendingQuestion != null) {
            failedQuestion = pendingQuestion;
            failedWebSearch = pendingWebSearch;
            pendingQuestion = null;
            chatFailure = 0;
        }
    }

    private TokenUsageBar usageBar;
    private TextView usagePercent, usageSpent, usageRemaining, usageDaily;
    private Button rechargeButton;

    private void addUsageBalance(LinearLayout parent) {
        LinearLayout usage = column();
        usage.setPadding(dp(12), dp(10), dp(12), dp(10));
        usage.setBackground(PreviewDialogStyle.round(host, 0xfff5f5f5, 13));
        usageBar = new TokenUsageBar();
        // The bar fills the width (-1) and is 4dp tall.
        usage.addView(usageBar, new LinearLayout.LayoutParams(-1, dp(4)));
        LinearLayout columns = new LinearLayout(host);
        usageRemaining = usageAmount(columns, t("余额", "Баланс"), false);
        usageSpent = usageAmount(columns, t("今日已用", "Потрачено сегодня"), true);
        add(usage, columns, 6);
        usageDaily = addText(usage, "", 10, 0xff626262, false, 6);
        add(parent, usage, 8);
        refreshTokenUsage();
    }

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
            // usagePercent is created only for the right-hand column, so refreshTokenUsage must
            // null-check it.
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
        // Zero width with weight 1 splits the row evenly between the two amount columns.
        row.addView(stack, new LinearLayout.LayoutParams(0, -2, 1));
        return value;
    }

    private void refreshTokenUsage() {
        String percent = CreditDisplayPolicy.percent(accountAvailable, accountTodaySpent);
        // CreditDisplayPolicy.percent returns "—" when the amount is unknown, so the recharge
        // description leaves out the percentage.
        boolean amountKnown = !"—".equals(percent);
        if (rechargeButton != null)
            rechargeButton.setContentDescription(amountKnown
                    ? t("充值额度，今日剩余 ", "Пополнить баланс. Остаток на сегодня: ") + percent
                    : t("充值额度", "Пополнить баланс"));
        if (usagePercent != null) {
            // setText is skipped when the percent has not changed.
            if (!TextUtils.equals(usagePercent.getText(), percent))
                usagePercent.setText(percent);
            usagePercent.setContentDescription(
                    t("今日剩余额度比例：", "Остаток на сегодня: ") + percent);
        }
        if (usageRemaining != null && usageSpent != null) {
            Locale russian = new Locale("ru");
            NumberFormat rubles = NumberFormat.getNumberInstance(
                    russian() ? russian : Locale.CHINA);
            // Balances always show two decimals, for example 12.5 becomes "12,50" in Russian. The
            // daily gift drops trailing zeros, so 5 becomes "5".
            rubles.setMinimumFractionDigits(2);
            rubles.setMaximumFractionDigits(2);
            usageSpent.setText(accountTodaySpent == null ? "—" : rubles.format(accountTodaySpent));
            usageRemaining.setText(accountAvailable == null ? "—" : rubles.format(accountAvailable));
            NumberFormat daily = NumberFormat
                    .getNumberInstance(russian() ? russian : Locale.CHINA);
            daily.setMinimumFractionDigits(0);
            daily.setMaximumFractionDigits(2);
            if (usageDaily != null)
                usageDaily.setText(accountStatus.isEmpty() && accountDailyGift != null
                        ? t("每日赠送 ", "Ежедневно: ") + daily.format(accountDailyGift)
                                + t(" · 当日有效，充值额度和充值赠送长期有效",
                                        " · До конца дня. Пополнение и бонус за него бессрочны")
                        : ((accountAvailable != null && !accountStatus.isEmpty()
                                ? t("上次余额 · ", "Последний баланс · ")
                                : "") + accountStatusMessage()));
            int amountColor = CreditDisplayPolicy.low(accountAvailable, accountTodaySpent)
                    ? 0xffcb3038 : 0xff171717;
            usageRemaining.setTextColor(amountColor);
        }
        if (usageBar != null)
            usageBar.invalidate();
    }

    private String accountStatusMessage() {
        // Checks use substring matching in this order, so the first matching code wins. An empty
        // status means the first query is still running.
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

    private String chatFailureMessage() {
        // 402 is checked before the client check, so an insufficient-balance message wins even
        // without a client.
        if (chatFailure == 402)
            return AccountRequestHeaders.insufficientMessage(russian());
        if (chatClient == null)
            return t("请连接测试服务。", "Подключите тестовый сервис.");
        if (chatFailure == 404)
            return t("问答暂不可用，请更新服务。", "Чат недоступен. Обновите сервис.");
        // The same 401/403 codes mean expired access when signed in and no connection otherwise.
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

}
