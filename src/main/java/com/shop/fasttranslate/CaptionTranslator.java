/*
 * Coordinates translation of spoken-caption text between Chinese and Russian, keyed by
 * caller-chosen entry ids, over one transport lane plus a second lane when the transport can fork.
 * Public calls trim the text and post the work through onDispatch, so every state change runs on
 * the dispatch thread and drain runs once when the outermost task ends. drain starts queued finals
 * first and then the single pending partial, which is rate-limited and may be cut into committed
 * chunks or rolling tail previews. start snapshots dialogue memory, sends the request, and routes
 * each transport callback back through onDispatch, where isCurrent ignores callbacks from requests
 * that were already retired or replaced. Completed finals become context turns, and the epoch,
 * revision and signature counters decide whether cached translations and in-flight requests still
 * match the current context. The mode flags build on each other: optimizedContinuation needs
 * incrementalPreview, and ultimate and enhanced need both.
 */
package com.shop.fasttranslate;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.shop.fasttranslate.TranslationContext.AdjacentSource;
import com.shop.fasttranslate.TranslationContext.FollowingSource;
import com.shop.fasttranslate.TranslationContext.Turn;

import java.math.BigDecimal;
import java.text.Normalizer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Owns one-to-two caption translation streams without knowing Android UI details. */
public final class CaptionTranslator implements AutoCloseable {
    /**
     * Upper bound on the finals deque. handleFinal and the promoted-draft recheck both refuse to
     * queue once it holds 8 requests; they clear finalSubmitted and report an issue, so the caller
     * can submit the same sentence again later.
     */
    private static final int MAX_FINAL_QUEUE = 8;
    /**
     * Soft cap on tracked entries. prune evicts the oldest ids beyond 100 but skips any id with an
     * active request, the pending partial or a queued final, so the map can hold more while those
     * are busy.
     */
    private static final int MAX_ENTRIES = 100;
    /**
     * Dialogue memory keeps at most 3 turns normally and 6 in enhanced mode; rememberFinal trims
     * the lowest ids first, and snapshotRequestContext trims one turn further so a continuation
     * turn still fits within the limit.
     */
    private static final int MAX_CONTEXT_TURNS = 3;
    private static final int MAX_ENHANCED_CONTEXT_TURNS = 6;
    /**
     * Character budget for dialogue memory, applied both to a single new turn and to the running
     * total. In enhanced mode contextCharacters counts only the original, so a 500-character
     * source with a 600-character translation costs 500 there but 1100 in the other modes, where
     * it is rejected outright.
     */
    private static final int MAX_CONTEXT_CHARS = 900;
    /**
     * Largest continuation turn, built from the most recently committed preview chunk, that
     * snapshotRequestContext appends to the context of a chunked request.
     */
    private static final int MAX_CONTINUATION_CONTEXT_CHARS = 320;
    /**
     * Remembered turns expire after one minute; pruneContext also drops any turn whose age comes
     * out negative.
     */
    private static final long CONTEXT_TTL_MS = 60_000L;
    /**
     * Minimum spacing between partial request starts once an entry's preview has begun: 700 ms in
     * base mode, 420 ms in ultimate mode and a literal 300 ms in enhanced mode. The first preview
     * of an entry and every sentence draft use the 250 ms fast interval instead.
     */
    private static final long PARTIAL_INTERVAL_MS = 700L;
    private static final long ULTIMATE_PARTIAL_INTERVAL_MS = 420L;
    private static final long FAST_PARTIAL_INTERVAL_MS = 250L;
    /**
     * Per-request timers armed in start: a partial gets 5 s and a final 12 s before timeout
     * reports an issue and retires it. A partial promoted to a final in handleFinal is re-armed
     * with whatever remains of the 12 s.
     */
    private static final long PARTIAL_DEADLINE_MS = 5_000L;
    private static final long FINAL_DEADLINE_MS = 12_000L;
    /**
     * A final still waiting in the finals deque this long is removed by expireWaiting;
     * scheduleQueueDeadline arms a drain for the moment the oldest queued final reaches it.
     */
    private static final long MAX_QUEUE_WAIT_MS = 20_000L;
    /**
     * In base mode (neither ultimate nor enhanced) sustainedSpeech treats speech as sustained
     * after this long once the stable prefix has reached the shorter of its two length thresholds.
     */
    private static final long SUSTAINED_SPEECH_MS = 1_500L;
    /**
     * Chinese input that is not streamed piecemeal: any decimal digit, a run of Chinese numerals
     * followed by a unit word or the end of text, a negation or conditional word, or a single
     * negation character at the very end. sensitiveDraft uses it to hold streaming previews and to
     * veto opening refreshes.
     */
    private static final Pattern SENSITIVE_ZH = Pattern.compile(
            "[\\p{Nd}]|[零〇一二两三四五六七八九十百千万亿]+(?:卢布|元|块|公斤|千克|件|箱|盒|吨|天|日|月|年|号|点|折|$)|"
                    + "不要|不能|不含|不包括|不得|不可以|没有|尚未|无需|如果|除非|否则|[不没未别]$");
    /**
     * Russian counterpart matching any digit or a whole negation, conditional or number word. The
     * lookbehind and lookahead treat letters, marks, digits, connector punctuation and zero-width
     * joiners as word characters, so these short words never match inside a longer word; matching
     * ignores case across Unicode.
     */
    private static final Pattern SENSITIVE_RU = Pattern.compile(
            "[\\p{Nd}]|"
                    + "(?<![\\p{L}\\p{M}\\p{Nd}\\p{Pc}\\u200C\\u200D])"
                    + "(?:не|нет|без|нельзя|если|иначе|кроме|"
                    + "один|одна|одно|дв[ае]|три|четыре|пять|шесть|семь|восемь|девять|десять|"
                    + "[а-яё]*надцать|сто|двести|триста|тысяч[а-яё]*|миллион[а-яё]*)"
                    + "(?![\\p{L}\\p{M}\\p{Nd}\\p{Pc}\\u200C\\u200D])",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    /**
     * Discourse cues that incrementalCueBoundary may cut before when no punctuation boundary
     * exists. Each Russian cue ends with a space, so a match cannot stop partway into a longer
     * word.
     */
    private static final String[] ZH_PREVIEW_CUES = {"然后", "接下来", "另外", "除此之外", "最后", "否则", "如果"};
    private static final String[] RU_PREVIEW_CUES =
            {"затем ", "после этого ", "кроме того ", "если ", "пожалуйста ", "поэтому "};
    /**
     * Contrast, correction and conditional words. Outside enhanced mode, a final in ultimate mode
     * containing one is treated as a correction by handleFinal, which stops it from reusing a
     * chunked preview.
     */
    private static final Pattern REFLOW_ZH = Pattern.compile("但是|不过|其实|而是|并非|不对|更正|不是|虽然|尽管|如果|除非|否则");
    private static final Pattern REFLOW_RU = Pattern.compile(
            "(?<![\\p{L}\\p{M}])(?:но|однако|точнее|вернее|если|хотя|несмотря|вместо)(?![\\p{L}\\p{M}])",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    /**
     * Subordinating conjunctions. In ultimate mode nextPreviewBoundary refuses to cut at a comma
     * when the clause since the last committed chunk contains one, so a dependent clause is not
     * sent apart from what follows it.
     */
    private static final Pattern DEPENDENT_RU = Pattern.compile(
            "(?<![\\p{L}\\p{M}])(?:если|когда|чтобы|пока|хотя|поскольку)(?![\\p{L}\\p{M}])",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    /**
     * Limit and negation markers that sensitiveInput adds only in ultimate mode.
     * streamableEnhancedText also uses the Chinese set to withhold all streaming text of a Chinese
     * hold prefetch.
     */
    private static final Pattern ULTIMATE_RISK_ZH = Pattern.compile(
            "不|没|未|别|禁止|仅限|只限|至少|最多|以内|以上|以下");
    private static final Pattern ULTIMATE_RISK_RU = Pattern.compile(
            "(?<![\\p{L}\\p{M}])(?:ни|никогда|ничего|никто|только|минимум|максимум)(?![\\p{L}\\p{M}])",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    /**
     * Explicit negation in either script. A match rules text out of hold prefetch in
     * eligibleHeldSource and out of alternative-question reuse in cachedAlternativeQuestion.
     */
    private static final Pattern EXPLICIT_NEGATION_ZH = Pattern.compile("[不没无無未别別非]|禁止");
    private static final Pattern EXPLICIT_NEGATION_RU = Pattern.compile(
            "(?iu)(?<![\\p{L}\\p{M}])(?:не|нет|нельзя|без|ни|никогда|ничего|никто)(?![\\p{L}\\p{M}])");
    /**
     * Chinese text ending in a numeral, optionally followed by spaces or sentence punctuation.
     * Such a number may still be growing, so eligibleHeldSource refuses to prefetch it.
     */
    private static final Pattern HOLD_OPEN_CHINESE_NUMBER =
            Pattern.compile("[〇零一二两三四五六七八九十百千万亿半][\\s.!?。！？…]*$");
    /**
     * The Russian word for "or" as a whole word; cachedAlternativeQuestion requires exactly one
     * occurrence in the question body.
     */
    private static final Pattern RUSSIAN_ALTERNATIVE =
            Pattern.compile("(?iu)(?<![\\p{L}\\p{M}])или(?![\\p{L}\\p{M}])");
    /**
     * Anything beyond a plain two-option phrase: sentence punctuation, any numeric character or a
     * Latin letter. A match in either the source body or the cached translation body blocks
     * alternative-question reuse.
     */
    private static final Pattern COMPLEX_ALTERNATIVE_BODY =
            Pattern.compile("[.?!。！？；;…\\p{N}A-Za-z]");
    /**
     * Russian text ending in a negation, limit or preposition word plus optional punctuation;
     * openUltimateTail treats such a tail as unfinished, and drain then sends no preview.
     */
    private static final Pattern ULTIMATE_OPEN_RU =
            Pattern.compile("(?<![\\p{L}\\p{M}])(?:не|без|если|кроме|только|минимум|максимум|до|от)"
                    + "[\\s.,!?;:—-]*$", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    /**
     * A possibly signed number with dot- or comma-separated digit groups, accepting ASCII plus and
     * minus and the Unicode minus sign. "1,5" and "1.000.000" each match as one token, which
     * numberToken then canonicalizes.
     */
    private static final Pattern ULTIMATE_NUMBER =
            Pattern.compile("[-+−]?[0-9]+(?:[.,][0-9]+)*");

    /**
     * Receives results from tasks run through the Dispatch. The default methods chain into one
     * another: onContinuousSentencePreview goes to onRevisableTailPreview, then
     * onIncrementalPreview, onTrailingPreviewReady, onPreviewReady and finally onTranslation with
     * isFinal false, so an implementation overriding only onTranslation and onIssue still receives
     * every preview as a non-final translation.
     */
    public interface Listener {
        default void onPreviewReady(long id, String japanese) {
            onTranslation(id, japanese, false);
        }

        default void onIncrementalPreview(
                long id,
                String previousJapanese,
                String japanese,
                boolean stableChunk) {
            onTrailingPreviewReady(id, previousJapanese, japanese);
        }

        /** Receives only the still-revisable tail of a chunk committed in order. */
        default void onTrailingPreviewReady(
                long id,
                String committedJapanese,
                String japanese) {
            onPreviewReady(id, japanese);
        }

        /** Receives text that intelligent chunking has made permanent for display order. */
        default void onStableChunkReady(
                long id,
                String committedJapanese,
                String japanese) {
            // An empty committed prefix means this is the first stable chunk, so it is shown as a
            // standalone chunk preview; otherwise it is shown after the committed text.
            if (committedJapanese.isEmpty()) onChunkPreviewReady(id, japanese);
            else onTrailingPreviewReady(id, committedJapanese, japanese);
        }

        /**
         * Shows an unfinished source phrase without committing it. Later source
         * text may produce a different phrase, so callers must treat it as a
         * temporary placeholder exactly like low-latency partial translation.
         */
        default void onRevisableTailPreview(
                long id,
                String committedJapanese,
                String japanese,
                boolean stableChunk) {
            onIncrementalPreview(id, committedJapanese, japanese, stableChunk);
        }

        default void onChunkPreviewReady(long id, String japanese) {
            onPreviewReady(id, japanese);
        }

        /**
         * Shows one authoritative translation for a contiguous bilingual speech run.
         * The preview is revisable and is retained only as UI context, never as a final.
         */
        default void onContinuousSentencePreview(long id, String source, String japanese) {
            onRevisableTailPreview(id, "", japanese, true);
        }

        /**
         * Called when a preview rolls back; committedJapanese is the target text kept up to the
         * last committed chunk whose source still matches, and may be empty.
         */
        default void onPreviewReset(long id, String committedJapanese) {
        }

        default void onTiming(long id, long firstNanos, long totalNanos, boolean fresh) {
        }

        default void onOutputCheck(long id, String check) {
        }

        /**
         * busyLaneCount counts lanes that have an active request or whose transport still reports
         * busy; queuedFinalCount is the size of the finals deque at that moment.
         */
        default void onQueueDiagnostic(
                long id,
                String event,
                long ageMillis,
                int busyLaneCount,
                int queuedFinalCount) {
        }

        void onTranslation(long id, String japanese, boolean isFinal);

        void onIssue(long id, String message);
    }

    /**
     * Thread and clock abstraction for all state changes. later and remove work by Runnable
     * identity, which is why drain and the queue deadline are kept as fixed Runnable fields; now
     * is the millisecond clock behind every interval, age and deadline.
     */
    interface Dispatch {
        void run(Runnable task);

        void later(Runnable task, long delayMillis);

        void remove(Runnable task);

        long now();
    }

    /**
     * One API connection. The context-aware translate defaults to the plain overload, dropping
     * both the context and the final flag, and a transport whose fork returns null gives the
     * translator a single lane.
     */
    interface Transport {
        void translate(String text, String sourceCode, String targetCode, String apiKey, Callback callback);

        default void translate(
                String text,
                String sourceCode,
                String targetCode,
                String apiKey,
                TranslationContext context,
                boolean isFinal,
                Callback callback) {
            translate(text, sourceCode, targetCode, apiKey, callback);
        }

        void cancel();

        void close();

        /**
         * Returns a sibling transport whose complex final work can
         * overlap this connection.  Implementations that do not support
         * independent streams may return null, deliberately serializing
         * through the single lane.
         */
        default Transport fork() {
            return null;
        }

        /**
         * Reports delayed completion or error after the API callback has
         * been delivered.  This prevents a canceled active request from
         * accepting a second queued request before the transport has fully
         * surrendered control of the translation slot.
         */
        default boolean isBusy() {
            return false;
        }

        /**
         * Result stream for one request. start re-posts every callback through onDispatch and
         * ignores those arriving for a request that is no longer current.
         */
        interface Callback {
            default void timing(long firstNanos, long totalNanos, boolean fresh) {}

            default void outputCheck(String check) {}

            void delta(String text);

            void complete(String translation);

            void error(String message);

            /** Reports that an accepted transport operation has released every slot. */
            default void settled() {}
        }
    }

    /**
     * Dispatch on the Android main looper. run executes inline when already on the main thread, so
     * a listener calling back into the translator nests inside the current task, which
     * mutationDepth accounts for; now uses elapsedRealtime, which wall-clock changes do not move.
     */
    private static final class MainDispatch implements Dispatch {
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void run(Runnable task) {
            if (Looper.myLooper() == Looper.getMainLooper()) task.run();
            else handler.post(task);
        }

        @Override
        public void later(Runnable task, long delayMillis) {
            handler.postDelayed(task, delayMillis);
        }

        @Override
        public void remove(Runnable task) {
            handler.removeCallbacks(task);
        }

        @Override
        public long now() {
            return SystemClock.elapsedRealtime();
        }
    }

    /**
     * Adapts a TranslationClient to Transport; the plain translate overload sends an empty context
     * and marks the request final.
     */
    private static final class RealTransport implements Transport {
        private final TranslationClient client;

        RealTransport() { this(new TranslationClient()); }

        RealTransport(TranslationClient client) { this.client = client; }

        @Override
        public void translate(
                String text,
                String sourceCode,
                String targetCode,
                String apiKey,
                Callback callback) {
            translate(
                    text,
                    sourceCode,
                    targetCode,
                    apiKey,
                    TranslationContext.empty(),
                    true,
                    callback);
        }

        @Override
        public void translate(
                String text,
                String sourceCode,
                String targetCode,
                String apiKey,
                TranslationContext context,
                boolean isFinal,
                Callback callback) {
            client.translate(
                    text,
                    sourceCode,
                    targetCode,
                    apiKey,
                    context,
                    isFinal,
                    new TranslationClient.Listener() {
                        // Only the first delta reports timing, with total -1 and fresh false;
                        // completion reports again with the real total and fresh true.
                        private boolean firstReported;

                        @Override
                        public void onDelta(String japanese, long firstNanos) {
                            if (!firstReported) {
                                firstReported = true;
                                callback.timing(firstNanos, -1L, false);
                            }
                            callback.delta(japanese);
                        }

                        @Override
                        public void onComplete(String japanese, long firstNanos, long totalNanos) {
                            callback.timing(firstNanos, totalNanos, true);
                            callback.complete(japanese);
                        }

                        @Override
                        public void onError(String message) {
                            callback.error(message);
                        }

                        @Override
                        public void onOutputCheck(String check) {
                            callback.outputCheck(check);
                        }

                        @Override
                        public void onTransportSettled() {
                            callback.settled();
                        }
                    });
        }

        @Override
        public void cancel() {
            client.cancel();
        }

        @Override
        public void close() {
            client.close();
        }

        @Override
        public Transport fork() {
            // A second lane comes from a sibling client, letting complex finals run on two
            // connections at once.
            return new RealTransport(client.newSibling());
        }

        @Override
        public boolean isBusy() {
            return client.hasUnsettledWork();
        }
    }

    /**
     * A slot for one in-flight request. active stays set after the request is retired while the
     * transport still reports busy; retire clears it when the transport is idle, otherwise the
     * settled callback does, so a second request never overlaps the first one's callbacks.
     */
    private static final class Lane {
        final Transport transport;
        Request active;

        Lane(Transport transport) {
            this.transport = transport;
        }
    }

    /**
     * One translation call. For a chunked request, previewThrough is the source prefix ending at
     * the chunk boundary, previewInput is the part after the committed preview that is actually
     * sent, and previewBase is the committed target text the result is appended to. terminal marks
     * a retired request; suppressed lets a discarded final run on without output.
     */
    private static final class Request {
        final long id;
        final String text;
        final String source;
        boolean continuousTrial;
        boolean finalRequest;
        final long creationEpoch;
        final long queuedAt;
        final AdjacentSourceContext adjacentSource;
        FollowingSource followingSource;
        /**
         * Stays -1 until start records the context revision current at dispatch time.
         */
        long contextRevision = -1L;
        String contextSignature = "";
        long startedAt;
        boolean terminal;
        boolean suppressed;
        boolean dispatchedFinalSentence;
        boolean commitsPreviewChunk;
        boolean retainsFinalPrefix;
        boolean holdStreamingPreview;
        boolean priorityDraft;
        boolean holdPrefetch;
        /**
         * Earliest dispatch.now() time at which an enhanced final may leave the queue; 0 means
         * ready at once.
         */
        long notBefore;
        TranslationContext.LatencyTrial latencyTrial = TranslationContext.LatencyTrial.NONE;
        String previewThrough = "";
        String previewInput = "";
        String previewBase = "";
        Lane lane;
        Runnable deadline;

        Request(
                long id,
                String text,
                String source,
                boolean finalRequest,
                long creationEpoch,
                long queuedAt,
                AdjacentSourceContext adjacentSource) {
            this.id = id;
            this.text = text;
            this.source = source;
            this.finalRequest = finalRequest;
            this.creationEpoch = creationEpoch;
            this.queuedAt = queuedAt;
            this.adjacentSource = adjacentSource;
        }

        boolean sameText(String candidate, String candidateSource) {
            return text.equals(candidate) && source.equals(candidateSource);
        }

        /**
         * With previewBase "A" and preview " B " the result is "A B"; with no base the preview is
         * returned untrimmed.
         */
        String previewWith(String preview) {
            return previewBase.isEmpty() ? preview : previewBase + " " + preview.trim();
        }
    }

    /**
     * Per-id state that outlives individual requests: the latest source text, submission and
     * completion flags, the committed preview, and a one-slot translation cache keyed by text,
     * language, context epoch, revision or signature, and the adjacent and following context
     * objects.
     */
    private static final class Entry {
        long id;
        /**
         * Context epoch this entry belongs to. Enhanced requests take it as their creation epoch,
         * and the -1 set by bindHistoryOwner never equals a real epoch.
         */
        long ownerEpoch;
        long inputRound;
        boolean finalSubmitted;
        boolean completed;
        boolean uncertain;
        boolean holdCandidate;
        String latestText = "";
        String source = "zh";
        String trialDraft = "";
        boolean continuousTrial;
        boolean latestIsSentenceDraft;
        boolean previewStarted;
        boolean sourceRevised;
        boolean cachedWholeSource;
        /**
         * Length of the common prefix of the last two partials in the same language, i.e. how much
         * of the source did not change between them; the non-enhanced boundary searches never cut
         * past it.
         */
        int stableSourceLength;
        long speechStartedAt;
        long lastSourceAt;
        long fragmentReadyAt;
        String fragmentHoldText = "";
        String presentedSource = "";
        String presentedTarget = "";
        AdjacentSourceContext adjacentSource;
        FollowingSource followingSource;
        long followingId;
        boolean openingRefreshed;
        int openingPreviewLength;
        String previewSource = "";
        String previewTarget = "";
        String lastTailPreviewThrough = "";
        String failedPreviewThrough = "";
        /**
         * Cumulative end offsets, in previewSource and previewTarget, of each committed chunk in
         * order. resetPreview rolls back to the last span that still fits, and
         * snapshotRequestContext slices the latest chunk out of the last two spans.
         */
        final ArrayList<PreviewSpan> previewSpans = new ArrayList<>();
        String cachedText = "";
        String cachedSource = "";
        String cachedTranslation = "";
        long cachedContextEpoch = -1L;
        long cachedContextRevision = -1L;
        String cachedContextSignature = "";
        AdjacentSourceContext cachedAdjacentSource;
        FollowingSource cachedFollowingSource;

        /**
         * An empty cached translation never matches, so a cleared cache is a miss for any text.
         */
        boolean matchesCache(String text, String sourceCode) {
            return !cachedTranslation.isEmpty()
                    && cachedText.equals(text)
                    && cachedSource.equals(sourceCode);
        }
    }

    private static final class PreviewSpan {
        final int sourceEnd;
        final int targetEnd;

        PreviewSpan(int sourceEnd, int targetEnd) {
            this.sourceEnd = sourceEnd;
            this.targetEnd = targetEnd;
        }
    }

    private static final class ContextTurn {
        final long id;
        final long completedAt;
        final Turn turn;

        ContextTurn(long id, long completedAt, Turn turn) {
            this.id = id;
            this.completedAt = completedAt;
            this.turn = turn;
        }

        int characters() {
            return turn.original.length() + turn.translation.length();
        }
    }

    /**
     * Predecessor sentence used as context. The code compares these objects by identity, so a
     * cache or an in-flight request stays valid only while its entry still holds the very same
     * instance.
     */
    private static final class AdjacentSourceContext {
        final long previousId;
        final AdjacentSource source;

        AdjacentSourceContext(long previousId, AdjacentSource source) {
            this.previousId = previousId;
            this.source = source;
        }
    }

    private final boolean ultimate;
    private final boolean enhanced;
    private final ArrayList<Lane> lanes = new ArrayList<>(2);
    private final ArrayDeque<Request> finals = new ArrayDeque<>();
    /**
     * Insertion-ordered, so prune evicts the oldest ids first.
     */
    private final LinkedHashMap<Long, Entry> entries = new LinkedHashMap<>();
    /**
     * Dialogue memory, kept sorted by id with the lowest first.
     */
    private final ArrayDeque<ContextTurn> contextTurns = new ArrayDeque<>();
    private final Dispatch dispatch;
    private final Listener listener;
    /**
     * Fixed instances, so dispatch.remove can cancel an already scheduled drain or queue deadline.
     */
    private final Runnable drainAction = this::drain;
    private final Runnable queueDeadlineAction = this::expireQueued;
    private final boolean incrementalPreview;
    private final boolean optimizedContinuation;
    private Request pendingPartial;
    private String apiKey;
    /**
     * Bumped by every context reset. Requests created under an earlier epoch are sent with empty
     * context, and caches from one are not reused.
     */
    private long contextEpoch;
    /**
     * Bumped whenever contextTurns changes; outside enhanced mode a cache is reusable only at the
     * revision it was made at.
     */
    private long contextRevision;
    /**
     * Counts enhanced beginInput calls; new entries copy it, and ambiguousTimeContinuation
     * compares only entries from the same round.
     */
    private long inputRound;
    /**
     * Set by sealInput: enhanced partials are ignored and pollReadyFinal releases held finals at
     * once until the next beginInput.
     */
    private boolean inputSealed;
    private boolean closed;
    /**
     * Nesting depth of onDispatch tasks; drain does nothing while it is positive and runs once
     * when the outermost task finishes.
     */
    private int mutationDepth;
    /**
     * Starts far in the past at half of Long.MIN_VALUE, so now minus it cannot overflow and the
     * first partial never has to wait.
     */
    private long lastPartialStart = Long.MIN_VALUE / 2L;
    /**
     * Time of the earliest enhanced drain already scheduled; scheduleDrain only reschedules for an
     * earlier time, and each drain resets it.
     */
    private long scheduledEnhancedDrainAt = Long.MAX_VALUE;
    /**
     * Set when the real client reports the colloquial Russian profile. Russian finals then never
     * reuse a cached translation and are never served by promoting an in-flight partial.
     */
    private final boolean russianColloquial;

    /**
     * Base mode: no incremental preview, main-thread dispatch, and the given API key.
     */
    public CaptionTranslator(String apiKey, Listener listener) {
        this(apiKey, listener, new MainDispatch(), new RealTransport());
    }

    /** Creates a relay-only translator without incremental preview. */
    public static CaptionTranslator forRelay(CloudEndpointConfig endpoint, Listener listener) {
        return forRelay(endpoint, listener, false);
    }

    /**
     * Relay translators pass an empty API key; a null endpoint fails before anything is built.
     */
    public static CaptionTranslator forRelay(
            CloudEndpointConfig endpoint,
            Listener listener,
            boolean incrementalPreview) {
        if (endpoint == null) {
            throw new IllegalArgumentException("Missing application relay configuration");
        }
        return new CaptionTranslator(
                "",
                listener,
                new MainDispatch(),
                new RealTransport(new TranslationClient(endpoint)),
                incrementalPreview);
    }

    /** Relay-only callers can safely continue the previous translation prefix. */
    public static CaptionTranslator forRelayOptimized(
            CloudEndpointConfig endpoint,
            Listener listener) {
        if (endpoint == null) {
            throw new IllegalArgumentException("Missing application relay configuration");
        }
        return new CaptionTranslator(
                "",
                listener,
                new MainDispatch(),
                new RealTransport(new TranslationClient(endpoint)),
                true,
                true);
    }

    /** Relay-only translator with the stricter Ultimate preview policy. */
    public static CaptionTranslator forRelayUltimate(
            CloudEndpointConfig endpoint,
            Listener listener) {
        if (endpoint == null) {
            throw new IllegalArgumentException("Missing application relay configuration");
        }
        return new CaptionTranslator(
                "",
                listener,
                new MainDispatch(),
                new RealTransport(new TranslationClient(endpoint)),
                true,
                true,
                true);
    }

    /**
     * Colloquial relay profile with incremental preview off; the constructor recognises the
     * profile through the client and sets russianColloquial.
     */
    public static CaptionTranslator forRelayRussianColloquial(
            CloudEndpointConfig endpoint,
            Listener listener) {
        if (endpoint == null) throw new IllegalArgumentException(
                "Missing application relay configuration");
        return new CaptionTranslator(
                "",
                listener,
                new MainDispatch(),
                new RealTransport(new TranslationClient(
                        endpoint,
                        "russian-colloquial-v2")),
                false);
    }

    /**
     * Relay profile with incremental preview and optimized continuation on, ultimate off and
     * enhanced on.
     */
    public static CaptionTranslator forRelayQwenEnhanced(
            CloudEndpointConfig endpoint,
            Listener listener) {
        if (endpoint == null) throw new IllegalArgumentException(
                "Missing application relay configuration");
        return new CaptionTranslator(
                "",
                listener,
                new MainDispatch(),
                new RealTransport(new TranslationClient(
                        endpoint,
                        "qwen-enhanced-v1")),
                true,
                true,
                false,
                true);
    }

    CaptionTranslator(String apiKey, Listener listener, Dispatch dispatch, Transport transport) {
        this(apiKey, listener, dispatch, transport, false);
    }

    CaptionTranslator(
            String apiKey,
            Listener listener,
            Dispatch dispatch,
            Transport transport,
            boolean incrementalPreview) {
        this(apiKey, listener, dispatch, transport, incrementalPreview, false);
    }

    CaptionTranslator(
            String apiKey,
            Listener listener,
            Dispatch dispatch,
            Transport transport,
            boolean incrementalPreview,
            boolean optimizedContinuation) {
        this(
                apiKey,
                listener,
                dispatch,
                transport,
                incrementalPreview,
                optimizedContinuation,
                false);
    }

    CaptionTranslator(
            String apiKey,
            Listener listener,
            Dispatch dispatch,
            Transport transport,
            boolean incrementalPreview,
            boolean optimizedContinuation,
            boolean ultimate) {
        this(
                apiKey,
                listener,
                dispatch,
                transport,
                incrementalPreview,
                optimizedContinuation,
                ultimate,
                false);
    }

    /**
     * Each mode flag is gated on the ones it builds on, so ultimate or enhanced passed without
     * incrementalPreview and optimizedContinuation has no effect. A second lane is added only when
     * fork returns a non-null transport distinct from the first; otherwise all work goes through
     * one lane.
     */
    CaptionTranslator(
            String apiKey,
            Listener listener,
            Dispatch dispatch,
            Transport transport,
            boolean incrementalPreview,
            boolean optimizedContinuation,
            boolean ultimate,
            boolean enhanced) {
        if (listener == null || dispatch == null || transport == null) {
            throw new IllegalArgumentException("Required collaborator missing");
        }
        this.apiKey = apiKey == null ? "" : apiKey.trim();
        this.listener = listener;
        this.dispatch = dispatch;
        this.incrementalPreview = incrementalPreview;
        this.optimizedContinuation = incrementalPreview && optimizedContinuation;
        this.ultimate = incrementalPreview && optimizedContinuation && ultimate;
        this.enhanced = incrementalPreview && optimizedContinuation && enhanced;
        russianColloquial = transport instanceof RealTransport
                && "russian-colloquial-v2".equals(
                ((RealTransport) transport).client.translationProfileForCoordinator());
        lanes.add(new Lane(transport));
        Transport fork = transport.fork();
        if (fork != null && fork != transport) lanes.add(new Lane(fork));
    }

    /** Allows partial and final results to share one coordinated API lane. */
    public void partial(long id, String japanese, String source) {
        partial(id, japanese, source, false);
    }

    /**
     * Text is trimmed on the caller's thread; holdConfirmed counts only in enhanced mode.
     */
    void partial(
            long id,
            String japanese,
            String source,
            boolean holdConfirmed) {
        String text = normalize(japanese);
        onDispatch(() -> handlePartial(
                id,
                text,
                source,
                false,
                enhanced && holdConfirmed));
    }

    /**
     * A sealed, never-final source segment used only as authoritative preview.
     */
    public void sentenceDraft(long id, String japanese, String source) {
        sentenceDraft(id, japanese, source, false);
    }

    /**
     * Same path as a partial but flagged as a sealed sentence draft: it skips the meaningfulness
     * check and chunking, and identical text that arrived earlier as a plain partial is not
     * treated as a repeat.
     */
    void sentenceDraft(
            long id,
            String japanese,
            String source,
            boolean holdConfirmed) {
        String text = normalize(japanese);
        onDispatch(() -> handlePartial(
                id,
                text,
                source,
                true,
                enhanced && holdConfirmed));
    }

    public void finish(long id, String japanese, String source) {
        finish(id, japanese, source, TranslationContext.LatencyTrial.NONE);
    }

    /**
     * latencyTrial HOLD lets an existing hold prefetch be adopted, and CONTINUOUS marks an
     * enhanced continuous trial.
     */
    void finish(
            long id,
            String japanese,
            String source,
            TranslationContext.LatencyTrial latencyTrial) {
        String text = normalize(japanese);
        onDispatch(() -> handleFinal(id, text, source, latencyTrial));
    }

    /** Starts a cancellable hold-key final translation from the raw confirmed sentence. */
    void prefetchHeldFinal(
            long id,
            String japanese,
            String source,
            boolean sourceComplete) {
        String text = normalize(japanese);
        // Eligibility is checked on the caller's thread. The dispatched task then needs enhanced
        // mode, no existing entry for the id, nothing pending anywhere and an idle lane, so a
        // prefetch never displaces other work.
        if (!eligibleHeldSource(text, source)) return;
        onDispatch(() -> {
            if (closed || !enhanced || entries.containsKey(id) || hasPendingTranslation()) {
                return;
            }
            Lane free = null;
            for (Lane lane : lanes) {
                if (lane.active == null && !lane.transport.isBusy()) {
                    free = lane;
                    break;
                }
            }
            if (free == null) return;
            Entry entry = entry(id);
            // For an incomplete source, finding a predecessor that would become adjacent context
            // removes the just-created entry and gives up the prefetch.
            if (!sourceComplete) {
                pruneContext();
                prepareEnhancedAdjacentSource(id, entry, source, text);
                if (entry.adjacentSource != null) {
                    entries.remove(id);
                    return;
                }
            }
            // With sourceComplete the owner epoch is one past the current epoch, so start sends
            // the prefetch with empty context and records no context signature for it.
            entry.ownerEpoch = contextEpoch + (sourceComplete ? 1L : 0L);
            entry.latestText = text;
            entry.source = source;
            entry.holdCandidate = true;
            Request prefetch = request(id, text, source, true, entry.ownerEpoch);
            prefetch.holdPrefetch = true;
            prefetch.latencyTrial = TranslationContext.LatencyTrial.HOLD;
            start(prefetch, free);
        });
    }

    /** Ends an unpublished hold prefetch without cancelling ordinary active work. */
    void abandonHeldPrefetch(long id) {
        // Drops the entry only while it is still a hold candidate, and cancels the transport call
        // only when the active request for the id is the prefetch itself.
        onDispatch(() -> {
            Entry entry = entries.get(id);
            if (entry == null || !entry.holdCandidate) return;
            entries.remove(id);
            Request active = activeFor(id);
            if (active != null && active.holdPrefetch) cancelRequest(active);
        });
    }

    private void removeHeldCandidate(long id) {
        Entry entry = entries.get(id);
        if (entry == null || !entry.holdCandidate) return;
        entries.remove(id);
        Request active = activeFor(id);
        if (active != null && active.holdPrefetch) cancelRequest(active);
    }

    /**
     * Chinese needs at least 2 Han characters and no Cyrillic; Russian needs at least 5 Cyrillic
     * characters and no Han. Any Latin letter, a risk span found by the negation patterns or
     * ContinuousTranslationFacts, a trailing Chinese numeral, an open tail, a pending fragment
     * hold or a length over 2000 rules the text out.
     */
    static boolean eligibleHeldSource(String text, String source) {
        if (text.isEmpty() || text.length() > 2000
                || (!"zh".equals(source) && !"ru".equals(source))) return false;
        int[] counts = scriptCounts(text);
        boolean riskSpan = "zh".equals(source)
                ? EXPLICIT_NEGATION_ZH.matcher(text).find()
                || ContinuousTranslationFacts.hasChineseOffer(text)
                || HOLD_OPEN_CHINESE_NUMBER.matcher(text).find()
                : EXPLICIT_NEGATION_RU.matcher(text).find()
                || ContinuousTranslationFacts.containsRussianDiscountNegation(text);
        return ("zh".equals(source) ? counts[0] >= 2 && counts[1] == 0
                : counts[0] == 0 && counts[1] >= 5)
                && !riskSpan
                && !text.matches("(?s).*[A-Za-z].*")
                && !EnhancedCaptionPolicy.openTail(text, source)
                && EnhancedFragmentPolicy.holdMillis(text, source) == 0L;
    }

    /**
     * Drops every entry, queued final and the pending partial and cancels in-flight requests, but
     * keeps dialogue memory and the context epoch.
     */
    public void cancel() {
        onDispatch(this::clearWork);
    }

    /** Opens a new independent sequence of real-time speech inputs. */
    public void beginInput() {
        if (!enhanced) return;
        onDispatch(() -> {
            inputSealed = false;
            inputRound++;
        });
    }

    /**
     * Creates the entry if needed; a trusted owner keeps its epoch, while an untrusted one also
     * loses any remembered turn.
     */
    public void bindHistoryOwner(long id, boolean trusted) {
        if (!enhanced || id <= 0L) return;
        onDispatch(() -> {
            if (closed) return;
            Entry entry = entry(id);
            if (!trusted) {
                // An untrusted owner gets an epoch that no request can match.
                entry.ownerEpoch = -1L;
                removeContextTurn(id);
            }
        });
    }

    /**
     * Rejects further Enhanced partial input until a later beginInput().
     * In-flight non-final work is cancelled; submitted finals continue.
     */
    public void sealInput() {
        if (!enhanced) return;
        // Cancels in-flight non-final work, sparing finals and requests whose entry has already
        // submitted a final.
        onDispatch(() -> {
            inputSealed = true;
            pendingPartial = null;
            for (Lane lane : lanes) {
                Request request = lane.active;
                Entry owner = request == null ? null : entries.get(request.id);
                if (request != null && !request.terminal
                        && !request.finalRequest
                        && (owner == null || !owner.finalSubmitted)) {
                    cancelRequest(request);
                }
            }
        });
    }

    /** Clears dialogue memory. */
    public void resetContext() {
        onDispatch(this::resetContextInternal);
    }

    /** Provides the immediate predecessor source to Ultimate and Enhanced. */
    public void setAdjacentSourceContext(
            long id,
            long previousId,
            String source,
            String sourceCode) {
        if ((!ultimate && !enhanced) || id <= 0L) return;
        String text = normalize(source);
        onDispatch(() -> {
            if (closed) return;
            Entry entry = entries.get(id);
            // previousId must be positive and below id, and the text at most 240 characters and
            // tagged Chinese or Russian; anything else clears a stored predecessor instead of
            // setting one.
            if (previousId <= 0L || previousId >= id || text.isEmpty()
                    || text.length() > 240
                    || (!"zh".equals(sourceCode) && !"ru".equals(sourceCode))) {
                if (entry != null) entry.adjacentSource = null;
                return;
            }
            // Once the entry's final is submitted or completed, its predecessor is frozen.
            if (entry != null && (entry.finalSubmitted || entry.completed)) return;
            if (entry == null) entry = entry(id);
            AdjacentSourceContext current = entry.adjacentSource;
            // An identical predecessor keeps the existing object, because caches and in-flight
            // requests compare it by identity and a new instance would invalidate them.
            if (current != null && current.previousId == previousId
                    && current.source.sourceLanguage.equals(sourceCode)
                    && current.source.original.equals(text)) return;
            entry.adjacentSource = new AdjacentSourceContext(
                    previousId,
                    new AdjacentSource(sourceCode, text));
        });
    }

    /** Commits one displayed Ultimate revision into same-session predecessor memory. */
    public void acceptReviewedTranslation(
            long id,
            String source,
            String sourceCode,
            String sourceTranslation,
            String displayedTranslation) {
        // Ultimate mode only; the displayed text must be non-blank and at most 24000 characters.
        if (!ultimate || displayedTranslation == null || displayedTranslation.trim().isEmpty()
                || displayedTranslation.length() > 24000) {
            return;
        }
        onDispatch(() -> {
            Entry entry = entries.get(id);
            // Applies only to a completed final from the current epoch whose text, language and
            // cached translation exactly match what the caller reviewed, so a revision made
            // against an older version of the sentence is dropped.
            if (closed || entry == null || !entry.completed || !entry.finalSubmitted
                    || entry.cachedContextEpoch != contextEpoch
                    || !entry.latestText.equals(source)
                    || !entry.source.equals(sourceCode)
                    || !entry.cachedText.equals(source)
                    || !entry.cachedSource.equals(sourceCode)
                    || !entry.cachedTranslation.equals(sourceTranslation)) return;
            // The reviewed text replaces both the cache and the remembered turn; recording the
            // revision afterward keeps the cache reusable despite the revision bump that
            // rememberFinal makes.
            entry.cachedTranslation = displayedTranslation;
            rememberFinal(
                    id,
                    source,
                    sourceCode,
                    displayedTranslation,
                    contextEpoch);
            entry.cachedContextRevision = contextRevision;
        });
    }

    /**
     * Forgets an id: its pending partial, queued final, entry and remembered turn, plus any
     * adjacent or following links from other entries that point to it.
     */
    public void discard(long id) {
        onDispatch(() -> {
            if (closed) return;
            if (pendingPartial != null && pendingPartial.id == id) pendingPartial = null;
            removeQueuedFinal(id);
            entries.remove(id);
            if (ultimate || enhanced) {
                for (Entry entry : entries.values()) {
                    if (entry.adjacentSource != null
                            && entry.adjacentSource.previousId == id) {
                        entry.adjacentSource = null;
                    }
                }
            }
            if (enhanced) {
                for (Entry entry : entries.values()) {
                    if (entry.followingId == id) {
                        entry.followingSource = null;
                        entry.followingId = 0L;
                    }
                }
            }
            removeContextTurn(id);
            Request active = activeFor(id);
            if (active != null) {
                // An in-flight partial is cancelled, while an in-flight final is only suppressed:
                // it runs on, and its completion retires it without output.
                if (!active.finalRequest) cancelRequest(active);
                else active.suppressed = true;
            }
            drain();
        });
    }

    @Override
    public void close() {
        // Idempotent. Once closed is set, isCurrent is false for every request, so late transport
        // callbacks are ignored.
        onDispatch(() -> {
            if (closed) return;
            closed = true;
            clearWork();
            resetContextInternal();
            for (Lane lane : lanes) lane.transport.close();
            apiKey = "";
        });
    }

    /**
     * Wraps every state change. drain calls made inside the task return early because
     * mutationDepth is positive, and the single drain in finally covers them once the outermost
     * task ends, including when a listener re-enters through MainDispatch inline.
     */
    private void onDispatch(Runnable task) {
        dispatch.run(() -> {
            mutationDepth++;
            try {
                task.run();
            } finally {
                mutationDepth--;
                if (mutationDepth == 0) drain();
            }
        });
    }

    private void handlePartial(
            long id,
            String text,
            String requestedSource,
            boolean draftIsSentence,
            boolean holdConfirmed) {
        // Partials are ignored when closed, when enhanced input is sealed, or when empty; once a
        // final has been submitted for the id, later partials are ignored too.
        if (closed || (enhanced && inputSealed) || text.isEmpty()) return;
        Entry entry = entry(id);
        if (entry.finalSubmitted) return;
        String source = sourceOf(text, requestedSource, entry.source);
        boolean holdDraft = holdConfirmed && draftIsSentence;
        // The trial draft is kept only for Russian hold-confirmed sentence drafts;
        // ambiguousTimeContinuation and the continuous-trial uncertainty check in handleFinal read
        // it.
        entry.continuousTrial = holdConfirmed;
        if (holdDraft) entry.trialDraft = "ru".equals(source) ? text : "";
        if (enhanced) invalidateEnhancedFollowing(entry, text, source);
        if (enhanced) prepareEnhancedAdjacentSource(id, entry, source, text);
        if (entry.adjacentSource != null
                && !entry.adjacentSource.source.sourceLanguage.equals(source)) {
            entry.adjacentSource = null;
        }
        // A repeat of the same text and language is dropped, unless it upgrades a plain partial to
        // a sentence draft.
        if (entry.latestText.equals(text) && entry.source.equals(source)
                && (!draftIsSentence || entry.latestIsSentenceDraft)) return;
        // A revision that does not extend the previous text, e.g. "abc" followed by "abd", marks
        // the entry revised, which later makes its final a correction.
        boolean sourceVersionChanged = (ultimate || enhanced)
                && !entry.latestText.isEmpty()
                && (!entry.source.equals(source) || !text.startsWith(entry.latestText));
        if (sourceVersionChanged) entry.sourceRevised = true;
        // The stable length is the common prefix with the previous partial: "我们明天" followed by
        // "我们后天" gives 2. A language switch resets it to 0.
        entry.stableSourceLength = entry.source.equals(source)
                ? commonPrefix(entry.latestText, text) : 0;
        // Speech timing restarts on the first text or on a language switch; sustainedSpeech
        // measures elapsed time from here.
        if (entry.latestText.isEmpty() || !entry.source.equals(source)) {
            entry.speechStartedAt = dispatch.now();
        }
        // When the committed preview source is no longer a prefix, incremental mode rolls back to
        // the last chunk that still matches (all chunks on a language switch); otherwise the
        // preview is simply cleared.
        if (!entry.source.equals(source) || !text.startsWith(entry.previewSource)) {
            if (incrementalPreview) {
                boolean sourceChanged = !source.equals(entry.source);
                resetPreview(id, entry, text, !sourceChanged);
            } else {
                entry.previewSource = "";
                entry.previewTarget = "";
                entry.lastTailPreviewThrough = "";
            }
        }
        // A revision that leaves no committed preview lets the opening preview run again from
        // scratch.
        if (sourceVersionChanged && entry.previewSource.isEmpty()) {
            entry.previewStarted = false;
            entry.openingRefreshed = false;
            entry.openingPreviewLength = 0;
        }
        // A failed chunk is retried only after the text diverges from it.
        if (!text.startsWith(entry.failedPreviewThrough)) entry.failedPreviewThrough = "";
        entry.latestText = text;
        if (enhanced) entry.lastSourceAt = dispatch.now();
        entry.source = source;
        entry.latestIsSentenceDraft = draftIsSentence;
        if (pendingPartial != null && pendingPartial.id == id) pendingPartial = null;
        Request active = activeFor(id);
        // Russian hold-confirmed input that ContinuousTranslationFacts flags as uncertain, that
        // may continue the previous sentence's time expression, or that is a bare conditional
        // quantity in a plain partial gets no preview, and any in-flight partial is cancelled.
        if (holdConfirmed && "ru".equals(source)
                && (ContinuousTranslationFacts.uncertainty(null, text) != null
                || ambiguousTimeContinuation(entry, text, true)
                || (!draftIsSentence
                && ContinuousTranslationFacts.deferBareConditionalQuantity(text)))) {
            if (active != null && !active.finalRequest) cancelRequest(active);
            return;
        }
        if (holdDraft && adoptWholeTrialPreview(active, entry, text, source)) return;
        boolean replaced = false;
        // An in-flight partial in another language is cancelled; in ultimate and enhanced modes so
        // is one whose covered text is no longer a prefix of the new text.
        if (active != null
                && active.id == id
                && !active.finalRequest
                && !active.source.equals(source)) {
            cancelRequest(active);
            active = null;
            replaced = true;
        } else if ((ultimate || enhanced)
                && active != null
                && active.id == id
                && !active.finalRequest
                && !text.startsWith(active.previewThrough.isEmpty()
                ? active.text : active.previewThrough)) {
            cancelRequest(active);
            active = null;
            replaced = true;
        }
        if (enhanced && EnhancedFragmentPolicy.holdMillis(text, source) > 0L) {
            // Fragments still inside their hold window get no preview request.
            return;
        }
        // No request for a plain partial with fewer than 2 Han and fewer than 4 Cyrillic
        // characters, for text over 2000 characters, or for text whose cached translation is still
        // valid.
        if ((!draftIsSentence && !meaningfulPartial(text))
                || text.length() > 2000
                || (holdDraft
                ? reusableFinalCache(entry, text, source, true)
                : reusableCache(entry, text, source))) {
            if (replaced) drain();
            return;
        }
        // A sentence draft already in flight for the same text is left alone, except that a hold
        // draft replaces a request that was sending only a different slice.
        if (draftIsSentence && active != null
                && active.sameText(text, source)
                && (!holdDraft || active.previewInput.isEmpty()
                || active.previewInput.equals(text))) return;
        // pendingPartial is a single slot: the newest partial replaces any older one, which is
        // then never sent.
        pendingPartial = request(id, text, source, false, contextEpoch);
        pendingPartial.priorityDraft = holdDraft;
        if (holdDraft && active != null && !active.finalRequest) {
            // A priority draft replaces the in-flight partial.
            cancelRequest(active);
        }
        drain();
    }
    /**
     * Turns an in-flight whole-sentence partial into the plain whole-source request of a
     * continuous trial. It succeeds only when the request shares the entry's language, epoch,
     * context signature and adjacent and following objects, is neither chunked nor suppressed, and
     * the entry has no committed preview; true means no new request is needed.
     */
    private boolean adoptWholeTrialPreview(
            Request active,
            Entry entry,
            String text,
            String source) {
        pruneContext();
        if (active == null || active.finalRequest || !active.source.equals(source)
                || active.suppressed
                || active.creationEpoch != contextEpoch
                || entry.ownerEpoch != contextEpoch
                || !active.contextSignature.equals(contextSignature(entry.id))
                || active.adjacentSource != entry.adjacentSource
                || active.followingSource != entry.followingSource
                || !active.previewBase.isEmpty()
                || !entry.previewSource.isEmpty()) return false;
        // The request must be sending the whole text: previewInput has to be empty or equal to
        // text, and the policy must find that text equivalent to the new one.
        String whole = active.previewInput.isEmpty()
                ? active.text : active.previewInput;
        if (!EnhancedFragmentPolicy.equivalentFinalSource(
                whole, text, source, true) || !whole.equals(active.text)) return false;
        // Turn the in-flight whole-sentence preview into a plain whole-source request.
        active.continuousTrial = true;
        active.previewInput = "";
        active.previewThrough = "";
        active.commitsPreviewChunk = false;
        return true;
    }

    /**
     * Compares the edited entry with the entry having the largest lower id. It applies only when
     * both are in the current epoch and input round, the predecessor was a Russian continuous
     * trial with a stored draft, and its last source arrived within 4 s;
     * ContinuousTranslationFacts makes the final decision.
     */
    private boolean ambiguousTimeContinuation(
            Entry edited,
            String text,
            boolean sealed) {
        if (edited.ownerEpoch != contextEpoch || edited.inputRound != inputRound) {
            return false;
        }
        Entry previous = null;
        for (Entry candidate : entries.values()) {
            if (candidate.id < edited.id
                    && (previous == null || candidate.id > previous.id)) {
                previous = candidate;
            }
        }
        if (previous == null || !previous.continuousTrial
                || !"ru".equals(previous.source)
                || previous.ownerEpoch != edited.ownerEpoch
                || previous.inputRound != edited.inputRound
                || previous.trialDraft.isEmpty()
                || dispatch.now() - previous.lastSourceAt > 4000L) return false;
        return ContinuousTranslationFacts.uncertainTimeContinuation(
                previous.latestText, text, sealed);
    }
    private void handleFinal(
            long id,
            String text,
            String requestedSource,
            TranslationContext.LatencyTrial latencyTrial) {
        if (closed) return;
        // Empty or over-long finals create no entry; they only report an issue.
        if (text.isEmpty()) {
            listener.onIssue(id, "没有听清这句话，请再说一次。");
            return;
        }
        if (text.length() > 2000) {
            listener.onIssue(id, "这句话太长，请分成短句。");
            return;
        }
        Entry held = entries.get(id);
        // A hold prefetch is adopted only by a HOLD final of the same text and language in the
        // current epoch; any other final drops the candidate and cancels its prefetch before a
        // normal entry takes over.
        if (held != null && held.holdCandidate) {
            if (latencyTrial == TranslationContext.LatencyTrial.HOLD
                    && held.ownerEpoch == contextEpoch
                    && held.source.equals(requestedSource)
                    && held.latestText.equals(text)) {
                held.holdCandidate = false;
                held.inputRound = inputRound;
            } else {
                removeHeldCandidate(id);
            }
        }
        Entry entry = entry(id);
        String source = sourceOf(text, requestedSource, entry.source);
        entry.continuousTrial =
                enhanced
                        && latencyTrial == TranslationContext.LatencyTrial.CONTINUOUS;
        if (enhanced) invalidateEnhancedFollowing(entry, text, source);
        if (enhanced) prepareEnhancedAdjacentSource(id, entry, source, text);
        if (entry.adjacentSource != null
                && !entry.adjacentSource.source.sourceLanguage.equals(source)) {
            entry.adjacentSource = null;
        }
        // A repeated final for a completed entry is dropped when the cache matches it, or when the
        // entry ended uncertain for the same text, so the same warning is not published twice.
        if (entry.completed
                && (entry.matchesCache(text, source)
                || (entry.uncertain && entry.latestText.equals(text)
                && entry.source.equals(source)))) return;
        entry.uncertain = false;
        // A correction is a final that revised its source, switched language, stopped extending
        // the partials, or by content policy needs a whole-sentence translation; corrections do
        // not reuse chunked previews.
        boolean correction =
                (ultimate || enhanced)
                        && (entry.sourceRevised
                        || !entry.source.equals(source)
                        || (!entry.latestText.isEmpty()
                        && !text.startsWith(entry.latestText))
                        || (enhanced
                ? EnhancedCaptionPolicy.requiresWholeFinal(
                        text, source, entry.previewSource)
                : sensitiveInput(text, source)
                || ("ru".equals(source) ? REFLOW_RU : REFLOW_ZH)
                .matcher(text).find()));
        // Any remembered turn for this id is dropped while the sentence is translated again; this
        // bumps the revision.
        removeContextTurn(id);
        // In optimized continuation, the committed preview is rolled back when the final no longer
        // extends it.
        if (optimizedContinuation && (!entry.source.equals(source)
                || !text.startsWith(entry.previewSource))) {
            resetPreview(id, entry, text, entry.source.equals(source));
        }
        entry.latestText = text;
        if (enhanced) entry.lastSourceAt = dispatch.now();
        entry.source = source;
        entry.finalSubmitted = true;
        entry.completed = false;
        if (pendingPartial != null && pendingPartial.id == id) {
            pendingPartial = null;
        }
        // Keeps at most one queued final per id.
        removeQueuedFinal(id);
        pruneContext();
        Request sharedActive = activeFor(id);
        // A Russian continuous trial is checked against its trial draft before any request is
        // made.
        String holdFailure = entry.continuousTrial && "ru".equals(source)
                ? ContinuousTranslationFacts.uncertainty(entry.trialDraft, text)
                : null;
        if (entry.continuousTrial && "ru".equals(source) && holdFailure == null
                && ambiguousTimeContinuation(entry, text, false)) {
            holdFailure = "两段原话的时间关系需确认，请对方连起来再说一次。";
        }
        // The uncertain path cancels the in-flight request and completes with a message. If a
        // valid whole-source translation exists for the earlier completed fragments, it is shown
        // first with the message in full-width parentheses: cached "好的。" and message "X。" give
        // "好的（X）".
        if (holdFailure != null) {
            if (sharedActive != null) cancelRequest(sharedActive);
            if (!closed && entries.get(id) == entry && entry.latestText.equals(text)) {
                String completedFragments = entry.trialDraft;
                String fallback = !completedFragments.isEmpty()
                        && !completedFragments.equals(text)
                        && entry.cachedWholeSource
                        && reusableFinalCache(entry, completedFragments, source, true)
                        && !needsOutputRepair(
                        completedFragments,
                        source,
                        "zh",
                        entry.cachedTranslation,
                        true) ? entry.cachedTranslation : "";
                finishUncertain(entry, fallback.isEmpty()
                        ? holdFailure
                        : fallback.replaceFirst("[。.]$", "")
                        + "（" + holdFailure.replaceFirst("。$", "") + "）");
            }
            return;
        }
        // This final may in turn become following context for the previous entry's held final.
        if (enhanced) attachEnhancedFollowing(id, entry, source, text);

        // An in-flight final for the same text, language, epoch and context objects is kept as it
        // is.
        if (sharedActive != null && sharedActive.finalRequest
                && sharedActive.sameText(text, source)
                && sharedActive.creationEpoch
                == (enhanced ? entry.ownerEpoch : contextEpoch)
                && (!enhanced
                || sharedActive.adjacentSource == entry.adjacentSource)
                && (!sharedActive.holdPrefetch
                || (sharedActive.contextSignature.equals(contextSignature(id))
                && sharedActive.followingSource == entry.followingSource))) {
            return;
        }
        if (entry.continuousTrial) {
            adoptWholeTrialPreview(sharedActive, entry, text, source);
        }

        // An in-flight partial for exactly the same whole source and context is promoted in place
        // instead of being resent; a correction may promote only an unchunked request.
        if (sharedActive != null
                && (!russianColloquial || !"ru".equals(source)
                || sharedActive.finalRequest)
                && sharedActive.id == id
                && sharedActive.previewThrough.isEmpty()
                && sameFinalRequestSource(
                sharedActive, text, source, entry.continuousTrial)
                && sharedActive.creationEpoch == contextEpoch
                && (enhanced
                ? sharedActive.contextSignature.equals(contextSignature(id))
                : sharedActive.contextRevision == contextRevision)
                && (!enhanced
                || (sharedActive.adjacentSource == entry.adjacentSource
                && sharedActive.followingSource == entry.followingSource))
                && (!enhanced || entry.ownerEpoch == contextEpoch)
                && (!correction
                || ((ultimate || enhanced)
                && sharedActive.previewInput.isEmpty()
                && sharedActive.previewBase.isEmpty()))) {
            // Promotion re-arms the deadline with what remains of the final budget: a request
            // started 2000 ms ago gets 10000 ms more, and never less than 1 ms.
            if (!sharedActive.finalRequest) {
                sharedActive.finalRequest = true;
                sharedActive.continuousTrial = entry.continuousTrial;
                if (entry.continuousTrial) {
                    sharedActive.latencyTrial = latencyTrial;
                }
                dispatch.remove(sharedActive.deadline);
                dispatch.later(
                        sharedActive.deadline,
                        Math.max(
                                1L,
                                FINAL_DEADLINE_MS
                                        - (dispatch.now()
                                        - sharedActive.startedAt)));
            }
            return;
        }
        // A tail-only final is an enhanced one whose cache came from a whole-source preview and
        // whose text is neither an open tail nor still inside a fragment hold.
        boolean tailOnlyFinal = enhanced && entry.cachedWholeSource
                && !EnhancedCaptionPolicy.openTail(text, source)
                && EnhancedFragmentPolicy.holdMillis(text, source) == 0L;
        // For a Russian continuous trial, a question that differs from the cached statement only
        // in its final mark may reuse the cached translation turned into a question.
        String alternative = entry.continuousTrial && tailOnlyFinal
                ? cachedAlternativeQuestion(entry, text, source) : "";
        String replacementTranslation = alternative.isEmpty()
                ? entry.cachedTranslation : alternative;
        // Publishes the cached translation as the final without an API call, provided the cache is
        // still valid for the current context and every output, number, repair and question-mark
        // check passes; colloquial Russian never takes this path.
        if (!(russianColloquial && "ru".equals(source))
                && (!correction || ((ultimate || enhanced)
                && entry.previewSource.isEmpty()) || tailOnlyFinal)
                && (!enhanced || entry.cachedWholeSource)
                && (!alternative.isEmpty()
                || reusableFinalCache(
                entry, text, source, entry.continuousTrial))
                && !needsOutputRepair(
                text,
                source,
                "ru".equals(source) ? "zh" : "ru",
                replacementTranslation, entry.continuousTrial)
                && (!(ultimate || enhanced)
                || !hasNumericConflict(
                text, source, replacementTranslation, entry.continuousTrial))
                && (!enhanced || TranslationOutputGuard.acceptableEnhancedRepair(
                text,
                source,
                "ru".equals(source) ? "zh" : "ru",
                replacementTranslation,
                replacementTranslation, entry.continuousTrial))
                && (!enhanced || !containsQuestion(text)
                || containsQuestion(replacementTranslation))) {
            if (sharedActive != null && sharedActive.id == id) {
                cancelRequest(sharedActive);
            }
            entry.completed = true;
            if (enhanced) entry.cachedText = text;
            if (!alternative.isEmpty()) entry.cachedTranslation = alternative;
            if (enhanced) {
                listener.onOutputCheck(
                        id, alternative.isEmpty()
                                ? "enhanced_final_reused"
                                : "continuous_alternative_question_reused");
            }
            // The listener call above can re-enter the translator, so the entry is checked again
            // before the result is remembered and published.
            if (!closed && entries.get(id) == entry
                    && entry.finalSubmitted && entry.latestText.equals(text)
                    && entry.source.equals(source)) {
                rememberFinal(
                        id,
                        text,
                        source,
                        entry.cachedTranslation,
                        entry.cachedContextEpoch);
                listener.onTranslation(id, entry.cachedTranslation, true);
                drain();
            }
            return;
        }
        if (sharedActive != null) cancelRequest(sharedActive);
        // With 8 finals already queued this one is dropped: finalSubmitted is cleared so the same
        // sentence can be submitted again.
        if (finals.size() >= MAX_FINAL_QUEUE) {
            entry.finalSubmitted = false;
            diagnostic(id, "overflow", 0L);
            listener.onIssue(id, "翻译等待较多，这句尚未翻译；原文已保留，请稍后重试。");
            drain();
            return;
        }
        Request finalRequest =
                request(id, text, source, true, contextEpoch);
        if (enhanced) finalRequest.latencyTrial = latencyTrial;
        // A fragment hold delays the final. The ready time is kept while the text is unchanged: a
        // 800 ms hold first seen at 1000 gives 1800, and a repeat at 1500 still waits only until
        // 1800.
        if (enhanced && !inputSealed && entry.ownerEpoch == contextEpoch
                && entry.followingSource == null) {
            long hold = EnhancedFragmentPolicy.holdMillis(text, source);
            if (hold > 0L) {
                if (!text.equals(entry.fragmentHoldText)) {
                    entry.fragmentHoldText = text;
                    entry.fragmentReadyAt = dispatch.now() + hold;
                }
                finalRequest.notBefore = entry.fragmentReadyAt;
            }
        }
        // Continuation from the committed preview: if the final equals the preview source, the
        // preview text is published without an API call; otherwise only the new suffix is sent, so
        // preview "A，" and final "A，B" send "B" and append its translation to the preview.
        if (optimizedContinuation && !correction
                && !entry.previewSource.isEmpty()
                && !entry.previewTarget.isEmpty()
                && text.startsWith(entry.previewSource)) {
            String suffix = text.substring(entry.previewSource.length()).trim();
            if (suffix.isEmpty() && !needsOutputRepair(text, source,
                    "ru".equals(source) ? "zh" : "ru", entry.previewTarget,
                    entry.continuousTrial)) {
                entry.completed = true;
                entry.cachedText = text;
                entry.cachedSource = source;
                entry.cachedTranslation = entry.previewTarget;
                if (enhanced) entry.cachedWholeSource = false;
                entry.cachedContextEpoch = contextEpoch;
                rememberFinal(
                        id,
                        text,
                        source,
                        entry.previewTarget,
                        contextEpoch);
                entry.cachedContextRevision = contextRevision;
                listener.onTranslation(id, entry.previewTarget, true);
                drain();
                return;
            }
            if (!suffix.isEmpty()) {
                finalRequest.previewInput = suffix;
                finalRequest.previewBase = entry.previewTarget;
                finalRequest.retainsFinalPrefix = true;
            }
        }
        // Example: two lanes, one running a partial and one a final, and this new final queued
        // gives 0 free lanes and 1 queued, so the partial is cancelled.
        finals.addLast(finalRequest);
        if (sharedActive == null) {
            int freeLanes = 0;
            for (Lane candidate : lanes) {
                if (candidate.active == null && !candidate.transport.isBusy()) {
                    freeLanes++;
                }
            }
            if (finals.size() > freeLanes) {
                for (Lane candidate : lanes) {
                    if (candidate.active != null && !candidate.active.terminal
                            && !candidate.active.finalRequest) {
                        // Free a lane held by a partial for the queued final.
                        cancelRequest(candidate.active);
                        break;
                    }
                }
            }
        }
        diagnostic(id, "queued", 0L);
        drain();
    }

    /**
     * True while a partial waits, a final is queued, or a lane runs a non-terminal request; a lane
     * that is only waiting for its transport to settle does not count.
     */
    public boolean hasPendingTranslation() {
        if (closed) return false;
        if (pendingPartial != null || !finals.isEmpty()) return true;
        for (Lane lane : lanes) {
            if (lane.active != null && !lane.active.terminal) return true;
        }
        return false;
    }

    /**
     * Starts work on free lanes: finals queued too long are expired first, then each idle lane
     * takes a ready final, and only then may the pending partial start. Outside enhanced mode any
     * queued final blocks partials.
     */
    private void drain() {
        dispatch.remove(drainAction);
        scheduledEnhancedDrainAt = Long.MAX_VALUE;
        if (closed || mutationDepth > 0) return;
        expireWaiting();
        for (Lane lane : lanes) {
            if (lane.active == null && !lane.transport.isBusy() && !finals.isEmpty()) {
                Request finalRequest = pollReadyFinal();
                if (finalRequest != null) start(finalRequest, lane);
            }
        }
        // Enhanced finals still held by notBefore get a drain scheduled for the earliest release
        // time.
        if (enhanced && !finals.isEmpty()) {
            long earliestReadyAt = Long.MAX_VALUE;
            for (Request request : finals) {
                if (request.notBefore > dispatch.now()) {
                    earliestReadyAt = Math.min(earliestReadyAt, request.notBefore);
                }
            }
            if (earliestReadyAt != Long.MAX_VALUE) {
                scheduleDrain(Math.max(1L, earliestReadyAt - dispatch.now()));
            }
        }
        scheduleQueueDeadline();
        if (!finals.isEmpty() && !enhanced) return;

        Request partial = pendingPartial;
        if (partial == null) return;
        Entry entry = entries.get(partial.id);
        // The pending partial is dropped when its entry is gone, has submitted a final, or is
        // already cached.
        if (entry == null || entry.finalSubmitted || reusableCache(entry, partial.text, partial.source)) {
            pendingPartial = null;
            return;
        }
        // Only one request per id is in flight at a time.
        if (activeFor(partial.id) != null) return;
        // A partial waits while another partial is in flight, except a priority draft when no
        // final is queued.
        if (!partial.priorityDraft || !finals.isEmpty()) {
            for (Lane lane : lanes) {
                if (lane.active != null && !lane.active.terminal && !lane.active.finalRequest) return;
            }
        }

        Lane free = null;
        for (Lane lane : lanes) {
            if (lane.active == null && !lane.transport.isBusy()) {
                free = lane;
                break;
            }
        }
        if (free == null) return;
        // Once an entry's preview has started, plain partials use the mode's interval; the opening
        // preview and sentence drafts use the fast one.
        long partialInterval = entry.previewStarted && !entry.latestIsSentenceDraft
                ? (enhanced ? 300L
                : ultimate ? ULTIMATE_PARTIAL_INTERVAL_MS : PARTIAL_INTERVAL_MS)
                : FAST_PARTIAL_INTERVAL_MS;
        // With a 700 ms interval and the last partial started 500 ms ago, drain reschedules itself
        // in 200 ms; priority drafts do not wait.
        long wait = partialInterval - (dispatch.now() - lastPartialStart);
        if (wait > 0L && !partial.priorityDraft) {
            scheduleDrain(wait);
            return;
        }
        pendingPartial = null;

        boolean tailRefresh = false;
        // Plain partials are chunked: a committed chunk boundary once speech is sustained,
        // otherwise a rolling tail preview. A boundary equal to the length of the last failed
        // chunk is not retried.
        if (!entry.latestIsSentenceDraft) {
            boolean sustained = !incrementalPreview || sustainedSpeech(entry);
            int boundary = sustained ? nextPreviewBoundary(entry) : 0;
            if (incrementalPreview && boundary == entry.failedPreviewThrough.length()) {
                boundary = 0;
            }
            partial.commitsPreviewChunk = boundary > 0;
            // Without a committed chunk, preview the stable rolling tail.
            if (!partial.commitsPreviewChunk && sustained && usesRollingTail(entry)) {
                // When a rolling tail applies but has not grown enough, nothing is sent.
                boundary = nextTailBoundary(entry);
                if (boundary == 0) return;
            }
            // With no boundary after the preview has started, the only request left is a one-time
            // refresh of a longer stable opening.
            if (incrementalPreview && boundary == 0 && entry.previewStarted) {
                String refresh = stableOpeningRefresh(entry);
                if (refresh.isEmpty()) return;
                partial = new Request(partial.id, refresh, partial.source, false,
                        partial.creationEpoch, partial.queuedAt, partial.adjacentSource);
                partial.continuousTrial = entry.continuousTrial;
                tailRefresh = true;
            }
            // Example: previewSource "A，" and text "A，B，C" with boundary 4 give previewThrough
            // "A，B，" and previewInput "B，". An empty slice or a repeat of the failed chunk sends
            // nothing.
            if (boundary > 0) {
                partial.previewThrough = partial.text.substring(0, boundary);
                partial.previewInput = partial.text.substring(
                        entry.previewSource.length(), boundary).trim();
                partial.previewBase = entry.previewTarget;
                if (partial.previewInput.isEmpty()) return;
                if (incrementalPreview
                        && partial.previewThrough.equals(entry.failedPreviewThrough)) {
                    return;
                }
            }
        }
        // Base incremental mode marks sensitive text so its deltas are not streamed and skips
        // sensitive non-chunk partials; in ultimate and enhanced modes an open tail sends nothing.
        if (incrementalPreview) {
            String requestText = partial.previewInput.isEmpty()
                    ? partial.text : partial.previewInput;
            partial.holdStreamingPreview =
                    !ultimate && !enhanced && sensitiveInput(
                            requestText, partial.source);
            if (!entry.latestIsSentenceDraft
                    && (enhanced
                    ? EnhancedCaptionPolicy.openTail(requestText, partial.source)
                    : ultimate && openUltimateTail(requestText, partial.source))) return;
            if (partial.holdStreamingPreview && !partial.commitsPreviewChunk
                    && !entry.latestIsSentenceDraft) return;
        }

        // A tail preview records how far it reached, so the next tail must grow past it.
        if (!partial.previewThrough.isEmpty() && !partial.commitsPreviewChunk) {
            entry.lastTailPreviewThrough = partial.previewThrough;
        }
        // Opening bookkeeping: a refresh happens once per entry, and an unchunked preview records
        // its length as the opening length.
        if (incrementalPreview && !entry.latestIsSentenceDraft) {
            if (tailRefresh) entry.openingRefreshed = true;
            else if (partial.previewThrough.isEmpty()) {
                entry.openingPreviewLength = partial.text.length();
            }
        }
        lastPartialStart = dispatch.now();
        entry.previewStarted = true;
        start(partial, free);
    }
    /**
     * Outside enhanced mode finals leave in FIFO order. In enhanced mode the first ready final
     * leaves: one is ready when input is sealed, its epoch is stale or its notBefore has passed,
     * and the others keep their place.
     */
    private Request pollReadyFinal() {
        if (!enhanced) return finals.removeFirst();
        Iterator<Request> iterator = finals.iterator();
        while (iterator.hasNext()) {
            Request request = iterator.next();
            if (inputSealed || request.creationEpoch != contextEpoch
                    || request.notBefore <= dispatch.now()) {
                iterator.remove();
                return request;
            }
        }
        return null;
    }

    /**
     * Enhanced mode keeps only the earliest pending drain; outside it every call posts another
     * delayed drain, and each drain removes all of them when it starts.
     */
    private void scheduleDrain(long delay) {
        if (!enhanced) {
            dispatch.later(drainAction, delay);
            return;
        }
        long at = dispatch.now() + delay;
        if (at < scheduledEnhancedDrainAt) {
            scheduledEnhancedDrainAt = at;
            dispatch.remove(drainAction);
            dispatch.later(drainAction, delay);
        }
    }

    /**
     * Occupies the lane, builds the context, arms the deadline and hands the request to the
     * transport with callbacks wired back through onDispatch. Context is attached only when the
     * request's epoch is current and, in enhanced mode, its owner's epoch too; otherwise an empty
     * context is sent.
     */
    private void start(Request request, Lane lane) {
        lane.active = request;
        request.lane = lane;
        request.startedAt = dispatch.now();
        Entry owner = entries.get(request.id);
        // A following source that no longer validates is dropped from the request and, if its
        // owner still holds the same object, from the owner as well.
        if (enhanced && request.followingSource != null && !validEnhancedFollowing(
                request.id, owner, request.text, request.source,
                request.followingSource)) {
            if (owner != null && owner.followingSource == request.followingSource) {
                owner.followingSource = null;
                owner.followingId = 0L;
            }
            request.followingSource = null;
        }
        TranslationContext context = request.creationEpoch == contextEpoch
                && (!enhanced || owner != null && owner.ownerEpoch == contextEpoch)
                ? snapshotRequestContext(request) : TranslationContext.empty();
        context = context.withLatencyTrial(request.latencyTrial);
        request.contextRevision = contextRevision;
        if (enhanced && (!request.holdPrefetch || request.creationEpoch == contextEpoch)) {
            request.contextSignature = contextSignature(request.id);
        }
        // Records whether the request left as a final; a partial promoted later keeps false here,
        // which sends its failed output checks through the recheck branch in complete.
        request.dispatchedFinalSentence = request.finalRequest;
        diagnostic(request.id, request.holdPrefetch ? "hold_prefetch_started" : "started",
                Math.max(0L, dispatch.now() - request.queuedAt));
        // The diagnostic listener may re-enter and retire this request; a suppressed or discarded
        // request is retired without reaching the transport.
        if (!isCurrent(request)) return;
        if (request.suppressed || !entries.containsKey(request.id)) {
            retire(request, true);
            return;
        }
        request.deadline = () -> timeout(request);
        dispatch.later(request.deadline, request.finalRequest
                ? FINAL_DEADLINE_MS : PARTIAL_DEADLINE_MS);
        try {
            // A chunked request sends only its slice; the target language is the other of zh and
            // ru.
            lane.transport.translate(
                    request.previewInput.isEmpty() ? request.text : request.previewInput,
                    request.source,
                    "ru".equals(request.source) ? "zh" : "ru",
                    apiKey,
                    context,
                    request.finalRequest,
                    new Transport.Callback() {
                        @Override
                        public void outputCheck(String check) {
                            // Every callback re-enters through onDispatch and drops output from
                            // requests that are no longer current, suppressed, or still
                            // unconfirmed hold prefetches.
                            onDispatch(() -> {
                                if (isCurrent(request) && !request.suppressed
                                        && !holdUnconfirmed(request)) {
                                    listener.onOutputCheck(request.id, check);
                                }
                            });
                        }

                        @Override
                        public void timing(long firstNanos, long totalNanos, boolean fresh) {
                            onDispatch(() -> {
                                if (isCurrent(request) && !request.suppressed
                                        && !holdUnconfirmed(request)) {
                                    listener.onTiming(request.id, firstNanos, totalNanos, fresh);
                                }
                            });
                        }

                        @Override
                        public void delta(String text) {
                            onDispatch(() -> {
                                if (!isCurrent(request)) return;
                                Entry entry = entries.get(request.id);
                                // Deltas are shown only for displayable, non-held requests whose
                                // language mix passes acceptsPreviewLanguage.
                                if (holdUnconfirmed(request) || !displayable(request, entry)
                                        || request.holdStreamingPreview
                                        || !acceptsPreviewLanguage(request, text)) return;
                                if (ultimate || enhanced) {
                                    // Ultimate and enhanced modes stream only the part before any
                                    // number that may still be growing or does not match the
                                    // source.
                                    String tail = enhanced
                                            ? streamableEnhancedText(request, text)
                                            : streamableUltimateText(request, text);
                                    if (!tail.trim().isEmpty()) {
                                        if (enhanced) {
                                            entry.presentedSource = request.text;
                                            entry.presentedTarget =
                                                    request.previewWith(tail);
                                        }
                                        listener.onRevisableTailPreview(
                                                request.id,
                                                request.previewBase,
                                                request.previewWith(tail),
                                                false);
                                    }
                                } else if (incrementalPreview && !request.previewThrough.isEmpty()) {
                                    // Base incremental mode hides the streaming text of a first
                                    // committed chunk; chunks after it stream behind the committed
                                    // text.
                                    if (!request.commitsPreviewChunk || !request.previewBase.isEmpty()) {
                                        listener.onIncrementalPreview(
                                                request.id,
                                                request.previewBase,
                                                request.previewWith(text),
                                                false);
                                    }
                                } else {
                                    listener.onTranslation(request.id, request.previewWith(text), false);
                                }
                            });
                        }

                        @Override
                        public void complete(String translation) {
                            onDispatch(() -> {
                                String itemTranslation = translation;
                                if (!isCurrent(request)) return;
                                Entry entry = entries.get(request.id);
                                if (entry == null || request.suppressed) {
                                    diagnostic(request.id, "completed",
                                            Math.max(0L, request.startedAt - request.queuedAt));
                                    retire(request, false);
                                    return;
                                }
                                // A hold prefetch whose output fails its checks ends through
                                // finishFailedPrefetch instead of being cached.
                                if (request.holdPrefetch
                                        && !acceptableHeldOutput(request, translation)) {
                                    finishFailedPrefetch(request, entry, false);
                                    return;
                                }
                                String checkedSource = request.previewInput.isEmpty()
                                        ? request.text : request.previewInput;
                                // A partial whose numbers, or in a Russian continuous trial whose
                                // protected facts, conflict with its source is not shown; its
                                // chunk is marked failed so drain does not send it again
                                // unchanged.
                                if ((ultimate || enhanced) && !request.finalRequest
                                        && (hasNumericConflict(
                                        checkedSource,
                                        request.source,
                                        translation,
                                        request.continuousTrial)
                                        || (request.continuousTrial
                                        && "ru".equals(request.source)
                                        && ContinuousTranslationFacts.protectedConflict(
                                        checkedSource,
                                        request.source,
                                        "zh",
                                        translation)))) {
                                    entry.failedPreviewThrough = request.previewThrough;
                                } else if (!request.previewThrough.isEmpty()) {
                                    if (incrementalPreview) {
                                        finishIncrementalPreview(request, entry, translation);
                                    } else if (displayable(request, entry) && !translation.trim().isEmpty()
                                            && acceptsPreviewLanguage(request, translation)) {
                                        String preview = request.previewWith(translation);
                                        if (request.commitsPreviewChunk) {
                                            entry.previewSource = request.previewThrough;
                                            entry.previewTarget = preview;
                                            entry.lastTailPreviewThrough = "";
                                            // After committing a chunk, another partial is queued
                                            // at once when the current text already has a further
                                            // boundary.
                                            boolean pendingBoundary = previewBoundary(entry) > 0
                                                    || tailPreviewBoundary(entry) > 0;
                                            if (pendingPartial == null && !entry.latestIsSentenceDraft
                                                    && pendingBoundary) {
                                                pendingPartial = request(
                                                        request.id,
                                                        entry.latestText,
                                                        entry.source,
                                                        false,
                                                        contextEpoch);
                                            }
                                        }
                                        if (request.previewBase.isEmpty()) {
                                            listener.onChunkPreviewReady(request.id, preview);
                                        } else {
                                            listener.onTrailingPreviewReady(
                                                    request.id,
                                                    request.previewBase,
                                                    preview);
                                        }
                                    }
                                } else if (request.finalRequest
                                        && !request.dispatchedFinalSentence
                                        && (needsOutputRepair(
                                        request.text,
                                        request.source,
                                        "ru".equals(request.source) ? "zh" : "ru",
                                        translation, request.continuousTrial)
                                        || ((ultimate || enhanced) && hasNumericConflict(request.text,
                                        request.source, translation, request.continuousTrial))
                                        || (enhanced && !TranslationOutputGuard
                                        .acceptableEnhancedRepair(
                                                request.text,
                                                request.source,
                                                "ru".equals(request.source) ? "zh" : "ru",
                                                translation,
                                                translation, request.continuousTrial)))) {
                                    // A promoted partial whose output fails a check: its text is
                                    // still shown as non-final when the numeric and enhanced
                                    // repair checks pass, then the request is retired and a fresh
                                    // final for the same source goes to the front of the queue.
                                    if ((!(ultimate || enhanced)
                                            || !hasNumericConflict(
                                            request.text,
                                            request.source,
                                            translation,
                                            request.continuousTrial))
                                            && (!enhanced || TranslationOutputGuard
                                            .acceptableEnhancedRepair(
                                                    request.text,
                                                    request.source,
                                                    "ru".equals(request.source) ? "zh" : "ru",
                                                    translation,
                                                    translation,
                                                    request.continuousTrial))) {
                                        listener.onTranslation(request.id, translation, false);
                                    }
                                    // The listener may have re-entered; stop if this request was
                                    // retired, suppressed, or its entry replaced.
                                    if (!isCurrent(request)) return;
                                    if (request.suppressed || entries.get(request.id) != entry) {
                                        retire(request, false);
                                        return;
                                    }
                                    listener.onOutputCheck(request.id, "promoted_draft_recheck");
                                    if (!isCurrent(request)) return;
                                    if (request.suppressed || entries.get(request.id) != entry) {
                                        retire(request, false);
                                        return;
                                    }
                                    // Retire the promoted draft, then queue a fresh final to recheck it.
                                    retire(request, false);
                                    // No recheck when the entry's text, language or submission
                                    // changed meanwhile.
                                    if (closed || entries.get(request.id) != entry
                                            || !sameFinalRequestSource(
                                            request,
                                            entry.latestText,
                                            entry.source,
                                            request.continuousTrial)
                                            || !entry.source.equals(request.source)
                                            || !entry.finalSubmitted) {
                                        return;
                                    }
                                    // The recheck is subject to the same queue bound as a new
                                    // final.
                                    if (finals.size() >= MAX_FINAL_QUEUE) {
                                        entry.finalSubmitted = false;
                                        diagnostic(
                                                request.id,
                                                "recheck_backlog",
                                                Math.max(0L, request.startedAt - request.queuedAt));
                                        listener.onIssue(
                                                request.id,
                                                "这句译文需要重新校验，当前等待较多；原文已保留，请重试。");
                                        return;
                                    }
                                    Request recheck = request(
                                            request.id,
                                            enhanced ? entry.latestText : request.text,
                                            request.source,
                                            true,
                                            request.creationEpoch);
                                    if (request.continuousTrial) {
                                        recheck.latencyTrial =
                                                TranslationContext.LatencyTrial.CONTINUOUS;
                                    }
                                    finals.addFirst(recheck);
                                    drain();
                                    return;
                                } else {
                                    // A suffix-only final is appended to the committed preview
                                    // text.
                                    if (request.retainsFinalPrefix) {
                                        itemTranslation = request.previewWith(translation);
                                    }
                                    // Keeps the exact text already presented when the policy finds
                                    // it equivalent, so the final matches what is on screen.
                                    if (enhanced && request.finalRequest
                                            && entry.presentedSource.equals(request.text)
                                            && EnhancedFragmentPolicy.equivalentPresentation(
                                            entry.presentedTarget, itemTranslation)) {
                                        itemTranslation = entry.presentedTarget;
                                    }
                                    // The cache is keyed on the entry's latest text when the
                                    // policy finds it equivalent to what was sent, so the next
                                    // final of that text hits the cache.
                                    String cacheSource = enhanced && request.finalRequest
                                            && EnhancedFragmentPolicy.equivalentFinalSource(
                                            request.text,
                                            entry.latestText,
                                            request.source,
                                            request.continuousTrial)
                                            ? entry.latestText : request.text;
                                    // Continuous-trial finals are rejected when the transport
                                    // returned the guard message itself, or when numbers (Russian
                                    // sources) or protected facts conflict; the entry then
                                    // completes as uncertain.
                                    if (request.continuousTrial && request.finalRequest) {
                                        boolean russian = "ru".equals(request.source);
                                        String guardFailure =
                                                "数字、时间或否定含义需确认，请对方再说一次。";
                                        if (guardFailure.equals(translation)
                                                || (russian
                                                && hasNumericConflict(cacheSource, request.source,
                                                itemTranslation, true))
                                                || ContinuousTranslationFacts.protectedConflict(
                                                cacheSource, request.source,
                                                russian ? "zh" : "ru", itemTranslation)) {
                                            finishUncertain(entry, russian
                                                    ? guardFailure
                                                    : "Пожалуйста, уточните условия скидки.");
                                            if (isCurrent(request)) retire(request, false);
                                            return;
                                        }
                                    }
                                    entry.cachedText = cacheSource;
                                    entry.cachedSource = request.source;
                                    entry.cachedTranslation = itemTranslation;
                                    // An enhanced cache is marked whole-source only when the whole
                                    // text was sent without a committed base.
                                    if (enhanced) {
                                        entry.cachedWholeSource =
                                                request.previewInput.isEmpty()
                                                        && request.previewBase.isEmpty();
                                    }
                                    entry.cachedContextEpoch = request.creationEpoch;
                                    entry.cachedContextRevision = request.contextRevision;
                                    if (enhanced) entry.cachedContextSignature =
                                            request.contextSignature;
                                    if (enhanced) entry.cachedAdjacentSource =
                                            request.adjacentSource;
                                    if (enhanced) entry.cachedFollowingSource =
                                            request.followingSource;
                                    // An unconfirmed hold prefetch stores its cache silently;
                                    // finals are remembered as context and published, and partials
                                    // are shown as previews.
                                    if (request.finalRequest && !holdUnconfirmed(request)) {
                                        entry.completed = true;
                                        rememberFinal(
                                                request.id,
                                                cacheSource,
                                                request.source,
                                                itemTranslation,
                                                request.creationEpoch);
                                        listener.onTranslation(request.id, itemTranslation, true);
                                    } else if (!holdUnconfirmed(request)
                                            && displayable(request, entry)) {
                                        if (enhanced) {
                                            entry.presentedSource = request.text;
                                            entry.presentedTarget =
                                                    request.previewWith(translation);
                                        }
                                        if (ultimate || enhanced) {
                                            completedTail(request, entry,
                                                    request.previewWith(translation));
                                        } else if (entry.latestText.startsWith(request.text)) {
                                            listener.onPreviewReady(request.id, translation);
                                        } else {
                                            listener.onTranslation(request.id, translation, false);
                                        }
                                    }
                                }
                                // The listener calls above may have re-entered and retired the
                                // request already.
                                if (!isCurrent(request)) return;
                                diagnostic(request.id, "completed",
                                        Math.max(0L, request.startedAt - request.queuedAt));
                                retire(request, false);
                            });
                        }

                        @Override
                        public void error(String message) {
                            // Errors report an issue for finals, or for partials whose entry has
                            // no final and still holds the same text; failed hold prefetches are
                            // handled by finishFailedPrefetch instead.
                            onDispatch(() -> {
                                if (!isCurrent(request)) return;
                                Entry entry = entries.get(request.id);
                                if (finishFailedPrefetch(request, entry, false)) return;
                                if (!request.suppressed && (request.finalRequest
                                        || entry != null
                                        && !entry.finalSubmitted
                                        && entry.latestText.equals(request.text))) {
                                    listener.onIssue(request.id, message);
                                }
                                if (!isCurrent(request)) return;
                                diagnostic(request.id, "error",
                                        Math.max(0L, request.startedAt - request.queuedAt));
                                retire(request, false);
                            });
                        }

                        @Override
                        public void settled() {
                            // Frees the lane once the transport has released it. A request never
                            // ended by complete, error or timeout is reported as incomplete first.
                            onDispatch(() -> {
                                if (lane.active != request) return;
                                if (!request.terminal) {
                                    if (finishFailedPrefetch(
                                            request,
                                            entries.get(request.id),
                                            false)) return;
                                    if (!request.suppressed) {
                                        listener.onIssue(
                                                request.id,
                                                "连接已结束，译文未完成；原文已保留，请重试。");
                                    }
                                    if (lane.active != request || request.terminal) return;
                                    diagnostic(
                                            request.id,
                                            "incomplete",
                                            Math.max(0L, request.startedAt - request.queuedAt));
                                    request.terminal = true;
                                    dispatch.remove(request.deadline);
                                }
                                lane.active = null;
                                drain();
                            });
                        }
                    });
        } catch (RuntimeException error) {
            // A synchronous failure to start is reported and the request retired with
            // cancellation.
            if (isCurrent(request)) {
                if (finishFailedPrefetch(request, entries.get(request.id), true)) return;
                if (!request.suppressed) {
                    listener.onIssue(
                            request.id,
                            "翻译连接未能启动；原文已保留，请重试。");
                }
                diagnostic(request.id, "start_error",
                        Math.max(0L, request.startedAt - request.queuedAt));
                retire(request, true);
            }
        }
    }

    /**
     * Builds a request from the entry's state: in enhanced mode the owner's epoch replaces the
     * given one, the adjacent source is taken only in the matching language, and the following
     * source only if validEnhancedFollowing still accepts it.
     */
    private Request request(
            long id,
            String text,
            String source,
            boolean isFinal,
            long creationEpoch) {
        Entry owner = entries.get(id);
        if (enhanced && owner != null) creationEpoch = owner.ownerEpoch;
        AdjacentSourceContext adjacent = (ultimate || enhanced) && owner != null
                ? owner.adjacentSource : null;
        if (adjacent != null && !adjacent.source.sourceLanguage.equals(source)) {
            adjacent = null;
        }
        Request request = new Request(
                id,
                text,
                source,
                isFinal,
                creationEpoch,
                dispatch.now(),
                adjacent);
        request.continuousTrial = owner != null && owner.continuousTrial;
        if (enhanced && owner != null && owner.ownerEpoch == creationEpoch
                && validEnhancedFollowing(
                id, owner, text, source, owner.followingSource)) {
            request.followingSource = owner.followingSource;
        }
        return request;
    }

    private Request activeFor(long id) {
        for (Lane lane : lanes) {
            if (lane.active != null && !lane.active.terminal && lane.active.id == id) {
                return lane.active;
            }
        }
        return null;
    }

    /**
     * A request is current only while it occupies its lane, is not terminal and the translator is
     * open; every callback checks this first.
     */
    private boolean isCurrent(Request request) {
        return !closed
                && !request.terminal
                && request.lane != null
                && request.lane.active == request;
    }

    private void cancelRequest(Request request) {
        retire(request, true);
    }

    /**
     * Marks the request terminal and removes its deadline. If it still holds its lane, the
     * transport is optionally cancelled and the lane freed unless the transport is still busy, in
     * which case settled frees it later.
     */
    private void retire(Request request, boolean cancelTransport) {
        request.terminal = true;
        if (request.deadline != null) dispatch.remove(request.deadline);
        Lane lane = request.lane;
        if (lane == null || lane.active != request) return;
        if (cancelTransport) lane.transport.cancel();
        if (lane.active == request && !lane.transport.isBusy()) {
            // API complete/error callbacks are delivered before the client
            // releases its busy state.  Wait for that delayed release instead
            // of overlapping callbacks with the next request.
            lane.active = null;
        }
        drain();
    }

    /**
     * A timed-out final clears finalSubmitted so the sentence can be submitted again; the issue is
     * shown for finals and for partials that still match the entry's text.
     */
    private void timeout(Request request) {
        if (!isCurrent(request)) return;
        Entry entry = entries.get(request.id);
        if (finishFailedPrefetch(request, entry, true)) return;
        if (entry != null && request.finalRequest) entry.finalSubmitted = false;
        if (!request.suppressed && (request.finalRequest
                || entry != null
                && !entry.finalSubmitted
                && entry.latestText.equals(request.text))) {
            listener.onIssue(request.id, "这句翻译等待超时，其他句子会继续；原文已保留，请重试。");
        }
        if (!isCurrent(request)) return;
        diagnostic(request.id, "timeout",
                Math.max(0L, request.startedAt - request.queuedAt));
        retire(request, true);
    }

    /**
     * Ends a hold prefetch that failed, timed out or produced unacceptable output, returning true
     * when it handled the request. If the sentence was submitted as a final meanwhile, it is
     * retried as a HOLD final, which takes the ordinary path because adoption already cleared the
     * candidate flag.
     */
    private boolean finishFailedPrefetch(
            Request request,
            Entry entry,
            boolean cancelTransport) {
        if (!request.holdPrefetch || request.suppressed) return false;
        boolean released = entry != null && entry.finalSubmitted;
        diagnostic(
                request.id,
                released ? "hold_prefetch_retry" : "hold_prefetch_discarded",
                Math.max(0L, dispatch.now() - request.queuedAt));
        if (!isCurrent(request)) return true;
        retire(request, cancelTransport);
        if (released && !closed && entries.get(request.id) == entry) {
            // The sentence was released meanwhile; retry it as a hold final.
            handleFinal(
                    request.id,
                    entry.latestText,
                    entry.source,
                    TranslationContext.LatencyTrial.HOLD);
        }
        return true;
    }

    /**
     * A hold prefetch stays silent until its sentence is actually submitted as a final.
     */
    private boolean holdUnconfirmed(Request request) {
        Entry entry = request.holdPrefetch ? entries.get(request.id) : null;
        return entry != null && !entry.finalSubmitted;
    }

    /**
     * Prefetch output must pass the enhanced repair check, keep a question mark when the source
     * has one, and show no repair need, numeric conflict or protected-fact conflict.
     */
    private boolean acceptableHeldOutput(Request request, String translation) {
        String targetCode = "ru".equals(request.source) ? "zh" : "ru";
        if (!TranslationOutputGuard.acceptableEnhancedRepair(
                request.text, request.source, targetCode, translation,
                translation, false) || containsQuestion(request.text)
                && !containsQuestion(translation)) return false;
        if (needsOutputRepair(request.text, request.source, targetCode,
                translation, false)
                || hasNumericConflict(
                request.text, request.source, translation, false)) return false;
        return !ContinuousTranslationFacts.protectedConflict(
                request.text, request.source, targetCode, translation);
    }

    private void expireQueued() {
        if (!closed) drain();
    }

    /**
     * Removes finals queued for 20 s or more; an issue is reported and finalSubmitted cleared only
     * when the entry still holds that exact text and language.
     */
    private void expireWaiting() {
        long now = dispatch.now();
        ArrayList<Request> expired = new ArrayList<>();
        for (Iterator<Request> iterator = finals.iterator(); iterator.hasNext(); ) {
            Request request = iterator.next();
            if (now - request.queuedAt >= MAX_QUEUE_WAIT_MS) {
                iterator.remove();
                expired.add(request);
            }
        }
        for (Request request : expired) {
            Entry entry = entries.get(request.id);
            if (closed || entry == null
                    || !entry.latestText.equals(request.text)
                    || !entry.source.equals(request.source)) continue;
            if (entry != null) entry.finalSubmitted = false;
            diagnostic(request.id, "queue_timeout",
                    Math.max(0L, now - request.queuedAt));
            listener.onIssue(request.id, "这句排队等待超时；原文已保留，请稍后重试。");
        }
    }

    /**
     * Example: with the oldest final queued 15 s ago the deadline fires in 5 s, and never sooner
     * than 1 ms.
     */
    private void scheduleQueueDeadline() {
        dispatch.remove(queueDeadlineAction);
        if (finals.isEmpty()) return;
        long oldest = Long.MAX_VALUE;
        for (Request request : finals) oldest = Math.min(oldest, request.queuedAt);
        dispatch.later(
                queueDeadlineAction,
                Math.max(1L, MAX_QUEUE_WAIT_MS - (dispatch.now() - oldest)));
    }

    private void diagnostic(long id, String event, long ageMillis) {
        int busyLanes = 0;
        for (Lane lane : lanes) {
            if (lane.active != null || lane.transport.isBusy()) busyLanes++;
        }
        listener.onQueueDiagnostic(id, event, ageMillis, busyLanes, finals.size());
    }

    /**
     * A final is displayable unless suppressed or orphaned. A partial needs an entry without a
     * final, the same language, and latest text that still extends what it covered, or, for a
     * continuous-trial sentence draft, an equivalent whole text.
     */
    private boolean displayable(Request request, Entry entry) {
        String visibleThrough = incrementalPreview && request.previewThrough.isEmpty()
                ? request.text : request.previewThrough;
        return !request.suppressed
                && entry != null
                && (request.finalRequest
                || (!entry.finalSubmitted
                && request.source.equals(entry.source)
                && (entry.latestText.startsWith(visibleThrough)
                || (request.continuousTrial
                && entry.latestIsSentenceDraft
                && visibleThrough.equals(request.text)
                && EnhancedFragmentPolicy.equivalentFinalSource(
                visibleThrough, entry.latestText, request.source, true)))));
    }

    /**
     * Completes an incremental chunk or tail: failed checks record the chunk as failed, while
     * accepted output may fill the continuous-trial cache, shows the tail, and for committing
     * chunks extends the committed preview and its spans.
     */
    private void finishIncrementalPreview(
            Request request,
            Entry entry,
            String translation) {
        if (!displayable(request, entry)) return;
        int[] counts = scriptCounts(translation);
        // The translation must contain some target script: Cyrillic for Chinese sources, Han for
        // Russian ones.
        if (counts[!"ru".equals(request.source) ? 1 : 0] == 0
                || !acceptsPreviewLanguage(request, translation)
                || ((ultimate || enhanced) && hasNumericConflict(
                request.previewInput, request.source, translation,
                request.continuousTrial))
                || needsOutputRepair(
                request.previewInput,
                request.source,
                "ru".equals(request.source) ? "zh" : "ru",
                translation, request.continuousTrial)) {
            entry.failedPreviewThrough = request.previewThrough;
            return;
        }
        String preview = request.previewWith(translation);
        // A continuous trial that sent the whole text fills the cache, so the later final can
        // reuse it.
        if (request.continuousTrial && request.previewBase.isEmpty()
                && request.previewInput.equals(request.text)) {
            entry.cachedWholeSource = true;
            entry.cachedText = request.text;
            entry.cachedSource = request.source;
            entry.cachedTranslation = translation;
            entry.cachedContextEpoch = request.creationEpoch;
            entry.cachedContextSignature = request.contextSignature;
            entry.cachedAdjacentSource = request.adjacentSource;
            entry.cachedFollowingSource = request.followingSource;
        }
        if (ultimate || enhanced) completedTail(request, entry, preview);
        // Committing records a new span at the current source and target lengths and queues a
        // follow-up partial when another boundary is already available.
        if (request.commitsPreviewChunk) {
            entry.previewSource = request.previewThrough;
            entry.previewTarget = preview;
            entry.previewSpans.add(new PreviewSpan(
                    request.previewThrough.length(),
                    preview.length()));
            entry.lastTailPreviewThrough = "";
            if (pendingPartial == null && !entry.latestIsSentenceDraft
                    && (nextPreviewBoundary(entry) > 0 || nextTailBoundary(entry) > 0)) {
                pendingPartial = request(
                        request.id,
                        entry.latestText,
                        entry.source,
                        false,
                        contextEpoch);
            }
            listener.onStableChunkReady(request.id, request.previewBase, preview);
        } else if (!(ultimate || enhanced)) {
            listener.onIncrementalPreview(request.id, request.previewBase, preview, true);
        }
    }

    /**
     * Publishes a finished tail. A Russian continuous-trial sentence draft whose whole text,
     * epoch, context and output all still match is shown as one continuous sentence preview;
     * anything else becomes a revisable tail.
     */
    private void completedTail(
            Request request,
            Entry entry,
            String preview) {
        String requestedSource = request.previewInput.isEmpty()
                ? request.text : request.previewInput;
        if (request.continuousTrial && "ru".equals(request.source)
                && entry.latestIsSentenceDraft
                && !entry.finalSubmitted && !entry.uncertain
                && request.previewBase.isEmpty()
                && request.creationEpoch == contextEpoch
                && entry.ownerEpoch == contextEpoch
                && request.adjacentSource == entry.adjacentSource
                && request.followingSource == entry.followingSource
                && request.contextSignature.equals(contextSignature(entry.id))
                && EnhancedFragmentPolicy.equivalentFinalSource(
                requestedSource, entry.latestText, "ru", true)
                && !needsOutputRepair(entry.latestText, "ru", "zh", preview, true)) {
            listener.onContinuousSentencePreview(entry.id, entry.latestText, preview);
        } else {
            listener.onRevisableTailPreview(request.id, request.previewBase, preview, true);
        }
    }

    /**
     * Example: spans (3,5) and (7,12) with kept prefix 5 drop the second span, cut the preview
     * source to 3 characters and the target to 5, and report the kept target.
     */
    private void resetPreview(long id, Entry entry, String text, boolean sameSource) {
        int kept = sameSource ? commonPrefix(entry.previewSource, text) : 0;
        int size = entry.previewSpans.size();
        while (size > 0 && entry.previewSpans.get(size - 1).sourceEnd > kept) size--;
        if (size < entry.previewSpans.size()) {
            entry.previewSpans.subList(size, entry.previewSpans.size()).clear();
        }
        PreviewSpan last = size > 0 ? entry.previewSpans.get(size - 1) : null;
        entry.previewSource = last == null ? "" : entry.previewSource.substring(0, last.sourceEnd);
        entry.previewTarget = last == null ? "" : entry.previewTarget.substring(0, last.targetEnd);
        entry.lastTailPreviewThrough = "";
        entry.failedPreviewThrough = "";
        listener.onPreviewReset(id, entry.previewTarget);
    }

    private void removeQueuedFinal(long id) {
        for (Iterator<Request> iterator = finals.iterator(); iterator.hasNext(); ) {
            if (iterator.next().id == id) iterator.remove();
        }
    }

    /**
     * Unlike retire, this marks every active request terminal without calling drain and frees a
     * lane only when its transport is idle; late callbacks from those requests are ignored by
     * isCurrent.
     */
    private void clearWork() {
        dispatch.remove(drainAction);
        dispatch.remove(queueDeadlineAction);
        pendingPartial = null;
        finals.clear();
        entries.clear();
        for (Lane lane : lanes) {
            if (lane.active == null) continue;
            Request active = lane.active;
            active.terminal = true;
            if (active.deadline != null) dispatch.remove(active.deadline);
            lane.transport.cancel();
            if (lane.active == active && !lane.transport.isBusy()) lane.active = null;
        }
    }

    /**
     * Applies only to chunked requests: the source script may not outnumber the target script, so
     * for a Russian source the output needs at least as many Han as Cyrillic characters.
     */
    private static boolean acceptsPreviewLanguage(Request request, String text) {
        if (request.previewThrough.isEmpty()) return true;
        int[] counts = scriptCounts(text);
        int target = "ru".equals(request.source) ? 1 : 0;
        return counts[target] <= counts[1 - target];
    }

    /**
     * Returns the length of the shared leading run, e.g. 2 for "abc" and "abd".
     */
    private static int commonPrefix(String first, String second) {
        int index = 0;
        int limit = Math.min(first.length(), second.length());
        while (index < limit && first.charAt(index) == second.charAt(index)) index++;
        return index;
    }

    /**
     * Speech counts as sustained once any preview is committed. Otherwise enhanced mode needs a
     * boundary or 24 Russian / 9 Chinese stable characters after 500 ms, ultimate mode a boundary
     * or 32 / 12 after 650 ms, and base mode 88 / 30 at once or 54 / 19 after 1.5 s.
     */
    private boolean sustainedSpeech(Entry entry) {
        if (!entry.previewSource.isEmpty()) return true;
        boolean ru = "ru".equals(entry.source);
        if (enhanced) {
            return nextPreviewBoundary(entry) > 0
                    || (entry.stableSourceLength >= (ru ? 24 : 9)
                    && dispatch.now() - entry.speechStartedAt >= 500L);
        }
        if (ultimate) {
            return nextPreviewBoundary(entry) > 0
                    || (entry.stableSourceLength >= (ru ? 32 : 12)
                    && dispatch.now() - entry.speechStartedAt >= 650L);
        }
        return entry.stableSourceLength >= (ru ? 88 : 30)
                || (entry.stableSourceLength >= (ru ? 54 : 19)
                && dispatch.now() - entry.speechStartedAt >= SUSTAINED_SPEECH_MS);
    }

    private static boolean sensitiveDraft(String text, String source) {
        Pattern pattern = "ru".equals(source) ? SENSITIVE_RU : SENSITIVE_ZH;
        return pattern.matcher(text).find();
    }

    /**
     * Ultimate mode adds its limit and negation markers to the base sensitivity check.
     */
    private boolean sensitiveInput(String text, String source) {
        return sensitiveDraft(text, source)
                || (ultimate && ("ru".equals(source) ? ULTIMATE_RISK_RU : ULTIMATE_RISK_ZH)
                .matcher(text).find());
    }

    /**
     * An empty tail, one ending in a digit, or one ending in a negation, condition or limit word
     * counts as open; Chinese trailing punctuation is stripped before the word check.
     */
    private static boolean openUltimateTail(String text, String source) {
        String trimmed = text.trim();
        if (trimmed.isEmpty()) return true;
        if (Character.isDigit(trimmed.charAt(trimmed.length() - 1))) return true;
        if ("ru".equals(source)) return ULTIMATE_OPEN_RU.matcher(trimmed).find();
        String stripped = trimmed.replaceAll("[\\s，。！？!?；;：:、]+$", "");
        return stripped.matches(
                "(?s).*(?:不|没|未|别|如果|除非|否则|不含|不包括|至少|最多)$");
    }

    /**
     * Cuts the translation before the first number that ends the text or whose canonical form is
     * absent from the source. Example: source "3 箱" and translation "3 ящика, 5" give "3 ящика,".
     */
    private static String streamableUltimateText(Request request, String translation) {
        ArrayList<String> allowed = numberTokens(
                request.previewInput.isEmpty() ? request.text : request.previewInput);
        Matcher matcher = ULTIMATE_NUMBER.matcher(translation);
        while (matcher.find()) {
            if (matcher.end() == translation.length()
                    || (!allowed.isEmpty()
                    && !allowed.contains(numberToken(matcher.group())))) {
                return translation.substring(0, matcher.start()).trim();
            }
        }
        return translation;
    }

    /**
     * Compares the number tokens as sorted lists, so "3 and 5" against "5 和 3" is no conflict; a
     * source without numbers never conflicts.
     */
    private static boolean conflictingNumbers(String source, String translation) {
        ArrayList<String> expected = numberTokens(source);
        if (expected.isEmpty()) return false;
        ArrayList<String> produced = numberTokens(translation);
        Collections.sort(expected);
        Collections.sort(produced);
        return !expected.equals(produced);
    }

    /**
     * Enhanced mode delegates to EnhancedNumberPolicy; the other modes compare canonical number
     * tokens.
     */
    private boolean hasNumericConflict(
            String source,
            String sourceCode,
            String translation,
            boolean contextualTrial) {
        return enhanced
                ? EnhancedNumberPolicy.conflict(
                source, sourceCode, "ru".equals(sourceCode) ? "zh" : "ru",
                translation, contextualTrial)
                : conflictingNumbers(source, translation);
    }

    /**
     * Trims a streaming enhanced translation at the first unsafe point: Chinese hold prefetches
     * with risk words stream nothing, conflicting Chinese offers cut at the first produced
     * quantity, Russian trials keep only ContinuousTranslationFacts' prefix, and any quantity or
     * trailing number not matching the source cuts the text before it.
     */
    private static String streamableEnhancedText(Request request, String translation) {
        String requestedSource = request.previewInput.isEmpty()
                ? request.text : request.previewInput;
        if (request.holdPrefetch && "zh".equals(request.source)
                && (ULTIMATE_RISK_ZH.matcher(requestedSource).find()
                || requestedSource.contains("无"))) return "";
        if ((request.continuousTrial || request.holdPrefetch)
                && "zh".equals(request.source)
                && ContinuousTranslationFacts.hasChineseOffer(requestedSource)
                && ContinuousTranslationFacts.chineseOfferConflict(
                requestedSource, translation)) {
            if (ContinuousTranslationFacts.containsRussianDiscountNegation(translation)) {
                return "";
            }
            ArrayList<EnhancedNumberPolicy.Span> produced =
                    EnhancedNumberPolicy.quantities(translation, "ru");
            if (!produced.isEmpty()) {
                return translation.substring(0, produced.get(0).start).trim();
            }
        }
        if ((request.continuousTrial || request.holdPrefetch)
                && "ru".equals(request.source)) {
            translation = ContinuousTranslationFacts.safeStreamingPrefix(
                    requestedSource, translation);
        }
        ArrayList<EnhancedNumberPolicy.Span> allowed =
                EnhancedNumberPolicy.quantities(
                        request.previewInput.isEmpty()
                                ? request.text : request.previewInput, request.source);
        if (!allowed.isEmpty()) {
            for (EnhancedNumberPolicy.Span produced : EnhancedNumberPolicy.quantities(
                    translation, "ru".equals(request.source) ? "zh" : "ru")) {
                boolean matched = false;
                for (EnhancedNumberPolicy.Span expected : allowed) {
                    if (expected.valid && produced.valid
                            && expected.signature().equals(produced.signature())) {
                        matched = true;
                    }
                }
                if (!matched) return translation.substring(0, produced.start).trim();
            }
        }
        Matcher matcher = ULTIMATE_NUMBER.matcher(translation);
        while (matcher.find()) {
            if (matcher.end() == translation.length()) {
                // A trailing number may still be growing; keep only the text before it.
                return translation.substring(0, matcher.start()).trim();
            }
            ArrayList<EnhancedNumberPolicy.Span> produced =
                    EnhancedNumberPolicy.quantities(matcher.group(), "zh");
            if (allowed.isEmpty() || produced.isEmpty()) continue;
            boolean matched = false;
            for (EnhancedNumberPolicy.Span expected : allowed) {
                if (expected.valid
                        && expected.signature().equals(produced.get(0).signature())) {
                    matched = true;
                }
            }
            if (!matched) return translation.substring(0, matcher.start()).trim();
        }
        return translation;
    }

    /**
     * NFKC turns full-width digits into ASCII before matching, so "３" and "3" give the same token.
     */
    private static ArrayList<String> numberTokens(String text) {
        ArrayList<String> tokens = new ArrayList<>();
        if (text == null) return tokens;
        Matcher matcher = ULTIMATE_NUMBER.matcher(
                Normalizer.normalize(text, Normalizer.Form.NFKC));
        while (matcher.find()) tokens.add(numberToken(matcher.group()));
        return tokens;
    }

    /**
     * Example: "−2,50" becomes "-2.5". "1.000.000" is not a valid BigDecimal, so it is kept as
     * "1.000.000".
     */
    private static String numberToken(String token) {
        String normalized = token.replace('−', '-').replace(',', '.');
        try {
            return new BigDecimal(normalized).stripTrailingZeros().toPlainString();
        } catch (NumberFormatException ignored) {
            return normalized;
        }
    }

    /**
     * Sends once a longer stable opening. Example: a Chinese opening preview of 6 characters gives
     * a minimum of max(8, 11) = 11, and a stable length of 15 not inside a word yields the first
     * 15 characters.
     */
    private static String stableOpeningRefresh(Entry entry) {
        if (entry.openingRefreshed || entry.openingPreviewLength == 0
                || sensitiveDraft(entry.latestText, entry.source)) return "";
        String text = entry.latestText;
        boolean ru = "ru".equals(entry.source);
        int minimum = Math.max(ru ? 19 : 8, entry.openingPreviewLength + (ru ? 12 : 5));
        int boundary = entry.stableSourceLength;
        while (boundary >= minimum && boundary < text.length()
                && insideTailWord(text, boundary, ru)) boundary--;
        return boundary >= minimum ? text.substring(0, boundary).trim() : "";
    }

    /**
     * Chunk boundaries for incremental mode: strong punctuation ends a chunk, a comma or period
     * does too unless it sits between digits, starts an ellipsis or abbreviation, or in ultimate
     * mode closes a dependent clause; otherwise a discourse cue may cut.
     */
    private int nextPreviewBoundary(Entry entry) {
        if (!incrementalPreview) return previewBoundary(entry);
        if (enhanced) {
            return EnhancedCaptionPolicy.stableBoundary(
                    entry.latestText,
                    entry.source,
                    entry.previewSource.length(),
                    entry.stableSourceLength);
        }
        boolean ru = "ru".equals(entry.source);
        String text = entry.latestText;
        int start = entry.previewSource.length();
        // Keeping the search 2 (Chinese) or 4 (Russian) characters short of the end guarantees the
        // look-ahead at index + 1 stays inside the text.
        int stable = Math.min(entry.stableSourceLength, text.length() - (ru ? 4 : 2));
        int minimum = start + (ultimate ? (ru ? 16 : 5) : (ru ? 25 : 9));
        for (int index = minimum; index < stable; index++) {
            char character = text.charAt(index);
            if ("。！？!?；;".indexOf(character) >= 0) return index + 1;
            if ("，,.".indexOf(character) >= 0) {
                if (Character.isDigit(text.charAt(index - 1))
                        && Character.isDigit(text.charAt(index + 1))) continue;
                // Skip ellipses and abbreviation-like dots.
                if (character == '.') {
                    char next = text.charAt(index + 1);
                    if (next == '.' || Character.isLetter(next)
                            || (ru && shortWordBefore(text, index))) continue;
                }
                // Ultimate does not split a clause opened by a dependent conjunction.
                if (ultimate) {
                    String clause = text.substring(start, index);
                    if (ru ? DEPENDENT_RU.matcher(clause).find()
                            : clause.contains("如果") || clause.contains("除非")
                            || clause.contains("虽然") || clause.contains("因为")
                            || clause.contains("当")) continue;
                }
                return index + 1;
            }
        }
        return incrementalCueBoundary(text, start, stable, ru);
    }

    /**
     * True for 1 to 3 letters right before the dot, as in a short abbreviation.
     */
    private static boolean shortWordBefore(String text, int punctuationIndex) {
        int start = punctuationIndex;
        while (start > 0 && Character.isLetter(text.charAt(start - 1))) start--;
        return punctuationIndex > start && punctuationIndex - start <= 3;
    }

    /**
     * A cue must lie at least 44 Russian or 16 Chinese characters past the chunk start and leave 5
     * or 2 stable characters after it; Russian cues must follow whitespace and match
     * case-insensitively. The returned index is the cue's start, so the chunk ends before the cue.
     */
    private static int incrementalCueBoundary(
            String text,
            int start,
            int stable,
            boolean russian) {
        String[] cues = russian ? RU_PREVIEW_CUES : ZH_PREVIEW_CUES;
        int minimum = start + (russian ? 44 : 16);
        for (int index = minimum; index < stable; index++) {
            if (russian && !Character.isWhitespace(text.charAt(index - 1))) continue;
            for (String cue : cues) {
                if (index + cue.length() + (russian ? 5 : 2) <= stable
                        && text.regionMatches(russian, index, cue, 0, cue.length())) {
                    return index;
                }
            }
        }
        return 0;
    }

    private boolean usesRollingTail(Entry entry) {
        return !entry.previewSource.isEmpty()
                || (incrementalPreview && sustainedSpeech(entry));
    }

    /**
     * Enhanced mode uses the shorter enhanced tail thresholds. Ultimate mode backs the stable
     * length out of any word and needs 32 Russian / 12 Chinese characters past the committed
     * preview plus 24 / 10 characters of growth since the last tail.
     */
    private int nextTailBoundary(Entry entry) {
        if (enhanced) return tailPreviewBoundary(entry, true);
        if (ultimate) {
            String text = entry.latestText;
            int start = entry.previewSource.length();
            int stable = entry.stableSourceLength;
            boolean ru = "ru".equals(entry.source);
            while (stable > start && stable < text.length()
                    && insideTailWord(text, stable, ru)) stable--;
            if (stable - start < (ru ? 32 : 12)) return 0;
            int incrementalGrowth = stable
                    - commonPrefix(entry.lastTailPreviewThrough, text);
            return incrementalGrowth < (ru ? 24 : 10) ? 0 : stable;
        }
        return tailPreviewBoundary(entry, incrementalPreview);
    }

    /**
     * Base chunking: a first chunk waits for 100 Russian / 36 Chinese characters. Strong
     * punctuation ends the chunk; a comma counts once it is 90 / 32 characters from the start,
     * else the last comma seen is used. The search stops at 180 / 72 characters, or continues past
     * that while a tail preview exists and no comma was found.
     */
    private static int previewBoundary(Entry entry) {
        boolean ru = "ru".equals(entry.source);
        String text = entry.latestText;
        int start = entry.previewSource.length();
        if (start == 0 && text.length() < (ru ? 100 : 36)) return 0;
        int minimum = start + (ru
                ? 38 : (start == 0 ? 10 : 14));
        int stable = Math.min(entry.stableSourceLength, text.length() - (ru ? 8 : 3));
        int ideal = start + (ru ? 180 : 72);
        int lastComma = 0;
        for (int index = minimum; index < stable && (index < ideal
                || (lastComma == 0 && !entry.lastTailPreviewThrough.isEmpty())); index++) {
            char character = text.charAt(index);
            if ("。！？!?；;".indexOf(character) >= 0) return index + 1;
            if ((character == '，' || character == ',' || character == '.')
                    && !(Character.isDigit(text.charAt(index - 1))
                    && Character.isDigit(text.charAt(index + 1)))) {
                lastComma = index + 1;
                if (index - start >= (ru ? 90 : 32)) return lastComma;
            }
        }
        return lastComma;
    }

    private static int tailPreviewBoundary(Entry entry) {
        return tailPreviewBoundary(entry, false);
    }

    /**
     * Backs the stable length out of any word, then requires a minimum span past the committed
     * preview and enough growth since the last tail: enhanced 24 / 10 span and 18 / 7 growth,
     * otherwise 48 / 16 and 24 / 8 (Russian / Chinese).
     */
    private static int tailPreviewBoundary(Entry entry, boolean enhancedPreview) {
        String text = entry.latestText;
        int start = entry.previewSource.length();
        int stable = entry.stableSourceLength;
        boolean ru = "ru".equals(entry.source);
        while (stable > start && stable < text.length()
                && insideTailWord(text, stable, ru)) stable--;
        if (stable - start < (enhancedPreview ? (ru ? 24 : 10) : (ru ? 48 : 16))) return 0;
        int incrementalGrowth = stable - commonPrefix(entry.lastTailPreviewThrough, text);
        if (enhancedPreview ? incrementalGrowth < (ru ? 18 : 7)
                : incrementalGrowth < (ru ? 24 : 8)) return 0;
        return stable;
    }

    /**
     * A boundary is inside a word when it splits a surrogate pair, two word characters, or a
     * decimal number such as "1.5" on either side of its separator.
     */
    private static boolean insideTailWord(String text, int boundary, boolean russian) {
        char previous = text.charAt(boundary - 1);
        char next = text.charAt(boundary);
        if (Character.isSurrogatePair(previous, next)
                || (wordPart(previous, russian) && wordPart(next, russian))) return true;
        if (Character.isDigit(previous) && (next == '.' || next == ',')
                && boundary + 1 < text.length()
                && Character.isDigit(text.charAt(boundary + 1))) return true;
        return Character.isDigit(next) && (previous == '.' || previous == ',')
                && boundary > 1 && Character.isDigit(text.charAt(boundary - 2));
    }

    /**
     * In Russian any letter is a word part; in Chinese only ASCII letters are, so a boundary
     * between two Han characters is allowed.
     */
    private static boolean wordPart(char character, boolean russian) {
        return Character.isDigit(character)
                || ((russian || character < 0x80) && Character.isLetter(character));
    }

    /**
     * The script with more characters wins; a tie, including empty text, gives Russian only when
     * the fallback is Russian, else Chinese.
     */
    public static String detectLanguage(String text, String fallback) {
        int[] counts = scriptCounts(text == null ? "" : text);
        if (counts[0] > counts[1]) return "zh";
        if (counts[1] > counts[0]) return "ru";
        return "ru".equals(fallback) ? "ru" : "zh";
    }

    /**
     * Counts Han in the extension-A and unified block range plus the supplementary ideograph
     * planes, and Cyrillic in the basic and supplement blocks; other characters are ignored.
     */
    private static int[] scriptCounts(String text) {
        int chinese = 0;
        int cyrillic = 0;
        for (int index = 0; index < text.length(); ) {
            int codePoint = text.codePointAt(index);
            index += Character.charCount(codePoint);
            if ((codePoint >= 0x3400 && codePoint <= 0x9FFF)
                    || (codePoint >= 0x20000 && codePoint <= 0x2FA1F)) chinese++;
            else if (codePoint >= 0x0400 && codePoint <= 0x052F) cyrillic++;
        }
        return new int[]{chinese, cyrillic};
    }

    /**
     * Completes the entry with a message instead of a translation, clears the cache so no later
     * final reuses it, and removes it from dialogue memory.
     */
    private void finishUncertain(Entry entry, String fallback) {
        entry.completed = true;
        entry.uncertain = true;
        entry.cachedWholeSource = false;
        entry.cachedTranslation = "";
        removeContextTurn(entry.id);
        listener.onTranslation(entry.id, fallback, true);
    }

    private boolean needsOutputRepair(
            String source,
            String sourceCode,
            String targetCode,
            String translation,
            boolean contextualTrial) {
        return enhanced
                ? TranslationOutputGuard.enhancedNeedsRepair(
                source, sourceCode, targetCode, translation, contextualTrial)
                : TranslationOutputGuard.needsRepair(
                source, sourceCode, targetCode, translation);
    }

    /**
     * Enhanced mode also treats an unchunked request as the same source when the policy finds its
     * text equivalent.
     */
    private boolean sameFinalRequestSource(
            Request request,
            String source,
            String sourceCode,
            boolean contextualTrial) {
        return request.sameText(source, sourceCode) || (enhanced
                && request.source.equals(sourceCode)
                && request.previewInput.isEmpty()
                && request.previewBase.isEmpty()
                && EnhancedFragmentPolicy.equivalentFinalSource(
                request.text, source, sourceCode, contextualTrial));
    }

    /**
     * Enhanced mode also accepts a whole-source cache whose text the policy finds equivalent,
     * provided that cache is itself still valid.
     */
    private boolean reusableFinalCache(
            Entry entry,
            String source,
            String sourceCode,
            boolean contextualTrial) {
        return reusableCache(entry, source, sourceCode) || (enhanced
                && entry.cachedWholeSource
                && EnhancedFragmentPolicy.equivalentFinalSource(
                entry.cachedText, source, sourceCode, contextualTrial)
                && reusableCache(entry, entry.cachedText, sourceCode));
    }

    /**
     * Builds a question from a cached statement translation. Example: cached "Вам чай или кофе."
     * with translation "您要的是红茶还是咖啡。" and new text "Вам чай или кофе?" yield "您要的是红茶还是咖啡？",
     * provided the cache is valid and the quantity and conflict checks pass.
     */
    private String cachedAlternativeQuestion(
            Entry entry,
            String source,
            String sourceCode) {
        String cachedSource = entry.cachedText;
        int comma = source.length() - 1;
        if (!"ru".equals(sourceCode) || comma < 1
                || cachedSource.length() != source.length()
                || cachedSource.charAt(comma) != '.'
                || source.charAt(comma) != '?'
                || !cachedSource.regionMatches(0, source, 0, comma)) return "";
        String body = source.substring(0, comma);
        if (COMPLEX_ALTERNATIVE_BODY.matcher(body).find()
                || EXPLICIT_NEGATION_RU.matcher(body).find()
                || scriptCounts(body)[0] != 0
                || !EnhancedNumberPolicy.quantities(body, "ru").isEmpty()) return "";
        Matcher match = RUSSIAN_ALTERNATIVE.matcher(body);
        if (!match.find()) return "";
        if (scriptCounts(body.substring(0, match.start()))[1] < 2
                || scriptCounts(body.substring(match.end()))[1] < 2
                || match.find()) return "";

        String cached = entry.cachedTranslation;
        int lastDot = cached.length() - 1;
        if (lastDot < 1 || (cached.charAt(lastDot) != '。'
                && cached.charAt(lastDot) != '.')) return "";
        String translatedBody = cached.substring(0, lastDot);
        int alternative = translatedBody.indexOf("还是");
        int copula = translatedBody.indexOf('是');
        if (copula < 0 || alternative <= copula + 1
                || translatedBody.indexOf("还是", alternative + 2) >= 0
                || COMPLEX_ALTERNATIVE_BODY.matcher(translatedBody).find()
                || scriptCounts(translatedBody)[1] != 0) return "";
        int[] leading = scriptCounts(
                translatedBody.substring(copula + 1, alternative));
        int[] trailing = scriptCounts(translatedBody.substring(alternative + 2));
        if (leading[0] < 2 || trailing[0] < 2
                || EXPLICIT_NEGATION_ZH.matcher(translatedBody).find()
                || !EnhancedNumberPolicy.quantities(translatedBody, "zh").isEmpty()) return "";

        String derived = translatedBody + '？';
        return reusableCache(entry, cachedSource, sourceCode)
                && !ContinuousTranslationFacts.protectedConflict(
                source, sourceCode, "zh", derived) ? derived : "";
    }

    /**
     * Prunes expired turns first, so an expiry changes the revision and signature before they are
     * compared.
     */
    private boolean reusableCache(Entry entry, String source, String sourceCode) {
        pruneContext();
        return entry.matchesCache(source, sourceCode)
                && entry.cachedContextEpoch == contextEpoch
                && (enhanced
                ? entry.cachedContextSignature.equals(contextSignature(entry.id))
                : entry.cachedContextRevision == contextRevision)
                && (!enhanced
                || (entry.ownerEpoch == contextEpoch
                && entry.cachedAdjacentSource == entry.adjacentSource
                && entry.cachedFollowingSource == entry.followingSource));
    }

    /**
     * Encodes each remembered turn below the id as its id followed by length-prefixed language and
     * original, e.g. "5:2:zh3:你好吗". Translations are excluded, so changing only a remembered
     * translation leaves the signature unchanged.
     */
    private String contextSignature(long beforeId) {
        StringBuilder signature = new StringBuilder();
        for (ContextTurn context : contextTurns) {
            if (context.id < beforeId) {
                Turn turn = context.turn;
                signature.append(context.id).append(':');
                for (String field : new String[]{turn.sourceLanguage, turn.original}) {
                    signature.append(field.length()).append(':').append(field);
                }
            }
        }
        return signature.toString();
    }

    /**
     * Uses the entry with the largest lower id as context when it is in the same epoch and
     * language, has a submitted final, is not uncertain, holds 1 to 240 characters and arrived
     * within 4 s, and, if already completed, the policy supports the pairing.
     */
    private void prepareEnhancedAdjacentSource(
            long id,
            Entry entry,
            String source,
            String text) {
        if (entry.ownerEpoch != contextEpoch || entry.adjacentSource != null) return;
        Entry previous = null;
        long previousId = 0L;
        for (Map.Entry<Long, Entry> candidate : entries.entrySet()) {
            Entry value = candidate.getValue();
            long candidateId = candidate.getKey();
            if (candidateId < id && candidateId > previousId) {
                previous = value;
                previousId = candidateId;
            }
        }
        if (previous == null || previous.uncertain
                || previous.ownerEpoch != entry.ownerEpoch
                || !previous.finalSubmitted
                || !previous.source.equals(source)
                || previous.latestText.isEmpty()
                || previous.latestText.length() > 240) return;
        long age = dispatch.now() - previous.lastSourceAt;
        if (age < 0L || age > 4000L
                || (previous.completed
                && !EnhancedCaptionPolicy.supportedAdjacent(
                previous.latestText, text, source))) return;
        entry.adjacentSource = new AdjacentSourceContext(
                previousId,
                new AdjacentSource(source, previous.latestText));
    }

    /**
     * Attaches this final as following context to the previous entry when that entry's final is
     * still held in the queue, then releases the held final at once; texts over 160 characters
     * never attach.
     */
    private void attachEnhancedFollowing(
            long id,
            Entry entry,
            String source,
            String text) {
        if (entry.ownerEpoch != contextEpoch
                || text.length() > 160) return;
        Entry owner = null;
        long ownerId = 0L;
        for (Map.Entry<Long, Entry> candidate : entries.entrySet()) {
            if (candidate.getKey() < id && candidate.getKey() > ownerId) {
                owner = candidate.getValue();
                ownerId = candidate.getKey();
            }
        }
        if (owner == null || owner.ownerEpoch != entry.ownerEpoch
                || owner.completed || !owner.finalSubmitted
                || !owner.source.equals(source)
                || owner.followingSource != null
                || dispatch.now() - owner.lastSourceAt < 0L
                || dispatch.now() - owner.lastSourceAt > 4000L
                || !EnhancedFragmentPolicy.supportedFollowing(
                owner.latestText, text, source)) return;
        for (Request pending : finals) {
            if (pending.id == ownerId && pending.creationEpoch == contextEpoch
                    && pending.sameText(owner.latestText, source)
                    && pending.notBefore > 0L) {
                FollowingSource following =
                        new FollowingSource(source, text);
                owner.followingSource = following;
                owner.followingId = id;
                pending.followingSource = following;
                pending.notBefore = dispatch.now();
                return;
            }
        }
    }

    /**
     * Drops a following source whose language differs or that the policy no longer supports with
     * the new text.
     */
    private void invalidateEnhancedFollowing(
            Entry entry,
            String text,
            String source) {
        if (entry.followingSource != null
                && (!source.equals(entry.followingSource.sourceLanguage)
                || !EnhancedFragmentPolicy.supportedFollowing(
                text, entry.followingSource.original, source))) {
            entry.followingSource = null;
            entry.followingId = 0L;
        }
    }

    /**
     * Valid only while the owner still holds this exact object, the follower entry exists in the
     * same epoch with a submitted final of exactly that text, and no entry id lies strictly
     * between the two.
     */
    private boolean validEnhancedFollowing(
            long ownerId,
            Entry owner,
            String originalText,
            String source,
            FollowingSource following) {
        if (following == null || owner == null || owner.ownerEpoch != contextEpoch
                || owner.followingSource != following
                || owner.followingId <= ownerId
                || !source.equals(following.sourceLanguage)
                || !EnhancedFragmentPolicy.supportedFollowing(
                originalText, following.original, source)) return false;
        Entry actual = entries.get(owner.followingId);
        if (actual == null || actual.ownerEpoch != owner.ownerEpoch
                || !actual.finalSubmitted
                || !source.equals(actual.source)
                || !following.original.equals(actual.latestText)) return false;
        for (long candidate : entries.keySet()) {
            if (candidate > ownerId && candidate < owner.followingId) return false;
        }
        return true;
    }

    private static boolean containsQuestion(String text) {
        return text.indexOf('?') >= 0 || text.indexOf('？') >= 0;
    }

    /**
     * Records a final as dialogue memory, replacing any older turn for the id. Turns stay sorted
     * by id, and the lowest are removed until the turn and character limits hold, each removal
     * bumping the revision; a turn from a stale epoch, a blank or repair-needing translation, or
     * an oversized turn is not stored.
     */
    private void rememberFinal(
            long id,
            String original,
            String sourceCode,
            String translation,
            long creationEpoch) {
        if (creationEpoch != contextEpoch
                || translation == null || translation.trim().isEmpty()) return;
        Entry owner = entries.get(id);
        if (enhanced && (owner == null || owner.ownerEpoch != creationEpoch)) return;
        String targetCode = "ru".equals(sourceCode) ? "zh" : "ru";
        if (needsOutputRepair(
                original, sourceCode, targetCode, translation,
                owner != null && owner.continuousTrial)) return;
        pruneContext();
        removeContextTurn(id);
        long characters = (long) original.length()
                + (enhanced ? 0 : translation.length());
        if (characters > MAX_CONTEXT_CHARS) return;
        ContextTurn turn = new ContextTurn(
                id,
                dispatch.now(),
                new Turn(sourceCode, original, translation));
        ArrayList<ContextTurn> retained = new ArrayList<>(contextTurns);
        retained.add(turn);
        retained.sort((first, second) -> Long.compare(first.id, second.id));
        contextTurns.clear();
        contextTurns.addAll(retained);
        contextRevision++;
        int totalCharacters = 0;
        for (ContextTurn context : contextTurns) {
            totalCharacters += contextCharacters(context.turn);
        }
        while (contextTurns.size()
                > (enhanced ? MAX_ENHANCED_CONTEXT_TURNS : MAX_CONTEXT_TURNS)
                || totalCharacters > MAX_CONTEXT_CHARS) {
            totalCharacters -= contextCharacters(contextTurns.removeFirst().turn);
            contextRevision++;
        }
    }

    /**
     * Each removal bumps the revision, invalidating caches built on the old memory.
     */
    private void removeContextTurn(long id) {
        for (Iterator<ContextTurn> iterator = contextTurns.iterator();
             iterator.hasNext(); ) {
            if (iterator.next().id == id) {
                iterator.remove();
                contextRevision++;
            }
        }
    }

    /**
     * Starting a new epoch invalidates every in-flight request and cache built before it; adjacent
     * and following links are cleared as well.
     */
    private void resetContextInternal() {
        contextEpoch++;
        contextRevision++;
        contextTurns.clear();
        if (ultimate || enhanced) {
            for (Entry entry : entries.values()) {
                entry.adjacentSource = null;
                if (enhanced) {
                    entry.followingSource = null;
                    entry.followingId = 0L;
                }
            }
        }
    }

    /**
     * Drops turns one minute old or older, or with negative age, bumping the revision for each.
     */
    private void pruneContext() {
        long now = dispatch.now();
        for (Iterator<ContextTurn> iterator = contextTurns.iterator();
             iterator.hasNext(); ) {
            long age = now - iterator.next().completedAt;
            if (age >= CONTEXT_TTL_MS || age < 0L) {
                iterator.remove();
                contextRevision++;
            }
        }
    }

    /**
     * Only turns with a lower id than the request's are included.
     */
    private TranslationContext snapshotContext(long beforeId) {
        pruneContext();
        if (contextTurns.isEmpty()) return TranslationContext.empty();
        ArrayList<Turn> selected = new ArrayList<>(contextTurns.size());
        for (ContextTurn context : contextTurns) {
            if (context.id < beforeId) selected.add(context.turn);
        }
        return new TranslationContext(selected);
    }

    /**
     * Adds the predecessor and following source when still valid, and for a chunked request
     * appends the latest committed chunk as a turn. Base turns are trimmed while their count is
     * already at the limit, so 3 base turns become 2 before the continuation makes 3.
     */
    private TranslationContext snapshotRequestContext(Request request) {
        TranslationContext base = snapshotContext(request.id);
        Entry owner = entries.get(request.id);
        if ((ultimate || enhanced)
                && request.adjacentSource != null
                && owner != null && owner.adjacentSource == request.adjacentSource) {
            base = base.withAdjacentSource(request.adjacentSource.source);
        }
        if (enhanced && validEnhancedFollowing(
                request.id,
                owner,
                request.text,
                request.source,
                request.followingSource)) {
            base = base.withFollowingSource(request.followingSource);
        }
        if (!incrementalPreview || request.previewBase.isEmpty()) return base;
        Entry entry = entries.get(request.id);
        if (entry == null || entry.previewSpans.isEmpty()
                || !request.previewBase.equals(entry.previewTarget)) return base;
        int last = entry.previewSpans.size();
        PreviewSpan current = entry.previewSpans.get(last - 1);
        PreviewSpan previous = last > 1 ? entry.previewSpans.get(last - 2) : null;
        String source = entry.previewSource.substring(
                previous == null ? 0 : previous.sourceEnd,
                current.sourceEnd).trim();
        String translation = entry.previewTarget.substring(
                previous == null ? 0 : previous.targetEnd,
                current.targetEnd).trim();
        // Enhanced mode counts only the chunk's source toward the budgets.
        int added = source.length() + (enhanced ? 0 : translation.length());
        if (source.isEmpty() || translation.isEmpty()
                || added > MAX_CONTINUATION_CONTEXT_CHARS) return base;
        ArrayList<Turn> turns = new ArrayList<>(base.turns());
        int characters = added;
        for (Turn turn : turns) characters += contextCharacters(turn);
        while (turns.size()
                >= (enhanced ? MAX_ENHANCED_CONTEXT_TURNS : MAX_CONTEXT_TURNS)
                || characters > MAX_CONTEXT_CHARS) {
            characters -= contextCharacters(turns.remove(0));
        }
        turns.add(new Turn(request.source, source, translation));
        return new TranslationContext(
                turns,
                base.adjacentSource(),
                base.followingSource());
    }

    /**
     * Enhanced mode counts only the original toward the memory budget.
     */
    private int contextCharacters(Turn turn) {
        return turn.original.length()
                + (enhanced ? 0 : turn.translation.length());
    }

    /**
     * New entries take the current epoch and input round, and creating one may evict the oldest
     * idle entries.
     */
    private Entry entry(long id) {
        Entry entry = entries.get(id);
        if (entry != null) return entry;
        entry = new Entry();
        entry.id = id;
        entry.ownerEpoch = contextEpoch;
        entry.inputRound = inputRound;
        entries.put(id, entry);
        prune();
        return entry;
    }

    /**
     * Stops once the map is back at 100 entries; busy ids are skipped, so the map can stay larger.
     */
    private void prune() {
        Iterator<Map.Entry<Long, Entry>> iterator = entries.entrySet().iterator();
        while (entries.size() > MAX_ENTRIES && iterator.hasNext()) {
            long id = iterator.next().getKey();
            if (activeFor(id) != null || (pendingPartial != null && pendingPartial.id == id)) {
                continue;
            }
            boolean queued = false;
            for (Request request : finals) {
                if (request.id == id) {
                    queued = true;
                    break;
                }
            }
            if (!queued) iterator.remove();
        }
    }

    /**
     * Null becomes empty; otherwise only surrounding whitespace is removed.
     */
    private static String normalize(String japanese) {
        return japanese == null ? "" : japanese.trim();
    }

    /**
     * An explicit zh or ru wins; anything else is detected from the text, breaking ties toward the
     * entry's current language.
     */
    private static String sourceOf(String text, String requestedSource, String currentSource) {
        if ("zh".equals(requestedSource) || "ru".equals(requestedSource)) return requestedSource;
        return detectLanguage(text, currentSource);
    }

    /**
     * A partial is worth sending once it has 2 Han or 4 Cyrillic characters.
     */
    private static boolean meaningfulPartial(String text) {
        int[] counts = scriptCounts(text);
        return counts[0] >= 2 || counts[1] >= 4;
    }
}
