package com.shop.fasttranslate;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class HistoryMeetingController implements AutoCloseable {
    private final Activity host;
    private final ConversationHistoryStore store;
    private Dialog archiveDialog;
    private Dialog dialog;
    private Dialog evidenceDialog;
    private ScrollView readingScroll;
    private Button visibleSummaryButton;
    private LinearLayout content;
    private ConversationHistoryStore.SummaryArchive renderingArchive;
    private long pageGeneration;
    private boolean closed;

    private void renderRestoredDetail(
            ConversationHistoryStore.Detail detail,
            String sessionId,
            long generation
    ) {
        // The old views are cleared, so the reference to a summary button among them is dropped
        // too.
        content.removeAllViews();
        visibleSummaryButton = null;
        content.addView(text(historyTitle(detail.session), 21, 0xff171717, true),
                spacing(-1, 0, 10, 8));
        content.addView(button(ui("查看历次总结", "Все сохранённые итоги"),
                        () -> showArchiveVersions(sessionId)),
                spacing(-1, 0, 0, 14));
        // Capture the layout now, because the content field may point elsewhere by the time the
        // asynchronous archive list arrives.
        LinearLayout target = content;
        store.listSummaryArchives(sessionId,
                new ConversationHistoryStore.Callback<>() {
                    @Override
                    public void onResult(
                            List<ConversationHistoryStore.SummaryArchive> archives
                    ) {
                        // A result for an older generation is dropped so it cannot append into a
                        // page that has since been rebuilt; an empty list adds nothing.
                        if (page(generation) && !archives.isEmpty()) {
                            renderArchiveInto(
                                    target,
                                    preferredArchive(archives),
                                    true
                            );
                        }
                    }
                });
    }

    private String archiveStatus(
            ConversationHistoryStore.SummaryArchive archive
    ) {
        String status = completionLabel(archive.completionStatus, russianUi())
                + " · ";
        // CONFLICT is checked first because any non-empty syncError would otherwise take the
        // generic unsynced branch.
        if ("CONFLICT".equals(archive.syncError)) {
            return status + ui(
                    "同步版本冲突，完整副本仍保留在本机",
                    "Конфликт синхронизации. Полная копия сохранена на устройстве."
            );
        }
        if (!archive.syncError.isEmpty()) {
            return status + ui(
                    "这份总结尚未同步，完整副本保留在本机，等待检查同步问题",
                    "Этот итог пока не синхронизирован. Полная копия сохранена на устройстве."
            );
        }
        return status + ui(
                archive.synced ? "已同步到账户" : "已保存在本机，待同步到账户",
                archive.synced
                        ? "Синхронизировано с аккаунтом"
                        : "Сохранено на устройстве. Ожидает синхронизации."
        );
    }

    private void renderArchiveInto(
            LinearLayout target,
            ConversationHistoryStore.SummaryArchive archive,
            boolean includeOriginals
    ) {
        target.addView(text(ui("保存于 ", "Сохранено ")
                        + date(archive.createdAt) + " · "
                        + ("ru".equals(archive.language) ? "Русский" : "中文"),
                12, 0xff626262, false), spacing(-1, 0, 6, 0));
        target.addView(text(archiveStatus(archive), 12, 0xff626262, false),
                spacing(-1, 0, 0, 10));
        if ("unavailable".equals(archive.snapshotState)) {
            target.addView(text(ui(
                            "这份旧总结已保留；当时的原话快照未保存，无法补回。",
                            "Этот старый итог сохранён. Снимок исходных реплик тогда не сохранялся и недоступен."),
                    13, 0xff626262, false), spacing(-1, 0, 0, 12));
        }
        // renderSavedSummary draws into the content field, so point it at the target for the duration.
        LinearLayout previousContent = content;
        ConversationHistoryStore.SummaryArchive previousArchive =
                renderingArchive;
        // Swap content and renderingArchive only for this call; the previous values are saved and
        // restored in finally, so a failed render or a nested render still leaves both fields as
        // they were.
        content = target;
        renderingArchive = archive;
        try {
            // The snapshot is shown as a "ready" meeting whose entry count is the snapshot size;
            // malformed summaryJson throws here and is handled by the fallback message below.
            renderSavedSummary(new ConversationHistoryStore.Meeting(
                            archive.meetingId, archive.language, "ready",
                            archive.summaryJson, "",
                            archive.sourceStartedAt, archive.sourceEndedAt,
                            archive.entries.size(), archive.sourceRevision),
                    new JSONObject(archive.summaryJson), russianUi());
        } catch (Exception error) {
            target.addView(text(
                            ui("总结暂时无法显示，已保存的副本仍在。",
                                    "Не удалось показать итог. Сохранённая копия не удалена."),
                            13, 0xff626262, false));
        } finally {
            content = previousContent;
            renderingArchive = previousArchive;
        }
        if (includeOriginals && !archive.entries.isEmpty()) {
            target.addView(text(ui("生成这份总结时的原话",
                            "Исходные реплики для этого итога"),
                            16, 0xff171717, true),
                    spacing(-1, 0, 16, 8));
            appendArchiveSnapshot(target, archive, 0);
        }
    }

    private void appendArchiveSnapshot(
            LinearLayout target,
            ConversationHistoryStore.SummaryArchive archive,
            int start
    ) {
        // Entries are added 80 at a time; with 200 entries the batches are 0–80, 80–160 and
        // 160–200, and a "more" button follows each batch except the last.
        int end = Math.min(start + 80, archive.entries.size());
        for (int index = start; index < end; index++) {
            ConversationHistoryStore.Entry entry = archive.entries.get(index);
            target.addView(selectable(entry.original, 14, 0xff626262),
                    spacing(-1, 0, 5, 2));
            if (!entry.translation.isEmpty()) {
                target.addView(selectable(entry.translation, 15, 0xff171717),
                        spacing(-1, 0, 0, 8));
            }
            View divider = new View(host);
            divider.setBackgroundColor(0xffe8e8e8);
            target.addView(divider, new LinearLayout.LayoutParams(
                    -1, Math.max(1, dp(.5f))));
        }
        if (end < archive.entries.size()) {
            // The listener must refer to the button itself, which a lambda in the button's own
            // initializer cannot do, so a no-op action is passed here and replaced below.
            Button more = button(ui("显示更多原话",
                            "Ещё исходные реплики"), () -> {
            });
            more.setOnClickListener(view -> {
                // Removing the button first lets the next batch appear where it stood, at the end
                // of the list.
                target.removeView(more);
                appendArchiveSnapshot(target, archive, end);
            });
            target.addView(more, spacing(-1, 0, 12, 6));
        }
    }

    private void showArchiveVersions(String sessionId) {
        // Read the generation before the asynchronous call so the result can be compared with the
        // page that requested it.
        long generation = pageGeneration;
        store.listSummaryArchives(sessionId,
                new ConversationHistoryStore.Callback<>() {
                    @Override
                    public void onResult(
                            List<ConversationHistoryStore.SummaryArchive> archives
                    ) {
                        if (!page(generation)) return;
                        LinearLayout root = readingPage();
                        Dialog archiveTarget =
                                PreviewDialogStyle.createTall(host, root);
                        // Only one archive dialog is kept; an open one is dismissed before the new
                        // one takes its place.
                        if (archiveDialog != null) archiveDialog.dismiss();
                        archiveDialog = archiveTarget;
                        root.addView(PreviewDialogStyle.header(host,
                                ui("历次保存的总结", "Все сохранённые итоги"),
                                archiveTarget::dismiss));
                        LinearLayout target = column();
                        readingScroll(root, target);
                        // An empty list still opens the dialog, showing a message instead of
                        // buttons.
                        if (archives.isEmpty()) {
                            target.addView(text(ui("还没有已保存的总结",
                                            "Сохранённых итогов пока нет"), 14,
                                            0xff626262, false));
                        }
                        for (ConversationHistoryStore.SummaryArchive archive : archives) {
                            String title = (archive.title.isEmpty()
                                    ? ui("对话总结", "Итоги разговора")
                                    : archive.title) + "\n"
                                    + ui("保存于 ", "Сохранено ")
                                    + date(archive.createdAt) + " · "
                                    + ("ru".equals(archive.language)
                                    ? "Русский" : "中文")
                                    + "\n" + archiveStatus(archive);
                            Button button = button(title,
                                    () -> openArchive(archive));
                            button.setSingleLine(false);
                            button.setGravity(Gravity.CENTER_VERTICAL
                                    | Gravity.LEFT);
                            button.setPadding(dp(14), dp(12), dp(14), dp(12));
                            target.addView(button,
                                    spacing(-1, 0, 0, 12));
                        }
                        // Compare identity so that a late dismiss of a replaced dialog does not
                        // clear the field that now holds a newer one.
                        archiveTarget.setOnDismissListener(dismissed -> {
                            if (archiveDialog == archiveTarget) {
                                archiveDialog = null;
                            }
                        });
                        PreviewDialogStyle.showTall(archiveTarget);
                        PreviewDialogStyle.tallBody(archiveTarget, root);
                    }
                });
    }

    private void openArchive(ConversationHistoryStore.SummaryArchive archive) {
        // A tap on an archive button may arrive after close or while the activity is finishing,
        // and then no dialog is created.
        if (closed || host.isFinishing()) return;
        LinearLayout root = readingPage();
        Dialog archiveTarget = PreviewDialogStyle.createTall(host, root);
        if (archiveDialog != null) archiveDialog.dismiss();
        archiveDialog = archiveTarget;
        root.addView(PreviewDialogStyle.header(host,
                archive.title.isEmpty()
                        ? ui("已保存的总结", "Сохранённый итог")
                        : archive.title,
                archiveTarget::dismiss));
        LinearLayout target = column();
        readingScroll(root, target);
        renderArchiveInto(target, archive, true);
        archiveTarget.setOnDismissListener(dismissed -> {
            if (archiveDialog == archiveTarget) archiveDialog = null;
        });
        PreviewDialogStyle.showTall(archiveTarget);
        PreviewDialogStyle.tallBody(archiveTarget, root);
    }

    private void showArchiveEvidence(
            ConversationHistoryStore.SummaryArchive archive,
            JSONArray evidenceIds,
            boolean russian
    ) {
        LinearLayout root = readingPage();
        Dialog evidenceTarget = PreviewDialogStyle.createTall(host, root);
        root.addView(PreviewDialogStyle.header(host,
                tr(russian, "这份总结对应的原话",
                        "Исходные реплики этого итога"),
                evidenceTarget::dismiss));
        LinearLayout target = column();
        readingScroll(root, target);
        // Collecting the ids into a set collapses duplicates, and matches are shown in snapshot
        // order, not evidence order.
        HashSet<String> ids = new HashSet<>();
        for (int index = 0; index < evidenceIds.length(); index++) {
            ids.add(evidenceIds.optString(index));
        }
        int found = 0;
        for (ConversationHistoryStore.Entry entry : archive.entries) {
            if (!ids.contains(entry.id)) continue;
            found += 1;
            target.addView(selectable(entry.original, 14, 0xff626262),
                    spacing(-1, 0, 8, 4));
            if (!entry.translation.isEmpty()) {
                target.addView(selectable(entry.translation, 15, 0xff171717),
                        spacing(-1, 0, 0, 12));
            }
        }
        // No match at all means the snapshot lacks these entries, which is stated instead of
        // leaving the page blank.
        if (found == 0) {
            target.addView(text(tr(russian,
                            "这份旧总结未保留对应的原话快照",
                            "Снимок исходных реплик для этого старого итога недоступен"),
                    14, 0xff626262, false));
        }
        // As with archive dialogs, at most one evidence dialog is tracked at a time.
        if (evidenceDialog != null) {
            evidenceDialog.dismiss();
        }
        evidenceDialog = evidenceTarget;
        evidenceTarget.setOnDismissListener(dismissed -> {
            if (evidenceDialog == evidenceTarget) {
                evidenceDialog = null;
            }
        });
        PreviewDialogStyle.showTall(evidenceTarget);
        PreviewDialogStyle.tallBody(evidenceTarget, root);
    }

}
