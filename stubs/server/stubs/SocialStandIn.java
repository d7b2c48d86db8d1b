/*
 * Stand-in for the social API (api.example/social/api) and its private bucket
 * (storage-bucket.example); StandInServer hands requests for both hosts here. The social server is
 * not rebuilt; every answer is computed from the request and what tests set:
 * - push routes (TrialPushApplication through TrialApi): a bearer token of the form the app accepts
 *   (35 to 100 word or hyphen characters) is a session, and the push account the server binds it
 *   to is derived from that token. push/status reports push as available, POST push/device hands
 *   out the account and the SDK credentials for the app's channel, PUT confirms and DELETE unbinds
 *   only that account;
 * - the native profile (TrialProfileClient.save), authorised by a relay session token that the
 *   sign-in stand-in issued (StandInServer's "session" operation names its account). The avatar
 *   comes through the private upload flow (PrivateOssUpload): POST oss-uploads opens a job (the
 *   same job again for the same requestId), GET reads it, /parts signs a PUT URL on the bucket for
 *   each part, the bucket keeps a part whose signature and length match, /complete joins the parts.
 *   POST native-profile then takes name, language, gender and the completed upload; moderation
 *   accepts every avatar, and its bytes are kept per account (avatar(accountId));
 * - the native session (POST auth/native-session, TrialProfileClient.restore): a relay session that
 *   the sign-in stand-in issued gives its account's native session, computed from the account id
 *   and a secret of this run; any other is refused (401 NATIVE_AUTH);
 * - the profile link (POST native-profile/link, TrialProfileClient.link): a session links the
 *   account of the relay session given as proof (401 NATIVE_AUTH for a bad one), with the
 *   language and flag sent; the link is kept per account, and "changed" tells a new one;
 * - the inbox (GET inbox, which TrialInboxJob polls): the session's threads, one per peer, as tests
 *   set them (message, mark): the peer, the unread count, muted, and the last message.
 * The bucket and its upload jobs also serve the relay's private uploads (MediaStandIn opens them
 * through open() and job() under the relay's /v1/oss-uploads), and app.example, which answers only
 * its /social/api/oss-uploads routes: the social screens' private uploads
 * (SocialTrialActivity.startPrivateUpload) by the session's account, social-media files (images,
 * audio, other files up to 12 MiB) and social-motion clips (MP4 up to 3 MiB); a completed file is
 * kept by its id (file(id)).
 */
package stubs;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SocialStandIn {
    private SocialStandIn() {}

    /** Avatars by account id, kept in the system properties so every sandbox's copy of this class sees them. */
    @SuppressWarnings("unchecked")
    private static final Map<String, byte[]> AVATARS = (Map<String, byte[]>) System.getProperties()
            .computeIfAbsent("stubs.socialAvatars", key -> new ConcurrentHashMap<String, byte[]>());
    /** Inbox threads (JSON texts) by push account and peer, kept in the system properties like AVATARS. */
    @SuppressWarnings("unchecked")
    private static final Map<String, Map<String, String>> INBOX = (Map<String, Map<String, String>>) System.getProperties()
            .computeIfAbsent("stubs.socialInbox", key -> new ConcurrentHashMap<String, Map<String, String>>());
    /** Completed social uploads by file id, kept in the system properties like AVATARS. */
    @SuppressWarnings("unchecked")
    private static final Map<String, byte[]> FILES = (Map<String, byte[]>) System.getProperties()
            .computeIfAbsent("stubs.socialFiles", key -> new ConcurrentHashMap<String, byte[]>());
    /** Native profile links (JSON texts) by relay account id. */
    private static final Map<String, String> LINKS = new ConcurrentHashMap<>();
    /** The secret that native sessions are computed with. */
    private static final String SECRET = UUID.randomUUID().toString();
    private static final Map<String, Upload> UPLOADS = new HashMap<>();
    private static final int CHUNK = 256 * 1024;
    private static final Pattern JOB = Pattern.compile("/([0-9a-f-]{36})(/parts|/complete)?");
    private static final Pattern PART = Pattern.compile("/uploads/([0-9a-f-]{36})/([0-9]{1,3})");

    /** A change to an inbox thread. */
    private interface Edit { JSONObject of(JSONObject thread) throws JSONException; }

    /** What a job's completed file gives (null for nothing more than the file). */
    interface Result { JSONObject of(Upload upload) throws JSONException; }

    /** An upload job: its parts on the bucket, then the joined file and, for some intents, a result. */
    static final class Upload {
        final String id = UUID.randomUUID().toString(), secret = UUID.randomUUID().toString().replace("-", "");
        final String account, requestId, intent, contentType;
        final JSONObject request;
        final byte[][] parts;
        final int bytes, chunk;
        byte[] file;
        JSONObject result;
        Upload(String account, JSONObject request, String contentType, int bytes) throws JSONException {
            this.account = account; this.request = request; this.contentType = contentType; this.bytes = bytes;
            requestId = request.getString("requestId");
            intent = request.getString("intent");
            // Parts of at least 256 KiB, larger where a file needs more than 128 of them.
            chunk = Math.max(CHUNK, (bytes + 127) / 128);
            parts = new byte[(bytes + chunk - 1) / chunk][];
        }
        int length(int part) { return Math.min(chunk, bytes - (part - 1) * chunk); }
        JSONObject json() throws JSONException {
            JSONArray uploaded = new JSONArray();
            for (int i = 0; i < parts.length; i++) if (parts[i] != null) uploaded.put(i + 1);
            return new JSONObject().put("id", id).put("state", file == null ? "uploading" : "complete")
                    .put("chunkSize", chunk).put("uploaded", uploaded).putOpt("result", result);
        }
    }

    /** The push account the server binds this session to. */
    public static String account(String session) { return digest("push_", session, 12); }

    /** The native session of a relay account. */
    private static String nativeSession(String accountId) { return digest("social_", SECRET + accountId, 24); }

    /** The prefix and the first bytes of the text's SHA-256 in hex. */
    private static String digest(String prefix, String value, int bytes) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder text = new StringBuilder(prefix);
            for (int i = 0; i < bytes; i++) text.append(String.format("%02x", digest[i] & 0xff));
            return text.toString();
        } catch (NoSuchAlgorithmException impossible) {
            throw new AssertionError(impossible);
        }
    }

    /** The avatar the account's social profile holds (the uploaded bytes), or null. */
    public static byte[] avatar(String accountId) { return AVATARS.get(accountId); }

    /** The bytes of the completed social upload with this file id, or null. */
    public static byte[] file(String id) { return FILES.get(id); }

    /** A text message from peer (named name) to the push account's user: its thread counts one more unread. */
    public static void message(String account, String peer, String name, String text) {
        edit(account, peer, thread -> thread.put("peer", new JSONObject().put("id", peer).put("name", name))
                .put("unread", thread.optInt("unread") + 1)
                .put("last", new JSONObject().put("id", UUID.randomUUID().toString()).put("kind", "text").put("text", text)));
    }

    /** The user marks the thread with this peer "read" (no unread left) or "muted". */
    public static void mark(String account, String peer, String state) {
        edit(account, peer, thread -> "read".equals(state) ? thread.put("unread", 0) : thread.put(state, true));
    }

    private static void edit(String account, String peer, Edit edit) {
        INBOX.computeIfAbsent(account, key -> new ConcurrentHashMap<>()).compute(peer, (key, text) -> {
            try {
                return edit.of(new JSONObject(text == null ? "{}" : text)).toString();
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        });
    }

    static MockResponse dispatch(RecordedRequest request, String path) {
        String auth = String.valueOf(request.getHeader("Authorization"));
        String session = auth.startsWith("Bearer ") ? auth.substring(7) : "";
        try {
            if (String.valueOf(request.getHeader("Host")).startsWith("storage-bucket.example")) return storage(request, path);
            boolean app = String.valueOf(request.getHeader("Host")).startsWith("app.example");
            if (app != path.startsWith("/social/api/oss-uploads")) return reply(404, "{\"error\":\"NOT_FOUND\"}");
            if (path.startsWith("/social/api/auth/native-profile")) return profile(request, path.substring(31), session);
            if ("POST /social/api/auth/native-session".equals(request.getMethod() + " " + path)) {
                String owner = relayAccount(session);
                return owner == null ? reply(401, "{\"error\":\"NATIVE_AUTH\"}") : json(new JSONObject().put("token", nativeSession(owner)));
            }
            if (!session.matches("[\\w-]{35,100}")) return reply(401, "{\"error\":\"AUTH\"}");
            String text = request.getBody().readUtf8();
            JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            String account = account(session);
            if (app) return uploads(request.getMethod(), path.substring(23), body, account);
            switch (request.getMethod() + " " + path) {
                case "POST /social/api/native-profile/link": {
                    String owner = relayAccount(body.optString("proof"));
                    if (owner == null) return reply(401, "{\"error\":\"NATIVE_AUTH\"}");
                    if (!body.optString("language").matches("zh|ru")) return reply(400, "{\"error\":\"NATIVE_PROFILE_FORMAT\"}");
                    String link = new JSONObject().put("account", account).put("language", body.getString("language"))
                            .putOpt("flag", body.optJSONObject("flag")).toString();
                    return json(new JSONObject().put("ok", true).put("changed", !link.equals(LINKS.put(owner, link))));
                }
                case "GET /social/api/inbox": {
                    JSONArray threads = new JSONArray();
                    for (String thread : INBOX.getOrDefault(account, Map.of()).values()) threads.put(new JSONObject(thread));
                    return json(new JSONObject().put("threads", threads));
                }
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
        } catch (JSONException | ClassCastException e) {
            return reply(400, "{\"error\":\"INVALID_INPUT\"}");
        }
    }

    /** native-profile and its upload jobs (route is the path after /native-profile). */
    private static MockResponse profile(RecordedRequest request, String route, String session) throws JSONException {
        String account = relayAccount(session);
        String text = request.getBody().readUtf8(), method = request.getMethod();
        JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
        if (route.isEmpty() && "POST".equals(method)) {
            if (account == null) return reply(401, "{\"error\":\"NATIVE_AUTH\"}");
            Upload avatar = completed(account, body.optString("avatarRef"), "social-avatar");
            if (body.optString("name").trim().isEmpty() || !body.optString("language").matches("zh|ru")
                    || !body.optString("gender").matches("male|female")) return reply(400, "{\"error\":\"NATIVE_PROFILE_FORMAT\"}");
            if (avatar == null) {
                return reply(400, "{\"error\":\"" + (body.optBoolean("requireAvatar") ? "AVATAR_REQUIRED" : "NATIVE_PROFILE_FORMAT") + "\"}");
            }
            boolean changed = !Arrays.equals(AVATARS.put(account, avatar.file), avatar.file);
            return json(new JSONObject().put("ok", true).put("changed", changed));
        }
        if (account == null) return error(401, "ACCOUNT_UNAUTHORIZED");
        if ("/oss-uploads".equals(route) && "POST".equals(method)) {
            int bytes = body.optInt("bytes");
            if (!"social-avatar".equals(body.optString("intent")) || !"image/jpeg".equals(body.optString("contentType"))
                    || bytes <= 0 || bytes > 8 * 1024 * 1024 || body.optString("requestId").isEmpty()) return error(400, "INVALID_INPUT");
            return json(open(account, body, "image/jpeg", bytes).json());
        }
        return route.startsWith("/oss-uploads/") ? job(method, route.substring(12), body, account, upload -> null)
                : error(404, "NOT_FOUND");
    }

    /** The account that the sign-in stand-in issued this relay session for, or null. */
    @SuppressWarnings("unchecked")
    private static String relayAccount(String session) {
        return session.isEmpty() ? null : (String) ((BiFunction<String, Object[], Object>) System.getProperties()
                .get("stubs.standInServer")).apply("session", new Object[]{session});
    }

    /** app.example's social uploads (route is the path after /oss-uploads): POST opens a job, the rest are its routes. */
    private static MockResponse uploads(String method, String route, JSONObject body, String account) throws JSONException {
        if (!route.isEmpty() || !"POST".equals(method)) {
            return job(method, route, body, account, upload -> { FILES.put(upload.id, upload.file); return null; });
        }
        String intent = body.optString("intent"), type = body.optString("contentType");
        boolean motion = "social-motion".equals(intent);
        int bytes = body.optInt("bytes");
        if (!(motion ? "video/mp4".equals(type) : "social-media".equals(intent)
                && type.matches("image/(jpeg|png|webp)|audio/(wav|mp4)|application/octet-stream"))
                || bytes <= 0 || bytes > (motion ? 3 : 12) * 1024 * 1024 || body.optString("requestId").isEmpty()) return error(400, "INVALID_INPUT");
        return json(open(account, body, type, bytes).json());
    }

    /** The account's upload job for this request (the same job again for the same requestId), or a new one. */
    static Upload open(String account, JSONObject request, String contentType, int bytes) throws JSONException {
        for (Upload upload : UPLOADS.values()) {
            if (upload.account.equals(account) && upload.requestId.equals(request.getString("requestId"))) return upload;
        }
        Upload upload = new Upload(account, request, contentType, bytes);
        UPLOADS.put(upload.id, upload);
        return upload;
    }

    /** The account's completed upload with this id and intent, or null. */
    static Upload completed(String account, String id, String intent) {
        Upload upload = UPLOADS.get(id);
        return upload != null && upload.account.equals(account) && upload.intent.equals(intent) && upload.file != null ? upload : null;
    }

    /**
     * A job's routes (route is "/{id}", "/{id}/parts" or "/{id}/complete"): GET reads it, parts
     * are signed on the bucket, complete joins them and gives the job the result computed from
     * the file (null for none).
     */
    static MockResponse job(String method, String route, JSONObject body, String account,
                            Result result) throws JSONException {
        Matcher job = JOB.matcher(route);
        Upload upload = job.matches() ? UPLOADS.get(job.group(1)) : null;
        if (upload == null || !upload.account.equals(account)) return error(404, "OSS_UPLOAD_NOT_FOUND");
        switch (method + " " + String.valueOf(job.group(2))) {
            case "GET null": return json(upload.json());
            case "POST /parts": {
                JSONArray numbers = body.getJSONArray("parts"), signed = new JSONArray();
                for (int i = 0; i < numbers.length(); i++) {
                    int part = numbers.getInt(i);
                    if (part < 1 || part > upload.parts.length) return error(400, "INVALID_INPUT");
                    signed.put(new JSONObject().put("partNumber", part).put("bytes", upload.length(part)).put("method", "PUT")
                            .put("url", "https://storage-bucket.example/uploads/" + upload.id + "/" + part + "?signature=" + upload.secret)
                            .put("headers", new JSONObject().put("content-type", upload.contentType)));
                }
                return json(new JSONObject().put("parts", signed));
            }
            case "POST /complete": {
                Buffer file = new Buffer();
                for (byte[] part : upload.parts) {
                    if (part == null) return error(409, "OSS_UPLOAD_PARTS_MISSING");
                    file.write(part);
                }
                if (upload.file == null) {
                    upload.file = file.readByteArray();
                    upload.result = result.of(upload);
                }
                return json(upload.json());
            }
            default: return error(404, "NOT_FOUND");
        }
    }

    /** The bucket: a signed part PUT is kept when its signature and length match. */
    private static MockResponse storage(RecordedRequest request, String path) {
        Matcher part = PART.matcher(path);
        Upload upload = part.matches() ? UPLOADS.get(part.group(1)) : null;
        int number = upload == null ? 0 : Integer.parseInt(part.group(2));
        if (upload == null || number < 1 || number > upload.parts.length || !"PUT".equals(request.getMethod())
                || !upload.secret.equals(request.getRequestUrl().queryParameter("signature"))) {
            return new MockResponse().setResponseCode(403);
        }
        if (request.getBodySize() != upload.length(number)) return new MockResponse().setResponseCode(400);
        upload.parts[number - 1] = request.getBody().readByteArray();
        return new MockResponse().setResponseCode(200);
    }

    static MockResponse json(JSONObject body) { return reply(200, body.toString()); }

    static MockResponse error(int code, String error) {
        return reply(code, "{\"error\":{\"code\":\"" + error + "\"}}");
    }

    static MockResponse reply(int code, String body) {
        return new MockResponse().setResponseCode(code)
                .setHeader("Content-Type", "application/json; charset=utf-8").setBody(body);
    }
}
