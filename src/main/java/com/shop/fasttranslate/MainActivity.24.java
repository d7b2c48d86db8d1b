/*
 * Turns social sign-in and account-link status codes into on-screen progress, and applies each
 * finished result once. showSocialStatus maps a status code from the active provider flow to a
 * message plus busy and retry flags, which go to the onboarding screen or to a notice.
 * completeSocialLogin clears the active provider, intent and link-owner fields before acting, then
 * either confirms a link or hands the result to finishVerifiedSignIn. A result carrying a deletion
 * proof starts an account restore through smsLogin; its callbacks act only while ownsDeletion
 * still matches the same screen and proof. A restore answered with ACCOUNT_DELETED wipes that
 * account's local history, assistant data and queued social events.
 */
package com.shop.fasttranslate;

import android.app.Activity;

import java.io.File;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private boolean activeSocialAlternate;
    private AppAssistant appAssistant;
    /**
     * Handle of the in-flight restore request; while it is non-null, restoreVerifiedLegacyLogin
     * refuses to start another.
     */
    private SocialLoginClient.Handle deletionRequest;
    /**
     * Volatile, so a write to either flag is visible to any thread that reads it later, including
     * code run from callbacks.
     */
    private volatile boolean destroyed;
    private volatile boolean foreground;
    private OnboardingFlow onboarding;
    private boolean onboardingPreview;
    /**
     * Token for the restore in progress; ownsDeletion compares it by reference to spot stale
     * callbacks.
     */
    private SocialLoginClient.DeletionProof pendingAccountDeletion;
    private SocialLoginClient smsLogin;
    private SocialAccountState socialAccount;
    private YandexLoginFlow yandexLogin;
    /**
     * Account id that started a link flow; empty means the active flow is a plain sign-in.
     */
    private String socialLinkOwner = "";
    private String activeSocialProvider = "";
    private String activeSocialIntent = "";

    private void showSocialStatus(String provider, String code) {
        // Lets a yandex OAUTH_FLOW_INVALID through even when no flow is active; with provider
        // "yandex", activeSocialProvider "" and that code, the check below passes, while any other
        // code from a non-active provider is dropped.
        boolean add = "yandex".equals(provider)
                && activeSocialProvider.isEmpty()
                && "OAUTH_FLOW_INVALID".equals(code);
        if (destroyed || isFinishing()
                || (!provider.equals(activeSocialProvider) && !add)) {
            return;
        }
        final boolean yandex = "yandex".equals(provider);
        // The yandex provider is the only one that can be in link mode.
        final boolean link = yandex && "link".equals(activeSocialIntent);
        // Display name spliced into the shared messages; for yandex it holds "Yandex" despite the
        // variable name.
        final String wechat = yandex ? "Yandex" : ui("微信", "WeChat");
        final String message;
        final boolean busy;
        final boolean allowRetry;
        // Every branch sets all three finals; busy and allowRetry are passed unchanged to the
        // onboarding screen.
        switch (code) {
            case "OAUTH_OPENING_BROWSER":
            case "OAUTH_STARTING":
                message = link
                        ? ui("正在绑定 Yandex ID…",
                                "Привязываем Яндекс ID…")
                        : yandex ? ui("正在登录 Yandex…", "Входим через Яндекс ID…")
                        : ui("正在打开" + wechat + "授权…",
                        "Открываем вход через " + wechat + "…");
                busy = true;
                allowRetry = false;
                break;
            case "OAUTH_WAITING_IN_WECHAT":
            case "OAUTH_WAITING_IN_BROWSER":
                // During a link, waiting codes show nothing, so the screen keeps its previous
                // message.
                if (!socialLinkOwner.isEmpty()) {
                    return;
                }
                message = yandex ? ui("授权后，请点网页上的「返回万俄大翻译」",
                        "После авторизации нажмите «Вернуться в приложение» на веб-странице")
                        : ui("请在微信完成授权，再返回 App",
                        "Подтвердите вход через WeChat и вернитесь в приложение");
                busy = false;
                allowRetry = false;
                break;
            case "OAUTH_CHECKING":
            case "OAUTH_REDEEMING":
                message = link
                        ? ui("正在确认 Yandex ID 绑定…",
                                "Подтверждаем привязку Яндекс ID…")
                        : ui("正在确认登录…", "Завершаем вход…");
                busy = true;
                allowRetry = false;
                break;
            case "ACCOUNT_DELETED":
                message = ui("该账号已永久注销。", "Этот аккаунт уже удалён навсегда.");
                busy = false;
                allowRetry = true;
                break;
            case "ACCOUNT_RESTORE_INVALID":
                message = ui("暂时无法恢复账号，请用原登录方式重试。",
                        "Не удалось восстановить аккаунт. Войдите прежним способом ещё раз.");
                busy = false;
                allowRetry = true;
                break;
            case "OAUTH_PROVIDER_UNAVAILABLE":
            case "OAUTH_SIGNIN_NOT_ENABLED":
                message = ui(wechat + "登录暂未开放",
                        "Вход через " + wechat + " пока недоступен");
                busy = false;
                allowRetry = true;
                break;
            case "OAUTH_BROWSER_UNAVAILABLE":
                message = ui("Yandex 登录需要支持授权标签页的浏览器。请安装或更新 Chrome，或使用手机号登录。",
                        "Для входа через Яндекс нужен браузер с вкладкой авторизации. Установите или обновите Chrome либо войдите по номеру телефона.");
                busy = false;
                allowRetry = true;
                break;
            case "OAUTH_WECHAT_NOT_INSTALLED":
                message = ui("请先安装微信，或选择 Yandex 登录",
                        "Установите WeChat или войдите через Яндекс");
                busy = false;
                allowRetry = true;
                break;
            case "OAUTH_CANCELLED":
                message = ui("已取消授权", "Вход отменён");
                busy = false;
                allowRetry = false;
                break;
            case "OAUTH_FLOW_EXPIRED":
            case "OAUTH_FLOW_INVALID":
                message = ui("找不到这次授权或授权已过期，请从 App 重新发起。",
                        "Сеанс авторизации не найден или истёк. Начните заново в приложении.");
                busy = false;
                allowRetry = true;
                break;
            case "OAUTH_LOCAL_SAVE_FAILED":
                message = ui("无法保存本次授权，请稍后重试。",
                        "Не удалось сохранить сеанс авторизации. Попробуйте позже.");
                busy = false;
                allowRetry = true;
                break;
            case "OAUTH_ACCOUNT_CONFLICT":
                message = ui("这个账号已绑定其他用户",
                        "Эта учётная запись уже привязана к другому профилю");
                busy = false;
                allowRetry = true;
                break;
            // Any unrecognised code becomes a generic failure that can be retried.
            default:
                message = ui("授权未完成，请再试一次",
                        "Не удалось завершить вход. Попробуйте ещё раз");
                busy = false;
                allowRetry = true;
                break;
        }
        // The onboarding screen takes precedence; without it the message appears as a notice only
        // in the foreground, and is otherwise dropped.
        if (onboarding != null) {
            if (yandex) {
                onboarding.setYandexProgress(message, busy, allowRetry);
            } else {
                onboarding.setProgress(message, busy, allowRetry);
            }
        } else if (foreground) {
            AppNotice.show(this, message);
        }
        // Ends a link on any retryable failure and also on cancellation, which has allowRetry
        // false, unless a yandex login flow is still active; the waiting and busy codes never end
        // it.
        if (link && (allowRetry || "OAUTH_CANCELLED".equals(code))
                && (yandexLogin == null || !yandexLogin.isActive())) {
            returnToTrialProfile();
        }
    }

    private void completeSocialLogin(String provider,
                                     String intent,
                                     SocialLoginClient.Result result) {
        // Results from a flow that is no longer the active one are ignored.
        if (!provider.equals(activeSocialProvider)
                || !intent.equals(activeSocialIntent)) {
            return;
        }
        // Captured before the fields are cleared, because it is needed for the link check below.
        final String expectedAccount = socialLinkOwner;
        // Clearing first means a repeated delivery for the same provider and intent fails the
        // check above and is dropped.
        activeSocialProvider = "";
        activeSocialIntent = "";
        activeSocialAlternate = false;
        socialLinkOwner = "";
        // A result that arrives in the background is discarded, and the state is already cleared,
        // so it is not applied later.
        if (destroyed || !foreground || isFinishing()) {
            return;
        }
        if ("link".equals(intent)) {
            // The link is accepted only when the result's user, the account that started the link
            // and the current verified account are the same id.
            if (result.user == null
                    || expectedAccount.isEmpty()
                    || !expectedAccount.equals(result.user.id)
                    || !expectedAccount.equals(currentVerifiedAccountId())) {
                AppNotice.show(this, ui(
                        "账号已变化，请重新打开资料核对绑定",
                        "Аккаунт изменился. Проверьте привязку в профиле"));
                returnToTrialProfile();
                return;
            }
            // Opens the account profile only when returnToTrialProfile reports false.
            if (!returnToTrialProfile() && appAssistant != null) {
                appAssistant.openAccountProfile();
            }
            AppNotice.show(this, "yandex".equals(provider)
                    ? ui("Yandex ID 绑定成功", "Яндекс ID привязан")
                    : ui("微信绑定成功", "WeChat привязан"));
            return;
        }
        // Sign-in is applied only on a live, non-preview onboarding screen, with no account yet,
        // and not for a flow that began as a link.
        if (onboarding == null || onboardingPreview
                || socialAccount != null || !expectedAccount.isEmpty()) {
            return;
        }
        finishVerifiedSignIn(result);
    }

    private void finishVerifiedSignIn(SocialLoginClient.Result result) {
        // A deletion proof takes priority over the user; with neither, nothing happens.
        if (result.deletionProof != null) {
            restoreVerifiedLegacyLogin(result.deletionProof);
        } else if (result.user != null) {
            acceptSocialSignIn(result, result.restored);
        }
    }

    private void cancelDeletionRequest() {
        // Resetting both fields together makes ownsDeletion fail for the old proof, so any late
        // callback becomes a no-op.
        if (deletionRequest != null) {
            deletionRequest.cancel();
        }
        deletionRequest = null;
        pendingAccountDeletion = null;
    }

    private void clearDeletionReceipt() {
        // Removes only the deadline key from the same preferences file that
        // purgeFinalizedLocalAccount reads.
        getSharedPreferences("wan-onboarding-profile", MODE_PRIVATE)
                .edit()
                .remove("deletion-receipt-deadline")
                .apply();
    }

    private void restoreVerifiedLegacyLogin(SocialLoginClient.DeletionProof proof) {
        final OnboardingFlow screen = onboarding;
        if (screen == null || onboardingPreview || socialAccount != null
                || deletionRequest != null || smsLogin == null
                || destroyed || isFinishing()) {
            return;
        }
        // Set before the request goes out, so both callbacks can match against it.
        pendingAccountDeletion = proof;
        screen.setProgress(ui("正在恢复账号…", "Восстанавливаем аккаунт…"),
                true, false);
        deletionRequest = smsLogin.restoreAccount(proof,
                new SocialLoginClient.Callback<SocialLoginClient.Result>() {
                    @Override
                    public void success(SocialLoginClient.Result result) {
                        // On success the restore state is cleared before the account is accepted,
                        // which is always passed as restored.
                        if (!ownsDeletion(screen, proof)) return;
                        cancelDeletionRequest();
                        acceptSocialSignIn(result, true);
                    }

                    @Override
                    public void failure(String errorCode) {
                        showDeletionError(screen, proof, errorCode);
                    }
                });
    }

    private boolean ownsDeletion(OnboardingFlow screen,
                                 SocialLoginClient.DeletionProof proof) {
        // Reference checks: a new onboarding screen, a different proof or an account that is
        // already signed in all make the callback stale.
        return !destroyed && !isFinishing() && onboarding == screen
                && pendingAccountDeletion == proof
                && socialAccount == null;
    }

    private void showDeletionError(OnboardingFlow screen,
                                   SocialLoginClient.DeletionProof proof,
                                   String code) {
        if (!ownsDeletion(screen, proof)) {
            return;
        }
        cancelDeletionRequest();
        // Both outcomes return to the login methods with retry allowed.
        screen.showLoginMethods();
        if ("ACCOUNT_DELETED".equals(code)) {
            // Local data is purged only when the server reports the account permanently deleted.
            clearDeletionReceipt();
            purgeFinalizedLocalAccount(proof.accountId);
            screen.setProgress(ui("该账号已永久注销。",
                    "Этот аккаунт уже удалён навсегда."), false, true);
        } else {
            screen.setProgress(ui("暂时无法恢复账号，请用原登录方式重试。",
                    "Не удалось восстановить аккаунт. Войдите прежним способом ещё раз."),
                    false, true);
        }
    }

    private void purgeFinalizedLocalAccount(String accountId) {
        // The scope combines the deleted account id with the stored verified legacy account, or ""
        // if none is stored.
        final AccountLocalScope scope = AccountLocalScope.signedIn(
                accountId,
                getSharedPreferences("wan-onboarding-profile", MODE_PRIVATE)
                        .getString("verified-legacy-account", ""));
        // The scope is released on both outcomes; an error also shows the local-deletion notice.
        ConversationHistoryStore.get(getApplicationContext(), scope)
                .clearUserHistory(new ConversationHistoryStore.Callback<Boolean>() {
                    @Override public void onResult(Boolean result) {
                        ConversationHistoryStore.release(scope);
                    }

                    @Override public void onError(String message) {
                        ConversationHistoryStore.release(scope);
                        localDeletionIssue();
                    }
                });
        final AssistantConversationStore assistantStore =
                new AssistantConversationStore(getApplicationContext(),
                        scope.namespace("assistant-local-v1"));
        // The store is closed on both paths; thumbnails are cleared only after the conversation
        // store reports success, and a false result from clear counts as a failure.
        assistantStore.clear(new AssistantConversationStore.Callback() {
            @Override public void onLoaded(JSONObject snapshot) {
                assistantStore.close();
                if (!new AssistantThumbnailStore(new File(
                        getFilesDir(), scope.namespace("assistant-thumbnails-v1")))
                        .clear()) {
                    localDeletionIssue();
                }
            }

            @Override public void onError(String message) {
                assistantStore.close();
                localDeletionIssue();
            }
        });
        // Called right after the two clears are started, without waiting for their callbacks.
        AccountEventSync.discardSocialQueue(getApplicationContext(), scope);
    }

    private void localDeletionIssue() {
        // Shown only while the activity is alive and in the foreground; otherwise the failure goes
        // unreported, and each failing step can show its own notice.
        if (!destroyed && foreground) {
            AppNotice.show(this, ui(
                    "账号已注销，但部分本机记录未能清理。",
                    "Аккаунт удалён, но часть истории на устройстве очистить не удалось."));
        }
    }

}
