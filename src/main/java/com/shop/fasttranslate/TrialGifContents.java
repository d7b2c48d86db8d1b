/*
 * Walks a GIF's block structure to find where its first image ends and whether a second image
 * follows, without decoding any pixels. inspect reads through the private Reader, which counts
 * every byte it consumes, so the offset recorded after the first image's sub-blocks is an exact
 * file position. The canvas size and each frame size are checked against the pixel cap as they are
 * read. The result records the first-frame end, whether the file is animated, and whether it is
 * small enough to be decoded as a clip.
 */
package com.shop.fasttranslate;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The block structure of a GIF, read up to its second frame.
 */
final class TrialGifContents {
    /**
     * Width times height is computed as a long and compared against this cap, so 2001 by 2000
     * (4,002,000) is rejected while 2000 by 2000 passes.
     */
    private static final long MAX_PIXELS = 4_000_000L;
    /**
     * Clips are decoded from memory, so larger GIFs stay still-only.
     */
    private static final long MAX_CLIP_INPUT = 16L * 1024 * 1024;

    /**
     * The offset just after the first image's data.
     */
    final long firstFrameEnd;
    final boolean animated;
    /**
     * True only for an animated file of at most MAX_CLIP_INPUT bytes; a still result always has it
     * false.
     */
    final boolean fitsClip;

    private TrialGifContents(long firstFrameEnd, boolean animated, boolean fitsClip) {
        this.firstFrameEnd = firstFrameEnd;
        this.animated = animated;
        this.fitsClip = fitsClip;
    }

    /**
     * Returns null when the file is not a GIF. Throws TooLarge when the canvas or a frame has
     * more than 4,000,000 pixels.
     */
    static TrialGifContents inspect(File file) throws IOException {
        try (Reader in = new Reader(new BufferedInputStream(new FileInputStream(file), 64 * 1024))) {
            byte[] header = new byte[6];
            try {
                // Fewer than six bytes cannot hold a signature, so the file counts as not a GIF
                // rather than as an error.
                for (int i = 0; i < header.length; i++) header[i] = (byte) in.u8();
            } catch (EOFException shorter) {
                return null;
            }
            String signature = new String(header, StandardCharsets.US_ASCII);
            if (!"GIF87a".equals(signature) && !"GIF89a".equals(signature)) return null;
            // The logical screen width and height, read little-endian; the long cast keeps the
            // product from overflowing int.
            if ((long) in.u16() * in.u16() > MAX_PIXELS) throw new TooLarge();
            int packed = in.u8();
            // Skips the background colour index and the pixel aspect ratio bytes.
            in.skip(2);
            // A set top bit means a global colour table of 3 × 2^(n+1) bytes, where n is the low
            // three bits; n = 7 gives 768 bytes.
            if ((packed & 0x80) != 0) in.skip(3L << ((packed & 7) + 1));
            long firstFrameEnd = -1;
            while (true) {
                int block;
                try {
                    block = in.u8();
                } catch (EOFException truncated) {
                    // A file cut off after its first frame still has a usable cover.
                    if (firstFrameEnd < 0) throw truncated;
                    break;
                }
                // An extension block: its label byte is skipped, then its data sub-blocks.
                if (block == 0x21) {
                    in.u8();
                    in.subBlocks();
                } else if (block == 0x2c) {
                    // Image descriptor: the left and top position are skipped, then this frame's
                    // size is checked the same way as the canvas.
                    in.skip(4);
                    if ((long) in.u16() * in.u16() > MAX_PIXELS) throw new TooLarge();
                    int image = in.u8();
                    if ((image & 0x80) != 0) in.skip(3L << ((image & 7) + 1));
                    // LZW minimum code size, which comes just before the image data sub-blocks.
                    in.u8();
                    in.subBlocks();
                    // A second image proves the file is animated, so reading stops here without
                    // walking the rest of the file.
                    if (firstFrameEnd >= 0) {
                        return new TrialGifContents(firstFrameEnd, true,
                                file.length() <= MAX_CLIP_INPUT);
                    }
                    firstFrameEnd = in.position;
                } else if (block == 0x3b || firstFrameEnd >= 0) {
                    break;
                } else {
                    throw new IOException("Malformed GIF");
                }
            }
            if (firstFrameEnd < 0) throw new IOException("GIF without image");
            return new TrialGifContents(firstFrameEnd, false, false);
        }
    }

    private static final class Reader implements AutoCloseable {
        final InputStream in;
        long position;

        Reader(InputStream in) {
            this.in = in;
        }

        int u8() throws IOException {
            int b = in.read();
            if (b < 0) throw new EOFException();
            position++;
            return b;
        }

        int u16() throws IOException {
            // Java evaluates the left u8 first, so the first byte is the low one: 0x40 then 0x01
            // gives 320.
            return u8() | u8() << 8;
        }

        void skip(long count) throws IOException {
            while (count > 0) {
                // InputStream.skip may skip nothing without being at the end; reading one byte
                // instead either moves on or throws EOFException, so the loop cannot spin and
                // position stays exact.
                long skipped = in.skip(count);
                if (skipped <= 0) {
                    u8();
                    skipped = 1;
                } else {
                    position += skipped;
                }
                count -= skipped;
            }
        }

        /**
         * Skips data sub-blocks up to and including the zero-length terminator.
         */
        void subBlocks() throws IOException {
            for (int size; (size = u8()) != 0; ) skip(size);
        }

        @Override public void close() throws IOException {
            in.close();
        }
    }

    static final class TooLarge extends IOException {
        TooLarge() {
            super("GIF exceeds pixel limit");
        }
    }
}
