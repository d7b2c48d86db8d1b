/*
 * Collects diagnostic events about capture, translation, read-aloud and layout state, and writes
 * them into a session-based conversation log that a background uploader syncs. Diagnostics start
 * only when a trial configuration loads and has not expired. The log and uploader are then kept in
 * static fields, so later instances of the activity reuse them. Every event passes through record,
 * which adds common state, feeds the timing trace, history controller and benchmark link, and
 * writes to the log under a session chosen per record id. Sessions rotate after three minutes in
 * the foreground, and most upload requests are throttled to one every 30 seconds.
 */
package com.shop.fasttranslate;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Build;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class MainActivity extends Activity {
    /**
     * A static lock, so initializeDiagnostics calls from different activity instances read and
     * replace the shared log and uploader as one step.
     */
    private static final Object DIAGNOSTICS_GATE = new Object();

    /**
     * Shared by all instances. A new instance reuses them while the uploader is null or not
     * closed; otherwise it builds new ones and overwrites these.
     */
    private static ConversationLog sharedConversationLog;
    private static AutoLogUploader sharedLogUploader;
    /**
     * Volatile, so a read on any thread sees the latest write; it is checked before any notice,
     * stall report or update offer.
     */
    private volatile boolean destroyed;

    private volatile boolean foreground;
    private boolean firstUiDrawn;
    private boolean startupInitialized;
    private AppUpdateManager appUpdates;

    private AutoLogUploader logUploader;
    private ConversationLog conversationLog;
    private String diagnosticSession;
    private long sessionStartedAt;
    private long lastLogSyncAt;
    private long lastUiHealthRecordAt;

    private boolean activationBusy;
    private boolean assistantShowing;
    private BenchmarkLink benchmarkLink;
    private boolean cameraActive;
    private RoomSessionClient.Room currentRoom;
    private DailyGiftDialog dailyGiftDialog;
    private boolean facingTutorialActive;
    /**
     * Read together with captureState, healthStreamId and lastCaptureProgressAt under
     * healthStateGate when recordUiHealth copies them.
     */
    private volatile long healthCapturedSamples;
    private volatile long healthSentSamples;
    private HistoryMeetingController historyMeetings;
    private volatile boolean holdAwaitingRelease;
    private volatile boolean holdRequested;
    private boolean inputDraining;
    private Dialog invitePreviewDialog;
    private Dialog manualDialog;
    private volatile boolean manualInputBusy;
    private boolean marketShowing;
    private OnboardingFlow onboarding;
    private boolean readAloudBusy;
    private boolean roomCreating;
    RoomInviteDialog roomInviteDialog;
    private AlertDialog speakerDialog;
    private SubtitleView subtitles;
    private CaptionTranslator translator;
    private volatile boolean useDirectTranslation;
    /**
     * Notices use their Russian variant only when this is "ru"; any other value, including this
     * default, takes the other variant.
     */
    private String uiLanguage = "zh";
    private int voiceTrialRoute = 10;
    private volatile SubtitleView.CaptureMode captureMode = SubtitleView.CaptureMode.HOLD_TO_TALK;
    private volatile boolean continuousRequested = false;
    /**
     * Guards the capture fields as a group, so a ui_health record never mixes sample counts from
     * one moment with a state from another.
     */
    private final Object healthStateGate = new Object();
    private volatile String captureState = "idle";
    private volatile String healthStreamId = "";
    private String readAloudState = "idle";
    /**
     * Maps a record id to the elapsed-realtime moment its translation began; a plain HashMap with
     * no lock around it.
     */
    private final Map<Long, Long> translationStarted = new HashMap<>();
    /**
     * Random per activity instance; it is sent as requestId on every record and stored in each
     * DiagnosticBinding.
     */
    private final String diagnosticRunId = UUID.randomUUID().toString();

    /**
     * An immutable holder, so a reader without a lock sees a logger, uploader and session id that
     * belong together; publishHealthBinding replaces it whole instead of changing fields.
     */
    private static final class DiagnosticBinding {
        final ConversationLog logger; final AutoLogUploader uploader;
        final String sessionId; final String requestId;
        DiagnosticBinding(ConversationLog logger, AutoLogUploader uploader, String sessionId, String requestId) {
            this.logger = logger; this.uploader = uploader; this.sessionId = sessionId; this.requestId = requestId;
        }
    }

    /**
     * Null until diagnostics start, and null again only if a later publish finds no log or
     * session.
     */
    private volatile DiagnosticBinding healthBinding;
    private volatile long lastAsrAt;
    private volatile long lastTranslationAt;
    private volatile long lastCaptureProgressAt;

    /**
     * Guards session rotation, the per-record session map and the sync throttle time.
     * maybeRotateSession reenters it from diagnosticSessionFor, which Java's reentrant monitors
     * allow.
     */
    private final Object sessionGate = new Object();
    /**
     * Insertion-ordered, so the first key is always the oldest record id, which the eviction loop
     * relies on.
     */
    private final java.util.LinkedHashMap<Long, String> diagnosticSessions = new java.util.LinkedHashMap<>();
    private TranslationTimingTrace translationTimingTrace;

    /**
     * A single gate shared by every pipeline notice, constructed with 900 and consulted with the
     * current elapsed realtime.
     */
    private final UserNoticePolicy.Gate pipelineNoticeGate = new UserNoticePolicy.Gate(900L);

    /**
     * Returns milliseconds since the stored start, or -1 when none is stored; for example, a start
     * at 5000 and now at 5750 gives 750.
     */
    private long elapsedSinceTranslation(long recordId) {
        Long startedAt = translationStarted.get(recordId);
        return startedAt == null ? -1L : SystemClock.elapsedRealtime() - startedAt.longValue();
    }

    /**
     * The gate is consulted only when the activity is visible and alive, because ||
     * short-circuits, so notices that could not be shown never reach it.
     */
    private void showPipelineNotice(UserNoticePolicy.Notice notice) {
        if (!foreground || destroyed || !pipelineNoticeGate.allow(
                notice, SystemClock.elapsedRealtime())) return;
        AppNotice.show(this, notice.text);
    }

    /**
     * Builds a speech notice from fixed text with a true flag, choosing the language variant from
     * uiLanguage.
     */
    private void showMicrophonePermissionNotice() {
        showPipelineNotice(UserNoticePolicy.speech(
                "请允许麦克风权限", true, "ru".equals(uiLanguage)));
    }

    private void showInsufficientBalanceNotice() {
        showPipelineNotice(UserNoticePolicy.insufficient("ru".equals(uiLanguage)));
    }

    /**
     * Runs once per instance to attach this activity to a diagnostic log. It either reuses the
     * shared log and uploader or creates both, then publishes the health binding. Every exit
     * before the log is set leaves diagnostics off, and record then writes nothing to any log.
     */
    private void initializeDiagnostics() {
        synchronized (DIAGNOSTICS_GATE) {
            org.json.JSONObject config;
            long expiresAt;
            try {
                // The configuration is loaded by reflection through a static get method. Any
                // exception, such as the class being absent, malformed JSON or no expiresAtMs,
                // returns with diagnostics off.
                String trialJson = (String) Class.forName(
                        "com.shop.fasttranslate.TrialUploadConfig").getMethod("get").invoke(null);
                config = new org.json.JSONObject(trialJson);
                expiresAt = config.getLong("expiresAtMs");
            } catch (Exception ignored) {
                return; // no usable trial upload configuration
            }
            // Expiry is compared against wall-clock time, not elapsed realtime, so changing the
            // device clock changes the outcome.
            if (System.currentTimeMillis() >= expiresAt) return;
            // Reuse path: this instance gets a fresh session in the shared log but keeps whatever
            // uploader is shared, including none.
            if (sharedConversationLog != null
                    && (sharedLogUploader == null || !sharedLogUploader.isClosed())) {
                conversationLog = sharedConversationLog;
                logUploader = sharedLogUploader;
                diagnosticSession = conversationLog.beginSession();
                sessionStartedAt = SystemClock.elapsedRealtime();
                publishHealthBinding(); return;
            }
            // The log and its first session exist before the uploader is built, so the
            // configuration-error record in the catch below still reaches this log.
            conversationLog = new ConversationLog(this);
            conversationLog.setAudioEnabled(true);
            diagnosticSession = conversationLog.beginSession();
            sessionStartedAt = SystemClock.elapsedRealtime();
            try {
                org.json.JSONObject fields = config.getJSONObject("fields");
                java.util.Map<String, String> fixed = new java.util.LinkedHashMap<>();
                java.util.Iterator<String> keys = fields.keys();
                // Copies every entry of the fields object as a string into an insertion-ordered
                // map; a missing fields object throws into the catch.
                while (keys.hasNext()) { String key = keys.next(); fixed.put(key, fields.getString(key)); }
                String installId = getSharedPreferences("diagnostic-installation", MODE_PRIVATE)
                        .getString("id", "");
                // The stored id is kept only if it is exactly 32 lowercase hex characters. An
                // empty or malformed value is replaced by a dashless random UUID, which has that
                // form, and saved.
                if (!installId.matches("[a-f0-9]{32}")) {
                    installId = UUID.randomUUID().toString().replace("-", "");
                    getSharedPreferences("diagnostic-installation", MODE_PRIVATE)
                            .edit().putString("id", installId).apply();
                }
                AutoLogUploader.TicketProvider provider =
                        AutoLogUploader.staticPolicyProvider(
                                config.getString("uploadUrl"), config.getString("allowedHost"),
                                config.getString("prefix"), fixed,
                                config.getLong("expiresAtMs"), installId);
                // The listener captures this particular log, so a CLOSED uploader closes it even
                // if the field later points elsewhere.
                final ConversationLog shared = conversationLog;
                logUploader = new AutoLogUploader(conversationLog, provider, state -> {
                    if (state == AutoLogUploader.State.CLOSED) shared.close();
                });
            } catch (Exception ignored) {
                // On failure the log keeps running without an uploader; logUploader stays as it
                // was, null on a fresh instance.
                record("upload_configuration_error", 0L, "app", "errorCode", "upload_not_configured");
            }
            // Published even when logUploader is null, and the reuse test accepts a null uploader,
            // so later instances share this log without uploading.
            sharedConversationLog = conversationLog;
            sharedLogUploader = logUploader;
            publishHealthBinding();
        }
    }

    private void publishHealthBinding() {
        // Immutable snapshot of the current diagnostic session, read by recordBackgroundStall.
        healthBinding = conversationLog == null || diagnosticSession == null
                ? null : new DiagnosticBinding(conversationLog, logUploader,
                        diagnosticSession, diagnosticRunId);
    }

    /**
     * Reads the binding snapshot once, so logger, session and uploader match. It writes straight
     * to the log, skipping record and its observers, and asks for a sync without the 30-second
     * throttle.
     */
    private void recordBackgroundStall(long probeWaitMs) {
        final DiagnosticBinding binding = healthBinding;
        if (!foreground || destroyed || binding == null) return;
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("requestId", binding.requestId);
        fields.put("probeWaitMs", probeWaitMs);
        fields.put("captureState", captureState);
        fields.put("translationRoute", isQwenEnhancedTrial() ? "qwen_enhanced" : isRussianColloquialTrial() ? "ru_colloquial" : isUltimateTrial() ? "ultimate_qwen_dp" : isLecsyncTrial() ? "lecsync" : voiceTrialRoute == 6 ? "optimized_chase"
                : isSonioxTrial() ? "soniox" : useDirectTranslation ? "live"
                        : voiceTrialRoute == 4 ? "chunk_preview" : "legacy");
        binding.logger.eventInSession(binding.sessionId, "ui_main_unresponsive", 0L, "app", fields);
        if (binding.uploader != null) binding.uploader.requestSync();
    }

    /**
     * The signature of the last recorded geometry; starting empty guarantees the first call
     * records.
     */
    private String lastSheetWindowGeometry = "";

    /**
     * Records the sheet's layout only when a measured value has changed. Every value is joined
     * into a colon-separated signature and compared with the previous one. It returns early
     * without a log, so the other observers in record are not fed either.
     */
    void recordSheetWindowGeometry(View window, View shell, View panel, View scroll,
            View content, int safeLeft, int safeRight, boolean keyboardVisible) {
        if (destroyed || conversationLog == null) return;
        int[] windowAt = new int[2];
        int[] panelAt = new int[2];
        int[] scrollAt = new int[2];
        int[] shellAt = new int[2];
        window.getLocationOnScreen(windowAt);
        shell.getLocationOnScreen(shellAt);
        panel.getLocationOnScreen(panelAt);
        scroll.getLocationOnScreen(scrollAt);
        // Largest bottom margin and padding among up to eight ancestors of the shell.
        int nestedBottomInset = 0;
        int nestedPaddingInset = 0;
        View ancestor = shell;
        // The walk stops at the window, at a parent that is not a View, or after eight steps. For
        // example, ancestors with bottom margins 0, 24 and 8 give nestedBottomInset 24.
        for (int depth = 0; depth < 8 && ancestor != window
                && ancestor.getParent() instanceof View; depth++) {
            ancestor = (View) ancestor.getParent();
            nestedPaddingInset = Math.max(nestedPaddingInset, ancestor.getPaddingBottom());
            ViewGroup.LayoutParams parameters = ancestor.getLayoutParams();
            if (parameters instanceof ViewGroup.MarginLayoutParams) {
                nestedBottomInset = Math.max(nestedBottomInset,
                        ((ViewGroup.MarginLayoutParams) parameters).bottomMargin);
            }
        }
        // Multi-window needs API 24 and cutouts need API 28. Only the first cutout rectangle is
        // kept, with the total count separate; otherwise the rectangle stays all zero.
        boolean multiWindow = Build.VERSION.SDK_INT >= 24 && isInMultiWindowMode();
        android.graphics.Rect cutout = new android.graphics.Rect();
        android.view.WindowInsets root = window.getRootWindowInsets();
        int cutoutCount = 0;
        if (Build.VERSION.SDK_INT >= 28 && root != null && root.getDisplayCutout() != null) {
            java.util.List<android.graphics.Rect> bounds = root.getDisplayCutout().getBoundingRects();
            cutoutCount = bounds.size();
            if (!bounds.isEmpty()) cutout.set(bounds.get(0));
        }
        // The cutout count is not part of the signature, so a change in count alone, with the same
        // first rectangle, is not recorded.
        String signature = windowAt[0] + ":" + windowAt[1] + ":" + window.getWidth()
                + ":" + window.getHeight() + ":" + shell.getWidth() + ":"
                + scrollAt[0] + ":" + scrollAt[1] + ":" + scroll.getWidth()
                + ":" + scroll.getHeight() + ":" + content.getPaddingLeft()
                + ":" + content.getPaddingRight() + ":" + content.getPaddingBottom()
                + ":" + safeLeft + ":" + safeRight + ":" + keyboardVisible
                + ":" + panelAt[0] + ":" + panelAt[1] + ":" + panel.getWidth()
                + ":" + panel.getHeight() + ":" + panel.getPaddingBottom()
                + ":" + cutout.toShortString() + ":" + shellAt[0] + ":" + shellAt[1]
                + ":" + shell.getHeight() + ":" + nestedBottomInset
                + ":" + nestedPaddingInset + ":" + multiWindow;
        if (signature.equals(lastSheetWindowGeometry)) return;
        lastSheetWindowGeometry = signature;
        record("sheet_window_geometry", 0L, "app",
                "windowX", windowAt[0], "windowY", windowAt[1],
                "windowWidth", window.getWidth(), "windowHeight", window.getHeight(),
                "shellWidth", shell.getWidth(), "shellX", shellAt[0], "shellY", shellAt[1],
                "shellHeight", shell.getHeight(),
                "frameworkMarginBottom", nestedBottomInset,
                "frameworkPaddingBottom", nestedPaddingInset, "multiWindow", multiWindow,
                "surfaceX", scrollAt[0], "surfaceY", scrollAt[1],
                "surfaceWidth", scroll.getWidth(), "surfaceHeight", scroll.getHeight(),
                "contentPaddingLeft", content.getPaddingLeft(),
                "contentPaddingRight", content.getPaddingRight(),
                "safeLeft", safeLeft, "safeRight", safeRight,
                "panelX", panelAt[0], "panelY", panelAt[1],
                "panelWidth", panel.getWidth(), "panelHeight", panel.getHeight(),
                "imeBottom", panel.getPaddingBottom(),
                "contentPaddingBottom", content.getPaddingBottom(),
                "cutoutCount", cutoutCount, "cutoutLeft", cutout.left,
                "cutoutTop", cutout.top, "cutoutRight", cutout.right,
                "cutoutBottom", cutout.bottom, "keyboardVisible", keyboardVisible);
        // Goes through the 30-second throttle, so frequent layout changes do not each trigger an
        // upload.
        requestLogSync();
    }

    /**
     * Records at most once per second. The first call always passes because the stored time starts
     * at 0. For example, calls at 10000 and 10600 record once, and a call at 11000 records again
     * since 1000 is not below 1000.
     */
    private void recordUiHealth() {
        if (destroyed || !foreground || subtitles == null) return;
        final SubtitleView.DiagnosticSnapshot ui = subtitles.diagnosticSnapshot();
        long now = SystemClock.elapsedRealtime();
        if (lastUiHealthRecordAt != 0L && now - lastUiHealthRecordAt < 1000L) return;
        lastUiHealthRecordAt = now;
        String recordedCaptureState;
        String recordedStreamId;
        long recordedCaptureProgressAt;
        long recordedCapturedSamples;
        long recordedSentSamples;
        // Only these capture fields are copied under the lock; the UI snapshot and the other flags
        // are read as they stand.
        synchronized (healthStateGate) {
            recordedCaptureState = captureState;
            recordedStreamId = healthStreamId;
            recordedCaptureProgressAt = lastCaptureProgressAt;
            recordedCapturedSamples = healthCapturedSamples;
            recordedSentSamples = healthSentSamples;
        }
        record("ui_health", 0L, "app",
                "captureState", recordedCaptureState,
                "streamId", recordedStreamId,
                "readAloudState", readAloudState,
                "browsingHistory", ui.browsingHistory,
                "facingMode", ui.facingMode,
                "continuationEnabled", ui.continuationEnabled,
                "textAnimationsEnabled", ui.textAnimationsEnabled,
                "directTranslationEnabled", ui.directTranslationEnabled,
                "captureMode", captureMode == SubtitleView.CaptureMode.HOLD_TO_TALK
                        ? "hold" : "continuous",
                "continuousRequested", continuousRequested,
                "holdActive", holdRequested,
                "inputDraining", inputDraining,
                "manualInputBusy", manualInputBusy,
                "contentRevision", ui.contentRevision,
                "lastDrawnRevision", ui.lastDrawnRevision,
                "drawCount", ui.drawCount,
                "lastDrawAgeMs", ageMs(now, ui.lastDrawAtMs),
                "lastDrawDurationMs", ui.lastDrawDurationMs,
                "maxDrawDurationMs", ui.maxDrawDurationMs,
                "lastReflowDurationMs", ui.lastReflowDurationMs,
                "maxReflowDurationMs", ui.maxReflowDurationMs,
                "lastAsrAgeMs", ageMs(now, lastAsrAt),
                "lastTranslationAgeMs", ageMs(now, lastTranslationAt),
                "lastCaptureProgressAgeMs", ageMs(now, recordedCaptureProgressAt),
                "capturedSamples", recordedCapturedSamples,
                "sentSamples", recordedSentSamples,
                "entryCount", ui.entryCount,
                "groupCount", ui.groupCount,
                "width", ui.width,
                "height", ui.height,
                "issueVisible", ui.issueVisible,
                "sdkInt", Build.VERSION.SDK_INT,
                "readInsetLeft", ui.readInsetLeft,
                "readInsetRight", ui.readInsetRight,
                "readInsetBottom", ui.readInsetBottom,
                "footerInsetLeft", ui.footerInsetLeft,
                "footerInsetRight", ui.footerInsetRight,
                "footerBarLeft", ui.footerBarLeft,
                "footerBarRight", ui.footerBarRight,
                "cutoutCount", ui.cutoutCount,
                "avatarLeft", ui.avatarLeft);
        requestLogSync();
    }

    /**
     * A time of zero or less means it was never set and gives -1, and later times clamp to 0. For
     * example, now at 8000 and then at 7200 gives 800.
     */
    private static long ageMs(long now, long then) {
        return then <= 0L ? -1L : Math.max(0L, now - then);
    }

    /**
     * The varargs are name/value pairs added after the common values, so a caller's key overrides
     * a common key of the same name. A trailing odd element is ignored because the loop needs i +
     * 1 in range.
     */
    private void record(String event, long recordId, String source, Object... fields) {
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("requestId", diagnosticRunId);
        values.put("captureMode", captureMode == SubtitleView.CaptureMode.HOLD_TO_TALK ? "hold" : "continuous");
        values.put("continuousRequested", continuousRequested);
        values.put("holdActive", holdRequested);
        values.put("holdAwaitingRelease", holdAwaitingRelease);
        values.put("cameraActive", cameraActive);
        // The first true test wins, in this order. A particular source string also selects the
        // live label even when direct translation is off.
        values.put("translationRoute", isQwenEnhancedTrial() ? "qwen_enhanced" : isRussianColloquialTrial() ? "ru_colloquial" : isUltimateTrial() ? "ultimate_qwen_dp" : isLecsyncTrial() ? "lecsync" : voiceTrialRoute == 6 ? "optimized_chase"
                : isSonioxReviewTrial() ? "soniox_review" : isSonioxTrial() ? "soniox"
                        : useDirectTranslation || "qwen_livetranslate".equals(source)
                        ? "live" : voiceTrialRoute == 2 ? "personal_direct"
                        : voiceTrialRoute == 1 ? "qwen_direct" : voiceTrialRoute == 4
                        ? "chunk_preview" : "legacy");
        for (int i = 0; i + 1 < fields.length; i += 2) {
            values.put(String.valueOf(fields[i]), fields[i + 1]);
        }
        // The timing trace sees every event, including those the two filters below stop.
        if (translationTimingTrace != null) {
            translationTimingTrace.record(event, recordId,
                    String.valueOf(values.get("translationRoute")), values);
        }
        // Soniox-sourced events in the Soniox trial and pipeline events in the direct-DP
        // trial go no further than the timing trace.
        if (isSonioxTrial() && "soniox".equals(source)) return;
        if (usesDirectDpTrial() && (event.startsWith("asr_") || event.startsWith("translation_")
                || "audio_captured".equals(event) || event.startsWith("stream_"))) return;
        syncCompletedTranslation(event, recordId, values);
        // Events from the room source are kept out of the history meetings but still reach the
        // benchmark link and the log.
        if (historyMeetings != null && !"room".equals(source)) {
            historyMeetings.observe(event, recordId, values);
        }
        BenchmarkLink link = benchmarkLink;
        if (link != null) link.observed(event, recordId, values);
        // Read into a local once, so the null check and the write use the same log.
        ConversationLog log = conversationLog;
        if (log != null) log.eventInSession(diagnosticSessionFor(recordId), event, recordId, source, values);
    }

    /**
     * Pins each positive record id to the session that was current at its first event, so that
     * record's later events stay there after a rotation; ids of zero or less use the current
     * session. The rotation check runs first, so a new record can start the fresh session. Once
     * more than 2048 ids are held, the oldest inserted id is dropped, and its next event joins the
     * current session.
     */
    private String diagnosticSessionFor(long recordId) {
        synchronized (sessionGate) {
            maybeRotateSession();
            if (recordId <= 0L) return diagnosticSession;
            String session = diagnosticSessions.get(recordId);
            if (session == null) {
                session = diagnosticSession;
                diagnosticSessions.put(recordId, session);
                while (diagnosticSessions.size() > 2048) {
                    diagnosticSessions.remove(diagnosticSessions.keySet().iterator().next());
                }
            }
            return session;
        }
    }

    /**
     * The throttle decision is made under sessionGate, but requestSync runs after the lock is
     * released. For example, after a sync at 40000, a request at 65000 is dropped and one at 70000
     * passes.
     */
    private void requestLogSync() {
        long now = SystemClock.elapsedRealtime();
        AutoLogUploader uploader;
        synchronized (sessionGate) {
            uploader = logUploader;
            if (uploader == null) return;
            // At most one sync request every 30 seconds.
            if (now - lastLogSyncAt < 30_000L) return;
            lastLogSyncAt = now;
        }
        uploader.requestSync();
    }

    /**
     * Rotation happens only while the activity is visible and only when an event asks for a
     * session. Once the current session is older than 180000 ms, it is closed and a new one
     * opened. The binding is republished so stall reports follow the new session, and a sync is
     * requested directly, bypassing the throttle.
     */
    private void maybeRotateSession() {
        synchronized (sessionGate) {
            if (!foreground || destroyed || conversationLog == null) return;
            long now = SystemClock.elapsedRealtime();
            if (now - sessionStartedAt <= 180_000L) return;
            conversationLog.closeSession(diagnosticSession);
            diagnosticSession = conversationLog.beginSession();
            sessionStartedAt = SystemClock.elapsedRealtime();
            publishHealthBinding();
            if (logUploader != null) logUploader.requestSync();
        }
    }

    /**
     * True only when the activity is visible, drawn and started, and nothing else is busy or on
     * screen. Most dialogs block only while showing, but a non-null roomInviteDialog blocks even
     * when hidden.
     */
    private boolean canOfferAppUpdate() {
        return !destroyed && foreground && firstUiDrawn && startupInitialized
                && onboarding == null && !activationBusy && !cameraActive
                && !assistantShowing && !marketShowing && !facingTutorialActive
                && !continuousRequested && !holdRequested && !inputDraining
                && !manualInputBusy && !readAloudBusy
                && currentRoom == null && !roomCreating
                && (translator == null || !translator.hasPendingTranslation())
                && (manualDialog == null || !manualDialog.isShowing())
                && (dailyGiftDialog == null || !dailyGiftDialog.isShowing())
                && (invitePreviewDialog == null || !invitePreviewDialog.isShowing())
                && roomInviteDialog == null
                && (speakerDialog == null || !speakerDialog.isShowing());
    }

    /**
     * Both checks return false when no update manager exists, so nothing is blocked before one is
     * created.
     */
    private boolean requiredUpdateActive() {
        return appUpdates != null && appUpdates.requiredUpdateActive();
    }

    private boolean blockForRequiredUpdate() {
        return appUpdates != null && appUpdates.guardRequiredUpdate();
    }

}
