package com.shop.fasttranslate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.shop.fasttranslate.AppHost.field;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import stubs.StandInServer;

/**
 * Speech through the relay's /v1/listen socket: hold-to-talk and live captions. The
 * microphone hears a voice-like signal, 1.6 s of a 160 Hz harmonic tone then 0.8 s of silence,
 * produced as the device clock moves; the stand-in states each utterance's length and level.
 * Their timing reaches the relay's /v1/translation-timing and the route test menu's export.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w392dp-h850dp-xhdpi")
public class SpeechJobsTest {
    @After
    public void closeActivities() throws Exception {
        AppHost.closeAll();
    }


    @After
    public void silenceMicrophone() { ShadowAudioRecord.clearSource(); }

    @Test
    public void heldSpeechIsRecognisedAndTranslated() throws Exception {
        SubtitleView subtitles = TestMicrophone.mainScreen(AppHost.start(), "+8613400134008");
        RectF hold = field(subtitles, "holdCaptureBounds");
        long now = SystemClock.uptimeMillis();
        subtitles.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, hold.centerX(), hold.centerY(), 0));
        // Held until the relay's partial recognition shows in the draft.
        AppHost.await(() -> String.valueOf((Object) field(subtitles, "holdDraftText")).isEmpty() ? null : true);
        subtitles.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,
                hold.centerX(), hold.centerY(), 0));

        View root = subtitles.getRootView();
        SocialHoldResult result = AppHost.await(() -> AppHost.frame(root) == null ? null
                : (SocialHoldResult) AppHost.find(root, v -> v instanceof SocialHoldResult
                        && !text(v, "source").isEmpty() && !text(v, "translation").isEmpty()));
        String original = text(result, "source");
        assertTrue(original, original.matches("这句话长\\d\\.\\d秒，音量" + TestMicrophone.level() + "分贝"));
        assertEquals("[ru] " + original, text(result, "translation"));

        // The session's timing events reach the relay, and their queue file empties.
        StandInServer server = AppHost.start();
        String id = server.register("+8613400134008", "Li");
        File queue = RuntimeEnvironment.getApplication().getFilesDir().listFiles((dir, name) -> name.startsWith("translation-timing-"))[0];
        AppHost.await(() -> server.received(id, "POST /v1/translation-timing") > 1 && queued(queue) == 0 ? true : null);
    }

    @Test
    public void liveCaptionsShowRecognisedLinesUntilStopped() throws Exception {
        SubtitleView subtitles = TestMicrophone.mainScreen(AppHost.start(), "+8613400134009");
        // The route test menu (a long press on the assistant), opened first, times the lines that follow.
        View avatar = AppHost.find(subtitles.getRootView(), AssistantAvatarView.class::isInstance);
        avatar.performLongClick();
        closeSheets();
        RectF live = field(subtitles, "continuousCaptureBounds");
        AppHost.touch(subtitles, live.centerX(), live.centerY());
        String line = "这句话长1.6秒，音量" + TestMicrophone.level() + "分贝";
        AppHost.await(() -> AppHost.frame(subtitles.getRootView()) != null
                && String.valueOf(subtitles.getContentDescription()).startsWith(
                        "中文译为俄文\n" + line + "\n[ru] " + line + "\n") ? true : null);
        assertTrue(String.valueOf(subtitles.getContentDescription()).contains("\n实时翻译, 正在收音"));

        AppHost.touch(subtitles, live.centerX(), live.centerY());
        AppHost.await(() -> String.valueOf(subtitles.getContentDescription()).contains("\n实时翻译, 已暂停") ? true : null);
        // Its export gives the line's wait for the first token in milliseconds.
        closeSheets(); // the finished conversation, opened over the avatar
        avatar.performLongClick();
        AppHost.tap(AppHost.inDialog(v -> v instanceof TextView && "复制本轮测速数据".contentEquals(((TextView) v).getText())));
        ClipboardManager clipboard = (ClipboardManager) avatar.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        String csv = AppHost.await(clipboard::getPrimaryClip).getItemAt(0).getText().toString();
        assertTrue(csv, csv.matches("(?s).*\nqwen_enhanced,complete,(-?\\d+,){4}\\d{1,4},.*"));
    }

    /** Closes the sheets on screen (once one shows), the top one first, with their close controls. */
    private static void closeSheets() throws InterruptedException {
        AppHost.await(() -> ShadowDialog.getShownDialogs().stream().anyMatch(Dialog::isShowing) ? true : null);
        List<Dialog> shown = new ArrayList<>(ShadowDialog.getShownDialogs());
        Collections.reverse(shown);
        for (Dialog sheet : shown) if (sheet.isShowing()) AppHost.tap(AppHost.described(sheet.getWindow().getDecorView(), "关闭"));
    }

    /** How many records a timing queue file holds. */
    private static int queued(File file) {
        try {
            return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getJSONArray("records").length();
        } catch (IOException | JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** A text the hold result shows ("source" or "translation"). */
    private static String text(View result, String part) {
        return ((TextView) field(result, part)).getText().toString();
    }

}
