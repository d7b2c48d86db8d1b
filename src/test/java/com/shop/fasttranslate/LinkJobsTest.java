package com.shop.fasttranslate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * Deep links into the social client and the card scanner's gallery import. The
 * social page is a placeholder and Robolectric's WebView runs no script, so each job starts where
 * the app takes over from outside the page: the system's VIEW intent, and the scanner as the
 * page's scanCard bridge opens it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w392dp-h850dp-xhdpi")
public class LinkJobsTest {
    private static final String TOKEN = "Lk7_-".repeat(8) + "q2Z";

    @Test
    public void watchAppLinkOpensTheLiveViewerAndOtherLinksOpenTheSocialPage() {
        SocialTrialActivity link = open("wanesocial://open?watch=" + TOKEN);
        Intent viewer = shadowOf(link).getNextStartedActivity();
        assertEquals(TrialLiveViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals("https://portal.example/live/" + TOKEN, viewer.getDataString());
        assertTrue(link.isFinishing());
        // The viewer, started with that intent, loads the watch page.
        View watching = Robolectric.buildActivity(TrialLiveViewerActivity.class, viewer).setup().get().getWindow().getDecorView();
        assertEquals("https://portal.example/live/" + TOKEN, shadowOf(webView(watching)).getLastLoadedUrl());

        // A watch token one character short starts nothing: the social page opens as for any link.
        SocialTrialActivity invalid = open("wanesocial://open?watch=" + TOKEN.substring(1));
        assertNull(shadowOf(invalid).getNextStartedActivity());
        assertFalse(invalid.isFinishing());
        // Invites and peers are not handled natively: the page gets them in its entry URL.
        String entry = shadowOf(webView(open("wanesocial://open?invite=INV-7Q&peer=u_42")
                .getWindow().getDecorView())).getLastLoadedUrl();
        assertTrue(entry, entry.startsWith(SocialTrialActivity.ENTRY + "index.html?"));
        assertEquals("INV-7Q", Uri.parse(entry).getQueryParameter("invite"));
        assertEquals("chat/u_42", Uri.parse(entry).getFragment());
    }

    @Test
    public void galleryQrOfACardLinkIsReturnedAndAnyOtherLinkIsRefused() throws Exception {
        // Started for a result as SocialTrialActivity.Bridge.scanCard does (request 44).
        Intent start = new Intent(RuntimeEnvironment.getApplication(), TrialCardScanner.class);
        TrialCardScanner scanner = Robolectric.buildActivity(TrialCardScanner.class, start).setup().get();
        ShadowActivity shadow = shadowOf(scanner);
        // The user turns the camera down; the gallery still works.
        assertEquals(Manifest.permission.CAMERA, shadow.getLastRequestedPermission().requestedPermissions[0]);
        scanner.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        View root = scanner.getWindow().getDecorView();

        pick(scanner, "content://media/external/images/media/71",
                qr("https://translator.example.evil.example/social/open?card=Ab_9-z"));
        AppHost.await(() -> AppHost.find(root, v -> v instanceof android.widget.TextView
                && "请使用万俄大翻译的名片码".contentEquals(((android.widget.TextView) v).getText())));
        assertFalse(scanner.isFinishing());

        pick(scanner, "content://media/external/images/media/72",
                qr("https://translator.example/social/open?card=Ab_9-z"));
        AppHost.await(() -> scanner.isFinishing() ? true : null);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals("https://translator.example/social/open?card=Ab_9-z",
                shadow.getResultIntent().getStringExtra("cardUrl"));
    }

    /** The VIEW intent the system delivers for a link the manifest's filter covers. */
    private static SocialTrialActivity open(String link) {
        return Robolectric.buildActivity(SocialTrialActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
    }

    private static WebView webView(View root) {
        return (WebView) AppHost.find(root, WebView.class::isInstance);
    }

    /** Taps "从相册选图" and answers the document picker with this image. */
    private static void pick(TrialCardScanner scanner, String uri, byte[] png) throws Exception {
        AppHost.tap(AppHost.find(scanner.getWindow().getDecorView(),
                v -> "从相册选图".contentEquals(String.valueOf(v.getContentDescription()))));
        ShadowActivity.IntentForResult picker = AppHost.await(shadowOf(scanner)::getNextStartedActivityForResult);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        Uri photo = Uri.parse(uri);
        shadowOf(scanner.getContentResolver()).registerInputStreamSupplier(photo, () -> new ByteArrayInputStream(png));
        shadowOf(scanner).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(photo));
    }

    /** A PNG of a QR code of this text, made with ZXing as a printed card carries it. */
    private static byte[] qr(String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 480, 480);
        Bitmap bitmap = Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 480; y++) {
            for (int x = 0; x < 480; x++) bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
