/*
 * Renders a level-driven waveform inside an oval. While the level is above a small silence
 * threshold, it draws two filled layers of closed Bézier contours, scaled vertically by the level
 * and cycled through 60 frames. Otherwise it draws a flat gray line across the middle. The contour
 * data is parsed once per process, under a lock, and shared by all instances. If loading fails the
 * data stays null and every instance draws only the line. Callers pass the time into draw and poll
 * needsFrame to decide whether to request another frame.
 */
package com.shop.fasttranslate;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/** Draws pre-built waveform contours loaded from an asset, scaled by the input level. */
final class SiriWaveform {
    private static final String ASSET = "siri-waveform-contours-v1.json";
    /**
     * Levels at or below this, after clamping to 0..1, count as silence and draw the flat line.
     */
    private static final float SILENCE = 0.015f;
    /**
     * Multiplier on the asset's frame rate. At 30 fps the contours advance 37.5 frames per second.
     */
    private static final float SPEED = 1.25f;
    private static final Object LOAD_LOCK = new Object();
    /**
     * Set on the first attempt whether or not it succeeds, so a failed asset is never read again.
     */
    private static boolean sharedAttempted;
    private static Reference shared;
    private static long sharedLoadDurationMs;
    private final Reference reference;
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint flat = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float phase;
    /**
     * A value of -1 means there was no previous draw, so the first frame advances by zero.
     */
    private long lastNowMs = -1L;
    private boolean needsFrame;

    SiriWaveform(Context context) {
        reference = load(context);
        fill.setStyle(Paint.Style.FILL);
        fill.setColor(0xff171717);
        flat.setStyle(Paint.Style.STROKE);
        flat.setStrokeCap(Paint.Cap.BUTT);
        flat.setStrokeWidth(Math.max(1f, context.getResources().getDisplayMetrics().density));
        flat.setColor(0xff929292);
        flat.setAlpha(255);
    }

    void reset() { lastNowMs = -1L; phase = 0f; needsFrame = false; }
    boolean needsFrame() { return needsFrame; }

    void draw(Canvas canvas, RectF oval, float level, long nowMs, boolean animateSpeech) {
        // Unusable ovals draw nothing but still record the time, so the next valid frame does not
        // jump ahead.
        if (oval == null || oval.isEmpty() || !finite(oval.left) || !finite(oval.top)
                || !finite(oval.right) || !finite(oval.bottom)) {
            needsFrame = false;
            lastNowMs = nowMs;
            return;
        }
        float normalized = finite(level) ? Math.max(0f, Math.min(1f, level)) : 0f;
        // Elapsed time is clamped to 0..64 ms, so a stall or a clock that goes backward cannot
        // skip far ahead. For example, a 200 ms gap at 30 fps advances by 64 * 30 * 1.25 / 1000 =
        // 2.4 frames.
        long deltaMs = lastNowMs < 0L || nowMs < lastNowMs ? 0L : Math.min(64L, nowMs - lastNowMs);
        lastNowMs = nowMs;
        boolean speaking = normalized > SILENCE;
        // Phase moves only when animation is requested. A speaking level with animateSpeech false
        // still draws a still frame.
        needsFrame = speaking && animateSpeech && reference != null;
        if (needsFrame) {
            phase = (phase + deltaMs * reference.framesPerSecond * SPEED / 1000f)
                    % reference.frameCount;
        }
        int saved = canvas.save();
        canvas.clipRect(oval);
        if (speaking && reference != null) {
            int frame = Math.min(reference.frameCount - 1, (int) phase);
            // Maps contour space onto the oval: x 0 to the left edge, centerY to the middle, width
            // to the oval width, and viewHeight to the oval height times the level. A level of 0.5
            // therefore draws the contours at half height.
            canvas.translate(oval.left, oval.centerY());
            canvas.scale(oval.width() / reference.width,
                    (oval.height() / reference.viewHeight) * normalized);
            canvas.translate(0f, -reference.centerY);
            for (int layer = 0; layer < reference.paths.length; layer++) {
                fill.setAlpha(reference.alphas[layer]);
                canvas.drawPath(reference.paths[layer][frame], fill);
            }
        } else {
            canvas.drawLine(oval.left, oval.centerY(), oval.right, oval.centerY(), flat);
        }
        canvas.restoreToCount(saved);
    }

    private static boolean finite(float value) {
        return !Float.isNaN(value) && !Float.isInfinite(value);
    }

    /**
     * Reads at most 512,000 bytes before parsing. Any exception, including hitting that cap,
     * leaves shared null for good.
     */
    private static Reference load(Context appContext) {
        synchronized (LOAD_LOCK) {
            if (sharedAttempted) return shared;
            sharedAttempted = true;
            long loadStartedMs = SystemClock.elapsedRealtime();
            try (InputStream input = appContext.getAssets().open(ASSET)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream(352_000);
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    if (bytes.size() + read > 512_000) throw new IllegalArgumentException("waveform size");
                    bytes.write(buffer, 0, read);
                }
                shared = new Reference(new JSONObject(new String(bytes.toByteArray(), "UTF-8")));
            } catch (Exception ignored) {
                shared = null;
            }
            sharedLoadDurationMs = Math.max(0L, SystemClock.elapsedRealtime() - loadStartedMs);
            return shared;
        }
    }

    private static final class Reference {
        final float width;
        final float viewHeight;
        final float centerY;
        final float framesPerSecond;
        final int frameCount;
        final Path[][] paths;
        final int[] alphas;

        /**
         * Accepts only version 1 with width 1920, centerY 540, viewHeight 320, 60 frames and 29 to
         * 31 fps. It also requires two layers, and 4 to 128 six-value rows per frame with every
         * value finite and within ±4096. Any mismatch throws, and load turns that into no
         * reference.
         */
        Reference(JSONObject json) throws Exception {
            if (json.getInt("version") != 1) throw new IllegalArgumentException("waveform version");
            width = (float) json.getDouble("width");
            centerY = (float) json.getDouble("centerY");
            viewHeight = (float) json.getDouble("viewHeight");
            framesPerSecond = (float) json.getDouble("framesPerSecond");
            frameCount = json.getInt("frames");
            if (width != 1920f || centerY != 540f || viewHeight != 320f || frameCount != 60
                    || !finite(framesPerSecond) || framesPerSecond < 29f || framesPerSecond > 31f) {
                throw new IllegalArgumentException("waveform geometry");
            }
            JSONArray layers = json.getJSONArray("layers");
            if (layers.length() != 2) throw new IllegalArgumentException("waveform layers");
            paths = new Path[2][frameCount];
            alphas = new int[2];
            for (int layer = 0; layer < 2; layer++) {
                JSONObject object = layers.getJSONObject(layer);
                float opacity = (float) object.getDouble("opacity");
                if (!finite(opacity) || opacity < 0f || opacity > 1f) {
                    throw new IllegalArgumentException("waveform opacity");
                }
                // Opacity 0..1 becomes alpha 0..255. For example, 0.5 rounds to 128.
                alphas[layer] = Math.round(opacity * 255f);
                JSONArray frames = object.getJSONArray("paths");
                if (frames.length() != frameCount) throw new IllegalArgumentException("waveform frames");
                for (int frame = 0; frame < frameCount; frame++) {
                    JSONArray points = frames.getJSONArray(frame);
                    int pointCount = points.length();
                    if (pointCount < 4 || pointCount > 128) {
                        throw new IllegalArgumentException("waveform points");
                    }
                    float[] values = new float[pointCount * 6];
                    for (int point = 0; point < pointCount; point++) {
                        JSONArray row = points.getJSONArray(point);
                        if (row.length() != 6) throw new IllegalArgumentException("waveform row");
                        for (int value = 0; value < 6; value++) {
                            float number = (float) row.getDouble(value);
                            if (!finite(number) || Math.abs(number) > 4096f) {
                                throw new IllegalArgumentException("waveform coordinate");
                            }
                            values[point * 6 + value] = number;
                        }
                    }
                    // Each row holds a point followed by its incoming and outgoing control points.
                    Path path = new Path();
                    path.moveTo(values[0], values[1]);
                    for (int point = 0; point < pointCount; point++) {
                        int current = point * 6;
                        // Wraps around to the first point, so n points give n cubic segments and a
                        // closed loop. Each segment uses values 4 and 5 of the current row and
                        // values 2 and 3 of the next, and ends at the next row's values 0 and 1.
                        int next = ((point + 1) % pointCount) * 6;
                        path.cubicTo(values[current + 4], values[current + 5],
                                values[next + 2], values[next + 3],
                                values[next], values[next + 1]);
                    }
                    path.close();
                    paths[layer][frame] = path;
                }
            }
        }
    }
}
