/*
 * Decides whether a chat message refers to an attached file, using Chinese, English and Russian
 * regular expressions. routesToFile runs its checks in a fixed order: a topic switch, a bare
 * greeting or a question about whether file mode supports deep or web search each return false. An
 * explicit file mention or a bare file command returns true, and a follow-up phrase returns true
 * only when a file is active. isLegacyFileTurn searches a JSON message history for an attachment
 * part and compares the user text just before it.
 */
package com.shop.fasttranslate;

import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class AssistantAttachmentIntent {
    /**
     * Used with find, so a mention anywhere counts; the lookarounds keep extensions as whole
     * words, e.g. "pdfs" does not match.
     */
    private static final Pattern FILE = Pattern.compile(
            "文件|文档|附件|这(?:个|份|张|些)?(?:图片|照片|表格|报告|资料)|" +
            "(?:图片|照片|表格|报告)(?:里|中|上的|内容|的第)|(?:这|此|该)(?:份|个)?(?:pdf|ppt|word|excel)|" +
            "(?<![a-z])(?:pdf|pptx?|docx?|xlsx?)(?![a-z])|" +
            "файл\\p{L}*|документ\\p{L}*|вложени\\p{L}*|на (?:фото|картинке|изображении)|" +
            "(?:эт\\p{L}*|прикреплён\\p{L}*|прикреплен\\p{L}*)\\s+(?:фото|изображени\\p{L}*|картинк\\p{L}*|таблиц\\p{L}*)",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

    /**
     * Used with matches, so only a message that is nothing but a greeting is rejected; "你好，请翻译文件"
     * still goes on to the file checks.
     */
    private static final Pattern GREETING = Pattern.compile(
            "(?:你?还?在(?:不在|吗|么|嘛)?|在不在|有人吗|你好|您好|嗨|哈喽|喂|早上好|晚上好|早安|晚安|" +
            "听得到吗|能听到吗|谢谢|好的|嗯|hello|hi|hey|are you (?:there|here)|" +
            "привет|здравствуй(?:те)?|доброе утро|добрый (?:день|вечер)|" +
            "ты (?:тут|здесь)|вы (?:тут|здесь)|ты меня слышишь|слышно меня|алло|ау|спасибо|хорошо)",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

    /**
     * Anchored with ^, so only a message that starts with one of these phrases cancels file
     * routing.
     */
    private static final Pattern TOPIC_SWITCH = Pattern.compile(
            "^(?:先?(?:不看|不问|不聊|不用)(?:这[个份张])?(?:文件|文档|附件|图片)|" +
            "(?:先)?(?:换个|换一个|换下|换一下)话题|聊点别的|说点别的|先不管|" +
            "forget (?:the )?file|new topic|change (?:the )?topic|" +
            "забудь(?:те)? (?:про )?(?:файл|документ)|сменим тему|давай(?:те)? (?:о другом|сменим тему))",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

    /**
     * Must match the whole trimmed message, so a bare command such as "翻译一下" routes to the file
     * even with no active file.
     */
    private static final Pattern FILE_OPERATION = Pattern.compile(
            "(?:请|帮我)?(?:翻译(?:一下|下)?|总结(?:一下|下)?|提取(?:重点|要点)|继续(?:翻译|总结|分析|处理|提取重点|提取要点))|" +
            "переведи(?:те)?|перевести|продолжи(?:те)? (?:перевод|анализ|пересказ)|выдели(?:те)? главное|" +
            "(?:сделай(?:те)? )?краткий пересказ",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

    /**
     * The .{0,24} tails bound how much extra text may follow, e.g. "第3页讲了什么" matches but a long
     * sentence does not.
     */
    private static final Pattern FOLLOW_UP = Pattern.compile(
            "(?:(?:请|帮我)?(?:继续(?:翻译|分析|讲|说)?|翻译(?:一下)?|总结(?:一下)?|分析(?:一下)?|" +
            "提取(?:重点|要点)|看(?:一下|看)?重点)|" +
            "(?:再|能不能|可以)?(?:详细(?:一点|点)?|简单(?:一点|点)?|简短(?:一点|点)?|" +
            "说(?:得)?清楚(?:一点|点)?)|" +
            "(?:这|它|里面|上面)(?:是|有|讲了|说了|写了|讲的|说的|写的|什么意思|什么内容|内容|重点|" +
            "第二段|第[一二三四五六七八九十0-9]+页).{0,24}|" +
            "第[一二三四五六七八九十0-9]+(?:页|段|条|点).{0,24}|" +
            "продолжай(?:те)?|продолжи(?:те)?|переведи(?:те)?|перевести|кратко|подробнее|" +
            "поподробнее|объясни(?:те)? подробнее|выдели(?:те)? главное|" +
            "что (?:это|там|внутри)|о чём (?:это|там)|о чем (?:это|там)|" +
            "(?:вторая|третья|следующая|\\d+) (?:страница|часть|строка).{0,24})",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

    private AssistantAttachmentIntent() {}

    static boolean routesToFile(String text, boolean hasActiveFile) {
        if (text == null) return false;
        // Lower-casing with Locale.ROOT keeps the lower-case literals such as "pdf" matching on
        // any device locale.
        String normalized = text.trim().toLowerCase(Locale.ROOT);
        if (normalized.isEmpty() || TOPIC_SWITCH.matcher(normalized).find()) return false;
        // Trailing punctuation is removed, e.g. "继续翻译！！" becomes "继续翻译" before the whole-string
        // matches.
        String semantic = normalized
                .replaceAll("[\\s。！？.!?，,~～：:]+$", "")
                .trim();
        // Trailing particles are also dropped, so "你好呀" is treated as the greeting "你好".
        if (GREETING.matcher(semantic.replaceAll("[呀啊呢哦]+$", "")).matches()) return false;
        // Runs before the FILE check because these questions mention files and would otherwise
        // route to them.
        if (isFileModeQuestion(normalized)) return false;
        if (FILE.matcher(normalized).find()) return true;
        if (FILE_OPERATION.matcher(semantic).matches()) return true;
        return hasActiveFile && FOLLOW_UP.matcher(semantic).matches();
    }

    private static boolean isFileModeQuestion(String text) {
        // Only texts that mention a file and have at most 150 characters are checked for
        // capability questions.
        if (!FILE.matcher(text).find() || text.length() > 150) return false;
        return text.matches("(?s).*(?:能否|能不能|可不可以|是否|可以.{0,16}吗|支持.{0,12}吗).*(?:深度|联网).*") ||
                text.matches("(?s).*(?:文件|文档|附件).{0,20}(?:深度|联网).{0,14}(?:吗|么|可以不|行不行|支持不).*") ||
                text.matches("(?s).*(?:можно ли|доступен ли|поддерживает ли).{0,45}(?:режим|поиск|интернет).*") ||
                text.matches("(?s).*(?:глубок[а-яё]*|поиск|интернет).{0,30}(?:работает|доступен|поддерживает).{0,25}(?:файл|документ).*");
    }

    static boolean isLegacyFileTurn(JSONArray messages, String targetUserText,
            String cleanedAttachmentText) {
        if (messages == null || targetUserText == null
                || cleanedAttachmentText == null || cleanedAttachmentText.isEmpty()) {
            return false;
        }
        // Walks from the newest message back, looking at no more than 4096 entries.
        for (int i = messages.length() - 1; i >= Math.max(0, messages.length() - 4096); i--) {
            JSONObject candidate = messages.optJSONObject(i);
            if (candidate == null || !"part".equals(candidate.optString("kind")) ||
                    !candidate.optString("text", "").startsWith(cleanedAttachmentText)) {
                continue;
            }
            // Only the nearest preceding user text message is compared for this part.
            for (int j = i - 1; j >= Math.max(0, i - 96); j--) {
                JSONObject user = messages.optJSONObject(j);
                if (user == null || !user.optBoolean("user") || !"text".equals(user.optString("kind"))) continue;
                if (targetUserText.equals(user.optString("text"))) {
                    return true;
                }
                // The first user text that differs ends the search for this part; the outer loop
                // then tries older parts.
                break;
            }
        }
        return false;
    }
}
