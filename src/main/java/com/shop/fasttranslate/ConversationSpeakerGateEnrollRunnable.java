/*
 * Defers one onEnrollFinished call on the gate, holding the shared finished flag, callback, count
 * and timestamp until run executes on whatever thread it was posted to.
 */
package com.shop.fasttranslate;

import java.util.concurrent.atomic.AtomicBoolean;

final class ConversationSpeakerGateEnrollRunnable implements Runnable {
    private final ConversationSpeakerGate gate;
    private final AtomicBoolean finished;
    private final ConversationSpeakerGate.Callback callback;
    private final int count;
    private final long timestamp;

    ConversationSpeakerGateEnrollRunnable(ConversationSpeakerGate gate,
                                          AtomicBoolean finished,
                                          ConversationSpeakerGate.Callback callback,
                                          int count,
                                          long timestamp) {
        this.gate = gate;
        this.finished = finished;
        this.callback = callback;
        this.count = count;
        this.timestamp = timestamp;
    }

    @Override
    public void run() {
        // Forwards exactly the captured values, in constructor order, and does nothing else.
        gate.onEnrollFinished(finished, callback, count, timestamp);
    }
}
