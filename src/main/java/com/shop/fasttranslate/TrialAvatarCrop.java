/*
 * Runs an avatar crop as a chain of steps: pick() opens the system document picker, the caller
 * passes the chosen URI to open(), which decodes on a worker thread, show() then presents the crop
 * dialog on the main thread, and encode() builds the JPEG on another worker. Each return to the
 * main thread checks the finished flag and alive(), so a close() or a dead owner met at any step
 * ends the flow. finish() is the only route to result.done, and it guards itself with that same
 * flag.
 */
package com.shop.fasttranslate;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;

import java.io.ByteArrayOutputStream;

/**
 * Picks a photo and crops a square avatar with PhotoCropDialog's avatar mode. done is called
 * exactly once on the main thread: JPEG bytes, an error message, or (null, null) when cancelled or
 * when the owner is no longer alive. Nothing is reported after close().
 */
final class TrialAvatarCrop {
    interface Alive { boolean alive(); }
    interface Result { void done(byte[] jpeg, String error); }

    /**
     * Upper bound on the output edge; a selected square smaller than this keeps its own size, so
     * the avatar is never upscaled.
     */
    private static final int SIDE = 512;

    private final Activity activity;
    private final boolean russian;
    private final Alive alive;
    private final Result result;
    /**
     * The crop dialog while it is on screen; cleared on confirm and on finish, so close() only
     * dismisses a dialog that is still showing.
     */
    private PhotoCropDialog dialog;
    /**
     * Set by finish() or close(); every later main-thread step returns early once it is true.
     */
    private boolean finished;

    TrialAvatarCrop(Activity activity, boolean russian, Alive alive, Result result) {
        this.activity = activity;
        this.russian = russian;
        this.alive = alive;
        this.result = result;
    }

    /**
     * Returns false when no picker can be opened.
     */
    static boolean pick(Activity activity, int requestCode) {
        try {
            // The chosen image comes back through the activity's result callback under
            // requestCode.
            activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType("image/*"), requestCode);
            return true;
        } catch (ActivityNotFoundException | SecurityException unavailable) {
            return false;
        }
    }

    void open(Uri uri) {
        // Any exception or OutOfMemoryError while decoding leaves bitmap null, which show()
        // reports as the "cannot open" error.
        new Thread(() -> {
            Bitmap bitmap = null;
            try {
                // Applies EXIF orientation and the loader's size limits.
                bitmap = PhotoImageLoader.fromUri(activity.getApplicationContext(), uri);
            } catch (Exception | OutOfMemoryError unreadable) {
            }
            Bitmap decoded = bitmap;
            activity.runOnUiThread(() -> show(decoded));
        }, "wane-avatar-crop").start();
    }

    void close() {
        finished = true;
        if (dialog != null) dialog.dismiss();
        dialog = null;
    }

    private void show(Bitmap bitmap) {
        // close() may have run while the photo was decoding; nothing is reported then.
        if (finished) return;
        if (!alive.alive()) { finish(null, null); return; }
        if (bitmap == null) {
            finish(null, russian ? "Не удалось открыть фото. Выберите другое."
                    : "无法读取这张照片，请换一张。");
            return;
        }
        dialog = PhotoCropDialog.forAvatar(activity, bitmap, russian,
                new PhotoCropDialog.Listener() {
                    @Override public void onConfirm(int rotation, RectF selection) {
                        // Cleared before encoding because the dialog closes itself on confirm;
                        // finished stays false, so a close() during encoding still suppresses the
                        // result.
                        dialog = null;
                        encode(bitmap, selection);
                    }

                    @Override public void onCancel() {
                        finish(null, null);
                    }
                });
        try {
            dialog.show();
        } catch (RuntimeException closing) {
            finish(null, null);
        }
    }

    /**
     * Avatar mode never rotates, so only the selection is used. The square is scaled down to at
     * most SIDE pixels.
     */
    private void encode(Bitmap bitmap, RectF selection) {
        new Thread(() -> {
            byte[] jpeg = null;
            try {
                int[] square = AvatarCropGeometry.pixels(new float[]{selection.left,
                        selection.top, selection.right, selection.bottom},
                        bitmap.getWidth(), bitmap.getHeight());
                // Example: a 1200 px selected square gives side 512 and is scaled down; a 300 px
                // square gives side 300 and is copied 1:1.
                int side = Math.min(SIDE, square[2]);
                Bitmap avatar = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(avatar);
                // JPEG has no alpha, so transparent source pixels are flattened onto white here.
                canvas.drawColor(Color.WHITE);
                canvas.drawBitmap(bitmap, new Rect(square[0], square[1], square[0] + square[2],
                        square[1] + square[2]), new Rect(0, 0, side, side),
                        new Paint(Paint.FILTER_BITMAP_FLAG));
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // Quality 88; a failed compress leaves jpeg null, which becomes the "cannot
                // process" error.
                if (avatar.compress(Bitmap.CompressFormat.JPEG, 88, out)) jpeg = out.toByteArray();
                avatar.recycle();
            } catch (RuntimeException | OutOfMemoryError failed) {
            }
            byte[] encoded = jpeg;
            activity.runOnUiThread(() -> {
                if (finished) return;
                if (!alive.alive()) finish(null, null);
                else if (encoded == null) finish(null, russian
                        ? "Не удалось обработать фото. Повторите." : "头像处理失败，请重试");
                else finish(encoded, null);
            });
        }, "wane-avatar-crop").start();
    }

    /**
     * finished is set before done runs, so a close() called from inside done does nothing more
     * than dismiss a dialog.
     */
    private void finish(byte[] jpeg, String error) {
        if (finished) return;
        finished = true;
        dialog = null;
        result.done(jpeg, error);
    }
}
