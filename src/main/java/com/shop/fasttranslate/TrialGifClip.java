/*
 * write() decodes a GIF with Movie, derives the frame count and an even output size, and hands a
 * drawing callback to encodeFrames(). encodeFrames() drives a surface-input H.264 encoder and a
 * MediaMuxer in one loop: draw a frame, drain whatever output is ready, and after the last frame
 * signal end of stream and keep draining under a deadline. Each method deletes the output file
 * unless it reaches its own success point. Thread interruption is turned into an IOException by
 * checkInterrupted() in both.
 */
package com.shop.fasttranslate;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.os.SystemClock;
import android.view.Surface;

import java.io.File;
import java.io.IOException;

/**
 * Turns an animated GIF into a short H.264 MP4 clip, and encodes drawn frames for
 * TrialSocialPhoto's Motion Photo transcoding.
 */
final class TrialGifClip {
    /**
     * Receives the encoder canvas already cleared to white, plus the frame's source time in
     * microseconds.
     */
    interface Frame { void draw(Canvas c, long sourceTimeUs) throws IOException; }

    /**
     * write() accepts only clips within this size; larger output is deleted and reported as
     * failure.
     */
    private static final int MAX_MOTION_BYTES = 3 * 1024 * 1024;
    private static final int BIT_RATE = 1_500_000;

    private TrialGifClip() {}

    /**
     * Loops or cuts the GIF to a clip of 25 to 59 frames at 12 fps (about 2 to 5 s), at most 512
     * px on the long side. Returns false on any failure except cancellation, which throws.
     */
    @SuppressWarnings("deprecation")
    static boolean write(File gif, TrialGifContents info, File mp4Out) throws IOException {
        boolean complete = false;
        try {
            if (!info.fitsClip) return false;
            Movie movie = Movie.decodeFile(gif.getPath());
            if (movie == null || movie.duration() <= 0 || movie.width() <= 0
                    || movie.height() <= 0) return false;
            int duration = movie.duration();
            // Duration in ms times 12 fps, rounded up, then clamped: 1000 ms gives 12, raised to
            // 25 so the GIF loops; 3000 ms gives 36; 8000 ms gives 96, cut to 59.
            int frames = Math.max(25, Math.min(59, (int) ((duration * 12L + 999L) / 1000L)));
            double scale = Math.min(1.0, 512.0 / Math.max(movie.width(), movie.height()));
            // & binds looser than +, so this is (rounded + 1) & ~1, which rounds odd sizes up to
            // even. Example: 600x301 gives scale 512/600; width 512 stays 512, height 256.85
            // rounds to 257 and becomes 258. The floor is 16.
            int width = Math.max(16, (int) Math.round(movie.width() * scale) + 1 & ~1);
            int height = Math.max(16, (int) Math.round(movie.height() * scale) + 1 & ~1);
            // Movie composes each frame into this software bitmap, flattened onto white.
            Bitmap buffer = Bitmap.createBitmap(movie.width(), movie.height(),
                    Bitmap.Config.ARGB_8888);
            try {
                Canvas source = new Canvas(buffer);
                RectF bounds = new RectF(0, 0, width, height);
                Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
                encodeFrames(mp4Out, width, height, frames, 12, (canvas, sourceTime) -> {
                    buffer.eraseColor(Color.WHITE);
                    // Converts µs to ms and wraps by the duration: at 12 fps frame 30 is 2,500,000
                    // µs, i.e. 2500 ms, which with a 1000 ms GIF draws at 500 ms.
                    movie.setTime((int) (sourceTime / 1000L % duration));
                    movie.draw(source, 0, 0);
                    canvas.drawBitmap(buffer, null, bounds, paint);
                });
            } finally {
                buffer.recycle();
            }
            // Only a non-empty file within the cap counts; otherwise the finally block deletes it.
            complete = mp4Out.length() > 0 && mp4Out.length() <= MAX_MOTION_BYTES;
            return complete;
        } catch (IOException | RuntimeException | OutOfMemoryError failed) {
            // An interrupted thread rethrows here, so cancellation escapes as an IOException while
            // other failures return false.
            checkInterrupted();
            return false;
        } finally {
            if (!complete) mp4Out.delete();
        }
    }

    /**
     * Draws frames onto the encoder's input surface and muxes the output. Frame i is drawn for
     * source time i * 1e6 / fps and written at that presentation time. The target is deleted on
     * any failure; an interrupted thread stops with an IOException and keeps its flag.
     */
    static void encodeFrames(File mp4Out, int width, int height, int frames, int fps, Frame frame)
            throws IOException {
        MediaCodec codec = null;
        Surface surface = null;
        MediaMuxer muxer = null;
        boolean complete = false;
        try {
            MediaFormat format = MediaFormat.createVideoFormat(
                    MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
            // One key frame per second of video.
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            // Output timestamps are assigned in output order, so no B-frames.
            if (Build.VERSION.SDK_INT >= 29) format.setInteger(MediaFormat.KEY_MAX_B_FRAMES, 0);
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            surface = codec.createInputSurface();
            codec.start();
            muxer = new MediaMuxer(mp4Out.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int track = -1;
            long written = 0;
            long deadline = 0;
            // Each pass draws at most one frame, then drains every output buffer available.
            for (int drawn = 0; ; ) {
                checkInterrupted();
                if (drawn < frames) {
                    Canvas canvas = surface.lockHardwareCanvas();
                    try {
                        canvas.drawColor(Color.WHITE);
                        frame.draw(canvas, drawn * 1_000_000L / fps);
                    } finally {
                        surface.unlockCanvasAndPost(canvas);
                    }
                    // After the last frame, end of input is signalled and a 10 s deadline starts;
                    // before that the deadline is 0 and never checked.
                    if (++drawn == frames) {
                        codec.signalEndOfInputStream();
                        deadline = SystemClock.elapsedRealtime() + 10_000L;
                    }
                } else if (SystemClock.elapsedRealtime() > deadline) {
                    throw new IOException("Encoder stalled");
                }
                int index;
                // While frames remain, the dequeue does not wait, so drawing continues; after that
                // each call waits up to 10 ms.
                while ((index = codec.dequeueOutputBuffer(info, drawn < frames ? 0 : 10_000))
                        != MediaCodec.INFO_TRY_AGAIN_LATER) {
                    if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        // The muxer can start only after the track is added from the encoder's
                        // output format, which arrives before the first data buffer.
                        track = muxer.addTrack(codec.getOutputFormat());
                        muxer.start();
                        continue;
                    }
                    // Other negative status codes carry no buffer and are skipped.
                    if (index < 0) continue;
                    // Codec config data is part of the track format, so it is not written as a
                    // sample.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                        if (track < 0) throw new IOException("Encoder format missing");
                        // Timestamps follow output order: at 12 fps the third sample (written = 2)
                        // gets 166,666 µs, matching the draw time of frame 2.
                        info.presentationTimeUs = written++ * 1_000_000L / fps;
                        muxer.writeSampleData(track, codec.getOutputBuffer(index), info);
                    }
                    // The end-of-stream flag can ride on a buffer that carries data; that data was
                    // already written above.
                    boolean end = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                    codec.releaseOutputBuffer(index, false);
                    if (end) {
                        muxer.stop();
                        complete = true;
                        return;
                    }
                }
            }
        } finally {
            if (codec != null) {
                // The codec and muxer releases swallow runtime errors so cleanup still reaches the
                // file delete.
                try {
                    codec.release();
                } catch (RuntimeException ignored) {
                }
            }
            if (surface != null) surface.release();
            if (muxer != null) {
                try {
                    muxer.release();
                } catch (RuntimeException ignored) {
                }
            }
            if (!complete) mp4Out.delete();
        }
    }

    /**
     * Polls the interrupt flag without clearing it.
     */
    private static void checkInterrupted() throws IOException {
        if (Thread.currentThread().isInterrupted()) {
            throw new IOException("Photo request cancelled");
        }
    }
}
