/*
 * Keeps a cloud push registration in step with the signed-in session, the current owner and the
 * device's notification permission. onCreate, enable and onSession decide whether to connect.
 * connect stores the sealed session and owner in SharedPreferences, and configure then runs on the
 * single worker thread: it fetches credentials from the server, registers and binds through the
 * push SDK, and confirms the binding. Every configure or disable bumps revision, and each step
 * re-checks current(number), so a newer call silently cancels older work. disable queues a
 * server-side DELETE that retryDelete repeats until it succeeds, and incoming pushes count only
 * when accepts() matches the active account and owner.
 */
package com.shop.fasttranslate;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushInitConfig;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class TrialPushApplication extends Application {
  /**
   * Receives the result of checkConfigured, always on the main thread.
   */
  interface PushAvailability {
    void complete(boolean enabled);
  }

  /**
   * Wraps one asynchronous SDK method so that sdkCall can hand it a callback and block until that
   * callback reports.
   */
  private interface SdkCall {
    void run(CommonCallback callback);
  }

  /**
   * configure rejects a server response whose channelId differs from this id.
   */
  static final String CHANNEL = "wane_social_push";
  private static final String USER_OPT_OUT = "explicitNotificationOptOut";
  private static final String INITIAL_PROMPT = "initialNotificationPrompt";
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * A single thread, so retryDelete, configure work, checkConfigured and disable cleanup run one
   * at a time in submission order.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private SharedPreferences prefs;
  private CloudPushService sdk;
  /**
   * The key and secret the SDK was initialized with at startup; configure compares fresh
   * credentials against them to decide whether a restart is needed.
   */
  private String initializedKey = "";
  private String initializedSecret = "";
  private Runnable visibleChatSync;
  /**
   * Generation counter raised by configure and disable; background work captures it and stops once
   * it changes.
   */
  private volatile int revision;
  private volatile String session = "";
  /**
   * One of off, initializing, ready, restart, unconfigured, error or permission, as reported by
   * status().
   */
  private volatile String state = "off";

  static TrialPushApplication from(Context context) {
    return (TrialPushApplication) context.getApplicationContext();
  }

  @Override
  public void onCreate() {
    super.onCreate();
    prefs = getSharedPreferences("social-cloud-push", MODE_PRIVATE);
    // A deletion queued by an earlier disable is retried even when consent is no longer given.
    if (prefs.contains("pendingAuth")) worker.execute(this::retryDelete);
    // Without stored consent there is nothing to restore, so state stays "off".
    if (!prefs.getBoolean("consent", false)) return;
    try {
      // A session that cannot be decrypted lands in the catch and marks the state "error".
      session = TrialPushVault.open(prefs.getString("auth", ""));
      // The stored registration belongs to a different owner, so all of it is cleared.
      if (!NativeSocialMap.currentOwner(this).equals(prefs.getString("owner", ""))) {
        disable();
        return;
      }
      if (permissionRevoked()) return;
      // The SDK is initialized only from a config saved by an earlier configure; on a first enable
      // sdk stays null and configure ends in "restart".
      if (prefs.contains("config")) {
        JSONObject config = new JSONObject(TrialPushVault.open(prefs.getString("config", "")));
        initializedKey = config.getString("key");
        initializedSecret = config.getString("secret");
        PushServiceFactory.init(new PushInitConfig.Builder()
            .application(this)
            .appKey(initializedKey)
            .appSecret(initializedSecret)
            .build());
        sdk = PushServiceFactory.getCloudPushService();
        sdk.setLogLevel(-1);
        sdk.setDebug(false);
        sdk.setNotificationSmallIcon(android.R.drawable.stat_notify_chat);
      }
      // Re-runs configure on every start so the server binding is refreshed.
      configure();
    } catch (Exception | LinkageError ignored) {
      state = "error";
    }
  }

  /**
   * Creates a random id once and commits it synchronously. It throws if the commit fails, so an id
   * that was never saved is not sent to the server. The method is synchronized so the main and
   * worker threads cannot create two ids.
   */
  private synchronized String installation() {
    String value = prefs.getString("installation", "");
    if (value.isEmpty()) {
      value = UUID.randomUUID().toString();
      if (!prefs.edit().putString("installation", value).commit()) throw new IllegalStateException();
    }
    return value;
  }

  private void channel() {
    if (Build.VERSION.SDK_INT >= 26) {
      NotificationChannel item = new NotificationChannel(
          CHANNEL,
          "\u793e\u4ea4\u6d88\u606f\u4e0e\u793c\u7269",
          NotificationManager.IMPORTANCE_DEFAULT);
      // VISIBILITY_PRIVATE hides the notification's contents on the lock screen.
      item.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
      getSystemService(NotificationManager.class).createNotificationChannel(item);
    }
  }

  /**
   * Returns false if the inbox job's permission check fails, if app notifications are off (API
   * 24+), or if the channel is set to IMPORTANCE_NONE; a channel that does not exist yet counts as
   * allowed.
   */
  boolean allowed() {
    if (!TrialInboxJob.permitted(this)) return false;
    NotificationManager manager = getSystemService(NotificationManager.class);
    if (Build.VERSION.SDK_INT >= 24 && !manager.areNotificationsEnabled()) return false;
    if (Build.VERSION.SDK_INT >= 26) {
      NotificationChannel item = manager.getNotificationChannel(CHANNEL);
      if (item != null && item.getImportance() == NotificationManager.IMPORTANCE_NONE) return false;
    }
    return true;
  }

  String status() {
    boolean consent = prefs.getBoolean("consent", false);
    boolean fallback = TrialInboxJob.prefs(this).getBoolean("enabled", false);
    // For example, with consent given but notifications blocked, this yields
    // {"state":"permission","enabled":true}. The state words are fixed, so no JSON escaping is
    // needed.
    String status = !allowed() && (consent || fallback) ? "permission" : state;
    return "{\"state\":\"" + status + "\",\"enabled\":" + (consent || fallback) + "}";
  }

  void permissionDenied() {
    state = "permission";
  }

  boolean eligibleForInitialPrompt() {
    try {
      PackageInfo item = getPackageManager().getPackageInfo(getPackageName(), 0);
      return SocialPushPolicy.canPrompt(
          true,
          prefs.getBoolean(INITIAL_PROMPT, false),
          prefs.getBoolean("consent", false),
          prefs.getBoolean(USER_OPT_OUT, false),
          item.firstInstallTime,
          item.lastUpdateTime);
    } catch (PackageManager.NameNotFoundException ignored) {
      return false;
    }
  }

  /**
   * Checks and sets the flag under the lock, so it returns true only once and only after the flag
   * has been committed.
   */
  synchronized boolean claimInitialNotificationPrompt() {
    return eligibleForInitialPrompt() && prefs.edit().putBoolean(INITIAL_PROMPT, true).commit();
  }

  void checkConfigured(String body, PushAvailability callback) {
    worker.execute(() -> {
      boolean enabled = false;
      try {
        // Any network or parse failure is reported as false.
        enabled = TrialApi.request("push/status", body, null).optBoolean("enabled");
      } catch (Exception ignored) {}
      boolean result = enabled;
      main.post(() -> callback.complete(result));
    });
  }

  boolean permissionRevoked() {
    // Acts only when consent was given and notifications are now blocked; permissionDenied runs
    // after disable so that "permission" overrides the "off" that disable sets.
    if (!prefs.getBoolean("consent", false) || allowed()) return false;
    disable();
    permissionDenied();
    return true;
  }

  synchronized void onSession(String nextSession) {
    String owner = NativeSocialMap.currentOwner(this);
    // The policy returns REVOKE or RENEW from consent, owner match and the old and new sessions;
    // any other result does nothing.
    switch (SocialPushPolicy.sessionAction(
        true,
        prefs.getBoolean("consent", false),
        owner.equals(prefs.getString("owner", "")),
        session,
        nextSession)) {
      case REVOKE -> disable();
      case RENEW -> {
        // break leaves the switch without reconnecting.
        if (permissionRevoked()) break;
        connect(nextSession, owner);
      }
    }
  }

  synchronized void enable(String body) {
    if (body.isEmpty()) return;
    if (!allowed()) {
      permissionDenied();
      return;
    }
    String owner = NativeSocialMap.currentOwner(this);
    // An earlier owner's registration is cleared before the new owner connects.
    if (prefs.getBoolean("consent", false) && !owner.equals(prefs.getString("owner", ""))) {
      disable();
    }
    // The same session that is already ready or initializing skips a duplicate configure.
    if (body.equals(session) && ("ready".equals(state) || "initializing".equals(state))) return;
    channel();
    connect(body, owner);
  }

  private void connect(String body, String owner) {
    try {
      // Consent, sealed session and owner go in one synchronous commit; session changes only after
      // that commit succeeds.
      String auth = TrialPushVault.seal(body);
      SharedPreferences.Editor editor = prefs.edit()
          .putBoolean("consent", true)
          .putString("auth", auth)
          .putString("owner", owner);
      // Connecting also counts as the initial prompt having been used and clears any earlier
      // opt-out.
      editor.putBoolean(INITIAL_PROMPT, true).remove(USER_OPT_OUT);
      if (!editor.commit()) throw new IOException();
      session = body;
      configure();
    } catch (Exception ignored) {
      state = "error";
    }
  }

  private void configure() {
    // Revision, session, auth and installation are captured on the caller's thread, so the queued
    // work uses one consistent snapshot.
    int number = ++revision;
    String currentSession = session;
    String auth = prefs.getString("auth", "");
    String currentInstallation = installation();
    state = "initializing";
    worker.execute(() -> {
      try {
        // Runs any pending deletion first, so an old account is removed before a new one is bound.
        retryDelete();
        if (!current(number)) return;
        JSONObject response = TrialApi.push("POST", currentSession, currentInstallation, "");
        if (!current(number)) return;
        if (!response.getBoolean("enabled")) {
          unconfigured(number);
          return;
        }
        String account = response.getString("account");
        String key = response.getString("appKey");
        String secret = response.getString("appSecret");
        // Missing credentials or a channel mismatch count as an error.
        if (account.isEmpty() || key.isEmpty() || secret.isEmpty() || !CHANNEL.equals(response.getString("channelId"))) {
          throw new IOException();
        }
        String config = TrialPushVault.seal(new JSONObject()
            .put("key", key)
            .put("secret", secret)
            .toString());
        synchronized (this) {
          // The check is repeated under the same lock that disable and onSession hold, so a
          // disable cannot be overwritten between the check and the commit.
          if (!current(number)) return;
          SharedPreferences.Editor editor = prefs.edit()
              .putString("account", account)
              .putString("config", config);
          // accountAuth records the auth that bound this account, so disable can delete it with
          // the matching session.
          editor.putString("accountAuth", auth);
          // A different account clears active, so accepts refuses its pushes until the PUT
          // confirms the binding.
          if (!account.equals(prefs.getString("active", ""))) editor.remove("active");
          if (!editor.commit()) throw new IOException();
        }
        // The SDK reads its credentials only at startup, so new ones need an app restart.
        if (sdk == null || !key.equals(initializedKey) || !secret.equals(initializedSecret)) {
          setState(number, "restart");
          return;
        }
        // The three SDK steps run in order; each must succeed within 25 seconds or the run ends in
        // "error".
        sdkCall(number, item -> sdk.register(this, item));
        sdkCall(number, sdk::turnOnPushChannel);
        sdkCall(number, item -> sdk.bindAccount(account, item));
        if (!current(number)) return;
        // Tells the server the device binding is complete; "enabled" false means the server has
        // turned push off.
        JSONObject bound = TrialApi.push("PUT", currentSession, currentInstallation, account);
        if (!bound.optBoolean("enabled")) {
          unconfigured(number);
          return;
        }
        if (!bound.getBoolean("ok")) throw new IOException();
        synchronized (this) {
          if (!current(number)) return;
          prefs.edit().putString("active", account).apply();
          state = "ready";
        }
        // Adjusts the fallback inbox job only when this run is still current and that job holds
        // the same session token.
        main.post(() -> {
          if (current(number)
              && currentSession.equals(TrialInboxJob.prefs(this).getString("token", ""))) {
            TrialInboxJob.configure(this, false, "");
          }
        });
      } catch (Exception | LinkageError ignored) {
        setState(number, "error");
      }
    });
  }

  private synchronized void setState(int number, String next) {
    if (current(number)) state = next;
  }

  private synchronized void unconfigured(int number) {
    if (!current(number)) return;
    // Dropping config stops the next onCreate from initializing the SDK with credentials the
    // server no longer offers.
    prefs.edit().remove("active").remove("config").apply();
    state = "unconfigured";
  }

  /**
   * Work is stale if revision moved, the session was cleared, consent was withdrawn or the owner
   * changed.
   */
  private boolean current(int number) {
    return revision == number
        && !session.isEmpty()
        && prefs.getBoolean("consent", false)
        && NativeSocialMap.currentOwner(this).equals(prefs.getString("owner", ""));
  }

  /**
   * Posts the SDK call to the main thread and blocks the worker on a latch for up to 25 seconds,
   * throwing IOException on timeout or failure. It is called only from the worker; on the main
   * thread the posted call could not run until the wait timed out. A number of -1 skips the
   * current() check so cleanup still runs after disable.
   */
  private void sdkCall(int number, SdkCall action) throws Exception {
    CountDownLatch done = new CountDownLatch(1);
    AtomicBoolean success = new AtomicBoolean();
    main.post(() -> {
      if (number >= 0 && !current(number)) {
        done.countDown();
        return;
      }
      try {
        action.run(new CommonCallback() {
          @Override
          public void onSuccess(String response) {
            success.set(true);
            done.countDown();
          }

          @Override
          public void onFailed(String code, String message) {
            done.countDown();
          }
        });
      } catch (RuntimeException | LinkageError ignored) {
        done.countDown();
      }
    });
    if (!done.await(25, TimeUnit.SECONDS) || !success.get()) throw new IOException();
  }

  /**
   * Also records an explicit opt-out, which the initial-prompt policy reads.
   */
  synchronized void disableForUser() {
    disable(true);
  }

  synchronized void disable() {
    disable(false);
  }

  private void disable(boolean remember) {
    // Raising revision first makes all in-flight configure work stop at its next check.
    revision++;
    state = "off";
    session = "";
    SharedPreferences.Editor editor = prefs.edit();
    String account = prefs.getString("account", "");
    String auth = prefs.getString("auth", "");
    // The deletion uses the auth that bound the account, falling back to the current auth.
    String accountAuth = prefs.getString("accountAuth", auth);
    editor.remove("accountAuth");
    if (remember) editor.putBoolean(USER_OPT_OUT, true);
    if (!account.isEmpty() && !accountAuth.isEmpty()) {
      editor.putString("pendingAuth", accountAuth).putString("pendingAccount", account);
    }
    editor.remove("active").remove("account").remove("config").remove("auth").remove("owner")
        .putBoolean("consent", false).commit();
    // Below API 26 the SDK clears its notifications; from 26 on, this channel's notifications are
    // cancelled one by one.
    if (sdk != null && Build.VERSION.SDK_INT < 26) {
      try {
        sdk.clearNotifications();
      } catch (RuntimeException ignored) {}
    }
    clearChannelNotifications();
    // Unbind and channel shutdown are best effort; their failures are ignored.
    worker.execute(() -> {
      retryDelete();
      if (sdk == null) return;
      try {
        sdkCall(-1, sdk::unbindAccount);
      } catch (Exception ignored) {}
      try {
        sdkCall(-1, sdk::turnOffPushChannel);
      } catch (Exception ignored) {}
    });
  }

  private void clearChannelNotifications() {
    if (Build.VERSION.SDK_INT < 26) return;
    NotificationManager manager = getSystemService(NotificationManager.class);
    for (StatusBarNotification item : manager.getActiveNotifications()) {
      if (CHANNEL.equals(item.getNotification().getChannelId())) {
        manager.cancel(item.getTag(), item.getId());
      }
    }
  }

  /**
   * A failed DELETE leaves the pending entries for a later retry.
   */
  private void retryDelete() {
    String auth = prefs.getString("pendingAuth", "");
    String account = prefs.getString("pendingAccount", "");
    if (auth.isEmpty() || account.isEmpty()) return;
    try {
      TrialApi.push("DELETE", TrialPushVault.open(auth), installation(), account);
      synchronized (this) {
        // Clears the pending entries only if they are unchanged since they were read, so a newer
        // disable's entry is not lost.
        if (auth.equals(prefs.getString("pendingAuth", ""))
            && account.equals(prefs.getString("pendingAccount", ""))) {
          prefs.edit().remove("pendingAuth").remove("pendingAccount").apply();
        }
      }
    } catch (Exception ignored) {}
  }

  /**
   * An account is accepted only if it equals the confirmed active account, consent holds,
   * notifications are allowed and the owner still matches.
   */
  boolean accepts(String account) {
    return account != null
        && !account.isEmpty()
        && account.equals(prefs.getString("active", ""))
        && prefs.getBoolean("consent", false)
        && allowed()
        && NativeSocialMap.currentOwner(this).equals(prefs.getString("owner", ""));
  }

  void setVisibleChatSync(Runnable sync, boolean active) {
    if (active) {
      visibleChatSync = sync;
    } else if (visibleChatSync == sync) {
      visibleChatSync = null;
    }
  }

  void notificationArrived(String account) {
    // Revision is captured before the check, and both checks repeat on the main thread, so a
    // disable in between drops the sync.
    int number = revision;
    if (!accepts(account)) return;
    main.post(() -> {
      if (revision == number && accepts(account) && visibleChatSync != null) {
        visibleChatSync.run();
      }
    });
  }

  boolean cloudActive() {
    return "ready".equals(state) && accepts(prefs.getString("active", ""));
  }
}
