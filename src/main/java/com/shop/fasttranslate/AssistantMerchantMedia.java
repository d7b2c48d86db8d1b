/*
 * Turns a fixed set of marker strings into columns of picture cards built from bundled asset
 * images, opens a tapped picture in a full-screen black viewer, and for the code image offers
 * saving it and copying a name to the clipboard. Each marker maps to asset paths. Decoding runs on
 * a two-thread pool and results come back to the UI thread through a Handler, where they are
 * dropped if a generation counter has moved on since the request. Saving uses MediaStore on API 29
 * and up and a retained picker fragment below that, and only one save can run at a time. close()
 * ends everything: it dismisses the viewer, cancels a running save, stops the pool and empties the
 * cache.
 */
package com.shop.fasttranslate;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsetsController;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Bundled merchant pictures shown in an assistant turn. Every source is looked
 * up in the fixed allow-list below; bitmaps are decoded on a small worker pool
 * and thumbnails are kept in a cache bounded by byte size.
 */
public final class AssistantMerchantMedia implements AutoCloseable {
    /**
     * Every marker accepted by assets() starts with this prefix. create() strips it and the
     * closing bracket to build the container tag.
     */
    private static final String PREFIX = "[WAN_MERCHANT_MEDIA_V1:";

    /**
     * This is the only asset that gets the white card, fit-centre scaling and the save/copy action
     * row. It is also what copyCode writes out.
     */
    private static final String CODE = "business/wan-mall-code.jpg";
    /**
     * assets() and caption() read these entries by index, so reordering them changes which
     * pictures a marker shows and which captions they get.
     */
    private static final String[] CAFE = {
            "business/wan-storefront.webp",
            "business/ura-lounge.webp",
            "business/ura-counter.webp"};
    /**
     * Read by index in assets() and caption(). Entries 0, 1 and 5 have no caption branch of their
     * own and fall through to caption()'s last line.
     */
    private static final String[] PRODUCTS = {
            "business/ura-special-cup-children.webp",
            "business/ura-special-cup-couple.webp",
            "business/ura-siberian96-square.webp",
            "business/ura-icecream-family.webp",
            "business/ura-icecream.webp",
            "business/ura-special-cup.webp",
            "business/ura-donuts.webp",
            "business/ura-persimmon-drink.webp",
            "business/ura-ciabatta.webp",
            "business/ura-siberian96-wide.webp",
            "business/ura-coffee-icecream.webp"};
    /**
     * Lets saveCode find a picker that is already attached before it adds another one.
     */
    private static final String PICKER_TAG = "wan.merchant.media.save";

    /**
     * Decode and save results are posted back through this handler, so view and field updates
     * happen on the UI thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Two daemon threads decode assets and copy files, and they do not keep the process alive.
     * close() calls shutdownNow, which interrupts them, and any later execute() call is dropped.
     */
    private final ExecutorService io = Executors.newFixedThreadPool(2, task -> {
        Thread thread = new Thread(task, "assistant-merchant-media");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Held weakly so a pending decode or save does not pin the activity. Each use goes through
     * alive() first.
     */
    private final WeakReference<Activity> owner;
    /**
     * Application context, used on worker threads to open assets so they never hold the activity.
     */
    private final Context application;
    /**
     * Keyed by asset path, with the 4 MiB budget counted in bitmap bytes through sizeOf. For
     * example, an ARGB_8888 thumbnail of 640x427 costs 640*427*4 = 1,093,120 bytes, so three of
     * those fit before eviction starts.
     */
    private final LruCache<String, Bitmap> thumbnails =
            new LruCache<String, Bitmap>(4 * 1024 * 1024) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getByteCount();
                }
            };
    /**
     * Set once by close(). Workers and posted callbacks test it so no result is installed after
     * teardown.
     */
    private final AtomicBoolean closed = new AtomicBoolean();

    /**
     * Incremented by dismiss(). Thumbnail installs and save notices that captured an older value
     * are discarded.
     */
    private int contentGeneration;
    /**
     * Incremented whenever a viewer opens or closes. A full-size decode installs its bitmap only
     * if the value it captured still matches.
     */
    private int viewerGeneration;
    /**
     * The dialog currently shown, or null. The dismiss listener compares against it to tell the
     * current viewer from an old one.
     */
    private Dialog viewer;
    /**
     * Kept together with viewerBitmap so releaseViewerBitmap can detach the image before recycling
     * it.
     */
    private ImageView viewerImage;
    private Bitmap viewerBitmap;
    /**
     * Non-null while a save is in flight, which blocks a second save. Only finishSave clears it,
     * on the UI thread.
     */
    private SaveOperation currentSave;

    AssistantMerchantMedia(Activity assistant) {
        owner = new WeakReference<>(assistant);
        application = assistant.getApplicationContext();
    }

    /**
     * Returns null for a marker that assets() does not know, after close(), or when the activity
     * is gone. Otherwise it returns a vertical column with one card per asset, in assets() order,
     * whose thumbnails fill in asynchronously.
     */
    View create(String marker, String language) {
        String[] assets = assets(marker);
        Activity assistant = owner.get();
        if (assets == null || closed.get() || !alive(assistant)) return null;
        // Only the exact code "ru" selects the Russian strings. Any other value, including null,
        // selects the Chinese ones.
        boolean Russian = "ru".equals(language);

        LinearLayout wrap = new LinearLayout(assistant);
        wrap.setOrientation(LinearLayout.VERTICAL);
        // The slice cannot go out of range, because assets() matched the whole marker against
        // literals that start with PREFIX and end in ']'. For example,
        // "[WAN_MERCHANT_MEDIA_V1:cafe]" gives the tag "merchant-media-cafe".
        wrap.setTag("merchant-media-" + marker.substring(
                PREFIX.length(), marker.length() - 1));
        for (String asset : assets) {
            boolean code = CODE.equals(asset);
            String title = caption(asset, Russian);
            LinearLayout card = new LinearLayout(assistant);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setBackground(PreviewDialogStyle.round(assistant,
                    code ? Color.WHITE : 0xfff5f5f5, 14));
            card.setClipToOutline(true);
            card.setPadding(dp(assistant, 4), dp(assistant, 4),
                    dp(assistant, 4), dp(assistant, 8));

            ImageView thumb = new Thumbnail(assistant, code);
            // loadThumbnail later compares this tag to confirm the view still shows the same asset
            // when its decode returns.
            thumb.setTag(asset);
            thumb.setScaleType(code ? ImageView.ScaleType.FIT_CENTER
                    : ImageView.ScaleType.CENTER_CROP);
            thumb.setBackground(PreviewDialogStyle.round(assistant,
                    code ? Color.WHITE : 0xffeeeeee, 11));
            thumb.setClipToOutline(true);
            thumb.setContentDescription(title + (Russian
                    ? ". Нажмите, чтобы увеличить" : "，点击放大"));
            thumb.setOnClickListener(v -> open(asset, Russian));
            card.addView(thumb, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            TextView caption = new TextView(assistant);
            caption.setText(title);
            caption.setTextSize(12f);
            caption.setTextColor(0xff626262);
            caption.setTypeface(PreviewDialogStyle.regular());
            caption.setGravity(Gravity.CENTER);
            caption.setPadding(dp(assistant, 6), dp(assistant, 7),
                    dp(assistant, 6), 0);
            card.addView(caption, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            // Only the code card gets the light-styled action row (viewer=false) under its
            // caption.
            if (code) {
                LinearLayout.LayoutParams row = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                row.topMargin = dp(assistant, 8);
                card.addView(codeActions(assistant, Russian, false), row);
            }
            LinearLayout.LayoutParams card_params =
                    new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // The top margin goes only between cards, so the first card sits flush with the
            // column.
            if (wrap.getChildCount() > 0) card_params.topMargin = dp(assistant, 9);
            wrap.addView(card, card_params);
            // Runs after the card is attached. A cache hit therefore fills the image at once, and
            // a miss leaves the grey rounded background until the decode arrives.
            loadThumbnail(thumb, asset);
        }
        return wrap;
    }

    /**
     * Only exact string matches count. Each call returns a new array, and CAFE is cloned, so
     * callers cannot alter the static lists. An unknown or null marker gives null.
     */
    private static String[] assets(String marker) {
        if ("[WAN_MERCHANT_MEDIA_V1:cafe]".equals(marker)) return CAFE.clone();
        if ("[WAN_MERCHANT_MEDIA_V1:storefront]".equals(marker)) {
            return new String[]{CAFE[0]};
        }
        if ("[WAN_MERCHANT_MEDIA_V1:lounge]".equals(marker)) {
            return new String[]{CAFE[1]};
        }
        if ("[WAN_MERCHANT_MEDIA_V1:counter]".equals(marker)) {
            return new String[]{CAFE[2]};
        }
        if ("[WAN_MERCHANT_MEDIA_V1:shop-code]".equals(marker)) {
            return new String[]{CODE};
        }
        if ("[WAN_MERCHANT_MEDIA_V1:icecream]".equals(marker)) {
            return new String[]{PRODUCTS[3], PRODUCTS[4]};
        }
        if ("[WAN_MERCHANT_MEDIA_V1:ice-coffee]".equals(marker)) {
            return new String[]{PRODUCTS[2], PRODUCTS[9]};
        }
        if ("[WAN_MERCHANT_MEDIA_V1:donuts]".equals(marker)) {
            return new String[]{PRODUCTS[6]};
        }
        if ("[WAN_MERCHANT_MEDIA_V1:ciabatta]".equals(marker)) {
            return new String[]{PRODUCTS[8]};
        }
        if ("[WAN_MERCHANT_MEDIA_V1:drinks]".equals(marker)) {
            return new String[]{PRODUCTS[5], PRODUCTS[7], PRODUCTS[10]};
        }
        if ("[WAN_MERCHANT_MEDIA_V1:special-cup]".equals(marker)) {
            return new String[]{PRODUCTS[0], PRODUCTS[1], PRODUCTS[5]};
        }
        return null;
    }

    /**
     * Both decode() and open() check this first, so only the listed asset paths are ever opened.
     */
    private static boolean allowedAsset(String asset) {
        if (CODE.equals(asset)) return true;
        for (String item : CAFE) if (item.equals(asset)) return true;
        for (String item : PRODUCTS) if (item.equals(asset)) return true;
        return false;
    }

    /**
     * Any path that matches no branch, such as PRODUCTS entries 0, 1 and 5, gets the default
     * caption on the last line.
     */
    private static String caption(String asset, boolean Russian) {
        if (CODE.equals(asset)) return Russian
                ? "Мини-программа «万俄优选商城» в WeChat"
                : "万俄优选商城 · 微信小程序";
        if (CAFE[0].equals(asset)) return Russian
                ? "Вход в магазин и кофейню «Ура»" : "万俄优选与乌拉咖啡馆 · 门头";
        if (CAFE[1].equals(asset)) return Russian
                ? "Уютный второй этаж" : "二楼休闲与商务洽谈空间";
        if (CAFE[2].equals(asset)) return Russian
                ? "Кофе, десерты и выпечка" : "咖啡、甜点与面包柜台";
        if (PRODUCTS[2].equals(asset) || PRODUCTS[9].equals(asset)) return Russian
                ? "Сибирский айс-кофе «96°»" : "96°西伯利亚冰咖啡";
        if (PRODUCTS[3].equals(asset) || PRODUCTS[4].equals(asset)) return Russian
                ? "Фирменное супермороженое" : "乌拉超能冰淇淋";
        if (PRODUCTS[6].equals(asset)) return Russian ? "Пончики" : "甜甜圈";
        if (PRODUCTS[7].equals(asset)) return Russian
                ? "Напиток с хурмой" : "柿子风味饮品";
        if (PRODUCTS[8].equals(asset)) return Russian ? "Чиабатта" : "恰巴塔";
        if (PRODUCTS[10].equals(asset)) return Russian
                ? "Кофе с мороженым" : "咖啡与冰淇淋";
        return Russian ? "Фирменные стаканы «Ура»" : "乌拉特色杯";
    }

    /*
     * Decoding happens on the worker pool; the main thread only does the
     * cache lookup and a generation-checked ImageView install.
     */
    private void loadThumbnail(ImageView view, String asset) {
        Bitmap cached = thumbnails.get(asset);
        if (cached != null && !cached.isRecycled()) {
            view.setImageBitmap(cached);
            return;
        }
        // Captured before the worker starts. A dismiss() that lands before the decode finishes
        // makes this value stale.
        int generation = contentGeneration;
        // Held weakly so a view that has left the screen can be collected while its decode is
        // still running.
        WeakReference<ImageView> remote =
                new WeakReference<>(view);
        execute(() -> {
            // Caps the longer side near 640 px, which is enough for a card.
            Bitmap bitmap = decode(asset, 640);
            main.post(() -> {
                ImageView current = remote.get();
                // Any of these makes the result unwanted: closed, dismissed since the request,
                // activity gone, view collected, or view now tagged with another asset. The bitmap
                // is recycled instead of cached.
                if (closed.get() || generation != contentGeneration
                        || !alive(owner.get()) || current == null
                        || !asset.equals(current.getTag())) {
                    recycle(bitmap);
                    return;
                }
                // A failed decode leaves the placeholder background in place and caches nothing.
                if (bitmap != null) {
                    thumbnails.put(asset, bitmap);
                    current.setImageBitmap(bitmap);
                }
            });
        });
    }

    /**
     * Returns null for a disallowed asset, after close(), for unreadable or oversized bounds, or
     * on any exception or OutOfMemoryError. Otherwise it returns the asset sampled down by the
     * smallest power of two that brings the rounded-up longer side to at most maximum.
     */
    private Bitmap decode(String asset, int maximum) {
        if (!allowedAsset(asset) || closed.get()) return null;
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // The first pass reads only the dimensions and allocates no pixels.
            bounds.inJustDecodeBounds = true;
            try (InputStream input = application.getAssets().open(asset)) {
                BitmapFactory.decodeStream(input, null, bounds);
            }
            // Rejects images with no readable size, and images whose width times height, computed
            // as a long so it cannot overflow, is above the fixed limit.
            if (bounds.outWidth < 1 || bounds.outHeight < 1
                    || (long) bounds.outWidth * bounds.outHeight > 5_000_000L * 4) {
                return null;
            }
            // Example with a 3000x2000 image and maximum 640: sample 1 gives 3000, 2 gives 1500, 4
            // gives 750 and 8 gives 375, so the loop stops at 8 and the result is about 375x250.
            int sample = 1;
            while ((Math.max(bounds.outWidth, bounds.outHeight) + sample - 1)
                    / sample > maximum) {
                sample *= 2;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            // The stream is opened again because the bounds pass has already consumed the first
            // one.
            try (InputStream input = application.getAssets().open(asset)) {
                return BitmapFactory.decodeStream(input, null, options);
            }
        } catch (Exception | OutOfMemoryError ignored) {
            return null;
        }
    }

    /**
     * Builds a black full-screen dialog with a close button, caption, image area and, for the code
     * asset, actions and a hint. It shows the dialog, then decodes the full image on the pool.
     */
    private void open(String asset, boolean Russian) {
        Activity assistant = owner.get();
        if (!allowedAsset(asset) || closed.get() || !alive(assistant)) return;
        // Closing the earlier viewer also increments viewerGeneration. This viewer then takes its
        // own fresh value, so the old viewer's decode can never land here.
        closeViewer();
        int generation = ++viewerGeneration;
        Dialog dialog = new ViewerDialog(assistant);
        viewer = dialog;
        dialog.setOwnerActivity(assistant);
        // Taps outside do not dismiss the dialog. The close button and back still do.
        dialog.setCanceledOnTouchOutside(false);

        LinearLayout root = new LinearLayout(assistant);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.BLACK);
        LinearLayout header = new LinearLayout(assistant);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(assistant, 10), dp(assistant, 6),
                dp(assistant, 10), dp(assistant, 6));
        CloseButton close = new CloseButton(assistant);
        close.setTag("merchant-viewer-close");
        close.setContentDescription(Russian ? "Закрыть фотографию" : "关闭照片");
        close.setOnClickListener(v -> closeViewer());
        header.addView(close, new LinearLayout.LayoutParams(
                dp(assistant, 44), dp(assistant, 44)));
        TextView title = new TextView(assistant);
        title.setText(caption(asset, Russian));
        title.setTextColor(Color.WHITE);
        title.setTypeface(PreviewDialogStyle.medium());
        title.setTextSize(14f);
        title.setMaxLines(2);
        title.setEllipsize(android.text.TextUtils.TruncateAt.END);
        title.setPadding(dp(assistant, 12), 0, dp(assistant, 4), 0);
        header.addView(title, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        root.addView(header, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        ImageView image = new ImageView(assistant);
        viewerImage = image;
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setContentDescription(caption(asset, Russian));
        image.setTag("merchant-viewer-image");
        root.addView(image, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        if (CODE.equals(asset)) {
            LinearLayout bottom = new LinearLayout(assistant);
            bottom.setOrientation(LinearLayout.VERTICAL);
            bottom.setPadding(dp(assistant, 16), dp(assistant, 8),
                    dp(assistant, 16), dp(assistant, 12));
            bottom.addView(codeActions(assistant, Russian, true),
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
            TextView hint = new TextView(assistant);
            hint.setText(Russian
                    ? "Сохраните код. В WeChat выберите распознавание изображения из галереи."
                    : "保存后打开微信，使用相册里的图片识别小程序码");
            hint.setTextColor(0xffcccccc);
            hint.setTextSize(12f);
            hint.setGravity(Gravity.CENTER);
            hint.setPadding(0, dp(assistant, 10), 0, 0);
            bottom.addView(hint, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            root.addView(bottom, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // Pads the root by the content insets from FullscreenWindowPolicy so the header and
        // actions sit inside the system bars. Padding is set only when it differs, which avoids a
        // relayout on every dispatch. The insets are returned unconsumed.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            FullscreenWindowPolicy.Edges edges =
                    FullscreenWindowPolicy.contentInsets(insets);
            if (view.getPaddingLeft() != edges.left
                    || view.getPaddingTop() != edges.top
                    || view.getPaddingRight() != edges.right
                    || view.getPaddingBottom() != edges.bottom) {
                view.setPadding(edges.left, edges.top,
                        edges.right, edges.bottom);
            }
            return insets;
        });
        dialog.setContentView(root);
        // Acts only while this dialog is still the current viewer. closeViewer() clears viewer
        // before dismissing, so a dismissal started there skips the release it has already done.
        dialog.setOnDismissListener(ignored -> {
            if (viewer == dialog) {
                viewer = null;
                viewerGeneration++;
                releaseViewerBitmap();
            }
        });
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            applyViewerWindow(window, assistant);
        }

        execute(() -> {
            // The viewer decode allows up to 2048 px on the longer side, compared with 640 for
            // thumbnails.
            Bitmap bitmap = decode(asset, 2048);
            main.post(() -> {
                // The bitmap is discarded and recycled if the object was closed, another viewer
                // replaced this one, the generation moved on, the activity died or the dialog was
                // dismissed.
                if (closed.get() || viewer != dialog
                        || generation != viewerGeneration || !alive(owner.get())
                        || !dialog.isShowing()) {
                    recycle(bitmap);
                    return;
                }
                // A failed decode shows a notice and leaves the dialog open with an empty image.
                if (bitmap == null) {
                    AppNotice.show(assistant, Russian
                            ? "Не удалось открыть изображение" : "图片暂时无法打开");
                    return;
                }
                // Kept so releaseViewerBitmap can recycle it when this viewer closes.
                viewerBitmap = bitmap;
                image.setImageBitmap(bitmap);
            });
        });
    }

    /**
     * Makes pending thumbnail installs and save notices stale and closes the viewer. Cards that
     * are already built keep their images.
     */
    void dismiss() {
        contentGeneration++;
        closeViewer();
    }

    private void closeViewer() {
        // Incremented first so an in-flight viewer decode is discarded. The field is cleared
        // before dismiss() so the dismiss listener sees this dialog is no longer current.
        viewerGeneration++;
        Dialog current = viewer;
        viewer = null;
        releaseViewerBitmap();
        if (current != null && current.isShowing()) current.dismiss();
    }

    private void releaseViewerBitmap() {
        // Detaching the image before recycling means the view never draws a recycled bitmap.
        if (viewerImage != null) viewerImage.setImageDrawable(null);
        viewerImage = null;
        recycle(viewerBitmap);
        viewerBitmap = null;
    }

    @Override
    public void close() {
        // The full teardown runs once, on whichever call flips the flag. Later calls return at
        // once.
        if (!closed.compareAndSet(false, true)) return;
        dismiss();
        // copyCode polls this flag between chunks, so a running copy stops and deletes its
        // destination.
        if (currentSave != null) currentSave.cancelled.set(true);
        io.shutdownNow();
        // Drops the cache's references to thumbnails.
        thumbnails.evictAll();
    }

    /**
     * Builds save and copy buttons that share the row width equally through weight 1. The viewer
     * flag picks the dark style and separate tags for the same two actions.
     */
    private View codeActions(Activity assistant, boolean Russian, boolean viewer) {
        LinearLayout row = new LinearLayout(assistant);
        row.setGravity(Gravity.CENTER_VERTICAL);
        Button save = button(assistant, Russian
                ? "Сохранить код" : "保存小程序码");
        save.setTag(viewer ? "merchant-viewer-save" : "merchant-code-save");
        save.setOnClickListener(v -> saveCode(Russian));
        Button copy = button(assistant, Russian
                ? "Скопировать название" : "复制小程序名");
        copy.setTag(viewer ? "merchant-viewer-copy" : "merchant-code-copy");
        // Copies a fixed store name as both the clip label and the text, then confirms with a
        // notice. Any runtime error, including a missing clipboard service, ends in the failure
        // notice.
        copy.setOnClickListener(v -> {
            if (closed.get() || !alive(owner.get())) return;
            try {
                ClipboardManager manager = (ClipboardManager)
                        assistant.getSystemService(Context.CLIPBOARD_SERVICE);
                if (manager == null) throw new IllegalStateException("Clipboard unavailable");
                manager.setPrimaryClip(ClipData.newPlainText(
                        "万俄优选商城", "万俄优选商城"));
                AppNotice.show(assistant, Russian
                        ? "Название скопировано: 万俄优选商城"
                        : "已复制：万俄优选商城");
            } catch (RuntimeException ignored) {
                AppNotice.show(assistant, Russian
                        ? "Не удалось скопировать" : "复制失败，请重试");
            }
        });
        for (Button item : new Button[]{save, copy}) {
            if (viewer) {
                item.setTextColor(Color.WHITE);
                item.setBackground(PreviewDialogStyle.round(
                        assistant, 0xff333333, 24));
            }
        }
        row.addView(save, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        LinearLayout.LayoutParams copy_params = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        copy_params.leftMargin = dp(assistant, 7);
        row.addView(copy, copy_params);
        return row;
    }

    /**
     * A tap while currentSave is set only shows a "saving" notice. The new operation records
     * contentGeneration, so a dismiss() before it finishes silences its result notice.
     */
    private void saveCode(boolean Russian) {
        Activity assistant = owner.get();
        if (closed.get() || !alive(assistant)) return;
        if (currentSave != null) {
            AppNotice.show(assistant, Russian ? "Сохранение…" : "正在保存…");
            return;
        }
        SaveOperation operation =
                new SaveOperation(this, Russian, contentGeneration);
        currentSave = operation;
        // From API 29 the image is written straight into MediaStore on the pool, with no picker.
        if (Build.VERSION.SDK_INT >= 29) {
            execute(() -> {
                try {
                    saveGallery(application.getContentResolver(), operation);
                    finishSave(operation, Russian
                            ? "Сохранено в галерею" : "已保存到相册");
                } catch (Exception ignored) {
                    // A cancelled operation finishes with a null notice, which releases
                    // currentSave without telling the user anything.
                    finishSave(operation, operation.cancelled.get() ? null : Russian
                            ? "Не удалось сохранить. Повторите." : "保存失败，请重试");
                }
            });
            return;
        }
        // Below API 29 a headless fragment asks the user for a destination through the document
        // picker.
        try {
            // Adding a fragment after state is saved is not allowed, so this case and an already
            // attached picker both end with the "unavailable" notice, and currentSave is released.
            if (Build.VERSION.SDK_INT >= 26
                    && assistant.getFragmentManager().isStateSaved()) {
                throw new IOException("Activity paused");
            }
            if (assistant.getFragmentManager().findFragmentByTag(PICKER_TAG) != null) {
                throw new IOException("Picker already open");
            }
            SavePicker picker = new SavePicker();
            picker.operation = operation;
            assistant.getFragmentManager().beginTransaction()
                    .add(picker, PICKER_TAG).commit();
            // Runs the add now instead of on a later pass of the main loop, so the fragment's
            // lifecycle starts right away.
            assistant.getFragmentManager().executePendingTransactions();
        } catch (RuntimeException | IOException ignored) {
            finishSave(operation, Russian ? "Сохранение недоступно" : "系统保存暂不可用");
        }
    }

    /**
     * Inserts a pending image entry in a subfolder of the Pictures directory, then lets copyCode
     * fill and publish it. A null insert counts as failure.
     */
    private void saveGallery(ContentResolver resolver, SaveOperation request)
            throws IOException {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, filename());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.RELATIVE_PATH,
                Environment.DIRECTORY_PICTURES + "/WanTranslate");
        // A pending entry stays hidden from other apps until copyCode sets this back to 0.
        values.put(MediaStore.Images.Media.IS_PENDING, 1);
        Uri target = resolver.insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (target == null) throw new IOException("Gallery unavailable");
        copyCode(resolver, target, request, true);
    }

    /**
     * Copies the code asset into target. On cancel, close or any I/O or runtime error it deletes
     * target and rethrows, so the caller reports failure. With publishGallery true it also clears
     * IS_PENDING.
     */
    private void copyCode(ContentResolver resolver, Uri target,
            SaveOperation request, boolean publishGallery) throws IOException {
        try {
            // Cancellation is checked before opening, after each 32 KiB chunk and after the copy,
            // so a stop takes effect within one chunk.
            if (request.cancelled.get() || closed.get()) {
                throw new IOException("Cancelled");
            }
            try (InputStream input = application.getAssets().open(CODE);
                    OutputStream output = resolver.openOutputStream(target, "w")) {
                if (output == null) throw new IOException("Destination unavailable");
                byte[] buffer = new byte[32 * 1024];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    if (request.cancelled.get() || closed.get()) {
                        throw new IOException("Cancelled");
                    }
                    output.write(buffer, 0, read);
                }
                output.flush();
            }
            if (request.cancelled.get() || closed.get()) {
                throw new IOException("Cancelled");
            }
            if (publishGallery) {
                ContentValues publish = new ContentValues();
                publish.put(MediaStore.Images.Media.IS_PENDING, 0);
                // Anything other than exactly one updated row counts as a failed publish.
                if (resolver.update(target, publish, null, null) != 1) {
                    throw new IOException("Publish failed");
                }
            }
        } catch (IOException | RuntimeException error) {
            // Drop the partially written or unpublished destination.
            try {
                // A failed delete is ignored so the original error is still the one rethrown.
                resolver.delete(target, null, null);
            } catch (RuntimeException ignored) {
            }
            throw error;
        }
    }

    /**
     * Always runs on the UI thread. It ignores an operation that is no longer current, otherwise
     * clears currentSave. The notice shows only if not closed, no dismiss() happened since the
     * save began, the activity is alive and the notice is non-null.
     */
    private void finishSave(SaveOperation request, String notice) {
        main.post(() -> {
            if (currentSave != request) return;
            currentSave = null;
            Activity assistant = owner.get();
            if (!closed.get() && request.generation == contentGeneration
                    && alive(assistant) && notice != null) {
                AppNotice.show(assistant, notice);
            }
        });
    }

    /**
     * After close(), or when the pool rejects the task, the task is dropped without error.
     */
    private void execute(Runnable task) {
        if (closed.get()) return;
        try {
            io.execute(task);
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * A headless fragment that opens the document picker for a JPEG and copies the code asset into
     * the chosen document. It is retained, so its fields survive activity recreation.
     */
    public static final class SavePicker extends Fragment {
        /**
         * Used to match the picker's result in onActivityResult.
         */
        private static final int SAVE_CODE = 7632;
        SaveOperation operation;
        /**
         * launched makes the picker start only once, even though onResume runs again later.
         * resultReceived makes the result handled once and tells onDestroy that finishSave has
         * already been called.
         */
        boolean launched;
        boolean resultReceived;

        @Override
        public void onCreate(Bundle state) {
            super.onCreate(state);
            setRetainInstance(true);
        }

        @Override
        public void onResume() {
            super.onResume();
            if (launched) return;
            AssistantMerchantMedia owner = operation == null
                    ? null : operation.owner.get();
            // If the media object is gone or closed, the fragment removes itself without opening
            // the picker.
            if (owner == null || owner.closed.get()) {
                remove();
                return;
            }
            launched = true;
            try {
                startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("image/jpeg")
                        .putExtra(Intent.EXTRA_TITLE, filename()), SAVE_CODE);
            } catch (RuntimeException ignored) {
                // If the picker cannot start, the user sees the "unavailable" notice and the
                // fragment is removed.
                owner.finishSave(operation, operation.russian
                        ? "Сохранение недоступно" : "系统保存暂不可用");
                remove();
            }
        }

        @Override
        public void onActivityResult(int result_request, int result,
                Intent data) {
            super.onActivityResult(result_request, result, data);
            // Results with another request code, and repeated results, are ignored.
            if (result_request != SAVE_CODE || resultReceived) return;
            resultReceived = true;
            SaveOperation current = operation;
            AssistantMerchantMedia owner = current == null
                    ? null : current.owner.get();
            Uri target = data == null ? null : data.getData();
            Activity activity = getActivity();
            // The resolver is taken from the application context before remove(), so it stays
            // usable on the worker thread after the fragment detaches.
            ContentResolver resolver = activity == null ? null
                    : activity.getApplicationContext().getContentResolver();
            remove();
            if (owner == null) return;
            // Any result other than OK is treated as a user cancel and reported with the
            // "cancelled" notice.
            if (result != Activity.RESULT_OK) {
                owner.finishSave(current, current.russian
                        ? "Сохранение отменено" : "已取消保存");
                return;
            }
            // Only a content: URI is accepted as the destination. Anything else, or missing data,
            // is reported as a failure.
            if (target == null || resolver == null
                    || !"content".equals(target.getScheme())) {
                owner.finishSave(current, current.russian
                        ? "Не удалось сохранить" : "保存失败，请重试");
                return;
            }
            owner.execute(() -> {
                try {
                    // The document is written in place. With publishGallery false there is no
                    // pending flag to clear.
                    owner.copyCode(resolver, target, current, false);
                    owner.finishSave(current, current.russian
                            ? "Изображение сохранено в выбранную папку"
                            : "图片已保存到所选文件夹");
                } catch (Exception ignored) {
                    owner.finishSave(current, current.cancelled.get() ? null
                            : current.russian
                            ? "Не удалось сохранить" : "保存失败，请重试");
                }
            });
        }

        @Override
        public void onDestroy() {
            // If the fragment is destroyed without a result, currentSave is released silently so
            // later saves are not blocked. If finishSave already ran, this call has no effect
            // because currentSave no longer matches.
            if (!resultReceived && operation != null) {
                AssistantMerchantMedia owner = operation.owner.get();
                if (owner != null) owner.finishSave(operation, null);
            }
            operation = null;
            super.onDestroy();
        }

        private void remove() {
            // commitAllowingStateLoss lets removal happen even after the activity state has been
            // saved, for example while delivering a result.
            if (getFragmentManager() != null) {
                getFragmentManager().beginTransaction()
                        .remove(this).commitAllowingStateLoss();
            }
        }
    }

    /**
     * State for one save, shared by the UI thread, the picker fragment and the pool. The owner is
     * weak so the retained fragment does not pin the media object.
     */
    private static final class SaveOperation {
        final WeakReference<AssistantMerchantMedia> owner;
        final boolean russian;
        final int generation;
        final AtomicBoolean cancelled = new AtomicBoolean();

        SaveOperation(AssistantMerchantMedia owner, boolean russian, int generation) {
            this.owner = new WeakReference<>(owner);
            this.russian = russian;
            this.generation = generation;
        }
    }

    private static final class Thumbnail extends ImageView {
        final boolean code;

        Thumbnail(Context context, boolean code) {
            super(context);
            this.code = code;
        }

        @Override
        protected void onMeasure(int width_spec, int height_spec) {
            // Example at density 1 with width 300: the code image gets min(300, 320) = 300, and
            // others get round(300*0.64) = 192, inside 104..220. Width 400 gives 256, clamped to
            // 220.
            int width = MeasureSpec.getSize(width_spec);
            // With an unspecified or zero width, the thumbnail falls back to 240 dp.
            if (MeasureSpec.getMode(width_spec) == MeasureSpec.UNSPECIFIED
                    || width <= 0) width = dp(getContext(), 240);
            int height = code ? Math.min(width, dp(getContext(), 320))
                    : Math.max(dp(getContext(), 104),
                    Math.min(dp(getContext(), 220), Math.round(width * 0.64f)));
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    /**
     * A full-screen dialog with no action bar that reapplies the black system-bar styling whenever
     * it regains focus.
     */
    private static final class ViewerDialog extends Dialog {
        final WeakReference<Activity> owner;

        ViewerDialog(Activity assistant) {
            super(assistant, android.R.style.Theme_Material_NoActionBar);
            owner = new WeakReference<>(assistant);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            super.onWindowFocusChanged(hasFocus);
            Activity assistant = owner.get();
            if (hasFocus && alive(assistant) && getWindow() != null) {
                applyViewerWindow(getWindow(), assistant);
            }
        }
    }

    /**
     * A round dark button that draws its own white cross.
     */
    private static final class CloseButton extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        CloseButton(Context context) {
            super(context);
            setBackground(PreviewDialogStyle.round(context, 0xff303030, 24));
            setClickable(true);
            setFocusable(true);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            paint.setColor(Color.WHITE);
            paint.setStrokeWidth(dp(getContext(), 2));
            paint.setStrokeCap(Paint.Cap.ROUND);
            float center_x = getWidth() / 2f;
            float center_y = getHeight() / 2f;
            // The two diagonals run 6 dp each way from the centre, forming a 12 dp cross.
            float radius = dp(getContext(), 6);
            canvas.drawLine(center_x - radius, center_y - radius,
                    center_x + radius, center_y + radius, paint);
            canvas.drawLine(center_x - radius, center_y + radius,
                    center_x + radius, center_y - radius, paint);
        }
    }

    /**
     * Shared style for the action buttons: a light rounded pill, at least 44 dp tall, with no
     * minimum width and text up to two lines.
     */
    private static Button button(Activity owner, String text) {
        Button button = new Button(owner);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(13f);
        button.setTypeface(PreviewDialogStyle.medium());
        button.setIncludeFontPadding(false);
        button.setTextColor(0xff171717);
        button.setMaxLines(2);
        button.setEllipsize(android.text.TextUtils.TruncateAt.END);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(dp(owner, 44));
        button.setMinimumHeight(dp(owner, 44));
        button.setPadding(dp(owner, 14), dp(owner, 6),
                dp(owner, 14), dp(owner, 6));
        button.setGravity(Gravity.CENTER);
        // Clearing the tint and the state animator makes the rounded background below draw as is,
        // with no theme tint or press elevation.
        button.setBackgroundTintList(null);
        button.setStateListAnimator(null);
        button.setBackground(PreviewDialogStyle.round(owner, 0xffeeeeee, 24));
        return button;
    }

    /**
     * Sets black status and navigation bars with light icons, and passes the activity's
     * multi-window state to FullscreenWindowPolicy.apply.
     */
    private static void applyViewerWindow(Window window, Activity owner) {
        int flags = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        if (Build.VERSION.SDK_INT >= 26) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }
        FullscreenWindowPolicy.apply(window,
                Build.VERSION.SDK_INT >= 24
                        && owner.isInMultiWindowMode());
        window.setStatusBarColor(Color.BLACK);
        window.setNavigationBarColor(Color.BLACK);
        // On API 30 and up, both light-appearance bits are cleared through the insets controller.
        // Older versions clear the matching legacy flags on the decor view instead.
        if (Build.VERSION.SDK_INT >= 30
                && window.getInsetsController() != null) {
            window.getInsetsController().setSystemBarsAppearance(0,
                    WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                            | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
        } else {
            window.getDecorView().setSystemUiVisibility(
                    window.getDecorView().getSystemUiVisibility() & ~flags);
        }
    }

    /**
     * The millisecond timestamp gives saves made at different times different names.
     */
    private static String filename() {
        return "waneyouxuan-mall-code-" + System.currentTimeMillis() + ".jpg";
    }

    /**
     * Used before any work that needs the activity. Null, finishing and destroyed all count as not
     * alive.
     */
    private static boolean alive(Activity activity) {
        return activity != null && !activity.isFinishing()
                && !activity.isDestroyed();
    }

    private static int dp(Context context, float value) {
        return PreviewDialogStyle.dp(context, value);
    }

    /**
     * Does nothing for null or an already recycled bitmap, so stale-result paths can call it
     * unconditionally.
     */
    private static void recycle(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
    }
}
