package com.shop.fasttranslate;

import static com.shop.fasttranslate.AppHost.inDialog;
import static com.shop.fasttranslate.AppHost.typeTranslation;

import android.graphics.RectF;
import android.view.View;
import android.widget.TextView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import stubs.StandInServer;

/** The cloud part of conversation history: archive on one install, restore and hide on fresh ones. */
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

        MainActivity second = reinstall(server, id);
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

        MainActivity third = reinstall(server, id);
        View restored = history(third);
        AppHost.await(() -> shows(restored, "还没有历史记录"));
        AppHost.text(restored, "历史记录 · 0条");
    }

    /**
     * What a reinstall leaves: the process ends (the activity is destroyed and the history store
     * it shared is released) and the app's databases, preferences and files are gone; then the
     * same account signs in again.
     */
    private static MainActivity reinstall(StandInServer server, String id) throws Exception {
        AppHost.uninstall(id);
        int restores = server.received(id, "GET /v1/conversation-groups");
        MainActivity fresh = AppHost.signedIn(server, PHONE, "Li");
        // The restore ends with the groups.
        AppHost.await(() -> server.received(id, "GET /v1/conversation-groups") > restores ? true : null);
        return fresh;
    }

    private static View history(MainActivity activity) throws InterruptedException {
        SubtitleView subtitles = (SubtitleView) AppHost.find(activity.getWindow().getDecorView(), SubtitleView.class::isInstance);
        RectF button = subtitles.getHistoryButtonBounds();
        AppHost.touch(subtitles, button.centerX(), button.centerY());
        return inDialog(v -> v instanceof TextView
                && ((TextView) v).getText().toString().startsWith("历史记录")).getRootView();
    }

    private static View shows(View root, String text) {
        return AppHost.find(root, v -> v instanceof TextView && ((TextView) v).getText().toString().endsWith(text));
    }
}
