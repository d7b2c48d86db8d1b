package com.shop.fasttranslate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.shop.fasttranslate.AppHost.field;
import static com.shop.fasttranslate.AppHost.inDialog;
import static com.shop.fasttranslate.AppHost.shows;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import stubs.LiveStandIn;
import stubs.StandInServer;

/**
 * Live caption sharing and the voice-route test menu with its timing export, both
 * around continuous captioning of a microphone that hears 1.6 s of a 160 Hz voice-like tone then
 * 0.8 s of silence (as in SpeechJobsTest); the relay's recognition states each line's length and
 * level.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w392dp-h850dp-xhdpi")
public class LiveJobsTest {
    @After
    public void closeActivities() throws Exception {
        AppHost.closeAll();
    }

    private static final String LINE = "这句话长1.6秒，音量" + TestMicrophone.level() + "分贝";

    @After
    public void silenceMicrophone() { ShadowAudioRecord.clearSource(); }

    @Test
    public void sharedLiveCaptionsShowAWatchLinkPublishLinesAndStop() throws Exception {
        StandInServer server = AppHost.start();
        String id = server.register("+8613300133014", "Li");
        SubtitleView subtitles = TestMicrophone.mainScreen(server, "+8613300133014");
        RectF live = field(subtitles, "continuousCaptureBounds");
        AppHost.touch(subtitles, live.centerX(), live.centerY());
        // The toolbar's "直播 0" control, drawn by the view while continuous capture runs.
        RectF share = AppHost.await(() -> {
            AppHost.frame(subtitles.getRootView());
            RectF bounds = ((RectF[]) field(subtitles, "immersiveBounds"))[3];
            return bounds.isEmpty() ? null : bounds;
        });
        AppHost.touch(subtitles, share.centerX(), share.centerY());

        View panel = inDialog(v -> v instanceof TextView && "正在分享 · 观看人数：0".contentEquals(((TextView) v).getText())).getRootView();
        Bitmap qr = ((BitmapDrawable) ((ImageView) AppHost.find(panel, v -> v instanceof ImageView
                && ((ImageView) v).getDrawable() instanceof BitmapDrawable)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        String watch = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
        assertTrue(watch, watch.matches("https://portal\\.example/live/[A-Za-z0-9_-]{43}"));
        AppHost.tap(AppHost.text(panel, "分享给好友"));
        assertEquals(watch, AppHost.await(() -> shadowOf((MainActivity) subtitles.getContext()).getNextStartedActivity())
                .getStringExtra(NativeSocialMap.LIVE_SHARE_URL));

        // The recognised line and its translation reach the share as they show.
        JSONObject entry = AppHost.await(() -> {
            String published = LiveStandIn.published(id);
            try {
                JSONArray entries = new JSONArray(published == null ? "[]" : published);
                for (int i = 0; i < entries.length(); i++) {
                    if (("[ru] " + LINE).equals(entries.getJSONObject(i).getString("translation"))) return entries.getJSONObject(i);
                }
            } catch (org.json.JSONException e) {
                throw new AssertionError(e);
            }
            return null;
        });
        assertEquals(LINE, entry.getString("original"));

        AppHost.tap(AppHost.text(panel, "结束字幕分享"));
        AppHost.await(() -> server.received(id, "POST /v1/caption-live/stop") == 1 ? true : null);
    }

    @Test
    public void testMenuKeepsTheDefaultRouteAndCopiesTheTimingCsv() throws Exception {
        StandInServer server = AppHost.start();
        SubtitleView subtitles = TestMicrophone.mainScreen(server, "+8613300133017");
        MainActivity activity = (MainActivity) subtitles.getContext();
        View menu = testMenu(activity);
        assertNull(shows(menu, "复制本轮测速数据"));
        // Routes other than the default need the test relay; a signed-in account's relay is
        // https://relay.example, so the route stays the default.
        AppHost.tap(AppHost.text(menu, "按住 / 连续提速 · 测试"));
        AppHost.await(() -> AppHost.notice("请登录广州测试服务再切换") ? true : null);
        closeDialog(); // the assistant, which the menu opened over

        // One live line, timed since the menu was opened.
        RectF live = field(subtitles, "continuousCaptureBounds");
        AppHost.touch(subtitles, live.centerX(), live.centerY());
        AppHost.await(() -> AppHost.frame(subtitles.getRootView()) != null && String.valueOf(
                subtitles.getContentDescription()).contains("\n[ru] " + LINE + "\n") ? true : null);
        AppHost.touch(subtitles, live.centerX(), live.centerY());
        closeDialog(); // stopping opens the finished conversation in history, over the avatar
        AppHost.tap(AppHost.text(testMenu(activity), "复制本轮测速数据"));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        String csv = AppHost.await(clipboard::getPrimaryClip).getItemAt(0).getText().toString();
        assertTrue(csv, csv.startsWith("wan-caption-trial-v1\nroute,result,asrFirstMs,mtFirstReplyFromAsrMs,"));
        assertTrue(csv, csv.matches("(?s).*\nqwen_enhanced,complete,\\d+,\\d+,\\d+,.*"));
    }

    /** A long press on the assistant's avatar: the route test menu. */
    private static View testMenu(MainActivity activity) throws InterruptedException {
        AppHost.find(activity.getWindow().getDecorView(), AssistantAvatarView.class::isInstance).performLongClick();
        return inDialog(v -> v instanceof TextView && "按住 / 连续提速 · 测试".contentEquals(((TextView) v).getText())).getRootView();
    }

    /** Closes the sheet on screen with its close control. */
    private static void closeDialog() throws InterruptedException {
        View sheet = AppHost.await(() -> ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing)
                .map(d -> d.getWindow().getDecorView()).findFirst().orElse(null));
        AppHost.tap(AppHost.find(sheet, v -> "关闭".contentEquals(String.valueOf(v.getContentDescription()))));
    }
}
