/*
 * Holds a fixed table of shop phrases, each with an id, a category label and Chinese and Russian
 * text, and matches free text against it. find strips the input and each phrase's text in the
 * chosen language down to a normalized form: trimmed, with punctuation and whitespace removed and
 * lowercased. It returns the first phrase whose normalized text equals the input's, or null.
 */
package com.shop.fasttranslate;

import java.util.Locale;

public final class PhraseBook {
    /**
     * Search follows this array order, so if two phrases ever normalize alike the earlier one
     * wins.
     */
    public static final Phrase[] PHRASES = new Phrase[]{
            new Phrase("welcome", "接待",
                    "您好，欢迎光临！",
                    "Здравствуйте, добро пожаловать!"),
            new Phrase("help", "接待",
                    "请问您需要帮助吗？",
                    "Вам помочь?"),
            new Phrase("size", "选购",
                    "请问您需要什么尺码？",
                    "Какой размер вам нужен?"),
            new Phrase("wait", "服务",
                    "请稍等，我帮您看一下。",
                    "Подождите, пожалуйста. Я сейчас проверю."),
            new Phrase("payment", "结账",
                    "请问您用现金还是刷卡？",
                    "Вы будете платить наличными или картой?"),
            new Phrase("bag", "结账",
                    "请问您需要袋子吗？",
                    "Вам нужен пакет?"),
            new Phrase("receipt", "结账",
                    "这是您的小票，请收好。",
                    "Вот ваш чек. Пожалуйста, сохраните его."),
            new Phrase("thanks", "送别",
                    "谢谢光临，祝您今天愉快！",
                    "Спасибо за визит. Хорошего вам дня!")
    };

    private PhraseBook() {
    }

    public static Phrase find(String text, String language) {
        String normalized = normalize(text);
        // Null, blank or punctuation-only input normalizes to an empty string and returns null
        // rather than being compared.
        if (normalized.isEmpty()) return null;
        for (Phrase phrase : PHRASES) {
            // Only the exact value "ru" selects Russian; any other language, null included,
            // compares against Chinese. For example, "вам нужен пакет" with "ru" becomes
            // "вамнуженпакет" and matches bag.
            if (normalize(phrase.text(language)).equals(normalized)) return phrase;
        }
        return null;
    }

    private static String normalize(String value) {
        return value == null
                ? ""
                : value.trim().replaceAll("[\\p{P}\\s]+", "").toLowerCase(Locale.ROOT);
    }

    public static final class Phrase {
        public final String id;
        public final String category;
        public final String zh;
        public final String ru;

        Phrase(String id, String category, String zh, String ru) {
            this.id = id;
            this.category = category;
            this.zh = zh;
            this.ru = ru;
        }

        public String text(String language) {
            return "ru".equals(language) ? ru : zh;
        }
    }
}
