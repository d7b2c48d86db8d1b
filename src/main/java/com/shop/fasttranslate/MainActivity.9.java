/*
 * Runs the camera photo-translation flow and keeps its state in one set of fields. openCamera
 * switches to text mode, pauses speech input and asks for camera permission if needed.
 * translateCameraFrame takes one JPEG per photo session and starts a target request.
 * handleCameraPhotoTargetResult checks the returned translation direction, caches the result per
 * target language and passes it to applyPhotoTargetResult, which paints blocks, picks feedback
 * text and starts intro playback. closeCamera cancels pending work and clears the scene; later
 * results are then dropped by acceptCameraResult.
 */
package com.shop.fasttranslate;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.SystemClock;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * 1536 * 1024 = 1,572,864 bytes; translateCameraFrame silently ignores larger frames rather
     * than shrinking them.
     */
    private static final int MAX_PHOTO_IMAGE_BYTES = 1536 * 1024;
    private SocialCameraSheet cameraSheet;
    private CameraSceneView cameraScene;
    private boolean cameraActive;
    private boolean cameraPermissionRequested;
    private boolean cameraPermissionInFlight;
    private long cameraRequestStartedAt;
    private byte[] photoJpeg;
    private int photoImageWidth;
    private int photoImageHeight;
    private long photoTargetRevision;
    private boolean photoResultHandled;
    private boolean photoTargetBusy;
    private boolean photoLibraryAwaiting;
    private Uri pendingPhotoLibraryUri;
    private boolean photoPendingFixed;
    /**
     * -1 means no photo session yet; showUnplacedText checks this id against photoIntroPolicy
     * before opening the details dialog.
     */
    private long photoSessionId = -1L;
    private RoomSessionClient.Room currentRoom;
    /**
     * These flags are volatile so reads in acceptCameraResult, updateCameraActivity and the
     * resumeAfterReadAloud runnable see the latest writes.
     */
    private volatile boolean destroyed;
    private volatile boolean foreground;
    private volatile boolean holdAwaitingRelease;
    private volatile boolean holdRequested;
    private volatile boolean manualInputBusy;
    private boolean photoDisplayedTextIncomplete;
    private boolean photoIntroPlaybackError;
    private long photoOwnerGeneration;
    private boolean photoTextPartial;
    private Dialog photoUnplacedDialog;
    private CloudReadAloud readAloud;
    private boolean readAloudBusy;
    private boolean roomCreating;
    private SubtitleView subtitles;
    private VisionTranslationClient visionTranslator;
    private CameraSceneView.Mode cameraMode = CameraSceneView.Mode.TEXT;
    /**
     * A positive value is the sequence of the in-flight photo request; -1 means none, and
     * cancelCameraTranslation logs a cancellation only when it is positive.
     */
    private long cameraPendingToken = -1L;
    private final PhotoIntroPolicy photoIntroPolicy = new PhotoIntroPolicy();
    private JSONArray photoPlacedBlocks = new JSONArray();
    /**
     * Keyed by target language code ("zh" or "ru"), because handleCameraPhotoTargetResult rejects
     * any other target; a result with no blocks that is only untranslated removes its key instead
     * of being stored.
     */
    private final Map<String, PhotoTargetResult> photoTargetResults = new HashMap<>();
    private String photoLibraryOwner = "";
    private String photoDisplayedTarget = "";
    private String photoPendingTarget = "";
    private String photoNextIntroLanguage = "";
    private JSONArray photoUnplacedBlocks = new JSONArray();
    /**
     * Preferred target for automatic requests; "preferred" decisions must return exactly this
     * value to count as a match.
     */
    private String photoRequestedTarget = "zh";

    private String photoIntroText = "";
    private String photoIntroLanguage = "";
    private String uiLanguage = "zh";

    /**
     * Restarts listening after read-aloud only if the activity is still visible, alive and not
     * reading; suspendForCameraText removes it from the subtitle view's queue so it cannot fire
     * while camera text mode is open.
     */
    private final Runnable resumeAfterReadAloud = () -> {
        if (foreground && !destroyed && !readAloudBusy) {
            startListening();
        }
    };

    /**
     * Receives one translation response, drops it if stale or blockless, checks the translation
     * direction, clears the pending-request state, caches the result and then applies it or keeps
     * the current display.
     */
    private void handleCameraPhotoTargetResult(
        long sequence,
        long targetRevision,
        JSONArray blocks,
        JSONObject intro,
        JSONObject decision,
        JSONArray unplaced,
        JSONArray warnings
    ) {
        if (!acceptPhotoTargetResponse(sequence, targetRevision)) return;
        if (blocks == null) return;
        String source = decision == null ? "none" : decision.optString("source", "none");
        // With no decision object, the target is inferred from the source, and the source is then
        // always "none"; otherwise the server's target is used as given.
        String usedTarget = decision == null
            ? PhotoIntroPolicy.resolveTarget(source, photoRequestedTarget)
            : decision.optString("target", "");
        String directionBasis = decision == null ? "" : decision.optString("basis", "");
        // A manual (fixed) request must come back in the language the user picked; an automatic
        // one must match what resolveTarget gives for the detected source.
        String expectedTarget = photoPendingFixed
            ? photoPendingTarget
            : PhotoIntroPolicy.resolveTarget(source, photoRequestedTarget);
        // Rules per decision basis. Manual requests need basis "manual" and the picked target.
        // Basis "text" needs a zh/ru pair or a mixed source: source "zh" with target "ru" passes,
        // but "zh" to "zh" fails. Basis "preferred" needs the preferred target, and any other
        // basis fails.
        boolean directionMatches = decision == null
            ? usedTarget.equals(expectedTarget)
            : photoPendingFixed
            ? "manual".equals(directionBasis) && usedTarget.equals(photoPendingTarget)
            : "text".equals(directionBasis)
            ? ("mixed".equals(source)
                || ("zh".equals(source) && "ru".equals(usedTarget))
                || ("ru".equals(source) && "zh".equals(usedTarget)))
            : "preferred".equals(directionBasis) && usedTarget.equals(photoRequestedTarget);
        // Any target other than zh or ru, or a direction mismatch, goes to the issue path with
        // code "DIRECTION" and nothing is cached or shown.
        if (!("zh".equals(usedTarget) || "ru".equals(usedTarget)) || !directionMatches) {
            handleCameraPhotoIssue(
                sequence,
                targetRevision,
                "\u56fe\u7247\u7ffb\u8bd1\u65b9\u5411\u672a\u80fd\u786e\u8ba4\uff0c\u8bf7\u518d\u8bd5\u4e00\u6b21",
                "DIRECTION",
                -1
            );
            return;
        }
        // Saved before photoPendingFixed is cleared below, because it decides the manual-retry
        // branch and whether the intro is spoken at once.
        boolean manualTarget = photoPendingFixed;
        // Null unplaced or warnings become empty arrays, so later length() calls and warning loops
        // never meet null.
        PhotoTargetResult result = new PhotoTargetResult(
            blocks,
            intro,
            decision,
            unplaced == null ? new JSONArray() : unplaced,
            warnings == null ? new JSONArray() : warnings,
            usedTarget
        );
        // From here the request counts as finished: the busy flag, pending target and pending
        // token are all cleared before applying, so a new request can start.
        photoTargetBusy = false;
        photoResultHandled = true;
        photoPendingTarget = "";
        photoPendingFixed = false;
        cameraPendingToken = -1L;
        boolean untranslatedPhotoWithoutBlocks = untranslatedPhotoWithoutBlocks(result);
        if (untranslatedPhotoWithoutBlocks) photoTargetResults.remove(usedTarget);
        else photoTargetResults.put(usedTarget, result);
        // blockCount is placed plus unplaced; elapsedMs is clamped at zero in case
        // cameraRequestStartedAt is later than now.
        record(
            "camera_translation",
            0L,
            "app",
            "blockCount",
            blocks.length() + result.unplaced.length(),
            "sequence",
            sequence,
            "targetRevision",
            targetRevision,
            "placedBlockCount",
            blocks.length(),
            "unplacedBlockCount",
            result.unplaced.length(),
            "sourceLanguage",
            source,
            "targetLanguage",
            usedTarget,
            "reason",
            result.warnings.toString(),
            "note",
            photoDirectionNote(result, directionBasis),
            "elapsedMs",
            Math.max(0L, SystemClock.elapsedRealtime() - cameraRequestStartedAt)
        );
        // A manual language switch that produced nothing keeps the translation already on screen.
        // The attempted language is set as the next intro language so the language button can
        // retry, and the result is not applied.
        if (manualTarget && untranslatedPhotoWithoutBlocks && !photoDisplayedTarget.isEmpty()) {
            photoNextIntroLanguage = usedTarget;
            cameraScene.setPhotoFeedback(
                "\u672a\u53d6\u5f97\u65b0\u8bed\u8a00\u8bd1\u6587\uff0c\u539f\u8bd1\u6587\u5df2\u4fdd\u7559\uff1b\u70b9\u8bed\u8a00\u6309\u94ae\u53ef\u91cd\u8bd5",
                false
            );
            syncPhotoIntroControls();
            return;
        }
        // Manual requests pass openIntro = true so a ready intro is spoken right away.
        applyPhotoTargetResult(sequence, result, manualTarget);
    }

    /**
     * Builds a log string that counts block directions over placed and unplaced blocks; null
     * entries are skipped and not counted. Example: one zh→ru placed block and one unplaced block
     * with source "en" give "blockPolicy=zh-ru-pair;introBasis=text;zhToRu=1;ruToZh=0;other=1".
     */
    private static String photoDirectionNote(PhotoTargetResult result, String basis) {
        int zhToRu = 0;
        int ruToZh = 0;
        int other = 0;
        JSONArray[] arrays = {result.blocks, result.unplaced};
        for (JSONArray array : arrays) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject block = array.optJSONObject(i);
                if (block == null) continue;
                String source = block.optString("source", "");
                String target = block.optString("target", "");
                if ("zh".equals(source) && "ru".equals(target)) zhToRu++;
                else if ("ru".equals(source) && "zh".equals(target)) ruToZh++;
                else other++;
            }
        }
        return "blockPolicy=zh-ru-pair;introBasis=" + basis
            + ";zhToRu=" + zhToRu + ";ruToZh=" + ruToZh + ";other=" + other;
    }

    /**
     * True only when both block arrays are empty and the warnings contain UNTRANSLATED_TEXT; empty
     * arrays with only NO_READABLE_TEXT give false.
     */
    private static boolean untranslatedPhotoWithoutBlocks(PhotoTargetResult result) {
        if (result.blocks.length() + result.unplaced.length() != 0) return false;
        for (int i = 0; i < result.warnings.length(); i++) {
            if ("UNTRANSLATED_TEXT".equals(result.warnings.optString(i))) return true;
        }
        return false;
    }

    /**
     * Holds one validated response; the constructor keeps the given references and does not copy
     * the JSON arrays.
     */
    private static final class PhotoTargetResult {
        final JSONArray blocks;
        final JSONObject intro;
        final JSONObject decision;
        final JSONArray unplaced;
        final JSONArray warnings;
        final String target;

        PhotoTargetResult(JSONArray blocks, JSONObject intro, JSONObject decision, JSONArray unplaced, JSONArray warnings, String target) {
            this.blocks = blocks;
            this.intro = intro;
            this.decision = decision;
            this.unplaced = unplaced;
            this.warnings = warnings;
            this.target = target;
        }
    }

    /**
     * Shows a validated result, but only if the frame is still current and the photo owner
     * generation has not changed since the request.
     */
    private void applyPhotoTargetResult(long sequence, PhotoTargetResult result, boolean openIntro) {
        if (!acceptCameraResult(sequence)) return;
        if (!photoIntroPolicy.isCurrent(sequence, photoOwnerGeneration)) return;
        // A details dialog built from the previous result would show stale blocks, so it is closed
        // first.
        if (photoUnplacedDialog != null) {
            photoUnplacedDialog.dismiss();
            photoUnplacedDialog = null;
        }
        photoDisplayedTarget = result.target;
        photoDisplayedTextIncomplete = untranslatedPhotoWithoutBlocks(result);
        photoTextPartial = false;
        // Either warning marks the text as partial; the details dialog gets this flag through
        // photoTextPartial.
        for (int i = 0; i < result.warnings.length(); i++) {
            String warning = result.warnings.optString(i);
            if ("UNTRANSLATED_TEXT".equals(warning) || "TEXT_LIMIT_REACHED".equals(warning)) {
                photoTextPartial = true;
            }
        }
        photoPlacedBlocks = result.blocks;
        photoUnplacedBlocks = result.unplaced;
        // Reset for each shown result so the next intro language starts from the primary language.
        photoNextIntroLanguage = photoPrimaryLanguage();
        photoIntroPlaybackError = false;
        cameraScene.setVisionResult(sequence, result.blocks);
        cameraScene.onVisionComplete(sequence, true);
        savePhotoHistory(sequence, result);
        // An intro is remembered only if its language equals the result's target; a mismatched
        // intro is ignored, and selectCachedPhotoIntro then picks from what is already cached.
        if (result.intro != null) {
            String text = result.intro.optString("text", "").trim();
            String introLanguage = result.intro.optString("language", "");
            if (result.target.equals(introLanguage)) {
                rememberPhotoIntro(text, introLanguage);
            }
        }
        selectCachedPhotoIntro();
        // Status depends on placed blocks first, then on unplaced blocks and whether an intro text
        // is now available, so it must run after selectCachedPhotoIntro.
        cameraScene.setVisionState(result.blocks.length() == 0
            ? (photoUnplacedBlocks.length() > 0
                ? "\u8bd1\u6587\u53ef\u70b9\u8865\u5145\u8bd1\u6587\u67e5\u770b"
                : photoIntroText.isEmpty()
                ? "\u6682\u672a\u627e\u5230\u6e05\u6670\u5185\u5bb9\uff0c\u53ef\u91cd\u62cd"
                : "\u7167\u7247\u5df2\u5904\u7406")
            : (photoIntroText.isEmpty()
                ? "\u8bd1\u6587\u5df2\u663e\u793a\uff0c\u672c\u6b21\u6ca1\u6709\u53ef\u7528\u4ecb\u7ecd"
                : "\u8bd1\u6587\u5df2\u663e\u793a\uff0c\u53ef\u70b9\u5587\u53ed\u91cd\u542c\u4ecb\u7ecd"));
        syncPhotoIntroControls();
        // Read after setVisionResult so the counts reflect the blocks just painted.
        CameraSceneView.LayoutDiagnostics layout = cameraScene.getTranslationLayoutDiagnostics();
        record(
            "camera_text_layout",
            0L,
            "app",
            "sequence",
            sequence,
            "blockCount",
            layout.total,
            "paintedBlockCount",
            layout.painted,
            "skippedSmallBlockCount",
            layout.skippedSmall,
            "ellipsizedBlockCount",
            layout.ellipsized,
            "overlapPairCount",
            layout.overlapPairs,
            "placedBlockCount",
            photoPlacedBlocks.length(),
            "unplacedBlockCount",
            photoUnplacedBlocks.length()
        );
        boolean untranslated = false;
        boolean noText = false;
        boolean trimmed = false;
        for (int i = 0; i < result.warnings.length(); i++) {
            String warning = result.warnings.optString(i);
            if ("UNTRANSLATED_TEXT".equals(warning)) untranslated = true;
            else if ("NO_READABLE_TEXT".equals(warning)) noText = true;
            else if ("TEXT_LIMIT_REACHED".equals(warning)) trimmed = true;
        }
        int visibleBlockCount = result.blocks.length() + photoUnplacedBlocks.length();
        // Feedback is chosen in priority order: text-limit trimming, then nothing to show at all,
        // untranslated text, unplaced blocks, mixed-language source, intro only, silence when an
        // intro exists or intro playback is muted, and finally the no-intro message.
        if (trimmed) {
            cameraScene.setPhotoFeedback(
                visibleBlockCount > 0
                    ? "\u7167\u7247\u6587\u5b57\u8f83\u591a\uff0c\u5df2\u5148\u663e\u793a\u90e8\u5206\u8bd1\u6587\uff1b\u53ef\u5206\u533a\u62cd\u7167\u67e5\u770b\u5176\u4f59\u5185\u5bb9"
                    : "\u7167\u7247\u6587\u5b57\u8f83\u591a\uff0c\u8bf7\u5206\u533a\u62cd\u7167\u4ee5\u4fbf\u5b8c\u6574\u7ffb\u8bd1",
                false
            );
        } else if (visibleBlockCount == 0 && photoIntroText.isEmpty()) {
            cameraScene.setPhotoFeedback(
                untranslated
                    ? "\u8fd9\u5f20\u7167\u7247\u6682\u672a\u8bd1\u51fa\uff0c\u8bf7\u7f29\u5c0f\u53d6\u666f\u8303\u56f4\u91cd\u62cd"
                    : noText
                    ? "\u672a\u627e\u5230\u6e05\u6670\u6587\u5b57\uff0c\u8bf7\u9760\u8fd1\u4e00\u70b9\u91cd\u62cd"
                    : "\u6682\u672a\u627e\u5230\u6e05\u6670\u6587\u5b57\u6216\u53ef\u786e\u8ba4\u7269\u4f53\uff0c\u8bf7\u6362\u4e2a\u89d2\u5ea6\u91cd\u62cd",
                false
            );
        } else if (untranslated) {
            cameraScene.setPhotoFeedback(
                photoUnplacedBlocks.length() > 0
                    ? "\u90e8\u5206\u6587\u5b57\u6682\u672a\u8bd1\u51fa\uff0c\u5176\u4f59\u53ef\u70b9\u8bd1\u6587\u67e5\u770b"
                    : "\u90e8\u5206\u6587\u5b57\u6682\u672a\u8bd1\u51fa\uff0c\u8bf7\u7ed3\u5408\u539f\u56fe\u786e\u8ba4",
                true
            );
        } else if (photoUnplacedBlocks.length() > 0) {
            cameraScene.setPhotoFeedback(
                "\u6709\u4e9b\u8bd1\u6587\u672a\u80fd\u5b9a\u4f4d\uff0c\u53ef\u70b9\u8bd1\u6587\u67e5\u770b",
                true
            );
        } else if (visibleBlockCount > 0
            && result.decision != null
            && "mixed".equals(result.decision.optString("source", ""))
        ) {
            cameraScene.setPhotoFeedback("\u591a\u8bed\u6587\u5b57\u5df2\u5206\u522b\u7ffb\u8bd1", true);
        } else if (visibleBlockCount == 0 && !photoIntroText.isEmpty()) {
            cameraScene.setPhotoFeedback(
                "\u672c\u6b21\u672a\u8bc6\u522b\u5230\u8bd1\u6587\uff0c\u5148\u4ecb\u7ecd\u7167\u7247\u5185\u5bb9\uff1b\u53ef\u91cd\u65b0\u62cd\u7167",
                false
            );
        } else if (!photoIntroText.isEmpty() || photoIntroPolicy.isMuted()) {
            cameraScene.setPhotoFeedback("", false);
        } else {
            cameraScene.setPhotoFeedback(
                "\u8bd1\u6587\u5df2\u663e\u793a\uff0c\u672c\u6b21\u6682\u65e0\u53ef\u7528\u4ecb\u7ecd",
                true
            );
        }
        record(
            "camera_intro_ready",
            0L,
            "app",
            "sequence",
            sequence,
            "targetRevision",
            photoTargetRevision,
            "language",
            photoIntroLanguage,
            "characters",
            photoIntroText.length()
        );
        // Manual switches speak the intro directly; automatic results defer to
        // maybeSpeakPhotoIntro.
        if (openIntro && !photoIntroText.isEmpty()) speakPhotoIntro();
        else maybeSpeakPhotoIntro();
    }

    /**
     * Opens the full-text dialog only for the current, visible photo session that has at least one
     * block and no dialog already showing.
     */
    private void showUnplacedText() {
        if (blockForRequiredUpdate()) return;
        if (destroyed || !foreground || !cameraActive) return;
        if (photoPlacedBlocks.length() + photoUnplacedBlocks.length() == 0) return;
        if (!photoIntroPolicy.isCurrent(photoSessionId, photoOwnerGeneration)) return;
        if (photoUnplacedDialog != null && photoUnplacedDialog.isShowing()) return;
        Dialog dialog = PhotoTextDetailsDialog.create(
            this,
            photoPlacedBlocks,
            photoUnplacedBlocks,
            photoTextPartial,
            uiLanguage
        );
        photoUnplacedDialog = dialog;
        // Clears the field only if it still points at this dialog, so closing an old dialog cannot
        // forget a newer one.
        dialog.setOnDismissListener(finished -> {
            if (photoUnplacedDialog == dialog) photoUnplacedDialog = null;
        });
        PhotoTextDetailsDialog.show(dialog);
    }

    /**
     * Time of the last "camera_scene_invalidated" record, in elapsedRealtime milliseconds, used to
     * throttle that event.
     */
    private long lastCameraInvalidationRecord;

    /**
     * Records counters from the scene's diagnostic snapshot; it does nothing unless the camera is
     * active, so closeCamera must call it before clearing cameraActive.
     */
    private void recordCameraHealth() {
        if (!cameraActive || cameraScene == null || destroyed) return;
        CameraSceneView.Diagnostics health = cameraScene.diagnosticSnapshot();
        record(
            "camera_health",
            0L,
            "app",
            "previewFrames",
            health.previewFrames,
            "imageFrames",
            health.imageFrames,
            "sampledFrames",
            health.sampledFrames,
            "policyOffers",
            health.policyOffers,
            "encodedFrames",
            health.encodedFrames,
            "encodeFailures",
            health.encodeFailures,
            "deliveredFrames",
            health.deliveredFrames,
            "motionResets",
            health.motionResets,
            "cropChanges",
            health.cropChanges,
            "lastImageAgeMs",
            health.lastImageAgeMs,
            "lastPreviewAgeMs",
            health.lastPreviewAgeMs,
            "lastSkipReason",
            health.lastSkipReason
        );
    }

    /**
     * Invalidates the intro, cancels the translator and logs the dropped request once before
     * clearing its token. Because the token is reset, a second call does not log the same request
     * again.
     */
    private void cancelCameraTranslation(String reason) {
        invalidatePhotoIntro(reason);
        if (visionTranslator != null) visionTranslator.cancel();
        if (cameraPendingToken > 0L) {
            record(
                "camera_request_cancelled",
                0L,
                "app",
                "sequence",
                cameraPendingToken,
                "reason",
                reason,
                "elapsedMs",
                Math.max(0L, SystemClock.elapsedRealtime() - cameraRequestStartedAt)
            );
            cameraPendingToken = -1L;
        }
        long now = SystemClock.elapsedRealtime();
        // Logs at most once per 2000 ms: cancels at 10,000 and 11,500 ms give one record, and one
        // at 12,100 ms gives another. closeCamera clears cameraActive first, so closing never logs
        // this event.
        if (cameraActive && now - lastCameraInvalidationRecord >= 2000L) {
            lastCameraInvalidationRecord = now;
            record("camera_scene_invalidated", 0L, "app", "reason", reason);
        }
    }

    /**
     * Gate shared by frame submission and result display: a response is used only while the
     * activity is alive, visible, not in manual input, in camera text mode and showing the same
     * frame sequence.
     */
    private boolean acceptCameraResult(long sequence) {
        return !destroyed
            && foreground
            && !manualInputBusy
            && cameraTextActive()
            && cameraScene != null
            && cameraScene.isFrameCurrent(sequence);
    }

    /**
     * Starts at most one translation per photo session, and only for a current frame, an allowed
     * paid action and a non-empty JPEG within the size limit.
     */
    private void translateCameraFrame(byte[] jpegBytes, int imageWidth, int imageHeight, long sequence) {
        if (!acceptCameraResult(sequence)) return;
        if (!allowPaidAction()) return;
        // A new sequence starts a new photo session before the single-submission check below.
        if (!photoIntroPolicy.isCurrent(sequence, photoOwnerGeneration)) beginPhotoSession(sequence);
        // A photo is submitted for translation only once.
        if (photoJpeg != null) return;
        if (jpegBytes == null || jpegBytes.length == 0 || jpegBytes.length > MAX_PHOTO_IMAGE_BYTES) return;
        // The bytes are copied, so later reuse of the caller's buffer cannot change the stored
        // photo.
        photoJpeg = Arrays.copyOf(jpegBytes, jpegBytes.length);
        photoImageWidth = imageWidth;
        photoImageHeight = imageHeight;
        record("camera_frame_offered", 0L, "app", "sequence", sequence, "width", imageWidth, "height", imageHeight);
        startPhotoTargetRequest(photoRequestedTarget, false);
    }

    /**
     * The scene runs only while the activity is alive, visible, in camera mode and not in manual
     * input; call this after any of those flags changes.
     */
    private void updateCameraActivity() {
        syncAccountActivity();
        if (cameraScene == null) return;
        cameraScene.setSceneActive(
            !destroyed
                && foreground
                && cameraActive
                && !manualInputBusy
        );
    }

    /**
     * Refused while a translation room exists or is being created; otherwise switches into
     * text-camera mode and requests camera permission if it is not yet granted.
     */
    private void openCamera() {
        if (currentRoom != null || roomCreating) {
            AppNotice.show(this,
                "\u8bf7\u5148\u7ed3\u675f\u7ffb\u8bd1\u623f\u95f4\uff0c\u518d\u4f7f\u7528\u62cd\u7167\u7ffb\u8bd1");
            return;
        }
        invalidateSpeakerPending();
        // Opening an already open camera does nothing, so state and the "camera_opened" record are
        // not duplicated.
        if (destroyed || !foreground || cameraActive) return;
        if (!allowPaidAction()) return;
        stopHoldReadAloud();
        cameraActive = true;
        record("camera_opened", 0L, "app", "cameraMode", "text");
        cameraMode = CameraSceneView.Mode.TEXT;
        cameraScene.setMode(CameraSceneView.Mode.TEXT);
        cameraSheet.setOpen(true);
        suspendForCameraText();

        // Hold-to-talk state is reset before the permission prompt so no hold capture is left
        // running behind it; 42 is the request code passed to the system.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            cameraPermissionRequested = true;
            cameraPermissionInFlight = true;
            holdRequested = false;
            holdAwaitingRelease = false;
            subtitles.cancelHoldCapture();
            requestPermissions(new String[] {Manifest.permission.CAMERA}, 42);
        }
        updateCameraActivity();
        updateCaptureControls();
        hideSystemBars();
    }

    /**
     * Tears down camera mode: pending photo-library state is dropped and translation cancelled
     * before the scene is cleared, then listening resumes.
     */
    private void closeCamera() {
        if (!cameraActive || destroyed) return;
        recordCameraHealth();
        cameraActive = false;
        pendingPhotoLibraryUri = null;
        photoLibraryAwaiting = false;
        photoLibraryOwner = "";
        record("camera_closed", 0L, "app");
        cancelCameraTranslation("camera_closed");
        cameraScene.setSceneActive(false);
        cameraScene.clearVisionResult();
        cameraSheet.setOpen(false);
        subtitles.requestApplyInsets();
        updateCaptureControls();
        startListening();
        hideSystemBars();
    }

    /**
     * Stops hold capture, queued listening restarts and any read-aloud in progress, then ends user
     * input, so camera text mode starts with no speech activity.
     */
    private void suspendForCameraText() {
        holdRequested = false;
        holdAwaitingRelease = false;
        subtitles.cancelHoldCapture();
        subtitles.removeCallbacks(resumeAfterReadAloud);
        if (readAloud != null && readAloudBusy) readAloud.cancel();
        finishUserInput("camera_text_opened");
    }

}
