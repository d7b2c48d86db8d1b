/*
 * Coordinates the account side of the activity: balance polling, gift and invitation dialogs, the
 * recharge flow, activity sync and read-aloud notices. refreshAccountUsage sends one request at a
 * time, tagged with a generation number. Its listener stores the snapshot, updates the profile and
 * the global balance flag, hands the snapshot to the gift dialogs and schedules the next poll on
 * sceneRoot. Paid actions check that balance flag and may open recharge, which can force portrait
 * first and restore the old orientation later. The foreground and destroyed flags gate almost
 * every callback, so work that arrives after pause or destroy is dropped.
 */
package com.shop.fasttranslate;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.widget.FrameLayout;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Map;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private SubtitleView subtitles;
    private volatile boolean destroyed;
    private volatile boolean foreground = false;
    private boolean firstUiDrawn;
    /**
     * Rechecks state when it runs, because it is posted and may run after capture, read-aloud or
     * lifecycle state has changed.
     */
    private final Runnable resumeAfterReadAloud = () -> {
        if (foreground && !destroyed && !readAloudBusy) {
            startListening();
        }
    };
    /**
     * Kept as fields so removeCallbacks in handleInsufficientBalance can match the exact instances
     * that were posted.
     */
    private final Runnable resumeAfterSpeakerRelease = this::startListening;
    private final Runnable resumeAfterRoomRelease = this::startListening;
    private boolean inputDraining;
    private AccountUsageClient accountUsageClient;
    private AccountEventSync accountEventSync;
    private AccountUsageClient.Handle accountUsageRequest;
    private AccountUsageClient.Snapshot accountUsageSnapshot;
    /**
     * Empty after a successful refresh; otherwise holds the failure reason, which drives the short
     * retries in scheduleAccountUsagePoll.
     */
    private String accountUsageStatus = "";
    private int accountUsageRetries;
    /**
     * Incremented for every request and by stopAccountUsagePolling; listeners compare it with the
     * value they captured, so late replies from superseded or cancelled requests are ignored.
     */
    private int accountUsageGeneration;
    private String accountAssistantConversationId = "";
    /**
     * Last createdAt sent by syncAssistantText, kept so event timestamps strictly increase.
     */
    private long accountAssistantLastEventAt;
    private boolean syncedVisible;
    private boolean accountHistoryShowing;
    private boolean marketShowing;
    private String syncedFeature = "";
    private boolean assistantShowing;
    private boolean cameraActive;
    private volatile boolean manualInputBusy;
    /**
     * Non-null only while the activity is forced to portrait for recharge; holds the orientation
     * to restore afterwards.
     */
    private Integer rechargeReturnOrientation;

    /**
     * Forces the refresh, so scheduled polls still run while the assistant is hidden.
     */
    private final Runnable accountUsagePoll = () -> refreshAccountUsage(true);
    private final Runnable finishRechargeRotation = this::showPortraitRecharge;
    private OnboardingFlow onboarding;
    private HistoryMeetingController historyMeetings;
    private AppAssistant appAssistant;
    private PreviewVoice previewVoice;
    private CloudSpeechController cloudSpeech;
    private FrameLayout sceneRoot;
    private String uiLanguage = "zh", profileName = "";
    private AppNotice.Handle readAloudNotice;
    private String readAloudNoticeText = "";
    private MarketCapsuleFeed marketCapsuleFeed;

    private volatile boolean holdRequested;
    private volatile boolean holdAwaitingRelease;
    private volatile boolean continuousRequested = false;

    private NativeSocialMap socialMap;

    private AccountLocalScope localScope;
    private SocialAccountState socialAccount;

    private RoomSessionClient.Room currentRoom;

    /**
     * Stores the signed-in session, resets the onboarding "ready" flag and records whether this
     * was a restored sign-in. It then either asks for a name or recreates the activity. A null
     * name becomes empty and a null language falls back to the current UI language.
     */
    private void acceptSocialSignIn(SocialLoginClient.Result login, boolean restored) {
        try {
            String name = login.user.name == null ? "" : login.user.name;
            String language = login.user.language == null ? uiLanguage : login.user.language;
            socialAccount = new SocialAccountState(login.user.id, login.sessionToken, name, language)
                    .save(this, name, language);
            NativeSocialMap.setOwner(this, socialAccount.id);
            clearDeletionReceipt();
            // Written before recreate(), so the recreated instance reads the reset flag and the
            // restore notice.
            getSharedPreferences("wan-onboarding-profile", MODE_PRIVATE).edit()
                    .putBoolean("ready", false)
                    .putBoolean("account-restored-notice", restored)
                    .apply();
            uiLanguage = language;
            // With no name the user stays in onboarding, and the preview voice gets the relay
            // config first; otherwise recreate() rebuilds the UI under the new account.
            if (socialAccount.name.isEmpty()) {
                previewVoice.setCloudConfig(socialAccount.relay());
                onboarding.requireName(language);
            }
            else recreate();
        } catch (Exception ignored) {
            // Any failure while saving or switching leaves onboarding showing a retry message
            // instead of a half-applied account.
            onboarding.setProgress(ui("无法保存登录信息，请重试", "Не удалось сохранить вход. Попробуйте ещё раз"), false, true);
        }
    }

    private void refreshAccountUsage(boolean force) {
        // At most one request is in flight. Without force, a refresh runs only while the assistant
        // is showing.
        if (destroyed || !foreground || accountUsageClient == null || accountUsageRequest != null
                || (!assistantShowing && !force)) return;
        // Captures the client and generation so the listener can tell whether it still belongs to
        // the current request.
        AccountUsageClient owner = accountUsageClient;
        int generation = ++accountUsageGeneration;
        accountUsageRequest = owner.refresh(profileName, uiLanguage, new AccountUsageClient.Listener() {
            @Override public void onSnapshot(AccountUsageClient.Snapshot snapshot) {
                if (destroyed || !foreground || accountUsageClient != owner
                        || generation != accountUsageGeneration) return;
                // A snapshot for a different account than the signed-in one ends the session
                // instead of being applied.
                if (socialAccount != null && !socialAccount.id.equals(snapshot.accountId)) {
                    leaveAccountSession(false);
                    return;
                }
                // In a legacy scope, the first account id ever seen is stored once. History is
                // told only when a later snapshot matches it: if "A" was stored, a snapshot for
                // "B" is never passed on.
                if (socialAccount == null && localScope.isLegacy()) {
                    SharedPreferences state = getSharedPreferences("wan-onboarding-profile", MODE_PRIVATE);
                    if (!state.contains("verified-legacy-account")) {
                        state.edit().putString("verified-legacy-account", snapshot.accountId).apply();
                    }
                    if (historyMeetings != null && snapshot.accountId.equals(
                            state.getString("verified-legacy-account", ""))) {
                        historyMeetings.setVerifiedLegacyAccount(snapshot.accountId);
                    }
                }
                // Read before the field is overwritten, so the market feed refreshes only on the
                // first successful snapshot.
                boolean firstSnapshot = accountUsageSnapshot == null;
                accountUsageRequest = null;
                accountUsageSnapshot = snapshot;
                if (firstSnapshot && marketCapsuleFeed != null) marketCapsuleFeed.refreshNow();
                accountUsageStatus = "";
                accountUsageRetries = 0;
                if (snapshot.profileName != null && !snapshot.profileName.isEmpty()
                        && !snapshot.profileName.equals(profileName)) {
                    profileName = snapshot.profileName;
                    saveDisplayedProfile();
                    subtitles.setProfileName(profileName);
                    if (socialMap != null) socialMap.refreshNativeProfile();
                }
                if (accountEventSync != null) accountEventSync.setReady();
                // The global flag is true only when availableCredits parses to a value above zero,
                // so "0.00" gives false; the string must be numeric for BigDecimal.
                AccountRequestHeaders.balance(new BigDecimal(snapshot.availableCredits).signum() > 0);

                if (assistantShowing && appAssistant != null) appAssistant.setAccountUsage(snapshot);
                // Both dialogs take the snapshot as a pending candidate and show it only once the
                // UI allows.
                dailyGiftCandidate = snapshot;
                inviteGiftCandidate = snapshot;
                maybeShowInvitationReward();
                maybeShowDailyGift();
                scheduleAccountUsagePoll();
            }

            @Override public void onUnavailable() {
                onUnavailable("ACCOUNT_UNAVAILABLE");
            }

            @Override public void onUnavailable(final String reason) {
                if (destroyed || !foreground || accountUsageClient != owner
                        || generation != accountUsageGeneration) return;
                // Only a reason ending in _HTTP_401 signs a social account out. Other failures
                // keep the session and go to the retry schedule.
                if (socialAccount != null && reason.endsWith("_HTTP_401")) {
                    leaveAccountSession(false);
                    return;
                }
                accountUsageRequest = null;
                accountUsageStatus = reason;
                // Candidates are dropped so no gift dialog is built from data this failure leaves
                // unconfirmed.
                dailyGiftCandidate = null;
                inviteGiftCandidate = null;
                if (assistantShowing && appAssistant != null) appAssistant.setAccountUnavailable(reason);
                scheduleAccountUsagePoll();
            }
        });
    }

    private AccountUsageClient.Snapshot inviteGiftCandidate;
    private AccountUsageClient.Snapshot dailyGiftCandidate;
    private DailyGiftDialog dailyGiftDialog;

    /**
     * Shows the pending invitation reward once UI and lifecycle conditions allow. A blocking
     * condition returns without clearing the candidate, so a later snapshot or a dialog dismissal
     * retries. An account mismatch or no pending keys discards it.
     */
    private void maybeShowInvitationReward() {
        AccountUsageClient.Snapshot candidate = inviteGiftCandidate;
        if (candidate == null || requiredUpdateActive() || !firstUiDrawn || !foreground || !hasWindowFocus() || destroyed || isFinishing()
                || onboarding != null || assistantShowing || marketShowing || cameraActive || manualInputBusy
                || holdRequested || (dailyGiftDialog != null && dailyGiftDialog.isShowing())) return;
        if (accountUsageSnapshot == null || !candidate.accountId.equals(accountUsageSnapshot.accountId)) {
            inviteGiftCandidate = null;
            return;
        }
        SharedPreferences notices = getSharedPreferences("wan-invite-gift-notices", MODE_PRIVATE);
        InviteGiftNotice notice = InviteGiftNotice.pending(candidate, notices);
        if (notice.keys.isEmpty()) {
            inviteGiftCandidate = null;
            return;
        }
        // Russian UI formats the amount with Russian grouping; every other language uses the
        // Chinese locale.
        Locale locale = "ru".equals(uiLanguage) ? new Locale("ru") : Locale.CHINA;
        String amount = NumberFormat.getNumberInstance(locale).format(notice.amount);
        DailyGiftDialog dialog = new DailyGiftDialog(this, uiLanguage, amount, false, true);
        giftDismissListener(dialog);
        // If the dialog cannot show, the candidate stays and the notice is not marked, so it is
        // offered again later.
        if (!dialog.show()) return;
        dailyGiftDialog = dialog;
        inviteGiftCandidate = null;
        notice.markShown(notices);
    }

    /**
     * The dismissed dialog clears the field only if it is still the current one. It then posts a
     * retry of both gift checks, because one dialog blocks the other.
     */
    private void giftDismissListener(DailyGiftDialog dialog) {
        dialog.setOnDismiss(() -> {
            if (dailyGiftDialog == dialog) dailyGiftDialog = null;
            if (!destroyed && subtitles != null) subtitles.post(() -> {
                maybeShowInvitationReward();
                maybeShowDailyGift();
            });
        });
    }

    private void maybeShowDailyGift() {
        if (requiredUpdateActive()) return;
        AccountUsageClient.Snapshot snapshot = dailyGiftCandidate;
        if (snapshot == null || !firstUiDrawn || !foreground || !hasWindowFocus() || destroyed || isFinishing()
                || onboarding != null || (dailyGiftDialog != null && dailyGiftDialog.isShowing())) return;
        // The candidate is used up before the remaining checks, so each snapshot is judged at most
        // once even if it is rejected below.
        dailyGiftCandidate = null;
        if (snapshot.dailyGiftDay.isEmpty() || snapshot.paidAvailableCredits == null) return;
        BigDecimal gift = new BigDecimal(snapshot.dailyGiftCredits);
        if (gift.signum() <= 0 || new BigDecimal(snapshot.dailyAvailableCredits).signum() <= 0) return;
        SharedPreferences notices = getSharedPreferences("wan-daily-gift-notices", MODE_PRIVATE);
        // Days are compared as strings against the last day recorded for this account, and only a
        // later day passes. An equal day gives 0 and returns.
        if (snapshot.dailyGiftDay.compareTo(notices.getString(snapshot.accountId, "")) <= 0) return;
        // The dialog appears only when paid credits are below the gift: with a gift of 10, paid 3
        // shows it and paid 15 does not. In both cases the day is recorded, unless showing fails.
        if (new BigDecimal(snapshot.paidAvailableCredits).compareTo(gift) < 0) {
            Locale locale = "ru".equals(uiLanguage) ? new Locale("ru") : Locale.CHINA;
            String amount = NumberFormat.getNumberInstance(locale).format(gift);
            boolean byVoice = appAssistant == null || appAssistant.automaticSpeechEnabled();
            DailyGiftDialog dialog = new DailyGiftDialog(this, uiLanguage, amount, byVoice);
            giftDismissListener(dialog);
            if (!dialog.show()) return;
            dailyGiftDialog = dialog;
        }
        notices.edit().putString(snapshot.accountId, snapshot.dailyGiftDay).apply();
    }

    private void closeDailyGift() {
        // Pending candidates are dropped as well, so a dismissal listener cannot reopen a dialog
        // right after an explicit close.
        dailyGiftCandidate = null;
        inviteGiftCandidate = null;
        DailyGiftDialog current = dailyGiftDialog;
        if (current == null) return;
        current.close();
        dailyGiftDialog = null;
    }

    private void scheduleAccountUsagePoll() {
        if (sceneRoot == null) return;
        // Removing first keeps at most one poll queued.
        sceneRoot.removeCallbacks(accountUsagePoll);
        if (destroyed || !foreground || accountUsageClient == null) return;
        // After a failure, retries come 1500 ms and then 4000 ms later (retries 0→1→2). After that
        // the normal branch applies: a 10 s poll while the assistant shows or an invitation is
        // pending, otherwise none until the next explicit refresh.
        if (!accountUsageStatus.isEmpty() && accountUsageRetries < 2) {
            accountUsageRetries++;
            sceneRoot.postDelayed(accountUsagePoll, accountUsageRetries == 1 ? 1500L : 4000L);
        } else if (assistantShowing || (accountUsageSnapshot != null && accountUsageSnapshot.invitationPending)) {
            sceneRoot.postDelayed(accountUsagePoll, 10000L);
        }
    }

    private void stopAccountUsagePolling() {
        // Bumping the generation makes any reply already on its way fail the listener's staleness
        // check, even if cancel does not stop it.
        accountUsageGeneration++;
        if (sceneRoot != null) sceneRoot.removeCallbacks(accountUsagePoll);
        AccountUsageClient.Handle request = accountUsageRequest;
        accountUsageRequest = null;
        if (request != null) request.cancel();
    }

    /**
     * Blocks only on a required update, the lifecycle, or the known-empty balance. Without a
     * confirmed snapshot it allows the action and starts a forced check in parallel.
     */
    private boolean allowPaidAction() {
        if (blockForRequiredUpdate()) return false;
        if (destroyed || !foreground) return false;
        if (AccountRequestHeaders.balanceBlocked()) { openRechargeForBalance(); return false; }
        if (accountUsageClient == null || (accountUsageSnapshot != null && accountUsageStatus.isEmpty())) return true;
        // The notice shows only when no request is running, so repeated taps during a check do not
        // stack notices.
        if (accountUsageRequest == null) AppNotice.show(this, ui("正在核对翻译额度…", "Проверяем баланс перевода…"));
        refreshAccountUsage(true);
        return true;
    }

    private void openRechargeForBalance() {
        if (blockForRequiredUpdate()) return;
        if (destroyed || !foreground || onboarding != null || appAssistant == null) return;
        // A rotation for recharge is already under way, so it does not rotate again; only an open
        // assistant is asked to show recharge.
        if (rechargeReturnOrientation != null) {
            if (assistantShowing) appAssistant.openRechargeForBalance();
            return;
        }
        // isInMultiWindowMode needs API 24, so older devices count as full-window. Portrait is
        // forced only for a full-window landscape activity not already requesting portrait, and
        // recharge opens after 450 ms to let the rotation finish.
        boolean windowPortrait = Build.VERSION.SDK_INT < 24 || !isInMultiWindowMode();
        if (windowPortrait && getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            rechargeReturnOrientation = getRequestedOrientation();
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            sceneRoot.postDelayed(finishRechargeRotation, 450L);
        } else {
            appAssistant.openRechargeForBalance();
        }
    }

    private void showPortraitRecharge() {
        if (rechargeReturnOrientation == null) return;
        // Restores the saved orientation if recharge is no longer needed or could not be opened;
        // otherwise the orientation stays forced until restoreOrientationAfterRecharge runs.
        if (destroyed || !foreground || !AccountRequestHeaders.balanceBlocked()
                || !appAssistant.openRechargeForBalance()) restoreOrientationAfterRecharge();
    }

    private void restoreOrientationAfterRecharge() {
        if (rechargeReturnOrientation == null) return;
        sceneRoot.removeCallbacks(finishRechargeRotation);
        // Clears the field before changing orientation, so later calls see no rotation pending.
        int orientation = rechargeReturnOrientation;
        rechargeReturnOrientation = null;
        if (!destroyed && getRequestedOrientation() != orientation) setRequestedOrientation(orientation);
    }

    private void handleInsufficientBalance() {
        // Does nothing when the balance flag is not set, or for the trial path outside a room.
        if (destroyed || (currentRoom == null && isSonioxTrial()) || !AccountRequestHeaders.balanceBlocked()) return;
        // Computed before the flags are cleared, so the finish call and the notice run only if
        // capture was active or still draining.
        boolean stopping = holdRequested || holdAwaitingRelease || continuousRequested || inputDraining;
        holdRequested = false;
        holdAwaitingRelease = false;
        continuousRequested = false;
        saveCaptureIntent();
        if (subtitles != null) {
            subtitles.cancelHoldCapture();
            // Queued resume tasks would restart listening after the stop, so they are removed.
            subtitles.removeCallbacks(resumeAfterReadAloud);
            subtitles.removeCallbacks(resumeAfterSpeakerRelease);
            subtitles.removeCallbacks(resumeAfterRoomRelease);
        }
        if (stopping) finishUserInput("insufficient_balance");
        updateCaptureControls();
        if (stopping) showInsufficientBalanceNotice();
    }

    private void syncAccountActivity() {
        if (accountEventSync == null) return;
        boolean visible = foreground && !destroyed && onboarding == null;
        // When several views are open the feature is chosen in this order: assistant, photo,
        // history, translation. The sync is told only when visibility or the feature changes.
        String feature = assistantShowing ? "assistant" : cameraActive ? "photo"
                : accountHistoryShowing ? "history" : "translation";
        if (visible != syncedVisible || !feature.equals(syncedFeature)) {
            syncedVisible = visible;
            syncedFeature = feature;
            accountEventSync.setVisible(visible, feature);
        }
    }

    private boolean allowManualTranslationAction() {
        if (blockForRequiredUpdate()) return false;
        // Outside a room the direct trial skips the balance check; inside a room the paid check
        // always applies.
        return (currentRoom == null && usesDirectDpTrial()) || allowPaidAction();
    }

    private boolean allowVoiceTrialAction() {
        if (blockForRequiredUpdate()) return false;
        return (currentRoom == null && isSonioxTrial() && !destroyed && foreground)
                || allowManualTranslationAction();
    }

    private void syncAssistantText(String id, String role, String text, String language) {
        AccountEventSync sync = accountEventSync;
        if (sync == null || accountAssistantConversationId.isEmpty() || onboarding != null
                || text == null || text.isEmpty()
                || text.codePointCount(0, text.length()) > 16000) return;
        // Timestamps never repeat or go backwards: with a last value of 1000 and a clock reading
        // of 1000 (or 990), the event gets 1001.
        long at = Math.max(System.currentTimeMillis(), accountAssistantLastEventAt + 1);
        accountAssistantLastEventAt = at;
        try {
            sync.event(new JSONObject()
                    .put("conversationId", accountAssistantConversationId)
                    .put("eventId", id).put("revision", 1)
                    .put("feature", "assistant").put("role", role)
                    .put("type", "assistant").put("sourceLanguage", language)
                    .put("targetLanguage", language).put("original", text)
                    .put("translation", "").put("createdAt", at));
        } catch (Exception ignored) { }
    }

    private void syncCompletedTranslation(String ignoredId, long ignoredRevision,
            Map<String, Object> ignoredFields) { }

    private void requestReadAloud(String text, String language, boolean maleVoice) {
        startReadAloud(text, language, false, false);
    }

    private void clearReadAloudNotice() {
        AppNotice.Handle handle = readAloudNotice;
        readAloudNotice = null;
        // Fields are reset before cancelling, so the next notice never sees the old text.
        readAloudNoticeText = "";
        if (handle != null) handle.cancel();
    }

    private void updateReadAloudNotice(CloudReadAloud.State state, boolean done) {
        if (destroyed || !foreground || done || state == CloudReadAloud.State.IDLE) {
            clearReadAloudNotice();
            return;
        }

        final String text;
        // In a room, or without cloud speech, the microphone is paused during read-aloud;
        // otherwise the text depends on whether audio is still loading.
        if (currentRoom != null || cloudSpeech == null) {
            text = ui("正在朗读 · 暂停收音", "Озвучивание · микрофон приостановлен");
        } else {
            text = state == CloudReadAloud.State.LOADING
                    ? ui("准备朗读 · 可以继续说话", "Готовим озвучивание · можно говорить")
                    : ui("正在朗读 · 按住说话可打断",
                            "Озвучивание · удерживайте кнопку, чтобы говорить");
        }
        // An identical text keeps the current notice instead of flashing a new one.
        if (text.equals(readAloudNoticeText)) return;
        clearReadAloudNotice();
        readAloudNoticeText = text;
        readAloudNotice = AppNotice.show(this, text);
    }

    private void startReadAloud(final String text, final String language, boolean male,
            final boolean force) {
        startReadAloud(text, language, male, force, null);
    }

}
