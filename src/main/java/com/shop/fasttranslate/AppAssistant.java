package com.shop.fasttranslate;

import android.widget.ScrollView;

import java.math.BigDecimal;

final class AppAssistant {
    private static final int COMPOSER_TOOL_HEIGHT_DP = 40;
    private static final int ASSISTANT_SECTION_GAP_DP = 8;
    private static final int INTRO_AVATAR_SIZE_DP = 58;
    /**
     * The file and key names are stored identifiers, so renaming either leaves values saved under
     * the old names unread.
     */
    private static final String ASSISTANT_PREFERENCES = "wan-assistant-preferences";
    private static final String AUTOMATIC_SPEECH_KEY = "automatic-speech";
    /**
     * ARGB value with alpha 0xFF, so the color is fully opaque.
     */
    private static final int ACCENT = 0xFF282828;
    

    private static final int MAX_QUESTION = 280;

    private static final int MAX_REPLY_CONTEXT = 450;
    private static final int MAX_CHAT_TURNS = 3;
    private static final int MAX_MESSAGES = 96;
    private static final int MESSAGE_PAGE_SIZE = 20;
    /**
     * Six fractions ranging from 0.00 to 0.13.
     */
    private static final float[] MOUTH_OPENINGS = new float[]{0.10f, 0.04f, 0.13f, 0.02f, 0.07f, 0.00f};
    /**
     * One guide entry: a target key plus a title and body in Chinese and in Russian.
     */
    private static final class Step {
        final String target; final String zhTitle; final String ruTitle; final String zh; final String ru; final boolean spoken;
        /**
         * The five-argument form always marks the step as spoken.
         */
        Step(String target, String zhTitle, String ruTitle, String zh, String ru){ this(target, zhTitle, ruTitle, zh, ru, true); }
        Step(String target, String zhTitle, String ruTitle, String zh, String ru, boolean spoken){ this.target=target; this.zhTitle=zhTitle; this.ruTitle=ruTitle; this.zh=zh; this.ru=ru; this.spoken=spoken; }
    }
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
     * Every step here uses the six-argument constructor with spoken set to false, unlike ALL_STEPS
     * and DONE.
     */
    private static final Step[] SOCIAL_GUIDE_STEPS = new Step[]{
        new Step("avatar", "置顶的万俄大翻译", "Закреплённый помощник Ваньэ", "点置顶行打开小万助手，下面是好友私聊。", "Нажмите закреплённую строку, чтобы открыть помощника. Ниже находятся личные чаты.", false),
        new Step("nearby", "附近译友", "Переводчики рядом", "可查看附近译友、开始私聊，也可把附近可见切换为隐身。", "Здесь можно найти собеседника поблизости, открыть чат или отключить свою видимость.", false),
        new Step("market", "中俄大市场", "Русско-китайский рынок", "在市场看帖子，点作者头像即可免费私聊。自己的新帖成功发布后扣 500 额度。", "Откройте рынок и нажмите аватар автора, чтобы написать бесплатно. Публикация своего объявления стоит 500 единиц.", false),
        new Step("profile", "我的资料", "Мой профиль", "在这里管理资料、系统通知和黑名单，查看个人二维码及收到的礼物。", "Здесь можно настроить профиль и уведомления, открыть чёрный список, личный QR-код и подарки.", false)
    };
    /**
     * Static fields initialize in source order, so any array that enabledSteps reads must be
     * declared above this line or it will still be null.
     */
    private static final Step[] STEPS = enabledSteps();
    /**
     * The final entry has an empty target, and the five-argument constructor makes it spoken.
     */
    private static final Step DONE = new Step("", "引导完成", "Готово", "有问题，随时点我的头像。", "Если есть вопросы, нажмите на мой портрет.");
    private BigDecimal accountAvailable;
    private ScrollView accountControlsScroll;
    private BigDecimal accountDailyGift;
}
