package com.shop.fasttranslate;
import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Chat sheet state: the visible message history, the earlier messages loaded above it, chat turns
 * kept as context, and the saving and cloud restore of all of these.
 */
final class AppAssistant {
    /**
     * One question and reply pair; restored turns are kept only within the length limits checked
     * in restoreRememberedTurns.
     */
    private static final class ChatTurn {
        final String question;
        final String reply;

        ChatTurn(String question, String reply) {
            this.question = question;
            this.reply = reply;
        }
    }

    private final Activity host;
    private final FrameLayout scene;
    private final Host actions;
    private final AssistantAttachmentPreview attachmentPreviews;
    private final AssistantAttachmentUi attachments;
    private final AssistantConversationStore conversationStore;
    private final AttachmentRecordPolicy.Once emittedConversationRecords =
            new AttachmentRecordPolicy.Once();
    private final LinkedHashMap<AssistantAttachmentUi.Entry,AttachmentRecordState>
            attachmentRecordStates = new LinkedHashMap<>();
    private final ArrayList<Message> history = new ArrayList<>();
    private final ArrayList<Message> earlierMessages = new ArrayList<>();
    private final ArrayList<ChatTurn> chatTurns = new ArrayList<>();
    private final IdentityHashMap<Object,ArrayList<ChatTurn>> fileTurns = new IdentityHashMap<>();
    private Dialog dialog;
    private LinearLayout transcript;
    private TranscriptScroll transcriptScroll;
    private boolean closed;
    private boolean storeClosed;
    private boolean welcoming;
    private boolean webSearchEnabled;
    private int ordinaryRequests;
    private boolean historyLoaded;
    private boolean historySaveWanted;
    private boolean welcomeAfterLoad;
    private String pendingQuestion;
    private AssistantHistoryRestoreSync conversationRestore;
    private CloudEndpointConfig conversationRestoreConfig;
    private String conversationRestoreDeviceToken;
    private long conversationRestoreGeneration;
    private boolean conversationRestorePending;
    private boolean loadingEarlierMessages;
    private AssistantAttachmentUi.Entry automaticAttachment;
    private String accountSection = "chat";
    private boolean rebuildingSheet;
    private String welcomeName = "";
    private String turnScope = "";
    private String rememberedScope = "";
    private JSONArray rememberedTurns = new JSONArray();
    private String uploadQuestion = "";

    /**
     * The left button asks for "translate" and the right one for "summarize". Taps on a card from
     * another sheet, or on a hidden or disabled button, are ignored.
     */
    private void useAttachmentCard(Message textMessage,Dialog currentDialog,boolean left) {
        AssistantAttachmentUi.Entry uploaded = textMessage.attachment;
        Button button = left ? textMessage.leftFileAction : textMessage.rightFileAction;
        if (!ownsInline(uploaded,currentDialog)
                || uploaded.wholeRejected
                || button == null || !button.isEnabled() || button.getVisibility() != View.VISIBLE) return;
        // While a file is running, only the left button acts, and only to cancel an action that is
        // neither translate nor summarize.
        if (uploaded.processing) {
            if (left && !"translate".equals(uploaded.action)
                    && !"summarize".equals(uploaded.action)) attachments.cancel(uploaded);
            return;
        }
        // Only one file is processed at a time.
        if (attachments.isProcessing()) {
            status(t("请等当前文件处理完成。","Дождитесь завершения текущей обработки."));
            return;
        }
        // The paid check comes after the checks that would do nothing anyway, and before any work
        // starts.
        if (!actions.allowPaidAction()) return;
        String requested = left ? "translate" : "summarize";
        if (uploaded.completedAction(requested)) return;
        // An unfinished action is retried when the same button is tapped again, or when the right
        // button is tapped and the unfinished action is not translate. Any other tap does nothing.
        if (!uploaded.action.isEmpty() && !uploaded.complete) {
            if (requested.equals(uploaded.action)
                    || !(left || "translate".equals(uploaded.action))) {
                attachments.retry(uploaded);
            }
            return;
        }
        // A manual choice replaces any automatic attachment and any typed question for the upload.
        automaticAttachment = null;
        uploadQuestion = "";
        // A file never started is started only if the attachment UI takes it over; a finished file
        // gets a follow-up on its result.
        if (uploaded.action.isEmpty() && attachments.adoptPending(uploaded)) {
            attachments.start(uploaded,requested,"",lang(),webSearchEnabled);
        } else if (uploaded.complete) {
            followAttachment(uploaded,requested,"");
        }
    }

    /**
     * An image format or an image extension gives "IMG". Otherwise a known format, then a known
     * extension, is upper-cased, so "report.DOCX" with an empty format gives "DOCX". name must not
     * be null.
     */
    private static String fileBadge(String format,String name) {
        if ("image".equals(format)
                || name.toLowerCase(Locale.ROOT).matches(".*\\.(jpe?g|png|webp|heic|heif|gif|bmp)$")) {
            return "IMG";
        }
        if (format != null && format.matches("pdf|docx?|pptx?|xlsx?|txt")) {
            return format.toUpperCase(Locale.ROOT);
        }
        int dot = name.lastIndexOf('.');
        if (dot >= 0) {
            String extension = name.substring(dot + 1).toLowerCase(Locale.ROOT);
            if (extension.matches("pdf|docx?|pptx?|xlsx?|txt")) return extension.toUpperCase(Locale.ROOT);
        }
        return "FILE";
    }

    private void loadAttachmentPreview(Message message) {
        AssistantAttachmentUi.Entry item = message.attachment;
        if (message.previewCard == null || dialog == null) return;
        String name = item == null ? message.savedFile.optString("name", "") : item.name;
        String format = item == null ? message.savedFile.optString("format", "") : item.format;
        // Saved files have no mime, so one is guessed only for images.
        String mime = item == null || item.mime.isEmpty()
                ? ("IMG".equals(fileBadge(format, name)) ? "image/jpeg" : "")
                : item.mime;
        Uri source = item == null ? null : item.uri;
        String identity = message.id + "\n" + source + "\n" + name + "\n" + mime;
        // The same message, source, name and mime means the preview is already loaded or loading.
        if (identity.equals(message.previewKey)) return;
        AssistantAttachmentPreview.Handle previous = message.previewHandle;
        message.previewKey = identity;
        Dialog expectedDialog = dialog;
        View card = message.previewCard;
        // The thumbnail size is dp(92) in pixels, capped at 320.
        message.previewHandle = attachmentPreviews.load(
                message.id, source, name, mime, Math.min(320, dp(92)),
                result -> host.runOnUiThread(() -> {
                    // Ignore results for a card that was replaced or a sheet that was closed meanwhile.
                    if (closed || dialog != expectedDialog || !expectedDialog.isShowing()
                            || message.previewCard != card || !history.contains(message)
                            || !identity.equals(message.previewKey)) return;
                    if (result.thumbnail != null) {
                        message.previewImage.setImageBitmap(result.thumbnail);
                        message.previewBadge.setVisibility(View.GONE);
                    } else {
                        message.previewImage.setImageDrawable(null);
                        message.previewBadge.setVisibility(View.VISIBLE);
                    }
                }));
        // The old request is cancelled only after the new key is set, so a late old result already
        // fails the key check.
        if (previous != null) previous.cancel();
    }

    /**
     * The cleared key makes the next loadAttachmentPreview call load again.
     */
    private void releasePreview(Message message) {
        if (message.previewHandle != null) message.previewHandle.cancel();
        message.previewHandle = null;
        message.previewKey = "";
        message.previewCard = null;
        message.previewImage = null;
        message.previewBadge = null;
    }

    private final Runnable saveConversation = this::flushConversation;

    private void scheduleConversationSave() {
        historySaveWanted = true;
        // The wish to save is recorded even before loading, so the save after the restore writes
        // it. Each call pushes the pending save 500 ms further out.
        if (!historyLoaded || closed) return;
        scene.removeCallbacks(saveConversation);
        scene.postDelayed(saveConversation,500);
    }

    private void flushConversation() {
        scene.removeCallbacks(saveConversation);
        if (!historyLoaded || !historySaveWanted || storeClosed) return;
        historySaveWanted = false;
        JSONArray turns = new JSONArray(); String scope = turnScope;
        for (ChatTurn turn : chatTurns) {
            turns.put(json("question",turn.question,"reply",turn.reply));
        }
        // With no turns, no requests and no scope this session, the remembered turns and scope are
        // written back so a save does not erase them.
        if (turns.length() == 0 && ordinaryRequests == 0 && turnScope.isEmpty()
                && !rememberedScope.isEmpty()) {
            turns = rememberedTurns; scope = rememberedScope;
        }
        conversationStore.save(conversationRecords(), turns, scope);
    }

    private JSONArray conversationRecords() {
        JSONArray records = new JSONArray();
        for (Message message : history) {
            String kind = message.kind;
            String text = message.text;
            // Kinds the store does not keep are saved as a generic notice with fixed text.
            if (!"text".equals(kind) && !"file".equals(kind)
                    && !"part".equals(kind) && !"notice".equals(kind)) {
                kind = "notice";
                text = t("文件操作记录。", "Запись о задаче с файлом.");
            }
            JSONObject record = json(
                    "id", message.id,
                    "user", message.user,
                    "kind", kind,
                    "text", text,
                    "createdAt", message.createdAt);
            JSONArray sources = new JSONArray();
            for (AssistantChatClient.Source source : message.sources) {
                sources.put(json("title", source.title, "url", source.url));
            }
            put(record, "sources", sources);
            // Cloud fields are written only for messages linked to a cloud conversation.
            if (!message.cloudConversationId.isEmpty()) {
                put(record, "cloudConversationId", message.cloudConversationId);
                put(record, "cloudRevision", message.cloudRevision);
                put(record, "createdAt", message.createdAt);
            }
            if ("file".equals(kind)) {
                AssistantAttachmentUi.Entry item = message.attachment;
                // A live attachment is saved from its current state; "done" is the number of
                // finished items, and anything not complete is saved as "interrupted".
                JSONObject file = item == null ? message.savedFile : json(
                        "name", item.name,
                        "format", item.format,
                        "action", item.action,
                        "state", item.complete ? "complete" : "interrupted",
                        "total", item.total,
                        "done", item.items.size());
                if (file != null) put(record, "file", file);
            }
            if ("part".equals(kind)) {
                AssistantAttachmentUi.Item item = message.attachmentItem;
                // index is 1-based: the first item is saved as 1.
                JSONObject part = item == null ? message.savedPart : json(
                        "label", item.label,
                        "source", item.result.source,
                        "target", item.result.target,
                        "hasText", item.result.hasText,
                        "index", message.attachment.items.indexOf(item) + 1,
                        "total", message.attachment.total);
                if (part != null) put(record, "part", part);
            }
            records.put(record);
        }
        return records;
    }

    private void restoreConversation(JSONObject stored) {
        // && binds first: this returns once loaded, or when both the sheet and the store are
        // closed.
        if (historyLoaded || closed && storeClosed) return;
        JSONArray array = stored.optJSONArray("records");
        ArrayList<Message> restored = new ArrayList<>(); HashSet<String> ids = new HashSet<>();
        if (array != null) for (int i = 0; i < array.length(); i++) {
            JSONObject record = array.optJSONObject(i); if (record == null) continue;
            Message message = restoredMessage(record);
            if (message != null && ids.add(message.id)) restored.add(message);
        }
        // In-memory messages are added after the stored ones. One whose id is already stored is
        // replaced by the stored copy.
        for (Message message : history) {
            if (ids.add(message.id)) restored.add(message);
        }
        while (restored.size() > 96) restored.remove(0);
        // Messages dropped by the 96 limit or by id replacement lose their view and preview.
        for (Message removed : history) if (!restored.contains(removed)) {
            removeTranscriptView(removed.renderedView); releasePreview(removed);
        }
        history.clear(); history.addAll(restored);
        rememberedScope = stored.optString("contextScope", "");
        JSONArray turns = stored.optJSONArray("turns");
        rememberedTurns = turns == null ? new JSONArray() : turns;
        historyLoaded = true; restorePendingUploadCards(); restoreRememberedTurns();
        if (!closed) startConversationRestore();
        if (!closed && transcript != null) {
            renderLatestMessages(); refreshChatState();
            if (ordinaryRequests == 0 && pendingQuestion == null) {
                if (welcomeAfterLoad) requestWelcome(welcomeName);
                else if (history.isEmpty() && !conversationRestorePending) answer(t("你好，我是万俄大翻译。想聊什么？","Привет! Я — 万俄大翻译. О чём поговорим?"), null);
            }
        }
        // The merged history is always written once, even if nothing changed.
        welcomeAfterLoad = false; historySaveWanted = true; flushConversation();
        // A sheet closed during loading closes the store only after that write.
        if (closed) closeConversationStore();
    }

    private void startConversationRestore() {
        if (closed || !historyLoaded || storeClosed || conversationRestoreConfig == null
                || transcript == null || dialog == null || !dialog.isShowing()
                || !"chat".equals(accountSection)) return;
        if (conversationRestore != null) { conversationRestore.kick(); return; }
        // Each sync gets a generation. Callbacks from an older sync, or from one closed by
        // closeConversationRestore, are ignored.
        long generation = ++conversationRestoreGeneration;
        // The store is made current before the sync reads it.
        historySaveWanted = true; flushConversation();
        conversationRestore = new AssistantHistoryRestoreSync(
                conversationRestoreConfig, conversationRestoreDeviceToken, conversationStore,
                new AssistantHistoryRestoreSync.Listener() {
                    @Override public void restored(JSONObject snapshot, boolean earlier) {
                        if (!closed && generation == conversationRestoreGeneration) {
                            applyRestoredConversation(snapshot, earlier);
                        }
                    }

                    @Override public void state(boolean active, boolean failed, boolean earlier) {
                        if (closed || generation != conversationRestoreGeneration) return;
                        if (earlier) {
                            loadingEarlierMessages = active;
                            if (failed && transcript != null && "chat".equals(accountSection)) {
                                AppNotice.show(host, t("无法加载更早的消息，请重试。", "Не удалось загрузить предыдущие сообщения. Повторите."));
                            }
                        } else {
                            conversationRestorePending = active;
                            if (!active && transcript != null && pendingQuestion == null && history.isEmpty()) {
                                status(failed ? t("聊天记录暂时无法恢复，请稍后重试。", "История чата пока недоступна. Повторите позже.") : "");
                                // The greeting appears only when nothing else will fill an empty
                                // transcript: no failure, rebuild, pending welcome or earlier
                                // page.
                                if (!failed && !rebuildingSheet && !welcoming && !welcomeAfterLoad
                                        && !conversationRestore.hasEarlier() && "chat".equals(accountSection)) {
                                    answer(t("你好，我是万俄大翻译。想聊什么？", "Привет! Я — 万俄大翻译. О чём поговорим?"), null);
                                }
                            }
                        }
                        updateEarlierMessagesButton();
                    }
                });
        conversationRestore.kick();
    }

    private void closeConversationRestore() {
        // Bumping the generation makes callbacks still in flight from the old sync no-ops.
        conversationRestoreGeneration++;
        loadingEarlierMessages = false; conversationRestorePending = false;
        if (conversationRestore != null) { conversationRestore.close(); conversationRestore = null; }
    }

    private void applyRestoredConversation(JSONObject snapshot, boolean earlier) {
        if (closed || !historyLoaded || storeClosed) return;
        HashSet<String> hiddenEntries = new HashSet<>(); HashSet<String> hiddenConversations = new HashSet<>();
        JSONArray hiddenEntryArray = snapshot.optJSONArray("restoreHiddenEntries");
        JSONArray hiddenConversationArray = snapshot.optJSONArray("restoreHiddenConversations");
        if (hiddenEntryArray != null) for (int i = 0; i < hiddenEntryArray.length(); i++) {
            hiddenEntries.add(hiddenEntryArray.optString(i));
        }
        if (hiddenConversationArray != null) for (int i = 0; i < hiddenConversationArray.length(); i++) {
            hiddenConversations.add(hiddenConversationArray.optString(i));
        }
        // The scroll position is held when older messages go in above, or when the user is not at
        // the latest message.
        if (transcriptScroll != null && (earlier || !followingLatest())) {
            transcriptScroll.keepPosition(firstTranscriptAnchor());
        }
        // Only changes to the visible history count toward saving an earlier page.
        boolean changed = removeHiddenMessages(history, hiddenEntries, hiddenConversations);
        removeHiddenMessages(earlierMessages, hiddenEntries, hiddenConversations);
        LinkedHashMap<String, Message> byId = new LinkedHashMap<>();
        for (Message message : history) byId.put(message.id, message);
        HashSet<String> earlierIds = new HashSet<>();
        for (Message message : earlierMessages) earlierIds.add(message.id);
        ArrayList<Message> olderRecords = new ArrayList<>(20);
        JSONArray records = snapshot.optJSONArray("records");
        if (records != null) for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.optJSONObject(i); if (record == null) continue;
            Message restored = restoredMessage(record);
            if (restored == null || hiddenEntries.contains(restored.id)
                    || hiddenConversations.contains(restored.cloudConversationId)) continue;
            Message local = byId.get(restored.id);
            // A local copy keeps its content and takes only the cloud link and timestamp from the
            // snapshot.
            if (local != null) {
                if (!restored.cloudConversationId.isEmpty()) {
                    local.cloudConversationId = restored.cloudConversationId;
                    local.cloudRevision = restored.cloudRevision;
                    local.createdAt = restored.createdAt;
                }
            } else if (!earlierIds.contains(restored.id)) {
                if (earlier) olderRecords.add(restored); else byId.put(restored.id, restored);
            }
        }
        // Older records go in above in snapshot order.
        if (earlier) earlierMessages.addAll(0, olderRecords);
        if (!earlier) {
            history.clear(); history.addAll(byId.values());
            // The sort is stable, so equal timestamps keep map order. A missing createdAt is 0 and
            // sorts first.
            Collections.sort(history, (a, b) -> Long.compare(a.createdAt, b.createdAt));
            // Only 96 messages stay in the history. Rendered overflow moves to the earlier list so
            // its views stay in place; the rest lose their preview.
            while (history.size() > 96) {
                Message message = history.remove(0);
                if (isRendered(message)) earlierMessages.add(message); else releasePreview(message);
            }
        }
        if (transcript != null) { renderHistoryWindow(earlier); refreshChatState(); }
        // A page of earlier messages is saved only when hiding removed something.
        if (!earlier || changed) { historySaveWanted = true; flushConversation(); }
    }

    private boolean removeHiddenMessages(List<Message> target,
            HashSet<String> hiddenEntries, HashSet<String> hiddenConversations) {
        boolean changed = false;
        for (Iterator<Message> iterator = target.iterator(); iterator.hasNext();) {
            Message item = iterator.next();
            if (!hiddenEntries.contains(item.id) && !hiddenConversations.contains(item.cloudConversationId)) continue;
            removeTranscriptView(item.renderedView); releasePreview(item); iterator.remove(); changed = true;
        }
        return changed;
    }

    private void restoreRememberedTurns() {
        // Remembered turns apply only to the same scope, and only before any request this session.
        if (!historyLoaded || ordinaryRequests != 0 || turnScope.isEmpty()
                || !turnScope.equals(rememberedScope)) return;
        chatTurns.clear();
        JSONArray records = conversationRecords();
        // Only the last three remembered turns are brought back as chat context.
        for (int i =  Math.max(0,rememberedTurns.length()- 3); i < rememberedTurns.length();i++) {
            JSONObject stored = rememberedTurns.optJSONObject(i);
            if (stored == null) continue;
            String question = stored.optString("question",""),reply = stored.optString("reply","");
            // Turns that are empty, too long, contain credentials, or belong to a file task are
            // not used as context.
            if (!question.isEmpty() && !reply.isEmpty() && question.length() <= 280
                    && reply.length() <= 450 && !AssistantChatClient.hasCredentialText(question)
                    && !AssistantChatClient.hasCredentialText(reply)
                    && !AssistantAttachmentIntent.isLegacyFileTurn(records, question, reply)) {
                chatTurns.add(new ChatTurn(question, reply));
            }
        }
    }

    private Message restoredMessage(JSONObject record) {
        String kind = record.optString("kind","text");
        List<AssistantChatClient.Source> sources = Collections.emptyList();
        try {
            // Unreadable sources leave the list empty.
            sources = AssistantChatClient.decodeSources(json("sources",record.optJSONArray("sources")));
        } catch (Exception ignored) {}
        Message message = new Message(record.optBoolean("user"),
                record.optString("text",""), null, sources);
        // Without a stored id, the message keeps the id it was created with.
        message.id = record.optString("id", message.id);
        message.kind = kind;
        message.cloudConversationId = record.optString("cloudConversationId", "");
        message.cloudRevision = record.optInt("cloudRevision", 1);
        message.createdAt = record.optLong("createdAt", 0);
        message.savedFile = record.optJSONObject("file");
        message.savedPart = record.optJSONObject("part");
        // A file record without its file data is dropped.
        return "file".equals(kind) && message.savedFile == null ? null : message;
    }

    private void closeConversationStore() {
        // Runs once. After it the store is closed and all kept history, turns and record state are
        // cleared.
        if (storeClosed) return;
        storeClosed = true; conversationStore.close();
        clearEarlierMessages();
        for (Message message : history) releasePreview(message);
        history.clear(); chatTurns.clear(); fileTurns.clear();
        rememberedTurns = new JSONArray(); attachmentRecordStates.clear();
        emittedConversationRecords.clear();
    }

    // Builds an object from alternating key and value arguments.
    private static JSONObject json(Object... values) {
        JSONObject value = new JSONObject();
        // A trailing key without a value is ignored; every key must be a String.
        for (int i = 0; i + 1 < values.length; i += 2) put(value, (String) values[i], values[i + 1]);
        return value;
    }

}
