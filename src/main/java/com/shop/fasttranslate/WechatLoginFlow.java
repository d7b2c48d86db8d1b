/*
 * Runs a WeChat sign-in. It checks the app id, asks the backend client to start a flow, and opens
 * WeChat with that flow's state. It then takes the returned code through the static callback entry
 * and redeems it, polling while the server answers "pending". A generation counter, bumped by
 * every clear(), turns callbacks from earlier attempts into no-ops through owns(). Status and
 * results reach the listener only while the host is in the foreground; otherwise they are held and
 * replayed in onResume. A five-minute deadline fails the flow, and close() ends it for good.
 */
package com.shop.fasttranslate;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.mm.opensdk.utils.ILog;

import java.lang.ref.WeakReference;

/** Foreground-owned WeChat authorisation flow. */
public final class WechatLoginFlow implements AutoCloseable {
    /**
     * 300000 ms; the posted timeout and the elapsedRealtime deadline checked by expired() both use
     * it.
     */
    private static final long FLOW_LIFETIME_MS = 5L * 60L * 1000L;
    /**
     * Installed on the SDK so that it writes no log output.
     */
    private static final ILog NO_SDK_LOG = new ILog() {
        @Override public void v(String tag, String message) { }
        @Override public void d(String tag, String message) { }
        @Override public void i(String tag, String message) { }
        @Override public void w(String tag, String message) { }
        @Override public void e(String tag, String message) { }
    };
    /**
     * Lets handleCallback, which receives WeChat's intent from outside, find the flow now waiting,
     * without keeping that flow alive.
     */
    private static WeakReference<WechatLoginFlow> pendingCallback;

    private final Activity host;
    private final YandexLoginFlow.Listener listener;
    private final SocialLoginClient client = new SocialLoginClient();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * These runnables are held in fields so that clear() and onPause remove the same instances
     * that were posted.
     */
    private final Runnable timeout = this::expire;
    private final Runnable poll = () -> redeem(true);
    private final Runnable returnedWithoutCallback = this::finishAbandoned;
    private IWXAPI api;
    private SocialLoginClient.Handle request;
    private SocialLoginClient.Flow flow;
    private String completedIntent;
    private String pendingStatus;
    private String code;
    private String appIdToLaunch;
    private SocialLoginClient.Result completed;
    private long expiresAt;
    /**
     * Async callbacks capture this value and drop their result once clear() has changed it.
     */
    private long generation;
    private boolean foreground;
    private boolean waiting;
    private boolean leftForWechat;
    private boolean closed;

    WechatLoginFlow(Activity host, YandexLoginFlow.Listener listener) {
        this.host = host;
        this.listener = listener;
    }

    boolean start(String domain, String accountName, CloudEndpointConfig channel,
                   String intent, String appId) {
        // Refuses while a backend request is still in flight or while the host is not visible.
        if (closed || !foreground || host.isFinishing() || request != null) return false;
        clear();
        // The id must be "wx" plus 16 lowercase hex digits, so an id with uppercase hex is
        // rejected.
        if (appId == null || !appId.matches("wx[0-9a-f]{16}")) {
            status("OAUTH_PROVIDER_UNAVAILABLE");
            return false;
        }
        try {
            api = WXAPIFactory.createWXAPI(host, appId, true);
            api.setLogImpl(NO_SDK_LOG);
            if (!api.isWXAppInstalled()) {
                fail("OAUTH_WECHAT_NOT_INSTALLED");
                return false;
            }
        } catch (RuntimeException ignored) {
            fail("OAUTH_WECHAT_UNAVAILABLE");
            return false;
        }
        appIdToLaunch = appId;
        expiresAt = SystemClock.elapsedRealtime() + FLOW_LIFETIME_MS;
        // The flow is only marked as started once the WeChat app check has passed.
        main.postDelayed(timeout, FLOW_LIFETIME_MS);
        long owner = generation;
        status("OAUTH_STARTING");
        // status() may call the listener synchronously, and the listener can cancel or restart, so
        // ownership is checked again afterwards.
        if (!owns(owner)) return false;
        try {
            // If the host is in the background when the flow arrives, launch() returns early and
            // leaves appIdToLaunch set, so onResume opens WeChat later.
            request = client.start("wechat", domain, accountName, channel, intent,
                    new SocialLoginClient.Callback<SocialLoginClient.Flow>() {
                        @Override public void success(SocialLoginClient.Flow started) {
                            if (!owns(owner)) return;
                            request = null;
                            flow = started;
                            launch();
                        }

                        @Override public void failure(String error) {
                            if (owns(owner)) fail(error);
                        }
                    });
        } catch (IllegalArgumentException ignored) {
            fail("ACCOUNT_UNAUTHORIZED");
            return false;
        }
        return true;
    }

    void onResume() {
        if (closed) return;
        foreground = true;
        // A result that finished in the background is delivered once; clear() runs first so the
        // listener can start a new flow.
        if (completed != null) {
            SocialLoginClient.Result result = completed;
            String result_intent = completedIntent;
            clear();
            listener.onComplete(result_intent, result);
            return;
        }
        if (pendingStatus != null) {
            String status = pendingStatus;
            pendingStatus = null;
            status(status);
        }
        // A received code is redeemed first. A return from WeChat with no callback waits 1.5 s for
        // a late callback before counting as cancelled. Otherwise launch() opens WeChat only if a
        // launch is still pending.
        if (code != null) redeem(false);
        else if (waiting && leftForWechat) main.postDelayed(returnedWithoutCallback, 1500L);
        else launch();
    }

    void onPause() {
        foreground = false;
        // A pause while waiting means WeChat took the foreground.
        if (waiting) leftForWechat = true;
        main.removeCallbacks(returnedWithoutCallback);
    }

    boolean isActive() {
        // True from createWXAPI until clear(), or while a background result waits to be delivered.
        return api != null || completed != null;
    }

    boolean retry() {
        // Only redeems an existing code again, for example after OAUTH_NETWORK_ERROR was reported
        // as a status.
        if (closed || !foreground || code == null || flow == null) return false;
        redeem(false);
        return true;
    }

    void cancel() {
        if (isActive()) fail("OAUTH_CANCELLED");
    }

    @Override
    public void close() {
        closed = true;
        clear();
        client.close();
    }

    public static void handleCallback(Intent intent) {
        WechatLoginFlow target = pendingCallback == null ? null : pendingCallback.get();
        // Callbacks arriving when no flow is waiting are dropped.
        if (target == null || intent == null || target.api == null || !target.waiting) {
            return;
        }
        try {
            if (intent.getIntExtra("_wxapi_command_type", 0) != 1) return;
            target.api.handleIntent(intent, new IWXAPIEventHandler() {
                @Override public void onReq(BaseReq request) { }

                @Override public void onResp(BaseResp response) {
                    // Only authorisation responses reach accept(); any other response is ignored.
                    if (response instanceof SendAuth.Resp) {
                        target.accept((SendAuth.Resp) response);
                    }
                }
            });
        } catch (RuntimeException ignored) {
            // The foreground flow times out if a malformed callback cannot be validated.
        }
    }

    private void launch() {
        if (!foreground || host.isFinishing() || appIdToLaunch == null
                || flow == null || expired()) return;
        // appIdToLaunch is consumed, so each start() opens WeChat at most once.
        String appId = appIdToLaunch;
        appIdToLaunch = null;
        long owner = generation;
        status("OAUTH_WAITING_IN_WECHAT");
        if (!owns(owner)) return;
        SendAuth.Req authorization = new SendAuth.Req();
        authorization.scope = "snsapi_userinfo";
        authorization.state = flow.state;
        try {
            // waiting and pendingCallback are set before sendReq, so a callback that arrives at
            // once is accepted.
            waiting = true;
            pendingCallback = new WeakReference<>(this);
            if (!api.registerApp(appId)
                    || !api.sendReq(authorization, sent -> main.post(() -> {
                        if (!sent && waiting && owns(owner)) fail("OAUTH_WECHAT_UNAVAILABLE");
                    }))) {
                fail("OAUTH_WECHAT_UNAVAILABLE");
            }
        } catch (RuntimeException ignored) {
            fail("OAUTH_WECHAT_UNAVAILABLE");
        }
    }

    private void accept(SendAuth.Resp response) {
        // The response must carry this flow's state. Mismatched or late responses are ignored, and
        // so are duplicates, because waiting is already false.
        if (!waiting || flow == null || !flow.state.equals(response.state) || expired()) {
            return;
        }
        waiting = false;
        if (response.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
            fail("OAUTH_CANCELLED");
            return;
        }
        // The code must be 1 to 512 characters from letters, digits and "._~-".
        if (response.errCode != BaseResp.ErrCode.ERR_OK
                || response.code == null
                || !response.code.matches("[A-Za-z0-9._~-]{1,512}")) {
            fail("OAUTH_PROVIDER_REJECTED");
            return;
        }
        code = response.code;
        // In the background the code is kept, and onResume redeems it.
        if (foreground) redeem(false);
    }

    /**
     * resume=true polls through client.result without a status; false submits the code through
     * completeWechat and reports OAUTH_REDEEMING.
     */
    private void redeem(boolean resume) {
        if (!foreground || request != null || flow == null || code == null || expired()) return;
        long owner = generation;
        if (!resume) status("OAUTH_REDEEMING");
        if (!owns(owner)) return;
        SocialLoginClient.Callback<SocialLoginClient.Result> callback =
                new SocialLoginClient.Callback<SocialLoginClient.Result>() {
                    @Override public void success(SocialLoginClient.Result result) {
                        if (!owns(owner)) return;
                        request = null;
                        if ("pending".equals(result.status)) {
                            // In the background the poll stops here; onResume then submits the
                            // code again.
                            if (foreground) main.postDelayed(poll, 800L);
                            return;
                        }
                        // Accepted when the status is "complete" or a deletion proof is present;
                        // otherwise the server's error is reported, with null becoming
                        // OAUTH_FAILED.
                        if (!("complete".equals(result.status) || result.deletionProof != null)) {
                            fail(result.error);
                            return;
                        }
                        // A complete result must carry a user or a deletion proof.
                        if (result.user == null && result.deletionProof == null) {
                            fail("OAUTH_RESPONSE_INVALID");
                            return;
                        }
                        // Read before clear() sets flow to null.
                        String result_intent = flow.intent;
                        clear();
                        if (foreground) listener.onComplete(result_intent, result);
                        else {
                            completedIntent = result_intent;
                            completed = result;
                        }
                    }

                    @Override public void failure(String error) {
                        if (!owns(owner)) return;
                        request = null;
                        // Transient errors keep the flow and code, so retry() can redeem them
                        // again; any other error clears everything.
                        if ("OAUTH_TIMEOUT".equals(error) || "OAUTH_NETWORK_ERROR".equals(error)) {
                            status(error);
                        } else {
                            fail(error);
                        }
                    }
                };
        request = resume ? client.result(flow, callback)
                : client.completeWechat(flow, flow.state, code, callback);
    }

    private boolean owns(long owner) {
        // After close() every captured owner is treated as stale.
        return !closed && generation == owner;
    }

    private void finishAbandoned() {
        if (foreground && waiting) fail("OAUTH_CANCELLED");
    }

    private boolean expired() {
        // Past the deadline the flow fails immediately. expire() does nothing when expiresAt is 0,
        // which means the flow was already cleared.
        if (SystemClock.elapsedRealtime() < expiresAt) return false;
        expire();
        return true;
    }

    private void expire() {
        if (expiresAt != 0L) fail("OAUTH_FLOW_EXPIRED");
    }

    private void fail(String error) {
        clear();
        status(error == null ? "OAUTH_FAILED" : error);
    }

    private void status(String status) {
        if (closed) return;
        // In the background only the latest status is kept; each new one replaces the last.
        if (foreground) listener.onStatus(status);
        else pendingStatus = status;
    }

    private void clear() {
        // Bumped first, so callbacks from the old attempt cannot run against the reset state.
        generation++;
        main.removeCallbacks(timeout);
        main.removeCallbacks(poll);
        main.removeCallbacks(returnedWithoutCallback);
        // The static reference is cleared only if it points to this flow, leaving another
        // instance's pending callback alone.
        if (pendingCallback != null && pendingCallback.get() == this) pendingCallback = null;
        if (request != null) request.cancel();
        if (api != null) api.detach();
        api = null;
        request = null;
        flow = null;
        code = null;
        appIdToLaunch = null;
        completed = null;
        completedIntent = null;
        pendingStatus = null;
        expiresAt = 0L;
        leftForWechat = false;
        waiting = false;
    }
}
