/*
 * Shows a tall dialog that pages through a room's message history fetched from RoomSessionClient,
 * with Russian or Chinese interface text. show builds the views and requests the newest page with
 * cursor 0; the older button requests the page before the shown one or repeats a failed request,
 * and latest returns to cursor 0. Each load raises a generation counter that its listener
 * captures, so a reply arriving after a newer load or after dismissal is dropped. busy blocks
 * overlapping loads, and every reply rebuilds the content list from scratch.
 */
package com.shop.fasttranslate;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

final class RoomHistoryDialog {
    private final Activity host;
    private final boolean russian;
    private final RoomSessionClient client;
    private final Dialog dialog;
    private final LinearLayout body;
    private final ScrollView transcript;
    private final LinearLayout content;
    private final Button latest;
    private final Button older;
    /**
     * Raised by each load and by dismissal; a listener acts only while its captured value still
     * matches.
     */
    private int generation;
    /**
     * Cursor of the most recent request, reused when retrying after a failure.
     */
    private long requestedCursor;
    /**
     * nextBeforeSequence of the last successful page, which the older button requests next.
     */
    private long before;
    private boolean busy;
    /**
     * True from onFailure until the next successful page; switches the older button from paging
     * back to retrying.
     */
    private boolean failed;

    static Dialog show(Activity activity, RoomSessionClient client, String language) {
        RoomHistoryDialog dialog = new RoomHistoryDialog(activity, client, "ru".equals(language));
        PreviewDialogStyle.showTall(dialog.dialog);
        PreviewDialogStyle.tallBody(dialog.dialog, dialog.body);
        dialog.load(0);
        return dialog.dialog;
    }

    private RoomHistoryDialog(Activity activity, RoomSessionClient client, boolean russian) {
        host = activity;
        this.russian = russian;
        this.client = client;
        body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        int padding = PreviewDialogStyle.dp(activity, 20);
        body.setPadding(padding, PreviewDialogStyle.dp(activity, 12), padding, padding);
        dialog = PreviewDialogStyle.createTall(activity, body);

        LinearLayout header = PreviewDialogStyle.header(
            activity,
            russian ? "Сообщения комнаты" : "房间记录",
            dialog::dismiss
        );
        header.getChildAt(header.getChildCount() - 1).setContentDescription(russian ? "Закрыть" : "关闭");
        body.addView(header);
        TextView note = text(russian
            ? "Гости видят сообщения только с момента своего входа."
            : "访客只能看到自己加入后的消息。", 12, 0xFF626262);
        // The guest notice is left out on screens under 400dp tall, leaving more height for the
        // transcript.
        if (activity.getResources().getConfiguration().screenHeightDp >= 400) {
            add(body, note, 8);
        }

        LinearLayout navigation = new LinearLayout(activity);
        older = PreviewDialogStyle.action(activity, russian ? "Ранее" : "更早消息", false);
        older.setContentDescription(russian ? "Загрузить предыдущие сообщения" : "加载更早的消息");
        // failed is read at tap time, so after an error the same button repeats the failed cursor
        // instead of moving further back.
        older.setOnClickListener(ignored -> load(failed ? requestedCursor : before));
        // Zero width with weight 1 makes older and latest split the row equally when both are
        // visible.
        navigation.addView(older, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        latest = PreviewDialogStyle.action(activity, russian ? "К новым" : "最新消息", false);
        // Hidden until a page other than the newest one has been shown.
        latest.setVisibility(View.GONE);
        latest.setOnClickListener(ignored -> load(0));
        LinearLayout.LayoutParams latestWidth = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        latestWidth.leftMargin = PreviewDialogStyle.dp(activity, 8);
        navigation.addView(latest, latestWidth);
        add(body, navigation, 10);

        content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        transcript = new ScrollView(activity);
        transcript.setFillViewport(false);
        transcript.setNestedScrollingEnabled(true);
        transcript.addView(content, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        // Zero height with weight 1 lets the scroll view take the body height left under the
        // header and buttons.
        LinearLayout.LayoutParams scrollWeight = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            0,
            1
        );
        scrollWeight.topMargin = PreviewDialogStyle.dp(activity, 12);
        body.addView(transcript, scrollWeight);
        // Raising generation makes any reply still in flight ignore itself, and clearing busy lets
        // a later load start.
        dialog.setOnDismissListener(ignored -> {
            generation++;
            busy = false;
        });
    }

    private void load(long cursor) {
        // Ignores requests while one is pending or the activity is going away.
        if (busy || host.isFinishing() || host.isDestroyed()) return;
        busy = true;
        requestedCursor = cursor;
        // Both buttons stay disabled until a reply arrives, so the cursor cannot change
        // mid-request.
        older.setEnabled(false);
        latest.setEnabled(false);
        int owner = ++generation;
        content.removeAllViews();
        content.addView(text(russian ? "Загружаем сообщения…" : "正在加载房间记录…", 14, 0xFF626262));
        client.loadHistory(cursor, new RoomSessionClient.HistoryListener() {
            @Override
            public void onPage(RoomSessionClient.HistoryPage page) {
                // Stale reply: a newer load has started or the dialog is closed.
                if (owner != generation || !dialog.isShowing()) return;
                busy = false;
                failed = false;
                before = page.nextBeforeSequence;
                latest.setEnabled(true);
                content.removeAllViews();
                // Restores the label in case an earlier failure turned it into the retry text.
                older.setText(russian ? "Ранее" : "更早消息");
                older.setVisibility(page.hasMore ? View.VISIBLE : View.GONE);
                older.setEnabled(page.hasMore);
                // latest appears only when the page was requested with a positive cursor, meaning
                // an older page is on screen.
                latest.setVisibility(cursor > 0 ? View.VISIBLE : View.GONE);
                // Posted so the jump to the top runs after the new rows are laid out.
                transcript.post(() -> transcript.scrollTo(0, 0));
                if (page.utterances.isEmpty()) {
                    content.addView(text(russian ? "Сообщений пока нет." : "这里还没有对话。", 14, 0xFF626262));
                }
                // The capacity note appears only when a message limit is given; the byte limit
                // shows in whole units of 1024 × 1024 bytes by integer division, e.g. 10485760
                // gives 10 and 1500000 gives 1.
                if (page.maxMessages > 0L) {
                    String budget = page.maxJournalBytes > 0L
                        ? (russian ? " или " : "或")
                            + (page.maxJournalBytes / (1024L * 1024L))
                            + (russian ? " МБ" : "MB")
                        : "";
                    add(content, text(russian
                        ? "Тестовый лимит: " + page.maxMessages + " сообщений" + budget
                            + ". При заполнении старые записи сохраняются, новые сообщения приостанавливаются."
                        : "试用容量：最多" + page.maxMessages + "条" + budget
                            + "，先到为限。满后保留已有记录，暂停接收新消息。", 12, 0xFF626262), 8);
                }
                // Locale.ROOT fixes the pattern's digits; times still use the device's default
                // time zone.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT);
                for (RoomTranscriptStore.Utterance utterance : page.utterances) {
                    TextView name = text(
                        utterance.name + " · " + format.format(new Date(utterance.startedAt)),
                        11,
                        0xFF626262
                    );
                    add(content, name, 12);
                    String translation = russian ? utterance.translationRu : utterance.translationZh;
                    String languageCode = russian ? "ru" : "zh";
                    // With no translation into the interface language yet, an utterance spoken in
                    // that language shows its own text as the translation, e.g. a Russian
                    // utterance in the Russian interface.
                    if (
                        translation.isEmpty() &&
                            languageCode.equals(utterance.sourceLanguage)
                    ) {
                        translation = utterance.sourceText;
                    }
                    LinearLayout message = new LinearLayout(host);
                    message.setOrientation(LinearLayout.VERTICAL);
                    int padding = PreviewDialogStyle.dp(host, 12);
                    message.setPadding(padding, padding, padding, padding);
                    message.setBackground(PreviewDialogStyle.round(host, 0xFFF5F5F5, 12));
                    // The original line is added only when it differs from the shown translation,
                    // so a same-language utterance appears once.
                    if (!utterance.sourceText.isEmpty() && !utterance.sourceText.equals(translation)) {
                        message.addView(text(utterance.sourceText, 13, 0xFF626262));
                    }
                    if (!translation.isEmpty()) {
                        // The top margin is 0 when source and translation are equal, the case in
                        // which no source line sits above.
                        add(
                            message,
                            text(translation, 16, 0xFF171717),
                            utterance.sourceText.equals(translation) ? 0 : 5
                        );
                    } else {
                        add(
                            message,
                            text(russian
                                ? "Перевод ещё не готов"
                                : "译文尚未完成", 13, 0xFF626262),
                            5
                        );
                    }
                    add(content, message, 3);
                }
            }

            @Override
            public void onFailure(String error) {
                if (owner != generation || !dialog.isShowing()) return;
                busy = false;
                // Makes the next tap on older repeat requestedCursor.
                failed = true;
                // older is shown and enabled even when the newest page failed, so a retry can
                // always be requested; latest keeps its earlier visibility.
                older.setVisibility(View.VISIBLE);
                older.setEnabled(true);
                latest.setEnabled(true);
                older.setText(russian ? "Повторить загрузку" : "重新加载");
                content.removeAllViews();
                // The Russian interface shows a fixed message, the Chinese one the error string
                // from the client as given.
                content.addView(text(russian
                    ? "Не удалось загрузить сообщения. Попробуйте ещё раз."
                    : error, 14, 0xFF626262));
            }
        });
    }

    private TextView text(String value, int sp, int color) {
        TextView view = new TextView(host);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setTypeface(PreviewDialogStyle.regular());
        // Every text, message bodies included, can be selected and copied.
        view.setTextIsSelectable(true);
        view.setLineSpacing(PreviewDialogStyle.dp(host, 2), 1);
        return view;
    }

    private void add(LinearLayout parent, View child, int top) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // top is given in dp and converted to pixels for the margin.
        params.topMargin = PreviewDialogStyle.dp(host, top);
        parent.addView(child, params);
    }
}
