/*
 * Sizes a circle to 86% of the shorter side and places it 30% down the spare height, at least 1
 * from the top; the content methods round its bounds inward.
 */
package com.shop.fasttranslate;

final class AvatarCircle {

  private AvatarCircle() {}

  static float side(int width, int height) {
    return Math.min(width, height) * 0.86f;
  }

  static float top(int height, float side) {
    return Math.max(1f, (height - side) * 0.30f);
  }

  static int contentTop(int height) {
    return (int) Math.ceil(top(height, side(height, height)));
  }

  static int contentBottom(int height) {
    float side = side(height, height), top = top(height, side);
    return (int) Math.floor(top + side);
  }
}
