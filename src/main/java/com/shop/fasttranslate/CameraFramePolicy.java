/*
 * Decides, from successive 64x48 grayscale thumbnails, when the camera view has settled enough to
 * start an analysis, when earlier results must be invalidated, and how far the picture has moved
 * since the analysed frame. sample compares each throttled thumbnail with a stored anchor by
 * searching small translations. onAnalysisComplete, offerNow and discardOffer set the emitted and
 * successfulResult flags that sample reads. All public methods synchronize on the instance.
 */
package com.shop.fasttranslate;

public final class CameraFramePolicy {
    public static final int THUMB_WIDTH = 64;
    public static final int THUMB_HEIGHT = 48;
    public static final long SAMPLE_INTERVAL_MS = 350L;
    public static final long STABLE_MS = 600L;
    /**
     * Minimum time between offered analyses, counted from lastAnalysis, which reset leaves
     * unchanged.
     */
    public static final long MIN_ANALYSIS_INTERVAL_MS = 2_000L;
    public static final int MAX_TRACKED_SHIFT = 4;
    // 上次分析之后，位移跟踪保持有效的最长时间。
    public static final long MAX_SHIFT_TRACKING_MS = 30_000L;
    /**
     * After this many confirmed-empty results in a row, emitted stays true, so sample stops
     * offering until something clears it.
     */
    public static final int MAX_EMPTY_ATTEMPTS = 3;

    /**
     * Reference that shifts are measured against. It is replaced only by the first sample after
     * reset, an unaligned sample, or offerNow.
     */
    private byte[] anchor;
    private long stableSince;
    /**
     * Half of Long.MIN_VALUE lets the first sample and the first offer pass their interval checks,
     * without now minus this value overflowing for ordinary timestamps.
     */
    private long lastSample = Long.MIN_VALUE / 2;
    private long lastAnalysis = Long.MIN_VALUE / 2;
    /**
     * True while an analysis is pending or its result stands; sample offers only while it is
     * false.
     */
    private boolean emitted;
    private boolean moving;
    private boolean successfulResult;
    /**
     * Anchor match shift recorded at the last offer; reported shifts are relative to it.
     */
    private int offeredShiftX;
    private int offeredShiftY;
    private int emptyAttempts;

    public synchronized void reset() {
        anchor = null;
        stableSince = 0L;
        lastSample = Long.MIN_VALUE / 2;
        emitted = false;
        moving = false;
        successfulResult = false;
        offeredShiftX = 0;
        offeredShiftY = 0;
        emptyAttempts = 0;
    }

    public synchronized void onAnalysisComplete(boolean hasRenderableResult) {
        onAnalysisComplete(hasRenderableResult, false);
    }

    /** 确认为空的分析会累计次数，达到上限后不再重新发起分析。 */
    public synchronized void onAnalysisComplete(boolean hasRenderableResult, boolean confirmedEmpty) {
        // Example: the first two confirmed-empty results clear emitted, so sample may offer again
        // once the intervals pass, and the third leaves emitted true.
        if (confirmedEmpty) {
            emptyAttempts++;
            emitted = emptyAttempts >= MAX_EMPTY_ATTEMPTS;
            successfulResult = false;
        } else if (hasRenderableResult) {
            emitted = true;
            emptyAttempts = 0;
            successfulResult = true;
        } else {
            emitted = false;
            successfulResult = false;
        }
    }

    /**
     * True only when an anchor exists, the thumbnail has the expected size, and the best shifted
     * match passes aligned(). No state changes.
     */
    public synchronized boolean matchesReference(byte[] thumbnailGray) {
        if (anchor == null || thumbnailGray == null || thumbnailGray.length != THUMB_WIDTH * THUMB_HEIGHT) {
            return false;
        }
        return match(anchor, thumbnailGray).aligned();
    }

    /** 立即把当前画面设为稳定基准，并记为已发起分析。 */
    public synchronized void offerNow(byte[] thumbnailGray, long now) {
        if (thumbnailGray == null || thumbnailGray.length != THUMB_WIDTH * THUMB_HEIGHT) return;
        anchor = thumbnailGray.clone();
        stableSince = now;
        lastSample = now;
        lastAnalysis = now;
        emitted = true;
        moving = false;
        successfulResult = false;
        offeredShiftX = 0;
        offeredShiftY = 0;
    }

    /**
     * Lets a later sample offer again, still subject to the stability and minimum analysis
     * intervals, since lastAnalysis is not rolled back.
     */
    public synchronized void discardOffer() {
        emitted = false;
        successfulResult = false;
    }

    /**
     * Branches in order: size check, sampling throttle, first anchor, reference change, tracking
     * expiry, offer, and otherwise a shift report.
     */
    public synchronized Decision sample(byte[] thumbnailGray, long now) {
        if (thumbnailGray == null || thumbnailGray.length != THUMB_WIDTH * THUMB_HEIGHT) {
            return new Decision(false, false, 0, 0, "invalid_thumbnail");
        }
        // A clock that moves backwards is not throttled: the sample is taken whenever now is below
        // lastSample.
        if (now - lastSample < SAMPLE_INTERVAL_MS && now >= lastSample) {
            return new Decision(false, false, 0, 0, "sample_interval");
        }
        lastSample = now;
        if (anchor == null) {
            anchor = thumbnailGray.clone();
            stableSince = now;
            return new Decision(false, false, 0, 0, "initial_sample");
        }

        Match visual = match(anchor, thumbnailGray);
        int dx = visual.x;
        int dy = visual.y;
        if (!visual.aligned()) {
            // Invalidation is requested on the first unaligned sample of a movement, or when a
            // result had been emitted. Later unaligned samples while moving only re-anchor, which
            // restarts the stability wait.
            boolean invalidateResults = !moving || emitted;
            moving = true;
            emitted = false;
            successfulResult = false;
            emptyAttempts = 0;
            stableSince = now;
            anchor = thumbnailGray.clone();
            offeredShiftX = 0;
            offeredShiftY = 0;
            return new Decision(invalidateResults, false, 0, 0, "reference_changed");
        }

        // Subtracting the shift recorded at the offer gives movement since the analysed frame: a
        // best match of dx 3 after an offer at dx 1 reports shiftX 2.
        int incrementalShiftX = dx - offeredShiftX;
        int incrementalShiftY = dy - offeredShiftY;
        // 成功结果的位移跟踪超时后，作废结果并重新等待画面稳定。
        if (successfulResult && (incrementalShiftX != 0 || incrementalShiftY != 0)
                && now - lastAnalysis > MAX_SHIFT_TRACKING_MS) {
            emitted = false;
            successfulResult = false;
            stableSince = now;
            return new Decision(true, false, incrementalShiftX, incrementalShiftY, "tracking_expired");
        }
        moving = false;
        // An offer needs the anchor to have stayed aligned for STABLE_MS since it was set, and
        // MIN_ANALYSIS_INTERVAL_MS since the previous analysis. The offer itself reports zero
        // shift.
        if (!emitted && now - stableSince >= STABLE_MS
                && now - lastAnalysis >= MIN_ANALYSIS_INTERVAL_MS) {
            // 记录发起分析时的位移，之后的位移都相对于它计算。
            emitted = true;
            successfulResult = false;
            lastAnalysis = now;
            offeredShiftX = dx;
            offeredShiftY = dy;
            return new Decision(false, true, 0, 0, "offer");
        }
        return new Decision(false, false, incrementalShiftX, incrementalShiftY,
                emitted ? "cached_or_pending" : now - stableSince < STABLE_MS
                        ? "stabilizing" : "analysis_interval");
    }

    /**
     * Scores every translation dx, dy in -4..4 of current against previous and returns the
     * lowest-scoring Match, which is never null.
     */
    private Match match(byte[] previous, byte[] current) {
        Match best = null;
        for (int dy = -MAX_TRACKED_SHIFT; dy <= MAX_TRACKED_SHIFT; dy++) {
            for (int dx = -MAX_TRACKED_SHIFT; dx <= MAX_TRACKED_SHIFT; dx++) {
                // The one-pixel border is left out so neighbour reads for the gradients stay
                // inside both images. For dx 4, columns 1..58 of previous meet columns 5..62 of
                // current, and the region is never empty.
                int startX = Math.max(1, 1 - dx);
                int endX = Math.min(THUMB_WIDTH - 1, THUMB_WIDTH - 1 - dx);
                int startY = Math.max(1, 1 - dy);
                int endY = Math.min(THUMB_HEIGHT - 1, THUMB_HEIGHT - 1 - dy);
                int count = (endX - startX) * (endY - startY);
                double delta = 0.0;
                for (int y = startY; y < endY; y++) {
                    for (int x = startX; x < endX; x++) {
                        delta += (current[(y + dy) * THUMB_WIDTH + x + dx] & 0xFF)
                                - (previous[y * THUMB_WIDTH + x] & 0xFF);
                    }
                }
                // Mean brightness difference over the overlap, subtracted from each pixel error so
                // a uniform exposure change does not count as change.
                double bias = delta / count;
                double average = 0.0;
                double featureAverage = 0.0;
                int changed = 0;
                int previousEdges = 0;
                int currentEdges = 0;
                int featureCount = 0;
                for (int y = startY; y < endY; y++) {
                    for (int x = startX; x < endX; x++) {
                        int old = previous[y * THUMB_WIDTH + x] & 0xFF;
                        int now = current[(y + dy) * THUMB_WIDTH + x + dx] & 0xFF;
                        double brightnessError = Math.abs(now - old - bias);
                        average += brightnessError;
                        // 旧帧与平移后新帧在对应位置的梯度。
                        int oldGradient = Math.abs((previous[y * THUMB_WIDTH + x + 1] & 0xFF)
                                - (previous[y * THUMB_WIDTH + x - 1] & 0xFF))
                                + Math.abs((previous[(y + 1) * THUMB_WIDTH + x] & 0xFF)
                                - (previous[(y - 1) * THUMB_WIDTH + x] & 0xFF));
                        int newGradient = Math.abs((current[(y + dy) * THUMB_WIDTH + x + dx + 1] & 0xFF)
                                - (current[(y + dy) * THUMB_WIDTH + x + dx - 1] & 0xFF))
                                + Math.abs((current[(y + dy + 1) * THUMB_WIDTH + x + dx] & 0xFF)
                                - (current[(y + dy - 1) * THUMB_WIDTH + x + dx] & 0xFF));
                        if (oldGradient >= 12) previousEdges++;
                        if (newGradient >= 12) currentEdges++;
                        // 两帧结构并集比较才能发现原来没有字、现在才出现字的页面。
                        if (Math.max(oldGradient, newGradient) >= 12) {
                            featureAverage += brightnessError;
                            featureCount++;
                            if (brightnessError >= 24) changed++;
                        }
                    }
                }
                average /= count;
                // The feature figures count only with at least 8 edge pixels in the union; below
                // that they are 0.
                featureAverage = featureCount < 8 ? 0.0 : featureAverage / featureCount;
                double changedRatio = featureCount < 8 ? 0.0 : (double) changed / featureCount;
                // Under 8 edges before and at least 8 now counts as new structure, which aligned()
                // rejects whatever the errors are.
                boolean newStructure = previousEdges < 8 && currentEdges >= 8;
                Match candidate = new Match(dx, dy, average, featureAverage, changedRatio, newStructure);
                // 差值相同优先选择更小位移，避免均匀区域被误判为整页移动。
                if (best == null || candidate.score() < best.score()) best = candidate;
            }
        }
        return best;
    }

    private static final class Match {
        final int x;
        final int y;
        final double average;
        final double featureAverage;
        final double featureChanged;
        final boolean newStructure;

        Match(int x, int y, double average, double featureAverage,
              double featureChanged, boolean newStructure) {
            this.x = x;
            this.y = y;
            this.average = average;
            this.featureAverage = featureAverage;
            this.featureChanged = featureChanged;
            this.newStructure = newStructure;
        }

        double score() {
            // 平均误差加上加权的特征误差，并对位移略加惩罚。
            return average + featureAverage * 0.25 + (Math.abs(x) + Math.abs(y)) * 0.02;
        }

        boolean aligned() {
            // 没有新出现的结构且各项误差都在阈值内才算对齐。
            return !newStructure && average <= 8 && featureAverage <= 22 && featureChanged <= 0.42;
        }
    }

    /**
     * Result of sample: invalidate is set only on a reference change or a tracking expiry, analyze
     * only on an offer. shiftX and shiftY are thumbnail pixels moved since the last offer.
     */
    public static final class Decision {
        public final boolean invalidate;
        public final boolean analyze;
        public final int shiftX;
        public final int shiftY;
        /** 诊断用的决策原因。 */
        public final String reason;

        Decision(boolean invalidate, boolean analyze, int shiftX, int shiftY, String reason) {
            this.invalidate = invalidate;
            this.analyze = analyze;
            this.shiftX = shiftX;
            this.shiftY = shiftY;
            this.reason = reason;
        }
    }
}
