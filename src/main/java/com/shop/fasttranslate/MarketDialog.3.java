package com.shop.fasttranslate;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the compose draft (text and up to three photos) across page switches. Async callbacks
 * check closed, page or generation before touching views.
 */
final class MarketDialog implements AutoCloseable {
    private final Activity host;
    private final MarketClient client;
    private final MarketPhoto photos;
    private final List<byte[]> draftImages = new ArrayList<>();
    private final List<Bitmap> bitmaps = new ArrayList<>();
    private MarketClient.Handle active;
    private LinearLayout list;
    private LinearLayout composeForm;
    private String page = "list";
    private boolean configured;
    private boolean closed;
    private boolean contactsConfirmedAbsent;
    private int generation;
    private EditText textInput;
    private String draftText = "";
    private JSONObject preparation;
    private String publishKey = "";
    private int publishCredits = 3000;
    private TextView reviewFeedback;

    /**
     * With fresh false, the screen is rebuilt from the saved draftText and draftImages. With fresh
     * true, the draft, the prepared preview, the publish key and the contacts confirmation are all
     * cleared first.
     */
    private void compose(boolean fresh) {
        if (closed)
            return;
        if (fresh) {
            draftText = "";
            draftImages.clear();
            preparation = null;
            publishKey = "";
            contactsConfirmedAbsent = false;
        }
        LinearLayout root = screen("compose");
        back(root, t("发布信息", "Новое объявление"), this::showList);
        LinearLayout form = scroll(root);
        composeForm = form;
        muted(form, t("写下需求、服务和联系方式，AI会整理、翻译并提取电话、微信、WhatsApp、Telegram、MAX、VK或邮箱。照片可不加。",
                "Опишите запрос, услугу и контакты. ИИ подготовит перевод и выделит телефон, WeChat, WhatsApp, Telegram, MAX, VK или email. Фото необязательны."), 3);
        textInput = input(t("想发布什么？联系方式也写在这里，无需填写标题",
                "Что хотите разместить? Контакты напишите здесь; заголовок создаст ИИ"), 4000, true);
        textInput.setMinLines(6);
        textInput.setText(draftText);
        textInput.setTag("market-compose-text");
        form.addView(textInput, spaced(12));
        LinearLayout images = row();
        images.setTag("market-compose-images");
        form.addView(images, spaced(10));
        renderDraftImages(images);
        Button addPhoto = button(t("添加照片（最多3张）", "Добавить фото (до 3)"), false);
        addPhoto.setTag("market-add-photos");
        form.addView(addPhoto, spaced(10));
        addPhoto.setOnClickListener(button -> {
            // Typed text is captured before the picker opens, so the render after selection does
            // not lose it.
            saveDraft();
            if (draftImages.size() >= 3) {
                notice(t("最多添加3张照片，可先移除一张", "Можно добавить до 3 фото. Сначала удалите одно."));
                return;
            }
            photos.select(new MarketPhoto.Result() {
                @Override
                public void ready(List<byte[]> selected) {
                    // The picker result can arrive after the dialog closed or the user left
                    // compose; it is dropped then.
                    if (closed || !"compose".equals(page))
                        return;
                    for (byte[] image : selected) {
                        // The three-photo cap is enforced again here, because the picker may
                        // return more than the free slots. Extras are silently discarded.
                        if (draftImages.size() < 3)
                            draftImages.add(image);
                    }
                    renderDraftImages(images);
                }

                @Override
                public void failed() {
                    if (!closed)
                        notice(t("照片无法读取，请选择其他图片", "Не удалось прочитать фото. Выберите другое."));
                }
            });
        });
        reviewFeedback = label("", 13, false);
        reviewFeedback.setTag("market-review-feedback");
        reviewFeedback.setVisibility(View.GONE);
        form.addView(reviewFeedback, spaced(12));
        muted(form, t("为减少垃圾信息，发布需",
                        "Чтобы сократить спам, публикация стоит ")
                + publishCredits
                + t("点翻译额度。AI整理审核后由你确认发布；取消或未通过不扣费，有效期30天。",
                " баллов перевода. После подготовки и проверки ИИ вы подтверждаете публикацию. При отмене или отказе плата не списывается. Срок — 30 дней."),
                14);
        communityRules(form, "market-compose-rules", false);
        Button preview = button(t("AI整理并预览", "Подготовить предпросмотр"), true);
        preview.setTag("market-prepare");
        root.addView(preview, spaced(10));
        preview.setOnClickListener(button -> prepare(preview));
    }

    private void saveDraft() {
        if (textInput != null)
            draftText = textInput.getText().toString().trim();
    }

    private void renderDraftImages(LinearLayout images) {
        images.removeAllViews();
        images.setGravity(Gravity.TOP | Gravity.START);
        images.setClipChildren(false);
        images.setClipToPadding(false);
        int width = host.getResources().getDisplayMetrics().widthPixels;
        // Three slots share the screen width minus 56dp, less 16dp for each remove button's
        // overhang, clamped to 40..96dp. For example, with a 360dp-wide screen: (360-56)/3-16 =
        // 85dp.
        int maxWidth = Math.max(dp(40), Math.min(dp(96), (width - dp(56)) / 3 - dp(16)));
        for (int index = 0; index < draftImages.size(); index++) {
            byte[] bytes = draftImages.get(index);
            FrameLayout slot = new FrameLayout(host);
            slot.setTag("market-photo-" + index);
            ImageView preview = thumbnail();
            preview.setTag("market-photo-image-" + index);
            preview.setContentDescription(t("第", "Фото ") + (index + 1)
                    + t("张待发布照片", " перед публикацией"));
            Bitmap bitmap = decode(bytes, 240);
            int itemWidth = maxWidth;
            int itemHeight = dp(88);
            // If decoding fails, the slot keeps maxWidth by 88dp with no image.
            if (bitmap != null) {
                bitmaps.add(bitmap);
                preview.setImageBitmap(bitmap);
                // Height follows the bitmap's aspect ratio at the slot width, at least 36dp. If
                // that exceeds 120dp, height is capped and width rescaled. For example, a 200x400
                // bitmap at 85dp wide gives 170dp, capped to 120dp high and 60dp wide.
                itemHeight = Math.max(dp(36), Math.round(bitmap.getHeight() * itemWidth
                        / (float) bitmap.getWidth()));
                if (itemHeight > dp(120)) {
                    itemHeight = dp(120);
                    itemWidth = Math.max(dp(32), Math.round(bitmap.getWidth() * itemHeight
                            / (float) bitmap.getHeight()));
                }
            }
            FrameLayout.LayoutParams imageSize = new FrameLayout.LayoutParams(itemWidth, itemHeight);
            // The 16dp top margin and the remove button's left margin of itemWidth-16dp place the
            // 32dp button half outside the image's top-right corner. The slot grows by 16dp each
            // way and does not clip, so the button stays visible.
            imageSize.topMargin = dp(16);
            slot.addView(preview, imageSize);
            preview.setOnClickListener(button -> showPhoto("", bytes));
            TextView badge = label(String.valueOf(index + 1), 11, true);
            badge.setTag("market-photo-number-" + index);
            badge.setTextColor(Color.WHITE);
            badge.setGravity(Gravity.CENTER);
            badge.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            badge.setBackground(PreviewDialogStyle.round(host, 0xff171717, 9));
            FrameLayout.LayoutParams number = new FrameLayout.LayoutParams(dp(18), dp(18), Gravity.BOTTOM | Gravity.LEFT);
            number.leftMargin = dp(4);
            number.bottomMargin = dp(4);
            slot.addView(badge, number);
            PhotoRemoveButton remove = new PhotoRemoveButton(host);
            remove.setOnClickListener(button -> {
                // List.remove on a byte[] matches by reference, so only this exact photo goes,
                // even if another has identical bytes. A second tap after removal finds nothing
                // and does not re-render.
                if (button.isEnabled() && !closed && "compose".equals(page)
                        && draftImages.remove(bytes)) {
                    renderDraftImages(images);
                }
            });
            remove.setTag("market-remove-photo-" + index);
            remove.setContentDescription(t("移除第", "Удалить фото ")
                    + (index + 1) + t("张照片", ""));
            FrameLayout.LayoutParams removeSize = new FrameLayout.LayoutParams(dp(32), dp(32));
            removeSize.leftMargin = itemWidth - dp(16);
            slot.addView(remove, removeSize);
            slot.setClipChildren(false);
            LinearLayout.LayoutParams slotSize = new LinearLayout.LayoutParams(itemWidth + dp(16),
                    itemHeight + dp(16));
            if (index > 0)
                slotSize.leftMargin = dp(8);
            images.addView(slot, slotSize);
        }
    }

    private void prepare(Button button) {
        // Preview waits until photo processing finishes, so draftImages is complete.
        if (photos.busy()) {
            notice(t("照片正在处理，请稍候再预览", "Фото ещё обрабатываются. Подождите перед предпросмотром."));
            return;
        }
        if (!configured) {
            notice(t("市场正在连接，请稍后重试", "Рынок подключается. Попробуйте позже."));
            return;
        }
        saveDraft();
        // Either text or at least one photo is enough to prepare.
        if (draftText.isEmpty() && draftImages.isEmpty()) {
            notice(t("请填写内容或添加照片", "Введите текст или добавьте фото"));
            return;
        }
        hideKeyboard();
        if (reviewFeedback != null)
            reviewFeedback.setVisibility(View.GONE);
        // Fields stay disabled during the request, so the draft cannot change while it is being
        // reviewed.
        enableFields(composeForm, false);
        button.setEnabled(false);
        button.setText(t("AI正在整理审核…",
                "ИИ готовит и проверяет…"));
        JSONArray images = new JSONArray();
        for (byte[] image : draftImages)
            images.put(json("jpegBase64", Base64.encodeToString(image, Base64.NO_WRAP)));
        // The generation at send time goes to current() in both callbacks. A reply that fails the
        // check leaves the screen untouched.
        int owner = generation;
        active = client.request("POST", "/v1/market/prepare", json(
                "requestId", UUID.randomUUID().toString(), "text", draftText,
                "category", "all", "images", images), new MarketClient.Reply() {
            @Override
            public void ready(JSONObject value) {
                if (!current(owner))
                    return;
                active = null;
                enableFields(composeForm, true);
                button.setEnabled(true);
                button.setText(t("AI整理并预览", "Подготовить предпросмотр"));
                // Anything short of approved status with both a preview token and a preview object
                // is handled as a rejection.
                if (!"approved".equals(value.optString("status")) || value.optString("previewToken", "").isEmpty()
                        || value.optJSONObject("preview") == null) {
                    String reason = reviewReason(value);
                    if (reviewFeedback != null) {
                        reviewFeedback.setText(reason);
                        reviewFeedback.setVisibility(View.VISIBLE);
                        // Posted so the feedback view is laid out and has a real size before
                        // scrolling it into view.
                        reviewFeedback.post(() -> {
                            if (current(owner) && reviewFeedback != null) {
                                reviewFeedback.requestRectangleOnScreen(new Rect(0, 0,
                                        reviewFeedback.getWidth(), reviewFeedback.getHeight()), false);
                            }
                        });
                    }
                    notice(t("请查看审核原因与修改建议，未扣发布费。",
                            "Посмотрите причины проверки и рекомендации. Плата не списана."));
                    return;
                }
                preparation = value;
                // A new preparation means new preview content, so any earlier contacts
                // confirmation no longer applies.
                contactsConfirmedAbsent = false;
                // The server's cost replaces the shown price, with the current value passed to
                // positive() as the fallback.
                publishCredits = positive(value.optInt("publishCredits", publishCredits), publishCredits);
                // A new key is generated for every approved preparation, so a re-prepared draft
                // never reuses the previous one.
                publishKey = UUID.randomUUID().toString();
                preview();
            }

            @Override
            public void failed(String message) {
                if (!current(owner))
                    return;
                active = null;
                enableFields(composeForm, true);
                button.setEnabled(true);
                button.setText(t("AI整理并预览", "Подготовить предпросмотр"));
                error(message);
            }
        });
    }
}
