/*
 * Picks invite rewards from an account snapshot that fall on the snapshot's daily gift day, have
 * not expired, and are not yet flagged in preferences, then sums their credits. markShown flags
 * those keys, so later pending calls skip them. Keys hash the account id with the reward id, so
 * the flags are kept per account.
 */
package com.shop.fasttranslate;

import android.content.SharedPreferences;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** Collects today's unexpired invite rewards that have not been shown yet. */
final class InviteGiftNotice {
    /**
     * Preference keys of the selected rewards, in snapshot order.
     */
    final List<String> keys = new ArrayList<>();
    /**
     * Exact decimal total, zero when nothing is pending.
     */
    BigDecimal amount = BigDecimal.ZERO;

    private InviteGiftNotice() {}

    static InviteGiftNotice pending(
            AccountUsageClient.Snapshot snapshot, SharedPreferences preferences) {
        return pending(snapshot, preferences, System.currentTimeMillis());
    }

    static InviteGiftNotice pending(
            AccountUsageClient.Snapshot snapshot,
            SharedPreferences preferences,
            long nowMs) {
        InviteGiftNotice notice = new InviteGiftNotice();
        for (AccountUsageClient.InviteReward reward : snapshot.inviteRewards) {
            // The same reward id under another account yields a different key.
            String key = AccountPortalClient.scopeHash(
                    snapshot.accountId, reward.id);
            if (snapshot.dailyGiftDay.equals(reward.day)
                    && unexpired(reward.expiresAt, nowMs)
                    && !preferences.getBoolean(key, false)) {
                notice.keys.add(key);
                notice.amount = notice.amount.add(
                        new BigDecimal(reward.credits));
            }
        }
        return notice;
    }

    /**
     * Only strict UTC timestamps with milliseconds and a trailing Z parse. Any parse failure
     * counts as expired, and an expiry equal to nowMs also counts as expired.
     */
    private static boolean unexpired(String value, long nowMs) {
        SimpleDateFormat format = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        format.setLenient(false);
        try {
            return format.parse(value).getTime() > nowMs;
        } catch (ParseException error) {
            return false;
        }
    }

    void markShown(SharedPreferences preferences) {
        SharedPreferences.Editor editor = preferences.edit();
        for (String key : keys) editor.putBoolean(key, true);
        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }
}
