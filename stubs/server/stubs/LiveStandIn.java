/*
 * Stand-in for the relay's live caption sharing (POST /v1/caption-live/create, /status, /publish,
 * /stop), which ConversationContextPanel calls while continuous captioning runs. Create opens a
 * share for the caller's account and conversation session and answers its id, a publish token and
 * a read-only watch link https://portal.example/live/<43-character token>; publish keeps the
 * latest caption lines sent (a later sequence replaces them); stop ends the share, after which
 * status and publish answer 410. A share answers 403 to another account, session or token and 404
 * to an unknown id. The watch page itself is not served here, so nobody watches: the viewer count
 * is 0. The routes are not paid (the app's paid path list does not name them). StandInServer hands
 * them here; the shares live in the system properties, like the server, so a test in another
 * Robolectric sandbox reads what was published through published().
 */
package stubs;

import static stubs.SocialStandIn.error;
import static stubs.SocialStandIn.json;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONException;
import org.json.JSONObject;

public final class LiveStandIn {
    private static final String SHARED = "stubs.liveStandIn";
    private static final SecureRandom RANDOM = new SecureRandom();

    private LiveStandIn() {}

    /** The caption lines last published to this account's newest share, as a JSON array, or null. */
    public static String published(String accountId) {
        Map<String, String> newest = null;
        for (Map<String, String> share : shares().values()) {
            if (share.get("account").equals(accountId)
                    && (newest == null || Long.parseLong(share.get("created")) > Long.parseLong(newest.get("created")))) {
                newest = share;
            }
        }
        return newest == null ? null : newest.get("entries");
    }

    static MockResponse answer(String route, RecordedRequest request, JSONObject body, String accountId, boolean paying)
            throws JSONException {
        if (!route.startsWith("POST /v1/caption-live/")) return null;
        String action = route.substring("POST /v1/caption-live/".length());
        if (!action.matches("create|status|publish|stop")) return null;
        if (body.optInt("version") != 1 || body.optString("sessionId").isEmpty()) return error(400, "INVALID_INPUT");
        if ("create".equals(action)) {
            Map<String, String> share = new ConcurrentHashMap<>();
            String id = "live_" + token(12);
            share.put("account", accountId);
            share.put("session", body.getString("sessionId"));
            share.put("publishToken", token(32));
            share.put("watchUrl", "https://portal.example/live/" + token(32));
            share.put("created", String.valueOf(System.nanoTime()));
            share.put("sequence", "0");
            share.put("entries", "[]");
            shares().put(id, share);
            return json(new JSONObject().put("id", id).put("publishToken", share.get("publishToken"))
                    .put("watchUrl", share.get("watchUrl")).put("viewerCount", 0));
        }
        Map<String, String> share = shares().get(body.optString("id"));
        if (share == null) return error(404, "NOT_FOUND");
        if (!share.get("account").equals(accountId) || !share.get("session").equals(body.optString("sessionId"))
                || !share.get("publishToken").equals(body.optString("publishToken"))) {
            return error(403, "FORBIDDEN");
        }
        if ("stop".equals(action)) {
            share.put("stopped", "true");
            return json(new JSONObject().put("ok", true));
        }
        if (share.containsKey("stopped")) return error(410, "LIVE_ENDED");
        if ("publish".equals(action)) {
            long sequence = body.optLong("sequence");
            if (body.optJSONArray("entries") == null || sequence < 1) return error(400, "INVALID_INPUT");
            if (sequence > Long.parseLong(share.get("sequence"))) {
                share.put("sequence", String.valueOf(sequence));
                share.put("entries", body.getJSONArray("entries").toString());
            }
        }
        return json(new JSONObject().put("viewerCount", 0));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Map<String, String>> shares() {
        return (Map<String, Map<String, String>>) System.getProperties()
                .computeIfAbsent(SHARED, key -> new ConcurrentHashMap<String, Map<String, String>>());
    }

    /** URL-safe base64 of random bytes without padding: 32 bytes give the 43 characters of a watch token. */
    private static String token(int bytes) {
        byte[] value = new byte[bytes];
        RANDOM.nextBytes(value);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }
}
