/*
 * Holds fixed rules for cloud speech sessions. It reduces error codes to a fixed allowlist,
 * decides whether a close was the expected end of a full-length session, and computes retry
 * delays.
 */
package com.shop.fasttranslate;

import java.util.Locale;

final class CloudSessionRecoveryPolicy {
    /**
     * 4 minutes 45 seconds is 285,000 ms; at 16 samples per millisecond the sample target is
     * 4,560,000.
     */
    static final long EXPECTED_CAPTURE_MS = 4L * 60L * 1000L + 45L * 1000L;
    private static final long EXPECTED_SAMPLES = EXPECTED_CAPTURE_MS * 16L;

    private CloudSessionRecoveryPolicy() {}

    /**
     * Null or any code not listed becomes "UNKNOWN", so interruptionReason yields only these names
     * in lowercase.
     */
    static String safeCode(String code) {
        if (code == null) return "UNKNOWN";
        switch (code) {
            case "AUDIO_RATE_LIMIT":
            case "INPUT_BUFFER_LIMIT":
            case "INVALID_PROVIDER":
            case "PROVIDER_ERROR":
            case "START_TIMEOUT":
            case "SESSION_LIMIT":
            case "IDLE_TIMEOUT":
            case "SLOW_CONNECTION":
            case "SEND_BACKPRESSURE":
            case "SEND_FAILED":
            case "CAPTURE_FAILED":
            case "TRANSPORT_FAILURE":
            case "CONNECTION_CLOSED":
            case "BAD_AUDIO":
            case "BAD_CONTROL":
            case "INVALID_MESSAGE":
            case "MICROPHONE_PERMISSION":
            case "UNAUTHORIZED":
            case "FINISHED":
                return code;
            default:
                return "UNKNOWN";
        }
    }

    static String interruptionReason(String code) {
        return safeCode(code).toLowerCase(Locale.ROOT);
    }

    /**
     * A close counts as expected only when every check holds, including that the samples captured
     * at close do not exceed the total.
     */
    static boolean expectedLimit(
            String code,
            boolean sessionActive,
            long actualCaptureMs,
            long totalSamples,
            long capturedSamplesAtClose
    ) {
        return "SESSION_LIMIT".equals(code)
                && sessionActive
                && actualCaptureMs >= EXPECTED_CAPTURE_MS
                && totalSamples >= EXPECTED_SAMPLES
                && capturedSamplesAtClose >= EXPECTED_SAMPLES
                && capturedSamplesAtClose <= totalSamples;
    }

    /**
     * The attempt is clamped to 0..5 and the delay doubles from 500 ms, so 3 gives 4000. At 5 the
     * value 16000 is capped to 10,000, and negative attempts give 500.
     */
    static int backoffMs(int attempt) {
        int bounded = Math.min(5, Math.max(0, attempt));
        return Math.min(10_000, 500 * (1 << bounded));
    }
}
