package com.shop.fasttranslate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.shop.fasttranslate.AppHost.described;
import static com.shop.fasttranslate.AppHost.inDialog;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import stubs.StandInServer;

/**
 * The local jobs from the main screen: conversation history, tutorials, the
 * registration preview and the face-to-face split layout.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w392dp-h850dp-xhdpi")
public class LocalJobsTest {
    @After
    public void closeActivities() throws Exception {
        AppHost.closeAll();
    }

    @Test
    public void historyListsAConversationOpensItsDetailAndDeletesItAfterConfirmation() throws Exception {
        StandInServer server = AppHost.start();
        MainActivity activity = AppHost.signedIn(server, "+8613800138019", "Ivan");
        // Every app path that writes history needs the relay (/v1/translate or /v1/listen), so the
        // line goes in through the store the signed-in account's history opens.
        ConversationHistoryStore.get(activity, AccountLocalScope.signedIn(SocialAccountState.load(activity).id, ""))
                .record("typed", "entry-1", "zh", "今天下午三点开会", "Встреча в три часа", "",
                        System.currentTimeMillis(), true);
        // The history button is drawn inside SubtitleView rather than being its own view, so it is
        // reached by touching the centre of the bounds the view reports.
        SubtitleView subtitles = subtitles(activity);
        RectF button = subtitles.getHistoryButtonBounds();
        AppHost.touch(subtitles, button.centerX(), button.centerY());

        // Only the end of the row text is matched because the row puts other text before " · " and
        // the recorded source line; the tap goes to the row's parent, the clickable container.
        View row = inDialog(v -> v instanceof TextView
                && ((TextView) v).getText().toString().endsWith(" · 今天下午三点开会"));
        View history = row.getRootView();
        AppHost.text(history, "历史记录 · 1条");
        AppHost.tap((View) row.getParent());
        // The detail is shown in the same dialog window, so the translation of the seeded line is
        // polled for in that root.
        AppHost.await(() -> AppHost.find(history, v -> v instanceof TextView
                && "Встреча в три часа".contentEquals(((TextView) v).getText())));
        AppHost.text(history, "对话详情");
        AppHost.tap(described(history, "返回"));

        // The delete control is waited for rather than looked up at once, since the list only
        // returns after the back tap has been handled.
        AppHost.tap(AppHost.await(() -> AppHost.find(history,
                v -> "删除这条历史".contentEquals(String.valueOf(v.getContentDescription())))));
        // Deleting takes a second, separate confirmation dialog; the entry is removed only after
        // "删除" there is tapped.
        View confirmation = inDialog(v -> v instanceof TextView
                && "删除这条历史记录？".contentEquals(((TextView) v).getText())).getRootView();
        AppHost.tap(AppHost.text(confirmation, "删除"));
        AppHost.await(() -> AppHost.find(history, v -> v instanceof TextView
                && "还没有历史记录".contentEquals(((TextView) v).getText())));
        AppHost.text(history, "历史记录 · 0条");
    }

    @Test
    public void tutorialLibraryListsTheChaptersAndBothScreenDemosStartTheCoach() throws Exception {
        StandInServer server = AppHost.start();
        MainActivity activity = AppHost.signedIn(server, "+8613800138026", "Ivan");
        View root = activity.getWindow().getDecorView();
        // Each row holds a topic id suffix, the topic title it must show and a text the coach
        // overlay must show; for example "screen-2" opens tag "tutorial-topic-screen-2", titled
        // "调换上下译文", and its demo shows "镜像翻转".
        String[][] demos = {{"screen-2", "调换上下译文", "镜像翻转"}, {"screen-3", "拖动分隔线", "自由分屏"}};
        for (String[] demo : demos) {
            // The library is opened again from the avatar on each pass because starting a demo
            // hides it.
            AppHost.tap(AppHost.find(root, AssistantAvatarView.class::isInstance));
            AppHost.tap(inDialog(v -> "新手教学".contentEquals(String.valueOf(v.getContentDescription()))));
            View library = inDialog(v -> "tutorial-chapter-screen".equals(v.getTag())).getRootView();
            for (TutorialCatalog.Chapter chapter : FormalTutorialCatalog.CHAPTERS) {
                assertTrue(library.findViewWithTag("tutorial-chapter-" + chapter.id).isShown());
            }
            AppHost.tap(library.findViewWithTag("tutorial-chapter-screen"));
            AppHost.tap(library.findViewWithTag("tutorial-topic-" + demo[0]));
            assertEquals(demo[1], ((TextView) library.findViewWithTag("tutorial-topic-title")).getText().toString());
            AppHost.tap(library.findViewWithTag("tutorial-gesture-demo-" + demo[0]));

            // The coach runs in the main window, not the library dialog, so its views are found
            // under the activity's root.
            assertFalse(library.isShown());
            View coach = described(root, "新手教学");
            AppHost.text(coach, demo[2]);
            AppHost.tap(described(coach, "退出引导"));
            assertNull(AppHost.find(root, v -> "新手教学".contentEquals(String.valueOf(v.getContentDescription()))));
        }
    }

    @Test
    public void registrationPreviewFromTheTestMenuFinishesLocally() throws Exception {
        StandInServer server = AppHost.start();
        MainActivity activity = AppHost.signedIn(server, "+8613800138006", "Ivan");
        View root = activity.getWindow().getDecorView();
        // A long press, unlike the tap used for the assistant sheet, opens the test menu that
        // holds the registration preview.
        AppHost.find(root, AssistantAvatarView.class::isInstance).performLongClick();
        AppHost.tap(inDialog(v -> v instanceof TextView && "测试注册流程".contentEquals(((TextView) v).getText())));
        AppHost.tap(AppHost.text(root, "手机号登录 · +86"));

        // The system photo picker answers with a picture; the crop dialog takes it as the avatar.
        AppHost.tap(described(root, "选择头像，必填"));
        ShadowActivity shadow = shadowOf(activity);
        Intent picker = AppHost.await(shadow::getNextStartedActivityForResult).intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        File photo = new File(activity.getCacheDir(), "avatar.png");
        // A 300x200 solid-colour PNG in the cache directory stands as the chosen photo; the picker
        // result hands its file URI back to the activity.
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        AppHost.tap(inDialog(v -> v instanceof TextView
                && "使用头像".contentEquals(((TextView) v).getText())));
        // "进入 App" is polled until enabled, which happens here only once the cropped avatar has
        // been taken.
        AppHost.await(() -> AppHost.text(root, "进入 App").isEnabled() ? true : null);
        AppHost.tap(AppHost.text(root, "男"));
        ((EditText) root.findViewWithTag("nickname-onboarding-input")).setText("Masha");
        AppHost.tap(AppHost.text(root, "进入 App"));

        assertNull(root.findViewWithTag("nickname-onboarding-input"));
        // The welcome sheet greets the previewed name; the account itself is unchanged.
        View welcome = inDialog(v -> v instanceof TextView
                && "先自己试试".contentEquals(((TextView) v).getText())).getRootView();
        AppHost.await(() -> AppHost.find(welcome, v -> v instanceof TextView
                && "Masha你好，我是万俄大翻译。中俄交流，交给我。".contentEquals(((TextView) v).getText())));
        // The preview keeps the new nickname local: the stored account still carries the name it
        // signed in with.
        assertEquals("Ivan", SocialAccountState.load(activity).name);
    }

    @Test
    public void dividerDragAndLanguageSwapAreSavedInSubtitleAppearance() throws Exception {
        StandInServer server = AppHost.start();
        MainActivity activity = AppHost.signedIn(server, "+8613800138016", "Ivan");
        View root = activity.getWindow().getDecorView();
        // Live captioning is paid: the sheet shows the topped-up balance before it starts.
        server.topUp(SocialAccountState.load(activity).id, "10.00");
        AppHost.tap(AppHost.find(root, AssistantAvatarView.class::isInstance));
        View sheet = inDialog(v -> v instanceof TextView
                && "10.00".contentEquals(((TextView) v).getText())).getRootView();
        AppHost.tap(described(sheet, "关闭"));
        // Continuous capture needs the microphone permission granted before the live control is
        // touched.
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        SubtitleView subtitles = subtitles(activity);
        RectF live = subtitles.getTutorialTarget("continuous").bounds;
        AppHost.touch(subtitles, live.centerX(), live.centerY());
        // The divider is ready once the view's content description mentions dragging it; each poll
        // draws a frame so the description is current.
        AppHost.await(() -> {
            AppHost.frame(root);
            return String.valueOf(subtitles.getContentDescription()).contains("拖动分隔线") ? true : null;
        });

        // The divider now shows in place of the home pane; the fingers reach it through the window.
        int[] at = new int[2];
        // Tutorial target bounds are in SubtitleView coordinates while touches go through the
        // window root, so every point is offset by the view's position in the window.
        subtitles.getLocationInWindow(at);
        SharedPreferences prefs = activity.getSharedPreferences("subtitle-appearance", Activity.MODE_PRIVATE);
        RectF divider = subtitles.getTutorialTarget("facing-divider").bounds;
        // Pressing 60 px right of the divider's left edge on its centre line and dragging 240 px
        // down must push the split past 0.55. The -1f and true defaults make a missing preference
        // fail both checks.
        drag(root, at[0] + divider.left + 60, at[1] + divider.centerY(), 240);
        float split = subtitles.getFacingSplitFraction();
        assertTrue(split > 0.55f);
        assertEquals(split, prefs.getFloat("facing-split-fraction", -1f), 0f);
        assertFalse(prefs.getBoolean("facing-languages-swapped", true));

        // Off centre, the control re-centres the divider; centred, it swaps the languages.
        for (int tap = 0; tap < 2; tap++) {
            RectF swap = subtitles.getTutorialTarget("facing-swap").bounds;
            AppHost.touch(root, at[0] + swap.centerX(), at[1] + swap.centerY());
            assertEquals(0.5f, prefs.getFloat("facing-split-fraction", -1f), 0f);
            assertEquals(tap == 1, prefs.getBoolean("facing-languages-swapped", true));
        }
        assertTrue(subtitles.isFacingLanguagesSwapped());
    }

    private static SubtitleView subtitles(Activity activity) {
        return (SubtitleView) AppHost.find(activity.getWindow().getDecorView(), SubtitleView.class::isInstance);
    }

    /** A finger pressed at (x, y), moved dy down in four steps and lifted. */
    private static void drag(View view, float x, float y, float dy) {
        long now = SystemClock.uptimeMillis();
        // Step 0 presses, steps 1 to 4 move a quarter of dy each, and step 5 lifts at the last
        // point; with dy 240 the moves land 60, 120, 180 and 240 px below, 16 ms apart.
        for (int step = 0; step <= 5; step++) {
            int action = step == 0 ? MotionEvent.ACTION_DOWN : step == 5 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(now, now + 16 * step, action, x, y + dy * Math.min(step, 4) / 4, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        // Settling lets the view handle the lifted finger and save the split before the caller
        // reads it.
        AppHost.settle();
    }
}
