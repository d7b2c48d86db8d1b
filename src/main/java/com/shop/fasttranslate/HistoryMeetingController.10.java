package com.shop.fasttranslate;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class HistoryMeetingController implements AutoCloseable {
    private final Activity host;
    private final String sessionId;
    private final ConversationHistoryStore store;
    private Dialog dialog;
    private ScrollView readingScroll;
    private LinearLayout content;
    private TranslationMediaClient media;
    private TranslationMediaPanel.PlaybackListener mediaPlayback;
    private TranslationMediaPanel mediaPanel;
    private final LinkedHashMap<String, View> mediaRows = new LinkedHashMap<>();
    private final LinkedHashMap<String, ImageButton> photoButtons = new LinkedHashMap<>();
    private final LinkedHashMap<String, ImageButton> markerButtons = new LinkedHashMap<>();
    private String visibleId = "";
    private boolean closed;

    private String summaryText(JSONObject summary) {
        StringBuilder out = new StringBuilder(summary.optString("title")).append('\n')
                .append(summary.optString("overview"));
        // Only "ru" selects Russian labels; any other or missing language uses Chinese.
        boolean russian = "ru".equals(summary.optString("language"));
        // The chapter block, including the completion label, is emitted only when SummaryChapters
        // reports chapters as available.
        if (SummaryChapters.available(summary)) {
            if (SummaryCompletionStatus.incomplete(summary)) {
                out.append('\n').append(completionLabel(SummaryCompletionStatus.state(summary), russian));
            }
            JSONArray chapters = summary.optJSONArray("chapters");
            if (chapters != null) for (int i = 0; i < chapters.length(); i++) {
                JSONObject ch = chapters.optJSONObject(i);
                if (ch == null) continue;
                // Numbers come from the array index, so a null slot leaves a gap in the numbering.
                out.append("\n\n").append(i + 1).append(". ").append(ch.optString("title"))
                        .append(" · ").append(chapterRange(ch, russian));
                // Any chapter not marked "verified" gets only a placeholder line; its overview and
                // topics are skipped.
                if (!"verified".equals(ch.optString("completionStatus"))) {
                    out.append('\n').append(tr(russian,
                            "本章摘要未完成", "Итог главы ещё не готов"));
                    continue;
                }
                out.append('\n').append(ch.optString("overview"));
                JSONArray topics = ch.optJSONArray("topics");
                if (topics != null) for (int j = 0; j < topics.length(); j++)
                    out.append("\n• ").append(topics.optString(j));
            }
        }
        for (String key : new String[]{"insights", "languageNotes"}) {
            JSONArray array = summary.optJSONArray(key);
            if (array == null) continue;
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item == null) continue;
                out.append("\n• ");
                // Insights render as "[kind label] title — analysis"; language notes contribute
                // only their detail text.
                if ("insights".equals(key))
                    out.append('[').append(insightLabel(item.optString("kind"), russian)).append("] ")
                            .append(item.optString("title")).append(" — ").append(item.optString("analysis"));
                else out.append(item.optString("detail"));
            }
        }
        for (String key : new String[]{
                "topics", "decisions", "actions", "openQuestions", "warnings"}) {
            JSONArray array = summary.optJSONArray(key);
            if (array == null) continue;
            for (int i = 0; i < array.length(); i++) {
                Object raw = array.opt(i);
                // Object items are treated as action items: "task — owner / deadline", with owner
                // or deadline left out when empty. Plain values are appended as their string form.
                if (raw instanceof JSONObject) {
                    JSONObject item = (JSONObject) raw;
                    out.append("\n• ").append(item.optString("task"));
                    if (!item.optString("owner").isEmpty())
                        out.append(" — ").append(item.optString("owner"));
                    if (!item.optString("deadline").isEmpty())
                        out.append(" / ").append(item.optString("deadline"));
                } else out.append("\n• ").append(raw);
            }
        }
        return out.toString();
    }

    private void stringsSection(String title, JSONArray values) {
        if (values == null || values.length() == 0) return;
        section(title);
        for (int i = 0; i < values.length(); i++) {
            LinearLayout row = actions();
            row.addView(text((i + 1) + ".", 13, -10329502, false),
                    new LinearLayout.LayoutParams(dp(24), LinearLayout.LayoutParams.WRAP_CONTENT));
            row.addView(selectable(values.optString(i), 15, -15263977),
                    new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            content.addView(row, spacing(-1, 0, 6, 0));
            rule(content, 5);
        }
    }

    private String rawSession(ConversationHistoryStore.Entry entry) {
        // Strips the 8-character "session:" prefix, so "session:abc" becomes "abc". Any other id
        // is returned unchanged.
        return entry.sessionId.startsWith("session:") ? entry.sessionId.substring(8) : entry.sessionId;
    }

    private void openMedia(String sessionId, String entryId, long at) {
        if (media == null) return;
        String selected = visibleId;
        // With no entry shown there is no scope to load, so the panel opens straight away by
        // session id. Any previous panel is closed first so that only one stays open.
        if (!selected.isEmpty()) {
            store.loadMediaScopes(Collections.singletonList(selected),
                    new ConversationHistoryStore.Callback<Map<String,
                            ConversationHistoryStore.MediaScope>>() {
                        @Override public void onResult(
                                Map<String, ConversationHistoryStore.MediaScope> scopes) {
                            // The scope lookup is asynchronous, so the result is dropped if the
                            // controller closed, the reader moved to another entry, or media went
                            // away before it arrived; selected was captured before the request for
                            // this comparison.
                            if (closed || !selected.equals(visibleId) || media == null) return;
                            ConversationHistoryStore.MediaScope scope = scopes.get(selected);
                            if (scope == null) return;
                            if (mediaPanel != null) mediaPanel.close();
                            mediaPanel = new TranslationMediaPanel(host, media, russianUi(), mediaPlayback);
                            // Restricted scopes open through the scope object; all others open by
                            // the bare session id, the same as the direct path below.
                            if (scope.restrictAudio) mediaPanel.open(scope, entryId, at);
                            else mediaPanel.open(sessionId, entryId, at);
                        }
                    });
            return;
        }
        if (mediaPanel != null) mediaPanel.close();
        mediaPanel = new TranslationMediaPanel(host, media, russianUi(), mediaPlayback);
        mediaPanel.open(sessionId, entryId, at);
    }

    private ImageButton mediaIcon(String icon, String label, Runnable action) {
        ImageButton value = new ImageButton(host);
        value.setImageDrawable(UiIcons.drawable(icon, -8947849));
        value.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        value.setPadding(dp(9), dp(9), dp(9), dp(9));
        value.setBackgroundColor(0);
        value.setElevation(0f);
        value.setContentDescription(label);
        value.setOnClickListener(view -> action.run());
        return value;
    }

    /**
     * Only the references are dropped; the views themselves stay wherever they were added.
     */
    private void clearMediaRows() {
        mediaRows.clear();
        photoButtons.clear();
        markerButtons.clear();
    }

    void onMediaChanged(String entryId) {
        // Updates are ignored unless the dialog is on screen. On the list view (visibleId empty)
        // only list metadata is refreshed, because the per-entry button maps describe the reading
        // view.
        if (closed || media == null || dialog == null || !dialog.isShowing()) return;
        if (visibleId.isEmpty()) {
            refreshEntryListMetadata(entryId);
            return;
        }
        ImageButton photo = photoButtons.get(entryId);
        if (photo != null) photoIcon(photo, entryId);
        ImageButton marker = markerButtons.get(entryId);
        if (marker != null) marker.setImageDrawable(UiIcons.drawable(
                media.marked(entryId) ? "entry_marker_marked" : "entry_marker",
                -8947849));
        View row = mediaRows.get(entryId);
        if (row != null) row.setBackground(round(media.marked(entryId)
                ? -657931 : -1, 0, 9));
    }

    private void photoIcon(ImageButton button, String entryId) {
        Bitmap thumb = media.thumbnail(entryId);
        button.setImageDrawable(thumb == null
                ? UiIcons.drawable("entry_camera", -8947849)
                : new EntryPhotoIcon(thumb));
        // A cached thumbnail is shown if present, otherwise the camera icon. Loading is requested
        // whenever the entry has a photo, even if a thumbnail is already cached.
        if (media.hasPhoto(entryId)) media.loadThumbnail(entryId);
    }

    private void refreshMediaRows() {
        if (media == null) return;
        for (Map.Entry<String, ImageButton> entry : photoButtons.entrySet())
            photoIcon(entry.getValue(), entry.getKey());
        for (Map.Entry<String, View> entry : mediaRows.entrySet())
            entry.getValue().setBackground(round(media.marked(entry.getKey())
                    ? -657931 : -1, 0, 9));
        for (Map.Entry<String, ImageButton> entry : markerButtons.entrySet())
            entry.getValue().setImageDrawable(UiIcons.drawable(media.marked(entry.getKey())
                    ? "entry_marker_marked" : "entry_marker", -8947849));
    }

    private void addUtterance(LinearLayout root, ConversationHistoryStore.Entry entry, boolean russian) {
        addUtterance(root, entry, russian, false);
    }

    private void addUtterance(LinearLayout root, ConversationHistoryStore.Entry entry,
            boolean russian, boolean sourcePrimary) {
        boolean chinese = "zh".equals(entry.sourceLanguage);
        String sessionId = rawSession(entry);
        LinearLayout box = column();
        box.setPadding(dp(7), dp(2), dp(7), dp(4));
        // Every utterance is registered here, with or without media buttons, so a marked state can
        // still tint its background.
        mediaRows.put(entry.id, box);
        box.setBackground(round(media != null && media.marked(entry.id)
                ? -657931 : -1, 0, 9));
        root.addView(box, spacing(-1, 0, 10, 0));
        String time = new SimpleDateFormat("HH:mm", russian
                ? new Locale("ru") : Locale.SIMPLIFIED_CHINESE).format(new Date(entry.at));
        LinearLayout top = actions();
        top.setGravity(Gravity.CENTER_VERTICAL);
        // Without a participant name the header shows only the time.
        String label = entry.participant.isEmpty() ? time : entry.participant + " · " + time;
        TextView who = text(label, 11, -10329502, false);
        who.setMaxLines(1);
        who.setEllipsize(TextUtils.TruncateAt.END);
        who.setMaxWidth(dp(125));
        top.addView(who, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        top.addView(deleteButton(ui("删除这条翻译", "Удалить реплику"), () ->
                confirmEntryDeletion(entry)), new LinearLayout.LayoutParams(dp(28), dp(28)));
        // Source-primary rows and cloud: sessions get no audio, photo or marker buttons. Their ids
        // never enter photoButtons or markerButtons, so media updates for them only recolor the
        // row background.
        if (media != null && !sourcePrimary && !entry.sessionId.startsWith("cloud:")) {
            top.addView(mediaIcon("volume", ui("播放这句附近的原声", "Послушать эту реплику"),
                    () -> openMedia(sessionId, entry.id, entry.at)),
                    new LinearLayout.LayoutParams(dp(34), dp(34)));
            ImageButton photo = mediaIcon("entry_camera", ui("查看照片", "Посмотреть фото"),
                    () -> openMedia(sessionId, entry.id, entry.at));
            photoButtons.put(entry.id, photo);
            photoIcon(photo, entry.id);
            top.addView(photo, new LinearLayout.LayoutParams(dp(34), dp(34)));
            // The tap toggles the current marked state. Success and failure both redraw every row
            // from media.marked, so a failed save returns the icon to the stored state after the
            // notice.
            ImageButton marker = mediaIcon("entry_marker", ui("标记这句", "Отметить реплику"), () ->
                    media.mark(sessionId, entry.id, !media.marked(entry.id),
                            new TranslationMediaClient.Reply() {
                                @Override public void failed(int code) {
                                    notice(ui("标记暂未保存，请重试", "Не удалось сохранить отметку"));
                                    refreshMediaRows();
                                }

                                @Override public void ready(JSONObject body) {
                                    refreshMediaRows();
                                }
                            }));
            markerButtons.put(entry.id, marker);
            // New rows start with the plain marker icon and switch only when the entry is already
            // marked.
            if (media.marked(entry.id))
                marker.setImageDrawable(UiIcons.drawable("entry_marker_marked",
                        -8947849));
            top.addView(marker, new LinearLayout.LayoutParams(dp(34), dp(34)));
        }
        top.addView(mediaIcon("entry_copy", ui("复制这条翻译", "Скопировать перевод"), () ->
                        copyEntryText(entry.translation.isEmpty() ? entry.original : entry.translation)),
                new LinearLayout.LayoutParams(dp(34), dp(34)));
        box.addView(top);
        TextView source = selectable(entry.original, 14, -10329502);
        // Source-primary rows use the entry's own language tag; other rows assume zh or ru.
        source.setTextLocale(sourcePrimary ? Locale.forLanguageTag(entry.sourceLanguage)
                : (chinese ? Locale.SIMPLIFIED_CHINESE : new Locale("ru")));
        box.addView(source);
        boolean missing = entry.translation.isEmpty();
        // A missing translation shows a placeholder in the secondary grey instead of an empty
        // line.
        String shown = missing ? tr(russian, "暂无译文，原文已保存",
                "Оригинал сохранён. Перевода пока нет.") : entry.translation;
        TextView translation = selectable(shown, 16, missing
                ? -10329502 : -15263977);
        translation.setPadding(0, dp(5), 0, dp(7));
        // The translation locale is the opposite one. For source-primary rows it is detected from
        // the shown text, with zh as the default.
        translation.setTextLocale(sourcePrimary
                ? ("zh".equals(CaptionTranslator.detectLanguage(shown, "zh"))
                        ? Locale.SIMPLIFIED_CHINESE : new Locale("ru"))
                : (chinese ? new Locale("ru") : Locale.SIMPLIFIED_CHINESE));
        box.addView(translation);
        rule(root, 8);
    }

    private void section(String title) {
        content.addView(text(title, 17, -15263977, true), spacing(-1, 0, 23, 8));
    }

    private void copyEntryText(String value) {
        // Empty text or a missing clipboard service does nothing and shows no notice.
        if (value == null || value.isEmpty()) return;
        ClipboardManager clipboard = (ClipboardManager)
                host.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) return;
        clipboard.setPrimaryClip(ClipData.newPlainText(ui("翻译", "Перевод"), value));
        notice(ui("已复制", "Скопировано"));
    }

    private void rule(LinearLayout parent, int top) {
        View view = new View(host);
        view.setBackgroundColor(-1513240);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                -1, Math.max(1, dp(1f / 2f)));
        params.topMargin = dp(top);
        parent.addView(view, params);
    }

    private LinearLayout column() {
        LinearLayout value = new LinearLayout(host);
        value.setOrientation(LinearLayout.VERTICAL);
        return value;
    }

    private LinearLayout actions() {
        LinearLayout value = new LinearLayout(host);
        value.setGravity(Gravity.START);
        return value;
    }

    private void addAction(LinearLayout row, Button button) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        // The start margin goes only between buttons, never before the first.
        if (row.getChildCount() > 0) params.setMarginStart(dp(7));
        row.addView(button, params);
    }

    private LinearLayout.LayoutParams spacing(int width, int height, int top, int bottom) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                width, height == 0 ? -2 : height);
        params.topMargin = dp(top);
        params.bottomMargin = dp(bottom);
        return params;
    }

    private LinearLayout readingPage() {
        LinearLayout value = column();
        value.setPadding(dp(20), dp(12), dp(20), dp(18));
        return value;
    }

    private void applyPagePadding(LinearLayout view, int left, int top, int right, int bottom, int width) {
        // Centers a content column at most 620dp wide, with at least 18dp on each side. Example at
        // density 1: width 1000, left and right 0 gives (1000 - 620) / 2 = 190 per side.
        int side = Math.max(dp(18), (width - left - right - dp(620)) / 2);
        view.setPadding(side + left, dp(5) + top, side + right, dp(5) + bottom);
    }

    private ScrollView readingScroll(LinearLayout parent, LinearLayout page) {
        ScrollView scroll = new ScrollView(host);
        scroll.setFillViewport(false);
        scroll.setVerticalScrollBarEnabled(false);
        page.setPadding(0, dp(5), 0, dp(22));
        scroll.addView(page, new FrameLayout.LayoutParams(-1, -2));
        // A zero height with weight 1 lets the scroll take whatever vertical space the parent has
        // left.
        parent.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        return scroll;
    }

    private void styleReadingWindow(Dialog dialog, View root) {
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(-1));
            window.setLayout(-1, -1);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(-1);
            window.setNavigationBarColor(-1);
            int flags = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            // The light navigation bar flag is added only on API 26 and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            window.getDecorView().setSystemUiVisibility(flags);
        }
        root.requestApplyInsets();
    }

    /**
     * The view is captured now and scrolled after the next layout pass. The scroll is skipped if
     * page(token) reports that another page has replaced this one.
     */
    private void restoreScroll(long token, int scroll) {
        ScrollView target = readingScroll;
        target.post(() -> {
            if (page(token)) target.scrollTo(0, scroll);
        });
    }

    private TextView selectable(String value, int sp, int color) {
        TextView view = text(value, sp, color, false);
        view.setTextIsSelectable(true);
        view.setPadding(0, dp(2), 0, dp(4));
        return view;
    }

    private TextView text(String value, int sp, int color, boolean strong) {
        TextView view = new TextView(host);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setTypeface(strong ? PreviewDialogStyle.medium() : PreviewDialogStyle.regular());
        view.setIncludeFontPadding(false);
        view.setLineSpacing(dp(3), 1.0f);
        // Fallback line spacing exists only from API 28; older versions keep the default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) view.setFallbackLineSpacing(true);
        return view;
    }

    private Button navButton(String symbol, String label, Runnable action) {
        Button button = actionButton(symbol, false, action);
        button.setContentDescription(label);
        button.setTextSize(25f);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setPadding(0, 0, 0, 0);
        button.setBackground(touch(-657931, 0, 24));
        return button;
    }

    private Button languageButton(String label, boolean active, Runnable action) {
        Button button = button(label, action);
        button.setSelected(active);
        // The active language is disabled, so tapping it again does nothing.
        button.setEnabled(!active);
        button.setTextColor(active ? -15263977 : -10329502);
        button.setTypeface(active ? PreviewDialogStyle.medium() : PreviewDialogStyle.regular());
        button.setBackground(touch(active ? -1 : -657931,
                active ? -1513240 : 0, 10));
        return button;
    }

    private Button button(String label, Runnable action) {
        return actionButton(label, false, action);
    }

    private Button actionButton(String label, boolean primary, Runnable action) {
        Button button = PreviewDialogStyle.action(host, label, primary);
        button.setTextSize(14f);
        button.setElevation(0f);
        button.setStateListAnimator(null);
        button.setOnClickListener(view -> {
            // Clicks arriving after close are ignored, so actions never touch torn-down state.
            if (!closed) action.run();
        });
        return button;
    }

    private GradientDrawable round(int color, int stroke, int radius) {
        GradientDrawable value = PreviewDialogStyle.round(host, color, radius);
        if (stroke != 0) value.setStroke(Math.max(1, dp(1f / 2f)), stroke);
        return value;
    }

    private RippleDrawable touch(int color, int stroke, int radius) {
        // The ripple uses black at alpha 0x14, about 8% opacity, over the rounded background.
        return new RippleDrawable(ColorStateList.valueOf(0x14000000),
                round(color, stroke, radius), null);
    }
}
