/*
 * Builds a scrolling Android dialog from a JSON payload describing a user's invitations. It shows
 * a dark summary card, two credit metrics, the reward rules, the invite code, a friends' recharge
 * section, a reward list and a friend-progress list. show builds a root column, passes it to
 * PreviewDialogStyle.createTall, fills a ScrollView body from top to bottom, and only then shows
 * the dialog. Labels come in a Russian or Chinese variant chosen by the ru flag. Timestamps are
 * read as UTC ISO strings and printed in Asia/Shanghai time, and fen amounts are rendered as yuan
 * by yuan.
 */
package com.shop.fasttranslate;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static-only helper; the private constructor keeps it from being instantiated.
 */
final class InviteReferralDetails {
    private InviteReferralDetails() {}

    /**
     * data must be non-null, because optJSONObject is called on it directly. Missing sections
     * inside it fall back to zero counts or empty-state placeholders. The returned dialog has
     * already been shown.
     */
    static Dialog show(Activity activity, boolean ru, JSONObject data) {
        LinearLayout root = column(activity, 0);
        root.setTag("invite-details-body");
        root.setPadding(dp(activity, 16), dp(activity, 12), dp(activity, 16), dp(activity, 8));
        // The dialog is created before the header so that the close button can bind
        // dialog::dismiss.
        Dialog dialog = PreviewDialogStyle.createTall(activity, root);

        LinearLayout header = row(activity);
        header.setTag("invite-details-header");
        TextView title = text(activity, ru ? "Приглашения" : "我的邀请", 20, 0xFF171717, true);
        title.setSingleLine(true);
        title.setTag("invite-details-title");
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button close = PreviewDialogStyle.closeButton(activity, dialog::dismiss);
        close.setTag("invite-details-close");
        header.addView(close, new LinearLayout.LayoutParams(dp(activity, 40), dp(activity, 40)));
        // The header has a fixed 44dp height, while the scroll view below gets height 0 with
        // weight 1 so it fills the rest of the root column.
        root.addView(header, new LinearLayout.LayoutParams(-1, dp(activity, 44)));
        ScrollView scrollView = new ScrollView(activity);
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.setClipToPadding(false);
        LinearLayout body = column(activity, 0);
        body.setPadding(0, dp(activity, 12), 0, dp(activity, 12));
        scrollView.addView(body);
        root.addView(scrollView, new LinearLayout.LayoutParams(-1, 0, 1));

        JSONObject summary = data.optJSONObject("summary");
        // With no summary object, the hero count shows 0.
        int rewarded = summary == null ? 0 : summary.optInt("rewardedCount");
        JSONArray rewards = data.optJSONArray("rewards");
        JSONArray items = data.optJSONArray("items");

        // today is the current calendar date in Shanghai time, because format always applies
        // Asia/Shanghai.
        String today = format(new Date(), "yyyy-MM-dd");
        long todayCredits = 0;
        long totalCredits = 0;
        // Sums credits over every reward entry, clamping negative values to 0. An entry counts
        // toward today only if its createdAt parses and falls on today's Shanghai date. Because
        // Shanghai is UTC+8, a createdAt of 17:30 UTC lands on the next Shanghai day.
        if (rewards != null) for (int i = 0; i < rewards.length(); i++) {
            JSONObject item = rewards.optJSONObject(i);
            if (item == null) continue;
            long credits = Math.max(0, item.optLong("credits"));
            totalCredits += credits;
            Date created = parse(item.optString("createdAt"));
            if (created != null && today.equals(format(created, "yyyy-MM-dd"))) todayCredits += credits;
        }

        LinearLayout hero = card(activity, 0xFF171717, 20);
        LinearLayout heroRow = row(activity);
        LinearLayout heroText = column(activity, 0);
        heroText.addView(text(activity, ru ? "Успешных приглашений" : "有效邀请", 12, 0xFFD0D0D0, false));
        TextView activeView = text(activity, String.valueOf(rewarded), 34, 0xFFFFFFFF, true);
        activeView.setTag("invite-details-active");
        heroText.addView(activeView);
        heroRow.addView(heroText, new LinearLayout.LayoutParams(0, -2, 1));
        ImageView heroImage = new ImageView(activity);
        heroImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        heroImage.setBackground(PreviewDialogStyle.round(activity, 0xFFFFFFFF, 20));
        heroImage.setClipToOutline(true);
        // The asset is decoded with inSampleSize 4, so each dimension shrinks fourfold. Any
        // exception while opening or decoding hides the image instead of failing the dialog.
        try (java.io.InputStream stream = activity.getAssets().open("assistant/front.png")) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 4;
            heroImage.setImageBitmap(BitmapFactory.decodeStream(stream, null, options));
        } catch (Exception ignored) {
            heroImage.setVisibility(View.GONE);
        }
        heroRow.addView(heroImage, new LinearLayout.LayoutParams(dp(activity, 38), dp(activity, 38)));
        hero.addView(heroRow);
        space(activity, hero, text(activity, ru ? "Друзья сделали первый перевод" : "朋友已完成首次成功翻译", 12, 0xFFD0D0D0, false), 5);
        space(activity, body, hero, 0);

        LinearLayout metricsRow = row(activity);
        float metricFont = activity.getResources().getConfiguration().fontScale;
        // Metric cards grow with the user's font scale but never go below 90. At fontScale 1.0
        // this gives max(90, 78) = 90; at 1.3 it gives 101.4 before dp conversion.
        int metricHeight = dp(activity, Math.max(90f, 78f * metricFont));
        LinearLayout todayMetric = metric(activity, ru ? "Сегодня" : "今日到账", todayCredits, "invite-details-today");
        LinearLayout.LayoutParams todayLp = new LinearLayout.LayoutParams(0, metricHeight, 1);
        todayLp.rightMargin = dp(activity, 5);
        metricsRow.addView(todayMetric, todayLp);
        // When the reward array holds 100 or more entries, the label says the total covers only
        // the records. totalCredits sums just the entries present in the array.
        LinearLayout total = metric(activity, rewards != null && rewards.length() >= 100 ? (ru ? "В записях" : "记录合计") : (ru ? "Всего бонусов" : "累计奖励"), totalCredits, "invite-details-total");
        LinearLayout.LayoutParams totalLp = new LinearLayout.LayoutParams(0, metricHeight, 1);
        totalLp.leftMargin = dp(activity, 5);
        metricsRow.addView(total, totalLp);
        space(activity, body, metricsRow, 10);

        TextView rewardInfo = text(activity, ru ? "Обоим по 500 после первого перевода друга. Подарки — до 24:00 по Пекину, расходуются первыми." : "朋友首次成功翻译，双方各得500额度。赠额优先使用，北京时间当天24点到期。", 12, 0xFF626262, false);
        space(activity, body, rewardInfo, 12);

        // optString yields an empty string when code is absent, so the label then stands alone.
        TextView code = text(activity, (ru ? "Код: " : "邀请码：") + data.optString("code"), 12, 0xFF626262, false);
        space(activity, body, code, 6);

        rechargeSection(activity, body, ru, data.optJSONObject("recharge"));

        section(activity, body, ru ? "Бонусы" : "奖励明细", ru ? "Время по Пекину · последние записи" : "北京时间 · 最新奖励记录");
        if (rewards == null || rewards.length() == 0) {
            space(activity, body, empty(activity, ru ? "Бонусов пока нет" : "暂无奖励，邀请朋友试试吧"), 8);
        } else for (int i = 0; i < rewards.length(); i++) {
            JSONObject item = rewards.optJSONObject(i);
            if (item == null) continue;
            LinearLayout card = card(activity, 0xFFF5F5F5, 16);
            card.setTag("invite-details-reward-" + i);
            LinearLayout top = row(activity);
            top.addView(text(activity, ru ? "Бонус за приглашение" : "邀请奖励", 13, 0xFF171717, true), new LinearLayout.LayoutParams(0, -2, 1));
            top.addView(text(activity, "+" + item.optLong("credits"), 19, 0xFF171717, true));
            card.addView(top);
            space(activity, card, text(activity, stamp(item.optString("createdAt")), 12, 0xFF626262, false), 4);
            // A missing expired flag reads as false, so the entry shows as received.
            String status = item.optBoolean("expired") ? (ru ? "Истекло" : "已到期") : (ru ? "Получено" : "已到账");
            space(activity, card, text(activity, (ru ? "До " : "有效至 ") + stamp(item.optString("expiresAt")) + " · " + status, 11, 0xFF626262, false), 4);
            space(activity, body, card, 8);
        }

        section(activity, body, ru ? "Друзья" : "邀请进度", ru ? "Регистрация и первый перевод" : "注册与首次翻译进度");
        if (items == null || items.length() == 0) {
            space(activity, body, empty(activity, ru ? "Пока нет приглашений" : "暂无邀请记录"), 8);
        } else for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) continue;
            // Only the exact status "rewarded" counts as done; any other or missing status is
            // shown as pending.
            boolean done = "rewarded".equals(item.optString("status"));
            LinearLayout card = card(activity, 0xFFF5F5F5, 16);
            card.setTag("invite-details-progress-" + i);
            LinearLayout top = row(activity);
            // The display name key depends on the language, and friendName supplies a placeholder
            // when the value is absent, not a string, or blank.
            TextView name = text(activity, friendName(item.opt(ru ? "displayNameRu" : "displayNameZh"), ru), 14, 0xFF171717, true);
            name.setTag("invite-details-friend-" + i);
            name.setMaxLines(2);
            name.setEllipsize(android.text.TextUtils.TruncateAt.END);
            top.addView(name, new LinearLayout.LayoutParams(0, -2, 1));
            top.addView(text(activity, done ? "✓" : "…", 18, 0xFF171717, true));
            card.addView(top);
            // rechargeFen must be a JSON string of digits; a numeric JSON value renders as "—".
            TextView rechargeDetail = text(activity, (ru ? "Пополнено: " : "累计充值：") + yuan(item.opt("rechargeFen"), ru), 14, 0xFF171717, true);
            rechargeDetail.setTag("invite-details-friend-recharge-" + i);
            space(activity, card, rechargeDetail, 7);
            space(activity, card, text(activity, done ? (ru ? "Первый перевод · бонус выдан" : "已完成翻译 · 奖励已到账") : (ru ? "Ждём первого перевода" : "已注册 · 等待首次翻译"), 12, done ? 0xFF171717 : 0xFF626262, false), 5);
            space(activity, card, text(activity, stamp(item.optString("registeredAt")), 11, 0xFF626262, false), 4);
            space(activity, body, card, 8);
        }

        // The dialog is shown only after every view has been added to the body.
        PreviewDialogStyle.show(dialog);
        return dialog;
    }

    // Amount in fen shown as yuan; Russian uses a decimal comma.
    static String yuan(Object value, boolean ru) {
        // Accepts only a String of 1 to 30 ASCII digits, so numbers, negatives and decimals all
        // fall through to "—". new BigDecimal(unscaled, 2) divides by 100. For example, "12345"
        // becomes "123.45" ("123,45" when ru) and "5" becomes "0.05".
        if (value instanceof String && ((String) value).matches("[0-9]{1,30}")) {
            String text = new BigDecimal(new BigInteger((String) value), 2).toPlainString();
            return "¥" + (ru ? text.replace('.', ',') : text);
        }
        return "—";
    }

    /**
     * Returns the cleaned name, or a language-specific placeholder for non-strings and for text
     * that is empty after cleaning.
     */
    static String friendName(Object value, boolean ru) {
        if (!(value instanceof String)) return ru ? "Друг (нет ID)" : "朋友（暂无标识）";
        // Each run of control characters becomes a single space before trimming, so embedded
        // newlines cannot break the layout.
        String text = ((String) value).replaceAll("[\\p{Cntrl}]+", " ").trim();
        if (text.isEmpty()) return ru ? "Друг (нет ID)" : "朋友（暂无标识）";
        // Length is measured in code points and cut with offsetByCodePoints, so a surrogate pair
        // is never split. A 100-code-point name keeps its first 80 plus an ellipsis.
        return text.codePointCount(0, text.length()) > 80 ? text.substring(0, text.offsetByCodePoints(0, 80)) + "…" : text;
    }

    /**
     * Statistics count as available only when recharge exists, enabled is true and currency is
     * exactly "CNY". Otherwise the total shows "—" and no records are listed.
     */
    private static void rechargeSection(Activity activity, LinearLayout body, boolean ru, JSONObject recharge) {
        section(activity, body, ru ? "Пополнения друзей" : "带动充值", ru ? "Успешные пополнения, без вычета возвратов" : "成功充值累计，未计退款");
        boolean available = recharge != null && recharge.optBoolean("enabled") && "CNY".equals(recharge.optString("currency"));
        String total = available ? yuan(recharge.opt("totalRechargeFen"), ru) : "—";
        LinearLayout hero = card(activity, 0xFFF5F5F5, 16);
        hero.setTag("invite-details-recharge-card");
        TextView totalView = text(activity, total, 26, 0xFF171717, true);
        totalView.setTag("invite-details-recharge-total");
        totalView.setMaxLines(2);
        hero.addView(totalView);
        space(activity, hero, text(activity, ru ? "Всего, CNY" : "累计金额（人民币）", 12, 0xFF626262, false), 6);
        // The friend and payment counts appear only when the total parsed as a fen string;
        // negative counts are clamped to 0.
        if (available && !"—".equals(total)) {
            space(activity, hero, text(activity, (ru ? "Друзей: " : "充值朋友 ") + Math.max(0, recharge.optLong("paidFriendsCount")) + (ru ? " · Платежей: " : " 位 · 充值 ") + Math.max(0, recharge.optLong("recordsTotal")) + (ru ? "" : " 笔"), 12, 0xFF626262, false), 6);
        } else {
            space(activity, hero, text(activity, ru ? "Статистика пока недоступна" : "充值统计暂不可用", 12, 0xFF626262, false), 6);
        }
        space(activity, body, hero, 8);
        // Counts the record cards actually rendered, which decides whether the empty placeholder
        // appears.
        int loaded = 0;
        JSONArray records = available ? recharge.optJSONArray("records") : null;
        if (records != null) {
            // At most the first 100 entries are examined. Entries that are not "paid", or whose
            // amount fails yuan, are skipped, so fewer than 100 cards may render.
            for (int i = 0; i < Math.min(records.length(), 100); i++) {
                JSONObject record = records.optJSONObject(i);
                if (record == null || !"paid".equals(record.optString("status"))) continue;
                String amount = yuan(record.opt("amountFen"), ru);
                if ("—".equals(amount)) continue;
                loaded++;
                LinearLayout card = card(activity, 0xFFF5F5F5, 16);
                // The tag uses the source index i, not loaded, so tags follow array positions.
                card.setTag("invite-details-recharge-record-" + i);
                TextView name = text(activity, friendName(record.opt(ru ? "friendDisplayRu" : "friendDisplayZh"), ru), 14, 0xFF171717, true);
                name.setMaxLines(2);
                name.setEllipsize(android.text.TextUtils.TruncateAt.END);
                card.addView(name);
                TextView amountView = text(activity, amount, 19, 0xFF171717, true);
                amountView.setTag("invite-details-recharge-amount-" + i);
                space(activity, card, amountView, 7);
                space(activity, card, text(activity, stamp(record.optString("paidAt")) + (ru ? " · Оплачено" : " · 充值成功"), 12, 0xFF626262, false), 5);
                space(activity, body, card, 8);
            }
        }
        // The placeholder is added only when statistics are available but no record qualified; the
        // unavailable case already says so in the card.
        if (available && loaded == 0) space(activity, body, empty(activity, ru ? "Успешных пополнений пока нет" : "暂无成功充值记录"), 8);
        // The truncation note depends only on the server's recordsHasMore flag, not on the
        // 100-entry loop limit.
        if (available && recharge.optBoolean("recordsHasMore")) space(activity, body, text(activity, ru ? "Показаны последние 100 платежей; итог включает все успешные пополнения." : "仅显示最近100笔；累计金额包含全部成功充值。", 11, 0xFF626262, false), 8);
    }

    private static int dp(Activity a, float v) { return PreviewDialogStyle.dp(a, v); }
    /**
     * Vertical LinearLayout with equal dp padding on all four sides.
     */
    private static LinearLayout column(Activity a, int pad) { LinearLayout l = new LinearLayout(a); l.setOrientation(LinearLayout.VERTICAL); l.setPadding(dp(a, pad), dp(a, pad), dp(a, pad), dp(a, pad)); return l; }
    /**
     * Horizontal row with children centered vertically; baseline alignment is off so mixed text
     * sizes don't shift.
     */
    private static LinearLayout row(Activity a) { LinearLayout l = new LinearLayout(a); l.setOrientation(LinearLayout.HORIZONTAL); l.setGravity(Gravity.CENTER_VERTICAL); l.setBaselineAligned(false); return l; }
    /**
     * Card is a column with 14dp padding and a rounded background in the given color and radius.
     */
    private static LinearLayout card(Activity a, int color, int radius) { LinearLayout l = column(a, 14); l.setBackground(PreviewDialogStyle.round(a, color, radius)); return l; }
    /**
     * Size is in sp, the TextView default unit. Dropping font padding keeps text vertical spacing
     * tight and predictable.
     */
    private static TextView text(Activity a, String value, int sp, int color, boolean medium) { TextView t = new TextView(a); t.setText(value); t.setTextSize(sp); t.setTextColor(color); t.setIncludeFontPadding(false); t.setTypeface(medium ? PreviewDialogStyle.medium() : PreviewDialogStyle.regular()); return t; }
    /**
     * Adds child at full width and wrapped height, with the given dp gap above it.
     */
    private static void space(Activity a, LinearLayout parent, View child, int top) { LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2); lp.topMargin = dp(a, top); parent.addView(child, lp); }
    /**
     * Metric card with the number above its label; the tag goes on the number view.
     */
    private static LinearLayout metric(Activity a, String label, long value, String tag) { LinearLayout l = card(a, 0xFFF5F5F5, 16); TextView number = text(a, String.valueOf(value), 21, 0xFF171717, true); number.setTag(tag); l.addView(number); space(a, l, text(a, label, 11, 0xFF626262, false), 6); return l; }
    /**
     * Empty-state message with its own padding and the same rounded grey background as cards.
     */
    private static TextView empty(Activity a, String value) { TextView t = text(a, value, 13, 0xFF626262, false); t.setPadding(dp(a, 14), dp(a, 16), dp(a, 14), dp(a, 16)); t.setBackground(PreviewDialogStyle.round(a, 0xFFF5F5F5, 16)); return t; }
    /**
     * Section title with a 20dp gap above it, then a smaller hint 5dp below.
     */
    private static void section(Activity a, LinearLayout parent, String title, String hint) { space(a, parent, text(a, title, 16, 0xFF171717, true), 20); space(a, parent, text(a, hint, 11, 0xFF626262, false), 5); }
    /**
     * Expects exactly millisecond precision and a literal Z, read as UTC. Any mismatch, null or
     * other exception yields null. Each call builds its own formatter, so no formatter state is
     * shared.
     */
    private static Date parse(String text) { try { SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT); f.setTimeZone(TimeZone.getTimeZone("UTC")); return f.parse(text); } catch (Exception e) { return null; } }
    /**
     * Formats in Asia/Shanghai with Locale.ROOT, so digits and output don't depend on the device
     * locale or time zone.
     */
    private static String format(Date date, String pattern) { SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.ROOT); f.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai")); return f.format(date); }
    /**
     * A createdAt at 17:30 UTC prints as 01:30 on the following Shanghai date; unparseable input
     * prints "—".
     */
    private static String stamp(String text) { Date d = parse(text); return d == null ? "—" : format(d, "MM-dd HH:mm"); }

}
