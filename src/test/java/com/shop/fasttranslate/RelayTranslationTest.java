/*
 * Drives the app's paid relay jobs on the main screen under Robolectric against a StandInServer.
 * Each test starts the server, registers an account (topping up its balance only where the job
 * must succeed), signs in through AppHost, and then touches SubtitleView regions whose bounds are
 * read by reflection. AppHost.await polls until the screen or the dialogs show the outcome.
 * Assertions count the requests the server received for that account id, so a refused job is shown
 * by zero translate posts and a paid one by at least one.
 */
package com.shop.fasttranslate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.shop.fasttranslate.AppHost.field;
import static com.shop.fasttranslate.AppHost.inDialog;
import static com.shop.fasttranslate.AppHost.shows;
import static com.shop.fasttranslate.AppHost.typeTranslation;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.RectF;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioTrack;
import stubs.StandInServer;

/**
 * The relay's paid jobs through the main screen: typed translation, read-aloud of a line, the
 * zero-balance gate and recharge.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w392dp-h850dp-xhdpi")
public class RelayTranslationTest {
    /**
     * Runs after every test so the next test starts with no activity left open by AppHost.
     */
    @After
    public void closeActivities() throws Exception {
        AppHost.closeAll();
    }

    @Test
    public void typedChineseIsTranslatedIntoTheSubtitles() throws Exception {
        // The server is shared through AppHost.start, so each test uses its own phone number to
        // keep the per-account request counts apart.
        StandInServer server = AppHost.start();
        String id = server.register("+8613900139010", "Li");
        // The balance of 10.00 lets the paid job through; the zero-balance test skips this step.
        server.topUp(id, "10.00");
        SubtitleView subtitles = typeTranslation(AppHost.signedIn(server, "+8613900139010", "Li"), "你好");

        // The lambda returns null to keep AppHost.await polling. The description must begin with
        // the direction header, then the typed source, then the same text prefixed with "[ru] ",
        // which is how the translated line comes back from the server.
        AppHost.await(() -> AppHost.frame(subtitles.getRootView()) != null && String.valueOf(
                subtitles.getContentDescription()).startsWith("中文译为俄文\n你好\n[ru] 你好\n") ? true : null);
        // Uses "> 0" rather than an exact count, so a retried request still passes.
        assertTrue(server.received(id, "POST /v1/translate") > 0);
    }

    @Test
    public void readAloudOfALinePlaysTheRelaySpeech() throws Exception {
        StandInServer server = AppHost.start();
        String id = server.register("+8613900139012", "Li");
        server.topUp(id, "10.00");
        SubtitleView subtitles = typeTranslation(AppHost.signedIn(server, "+8613900139012", "Li"), "你好");
        // Live captioning puts the subtitle lines, with their voice icons, in place of the home pane.
        RectF live = field(subtitles, "continuousCaptureBounds");
        AppHost.touch(subtitles, live.centerX(), live.centerY());
        // Renders a frame, then scans the voice icons laid out for the subtitle lines and returns
        // the bounds of the one whose text is the translated line. It returns null until that line
        // has been drawn.
        RectF voice = AppHost.await(() -> {
            AppHost.frame(subtitles.getRootView());
            for (Object hit : (List<?>) field(subtitles, "voiceHits")) {
                if ("[ru] 你好".equals(field(hit, "text"))) return (RectF) field(hit, "bounds");
            }
            return null;
        });
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        // The listener is static on ShadowAudioTrack, so it captures writes from every track the
        // app opens.
        ShadowAudioTrack.OnAudioDataWrittenListener track = (audio, data, format) -> played.write(data, 0, data.length);
        ShadowAudioTrack.addAudioDataListener(track);
        try {
            AppHost.touch(subtitles, voice.centerX(), voice.centerY());
            // The stand-in speaks 2880 frames of 2 bytes per character; CloudReadAloud writes past
            // its 5760-byte prebuffer only once play() has started the track.
            AppHost.await(() -> played.size() >= 7 * 2880 * 2 ? true : null);
        } finally {
            // Removing the listener in finally keeps it from collecting audio in later tests, even
            // when the wait fails.
            ShadowAudioTrack.removeAudioDataListener(track);
        }
        // Exactly one speech request, so one tap reads the line once.
        assertEquals(1, server.received(id, "POST /tts"));
    }

    @Test
    public void zeroBalanceRefusesTypedTranslationAndOffersRecharge() throws Exception {
        StandInServer server = AppHost.start();
        String id = server.register("+8613900139028", "Li");
        MainActivity activity = AppHost.signedIn(server, "+8613900139028", "Li");
        // The account is never topped up; the test waits until the app has marked the balance as
        // blocked before it touches anything.
        AppHost.await(() -> AccountRequestHeaders.balanceBlocked() ? true : null);
        SubtitleView subtitles = (SubtitleView) AppHost.find(activity.getWindow().getDecorView(),
                SubtitleView.class::isInstance);
        RectF keyboard = field(subtitles, "manualTranslationBounds");
        AppHost.touch(subtitles, keyboard.centerX(), keyboard.centerY());

        // The sheet is located through its refusal message, and the root view of that text is the
        // whole sheet.
        View sheet = inDialog(v -> v instanceof TextView
                && "翻译额度已用完。现在充值，或等明天领取免费额度。".contentEquals(((TextView) v).getText())).getRootView();
        // The sheet offers no text field, so nothing can be typed for translation.
        assertNull(AppHost.find(sheet, EditText.class::isInstance));
        assertEquals(0, server.received(id, "POST /v1/translate"));
    }

    @Test
    public void rechargeOrderStaysUnpaid() throws Exception {
        StandInServer server = AppHost.start();
        String id = server.register("+8613900139029", "Li");
        // The balance of 2.50 is checked at the end to show that the unpaid order credited
        // nothing.
        server.topUp(id, "2.50");
        MainActivity activity = AppHost.signedIn(server, "+8613900139029", "Li");
        AppHost.tap(AppHost.find(activity.getWindow().getDecorView(), AssistantAvatarView.class::isInstance));
        // The recharge control is found in the open dialog by the prefix of its content
        // description.
        View recharge = inDialog(v -> String.valueOf(v.getContentDescription()).startsWith("充值额度"));
        View sheet = recharge.getRootView();
        AppHost.tap(recharge);
        AppHost.await(() -> shows(sheet, "¥299\n无赠送"));
        // Alipay's SDK refuses a call in the first 3 s of the boot clock (elapsedRealtime) as a
        // repeat; Robolectric's clock starts near 0, a device's has run longer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        AppHost.tap(AppHost.find(sheet, v -> "payment-method-alipay".equals(v.getTag())));
        // The app order opens the served Alipay SDK (AlipayAppCheckout, PayTask.payV2); with no
        // Alipay app it fails, and the order the app then checks is still pending.
        AppHost.await(() -> shows(sheet, "暂未确认到账，可稍后查询；请勿重复付款"));

        // The app created exactly one recharge order on the server.
        assertEquals(1, server.received(id, "POST /v1/account/recharge/orders"));
        assertNull(shows(sheet, "额度已到账"));
        // The balance row's label and value share a parent; the value is its second child.
        ViewGroup balance = (ViewGroup) AppHost.text(sheet, "余额").getParent();
        assertEquals("2.50", ((TextView) balance.getChildAt(1)).getText().toString());
    }

}
