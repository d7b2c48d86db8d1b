/*
 * Stand-in for sherpa-onnx's SpeakerEmbeddingExtractorConfig (com.k2fsa.sherpa.onnx), which has no
 * served package. The stand-in extractor loads no model, so the settings are only kept.
 */
package com.k2fsa.sherpa.onnx;

public final class SpeakerEmbeddingExtractorConfig {
    public final String model;
    public final int numThreads;
    public final boolean debug;
    public final String provider;

    public SpeakerEmbeddingExtractorConfig(String model, int numThreads, boolean debug, String provider) {
        this.model = model;
        this.numThreads = numThreads;
        this.debug = debug;
        this.provider = provider;
    }
}
