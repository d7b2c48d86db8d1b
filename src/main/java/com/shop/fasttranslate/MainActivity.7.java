/*
 * Runs the photo-translation side of the main screen and connects legacy recording history to live
 * speech capture. A photo session starts when a camera result is accepted. It gets a fresh history
 * id and an owner generation from PhotoIntroPolicy, and every later vision response, intro request
 * or playback is checked against that session id, that generation and the target revision before
 * it changes anything. Per-target results and intro translations stay cached in maps until
 * invalidatePhotoIntro clears them and zeroes the JPEG bytes. Intro speech uses the same
 * read-aloud fields as other read-aloud output, so photoSpeechOwned marks when the photo holds
 * them.
 */
package com.shop.fasttranslate;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Volatile because the resumeAfterReadAloud runnable and the legacy recording Host callbacks
     * read these flags and check them before acting on the activity.
     */
    private volatile boolean destroyed;
    private volatile boolean foreground;
    /**
     * photoPrimaryLanguage maps "ru" to "ru" and every other value, including this default, to
     * "zh".
     */
    private String uiLanguage = "zh";
    private LocalSpeechController speech;
    private CloudSpeechController cloudSpeech;
    private CloudReadAloud readAloud;
    private SocialAccountState socialAccount;
    private AccountLocalScope localScope;
    private LegacyRecordingHistoryController legacyRecordings;
    /**
     * Bumped each time a legacy controller is built; a Host whose captured generation no longer
     * matches stops acting.
     */
    private long legacyRecordingOwnerGeneration;
    private HistoryVisibilitySync historyVisibilitySync;
    private HistoryMeetingController historyMeetings;
    private SubtitleView subtitles;
    private boolean inputDraining;
    private boolean legacyRecordingPlayback;
    private CameraSceneView cameraScene;
    private VisionTranslationClient visionTranslator;
    private byte[] photoJpeg;
    private int photoImageWidth;
    private int photoImageHeight;
    private boolean cameraActive;
    /**
     * -1 means no vision request is pending; a cancelled busy target request resets it to -1.
     */
    private long cameraPendingToken = -1L;
    private long cameraRequestStartedAt;
    private final PhotoIntroPolicy photoIntroPolicy = new PhotoIntroPolicy();
    private String photoIntroText = "";
    /**
     * -1 means no current photo; invalidatePhotoIntro resets it, and beginPhotoSession sets the
     * accepted id.
     */
    private long photoSessionId = -1L;
    private long photoSpeechSessionId = -1L;
    private long photoIntroGeneration;
    /**
     * Returned by photoIntroPolicy.beginPhoto and passed to isCurrent, so state from an earlier
     * photo fails the check.
     */
    private long photoOwnerGeneration;
    private boolean photoIntroRequestBusy;
    private boolean photoIntroPlaybackError;
    private String photoIntroLanguage = "";
    private String photoNextIntroLanguage = "";
    private String photoSpeakingLanguage = "";
    private String photoRequestedTarget = "zh";
    private String photoFallbackTarget = "zh";
    private boolean photoAutoSupplementAttempted;
    private boolean photoTargetBusy;
    /**
     * Every cancel increments this, and a response must carry the value it was issued with, so
     * responses from before a cancel are dropped.
     */
    private long photoTargetRevision;
    private String photoPendingTarget = "";
    private boolean photoPendingFixed;
    /**
     * Set by cancelPhotoTargetRequest so a late response counts as already handled;
     * invalidatePhotoIntro clears it for the next photo.
     */
    private boolean photoResultHandled;
    private JSONArray photoPlacedBlocks = new JSONArray();
    private JSONArray photoUnplacedBlocks = new JSONArray();
    /**
     * Intro text keyed by language code; only the primary language ("zh" or "ru") is looked up.
     */
    private final Map<String, String> photoIntroTranslations = new HashMap<>();
    private String photoDisplayedTarget = "";
    private boolean photoDisplayedTextIncomplete;
    private final Map<String, PhotoTargetResult> photoTargetResults = new HashMap<>();
    private boolean photoTextPartial;
    private Dialog photoUnplacedDialog;
    private boolean readAloudBusy;
    private String readAloudState = "idle";
    private String readAloudText = "";
    private String readAloudLanguage = "";
    /**
     * True only while the read-aloud fields below belong to a photo intro; stopPhotoIntroSpeech
     * does nothing unless it is set.
     */
    private boolean photoSpeechOwned;
    /**
     * Restarts listening only while still in the foreground, not destroyed, and with no read-aloud
     * running; stopPhotoIntroSpeech removes it from subtitles so a resume posted earlier does not
     * run after a cancelled intro.
     */
    private final Runnable resumeAfterReadAloud = () -> {
        if (foreground && !destroyed && !readAloudBusy) startListening();
    };
    private boolean photoLibraryAwaiting;
    private Uri pendingPhotoLibraryUri;
    private long photoHistoryAt;
    private String photoHistoryId = "";
    /**
     * Account namespace recorded when the picker opens, compared again before the picked image is
     * imported.
     */
    private String photoLibraryOwner = "";
    private PhotoHistoryArchiveSync photoHistoryArchiveSync;
    /**
     * Holds one vision translation result for one target; savePhotoHistory re-parses each JSON
     * part from its string form, so stored history does not share objects with this holder.
     */
    private static final class PhotoTargetResult {
        final JSONArray blocks;
        final JSONObject intro;
        final JSONObject decision;
        final JSONArray unplaced;
        final JSONArray warnings;
        final String target;

        PhotoTargetResult(JSONArray blocks, JSONObject intro, JSONObject decision,
                          JSONArray unplaced, JSONArray warnings, String target) {
            this.blocks = blocks;
            this.intro = intro;
            this.decision = decision;
            this.unplaced = unplaced;
            this.warnings = warnings;
            this.target = target;
        }
    }

    /**
     * Builds the legacy recording controller only when none exists, endpoints and a social account
     * are present, and the activity is alive. The Host captures the account id and a fresh
     * generation, so after an account switch or a rebuild its callbacks stop acting, except
     * language and captureReleased, and foreground and allowPaid then report false.
     */
    private void configureLegacyRecordings(CloudEndpointConfig endpoints) {
        if (legacyRecordings != null || endpoints == null || socialAccount == null || destroyed) return;
        final String owner = localScope.accountId();
        final long generation = ++legacyRecordingOwnerGeneration;
        legacyRecordings = new LegacyRecordingHistoryController(this, localScope, endpoints, new LegacyRecordingHistoryController.Host() {
            private boolean current() {
                // A Host is current only if the activity is alive, its generation is the latest, a
                // controller exists and the media owner is still the same account.
                return !destroyed && generation == legacyRecordingOwnerGeneration && legacyRecordings != null &&
                        owner.equals(currentConversationMediaOwner());
            }
            @Override public String language() { return uiLanguage; }
            @Override public boolean foreground() { return current() && foreground; }
            @Override public boolean allowPaid() { return current() && allowPaidAction(); }
            // Finishes cloud input and stops local speech before recordings play, then records
            // whether cloud input is still draining.
            @Override public void pauseCaptureForPlayback() {
                if (!current()) return;
                if (cloudSpeech != null) cloudSpeech.finishInput();
                if (speech != null) speech.stop();
                inputDraining = cloudSpeech != null && cloudSpeech.isInputDraining();
            }
            // Does not check current(); with no cloud controller, capture counts as released.
            @Override public boolean captureReleased() {
                return cloudSpeech == null || cloudSpeech.isCaptureReleased();
            }
            @Override public void historyChanged() {
                if (current() && historyMeetings != null) historyMeetings.onLegacyRecordingsChanged();
            }
            @Override public void visibilityChanged() {
                if (!current()) return;
                if (historyVisibilitySync != null) historyVisibilitySync.kick(false);
                if (historyMeetings != null) historyMeetings.onRemoteVisibilityChanged();
            }
            // Stores the playback flag before the gate is recomputed from it; when playback ends,
            // listening restarts.
            @Override public void playback(boolean playing) {
                if (!current()) return;
                legacyRecordingPlayback = playing;
                if (cloudSpeech != null) cloudSpeech.setPlaybackActive(originalPlaybackGateActive());
                if (!playing) startListening();
            }
        });
        // Passes the new controller to an existing history meeting controller.
        if (historyMeetings != null) historyMeetings.setLegacyRecordings(legacyRecordings);
    }

    private boolean cameraTextActive() {
        return cameraActive;
    }

    /**
     * Ignores results that acceptCameraResult rejects and repeats for a session that is already
     * current, so a duplicate delivery does not wipe the shown photo. Invalidation has to come
     * before the new id is assigned, because it resets photoSessionId to -1 and clears every
     * cache.
     */
    private void beginPhotoSession(long sessionId) {
        if (!acceptCameraResult(sessionId)) return;
        if (photoIntroPolicy.isCurrent(sessionId, photoOwnerGeneration)) return;
        invalidatePhotoIntro("new_photo");
        photoSessionId = sessionId;
        // A new history id for each photo; savePhotoHistory and its error notice key on it.
        photoHistoryId = UUID.randomUUID().toString();
        photoHistoryAt = System.currentTimeMillis();
        photoOwnerGeneration = photoIntroPolicy.beginPhoto(sessionId);
        photoRequestedTarget = photoFallbackTarget;
        photoNextIntroLanguage = photoPrimaryLanguage();
        syncPhotoIntroControls();
    }

    private void openPhotoLibrary() {
        // photoLibraryAwaiting blocks a second picker while one is open.
        if (destroyed || !foreground || !cameraActive || photoLibraryAwaiting) return;
        photoLibraryOwner = localScope.namespace("account");
        photoLibraryAwaiting = true;
        pendingPhotoLibraryUri = null;
        Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("image/*");
        picker.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivityForResult(picker, 43);
        } catch (ActivityNotFoundException e) {
            // Cleared so the user can try again after the failure notice.
            photoLibraryAwaiting = false;
            AppNotice.show(this, ui(
                    "当前设备没有可用的图片选择器", "На устройстве нет приложения для выбора фото."));
        }
    }

    private void consumePhotoLibraryResult() {
        // When any condition fails, the URI is left pending, so a later call can still import it
        // once the camera is visible in the foreground.
        if (pendingPhotoLibraryUri == null || destroyed || !foreground || !cameraActive || cameraScene == null) return;
        // Only import the picked photo into the account that opened the picker.
        if (localScope == null || !localScope.namespace("account").equals(photoLibraryOwner)) {
            // A picked image is dropped when the account scope differs from the one recorded when
            // the picker opened.
            pendingPhotoLibraryUri = null;
            return;
        }
        Uri uri = pendingPhotoLibraryUri;
        // Cleared before import so each picked URI is imported at most once.
        pendingPhotoLibraryUri = null;
        updateCameraActivity();
        cameraScene.importPhoto(uri);
    }

    private void savePhotoHistory(long sessionId, PhotoTargetResult result) {
        // Saves nothing for a stale session, a photo without a history id, missing JPEG bytes or a
        // missing scope.
        if (sessionId != photoSessionId || photoHistoryId.isEmpty()
                || photoJpeg == null || localScope == null) return;
        String fallbackText = result.intro == null ? "" : result.intro.optString("text", "");
        // Example: 0 placed blocks, 0 unplaced blocks and intro text "  " add up to nothing, so no
        // history entry is written.
        if (result.blocks.length() + result.unplaced.length() == 0 && fallbackText.trim().isEmpty()) return;
        // Copied into locals so the callback uses this photo's id and sync even if a new photo
        // starts before the store answers.
        String historyId = photoHistoryId;
        PhotoHistoryArchiveSync sync = photoHistoryArchiveSync;
        ConversationHistoryStore history = ConversationHistoryStore.get(this, localScope);
        // Save a private copy so that later changes to photoJpeg do not affect it.
        byte[] jpeg = Arrays.copyOf(photoJpeg, photoJpeg.length);
        try {
            // Each part is re-parsed from its string form, so the stored meta is detached from the
            // cached result.
            JSONObject meta = new JSONObject()
                    .put("blocks", new JSONArray(result.blocks.toString()))
                    .put("unplacedBlocks", new JSONArray(result.unplaced.toString()))
                    .put("warnings", new JSONArray(result.warnings.toString()))
                    .put("intro", result.intro == null ? JSONObject.NULL : new JSONObject(result.intro.toString()))
                    .put("targetDecision", result.decision == null
                            ? JSONObject.NULL : new JSONObject(result.decision.toString()));
            // Queue for archive sync before the local save as well as after it.
            if (sync != null) sync.enqueue(historyId);
            history.savePhotoTranslation(historyId, photoHistoryAt, jpeg, photoImageWidth, photoImageHeight, meta,
                    new ConversationHistoryStore.Callback<ConversationHistoryStore.SessionSummary>() {
                @Override public void onResult(ConversationHistoryStore.SessionSummary value) {
                    // Zeroes the private JPEG copy once the store has finished with it.
                    Arrays.fill(jpeg, (byte) 0);
                    if (sync != null) sync.enqueue(historyId);
                }

                @Override public void onError(String ignored) {
                    Arrays.fill(jpeg, (byte) 0);
                    // Shows the notice only if the camera still shows the same photo; otherwise
                    // the failure is silent.
                    if (!destroyed && cameraActive && historyId.equals(photoHistoryId)) {
                        AppNotice.show(MainActivity.this, ui(
                                "图片译文已显示，历史暂未保存，请稍后重试",
                                "Перевод показан, но пока не сохранён в истории."));
                    }
                }
            });
        } catch (Exception e) {
            // Clear the copy if the result could not be serialized.
            Arrays.fill(jpeg, (byte) 0);
            record("camera_history_issue", 0, "app", "reason", "invalid_photo_snapshot");
        }
    }

    /**
     * Pushes the photo state to the camera view. "cached" means a primary-language intro exists
     * for the current photo, and "available" also allows intro fragments that could be sent.
     * Playback state priority: loading, then the read-aloud state while the photo owns speech,
     * then error, then idle; for example, a busy request while speech runs reports "loading".
     */
    private void syncPhotoIntroControls() {
        if (cameraScene == null) return;
        cameraScene.setTranslationLoading(photoSessionId, photoTargetRevision, photoTargetBusy);
        String primary = photoPrimaryLanguage();
        boolean cached = photoIntroTranslations.containsKey(primary) &&
                photoIntroPolicy.isCurrent(photoSessionId, photoOwnerGeneration);
        boolean available = photoIntroPolicy.isCurrent(photoSessionId, photoOwnerGeneration)
                && (!photoIntroTranslations.isEmpty() || collectPhotoIntroFragments(primary).length() > 0);
        String playbackState = photoIntroRequestBusy ? "loading"
                : photoSpeechOwned && readAloudBusy ? readAloudState
                : photoIntroPlaybackError ? "error" : "idle";
        cameraScene.setIntroPreparationAvailable(available);
        cameraScene.setIntroPlaybackAction("");
        cameraScene.setIntroPlaybackState(playbackState, cached,
                !photoIntroPolicy.isMuted());
        // Count placed and unplaced text blocks of the current photo only.
        cameraScene.setTranslationTextCount(
                photoIntroPolicy.isCurrent(photoSessionId, photoOwnerGeneration)
                        ? photoPlacedBlocks.length() + photoUnplacedBlocks.length() : 0);
    }

    /**
     * Gives up read-aloud ownership, clears the shared read-aloud fields, drops a pending resume,
     * cancels playback and releases audio focus, and points the next intro at the primary
     * language.
     */
    private void stopPhotoIntroSpeech(String reason) {
        if (!photoSpeechOwned) return;
        photoNextIntroLanguage = photoPrimaryLanguage();
        photoSpeechOwned = false;
        photoSpeechSessionId = -1L;
        photoSpeakingLanguage = "";
        readAloudBusy = false;
        readAloudState = "idle";
        readAloudText = "";
        readAloudLanguage = "";
        if (subtitles != null) subtitles.removeCallbacks(resumeAfterReadAloud);
        if (readAloud != null) readAloud.cancel();
        releasePhotoAudioFocus();
        record("camera_intro_cancelled", 0, "app", "sequence", photoSessionId, "reason", reason);
        syncPhotoIntroControls();
    }

    private void invalidatePhotoIntro(String reason) {
        // Order matters: the target request is cancelled first (bumping the revision), then the
        // intro request, then speech, while photoSessionId still holds the old id for the recorded
        // events.
        cancelPhotoTargetRequest(reason);
        cancelPhotoIntroRequest(reason);
        stopPhotoIntroSpeech(reason);
        photoIntroPolicy.invalidate();
        photoSessionId = -1L;
        photoIntroText = "";
        photoIntroLanguage = "";
        photoIntroTranslations.clear();
        photoAutoSupplementAttempted = false;
        photoPlacedBlocks = new JSONArray();
        photoTargetResults.clear();
        // Zeroes the bytes before dropping the reference.
        if (photoJpeg != null) Arrays.fill(photoJpeg, (byte) 0);
        photoJpeg = null;
        photoImageWidth = 0;
        photoImageHeight = 0;
        photoDisplayedTarget = "";
        photoDisplayedTextIncomplete = false;
        photoTextPartial = false;
        photoNextIntroLanguage = "";
        photoSpeakingLanguage = "";
        photoUnplacedBlocks = new JSONArray();
        if (photoUnplacedDialog != null) {
            photoUnplacedDialog.dismiss();
            photoUnplacedDialog = null;
        }
        photoIntroPlaybackError = false;
        photoResultHandled = false;
        if (cameraScene != null) cameraScene.setPhotoFeedback("", false);
        syncPhotoIntroControls();
    }

    /**
     * Stores the choice under "photo-auto-intro" in the "subtitle-appearance" preferences; muting
     * also cancels a pending intro request and current intro speech.
     */
    private void setPhotoAutoIntroEnabled(boolean enabled) {
        photoIntroPolicy.setMuted(!enabled);
        getSharedPreferences("subtitle-appearance", MODE_PRIVATE).edit()
                .putBoolean("photo-auto-intro", enabled).apply();
        if (!enabled) {
            cancelPhotoIntroRequest("muted");
            stopPhotoIntroSpeech("muted");
        }
        syncPhotoIntroControls();
        record("camera_intro_preference", 0, "app", "reason", enabled ? "enabled" : "muted");
    }

    /**
     * Works as a toggle: while the photo is still being recognised it only shows feedback; a
     * second tap cancels a pending intro request or stops intro speech; otherwise, after the
     * paid-action check, it requests the primary-language intro.
     */
    private void requestPhotoIntroPlayback() {
        if (destroyed || !foreground || !cameraActive
                || !photoIntroPolicy.isCurrent(photoSessionId, photoOwnerGeneration)) return;
        if (photoTargetBusy) {
            if (cameraScene != null) cameraScene.setPhotoFeedback(
                    "正在识别照片，请稍候；可重拍或关闭", true);
            return;
        }
        if (photoIntroRequestBusy) {
            cancelPhotoIntroRequest("user_stopped");
            cameraScene.setPhotoFeedback("已停止准备介绍，照片和译文已保留", true);
            return;
        }
        if (photoSpeechOwned && readAloudBusy) {
            stopPhotoIntroSpeech("user_stopped");
            return;
        }
        if (!allowPaidAction()) return;
        requestPhotoIntroLanguage(photoPrimaryLanguage());
    }

    /**
     * Automatic path after a result, skipped when muted or when the balance is blocked.
     */
    private void maybeSpeakPhotoIntro() {
        if (destroyed || !foreground || !cameraActive || readAloud == null
                || photoIntroPolicy.isMuted() || AccountRequestHeaders.balanceBlocked()) return;
        selectCachedPhotoIntro();
        if (photoIntroText.isEmpty()) {
            // No cached intro in the primary language: request it once automatically.
            if (!photoAutoSupplementAttempted && (!photoIntroTranslations.isEmpty()
                    || collectPhotoIntroFragments(photoPrimaryLanguage()).length() > 0)) {
                photoAutoSupplementAttempted = true;
                startPhotoIntroRequest(photoPrimaryLanguage(), true);
            }
            return;
        }
        // The policy decides whether this session and generation may still auto-play.
        if (!photoIntroPolicy.tryAutoAttempt(photoSessionId, photoOwnerGeneration)) return;
        speakPhotoIntro();
    }

    private void speakPhotoIntro() {
        speakPhotoIntro(photoIntroLanguage, photoIntroText);
    }

    /**
     * "ru" maps to "zh"; every other value, including "zh" and "", maps to "ru".
     */
    private static String oppositePhotoLanguage(String language) {
        return "ru".equals(language) ? "zh" : "ru";
    }

    private String photoPrimaryLanguage() {
        return "ru".equals(uiLanguage) ? "ru" : "zh";
    }

    /**
     * Example: with uiLanguage "ru" and only a "zh" intro cached, text and language become "" and
     * the next intro language becomes "ru".
     */
    private void selectCachedPhotoIntro() {
        String primary = photoPrimaryLanguage();
        String primaryText = photoIntroTranslations.get(primary);
        photoIntroText = primaryText == null ? "" : primaryText;
        photoIntroLanguage = primaryText == null ? "" : primary;
        photoNextIntroLanguage = primary;
    }

    /**
     * Stops work in the old language for a current photo and reselects the cached intro for the
     * new primary language.
     */
    private void onPhotoPrimaryLanguageChanged() {
        if (cameraScene == null) return;
        if (photoIntroPolicy.isCurrent(photoSessionId, photoOwnerGeneration)) {
            cancelPhotoIntroRequest("ui_language_changed");
            stopPhotoIntroSpeech("ui_language_changed");
            selectCachedPhotoIntro();
        }
        syncPhotoIntroControls();
    }

    private void cancelPhotoTargetRequest(String reason) {
        boolean wasBusy = photoTargetBusy;
        // Advance the revision even when idle so that late responses are rejected.
        long cancelledRevision = photoTargetRevision++;
        photoTargetBusy = false;
        photoPendingTarget = "";
        photoPendingFixed = false;
        photoResultHandled = true;
        if (visionTranslator != null) visionTranslator.cancel();
        if (wasBusy) {
            record("camera_request_cancelled", 0, "app", "sequence", photoSessionId,
                    "targetRevision", cancelledRevision, "reason", reason,
                    "elapsedMs", Math.max(0L, SystemClock.elapsedRealtime() - cameraRequestStartedAt));
            // Only a request that was busy clears the pending token and tells the scene that
            // vision ended without success.
            cameraPendingToken = -1L;
            if (cameraScene != null) cameraScene.onVisionComplete(photoSessionId, false);
        }
        syncPhotoIntroControls();
    }

    private boolean acceptPhotoTargetResponse(long sessionId, long targetRevision) {
        // Accept only responses for the current photo and the current target revision.
        return acceptCameraResult(sessionId) && photoTargetBusy && !photoResultHandled
                && targetRevision == photoTargetRevision
                && photoIntroPolicy.isCurrent(sessionId, photoOwnerGeneration);
    }

    private void requestPhotoIntroLanguage(String target) {
        // Only the primary language is accepted; for example, with uiLanguage "ru" a "zh" target
        // returns at once. It also waits until no target request is busy.
        if (!photoPrimaryLanguage().equals(target) || photoTargetBusy
                || !acceptCameraResult(photoSessionId)
                || !photoIntroPolicy.isCurrent(photoSessionId, photoOwnerGeneration)) return;
        cancelPhotoIntroRequest("language_changed");
        stopPhotoIntroSpeech("language_changed");
        photoNextIntroLanguage = target;
        String cachedIntro = photoIntroTranslations.get(target);
        // A cached intro plays immediately and is logged as stage "cached"; otherwise a request is
        // started that is not marked automatic.
        if (cachedIntro != null) {
            photoIntroText = cachedIntro;
            photoIntroLanguage = target;
            speakPhotoIntro(target, cachedIntro);
            record("camera_intro_selected", 0, "app", "sequence", photoSessionId,
                    "introGeneration", photoIntroGeneration, "language", target,
                    "stage", "cached");
        } else {
            startPhotoIntroRequest(target, false);
        }
    }

}
