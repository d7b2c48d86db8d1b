package com.shop.fasttranslate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.RectF;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import stubs.SocialStandIn;
import stubs.StandInServer;

/**
 * The social jobs where the app itself joins the web client, a placeholder page that Robolectric's
 * WebView neither loads nor runs: the home pane's map page served from the bundled assets and its
 * session, the footer controls that open the social screens and their private uploads,
 * the https social links, and the fallback inbox polling job. The page's bridge calls
 * are made as the page makes them once loaded.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w392dp-h850dp-xhdpi")
public class SocialJobsTest {
    @After
    public void closeActivities() throws Exception {
        AppHost.closeAll();
    }

    private static final String PHONE = "+8613800238027";

    @Test
    public void homePaneLoadsTheMapPageServedFromTheBundledAssets() throws Exception {
        MainActivity activity = AppHost.signedIn(AppHost.start(), PHONE, "Ivan");
        // The idle main screen shows the map pane; its WebView stays hidden until the page finishes.
        NativeSocialMap map = (NativeSocialMap) AppHost.find(activity.getWindow().getDecorView(),
                NativeSocialMap.class::isInstance);
        WebView web = (WebView) map.getChildAt(0);
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://translator.example/social/client/index.html?surface=map&"));
        assertEquals(NativeSocialMap.ownerNamespace(SocialAccountState.load(activity).id),
                Uri.parse(url).getQueryParameter("context"));

        // The WebView asks the app's client for the page: it answers from assets/client, and
        // refuses the same page from any other host.
        WebViewClient client = shadowOf(web).getWebViewClient();
        WebResourceResponse page = client.shouldInterceptRequest(web, get(url));
        assertEquals(200, page.getStatusCode());
        try (InputStream asset = activity.getAssets().open("client/index.html"); InputStream body = page.getData()) {
            assertArrayEquals(asset.readAllBytes(), body.readAllBytes());
        }
        assertEquals(403, client.shouldInterceptRequest(web,
                get(url.replace("translator.example", "app.example"))).getStatusCode());
        client.onPageFinished(web, url);
        assertTrue(web.isShown());
    }

    @Test
    public void trophyMessagesAndNearbyOpenTheirSocialScreens() throws Exception {
        MainActivity activity = AppHost.signedIn(AppHost.start(), PHONE, "Ivan");
        // Each control has its own hit test in SubtitleView (the market ticker's press, the
        // nearby pill, the facing switch that the messages handler replaces).
        String[][] controls = {{"trophy", "market"}, {"profile", "profile"}, {"nearby", "nearby"}};
        for (String[] control : controls) {
            assertEquals(control[1], openSocial(activity, control[0]).getStringExtra(NativeSocialMap.SECTION));
        }
    }

    /** The map page asks for its session and hands it back, and the app links the native profile to it. */
    @Test
    public void mapPaneObtainsItsSessionAndLinksTheProfile() throws Exception {
        MainActivity activity = AppHost.signedIn(AppHost.start(), PHONE, "Ivan");
        WebView web = (WebView) ((NativeSocialMap) AppHost.find(activity.getWindow().getDecorView(),
                NativeSocialMap.class::isInstance)).getChildAt(0);
        shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
        Object bridge = shadowOf(web).getJavascriptInterface("WanMap");
        bridge(bridge, "requestTrialSession", "map-1");
        JSONObject session = event(web, "wane:trial-session");
        assertEquals("ready", session.getString("status"));
        bridge(bridge, "setSession", session.getString("token"));
        // A changed link makes the app tell the page to resume.
        event(web, "wane:map-resume");
    }

    /** A file the page hands to WanTrial goes up in parts (two here) to the bucket; the page gets its file id. */
    @Test
    public void privateUploadFromASocialScreenDeliversItsFileId() throws Exception {
        MainActivity activity = AppHost.signedIn(AppHost.start(), PHONE, "Ivan");
        SocialTrialActivity social = Robolectric.buildActivity(SocialTrialActivity.class,
                openSocial(activity, "market")).setup().get();
        WebView web = (WebView) AppHost.find(social.getWindow().getDecorView(), WebView.class::isInstance);
        shadowOf(web).getWebViewClient().onPageStarted(web, web.getUrl(), null);
        shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
        Object bridge = shadowOf(web).getJavascriptInterface("WanTrial");
        bridge(bridge, "setSession", "social_" + "5a12".repeat(10));
        byte[] photo = new byte[300 * 1024];
        new Random(12).nextBytes(photo);
        String transfer = UUID.randomUUID().toString();
        bridge(bridge, "uploadPrivateFile", transfer, UUID.randomUUID().toString(), "social-media", "photo.jpg",
                "image/jpeg", Base64.getEncoder().encodeToString(photo));
        JSONObject upload = event(web, "wane:oss-upload");
        assertEquals(transfer, upload.getString("transfer"));
        assertEquals("", upload.getString("code"));
        assertArrayEquals(photo, SocialStandIn.file(upload.getString("id")));
    }

    @Test
    public void httpsSocialLinkOpensTheChatWithItsPeer() throws Exception {
        AppHost.start();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://translator.example/social/open?peer=u_anna27"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(link, PackageManager.MATCH_DEFAULT_ONLY);
        assertEquals(SocialTrialActivity.class.getName(), target.activityInfo.name);
        SocialTrialActivity social = Robolectric.buildActivity(SocialTrialActivity.class,
                link.setClassName(target.activityInfo.packageName, target.activityInfo.name)).setup().get();
        WebView web = (WebView) AppHost.find(social.getWindow().getDecorView(), WebView.class::isInstance);
        assertEquals("chat/u_anna27", Uri.parse(shadowOf(web).getLastLoadedUrl()).getFragment());
    }

    /**
     * The page's notifications switch (its WanTrial bridge calls) is a web client not present
     * here, so this starts at those calls, as the page makes them once loaded.
     */
    @Test
    public void inboxJobNotifiesANewMessageOnceAndNotMutedOrReadThreads() throws Exception {
        MainActivity activity = AppHost.signedIn(AppHost.start(), PHONE, "Ivan");
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        ActivityController<SocialTrialActivity> social = Robolectric.buildActivity(SocialTrialActivity.class,
                openSocial(activity, "profile")).setup();
        WebView web = (WebView) AppHost.find(social.get().getWindow().getDecorView(), WebView.class::isInstance);
        shadowOf(web).getWebViewClient().onPageStarted(web, web.getUrl(), null);
        shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
        String session = "social_" + "7e27".repeat(10);
        Object bridge = shadowOf(web).getJavascriptInterface("WanTrial");
        bridge(bridge, "setSession", session);
        bridge(bridge, "notifications");
        // The job does no work while the social screen is open: the user leaves it.
        social.pause().stop();

        String account = SocialStandIn.account(session);
        SocialStandIn.message(account, "u_anna27", "Анна", "Привет!");
        SocialStandIn.message(account, "u_boris27", "Борис", "Скидки");
        SocialStandIn.mark(account, "u_boris27", "muted");
        SocialStandIn.message(account, "u_vera27", "Вера", "До встречи");
        SocialStandIn.mark(account, "u_vera27", "read");
        runInboxJob(activity);
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals(TrialInboxJob.CHANNEL, posted.get(0).getChannelId());
        assertEquals("Анна 发来了私信", posted.get(0).extras.getString(Notification.EXTRA_TEXT));
        assertEquals("wanesocial://open?peer=u_anna27",
                shadowOf(posted.get(0).contentIntent).getSavedIntent().getDataString());
        // Once the user dismisses it, the next poll does not bring the same message back.
        manager.cancelAll();
        runInboxJob(activity);
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
    }

    /** A finger tap on a footer or header control; returns the social screen it started. */
    private static Intent openSocial(MainActivity activity, String control) throws InterruptedException {
        SubtitleView subtitles = (SubtitleView) AppHost.find(activity.getWindow().getDecorView(),
                SubtitleView.class::isInstance);
        RectF box = subtitles.getTutorialTarget(control).bounds;
        AppHost.touch(subtitles, box.centerX(), box.centerY());
        ShadowActivity.IntentForResult started = AppHost.await(shadowOf(activity)::getNextStartedActivityForResult);
        assertEquals(SocialTrialActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(NativeSocialMap.ACTIVITY_REQUEST, started.requestCode);
        return started.intent;
    }

    private static void bridge(Object bridge, String name, String... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, String.class);
        Method method = bridge.getClass().getMethod(name, types);
        method.setAccessible(true);
        method.invoke(bridge, (Object[]) args);
        AppHost.settle();
    }

    /** The detail (or {}) of the page event of this type, once the app has sent it. */
    private static JSONObject event(WebView web, String type) throws InterruptedException, org.json.JSONException {
        String script = AppHost.await(() -> {
            String last = shadowOf(web).getLastEvaluatedJavascript();
            return last != null && last.contains(type) ? last : null;
        });
        int detail = script.indexOf("{detail:");
        return new JSONObject(detail < 0 ? "{}" : script.substring(detail + 8, script.length() - 3));
    }

    /** Runs the scheduled inbox job once, as the system starts the service its JobInfo names. */
    private static void runInboxJob(MainActivity activity) throws Exception {
        JobInfo job = activity.getSystemService(JobScheduler.class).getPendingJob(7221);
        assertEquals(15 * 60 * 1000L, job.getIntervalMillis());
        JobService service = Robolectric.buildService(Class.forName(job.getService().getClassName())
                .asSubclass(JobService.class)).create().get();
        assertTrue(service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(),
                job.getTransientExtras(), null, 0, false, false, false, null, null, null)));
        AppHost.await(() -> shadowOf(service).getIsJobFinished() ? true : null);
        assertFalse(shadowOf(service).getIsRescheduleNeeded());
    }

    /** A main-frame GET as the WebView hands it to its client. */
    private static WebResourceRequest get(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
