/*
 * Computes the horizontal scroll offset for a line of text that may be wider than its viewport.
 * Each cycle holds at zero, slides left by the overflow, holds, then slides back, while text that
 * fits simply holds still. configure sets the text and speed, offset and nextDelay are read
 * against the caller's clock, finishCycle restarts the cycle once it has run, and pause and resume
 * freeze it by shifting the start time.
 */
package com.shop.fasttranslate;

final class MarketCapsuleTicker {

    private static final long STILL_HOLD_MS = 6500L;
    private static final long END_HOLD_MS = 1400L;
    private String identity = "";
    private float overflow;
    private float speed;
    private long travelMs;
    private long started;
    private long pausedAt;
    private boolean configured;
    private boolean paused;

    void configure(String newIdentity, float textWidth, float viewportWidth,
            float multiplier, long now) {
        // overflow is how far the text extends past the viewport; speed is 27 width units per
        // second times the multiplier, floored at 0.1. For example, overflow 54 at multiplier 1
        // gives speed 27 and travelMs 2000.
        float nextOverflow = Math.max(0f, finite(textWidth)
                - finite(viewportWidth));
        float nextSpeed = Math.max(0.1f, finite(multiplier)) * 27f;
        String safeIdentity = newIdentity == null ? "" : newIdentity;
        // Repeated calls with the same identity and near-equal measurements leave the running
        // cycle untouched instead of restarting it.
        if (configured && identity.equals(safeIdentity)
                && Math.abs(overflow - nextOverflow) < 0.1f
                && Math.abs(speed - nextSpeed) < 0.01f) return;
        identity = safeIdentity; overflow = nextOverflow; speed = nextSpeed;
        travelMs = overflow <= 0.5f ? 0L : Math.max(1L,
                (long) Math.ceil((overflow / speed) * 1000d));
        // While paused, starting at pausedAt keeps elapsed at zero, so after resume the new cycle
        // begins from its start.
        started = paused ? pausedAt : now;
        configured = true;
    }

    /**
     * With travelMs 2000 and overflow 54, a time 2400 ms into the cycle is 1000 ms into the first
     * slide and gives an offset of -27.
     */
    float offset(long now) {
        if (!configured || travelMs == 0L) return 0f;
        long elapsed = elapsed(now);
        if (elapsed <= END_HOLD_MS) return 0f;
        elapsed -= END_HOLD_MS;
        if (elapsed < travelMs) return -overflow * elapsed / travelMs;
        elapsed -= travelMs;
        if (elapsed <= END_HOLD_MS) return -overflow;
        elapsed -= END_HOLD_MS;
        if (elapsed < travelMs)
            return -overflow * (1f - elapsed / (float) travelMs);
        return 0f;
    }

    /**
     * Returns true and restarts timing only after the full duration has passed, 6800 ms in the
     * example above.
     */
    boolean finishCycle(long now) {
        if (!configured || paused || elapsed(now) < duration()) return false;
        started = now; return true;
    }

    boolean cycleCompleted(long now) { return finishCycle(now); }

    /**
     * Waits until the next phase boundary during holds, but caps waits at 16 ms while sliding so
     * animation frames keep coming.
     */
    long nextDelay(long now) {
        if (!configured || paused) return STILL_HOLD_MS;
        long elapsed = elapsed(now);
        if (elapsed >= duration()) return 1L;
        if (travelMs == 0L) return Math.max(1L, STILL_HOLD_MS - elapsed);
        long firstHoldEnd = END_HOLD_MS;
        long firstTravelEnd = firstHoldEnd + travelMs;
        long secondHoldEnd = firstTravelEnd + END_HOLD_MS;
        if (elapsed < firstHoldEnd) return Math.max(1L, firstHoldEnd - elapsed);
        if (elapsed < firstTravelEnd)
            return Math.min(16L, firstTravelEnd - elapsed);
        if (elapsed < secondHoldEnd) return Math.max(1L, secondHoldEnd - elapsed);
        return Math.min(16L, duration() - elapsed);
    }

    void pause(long now) {
        if (paused) return;
        pausedAt = now; paused = true;
    }

    void resume(long now) {
        if (!paused) return;
        // Shifts the start by the paused span so elapsed resumes where it froze.
        if (configured) started += Math.max(0L, now - pausedAt);
        paused = false;
    }

    void reset() {
        configured = false; paused = false; identity = "";
        overflow = 0f; travelMs = 0L;
    }

    /**
     * Text that fits cycles every STILL_HOLD_MS; otherwise a cycle is two slides plus two holds.
     */
    private long duration() {
        return travelMs == 0L ? STILL_HOLD_MS
                : travelMs * 2L + END_HOLD_MS * 2L;
    }

    private long elapsed(long now) {
        return Math.max(0L, (paused ? pausedAt : now) - started);
    }

    /**
     * NaN fails value == value, and NaN, infinities and negatives all become zero.
     */
    private static float finite(float value) {
        return value == value && !Float.isInfinite(value)
                ? Math.max(0f, value) : 0f;
    }
}
