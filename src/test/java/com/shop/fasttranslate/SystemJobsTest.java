/*
 * Exercises push notifications and the app update flow. Each update test places a release JSON
 * (built by release) and optional package bytes on the StandInServer with placeUpdate, then signs
 * in. It follows the dialogs the app raises, matching each by its exact text through shows.
 * Advancing the main looper by 30 minutes brings on the next update check. The push test enables
 * push for a session, runs the application's onCreate again, then broadcasts notifications for two
 * accounts and checks that only the bound one is shown. tapTyping and send feed input the way the
 * window and the push SDK deliver it.
 */
package com.shop.fasttranslate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import com.alibaba.sdk.android.push.MessageReceiver;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import okio.ByteString;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSigningInfo;
import stubs.SocialStandIn;
import stubs.StandInServer;

/** Push notifications, and the app update: its offer, download and install, and the required-update lock. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w392dp-h850dp-xhdpi")
public class SystemJobsTest {
    /**
     * Closes every activity AppHost opened, so dialogs from this test do not reach the next one.
     */
    @After
    public void closeActivities() throws Exception {
        AppHost.closeAll();
    }

    /**
     * Passing null for both the release and the package leaves the server with no update to offer.
     */
    @After
    public void withdrawUpdate() throws Exception {
        // The stand-in lives for the whole JVM: later tests must not meet this test's release.
        StandInServer.start().placeUpdate(null, null);
    }

    @Test
    public void updateIsOfferedOnTheMainScreenAndARequiredUpdateLocksTheApp() throws Exception {
        StandInServer server = AppHost.start();
        // Version code 2 with no minimum gives an optional offer named 1.2, which can be put off.
        server.placeUpdate(release(2, 0), null);
        MainActivity activity = AppHost.signedIn(server, "+8613800138101", "Ivan");
        Dialog offer = AppHost.await(() -> shows(ShadowDialog.getLatestDialog(), "发现新版本 1.2"));
        // Putting off the optional offer must close it.
        AppHost.tap(AppHost.text(offer.getWindow().getDecorView(), "稍后"));
        assertFalse(offer.isShowing());
        // The tap goes through the activity's dispatch, so a dialog covering the screen would take
        // it instead.
        tapTyping(activity);
        // The tap opens a sheet (with no credits, the recharge sheet): the screen takes touches.
        Dialog sheet = AppHost.await(() -> ShadowDialog.getLatestDialog() != offer ? ShadowDialog.getLatestDialog() : null);
        assertTrue(sheet.isShowing());
        sheet.dismiss();

        // The recheck 30 minutes on finds a minimum version above the installed build's.
        server.placeUpdate(release(3, 3), new byte[4096]);
        // Runs the main-looper tasks due over 30 minutes of Robolectric's clock. The release now
        // placed has version 3 and a minimum of 3, and its 4096 zero bytes do not hash to the "ab"
        // × 32 digest that the release claims.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
        Dialog lock = AppHost.await(() -> shows(ShadowDialog.getLatestDialog(), "请更新后继续使用 1.3"));
        // The required-update lock offers no button to put it off.
        assertNull(AppHost.find(lock.getWindow().getDecorView(), v -> v instanceof TextView
                && "稍后".contentEquals(((TextView) v).getText())));
        tapTyping(activity);
        // The tap behind the lock opens nothing, and the lock stays the latest dialog.
        assertSame(lock, ShadowDialog.getLatestDialog());
        // The package served has another SHA-256 than the offer's, so it is refused and the lock stays.
        AppHost.tap(AppHost.text(lock.getWindow().getDecorView(), "下载更新"));
        // Downloading the mismatched package ends in the failure dialog.
        Dialog failed = AppHost.await(() -> shows(ShadowDialog.getLatestDialog(), "更新未完成"));
        assertNotNull(shows(failed, "更新尚未完成，已下载的有效部分会保留。请重试继续，或改下完整包。"));
        assertNull(AppHost.find(failed.getWindow().getDecorView(), v -> v instanceof TextView
                && "稍后".contentEquals(((TextView) v).getText())));
        // A full key press (down, then up) is sent, so the dialog sees a complete back action.
        failed.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        failed.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Back leaves the failure dialog on screen and finishes the activity instead, so the app
        // cannot be used past the lock.
        assertTrue(failed.isShowing());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void offeredUpdateIsDownloadedVerifiedAndHandedToTheInstaller() throws Exception {
        StandInServer server = AppHost.start();
        // The package is 21 UTF-8 bytes × 300 = 6300 bytes.
        byte[] apk = "stand-in package 1.2\n".repeat(300).getBytes(StandardCharsets.UTF_8);
        String sha256 = ByteString.of(apk).sha256().hex();
        // The release is rewritten with the package's real digest and size, so the download passes
        // verification.
        server.placeUpdate(new JSONObject(release(2, 0)).put("sha256", sha256).put("sizeBytes", apk.length).toString(), apk);
        // Robolectric parses no APK: the test gives the parse and signer data a device would give.
        Context app = RuntimeEnvironment.getApplication();
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        SigningInfo signer = new SigningInfo();
        ((ShadowSigningInfo) Shadow.extract(signer)).setSignatures(new Signature[]{new Signature("5a7c")});
        packages.getInternalMutablePackageInfo(app.getPackageName()).signingInfo = signer;
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.versionName = "1.2";
        // The archive's version code 2 and name 1.2 match the offered release.
        archive.setLongVersionCode(2);
        archive.signingInfo = signer;
        // The app names the downloaded file after the first 32 hex characters of its SHA-256. The
        // archive info is registered at that path under the cache's app-updates directory, so the
        // app's parse of the file finds it.
        String name = sha256.substring(0, 32) + ".apk";
        packages.setPackageArchiveInfo(new File(app.getCacheDir(), "app-updates/" + name).getCanonicalPath(), archive);
        // Grants the right to request package installs, so the app can hand the file to the
        // installer.
        packages.setCanRequestPackageInstalls(true);

        MainActivity activity = AppHost.signedIn(server, "+8613800138103", "Ivan");
        Dialog offer = AppHost.await(() -> shows(ShadowDialog.getLatestDialog(), "发现新版本 1.2"));
        AppHost.tap(AppHost.text(offer.getWindow().getDecorView(), "下载更新"));
        Dialog ready = AppHost.await(() -> shows(ShadowDialog.getLatestDialog(), "更新已准备好"));
        AppHost.tap(AppHost.text(ready.getWindow().getDecorView(), "安装更新"));
        // The installer intent is the next activity the app started.
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The file is handed over through the app's updates content provider, under the same name
        // as the file in the cache.
        assertEquals("content://com.shop.fasttranslate.updates/" + name, install.getDataString());
        // Reading the URI back through the ContentResolver must give exactly the served bytes.
        try (InputStream in = app.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(apk, in.readAllBytes());
        }

        // Back from the installer with the app still running, the checks go on: the next one finds
        // a newer release.
        server.placeUpdate(release(3, 0), null);
        android.app.Instrumentation host = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        // A pause then a resume stands for the user coming back from the installer with the app
        // still running.
        host.callActivityOnPause(activity);
        host.callActivityOnResume(activity);
        // Thirty minutes on, the check finds version 3 and offers 1.3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
        AppHost.await(() -> shows(ShadowDialog.getLatestDialog(), "发现新版本 1.3"));
    }

    /**
     * The social page that turns push on (its pushEnable and setSession bridge calls) is a web
     * client not present here, so this starts at the call the page's pushEnable ends in.
     */
    @Test
    public void inboxPushIsShownOnlyForTheBoundAccount() throws Exception {
        StandInServer server = AppHost.start();
        MainActivity activity = AppHost.signedIn(server, "+8613800138102", "Oleg");
        TrialPushApplication push = TrialPushApplication.from(activity);
        shadowOf(push).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        String session = "social_" + "5a7c".repeat(10);
        // Binds push to this session's account.
        push.enable(session);
        // New push credentials take effect at the next start of the app.
        AppHost.await(() -> push.status().contains("\"restart\"") ? true : null);
        // Calling onCreate again is the restart that picks up the new credentials.
        push.onCreate();
        AppHost.await(() -> push.cloudActive() ? true : null);

        send(push, "m1", SocialStandIn.account(session), "Мария");
        // The second push is addressed to the account of a different session.
        send(push, "m2", SocialStandIn.account("social_" + "0b1d".repeat(10)), "Пётр");
        List<Notification> posted = shadowOf(push.getSystemService(NotificationManager.class)).getAllNotifications();
        // Only the push for the bound account is posted.
        assertEquals(1, posted.size());
        assertEquals("Мария", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    /**
     * Returns the dialog when one of its TextViews shows exactly this text, and null otherwise,
     * including when there is no dialog. This null suits AppHost.await, which keeps polling on
     * null.
     */
    private static Dialog shows(Dialog dialog, String text) {
        return dialog != null && AppHost.find(dialog.getWindow().getDecorView(), v -> v instanceof TextView
                && text.contentEquals(((TextView) v).getText())) != null ? dialog : null;
    }

    /** A finger tap on the footer's typing control, through the activity as the window delivers it. */
    private static void tapTyping(MainActivity activity) {
        SubtitleView subtitles = (SubtitleView) AppHost.find(activity.getWindow().getDecorView(),
                SubtitleView.class::isInstance);
        RectF box = subtitles.getTutorialTarget("typing").bounds;
        int[] at = new int[2];
        subtitles.getLocationInWindow(at);
        // getTutorialTarget gives bounds inside SubtitleView. Adding the view's position in the
        // window turns them into the window coordinates that activity.dispatchTouchEvent expects.
        float x = at[0] + box.centerX(), y = at[1] + box.centerY();
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        AppHost.settle();
        // The up event is timed 60 ms after the down at the same point, so it reads as a tap
        // rather than a long press or a drag. Settling after each event lets the handlers run in
        // order.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, x, y, 0));
        AppHost.settle();
    }

    private static String release(int version, int minimum) throws Exception {
        // Builds a release for version code n named 1.n. Its digest and size fields match no real
        // package unless a test replaces them.
        JSONObject release = new JSONObject().put("available", true)
                .put("packageName", "com.shop.fasttranslate").put("versionCode", version)
                .put("versionName", "1." + version)
                .put("downloadUrl", "https://files.vendor.example/apps/fasttranslate-" + version + ".apk")
                .put("sha256", "ab".repeat(32)).put("sizeBytes", 4096)
                .put("notes", new JSONObject().put("zh", "字幕更清楚").put("ru", "Субтитры чётче"));
        // The minimum key is added only when it is above 0, so release(2, 0) describes an optional
        // update.
        return (minimum > 0 ? release.put("minimumSupportedVersionCode", minimum) : release).toString();
    }

    /** A push as the push SDK broadcasts it: an inbox notification for this account. */
    private static void send(Context context, String id, String account, String title) {
        // The broadcast is limited to this package and carries the push SDK's notification extras.
        // The waneInbox and waneAccount extras mark it as an inbox push for the given account.
        context.sendBroadcast(new Intent(MessageReceiver.ACTION_NOTIFICATION).setPackage(context.getPackageName())
                .putExtra(MessageReceiver.EXTRA_MESSAGE_ID, id).putExtra(MessageReceiver.EXTRA_TITLE, title)
                .putExtra(MessageReceiver.EXTRA_SUMMARY, "Новое сообщение")
                .putExtra(MessageReceiver.EXTRA_CHANNEL, TrialPushApplication.CHANNEL)
                .putExtra("waneInbox", "1").putExtra("waneAccount", account));
        // Lets the app's receiver handle the broadcast before the test reads the posted
        // notifications.
        AppHost.settle();
    }
}
