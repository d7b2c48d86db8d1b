package com.shop.fasttranslate;

final class EnhancedSpeechRenewalPolicy {
    static final long SOFT_RENEW_MS = 270_000L;
    static final long LAST_RENEW_MS = 280_000L;

    private EnhancedSpeechRenewalPolicy() {
    }

    // Past the soft limit a renewal waits until no utterance is unfinished or the source has been
    // quiet for 1.2 s; past the last limit it is forced.
    static boolean due(
            long elapsedMs,
            boolean utteranceUnfinished,
            long quietDurationMs
    ) {
        if (elapsedMs < SOFT_RENEW_MS) {
            return false;
        }
        return elapsedMs >= LAST_RENEW_MS
                || !utteranceUnfinished
                || quietDurationMs >= 1200L;
    }
}
