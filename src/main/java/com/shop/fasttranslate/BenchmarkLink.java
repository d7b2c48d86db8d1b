/*
 * Connects this activity to a benchmark room over a channel, logs in with a six-digit room code,
 * answers the room's control messages, and sends recognition and translation events to the room,
 * each tagged with the current run. All shared state is guarded by gate. A generation counter goes
 * up on every connect and disconnect, so callbacks, background results and queued notices that
 * carry an older attempt number drop themselves. resume must come before connect. The welcome
 * reply must be the first message the room sends. observed only forwards events while a run
 * started by run_start is active.
 */
package com.shop.fasttranslate;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.shop.testlink.RoomConnection;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class BenchmarkLink implements AutoCloseable {
    /**
     * Callbacks raised by a Channel; connectInBackground binds each one to the attempt number that
     * opened the channel.
     */
    interface Events {
        void message(Channel channel, JSONObject message);

        void closed(Channel channel);
    }

    /**
     * A send that returns false is treated by callers as a broken connection and leads to a
     * disconnect.
     */
    interface Channel {
        void start();

        boolean send(JSONObject message);

        void setReadTimeout(int milliseconds);

        void close();
    }

    /**
     * Opens a channel; the convenience constructor supplies connectRoom, while the main
     * constructor accepts any implementation.
     */
    interface Connector {
        Channel connect(String address, Events events) throws IOException;
    }

    interface Feedback {
        void show(String message);
    }

    /**
     * Kinds forwarded by observed under their own name.
     */
    private static final Set<String> KINDS = new HashSet<>(Arrays.asList(
            "asr_partial",
            "asr_final",
            "asr_diagnostics",
            "translation_partial",
            "translation_final",
            "translation_timing",
            "asr_error",
            "translation_error"
    ));
    /**
     * Stream lifecycle kinds are all sent as kind "stream", with the original name carried as the
     * stage field.
     */
    private static final Set<String> STREAMS = new HashSet<>(Arrays.asList(
            "stream_waiting_ready",
            "stream_ready",
            "stream_started",
            "stream_progress",
            "stream_end"
    ));
    /**
     * Patterns used by redact to mask credential-like text before it is sent; for example
     * "api_key=abc123" becomes "api_key=[redacted]".
     */
    private static final Pattern SECRET = Pattern.compile("(?i)\\b(?:sk|rk)-[a-z0-9_.-]{8,}\\b");
    private static final Pattern BEARER = Pattern.compile("(?i)\\bBearer\\s+[!-~]{8,}");
    private static final Pattern NAMED_SECRET = Pattern.compile("(?i)((?:api[_ -]?key|access[_ -]?token|password|secret)\\s*[:=]\\s*)[^\\s,;]+");
    private static final Pattern SHARED_TOKEN = Pattern.compile("(?i)\\b[a-f0-9]{64}\\b");

    private final WeakReference<Activity> activity;
    private final Connector connector;
    private final ExecutorService worker;
    private final Handler main;
    private final Feedback feedback;
    private final Object gate = new Object();
    /**
     * Random per object, and used as the prefix of each run's appRunId, so ids from different
     * links do not collide.
     */
    private final String instance = UUID.randomUUID().toString();
    /**
     * Insertion-ordered map that ties an utterance to the run that was active at its first ASR
     * event; observed limits it to 512 entries.
     */
    private final LinkedHashMap<Long, Run> utteranceRuns = new LinkedHashMap<>();
    /**
     * Last host passed to connect, used to prefill the dialog.
     */
    private String lastHost = "";

    private boolean foreground;
    private boolean closed;
    /**
     * Raised by connect and disconnect; any work carrying an older value is stale.
     */
    private long generation;
    private Channel channel;
    private Future<?> connecting;
    private boolean authenticated;
    private Run activeRun;
    private long runSequence;
    private AlertDialog dialog;

    /**
     * A room-issued run id, paired with an app-side id and the elapsedRealtime start used for
     * clientElapsedMs.
     */
    private static final class Run {
        final String id;
        final String appId;
        final long started;

        Run(String id, String appId, long started) {
            this.id = id;
            this.appId = appId;
            this.started = started;
        }
    }

    /**
     * Only a weak reference to the activity is held. The default feedback shows a notice only
     * while that activity still exists and is not finishing or destroyed.
     */
    BenchmarkLink(Activity activity, Connector connector, ExecutorService worker, Handler main,
                  Feedback feedback) {
        this.activity = new WeakReference<>(activity);
        this.connector = connector;
        this.worker = worker;
        this.main = main;
        this.feedback = feedback == null
                ? message -> {
                    Activity current = this.activity.get();
                    if (current != null && !current.isFinishing() && !current.isDestroyed()) {
                        AppNotice.show(current, message);
                    }
                }
                : feedback;
    }

    /**
     * The single daemon thread runs connection attempts one at a time and does not keep the
     * process alive.
     */
    BenchmarkLink(Activity activity) {
        this(activity, BenchmarkLink::connectRoom, Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "benchmark-connect");
            thread.setDaemon(true);
            return thread;
        }), new Handler(Looper.getMainLooper()), null);
    }

    /**
     * connect and showDialog do nothing until this sets foreground; after close it has no effect.
     */
    void resume() {
        synchronized (gate) {
            if (!closed) {
                foreground = true;
            }
        }
    }

    /**
     * Leaves the foreground without a notice, so resume must be called before any new connect.
     */
    void pause() {
        disconnect(true, null);
        dismissDialog();
    }

    /**
     * closed is set before disconnecting, so callbacks already running see it and stop.
     * shutdownNow interrupts a connect that is still blocking.
     */
    @Override
    public void close() {
        synchronized (gate) {
            closed = true;
        }
        disconnect(true, null);
        dismissDialog();
        worker.shutdownNow();
    }

    /**
     * Must run on the main thread, because it builds views and touches the dialog field that
     * dismissDialog also uses.
     */
    void showDialog() {
        Activity parent = activity.get();
        synchronized (gate) {
            if (closed || !foreground) {
                return;
            }
        }
        if (parent == null || parent.isFinishing() || parent.isDestroyed()) {
            return;
        }
        dismissDialog();
        LinearLayout layout = new LinearLayout(parent);
        layout.setOrientation(LinearLayout.VERTICAL);
        // The padding is 20dp converted to pixels; at density 2.0 that is 40px on the sides and
        // 20px at the top.
        int padding = Math.round(20f * parent.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding / 2, padding, 0);
        EditText host = new EditText(parent);
        host.setSingleLine(true);
        host.setHint("主机IP，例如192.168.1.10");
        host.setInputType(InputType.TYPE_CLASS_PHONE);
        host.setText(lastHost);
        layout.addView(host);
        EditText pin = new EditText(parent);
        pin.setSingleLine(true);
        pin.setHint("6位房间码");
        pin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        pin.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        layout.addView(pin);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            host.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
            pin.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        }
        // The positive button gets a null listener here and is rewired in onShow, so that invalid
        // input leaves the dialog open instead of closing it.
        AlertDialog current = new AlertDialog.Builder(parent)
                .setTitle("连接陪测房间")
                .setView(layout)
                .setPositiveButton("连接", null)
                .setNegativeButton("取消", null)
                .setNeutralButton("断开", (ignored, which) -> disconnect(false, "陪测房间已断开"))
                .create();
        dialog = current;
        // Clears the field only if it still holds this dialog, so a later dialog stored in its
        // place is kept.
        current.setOnDismissListener(ignored -> {
            if (dialog == current) {
                dialog = null;
            }
        });
        current.setOnShowListener(ignored -> current.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(button -> {
            String address = host.getText().toString().trim();
            String code = pin.getText().toString().trim();
            if (!RoomConnection.validHost(address)) {
                host.setError("请填写同一Wi-Fi内的主机IPv4地址");
                return;
            }
            // The filter limits the code to 6 characters, and this check also rejects shorter
            // codes.
            if (!code.matches("[0-9]{6}")) {
                pin.setError("请输入6位数字房间码");
                return;
            }
            if (connect(address, code)) {
                current.dismiss();
            }
        }));
        current.show();
    }

    /**
     * Returns true once an attempt has been queued, not once it has connected; the outcome arrives
     * later as a notice. Returns false for bad input, when closed or in the background, or when
     * the executor rejects the task.
     */
    boolean connect(String address, String pin) {
        if (!RoomConnection.validHost(address) || pin == null || !pin.matches("[0-9]{6}")) {
            return false;
        }
        final long attempt;
        final Channel previousChannel;
        final Future<?> previousTask;
        synchronized (gate) {
            if (closed || !foreground) {
                return false;
            }
            // Raising the generation makes the previous attempt and its channel stale before they
            // are closed outside the lock.
            attempt = ++generation;
            previousChannel = channel;
            previousTask = connecting;
            channel = null;
            connecting = null;
            authenticated = false;
            activeRun = null;
            utteranceRuns.clear();
            lastHost = address;
        }
        if (previousTask != null) {
            previousTask.cancel(true);
        }
        if (previousChannel != null) {
            previousChannel.close();
        }
        notice(attempt, "正在连接陪测房间…");
        Future<?> task;
        try {
            task = worker.submit(() -> connectInBackground(attempt, address, pin));
        } catch (RuntimeException e) {
            connectionFailed(attempt);
            return false;
        }
        // The future is stored only if this attempt is still current and no channel exists yet. If
        // the background thread has already set the channel, connecting was cleared there and
        // stays null. If the attempt is no longer current, the task is cancelled.
        synchronized (gate) {
            if (generation == attempt && foreground && !closed && channel == null) {
                connecting = task;
            } else if (generation == attempt && foreground && !closed) {
                // The room connected while the task was being admitted by the executor.
            } else {
                task.cancel(true);
            }
        }
        return true;
    }

    /**
     * Runs on the worker thread. connector.connect may block; each callback it receives carries
     * this attempt's number.
     */
    private void connectInBackground(long attempt, String address, String pin) {
        Channel opened = null;
        try {
            opened = connector.connect(address, new Events() {
                @Override
                public void message(Channel source, JSONObject message) {
                    receive(attempt, source, message);
                }

                @Override
                public void closed(Channel source) {
                    connectionClosed(attempt, source);
                }
            });
            // Rechecks after the blocking connect; if a newer attempt, pause or close happened
            // meanwhile, the new channel is closed and discarded.
            synchronized (gate) {
                if (closed || !foreground || generation != attempt) {
                    opened.close();
                    return;
                }
                channel = opened;
                connecting = null;
            }
            // The hello message with the room code is sent before start is called on the channel;
            // a failed send is handled like a closed connection.
            if (!opened.send(object(
                    "type", "hello",
                    "v", 1,
                    "role", "translator",
                    "pin", pin
            ))) {
                connectionClosed(attempt, opened);
                return;
            }
            opened.start();
        } catch (Exception e) {
            if (opened != null) {
                opened.close();
            }
            connectionFailed(attempt);
        }
    }

    /**
     * Handles one message from the room under the lock. Failures are only recorded here and acted
     * on after the lock is released.
     */
    private void receive(long attempt, Channel source, JSONObject message) {
        boolean protocolError = false;
        String welcomed = null;
        synchronized (gate) {
            // A message from a stale or replaced channel closes that channel and is ignored.
            if (closed || !foreground || generation != attempt || channel != source) {
                source.close();
                return;
            }
            String type = string(message, "type");
            // Before login, only a welcome whose keys are exactly type and roomId is accepted;
            // anything else drops the connection. After the welcome, the read timeout is set to 0
            // and a ready message is sent.
            if (!authenticated) {
                if ("welcome".equals(type) && keys(message, "type", "roomId")
                        && identifier(string(message, "roomId"))) {
                    source.setReadTimeout(0);
                    authenticated = true;
                    welcomed = string(message, "roomId");
                    protocolError = !source.send(object("type", "ready"));
                } else {
                    protocolError = true;
                }
            } else if ("ping".equals(type) && keys(message, "type")) {
                protocolError = !source.send(object("type", "pong"));
            } else if ("run_start".equals(type) && keys(message, "type", "runId")
                    && identifier(string(message, "runId"))) {
                String runId = string(message, "runId");
                // Repeating run_start with the same id keeps the original start time. A new id
                // creates a run whose appId is the instance id plus an increasing counter, such as
                // the third run getting suffix -3.
                if (activeRun == null || !activeRun.id.equals(runId)) {
                    activeRun = new Run(runId, instance + "-" + (++runSequence),
                            SystemClock.elapsedRealtime());
                }
            } else if ("cue".equals(type) && keys(message, "type", "runId", "turn")
                    && integer(message.opt("turn"))) {
                String runId = string(message, "runId");
                if (activeRun == null || !activeRun.id.equals(runId)) {
                    protocolError = true;
                } else {
                    protocolError = !source.send(object(
                            "type", "cue_ack",
                            "runId", runId,
                            "turn", ((Number) message.opt("turn")).longValue()
                    ));
                }
            } else if ("stop".equals(type) && keys(message, "type", "runId")
                    && identifier(string(message, "runId"))) {
                // A stop for a run other than the active one is accepted but changes nothing.
                if (activeRun != null && activeRun.id.equals(string(message, "runId"))) {
                    activeRun = null;
                }
            } else {
                protocolError = true;
            }
        }
        // failProtocol takes the lock itself, which is why it is called after the synchronized
        // block ends.
        if (protocolError) {
            failProtocol(attempt, source);
        } else if (welcomed != null) {
            notice(attempt, "已连接陪测房间");
        }
    }

    /**
     * Called by the app for each pipeline event. It returns silently unless the kind is known, the
     * room has logged in and a run is active.
     */
    void observed(String rawKind, long utteranceId, Map<String, Object> fields) {
        String kind = STREAMS.contains(rawKind) ? "stream"
                : KINDS.contains(rawKind) ? rawKind : null;
        if (kind == null) {
            return;
        }
        Channel source;
        long attempt;
        Run run;
        String rawText;
        synchronized (gate) {
            if (closed || !foreground || !authenticated || channel == null || activeRun == null) {
                return;
            }
            source = channel;
            attempt = generation;
            // Only ASR events create a mapping for a positive utteranceId. A later translation for
            // the same utterance then reports that run even if activeRun has changed since.
            // Unmapped events fall back to activeRun.
            run = utteranceId > 0 ? utteranceRuns.get(utteranceId) : null;
            if (run == null && utteranceId > 0
                    && ("asr_partial".equals(kind) || "asr_final".equals(kind))) {
                run = activeRun;
                utteranceRuns.put(utteranceId, run);
                // Removes the oldest entries first, keeping at most 512.
                while (utteranceRuns.size() > 512) {
                    utteranceRuns.remove(utteranceRuns.keySet().iterator().next());
                }
            }
            if (run == null) {
                run = activeRun;
            }
            // The channel, generation and run are copied under the lock, so the event can be built
            // without holding it.
            rawText = "";
        }
        try {
            if ("asr_partial".equals(kind) || "asr_final".equals(kind)) {
                rawText = value(fields, "rawText");
            } else if ("translation_partial".equals(kind) || "translation_final".equals(kind)) {
                rawText = value(fields, "translation");
            }
            // Text longer than 4000 characters is a protocol failure and drops the connection
            // instead of being truncated.
            if (rawText.length() > 4000) {
                failProtocol(attempt, source);
                return;
            }
            String text = redact(rawText);
            String language = value(fields, "detectedLanguage");
            // Only "zh" and "ru" are kept. Translations with no detected language fall back to
            // CloudLanguagePolicy.detect on the redacted text, and any other result becomes an
            // empty string.
            language = "zh".equals(language) || "ru".equals(language) ? language : "";
            if (language.isEmpty() && ("translation_partial".equals(kind)
                    || "translation_final".equals(kind))) {
                language = CloudLanguagePolicy.detect(text, "", "").language;
                if (!"zh".equals(language) && !"ru".equals(language)) {
                    language = "";
                }
            }
            JSONObject event = object(
                    "type", "observed",
                    "runId", run.id,
                    "appRunId", run.appId,
                    "kind", kind,
                    "utteranceId", Math.max(0, utteranceId),
                    "text", text,
                    "language", language,
                    "clientElapsedMs", Math.max(0,
                            SystemClock.elapsedRealtime() - run.started)
            );
            Object complete = fields.get("complete");
            if (complete instanceof Boolean) {
                event.put("complete", complete);
            }
            // For stream kinds the stage is the raw kind name; otherwise it comes from the fields,
            // and it is sent only if it is one of the allowed values.
            String stage = "stream".equals(kind) ? rawKind : value(fields, "stage");
            if (STREAMS.contains(stage) || "pending".equals(stage) || "verified".equals(stage)
                    || "fallback".equals(stage)) {
                event.put("stage", stage);
            }
            // A timing is sent only if it is a finite number from 0 to 3,600,000, and longValue
            // drops the fraction, so 1234.7 is sent as 1234.
            for (String name : new String[]{"firstTokenMs", "totalMs"}) {
                Object value = fields.get(name);
                double number = value instanceof Number ? ((Number) value).doubleValue() : Double.NaN;
                if (value instanceof Number && !Double.isNaN(number) && !Double.isInfinite(number)
                        && number >= 0 && number <= 3_600_000) {
                    event.put(name, ((Number) value).longValue());
                }
            }
            // Rechecks before sending, because a disconnect or a new attempt may have happened
            // while the event was built.
            synchronized (gate) {
                if (closed || !foreground || generation != attempt || channel != source
                        || activeRun == null) {
                    return;
                }
                if (!source.send(event)) {
                    failProtocol(attempt, source);
                }
            }
        } catch (Exception e) {
            failProtocol(attempt, source);
        }
    }

    /**
     * Each of these helpers routes to disconnect with its own notice text, scoped to one attempt
     * and, where given, one channel.
     */
    private void failProtocol(long attempt, Channel source) {
        disconnect(false, "陪测消息不符合约定，已断开", attempt, source);
    }

    private void connectionClosed(long attempt, Channel source) {
        disconnect(false, "陪测房间已断开", attempt, source);
    }

    private void connectionFailed(long attempt) {
        disconnect(false, "未连接，请核对主机IP和房间码", attempt, null);
    }

    /**
     * Attempt -1 skips the stale check, so a user or lifecycle disconnect always takes effect.
     */
    private void disconnect(boolean leaveForeground, String message) {
        disconnect(leaveForeground, message, -1, null);
    }

    /**
     * For a stale attempt or a replaced channel, this only closes the given source. Otherwise it
     * raises the generation, so queued notices from before are dropped, clears all session state,
     * and then cancels the task and closes the channel outside the lock.
     */
    private void disconnect(boolean leaveForeground, String message, long attempt, Channel source) {
        long noticeGeneration;
        Channel toClose;
        Future<?> task;
        synchronized (gate) {
            if (attempt >= 0 && (generation != attempt || closed || !foreground
                    || (source != null && channel != source))) {
                if (source != null) {
                    source.close();
                }
                return;
            }
            noticeGeneration = ++generation;
            if (leaveForeground) {
                foreground = false;
            }
            toClose = channel;
            task = connecting;
            channel = null;
            connecting = null;
            authenticated = false;
            activeRun = null;
            utteranceRuns.clear();
        }
        if (task != null) {
            task.cancel(true);
        }
        if (toClose != null) {
            toClose.close();
        }
        if (message != null) {
            notice(noticeGeneration, message);
        }
    }

    /**
     * The notice is posted to the main thread and checked again when it runs, so it appears only
     * if no connect, disconnect or close has happened since.
     */
    private void notice(long expectedGeneration, String message) {
        main.post(() -> {
            synchronized (gate) {
                if (closed || !foreground || generation != expectedGeneration) {
                    return;
                }
            }
            feedback.show(message);
        });
    }

    /**
     * Must run on the main thread, like showDialog. The field is cleared before dismiss so the
     * dismiss listener finds it already cleared.
     */
    private void dismissDialog() {
        AlertDialog current = dialog;
        dialog = null;
        if (current != null) {
            current.dismiss();
        }
    }

    /**
     * True only when the object has exactly these keys; for example {type, roomId, extra} fails
     * because its size is 3.
     */
    private static boolean keys(JSONObject object, String... expected) {
        if (object == null || object.length() != expected.length) {
            return false;
        }
        for (String key : expected) {
            if (!object.has(key)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Missing or non-string values give "", which fails every type comparison and the identifier
     * check.
     */
    private static String string(JSONObject object, String key) {
        Object value = object == null ? null : object.opt(key);
        return value instanceof String ? (String) value : "";
    }

    private static String value(Map<String, Object> fields, String key) {
        Object value = fields.get(key);
        return value instanceof String ? (String) value : "";
    }

    /**
     * An identifier has 1 to 96 characters, starts with a letter or digit, and may also contain
     * dots, underscores and hyphens.
     */
    private static boolean identifier(String value) {
        return value != null && value.matches("[A-Za-z0-9][A-Za-z0-9._-]{0,95}");
    }

    /**
     * A value like 5.0 passes, because its double and long forms are equal; negative values and
     * values above 1,000,000 fail.
     */
    private static boolean integer(Object value) {
        if (!(value instanceof Number)) {
            return false;
        }
        Number number = (Number) value;
        return number.doubleValue() == number.longValue()
                && number.longValue() >= 0
                && number.longValue() <= 1_000_000;
    }

    /**
     * The patterns are applied in a fixed order: sk-/rk- keys, Bearer tokens, named
     * key/token/password/secret values, then 64-character hex strings.
     */
    private static String redact(String value) {
        String redacted = SECRET.matcher(value).replaceAll("[redacted]");
        redacted = BEARER.matcher(redacted).replaceAll("Bearer [redacted]");
        redacted = NAMED_SECRET.matcher(redacted).replaceAll("$1[redacted]");
        return SHARED_TOKEN.matcher(redacted).replaceAll("[redacted]");
    }

    /**
     * Builds an object from alternating key and value arguments; an odd final argument is ignored.
     * If a put throws, the pairs added so far are returned.
     */
    private static JSONObject object(Object... values) {
        JSONObject object = new JSONObject();
        try {
            for (int index = 0; index + 1 < values.length; index += 2) {
                object.put((String) values[index], values[index + 1]);
            }
        } catch (Exception ignored) {
        }
        return object;
    }

    /**
     * The adapter is created before the connection, so the listener can pass it to Events. Its
     * wire field is set only after RoomConnection.connect returns.
     */
    private static Channel connectRoom(String address, Events events) throws IOException {
        RoomChannel adapter = new RoomChannel();
        adapter.wire = RoomConnection.connect(address, 8796,
                new RoomConnection.Listener() {
                    @Override
                    public void onMessage(RoomConnection source, JSONObject message) {
                        events.message(adapter, message);
                    }

                    @Override
                    public void onClosed(RoomConnection source) {
                        events.closed(adapter);
                    }
                });
        return adapter;
    }

    /**
     * Forwards each Channel call to the underlying RoomConnection.
     */
    private static final class RoomChannel implements Channel {
        RoomConnection wire;

        @Override
        public void start() {
            wire.start();
        }

        @Override
        public boolean send(JSONObject message) {
            return wire.send(message);
        }

        @Override
        public void setReadTimeout(int milliseconds) {
            wire.setReadTimeout(milliseconds);
        }

        @Override
        public void close() {
            wire.close();
        }
    }
}
