/*
 * Checks base64 input is a real JPEG, inserts a MediaStore image row, streams the bytes into it
 * and, on API 29 and later, publishes the row by clearing IS_PENDING. The Cancelled callback is
 * polled between steps. Once the row exists, any IOException or RuntimeException, cancellation
 * included, deletes it before the error goes back to the caller.
 */
package com.shop.fasttranslate;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Saves a card JPEG to the gallery. Below API 29 the caller holds WRITE_EXTERNAL_STORAGE.
 */
final class TrialCardGallery {
    interface Cancelled { boolean cancelled(); }

    private TrialCardGallery() {}

    static void write(ContentResolver resolver, String jpegBase64, Cancelled cancelled)
            throws Exception {
        if (cancelled.cancelled()) throw new IOException("Cancelled");
        // Malformed base64 throws IllegalArgumentException here, before any row is created.
        byte[] jpeg = Base64.decode(jpegBase64, Base64.DEFAULT);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // A bounds-only decode reads the header without allocating pixels; its size and MIME type
        // feed the check below.
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, bounds);
        // Only bytes that start like a JPEG and decode as one are written.
        if (jpeg.length < 3 || (jpeg[0] & 0xff) != 0xff || (jpeg[1] & 0xff) != 0xd8
                || (jpeg[2] & 0xff) != 0xff || bounds.outWidth <= 0 || bounds.outHeight <= 0
                || !"image/jpeg".equals(bounds.outMimeType)) throw new IOException("Not a JPEG");
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME,
                "wane-card-" + System.currentTimeMillis() + ".jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        if (Build.VERSION.SDK_INT >= 29) {
            values.put(MediaStore.Images.Media.RELATIVE_PATH,
                    Environment.DIRECTORY_PICTURES + "/WanTranslate");
            // Keeps the item hidden from other apps until the final update sets it to 0.
            values.put(MediaStore.Images.Media.IS_PENDING, 1);
        }
        Uri target = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (target == null) throw new IOException("Gallery unavailable");
        try {
            // Cancellation is checked before, during and after the copy. Any failure, including a
            // cancellation, deletes the row and then rethrows.
            try (OutputStream output = resolver.openOutputStream(target, "w")) {
                if (output == null) throw new IOException("Destination unavailable");
                // Example: 70 KiB is written as 32, 32 and 6 KiB chunks, with a cancellation check
                // before each.
                for (int offset = 0; offset < jpeg.length; offset += 32 * 1024) {
                    if (cancelled.cancelled()) throw new IOException("Cancelled");
                    output.write(jpeg, offset, Math.min(32 * 1024, jpeg.length - offset));
                }
                output.flush();
            }
            if (cancelled.cancelled()) throw new IOException("Cancelled");
            if (Build.VERSION.SDK_INT >= 29) {
                ContentValues publish = new ContentValues();
                publish.put(MediaStore.Images.Media.IS_PENDING, 0);
                // Exactly one row must change; any other count counts as failure and triggers the
                // delete below.
                if (resolver.update(target, publish, null, null) != 1) {
                    throw new IOException("Publish failed");
                }
            }
        } catch (IOException | RuntimeException error) {
            try {
                // A failing delete is swallowed so the original error is the one rethrown.
                resolver.delete(target, null, null);
            } catch (RuntimeException ignored) {
            }
            throw error;
        }
    }
}
