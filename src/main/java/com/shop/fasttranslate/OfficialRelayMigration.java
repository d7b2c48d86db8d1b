package com.shop.fasttranslate;

/** Maps the current relay origin onto the legacy logical relay origin. */
final class OfficialRelayMigration {
    static final String CURRENT = "https://relay.example";
    static final String LEGACY =
        "https://legacy-relay.example";

    private OfficialRelayMigration() { }

    /** Returns the legacy origin for the current one, any other base unchanged. */
    static String logicalBase(String base) {
        // Only an exact match maps; a trailing slash or other difference returns the base
        // unchanged.
        return CURRENT.equals(base) ? LEGACY : base;
    }

    /** Same mapping for the complete assistant chat endpoint URL. */
    static String logicalAssistantEndpoint(String endpoint) {
        String suffix = "/v1/assistant-chat";
        return (CURRENT + suffix).equals(endpoint) ? LEGACY + suffix : endpoint;
    }

    /** Legacy queue origin for the current origin, otherwise null. */
    static String legacyQueueBase(String base) {
        // Null tells callers there is no legacy queue for this base.
        return CURRENT.equals(base) ? LEGACY : null;
    }
}
