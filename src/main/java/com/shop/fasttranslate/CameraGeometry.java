/*
 * Maps points between camera sensor coordinates, the upright image after a quarter-turn rotation
 * and optional mirror, and an on-screen view. rotate and uprightRotation handle orientation. Frame
 * holds a validated sensor size, crop rectangle and normalized rotation. Its sensorToView scales
 * the upright image to cover the view and centers it, cutting off the overflow. boxToView takes a
 * box in 0..1000 coordinates of the cropped, rotated JPEG, undoes the JPEG's mirror and rotation,
 * adds the crop offset and reuses sensorToView, so both mappings agree.
 */
package com.shop.fasttranslate;

/** Pure orientation math for camera frames. */
public final class CameraGeometry {
    private CameraGeometry() {}

    public static int uprightRotation(int sensorOrientation, int displayRotation,
                                      boolean frontFacing) {
        // The front camera adds the display rotation and the back camera subtracts it. Example:
        // sensor 90, display 270, back camera gives -180, which normalizes to 180.
        int delta = frontFacing ? sensorOrientation + displayRotation
                : sensorOrientation - displayRotation;
        // Java's % keeps the sign, so adding 360 before the second % brings the result into
        // 0..359.
        return ((delta % 360) + 360) % 360;
    }

    public static float[] rotate(float x, float y, int width, int height, int rotation) {
        switch (rotation) {
            // Example: on a 640x480 sensor, point (0, 0) turned 90 degrees lands at (480, 0) in
            // the 480x640 upright image.
            case 90: return new float[]{height - y, x};
            case 180: return new float[]{width - x, height - y};
            case 270: return new float[]{y, width - x};
            // Any other value, including unnormalized ones such as -90 or 450, leaves the point
            // unchanged.
            default: return new float[]{x, y};
        }
    }

    public static float[] texturePoint(float x, float y, int sensorWidth, int sensorHeight,
                                       int rotation, boolean mirror, int viewWidth,
                                       int viewHeight) {
        float[] p = rotate(x, y, sensorWidth, sensorHeight, rotation);
        // Quarter turns swap width and height.
        int uprightWidth = rotation % 180 == 0 ? sensorWidth : sensorHeight;
        int uprightHeight = rotation % 180 == 0 ? sensorHeight : sensorWidth;
        if (mirror) p[0] = uprightWidth - p[0];
        // Each axis is stretched on its own, so the aspect ratio is not kept, unlike sensorToView.
        return new float[]{p[0] * viewWidth / uprightWidth,
                p[1] * viewHeight / uprightHeight};
    }

    public static boolean validBox(double left, double top, double width, double height) {
        // A box must lie inside 0..1000 on both axes and be at least 1 unit wide and high; 0.0001
        // of slack absorbs rounding in left + width.
        return finite(left) && finite(top) && finite(width) && finite(height)
                && left >= 0 && top >= 0 && width >= 1 && height >= 1
                && left + width <= 1000.0001 && top + height <= 1000.0001;
    }
    private static boolean finite(double value) {
        return !Double.isNaN(value) && !Double.isInfinite(value);
    }

    public static final class Frame {
        public final int sensorWidth, sensorHeight, cropLeft, cropTop, cropWidth, cropHeight;
        public final int rotation;
        public final boolean mirror;

        public Frame(int sensorWidth, int sensorHeight, int cropLeft, int cropTop,
                     int cropWidth, int cropHeight, int rotation, boolean mirror) {
            // The crop must lie inside the sensor and be at least 2 pixels each way; negative
            // multiples of 90 are accepted and normalized below.
            if (sensorWidth < 2 || sensorHeight < 2 || cropLeft < 0 || cropTop < 0
                    || cropWidth < 2 || cropHeight < 2 || cropLeft + cropWidth > sensorWidth
                    || cropTop + cropHeight > sensorHeight || rotation % 90 != 0) {
                throw new IllegalArgumentException("Invalid camera geometry");
            }
            this.sensorWidth = sensorWidth;
            this.sensorHeight = sensorHeight;
            this.cropLeft = cropLeft;
            this.cropTop = cropTop;
            this.cropWidth = cropWidth;
            this.cropHeight = cropHeight;
            this.rotation = ((rotation % 360) + 360) % 360;
            this.mirror = mirror;
        }

        public int uprightWidth() {
            return rotation % 180 == 0 ? sensorWidth : sensorHeight;
        }

        public int uprightHeight() {
            return rotation % 180 == 0 ? sensorHeight : sensorWidth;
        }

        /**
         * The JPEG is the crop after rotation, so quarter turns swap its sides.
         */
        public int jpegWidth() { return rotation % 180 == 0 ? cropWidth : cropHeight; }
        public int jpegHeight() { return rotation % 180 == 0 ? cropHeight : cropWidth; }

        public float[] sensorToView(float x, float y, int viewWidth, int viewHeight) {
            float[] p = rotate(x, y, sensorWidth, sensorHeight, rotation);
            if (mirror) p[0] = uprightWidth() - p[0];
            // The larger ratio makes the image cover the view, and the overflow is split evenly.
            // Example: upright 480x640 in a 1080x1920 view gives scale max(2.25, 3.0) = 3.0, width
            // 1440 and x offset (1080 - 1440) / 2 = -180.
            float scale = Math.max((float) viewWidth / uprightWidth(),
                    (float) viewHeight / uprightHeight());
            return new float[]{
                    p[0] * scale + (viewWidth - uprightWidth() * scale) / 2f,
                    p[1] * scale + (viewHeight - uprightHeight() * scale) / 2f};
        }

        /** Relative translations must not receive the absolute source-origin offset. */
        public float[] translationToView(float x, float y, int viewWidth, int viewHeight) {
            // Mapping the origin and subtracting it cancels the centering offset, leaving only
            // rotation, mirror and scale applied to the vector.
            float[] origin = sensorToView(0f, 0f, viewWidth, viewHeight);
            float[] point = sensorToView(x, y, viewWidth, viewHeight);
            return new float[]{point[0] - origin[0], point[1] - origin[1]};
        }

        /** Converts a box in 0..1000 coordinates of the cropped JPEG to view bounds, or null if invalid. */
        public float[] boxToView(double left, double top, double width, double height,
                                 int viewWidth, int viewHeight) {
            if (!validBox(left, top, width, height) || viewWidth < 1 || viewHeight < 1)
                return null;
            float viewLeft = Float.POSITIVE_INFINITY;
            float viewRight = Float.NEGATIVE_INFINITY;
            float viewTop = Float.POSITIVE_INFINITY;
            float viewBottom = Float.NEGATIVE_INFINITY;
            // Bit 0 of i picks the left or right edge and bit 1 the top or bottom. All four
            // corners are mapped because rotation and mirror change which corner ends up smallest.
            for (int i = 0; i < 4; i++) {
                float imageX = (float) ((left + ((i & 1) == 0 ? 0 : width))
                        * jpegWidth() / 1000.0);
                float imageY = (float) ((top + ((i & 2) == 0 ? 0 : height))
                        * jpegHeight() / 1000.0);
                // The mirror is undone in JPEG space, before rotating back.
                if (mirror) imageX = jpegWidth() - imageX;
                float x;
                float y;
                switch (rotation) {
                    // This inverts rotate within the crop. For 90, rotate sends (x, y) to
                    // (cropHeight - y, x), so the upright point (X, Y) comes from (Y, cropHeight -
                    // X).
                    case 90: x = imageY; y = cropHeight - imageX; break;
                    case 180: x = cropWidth - imageX; y = cropHeight - imageY; break;
                    case 270: x = cropWidth - imageY; y = imageX; break;
                    default: x = imageX; y = imageY; break;
                }
                // The crop offset turns crop-local coordinates into full-sensor coordinates for
                // sensorToView.
                float[] p = sensorToView(x + cropLeft, y + cropTop,
                        viewWidth, viewHeight);
                viewLeft = Math.min(viewLeft, p[0]);
                viewRight = Math.max(viewRight, p[0]);
                viewTop = Math.min(viewTop, p[1]);
                viewBottom = Math.max(viewBottom, p[1]);
            }
            // Returned as left, top, right, bottom in view pixels.
            return new float[]{viewLeft, viewTop, viewRight, viewBottom};
        }
    }
}
