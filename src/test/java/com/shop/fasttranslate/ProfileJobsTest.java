package com.shop.fasttranslate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import stubs.SocialStandIn;
import stubs.StandInServer;

/**
 * Profile jobs through the real views: a new user's profile setup after SMS sign-in, with the
 * avatar picked, cropped and uploaded, and linking a phone from the account panel.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w392dp-h850dp-xhdpi")
public class ProfileJobsTest {
    @After
    public void closeActivities() throws Exception {
        // Closes the activities AppHost opened, so none carries into the next test.
        AppHost.closeAll();
    }

    @Test
    public void newUserSetsNameAndAvatarAndReachesTheMainScreen() throws Exception {
        StandInServer server = AppHost.start();
        String phone = "+8613500135001";
        // Built without a saved account, so the test starts from the phone sign-in entry it taps
        // next.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        AppHost.tap(AppHost.text(root, "手机号登录 · +86"));
        smsForm(root, server, phone, "获取验证码", "验证并登录");

        // The onboarding name field is found by its tag once sign-in has moved on to it.
        EditText nickname = AppHost.await(() -> (EditText) AppHost.find(root, v -> "nickname-onboarding-input".equals(v.getTag())));
        nickname.setText("Мила");
        AppHost.tap(AppHost.text(root, "女"));
        // The required avatar control opens the document picker.
        AppHost.tap(AppHost.find(root, v -> "选择头像，必填".contentEquals(String.valueOf(v.getContentDescription()))));
        Intent picker = AppHost.await(shadowOf(activity)::getNextStartedActivityForResult).intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        Uri photo = Uri.parse("content://media/external/images/media/42");
        // A solid colour with red 200, which the stored avatar's centre is checked against.
        byte[] png = photo(Color.rgb(200, 40, 60));
        // The picked Uri is answered with a new stream over the PNG bytes on each open.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(photo, () -> new ByteArrayInputStream(png));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(photo));
        PhotoCropDialog crop = AppHost.await(() -> ShadowDialog.getLatestDialog() instanceof PhotoCropDialog
                ? (PhotoCropDialog) ShadowDialog.getLatestDialog() : null);
        AppHost.tap(AppHost.text(crop.getWindow().getDecorView(), "使用头像"));
        // The form shows the cropped 512 px avatar.
        AppHost.await(() -> AppHost.find(root, v -> v instanceof ImageView && ((ImageView) v).getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap().getWidth() == 512));
        AppHost.tap(AppHost.text(root, "进入 App"));

        // Finishing onboarding recreates the activity, and the new instance is the one checked.
        MainActivity main = AppHost.recreated(activity);
        View screen = main.getWindow().getDecorView();
        AppHost.screenshot(screen, "profile-setup-main");
        // The onboarding field is gone and a SubtitleView is present, so the main screen is
        // showing.
        assertNull(AppHost.find(screen, v -> "nickname-onboarding-input".equals(v.getTag())));
        assertNotNull(AppHost.find(screen, SubtitleView.class::isInstance));
        SocialAccountState account = SocialAccountState.load(main);
        assertEquals("Мила", account.name);
        // The social server keeps the uploaded avatar: the crop of the picked photo.
        byte[] stored = SocialStandIn.avatar(account.id);
        Bitmap avatar = BitmapFactory.decodeByteArray(stored, 0, stored.length);
        assertEquals(512, avatar.getWidth());
        assertEquals(512, avatar.getHeight());
        // The centre keeps the picked red of 200 within 8 after cropping and encoding.
        assertEquals(200, Color.red(avatar.getPixel(256, 256)), 8);
    }

    @Test
    public void yandexAccountLinksAPhoneFromTheAccountPanel() throws Exception {
        StandInServer server = AppHost.start();
        String phone = "+8613500135002";
        MainActivity activity = yandexSignedIn(server, "mila.link");
        View root = activity.getWindow().getDecorView();
        // The main screen's "打开我的资料" opens the social client's profile page, whose account
        // details control hands the account back (the page's script can't run here: Robolectric's
        // WebView has no engine, so its result is given as openNativeAccountDetails returns it).
        AppHost.find(root, SubtitleView.class::isInstance).performAccessibilityAction(33554433, null);
        AppHost.settle();
        ShadowActivity.IntentForResult social = AppHost.await(shadowOf(activity)::getNextStartedActivityForResult);
        // The profile page is SocialTrialActivity.
        assertEquals(SocialTrialActivity.class.getName(), social.intent.getComponent().getClassName());
        // The result carries the current owner under the account-details extra, standing in for
        // what the page's control would return.
        shadowOf(activity).receiveResult(social.intent, Activity.RESULT_OK,
                new Intent().putExtra("social.account-details.owner", NativeSocialMap.currentOwner(activity)));
        // Waits for the latest dialog to show the bind-phone action.
        View details = AppHost.await(() -> ShadowDialog.getLatestDialog() == null ? null
                : AppHost.shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "绑定手机号  ›"));
        AppHost.tap(details);

        // The same SMS form is used, but with the bind label for submitting.
        smsForm(root, server, phone, "获取验证码", "验证并绑定");
        AppHost.await(() -> AppHost.notice("手机号已绑定") ? true : null);
        // No EditText remains in the main window, so the SMS form has closed.
        assertNull(AppHost.find(root, EditText.class::isInstance));
        // The account details open again and show the number the server bound.
        AppHost.await(() -> AppHost.shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "+86 *******5002"));
        // The screenshot is taken of the reopened account details dialog.
        AppHost.screenshot(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "profile-phone-linked");
    }

    /** Types the phone, asks for the code, types the code the stand-in sent and submits it. */
    private static void smsForm(View root, StandInServer server, String phone, String send, String verify) throws Exception {
        // The first EditText is the phone field. The three-character +86 country prefix is cut
        // because the sign-in entry already names it.
        EditText input = AppHost.await(() -> (EditText) AppHost.find(root, EditText.class::isInstance));
        input.setText(phone.substring(3));
        AppHost.tap(AppHost.text(root, send));
        String code = AppHost.await(() -> server.smsCode(phone));
        // The code field is the EditText with that hint, so it is told apart from the phone field.
        EditText codeInput = AppHost.await(() -> (EditText) AppHost.find(root, v -> v instanceof EditText
                && "6 位验证码".contentEquals(((EditText) v).getHint())));
        codeInput.setText(code);
        AppHost.tap(AppHost.text(root, verify));
    }

    /** A Yandex user (no phone) signed in as the app does it, and MainActivity on its main screen. */
    private static MainActivity yandexSignedIn(StandInServer server, String login) throws Exception {
        SocialLoginClient client = new SocialLoginClient();
        SocialLoginClient.Flow flow = AppHost.call(callback -> client.start("yandex", "signin", "zh", null, null, callback));
        String receipt = Uri.parse(server.completeOAuth(flow.state, login)).getQueryParameter("receipt");
        SocialLoginClient.Result signedIn = AppHost.call(callback -> client.result(flow, receipt, callback));
        // The name the user gave at the first sign-in.
        new OkHttpClient().newCall(new Request.Builder().url("https://relay.example/v1/account/profile")
                .header("Authorization", "Bearer " + signedIn.sessionToken)
                .patch(RequestBody.create("{\"name\":\"Mila\"}", MediaType.get("application/json"))).build()).execute().close();
        // Saving the same account locally lets MainActivity start on the main screen.
        new SocialAccountState(signedIn.user.id, signedIn.sessionToken, "Mila", "zh")
                .save(RuntimeEnvironment.getApplication(), "Mila", "zh");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // One frame is drawn so the main screen's views have bounds before the test touches them.
        AppHost.frame(activity.getWindow().getDecorView());
        return activity;
    }

    /** A 900 x 700 PNG photo of one colour. */
    private static byte[] photo(int color) {
        // At 900×700 the shape is not square, so the 512 px avatar must come from a crop. A PNG at
        // quality 100 keeps the colour exact before cropping.
        Bitmap bitmap = Bitmap.createBitmap(900, 700, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
