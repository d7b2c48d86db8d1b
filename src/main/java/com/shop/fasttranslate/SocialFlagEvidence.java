/*
 * Connects SocialFlagRule to SharedPreferences, storing one encoded rule string per source hash.
 * suggest reads the stored rule and asks it for a flag given the system locale. record adds one
 * use for today, writes the rule back, and returns true only when the suggestion's key changed as
 * a result.
 */
package com.shop.fasttranslate;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import java.util.Locale;

final class SocialFlagEvidence {
    private SocialFlagEvidence() {
    }

    static SocialFlagRule.Suggestion suggest(Context context, String sourceHash) {
        if (!enabled(sourceHash)) return null;
        SocialFlagRule rule = read(context, sourceHash);
        return rule.suggest(systemLocale());
    }

    static boolean record(Context context, String sourceHash, String targetLanguage) {
        if (!enabled(sourceHash)) return false;
        SocialFlagRule rule = read(context, sourceHash);
        Locale locale = systemLocale();
        // The suggestion key is captured before recording so it can be compared after the count
        // changes.
        String before = key(rule.suggest(locale));
        // A language other than zh/ru, or a full daily cap, returns false and leaves storage
        // untouched.
        if (!rule.record(targetLanguage)) return false;
        preferences(context).edit().putString(sourceHash, rule.encode()).apply();
        return !before.equals(key(rule.suggest(locale)));
    }

    static String key(SocialFlagRule.Suggestion suggestion) {
        // No suggestion maps to an empty key, so the before/after comparison never sees null.
        return suggestion == null ? "" : suggestion.key();
    }

    private static boolean enabled(String sourceHash) {
        // Accepts exactly 43 characters from letters, digits, '_' and '-'; any other value,
        // including null, disables both reads and writes.
        return sourceHash != null && sourceHash.matches("[A-Za-z0-9_-]{43}");
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("social-flag-usage-v1", Context.MODE_PRIVATE);
    }

    private static SocialFlagRule read(Context context, String sourceHash) {
        // Whole days since the Unix epoch in UTC, matching the day keys the rule stores.
        long today = System.currentTimeMillis() / SocialFlagRule.DAY_MS;
        return new SocialFlagRule(preferences(context).getString(sourceHash, ""), today);
    }

    private static Locale systemLocale() {
        Configuration configuration = Resources.getSystem().getConfiguration();
        // From API 24 the first entry of the locale list is used; older devices read the single
        // configuration locale.
        if (Build.VERSION.SDK_INT >= 24 && !configuration.getLocales().isEmpty()) {
            return configuration.getLocales().get(0);
        }
        return configuration.locale;
    }
}
