package com.shop.fasttranslate;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Drives the history and summary dialogs. A summary retry is tracked by generatingId (one meeting
 * at a time) and a generation counter. An evidence load is tied to the pageGeneration that was
 * current when it started.
 */
public final class HistoryMeetingController implements AutoCloseable {

    public interface Listener {
        void onStopRequested();
        void onDialogClosed();
        void onState(boolean summaryBusy, boolean discussionBusy);
    }

    private final Activity host;
    private final ConversationHistoryStore store;
    private SummarySyncClient summarySync;
    private MeetingSummaryClient client;
    private boolean closed;
    private long pageGeneration;
    private long summaryGeneration;
    private String generatingId = "";
    private Dialog dialog;
    private Dialog evidenceDialog;
    private ScrollView readingScroll;

    private LinearLayout summaryChapterHeader(
            String title,
            String subtitle,
            LinearLayout body,
            boolean russian
    ) {
        // Reports itself as a Button, so screen readers announce the whole header as one tappable
        // control.
        LinearLayout header = new LinearLayout(host) {
            @Override public CharSequence getAccessibilityClassName() { return Button.class.getName(); }
        };
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setMinimumHeight(dp(48));
        header.setPadding(dp(14), dp(12), dp(14), dp(12));
        header.setFocusable(true);
        header.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        header.setForeground(new RippleDrawable(
                ColorStateList.valueOf(0x14000000),
                null,
                round(Color.WHITE, 0, 14)
        ));
        LinearLayout labels = column();
        // The labels are hidden from accessibility because the header's content description
        // already speaks the title and subtitle.
        labels.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        labels.addView(text(title, 15, 0xff171717, true));
        labels.addView(text(subtitle, 12, 0xff626262, false), spacing(-1, 0, 4, 0));
        header.addView(labels, new LinearLayout.LayoutParams(0, -2, 1f));
        LinearLayout translationAction = actions();
        translationAction.setGravity(Gravity.CENTER_VERTICAL);
        translationAction.setPadding(dp(8), dp(6), dp(7), dp(6));
        translationAction.setBackground(round(Color.WHITE, 0xffe8e8e8, 10));
        translationAction.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        String expandText = tr(russian, "\u5c55\u5f00", "Раскрыть");
        String collapseText = tr(russian, "\u6536\u8d77", "Свернуть");
        TextView state = text(expandText, 13, 0xff171717, true);
        state.setSingleLine(true);
        translationAction.addView(state);
        ImageView stateArrow = new ImageView(host);
        stateArrow.setImageResource(R.drawable.trial_summary_chapter_chevron);
        LinearLayout.LayoutParams stateArrowParams = new LinearLayout.LayoutParams(dp(14), dp(14));
        stateArrowParams.setMarginStart(dp(4));
        translationAction.addView(stateArrow, stateArrowParams);
        LinearLayout.LayoutParams translationParams = new LinearLayout.LayoutParams(-2, -2);
        translationParams.setMarginStart(dp(10));
        header.addView(translationAction, translationParams);
        String stateNarration = title + ". " + subtitle + ". ";
        String expandNarration = tr(russian, "\u5c55\u5f00\u7ae0\u8282\u8be6\u60c5", "Раскрыть главу");
        String collapseNarration = tr(russian, "\u6536\u8d77\u7ae0\u8282\u8be6\u60c5", "Свернуть главу");
        // The starting label and narration say "expand", so the caller must pass the body already
        // hidden or the header will be out of sync until the first tap.
        header.setContentDescription(stateNarration + expandNarration);
        header.setOnClickListener(click -> {
            // A visible body means this tap collapses it. The arrow sits at 0° when collapsed and
            // 180° when expanded.
            boolean collapse = body.getVisibility() == View.VISIBLE;
            body.setVisibility(collapse ? View.GONE : View.VISIBLE);
            state.setText(collapse ? expandText : collapseText);
            stateArrow.setRotation(collapse ? 0f : 180f);
            header.setContentDescription(stateNarration + (collapse ? expandNarration : collapseNarration));
        });
        return header;
    }

    private String chapterRange(JSONObject chapter, boolean russian) {
        // Formats as "HH:mm–HH:mm", for example "09:05–09:40". A missing timestamp reads as 0 and
        // is formatted as the epoch in the default time zone.
        java.text.SimpleDateFormat time = new java.text.SimpleDateFormat("HH:mm", russian ? new java.util.Locale("ru") : java.util.Locale.SIMPLIFIED_CHINESE);
        return time.format(new java.util.Date(chapter.optLong("startedAt"))) + "–"
                + time.format(new java.util.Date(chapter.optLong("endedAt")));
    }

    /**
     * Any unrecognised or null status falls through to the last label.
     */
    private static String completionLabel(String status, boolean russian) {
        if ("verified".equals(status)) return tr(russian, "\u603b\u7ed3\u5b8c\u6210", "Итоги готовы");
        if ("partial".equals(status)) {
            return tr(russian, "\u7ae0\u8282\u5df2\u4fdd\u5b58 \u00b7 \u6574\u573a\u603b\u7ed3\u672a\u5b8c\u6210",
                    "Главы сохранены · общий итог не завершён");
        }
        if ("degraded".equals(status)) {
            return tr(russian, "\u539f\u8bdd\u6458\u5f55 \u00b7 \u6838\u5bf9\u672a\u5b8c\u6210",
                    "Выдержки · проверка не завершена");
        }
        if ("legacy".equals(status)) return tr(russian, "\u5386\u53f2\u603b\u7ed3", "Ранее сохранённые итоги");
        return tr(russian, "\u603b\u7ed3\u72b6\u6001\u6682\u65f6\u65e0\u6cd5\u786e\u8ba4", "Статус итогов не подтверждён");
    }

    /** Re-checks a stored summary from its exact original snapshot. */
    private void retryArchive(ConversationHistoryStore.SummaryArchive archive) {
        // Ignored after close, and also while any retry is running, because generatingId holds
        // only one meeting.
        if (closed || !generatingId.isEmpty()) return;
        if (client == null) {
            notice(ui("\u8bf7\u5148\u767b\u5f55\u5e76\u8fde\u63a5\u670d\u52a1\uff0c\u518d\u91cd\u65b0\u6838\u5bf9",
                    "Войдите и подключитесь к сервису для повторной проверки."));
            return;
        }
        // Only an exact snapshot that still has entries can be re-checked.
        if (!"exact".equals(archive.snapshotState) || archive.entries.isEmpty()) {
            notice(ui("\u8fd9\u4efd\u65e7\u603b\u7ed3\u672a\u4fdd\u5b58\u539f\u8bdd\uff0c\u65e0\u6cd5\u91cd\u65b0\u6838\u5bf9",
                    "Для этого старого итога нет снимка реплик."));
            return;
        }
        final JSONArray utterances = new JSONArray();
        try {
            // Entries are converted before the busy state is set, so a failure here leaves nothing
            // to undo.
            for (ConversationHistoryStore.Entry entry : archive.entries) utterances.put(entry.segment());
        } catch (Exception exception) {
            notice(storageError("\u603b\u7ed3\u539f\u8bdd\u5feb\u7167\u4e0d\u53ef\u7528"));
            return;
        }
        generatingId = archive.meetingId;
        // Each retry gets a new generation. The callbacks pass it to owns before touching UI
        // state.
        long generation = ++summaryGeneration;
        publish();
        refreshVisible();
        JSONArray source;
        try {
            // This parse runs after the busy state is set, so its failure must go through
            // retryArchiveFailed to clear that state.
            source = new JSONObject(archive.payloadJson).getJSONArray("entries");
        } catch (Exception exception) {
            retryArchiveFailed(archive.meetingId, generation, "\u603b\u7ed3\u539f\u8bdd\u5feb\u7167\u4e0d\u53ef\u7528");
            return;
        }
        // The resume summary is null unless the stored one qualifies (see resumeSummary). In that
        // case the chapters are rebuilt from the snapshot.
        boolean queued = client.request(archive.meetingId, archive.language, utterances, source, resumeSummary(archive.summaryJson, archive.meetingId, archive.language), new MeetingSummaryClient.Listener() {
            @Override public void onResult(String meetingId, JSONObject summary) {
                store.appendRetriedSummary(archive, summary, new ConversationHistoryStore.Callback<ConversationHistoryStore.SummaryArchive>() {
                    @Override public void onResult(ConversationHistoryStore.SummaryArchive result) {
                        // Sync is kicked before the ownership check, so a version that was saved
                        // gets synced even when this retry no longer owns the UI.
                        if (summarySync != null && !closed) summarySync.kick(false);
                        if (!owns(meetingId, generation)) return;
                        generatingId = "";
                        publish();
                        refreshVisible();
                        openArchive(result);
                        notice("partial".equals(result.completionStatus)
                                ? ui("\u5df2\u8865\u5145\u5b8c\u6210\u90e8\u5206\u7ae0\u8282\uff0c\u539f\u8bdd\u548c\u5386\u6b21\u7248\u672c\u5df2\u4fdd\u7559", "Часть глав дополнена. Реплики и прежние версии сохранены.")
                                : "degraded".equals(result.completionStatus)
                                ? ui("\u6838\u5bf9\u672a\u5b8c\u6210\uff0c\u539f\u8bdd\u548c\u5386\u6b21\u7248\u672c\u5df2\u4fdd\u7559", "Проверка не завершена. Реплики и прежние версии сохранены.")
                                : ui("\u6838\u5bf9\u5b8c\u6210\uff0c\u5df2\u4fdd\u5b58\u4e3a\u65b0\u7248\u672c", "Проверка завершена. Сохранена новая версия."));
                    }
                    @Override public void onError(String message) { retryArchiveFailed(meetingId, generation, message); }
                });
            }
            @Override public void onIssue(String meetingId, String message, String detail) {
                retryArchiveFailed(meetingId, generation, message);
            }
        });
        // The request was not queued and no callback will arrive, so the busy state is cleared
        // here.
        if (!queued) retryArchiveFailed(archive.meetingId, generation, ui("\u6682\u65f6\u65e0\u6cd5\u5f00\u59cb\u6838\u5bf9\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5", "Не удалось начать проверку. Повторите позже."));
    }

    /**
     * This does nothing unless the meeting and generation still own the retry. Otherwise it clears
     * the busy state and shows the error.
     */
    private void retryArchiveFailed(String meetingId, long generation, String message) {
        if (!owns(meetingId, generation)) return;
        generatingId = "";
        publish();
        refreshVisible();
        notice(storageError(message));
    }

    /** Only a partial version-2 summary of the same meeting and language lets the retry resume its chapters. */
    private JSONObject resumeSummary(String summaryJson, String meetingId, String language) {
        try {
            JSONObject source = new JSONObject(summaryJson);
            // All four conditions must hold. Any other summary yields null, and the retry then
            // starts without prior chapters.
            return source.optInt("version") == 2
                    && meetingId.equals(source.optString("meetingId"))
                    && language.equals(source.optString("language"))
                    && "partial".equals(SummaryCompletionStatus.read(source))
                    ? source : null;
        } catch (Exception ignored) {
            // Malformed JSON is treated like a non-resumable summary.
            return null;
        }
    }

    /** Shows the stored originals referenced by a summary's evidence link. */
    private void showEvidence(String meetingId, JSONArray refs, boolean russian) {
        // Captured now, so results that arrive after the page has changed are dropped by
        // page(generation).
        long generation = pageGeneration;
        ArrayList<String> ids = new ArrayList<>();
        // At most the first 16 references are looked up. The rest are ignored.
        for (int i = 0; i < refs.length() && i < 16; i++) ids.add(refs.optString(i));
        store.loadEvidence(meetingId, ids, new ConversationHistoryStore.Callback<List<ConversationHistoryStore.Entry>>() {
            @Override public void onResult(List<ConversationHistoryStore.Entry> entries) {
                if (!page(generation)) return;
                LinearLayout page = readingPage();
                LinearLayout header = actions();
                header.setGravity(Gravity.CENTER_VERTICAL);
                Button backToHistory = PreviewDialogStyle.backButton(host, () -> {
                    if (evidenceDialog != null) evidenceDialog.dismiss();
                });
                backToHistory.setContentDescription(tr(russian, "\u8fd4\u56de", "Назад"));
                header.addView(backToHistory, new LinearLayout.LayoutParams(dp(44), dp(44)));
                TextView title = text(tr(russian, "\u5bf9\u5e94\u539f\u8bdd", "Исходные реплики"), 18, 0xff171717, true);
                title.setPadding(dp(10), 0, 0, 0);
                header.addView(title, new LinearLayout.LayoutParams(0, -2, 1f));
                page.addView(header, new LinearLayout.LayoutParams(-1, dp(58)));
                LinearLayout body = column();
                body.addView(text(tr(russian, "\u8fd9\u4e9b\u539f\u8bdd\u6765\u81ea\u672c\u6b21\u5bf9\u8bdd\uff0c\u4f9b\u56de\u770b\u6838\u5bf9\u3002", "Реплики из этого разговора для проверки итогов."), 14, 0xff626262, false), spacing(-1, 0, 8, 13));
                // The explanatory line stays, and an unavailable notice is added when nothing
                // loads.
                if (entries.isEmpty()) body.addView(text(tr(russian, "\u5bf9\u5e94\u539f\u8bdd\u6682\u65f6\u65e0\u6cd5\u8bfb\u53d6", "Исходные реплики недоступны"), 14, 0xff626262, false));
                for (ConversationHistoryStore.Entry entry : entries) addUtterance(body, entry, russian);
                readingScroll(page, body);
                // Only one evidence dialog is kept open. The previous one is dismissed before it
                // is replaced.
                if (evidenceDialog != null) evidenceDialog.dismiss();
                Dialog evidence = PreviewDialogStyle.createTall(host, page);
                evidenceDialog = evidence;
                evidence.setOnDismissListener(ignored -> {
                    // The dismissal of the replaced dialog may be reported after evidenceDialog
                    // already points to the new one, so the field is cleared only if it still
                    // refers to this dialog.
                    if (evidenceDialog == evidence) evidenceDialog = null;
                });
                PreviewDialogStyle.showTall(evidence);
                PreviewDialogStyle.tallBody(evidence, page);
            }
            @Override public void onError(String message) {
                if (page(generation)) notice(storageError(message));
            }
        });
    }

    /** Summary text for sharing, followed by an app signature. */
    private String sharedSummaryText(JSONObject summary, boolean russian) {
        // The trimmed summary, then a blank line and a dash separator before the signature.
        return summaryText(summary).trim() + "\n\n——\n"
                + tr(russian,
                    "\u6765\u81ea\u4e07\u4fc4\u5927\u7ffb\u8bd1 App \u00b7 \u8ba9\u4e2d\u4fc4\u4ea4\u6d41\u66f4\u8f7b\u677e",
                    "Подготовлено в 万俄大翻译 App — общайтесь на русском и китайском без барьеров.");
    }

}
