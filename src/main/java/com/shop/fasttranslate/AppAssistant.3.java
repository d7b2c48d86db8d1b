package com.shop.fasttranslate;

import android.app.Activity;
import java.util.ArrayList;
import java.util.IdentityHashMap;

import org.json.JSONArray;

final class AppAssistant {
    private static final class ChatTurn {
        final String question;
        final String reply;

        ChatTurn(String question, String reply) {
            this.question = question;
            this.reply = reply;
        }
    }

    private final Activity host;
    private final Host actions;
    private AssistantChatClient chatClient;
    private AccountPortalClient accountPortalClient;
    private boolean closed;
    private String failedQuestion;
    private String sheetLanguage;
    private boolean webSearchEnabled;
    private final ArrayList<ChatTurn> chatTurns = new ArrayList<>();
    private final IdentityHashMap<Object, ArrayList<ChatTurn>> fileTurns = new IdentityHashMap<>();
    private String turnScope = "";
    private boolean historyLoaded;
    private boolean historySaveWanted;
    private int ordinaryRequests;
    private final AssistantAttachmentPreview attachmentPreviews;
    private final AssistantMerchantMedia merchantMedia;
    private final AssistantConversationStore conversationStore;
    private final AssistantAttachmentUi attachments;

    void close() {
        closed = true;
        clearPromotionContext();
        closeConversationRestore();
        webSearchEnabled = false;
        attachments.close();
        fileTurns.clear();
        attachmentPreviews.close();
        merchantMedia.close();
        cancelChat();
        failedQuestion = null;
        hide();
        historySaveWanted = true;
        // Both save paths run before closeConversationStore below, so the store is still open when
        // written.
        if (historyLoaded) flushConversation();
        else {
            // History not loaded yet: merge the in-memory turns into the stored records.
            JSONArray saved = new JSONArray();
            for (ChatTurn turn : chatTurns) saved.put(json("question", turn.question, "reply", turn.reply));
            // The fourth argument is true only while no ordinary request has been counted.
            conversationStore.saveMerged(conversationRecords(), saved, turnScope, ordinaryRequests == 0, null);
        }
        closeConversationStore();
        chatClient = null;
        // Clearing the field after closing means a second close skips the portal client.
        if (accountPortalClient != null) {
            accountPortalClient.close();
            accountPortalClient = null;
        }
    }

    private boolean russian() {
        // A non-null sheetLanguage overrides the host language, and only an exact "ru" selects
        // Russian.
        return "ru".equals(sheetLanguage == null ? actions.language() : sheetLanguage);
    }

    private String t(String chinese, String russian) {
        // Any language other than "ru", including null, gets the Chinese text.
        return russian() ? russian : chinese;
    }

    private String lang() {
        // Matches t(): every non-Russian case maps to "zh".
        return russian() ? "ru" : "zh";
    }

    private int dp(float value) {
        return PreviewDialogStyle.dp(host, value);
    }

    private void openSheet(boolean freshChat, String welcomeName) {
        openSheet(freshChat, welcomeName, null);
    }

}
