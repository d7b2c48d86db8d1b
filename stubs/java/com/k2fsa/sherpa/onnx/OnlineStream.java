/*
 * Stand-in for sherpa-onnx's OnlineStream (com.k2fsa.sherpa.onnx), which has no served package:
 * collects the waveform that SpeakerEmbeddingExtractor.compute reads.
 */
package com.k2fsa.sherpa.onnx;

import java.util.Arrays;

public final class OnlineStream {
    float[] samples = new float[0];
    int size;
    int sampleRate;
    boolean finished;

    OnlineStream() {}

    public void acceptWaveform(float[] waveform, int sampleRate) {
        if (finished) throw new IllegalStateException("Input already finished");
        if (size + waveform.length > samples.length) {
            samples = Arrays.copyOf(samples, Math.max(size + waveform.length, samples.length * 2));
        }
        System.arraycopy(waveform, 0, samples, size, waveform.length);
        size += waveform.length;
        this.sampleRate = sampleRate;
    }

    public void inputFinished() {
        finished = true;
    }

    /** Wipes the buffered audio. */
    public void release() {
        Arrays.fill(samples, 0f);
        samples = new float[0];
        size = 0;
    }
}
