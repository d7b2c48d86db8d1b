/*
 * Checks ConversationSpeakerGate through a fake engine whose embedding depends only on a clip's
 * first sample. enroll and classify report through a callback, so the helpers wait on a queue for
 * up to 5 s. The test enrolls two voices, then enables the filter and judges several clips.
 * Finally it clears the gate, which turns the filter off, and checks that close reaches the
 * engine.
 */
package com.shop.fasttranslate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConversationSpeakerGateTest {
    private static final int RATE = 16000;
    /** Voices, told apart by the engine from the first sample. */
    private static final short ANNA = 1, ANNA_AGAIN = 2, BORIS = 3, STRANGER = 4, UNCLEAR = 5, NOISE = 6;

    /** A fake engine: each voice has a fixed direction; noise cannot be embedded. */
    private static final class Voices implements ConversationSpeakerGate.Engine {
        final CountDownLatch closed = new CountDownLatch(1);

        @Override public float[] embed(short[] pcm, int sampleRate) {
            switch (pcm[0]) {
                // Against ANNA, the direction of ANNA_AGAIN has cosine 0.9/√0.9 ≈ 0.95, and
                // UNCLEAR has 0.4/√1.16 ≈ 0.37; STRANGER is at cosine 0 to both enrolled voices.
                case ANNA: return new float[] {2, 0, 0};
                case ANNA_AGAIN: return new float[] {0.9f, 0.3f, 0};
                case BORIS: return new float[] {0, 5, 0};
                case STRANGER: return new float[] {0, 0, 1};
                case UNCLEAR: return new float[] {0.4f, 0, 1};
                // Sample 0, and NOISE, hit this branch, which the gate reports as
                // "embedding_failed".
                default: throw new IllegalArgumentException("not speech");
            }
        }

        @Override public void close() {
            closed.countDown();
        }
    }

    @Test
    public void twoEnrolledVoicesAreKeptAndOtherSpeakersDropped() throws Exception {
        Voices engine = new Voices();
        ConversationSpeakerGate gate = new ConversationSpeakerGate(engine);
        // Enabling is refused with no voices and with one; it is accepted only once two are
        // enrolled.
        assertFalse(gate.setEnabled(true));

        assertEnrolled(enroll(gate, 0, ANNA), true, "enrolled", 1);
        // ANNA_AGAIN is too close to ANNA for a second slot, so the count stays at 1.
        assertEnrolled(enroll(gate, 1, ANNA_AGAIN), false, "ambiguous_enrollment", 1);
        assertFalse(gate.setEnabled(true));
        assertEnrolled(enroll(gate, 1, BORIS), true, "enrolled", 2);
        assertTrue(gate.setEnabled(true));

        assertDecision(classify(gate, speech(ANNA, 2)), true, ConversationSpeakerGate.Outcome.MATCHED, 0);
        assertDecision(classify(gate, speech(BORIS, 3)), true, ConversationSpeakerGate.Outcome.MATCHED, 1);
        assertDecision(classify(gate, speech(STRANGER, 2)), false, ConversationSpeakerGate.Outcome.REJECTED, -1);
        assertDecision(classify(gate, speech(UNCLEAR, 2)), true, ConversationSpeakerGate.Outcome.UNCERTAIN, -1);
        assertEquals("embedding_failed", classify(gate, speech(NOISE, 2)).reason);
        // RATE - 1 samples is one sample short of a second, which gives "too_short".
        assertEquals("too_short", classify(gate, Arrays.copyOf(speech(STRANGER, 1), RATE - 1)).reason);
        // Over 8 s the first and the last 8 s are both judged: a stranger, then Boris.
        short[] long10 = speech(STRANGER, 10);
        // The first 2 s are the stranger and the rest is Boris. The last 8 s are all Boris. The
        // first 8 s embed as the stranger, because only pcm[0] is read. The clip is allowed as
        // slot 1.
        Arrays.fill(long10, 2 * RATE, long10.length, BORIS);
        assertDecision(classify(gate, long10), true, ConversationSpeakerGate.Outcome.MATCHED, 1);

        gate.clear();
        assertEquals(0, gate.getRegisteredCount());
        assertFalse(gate.isEnabled());
        // After clear, no voices are left and the filter is off, so classify reports "filter_off".
        assertEquals("filter_off", classify(gate, speech(STRANGER, 2)).reason);
        gate.close();
        // The latch waits because the engine's close may run on another thread.
        assertTrue(engine.closed.await(5, TimeUnit.SECONDS));
    }

    private static short[] speech(short voice, int seconds) {
        short[] pcm = new short[seconds * RATE];
        Arrays.fill(pcm, voice);
        return pcm;
    }

    private static ConversationSpeakerGate.Enrollment enroll(ConversationSpeakerGate gate, int slot, short voice)
            throws InterruptedException {
        LinkedBlockingQueue<ConversationSpeakerGate.Enrollment> result = new LinkedBlockingQueue<>();
        short[] pcm = speech(voice, 5);
        gate.enroll(slot, pcm, RATE, result::add);
        // If the gate read the buffer after enroll returned, it would see zeros, which the engine
        // rejects, so the enrollment would fail.
        Arrays.fill(pcm, (short) 0);  // the caller wipes its buffer as soon as enroll returns
        return result.poll(5, TimeUnit.SECONDS);
    }

    private static ConversationSpeakerGate.Decision classify(ConversationSpeakerGate gate, short[] pcm)
            throws InterruptedException {
        LinkedBlockingQueue<ConversationSpeakerGate.Decision> result = new LinkedBlockingQueue<>();
        gate.classify(1, pcm, RATE, result::add);
        return result.poll(5, TimeUnit.SECONDS);
    }

    private static void assertEnrolled(ConversationSpeakerGate.Enrollment e, boolean success, String reason, int count) {
        assertNotNull(e);
        assertEquals(reason, e.reason);
        assertEquals(success, e.success);
        assertEquals(count, e.registeredCount);
    }

    private static void assertDecision(ConversationSpeakerGate.Decision d, boolean allow,
                                       ConversationSpeakerGate.Outcome outcome, int slot) {
        assertNotNull(d);
        // The reason string is passed as the message, so a wrong verdict shows why the gate
        // decided.
        assertEquals(d.reason, allow, d.allow);
        assertEquals(d.reason, outcome, d.outcome);
        assertEquals(d.reason, slot, d.matchedSlot);
    }
}
