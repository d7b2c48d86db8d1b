/*
 * Splits a source text and its translation into consecutive page pairs, each tested by a
 * caller-supplied Fit. paginate tests the whole remainder first. When it does not fit, it tries
 * the longest fitting run of paired sentences, then a proportional binary search over character
 * clusters, whose result naturalCut moves back to a natural break. Both cursors only move forward,
 * and paginate throws if a step would advance neither side.
 */
package com.shop.fasttranslate;

import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** 排版检查要保证整页翻译可整体显示；不通过时就按自然断点缩短当前切片。 */
public final class BilingualPagination {

    /**
     * Layout test for one page pair. paginate calls it many times per page, and its binary search
     * finds the largest fitting size only when shorter prefixes keep fitting.
     */
    public interface Fit {
        boolean fits(String source, String target);
    }

    public static final class Page {
        public final String source;
        public final String target;

        public Page(String source, String target) {
            this.source = source;
            this.target = target;
        }
    }

    private BilingualPagination() {}

    /**
     * Null texts count as empty, and two empty texts give an empty list. Otherwise the pages,
     * joined in order, reproduce both inputs.
     */
    public static List<Page> paginate(String source, String target, String targetLang, Fit fit) {
        String s = source == null ? "" : source;
        String t = target == null ? "" : target;
        if (s.isEmpty() && t.isEmpty()) return Collections.emptyList();

        ArrayList<Page> pages = new ArrayList<>();
        int sIndex = 0;
        int tIndex = 0;
        while (sIndex < s.length() || tIndex < t.length()) {
            String remainingSource = s.substring(sIndex);
            String remainingTarget = t.substring(tIndex);
            if (fit.fits(remainingSource, remainingTarget)) {
                pages.add(new Page(remainingSource, remainingTarget));
                break;
            }
            // 优先保持原文和译文的句子成对；无法配对时即使句数不同，也继续用字符比例搜索。
            int[] sentenceCut = pairedSentences(remainingSource, remainingTarget, fit);
            int sn = sentenceCut[0];
            int tn = sentenceCut[1];
            if (sn == 0 && tn == 0) {
                // 没有成对句子边界时，用两条文本各自的字符数做“比例同步”二分。
                int[] sourceChars = characters(remainingSource);
                int[] targetChars = characters(remainingTarget);
                int sourceUnits = sourceChars.length - 1;
                int targetUnits = targetChars.length - 1;
                // Both sides share a scale of maxUnits steps, so a step cuts the same fraction of
                // each: with 40 source and 10 target clusters, step 20 maps to 20 and 5 clusters.
                int maxUnits = Math.max(sourceUnits, targetUnits);
                int lastGood = 0;
                int low = 1;
                int high = maxUnits;
                while (low <= high) {
                    int units = (low + high) >>> 1;
                    int sourceCount = portion(sourceUnits, units, maxUnits);
                    int targetCount = portion(targetUnits, units, maxUnits);
                    int candidateSource = sourceChars[sourceCount];
                    int candidateTarget = targetChars[targetCount];
                    if (fit.fits(remainingSource.substring(0, candidateSource),
                            remainingTarget.substring(0, candidateTarget))) {
                        lastGood = units;
                        low = units + 1;
                    } else {
                        high = units - 1;
                    }
                }
                // When nothing fitted, lastGood is 0 and step 1 is used, which still yields at
                // least one cluster from each non-empty side.
                int finalSourceUnits = portion(sourceUnits, Math.max(1, lastGood), maxUnits);
                int finalTargetUnits = portion(targetUnits, Math.max(1, lastGood), maxUnits);
                // Word-break locale: the source is taken as Chinese when the target language is ru
                // and as Russian otherwise, and the target as the other of the two.
                String sourceLanguage = "ru".equals(targetLang) ? "zh" : "ru";
                String targetLanguage = "zh".equals(sourceLanguage) ? "ru" : "zh";
                sn = naturalCut(remainingSource, sourceChars[finalSourceUnits], sourceLanguage);
                tn = naturalCut(remainingTarget, targetChars[finalTargetUnits], targetLanguage);
                // The snapped cut is tested again. If it fails, the page takes one cluster from
                // each non-empty side without a further fit check.
                if (!fit.fits(remainingSource.substring(0, sn), remainingTarget.substring(0, tn))) {
                    sn = sourceChars[sourceUnits == 0 ? 0 : 1];
                    tn = targetChars[targetUnits == 0 ? 0 : 1];
                }
            }
            if (sn == 0 && tn == 0) {
                // 没有任何进展时直接失败，避免同一页被无限拆分。
                throw new IllegalStateException("pagination_made_no_progress");
            }
            pages.add(new Page(s.substring(sIndex, sIndex + sn), t.substring(tIndex, tIndex + tn)));
            sIndex += sn;
            tIndex += tn;
        }
        return pages;
    }

    /**
     * Maps step pos of max to a count in 0..length: 0 for an empty side, length once pos reaches
     * max, else floor(length*pos/max) kept within 1..length-1. Example: length 7, max 100, pos 1
     * gives 0 raised to 1, and pos 99 gives 6.
     */
    private static int portion(int length, int pos, int max) {
        if (length == 0) return 0;
        if (pos >= max) return length;
        int value = Math.max(1, (int) (((long) length * pos) / Math.max(1, max)));
        return length > 1 ? Math.min(length - 1, value) : 1;
    }

    /**
     * Ends of the longest leading run of sentence pairs, the i-th source sentence with the i-th
     * target one, that fits together. It is {0,0} if either text is empty, the counts differ,
     * there are fewer than two ends, or the first pair already fails.
     */
    private static int[] pairedSentences(String s, String t, Fit fit) {
        if (s.isEmpty() || t.isEmpty()) return new int[] {0, 0};
        List<Integer> sEnds = sentences(s);
        List<Integer> tEnds = sentences(t);
        if (sEnds.size() != tEnds.size() || sEnds.size() < 2) return new int[] {0, 0};
        int bestS = 0;
        int bestT = 0;
        for (int i = 0; i < sEnds.size(); i++) {
            int sn = sEnds.get(i);
            int tn = tEnds.get(i);
            if (!fit.fits(s.substring(0, sn), t.substring(0, tn))) break;
            bestS = sn;
            bestT = tn;
        }
        return new int[] {bestS, bestT};
    }

    /**
     * Ascending sentence end offsets, each placed after the terminator and any whitespace or
     * closing marks that follow it. The list always ends with s.length().
     */
    private static List<Integer> sentences(String s) {
        ArrayList<Integer> out = new ArrayList<>();
        int i = 0;
        while (i < s.length()) {
            int cp = s.codePointAt(i);
            int next = i + Character.charCount(cp);
            boolean boundary = "。！？!?\n".indexOf(cp) >= 0;
            if (cp == '.') {
                boolean inDecimal = i > 0 && Character.isDigit(s.charAt(i - 1));
                // A period after a digit, or one not followed by whitespace or the end of text,
                // does not end a sentence, so 3.5 stays whole.
                boundary = !inDecimal && (next == s.length() || Character.isWhitespace(s.charAt(next)));
            }
            if (boundary) {
                while (next < s.length() && (Character.isWhitespace(s.charAt(next))
                        || "。！？!?\"”’»".indexOf(s.charAt(next)) >= 0)) next++;
                if (out.isEmpty() || out.get(out.size() - 1) != next) out.add(next);
                i = next;
            } else i = next;
        }
        if (out.isEmpty() || out.get(out.size() - 1) != s.length()) out.add(s.length());
        return out;
    }

    /**
     * Moves a cut at limit back to a break at or after 52% of limit, preferring the last sentence
     * end, then the last clause mark, then the last whitespace, whatever their order. For limit
     * 100 the window starts at 52, so a sentence end at 60 beats a comma at 90.
     */
    private static int naturalCut(String text, int limit, String language) {
        // A limit at or past the end keeps the whole text, and a non-positive limit is returned as
        // is.
        if (limit <= 0 || limit >= text.length()) return Math.min(limit, text.length());
        int minimum = Math.max(1, (int) (limit * 0.52));
        int sentence = 0;
        int clause = 0;
        int whitespace = 0;
        int i = 0;
        while (i < limit) {
            int cp = text.codePointAt(i);
            int next = i + Character.charCount(cp);
            if (next > limit) break;
            if (next >= minimum) {
                boolean sentenceBoundary = "。！？!?\n".indexOf(cp) >= 0;
                if (cp == '.') {
                    boolean inDecimal = i > 0 && Character.isDigit(text.charAt(i - 1));
                    sentenceBoundary = !inDecimal && (next == text.length()
                            || Character.isWhitespace(text.charAt(next)));
                }
                if (sentenceBoundary) sentence = next;
                else if ("；;，,、：:".indexOf(cp) >= 0) clause = next;
                else if (Character.isWhitespace(cp)) whitespace = next;
            }
            i = next;
        }
        int cut = sentence > 0 ? sentence : clause > 0 ? clause
                : whitespace > 0 ? whitespace : limit;
        if (sentence == 0 && clause == 0 && whitespace == 0) {
            // 中文没有空格和句末标点时，退而按词边界优先，最后才接受字符硬切。
            int wordCut = 0;
            for (i = 0; i < limit; i++) {
                if (Character.isWhitespace(text.charAt(i))) wordCut = i + 1;
            }
            if (wordCut > 0) cut = wordCut;
        }
        // Last resort: the word boundary at or before limit. A boundary of 0 is rejected, so the
        // cut is never empty.
        if (sentence == 0 && clause == 0 && whitespace == 0 && cut == limit) {
            BreakIterator words = BreakIterator.getWordInstance(new Locale(language));
            words.setText(text);
            int boundary = words.preceding(Math.min(text.length(), limit + 1));
            if (boundary > 0 && boundary <= limit) cut = boundary;
        }
        while (cut < limit && Character.isWhitespace(text.charAt(cut))) cut++;
        // Whitespace just after the cut, up to limit, has already been pulled into this slice, so
        // the next page does not start with it.
        return cut;
    }

    /**
     * Cluster offsets: entry k is the offset after k clusters, running from 0 up to text.length().
     * The cluster count is length - 1, and an empty text gives {0}.
     */
    private static int[] characters(String text) {
        ArrayList<Integer> offsets = new ArrayList<>();
        offsets.add(0);
        BreakIterator iterator = BreakIterator.getCharacterInstance(Locale.ROOT);
        iterator.setText(text);
        iterator.first();
        while (true) {
            int next = iterator.next();
            if (next == BreakIterator.DONE) break;
            if (next < text.length()) {
                int current = text.codePointAt(next);
                int previous = text.codePointBefore(next);
                int type = Character.getType(current);
                boolean zwjContinuation = previous == 0x200d || current == 0x200d
                        || current == 0xfe0f || current == 0xfe0e
                        || type == Character.NON_SPACING_MARK || type == Character.COMBINING_SPACING_MARK
                        || (current >= 0x1f3fb && current <= 0x1f3ff);
                // 合并 ZWJ、变体选择符、组合标记和肤色修饰符，保持字符簇连续。
                if (zwjContinuation) continue;
            }
            offsets.add(next);
        }
        int[] result = new int[offsets.size()];
        for (int i = 0; i < result.length; i++) result[i] = offsets.get(i);
        return result;
    }
}
