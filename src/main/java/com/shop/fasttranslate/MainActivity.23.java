/*
 * Runs phone-number SMS sign-in, phone linking and social login from the onboarding screen. Each
 * SMS step captures the current OnboardingFlow, shows progress and sends one request through
 * smsLogin, keeping its handle in smsRequest. Every callback drops its result if that screen was
 * replaced or the activity was destroyed. A non-empty smsLinkOwner, or a "link" intent for social
 * login, makes the request link rather than sign in. It then carries the social account token, or
 * the device identity token plus relayConfig when there is no social account. showSmsError turns
 * reason codes into text, and cancelSmsForm returns either to the login methods or to the profile.
 */
package com.shop.fasttranslate;

import android.app.Activity;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class MainActivity extends Activity {
    /**
     * Lifecycle flags checked before any request starts and again inside callbacks, so a late
     * response cannot touch a dead screen.
     */
    private volatile boolean destroyed, foreground;
    private OnboardingFlow onboarding;
    private boolean onboardingPreview;
    private SubtitleView subtitles;
    private CloudEndpointConfig relayConfig;
    private DeviceAccountIdentity deviceAccountIdentity;
    private String uiLanguage = "zh";
    private AppAssistant appAssistant;
    private SocialLoginClient socialDiscovery, smsLogin;
    /**
     * Non-null while an SMS send or verify is in flight. Both entry points return early while it
     * is set, so at most one runs at a time, and every completion path clears it.
     */
    private SocialLoginClient.Handle smsRequest;
    private AccountUsageClient.Snapshot accountUsageSnapshot;
    private SocialAccountState socialAccount;
    private YandexLoginFlow yandexLogin;
    private WechatLoginFlow wechatLogin;
    /**
     * smsLinkOwner holds the account id whose phone is being linked, and an empty value means
     * plain sign-in. It also decides whether SMS texts go through ui().
     */
    private String smsLinkOwner = "", socialLinkOwner = "";
    private String activeSocialProvider = "", activeSocialIntent = "";
    private boolean activeSocialAlternate;
    private void sendSmsCode(String phone, boolean allowAutomaticRetry) {
        OnboardingFlow screen = onboarding;
        if (screen == null || smsRequest != null || onboardingPreview || destroyed || !foreground) return;
        // The revision is captured before sending, so an automatic retry after a cooldown is
        // allowed only if the form did not change meanwhile.
        int formRevision = screen.smsFormRevision();
        boolean link = !smsLinkOwner.isEmpty();
        String intent = link ? "link" : "signin";
        // relayConfig is passed only when linking without a social account, because the device
        // identity token is used instead.
        CloudEndpointConfig config = link && socialAccount == null ? relayConfig : null;
        String linkToken = link
                ? (socialAccount != null ? socialAccount.token : deviceAccountIdentity.token()) : null;
        screen.setProgress(smsText("正在发送验证码…", "Отправляем код…"), true, false);
        try {
            smsRequest = smsLogin.sendSms(phone, smsInstallId(), intent, config, linkToken,
                    new SocialLoginClient.Callback<SocialLoginClient.SmsChallenge>() {
                        @Override public void success(SocialLoginClient.SmsChallenge challenge) {
                            if (onboarding != screen || destroyed) return;
                            smsRequest = null;
                            screen.smsSent(phone, challenge);
                        }
                        @Override public void failure(String reason) { showSmsError(screen, reason, false); }
                        // Only SMS_TRY_LATER with a positive delay becomes a cooldown. Any other
                        // reason, such as SMS_DEVICE_DAILY_LIMIT with 3600, goes to showSmsError
                        // carrying the delay so the message can show a retry time.
                        @Override public void failure(String reason, int retryAfterSeconds) {
                            if (onboarding != screen || destroyed || isFinishing()
                                    || !"SMS_TRY_LATER".equals(reason) || retryAfterSeconds <= 0) {
                                showSmsError(screen, reason, false, retryAfterSeconds);
                                return;
                            }
                            smsRequest = null;
                            // Automatic retry needs all of these: the caller allowed it, this is
                            // sign-in rather than link, the activity is in the foreground, and the
                            // form revision is unchanged.
                            boolean allowRetry = allowAutomaticRetry && !link && foreground
                                    && formRevision == screen.smsFormRevision();
                            screen.smsCoolingDown(phone, retryAfterSeconds, allowRetry);
                        }
                    });
        } catch (IllegalArgumentException e) { showSmsError(screen, "SMS_LOGIN_UNAVAILABLE", false); }
    }

    private void verifySmsCode(String phone, String code, String language,
                               SocialLoginClient.SmsChallenge challenge) {
        OnboardingFlow screen = onboarding;
        if (screen == null || smsRequest != null || onboardingPreview || destroyed || !foreground) return;
        // The owner is copied now, so the callback compares against the account that started the
        // verification even if smsLinkOwner changes later.
        String owner = smsLinkOwner;
        boolean link = !owner.isEmpty();
        String intent = link ? "link" : "signin";
        CloudEndpointConfig config = link && socialAccount == null ? relayConfig : null;
        String linkToken = link
                ? (socialAccount != null ? socialAccount.token : deviceAccountIdentity.token()) : null;
        screen.setProgress(smsText("正在验证…", "Проверяем код…"), true, false);
        try {
            smsRequest = smsLogin.verifySms(phone, code, smsInstallId(), language, challenge,
                    intent, config, linkToken, new SocialLoginClient.Callback<SocialLoginClient.Result>() {
                        @Override public void success(SocialLoginClient.Result result) {
                            if (onboarding != screen || destroyed || isFinishing()) return;
                            smsRequest = null;
                            if (link) {
                                // A link succeeds only when the verified user is the owner and the
                                // usage snapshot belongs to that same account. Anything else is
                                // reported as SMS_ACCOUNT_CONFLICT.
                                if (!owner.equals(result.user.id) || accountUsageSnapshot == null
                                        || !owner.equals(accountUsageSnapshot.accountId)) {
                                    showSmsError(screen, "SMS_ACCOUNT_CONFLICT", true);
                                    return;
                                }
                                // Read before cancelSmsForm, which removes the onboarding screen
                                // in link mode.
                                boolean verifyingBoundPhone = screen.verifyingBoundPhone();
                                cancelSmsForm();
                                AppNotice.show(MainActivity.this, verifyingBoundPhone
                                        ? ui("已验证绑定号码", "Номер подтверждён")
                                        : ui("手机号已绑定", "Номер привязан"));
                            } else if (socialAccount == null) {
                                // The chosen language is stored before finishVerifiedSignIn so
                                // that the signed-in session uses it.
                                uiLanguage = language;
                                finishVerifiedSignIn(result);
                            }
                        }
                        @Override public void failure(String reason) { showSmsError(screen, reason, true); }
                    });
        } catch (IllegalArgumentException e) { showSmsError(screen, "SMS_LOGIN_UNAVAILABLE", true); }
    }

    private String smsText(String zh, String ru) {
        // Sign-in always shows the Chinese text, while link mode lets ui pick between the two.
        return smsLinkOwner.isEmpty() ? zh : ui(zh, ru);
    }

    private void showSmsError(OnboardingFlow screen, String reason, boolean verification) {
        showSmsError(screen, reason, verification, 0);
    }

    private void showSmsError(OnboardingFlow screen, String reason, boolean verification,
                              int retryAfterSeconds) {
        // Errors for a stale screen are ignored. Clearing smsRequest lets the user send or verify
        // again.
        if (onboarding != screen || destroyed) return;
        smsRequest = null; String message;
        switch (reason) {
            case "SMS_CODE_INVALID" -> message = smsText("验证码不正确或已过期，请重试。",
                    "Неверный или просроченный код. Попробуйте ещё раз.");
            case "SMS_DEVICE_DAILY_LIMIT" -> message = smsDeviceLimitMessage(System.currentTimeMillis(), retryAfterSeconds);
            case "SMS_TRY_LATER" -> message = smsText("操作太频繁，请稍后再试。",
                    "Слишком много попыток. Попробуйте позже.");
            // HTTP_404 is treated the same as SMS login being turned off.
            case "SMS_LOGIN_UNAVAILABLE", "HTTP_404" -> message = smsText("短信登录暂未开通。", "Вход по SMS пока недоступен.");
            // The wording differs depending on whether an already bound number is being
            // re-verified or a new one is being linked.
            case "SMS_ACCOUNT_CONFLICT" -> message = screen.verifyingBoundPhone()
                    ? smsText("该号码与绑定号码不一致，请输入原号码。",
                    "Этот номер не совпадает с привязанным. Введите прежний номер.")
                    : smsText("暂时无法绑定该手机号，请检查账号。",
                    "Не удалось привязать номер. Проверьте аккаунт.");
            case "ACCOUNT_DELETED" -> message = smsText("该账号已永久注销。", "Этот аккаунт уже удалён навсегда.");
            case "ACCOUNT_RESTORE_INVALID" -> message = smsText("暂时无法恢复账号，请用原登录方式重试。",
                    "Не удалось восстановить аккаунт. Войдите прежним способом ещё раз.");
            // Unknown reasons fall back on the verification flag, which chooses between
            // failed-verify and failed-send wording.
            default -> message = verification ? smsText("验证未完成，请稍后重试。",
                    "Не удалось подтвердить код. Попробуйте позже.")
                    : smsText("验证码发送失败，请稍后重试。",
                    "Не удалось отправить код. Попробуйте позже.");
        }
        screen.setProgress(message, false, true);
    }

    private String smsDeviceLimitMessage(long now, int retryAfterSeconds) {
        String base = smsText("这台设备已达到验证码发送上限（24 小时内 20 次）。",
                "На этом устройстве исчерпан лимит: 20 SMS с кодом за 24 часа.");
        // A non-positive delay means no retry time is known, so only a generic "try later" is
        // appended.
        if (retryAfterSeconds <= 0) return base + smsText("请稍后再试。", " Попробуйте позже.");
        // Round the retry time up to the next full minute.
        long retryAt = (now + retryAfterSeconds * 1000L + 59_999L) / 60_000L * 60_000L;
        // Worked example: at 10:00:30 with 90 s the target is exactly 10:02:00, which stays put;
        // with 91 s it becomes 10:03. The time is formatted with Locale.ROOT in the default time
        // zone, using a pattern chosen by smsText.
        String time = new SimpleDateFormat(smsText("M月d日 HH:mm", "dd.MM HH:mm"), Locale.ROOT)
                .format(new Date(retryAt));
        return base + smsText("请在 " + time + " 后再试。",
                " Повторите после " + time + ".");
    }

    private void cancelSmsRequest() {
        // The handle is cleared even when nothing was pending, so the form is always left ready
        // for a new request.
        if (smsRequest != null) smsRequest.cancel();
        smsRequest = null;
    }

    private void cancelSmsForm() {
        cancelSmsRequest();
        cancelDeletionRequest();
        if (onboarding == null) return;
        // In sign-in mode it only goes back to the method list. In link mode it clears the owner,
        // removes onboarding, restores orientation, system bars and capture controls, and then
        // opens the trial profile or the account profile.
        if (smsLinkOwner.isEmpty()) onboarding.showLoginMethods();
        else {
            smsLinkOwner = ""; removeOnboarding();
            applyFacingOrientation(subtitles.isFacingMode());
            hideSystemBars(); updateCaptureControls();
            if (!returnToTrialProfile()) appAssistant.openAccountProfile();
        }
    }

    private void startSocialLogin(String provider, String language, String intent,
                                  boolean alternate) {
        // A required-update block wins over everything else, and no login starts while in the
        // background or without a discovery client.
        if (blockForRequiredUpdate()) return;
        if (!foreground || destroyed || isFinishing() || socialDiscovery == null) return;
        // A repeated request with the same provider, intent and alternate flag first asks the
        // active flow to retry, and it is restarted only when that retry returns false.
        if (provider.equals(activeSocialProvider) && intent.equals(activeSocialIntent)
                && activeSocialAlternate == alternate) {
            boolean retried = "yandex".equals(provider) ? yandexLogin.retry() : wechatLogin.retry();
            if (retried) return;
        }
        // Earlier state is cleared before the new provider fields are set, so stale callbacks fail
        // the provider and intent check below.
        cancelSocialLogin(); boolean link = "link".equals(intent);
        if (!link) uiLanguage = language;
        activeSocialProvider = provider; activeSocialIntent = intent;
        activeSocialAlternate = alternate; socialLinkOwner = link ? accountUsageSnapshot.accountId : "";
        showSocialStatus(provider, "OAUTH_STARTING");
        CloudEndpointConfig config = link && socialAccount == null ? relayConfig : null;
        String token = link ? (socialAccount != null ? socialAccount.token : deviceAccountIdentity.token()) : null;
        // The yandex flow starts at once. The other provider first needs discovery to learn
        // whether it is enabled and its app id.
        if ("yandex".equals(provider)) {
            yandexLogin.start(intent, language, config, token, socialLinkOwner,
                    alternate);
            return;
        }
        socialDiscovery.providers(new SocialLoginClient.Callback<SocialLoginClient.Providers>() {
            @Override public void success(SocialLoginClient.Providers result) {
                // A discovery result is dropped if the user switched provider or intent while it
                // was pending.
                if (!provider.equals(activeSocialProvider) || !intent.equals(activeSocialIntent)) return;
                // If starting the flow returns false while the activity is in the background, the
                // attempt is shown as cancelled.
                if (!result.wechat) showSocialStatus(provider, "OAUTH_PROVIDER_UNAVAILABLE");
                else if (!wechatLogin.start(intent, language, config, token, result.wechatAppId)
                        && !foreground) showSocialStatus(provider, "OAUTH_CANCELLED");
            }
            @Override public void failure(String reason) { showSocialStatus(provider, reason); }
        });
    }

    private void cancelSocialLogin() {
        // All active fields are reset and both flows are cancelled, whichever one was running.
        activeSocialProvider = ""; activeSocialIntent = ""; socialLinkOwner = "";
        activeSocialAlternate = false;
        if (yandexLogin != null) yandexLogin.cancel();
        if (wechatLogin != null) wechatLogin.cancel();
    }

}
