/*
 * Stand-in for sherpa-onnx's SpeakerEmbeddingExtractor (com.k2fsa.sherpa.onnx), which has no served
 * package and needs a native library and an ONNX model. This one loads no model: the embedding is
 * computed from the samples themselves. The audio is cut into 512-sample Hann-windowed frames (hop
 * 256); for the frames holding speech (energy above a tenth of the mean) the log energies of 32
 * mel-spaced bands are averaged, with their spread, into 64 values. The band means are taken
 * relative to their own average, so loudness does not count, and the vector has unit length, so
 * two embeddings compare by their dot product (cosine similarity).
 */
package com.k2fsa.sherpa.onnx;

import android.content.res.AssetManager;

public final class SpeakerEmbeddingExtractor {
    private static final int FRAME = 512;
    private static final int HOP = 256;
    private static final int BANDS = 32;
    /** isReady needs at least this many frames. */
    private static final int MIN_FRAMES = 10;

    private boolean released;

    public SpeakerEmbeddingExtractor(AssetManager assets, SpeakerEmbeddingExtractorConfig config) {}

    public OnlineStream createStream() {
        if (released) throw new IllegalStateException("Extractor released");
        return new OnlineStream();
    }

    public boolean isReady(OnlineStream stream) {
        return stream.finished && stream.sampleRate > 0 && stream.size >= FRAME + (MIN_FRAMES - 1) * HOP;
    }

    public float[] compute(OnlineStream stream) {
        if (released) throw new IllegalStateException("Extractor released");
        if (!isReady(stream)) throw new IllegalStateException("Stream not ready");
        int frames = (stream.size - FRAME) / HOP + 1;
        // Band edges in FFT bins, evenly spaced on the mel scale from 50 Hz to the Nyquist frequency.
        int[] edges = new int[BANDS + 1];
        double low = mel(50), high = mel(stream.sampleRate / 2.0);
        for (int band = 0; band <= BANDS; band++) {
            double hz = 700 * (Math.pow(10, (low + (high - low) * band / BANDS) / 2595) - 1);
            edges[band] = Math.min(FRAME / 2, (int) Math.round(hz * FRAME / stream.sampleRate));
            if (band > 0 && edges[band] <= edges[band - 1]) edges[band] = Math.min(FRAME / 2, edges[band - 1] + 1);
        }
        double[][] logs = new double[frames][BANDS];
        double[] energy = new double[frames];
        double[] re = new double[FRAME], im = new double[FRAME];
        double total = 0;
        for (int frame = 0; frame < frames; frame++) {
            for (int i = 0; i < FRAME; i++) {
                re[i] = stream.samples[frame * HOP + i] * (0.5 - 0.5 * Math.cos(2 * Math.PI * i / (FRAME - 1)));
                im[i] = 0;
            }
            fft(re, im);
            for (int band = 0; band < BANDS; band++) {
                double power = 0;
                for (int bin = edges[band]; bin < Math.max(edges[band + 1], edges[band] + 1); bin++) {
                    power += re[bin] * re[bin] + im[bin] * im[bin];
                }
                energy[frame] += power;
                logs[frame][band] = Math.log(power + 1e-10);
            }
            total += energy[frame];
        }
        double[] sum = new double[BANDS], squares = new double[BANDS];
        int used = 0;
        for (int frame = 0; frame < frames; frame++) {
            if (energy[frame] < 0.1 * total / frames) continue;
            used++;
            for (int band = 0; band < BANDS; band++) {
                sum[band] += logs[frame][band];
                squares[band] += logs[frame][band] * logs[frame][band];
            }
        }
        float[] embedding = new float[BANDS * 2];
        if (used == 0) return embedding;
        double average = 0;
        for (double value : sum) average += value / used / BANDS;
        double norm = 0;
        for (int band = 0; band < BANDS; band++) {
            double mean = sum[band] / used;
            embedding[band] = (float) (mean - average);
            embedding[BANDS + band] = (float) Math.sqrt(Math.max(0, squares[band] / used - mean * mean));
            norm += embedding[band] * embedding[band] + embedding[BANDS + band] * embedding[BANDS + band];
        }
        if (norm > 0) for (int i = 0; i < embedding.length; i++) embedding[i] /= (float) Math.sqrt(norm);
        return embedding;
    }

    public void release() {
        released = true;
    }

    private static double mel(double hz) {
        return 2595 * Math.log10(1 + hz / 700);
    }

    /** In-place radix-2 FFT; the length is a power of two. */
    private static void fft(double[] re, double[] im) {
        int n = re.length;
        for (int i = 1, j = 0; i < n; i++) {
            int bit = n >> 1;
            for (; (j & bit) != 0; bit >>= 1) j ^= bit;
            j |= bit;
            if (i < j) {
                double t = re[i]; re[i] = re[j]; re[j] = t;
                t = im[i]; im[i] = im[j]; im[j] = t;
            }
        }
        for (int length = 2; length <= n; length <<= 1) {
            double angle = -2 * Math.PI / length;
            for (int start = 0; start < n; start += length) {
                for (int k = 0; k < length / 2; k++) {
                    double c = Math.cos(angle * k), s = Math.sin(angle * k);
                    int a = start + k, b = a + length / 2;
                    double xr = re[b] * c - im[b] * s, xi = re[b] * s + im[b] * c;
                    re[b] = re[a] - xr; im[b] = im[a] - xi;
                    re[a] += xr; im[a] += xi;
                }
            }
        }
    }
}
