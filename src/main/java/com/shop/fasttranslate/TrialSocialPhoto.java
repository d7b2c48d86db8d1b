/*
 * Turns a picked photo into a cached JPEG cover and, when possible, a short MP4 clip, under a
 * per-request random key in a "picked-social-photos" folder. prepare copies the source into the
 * cache, then takes one of three routes: the TrialMarketPhoto layout when motion is blocked, a GIF
 * when TrialGifContents recognises one, or otherwise a JPEG whose XMP declares an appended video.
 * Every route builds the cover with makeCover, which decodes, applies the orientation, scales and
 * re-encodes under a byte cap. The clip comes from remuxing the embedded AVC track (writeMotion),
 * re-rendering frames (transcodeMotion) or TrialGifClip. Intermediate files are deleted in
 * prepare's finally block, and the returned instance owns the cover and clip until close.
 */
package com.shop.fasttranslate;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParser;

/**
 * Holds the retained files of one prepare call. close deletes them; otherwise they stay until a
 * later removeStaleFiles call finds them more than 15 minutes old.
 */
final class TrialSocialPhoto {
    /**
     * Sentinel from cameraMovieLength when the motion flag is present but is not "1"; motionLength
     * passes it on only when allowMissingLength is true.
     */
    static final long MOTION_DISABLED = -1L;
    /**
     * Sentinel from cameraMovieLength when motion is enabled but no positive, parseable length was
     * declared.
     */
    static final long MOTION_LENGTH_MISSING = -2L;
    /**
     * Lease length added to elapsedRealtime for expiresAt, so the deadline is not affected by
     * changes to the wall clock.
     */
    static final long LEASE_MS = 120_000L;
    /**
     * Cap on the bytes copied from the content URI (128 MiB); going over it throws TooLarge.
     */
    private static final long MAX_INPUT_BYTES = 128L * 1024L * 1024L;
    /**
     * Upper bound (16 MiB) on the video length declared in XMP before motionLength looks for the
     * trailing box.
     */
    private static final long MAX_MOTION_INPUT_BYTES = 16L * 1024L * 1024L;
    /**
     * Largest accepted cover JPEG; encodeCover lowers the quality step by step until the file
     * fits.
     */
    private static final int MAX_COVER_BYTES = 2_100_000;
    /**
     * Serves as both the sample buffer capacity and the cap on the total sample bytes and on the
     * finished MP4 size (3 MiB).
     */
    private static final int MAX_MOTION_BYTES = 3 * 1024 * 1024;
    /**
     * Pixel budget that sampleSize enforces before decoding and makeCover checks again after
     * decoding.
     */
    private static final int MAX_BITMAP_PIXELS = 4_000_000;
    /**
     * APP1 payload prefix that marks an XMP segment, including its NUL terminator, compared byte
     * for byte in motionLength.
     */
    private static final String XMP_HEADER = "http://ns.adobe.com/xap/1.0/\0";
    private static final String ITEM_NS = "http://ns.google.com/photos/1.0/container/item/";
    private static final String CAMERA_NS = "http://ns.google.com/photos/1.0/camera/";
    /**
     * Duration window in microseconds, checked by writeMotion only; transcodeMotion uses its own
     * millisecond limits.
     */
    private static final long MIN_DURATION_US = 2_000_000L;
    private static final long MAX_DURATION_US = 5_000_000L;

    /**
     * Set once when the instance is built, so the lease starts at the end of prepare rather than
     * at the start of the request.
     */
    final long expiresAt = SystemClock.elapsedRealtime() + LEASE_MS;
    final String key;
    final File cover;
    final File motion;
    final boolean gifStillOnly;
    final boolean motionStillOnly;

    private TrialSocialPhoto(String key, File cover, File motion,
                             boolean gifStillOnly, boolean motionStillOnly) {
        this.key = key;
        this.cover = cover;
        this.motion = motion;
        this.gifStillOnly = gifStillOnly;
        this.motionStillOnly = motionStillOnly;
    }

    /**
     * Returns a result, or throws after deleting everything it created; TooLarge marks the
     * size-limit failures. When blockMotion is set, the clip may come from transcoding, and
     * motionStillOnly reports a motion photo whose clip could not be produced.
     */
    static TrialSocialPhoto prepare(ContentResolver resolver, Uri source,
                                    File root, boolean blockMotion)
            throws IOException {
        File dir = new File(root, "picked-social-photos");
        // mkdirs can fail when another thread creates the folder at the same moment, so the
        // isDirectory check runs first and the error is raised only if the folder still does not
        // exist.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Unavailable photo cache");
        }
        // Cleanup runs on every prepare call, so abandoned files from earlier requests are removed
        // without a separate job.
        removeStaleFiles(dir);
        // Removing the dashes leaves 32 lowercase hex digits, which is the prefix that the pattern
        // in removeStaleFiles expects.
        String key = UUID.randomUUID().toString().replace("-", "");
        File original = new File(dir, key + "-input");
        File marketStill = new File(dir, key + "-still");
        File gifFrame = new File(dir, key + "-first.gif");
        File cover = new File(dir, key + "-cover.jpg");
        File motion = new File(dir, key + "-motion.mp4");
        // Becomes true just before a result is returned; the finally block relies on it to keep or
        // delete the cover and the clip.
        boolean retained = false;
        try {
            copyOriginal(resolver, source, original);
            if (blockMotion) {
                TrialMarketPhoto market =
                        TrialMarketPhoto.inspect(original);
                // If the cover part covers the whole file there is nothing to split off, so the
                // original is decoded directly and marketStill is never written.
                File still = market.coverBytes < original.length()
                        ? marketStill : original;
                if (still == marketStill) {
                    TrialMarketPhoto.copyCover(
                            original, still, market.coverBytes);
                }
                // Uses a smaller 1280 edge and allows the ImageDecoder fallback, because
                // BitmapFactory may not decode this still.
                makeCover(still, cover, 1280, true);
                File clip = motion;
                // Lossless remuxing is tried first; frame-by-frame transcoding runs only when
                // remuxing is refused, and neither runs when no movie bytes were found.
                if (!(market.movieBytes > 0L
                        && (writeMotion(original, market.movieStart,
                        market.movieBytes, motion)
                        || transcodeMotion(original, market.movieStart,
                        market.movieBytes, motion)))) {
                    clip = null;
                }
                TrialSocialPhoto result = new TrialSocialPhoto(
                        key, cover, clip, false,
                        market.dynamic && clip == null);
                retained = true;
                return result;
            }
            TrialGifContents gif;
            try {
                gif = TrialGifContents.inspect(original);
            } catch (TrialGifContents.TooLarge e) {
                // The GIF inspector's size error becomes this class's TooLarge, so callers handle
                // one exception type for size limits.
                throw new TooLarge();
            }
            if (gif != null) {
                // The cover is decoded from a copy truncated after the first frame, so the decoder
                // sees a single-frame GIF.
                writeFirstGifFrame(original, gifFrame, gif.firstFrameEnd);
                makeCover(gifFrame, cover, 1920);
                File clip = motion;
                if (!gif.fitsClip || !TrialGifClip.write(
                        original, gif, motion)) {
                    clip = null;
                }
                TrialSocialPhoto result = new TrialSocialPhoto(
                        key, cover, clip,
                        gif.animated && clip == null, false);
                retained = true;
                return result;
            }
            // With allowMissingLength false, the sentinels come back as 0, so only a verified
            // positive length reaches writeMotion.
            long motionBytes = motionLength(original, false);
            makeCover(original, cover, 1920);
            File clip = motion;
            if (motionBytes <= 0L
                    || !writeMotion(original, original.length() - motionBytes,
                    motionBytes, motion)) {
                clip = null;
            }
            TrialSocialPhoto result = new TrialSocialPhoto(
                    key, cover, clip, false, false);
            retained = true;
            return result;
        } finally {
            // Intermediate files are removed on both success and failure; deleting a file that was
            // never created just returns false.
            original.delete();
            marketStill.delete();
            gifFrame.delete();
            if (!retained) {
                cover.delete();
            }
            // File.length is 0 for a missing file, so a retained result never keeps an empty or
            // absent motion file on disk.
            if (!retained || motion.length() == 0L) {
                motion.delete();
            }
        }
    }

    /**
     * After this call the File fields still hold their paths, but the files behind them no longer
     * exist.
     */
    void close() {
        cover.delete();
        if (motion != null) {
            motion.delete();
        }
    }

    /**
     * Deletes only files that match this class's naming scheme and are older than 15 minutes;
     * other files in the folder are left alone.
     */
    private static void removeStaleFiles(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        // Compared with lastModified, which is also wall-clock time, unlike the elapsedRealtime
        // deadline.
        long expired = System.currentTimeMillis() - 15L * 60_000L;
        for (File file : files) {
            if (file.getName().matches(
                    "[0-9a-f]{32}-(input|still|first\\.gif|cover\\.jpg|motion\\.mp4)")
                    && file.lastModified() < expired) {
                file.delete();
            }
        }
    }

    private static void copyOriginal(ContentResolver resolver, Uri source,
                                     File target) throws IOException {
        // Both streams are closed by try-with-resources even when the size check or the
        // cancellation check throws mid-copy; the partial target is then deleted by prepare.
        try (InputStream in = resolver.openInputStream(source);
             FileOutputStream out = new FileOutputStream(target)) {
            if (in == null) {
                throw new IOException("Photo unavailable");
            }
            byte[] buffer = new byte[64 * 1024];
            long copied = 0;
            int read;
            while ((read = in.read(buffer)) >= 0) {
                // Checked once per 64 KiB chunk, so interrupting the worker thread stops a large
                // copy quickly.
                checkInterrupted();
                copied += read;
                // The running total is checked before the chunk is written, so the file on disk
                // never grows past the limit.
                if (copied > MAX_INPUT_BYTES) {
                    throw new TooLarge();
                }
                out.write(buffer, 0, read);
            }
            // A provider that opens a stream but yields no bytes is reported as an error, not
            // passed on to the decoders.
            if (copied == 0) {
                throw new IOException("Empty photo");
            }
        }
    }

    private static void checkInterrupted() throws IOException {
        if (Thread.currentThread().isInterrupted()) {
            throw new IOException("Photo request cancelled");
        }
    }

    /**
     * Copies exactly length bytes, where length is the offset just after the first frame as given
     * by TrialGifContents.
     */
    private static void writeFirstGifFrame(File source, File target,
                                           long length) throws IOException {
        try (FileInputStream in = new FileInputStream(source);
             FileOutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[64 * 1024];
            while (length > 0) {
                checkInterrupted();
                int read = in.read(buffer, 0, (int) Math.min(
                        buffer.length, length));
                // A source shorter than the expected frame end is an error rather than a silently
                // truncated cover.
                if (read < 0) {
                    throw new IOException("Incomplete GIF cover");
                }
                out.write(buffer, 0, read);
                length -= read;
            }
            // Appends the GIF trailer byte so the truncated copy ends as a complete file.
            out.write(';');
        }
    }

    static void makeCover(File source, File target, int maxEdge)
            throws IOException {
        makeCover(source, target, maxEdge, false);
    }

    /**
     * BitmapFactory is tried first with EXIF orientation applied; ImageDecoder is a fallback only
     * when androidImage is set and the API level is at least 28. No EXIF matrix is added on the
     * fallback path.
     */
    private static void makeCover(File source, File target, int maxEdge,
                                  boolean androidImage)
            throws IOException {
        Bitmap raw = decodeBitmap(source, maxEdge);
        Matrix matrix;
        if (raw != null) {
            matrix = orientation(source);
        } else if (androidImage
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ImageDecoder.Source image = ImageDecoder.createSource(source);
            // The header callback checks the dimensions before any pixels are allocated, and the
            // thrown exception leaves this method to the caller.
            raw = ImageDecoder.decodeBitmap(image, (decoder, info, src) -> {
                int width = info.getSize().getWidth();
                int height = info.getSize().getHeight();
                if (!validCoverDimensions(width, height)) {
                    throw new IllegalArgumentException(
                            "Invalid cover dimensions");
                }
                // A software allocator keeps the bitmap readable on the CPU for the Canvas drawing
                // in encodeCover.
                decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
                decoder.setTargetSampleSize(
                        sampleSize(width, height, maxEdge));
            });
            matrix = new Matrix();
        } else {
            throw new IOException("Could not decode photo");
        }
        try {
            // A second pixel check after decoding, since the decoder's output size is not
            // guaranteed to match the requested sample size exactly.
            if ((long) raw.getWidth() * raw.getHeight() > MAX_BITMAP_PIXELS) {
                throw new IOException("Invalid decoded image size");
            }
            encodeCover(raw, matrix, target, maxEdge);
        } finally {
            // The decoded bitmap is freed in every case, including when encoding throws TooLarge.
            raw.recycle();
        }
    }

    /**
     * Rejects zero or negative sizes (a failed bounds decode leaves them at -1) and edges above
     * 65,535.
     */
    private static boolean validCoverDimensions(int width, int height) {
        return width > 0 && height > 0
                && width <= 65_535 && height <= 65_535;
    }

    private static Bitmap decodeBitmap(File source, int maxEdge)
            throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(source.getPath(), bounds);
        // Returning null rather than throwing lets makeCover fall back to ImageDecoder for files
        // BitmapFactory cannot read.
        if (!validCoverDimensions(bounds.outWidth, bounds.outHeight)
                || bounds.outMimeType == null
                || !bounds.outMimeType.startsWith("image/")) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize(
                bounds.outWidth, bounds.outHeight, maxEdge);
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // Disabling density scaling keeps the decoded size equal to the file size divided by the
        // sample size.
        options.inScaled = false;
        checkInterrupted();
        // May still return null if the full decode fails, which makeCover handles like a failed
        // bounds check.
        return BitmapFactory.decodeFile(source.getPath(), options);
    }

    private static void encodeCover(Bitmap raw, Matrix matrix,
                                    File target, int maxEdge)
            throws IOException {
        // The bitmap rectangle is mapped through the orientation matrix to get the displayed size.
        // With ROTATE_90, a 1000x2000 bitmap maps to x from -2000 to 0, so the output is 2000 wide
        // and 1000 tall.
        RectF bounds = new RectF(
                0, 0, raw.getWidth(), raw.getHeight());
        matrix.mapRect(bounds);
        // Scales down only: with maxEdge 1280, the 2000x1000 example gives scale 0.64 and an
        // output of 1280x640; smaller images keep their size.
        float scale = Math.min(1f, maxEdge / Math.max(
                bounds.width(), bounds.height()));
        int width = Math.max(1, Math.round(bounds.width() * scale));
        int height = Math.max(1, Math.round(bounds.height() * scale));
        // Moves the rotated rectangle back to the origin, then scales it to the rounded output
        // size, so the drawn image fills the new bitmap exactly.
        matrix.postTranslate(-bounds.left, -bounds.top);
        matrix.postScale(width / bounds.width(), height / bounds.height());
        Bitmap normalized = Bitmap.createBitmap(
                width, height, Bitmap.Config.ARGB_8888);
        try {
            Canvas canvas = new Canvas(normalized);
            // JPEG has no alpha channel, so transparent areas are painted white instead of being
            // left undefined.
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(raw, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
            int[] qualities = {88, 80, 72, 60, 48};
            for (int quality : qualities) {
                checkInterrupted();
                // Each attempt overwrites the target, so the file on disk is always from the
                // latest quality step.
                try (FileOutputStream out = new FileOutputStream(target)) {
                    if (!normalized.compress(
                            Bitmap.CompressFormat.JPEG, quality, out)) {
                        throw new IOException("Could not encode photo");
                    }
                }
                if (target.length() > 0
                        && target.length() <= MAX_COVER_BYTES) {
                    return;
                }
            }
            // Even quality 48 was over the cap, so the size error is raised and the target is
            // deleted by prepare.
            throw new TooLarge();
        } finally {
            normalized.recycle();
        }
    }

    /**
     * Doubles the sample size until the sampled image fits the pixel budget and its long edge is
     * at most twice longEdge. For 12000x9000 with longEdge 1280: 4 still gives 3000x2250 = 6.75M
     * pixels, so the result is 8 (1500x1125).
     */
    static int sampleSize(int width, int height, int longEdge) {
        int sample = 1;
        // Rounds up when dividing, to match how the decoder sizes a sampled image, and works in
        // long arithmetic so large dimensions cannot overflow.
        while ((long) ((width + sample - 1) / sample)
                * ((height + sample - 1) / sample) > MAX_BITMAP_PIXELS
                || Math.max(width, height)
                > 2L * longEdge * sample) {
            sample *= 2;
        }
        return sample;
    }

    /**
     * Builds a matrix that shows the pixels the way the EXIF tag describes; an unreadable or
     * missing tag gives the identity matrix.
     */
    private static Matrix orientation(File source) {
        Matrix matrix = new Matrix();
        try {
            switch (new ExifInterface(source.getPath()).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    matrix.postScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.postRotate(180);
                    break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    matrix.postRotate(180);
                    matrix.postScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    matrix.postRotate(90);
                    matrix.postScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.postRotate(90);
                    break;
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    matrix.postRotate(270);
                    matrix.postScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.postRotate(270);
                    break;
                default:
                    break;
            }
        } catch (IOException | RuntimeException ignored) {
        }
        return matrix;
    }

    /**
     * Reads the Motion Photo video length declared in the JPEG's XMP segment
     * and checks that the trailer starts with an ftyp box; returns 0 when no
     * usable video is found.
     */
    static long motionLength(File file, boolean allowMissingLength) {
        // Walks the JPEG marker segments in order and uses only the first APP1 segment that
        // carries the XMP header; any read error or malformed length gives 0.
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            if (in.readUnsignedShort() != 0xffd8) {
                return 0;
            }
            // Ends when a byte that should start a marker is not 0xFF, which means the segment
            // structure is broken.
            while (in.readUnsignedByte() == 0xff) {
                int marker;
                // Skips fill bytes, since any number of 0xFF may come before the marker code.
                do {
                    marker = in.readUnsignedByte();
                } while (marker == 0xff);
                // XMP must come before the scan data or the end of the image, so reaching SOS or
                // EOI means no declared video.
                if (marker == 0xda || marker == 0xd9) {
                    return 0;
                }
                // The stored segment length includes its own two bytes, so they are subtracted to
                // get the payload size.
                int length = in.readUnsignedShort() - 2;
                long next = in.getFilePointer() + length;
                if (length < 0 || next > in.length()) {
                    return 0;
                }
                if (marker == 0xe1
                        && length > XMP_HEADER.length()) {
                    byte[] head = new byte[XMP_HEADER.length()];
                    in.readFully(head);
                    if (!XMP_HEADER.equals(new String(
                            head, StandardCharsets.US_ASCII))) {
                        in.seek(next);
                        continue;
                    }
                    byte[] xmp = new byte[length - head.length];
                    in.readFully(xmp);
                    long movie = cameraMovieLength(
                            new String(xmp, StandardCharsets.UTF_8));
                    // Returns the raw parser result, sentinels and unchecked lengths included,
                    // without reading the trailer.
                    if (allowMissingLength) {
                        return movie;
                    }
                    // The video must be larger than an empty box header, within the input cap, and
                    // strictly shorter than the bytes after this XMP segment.
                    if (movie <= 8 || movie > MAX_MOTION_INPUT_BYTES
                            || movie >= in.length() - next) {
                        return 0;
                    }
                    in.seek(in.length() - movie);
                    // Reads the first box header of the trailer: a 32-bit unsigned size, then a
                    // type that must be "ftyp" with a size no larger than the declared video.
                    long boxSize = in.readInt() & 0xffffffffL;
                    return boxSize >= 16 && boxSize <= movie && in.readInt()
                            == 0x66747970 ? movie : 0;
                }
                in.seek(next);
            }
            return 0;
        } catch (IOException | RuntimeException ignored) {
            return 0;
        }
    }

    /**
     * Scans every start tag and keeps the last value seen for each Camera attribute. The length
     * used depends on which flag was found: the item Length when MotionPhoto is present, otherwise
     * MicroVideoOffset.
     */
    private static long cameraMovieLength(String xmp) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(
                    XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setFeature(
                    XmlPullParser.FEATURE_PROCESS_DOCDECL, false);
            parser.setInput(new StringReader(xmp));
            String legacy = null;
            String modern = null;
            String legacyLength = null;
            String modernLength = null;
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String value = parser.getAttributeValue(
                        CAMERA_NS, "MotionPhoto");
                if (value != null) {
                    legacy = value;
                }
                value = parser.getAttributeValue(CAMERA_NS, "MicroVideo");
                if (value != null) {
                    modern = value;
                }
                value = parser.getAttributeValue(
                        CAMERA_NS, "MicroVideoOffset");
                if (value != null) {
                    legacyLength = value;
                }
                if ("MotionPhoto".equals(parser.getAttributeValue(
                        ITEM_NS, "Semantic"))) {
                    // A second MotionPhoto item after one that already had a Length makes the
                    // declaration ambiguous, so it is rejected.
                    if (modernLength != null) {
                        return 0;
                    }
                    String mime = parser.getAttributeValue(ITEM_NS, "Mime");
                    // Only MP4 or QuickTime items are accepted as the video.
                    if (!"video/mp4".equals(mime)
                            && !"video/quicktime".equals(mime)) {
                        return 0;
                    }
                    modernLength = parser.getAttributeValue(ITEM_NS, "Length");
                }
            }
            // When both flags are present, MotionPhoto decides whether motion is enabled.
            String enabled = legacy != null ? legacy : modern;
            if (enabled == null) {
                return 0;
            }
            if (!"1".equals(enabled)) {
                return MOTION_DISABLED;
            }
            String rawLength = legacy != null ? modernLength : legacyLength;
            if (rawLength == null) {
                return MOTION_LENGTH_MISSING;
            }
            try {
                long length = Long.parseLong(rawLength);
                // Zero or negative declared lengths count as missing, not as disabled.
                return length > 0 ? length : MOTION_LENGTH_MISSING;
            } catch (NumberFormatException ignored) {
                return MOTION_LENGTH_MISSING;
            }
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Copies the first AVC track from the byte window into a new MP4 without re-encoding, and
     * returns true only if every limit holds. Every failure deletes the target.
     */
    private static boolean writeMotion(File shot, long start,
                                       long length, File target) {
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        boolean complete = false;
        try {
            try (FileInputStream in = new FileInputStream(shot)) {
                // The extractor sees only the window from start to start+length, so the photo data
                // in front of the video is never parsed.
                extractor.setDataSource(in.getFD(), start, length);
                int track = videoTrack(extractor);
                if (track < 0) {
                    return false;
                }
                MediaFormat format = extractor.getTrackFormat(track);
                long duration = format.containsKey(MediaFormat.KEY_DURATION)
                        ? format.getLong(MediaFormat.KEY_DURATION) : 0;
                // A missing width or height key throws, which is caught below and treated as a
                // refusal.
                if (duration < MIN_DURATION_US
                        || duration > MAX_DURATION_US
                        || Math.min(format.getInteger(MediaFormat.KEY_WIDTH),
                        format.getInteger(MediaFormat.KEY_HEIGHT)) < 16
                        || Math.min(format.getInteger(MediaFormat.KEY_WIDTH),
                        format.getInteger(MediaFormat.KEY_HEIGHT)) > 1080
                        || Math.max(format.getInteger(MediaFormat.KEY_WIDTH),
                        format.getInteger(MediaFormat.KEY_HEIGHT)) > 1920) {
                    return false;
                }
                extractor.selectTrack(track);
                // The clip must begin on a sync frame, because earlier reference frames are not
                // copied.
                if ((extractor.getSampleFlags()
                        & MediaExtractor.SAMPLE_FLAG_SYNC) == 0) {
                    return false;
                }
                muxer = new MediaMuxer(target.getPath(),
                        MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                if (format.containsKey(MediaFormat.KEY_ROTATION)) {
                    int rotation = format.getInteger(MediaFormat.KEY_ROTATION);
                    if (rotation == 90 || rotation == 180
                            || rotation == 270) {
                        muxer.setOrientationHint(rotation);
                    }
                }
                int motionTrack = muxer.addTrack(format);
                muxer.start();
                long firstTime = extractor.getSampleTime();
                ByteBuffer buffer = ByteBuffer.allocate(MAX_MOTION_BYTES);
                MediaCodec.BufferInfo info =
                        new MediaCodec.BufferInfo();
                int written = 0;
                int samples = 0;
                do {
                    checkInterrupted();
                    ((Buffer) buffer).clear();
                    int sampleSize = extractor.readSampleData(buffer, 0);
                    if (sampleSize < 0) {
                        break;
                    }
                    // Checks against the space left in the shared byte budget, so the summed
                    // sample sizes never exceed MAX_MOTION_BYTES.
                    if (sampleSize == 0
                            || sampleSize > MAX_MOTION_BYTES - written) {
                        return false;
                    }
                    if (++samples > 300) {
                        return false;
                    }
                    // Timestamps are rebased so the first sample is at 0; a later sample earlier
                    // than the first, or more than 5 s after it, ends the copy.
                    long relativeTime =
                            extractor.getSampleTime() - firstTime;
                    if (relativeTime < 0 || relativeTime > MAX_DURATION_US
                            || (extractor.getSampleFlags()
                            & MediaExtractor.SAMPLE_FLAG_ENCRYPTED) != 0) {
                        return false;
                    }
                    written += sampleSize;
                    info.set(0, sampleSize, relativeTime,
                            (extractor.getSampleFlags()
                                    & MediaExtractor.SAMPLE_FLAG_SYNC) != 0
                                    ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
                    muxer.writeSampleData(motionTrack, buffer, info);
                } while (extractor.advance());
                // A single frame is not accepted as motion; muxer.stop is skipped here and the
                // muxer is released in the finally block.
                if (samples < 2) {
                    return false;
                }
                muxer.stop();
                // The muxed file can be larger than the summed samples because of container
                // overhead, so its size is checked again.
                complete = target.length() > 0
                        && target.length() <= MAX_MOTION_BYTES;
                return complete;
            }
        } catch (IOException | RuntimeException ignored) {
            return false;
        } finally {
            extractor.release();
            if (muxer != null) {
                try {
                    muxer.release();
                } catch (RuntimeException ignored) {
                }
            }
            if (!complete) {
                target.delete();
            }
        }
    }

    /**
     * Re-renders the video as scaled frames through TrialGifClip.encodeFrames; used when remuxing
     * is refused. Unlike writeMotion it can throw, but only to report cancellation.
     */
    private static boolean transcodeMotion(File shot, long start,
                                           long length, File target)
            throws IOException {
        // getScaledFrameAtTime requires API 27, so older devices report no clip.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
            return false;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        boolean complete = false;
        try (FileInputStream in = new FileInputStream(shot)) {
            retriever.setDataSource(in.getFD(), start, length);
            // A missing metadata value makes parseInt throw, which the catch below turns into
            // false.
            int duration = Integer.parseInt(retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_DURATION));
            int width = Integer.parseInt(retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int height = Integer.parseInt(retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            String rotation = retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            if (duration < 200 || duration > 15_000
                    || width < 16 || height < 16
                    || width > 4096 || height > 4096
                    || (long) width * height > 9_000_000L) {
                return false;
            }
            // The retriever reports the stored size, so a 90 or 270 rotation swaps it into the
            // displayed size.
            if ("90".equals(rotation) || "270".equals(rotation)) {
                int swap = width;
                width = height;
                height = swap;
            }
            // About 12 frames per second of source, rounded up and limited to 25 through 59: 3000
            // ms gives 36 frames, 1000 ms gives 25, 10000 ms gives 59.
            int frames = Math.max(25, Math.min(59,
                    (int) ((duration * 12L + 999L) / 1000L)));
            double scale = Math.min(1.0, 512.0 / Math.max(width, height));
            // The addition binds before the mask, so the rounded size is raised to an even number:
            // 1080x1920 scaled by 512/1920 gives 288x512, and a rounded 287 becomes 288.
            int clipWidth = Math.max(16, (int) Math.round(width * scale)
                    + 1 & ~1);
            int clipHeight = Math.max(16, (int) Math.round(height * scale)
                    + 1 & ~1);
            RectF bounds = new RectF(0, 0, clipWidth, clipHeight);
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            TrialGifClip.encodeFrames(
                    target, clipWidth, clipHeight, frames, 12,
                    (canvas, sourceTime) -> {
                        // The modulo wraps requested times past the end back into the clip, with
                        // the duration converted from milliseconds to microseconds.
                        Bitmap frame = retriever.getScaledFrameAtTime(
                                sourceTime % ((long) duration * 1_000L),
                                MediaMetadataRetriever.OPTION_CLOSEST,
                                clipWidth, clipHeight);
                        if (frame == null) {
                            throw new IOException("Motion frame unavailable");
                        }
                        try {
                            canvas.drawBitmap(frame, null, bounds, paint);
                        } finally {
                            frame.recycle();
                        }
                    });
            complete = target.length() > 0
                    && target.length() <= MAX_MOTION_BYTES;
            return complete;
        } catch (IOException | RuntimeException ignored) {
            // An interrupted thread turns the failure into a cancellation error instead of a
            // silent "no clip".
            checkInterrupted();
            return false;
        } finally {
            try {
                retriever.release();
            } catch (IOException | RuntimeException ignored) {
            }
            if (!complete) {
                target.delete();
            }
        }
    }

    /**
     * Returns the first track whose MIME type is exactly video/avc, so other codecs are refused
     * here and fall through to transcoding.
     */
    private static int videoTrack(MediaExtractor extractor) {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            if ("video/avc".equals(extractor.getTrackFormat(i).getString(
                    MediaFormat.KEY_MIME))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A separate type lets callers tell size-limit failures apart from other I/O errors.
     */
    static final class TooLarge extends IOException {
        TooLarge() {
            super("Photo exceeds input limit");
        }
    }
}
