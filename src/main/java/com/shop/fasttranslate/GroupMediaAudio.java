/*
 * Downloads one audio asset over HTTP with a fixed set of private headers. It checks the exact
 * byte count and SHA-256 against an authorization record, then cuts the audio to a millisecond
 * window by copying whole AAC frames into a new MP4 without re-encoding. Jobs run one at a time on
 * a background thread, and results arrive on the main thread through a Reply. A generation counter
 * is captured when a job is queued and checked again between its steps, so cancelPending and close
 * can make older jobs stop and drop their output. Every temporary file is tracked so that release
 * and close can delete it.
 */
package com.shop.fasttranslate;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

/**
 * A file passed to Reply.ready stays in the cache directory and in the tracked set until release
 * or close removes it.
 */
final class GroupMediaAudio implements AutoCloseable {
    /**
     * The 10 MiB cap applies both to the authorized size and to the bytes actually read.
     */
    static final long MAX_BYTES = 10L * 1024L * 1024L;
    interface Active { boolean active(); }
    interface Reply { void ready(File file); void failed(); }
    static final class Window { final long fromMs, toMs; Window(long fromMs, long toMs) { this.fromMs = fromMs; this.toMs = toMs; } long durationMs() { return toMs - fromMs; } }
    /**
     * Turns an absolute span into offsets inside the asset. For start 1000, duration 5000, fromMs
     * 3000 and toMs 10000, moment is 3000 and stop is 6000, which gives Window(2000, 5000). It
     * returns null for non-positive inputs, a duration over one day, a sum that would overflow, or
     * spans that do not overlap.
     */
    static Window intersection(long start, long duration, long fromMs, long toMs) {
        if (start <= 0L || duration <= 0L || duration > 24L * 60L * 60L * 1_000L || fromMs <= 0L || toMs <= fromMs || start > Long.MAX_VALUE - duration) return null;
        long moment = Math.max(start, fromMs), stop = Math.min(start + duration, toMs);
        return stop > moment ? new Window(moment - start, stop - start) : null;
    }
    /**
     * True only when the sample's whole span [start, stop) lies inside [fromUs, toUs], so a frame
     * that straddles either edge is left out.
     */
    static boolean containsSample(long start, long stop, long fromUs, long toUs) {
        return fromUs >= 0L && toUs > fromUs && start >= fromUs && stop > start && stop <= toUs;
    }
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One thread runs jobs in queue order, so the cleanup task that close queues runs after any
     * job queued before it.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final OkHttpClient http;
    private final Set<Call> calls = Collections.synchronizedSet(new HashSet<>());
    private final Set<File> temporary = Collections.synchronizedSet(new HashSet<>());
    private final TranslationMediaClient media;
    /**
     * Each distinct header set gets its own cache subdirectory. The TreeMap sorts the headers
     * before hashing, so header order does not change the name.
     */
    private final Map<String, String> headers; private final File directory;
    private volatile boolean closed; private volatile long generation;
    GroupMediaAudio(Context context, TranslationMediaClient media) { this.media = media; headers = Collections.unmodifiableMap(new HashMap<>(media.privateHeaders())); directory = new File(context.getCacheDir(), "group-audio-" + digest(new TreeMap<>(headers).toString())); http = new OkHttpClient.Builder().connectTimeout(5, TimeUnit.SECONDS).readTimeout(12, TimeUnit.SECONDS).callTimeout(20, TimeUnit.SECONDS).followRedirects(false).followSslRedirects(false).retryOnConnectionFailure(false).build(); }
    /**
     * A failure found before queueing calls reply.failed on the caller's thread. Every later
     * outcome arrives on the main thread.
     */
    void materialize(JSONObject authorization, Window range, Reply reply) {
        if (closed || range == null || range.fromMs < 0 || range.toMs <= range.fromMs || range.toMs > 24 * 60 * 60 * 1_000L) { reply.failed(); return; }
        String assetId, sha, path; long expected; final long token = generation;
        try { assetId = authorization.getString("id"); sha = authorization.getString("sha256"); path = authorization.getString("contentPath"); expected = authorization.getLong("sizeBytes");
            // A field that is missing or has the wrong type also lands in the catch and fails the
            // reply.
            if (!assetId.matches("[A-Za-z0-9_-]{1,100}") || !sha.matches("[a-f0-9]{64}") || !TranslationMediaClient.validMediaPath(path) || !path.endsWith("/audio/" + assetId) || expected < 1 || expected > MAX_BYTES) throw new IOException(); } catch (Exception invalid) { reply.failed(); return; }
        try { io.execute(() -> { Call call = null; File source = null, view = null; boolean posted = false;
            try { check(token); if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException(); source = File.createTempFile("source-", ".m4a", directory); temporary.add(source); Request.Builder request = new Request.Builder().url(media.privateUrl(path)); for (Map.Entry<String, String> item : headers.entrySet()) request.header(item.getKey(), item.getValue());
                // cancelPending bumps the generation and then takes this same lock. Because this
                // block checks again before registering, each call is either cancelled there or
                // never created.
                synchronized (calls) { check(token); call = http.newCall(request.get().build()); calls.add(call); } Response response = call.execute();
                // An unknown length reports -1, so it passes this check and is bounded by the
                // counted loop below.
                try { ResponseBody body = response.body(); if (!response.isSuccessful() || body == null || body.contentLength() > MAX_BYTES) throw new IOException();
                    try (InputStream input = body.byteStream(); OutputStream output = new FileOutputStream(source)) { byte[] bytes = new byte[16 * 1024]; int read; long total = 0;
                        // The running total stops an oversized body early, and the final equality
                        // rejects a short one: with expected 5000, a 4999-byte body fails.
                        while ((read = input.read(bytes)) != -1) { check(token); total += read; if (total > MAX_BYTES || total > expected) throw new IOException(); output.write(bytes, 0, read); } if (total != expected) throw new IOException(); } }
                finally { response.close(); } calls.remove(call); call = null; check(token); if (!sha.equals(hash(source))) throw new IOException();
                // Setting view to null hands the file to the main-thread post so the finally block
                // does not delete it. Setting posted keeps the catch from also reporting failure.
                view = File.createTempFile("view-", ".m4a", directory); temporary.add(view); crop(source, view, range.fromMs * 1_000L, range.toMs * 1_000L, () -> !closed && token == generation); check(token); final File published = view; view = null; posted = true;
                // The generation can change between posting and running, so it is checked again
                // here. A stale file is deleted instead of delivered.
                main.post(() -> { if (closed || token != generation) remove(published); else reply.ready(published); });
            } catch (Exception ignored) { if (!posted) main.post(() -> { if (!closed && token == generation) reply.failed(); }); } finally { if (call != null) { calls.remove(call); }
                remove(source); remove(view); } }); } catch (RejectedExecutionException stopped) { if (!closed) reply.failed(); }
    }
    /**
     * Output timestamps are shifted so the first written frame starts at zero. On any failure, or
     * when active turns false, the partial output is deleted and the exception is rethrown.
     */
    static void crop(File input, File output, long fromUs, long toUs, Active active) throws Exception {
        if (fromUs < 0L || toUs <= fromUs) throw new IOException("Invalid audio range"); MediaExtractor extractor = new MediaExtractor(); MediaMuxer muxer = null; boolean started = false;
        try { extractor.setDataSource(input.getAbsolutePath()); int track = -1; MediaFormat sourceFormat = null;
            for (int index = 0; index < extractor.getTrackCount(); index++) { MediaFormat current = extractor.getTrackFormat(index);
                // Only the first AAC track is used.
                if ("audio/mp4a-latm".equals(current.getString(MediaFormat.KEY_MIME))) { track = index; sourceFormat = current; break; } }
            if (track < 0 || sourceFormat == null) throw new IOException("Unsupported original audio"); extractor.selectTrack(track);
            // A source with no profile key is accepted and still declared as LC in the output.
            if (sourceFormat.containsKey(MediaFormat.KEY_AAC_PROFILE) && sourceFormat.getInteger(MediaFormat.KEY_AAC_PROFILE) != MediaCodecInfo.CodecProfileLevel.AACObjectLC) throw new IOException("Unsupported AAC profile");
            int sampleRate = sourceFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE); if (sampleRate < 8_000 || sampleRate > 192_000) throw new IOException();
            // Duration of one AAC frame (1024 samples), rounded up, used when the next sample time is unknown.
            long frameUs = (1024L * 1_000_000L + sampleRate - 1L) / sampleRate; int maxInput = sourceFormat.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE) ? sourceFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) : 64 * 1024;
            // The buffer is at least 64 KiB even when the track advertises a smaller maximum input
            // size.
            if (maxInput < 1 || maxInput > 1024 * 1024) throw new IOException(); ByteBuffer buffer = ByteBuffer.allocate(Math.max(maxInput, 64 * 1024));
            int channels = sourceFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT); if (channels < 1 || channels > 8) throw new IOException();
            MediaFormat outputFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channels);
            outputFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            // The codec-specific data is copied through duplicate so the output format gets its
            // own position and limit. csd-0 is required below.
            for (int index = 0; index < 3; index++) { String key = "csd-" + index; ByteBuffer value = sourceFormat.getByteBuffer(key); if (value != null) outputFormat.setByteBuffer(key, value.duplicate()); }
            if (outputFormat.getByteBuffer("csd-0") == null) throw new IOException("Missing AAC configuration");
            // The started flag tells the failure path whether stop must be called before release.
            muxer = new MediaMuxer(output.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4); int outputTrack = muxer.addTrack(outputFormat); muxer.start(); started = true;
            MediaCodec.BufferInfo outputInfo = new MediaCodec.BufferInfo(); long offsetUs = -1L, previous = -1L; int written = 0; boolean sourceRead;
            // Samples come in time order, so the first one at or past toUs ends the scan.
            do { if (!active.active()) break; long sampleUs = extractor.getSampleTime(); if (sampleUs < 0L || sampleUs >= toUs) break;
                ((Buffer) buffer).clear(); int size = extractor.readSampleData(buffer, 0); if (size < 0) break; if (size > buffer.capacity()) throw new IOException();
                int flags = extractor.getSampleFlags(); if ((flags & (MediaExtractor.SAMPLE_FLAG_ENCRYPTED | MediaExtractor.SAMPLE_FLAG_PARTIAL_FRAME)) != 0) throw new IOException();
                // A frame ends at the next sample's time. For the last frame, or when the next
                // time is not later, one frame length is used instead; at 44100 Hz that is 23220
                // us.
                sourceRead = extractor.advance(); long endUs = sourceRead ? extractor.getSampleTime() : -1L; if (endUs <= sampleUs) endUs = sampleUs + frameUs;
                if (containsSample(sampleUs, endUs, fromUs, toUs)) { if (offsetUs < 0) offsetUs = sampleUs; if (sampleUs < previous) throw new IOException();
                    // Only the key-frame bit is kept from the flags. Example: frames at 1,000,000
                    // and 1,023,220 us with fromUs 1,000,000 are written at 0 and 23,220.
                    outputInfo.set(0, size, sampleUs - offsetUs, flags & MediaCodec.BUFFER_FLAG_KEY_FRAME); ((Buffer) buffer).position(0); ((Buffer) buffer).limit(size); muxer.writeSampleData(outputTrack, buffer, outputInfo); written++; previous = sampleUs; }
            } while (sourceRead);
            // Stopping for cancellation, or writing nothing, goes through the failure path, which
            // deletes the output.
            if (!active.active() || written == 0) throw new IOException("No bounded audio frame"); muxer.stop();
        } catch (Throwable failure) { extractor.release(); if (muxer != null) { if (started) { try { muxer.stop(); } catch (Exception ignored) { } } muxer.release(); } if (output.exists()) output.delete(); throw failure; }
        extractor.release(); muxer.release();
    }
    /**
     * Throwing sends the job into its catch block, which stays silent when the job is stale.
     */
    private void check(long token) throws IOException { if (closed || token != generation || Thread.currentThread().isInterrupted()) throw new IOException("Audio view cancelled"); }
    private void remove(File file) { if (file == null) return; if (file.exists()) file.delete(); temporary.remove(file); }
    private static String digest(String value) { try { return hex(MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8))); } catch (Exception impossible) { throw new IllegalStateException(); } }
    private static String hash(File file) throws Exception { MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) { byte[] bytes = new byte[16 * 1024]; int read; while ((read = input.read(bytes)) != -1) digest.update(bytes, 0, read); } return hex(digest.digest()); }
    /**
     * Produces lowercase two-digit hex for each byte, the same form the sha256 check in
     * materialize expects.
     */
    private static String hex(byte[] bytes) { StringBuilder builder = new StringBuilder(); for (byte value : bytes) builder.append(String.format(Locale.ROOT, "%02x", value & 0xff)); return builder.toString(); }
    /**
     * Every job that captured an earlier generation becomes stale. The instance remains usable for
     * new materialize calls.
     */
    synchronized void cancelPending() { generation++; synchronized (calls) { for (Call call : calls) call.cancel(); } }
    /**
     * Only files this instance still tracks, directly inside its cache directory, are deleted; any
     * other file is ignored.
     */
    void release(File file) { if (file != null && temporary.contains(file) && directory.equals(file.getParentFile())) remove(file); }
    /**
     * The cleanup task is queued so it runs after a running job unwinds; if the executor refuses
     * it, the cleanup runs inline. The directory is deleted only once it is empty.
     */
    @Override public synchronized void close() { if (closed) return; closed = true; cancelPending();
        try { io.execute(() -> { synchronized (temporary) { for (File file : new ArrayList<>(temporary)) remove(file); } directory.delete(); });
        } catch (RejectedExecutionException stopped) { synchronized (temporary) { for (File file : new ArrayList<>(temporary)) remove(file); } directory.delete(); }
        // After this, materialize fails at its closed check.
        io.shutdown(); http.dispatcher().cancelAll(); http.connectionPool().evictAll(); http.dispatcher().executorService().shutdown(); }
}
