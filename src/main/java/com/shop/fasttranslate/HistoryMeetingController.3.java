package com.shop.fasttranslate;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

public final class HistoryMeetingController implements AutoCloseable {
    private final Activity host;
    private final ConversationHistoryStore store;
    private final ConversationResearchPanel research;
    private final Listener listener;
    private final LinkedHashMap<String, ConversationHistoryStore.SessionSummary> listRows = new LinkedHashMap<>();
    private final LinkedHashMap<String, TextView> titleViews = new LinkedHashMap<>();
    private boolean closed;
    /**
     * Any default locale other than Russian uses the Chinese strings.
     */
    private String uiLanguage = "ru".equals(Locale.getDefault().getLanguage()) ? "ru" : "zh";
    private String generatingId = "";
    private boolean preparingSummary;
    private Dialog dialog;
    private ScrollView readingScroll;
    private Dialog photoHistoryDialog;
    private Dialog evidenceDialog;
    private Dialog deletionDialog;
    private LinearLayout content;
    private TextView heading;
    private Button back;
    private Button closeButton;
    private String visibleId = "";
    private Button visibleSummaryButton;
    private boolean foreground = true;
    private String visibleMeetingId = "";
    private TranslationMediaPanel mediaPanel;
    private int visibleOffset;
    private long pageGeneration;
    /**
     * -1 means the total is not known yet. It is reset to -1 on every dismiss.
     */
    private int historyTotalCount = -1;
    private String renderedListState = "";
    private boolean listScopesReady;
    private boolean listRefreshQueued;
    private boolean conversationHistorySyncing;
    private boolean conversationHistoryWaiting;
    private boolean conversationCloudRestored;
    private boolean photoHistorySyncing;
    private boolean photoHistoryWaiting;
    private boolean openingSyncPending;
    private int historyOffset;
    private int historyScroll;
    private Dialog archiveDialog;

    void setPhotoHistorySyncState(boolean syncing, boolean waiting) {
        if (closed) return;
        // The list is redrawn only when a flag actually changes and the list, not a detail, is on
        // screen.
        boolean changed = photoHistorySyncing != syncing
                || photoHistoryWaiting != waiting;
        photoHistorySyncing = syncing;
        photoHistoryWaiting = waiting;
        if (changed && dialog != null && dialog.isShowing()
                && visibleId.isEmpty()) {
            queueListRefresh();
        }
    }

    void onRemotePhotosChanged() {
        if (closed || dialog == null || !dialog.isShowing()) return;
        if (visibleId.isEmpty()) queueListRefresh();
        else if (visibleId.startsWith("photo:")) {
            if (photoHistoryDialog != null) photoHistoryDialog.dismiss();
            showDetail(visibleId, visibleOffset,
                    readingScroll == null ? 0 : readingScroll.getScrollY());
        }
    }

    void setConversationHistorySyncState(boolean syncing,
                                         boolean waiting) {
        if (closed) return;
        boolean changed = conversationHistorySyncing != syncing
                || conversationHistoryWaiting != waiting;
        conversationHistorySyncing = syncing;
        conversationHistoryWaiting = waiting;
        if (changed && dialog != null && dialog.isShowing()
                && visibleId.isEmpty()) {
            queueListRefresh();
        }
    }

    void onConversationHistoryRestored() {
        // Only the first restore notification triggers a refresh. Later ones are ignored.
        if (closed || conversationCloudRestored) return;
        conversationCloudRestored = true;
        if (dialog != null && dialog.isShowing() && visibleId.isEmpty()) {
            queueListRefresh();
        }
    }

    void onRemoteConversationsChanged() {
        if (closed || dialog == null || !dialog.isShowing()) return;
        if (visibleId.isEmpty()) queueListRefresh();
        else if (visibleId.startsWith("session:")
                || visibleId.startsWith("cloud:")) {
            showDetail(visibleId, visibleOffset,
                    readingScroll == null ? 0 : readingScroll.getScrollY());
        }
    }

    /**
     * A visibility change tears down the media panel and every secondary dialog, then returns an
     * open history dialog to its first page.
     */
    void onRemoteVisibilityChanged() {
        if (closed) return;
        if (mediaPanel != null) {
            mediaPanel.close();
            mediaPanel = null;
        }
        if (photoHistoryDialog != null) photoHistoryDialog.dismiss();
        if (evidenceDialog != null) evidenceDialog.dismiss();
        if (archiveDialog != null) archiveDialog.dismiss();
        if (deletionDialog != null) deletionDialog.dismiss();
        // The list restarts at offset 0 because rows on the previous page may no longer be
        // visible.
        if (dialog != null && dialog.isShowing()) showList(0);
    }

    private void summarizeHistory(ConversationHistoryStore.SessionSummary s) {
        // Only one summary preparation runs at a time. Repeated taps while it is pending are
        // ignored.
        if (closed || preparingSummary) return;
        preparingSummary = true;
        refreshVisible();
        store.prepareHistorySummary(s.id, uiLanguage,
                new ConversationHistoryStore.Callback<ConversationHistoryStore.Meeting>() {
            public void onResult(ConversationHistoryStore.Meeting m) {
                // The flag is cleared before the closed check, so it never stays set after a
                // reply.
                preparingSummary = false;
                if (closed || m == null) return;
                refreshVisible();
                // A meeting stored in another language is switched to the current UI language
                // rather than regenerated.
                if (!uiLanguage.equals(m.language)) {
                    selectSummaryLanguage(m, uiLanguage); return;
                }
                // Generate only when the summary is missing or incomplete and not already in progress.
                if (!m.id.equals(generatingId)
                        && (!"ready".equals(m.status)
                        || m.summaryJson.isEmpty()
                        || SummaryCompletionStatus.incompleteState(
                        SummaryCompletionStatus.state(m.summaryJson)))) {
                    generate(m.id);
                }
            }

            public void onError(String e) {
                preparingSummary = false;
                if (closed) return;
                refreshVisible();
                notice(storageError(e));
            }
        });
    }

    private void openMeeting(String id) {
        // Nothing opens once the controller is closed, the app is in the background, or the host
        // activity is finishing.
        if (closed || !foreground || host.isFinishing()) return;
        ensureDialog();
        showDetail("meeting:" + id, 0);
    }

    private void ensureDialog() {
        // The dialog is built once and reused. The dismiss listener nulls it so the next call
        // builds a fresh one.
        if (dialog != null) return;
        LinearLayout page = readingPage();
        dialog = PreviewDialogStyle.createTall(host, page);
        LinearLayout header = new LinearLayout(host);
        header.setGravity(Gravity.CENTER_VERTICAL);
        // Back returns to the list page and scroll position saved when the detail was opened.
        back = PreviewDialogStyle.backButton(host,
                () -> showList(historyOffset, historyScroll));
        back.setContentDescription(ui("返回", "Назад"));
        header.addView(back, new LinearLayout.LayoutParams(
                dp(44.0F), dp(44.0F)));
        heading = text(ui("历史记录", "История"), 21, Color.rgb(23, 23, 23), true);
        heading.setSingleLine(true);
        heading.setEllipsize(TextUtils.TruncateAt.END);
        header.addView(heading, new LinearLayout.LayoutParams(0, -2, 1));
        // All cleanup happens in the dismiss listener, so dismissing from anywhere resets the same
        // state.
        closeButton = PreviewDialogStyle.closeButton(host, () -> dialog.dismiss());
        closeButton.setContentDescription(ui("关闭", "Закрыть"));
        header.addView(closeButton, new LinearLayout.LayoutParams(
                dp(44.0F), dp(44.0F)));
        page.addView(header, new LinearLayout.LayoutParams(
                -1, dp(52.0F)));
        content = column();
        readingScroll = readingScroll(page, content);
        dialog.setOnDismissListener(d -> {
            research.detach();
            titleViews.clear();
            clearTitleQueue();
            if (evidenceDialog != null) evidenceDialog.dismiss();
            if (archiveDialog != null) archiveDialog.dismiss();
            // The view references are dropped so later callbacks and showList see no dialog and do
            // nothing.
            dialog = null;
            content = null;
            readingScroll = null;
            heading = null;
            back = null;
            closeButton = null;
            clearMediaRows();
            clearListMetadata();
            visibleSummaryButton = null;
            visibleId = "";
            historyOffset = 0;
            historyScroll = 0;
            historyTotalCount = -1;
            renderedListState = "";
            listRefreshQueued = false;
            openingSyncPending = false;
            // Bumping the generation here makes every pending list or detail reply for the closed
            // dialog fail page(token).
            pageGeneration++;
            // The listener is not notified when the dismiss comes from closing the controller.
            if (!closed) listener.onDialogClosed();
        });
        PreviewDialogStyle.showTall(dialog);
        PreviewDialogStyle.tallBody(dialog, page);
    }

    // True while the dialog is open and the given page load is still the current one.
    private boolean page(long token) {
        return !closed && dialog != null && dialog.isShowing()
                && token == pageGeneration;
    }

    private void showList(int offset) { showList(offset, 0); }

    private void showList(final int offset, final int restoreY) {
        // The list is shown only inside an existing dialog. Callers must run ensureDialog first.
        if (dialog == null) return;
        // The same list page is already shown, so its rows can be kept while reloading.
        final boolean scrollOnly = visibleId.isEmpty() && visibleOffset == offset
                && !listRows.isEmpty();
        research.detach();
        visibleSummaryButton = null;
        visibleMeetingId = "";
        visibleId = "";
        visibleOffset = offset;
        setHistoryHeading();
        back.setVisibility(View.GONE);
        heading.setPadding(0, 0, dp(8), 0);
        closeButton.setContentDescription(ui("关闭", "Закрыть"));
        // Each load takes a new token. Replies for older loads, or loads made before a dismiss,
        // fail page(token) and are dropped.
        final long token = ++pageGeneration;
        if (!scrollOnly) {
            titleViews.clear();
            clearMediaRows();
            clearListMetadata();
            content.removeAllViews();
            content.addView(text(ui("正在读取…", "Загрузка…"),
                    14, Color.rgb(98, 98, 98), false));
        }
        // The page size of 60 must match the last-page arithmetic below.
        store.listHistoryPage(offset, 60,
                new ConversationHistoryStore.Callback<
                        ConversationHistoryStore.HistoryPage>() {
            public void onResult(ConversationHistoryStore.HistoryPage result) {
                if (!page(token)) return;
                final List<ConversationHistoryStore.SessionSummary> rows = result.rows;
                historyTotalCount = result.totalCount;
                setHistoryHeading();
                if (offset > 0 && rows.isEmpty()
                        && result.totalCount > 0) {
                    // Jumps to the start of the last page when this offset has run past the end of
                    // the list. For example, 125 rows give (124 / 60) * 60 = 120.
                    int last = ((result.totalCount - 1) / 60)
                            * 60;
                    showList(last);
                    return;
                }
                String state = listState(offset);
                // The rendered rows are reused only when the header state and row ids match what
                // is already drawn. Anything else falls through to a full re-render.
                if (scrollOnly && listScopesReady
                        && state.equals(renderedListState)
                        && sameListRows(rows)) {
                    loadListScopes(rows);
                    restoreScroll(token, restoreY);
                    startOpeningSync();
                    return;
                }
                titleViews.clear();
                clearMediaRows();
                clearListMetadata();
                content.removeAllViews();
                renderedListState = state;
                if (conversationHistorySyncing || conversationHistoryWaiting) {
                    content.addView(text(conversationHistorySyncing
                                    ? ui("正在恢复对话历史…",
                                    "Восстанавливаем историю разговоров…")
                                    : ui("对话历史等待同步，联网后会继续。",
                                    "История разговоров ожидает подключения к сети."),
                            12, Color.rgb(98, 98, 98), false), spacing(-1, 0, 6, 8));
                }
                if (photoHistorySyncing || photoHistoryWaiting) {
                    content.addView(text(photoHistorySyncing
                                    ? ui("正在同步照片历史…",
                                    "Синхронизация истории фото…")
                                    : ui("照片历史等待同步，联网后会继续。",
                                    "История фото ожидает подключения к сети."),
                            12, Color.rgb(98, 98, 98), false), spacing(-1, 0, 6, 8));
                }
                if (rows.isEmpty()) {
                    LinearLayout empty = column();
                    empty.setGravity(Gravity.CENTER);
                    TextView title = text(conversationHistorySyncing
                                    ? ui("正在恢复对话历史",
                                    "Восстанавливаем разговоры")
                                    : photoHistorySyncing
                                    ? ui("正在恢复照片与译文",
                                    "Восстанавливаем фото и переводы")
                                    : ui("还没有历史记录",
                                    "История пока пуста"),
                            18, Color.rgb(23, 23, 23), true);
                    title.setGravity(Gravity.CENTER);
                    TextView note = text(conversationHistorySyncing || conversationHistoryWaiting
                                    ? ui("登录同一账号后，会自动恢复已同步的对话、原声和照片。",
                                    "После входа в тот же аккаунт восстановятся сохранённые разговоры, аудио и фото.")
                                    : photoHistorySyncing || photoHistoryWaiting
                                    ? ui("登录同一账号后，会自动恢复已同步的照片历史。",
                                    "История фото восстановится после входа в тот же аккаунт.")
                                    : ui("照片与翻译会自动保存在这里。",
                                    "Фото и переводы будут сохраняться здесь."),
                            14, Color.rgb(98, 98, 98), false);
                    note.setGravity(Gravity.CENTER);
                    empty.addView(title, spacing(-2, 0, 0, 8));
                    empty.addView(note);
                    content.addView(empty, spacing(-1, 0, 56, 40));
                }
                appendHistoryPage(result, offset, restoreY, token, 0);
            }

            public void onError(String e) {
                if (!page(token)) return;
                titleViews.clear();
                clearListMetadata();
                // Clearing the rendered state keeps the next load of this page from taking the
                // reuse path over the error view.
                renderedListState = "";
                showPageError(token, e, () -> showList(offset));
                startOpeningSync();
            }
        });
    }

}
