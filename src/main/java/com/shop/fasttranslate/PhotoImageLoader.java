/*
 * Turns a photo from a content or file URI, or JPEG bytes from the camera, into an upright bitmap
 * of bounded size. Each path first reads only the image bounds, then lets sample pick a
 * power-of-two downsampling that stays within 3200 pixels per side and 6 million pixels in all. It
 * then decodes, rejects results under 64 pixels on a side, and rotates or mirrors through orient.
 * Every URI stream is wrapped by bounded, which fails once more than MAX_INPUT bytes have been
 * read. Failures surface as IOException.
 */
package com.shop.fasttranslate;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

final class PhotoImageLoader {
    /**
     * A 24 MiB cap on bytes read from any URI stream or accepted as camera bytes.
     */
    private static final long MAX_INPUT = 24L * 1024 * 1024;

    private PhotoImageLoader() { }

    static Bitmap fromUri(Context context, Uri uri) throws IOException {
        if (uri == null || (!"content".equals(uri.getScheme()) && !"file".equals(uri.getScheme()))) {
            throw new IOException("Invalid photo URI");
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // The URI is opened three times, once each for bounds, orientation and pixels, because a
        // decode consumes its stream.
        try (InputStream input = bounded(context.getContentResolver().openInputStream(uri))) {
            BitmapFactory.decodeStream(input, null, bounds);
        }
        sample(bounds);
        int orientation = ExifInterface.ORIENTATION_UNDEFINED;
        // Reading EXIF from a stream needs API 24; on older versions only a file path works, so
        // content URIs there stay unrotated.
        if (Build.VERSION.SDK_INT >= 24) {
            try (InputStream exif = bounded(context.getContentResolver().openInputStream(uri))) {
                orientation = new ExifInterface(exif).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            } catch (Exception ignored) { }
        } else if ("file".equals(uri.getScheme())) {
            try {
                orientation = new ExifInterface(uri.getPath()).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            } catch (Exception ignored) { }
        }
        Bitmap raw;
        // sample cleared inJustDecodeBounds, so this same options object now decodes real pixels.
        try (InputStream input = bounded(context.getContentResolver().openInputStream(uri))) {
            raw = BitmapFactory.decodeStream(input, null, bounds);
        }
        if (raw == null) throw new IOException("Photo decode failed");
        // Rechecked after sampling: a 6400 by 64 image passes sample but is halved to 3200 by 32
        // and is rejected here.
        if (raw.getWidth() < 64 || raw.getHeight() < 64) {
            raw.recycle(); throw new IOException("Photo is too narrow");
        }
        // A fallback of 0 degrees leaves a photo with no readable orientation as decoded.
        return orient(raw, orientation, 0, false);
    }

    static Bitmap fromCameraJpeg(byte[] bytes, int rotation, boolean mirror) throws IOException {
        if (bytes == null || bytes.length == 0 || bytes.length > MAX_INPUT) {
            throw new IOException("Invalid photo bytes");
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        sample(bounds);
        Bitmap raw = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        if (raw == null) throw new IOException("Photo decode failed");
        if (raw.getWidth() < 64 || raw.getHeight() < 64) {
            raw.recycle(); throw new IOException("Photo is too narrow");
        }
        // UNDEFINED sends orient to its default case, so the caller's rotation is used instead of
        // EXIF.
        return orient(raw, ExifInterface.ORIENTATION_UNDEFINED, rotation, mirror);
    }

    private static void sample(BitmapFactory.Options bounds) throws IOException {
        // A failed bounds decode leaves the dimensions non-positive, and this check rejects those
        // too.
        if (bounds.outWidth < 64 || bounds.outHeight < 64
            || bounds.outWidth > 32768 || bounds.outHeight > 32768) {
            throw new IOException("Photo dimensions invalid");
        }
        int sample = 1;
        // Doubles the sample until the long side is at most 3200 and the area at most 6 million; a
        // 4000 by 3000 photo needs 2, giving 2000 by 1500.
        while (Math.max(bounds.outWidth, bounds.outHeight) / sample > 3200
            || (long) (bounds.outWidth / sample) * (bounds.outHeight / sample) > 6_000_000L) {
            sample *= 2;
        }
        bounds.inSampleSize = sample;
        bounds.inJustDecodeBounds = false;
        bounds.inPreferredConfig = Bitmap.Config.ARGB_8888;
    }

    private static Bitmap orient(Bitmap raw, int exif, int fallbackDegrees, boolean mirror) {
        Matrix matrix = new Matrix();
        switch (exif) {
            case ExifInterface.ORIENTATION_NORMAL: break;
            case ExifInterface.ORIENTATION_ROTATE_90: matrix.postRotate(90); break;
            case ExifInterface.ORIENTATION_ROTATE_180: matrix.postRotate(180); break;
            case ExifInterface.ORIENTATION_ROTATE_270: matrix.postRotate(270); break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: matrix.postScale(-1, 1); break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.postRotate(180); matrix.postScale(-1, 1); break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.postRotate(90); matrix.postScale(-1, 1); break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.postRotate(270); matrix.postScale(-1, 1); break;
            default:
                matrix.postRotate(fallbackDegrees); break;
        }
        // Mirroring comes after rotation, so it flips the already rotated image horizontally.
        if (mirror) matrix.postScale(-1, 1);
        Bitmap rotated = Bitmap.createBitmap(raw, 0, 0, raw.getWidth(), raw.getHeight(), matrix, true);
        // createBitmap can return the source itself for an identity matrix; only a distinct copy
        // lets the original be recycled.
        if (rotated != raw) raw.recycle();
        return rotated;
    }

    private static InputStream bounded(InputStream input) throws IOException {
        if (input == null) throw new IOException("No photo input");
        return new FilterInputStream(input) {
            long value;
            private void add(long delta) throws IOException {
                // End-of-stream results are not counted; the running total throws as soon as it
                // passes MAX_INPUT.
                if (delta > 0 && (value += delta) > MAX_INPUT) throw new IOException("Photo too large");
            }
            @Override public int read() throws IOException { int b = super.read(); if (b >= 0) add(1); return b; }
            @Override public int read(byte[] buffer, int offset, int count) throws IOException {
                // Reads through in directly and counts the bytes returned.
                int read = in.read(buffer, offset, count); add(read); return read;
            }
        };
    }
}
