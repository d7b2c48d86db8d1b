/*
 * Shows a saved photo with its translated text blocks in a tall dialog, and loads smaller copies
 * of the same file for thumbnails. Every decode runs on one shared background thread, and its
 * result is posted back to the main thread. A check there decides whether the bitmap is still
 * wanted or gets recycled. The dialog's Picture view fits the bitmap to itself and applies pinch
 * zoom and panning. It maps each block's bbox onto the drawn image to outline it, label it with
 * its translation and open a details dialog on tap. Dismissing the dialog closes the view, so a
 * decode that finishes late is discarded.
 */
package com.shop.fasttranslate;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class PhotoHistoryViewer {
    /**
     * A single daemon thread runs decodes one at a time in submission order and does not keep the
     * JVM from exiting.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "photo-history-reading");
        t.setDaemon(true);
        return t;
    });
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    interface Current { boolean value(); }
    interface Thumbnail { void ready(Bitmap bitmap); }
    private PhotoHistoryViewer() { }
    static void thumbnail(ImageView view, File file, Current current) {
        // The current check runs on the main thread after decoding, so a view that was meanwhile
        // reused for another file is not overwritten, and the unwanted bitmap is recycled instead.
        IO.execute(() -> { Bitmap b = decode(file, 440); MAIN.post(() -> { if (current.value()) view.setImageBitmap(b); else if (b != null) b.recycle(); }); });
    }
    static void listThumbnail(File file, Thumbnail callback) {
        // Unlike thumbnail, the bitmap, or null on failure, is always handed to the callback,
        // which then owns it.
        IO.execute(() -> { Bitmap b = decode(file, 96); MAIN.post(() -> callback.ready(b)); });
    }
    static Dialog open(Activity activity, File file, JSONArray blocks, boolean russian) {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        int padding = PreviewDialogStyle.dp(activity, 14f);
        root.setPadding(padding, padding, padding, padding);
        Dialog dialog = PreviewDialogStyle.createTall(activity, root);
        root.addView(PreviewDialogStyle.header(activity, russian ? "Фото и перевод" : "照片与译文", dialog::dismiss));
        TextView help = new TextView(activity);
        help.setText(russian ? "Увеличьте двумя пальцами. Нажмите на рамку, чтобы прочитать текст." :
            "双指放大，点击文字框查看完整原文和译文");
        help.setTextSize(13); help.setTextColor(0xFF777777); help.setPadding(0, padding / 2, 0, padding / 2);
        root.addView(help);
        Picture picture = new Picture(activity, blocks, russian);
        // Height 0 with weight 1 lets the picture take all vertical space left between the help
        // text and the toggle button.
        root.addView(picture, new LinearLayout.LayoutParams(-1, 0, 1));
        Button toggle = PreviewDialogStyle.action(activity, russian ? "Показать оригинал" : "查看原图",
            false);
        root.addView(toggle, new LinearLayout.LayoutParams(-1, PreviewDialogStyle.dp(activity, 44f)));
        toggle.setOnClickListener(v -> {
            // Toggling only hides or shows the boxes and labels; onDraw still draws the bitmap,
            // and single taps are ignored while the original is shown.
            picture.showTranslation = !picture.showTranslation;
            picture.invalidate(); toggle.setText(picture.showTranslation ? (russian ? "Показать оригинал" : "查看原图") : (russian ? "Показать перевод" : "查看译文"));
        });
        // close marks the picture closed and recycles its bitmap, which the pending decode below
        // relies on.
        dialog.setOnDismissListener(d -> picture.close());
        PreviewDialogStyle.showTall(dialog);
        // The dialog is already showing a loading message; the full image is decoded on the IO
        // thread to a long side of at most about twice 1600 pixels.
        IO.execute(() -> { Bitmap b = decode(file, 1600); MAIN.post(() -> {
            // If the dialog was dismissed or the activity is ending by the time decoding finishes,
            // the bitmap is recycled instead of attached.
            if (picture.closed || activity.isFinishing() || activity.isDestroyed()) { if (b != null) b.recycle(); return; }
            picture.bitmap = b; picture.failed = b == null; picture.invalidate();
        }); });
        return dialog;
    }
    private static Bitmap decode(File file, int max) {
        try {
            // Missing or empty files and files over 2 MiB return null, so callers handle them the
            // same as a failed decode.
            if (file == null || !file.isFile() || file.length() <= 0 || file.length() > 2 * 1024 * 1024) return null;
            BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true; BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
            // Bounds decoding reads only the header; unknown dimensions or more than 32 million
            // pixels also yield null.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || (long)bounds.outWidth * bounds.outHeight > 32_000_000L) return null;
            BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = 1;
            while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > max * 2) options.inSampleSize *= 2;
            return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        } catch (Exception | OutOfMemoryError e) { return null; }
    }
    /**
     * Keeps zoom between 1 and 6 and a pan offset from the view centre; imageRect is recomputed on
     * each draw and is what bbox mapping and hit tests use.
     */
    private static final class Picture extends View {
        final Activity host; final JSONArray blocks; final boolean russian; Bitmap bitmap; final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final RectF imageRect = new RectF(); final ScaleGestureDetector scale; final GestureDetector gestures;
        Dialog blockDialog; float zoom = 1f, panX, panY; boolean showTranslation = true, closed, failed;
        Picture(Activity context, JSONArray p, boolean ru) {
            // A null block list becomes empty, so the drawing and tap loops need no null checks.
            super(context); host = context; blocks = p == null ? new JSONArray() : p; russian = ru; setBackgroundColor(0xFFF4F4F4);
            scale = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override public boolean onScale(ScaleGestureDetector d) {
                    float old = zoom; zoom = Math.max(1f, Math.min(6f, zoom * d.getScaleFactor()));
                    // The pan is rescaled around the focus point so the image point under the
                    // fingers stays put. With the focus 100 pixels right of centre, panX 0 and
                    // ratio 2, panX becomes 100 - 200 = -100.
                    float ratio = zoom / old; panX = d.getFocusX() - getWidth() / 2f - (d.getFocusX() - getWidth() / 2f - panX) * ratio;
                    panY = d.getFocusY() - getHeight() / 2f - (d.getFocusY() - getHeight() / 2f - panY) * ratio;
                    clamp(); invalidate(); return true;
                }
            });
            gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override public boolean onDown(MotionEvent e) { return true; }
                @Override public boolean onScroll(MotionEvent a, MotionEvent b, float dx, float dy) {
                    // Scrolls during a pinch are ignored so the two gestures do not fight;
                    // subtracting dx moves the image with the finger.
                    if (scale.isInProgress()) return true; panX -= dx; panY -= dy; clamp(); invalidate(); return true;
                }
                // Double tap switches between fit (zoom 1) and 2.5 times, recentring each time.
                @Override public boolean onDoubleTap(MotionEvent e) { zoom = zoom > 1f ? 1f : 2.5f; panX = panY = 0; clamp(); invalidate(); return true; }
                @Override public boolean onSingleTapConfirmed(MotionEvent e) {
                    if (closed || context.isFinishing() || context.isDestroyed() || !showTranslation) return true;
                    // Blocks are scanned from last to first, so where boxes overlap, the one drawn
                    // on top wins.
                    for (int i = blocks.length() - 1; i >= 0; i--) {
                        JSONObject block = blocks.optJSONObject(i); RectF box = box(block);
                        if (box != null && box.contains(e.getX(), e.getY())) {
                            // Only one details dialog stays open; the previous one is dismissed
                            // before the new one replaces it.
                            if (blockDialog != null) blockDialog.dismiss();
                            blockDialog = PhotoTextDetailsDialog.create(context, new JSONArray().put(block), new JSONArray(), false, ru ? "ru" : "zh");
                            PhotoTextDetailsDialog.show(blockDialog); return true;
                        }
                    }
                    return true;
                }
            });
            setContentDescription(russian ? "Сохранённое фото. Масштабирование двумя пальцами." :
                "已保存照片，可双指放大并点选文字框");
        }
        @Override public boolean onTouchEvent(MotionEvent event) {
            if (closed || host.isFinishing() || host.isDestroyed()) return false;
            scale.onTouchEvent(event); gestures.onTouchEvent(event);
            // While zoomed or pinching, the parent is asked not to intercept, so it cannot take
            // pans for its own scrolling.
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(zoom > 1f || event.getPointerCount() > 1);
            return true;
        }
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (bitmap == null) {
                paint.setColor(0xFF888888); paint.setTextSize(getResources().getDisplayMetrics().scaledDensity * 14f);
                canvas.drawText(failed ? (russian ? "Не удалось прочитать фото" : "照片暂时无法读取")
                    : (russian ? "Фото загружается…" : "正在读取照片…"), 16f, 40f, paint); return;
            }
            // base fits the whole bitmap inside the view and keeps its aspect ratio; zoom scales
            // that size and pan shifts the centred rectangle.
            float base = Math.min(getWidth() / (float)bitmap.getWidth(), getHeight() / (float)bitmap.getHeight());
            float w = bitmap.getWidth() * base * zoom, h = bitmap.getHeight() * base * zoom;
            imageRect.set(getWidth() / 2f - w / 2f + panX, getHeight() / 2f - h / 2f + panY,
                getWidth() / 2f + w / 2f + panX, getHeight() / 2f + h / 2f + panY);
            paint.setAlpha(255); canvas.drawBitmap(bitmap, null, imageRect, paint); if (!showTranslation) return;
            for (int i = 0; i < blocks.length(); i++) {
                JSONObject block = blocks.optJSONObject(i); RectF box = box(block); if (box == null) continue;
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(getResources().getDisplayMetrics().density * 1.5f);
                paint.setColor(0xCC222222); canvas.drawRoundRect(box, 3f, 3f, paint);
                // Label size is the smaller of 16sp and 60% of the box height, and below 11sp only
                // the outline is drawn. At a scaled density of 2, a 20 pixel tall box gives
                // min(32, 12) = 12, which is under 22, so it gets no label.
                paint.setStyle(Paint.Style.FILL); float size = Math.min(getResources().getDisplayMetrics().scaledDensity * 16f,
                    box.height() * 0.6f); if (size < getResources().getDisplayMetrics().scaledDensity * 11f) continue;
                String text = block.optString("translation"); paint.setTextSize(size);
                // The text is cut with an ellipsis to the box width minus a 4 pixel margin on each
                // side, never to less than one pixel.
                text = TextUtils.ellipsize(text, new TextPaint(paint), Math.max(1f, box.width() - 8f), TextUtils.TruncateAt.END).toString();
                paint.setColor(0xEEFFFFFF); canvas.drawRoundRect(box, 3f, 3f, paint); paint.setColor(0xFF151515);
                // Subtracting the mean of ascent and descent centres the text vertically in the
                // box.
                canvas.drawText(text, box.left + 4f, box.centerY() - (paint.ascent() + paint.descent()) / 2f, paint);
            }
        }
        /**
         * Limits pan to half of how far the scaled image exceeds the view on each axis, so no gap
         * opens at an edge while zoomed; when the image fits, pan is forced to 0.
         */
        void clamp() {
            if (bitmap == null) return; float base = Math.min(getWidth() / (float)bitmap.getWidth(), getHeight() / (float)bitmap.getHeight());
            float maxX = Math.max(0f, (bitmap.getWidth() * base * zoom - getWidth()) / 2f);
            float maxY = Math.max(0f, (bitmap.getHeight() * base * zoom - getHeight()) / 2f);
            panX = Math.max(-maxX, Math.min(maxX, panX)); panY = Math.max(-maxY, Math.min(maxY, panY));
        }
        /**
         * bbox holds x, y, width and height on a 0 to 1000 scale of the image; boxes that are
         * non-finite, have a negative origin, are empty or go past 1000 are rejected. For x 250
         * and w 500 on an imageRect at left 100 and 800 wide, the box spans 300 to 700.
         */
        RectF box(JSONObject block) {
            if (block == null || imageRect.isEmpty()) return null; JSONArray b = block.optJSONArray("bbox");
            if (b == null || b.length() != 4) return null;
            float x = (float)b.optDouble(0, Double.NaN), y = (float)b.optDouble(1, Double.NaN), w = (float)b.optDouble(2, Double.NaN), h = (float)b.optDouble(3, Double.NaN);
            if (Float.isNaN(x) || Float.isNaN(y) || Float.isNaN(w) || Float.isNaN(h) || Float.isInfinite(x) || Float.isInfinite(y) || Float.isInfinite(w) || Float.isInfinite(h) || x < 0 || y < 0 || w <= 0 || h <= 0 || x + w > 1000 || y + h > 1000) return null;
            return new RectF(imageRect.left + x * imageRect.width() / 1000f, imageRect.top + y * imageRect.height() / 1000f,
                imageRect.left + (x + w) * imageRect.width() / 1000f, imageRect.top + (y + h) * imageRect.height() / 1000f);
        }
        /**
         * Setting closed makes any decode posted later discard its bitmap and stops onTouchEvent
         * from handling input.
         */
        void close() { closed = true; if (blockDialog != null) blockDialog.dismiss(); if (bitmap != null) { bitmap.recycle(); bitmap = null; } }
    }
}
