/*
 * Merges LecSync transcript and translation events into numbered rows that the socket emits,
 * roughly one row per segment. Partial transcripts are split into Han and Cyrillic runs and laid
 * over the still-open rows in order. A final transcript settles a row under its provider segment
 * id and moves any extra text the partial held onto another row. Translation events attach to rows
 * by matching normalized source text. Rows keep creation order and are never removed, settled
 * indexes them by segment id, and finish flags every row with text but no final translation.
 */
package com.shop.fasttranslate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Merges LecSync's provisional partials and settled final events into client-generated rows:
 * partials update a row in place, while finals commit its transcript and its translation once.
 * Languages other than zh and ru are dropped.
 */
final class LecSyncStreamSegments {

    /**
     * ids are row ids starting at 1, and complete is true only for settled text.
     */
    interface Listener {
        void source(long id, String language, String text, long beginMs, long endMs, boolean complete);
        void translation(long id, String source, String target, String text, boolean complete);
        void incomplete(long id);
    }

    static final String MODEL = "lecsync-realtime-v1";

    private final Listener listener;
    /**
     * In creation order; add() caps it at 1024 rows.
     */
    private final List<Row> rows = new ArrayList<>();
    /**
     * Provider segmentId to row, so a repeated transcript.final with the same id is ignored.
     */
    private final Map<String, Row> settled = new LinkedHashMap<>();
    private long nextId;

    LecSyncStreamSegments(Listener listener) { this.listener = listener; }

    private static boolean supported(String language) { return "zh".equals(language) || "ru".equals(language); }

    /**
     * Drops punctuation, separators and whitespace, lowercases and folds ё to е, e.g. "Привёт,
     * мир!" becomes "приветмир".
     */
    private static String normalized(String value) {
        return value.replaceAll("[\\p{P}\\p{Z}\\s]+", "")
                .toLowerCase(Locale.ROOT).replace('ё', 'е');
    }

    /**
     * Counts Han and Cyrillic code points; a tie goes to zh and text with neither gives "", e.g.
     * "你好 мир" is 2 against 3, so it returns ru.
     */
    private static String dominantLanguage(String text) {
        int zh = 0;
        int ru = 0;
        for (int index = 0; index < text.length();) {
            int codePoint = text.codePointAt(index);
            index += Character.charCount(codePoint);
            if (Character.UnicodeScript.of(codePoint) == Character.UnicodeScript.HAN) zh++;
            else if (Character.UnicodeScript.of(codePoint) == Character.UnicodeScript.CYRILLIC) ru++;
        }
        return zh == 0 && ru == 0 ? "" : (zh >= ru ? "zh" : "ru");
    }

    /**
     * Returns the part of full that goes past accepted once both are normalized, e.g. full "你好，世界"
     * and accepted "你好" give "世界"; it returns "" if accepted is empty or is not a prefix.
     */
    private static String suffixAfter(String full, String accepted) {
        String needle = normalized(accepted);
        if (needle.isEmpty() || !normalized(full).startsWith(needle)) return "";
        for (int index = 0; index < full.length();) {
            index += Character.charCount(full.codePointAt(index));
            // Grows the prefix one code point at a time until its normalized form equals the
            // needle, so punctuation inside the prefix is tolerated.
            if (normalized(full.substring(0, index)).equals(needle)) {
                String suffix = full.substring(index).replaceFirst("^[\\p{P}\\p{Z}\\s]+", "").trim();
                return normalized(suffix).isEmpty() ? "" : suffix;
            }
        }
        return "";
    }

    private static final class Run {
        final String language;
        final StringBuilder text = new StringBuilder();
        Run(String language) { this.language = language; }
    }

    /**
     * Splits text into runs by script, e.g. "ok 你好 мир" gives zh "ok 你好 " and ru "мир"; text with
     * no Han or Cyrillic gives an empty list.
     */
    private static List<Run> runs(String text) {
        List<Run> output = new ArrayList<>();
        Run current = null;
        StringBuilder unscripted = new StringBuilder();
        for (int index = 0; index < text.length();) {
            int codePoint = text.codePointAt(index);
            index += Character.charCount(codePoint);
            Character.UnicodeScript script = Character.UnicodeScript.of(codePoint);
            String language = script == Character.UnicodeScript.HAN ? "zh"
                    : script == Character.UnicodeScript.CYRILLIC ? "ru" : "";
            if (!language.isEmpty() && (current == null || !current.language.equals(language))) {
                current = new Run(language);
                output.add(current);
                if (unscripted.length() > 0) {
                    current.text.append(unscripted);
                    unscripted.setLength(0);
                }
            }
            // Characters outside both scripts join the current run; if they come before the first
            // scripted character, they are held and put at the front of the first run.
            if (current == null) unscripted.appendCodePoint(codePoint);
            else current.text.appendCodePoint(codePoint);
        }
        return output;
    }

    private static final class Row {
        final long id;
        String language;
        String source = "";
        String target = "";
        String providerId = "";
        boolean sourceFinal;
        boolean targetFinal;
        /**
         * begin and end stay -1 until a final transcript supplies startMs and endMs.
         */
        long begin = -1;
        long end = -1;

        Row(long id, String language) {
            this.id = id;
            this.language = language;
        }
    }

    private Row add(String language) throws JSONException {
        // Creating the 1025th row throws, which the socket turns into a failure.
        if (rows.size() >= 1024) throw new JSONException("LecSync segment bound");
        Row row = new Row(++nextId, language);
        rows.add(row);
        return row;
    }

    /**
     * Picks the best open row of the same language: an exact normalized match scores its length
     * plus 100,000, and a prefix either way scores the shorter length, e.g. for needle "你好世界" a
     * row "你好" scores 2 and a row "你好世界" scores 100,004.
     */
    private Row matching(String text, String language, boolean includeSourceFinal) {
        String needle = normalized(text);
        if (needle.isEmpty()) return null;
        Row best = null;
        int bestScore = -1;
        for (Row row : rows) {
            if (row.targetFinal || (!includeSourceFinal && row.sourceFinal)
                    || !row.language.equals(language)) continue;
            String candidate = normalized(row.source);
            int score = candidate.equals(needle) ? candidate.length() + 100_000
                    : candidate.startsWith(needle) || needle.startsWith(candidate)
                    ? Math.min(candidate.length(), needle.length()) : -1;
            // Strict comparison keeps the earlier row on a tie, and a score of 0 is rejected, so
            // rows with empty source never match.
            if (score > bestScore && score > 0) { best = row; bestScore = score; }
        }
        return best;
    }

    void accept(JSONObject event) throws JSONException {
        String type = event.optString("type");
        String text = event.optString("text", "").trim();
        // text is trimmed, and anything over 16,000 characters fails the socket.
        if (text.length() > 16_000) throw new JSONException("LecSync text bound");
        if ("transcript.partial".equals(type)) {
            List<Row> partials = new ArrayList<>();
            // The open rows, in order, are lined up against the runs of this partial by position.
            for (Row row : rows) if (!row.sourceFinal) partials.add(row);
            int ordinal = 0;
            for (Run run : runs(text)) {
                String value = run.text.toString().trim();
                if (value.isEmpty()) continue;
                Row row = ordinal < partials.size() ? partials.get(ordinal) : null;
                // Falls back to matching when there is no row at this position or its language
                // differs from the run.
                if (row == null || !row.language.equals(run.language)) row = matching(value, run.language, false);
                if (row == null) row = add(run.language);
                // Only changed text is emitted, so repeated partials stay silent.
                if (!row.source.equals(value)) {
                    row.source = value;
                    listener.source(row.id, row.language, row.source, row.begin, row.end, false);
                }
                ordinal++;
            }
        } else if ("transcript.final".equals(type)) {
            String providerId = event.getString("segmentId");
            // The event's language is used first; the script count is only the fallback.
            String language = event.optString("language", dominantLanguage(text));
            if (!supported(language) || text.isEmpty() || settled.containsKey(providerId)) return;
            Row row = matching(text, language, false);
            if (row == null) row = add(language);
            // Taken before source is overwritten, e.g. partial "你好世界再见" and final "你好世界" leave
            // "再见" as the overflow.
            String appended = suffixAfter(row.source, text);
            row.providerId = providerId;
            row.source = text;
            // Set before the overflow is matched, so the overflow can never land back on this row.
            row.sourceFinal = true;
            row.begin = event.optLong("startMs", -1);
            row.end = event.optLong("endMs", -1);
            settled.put(providerId, row);
            if (!appended.isEmpty()) {
                Row tail = matching(appended, language, false);
                if (tail == null) tail = add(language);
                tail.source = appended;
                // The overflow is emitted as a partial, before this row's final.
                listener.source(tail.id, language, appended, -1, -1, false);
            }
            listener.source(row.id, language, row.source, row.begin, row.end, true);
        } else if ("translation.partial".equals(type)) {
            String source = event.optString("sourceText", "").trim();
            // The language comes from the scripts in sourceText, not from any event field.
            String language = dominantLanguage(source);
            if (source.isEmpty() || text.isEmpty() || !supported(language)) return;
            // Includes rows with a final transcript, so a translation can still attach after the
            // transcript settles.
            Row row = matching(source, language, true);
            if (row == null) {
                row = add(language);
                row.source = source;
                listener.source(row.id, language, source, -1, -1, false);
            }
            if (!row.target.equals(text)) {
                row.target = text;
                // The target is always the other of zh and ru.
                listener.translation(row.id, language, "zh".equals(language) ? "ru" : "zh", text, false);
            }
        } else if ("translation.final".equals(type)) {
            String providerId = event.getString("segmentId");
            String source = event.optString("sourceLanguage");
            String target = event.optString("targetLanguage");
            if (!supported(source) || !supported(target) || source.equals(target) || text.isEmpty()) return;
            Row row = settled.get(providerId);
            // With no settled row, the translation's sourceText is used to settle one, which is
            // then emitted as complete.
            if (row == null) {
                String sourceText = event.optString("sourceText", "").trim();
                if (sourceText.isEmpty()) return;
                row = matching(sourceText, source, true);
                if (row == null) row = add(source);
                row.providerId = providerId;
                row.source = sourceText;
                row.sourceFinal = true;
                settled.put(providerId, row);
                listener.source(row.id, source, sourceText, row.begin, row.end, true);
            }
            // A row already translated or in the other language keeps what it has.
            if (row.targetFinal || !row.language.equals(source)) return;
            // The part of the partial translation that goes past the final translation, if any.
            String tail = suffixAfter(row.target, text);
            if (!tail.isEmpty()) {
                // Hand the translated overflow to the next open row of the same language, if it has none yet.
                for (Row next : rows) {
                    // Only the first later open row of the same language with source text is
                    // considered; it takes the overflow only if it has no translation yet.
                    if (next.id > row.id && next.language.equals(source) && !next.targetFinal && !next.source.isEmpty()) {
                        if (next.target.isEmpty()) {
                            next.target = tail;
                            listener.translation(next.id, source, target, tail, false);
                        }
                        break;
                    }
                }
            }
            row.target = text;
            row.targetFinal = true;
            listener.translation(row.id, source, target, text, true);
        }
    }

    void finish() {
        for (Row row : rows) {
            // Also covers rows whose transcript is final but whose translation never arrived.
            if (!row.source.isEmpty() && !row.targetFinal) listener.incomplete(row.id);
        }
    }
}
