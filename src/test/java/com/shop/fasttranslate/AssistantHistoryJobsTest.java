package com.shop.fasttranslate;

import static org.junit.Assert.assertNull;
import static com.shop.fasttranslate.AppHost.shows;

import android.view.View;
import android.widget.EditText;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import stubs.StandInServer;

/** The assistant chat's cloud history: a question and its answer come back after a reinstall. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w392dp-h850dp-xhdpi")
public class AssistantHistoryJobsTest {
    @After
    public void closeActivities() throws Exception {
        AppHost.closeAll();
    }

    private static final String PHONE = "+8613900139025";
    private static final OkHttpClient HTTP = new OkHttpClient();

    @Test
    public void askedQuestionAndAnswerAreRestoredAfterAReinstall() throws Exception {
        StandInServer server = AppHost.start();
        String id = server.register(PHONE, "Li");
        server.topUp(id, "10.00");
        MainActivity first = AppHost.signedIn(server, PHONE, "Li");
        View sheet = assistant(first);
        ((EditText) AppHost.find(sheet, EditText.class::isInstance)).setText("莫斯科冬天多冷？");
        AppHost.tap(AppHost.find(sheet, v -> "发送".contentEquals(String.valueOf(v.getContentDescription()))));
        AppHost.await(() -> shows(sheet, "你的问题：「莫斯科冬天多冷？」"));
        // The question and the answer reach the account as transcript events.
        AppHost.await(() -> lines() == 2 ? true : null);

        MainActivity second = reinstall(server, id);
        View restored = assistant(second);
        AppHost.await(() -> shows(restored, "你的问题：「莫斯科冬天多冷？」"));
        AppHost.await(() -> shows(restored, "莫斯科冬天多冷？"));
        assertNull(shows(restored, "聊天记录暂时无法恢复，请稍后重试。"));
    }

    /** How many assistant lines the account's history holds, asked as the app asks with its session. */
    private static Integer lines() {
        try {
            String token = SocialAccountState.load(RuntimeEnvironment.getApplication()).token;
            Request request = new Request.Builder().url("https://relay.example/v1/assistant-history?limit=20&cursor=0")
                    .header("Authorization", "Bearer " + token).build();
            try (Response response = HTTP.newCall(request).execute()) {
                return new JSONObject(response.body().string()).getJSONArray("items").length();
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** What a reinstall leaves (as in HistorySyncJobsTest): no process, no app data; then the same account signs in. */
    private static MainActivity reinstall(StandInServer server, String id) throws Exception {
        AppHost.uninstall(id);
        return AppHost.signedIn(server, PHONE, "Li");
    }

    private static View assistant(MainActivity activity) throws InterruptedException {
        AppHost.tap(AppHost.find(activity.getWindow().getDecorView(), AssistantAvatarView.class::isInstance));
        // The sheet once it shows its send button (a dialog may open a frame later).
        return AppHost.await(() -> ShadowDialog.getLatestDialog() == null ? null : AppHost.find(ShadowDialog.getLatestDialog()
                .getWindow().getDecorView(), v -> "发送".contentEquals(String.valueOf(v.getContentDescription())))).getRootView();
    }

}
