package com.shop.fasttranslate;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.AudioRecord;
import android.os.SystemClock;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import stubs.StandInServer;

/**
 * Test host part: the device's microphone. It hears a voice-like signal, 1.6 s voiced then 0.8 s
 * silent, delivered no faster than the device clock runs.
 */
final class TestMicrophone implements ShadowAudioRecord.AudioRecordSource {
    private static final int RATE = 16_000, VOICED = 25_600, PERIOD = 38_400;
    private final AudioRecord record;
    private long started = -1, next;

    private TestMicrophone(AudioRecord record) { this.record = record; }

    /** A topped-up account on the main screen, with the microphone allowed and hearing the signal. */
    static SubtitleView mainScreen(StandInServer server, String phone) throws Exception {
        AppHost.paid(server, phone);
        hear();
        MainActivity activity = AppHost.signedIn(server, phone, "Li");
        return (SubtitleView) AppHost.find(activity.getWindow().getDecorView(), SubtitleView.class::isInstance);
    }

    /** The microphone is allowed and hears the signal. */
    static void hear() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Robolectric asks for the source on every read; each recorder keeps its own.
        Map<AudioRecord, TestMicrophone> microphones = new ConcurrentHashMap<>();
        ShadowAudioRecord.setSourceProvider(record -> microphones.computeIfAbsent(record, TestMicrophone::new));
    }

    /** The voiced part's level in dBFS, as the relay reports it. */
    static String level() {
        double sum = 0;
        for (int n = 0; n < VOICED; n++) sum += (double) sample(n) * sample(n);
        return String.format(Locale.ROOT, "%d", Math.round(20 * Math.log10(Math.sqrt(sum / VOICED) / 32768)));
    }

    /** The signal at sample n: a 160 Hz voice with four harmonics during the voiced part of each period. */
    private static short sample(long n) {
        if (n % PERIOD >= VOICED) return 0;
        double t = n / (double) RATE, value = 0;
        for (int k = 1; k <= 4; k++) value += Math.sin(2 * Math.PI * 160 * k * t) / k;
        return (short) (3000 * value);
    }

    @Override
    public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
        if (started < 0) started = SystemClock.elapsedRealtime();
        long wanted = next + size / 2;
        while ((SystemClock.elapsedRealtime() - started) * RATE / 1000 < wanted) {
            if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) return 0;
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return 0;
            }
        }
        for (int i = 0; i < size / 2; i++, next++) {
            short value = sample(next);
            data[offset + 2 * i] = (byte) value;
            data[offset + 2 * i + 1] = (byte) (value >> 8);
        }
        return size / 2 * 2;
    }
}
