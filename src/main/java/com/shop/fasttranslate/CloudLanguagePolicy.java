/*
 * Classifies text as Chinese ("zh"), Russian ("ru") or unknown, returning a Result with the
 * language and a Reason. detect first scans every code point, counting Han, Cyrillic and Latin
 * letters and noting any other script. It then applies its checks in a fixed order, so mixed Han
 * and Cyrillic, or a bad provider tag, outranks script evidence. Text without Han or Cyrillic
 * takes the recent language only when it consists of numbers, sizes and separators. Every unknown
 * result has an empty language string.
 */
package com.shop.fasttranslate;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/** Decides between Chinese and Russian from script evidence and language hints. */
public final class CloudLanguagePolicy {
    public enum Reason {
        HAN_SCRIPT,
        CYRILLIC_SCRIPT,
        SHORT_SCRIPT_PROVIDER,
        SHORT_SCRIPT_CONTEXT,
        SHORT_SCRIPT_UNKNOWN,
        NEUTRAL_CONTEXT,
        NEUTRAL_WITHOUT_CONTEXT,
        MIXED_ZH_RU,
        PROVIDER_SCRIPT_CONFLICT,
        PROVIDER_CONTEXT_CONFLICT,
        PROVIDER_OTHER_LANGUAGE,
        INVALID_PROVIDER_LANGUAGE,
        OTHER_SCRIPT,
        NON_RUSSIAN_CYRILLIC,
        LATIN_ONLY,
        NO_LANGUAGE_EVIDENCE,
        EMPTY_TEXT,
        INVALID_UNICODE;

        /**
         * Lowercased constant name, so MIXED_ZH_RU gives "mixed_zh_ru"; toString returns it.
         */
        public final String code = name().toLowerCase(Locale.ROOT);

        @Override
        public String toString() {
            return code;
        }
    }

    public static final class Result {
        public final String language;
        public final Reason reason;

        private Result(String language, Reason reason) {
            this.language = language;
            this.reason = reason;
        }

        public boolean isKnown() {
            return !language.isEmpty();
        }

        /**
         * A result is strong only when it rests on script letters or is SHORT_SCRIPT_PROVIDER.
         * NEUTRAL_CONTEXT is known but not strong.
         */
        public boolean isStrong() {
            return reason == Reason.HAN_SCRIPT
                    || reason == Reason.CYRILLIC_SCRIPT
                    || reason == Reason.SHORT_SCRIPT_PROVIDER;
        }
    }

    /**
     * Size words and currency codes that isNeutralNumberOrSize accepts as letter runs; lookups use
     * the uppercased run.
     */
    private static final Set<String> SIZES = new HashSet<>(Arrays.asList(
            "XXXS", "XXS", "XS", "S", "M", "L", "XL", "XXL",
            "XXXL", "XXXXL", "XXXXXL"));
    private static final Set<String> CURRENCIES = new HashSet<>(Arrays.asList(
            "RUB", "CNY", "RMB", "EUR", "USD", "GBP"));

    private CloudLanguagePolicy() {}

    public static Result detect(String text, String providerTag, String recentTag) {
        if (text == null || text.trim().isEmpty()) {
            return unknown(Reason.EMPTY_TEXT);
        }
        String provider = canonicalProvider(providerTag);
        String recent = canonicalRecent(recentTag);
        int han = 0;
        int cyrillic = 0;
        int nonRussianCyrillic = 0;
        int latin = 0;
        boolean otherScript = false;
        // A high surrogate must be followed by a low one, and a lone low surrogate is rejected, so
        // codePointAt never sees a broken pair.
        for (int index = 0; index < text.length();) {
            char unit = text.charAt(index);
            if (Character.isHighSurrogate(unit)) {
                if (index + 1 >= text.length()
                        || !Character.isLowSurrogate(text.charAt(index + 1))) {
                    return unknown(Reason.INVALID_UNICODE);
                }
            } else if (Character.isLowSurrogate(unit)) {
                return unknown(Reason.INVALID_UNICODE);
            }
            int code = Character.codePointAt(text, index);
            index += Character.charCount(code);
            if (!Character.isLetter(code)) continue;
            Character.UnicodeBlock block = Character.UnicodeBlock.of(code);
            String name = block == null ? "" : block.toString();
            if (name.startsWith("CJK_UNIFIED_IDEOGRAPHS")
                    || name.startsWith("CJK_COMPATIBILITY_IDEOGRAPHS")) {
                han++;
            } else if (name.startsWith("CYRILLIC")) {
                cyrillic++;
                // Only А to я plus Ё and ё count as Russian. Any other Cyrillic letter, such as
                // Ukrainian і, makes the text unknown below.
                boolean ruLet = (code >= 0x0410 && code <= 0x044F)
                        || code == 0x0401 || code == 0x0451;
                if (!ruLet) nonRussianCyrillic++;
            } else if (name.contains("LATIN")
                    || (code >= 0xff21 && code <= 0xff3a)
                    || (code >= 0xff41 && code <= 0xff5a)) {
                latin++;
            } else {
                otherScript = true;
            }
        }
        // Order matters here. Han and Cyrillic together report MIXED_ZH_RU even with an invalid
        // provider tag, and a provider tag outranks letters from other scripts.
        if (han > 0 && cyrillic > 0) return unknown(Reason.MIXED_ZH_RU);
        if ("invalid".equals(provider)) return unknown(Reason.INVALID_PROVIDER_LANGUAGE);
        if ("other".equals(provider)) return unknown(Reason.PROVIDER_OTHER_LANGUAGE);
        if (nonRussianCyrillic > 0) return unknown(Reason.NON_RUSSIAN_CYRILLIC);
        if (otherScript) return unknown(Reason.OTHER_SCRIPT);
        if (han > 0 || cyrillic > 0) {
            String language = han > 0 ? "zh" : "ru";
            // A provider tag can only confirm the script. An empty tag defers to the script, while
            // "ru" on Han text is a conflict.
            if (!provider.isEmpty() && !provider.equals(language)) {
                return unknown(Reason.PROVIDER_SCRIPT_CONFLICT);
            }
            return known(language, han > 0 ? Reason.HAN_SCRIPT : Reason.CYRILLIC_SCRIPT);
        }
        // Text such as "42 XL" has no language of its own. It takes the recent language unless the
        // provider names a different one.
        if (isNeutralNumberOrSize(text)) {
            if (recent.isEmpty()) return unknown(Reason.NEUTRAL_WITHOUT_CONTEXT);
            if (!provider.isEmpty() && !provider.equals(recent)) {
                return unknown(Reason.PROVIDER_CONTEXT_CONFLICT);
            }
            return known(recent, Reason.NEUTRAL_CONTEXT);
        }
        return unknown(latin > 0 ? Reason.LATIN_ONLY : Reason.NO_LANGUAGE_EVIDENCE);
    }

    /**
     * Reads the value as digits, runs of ASCII letters and separators, and fails on anything else.
     * A letter run must be at most eight letters and be a size, a currency code or a lone X. The
     * value passes with any digit, or with sizes and no currency. So "100 RUB", "40x60" and "XL"
     * pass, while "XL RUB" and "RUB" alone fail.
     */
    private static boolean isNeutralNumberOrSize(String value) {
        boolean digits = false;
        boolean sizes = false;
        boolean currencies = false;
        for (int index = 0; index < value.length();) {
            int code = Character.codePointAt(value, index);
            index += Character.charCount(code);
            if (Character.isDigit(code)) {
                digits = true;
                continue;
            }
            if ((code >= 'A' && code <= 'Z')
                    || (code >= 'a' && code <= 'z')) {
                StringBuilder word = new StringBuilder();
                word.append((char) code);
                while (index < value.length()) {
                    char next = value.charAt(index);
                    if ((next < 'A' || next > 'Z')
                            && (next < 'a' || next > 'z')) break;
                    if (word.length() >= 8) return false;
                    word.append(next);
                    index++;
                }
                String token = word.toString().toUpperCase(Locale.ROOT);
                if (SIZES.contains(token)) {
                    sizes = true;
                } else if (CURRENCIES.contains(token)) {
                    currencies = true;
                } else if (!"X".equals(token)) {
                    return false;
                }
                continue;
            }
            if (Character.isWhitespace(code)
                    || Character.isSpaceChar(code)
                    || Character.getType(code) == Character.CURRENCY_SYMBOL
                    || "+-.,:/\\()[]{}=%#*×−，。：、；;"
                    .indexOf(code) >= 0) {
                continue;
            }
            return false;
        }
        return digits || (sizes && !currencies);
    }

    /**
     * Lowercases the tag and checks its shape before keeping the primary subtag. "zh-Hans" gives
     * "zh", "en-US" gives "other", "english" fails the two-to-three-letter primary and gives
     * "invalid", and a blank tag gives "".
     */
    private static String canonicalProvider(String value) {
        if (value == null || value.trim().isEmpty()) return "";
        String tag = value.trim().toLowerCase(Locale.ROOT);
        if (tag.length() > 35 || !tag.matches("[a-z]{2,3}(?:-[a-z0-9]{2,8})*")) {
            return "invalid";
        }
        int cut = tag.indexOf('-');
        String primary = cut < 0 ? tag : tag.substring(0, cut);
        return "zh".equals(primary) || "ru".equals(primary) ? primary : "other";
    }

    /**
     * The invalid and other results collapse to "", so only zh or ru supply context.
     */
    private static String canonicalRecent(String value) {
        String tag = canonicalProvider(value);
        return "zh".equals(tag) || "ru".equals(tag) ? tag : "";
    }

    private static Result known(String language, Reason reason) {
        return new Result(language, reason);
    }

    private static Result unknown(Reason reason) {
        return new Result("", reason);
    }
}
