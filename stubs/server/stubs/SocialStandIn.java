/*
 * Stand-in for the social API's push routes (api.example, /social/api/push/...), which the app's
 * cloud push registration (TrialPushApplication through TrialApi) calls. The social server and its
 * sessions are not rebuilt here, so every answer is computed from the request: a bearer token of
 * the form the app accepts (35 to 100 word or hyphen characters) is a session, and the push account
 * the server binds it to is derived from that token. push/status reports push as available, POST
 * push/device hands out the account and the SDK credentials for the app's channel, PUT confirms
 * and DELETE unbinds only that account. StandInServer hands requests for api.example here.
 */
package stubs;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONException;
import org.json.JSONObject;

public final class SocialStandIn {
    private SocialStandIn() {}

    /** The push account the server binds this session to. */
    public static String account(String session) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(session.getBytes(StandardCharsets.UTF_8));
            StringBuilder text = new StringBuilder("push_");
            for (int i = 0; i < 12; i++) text.append(String.format("%02x", digest[i] & 0xff));
            return text.toString();
        } catch (NoSuchAlgorithmException impossible) {
            throw new AssertionError(impossible);
        }
    }

    static MockResponse dispatch(RecordedRequest request, String path) {
        String auth = String.valueOf(request.getHeader("Authorization"));
        String session = auth.startsWith("Bearer ") ? auth.substring(7) : "";
        if (!session.matches("[\\w-]{35,100}")) return reply(401, "{\"error\":\"AUTH\"}");
        try {
            String text = request.getBody().readUtf8();
            JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            String account = account(session);
            switch (request.getMethod() + " " + path) {
                case "GET /social/api/push/status":
                    return json(new JSONObject().put("enabled", true));
                case "POST /social/api/push/device":
                    if (body.optString("installationId").isEmpty()) return reply(400, "{\"error\":\"INVALID_INPUT\"}");
                    return json(new JSONObject().put("enabled", true).put("account", account)
                            .put("appKey", "stand-in-push-key").put("appSecret", "stand-in-push-secret")
                            .put("channelId", "wane_social_push"));
                case "PUT /social/api/push/device":
                    return json(new JSONObject().put("enabled", true).put("ok", account.equals(body.optString("account"))));
                case "DELETE /social/api/push/device":
                    return json(new JSONObject().put("ok", account.equals(body.optString("account"))));
                default:
                    return reply(404, "{\"error\":\"NOT_FOUND\"}");
            }
        } catch (JSONException e) {
            return reply(400, "{\"error\":\"INVALID_INPUT\"}");
        }
    }

    private static MockResponse json(JSONObject body) { return reply(200, body.toString()); }

    private static MockResponse reply(int code, String body) {
        return new MockResponse().setResponseCode(code)
                .setHeader("Content-Type", "application/json; charset=utf-8").setBody(body);
    }
}
