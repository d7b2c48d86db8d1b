/*
 * Coordinates captioning, cloud read-aloud and photo speech for the activity: window focus and
 * configuration callbacks restore fullscreen and relayout views, startReadAloud takes over audio
 * and capture state before handing text to readAloud, and RecognitionDiagnostics validates a small
 * JSON descriptor. startReadAloud remembers the text, language and voice it started in the
 * readAloud* fields, so an identical request while busy cancels playback instead of restarting it.
 * When photo speech or the absence of cloud input forces a full stop, it drains pendingRecognition
 * under sessionGate and discards each entry from translator, subtitles and translationStarted.
 */
package com.shop.fasttranslate;

import android.app.Activity;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.widget.FrameLayout;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class MainActivity extends Activity {

  private static final class DirectEntry {
    boolean committed;
    boolean sourceComplete;
    boolean targetComplete;
    long targetReceivedAt;
    String source = "";
    String target = "";
    String language = "";
  }

  private static final class HoldReadAloud {
    final long id;
    final String language;
    final long releasedAt;
    boolean heard;
    long translatedAt;

    HoldReadAloud(long id, String language, long releasedAt) {
      this.id = id;
      this.language = language;
      this.releasedAt = releasedAt;
    }
  }

  /**
   * Every millisecond field starts at -1, a value no real duration or timestamp takes;
   * firstRecognitionAt and route are fixed when the trial is created.
   */
  private static final class VoiceTrialTiming {
    final long firstRecognitionAt;
    final int route;
    long firstAsrMs = -1L;
    long firstReplyMs = -1L;
    long firstVisibleMs = -1L;
    long lastVisibleAt = -1L;
    long recognitionFinalAt = -1L;
    long maxQueueMs = -1L;
    long maxFirstTokenMs = -1L;
    long maxGrowingGapMs = -1L;
    long finalAfterRecognitionMs = -1L;
    int draftRewrites;
    int finalRewrites;
    int sourceLength;
    String lastTarget = "";

    VoiceTrialTiming(long firstRecognitionAt, int route) {
      this.firstRecognitionAt = firstRecognitionAt;
      this.route = route;
    }
  }

  private static final class PhotoTargetResult {
    final JSONArray blocks;
    final JSONObject intro;
    final JSONObject decision;
    final JSONArray unplaced;
    final JSONArray warnings;
    final String target;

    PhotoTargetResult(
        JSONArray blocks,
        JSONObject intro,
        JSONObject decision,
        JSONArray unplaced,
        JSONArray warnings,
        String target) {
      this.blocks = blocks;
      this.intro = intro;
      this.decision = decision;
      this.unplaced = unplaced;
      this.warnings = warnings;
      this.target = target;
    }
  }

  /**
   * id and owner are fixed at creation; the decision, permission and final-arrival flags and the
   * text and language fields stay mutable.
   */
  private static final class SpeakerPending {
    final long id;
    final long owner;
    boolean decided;
    boolean allow;
    boolean finalArrived;
    String text;
    String language;

    SpeakerPending(long id, long owner) {
      this.id = id;
      this.owner = owner;
    }
  }

  /**
   * The text, language and draft flag are fixed, while attempts and the retry callback change
   * after creation.
   */
  private static final class UltimateHeldPreview {
    final long id;
    final String text;
    final String language;
    final boolean sentenceDraft;
    int attempts;
    Runnable retry;

    UltimateHeldPreview(long id, String text, String language, boolean sentenceDraft) {
      this.id = id;
      this.text = text;
      this.language = language;
      this.sentenceDraft = sentenceDraft;
    }
  }

  private FrameLayout sceneRoot;
  private AppAssistant appAssistant;
  private SubtitleView subtitles;
  private CameraSceneView cameraScene;

  private LocalSpeechController speech;
  private CloudSpeechController cloudSpeech;
  volatile RoomSessionClient roomClient;
  private CloudReadAloud readAloud;
  private CaptionTranslator translator;
  /**
   * Keyed by entry id; startReadAloud removes an entry here when it discards that entry.
   */
  private final Map<Long, Long> translationStarted = new HashMap<>();

  private RoomSessionClient.Room currentRoom;

  private boolean cameraActive;
  private boolean assistantShowing;
  private long activeEntry;
  private String activeOriginal = "";
  private long photoSessionId = -1L;
  private long photoSpeechSessionId = -1L;
  private boolean photoSpeechOwned;
  private volatile boolean destroyed;
  private volatile boolean foreground;
  private volatile CloudSpeechController playbackInput;
  private String speechSource = "whisper";
  /**
   * Lock for pendingRecognition; startReadAloud copies and clears the set while holding it.
   */
  private final Object sessionGate = new Object();
  private final Set<Long> pendingRecognition = new LinkedHashSet<>();

  private volatile boolean holdRequested;
  private volatile boolean holdAwaitingRelease;
  private volatile SubtitleView.CaptureMode captureMode = SubtitleView.CaptureMode.HOLD_TO_TALK;

  private boolean readAloudBusy;
  private boolean inputDraining;

  private HoldReadAloud playingHoldSpeech;

  private Integer rechargeReturnOrientation;
  /**
   * Kept as one instance so removeCallbacks in onConfigurationChanged finds the same Runnable it
   * posted earlier.
   */
  private final Runnable finishRechargeRotation = this::showPortraitRecharge;
  private String readAloudState = "idle";
  private String readAloudText = "";
  private String readAloudLanguage = "";
  private boolean readAloudMale;
  /**
   * Rechecks foreground, destroyed and readAloudBusy when it runs, because it is posted and may
   * run after the state has changed; startReadAloud removes it before new playback begins.
   */
  private final Runnable resumeAfterReadAloud =
      () -> {
        if (foreground && !destroyed && !readAloudBusy) startListening();
      };

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if (hasFocus) {
      hideSystemBars();
      maybeShowInvitationReward();
      maybeShowDailyGift();
    }
  }

  @Override
  public void onConfigurationChanged(Configuration configuration) {
    super.onConfigurationChanged(configuration);
    if (appAssistant != null) appAssistant.refreshLayout();
    // Once back in portrait, finish showing the recharge screen.
    if (rechargeReturnOrientation != null
        && !assistantShowing
        && configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
      // Removing before posting leaves at most one pending run when several portrait changes
      // arrive in a row.
      sceneRoot.removeCallbacks(finishRechargeRotation);
      sceneRoot.post(finishRechargeRotation);
    }
    if (subtitles != null) {
      subtitles.requestLayout();
      subtitles.requestApplyInsets();
    }
    if (cameraActive && cameraScene != null) cameraScene.refreshLayout();
    // Reapplied after every configuration change, so fullscreen survives a rotation.
    hideSystemBars();
  }

  final void hideSystemBars() {
    FullscreenWindowPolicy.apply(getWindow(), true);
  }

  private void startReadAloud(
      String text,
      String language,
      boolean maleVoice,
      boolean fromPhoto,
      HoldReadAloud holdSpeech) {
    if (blockForRequiredUpdate()) return;
    // Text that is null or only whitespace, and any language other than zh or ru, returns without
    // a notice or a log record.
    if (destroyed
        || !foreground
        || text == null
        || text.trim().isEmpty()
        || (!"zh".equals(language) && !"ru".equals(language))) return;
    // Photo read-aloud skips allowPaidAction; every other source must pass it.
    if (!fromPhoto && !allowPaidAction()) return;
    if (readAloud == null) {
      AppNotice.show(this, "指定音色朗读需要连接新版翻译后台");
      return;
    }
    // The trimmed text is what gets compared, stored, counted in the log and spoken.
    String clean = text.trim();
    // A non-photo read-aloud takes over from any photo intro speech.
    if (!fromPhoto) cancelPhotoIntroRequest("other_read_aloud");
    if (!fromPhoto && photoSpeechOwned) releasePhotoAudioFocus();
    if (!fromPhoto) {
      photoSpeechOwned = false;
      photoSpeechSessionId = -1L;
      syncPhotoIntroControls();
    }
    // Requesting the same text, language and voice again while busy cancels it.
    if (!fromPhoto
        && readAloudBusy
        && clean.equals(readAloudText)
        && language.equals(readAloudLanguage)
        && maleVoice == readAloudMale) {
      readAloud.cancel();
      return;
    }
    // If focus cannot be taken, any running read-aloud is cancelled so nothing keeps playing
    // without focus.
    if (!fromPhoto && !acquirePhotoAudioFocus()) {
      if (readAloudBusy) readAloud.cancel();
      clearReadAloudNotice();
      AppNotice.show(this, "暂时无法播放朗读，请稍后再试");
      return;
    }
    clearReadAloudNotice();
    // Drops a queued resume so listening does not restart in the middle of the new playback.
    subtitles.removeCallbacks(resumeAfterReadAloud);
    if (currentRoom != null && roomClient != null) roomClient.stopAudio();
    // Only a non-photo request with cloud input in hold-to-talk mode ends the current hold first,
    // so speech captured up to this point is finished rather than dropped.
    if (!fromPhoto && cloudSpeech != null
        && captureMode == SubtitleView.CaptureMode.HOLD_TO_TALK
        && (holdRequested || cloudSpeech.isPushToTalkActive())) finishUserInput("read_aloud_hold_boundary");
    holdRequested = false;
    holdAwaitingRelease = false;
    // On the non-photo path with cloud input, capture keeps running and inputDraining keeps its
    // value.
    if (fromPhoto || cloudSpeech == null) inputDraining = false;
    subtitles.cancelHoldCapture();
    readAloudBusy = true;
    readAloudState = "loading";
    readAloudText = clean;
    readAloudLanguage = language;
    readAloudMale = maleVoice;
    playingHoldSpeech = holdSpeech;
    // Only non-photo playback outside a room records cloudSpeech as the playback input; every
    // other case clears it.
    playbackInput = !fromPhoto && currentRoom == null ? cloudSpeech : null;
    // Photo read-aloud, or reading without cloud input, stops all capture and
    // discards every entry still waiting for recognition or translation.
    if (fromPhoto || cloudSpeech == null) {
      if (speech != null) speech.stop();
      if (cloudSpeech != null) cloudSpeech.stop();
      interruptDirectEntries("read_aloud");
      // Copying under the lock and working outside it keeps the translator and subtitle calls from
      // running while sessionGate is held; the set also absorbs activeEntry if it is already
      // pending, so no id is discarded twice.
      Set<Long> clearedIds = new LinkedHashSet<>();
      synchronized (sessionGate) {
        clearedIds.addAll(pendingRecognition);
        pendingRecognition.clear();
      }
      if (activeEntry != 0L) clearedIds.add(activeEntry);
      for (long id : clearedIds) {
        if (translator != null) translator.discard(id);
        subtitles.interruptEntry(id);
        translationStarted.remove(id);
        record("asr_interrupted", id, speechSource, "reason", "read_aloud",
            "complete", false, "discarded", false);
      }
      activeEntry = 0L;
      activeOriginal = "";
    }
    // sequence carries photoSessionId for photo speech and -1 for every other source.
    record("read_aloud_requested", 0L, "app", "language", language,
        "gender", maleVoice ? "male" : "female", "characters", clean.length(),
        "sequence", fromPhoto ? photoSessionId : -1L);
    readAloud.speak(clean, language, maleVoice);
    updateCaptureControls();
  }

  interface PlaybackFocus {
    boolean request(AudioManager.OnAudioFocusChangeListener listener);

    void abandon(AudioManager.OnAudioFocusChangeListener listener);
  }

  /**
   * Holds the same four fields as StreamBinding, all fixed at construction.
   */
  private static final class DiagnosticBinding {
    final ConversationLog logger;
    final AutoLogUploader uploader;
    final String sessionId;
    final String requestId;

    DiagnosticBinding(
        ConversationLog logger,
        AutoLogUploader uploader,
        String sessionId,
        String requestId) {
      this.logger = logger;
      this.uploader = uploader;
      this.sessionId = sessionId;
      this.requestId = requestId;
    }
  }

  private static final class StreamBinding {
    final ConversationLog logger;
    final AutoLogUploader uploader;
    final String sessionId;
    final String requestId;

    StreamBinding(
        ConversationLog logger,
        AutoLogUploader uploader,
        String sessionId,
        String requestId) {
      this.logger = logger;
      this.uploader = uploader;
      this.sessionId = sessionId;
      this.requestId = requestId;
    }
  }

  static final class RecognitionDiagnostics {
    /**
     * Keys copied into the result only when their value is a finite number from 0 to 1.
     */
    private static final String[] PROBABILITIES = {
        "probZh",
        "probRu",
        "probOther",
        "bestProbability",
        "tokenProbability",
        "noSpeechProbability"
    };

    // Accepts only a fixed descriptor shape: a single JSON object with a
    // well-formed decision; unknown keys and out-of-range values are dropped.
    static Map<String, Object> parse(String value) {
      // The length cap and nesting check run before any tokenizing, so oversized or deeply nested
      // input never reaches JSONTokener.
      if (value == null
          || value.isEmpty()
          || value.length() > 4096
          || !boundedNesting(value)) return null;
      Object parsed;
      try {
        JSONTokener tokener = new JSONTokener(value);
        parsed = tokener.nextValue();
        // nextClean returning anything but 0 means text follows the object, so input like
        // {"decision":"a"} x is rejected.
        if (!(parsed instanceof JSONObject) || tokener.nextClean() != 0) return null;
      } catch (Exception ignored) {
        return null;
      }
      JSONObject object = (JSONObject) parsed;
      Object decision = object.opt("decision");
      if (!(decision instanceof String)) return null;
      String safeDecision = ((String) decision).trim();
      // A decision such as asr_final passes, while Final or 9x fails, and any failure here rejects
      // the whole descriptor.
      if (!safeDecision.matches("[a-z][a-z0-9_]{0,63}")) return null;
      Map<String, Object> fields = new LinkedHashMap<>();
      fields.put("decision", safeDecision);
      for (String key : PROBABILITIES) {
        Object probability = object.opt(key);
        if (!(probability instanceof Number)) continue;
        double number = ((Number) probability).doubleValue();
        if (!Double.isNaN(number)
            && !Double.isInfinite(number)
            && number >= 0d
            && number <= 1d) fields.put(key, number);
      }
      Object language = object.opt("bestLanguage");
      if (language instanceof String
          && ((String) language).matches("[a-z]{2,3}|other|unknown")) {
        fields.put("bestLanguage", language);
      }
      Object audioContext = object.opt("audioContext");
      if (audioContext instanceof Number) {
        // Kept only as a whole number from 0 to 4096, so 12.0 is stored as 12 while 12.5 or -1 is
        // dropped.
        double number = ((Number) audioContext).doubleValue();
        if (!Double.isNaN(number)
            && !Double.isInfinite(number)
            && number >= 0d
            && number <= 4096d
            && number == Math.floor(number)) {
          fields.put("audioContext", (int) number);
        }
      }
      Object retried = object.opt("retried");
      if (retried instanceof Boolean) {
        fields.put("retried", retried);
      }
      // Holds decision first, then whichever of the optional fields passed their checks.
      return Collections.unmodifiableMap(fields);
    }

    // Rejects input whose brackets outside strings are unbalanced or nest
    // deeper than 8 levels, or that ends inside a string.
    private static boolean boundedNesting(String value) {
      // Example: for {"a":"}"} the brace inside quotes is skipped, depth goes 1 and back to 0, and
      // the check passes; for }{ depth drops to -1 at the first character and it fails.
      int depth = 0;
      boolean inString = false;
      boolean escaped = false;
      for (int index = 0; index < value.length(); index++) {
        char character = value.charAt(index);
        if (inString) {
          // A backslash marks the next character as escaped, so \" does not end the string.
          if (escaped) escaped = false;
          else if (character == '\\') escaped = true;
          else if (character == '"') inString = false;
        } else if (character == '"') inString = true;
        else if (character == '{' || character == '[') {
          if (++depth > 8) return false;
        } else if ((character == '}' || character == ']') && --depth < 0) return false;
      }
      return !inString && depth == 0;
    }
  }
}
