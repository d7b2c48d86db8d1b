/*
 * Counts how often text is translated into zh and ru, one bucket per UTC day, and turns those
 * counts into a flag suggestion. Stored form is "day:zh:ru;" entries; parsing keeps only the last
 * 28 days and clamps each count to 0–4. suggest prefers the usage-based flag once enough evidence
 * exists, and otherwise falls back to the flag implied by the locale. The evidence bar is raised
 * when usage contradicts that locale.
 */
package com.shop.fasttranslate;

import java.util.Locale;
import java.util.TreeMap;

/**
 * 仅用 zh/ru 选择本机旗帜；持久状态只含 UTC 天计数，不存归一化原文、翻译文本或时间戳。
 */
final class SocialFlagRule {
    static final long DAY_MS = 86_400_000L;

    private static final int WINDOW_DAYS = 28;
    private static final int PER_LANGUAGE_DAY_CAP = 4;
    /**
     * Maps day number to {zh, ru} counts; a TreeMap makes encode write days in ascending order.
     */
    private final TreeMap<Long, int[]> samples = new TreeMap<>();
    private final long today;

    SocialFlagRule(String encoded, long today) {
        this.today = today;
        // Null input, or input over 1024 characters, starts with empty history.
        if (encoded == null || encoded.length() > 1024) return;
        for (String item : encoded.split(";")) {
            String[] part = item.split(":");
            // Items without exactly three fields are skipped, and number parse errors are ignored
            // below, so corrupt input only loses those items.
            if (part.length != 3) continue;
            try {
                long day = Long.parseLong(part[0]);
                // Keep only days inside the window; future days are dropped.
                if (day > today || day <= today - WINDOW_DAYS) continue;
                int zh = bounded(Integer.parseInt(part[1]));
                int ru = bounded(Integer.parseInt(part[2]));
                // Days whose counts are both zero after clamping are not stored.
                if (zh + ru > 0) samples.put(day, new int[]{zh, ru});
            } catch (NumberFormatException ignored) {
            }
        }
    }

    private static int bounded(int value) {
        return Math.max(0, Math.min(PER_LANGUAGE_DAY_CAP, value));
    }

    boolean record(String targetLanguage) {
        int index = "zh".equals(targetLanguage) ? 0 : "ru".equals(targetLanguage) ? 1 : -1;
        if (index < 0) return false;
        int[] day = samples.get(today);
        if (day == null) {
            day = new int[2];
            samples.put(today, day);
        }
        // Each language takes at most 4 uses per day; further calls return false without changing
        // state.
        if (day[index] >= PER_LANGUAGE_DAY_CAP) return false;
        day[index]++;
        return true;
    }

    String encode() {
        StringBuilder builder = new StringBuilder();
        for (long day : samples.keySet()) {
            int[] value = samples.get(day);
            builder.append(day).append(':').append(value[0]).append(':').append(value[1]).append(';');
        }
        return builder.toString();
    }

    Suggestion suggest(Locale locale) {
        String fallback = flagForLocale(locale);
        int[] totals = new int[2];
        int[] days = new int[2];
        for (int[] day : samples.values()) {
            for (int i = 0; i < 2; i++) {
                totals[i] += day[i];
                if (day[i] > 0) days[i]++;
            }
        }
        // Ties go to zh.
        int winner = totals[0] >= totals[1] ? 0 : 1;
        int totalUses = totals[0] + totals[1];
        // Usage contradicts the locale when the locale yields a flag other than the winner's; an
        // empty locale flag never contradicts.
        boolean contradicts = !fallback.isEmpty()
                && !(winner == 0 ? "CN" : "RU").equals(fallback);
        int minimumUses = contradicts ? 20 : 12;
        int minimumDays = contradicts ? 5 : 3;
        int minimumShare = contradicts ? 85 : 80;
        // Example with locale ru-RU: zh 20 uses over 5 days and ru 2 gives 2000 >= 22*85 = 1870,
        // so CN/usage. With ru at 4, 2000 < 24*85 = 2040, so the result is RU/locale.
        if (totals[winner] >= minimumUses
                && days[winner] >= minimumDays
                && totals[winner] * 100 >= totalUses * minimumShare) {
            return new Suggestion(winner == 0 ? "CN" : "RU", "usage");
        }
        return fallback.isEmpty() ? null : new Suggestion(fallback, "locale");
    }

    private static String flagForLocale(Locale locale) {
        if (locale == null) return "";
        String country = locale.getCountry();
        // Only zh with no country or CN maps to CN, so zh-TW gives no flag; ru works the same way.
        if ("zh".equals(locale.getLanguage()) && (country.isEmpty() || "CN".equals(country))) {
            return "CN";
        }
        if ("ru".equals(locale.getLanguage()) && (country.isEmpty() || "RU".equals(country))) {
            return "RU";
        }
        return "";
    }

    static final class Suggestion {
        final String country;
        final String source;

        Suggestion(String country, String source) {
            this.country = country;
            this.source = source;
        }

        String key() {
            // Produces keys such as "CN/usage", which SocialFlagEvidence compares to detect a
            // change.
            return country + "/" + source;
        }
    }
}
