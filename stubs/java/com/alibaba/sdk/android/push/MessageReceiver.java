/*
 * Stand-in for the Aliyun mobile push SDK's MessageReceiver (com.alibaba.sdk.android.push), which
 * has no served package. It is a real BroadcastReceiver: a broadcast with one of the ACTION_*
 * actions below is handed to the subclass, with the intent's string extras split into the
 * reserved EXTRA_* fields and the push's own key/values. While the push channel is switched off
 * (CloudPushService.turnOffPushChannel) broadcasts are dropped. For a notification the SDK asks
 * showNotificationNow with the raw push (custom key/values as JSON under "ext"), posts the
 * notification if it agrees, and then calls onNotification with the custom key/values.
 */
package com.alibaba.sdk.android.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.alibaba.sdk.android.push.notification.CPushMessage;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public abstract class MessageReceiver extends BroadcastReceiver {
    public static final String ACTION_MESSAGE = "com.alibaba.sdk.android.push.MESSAGE";
    public static final String ACTION_NOTIFICATION = "com.alibaba.sdk.android.push.NOTIFICATION";
    public static final String ACTION_NOTIFICATION_OPENED = "com.alibaba.sdk.android.push.NOTIFICATION_OPENED";
    public static final String ACTION_NOTIFICATION_REMOVED = "com.alibaba.sdk.android.push.NOTIFICATION_REMOVED";
    public static final String EXTRA_MESSAGE_ID = "messageId";
    public static final String EXTRA_TITLE = "title";
    /** Notification text; for ACTION_MESSAGE the message body. */
    public static final String EXTRA_SUMMARY = "summary";
    /** Android notification channel the notification is posted to (API 26+). */
    public static final String EXTRA_CHANNEL = "channel";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!context.getSharedPreferences(CloudPushService.PREFS, Context.MODE_PRIVATE).getBoolean("channel", true)) return;
        Map<String, String> extras = new HashMap<>();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                if (bundle.get(key) instanceof String value) extras.put(key, value);
            }
        }
        String id = extras.remove(EXTRA_MESSAGE_ID);
        String title = extras.remove(EXTRA_TITLE);
        String summary = extras.remove(EXTRA_SUMMARY);
        String channel = extras.remove(EXTRA_CHANNEL);
        String action = String.valueOf(intent.getAction());
        switch (action) {
            case ACTION_MESSAGE -> onMessage(context, new CPushMessage(id, title, summary));
            case ACTION_NOTIFICATION -> {
                Map<String, String> raw = new HashMap<>();
                raw.put(EXTRA_MESSAGE_ID, id);
                raw.put(EXTRA_TITLE, title);
                raw.put(EXTRA_SUMMARY, summary);
                raw.put("ext", new JSONObject(extras).toString());
                if (showNotificationNow(context, raw)) post(context, id, title, summary, channel);
                onNotification(context, title, summary, extras);
            }
            case ACTION_NOTIFICATION_OPENED -> onNotificationOpened(context, title, summary, extras);
            case ACTION_NOTIFICATION_REMOVED -> onNotificationRemoved(context, id);
            default -> {}
        }
    }

    /** The default shows every notification. */
    public boolean showNotificationNow(Context context, Map<String, String> extras) {
        return true;
    }

    /** Tapping the notification opens the app's launcher activity. */
    private static void post(Context context, String id, String title, String summary, String channel) {
        int number = id == null ? (int) System.currentTimeMillis() : id.hashCode() & 0x7fffffff;
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(context, channel) : new Notification.Builder(context);
        int icon = context.getSharedPreferences(CloudPushService.PREFS, Context.MODE_PRIVATE)
                .getInt("icon", context.getApplicationInfo().icon);
        builder.setSmallIcon(icon).setContentTitle(title).setContentText(summary).setAutoCancel(true);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
            builder.setContentIntent(PendingIntent.getActivity(context, number, launch,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        context.getSystemService(NotificationManager.class)
                .notify(CloudPushService.NOTIFICATION_TAG, number, builder.build());
    }

    public abstract void onMessage(Context context, CPushMessage message);

    public abstract void onNotification(Context context, String title, String summary, Map<String, String> extras);

    public abstract void onNotificationOpened(Context context, String title, String summary, Map<String, String> extras);

    public abstract void onNotificationRemoved(Context context, String messageId);
}
