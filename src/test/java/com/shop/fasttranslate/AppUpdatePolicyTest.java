/*
 * Feeds AppUpdatePolicy.parse JSON offers. An offer that is not newer than the installed version
 * gives null, while an offer with any single malformed field throws. From the deltas list, parse
 * keeps only the entries that match the offer's target unambiguously. findDelta then looks a delta
 * up by base version and base hash.
 */
package com.shop.fasttranslate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Refusals and delta choice; the offer itself is covered from the main screen by SystemJobsTest. */
public class AppUpdatePolicyTest {
    private static final String PACKAGE = "com.shop.fasttranslate";
    /**
     * Hashes are 64 hex characters; the refused list's 31 repeats, 62 characters, must fail.
     */
    private static final String TARGET = "ab".repeat(32);
    private static final String BASE_A = "0c".repeat(32), BASE_B = "0d".repeat(32);

    @Test
    public void malformedOffersAreRefusedAndOnlyUnambiguousDeltasKept() throws Exception {
        // Installed version 5 equals the offered 5, so a valid offer parses to null.
        assertNull(AppUpdatePolicy.parse(offer(), PACKAGE, 5));
        // Each pair replaces one field of a valid offer: wrong JSON types, another package, a
        // release channel, a minimum version of 6 above 5, a zero size, an encoded dot segment in
        // the path, a longer host, a non-default port, a short hash and a blank name.
        Object[][] refused = {
                {"available", "true"}, {"versionCode", 5.0}, {"packageName", "com.other"},
                {"releaseChannel", "stable"}, {"minimumSupportedVersionCode", 6}, {"sizeBytes", 0},
                {"downloadUrl", "https://files.vendor.example/apps/%2e%2e/x.apk"},
                {"downloadUrl", "https://files.vendor.example.evil.example/x.apk"},
                {"downloadUrl", "https://files.vendor.example:8443/x.apk"},
                {"sha256", "ab".repeat(31)}, {"versionName", " "},
        };
        for (Object[] c : refused) {
            // Checked before the version comparison, so even an offer that is not newer throws.
            assertThrows(c[0] + "=" + c[1], Exception.class,
                    () -> AppUpdatePolicy.parse(offer().put((String) c[0], c[1]), PACKAGE, 5));
        }

        // Only the first delta survives: the two base-4 entries share one base hash once case is
        // ignored, so both go. The others go for a different target hash, an extra key and a query
        // in the patch URL. The uppercase target on the first entry is still accepted.
        JSONArray deltas = new JSONArray()
                .put(delta(3, BASE_A, TARGET.toUpperCase(), "a.wdelta"))
                .put(delta(4, BASE_B, TARGET, "b1.wdelta"))
                .put(delta(4, BASE_B.toUpperCase(), TARGET, "b2.wdelta"))   // same base twice
                .put(delta(2, BASE_A, "ee".repeat(32), "c.wdelta"))          // another target
                .put(delta(2, BASE_A, TARGET, "d.wdelta").put("extra", 1))
                .put(delta(2, BASE_A, TARGET, "https://files.vendor.example/apps/deltas/e.wdelta?x=1"));
        // Installed version 3 is older than the offered 5, so an offer is returned with its
        // filtered deltas.
        AppUpdatePolicy release = AppUpdatePolicy.parse(offer().put("deltas", deltas), PACKAGE, 3);
        assertEquals(1, release.deltas.size());
        assertEquals("https://files.vendor.example/apps/deltas/a.wdelta",
                release.findDelta(3, BASE_A.toUpperCase()).patchUrl);
        // Base 4 finds nothing because both of its entries were dropped, and base 3 with the other
        // base hash finds nothing either.
        assertNull(release.findDelta(4, BASE_B));
        assertNull(release.findDelta(3, BASE_B));
    }

    private static JSONObject offer() throws Exception {
        return new JSONObject().put("available", true).put("packageName", PACKAGE).put("versionCode", 5)
                .put("versionName", "1.5").put("downloadUrl", "https://files.vendor.example/apps/ft-5.apk")
                .put("sha256", TARGET).put("sizeBytes", 4096);
    }

    private static JSONObject delta(int base, String baseSha, String targetSha, String patch) throws Exception {
        return new JSONObject().put("baseVersionCode", base).put("baseSha256", baseSha)
                .put("targetVersionCode", 5).put("targetSha256", targetSha).put("algorithm", "wan-zip-ranges-v1")
                .put("patchUrl", patch.startsWith("https:") ? patch : "https://files.vendor.example/apps/deltas/" + patch)
                .put("patchSizeBytes", 512).put("patchSha256", "9f".repeat(32));
    }
}
