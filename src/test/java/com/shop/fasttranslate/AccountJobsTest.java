package com.shop.fasttranslate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.shop.fasttranslate.AppHost.described;
import static com.shop.fasttranslate.AppHost.inDialog;
import static com.shop.fasttranslate.AppHost.shows;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import stubs.StandInServer;

/**
 * Account jobs from the main screen of a signed-in user, through the real views: sign-out and
 * deletion scheduling, interface language, announcements, invites.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w392dp-h850dp-xhdpi")
public class AccountJobsTest {
    @After
    public void closeActivities() throws Exception {
        AppHost.closeAll();
    }

    @Test
    public void signOutEndsTheSessionAndDeletionShowsItsReceipt() throws Exception {
        StandInServer server = AppHost.start();
        MainActivity activity = AppHost.signedIn(server, "+8613800138011", "Ivan");
        String token = SocialAccountState.load(activity).token;
        View panel = profilePanel(activity);
        AppHost.tap(AppHost.text(panel, "退出登录"));
        AppHost.tap(AppHost.await(() -> shows(panel, "确认退出")));
        MainActivity next = AppHost.recreated(activity);
        assertNull(SocialAccountState.load(next));
        assertNotNull(shows(next.getWindow().getDecorView(), "手机号登录 · +86"));
        assertTrue(relay(token, "/v1/account/me").startsWith("401 "));

        MainActivity again = AppHost.signedIn(server, "+8613800138015", "Olga");
        View deletion = profilePanel(again);
        AppHost.tap(AppHost.text(deletion, "立即注销"));
        AppHost.tap(AppHost.text(deletion, "确认注销"));
        View onboarding = AppHost.recreated(again).getWindow().getDecorView();
        AppHost.screenshot(onboarding, "account-deletion-receipt");
        assertNull(SocialAccountState.load(again));
        assertNotNull(AppHost.find(onboarding, v -> v instanceof TextView
                && ((TextView) v).getText().toString().startsWith("已退出登录。账号将在 ")));
    }

    @Test
    public void languageControlSwitchesTheInterfaceAndTheChoiceStays() throws Exception {
        StandInServer server = AppHost.start();
        MainActivity activity = AppHost.signedIn(server, "+8613800138012", "Ivan");
        SubtitleView subtitles = (SubtitleView) AppHost.find(activity.getWindow().getDecorView(), SubtitleView.class::isInstance);
        assertTrue(String.valueOf(subtitles.getContentDescription()).contains("按住说话"));
        tapLanguage(subtitles);
        assertTrue(String.valueOf(subtitles.getContentDescription()).contains("Удерживайте для записи"));
        assertEquals("ru", SocialAccountState.load(activity).language);

        MainActivity restarted = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.frame(restarted.getWindow().getDecorView());
        SubtitleView again = (SubtitleView) AppHost.find(restarted.getWindow().getDecorView(), SubtitleView.class::isInstance);
        AppHost.screenshot(restarted.getWindow().getDecorView(), "account-language-ru");
        assertTrue(String.valueOf(again.getContentDescription()).contains("Удерживайте для записи"));
        tapLanguage(again);
        assertTrue(String.valueOf(again.getContentDescription()).contains("按住说话"));
    }

    /** The header pill SubtitleView draws at its top left (16 dp in, 5 dp down, 44 dp high). */
    private static void tapLanguage(SubtitleView subtitles) {
        float dp = subtitles.getResources().getDisplayMetrics().density;
        AppHost.touch(subtitles, 40 * dp, 27 * dp);
    }

    @Test
    public void announcementShowsInTheAssistantChat() throws Exception {
        StandInServer server = AppHost.start();
        server.announce("announcement", "今晚系统维护", "Сегодня вечером техработы");
        MainActivity activity = AppHost.signedIn(server, "+8613800138013", "Ivan");
        String token = SocialAccountState.load(activity).token;
        View sheet = sheet(activity);
        AppHost.await(() -> shows(sheet, "官方公告\n今晚系统维护"));
        // The chat marks what it shows as read only while the sheet has the window focus, which a
        // device gives a shown dialog and Robolectric does not; the inbox then reads again within
        // its 30 s poll.
        ((org.robolectric.shadows.ShadowViewRootImpl) org.robolectric.shadow.api.Shadow.extract(
                sheet.getViewRootImpl())).callWindowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(30));
        AppHost.await(() -> body(relay(token, "/v1/account/announcements/unread")).contains("\"unread\":0") ? true : null);
    }

    @Test
    public void invitePagesShowTheReferralCode() throws Exception {
        StandInServer server = AppHost.start();
        MainActivity activity = AppHost.signedIn(server, "+8613800138014", "Ivan");
        String code = new JSONObject(body(relay(SocialAccountState.load(activity).token, "/v1/account/invites"))).getString("code");
        View sheet = sheet(activity);
        AppHost.tap(described(sheet, "邀请好友"));
        showsCode(sheet, code);
        AppHost.tap(described(sheet, "关闭"));

        // The main screen's own invite: SubtitleView places no footer rectangle for it outside a
        // room, so its accessibility action "查看邀请二维码" is the way in.
        AppHost.find(activity.getWindow().getDecorView(), SubtitleView.class::isInstance).performAccessibilityAction(33554444, null);
        showsCode(inDialog(v -> v instanceof TextView && "有效邀请 0".contentEquals(((TextView) v).getText())).getRootView(), code);
    }

    /** Invite page: the details button, once GET /v1/account/invites answered, opens the code. */
    private static void showsCode(View invite, String code) throws Exception {
        AppHost.tap(AppHost.await(() -> shows(invite, "有效邀请 0")));
        View details = inDialog(v -> v instanceof TextView && ("邀请码：" + code).contentEquals(((TextView) v).getText())).getRootView();
        AppHost.tap(described(details, "关闭"));
    }

    /** The assistant avatar on the main screen opens the assistant sheet. */
    private static View sheet(MainActivity activity) throws InterruptedException {
        AppHost.tap(described(activity.getWindow().getDecorView(), "万俄大翻译"));
        return inDialog(v -> "用户资料".equals(String.valueOf(v.getContentDescription()))).getRootView();
    }

    /** Sheet → user portrait: the account panel's profile page. */
    private static View profilePanel(MainActivity activity) throws InterruptedException {
        View sheet = sheet(activity);
        AppHost.tap(described(sheet, "用户资料"));
        return sheet;
    }

    /** The MainActivity that recreate() puts in place of this one, drawn once. */
    /** What the relay stand-in answers this session token (HTTP status, then the body). */
    private static String relay(String token, String path) {
        try (Response response = new OkHttpClient().newCall(new Request.Builder()
                .url("https://relay.example" + path).header("Authorization", "Bearer " + token).build()).execute()) {
            return response.code() + " " + response.body().string();
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    private static String body(String reply) { return reply.substring(reply.indexOf(' ') + 1); }
}
