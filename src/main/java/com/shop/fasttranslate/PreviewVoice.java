/*
 * Speaks short replies and cues and captures one spoken input at a time for a host Activity, using
 * a cloud read-aloud voice and a cloud recognizer, with bundled raw clips as the speech fallback.
 * The single counter `generation` ties everything together: `stop()`, completion and failure each
 * bump it, and every playback, input, posted timeout and listener callback checks that its
 * captured value still matches and that `close()` has not run. Speech flows from `speakCue` to the
 * cloud voice; if the voice goes idle without playing, or a 14 s timer fires, it drops to
 * `fallbackVoice`, which plays a bundled clip or shows a localized notice. Listening flows from
 * `beginListening` through the microphone permission and `startRecognition` into `recognition` and
 * `onInputDrained`, and each turn ends in exactly one of `completeRecognition` or
 * `failRecognition`. Posted retries and timeouts run on a main-looper `Handler` against the same
 * unsynchronized fields.
 */
package com.shop.fasttranslate;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.LinkedHashMap;

final class PreviewVoice implements AutoCloseable {
    interface TextCallback { void accept(String text); }
    /**
     * Polled before a recorder is opened; returning false defers recognition through the retry
     * loop in `startRecognition`.
     */
    interface CaptureReady { boolean ready(); }
    /**
     * In form mode, receives the text joined from final segments and returns true once that text
     * is enough to end the input.
     */
    interface InputComplete { boolean complete(String text); }

    /**
     * Each row holds a resource name, a language and the exact text. A bundled clip is used only
     * when all three match, so any edited wording falls through to the unavailable notice.
     */
    private static final String[][] BUNDLED_CUES = {
            {"zh_greeting", "zh", "你好，我是万俄大翻译。选个语言吧。"},
            {"ru_greeting", "ru", "Привет! Я — 万俄大翻译. Выберите язык."},
            {"zh_contact", "zh", "输入手机号，或直接说出来。"},
            {"ru_contact", "ru", "Введите почту или продиктуйте её."},
            {"zh_otp", "zh", "输入6位验证码。测试码已显示。"},
            {"ru_otp", "ru", "Введите 6 цифр. Тестовый код на экране."},
            {"zh_name", "zh", "怎么称呼你？"},
            {"ru_name", "ru", "Как вас зовут?"},
            {"tour_hold_zh", "zh", "按住按钮说话，松手就翻译。适合问路、点餐和面对面轮流交流。"},
            {"tour_hold_ru", "ru", "Удерживайте кнопку, пока говорите, затем отпустите — появится перевод. Удобно в дороге, кафе и беседе по очереди."},
            {"tour_continuous_zh", "zh", "点击开启，不间断翻译；再次点击关闭。适合长时间对话、会议和交流。"},
            {"tour_continuous_ru", "ru", "Нажмите, чтобы переводить речь непрерывно. Ещё раз — остановить. Для долгих разговоров и встреч."},
            {"tour_continuation_zh", "zh", "开启接续，同一种语言会接在一起，读起来更连贯；关闭后每句话单独显示。换了语言或一屏放不下时，会自动分段。"},
            {"tour_continuation_ru", "ru", "Включите объединение: фразы на одном языке будут идти одним блоком. Выключите — каждая реплика отдельно. При смене языка или заполнении экрана начнётся новый блок."},
            {"tour_typing_zh", "zh", "输入后先核对，再发送翻译。姓名、地址等重要信息，更方便准确表达。"},
            {"tour_typing_ru", "ru", "Введите текст, проверьте и отправьте на перевод. Так проще точно передать имя, адрес и другие важные сведения."},
            {"tour_camera_zh", "zh", "拍下看不懂的文字，也能认识陌生物品，听我简短介绍。"},
            {"tour_camera_ru", "ru", "Сфотографируйте непонятный текст или незнакомый предмет. Я переведу надписи и кратко расскажу, что на фото."},
            {"tour_history_zh", "zh", "回看历史对话，让AI整理长谈或会议的要点与建议；需要时可联网核对信息。"},
            {"tour_history_ru", "ru", "В истории можно перечитать разговоры. ИИ выделит главное и предложит выводы, а при необходимости проверит сведения в интернете."},
            {"tour_room_zh", "zh", "对方不用装APP，扫描你的二维码，就能用各自的手机一起聊天翻译。"},
            {"tour_room_ru", "ru", "Собеседникам не нужно устанавливать приложение. Пусть отсканируют ваш QR-код — и общайтесь с переводом каждый со своего телефона."},
            {"tour_rotate_zh", "zh", "切换横屏，让译文像字幕一样显示。适合持续交流、会议和商务旁听。"},
            {"tour_rotate_ru", "ru", "В горизонтальном режиме перевод выглядит как субтитры. Удобно для долгой беседы, совещаний и деловых выступлений."},
            {"tour_facing_swap_zh", "zh", "点中间按钮，调换上下译文，让各自的语言朝向自己。"},
            {"tour_facing_swap_ru", "ru", "Нажмите кнопку посередине, чтобы поменять переводы местами. Каждый сможет читать на своём языке со своей стороны."},
            {"tour_facing_divider_zh", "zh", "上下拖动分隔线，调整两种语言的空间；拉到顶或底，就只看一种译文。"},
            {"tour_facing_divider_ru", "ru", "Перетаскивайте линию вверх или вниз, меняя размер областей. Сдвиньте до края, чтобы оставить перевод только на одном языке."},
            {"tour_done_zh", "zh", "有问题，随时点我的头像。"},
            {"tour_done_ru", "ru", "Если есть вопросы, нажмите на мой портрет."},
    };
    /**
     * Passed to `requestPermissions`. `permissionInFlight` stays set until the host calls
     * `permissionResult`, so no second request is made before then.
     */
    static final int MICROPHONE_REQUEST = 4407;

    private final Activity host;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final SpeechFactory speechFactory;
    private final VoiceFactory voiceFactory;
    /**
     * The default treats the microphone as free at all times.
     */
    private CaptureReady captureReady = () -> true;
    private MediaPlayer player;
    private CloudReadAloud cloudVoice;
    private CloudSpeechController cloudInput;
    /**
     * The most recently closed recognizer; a new one is not opened until this one reports its
     * capture released.
     */
    private CloudSpeechController retiringCloudInput;
    private String speechBaseUrl;
    private CloudEndpointConfig speechConfig;
    /**
     * Set by endpoint changes and cleared by `configureVoice`; while a playback exists, the change
     * waits for the next `speakCue`.
     */
    private boolean voiceConfigDirty;
    /**
     * Incremented per `configureVoice`, so listeners of a replaced voice ignore their late
     * callbacks.
     */
    private long voiceEndpointGeneration;
    private Playback playback;
    private TextCallback issueListener;
    private Runnable startCallback;
    private Runnable endCallback;
    /**
     * Ensures the start callback runs at most once per turn; only `stop()` resets it.
     */
    private boolean speakingStarted;
    private Input pendingInput;
    private Input activeInput;
    private boolean permissionInFlight;
    /**
     * Turn counter shared by speech and listening; a callback does its work only while its
     * captured owner equals this value.
     */
    private long generation;
    private boolean closed;

    interface SpeechFactory {
        CloudSpeechController create(Activity activity, String baseUrl,
                CloudEndpointConfig config, LocalSpeechController.Listener listener);
    }
    interface VoiceFactory {
        CloudReadAloud create(CloudEndpointConfig config, String baseUrl,
                CloudReadAloud.Listener listener);
    }

    PreviewVoice(Activity activity, SpeechFactory speechFactory, VoiceFactory voiceFactory) {
        host = activity;
        this.speechFactory = speechFactory;
        this.voiceFactory = voiceFactory;
    }

    PreviewVoice(Activity activity) {
        // Uses `forAssistant` recognizers and the default voice factory below.
        this(activity, CloudSpeechController::forAssistant);
    }

    PreviewVoice(Activity activity, SpeechFactory speechFactory) {
        // With no config, the voice is built from the base URL alone. With a config, the config
        // wins and the base URL is not passed.
        this(activity, speechFactory, (config, baseUrl, listener) -> config == null
                ? CloudReadAloud.forAssistant(baseUrl, listener)
                : new CloudReadAloud(config, listener));
    }

    void setSpeechEndpoint(String baseUrl) {
        try {
            // Null clears the endpoint. If normalization throws, the previous value is kept,
            // because the assignment never happens.
            speechBaseUrl = baseUrl == null ? null : CloudEndpointConfig.normalizeBaseUrl(baseUrl);
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid assistant speech endpoint");
        }
        updateVoiceConfiguration();
    }

    void setCaptureReady(CaptureReady ready) {
        // Null restores the always-ready default.
        captureReady = ready == null ? () -> true : ready;
    }

    void speak(String text, String language, Runnable startCallback, Runnable endCallback) {
        // An empty cue makes `bundledResource` return 0, so if the cloud voice fails, plain text
        // can only end with the unavailable notice.
        speakCue("", text, language, startCallback, endCallback);
    }
    void setIssueListener(TextCallback listener) { issueListener = listener; }

    void setCloudConfig(CloudEndpointConfig config) {
        // A null config, together with a null base URL, disables both the cloud voice and
        // listening.
        speechConfig = config;
        updateVoiceConfiguration();
    }

    private void updateVoiceConfiguration() {
        voiceConfigDirty = true;
        // Never stop an active response/fallback merely because settings
        // refreshed. Apply the accepted endpoint on the next idle boundary.
        if (playback == null) configureVoice();
    }

    /**
     * Tears down the current voice and, unless closed or neither endpoint is set, builds a new one
     * whose listener is bound to this call's endpoint generation.
     */
    private void configureVoice() {
        voiceConfigDirty = false;
        long owner = ++voiceEndpointGeneration;
        if (cloudVoice != null) {
            cloudVoice.close();
            cloudVoice = null;
        }
        if (closed || (speechConfig == null && speechBaseUrl == null)) return;
        cloudVoice = voiceFactory.create(speechConfig, speechBaseUrl,
                new CloudReadAloud.Listener() {
                    @Override public void onState(CloudReadAloud.State state) {
                        Playback current = playback;
                        // Ignores callbacks from a replaced voice, from a turn that has moved on,
                        // or after the cloud request was dropped by the timeout or an earlier
                        // IDLE.
                        if (owner != voiceEndpointGeneration || current == null || !current.cloudRequested || !current(current.owner)) return;
                        // Marking `playing` keeps the 14 s watchdog from replacing audio that has
                        // started.
                        if (state == CloudReadAloud.State.PLAYING) {
                            current.playing = true;
                            start(current.owner);
                        } else if (state == CloudReadAloud.State.IDLE) {
                            current.cloudRequested = false;
                            if (current.playing) {
                                boolean failed = current.failed;
                                String language = current.language;
                                long turn = current.owner;
                                end(turn);
                                // `voiceUnavailable` rechecks the turn, so the notice is dropped
                                // if the end callback started another turn.
                                if (failed) voiceUnavailable(turn, language);
                            } else {
                                fallbackVoice(current);
                            }
                        }
                    }

                    // Only records the failure. The notice is shown when IDLE follows playback;
                    // without playback, IDLE leads to the fallback, which may still play a clip.
                    @Override public void onError(String message) {
                        Playback current = playback;
                        if (owner == voiceEndpointGeneration && current != null
                                && current.cloudRequested) current.failed = true;
                    }
                });
    }
    void speakOnline(String text, String language, Runnable startCallback, Runnable endCallback) {
        speak(text, language, startCallback, endCallback);
    }

    void speakCue(String cue, String text, String language, Runnable startCallback, Runnable endCallback) {
        // Any earlier speech or input is cancelled first, and its callbacks are discarded without
        // running.
        stop();
        if (closed) return;
        // `stop()` has just cleared the playback, so a deferred endpoint change can be applied
        // safely here.
        if (voiceConfigDirty) configureVoice();
        long owner = generation;
        this.startCallback = startCallback;
        this.endCallback = endCallback;
        String chosenLanguage = normalize(language);
        Playback next = new Playback(owner, chosenLanguage,
                cue == null ? "" : cue, text == null ? "" : text);
        playback = next;
        // Text flagged by `AssistantChatClient.hasCredentialText` is not sent to the cloud voice
        // and goes straight to the fallback.
        if (cloudVoice != null && !AssistantChatClient.hasCredentialText(next.text)) {
            next.cloudRequested = true;
            // Tour and registration cues use the guided voice; all other text uses plain `speak`
            // with the flag false.
            if (next.cue.startsWith("tour_") || next.cue.startsWith("registration_")) {
                cloudVoice.speakGuided(next.text, chosenLanguage);
            } else {
                cloudVoice.speak(next.text, chosenLanguage, false);
            }
            // The guard makes this a no-op if the turn changed, the cloud already went idle, or
            // playback began within 14 s.
            main.postDelayed(() -> {
                if (playback != next || !current(owner) || !next.cloudRequested || next.playing) return;
                // The cloud voice never started in time; drop it and use the local fallback.
                next.cloudRequested = false;
                // `cloudRequested` is already false, so any IDLE this cancel triggers is ignored
                // by the listener instead of running the fallback twice.
                cloudVoice.cancel();
                fallbackVoice(next);
            }, 14_000L);
            return;
        }
        fallbackVoice(next);
    }

    /**
     * Plays a matching clip if there is one. Otherwise it fires start and then end at once, so
     * callers still receive a paired start and end, and then posts the notice.
     */
    private void fallbackVoice(Playback capturedPlayback) {
        if (playback != capturedPlayback || !current(capturedPlayback.owner)) return;
        int bundled = bundledResource(capturedPlayback.cue,
                capturedPlayback.text, capturedPlayback.language);
        // A zero id, a null player or a thrown error all fall through to the notice path.
        if (bundled != 0 && play(bundled, capturedPlayback.owner)) return;
        long turn = capturedPlayback.owner;
        start(turn);
        end(turn);
        voiceUnavailable(turn, capturedPlayback.language);
    }

    private void voiceUnavailable(long turn, String language) {
        // Sent only while the turn is still current and a listener is set; the language picks the
        // Chinese or Russian text.
        if (current(turn) && issueListener != null) {
            issueListener.accept(ru(language,
                    "语音暂不可用，请看文字。",
                    "Голос недоступен. Ответ есть на экране."));
        }
    }

    private boolean play(int resId, long owner) {
        try {
            player = MediaPlayer.create(host, resId);
            // `MediaPlayer.create` returns null when the resource cannot be prepared.
            if (player == null) return false;
            // Completion ends the turn; `end` ignores it if the owner is stale.
            player.setOnCompletionListener(mp -> end(owner));
            player.setOnErrorListener((mp, what, extra) -> {
                // The language is read before `end` clears the playback, falling back to zh if it
                // was already gone.
                String language = playback == null ? "zh" : playback.language;
                end(owner);
                voiceUnavailable(owner, language);
                // Returning true marks the error handled, so `MediaPlayer` does not also call the
                // completion listener.
                return true;
            });
            player.start();
            start(owner);
            return true;
        } catch (RuntimeException ignored) {
            // Releases a player that was created but failed to start.
            releasePlayer();
            return false;
        }
    }

    /**
     * Example: cue tour_hold with language ru looks for tour_hold_ru, while tour_hold_zh and
     * zh_greeting are used as given. The row must also match the language and the text, and
     * `getIdentifier` returns 0 when no raw resource has that name.
     */
    private int bundledResource(String cue, String text, String language) {
        if (cue.isEmpty()) return 0;
        String resourceName = cue.startsWith("tour_") && !cue.endsWith("_zh")
                && !cue.endsWith("_ru") ? cue + "_" + language : cue;
        for (String[] entry : BUNDLED_CUES) {
            if (entry[0].equals(resourceName) && entry[1].equals(language)
                    && entry[2].equals(text)) {
                return host.getResources().getIdentifier(
                        resourceName, "raw", host.getPackageName());
            }
        }
        return 0;
    }

    /**
     * The callback is cleared before it runs, so a re-entrant call cannot repeat it.
     */
    private void start(long owner) {
        if (!current(owner) || speakingStarted) return;
        speakingStarted = true;
        Runnable callback = startCallback;
        startCallback = null;
        if (callback != null) callback.run();
    }

    /**
     * Runs `start` first so a start callback precedes end even if audio never signalled it. The
     * second check covers a start callback that called `stop()` or began another turn.
     */
    private void end(long owner) {
        if (!current(owner)) return;
        start(owner);
        if (!current(owner)) return;
        releasePlayer();
        playback = null;
        Runnable callback = endCallback;
        endCallback = null;
        if (callback != null) callback.run();
    }

    void listen(String language, TextCallback success, TextCallback failure) {
        // Tap mode with no live partial updates.
        listen(language, text -> { }, success, failure);
    }

    void listen(String language, TextCallback partial, TextCallback success, TextCallback failure) {
        // Tap mode completes on the first final segment; there is no completion check and no hold.
        beginListening(language, null, false, partial, success, failure, null);
    }

    void listenHold(String language, TextCallback partial,
            TextCallback success, TextCallback failure) {
        listenHold(language, partial, success, failure, null);
    }

    void listenHold(String language, TextCallback partial,
            TextCallback success, TextCallback failure, Runnable limitReached) {
        // `limitReached` runs if the hold is still down when the 22 s cap fires.
        beginListening(language, null, true, partial, success, failure, limitReached);
    }

    /** Completes as soon as the recognized text passes the given completion check. */
    void listenForm(String language, InputComplete completion, TextCallback partial,
            TextCallback success, TextCallback failure) {
        // Form mode decides when to finish only through this check, so it is required.
        if (completion == null) throw new IllegalArgumentException("Missing field completion check");
        beginListening(language, completion, false, partial, success, failure, null);
    }

    private void beginListening(String language, InputComplete completion, boolean push,
            TextCallback partial, TextCallback success, TextCallback failure, Runnable limitReached) {
        // Ends any speech or earlier input and bumps the generation that the new `Input` captures.
        stop();
        if (closed) return;
        Input input = new Input(normalize(language), completion, push, partial, success, failure, generation);
        // A no-op default lets `holdLimitReached` run it unconditionally.
        input.limitReached = limitReached == null ? () -> {} : limitReached;
        activeInput = input;
        // With no endpoint, the failure callback runs synchronously, before this method returns.
        if (speechConfig == null && speechBaseUrl == null) {
            failRecognition(input, ru(input.language,
                    "语音未连接，请重试或打字。",
                    "Голосовой ввод недоступен. Повторите или напишите."));
            return;
        }
        if (host.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) {
            startRecognition(input, 0);
        } else {
            // Only the newest input waits; a later listen call replaces it and reuses the
            // outstanding request.
            pendingInput = input;
            if (!permissionInFlight) {
                permissionInFlight = true;
                host.requestPermissions(
                        new String[]{Manifest.permission.RECORD_AUDIO}, MICROPHONE_REQUEST);
            }
        }
    }

    boolean awaitingPermission() { return permissionInFlight; }

    void permissionResult(boolean granted) {
        // The permission state is cleared before checking ownership, so a result that arrives
        // after the input was superseded still unblocks later requests.
        Input input = pendingInput;
        pendingInput = null;
        permissionInFlight = false;
        if (input == null || !current(input.owner)) return;
        if (granted) {
            // Starts on a later main-loop pass, at attempt 0 of the busy retry loop.
            main.post(() -> startRecognition(input, 0));
        } else {
            failRecognition(input, ru(input.language,
                    "请允许麦克风，或直接打字。",
                    "Разрешите доступ к микрофону или напишите."));
        }
    }

    private void startRecognition(Input input, int attempt) {
        // Skips inputs that are stale, already finishing, or whose host Activity is finishing or
        // destroyed.
        if (!ownsInput(input) || input.finishing
                || host.isFinishing() || host.isDestroyed()) return;
        if (!captureReady.ready()
                || (retiringCloudInput != null && !retiringCloudInput.isCaptureReleased())) {
            // Do not open a new recorder until the previous backend has
            // released the microphone; retry shortly instead.
            if (attempt >= 80) {
                failRecognition(input, ru(input.language,
                        "麦克风正忙，请稍后再试。",
                        "Микрофон занят. Попробуйте через мгновение."));
            } else {
                main.postDelayed(() -> startRecognition(input, attempt + 1), 25);
            }
            return;
        }
        // The old controller has released capture, so it no longer needs tracking.
        retiringCloudInput = null;
        try {
            cloudInput = speechFactory.create(host, speechBaseUrl, speechConfig,
                    new LocalSpeechController.Listener() {
                // Partial and final text from these hooks is ignored; all text arrives through
                // `onRecognition` with a sequence number.
                @Override public void onPartial(String text, String language) { }

                @Override public void onRecognition(long sequence, String text,
                        String language, boolean finalSegment, long audioHash, String utteranceId) {
                    // Blank segments are dropped, so they neither count toward limits nor complete
                    // an input.
                    if (!ownsInput(input) || text == null || text.trim().isEmpty()) return;
                    recognition(input, sequence, text.trim(), finalSegment);
                }

                @Override public void onFinal(String text, String language) { }

                @Override public void onAuthorizationRequired() {
                    failRecognition(input, ru(input.language,
                            "语音未启用或授权失效，请更新服务。",
                            "Распознавание недоступно или доступ истёк. Обновите сервис."));
                }

                @Override public void onInputDrained() {
                    // Runs on the main looper, so it sees the same state as the other callbacks.
                    main.post(() -> {
                        if (!ownsInput(input)) return;
                        String text = accumulatedInput(input, false);
                        // The backend drained while the hold was neither released nor timed out.
                        if (input.held && !input.finishing) {
                            failRecognition(input, ru(input.language,
                                    "语音已中断，请重新按住说话。",
                                    "Запись прервалась. Удерживайте кнопку ещё раз."));
                        } else if (!input.held || input.heldReleased || text.isEmpty()) {
                            // Reads as (tap mode) or (empty text): tap mode should already have
                            // completed on a final segment, so draining there means nothing usable
                            // arrived. Form and hold inputs complete with all parts, including
                            // non-final ones.
                            if (input.completion == null && !input.held || text.isEmpty()) {
                                failRecognition(input, noSpeech(input.language));
                            } else {
                                completeRecognition(input, text);
                            }
                        } else {
                            // A hold backend may close while the finger is
                            // still down. Keep the text until release.
                            input.drained = true;
                            // Reached only after the hold limit: the text is kept until
                            // `finishListening` sees the release.
                            input.drainedText = text;
                            releaseCloudInput();
                        }
                    });
                }

                @Override public void onIssue(String message, boolean recoverable) {
                    // Status 0 when no controller remains, which selects the generic message.
                    int status = cloudInput == null ? 0
                            : cloudInput.lastTransportStatus();
                    // 503 and 429 map to busy, 404 and 410 to not set up, and anything else to
                    // interrupted.
                    String notice = status == 503 || status == 429
                            ? ru(input.language,
                                    "语音正忙，请稍后再试。",
                                    "Сервис речи занят. Попробуйте позже.")
                            : status == 404 || status == 410
                            ? ru(input.language,
                                    "语音未启用，请更新服务。",
                                    "Голосовой ввод не настроен. Обновите сервис.")
                            : ru(input.language,
                                    "语音中断，请重试或打字。",
                                    "Распознавание прервано. Повторите или напишите.");
                    failRecognition(input, notice);
                }
            });
            cloudInput.startPushToTalk();
            // Bounds a session that is never released or finished.
            main.postDelayed(() -> {
                if (!ownsInput(input)) return;
                // Held inputs hit the 22 s hold limit; tap and form inputs are finished at 24 s
                // through the public method, which acts on `activeInput`, known here to be this
                // input.
                if (input.held && !input.finishing) holdLimitReached(input);
                else if (!input.held) finishListening();
            }, input.held ? 22_000L : 24_000L);
        } catch (RuntimeException ignored) {
            // A failure in the factory or in `startPushToTalk` becomes a not-started notice.
            failRecognition(input, ru(input.language,
                    "语音未开启，请重试或打字。",
                    "Голосовой ввод не запущен. Повторите или напишите."));
        }
    }

    private void recognition(Input input, long sequence, String text, boolean finalSegment) {
        // Tap mode keeps no parts: a final segment completes at once, and anything else is shown
        // as a partial.
        if (input.completion == null && !input.held) {
            if (finalSegment) completeRecognition(input, text);
            else input.partial.accept(text);
            return;
        }
        // Keyed by sequence in a `LinkedHashMap`, so a revised segment replaces its text but keeps
        // its original position.
        input.parts.put(sequence, new InputPart(text, finalSegment));
        String visible = accumulatedInput(input, false);
        // More than 64 parts or more than 2048 visible characters fails the input.
        if (input.parts.size() > 64 || visible.length() > 2048) {
            failRecognition(input, ru(input.language,
                    "输入太长，请检查后重试。",
                    "Слишком много текста. Проверьте поле и повторите."));
            return;
        }
        input.partial.accept(visible);
        // Rechecks ownership because the partial callback may have stopped this input. Held inputs
        // wait for release, and form checks run only on final segments.
        if (!ownsInput(input) || input.held || !finalSegment) return;
        // Example: finals abc and 123, with a pending non-final x, give abc 123 to the check,
        // while the partial view showed abc 123 x.
        String committed = accumulatedInput(input, true);
        if (input.completion.complete(committed)) completeRecognition(input, committed);
    }

    /**
     * Joins parts in map order with single spaces, optionally skipping non-final segments.
     */
    private static String accumulatedInput(Input input, boolean finalsOnly) {
        StringBuilder output = new StringBuilder();
        for (InputPart part : input.parts.values()) {
            if (finalsOnly && !part.finalSegment) continue;
            if (output.length() > 0) output.append(' ');
            output.append(part.text);
        }
        return output.toString();
    }

    private void completeRecognition(Input input, String text) {
        if (!ownsInput(input)) return;
        // The generation is bumped before the result runs, so this input's pending timeouts and
        // late recognizer callbacks become stale.
        generation++;
        activeInput = null;
        releaseCloudInput();
        input.result.accept(text);
    }

    void finishListening() {
        Input input = activeInput;
        if (input == null || !ownsInput(input)) return;
        // Marks the release first; if the backend already drained after the hold limit, it
        // completes with the kept text.
        if (input.held) {
            input.heldReleased = true;
            if (input.drained) {
                completeRecognition(input, input.drainedText);
                return;
            }
        }
        // A second finish, or a finish after the time limit, is ignored.
        if (input.finishing) return;
        // Reject a hold that was released almost immediately with nothing heard.
        if (input.held && input.parts.isEmpty()
                && SystemClock.elapsedRealtime() - input.pressedAt < 220L) {
            // The 220 ms is measured from `Input` creation in `beginListening`; for example, a
            // release after 150 ms with no parts fails here.
            failRecognition(input, ru(input.language,
                    "请按住说完再松手。",
                    "Удерживайте кнопку, пока говорите."));
            return;
        }
        finishListening(input);
    }

    private void holdLimitReached(Input input) {
        if (!ownsInput(input) || !input.held || input.finishing) return;
        finishListening(input);
        // Runs only if finishing did not already fail the input, for example when no controller
        // existed.
        if (ownsInput(input)) input.limitReached.run();
    }

    private void finishListening(Input input) {
        input.finishing = true;
        // Still waiting for permission, or no recognizer running: nothing can arrive, so the input
        // fails as no speech.
        if (pendingInput == input || cloudInput == null) {
            pendingInput = null;
            failRecognition(input, noSpeech(input.language));
            return;
        }
        cloudInput.finishInput();
        // `onInputDrained` normally ends the input first, making this stale. It stays owned only
        // while drained text is held after the hold limit, which `drained` excludes.
        main.postDelayed(() -> {
            if (ownsInput(input) && !input.drained) failRecognition(input, ru(input.language,
                    "识别超时，请再说一次。",
                    "Распознавание задержалось. Повторите."));
        }, 8_000L);
    }

    private boolean ownsInput(Input input) {
        return current(input.owner) && activeInput == input;
    }

    private static String noSpeech(String language) {
        return ru(language,
                "没收到语音，请再说或打字。",
                "Речь не получена. Повторите или напишите.");
    }

    private void failRecognition(Input input, String message) {
        if (!ownsInput(input)) return;
        generation++;
        activeInput = null;
        releaseCloudInput();
        input.error.accept(message);
    }

    /**
     * After `close()`, no owner is current, so every pending callback does nothing.
     */
    private boolean current(long owner) {
        return !closed && owner == generation;
    }

    void stop() {
        // Invalidates every earlier turn. Posted callbacks stay queued but become no-ops, and
        // `permissionInFlight` is kept so the outstanding request is not repeated.
        generation++;
        pendingInput = null;
        activeInput = null;
        playback = null;
        // Cancelled, not closed; the same voice serves the next turn.
        if (cloudVoice != null) cloudVoice.cancel();
        endCallback = null;
        startCallback = null;
        speakingStarted = false;
        releasePlayer();
        releaseCloudInput();
    }

    private void releasePlayer() {
        if (player == null) return;
        MediaPlayer value = player;
        // The field is cleared before release, so re-entrant calls see no player.
        player = null;
        value.release();
    }

    private void releaseCloudInput() {
        if (cloudInput == null) return;
        CloudSpeechController controller = cloudInput;
        cloudInput = null;
        controller.close();
        // The closed controller is kept so the next `startRecognition` waits until it reports
        // capture released.
        retiringCloudInput = controller;
    }

    @Override public void close() {
        // `stop()` must run before `closed` is set, so its cleanup still happens; afterwards
        // `speakCue` and `beginListening` return early.
        stop();
        closed = true;
        if (cloudVoice != null) {
            cloudVoice.close();
            cloudVoice = null;
        }
        // Drops every pending retry and timeout posted on this handler.
        main.removeCallbacksAndMessages(null);
    }

    private static String normalize(String language) {
        // Anything other than ru, including null, maps to zh.
        return "ru".equals(language) ? "ru" : "zh";
    }

    private static String ru(String language, String zh, String ru) {
        // Picks the Russian text for ru and the Chinese text for everything else.
        return "ru".equals(language) ? ru : zh;
    }

    /**
     * One speech turn, identified by the generation it started under.
     */
    private static final class Playback {
        final long owner;
        final String language;
        final String cue;
        final String text;
        /**
         * True while the cloud voice owns the turn; cleared on IDLE or by the 14 s timeout.
         */
        boolean cloudRequested;
        boolean playing;
        boolean failed;

        Playback(long owner, String language, String cue, String text) {
            this.owner = owner;
            this.language = language;
            this.cue = cue;
            this.text = text;
        }
    }

    /**
     * One listening turn, identified by the generation it started under.
     */
    private static final class Input {
        final String language;
        final InputComplete completion;
        final boolean held;
        /**
         * Set once a finish is requested or the limit fires; blocks a restart and a second finish.
         */
        boolean finishing;
        /**
         * Set only when a hold backend drains before release, with `drainedText` holding what it
         * heard.
         */
        boolean drained;
        boolean heldReleased;
        Runnable limitReached;
        String drainedText = "";
        final TextCallback partial;
        final TextCallback result;
        final TextCallback error;
        final long owner;
        /**
         * Segments in arrival order, keyed by recognizer sequence.
         */
        private final LinkedHashMap<Long, InputPart> parts = new LinkedHashMap<>();
        private final long pressedAt;

        Input(String language, InputComplete completion, boolean held, TextCallback partial,
                TextCallback result, TextCallback error, long owner) {
            this.language = language;
            this.completion = completion;
            this.held = held;
            this.partial = partial;
            pressedAt = SystemClock.elapsedRealtime();
            this.result = result;
            this.error = error;
            this.owner = owner;
        }
    }

    private static final class InputPart {
        final String text;
        final boolean finalSegment;

        InputPart(String text, boolean finalSegment) {
            this.text = text;
            this.finalSegment = finalSegment;
        }
    }
}
