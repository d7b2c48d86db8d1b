/*
 * Stand-in for the relay's history archive (relay.example), kept per account in memory: what the
 * app's conversation and photo history syncs upload, answered back to a restore on any install.
 * Every change of an account takes the next number of one counter (its sequence); the paging
 * cursors of the restore routes are such numbers, so a restore pages through the changes in order.
 * - Conversation entries are the "translation" events of POST /v1/account/events (StandInServer
 *   hands each stored event here); GET /v1/conversation-history (version 2) pages them out as
 *   history rows with the hides of /v1/history-visibility, whose POST keeps a hide (the later
 *   hiddenAt wins) and whose GET pages them out.
 * - Conversation titles: POST /v1/conversation-history/metadata keeps a session's titles (409 with
 *   the current copy when it was changed since the base the upload names); GET pages them out.
 * - Conversation groups: POST /v1/conversation-groups keeps a group the same way, /members binds
 *   entries to a known group (an entry never moves), /hide keeps a group's hide; GET pages out
 *   groups, members and hides.
 * - Photo snapshots: POST /v1/photo-history keeps a photo's latest revision with its text result;
 *   GET pages them out with the photo hides, naming the image's translation-media path.
 * The app computes the content hashes; this server keeps and echoes them.
 */
package stubs;

import static stubs.SocialStandIn.error;
import static stubs.SocialStandIn.json;
import static stubs.SocialStandIn.reply;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class HistoryStandIn {
    private HistoryStandIn() {}

    /** One account's archive; each record carries the "sequence" of its last change. */
    private static final class Archive {
        long sequence;
        final Map<String, JSONObject> events = new LinkedHashMap<>(), visibility = new LinkedHashMap<>(),
                metadata = new LinkedHashMap<>(), groups = new LinkedHashMap<>(), members = new LinkedHashMap<>(),
                hides = new LinkedHashMap<>(), photos = new LinkedHashMap<>();
    }

    private static final Map<String, Archive> ARCHIVES = new HashMap<>();

    private static Archive archive(String accountId) { return ARCHIVES.computeIfAbsent(accountId, id -> new Archive()); }

    /** A conversation event the account's events route stored (new, or at a higher revision). */
    static void event(String accountId, JSONObject event) throws JSONException {
        if (!"translation".equals(event.optString("feature"))) return;
        Archive archive = archive(accountId);
        archive.events.put(event.getString("eventId"), new JSONObject(event.toString())
                .put("sequence", ++archive.sequence).put("updatedAt", System.currentTimeMillis()));
    }

    static MockResponse answer(String route, RecordedRequest request, JSONObject body, String accountId, boolean paying)
            throws JSONException {
        Archive archive = archive(accountId);
        HttpUrl url = request.getRequestUrl();
        switch (route) {
            case "GET /v1/conversation-history": {
                String cursor = String.valueOf(url.queryParameter("cursor"));
                if (!"2".equals(url.queryParameter("version")) || !cursor.matches("0|1:(0|[1-9][0-9]{0,15}):[A-Za-z0-9_-]{0,240}")) {
                    return error(400, "INVALID_INPUT");
                }
                long after = "0".equals(cursor) ? 0 : Long.parseLong(cursor.split(":")[1]);
                List<JSONObject> changes = after(after, archive.events, archive.visibility);
                JSONArray items = new JSONArray(), hides = new JSONArray();
                int limit = limit(url, 100);
                if (limit < 0) return error(400, "INVALID_INPUT");
                for (JSONObject change : changes.subList(0, Math.min(limit, changes.size()))) {
                    after = change.getLong("sequence");
                    if (!change.has("eventId")) { hides.put(strip(change)); continue; }
                    long started = Long.MAX_VALUE;
                    for (JSONObject other : archive.events.values()) {
                        if (other.getString("conversationId").equals(change.getString("conversationId"))) {
                            started = Math.min(started, other.getLong("createdAt"));
                        }
                    }
                    String translation = change.getString("translation");
                    items.put(new JSONObject().put("sessionId", change.get("conversationId")).put("id", change.get("eventId"))
                            .put("sourceLanguage", change.get("sourceLanguage")).put("targetLanguage", change.get("targetLanguage"))
                            .put("original", change.get("original")).put("translation", translation)
                            .put("complete", !translation.trim().isEmpty()).put("revision", change.get("revision"))
                            .put("at", change.get("createdAt")).put("updatedAt", change.get("updatedAt"))
                            .put("sessionStartedAt", started));
                }
                String next = after == 0 ? "0" : "1:" + after + ":";
                return json(new JSONObject().put("version", 2).put("cursor", next)
                        .put("nextCursor", changes.size() > limit ? next : JSONObject.NULL).put("items", items).put("visibility", hides));
            }
            case "GET /v1/conversation-history/metadata":
                return page(url, after(cursor(url), archive.metadata), true);
            case "POST /v1/conversation-history/metadata": {
                JSONObject item = body.getJSONArray("items").getJSONObject(0);
                return keep(archive, archive.metadata, item.getString("sessionId"), item);
            }
            case "POST /v1/conversation-groups": {
                JSONObject item = body.getJSONArray("items").getJSONObject(0);
                return keep(archive, archive.groups, item.getString("groupId"), item);
            }
            case "POST /v1/conversation-groups/members": {
                JSONArray items = body.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject member = items.getJSONObject(i), kept = archive.members.get(member.getString("entryId"));
                    if (!archive.groups.containsKey(member.getString("groupId"))) return error(404, "CONVERSATION_GROUP_NOT_FOUND");
                    if (kept != null && !kept.getString("groupId").equals(member.getString("groupId"))) return error(409, "CONFLICT");
                }
                JSONArray acknowledged = new JSONArray();
                for (int i = 0; i < items.length(); i++) {
                    JSONObject member = new JSONObject().put("groupId", items.getJSONObject(i).getString("groupId"))
                            .put("entryId", items.getJSONObject(i).getString("entryId"));
                    acknowledged.put(member);
                    archive.members.putIfAbsent(member.getString("entryId"), new JSONObject(member.toString()).put("sequence", ++archive.sequence));
                }
                return json(new JSONObject().put("version", 1).put("items", acknowledged));
            }
            case "POST /v1/conversation-groups/hide": {
                String id = body.getString("groupId");
                JSONObject kept = archive.hides.get(id);
                long hiddenAt = Math.max(body.getLong("hiddenAt"), kept == null ? 0 : kept.getLong("hiddenAt")), sequence = ++archive.sequence;
                archive.hides.put(id, new JSONObject().put("kind", "group").put("id", id).put("hiddenAt", hiddenAt).put("sequence", sequence));
                // The group's own sequence moves with its hide, which the app takes as its new base.
                if (archive.groups.containsKey(id)) archive.groups.get(id).put("sequence", sequence);
                return json(new JSONObject().put("version", 1).put("groupId", id).put("hiddenAt", hiddenAt).put("sequence", sequence));
            }
            case "GET /v1/conversation-groups": {
                long requested = cursor(url);
                int limit = limit(url, 100);
                if (requested < 0 || limit < 0) return error(400, "INVALID_INPUT");
                List<JSONObject> changes = after(requested, archive.groups, archive.members, archive.hides);
                JSONArray groups = new JSONArray(), members = new JSONArray(), hides = new JSONArray();
                for (JSONObject change : changes.subList(0, Math.min(limit, changes.size()))) {
                    requested = change.getLong("sequence");
                    if (change.has("kind")) hides.put(strip(change));
                    else if (change.has("mode")) groups.put(change);
                    else members.put(strip(change));
                }
                return json(new JSONObject().put("version", 1).put("cursor", "" + requested)
                        .put("nextCursor", changes.size() > limit ? "" + requested : JSONObject.NULL)
                        .put("groups", groups).put("members", members).put("visibility", hides));
            }
            case "POST /v1/history-visibility": {
                JSONArray items = body.getJSONArray("items"), acknowledged = new JSONArray();
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    String kind = item.getString("kind"), id = item.getString("id");
                    if (!kind.matches("history|entry")) return error(400, "INVALID_INPUT");
                    JSONObject kept = archive.visibility.get(kind + "\n" + id);
                    long hiddenAt = Math.max(item.getLong("hiddenAt"), kept == null ? 0 : kept.getLong("hiddenAt"));
                    JSONObject hide = new JSONObject().put("kind", kind).put("id", id).put("hiddenAt", hiddenAt);
                    acknowledged.put(hide);
                    if (kept == null || kept.getLong("hiddenAt") < hiddenAt) {
                        archive.visibility.put(kind + "\n" + id, new JSONObject(hide.toString()).put("sequence", ++archive.sequence));
                    }
                }
                return json(new JSONObject().put("version", 1).put("items", acknowledged));
            }
            case "GET /v1/history-visibility":
                return page(url, after(cursor(url), archive.visibility), false);
            case "POST /v1/photo-history": {
                String id = body.getString("photoId");
                JSONObject kept = archive.photos.get(id);
                if (kept != null && kept.getInt("revision") > body.getInt("revision")) return error(409, "CONFLICT");
                archive.photos.put(id, new JSONObject(body.toString()).put("sequence", ++archive.sequence));
                return json(new JSONObject().put("version", 1).put("ok", true).put("photoId", id)
                        .put("revision", body.getInt("revision")).put("imageSha256", body.getString("imageSha256")));
            }
            case "GET /v1/photo-history": {
                String cursor = String.valueOf(url.queryParameter("cursor"));
                int limit = limit(url, 5);
                if (limit < 0 || !cursor.matches("0|1:[1-9][0-9]{0,15}:[a-f0-9-]{36}")) return error(400, "INVALID_INPUT");
                List<JSONObject> photos = after("0".equals(cursor) ? 0 : Long.parseLong(cursor.split(":")[1]), archive.photos);
                JSONArray items = new JSONArray(), hides = new JSONArray();
                String next = cursor;
                for (JSONObject photo : photos.subList(0, Math.min(limit, photos.size()))) {
                    String id = photo.getString("photoId"), entry = "photo:" + id + ":photo:0";
                    JSONObject result = photo.getJSONObject("result");
                    JSONArray entries = new JSONArray();
                    int blocks = result.optJSONArray("blocks") == null ? 0 : result.getJSONArray("blocks").length();
                    blocks += result.optJSONArray("unplacedBlocks") == null ? 0 : result.getJSONArray("unplacedBlocks").length();
                    for (int i = 0; i < blocks; i++) entries.put("photo:" + id + ":photo:" + i);
                    items.put(strip(photo).put("entryIds", entries).put("image", new JSONObject().put("kind", "photo").put("id", id)
                            .put("sha256", photo.get("imageSha256")).put("entryId", entry).put("contentPath",
                                    "/v1/translation-media/sessions/" + id + "/entries/" + entry.replace(":", "%3A") + "/photos/" + id)));
                    next = "1:" + photo.getLong("sequence") + ":" + id;
                }
                for (JSONObject hide : archive.visibility.values()) {
                    if (hide.getString("id").startsWith("photo:")) hides.put(strip(hide));
                }
                return json(new JSONObject().put("version", 1).put("cursor", next)
                        .put("nextCursor", photos.size() > limit ? next : JSONObject.NULL).put("items", items).put("visibility", hides));
            }
            default:
                return null;
        }
    }

    /**
     * Keeps a title or group upload: the same content answers the kept copy; content changed since
     * the base sequence the upload names conflicts (409 with the current copy); else it is kept.
     */
    private static MockResponse keep(Archive archive, Map<String, JSONObject> kept, String id, JSONObject item)
            throws JSONException {
        JSONObject current = kept.get(id);
        if (current != null && !current.getString("contentHash").equals(item.getString("contentHash"))
                && current.getLong("sequence") != item.optLong("baseSequence")) {
            return reply(409, new JSONObject().put("error", new JSONObject().put("code", "CONFLICT")).put("current", current).toString());
        }
        if (current == null || !current.getString("contentHash").equals(item.getString("contentHash"))) {
            current = new JSONObject(item.toString()).put("sequence", ++archive.sequence).put("updatedAt", System.currentTimeMillis());
            current.remove("baseSequence");
            kept.put(id, current);
        }
        return json(new JSONObject().put("version", 1).put("items", new JSONArray().put(current)));
    }

    /** A page of titles or hides changed after the cursor, in the order of their changes (version 1). */
    private static MockResponse page(HttpUrl url, List<JSONObject> changes, boolean titles) throws JSONException {
        long requested = cursor(url);
        int limit = limit(url, 100);
        if (requested < 0 || limit < 0) return error(400, "INVALID_INPUT");
        JSONArray items = new JSONArray();
        for (JSONObject change : changes.subList(0, Math.min(limit, changes.size()))) {
            requested = change.getLong("sequence");
            items.put(titles ? change : strip(change));
        }
        JSONObject page = new JSONObject().put("version", 1).put("cursor", "" + requested)
                .put("nextCursor", changes.size() > limit ? "" + requested : JSONObject.NULL).put("items", items);
        return json(titles ? page.put("visibility", new JSONArray()) : page);
    }

    @SafeVarargs
    private static List<JSONObject> after(long sequence, Map<String, JSONObject>... kinds) throws JSONException {
        List<JSONObject> changes = new ArrayList<>();
        for (Map<String, JSONObject> kind : kinds) {
            for (JSONObject record : kind.values()) if (record.getLong("sequence") > sequence) changes.add(record);
        }
        changes.sort((a, b) -> Long.compare(a.optLong("sequence"), b.optLong("sequence")));
        return changes;
    }

    /** A decimal cursor, or -1 when it is none. */
    private static long cursor(HttpUrl url) {
        String cursor = String.valueOf(url.queryParameter("cursor"));
        return cursor.matches("0|[1-9][0-9]{0,15}") ? Long.parseLong(cursor) : -1;
    }

    private static int limit(HttpUrl url, int max) {
        String limit = String.valueOf(url.queryParameter("limit"));
        return limit.matches("[1-9][0-9]{0,2}") && Integer.parseInt(limit) <= max ? Integer.parseInt(limit) : -1;
    }

    /** A copy without the sequence (visibility rows and members carry only their own keys). */
    private static JSONObject strip(JSONObject record) throws JSONException {
        JSONObject copy = new JSONObject(record.toString());
        copy.remove("sequence");
        return copy;
    }
}
