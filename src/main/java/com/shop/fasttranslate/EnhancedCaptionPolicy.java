/*
 * Decides where Russian or Chinese caption text may be cut or joined, and gives fixed Chinese
 * renderings for a few bare Russian fragments. openTail is the shared test: text whose end is
 * empty, inside an open title quote, on a digit, or on a word that needs a continuation counts as
 * unfinished. stableBoundary, requiresWholeFinal and supportedAdjacent all consult it. In the tail
 * and boundary checks, any language other than "ru" gets the Chinese rules. The class holds only
 * compiled patterns and word lists, so every method is a stateless static check.
 */
package com.shop.fasttranslate;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class EnhancedCaptionPolicy {
    /**
     * Russian conjunctions that make a clause subordinate when they start it; a clause starting
     * with one is not cut at a comma.
     */
    private static final Pattern RU_DEPENDENT = Pattern.compile(
            "(?iu)^\\s*(?:если|когда|хотя|поскольку|чтобы|несмотря)(?:$|[^\\p{L}])");
    /**
     * Russian words (negations, prepositions, conjunctions, relative pronouns) that leave a
     * sentence unfinished when they are its last word, optionally followed by punctuation.
     */
    private static final Pattern RU_OPEN = Pattern.compile(
            "(?iu)(?:^|[^\\p{L}])(?:не|без|если|кроме|только|минимум|максимум|до|от|для|из|к|о|об|про|через|перед|после|под|над|с|со|в|во|на|у|и|или|но|потому|чтобы|который|которая|которые)[\\s,;:.!?—-]*$");
    private static final Pattern RU_CORRECTION = Pattern.compile(
            "(?iu)(?:^|[^\\p{L}])(?:но|однако|точнее|вернее|вместо)(?:$|[^\\p{L}])");
    /**
     * Chinese words that leave a sentence unfinished when they end the text; the pattern must
     * match the whole string.
     */
    private static final Pattern ZH_OPEN = Pattern.compile(
            "(?s).*(?:不|没|未|别|如果|除非|否则|不含|不包括|至少|最多|但是|因为|所以|从|给|把|比|和|或者|以及)$");
    private static final String[] RU_CUES = {"затем ", "после этого ", "кроме того ", "поэтому "};
    private static final String[] ZH_CUES = {"然后", "接下来", "另外", "除此之外", "最后"};
    /**
     * A spoken year cut off after its tens word, where the last digit may still follow.
     */
    private static final Pattern RU_YEAR_PREFIX = Pattern.compile(
            "(?iu)(?:тысяча|тысячи|тысяч|тысячу|тысячей)[^.!?;]{0,100}"
                    + "(?:двадцать|тридцать|сорок|пятьдесят|шестьдесят|семьдесят|восемьдесят|девяносто)$");
    /**
     * A pronoun and a verb whose other argument has not been said yet, at the very end of the
     * text.
     */
    private static final Pattern RU_PENDING_ROLE = Pattern.compile(
            "(?iu)(?:^|[^\\p{L}])(?:мир|меня|тебя|его|ее|её|нас|вас|их)\\s+(?:спасет|спасёт|защитит|изменит|удивит|сохранит)$");
    private static final Pattern RU_INDEPENDENT = Pattern.compile(
            "(?iu)^(?:да|нет|не|спасибо|пожалуйста|привет|здравствуйте|пока|стой|стоп|сколько|почему|как|где|когда|можно|нельзя)(?:$|[^\\p{L}])");
    private static final Pattern BARE_DIRECTION = Pattern.compile(
            "(?iu)^\\s*(я|ты|он|она|мы|вы|они)\\s+(в|на|к)\\s+"
                    + "(нее|неё|него|них|ней|нему|ним|мне|тебе|нам|вам)[\\s.,!?…]*$");
    private static final Pattern SOURCE_ACTION = Pattern.compile(
            "(?iu)(?<![\\p{L}])(?:бросил[аи]?|бросишь|бросите|кинул[аи]?|"
                    + "положил[аи]?|кладу|кладешь|кладёшь|попал[аи]?|вошел|вошёл|"
                    + "вошла|вошли|вхожу|войдешь|войдёшь|целился|целилась|целюсь|"
                    + "пош[её]л|пошла|пошли|пойд[её]шь|пойд[её]те|ид[её]шь|"
                    + "ид[её]те|поехал[аи]?|поедешь|поедете|обратился|"
                    + "обратилась)(?![\\p{L}])");

    private EnhancedCaptionPolicy() {
    }

    /**
     * Returns true when the text cannot yet stand as a finished caption; null or blank input
     * counts as open.
     */
    static boolean openTail(String value, String language) {
        String body = body(value);
        if (body.isEmpty() || unclosedTitle(value)) {
            return true;
        }
        // A trailing digit may belong to a longer number, so the text stays open.
        if (Character.isDigit(body.charAt(body.length() - 1))) {
            return true;
        }
        if ("ru".equals(language)) {
            return RU_OPEN.matcher(body).find()
                    || RU_YEAR_PREFIX.matcher(body).find()
                    || RU_PENDING_ROLE.matcher(body).find();
        }
        String clean = body.replaceAll("[\\s，。！？!?；;:：、]+$", "");
        return ZH_OPEN.matcher(clean).matches();
    }

    /**
     * Returns the index, relative to the whole text, where text[start..] may be cut, or 0 when no
     * cut is found; the cut never reaches floor or the last three (Russian) or one (Chinese)
     * characters. For example, Russian text of length 50 with start 0 and floor 100 gives latest
     * 47, so positions 18 to 46 are scanned.
     */
    static int stableBoundary(String text, String language, int start, int floor) {
        boolean ru = "ru".equals(language);
        int latest = Math.min(floor, text.length() - (ru ? 3 : 1));
        // Skipping the first 18 or 6 characters keeps cut pieces from being very short.
        int minimum = start + (ru ? 18 : 6);
        for (int i = minimum; i < latest; i++) {
            char c = text.charAt(i);
            // Sentence-ending marks end the piece just after the mark when that piece is not open;
            // otherwise scanning goes on.
            if ("。！？!?；;".indexOf(c) >= 0) {
                int end = i + 1;
                if (!openTail(text.substring(start, end), language)) {
                    return end;
                }
                continue;
            }
            if ("，,.".indexOf(c) < 0 || i == 0) {
                continue;
            }
            int next = i + 1;
            if (next >= text.length()) {
                continue;
            }
            // A separator between two digits is part of a number.
            if (Character.isDigit(text.charAt(i - 1)) && Character.isDigit(text.charAt(next))) {
                continue;
            }
            // An ellipsis or a period inside a token such as a domain name is not a boundary.
            if (c == '.' && (text.charAt(next) == '.' || Character.isLetter(text.charAt(next)))) {
                continue;
            }
            // A period after a short Russian word is likely an abbreviation.
            if (c == '.' && ru && shortWordBefore(text, i)) {
                continue;
            }
            if (openTail(text.substring(start, next), language)) {
                continue;
            }
            // A comma after a dependent opening clause, such as one starting with "如果", does not
            // close the thought, so the scan moves on.
            String head = text.substring(start, i).trim();
            if ((ru && RU_DEPENDENT.matcher(head).find())
                    || (!ru && (head.startsWith("如果") || head.startsWith("除非")
                            || head.startsWith("虽然") || head.startsWith("因为")
                            || head.startsWith("当")))) {
                continue;
            }
            return next;
        }
        // Second pass, used only when no punctuation cut exists: cut before a sequencing cue,
        // which needs a longer lead of 56 or 18 characters.
        String[] cues = ru ? RU_CUES : ZH_CUES;
        int cueMinimum = start + (ru ? 56 : 18);
        for (int i = cueMinimum; i < latest; i++) {
            // Russian cues must start a word, so a whitespace character has to precede them.
            if (ru && !Character.isWhitespace(text.charAt(i - 1))) {
                continue;
            }
            for (String cue : cues) {
                int end = i + cue.length();
                // Leaves at least 5 or 2 characters after the cue before latest, so the next piece
                // has some content.
                if (end + (ru ? 5 : 2) > latest) {
                    continue;
                }
                // Case is ignored only for Russian; the cut goes before the cue, so the cue starts
                // the next piece.
                if (text.regionMatches(ru, i, cue, 0, cue.length())) {
                    if (!openTail(text.substring(start, i), language)) {
                        return i;
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Returns true when the whole final text must replace earlier output: an empty autoCorrect
     * never does, a previous text that does not start with autoCorrect always does, and otherwise
     * an open autoCorrect or correction words in previous force it.
     */
    static boolean requiresWholeFinal(String previous, String language, String autoCorrect) {
        if (autoCorrect.isEmpty()) {
            return false;
        }
        if (!previous.startsWith(autoCorrect)) {
            return true;
        }
        if (openTail(autoCorrect, language)) {
            return true;
        }
        return "ru".equals(language)
                ? RU_CORRECTION.matcher(previous).find()
                : previous.contains("但是") || previous.contains("而是")
                        || previous.contains("不是") || previous.contains("不对")
                        || previous.contains("更正");
    }

    /**
     * Returns true when current may be joined to previous as its continuation; inputs over 240
     * characters or with empty bodies are never joined.
     */
    static boolean supportedAdjacent(String previous, String current, String language) {
        String lead = body(previous);
        String tail = body(current);
        if (lead.isEmpty() || tail.isEmpty() || previous.length() > 240
                || current.length() > 240) {
            return false;
        }
        // An unclosed title in previous that current closes (code point 12299) is joined in either
        // language.
        if (unclosedTitle(previous) && current.indexOf(12299) >= 0) {
            return true;
        }
        if (!"ru".equals(language)) {
            return false;
        }
        if (EnhancedFragmentPolicy.supportedFollowing(previous, current, language)) {
            return true;
        }
        // Joins a year split after its tens word with an ordinal year phrase, e.g. a lead ending
        // in "двадцать" with a tail starting "пятый год".
        if (RU_YEAR_PREFIX.matcher(lead).find()
                && tail.matches(
                "(?iu)^(?:перв|втор|треть|четверт|пят|шест|седьм|восьм|девят)"
                        + "[а-яё]*\\s+год[а-яё]*(?:$|[^\\p{L}]).*")) {
            return true;
        }
        // Joins a pending pronoun and verb with a tail of at most three Cyrillic words, unless
        // that tail starts with a word that can stand alone.
        return RU_PENDING_ROLE.matcher(lead).find()
                && tail.length() <= 40
                && tail.split("\\s+").length <= 3
                && tail.matches("(?iu)[а-яё]+(?:\\s+[а-яё]+){0,2}")
                && !RU_INDEPENDENT.matcher(tail).find();
    }

    /**
     * Returns a fixed Chinese rendering for a bare Russian "pronoun, preposition, pronoun"
     * fragment, or null when the fragment does not match or the Russian context shows it answers a
     * question.
     */
    static String preserveDirectionalFragment(
            String original,
            String sourceLang,
            String targetLang,
            TranslationContext context
    ) {
        if (!"ru".equals(sourceLang) || !"zh".equals(targetLang) || original == null) {
            return null;
        }
        Matcher matcher = BARE_DIRECTION.matcher(original);
        if (!matcher.matches()) {
            return null;
        }
        // The adjacent source is preferred when it is Russian; otherwise the last turn is used,
        // and only when it is Russian.
        String sourceContext = null;
        if (context != null && context.adjacentSource() != null
                && "ru".equals(context.adjacentSource().sourceLanguage)) {
            sourceContext = context.adjacentSource().original;
        } else if (context != null && !context.turns().isEmpty()) {
            TranslationContext.Turn turn = context.turns().get(context.turns().size() - 1);
            if ("ru".equals(turn.sourceLanguage)) {
                sourceContext = turn.original;
            }
        }
        // A Russian question about moving or throwing something somewhere means the fragment
        // answers it, so the fixed rendering is not used.
        if (sourceContext != null && sourceContext.length() <= 240
                && (sourceContext.indexOf('?') >= 0 || sourceContext.indexOf('？') >= 0)
                && SOURCE_ACTION.matcher(sourceContext).find()
                && Pattern.compile("(?iu)(?:^|[^\\p{L}])(?:в|на|к|куда|кому)(?:$|[^\\p{L}])")
                .matcher(sourceContext).find()) {
            return null;
        }
        String subject = matcher.group(1).toLowerCase(Locale.ROOT);
        String preposition = matcher.group(2).toLowerCase(Locale.ROOT);
        String object = matcher.group(3).toLowerCase(Locale.ROOT);
        // "к" must pair with a dative object and "в" or "на" with an accusative one; any other
        // pairing returns null.
        boolean animate = object.matches("ней|нему|ним|мне|тебе|нам|вам");
        if (preposition.equals("к") != animate) {
            return null;
        }
        String source = subject.equals("я") ? "我"
                : subject.equals("ты") ? "你"
                : subject.equals("мы") ? "我们"
                : subject.equals("вы") ? "您／你们"
                : subject.equals("она") ? "她／它"
                : subject.equals("они") ? "他们／它们" : "他／它";
        String target = object.equals("мне") ? "我"
                : object.equals("тебе") ? "你"
                : object.equals("нам") ? "我们"
                : object.equals("вам") ? "您／你们"
                : object.equals("них") || object.equals("ним") ? "他们／它们"
                : object.equals("него") || object.equals("нему") ? "他／它" : "她／它";
        // For example "я к тебе?" gives subject "我" and target "你", and returns "我……向你……？".
        return source + "……向" + target + "……"
                + (original.indexOf('?') >= 0 || original.indexOf('？') >= 0 ? "？" : "");
    }

    /**
     * Returns a fixed Chinese rendering for a Russian fragment of at most 90 characters made of a
     * time connector and a dangling preposition, or null otherwise. For example "Наконец-то,
     * через" gives "终于，经过……".
     */
    static String preserveOpenPrepositionFragment(
            String original,
            String sourceLang,
            String targetLang
    ) {
        if (!"ru".equals(sourceLang) || !"zh".equals(targetLang) || original == null
                || original.length() > 90) {
            return null;
        }
        Matcher matcher = Pattern.compile(
                "(?iu)^\\s*(наконец(?:-то)?|теперь|сейчас|потом|затем|далее)"
                        + "\\s*,?\\s+(через|без|перед|после|для|из|к|до|от|о|об|про)"
                        + "[\\s.,…]*$").matcher(original);
        if (!matcher.matches()) {
            return null;
        }
        String connector = matcher.group(1).toLowerCase(Locale.ROOT);
        String preposition = matcher.group(2).toLowerCase(Locale.ROOT);
        String context = connector.startsWith("наконец") ? "终于"
                : connector.equals("теперь") || connector.equals("сейчас") ? "现在"
                : "然后";
        // "о", "об" and "про" all fall through to "关于".
        String relation = preposition.equals("через") ? "经过"
                : preposition.equals("без") ? "没有"
                : preposition.equals("перед") ? "在……前"
                : preposition.equals("после") ? "在……之后"
                : preposition.equals("для") ? "为了"
                : preposition.equals("из") ? "从……里"
                : preposition.equals("к") ? "向"
                : preposition.equals("до") ? "直到" : preposition.equals("от") ? "从" : "关于";
        return context + "，" + relation + "……";
    }

    /**
     * Trims the text and strips trailing whitespace, punctuation and ellipses, so tail checks see
     * the last real word; null becomes empty.
     */
    private static String body(String value) {
        return value == null ? "" : value.trim()
                .replaceAll("[\\s，。！？!?；;:：、.…]+$", "").trim();
    }

    /**
     * Counts openers minus closers, ignoring closers when nothing is open, so "»《" still counts as
     * unclosed.
     */
    private static boolean unclosedTitle(String value) {
        int depth = 0;
        for (int i = 0; i < value.length(); i++) {
            if (value.charAt(i) == '《' || value.charAt(i) == '«') {
                depth++;
            } else if ((value.charAt(i) == '》' || value.charAt(i) == '»') && depth > 0) {
                depth--;
            }
        }
        return depth > 0;
    }

    /**
     * Returns true when the letters directly before index form a run of one to three; a run of
     * zero, such as after a space, gives false.
     */
    private static boolean shortWordBefore(String text, int index) {
        int start = index;
        while (start > 0 && Character.isLetter(text.charAt(start - 1))) {
            start--;
        }
        return index > start && index - start <= 3;
    }
}
