package com.shop.fasttranslate;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class MarketDialog implements AutoCloseable {
    private static final String[] KEYS = {"transport", "jobs", "trade", "secondhand", "life"};
    private static final String[] ZH = {"运输出行","招聘求职","买卖货源","二手闲置","生活交友"};

    private final Activity host; private final Dialog dialog; private final MarketClient client;
    private final boolean russian; private final Map<String,String> confirmedStates = new HashMap<>();
    private LinearLayout list; private TextView status;
    private int generation; private String page = "list"; private String category = "all"; private String query = "";
    private boolean mine; private boolean aiSearch; private int offset; private boolean closed; private MarketClient.Handle active;

    /**
     * Cancels any running request, then tags the new one with a fresh generation. Replies act only
     * while current(owner) accepts that tag, so an older search cannot write into the list.
     */
    private void runSearch(boolean replace) {
        if (closed || !"list".equals(page)) return;
        if (active != null) active.cancel();
        // A replacing search restarts paging at zero and clears old cards. Paging keeps the cards
        // and offset.
        if (replace) { offset = 0; list.removeAllViews(); }
        final int owner = ++generation;
        status.setText(t("正在找帖子…", "Ищем объявления…"));
        JSONObject body = json("q", query, "category", category, "mine", mine,
                "ai", aiSearch, "limit", 20, "offset", offset);
        active = client.request("POST", "/v1/market/search", body, new MarketClient.Reply() {
            public void ready(JSONObject reply) {
                if (!current(owner)) return; active = null;
                JSONArray items = reply.optJSONArray("items");
                int count = items == null ? 0 : items.length();
                String mode = reply.optString("searchMode", "keyword");
                status.setText("ai-expanded".equals(mode) ? t("AI站内检索", "ИИ-поиск по объявлениям")
                        : ("keyword-fallback".equals(mode) ? t("AI暂不可用，已按关键词搜索", "ИИ недоступен: поиск по словам")
                        : t("站内关键词检索", "Поиск по словам")));
                int shown = 0;
                for (int i = 0; i < count; i++) {
                    JSONObject post = items.optJSONObject(i); if (post == null) continue;
                    // Outside "mine", only posts whose effective state is "published" are shown. A
                    // locally confirmed state overrides the server's.
                    if (!mine && !"published".equals(postState(post))) continue;
                    postCard(post, owner); shown++;
                }
                // The empty-result message appears only on the first page. A later empty page adds
                // nothing.
                if (shown == 0 && offset == 0) muted(list, mine ? t("你还没有帖子，点击下方发帖", "У вас ещё нет объявлений")
                        : t("暂时没有找到帖子，可以换个说法试试", "Ничего не найдено. Попробуйте другой запрос.")
                        , 20);
                // Offset advances by every item returned, including skipped ones, so the next page
                // starts after all of them. For example, 20 returned with 3 hidden gives offset
                // 20, not 17.
                offset += count;
                // When "total" is missing it defaults to offset, so no "more" button is shown. A
                // page with zero items also stops paging, even if total is higher.
                int total = reply.optInt("total", offset);
                if (offset < total && count > 0) {
                    Button more = button(t("查看更多", "Показать ещё"), false);
                    more.setTag("market-more"); list.addView(more, spaced(10));
                    // The button is removed first so the next page's cards are not placed below
                    // it.
                    more.setOnClickListener(v -> { list.removeView(more); runSearch(false); });
                }
            }
            public void failed(String message) {
                if (!current(owner)) return; active = null;
                status.setText(t("暂时无法读取帖子", "Не удалось загрузить объявления"));
                error(message);
                Button retry = button(t("重试", "Повторить"), false); list.addView(retry, spaced(15));
                // Retry reloads from the first page, replacing whatever is listed.
                retry.setOnClickListener(v -> runSearch(true));
            }
        });
    }

    private void postCard(JSONObject post, int owner) {
        LinearLayout card = column(); card.setPadding(dp(14), dp(14), dp(14), dp(14));
        card.setBackground(PreviewDialogStyle.round(host, 0xfff5f5f5, 18));
        card.setTag("market-post-" + post.optString("id"));
        card.addView(authorLine(post), new LinearLayout.LayoutParams(-1, -2));
        LinearLayout head = row();
        head.addView(categoryIcon(post.optString("category")), new LinearLayout.LayoutParams(dp(23), dp(23)));
        TextView title = label(localized(post, "title"), 16, true);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, -2, 1); tp.leftMargin = dp(7);
        head.addView(title, tp); card.addView(head, spaced(12));
        TextView body = label(localized(post, "body"), 14, false); body.setMaxLines(4);
        body.setEllipsize(TextUtils.TruncateAt.END); card.addView(body, spaced(8));
        if (!"published".equals(postState(post)))
            muted(card, stateLabel(postState(post)) + ("closed".equals(postState(post)) && post.optBoolean("owner") ? t(" · 已退出公开列表", " · скрыто из общего списка") : ""), 5);
        if (!post.optString("expiresAt").isEmpty()) muted(card, t("有效至 ", "До ") + dateOnly(post.optString("expiresAt")), 4);

        JSONArray images = post.optJSONArray("images");
        if (images != null && images.length() > 0) {
            ImageView cover = thumbnail(); cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
            LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(-1, dp(120)); np.topMargin = dp(8);
            card.addView(cover, np);
            // Only the first image is loaded, as the cover, at size 256 with this search's
            // generation.
            JSONObject first = images.optJSONObject(0);
            if (first != null) loadImage(cover, first.optString("url"), owner, 256);
        }
        card.setOnClickListener(v -> detail(post.optString("id")));
        list.addView(card, spaced(10));
    }

    private ImageView categoryIcon(String slug) {
        ImageView icon = new ImageView(host);
        icon.setImageDrawable(UiIcons.drawable("market_" + slug, 0xff171717));
        icon.setContentDescription(categoryName(slug));
        return icon;
    }

    private String categoryName(String slug) {
        // KEYS, ZH and RU are parallel by index. An unknown slug falls back to the generic market
        // label.
        for (int i = 0; i < KEYS.length; i++) if (KEYS[i].equals(slug))
            return russian ? RU[i] : ZH[i];
        return t("市场", "Рынок");
    }

    private String localized(JSONObject object, String field) {
        JSONObject data = object.optJSONObject(field);
        // A missing field or a missing language entry yields an empty string.
        return data == null ? "" : data.optString(russian ? "ru" : "zh", "");
    }

    /** Flag or initial + nickname + cumulative translation audio minutes. */
    private LinearLayout authorLine(JSONObject post) {
        JSONObject author = post.optJSONObject("author");
        String name = author == null ? "" : author.optString("name", "").trim();
        if (name.isEmpty()) name = t("用户", "Пользователь");
        LinearLayout line = row(); line.setTag("market-author");
        String language = post.optString("originalLanguage", "unknown");
        // Only "zh" and "ru" get a flag. Any other or missing language uses the name's first
        // character as the avatar.
        boolean known = "zh".equals(language) || "ru".equals(language);
        View identity;
        if (known) {
            ImageView flag = new ImageView(host); flag.setScaleType(ImageView.ScaleType.FIT_CENTER);
            flag.setImageResource("ru".equals(language) ? R.drawable.flag_ru : R.drawable.flag_cn);
            flag.setContentDescription("ru".equals(language)
                    ? t("发帖原文：俄文", "Язык оригинала: русский")
                    : t("发帖原文：中文", "Язык оригинала: китайский"));
            identity = flag;
        } else {
            // Taking one code point keeps a surrogate pair intact. The name is never empty here
            // because of the fallback above.
            TextView generated = label(name.substring(0, name.offsetByCodePoints(0, 1)), 15, true);
            generated.setGravity(Gravity.CENTER); generated.setBackground(PreviewDialogStyle.round(host, 0xffe3e3e3, 18));
            generated.setContentDescription(t("发帖原文语言暂无记录", "Язык оригинала не указан"));
            identity = generated;
        }
        identity.setTag("market-author-avatar"); line.addView(identity, new LinearLayout.LayoutParams(dp(36), dp(36)));
        LinearLayout meta = column(); TextView who = label(name, 17, true); who.setTag("market-author-name");
        who.setTypeface(PreviewDialogStyle.regular(), Typeface.BOLD); who.setSingleLine(true);
        who.setEllipsize(TextUtils.TruncateAt.END); meta.addView(who);
        // A null, missing or non-numeric value becomes NaN and shows the "no record" text.
        double minutes = author == null || author.isNull("usageMinutes") ? Double.NaN : author.optDouble("usageMinutes", Double.NaN);
        // NaN, infinite and negative minutes count as unrecorded. Others are rounded, so 12.6
        // shows as 13.
        String usage = Double.isNaN(minutes) || Double.isInfinite(minutes) || minutes < 0
                ? t("翻译音频时长暂无记录", "Время аудиоперевода пока не указано")
                : t("累计翻译音频时长 · ", "Всего аудиоперевода · ") + Math.max(0L, Math.round(minutes))
                + t("分钟", " мин");
        TextView speech = label(usage, 12, true); speech.setTag("market-author-duration");
        speech.setTextColor(0xff626262); meta.addView(speech, spaced(2));
        LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(0, -2, 1); mp.leftMargin = dp(10);
        line.addView(meta, mp);
        return line;
    }

    /**
     * Any state other than closed, deleted or expired is labelled as under review.
     */
    private String stateLabel(String state) {
        return t("closed".equals(state) ? "已解决" : "deleted".equals(state) ? "已删除"
                : "expired".equals(state) ? "已到期" : "审核处理中",
                "closed".equals(state) ? "Решено" : "deleted".equals(state) ? "Удалено"
                : "expired".equals(state) ? "Срок истёк" : "На проверке");
    }
    private String postState(JSONObject post) {
        String confirmed = confirmedStates.get(post.optString("id"));
        return confirmed != null ? confirmed : post.optString("state");
    }
    /**
     * Keeps only the leading yyyy-MM-dd part. Anything not starting with that pattern gives an
     * empty string.
     */
    private String dateOnly(String value) { return value.matches("\\d{4}-\\d{2}-\\d{2}.*") ? value.substring(0, 10) : ""; }
}
