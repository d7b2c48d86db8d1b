/*
 * Collects a workspace ID and two API keys in a dialog, validates them, and passes the result to a
 * callback as a credentials object. That object then calls the remote service over HTTPS with the
 * first key. mint asks for a realtime session. review sends raw PCM audio for a second
 * transcription and keeps that transcript only if acceptable says it agrees with the caller's
 * baseline text. Otherwise it returns the baseline unchanged, and any failure is swallowed the
 * same way.
 */
package com.shop.fasttranslate;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Build;
import android.text.InputType;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The credentials entered here are a trial path only.
 */
final class DirectTrialCredentials {

    /**
     * The key must be "sk-" followed by 12 to 256 letters, digits, dots, underscores or hyphens.
     */
    private static final Pattern API_KEY =
            Pattern.compile("sk-[a-zA-Z0-9._-]{12,256}");
    /**
     * Accepts 1 to 63 lowercase letters, digits or hyphens with no leading hyphen, because the
     * value becomes the first host label in origin.
     */
    private static final Pattern WORKSPACE =
            Pattern.compile("[a-z0-9][a-z0-9-]{0,62}");
    /**
     * Matches an optional sign (ASCII plus, hyphen or U+2212 minus) and digits from any script,
     * with dot or comma separated groups, so "-1,5" and "1.000.000" each match as one token.
     */
    private static final Pattern NUMBER = Pattern.compile(
            "[+\\-\u2212]?\\p{Nd}+(?:[.,]\\p{Nd}+)*");
    private static final String QWEN_MODEL =
            "qwen-audio-3.1-asr-flash-streaming";
    private static final int MAX_RESPONSE_BYTES = 64 * 1024;
    /**
     * With 16-bit mono samples at 16000 Hz (32000 bytes per second), this cap allows 8 seconds of
     * audio.
     */
    private static final int MAX_PCM_BYTES = 256000;

    private final String origin;
    private final String qwenKey;
    /**
     * Package-visible, unlike the other key, so code outside this class reads it directly.
     */
    final String deepSeekKey;

    private DirectTrialCredentials(String workspace, String qwenKey,
                                   String deepSeekKey) {
        origin = "https://" + workspace + ".cn-beijing.maas.aliyuncs.com";
        this.qwenKey = qwenKey;
        this.deepSeekKey = deepSeekKey;
    }

    interface Accepted {
        void onAccepted(DirectTrialCredentials credentials);
    }

    /**
     * Converts 24 dp to pixels for the side padding. The ru flag picks Russian or Chinese for
     * every label.
     */
    static void show(Activity activity, boolean ru, Accepted accepted) {
        int pad = (int) (24 * activity.getResources().getDisplayMetrics()
                .density);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, 0, pad, 0);

        EditText workspace = field(activity, layout,
                ru ? "ID пространства Bailian (Пекин)"
                        : "百炼北京业务空间 ID", false);
        EditText qwen = field(activity, layout,
                ru ? "Тестовый ключ Bailian" : "百炼测试 API Key", true);
        EditText deepSeek = field(activity, layout,
                ru ? "Тестовый ключ DeepSeek" : "DeepSeek 测试 API Key",
                true);

        ScrollView scroll = new ScrollView(activity);
        scroll.addView(layout);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(ru ? "Два прямых подключения" : "双直连测试")
                .setMessage(ru
                        ? "Ключи действуют до смены режима или выхода. "
                        + "Расходы списываются у провайдеров."
                        : "仅本次测试使用，切换线路或退出即清除。费用由两个模型平台直接计入各自账号。")
                .setView(scroll)
                .setNegativeButton(ru ? "Отмена" : "取消", null)
                .setPositiveButton(ru ? "Начать" : "启用", null).create();
        // Clears both key fields whenever the dialog closes, whether by cancel, by back, or after
        // acceptance.
        dialog.setOnDismissListener(ignored -> {
            qwen.getText().clear();
            deepSeek.getText().clear();
        });
        dialog.show();
        // The button is looked up only after show(), since AlertDialog creates its buttons then.
        // Replacing its listener stops the automatic dismiss, so the dialog stays open when
        // validation fails.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String ws = workspace.getText().toString().trim();
            String qk = qwen.getText().toString().trim();
            String dk = deepSeek.getText().toString().trim();
            String error = ru ? "Проверьте значение" : "请检查填写内容";
            // Checks fields in order and marks only the first invalid one before returning.
            if (!WORKSPACE.matcher(ws).matches()) {
                workspace.setError(error); return;
            }
            if (!API_KEY.matcher(qk).matches()) {
                qwen.setError(error); return;
            }
            if (!API_KEY.matcher(dk).matches()) {
                deepSeek.setError(error); return;
            }
            // Dismisses before the callback, so the dismiss listener clears the key fields after
            // the values were already read into ws, qk and dk.
            dialog.dismiss();
            accepted.onAccepted(new DirectTrialCredentials(ws, qk, dk));
        });
    }

    private static EditText field(Activity activity, LinearLayout parent,
                                  String hint, boolean password) {
        EditText field = new EditText(activity);
        field.setSingleLine(true);
        // Disables instance-state saving, so typed keys are not restored after recreation.
        field.setSaveEnabled(false);
        field.setInputType(InputType.TYPE_CLASS_TEXT
                | (password ? InputType.TYPE_TEXT_VARIATION_PASSWORD
                : InputType.TYPE_TEXT_VARIATION_URI));
        // The autofill opt-out exists only from API 26 (O).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            field.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        }
        field.setHint(hint);
        parent.addView(field, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return field;
    }

    /**
     * Posts an empty JSON object to the realtime endpoint. This uses the longer 7 s timeout and
     * the transport header, and returns the parsed reply.
     */
    JSONObject mint() throws Exception {
        return request("/api/v1/webrtc/inference?model=" + QWEN_MODEL,
                new JSONObject(), true);
    }

    /**
     * Rejects null, empty, oversized or odd-length input before any network call, because 16-bit
     * samples need an even byte count. For each rejection it returns basic.
     */
    String review(byte[] pcm, String basic) {
        if (pcm == null || pcm.length == 0 || pcm.length > MAX_PCM_BYTES
                || pcm.length % 2 != 0) return basic;
        try {
            // Wraps the PCM in a WAV header and embeds it inline as a base64 data URI.
            String data = "data:audio/wav;base64,"
                    + Base64.encodeToString(wave(pcm), Base64.NO_WRAP);
            JSONObject message = new JSONObject()
                    .put("role", "user")
                    .put("content", new JSONArray().put(
                                    new JSONObject()
                                            .put("type", "input_audio")
                                            .put("input_audio",
                                                    new JSONObject().put(
                                                            "data", data)))
                    );
            JSONObject body = new JSONObject()
                    .put("model", "qwen-audio-3.1-asr-flash")
                    .put("input", new JSONObject().put("messages",
                            new JSONArray().put(message)))
                    .put("parameters", new JSONObject()
                    .put("format", "wav")
                    .put("sample_rate", "16000")
                    .put("language_hints", new JSONArray()
                            .put("zh").put("ru"))
                    .put("keep_dialect", false));
            JSONObject root = request(
                    "/api/v1/services/aigc/multimodal-generation/generation",
                    body, false);
            // Looks for the transcript in output.text, then output.sentence.text, then
            // output.output.sentence.text, and takes the first non-empty one.
            JSONObject output = root.getJSONObject("output");
            String text = output.optString("text");
            if (text.isEmpty() && output.optJSONObject("sentence") != null) {
                text = output.getJSONObject("sentence").optString("text");
            }
            if (text.isEmpty()
                    && output.optJSONObject("output") != null
                    && output.getJSONObject("output")
                    .optJSONObject("sentence") != null) {
                text = output.getJSONObject("output")
                        .getJSONObject("sentence").optString("text");
            }
            // Trims the new text only after acceptable has judged the untrimmed string.
            return acceptable(basic, text) ? text.trim() : basic;
        } catch (Exception ignored) {
            return basic;
        }
    }

    private JSONObject request(String path, JSONObject body,
                               boolean realtime) throws Exception {
        HttpURLConnection connection = (HttpURLConnection)
                new URL(origin + path).openConnection();
        try {
            // Realtime calls get 7000 ms for both connect and read, and others get 1500 ms.
            int timeout = realtime ? 7000 : 1500;
            byte[] payload = body.toString()
                    .getBytes(StandardCharsets.UTF_8);
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            // Redirects are not followed, so a 3xx reply fails the status check below.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Authorization",
                    "Bearer " + qwenKey);
            connection.setRequestProperty("Content-Type", "application/json");
            if (realtime) {
                connection.setRequestProperty(
                        "x-dashscope-rtc-transport", "moq");
            } else {
                connection.setRequestProperty("X-DashScope-SSE", "disable");
            }
            connection.setDoOutput(true);
            // Sends the exact byte length, so the body streams without buffering.
            connection.setFixedLengthStreamingMode(payload.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(payload);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("QWEN_HTTP_" + code);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    // Checks the running size before writing each chunk. A reply over 64 KiB
                    // throws instead of being parsed partly.
                    if (out.size() + read > MAX_RESPONSE_BYTES) {
                        throw new IOException("QWEN_RESPONSE_LIMIT");
                    }
                    out.write(buffer, 0, read);
                }
                return new JSONObject(new String(out.toByteArray(),
                        StandardCharsets.UTF_8));
            }
        } finally {
            // Runs on both success and failure paths.
            connection.disconnect();
        }
    }

    /**
     * Builds the standard 44-byte RIFF header for PCM format 1, mono, 16000 Hz, 32000 bytes/s,
     * block align 2 and 16 bits. The RIFF size is 36 plus the data length, and the data chunk size
     * is the PCM length.
     */
    private static byte[] wave(byte[] pcm) {
        ByteBuffer out = ByteBuffer.allocate(44 + pcm.length)
                .order(ByteOrder.LITTLE_ENDIAN);
        out.put("RIFF".getBytes(StandardCharsets.US_ASCII))
                .putInt(36 + pcm.length)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(16000).putInt(32000).putShort((short) 2)
                .putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII))
                .putInt(pcm.length).put(pcm);
        return out.array();
    }

    /**
     * A candidate must be non-blank, at most 2000 chars, and written in a single script. If the
     * base is Cyrillic-only, the candidate must be too. Both must contain the same number tokens
     * in the same order. For example, base "купи 2" against candidate "купи два" fails because the
     * base's "2" finds no match.
     */
    static boolean acceptable(String base, String candidate) {
        if (candidate.trim().isEmpty()
                || candidate.length() > 2000) return false;
        int candidateScript = script(candidate);
        if (candidateScript == 0 || (script(base) == 2 && candidateScript != 2)) {
            return false;
        }
        Matcher baseNumbers = NUMBER.matcher(base);
        Matcher candidateNumbers = NUMBER.matcher(candidate);
        while (baseNumbers.find()) {
            if (!candidateNumbers.find()
                    || !baseNumbers.group().equals(candidateNumbers.group())) {
                return false;
            }
        }
        // Extra numbers in the candidate also reject it.
        return !candidateNumbers.find();
    }

    /**
     * Returns 1 for Han-only text, 2 for Cyrillic-only text, and 0 when both
     * or neither occur, or when an unsupported letter or control character
     * is present.
     */
    private static int script(String value) {
        int han = 0, cyrillic = 0;
        for (int i = 0; i < value.length(); ) {
            int code = value.codePointAt(i);
            i += Character.charCount(code);
            // Control characters other than tab, LF and CR, and also DEL, make the whole string
            // unclassified.
            if (code < 32 && code != 9 && code != 10 && code != 13
                    || code == 127) return 0;
            if (!Character.isLetter(code)) continue;
            // Letters in the CJK ranges count as Han, and А–я plus Ё/ё count as Cyrillic. Basic
            // and extended Latin letters are tolerated without counting, and any other letter
            // returns 0.
            if (code >= 0x3400 && code <= 0x9fff
                    || code >= 0xf900 && code <= 0xfaff
                    || code >= 0x20000 && code <= 0x323af) han = 1;
            else if (code >= 0x0410 && code <= 0x044f
                    || code == 0x0401 || code == 0x0451) cyrillic = 1;
            else if ((code < 'A' || code > 'Z')
                    && (code < 'a' || code > 'z')
                    && (code < 0x00c0 || code > 0x024f)) return 0;
        }
        // Equal flags mean both scripts or neither, so "привет 你好" and "hello" both give 0.
        if (han == cyrillic) return 0;
        return han == 1 ? 1 : 2;
    }
}
