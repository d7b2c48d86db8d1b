package com.shop.fasttranslate;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

final class AppAssistant {
    private static final int HISTORY_LIMIT = 96;

    private final Activity host;
    private final Host actions;
    private final AssistantMerchantMedia merchantMedia;

    private AssistantChatClient chatClient;
    private Dialog dialog;
    private LinearLayout transcript;
    private TranscriptScroll transcriptScroll;
    private ConversationSink conversationSink;
    private String accountRecordOwner = "";
    private final AttachmentRecordPolicy.Once emittedConversationRecords =
            new AttachmentRecordPolicy.Once();
    private final ArrayList<Message> history = new ArrayList<>();
    private final ArrayList<Message> earlierMessages = new ArrayList<>();
    private final IdentityHashMap<Object, ArrayList<ChatTurn>> fileTurns =
            new IdentityHashMap<>();
    // Creation time of each view in the transcript, used to keep it sorted.
    private final Map<View, Long> transcriptTimes = new IdentityHashMap<>();
    private final AssistantAttachmentUi attachments;
    private String rememberedScope = "";
    private JSONArray rememberedTurns = new JSONArray();
    private String lastOrdinaryQuestion = "";
    private String uploadQuestion = "";
    private AssistantAttachmentUi.Entry automaticAttachment;
    private AssistantAttachmentUi.Entry recentAttachment;
    private int ordinaryRequests;
    private int unrenderedMessages;
    private boolean historyLoaded;
    private boolean restoredPendingUploads;
    private boolean webSearchEnabled;
    private boolean closed;

    private static final class ChatTurn {
        final String question;
        final String reply;

        ChatTurn(String question, String reply) {
            this.question = question;
            this.reply = reply;
        }
    }

    // Sends the text to the sink in chunks; each chunk is sent at most once per account scope.
    private boolean emitConversationRecordOnce(String recordId, String sender, String text,
                                               String language) {
        if (closed || conversationSink == null || chatClient == null
                || !chatClient.isAuthenticated()
                || text == null || text.trim().isEmpty()) return false;
        List<String> chunks = AttachmentRecordPolicy.chunks(text);
        // Records claimed under one scope are claimed separately under another, because the scope
        // is part of the completion key; it falls back to the client's context scope until an
        // account owner is known.
        String scope = accountRecordOwner.isEmpty() ? chatClient.contextScope() : accountRecordOwner;
        for (int i = 0; i < chunks.size(); i++) {
            // A single chunk keeps the plain record id; several get 1-based suffixes, e.g. "r1"
            // split in three becomes "r1:chunk:1" to "r1:chunk:3".
            String chunkId = chunks.size() == 1 ? recordId
                    : recordId + ':' + "chunk:" + (i + 1);
            String completionKey = scope + ':' + chunkId;
            // The key is claimed before delivery, so a delivery that throws below leaves it
            // claimed.
            if (!emittedConversationRecords.claim(completionKey)) continue;
            // Only split records get a "part i/n" header; "ru" picks the Russian header and every
            // other language the Chinese one.
            String chunkText = chunks.size() == 1 ? chunks.get(i)
                    : ("ru".equals(language) ? "[Часть записи " : "[记录分段 ")
                            + (i + 1) + "/" + chunks.size() + "]\n" + chunks.get(i);
            try {
                conversationSink.onText(chunkId, sender, chunkText, language);
            } catch (RuntimeException ignored) {
                // A failed delivery must not abort the following chunks.
            }
        }
        // True even when every chunk was already claimed or failed; false only when the
        // preconditions above fail.
        return true;
    }

    private boolean followingLatest() {
        if (transcript == null || transcriptScroll == null) return true;
        return transcript.getHeight() - transcriptScroll.getScrollY()
                - transcriptScroll.getHeight() <= dp(48);
    }

    private void appendStoredMessage(Message message, boolean resumeMoving) {
        // Evicts until there is room, so after the add the history holds at most HISTORY_LIMIT
        // (96) messages.
        while (history.size() >= HISTORY_LIMIT) {
            // Evict the oldest message that does not hold live attachment controls.
            int evictIndex = 0;
            for (; evictIndex < history.size(); evictIndex++) {
                if (!protectsAttachmentControls(history.get(evictIndex))) break;
            }
            // When every message guards live upload controls, the oldest is evicted anyway so the
            // limit still holds.
            if (evictIndex == history.size()) evictIndex = 0;
            Message evicted = history.remove(evictIndex);
            // Rendered messages keep their view and move to the earlier list; unrendered ones free
            // their preview and lower the unrendered count, which never goes below zero.
            if (transcript != null && isRendered(evicted)) {
                earlierMessages.add(evicted);
            } else {
                releasePreview(evicted);
                if (unrenderedMessages > 0) unrenderedMessages--;
            }
        }
        // The first transcript row never has a top gap; getChildAt(0) is null when the transcript
        // is empty.
        if (transcript != null) setMessageTopMargin(transcript.getChildAt(0), 0);
        history.add(message);
        renderMessage(message);
        updateEarlierMessagesButton();
        scheduleConversationSave();
        if (resumeMoving) scrollToLatest();
    }

    /**
     * Protected are file messages whose upload has an id and is not yet complete.
     */
    private static boolean protectsAttachmentControls(Message message) {
        return "file".equals(message.kind) && message.attachment != null
                && !message.attachment.complete && !message.attachment.uploadId.isEmpty();
    }

    private boolean ownsInline(AssistantAttachmentUi.Entry entry, Dialog expected) {
        // The dialog must be the very instance the control was built in and still showing, so
        // callbacks from a dismissed or replaced dialog do nothing.
        if (closed || dialog != expected || expected == null || !expected.isShowing()
                || !attachments.owns(entry)) return false;
        // The entry must still be held by a message in history, compared by identity.
        for (Message message : history) if (message.attachment == entry) return true;
        return false;
    }

    private void updateAttachmentMessage(Message message) {
        AssistantAttachmentUi.Entry entry = message.attachment;
        if (entry == null) return;
        if ("confirm".equals(message.kind)) {
            boolean enabled = message.confirmationActive && attachments.canConfirm(
                    entry, message.confirmationQuestion, message.confirmationWeb);
            for (Button button : message.inlineButtons) button.setEnabled(enabled);
            return;
        }
        if (message.previewCard == null) return;
        loadAttachmentPreview(message);
        String status = attachmentStatus(entry);
        message.liveLabel.setText(status);
        message.previewCard.setContentDescription(
                fileHeading(entry.format, entry.name) + " · " + status);
        // Cards with no action yet, or with translate or summarize, hide the status line and drop
        // the badge's bottom margin from 15dp to 0.
        boolean actionCard = entry.action.isEmpty() || "translate".equals(entry.action)
                || "summarize".equals(entry.action);
        message.liveLabel.setVisibility(actionCard ? View.GONE : View.VISIBLE);
        FrameLayout.LayoutParams badgeLayout =
                (FrameLayout.LayoutParams) message.previewBadge.getLayoutParams();
        int badgeBottom = actionCard ? 0 : dp(15);
        // Layout params are only set on a change, to avoid needless layout passes.
        if (badgeLayout.bottomMargin != badgeBottom) {
            badgeLayout.bottomMargin = badgeBottom;
            message.previewBadge.setLayoutParams(badgeLayout);
        }
        // A paused entry shows no error text.
        String error = entry.cancelled ? "" : entry.error;
        message.fileError.setText(error);
        message.fileError.setVisibility(error.isEmpty() ? View.GONE : View.VISIBLE);
        boolean ownsCurrent = attachments.owns(entry) && !entry.wholeRejected;
        // Actions are offered only when the file's detected format matches the entry's whole
        // format.
        boolean directoryPlain = ownsCurrent && !entry.wholeFormat.isEmpty()
                && AssistantFilePolicy.format(entry.name, entry.mime).equals(entry.wholeFormat);
        if (actionCard || entry.complete) {
            updateAttachmentAction(message.leftFileAction, entry, "translate", directoryPlain, ownsCurrent);
            updateAttachmentAction(message.rightFileAction, entry, "summarize", directoryPlain, ownsCurrent);
            return;
        }
        boolean retry = ownsCurrent && !entry.processing;
        message.leftFileAction.setText(t("暂停", "Пауза"));
        // INVISIBLE rather than GONE keeps the button's space so the card does not shift.
        message.leftFileAction.setVisibility(entry.processing && ownsCurrent
                ? View.VISIBLE : View.INVISIBLE);
        message.leftFileAction.setEnabled(entry.processing && ownsCurrent);
        message.rightFileAction.setText(t(
                entry.cancelled ? "继续" : "重试", entry.cancelled ? "Продолжить" : "Повторить"));
        message.rightFileAction.setVisibility(retry ? View.VISIBLE : View.INVISIBLE);
        message.rightFileAction.setEnabled(retry);
    }

    private void updateAttachmentAction(Button button, AssistantAttachmentUi.Entry entry,
            String action, boolean directoryAllowed, boolean owned) {
        boolean translate = "translate".equals(action);
        boolean selected = action.equals(entry.action);
        boolean selectedDone = entry.completedAction(action);
        // Retry applies only to the selected action on an owned entry that is idle and incomplete.
        boolean retry = selected && owned && !entry.processing && !entry.complete;
        String label = t(translate ? "翻译" : "总结", translate ? "Перевести" : "Итоги");
        if (selectedDone) label = t(translate ? "已翻译" : "已总结",
                translate ? "Переведено" : "Итоги готовы");
        else if (selected && entry.processing) label += "\n" + attachmentStatus(entry);
        else if (retry) label += "\n" + t(entry.cancelled ? "继续" : "重试",
                entry.cancelled ? "Продолжить" : "Повторить");
        // Skips setText when the label is unchanged, avoiding a relayout.
        if (!label.contentEquals(button.getText())) button.setText(label);
        button.setVisibility(!directoryAllowed && !(selected && (entry.processing || retry))
                ? View.INVISIBLE : View.VISIBLE);
        // && binds tighter than ||: enabled for a retry, or when allowed, not yet done, idle, and
        // either no action is chosen or the last one finished.
        button.setEnabled(retry || directoryAllowed && !selectedDone && !entry.processing
                && (entry.action.isEmpty() || entry.complete));
    }

    private String attachmentStatus(AssistantAttachmentUi.Entry entry) {
        // Order matters: completion outranks a pause, and a pause outranks an error.
        if (entry.complete) return t("已完成", "Готово");
        if (entry.cancelled) return t("已暂停", "На паузе");
        if (!entry.error.isEmpty()) return t("未完成", "Не готово");
        if (!entry.processing) return t("待处理", "Выберите");
        if (entry.uploadPhase == null) return t("读取文件", "Чтение");
        switch (entry.uploadPhase) {
            case SENDING: return t("上传 ", "Загрузка ") + entry.uploadPercent + "%";
            case QUEUED: return t("等待模型", "В очереди");
            default: return t("模型处理中", "Обработка");
        }
    }

    private void followAttachment(AssistantAttachmentUi.Entry entry, String question, String buttonText) {
        if (!actions.allowPaidAction()) return;
        AssistantAttachmentUi.Entry current = attachments.followUp(
                entry, question, buttonText, lang(), webSearchEnabled);
        // Null means the original file can no longer be used, so the user must pick it again.
        if (current == null) {
            status(t("请重新选择原文件。", "Выберите оригинал файла ещё раз."));
            return;
        }
        recentAttachment = current;
        automaticAttachment = null;
        uploadQuestion = "";
        refreshAttachment(current);
    }

    // Sends a free-text question about the attachment together with its earlier turns.
    private void converseAttachment(AssistantAttachmentUi.Entry entry, String question) {
        if (actions.requiredUpdateBlocked()) return;
        JSONArray conversation = new JSONArray();
        // Earlier turns are keyed by the identity of the conversation owner and replayed as
        // user/assistant pairs.
        ArrayList<ChatTurn> turns = fileTurns.get(entry.conversationOwner);
        if (turns != null) for (ChatTurn turn : turns) {
            conversation.put(AppAssistant.chatMessage("user", turn.question));
            conversation.put(AppAssistant.chatMessage("assistant", turn.reply));
        }
        // The request is counted and the remembered chat context cleared even when the follow-up
        // below fails.
        ordinaryRequests++;
        lastOrdinaryQuestion = question;
        rememberedTurns = new JSONArray();
        rememberedScope = "";
        automaticAttachment = null;
        uploadQuestion = "";
        AssistantAttachmentUi.Entry current = attachments.followUp(
                entry, question, lang(), conversation, webSearchEnabled);
        if (current == null) {
            status(t("请重新选择原文件。", "Выберите оригинал файла ещё раз."));
            return;
        }
        recentAttachment = current;
        refreshAttachment(current);
    }

    private void leaveAttachmentConversation() {
        automaticAttachment = null;
        uploadQuestion = "";
        attachments.detachConversation();
    }

    private void resetAttachmentOwners() {
        automaticAttachment = null;
        recentAttachment = null;
        uploadQuestion = "";
        fileTurns.clear();
        // Clearing this flag lets pending upload cards be restored again.
        restoredPendingUploads = false;
        attachments.forgetOwners();
    }

    private void restorePendingUploadCards() {
        // Runs at most once per reset, and only after history is loaded.
        if (closed || !historyLoaded || restoredPendingUploads || !attachments.canRestoreUploads()) return;
        restoredPendingUploads = true;
        for (AssistantAttachmentUi.Entry entry : attachments.restoreUploads()) {
            Message existing = null;
            for (Message message : history) {
                // A card matches by local event id and file kind.
                if (!entry.localEventId.equals(message.id) || !"file".equals(message.kind)) continue;
                existing = message;
                break;
            }
            if (existing == null) {
                Message restored = new Message(true, "", entry);
                restored.kind = "file";
                restored.id = entry.localEventId;
                // Restored cards are appended without scrolling.
                appendStoredMessage(restored, false);
            } else {
                existing.attachment = entry;
                if (existing.renderedView != null && transcript != null) {
                    // The card is rebuilt with its new entry; insertion by creation time puts it
                    // back in its old place.
                    removeTranscriptView(existing.renderedView);
                    renderMessage(existing);
                }
            }
            if (!entry.archiveEvent.isEmpty()) {
                attachmentRecordState(entry).fileEventId = entry.archiveEvent;
            }
        }
    }

    private void renderMessage(Message message) {
        renderMessage(message, false);
    }

    private void renderMessage(Message message, boolean afterEqualTime) {
        if (transcript == null) return;
        // References to the previous view's controls are dropped before building a new view.
        message.inlineButtons.clear();
        message.liveLabel = null;
        message.rightFileAction = null;
        message.leftFileAction = null;
        message.fileError = null;
        if (!message.user) {
            // Assistant text the media helper recognises is shown as media instead of a bubble,
            // ahead of the file and confirm kinds.
            View mediaView = merchantMedia.create(message.text, lang());
            if (mediaView != null) {
                LinearLayout.LayoutParams mediaParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                mediaParams.gravity = Gravity.START;
                addMessageView(message, mediaView, mediaParams, afterEqualTime);
                return;
            }
        }
        if ("file".equals(message.kind)) { renderAttachmentCard(message, afterEqualTime); return; }
        if ("confirm".equals(message.kind)) {
            renderAttachmentConfirmation(message, afterEqualTime);
            return;
        }
        TextView text = conversationBubble(message.text, message.user, 0);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = message.user ? Gravity.END : Gravity.START;
        LinearLayout bubble = new BubbleColumn(host, false);
        bubble.addView(text, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        for (AssistantChatClient.Source source : message.sources) {
            TextView sourceView = text("↗ " + source.title, 12, 0xFF626262, false);
            sourceView.setMaxLines(2);
            sourceView.setEllipsize(TextUtils.TruncateAt.END);
            sourceView.setPadding(dp(5), dp(5), dp(5), dp(5));
            sourceView.setOnClickListener(click -> openSource(source.url));
            LinearLayout.LayoutParams sourceParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            sourceParams.topMargin = dp(3);
            bubble.addView(sourceView, sourceParams);
        }
        addMessageView(message, bubble, params, afterEqualTime);
    }

    private TextView conversationBubble(String text, boolean user, int maxDp) {
        TextView view = text(text, 15, user ? 0xFFFFFFFF : 0xFF171717, false);
        view.setBackground(new ConversationBubbleDrawable(host,
                user ? 0xFF282828 : 0xFFF5F5F5, user));
        view.setPadding(dp(user ? 12 : 22), dp(8), dp(user ? 22 : 12), dp(8));
        view.setMinHeight(dp(40));
        if (maxDp > 0) view.setMaxWidth(dp(maxDp));
        view.setOnLongClickListener(click -> {
            copyChatText(view.getText().toString());
            return true;
        });
        return view;
    }

    /**
     * E.g. 1000px with a 100px margin gives min(840, 900) = 840; 200px gives min(168, 100) = 100;
     * never less than 1.
     */
    static int peerBubbleLimit(int available, int endMarginPx) {
        // At most 84% of the width, and always leaving the end margin free.
        return Math.max(1, Math.min((int) (available * 0.84f), available - endMarginPx));
    }

    private void addMessageView(Message message, View view,
                                LinearLayout.LayoutParams params, boolean afterEqualTime) {
        message.renderedView = view;
        insertTranscriptView(view, params, message.createdAt, afterEqualTime);
    }

    private void insertTranscriptView(View view, LinearLayout.LayoutParams params, long time,
                                      boolean afterEqualTime) {
        // Insertion sort by time; equal times go before existing views unless afterEqualTime.
        int index = transcript.getChildCount();
        while (index > 0) {
            Long previous = transcriptTimes.get(transcript.getChildAt(index - 1));
            if (previous == null || previous < time
                    || previous == time && !afterEqualTime) break;
            index--;
        }
        transcriptTimes.put(view, time);
        // A new first row takes no gap, and the former first row gets the normal 5dp gap.
        if (index == 0) setMessageTopMargin(transcript.getChildAt(0), dp(5));
        params.topMargin = index == 0 ? 0 : dp(5);
        transcript.addView(view, index, params);
    }

    private void removeTranscriptView(View view) {
        if (view == null || transcript == null) return;
        transcriptTimes.remove(view);
        transcript.removeView(view);
        // After removal the new first row loses its gap.
        setMessageTopMargin(transcript.getChildAt(0), 0);
    }

    private static final class BubbleColumn extends LinearLayout {
        private final boolean fill;
        private final int clearance;

        BubbleColumn(Context context, boolean fill) {
            super(context);
            this.fill = fill;
            setOrientation(LinearLayout.VERTICAL);
            // Clearance is 38dp in pixels, the width a bubble always leaves free.
            clearance = Math.round(
                    context.getResources().getDisplayMetrics().density * 38f);
        }

        @Override
        protected void onMeasure(int wSpec, int hSpec) {
            // Unspecified widths pass through; otherwise the width is capped by peerBubbleLimit,
            // exactly when fill is set and at most otherwise.
            int specifiedWidth = MeasureSpec.getMode(wSpec) == MeasureSpec.UNSPECIFIED
                    ? wSpec
                    : MeasureSpec.makeMeasureSpec(
                            peerBubbleLimit(MeasureSpec.getSize(wSpec), clearance),
                            fill ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
            super.onMeasure(specifiedWidth, hSpec);
        }
    }
}
