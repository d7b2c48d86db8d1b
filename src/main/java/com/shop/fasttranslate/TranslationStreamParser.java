/*
 * Incrementally parses a server-sent-event stream of chat-completion chunks, passing each text
 * delta to Events.onText and calling onComplete once at the end. read pulls characters from the
 * Reader and splits lines on LF, CR or CRLF. processLine gathers data fields until a blank line,
 * and processEvent then decodes the payload. Completion requires a stop finish reason and
 * non-blank content before the [DONE] marker. Error events, oversized frames or output, and early
 * end of stream throw StreamException with a user-facing message. Control.isActive is polled
 * throughout so a cancelled caller gets no further events. One instance holds the state of one
 * stream.
 */
package com.shop.fasttranslate;

import java.io.IOException;
import java.io.Reader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Parses a server-sent-event stream of chat-completion translation chunks. */
final class TranslationStreamParser {
    /**
     * insufficientBalance is true only for an error event whose code is INSUFFICIENT_BALANCE, so
     * callers can tell that case apart from other failures.
     */
    static final class StreamException extends IOException {
        final boolean insufficientBalance;

        StreamException(String message) {
            this(message, false);
        }

        StreamException(String message, boolean insufficientBalance) {
            super(message);
            this.insufficientBalance = insufficientBalance;
        }
    }

    /**
     * Limits both a single unterminated line and the accumulated data of one event.
     */
    private static final int MAX_FRAME_CHARS = 256000;

    interface Control {
        boolean isActive();
    }

    interface Events {
        void onText(String text);
        void onComplete();
    }

    /**
     * Holds the current line until a CR or LF ends it.
     */
    private final StringBuilder line = new StringBuilder();
    /**
     * Data values of the current event, joined by newlines.
     */
    private final StringBuilder data = new StringBuilder();
    private final Control control;
    private final Events events;
    /**
     * Whether the current event has a data field; a blank line without one dispatches nothing.
     */
    private boolean sawData;
    /**
     * Lets an LF right after a CR finish one CRLF ending, even across separate reads.
     */
    private boolean previousCr;
    /**
     * Set once a finish_reason of stop arrives; any later content is rejected.
     */
    private boolean stopped;
    private boolean done;
    /**
     * Only non-whitespace text counts, so a stream of blanks cannot complete.
     */
    private boolean hasContent;
    private int outputChars;

    TranslationStreamParser(Control control, Events events) {
        this.control = control;
        this.events = events;
    }

    /**
     * Returns true only once [DONE] has been accepted; returns false as soon as control becomes
     * inactive.
     */
    boolean read(Reader reader) throws IOException {
        char[] input = new char[1024];
        while (control.isActive() && !done) {
            int count = reader.read(input);
            // Checked again after the blocking read so data from a cancelled stream is never
            // processed.
            if (!control.isActive()) return false;
            if (count == -1) {
                // Flushes a last unterminated line and an undispatched event, so a [DONE] with no
                // trailing newline still completes.
                if (line.length() > 0) processLine();
                if (!done && sawData) processEvent();
                if (!done && control.isActive()) {
                    throw new StreamException("连接提前中断，译文未完成，请重试。");
                }
                return done;
            }
            for (int i = 0; i < count && control.isActive() && !done; i++) {
                char ch = input[i];
                if (ch == '\n' && previousCr) {
                    previousCr = false;
                    continue;
                }
                previousCr = ch == '\r';
                if (ch == '\n' || ch == '\r') {
                    processLine();
                } else {
                    line.append(ch);
                    if (line.length() > MAX_FRAME_CHARS) {
                        throw new StreamException("译文传输异常，请重试。");
                    }
                }
            }
        }
        return done;
    }

    private void processLine() throws IOException {
        String text = line.toString();
        line.setLength(0);
        if (text.isEmpty()) {
            if (sawData) processEvent();
            return;
        }
        // Comment lines and other fields such as event or id are ignored.
        if (text.charAt(0) == ':' || (!text.equals("data") && !text.startsWith("data:"))) return;
        String value = text.equals("data") ? "" : text.substring(5);
        // Strips one optional space after the colon, as the event-stream format allows.
        if (value.startsWith(" ")) value = value.substring(1);
        if (sawData) data.append('\n');
        sawData = true;
        data.append(value);
        if (data.length() > MAX_FRAME_CHARS) {
            throw new StreamException("译文传输异常，请重试。");
        }
    }

    private void processEvent() throws IOException {
        String payload = data.toString();
        // Buffer and flag are reset before any early return, so nothing leaks into the next event.
        data.setLength(0);
        sawData = false;
        if (!control.isActive()) return;
        if (payload.equals("[DONE]")) {
            // A [DONE] before a stop finish reason, or after whitespace-only content, counts as
            // truncated output.
            if (!hasContent || !stopped) throw new StreamException("译文没有完整生成，请重试。");
            done = true;
            events.onComplete();
            return;
        }
        try {
            JSONObject event = new JSONObject(payload);
            if (event.has("error")) {
                JSONObject error = event.optJSONObject("error");
                boolean insufficient = error != null
                        && "INSUFFICIENT_BALANCE".equals(error.optString("code"));
                throw new StreamException("翻译服务返回异常，请稍后重试。", insufficient);
            }
            JSONArray choices = event.optJSONArray("choices");
            // Chunks without choices carry no text and are skipped.
            if (choices == null || choices.length() == 0) return;
            JSONObject choice = choices.getJSONObject(0);
            JSONObject delta = choice.optJSONObject("delta");
            // JSON null content is treated like an absent field.
            String content = (delta == null || delta.isNull("content"))
                    ? "" : delta.optString("content", "");
            if (!content.isEmpty()) {
                if (stopped) throw new StreamException("译文传输异常，请重试。");
                // Counts every delta character, whitespace included, over the whole stream.
                outputChars += content.length();
                // Upper bound on the total translated output
                if (outputChars > 24000) {
                    throw new StreamException("译文过长，请分成短句翻译。");
                }
                if (!content.trim().isEmpty()) hasContent = true;
                events.onText(content);
                // If the callback cancels, this chunk's finish reason is not examined.
                if (!control.isActive()) return;
            }
            String finishReason = choice.isNull("finish_reason")
                    ? "" : choice.optString("finish_reason", "");
            if (!finishReason.isEmpty()) {
                // Any other finish reason, such as a token limit, means the translation was cut
                // off.
                if (!finishReason.equals("stop")) {
                    throw new StreamException("译文没有完整生成，请缩短内容后重试。");
                }
                stopped = true;
            }
        } catch (JSONException exception) {
            throw new StreamException("译文传输异常，请重试。");
        }
    }
}
