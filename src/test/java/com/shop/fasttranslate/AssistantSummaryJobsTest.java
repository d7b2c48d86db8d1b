package com.shop.fasttranslate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static com.shop.fasttranslate.AppHost.field;
import static com.shop.fasttranslate.AppHost.inDialog;
import static com.shop.fasttranslate.AppHost.shows;
import static com.shop.fasttranslate.AppHost.typeTranslation;

import android.graphics.RectF;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import stubs.StandInServer;

/**
 * The relay's language-model jobs through the real views: assistant chat, the AI summary
 * of a history entry and its archive, online research under it and conversation
 * assist from a line's explain button.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w392dp-h850dp-xhdpi")
public class AssistantSummaryJobsTest {
    @After
    public void closeActivities() throws Exception {
        AppHost.closeAll();
    }

    @Test
    public void assistantAnswersTheTypedQuestion() throws Exception {
        StandInServer server = AppHost.start();
        String id = AppHost.paid(server, "+8613700137024");
        MainActivity activity = AppHost.signedIn(server, "+8613700137024", "Li");
        AppHost.tap(AppHost.find(activity.getWindow().getDecorView(), AssistantAvatarView.class::isInstance));
        View sheet = inDialog(v -> "发送".contentEquals(String.valueOf(v.getContentDescription()))).getRootView();
        ((EditText) AppHost.find(sheet, EditText.class::isInstance)).setText("莫斯科冬天多冷？");
        AppHost.tap(AppHost.find(sheet, v -> "发送".contentEquals(String.valueOf(v.getContentDescription()))));

        AppHost.await(() -> shows(sheet, "你的问题：「莫斯科冬天多冷？」"));
        assertEquals(1, server.received(id, "POST /v1/assistant-chat"));
    }

    @Test
    public void typedTranslationGetsAnAiSummaryKeptInTheAccount() throws Exception {
        StandInServer server = AppHost.start();
        String id = AppHost.paid(server, "+8613700137020");
        View page = summary(server, "+8613700137020");

        AppHost.text(page, "总结完成");
        AppHost.text(page, "对话句数：1");
        assertEquals(1, server.received(id, "POST /v1/meeting-summary"));
        // The new archive is pushed to the account.
        AppHost.await(() -> server.summaryArchives(id).contains("你好 → [ru] 你好") ? true : null);
    }

    @Test
    public void researchUnderASummarySearchesItsTopics() throws Exception {
        StandInServer server = AppHost.start();
        String id = AppHost.paid(server, "+8613700137021");
        View page = summary(server, "+8613700137021");
        // Once the new summary's archive reaches the account, the sync redraws the page, which
        // closes a query dialog opened over the old one: the button is tapped until the dialog stays.
        AppHost.await(() -> server.summaryArchives(id).contains("你好 → [ru] 你好") ? true : null);
        View dialog = AppHost.await(() -> {
            View latest = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            if (AppHost.find(latest, EditText.class::isInstance) != null) return latest;
            if (shows(page, "联网分析") != null) AppHost.tap(shows(page, "联网分析"));
            return null;
        });
        // The queries come from the summary's topics.
        assertEquals("你好 → [ru] 你好", ((EditText) AppHost.find(dialog, EditText.class::isInstance)).getText().toString());
        AppHost.tap(AppHost.text(dialog, "开始分析"));

        AppHost.await(() -> shows(page, "未找到公开资料：你好 → [ru] 你好"));
        AppHost.text(page, "公开资料补充");
        assertEquals(1, server.received(id, "POST /v1/conversation-research"));
    }

    @Test
    public void explainOfALineQuotesItsOriginal() throws Exception {
        StandInServer server = AppHost.start();
        String id = AppHost.paid(server, "+8613700137013");
        SubtitleView subtitles = typeTranslation(AppHost.signedIn(server, "+8613700137013", "Li"), "你好");
        // Live captioning shows the line with its buttons; the question button explains it.
        RectF live = field(subtitles, "continuousCaptureBounds");
        AppHost.touch(subtitles, live.centerX(), live.centerY());
        RectF explain = AppHost.await(() -> {
            AppHost.frame(subtitles.getRootView());
            for (Object hit : (List<?>) field(subtitles, "mediaHits")) {
                if ((int) field(hit, "action") == 2) return (RectF) field(hit, "bounds");
            }
            return null;
        });
        AppHost.touch(subtitles, explain.centerX(), explain.centerY());
        View panel = inDialog(v -> v instanceof TextView
                && "原话：\n「你好」 → 「[ru] 你好」".contentEquals(((TextView) v).getText())).getRootView();
        assertNotNull(AppHost.find(panel, v -> "原话，可点按定位：你好".contentEquals(String.valueOf(v.getContentDescription()))));
        assertEquals(1, server.received(id, "POST /v1/conversation-assist"));
    }

    /** Types 你好, then history → its entry → "AI总结"; returns the history page once the summary shows. */
    private static View summary(StandInServer server, String phone) throws Exception {
        SubtitleView subtitles = typeTranslation(AppHost.signedIn(server, phone, "Li"), "你好");
        RectF history = field(subtitles, "historyButtonBounds");
        AppHost.touch(subtitles, history.centerX(), history.centerY());
        View row = inDialog(v -> v instanceof TextView
                && ((TextView) v).getText().toString().contains("你好") && ((View) v.getParent()).hasOnClickListeners());
        View page = row.getRootView();
        AppHost.tap((View) row.getParent());
        // The button's label carries an icon before the text.
        AppHost.tap(AppHost.await(() -> AppHost.find(page, v -> v instanceof TextView
                && ((TextView) v).getText().toString().endsWith("  AI总结"))));
        AppHost.await(() -> shows(page, "你好 → [ru] 你好"));
        return page;
    }

}
