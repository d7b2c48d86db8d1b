package com.shop.fasttranslate;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class MarketDialog implements AutoCloseable {
    private final Activity host;
    private final MarketClient client;
    private final boolean russian;
    private final Dialog dialog;
    private final Runnable balanceChanged;
    private final List<Dialog> children = new ArrayList<>();
    private final Map<String, String> unlockKeys = new HashMap<>();
    private MarketClient.Handle active;
    private int generation;
    private int contactCredits = 500;

    private void renderDetail(LinearLayout detail, LinearLayout footer, final JSONObject post, final int owner) {
        detail.addView(authorLine(post), spaced(6));
        final String id = post.optString("id");
        LinearLayout category = row();
        ImageView icon = categoryIcon(post.optString("category"));
        category.addView(icon, new LinearLayout.LayoutParams(dp(24), dp(24)));
        category.addView(label(categoryName(post.optString("category")), 14, true));
        detail.addView(category, spaced(3));
        detail.addView(label(localized(post, "title"), 20, true), spaced(12));
        TextView body = label(localized(post, "body"), 16, false);
        body.setTextIsSelectable(true);
        detail.addView(body, spaced(12));
        muted(detail, t("用户发布，AI整理与翻译；不代表平台立场或交易担保。",
                "Опубликовано пользователем, подготовлено и переведено ИИ. Это не позиция платформы и не гарантия сделки."), 7);
        final Button other = button(t("查看俄文", "Показать китайский"), false);
        other.setTag("market-other-language");
        detail.addView(other, spaced(10));
        // One-element array so the click lambda can flip the open state.
        final boolean[] open = new boolean[] {false};
        final LinearLayout translation = column();
        translation.setVisibility(View.GONE);
        detail.addView(translation, spaced(4));
        other.setOnClickListener(v -> {
            open[0] = !open[0];
            translation.setVisibility(open[0] ? View.VISIBLE : View.GONE);
            // The opposite-language text is built only on the first open; later taps only toggle
            // visibility.
            if (translation.getChildCount() == 0) {
                JSONObject title = post.optJSONObject("title");
                JSONObject content = post.optJSONObject("body");
                // Shows the language the UI is not using; a missing title or body object gives an
                // empty label.
                translation.addView(label(title == null ? "" : title.optString(russian ? "zh" : "ru"), 18, true));
                translation.addView(label(content == null ? "" : content.optString(russian ? "zh" : "ru"), 15, false), spaced(8));
            }
        });
        String state = postState(post);
        muted(detail, "published".equals(state) ? t("已发布", "Опубликовано") : stateLabel(state), 10);
        if (!post.optString("expiresAt").isEmpty()) {
            muted(detail, t("有效至 ", "Действует до ") + dateOnly(post.optString("expiresAt")), 4);
        }
        JSONObject status = post.optJSONObject("reportStatus");
        // Report status is shown only to the owner, and only when at least one report exists.
        if (post.optBoolean("owner") && status != null && status.optInt("count") > 0) {
            String text = status.optBoolean("hidden")
                    ? t("收到多次举报，已暂时隐藏等待复核", "Временно скрыто после жалоб, ожидает проверки")
                    : t("收到举报，平台将复核内容", "Получена жалоба. Содержание будет проверено.");
            muted(detail, text, 6);
        }
        JSONArray images = post.optJSONArray("images");
        if (images != null) {
            for (int i = 0; i < images.length(); i++) {
                JSONObject image = images.optJSONObject(i);
                // Non-object entries in images are skipped, not rendered as blank thumbnails.
                if (image == null) {
                    continue;
                }
                ImageView view = thumbnail();
                view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, dp(190));
                params.topMargin = dp(10);
                detail.addView(view, params);
                String url = image.optString("url");
                loadImage(view, url, owner, 700);
                view.setOnClickListener(v -> enlarge(url));
            }
        }
        // Contact results are rebuilt only inside this generation-guarded result container.
        final LinearLayout contacts = column();
        contacts.setTag("market-contact-result");
        detail.addView(contacts, spaced(12));
        if (post.optBoolean("contactsAvailable")) {
            // Owners and accounts that already unlocked skip the confirmation; only others see the
            // credit cost.
            final boolean viewing = post.optBoolean("contactsUnlocked") || post.optBoolean("owner");
            final Button unlock = button(viewing
                    ? t("查看联系方式", "Показать контакты")
                    : t("查看联系方式 · ", "Открыть контакты · ") + contactCredits
                    + t("点", " баллов"), true);
            unlock.setTag("market-unlock");
            footer.addView(unlock, spaced(8));
            unlock.setOnClickListener(v -> {
                if (viewing) {
                    unlock(id, unlock, contacts);
                } else {
                    confirm(t("解锁联系方式 · ", "Открыть контакты · ") + contactCredits
                                    + t("点", " баллов"),
                            t("为减少骚扰，解锁需",
                                    "Для защиты от нежелательных обращений открытие контактов стоит ")
                                    + contactCredits
                                    + t("点翻译额度。同账号同帖只扣一次，之后查看不重复扣费。",
                                    " баллов перевода. Для одного аккаунта и объявления списание однократное; повторный просмотр бесплатный."),
                            t("确认解锁", "Открыть"), () -> unlock(id, unlock, contacts));
                }
            });
        }
        if (post.optBoolean("owner")) {
            LinearLayout ownerButtons = row();
            // Resolving is offered only while the post is published; delete is always offered to
            // the owner.
            if ("published".equals(postState(post))) {
                Button resolve = button(t("已解决", "Решено"), false);
                resolve.setTag("market-resolve");
                ownerButtons.addView(resolve, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                resolve.setOnClickListener(v -> confirm(t("标为已解决？", "Отметить решённым?"), "",
                        t("确认", "Подтвердить"), () -> changeState(id, "closed")));
            }
            Button delete = button(t("删除帖子", "Удалить"), false);
            delete.setTag("market-delete");
            LinearLayout.LayoutParams deleteParams = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            deleteParams.leftMargin = dp(8);
            ownerButtons.addView(delete, deleteParams);
            detail.addView(ownerButtons, spaced(15));
            delete.setOnClickListener(v -> confirm(t("删除这条帖子？", "Удалить объявление?"), "",
                    t("删除", "Удалить"), () -> changeState(id, "deleted")));
        } else {
            Button report = button(t("举报", "Пожаловаться"), false);
            report.setTag("market-report");
            detail.addView(report, spaced(15));
            report.setOnClickListener(v -> report(id));
        }
    }

    /**
     * Re-entry is dropped while the button is disabled, so double taps send only one request; both
     * reply paths enable it again.
     */
    private void unlock(String id, Button button, LinearLayout contacts) {
        if (!button.isEnabled()) {
            return;
        }
        button.setEnabled(false);
        // The generation at send time; each reply returns early unless current(owner) holds for
        // it, so a reply from an earlier render leaves the current views alone.
        final int owner = generation;
        // One key per post id, created once and then reused, so a retry after a failure or lost
        // reply sends the same idempotency key and the server can treat it as the same unlock.
        String key = unlockKeys.get(id);
        if (key == null) {
            key = UUID.randomUUID().toString();
            unlockKeys.put(id, key);
        }
        active = client.request("POST", "/v1/market/posts/" + id + "/contacts",
                json("idempotencyKey", key), new MarketClient.Reply() {
                    @Override
                    public void ready(JSONObject data) {
                        if (!current(owner)) {
                            return;
                        }
                        active = null;
                        // Runs on every successful reply, since this call may have spent credits.
                        balanceChanged.run();
                        button.setEnabled(true);
                        button.setText(t("已解锁 · 查看联系方式", "Открыто · Показать контакты"));
                        // After success, later taps go straight to unlock with no charge
                        // confirmation; the request repeats with the same key.
                        button.setOnClickListener(v -> unlock(id, button, contacts));
                        // Cleared first so a repeated unlock replaces the list instead of
                        // appending a second copy.
                        contacts.removeAllViews();
                        JSONArray values = data.optJSONArray("contacts");
                        // A missing array and an empty one both show the same placeholder.
                        if (values == null || values.length() == 0) {
                            muted(contacts, t("暂时没有联系方式", "Контакты недоступны"), 8);
                            return;
                        }
                        for (int i = 0; i < values.length(); i++) {
                            JSONObject contact = values.optJSONObject(i);
                            if (contact == null) {
                                continue;
                            }
                            // Captured per item so each copy button copies its own contact value.
                            String value = contact.optString("value");
                            TextView item = label(contactType(contact.optString("type")) + "  " + value, 16, true);
                            item.setTextIsSelectable(true);
                            contacts.addView(item, spaced(9));
                            Button copy = button(t("复制", "Копировать"), false);
                            contacts.addView(copy, spaced(5));
                            copy.setOnClickListener(v -> {
                                ClipboardManager clipboard = (ClipboardManager) host.getSystemService(Activity.CLIPBOARD_SERVICE);
                                if (clipboard != null) {
                                    clipboard.setPrimaryClip(ClipData.newPlainText(t("联系方式", "Контакты"), value));
                                }
                                notice(t("已复制", "Скопировано"));
                            });
                        }
                    }

                    @Override
                    public void failed(String message) {
                        if (!current(owner)) {
                            return;
                        }
                        active = null;
                        button.setEnabled(true);
                        error(message);
                    }
                });
    }

    private String contactType(String value) {
        if ("phone".equals(value)) {
            return t("电话", "Телефон");
        }
        if ("wechat".equals(value)) {
            return "WeChat";
        }
        if ("telegram".equals(value)) {
            return "Telegram";
        }
        if ("whatsapp".equals(value)) {
            return "WhatsApp";
        }
        if ("email".equals(value)) {
            return "Email";
        }
        if ("max".equals(value)) {
            return "MAX";
        }
        if ("vk".equals(value)) {
            return "VK";
        }
        // Unknown or empty types fall back to a generic contact label.
        return t("联系", "Контакт");
    }

    private void communityRules(LinearLayout root, String testId, boolean publish) {
        muted(root, publish
                ? t("发布即表示已阅读并同意社区规则。内容由你负责，不代表平台立场，平台依法管理。",
                "Публикуя, вы принимаете правила. За материал отвечает автор; он не выражает позицию платформы. Платформа управляет содержанием по закону.")
                : t("发布前请阅读社区规则。内容由发布者负责，不代表平台立场，平台依法管理。",
                "Перед публикацией прочитайте правила. За материал отвечает автор; он не выражает позицию платформы. Платформа управляет содержанием по закону."), 10);
        TextView link = label(t("社区发布规则", "Правила публикации"), 13, true);
        link.setTag(testId);
        link.setPaintFlags(link.getPaintFlags() | android.graphics.Paint.UNDERLINE_TEXT_FLAG);
        // Gives the text link a taller touch target than its text height.
        link.setMinHeight(dp(40));
        link.setGravity(Gravity.CENTER_VERTICAL);
        link.setClickable(true);
        link.setOnClickListener(v -> {
            Dialog rules = AppLegalContent.showCommunityRules(host, russian);
            if (rules != null) {
                // The rules dialog stays in children only while showing; the dismiss listener
                // removes it.
                children.add(rules);
                rules.setOnDismissListener(d -> children.remove(rules));
            }
        });
        root.addView(link, spaced(0));
    }
}
