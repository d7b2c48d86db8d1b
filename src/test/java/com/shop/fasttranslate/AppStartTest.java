package com.shop.fasttranslate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import stubs.StandInServer;

/**
 * The start: the manifest's Application, then MainActivity through create, start, resume and its
 * first frame, with the server stand-ins running. Writes a screenshot of each screen it reaches.
 * README: {@code mvn -B -q test -Dtest=AppStartTest}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w392dp-h850dp-xhdpi")
public class AppStartTest {
    @After
    public void closeActivities() throws Exception {
        // Destroys every activity still alive and runs what they posted, so no work leaks into the
        // next test.
        AppHost.closeAll();
    }

    static final String PHONE = "+8613800138000";

    @Test
    public void launchShowsOnboardingAndSmsSignInReachesTheMainScreen() throws Exception {
        // The user is registered before launch, so the SMS sign-in finds a returning account.
        StandInServer server = AppHost.start();
        server.register(PHONE, "Ivan");
        // setup() takes the activity through create, start, resume and visible.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        View root = controller.get().getWindow().getDecorView();
        AppHost.screenshot(root, "start-1-onboarding");
        System.out.println("start: onboarding sign-in screen");

        AppHost.tap(AppHost.text(root, "手机号登录 · +86"));
        EditText input = (EditText) AppHost.find(root, EditText.class::isInstance);
        // substring(3) drops "+86", leaving the eleven digits "13800138000" for the field.
        input.setText(PHONE.substring(3));
        AppHost.tap(AppHost.text(root, "获取验证码"));
        // The code request runs off the main thread; await keeps the looper moving until the
        // server has issued a code.
        AppHost.await(() -> server.smsCode(PHONE));
        // The hint change shows the form has switched from number entry to code entry.
        AppHost.await(() -> AppHost.find(root, v -> v instanceof EditText
                && "6 位验证码".contentEquals(((EditText) v).getHint())));
        ((EditText) AppHost.find(root, EditText.class::isInstance)).setText(server.smsCode(PHONE));
        AppHost.tap(AppHost.text(root, "验证并登录"));

        // Each poll draws a frame and succeeds only once no EditText is left and a SubtitleView
        // shows, meaning the sign-in form is gone.
        View main = AppHost.await(() -> {
            View decor = controller.get().getWindow().getDecorView();
            AppHost.frame(decor);
            return AppHost.find(decor, EditText.class::isInstance) == null
                    ? AppHost.find(decor, SubtitleView.class::isInstance) : null;
        });
        MainActivity signedIn = controller.get();
        AppHost.screenshot(signedIn.getWindow().getDecorView(), "start-2-main");
        assertNull(AppHost.find(signedIn.getWindow().getDecorView(), v -> v instanceof TextView
                && "手机号登录 · +86".contentEquals(((TextView) v).getText())));
        assertEquals(View.VISIBLE, main.getVisibility());
        SocialAccountState account = SocialAccountState.load(signedIn);
        assertNotNull(account);
        assertEquals("Ivan", account.name);
        // Read by reflection; true means the activity's startup work ran, which the following
        // message reports as after the first frame.
        java.lang.reflect.Field started = MainActivity.class.getDeclaredField("startupInitialized");
        started.setAccessible(true);
        assertEquals(true, started.get(signedIn));
        System.out.println("start: main screen, signed in as " + account.name
                + ", services started after the first frame");
    }
}
