/*
 * Builds a two-language tutorial browser inside a tall dialog. It has three levels: a directory of
 * chapters, a chapter's topic list, and a single topic page with previous/next paging that crosses
 * chapter boundaries. The chapter and topic fields record the current level, with -1 meaning not
 * open. Every show method rebuilds the scrolling content column from scratch through reset and
 * add. Back climbs one level and closes the dialog from the directory. Once dismissed the dialog
 * stays disposed; quick-start buttons dismiss it with transitioning set, so the listener hears
 * quickStart instead of closed.
 */
package com.shop.fasttranslate;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

final class TutorialLibraryDialog {
    /**
     * Each dismissal reports either quickStart or closed, never both, depending on whether
     * transitioning was set before the dismiss.
     */
    interface Listener {
        void quickStart(TutorialLibraryDialog dialog);
        /**
         * Listeners that ignore the start screen get the plain quickStart, so the gesture-demo
         * buttons still launch the guide.
         */
        default void quickStart(TutorialLibraryDialog dialog, String startScreenId) { quickStart(dialog); }
        void closed(TutorialLibraryDialog dialog);
    }

    private final Activity host;
    private final Dialog dialog;
    private final Listener listener;
    /**
     * Fixed once from the locale: exactly "ru" selects the Russian strings, and any other value,
     * including null, selects the Chinese ones.
     */
    private final boolean russian;
    private final List<TutorialCatalog.Chapter> chapters;
    private final LinearLayout root;
    private final LinearLayout content;
    private final ScrollView scroll;
    private final TextView title;
    private final Button back;
    /**
     * Index of the open chapter and topic, or -1 when that level is not open; handleBack and move
     * read these to decide where to go.
     */
    private int chapter = -1;
    private int topic = -1;
    /**
     * Set by the dismiss listener and never cleared, so every public and navigation method becomes
     * a no-op after the dialog closes.
     */
    private boolean disposed;
    /**
     * Set just before a dismiss that hands off to quickStart, which stops the dismiss listener
     * from also reporting closed.
     */
    private boolean transitioning;

    TutorialLibraryDialog(Activity host, String locale, Listener listener) {
        this(host, locale, TutorialCatalog.CHAPTERS, listener);
    }

    /**
     * Assembles a fixed header (back, title, close) above a scroll view whose content column each
     * show method replaces, then opens on the directory; nothing is on screen until show() is
     * called.
     */
    TutorialLibraryDialog(Activity host, String locale, List<TutorialCatalog.Chapter> chapters, Listener listener) {
        this.host = host;
        this.russian = "ru".equals(locale);
        this.chapters = chapters;
        this.listener = listener;
        root = column();
        root.setTag("tutorial-library");
        root.setPadding(dp(16), dp(12), dp(16), dp(14));
        LinearLayout header = new LinearLayout(host);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setBaselineAligned(false);
        back = PreviewDialogStyle.backButton(host, this::handleBack);
        back.setTag("tutorial-back");
        back.setContentDescription(localize("返回上一层教程", "Назад в обучении"));
        header.addView(back, new LinearLayout.LayoutParams(dp(44), dp(44)));
        title = text(localize("新手教学", "Обучение"), 20, true);
        title.setTag("tutorial-title");
        title.setMaxLines(2);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        titleParams.setMarginStart(dp(6));
        titleParams.setMarginEnd(dp(6));
        header.addView(title, titleParams);
        Button close = PreviewDialogStyle.closeButton(host, this::close);
        close.setTag("tutorial-close");
        close.setContentDescription(localize("关闭教程", "Закрыть обучение"));
        header.addView(close, new LinearLayout.LayoutParams(dp(44), dp(44)));
        root.addView(header, new LinearLayout.LayoutParams(-1, -2));
        scroll = new ScrollView(host);
        scroll.setTag("tutorial-scroll");
        scroll.setFillViewport(false);
        scroll.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        content = column();
        content.setPadding(0, dp(8), 0, dp(16));
        scroll.addView(content, new FrameLayout.LayoutParams(-1, -2));
        // Zero height with weight 1 lets the scroll view take whatever height the header leaves,
        // so long pages scroll under a fixed header.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));
        dialog = PreviewDialogStyle.createTall(host, root);
        // Consumes both the down and up events of Back but acts only on ACTION_UP, so one press
        // moves up exactly one level instead of two.
        dialog.setOnKeyListener((d, key, event) -> {
            if (key != KeyEvent.KEYCODE_BACK) return false;
            if (event.getAction() == KeyEvent.ACTION_UP) handleBack();
            return true;
        });
        dialog.setOnDismissListener(d -> {
            disposed = true;
            // Quick-start paths dismiss this same dialog and report through quickStart, which is
            // why the flag is checked here.
            if (!transitioning && listener != null) listener.closed(this);
        });
        showDirectory();
    }

    /**
     * Does nothing once disposed, or when the host activity is finishing or destroyed.
     */
    void show() {
        if (disposed || host.isFinishing() || host.isDestroyed()) return;
        PreviewDialogStyle.showTall(dialog);
        PreviewDialogStyle.tallBody(dialog, root);
    }

    void close() {
        if (disposed) return;
        dialog.dismiss();
    }

    /**
     * Re-measures the root and reapplies window insets, then lets PreviewDialogStyle resize the
     * body; skipped while the dialog is not on screen.
     */
    void refreshLayout() {
        if (disposed || !dialog.isShowing()) return;
        root.requestLayout();
        root.requestApplyInsets();
        PreviewDialogStyle.tallBody(dialog, root);
    }

    /**
     * Returns true whenever the dialog is live, because every level has somewhere to go: a topic
     * page goes to its chapter, a chapter to the directory, and the directory closes the dialog.
     */
    boolean handleBack() {
        if (disposed) return false;
        if (topic >= 0) showChapter(chapter);
        else if (chapter >= 0) showDirectory();
        else close();
        return true;
    }

    /**
     * Also the target of the home button, so it clears both indices first; handleBack then treats
     * the directory as the top level.
     */
    private void showDirectory() {
        if (disposed) return;
        chapter = topic = -1;
        reset(localize("新手教学", "Обучение"));
        // Hidden after reset, because reset always makes the back button visible for the deeper
        // pages.
        back.setVisibility(View.GONE);
        add(text(localize("先快速认识主屏，也可按章节查找每个按钮。",
                "Начните с быстрого обзора или выберите нужную главу."), 14, false), 2);
        Button quick = button(localize(
                "快速上手 · 主屏引导", "Быстрый обзор главного экрана"), true);
        quick.setTag("tutorial-quick");
        // Sets transitioning first so the dismiss listener stays silent, then dismisses before
        // notifying so the listener starts its guide with this dialog already gone.
        quick.setOnClickListener(v -> {
            if (disposed) return;
            transitioning = true;
            dialog.dismiss();
            if (listener != null) listener.quickStart(this);
        });
        add(quick, 12);
        add(text(localize("完整教程", "Все главы"), 17, true), 18);
        for (int index = 0; index < chapters.size(); index++) {
            TutorialCatalog.Chapter item = chapters.get(index);
            LinearLayout row = new LinearLayout(host) {
                @Override public void onInitializeAccessibilityNodeInfo(
                        AccessibilityNodeInfo info) {
                    super.onInitializeAccessibilityNodeInfo(info);
                    // The split title/count views are decorative here; expose one button.
                    info.setClassName(Button.class.getName());
                }
            };
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setBaselineAligned(false);
            row.setPadding(dp(14), dp(13), dp(14), dp(13));
            row.setMinimumHeight(dp(54));
            GradientDrawable background = PreviewDialogStyle.round(host, Color.WHITE, 14);
            background.setStroke(dp(1), 0xffe8e8e8);
            // The second rounded shape is the ripple mask, which clips the touch ripple to the
            // 14-radius corners rather than the row's rectangle.
            row.setBackground(new RippleDrawable(ColorStateList.valueOf(0x15000000),
                    background, PreviewDialogStyle.round(host, Color.WHITE, 14)));
            TextView chapterTitle = text((index + 1) + " · " + item.title(russian), 14, true);
            chapterTitle.setTag("tutorial-chapter-title-" + item.id);
            chapterTitle.setSingleLine(true);
            chapterTitle.setEllipsize(TextUtils.TruncateAt.END);
            chapterTitle.setImportantForAccessibility(
                    View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            row.addView(chapterTitle, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            String count = topicCount(item.topics.size());
            TextView topicCount = text(count, 12, false);
            topicCount.setTag("tutorial-chapter-count-" + item.id);
            topicCount.setSingleLine(true);
            topicCount.setGravity(Gravity.CENTER);
            topicCount.setPadding(dp(9), dp(5), dp(9), dp(5));
            topicCount.setBackground(PreviewDialogStyle.round(host, 0xfff5f5f5, 10));
            topicCount.setImportantForAccessibility(
                    View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            LinearLayout.LayoutParams countParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            countParams.setMarginStart(dp(10));
            row.addView(topicCount, countParams);
            row.setFocusable(true);
            // Both children are hidden from accessibility, so this single description carries the
            // number, title and topic count that a screen reader announces for the row.
            row.setContentDescription(
                    (index + 1) + " · " + item.title(russian) + "，" + count);
            row.setTag("tutorial-chapter-" + item.id);
            final int selected = index;
            row.setOnClickListener(v -> showChapter(selected));
            add(row, 9);
        }
        add(text(localize(
                "阅读教程不会发起充值、发布、翻译或搜索。",
                "Чтение обучения не запускает оплату, публикацию, перевод или поиск."), 12, false), 14);
        top();
    }

    /**
     * Out-of-range indices leave the current page untouched; a valid index resets topic to -1, so
     * Back from here returns to the directory.
     */
    private void showChapter(int index) {
        if (disposed || index < 0 || index >= chapters.size()) return;
        chapter = index;
        topic = -1;
        TutorialCatalog.Chapter item = chapters.get(index);
        reset(item.title(russian));
        addHome();
        add(text(localize("选择想了解的操作", "Выберите действие"), 14, false), 12);
        for (int itemIndex = 0; itemIndex < item.topics.size(); itemIndex++) {
            TutorialCatalog.Topic child = item.topics.get(itemIndex);
            Button row = button((itemIndex + 1) + " · " + child.title(russian), false);
            row.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            row.setTag("tutorial-topic-" + child.id);
            final int selected = itemIndex;
            // Captures the chapter index too, so a topic row always opens within the chapter it
            // was built for.
            row.setOnClickListener(v -> showTopic(index, selected));
            add(row, 9);
        }
        top();
    }

    /**
     * Validates both indices before changing any state, which lets move pass indices that run off
     * either end without effect.
     */
    private void showTopic(int chapterIndex, int topicIndex) {
        if (disposed || chapterIndex < 0 || chapterIndex >= chapters.size()) return;
        TutorialCatalog.Chapter parent = chapters.get(chapterIndex);
        if (topicIndex < 0 || topicIndex >= parent.topics.size()) return;
        chapter = chapterIndex;
        topic = topicIndex;
        TutorialCatalog.Topic item = parent.topics.get(topicIndex);
        reset(parent.title(russian));
        addHome();
        // Shows the position in both levels. For example, chapter index 1 and topic index 0 of 4,
        // in a three-chapter catalog, gives "2 / 3 · 1 / 4"; the topic counter restarts in each
        // chapter.
        TextView index = text((chapter + 1) + " / " + chapters.size() + " · "
                + (topic + 1) + " / " + parent.topics.size(), 12, false);
        index.setTag("tutorial-index");
        add(index, 15);
        TextView topicTitle = text(item.title(russian), 21, true);
        topicTitle.setTag("tutorial-topic-title");
        add(topicTitle, 7);
        TextView body = text(item.body(russian), 16, false);
        body.setTag("tutorial-body");
        body.setTextIsSelectable(true);
        body.setLineSpacing(dp(4), 1f);
        add(body, 12);
        // Only these two topic ids get a demo button, and each maps to the screen id the guided
        // tour should open on.
        if ("screen-2".equals(item.id) || "screen-3".equals(item.id)) {
            String startId = "screen-2".equals(item.id) ? "facing-swap" : "facing-divider";
            Button demo = button(localize("播放操作演示", "Показать действие"), true);
            demo.setTag("tutorial-gesture-demo-" + item.id);
            demo.setOnClickListener(v -> {
                if (disposed) return;
                transitioning = true;
                dialog.dismiss();
                if (listener != null) listener.quickStart(this, startId);
            });
            add(demo, 14);
        }
        LinearLayout navigation = new LinearLayout(host);
        navigation.setBaselineAligned(false);
        Button previous = button(localize("上一项", "Назад"), false);
        previous.setTag("tutorial-prev");
        // Disabled only on the first topic of the first chapter; everywhere else move(-1) has an
        // earlier topic to reach.
        previous.setEnabled(chapter > 0 || topic > 0);
        previous.setOnClickListener(v -> move(-1));
        navigation.addView(previous, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        Button next = button(localize("下一项", "Далее"), true);
        next.setTag("tutorial-next");
        // Disabled only on the last topic of the last chapter, the one place where move(1) would
        // run past the catalog.
        next.setEnabled(chapter + 1 < chapters.size() || topic + 1 < parent.topics.size());
        next.setOnClickListener(v -> move(1));
        LinearLayout.LayoutParams nextParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        nextParams.setMarginStart(dp(8));
        navigation.addView(next, nextParams);
        add(navigation, 22);
        top();
    }

    /**
     * Steps one topic and rolls into the neighbouring chapter at an edge. From chapter 2 topic 0,
     * delta -1 gives chapter 1's last topic; from the last topic of chapter 0, delta 1 gives
     * chapter 1 topic 0. At the very ends the result is out of range and showTopic ignores it.
     */
    private void move(int delta) {
        if (disposed || chapter < 0 || topic < 0) return;
        int nextTopic = topic + delta;
        int nextChapter = chapter;
        if (nextTopic < 0 && nextChapter > 0) {
            nextChapter--;
            nextTopic = chapters.get(nextChapter).topics.size() - 1;
        } else if (nextTopic >= chapters.get(nextChapter).topics.size()) {
            nextChapter++;
            nextTopic = 0;
        }
        showTopic(nextChapter, nextTopic);
    }

    /**
     * Clears the previous page and shows the back button; each show method calls this first, then
     * appends its views in display order.
     */
    private void reset(String heading) {
        content.removeAllViews();
        title.setText(heading);
        back.setVisibility(View.VISIBLE);
    }

    private void addHome() {
        Button home = button(localize("返回教程目录", "К оглавлению"), false);
        home.setTag("tutorial-home");
        home.setOnClickListener(v -> showDirectory());
        add(home, 1);
    }

    /**
     * Posted so the scroll runs after the newly added views are laid out; the disposed check skips
     * it if the dialog closed in between.
     */
    private void top() {
        scroll.post(() -> { if (!disposed) scroll.scrollTo(0, 0); });
    }

    private String localize(String zh, String ru) {
        return russian ? ru : zh;
    }

    /**
     * Chinese uses one fixed suffix. Russian picks a plural form from the last two digits: 11-14
     * take "тем", otherwise a last digit of 1 takes "тема", 2-4 take "темы", and the rest take
     * "тем". So 21 gives "тема", 12 gives "тем" and 3 gives "темы".
     */
    private String topicCount(int count) {
        if (!russian) return count + " 个主题";
        int last = count % 10, tens = count % 100;
        String word = tens >= 11 && tens <= 14 ? "тем"
                : last == 1 ? "тема" : last >= 2 && last <= 4 ? "темы" : "тем";
        return count + " " + word;
    }

    private int dp(int value) { return PreviewDialogStyle.dp(host, value); }
    private LinearLayout column() {
        LinearLayout view = new LinearLayout(host);
        view.setOrientation(LinearLayout.VERTICAL);
        return view;
    }
    /**
     * The size goes to setTextSize, so it is in scaled pixels; strong selects the darker color and
     * the medium typeface for headings.
     */
    private TextView text(String value, int size, boolean strong) {
        TextView view = new TextView(host);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(strong ? 0xff171717 : 0xff626262);
        view.setTypeface(strong ? PreviewDialogStyle.medium() : PreviewDialogStyle.regular());
        view.setIncludeFontPadding(false);
        return view;
    }
    private Button button(String value, boolean primary) {
        Button view = PreviewDialogStyle.action(host, value, primary);
        view.setSingleLine(false);
        view.setTextSize(14);
        return view;
    }
    /**
     * Every content child spans the full width and wraps its height, with top giving the gap above
     * it in dp.
     */
    private void add(View view, int top) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(top);
        content.addView(view, params);
    }
}
