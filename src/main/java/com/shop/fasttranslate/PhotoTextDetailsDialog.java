/*
 * Builds a full-screen dialog that lists recognized text. A rounded white card holds a title, a
 * close button, a hint line and a scrollable list in which each JSON item becomes a small grey
 * original line above a larger black translation. The shorter create overloads and createSingle
 * fill in defaults and all end in the six-argument create, which assembles the views and returns
 * the dialog without showing it. Callers then pass that dialog to show, which makes it visible,
 * styles the window as a dimmed full-screen layer and requests insets again. The root's insets
 * listener then moves the card clear of system bars and cutouts.
 */
package com.shop.fasttranslate;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PhotoTextDetailsDialog {
    private PhotoTextDetailsDialog() {}

    public static Dialog create(Activity activity, JSONArray originals,
                                JSONArray translations, boolean hasUntranslated) {
        // With no language given, the target defaults to "zh", so every label is in Chinese.
        return create(activity, originals, translations, hasUntranslated, "zh");
    }

    public static Dialog create(Activity activity, JSONArray originals,
                                JSONArray translations, boolean hasUntranslated,
                                String targetLanguage) {
        // The title is Russian only when targetLanguage is exactly "ru"; any other value, null
        // included, gets the Chinese title.
        return create(activity, originals, translations, hasUntranslated,
                targetLanguage, "ru".equals(targetLanguage) ? "Перевод" : "译文");
    }

    public static Dialog createSingle(Activity activity, String original,
                                      String translation, String targetLanguage) {
        // The single pair goes into originals while translations stays empty, so exactly one pair
        // is listed; the item has no "target" key, so append never normalizes its translation.
        LinkedHashMap<String, Object> item = new LinkedHashMap<>();
        item.put("original", original);
        item.put("translation", translation);
        return create(activity, new JSONArray().put(new JSONObject(item)),
                new JSONArray(), false, targetLanguage,
                "ru".equals(targetLanguage)
                        ? "Оригинал и перевод" : "原文与译文");
    }

    public static Dialog create(Activity activity, JSONArray originals,
                                JSONArray translations, boolean hasUntranslated,
                                String targetLanguage, String title) {
        // Only the dialog's own labels depend on this; normalization is decided per item by that
        // item's "target" field in append.
        boolean russian = "ru".equals(targetLanguage);
        int padding = PreviewDialogStyle.dp(activity, 16);
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Material_Light_NoActionBar);
        dialog.setOwnerActivity(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);
        FrameLayout root = new FrameLayout(activity);
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(padding, PreviewDialogStyle.dp(activity, 8), padding, padding);
        // Clipping to the outline of the rounded background keeps child views inside the rounded
        // corners.
        card.setBackground(PreviewDialogStyle.round(activity, Color.WHITE, 24));
        card.setClipToOutline(true);
        // A clickable card consumes taps inside it, so they do not reach root's dismiss listener.
        card.setClickable(true);
        FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        cardParams.topMargin = cardParams.bottomMargin = PreviewDialogStyle.dp(activity, 12);
        root.addView(card, cardParams);
        // Because show stretches the window over the whole screen, taps around the card land
        // inside the window, so root dismisses the dialog itself.
        root.setOnClickListener(v -> dialog.dismiss());
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            int left;
            int top;
            int right;
            int bottom;
            // API 30 and later read typed insets covering system bars and display cutouts; older
            // releases fall back to system-window insets.
            if (Build.VERSION.SDK_INT >= 30) {
                Insets safe = insets.getInsets(
                        WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                left = safe.left;
                top = safe.top;
                right = safe.right;
                bottom = safe.bottom;
            } else {
                left = insets.getSystemWindowInsetLeft();
                top = insets.getSystemWindowInsetTop();
                right = insets.getSystemWindowInsetRight();
                bottom = insets.getSystemWindowInsetBottom();
            }
            FrameLayout.LayoutParams params =
                    (FrameLayout.LayoutParams) card.getLayoutParams();
            // Side insets go into the card's padding instead of its margins, so the white card
            // still spans the full width while its text stays clear. Top and bottom insets add to
            // the 12 dp margin: with a 60 px status bar and dp(12) giving 36 px, the top margin
            // becomes 96 px.
            params.leftMargin = 0;
            params.rightMargin = 0;
            params.topMargin = top + PreviewDialogStyle.dp(activity, 12);
            params.bottomMargin = bottom + PreviewDialogStyle.dp(activity, 12);
            // Padding is rebuilt from the base values on every dispatch rather than from the
            // current padding, so repeated inset passes do not accumulate.
            card.setPadding(left + padding, PreviewDialogStyle.dp(activity, 8),
                    right + padding, padding);
            card.setLayoutParams(params);
            return insets;
        });

        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView textTitle = new TextView(activity);
        textTitle.setText(title);
        textTitle.setTextColor(Color.BLACK);
        textTitle.setTextSize(20);
        textTitle.setTypeface(PreviewDialogStyle.medium());
        textTitle.setIncludeFontPadding(false);
        // A zero width with weight 1 gives the title all the width left over after the fixed 36 dp
        // close button.
        header.addView(textTitle, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView close = new TextView(activity);
        close.setText("×");
        close.setTextColor(0xFF666666);
        close.setTextSize(28);
        close.setGravity(Gravity.CENTER);
        close.setIncludeFontPadding(false);
        close.setBackground(PreviewDialogStyle.closeBackground(activity, 0xFFF5F5F5));
        close.setContentDescription(russian ? "Закрыть" : "关闭");
        close.setOnClickListener(v -> dialog.dismiss());
        header.addView(close, new LinearLayout.LayoutParams(
                PreviewDialogStyle.dp(activity, 36), PreviewDialogStyle.dp(activity, 36)));
        card.addView(header, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, PreviewDialogStyle.dp(activity, 40)));

        TextView hint = new TextView(activity);
        // The second sentence, with its leading newline, is appended only when hasUntranslated is
        // true.
        hint.setText((russian
                ? "Все распознанные надписи. Прокрутите, чтобы прочитать." :
                "以下是本次已识别的文字，可上下滑动查看")
                + (hasUntranslated ? (russian
                ? "\nЧасть текста не переведена. Сузьте рамку и переснимите." :
                "\n部分内容未译出，可缩小取景范围重拍") : ""));
        hint.setTextSize(13);
        hint.setTextColor(0xFF666666);
        hint.setTypeface(PreviewDialogStyle.regular());
        LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hintParams.topMargin = hintParams.bottomMargin = PreviewDialogStyle.dp(activity, 4);
        card.addView(hint, hintParams);

        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(false);
        scroll.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        card.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(content, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        // All originals items are rendered first and then all translations items, each in the same
        // two-line format; the arrays are not interleaved.
        append(activity, content, originals, padding);
        append(activity, content, translations, padding);
        // The dialog is not shown here; callers must pass it to show so that the window is styled.
        dialog.setContentView(root);
        return dialog;
    }

    /**
     * show must receive a dialog from create. It calls show() first and then styles the window; if
     * getWindow() returns null, the dialog stays visible with default window settings.
     */
    public static void show(Dialog dialog) {
        dialog.show();
        Window window = dialog.getWindow();
        if (window == null) return;
        // A transparent window background leaves only the card white over the 40% dim.
        window.setBackgroundDrawable(new ColorDrawable(0x00000000));
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setDimAmount(0.40f);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);
        window.setGravity(Gravity.CENTER);
        Activity owner = dialog.getOwnerActivity();
        // The multi-window flag is true only on API 24 and later, and only when the owner activity
        // set in create is in multi-window mode.
        FullscreenWindowPolicy.apply(window,
                Build.VERSION.SDK_INT >= 24 && owner != null && owner.isInMultiWindowMode());
        // This re-runs root's insets listener now that the window size and policy have changed, so
        // the card's margins match the final window.
        window.getDecorView().requestApplyInsets();
    }

    /**
     * A null array adds nothing and entries that are not objects are skipped. Missing keys become
     * empty strings, so each object entry still adds two text views.
     */
    private static void append(Context context, LinearLayout target,
                               JSONArray items, int padding) {
        if (items == null) return;
        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.optJSONObject(index);
            if (item == null) continue;
            TextView original = new TextView(context);
            original.setText(item.optString("original", ""));
            original.setTextSize(13);
            original.setTextColor(0xFF666666);
            original.setTypeface(PreviewDialogStyle.regular());
            // Each original line gets the full padding above it and a quarter below; a padding of
            // 48 px gives 48 px above and 12 px below.
            original.setPadding(0, padding, 0, padding / 4);
            original.setTextIsSelectable(true);
            target.addView(original);
            TextView translated = new TextView(context);
            String translation = item.optString("translation", "");
            // Normalization runs only when the item's own "target" is exactly "zh".
            if ("zh".equals(item.optString("target", "")))
                translation = ChineseNormalizer.normalize(translation);
            translated.setText(translation);
            translated.setTextSize(16);
            translated.setTextColor(Color.BLACK);
            translated.setTypeface(PreviewDialogStyle.regular());
            translated.setIncludeFontPadding(false);
            translated.setLineSpacing(PreviewDialogStyle.dp(context, 2), 1f);
            translated.setTextIsSelectable(true);
            target.addView(translated);
        }
    }
}
