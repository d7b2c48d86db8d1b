/*
 * Immutable context passed along with a translation: earlier turns, an optional neighbouring and
 * following source utterance, and a latency-trial mode. The constructor copies the turn list and
 * rejects null lists or entries. Each with method returns a new instance and keeps the other
 * fields. The nested source types accept only "zh" or "ru", reject blank text, cap its length and
 * store it trimmed.
 */
package com.shop.fasttranslate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class TranslationContext {
    /**
     * Built through the two-argument constructor, so the shared empty context has no sources and
     * the NONE trial.
     */
    private static final TranslationContext EMPTY = new TranslationContext(Collections.emptyList(), null);
    private final List<Turn> turns;
    private final AdjacentSource adjacentSource;
    private final FollowingSource followingSource;
    private final LatencyTrial latencyTrial;

    enum LatencyTrial {
        NONE(null), HOLD("hold-v1"), CONTINUOUS("continuous-v1");
        /**
         * Null for NONE; the other values carry a versioned label.
         */
        final String header;
        LatencyTrial(String header) { this.header = header; }
    }

    public TranslationContext(List<Turn> turns) { this(turns, null); }
    public TranslationContext(List<Turn> turns, AdjacentSource adjacentSource) {
        this(turns, adjacentSource, null);
    }

    public TranslationContext(List<Turn> turns, AdjacentSource adjacentSource,
                              FollowingSource followingSource) {
        this(turns, adjacentSource, followingSource, LatencyTrial.NONE);
    }

    private TranslationContext(List<Turn> turns, AdjacentSource adjacentSource,
                               FollowingSource followingSource, LatencyTrial trial) {
        this.latencyTrial = trial;
        if (turns == null) throw new IllegalArgumentException("Missing turns");
        // The copy means later changes to the caller's list do not reach this context.
        List<Turn> copy = new ArrayList<>(turns.size());
        for (Turn turn : turns) {
            if (turn == null) throw new IllegalArgumentException("Missing turn");
            copy.add(turn);
        }
        this.turns = Collections.unmodifiableList(copy);
        this.adjacentSource = adjacentSource;
        this.followingSource = followingSource;
    }

    public static TranslationContext empty() { return EMPTY; }
    boolean isHoldLatencyTrial() { return latencyTrial == LatencyTrial.HOLD; }
    LatencyTrial latencyTrial() { return latencyTrial; }
    TranslationContext withHoldLatencyTrial() { return withLatencyTrial(LatencyTrial.HOLD); }
    TranslationContext withLatencyTrial(LatencyTrial trial) {
        // Asking for the current trial returns this same object and allocates nothing.
        if (trial == latencyTrial) return this;
        return new TranslationContext(turns, adjacentSource, followingSource, trial);
    }
    public List<Turn> turns() { return turns; }
    public AdjacentSource adjacentSource() { return adjacentSource; }
    public FollowingSource followingSource() { return followingSource; }

    /**
     * A new instance is built even when the source passed in is the current one.
     */
    public TranslationContext withAdjacentSource(AdjacentSource adjacentSource) {
        return new TranslationContext(turns, adjacentSource, followingSource, latencyTrial);
    }
    public TranslationContext withFollowingSource(FollowingSource followingSource) {
        return new TranslationContext(turns, adjacentSource, followingSource, latencyTrial);
    }

    public static final class Turn {
        public final String sourceLanguage;
        public final String original;
        public final String translation;

        public Turn(String sourceLanguage, String original, String translation) {
            // Null fields become empty strings, so readers of a Turn never see null text.
            this.sourceLanguage = sourceLanguage == null ? "" : sourceLanguage;
            this.original = original == null ? "" : original;
            this.translation = translation == null ? "" : translation;
        }
    }

    public static final class AdjacentSource {
        public final String sourceLanguage;
        public final String original;

        public AdjacentSource(String sourceLanguage, String original) {
            if (!"zh".equals(sourceLanguage) && !"ru".equals(sourceLanguage)) {
                throw new IllegalArgumentException("Invalid adjacent source");
            }
            // The limit applies before trimming: 241 characters that trim to 200 are still
            // rejected.
            if (original == null || original.trim().isEmpty() || original.length() > 240) {
                throw new IllegalArgumentException("Invalid adjacent source");
            }
            this.sourceLanguage = sourceLanguage;
            this.original = original.trim();
        }
    }

    public static final class FollowingSource {
        public final String sourceLanguage;
        public final String original;

        public FollowingSource(String sourceLanguage, String original) {
            if (!"zh".equals(sourceLanguage) && !"ru".equals(sourceLanguage)) {
                throw new IllegalArgumentException("Invalid following source");
            }
            // Same rule as AdjacentSource with a 160-character cap, again measured on the
            // untrimmed text.
            if (original == null || original.trim().isEmpty() || original.length() > 160) {
                throw new IllegalArgumentException("Invalid following source");
            }
            this.sourceLanguage = sourceLanguage;
            this.original = original.trim();
        }
    }
}
