/*
 * Records speech-recognition and translation timing events as numbers, hashes and small codes, and
 * uploads them in batches to the configured endpoint. Callers enter through record, which filters
 * and copies fields on the calling thread and hands the rest to one shared daemon thread. There
 * recordOnIo derives text-change metrics, samples events and appends them to a State queue, which
 * save persists with AtomicFile and flush sends. Instances that resolve to the same storage file
 * share one State, so the queue, per-session sequence counters and pending summaries carry over
 * between them. Dropped events are tallied per route and later sent as timing_sample events. close
 * appends trace_closed and makes one last flush attempt.
 */
package com.shop.fasttranslate;

import android.content.Context;
import android.os.SystemClock;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSource;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Callers must call close to get the trace_closed event, forced summaries and the final flush.
 */
final class TranslationTimingTrace implements AutoCloseable {
    /**
     * Caps the events in one request, and is also the threshold for the unsaved-event count and
     * the queue size that trigger save and flush in recordOnIo.
     */
    private static final int BATCH = 30;
    /**
     * Caps queued records in a State. appendScoped keeps slots free by type: ordinary events stop
     * at 4088, priority events at 4094, timing_sample at 4096.
     */
    private static final int MAX_QUEUE = 4096;
    /**
     * Thirty days in milliseconds; load drops stored records and summaries whose wall-clock "at"
     * is older than this.
     */
    private static final long LOCAL_RETENTION_MS = 30L * 24L * 60L * 60L * 1000L;
    /**
     * Both the file read on load and the snapshot written by save are limited to 8 MiB; anything
     * larger is skipped.
     */
    private static final int MAX_DISK = 8 * 1024 * 1024;
    /**
     * Admission limit for ordinary events still waiting on the IO thread; record allows 2048 for
     * partials and 2560 for priority events.
     */
    private static final int MAX_INCOMING = 512;
    /**
     * A single thread, so recordOnIo, pulses, retries, flush and the close work all run one at a
     * time and share instance fields without locks. It is static, so every instance queues onto
     * the same thread, and it is a daemon so it does not keep the process alive.
     */
    private static final ScheduledThreadPoolExecutor IO = new ScheduledThreadPoolExecutor(1, r -> {
        Thread t = new Thread(r, "translation-timing");
        t.setDaemon(true);
        return t;
    });
    /**
     * Maps a storage file path to its weakly held State, so instances using the same file at the
     * same time share one queue and counter set.
     */
    private static final Map<String, WeakReference<State>> STATES = new HashMap<>();

    /**
     * Class-synchronized; first prunes entries whose State has been collected, then returns the
     * live State for the key or creates and registers a new one.
     */
    private static synchronized State stateFor(String key) {
        Iterator<Map.Entry<String, WeakReference<State>>> i = STATES.entrySet().iterator();
        while (i.hasNext()) {
            if (i.next().getValue().get() == null) i.remove();
        }
        WeakReference<State> reference = STATES.get(key);
        State state = reference == null ? null : reference.get();
        if (state == null) {
            state = new State();
            STATES.put(key, new WeakReference<>(state));
        }
        return state;
    }
    /**
     * Allowlist of routes; record ignores events on other routes and load discards stored records
     * and summaries that name other routes.
     */
    private static final Set<String> ROUTES = new HashSet<>(Arrays.asList(
            "legacy", "chunk_preview", "adaptive_chase", "optimized_chase",
            "ultimate_qwen_dp", "ru_colloquial", "qwen_enhanced", "soniox",
            "soniox_review", "lecsync", "qwen_direct", "personal_direct",
            "live"
    ));
    /**
     * Allowlist of event types; record ignores others and restoreEvent rejects stored events with
     * other types.
     */
    private static final Set<String> TYPES = new HashSet<>(Arrays.asList(
            "trace_started", "trace_closed", "capture_control", "capture_mode_changed",
            "capture_input_finished", "capture_microphone_released", "capture_drain_completed", "stream_opened", "stream_ready", "stream_closed", "stream_error", "stream_terminal",
            "mint_started", "mint_completed", "ws_opened", "provider_ready",
            "stream_waiting_ready", "stream_started", "stream_progress", "stream_recovery",
            "stream_end", "provider_usage", "asr_partial", "asr_final", "asr_error", "asr_rejected",
            "asr_interrupted", "asr_cancelled", "asr_diagnostics", "asr_source_evidence", "asr_review", "asr_uncertain", "asr_preview_direction_held", "source_first",
            "translation_requested", "translation_partial", "translation_final",
            "translation_error", "translation_timing", "translation_queue", "translation_output_check",
            "translation_reviewed", "translation_review_check", "direct_translation_started", "direct_translation_cancelled", "target_first",
            "source_changed", "target_changed", "app_resume", "app_pause", "app_close", "timing_sample"
    ));
    /**
     * Keys that may carry numeric or boolean values into an event; the static block below adds
     * derived flags and summary fields.
     */
    private static final Set<String> NUMBERS = new HashSet<>(Arrays.asList(
            "sourceLength", "targetLength", "prefixLength", "removedLength", "addedLength",
            "changeCount", "sourceChanged", "targetChanged", "firstSource", "firstTarget",
            "firstTokenMs", "durationMs", "queueMs", "activeRequests", "pendingRequests",
            "beginMs", "endMs", "complete", "isFinal", "discarded", "continuousRequested",
            "holdActive", "holdAwaitingRelease", "cameraActive", "sampleRate", "samples",
            "audioBytes", "audioMs", "uploadedBytes", "effectiveSeconds", "discardedSeconds",
            "mintMs", "wsOpenMs", "readyWaitMs", "readyElapsedMs", "sequence", "reconnectCount",
            "retryCount", "tailLength", "stableLength", "totalMs", "activeCount", "pendingCount",
            "capturedSamples", "sentSamples", "utteranceElapsedMs", "recognitionMs",
            "callbackElapsedMs", "displayed", "streamSequence", "reasonCode", "stageCode",
            "reviewCode", "translationAllowed", "prefixRestored"
            , "captureModeCode", "sourceLanguageCode", "targetLanguageCode"
    ));
    /**
     * Counter names in per-route summaries; project, load and restoreEvent accept them only as
     * whole numbers from 0 to Integer.MAX_VALUE.
     */
    private static final Set<String> SAMPLE_COUNTS = new HashSet<>(Arrays.asList(
            "sampledEvents", "sampledSourceUpdates", "sampledTargetUpdates",
            "sampledSourceRevisions", "sampledTargetRevisions", "sampledDisplayedUpdates",
            "sampledSourceFinals", "sampledTargetFinals", "sampledErrors",
            "sampledDirectionHolds", "localOverflowEvents", "sourceTargetPairs",
            "sourceTargetDelaySumMs", "sourceTargetDelayMaxMs"
    ));

    static {
        // Lets project and restoreEvent accept the flags set by recordOnIo and the fields set by
        // enqueueSummary. It runs after the initializers above because static initialization
        // follows source order.
        NUMBERS.addAll(Arrays.asList(
                "firstNonemptySource", "firstAdoptedTarget", "sampledEvents",
                "sampledSourceUpdates", "sampledTargetUpdates", "sampledSourceRevisions",
                "sampledTargetRevisions", "sampledDisplayedUpdates", "sampledSourceFinals",
                "sampledTargetFinals", "sampledErrors", "sampledDirectionHolds",
                "localOverflowEvents", "policyCode", "windowMs", "detailedWindowMs",
                "detailedWindowPeriodMs", "sourceTargetPairs", "sourceTargetDelaySumMs",
                "sourceTargetDelayMaxMs"
        ));
    }

    /**
     * Monotonic baseline for the elapsed times of events, so wall-clock changes do not affect
     * them.
     */
    private final long start = SystemClock.elapsedRealtime();
    /**
     * Count of record calls handed to the IO thread whose recordOnIo has not yet finished;
     * recordOnIo's finally block decrements it.
     */
    private final AtomicInteger incoming = new AtomicInteger();
    private final OkHttpClient http;
    private final CloudEndpointConfig config;
    private final String sessionId;
    private final String version;
    private final boolean enabled;
    private final String authorization;
    private final AtomicFile file;
    private final State state;
    /**
     * Last text seen per event id, cut to 16,000 chars; changed diffs against it and keeps at most
     * 256 ids.
     */
    private final LinkedHashMap<Long, String> sources = new LinkedHashMap<>();
    private final LinkedHashMap<Long, String> targets = new LinkedHashMap<>();
    /**
     * Maps raw stream ids to small per-instance sequence numbers; keeps at most the 32 most
     * recently added ids.
     */
    private final LinkedHashMap<String, Integer> streams = new LinkedHashMap<>();
    /**
     * Number of changes seen per id; entries are evicted together with their id in sources or
     * targets.
     */
    private final HashMap<Long, Integer> sourceChanges = new HashMap<>();
    private final HashMap<Long, Integer> targetChanges = new HashMap<>();
    /**
     * Elapsed time of the first non-empty source per "route:id" key; it is not cleared on a route
     * change, and trim keeps 512 entries.
     */
    private final LinkedHashMap<String, Long> firstSources = new LinkedHashMap<>();
    /**
     * Elapsed time of the first displayed non-empty target per "route:id" key, used to measure the
     * delay from source to target.
     */
    private final LinkedHashMap<String, Long> firstTargets = new LinkedHashMap<>();
    /**
     * Holds both the last kept elapsed time for rate-limited keys and per-minute error counts
     * under "errors:" keys; trimmed to 2048 entries.
     */
    private final LinkedHashMap<String, Long> sampleTimes = new LinkedHashMap<>();
    /**
     * Route mapped to the counts object inside its pendingSamples entry; flushSummary compares by
     * identity to find entries that were replaced.
     */
    private final LinkedHashMap<String, JSONObject> omitted = new LinkedHashMap<>();
    /**
     * Events rejected by record for capacity; recordOnIo or close moves the total into
     * localOverflowEvents.
     */
    private final AtomicInteger incomingOmitted = new AtomicInteger();
    /**
     * Set while a request is running so flush does not start again from inside a scheduled task.
     */
    private boolean inFlight;
    /**
     * Set after a 401 or 403; after that flush never sends again for this instance.
     */
    private boolean authRejected;
    private volatile boolean closed;
    /**
     * Consecutive rounds that removed nothing, capped at 6; used for exponential backoff in flush.
     */
    private int failures;
    /**
     * dirty counts events since the last successful save; streamCounter only grows, so a stream id
     * that was evicted gets a new number.
     */
    private int dirty, streamCounter;
    /**
     * Elapsed time until which reserve mode still keeps detailed events, set for 12 seconds after
     * stream start, recovery or terminal events.
     */
    private long detailBoostUntil;
    /**
     * Elapsed time of the last summary pass that emptied omitted; it spaces non-forced passes 60
     * seconds apart.
     */
    private long lastSummaryElapsed;
    /**
     * At most one pending pulse and one pending retry; while retry is set, non-final flush calls
     * return at once.
     */
    private ScheduledFuture<?> pulse, retry;
    /**
     * Starts at 1 and becomes 2 once a response carries the protocol header with value 2; a 400 to
     * a version-2 request drops it back to 1.
     */
    private int protocolVersion = 1;
    /**
     * Long.MAX_VALUE until a server header or budget object sets it. A value of 0 for ordinary, or
     * under 2000 for priority, puts sampling into reserve mode.
     */
    private long ordinaryRemaining = Long.MAX_VALUE;
    private long priorityRemaining = Long.MAX_VALUE;
    private long resetAfterMs = 300000L;
    /**
     * Wall-clock and elapsed time of the event being processed; omittedFor stamps them onto
     * pending summaries.
     */
    private long observationAt, observationElapsed;
    /**
     * Route of the previous processed event; a change clears text history, and trace_started and
     * trace_closed use it.
     */
    private String lastRoute = "legacy";

    TranslationTimingTrace(Context context, CloudEndpointConfig c, AccountLocalScope scope, String sessionId, OkHttpClient client) {
        http = client;
        config = c;
        this.sessionId = sessionId;
        String account = "";
        // A failing account lookup leaves the account empty, which keeps the trace disabled.
        try { account = scope.accountId(); } catch (Exception ignored) {}
        String name = "0.0.0";
        try {
            name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception ignored) {}
        // Accepts only a dotted three-number version with an optional short suffix, else "0.0.0".
        // load checks the same pattern on stored records.
        version = name == null || !name.matches("\\d{1,3}\\.\\d{1,3}\\.\\d{1,4}(?:[.-][a-zA-Z0-9]{1,12})?")
                ? "0.0.0" : name;
        // Requires a social session, a non-empty account and a lowercase UUID-shaped session id.
        // When false, record and close do nothing, but the file and State are still resolved.
        enabled = c != null && c.socialSession() && !account.isEmpty()
                && sessionId != null && sessionId.matches("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}");
        // The token is only read when enabled, so a null config never reaches it.
        authorization = enabled ? "Bearer " + c.token : "";
        // The name hashes the logical base URL and the account, so each endpoint and account pair
        // gets its own file and State; a null config hashes an empty base.
        String storageName = "translation-timing-"
                + hash((c == null ? "" : OfficialRelayMigration.logicalBase(c.baseUrl)) + "\n" + account) + ".json";
        file = new AtomicFile(new File(context.getApplicationContext().getFilesDir(), storageName));
        // Keyed by absolute path, so every instance for the same endpoint and account shares the
        // queue, sequence counters and summaries.
        state = stateFor(file.getBaseFile().getAbsolutePath());
        // load runs first so sequence numbers continue from the persisted counters. Then
        // trace_started is queued, saved and offered to flush, and the pulse is armed.
        if (enabled) IO.execute(() -> {
            load();
            append("trace_started", 0, lastRoute, new JSONObject(), System.currentTimeMillis(), 0);
            save();
            flush(false);
            schedulePulse();
        });
    }

    TranslationTimingTrace(Context context, CloudEndpointConfig c, AccountLocalScope scope, String sessionId) {
        // Bounds one request to six seconds at most, with no redirects and no automatic connection
        // retry.
        this(context, c, scope, sessionId, new OkHttpClient.Builder()
                .connectTimeout(3, TimeUnit.SECONDS).readTimeout(4, TimeUnit.SECONDS)
                .callTimeout(6, TimeUnit.SECONDS).followRedirects(false)
                .followSslRedirects(false).retryOnConnectionFailure(false).build());
    }

    /**
     * Runs on the caller's thread under the instance lock. It checks the event, copies only
     * allowlisted fields, picks out the source and target text, then hands the work to recordOnIo
     * on the IO thread. Unknown types or routes, negative ids, a closed trace or a disabled trace
     * are ignored silently.
     */
    synchronized void record(String type, long id, String route, Map<String, ?> fields) {
        if (!enabled || closed || id < 0 || !TYPES.contains(type)
                || !ROUTES.contains(route)) {
            return;
        }
        // Counted before the capacity check; a rejected event undoes the increment and is tallied
        // in incomingOmitted instead.
        int pending = incoming.incrementAndGet();
        boolean boundary = boundary(type);
        boolean priority = boundary || type.endsWith("_error")
                || "asr_rejected".equals(type)
                || "asr_final".equals(type) || "translation_final".equals(type);
        boolean partial = priority || "asr_partial".equals(type)
                || "translation_partial".equals(type);
        // With 600 events pending, an asr_partial (limit 2048) is accepted but a stream_progress
        // (limit 512) is dropped.
        int capacity = priority ? 2048 + 512 : partial ? 2048 : MAX_INCOMING;
        if (pending > capacity) {
            incoming.decrementAndGet();
            incomingOmitted.incrementAndGet();
            return;
        }
        // Both times are taken here, so an event's timestamps reflect the call and not how long it
        // waited on the IO thread.
        long at = System.currentTimeMillis();
        long elapsed = Math.max(0, SystemClock.elapsedRealtime() - start);
        Map<String, Object> copy = new LinkedHashMap<>();
        if (fields != null) for (Map.Entry<String, ?> entry : fields.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            // Numbers and booleans pass only for NUMBERS keys; project later turns booleans into 0
            // or 1 and range-checks the values.
            if (NUMBERS.contains(key) && (value instanceof Number || value instanceof Boolean)) {
                copy.put(key, value);
            } else if ("asr_source_evidence".equals(type) && "providerTextSha256".equals(key)
                    && value instanceof String
                    && ((String) value).matches("[a-f0-9]{64}")) {
                copy.put(key, value);
            } else if ("asr_source_evidence".equals(type) && "restoredToken".equals(key)
                    && value instanceof String
                    && ((String) value).matches("[а-яё]{2,12}")) {
                copy.put("restoredTokenHash", hash((String) value));
            } else if ("elapsedMs".equals(key) && value instanceof Number) {
                // The caller's value is kept under callbackElapsedMs, a NUMBERS key, because
                // appendScoped writes elapsedMs itself from the trace clock.
                copy.put("callbackElapsedMs", value);
            } else if (("endpointHost".equals(key) || "streamId".equals(key)
                    || "reason".equals(key) || "stage".equals(key)
                    || "captureMode".equals(key)
                    || "sourceLanguage".equals(key)
                    || "targetLanguage".equals(key)) && value instanceof String) {
                // These strings stay raw only inside the copy; project validates them or turns
                // them into numeric codes before they reach an event.
                copy.put(key, value);
            }
        }
        String source = null;
        String target = null;
        if (fields != null) {
            if ((type.startsWith("asr_") || "source_first".equals(type)
                    || "source_changed".equals(type))) {
                // Takes the first String among these keys; the text is used only for lengths,
                // hashes and diffs in changed and is never put into an event.
                source = text(fields, "normalizedText", "original", "text", "rawText");
            } else if ("translation_requested".equals(type)) {
                source = text(fields, "original");
            }
            if ((type.startsWith("translation_") || "target_first".equals(type)
                    || "target_changed".equals(type))) {
                target = text(fields, "translation");
            }
        }
        if (("ultimate_qwen_dp".equals(route) || "qwen_enhanced".equals(route))
                && ("translation_partial".equals(type) || "translation_final".equals(type))) {
            // On these two routes a translation counts as target text only when displayed is
            // Boolean true or Integer 1; otherwise no target diff or first-target mark is made.
            boolean displayed = fields != null && (Boolean.TRUE.equals(fields.get("displayed"))
                            || Integer.valueOf(1).equals(fields.get("displayed")));
            if (!displayed) target = null;
        }
        String eventSource = source;
        String eventTarget = target;
        IO.execute(() -> recordOnIo(at, elapsed, route, copy, eventSource, id,
                eventTarget, type));
    }

    /**
     * Runs on the IO thread. It loads once, resets text history on a route change, projects
     * fields, records text metrics and first-source/target marks, then samples the event and
     * either queues it or counts it as omitted. After that it updates summaries and triggers save
     * or flush by threshold. Exceptions are swallowed, and incoming is always decremented in
     * finally.
     */
    void recordOnIo(long at, long elapsed, String route,
                    Map<String, Object> copy, String source, long id,
                    String target, String type) {
        try {
            load();
            observationAt = at;
            observationElapsed = elapsed;
            // Texts are keyed only by id, so a route change clears them to avoid diffs across
            // routes; the route-keyed first maps stay.
            if (!lastRoute.equals(route)) {
                sources.clear();
                targets.clear();
                sourceChanges.clear();
                targetChanges.clear();
            }
            lastRoute = route;
            JSONObject event = project(copy);
            if (source != null) changed(event, id, source, true);
            if (target != null) changed(event, id, target, false);
            // For example, route "live" and id 7 give the key "live:7", shared by firstSources and
            // firstTargets.
            String sourceMeasurementKey = route + ":" + id;
            if (source != null && !source.trim().isEmpty()
                    && !firstSources.containsKey(sourceMeasurementKey)) {
                firstSources.put(sourceMeasurementKey, elapsed);
                event.put("firstNonemptySource", 1);
            }
            // displayed must have been supplied by the caller and must project to 1; a blank
            // target never counts as the first adopted target.
            if (copy.get("displayed") != null && event.optInt("displayed") == 1
                    && target != null && !target.trim().isEmpty()
                    && !firstTargets.containsKey(sourceMeasurementKey)) {
                firstTargets.put(sourceMeasurementKey, elapsed);
                event.put("firstAdoptedTarget", 1);
                // If the first source came at 1,200 ms and the first displayed target at 2,050 ms,
                // the route summary gains one pair, adds 850 to the delay sum and raises the
                // maximum if 850 is larger.
                Long firstSource = firstSources.get(sourceMeasurementKey);
                if (firstSource != null && elapsed >= firstSource) {
                    JSONObject omission = omittedFor(route);
                    increment(omission, "sourceTargetPairs", 1);
                    increment(omission, "sourceTargetDelaySumMs",
                            elapsed - firstSource);
                    omission.put("sourceTargetDelayMaxMs", Math.max(
                            omission.optLong("sourceTargetDelayMaxMs"),
                            elapsed - firstSource));
                }
            }
            trim(firstSources, 512);
            trim(firstTargets, 512);
            // getAndSet moves each overflow from record into exactly one summary, the route of the
            // event being handled.
            int overflow = incomingOmitted.getAndSet(0);
            if (overflow > 0) {
                increment(omittedFor(route), "localOverflowEvents", overflow);
            }
            boolean kept = keepSample(type, id, route, event, elapsed);
            if (kept) {
                // Worked out before append, because append fails whenever the queue is too full
                // for this event's class.
                boolean priority = priority(type, event);
                if (!append(type, id, route, event, at, elapsed)) {
                    // A queued event that did not fit is counted both as sampled and as a local
                    // overflow.
                    noteOmitted(route, type, event);
                    increment(omittedFor(route), "localOverflowEvents", 1);
                }
                // Under protocol 2 with priority budget left, a pending retry is cancelled so the
                // pulse armed below can flush the priority event within two seconds.
                if (priority && protocolVersion == 2
                        && priorityRemaining > 0 && retry != null) {
                    retry.cancel(false);
                    retry = null;
                }
            } else {
                noteOmitted(route, type, event);
            }
            // Non-forced, so this does work at most once every 60 seconds of elapsed time.
            flushSummary(at, elapsed, false);
            // dirty grows for every processed event, kept or not; after 30 the snapshot is
            // written.
            if (++dirty >= BATCH) save();
            // A queue of 30 or more records gets an immediate flush attempt instead of waiting for
            // the pulse.
            if (state.queue.size() >= BATCH) flush(false);
            schedulePulse();
        } catch (Exception ignored) {
        } finally {
            incoming.decrementAndGet();
        }
    }

    /**
     * Returns the first value that is a String, skipping present non-string values; null when none
     * match.
     */
    private static String text(Map<String, ?> fields, String... names) {
        for (String name : names) {
            Object value = fields.get(name);
            if (value instanceof String) return (String) value;
        }
        return null;
    }

    /**
     * Removes entries in insertion order, oldest first, until at most maximum remain.
     */
    private static void trim(LinkedHashMap<String, Long> map, int maximum) {
        while (map.size() > maximum) {
            map.remove(map.keySet().iterator().next());
        }
    }

    private static void increment(JSONObject counts, String name, long amount)
            throws Exception {
        // Caps at Integer.MAX_VALUE so counts stay inside what project and load accept; for
        // example 2,147,483,640 plus 20 is stored as 2,147,483,647.
        counts.put(name, Math.min(Integer.MAX_VALUE, counts.optLong(name) + amount));
    }

    /**
     * Finds or creates the pending summary for this session and route. startElapsed is set only on
     * creation, and at, elapsed and reserve are refreshed on every call. The counts are registered
     * in omitted so the next summary pass sees the route.
     */
    private JSONObject omittedFor(String route) throws Exception {
        String key = sessionId + "\n" + route;
        JSONObject pending = state.pendingSamples.get(key);
        if (pending == null) {
            pending = new JSONObject().put("sessionId", sessionId)
                    .put("clientVersion", version).put("route", route)
                    .put("startElapsed", observationElapsed)
                    .put("counts", new JSONObject());
            state.pendingSamples.put(key, pending);
        }
        pending.put("at", observationAt).put("elapsed", observationElapsed)
                .put("reserve", ordinaryRemaining == 0 || priorityRemaining < 2000 ? 1 : 0);
        JSONObject counts = pending.getJSONObject("counts");
        omitted.put(route, counts);
        return counts;
    }

    /**
     * Lifecycle events: record gives them the highest admission limit, keepSample always keeps
     * them, and they count as priority.
     */
    private static boolean boundary(String type) {
        return type.startsWith("capture_")
                || type.startsWith("trace_") || type.startsWith("app_")
                || Arrays.asList("stream_started", "stream_end", "stream_closed", "stream_error",
                "stream_terminal", "stream_recovery").contains(type);
    }

    /**
     * Partial results are priority only as the first non-empty source or the first displayed
     * target. Diagnostics and source evidence are priority only when complete, or when a prefix
     * was restored.
     */
    private static boolean priority(String type, JSONObject event) {
        return boundary(type) || Arrays.asList("asr_final", "translation_final", "asr_error", "asr_rejected",
                "asr_interrupted", "asr_cancelled", "asr_uncertain", "translation_error", "translation_output_check", "translation_reviewed",
                "translation_review_check",
                "source_first", "target_first", "timing_sample").contains(type)
                || ("asr_partial".equals(type) && (event.optInt("firstNonemptySource")
                == 1 || (event.optInt("firstSource") == 1
                && event.optLong("sourceLength") > 0)))
                || ("translation_partial".equals(type) && event.optInt("displayed") == 1
                && (event.optInt("firstAdoptedTarget") == 1
                        || event.optInt("firstTarget") == 1))
                || ("asr_diagnostics".equals(type) && event.optInt("complete") == 1)
                || ("asr_source_evidence".equals(type)
                        && (event.optInt("complete") == 1
                                || event.optInt("prefixRestored") == 1));
    }

    /**
     * Checks run in order: lifecycle events pass; errors are limited per minute in reserve;
     * reserve mode outside its windows drops everything else; priority passes; ordinary events
     * need budget and pass a per-key time gap.
     */
    private boolean keepSample(String type, long id, String route,
                               JSONObject event, long elapsed) {
        if ("stream_started".equals(type) || "stream_recovery".equals(type)
                || "stream_terminal".equals(type)) {
            // A stream start, recovery or terminal event keeps detail on for 12 seconds even in
            // reserve mode.
            detailBoostUntil = elapsed + 12_000;
        }
        if (boundary(type)) return true;
        boolean reserve = ordinaryRemaining == 0 || priorityRemaining < 2000;
        if (type.endsWith("_error") || "asr_rejected".equals(type)) {
            // Buckets errors per route and type by whole minutes; elapsed 125,000 ms falls in
            // bucket 2.
            String key = "errors:" + route + ":" + type + ":" + (elapsed / 60_000);
            long count = sampleTimes.containsKey(key) ? sampleTimes.get(key) : 0;
            sampleTimes.put(key, count + 1);
            trim(sampleTimes, 2048);
            // Outside reserve every error is kept; in reserve only the first three per bucket are
            // kept.
            return !reserve || count < 3;
        }
        // In reserve and outside the boost, only the first 10 seconds of each 5-minute period keep
        // detail. At 612,000 ms the remainder is 12,000, so even a priority non-lifecycle event is
        // dropped.
        if (reserve && elapsed >= detailBoostUntil && elapsed % 300_000L >= 10_000) return false;
        if (priority(type, event)) return true;
        if (ordinaryRemaining == 0) return false;
        String key = route + ":" + id + ":" + type;
        Long last = sampleTimes.get(key);
        // A stream_progress kept at 10,000 ms means one at 35,000 ms is dropped (25,000 < 30,000).
        // The stored time is not updated, so the next one is kept from 40,000 ms on.
        long gap = "stream_progress".equals(type) || "provider_usage".equals(type) ? 30_000
                : "translation_queue".equals(type) || "translation_timing".equals(type) ? 5_000 : 2_000;
        if (last != null && elapsed - last < gap) return false;
        sampleTimes.put(key, elapsed);
        trim(sampleTimes, 2048);
        return true;
    }

    /**
     * Counts a dropped or unqueued event into its route summary; one event can raise several
     * counters.
     */
    private void noteOmitted(String route, String type, JSONObject event) throws Exception {
        JSONObject counts = omittedFor(route);
        increment(counts, "sampledEvents", 1);
        if (type.startsWith("asr_")) increment(counts, "sampledSourceUpdates", 1);
        if (type.startsWith("translation_")) increment(counts, "sampledTargetUpdates", 1);
        // removedLength is shared by source and target diffs, so each revision counter also needs
        // its own changed flag.
        if (event.optInt("sourceChanged") == 1 && event.optLong("removedLength") > 0) {
            increment(counts, "sampledSourceRevisions", 1);
        }
        if (event.optInt("targetChanged") == 1 && event.optLong("removedLength") > 0) {
            increment(counts, "sampledTargetRevisions", 1);
        }
        if (event.optInt("displayed") == 1) increment(counts, "sampledDisplayedUpdates", 1);
        if ("asr_final".equals(type)) increment(counts, "sampledSourceFinals", 1);
        if ("translation_final".equals(type)) increment(counts, "sampledTargetFinals", 1);
        if (type.endsWith("_error") || "asr_rejected".equals(type)) {
            increment(counts, "sampledErrors", 1);
        }
        if ("asr_preview_direction_held".equals(type)) {
            increment(counts, "sampledDirectionHolds", 1);
        }
    }

    /**
     * Sends non-empty route counts as timing_sample events, at most once per 60 seconds unless
     * forced. Routes whose pending entry was replaced or removed are dropped from omitted. A route
     * is cleared only when its summary was queued.
     */
    private void flushSummary(long at, long elapsed, boolean force) throws Exception {
        if (!force && elapsed - lastSummaryElapsed < 60_000) return;
        for (String route : new ArrayList<>(omitted.keySet())) {
            JSONObject counts = omitted.get(route);
            if (counts.length() == 0) continue;
            String key = sessionId + "\n" + route;
            JSONObject pending = state.pendingSamples.get(key);
            // Identity check: if load or recoverSummaries replaced the pending entry, these counts
            // are stale and are dropped without sending.
            if (pending == null || pending.optJSONObject("counts") != counts) {
                omitted.remove(route);
                continue;
            }
            pending.put("at", at).put("elapsed", elapsed);
            if (enqueueSummary(pending)) {
                omitted.remove(route);
                state.pendingSamples.remove(key);
            }
        }
        // Only advances when every route drained, so a summary that did not fit in the queue is
        // tried again on the next call, not 60 seconds later.
        if (omitted.isEmpty()) lastSummaryElapsed = elapsed;
    }

    /**
     * Copies the counts into an event and adds policy and window fields; returns whether it fit in
     * the queue. The pending entry's own session and version are used, so recovered summaries use
     * their owner's sequence counter.
     */
    private boolean enqueueSummary(JSONObject pending) throws Exception {
        JSONObject counts = pending.getJSONObject("counts");
        boolean reserve = pending.optInt("reserve") == 1;
        JSONObject event = new JSONObject(counts.toString()).put("policyCode", 2)
                .put("sampledEvents", counts.optLong("sampledEvents"))
                .put("windowMs", Math.max(0, pending.optLong("elapsed") - pending.optLong("startElapsed")))
                .put("detailedWindowMs", reserve ? 10_000 : 60_000)
                .put("detailedWindowPeriodMs", reserve ? 300_000 : 60_000);
        return appendScoped(pending.getString("sessionId"), pending.getString("clientVersion"),
                "timing_sample", 0, pending.getString("route"), event,
                pending.getLong("at"), pending.getLong("elapsed"));
    }

    /**
     * Sends only summaries restored by load (flag recovered); live ones wait for flushSummary.
     * dirty is raised so the removal is persisted.
     */
    private void recoverSummaries() {
        for (String oldKey : new ArrayList<>(state.pendingSamples.keySet())) {
            try {
                JSONObject pending = state.pendingSamples.get(oldKey);
                if (pending.optBoolean("recovered") && enqueueSummary(pending)) {
                    state.pendingSamples.remove(oldKey);
                    dirty++;
                }
            } catch (Exception ignored) {}
        }
    }

    /**
     * Builds the outgoing event from the copy. Numbers are range-checked, booleans become 0 or 1,
     * hashes and hosts are validated, and ids, modes, languages, stages and reasons become small
     * numeric codes. A failing entry is skipped, not the whole event.
     */
    private JSONObject project(Map<String, Object> source) throws Exception {
        JSONObject out = new JSONObject();
        for (Map.Entry<String, Object> entry : source.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (NUMBERS.contains(key)) {
                double number = value instanceof Boolean ? (Boolean) value ? 1 : 0 : ((Number) value).doubleValue();
                // One code must be a whole number from 0 to 10, four flags must be 0 or 1,
                // counters must be non-negative whole numbers, and any number must be finite and
                // from -1 to 8.64e15.
                if (("reviewCode".equals(key) && (number < 0 || number > 10 || number != Math.rint(number)))
                        || (("translationAllowed".equals(key) || "prefixRestored".equals(key)
                        || "firstNonemptySource".equals(key) || "firstAdoptedTarget".equals(key))
                        && number != 0 && number != 1)
                        || (SAMPLE_COUNTS.contains(key) && (number < 0 || number > Integer.MAX_VALUE
                        || number != Math.rint(number)))
                        || !Double.isFinite(number) || number < -1 || number > 8.64e15) continue;
                if (value instanceof Boolean) value = number == 1 ? 1 : 0;
                out.put(key, value);
            } else if (("providerTextSha256".equals(key) || "restoredTokenHash".equals(key))
                    && ((String) value).matches("[a-f0-9]{64}")) {
                out.put(key, value);
            } else if ("endpointHost".equals(key) && ((String) value).matches(
                    "(?:(?:[a-z0-9-]{1,63}\\.)*lecsync\\.com|(?:[a-z0-9-]{1,63}\\.)*soniox\\.com|(?:[a-z0-9-]{1,63}\\.)*aliyuncs\\.com)")
                    && ((String) value).length() <= 160) {
                out.put(key, value);
            } else if ("streamId".equals(key) && ((String) value).length() <= 160) {
                Integer sequence = streams.get(value);
                if (sequence == null) {
                    sequence = ++streamCounter;
                    streams.put((String) value, sequence);
                    while (streams.size() > 32) streams.remove(streams.keySet().iterator().next());
                }
                out.put("streamSequence", sequence);
            } else if ("captureMode".equals(key)) {
                // "hold" maps to 1 and any other string to 0.
                out.put("captureModeCode", "hold".equals(value) ? 1 : 0);
            } else if ("sourceLanguage".equals(key)) {
                out.put("sourceLanguageCode", language((String) value));
            } else if ("targetLanguage".equals(key)) {
                out.put("targetLanguageCode", language((String) value));
            } else if ("stage".equals(key)) {
                // indexOf plus one makes an unknown stage 0; "verified" gives 2.
                out.put("stageCode", Arrays.asList("pending", "verified", "fallback",
                        "critical").indexOf(value) + 1);
            } else if ("reason".equals(key)) {
                List<String> reasons = Arrays.asList("continuous_started", "user_paused", "hold_pressed",
                        "hold_released", "started", "queued", "completed", "stopped", "recovering", "timeout",
                        "reconnected", "verified", "fallback",
                        "lecsync_missing_final", "soniox_missing_final",
                        "read_aloud", "left_foreground",
                        "repair_started", "repair_applied",
                        "repair_fallback", "promoted_draft_recheck",
                        "expected_limit_after_release",
                        "backoff_after_release", "session_limit",
                        "enhanced_graceful_renewal",
                        "enhanced_renewal_bounded_preroll",
                        "ready_before_capture_no_audio_yet",
                        "microphone_started_on_renewal",
                        "microphone_started_after_ready",
                        "provider_error", "start_timeout",
                        "idle_timeout", "slow_connection", "bad_audio",
                        "invalid_provider",
                        "expected_session_limit",
                        "connection_interrupted");
                // Matched after lowercasing in the root locale, so "USER_PAUSED" gives 2; an
                // unknown reason gives 0.
                out.put("reasonCode", reasons.indexOf(((String) value).toLowerCase(Locale.ROOT)) + 1);
            }
        }
        return out;
    }

    /**
     * Maps "zh" to 1, "ru" to 2 and anything else, null included, to 0.
     */
    private static int language(String value) {
        return "zh".equals(value) ? 1 : "ru".equals(value) ? 2 : 0;
    }

    /**
     * Records length and hash of the current text and, when it differs from the previous text for
     * this id, the shared prefix plus removed and added code points. Lengths and hash use the full
     * text; the stored copy and the diff use at most 16,000 chars.
     */
    private void changed(JSONObject event, long id, String current, boolean source) throws Exception {
        LinkedHashMap<Long, String> previousMap = source ? sources : targets;
        HashMap<Long, Integer> changeMap = source ? sourceChanges : targetChanges;
        String previous = previousMap.get(id);
        String sample = current.length() > 16_000 ? current.substring(0, 16_000) : current;
        event.put(source ? "sourceLength" : "targetLength", current.codePointCount(0, current.length()));
        event.put(source ? "sourceHash" : "targetHash", hash(current));
        if (previous == null) {
            event.put(source ? "firstSource" : "firstTarget", 1);
        } else if (!previous.equals(sample)) {
            int prefix = 0;
            while (prefix < previous.length() && prefix < sample.length()
                    && previous.charAt(prefix) == sample.charAt(prefix)) prefix++;
            // The prefix is found in chars and converted to code points, so surrogate pairs count
            // as one.
            event.put("prefixLength", previous.codePointCount(0, prefix));
            event.put("removedLength", previous.codePointCount(prefix, previous.length()));
            event.put("addedLength", sample.codePointCount(prefix, sample.length()));
            int count = changeMap.containsKey(id) ? changeMap.get(id) + 1 : 1;
            changeMap.put(id, count);
            event.put("changeCount", count);
            event.put(source ? "sourceChanged" : "targetChanged", 1);
        }
        previousMap.put(id, sample);
        // Keeps 256 ids; an evicted id also loses its change count, so if seen again it is marked
        // first again.
        while (previousMap.size() > 256) {
            Long removed = previousMap.keySet().iterator().next();
            previousMap.remove(removed);
            changeMap.remove(removed);
        }
    }

    private boolean append(String type, long id, String route, JSONObject event, long at, long elapsed) {
        return appendScoped(sessionId, version, type, id, route, event, at, elapsed);
    }

    /**
     * Queues one envelope holding session, version, route, wire version, priority and the event,
     * and assigns the next sequence number for that session. Returns false, and changes nothing,
     * when the queue is too full or any step throws.
     */
    private boolean appendScoped(String scopedSessionId, String clientVersion, String type,
                                  long id, String route, JSONObject event, long at,
                                  long elapsed) {
        try {
            boolean priority = priority(type, event);
            // Ordinary events leave eight slots and priority events two, so summaries and priority
            // events still fit when ordinary traffic fills the queue.
            int reserve = "timing_sample".equals(type) ? 0 : priority ? 2 : 8;
            if (state.queue.size() >= MAX_QUEUE - reserve) return false;
            // The event is copied so later changes to the caller's object cannot alter the queued
            // record.
            event = new JSONObject(event.toString());
            int wire = "timing_sample".equals(type) ? 2 : protocolVersion;
            if (wire == 1) {
                event.remove("firstNonemptySource");
                event.remove("firstAdoptedTarget");
            }
            // Recomputed after removing the flags, so on wire 1 a partial that was priority only
            // through them becomes ordinary.
            priority = priority(type, event);
            // Sequences start at 1 per session; at most 64 sessions are tracked, and the oldest
            // counter is dropped first.
            long seq = state.next.containsKey(scopedSessionId) ? state.next.get(scopedSessionId) : 1;
            event.put("seq", seq).put("type", type).put("id", id)
                    .put("at", at)
                    .put("elapsedMs", Math.min(604_800_000L, elapsed));
            state.next.put(scopedSessionId, seq + 1);
            while (state.next.size() > 64) state.next.remove(state.next.keySet().iterator().next());
            state.queue.add(new JSONObject().put("sessionId", scopedSessionId)
                    .put("clientVersion", clientVersion).put("route", route)
                    .put("wireVersion", wire).put("priority", priority ? 1 : 0)
                    .put("event", event));
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Runs once per State; loaded is set before reading, so a failed read is not retried. It
     * restores sequence counters, the newest 4096 valid records and up to 64 valid summaries, then
     * queues the recovered summaries. An exception stops the rest but keeps what was already
     * restored.
     */
    private void load() {
        if (state.loaded) return;
        state.loaded = true;
        try {
            if (file.getBaseFile().length() > MAX_DISK) return;
            byte[] bytes = file.readFully();
            if (bytes.length > MAX_DISK) return;
            JSONObject saved = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            JSONObject next = saved.optJSONObject("next");
            if (next != null) {
                Iterator<String> keys = next.keys();
                while (keys.hasNext() && state.next.size() < 64) {
                    String key = keys.next();
                    if (key.matches("[a-f0-9-]{36}")) state.next.put(key, Math.max(1, next.optLong(key, 1)));
                }
            }
            JSONArray saved_records = saved.optJSONArray("records");
            if (saved_records == null) saved_records = new JSONArray();
            // With 5,000 stored records the loop starts at index 904, keeping only the newest
            // 4,096.
            for (int i = Math.max(0, saved_records.length() - MAX_QUEUE); i < saved_records.length(); i++) {
                JSONObject stored_record = saved_records.optJSONObject(i);
                JSONObject old = stored_record == null ? null : stored_record.optJSONObject("event");
                if (old != null && old.optLong("at") >= System.currentTimeMillis() - LOCAL_RETENTION_MS
                        && ROUTES.contains(stored_record.optString("route"))
                        && stored_record.optString("sessionId")
                        .matches("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}")
                        && stored_record.optString("clientVersion").matches("\\d{1,3}\\.\\d{1,3}\\.\\d{1,4}(?:[.-][a-zA-Z0-9]{1,12})?")) {
                    JSONObject event = restoreEvent(old);
                    if (event == null) continue;
                    state.queue.add(new JSONObject()
                            .put("sessionId", stored_record.getString("sessionId"))
                            .put("clientVersion", stored_record.getString("clientVersion"))
                            .put("route", stored_record.getString("route"))
                            .put("wireVersion", stored_record.optInt("wireVersion", 1) == 2
                                    || "timing_sample".equals(event.optString("type")) ? 2 : 1)
                            .put("priority", stored_record.optInt("priority",
                                    priority(event.optString("type"), event) ? 1 : 0) == 1 ? 1 : 0)
                            .put("event", event));
                    // The counter is raised past every restored sequence: a stored next of 3 with
                    // a record seq of 10 becomes 11.
                    String owner = stored_record.getString("sessionId");
                    state.next.put(owner, Math.max(state.next.containsKey(owner) ? state.next.get(owner) : 1,
                            event.getLong("seq") + 1));
                }
            }
            JSONArray samples = saved.optJSONArray("sampling");
            if (samples != null) for (int i = 0; i < samples.length() && i < 64; i++) {
                JSONObject item = samples.optJSONObject(i);
                if (item == null || !isSessionId(item.optString("sessionId"))
                        || !ROUTES.contains(item.optString("route")) || !item.optString("clientVersion").matches("\\d{1,3}\\.\\d{1,3}\\.\\d{1,4}(?:[.-][a-zA-Z0-9]{1,12})?")
                        || item.optLong("at") < System.currentTimeMillis() - LOCAL_RETENTION_MS
                        || item.optLong("elapsed", -1) < 0 || item.optLong("elapsed") > 604_800_000L) continue;
                JSONObject rawCounts = item.optJSONObject("counts");
                JSONObject counts = new JSONObject();
                if (rawCounts != null) for (String name : SAMPLE_COUNTS) {
                    Object value = rawCounts.opt(name);
                    if (!(value instanceof Number)) continue;
                    double number = ((Number) value).doubleValue();
                    if (Double.isFinite(number) && number >= 0 && number <= Integer.MAX_VALUE
                            && number == Math.rint(number)) {
                        counts.put(name, value);
                    }
                }
                // Summaries with no valid counters are skipped.
                if (counts.length() == 0) continue;
                JSONObject sample = new JSONObject()
                        .put("sessionId", item.getString("sessionId"))
                        .put("clientVersion", item.getString("clientVersion"))
                        .put("route", item.getString("route"))
                        .put("at", item.getLong("at"))
                        .put("elapsed", item.getLong("elapsed"))
                        .put("startElapsed", Math.max(0, Math.min(
                                item.optLong("startElapsed"), item.getLong("elapsed"))))
                        .put("reserve", item.optInt("reserve") == 1 ? 1 : 0)
                        .put("counts", counts)
                        .put("recovered", true);
                // Keyed like omittedFor, so a later event in the same session and route replaces a
                // restored entry; flushSummary's identity check then drops the stale link.
                state.pendingSamples.put(item.getString("sessionId") + "\n"
                        + item.getString("route"), sample);
            }
            recoverSummaries();
        } catch (Exception ignored) {}
    }

    private static boolean isSessionId(String value) {
        return value.matches("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}");
    }

    /**
     * Rebuilds a stored event from the required header fields plus allowlisted numbers, hex hashes
     * and hosts, using the same numeric rules as project. Returns null when any required field is
     * missing or out of range, or when a timing_sample lacks policy 2.
     */
    private static JSONObject restoreEvent(JSONObject old) {
        try {
            if (!TYPES.contains(old.optString("type")) || old.getLong("seq") < 1
                    || old.getLong("seq") > Integer.MAX_VALUE || old.getLong("id") < 0
                    || old.getLong("at") < 0
                    || old.getLong("elapsedMs") < 0
                    || old.getLong("elapsedMs") > 604_800_000L) return null;
            JSONObject event = new JSONObject().put("seq", old.getLong("seq"))
                    .put("type", old.getString("type")).put("id", old.getLong("id"))
                    .put("at", old.getLong("at"))
                    .put("elapsedMs", old.getLong("elapsedMs"));
            Iterator<String> keys = old.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = old.opt(key);
                if (NUMBERS.contains(key) && value instanceof Number) {
                    double number = ((Number) value).doubleValue();
                    if (("reviewCode".equals(key) && (number < 0 || number > 10
                                || number != Math.rint(number)))
                            || (("translationAllowed".equals(key)
                                        || "prefixRestored".equals(key)
                                        || "firstNonemptySource".equals(key)
                                        || "firstAdoptedTarget".equals(key))
                                    && number != 0 && number != 1)
                            || (SAMPLE_COUNTS.contains(key) && (number < 0
                                    || number > Integer.MAX_VALUE
                                    || number != Math.rint(number)))
                            || !Double.isFinite(number) || number < -1
                            || number > 8.64e15) {
                        continue;
                    }
                    event.put(key, value);
                }
                else if (("sourceHash".equals(key) || "targetHash".equals(key)
                                || "providerTextSha256".equals(key)
                                || "restoredTokenHash".equals(key))
                        && value instanceof String
                        && ((String) value).matches("[a-f0-9]{64}")) event.put(key, value);
                else if ("endpointHost".equals(key) && value instanceof String
                        && ((String) value).length() <= 160
                        && ((String) value).matches(
                        "(?:(?:[a-z0-9-]{1,63}\\.)*lecsync\\.com|(?:[a-z0-9-]{1,63}\\.)*soniox\\.com|(?:[a-z0-9-]{1,63}\\.)*aliyuncs\\.com)")) {
                    event.put(key, value);
                }
            }
            if ("timing_sample".equals(event.optString("type"))
                    && event.optInt("policyCode") != 2) return null;
            return event;
        } catch (Exception malformed) {
            return null;
        }
    }

    /**
     * Writes next, records and sampling as one JSON document through AtomicFile, so a failed write
     * leaves the previous file in place. A snapshot over 8 MiB is not written and dirty stays set,
     * which stops flush from sending.
     */
    private boolean save() {
        FileOutputStream out = null;
        try {
            JSONObject next = new JSONObject();
            for (Map.Entry<String, Long> pair : state.next.entrySet()) next.put(pair.getKey(), pair.getValue());
            byte[] bytes = new JSONObject().put("next", next)
                    .put("records", new JSONArray(state.queue))
                    .put("sampling", new JSONArray(state.pendingSamples.values()))
                    .toString().getBytes(StandardCharsets.UTF_8);
            if (bytes.length > MAX_DISK) return false;
            out = file.startWrite();
            out.write(bytes);
            file.finishWrite(out);
            dirty = 0;
            return true;
        } catch (Exception ignored) {
            if (out != null) file.failWrite(out);
            return false;
        }
    }

    /**
     * At most one pulse is pending. Two seconds later it saves unsaved events and tries a flush.
     * No new pulse is armed after close.
     */
    private void schedulePulse() {
        if (!closed && pulse == null) {
            pulse = IO.schedule(() -> {
                pulse = null;
                if (dirty > 0) save();
                flush(false);
            }, 2, TimeUnit.SECONDS);
        }
    }

    /**
     * Sends one batch and handles the reply. finalAttempt ignores closed and a pending retry.
     * Returning from inside the try still runs the finally block, which closes the response and
     * clears inFlight.
     */
    private void flush(boolean finalAttempt) {
        if (authRejected || inFlight || (!finalAttempt && (closed || retry != null))) return;
        recoverSummaries();
        if (state.queue.isEmpty()) return;
        // The file is brought up to date before sending, so records are on disk before any ACK can
        // remove them.
        if (dirty > 0 && !save()) return;
        inFlight = true;
        List<JSONObject> batch = new ArrayList<>();
        boolean auth = false, removed = false, brandNew = false;
        long delay = 5_000;
        Response response = null;
        try {
            JSONObject selected = null;
            // The oldest priority record sendable under the current protocol goes first; protocol
            // 1 can send only wire-1 records.
            for (JSONObject item : state.queue) {
                if ((protocolVersion == 2 || item.optInt("wireVersion", 1) == 1)
                        && item.optInt("priority") == 1) {
                    selected = item;
                    break;
                }
            }
            // Without a priority record, the oldest sendable record is chosen when ordinary budget
            // remains or the protocol is 1.
            if (selected == null && (protocolVersion == 1 || ordinaryRemaining > 0)) {
                for (JSONObject item : state.queue) {
                    if (protocolVersion == 2 || item.optInt("wireVersion", 1) == 1) {
                        selected = item;
                        break;
                    }
                }
            }
            boolean single = false;
            // With no budget under protocol 2, one ordinary record still goes, alone in its batch.
            if (selected == null) {
                for (JSONObject item : state.queue) {
                    if (protocolVersion == 2 || item.optInt("wireVersion", 1) == 1) {
                        single = true; selected = item; break;
                    }
                }
            }
            if (selected == null) return;
            int requestVersion = protocolVersion;
            String currentSession = selected.getString("sessionId");
            String currentVersion = selected.getString("clientVersion");
            String currentRoute = selected.getString("route");
            JSONArray events = new JSONArray();
            JSONObject body = new JSONObject().put("v", requestVersion)
                    .put("sessionId", currentSession).put("clientVersion", currentVersion)
                    .put("route", currentRoute).put("events", events);
            // A batch holds records with the same session, version and route in queue order. A
            // priority batch takes only priority records. The batch stops at 30 records, at one
            // when single, or just before the body would pass 30,000 bytes.
            for (JSONObject item : state.queue) {
                if (!currentSession.equals(item.optString("sessionId"))
                        || !currentVersion.equals(item.optString("clientVersion"))
                        || !currentRoute.equals(item.optString("route"))) continue;
                if (protocolVersion == 1 && item.optInt("wireVersion", 1) != 1) continue;
                if (selected.optInt("priority") == 1 && item.optInt("priority") != 1) continue;
                if (protocolVersion == 2 && ordinaryRemaining == 0
                        && item.optInt("priority") != 1 && !single) continue;
                events.put(item.getJSONObject("event"));
                if (body.toString().getBytes(StandardCharsets.UTF_8).length > 30_000) {
                    events.remove(events.length() - 1); break;
                }
                batch.add(item);
                if (batch.size() >= BATCH || single) break;
            }
            if (batch.isEmpty()) return;
            Request request = new Request.Builder().url(config.baseUrl + "/v1/translation-timing")
                    .header("Authorization", authorization)
                    .post(RequestBody.create(body.toString(), MediaType.get("application/json; charset=utf-8")))
                    .build();
            response = http.newCall(request).execute();
            int code = response.code();
            auth = code == 401 || code == 403;
            // The protocol header switches to version 2 and reads the budgets; brandNew marks the
            // switch so the retry comes after 100 ms.
            if ("2".equals(response.header("x-wan-timing-protocol"))) {
                brandNew = protocolVersion == 1;
                protocolVersion = 2;
                ordinaryRemaining = budgetHeader(response,
                        "x-wan-timing-ordinary-remaining", ordinaryRemaining);
                priorityRemaining = budgetHeader(response,
                        "x-wan-timing-priority-remaining", priorityRemaining);
                resetAfterMs = budgetHeader(response,
                        "x-wan-timing-reset-ms", resetAfterMs);
            } else if (requestVersion == 2 && code == 400) {
                protocolVersion = 1;
                ordinaryRemaining = Long.MAX_VALUE;
                priorityRemaining = Long.MAX_VALUE;
            }
            if (code == 200 && response.body() != null) {
                BufferedSource source = response.body().source();
                // request returns true only when more than 16,384 bytes are available, so larger
                // bodies are rejected before reading.
                if (source.request(16_385)) throw new IOException("timing response too large");
                String payload = source.readUtf8();
                JSONObject result = new JSONObject(payload);
                JSONArray array = result.optJSONArray("accepted");
                if (!result.optBoolean("ok") || array == null)
                    throw new IOException("timing response invalid");
                Set<Long> sentSequences = new HashSet<>();
                for (JSONObject sentItem : batch) {
                    sentSequences.add(sentItem.getJSONObject("event").getLong("seq"));
                }
                Set<Long> parsed = new HashSet<>();
                for (int i = 0; i < array.length(); i++) {
                    // Every accepted sequence must be one that was sent, with no duplicates, or
                    // the whole reply is discarded and nothing is removed.
                    if (!sentSequences.contains(array.getLong(i)) || !parsed.add(array.getLong(i)))
                        throw new IOException("unknown timing ACK");
                }
                if (requestVersion == 2) {
                    JSONArray deferredArray = result.optJSONArray("deferred");
                    if (result.optInt("v") != 2 || deferredArray == null)
                        throw new IOException("timing v2 ACK missing");
                    // Under version 2, accepted and deferred must not overlap and together must
                    // cover every sent sequence exactly; deferred records stay queued.
                    Set<Long> acknowledged = new HashSet<>(parsed);
                    for (int i = 0; i < deferredArray.length(); i++) {
                        if (!sentSequences.contains(deferredArray.getLong(i))
                                || !acknowledged.add(deferredArray.getLong(i))) {
                            throw new IOException("timing v2 ACK conflict");
                        }
                    }
                    if (!acknowledged.equals(sentSequences))
                        throw new IOException("timing v2 ACK incomplete");
                    JSONObject account = result.optJSONObject("budget");
                    if (account != null) {
                        ordinaryRemaining = Math.max(0,
                                account.optLong("ordinaryRemaining", ordinaryRemaining));
                        priorityRemaining = Math.max(0,
                                account.optLong("priorityRemaining", priorityRemaining));
                    }
                    // The server's retry hint is held between 1 and 300 seconds, and 5 seconds
                    // when absent.
                    delay = Math.min(300_000L, Math.max(1_000L,
                            result.optLong("retryAfterMs", 5_000L)));
                }
                for (JSONObject candidate : batch) {
                    if (parsed.contains(candidate.getJSONObject("event").getLong("seq"))) {
                        state.queue.remove(candidate);
                    }
                }
                removed = !parsed.isEmpty();
                if (removed) failures = 0;
            } else if (code == 429) {
                delay = 60_000L;
                if (response.body() != null) {
                    BufferedSource source = response.body().source();
                    // A 429 waits 60 seconds, or the body's retryAfterMs held between 30 and 300
                    // seconds when the body is 8,192 bytes or less.
                    if (!source.request(8_193)) {
                        delay = Math.min(300_000L, Math.max(30_000L,
                                new JSONObject(source.readUtf8())
                                        .optLong("retryAfterMs", 60_000L)));
                    }
                }
            }
        } catch (Exception ignored) {}
        finally {
            if (response != null) response.close();
            inFlight = false;
        }
        // Saved after every attempt so removed records stay removed on disk.
        save();
        if (auth) {
            authRejected = true;
            return;
        }
        if (closed || finalAttempt || state.queue.isEmpty()) return;
        // After a round that removed nothing, the delay doubles from 10 s at the first failure, 20
        // s at the second, and so on up to 300 s from the sixth.
        if (!removed && !brandNew) {
            failures = Math.min(6, failures + 1);
            delay = Math.max(delay, Math.min(300_000, 5_000L << failures));
        }
        // Retries after 100 ms when records were removed or the protocol just switched, so backlog
        // drains quickly.
        if (retry == null) retry = IO.schedule(() -> {
            retry = null; flush(false);
        }, removed || brandNew ? 100 : delay, TimeUnit.MILLISECONDS);
    }

    /**
     * A missing or non-numeric header, or a value outside 0 to 86,400,000, returns the fallback.
     */
    private static long budgetHeader(Response response, String name, long fallback) {
        try {
            long value = Long.parseLong(response.header(name));
            return value >= 0 && value <= 86_400_000L ? value : fallback;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Returns 64 lowercase hex characters of the SHA-256 of the UTF-8 bytes, matching the hex
     * patterns checked elsewhere; byte 0x3c gives "3c" and byte -1 gives "ff".
     */
    static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder(64);
            for (byte value : digest) builder.append(Character.forDigit((value & 0xff) >>> 4, 16))
                    .append(Character.forDigit(value & 0x0f, 16));
            return builder.toString();
        } catch (Exception e) { throw new IllegalStateException("SHA-256 unavailable", e); }
    }

    @Override
    public synchronized void close() {
        if (closed) return;
        closed = true;
        if (!enabled) return;
        long at = System.currentTimeMillis();
        long elapsed = Math.max(0, SystemClock.elapsedRealtime() - start);
        IO.execute(() -> {
            load();
            if (pulse != null) {
                pulse.cancel(false); pulse = null;
            }
            if (retry != null) {
                retry.cancel(false); retry = null;
            }
            try {
                observationAt = at;
                observationElapsed = elapsed;
                int overflow = incomingOmitted.getAndSet(0);
                if (overflow > 0) increment(omittedFor(lastRoute),
                        "localOverflowEvents", overflow);
                flushSummary(at, elapsed, true);
            } catch (Exception ignored) {}
            append("trace_closed", 0, lastRoute, new JSONObject(), at, elapsed);
            sources.clear(); targets.clear(); sourceChanges.clear(); targetChanges.clear();
            save();
            flush(true);
        });
    }

    /**
     * Per-file data shared by instances: queue of envelopes in send order, next sequence per
     * session, pending summaries keyed "session\nroute", and whether load already ran.
     */
    private static final class State {
        final ArrayList<JSONObject> queue = new ArrayList<>();
        final LinkedHashMap<String, Long> next = new LinkedHashMap<>();
        final LinkedHashMap<String, JSONObject> pendingSamples = new LinkedHashMap<>();
        boolean loaded;
    }

}
