/*
 * Decides whether a recognised line is only a subtitle credit rather than speech. withhold
 * normalises the text by NFKC form, lower case, removed spacing, a dropped trailing run of PERIODS
 * characters and joined hyphenated name forms. It then compares the result with each
 * RUSSIAN_PREFIXES entry followed by LATIN or CYRILLIC, and with each OTHER_FORMS entry.
 */
package com.shop.fasttranslate;

import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Pattern;

final class StandaloneSubtitleAttribution {
    private static final String CYRILLIC = "\u0438\u0432\u0430\u043d\u043f\u0435\u0442\u0440\u043e\u0432";
    private static final String LATIN = "ivanpetrov";
    private static final Pattern SPACING = Pattern.compile("[\\p{Z}\\s]+");
    private static final Pattern PERIODS = Pattern.compile("[.!\u3002\uff01\u2026]+$");
    private static final String[] RUSSIAN_PREFIXES = {
            "\u0441\u0443\u0431\u0442\u0438\u0442\u0440\u044b\u0441\u0434\u0435\u043b\u0430\u043b",
            "\u0441\u0443\u0431\u0442\u0438\u0442\u0440\u044b\u0441\u0434\u0435\u043b\u0430\u043b\u0430",
            "\u0441\u0443\u0431\u0442\u0438\u0442\u0440\u044b\u0441\u0434\u0435\u043b\u0430\u043b\u0438",
            "\u0441\u0443\u0431\u0442\u0438\u0442\u0440\u044b\u0441\u043e\u0437\u0434\u0430\u043b",
            "\u0441\u0443\u0431\u0442\u0438\u0442\u0440\u044b\u043f\u043e\u0434\u0433\u043e\u0442\u043e\u0432\u0438\u043b",
            "\u0441\u0443\u0431\u0442\u0438\u0442\u0440\u044b\u0434\u043e\u0431\u0430\u0432\u0438\u043b",
            "\u0430\u0432\u0442\u043e\u0440\u0441\u0443\u0431\u0442\u0438\u0442\u0440\u043e\u0432:"
    };
    private static final String[] OTHER_FORMS = {
            "\u5b57\u5e55\u7531ivanpetrov\u5236\u4f5c",
            "\u5b57\u5e55\u5236\u4f5c:ivanpetrov",
            "subtitlesbyivanpetrov",
            "subtitlesmadebyivanpetrov",
            "subtitlescreatedbyivanpetrov"
    };

    private StandaloneSubtitleAttribution() {}

    /**
     * Short, standalone subtitle credit lines are not user speech. With {@code exact} the whole
     * line must be a credit; otherwise a beginning of one is enough.
     */
    static boolean withhold(String raw, boolean exact) {
        // Null, empty and longer-than-120-char lines are never treated as credits.
        if (raw == null || raw.isEmpty() || raw.length() > 120) return false;
        // Removing all separators lets spaced spellings compare equal to the spaceless credit
        // forms.
        String normalized = SPACING.matcher(Normalizer.normalize(raw, Normalizer.Form.NFKC) .toLowerCase(Locale.ROOT)).replaceAll("");
        normalized = PERIODS.matcher(normalized).replaceFirst("");
        normalized = normalized.replace("ivan-petrov", "ivanpetrov")
                .replace("\u0438\u0432\u0430\u043d-\u043f\u0435\u0442\u0440\u043e\u0432", CYRILLIC);
        // Without this check, an input reduced to nothing, such as "...", would match every credit
        // in prefix mode, since every string starts with "".
        if (normalized.isEmpty()) return false;
        for (String prefix : RUSSIAN_PREFIXES) {
            if (matches(prefix + LATIN, normalized, exact) || matches(prefix + CYRILLIC, normalized, exact)) {
                return true;
            }
        }
        for (String form : OTHER_FORMS) {
            if (matches(form, normalized, exact)) return true;
        }
        return false;
    }

    /**
     * In prefix mode the input only has to be a beginning of a credit, so "subtitles" or even "s"
     * already matches.
     */
    private static boolean matches(String credit, String text, boolean exact) {
        return exact ? credit.equals(text) : credit.startsWith(text);
    }
}
