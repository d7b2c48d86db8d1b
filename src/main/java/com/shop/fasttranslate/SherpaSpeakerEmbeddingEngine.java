/*
 * Turns 16 kHz PCM clips into speaker embedding vectors, using an ONNX model loaded from app
 * assets, and serves as an engine for ConversationSpeakerGate. The extractor is built once in the
 * constructor and released in close. After close, embed always throws.
 */
package com.shop.fasttranslate;

import android.content.res.AssetManager;
import android.os.Build;

import com.k2fsa.sherpa.onnx.OnlineStream;
import com.k2fsa.sherpa.onnx.SpeakerEmbeddingExtractor;
import com.k2fsa.sherpa.onnx.SpeakerEmbeddingExtractorConfig;

import java.util.Arrays;

public final class SherpaSpeakerEmbeddingEngine implements ConversationSpeakerGate.Engine {
    public static final String MODEL_ASSET =
            "3dspeaker_speech_campplus_sv_zh_en_16k-common_advanced.onnx";
    private SpeakerEmbeddingExtractor extractor;

    public SherpaSpeakerEmbeddingEngine(AssetManager assets) {
        if (assets == null) throw new IllegalArgumentException("Missing model assets");
        if (Build.VERSION.SDK_INT < 27) {
            throw new UnsupportedOperationException("speaker_model_requires_android_8_1");
        }
        extractor = new SpeakerEmbeddingExtractor(assets,
                new SpeakerEmbeddingExtractorConfig(MODEL_ASSET, 1, false, "cpu"));
    }

    @Override
    public float[] embed(short[] pcm, int sampleRate) {
        // Accepts only 16 kHz audio of 1 to 8 seconds, which is 16000 to 128000 samples.
        if (extractor == null || pcm == null || sampleRate != 16000
                || pcm.length < 16000 || pcm.length > 128000) {
            throw new IllegalArgumentException("Invalid speaker audio");
        }
        float[] floats = new float[pcm.length];
        // Scales signed 16-bit samples into the range -1 to 1. For example, -32768 becomes -1.0
        // and 16384 becomes 0.5.
        for (int i = 0; i < pcm.length; i++) floats[i] = pcm[i] / 32768.0f;
        OnlineStream stream = extractor.createStream();
        try {
            stream.acceptWaveform(floats, sampleRate);
            stream.inputFinished();
            if (!extractor.isReady(stream)) throw new IllegalArgumentException("Speaker audio not ready");
            return extractor.compute(stream);
        } finally {
            // The float copy of the audio is zeroed and the native stream is released on every
            // path, including when the audio is not ready.
            Arrays.fill(floats, 0f);
            stream.release();
        }
    }

    @Override
    public void close() {
        if (extractor != null) {
            extractor.release();
            extractor = null;
        }
    }
}
