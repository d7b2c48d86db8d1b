/*
 * Captures the arguments for one onEnrollSamples call on the gate and makes that call when run.
 * Despite the class name, run itself does nothing time-based: the deadline and the timeout future
 * are only carried along to the gate.
 */
package com.shop.fasttranslate;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicBoolean;

final class ConversationSpeakerGateTimeoutRunnable implements Runnable {
    private final ConversationSpeakerGate gate;
    private final AtomicBoolean finished;
    private final long startMillis;
    /**
     * Stored by reference; the gate receives the same array together with offset and length
     * marking the slice to use.
     */
    private final short[] samples;
    private final int offset;
    private final int length;
    /**
     * A plain long passed on as is; the clock it is measured against is decided by the gate.
     */
    private final long deadline;
    private final ScheduledFuture timeout;
    private final ConversationSpeakerGate.Callback callback;

    ConversationSpeakerGateTimeoutRunnable(ConversationSpeakerGate gate,
                                           AtomicBoolean finished,
                                           long startMillis,
                                           short[] samples,
                                           int offset,
                                           int length,
                                           long deadline,
                                           ScheduledFuture timeout,
                                           ConversationSpeakerGate.Callback callback) {
        this.gate = gate;
        this.finished = finished;
        this.startMillis = startMillis;
        this.samples = samples;
        this.offset = offset;
        this.length = length;
        this.deadline = deadline;
        this.timeout = timeout;
        this.callback = callback;
    }

    @Override
    public void run() {
        // The finished object is the caller's instance, so whatever the gate does with it is
        // shared with every other holder.
        gate.onEnrollSamples(finished, startMillis, samples, offset, length, deadline, timeout, callback);
    }
}
