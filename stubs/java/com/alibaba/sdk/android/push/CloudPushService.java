/*
 * Stand-in for the Aliyun mobile push SDK's CloudPushService (com.alibaba.sdk.android.push), which
 * has no served package. Push is a cloud service that is not rebuilt here, so every call is
 * answered on the device: register hands out a device id kept in this app's preferences, bind
 * records the account, and the channel switch decides whether MessageReceiver delivers pushes.
 * Callbacks run on the caller's thread before the method returns.
 */
package com.alibaba.sdk.android.push;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.util.Log;

import java.util.UUID;

public final class CloudPushService {
    static final String PREFS = "cloud-push-service";
    /** Tag of every notification MessageReceiver posts, so clearNotifications finds them. */
    static final String NOTIFICATION_TAG = "cloud-push";
    private static final String TAG = "CloudPushService";

    private final Application application;
    private final String appKey;
    private final String appSecret;
    private final SharedPreferences prefs;
    private volatile int logLevel;
    private volatile boolean debug;
    private volatile boolean registered;

    /** Made by PushServiceFactory.init. */
    public CloudPushService(Application application, String appKey, String appSecret) {
        this.application = application;
        this.appKey = appKey;
        this.appSecret = appSecret;
        prefs = application.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** -1 turns logging off; 0 logs errors, 1 also information. */
    public void setLogLevel(int level) { logLevel = level; }

    public void setDebug(boolean value) { debug = value; }

    public void setNotificationSmallIcon(int icon) { prefs.edit().putInt("icon", icon).apply(); }

    public void register(Context context, CommonCallback callback) {
        if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(appSecret)) {
            failed(callback, "NO_APP_KEY", "appKey and appSecret are required");
            return;
        }
        String device = prefs.getString("deviceId", "");
        if (device.isEmpty()) {
            device = UUID.randomUUID().toString().replace("-", "");
            if (!prefs.edit().putString("deviceId", device).commit()) {
                failed(callback, "STORAGE", "device id not saved");
                return;
            }
        }
        registered = true;
        succeeded(callback, device, "registered " + device);
    }

    public void turnOnPushChannel(CommonCallback callback) { channel(true, callback); }

    public void turnOffPushChannel(CommonCallback callback) { channel(false, callback); }

    private void channel(boolean on, CommonCallback callback) {
        if (prefs.edit().putBoolean("channel", on).commit()) succeeded(callback, on ? "on" : "off", "push channel " + on);
        else failed(callback, "STORAGE", "channel switch not saved");
    }

    public void bindAccount(String account, CommonCallback callback) {
        if (!registered) failed(callback, "NOT_REGISTERED", "register first");
        else if (TextUtils.isEmpty(account)) failed(callback, "NO_ACCOUNT", "account is empty");
        else if (!prefs.edit().putString("account", account).commit()) failed(callback, "STORAGE", "account not saved");
        else succeeded(callback, account, "bound " + account);
    }

    public void unbindAccount(CommonCallback callback) {
        if (prefs.edit().remove("account").commit()) succeeded(callback, "", "unbound");
        else failed(callback, "STORAGE", "account not removed");
    }

    /** Cancels the notifications that MessageReceiver posted. */
    public void clearNotifications() {
        NotificationManager manager = application.getSystemService(NotificationManager.class);
        for (StatusBarNotification item : manager.getActiveNotifications()) {
            if (NOTIFICATION_TAG.equals(item.getTag())) manager.cancel(item.getTag(), item.getId());
        }
    }

    private void succeeded(CommonCallback callback, String response, String note) {
        if (debug || logLevel >= 1) Log.i(TAG, note);
        callback.onSuccess(response);
    }

    private void failed(CommonCallback callback, String code, String message) {
        if (debug || logLevel >= 0) Log.e(TAG, code + ": " + message);
        callback.onFailed(code, message);
    }
}
