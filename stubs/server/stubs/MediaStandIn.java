/*
 * Stand-in for the relay's media routes (relay.example), answered for StandInServer:
 * - private uploads (POST /v1/oss-uploads and its job routes, PrivateOssUpload): the job and the
 *   bucket on storage-bucket.example are SocialStandIn's; intents translation-photo (image/jpeg),
 *   translation-audio (audio/mp4) and assistant (a document or image for the assistant);
 * - the media of a conversation, kept per account (TranslationMediaClient, SessionAudioArchive):
 *   GET /v1/translation-media/sessions/{s} lists its markers, photos and audio clips; PUT
 *   …/entries/{e}/marker keeps a mark unless a newer revision is stored (409); POST
 *   …/entries/{e}/photos/{id} and …/audio/{id} register a completed upload whose SHA-256 matches
 *   X-Media-Sha256 (a clip that is there already answers 409), and GET of a contentPath serves
 *   the bytes;
 * - the assistant's document reading, a language-model service (paid: 402 INSUFFICIENT_BALANCE
 *   at zero balance). No model is rebuilt here: the answer is computed from the file received,
 *   its type, size, PDF page count and the text of its uncompressed PDF text operators, quoting
 *   the instruction it was given; POST /v1/account/attachments links such an upload to an
 *   assistant conversation event.
 */
package stubs;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MediaStandIn {
    private MediaStandIn() {}

    /**
     * Each account's media as JSON ({"sessions": {id: {markers, photos, audio}}, "attachments": [...]}), kept
     * in the system properties so every sandbox's copy of this class sees it.
     */
    @SuppressWarnings("unchecked")
    private static final Map<String, String> STORED = (Map<String, String>) System.getProperties()
            .computeIfAbsent("stubs.relayMedia", key -> new ConcurrentHashMap<String, String>());
    /** Bytes by account and contentPath. */
    private static final Map<String, byte[]> FILES = new HashMap<>();
    private static final Pattern MEDIA = Pattern.compile("(GET|PUT|POST) /v1/translation-media/sessions/([A-Za-z0-9_-]{1,128})"
            + "(?:/entries/((?:[A-Za-z0-9_:-]|%3A){1,240})/(marker|photos/([A-Za-z0-9_-]{1,100}))|/audio/([A-Za-z0-9_-]{1,100}))?");

    /** The media stored for this account, as JSON: sessions by id (markers, photos and audio by id) and attachment links. */
    public static String stored(String accountId) { return STORED.getOrDefault(accountId, "{\"sessions\":{},\"attachments\":[]}"); }

    static MockResponse answer(String route, RecordedRequest request, JSONObject body, String account, boolean paying)
            throws JSONException {
        if ("POST /v1/oss-uploads".equals(route)) return open(body, account, paying);
        if (route.matches("(GET|POST) /v1/oss-uploads/.*")) {
            return SocialStandIn.job(request.getMethod(), route.substring(route.indexOf("/v1/oss-uploads/") + 15), body,
                    account, upload -> "assistant".equals(upload.intent) ? read(upload) : null);
        }
        if ("POST /v1/account/attachments".equals(route)) {
            String conversation = request.getRequestUrl().queryParameter("conversationId");
            String event = request.getRequestUrl().queryParameter("eventId");
            if (conversation == null || event == null || conversation.isEmpty() || event.isEmpty()) return SocialStandIn.error(400, "INVALID_INPUT");
            if (SocialStandIn.completed(account, body.optString("uploadId"), "assistant") == null) return SocialStandIn.error(404, "OSS_UPLOAD_NOT_FOUND");
            JSONObject media = media(account);
            media.append("attachments", new JSONObject().put("conversationId", conversation).put("eventId", event)
                    .put("uploadId", body.getString("uploadId")));
            STORED.put(account, media.toString());
            return SocialStandIn.json(new JSONObject().put("ok", true));
        }
        Matcher match = MEDIA.matcher(route);
        if (!match.matches()) return null;
        String method = match.group(1), session = match.group(2), entry = match.group(3);
        JSONObject media = media(account), kept = media.getJSONObject("sessions").optJSONObject(session);
        if (kept == null) kept = new JSONObject().put("markers", new JSONObject()).put("photos", new JSONObject()).put("audio", new JSONObject());
        String path = route.substring(method.length() + 1).replace(":", "%3A");
        if (match.group(3) == null && match.group(6) == null) {
            if (!"GET".equals(method)) return SocialStandIn.error(405, "METHOD_NOT_ALLOWED");
            return SocialStandIn.json(new JSONObject().put("version", 1).put("sessionId", session)
                    .put("markers", values(kept.getJSONObject("markers"))).put("photos", values(kept.getJSONObject("photos")))
                    .put("audio", values(kept.getJSONObject("audio"))));
        }
        if (entry != null) entry = entry.replace("%3A", ":");
        if ("marker".equals(match.group(4))) {
            JSONObject markers = kept.getJSONObject("markers"), old = markers.optJSONObject(entry);
            if (!"PUT".equals(method)) return SocialStandIn.error(405, "METHOD_NOT_ALLOWED");
            if (!(body.opt("marked") instanceof Boolean) || body.optLong("revision") <= 0) return SocialStandIn.error(400, "INVALID_INPUT");
            if (old != null && old.getLong("revision") > body.getLong("revision")) return SocialStandIn.error(409, "CONFLICT");
            JSONObject marker = new JSONObject().put("entryId", entry).put("marked", body.getBoolean("marked"))
                    .put("revision", body.getLong("revision"));
            markers.put(entry, marker);
            store(account, media, session, kept);
            return SocialStandIn.json(new JSONObject().put("version", 1).put("marker", marker));
        }
        String kind = entry == null ? "audio" : "photos", id = entry == null ? match.group(6) : match.group(5);
        if ("GET".equals(method)) {
            byte[] file = FILES.get(account + " " + path);
            if (file == null) return SocialStandIn.error(404, "NOT_FOUND");
            return new MockResponse().setHeader("Content-Type", entry == null ? "audio/mp4" : "image/jpeg")
                    .setBody(new Buffer().write(file));
        }
        if (!"POST".equals(method)) return SocialStandIn.error(405, "METHOD_NOT_ALLOWED");
        if (kept.getJSONObject(kind).has(id)) {
            return entry == null ? SocialStandIn.error(409, "CONFLICT")
                    : SocialStandIn.json(new JSONObject().put("version", 1).put("media", kept.getJSONObject(kind).getJSONObject(id)));
        }
        SocialStandIn.Upload upload = SocialStandIn.completed(account, body.optString("uploadId"),
                entry == null ? "translation-audio" : "translation-photo");
        String captured = String.valueOf(request.getHeader("X-Media-Captured-At")), start = String.valueOf(request.getHeader("X-Media-Start-Ms"));
        String duration = entry == null ? String.valueOf(request.getHeader("X-Media-Duration-Ms")) : "0";
        if (upload == null) return SocialStandIn.error(404, "OSS_UPLOAD_NOT_FOUND");
        if (!sha256(upload.file).equals(request.getHeader("X-Media-Sha256")) || !captured.matches("[0-9]{1,15}")
                || !start.matches("[0-9]{1,15}") || !duration.matches("[0-9]{1,9}") || entry == null && "0".equals(duration)) {
            return SocialStandIn.error(400, "INVALID_INPUT");
        }
        JSONObject item = new JSONObject().put("id", id).put("kind", entry == null ? "audio" : "photo").putOpt("entryId", entry)
                .put("sha256", sha256(upload.file)).put("sizeBytes", upload.file.length).put("capturedAt", Long.parseLong(captured))
                .put("startMs", Long.parseLong(start)).put("durationMs", Long.parseLong(duration))
                .put("contentType", upload.contentType).put("contentPath", path);
        kept.getJSONObject(kind).put(id, item);
        FILES.put(account + " " + path, upload.file);
        store(account, media, session, kept);
        return SocialStandIn.json(new JSONObject().put("version", 1).put("media", item));
    }

    /** Opens an upload job; the assistant's reading is paid. */
    private static MockResponse open(JSONObject body, String account, boolean paying) throws JSONException {
        int bytes = body.optInt("bytes");
        String intent = body.optString("intent"), format = body.optString("format"), type;
        if ("assistant".equals(intent)) {
            if (!paying) return SocialStandIn.error(402, "INSUFFICIENT_BALANCE");
            if (!format.matches("pdf|docx?|pptx?|image") || !body.optString("language").matches("zh|ru")
                    || bytes > ("image".equals(format) ? 20 : 50) * 1024 * 1024) return SocialStandIn.error(400, "INVALID_INPUT");
            type = "application/octet-stream";
        } else {
            type = "translation-photo".equals(intent) ? "image/jpeg" : "translation-audio".equals(intent) ? "audio/mp4" : "";
            if (type.isEmpty() || !type.equals(body.optString("contentType")) || bytes > 10 * 1024 * 1024) {
                return SocialStandIn.error(400, "INVALID_INPUT");
            }
        }
        if (bytes <= 0 || body.optString("requestId").isEmpty()) return SocialStandIn.error(400, "INVALID_INPUT");
        return SocialStandIn.json(SocialStandIn.open(account, body, type, bytes).json());
    }

    /**
     * What the document reader answers: the file's type and size, a PDF's page count and the
     * text its uncompressed pages show, after the instruction it was given.
     */
    private static JSONObject read(SocialStandIn.Upload upload) throws JSONException {
        JSONObject ticket = upload.request;
        boolean ru = "ru".equals(ticket.getString("language")), pdf = "pdf".equals(ticket.getString("format"));
        String raw = new String(upload.file, StandardCharsets.ISO_8859_1);
        StringBuilder text = new StringBuilder();
        Matcher shown = Pattern.compile("\\(((?:\\\\.|[^\\\\)])*)\\)\\s*Tj").matcher(pdf ? raw : "");
        while (shown.find() && text.length() < 300) text.append(text.length() == 0 ? "" : " ").append(shown.group(1).replaceAll("\\\\(.)", "$1"));
        int pages = 0;
        for (Matcher page = Pattern.compile("/Type\\s*/Page\\b").matcher(pdf ? raw : ""); page.find(); ) pages++;
        StringBuilder answer = new StringBuilder();
        if (ticket.has("instruction")) answer.append(ru ? "«" : "「").append(ticket.getString("instruction")).append(ru ? "»\n" : "」\n");
        answer.append(ticket.getString("format").toUpperCase(Locale.ROOT)).append(ru ? ", байт: " : "，字节数：").append(upload.bytes);
        if (pdf) answer.append(ru ? ", страниц: " : "，页数：").append(pages);
        answer.append(text.length() == 0 ? (ru ? ", текст не найден" : "，未读到文字")
                : (ru ? ", текст: «" : "，文字：「") + text + (ru ? "»" : "」"));
        if (ticket.has("resultStyle") || ticket.has("conversation")) return new JSONObject().put("answer", answer.toString());
        return new JSONObject().put("translation", "").put("explanation", answer.length() > 500 ? answer.substring(0, 500) : answer.toString())
                .put("source", "none").put("target", "none").put("hasText", false);
    }

    private static JSONObject media(String account) throws JSONException {
        return new JSONObject(stored(account));
    }

    private static void store(String account, JSONObject media, String session, JSONObject kept) throws JSONException {
        media.getJSONObject("sessions").put(session, kept);
        STORED.put(account, media.toString());
    }

    private static JSONArray values(JSONObject byId) throws JSONException {
        JSONArray list = new JSONArray();
        for (Iterator<String> keys = byId.keys(); keys.hasNext(); ) list.put(byId.get(keys.next()));
        return list;
    }

    private static String sha256(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte value : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            return hex.toString();
        } catch (NoSuchAlgorithmException impossible) {
            throw new AssertionError(impossible);
        }
    }
}
