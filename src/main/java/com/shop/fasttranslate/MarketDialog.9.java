package com.shop.fasttranslate;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

final class MarketDialog implements AutoCloseable {
    private final Activity host;
    private final MarketClient client;
    private final boolean russian;
    private final Runnable balanceChanged;
    private final Dialog dialog;
    private final LinearLayout root;
    private final TitleFace titleFace;
    private final FrameLayout content;
    private final MarketPhoto photos;
    private final MarketVoice voice;
    private final List<byte[]> draftImages = new ArrayList<>();
    private final List<Bitmap> bitmaps = new ArrayList<>();
    private final List<Dialog> children = new ArrayList<>();
    private Runnable dismissed;
    private MarketClient.Handle stateRequest;
    private MarketClient.Handle active;
    private int generation;
    private boolean statePending;
    private boolean closed;
    private boolean contactsConfirmedAbsent;


    /**
     * The path is stored as the view's tag so a late reply for an earlier path cannot overwrite a
     * newer image.
     */
    private void loadImage(final ImageView image, final String path, final int owner, final int maximum) {
        if (!MarketClient.validImage(path)) {
            return;
        }
        image.setTag(path);
        client.image(path, new MarketClient.ImageReply() {
            @Override public void ready(byte[] data) {
                // The reply is ignored if the dialog closed or was reset since the request, or if
                // the view has since been given another path.
                if (!current(owner) || !path.equals(image.getTag())) {
                    return;
                }
                Bitmap bitmap = decode(data, maximum);
                if (bitmap != null) {
                    // Tracked so releaseImages can recycle it on teardown.
                    bitmaps.add(bitmap);
                    image.setImageBitmap(bitmap);
                }
            }

            @Override public void failed() {
                if (current(owner)) {
                    image.setContentDescription(t("照片暂时无法读取", "Фото недоступно"));
                }
            }
        });
    }

    private void enlarge(String path) {
        showPhoto(path, null);
    }

    private void showPhoto(final String path, byte[] preview) {
        // Showing a dialog on a closed screen or a finishing activity is skipped.
        if (closed || host.isFinishing()) {
            return;
        }
        // Captured so replies arriving after finish or a reset are dropped.
        final int owner = generation;
        final Dialog panel = new Dialog(host, android.R.style.Theme_Material_NoActionBar_Fullscreen);
        panel.setOwnerActivity(host);
        panel.requestWindowFeature(Window.FEATURE_NO_TITLE);
        FrameLayout page = new FrameLayout(host);
        page.setTag("market-photo-viewer");
        page.setBackgroundColor(Color.BLACK);
        final ZoomPhotoView image = new ZoomPhotoView(host);
        image.setTag("market-photo-zoom");
        image.setContentDescription(t(
                "照片，可双指缩放或双击放大",
                "Фото. Масштабируйте двумя пальцами или двойным нажатием."));
        page.addView(image, new FrameLayout.LayoutParams(-1, -1));
        final TextView hint = label(t(
                "双指缩放 · 双击还原或放大",
                "Два пальца — масштаб · двойное нажатие — приблизить"), 12, false);
        hint.setTextColor(0xffcccccc);
        hint.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams hp = new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM);
        hp.setMargins(dp(20), 0, dp(20), dp(26));
        page.addView(hint, hp);
        View close = new PhotoCloseButton(host);
        close.setTag("market-photo-close");
        close.setContentDescription(t("关闭照片", "Закрыть фото"));
        FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(
                dp(44), dp(44), Gravity.TOP | Gravity.END);
        closeParams.setMargins(dp(18), dp(24), dp(18), 0);
        page.addView(close, closeParams);
        close.setOnClickListener(v -> panel.dismiss());
        panel.setContentView(page);
        // Registered before showing so finish dismisses this panel too.
        children.add(panel);
        // One-element holder lets the dismiss listener, created first, cancel a load that is only
        // assigned later.
        final MarketClient.Handle[] load = new MarketClient.Handle[1];
        // Every way of closing the panel cancels its load, frees the zoom view and unregisters it.
        panel.setOnDismissListener(d -> {
            if (load[0] != null) {
                load[0].cancel();
            }
            image.release();
            children.remove(panel);
        });
        panel.show();
        Window window = panel.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.black);
            window.setLayout(-1, -1);
            FullscreenWindowPolicy.apply(window, host.isInMultiWindowMode());
        }
        // A local preview is shown as is and needs no network load.
        if (preview != null) {
            image.setPhoto(decode(preview, 2000));
            return;
        }
        if (!MarketClient.validImage(path)) {
            return;
        }
        load[0] = client.image(path, new MarketClient.ImageReply() {
            @Override public void ready(byte[] data) {
                // panel.isShowing guards against a reply that lands after the user closed the
                // panel.
                if (current(owner) && panel.isShowing()) {
                    Bitmap bitmap = decode(data, 2000);
                    if (bitmap != null) {
                        image.setPhoto(bitmap);
                    } else {
                        hint.setText(t("照片暂时无法读取", "Фото недоступно"));
                    }
                }
            }

            @Override public void failed() {
                if (current(owner) && panel.isShowing()) {
                    hint.setText(t("照片暂时无法读取", "Фото недоступно"));
                }
            }
        });
    }

    /**
     * Decodes with power-of-two downsampling so the longest side is at most longest; returns null
     * for undecodable or missing data. Example: 5000x3000 with longest 2000 tries sample 1 (5000),
     * 2 (2500), then 4 (1250), giving about 1250x750.
     */
    private static Bitmap decode(byte[] data, int longest) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // The bounds-only pass reads the size without allocating pixels; a zero or negative
            // size means the bytes are not an image.
            BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
            if (bounds.outWidth < 1 || bounds.outHeight < 1) {
                return null;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            // inSampleSize starts at 0, which the max with 1 treats as no downsampling.
            while (Math.max(bounds.outWidth, bounds.outHeight)
                    / Math.max(1, options.inSampleSize) > longest) {
                options.inSampleSize = Math.max(1, options.inSampleSize) * 2;
            }
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private void hideKeyboard() {
        View focused = root.findFocus();
        if (focused != null) {
            InputMethodManager input = (InputMethodManager)
                    host.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (input != null) {
                input.hideSoftInputFromWindow(focused.getWindowToken(), 0);
            }
            focused.clearFocus();
        }
    }

    private void enableFields(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                enableFields(((ViewGroup) view).getChildAt(i), enabled);
            }
        }
    }

    /**
     * A callback is current only while open and only for the generation it captured.
     */
    private boolean current(int owner) {
        return !closed && generation == owner;
    }

    private void releaseImages() {
        for (Bitmap bitmap : bitmaps) {
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        bitmaps.clear();
    }

    /**
     * Notices are dropped once the dialog has closed.
     */
    private void notice(String message) {
        if (!closed) {
            AppNotice.show(host, message);
        }
    }

    /**
     * Maps server error codes to notices; any unknown code falls back to the generic connection
     * message.
     */
    private void error(String code) {
        if ("INSUFFICIENT_BALANCE".equals(code)) {
            // Balance is refreshed before the notice so the shown amount matches the refusal.
            balanceChanged.run();
            notice(AccountRequestHeaders.insufficientMessage(russian));
        } else if ("ACCOUNT_UNAUTHORIZED".equals(code)
                || "ACCOUNT_REAUTH_REQUIRED".equals(code)) {
            notice(t(
                    "请先登录你的账号后再试",
                    "Войдите в свой аккаунт и повторите"));
        } else if ("MARKET_AI_UNAVAILABLE".equals(code)) {
            notice(t("AI暂时无法整理，请稍后重试；未扣发布费。",
                    "ИИ временно недоступен. Плата за публикацию не списана."));
        } else if ("MARKET_PREVIEW_EXPIRED".equals(code)
                || "MARKET_PREVIEW_NOT_APPROVED".equals(code)) {
            notice(t("预览已失效，请返回重新整理；未扣发布费。",
                    "Предпросмотр недействителен. Подготовьте его ещё раз; плата не списана."));
        } else if ("MARKET_CONTACT_CONFIRMATION_REQUIRED".equals(code)) {
            // Any earlier "publish without contacts" confirmation is discarded, so it must be
            // given again.
            contactsConfirmedAbsent = false;
            notice(t("没有识别到联系方式，请确认仍要发布，或返回正文补充；未扣发布费。",
                    "Контакты не найдены. Подтвердите публикацию без них или дополните текст. Плата не списана."));
        } else if ("MARKET_CONTACT_CONFIRMATION_MISMATCH".equals(code)) {
            contactsConfirmedAbsent = false;
            notice(t("联系方式预览已变化，请返回重新整理后核对；未扣发布费。",
                    "Состав контактов изменился. Подготовьте предпросмотр заново. Плата не списана."));
        } else if ("MARKET_CONTACTS_UNAVAILABLE".equals(code)) {
            notice(t("这条帖子没有联系方式，未扣解锁费。",
                    "В этом объявлении нет контактов. Плата за открытие не списана."));
        } else if ("MARKET_RATE_LIMIT".equals(code)
                || "MARKET_BUSY".equals(code)) {
            notice(t("操作较频繁，请稍后再试",
                    "Слишком часто. Попробуйте позже."));
        } else if ("MARKET_INVALID_INPUT".equals(code)) {
            notice(t("请检查内容、照片和联系方式后重试",
                    "Проверьте текст, фото и контакты"));
        } else if ("MARKET_FORBIDDEN".equals(code)) {
            notice(t("当前账号无法执行此操作",
                    "Операция недоступна для этого аккаунта"));
        } else if ("MARKET_NOT_FOUND".equals(code)) {
            notice(t("这条帖子已不可用",
                    "Объявление больше недоступно"));
        } else {
            notice(t("暂时连接不上，请稍后重试",
                    "Не удалось подключиться. Попробуйте позже."));
        }
    }

    // Builds an object from alternating key/value arguments; a trailing odd key is ignored.
    private static JSONObject json(Object... values) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i + 1 < values.length; i += 2) {
                object.put(String.valueOf(values[i]), values[i + 1]);
            }
        } catch (JSONException error) {
            throw new IllegalArgumentException(error);
        }
        return object;
    }

    /**
     * Runs once; later calls return at once because closed is already set.
     */
    private void finish() {
        if (closed) {
            return;
        }
        closed = true;
        titleFace.stop();
        // Bumping the generation makes every pending callback stale.
        generation++;
        hideKeyboard();
        voice.close();
        photos.close();
        if (active != null) {
            active.cancel();
        }
        active = null;
        // A pending state request is left running while all other requests are cancelled;
        // otherwise the client is closed outright.
        if (statePending) {
            client.cancelExcept(stateRequest);
        } else {
            client.close();
        }
        // Iterates a copy because each panel's dismiss listener removes itself from children.
        for (Dialog child : new ArrayList<>(children)) {
            child.dismiss();
        }
        children.clear();
        content.removeAllViews();
        draftImages.clear();
        releaseImages();
        // Cleared before running so the callback fires at most once.
        Runnable callback = dismissed;
        dismissed = null;
        if (callback != null) {
            callback.run();
        }
    }

    @Override public void close() {
        // A showing dialog is dismissed; otherwise teardown runs here directly.
        if (dialog.isShowing()) {
            dialog.dismiss();
        } else {
            finish();
        }
    }
}
