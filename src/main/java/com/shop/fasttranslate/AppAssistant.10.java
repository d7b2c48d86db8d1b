package com.shop.fasttranslate;
import android.app.Dialog;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

final class AppAssistant {
    private static final class ChatTurn {
        final String question;
        final String reply;

        ChatTurn(String question, String reply) {
            this.question = question;
            this.reply = reply;
        }
    }

    private static final class AttachmentRecordState {
        final String id = UUID.randomUUID().toString();
        final String owner;
        String fileEventId;
        boolean fileSent;
        boolean taskSent;
        String lastTerminal = "";
        int attempt;
        boolean processing;
        AssistantOriginalUpload.Status originalStatus;

        AttachmentRecordState(String owner) { this.owner = owner; }
    }

    private final AssistantAttachmentUi attachments;
    private TextView questionCount;
    private EditText input;
    private final ArrayList<Message> history = new ArrayList<>();
    private final IdentityHashMap<Object, ArrayList<ChatTurn>> fileTurns =
            new IdentityHashMap<>();
    private AssistantAttachmentUi.Entry automaticAttachment;
    private AssistantAttachmentUi.Entry recentAttachment;
    private AssistantAvatarView portrait;
    private boolean speaking;
    private String attachmentArchiveConversation = "";
    private final LinkedHashMap<AssistantAttachmentUi.Entry, AttachmentRecordState> attachmentRecordStates =
            new LinkedHashMap<>();
    private String accountRecordOwner = "";
    private AssistantChatClient chatClient;
    private int chatFailure;
    private TextView chatStatus;
    private boolean closed;
    private ConversationSink conversationSink;
    private Dialog dialog;
    private boolean expandedQuestionDraft;
    private String failedQuestion;
    private boolean failedWebSearch;
    private boolean historyLoaded;
    private boolean listening;
    private String pendingQuestion;
    private boolean pendingWebSearch;
    private Button retryButton;
    private String unpublishedLocalAnswer;
    private Button voiceButton;
    private boolean voiceFinishing;
    private int voiceGeneration;
    private boolean welcoming;
    private String uploadQuestion = "";

    private void refreshComposer() {
        int length = input == null ? 0 : input.getText().length();
        boolean longDraft = length > 280;
        // When an expanded draft shrinks back under 280, the normal length filter is restored. The
        // status is cleared only if it still shows the long-question message, so other statuses
        // survive.
        if (expandedQuestionDraft && !longDraft) {
            expandedQuestionDraft = false;
            input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(280)});
            if (chatStatus != null && longQuestionMessage().contentEquals(chatStatus.getText())) {
                status("");
            }
        }
        if (questionCount != null) {
            questionCount.setText(length + " / 280"
                    + t(" · 请缩短后发送", " · сократите текст"));
            questionCount.setVisibility(longDraft ? View.VISIBLE : View.GONE);
        }
        // Send is allowed only with no pending question, no voice input, a draft of at most 280
        // characters, and non-blank text.
        refreshSendButton(pendingQuestion == null && !listening && !longDraft
                && input != null && !input.getText().toString().trim().isEmpty());
        if (input != null) input.setEnabled(!listening);
        if (voiceButton != null) {
            voiceButton.setEnabled(pendingQuestion == null && !voiceFinishing && !longDraft);
        }
        refreshVoiceButton();
    }

    private void refreshChatState() {
        refreshComposer();
        // Retry and status are left alone while listening or when no dialog is shown.
        if (dialog == null || listening) return;
        // A 422 failure never offers retry.
        retryButton.setVisibility(failedQuestion == null || chatClient == null
                || chatFailure == 422 ? View.GONE : View.VISIBLE);
        // A 402 failure with a blocked balance turns retry into a top-up button.
        retryButton.setText(chatFailure == 402 && AccountRequestHeaders.balanceBlocked()
                ? t("充值", "Пополнить")
                : t(failedWebSearch ? "重试深度" : "重试",
                failedWebSearch ? "Повторить анализ" : "Повторить"));
        // Status priority is pending question, then greeting, then history restore, then the
        // failure message.
        if (pendingQuestion != null) {
            portrait.setState(AssistantAvatarView.State.THINKING);
            status(t(pendingWebSearch ? "正在深度思考并搜索…" : "正在回答…",
                    pendingWebSearch ? "Анализирую и ищу…" : "Готовлю ответ…"));
        } else if (welcoming) {
            portrait.setState(AssistantAvatarView.State.THINKING);
            status(t("正在打招呼…", "Готовлю приветствие…"));
        } else if (!historyLoaded) {
            status(t("正在恢复聊天…", "Восстанавливаем переписку…"));
        } else {
            if (!speaking) restorePortrait();
            status(failedQuestion == null ? "" : chatFailureMessage());
        }
    }

    private void answer(String reply, String speech) {
        answer(reply, speech, false);
    }

    private void answer(String reply, String speech, boolean unlockForSpeech) {
        answer(reply, speech, unlockForSpeech, "");
    }

    private void answer(String reply, String speech, boolean unlockForSpeech, String mediaJson) {
        // Bumping the generation invalidates every earlier answer, voice and display callback, so
        // a late callback from a superseded answer returns without touching the chat.
        final int generation = ++voiceGeneration;
        final String answer = reply;
        // This holds the reply until it is displayed; display clears it.
        unpublishedLocalAnswer = reply;
        status(t("准备回答…", "Готовлю ответ…"));
        if (portrait != null) portrait.setState(AssistantAvatarView.State.THINKING);
        // Single-element arrays let the lambdas share mutable state, because captured locals must
        // be effectively final.
        final boolean[] shown = {false};
        final Runnable[] display = new Runnable[1];
        display[0] = () -> {
            if (generation != voiceGeneration || dialog == null || shown[0]) return;
            shown[0] = true;
            unpublishedLocalAnswer = null;
            status("");
            if (unlockForSpeech) {
                Message message = new Message(false, answer);
                appendStoredMessage(message, followingLatest());
                emitConversationRecordOnce(message.id, "assistant", answer, lang());
                appendMerchantMedia(mediaJson);
            } else {
                appendMessage(false, answer);
            }
        };
        // display is passed both directly and inside the completion callback; shown[0] makes sure
        // the reply is appended only once, whichever of the two runs first.
        speak(speech, answer, portrait, display[0], () -> {
            if (generation != voiceGeneration || dialog == null) return;
            display[0].run();
            restorePortrait();
        });
    }

    private void appendMessage(boolean user, String text) {
        appendMessage(user, text, Collections.emptyList());
    }

    private void appendMessage(boolean user, String text, List<AssistantChatClient.Source> sources) {
        Message message = new Message(user, text, null, sources);
        appendStoredMessage(message, true);
        if (user) {
            // The conversation is flushed before a user record only once history has loaded.
            if (historyLoaded) flushConversation();
            emitConversationRecordOnce(message.id, "user", text, lang());
        }
    }

    private void appendAttachment(AssistantAttachmentUi.Entry entry) {
        automaticAttachment = entry;
        recentAttachment = entry;
        Message card = new Message(true, "", entry);
        card.kind = "file";
        attachmentRecordState(entry).fileEventId = card.id;
        entry.localEventId = card.id;
        entry.archiveEvent = card.id;
        entry.archiveConversation = attachmentArchiveConversation;
        appendStoredMessage(card, true);
        refreshAttachment(entry);
    }

    private void refreshAttachment(AssistantAttachmentUi.Entry changed) {
        syncAttachmentRecordState(changed);
        if (changed.originalStatus != null && !changed.localEventId.isEmpty()) {
            for (Message item : history) {
                if (changed.localEventId.equals(item.id)
                        && item.attachment != null) {
                    item.attachment.originalStatus = changed.originalStatus;
                    attachmentRecordState(item.attachment).originalStatus = changed.originalStatus;
                    updateAttachmentMessage(item);
                    break;
                }
            }
        }
        // automaticAttachment and uploadQuestion are cleared before the question is sent, so later
        // refreshes of the same entry do not ask it again.
        if (automaticAttachment == changed && changed.metadataReady
                && !attachments.awaitingValidation(changed) && changed.action.isEmpty()
                && dialog != null && !closed) {
            String question = uploadQuestion;
            automaticAttachment = null;
            uploadQuestion = "";
            if (!question.isEmpty()) converseAttachment(changed, question);
        }
        if (!changed.action.isEmpty()) {
            Message existing = null;
            for (Message item : history) {
                // A card matches either by the same entry instance, or by the same local event id
                // with the same conversation owner by reference.
                if ("file".equals(item.kind) && (item.attachment == changed
                        || changed.localEventId.equals(item.id) && item.attachment != null
                        && item.attachment.conversationOwner == changed.conversationOwner)) {
                    existing = item;
                    break;
                }
            }
            // Completed entries never get a new task card.
            if (existing == null && !changed.complete) {
                Message task = new Message(true, "", changed);
                task.kind = "file";
                // The card keeps an existing local event id, so the card and its records share one
                // id.
                task.id = changed.localEventId.isEmpty() ? task.id : changed.localEventId;
                changed.localEventId = task.id;
                appendStoredMessage(task, followingLatest());
            } else if (existing != null && !changed.complete) {
                existing.attachment = changed;
            }
        }
        for (Message item : history) {
            if (item.attachment == changed) updateAttachmentMessage(item);
        }
        if (changed == recentAttachment && changed.conversation != null && dialog != null) {
            if (!listening && (changed.processing || pendingQuestion == null)) {
                if (changed.processing && !speaking) {
                    portrait.setState(AssistantAvatarView.State.THINKING);
                } else if (!speaking) {
                    restorePortrait();
                }
            }
        }
        scheduleConversationSave();
    }

    private void appendAttachmentPart(AssistantAttachmentUi.Entry entry, AssistantAttachmentUi.Item item) {
        // Parts are matched by item identity, so the same item is never appended twice.
        for (Message existingPart : history) {
            if (existingPart.attachmentItem == item) return;
        }
        if (item.result.conversational) {
            String reply = item.result.translation;
            Message part = new Message(false, reply, entry, item.result.sources);
            part.kind = "part";
            part.attachmentItem = item;
            appendStoredMessage(part, followingLatest());
            syncAttachmentAnswer(entry, item, part);
            // Turns are remembered only for an authenticated client and only when neither the
            // instruction nor the reply contains credential text.
            if (chatClient != null && chatClient.isAuthenticated()
                    && !AssistantChatClient.hasCredentialText(entry.instruction)
                    && !AssistantChatClient.hasCredentialText(reply)) {
                ArrayList<ChatTurn> scope = fileTurns.get(entry.conversationOwner);
                if (scope == null) {
                    // When 96 owners are tracked, the whole map is cleared rather than evicting
                    // one. Keys compare by reference, so equal but distinct owners are kept apart.
                    if (fileTurns.size() >= 96) fileTurns.clear();
                    scope = new ArrayList<>();
                    fileTurns.put(entry.conversationOwner, scope);
                }
                // At most three turns are kept per owner; the oldest is dropped, and each reply is
                // cut to 450 characters.
                if (scope.size() == 3) scope.remove(0);
                scope.add(new ChatTurn(entry.instruction, truncate(reply, 450)));
            }
            if (dialog != null && !listening) {
                // Bumping the generation cancels callbacks of any answer still pending before the
                // part is spoken.
                voiceGeneration++;
                speak(null, reply, portrait, () -> {}, this::restorePortrait, true);
            }
        } else {
            StringBuilder text = new StringBuilder(item.result.translation);
            if (!item.result.explanation.isEmpty()) {
                // The blank-line separator is added only when the translation is non-empty.
                if (text.length() > 0) text.append("\n\n");
                text.append(item.result.explanation);
            }
            Message part = new Message(false, text.toString(), entry);
            part.kind = "part";
            part.attachmentItem = item;
            appendStoredMessage(part, followingLatest());
            syncAttachmentAnswer(entry, item, part);
        }
    }

    private void appendAttachmentConfirmation(AssistantAttachmentUi.Entry entry,
            String question, boolean web) {
        // Earlier confirmations for this entry are deactivated so only the newest stays active.
        for (Message item : history) {
            if (item.attachment != entry || !"confirm".equals(item.kind)) continue;
            item.confirmationActive = false;
            updateAttachmentMessage(item);
        }
        Message confirmation = new Message(false, t("这条要求用于文件，还是作为普通问题？",
                "Применить задачу к файлу или задать обычный вопрос?"), entry);
        confirmation.kind = "confirm";
        confirmation.confirmationQuestion = question;
        confirmation.confirmationWeb = web;
        appendStoredMessage(confirmation, true);
    }

    private AttachmentRecordState attachmentRecordState(AssistantAttachmentUi.Entry entry) {
        AttachmentRecordState state = attachmentRecordStates.get(entry);
        if (state == null) {
            // The owner is captured at creation; maySyncAttachment compares it with the current
            // account, so records stop once the account changes.
            state = new AttachmentRecordState(accountRecordOwner);
            attachmentRecordStates.put(entry, state);
            // Insertion order makes this drop the oldest tracked entry until at most 96 remain. An
            // evicted entry that is seen again gets a fresh state with a new id and cleared sent
            // flags.
            while (attachmentRecordStates.size() > 96) {
                attachmentRecordStates.remove(attachmentRecordStates.keySet().iterator().next());
            }
        }
        return state;
    }

    private boolean maySyncAttachment(AssistantAttachmentUi.Entry entry, AttachmentRecordState state) {
        return !closed && attachments.owns(entry)
                && conversationSink != null && chatClient != null && chatClient.isAuthenticated()
                && AttachmentRecordPolicy.sameOwner(state.owner, accountRecordOwner);
    }

    private void syncAttachmentFileRecord(AssistantAttachmentUi.Entry entry,
            AttachmentRecordState state, String safeName, String language) {
        if (state.fileEventId == null || state.fileSent) return;
        boolean ru = "ru".equals(language);
        String type = AppAssistant.fileBadge(entry.format, safeName);
        // A generic FILE badge is shown as IMG for image MIME types.
        if ("FILE".equals(type) && entry.mime.startsWith("image/")) type = "IMG";
        String text = (ru ? "[Запись о вложении]\nФайл: " : "[附件记录]\n文件：")
                + safeName + (ru ? "\nТип: " : "\n类型：") + type;
        // fileSent follows the emit result, so a refused record stays pending and is retried.
        state.fileSent = emitConversationRecordOnce(state.fileEventId, "user", text, language);
    }

    private void syncAttachmentRecordState(AssistantAttachmentUi.Entry entry) {
        if (entry == null || closed) return;
        AttachmentRecordState state = attachmentRecordState(entry);
        if (!maySyncAttachment(entry, state)) return;
        // attempt grows only when processing goes from off to on, not on every refresh while
        // processing.
        if (entry.processing && !state.processing) {
            state.processing = true;
            ++state.attempt;
        } else if (!entry.processing) {
            state.processing = false;
        }
        // Nothing is recorded until the entry has metadata, a format, or an end state.
        boolean observable = entry.metadataReady || !entry.format.isEmpty()
                || entry.complete || entry.cancelled || !entry.error.isEmpty();
        if (!observable) return;
        // Any language other than "ru" is recorded as "zh".
        String language = "ru".equals(entry.language) ? "ru" : "zh";
        boolean ru = "ru".equals(language);
        String safeName = AttachmentRecordPolicy.safeName(entry.name);
        syncAttachmentFileRecord(entry, state, safeName, language);
        if (entry.originalStatus != null) state.originalStatus = entry.originalStatus;
        if (!entry.action.isEmpty() && !state.taskSent) {
            String eventId = null;
            if (!entry.instruction.isEmpty()) {
                // This scans newest first for the user message that carried the instruction. If
                // one is found, the task record reuses that message id instead of the synthetic
                // "<id>:request" key.
                for (int i = history.size() - 1; i >= 0; --i) {
                    Message item = history.get(i);
                    if (item.user && "text".equals(item.kind)
                            && entry.instruction.equals(item.text)) {
                        eventId = item.id;
                        break;
                    }
                }
            }
            String taskText = eventId != null
                    ? AttachmentRecordPolicy.safeText(entry.instruction)
                    : (ru ? "[Задача для вложения]\nФайл: " : "[附件任务]\n文件：")
                    + safeName + "\n" + AssistantAttachmentUi.actionTitle(language, entry.action)
                    + (entry.instruction.isEmpty() ? "" : "\n"
                    + AttachmentRecordPolicy.safeText(entry.instruction));
            state.taskSent = emitConversationRecordOnce(eventId == null ? state.id + ":request"
                    : eventId, "user", taskText, language);
        }
        String terminal = entry.cancelled ? "cancelled"
                : !entry.error.isEmpty() ? "failed" : "";
        // The terminal key includes the attempt, so each processing attempt can record its own
        // cancel or failure once. For example, attempt 2 of a cancelled entry gives
        // "<id>:2:cancelled".
        String key = state.id + ":" + state.attempt + ":" + terminal;
        // lastTerminal is set only when the record is accepted, so a rejected emission is tried
        // again on a later refresh.
        if (!terminal.isEmpty() && !key.equals(state.lastTerminal)
                && emitConversationRecordOnce(key, "assistant",
                (ru ? "[Задача вложения: " : "[附件任务：")
                        + (entry.cancelled ? (ru ? "отменена]" : "已取消]")
                        : (ru ? "не завершена]" : "未完成]"))
                        + (ru ? "\nФайл: " : "\n文件：") + safeName
                        + (ru ? "\nГотовых частей сохранено: " : "\n已完成结果保留：")
                        + entry.items.size()
                        + (entry.error.isEmpty() ? ""
                        : "\n" + AttachmentRecordPolicy.safeText(entry.error)), language)) {
            state.lastTerminal = key;
        }
    }

    private void syncAttachmentAnswer(AssistantAttachmentUi.Entry entry,
            AssistantAttachmentUi.Item item, Message part) {
        // attachmentRecordState creates tracking state as a side effect, even when syncing is then
        // refused.
        if (!maySyncAttachment(entry, attachmentRecordState(entry)) || item == null || item.result == null) return;
        syncAttachmentRecordState(entry);
        String language = "ru".equals(entry.language) ? "ru" : "zh";
        boolean ru = "ru".equals(language);
        String header = (ru ? "[Ответ по вложению]\nФайл: " : "[附件回答]\n文件：")
                + AttachmentRecordPolicy.safeName(entry.name);
        if (item.label != null && !item.label.trim().isEmpty()) {
            header += "\n" + AttachmentRecordPolicy.safeText(item.label);
        }
        String answer = item.result.translation;
        if (!item.result.explanation.isEmpty()) {
            answer += (answer.isEmpty() ? "" : "\n\n") + item.result.explanation;
        }
        emitConversationRecordOnce(part.id, "assistant", header + "\n\n"
                + AttachmentRecordPolicy.safeText(answer), language);
    }
}
