/*
 * Decides how streaming subtitle translations are shown, and when a newer draft may replace the
 * text already on screen. display normalises raw text. The accepts*, replaces*, retains* and
 * adopts* predicates compare an older rendition with a candidate, usually after cutting both at a
 * frozen prefix with translatedTail. They gate replacement on growth in length, a shared prefix, a
 * count of target-script characters from hasTargetText, and the keeping of negations, conditions,
 * questions, units and numbers in preservesLiveFacts. changedRange reports which span of the new
 * text differs, widened to grapheme and Cyrillic-word edges; every member is static, so no state
 * is shared between calls.
 */
package com.shop.fasttranslate;

import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class SubtitleTextPresentation {
    /**
     * Minimum count of leading code points that a shared-prefix revision must leave unchanged;
     * replacesShortDraft also uses it as the growth needed for non-Cyrillic targets.
     */
    private static final int MIN_UNCHANGED_DRAFT_PREFIX = 6;
    /**
     * Most code points of the old draft that a revision may change; replacesShortDraft also uses
     * it as the growth needed for Cyrillic targets.
     */
    private static final int MAX_REVISED_DRAFT_CHARACTERS = 12;

    /**
     * Matches whole Russian conditional words only: the \p{L} lookarounds stop matches inside
     * longer words, and (?iu) makes matching case-insensitive across Unicode.
     */
    private static final Pattern RUSSIAN_CONDITION = Pattern.compile(
            "(?iu)(?<![\\p{L}])(?:если|когда|иначе|ежели|коли|при\\s+условии)(?![\\p{L}])"
    );
    /**
     * No word boundaries here, since Chinese text has no spaces between words.
     */
    private static final Pattern CHINESE_CONDITION = Pattern.compile("如果|假如|若是|要是|除非|否则");
    /**
     * Digit runs with optional '.' or ',' groups, such as "3,5" or "1.000.000".
     */
    private static final Pattern DIGITS = Pattern.compile("[0-9]+(?:[.,][0-9]+)*");

    private SubtitleTextPresentation() {
    }

    /**
     * Example: " a。 b \n c" becomes " a  b \n c", then " a b \n c", then " a b\nc", and after trim
     * "a b\nc". Null or empty input gives "".
     */
    static String display(String raw) {
        if (raw == null || raw.isEmpty()) return "";
        return raw.replace('。', ' ')
                .replaceAll("[ \\t]+", " ")
                .replaceAll(" *(\\r?\\n) *", "$1")
                .trim();
    }

    static boolean acceptsTranslationDraft(
            String oldTranslation,
            String newTranslation,
            boolean allowSharedPrefixRevision
    ) {
        // A pure extension is accepted outright, and so are identical text and an empty old draft.
        if (newTranslation.startsWith(oldTranslation)) return true;
        if (!allowSharedPrefixRevision) return false;
        // Lengths are counted in code points, so a surrogate pair counts as one character.
        int oldLength = oldTranslation.codePointCount(0, oldTranslation.length());
        if (newTranslation.codePointCount(0, newTranslation.length()) < oldLength) {
            return false;
        }
        int prefixChars = 0;
        int prefixCodePoints = 0;
        // prefixChars is a UTF-16 index that is valid in both strings, because everything before
        // it matched.
        while (prefixChars < oldTranslation.length() && prefixChars < newTranslation.length()) {
            int oldCodePoint = oldTranslation.codePointAt(prefixChars);
            if (oldCodePoint != newTranslation.codePointAt(prefixChars)) break;
            prefixChars += Character.charCount(oldCodePoint);
            ++prefixCodePoints;
        }
        // Example: an old draft of 10 code points with 6 matching passes (6 ≥ 6 and 12 ≥ 10); an
        // old draft of 14 with 6 matching fails, because 12 < 14.
        if (prefixCodePoints < MIN_UNCHANGED_DRAFT_PREFIX
                || prefixCodePoints * 2 < oldLength) {
            return false;
        }
        int oldEnd = oldTranslation.length();
        int newEnd = newTranslation.length();
        int changedOldCodePoints = oldLength - prefixCodePoints;
        // Trims the common suffix without crossing the prefix, taking each matched trailing code
        // point off the changed count. Example: old "abcdefXYtl" and new "abcdefQQQtl" give prefix
        // 6 and changed 4, minus the suffix "tl" = 2, which is ≤ 12, so the draft is accepted.
        while (oldEnd > prefixChars && newEnd > prefixChars) {
            int oldCodePoint = oldTranslation.codePointBefore(oldEnd);
            if (oldCodePoint != newTranslation.codePointBefore(newEnd)) break;
            oldEnd -= Character.charCount(oldCodePoint);
            // Using the old code point's char count for the new index is valid, because the two
            // code points are equal.
            newEnd -= Character.charCount(oldCodePoint);
            --changedOldCodePoints;
        }
        return changedOldCodePoints <= MAX_REVISED_DRAFT_CHARACTERS;
    }

    static boolean replacesShortDraft(
            String shownOldTranslation,
            String newTranslation,
            boolean cyrillicTarget
    ) {
        // An empty shown draft is never replaced by this rule.
        if (shownOldTranslation.isEmpty()) return false;
        // Growth here is measured in UTF-16 units, not code points.
        int requiredGrowth = cyrillicTarget
                ? MAX_REVISED_DRAFT_CHARACTERS
                : MIN_UNCHANGED_DRAFT_PREFIX;
        if (newTranslation.length()
                < shownOldTranslation.length() + requiredGrowth) {
            return false;
        }
        // Cyrillic rule: the old draft must be at most 20 chars and two whitespace-split pieces,
        // and the new one must have at least four pieces.
        if (cyrillicTarget
                && (shownOldTranslation.length() > 20
                || shownOldTranslation.split("\\s+").length > 2
                || newTranslation.split("\\s+").length < 4)) {
            return false;
        }
        // For other targets the old draft must be at most 7 chars.
        if (!cyrillicTarget && shownOldTranslation.length() > 7) {
            return false;
        }
        // The new text needs at least 12 Cyrillic chars or 8 CJK ideographs.
        return hasTargetText(
                newTranslation, cyrillicTarget, cyrillicTarget ? 12 : 8
        );
    }

    /**
     * Same rule without the broader unstable-tail option.
     */
    static boolean acceptsRevisableTail(
            String previousTranslation,
            String candidateTranslation,
            String frozenPrefix,
            boolean sourceChanged,
            boolean cyrillicTarget
    ) {
        return acceptsRevisableTail(
                previousTranslation, candidateTranslation, frozenPrefix,
                sourceChanged, cyrillicTarget, false
        );
    }

    static boolean acceptsRevisableTail(
            String previousTranslation,
            String candidateTranslation,
            String frozenPrefix,
            boolean sourceChanged,
            boolean cyrillicTarget,
            boolean preferBroaderUnstableTail
    ) {
        // null means the text neither equals the frozen prefix nor starts with it plus a space, so
        // it is not built on that prefix.
        String previousTail = translatedTail(previousTranslation, frozenPrefix);
        String candidateTail = translatedTail(candidateTranslation, frozenPrefix);
        if (previousTail == null || candidateTail == null || candidateTail.isEmpty()) {
            return false;
        }
        // A tail that only appends is accepted whether or not the source changed.
        if (candidateTail.startsWith(previousTail)) return true;
        // Any other rewrite of the tail needs a changed source and at least two target-script
        // chars in the candidate tail.
        if (!sourceChanged
                || !hasTargetText(candidateTail, cyrillicTarget, 2)) {
            return false;
        }
        if (!preservesLiveFacts(previousTail, candidateTail)) return false;

        int previousTailCharacters =
                previousTail.codePointCount(0, previousTail.length());
        int candidateCharacters =
                candidateTail.codePointCount(0, candidateTail.length());
        if (preferBroaderUnstableTail) {
            // Broader rule: a rewrite of the whole unstable tail is accepted
            // when it keeps at least half of the previous tail's length.
            return previousTailCharacters <= (cyrillicTarget ? 80 : 36)
                    && candidateCharacters
                    >= Math.max(2, previousTailCharacters / 2);
        }
        // Narrow default: the previous tail is short and the candidate grows clearly. Example: a
        // Cyrillic previous tail of 10 needs a candidate of max(24, 16) = 24; a non-Cyrillic tail
        // of 7 needs max(8, 10) = 10.
        return previousTailCharacters <= (cyrillicTarget ? 20 : 7)
                && (!cyrillicTarget
                || previousTail.split("\\s+").length <= 2)
                && candidateCharacters
                >= Math.max(cyrillicTarget ? 24 : 8,
                previousTailCharacters + (cyrillicTarget ? 6 : 3));
    }

    /**
     * Broader fallback for replacing the unstable tail after a frozen prefix,
     * used when the default revisable-tail rule rejects the candidate.
     */
    static boolean acceptsEnhancedRevisableTail(
            String previousTranslation,
            String candidateTranslation,
            String frozenPrefix,
            boolean sourceChanged,
            boolean cyrillicTarget,
            boolean preferBroaderUnstableTail,
            boolean indicatedTargetRevision
    ) {
        // The regular rule is tried first; the checks below apply only when it rejects.
        if (acceptsRevisableTail(
                previousTranslation, candidateTranslation, frozenPrefix,
                sourceChanged, cyrillicTarget, preferBroaderUnstableTail
        )) {
            return true;
        }
        String previousTail = translatedTail(previousTranslation, frozenPrefix);
        String candidateTail = translatedTail(candidateTranslation, frozenPrefix);
        // Unlike the regular rule, indicatedTargetRevision can stand in for a changed source, and
        // the candidate tail needs 8 Cyrillic or 4 CJK chars.
        if (previousTail == null || candidateTail == null || candidateTail.isEmpty()
                || !(sourceChanged || indicatedTargetRevision)
                || !preservesLiveFacts(previousTail, candidateTail)
                || !hasTargetText(candidateTail, cyrillicTarget, cyrillicTarget ? 8 : 4)) {
            return false;
        }
        int previousCharacters = previousTail.codePointCount(0, previousTail.length());
        int candidateCharacters = candidateTail.codePointCount(0, candidateTail.length());
        int growthRequired = cyrillicTarget ? 8 : 4;
        // Example: a non-Cyrillic previous tail of 30 code points needs a candidate tail of at
        // least 34.
        return previousCharacters <= (cyrillicTarget ? 160 : 80)
                && candidateCharacters - previousCharacters >= growthRequired;
    }

    /**
     * True when the displayed text starts with the source itself. The source must contain no CJK
     * ideograph and at least one basic Latin or Russian letter.
     */
    static boolean foreignSourceEcho(String displayedTranslation, String sourceText) {
        if (sourceText.isEmpty() || hasTargetText(sourceText, false, 1)) return false;
        boolean sourceHasLetters = false;
        // Looks for ASCII Latin or basic Russian letters after lowercasing; 'ё' is tested on its
        // own because it lies outside the а–я range.
        for (int i = 0; i < sourceText.length(); ++i) {
            char value = Character.toLowerCase(sourceText.charAt(i));
            if ((value >= 'a' && value <= 'z') || (value >= 'а' && value <= 'я') || value == 'ё') {
                sourceHasLetters = true;
                break;
            }
        }
        if (!sourceHasLetters) return false;
        // Whitespace and punctuation are removed before comparing. Example: "Hello, world!" and
        // "Hello world..." both reduce to "helloworld", so this returns true.
        String sourceSignature =
                sourceText.replaceAll("[\\s\\p{P}]+", "").toLowerCase(Locale.ROOT);
        String displaySignature =
                displayedTranslation.replaceAll("[\\s\\p{P}]+", "").toLowerCase(Locale.ROOT);
        return displaySignature.startsWith(sourceSignature);
    }

    /**
     * Decides whether an old Russian draft should be discarded once the new source holds at least
     * two CJK ideographs.
     */
    static boolean replacesObsoleteRussianDraft(
            String oldTranslation,
            String frozenPrefix,
            String previousSource,
            String newSource,
            boolean newSourceIsEscalated
    ) {
        if (previousSource.isEmpty()
                || !hasTargetText(newSource, false, 2)) {
            return false;
        }
        // A draft that just echoes the previous foreign source is always replaceable.
        if (foreignSourceEcho(oldTranslation, previousSource)) return true;
        // Nothing beyond the frozen prefix is left to replace.
        if (oldTranslation.isEmpty() || oldTranslation.equals(frozenPrefix)) return false;

        // Flags a Russian condition word added after the frozen prefix whose Chinese counterpart
        // was in the previous source but is gone from the new one.
        boolean oldHasBogusRussianCondition =
                RUSSIAN_CONDITION.matcher(oldTranslation).find()
                        && !RUSSIAN_CONDITION.matcher(frozenPrefix).find()
                        && CHINESE_CONDITION.matcher(previousSource).find()
                        && !CHINESE_CONDITION.matcher(newSource).find();
        if (!oldHasBogusRussianCondition && !newSourceIsEscalated) {
            return false;
        }
        // Drops the Chinese condition words, so the fact check does not require them in the new
        // source.
        String sourceForFacts = oldHasBogusRussianCondition
                ? CHINESE_CONDITION.matcher(previousSource).replaceAll("")
                : previousSource;
        // For an escalated source, digit runs are stripped from the previous source, so its
        // numbers need not reappear; the word categories are still checked.
        return preservesLiveFacts(
                newSourceIsEscalated ? DIGITS.matcher(sourceForFacts).replaceAll("") : sourceForFacts,
                newSource
        );
    }

    /**
     * Returns false as soon as a fact present in the previous text is missing from the
     * replacement.
     */
    private static boolean preservesLiveFacts(String previousText, String replacementText) {
        // One pattern per category (negation, condition, question, kilograms, centimetres,
        // roubles, yuan). Each covers Chinese plus Russian or Latin spellings and counts presence
        // only, not how often it occurs.
        String[] exactFacts = {
                "[不没无未]|(?iu)(?<![\\p{L}])(?:не|нет|без|нельзя|никогда|ничего)(?![\\p{L}])",
                "如果|除非|否则|(?iu)(?<![\\p{L}])(?:если|иначе|кроме)(?![\\p{L}])",
                "什么|哪|谁|多少|多大|多重|多长|多高|多宽|吗|呢|[?？]|"
                        + "(?iu)(?<![\\p{L}])(?:что|кто|как|какой|какая|какое|какие|"
                        + "какую|каков[а-яё]*|сколько|почему|зачем)(?![\\p{L}])",
                "公斤|千克|(?iu)(?<![\\p{L}])(?:kg|кг|килограмм[а-яё]*)(?![\\p{L}])",
                "厘米|(?iu)(?<![\\p{L}])(?:cm|см|сантиметр[а-яё]*)(?![\\p{L}])",
                "卢布|(?iu)(?<![\\p{L}])(?:руб[а-яё]*)(?![\\p{L}])",
                "人民币|元|(?iu)(?<![\\p{L}])(?:юан[а-яё]*)(?![\\p{L}])"
        };
        for (String pattern : exactFacts) {
            // Patterns are compiled again on every call.
            Pattern exactPattern = Pattern.compile(pattern);
            if (exactPattern.matcher(previousText).find()
                    && !exactPattern.matcher(replacementText).find()) {
                return false;
            }
        }

        Pattern numberPattern = Pattern.compile("[0-9]+(?:[.,][0-9]+)*");
        // Every number of the previous text must still appear in the
        // replacement, counted with multiplicity; ',' and '.' are treated alike.
        ArrayList<String> replacementNumbers = new ArrayList<>();
        // Example: previous "3,5 кг и 2" and replacement "2 и 3.5 кг" give the list [2, 3.5]; both
        // previous numbers are removed in turn, so this returns true. A second "2" in the previous
        // text would fail.
        Matcher replacementMatcher = numberPattern.matcher(replacementText);
        while (replacementMatcher.find()) {
            replacementNumbers.add(replacementMatcher.group().replace(',', '.'));
        }
        Matcher previousMatcher = numberPattern.matcher(previousText);
        while (previousMatcher.find()) {
            if (!replacementNumbers.remove(previousMatcher.group().replace(',', '.'))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Permits moving the frozen prefix forward to a longer one at a clause or
     * semantic boundary, provided the tail after the old prefix keeps its
     * facts and grows enough.
     */
    static boolean acceptsUltimatePrefixRebase(
            String previousText,
            String displayedText,
            String oldFrozenPrefix,
            String newFrozenPrefix,
            boolean newFrozenClauseBoundary,
            boolean newFrozenSemanticBoundary,
            boolean cyrillicTarget
    ) {
        // The new prefix must end at a clause boundary or a semantic boundary.
        if (!newFrozenClauseBoundary
                && !newFrozenSemanticBoundary) {
            return false;
        }
        if (oldFrozenPrefix == null || newFrozenPrefix == null) return false;
        // Both tails are measured after the old prefix, and the displayed text must also be
        // anchored by the new prefix.
        String oldTail = translatedTail(previousText, oldFrozenPrefix);
        String newTail = translatedTail(displayedText, oldFrozenPrefix);
        if (oldTail == null || newTail == null
                || translatedTail(displayedText, newFrozenPrefix) == null) {
            return false;
        }
        // The new prefix must extend the old one.
        if (!newFrozenPrefix.startsWith(oldFrozenPrefix)
                || !preservesLiveFacts(oldTail, newTail)) {
            return false;
        }

        int oldTailCharacters =
                oldTail.codePointCount(0, oldTail.length());
        int newTailCharacters =
                newTail.codePointCount(0, newTail.length());
        int minimumGrowth =
                cyrillicTarget ? 12 : 6;
        // Example: a Cyrillic old tail of 10 code points needs a new tail of at least 22 with 16
        // Cyrillic chars.
        return newTailCharacters - oldTailCharacters >= minimumGrowth
                && hasTargetText(newTail, cyrillicTarget,
                cyrillicTarget ? 16 : 8);
    }

    /**
     * Growth is in UTF-16 units. Example: a 90-char Cyrillic preview needs growth of max(18, 30) =
     * 30 and 20 Cyrillic chars in the final text.
     */
    static boolean adoptsChunkPreview(
            String livePreview,
            String finalTranslation,
            boolean cyrillicTarget
    ) {
        int growth = finalTranslation.length() - livePreview.length();
        int required = Math.max(
                cyrillicTarget ? 18 : 6, livePreview.length() / 3
        );
        return growth >= required
                && hasTargetText(
                finalTranslation, cyrillicTarget, cyrillicTarget ? 20 : 10
        );
    }

    static boolean extendsTranslatedTail(
            String frozenText,
            String candidateText,
            String prefix,
            boolean cyrillicTarget
    ) {
        // An empty prefix is never treated as an anchor here.
        if (prefix.isEmpty()) return false;
        String prefixAnchor = prefix + " ";
        return frozenText.startsWith(prefixAnchor)
                && candidateText.startsWith(prefixAnchor)
                && candidateText.length() - frozenText.length()
                >= (cyrillicTarget ? 8 : 3);
    }

    /**
     * Example with prefix "Hi": "Hi there" gives "there", "Hi" gives "" and "Hit" gives null; an
     * empty prefix returns the whole translation.
     */
    static String translatedTail(String translation, String prefix) {
        if (prefix.isEmpty()) return translation;
        if (translation.equals(prefix)) return "";
        String prefixAnchor = prefix + " ";
        return translation.startsWith(prefixAnchor)
                ? translation.substring(prefixAnchor.length())
                : null;
    }

    /**
     * True when the full translation is less than half as long as the opening
     * one and shorter by a clear margin, so the opening draft is kept.
     */
    static boolean retainsOpeningDraft(
            String openingTranslation,
            String fullTranslation,
            boolean cyrillic
    ) {
        // Example, non-Cyrillic: opening 20 and full 9 give 18 < 20 and 11 ≥ 8, so the opening
        // draft is kept.
        int opening =
                openingTranslation.codePointCount(0, openingTranslation.length());
        int complete =
                fullTranslation.codePointCount(0, fullTranslation.length());
        return complete * 2 < opening
                && opening - complete >= (cyrillic ? 18 : 8);
    }

    static boolean acceptsIncrementalTail(
            String frozenText,
            String candidateText,
            String prefix,
            boolean preferAppendOnly,
            boolean cyrillicTarget
    ) {
        // The candidate must carry the prefix and add a non-empty tail after it.
        String candidateTail = translatedTail(candidateText, prefix);
        if (candidateTail == null || candidateTail.isEmpty()) return false;
        // Without a prefix, the shared-prefix draft rule applies; when append-only is preferred,
        // replacing a short draft is also allowed.
        if (prefix.isEmpty()) {
            return acceptsTranslationDraft(
                    frozenText, candidateText, true
            ) || (
                    preferAppendOnly
                            && replacesShortDraft(
                            frozenText, candidateText, cyrillicTarget
                    )
            );
        }
        // With a prefix and append-only preferred, any anchored non-empty tail is accepted.
        if (preferAppendOnly) return true;
        String frozenTail = translatedTail(frozenText, prefix);
        // If the frozen text lacks the prefix, the candidate is accepted when it is at least as
        // long in code points.
        return frozenTail != null
                ? acceptsTranslationDraft(frozenTail, candidateTail, true)
                : candidateText.codePointCount(0, candidateText.length())
                >= frozenText.codePointCount(0, frozenText.length());
    }

    /**
     * Counts Cyrillic letters, or CJK ideographs from U+3400 to U+9FFF, one UTF-16 unit at a time,
     * and stops as soon as the threshold is reached.
     */
    private static boolean hasTargetText(
            String value, boolean cyrillicTarget, int threshold
    ) {
        int target = 0;
        for (int i = 0; i < value.length(); ++i) {
            char item = value.charAt(i);
            boolean match = cyrillicTarget
                    ? cyrillic(item)
                    : item >= '\u3400' && item <= '\u9fff';
            if (match && ++target >= threshold) return true;
        }
        return false;
    }

    /**
     * Return the minimal safe text range that changes between two renditions.
     *
     * <p>The range is widened to grapheme boundaries and, unless the new text
     * only appends to the old one, to whole runs of adjacent Cyrillic letters.
     */
    static int[] changedRange(String oldText, String newText) {
        // Trims the common prefix and suffix by UTF-16 unit; the suffix loop cannot pass start.
        // The returned pair indexes newText only.
        int start = 0;
        int oldEnd = oldText.length();
        int newEnd = newText.length();
        while (start < oldEnd && start < newEnd
                && oldText.charAt(start) == newText.charAt(start)) {
            ++start;
        }
        while (oldEnd > start && newEnd > start
                && oldText.charAt(oldEnd - 1) == newText.charAt(newEnd - 1)) {
            --oldEnd;
            --newEnd;
        }
        // When nothing of the new text differs, as after a pure deletion, the empty range is
        // returned without widening.
        if (start == newEnd) return new int[]{start, newEnd};

        BreakIterator graphemes = BreakIterator.getCharacterInstance(Locale.ROOT);
        graphemes.setText(newText);
        // Snaps both ends outward to grapheme boundaries of the new text.
        if (!graphemes.isBoundary(start)) start = graphemes.preceding(start);
        if (!graphemes.isBoundary(newEnd)) newEnd = graphemes.following(newEnd);
        // Extend the range over zero-width-joiner (U+200D) sequences.
        while (start > 0
                && (newText.codePointBefore(start) == 8205
                || newText.codePointAt(start) == 8205)) {
            start = newText.offsetByCodePoints(start, -1);
            if (start > 0 && newText.codePointAt(start) == 8205) {
                start = newText.offsetByCodePoints(start, -1);
            }
            if (!graphemes.isBoundary(start)) start = graphemes.preceding(start);
        }
        while (newEnd < newText.length()
                && (newText.codePointAt(newEnd) == 8205
                || newText.codePointBefore(newEnd) == 8205)) {
            newEnd = newText.offsetByCodePoints(newEnd, 1);
            if (newEnd < newText.length()
                    && newText.codePointBefore(newEnd) == 8205) {
                newEnd = newText.offsetByCodePoints(newEnd, 1);
            }
            if (!graphemes.isBoundary(newEnd)) newEnd = graphemes.following(newEnd);
        }

        // A pure append keeps its range; otherwise the ends are pushed out to whole runs of
        // adjacent Cyrillic letters.
        boolean oldIsPrefixRewrite = newText.startsWith(oldText);
        // Example: old "дом" and new "дым" first give [1, 2]; the widening loops then give [0, 3].
        while (!oldIsPrefixRewrite && start > 0 && start < newText.length()
                && cyrillic(newText.charAt(start))
                && cyrillic(newText.charAt(start - 1))) {
            --start;
        }
        while (!oldIsPrefixRewrite && newEnd > 0 && newEnd < newText.length()
                && cyrillic(newText.charAt(newEnd - 1))
                && cyrillic(newText.charAt(newEnd))) {
            ++newEnd;
        }
        return new int[]{start, newEnd};
    }

    /**
     * Covers the Cyrillic and Cyrillic Supplement blocks, U+0400 to U+052F.
     */
    private static boolean cyrillic(char value) {
        return value >= '\u0400' && value <= '\u052F';
    }
}
