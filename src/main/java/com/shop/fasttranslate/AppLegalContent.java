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

    static String communityRules(boolean russian) {
        final StringBuilder builder = new StringBuilder();
        for (final String rule : russian ? COMMUNITY_RU : COMMUNITY_ZH) {
            // Rules are joined by one blank line with nothing trailing, e.g. ["A", "B"] gives
            // "A\n\nB".
            if (builder.length() > 0) builder.append("\n\n");
            builder.append(rule);
        }
        return builder.toString();
    }

    static Dialog showCommunityRules(Activity activity, boolean russian) {
        // Returns null, without building anything, when the activity is absent or going away, so
        // callers must handle a null dialog.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return null;
        final LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        final int pad = PreviewDialogStyle.dp(activity, 18);
        layout.setPadding(pad, PreviewDialogStyle.dp(activity, 12),
                pad, PreviewDialogStyle.dp(activity, 16));
        final Dialog dialog = PreviewDialogStyle.createTall(activity, layout);
        dialog.setOwnerActivity(activity);
        final LinearLayout header = PreviewDialogStyle.header(activity,
                russian ? "Правила сообщества" : "社区规则", () -> dialog.dismiss());
        // Assumes the header's last child is the close control; it gets a spoken label in the same
        // language as the title.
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
        // With no newline the whole text is bold.
        styled.setSpan(new StyleSpan(Typeface.BOLD), 0,
                lineEnd < 0 ? source.length() : lineEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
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
        scrollView.addView(text, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.addView(scrollView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        PreviewDialogStyle.showTall(dialog);
        PreviewDialogStyle.tallBody(dialog, layout);
        return dialog;
    }
}
