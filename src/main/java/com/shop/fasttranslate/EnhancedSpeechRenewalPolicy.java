package com.shop.fasttranslate;

final class EnhancedSpeechRenewalPolicy {
    static final long SOFT_RENEW_MS = 270_000L;
    static final long LAST_RENEW_MS = 280_000L;

    private EnhancedSpeechRenewalPolicy() {
    }

    // Past the soft limit a renewal waits for a quiet gap, past the last limit it is forced.
    static boolean due(
            long elapsedMs,
            boolean sourceQuiet,
            long quietDurationMs
    ) {
        if (elapsedMs < SOFT_RENEW_MS) {
            return false;
        }
        return elapsedMs >= LAST_RENEW_MS
                || !sourceQuiet
                || quietDurationMs >= 1200L;
    }
}
