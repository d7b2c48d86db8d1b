/*
 * Stages a picked attachment for upload. openUpload checks the format's size limit, then copies
 * the content-resolver stream into a temp file in the cache's assistant-upload folder, counting
 * bytes as it goes, and wraps the copy in an Upload that serves reads from it. Failures surface as
 * AttachmentException codes, which message maps to Russian or Chinese text. A Cancellation flag,
 * checked between chunks, lets another thread stop the copy. The caller owns the returned Upload
 * and must close it to delete the staged file.
 */
package com.shop.fasttranslate;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads a picked document or image for upload. The source is copied into a private cache file
 * while counting bytes, so PrivateOssUpload can reopen it at any part offset and retry.
 */
final class AssistantAttachmentReader {
    private AssistantAttachmentReader() {}

    /**
     * These are binary megabytes: 20 × 1024 × 1024 = 20,971,520 bytes for images and 52,428,800
     * for documents, which the user-facing texts round to 20 MB and 50 MB.
     */
    private static final long IMAGE_LIMIT = 20L * 1024L * 1024L;
    private static final long DOCUMENT_LIMIT = 50L * 1024L * 1024L;

    static final class Cancellation {
        /**
         * The field is volatile, so a cancel() from another thread is seen by the copy loop
         * without locking.
         */
        private volatile boolean cancelled;

        void cancel() { cancelled = true; }

        boolean isCancelled() { return cancelled; }
    }

    /**
     * code is "access" (source cannot be opened), "stream_size" (too large, or not the size the
     * metadata announced), "read" (copy failed) or "cancelled".
     */
    static final class AttachmentException extends Exception {
        final String code;

        AttachmentException(String code) {
            super(code);
            this.code = code;
        }

        boolean isCancelled() { return "cancelled".equals(code); }

        String message(String language) {
            boolean ru = "ru".equals(language);
            // Any code other than access and stream_size, cancelled included, falls through to the
            // generic read-failure text.
            switch (code) {
                case "access": return ru
                        ? "Файл не удалось открыть. Выберите его снова."
                        : "无法打开文件，请重新选择。";
                case "stream_size": return ru
                        ? "Файл слишком большой или изменился. Выберите его снова."
                        : "文件过大或已变化，请重新选择。";
                default: return ru
                        ? "Не удалось прочитать файл. Повторите."
                        : "文件读取失败，请重试。";
            }
        }
    }

    /** A staged private copy; close() deletes it. */
    static final class Upload implements PrivateOssUpload.Source {
        final long bytes;
        private final File file;
        private final PrivateOssUpload.Source source;

        private Upload(File file) {
            this.file = file;
            // Reads are delegated to a file source over the staged copy, and its length is
            // captured once here.
            source = PrivateMediaTransfer.file(file);
            bytes = source.length();
        }

        @Override public long length() { return bytes; }

        @Override public InputStream open(long offset) throws IOException {
            return source.open(offset);
        }

        void close() {
            file.delete();
        }
    }

    /** Upload limit in bytes; 0 for formats the assistant does not accept. */
    static long uploadLimit(String format) {
        // Unknown keys, including "", get 0, so openUpload rejects any non-empty content for them
        // with stream_size.
        if ("image".equals(format)) return IMAGE_LIMIT;
        return "pdf".equals(format) || "doc".equals(format) || "docx".equals(format)
                || "ppt".equals(format) || "pptx".equals(format) ? DOCUMENT_LIMIT : 0L;
    }

    static String uploadTooLarge(String format, String language) {
        boolean ru = "ru".equals(language);
        if ("image".equals(format)) {
            return ru ? "Изображение больше 20 МБ. Сожмите его и выберите снова."
                    : "图片超过 20 MB，请压缩后重新选择。";
        }
        return ru ? "Файл больше 50 МБ. Сожмите или разделите его и выберите снова."
                : "文件超过 50 MB，请压缩或拆分后重新选择。";
    }

    /**
     * Copies the content into the cache. expectedBytes of -1 means unknown; otherwise the copy
     * must have exactly that many bytes.
     */
    static Upload openUpload(Context context, Uri uri, String format, long expectedBytes,
                             Cancellation cancellation) throws AttachmentException {
        long limit = uploadLimit(format);
        if (cancellation.isCancelled()) throw new AttachmentException("cancelled");
        // A declared size over the limit fails before the source is opened; -1 (unknown) never
        // fails here.
        if (expectedBytes > limit) throw new AttachmentException("stream_size");
        InputStream input;
        try {
            // openInputStream may return null or throw, and both outcomes become the access code.
            input = context.getContentResolver().openInputStream(uri);
        } catch (IOException | RuntimeException e) {
            input = null;
        }
        if (input == null) throw new AttachmentException("access");
        File staged = null;
        boolean done = false;
        // The try-with-resources closes the source on every exit, including the
        // AttachmentException throws below.
        try (InputStream source = input) {
            File directory = new File(context.getCacheDir(), "assistant-upload");
            if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("No cache");
            staged = File.createTempFile("upload-", ".bin", directory);
            long total = 0;
            try (OutputStream output = new FileOutputStream(staged)) {
                byte[] buffer = new byte[64 * 1024];
                for (int read; (read = source.read(buffer)) != -1; ) {
                    if (cancellation.isCancelled()) throw new AttachmentException("cancelled");
                    total += read;
                    // Counting during the read enforces the limit even when no size was announced;
                    // for example, a 21 MB image aborts on the chunk that crosses 20,971,520
                    // bytes, and that chunk is never written.
                    if (total > limit) throw new AttachmentException("stream_size");
                    output.write(buffer, 0, read);
                }
            }
            if (cancellation.isCancelled()) throw new AttachmentException("cancelled");
            // Content whose length differs from the announced metadata size is rejected as well.
            if (expectedBytes >= 0 && total != expectedBytes) {
                throw new AttachmentException("stream_size");
            }
            Upload upload = new Upload(staged);
            // done is set only once the Upload exists, so the finally block keeps the staged file
            // only on success.
            done = true;
            return upload;
        } catch (IOException | RuntimeException e) {
            // AttachmentException is a checked Exception, neither an IOException nor a
            // RuntimeException, so the codes thrown above pass this catch unchanged. Only I/O and
            // runtime failures are remapped here, to cancelled when a cancel was requested
            // meanwhile.
            throw new AttachmentException(cancellation.isCancelled() ? "cancelled" : "read");
        } finally {
            if (!done && staged != null) staged.delete();
        }
    }
}
