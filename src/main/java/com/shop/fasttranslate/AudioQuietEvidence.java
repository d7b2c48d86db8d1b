/*
 * Classifies a chunk of 16-bit little-endian PCM as quiet, sound or unknown from its peak
 * amplitude and mean energy. It gives a verdict only when the caller passes silenceShapeMissing as
 * true.
 */
package com.shop.fasttranslate;

final class AudioQuietEvidence {
    static final int UNKNOWN = -1;
    static final int QUIET = 0;
    static final int SOUND = 1;

    private static final short QUIET_PEAK = 64;
    private static final short QUIET_SPREAD = 2;

    static int classify(byte[] chunk, int offset, int length,
            boolean silenceShapeMissing) {
        // Requires at least 320 bytes (160 samples), even alignment, and bounds written as length
        // > chunk.length - offset, which cannot overflow.
        if (!silenceShapeMissing || chunk == null || offset < 0 || length < 320
                || (offset & 1) != 0 || (length & 1) != 0
                || offset > chunk.length || length > chunk.length - offset) {
            return UNKNOWN;
        }

        int minimum = Short.MAX_VALUE;
        int maximum = Short.MIN_VALUE;
        int peak = 0;
        double energy = 0.0;
        for (int index = offset; index < offset + length; index += 2) {
            short sample = (short) ((chunk[index] & 0xFF)
                    | ((chunk[index + 1] & 0xFF) << 8));
            minimum = Math.min(minimum, sample);
            maximum = Math.max(maximum, sample);
            peak = Math.max(peak, Math.abs(sample));
            energy += (long) sample * sample;
        }
        // length / 2 is the sample count, so energy becomes the mean square; 144 is an RMS of 12.
        energy /= length / 2;

        if (peak > QUIET_PEAK || energy > 144.0) {
            return SOUND;
        }
        // A perfectly flat signal gives no evidence either way.
        return maximum - minimum < QUIET_SPREAD ? UNKNOWN : QUIET;
    }
}
