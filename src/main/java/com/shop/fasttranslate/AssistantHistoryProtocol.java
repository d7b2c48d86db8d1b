package com.shop.fasttranslate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Wire format of /v1/assistant-history pages; the twin of ConversationHistoryProtocol for the
 * assistant's cloud history.
 */
final class AssistantHistoryProtocol {
    private AssistantHistoryProtocol() {}

    /**
     * Throws unless the page has its three arrays, a next cursor that moves on, unique item ids
     * and hidden lists the store accepts (at most 2048 strings each).
     */
    static void validatePage(JSONObject page, String requested) throws Exception {
        JSONArray items = page.getJSONArray("items");
        for (String key : new String[] {"hiddenConversations", "hiddenEntries"}) {
            JSONArray hidden = page.getJSONArray(key);
            if (hidden.length() > 2048) throw new IllegalArgumentException("云端删除标记过多");
            for (int i = 0; i < hidden.length(); i++) hidden.getString(i);
        }
        // Only the "1:<at>:<token>" form may come back, because hasEarlierAfter reads <at> from it.
        String next = page.isNull("nextCursor") ? "" : page.getString("nextCursor");
        if (!next.isEmpty() && (next.equals(requested) || "0".equals(next)
                || !ConversationHistoryProtocol.cursor(next))) {
            throw new IllegalArgumentException("云端对话分页未推进");
        }
        HashSet<String> ids = new HashSet<>();
        for (int i = 0; i < items.length(); i++) {
            if (!ids.add(items.getJSONObject(i).getString("id"))) {
                throw new IllegalArgumentException("云端对话编号重复");
            }
        }
    }

    /**
     * True when the item names its conversation and survives the local store's record rules as a
     * cloud-backed record (cloudConversationId "c_" plus 64 hex).
     */
    static boolean restorable(JSONObject item) {
        try {
            if (!(item.opt("conversationId") instanceof String)) return false;
            JSONArray records = AssistantConversationStore.normalize(
                    new JSONArray().put(item), new JSONArray(), "").getJSONArray("records");
            return records.length() == 1 && records.getJSONObject(0).has("cloudConversationId");
        } catch (RuntimeException | org.json.JSONException e) {
            return false;
        }
    }

    /** Oldest first by createdAt; the sort is stable, so equal times keep page order. */
    static JSONArray chronological(List<JSONObject> items) {
        ArrayList<JSONObject> ordered = new ArrayList<>(items);
        Collections.sort(ordered, (left, right) -> Long.compare(
                left.optLong("createdAt", 0L), right.optLong("createdAt", 0L)));
        JSONArray result = new JSONArray();
        for (JSONObject item : ordered) result.put(item);
        return result;
    }
}
