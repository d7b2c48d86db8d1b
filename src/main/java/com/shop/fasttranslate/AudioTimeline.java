/*
 * Keeps clip durations and their running start times so playback can be converted between a clip
 * offset, overall elapsed milliseconds and an int seek-bar value. The constructor and setDuration
 * both go through rebuild, which recomputes starts and total together.
 */
package com.shop.fasttranslate;

final class AudioTimeline {
  private final long[] durations;
  private final long[] starts;
  private long total;

  AudioTimeline(long[] initial) {
    durations = initial.clone();
    starts = new long[durations.length];

    for (int i = 0; i < durations.length; i++) {
      // Positive durations keep the start times strictly increasing, which the binary search in
      // locate relies on.
      if (durations[i] <= 0) throw new IllegalArgumentException("Audio duration must be positive");
    }

    rebuild();
  }

  private void rebuild() {
    total = 0;

    for (int i = 0; i < durations.length; i++) {
      starts[i] = total;
      // Checked before adding so the running total cannot wrap past Long.MAX_VALUE.
      if (durations[i] > Long.MAX_VALUE - total)
        throw new IllegalArgumentException("Audio duration overflow");

      total += durations[i];
    }
  }

  void setDuration(int clip, long durationMillis) {
    // Non-positive values are ignored rather than rejected, and an unchanged value skips the
    // rebuild.
    if (durationMillis <= 0 || durations[clip] == durationMillis) return;
    durations[clip] = durationMillis;
    rebuild();
  }

  long totalMs() {
    return total;
  }

  long elapsedMs(int clip, long offset) {
    return starts[clip] + Math.max(0, Math.min(offset, durations[clip]));
  }

  Position locate(long elapsed) {
    if (durations.length == 0) throw new IllegalStateException("No audio");
    // Clamping to total - 1 maps the very end into the last clip: durations {1000, 2000} give
    // starts {0, 1000}, so locate(3000) returns clip 1 at offset 1999.
    long target = Math.max(0, Math.min(elapsed, total - 1));
    int low = 0;
    int high = starts.length - 1;

    // Find the last clip whose start is not after the target.
    while (low < high) {
      // Rounding the midpoint up lets low = mid always shrink the range.
      int mid = (low + high + 1) >>> 1;
      if (starts[mid] <= target) low = mid;
      else high = mid - 1;
    }

    return new Position(low, target - starts[low]);
  }

  int seekMaximum() {
    return (int) Math.min(total, Integer.MAX_VALUE);
  }

  // Timelines longer than an int are scaled down to the seek bar's range.
  int seekProgress(long elapsed) {
    long target = Math.max(0, Math.min(elapsed, total));
    if (total <= Integer.MAX_VALUE) return (int) target;
    return (int) Math.round((double) target / total * Integer.MAX_VALUE);
  }

  long elapsedAtProgress(int progress) {
    int target = Math.max(0, Math.min(progress, seekMaximum()));
    if (total <= Integer.MAX_VALUE) return target;
    return Math.round(target / (double) Integer.MAX_VALUE * total);
  }

  static final class Position {
    final int clipIndex;
    final long offsetMs;

    Position(int clipIndex, long offsetMs) {
      this.clipIndex = clipIndex;
      this.offsetMs = offsetMs;
    }
  }
}
