package com.shop.fasttranslate;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;

public final class HistoryMeetingController implements AutoCloseable {
    private final Activity host;
    /**
     * Defaults to allowing every paid action.
     */
    private PaidAccess paidAccess = () -> true;
    private ConversationHistoryStore.SummaryArchive renderingArchive;
    private LinearLayout content;
    private final ConversationResearchPanel research;
    /**
     * Empty means no meeting is currently generating; otherwise holds that meeting's id.
     */
    private String generatingId = "";

    private void renderSavedSummary(ConversationHistoryStore.Meeting meeting, JSONObject summary, boolean ru) {
        // Copied into a local so the button lambdas keep the archive this render started with,
        // even if the field changes later. Null means a live meeting; otherwise an archived
        // version is shown.
        ConversationHistoryStore.SummaryArchive archive = renderingArchive;
        String state = SummaryCompletionStatus.state(summary);
        boolean incomplete = SummaryCompletionStatus.incomplete(summary);
        boolean chapters = SummaryChapters.available(summary);
        boolean partial = "partial".equals(state);
        content.addView(text(completionLabel(state, ru), 15, 0xff171717, true), spacing(-1, 0, 0, 7));
        if (incomplete) {
            content.addView(text(tr(ru, partial
                            ? "已完成的章节已保留，整场总结尚未完成。继续时只补未完成的部分，并保存为新版本。"
                            : "这次只保存了原话摘录，AI总结尚未完成。重新核对会保存为新版本，原记录仍保留。",
                    partial
                            ? "Готовые главы сохранены, общий итог ещё не завершён. Продолжение дополнит только незавершённые части и сохранит новую версию."
                            : "Сохранены только выдержки: итоги ИИ не завершены. Повторная проверка создаст новую версию; прежняя запись сохранится."),
                    14, 0xff626262, false), spacing(-1, 0, 0, 8));
            // Retry is offered for live meetings and for archives with an exact, non-empty snapshot
            if (archive == null || "exact".equals(archive.snapshotState) && !archive.entries.isEmpty()) {
                // && binds tighter than ||, so a live meeting always qualifies. Paid access is
                // checked on each click, not at render time.
                Button retry = button(tr(ru, partial ? "继续完成未完成部分" : "重新核对",
                                partial ? "Завершить оставшиеся части" : "Повторить проверку"),
                        () -> { if (paidAccess.allow()) { if (archive == null) generate(meeting.id);
                        else retryArchive(archive); }});
                // Set once per render: while any meeting is generating, the button stays disabled
                // until the view is rebuilt.
                retry.setEnabled(generatingId.isEmpty());
                retry.setContentDescription(tr(ru, "重新核对这份原话并保存新版本",
                        "Повторить проверку реплик и сохранить новую версию"));
                content.addView(retry, spacing(-1, 0, 0, 12));
            }
        }
        String overview = summary.optString("overview");
        String sceneLabel = sceneLabel(summary.optString("scene"), ru);
        LinearLayout overviewCard = column();
        overviewCard.setBackground(round(0xfff5f5f5, 0xffe8e8e8, 16));
        overviewCard.setPadding(dp(16), dp(14), dp(16), dp(12));
        if (!sceneLabel.isEmpty()) {
            overviewCard.addView(text(sceneLabel, 12, 0xff626262, false), spacing(-1, 0, 0, 5));
        }
        // Heading choices: with chapters, partial shows an unfinished overview, complete shows the
        // overview, and any other incomplete state shows excerpts. Without chapters, incomplete
        // shows excerpts and complete shows the summary.
        overviewCard.addView(text(chapters
                        ? (partial ? tr(ru, "整场概览 · 待完成", "Общий обзор · не завершён")
                        : !incomplete ? tr(ru, "整场概览", "Общий обзор")
                        : tr(ru, "原话摘录", "Выдержки из разговора"))
                        : (incomplete ? tr(ru, "原话摘录", "Выдержки из разговора")
                        : tr(ru, "对话总结", "Итоги разговора")),
                17, 0xff171717, true), spacing(-1, 0, 0, 4));
        overviewCard.addView(selectable(overview, 16, 0xff171717));
        content.addView(overviewCard, spacing(-1, 0, 0, 3));
        // Chapter summaries replace the flat topics and decisions. Actions and open questions
        // below are skipped for the same reason.
        if (chapters) {
            renderSummaryChapters(meeting, summary, archive, ru);
        } else {
            stringsSection(tr(ru, "主要话题", "Основные темы"), summary.optJSONArray("topics"));
            stringsSection(tr(ru, "明确结论", "Подтверждённые выводы"), summary.optJSONArray("decisions"));
        }
        JSONArray insights = summary.optJSONArray("insights");
        if (insights != null && insights.length() > 0) {
            section(tr(ru, "值得留意", "На что обратить внимание"));
            for (int i = 0; i < insights.length(); i++) {
                JSONObject insight = insights.optJSONObject(i);
                if (insight == null) continue;
                content.addView(text(insightLabel(insight.optString("kind"), ru) + " · "
                                + insight.optString("title"), 15, 0xff171717, true),
                        spacing(-1, 0, 7, 3));
                content.addView(selectable(insight.optString("analysis"), 15, 0xff171717));
                JSONArray evidence = insight.optJSONArray("evidenceIds");
                // Appears whenever evidenceIds is an array, even an empty one. A live meeting
                // resolves ids by meeting id; an archive resolves them from its own entries.
                if (evidence != null) content.addView(button(tr(ru, "查看对应原话", "Посмотреть исходные реплики"),
                        () -> {if (archive == null) showEvidence(meeting.id, evidence, ru);
                        else showArchiveEvidence(archive, evidence, ru);}), spacing(-1, 0, 3, 9));
            }
        }
        JSONArray languageNotes = summary.optJSONArray("languageNotes");
        if (languageNotes != null && languageNotes.length() > 0) {
            section(tr(ru, "语言与理解", "Язык и смысл"));
            for (int i = 0; i < languageNotes.length(); i++) {
                JSONObject note = languageNotes.optJSONObject(i);
                if (note == null) continue;
                content.addView(selectable(note.optString("detail"), 15, 0xff171717));
                JSONArray evidence = note.optJSONArray("evidenceIds");
                if (evidence != null) {
                    content.addView(button(tr(ru, "查看对应原话", "Посмотреть исходные реплики"),
                            () -> {if (archive == null) showEvidence(meeting.id, evidence, ru);
                            else showArchiveEvidence(archive, evidence, ru);}),
                            spacing(-1, 0, 3, 9));
                }
            }
        }
        JSONArray actions = summary.optJSONArray("actions");
        if (!chapters && actions != null && actions.length() > 0) {
            section(tr(ru, "待办事项", "Следующие шаги"));
            for (int i = 0; i < actions.length(); i++) {
                JSONObject action = actions.optJSONObject(i);
                if (action == null) continue;
                String line = "• " + action.optString("task");
                // optString yields "" for missing keys, so owner and deadline lines appear only
                // when present.
                if (!action.optString("owner").isEmpty())
                    line += tr(ru, "\n  负责人：", "\n  Ответственный: ") + action.optString("owner");
                if (!action.optString("deadline").isEmpty())
                    line += tr(ru, "\n  时间：", "\n  Срок: ") + action.optString("deadline");
                content.addView(selectable(line, 15, 0xff171717));
            }
        }
        if (!chapters) stringsSection(tr(ru, "待确认", "Открытые вопросы"), summary.optJSONArray("openQuestions"));
        // Warnings are shown in every mode, with or without chapters.
        stringsSection(tr(ru, "说明", "Примечания"), summary.optJSONArray("warnings"));
        LinearLayout actionLayout = actions();
        addAction(actionLayout, button(tr(ru, partial ? "复制已完成内容" : incomplete ? "复制原话摘录" : "复制总结",
                partial ? "Скопировать готовые части" : incomplete ? "Скопировать выдержки" : "Скопировать итоги"), () -> {
            ClipboardManager manager = (ClipboardManager) host.getSystemService(Context.CLIPBOARD_SERVICE);
            // With no clipboard service the tap does nothing and shows no notice.
            if (manager == null) return;
            manager.setPrimaryClip(ClipData.newPlainText(tr(ru, "对话总结", "Итоги разговора"),
                            sharedSummaryText(summary, ru)));
            notice(tr(ru, "总结已复制", "Итоги скопированы."));
        }));
        // Research is attached only to a ready, live, complete summary that is not being
        // regenerated.
        boolean readyForResearch = "ready".equals(meeting.status) && !meeting.id.equals(generatingId);
        content.addView(actionLayout, spacing(-1, 0, 16, 0));
        if (readyForResearch && archive == null && !incomplete) {
            research.attach(content, meeting, summary);
        }
    }

    private void renderSummaryChapters(ConversationHistoryStore.Meeting meeting, JSONObject summary,
                                       ConversationHistoryStore.SummaryArchive archive, boolean ru) {
        JSONArray chapters = summary.optJSONArray("chapters");
        if (chapters == null || chapters.length() == 0) return;
        section(tr(ru, "章节详情", "Главы разговора"));
        JSONObject progress = summary.optJSONObject("progress");
        // A missing progress object counts as 0 completed. The total counts every array slot,
        // including non-objects, so 2 finished out of 5 slots reads "2 / 5". This is not checked
        // against per-chapter statuses.
        int completed = progress == null ? 0 : progress.optInt("completed");
        int total = chapters.length();
        content.addView(text(tr(ru, "已完成 ", "Готово ") + completed + " / " + total
                        + tr(ru, " 章", " глав"), 12, 0xff626262, false),
                spacing(-1, 0, 0, 9));
        for (int i = 0; i < chapters.length(); i++) {
            JSONObject chapter = chapters.optJSONObject(i);
            if (chapter == null) continue;
            // Only "verified" counts as done; a missing or any other status shows the retry note.
            boolean completedChapter = "verified".equals(chapter.optString("completionStatus"));
            LinearLayout card = column();
            card.setBackground(round(0xfff5f5f5, 0xffe8e8e8, 14));
            // Collapsed chapter body, toggled by the header
            LinearLayout body = column();
            body.setPadding(dp(14), 0, dp(14), dp(14));
            body.setVisibility(View.GONE);
            // Numbering follows the array index, so a skipped non-object slot leaves a gap (1, 3,
            // …).
            String headline = (i + 1) + ". " + chapter.optString("title");
            card.addView(summaryChapterHeader(headline, chapterRange(chapter, ru) + " · "
                            + chapter.optInt("entryCount") + tr(ru, " 句", " репл.") + " · "
                            + tr(ru, completedChapter ? "已完成" : "待重试",
                            completedChapter ? "Готово" : "Нужно повторить"), body, ru),
                    new LinearLayout.LayoutParams(-1, -2));
            if (completedChapter) {
                body.addView(selectable(chapter.optString("overview"), 15, 0xff171717));
                JSONArray chapterTopics = chapter.optJSONArray("topics");
                if (chapterTopics != null && chapterTopics.length() > 0) {
                    for (int t = 0; t < chapterTopics.length(); t++) {
                        body.addView(selectable("• " + chapterTopics.optString(t), 14, 0xff171717),
                                spacing(-1, 0, 7, 0));
                    }
                }
                JSONArray evidence = chapter.optJSONArray("evidenceIds");
                if (evidence != null && evidence.length() > 0) {
                    body.addView(button(tr(ru, "查看对应原话", "Посмотреть исходные реплики"),
                            () -> {if (archive == null) showEvidence(meeting.id, evidence, ru);
                            else showArchiveEvidence(archive, evidence, ru);}),
                            spacing(-1, 0, 12, 0));
                }
            } else {
                body.addView(text(tr(ru,
                                "本章原话已保存，摘要尚未完成。点击上方“继续完成”只补未完成部分。",
                                "Реплики этой главы сохранены, итог ещё не готов. Кнопка продолжения завершит только оставшиеся части."),
                        14, 0xff626262, false));
            }
            card.addView(body, new LinearLayout.LayoutParams(-1, -2));
            content.addView(card, spacing(-1, 0, 0, 10));
        }
    }
}
