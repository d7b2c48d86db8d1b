/*
 * Supplies the app's legal and community-rules text in Chinese, or in Russian when the flag is
 * set, and shows the rules in a tall scrolling dialog. title and body map a document key such as
 * one from ORDER to its strings. communityRules joins the rule lines into one block, and
 * showCommunityRules styles that block and puts it into a dialog built and shown through
 * PreviewDialogStyle.
 */
package com.shop.fasttranslate;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class AppLegalContent {

    /** Document keys, in the order the account page lists them; "services" gets a settings button. */
    static final String[] ORDER = {"terms", "privacy", "services"};

    /** First line is the title; numbered lines ("1. ") are rule headings, at most 8. */
    static final String[] COMMUNITY_ZH = {
            "社区规则",
            "1. 真实友善：如实描述自己和商品，尊重每一位用户。",
            "2. 合法合规：不发布违法、诈骗、色情、暴力或仇恨内容。",
            "3. 保护隐私：未经同意不公开他人的证件、住址和联系方式。",
            "4. 违规处理：平台可删除违规内容并限制账号，必要时依法报告。"
    };
    static final String[] COMMUNITY_RU = {
            "Правила сообщества",
            "1. Честность и уважение: описывайте себя и товары правдиво, уважайте других.",
            "2. Закон: не публикуйте незаконное, мошенническое, откровенное, жестокое или враждебное.",
            "3. Приватность: не раскрывайте чужие документы, адреса и контакты без согласия.",
            "4. Нарушения: платформа может удалить материал и ограничить аккаунт, а при необходимости сообщить по закону."
    };

    /**
     * An unknown key falls to the default branch and yields an empty title rather than an error; a
     * null key would throw, since switching on a null String fails.
     */
    static String title(String key, boolean russian) {
        switch (key) {
            case "terms": return russian ? "Пользовательское соглашение" : "用户协议";
            case "privacy": return russian ? "Конфиденциальность" : "隐私政策";
            case "services": return russian ? "Разрешения и сервисы" : "权限与服务";
            default: return "";
        }
    }

    /**
     * Each body is a single paragraph, and an unknown key yields an empty string, as in title.
     */
    static String body(String key, boolean russian) {
        switch (key) {
            case "terms": return russian
                    ? "Приложение помогает переводить речь, текст и фото. Перевод выполняет ИИ и может содержать ошибки — проверяйте важные сведения. Платные функции списывают баланс аккаунта."
                    : "本应用提供语音、文字和拍照翻译。译文由AI生成，可能有误，重要信息请自行核对。付费功能会扣除账户额度。";
            case "privacy": return russian
                    ? "Для перевода мы передаём на сервер только нужные звук, текст и изображения. История хранится в вашем аккаунте; её можно удалить вместе с аккаунтом."
                    : "翻译时只把所需的声音、文字和图片发送到服务器处理。历史记录保存在你的账号中，可随账号一起删除。";
            case "services": return russian
                    ? "Микрофон, камера, геолокация и уведомления используются только после вашего разрешения. Отозвать их можно в настройках устройства."
                    : "麦克风、相机、位置和通知仅在你允许后使用，可随时在系统设置中关闭。";
            default: return "";
        }
    }

    /**
     * The separator is appended only once the builder holds text, so no blank gap comes first or
     * last: the title plus four rules gives five blocks joined by four "\n\n" separators. The
     * title therefore ends at the first newline, which showCommunityRules relies on to bold it.
     */
    static String communityRules(boolean russian) {
        final StringBuilder builder = new StringBuilder();
        for (final String rule : russian ? COMMUNITY_RU : COMMUNITY_ZH) {
            if (builder.length() > 0) builder.append("\n\n");
            builder.append(rule);
        }
        return builder.toString();
    }

    static Dialog showCommunityRules(Activity activity, boolean russian) {
        // Callers get null instead of a dialog when the activity is missing or already closing, so
        // they must check the result before using it.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return null;
        final LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        final int pad = PreviewDialogStyle.dp(activity, 18);
        layout.setPadding(pad, PreviewDialogStyle.dp(activity, 12),
                pad, PreviewDialogStyle.dp(activity, 16));
        // The dialog is created before the header because the header's close action captures it
        // and dismisses it.
        final Dialog dialog = PreviewDialogStyle.createTall(activity, layout);
        dialog.setOwnerActivity(activity);
        final LinearLayout header = PreviewDialogStyle.header(activity,
                russian ? "Правила сообщества" : "社区规则", () -> dialog.dismiss());
        // This treats the header's last child as the close control and gives it a spoken label in
        // the chosen language.
        header.getChildAt(header.getChildCount() - 1)
                .setContentDescription(russian ? "Закрыть" : "关闭");
        layout.addView(header);
        final ScrollView scrollView = new ScrollView(activity);
        scrollView.setTag("community-rules-scroll");
        final TextView text = new TextView(activity);
        text.setTag("community-rules-document");
        final String source = communityRules(russian);
        final SpannableString styled = new SpannableString(source);
        // Bold the first line and every numbered rule line.
        final int lineEnd = source.indexOf('\n');
        styled.setSpan(new StyleSpan(Typeface.BOLD), 0,
                lineEnd < 0 ? source.length() : lineEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // (?m) lets ^ match at every line start, and the span stops before the newline. Only a
        // single digit from 1 to 8 followed by ". " matches, so a line starting "10. " would stay
        // plain.
        final Matcher headingMatcher =
                Pattern.compile("(?m)^[1-8]\\. [^\\n]+").matcher(source);
        while (headingMatcher.find()) {
            styled.setSpan(new StyleSpan(Typeface.BOLD),
                    headingMatcher.start(), headingMatcher.end(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        text.setText(styled);
        text.setTextSize(15);
        text.setTypeface(PreviewDialogStyle.regular());
        text.setTextColor(0xFF171717);
        text.setTextIsSelectable(true);
        text.setLineSpacing(PreviewDialogStyle.dp(activity, 3), 1.08f);
        text.setPadding(0, PreviewDialogStyle.dp(activity, 12),
                0, PreviewDialogStyle.dp(activity, 18));
        // The text wraps its own height, so the ScrollView can scroll once the rules are longer
        // than the space left.
        scrollView.addView(text, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // A height of 0 with weight 1 makes the scroll area take whatever height the header
        // leaves.
        layout.addView(scrollView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        PreviewDialogStyle.showTall(dialog);
        PreviewDialogStyle.tallBody(dialog, layout);
        return dialog;
    }
}
