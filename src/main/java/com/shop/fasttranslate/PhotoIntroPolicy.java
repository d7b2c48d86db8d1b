/*
 * Holds the photo-session state that decides whether an automatic introduction may start: the
 * current session, a generation counter and a once-per-session flag. All state changes are
 * synchronized.
 */
package com.shop.fasttranslate;

/** Tracks the current photo session and its single automatic introduction attempt. */
public final class PhotoIntroPolicy {
    private boolean muted;
    private long generation;
    private long currentSessionId = -1;
    private boolean autoAttempted;

    /**
     * A known source language is flipped; otherwise the hint picks the target, with zh as the
     * default, so source en with hint ru gives ru.
     */
    public static String resolveTarget(String sourceLanguage, String hintLanguage) {
        if ("zh".equals(sourceLanguage)) return "ru";
        if ("ru".equals(sourceLanguage)) return "zh";
        return "ru".equals(hintLanguage) ? "ru" : "zh";
    }

    public synchronized long beginPhoto(long sessionId) {
        if (sessionId <= 0) throw new IllegalArgumentException(
                "A photo session must be positive");
        // Re-entering the same session keeps its generation and leaves autoAttempted alone, so a
        // repeat call cannot earn a second automatic attempt.
        if (currentSessionId == sessionId) return generation;
        currentSessionId = sessionId;
        autoAttempted = false;
        // A new session gets a fresh generation, which makes any generation issued for the old
        // session stale.
        return ++generation;
    }

    public synchronized boolean isCurrent(long sessionId, long expectedGeneration) {
        return sessionId > 0 && currentSessionId == sessionId
                && generation == expectedGeneration;
    }

    /** Consumes, not merely reads, the automatic attempt for the current photo generation. */
    public synchronized boolean tryAutoAttempt(long sessionId,
                                               long expectedGeneration) {
        // Muting blocks the attempt without consuming it, so unmuting for the same generation
        // still allows one attempt.
        if (muted || autoAttempted || !isCurrent(sessionId, expectedGeneration)) {
            return false;
        }
        autoAttempted = true;
        return true;
    }

    public synchronized void invalidate() {
        ++generation;
        // A session of -1 can never match, since isCurrent requires a positive id.
        currentSessionId = -1;
        autoAttempted = false;
    }

    public synchronized void setMuted(boolean muted) {
        this.muted = muted;
    }

    public synchronized boolean isMuted() {
        return muted;
    }
}
