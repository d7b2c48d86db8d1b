/*
 * Validates a JSON update description for one package against the installed version and turns it
 * into an immutable release record, or null when there is nothing newer to install. parse checks
 * the top-level fields, the full download URL and the optional notes, then hands any delta entries
 * to parseDeltas. parseDeltas keeps only well-formed patches that lead to this exact target and
 * drops every entry whose base is listed more than once. Callers later pick a patch with findDelta
 * using the installed version and the SHA-256 of its APK, and read release notes through note.
 */
package com.shop.fasttranslate;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class AppUpdatePolicy {
    static final String ENDPOINT = "https://api.vendor.example/v1/app/update";
    static final String CHANNEL = "internal-test";
    static final String DELTA_ALGORITHM = "wan-zip-ranges-v1";
    /**
     * 256 MiB, that is 268,435,456 bytes. This caps the full APK, each patch, the base APK
     * accepted for patching and the files the update provider will serve.
     */
    static final long MAX_APK_BYTES = 256L * 1024L * 1024L;
    /**
     * Past this count the whole delta list is ignored, not truncated, so the release falls back to
     * full downloads only.
     */
    static final int MAX_DELTAS = 8;

    final String packageName;
    final long versionCode;
    final String versionName;
    final String downloadUrl;
    final String sha256;
    final long sizeBytes;
    final String noteZh;
    final String noteRu;
    final long minimumSupportedVersionCode;
    final boolean required;
    final List<Delta> deltas;

    private AppUpdatePolicy(String packageName, long versionCode, String versionName,
                            String downloadUrl, String sha256, long sizeBytes,
                            long minimumSupportedVersionCode, long installedVersionCode,
                            String noteZh, String noteRu, List<Delta> deltas) {
        this.packageName = packageName;
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.downloadUrl = downloadUrl;
        // Lower-cased so it compares equal to the lower-case hex produced by
        // AppUpdatePreparation.hash.
        this.sha256 = sha256.toLowerCase(Locale.ROOT);
        this.sizeBytes = sizeBytes;
        this.noteZh = noteZh;
        this.noteRu = noteRu;
        this.minimumSupportedVersionCode = minimumSupportedVersionCode;
        // For example, installed 5 with minimum 7 makes the update required; with no minimum in
        // the JSON the minimum is 0 and this is never true.
        this.required = installedVersionCode < minimumSupportedVersionCode;
        // Copied into a read-only list so the delta set cannot change after parsing.
        this.deltas = Collections.unmodifiableList(new ArrayList<>(deltas));
    }

    static AppUpdatePolicy parse(JSONObject root, String expectedPackage,
                                 long installedVersionCode) throws Exception {
        // The flag must be a real JSON boolean; a string such as "true" or a missing key throws
        // instead of being read as a value.
        if (root == null || !(root.opt("available") instanceof Boolean)) {
            throw new IllegalArgumentException("Invalid release");
        }
        if (!root.getBoolean("available")) return null;
        // A missing channel or schema version falls back to the accepted values, so only explicit
        // mismatches are rejected.
        if (!CHANNEL.equals(root.optString("releaseChannel", CHANNEL))
                || root.optInt("schemaVersion", 1) != 1) {
            throw new IllegalArgumentException("Unsupported release channel");
        }
        Object versionCodeValue = root.opt("versionCode");
        Object sizeValue = root.opt("sizeBytes");
        // Only integral JSON numbers pass; a double such as 12.0 or a numeric string throws. The
        // accepted range is 1 to Integer.MAX_VALUE.
        if (!(versionCodeValue instanceof Integer) && !(versionCodeValue instanceof Long)
                || ((Number) versionCodeValue).longValue() <= 0
                || ((Number) versionCodeValue).longValue() > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Invalid version");
        }
        long versionCode = ((Number) versionCodeValue).longValue();
        Object minimumValue = root.opt("minimumSupportedVersionCode");
        long minimum = 0;
        // The key is only checked when present; if present it must lie between 1 and the new
        // versionCode inclusive.
        if (root.has("minimumSupportedVersionCode")) {
            if (!(minimumValue instanceof Integer) && !(minimumValue instanceof Long)) {
                throw new IllegalArgumentException("Invalid minimum version");
            }
            minimum = ((Number) minimumValue).longValue();
            if (minimum < 1 || minimum > versionCode) {
                throw new IllegalArgumentException("Invalid minimum version");
            }
        }
        if (!expectedPackage.equals(root.optString("packageName"))
                || (!(sizeValue instanceof Integer) && !(sizeValue instanceof Long))
                || ((Number) sizeValue).longValue() < 1
                || ((Number) sizeValue).longValue() > MAX_APK_BYTES) {
            throw new IllegalArgumentException("Invalid package");
        }
        // versionName is mandatory and non-blank, at most 40 code points after trimming.
        String versionName = text(root.opt("versionName"), 40, false);
        String url = root.getString("downloadUrl");
        String sha256 = root.getString("sha256");
        URI parsed = new URI(url);
        String host = parsed.getHost();
        // The download must be https on the default or 443 port, go to one of the two allowed
        // hosts, and have a path ending in .apk with no ".." and no percent-escapes; the digest
        // must be exactly 64 hex digits.
        if (!"https".equals(parsed.getScheme()) || parsed.getRawUserInfo() != null
                || parsed.getRawFragment() != null
                || parsed.getPort() != -1 && parsed.getPort() != 443
                || host == null || !("files.vendor.example".equalsIgnoreCase(host)
                || "api.vendor.example".equalsIgnoreCase(host))
                || !parsed.getRawPath().endsWith(".apk")
                || parsed.getRawPath().contains("..")
                || parsed.getRawPath().contains("%")
                || !sha256.matches("[a-fA-F0-9]{64}")
                || url.length() > 2048) {
            throw new IllegalArgumentException("Invalid download");
        }
        JSONObject notes = root.optJSONObject("notes");
        String zh = notes == null ? "" : text(notes.opt("zh"), 400, true);
        String ru = notes == null ? "" : text(notes.opt("ru"), 400, true);
        // This comparison comes after all validation, so a malformed release throws even when its
        // version is not newer than the installed one.
        if (versionCode <= installedVersionCode) return null;
        List<Delta> deltas = parseDeltas(root.opt("deltas"), versionCode,
                sha256.toLowerCase(Locale.ROOT));
        return new AppUpdatePolicy(expectedPackage, versionCode, versionName, url, sha256,
                ((Number) sizeValue).longValue(), minimum, installedVersionCode,
                zh, ru, deltas);
    }

    private static List<Delta> parseDeltas(Object value, long targetVersion,
                                           String targetSha256) {
        if (!(value instanceof JSONArray)) return Collections.emptyList();
        JSONArray array = (JSONArray) value;
        if (array.length() > MAX_DELTAS) return Collections.emptyList();
        ArrayList<Delta> parsed = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        Set<String> ambiguous = new HashSet<>();
        // Each entry is checked on its own; any failing entry is skipped without affecting the
        // others or the release.
        for (int index = 0; index < array.length(); index += 1) {
            try {
                Object item = array.opt(index);
                if (!(item instanceof JSONObject)) continue;
                JSONObject object = (JSONObject) item;
                String[] names = {"baseVersionCode", "baseSha256", "targetVersionCode",
                        "targetSha256", "algorithm", "patchUrl", "patchSizeBytes",
                        "patchSha256"};
                // An entry must have exactly the eight listed keys, so an extra or missing key
                // discards it.
                if (object.length() != names.length) continue;
                boolean valid = true;
                for (String name : names) valid &= object.has(name);
                Object base = object.opt("baseVersionCode");
                Object target = object.opt("targetVersionCode");
                Object patchSize = object.opt("patchSizeBytes");
                // The base version must lie between 1 and one below the target, and
                // targetVersionCode must equal the release's own versionCode.
                if (!valid || !whole(base) || !whole(target) || !whole(patchSize)
                        || ((Number) base).longValue() < 1
                        || ((Number) base).longValue() >= targetVersion
                        || ((Number) base).longValue() > Integer.MAX_VALUE
                        || ((Number) target).longValue() != targetVersion
                        || ((Number) patchSize).longValue() < 1
                        || ((Number) patchSize).longValue() > MAX_APK_BYTES) continue;
                Object baseSha = object.opt("baseSha256");
                Object targetDigest = object.opt("targetSha256");
                Object patchDigest = object.opt("patchSha256");
                Object algorithm = object.opt("algorithm");
                Object patchUrl = object.opt("patchUrl");
                if (!(baseSha instanceof String) || !(targetDigest instanceof String)
                        || !(patchDigest instanceof String) || !(patchUrl instanceof String)
                        || !DELTA_ALGORITHM.equals(algorithm)
                        || !((String) baseSha).matches("[a-fA-F0-9]{64}")
                        || !((String) targetDigest).matches("[a-fA-F0-9]{64}")
                        || !((String) patchDigest).matches("[a-fA-F0-9]{64}")) continue;
                String normalizedBase = ((String) baseSha).toLowerCase(Locale.ROOT);
                String normalizedTarget = ((String) targetDigest).toLowerCase(Locale.ROOT);
                String normalizedPatch = ((String) patchDigest).toLowerCase(Locale.ROOT);
                // A patch is kept only if its declared result is this release's APK digest and its
                // URL passes validPatchUrl.
                if (!targetSha256.equals(normalizedTarget)
                        || !validPatchUrl((String) patchUrl)) continue;
                // Entries are keyed by base version and base digest, for example "5:ab12…". If
                // three entries share a key, the first is added, the second removes it and marks
                // the key ambiguous, and the third is skipped, so no patch remains for that base.
                String key = ((Number) base).longValue() + ":" + normalizedBase;
                if (!seen.add(key)) {
                    ambiguous.add(key);
                    for (int removeIndex = parsed.size() - 1; removeIndex >= 0;
                         removeIndex -= 1) {
                        Delta candidate = parsed.get(removeIndex);
                        if (candidate.baseVersionCode == ((Number) base).longValue()
                                && candidate.baseSha256.equals(normalizedBase)) {
                            parsed.remove(removeIndex);
                        }
                    }
                    continue;
                }
                if (ambiguous.contains(key)) continue;
                parsed.add(new Delta(((Number) base).longValue(), normalizedBase,
                        ((Number) target).longValue(), normalizedTarget,
                        DELTA_ALGORITHM, (String) patchUrl,
                        ((Number) patchSize).longValue(), normalizedPatch));
            } catch (Exception ignored) {
                // Deltas are optional; an invalid entry must not affect the full release.
            }
        }
        return parsed;
    }

    private static boolean whole(Object value) {
        return value instanceof Integer || value instanceof Long;
    }

    /**
     * The whole URL must match the pattern: one of the two allowed hosts, a path under
     * /apps/deltas/ and a file ending in .wdelta, at most 512 characters. It must also have no
     * user info, explicit port, query or fragment.
     */
    private static boolean validPatchUrl(String value) throws Exception {
        return value.length() <= 512
                && value.matches("(?i:https://(?:files\\.vendor\\.example|api\\.vendor\\.example))"
                + "/apps/deltas/(?:[A-Za-z0-9_-]+/)*[A-Za-z0-9][A-Za-z0-9._-]*\\.wdelta")
                && "https".equals(new URI(value).getScheme())
                && new URI(value).getRawUserInfo() == null
                && new URI(value).getPort() == -1
                && new URI(value).getRawQuery() == null
                && new URI(value).getRawFragment() == null;
    }

    /**
     * Returns null for a malformed digest, for no match, or when more than one patch matches, so a
     * caller never has to choose between two patches. The digest is compared without regard to
     * case.
     */
    Delta findDelta(long baseVersionCode, String baseSha256) {
        if (baseSha256 == null || !baseSha256.matches("[a-fA-F0-9]{64}")) return null;
        Delta found = null;
        for (Delta delta : deltas) {
            if (delta.baseVersionCode == baseVersionCode
                    && delta.baseSha256.equalsIgnoreCase(baseSha256)) {
                if (found != null) return null;
                found = delta;
            }
        }
        return found;
    }

    /**
     * Null or JSON null yields "" for optional fields and throws for required ones. Otherwise the
     * value must be a string.
     */
    private static String text(Object value, int maxLength, boolean optional) {
        if (value == null || value == JSONObject.NULL) {
            if (!optional) throw new IllegalArgumentException("Missing text");
            return "";
        }
        if (!(value instanceof String)) throw new IllegalArgumentException("Invalid text");
        String text = ((String) value).trim();
        // After trimming, a required value must be non-empty, and any value must fit maxLength
        // code points. Control characters are rejected except tab, line feed and carriage return.
        if (!optional && text.isEmpty()
                || text.codePointCount(0, text.length()) > maxLength
                || text.matches("(?s).*[\\x00-\\x08\\x0b\\x0c\\x0e-\\x1f\\x7f].*")) {
            throw new IllegalArgumentException("Invalid text");
        }
        return text;
    }

    /**
     * Both notes are always non-null, and "" when the JSON had no notes object.
     */
    String note(boolean russian) {
        return russian ? noteRu : noteZh;
    }

    static final class Delta {
        final long baseVersionCode;
        final String baseSha256;
        final long targetVersionCode;
        final String targetSha256;
        final String algorithm;
        final String patchUrl;
        final long patchSizeBytes;
        final String patchSha256;

        private Delta(long baseVersionCode, String baseSha256, long targetVersionCode,
                      String targetSha256, String algorithm, String patchUrl,
                      long patchSizeBytes, String patchSha256) {
            this.baseVersionCode = baseVersionCode;
            this.baseSha256 = baseSha256;
            this.targetVersionCode = targetVersionCode;
            this.targetSha256 = targetSha256;
            this.algorithm = algorithm;
            this.patchUrl = patchUrl;
            this.patchSizeBytes = patchSizeBytes;
            this.patchSha256 = patchSha256;
        }
    }
}
