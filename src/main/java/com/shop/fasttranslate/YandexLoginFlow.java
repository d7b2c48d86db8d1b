/*
 * Runs a browser-based Yandex sign-in or account-link flow for an Android activity. start asks the
 * login client for a flow, saves it to a secret store and opens its authorization URL in a
 * browser. handleIntent then takes a callback view intent carrying a 64-hex receipt, and
 * requestResult redeems that receipt, reporting progress through Listener.onStatus and the outcome
 * through onComplete. A generation counter tags every asynchronous callback, so clearing or
 * starting a newer request makes older callbacks do nothing. Work proceeds only in the foreground:
 * statuses and results that arrive in the background are held until onResume, and the saved record
 * lets restorePending resume the flow after a restart.
 */
package com.shop.fasttranslate;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONObject;

final class YandexLoginFlow implements AutoCloseable {
    /**
     * Five minutes; bounds both the elapsed-realtime deadline kept in memory and the wall-clock
     * expiry written to storage.
     */
    private static final long FLOW_LIFETIME_MS = 5 * 60_000L;

    interface Listener {
        void onStatus(String messageKey);
        void onComplete(String intent, SocialLoginClient.Result result);
    }

    /**
     * Called only when a saved link flow is restored; a throw here makes restorePending discard
     * the saved flow.
     */
    interface LinkContextProvider {
        LinkContext get() throws Exception;
    }

    static final class LinkContext {
        final String accountId;
        final CloudEndpointConfig config;
        final String credential;

        LinkContext(String accountId, CloudEndpointConfig config, String credential) {
            this.accountId = accountId;
            this.config = config;
            this.credential = credential;
        }
    }

    /**
     * Returned by restorePending so the caller can rebuild its screen with the saved intent,
     * account, language and browser-picker choice.
     */
    static final class RestoredFlow {
        final String intent;
        final String accountId;
        final String language;
        final boolean alternate;

        RestoredFlow(String intent, String accountId, String language,
                     boolean alternate) {
            this.intent = intent;
            this.accountId = accountId;
            this.language = language;
            this.alternate = alternate;
        }
    }

    private final Activity host;
    private final SocialLoginClient client;
    private final SecretStore pendingStore;
    private final Listener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One shared Runnable instance, so removeCallbacks cancels exactly the timeout that was
     * posted.
     */
    private final Runnable timeout = this::expire;

    /**
     * Non-null while a client call runs: the start call while flow is still null, and afterwards a
     * poll or a redemption.
     */
    private SocialLoginClient.Handle request;
    private SocialLoginClient.Flow flow;
    /**
     * Last JSON written to pendingStore; saveReceipts builds on it, so it must be set before any
     * receipt is saved.
     */
    private JSONObject pendingRecord;
    private String pendingStatus;
    private String completedIntent;
    /**
     * receipt is the one to redeem now; nextReceipt holds one that arrived while a redemption was
     * already running.
     */
    private String receipt;
    private String nextReceipt;
    /**
     * Result that arrived while in the background, kept with its intent until onResume delivers
     * it.
     */
    private SocialLoginClient.Result completed;
    private String browserPickerTitle;
    /**
     * Bumped by clearMemory and by each requestResult; callbacks compare their captured value
     * through owns.
     */
    private long generation;
    /**
     * Zero means no live flow, which expire and onResume check before treating the deadline as
     * passed.
     */
    private long expiresAt;
    private long wallExpiresAt;
    private boolean foreground;
    /**
     * True only while a request carrying a receipt is running.
     */
    private boolean redeeming;
    /**
     * Set once the user has left for the browser, so the next onResume polls for a result.
     */
    private boolean browserLeft;
    private boolean browserPending;
    private boolean closed;

    YandexLoginFlow(Activity host, Listener listener) {
        this.host = host;
        this.listener = listener;
        client = new SocialLoginClient();
        pendingStore = SecretStore.forYandexPendingFlow(host);
    }

    /**
     * Refuses while closed, backgrounded or finishing, or while a start or redemption is running;
     * a flow that is only waiting or polling is replaced through clear.
     */
    boolean start(String intent, String language, CloudEndpointConfig config,
                  String credential, String accountId, boolean alternate) {
        if (closed || !foreground || host.isFinishing()
                || (request != null && (flow == null || redeeming))) {
            return false;
        }
        // clear bumps generation and wipes the saved record, so the owner captured next identifies
        // this attempt alone.
        clear();
        if (alternate) {
            // A non-null title later also selects the alternate URL and a chooser in openBrowser;
            // "ru" gets one title, every other language the other.
            browserPickerTitle = "ru".equals(language) ? "Выберите браузер"
                    : "选择浏览器";
        }
        long owner = generation;
        expiresAt = SystemClock.elapsedRealtime() + FLOW_LIFETIME_MS;
        wallExpiresAt = System.currentTimeMillis() + FLOW_LIFETIME_MS;
        main.postDelayed(timeout, FLOW_LIFETIME_MS);
        status("OAUTH_STARTING");
        // status may call the listener at once, and the listener may cancel or restart; the owner
        // check stops this call if it did.
        if (!owns(owner)) return false;
        try {
            request = client.start("yandex", intent, language, config, credential,
                    new SocialLoginClient.Callback<SocialLoginClient.Flow>() {
                @Override public void success(SocialLoginClient.Flow started) {
                    if (!owns(owner)) return;
                    request = null;
                    flow = started;
                    // Saved before the browser opens so the flow can be restored if the process
                    // dies meanwhile; if the save fails the flow is dropped.
                    if (!savePending(started, accountId, language, alternate)) {
                        fail("OAUTH_LOCAL_SAVE_FAILED");
                        return;
                    }
                    // openBrowser launches now if in the foreground, otherwise the next onResume
                    // does.
                    browserPending = true;
                    openBrowser();
                }

                @Override public void failure(String code) {
                    if (owns(owner)) fail(code);
                }
            });
            return true;
        } catch (IllegalArgumentException credentialError) {
            fail("ACCOUNT_UNAUTHORIZED");
            return false;
        }
    }

    /**
     * Stores the credential's proof fingerprint, which restorePending compares, along with the
     * flow fields and the wall-clock expiry.
     */
    private boolean savePending(SocialLoginClient.Flow currentFlow, String accountId,
                                String language, boolean alternate) {
        try {
            JSONObject saved = new JSONObject()
                    .put("intent", currentFlow.intent)
                    .put("accountId", accountId)
                    .put("credentialProof", currentFlow.proofFingerprint())
                    .put("flowId", currentFlow.flowId)
                    .put("flowToken", currentFlow.flowToken)
                    .put("state", currentFlow.state)
                    .put("language", language)
                    .put("expiresAt", wallExpiresAt)
                    .put("alternate", alternate);
            pendingStore.setKey(saved.toString());
            pendingRecord = saved;
            return true;
        } catch (Exception saveError) {
            return false;
        }
    }

    /**
     * Works on a reparsed copy so a failed write leaves pendingRecord unchanged; a null
     * pendingRecord also ends in false, and org.json drops a key whose value is null.
     */
    private boolean saveReceipts(String currentReceipt, String waitingReceipt) {
        try {
            JSONObject updated = new JSONObject(pendingRecord.toString())
                    .put("receipt", currentReceipt)
                    .put("nextReceipt", waitingReceipt);
            pendingStore.setKey(updated.toString());
            pendingRecord = updated;
            return true;
        } catch (Exception saveError) {
            return false;
        }
    }

    /**
     * Any missing field, bad value, account mismatch or provider exception clears the saved flow
     * and returns null.
     */
    RestoredFlow restorePending(LinkContextProvider linkProvider,
                                boolean allowAccountlessSignIn) {
        if (closed || isActive()) return null;
        try {
            String encoded = pendingStore.getKey();
            if (encoded.isEmpty()) return null;
            JSONObject saved = new JSONObject(encoded);
            long expiresAtWall = saved.getLong("expiresAt");
            long remaining = expiresAtWall - System.currentTimeMillis();
            // Also rejects an expiry more than one lifetime ahead, as happens after the device
            // clock is set back.
            if (remaining <= 0L || remaining > FLOW_LIFETIME_MS) {
                throw new IllegalArgumentException("Expired Yandex flow");
            }
            String intent = saved.getString("intent");
            String accountId = saved.getString("accountId");
            String language = saved.getString("language");
            if (!"zh".equals(language) && !"ru".equals(language)) {
                throw new IllegalArgumentException("Invalid Yandex language");
            }
            LinkContext linkContext = null;
            // Link flows need the provider's account to match the saved one; sign-in flows need an
            // empty account and the caller's permission.
            if ("link".equals(intent)) {
                linkContext = linkProvider.get();
                if (linkContext == null || accountId.isEmpty()
                        || !accountId.equals(linkContext.accountId)) {
                    throw new IllegalArgumentException("Yandex link account changed");
                }
            } else if (!allowAccountlessSignIn || !accountId.isEmpty()) {
                throw new IllegalArgumentException("Yandex sign-in account changed");
            }
            SocialLoginClient.Flow restoredFlow = client.restoreYandexFlow(intent,
                    linkContext == null ? null : linkContext.config,
                    linkContext == null ? null : linkContext.credential, saved);
            // A fingerprint from the current credential that differs from the saved one means the
            // credential changed since the flow began.
            if (!restoredFlow.proofFingerprint().equals(
                    saved.getString("credentialProof"))) {
                throw new IllegalArgumentException("Yandex link credential changed");
            }
            boolean alternate = saved.getBoolean("alternate");
            flow = restoredFlow;
            pendingRecord = saved;
            receipt = storedReceipt(saved, "receipt");
            nextReceipt = storedReceipt(saved, "nextReceipt");
            // If only a queued receipt was saved it becomes the current one: saved {nextReceipt:
            // B} restores as receipt B with nothing queued.
            if (receipt == null) {
                receipt = nextReceipt;
                nextReceipt = null;
            }
            wallExpiresAt = expiresAtWall;
            // Carries the remaining wall time onto the monotonic clock: 90 000 ms left gives a
            // deadline 90 s from now.
            expiresAt = SystemClock.elapsedRealtime() + remaining;
            // Makes the next onResume redeem a saved receipt or poll the restored flow.
            browserLeft = true;
            main.postDelayed(timeout, remaining);
            return new RestoredFlow(intent, accountId, language, alternate);
        } catch (Exception restoreError) {
            clear();
            return null;
        }
    }

    /**
     * Order matters: a background completion is delivered first, then expiry, then any deferred
     * status, and only then is the next step resumed.
     */
    void onResume() {
        if (closed) return;
        foreground = true;
        if (completed != null) {
            SocialLoginClient.Result result = completed;
            String intent = completedIntent;
            clear();
            listener.onComplete(intent, result);
            return;
        }
        if (expiresAt != 0L
                && SystemClock.elapsedRealtime() >= expiresAt) {
            expire();
            return;
        }
        if (pendingStatus != null) {
            String messageKey = pendingStatus;
            pendingStatus = null;
            status(messageKey);
        }
        if (browserPending) openBrowser();
        else if (receipt != null) requestResult(true);
        else if (browserLeft && flow != null) requestResult(false);
        // Reset so only a pause after this point triggers another poll.
        browserLeft = false;
    }

    void onPause() {
        foreground = false;
        // Each pause after the browser was launched marks the flow so the following resume polls
        // once.
        if (flow != null && !browserPending) browserLeft = true;
    }

    /**
     * Returns true for any callback URI it recognizes and clears the intent data so a redelivered
     * intent is not handled twice.
     */
    boolean handleIntent(Intent intent) {
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) {
            return false;
        }
        URI callback = parseCallback(intent.getDataString());
        if (callback == null) return false;
        String callbackReceipt = callbackReceipt(callback);
        // Callbacks after close or after a held completion are consumed silently.
        if (closed || completed != null) {
            intent.setData(null);
            return true;
        }
        // Rejected when the receipt is malformed, no flow exists, or the browser was never opened
        // for it.
        if (callbackReceipt == null || flow == null || browserPending) {
            intent.setData(null);
            status("OAUTH_FLOW_INVALID");
            return true;
        }
        if (SystemClock.elapsedRealtime() >= expiresAt) {
            intent.setData(null);
            expire();
            return true;
        }
        // While a redemption is running, a new receipt is queued behind the current one.
        String primary = redeeming ? receipt : callbackReceipt;
        String queued = nextReceipt;
        // Traces: idle with new B gives receipt B and nothing queued; redeeming A and B arrives
        // gives A with B queued; A again keeps the existing queue.
        if (!callbackReceipt.equals(receipt)) {
            queued = redeeming ? callbackReceipt : null;
        }
        // Saved before updating memory so a restore sees the same pair.
        if (!saveReceipts(primary, queued)) {
            status("OAUTH_LOCAL_SAVE_FAILED");
            return true;
        }
        receipt = primary;
        nextReceipt = queued;
        intent.setData(null);
        // In the background the receipt waits for onResume to redeem it.
        if (foreground && !redeeming) requestResult(true);
        return true;
    }

    boolean isActive() {
        return request != null || flow != null || completed != null;
    }

    /**
     * Only a saved receipt can be retried; if its redemption is already running, true is returned
     * without a new request.
     */
    boolean retry() {
        if (closed || !foreground || receipt == null || flow == null) return false;
        if (request != null && redeeming) return true;
        if (SystemClock.elapsedRealtime() >= expiresAt) {
            expire();
            return false;
        }
        requestResult(true);
        return true;
    }

    void cancel() {
        boolean active = isActive();
        clear();
        // Status is reported only if something was actually running.
        if (active) status("OAUTH_CANCELLED");
    }

    /**
     * Sets browserPending false before launching so a later resume does not open the browser
     * again.
     */
    private void openBrowser() {
        if (!foreground || !browserPending || flow == null) return;
        if (SystemClock.elapsedRealtime() >= expiresAt) {
            expire();
            return;
        }
        SocialLoginClient.Flow openedFlow = flow;
        browserPending = false;
        status("OAUTH_OPENING_BROWSER");
        // The status listener may clear or restart the flow; a changed flow reference or close
        // stops the launch.
        if (flow != openedFlow || closed) return;
        try {
            String target = browserPickerTitle == null ? openedFlow.authorizationUrl
                    : SocialLoginClient.alternateYandexUrl(openedFlow.authorizationUrl,
                    openedFlow.state);
            Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(target));
            browser.addCategory(Intent.CATEGORY_BROWSABLE);
            host.startActivity(browserPickerTitle == null ? browser
                    : Intent.createChooser(browser, browserPickerTitle));
        } catch (ActivityNotFoundException | SecurityException browserError) {
            fail("OAUTH_BROWSER_UNAVAILABLE");
        } catch (IllegalArgumentException urlError) {
            fail("OAUTH_RESPONSE_INVALID");
        }
    }

    /**
     * completing true redeems the current receipt and false only polls; a running poll can be
     * replaced by a redemption, but nothing replaces a redemption and a poll never replaces any
     * request.
     */
    private void requestResult(boolean completing) {
        if (flow == null || !foreground
                || (request != null && (!completing || redeeming))) return;
        if (SystemClock.elapsedRealtime() >= expiresAt) {
            expire();
            return;
        }
        // The old request is cancelled and the generation bumped, so its callbacks fail owns and
        // are ignored.
        if (request != null) request.cancel();
        long owner = generation + 1L;
        generation = owner;
        redeeming = completing;
        status(completing ? "OAUTH_REDEEMING" : "OAUTH_CHECKING");
        if (!owns(owner)) return;
        request = client.result(flow, completing ? receipt : null,
                new SocialLoginClient.Callback<SocialLoginClient.Result>() {
            @Override public void success(SocialLoginClient.Result result) {
                if (!owns(owner)) return;
                request = null;
                redeeming = false;
                if ("complete".equals(result.status)
                        || result.deletionProof != null) {
                    String intent = flow.intent;
                    // A deletion proof is only accepted from a redeemed non-link flow.
                    boolean valid = result.deletionProof != null
                            ? completing && !"link".equals(intent)
                            : validCompletion(intent, completing, result);
                    if (!valid) {
                        fail("OAUTH_RESPONSE_INVALID");
                        return;
                    }
                    // In the background the timer is stopped so the flow cannot expire, and the
                    // result waits for onResume; the saved record stays until then.
                    if (foreground) {
                        clear();
                        listener.onComplete(intent, result);
                    } else {
                        main.removeCallbacks(timeout);
                        completedIntent = intent;
                        completed = result;
                    }
                } else if ("failed".equals(result.status)) {
                    fail(result.error);
                } else {
                    // Any other status means the user has not finished in the browser yet.
                    status("OAUTH_WAITING_IN_BROWSER");
                }
            }

            @Override public void failure(String code) {
                if (!owns(owner)) return;
                request = null;
                redeeming = false;
                if ("OAUTH_TIMEOUT".equals(code)
                        || "OAUTH_NETWORK_ERROR".equals(code)) {
                    status(code);
                } else if (completing && "OAUTH_FLOW_INVALID".equals(code)) {
                    receipt = nextReceipt;
                    nextReceipt = null;
                    saveReceipts(receipt, null);
                    if (receipt != null && foreground) requestResult(true);
                    else status(code);
                } else fail(code);
            }
        });
    }

    private boolean owns(long owner) {
        return !closed && generation == owner;
    }

    /**
     * A link only needs a redeemed result with a user; a sign-in also needs a session token the
     * client accepts.
     */
    private static boolean validCompletion(String intent, boolean redeemed,
                                           SocialLoginClient.Result result) {
        return redeemed && result.user != null && ("link".equals(intent)
                || SocialLoginClient.validSessionToken(result.sessionToken));
    }

    private void expire() {
        // A timeout that fires with no live flow does nothing, since clear zeroes expiresAt.
        if (expiresAt != 0L) fail("OAUTH_FLOW_EXPIRED");
    }

    private void fail(String code) {
        clear();
        // A null code reports the generic failure key.
        status(code == null ? "OAUTH_FAILED" : code);
    }

    /**
     * In the background only the latest status is kept for onResume.
     */
    private void status(String messageKey) {
        if (closed) return;
        if (foreground) listener.onStatus(messageKey);
        else pendingStatus = messageKey;
    }

    /**
     * close uses clearMemory alone, so a saved flow outlives the activity and can be restored;
     * clear also wipes the store.
     */
    private void clear() {
        clearMemory();
        pendingStore.clear();
    }

    private void clearMemory() {
        generation++;
        main.removeCallbacks(timeout);
        if (request != null) request.cancel();
        request = null;
        flow = null;
        pendingRecord = null;
        completedIntent = null;
        pendingStatus = null;
        receipt = null;
        nextReceipt = null;
        completed = null;
        expiresAt = 0L;
        wallExpiresAt = 0L;
        redeeming = false;
        browserLeft = false;
        browserPending = false;
        browserPickerTitle = null;
    }

    @Override public void close() {
        closed = true;
        clearMemory();
        client.close();
    }

    private static URI parseCallback(String value) {
        // Accepts only values of at most 512 characters with the app's scheme, authority "oauth"
        // and path "/yandex".
        if (value == null || value.length() > 512) return null;
        try {
            URI callback = new URI(value);
            return "wantranslate".equals(callback.getScheme())
                    && "oauth".equals(callback.getRawAuthority())
                    && "/yandex".equals(callback.getRawPath()) ? callback : null;
        } catch (URISyntaxException malformed) {
            return null;
        }
    }

    private static String callbackReceipt(URI callback) {
        // The query must be exactly receipt= followed by 64 lowercase hex digits, with no fragment
        // and no other parameters.
        String query = callback.getRawQuery();
        return callback.getRawFragment() != null || query == null
                || !query.matches("receipt=[a-f0-9]{64}") ? null
                : query.substring("receipt=".length());
    }

    private static String storedReceipt(JSONObject saved, String field) {
        // An absent or malformed saved receipt becomes null.
        String receipt = saved.optString(field, "");
        return receipt.matches("[a-f0-9]{64}") ? receipt : null;
    }
}
