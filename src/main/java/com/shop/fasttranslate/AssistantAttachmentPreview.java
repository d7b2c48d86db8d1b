package com.shop.fasttranslate;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Thumbnails for image attachments, built off the main thread and cached as JPEG in an
 * AssistantThumbnailStore keyed by message id. Saved messages (no source) are served from the
 * cache only; anything else reports a null thumbnail so the card shows its badge.
 */
final class AssistantAttachmentPreview implements AutoCloseable {
    interface Handle { void cancel(); }

    interface Callback { void done(Result result); }

    static final class Result {
        @Nullable final Bitmap thumbnail;

        Result(@Nullable Bitmap thumbnail) { this.thumbnail = thumbnail; }
    }

    private final Context context;
    private final AssistantThumbnailStore store;
    private final AtomicBoolean closed = new AtomicBoolean();
    private final ExecutorService worker = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "assistant-thumbnails");
        thread.setDaemon(true);
        return thread;
    });

    AssistantAttachmentPreview(Context context, String dirName) {
        this.context = context.getApplicationContext();
        store = new AssistantThumbnailStore(new File(this.context.getFilesDir(), dirName));
    }

    /** The callback may run on any thread and is skipped once cancelled or closed. */
    Handle load(String messageId, @Nullable Uri source, String name, String mime, int sizePx,
                Callback callback) {
        AtomicBoolean cancelled = new AtomicBoolean();
        Handle handle = () -> cancelled.set(true);
        if (closed.get()) return handle;
        try {
            worker.execute(() -> {
                if (cancelled.get() || closed.get()) return;
                Bitmap thumbnail = cached(messageId);
                if (thumbnail == null && source != null && mime != null
                        && mime.startsWith("image/")) {
                    thumbnail = build(messageId, source, Math.max(1, sizePx));
                }
                if (cancelled.get() || closed.get()) {
                    if (thumbnail != null) thumbnail.recycle();
                    return;
                }
                callback.done(new Result(thumbnail));
            });
        } catch (RuntimeException ignored) {
            // Rejected after close: nothing is reported.
        }
        return handle;
    }

    @Nullable
    private Bitmap cached(String messageId) {
        byte[] bytes = store.load(messageId);
        return bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /** Decodes the image upright, scales its short side to size and stores a JPEG copy. */
    @Nullable
    private Bitmap build(String messageId, Uri source, int size) {
        try {
            Bitmap full = PhotoImageLoader.fromUri(context, source);
            float scale = Math.min(1f, (float) size / Math.min(full.getWidth(), full.getHeight()));
            Bitmap thumbnail = Bitmap.createScaledBitmap(full,
                    Math.max(1, Math.round(full.getWidth() * scale)),
                    Math.max(1, Math.round(full.getHeight() * scale)), true);
            if (thumbnail != full) full.recycle();
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            if (thumbnail.compress(Bitmap.CompressFormat.JPEG, 85, jpeg)) {
                store.save(messageId, jpeg.toByteArray());
            }
            return thumbnail;
        } catch (Exception | OutOfMemoryError e) {
            return null;
        }
    }

    @Override public void close() {
        if (closed.compareAndSet(false, true)) worker.shutdownNow();
    }
}
