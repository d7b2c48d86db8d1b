/*
 * Tracks one pending photo-translation load by its token and revision, and turns elapsed time into
 * whether to draw, when to schedule the next frame and a progress fraction. Static helpers pick
 * block sizes and reduced work dimensions. setHostVisible gates both drawing and scheduling. clear
 * drops the request but keeps the last token and revision, so older updates are still rejected.
 */
package com.shop.fasttranslate;

final class PhotoTranslationRefinePolicy {
    static final long START_DELAY_MS = 300L;
    static final long FRAME_INTERVAL_MS = 34L;
    static final int MAX_WORK_EDGE = 768;
    /**
     * Block sizes run from coarse to fine by level index 0 to 8; blockAt clamps out-of-range
     * levels to this range.
     */
    private static final int[] LEVELS = {48, 32, 20, 12, 8, 5, 3, 2, 1};

    private long token = -1L;
    private long revision = -1L;
    private long startedAt = -1L;
    private boolean requested;
    private boolean hostVisible;

    // Ignores non-positive or older token/revision pairs; returns true when the state changed.
    boolean setLoading(long loadToken, long semanticRevision, boolean loading, long now) {
        if (loadToken <= 0L || semanticRevision <= 0L ||
                loadToken < token || loadToken == token && semanticRevision < revision) return false;
        // For a repeated pair, only a loading-to-done change has an effect; a repeated start keeps
        // the original start time.
        if (loadToken == token && semanticRevision == revision) {
            if (!loading && requested) {
                requested = false;
                startedAt = -1L;
                return true;
            }
            return false;
        }
        token = loadToken;
        revision = semanticRevision;
        requested = loading;
        // A negative now is clamped to 0.
        startedAt = loading ? Math.max(0L, now) : -1L;
        return true;
    }

    void clear() {
        requested = false;
        startedAt = -1L;
    }

    void setHostVisible(boolean visible) { hostVisible = visible; }
    boolean requested() { return requested; }
    long token() { return token; }
    long revision() { return revision; }

    boolean canDraw(long now) {
        // The now >= startedAt check keeps a clock that has moved backwards from drawing.
        return requested && hostVisible && now >= startedAt && now - startedAt >= START_DELAY_MS;
    }

    long nextDelay(long now, boolean heavyEnabled) {
        if (!requested || !hostVisible || !heavyEnabled) return -1L;
        long elapsed = Math.max(0L, now - startedAt);
        long delay = START_DELAY_MS - elapsed;
        // After 100 ms the result is 200 ms, and from 300 ms on it is the 34 ms frame interval; -1
        // means nothing should be scheduled.
        return delay <= 0L ? FRAME_INTERVAL_MS : delay;
    }

    float elapsedSeconds(long now) {
        return requested ? Math.max(0L, now - startedAt - START_DELAY_MS) / 1_000f : 0f;
    }

    float progress(long now) {
        if (!requested) return 1f;
        float seconds = elapsedSeconds(now);
        // Progress stays at 0 until 0.35 s past the start delay, then rises by 0.25 per second and
        // caps at 0.875 at 3.85 s; with no request it is 1.
        return Math.min(0.875f, Math.max(0f, seconds - 0.35f) / 4f);
    }

    static int levelCount() { return LEVELS.length; }
    static int blockAt(int level) { return LEVELS[Math.max(0, Math.min(LEVELS.length - 1, level))]; }

    static int workDimension(int source, int reference) {
        if (source <= 0 || reference <= 0) return 1;
        // A 2000 px source with a 4000 px reference scales by 0.192 to 384. References of 768 or
        // less keep the source size, capped at 768.
        int limit = Math.min(MAX_WORK_EDGE, Math.round(source * Math.min(1f, (float) MAX_WORK_EDGE / reference)));
        return Math.max(1, limit);
    }

    static int levelDimension(float pixels, float scale, int dimension, int level) {
        if (dimension <= 0) return 1;
        int block = blockAt(level);
        if (block == 1) return dimension;
        float safeScale = Math.max(0.1f, scale);
        float cellSize = block * safeScale;
        // With 1000 pixels, scale 2 and level 0, each cell is 96 px, which gives 10 cells, capped
        // at the dimension.
        int cells = Math.round(Math.max(0f, pixels) / cellSize);
        return Math.max(1, Math.min(dimension, cells));
    }
}
