/*
 * Records diagnostic events and optional microphone audio into per-session directories of
 * append-only JSONL segments, and packages those sessions as ZIP bundles for export or upload.
 * Public methods sanitize input on the caller's thread, then hold the submission lock to pick the
 * target session and queue the disk work on one daemon writer thread; only that thread opens
 * segments, appends lines, rotates files, prunes storage and builds archives. Each session keeps a
 * revision counter in state.json, and on reopen it is rebuilt from the last readable event line.
 * readyBundles and markUploaded use that counter to build per-revision bundles and delete them
 * once a remote save is acknowledged. Every write, delete and listing goes through path checks
 * that keep it inside the log or export directory.
 */
package com.shop.fasttranslate;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * App-private diagnostic event capture with opt-in audio. Callers pass metadata as Java scalars or JSON-like values;
 * credential-like fields are rejected and string values are redacted before they enter the append-only JSONL stream.
 */
public final class ConversationLog implements AutoCloseable {
    /**
     * A JSONL segment rotates once the next line would push it past 4 MiB; an empty segment still
     * accepts one larger line.
     */
    private static final long SEGMENT_BYTES = 4L * 1024L * 1024L;
    /**
     * Default cap on the whole log tree; prune deletes sessions, then old files of the live
     * session, while the total is above it.
     */
    private static final long LOG_BUDGET = 96L * 1024L * 1024L;
    /**
     * Cap on the export directory; trimExports deletes unprotected ZIPs while the total is above
     * it or they are older than KEEP_MS.
     */
    private static final long EXPORT_BUDGET = 96L * 1024L * 1024L;
    /**
     * Seven days in milliseconds, the age after which closed sessions and exported ZIPs are
     * deleted.
     */
    private static final long KEEP_MS = 7L * 24L * 60L * 60L * 1000L;
    /**
     * Longest redacted string kept; redact cuts longer values here and appends a truncation
     * marker.
     */
    private static final int MAX_STRING = 16_000;
    /**
     * Limit on partial events queued but not yet written; enqueueEvent drops further changed
     * partials while it is reached.
     */
    private static final int MAX_PARTIAL_QUEUE = 128;
    /**
     * One pending and one in-flight continuous segment per logger; a third is recorded as a gap
     * instead of queued.
     */
    private static final int MAX_STREAM_SEGMENTS = 2;
    /**
     * Limit on distinct session/stream keys in streamGaps before losses fall into the single
     * overflow aggregate.
     */
    private static final int MAX_STREAM_GAPS = 64;
    private static final Pattern SESSION_ID = Pattern.compile("");
    private static final Pattern SECRET = Pattern.compile("");
    /**
     * Replaces a bearer token, for example "Bearer abc.def" becomes "Bearer [REDACTED]".
     */
    private static final Pattern BEARER = Pattern.compile("(?i)\\bBearer\\s+[a-z0-9._~+/-]+=*");
    /**
     * Keeps the "authorization:" or "authorization=" prefix in group 1 and replaces the rest of
     * that line.
     */
    private static final Pattern AUTH = Pattern.compile("(?i)(authorization\\s*[:=]\\s*)[^\\r\\n]+");
    /**
     * Keeps a named prefix such as "api_key=" in group 1 and replaces the value up to whitespace,
     * comma or semicolon, so "password: hunter2, x" becomes "password: [REDACTED], x".
     */
    private static final Pattern NAMED_SECRET = Pattern.compile("(?i)((?:api[_ -]?key|password|access[_ -]?token|secret)\\s*[:=]\\s*)[^\\s,;]+");

    /**
     * Last accepted partial for one event key: its content fingerprint and acceptance time, used
     * to throttle repeats.
     */
    private static final class Partial {
        final String fingerprint;
        final long at;

        Partial(String fingerprint, long at) {
            this.fingerprint = fingerprint;
            this.at = at;
        }
    }

    /**
     * Running total of continuous segments lost for one session and stream, written later as a
     * single stream_segment_gap event.
     */
    private static final class StreamGap {
        final String sessionId;
        final String streamId;
        final String reason;
        final long firstIndex;
        long lastIndex;
        final long startSample;
        long endSample;
        long capturedSamples;
        long sentSamples;
        long count;
        long samples;
        final long eventTimeMs;

        /**
         * The first lost segment fixes the starting index, start sample, reason and event time;
         * add then folds it into the counters.
         */
        StreamGap(String sessionId, PcmDiagnosticSegments.Segment segment, String reason, long now) {
            this.sessionId = sessionId;
            this.streamId = segment.streamId;
            this.reason = reason;
            this.firstIndex = segment.segmentIndex;
            this.startSample = segment.startSample;
            this.eventTimeMs = now;
            add(segment);
        }

        /**
         * Later losses move the end markers to the newest segment and add to the counts; pcm holds
         * 16-bit samples as bytes, so 32000 bytes add 16000 samples.
         */
        void add(PcmDiagnosticSegments.Segment segment) {
            lastIndex = segment.segmentIndex;
            endSample = segment.endSample;
            capturedSamples = segment.capturedSamples;
            sentSamples = segment.sentSamples;
            count++;
            samples += segment.pcm.length / 2;
        }

        /**
         * Field names are all in the FIELDS allow-list, so sanitize-free maps built here still
         * match the event schema the other writers use.
         */
        Map<String, Object> fields() {
            Map<String, Object> fields = new LinkedHashMap<>();
            fields.put("streamId", streamId);
            fields.put("segmentIndex", firstIndex);
            fields.put("lastSegmentIndex", lastIndex);
            fields.put("startSample", startSample);
            fields.put("endSample", endSample);
            fields.put("capturedSamples", capturedSamples);
            fields.put("sentSamples", sentSamples);
            fields.put("droppedSegments", count);
            fields.put("droppedSamples", samples);
            fields.put("reason", reason);
            fields.put("eventTimeMs", eventTimeMs);
            return fields;
        }
    }

    /**
     * One bundle returned by readyBundles: the session, the ZIP file, the revision it covers,
     * whether that revision already includes the session end, and the session creation time.
     */
    public static final class Snapshot {
        public final String sessionId;
        public final File bundle;
        public final long revision;
        public final boolean sessionClosed;
        public final long createdAtMs;

        Snapshot(String sessionId, File bundle, long revision, boolean sessionClosed, long createdAtMs) {
            this.sessionId = sessionId;
            this.bundle = bundle;
            this.revision = revision;
            this.sessionClosed = sessionClosed;
            this.createdAtMs = createdAtMs;
        }
    }

    /**
     * Persisted per-session counters: revision is the sequence of the last appended event,
     * uploadedRevision the highest acknowledged upload, and closedRevision the revision at which
     * session_end was written.
     */
    private static final class State {
        long revision;
        long uploadedRevision;
        long createdAt;
        long updatedAt;
        boolean closed;
        long closedRevision;
    }

    /**
     * Open handle to the session being written; segment 0 means openSegment has not yet scanned
     * the directory for the highest segment number.
     */
    private static final class Session {
        final File directory;
        final State state;
        File file;
        FileOutputStream output;
        int segment;

        Session(File directory, State state) {
            this.directory = directory;
            this.state = state;
        }
    }

    /**
     * Disk work queued to the writer; any exception it throws is caught in submit and reported
     * through lastError.
     */
    private interface IOAction { void run() throws Exception; }
    /**
     * Source of event times, retention cutoffs and name stamps.
     */
    interface Clock { long now(); }

    private final File root;
    private final File exports;
    private final Map<String, Object> device;
    private final Clock clock;
    private final long logBudget;
    /**
     * Read on caller threads and inside queued tasks, so audio can be switched off without taking
     * the submission lock.
     */
    private final AtomicBoolean audioEnabled = new AtomicBoolean(false);
    // Bounds queued partial events so storage stalls cannot grow the writer queue without limit.
    private final AtomicInteger queuedPartials = new AtomicInteger();
    /**
     * Guards closed, submissionSession, partials, streamGaps, queuedStreamSegments and the
     * overflow counters, and orders task submission with them.
     */
    private final Object submission = new Object();
    // Last fingerprint per partial event key, bounded to 256 entries.
    private final LinkedHashMap<String, Partial> partials = new LinkedHashMap<>();
    // A live stream has at most one pending and one writing segment. Losses are coalesced per stream to avoid queue growth.
    private final LinkedHashMap<String, StreamGap> streamGaps = new LinkedHashMap<>();
    /**
     * True while a flushStreamGaps task is queued, so a burst of losses queues one flush instead
     * of one per loss.
     */
    private boolean streamGapFlushQueued;
    /**
     * Latest failure message from a background task, readable from any thread.
     */
    private volatile String lastError = "";
    /**
     * Sessions created or verified by this instance; existing skips the metadata check for them.
     * Only touched on the writer thread.
     */
    private final Set<String> recordedSessions = new HashSet<>();

    /**
     * Set by the writer thread itself so await can detect a call made from inside a queued task.
     */
    private volatile Thread workerThread;
    private final ExecutorService writer;
    /**
     * The session whose segment is open; only read or changed by tasks running on the writer
     * thread.
     */
    private Session current;
    /**
     * Target for events without an explicit session; set by beginSession, cleared when that
     * session is closed.
     */
    private volatile String submissionSession;
    /**
     * Count of continuous segments queued or being written, guarded by the submission lock and
     * bounded by MAX_STREAM_SEGMENTS.
     */
    private int queuedStreamSegments;
    /**
     * First session that hit the gap-map capacity; the overflow counts are reported against it
     * when flushed.
     */
    private String overflowGapSession;
    private long overflowGapSegments;
    private long overflowGapSamples;
    /**
     * Once set under the submission lock, all public writers return without queuing work.
     */
    private boolean closed;
    /**
     * Counts appends on the writer thread; every 32nd append triggers a flush and prune.
     */
    private int writesSincePrune;

    /**
     * Stores data under the legacy account scope in the app's private files and cache directories.
     */
    public ConversationLog(Context context) {
        this(context, AccountLocalScope.legacy());
    }

    /**
     * Log sessions live under the files directory and export ZIPs under the cache directory, each
     * in a scope-specific subdirectory.
     */
    ConversationLog(Context context, AccountLocalScope scope) {
        this(new File(context.getApplicationContext().getFilesDir(), scope.namespace("conversation-logs")),
                new File(context.getApplicationContext().getCacheDir(), scope.namespace("conversation-exports")),
                deviceInfo(context.getApplicationContext()), System::currentTimeMillis, LOG_BUDGET);
    }

    /**
     * The device map is copied so later changes by the caller do not alter metadata written for
     * new sessions.
     */
    ConversationLog(File root, File exports, Map<String, Object> device, Clock clock, long budget) {
        this.root = root;
        this.exports = exports;
        this.device = new LinkedHashMap<>(device);
        this.clock = clock;
        // Budgets below 32 KiB are raised to 32 KiB.
        this.logBudget = Math.max(32 * 1024L, budget);
        // A single-thread executor serializes every disk operation; the daemon thread does not
        // keep the process alive.
        this.writer = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(() -> {
                workerThread = Thread.currentThread();
                runnable.run();
            }, "conversation-log");
            thread.setDaemon(true);
            return thread;
        });
    }

    /** Start a new app-private capture. The previous session is ended before this one starts on the log worker. */
    public String beginSession() {
        // Holding the lock makes choosing the new identity and queuing its start one step relative
        // to other submissions.
        synchronized (submission) {
            // After close, returns the existing identity (possibly null) and starts nothing.
            if (closed) return submissionSession;
            String previous = submissionSession;
            // The identity combines a UTC time stamp with eight random hex characters from a UUID.
            String session = stamp(clock.now(), "") + "-" + UUID.randomUUID().toString().substring(0, 8);
            submissionSession = session;
            // Throttle entries belong to the previous session and are dropped with it.
            partials.clear();
            // The writer ends the previous session first, so its session_end is written before the
            // new session's session_start.
            submit(() -> {
                // previous is captured before submissionSession changes, so this always ends the
                // identity that was current at call time.
                if (previous != null) endSession(previous);
                append(use(session), "session_start", 0L, "app",
                        Collections.singletonMap("audioEnabled", audioEnabled.get()), true);
                prune();
            });
            return session;
        }
    }

    /**
     * May be null before the first event or after the current session was closed.
     */
    public String getSessionId() { return submissionSession; }

    public String getLastError() { return lastError; }

    /**
     * Writes to the current submission session, starting one if none is active.
     */
    public void event(String type, long sequence, String source, Map<String, ?> data) {
        enqueueEvent(null, type, sequence, source, data);
    }

    /** Record into the exact capture identity supplied by the caller, even after submission has rolled to a newer session. */
    public void eventInSession(String sessionId, String type, long sequence, String source, Map<String, ?> data) {
        // Invalid identities are dropped silently.
        if (!validId(sessionId)) return;
        enqueueEvent(sessionId, type, sequence, source, data);
    }

    /**
     * Sanitizes and classifies the event on the caller's thread, then throttles partials and
     * queues the append under the submission lock.
     */
    private void enqueueEvent(String expectedSession, String type, long sequence, String source, Map<String, ?> data) {
        // Type and source are flattened to at most 80 redacted characters; a blank type becomes
        // "event".
        String eventType = label(type, "event");
        String eventSource = label(source, "");
        Map<String, Object> sanitized = sanitize(data);
        // The capture time is taken here unless supplied, so queue delay does not shift timeMs in
        // the written line.
        if (!sanitized.containsKey("eventTimeMs")) sanitized.put("eventTimeMs", clock.now());
        String lowerType = eventType.toLowerCase(Locale.ROOT);
        // room_utterance and room_translation are partial only when complete is false and no
        // errorCode is set; other types are partial when the lowercase name contains "partial" but
        // not "error", so "asr_partial" is throttled and "partial_error" is not.
        boolean partial = lowerType.equals("room_utterance") || lowerType.equals("room_translation")
                ? Boolean.FALSE.equals(sanitized.get("complete"))
                    && String.valueOf(sanitized.getOrDefault("errorCode", "")).trim().isEmpty()
                : lowerType.contains("partial")
                    && !lowerType.contains("error");
        // Session choice, throttling and submission happen under one lock so a concurrent
        // beginSession cannot interleave.
        synchronized (submission) {
            if (closed) return;
            // beginSession is re-entered under the same monitor, which Java allows, and sets
            // submissionSession before it is read below.
            if (expectedSession == null && submissionSession == null) beginSession();
            // Resolved now, so a session change after this call cannot redirect the event.
            final String captureSession = expectedSession == null ? submissionSession : expectedSession;
            if (partial) {
                // Throttling is per session, type and sequence; translations add the target
                // language so each language is throttled on its own.
                String key = captureSession + ":" + eventType + ":" + sequence
                        + (lowerType.equals("room_translation")
                            ? ":" + sanitized.getOrDefault("targetLanguage", "") : "");
                // eventTimeMs is removed from the fingerprint copy so the same text arriving later
                // still counts as unchanged.
                Map<String, Object> fingerprintData = new LinkedHashMap<>(sanitized);
                fingerprintData.remove("eventTimeMs");
                String fingerprint = eventSource + fingerprintData.toString();
                Partial previous = partials.get(key);
                long now = clock.now();
                // A partial is dropped if it matches the last accepted one or arrives within 180
                // ms of it; at stays at the last accepted time, so with acceptance at 1000, a
                // change at 1100 is dropped and one at 1200 is kept.
                if (previous != null && (fingerprint.equals(previous.fingerprint) || now - previous.at < 180L)) return;
                // Changed partial text can arrive much faster than storage drains. Once the
                // bounded queue is full, lossy progressive text must not grow the event map.
                if (queuedPartials.get() >= MAX_PARTIAL_QUEUE) return;
                // Reinserting an existing key keeps its original LinkedHashMap position, so
                // eviction order follows first insertion.
                partials.put(key, new Partial(fingerprint, now));
                // Removes the oldest-inserted keys until 256 remain.
                while (partials.size() > 256) {
                    String firstKey = partials.keySet().iterator().next();
                    partials.remove(firstKey);
                }
                // Incremented only for accepted partials; the matching decrement is in the task's
                // finally block.
                queuedPartials.incrementAndGet();
            }
            // Partials are appended without fsync or state save; every other event is durable.
            boolean countedPartial = partial;
            submit(() -> {
                try {
                    // Events without an explicit session may create one through use; an explicit
                    // session must already exist on disk.
                    append(expectedSession == null ? use(captureSession) : existing(captureSession), eventType, sequence,
                            eventSource, sanitized, !countedPartial);
                } finally {
                    if (countedPartial) queuedPartials.decrementAndGet();
                }
            });
        }
    }

    /**
     * Closes whatever session is current at call time; a null identity is ignored by the overload.
     */
    public void closeSession() { closeSession(submissionSession); }

    /** Close only the caller's own identity, so delayed cleanup cannot finalize a newer capture. */
    public void closeSession(String expectedSession) {
        // Invalid or null identities are ignored.
        if (!validId(expectedSession)) return;
        // Checking closed under the lock keeps the task from being submitted after shutdown.
        synchronized (submission) {
            if (closed) return;
            // The ended session is no longer the submission target; the next event or clip begins a new one.
            if (expectedSession.equals(submissionSession)) submissionSession = null;
            // The end is queued after all earlier submissions, so events already queued for this
            // session are written first.
            submit(() -> endSession(expectedSession));
        }
    }

    /**
     * The flag changes at once; the event is only logged when a session is active, so the setting
     * is not recorded before the first session.
     */
    public void setAudioEnabled(boolean enabled) {
        audioEnabled.set(enabled);
        // audioEnabled is also captured in session_start and in metadata.json when a session is
        // created.
        if (submissionSession != null) event("audio_setting", 0L, "app", Collections.singletonMap("audioEnabled", enabled));
    }

    /**
     * Writes a clip into the current submission session, creating one if needed.
     */
    public void audio(long sequence, short[] pcm, int sampleRate) {
        enqueueAudio(null, sequence, pcm, sampleRate);
    }

    /** Store one caller-owned diagnostic utterance in that caller's original capture session. */
    public void audioInSession(String expectedSession, long sequence, short[] pcm, int sampleRate) {
        // Invalid identities are dropped without logging.
        if (!validId(expectedSession)) return;
        enqueueAudio(expectedSession, sequence, pcm, sampleRate);
    }

    /**
     * Validates one continuous diagnostic segment and writes it into its caller-owned capture session.
     */
    public boolean streamAudioInSession(String expectedSession, PcmDiagnosticSegments.Segment source) {
        // Rejects inconsistent segments: 8–48 kHz, capturedSamples equal to endSample, sent
        // samples within captured, two bytes per sample covering exactly startSample to endSample,
        // and at most ten seconds (at 16 kHz, 320000 bytes).
        boolean valid = validId(expectedSession) && source != null
                && source.streamId.matches("") && source.sampleRate >= 8000 && source.sampleRate <= 48_000
                && source.segmentIndex >= 0L && source.startSample >= 0L
                && source.endSample > source.startSample && source.capturedSamples == source.endSample
                && source.sentSamples >= 0L && source.sentSamples <= source.capturedSamples
                && source.pcm != null && source.pcm.length == (source.endSample - source.startSample) * 2L
                && source.pcm.length <= source.sampleRate * 10 * 2;
        // Malformed segments return false without recording a gap.
        if (!valid) return false;
        synchronized (submission) {
            // Returns false while audio is off, so callers can tell the segment was not kept.
            if (closed || !audioEnabled.get()) return false;
            // Only one pending and one writing slot exist.
            if (queuedStreamSegments >= MAX_STREAM_SEGMENTS) {
                // A full queue turns the segment into gap metadata for the same session and stream
                // instead of a saved file.
                noteStreamGap(expectedSession, source, "writer_queue_full");
                return false;
            }
            // The slot is taken before submit so it counts even if the writer is slow to start the
            // task.
            queuedStreamSegments++;
            // Copy only this bounded 10s snapshot.
            byte[] pcm = source.pcm.clone();
            // The capture time is fixed here and reused in the file name and event, independent of
            // when the write runs.
            long now = clock.now();
            // The try covers only submit; exceptions inside the task are handled in the task
            // itself.
            try {
                submit(() -> {
                    try {
                        // Continuous segments only go into an existing, verified session; they
                        // never create one.
                        Session session = existing(expectedSession);
                        File audio = child(session.directory, "audio");
                        mkdir(audio);
                        // Stream id, segment index, time and random suffix keep file names
                        // distinct across retries.
                        String name = "stream-" + source.streamId + "-segment-" + source.segmentIndex
                                + "-" + now + "-" + UUID.randomUUID().toString().substring(0, 8) + ".wav";
                        File target = child(audio, name);
                        // The WAV is written under a .part name and renamed, so a crash never
                        // leaves a half-written .wav that export would include.
                        File part = child(audio, name + ".part");
                        try {
                            writeWav(part, pcm, source.sampleRate);
                            // A failed rename aborts before the event is appended, so no event
                            // points at a missing file.
                            if (!part.renameTo(target)) throw new IOException("Continuous diagnostic segment commit failed");
                        } finally {
                            // Removes any leftover .part after success or failure.
                            if (part.exists() && !part.delete()) {
                                // Best-effort cleanup; .part files are skipped when collecting session files.
                            }
                        }
                        // The event names the file relative to the session directory, the form
                        // used for archive entries.
                        Map<String, Object> fields = segmentFields(source);
                        fields.put("audioFile", "audio/" + name);
                        fields.put("audioStored", true);
                        fields.put("eventTimeMs", now);
                        // The append is durable, so state.json matches the file once the event
                        // exists.
                        append(session, "stream_segment_saved", 0L, "microphone_stream", fields, true);
                        prune();
                    } catch (Exception error) {
                        // Write failures are recorded as gaps under the lock, because streamGaps
                        // is shared with caller threads.
                        synchronized (submission) { noteStreamGap(expectedSession, source, "write_failed"); }
                        // Rethrowing lets submit set lastError with the exception class name.
                        throw error;
                    } finally {
                        // The slot is released whether the write succeeded or failed.
                        synchronized (submission) { queuedStreamSegments--; }
                    }
                });
                // True only means the segment was queued; a later write failure shows up as a gap
                // event.
                return true;
            } catch (RuntimeException rejected) {
                // The writer rejected the task, so release the slot here.
                queuedStreamSegments--;
                // Reported directly because submit never ran the task, so no background error will
                // appear.
                lastError = "Continuous diagnostic writer is unavailable";
                return false;
            }
        }
    }

    /**
     * Fields describing a saved segment; every key is in the FIELDS allow-list.
     */
    private static Map<String, Object> segmentFields(PcmDiagnosticSegments.Segment source) {
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("streamId", source.streamId);
        fields.put("segmentIndex", source.segmentIndex);
        fields.put("startSample", source.startSample);
        fields.put("endSample", source.endSample);
        fields.put("capturedSamples", source.capturedSamples);
        fields.put("sentSamples", source.sentSamples);
        fields.put("sampleRate", source.sampleRate);
        // pcm holds 16-bit samples as bytes, so the sample count is half its length.
        fields.put("sampleCount", source.pcm.length / 2);
        // Bytes × 500 / rate equals samples × 1000 / rate; 32000 bytes at 16000 Hz give 1000 ms.
        fields.put("durationMs", source.pcm.length * 500L / source.sampleRate);
        // A blank or null reason becomes "ended".
        fields.put("reason", label(source.reason, "ended"));
        return fields;
    }

    /** Coalesce lossy gaps per live stream instead of filling the save queue with one event per missed segment. */
    private void noteStreamGap(String expectedSession, PcmDiagnosticSegments.Segment source, String reason) {
        // Gaps are grouped per session and stream, so two streams in one session produce separate
        // gap events.
        String key = expectedSession + ":" + source.streamId;
        StreamGap gap = streamGaps.get(key);
        // A new key is accepted only while the map has fewer than 64 entries.
        if (gap == null && streamGaps.size() < MAX_STREAM_GAPS) {
            gap = new StreamGap(expectedSession, source, reason, clock.now());
            streamGaps.put(key, gap);
        } else if (gap != null) {
            // Repeated losses on a known stream extend that stream's existing record.
            gap.add(source);
        } else {
            // The map has a fixed capacity. Preserve only a bounded aggregate marker
            // instead of letting further losses grow metadata.
            if (overflowGapSession == null) overflowGapSession = expectedSession;
            // Overflow segments and samples are counted together, even if they come from different
            // sessions or streams.
            overflowGapSegments++;
            overflowGapSamples += source.pcm.length / 2;
        }
        // Only one flush is queued at a time; losses noted before it runs are written by that
        // flush.
        if (!streamGapFlushQueued) {
            streamGapFlushQueued = true;
            try {
                // A rejected submit clears the flag so a later loss can try again.
                submit(this::flushStreamGaps);
            } catch (RuntimeException rejected) {
                streamGapFlushQueued = false;
                lastError = "Continuous diagnostic gap records could not be saved";
            }
        }
    }

    /**
     * Runs on the writer thread: takes and resets the pending gaps under the lock, then writes
     * them without holding it.
     */
    private void flushStreamGaps() {
        List<StreamGap> gaps;
        String overflowSession;
        long segments;
        long samples;
        // Copying and clearing under the lock lets new losses start a fresh batch while this batch
        // is written.
        synchronized (submission) {
            gaps = new ArrayList<>(streamGaps.values());
            streamGaps.clear();
            streamGapFlushQueued = false;
            overflowSession = overflowGapSession;
            segments = overflowGapSegments;
            samples = overflowGapSamples;
            overflowGapSession = null;
            overflowGapSamples = 0L;
            overflowGapSegments = 0L;
        }
        // Each gap is written separately, so one deleted or invalid session does not stop the
        // rest.
        for (StreamGap gap : gaps) {
            try {
                // existing refuses sessions missing on disk; their gaps are lost and only
                // lastError records it.
                append(existing(gap.sessionId), "stream_segment_gap", 0L, "microphone_stream",
                        gap.fields(), true);
            } catch (Exception error) {
                lastError = "Continuous diagnostic gap records could not be saved";
            }
        }
        // The overflow aggregate is written once into the first session that overflowed.
        if (overflowSession != null) {
            Map<String, Object> fields = new LinkedHashMap<>();
            fields.put("reason", "gap_metadata_capacity");
            fields.put("droppedSegments", segments);
            fields.put("droppedSamples", samples);
            fields.put("note", "Aggregate overflow warning; not attributed to one stream or sample interval");
            try {
                append(existing(overflowSession), "stream_gap_overflow", 0L,
                        "microphone_stream", fields, true);
            } catch (Exception error) {
                lastError = "Continuous diagnostic gap records could not be saved";
            }
        }
    }

    /**
     * Copies the clip and queues a WAV write plus an audio_saved event for the given or current
     * session.
     */
    private void enqueueAudio(String expectedSession, long sequence, short[] pcm, int sampleRate) {
        // Empty clips and clips while audio is off are dropped without any record.
        if (!audioEnabled.get() || pcm == null || pcm.length == 0) return;
        // Allows 8–48 kHz and at most 60 seconds, e.g. 960000 samples at 16 kHz; longer clips log
        // an error event instead.
        if (sampleRate < 8_000 || sampleRate > 48_000 || pcm.length > sampleRate * 60L) {
            // The error goes to the same session the clip was meant for.
            if (expectedSession == null) {
                event("error", sequence, "logger", Collections.singletonMap("message", "Audio clip is outside the supported diagnostic bounds"));
            } else {
                eventInSession(expectedSession, "error", sequence, "logger",
                        Collections.singletonMap("message", "Audio clip is outside the supported diagnostic bounds"));
            }
            return;
        }
        // The copy is made before queuing so the caller may reuse its buffer right away.
        short[] copy = pcm.clone();
        // Taken before queuing so eventTimeMs reflects the call, not the write.
        long now = clock.now();
        synchronized (submission) {
            // Rechecked under the lock because audio may have been turned off between the first
            // check and here.
            if (closed || !audioEnabled.get()) return;
            // As for events, a clip without an explicit session starts one if none is active.
            if (expectedSession == null && submissionSession == null) beginSession();
            final String captureSession = expectedSession == null ? submissionSession : expectedSession;
            // Unlike stream segments, clips have no queue bound and are written straight to the
            // final .wav name.
            submit(() -> {
                // Clips without an explicit session may create one; explicit ones must already
                // exist.
                Session session = expectedSession == null ? use(captureSession) : existing(captureSession);
                File audio = child(session.directory, "audio");
                mkdir(audio);
                // The file name uses the write-time clock, while eventTimeMs uses the call time.
                String name = "utterance-" + sequence + "-" + clock.now() + "-" + UUID.randomUUID().toString().substring(0, 8) + ".wav";
                writeWav(child(audio, name), copy, sampleRate);
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("audioFile", "audio/" + name);
                data.put("audioStored", true);
                data.put("sampleRate", sampleRate);
                data.put("sampleCount", copy.length);
                // Rounded to whole milliseconds; 24000 samples at 16000 Hz give 1500 ms.
                data.put("durationMs", Math.round(copy.length * 1000.0 / sampleRate));
                data.put("eventTimeMs", now);
                append(session, "audio_saved", sequence, "microphone", data, true);
                prune();
            });
        }
    }

    /** Same as {@link #audio(long, short[], int)}. */
    public void writeAudio(long id, short[] pcm, int rate) { audio(id, pcm, rate); }

    /**
     * Waits for the writer's prior work, flushes the current session and returns an archive of all sessions.
     */
    public File exportZip() throws IOException {
        // Runs on the writer thread after all earlier queued work, so the archive includes every
        // event submitted before this call.
        return await(() -> {
            // Syncs the open segment and saves its state so the archive sees complete counters.
            flush();
            prune();
            mkdir(exports);
            // Each export gets a unique name from a time stamp and random suffix.
            File bundle = child(exports, "all-" + stamp(clock.now(), "") + "-"
                    + UUID.randomUUID().toString().substring(0, 8) + ".zip");
            zip(bundle, sessions());
            // Old exports are trimmed with the new bundle protected from deletion.
            trimExports(bundle);
            return bundle;
        });
    }

    /**
     * Materializes at most eight revision bundles after flushing pending events. Partial ZIPs are never exposed
     * because they are created under a sibling .part and renamed.
     */
    public List<Snapshot> readyBundles() throws IOException {
        // Runs behind all queued writes, so revisions reflect every event submitted earlier.
        return await(() -> {
            flush();
            prune();
            mkdir(exports);
            List<Snapshot> result = new ArrayList<>();
            // Sessions are visited in name order; only the first eight with unuploaded events are
            // returned.
            for (File directory : sessions()) {
                State state = load(directory);
                // Sessions with nothing newer than the last acknowledged upload are skipped.
                if (state.revision <= state.uploadedRevision) continue;
                // Looks for the lowest-revision bundle already built above the uploaded revision.
                File pending = pendingBundle(directory.getName(), state.uploadedRevision);
                // A reused bundle reports the revision in its file name, not the newer state
                // revision.
                long bundleRevision = pending == null ? state.revision : bundleRevision(pending, directory.getName());
                // An already committed bundle above the uploaded revision is reused instead of building a new one.
                File bundle = pending == null
                        ? child(exports, directory.getName() + "" + bundleRevision + ".zip")
                        : pending;
                // New bundles hold one session and are built through .part and rename inside zip.
                if (pending == null) zip(bundle, Collections.singletonList(directory));
                // sessionClosed is true only when the bundle's revision already includes the
                // session_end event.
                result.add(new Snapshot(directory.getName(), bundle, bundleRevision,
                        state.closed && state.closedRevision <= bundleRevision, state.createdAt));
                // Stops once eight bundles are collected.
                if (result.size() == 8) break;
            }
            // The returned bundles are protected from trimming so callers can still upload them.
            List<File> retained = new ArrayList<>();
            for (Snapshot snapshot : result) retained.add(snapshot.bundle);
            // No single bundle is protected here; the protected list covers every returned one.
            trimExports(null, retained);
            return result;
        });
    }

    /** Monotonically records a successful remote save without touching the local event stream. */
    public void markUploaded(String sessionId, long revision) {
        // Negative revisions and invalid identities are ignored.
        if (!validId(sessionId) || revision < 0L) return;
        synchronized (submission) {
            if (closed) return;
            // Queued after earlier writes, so the state file read here already includes them.
            submit(() -> {
                File directory = child(root, sessionId);
                // Already pruned sessions are ignored.
                if (!directory.isDirectory()) return;
                // For the open session the live State object is updated, so the next save from
                // append keeps the new upload mark.
                State state = current != null && current.directory.equals(directory) ? current.state : load(directory);
                // The mark never goes down and never exceeds the local revision: with uploaded 5,
                // local 12 and reported 20, it becomes 12.
                state.uploadedRevision = Math.max(state.uploadedRevision, Math.min(revision, state.revision));
                save(directory, state);
                // Bundles at or below the new mark are deleted, since they are already uploaded.
                File[] files = exports.listFiles();
                if (files != null) {
                    for (File file : files) {
                        long bundleRevision = bundleRevision(file, sessionId);
                        // bundleRevision returns -1 for files of other sessions, so only this
                        // session's bundles qualify.
                        if (bundleRevision >= 0L && bundleRevision <= state.uploadedRevision) deleteOwned(file, exports);
                    }
                }
            });
        }
    }

    @Override
    public void close() {
        // The final task is submitted before closed is set and the executor shut down, so it still
        // runs along with everything queued earlier.
        synchronized (submission) {
        if (closed) return;
        String session = submissionSession;
        submit(() -> {
                // Ends the submission session as seen at close time, writing session_end if it was
                // still open.
                if (session != null) endSession(session);
                flush();
                // Syncs, saves state and releases the open segment file.
                closeCurrent();
        });
            // Later public calls return early, and await throws.
            closed = true;
            // shutdown lets queued tasks finish but accepts no new ones.
            writer.shutdown();
        }
    }

    /**
     * Queues work on the writer; failures inside the work are caught here and only visible through
     * lastError.
     */
    private void submit(IOAction action) {
        // execute throws if the executor has shut down; callers outside the lock-and-closed check
        // handle that themselves.
        writer.execute(() -> {
            try {
                action.run();
            } catch (Exception error) {
                // Only the exception's simple class name is kept, not its message.
                lastError = "Local test records could not be saved: " + error.getClass().getSimpleName();
            }
        });
    }

    /**
     * Runs a callable on the writer thread and waits up to 90 seconds, turning every failure into
     * an IOException.
     */
    private <T> T await(Callable<T> action) throws IOException {
        // On the writer thread itself, waiting for the single worker would never finish, so the
        // action runs inline.
        if (Thread.currentThread() == workerThread) {
            try {
                return action.call();
            } catch (IOException error) {
                throw error;
            } catch (Exception error) {
                throw new IOException("Diagnostic export failed", error);
            }
        }
        // Queued under the lock so close cannot shut the executor down between the closed check
        // and submit.
        Future<T> future;
        synchronized (submission) {
            if (closed) throw new IOException("Diagnostic logger has closed");
            future = writer.submit(action);
        }
        try {
            // The wait is bounded so a slow disk cannot block the caller indefinitely.
            return future.get(90L, TimeUnit.SECONDS);
        } catch (InterruptedException error) {
            // cancel(true) interrupts the worker; zip checks the interrupt flag and stops between
            // buffers.
            future.cancel(true);
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Diagnostic export interrupted");
        } catch (TimeoutException error) {
            // Timeout also interrupts the worker so a long archive build stops early.
            future.cancel(true);
            throw new IOException("Diagnostic export timed out");
        } catch (ExecutionException error) {
            throw new IOException("Diagnostic export failed", error.getCause());
        }
    }

    /**
     * Makes the given session current, creating its directory, state and metadata on first use,
     * and returns the open handle.
     */
    private Session use(String sessionId) throws IOException {
        if (!validId(sessionId)) throw new IOException("Invalid diagnostic session identity");
        // Already current: no reopen or rescan.
        if (current != null && current.directory.getName().equals(sessionId)) return current;
        // Only one segment is open at a time, so switching sessions syncs and closes the previous
        // one.
        closeCurrent();
        mkdir(root);
        File directory = child(root, sessionId);
        mkdir(directory);
        // load rebuilds the revision from the event files, so a reopened session continues its
        // sequence.
        State state = load(directory);
        // A fresh session with no recorded creation time takes the current clock.
        if (state.createdAt == 0L) state.createdAt = clock.now();
        File metadata = child(directory, "metadata.json");
        // Metadata is written once; reopening a session never rewrites it.
        if (!metadata.exists()) {
            JSONObject root = object(device);
            put(root, "schemaVersion", 1);
            put(root, "sessionId", sessionId);
            put(root, "createdAtUtc", utc(state.createdAt));
            put(root, "audioEnabledAtStart", audioEnabled.get());
            atomic(metadata, root.toString());
        }
        // Marks the session as verified so existing skips its metadata check later.
        recordedSessions.add(sessionId);
        current = new Session(directory, state);
        // Opens the newest segment for appending, or the first one in a new directory.
        openSegment(current);
        return current;
    }

    /**
     * Opens a session that must already exist on disk and, if this instance did not create it,
     * have matching metadata.
     */
    private Session existing(String sessionId) throws IOException {
        if (!validId(sessionId)) throw new IOException("Invalid diagnostic session identity");
        File directory = child(root, sessionId);
        // Explicit-session writes never recreate a session that was pruned or never existed.
        if (!directory.isDirectory()) throw new IOException("Diagnostic capture session no longer exists");
        // A session not opened by this instance is adopted only if its metadata matches the schema this writer creates.
        if (!recordedSessions.contains(sessionId)) {
            // Sessions from earlier runs are accepted only with schemaVersion 1 and a matching
            // sessionId.
            File metadata = child(directory, "metadata.json");
            if (!metadata.isFile()) throw new IOException("Unregistered diagnostic capture session");
            try {
                JSONObject root = new JSONObject(read(metadata, 64 * 1024));
                // A missing or different sessionId in the metadata rejects the session.
                if (root.optInt("schemaVersion", 0) != 1 || !sessionId.equals(root.optString("sessionId", "")))
                    throw new IOException("Unregistered diagnostic capture session");
            } catch (JSONException malformed) {
                throw new IOException("Invalid diagnostic session metadata");
            }
            // Verification is remembered so later writes skip the metadata read.
            recordedSessions.add(sessionId);
        }
        // After verification this is the same path as an implicit session, including switching the
        // current segment.
        return use(sessionId);
    }

    /**
     * Builds one JSON line, rotates the segment if needed, writes it and advances the revision;
     * durable writes also fsync and save state.
     */
    private void append(Session session, String type, long sequence, String source,
                        Map<String, ?> data, boolean durable) throws IOException {
        // The segment may have been closed by rotation or closeCurrent.
        if (session.output == null) openSegment(session);
        JSONObject event = new JSONObject();
        Object captureTime = data.get("eventTimeMs");
        // A numeric eventTimeMs from the data is used for both timestamps; otherwise the write
        // time is.
        long eventTime = captureTime instanceof Number ? ((Number) captureTime).longValue() : clock.now();
        put(event, "schemaVersion", 1);
        put(event, "sessionId", session.directory.getName());
        put(event, "timestampUtc", utc(eventTime));
        put(event, "timeMs", eventTime);
        // The line's sequence equals the revision after this write, which load later reads back
        // from the file tail.
        put(event, "sequence", session.state.revision + 1);
        put(event, "type", type);
        put(event, "utteranceId", sequence);
        put(event, "source", source);
        put(event, "fields", object(data));
        // A single line per event, so a crash can corrupt at most the last line.
        byte[] line = (event.toString() + "\n").getBytes(StandardCharsets.UTF_8);
        // Rotation needs a non-empty file, so a line larger than 4 MiB is still written alone into
        // a fresh segment.
        if (session.file.length() > 0L && session.file.length() + line.length > SEGMENT_BYTES) {
            // The full segment is synced before it is closed and the next number opened.
            session.output.getFD().sync();
            session.output.close();
            session.output = null;
            session.segment++;
            openSegment(session);
        }
        // The revision advances only after the write succeeds.
        session.output.write(line);
        session.state.revision++;
        session.state.updatedAt = clock.now();
        // Non-durable writes leave state.json behind; load recovers the revision from the file
        // tail.
        if (durable) {
            session.output.getFD().sync();
            save(session.directory, session.state);
        }
        // Every 32nd append syncs, saves state and prunes, bounding storage even during long
        // partial streams.
        if (++writesSincePrune >= 32) {
            writesSincePrune = 0;
            flush();
            prune();
        }
    }

    /**
     * Opens the segment file named by session.segment for appending, choosing the highest existing
     * number on first open.
     */
    private void openSegment(Session session) throws IOException {
        // The directory scan runs only once per Session object; rotation later just increments the
        // number.
        if (session.segment == 0) {
            File[] existing = session.directory.listFiles();
            session.segment = 1;
            if (existing != null) {
                for (File file : existing) {
                    if (file.getName().matches("events-[0-9]{6}\\.jsonl")) {
                        // Characters 7 to 13 of "events-NNNNNN.jsonl" are the six digits, so
                        // "events-000003.jsonl" gives 3.
                        session.segment = Math.max(session.segment,
                                Integer.parseInt(file.getName().substring(7, 13)));
                    }
                }
            }
        }
        // Six-digit zero padding keeps name order equal to numeric order up to 999999 segments.
        session.file = child(session.directory, String.format(Locale.US, "events-%06d.jsonl", session.segment));
        boolean needsNewline = false;
        // A non-empty file whose last byte is not a newline ends in a cut line from an interrupted
        // write.
        if (session.file.isFile() && session.file.length() > 0L) {
            try (RandomAccessFile tail = new RandomAccessFile(session.file, "")) {
                tail.seek(tail.length() - 1L);
                needsNewline = tail.read() != '\n';
            }
        }
        session.output = new FileOutputStream(session.file, true);
        // Starting on a new line keeps the cut fragment from merging with the next event.
        if (needsNewline) session.output.write('\n');
    }

    /**
     * Writes session_end once, marks the state closed at that revision, saves it and releases the
     * segment.
     */
    private void endSession(String sessionId) throws IOException {
        // Missing or invalid sessions are ignored, so ending an already pruned session is
        // harmless.
        if (!validId(sessionId) || !child(root, sessionId).isDirectory()) return;
        Session session = existing(sessionId);
        // An already closed session gets no second session_end.
        if (!session.state.closed) {
            append(session, "session_end", 0L, "app", Collections.emptyMap(), true);
            session.state.closed = true;
            session.state.closedRevision = session.state.revision;
        }
        // Saved even when already closed, so the state file is rewritten from the current
        // counters.
        save(session.directory, session.state);
        // existing made this session current, so this closes its own segment.
        closeCurrent();
        prune();
    }

    /**
     * Syncs the open segment and saves its state without closing it.
     */
    private void flush() throws IOException {
        if (current == null) return;
        if (current.output != null) current.output.getFD().sync();
        save(current.directory, current.state);
    }

    /**
     * Syncs, closes and saves the current session, then clears it so the next write reopens a
     * segment.
     */
    private void closeCurrent() throws IOException {
        if (current == null) return;
        if (current.output != null) {
            current.output.getFD().sync();
            current.output.close();
            current.output = null;
        }
        save(current.directory, current.state);
        current = null;
    }

    /**
     * Reads state.json if it parses, then raises revision to the last readable sequence in the
     * event files.
     */
    private State load(File directory) throws IOException {
        State state = new State();
        File stateFile = child(directory, "state.json");
        if (stateFile.isFile()) {
            try {
                JSONObject object = new JSONObject(read(stateFile, 64 * 1024));
                state.revision = object.optLong("revision", 0L);
                state.uploadedRevision = object.optLong("uploadedRevision", 0L);
                state.createdAt = object.optLong("createdAtMs", 0L);
                state.updatedAt = object.optLong("updatedAtMs", 0L);
                state.closed = object.optBoolean("closed", false);
                // Older state without closedRevision treats a closed session as closed at its
                // stored revision.
                state.closedRevision = object.optLong("closedRevision", state.closed ? state.revision : 0L);
            } catch (JSONException ignored) {
                // The sequence scan below reconstructs the revision after interrupted metadata writes.
            }
        }
        // Segments are in name order; the loop starts at the newest and stops at the first with a
        // readable sequence.
        List<File> segments = jsonl(directory);
        // A newest segment with no readable line falls back to the one before it.
        for (int index = segments.size() - 1; index >= 0; index--) {
            long sequence = tailSequence(segments.get(index));
            if (sequence > 0L) {
                state.revision = Math.max(state.revision, sequence);
                break;
            }
        }
        // Sessions with no stored creation time use the directory's modification time, or the
        // clock if that is unavailable.
        if (state.createdAt == 0L) state.createdAt = directory.lastModified() > 0L ? directory.lastModified() : clock.now();
        return state;
    }

    /**
     * Writes all counters through atomic, so a crash leaves either the old or the new state.json.
     */
    private void save(File directory, State state) throws IOException {
        JSONObject object = new JSONObject();
        put(object, "revision", state.revision);
        put(object, "uploadedRevision", state.uploadedRevision);
        put(object, "createdAtMs", state.createdAt);
        put(object, "updatedAtMs", state.updatedAt);
        put(object, "closed", state.closed);
        put(object, "closedRevision", state.closedRevision);
        atomic(child(directory, "state.json"), object.toString());
    }

    /**
     * Returns the sequence of the last parsable line in the final 256 KiB of a segment, or 0 if
     * none parses.
     */
    private static long tailSequence(File file) throws IOException {
        try (RandomAccessFile input = new RandomAccessFile(file, "")) {
            // Only the tail is read, so large segments cost at most 256 KiB.
            int length = (int) Math.min(input.length(), 256 * 1024L);
            byte[] buffer = new byte[length];
            input.seek(input.length() - length);
            input.readFully(buffer);
            String text = new String(buffer, StandardCharsets.UTF_8);
            // split drops trailing empty strings, so the final newline does not yield an empty
            // last line.
            String[] lines = text.split("\n");
            // Lines are tried from the end; a line cut at the start of the window or by a crash
            // simply fails and the one before is tried.
            for (int index = lines.length - 1; index >= 0; index--) {
                try {
                    return new JSONObject(lines[index]).optLong("sequence", 0L);
                } catch (JSONException ignored) {
                    // Ignore a truncated final line after process death. Complete events are still recovered.
                }
            }
            return 0L;
        }
    }

    /**
     * Lists session directories under root whose names are valid identities, sorted by name.
     */
    private List<File> sessions() throws IOException {
        mkdir(root);
        List<File> result = new ArrayList<>();
        File[] entries = root.listFiles();
        if (entries != null) {
            for (File entry : entries) {
                // Entries whose canonical path leaves root, such as links, are left out.
                if (entry.isDirectory() && validId(entry.getName()) && inside(entry, root)) result.add(entry);
            }
        }
        // Name order drives the order of pruning, export and readyBundles.
        Collections.sort(result, (first, second) -> first.getName().compareTo(second.getName()));
        return result;
    }

    /**
     * Deletes whole sessions that are expired or needed to get under budget, then, if still over,
     * old audio and segments of the current session.
     */
    private void prune() throws IOException {
        List<File> sessions = sessions();
        long total = size(root);
        long cutoff = clock.now() - KEEP_MS;
        for (File session : sessions) {
            // The open session is never deleted as a whole.
            if (current != null && session.equals(current.directory)) continue;
            State state = load(session);
            // A session survives only if it is younger than seven days and the total is within
            // budget.
            if (state.createdAt >= cutoff && total <= logBudget) continue;
            long bytes = size(session);
            // Deleting a session also deletes all of its export bundles.
            deleteOwned(session, root);
            total -= bytes;
            deleteSessionExports(session.getName());
        }
        // Without an open session there is nothing more to trim.
        if (total <= logBudget || current == null) return;
        List<File> files = new ArrayList<>();
        collectFiles(current.directory, files);
        // Oldest-modified files of the live session go first.
        Collections.sort(files, (first, second) -> Long.compare(first.lastModified(), second.lastModified()));
        for (File file : files) {
            if (total <= logBudget) return;
            String name = file.getName();
            // The segment being written and non-data files such as state.json and metadata.json
            // are never removed.
            if (file.equals(current.file) || (!name.endsWith(".wav") && !name.endsWith(".jsonl"))) continue;
            long bytes = file.length();
            deleteOwned(file, root);
            total -= bytes;
        }
    }

    /**
     * Writes a README and every file of the given sessions into a ZIP under a .part name, then
     * renames it to the bundle name.
     */
    private void zip(File bundle, List<File> sessions) throws IOException {
        mkdir(exports);
        // Building under .part means readers only ever see a finished archive.
        File part = child(exports, bundle.getName() + ".part");
        try {
            try (ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(part)))) {
                zip.putNextEntry(new ZipEntry("README.txt"));
                zip.write(("Conversation diagnostics, schema 1. UTF-8 JSONL. Audio exists only when explicitly enabled.\n"
                        + "No credentials, request headers, screenshots or contacts are intentionally recorded.\n"
                        + "Sessions are local capture sessions; partial text may differ from the final recognition.\n")
                        .getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
                for (File directory : sessions) {
                    List<File> files = new ArrayList<>();
                    collectFiles(directory, files);
                    Collections.sort(files, (first, second) -> first.getPath().compareTo(second.getPath()));
                    for (File file : files) {
                        // The interrupt flag is checked per file and per buffer so await's cancel
                        // stops the build promptly.
                        if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                        // Entry names are relative to the session directory and must not be empty,
                        // absolute or contain "..".
                        String relative = directory.toURI().relativize(file.toURI()).getPath();
                        if (relative.isEmpty() || relative.contains("..") || relative.startsWith("/"))
                            throw new IOException("Unsafe diagnostic archive path");
                        // Entries are grouped as sessions/<id>/<relative path>.
                        zip.putNextEntry(new ZipEntry("sessions/" + directory.getName() + "/" + relative));
                        try (BufferedInputStream input = new BufferedInputStream(new FileInputStream(file))) {
                            byte[] buffer = new byte[64 * 1024];
                            int read;
                            while ((read = input.read(buffer)) != -1) {
                                if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                                zip.write(buffer, 0, read);
                            }
                        }
                        zip.closeEntry();
                    }
                }
            }
            // A failed rename leaves no bundle and the finally block removes the .part.
            if (!part.renameTo(bundle)) throw new IOException("Cannot commit diagnostic bundle");
        } finally {
            // Covers every failure path, including interruption and rename failure.
            if (part.exists()) deleteOwned(part, exports);
        }
    }

    /**
     * Returns this session's existing bundle with the lowest revision above the given one, or null
     * if none exists.
     */
    private File pendingBundle(String sessionId, long revision) throws IOException {
        File[] files = exports.listFiles();
        File selected = null;
        long lowest = Long.MAX_VALUE;
        if (files != null) {
            for (File file : files) {
                long candidate = bundleRevision(file, sessionId);
                // Choosing the lowest pending revision uploads bundles in order rather than
                // skipping to the newest.
                if (candidate > revision && candidate < lowest) {
                    selected = file;
                    lowest = candidate;
                }
            }
        }
        return selected;
    }

    /**
     * Parses the revision from a bundle name that starts with the session's prefix and ends in
     * .zip; other files give -1.
     */
    private static long bundleRevision(File file, String sessionId) {
        String prefix = sessionId + "";
        String name = file.getName();
        // Non-matching names and non-ZIP files return -1, which every caller treats as not this
        // session's bundle.
        if (!name.startsWith(prefix) || !name.endsWith(".zip")) return -1L;
        try {
            // A non-numeric remainder also yields -1.
            return Long.parseLong(name.substring(prefix.length(), name.length() - 4));
        } catch (NumberFormatException malformed) {
            return -1L;
        }
    }

    /**
     * Removes every bundle of a deleted session so exports never outlive their source.
     */
    private void deleteSessionExports(String sessionId) throws IOException {
        File[] files = exports.listFiles();
        if (files == null) return;
        for (File file : files) if (bundleRevision(file, sessionId) >= 0L) deleteOwned(file, exports);
    }

    /**
     * Trims exports with one bundle protected.
     */
    private void trimExports(File protectedBundle) throws IOException {
        trimExports(protectedBundle, Collections.emptyList());
    }

    /**
     * Deletes unprotected ZIPs, oldest-modified first, that are past KEEP_MS or while the export
     * directory exceeds its budget.
     */
    private void trimExports(File protectedBundle, List<File> protectedBundles) throws IOException {
        File[] entries = exports.listFiles();
        if (entries == null) return;
        // Oldest-modified files are considered first so the newest exports survive budget
        // trimming.
        Arrays.sort(entries, (first, second) -> Long.compare(first.lastModified(), second.lastModified()));
        long total = size(exports);
        for (File entry : entries) {
            // Protected bundles and non-ZIP files such as leftover .part files are never removed
            // here.
            if (entry.equals(protectedBundle) || protectedBundles.contains(entry) || !entry.getName().endsWith(".zip")) continue;
            // A fresh ZIP stays once the total is within budget; with 100 MiB of fresh ZIPs, the
            // oldest go until the total is at or below 96 MiB.
            if (entry.lastModified() >= clock.now() - KEEP_MS && total <= EXPORT_BUDGET) continue;
            long bytes = entry.length();
            deleteOwned(entry, exports);
            total -= bytes;
        }
    }

    /**
     * Lists this directory's six-digit event segments in name order, which is also segment order.
     */
    private static List<File> jsonl(File directory) throws IOException {
        List<File> result = new ArrayList<>();
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().matches("events-[0-9]{6}\\.jsonl") && inside(file, directory)) result.add(file);
            }
        }
        Collections.sort(result, (first, second) -> first.getName().compareTo(second.getName()));
        return result;
    }

    /**
     * Recursively gathers regular files, leaving out .tmp and .part files from atomic and staged
     * writes.
     */
    private static void collectFiles(File directory, List<File> output) throws IOException {
        File[] children = directory.listFiles();
        if (children == null) return;
        for (File child : children) {
            // Any entry whose canonical path leaves the directory aborts the whole walk.
            if (!inside(child, directory)) throw new IOException("Diagnostic path escaped its private directory");
            if (child.isDirectory()) collectFiles(child, output);
            else if (!child.getName().endsWith(".tmp") && !child.getName().endsWith(".part")) output.add(child);
        }
    }

    /**
     * Recursive byte total; a missing entry counts as 0.
     */
    private static long size(File entry) throws IOException {
        if (!entry.exists()) return 0L;
        if (entry.isFile()) return entry.length();
        long total = 0L;
        File[] children = entry.listFiles();
        if (children != null) {
            for (File child : children) {
                // Any child outside its parent aborts the count instead of following it.
                if (!inside(child, entry)) throw new IOException("Unsafe diagnostic file");
                total += size(child);
            }
        }
        return total;
    }

    /**
     * Compares canonical paths, which resolve "..", and links where the platform supports them.
     */
    private static boolean inside(File candidate, File parent) throws IOException {
        // The trailing separator keeps a sibling such as "/data/logs2" from matching "/data/logs".
        String parentPath = parent.getCanonicalPath() + File.separator;
        return candidate.getCanonicalPath().startsWith(parentPath);
    }

    /**
     * Builds a child path and refuses names that resolve outside the parent, such as "../x".
     */
    private static File child(File parent, String name) throws IOException {
        File value = new File(parent, name);
        if (!inside(value, parent)) throw new IOException("Unsafe diagnostic path");
        return value;
    }

    /**
     * Deletes depth-first, checking every entry is inside owner before touching it.
     */
    private static void deleteOwned(File entry, File owner) throws IOException {
        if (!inside(entry, owner)) throw new IOException("Refusing to remove data outside diagnostic storage");
        if (entry.isDirectory()) {
            File[] children = entry.listFiles();
            if (children != null) for (File child : children) deleteOwned(child, owner);
        }
        // A delete that fails on an existing entry throws, stopping the surrounding prune or trim.
        if (entry.exists() && !entry.delete()) throw new IOException("Cannot remove expired diagnostic data");
    }

    /**
     * Creates missing directories and throws if the path exists but is not a directory.
     */
    private static void mkdir(File directory) throws IOException {
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Private diagnostic directory unavailable");
    }

    /**
     * Writes to a .tmp sibling, syncs it, then renames it over the target.
     */
    private static void atomic(File target, String text) throws IOException {
        mkdir(target.getParentFile());
        File temporary = child(target.getParentFile(), target.getName() + ".tmp");
        try (FileOutputStream stream = new FileOutputStream(temporary, false)) {
            stream.write(text.getBytes(StandardCharsets.UTF_8));
            stream.getFD().sync();
        }
        // If the rename cannot replace an existing file, the target is deleted and the rename
        // retried once.
        if (!temporary.renameTo(target)) {
            if (target.exists() && !target.delete()) throw new IOException("Cannot replace diagnostic state");
            if (!temporary.renameTo(target)) throw new IOException("Cannot commit diagnostic state");
        }
    }

    /**
     * Reads the whole file as UTF-8, refusing files larger than max bytes.
     */
    private static String read(File file, int max) throws IOException {
        // The size check comes first, so the buffer below never exceeds max.
        if (file.length() > max) throw new IOException("Diagnostic metadata is unexpectedly large");
        byte[] bytes = new byte[(int) file.length()];
        try (FileInputStream input = new FileInputStream(file)) {
            int offset = 0;
            while (offset < bytes.length) {
                int read = input.read(bytes, offset, bytes.length - offset);
                // A file that shrinks while being read leaves the remaining bytes as zeros.
                if (read == -1) break;
                offset += read;
            }
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Writes a mono 16-bit PCM WAV from samples, then syncs it to disk.
     */
    private static void writeWav(File destination, short[] pcm, int sampleRate) throws IOException {
        try (FileOutputStream file = new FileOutputStream(destination);
             BufferedOutputStream output = new BufferedOutputStream(file)) {
            // Two bytes per sample in the data chunk.
            int dataSize = pcm.length * 2;
            output.write(new byte[]{});
            // RIFF size covers the 36 header bytes after this field plus the sample data.
            le32(output, 36 + dataSize);
            output.write(new byte[]{});
            // A 16-byte fmt chunk follows.
            le32(output, 16);
            // Format 1 is uncompressed PCM.
            le16(output, 1);
            // One channel.
            le16(output, 1);
            le32(output, sampleRate);
            // Byte rate is sampleRate × 2 for mono 16-bit audio.
            le32(output, sampleRate * 2);
            // Block align: two bytes per frame.
            le16(output, 2);
            // Sixteen bits per sample.
            le16(output, 16);
            output.write(new byte[]{});
            le32(output, dataSize);
            // Masking turns a negative sample into its unsigned 16-bit pattern, so -1 is written
            // as bytes ff ff.
            for (short value : pcm) le16(output, value & 0xffff);
            output.flush();
            // The buffered stream is flushed first so the sync covers all bytes.
            file.getFD().sync();
        }
    }

    /**
     * Same WAV layout as the short[] overload, but the data is already two bytes per sample, so
     * its length is the data size.
     */
    private static void writeWav(File destination, byte[] pcm, int sampleRate) throws IOException {
        try (FileOutputStream file = new FileOutputStream(destination);
             BufferedOutputStream output = new BufferedOutputStream(file)) {
            output.write(new byte[]{});
            le32(output, 36 + pcm.length);
            output.write(new byte[]{});
            le32(output, 16);
            le16(output, 1);
            le16(output, 1);
            le32(output, sampleRate);
            le32(output, sampleRate * 2);
            le16(output, 2);
            le16(output, 16);
            output.write(new byte[]{});
            le32(output, pcm.length);
            output.write(pcm);
            output.flush();
            file.getFD().sync();
        }
    }

    /**
     * Writes the low 16 bits, least significant byte first.
     */
    private static void le16(OutputStream output, int value) throws IOException {
        output.write(value & 0xff);
        output.write((value >>> 8) & 0xff);
    }

    /**
     * Writes 32 bits as two little-endian halves, low half first.
     */
    private static void le32(OutputStream output, int value) throws IOException {
        le16(output, value & 0xffff);
        le16(output, (value >>> 16) & 0xffff);
    }

    /**
     * Window-layout keys, accepted only with Number values.
     */
    private static final Set<String> WINDOW_NUMERIC_FIELDS = new HashSet<>(Arrays.asList(
            "windowX", "windowY", "windowWidth", "windowHeight", "shellWidth", "surfaceX", "surfaceY", "surfaceWidth",
            "surfaceHeight", "panelX", "panelY", "panelWidth", "panelHeight", "imeBottom", "contentPaddingLeft",
            "contentPaddingRight", "contentPaddingBottom", "safeLeft", "safeRight", "readInsetLeft", "readInsetRight",
            "readInsetBottom", "footerInsetLeft", "footerInsetRight", "footerBarLeft", "footerBarRight", "cutoutCount",
            "avatarLeft", "sdkInt", "cutoutLeft", "cutoutTop", "cutoutRight", "cutoutBottom", "shellX", "shellY",
            "shellHeight", "frameworkMarginBottom", "frameworkPaddingBottom"));
    private static final Set<String> WINDOW_BOOLEAN_FIELDS = new HashSet<>(Arrays.asList(
            "keyboardVisible", "multiWindow"));
    /**
     * Sync counters, accepted only as whole non-negative numbers within per-key limits.
     */
    private static final Set<String> GROUP_SYNC_NUMERIC_FIELDS = new HashSet<>(Arrays.asList(
            "httpStatus", "groups", "dirtyGroups", "unconfirmedGroups", "members", "unconfirmedMembers", "pendingHides"));
    private static final Set<String> GROUP_SYNC_BOOLEAN_FIELDS = new HashSet<>(Arrays.asList(
            "ready", "running", "waiting"));
    /**
     * Hash keys, accepted only as strings that match the hash format.
     */
    private static final Set<String> GROUP_SYNC_HASH_FIELDS = new HashSet<>(Arrays.asList(
            "groupHash", "entryHash"));
    /**
     * Allow-list of data keys: keys not listed here are never written to events.
     */
    private static final Set<String> FIELDS = new HashSet<>(Arrays.asList(
            "raw", "rawText", "rawTranscript", "original", "normalized", "normalizedText", "normalizedTranscript",
            "text", "translation", "translatedText", "output", "partialText", "finalText", "source", "target",
            "sourceLanguage", "targetLanguage", "detectedLanguage", "language", "complete", "isFinal", "displayed",
            "elapsedMs", "utteranceElapsedMs", "firstTokenMs", "totalMs", "recognitionMs", "queueMs",
            "utteranceStartedMs", "requestStartedMs", "durationMs", "confidence", "probZh", "probRu", "reason", "message", "errorCode",
            "stage", "model", "engine", "status", "state", "requestId", "roomId", "participantId", "remoteUtteranceId",
            "participantCount", "maxMembers", "sequence", "targetRevision", "introGeneration", "introSource",
            "partialSequence", "attempt", "retry", "finishReason", "note",
            "discarded", "audioEnabled", "audioFile", "audioStored", "sampleRate", "sampleCount", "eventTimeMs",
            "streamId", "segmentIndex", "startSample", "endSample", "capturedSamples", "sentSamples",
            "droppedSegments", "droppedSamples", "lastSegmentIndex",
            "beginMs", "endMs", "probeWaitMs", "captureState", "readAloudState", "capturePaused", "browsingHistory",
            "facingMode", "continuationEnabled", "textAnimationsEnabled", "speakerOutcome", "matchedSlot",
            "registeredCount", "activeCount", "pendingCount", "contentRevision", "lastDrawnRevision",
            "drawCount", "lastDrawAgeMs", "lastDrawDurationMs", "maxDrawDurationMs",
            "lastReflowDurationMs", "maxReflowDurationMs", "", "lastTranslationAgeMs",
            "lastCaptureProgressAgeMs", "entryCount", "groupCount", "width", "height", "issueVisible",
            "translationRoute", "previousRoute", "directTranslationEnabled", "inputTokens", "outputTokens",
            "captureMode", "continuousRequested",
            "holdActive", "holdAwaitingRelease", "inputDraining", "manualInputBusy", "cameraActive", "inputMethod", "cameraMode",
            "blockCount", "blockIndex", "placedBlockCount", "unplacedBlockCount", "characters", "gender",
            "paintedBlockCount", "skippedSmallBlockCount", "ellipsizedBlockCount", "overlapPairCount",
            "previewFrames", "imageFrames", "sampledFrames", "policyOffers", "encodedFrames",
            "encodeFailures", "deliveredFrames", "motionResets", "cropChanges", "lastImageAgeMs", "lastPreviewAgeMs",
            "lastSkipReason", "audioInputTokens", "textInputTokens", "audioOutputTokens", "textOutputTokens",
            "languageProbabilities", "scores", "candidates", "timings"));
    static {
        // The typed groups are added so sanitize admits them before applying their type checks.
        FIELDS.addAll(WINDOW_NUMERIC_FIELDS);
        FIELDS.addAll(WINDOW_BOOLEAN_FIELDS);
        FIELDS.addAll(GROUP_SYNC_NUMERIC_FIELDS);
        FIELDS.addAll(GROUP_SYNC_BOOLEAN_FIELDS);
        FIELDS.addAll(GROUP_SYNC_HASH_FIELDS);
        FIELDS.add("phase");
    }


    /**
     * Returns an allow-listed, type-checked and redacted copy of the caller's data, with keys in
     * sorted order.
     */
    private static Map<String, Object> sanitize(Map<String, ?> source) {
        Map<String, Object> result = new LinkedHashMap<>();
        if (source == null) return result;
        List<String> keys = new ArrayList<>();
        // Null keys are skipped before sorting, since sorting cannot compare them.
        for (String key : source.keySet()) if (key != null) keys.add(key);
        // Sorted source keys keep the field order deterministic.
        Collections.sort(keys);
        for (String key : keys) {
            // Keys must be allow-listed and must not look like credentials.
            if (key == null || !FIELDS.contains(key) || forbidden(key)) continue;
            Object value = source.get(key);
            if (WINDOW_NUMERIC_FIELDS.contains(key) && !(value instanceof Number)) {
                continue;
            }
            if (WINDOW_BOOLEAN_FIELDS.contains(key) && !(value instanceof Boolean)) {
                continue;
            }
            // Accepts only finite whole non-negative numbers: httpStatus up to 599 and the others
            // up to 200000, so 404 is kept while 404.5 and 700 are dropped.
            if (GROUP_SYNC_NUMERIC_FIELDS.contains(key)) {
                if (!(value instanceof Number)) continue;
                double number = ((Number) value).doubleValue();
                // rint comparison rejects fractional values while allowing doubles such as 3.0.
                if (Double.isNaN(number) || Double.isInfinite(number) || number < 0 || number != Math.rint(number)
                        || number > ("httpStatus".equals(key) ? 599 : 200_000)) continue;
            }
            if (GROUP_SYNC_BOOLEAN_FIELDS.contains(key) && !(value instanceof Boolean)) continue;
            if (GROUP_SYNC_HASH_FIELDS.contains(key) && (!(value instanceof String) || !((String) value).matches("")))
                continue;
            if ("phase".equals(key) && (!(value instanceof String) || !((String) value).matches("")))
                continue;
            // A null from scalar means the value cannot be stored, and the key is left out.
            Object clean = scalar(value, 0);
            if (clean != null) result.put(key, clean);
        }
        return result;
    }
    /**
     * Converts a value to a JSON-storable form: strings redacted, numbers kept if finite, maps and
     * iterables copied with limits; anything else yields null.
     */
    private static Object scalar(Object value, int depth) {
        // Null values are kept as JSON null rather than dropped.
        if (value == null) return JSONObject.NULL;
        // Every string, including nested ones, passes through redaction and truncation.
        if (value instanceof String || value instanceof Character) return redact(String.valueOf(value));
        if (value instanceof Boolean) return value;
        if (value instanceof Number) {
            double number = ((Number) value).doubleValue();
            // NaN and infinity cannot be written as JSON numbers, so they yield null and are
            // dropped.
            return Double.isNaN(number) || Double.isInfinite(number) ? null : value;
        }

        // Nested maps and lists are limited to three levels and 32 entries each.
        if (depth >= 3) return null;
        int count = 0;
        // Containers at depth 0 to 2 are copied, so a fourth nested map or list is dropped.
        if (value instanceof Map) {
            JSONObject object = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // Forbidden and non-string keys are skipped before counting, so they do not use up
                // the 32-entry limit.
                if (!(entry.getKey() instanceof String) || forbidden((String) entry.getKey())) continue;
                if (++count > 32) break;
                Object nested = scalar(entry.getValue(), depth + 1);
                if (nested != null) put(object, label((String) entry.getKey(), "field"), nested);
            }
            return object;
        }
        // Plain arrays are not Iterable, so arrays such as short[] fall through and are dropped.
        if (value instanceof Iterable) {
            JSONArray array = new JSONArray();
            for (Object item : (Iterable<?>) value) {
                if (++count > 32) break;
                Object nested = scalar(item, depth + 1);
                if (nested != null) array.put(nested);
            }
            return array;
        }
        return null;
    }

    /**
     * Flags keys that name credentials, checked on a normalized lowercase form so case variants
     * match.
     */
    private static boolean forbidden(String key) {
        String normalized = key.replaceAll("", "").toLowerCase(Locale.ROOT);
        // Broad terms match anywhere in the key; token, accesstoken and refreshtoken must match
        // the whole key, so inputTokens stays allowed.
        return normalized.contains("apikey") || normalized.contains("password") || normalized.contains("authorization")
                || normalized.contains("headers") || normalized.contains("credential") || normalized.contains("secret")
                || normalized.equals("token") || normalized.equals("accesstoken") || normalized.equals("refreshtoken");
    }

    /**
     * Applies the secret, bearer, authorization and named-secret replacements in turn, then caps
     * the length.
     */
    private static String redact(String value) {
        String result = SECRET.matcher(value).replaceAll("[REDACTED]");
        result = BEARER.matcher(result).replaceAll("Bearer [REDACTED]");
        result = AUTH.matcher(result).replaceAll("$1[REDACTED]");
        result = NAMED_SECRET.matcher(result).replaceAll("$1[REDACTED]");
        // A string longer than 16000 characters is cut and marked.
        if (result.length() > MAX_STRING) {
            // If the cut would split a surrogate pair, it moves back one character so no half pair
            // is left.
            int cut = Character.isHighSurrogate(result.charAt(MAX_STRING - 1)) ? MAX_STRING - 1 : MAX_STRING;
            result = result.substring(0, cut) + " [TRUNCATED]";
        }
        return result;
    }

    /**
     * Turns a free-text type or source into one redacted line of at most 80 characters, or the
     * fallback when blank.
     */
    private static String label(String value, String fallback) {
        if (value == null || value.trim().isEmpty()) return fallback;
        String clean = redact(value).replace('\r', ' ').replace('\n', ' ').trim();
        return clean.length() > 80 ? clean.substring(0, 80) : clean;
    }

    /**
     * Null identities fail; others must fully match SESSION_ID.
     */
    private static boolean validId(String value) {
        return value != null && SESSION_ID.matcher(value).matches();
    }

    /**
     * Formats the time in UTC with US locale conventions; a new formatter is made per call because
     * SimpleDateFormat is not thread-safe.
     */
    private static String stamp(long time, String format) {
        SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(new Date(time));
    }

    private static String utc(long time) { return stamp(time, ""); }

    /**
     * Copies map entries into a JSONObject, skipping values JSON rejects.
     */
    private static JSONObject object(Map<String, ?> source) {
        JSONObject result = new JSONObject();
        for (Map.Entry<String, ?> entry : source.entrySet()) put(result, entry.getKey(), entry.getValue());
        return result;
    }

    /**
     * JSONObject.put throws for values such as non-finite doubles; those entries are skipped.
     */
    private static void put(JSONObject object, String name, Object value) {
        try {
            object.put(name, value);
        } catch (JSONException ignored) {
            // Values that JSON cannot represent are skipped.
        }
    }

    /**
     * Collects build and package details written into each new session's metadata.json.
     */
    private static Map<String, Object> deviceInfo(Context context) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("manufacturer", Build.MANUFACTURER);
        result.put("brand", Build.BRAND);
        result.put("model", Build.MODEL);
        result.put("androidVersion", Build.VERSION.RELEASE);
        result.put("androidSdk", Build.VERSION.SDK_INT);
        result.put("applicationId", context.getPackageName());
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            result.put("appVersion", info.versionName);
            // If the package lookup fails, appVersion becomes "unknown" and no version code is
            // recorded.
            result.put("appVersionCode", info.versionCode);
        } catch (Exception ignored) {
            result.put("appVersion", "unknown");
        }
        return result;
    }
}
