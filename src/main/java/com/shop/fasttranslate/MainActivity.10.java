/*
 * Runs the translation screen's main activity, deciding when live speech capture may run while
 * overlays such as the market, invite QR preview, camera and shared rooms take over the screen.
 * captureRequested is the single gate: it combines the required-update, onboarding, assistant,
 * market and room flags with the capture mode's own request flag. A closed market dialog is kept
 * as retiringMarket and polled until it releases the microphone; only then does listening restart.
 * Room events come through a listener tied to a UI generation, and each event updates subtitles,
 * diagnostics, capture state and notices. Several flags are volatile because other threads read
 * them.
 */
package com.shop.fasttranslate;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import java.util.LinkedHashMap;

import org.json.JSONArray;

@SuppressWarnings("deprecation")
public final class MainActivity extends Activity {
    /**
     * Handle of the room notice on screen; cancelled before a new one appears or on clear, so at
     * most one room notice is visible.
     */
    private AppNotice.Handle roomNoticeToast;
    private SubtitleView subtitles;

    private CloudEndpointConfig relayConfig;

    private CloudSpeechController cloudSpeech;
    /**
     * Selects which request flag captureRequested reads: continuousRequested in CONTINUOUS mode,
     * holdRequested in any other mode.
     */
    private volatile SubtitleView.CaptureMode captureMode = SubtitleView.CaptureMode.HOLD_TO_TALK;
    private volatile boolean continuousRequested = false;
    private volatile boolean holdRequested;
    private volatile boolean holdAwaitingRelease;
    private CloudReadAloud readAloud;
    private boolean readAloudBusy;
    private boolean photoSpeechOwned;
    private CameraSceneView cameraScene;
    private boolean cameraActive;
    /**
     * Non-zero while a social result is open; back closes it only when continuous capture is not
     * requested.
     */
    private long socialResultEntry;
    private String uiLanguage = "zh";
    private String manualDraft = "";
    private volatile boolean destroyed;
    private volatile boolean foreground;
    private volatile boolean manualInputBusy;
    /**
     * Both timestamps use SystemClock.elapsedRealtime; room utterances set lastAsrAt on every
     * update and lastTranslationAt only when the translation is final.
     */
    private volatile long lastAsrAt;
    private volatile long lastTranslationAt;
    /**
     * Lock taken around writes to captureState in the room listener's state callback.
     */
    private final Object healthStateGate = new Object();
    private volatile String captureState = "idle";
    private long roomNoticeAt;
    private String roomNotice = "";
    private String roomIssueScope = "";
    private String roomAudioState = "idle";
    private String roomPendingTyped = "";
    private AccountUsageClient.Snapshot accountUsageSnapshot;
    /**
     * Read into a local before use, as kickParticipant does, so a concurrent reassignment cannot
     * land between the null check and the call.
     */
    volatile RoomSessionClient roomClient;
    private RoomSessionClient.Room currentRoom;
    private DeviceAccountIdentity deviceAccountIdentity;
    /**
     * Maps a remote utterance id to a local subtitle entry id in insertion order; onUtterance caps
     * it at 100 entries.
     */
    private final LinkedHashMap<String, Long> roomEntryIds = new LinkedHashMap<>();
    private Dialog roomSettingsDialog;
    private Dialog invitePreviewDialog;
    private AccountPortalClient invitePortalClient;
    /**
     * Each room listener captures this value when built, and every callback returns early once it
     * no longer matches, so events from an earlier connection are dropped.
     */
    private long roomUiGeneration;

    /**
     * Back presses are handled in a fixed priority order, and the first handler that claims the
     * press ends it. During a required update, back never falls through: it finishes the activity
     * unless a payment is in flight, and otherwise does nothing.
     */
    @Override
    public void onBackPressed() {
        if (requiredUpdateActive()) {
            if (appAssistant == null || !appAssistant.paymentInFlight()) {
                finish();
            }
            return;
        }
        if (onboarding != null && onboarding.back()) {
            return;
        }
        if (onboardingPreview) {
            exitRegistrationPreview();
            return;
        }
        if (appAssistant != null && appAssistant.handleBack()) {
            return;
        }
        if (rechargeReturnOrientation != null && !assistantShowing) {
            restoreOrientationAfterRecharge();
            return;
        }
        if (cameraActive) {
            // cancelPhotoEditor returns true when it consumed the press; only when it returns
            // false is the camera closed.
            if (!cameraScene.cancelPhotoEditor()) {
                closeCamera();
            }
        } else if (socialResultEntry != 0L && !continuousRequested) {
            closeSocialResult();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Calling marketBlocksCapture here can also clear retiringMarket as a side effect. In a room,
     * capture is refused while room input is not allowed.
     */
    private boolean captureRequested() {
        if (requiredUpdateActive()
                || onboarding != null
                || assistantShowing
                || marketBlocksCapture()
                || roomCreating
                || (currentRoom != null && !roomInputAllowed)) {
            return false;
        }
        return captureMode == SubtitleView.CaptureMode.CONTINUOUS
                ? continuousRequested : holdRequested;
    }

    /**
     * A busy read-aloud blocks capture only in a room, without a cloudSpeech controller, while
     * photo speech owns playback, or while the camera is open.
     */
    private boolean readAloudBlocksCapture() {
        if (!readAloudBusy) return false;
        return currentRoom != null || cloudSpeech == null || photoSpeechOwned || cameraActive;
    }

    private void showRoomSettings() {
        if (blockForRequiredUpdate()) return;
    }

    private void reconnectRoomClient() {
        if (roomClient != null) roomClient.reconnect();
    }

    private void closeRoomAsOwner() {
        finishRoomSession("owner_left");
    }

    /**
     * Callbacks can arrive after the activity has left the foreground or been destroyed; in that
     * case they end without showing anything.
     */
    private void kickParticipant(String participantId) {
        RoomSessionClient client = roomClient;
        if (client == null) return;
        client.kick(participantId, new RoomSessionClient.OperationListener() {
            @Override
            public void onDone() {
                if (destroyed || !foreground) return;
                AppNotice.show(MainActivity.this, ui("成员已移除", "Участник удалён"));
            }

            @Override
            public void onFailure(String errorCode) {
                if (destroyed || !foreground) return;
                AppNotice.show(MainActivity.this, ui(errorCode, "Не удалось удалить участника. Повторите."));
            }
        });
    }

    /**
     * Clears the field only if the dismissed dialog is still the current one, so dismissing an old
     * dialog does not drop a newer one.
     */
    private void onRoomSettingsDismissed(Dialog dialog, DialogInterface dialog1) {
        if (roomSettingsDialog == dialog) roomSettingsDialog = null;
        if (!destroyed) hideSystemBars();
    }

    private AppAssistant appAssistant;
    private boolean assistantShowing;
    private Integer rechargeReturnOrientation;
    private OnboardingFlow onboarding;
    private boolean onboardingPreview;

    private void showRoomHistory() {
        if (blockForRequiredUpdate()) return;
    }

    private MarketDialog marketDialog;
    private MarketDialog retiringMarket;
    private MarketCapsuleFeed marketCapsuleFeed;
    private boolean marketShowing;
    /**
     * Opening requires relay settings, a usage snapshot, and either a social session or a device
     * account. The device token is passed only when there is no social session.
     */
    private void showMarket() {
        if (blockForRequiredUpdate()) return;
        if (destroyed || !foreground || cameraActive || manualInputBusy || marketBlocksCapture()) return;
        if (relayConfig == null || accountUsageSnapshot == null
                || (!relayConfig.socialSession() && deviceAccountIdentity == null)) {
            AppNotice.show(this, ui("请先登录并连接服务",
                    "Сначала войдите в аккаунт и подключитесь"));
            return;
        }
        // Stop all local input before the market takes over capture.
        holdRequested = false;
        holdAwaitingRelease = false;
        subtitles.cancelHoldCapture();
        if (readAloud != null && readAloudBusy) readAloud.cancel();
        finishUserInput("market_opened");
        marketShowing = true;
        try {
            String initialPostId = subtitles.getDisplayedMarketPostId();
            // The one-element array lets the dismiss lambda compare against this exact dialog. A
            // late dismiss from an older dialog then returns at the identity check.
            final MarketDialog[] open = new MarketDialog[1];
            MarketDialog dialog = new MarketDialog(
                    this,
                    relayConfig,
                    relayConfig.socialSession() ? null : deviceAccountIdentity.token(),
                    "ru".equals(uiLanguage),
                    () -> refreshAccountUsage(true),
                    () -> cloudSpeech == null || cloudSpeech.isCaptureReleased());
            open[0] = dialog;
            marketDialog = dialog;
            dialog.setOnDismiss(() -> {
                if (marketDialog != open[0]) return;
                marketDialog = null;
                marketShowing = false;
                // The dismissed dialog becomes retiringMarket, so marketBlocksCapture stays true
                // until that dialog reports capture released.
                retiringMarket = open[0];
                if (marketCapsuleFeed != null) marketCapsuleFeed.refreshNow();
                if (!destroyed) {
                    refreshAccountUsage(true);
                    hideSystemBars();
                    awaitMarketCaptureRelease(open[0], 0);
                    updateCaptureControls();
                }
            });
            // If the subtitles show a market post id, the market opens straight on that post; an
            // empty id opens the default view.
            if (initialPostId.isEmpty()) dialog.show();
            else dialog.showPost(initialPostId);
            updateCaptureControls();
        } catch (Exception e) {
            marketDialog = null;
            marketShowing = false;
            AppNotice.show(this, ui("大市场暂时无法打开，请重试", "Не удалось открыть рынок. Повторите."));
            if (foreground) startListening();
        }
    }

    /**
     * The fields are cleared before close(), so the dialog's own dismiss callback fails its
     * identity check, and this method does the retiring and polling itself.
     */
    private void closeMarket() {
        MarketDialog current = marketDialog;
        marketDialog = null;
        marketShowing = false;
        if (current != null) {
            retiringMarket = current;
            current.close();
            if (!destroyed) awaitMarketCaptureRelease(current, 0);
        }
    }

    /**
     * Drops retiringMarket as soon as it reports capture released, so a finished market stops
     * blocking capture on the next check.
     */
    private boolean marketBlocksCapture() {
        if (retiringMarket != null && retiringMarket.captureReleased()) retiringMarket = null;
        return marketShowing || retiringMarket != null;
    }

    /**
     * Stops if the activity is destroyed or another dialog is now retiring. On release it restarts
     * listening only when in the foreground with no market open.
     */
    private void awaitMarketCaptureRelease(MarketDialog dialog, int attempts) {
        if (destroyed || retiringMarket != dialog) return;
        if (dialog.captureReleased()) {
            retiringMarket = null;
            if (foreground && !marketShowing) startListening();
            updateCaptureControls();
            return;
        }
        // Poll every 25 ms, up to 120 times, until the closing market releases capture.
        if (attempts < 120) {
            subtitles.postDelayed(() -> awaitMarketCaptureRelease(dialog, attempts + 1), 25L);
        } else {
            AppNotice.show(this, ui("录音正在结束，请稍后手动恢复翻译", "Запись завершается. Чуть позже включите перевод."));
        }
    }

    private void showInvitePreview() {
        if (blockForRequiredUpdate()) return;
        // invitePreviewDialog being non-null keeps the preview to one instance at a time.
        if (destroyed || !foreground || cameraActive || manualInputBusy || invitePreviewDialog != null) return;
        cancelRealtimeHistoryReview();
        try {
            if (relayConfig == null
                    || (!relayConfig.socialSession() && deviceAccountIdentity == null)) {
                AppNotice.show(this, ui("请先登录并连接服务", "Сначала войдите в аккаунт"));
                return;
            }
            AccountPortalClient portalClient = new AccountPortalClient(relayConfig,
                    relayConfig.socialSession() ? null : deviceAccountIdentity.token());
            invitePortalClient = portalClient;
            Dialog created = InvitePreviewDialog.create(this, uiLanguage, portalClient);
            invitePreviewDialog = created;
            created.setOnDismissListener(dialog -> {
                if (invitePreviewDialog == created) invitePreviewDialog = null;
                // The portal client is closed exactly once: here if this dialog still owns it, or
                // in the catch block if setup failed.
                if (invitePortalClient == portalClient) {
                    invitePortalClient = null;
                    portalClient.close();
                }
                if (!destroyed) hideSystemBars();
            });
            PreviewDialogStyle.show(created);
        } catch (Exception e) {
            // Covers failures from creating the portal client, creating the dialog or showing it;
            // the client field is released so a later attempt starts fresh.
            if (invitePortalClient != null) {
                invitePortalClient.close();
                invitePortalClient = null;
            }
            AppNotice.show(this, ui("二维码暂不可用，请重试", "Не удалось показать QR-код. Повторите."));
        }
    }

    private void showRoomInvitation() {
        if (blockForRequiredUpdate()) return;
    }

    private void createRoom(String roomCode, String password) {
    }

    private RoomSessionClient.Listener createRoomListener(final long connectionUiGeneration) {
        return new RoomSessionClient.Listener() {
            @Override
            public void onRoom(RoomSessionClient.Room room) {
            }

            @Override
            public void onParticipants(JSONArray participants) {
                if (destroyed || connectionUiGeneration != roomUiGeneration) return;
                roomParticipants = participants;
                recordRoomDiagnostic("room_participants", "membership", "UPDATED", participants.length());
                updateRoomInvitationStatus();
            }

            @Override
            public void onUtterance(RoomTranscriptStore.Utterance utterance) {
                if (destroyed || connectionUiGeneration != roomUiGeneration || currentRoom == null) return;
                // A known remote id reuses its local entry id, so later revisions of an utterance
                // update the same subtitle row.
                Long entryIdBoxed = roomEntryIds.get(utterance.id);
                if (entryIdBoxed == null) {
                    entryIdBoxed = CloudSpeechController.allocateUtteranceId();
                    roomEntryIds.put(utterance.id, entryIdBoxed);
                }
                // Keep only the 100 most recently added remote ids.
                while (roomEntryIds.size() > 100) {
                    // Lookups with get do not reorder the map, so eviction follows first
                    // insertion: the 101st distinct id removes the oldest key. If an evicted id
                    // arrives again, it gets a fresh entry id and a new row.
                    roomEntryIds.remove(roomEntryIds.keySet().iterator().next());
                }
                long entryId = entryIdBoxed;
                boolean self = currentRoom.participantId.equals(utterance.participantId);
                subtitles.updateRoomEntry(currentRoom.id, entryId, utterance.sequence,
                        utterance.startedAt, self ? ui("我", "Я") : utterance.name, self,
                        utterance.sourceText, utterance.sourceLanguage, utterance.translationZh,
                        utterance.translationRu, utterance.sourceFinal, utterance.translationFinal,
                        utterance.translationError);
                // Typed text waiting for its room echo is cleared when this participant's
                // utterance matches it after normalization and trimming; the manual draft is
                // cleared only if it still holds that same text.
                if (self && !roomPendingTyped.isEmpty()) {
                    String normalized = ChineseNormalizer.normalize(utterance.sourceText).trim();
                    if (normalized.equals(roomPendingTyped)) {
                        if (manualDraft.equals(roomPendingTyped)) manualDraft = "";
                        roomPendingTyped = "";
                    }
                }
                lastAsrAt = SystemClock.elapsedRealtime();
                if (utterance.translationFinal) lastTranslationAt = lastAsrAt;
                record("room_utterance", entryId, "room", "sequence", utterance.sequence,
                        "targetRevision", utterance.revision, "roomId", currentRoom.id,
                        "participantId", utterance.participantId, "remoteUtteranceId", utterance.id,
                        "original", utterance.sourceText, "sourceLanguage", utterance.sourceLanguage,
                        "complete", utterance.translationFinal, "errorCode", utterance.translationError,
                        "characters", utterance.sourceText.codePointCount(0, utterance.sourceText.length()));
                // One translation record is written for each non-empty target language, so an
                // utterance can produce zero, one or two records.
                if (!utterance.translationZh.isEmpty()) {
                    record("room_translation", entryId, "room", "roomId", currentRoom.id,
                            "participantId", utterance.participantId, "remoteUtteranceId", utterance.id,
                            "sequence", utterance.sequence, "targetRevision", utterance.revision,
                            "targetLanguage", "zh", "translation", utterance.translationZh,
                            "complete", utterance.translationFinal);
                }
                if (!utterance.translationRu.isEmpty()) {
                    record("room_translation", entryId, "room", "roomId", currentRoom.id,
                            "participantId", utterance.participantId, "remoteUtteranceId", utterance.id,
                            "sequence", utterance.sequence, "targetRevision", utterance.revision,
                            "targetLanguage", "ru", "translation", utterance.translationRu,
                            "complete", utterance.translationFinal);
                }
            }

            @Override
            public void onState(String audioState) {
                if (destroyed || connectionUiGeneration != roomUiGeneration) return;
                roomAudioState = audioState;
                if (audioState.equals("ready") || audioState.equals("listening")) {
                    clearRoomNotice();
                    subtitles.setRoomDisconnected(false);
                } else if (audioState.equals("disconnected")) {
                    subtitles.setRoomDisconnected(true);
                }
                recordRoomDiagnostic("room_state", audioState, "STATE_CHANGED", roomParticipants.length());
                synchronized (healthStateGate) {
                    // Maps room states to capture states: listening stays listening,
                    // audio_connecting and connecting become connecting, and every other state,
                    // including ready and disconnected, becomes paused.
                    captureState = audioState.equals("listening") ? "listening"
                            : audioState.equals("audio_connecting") || audioState.equals("connecting")
                            ? "connecting" : "paused";
                }
                if (audioState.equals("disconnected") || audioState.equals("paused")) {
                    // Paused always cancels a continuous request. Disconnected keeps it only in
                    // continuous mode while in the foreground, so listening can resume once the
                    // room is ready again. A hold request is always cancelled.
                    if (audioState.equals("paused") || !foreground
                            || captureMode != SubtitleView.CaptureMode.CONTINUOUS) {
                        continuousRequested = false;
                    }
                    holdRequested = false;
                    subtitles.cancelHoldCapture();
                }
                updateRoomInvitationStatus();
                updateCaptureControls();
                // Listening restarts only on the ready state, and only if input is allowed and a
                // capture request is still pending.
                if (audioState.equals("ready") && foreground && currentRoom != null
                        && roomInputAllowed && captureRequested()) startListening();
            }

            @Override
            public void onDiagnostic(String stage, String errorCode, int participants) {
                if (destroyed || connectionUiGeneration != roomUiGeneration) return;
                if ("authenticated".equals(stage)) {
                    clearRoomNotice();
                    subtitles.setRoomDisconnected(false);
                }
                recordRoomDiagnostic("room_diagnostic", stage, errorCode, participants);
            }

            @Override
            public void onIssue(String message) {
                if (destroyed || connectionUiGeneration != roomUiGeneration) return;
                recordRoomDiagnostic("room_issue", "ui", "CLIENT_ISSUE", roomParticipants.length());
                // An issue while the room is being created ends the session as create_failed and
                // shows the message directly. Later issues go through the deduplicated room
                // notice.
                if (roomCreating) {
                    finishRoomSession("create_failed");
                    if (foreground) AppNotice.show(MainActivity.this, message);
                } else {
                    showRoomNotice(message);
                    updateRoomInvitationStatus();
                }
            }

            @Override
            public void onClosed(String reason) {
                if (destroyed || connectionUiGeneration != roomUiGeneration) return;
                finishRoomSession(reason);
            }
        };
    }

    private boolean roomCreating;
    private boolean roomInputAllowed;
    private JSONArray roomParticipants = new JSONArray();

    /**
     * Resetting roomNoticeAt to zero means the next notice, even an identical one, is not treated
     * as a duplicate.
     */
    private void clearRoomNotice() {
        roomNotice = "";
        roomNoticeAt = 0L;
        if (roomNoticeToast != null) {
            roomNoticeToast.cancel();
            roomNoticeToast = null;
        }
        if (subtitles != null) subtitles.clearScopedIssue(roomIssueScope);
    }

    private void showRoomNotice(String message) {
        if (subtitles != null) subtitles.clearScopedIssue(roomIssueScope);
        // A null message, and any message while the UI language is Russian, is replaced by the
        // fixed room-unavailable text.
        if (message == null || "ru".equals(uiLanguage)) {
            message = ui("房间暂不可用，请重试",
                    "Комната недоступна. Попробуйте позже.");
        }
        long now = SystemClock.elapsedRealtime();
        // The same notice within two seconds is not shown again.
        boolean duplicate = message.equals(roomNotice) && now - roomNoticeAt < 2_000L;
        // The timestamp updates even for a suppressed duplicate. For example, the same message
        // every 1.5 s keeps being suppressed after the first display, because each repeat falls
        // within 2 s of the one before.
        roomNotice = message;
        roomNoticeAt = now;
        if (foreground && !duplicate) {
            if (roomNoticeToast != null) roomNoticeToast.cancel();
            roomNoticeToast = AppNotice.show(this, message);
        }
    }

    /**
     * Without a current room, the ids are written as empty strings and maxMembers as 0; the entry
     * id is always 0.
     */
    private void recordRoomDiagnostic(String event, String stage, String errorCode, int participants) {
        RoomSessionClient.Room room = currentRoom;
        record(event, 0L, "room", "roomId", room == null ? "" : room.id,
                "participantId", room == null ? "" : room.participantId, "stage", stage,
                "errorCode", errorCode, "participantCount", participants,
                "maxMembers", room == null ? 0 : room.maxMembers);
    }

    private void showCurrentRoomInvitation() {
        if (blockForRequiredUpdate()) return;
    }

    final void enterRoomChat() {
    }

}
