package com.shop.fasttranslate;

import android.app.Activity;
import android.app.Dialog;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;

public final class HistoryMeetingController implements AutoCloseable {
    private final Activity host;
    private final ConversationHistoryStore store;
    private final String sessionId;
    private final ConversationResearchPanel research;
    private final ArrayDeque<ConversationHistoryStore.SessionSummary> titleQueue =
            new ArrayDeque<>();
    private AssistantChatClient titleClient;
    private AssistantChatClient.Handle titleRequest;
    private Dialog archiveDialog;
    private MeetingSummaryClient client;
    private LinearLayout content;
    private Dialog deletionDialog;
    private Dialog dialog;
    private Dialog evidenceDialog;
    private TranslationMediaPanel mediaPanel;
    private Dialog photoHistoryDialog;
    private ScrollView readingScroll;
    private SummarySyncClient summarySync;
    private int visibleOffset;
    private String generatingId = "";
    private String visibleId = "";

    private int dp(float value) {
        return PreviewDialogStyle.dp(host, value);
    }

    private static String sceneLabel(String value, boolean ru) {
        // Matching ignores case and surrounding spaces, so " Daily Life " maps like "daily life";
        // a null value throws here.
        switch (value.trim().toLowerCase(Locale.ROOT)) {
            case "business":
                return tr(ru, "商务沟通", "Деловой разговор");
            case "friends":
                return tr(ru, "朋友聊天", "Дружеский разговор");
            case "daily":
            case "daily life":
                return tr(ru, "日常交流", "Повседневный разговор");
            case "mixed":
                return tr(ru, "综合对话", "Разные темы");
            case "general":
            case "general conversation":
                return tr(ru, "对话交流", "Разговор");
            // Unknown scenes are shown as stored, without trimming.
            default:
                return value;
        }
    }

    private static String insightLabel(String value, boolean ru) {
        if ("inference".equals(value)) {
            return tr(ru, "可能的理解", "Возможная интерпретация");
        }
        if ("suggestion".equals(value)) {
            return tr(ru, "建议", "Рекомендация");
        }
        // Any other kind, including null, is shown as an observation.
        return tr(ru, "对话观察", "Наблюдение");
    }

    private static String recordTitle(String title, boolean ru) {
        // Only the two stored default titles are translated; user titles stay unchanged.
        if (!ru) return title;
        if ("对话记录".equals(title)) return "Разговор";
        if ("AI对话记录".equals(title)) return "Запись разговора";
        return title;
    }

    private static String tr(boolean ru, String zh, String rus) {
        return ru ? rus : zh;
    }

    /**
     * A new formatter is built per call because SimpleDateFormat is not thread-safe and the
     * pattern follows the current UI language.
     */
    private String date(long time) {
        return new SimpleDateFormat(
                russianUi() ? "dd.MM.yyyy HH:mm" : "yyyy-MM-dd HH:mm",
                russianUi() ? new Locale("ru") : Locale.SIMPLIFIED_CHINESE)
                .format(new Date(time));
    }

    private static String status(String status) {
        return "recording".equals(status) ? "记录中"
                : "generating".equals(status) ? "正在生成总结"
                : "partial".equals(status) ? "章节已保存 · 待继续"
                : "degraded".equals(status) ? "原话摘录 · 核对未完成"
                : "ready".equals(status) ? "总结已完成"
                : "pending".equals(status) ? "待生成总结"
                : "可重新生成总结";
    }

    private static String status(String status, boolean ru) {
        if (!ru) return status(status);
        switch (status) {
            case "recording": return "Идёт запись";
            case "generating": return "Готовим итоги";
            case "ready": return "Итоги готовы";
            case "partial": return "Главы сохранены · можно продолжить";
            case "degraded": return "Выдержки · проверка не завершена";
            case "pending": return "Итоги ещё не подготовлены";
            // Unknown or null statuses fall back to the regenerate hint, like the Chinese version.
            default: return "Можно повторить";
        }
    }

    private long pageGeneration;
    private boolean closed;

    private void showPageError(long generation, String reason, Runnable retry) {
        // Skip results that belong to a page which has since been replaced.
        if (!page(generation)) return;
        content.removeAllViews();
        content.addView(text(storageError(reason), 15, 0xff777777, false));
        content.addView(button(ui("重试", "Повторить"), retry));
    }

    private void refreshVisible() {
        if (dialog == null || !dialog.isShowing()) return;
        // Read the offset before the detail is rebuilt so the reader returns to the same scroll
        // position.
        final int scrollY = readingScroll.getScrollY();
        // An empty visibleId means the list is showing rather than a single record.
        if (visibleId.isEmpty()) queueListRefresh();
        else showDetail(visibleId, visibleOffset, scrollY);
    }

    /**
     * This only hides dialogs; clients and the store session stay open, so the controller can show
     * them again.
     */
    public void dismissDialogs() {
        if (photoHistoryDialog != null) photoHistoryDialog.dismiss();
        if (deletionDialog != null) deletionDialog.dismiss();
        if (evidenceDialog != null) evidenceDialog.dismiss();
        if (dialog != null) dialog.dismiss();
    }

    @Override
    public void close() {
        // close() may run more than once; only the first call releases clients and ends the store
        // session.
        if (closed) return;
        closed = true;
        // Bumping the generation makes every page callback still in flight fail its
        // page(generation) check, so nothing redraws after close.
        pageGeneration++;
        if (photoHistoryDialog != null) photoHistoryDialog.dismiss();
        if (deletionDialog != null) deletionDialog.dismiss();
        if (summarySync != null) {
            summarySync.close();
            summarySync = null;
        }
        if (archiveDialog != null) {
            archiveDialog.dismiss();
            archiveDialog = null;
        }
        if (mediaPanel != null) {
            mediaPanel.close();
            mediaPanel = null;
        }
        research.close();
        if (titleRequest != null) titleRequest.cancel();
        if (titleClient != null) titleClient.close();
        titleQueue.clear();
        if (client != null) client.close();
        // A summary still generating would otherwise stay in that state in the store, so it is
        // marked failed with a hint that it can be regenerated.
        if (!generatingId.isEmpty()) {
            store.markSummaryFailed(generatingId, "上次生成未完成，可重新生成总结", null);
        }
        store.endSession(sessionId);
        if (dialog != null) dialog.dismiss();
    }

    public interface Listener {
        void onState(boolean recording, boolean busy);
        void onStopRequested();
        void onDialogClosed();
    }

    interface PaidAccess {
        boolean allow();
    }
}
