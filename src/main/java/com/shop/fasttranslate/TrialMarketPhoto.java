package com.shop.fasttranslate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Checks that a market photo is JPEG, PNG, WebP or HEIF and, for a JPEG Motion Photo, where its
 * cover ends and its movie starts.
 */
final class TrialMarketPhoto {
    static final String[] PICKER_TYPES =
            {"image/jpeg", "image/png", "image/webp", "image/heic", "image/heif"};

    final long coverBytes;
    final long movieStart;
    final long movieBytes;
    /**
     * The motion flag is set, even when the movie itself cannot be used.
     */
    final boolean dynamic;

    private TrialMarketPhoto(long length, long movieBytes, boolean dynamic) {
        this.coverBytes = length - movieBytes;
        this.movieStart = length - movieBytes;
        this.movieBytes = movieBytes;
        this.dynamic = dynamic;
    }

    static TrialMarketPhoto inspect(File file) throws IOException {
        byte[] head = new byte[12];
        int read = 0;
        try (InputStream in = new FileInputStream(file)) {
            for (int n; read < head.length && (n = in.read(head, read, head.length - read)) > 0; )
                read += n;
        }
        if (read < head.length) throw new Unsupported();
        String riff = new String(head, 0, 4, StandardCharsets.US_ASCII);
        String box = new String(head, 4, 4, StandardCharsets.US_ASCII);
        String brand = new String(head, 8, 4, StandardCharsets.US_ASCII);
        if ((head[0] & 0xff) == 0xff && (head[1] & 0xff) == 0xd8 && (head[2] & 0xff) == 0xff) {
            // The raw result keeps the sentinels: a disabled flag is still, a missing length is
            // dynamic without a usable movie. The checked call then validates the ftyp trailer.
            long raw = TrialSocialPhoto.motionLength(file, true);
            boolean dynamic = raw > 0 || raw == TrialSocialPhoto.MOTION_LENGTH_MISSING;
            long movie = raw > 0 ? TrialSocialPhoto.motionLength(file, false) : 0;
            return new TrialMarketPhoto(file.length(), movie, dynamic);
        }
        boolean png = (head[0] & 0xff) == 0x89 && "PNG".equals(new String(head, 1, 3,
                StandardCharsets.US_ASCII));
        boolean webp = "RIFF".equals(riff) && "WEBP".equals(brand);
        boolean heif = "ftyp".equals(box) && brand.matches("heic|heix|hevc|hevx|heim|heis|mif1|msf1");
        if (png || webp || heif) return new TrialMarketPhoto(file.length(), 0, false);
        throw new Unsupported();
    }

    static void copyCover(File src, File dst, long coverBytes) throws IOException {
        try (InputStream in = new FileInputStream(src);
             FileOutputStream out = new FileOutputStream(dst)) {
            byte[] buffer = new byte[64 * 1024];
            for (long left = coverBytes; left > 0; ) {
                if (Thread.currentThread().isInterrupted()) {
                    throw new IOException("Photo request cancelled");
                }
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                if (n < 0) throw new IOException("Incomplete cover");
                out.write(buffer, 0, n);
                left -= n;
            }
        }
    }

    /**
     * A format the market does not take.
     */
    static final class Unsupported extends IOException {
        Unsupported() {
            super("Unsupported market photo format");
        }
    }
}
