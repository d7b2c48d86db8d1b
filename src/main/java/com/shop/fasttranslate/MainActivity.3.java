/*
 * Runs the main activity's startup and the onboarding overlay. After the first frame is drawn,
 * initializeAfterFirstFrame builds the history meeting controller and UI health probe once, then
 * picks one path: signed-in social account, bad relay configuration, cloud via a stored relay
 * token, or local pipelines. Onboarding is an OnboardingFlow view laid over sceneRoot, whose
 * listener sends sign-in, SMS, avatar and finish events back here. A profile save chains
 * TrialProfileClient.save, a profile PATCH, a preference flag and recreate(). Async callbacks keep
 * the flow and account they began with and drop their result if either has changed or the activity
 * is destroyed.
 */
package com.shop.fasttranslate;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import java.util.LinkedHashMap;
import java.util.UUID;

import okhttp3.Call;
import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private OnboardingFlow onboarding;
    /**
     * Flow that launched the gallery picker. It is non-null while a pick is pending, which blocks
     * a second pick, and is compared with onboarding when the result comes back.
     */
    private OnboardingFlow avatarPickerOwner;
    private SocialAccountState socialAccount;
    private AccountPortalClient onboardingAccount;
    /**
     * Pending profile upload. While it is non-null, finishOnboarding ignores further finish
     * events; the upload callback or closeOnboardingAccount clears it.
     */
    private Call onboardingTrialUpload;
    private TrialAvatarCrop onboardingAvatarCrop;
    private PreviewVoice previewVoice;
    private boolean onboardingPreview;
    private boolean accountHistoryShowing;
    private AppAssistant appAssistant;
    private AssistantAvatarView assistantAvatar;
    private ConversationHistoryArchiveSync conversationHistoryArchiveSync;
    private ConversationHistoryRestoreSync conversationHistoryRestoreSync;
    /**
     * Volatile because callbacks and listeners read it to drop late results after teardown.
     */
    private volatile boolean destroyed;
    private boolean firstUiDrawn;
    private volatile boolean foreground;
    private boolean historyHoldWasActive;
    private HistoryMeetingController historyMeetings;
    private HistoryVisibilitySync historyVisibilitySync;
    private volatile boolean holdAwaitingRelease;
    private volatile boolean holdRequested;
    private boolean invalidRelayBaseUrl;
    private AccountLocalScope localScope;
    private PhotoHistoryArchiveSync photoHistoryArchiveSync;
    private PhotoHistoryRestoreSync photoHistoryRestoreSync;
    private CloudReadAloud readAloud;
    private boolean readAloudBusy;
    private String relayBaseUrl;
    private FrameLayout sceneRoot;
    private ViewTreeObserver.OnDrawListener startupDrawListener;
    private boolean startupInitialized;
    private SubtitleView subtitles;
    private UiHealthProbe uiHealthProbe;
    private String uiLanguage = "zh";
    private String profileName = "";
    /**
     * A single Runnable instance, posted once the first frame is drawn and posted again by
     * finishRegistrationPreview to retry startup.
     */
    private final Runnable initializeVisibleServices = this::initializeAfterFirstFrame;
    /**
     * Defaults to hold-to-talk; restoreCaptureChoices and resetTranslationChoicesAfterRegistration
     * both return to this value before applying anything else.
     */
    private volatile SubtitleView.CaptureMode captureMode = SubtitleView.CaptureMode.HOLD_TO_TALK;
    private volatile boolean continuousRequested = false;
    /**
     * Random for each activity instance and passed to HistoryMeetingController.
     */
    private final String diagnosticRunId = UUID.randomUUID().toString();
    private String realtimeHistoryGroup = "";
    private String currentHistoryGroup = "";
    /**
     * LinkedHashMap keeps groups in insertion order; startup clears it along with the other
     * grouping fields.
     */
    private final LinkedHashMap<Long, String> inputHistoryGroups = new LinkedHashMap<>();

    /**
     * The startup draw listener is removed on every call, before the guard, so it fires at most
     * once even when startup is deferred.
     */
    private void initializeAfterFirstFrame() {
        if (startupDrawListener != null && subtitles != null) {
            ViewTreeObserver observer = subtitles.getViewTreeObserver();
            if (observer.isAlive()) observer.removeOnDrawListener(startupDrawListener);
            startupDrawListener = null;
        }
        // Startup runs once per activity, and only while in the foreground, after the first draw
        // and with no onboarding overlay. A deferred call is retried when the preview ends.
        if (destroyed || isFinishing() || !foreground || !firstUiDrawn || startupInitialized || onboarding != null) return;
        if (blockForRequiredUpdate()) return;
        // Set before any service is built, so a second post of this runnable stops at the guard.
        startupInitialized = true;
        realtimeHistoryGroup = "";
        historyHoldWasActive = false;
        currentHistoryGroup = "";
        inputHistoryGroups.clear();
        historyMeetings = new HistoryMeetingController(this, diagnosticRunId, new HistoryMeetingController.Listener() {
            @Override
            public void onState(boolean active, boolean paused) {
                if (!destroyed) subtitles.setMeetingState(active, paused);
            }

            @Override
            public void onStopRequested() {
                requestMeetingMode();
            }

            @Override
            public void onDialogClosed() {
                accountHistoryShowing = false;
                syncAccountActivity();
                if (!destroyed) {
                    hideSystemBars();
                    subtitles.requestApplyInsets();
                }
            }
        }, localScope);
        historyMeetings.setUiLanguage(uiLanguage);
        // Each hook null-checks its sync, because the syncs may not exist when the controller
        // fires.
        historyMeetings.setArchiveSyncRequested(() -> {
            if (conversationHistoryArchiveSync != null) conversationHistoryArchiveSync.kick();
        });
        historyMeetings.setVisibilityChangedListener(() -> {
            // Plain visibility changes kick the visibility sync with false; photo history changes
            // kick it with true and also kick the photo archive, photo restore and conversation
            // restore syncs.
            if (historyVisibilitySync != null) historyVisibilitySync.kick(false);
        });
        historyMeetings.setPhotoHistorySyncListener(() -> {
            if (historyVisibilitySync != null) historyVisibilitySync.kick(true);
            if (photoHistoryArchiveSync != null) photoHistoryArchiveSync.kick();
            if (photoHistoryRestoreSync != null) photoHistoryRestoreSync.kick();
            if (conversationHistoryRestoreSync != null) conversationHistoryRestoreSync.kick();
        });
        historyMeetings.setPaidAccess(this::allowPaidAction);
        // Diagnostics start here only for a legacy local scope with no social account.
        if (socialAccount == null && localScope.isLegacy()) initializeDiagnostics();
        uiHealthProbe = new UiHealthProbe(new UiHealthProbe.Listener() {
            @Override
            public void onStall(long elapsedMs) {
                recordBackgroundStall(elapsedMs);
            }

            @Override
            public void onRecovered(long elapsedMs) {
                record("ui_main_recovered", 0, "app", "probeWaitMs", elapsedMs);
                recordUiHealth();
                requestLogSync();
            }

            @Override
            public void onSnapshot() {
                recordUiHealth();
                recordCameraHealth();
            }
        });
        uiHealthProbe.start();
        // Signed-in path: pipelines use the account's relay. Each one-shot preference flag is
        // removed before it is acted on, so the welcome or restore notice shows once. The relay
        // checks below are skipped.
        if (socialAccount != null) {
            initializePipelines(socialAccount.relay());
            SharedPreferences onboarding = getSharedPreferences("wan-onboarding-profile", MODE_PRIVATE);
            if (onboarding.getBoolean("social-welcome", false)) {
                onboarding.edit().remove("social-welcome").apply();
                appAssistant.welcome(profileName);
            }
            if (onboarding.getBoolean("account-restored-notice", false)) {
                onboarding.edit().remove("account-restored-notice").apply();
                AppNotice.show(this, ui("账号已恢复", "Аккаунт восстановлен"));
            }
            startListening();
            return;
        }
        // An invalid relay configuration records the error, shows a notice and stops startup with
        // no pipelines built.
        if (invalidRelayBaseUrl) {
            record("cloud_configuration_error", 0, "app", "errorCode", "invalid_relay_configuration");
            AppNotice.show(this, ui("服务地址异常，请重新安装或联系管理员", "Ошибка адреса сервиса. Переустановите приложение или обратитесь в поддержку"));
            return;
        }
        // With a relay URL, the cloud is activated only when the stored relay token key is
        // non-empty; an exception while reading it skips activation. With no relay URL, local
        // pipelines start with a null relay and listening begins at once.
        if (relayBaseUrl != null) {
            try {
                if (!SecretStore.forRelayToken(this).getKey().isEmpty()) activateCloud();
            } catch (Exception ignored) { }
        } else {
            initializePipelines(null);
            startListening();
        }
    }

    /**
     * Returns the Russian text only when uiLanguage is exactly "ru"; any other value, including
     * the default "zh", gives the Chinese text.
     */
    private String ui(String chinese, String russian) {
        return "ru".equals(uiLanguage) ? russian : chinese;
    }

    /**
     * Defaults are set first, so a null bundle leaves hold-to-talk. continuousRequested can be
     * true only in continuous mode: a saved "hold" mode with continuous-requested true still
     * yields false.
     */
    private void restoreCaptureChoices(Bundle state) {
        captureMode = SubtitleView.CaptureMode.HOLD_TO_TALK;
        continuousRequested = false;
        if (state == null) return;
        captureMode = "continuous".equals(state.getString("capture-mode", "hold"))
                ? SubtitleView.CaptureMode.CONTINUOUS
                : SubtitleView.CaptureMode.HOLD_TO_TALK;
        continuousRequested = captureMode == SubtitleView.CaptureMode.CONTINUOUS
                && state.getBoolean("continuous-requested", false);
    }

    /**
     * Clears the capture mode and any pending hold, pushes the state into subtitles, then saves
     * the capture intent so the reset outlasts a restart.
     */
    private void resetTranslationChoicesAfterRegistration() {
        captureMode = SubtitleView.CaptureMode.HOLD_TO_TALK;
        continuousRequested = false;
        holdRequested = false;
        holdAwaitingRelease = false;
        subtitles.cancelHoldCapture();
        subtitles.setCaptureMode(captureMode);
        subtitles.setContinuationEnabled(false);
        saveCaptureIntent();
    }

    /**
     * The fourth argument is true only for a real onboarding with a signed-in account, never for
     * the preview.
     */
    private OnboardingFlow createOnboarding() {
        OnboardingFlow flow = new OnboardingFlow(this, previewVoice, uiLanguage,
                !onboardingPreview && socialAccount != null,
                new OnboardingFlow.Listener() {
                    @Override public void onProvider(String provider, String language) {
                        startSocialLogin(provider, language, "signin", false);
                    }
                    @Override public void onSmsSend(String number) {
                        sendSmsCode(number);
                    }
                    @Override public void onSmsRetry(String number) {
                        // Retry calls the two-argument overload with false, unlike a first send.
                        sendSmsCode(number, false);
                    }
                    @Override public void onSmsVerify(String number, String code, String language,
                                                      SocialLoginClient.SmsChallenge challenge) {
                        verifySmsCode(number, code, language, challenge);
                    }
                    @Override public void onSmsCancel() {
                        cancelSmsForm();
                    }
                    @Override public void onPickAvatar() {
                        pickOnboardingAvatar();
                    }
                    @Override public void onFinished(String language, String name, String contact, byte[] avatarBytes) {
                        finishOnboarding(language, name, contact, avatarBytes);
                    }
                    @Override public void onCancel() {
                        leaveAccountSession(false);
                    }
                    @Override public void onSwitchLoginMethod() {
                        // Switching login method cancels any social login, SMS request and
                        // deletion request still in flight.
                        cancelSocialLogin();
                        cancelSmsRequest();
                        cancelDeletionRequest();
                    }
                    @Override public void onDismissDeletionReceipt() {
                        clearDeletionReceipt();
                        if (onboarding != null) onboarding.showLoginMethods();
                    }
                });
        return flow;
    }

    private void finishOnboarding(String language, String name, String contact, byte[] avatar) {
        if (destroyed || onboarding == null) return;
        // A non-null validation result is the message to show, and it stops the finish.
        String validation = OnboardingFlow.profileRequirement(
                avatar, contact, "ru".equals(language));
        if (validation != null) {
            onboarding.showProfileRequirement(validation);
            return;
        }
        // The preview finishes locally with no network call.
        if (onboardingPreview) {
            finishRegistrationPreview(name, language);
            return;
        }
        SocialAccountState account = socialAccount;
        // Returns silently while an upload or profile request is in flight, so repeated taps never
        // start a second save.
        if (account == null || onboardingAccount != null || onboardingTrialUpload != null) return;
        // Kept so the callback can tell whether the flow was replaced while the upload ran.
        OnboardingFlow owner = onboarding;
        owner.setProgress("ru".equals(language)
                ? "Проверяем данные профиля…" : "正在检查昵称和头像…", true, false);
        onboardingTrialUpload = TrialProfileClient.save(account, name, language, contact, avatar,
                (saved, errorCode) -> {
            // Cleared first so that, after any error, the user can finish again.
            onboardingTrialUpload = null;
            if (destroyed || onboarding != owner || socialAccount != account) return;
            // An empty errorCode means success. NATIVE_AUTH ends the session, rejection codes ask
            // for another photo, review-retry and busy codes ask to retry later, and any other
            // code shows the network message.
            if (!errorCode.isEmpty()) {
                if ("NATIVE_AUTH".equals(errorCode)) {
                    leaveAccountSession(false);
                } else if ("AVATAR_REJECTED".equals(errorCode)
                        || "REVIEW_REJECTED".equals(errorCode)
                        || "MODERATION_REJECTED".equals(errorCode)) {
                    owner.setProgress("ru".equals(language)
                            ? "Фото не прошло проверку. Выберите другое." : "头像未通过审核，请换张照片。",
                            false, true);
                } else if ("REVIEW_RETRY".equals(errorCode)
                        || "AI_BUSY".equals(errorCode)) {
                    owner.setProgress("ru".equals(language)
                            ? "Проверка фото ещё не завершена. Повторите позже."
                            : "头像暂未审完，请稍后重试。", false, true);
                } else {
                    owner.setProgress("ru".equals(language)
                            ? "Не удалось сохранить профиль. Проверьте сеть и повторите."
                            : "资料暂未保存，请检查网络后重试。", false, true);
                }
                return;
            }
            // On a successful upload the nickname is saved next, through the account portal.
            saveOnboardingName(account, language, name);
        });
    }

    private void pickOnboardingAvatar() {
        if (destroyed || onboarding == null || avatarPickerOwner != null
                || onboardingAvatarCrop != null) return;
        // Set before launching, so a result arriving later can be matched to this flow.
        avatarPickerOwner = onboarding;
        // 5736 is the request code of the avatar picker result
        if (!TrialAvatarCrop.pick(this, 5736)) {
            // When the picker cannot be launched, the owner is cleared so another pick is allowed.
            avatarPickerOwner = null;
            AppNotice.show(this, ui("找不到系统相册", "Галерея недоступна"));
        }
    }

    private void handleOnboardingAvatar(Intent data) {
        OnboardingFlow owner = avatarPickerOwner;
        // Cleared before the checks, so a cancelled or stale result still ends the pending pick.
        avatarPickerOwner = null;
        if (destroyed || owner == null || onboarding != owner || data == null
                || data.getData() == null) return;
        owner.setProgress(ui("正在读取头像…", "Загружаем фото…"), true, false);
        // The supplier stays true only while the activity is alive and the same flow is shown, so
        // the crop can tell when its owner is gone.
        onboardingAvatarCrop = new TrialAvatarCrop(this, owner.russianUi(),
                () -> !destroyed && onboarding == owner, (avatar, errorMessage) -> {
            onboardingAvatarCrop = null;
            if (destroyed || isFinishing() || onboarding != owner) return;
            // A null errorMessage clears the progress text; a non-null one is shown as an error.
            owner.setProgress(errorMessage == null ? "" : errorMessage,
                    false, errorMessage != null);
            if (avatar != null) {
                owner.setProfileAvatar(avatar);
            }
        });
        onboardingAvatarCrop.open(data.getData());
    }

    private void saveOnboardingName(SocialAccountState account, String language, String name) {
        // Kept in onboardingAccount so finishOnboarding's guard blocks new saves until
        // closeOnboardingAccount releases it.
        onboardingAccount = new AccountPortalClient(account.relay(), null);
        try {
            JSONObject body = new JSONObject().put("name", name).put("language", language);
            onboardingAccount.request("PATCH", "/v1/account/profile", body, new AccountPortalClient.Callback() {
                @Override public void success(JSONObject payload) {
                    if (destroyed || onboarding == null || socialAccount != account) return;
                    // Closed before the response is validated, so every path past the guard
                    // releases the client.
                    closeOnboardingAccount();
                    JSONObject response = payload.optJSONObject("account");
                    // The response must name the same account id, and its name must equal the
                    // normalized form of the entered name; otherwise the save counts as invalid.
                    if (response == null || !account.id.equals(response.optString("id"))) {
                        nameSaveFailed("ACCOUNT_RESPONSE_INVALID", language);
                        return;
                    }
                    String confirmedName = response.optString("name", "");
                    if (!NicknameInputPolicy.normalize(name).equals(confirmedName)) {
                        nameSaveFailed("ACCOUNT_RESPONSE_INVALID", language);
                        return;
                    }
                    try {
                        // The confirmed name is persisted, then the activity is recreated to show
                        // the welcome.
                        socialAccount = account.save(MainActivity.this, confirmedName, language);
                        welcomeAfterSocialSignIn();
                    } catch (Exception error) {
                        nameSaveFailed("ACCOUNT_RESPONSE_INVALID", language);
                    }
                }
                @Override public void failure(String code) {
                    if (destroyed || onboarding == null || socialAccount != account) return;
                    closeOnboardingAccount();
                    // ACCOUNT_UNAUTHORIZED ends the session; any other code is mapped to nickname
                    // feedback.
                    if ("ACCOUNT_UNAUTHORIZED".equals(code)) leaveAccountSession(false);
                    else nameSaveFailed(code, language);
                }
            });
        } catch (JSONException error) {
            // A failure while building the body also releases the client before reporting.
            closeOnboardingAccount();
            nameSaveFailed("ACCOUNT_RESPONSE_INVALID", language);
        }
    }

    /**
     * Cancels the upload and closes the portal client, nulling both so finishOnboarding's guard
     * admits a new attempt.
     */
    private void closeOnboardingAccount() {
        if (onboardingTrialUpload != null) {
            onboardingTrialUpload.cancel();
            onboardingTrialUpload = null;
        }
        if (onboardingAccount != null) {
            onboardingAccount.close();
            onboardingAccount = null;
        }
    }

    private void nameSaveFailed(String errorCode, String language) {
        // Policy-specific feedback wins; a null result falls back to the generic network message
        // in the chosen language.
        String mapped = NicknameInputPolicy.feedback(errorCode, "ru".equals(language));
        onboarding.setProgress(mapped != null ? mapped : "ru".equals(language)
                        ? "Имя не сохранено. Проверьте сеть и повторите."
                        : "昵称尚未保存，请检查网络后重试。", false, true);
    }

    private void welcomeAfterSocialSignIn() {
        // The flag is written before recreate(); the new instance reads and removes it during
        // startup and then calls appAssistant.welcome.
        getSharedPreferences("wan-onboarding-profile", MODE_PRIVATE).edit()
                .putBoolean("social-welcome", true).apply();
        recreate();
    }

    private void removeOnboarding() {
        // The view is captured before close() and nulled afterwards, so it can still be detached
        // from sceneRoot.
        View view = onboarding.view();
        onboarding.close();
        // Cleared before syncAccountActivity so the sync sees no overlay; subtitles and the avatar
        // are then made accessible again.
        onboarding = null;
        syncAccountActivity();
        sceneRoot.removeView(view);
        subtitles.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        assistantAvatar.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    private void startRegistrationPreview() {
        // A required update blocks the preview before any state changes.
        if (blockForRequiredUpdate()) return;
        if (destroyed || isFinishing() || onboarding != null) return;
        onboardingPreview = true;
        // Any hold capture, busy read-aloud and open user input are ended before the overlay
        // covers the screen.
        holdRequested = false;
        holdAwaitingRelease = false;
        subtitles.cancelHoldCapture();
        if (readAloud != null && readAloudBusy) readAloud.cancel();
        finishUserInput("registration_preview");
        onboarding = createOnboarding();
        syncAccountActivity();
        onboarding.setPreviewExit(this::exitRegistrationPreview);
        // The overlay fills sceneRoot (-1 is MATCH_PARENT), and the views beneath it are hidden
        // from accessibility.
        sceneRoot.addView(onboarding.view(), new FrameLayout.LayoutParams(-1, -1));
        subtitles.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        assistantAvatar.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        applyFacingOrientation(true);
        hideSystemBars();
        OnboardingFlow currentFlow = onboarding;
        // The flow starts on a later frame, and only if the activity is still in the foreground
        // with the same flow shown.
        sceneRoot.post(() -> {
            if (foreground && onboarding == currentFlow) currentFlow.start();
        });
    }

    private void exitRegistrationPreview() {
        finishRegistrationPreview(null, null);
    }

    /**
     * A null name means the user left the preview; a name means it was completed, and a welcome is
     * shown instead of restarting listening.
     */
    private void finishRegistrationPreview(String name, String language) {
        if (!onboardingPreview || onboarding == null) return;
        removeOnboarding();
        onboardingPreview = false;
        // Orientation goes back to whatever facing mode subtitles report.
        applyFacingOrientation(subtitles.isFacingMode());
        hideSystemBars();
        updateCaptureControls();
        if (name != null) appAssistant.welcome(name, language);
        // Startup was skipped while the overlay was present, so it is posted again once the first
        // frame has been drawn.
        if (firstUiDrawn) subtitles.post(initializeVisibleServices);
        if (foreground && name == null) startListening();
    }
}
