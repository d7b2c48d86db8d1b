/*
 * Turns a photo-translation snapshot into sync events and checks a server's reply to them. events
 * gathers blocks from "blocks" and then "unplacedBlocks" and validates their languages and text
 * lengths. It emits one translation event per block, with an id from entryId and a createdAt of
 * base plus the block index. With no blocks it emits a single placeholder event that carries the
 * intro text. acknowledged compares the submitted array with the response, and all members are
 * static and share no state.
 */
package com.shop.fasttranslate;

import org.json.JSONArray;
import org.json.JSONObject;

final class PhotoHistoryProtocol {
    private PhotoHistoryProtocol() {}
    /**
     * Only lowercase hex in 8-4-4-4-12 groups passes, so an uppercase UUID string is rejected.
     */
    static boolean photoId(String value) { return value != null && value.matches(
            "[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}"); }
    static String entryId(String photoId, int index) {
        // The range 0 to 23 matches the 24-block cap in events; for example, index 3 gives
        // "photo:<id>:photo:3".
        if (!photoId(photoId) || index < 0 || index > 23)
            throw new IllegalArgumentException("Invalid photo entry");
        return "photo:" + photoId + ":photo:" + index;
    }
    static JSONArray events(String photoId, long base, int revision, JSONObject snapshot)
            throws Exception {
        if (!photoId(photoId) || base <= 0 || base > 8_639_999_999_999_976L || revision <= 0 || snapshot == null)
            throw new IllegalArgumentException("Invalid photo snapshot");
        JSONArray source = new JSONArray();
        // Unplaced blocks follow the placed ones, so two blocks and one unplaced block get indices
        // 0, 1 and 2.
        for (String key : new String[] { "blocks", "unplacedBlocks" }) {
            JSONArray array = snapshot.optJSONArray(key);
            if (array == null) continue;
            for (int index = 0; index < array.length(); index++) source.put(array.getJSONObject(index));
        }
        if (source.length() > 24) throw new IllegalArgumentException("Photo block bound");
        JSONArray events = new JSONArray();
        int total = 0;
        for (int index = 0; index < source.length(); index++) {
            JSONObject block = source.getJSONObject(index);
            // original, source and target are required and getString throws when one is missing,
            // while a missing translation becomes "".
            String original = block.getString("original"), translation = block.optString("translation", "");
            String sourceLanguage = block.getString("source"), targetLanguage = block.getString("target");
            // total grows only when every earlier test passes, so three blocks of 6000 plus 2000
            // characters reach exactly 24000 and are allowed, but any fourth non-empty block
            // fails.
            if (original.trim().isEmpty() || !language(sourceLanguage) || !language(targetLanguage)
                    || original.length() > 6_000 || translation.length() > 6_000
                    || (total += original.length() + translation.length()) > 24_000)
                throw new IllegalArgumentException("Invalid photo text");
            // Adding the index to base gives each event a distinct createdAt that rises in block
            // order.
            events.put(event(photoId, index, base + index, revision, sourceLanguage, targetLanguage,
                    original, translation));
        }
        // Without any text blocks, a single placeholder event carries the intro text.
        if (events.length() == 0) {
            JSONObject intro = snapshot.optJSONObject("intro");
            JSONObject target = snapshot.optJSONObject("targetDecision");
            String text = intro == null ? "" : intro.optString("text", "");
            if (text.length() > 6_000) throw new IllegalArgumentException("Photo intro bound");
            String language = intro == null ? "" : intro.optString("language", "");
            // The intro language is used only when it is valid and non-empty; otherwise the target
            // decision is used, and "none" is the default.
            if (!language(language) || language.isEmpty())
                language = target == null ? "none" : target.optString("target", "none");
            // The fallback language is checked again, so an invalid or empty target becomes
            // "none".
            events.put(event(photoId, 0, base, revision, "other",
                    language(language) && !language.isEmpty() ? language : "none",
                    "图片翻译（未识别到文字）", text));
        }
        return events;
    }
    private static JSONObject event(String photoId, int index, long time, int revision,
            String source, String target, String original, String translation) throws Exception {
        return new JSONObject().put("conversationId", photoId).put("eventId", entryId(photoId, index))
                .put("revision", revision).put("kind", "translation").put("type", "translation")
                .put("feature", "photo").put("role", "participant").put("sourceLanguage", source)
                .put("targetLanguage", target).put("original", original).put("translation", translation)
                .put("createdAt", time).put("title", "图片翻译");
    }
    /**
     * Returns false when ok is false or missing, when any event is rejected, or when
     * acceptedEvents is absent.
     */
    static boolean acknowledged(JSONArray submitted, JSONObject response) throws Exception {
        if (response == null || !response.optBoolean("ok")) return false;
        JSONArray rejected = response.optJSONArray("rejected");
        if (rejected != null && rejected.length() > 0) return false;
        JSONArray accepted = response.optJSONArray("acceptedEvents");
        if (accepted == null) return false;
        java.util.Map<String, Integer> acknowledged = new java.util.HashMap<>();
        for (int index = 0; index < accepted.length(); index++) {
            JSONObject event = accepted.getJSONObject(index);
            // The revision comes from "revision", then from "currentRevision", and is -1 when both
            // are missing; a repeated eventId keeps the last entry.
            acknowledged.put(event.getString("eventId"),
                    event.optInt("revision", event.optInt("currentRevision", -1)));
        }
        // Every submitted event must be accepted at its revision or newer.
        for (int index = 0; index < submitted.length(); index++) {
            JSONObject event = submitted.getJSONObject(index);
            Integer revision = acknowledged.get(event.getString("eventId"));
            // An accepted revision of -1 fails against any submitted revision from events, which
            // are always positive.
            if (revision == null || revision < event.getInt("revision")) return false;
        }
        return true;
    }
    private static boolean language(String value) {
        // Accepts an empty string, none, other or mixed, or two or three lowercase letters with up
        // to two subtags of 2 to 8 letters or digits, so "zh-Hans-CN" passes and "EN" fails.
        return value != null && (value.isEmpty() || value.matches("(?:none|other|mixed|[a-z]{2,3}(?:-[A-Za-z0-9]{2,8}){0,2})"));
    }
}
