/*
 * Keeps a square crop as fractions {left, top, right, bottom} of the image size. centered builds
 * the largest centred square, drag moves or resizes it, and pixels turns it back into an integer
 * square that fits the image.
 */
package com.shop.fasttranslate;

final class AvatarCropGeometry {

  private AvatarCropGeometry() {}

  static float[] centered(int width, int height) {
    float side = Math.min(width, height);
    return normalize((width - side) / 2f, (height - side) / 2f, side, width, height);
  }

  // Mode bits 1/4 select the horizontal edge and 2/8 the vertical one; with both set
  // the square is resized around the opposite corner, otherwise it is moved.
  static float[] drag(
      float[] original,
      int mode,
      float dx,
      float dy,
      int width,
      int height) {
    float left = original[0] * width, top = original[1] * height;
    float side = (original[2] - original[0]) * width;
    dx *= width;
    dy *= height;

    if ((mode & 5) == 0 || (mode & 10) == 0) {
      return normalize(
          clamp(left + dx, 0, width - side), clamp(top + dy, 0, height - side), side, width, height);
    }

    boolean west = (mode & 5) == 1, north = (mode & 10) == 2;
    float anchorX = left + (west ? side : 0), anchorY = top + (north ? side : 0);
    // The anchor is the corner opposite the dragged one, so the side may only grow until it meets
    // an image edge from there.
    float maximum = Math.min(west ? anchorX : width - anchorX, north ? anchorY : height - anchorY);
    // The minimum is 64 pixels, or the shorter image side if smaller, but never more than the room
    // available.
    float minimum = Math.min(maximum, Math.min(64, Math.min(width, height)));
    float horizontal = west ? -dx : dx, vertical = north ? -dy : dy;
    // The side changes by the mean of the two outward drags: with mode 12, dragging 20 right and
    // 10 down grows a side of 100 to 115.
    side = clamp(side + ((horizontal + vertical) / 2f), minimum, maximum);
    left = anchorX - (west ? side : 0);
    top = anchorY - (north ? side : 0);

    return normalize(left, top, side, width, height);
  }

  static int[] pixels(float[] normalized, int width, int height) {
    int maximum = Math.min(width, height);
    // The size comes from the horizontal span only and is clamped to between 1 and the shorter
    // image side, so the origin clamps below always leave room for it.
    int pixels =
        Math.max(1, Math.min(maximum, Math.round((normalized[2] - normalized[0]) * width)));

    return new int[] {
      Math.max(0, Math.min(width - pixels, Math.round(normalized[0] * width))),
      Math.max(0, Math.min(height - pixels, Math.round(normalized[1] * height))),
      pixels
    };
  }

  private static float clamp(float value, float minimum, float maximum) {
    return Math.max(minimum, Math.min(maximum, value));
  }

  private static float[] normalize(
      float left, float top, float side, int width, int height) {
    return new float[] {
      left / width,
      top / height,
      (left + side) / width,
      (top + side) / height
    };
  }
}
