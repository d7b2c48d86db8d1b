/*
 * Drives a live speech-captioning screen and switches it between numbered voice-trial routes,
 * rebuilding the translator and speech settings when the route changes. The UI-language and
 * assistant-panel setters push their state into the subtitle, camera, avatar and history views and
 * pause or resume listening. Recognition and translation callbacks feed per-utterance timing
 * records kept in a small insertion-ordered map. The most recent record is what timing displays
 * compare against the last hold-to-talk measurement.
 */
package com.shop.fasttranslate;

import android.app.Activity;
import android.os.SystemClock;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public final class MainActivity extends Activity {
    private SubtitleView subtitles;
    private CloudSpeechController cloudSpeech;
    private CaptionTranslator translator;
    private CaptionTranslator.Listener captionTranslationListener;
    private CloudReadAloud readAloud;
    private boolean readAloudBusy;
    private CloudEndpointConfig relayConfig;
    private MarketCapsuleFeed marketCapsuleFeed;
    private CameraSceneView cameraScene;
    private AssistantAvatarView assistantAvatar;
    private ConversationContextPanel conversationContext;
    private RoomSessionClient.Room currentRoom;
    private HistoryMeetingController historyMeetings;
    private HoldVoiceDraft holdVoiceDraft;
    private HoldTranslationTiming lastHoldTiming;
    private VoiceTrialTiming latestVoiceTrialTiming;
    private DirectTrialCredentials personalVoiceTrial;
    private AccountUsageClient.Snapshot accountUsageSnapshot;
    private String uiLanguage = "zh";
    private String photoFallbackTarget = "zh";
    private String enhancedTranslationGroup = "";
    /**
     * Route numbers 0 to 11 are accepted; 10 is the starting route, which createRelayTranslator
     * turns into the enhanced relay translator.
     */
    private int voiceTrialRoute = 10;
    private boolean voiceTrialTimingEnabled;
    /**
     * Keyed by utterance id in insertion order, so the first key is always the oldest entry;
     * rememberVoiceTrialRecognition evicts from the front to keep at most 32.
     */
    private final Map<Long, VoiceTrialTiming> voiceTrialFirstRecognition =
            new LinkedHashMap<Long, VoiceTrialTiming>();
    private String speechSource = "whisper";
    private final LiveCaptionDirectionGate captionDirectionGate = new LiveCaptionDirectionGate();
    private volatile boolean useDirectTranslation;
    /**
     * Zero means no subtitle entry is currently being filled; applyVoiceTrial interrupts a
     * non-zero entry before resetting it.
     */
    private long activeEntry;
    private String activeOriginal = "";
    private long callbackUtterance;
    private AppAssistant appAssistant;
    private boolean assistantShowing;
    private String socialLinkOwner = "";
    private String accountUsageStatus = "";
    private volatile boolean holdRequested;
    private volatile boolean holdAwaitingRelease;
    private volatile boolean foreground;
    private volatile boolean destroyed;
    private boolean inputDraining;
    private void setAppLanguage(String language) {
        // Any value other than "ru", including null, falls back to "zh", so uiLanguage only ever
        // holds one of those two codes.
        String next = "ru".equals(language) ? "ru" : "zh";
        boolean changed = !next.equals(uiLanguage);
        uiLanguage = next;
        NativeSocialMap.setUiLanguage(this, uiLanguage);
        photoFallbackTarget = uiLanguage;
        saveDisplayedProfile();
        subtitles.setUiLanguage(uiLanguage);
        if (marketCapsuleFeed != null) {
            marketCapsuleFeed.setRussian("ru".equals(uiLanguage));
        }
        cameraScene.setUiLanguage(uiLanguage);
        assistantAvatar.setUiLanguage(uiLanguage);
        // The swapped-facing preference and the room presentation are rewritten only on a real
        // change, so reapplying the same language leaves a user's manual swap in place.
        if (changed) {
            getSharedPreferences("subtitle-appearance", MODE_PRIVATE).edit()
                    .putBoolean("facing-languages-swapped", "ru".equals(uiLanguage))
                    .apply();
            if (currentRoom != null) {
                subtitles.setRoomPresentation(true, uiLanguage, currentRoom.id);
            }
        }
        if (historyMeetings != null) historyMeetings.setUiLanguage(uiLanguage);
        // Runs after every view has received the new language, so the photo handler sees
        // consistent state.
        if (changed) onPhotoPrimaryLanguageChanged();
        assistantAvatar.setContentDescription("速译通");
    }

    private void setAssistantShowing(boolean showing) {
        // Repeated calls with the same state are no-ops, and nothing changes after destroy, so the
        // polling and listening side effects below never run twice.
        if (assistantShowing == showing || destroyed) return;
        assistantShowing = showing;
        syncAccountActivity();
        if (showing) {
            // Cached usage is shown at once, with a waiting state only when none is cached; a
            // stored unavailable message then overrides it before a fresh refresh starts.
            if (accountUsageSnapshot != null) appAssistant.setAccountUsage(accountUsageSnapshot);
            else appAssistant.setAccountWaiting();
            if (!accountUsageStatus.isEmpty()) appAssistant.setAccountUnavailable(accountUsageStatus);
            refreshAccountUsage(false);
        } else {
            // Stops the polling used while the panel is open before scheduling the next background
            // poll.
            stopAccountUsagePolling();
            scheduleAccountUsagePoll();
            restoreOrientationAfterRecharge();
            if (foreground && !socialLinkOwner.isEmpty()) cancelSocialLogin();
        }
        // Opening the panel ends any hold capture, read-aloud and pending input; closing it
        // resumes listening only while the activity is in the foreground.
        if (showing) {
            holdRequested = false;
            holdAwaitingRelease = false;
            subtitles.cancelHoldCapture();
            if (readAloud != null && readAloudBusy) readAloud.cancel();
            finishUserInput("assistant_opened");
        } else if (foreground) {
            hideSystemBars();
            startListening();
        }
        updateCaptureControls();
    }

    private void chooseVoiceTrial(int trial) {
        // Out-of-range values and the already active route are ignored, so a repeated selection
        // does not tear down the translation chain.
        if (trial < 0 || trial > 11 || trial == voiceTrialRoute) {
            return;
        }
        // Every route except 0 needs a live speech controller and a relay configured with one
        // fixed base URL; otherwise a notice is shown and the route stays as it is.
        if (trial != 0 && (cloudSpeech == null || relayConfig == null
                || !"https://translate.relay.example".equals(relayConfig.baseUrl))) {
            AppNotice.show(this, ui("请登录广州测试服务再切换",
                    "Войдите в тестовый сервис, чтобы сменить маршрут"));
            return;
        }
        // Route 2 first collects credentials in a dialog; the switch happens later in the
        // callback, and only if credentials are supplied.
        if (trial == 2) {
            DirectTrialCredentials.show(this, "ru".equals(uiLanguage),
                    credentials -> applyVoiceTrial(2, credentials));
            return;
        }
        applyVoiceTrial(trial, null);
    }

    boolean usesDirectDpTrial() {
        // Route 2 counts as direct only after credentials were stored by applyVoiceTrial.
        return voiceTrialRoute == 2 && personalVoiceTrial != null;
    }

    private boolean isSonioxTrial() {
        return voiceTrialRoute == 3 || voiceTrialRoute == 5;
    }

    private boolean isSonioxReviewTrial() {
        return voiceTrialRoute == 5;
    }

    private boolean isLecsyncTrial() {
        return voiceTrialRoute == 7;
    }

    private boolean isUltimateTrial() {
        return voiceTrialRoute == 8;
    }

    private boolean isRussianColloquialTrial() {
        return voiceTrialRoute == 9;
    }

    private boolean isQwenEnhancedTrial() {
        return voiceTrialRoute == 10 || voiceTrialRoute == 11;
    }

    private CaptionTranslator createRelayTranslator(
            CloudEndpointConfig config, CaptionTranslator.Listener listener) {
        // Checks run from most to least specific. Routes 10 and 11, 9, 8 and 6 each get a
        // dedicated relay translator. All others use the plain relay translator, and only route 4
        // turns on its extra flag.
        if (isQwenEnhancedTrial()) return CaptionTranslator.forRelayQwenEnhanced(config, listener);
        if (isRussianColloquialTrial()) return CaptionTranslator.forRelayRussianColloquial(config, listener);
        if (isUltimateTrial()) return CaptionTranslator.forRelayUltimate(config, listener);
        if (voiceTrialRoute == 6) {
            return CaptionTranslator.forRelayOptimized(config, listener);
        }
        return CaptionTranslator.forRelay(config, listener, voiceTrialRoute == 4);
    }

    private boolean usesDirectCaption() {
        // A direct caption path is used when direct translation is forced, or on routes 3, 5 and
        // 7.
        return useDirectTranslation
                || isSonioxTrial() || isLecsyncTrial();
    }

    private String directCaptionSource() {
        if (isLecsyncTrial()) return "lecsync";
        if (isSonioxTrial()) return "soniox";
        // Fallback label when direct translation was forced on a route that names no source of its
        // own.
        return "qwen_livetranslate";
    }

    private void applyVoiceTrial(int trial, DirectTrialCredentials directTrial) {
        stopHoldReadAloud();
        if (holdVoiceDraft != null) holdVoiceDraft.close();
        if (conversationContext != null) conversationContext.stopLive();
        // True when leaving route 2 with stored credentials or entering with new ones, because
        // either case needs a translator built from different credentials.
        boolean directCredentialsChanged = usesDirectDpTrial() || directTrial != null;
        // Equality operators group left to right, so this compares whether the old and the new
        // route are each 4. For example, going 0 to 4 gives false != true, meaning changed; going
        // 0 to 1 gives false != false, meaning unchanged.
        boolean relayRouteChanged = voiceTrialRoute == 4 != (trial == 4);
        boolean optimizedRouteChanged = voiceTrialRoute == 6 != (trial == 6);
        boolean ultimateRouteChanged = voiceTrialRoute == 8 != (trial == 8);
        boolean russianRouteChanged = voiceTrialRoute == 9 != (trial == 9);
        boolean qwenRouteChanged = voiceTrialRoute == 10 != (trial == 10);
        boolean qwenRefinementRouteChanged = voiceTrialRoute == 11 != (trial == 11);
        // The translator is rebuilt only when a route-specific translator choice flips; switching
        // between, say, routes 0 and 1 keeps the current translator and only retunes the speech
        // side.
        boolean restartTranslationService = directCredentialsChanged
                || relayRouteChanged || optimizedRouteChanged
                || ultimateRouteChanged || russianRouteChanged
                || qwenRouteChanged || qwenRefinementRouteChanged;
        // Stop the current chain before switching routes.
        if (translator != null) translator.cancel();
        interruptDirectEntries("route_changed");
        closeUltimateReview();
        if (activeEntry != 0L) subtitles.interruptEntry(activeEntry);
        activeEntry = 0L;
        activeOriginal = "";
        callbackUtterance = 0L;
        captionDirectionGate.clear();
        // Close out the timing of utterances recognized on the old route.
        for (Long pending : new ArrayList<Long>(voiceTrialFirstRecognition.keySet())) {
            finishVoiceTrialTiming(pending, "interrupted");
        }
        voiceTrialRoute = trial;
        enhancedTranslationGroup = "";
        personalVoiceTrial = directTrial;
        latestVoiceTrialTiming = null;
        // The old translator, already cancelled above, is closed and replaced only when a relay is
        // configured; without one the existing translator object stays.
        if (restartTranslationService && captionTranslationListener != null) {
            if (relayConfig != null) {
                if (translator != null) translator.close();
                // With direct credentials the translator is built from their key instead of the
                // relay.
                translator = directTrial == null
                        ? createRelayTranslator(relayConfig, captionTranslationListener)
                        : new CaptionTranslator(directTrial.deepSeekKey,
                                captionTranslationListener);
            }
        }
        // Label for the speech source: routes 7, 3 and 5 have their own names, 2 and 1 mark the
        // personal and direct speech paths, and everything else reports the default.
        speechSource = isLecsyncTrial() ? "lecsync"
                : isSonioxTrial() ? "soniox"
                : trial == 2 ? "qwen_asr_personal"
                : trial == 1 ? "qwen_asr_aoq"
                : "qwen_asr";
        subtitles.setDirectTranslationEnabled(usesDirectCaption());
        if (cloudSpeech != null) {
            // The first flag is true only for routes 1 and 2, the direct speech routes; route 11
            // alone enables the continuous latency test.
            cloudSpeech.setVoiceTrial(trial == 1 || trial == 2,
                    isSonioxTrial(), directTrial, isSonioxReviewTrial());
            cloudSpeech.setLecsyncTrial(isLecsyncTrial());
            cloudSpeech.setUltimateTrial(isUltimateTrial());
            cloudSpeech.setRussianColloquialTrial(isRussianColloquialTrial());
            cloudSpeech.setQwenEnhancedTrial(isQwenEnhancedTrial());
            cloudSpeech.setContinuousLatencyTrial(trial == 11);
        }
        // Clears any input drain left from the old route so capture controls are computed fresh.
        inputDraining = false;
        if (appAssistant != null) appAssistant.hide();
        updateCaptureControls();
        String message = trial == 11
                ? ui("已切到按住和连续翻译提速测试",
                        "Включён тест ускорения обоих голосовых режимов")
                : trial == 10
                ? ui("已切回默认千问增强线路", "Включён основной маршрут Qwen")
                : isRussianColloquialTrial()
                ? ui("已切到俄语口语测试：短句复核后翻译",
                        "Включён тест русской речи с проверкой коротких фраз")
                : isUltimateTrial()
                ? ui("已切到终极版测试：千问＋DP，正式默认未变",
                        "Включён новый тест Qwen + DP; основной маршрут сохранён")
                : isLecsyncTrial()
                ? ui("已切到 LecSync 测试线路",
                        "Включён тест LecSync")
                : trial == 6
                ? ui("已切到优化追译测试，正式默认未变",
                        "Включён улучшенный тестовый перевод")
                : isSonioxReviewTrial()
                ? ui("已切到 Soniox 通用翻译与疑难复核测试",
                        "Включён Soniox с проверкой перевода")
                : isSonioxTrial()
                ? ui("已切到 Soniox 实时同传测试",
                        "Включён синхронный перевод Soniox")
                : trial == 2
                ? ui("已切到双直连测试", "Включены два прямых подключения")
                : trial == 1
                ? ui("已切到千问直连，保留俄语复核",
                        "Включён прямой Bailian с проверкой русского")
                : trial == 4
                ? ui("已开启广州自适应追译测试",
                        "Включён тест адаптивного перевода")
                : ui("已切回旧线路", "Включён маршрут через Гуанчжоу");
        AppNotice.show(this, message);
    }

    /**
     * Per-utterance latency record; every -1 field means not measured yet, and timingMs renders
     * that as a dash.
     */
    private static final class VoiceTrialTiming {
        final long firstRecognitionAt;
        /**
         * Route active when the first recognition arrived, so later route switches do not relabel
         * the record.
         */
        final int route;
        long firstAsrMs = -1L;
        long firstReplyMs = -1L;
        long firstVisibleMs = -1L;
        long lastVisibleAt = -1L;
        long recognitionFinalAt = -1L;
        int sourceLength;
        String lastTarget = "";
        int draftRewrites;
        int finalRewrites;
        long maxQueueMs = -1L;
        long maxFirstTokenMs = -1L;
        long maxGrowingGapMs = -1L;
        long finalAfterRecognitionMs = -1L;

        VoiceTrialTiming(long startedAt, int route) {
            this.firstRecognitionAt = startedAt;
            this.route = route;
        }
    }

    private boolean showLastHoldTiming() {
        // The hold measurement is preferred when there is no voice-trial record, or when the hold
        // was released at or after the newest trial utterance started.
        return lastHoldTiming != null && (latestVoiceTrialTiming == null
                || lastHoldTiming.releasedAt >= latestVoiceTrialTiming.firstRecognitionAt);
    }

    private static String timingMs(long value) {
        // For example, 250 becomes "250 ms" and -1 becomes "—".
        return value < 0L ? "—" : value + " ms";
    }

    private void rememberVoiceTrialRecognition(
            long utteranceId, String source, boolean finalRecognition,
            long recognitionAt, long asrFirstMs) {
        // Blank recognitions create no record, so an utterance is timed from its first non-empty
        // text.
        if (source == null || source.trim().isEmpty()) return;
        VoiceTrialTiming timing = voiceTrialFirstRecognition.get(utteranceId);
        if (timing == null) {
            timing = new VoiceTrialTiming(recognitionAt, voiceTrialRoute);
            timing.firstAsrMs = asrFirstMs;
            voiceTrialFirstRecognition.put(utteranceId, timing);
            // Drops the oldest entries until 32 remain; for example, a 33rd utterance evicts the
            // earliest one still in the map.
            while (voiceTrialFirstRecognition.size() > 32) {
                voiceTrialFirstRecognition.remove(voiceTrialFirstRecognition.keySet().iterator().next());
            }
        }
        int sourceLength = source.length();
        // Only growth of the recognized text counts as a gap. It is measured from the later of the
        // first recognition and the last visible translation; with a first recognition at 1000,
        // nothing shown yet and growth at 1400, the gap is 400.
        if (sourceLength > timing.sourceLength) {
            timing.maxGrowingGapMs = Math.max(timing.maxGrowingGapMs,
                    recognitionAt - Math.max(timing.firstRecognitionAt, timing.lastVisibleAt));
        }
        timing.sourceLength = sourceLength;
        if (finalRecognition) timing.recognitionFinalAt = recognitionAt;
        // The newest-starting record wins; ties go to the latest call.
        if (latestVoiceTrialTiming == null
                || timing.firstRecognitionAt >= latestVoiceTrialTiming.firstRecognitionAt) {
            latestVoiceTrialTiming = timing;
        }
    }

    private void rememberVoiceTrialTiming(
            long utteranceId, String target, boolean finalText, long callbackMs, boolean visibleUpdate) {
        VoiceTrialTiming timing = voiceTrialFirstRecognition.get(utteranceId);
        // Only utterances already opened by rememberVoiceTrialRecognition are timed, and blank
        // translations are ignored.
        if (timing == null || target.trim().isEmpty()) return;
        if (timing.firstReplyMs < 0L) {
            // Clamped at zero in case the callback time precedes the first recognition; both times
            // must be on the same clock.
            timing.firstReplyMs = Math.max(0L, callbackMs - timing.firstRecognitionAt);
        }
        // Differences below are taken against elapsedRealtime, so recognition times passed in must
        // use that clock too.
        long visibleAt = SystemClock.elapsedRealtime();
        if (visibleUpdate) {
            if (timing.firstVisibleMs < 0L) {
                timing.firstVisibleMs = Math.max(0L, visibleAt - timing.firstRecognitionAt);
            }
            timing.lastVisibleAt = visibleAt;
            if (voiceTrialTimingEnabled) {
                // A rewrite is counted when the new text does not extend the last shown text;
                // since lastTarget starts empty, the first visible update never counts.
                if (!target.startsWith(timing.lastTarget)) {
                    if (finalText) timing.finalRewrites++;
                    else timing.draftRewrites++;
                }
                timing.lastTarget = target;
            }
        }
        // A final translation closes the record. The delay after final recognition is set only if
        // a final recognition was seen; for example, final at 5000 and shown at 5300 gives 300.
        if (finalText) {
            if (timing.recognitionFinalAt >= 0L) {
                timing.finalAfterRecognitionMs = Math.max(
                        0L, visibleAt - timing.recognitionFinalAt);
            }
            finishVoiceTrialTiming(utteranceId, "complete");
        }
    }

}
