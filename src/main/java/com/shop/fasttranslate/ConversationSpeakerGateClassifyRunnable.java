/*
 * Packages the arguments of one classification call so that the call can be posted to a thread or
 * executor and made later, unchanged and in the same order, as a single onClassifySamples call on
 * the gate. It keeps no state of its own beyond the captured values.
 */
package com.shop.fasttranslate;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicBoolean;

final class ConversationSpeakerGateClassifyRunnable implements Runnable {
    private final ConversationSpeakerGate gate;
    /**
     * The caller's own AtomicBoolean instance is stored and handed on, so any change the gate or
     * another holder makes to it is seen by all of them.
     */
    private final AtomicBoolean finished;
    private final long startMillis;
    /**
     * Both arrays are kept by reference, not copied, so writes made to them after construction but
     * before run executes reach the gate.
     */
    private final short[] samples;
    private final int offset;
    private final short[] reference;
    private final long referenceStart;
    private final float[][] embeddings;
    private final long endMillis;
    /**
     * Raw ScheduledFuture, carried through untouched; this class neither cancels nor inspects it.
     */
    private final ScheduledFuture timeout;
    private final ConversationSpeakerGate.Callback callback;

    ConversationSpeakerGateClassifyRunnable(ConversationSpeakerGate gate,
                                            AtomicBoolean finished,
                                            long startMillis,
                                            short[] samples,
                                            int offset,
                                            short[] reference,
                                            long referenceStart,
                                            float[][] embeddings,
                                            long endMillis,
                                            ScheduledFuture timeout,
                                            ConversationSpeakerGate.Callback callback) {
        this.gate = gate;
        this.finished = finished;
        this.startMillis = startMillis;
        this.samples = samples;
        this.offset = offset;
        this.reference = reference;
        this.referenceStart = referenceStart;
        this.embeddings = embeddings;
        this.endMillis = endMillis;
        this.timeout = timeout;
        this.callback = callback;
    }

    @Override
    public void run() {
        // Does no checks of its own on finished or timeout and forwards every field in constructor
        // order.
        gate.onClassifySamples(finished, startMillis, samples, offset, reference,
                referenceStart, embeddings, endMillis, timeout, callback);
    }
}
