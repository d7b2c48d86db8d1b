/*
 * Classifies a stored summary's completion state and computes the hash used for its source
 * snapshot. read is the strict path: summaries without completion fields come back as legacy or
 * degraded. Summaries with those fields have their version, status and completionProof block
 * checked, plus the SummaryChapters rules for version 2. The state overloads turn any failure into
 * invalid, and recordState and the incomplete helpers map that result for callers. snapshotHash
 * yields lowercase hex SHA-256, the same 64-character form the proof fields must match.
 */
package com.shop.fasttranslate;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SummaryCompletionStatus {
    static final String VERIFIED = "verified";
    static final String DEGRADED = "degraded";
    static final String PARTIAL = "partial";
    static final String LEGACY = "legacy";
    static final String INVALID = "invalid";

    private SummaryCompletionStatus() {}

    /**
     * Recognizes the degraded shape by content: one of two fixed titles, one of four fixed scene
     * strings, and all six list fields present and empty; a missing list means not degraded.
     */
    static boolean looksDegraded(JSONObject summary) {
        if (summary == null) return false;
        String title = summary.optString("title");
        String scene = summary.optString("scene");
        boolean knownTitle = "对话原话摘录".equals(title)
                || "Выдержки из разговора".equals(title);
        boolean knownScene = "未完成深度核对".equals(scene)
                || "未完成原话核对".equals(scene)
                || "Без углублённой проверки".equals(scene)
                || "Проверка реплик не завершена".equals(scene);
        if (!knownTitle || !knownScene) return false;
        String[] lists = {"topics", "decisions", "actions",
                "openQuestions", "insights", "languageNotes"};
        for (String key : lists) {
            JSONArray array = summary.optJSONArray(key);
            if (array == null || array.length() != 0) return false;
        }
        return true;
    }

    static String read(JSONObject summary) throws JSONException {
        if (summary == null) {
            throw new JSONException("Missing summary completion");
        }
        // Any numeric 2, such as 2.0, counts as version 2 here.
        boolean v2 = summary.opt("version") instanceof Number
                && ((Number) summary.opt("version")).doubleValue() == 2;
        boolean hasStatus = summary.has("completionStatus");
        boolean hasProof = summary.has("completionProof");
        // Without either completion field, version 2 is an error, while other summaries fall back
        // to the content check.
        if (!hasStatus && !hasProof) {
            if (v2) {
                throw new JSONException("Missing chapter completion");
            }
            return looksDegraded(summary) ? DEGRADED : LEGACY;
        }
        Object version = summary.opt("version");
        if (!(version instanceof Number)
                || ((Number) version).doubleValue() != 1
                && ((Number) version).doubleValue() != 2) {
            throw new JSONException("Invalid summary version");
        }
        Object statusValue = summary.opt("completionStatus");
        JSONObject proof = summary.optJSONObject("completionProof");
        Object proofVersion = proof == null ? null : proof.opt("version");
        // partial is allowed only for version 2; the proof must have exactly three keys, version 1
        // and two 64-character lowercase hex strings; and a degraded status must agree with
        // looksDegraded in both directions.
        if (!(statusValue instanceof String)
                || !(VERIFIED.equals(statusValue)
                || DEGRADED.equals(statusValue)
                || v2 && PARTIAL.equals(statusValue))
                || !hasStatus || !hasProof || proof == null
                || proof.length() != 3
                || !(proofVersion instanceof Number)
                || ((Number) proofVersion).doubleValue() != 1
                || !(proof.opt("signature") instanceof String)
                || !proof.optString("signature")
                .matches("[a-f0-9]{64}")
                || !(proof.opt("sourceSnapshotSha256") instanceof String)
                || !proof.optString("sourceSnapshotSha256")
                .matches("[a-f0-9]{64}")
                || DEGRADED.equals(statusValue) != looksDegraded(summary)) {
            throw new JSONException("Invalid summary completion");
        }
        if (v2) {
            try {
                // A null sourceIds skips the id membership checks, and any chapter failure is
                // rewrapped so callers see a single JSONException.
                SummaryChapters.validate(summary, null);
            } catch (Exception exception) {
                throw new JSONException("Invalid chapter completion");
            }
        }
        return (String) statusValue;
    }

    static String state(JSONObject summary) {
        try {
            return read(summary);
        } catch (Exception exception) {
            return INVALID;
        }
    }

    static String state(String value) {
        try {
            // Text that cannot be parsed as a JSON object also becomes invalid.
            return state(new JSONObject(value));
        } catch (Exception exception) {
            return INVALID;
        }
    }

    /**
     * verified is reported as ready, and legacy is reported as ready too.
     */
    static String recordState(JSONObject summary) throws JSONException {
        String status = read(summary);
        return DEGRADED.equals(status) || PARTIAL.equals(status)
                ? status : "ready";
    }

    /**
     * invalid counts as incomplete; verified, legacy and ready do not.
     */
    static boolean incompleteState(String state) {
        return DEGRADED.equals(state) || PARTIAL.equals(state)
                || INVALID.equals(state);
    }

    static boolean incomplete(JSONObject summary) {
        return incompleteState(state(summary));
    }

    // Each field is hashed as "<byte length>:<bytes>\n" so values cannot run together.
    static String snapshotHash(JSONArray snapshots) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // The digest starts with a fixed prefix line before any entry fields.
        digest.update("wan-summary-source-snapshot-v1\n".getBytes(
                StandardCharsets.UTF_8));
        for (int position = 0; position < snapshots.length(); position++) {
            JSONObject source = snapshots.getJSONObject(position);
            // Field order is fixed, and a missing field throws from the getters; complete is
            // written as 1 or 0 and at as decimal digits. Example: original "héllo" is 6 UTF-8
            // bytes, so it is hashed as 6:héllo followed by a newline.
            String[] keys = {"id", "sessionId", "sourceLanguage",
                    "original", "translation", "participant", "at",
                    "complete"};
            for (String key : keys) {
                byte[] value = ("complete".equals(key)
                        ? source.getBoolean(key) ? "1" : "0"
                        : "at".equals(key) ? String.valueOf(
                        source.getLong(key))
                        : source.getString(key)).getBytes(
                        StandardCharsets.UTF_8);
                digest.update((value.length + ":").getBytes(
                        StandardCharsets.UTF_8));
                digest.update(value);
                digest.update((byte) '\n');
            }
        }
        StringBuilder hex = new StringBuilder();
        for (byte item : digest.digest()) {
            // Masking with 0xff drops sign extension so each byte gives exactly two lowercase hex
            // digits, 64 in all.
            hex.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        }
        return hex.toString();
    }
}
