/*
 * Runs photo translation from the main screen with the camera refused. The test denies the
 * permission request and imports a generated JPEG through the document picker. It confirms
 * translation and opens the photo's texts. It then checks that the server saw one image
 * translation, one TTS request and one photo intro. The picked Uri is backed by a registered input
 * stream, so the app reads the test's bytes.
 */
package com.shop.fasttranslate;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static com.shop.fasttranslate.AppHost.field;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import stubs.StandInServer;

/** Photo translation through the camera sheet's gallery import, with the photo's spoken intro. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w392dp-h850dp-xhdpi")
public class PhotoJobsTest {
    @After
    public void closeActivities() throws Exception {
        // Closes the activities AppHost opened, so none carries into the next test.
        AppHost.closeAll();
    }

    @Test
    public void galleryPhotoIsTranslatedInTheCamera() throws Exception {
        StandInServer server = AppHost.start();
        String id = server.register("+8613600136017", "Li");
        server.topUp(id, "10.00");
        MainActivity activity = AppHost.signedIn(server, "+8613600136017", "Li");
        View root = activity.getWindow().getDecorView();
        SubtitleView subtitles = (SubtitleView) AppHost.find(root, SubtitleView.class::isInstance);
        // The camera control's bounds come from a private field of the view.
        RectF camera = field(subtitles, "cameraBounds");
        AppHost.touch(subtitles, camera.centerX(), camera.centerY());
        // The user turns the camera down; the sheet stays open for gallery photos.
        assertEquals(Manifest.permission.CAMERA, AppHost.await(shadowOf(activity)::getLastRequestedPermission).requestedPermissions[0]);
        // The denial is delivered straight to the activity, and the steps below rely on the sheet
        // still being open.
        activity.onRequestPermissionsResult(42, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        // A frame is drawn so the sheet's upload control exists before it is searched.
        AppHost.frame(root);

        // The upload control is matched by the start of its content description.
        AppHost.tap(AppHost.find(root, v -> String.valueOf(v.getContentDescription()).startsWith("上传图片")));
        ShadowActivity.IntentForResult picker = AppHost.await(shadowOf(activity)::getNextStartedActivityForResult);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        // No provider backs this Uri; its content comes only from the supplier registered below.
        Uri photo = Uri.parse("content://com.android.providers.media.documents/document/image%3A17");
        byte[] jpeg = jpeg(640, 480);
        // Each open gets a new stream over the same bytes, so the app may read the photo more than
        // once.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(photo, () -> new ByteArrayInputStream(jpeg));
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(photo));
        View confirm = AppHost.await(() -> AppHost.find(root,
                v -> "确认翻译".contentEquals(String.valueOf(v.getContentDescription()))));
        AppHost.tap(confirm);

        // Waits until the control for this photo's texts is enabled and reports one text pair.
        View texts = AppHost.await(() -> AppHost.find(root, v -> v.isEnabled()
                && "查看本张照片的全部 1 条原文和译文".contentEquals(String.valueOf(v.getContentDescription()))));
        AppHost.tap(texts);
        // Waits for the latest dialog to list the source line, whose text names the same 640×480
        // size as the generated JPEG.
        AppHost.await(() -> ShadowDialog.getLatestDialog() == null ? null : AppHost.find(ShadowDialog.getLatestDialog().getWindow()
                .getDecorView(), v -> v instanceof TextView && "[zh] 640×480像素的JPEG图片".contentEquals(((TextView) v).getText())));
        // Exactly one image translation request was made.
        assertEquals(1, server.received(id, "POST /v1/translate-image"));
        // The photo's spoken intro, made from its text and read aloud.
        AppHost.await(() -> server.received(id, "POST /tts") == 1 ? true : null);
        // Checked once the TTS request has been seen, so the intro request has already been
        // counted.
        assertEquals(1, server.received(id, "POST /v1/photo-intro"));
    }

    /** A photo of a line of text on white, as a gallery would hand it over. */
    private static byte[] jpeg(int width, int height) {
        // A white 640×480 image with one line of mixed-script text, size 48, drawn at x 40 on
        // baseline 240 and compressed as a JPEG at quality 90.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        android.graphics.Paint ink = new android.graphics.Paint();
        ink.setTextSize(48);
        canvas.drawText("你好 Привет", 40, 240, ink);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

}
