/*
 * Keeps the latest seconds of a 16 kHz, 16-bit byte stream in a ring, 32 bytes per millisecond,
 * and returns millisecond ranges as little-endian samples with padding around them. Reads whose
 * start has already been overwritten return null.
 */
package com.shop.fasttranslate;

/**
 * 环形 PCM 历史。保存按时间续写的字节流，可按毫秒区间取回对应音频。
 * 容量外的历史自然淘汰。
 */
final class PcmHistory {
  private final byte[] ring;
  private long written;

  PcmHistory(int seconds) {
    ring = new byte[seconds * 16000 * 2];
  }

  synchronized void append(byte[] data, int length) {
    for (int i = 0; i < length; i++) {
      ring[(int) ((written + i) % ring.length)] = data[i];
    }
    written += length;
  }

  synchronized short[] slice(long startMs, long endMs) {
    if (startMs < 0 || endMs <= startMs || endMs > written / 32 + 1000
        || endMs - startMs > ring.length / 32) {
      return null;
    }
    // Pads 200 ms before and 100 ms after, clamped to the stream: 1000–1500 ms becomes bytes
    // 25600–51200, which is 12800 samples.
    long start = Math.max(0, startMs - 200) * 32;
    long end = Math.min(written, (endMs + 100) * 32);
    return copy(start, end);
  }

  /** 复核使用较长前后文，上限为 8 秒音频。 */
  synchronized short[] reviewSlice(long startMs, long endMs) {
    if (startMs < 0 || endMs <= startMs || endMs > written / 32) return null;
    long start = Math.max(0, startMs - 200) * 32;
    long end = Math.min(written, (endMs + 200) * 32);
    if (end - start > 8 * 16000 * 2) return null;
    return copy(start, end);
  }

  private short[] copy(long start, long end) {
    // Null when the oldest byte needed lies before written minus capacity, meaning it has been
    // overwritten.
    if (start < Math.max(0, written - ring.length) || start >= end ||
        end - start > ring.length) return null;
    short[] pcm = new short[(int) ((end - start) / 2)];
    for (int i = 0; i < pcm.length; i++) {
      int low = ring[(int) ((start + i * 2L) % ring.length)] & 0xff;
      int high = ring[(int) ((start + i * 2L + 1) % ring.length)] & 0xff;
      pcm[i] = (short) ((high << 8) | low);
    }
    return pcm;
  }
}
