/*
 * Builds and drives an account panel inside an Android activity, switching between a recharge
 * page, a profile page with legal, sign-out and deletion actions, and an account-details overview,
 * and rebuilding the views from scratch on every render. Every server call goes through request,
 * which allows one call at a time through the busy flag and stamps it with a generation number, so
 * cancel, a page switch or a timeout causes late replies to be dropped. The recharge flow loads
 * tiers, saves a random idempotency key to shared preferences before it posts an order, then opens
 * the native Alipay checkout, links an H5 cashier page, or offers a simulated confirm. It then
 * polls the order until it is paid, closed or expired. setClient and show both call cancel before
 * anything else, and results reach the owning screen through Host.
 */
package com.shop.fasttranslate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds one client and one set of views at a time. Its mutable fields are shared by the render,
 * request and payment paths, and the generation and nativePaymentOwner counters make stale
 * callbacks return without effect.
 */
final class AccountPortalUi {
    /**
     * Callbacks into the owning screen. russian() picks the language for every string built
     * through t, and allowNewAction gates button clicks and beginPayment. The three link methods
     * do nothing unless the host overrides them.
     */
    interface Host {
        boolean russian();
        String currentName();
        void accountChanged(@NonNull JSONObject account);
        void profileChanged(@NonNull String name);
        void deletionScheduled(@NonNull String deleteAfter);
        default void linkYandex(boolean reauthorize) {}
        default void linkSms(boolean reauthorize) {}
        default void linkWechat() {}
        void signedOut(boolean remoteRevoked);
        void returnToChat();
        default boolean allowNewAction() { return true; }
    }

    /**
     * After 18 seconds without a reply, the timeout posted by request cancels the client call and
     * reports ACCOUNT_TIMEOUT to the failure callback.
     */
    private static final long REQUEST_TIMEOUT_MS = 18_000;
    /**
     * How long the native checkout may stay open without reporting a result. After this, the order
     * is treated as UNAVAILABLE and the server is checked instead.
     */
    private static final long PAYMENT_UI_TIMEOUT_MS = 180_000;
    private static final int SELECTED_BONUS_RED = 0xFFFF757C;
    private static final int ALERT_RED = 0xFFCB3038;
    private static final int PROFILE_TOP_GAP_DP = 12;
    /**
     * Name of the preferences file for pending orders. Each entry is keyed by
     * client.storageScope(), so every scope keeps its own pending order.
     */
    private static final String CHECKOUT_PREFERENCES = "wan-account-checkout-v1";
    /**
     * Caps the server rounds in checkPaymentResult. Delays grow as 1 s times the attempt number,
     * so a run that keeps waiting makes 5 requests separated by 1, 2, 3 and 4 seconds.
     */
    private static final int MAX_PAYMENT_CHECKS = 5;

    private final Activity activity;
    private final Host host;
    private final LinearLayout root;
    private final LinearLayout body;
    private AccountPortalClient client;
    /**
     * Always one of "recharge", "profile" or "account-details", because show maps any other target
     * to "recharge".
     */
    private String page = "recharge";
    private boolean visible;
    /**
     * True while a request is in flight. request ignores new calls while it is set, and every
     * button built by button() ignores clicks.
     */
    private boolean busy;
    private boolean rechargeLoading;
    /**
     * Incremented by cancel, by each request and by a request timeout. Callbacks capture the value
     * they saw and return early once it has changed.
     */
    private int generation;
    /**
     * Set when the server reports that the quota is used up. It only adds the red notice on the
     * recharge page.
     */
    private boolean exhausted;
    private TextView exhaustionNotice;

    private JSONObject options;
    private JSONObject currentOrder;
    /**
     * Must be one of the three skus that renderRecharge and validRechargeOptions know.
     * restorePending can overwrite it from a saved entry.
     */
    private String selectedSku = "9.9";
    /**
     * pendingOrderId, pendingSaved, paymentKey and paymentKeyMethod mirror the saved preferences
     * entry. savePending, restorePending and clearPending are the only places that set them
     * together.
     */
    private String pendingOrderId;
    private boolean pendingSaved;
    private String paymentKey;
    private String paymentKeyMethod;
    private String rechargeError = "";
    private String lastSdkStatus = "";
    private AlipayAppCheckout nativeCheckout;
    private boolean nativePaymentRunning;
    private boolean checkingPayment;
    /**
     * Token bumped whenever a native checkout starts or is abandoned. The checkout result callback
     * and the timeout compare it with the value they captured.
     */
    private int nativePaymentOwner;
    private int paymentCheckAttempts;
    private Runnable paymentPoll;
    private Runnable nativePaymentTimeout;
    private JSONObject profile;
    private TextView status;
    /**
     * True only while the account-details overview is on screen. reset clears it, and
     * refreshProfile and profileLoadFailed do nothing without it.
     */
    private boolean profileOverview;
    private Button profileRetry;
    private Runnable requestTimeout;

    /**
     * root is a vertical column whose only child is a ScrollView that takes all remaining height
     * (height 0, weight 1), and every page renders into body inside it. showLegal relies on the
     * ScrollView being root's first child.
     */
    AccountPortalUi(@NonNull Activity activity, @NonNull Host host) {
        this.activity = activity;
        this.host = host;
        root = column();
        ScrollView scrollView = new ScrollView(activity);
        scrollView.setFillViewport(false);
        scrollView.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        body = column();
        body.setPadding(0, dp(10), 0, dp(8));
        scrollView.addView(body, new FrameLayout.LayoutParams(-1, -2));
        root.addView(scrollView, new LinearLayout.LayoutParams(-1, 0, 1));
    }

    @NonNull View view() { return root; }
    boolean isVisible() { return visible; }
    @NonNull String page() { return page; }

    /**
     * Cancels before swapping, so callbacks still pending on the old client are dropped and that
     * client is cancelled. It then discards cached options and the current order, reloads the
     * profile snapshot and the pending entry under the new client's scope, and re-renders if the
     * panel is visible.
     */
    void setClient(@Nullable AccountPortalClient nextClient) {
        cancel();
        client = nextClient;
        currentOrder = null;
        options = null;
        rechargeError = "";
        profile = client == null ? null : client.profileSnapshot();
        restorePending();
        if (visible) show(page, exhausted);
    }

    void hide() {
        visible = false;
        cancel();
    }

    /**
     * True while the native checkout is open or while a server check is running or scheduled.
     */
    boolean isPaymentInFlight() { return nativePaymentRunning || checkingPayment; }

    /**
     * Invalidates every outstanding callback. The generation bump stops request callbacks, payment
     * polls and profile retries, and the owner bump stops checkout results and the checkout
     * timeout. It also removes the posted runnables and closes the checkout. The saved pending
     * order is left in place, so it can still be resumed later.
     */
    private void cancel() {
        generation++;
        busy = false;
        rechargeLoading = false;
        clearRequestTimeout();
        nativePaymentOwner++;
        nativePaymentRunning = false;
        checkingPayment = false;
        if (nativeCheckout != null) {
            nativeCheckout.close();
            nativeCheckout = null;
        }
        if (nativePaymentTimeout != null) root.removeCallbacks(nativePaymentTimeout);
        if (paymentPoll != null) root.removeCallbacks(paymentPoll);
        paymentPoll = null;
        nativePaymentTimeout = null;
        if (client != null) client.cancel();
    }

    void show(@NonNull String target) {
        show(target, false);
    }

    /**
     * Cancels first so the new page never receives replies meant for the old one. For example,
     * show("settings", false) opens recharge. The recharge path rereads the pending entry before
     * loading options, so an order saved earlier is offered again.
     */
    void show(@NonNull String target, boolean exhaustedByServer) {
        cancel();
        visible = true;
        page = "profile".equals(target) || "account-details".equals(target)
            ? target : "recharge";
        exhausted = exhaustedByServer;
        if ("profile".equals(page) || "account-details".equals(page)) {
            renderProfile();
            if ("account-details".equals(page)) refreshProfile();
        } else {
            restorePending();
            loadRechargeOptions();
        }
    }

    /**
     * Has effect only on the recharge page. While a request is in flight it skips the render, and
     * the next renderRecharge reads the flag.
     */
    void markExhausted() {
        if (exhausted || !"recharge".equals(page)) return;
        exhausted = true;
        if (!busy) renderRecharge();
    }

    boolean showingExhaustion() {
        return exhausted && "recharge".equals(page);
    }

    /**
     * Hides the notice in place without re-rendering the page.
     */
    void clearExhausted() {
        exhausted = false;
        if (exhaustionNotice != null) exhaustionNotice.setVisibility(View.GONE);
    }

    /**
     * Returns ru when host.russian() is true and zh otherwise.
     */
    private String t(@NonNull String zh, @NonNull String ru) {
        return host.russian() ? ru : zh;
    }

    private int dp(float value) {
        return PreviewDialogStyle.dp(activity, value);
    }

    /**
     * Every render method calls this first. Dropping the view references keeps callbacks from
     * writing into views that are no longer attached, and it also turns profileOverview off.
     */
    private void reset() {
        body.removeAllViews();
        status = null;
        profileOverview = false;
        profileRetry = null;
        exhaustionNotice = null;
    }

    private void renderRecharge() {
        reset();
        if (exhausted) {
            exhaustionNotice = label(t(
                "翻译额度已用完。现在充值，或等明天领取免费额度。",
                "Лимит перевода исчерпан. Пополните баланс или дождитесь бесплатного лимита завтра."
            ), 12, true);
            exhaustionNotice.setTextColor(ALERT_RED);
            add(exhaustionNotice, 0);
        }
        add(label(t("选择金额", "Выберите сумму"), 13, true), exhausted ? 10 : 0);
        // A saved WeChat order can only be looked up (when its order id is known) or discarded,
        // because beginPayment accepts only alipay. Other methods get a continue button.
        if (pendingSaved) {
            add(muted(t("有一笔待完成订单", "Есть незавершённый заказ")), 7);
            if ("wechat".equals(paymentKeyMethod)) {
                if (pendingOrderId != null) {
                    add(button(t("查询原订单", "Проверить заказ"), true,
                        this::resumePayment), 7);
                } else {
                    add(button(t("重新选择支付方式", "Выбрать способ оплаты"), true, () -> {
                        clearPending();
                        renderRecharge();
                    }), 7);
                }
            } else {
                add(button(t("继续付款", "Продолжить оплату"), true, this::resumePayment), 7);
            }
            add(button(t("取消订单", "Отменить заказ"), false, () -> {
                clearPending();
                renderRecharge();
            }), 6);
        }

        LinearLayout choices = new LinearLayout(activity);
        String[] skus = {"9.9", "49.9", "299"};
        // Before options load, each button shows the sku itself and "—" as its bonus.
        for (int i = 0; i < skus.length; i++) {
            String sku = skus[i];
            JSONObject tier = tier(sku);
            // Worked example: a tier with amountCents 4990 and bonusAmountCents 500 gives "¥49.9"
            // and "赠 ¥5". In Russian it gives "¥49,9" and "Бонус ¥5", because money(500) strips
            // "5.00" to "5".
            long bonusCents = tier == null ? 0 : tier.optLong("bonusAmountCents");
            String bonus = tier == null ? "—" : bonusCents > 0
                ? t("赠 ¥", "Бонус ¥") + localizedMoney(bonusCents)
                : t("无赠送", "Без бонуса");
            String amount = tier == null ? sku : money(tier.optLong("amountCents"));
            if (host.russian()) amount = amount.replace('.', ',');
            String displayLabel = "¥" + amount + "\n";
            boolean selected = selectedSku.equals(sku);
            String text = displayLabel + bonus;
            // Switching tiers is refused while an order is pending. Otherwise it drops paymentKey,
            // so the next payment gets a fresh idempotency key for the new amount instead of
            // reusing the one tied to the old amount.
            Button choice = button(text, selected, () -> {
                if (pendingSaved) {
                    AppNotice.show(activity, t(
                        "请先完成或取消待付款订单",
                        "Сначала завершите или отмените заказ"
                    ));
                    return;
                }
                if (busy) return;
                selectedSku = sku;
                paymentKey = null;
                renderRecharge();
            });
            // Colors only the bonus text after the newline, because the span starts at
            // displayLabel.length(). The selected button uses SELECTED_BONUS_RED and the others
            // use ALERT_RED.
            if (bonusCents > 0) {
                SpannableString styled = new SpannableString(text);
                styled.setSpan(
                    new ForegroundColorSpan(selected ? SELECTED_BONUS_RED : ALERT_RED),
                    displayLabel.length(),
                    styled.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                );
                choice.setText(styled);
            }
            choice.setTextSize(host.russian() ? 11 : 12);
            LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(0, dp(76), 1);
            // Weight 1 with width 0 splits the row into equal thirds, and every button after the
            // first gets a 7 dp gap.
            if (i > 0) params.leftMargin = dp(7);
            choices.addView(choice, params);
        }
        add(choices, 8);

        JSONObject selectedTier = selectedTier();
        String credits = selectedTier == null ? "—" : amount(selectedTier.opt("totalCredits"));
        add(label(t("到账翻译额度：", "Будет зачислено: ") + credits, 12, false), 10);
        add(label(t("选择支付方式", "Выберите способ оплаты"), 13, true), 16);

        LinearLayout paymentOptions = new LinearLayout(activity);
        paymentOptions.setBaselineAligned(false);
        Button alipayButton = paymentButton(t("支付宝", "Alipay"), false, "alipay", () ->
            beginPayment("alipay"));
        // Enabled only when checkout is available, nothing is in flight, no order is pending and
        // the options list alipay.
        alipayButton.setEnabled(checkoutAvailable()
            && !busy && !pendingSaved && paymentMethodAvailable("alipay"));
        alipayButton.setTag("payment-method-alipay");
        paymentOptions.addView(alipayButton, new LinearLayout.LayoutParams(-1, dp(46)));
        add(paymentOptions, 8);

        // Appears only after options have loaded, so it is not shown while loading or after a
        // first failure.
        if (options != null && !checkoutAvailable()) {
            add(muted(t(
                "充值暂不可用，请稍后再试",
                "Пополнение временно недоступно"
            )), 8);
        }
        // Priority: the loading text first, then "not loaded" when there is no error and no
        // options, and otherwise rechargeError. After a successful load that error is empty, so
        // the status line is blank.
        status = muted(rechargeLoading
            ? t("正在读取充值方案…", "Загружаем варианты пополнения…")
            : rechargeError.isEmpty() && options == null
            ? t("充值方案暂未加载", "Варианты пополнения не загружены")
            : rechargeError);
        add(status, 8);
        // After a failed refresh with cached options, the old tiers stay visible and this reload
        // button is added below them.
        if (!rechargeLoading && (options == null || !rechargeError.isEmpty())) {
            add(button(t("重新读取充值方案", "Загрузить снова"), false,
                this::loadRechargeOptions), 7);
        }
    }

    /**
     * Renders after the request is issued, so the page is built while busy is true and the pay
     * button comes up disabled. The success callback renders again with the loaded options.
     */
    private void loadRechargeOptions() {
        if (!visible || !"recharge".equals(page) || busy) return;
        rechargeLoading = true;
        rechargeError = "";
        request("GET", "/v1/account/recharge/options", null, response -> {
            if (!validRechargeOptions(response)) {
                rechargeLoadFailed("ACCOUNT_RESPONSE_INVALID");
                return;
            }
            options = response;
            rechargeLoading = false;
            renderRecharge();
        }, this::rechargeLoadFailed);
        renderRecharge();
    }

    /**
     * Every one of the three skus must appear, and the first tier matching each one needs a
     * positive amountCents and a totalCredits that parses to a positive BigDecimal. A missing
     * totalCredits becomes the string "null", whose NumberFormatException marks the tier invalid.
     */
    private boolean validRechargeOptions(@Nullable JSONObject response) {
        JSONArray tiers = response == null ? null : response.optJSONArray("tiers");
        if (tiers == null) return false;
        String[] required = {"9.9", "49.9", "299"};
        for (String sku : required) {
            boolean found = false;
            for (int i = 0; i < tiers.length(); i++) {
                JSONObject tier = tiers.optJSONObject(i);
                if (tier == null || !sku.equals(tier.optString("sku"))) continue;
                try {
                    found = tier.optLong("amountCents") > 0
                        && new BigDecimal(String.valueOf(tier.opt("totalCredits"))).signum() > 0;
                } catch (NumberFormatException ignored) {
                    found = false;
                }
                break;
            }
            if (!found) return false;
        }
        return true;
    }

    /**
     * Keeps options from an earlier load and says it is showing them. Without them, any error
     * containing TIMEOUT (such as ACCOUNT_TIMEOUT from request) gets the timeout wording, and
     * anything else gets the generic wording.
     */
    private void rechargeLoadFailed(@NonNull String error) {
        rechargeLoading = false;
        rechargeError = options != null
            ? t("暂未刷新，正在显示上次的充值方案",
                "Показаны варианты последней загрузки")
            : error.contains("TIMEOUT")
            ? t("充值方案加载超时，请重试",
                "Время загрузки истекло. Попробуйте снова")
            : t("充值方案加载失败，请重试",
                "Не удалось загрузить варианты. Попробуйте снова");
        renderRecharge();
    }

    private @Nullable JSONObject selectedTier() {
        return tier(selectedSku);
    }

    /**
     * Returns the first tier whose sku matches, or null when options have not loaded or the sku is
     * absent.
     */
    private @Nullable JSONObject tier(@NonNull String sku) {
        JSONArray tiers = options == null ? null : options.optJSONArray("tiers");
        if (tiers == null) return null;
        for (int i = 0; i < tiers.length(); i++) {
            JSONObject tier = tiers.optJSONObject(i);
            if (tier != null && sku.equals(tier.optString("sku"))) return tier;
        }
        return null;
    }

    /**
     * A pending order is resumed instead of creating a second one. The key is reused while the
     * method is unchanged, so a retried POST carries the same idempotencyKey.
     */
    private void beginPayment(@NonNull String paymentMethod) {
        if (!"alipay".equals(paymentMethod)) return;
        if (!host.allowNewAction() || busy || nativePaymentRunning
            || !checkoutAvailable()
            || !paymentMethodAvailable(paymentMethod)) return;
        if (pendingSaved) {
            resumePayment();
            return;
        }
        if (paymentKey == null || !paymentMethod.equals(paymentKeyMethod)) {
            paymentKey = UUID.randomUUID().toString();
            paymentKeyMethod = paymentMethod;
        }
        // The key is written to preferences before the POST, so if the process dies mid-request,
        // restorePending can repeat it with the same key. If the write fails, no order is
        // requested.
        if (!savePending(null)) {
            notice("ACCOUNT_STORAGE_ERROR");
            return;
        }
        createOrResumeOrder(paymentMethod);
    }

    /**
     * With a known order id this re-reads the order. Without one it repeats the POST using the
     * stored key and method, and selectedSku was restored from the same entry.
     */
    private void resumePayment() {
        if (busy || !pendingSaved || paymentKeyMethod == null) return;
        if ("wechat".equals(paymentKeyMethod)) {
            if (pendingOrderId != null) refreshOrder();
            else AppNotice.show(activity, t(
                "微信支付暂未开放，请重新选择支付方式。",
                "Оплата WeChat пока недоступна. Выберите другой способ оплаты."
            ));
            return;
        }
        if (pendingOrderId != null) refreshOrder();
        else createOrResumeOrder(paymentKeyMethod);
    }

    /**
     * && binds tighter than ||, so mockEnabled alone is enough. Otherwise realPaymentEnabled must
     * be true and paymentMode must be app or h5. For example, realPaymentEnabled true with
     * paymentMode "web" gives false.
     */
    private boolean checkoutAvailable() {
        return options != null
            && (options.optBoolean("mockEnabled", false)
            || options.optBoolean("realPaymentEnabled", false)
            && ("app".equals(options.optString("paymentMode"))
            || "h5".equals(options.optString("paymentMode"))));
    }

    /**
     * When paymentMethods is present the method must be listed in it. When the array is absent,
     * availability falls back to mockEnabled.
     */
    private boolean paymentMethodAvailable(@NonNull String method) {
        if (options == null) return false;
        JSONArray methods = options.optJSONArray("paymentMethods");
        if (methods != null) {
            for (int i = 0; i < methods.length(); i++) {
                if (method.equals(methods.optString(i))) return true;
            }
            return false;
        }
        return options.optBoolean("mockEnabled", false);
    }

    /**
     * After acceptOrder, a real pending order carrying a valid app order string is launched on the
     * next main-loop pass. optBoolean defaults "simulated" to true, so an order without that field
     * is never launched. The posted launch is skipped if anything bumped generation in between.
     */
    private void createOrResumeOrder(@NonNull String method) {
        if (!"alipay".equals(method)) return;
        String key = paymentKey;
        request("POST", "/v1/account/recharge/orders", json(
            "sku", selectedSku,
            "paymentMethod", method,
            "idempotencyKey", key
        ), response -> {
            acceptOrder(response);
            if (visible && currentOrder != null
                    && "pending".equals(currentOrder.optString("status"))
                    && !currentOrder.optBoolean("simulated", true)
                    && appPaymentOrder() != null) {
                int expectedGeneration = generation;
                root.post(() -> {
                    if (visible && generation == expectedGeneration) launchAppPayment();
                });
            }
        });
    }

    private void refreshOrder() {
        if (busy || pendingOrderId == null) return;
        request("GET", "/v1/account/recharge/orders/" + pendingOrderId, null, this::acceptOrder);
    }

    /**
     * The order id must match [A-Za-z0-9_-]{1,100} before anything is stored. A paid order
     * (simulated, or confirmed by PaymentCheckoutPolicy) stops polling, clears the quota notice
     * and the pending entry, and informs the host. A pending order is saved with its id, and
     * closed or expired orders drop the pending entry. Any other status shows a notice and keeps
     * the pending state.
     */
    private void acceptOrder(@NonNull JSONObject response) {
        JSONObject order = response.optJSONObject("order");
        if (order == null || !order.optString("id").matches("[A-Za-z0-9_-]{1,100}")) {
            notice("ACCOUNT_RESPONSE_INVALID");
            return;
        }
        currentOrder = order;
        // "simulated" defaults to false when computing simulatedPaid, but it is passed with a
        // default of true to confirmedRealPayment.
        boolean simulatedPaid = order.optBoolean("simulated", false)
            && "simulated_paid".equals(order.optString("status"));
        boolean confirmedReal = PaymentCheckoutPolicy.confirmedRealPayment(
            order.optString("status"),
            order.optBoolean("paymentVerified", false),
            order.optBoolean("simulated", true)
        );
        if (simulatedPaid || confirmedReal) {
            checkingPayment = false;
            if (paymentPoll != null) root.removeCallbacks(paymentPoll);
            paymentPoll = null;
            exhausted = false;
            clearPending();
            host.accountChanged(response);
            renderPaymentComplete();
        } else if ("pending".equals(order.optString("status"))) {
            // Saving the order id lets a later restorePending look the order up by GET instead of
            // posting again.
            if (!savePending(order.optString("id"))) {
                notice("ACCOUNT_STORAGE_ERROR");
                return;
            }
            renderCheckout();
        } else if ("closed".equals(order.optString("status"))
                || "expired".equals(order.optString("status"))) {
            clearPending();
            checkingPayment = false;
            renderRecharge();
            notice("PAYMENT_ORDER_EXPIRED");
        } else {
            notice("PAYMENT_ORDER_UNAVAILABLE");
        }
    }

    /**
     * Returns the order string only for a non-simulated alipay order whose payment has mode app,
     * provider alipay and an order string accepted by PaymentCheckoutPolicy, and null otherwise.
     * Both the auto-launch and renderCheckout use it to pick the app-payment layout.
     */
    private @Nullable String appPaymentOrder() {
        JSONObject payment = currentOrder == null
            ? null : currentOrder.optJSONObject("payment");
        String orderString = payment == null
            ? null : payment.optString("orderString", "");
        return currentOrder != null
            && "alipay".equals(currentOrder.optString("paymentMethod"))
            && !currentOrder.optBoolean("simulated", true)
            && payment != null
            && "app".equals(payment.optString("mode"))
            && "alipay".equals(payment.optString("provider"))
            && PaymentCheckoutPolicy.validAlipayOrder(orderString)
            ? orderString : null;
    }

    /**
     * Any scheduled poll is stopped first so it cannot run while the checkout is open. The owner
     * token, storage scope and order id are captured so that a result arriving after a cancel, a
     * client swap or a different order is ignored.
     */
    private void launchAppPayment() {
        if (!visible || busy || nativePaymentRunning
            || currentOrder == null || client == null) return;
        String orderString = appPaymentOrder();
        if (orderString == null
            || !"pending".equals(currentOrder.optString("status"))) {
            notice("PAYMENT_ORDER_UNAVAILABLE");
            return;
        }
        if (paymentPoll != null) root.removeCallbacks(paymentPoll);
        checkingPayment = false;
        paymentPoll = null;

        int owner = ++nativePaymentOwner;
        String scope = client.storageScope();
        String orderId = currentOrder.optString("id");
        // The checkout object is reused across launches until cancel or the timeout closes it.
        if (nativeCheckout == null) nativeCheckout = new AlipayAppCheckout(activity);
        nativePaymentRunning = true;
        lastSdkStatus = "";
        if (status != null) status.setText(t("正在打开支付宝…", "Открываем Alipay…"));
        boolean started = nativeCheckout.start(orderString, resultStatus -> {
            if (!visible || owner != nativePaymentOwner
                    || client == null || !scope.equals(client.storageScope())
                    || currentOrder == null
                    || !orderId.equals(currentOrder.optString("id"))) return;
            // A result restarts the server check from attempt zero, with the checkout's status
            // string kept for PaymentCheckoutPolicy to judge.
            nativePaymentRunning = false;
            if (nativePaymentTimeout != null) root.removeCallbacks(nativePaymentTimeout);
            nativePaymentTimeout = null;
            lastSdkStatus = resultStatus;
            checkingPayment = true;
            paymentCheckAttempts = 0;
            checkPaymentResult();
        });
        // When the checkout does not start, no timeout is posted and the order stays pending for a
        // manual check.
        if (!started) {
            nativePaymentRunning = false;
            if (status != null) status.setText(t(
                "支付窗口暂未就绪，请稍后重试或查询到账结果",
                "Окно оплаты пока недоступно. Повторите попытку или проверьте зачисление."
            ));
            return;
        }
        // If no result arrives in time, bumping the owner makes a late result be ignored. The
        // checkout is then closed and the server is asked about the order, with the status set to
        // UNAVAILABLE.
        nativePaymentTimeout = () -> {
            if (!visible || owner != nativePaymentOwner || !nativePaymentRunning) return;
            nativePaymentOwner++;
            nativePaymentRunning = false;
            nativePaymentTimeout = null;
            if (nativeCheckout != null) {
                nativeCheckout.close();
                nativeCheckout = null;
            }
            lastSdkStatus = "UNAVAILABLE";
            checkingPayment = true;
            paymentCheckAttempts = 0;
            checkPaymentResult();
        };
        root.postDelayed(nativePaymentTimeout, PAYMENT_UI_TIMEOUT_MS);
    }

    /**
     * Requires a saved order id, which it captures and compares with the id in the reply. The
     * attempt count increments before each request.
     */
    private void checkPaymentResult() {
        if (!visible || busy || nativePaymentRunning
                || client == null || pendingOrderId == null) return;
        checkingPayment = true;
        paymentPoll = null;
        paymentCheckAttempts++;
        String orderId = pendingOrderId;
        if (status != null) status.setText(t("正在核对支付结果…", "Проверяем результат оплаты…"));
        request("GET", "/v1/account/recharge/orders/" + orderId, null, response -> {
            JSONObject order = response.optJSONObject("order");
            if (order == null || !orderId.equals(order.optString("id"))) {
                checkingPayment = false;
                notice("ACCOUNT_RESPONSE_INVALID");
                return;
            }
            acceptOrder(response);
            // acceptOrder clears pendingSaved for paid, closed and expired orders, so this branch
            // runs only while the order really is still pending.
            if (pendingSaved && currentOrder != null
                    && "pending".equals(currentOrder.optString("status"))) {
                if (PaymentCheckoutPolicy.shouldWaitForServer(lastSdkStatus)
                        && paymentCheckAttempts < MAX_PAYMENT_CHECKS) {
                    int expectedGeneration = generation;
                    paymentPoll = () -> {
                        if (visible && generation == expectedGeneration && !busy)
                            checkPaymentResult();
                    };
                    if (status != null) status.setText(t(
                        "正在确认到账，请稍候…",
                        "Ожидаем подтверждения зачисления…"
                    ));
                    // The delay is 1 s times the attempts made so far, so the first retry waits 1
                    // s and the fourth waits 4 s.
                    root.postDelayed(paymentPoll, 1_000L * paymentCheckAttempts);
                } else {
                    checkingPayment = false;
                    // A last status of "6001" selects the first message, and any other status
                    // selects the second.
                    if (status != null) status.setText("6001".equals(lastSdkStatus)
                        ? t("已取消付款。若已扣款，请查询到账结果。",
                            "Оплата отменена. Если деньги списаны, проверьте зачисление.")
                        : t("暂未确认到账，可稍后查询；请勿重复付款",
                            "Зачисление ещё не подтверждено. Проверьте позже; не оплачивайте повторно."));
                }
            } else {
                checkingPayment = false;
            }
        }, error -> {
            checkingPayment = false;
            notice(error);
        });
    }

    /**
     * currentOrder must be non-null. Branches are tried in order: WeChat, a stale simulated order
     * while mock is off, a simulated confirm, native app payment, an H5 cashier link, and finally
     * an unavailable message.
     */
    private void renderCheckout() {
        reset();
        String method = currentOrder.optString("paymentMethod");
        add(label("wechat".equals(method) ? "WeChat Pay" : "Alipay", 17, true), 8);
        add(label("¥" + money(currentOrder.optLong("amountCents")), 28, true), 12);
        if ("wechat".equals(method)) {
            add(muted(t(
                "微信支付暂未开放，旧订单仍可查询到账结果。",
                "Оплата WeChat пока недоступна. Зачисление по прежнему заказу можно проверить."
            )), 12);
            add(button(t("查询到账结果", "Проверить зачисление"), false,
                this::refreshOrder), 10);
            add(button(t("重新选择", "Выбрать заново"), false, () -> {
                clearPending();
                renderRecharge();
            }), 7);
            return;
        }

        // "simulated" defaults to false here, so an order without the flag goes on to the
        // real-payment branches.
        if (currentOrder.optBoolean("simulated", false)
            && options != null && !options.optBoolean("mockEnabled", false)) {
            add(muted(t(
                "旧测试订单已停用，请重新选择金额",
                "Старый тестовый заказ отключён. Выберите сумму заново."
            )), 12);
            add(button(t("重新选择", "Выбрать заново"), true, () -> {
                clearPending();
                renderRecharge();
            }), 10);
            return;
        }
        if (currentOrder.optBoolean("simulated", false)) {
            add(muted(t("模拟支付，不扣款", "Тест, без списания")), 12);
            add(button(t("确认", "Подтвердить"), true, () -> {
                if (busy || currentOrder == null) return;
                // The reply must show status simulated_paid. The host is informed before the
                // pending entry is cleared and the completion page is shown.
                request("POST", "/v1/account/recharge/orders/"
                    + currentOrder.optString("id") + "/simulate",
                    json("confirm", true), response -> {
                    JSONObject order = response.optJSONObject("order");
                    if (order == null
                        || !"simulated_paid".equals(order.optString("status"))) {
                        notice("ACCOUNT_RESPONSE_INVALID");
                        return;
                    }
                    host.accountChanged(response);
                    clearPending();
                    currentOrder = order;
                    renderPaymentComplete();
                });
            }), 18);
            add(button(t("取消，重新选择", "Отмена, выбрать заново"), false, () -> {
                if (busy) return;
                clearPending();
                renderRecharge();
            }), 7);
            // The status line is created last on each checkout layout, so request and notice write
            // their messages into it.
            status = muted("");
            add(status, 8);
            return;
        }
        if (appPaymentOrder() != null) {
            add(paymentButton(t("打开支付宝付款", "Оплатить через Alipay"), true,
                "alipay", this::launchAppPayment), 18);
            // Resets the stored checkout status and the attempt count, so this manual check starts
            // a fresh round.
            add(button(t("查询到账结果", "Проверить зачисление"), false, () -> {
                lastSdkStatus = "";
                paymentCheckAttempts = 0;
                checkPaymentResult();
            }), 8);
            // Stops any scheduled poll before clearing the pending entry, so a poll cannot fire
            // for an order that has been given up.
            add(button(t("重新选择", "Выбрать заново"), false, () -> {
                checkingPayment = false;
                if (paymentPoll != null) root.removeCallbacks(paymentPoll);
                paymentPoll = null;
                clearPending();
                renderRecharge();
            }), 7);
            status = muted(t(
                "支付后自动核对到账结果",
                "После оплаты зачисление проверится автоматически"
            ));
            add(status, 10);
            return;
        }
        // A cashier URL is used only for h5 mode, and only as returned by
        // PaymentCheckoutPolicy.safeCashierUrl checked against the client's relay base URL. A null
        // result shows the unavailable message.
        JSONObject payment = currentOrder.optJSONObject("payment");
        String cashierUrl = payment != null && "h5".equals(payment.optString("mode"))
            && client != null
            ? PaymentCheckoutPolicy.safeCashierUrl(
                client.relayBaseUrl(), payment.optString("url"))
            : null;
        if (cashierUrl == null) {
            status = muted(t("支付渠道尚未就绪", "Способ оплаты пока недоступен"));
            add(status, 12);
            return;
        }
        String url = cashierUrl;
        add(paymentButton(t("前往支付", "Перейти к оплате"), true, method, () -> {
            try {
                // startActivity throws ActivityNotFoundException, a RuntimeException, when nothing
                // can open the URL. That case becomes a notice.
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (RuntimeException ignored) {
                notice("PAYMENT_BROWSER_UNAVAILABLE");
            }
        }), 18);
        add(button(t("已付款，刷新结果", "Проверить оплату"), false,
            this::refreshOrder), 8);
        status = muted(t(
            "到账以支付确认结果为准",
            "Зачисление после подтверждения платежа"
        ));
        add(status, 10);
    }

    /**
     * The credited amount comes from currentOrder.totalCredits through amount(), which shows "—"
     * if it is missing. The last button goes through show(), so it cancels and reloads the
     * options.
     */
    private void renderPaymentComplete() {
        reset();
        add(label(t("额度已到账", "Лимит зачислен"), 18, true), 12);
        add(label(amount(currentOrder.opt("totalCredits"))
            + t(" 翻译额度", " единиц перевода"), 20, true), 8);
        add(button(t("返回聊天", "Вернуться в чат"), true, host::returnToChat), 18);
        add(button(t("继续查看充值方案", "Смотреть варианты пополнения"), false,
            () -> show("recharge")), 8);
    }

    /**
     * The profile page holds only the legal, sign-out and delete actions. Everything after the
     * early return builds the account-details overview.
     */
    private void renderProfile() {
        reset();
        if ("profile".equals(page)) {
            add(row(t("用户协议与隐私政策", "Условия и конфиденциальность"),
                this::showLegal), 12);
            add(button(t("退出登录", "Выйти"), false, this::prepareExit), 14);
            add(button(t("立即注销", "Удалить аккаунт"), false,
                this::confirmDeletion), 7);
            return;
        }

        profileOverview = true;
        // Falls back to host.currentName() when there is no profile or no name field, and shows
        // "—" when the name is null or empty.
        String name = profile == null ? host.currentName()
            : profile.optString("name", host.currentName());
        if (name == null || name.isEmpty()) name = "—";
        String displayName = t("昵称", "Имя") + "  " + name;
        JSONObject review = profile == null
            ? null : profile.optJSONObject("nicknameReview");
        // Without a loaded profile the name is a card that cannot be tapped, so editing is only
        // possible after a profile has arrived.
        add(profile == null
            ? profileCard(displayName, "", null)
            : row(displayName, this::editName), 12);
        if (review != null
                && ("rejected".equals(review.optString("state"))
                || "needs_review".equals(review.optString("state")))) {
            TextView nicknameStatus = muted("rejected".equals(review.optString("state"))
                ? NicknameInputPolicy.feedback("NICKNAME_" + review.optString("reasonCode"), host.russian())
                : t(
                "此昵称审核通过后才能显示在大市场。点击上方昵称，保存即可审核。",
                "Имя появится в объявлениях после проверки. Нажмите на имя выше и сохраните его для проверки."
            ));
            nicknameStatus.setTag("nickname-review-status");
            add(nicknameStatus, 5);
        }
        // A loaded profile with no smsLinked field gets no phone card at all, while a missing
        // profile gets placeholder cards.
        if (profile == null) {
            add(profileCard(t("手机号", "Номер телефона"),
                t("绑定状态待核对", "Привязка пока не проверена"), null), 7);
            add(profileCard("Yandex ID",
                t("绑定状态待核对", "Привязка пока не проверена"), null), 7);
        } else if (profile.has("smsLinked")) {
            if (profile.optBoolean("smsLinked")) {
                Object last4 = profile.opt("smsPhoneLast4");
                // Only a String of exactly four digits is shown. For example, "1234" displays as
                // "+86 *******1234", and 1234 sent as a number is not shown.
                boolean phoneShown = last4 instanceof String
                    && ((String) last4).matches("[0-9]{4}");
                // Without the last digits, the number can only be re-verified when SMS sign-in is on
                boolean canVerify = !phoneShown
                    && profile.optBoolean("smsSigninEnabled");
                String phoneLabel = phoneShown ? "+86 *******" + last4
                    : canVerify ? t("已绑定 · 点击验证原号码",
                    "Привязан · Подтвердить номер")
                    : t("已绑定", "Привязан");
                add(profileCard(t("手机号", "Номер телефона"), phoneLabel,
                    canVerify ? () -> host.linkSms(true) : null), 7);
            } else {
                add(row(t("绑定手机号", "Привязать номер телефона"),
                    () -> host.linkSms(false)), 7);
            }
        }

        if (profile != null && profile.has("yandexLinked")) {
            if (profile.optBoolean("yandexLinked")) {
                String login = profile.optString("yandexLogin", "");
                // A login that does not match the pattern is hidden, and the card instead becomes
                // tappable to link again.
                boolean shown = login.matches(
                    "[A-Za-z][A-Za-z0-9.-]{0,63}"
                );
                add(profileCard("Yandex ID",
                    shown ? t("已绑定 · ", "Привязан · ") + login
                        : t("已绑定 · 点击核对账号", "Привязан · Проверить аккаунт"),
                    shown ? null : () -> host.linkYandex(false)), 7);
            } else {
                add(row(t("绑定 Yandex ID", "Привязать Яндекс ID"),
                    () -> host.linkYandex(false)), 7);
            }
        }
        if (profile != null && profile.optBoolean("wechatLinked")) {
            add(label(t("微信 · 已绑定", "WeChat · привязан"), 14, false), 10);
        }

        // The status line is visible only while the profile is still unknown. The retry row stays
        // hidden until a load fails.
        status = muted(profile == null
            ? t("正在读取资料…", "Загружаем профиль…") : "");
        status.setVisibility(profile == null ? View.VISIBLE : View.GONE);
        add(status, 8);
        profileRetry = row(t("刷新资料", "Обновить профиль"), this::refreshProfile);
        profileRetry.setVisibility(View.GONE);
        add(profileRetry, 7);
    }

    /**
     * Works only on the overview with a client and no request in flight.
     */
    void refreshProfile() {
        if (!visible || !profileOverview || busy || client == null) return;
        loadProfile(true);
    }

    /**
     * The first call passes allowRetry true. A temporary error retries once with false, so a
     * refresh makes at most two requests. A reply without a profile object never retries.
     */
    private void loadProfile(boolean allowRetry) {
        profileRetry.setVisibility(View.GONE);
        request("GET", "/v1/account/profile", null, response -> {
            JSONObject nextProfile = response.optJSONObject("profile");
            if (nextProfile == null) {
                profileLoadFailed("ACCOUNT_RESPONSE_INVALID", false);
                return;
            }
            profile = nextProfile;
            host.accountChanged(response);
            renderProfile();
        }, error -> profileLoadFailed(error, allowRetry));
    }

    /**
     * Example: ACCOUNT_TIMEOUT on the first try schedules a retry after 400 ms. A second timeout
     * shows the message and the retry row, and the wording depends on whether an older profile is
     * cached.
     */
    private void profileLoadFailed(@NonNull String error, boolean allowRetry) {
        if (!profileOverview) return;
        boolean temporary = "ACCOUNT_NETWORK_ERROR".equals(error)
            || "ACCOUNT_TIMEOUT".equals(error);
        if (allowRetry && temporary) {
            int expectedGeneration = generation;
            root.postDelayed(() -> {
                if (visible && profileOverview && generation == expectedGeneration && !busy)
                    loadProfile(false);
            }, 400L);
            return;
        }
        status.setText(profile == null
            ? t("资料暂未加载", "Не удалось загрузить профиль")
            : t("暂未刷新，正在显示上次的资料", "Показаны данные последней загрузки"));
        status.setVisibility(View.VISIBLE);
        profileRetry.setVisibility(View.VISIBLE);
    }

    /**
     * setFilters replaces the whole filter array, so NicknameInputFilter takes the place of the
     * LengthFilter set by edit().
     */
    private void editName() {
        reset();
        EditText input = edit(t("输入昵称", "Введите имя"),
            profile == null ? "" : profile.optString("name"), 400);
        input.setTag("nickname-edit-input");
        input.setFilters(new InputFilter[]{
            new NicknameInputFilter(() -> AppNotice.show(activity,
                NicknameInputPolicy.feedback("NICKNAME_TOO_LONG", host.russian())))
        });
        add(input, 12);
        TextView rules = muted(NicknameInputPolicy.hint(host.russian()));
        rules.setTag("nickname-rules");
        add(rules, 6);
        // Checks locally, normalizes, then PATCHes. The reply must echo the normalized name,
        // otherwise it counts as invalid. Because the path and payload match the check in request,
        // the status shows the review wording while the request runs.
        add(button(t("保存", "Сохранить"), true, () -> {
            String name = input.getText().toString();
            String localError = NicknameInputPolicy.inputError(name);
            if (localError != null) {
                notice(localError);
                return;
            }
            String cleanName = NicknameInputPolicy.normalize(name);
            request("PATCH", "/v1/account/profile", json("name", cleanName), response -> {
                JSONObject nextProfile = response.optJSONObject("profile");
                if (nextProfile == null
                    || !cleanName.equals(nextProfile.optString("name"))) {
                    notice("ACCOUNT_RESPONSE_INVALID");
                    return;
                }
                profile = nextProfile;
                host.profileChanged(cleanName);
                host.accountChanged(response);
                renderProfile();
            }, error -> {
                // Errors beginning with NICKNAME_ go through notice for policy feedback. Others
                // write a network message into the status line.
                if (error != null && error.startsWith("NICKNAME_")) {
                    notice(error);
                } else if (status != null) status.setText(t(
                    "昵称尚未保存，请检查网络后重试。",
                    "Имя не сохранено. Проверьте сеть и повторите."
                ));
            });
        }), 12);
        add(button(t("返回资料", "Назад к профилю"), false, this::renderProfile), 7);
        status = muted("");
        add(status, 8);
    }

    /**
     * Sections appear in AppLegalContent.ORDER order, with web URLs made tappable, and the
     * permissions button is added after the "services" section.
     */
    private void showLegal() {
        reset();
        boolean russian = host.russian();
        for (String key : AppLegalContent.ORDER) {
            add(label(AppLegalContent.title(key, russian), 15, true), 12);
            TextView body = muted(AppLegalContent.body(key, russian));
            body.setTextIsSelectable(true);
            Linkify.addLinks(body, Linkify.WEB_URLS);
            body.setLinkTextColor(0xFF171717);
            body.setMovementMethod(LinkMovementMethod.getInstance());
            add(body, 7);
            if ("services".equals(key)) {
                add(button(t("系统权限设置", "Системные разрешения"), false, () -> {
                    try {
                        activity.startActivity(new Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + activity.getPackageName())
                        ));
                    } catch (RuntimeException ignored) {
                        AppNotice.show(activity, t(
                            "请在系统设置中管理权限",
                            "Управляйте разрешениями в настройках устройства"
                        ));
                    }
                }), 12);
            }
        }
        add(button(t("返回资料", "Назад к профилю"), false, this::renderProfile), 14);
        // Posted so the scroll happens after the new content is laid out. Without it the page
        // would open at the previous page's scroll position. It is skipped if the panel was hidden
        // or the overview replaced this page.
        root.post(() -> {
            if (!visible || profileOverview) return;
            View scroll = root.getChildAt(0);
            if (scroll instanceof ScrollView) ((ScrollView) scroll).scrollTo(0, 0);
        });
    }

    /**
     * ok and pending must be actual Boolean true values, so the strings "true" fail. deleteAfter
     * must also pass AccountDeletionDeadline.valid before the host is told.
     */
    private void confirmDeletion() {
        reset();
        add(label(t("确认注销账号？", "Удалить аккаунт?"), 17, true), 12);
        add(muted(t(
            "确认后会立即退出登录，账号、云端会话和个人资料将在 15 天后删除。在此之前用原方式登录，账号会自动恢复。账务记录依法保留。",
            "После подтверждения вы сразу выйдете. Аккаунт, облачные беседы и профиль будут удалены через 15 дней. Если до этого срока войти прежним способом, аккаунт восстановится автоматически. Финансовые записи сохраняются по закону."
        )), 8);
        add(button(t("确认注销", "Подтвердить удаление"), true, () -> request(
            "POST", "/v1/account/delete/schedule",
            json("confirmation", "SCHEDULE_DELETE"), response -> {
                String deleteAfter = response.optString("deleteAfter", "");
                if (!Boolean.TRUE.equals(response.opt("ok"))
                        || !Boolean.TRUE.equals(response.opt("pending"))
                        || !AccountDeletionDeadline.valid(deleteAfter)) {
                    notice("ACCOUNT_RESPONSE_INVALID");
                    return;
                }
                host.deletionScheduled(deleteAfter);
            })), 16);
        add(button(t("取消", "Отмена"), false, this::renderProfile), 7);
        status = muted("");
        add(status, 8);
    }

    /**
     * When no profile is cached, it is fetched first so confirmExit can judge the sign-in methods.
     * If the reply lacks a profile object, profile becomes null and confirmExit shows the
     * unavailable message.
     */
    private void prepareExit() {
        if (profile == null && client != null) {
            reset();
            status = muted(t("正在核对登录方式…", "Проверяем способы входа…"));
            add(status, 12);
            // The empty action is replaced by the listener below, which bypasses the shared click
            // guard so that cancel still works while the fetch is busy.
            Button cancelExit = button(t("取消", "Отмена"), false, () -> {});
            cancelExit.setOnClickListener(view -> {
                cancel();
                renderProfile();
            });
            add(cancelExit, 8);
            request("GET", "/v1/account/profile", null, response -> {
                profile = response.optJSONObject("profile");
                confirmExit();
            });
            return;
        }
        confirmExit();
    }

    /**
     * Sign-out is offered only when social sign-in is on and a way back in exists: SMS linked with
     * SMS sign-in on, or Yandex linked with OAuth sign-in on.
     */
    private void confirmExit() {
        reset();
        if (profile == null || !profile.optBoolean("socialSigninEnabled")) {
            add(muted(t(
                "登录服务暂未开放，请稍后再退出。",
                "Вход пока недоступен. Выйдите позже."
            )), 12);
            add(button(t("返回资料", "Назад к профилю"), false, this::renderProfile), 10);
            return;
        }
        // The OAuth flag defaults to true only when the profile has no smsLinked field. For
        // example, {yandexLinked:true, smsLinked:false} without oauthSigninEnabled gives false.
        boolean accountReachable =
            profile.optBoolean("smsLinked") && profile.optBoolean("smsSigninEnabled")
            || profile.optBoolean("yandexLinked")
            && profile.optBoolean("oauthSigninEnabled", !profile.has("smsLinked"));
        if (!accountReachable) {
            add(muted(t(
                "请先绑定可用的登录方式，这样下次可以登录原账号。",
                "Привяжите доступный способ входа, чтобы вернуться в этот аккаунт."
            )), 12);
            add(button(t("返回资料", "Назад к профилю"), false, this::renderProfile), 10);
            return;
        }
        add(muted(t(
            "退出后会回到登录页。用同一账号登录可继续使用原来的额度，本机历史仍保留在这台设备。",
            "Вы вернётесь на экран входа. Войдите в тот же аккаунт, чтобы сохранить баланс. История останется на этом устройстве."
        )), 12);
        add(button(t("确认退出", "Выйти"), true, () -> request(
            "POST", "/v1/account/logout", new JSONObject(),
            response -> host.signedOut(false)
        )), 16);
        add(button(t("取消", "Отмена"), false, this::renderProfile), 7);
        status = muted("");
        add(status, 8);
    }

    /**
     * Shorthand that routes failures to notice.
     */
    private void request(@NonNull String method, @NonNull String path,
            @Nullable JSONObject payload, @NonNull Success success) {
        request(method, path, payload, success, this::notice);
    }

    /**
     * A missing client fails at once without setting busy. A call made while busy is dropped with
     * no callback at all, so callers check busy themselves when they must react.
     */
    private void request(@NonNull String method, @NonNull String path,
            @Nullable JSONObject payload, @NonNull Success success,
            @NonNull Failure failure) {
        if (client == null) {
            failure.accept("ACCOUNT_UNAVAILABLE");
            return;
        }
        if (busy) return;
        busy = true;
        // Each request takes a new generation, which also invalidates poll and retry runnables
        // captured earlier.
        int expectedGeneration = ++generation;
        AccountPortalClient activeClient = client;
        if (status != null && status.getVisibility() == View.VISIBLE) {
            status.setText(
                "/v1/account/profile".equals(path)
                    && payload != null
                    && payload.has("name")
                    ? t("AI正在审核昵称…", "ИИ проверяет имя…")
                    : t("正在处理…", "Обработка…")
            );
        }
        // The timeout bumps generation so a late reply from the client is ignored, then cancels
        // that client call and reports ACCOUNT_TIMEOUT.
        requestTimeout = () -> {
            if (!visible || expectedGeneration != generation || !busy) return;
            generation++;
            busy = false;
            requestTimeout = null;
            activeClient.cancel();
            failure.accept("ACCOUNT_TIMEOUT");
        };
        root.postDelayed(requestTimeout, REQUEST_TIMEOUT_MS);
        activeClient.request(method, path, payload,
            new AccountPortalClient.Callback() {
                @Override public void success(@NonNull JSONObject response) {
                    // busy is cleared before the callback runs, so a callback can start the next
                    // request, as the payment check does through acceptOrder.
                    if (!visible || expectedGeneration != generation) return;
                    clearRequestTimeout();
                    busy = false;
                    success.accept(response);
                }

                @Override public void failure(@NonNull String error) {
                    if (!visible || expectedGeneration != generation) return;
                    clearRequestTimeout();
                    busy = false;
                    failure.accept(error);
                }
            });
    }

    private void clearRequestTimeout() {
        if (requestTimeout != null) root.removeCallbacks(requestTimeout);
        requestTimeout = null;
    }

    /**
     * Nickname feedback is tried first. Otherwise the first matching check wins, so
     * "PAYMENT_ORDER_EXPIRED" gets the expired text because EXPIRED is tested before the PAYMENT_
     * prefix. Text goes to the status line when one exists and to AppNotice otherwise.
     */
    private void notice(@NonNull String error) {
        String text = NicknameInputPolicy.feedback(error, host.russian());
        if (text == null) text = "ACCOUNT_RECOVERY_METHOD_REQUIRED".equals(error)
            ? t(
                "请先绑定手机号或 Yandex ID，再注销账号。",
                "Перед удалением привяжите номер телефона или Яндекс ID."
            )
            : "NOT_FOUND".equals(error) || "ACCOUNT_HTTP_404".equals(error)
            ? t(
                "当前服务暂不支持这项操作。",
                "Эта операция пока недоступна."
            )
            : error.contains("LIMIT")
            ? t("请求较多，请稍后再试", "Слишком много запросов. Повторите позже.")
            : error.contains("EXPIRED")
            ? t("订单已过期，请重新选择金额", "Заказ истёк. Выберите сумму заново.")
            : error.startsWith("PAYMENT_") ? t(
                "支付暂未完成，请稍后查询到账结果",
                "Оплата не завершена. Проверьте зачисление позже."
            ) : error.contains("MOCK")
            ? t("模拟充值未开放，请稍后再试", "Тестовое пополнение недоступно")
            : error.contains("DELETED") || error.contains("REVOKED")
            ? t("此设备账号已停用，请联系人工客服",
                "Учётная запись отключена. Обратитесь в поддержку.")
            : error.contains("TIMEOUT")
            ? t("连接超时，请重试；不会重复入账",
                "Время ожидания истекло. Повторите запрос; повторного зачисления не будет.")
            : t("暂时无法完成，请重试", "Не удалось выполнить. Попробуйте ещё раз.");
        if (status != null) status.setText(text);
        else AppNotice.show(activity, text);
    }

    /**
     * Clears the fields first, so a missing, oversized (over 4,096 chars) or invalid entry leaves
     * no pending state. A JSON error is swallowed with the same result.
     */
    private void restorePending() {
        pendingSaved = false;
        pendingOrderId = null;
        paymentKeyMethod = null;
        paymentKey = null;
        if (client == null) return;
        String raw = activity
            .getSharedPreferences(CHECKOUT_PREFERENCES, Context.MODE_PRIVATE)
            .getString(client.storageScope(), "");
        if (raw == null || raw.isEmpty() || raw.length() > 4_096) return;
        try {
            JSONObject pending = new JSONObject(raw);
            String sku = pending.getString("sku");
            String method = pending.getString("paymentMethod");
            String key = pending.getString("idempotencyKey");
            // The sku must be one of the three tiers, the method must be wechat or alipay, and the
            // key must be 16 to 100 characters of [A-Za-z0-9_-]. A random UUID string is 36 such
            // characters.
            if (!(sku.equals("9.9") || sku.equals("49.9") || sku.equals("299"))
                    || !(method.equals("wechat") || method.equals("alipay"))
                    || !key.matches("[A-Za-z0-9_-]{16,100}")) return;
            selectedSku = sku;
            paymentKeyMethod = method;
            paymentKey = key;
            pendingSaved = true;
            String orderId = pending.optString("orderId");
            // An invalid or missing order id becomes null, which makes resumePayment post again
            // with the saved key.
            pendingOrderId = orderId.matches("[A-Za-z0-9_-]{1,100}") ? orderId : null;
        } catch (Exception ignored) {
        }
    }

    /**
     * commit() writes synchronously and reports success, and the fields change only when the write
     * succeeded. It is called with null before the POST and with the id once the order is pending.
     */
    private boolean savePending(@Nullable String orderId) {
        if (client == null || paymentKey == null || paymentKeyMethod == null) return false;
        JSONObject pending = json(
            "sku", selectedSku,
            "paymentMethod", paymentKeyMethod,
            "idempotencyKey", paymentKey
        );
        if (orderId != null) {
            try {
                pending.put("orderId", orderId);
            } catch (Exception ignored) {
            }
        }
        boolean saved = activity
            .getSharedPreferences(CHECKOUT_PREFERENCES, Context.MODE_PRIVATE)
            .edit()
            .putString(client.storageScope(), pending.toString())
            .commit();
        if (saved) {
            pendingSaved = true;
            pendingOrderId = orderId;
        }
        return saved;
    }

    /**
     * Without a client only the in-memory fields are cleared, because the entry's key depends on
     * the client's scope.
     */
    private void clearPending() {
        if (client != null) activity
            .getSharedPreferences(CHECKOUT_PREFERENCES, Context.MODE_PRIVATE)
            .edit().remove(client.storageScope()).commit();
        pendingSaved = false;
        pendingOrderId = null;
        paymentKeyMethod = null;
        paymentKey = null;
    }

    private @NonNull LinearLayout column() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private @NonNull TextView label(@NonNull String text, int size, boolean bold) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(0xFF171717);
        view.setTypeface(bold ? PreviewDialogStyle.medium() : PreviewDialogStyle.regular());
        view.setLineSpacing(dp(2), 1.08f);
        return view;
    }

    private @NonNull TextView muted(@NonNull String text) {
        TextView view = label(text, 12, false);
        view.setTextColor(0xFF626262);
        return view;
    }

    /**
     * Every click is refused while a request or native checkout is running or while the host
     * disallows new actions.
     */
    private @NonNull Button button(@NonNull String text, boolean primary,
            @NonNull Runnable action) {
        Button button = PreviewDialogStyle.action(activity, text, primary);
        button.setTextSize(13);
        button.setAllCaps(false);
        button.setSingleLine(false);
        button.setMaxLines(3);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setPadding(dp(7), dp(9), dp(7), dp(9));
        button.setOnClickListener(view -> {
            if (busy || nativePaymentRunning || !host.allowNewAction()) return;
            action.run();
        });
        return button;
    }

    /**
     * Single-line variant with a payment icon. The icon is mutated so setting its alpha does not
     * affect other users of the same drawable.
     */
    private @NonNull Button paymentButton(@NonNull String text, boolean primary,
            @NonNull String method, @NonNull Runnable action) {
        Button button = button(text, primary, action);
        button.setSingleLine(true);
        button.setHorizontallyScrolling(false);
        button.setEllipsize(null);
        button.setPadding(dp(7), dp(6), dp(7), dp(6));
        Drawable icon = activity.getDrawable(
            "wechat".equals(method)
                ? R.drawable.ui_icon_payment_wechat
                : R.drawable.ui_icon_payment_alipay
        ).mutate();
        icon.setBounds(0, 0, dp(22), dp(22));
        button.setCompoundDrawableTintList(null);
        button.setCompoundDrawablePadding(dp(6));
        button.setCompoundDrawablesRelative(icon, null, null, null);
        // Shrinks the label to fit one line and centers icon plus text
        button.addOnLayoutChangeListener((view, left, top, right, bottom,
                oldLeft, oldTop, oldRight, oldBottom) -> {
            TextPaint paint = new TextPaint(button.getPaint());
            float maxSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                13, activity.getResources().getDisplayMetrics());
            float minSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                10, activity.getResources().getDisplayMetrics());
            int sidePadding = dp(7);
            // The space for text is the width minus 14 dp of side padding, 28 dp for the icon plus
            // its gap, and 2 dp of slack.
            int contentWidth = Math.max(1,
                button.getWidth() - dp(14) - dp(28) - dp(2));
            paint.setTextSize(maxSize);
            float textWidth = Math.max(1f,
                Layout.getDesiredWidth(button.getText(), paint));
            // Scales the text linearly and clamps it between 10 sp and 13 sp. At density 3, a text
            // measuring 250 px at 39 px in a 200 px space gets 200*39/250 = 31.2 px.
            float fitSize = Math.max(minSize,
                Math.min(maxSize, contentWidth * maxSize / textWidth));
            // Updates only when the size or padding actually changes, because both changes trigger
            // a new layout. That next pass finds nothing to change and stops.
            if (Math.abs(button.getTextSize() - fitSize) > 0.1f) {
                button.setTextSize(TypedValue.COMPLEX_UNIT_PX, fitSize);
            }
            paint.setTextSize(fitSize);
            int exactTextWidth = (int) Math.ceil(Layout.getDesiredWidth(
                button.getText(), paint));
            // Centers the icon and text together, with a padding of at least 7 dp.
            int centeredPadding = Math.max(sidePadding,
                (button.getWidth() - dp(28) - exactTextWidth - dp(2)) / 2);
            if (button.getPaddingLeft() != centeredPadding
                || button.getPaddingRight() != centeredPadding) {
                button.setPadding(centeredPadding, dp(6), centeredPadding, dp(6));
            }
            // Dims the icon when the button is disabled.
            icon.setAlpha(button.isEnabled() ? 255 : 115);
        });
        return button;
    }

    /**
     * Button styled as a start-aligned list row with a trailing "›".
     */
    private @NonNull Button row(@NonNull String text, @NonNull Runnable action) {
        Button button = button(text + "  ›", false, action);
        button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        button.setPadding(dp(12), dp(12), dp(12), dp(12));
        return button;
    }

    /**
     * Only cards given an action are clickable, and they get the "›" marker. The detail line is
     * omitted when empty and ellipsized in the middle.
     */
    private @NonNull View profileCard(@NonNull String title,
            @NonNull String detail, @Nullable Runnable action) {
        LinearLayout card = column();
        card.setMinimumHeight(dp(44));
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(dp(12), dp(9), dp(12), dp(9));
        card.setBackground(PreviewDialogStyle.round(
            activity, 0xFFF5F5F5, 12
        ));
        card.addView(label(action == null ? title : title + "  ›", 13, true));
        if (!detail.isEmpty()) {
            TextView value = muted(detail);
            value.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            value.setMaxLines(2);
            card.addView(value);
        }
        if (action != null) {
            card.setFocusable(true);
            card.setOnClickListener(view -> {
                if (!busy) action.run();
            });
        }
        return card;
    }

    private @NonNull EditText edit(@NonNull String hint, @NonNull String value,
            int maxLength) {
        EditText input = new EditText(activity);
        input.setText(value);
        input.setHint(hint);
        input.setTextSize(14);
        input.setTextColor(0xFF171717);
        input.setTypeface(PreviewDialogStyle.regular());
        input.setPadding(dp(12), dp(12), dp(12), dp(12));
        input.setSingleLine(true);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        input.setBackground(PreviewDialogStyle.round(
            activity, 0xFFF5F5F5, 12
        ));
        return input;
    }

    /**
     * Every view fills the width and gets the given top margin in dp.
     */
    private void add(@NonNull View view, int topDp) {
        LinearLayout.LayoutParams params =
            new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(topDp);
        body.addView(view, params);
    }

    /**
     * Parses through String.valueOf, so null becomes "null", throws, and returns "—". Negative
     * values also return "—". For example, 12.5 becomes "12.5" in Chinese and "12,5" in Russian.
     */
    private @NonNull String amount(@Nullable Object value) {
        try {
            BigDecimal amount = new BigDecimal(String.valueOf(value));
            if (amount.signum() < 0) return "—";
            NumberFormat format = NumberFormat.getNumberInstance(
                host.russian() ? new Locale("ru") : Locale.CHINA
            );
            format.setMaximumFractionDigits(2);
            return format.format(amount);
        } catch (Exception ignored) {
            return "—";
        }
    }

    /**
     * Example: 990 becomes "9.9", and 29900 becomes "299", because toPlainString expands the
     * 2.99E+2 left by stripTrailingZeros.
     */
    private @NonNull String money(long cents) {
        return BigDecimal.valueOf(cents, 2).stripTrailingZeros().toPlainString();
    }

    /**
     * Russian swaps the decimal point for a comma, so 4990 becomes "49,9".
     */
    private @NonNull String localizedMoney(long cents) {
        String value = money(cents);
        return host.russian() ? value.replace('.', ',') : value;
    }

    private interface Success { void accept(@NonNull JSONObject response); }
    private interface Failure { void accept(@NonNull String error); }

    /**
     * Takes key-value pairs in order. org.json drops a key whose value is null, and an odd
     * trailing key is caught and leaves out only that entry.
     */
    private static @NonNull JSONObject json(Object... values) {
        JSONObject output = new JSONObject();
        try {
            for (int i = 0; i < values.length; i += 2) {
                output.put(String.valueOf(values[i]), values[i + 1]);
            }
        } catch (Exception ignored) {
        }
        return output;
    }
}
