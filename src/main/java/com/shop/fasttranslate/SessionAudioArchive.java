package com.shop.fasttranslate;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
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
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Keeps the original audio (16 kHz mono 16-bit PCM) of a signed-in conversation. Each clip is first
 * saved as AAC in an .m4a file under the account's own folder, then uploaded to the media session
 * runId, where TranslationMediaPanel plays it; an uploaded file is deleted, a failed one stays for
 * a later try, also by the next archive of the same account.
 */
final class SessionAudioArchive {
    interface Listener {
        /** A clip reached the cloud; called off the main thread. */
        void onSaved(String entryId);
        /** Called off the main thread; the text prefix tells the kind of issue. */
        void onIssue(String issue);
    }

    interface Settled { void settled(boolean saved); }

    private static final int SAMPLE_RATE = 16_000;
    /** 32 bytes per millisecond; a clip is cut after 10 minutes, about 2.4 MB of AAC. */
    private static final long MAX_CLIP_BYTES = 10L * 60L * 1_000L * 32L;
    /** Saved clips not yet uploaded may take this much; later clips are dropped. */
    private static final long MAX_LOCAL_BYTES = 64L * 1024L * 1024L;

    private static final class Clip {
        final String id;
        final long capturedAt;
        final File file;
        final OutputStream out;
        long bytes;

        Clip(String id, long capturedAt, File file) throws IOException {
            this.id = id;
            this.capturedAt = capturedAt;
            this.file = file;
            this.out = new FileOutputStream(file);
        }
    }

    /** One capture stream; its audio is cut into clips streamId, streamId-1, streamId-2, … */
    private static final class Stream {
        int part;
        Clip clip;
    }

    private final File directory;
    private final String runId;
    private final long startedAt;
    private final Listener listener;
    private final String base;
    private final String authorization;
    private final String identity;
    private final Handler main = new Handler(Looper.getMainLooper());
    /** All clip state is confined to this thread, so its queue order is the order of the calls. */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final ScheduledExecutorService uploads = Executors.newSingleThreadScheduledExecutor();
    private final AtomicBoolean flushQueued = new AtomicBoolean();
    private final Map<String, Stream> streams = new HashMap<>();
    private final OkHttpClient http = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .callTimeout(60, TimeUnit.SECONDS)
            .followRedirects(false)
            .followSslRedirects(false)
            .build();
    private boolean failed;
    private volatile String reported = "";
    private volatile boolean closed;
    private volatile Call call;
    private volatile PrivateOssUpload oss;

    SessionAudioArchive(Context context, CloudEndpointConfig config, AccountLocalScope scope,
            String runId, long conversationStartedAtWallMs, Listener listener) {
        directory = new File(context.getApplicationContext().getFilesDir(),
                scope.namespace("session-audio"));
        this.runId = runId;
        this.startedAt = conversationStartedAtWallMs;
        this.listener = listener;
        base = config.baseUrl;
        authorization = "Bearer " + config.token;
        identity = CloudEndpointConfig.accountUserToken(
                base + "/v1/translation-media/sessions/x", authorization);
        io.execute(() -> {
            // Recording and encoding leftovers of a process that died are removed after a day.
            File[] stale = directory.listFiles(
                    (dir, name) -> name.endsWith(".pcm") || name.endsWith(".part"));
            if (stale != null) for (File file : stale) {
                if (file.lastModified() < System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1)) {
                    file.delete();
                }
            }
        });
        kick();
    }

    void startStream(String streamId, long wallClockMs) {
        run(() -> {
            finish(streams.remove(streamId));
            Stream stream = new Stream();
            streams.put(streamId, stream);
            stream.clip = begin(streamId, wallClockMs);
        });
    }

    /** Called on the audio thread; the buffer is copied because the caller reuses it. */
    void pcm(String streamId, byte[] buffer, int offset, int length) {
        if (length <= 0) return;
        byte[] copy = Arrays.copyOfRange(buffer, offset, offset + length);
        run(() -> {
            Stream stream = streams.get(streamId);
            if (stream == null) return;
            // After endClip or a full clip the stream goes on in a new clip.
            if (stream.clip == null) {
                stream.clip = begin(streamId + "-" + ++stream.part,
                        System.currentTimeMillis() - copy.length / 32L);
            }
            Clip clip = stream.clip;
            if (clip == null) return;
            try {
                clip.out.write(copy);
                clip.bytes += copy.length;
            } catch (IOException error) {
                failed(clip, "本段原声保存失败，翻译不受影响");
                stream.clip = null;
                return;
            }
            if (clip.bytes >= MAX_CLIP_BYTES) {
                stream.clip = null;
                finish(clip);
            }
        });
    }

    void stopStream(String streamId) {
        run(() -> finish(streams.remove(streamId)));
    }

    /** Saves a held-voice recording as one clip. */
    void archiveDraft(String clipId, long audioStartMs, byte[] pcm) {
        byte[] copy = pcm.clone();
        run(() -> {
            Clip clip = begin(clipId, audioStartMs);
            if (clip == null) return;
            try {
                clip.out.write(copy);
                clip.bytes = copy.length;
            } catch (IOException error) {
                failed(clip, "本段原声保存失败，翻译不受影响");
                return;
            }
            finish(clip);
        });
    }

    /** Closes the open clips, for example on pause; a stream that goes on starts a new clip. */
    void endClip() {
        run(() -> {
            for (Stream stream : streams.values()) {
                Clip clip = stream.clip;
                stream.clip = null;
                finish(clip);
            }
        });
    }

    /**
     * Reports on the main thread, after everything handed over so far is on disk, whether all of
     * it was saved since the previous report.
     */
    void whenLocallySettled(Settled settled) {
        try {
            io.execute(() -> {
                boolean saved = !failed;
                failed = false;
                main.post(() -> settled.settled(saved));
            });
        } catch (RejectedExecutionException closedAlready) {
            main.post(() -> settled.settled(false));
        }
    }

    /** Open clips are still saved; their upload waits for the next archive. */
    void close() {
        if (closed) return;
        closed = true;
        run(() -> {
            for (Stream stream : streams.values()) finish(stream.clip);
            streams.clear();
        });
        io.shutdown();
        PrivateOssUpload transfer = oss;
        if (transfer != null) transfer.cancel();
        uploads.shutdownNow();
        NetworkCleanup.close(http, call);
    }

    private void run(Runnable task) {
        try {
            io.execute(task);
        } catch (RejectedExecutionException closedAlready) {
        }
    }

    private Clip begin(String id, long capturedAt) {
        try {
            if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException();
            return new Clip(id, capturedAt, new File(directory, runId + "." + id + ".pcm"));
        } catch (IOException error) {
            failed = true;
            issue("本段原声保存失败，翻译不受影响");
            return null;
        }
    }

    private void finish(Stream stream) {
        if (stream != null) finish(stream.clip);
    }

    /**
     * Encodes the clip next to its PCM. The file name carries what the upload needs:
     * runId.clipId.capturedAt.startMs.durationMs.m4a.
     */
    private void finish(Clip clip) {
        if (clip == null) return;
        try { clip.out.close(); } catch (IOException ignored) { }
        if (clip.bytes < 32) {
            clip.file.delete();
            return;
        }
        long pending = 0;
        File[] saved = directory.listFiles((dir, name) -> name.endsWith(".m4a"));
        if (saved != null) for (File file : saved) pending += file.length();
        if (pending + clip.bytes / 8 > MAX_LOCAL_BYTES) {
            failed(clip, "原声暂存已满，本段原声未保存，翻译不受影响");
            return;
        }
        long duration = clip.bytes / 32L;
        String name = runId + "." + clip.id + "." + clip.capturedAt + "."
                + Math.max(0L, clip.capturedAt - startedAt) + "." + duration;
        File partial = new File(directory, name + ".part");
        try {
            encode(clip.file, partial);
            if (!partial.renameTo(new File(directory, name + ".m4a"))) throw new IOException();
        } catch (Exception error) {
            partial.delete();
            failed(clip, "本段原声保存失败，翻译不受影响");
            return;
        }
        clip.file.delete();
        kick();
    }

    private void failed(Clip clip, String issue) {
        try { clip.out.close(); } catch (IOException ignored) { }
        clip.file.delete();
        failed = true;
        issue(issue);
    }

    /** AAC LC in MPEG-4, the format GroupMediaAudio.crop reads back. */
    private static void encode(File pcm, File output) throws Exception {
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE, 1);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 32_000);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16 * 1024);
        MediaCodec codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        MediaMuxer muxer = null;
        boolean muxing = false;
        try (InputStream input = new FileInputStream(pcm)) {
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            byte[] chunk = new byte[4096];
            long samples = 0;
            int track = -1;
            boolean inputDone = false;
            while (true) {
                if (!inputDone) {
                    int index = codec.dequeueInputBuffer(10_000);
                    if (index >= 0) {
                        ByteBuffer buffer = codec.getInputBuffer(index);
                        int read = input.read(chunk, 0, Math.min(chunk.length, buffer.remaining()) & ~1);
                        long timeUs = samples * 1_000_000L / SAMPLE_RATE;
                        if (read <= 0) {
                            codec.queueInputBuffer(index, 0, 0, timeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            buffer.put(chunk, 0, read);
                            codec.queueInputBuffer(index, 0, read, timeUs, 0);
                            samples += read / 2;
                        }
                    }
                }
                int index = codec.dequeueOutputBuffer(info, 10_000);
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    muxer = new MediaMuxer(output.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                    track = muxer.addTrack(codec.getOutputFormat());
                    muxer.start();
                    muxing = true;
                } else if (index >= 0) {
                    ByteBuffer data = codec.getOutputBuffer(index);
                    // The codec configuration is already in the track format.
                    if (muxing && info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                        data.position(info.offset).limit(info.offset + info.size);
                        muxer.writeSampleData(track, data, info);
                    }
                    codec.releaseOutputBuffer(index, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break;
                }
            }
            if (!muxing) throw new IOException("No encoded audio");
            muxer.stop();
            muxing = false;
        } finally {
            try { codec.stop(); } catch (Exception ignored) { }
            codec.release();
            if (muxer != null) {
                if (muxing) try { muxer.stop(); } catch (Exception ignored) { }
                muxer.release();
            }
        }
    }

    /** Queues one pass over the saved clips unless one is already waiting. */
    private void kick() {
        if (closed || !flushQueued.compareAndSet(false, true)) return;
        try {
            uploads.execute(this::flush);
        } catch (RejectedExecutionException closedAlready) {
            flushQueued.set(false);
        }
    }

    private void flush() {
        flushQueued.set(false);
        File[] files = directory.listFiles((dir, name) -> name.endsWith(".m4a"));
        if (files == null) return;
        Arrays.sort(files);
        for (File file : files) {
            if (closed) return;
            String[] parts = file.getName().split("\\.");
            if (parts.length != 6) {
                file.delete();
                continue;
            }
            int status = upload(file, parts);
            if (closed) return;
            if (status / 100 == 2 || status == 409) {
                // 409: the server already holds this clip.
                file.delete();
                reported = "";
                listener.onSaved(parts[1]);
            } else if (status == 507) {
                issue("原声云端空间不足，已保存在本机");
                return;
            } else if (status == 400 || status == 413 || status == 422) {
                file.delete();
                issue("本段原声保存失败，翻译不受影响");
            } else {
                issue("原声暂未上传，网络恢复后会重试");
                try {
                    uploads.schedule(this::kick, 60, TimeUnit.SECONDS);
                } catch (RejectedExecutionException closedAlready) {
                }
                return;
            }
        }
    }

    /**
     * Stages the file through the private upload, as TranslationMediaClient does for photos, then
     * registers it as a clip of the session. Returns the HTTP status, or 0 without a reply.
     */
    private int upload(File file, String[] parts) {
        try {
            String sha = sha256(file);
            PrivateOssUpload session = PrivateMediaTransfer.session(
                    base + "/v1/oss-uploads", authorization, identity, http, () -> !closed);
            oss = session;
            RequestBody body;
            try {
                body = PrivateMediaTransfer.upload(session,
                        PrivateMediaTransfer.stableId("translation-audio\n" + parts[0] + "\n"
                                + parts[1] + "\n" + sha),
                        "translation-audio", "audio.m4a", "audio/mp4",
                        PrivateMediaTransfer.file(file), "application/json");
            } finally {
                oss = null;
            }
            Request.Builder request = new Request.Builder()
                    .url(base + "/v1/translation-media/sessions/" + parts[0] + "/audio/" + parts[1])
                    .header("Authorization", authorization)
                    .header("Accept", "application/json")
                    .header("X-Media-Sha256", sha)
                    .header("X-Media-Captured-At", parts[2])
                    .header("X-Media-Start-Ms", parts[3])
                    .header("X-Media-Duration-Ms", parts[4])
                    .post(body);
            if (identity != null) request.header("X-App-User-Token", identity);
            Call upload = http.newCall(request.build());
            call = upload;
            if (closed) upload.cancel();
            try (Response response = upload.execute()) {
                return response.code();
            }
        } catch (PrivateOssUpload.Failure failure) {
            return failure.status;
        } catch (Exception failure) {
            return 0;
        } finally {
            call = null;
        }
    }

    /** The same issue is reported once until a clip uploads again. */
    private synchronized void issue(String issue) {
        if (issue.equals(reported)) return;
        reported = issue;
        listener.onIssue(issue);
    }

    private static String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] bytes = new byte[16 * 1024];
            int read;
            while ((read = input.read(bytes)) != -1) digest.update(bytes, 0, read);
        }
        StringBuilder hex = new StringBuilder();
        for (byte value : digest.digest()) hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return hex.toString();
    }
}
