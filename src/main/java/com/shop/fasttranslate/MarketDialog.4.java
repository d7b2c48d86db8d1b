package com.shop.fasttranslate;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MarketDialog implements AutoCloseable {
    private final Dialog dialog;
    private final MarketClient client;
    private final boolean russian;
    private final Runnable balanceChanged;
    private final List<byte[]> draftImages = new ArrayList<>();
    private final List<Bitmap> bitmaps = new ArrayList<>();
    private MarketClient.Handle active;
    private boolean closed;
    private String draftText = "";
    private String publishKey = "";
    private int generation;
    private int publishCredits = 3_000;

    private void publish(Button publish) {
        if (preparation == null || !publish.isEnabled()) return;
        if (requiresNoContactConfirmation() && !contactsConfirmedAbsent) {
            JSONObject confirmedPreparation = preparation;
            confirm(t("未识别到联系方式，仍要发布？", "Разместить без контактов?"),
                    t("其他人将无法通过帖子联系你。确认仍发布后扣",
                            "Другие не смогут связаться с вами через объявление. После подтверждения спишется ")
                            + publishCredits + t("点。也可取消返回补充。",
                            " баллов. Можно вернуться и дополнить текст."),
                    t("仍然发布", "Всё равно разместить"), () -> {
                        // The confirmation is ignored if a newer preparation has replaced the one
                        // it was shown for, or the dialog has closed, so a late tap cannot publish
                        // a different draft.
                        if (preparation != confirmedPreparation || closed) return;
                        contactsConfirmedAbsent = true;
                        // Re-entering with the flag set skips this prompt and goes on to the
                        // actual request.
                        publish(publish);
                    });
            return;
        }
        // The button stays disabled until a failure reply, so repeated taps cannot send a second
        // publish while one is in flight.
        publish.setEnabled(false);
        // Replies for which current(token) is false are dropped, so a response arriving after the
        // dialog moves on cannot touch the UI or fields.
        int token = generation;
        JSONObject body = json("previewToken", preparation.optString("previewToken"),
                "idempotencyKey", publishKey);
        // Reaching this point with confirmation required means the user accepted the prompt above,
        // so the server is told explicitly.
        if (requiresNoContactConfirmation()) {
            try {
                body.put("contactsConfirmedAbsent", true);
            } catch (JSONException e) {
                // put with a fixed key and a boolean value has nothing to reject, so a
                // JSONException here is treated as a bug, not a user error.
                throw new IllegalStateException(e);
            }
        }
        active = client.request("POST", "/v1/market/publish", body,
                new MarketClient.Reply() {
                    @Override
                    public void ready(JSONObject value) {
                        if (!current(token)) return;
                        active = null;
                        balanceChanged.run();
                        JSONObject created = value.optJSONObject("post");
                        // Clearing the preparation and draft after success keeps the same content
                        // from being published again from this dialog.
                        preparation = null;
                        draftImages.clear();
                        draftText = "";
                        // A returned post whose state is not "published" gets the notice that it
                        // was already closed, not a success message.
                        notice(created != null
                                && !"published".equals(postState(created))
                                ? MarketDialog.this.t("这条帖子已结束，未重新发布",
                                "Объявление уже закрыто и не размещено заново")
                                : MarketDialog.this.t("已发布", "Опубликовано"));
                        // Without a post in the reply there is no id to open, so the user's own
                        // list is shown instead.
                        if (created != null) detail(created.optString("id"));
                        else {
                            mine = true;
                            showList();
                        }
                    }

                    @Override
                    public void failed(String code) {
                        if (!current(token)) return;
                        active = null;
                        publish.setEnabled(true);
                        // Only these two codes skip error(code). publishKey is not changed on
                        // failure.
                        if ("MARKET_TIMEOUT".equals(code)
                                || "MARKET_NETWORK_ERROR".equals(code)) {
                            // Publication may have gone through; a retry reuses
                            // the same idempotency key.
                            notice(MarketDialog.this.t(
                                    "发布结果暂未确认，可重试确认或先查看我的帖子，避免重复编辑发布。",
                                    "Результат пока не подтверждён. Повторите подтверждение "
                                            + "или проверьте свои объявления."));
                            return;
                        }
                        error(code);
                    }
                });
    }
    private JSONObject preparation;
    private boolean contactsConfirmedAbsent;
    private boolean mine;
    private String detailPostId = "";

    private void preview() {
        if (closed || preparation == null) return;
        LinearLayout root = screen("preview");
        back(root, t("确认双语内容", "Проверьте обе версии"),
                () -> compose(false));
        LinearLayout body = scroll(root);
        JSONObject value = preparation.optJSONObject("preview");
        // With no preview object the screen keeps only its header, and no publish button is added.
        if (value == null) return;
        LinearLayout category = row();
        category.setTag("market-preview-category");
        category.addView(categoryIcon(value.optString("category")),
                new LinearLayout.LayoutParams(dp(25), dp(25)));
        category.addView(label(categoryName(value.optString("category")),
                15, true));
        body.addView(category, spaced(8));
        bilingual(body, value, "title", 18, true);
        bilingual(body, value, "body", 15, false);
        JSONArray types = value.optJSONArray("contactTypes");
        // A missing imagesCount falls back to the local draft count.
        muted(body, t("照片：", "Фото: ") + value.optInt(
                "imagesCount", draftImages.size()) + " · "
                + t("联系方式：", "Контакты: ")
                + (types == null || types.length() == 0
                ? t("未识别到", "не найдены") : contactTypes(types)), 14);
        JSONArray contacts = value.optJSONArray("contacts");
        if (contacts != null) {
            for (int i = 0; i < contacts.length(); i++) {
                JSONObject contact = contacts.optJSONObject(i);
                if (contact == null) continue;
                TextView contactText = label(contactType(contact.optString("type"))
                        + "  " + contact.optString("value"), 15, true);
                contactText.setTextIsSelectable(true);
                body.addView(contactText, spaced(7));
            }
        }
        if (!draftImages.isEmpty()) {
            LinearLayout images = row();
            for (byte[] image : draftImages) {
                ImageView view = thumbnail();
                Bitmap bitmap = decode(image, 180);
                // A failed decode leaves the thumbnail empty, but it stays clickable.
                if (bitmap != null) {
                    bitmaps.add(bitmap);
                    view.setImageBitmap(bitmap);
                }
                LinearLayout.LayoutParams params =
                        new LinearLayout.LayoutParams(0, dp(88), 1);
                params.rightMargin = dp(5);
                images.addView(view, params);
                // The full draft bytes are passed on, not the decoded thumbnail bitmap.
                view.setOnClickListener(ignored -> showPhoto("", image));
            }
            body.addView(images, spaced(12));
        }
        muted(body, requiresNoContactConfirmation()
                ? t("未识别到联系方式。仍可发布，确认前请留意其他人将无法通过这条帖子联系你。",
                "Контакты не найдены. Объявление можно разместить, но другие не смогут "
                        + "связаться с вами через него.")
                : t("联系方式不会出现在公开正文中，解锁后才可查看。",
                "Контакты доступны только после открытия и не публикуются в общем тексте."), 8);
        communityRules(root, "market-preview-rules", true);
        Button confirm = button(t("确认发布 · ", "Опубликовать · ")
                + publishCredits + t("点", " баллов"), true);
        confirm.setTag("market-confirm-publish");
        root.addView(confirm, spaced(8));
        confirm.setOnClickListener(ignored -> publish(confirm));
        Button modify = button(t("返回修改", "Изменить"), false);
        root.addView(modify, spaced(8));
        modify.setOnClickListener(ignored -> compose(false));
    }

    private String contactTypes(JSONArray values) {
        List<String> result = new ArrayList<>();
        for (int i = 0; i < values.length(); i++) {
            result.add(contactType(values.optString(i)));
        }
        // Types are joined with the ideographic comma in both UI languages.
        return TextUtils.join("、", result);
    }

    private void bilingual(
            LinearLayout body,
            JSONObject value,
            String field,
            int size,
            boolean bold
    ) {
        JSONObject pair = value.optJSONObject(field);
        if (pair == null) return;
        // The UI language comes first with the larger caption, and the other language follows with
        // a smaller one.
        String first = russian ? "ru" : "zh";
        String second = russian ? "zh" : "ru";
        muted(body, russian ? "Русский" : "中文", 15);
        TextView primary = label(pair.optString(first), size, bold);
        primary.setTextIsSelectable(true);
        body.addView(primary, spaced(5));
        muted(body, russian ? "中文" : "Русский", 12);
        TextView secondary = label(pair.optString(second), size, bold);
        secondary.setTextIsSelectable(true);
        body.addView(secondary, spaced(5));
    }
    /**
     * Confirmation is needed if either flag is set, or if a contacts array is present and empty. A
     * missing contacts array alone does not require it.
     */
    private boolean requiresNoContactConfirmation() {
        if (preparation == null) return false;
        JSONObject value = preparation.optJSONObject("preview");
        if (preparation.optBoolean("contactsConfirmationRequired")
                || (value != null && value.optBoolean("contactsConfirmationRequired"))) return true;
        JSONArray contacts = value == null ? null : value.optJSONArray("contacts");
        return contacts != null && contacts.length() == 0;
    }
    private void detail(String postId) {
        // Ids outside 1–100 letters, digits, '_' or '-' are ignored silently before being put into
        // the request path.
        if (closed || postId == null || !postId.matches("[A-Za-z0-9_-]{1,100}")) return;
        LinearLayout root = screen("detail");
        detailPostId = postId;
        back(root, t("帖子详情", "Объявление"), this::showList);
        LinearLayout body = scroll(root);
        muted(body, t("正在读取…", "Загрузка…"), 15);
        int token = generation;
        active = client.request("GET", "/v1/market/posts/" + postId, null, new MarketClient.Reply() {
            @Override
            public void ready(JSONObject value) {
                if (!current(token)) return;
                active = null;
                JSONObject post = value.optJSONObject("post");
                // This removes the loading message before the post or the error text is shown.
                body.removeAllViews();
                if (post == null) {
                    muted(body, t("帖子暂不可用", "Объявление недоступно"), 10);
                    return;
                }
                renderDetail(body, root, post, token);
            }

            @Override
            public void failed(String code) {
                if (!current(token)) return;
                active = null;
                body.removeAllViews();
                muted(body, t("帖子暂不可用", "Объявление недоступно"), 10);
                error(code);
            }
        });
    }
}
