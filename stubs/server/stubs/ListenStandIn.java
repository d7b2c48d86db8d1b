/*
 * Stands in for the relay's speech-recognition socket (wss relay.example/v1/listen), which
 * CloudSpeechController opens for hold-to-talk and live captions. No recognition engine is rebuilt
 * here. The socket speaks the relay's protocol: "ready" (16 kHz mono) on open; the client's binary
 * frames of 16-bit little-endian PCM are cut into utterances by frame energy (a 40 ms frame louder
 * than -45 dBFS is voice, 480 ms below it ends the utterance); each utterance is announced
 * ("utterance"), then reported as a partial "transcript" every 400 ms of speech and a complete one
 * when it ends. Its text is computed from the audio heard: the utterance's duration and mean level
 * in the account's language (zh or ru). The client's {"type":"finish"} completes the open
 * utterance and is answered with "finished"; anything else is answered with an "error".
 * StandInServer hands `GET /v1/listen` of a paying session here.
 */
package stubs;

import java.util.Locale;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;

final class ListenStandIn extends WebSocketListener {
    private static final int RATE = 16_000, FRAME = 640;
    private static final double VOICE = 32768 * Math.pow(10, -45 / 20.0);

    private final String language;
    private final short[] frame = new short[FRAME];
    private int filled, nextId;
    /**
     * Samples heard so far; the open utterance's id (0 when none), first sample and end of its
     * last voiced frame; the end its last transcript covered; its voiced sum of squares.
     */
    private long heard, id, begin, end, reported;
    private double energy;

    private ListenStandIn(String language) { this.language = "ru".equals(language) ? "ru" : "zh"; }

    static MockResponse upgrade(String language) {
        return new MockResponse().withWebSocketUpgrade(new ListenStandIn(language));
    }

    @Override public void onOpen(WebSocket socket, Response response) {
        send(socket, "type", "ready", "sampleRate", RATE, "channels", 1,
                "model", "qwen-audio-3.1-asr-flash-streaming");
    }

    @Override public void onMessage(WebSocket socket, ByteString bytes) {
        if (bytes.size() % 2 != 0) { send(socket, "type", "error", "code", "INVALID_AUDIO"); return; }
        for (int i = 0; i < bytes.size(); i += 2) {
            frame[filled++] = (short) ((bytes.getByte(i) & 0xff) | bytes.getByte(i + 1) << 8);
            if (filled == FRAME) { frame(socket); filled = 0; }
        }
    }

    @Override public void onMessage(WebSocket socket, String text) {
        String type;
        try { type = new JSONObject(text).optString("type"); } catch (JSONException e) { type = ""; }
        if (!"finish".equals(type)) { send(socket, "type", "error", "code", "INVALID_MESSAGE"); return; }
        if (id != 0) transcript(socket, true);
        send(socket, "type", "finished");
    }

    @Override public void onClosing(WebSocket socket, int code, String reason) { socket.close(code, null); }

    /** One 40 ms frame: voice opens or extends the utterance, a long enough pause completes it. */
    private void frame(WebSocket socket) {
        double sum = 0;
        for (short sample : frame) sum += (double) sample * sample;
        boolean voice = Math.sqrt(sum / FRAME) >= VOICE;
        heard += FRAME;
        if (voice && id == 0) {
            id = ++nextId;
            begin = heard - FRAME;
            energy = 0;
            reported = begin;
            send(socket, "type", "utterance", "id", id);
        }
        if (id == 0) return;
        if (voice) { end = heard; energy += sum; }
        if (!voice && heard - end >= RATE * 480L / 1000) transcript(socket, true);
        else if (voice && end - reported >= RATE * 400L / 1000) transcript(socket, false);
    }

    private void transcript(WebSocket socket, boolean complete) {
        double seconds = (end - begin) / (double) RATE;
        long db = Math.round(20 * Math.log10(Math.max(1, Math.sqrt(energy / Math.max(1, end - begin))) / 32768));
        String text = "ru".equals(language)
                ? String.format(new Locale("ru"), "Фраза длится %.1f с, громкость %d дБ", seconds, db)
                : String.format(Locale.ROOT, "这句话长%.1f秒，音量%d分贝", seconds, db);
        send(socket, "type", "transcript", "id", id, "text", text, "complete", complete,
                "language", language, "beginMs", begin * 1000 / RATE, "endMs", end * 1000 / RATE);
        reported = end;
        if (complete) id = 0;
    }

    private static void send(WebSocket socket, Object... pairs) {
        JSONObject event = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) event.put((String) pairs[i], pairs[i + 1]);
        } catch (JSONException impossible) {
            throw new AssertionError(impossible);
        }
        socket.send(event.toString());
    }
}
