/*
 * Stand-in for the relay's assistant chat history (GET /v1/assistant-history), kept per account in
 * memory. Its entries are the "assistant" events of POST /v1/account/events (StandInServer hands
 * each stored event here): one transcript line each, the question (role "user") or the answer.
 * The restore pages them newest first, at most `limit` (1-20) a page: cursor "0" is the newest
 * page, and a further page's cursor "1:<createdAt>:<sequence>" names the oldest line the page
 * before gave, so it continues with the lines before that one. Each line comes back as a record of
 * the app's assistant store: its event id, the uploaded conversation id, the cloud conversation id
 * "c_" plus the SHA-256 of that id in hex, user, kind "text", its text and time. The app has no
 * route that hides assistant lines, so the hidden lists are empty.
 */
package stubs;

import static stubs.SocialStandIn.error;
import static stubs.SocialStandIn.json;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AssistantHistoryStandIn {
    private AssistantHistoryStandIn() {}

    /** Per account: event id → the latest stored event with its "sequence" (upload order). */
    private static final Map<String, Map<String, JSONObject>> LINES = new HashMap<>();
    private static long sequence;

    /** An event the account's events route stored (new, or at a higher revision). */
    static synchronized void event(String accountId, JSONObject event) throws JSONException {
        if (!"assistant".equals(event.optString("feature"))) return;
        LINES.computeIfAbsent(accountId, id -> new LinkedHashMap<>())
                .put(event.getString("eventId"), new JSONObject(event.toString()).put("sequence", ++sequence));
    }

    static synchronized MockResponse answer(String route, RecordedRequest request, JSONObject body, String accountId,
                                            boolean paying) throws JSONException {
        if (!"GET /v1/assistant-history".equals(route)) return null;
        HttpUrl url = request.getRequestUrl();
        String cursor = String.valueOf(url.queryParameter("cursor")), limit = String.valueOf(url.queryParameter("limit"));
        if (!limit.matches("[1-9][0-9]?") || Integer.parseInt(limit) > 20
                || !cursor.matches("0|1:(0|[1-9][0-9]{0,15}):[1-9][0-9]{0,15}")) {
            return error(400, "INVALID_INPUT");
        }
        List<JSONObject> lines = new ArrayList<>(LINES.getOrDefault(accountId, new HashMap<>()).values());
        // Newest first: by time, then by upload order.
        lines.sort((a, b) -> a.optLong("createdAt") != b.optLong("createdAt")
                ? Long.compare(b.optLong("createdAt"), a.optLong("createdAt")) : Long.compare(b.optLong("sequence"), a.optLong("sequence")));
        if (!"0".equals(cursor)) {
            long at = Long.parseLong(cursor.split(":")[1]), after = Long.parseLong(cursor.split(":")[2]);
            lines.removeIf(line -> line.optLong("createdAt") > at || line.optLong("createdAt") == at && line.optLong("sequence") >= after);
        }
        JSONArray items = new JSONArray();
        for (JSONObject line : lines.subList(0, Math.min(Integer.parseInt(limit), lines.size()))) {
            items.put(new JSONObject().put("id", line.get("eventId")).put("conversationId", line.get("conversationId"))
                    .put("cloudConversationId", "c_" + sha256(line.getString("conversationId")))
                    .put("cloudRevision", line.get("revision")).put("user", "user".equals(line.optString("role")))
                    .put("kind", "text").put("text", line.get("original")).put("createdAt", line.get("createdAt"))
                    .put("sources", new JSONArray()));
        }
        JSONObject oldest = lines.size() > items.length() ? lines.get(items.length() - 1) : null;
        return json(new JSONObject().put("items", items).put("hiddenConversations", new JSONArray())
                .put("hiddenEntries", new JSONArray()).put("nextCursor", oldest == null ? JSONObject.NULL
                        : "1:" + oldest.getLong("createdAt") + ":" + oldest.getLong("sequence")));
    }

    private static String sha256(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte value : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
