/*
 * Runs one Alipay payment at a time across all instances on a background daemon thread and reports
 * a status string on the Activity's UI thread. start refuses when closed, already running, given
 * no callback, given an order PaymentCheckoutPolicy rejects, or while another instance holds
 * SDK_BUSY. The worker passes the launcher's raw result through safeSdkStatus, turns any exception
 * or LinkageError into "UNAVAILABLE", and always releases both busy flags before posting the
 * callback.
 */
package com.shop.fasttranslate;

import android.app.Activity;

import com.alipay.sdk.app.PayTask;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/** Launches Alipay's cashier from an Activity. Only a sanitized status leaves this class. */
final class AlipayAppCheckout implements AutoCloseable {
    interface Launcher { String pay(Activity activity, String order) throws Exception; }
    interface Callback { void returned(String status); }

    /**
     * Static, so a second instance cannot start while any instance has a payment in flight.
     */
    private static final AtomicBoolean SDK_BUSY = new AtomicBoolean();

    private final Activity activity;
    private final Launcher launcher;
    private final ExecutorService io = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "alipay-app-checkout");
        thread.setDaemon(true);
        return thread;
    });
    private boolean running;
    private volatile boolean closed;

    AlipayAppCheckout(Activity activity) {
        this(activity, (current, order) -> {
            Map<String, String> result = new PayTask(current).payV2(order, true);
            // A null result map gives an empty status; a map without the key gives null.
            return result == null ? "" : result.get("resultStatus");
        });
    }

    AlipayAppCheckout(Activity activity, Launcher launcher) {
        this.activity = activity;
        this.launcher = launcher;
    }

    synchronized boolean start(String orderInfo, Callback callback) {
        if (closed || running || callback == null
                || !PaymentCheckoutPolicy.validAlipayOrder(orderInfo)
                || !SDK_BUSY.compareAndSet(false, true)) return false;
        running = true;
        try {
            io.execute(() -> {
                String status = "UNAVAILABLE";
                try {
                    // Returning here skips the UI post entirely; the finally block still releases
                    // both flags.
                    if (closed || activity.isDestroyed()) return;
                    status = PaymentCheckoutPolicy.safeSdkStatus(
                            launcher.pay(activity, orderInfo));
                } catch (Exception | LinkageError unavailable) {
                    status = "UNAVAILABLE";
                } finally {
                    SDK_BUSY.set(false);
                    synchronized (AlipayAppCheckout.this) { running = false; }
                }
                String finalStatus = status;
                activity.runOnUiThread(() -> {
                    // Checked again on the UI thread, since close or destruction may happen while
                    // the post is queued.
                    if (!closed && !activity.isDestroyed()) callback.returned(finalStatus);
                });
            });
            return true;
        } catch (RuntimeException rejected) {
            // The executor refuses work after close; both flags are reset so later starts aren't
            // blocked.
            running = false;
            SDK_BUSY.set(false);
            return false;
        }
    }

    @Override
    public synchronized void close() {
        // shutdown lets a payment in progress finish, but its callback is suppressed by closed.
        closed = true;
        io.shutdown();
    }
}
