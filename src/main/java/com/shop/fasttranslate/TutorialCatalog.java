/*
 * Static catalog of three tutorial chapters, each with a fixed list of topics that carry Chinese
 * and Russian titles and bodies. Callers pick the language with a boolean, where true means
 * Russian, and read chapters in CHAPTERS order. Every list is wrapped as unmodifiable, so these
 * shared constants cannot be changed at run time.
 */
package com.shop.fasttranslate;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Read-only tutorial chapters for TutorialLibraryDialog, in Chinese and Russian. Ids end up in
 * view tags; "screen-2" and "screen-3" get gesture demos.
 */
final class TutorialCatalog {
    /**
     * Holds only constants, so it is never instantiated.
     */
    private TutorialCatalog() {}

    /**
     * One tutorial entry: its id is shared by both languages, and title and body choose between
     * the text fields.
     */
    static final class Topic {
        final String id;
        private final String zhTitle, ruTitle, zh, ru;

        Topic(String id, String zhTitle, String ruTitle, String zh, String ru) {
            this.id = id;
            this.zhTitle = zhTitle;
            this.ruTitle = ruTitle;
            this.zh = zh;
            this.ru = ru;
        }

        String title(boolean ru) { return ru ? ruTitle : zhTitle; }

        /**
         * The field has the same name as the parameter, so this.ru is needed to reach the Russian
         * text rather than the flag.
         */
        String body(boolean ru) { return ru ? this.ru : zh; }
    }

    static final class Chapter {
        final String id;
        final List<Topic> topics;
        private final String zhTitle, ruTitle;

        Chapter(String id, String zhTitle, String ruTitle, Topic... topics) {
            this.id = id;
            this.zhTitle = zhTitle;
            this.ruTitle = ruTitle;
            // Arrays.asList wraps the varargs array, so the topic order given at construction is
            // the order callers see.
            this.topics = Collections.unmodifiableList(Arrays.asList(topics));
        }

        String title(boolean ru) { return ru ? ruTitle : zhTitle; }
    }

    /**
     * Topic ids are the chapter id plus a position, as in "speech-1", which keeps them distinct
     * across chapters.
     */
    static final Chapter SPEECH = new Chapter("speech", "说话与打字", "Речь и текст",
            new Topic("speech-1", "按住说话", "Удерживать и говорить",
                    "按住按钮说话，松手发送。左滑取消，右滑先改再发。",
                    "Удерживайте кнопку и говорите, отпустите — отправка. Влево — отмена, вправо — правка."),
            new Topic("speech-2", "实时翻译", "Непрерывный перевод",
                    "点一下开始连续翻译，再点一下停止。适合会议和长谈。",
                    "Нажмите один раз — перевод идёт без остановки, ещё раз — стоп. Удобно для встреч."),
            new Topic("speech-3", "打字翻译", "Перевод текста",
                    "输入文字，核对后发送。名字、地址这类信息更准确。",
                    "Введите текст, проверьте и отправьте. Так точнее для имён и адресов."));

    static final Chapter SCREEN = new Chapter("screen", "屏幕与对面交流", "Экран и собеседник",
            new Topic("screen-1", "横屏字幕", "Субтитры",
                    "把手机横过来，译文会像字幕一样显示。",
                    "Поверните телефон горизонтально — перевод показывается как субтитры."),
            new Topic("screen-2", "调换上下译文", "Поменять языки местами",
                    "分隔线在中间时点 ∞，上下译文互换，各自朝向自己。",
                    "Когда разделитель посередине, нажмите ∞ — языки поменяются местами."),
            new Topic("screen-3", "拖动分隔线", "Разделитель",
                    "上下拖动分隔线调整两边大小，拖到边缘只看一种语言，点箭头回到中间。",
                    "Двигайте разделитель, чтобы изменить области. У края остаётся один язык, стрелка возвращает его в центр."));

    static final Chapter MORE = new Chapter("more", "拍照与记录", "Фото и история",
            new Topic("more-1", "拍照翻译", "Перевод по фото",
                    "拍下文字或物品，查看译文和简短介绍。",
                    "Сфотографируйте надпись или предмет — получите перевод и короткое описание."),
            new Topic("more-2", "历史记录", "История",
                    "回看以前的对话，可让AI整理要点。",
                    "Перечитывайте прошлые разговоры; ИИ может выделить главное."));

    /**
     * The order chapters are listed in; each one also appears as its own constant above.
     */
    static final List<Chapter> CHAPTERS =
            Collections.unmodifiableList(Arrays.asList(SPEECH, SCREEN, MORE));
}
