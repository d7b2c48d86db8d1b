/*
 * Reads single bytes from YUV planes described by a ByteBuffer, a row stride and a pixel stride,
 * checking each access against the buffer limit. thumbnail averages the luma plane over a 64x48
 * grid of cells covering a crop. nv21 copies a crop from separate Y, U and V planes into one
 * array: full Y first, then interleaved V and U at half resolution.
 */
package com.shop.fasttranslate;

import java.nio.ByteBuffer;

/** Immutable, bounds-checked CPU views over YUV image planes. */
public final class CameraImagePlanes {
    private CameraImagePlanes() {}

    public static final class Plane {
        private final ByteBuffer buffer;
        private final int base, row, pixel;

        public Plane(ByteBuffer buffer, int row, int pixel) {
            if (buffer == null || row < 1 || pixel < 1)
                throw new IllegalArgumentException("Invalid image plane");
            // duplicate gives this plane its own position and limit, so later changes to the
            // caller's buffer position do not move base; the content stays shared.
            this.buffer = buffer.duplicate();
            base = this.buffer.position();
            this.row = row;
            this.pixel = pixel;
        }

        public byte at(int x, int y) {
            // Long arithmetic keeps a large y * row from overflowing int before the limit check.
            long offset = base + (long) y * row + (long) x * pixel;
            if (x < 0 || y < 0 || offset < base || offset >= buffer.limit())
                throw new IllegalArgumentException("Image plane bounds");
            return buffer.get((int) offset);
        }

        public byte mean(int left, int top, int right, int bottom) {
            if (right <= left || bottom <= top)
                throw new IllegalArgumentException("Empty image cell");
            // Strides are positive, so offsets grow with x and y; checking the two extreme corners
            // bounds every pixel the loop reads.
            at(left, top); at(right - 1, bottom - 1);
            long sum = 0, n = (long) (right - left) * (bottom - top);
            for (int y = top; y < bottom; y++) {
                int i = base + row * y + pixel * left;
                for (int x = left; x < right; x++) {
                    // Masking reads each byte as unsigned 0..255.
                    sum += buffer.get(i) & 0xff;
                    i += pixel;
                }
            }
            // Integer division truncates the mean; values above 127 come back as negative signed
            // bytes.
            return (byte) (sum / n);
        }
    }

    /** Mean-value 64x48 grid over the given crop. */
    public static byte[] thumbnail(Plane luma, int left, int top, int width, int height) {
        byte[] out = new byte[64 * 48];
        for (int y = 0; y < 48; y++)
            for (int x = 0; x < 64; x++) {
                // Example: with a width of 32, cells 0 and 1 both get x0 = 0 and x1 = 1, so narrow
                // crops repeat pixels rather than make empty cells.
                int x0 = x * width / 64, y0 = y * height / 48;
                int x1 = Math.min(width, Math.max(x0 + 1, (x + 1) * width / 64));
                int y1 = Math.min(height, Math.max(y0 + 1, (y + 1) * height / 48));
                out[y * 64 + x] = luma.mean(left + x0, top + y0, left + x1, top + y1);
            }
        return out;
    }

    /** Exact crop from an even-aligned 4:2:0 YUV frame, with chroma interleaved in VU order. */
    public static byte[] nv21(Plane y, Plane u, Plane v, int left, int top, int width, int height) {
        if (left < 0 || top < 0 || width < 2 || height < 2
                || (left | top | width | height) % 2 != 0)
            throw new IllegalArgumentException("YUV crop must be even");
        // 4:2:0 stores one chroma pair per 2x2 block, so the array is 1.5 bytes per pixel.
        // Example: 4x2 gives 8 Y bytes and 4 chroma bytes.
        byte[] out = new byte[width * height * 3 / 2];
        int n = 0;
        for (int yy = 0; yy < height; yy++)
            for (int xx = 0; xx < width; xx++) out[n++] = y.at(left + xx, top + yy);
        for (int yy = 0; yy < height / 2; yy++)
            for (int xx = 0; xx < width / 2; xx++) {
                // V comes before U in each pair, and chroma planes are addressed at half the luma
                // coordinates.
                out[n++] = v.at(left / 2 + xx, top / 2 + yy);
                out[n++] = u.at(left / 2 + xx, top / 2 + yy);
            }
        return out;
    }
}
