package com.shop.fasttranslate;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.util.function.Predicate;
import java.util.function.Supplier;
import stubs.StandInServer;

/** Test host helpers: the stand-ins, the main looper, frames, view lookup, taps and screenshots. */
public final class AppHost {
    static StandInServer start() throws Exception {
        TestKeyStore.install();
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        if (watched != app) {
            watched = app;
            app.registerActivityLifecycleCallbacks(new Lifecycle());
        }
        return StandInServer.start();
    }

    private static android.app.Application watched;
    /** The activities alive in this test, with how far each has come (1 created, 2 started, 3 resumed). */
    private static final java.util.Map<android.app.Activity, Integer> ALIVE = new java.util.LinkedHashMap<>();
    /** The activity created last. */
    private static android.app.Activity created;

    /**
     * Ends the test as the system ends the app's task: every activity still alive is paused, stopped
     * and destroyed, and what its background threads (audio capture, uploads) post afterwards is
     * run now, not in the next test's set-up.
     */
    static void closeAll() throws InterruptedException {
        android.app.Instrumentation host =
                androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        for (java.util.Map.Entry<android.app.Activity, Integer> alive : new java.util.ArrayList<>(ALIVE.entrySet())) {
            android.app.Activity activity = alive.getKey();
            if (alive.getValue() >= 3) host.callActivityOnPause(activity);
            if (alive.getValue() >= 2) host.callActivityOnStop(activity);
            host.callActivityOnDestroy(activity);
        }
        ALIVE.clear();
        for (int i = 0; i < 20; i++) {
            settle();
            Thread.sleep(25);
        }
    }

    /**
     * What an uninstall leaves of the signed-in account's app: no process (activities destroyed, the
     * history store it shared released) and no databases, preferences or files.
     */
    static void uninstall(String accountId) throws InterruptedException {
        closeAll();
        ConversationHistoryStore.release(AccountLocalScope.signedIn(accountId, ""));
        android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
        for (String database : app.databaseList()) app.deleteDatabase(database);
        String[] prefs = new File(app.getDataDir(), "shared_prefs").list();
        for (String name : prefs == null ? new String[0] : prefs) app.deleteSharedPreferences(name.replaceFirst("\\.xml$", ""));
        delete(app.getFilesDir());
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        for (File child : children == null ? new File[0] : children) delete(child);
        file.delete();
    }

    private static final class Lifecycle implements android.app.Application.ActivityLifecycleCallbacks {
        @Override public void onActivityCreated(android.app.Activity a, android.os.Bundle state) { ALIVE.put(a, 1); created = a; }
        @Override public void onActivityStarted(android.app.Activity a) { ALIVE.put(a, 2); }
        @Override public void onActivityResumed(android.app.Activity a) { ALIVE.put(a, 3); }
        @Override public void onActivityPaused(android.app.Activity a) { ALIVE.put(a, 2); }
        @Override public void onActivityStopped(android.app.Activity a) { ALIVE.put(a, 1); }
        @Override public void onActivitySaveInstanceState(android.app.Activity a, android.os.Bundle state) { }
        @Override public void onActivityDestroyed(android.app.Activity a) { ALIVE.remove(a); }
    }

    /**
     * A returning user signed in as the app does it (SocialLoginClient by SMS, then
     * SocialAccountState.save), and MainActivity launched to its main screen.
     */
    static MainActivity signedIn(StandInServer server, String phone, String name) throws Exception {
        server.register(phone, name);
        android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
        SocialLoginClient client = new SocialLoginClient();
        String device = "0123456789abcdef0123456789abcdef";
        SocialLoginClient.SmsChallenge challenge = call(callback ->
                client.sendSms(phone, device, "signin", null, null, callback));
        SocialLoginClient.Result login = call(callback -> client.verifySms(phone, server.smsCode(phone),
                device, "zh", challenge, "signin", null, null, callback));
        new SocialAccountState(login.user.id, login.sessionToken, login.user.name, login.user.language)
                .save(context, login.user.name, login.user.language);
        MainActivity activity = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
        frame(activity.getWindow().getDecorView());
        return activity;
    }

    /** A SocialLoginClient request's answer, once its callback has it; a failure is thrown. */
    static <T> T call(java.util.function.Consumer<SocialLoginClient.Callback<T>> request)
            throws InterruptedException {
        Object[] answer = new Object[1];
        request.accept(new SocialLoginClient.Callback<T>() {
            @Override public void success(T value) { answer[0] = value; }
            @Override public void failure(String error) { answer[0] = new AssertionError(error); }
        });
        Object value = await(() -> answer[0]);
        if (value instanceof AssertionError) throw (AssertionError) value;
        @SuppressWarnings("unchecked") T result = (T) value;
        return result;
    }

    /** A returning user's account with ten yuan of credits; its id. */
    static String paid(StandInServer server, String phone) {
        String id = server.register(phone, "Li");
        server.topUp(id, "10.00");
        return id;
    }

    /** The MainActivity that replaced this one (recreate() makes a new instance), once drawn. */
    static MainActivity recreated(MainActivity old) throws InterruptedException {
        MainActivity next = await(() -> created instanceof MainActivity && created != old ? (MainActivity) created : null);
        frame(next.getWindow().getDecorView());
        return next;
    }

    /** Whether the notice (AppNotice: a toast of a portrait and a text) shows this text. */
    static boolean notice(String text) {
        android.widget.Toast toast = org.robolectric.shadows.ShadowToast.getLatestToast();
        ViewGroup sheet = toast == null ? null : (ViewGroup) toast.getView();
        for (int i = 0; sheet != null && i < sheet.getChildCount(); i++) {
            if (sheet.getChildAt(i) instanceof TextView && text.contentEquals(((TextView) sheet.getChildAt(i)).getText())) return true;
        }
        return false;
    }

    /** The view in the latest dialog once it shows there (a dialog may open a frame or a reply later). */
    static View inDialog(Predicate<View> match) throws InterruptedException {
        return await(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() == null ? null
                : find(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), match));
    }

    /** The TextView that shows exactly this text, or null. */
    static View shows(View root, String text) {
        return find(root, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
    }

    static View described(View root, String description) {
        View view = find(root, v -> description.contentEquals(String.valueOf(v.getContentDescription())));
        if (view == null) throw new AssertionError("no view described as " + description);
        return view;
    }

    /** A private field of the app's own code, for controls a custom view draws itself. */
    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) {
        try {
            java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Keyboard control, the typing dialog, text, submit; returns once the translation shows. */
    static SubtitleView typeTranslation(MainActivity activity, String text) throws Exception {
        View root = activity.getWindow().getDecorView();
        SubtitleView subtitles = (SubtitleView) find(root, SubtitleView.class::isInstance);
        android.graphics.RectF keyboard = field(subtitles, "manualTranslationBounds");
        touch(subtitles, keyboard.centerX(), keyboard.centerY());
        View dialog = inDialog(v -> v instanceof TextView && "翻译".contentEquals(((TextView) v).getText())).getRootView();
        ((android.widget.EditText) find(dialog, android.widget.EditText.class::isInstance)).setText(text);
        tap(text(dialog, "翻译"));
        // The result pane is laid out by the pre-draw pass, so each check draws a frame.
        await(() -> frame(root) == null ? null : shows(root, "[ru] " + text));
        return subtitles;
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

    /** A finger tap at (x, y) in the view's own coordinates, for views that draw their controls. */
    static void touch(View view, float x, float y) {
        long now = android.os.SystemClock.uptimeMillis();
        android.view.MotionEvent down = android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0);
        android.view.MotionEvent up = android.view.MotionEvent.obtain(now, now + 60, android.view.MotionEvent.ACTION_UP, x, y, 0);
        view.dispatchTouchEvent(down);
        settle();
        view.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
        settle();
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
