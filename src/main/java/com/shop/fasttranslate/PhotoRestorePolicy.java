/*
 * Decides how a pending photo snapshot should be reconciled with the visible one, using version
 * numbers and text against the base it was derived from.
 */
package com.shop.fasttranslate;

final class PhotoRestorePolicy {
    /**
     * Outcome codes returned by decide.
     */
    static final int APPLY = 1;
    static final int IDENTICAL = 2;
    static final int KEEP_LOCAL = 3;
    static final int ENRICH_LEGACY = 4;

    private PhotoRestorePolicy() {}

    // A pending version of 0 always applies. Otherwise the pending snapshot must
    // match the base before it may replace or enrich the visible photo.
    static int decide(int pendingVersion, String pendingText,
                      int baseVersion, String baseText,
                      boolean baseIntelligence,
                      int visibleVersion, String visibleText,
                      boolean visibleIntelligence,
                      boolean pendingIntelligence) {
        if (pendingVersion == 0) return APPLY;
        // A pending snapshot newer than the visible one is never applied here.
        if (pendingVersion > visibleVersion) return KEEP_LOCAL;
        if (pendingVersion == visibleVersion && pendingText.equals(visibleText)) {
            return IDENTICAL;
        }
        boolean safe = pendingVersion == baseVersion && pendingText.equals(baseText);
        if (!safe) return KEEP_LOCAL;
        // For example, pending 3 matching base 3 against visible 5 gives APPLY.
        if (visibleVersion > pendingVersion) return APPLY;
        // With equal versions but different text, only adding intelligence to a visible copy that
        // lacks it (ENRICH_LEGACY) is allowed.
        return baseIntelligence && !visibleIntelligence && pendingIntelligence
                ? ENRICH_LEGACY : KEEP_LOCAL;
    }
}
