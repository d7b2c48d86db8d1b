/*
 * Parses one photo-history record from JSON into final fields and checks every field. Any failed
 * check throws the IllegalArgumentException from invalid(), so an instance only exists after all
 * checks pass. The static helpers serve translation results: flatten joins blocks and
 * unplacedBlocks in that order and underlies validateResult, sameTexts and the entryIds check.
 * digest hashes a key-sorted encoding, so results that differ only in key order get the same
 * resultDigest.
 */
package com.shop.fasttranslate;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

final class PhotoHistorySnapshot {
    final String photoId;
    final int revision;
    final long at;
    final boolean legacy;
    final String imageSha256;
    final int width;
    final int height;
    final JSONObject result;
    /**
     * resultJson is the result text as parsed; resultDigest is the SHA-256 of its canonical form.
     */
    final String resultJson;
    final String resultDigest;

    PhotoHistorySnapshot(JSONObject json) throws Exception {
        // version is optional, but when present it must be 1.
        if (json.has("version") && json.getInt("version") != 1) {
            throw invalid();
        }
        photoId = json.getString("photoId");
        revision = json.getInt("revision");
        at = json.getLong("at");
        legacy = json.optBoolean("legacy", false);
        // Rejecting Integer.MAX_VALUE means revision + 1 cannot overflow.
        if (!photoId.matches("[A-Za-z0-9._:-]{1,100}") || revision < 1
                || revision == Integer.MAX_VALUE || at <= 0) {
            throw invalid();
        }
        imageSha256 = json.getString("imageSha256");
        if (!imageSha256.matches("[a-f0-9]{64}")) {
            throw invalid();
        }
        // A missing or null width or height reads as 0. Both 0 is allowed only for legacy records;
        // otherwise each must be 1 to 1600. Example: legacy with width 0 and height 500 fails,
        // because width < 1.
        width = json.isNull("width") ? 0 : json.getInt("width");
        height = json.isNull("height") ? 0 : json.getInt("height");
        if (width == 0 && height == 0) {
            if (!legacy) {
                throw invalid();
            }
        } else if (width < 1 || height < 1 || width > 1600 || height > 1600) {
            throw invalid();
        }
        result = json.getJSONObject("result");
        resultJson = result.toString();
        validateResult(result);
        // Legacy records may hold only unplaced blocks.
        if (legacy && result.getJSONArray("blocks").length() != 0) {
            throw invalid();
        }
        // entryIds is optional; when present it needs one id per flattened block,
        // "photo:<photoId>:photo:<i>" for position i.
        JSONArray ids = json.optJSONArray("entryIds");
        int count = flatten(result).length();
        if (ids != null) {
            if (ids.length() != count) {
                throw invalid();
            }
            for (int i = 0; i < count; i++) {
                if (!("photo:" + photoId
                        + ":photo:" + i).equals(ids.getString(i))) {
                    throw invalid();
                }
            }
        }
        resultDigest = digest(result);
    }

    /**
     * Each block needs a lowercase 2 to 8 letter source with an optional subtag, a target of zh or
     * ru different from the source, and non-blank original and translation texts of at most 2,000
     * code points each. Example: source "en" with target "zh" passes; "zh" with "zh" fails.
     */
    static void validateResult(JSONObject root) throws Exception {
        if (root == null || root.toString().length() > 100_000) {
            throw invalid();
        }
        JSONArray blocks = flatten(root);
        if (blocks.length() > 24) {
            throw invalid();
        }
        for (int i = 0; i < blocks.length(); i++) {
            JSONObject block = blocks.getJSONObject(i);
            String source = block.getString("source");
            String target = block.getString("target");
            String original = block.getString("original");
            String translation = block.getString("translation");
            if (!source.matches("[a-z]{2,8}(?:-[A-Za-z0-9]{2,8})?")
                    || !"zh".equals(target) && !"ru".equals(target)
                    || source.equals(target) || original.trim().isEmpty()
                    || translation.trim().isEmpty()
                    || original.codePointCount(0, original.length()) > 2_000
                    || translation.codePointCount(0, translation.length()) > 2_000) {
                throw invalid();
            }
        }
    }

    /**
     * blocks is required and unplacedBlocks optional.
     */
    static JSONArray flatten(JSONObject root) throws Exception {
        JSONArray output = new JSONArray();
        JSONArray top = root.getJSONArray("blocks");
        JSONArray unplaced = root.optJSONArray("unplacedBlocks");
        for (int i = 0; i < top.length(); i++) output.put(top.getJSONObject(i));
        if (unplaced != null) {
            for (int i = 0; i < unplaced.length(); i++) output.put(unplaced.getJSONObject(i));
        }
        return output;
    }

    /**
     * Compares blocks by position and only on the four text fields; any other block fields are
     * ignored.
     */
    static boolean sameTexts(JSONObject left, JSONObject right) throws Exception {
        JSONArray a = flatten(left);
        JSONArray b = flatten(right);
        if (a.length() != b.length()) {
            return false;
        }
        for (int i = 0; i < a.length(); i++) {
            for (String field : new String[] {"source", "target", "original", "translation"}) {
                if (!a.getJSONObject(i).getString(field)
                        .equals(b.getJSONObject(i).getString(field))) {
                    return false;
                }
            }
        }
        return true;
    }

    static String digest(JSONObject root) throws Exception {
        return sha256(canonical(root).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns 64 lowercase hex digits, the same form required of imageSha256.
     */
    static String sha256(byte[] bytes) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(bytes);
        StringBuilder output = new StringBuilder(64);
        for (byte value : hash) {
            int b = value & 0xff;
            output.append(Character.forDigit(b >>> 4, 16))
                    .append(Character.forDigit(b & 0x0f, 16));
        }
        return output.toString();
    }

    // JSON encoding with sorted object keys, so equal content yields the same digest.
    private static String canonical(Object value) throws Exception {
        // Both Java null and JSONObject.NULL encode as null.
        if (value == null || value == JSONObject.NULL) {
            return "null";
        }
        if (value instanceof JSONObject json) {
            ArrayList<String> keys = new ArrayList<>();
            for (Iterator<String> iterator = json.keys(); iterator.hasNext(); ) {
                keys.add(iterator.next());
            }
            Collections.sort(keys);
            StringBuilder output = new StringBuilder("{");
            for (String key : keys) {
                if (output.length() > 1) {
                    output.append(',');
                }
                output.append(JSONObject.quote(key)).append(':')
                        .append(canonical(json.get(key)));
            }
            return output.append('}').toString();
        }
        if (value instanceof JSONArray array) {
            StringBuilder output = new StringBuilder("[");
            for (int i = 0; i < array.length(); i++) {
                if (i > 0) {
                    output.append(',');
                }
                output.append(canonical(array.get(i)));
            }
            return output.append(']').toString();
        }
        // Strings are quoted by JSONObject.quote; numbers and booleans use String.valueOf.
        return value instanceof String text ? JSONObject.quote(text)
                : String.valueOf(value);
    }

    private static IllegalArgumentException invalid() {
        return new IllegalArgumentException("云端照片记录异常，未替换本机结果");
    }
}
