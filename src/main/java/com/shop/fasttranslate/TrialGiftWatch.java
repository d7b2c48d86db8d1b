/*
 * Foreground service that keeps polling the inbox while a start is live. Each onStartCommand posts
 * the ongoing notice, captures the saved token and a fresh deadline, and restarts the poll chain.
 * poll rechecks the stop conditions on the main thread, runs the inbox request on a single
 * background thread, and reposts itself every 30 seconds until a check fails and the service stops
 * itself.
 */
package com.shop.fasttranslate;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

/**
 * Foreground gift watch: polls the inbox for 30 minutes from the latest start and hands each thread
 * to TrialInboxJob.handleThread. It stops early when the token changes, the notices are disabled or
 * notifications are not permitted.
 */
public final class TrialGiftWatch extends Service {
    private static final String CHANNEL = "trial_gift_watch";
    private static final long WATCH_MS = 30 * 60_000L;
    private static final long POLL_MS = 30_000L;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Runnable poll = this::poll;
    /**
     * The token captured at the latest start; if a different token is saved later, the watch
     * stops.
     */
    private String token = "";
    private long until;

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            // A quiet channel, so the ongoing notice makes no sound.
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL, "收礼提醒", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL);
        } else builder = new Notification.Builder(this);
        startForeground(7222, builder.setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle("万俄社交测试").setContentText("收礼提醒已开启 30 分钟")
                .setOngoing(true).build());
        token = TrialInboxJob.prefs(this).getString("token", "");
        until = SystemClock.elapsedRealtime() + WATCH_MS;
        // Drops any pending poll so that a repeat start does not run two chains at once.
        main.removeCallbacks(poll);
        poll();
        // If the system kills the service, it is not recreated; a new start is needed.
        return START_NOT_STICKY;
    }

    /**
     * While the social page is in use it shows gifts itself, so that poll is skipped.
     */
    private void poll() {
        SharedPreferences prefs = TrialInboxJob.prefs(this);
        if (SystemClock.elapsedRealtime() >= until || token.isEmpty()
                || !token.equals(prefs.getString("token", ""))
                || !prefs.getBoolean("enabled", false) || !TrialInboxJob.permitted(this)) {
            stopSelf();
            return;
        }
        String current = token;
        // The request runs off the main thread on the single-thread executor, so fetches never
        // overlap; failures are swallowed and the next poll simply tries again.
        if (!TrialInboxJob.inUse) io.execute(() -> {
            try {
                JSONArray threads = TrialApi.request("inbox", current, null).optJSONArray("threads");
                if (threads != null) for (int i = 0; i < threads.length(); i++) {
                    TrialInboxJob.handleThread(this, current, threads.optJSONObject(i), false);
                }
            } catch (Exception ignored) {
            }
        });
        // Rescheduled even when the fetch was skipped, so polling resumes once the page is no
        // longer in use.
        main.postDelayed(poll, POLL_MS);
    }

    @Override public void onDestroy() {
        main.removeCallbacks(poll);
        // Interrupts a fetch that is still running; the pending poll was removed first, so no new
        // fetch gets queued.
        io.shutdownNow();
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) {
        return null;
    }
}
