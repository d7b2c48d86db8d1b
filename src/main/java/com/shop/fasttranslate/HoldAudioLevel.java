/*
 * Turns 16-bit little-endian PCM into a 0..1 level: pcm16 takes the RMS of the samples and rms
 * maps it onto a decibel scale.
 */
package com.shop.fasttranslate;

final class HoldAudioLevel {
    static float pcm16(byte[] bytes, int offset, int length) {
        // Null or fewer than two bytes give 0 before the bounds are checked.
        if (bytes == null || length < 2) {
            return 0f;
        }
        if (offset < 0 || offset > bytes.length || length > bytes.length - offset) {
            throw new IllegalArgumentException("PCM bounds");
        }
        int samples = length / 2;
        double total = 0.0;
        // An odd length ignores its last byte; low is read unsigned and high keeps its sign, so
        // bytes 0x00, 0x80 give -32768, i.e. -1.0.
        for (int index = offset; index < offset + samples * 2; index += 2) {
            int low = bytes[index] & 0xFF;
            int high = bytes[index + 1];
            double sample = ((high << 8) | low) / 32768.0;
            total += sample * sample;
        }
        return rms((float) Math.sqrt(total / samples));
    }

    // Maps -60..-6 dBFS onto 0..1.
    static float rms(float value) {
        if (Float.isNaN(value) || value <= 0f) {
            return 0f;
        }
        // E.g. RMS 0.1 is -20 dB, giving (-20 + 60) / 54 ≈ 0.74; at or below -60 dB the result
        // clamps to 0.
        float db = 20f * (float) Math.log10(Math.max(1e-6f, value));
        return Math.max(0f, Math.min(1f, (db + 60f) / 54f));
    }
}
