/*
 * Cuts a PCM16 byte stream into fixed segments of sampleRate × segmentSeconds samples and passes
 * each to a Listener. append fills the buffer and emits an "interval" segment whenever it is full.
 * finish emits any partial remainder under the caller's reason and ends intake. The sample
 * counters are shared across all synchronized methods.
 */
package com.shop.fasttranslate;

import java.util.Arrays;

/**
 * 循环累积诊断分段，只允许完整 PCM16 字节进入缓冲区。
 */
public final class PcmDiagnosticSegments {
  /**
   * Called synchronously from append or finish while the instance lock is held.
   */
  public interface Listener {
    void onSegment(Segment segment);
  }

  public static final class Segment {
    public final String streamId;
    public final String reason;
    public final int sampleRate;
    public final long segmentIndex;
    /**
     * Half-open sample range [startSample, endSample) over all captured audio; capturedSamples is
     * passed the same value as endSample.
     */
    public final long startSample;
    public final long endSample;
    public final long capturedSamples;
    public final long sentSamples;
    public final byte[] pcm;

    private Segment(String streamId, String reason, int sampleRate,
                    long segmentIndex, long startSample, long endSample,
                    long capturedSamples, long sentSamples, byte[] pcm) {
      this.streamId = streamId;
      this.reason = reason;
      this.sampleRate = sampleRate;
      this.segmentIndex = segmentIndex;
      this.startSample = startSample;
      this.endSample = endSample;
      this.capturedSamples = capturedSamples;
      this.sentSamples = sentSamples;
      this.pcm = pcm;
    }
  }

  public static final class Snapshot {
    public final long capturedSamples;
    public final long sentSamples;
    public final boolean finished;

    private Snapshot(long capturedSamples, long sentSamples, boolean finished) {
      this.capturedSamples = capturedSamples;
      this.sentSamples = sentSamples;
      this.finished = finished;
    }
  }

  private final String streamId;
  private final int sampleRate;
  private final int capacityBytes;
  private final Listener listener;
  private byte[] buffer;
  private int bufferedBytes;
  private long capturedSamples;
  private long sentSamples;
  private long segmentIndex;
  private boolean finished;

  public PcmDiagnosticSegments(String streamId, int sampleRate, int segmentSeconds,
                               Listener listener) {
    if (streamId == null || streamId.trim().isEmpty()) {
      throw new IllegalArgumentException("streamId must not be blank");
    }
    if (sampleRate <= 0 || segmentSeconds <= 0) {
      throw new IllegalArgumentException("sampleRate and segmentSeconds must be positive");
    }
    // Two bytes per sample, so 16000 Hz × 10 s needs 320000 bytes; long arithmetic lets the check
    // catch sizes an int would overflow.
    long sampleCount = (long) sampleRate * (long) segmentSeconds;
    long bytes = sampleCount * 2L;
    if (bytes > Integer.MAX_VALUE) {
      throw new IllegalArgumentException("segment capacity exceeds the byte array limit");
    }
    if (listener == null) {
      throw new IllegalArgumentException("listener must not be null");
    }
    this.streamId = streamId;
    this.sampleRate = sampleRate;
    this.capacityBytes = (int) bytes;
    this.listener = listener;
    this.buffer = new byte[capacityBytes];
  }

  public synchronized void append(byte[] data, int length, boolean sent) {
    if (finished) return;
    // Odd lengths are rejected so no sample splits across calls or segments; after finish, input
    // is dropped before this check.
    if (data == null || length < 0 || length > data.length || (length & 1) != 0) {
      throw new IllegalArgumentException(
          "length must describe complete PCM16 samples");
    }
    int offset = 0;
    while (offset < length && !finished) {
      // emit hands the full array to the listener and clears the field, so a new buffer is
      // allocated rather than overwriting one the listener holds.
      if (buffer == null) buffer = new byte[capacityBytes];
      // One call can fill several segments: with 8-byte capacity and 4 bytes buffered, a 12-byte
      // append copies 4, emits, then copies 8 and emits again.
      int copied = Math.min(length - offset, capacityBytes - bufferedBytes);
      System.arraycopy(data, offset, buffer, bufferedBytes, copied);
      offset += copied;
      bufferedBytes += copied;
      capturedSamples += copied / 2;
      if (sent) sentSamples += copied / 2;
      if (bufferedBytes == capacityBytes) {
        emit("interval", buffer);
      }
    }
  }

  public synchronized void finish(String reason) {
    if (finished) return;
    if (reason == null || reason.trim().isEmpty()) {
      throw new IllegalArgumentException("finish reason must not be blank");
    }
    finished = true;
    if (bufferedBytes != 0) {
      // The remainder is trimmed to its filled length; the buffer then stays null because append
      // returns early once finished.
      emit(reason, Arrays.copyOf(buffer, bufferedBytes));
    }
    buffer = null;
  }

  public synchronized Snapshot snapshot() {
    return new Snapshot(capturedSamples, sentSamples, finished);
  }

  private void emit(String reason, byte[] segmentData) {
    long currentIndex = segmentIndex++;
    // Computed before bufferedBytes is reset: 48000 captured samples with 32000 bytes buffered
    // gives start 32000.
    long start = capturedSamples - bufferedBytes / 2;
    Segment segment = new Segment(streamId, reason, sampleRate, currentIndex,
        start, capturedSamples, capturedSamples, sentSamples, segmentData);
    buffer = null;
    bufferedBytes = 0;
    listener.onSegment(segment);
  }
}
