/*
 * Tracks a displayed string and the short entrance animations for its most recently changed part.
 * update diffs the old and new text by grapheme units, then drops or shifts the existing cells
 * around the edit. It passes the inserted region to addChunks and addChunk, which split it into
 * chunks of cells, each with its own start time and deadline. Callers then poll activeCount,
 * nextDeadline or visitActive with a clock value, and each of these first calls prune to drop
 * finished cells. revision rises on every visible change, including pruning, so a renderer can
 * compare it to decide when to redraw.
 */
package com.shop.fasttranslate;

import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Staggered entrance model for changing text.
 *
 * <p>Only the latest changed region animates, and at most {@link #MAX_ACTIVE_CHUNKS} chunks stay in
 * flight. zh splits a change into chunks of up to six graphemes or at clause punctuation, while ru
 * waits for word boundaries so a word is never split. Once a cell starts it runs to its deadline.
 */
public final class StaggerTextModel {
    /**
     * Receives one active cell: its id, its char offsets start to end in text(), and eased
     * progress from 0 to 1.
     */
    public interface CellVisitor {
        void visit(long id, int start, int end, float progress);
    }

    /**
     * Upper bound on a staggered cell's deadline, measured from the update that created it.
     */
    public static final long MAX_ANIMATION_MS = 400L;
    public static final int MAX_ACTIVE_CHUNKS = 4;
    /**
     * With at most MAX_CELLS_PER_CHUNK staggered cells, the last starts 90 ms in and ends at 370
     * ms, so the MAX_ANIMATION_MS cap is not reached.
     */
    private static final float DURATION_MS = 280f;
    /**
     * Offset between consecutive cells of a chunk, rounded per unit: unit 1 starts 13 ms after
     * unit 0, and unit 3 at round(38.4) = 38 ms.
     */
    private static final float DELAY_MS = 12.8f;
    public static final int MAX_ACTIVE_CELLS = 32;
    /**
     * Chunks with more grapheme units than this get one cell spanning the whole chunk instead of
     * one cell per unit.
     */
    private static final int MAX_CELLS_PER_CHUNK = 8;

    /**
     * Active chunks in creation order, oldest first, so trimming removes from index 0; empty
     * chunks are removed as soon as they lose their last cell.
     */
    private final ArrayList<Chunk> chunks = new ArrayList<>();
    private final String language;
    /**
     * Cell offsets always refer to this string.
     */
    private String text = "";
    private long revision;
    /**
     * Cell ids only increase within one model.
     */
    private long nextId = 1L;

    /**
     * Any code other than "ru" selects the "zh" chunking rules; language also picks the
     * BreakIterator locale.
     */
    public StaggerTextModel(String ttsCode) { language = "ru".equals(ttsCode) ? "ru" : "zh"; }
    public StaggerTextModel() { this("zh"); }

    public String text() { return text; }
    public long revision() { return revision; }

    /** Apply the newest target. The previous committed layer is not replayed. */
    public void update(String rawTarget, boolean allowAnimation, long nowMs) {
        // Pruning first drops expired cells before the diff, so they are never shifted below.
        String target = rawTarget == null ? "" : rawTarget;
        prune(nowMs);
        // Without animation the text jumps straight to target and all cells are cancelled;
        // revision moves only if the text differs or cells were active.
        if (!allowAnimation) {
            boolean changed = !target.equals(text) || !chunks.isEmpty();
            text = target;
            chunks.clear();
            if (changed) ++revision;
            return;
        }
        // An unchanged target leaves running cells untouched.
        if (target.equals(text)) return;

        // The diff works on grapheme units rather than chars, so a changed combining mark or emoji
        // part marks its whole unit as changed.
        int[] oldB = boundaries(text), nb = boundaries(target);
        int prefix = 0;
        while (prefix < oldB.length - 1 && prefix < nb.length - 1
                && sameUnit(text, oldB, prefix, target, nb, prefix)) ++prefix;
        // Trailing equal units are bounded so they never overlap the prefix. For example, "abc" to
        // "abXc" gives prefix 2 and suffix 1, so start = 2, oldEnd = 2, newEnd = 3 and delta = 1:
        // only "X" at [2,3) is new.
        int suffix = 0;
        while (suffix < oldB.length - 1 - prefix && suffix < nb.length - 1 - prefix
                && sameUnit(text, oldB, oldB.length - 2 - suffix, target, nb, nb.length - 2 - suffix)) ++suffix;
        int start = nb[prefix];
        int oldEnd = oldB[oldB.length - 1 - suffix];
        int newEnd = nb[nb.length - 1 - suffix];
        // Shift applied to offsets at or after the old end of the changed region; it is negative
        // when text was removed.
        int delta = newEnd - oldEnd;

        // Preserve only still-active old cells outside the changed interval and
        // shift their source ranges. Cancelled local cells vanish immediately.
        for (int ci = chunks.size() - 1; ci >= 0; --ci) {
            Chunk chunk = chunks.get(ci);
            for (int i = chunk.cells.size() - 1; i >= 0; --i) {
                Cell cell = chunk.cells.get(i);
                // Cells wholly before the edit keep their offsets.
                if (cell.end <= start) continue;
                // Cells wholly after the old changed region move by delta; any cell overlapping it
                // is removed, even one that had just started.
                if (cell.start >= oldEnd) {
                    cell.start += delta;
                    cell.end += delta;
                } else {
                    chunk.cells.remove(i);
                }
            }
            if (chunk.cells.isEmpty()) chunks.remove(ci);
        }
        text = target;
        // A pure deletion adds no chunks. Afterwards, the oldest chunks are dropped until at most
        // MAX_ACTIVE_CHUNKS remain, and revision is bumped even if nothing was added.
        if (newEnd > start) addChunks(start, newEnd, nowMs);
        while (chunks.size() > MAX_ACTIVE_CHUNKS) chunks.remove(0);
        ++revision;
    }

    /**
     * Ends every animation at once and leaves the text as it is; revision changes only if some
     * cell was active.
     */
    public void settle() {
        if (!chunks.isEmpty()) {
            chunks.clear();
            ++revision;
        }
    }

    public int activeCount(long nowMs) {
        prune(nowMs);
        int count = 0;
        for (int i = 0; i < chunks.size(); ++i) count += chunks.get(i).cells.size();
        return count;
    }

    public int activeChunkCount(long nowMs) {
        prune(nowMs);
        return chunks.size();
    }

    /**
     * Returns the earliest deadline among active cells, or -1 if none, so a caller can schedule
     * its next redraw.
     */
    public long nextDeadline(long nowMs) {
        prune(nowMs);
        long earliest = Long.MAX_VALUE;
        for (int ci = 0; ci < chunks.size(); ++ci) {
            for (int i = 0; i < chunks.get(ci).cells.size(); ++i) {
                earliest = Math.min(earliest, chunks.get(ci).cells.get(i).endsAt);
            }
        }
        return earliest == Long.MAX_VALUE ? -1L : earliest;
    }

    /** Completion time of the still-active cell, or -1 if it already committed/cancelled. */
    public long deadlineForCell(long cellId) {
        // A linear search that, unlike the clock-based queries, does not prune, so a cell past its
        // deadline that no query has pruned yet still reports it.
        for (int ci = 0; ci < chunks.size(); ++ci) {
            for (int i = 0; i < chunks.get(ci).cells.size(); ++i) {
                Cell cell = chunks.get(ci).cells.get(i);
                if (cell.id == cellId) return cell.endsAt;
            }
        }
        return -1L;
    }

    /** Exact start time of the still-active cell, or -1 if it is no longer active. */
    public long startedAtForCell(long cellId) {
        for (int ci = 0; ci < chunks.size(); ++ci) {
            for (int i = 0; i < chunks.get(ci).cells.size(); ++i) {
                Cell cell = chunks.get(ci).cells.get(i);
                if (cell.id == cellId) return cell.startedAt;
            }
        }
        return -1L;
    }

    /** Visits the active cells with eased progress after dropping completed cells. */
    public boolean visitActive(long nowMs, CellVisitor visitor) {
        // Because of pruning, every visited cell has endsAt > nowMs.
        prune(nowMs);
        boolean any = false;
        for (int ci = 0; ci < chunks.size(); ++ci) {
            ArrayList<Cell> cells = chunks.get(ci).cells;
            for (int i = 0; i < cells.size(); ++i) {
                Cell cell = cells.get(i);
                // Every cell addChunk creates lasts 280 ms, so this is never zero.
                long duration = cell.endsAt - cell.startedAt;
                // Before its staggered start a cell reports 0, so it is drawn in its initial
                // state.
                float raw = Math.max(0f, Math.min(1f, (nowMs - cell.startedAt) / (float) duration));
                float rawRemaining = 1f - raw;
                // Cubic ease-out: raw 0.5 gives 1 - 0.5³ = 0.875, so a cell moves fast at first
                // and slows near the end.
                float eased = 1f - rawRemaining * rawRemaining * rawRemaining;
                visitor.visit(cell.id, cell.start, cell.end, eased);
                any = true;
            }
        }
        return any;
    }

    /**
     * Removes each cell whose deadline is at or before nowMs and each chunk left empty; walking
     * backwards keeps indices valid while removing.
     */
    private void prune(long nowMs) {
        boolean changed = false;
        for (int ci = chunks.size() - 1; ci >= 0; --ci) {
            Chunk chunk = chunks.get(ci);
            for (int i = chunk.cells.size() - 1; i >= 0; --i) {
                if (chunk.cells.get(i).endsAt <= nowMs) {
                    chunk.cells.remove(i);
                    changed = true;
                }
            }
            if (chunk.cells.isEmpty()) chunks.remove(ci);
        }
        // Only removing a cell counts as a change.
        if (changed) ++revision;
    }

    /**
     * Splits text[start, end) of the new text into chunks and creates cells only for the last
     * MAX_ACTIVE_CHUNKS of them, so a long insertion animates only its tail.
     */
    private void addChunks(int start, int end, long now) {
        String segment = text.substring(start, end);
        int[] bounds = boundaries(segment);
        // Ring buffers: chunk number n goes to slot n % MAX_ACTIVE_CHUNKS, so older chunks are
        // overwritten and only the newest four remain.
        int[] chunkStarts = new int[MAX_ACTIVE_CHUNKS];
        int[] chunkEnds = new int[MAX_ACTIVE_CHUNKS];
        int emitted = 0;
        int currentStart = 0;
        int currentUnits = 0;
        for (int b = 0; b < bounds.length - 1; ++b) {
            int cellStart = start + bounds[b];
            int cellEnd = start + bounds[b + 1];
            int cp = text.codePointAt(cellStart);
            if (Character.isWhitespace(cp)) {
                // Whitespace ends the current chunk and is not animated itself.
                if (currentUnits > 0) {
                    int slot = emitted % MAX_ACTIVE_CHUNKS;
                    chunkStarts[slot] = start + bounds[currentStart];
                    chunkEnds[slot] = cellStart;
                    ++emitted;
                }
                currentUnits = 0;
                currentStart = b + 1;
                continue;
            }
            ++currentUnits;
            boolean emit;
            if ("zh".equals(language)) {
                // A zh chunk closes after six non-space units, or on a unit starting with one of
                // these marks, which stays in the chunk it ends.
                emit = currentUnits >= 6 || "，、；：？！。,.!?;:".indexOf(cp) >= 0;
            } else {
                // Emit a chunk only at the end of a complete word.
                emit = b == bounds.length - 2 || Character.isWhitespace(text.codePointAt(start + bounds[b + 1]));
            }
            if (emit) {
                int slot = emitted % MAX_ACTIVE_CHUNKS;
                chunkStarts[slot] = start + bounds[currentStart];
                chunkEnds[slot] = cellEnd;
                currentStart = b + 1;
                ++emitted;
                currentUnits = 0;
            }
        }
        // Flushes a last zh chunk that ended without a break; in ru the last unit always emits, so
        // nothing remains here.
        if (currentUnits > 0) {
            int slot = emitted % MAX_ACTIVE_CHUNKS;
            chunkStarts[slot] = start + bounds[currentStart];
            chunkEnds[slot] = end;
            ++emitted;
        }
        // Replays the retained chunks from oldest to newest. With six emitted, i runs from 2 to 5
        // and reads slots 2, 3, 0 and 1, which hold chunks 2, 3, 4 and 5.
        int retained = Math.min(MAX_ACTIVE_CHUNKS, emitted);
        for (int i = emitted - retained; i < emitted; ++i) {
            int slot = i % MAX_ACTIVE_CHUNKS;
            addChunk(chunkStarts[slot], chunkEnds[slot], now);
        }
    }


    private void addChunk(int start, int end, long now) {
        if (start >= end) return;
        String segment = text.substring(start, end);
        int[] bounds = boundaries(segment);
        // Units are recounted from the chunk's own substring.
        int units = bounds.length - 1;
        long finalDeadline = now + MAX_ANIMATION_MS;
        Chunk chunk = new Chunk();
        if (units > MAX_CELLS_PER_CHUNK) {
            // Too many units to stagger: release the whole chunk as one cell.
            chunk.cells.add(new Cell(nextId++, start, end, now, now + (long) DURATION_MS));
        } else {
            for (int u = 0; u < units; ++u) {
                // The min with finalDeadline keeps every end within MAX_ANIMATION_MS of now.
                long startedAt = now + Math.round(u * DELAY_MS);
                chunk.cells.add(new Cell(nextId++, start + bounds[u], start + bounds[u + 1],
                        startedAt, Math.min(finalDeadline, startedAt + (long) DURATION_MS)));
            }
        }
        if (!chunk.cells.isEmpty()) chunks.add(chunk);
    }

    private static boolean sameUnit(String a, int[] ab, int ai, String b, int[] bb, int bi) {
        int alen = ab[ai + 1] - ab[ai];
        return alen == bb[bi + 1] - bb[bi]
                && a.regionMatches(ab[ai], b, bb[bi], alen);
    }

    /**
     * Returns grapheme offsets beginning with 0 and, for non-empty text, ending with
     * value.length(), so n units give n + 1 entries and "" gives just {0}. Breaks that
     * safeBoundary rejects are skipped, which merges the units on both sides.
     */
    private int[] boundaries(String value) {
        BreakIterator it = BreakIterator.getCharacterInstance(new Locale(language));
        it.setText(value);
        ArrayList<Integer> out = new ArrayList<>();
        out.add(0);
        it.first();
        for (int next = it.next(); next != BreakIterator.DONE; next = it.next()) {
            if (safeBoundary(value, next)) out.add(next);
        }
        int[] result = new int[out.size()];
        for (int i = 0; i < result.length; ++i) result[i] = out.get(i);
        return result;
    }

    private static boolean safeBoundary(String value, int index) {
        if (index <= 0 || index >= value.length()) return true;
        int before = value.codePointBefore(index);
        int after = value.codePointAt(index);
        int afterType = Character.getType(after);
        char high = value.charAt(index - 1);
        char low = value.charAt(index);
        // A surrogate pair is never split.
        if (Character.isHighSurrogate(high) && Character.isLowSurrogate(low)) return false;
        // Keep emoji ZWJ/VS/skin-tone, combining marks and CRLF composite graphemes atomic.
        if (before == 0x200D || after == 0x200D || after == 0xFE0E || after == 0xFE0F
                || afterType == Character.NON_SPACING_MARK || afterType == Character.COMBINING_SPACING_MARK
                || afterType == Character.ENCLOSING_MARK || (after >= 0x1F3FB && after <= 0x1F3FF)
                || (before == '\r' && after == '\n')) return false;
        // With two flags in a row, an index after the second indicator has a run of 2 and is
        // allowed, while one after the first or third has an odd run and is rejected.
        if (isRegional(before) && isRegional(after)) {
            // Split regional indicators only between complete flag pairs.
            int run = 0;
            // Counts the regional indicators directly before index, stepping back one code point
            // at a time.
            for (int pos = index; pos > 0; pos -= Character.charCount(value.codePointBefore(pos))) {
                if (!isRegional(value.codePointBefore(pos))) break;
                ++run;
            }
            return (run & 1) == 0;
        }
        return true;
    }

    private static boolean isRegional(int cp) { return cp >= 0x1F1E6 && cp <= 0x1F1FF; }

    /**
     * Holds the cells from one addChunk call; it is removed once it has none left.
     */
    private static final class Chunk {
        final ArrayList<Cell> cells = new ArrayList<>();
    }

    /**
     * One animated unit or merged span; start and end shift with edits before it, while its timing
     * is fixed at creation.
     */
    private static final class Cell {
        final long id;
        int start;
        int end;
        final long startedAt;
        final long endsAt;

        Cell(long id, int start, int end, long startedAt, long endsAt) {
            this.id = id;
            this.start = start;
            this.end = end;
            this.startedAt = startedAt;
            this.endsAt = endsAt;
        }
    }

}
