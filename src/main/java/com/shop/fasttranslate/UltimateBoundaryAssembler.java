/*
 * Holds back a finalized Chinese or Russian caption segment whose last comma-separated word seems
 * to belong to the next segment, and uses the following segment to decide whether to emit it
 * without that word. Public entry points only trim their arguments and hand the work to the
 * dispatch, and the hold and expiry timers are scheduled through it too. A held segment is
 * previewed, then finished with its safe prefix if a matching successor arrives, or with its
 * original text when the hold runs out or the evidence disagrees. Matching evidence that arrives
 * after that fallback, while the segment is still kept, produces a revise. Every source update
 * also recomputes bridges linking a segment to the finalized one before it, and a generation
 * counter bumped by clear stops stale timers and loops.
 */
package com.shop.fasttranslate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.regex.Pattern;

final class UltimateBoundaryAssembler {
    /**
     * Callers re-check tail and generation after invoking these callbacks, so a callback that
     * clears the assembler or replaces the held segment does not leave work running on reset
     * state.
     */
    interface Listener {
        /**
         * Receives the full text together with the prefix that would be kept if the dangling word
         * moves to the next segment.
         */
        void preview(long id, String original, String safePrefix, String language);
        void finish(long id, String text, String language);
        /**
         * Sent only after a finish that already delivered the original text, carrying the shorter
         * prefix instead.
         */
        void revise(long id, String original, String prefix, String language);

        /**
         * A previousId of 0 with empty text withdraws the bridge for id; the default
         * implementation ignores bridges.
         */
        default void bridge(long id, long previousId, String previousText,
                            String language) {}
    }

    /**
     * How long a held segment waits for its successor, counted from its first finalization, so a
     * re-finalization does not extend the wait.
     */
    private static final long HOLD_MS = 1_200L;
    /**
     * Window in which a finalized neighbour still counts as evidence, and also how long a
     * fallback-finished tail stays open for a revise.
     */
    private static final long LATE_EVIDENCE_MS = 4_000L;

    private final CaptionTranslator.Dispatch dispatch;
    private final Listener listener;
    /**
     * Latest final per id with its time; capped at 128 by evicting the earliest inserted key, and
     * a re-put id keeps its old position.
     */
    private final LinkedHashMap<Long, Input> inputs = new LinkedHashMap<>();
    /**
     * Ids seen as interim or final; neighbours are found by numeric order among these, not by
     * insertion order.
     */
    private final LinkedHashSet<Long> observed = new LinkedHashSet<>();
    /**
     * Ids whose results are ignored; once evicted by the 128 cap, a discarded id is accepted
     * again.
     */
    private final LinkedHashSet<Long> discarded = new LinkedHashSet<>();
    /**
     * Newest text per id, interim or final, which is what bridge detection inspects for the later
     * segment.
     */
    private final LinkedHashMap<Long, Input> latestSources = new LinkedHashMap<>();
    /**
     * Bridges currently announced to the listener, keyed by the later segment's id.
     */
    private final LinkedHashMap<Long, Bridge> bridges =
            new LinkedHashMap<>();
    private Candidate tail;
    /**
     * Changed only by clear; timers and loops capture it and bail out when it differs.
     */
    private long generation;

    UltimateBoundaryAssembler(CaptionTranslator.Dispatch dispatch, Listener listener) {
        if (dispatch == null || listener == null) {
            throw new IllegalArgumentException("Missing boundary collaborator");
        }
        this.dispatch = dispatch;
        this.listener = listener;
    }

    void onFinal(long id, String text, String language) {
        // Trimming before queuing means the task never sees null, since clean maps null to "".
        final String stableText = clean(text);
        final String stableLanguage = clean(language);
        dispatch.run(() ->
                acceptFinal(id, stableText, stableLanguage));
    }

    void observeNext(long id, String text, String language, boolean finalResult) {
        final String stableText = clean(text);
        final String stableLanguage = clean(language);
        dispatch.run(() ->
                observe(id, stableText, stableLanguage, finalResult));
    }

    void clear() {
        dispatch.run(() -> {
            ++generation;
            forgetTail();
            inputs.clear();
            discarded.clear();
            observed.clear();
            latestSources.clear();
            // Bridges are copied and the map emptied before notifying, so each callback already
            // sees a fully reset assembler.
            final ArrayList<Bridge> active = new ArrayList<>(
                    bridges.values());
            bridges.clear();
            for (final Bridge bridge : active) {
                listener.bridge(bridge.id, 0L, "",
                        bridge.language);
            }
        });
    }

    void discard(long id) {
        dispatch.run(() -> {
            if (id <= 0L) return;
            // Keeping the discarded id as observed means it still occupies its place in the
            // neighbour search, so a later segment's bridge becomes ineligible rather than
            // reaching past it to an older one.
            rememberObserved(id);
            discarded.add(id);
            inputs.remove(id);
            latestSources.remove(id);
            while (discarded.size() > 128) discarded.remove(discarded.iterator().next());
            if (tail != null && tail.id == id) forgetTail();
            refreshBridges();
        });
    }

    private void acceptFinal(long id, String text, String language) {
        if (id <= 0 || text.isEmpty() || discarded.contains(id)) return;
        final Input previous = inputs.get(id);
        // An identical repeat is ignored so it neither restarts the hold nor re-sends callbacks.
        if (previous != null && previous.text.equals(text) && previous.language.equals(language)) return;
        rememberObserved(id);
        inputs.put(id, new Input(text, language, dispatch.now()));
        rememberSource(id, text, language);
        while (inputs.size() > 128) inputs.remove(inputs.keySet().iterator().next());
        final long beforeBridgeGeneration = generation;
        refreshBridges();
        // Bridge callbacks may have cleared the assembler or discarded this id, so nothing more is
        // done for it.
        if (beforeBridgeGeneration != generation || discarded.contains(id)) return;

        final long now = dispatch.now();
        long createdAt = now;
        if (tail != null && tail.id == id) {
            // A re-finalized held segment keeps its original hold deadline.
            createdAt = tail.createdAt;
            forgetTail();
        } else {
            // The new final counts as evidence for whatever older segment is held, and is
            // processed before this segment can take its place.
            observe(id, text, language, true);
        }

        final Candidate candidate = candidate(id, text, language, createdAt);
        // Null means the text has no recognised dangling word, so it is finished unchanged.
        if (candidate == null) {
            listener.finish(id, text, language);
            return;
        }

        final Input next = completedNext(id, language);
        // If the only later segment was already finalized within the window and matches, the
        // prefix is emitted at once with no hold.
        if (next != null && matches(candidate, next.text)) {
            listener.finish(id, candidate.safePrefix, language);
            return;
        }
        // A newer held segment is left alone; this out-of-order final is finished as it is.
        if (tail != null && tail.id > id) {
            listener.finish(id, text, language);
            return;
        }
        if (tail != null) {
            finishOriginal(tail);
            forgetTail();
        }

        tail = candidate;
        listener.preview(id, text, candidate.safePrefix, language);
        // Preview may have replaced or dropped the tail through a callback, in which case no timer
        // is armed.
        if (tail != candidate) return;
        final long expectedGeneration = generation;
        candidate.timeout = () -> {
            if (tail != candidate || expectedGeneration != generation) return;
            finishOriginal(candidate);
        };
        // Example: a segment created at 10 000 ms and re-finalized at 10 500 ms waits 10 000 + 1
        // 200 − 10 500 = 700 ms more; a negative delay is clamped to 0.
        dispatch.later(candidate.timeout, Math.max(0L, createdAt + HOLD_MS - dispatch.now()));
    }

    private void observe(long nextId, String text, String language, boolean finalResult) {
        if (nextId > 0) {
            rememberObserved(nextId);
            if (!discarded.contains(nextId)) {
                rememberSource(nextId, text, language);
            }
            final long beforeBridgeGeneration = generation;
            refreshBridges();
            if (beforeBridgeGeneration != generation) return;
        }
        final Candidate candidate = tail;
        // Only successors of the held segment count; ids at or below it, empty text and discarded
        // ids are ignored.
        if (candidate == null || nextId <= candidate.id
                || text.isEmpty() || discarded.contains(nextId)) return;
        // A second, different successor before resolution means the immediate next segment never
        // confirmed the fragment, so the original is kept.
        if (candidate.nextId != 0 && candidate.nextId != nextId) {
            finishOriginal(candidate);
            forgetTail();
            return;
        }
        candidate.nextId = nextId;
        if (!candidate.language.equals(language)) {
            finishOriginal(candidate);
            forgetTail();
            return;
        }
        // Interim results only pin nextId; the decision waits for a final.
        if (!finalResult) return;
        // Example: held "Я не знаю, как." with next final "какой смысл" matches, so "Я не знаю."
        // is finished, or revised if the original already went out.
        if (matches(candidate, text)) {
            final boolean fallbackFinished = candidate.finished;
            forgetTail();
            if (fallbackFinished) {
                listener.revise(candidate.id, candidate.original, candidate.safePrefix, candidate.language);
            } else {
                listener.finish(candidate.id, candidate.safePrefix, candidate.language);
            }
        } else {
            // On mismatch the tail stays until expiry with nextId fixed, so a later matching final
            // for the same successor can still revise.
            finishOriginal(candidate);
        }
    }

    private void rememberObserved(long id) {
        observed.add(id);
        while (observed.size() > 128) observed.remove(observed.iterator().next());
    }

    private void rememberSource(long id, String text, String language) {
        // Empty text and non-positive ids are never stored, so clearing a segment's text does not
        // remove its earlier source.
        if (id <= 0L || text.isEmpty()) return;
        latestSources.put(id, new Input(text, language, dispatch.now()));
        while (latestSources.size() > 128) {
            latestSources.remove(
                    latestSources.keySet().iterator().next());
        }
    }

    /**
     * Links each source segment to the immediately preceding observed
     * segment when that one was finalized recently and looks like it
     * continues into the current one.
     */
    private void refreshBridges() {
        final long beforeGeneration = generation;
        // Existing bridge ids are included so a bridge whose source was evicted or discarded gets
        // withdrawn.
        final LinkedHashSet<Long> identifiers = new LinkedHashSet<>(
                bridges.keySet());
        identifiers.addAll(latestSources.keySet());
        for (final Long identifier : identifiers) {
            final Input next = latestSources.get(identifier);
            long previousId = 0L;
            // Picks the largest observed id below the current one, e.g. observed {3, 5, 9} and id
            // 9 give 5; with none it stays 0, and inputs never holds id 0.
            for (final Long candidate : observed) {
                if (candidate < identifier
                        && candidate > previousId) {
                    previousId = candidate;
                }
            }
            final Input previous = inputs.get(previousId);
            // A missing previous final yields Long.MAX_VALUE, which fails the window test below.
            final long completedDelay = previous == null
                    ? Long.MAX_VALUE
                    : dispatch.now() - previous.finalAt;
            // Both segments must be Russian or Chinese in the same language, the previous final
            // recent and at most 240 characters long, and either the previous must end in a
            // reporting phrase or the next must be a dependent Russian fragment.
            final boolean eligible = next != null
                    && !discarded.contains(identifier)
                    && !discarded.contains(previousId)
                    && previous != null
                    && next.language.equals(previous.language)
                    && ("ru".equals(next.language)
                        || "zh".equals(next.language))
                    && completedDelay >= 0L
                    && completedDelay <= LATE_EVIDENCE_MS
                    && previous.text.length() <= 240
                    && (reportingTail(previous.text,
                            next.language)
                            || dependentFragment(next.text,
                            previous.text, next.language));
            final Bridge current = bridges.get(identifier);
            if (!eligible) {
                if (current != null) {
                    bridges.remove(identifier);
                    listener.bridge(identifier, 0L, "",
                            current.language);
                }
            } else if (current == null
                    || current.previousId != previousId
                    || !current.source.equals(previous.text)
                    || !current.language.equals(next.language)) {
                final Bridge bridge = new Bridge(identifier,
                        previousId, previous.text, next.language);
                bridges.put(identifier, bridge);
                listener.bridge(identifier, previousId,
                        previous.text, next.language);
            }
            // A callback cleared the assembler, so the identifier set is stale and the loop stops.
            if (beforeGeneration != generation) return;
        }
    }

    private static String lexicalBody(String text) {
        // Strips trailing punctuation, separators and whitespace, e.g. "Он сказал." becomes "Он
        // сказал".
        return text.trim().replaceAll("[\\p{P}\\p{Z}\\s]+$",
                "").trim();
    }

    /** True when the text ends with a reporting verb such as "he said". */
    private static boolean reportingTail(String text,
            String language) {
        final String body = lexicalBody(text);
        if ("ru".equals(language)) {
            return RU_REPORTING_TAIL.matcher(body).find();
        }
        return body.matches(
                ".*(?:告诉[我你他她们]+|"
                        + "[我你他她们]+说|[我你他她们]+问"
                        + "|说道|问道|回答说)$");
    }

    /** True for a short Russian fragment that cannot stand on its own. */
    private static boolean dependentFragment(String text,
            String previous, String language) {
        // Questions in either segment are never treated as continuations.
        if (!"ru".equals(language)
                || text.indexOf('?') >= 0
                || text.indexOf('？') >= 0
                || previous.indexOf('?') >= 0
                || previous.indexOf('？') >= 0) {
            return false;
        }
        final String body = lexicalBody(text);
        // The fragment must be 1 to 40 characters with no digits and must not open with a word
        // that starts a sentence on its own, and the previous text needs at least 12 characters.
        if (body.isEmpty()
                || body.length() > 40
                || lexicalBody(previous).length() < 12
                || RU_INDEPENDENT_START.matcher(body).find()
                || body.matches(".*[0-9].*")) {
            return false;
        }
        final String[] words = body.split("\\s+");
        if (words.length > 3) return false;
        // Each of at most three words must be Cyrillic letters, optionally joined by a hyphen or
        // apostrophe, e.g. "с сахаром" passes.
        for (final String word : words) {
            if (!word.matches(
                    "(?iu)[а-яё]+(?:[-’'][а-яё]+)*")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Accepts an optional pronoun and then a reporting verb at the very end, preceded by start of
     * text or a non-letter so only whole words match.
     */
    private static final Pattern RU_REPORTING_TAIL =
            Pattern.compile("(?iu)(?:^|[^\\p{L}])"
                    + "(?:мне|нам|тебе|вам|ему|ей|им|он|она|они|я|мы|вы)?\\s*"
                    + "(?:сказали|говорили|объяснили|ответили|спросили|"
                    + "рассказали|сказал|сказала|спросил|спросила|ответил|"
                    + "ответила|говорит|говорят)$");

    /**
     * The word must be followed by the end or a non-letter, so "давай" is not caught by "да".
     */
    private static final Pattern RU_INDEPENDENT_START =
            Pattern.compile("(?iu)^(?:я|ты|он|она|мы|вы|они|это|да|нет|не|"
                    + "без|что|кто|как|какой|какая|какое|какие|какую|где|куда|"
                    + "откуда|когда|почему|зачем|сколько|можно|нельзя|спасибо|"
                    + "пожалуйста|хорошо|ладно|понятно|конечно|здравствуйте|"
                    + "привет|стой|стоп|наконец)(?:$|[^\\p{L}])");

    /** Returns the single observed successor of {@code id} if it was finalized recently. */
    private Input completedNext(long id, String language) {
        long nextId = Long.MAX_VALUE;
        int count = 0;
        // Counts every observed id above id; more than one later id is ambiguous and yields null.
        for (final long candidate : observed) {
            if (candidate > id) {
                ++count;
                nextId = Math.min(nextId, candidate);
            }
        }
        if (count != 1 || discarded.contains(nextId)) return null;
        final Input next = inputs.get(nextId);
        long completedDelay = next == null ? Long.MAX_VALUE : dispatch.now() - next.finalAt;
        return next != null && next.language.equals(language) && completedDelay >= 0
                && completedDelay <= LATE_EVIDENCE_MS ? next : null;
    }

    private void finishOriginal(Candidate candidate) {
        // Runs at most once per candidate and only while it is still the held tail.
        if (tail != candidate || candidate.finished) return;
        candidate.finished = true;
        if (candidate.timeout != null) dispatch.remove(candidate.timeout);
        final long expectedGeneration = generation;
        candidate.expires = () -> {
            if (tail == candidate && expectedGeneration == generation) forgetTail();
        };
        // The tail is kept for the evidence window after the fallback so that a late matching
        // successor can turn into a revise.
        dispatch.later(candidate.expires, LATE_EVIDENCE_MS);
        listener.finish(candidate.id, candidate.original, candidate.language);
    }

    private void forgetTail() {
        final Candidate candidate = tail;
        tail = null;
        if (candidate == null) return;
        if (candidate.timeout != null) dispatch.remove(candidate.timeout);
        if (candidate.expires != null) dispatch.remove(candidate.expires);
    }

    /**
     * Detects a sentence whose last comma-separated piece is a dangling
     * word that likely belongs to the next segment, and builds the safe
     * prefix without it.
     */
    private static Candidate candidate(long id, String text, String language, long createdAt) {
        // Only Chinese or Russian text of at most 2 000 characters qualifies, and it must end in a
        // single full stop; "..." is rejected.
        if ((!"zh".equals(language) && !"ru".equals(language)) || text.length() > 2000) return null;
        if (!(text.endsWith("。") || text.endsWith(".")) || text.endsWith("..")) return null;
        final String source = text.substring(0, text.length() - 1).trim();
        // Uses the last ASCII or full-width comma; index 0 or none gives no prefix.
        final int separator = Math.max(source.lastIndexOf(','), source.lastIndexOf('，'));
        if (separator < 1) return null;
        // Example: "总价五十元，单。" gives fragment "单" and prefix "总价五十元", so the safe text is "总价五十元。".
        final String fragment = source.substring(separator + 1).trim();
        final boolean expectedFragment = "zh".equals(language)
                ? "单".equals(fragment) || "不含".equals(fragment)
                : "как".equals(fragment.toLowerCase(Locale.ROOT));
        if (!expectedFragment) return null;
        final String prefix = source.substring(0, separator).trim();
        // The kept prefix must have at least 2 characters for Chinese or 4 for Russian.
        if (prefix.length() < ("zh".equals(language) ? 2 : 4)) return null;
        final String terminator = text.endsWith("。") ? "。" : ".";
        // A prefix that already ends in a full stop or question mark keeps it instead of gaining
        // another terminator.
        final String safe = prefix.endsWith("。") || prefix.endsWith(".")
                || prefix.endsWith("?") || prefix.endsWith("？")
                        ? prefix : prefix + terminator;
        return new Candidate(id, text, safe, language, fragment, createdAt);
    }

    /** True when {@code text} starts the way the candidate's dangling fragment expects. */
    private static boolean matches(Candidate candidate, String text) {
        final String value = text.trim();
        if ("zh".equals(candidate.language)) {
            if ("单".equals(candidate.fragment)) return value.startsWith("单价");
            // Requires a letter or digit right after "不含", so "不含税" matches but "不含。" does not.
            return value.startsWith("不含") && value.length() > 2
                    && Character.isLetterOrDigit(value.codePointAt(2));
        }
        final String normalized = value.toLowerCase(Locale.ROOT);
        final String[] relatives = {
                "какое", "какая", "какой", "какие", "какую", "каким"};
        for (final String relative : relatives) {
            // The relative word must be followed by the end or a non-letter, so a longer word
            // sharing the prefix does not count.
            if (normalized.startsWith(relative)
                    && (normalized.length() == relative.length()
                            || !Character.isLetter(normalized.codePointAt(relative.length())))) {
                return true;
            }
        }
        return false;
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }

    private static final class Input {
        final String text;
        final String language;
        /**
         * Time of recording; for latestSources this is the latest update, interim or final.
         */
        final long finalAt;

        Input(String text, String language, long finalAt) {
            this.text = text;
            this.language = language;
            this.finalAt = finalAt;
        }
    }

    private static final class Bridge {
        final long id;
        final long previousId;
        final String source;
        final String language;

        Bridge(long id, long previousId,
                String source, String language) {
            this.id = id;
            this.previousId = previousId;
            this.source = source;
            this.language = language;
        }
    }

    /**
     * nextId stays 0 until a successor is seen; finished marks the fallback, after which timeout
     * is cancelled and expires drops the tail.
     */
    private static final class Candidate {
        final long id;
        final String original;
        final String safePrefix;
        final String language;
        final String fragment;
        final long createdAt;
        long nextId;
        boolean finished;
        Runnable timeout;
        Runnable expires;

        Candidate(long id, String original, String safePrefix, String language, String fragment, long createdAt) {
            this.id = id;
            this.original = original;
            this.safePrefix = safePrefix;
            this.language = language;
            this.fragment = fragment;
            this.createdAt = createdAt;
        }
    }
}
