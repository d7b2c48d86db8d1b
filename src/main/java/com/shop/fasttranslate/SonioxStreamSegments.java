/*
 * Assembles the provider's token stream into numbered turns, each holding source-language text and
 * its translation, and reports them through Listener as changing previews and then completed
 * results. accept splits each token batch at final endpoint markers; acceptRange places original
 * tokens into turns by language and translation tokens into the turn with the matching source
 * language, and finish completes and clears all turns at each marker. Confirmed text only grows,
 * while draft text is rebuilt for each batch. Turns past the last position the new tokens reach
 * are removed and reported as retracted if they had been shown.
 */
package com.shop.fasttranslate;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SonioxStreamSegments {

    static final String MODEL = "stt-rt-v6";

    /**
     * Upper bound on open turns; exceeding it throws JSONException, which the socket reports as an
     * invalid message.
     */
    private static final int MAX_TURNS = 256;

    /**
     * Character cap per Text, counting confirmed text, draft text and the incoming value together.
     */
    private static final int MAX_TEXT = 3_800;

    interface Listener {
        void source(
                long id,
                String language,
                String text,
                long beginMs,
                long endMs,
                boolean complete);

        void translation(
                long id,
                String sourceLanguage,
                String targetLanguage,
                String text,
                boolean complete);

        /**
         * Reported for a completed turn that lacks a translation or whose shown source text was
         * never confirmed.
         */
        void incomplete(long id);

        default void retracted(long id) {
            incomplete(id);
        }
    }

    /**
     * The first add in a pass clears the draft, so the draft holds only the current batch's draft
     * tokens; acceptRange resets touched to start a new pass.
     */
    private static final class Text {

        final StringBuilder confirmed =
                new StringBuilder();

        final StringBuilder draft =
                new StringBuilder();

        /**
         * Last string reported, used to suppress unchanged previews and to decide whether removal
         * needs a retraction.
         */
        String lastShown = "";

        boolean touched;

        void add(String value, boolean confirmedText)
                throws JSONException {
            if (!touched) {
                draft.setLength(0);
                touched = true;
            }
            if (confirmed.length()
                    + draft.length()
                    + value.length()
                    > MAX_TEXT) {
                throw new JSONException(
                        "Soniox segment is too long");
            }
            (confirmedText ? confirmed : draft)
                    .append(value);
        }

        /**
         * With confirmed "你好" and draft "世界" a preview gives "你好世界", but the completed result
         * gives only "你好".
         */
        String current(boolean complete) {
            return (complete
                    ? confirmed
                    : confirmed.toString() + draft)
                    .toString().trim();
        }
    }

    /**
     * begin and end come from confirmed tokens, draftBegin and draftEnd from draft tokens; -1
     * means no timing yet.
     */
    private static final class Segment {
        final long id;
        final String language;
        final Text source = new Text();
        final Text target = new Text();
        long begin = -1;
        long end = -1;
        long draftBegin = -1;
        long draftEnd = -1;

        Segment(long id, String language) {
            this.id = id;
            this.language = language;
        }
    }

    private final Listener listener;

    private final List<Segment> segments =
            new ArrayList<>();

    /**
     * Turn ids start at 1 and keep increasing across finish, so an id is never reused.
     */
    private long sequence;

    /* Index of the last turn holding final source text. */
    private int confirmedSource = -1;

    /**
     * Index of the last turn holding final translation text, or -1 when there is none.
     */
    private int confirmedTarget = -1;

    SonioxStreamSegments(Listener listener) {
        this.listener = listener;
    }

    /**
     * Fixed session: 16 kHz mono 16-bit PCM, hints for zh and ru, language identification,
     * endpoint detection and two-way translation between those two languages.
     */
    static String config() {
        return "{"
                + "\"model\":\"" + MODEL + "\","
                + "\"audio_format\":\"pcm_s16le\","
                + "\"sample_rate\":16000,"
                + "\"num_channels\":1,"
                + "\"language_hints\":[\"zh\",\"ru\"],"
                + "\"enable_language_identification\":true,"
                + "\"enable_endpoint_detection\":true,"
                + "\"translation\":{"
                + "\"type\":\"two_way\","
                + "\"language_a\":\"zh\","
                + "\"language_b\":\"ru\""
                + "}"
                + "}";
    }

    void accept(JSONArray tokens)
            throws JSONException {
        if (tokens.length() > 4096) {
            throw new JSONException(
                    "Too many Soniox tokens");
        }

        /*
         * A final endpoint marker completes the current turns; the tokens
         * after it start new ones.
         */
        int batchStart = 0;
        // For tokens [a, b, final <end>, c] this applies 0..2, finishes those turns, then applies
        // 3..4; markers that are not final are skipped here and in acceptRange.
        for (int index = 0; index < tokens.length(); index++) {
            JSONObject token = tokens.getJSONObject(index);
            String value = token.getString("text");
            if (!isMarker(value)
                    || !token.optBoolean("is_final", false)) {
                continue;
            }
            acceptRange(
                    tokens, batchStart, index);
            finish();
            batchStart = index + 1;
        }
        acceptRange(
                tokens, batchStart, tokens.length());

        // Each remaining turn gets a preview; emit suppresses the ones whose text has not changed.
        for (Segment segment : segments) {
            emit(segment, false);
        }
    }

    private void acceptRange(
            JSONArray tokens,
            int start,
            int end)
            throws JSONException {
        // An empty slice returns before the drafts are cleared, so the previews stay as they were.
        if (start == end) return;

        /*
         * Draft source text is replaced on the first source token of a
         * message; confirmed text is kept.
         */
        int updateSource = confirmedSource;
        boolean retractedSourceDraft = false;
        for (int index = start;
                index < end;
                index++) {
            JSONObject token = tokens.getJSONObject(index);
            String language =
                    token.optString("language");
            String value = token.getString("text");
            if (isMarker(value)
                    || !"original".equals(
                            token.optString(
                                    "translation_status"))
                    || !isLanguage(language)) {
                continue;
            }
            // Drafts are cleared only when the slice has at least one source token, so a batch
            // carrying only translations keeps the source preview.
            if (!retractedSourceDraft) {
                for (Segment segment : segments) {
                    segment.source.draft.setLength(0);
                    segment.source.touched = false;
                    segment.draftBegin = -1;
                    segment.draftEnd = -1;
                }
                retractedSourceDraft = true;
            }
            boolean confirmed =
                    token.optBoolean("is_final", false);
            // Final tokens continue from the confirmed cursor, drafts from where this slice last
            // landed; with confirmedSource 0 in zh, a ru draft token moves to turn 1, creating it
            // if absent.
            int base = confirmed
                    ? confirmedSource : updateSource;
            int turn = sourceTurn(base, language);
            Segment segment = segments.get(turn);
            segment.source.add(value, confirmed);
            long beginMs = token.optLong("start_ms", -1);
            long endMs = token.optLong("end_ms", -1);
            if (confirmed) {
                confirmedSource = turn;
                updateSource = turn;
                if (segment.begin < 0) segment.begin = beginMs;
                segment.end = Math.max(segment.end, endMs);
            } else {
                updateSource = turn;
                if (segment.draftBegin < 0) {
                    segment.draftBegin = beginMs;
                }
                segment.draftEnd = Math.max(
                        segment.draftEnd, endMs);
            }
        }

        /*
         * Target tokens are matched to turns from the confirmed target
         * cursor onward.
         */
        if (retractedSourceDraft) {
            // Turns past the last one this slice's source reached are dropped, with a retraction
            // for any already shown.
            removeProvisionalTurnsAfter(updateSource);
        }
        // Resetting touched makes each turn's first translation token in this slice clear its
        // target draft.
        for (Segment segment : segments) {
            segment.target.touched = false;
        }
        int updateTarget = confirmedTarget;
        for (int index = start;
                index < end;
                index++) {
            JSONObject token = tokens.getJSONObject(index);
            String language =
                    token.optString("source_language");
            String value = token.getString("text");
            if (isMarker(value)
                    || !"translation".equals(
                            token.optString(
                                    "translation_status"))
                    || !isLanguage(language)
                    || !opposite(language).equals(
                            token.optString("language"))) {
                continue;
            }
            boolean confirmed =
                    token.optBoolean("is_final", false);
            int base = confirmed
                    ? confirmedTarget : updateTarget;
            // Unlike source tokens, translations never create turns: with no matching turn the
            // token is dropped.
            int turn = targetTurn(base, language);
            if (turn < 0) continue;
            if (confirmed) confirmedTarget = turn;
            updateTarget = turn;
            segments.get(turn).target.add(value, confirmed);
        }
    }

    /**
     * Stays on base when the language matches, otherwise moves to the next index: a following turn
     * in the same language is reused, while one in another language is removed with everything
     * after it and a new turn is appended. With base -1 and an empty list a turn is created at
     * index 0.
     */
    private int sourceTurn(int base, String language)
            throws JSONException {
        if (base >= 0) {
            Segment current = segments.get(base);
            if (current.language.equals(language)) return base;
        }

        int next = base + 1;
        if (next < segments.size()) {
            Segment pending = segments.get(next);
            if (!pending.language.equals(language)) {
                removeProvisionalTurnsAfter(base);
            }
        }

        if (next == segments.size()) {
            if (next >= MAX_TURNS) {
                throw new JSONException(
                        "Too many Soniox turns");
            }
            segments.add(new Segment(++sequence, language));
        }
        return next;
    }

    /**
     * Returns the first turn at or after base whose source language matches; with turns [zh, ru],
     * base -1 and language ru it returns 1.
     */
    private int targetTurn(int base, String language) {
        for (int index = Math.max(0, base);
                index < segments.size();
                index++) {
            if (segments.get(index).language.equals(language)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Removes from the end down to base; confirmedTarget is clamped so it cannot point past the
     * list.
     */
    private void removeProvisionalTurnsAfter(int base) {
        while (segments.size() > base + 1) {
            Segment stale = segments.remove(segments.size() - 1);
            if (!stale.source.lastShown.isEmpty()) {
                listener.retracted(stale.id);
            }
        }
        confirmedTarget = Math.min(confirmedTarget, base);
    }

    /**
     * Called at each final marker and when the provider reports finished; cursors reset but
     * sequence does not.
     */
    void finish() {
        for (Segment segment : segments) {
            emit(segment, true);
        }
        segments.clear();
        confirmedTarget = -1;
        confirmedSource = -1;
    }

    /**
     * Previews go out only when the text changed, completed results whenever source text exists; a
     * translation is never reported without source text.
     */
    private void emit(Segment segment, boolean complete) {
        String source = segment.source.current(complete);
        String target = segment.target.current(complete);
        if (!source.isEmpty()
                && (complete || !source.equals(segment.source.lastShown))) {
            // Previews fall back to draft timing when no confirmed token has set begin, while
            // completed results use confirmed timing only and may report -1.
            long begin = segment.begin < 0 && !complete
                    ? segment.draftBegin : segment.begin;
            long end = complete
                    ? segment.end : Math.max(
                            segment.end, segment.draftEnd);
            listener.source(segment.id, segment.language,
                    source, begin, end, complete);
            segment.source.lastShown = source;
        }
        if (!source.isEmpty() && !target.isEmpty()
                && (complete
                        || !target.equals(segment.target.lastShown))) {
            listener.translation(segment.id, segment.language,
                    opposite(segment.language), target, complete);
            segment.target.lastShown = target;
        }
        if (!complete) return;
        // A turn is unresolved when a preview was shown but no source text was confirmed, or when
        // source was confirmed without any confirmed translation.
        boolean unresolved = (source.isEmpty()
                        && !segment.source.lastShown.isEmpty())
                || (!source.isEmpty() && target.isEmpty());
        if (unresolved) listener.incomplete(segment.id);
    }

    private static boolean isMarker(String value) {
        return "<end>".equals(value) || "<fin>".equals(value);
    }

    private static boolean isLanguage(String language) {
        return "zh".equals(language) || "ru".equals(language);
    }

    /**
     * Anything other than zh maps to zh, so callers check isLanguage first.
     */
    private static String opposite(String language) {
        return "zh".equals(language) ? "ru" : "zh";
    }
}
