/*
 * Stand-in for the relay's photo services, which StandInServer hands here (both paid routes):
 * - photo translation (POST /v1/translate-image), which the app's VisionTranslationClient calls
 *   with a base64 JPEG and a target language. No OCR or vision model is rebuilt here, so the reply
 *   is computed from the request: the JPEG's own size read from its start-of-frame header, answered
 *   as one block covering the whole image (bbox in the 0..1000 units CameraSceneView maps) whose
 *   original states that size in the target language's words ("640×480像素的JPEG图片",
 *   "JPEG-снимок 640×480 пикселей", source "und": undetermined) and whose translation is it tagged
 *   with the target language ("[zh] 640×480像素的JPEG图片"), like the /v1/translate stand-in. The
 *   decision keeps the requested target ("manual" for a fixed target, otherwise "preferred");
 * - the photo introduction (POST /v1/photo-intro), which PhotoIntroClient calls with the
 *   fragments of a translated photo. No language model here: the intro quotes the fragments in
 *   the requested language ("照片上写着：「…」", "На фото написано: «…»"), within the 120 code
 *   points (and, in Russian, 30 words) the client accepts; with none in that language it has no
 *   text and is uncertain.
 */
package stubs;

import java.util.Arrays;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class VisionStandIn {
    private VisionStandIn() {}

    /** The reply to a translate-image request body; JSONException (400 INVALID_INPUT) for a bad one. */
    static JSONObject translate(JSONObject body) throws JSONException {
        String target = body.getString("targetLanguage");
        int[] size;
        try {
            size = size(Base64.getDecoder().decode(body.getString("image")));
        } catch (IllegalArgumentException e) {
            size = null;
        }
        if (size == null || !target.matches("zh|ru")) throw new JSONException("Invalid photo request");
        String original = "zh".equals(target) ? size[0] + "×" + size[1] + "像素的JPEG图片"
                : "JPEG-снимок " + size[0] + "×" + size[1] + " пикселей";
        JSONObject block = new JSONObject().put("original", original).put("translation", "[" + target + "] " + original)
                .put("source", "und").put("target", target)
                .put("bbox", new JSONArray().put(0).put(0).put(1000).put(1000));
        return new JSONObject().put("blocks", new JSONArray().put(block))
                .put("decision", new JSONObject().put("source", "none").put("target", target)
                        .put("basis", body.optBoolean("fixedTarget") ? "manual" : "preferred"));
    }

    /** The reply to a photo-intro request body: the fragments in its language, quoted. */
    static JSONObject intro(JSONObject body) throws JSONException {
        String language = body.getString("language");
        if (!language.matches("zh|ru")) throw new JSONException("Invalid introduction request");
        boolean ru = "ru".equals(language);
        JSONArray fragments = body.getJSONArray("fragments");
        StringBuilder intro = new StringBuilder(ru ? "На фото написано:" : "照片上写着：");
        int quoted = 0;
        for (int i = 0; i < fragments.length(); i++) {
            JSONObject fragment = fragments.getJSONObject(i);
            if (!language.equals(fragment.getString("language"))) continue;
            intro.append(ru ? " «" : "「").append(fragment.getString("text")).append(ru ? "»" : "」");
            quoted++;
        }
        String text = intro.toString();
        String[] words = text.split("[\\s\\p{Z}\\uFEFF]+");
        if (ru) text = String.join(" ", Arrays.copyOf(words, Math.min(30, words.length)));
        if (text.codePointCount(0, text.length()) > 120) text = text.substring(0, text.offsetByCodePoints(0, 120));
        return new JSONObject().put("text", quoted == 0 ? JSONObject.NULL : text.trim()).put("language", language)
                .put("uncertain", quoted == 0);
    }

    /** Width and height from the first start-of-frame segment, or null when it is no JPEG. */
    private static int[] size(byte[] jpeg) {
        if (jpeg.length < 4 || (jpeg[0] & 0xff) != 0xff || (jpeg[1] & 0xff) != 0xd8) return null;
        for (int i = 2; i + 8 < jpeg.length; ) {
            if ((jpeg[i] & 0xff) != 0xff) return null;
            int marker = jpeg[i + 1] & 0xff;
            if (marker == 0xff) { i++; continue; }
            // SOF0..SOF15, less DHT (C4), JPG (C8) and DAC (CC): length, precision, height, width.
            if (marker >= 0xc0 && marker <= 0xcf && marker != 0xc4 && marker != 0xc8 && marker != 0xcc) {
                return new int[]{u16(jpeg, i + 7), u16(jpeg, i + 5)};
            }
            i += 2 + u16(jpeg, i + 2);
        }
        return null;
    }

    private static int u16(byte[] data, int at) { return (data[at] & 0xff) << 8 | data[at + 1] & 0xff; }
}
