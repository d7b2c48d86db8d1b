/*
 * Decides whether a Russian speech fragment that looks cut off should be held back, whether a
 * later fragment continues it, and whether a partial and a final text differ only in presentation.
 * holdMillis and supportedFollowing use the same patterns: a text is held only when one of them
 * matches its body. supportedFollowing first re-runs holdMillis, then picks its continuation rule
 * by which pattern the held text matched. The equivalence checks pass both texts through
 * presentationKey and, for final sources, finalPeriodKey before comparing. All members are static
 * and share only constant patterns.
 */
package com.shop.fasttranslate;

import java.util.Locale;
import java.util.regex.Pattern;

final class EnhancedFragmentPolicy {
    /**
     * holdMillis returns either this value or zero, never anything in between.
     */
    static final long MAX_HOLD_MS = 900L;

    /**
     * The whole body is a single degree adverb such as слишком, with nothing after it.
     */
    private static final Pattern DEGREE = Pattern.compile(
            "(?iu)^(?:довольно|слишком|весьма|крайне)$"
    );
    /**
     * The body ends with a preposition standing as its own word, e.g. "поеду в".
     */
    private static final Pattern OPEN_PREPOSITION = Pattern.compile(
            "(?iu)(?:^|[^\\p{L}])(?:"
                    + "на|в|во|для|из|к|о|об|с|со|от|под|над|через|без|перед|после|до|про)\\s*$"
    );
    /**
     * A кажется ... что clause ending in a pronoun plus слишком много, with at most 45 characters
     * and no sentence mark between кажется and что.
     */
    private static final Pattern TOO_MUCH = Pattern.compile(
            "(?iu).*кажется[^.!?]{0,45}"
                    + "что\\s+(?:ты|вы|он|она|они)\\s+слишком\\s+много$"
    );
    /**
     * A verb of forbidding, allowing or telling, followed by 1 to 90 characters with no
     * sentence-ending mark.
     */
    private static final Pattern RECIPIENT = Pattern.compile(
            "(?iu).*(?:запретил[аи]?|разрешил[аи]?|позволил[аи]?|"
                    + "поручил[аи]?|сказал[аи]?)\\s+[^.!?]{1,90}$"
    );
    /**
     * A whole Cyrillic word with an infinitive ending; the lookarounds stop it from matching
     * inside a longer word.
     */
    private static final Pattern INFINITIVE = Pattern.compile(
            "(?iu)(?<![\\p{L}])[а-яё]+(?:ть|ти|ться|тись)(?![\\p{L}])"
    );
    /**
     * The body ends on a dative pronoun or on a word ending in ам or ям.
     */
    private static final Pattern OPEN_RECIPIENT_TAIL = Pattern.compile(
            "(?iu)(?:^|[^\\p{L}])(?:"
                    + "ему|ей|им|нам|вам|мне|тебе|[а-яё]+(?:ам|ям|дам))$"
    );
    /**
     * A following fragment that begins with one of these as a whole word is never taken as a
     * continuation.
     */
    private static final Pattern NEW_TURN = Pattern.compile(
            "(?iu)^(?:да|нет|спасибо|пожалуйста|привет|здравствуйте|"
                    + "пока|стой|стоп|сколько|почему|как|где|когда|"
                    + "можно|нельзя|я|ты|мы|вы|он|она|они|кстати)"
                    + "(?:$|[^\\p{L}])"
    );
    /**
     * Words that can complete a degree adverb, e.g. слишком + холодно.
     */
    private static final Pattern DEGREE_CONTINUATION = Pattern.compile(
            "(?iu)^(?:холодн[а-яё]*|тепл[а-яё]*|тёпл[а-яё]*|"
                    + "сложн[а-яё]*|прост[а-яё]*|быстр[а-яё]*|"
                    + "медленн[а-яё]*|интересн[а-яё]*|дорог[а-яё]*|"
                    + "деш[её]в[а-яё]*|много|мало|поздно|рано)"
                    + "(?:$|[^\\p{L}]).*"
    );

    private EnhancedFragmentPolicy() {
    }

    // Returns how long a Russian fragment that looks unfinished should be held back.
    static long holdMillis(String sourceText, String sourceLanguage) {
        // Non-Russian, null or over-180-character input is never held.
        if (!"ru".equals(sourceLanguage)
                || sourceText == null
                || sourceText.length() > 180) {
            return 0L;
        }
        String text = sourceText.trim();
        // A text ending in a Latin or full-width ! or ? counts as complete.
        if (text.endsWith("!")
                || text.endsWith("?")
                || text.endsWith("！")
                || text.endsWith("？")) {
            return 0L;
        }
        // The pronoun-plus-к pattern covers e.g. "я к ней". The recipient case needs a verb such
        // as сказал, no infinitive yet, and a recipient as the last word: "сказал ему" is held,
        // but "сказал ему прийти" is not.
        String body = body(text);
        boolean supported = DEGREE.matcher(body).matches()
                || TOO_MUCH.matcher(body).matches()
                || Pattern.compile("(?iu)^(?:я|ты|он|она|мы|вы|они)\\s+"
                + "к\\s+(?:ней|нему|ним|мне|тебе|нам|вам)$")
                .matcher(body).matches()
                || OPEN_PREPOSITION.matcher(body).find()
                || (RECIPIENT.matcher(body).matches()
                && !INFINITIVE.matcher(body).find()
                && OPEN_RECIPIENT_TAIL.matcher(body).find());
        return supported ? MAX_HOLD_MS : 0L;
    }

    /**
     * Returns true only if the held text still qualifies for a hold and the follower fits the rule
     * for the first pattern, in the order below, that the held text matches.
     */
    static boolean supportedFollowing(
            String restrictedText,
            String followingText,
            String sourceLanguage
    ) {
        if (holdMillis(restrictedText, sourceLanguage) == 0L
                || followingText == null
                || followingText.trim().isEmpty()
                || followingText.length() > 160) {
            return false;
        }
        String previous = body(restrictedText);
        String following = body(followingText);
        // The follower can be empty here when it held only spaces, periods, commas or ellipses.
        if (following.isEmpty()
                || NEW_TURN.matcher(following).find()) {
            return false;
        }
        // For example, "слишком" + "холодно сегодня" is accepted, but a follower over 70
        // characters is not.
        if (DEGREE.matcher(previous).matches()) {
            return following.length() <= 70
                    && DEGREE_CONTINUATION.matcher(following).matches();
        }
        if (TOO_MUCH.matcher(previous).matches()) {
            // Accepts a follower naming what there is too much of, optionally starting with много,
            // e.g. "времени на работу".
            return following.matches("(?iu)^(?:много\\s+)?"
                    + "(?:внимани[а-яё]*|времени|денег|сил|раз|говоришь|"
                    + "работаешь|думаешь|уделяешь)(?:$|[^\\p{L}]).*");
        }
        if (OPEN_PREPOSITION.matcher(previous).find()) {
            // Accepts up to 100 characters with no ! or ? and no standalone form of сказал,
            // спросил or ответил.
            return following.length() <= 100
                    && !following.matches("(?iu).*(?:[!?]|"
                    + "(?:^|\\s)(?:сказал|спросил|ответил)(?:а|и)?(?:$|\\s)).*");
        }
        // The held text must also match RECIPIENT, and the follower must supply the infinitive,
        // e.g. "сказал ему" + "прийти завтра".
        return RECIPIENT.matcher(previous).matches()
                && INFINITIVE.matcher(following).find();
    }

    static boolean equivalentPresentation(
            String partialText,
            String finalText
    ) {
        // A blank partial never matches; otherwise "a  b，c" and "a b,c" compare equal after
        // presentationKey.
        return partialText != null
                && finalText != null
                && !partialText.trim().isEmpty()
                && presentationKey(partialText)
                .equals(presentationKey(finalText));
    }

    static boolean equivalentFinalSource(
            String overduePartialText,
            String completedText,
            String sourceLanguage
    ) {
        return equivalentFinalSource(overduePartialText, completedText,
                sourceLanguage, false);
    }

    static boolean equivalentFinalSource(
            String overduePartialText,
            String completedText,
            String sourceLanguage,
            boolean allowNumericNoise
    ) {
        // Only Chinese and Russian sources are compared; a blank text on either side gives false.
        if (overduePartialText == null
                || completedText == null
                || overduePartialText.trim().isEmpty()
                || completedText.trim().isEmpty()
                || (!"zh".equals(sourceLanguage)
                && !"ru".equals(sourceLanguage))) {
            return false;
        }
        String overdue = finalPeriodKey(presentationKey(overduePartialText),
                sourceLanguage, allowNumericNoise);
        String completed = finalPeriodKey(presentationKey(completedText),
                sourceLanguage, allowNumericNoise);
        if (overdue.equals(completed)) {
            return true;
        }
        // With noise allowed, two Russian keys of equal length that agree from their second
        // character on get one more chance.
        if (!allowNumericNoise
                || !"ru".equals(sourceLanguage)
                || overdue.length() != completed.length()
                || !overdue.regionMatches(1, completed, 1, overdue.length() - 1)) {
            return false;
        }
        // Only the case of a leading Cyrillic letter may differ.
        char lead = Character.toLowerCase(overdue.charAt(0));
        // "Да, можно" against "да, можно" passes, while a second character that is uppercase or a
        // period, as in an initial like "А.", fails.
        return ((lead >= 'а' && lead <= 'я') || lead == 'ё')
                && lead == Character.toLowerCase(completed.charAt(0))
                && overdue.length() >= 2
                && !Character.isUpperCase(overdue.charAt(1))
                && overdue.charAt(1) != '.';
    }

    private static String finalPeriodKey(
            String text,
            String sourceLanguage,
            boolean allowNumericNoise
    ) {
        int periodIndex = text.length() - 1;
        // A key of length 0 or 1, or one not ending in a period, is returned unchanged.
        if (periodIndex <= 0 || text.charAt(periodIndex) != '.') {
            return text;
        }
        int before = text.codePointBefore(periodIndex);
        if (!Character.isLetter(before)) {
            // With noise allowed, a period after a digit or percent sign is dropped only if a
            // letter appears earlier: "цена 5." becomes "цена 5", while "5." stays.
            if (allowNumericNoise
                    && (Character.isDigit(before) || before == '%' || before == '％')) {
                for (int i = 0; i < periodIndex; i++) {
                    if (Character.isLetter(text.charAt(i))) {
                        return text.substring(0, periodIndex).trim();
                    }
                }
            }
            return text;
        }
        // Walks back over the letters touching the period, stepping by char count so surrogate
        // pairs stay whole.
        int wordStart = periodIndex;
        while (wordStart > 0
                && Character.isLetter(text.codePointBefore(wordStart))) {
            wordStart -= Character.charCount(
                    text.codePointBefore(wordStart));
        }
        // A single Russian letter before the period is kept, it may be an abbreviation.
        if ("ru".equals(sourceLanguage)
                && text.codePointCount(wordStart, periodIndex) < 2) {
            return text;
        }
        // For Chinese, presentationKey has already turned 。 into '.', so "你好。" becomes "你好"; for
        // Russian, "да." becomes "да".
        return text.substring(0, periodIndex).trim();
    }

    /**
     * Collapses each run of whitespace into one space, drops leading and trailing spaces, and maps
     * the full-width comma, the ideographic full stop and curly quotes to ASCII.
     */
    private static String presentationKey(String value) {
        StringBuilder result = new StringBuilder();
        boolean pendingSpace = false;
        for (int i = 0; i < value.length(); i++) {
            char current = value.charAt(i);
            if (Character.isWhitespace(current)
                    || Character.isSpaceChar(current)) {
                pendingSpace = !result.isEmpty();
                continue;
            }
            if (pendingSpace) {
                result.append(' ');
                pendingSpace = false;
            }
            // A mark between two digits is kept as typed, so "3。5" keeps its 。 rather than
            // becoming "3.5".
            boolean internalDecimal = i > 0
                    && i + 1 < value.length()
                    && Character.isDigit(value.charAt(i - 1))
                    && Character.isDigit(value.charAt(i + 1));
            if (!internalDecimal) {
                current = switch (current) {
                    case '，' -> ',';
                    case '。' -> '.';
                    case '“', '”' -> '"';
                    case '‘', '’' -> '\'';
                    default -> current;
                };
            }
            result.append(current);
        }
        return result.toString().trim();
    }

    /**
     * A null value gives an empty body. Otherwise trailing spaces, periods, commas and ellipses
     * are stripped and the text is lowercased, so "Слишком…" still matches DEGREE.
     */
    private static String body(String value) {
        if (value == null) {
            return "";
        }
        return value.trim()
                .replaceAll("[\\s.,。…]+$", "")
                .trim()
                .toLowerCase(Locale.ROOT);
    }
}
