package com.shop.fasttranslate;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class HistoryMeetingController implements AutoCloseable {
    private final Activity host;
    private final ConversationHistoryStore store;
    private boolean closed;

    private Dialog dialog;
    private Dialog deletionDialog;
    private Dialog photoHistoryDialog;
    private Dialog evidenceDialog;
    private TextView heading;
    private LinearLayout content;
    private MeetingSummaryClient client;
    private LegacyRecordingHistoryController legacyRecordings;
    private long pageGeneration;
    private int titleBudget;
    private boolean titleBusy;
    private int titleGeneration;
    /**
     * The UI is Russian only when the default locale language is "ru". Every other locale gets
     * "zh".
     */
    private String uiLanguage = !"ru".equals(Locale.getDefault().getLanguage()) ? "zh" : "ru";
    private String generatingId = "";
    private long summaryGeneration;
    private Runnable visibilityChanged;
    private AssistantChatClient.Handle titleRequest;
    private String visibleId = "";
    private String visibleMeetingId = "";
    private int visibleOffset;

    /**
     * Each asynchronous callback below returns early unless page(generation) holds for the
     * generation passed in, so results that arrive after the page is rebuilt touch no views.
     */
    private void renderPhotoDetail(
        ConversationHistoryStore.Detail detail,
        String historyId,
        int newestOffset,
        int scroll,
        long generation
    ) {
        // This is cleared so that deleting an entry from a photo page captures an empty meeting
        // id. With an empty id, cancelSummaryForDeletion does nothing.
        visibleMeetingId = "";
        heading.setText(ui("图片翻译", "Фото и перевод"));
        content.removeAllViews();
        TextView title = text(historyTitle(detail.session), 21, 0xff171717, true);
        content.addView(title, spacing(-1, 0, 12, 5));
        content.addView(
            text(
                date(detail.session.startedAt)
                    + "  ·  "
                    + detail.totalEntries
                    + ui(" 段译文", " фрагм. перевода"),
                12,
                0xff626262,
                false
            ),
            spacing(-1, 0, 0, 12)
        );
        ImageView image = new ImageView(host);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setBackground(round(0xfff5f5f5, 0, 12));
        image.setContentDescription(ui("查看照片，可放大", "Открыть и увеличить фото"));
        content.addView(image, new LinearLayout.LayoutParams(-1, dp(240)));
        TextView photoHint = text(
            ui("点击照片放大，双指缩放、点文字框查看原译文", "Нажмите на фото. Увеличьте двумя пальцами и выберите рамку."),
            12,
            0xff626262,
            false
        );
        content.addView(photoHint, spacing(-1, 0, 7, 14));
        LinearLayout analysisBlocks = column();
        // The container is added now, ahead of the translation section, so the intro loaded later
        // appears above the entries whatever the callback timing.
        content.addView(analysisBlocks);
        HashSet<String> archivedEntries = new HashSet<>();
        for (ConversationHistoryStore.Entry candidate : detail.entries) {
            archivedEntries.add(candidate.id);
        }
        store.loadPhotoTranslation(historyId, new ConversationHistoryStore.Callback<>() {
            @Override
            public void onResult(ConversationHistoryStore.PhotoTranslation photo) {
                if (!page(generation) || photo == null) {
                    return;
                }
                // This is created before the try block so that a parse failure still hands the
                // viewer an empty array. If getJSONObject throws partway through, the blocks
                // already collected are kept.
                JSONArray visibleBlocks = new JSONArray();
                try {
                    JSONObject saved = new JSONObject(photo.resultJson);
                    JSONObject intro = saved.optJSONObject("intro");
                    String introText = intro == null ? "" : intro.optString("text", "").trim();
                    if (!introText.isEmpty()) {
                        analysisBlocks.addView(
                            text(ui("图片简介", "Описание фото"), 15, 0xff171717, true),
                            spacing(-1, 0, 0, 6)
                        );
                        analysisBlocks.addView(
                            selectable(introText, 14, 0xff626262),
                            spacing(-1, 0, 0, 14)
                        );
                    }
                    JSONArray blocks = saved.optJSONArray("blocks");
                    if (blocks == null || blocks.length() == 0) {
                        photoHint.setText(ui(
                            "点击照片放大，原文和译文保留在下方",
                            "Нажмите, чтобы увеличить фото. Оригинал и перевод — ниже."
                        ));
                    }
                    if (blocks != null) {
                        // Only blocks whose entries are still visible are shown on the photo.
                        for (int index = 0; index < blocks.length(); index++) {
                            // Entry ids for photo blocks follow "photo:<photoId>:photo:<index>".
                            // For example, photoId "a1" and block 2 give "photo:a1:photo:2". A
                            // block is passed to the viewer only if its entry is still in
                            // detail.entries. Blocks whose entries were hidden are dropped, and
                            // the kept blocks keep their original order.
                            String entryId = "photo:" + photo.photoId + ":photo:" + index;
                            if (archivedEntries.contains(entryId)) {
                                visibleBlocks.put(blocks.getJSONObject(index));
                            }
                        }
                    }
                } catch (Exception ignored) {
                    // An unreadable saved result still leaves the photo and the entries below.
                }
                // The thumbnail loader gets the same page check, so a stale page is not updated.
                PhotoHistoryViewer.thumbnail(image, photo.jpegFile, () -> page(generation));
                image.setOnClickListener(v -> {
                    if (!page(generation)) {
                        return;
                    }
                    // Only one photo viewer stays open. The previous one is dismissed before the
                    // new one replaces the field.
                    if (photoHistoryDialog != null) {
                        photoHistoryDialog.dismiss();
                    }
                    photoHistoryDialog = PhotoHistoryViewer.open(
                        host,
                        photo.jpegFile,
                        visibleBlocks,
                        russianUi()
                    );
                });
            }

            @Override
            public void onError(String message) {
                if (page(generation)) {
                    notice(ui(
                        "照片暂时无法读取，译文仍保留在下方",
                        "Фото недоступно. Сохранённый перевод доступен ниже."
                    ));
                }
            }
        });
        section(ui("译文", "Перевод"));
        if (detail.entries.isEmpty()) {
            content.addView(
                text(ui("暂无可显示的译文", "Нет доступного перевода"), 14, 0xff626262, false)
            );
        }
        for (ConversationHistoryStore.Entry entry : detail.entries) {
            addUtterance(content, entry, russianUi(), true);
        }
        restoreScroll(generation, scroll);
    }

    private ImageButton deleteButton(String label, Runnable action) {
        ImageButton button = new ImageButton(host);
        button.setImageDrawable(UiIcons.drawable("delete", 0xff626262));
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int padding = dp(7);
        button.setPadding(padding, padding, padding, padding);
        button.setBackground(touch(Color.TRANSPARENT, Color.TRANSPARENT, 8));
        button.setContentDescription(label);
        button.setOnClickListener(v -> action.run());
        return button;
    }

    private void confirmHistoryDeletion(ConversationHistoryStore.SessionSummary session) {
        String message = ui("删除这条历史记录？", "Удалить запись из истории?");
        confirmDeletion(message, () -> {
            // Group ids carry the "group:" prefix, which substring(6) strips. For example,
            // "group:42" gives "42". The legacy copy is hidden before the store request starts.
            if (legacyRecordings != null && session.id.startsWith("group:")) {
                legacyRecordings.hideGroup(session.id.substring(6));
            }
            store.hideHistory(session.id, new ConversationHistoryStore.Callback<>() {
                @Override
                public void onResult(Boolean changed) {
                    if (closed) {
                        return;
                    }
                    // If a summary is being generated for this meeting, it is cancelled, because
                    // its source entries have changed.
                    cancelSummaryForDeletion(session.meetingId);
                    afterVisibilityChange();
                    showList(0);
                }

                @Override
                public void onError(String error) {
                    if (!closed) {
                        notice(storageError(error));
                    }
                }
            });
        });
    }

    private void confirmEntryDeletion(ConversationHistoryStore.Entry entry) {
        // The visible ids and offset are captured when the dialog opens. This means a later
        // navigation does not change which page is reloaded after the deletion.
        String historyId = visibleId;
        String meetingId = visibleMeetingId;
        int offset = visibleOffset;
        String message = ui("删除这条翻译？", "Удалить эту реплику?");
        confirmDeletion(message, () -> {
            if (legacyRecordings != null) {
                legacyRecordings.hideEntry(entry.id);
            }
            store.hideEntry(entry.id, new ConversationHistoryStore.Callback<>() {
                @Override
                public void onResult(Boolean changed) {
                    if (closed) {
                        return;
                    }
                    cancelSummaryForDeletion(meetingId);
                    afterVisibilityChange();
                    // The open viewers may still show the entry that was just hidden, so they are
                    // closed before the page reloads.
                    if (evidenceDialog != null) {
                        evidenceDialog.dismiss();
                    }
                    if (photoHistoryDialog != null) {
                        photoHistoryDialog.dismiss();
                    }
                    if (!historyId.isEmpty()) {
                        // The offset is clamped so that a negative value never reaches showDetail.
                        showDetail(historyId, Math.max(0, offset));
                    } else {
                        showList(0);
                    }
                }

                @Override
                public void onError(String error) {
                    if (!closed) {
                        notice(storageError(error));
                    }
                }
            });
        });
    }

    /**
     * Activity state is checked both here and again on confirm, because the activity can finish
     * while the dialog is open. Only one confirmation dialog exists at a time.
     */
    private void confirmDeletion(String message, Runnable action) {
        if (closed || host.isFinishing() || host.isDestroyed()) {
            return;
        }
        if (deletionDialog != null) {
            deletionDialog.dismiss();
        }
        LinearLayout panel = column();
        panel.setPadding(dp(20), dp(22), dp(20), dp(18));
        panel.setBackground(round(0xffffffff, 0, 20));
        panel.setClipToOutline(true);
        TextView title = text(message, 18, 0xff171717, true);
        title.setGravity(Gravity.CENTER);
        panel.addView(title, spacing(-1, 0, 0, 20));
        Dialog confirmation = new Dialog(
            host,
            android.R.style.Theme_Material_Light_Dialog_NoActionBar
        );
        confirmation.setOwnerActivity(host);
        confirmation.setContentView(panel);
        confirmation.setCanceledOnTouchOutside(true);
        LinearLayout buttons = actions();
        Button cancel = button(ui("取消", "Отмена"), confirmation::dismiss);
        cancel.setId(android.R.id.button2);
        cancel.setBackground(touch(0xfff5f5f5, Color.TRANSPARENT, 12));
        cancel.setTextColor(0xff171717);
        Button confirm = button(ui("删除", "Удалить"), () -> {
            confirmation.dismiss();
            if (!closed && !host.isFinishing() && !host.isDestroyed()) {
                action.run();
            }
        });
        confirm.setId(android.R.id.button1);
        confirm.setBackground(touch(0xff171717, Color.TRANSPARENT, 12));
        confirm.setTextColor(0xffffffff);
        buttons.addView(
            cancel,
            new LinearLayout.LayoutParams(0, dp(44), 1f)
        );
        LinearLayout.LayoutParams confirmParams = new LinearLayout.LayoutParams(
            0,
            dp(44),
            1f
        );
        confirmParams.setMarginStart(dp(10));
        buttons.addView(confirm, confirmParams);
        panel.addView(
            buttons,
            new LinearLayout.LayoutParams(-1, -2)
        );
        deletionDialog = confirmation;
        confirmation.setOnDismissListener(finished -> {
            // Dismissing an older dialog triggers its listener after it has been replaced. The
            // identity check keeps that listener from clearing the newer dialog.
            if (deletionDialog == confirmation) {
                deletionDialog = null;
            }
        });
        confirmation.show();
        Window window = confirmation.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(0.28f);
            window.setGravity(Gravity.CENTER);
            // The width is the screen width minus dp(48), kept between dp(220) and dp(360). The
            // height wraps the content.
            int maximumWidth = host.getResources().getDisplayMetrics().widthPixels - dp(48);
            window.setLayout(Math.min(dp(360), Math.max(dp(220), maximumWidth)), -2);
        }
    }

    /**
     * This acts only when the meeting being deleted from is the one whose summary is currently
     * generating. Empty or null ids return without change.
     */
    private void cancelSummaryForDeletion(String meetingId) {
        if (meetingId == null || meetingId.isEmpty() || !meetingId.equals(generatingId)) {
            return;
        }
        summaryGeneration++;
        if (client != null) {
            client.cancelAll();
        }
        // The id is copied before generatingId is cleared, because the failure is recorded under
        // the cancelled id.
        String cancelledId = generatingId;
        generatingId = "";
        store.markSummaryFailed(
            cancelledId,
            ui(
                "原话已调整，请重新生成总结",
                "Реплики изменились. Создайте итоги заново."
            ),
            null
        );
        publish();
    }

    /**
     * Any pending title request is cancelled and the title queue and budget are reset, because
     * hidden entries can change the titles. titleGeneration advances on every call.
     */
    private void afterVisibilityChange() {
        titleGeneration++;
        if (titleRequest != null) {
            titleRequest.cancel();
        }
        titleRequest = null;
        titleBusy = false;
        titleBudget = 0;
        clearTitleQueue();
        if (visibilityChanged != null) {
            visibilityChanged.run();
        }
        requestArchiveSync();
    }

    private void renderMeeting(ConversationHistoryStore.Meeting meeting) {
        boolean russian = russianUi();
        // While a meeting is active, only the note is shown. The saved summary, the archives and
        // the error note are all skipped.
        if (meeting.isActive()) {
            content.addView(
                text(ui(
                    "对话仍在记录，结束后可生成总结。",
                    "Разговор ещё записывается. Итоги доступны после завершения."
                ), 14, 0xff626262, false)
            );
            return;
        }
        // A saved summary takes precedence over archives. If it fails to parse, only a note is
        // shown and archives are not queried.
        if (!meeting.summaryJson.isEmpty()) {
            try {
                renderSavedSummary(meeting, new JSONObject(meeting.summaryJson), russian);
            } catch (JSONException exception) {
                content.addView(
                    text(
                        ui("总结暂时无法显示，原始对话仍在下方。", "Не удалось показать итоги. Исходные сообщения доступны ниже."),
                        14,
                        0xff626262,
                        false
                    )
                );
            }
            return;
        }
        // The placeholder is added before the error note, so an archive that loads later still
        // appears above it. If the list comes back empty, the placeholder stays empty.
        LinearLayout saved = column();
        content.addView(saved);
        // The page generation is captured at request time, so that archives arriving for a
        // replaced page are ignored.
        long owner = pageGeneration;
        store.listSummaryArchives(
            meeting.historyId,
            new ConversationHistoryStore.Callback<>() {
                @Override
                public void onResult(List<ConversationHistoryStore.SummaryArchive> archives) {
                    if (!page(owner) || archives.isEmpty()) {
                        return;
                    }
                    ConversationHistoryStore.SummaryArchive archive = preferredArchive(archives);
                    saved.addView(
                        text(
                            ui("原话已更新，以下保留此前已保存的总结。", "Реплики обновлены. Ниже сохранён предыдущий итог."),
                            13,
                            0xff626262,
                            false
                        )
                    );
                    renderArchiveInto(saved, archive, false);
                }
            }
        );
        // The retry note is hidden while this meeting's summary is being regenerated.
        if (!meeting.error.isEmpty() && !meeting.id.equals(generatingId)) {
            content.addView(
                text(
                    ui("上次总结未完成，可以重新生成。", "Не удалось завершить анализ. Попробуйте ещё раз."),
                    13,
                    0xff626262,
                    false
                ),
                spacing(-1, 0, 0, 9)
            );
        }
    }

    /**
     * This returns the first archive whose language matches the UI, or the first archive
     * otherwise. The list must not be empty, and the only caller checks this before calling.
     */
    private ConversationHistoryStore.SummaryArchive preferredArchive(
        List<ConversationHistoryStore.SummaryArchive> archives
    ) {
        for (ConversationHistoryStore.SummaryArchive archive : archives) {
            if (uiLanguage.equals(archive.language)) {
                return archive;
            }
        }
        return archives.get(0);
    }
}
