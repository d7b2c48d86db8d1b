/*
 * Records 16 kHz mono 16-bit microphone audio on its own thread and hands it to a Listener as WAV
 * byte arrays. In live mode an adaptive noise floor splits the stream into phrases, each sent
 * through onAudio as it ends. Otherwise one recording grows until stop or a 60 second cap, with
 * periodic drafts. stop only sets flags that the loop polls, and every run ends with onLimit if
 * the cap was hit, then onClosed, all called on the recording thread.
 */
package com.shop.fasttranslate;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Process;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

final class TrialMicrophone {
  interface Listener {
    void onAudio(TrialMicrophone source, byte[] wav);

    void onDraft(TrialMicrophone source, byte[] wav);

    void onLimit(TrialMicrophone source);

    void onFailure(TrialMicrophone source, String message);

    void onClosed(TrialMicrophone source);
  }

  static final int RATE = 16_000;

  final String captureId;
  final boolean live;
  private final Listener listener;
  private AudioRecord recorder;
  /**
   * Written by stop from any thread and polled once per read; discard only ever goes from false to
   * true.
   */
  volatile boolean stopping;
  volatile boolean discard;
  /**
   * Set before each onDraft and never cleared in this class, so no further draft is sent until the
   * listener side resets it.
   */
  volatile boolean draftPending;
  volatile float level;

  TrialMicrophone(boolean live, Listener listener, String captureId) {
    this.live = live;
    this.listener = listener;
    this.captureId = captureId;
  }

  boolean peerVoice() {
    return !captureId.isEmpty();
  }

  void start() {
    new Thread(this::record, "wane-trial-microphone").start();
  }

  void stop(boolean discardUtterance) {
    discard |= discardUtterance;
    stopping = true;
  }

  private void record() {
    Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
    ByteArrayOutputStream utterance = new ByteArrayOutputStream();
    // 1280 bytes is 640 samples, or 40 ms at 16 kHz, and all the timing below counts in these
    // chunks.
    byte[] chunk = new byte[1280];
    long voicedMillis = 0;
    long silentMillis = 0;
    long draftMillis = SystemClock.elapsedRealtime();
    double noiseFloor = 180;
    byte[] lookbackAudio = new byte[0];
    boolean voiceStarted = false;
    boolean limitReached = false;
    try {
      if (stopping) return;
      int minimum = AudioRecord.getMinBufferSize(
          RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
      if (minimum <= 0) throw new IllegalStateException();
      // Asks for at least 6400 bytes (RATE*4/10), which is 200 ms of audio, or twice the platform
      // minimum if that is larger.
      recorder = new AudioRecord(
          MediaRecorder.AudioSource.VOICE_RECOGNITION,
          RATE,
          AudioFormat.CHANNEL_IN_MONO,
          AudioFormat.ENCODING_PCM_16BIT,
          Math.max(minimum * 2, RATE * 4 / 10));
      if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
        throw new IllegalStateException();
      }
      recorder.startRecording();
      if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
        throw new IllegalStateException();
      }
      while (!stopping) {
        int read = recorder.read(chunk, 0, chunk.length);
        if (read <= 0) throw new IllegalStateException();
        double squares = 0;
        for (int index = 0; index + 1 < read; index += 2) {
          short sample = (short) ((chunk[index] & 0xff) | (chunk[index + 1] << 8));
          squares += sample * (double) sample;
        }
        double rms = Math.sqrt(squares / Math.max(1, read / 2));
        level = peerVoice()
            ? HoldAudioLevel.rms((float) (rms / 32768))
            : (float) Math.min(1, rms / 6_500);
        int milliseconds = read * 1000 / (RATE * 2);
        long now = SystemClock.elapsedRealtime();
        if (live) {
          // The threshold is 2.6 times the noise floor, clamped to 270..1300; with the starting
          // floor of 180 it is 468.
          boolean voiced = rms > Math.max(270, Math.min(1_300, noiseFloor * 2.6));
          if (!voiceStarted && !voiced) {
            // The floor adapts only during silence before a phrase, so speech never raises it.
            noiseFloor = noiseFloor * 0.98 + rms * 0.02;
            // Keeps the last 8000 bytes (250 ms) so the onset before the first voiced chunk is not
            // clipped.
            byte[] retained = new byte[Math.min(8_000, lookbackAudio.length + read)];
            int keep = retained.length - read;
            if (keep > 0) {
              System.arraycopy(
                  lookbackAudio, lookbackAudio.length - keep, retained, 0, keep);
            }
            System.arraycopy(chunk, 0, retained, Math.max(0, keep), read);
            lookbackAudio = retained;
            continue;
          }
          if (!voiceStarted) {
            voiceStarted = true;
            utterance.write(lookbackAudio, 0, lookbackAudio.length);
            lookbackAudio = new byte[0];
          }
          utterance.write(chunk, 0, read);
          voicedMillis += milliseconds;
          // silentMillis holds the time of the last voiced chunk, which is first set by the chunk
          // that started the phrase.
          if (voiced) silentMillis = now;
          // A phrase ends after 620 ms with no voiced chunk once 330 ms (quiet chunks included) is
          // buffered, or at 14 s in any case.
          if ((now - silentMillis >= 620 && voicedMillis >= 330)
              || voicedMillis >= 14_000) {
            // Hand over each finished phrase and keep listening.
            if (!discard) listener.onAudio(this, wav(utterance.toByteArray()));
            utterance.reset();
            voiceStarted = false;
            voicedMillis = 0;
          }
        } else {
          utterance.write(chunk, 0, read);
          // Drafts go out at most every 3 s and one at a time, only on a chunk louder than rms 130
          // while the recording is at most 18 s (576000 bytes); peer-voice captures never draft.
          if (!peerVoice()
              && now - draftMillis >= 3_000
              && !draftPending
              && rms > 130
              && utterance.size() <= RATE * 2 * 18) {
            draftPending = true;
            draftMillis = now;
            listener.onDraft(this, wav(utterance.toByteArray()));
          }
          // 60 s at 32000 bytes per second is 1920000 bytes.
          if (utterance.size() >= RATE * 2 * 60) {
            limitReached = true;
            break;
          }
        }
      }
      // The minimum is 6400 bytes (200 ms) in live mode and 1600 bytes (50 ms) otherwise; a
      // discarded stop sends nothing and reports no failure.
      if (!discard && utterance.size() >= RATE * 2 / (live ? 5 : 20)) {
        listener.onAudio(this, wav(utterance.toByteArray()));
      } else if (!discard && !live) {
        listener.onFailure(this, "录音太短，请按住再说一句。");
      }
    } catch (RuntimeException ignored) {
      // A failure that happens while stopping is not reported.
      if (!stopping) listener.onFailure(this, "无法使用麦克风，请检查录音权限或稍后再试。");
    } finally {
      // Also runs after the early return, so each started thread ends with onClosed.
      if (recorder != null) {
        try {
          recorder.stop();
        } catch (RuntimeException ignored) {
        }
        recorder.release();
      }
      if (limitReached) listener.onLimit(this);
      listener.onClosed(this);
    }
  }

  private static byte[] wav(byte[] pcm) {
    // Prepends a 44-byte RIFF header with PCM format 1, one channel, 16000 Hz, byte rate 32000,
    // block align 2 and 16 bits; the RIFF size is 36 plus the data length.
    ByteBuffer header = ByteBuffer.allocate(44 + pcm.length).order(ByteOrder.LITTLE_ENDIAN);
    // ASCII chunk tags ("RIFF", "WAVE", "fmt ", "data") as little-endian ints.
    header.putInt(0x46464952).putInt(36 + pcm.length).putInt(0x45564157)
        .putInt(0x20746d66).putInt(16).putShort((short) 1).putShort((short) 1)
        .putInt(RATE).putInt(RATE * 2).putShort((short) 2).putShort((short) 16)
        .putInt(0x61746164).putInt(pcm.length).put(pcm);
    return header.array();
  }
}
