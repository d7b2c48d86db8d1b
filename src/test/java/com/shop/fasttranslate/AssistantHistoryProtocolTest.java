/*
 * Checks AssistantHistoryProtocol. validatePage must refuse a page whose cursor does not move on
 * from the one asked for, a page that repeats an item id, and a page whose hiddenEntries is
 * missing or too long. restorable picks which items are kept, and chronological puts them in
 * order. The item and page helpers build valid values, and each refused case changes one part of
 * them.
 */
package com.shop.fasttranslate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class AssistantHistoryProtocolTest {
    private static final String CLOUD = "c_" + "0a".repeat(32);

    @Test
    public void pagesThatDoNotAdvanceOrRepeatItemsAreRefused() throws Exception {
        // The cursor moves from "0" to a composite one, and a null nextCursor ends the paging.
        AssistantHistoryProtocol.validatePage(page("1:1700000000000:abc", item("m1", 1), item("m2", 2)), "0");
        AssistantHistoryProtocol.validatePage(page(null, item("m1", 1)), "1:1700000000000:abc");

        Object[][] refused = {
                {page("1:1700000000000:abc"), "1:1700000000000:abc"},  // same cursor again
                {page("0"), "1:5:x"},                                   // back to the start
                {page("abc"), "0"},                                     // not a cursor
                {page(null, item("m1", 1), item("m1", 2)), "0"},        // repeated id
                {page(null).put("hiddenEntries", hidden(2049)), "0"},
                {new JSONObject().put("items", new JSONArray()).put("hiddenConversations",
                        new JSONArray()), "0"},                         // hiddenEntries missing
        };
        for (Object[] c : refused) {
            // Any exception type counts as a refusal, and the page's JSON names the failing case.
            assertThrows(c[0].toString(), Exception.class,
                    () -> AssistantHistoryProtocol.validatePage((JSONObject) c[0], (String) c[1]));
        }
        AssistantHistoryProtocol.validatePage(page(null).put("hiddenEntries", hidden(2048)), "0");
    }

    @Test
    public void onlyItemsTheStoreKeepsAsCloudRecordsAreRestored() throws Exception {
        assertTrue(AssistantHistoryProtocol.restorable(item("m1", 1)));
        // Each line changes one field of a restorable item: a short cloud id, a numeric
        // conversationId, the string "true" for user, kind "html", and a text that holds a code.
        assertFalse(AssistantHistoryProtocol.restorable(item("m1", 1).put("cloudConversationId", "c_1")));
        assertFalse(AssistantHistoryProtocol.restorable(item("m1", 1).put("conversationId", 7)));
        assertFalse(AssistantHistoryProtocol.restorable(item("m1", 1).put("user", "true")));
        assertFalse(AssistantHistoryProtocol.restorable(item("m1", 1).put("kind", "html")));
        assertFalse(AssistantHistoryProtocol.restorable(item("m1", 1).put("text", "验证码 482913")));

        // The order is by createdAt, ascending, and items with the same time keep their input
        // order: b1 b2 b3 stay as given.
        JSONArray ordered = AssistantHistoryProtocol.chronological(Arrays.asList(
                item("c", 30), item("a", 10), item("b1", 20), item("b2", 20), item("b3", 20)));
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < ordered.length(); i++) ids.append(ordered.getJSONObject(i).getString("id")).append(' ');
        assertEquals("a b1 b2 b3 c ", ids.toString());
    }

    private static JSONObject item(String id, long createdAt) throws Exception {
        return new JSONObject().put("id", id).put("conversationId", "conv-1")
                .put("cloudConversationId", CLOUD).put("user", false).put("kind", "text")
                .put("text", "你好 " + id).put("createdAt", createdAt);
    }

    private static JSONObject page(String next, JSONObject... items) throws Exception {
        // A missing next cursor is written as JSONObject.NULL, so the key is present with a JSON
        // null.
        return new JSONObject().put("items", new JSONArray(Arrays.asList(items)))
                .put("hiddenConversations", new JSONArray()).put("hiddenEntries", new JSONArray())
                .put("nextCursor", next == null ? JSONObject.NULL : next);
    }

    private static JSONArray hidden(int count) {
        JSONArray array = new JSONArray();
        for (int i = 0; i < count; i++) array.put("e" + i);
        return array;
    }
}
