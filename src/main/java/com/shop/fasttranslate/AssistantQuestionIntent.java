/*
 * Decides whether a typed question about the app's own features can be answered by local help
 * rather than by translation or content work. useLocalHelp first accepts a bare feature name, then
 * rejects long or content-style requests, and otherwise requires both a feature mention and how-to
 * or where-is wording.
 */
package com.shop.fasttranslate;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/** Decides whether a short question about the app's own features can be answered by local help. */
final class AssistantQuestionIntent {
    /**
     * Compared for exact equality against input that is lowercased with Locale.ROOT, so every
     * entry must itself be lowercase, as in "ai总结" and "qr".
     */
    private static final Set<String> FEATURE_NAMES = new HashSet<>(Arrays.asList(
            "拍照翻译", "实时翻译", "连续翻译", "按住说话", "历史记录", "ai总结",
            "镜像翻译", "整段翻译", "按句翻译", "切换语言", "邀请", "扫码", "房间", "好友", "二维码",
            "перевод по фото", "автоперевод", "история",
            "итоги разговора", "зеркальный режим", "qr", "чат", "друзья",
            "приглашение", "комната"));
    /**
     * A single hit vetoes local help even when a feature is also named; it also fires on any quote
     * character, so quoted text is treated as content to translate.
     */
    private static final Pattern CONTENT_REQUEST = Pattern.compile(
            "翻译[一下这为成下：:]|翻成|译成|怎么说|如何说|用(?:中文|俄语|俄文).{0,6}(?:说|写|表达)|这(?:个词|句话|段话|句话的意思)|以下|下面[这的]|[‘’“”«»\\\"]|перевед|как (?:сказать|будет|переводится)|на (?:русский|китайский)|что (?:значит|означает)|слов(?:о|ом)|解释|分析|比较|区别|推荐|建议|为什么|为啥|почему|объясни|сравни|посовет|порекомендуй",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    /**
     * Must match together with UI_QUESTION; a feature word alone, with no question about use or
     * location, is not enough.
     */
    private static final Pattern FEATURE = Pattern.compile(
            "相机|拍照|历史|总结|镜像|横屏|竖屏|布局|分隔线|旋转|拖拽|拖动|实时翻译|按住说话|"
                    + "整段翻译|按句翻译|切换语言|换语言|邀请|扫码|好友|二维码|фото|камер|истори|итог|зеркал|экран|"
                    + "автоперевод|язык|кнопк|приглас|комнат|друз|qr",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    /**
     * Russian "где" allows up to 16 characters before the feature stem, so a question like "где
     * находится кнопка" still matches.
     */
    private static final Pattern UI_QUESTION = Pattern.compile(
            "怎么(?:用|操作|打开|开|关|找|看|切换|旋转|拖|设置)|如何(?:用|打开|开|关|切换|操作)|"
                    + "在哪|哪里|教程|哪个按钮|按钮.{0,8}(?:用途|用法|作用|做什么)|"
                    + "как (?:пользоваться|включить|выключить|открыть|найти|посмотреть|сменить|переключить)|"
                    + "где.{0,16}(?:кноп|истори|камер|итог|язык)|что делает кноп",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    private AssistantQuestionIntent() { }

    static boolean useLocalHelp(String input) {
        if (input == null) return false;
        String text = input.trim().toLowerCase(Locale.ROOT);
        if (text.isEmpty()) return false;
        // Strips trailing sentence punctuation in both scripts, so "история?" or "历史记录？" still
        // finds its set entry.
        String featureName = text.replaceAll("[。！？.!?]+$", "").trim();
        if (FEATURE_NAMES.contains(featureName)) return true;
        // Long text, quotes or explicit translation wording is content work, not a UI question.
        if (text.codePointCount(0, text.length()) > 90 || CONTENT_REQUEST.matcher(text).find()) {
            return false;
        }
        // The exact-name check runs before the length and content veto, so a bare feature name is
        // accepted even if it would match CONTENT_REQUEST; the 90 limit counts code points, so
        // non-BMP characters count once.
        return FEATURE.matcher(text).find() && UI_QUESTION.matcher(text).find();
    }
}
