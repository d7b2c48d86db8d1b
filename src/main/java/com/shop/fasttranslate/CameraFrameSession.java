/*
 * Holds the state machine that freezes one camera frame for a translation request and decides when
 * live preview may resume. reserve moves LIVE to ENCODING and hands out a generation number.
 * publish, given that number and a positive token, moves to PENDING with a timeout. complete,
 * given the same token, moves to RESULT. discard and release return to LIVE through leaveFrame,
 * which bumps the generation and clears the token, so an old view or token no longer matches.
 * Scene changes while frozen only set dirty, and a per-scene failure counter caps retries at
 * MAX_UNSUCCESSFUL_ATTEMPTS.
 */
package com.shop.fasttranslate;

public final class CameraFrameSession {
    public static final long READABLE_MS = 1200L;
    public static final long PENDING_TIMEOUT_MS = 20_000L;
    public static final long FIRST_LOOK_MS = 1_000L;
    public static final int MAX_UNSUCCESSFUL_ATTEMPTS = 3;

    private enum Phase { LIVE, ENCODING, PENDING, RESULT }

    private Phase phase = Phase.LIVE;
    private long generation;
    private long token = -1;
    private long deadline;
    private long firstFrameAt = -1;
    private boolean dirty;
    private boolean successful;
    private boolean offeredForScene;
    private int unsuccessfulAttempts;

    public synchronized void observeFrame(long now) {
        // Only the first frame seen in LIVE starts the first-look clock; leaveFrame and clear set
        // firstFrameAt back to -1.
        if (phase != Phase.LIVE || firstFrameAt >= 0) return;
        firstFrameAt = now;
    }

    public synchronized void sceneChanged(long now) {
        // While frozen, a scene change is only recorded; leaveFrame later uses dirty to reset the
        // failure count and allow a new offer.
        if (phase != Phase.LIVE) dirty = true;
        else {
            unsuccessfulAttempts = 0;
            // A scene that was already offered is replaced, so the first-look clock restarts and
            // shouldForceOffer waits another FIRST_LOOK_MS.
            if (offeredForScene) {
                offeredForScene = false;
                firstFrameAt = now;
            } else if (firstFrameAt < 0) firstFrameAt = now;
        }
    }

    public synchronized boolean shouldForceOffer(long now) {
        // Example: first frame at 5000 and now 6000 gives 1000 >= FIRST_LOOK_MS, so this is true
        // if not yet offered and fewer than 3 failures.
        return phase == Phase.LIVE && !offeredForScene && firstFrameAt >= 0
                && now - firstFrameAt >= FIRST_LOOK_MS
                && unsuccessfulAttempts < MAX_UNSUCCESSFUL_ATTEMPTS;
    }

    public synchronized long reserve() {
        if (phase != Phase.LIVE || unsuccessfulAttempts >= MAX_UNSUCCESSFUL_ATTEMPTS)
            return -1;
        // Returns -1 when refused; otherwise the new generation, which the caller passes back as
        // view to publish or discard.
        phase = Phase.ENCODING;
        dirty = false;
        successful = false;
        offeredForScene = true;
        token = -1;
        return ++generation;
    }

    public synchronized boolean publish(long view, long token, long now) {
        // A token of 0 or less is refused because -1 is the marker for no token.
        if (phase != Phase.ENCODING || generation != view || token <= 0) return false;
        phase = Phase.PENDING;
        this.token = token;
        deadline = now + PENDING_TIMEOUT_MS;
        return true;
    }

    public synchronized void discard(long view, boolean busy) {
        if (phase != Phase.ENCODING || generation != view) return;
        // Only a busy discard counts as a failed attempt.
        if (busy) unsuccessfulAttempts++;
        leaveFrame();
    }

    public synchronized void markChanged() {
        if (phase != Phase.LIVE) dirty = true;
    }

    public synchronized boolean complete(long token, boolean translated, long now) {
        if (phase != Phase.PENDING || this.token != token) return false;
        successful = translated;
        if (!translated) unsuccessfulAttempts++;
        else unsuccessfulAttempts = 0;
        phase = Phase.RESULT;
        // A successful result stays readable for READABLE_MS; a failure sets the deadline to now.
        deadline = translated ? now + READABLE_MS : now;
        return true;
    }

    public synchronized boolean timedOut(long now) {
        return phase == Phase.PENDING && now >= deadline;
    }

    public synchronized boolean shouldRelease(long now) {
        // A failure releases at once, while a success stays frozen until the scene has changed and
        // the readable time has passed; with no change it stays frozen.
        return phase == Phase.RESULT
                && (!successful || (dirty && now >= deadline));
    }

    public synchronized void release() {
        if (phase != Phase.LIVE) leaveFrame();
    }

    private void leaveFrame() {
        // Only a scene change during the frozen period lets the same view be offered again and
        // resets failures.
        if (dirty) {
            unsuccessfulAttempts = 0;
            offeredForScene = false;
        }
        phase = Phase.LIVE;
        token = -1;
        deadline = 0;
        firstFrameAt = -1;
        dirty = false;
        successful = false;
        // Bumping the generation makes the number from reserve stop matching in publish and
        // discard.
        generation++;
    }

    /**
     * Unlike leaveFrame, resets the offer flag and failure count whether or not the scene changed.
     */
    public synchronized void clear() {
        phase = Phase.LIVE;
        token = -1;
        deadline = 0;
        firstFrameAt = -1;
        dirty = false;
        successful = false;
        offeredForScene = false;
        unsuccessfulAttempts = 0;
        generation++;
    }

    public synchronized boolean isFrozen() { return phase != Phase.LIVE; }
    public synchronized boolean isPending() { return phase == Phase.PENDING; }
    public synchronized boolean isDirty() { return dirty; }
    public synchronized long token() { return token; }
    public synchronized long readableUntil() { return deadline; }
    public synchronized int unsuccessfulAttempts() { return unsuccessfulAttempts; }
}
