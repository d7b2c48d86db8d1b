package com.shop.fasttranslate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.util.function.Predicate;
import java.util.function.Supplier;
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
    static final String PHONE = "+8613800138000";

    @Test
    public void launchShowsOnboardingAndSmsSignInReachesTheMainScreen() throws Exception {
        StandInServer server = Host.start();
        server.register(PHONE, "Ivan");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        View root = controller.get().getWindow().getDecorView();
        Host.screenshot(root, "start-1-onboarding");
        System.out.println("start: onboarding sign-in screen");

        Host.tap(Host.text(root, "手机号登录 · +86"));
        EditText input = (EditText) Host.find(root, EditText.class::isInstance);
        input.setText(PHONE.substring(3));
        Host.tap(Host.text(root, "获取验证码"));
        Host.await(() -> server.smsCode(PHONE));
        Host.await(() -> Host.find(root, v -> v instanceof EditText
                && "6 位验证码".contentEquals(((EditText) v).getHint())));
        ((EditText) Host.find(root, EditText.class::isInstance)).setText(server.smsCode(PHONE));
        Host.tap(Host.text(root, "验证并登录"));

        View main = Host.await(() -> {
            View decor = controller.get().getWindow().getDecorView();
            Host.frame(decor);
            return Host.find(decor, EditText.class::isInstance) == null
                    ? Host.find(decor, SubtitleView.class::isInstance) : null;
        });
        MainActivity signedIn = controller.get();
        Host.screenshot(signedIn.getWindow().getDecorView(), "start-2-main");
        assertNull(Host.find(signedIn.getWindow().getDecorView(), v -> v instanceof TextView
                && "手机号登录 · +86".contentEquals(((TextView) v).getText())));
        assertEquals(View.VISIBLE, main.getVisibility());
        SocialAccountState account = SocialAccountState.load(signedIn);
        assertNotNull(account);
        assertEquals("Ivan", account.name);
        java.lang.reflect.Field started = MainActivity.class.getDeclaredField("startupInitialized");
        started.setAccessible(true);
        assertEquals(true, started.get(signedIn));
        System.out.println("start: main screen, signed in as " + account.name
                + ", services started after the first frame");
    }

    /** Test host helpers: the stand-ins, the main looper, view lookup, taps and screenshots. */
    static final class Host {
        static StandInServer start() throws Exception {
            TestKeyStore.install();
            return StandInServer.start();
        }

        static void settle() {
            // Frames are drawn as the clock moves on, as on a device.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        }

        /** Runs the main looper until the value shows up (network replies arrive on other threads). */
        static <T> T await(Supplier<T> value) throws InterruptedException {
            for (int i = 0; i < 300; i++) {
                settle();
                T result = value.get();
                if (result != null) return result;
                Thread.sleep(50);
            }
            throw new AssertionError("timed out waiting");
        }

        static View find(View view, Predicate<View> match) {
            if (match.test(view) && view.isShown()) return view;
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    View found = find(group.getChildAt(i), match);
                    if (found != null) return found;
                }
            }
            return null;
        }

        static View text(View root, String text) {
            View view = find(root, v -> v instanceof TextView
                    && text.contentEquals(((TextView) v).getText()));
            if (view == null) throw new AssertionError("no view shows " + text);
            return view;
        }

        static void tap(View view) {
            view.performClick();
            settle();
        }

        /**
         * Draws one frame of the window, as the device's draw pass does (Robolectric runs layout
         * but no draw pass), then runs what the frame posted.
         */
        static Bitmap frame(View root) {
            settle();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            root.getViewTreeObserver().dispatchOnDraw();
            settle();
            return bitmap;
        }

        static File screenshot(View root, String name) throws Exception {
            Bitmap bitmap = frame(root);
            File file = new File("target", name + ".png").getAbsoluteFile();
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("start: screenshot " + file);
            return file;
        }
    }
}
