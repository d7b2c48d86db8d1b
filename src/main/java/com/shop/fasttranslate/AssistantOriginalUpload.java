package com.shop.fasttranslate;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URLEncoder;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;
import okio.BufferedSource;

import org.json.JSONObject;

final class AssistantOriginalUpload implements AutoCloseable {
    enum Status { PENDING, SAVED, TOO_LARGE, UNSUPPORTED, FAILED }

    interface Listener {
        void onMetadata(String name);

        void onResult(Status status);
    }

    /**
     * 10 MiB; enforced both from the descriptor's declared length and while counting copied bytes.
     */
    static final long MAX_BYTES = 10485760L;

    private final Context context;
    private final HttpUrl endpoint;
    private final String authorization;
    private final String deviceToken;
    private final String conversationId;
    /**
     * Holds every upload until `setReady`; `close` also counts it down, so a waiting worker wakes
     * and then sees `closed`.
     */
    private final CountDownLatch ready = new CountDownLatch(1);
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One thread plus a queue of three means at most one running and three waiting jobs; a fifth
     * concurrent submit is rejected and `submit` returns false.
     */
    private final ThreadPoolExecutor worker = new ThreadPoolExecutor(
            1, 1, 0L, TimeUnit.SECONDS, new ArrayBlockingQueue<>(3), runnable -> {
                Thread thread = new Thread(runnable, "assistant-original-upload");
                thread.setDaemon(true);
                return thread;
            });
    private final OkHttpClient http = new OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .writeTimeout(45, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .callTimeout(80, TimeUnit.SECONDS)
            .followRedirects(false)
            .followSslRedirects(false)
            .retryOnConnectionFailure(false)
            .build();
    /**
     * Guarded by `this`, together with the `closed` check, so either `transfer` sees `closed` or
     * `close` sees the call and cancels it.
     */
    private Call activeCall;
    private volatile boolean closed;
    /**
     * Published for `close`, which runs on another thread, so a blocking provider query or read
     * can be cancelled.
     */
    private volatile CancellationSignal activeRead;
    private volatile InputStream activeInput;

    AssistantOriginalUpload(Context context, CloudEndpointConfig cloud, String appUserToken, String conversationId) {
        this(context, cloud, appUserToken, null, conversationId);
    }

    AssistantOriginalUpload(Context context, CloudEndpointConfig cloud, String appUserToken,
                            String socialAccessToken, String conversationId) {
        this.context = context.getApplicationContext();
        // `HttpUrl.get` throws on a base URL that does not parse, so construction fails early.
        endpoint = HttpUrl.get(cloud.baseUrl + "/v1/account/attachments");
        // A social access token replaces the service bearer and drops the device identity.
        authorization = "Bearer "
                + (socialAccessToken != null ? socialAccessToken : cloud.token);
        deviceToken = socialAccessToken != null ? null : appUserToken;
        this.conversationId = conversationId;
    }

    void setReady() {
        ready.countDown();
    }

    boolean submit(String eventId, String initialName, Uri uri, Listener listener) {
        // Only `content` URIs are accepted; a false return means nothing was queued and the
        // listener will not be called.
        if (closed || uri == null || !"content".equals(uri.getScheme())) {
            return false;
        }
        try {
            worker.execute(() -> {
                Status status = upload(eventId, initialName, uri, listener);
                // The listener is skipped when closed, both before posting and again on the main
                // thread, because `close` can land in between.
                if (!closed) {
                    main.post(() -> {
                        if (!closed) {
                            listener.onResult(status);
                        }
                    });
                }
            });
            return true;
        } catch (RejectedExecutionException rejected) {
            return false;
        }
    }

    /**
     * Any failure maps to a `Status` rather than an exception; `TooLarge` must be caught before
     * the generic handler, since it is an `IOException`.
     */
    private Status upload(String eventId, String initialName, Uri uri, Listener listener) {
        CancellationSignal signal = new CancellationSignal();
        activeRead = signal;
        try {
            if (closed) return Status.FAILED;
            String name = attachmentName(uri, initialName, signal);
            // The name is reported before the copy, so the listener can show it while bytes are
            // still being read.
            main.post(() -> {
                if (!closed) listener.onMetadata(name);
            });
            // The spool stays open through `transfer`, because every retry re-reads it;
            // try-with-resources closes it afterwards.
            try (RandomAccessFile original = openPrivateSpool(context.getCacheDir())) {
                long bytes = readOriginal(uri, original, signal);
                activeRead = null;
                // An empty document counts as a failure, as does waiting more than 45 s for
                // `setReady`.
                if (bytes == 0L || !ready.await(45, TimeUnit.SECONDS) || closed) {
                    return Status.FAILED;
                }
                return transfer(eventId, name, original, bytes);
            }
        } catch (TooLarge tooLarge) {
            return Status.TOO_LARGE;
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            return Status.FAILED;
        } catch (Exception failure) {
            return Status.FAILED;
        } finally {
            activeRead = null;
        }
    }

    private static final class TooLarge extends IOException {
    }

    /**
     * Cancelling `signal` makes the query throw a `RuntimeException`, which is caught here, so a
     * cancelled lookup also falls back to `initialName`.
     */
    private String attachmentName(Uri uri, String initialName, CancellationSignal signal) {
        try (Cursor cursor = context.getContentResolver().query(
                uri, new String[] {OpenableColumns.DISPLAY_NAME},
                null, null, null, signal)) {
            if (cursor != null && cursor.moveToFirst()) {
                String name = cursor.getString(0);
                if (name != null && !name.trim().isEmpty()) {
                    // Provider names pass through `safeName`; `initialName` is returned as given.
                    return AppAssistant.AttachmentRecordPolicy.safeName(name);
                }
            }
        } catch (RuntimeException ignored) {
            // Metadata is optional; fall back to the initial name.
        }
        return initialName;
    }

    private long readOriginal(Uri uri, RandomAccessFile original, CancellationSignal signal) throws IOException {
        if (closed) throw new IOException("Closed");
        try (AssetFileDescriptor descriptor = context.getContentResolver()
                .openAssetFileDescriptor(uri, "r", signal)) {
            if (descriptor == null) {
                throw new IOException("Unavailable");
            }
            // A provider can legitimately report AssetFileDescriptor.UNKNOWN_LENGTH.
            // The streaming copy below still owns the hard limit for that case.
            if (descriptor.getLength() > MAX_BYTES) throw new TooLarge();
            try (InputStream input = descriptor.createInputStream()) {
                // Exposed so that `close` can close the stream and break a blocked `read`.
                activeInput = input;
                try {
                    return copyOriginal(input, original, signal);
                } finally {
                    activeInput = null;
                }
            }
        }
    }

    private static RandomAccessFile openPrivateSpool(File privateCache) throws IOException {
        if (privateCache == null) {
            throw new IOException("Private cache unavailable");
        }
        // Created inside the app's cache directory, so no other app can reach the path during the
        // short time before it is unlinked.
        File file = File.createTempFile("assistant-original-", ".tmp", privateCache);
        RandomAccessFile handle = null;
        try {
            handle = new RandomAccessFile(file, "rw");
            // Once open, the descriptor is the only path to these bytes.
            if (!file.delete()) throw new IOException("Could not unlink temporary file");
            return handle;
        } catch (IOException failure) {
            // Closes the handle and removes the file if opening or unlinking failed, so nothing is
            // left behind.
            if (handle != null) handle.close();
            file.delete();
            throw failure;
        }
    }

    private long copyOriginal(InputStream input, RandomAccessFile output, CancellationSignal signal)
            throws IOException {
        byte[] buffer = new byte[65536];
        long copied = 0L;
        // Checks `closed` and the signal between 64 KiB reads; a close during a blocked read is
        // handled by closing `activeInput`.
        while (!closed && !signal.isCanceled()) {
            int read = input.read(buffer);
            if (read == -1) return copied;
            copied += read;
            // Counted before writing, so exactly 10485760 bytes passes, while one byte more throws
            // without writing the chunk that crosses the limit.
            if (copied > MAX_BYTES) throw new TooLarge();
            output.write(buffer, 0, read);
        }
        throw new IOException("Cancelled");
    }

    private Status transfer(String eventId, String name, RandomAccessFile original, long bytes) throws Exception {
        HttpUrl url = endpoint.newBuilder()
                .addQueryParameter("conversationId", conversationId)
                .addQueryParameter("eventId", eventId)
                .build();
        Request.Builder builder = new Request.Builder()
                .url(url)
                .header("Authorization", authorization)
                .header("X-Attachment-Name", URLEncoder.encode(name, "UTF-8").replace("+", "%20"))
                .put(originalBody(original, bytes));
        if (deviceToken != null) {
            builder.header("X-App-User-Token", deviceToken);
        }
        Request request = builder.build();

        for (int attempt = 0; attempt < 4; attempt++) {
            Call call;
            // New calls are created under the lock and only while open, so a call started after
            // `close` never escapes cancellation.
            synchronized (this) {
                if (closed) return Status.FAILED;
                activeCall = call = http.newCall(request);
            }
            try (Response response = call.execute()) {
                int code = response.code();
                if (code == 413) return Status.TOO_LARGE;
                if (code == 415) return Status.UNSUPPORTED;
                if (code == 200 && response.body() != null) {
                    BufferedSource source = response.body().source();
                    // Saved only for a 200 whose body is at most 8192 bytes and whose JSON has
                    // `ok` true; a larger body, or `ok` false, falls through to the failure check.
                    if (!source.request(8193) && new JSONObject(source.readUtf8()).optBoolean("ok")) {
                        return Status.SAVED;
                    }
                }
                // Only 408, 425, 429 and 5xx are retried; any other code, including a 200 that was
                // not accepted, fails at once. A malformed JSON body throws out of the loop and
                // also ends as `FAILED`.
                if (code != 408 && code != 425 && code != 429 && code < 500) {
                    return Status.FAILED;
                }
            } catch (IOException network) {
                // Network errors are retried unless the failure came from `close` cancelling the
                // call.
                if (closed) return Status.FAILED;
            } finally {
                synchronized (this) {
                    activeCall = null;
                }
            }
            if (attempt < 3 && !closed) {
                // Backoff waits 1 s, 2 s and 4 s after the first three attempts, with no wait
                // after the fourth; `shutdownNow` interrupts the sleep, which ends as `FAILED`.
                Thread.sleep(1000L << attempt);
            }
        }
        return Status.FAILED;
    }

    /**
     * The body length is fixed to the spooled byte count; each `writeTo` streams exactly that many
     * bytes from the start of the file.
     */
    private static RequestBody originalBody(RandomAccessFile original, long bytes) {
        return new RequestBody() {
            @Override public MediaType contentType() {
                return MediaType.get("application/octet-stream");
            }

            @Override public long contentLength() {
                return bytes;
            }

            @Override public void writeTo(BufferedSink sink) throws IOException {
                // Multiple attempts can replay the immutable prepared body.
                original.seek(0L);
                byte[] buffer = new byte[65536];
                long remaining = bytes;
                while (remaining > 0L) {
                    int read = original.read(buffer, 0,
                            (int) Math.min(remaining, buffer.length));
                    if (read < 0) {
                        // A short read means the spool holds fewer bytes than were counted during
                        // the copy.
                        throw new IOException("Original file incomplete");
                    }
                    sink.write(buffer, 0, read);
                    remaining -= read;
                }
            }
        };
    }

    @Override public void close() {
        Call current;
        synchronized (this) {
            // Only the first call does any work; later calls return at once.
            if (closed) return;
            closed = true;
            current = activeCall;
        }
        ready.countDown();
        // Interrupts the running worker and discards queued jobs, whose listeners then never
        // receive a result.
        worker.shutdownNow();
        CancellationSignal readSignal = activeRead;
        InputStream input = activeInput;
        if (readSignal != null || input != null) {
            // Move the potentially blocking provider unblocking off the calling thread.
            Thread cancel = new Thread(() -> {
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException ignored) {
                    }
                }
                if (readSignal != null) {
                    readSignal.cancel();
                }
            }, "assistant-original-read-cancel");
            cancel.setDaemon(true);
            cancel.start();
        }
        // Receives the call captured under the lock, so an upload in flight at close time is
        // handled together with the client.
        NetworkCleanup.close(http, current);
    }
}
