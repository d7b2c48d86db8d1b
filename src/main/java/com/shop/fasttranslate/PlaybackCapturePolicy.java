/*
 * Decides whether PCM16 capture frames are silenced while playback is active and for ECHO_TAIL_MS
 * after it stops. Callers report playback changes with timestamps through setPlaybackActive, then
 * pass each frame to process. process zeroes gated bytes in place and adds the zeroed sample count
 * to a running total. With full duplex enabled, frames flagged as user speech pass through
 * untouched. Every public method synchronizes on the instance, so the flags, tail deadline and
 * counter are read and written together.
 */
package com.shop.fasttranslate;

import java.util.Arrays;

public final class PlaybackCapturePolicy {
    static final long ECHO_TAIL_MS = 180L;

    private boolean playbackActive;
    private boolean fullDuplexOptIn;
    private long tailUntil;
    private long gatedSamples;

    public synchronized void setPlaybackActive(boolean active, long now) {
        // Repeated reports of the same state are ignored, so a second stop report cannot push the
        // tail later.
        if (playbackActive == active) return;
        playbackActive = active;
        // Starting clears any tail; stopping at now=1000 sets tailUntil to 1180, gating frames
        // stamped 1000 to 1179.
        tailUntil = active ? 0L : safeAdd(now, ECHO_TAIL_MS);
    }

    /**
     * Unlike a normal stop, this drops the tail so capture resumes immediately.
     */
    public synchronized void interruptPlayback() {
        playbackActive = false;
        tailUntil = 0L;
    }

    public synchronized void enableFullDuplex(boolean enabled) {
        fullDuplexOptIn = enabled;
    }

    // Gates capture during playback and its echo tail, unless full duplex lets user speech through.
    public synchronized boolean shouldGate(long now, boolean userSpeechDetected) {
        final boolean gate = playbackActive || now < tailUntil;
        return gate && (!fullDuplexOptIn || !userSpeechDetected);
    }

    public synchronized boolean process(byte[] pcm16, int length, long now, boolean userSpeechDetected) {
        return process(pcm16, 0, length, now, userSpeechDetected);
    }

    public synchronized boolean process(byte[] pcm16, int offset, int length, long now,
                                        boolean userSpeechDetected) {
        // Offset and length must be even so the range covers whole 2-byte samples; comparing
        // against pcm16.length - length avoids int overflow of offset + length.
        if (pcm16 == null || offset < 0 || length < 0 || length > pcm16.length
                || offset > pcm16.length - length || (length & 1) != 0 || (offset & 1) != 0) {
            throw new IllegalArgumentException("Invalid PCM16 frame");
        }
        if (!shouldGate(now, userSpeechDetected)) return false;
        Arrays.fill(pcm16, offset, offset + length, (byte) 0);
        final long samples = length / 2L;
        // The total saturates at Long.MAX_VALUE instead of wrapping; a 320-byte frame adds 160.
        gatedSamples = Long.MAX_VALUE - gatedSamples >= samples
                ? gatedSamples + samples : Long.MAX_VALUE;
        return true;
    }

    public synchronized boolean isPlaybackActive() {
        return playbackActive;
    }

    public synchronized boolean isFullDuplexOptIn() {
        return fullDuplexOptIn;
    }

    public synchronized long gatedSamples() {
        return gatedSamples;
    }

    /**
     * The full-duplex setting is kept across a reset.
     */
    public synchronized void reset() {
        playbackActive = false;
        tailUntil = 0L;
        gatedSamples = 0L;
    }

    /**
     * Clamps the deadline so a now near Long.MAX_VALUE cannot wrap negative and end the tail
     * early.
     */
    private static long safeAdd(long value, long delta) {
        return value <= Long.MAX_VALUE - delta ? value + delta : Long.MAX_VALUE;
    }
}
