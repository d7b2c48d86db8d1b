package com.shop.fasttranslate;

import android.app.Dialog;
import android.widget.FrameLayout;
import java.util.Locale;

import org.json.JSONArray;

final class AppAssistant {
    private AssistantChatClient chatClient;
    private final Host actions;

    private final FrameLayout scene;
    private Dialog dialog;
    private boolean closed;
    private boolean welcoming;
    private int welcomeGeneration;
    private String failedQuestion;
    private int chatFailure;

    private Runnable welcomeTimeout;
    private AssistantChatClient.Handle welcomeRequest;

    /**
     * Returns a canned local answer for questions about the app (and, in the chat scene,
     * a few small-talk topics), or null when the question is left to the chat service.
     */
    private String productHelp(String text, boolean chatScene) {
        if (!chatScene && !AssistantQuestionIntent.useLocalHelp(text)) {
            return null;
        }
        // Locale.ROOT keeps Cyrillic lowercasing independent of the device locale. Keywords such
        // as "ai总结" and "qr" are stored lowercase to match.
        String q = text.toLowerCase(Locale.ROOT);
        // In the chat scene every question counts as a control question. From here on, that path
        // never returns null.
        boolean controlQuestion = chatScene || contains(q, "按钮", "app", "界面", "功能", "怎么用",
                "怎么操作", "怎么开", "如何用", "如何开", "在哪看", "在哪里看", "在哪里开",
                "使用教程", "切换语言", "кнопк", "приложен", "как польз", "как включ",
                "как открыть", "как сменить язык", "где посмотреть", "функц")
                || matches(q, "拍照翻译", "连续翻译", "按住说话", "历史记录", "ai总结",
                "邀请交流", "镜像翻译", "切换语言", "непрерывный перевод",
                "перевод по фото", "зеркальный режим", "итоги разговора");
        // Tested before the control gate, so an exact match like "好友" gets this answer even
        // outside control questions.
        if (matches(q, "房间", "邀请", "扫码", "好友", "邀请交流", "聊天房间", "翻译房间", "二维码",
                "qr", "чат", "друзья", "приглашение", "комната")
                || contains(q, "添加好友", "加好友", "добавить друга")
                || (controlQuestion && contains(q, "房间", "邀请", "扫码", "好友", "qr",
                "комнат", "приглас", "список друзей"))) {
            return t(
                    "扫码聊天和好友功能暂未开放，可以用面对面翻译交流。",
                    "Чаты по QR-коду и добавление друзей пока недоступны. Используйте перевод лицом к лицу.");
        }
        if (!controlQuestion) return null;
        // Branches are tried in order and the first hit wins, so "拍照翻译" gets the camera answer.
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

    private static boolean contains(String q, String... words) {
        for (String word : words) {
            if (q.contains(word)) return true;
        }
        return false;
    }

    private static boolean matches(String q, String... values) {
        // The whole lowercased question must equal a value, not merely contain it.
        for (String value : values) {
            if (q.equals(value)) return true;
        }
        return false;
    }

    private void requestWelcome(String userName) {
        if (actions.requiredUpdateBlocked()) return;
        stopVoice();
        cancelChat();
        failedQuestion = null;
        chatFailure = 0;
        String code = lang();
        String local = localWelcome(userName, code);
        AssistantChatClient client = chatClient;
        // With no client, an empty name or private text in the name, the service is never
        // contacted.
        if (client == null || userName.isEmpty() || AssistantChatClient.hasPrivateText(userName)) {
            answer(local, "registration_welcome");
            return;
        }
        Dialog owner = dialog;
        // Each welcome attempt gets its own generation. Callbacks carry it so that any older
        // attempt's late reply or timeout is ignored.
        int generation = ++welcomeGeneration;
        welcoming = true;
        refreshChatState();
        // Fall back to the local welcome if the service does not answer in time.
        welcomeTimeout = () -> finishWelcome(generation, owner, code, local);
        // 12_000 ms is 12 seconds.
        scene.postDelayed(welcomeTimeout, 12_000);
        AssistantChatClient.Handle handle = client.request(code, "welcome",
                new JSONArray().put(chatMessage("user", userName)), new AssistantChatClient.Listener() {
                    @Override
                    public void onReply(String reply) {
                        // A service reply is used only if it is at most 350 characters and
                        // mentions both the user's name and 万俄大翻译. Otherwise the local welcome is
                        // shown.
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
        // The listener may already have finished this welcome before request returns. In that case
        // the handle is not stored. A null handle means no request is running, so the local text
        // is shown at once.
        if (ownsWelcome(generation, owner, code)) {
            welcomeRequest = handle;
            if (handle == null) finishWelcome(generation, owner, code, local);
        }
    }

    /**
     * A callback counts only while the assistant is open, this attempt is still current, the same
     * dialog is showing and the language has not changed since the request.
     */
    private boolean ownsWelcome(int generation, Dialog owner, String code) {
        return !closed && welcoming && welcomeGeneration == generation && dialog == owner
                && code.equals(lang());
    }

    private void finishWelcome(int generation, Dialog owner, String code, String reply) {
        if (!ownsWelcome(generation, owner, code)) return;
        // This runs before answering. It bumps the generation, so whichever of the reply or the
        // 12-second timeout comes second becomes a no-op.
        cancelWelcome();
        refreshChatState();
        answer(reply, "registration_welcome");
    }

    private void cancelWelcome() {
        // The increment alone makes every pending callback from the current attempt stale, even
        // ones already queued.
        welcomeGeneration++;
        welcoming = false;
        if (welcomeTimeout != null) scene.removeCallbacks(welcomeTimeout);
        welcomeTimeout = null;
        AssistantChatClient.Handle handle = welcomeRequest;
        welcomeRequest = null;
        if (handle != null) handle.cancel();
    }

}
