/*
 * Attaches a camera photo to one translation entry. A dialog offers the camera, and the camera
 * permission is requested if needed. The camera app writes into a file exposed through
 * TranslationPhotoProvider, and the result is decoded upright on a background thread and shown for
 * a 1:1 crop before the cropped JPEG is handed to TranslationMediaClient.queuePhoto. The host
 * activity must route permission answers and activity results into permission() and result(),
 * which return false for request codes they do not own. Background tasks write no fields: they
 * work on captured locals and post results back through a main-looper Handler, while a generation
 * counter lets late results see that their flow has ended.
 */
package com.shop.fasttranslate;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Holds an executor plus any temporary files and bitmaps not yet released, so the host must call
 * close() when done; once closed, the entry points start no new capture.
 */
final class TranslationPhotoCapture implements AutoCloseable {
    /**
     * result() and permission() compare against these request codes and ignore any other code.
     */
    static final int REQUEST = 903;
    static final int PERMISSION = 904;

    private final Activity activity;
    private final TranslationMediaClient client;
    private final String session;
    private final long startedAt;
    private final boolean russian;
    /**
     * Background work posts back here so that fields and dialogs change only on the main looper.
     */
    private final android.os.Handler main = new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * A single worker runs the decode and save tasks one at a time in submission order.
     */
    private final java.util.concurrent.ExecutorService io = java.util.concurrent.Executors.newSingleThreadExecutor();

    /**
     * Dismiss listeners compare against this field to tell a user dismissal from one made by
     * dismissPanel(), which nulls it first.
     */
    private Dialog panel;
    /**
     * The camera output file while the camera activity runs; result() takes it and sets it back to
     * null.
     */
    private File pending;
    /**
     * The file being decoded on the worker, kept so clear() can delete it if the flow is abandoned
     * mid-decode.
     */
    private File staged;
    /**
     * The decoded bitmap shown in the crop dialog; it stays owned here until Save hands it to
     * saveSquare(), otherwise clear() recycles it.
     */
    private android.graphics.Bitmap preview;
    /**
     * Bumped by open() and clear(); a decode captures the value at its start and drops its result
     * if the value has changed by the time it finishes.
     */
    private long generation;
    private long capturedAt;
    private String entry = "";
    private boolean awaitingPermission;
    private boolean processing;
    private boolean closed;

    TranslationPhotoCapture(Activity activity, TranslationMediaClient client,
                            String session, long startedAt, boolean russian) {
        this.activity = activity;
        this.client = client;
        this.session = session;
        this.startedAt = startedAt;
        this.russian = russian;
    }

    private String tr(String zh, String ru) { return russian ? ru : zh; }
    private int dp(float value) { return PreviewDialogStyle.dp(activity, value); }
    /**
     * True while a dialog shows, the permission prompt or camera is out, or a photo decodes, so
     * open() refuses to start a second flow meanwhile.
     */
    boolean awaitingResult() {
        return !closed && (pending != null || awaitingPermission || processing || panel != null);
    }

    void open(String entryId) {
        if (closed || awaitingResult() || activity.isFinishing()) return;
        entry = entryId;
        generation += 1L;
        LinearLayout body = body();
        Dialog dialog = compact(body);
        panel = dialog;
        body.addView(PreviewDialogStyle.header(activity, tr("为翻译拍照", "Фото к переводу"),
                () -> dialog.dismiss()));
        body.addView(note(tr("为这段翻译拍照标记，之后可在历史记录查看",
                "Добавьте фото к этому переводу. Позже его можно посмотреть в истории.")));
        body.addView(note(tr("拍摄后可调整1:1方形构图，再确认保存。",
                "После съёмки настройте квадратный кадр 1:1 и сохраните.")));
        Button camera = action(tr("打开相机", "Открыть камеру"));
        body.addView(camera, spaced(12));
        // dismissPanel() clears panel before dismissing, so the listener below skips clear() and
        // entry survives into the camera step.
        camera.setOnClickListener(v -> {
            dismissPanel();
            requestCamera();
        });
        // Only a dismissal the user makes, such as back or the header's close, finds panel still
        // equal to this dialog and abandons the flow.
        dialog.setOnDismissListener(d -> {
            if (panel == dialog) {
                panel = null;
                clear();
            }
        });
        showCompact(dialog);
    }

    private void requestCamera() {
        if (closed) return;
        if (activity.checkSelfPermission(Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // Without the grant, the flow waits here until the host passes the answer to
            // permission().
            awaitingPermission = true;
            activity.requestPermissions(new String[]{Manifest.permission.CAMERA}, PERMISSION);
            return;
        }
        launch();
    }

    boolean permission(int requestCode, int[] results) {
        if (requestCode != PERMISSION) return false;
        // A stale answer, after the flow was closed or cleared, is consumed but starts nothing.
        if (closed || !awaitingPermission) return true;
        awaitingPermission = false;
        // An empty results array, as from an interrupted prompt, counts as a denial.
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) launch();
        else {
            clear();
            AppNotice.show(activity, tr("允许相机后即可为这句添加照片",
                    "Разрешите камеру, чтобы добавить фото к реплике"));
        }
        return true;
    }

    private void launch() {
        try {
            File directory = TranslationPhotoProvider.directory(activity);
            // A directory that cannot be created jumps to the catch, which clears the flow.
            if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException();
            // Assigned before the intent starts, so clear() in the catch can remove it if anything
            // below throws.
            pending = new File(directory, UUID.randomUUID() + ".jpg");
            Uri uri = TranslationPhotoProvider.uri(activity, pending);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, uri)
                    .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                            | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Grant flags apply to an intent's data and ClipData, not to extras, so the output URI
            // is also placed in ClipData for the camera app to be allowed to write it.
            intent.setClipData(ClipData.newRawUri("photo", uri));
            activity.startActivityForResult(intent, REQUEST);
        } catch (Exception ignored) {
            clear();
            AppNotice.show(activity, tr("暂时无法打开相机", "Не удалось открыть камеру"));
        }
    }

    boolean result(int requestCode, int result) {
        if (requestCode != REQUEST) return false;
        // pending is taken and nulled first, so a repeated or stale result finds null and is only
        // consumed.
        File image = pending;
        pending = null;
        if (image == null) return true;
        // The camera's URI grant is withdrawn as soon as it returns, whatever the outcome.
        revoke(image);
        if (result != Activity.RESULT_OK || closed) {
            image.delete();
            clear();
            return true;
        }
        // The capture time is taken when the result arrives, not when decoding ends.
        capturedAt = System.currentTimeMillis();
        staged = image;
        processing = true;
        long token = generation;
        io.execute(() -> {
            try {
                android.graphics.Bitmap bitmap = decodeUpright(image, 2048);
                main.post(() -> {
                    // staged stays set during the decode so clear() can still delete the file.
                    if (staged == image) staged = null;
                    // A flow that was closed, cleared or reopened meanwhile has a different
                    // generation or closed set, so the bitmap is freed instead of shown.
                    if (closed || token != generation || activity.isFinishing()) {
                        bitmap.recycle();
                        return;
                    }
                    processing = false;
                    preview = bitmap;
                    confirmSquare(bitmap);
                });
            } catch (Exception failed) {
                main.post(() -> {
                    // A failure caused by clear() deleting staged mid-decode arrives with an old
                    // token and is ignored.
                    if (token != generation || closed) return;
                    clear();
                    AppNotice.show(activity,
                            tr("照片暂时无法读取", "Не удалось прочитать фото"));
                });
            } finally {
                // The worker deletes the camera file once decoding ends, success or not; only the
                // bitmap is kept.
                image.delete();
            }
        });
        return true;
    }

    private void confirmSquare(android.graphics.Bitmap source) {
        LinearLayout body = body();
        Dialog dialog = compact(body);
        panel = dialog;
        body.addView(PreviewDialogStyle.header(activity,
                tr("确认方形照片", "Подтвердите квадратное фото"), () -> dialog.dismiss()));
        body.addView(note(tr("为这段翻译拍照标记，之后可在历史记录查看",
                "Добавьте фото к этому переводу. Позже его можно посмотреть в истории.")));
        SquarePhotoCropView cropView = new SquarePhotoCropView(activity, source);
        // With a display 360 wide and 640 high in dp() units, the width bound is min(384, 296) =
        // 296 and the height bound 640 - 265 = 375, so the square side is 296.
        int width = Math.max(dp(120f), Math.min(dp(384f),
                activity.getResources().getDisplayMetrics().widthPixels - dp(64f)));
        int height = Math.max(dp(120f),
                dp(activity.getResources().getConfiguration().screenHeightDp) - dp(265f));
        int square = Math.min(width, height);
        LinearLayout.LayoutParams photo = new LinearLayout.LayoutParams(square, square);
        photo.gravity = Gravity.CENTER_HORIZONTAL;
        photo.topMargin = dp(10f);
        body.addView(cropView, photo);
        body.addView(note(tr("1:1 · 拖动照片调整构图",
                "1:1 · Переместите фото, чтобы выбрать кадр")));
        Button save = action(tr("保存照片", "Сохранить фото"));
        body.addView(save, spaced(8));
        Button retake = action(tr("重新拍摄", "Переснять"));
        body.addView(retake, spaced(10));
        save.setOnClickListener(v -> {
            // preview is nulled on the first click, so a second tap, or a tap on an outdated
            // dialog, does nothing.
            if (preview != source || closed) return;
            android.graphics.Rect crop = cropView.cropRect();
            String currentEntry = entry;
            long currentCapturedAt = capturedAt;
            // Nulling preview passes ownership of source to saveSquare, so a later clear() or
            // close() cannot recycle the bitmap the worker is cropping.
            preview = null;
            entry = "";
            processing = false;
            dismissPanel();
            AppNotice.show(activity, tr("照片正在保存", "Сохраняю фото"));
            saveSquare(source, crop, currentEntry, currentCapturedAt);
        });
        // Retake keeps entry, capturedAt is replaced by the next result, and a failing launch()
        // clears the flow.
        retake.setOnClickListener(v -> {
            dismissPanel();
            if (preview != null) {
                preview.recycle();
                preview = null;
            }
            launch();
        });
        dialog.setOnDismissListener(d -> {
            if (panel == dialog) {
                panel = null;
                clear();
            }
        });
        showCompact(dialog);
    }

    private void saveSquare(android.graphics.Bitmap source, android.graphics.Rect crop,
                            String currentEntry, long currentCapturedAt) {
        io.execute(() -> {
            android.graphics.Bitmap cropped = null;
            File output = null;
            try {
                // createBitmap can return source itself when the crop covers the whole bitmap,
                // hence the identity check before recycling in finally.
                cropped = android.graphics.Bitmap.createBitmap(source, crop.left, crop.top,
                        crop.width(), crop.height());
                output = new File(TranslationPhotoProvider.directory(activity),
                        UUID.randomUUID() + ".jpg");
                try (OutputStream stream = new FileOutputStream(output)) {
                    // JPEG at quality 80; compress returning false is treated as an I/O failure.
                    if (!cropped.compress(android.graphics.Bitmap.CompressFormat.JPEG,
                            80, stream)) throw new IOException();
                }
                // The offset from session start is floored at zero: startedAt 10000 and capturedAt
                // 13500 give 3500, while a capture time before startedAt gives 0.
                client.queuePhoto(session, currentEntry, output, currentCapturedAt,
                        Math.max(0L, currentCapturedAt - startedAt),
                        new TranslationMediaClient.QueueReply() {
                            // Both callbacks skip the notice once closed, since a submitted save
                            // still runs after close(); code 413 gets the full-buffer text, any
                            // other code the storage text.
                            @Override public void queued() {
                                if (!closed) AppNotice.show(activity, tr(
                                        "照片已保存在本机，将自动同步到这句对话",
                                        "Фото сохранено на устройстве. Оно автоматически загрузится к этой реплике."));
                            }
                            @Override public void failed(int code) {
                                if (!closed) AppNotice.show(activity, code == 413
                                        ? tr("本机待同步照片已满，本次未保存；请同步后重拍",
                                        "Буфер фото заполнен. Это фото не сохранено; дождитесь синхронизации и снимите снова.")
                                        : tr("本机照片保存失败，请检查存储空间后重拍",
                                        "Не удалось сохранить фото на устройстве. Проверьте свободное место и снимите снова."));
                            }
                        });
                output.delete();
            } catch (Exception failed) {
                // Partial output is removed, and the notice reuses the read-failure text.
                if (output != null) output.delete();
                main.post(() -> {
                    if (!closed) AppNotice.show(activity,
                            tr("照片暂时无法读取", "Не удалось прочитать фото"));
                });
            } finally {
                if (cropped != null && cropped != source) cropped.recycle();
                // source is recycled here in every case, which is why the Save handler stopped
                // tracking it.
                source.recycle();
            }
        });
    }

    static android.graphics.Bitmap decodeUpright(File file, int size) throws IOException {
        android.graphics.BitmapFactory.Options bounds =
                new android.graphics.BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeFile(file.getPath(), bounds);
        // The first pass reads only dimensions; a file that is not a decodable image leaves them
        // non-positive and ends here.
        if (bounds.outWidth < 1 || bounds.outHeight < 1) throw new IOException();
        android.graphics.BitmapFactory.Options options =
                new android.graphics.BitmapFactory.Options();
        options.inSampleSize = 1;
        // inSampleSize doubles until the longer side fits: 4000x3000 with size 2048 gives 4000 >
        // 2048, then 2, and 2000 fits, so the decode is about 2000x1500.
        while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > size) {
            options.inSampleSize *= 2;
        }
        android.graphics.Bitmap bitmap =
                android.graphics.BitmapFactory.decodeFile(file.getPath(), options);
        if (bitmap == null) throw new IOException();
        try {
            int orientation = android.media.ExifInterface.ORIENTATION_NORMAL;
            try {
                orientation = new android.media.ExifInterface(file.getPath())
                        .getAttributeInt(android.media.ExifInterface.TAG_ORIENTATION,
                                android.media.ExifInterface.ORIENTATION_NORMAL);
            } catch (IOException ignored) {
                // unreadable EXIF data leaves the image as decoded
            }
            // Each EXIF orientation maps to the transform that makes the image upright; transpose
            // and transverse combine a quarter turn with a horizontal mirror, and other values
            // keep the identity.
            android.graphics.Matrix matrix = new android.graphics.Matrix();
            if (orientation == android.media.ExifInterface.ORIENTATION_FLIP_HORIZONTAL) {
                matrix.setScale(-1, 1);
            } else if (orientation == android.media.ExifInterface.ORIENTATION_ROTATE_180) {
                matrix.postRotate(180);
            } else if (orientation == android.media.ExifInterface.ORIENTATION_FLIP_VERTICAL) {
                matrix.setScale(1, -1);
            } else if (orientation == android.media.ExifInterface.ORIENTATION_TRANSPOSE) {
                matrix.postRotate(90);
                matrix.postScale(-1, 1);
            } else if (orientation == android.media.ExifInterface.ORIENTATION_ROTATE_90) {
                matrix.postRotate(90);
            } else if (orientation == android.media.ExifInterface.ORIENTATION_TRANSVERSE) {
                matrix.postRotate(270);
                matrix.postScale(-1, 1);
            } else if (orientation == android.media.ExifInterface.ORIENTATION_ROTATE_270) {
                matrix.postRotate(270);
            }
            // With an identity matrix createBitmap can return the same object, so the original is
            // recycled only when a new bitmap came back.
            android.graphics.Bitmap corrected = android.graphics.Bitmap.createBitmap(bitmap, 0, 0,
                    bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            if (corrected != bitmap) bitmap.recycle();
            return corrected;
        } catch (RuntimeException failed) {
            // A runtime failure while transforming frees the decoded bitmap before rethrowing, so
            // the caller is left holding nothing.
            bitmap.recycle();
            throw failed;
        }
    }

    private LinearLayout body() {
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(18f), dp(12f), dp(18f), dp(18f));
        body.setBackground(PreviewDialogStyle.round(activity, Color.WHITE, 22));
        return body;
    }

    private Dialog compact(LinearLayout body) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The body sits in a ScrollView so a tall layout, such as the crop dialog on a short
        // screen, scrolls inside the dialog.
        android.widget.ScrollView scroll = new android.widget.ScrollView(activity);
        scroll.setFillViewport(false);
        scroll.setBackgroundColor(Color.TRANSPARENT);
        scroll.addView(body);
        dialog.setContentView(scroll);
        return dialog;
    }

    private void showCompact(Dialog dialog) {
        dialog.show();
        // Window settings are applied after show(); without a window the defaults stay. The width
        // is the display width less dp(28f), capped at dp(420f) and floored at dp(160f).
        Window window = dialog.getWindow();
        if (window == null) return;
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setGravity(Gravity.CENTER);
        int width = Math.min(dp(420f), activity.getResources().getDisplayMetrics().widthPixels - dp(28f));
        window.setLayout(Math.max(dp(160f), width), ViewGroup.LayoutParams.WRAP_CONTENT);
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setDimAmount(0.28f);
    }

    private TextView note(String value) {
        TextView text = new TextView(activity);
        text.setText(value);
        text.setTextSize(13f);
        text.setTextColor(0xFF626262);
        text.setTypeface(PreviewDialogStyle.regular());
        text.setPadding(0, dp(8f), 0, dp(4f));
        return text;
    }

    private Button action(String value) {
        Button button = PreviewDialogStyle.action(activity, value, false);
        // No elevation and no state list animator, so the button casts no shadow and does not rise
        // when pressed.
        button.setElevation(0f);
        button.setStateListAnimator(null);
        return button;
    }

    private LinearLayout.LayoutParams spaced(int top) {
        // Full-width button row of fixed height, with top as the gap above it.
        LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(46f));
        parameters.topMargin = dp(top);
        return parameters;
    }

    private void dismissPanel() {
        Dialog current = panel;
        // Nulling panel before dismiss() makes the dismiss listeners see a mismatch and skip
        // clear(), which is how the flow moves between dialogs without losing its state.
        panel = null;
        if (current != null) current.dismiss();
    }

    private void revoke(File image) {
        try {
            // Withdraws the read and write grant given to the camera app for this file's URI.
            activity.revokeUriPermission(TranslationPhotoProvider.uri(activity, image),
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (Exception ignored) {
            // a failed revocation does not stop the local cleanup
        }
    }

    private void clear() {
        // Bumping generation first makes any decode still in flight discard its result; the
        // dialog, camera file, staged file and preview are then released, and a repeat call with
        // nothing pending only resets flags.
        generation += 1L;
        awaitingPermission = false;
        processing = false;
        entry = "";
        dismissPanel();
        if (pending != null) { revoke(pending); pending.delete(); pending = null; }
        if (staged != null) { staged.delete(); staged = null; }
        if (preview != null) { preview.recycle(); preview = null; }
    }

    @Override
    public void close() {
        // closed is set first so callbacks and posted tasks that run later see it; shutdown()
        // refuses new tasks but lets submitted ones finish.
        closed = true;
        clear();
        io.shutdown();
    }
}
