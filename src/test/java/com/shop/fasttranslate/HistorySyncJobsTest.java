package com.shop.fasttranslate;

import android.app.Instrumentation;
import android.content.Context;
import android.graphics.RectF;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.test.platform.app.InstrumentationRegistry;
import java.io.File;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import stubs.StandInServer;

/** The cloud part of conversation history (19): archive on one install, restore and hide on fresh ones. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w392dp-h850dp-xhdpi")
public class HistorySyncJobsTest {
    @After
    public void closeActivities() throws Exception {
        AppHost.closeAll();
    }

    private static final String PHONE = "+8613100131023";

    @Test
    public void typedTranslationIsRestoredOnAFreshInstallAndAHideFollowsTheAccount() throws Exception {
        StandInServer server = AppHost.start();
        String id = server.register(PHONE, "Li");
        server.topUp(id, "10.00");
        MainActivity first = AppHost.signedIn(server, PHONE, "Li");
        typeTranslation(first, "你好");
        // A conversation's titles go up once the cloud holds every line of it as it stands; the
        // group and its members follow in the same pass.
        AppHost.await(() -> server.received(id, "POST /v1/conversation-history/metadata") > 0
                && server.received(id, "POST /v1/conversation-groups/members") > 0 ? true : null);

        MainActivity second = reinstall(server, first, id);
        View history = history(second);
        View row = AppHost.await(() -> shows(history, "你好"));
        AppHost.text(history, "历史记录 · 1条");
        AppHost.tap((View) row.getParent());
        AppHost.await(() -> shows(history, "[ru] 你好"));
        AppHost.tap(AppHost.find(history, v -> "返回".contentEquals(String.valueOf(v.getContentDescription()))));
        AppHost.tap(AppHost.await(() -> AppHost.find(history,
                v -> "删除这条历史".contentEquals(String.valueOf(v.getContentDescription())))));
        AppHost.tap(inDialog(v -> v instanceof TextView && "删除".contentEquals(((TextView) v).getText())));
        AppHost.await(() -> server.received(id, "POST /v1/conversation-groups/hide") > 0 ? true : null);

        MainActivity third = reinstall(server, second, id);
        View restored = history(third);
        AppHost.await(() -> shows(restored, "还没有历史记录"));
        AppHost.text(restored, "历史记录 · 0条");
    }

    /**
     * What a reinstall leaves: the process ends (the activity is destroyed and the history store
     * it shared is released) and the app's databases, preferences and files are gone; then the
     * same account signs in again.
     */
    private static MainActivity reinstall(StandInServer server, MainActivity activity, String id) throws Exception {
        Instrumentation host = InstrumentationRegistry.getInstrumentation();
        host.callActivityOnPause(activity);
        host.callActivityOnStop(activity);
        host.callActivityOnDestroy(activity);
        AppHost.settle();
        ConversationHistoryStore.release(AccountLocalScope.signedIn(id, ""));
        Context app = RuntimeEnvironment.getApplication();
        for (String database : app.databaseList()) app.deleteDatabase(database);
        String[] prefs = new File(app.getDataDir(), "shared_prefs").list();
        for (String name : prefs == null ? new String[0] : prefs) app.deleteSharedPreferences(name.replaceFirst("\\.xml$", ""));
        delete(app.getFilesDir());
        int restores = server.received(id, "GET /v1/conversation-groups");
        MainActivity fresh = AppHost.signedIn(server, PHONE, "Li");
        // The restore ends with the groups.
        AppHost.await(() -> server.received(id, "GET /v1/conversation-groups") > restores ? true : null);
        return fresh;
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        for (File child : children == null ? new File[0] : children) delete(child);
        file.delete();
    }

    private static View history(MainActivity activity) throws InterruptedException {
        SubtitleView subtitles = (SubtitleView) AppHost.find(activity.getWindow().getDecorView(), SubtitleView.class::isInstance);
        RectF button = subtitles.getHistoryButtonBounds();
        AppHost.touch(subtitles, button.centerX(), button.centerY());
        return inDialog(v -> v instanceof TextView
                && ((TextView) v).getText().toString().startsWith("历史记录")).getRootView();
    }

    /** Keyboard control, the typing dialog, text, submit; returns once the translation shows. */
    private static void typeTranslation(MainActivity activity, String text) throws Exception {
        View root = activity.getWindow().getDecorView();
        SubtitleView subtitles = (SubtitleView) AppHost.find(root, SubtitleView.class::isInstance);
        java.lang.reflect.Field bounds = SubtitleView.class.getDeclaredField("manualTranslationBounds");
        bounds.setAccessible(true);
        RectF keyboard = (RectF) bounds.get(subtitles);
        AppHost.touch(subtitles, keyboard.centerX(), keyboard.centerY());
        View dialog = inDialog(v -> v instanceof TextView
                && "翻译".contentEquals(((TextView) v).getText())).getRootView();
        ((EditText) AppHost.find(dialog, EditText.class::isInstance)).setText(text);
        AppHost.tap(AppHost.text(dialog, "翻译"));
        AppHost.await(() -> AppHost.frame(root) == null ? null : shows(root, "[ru] " + text));
    }

    /** The view in the latest dialog once it shows there (a dialog may open a frame or a reply later). */
    private static View inDialog(java.util.function.Predicate<View> match) throws InterruptedException {
        return AppHost.await(() -> ShadowDialog.getLatestDialog() == null ? null
                : AppHost.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), match));
    }

    private static View shows(View root, String text) {
        return AppHost.find(root, v -> v instanceof TextView && ((TextView) v).getText().toString().endsWith(text));
    }
}
