/*
 * Holds back a partial caption whose direction differs from the one already shown until the new
 * direction persists, so captions don't flicker between directions. Each caption id keeps an
 * Observation with its shown direction and a pending candidate. The three public accept methods
 * run one shared check, while confirm, discard and clear drop that state. The last direction
 * accepted or confirmed is kept for 15 seconds as the baseline for ids that show nothing yet.
 */
package com.shop.fasttranslate;

import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class LiveCaptionDirectionGate {
    private static final long CONFIRM_AFTER_MS = 120L;
    private static final long CORRECT_AFTER_MS = 240L;
    private static final long RECENT_DIRECTION_MS = 15_000L;
    private static final int MAX_TRACKED_ENTRIES = 128;
    private static final Pattern RUSSIAN_WORD =
            Pattern.compile("[\u0410-\u042f\u0430-\u044f\u0401\u0451]+(?:[-\u2010\u2011][\u0410-\u042f\u0430-\u044f\u0401\u0451]+)*");
    /**
     * Insertion-ordered, so the first key is the oldest id; it is evicted once more than 128 ids
     * are held.
     */
    private final LinkedHashMap<Long, Observation> observations = new LinkedHashMap<>();
    private long recentId;
    private String recentDirection = "";
    private long recentAt;

    boolean acceptPartial(long id, String direction, String text, long now) {
        return acceptPartial(id, direction, text, now, false, false);
    }

    boolean acceptContinuousTrialPartial(long id, String direction, String text, long now) {
        return acceptPartial(id, direction, text, now, false, true);
    }

    boolean acceptUltimatePartial(long id, String direction, String text, long now) {
        return acceptPartial(id, direction, text, now, true, false);
    }

    private boolean acceptPartial(long id, String direction, String text, long now,
                                  boolean allowUnambiguousScriptCorrection,
                                  boolean allowContinuousTrialCorrection) {
        Observation entry = observations.get(id);
        if (entry == null) {
            entry = new Observation();
            observations.put(id, entry);
            if (observations.size() > MAX_TRACKED_ENTRIES) {
                observations.remove(observations.keySet().iterator().next());
            }
        }
        String visible = entry.visible;
        // With nothing shown for this id, a direction recorded within the last 15 s (and not in
        // the future) acts as the baseline, so a new caption also has to earn a switch away from
        // it.
        if (visible.isEmpty()
                && now - recentAt <= RECENT_DIRECTION_MS
                && now >= recentAt) {
            visible = recentDirection;
        }
        if (!visible.isEmpty() && !visible.equals(direction)) {
            if (allowContinuousTrialCorrection && "ru".equals(direction)
                    && hasClearRussianWords(text)) {
                // Clear Russian words during a continuous trial switch the direction at once.
            } else {
                // A new candidate only starts the count; its first partial is never accepted.
                if (!direction.equals(entry.candidate)) {
                    entry.candidate = direction;
                    entry.candidateAt = now;
                    entry.candidateText = text;
                    entry.distinctObservations = 1;
                    return false;
                }
                // Repeats of the same text don't raise the count.
                if (!text.equals(entry.candidateText)) {
                    entry.candidateText = text;
                    entry.distinctObservations++;
                }
                // Against a borrowed baseline the candidate needs 120 ms and 2 distinct texts;
                // against this id's own shown direction it needs 240 ms and 3. Example: shown
                // "zh", with "ru" partials at 1000, 1100 and 1300 ms, each with a different text.
                // The first sets the candidate, the second fails on time (100 < 240), and the
                // third passes if it has at least 5 Cyrillic code points.
                long required = entry.visible.isEmpty() ? CONFIRM_AFTER_MS : CORRECT_AFTER_MS;
                int observations = entry.visible.isEmpty() ? 2 : 3;
                // Only the ultimate entry point lets a single-script text count after one
                // observation; the time and evidence checks still apply.
                if (allowUnambiguousScriptCorrection
                        && unambiguousScript(text, direction)) {
                    observations = 1;
                }
                if (now - entry.candidateAt < required
                        || entry.distinctObservations < observations
                        || !hasDirectionEvidence(text, direction)) {
                    return false;
                }
            }
        }
        // Reached when there is no baseline, when the direction matches it, or when a switch is
        // confirmed; the direction then also becomes the recent baseline.
        entry.visible = direction;
        entry.candidate = "";
        entry.candidateText = "";
        remember(id, direction, now);
        return true;
    }

    void confirm(long id, String direction, long now) {
        observations.remove(id);
        remember(id, direction, now);
    }

    void discard(long id) {
        observations.remove(id);
    }

    void clear() {
        observations.clear();
        recentId = 0L;
        recentDirection = "";
        recentAt = 0L;
    }

    /**
     * Older ids are ignored, so a late partial of an earlier caption can't overwrite the baseline
     * set by a newer one; equal ids refresh it.
     */
    private void remember(long id, String direction, long now) {
        if (id < recentId) {
            return;
        }
        recentId = id;
        recentDirection = direction;
        recentAt = now;
    }

    /**
     * Needs 5 code points in U+0400–U+052F for "ru", or 3 CJK ideographs for any other direction.
     */
    private static boolean hasDirectionEvidence(String text, String direction) {
        boolean russian = "ru".equals(direction);
        int required = russian ? 5 : 3;
        int found = 0;
        for (int index = 0; index < text.length(); ) {
            int codePoint = text.codePointAt(index);
            index += Character.charCount(codePoint);
            boolean matches = russian
                    ? codePoint >= 0x0400 && codePoint <= 0x052f
                    : codePoint >= 0x3400 && codePoint <= 0x9fff
                    || codePoint >= 0x20000 && codePoint <= 0x2fa1f;
            if (matches && ++found >= required) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every letter must be in U+0410–U+044F or be U+0401 or U+0451, while digits, spaces and
     * punctuation are skipped. The text then needs 5 or more letters and 2 or more words of at
     * least two chars that contain a vowel, with at least one word starting in lowercase. Example:
     * "Привет мир" passes, while "ПРИВЕТ МИР" fails for lack of a lowercase word.
     */
    private static boolean hasClearRussianWords(String text) {
        int letters = 0;
        for (int index = 0; index < text.length(); ) {
            int codePoint = text.codePointAt(index);
            index += Character.charCount(codePoint);
            if (!Character.isLetter(codePoint)) {
                continue;
            }
            if (codePoint >= 0x0410 && codePoint <= 0x044f
                    || codePoint == 0x0401
                    || codePoint == 0x0451) {
                letters++;
                continue;
            }
            return false;
        }
        if (letters < 5) {
            return false;
        }
        Matcher matcher = RUSSIAN_WORD.matcher(text);
        int wordCount = 0;
        boolean hasLowercaseWord = false;
        while (matcher.find()) {
            int wordLength = matcher.end() - matcher.start();
            if (wordLength >= 2 && hasVowel(text, matcher.start(), matcher.end())) {
                wordCount++;
                if (Character.isLowerCase(text.charAt(matcher.start()))) {
                    hasLowercaseWord = true;
                }
            }
        }
        return wordCount >= 2 && hasLowercaseWord;
    }

    /**
     * Each char is lowercased first, so capitalised words count too.
     */
    private static boolean hasVowel(String text, int start, int end) {
        String vowels = "\u0430\u0435\u0451\u0438\u043e\u0443\u044b\u044d\u044e\u044f";
        for (int index = start; index < end; index++) {
            char current = Character.toLowerCase(text.charAt(index));
            if (vowels.indexOf(current) >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only for "ru" with 5 or more Cyrillic and no CJK, or "zh" with 3 or more CJK and no
     * Cyrillic; any other direction gives false.
     */
    private static boolean unambiguousScript(String text, String direction) {
        int russian = 0;
        int chinese = 0;
        for (int index = 0; index < text.length(); ) {
            int codePoint = text.codePointAt(index);
            index += Character.charCount(codePoint);
            if (codePoint >= 0x0400 && codePoint <= 0x052f) {
                russian++;
            } else if (codePoint >= 0x3400 && codePoint <= 0x9fff
                    || codePoint >= 0x20000 && codePoint <= 0x2fa1f) {
                chinese++;
            }
        }
        return ("ru".equals(direction) && russian >= 5 && chinese == 0)
                || ("zh".equals(direction) && chinese >= 3 && russian == 0);
    }

    /**
     * candidateAt is when the candidate first appeared and is not moved by later texts;
     * candidateText is its latest distinct text.
     */
    private static final class Observation {
        String visible = "";
        String candidate = "";
        String candidateText = "";
        long candidateAt;
        int distinctObservations;
    }
}
