package com.shop.fasttranslate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class ConversationHistoryProtocolTest {
    private static final String CANONICAL = "c_" + "7e".repeat(32);

    @Test
    public void pagesAndRowsOutsideTheWireRulesAreRefused() throws Exception {
        ConversationHistoryProtocol.validatePage(page(2, "1:40:t", row("abc", 1)), "0");
        ConversationHistoryProtocol.validatePage(page(1, null, row("abc", 1), legacyRow()), "1:40:t");
        // Version 2 brings a row whose translation is still pending ("complete": false).
        JSONObject pending = row("abc", 2).put("translation", " ").put("complete", false);
        ConversationHistoryProtocol.validatePage(page(2, null, pending), "0");

        JSONObject[] refused = {
                page(1, null, pending),                                  // pending row before version 2
                page(2, null, row("abc", 2).put("translation", " ").put("complete", true)),
                page(3, null, row("abc", 1)),
                page(2, "1:40:t", row("abc", 1)).put("cursor", "1:41:t"), // next differs from cursor
                page(2, null, row("abc", 1), row("abc", 1)),             // repeated id
                page(2, null, row("abc", 0)),                            // entry number 0
                page(2, null, row("abc", 1).put("id", "abd:1")),         // id from another session
                page(2, null, row("abc", 1).put("targetLanguage", "zh")),
                page(2, null, row("abc", 1).put("sessionStartedAt", 3000)),
                page(2, null, row("abc", 1).put("original", "a\u0007b")),
                page(2, null, legacyRow().put("mediaAvailable", true)),   // legacy rows carry no media
        };
        for (JSONObject page : refused) {
            assertThrows(page.toString(), IllegalArgumentException.class,
                    () -> ConversationHistoryProtocol.validatePage(page, "0"));
        }
        // The page must move on from the cursor that was asked for.
        assertThrows(IllegalArgumentException.class,
                () -> ConversationHistoryProtocol.validatePage(page(2, "1:40:t", row("abc", 1)), "1:40:t"));

        JSONArray hundredAndOne = new JSONArray();
        for (int i = 1; i <= 101; i++) hundredAndOne.put(row("abc", i));
        assertThrows(IllegalArgumentException.class, () -> ConversationHistoryProtocol.rows(hundredAndOne));
        assertEquals("cloud:" + CANONICAL,
                ConversationHistoryProtocol.rows(new JSONArray().put(legacyRow())).get(0).history);
    }

    private static JSONObject row(String session, long number) throws Exception {
        return new JSONObject().put("sessionId", session).put("id", session + ":" + number)
                .put("sourceLanguage", "zh").put("targetLanguage", "ru")
                .put("original", "你好\t世界").put("translation", "Привет, мир")
                .put("revision", 1).put("at", 2000).put("updatedAt", 2100).put("sessionStartedAt", 1000);
    }

    private static JSONObject legacyRow() throws Exception {
        return new JSONObject().put("legacy", true).put("sessionId", JSONObject.NULL)
                .put("id", "legacy-1").put("canonicalId", CANONICAL).put("historyId", "cloud:" + CANONICAL)
                .put("mediaAvailable", false).put("sourceLanguage", "zh-CN").put("targetLanguage", "ru")
                .put("original", "你好").put("translation", "")
                .put("revision", 1).put("at", 2000).put("updatedAt", 2000).put("sessionStartedAt", 2000);
    }

    private static JSONObject page(int version, String next, JSONObject... items) throws Exception {
        return new JSONObject().put("version", version).put("cursor", next == null ? "0" : next)
                .put("nextCursor", next == null ? JSONObject.NULL : next)
                .put("items", new JSONArray(java.util.Arrays.asList(items)))
                .put("visibility", new JSONArray().put(new JSONObject().put("kind", "entry")
                        .put("id", "abc:9").put("hiddenAt", 1700000000000L)));
    }
}
