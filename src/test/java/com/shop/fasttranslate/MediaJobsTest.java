package com.shop.fasttranslate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.shop.fasttranslate.AppHost.field;
import static com.shop.fasttranslate.AppHost.inDialog;
import static com.shop.fasttranslate.AppHost.typeTranslation;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import stubs.MediaStandIn;
import stubs.StandInServer;

/**
 * Media kept with the conversation and the assistant, through the real views: a photo and a mark
 * on a translated line, the original audio of live captioning, archived and fetched again
 * for playback from history, and a document given to the assistant.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w392dp-h850dp-xhdpi")
public class MediaJobsTest {
    /**
     * Closes the activities AppHost opened, so none carries into the next test.
     */
    @After
    public void closeActivities() throws Exception {
        AppHost.closeAll();
    }

    /**
     * Removes any audio source set on ShadowAudioRecord during a test. The live-caption test feeds
     * one, so later tests start with no source set.
     */
    @After
    public void quiet() { ShadowAudioRecord.clearSource(); }

    /**
     * Captions a typed line, then opens its photo control and picks the camera option. It writes
     * an 800×600 shot through the output Uri and saves it. It then checks the stored photo record
     * and the 96 px thumbnail, and finally toggles the line's mark.
     */
    @Test
    public void linePhotoFromTheCameraAndItsMarkAreKeptWithTheConversation() throws Exception {
        StandInServer server = AppHost.start();
        String id = AppHost.paid(server, "+8613200132015");
        // Granting camera permission up front lets the camera option launch the capture intent
        // without a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity activity = AppHost.signedIn(server, "+8613200132015", "Li");
        SubtitleView subtitles = typeTranslation(activity, "你好");
        // Live captioning shows the line with its photo and marker controls.
        RectF live = field(subtitles, "continuousCaptureBounds");
        AppHost.touch(subtitles, live.centerX(), live.centerY());
        // Index 0 selects the photo control among the view's mediaHits; mediaHit keeps drawing
        // frames until that control exists.
        RectF photo = mediaHit(subtitles, 0);
        AppHost.touch(subtitles, photo.centerX(), photo.centerY());
        // Matches the dialog option by exact text, so a changed label makes this lookup fail.
        AppHost.tap(inDialog(v -> v instanceof TextView && "打开相机".contentEquals(((TextView) v).getText())));

        // The camera app writes its JPEG through the granted output Uri and returns.
        ShadowActivity.IntentForResult camera = AppHost.await(shadowOf(activity)::getNextStartedActivityForResult);
        // Confirms a plain image-capture intent was started rather than a picker.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The result carries no image, so the app must read the photo back from the Uri it put in
        // EXTRA_OUTPUT.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        // Writing through the app's own ContentResolver plays the camera's part. The try block
        // closes the descriptor and stream before the result is delivered, so the app reads a
        // complete file.
        try (ParcelFileDescriptor file = activity.getContentResolver().openFileDescriptor(output, "w");
             FileOutputStream out = new FileOutputStream(file.getFileDescriptor())) {
            photo(800, 600).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // An empty result Intent is what a camera returns when it has written to EXTRA_OUTPUT.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        // The photo is uploaded only after this save confirmation.
        AppHost.tap(inDialog(v -> v instanceof TextView && "保存照片".contentEquals(((TextView) v).getText())));

        // The photo, the square crop of the shot, is uploaded to the conversation and shows on the line.
        AppHost.await(() -> MediaStandIn.stored(id).contains("\"kind\":\"photo\"") ? true : null);
        // The private thumbnail map is fetched once and polled, because the thumbnail arrives
        // after the upload.
        Map<?, ?> thumbnails = field(subtitles, "photoThumbnails");
        Bitmap thumbnail = field(AppHost.await(() -> thumbnails.isEmpty() ? null : thumbnails.values().iterator().next()), "bitmap");
        // The 800×600 shot is cropped to a square and scaled, so width and height are both 96.
        assertEquals(96, thumbnail.getWidth());
        assertEquals(96, thumbnail.getHeight());
        // The centre pixel keeps the drawn blue of 200 within 8, allowing for JPEG loss.
        assertEquals(200, Color.blue(thumbnail.getPixel(48, 48)), 8);

        // Index 1 selects the marker control of the same line.
        RectF marker = mediaHit(subtitles, 1);
        AppHost.touch(subtitles, marker.centerX(), marker.centerY());
        // The mark must reach the media store as marked:true and also be tracked in the view's
        // markedEntries set.
        AppHost.await(() -> MediaStandIn.stored(id).contains("\"marked\":true") ? true : null);
        AppHost.await(() -> ((java.util.Set<?>) field(subtitles, "markedEntries")).isEmpty() ? null : true);
    }

    /**
     * Captions speech from the test microphone, stops, and checks the clip is archived with its
     * duration. It then opens the line from history and plays the whole group, which must fetch
     * the clip's content once.
     */
    @Test
    public void liveCaptionAudioIsArchivedAndFetchedForPlaybackFromHistory() throws Exception {
        StandInServer server = AppHost.start();
        String id = AppHost.paid(server, "+8613200132022");
        // Called before the activity is built, so the audio source is in place when captioning
        // starts.
        TestMicrophone.hear();
        MainActivity activity = AppHost.signedIn(server, "+8613200132022", "Li");
        SubtitleView subtitles = (SubtitleView) AppHost.find(activity.getWindow().getDecorView(), SubtitleView.class::isInstance);
        RectF live = field(subtitles, "continuousCaptureBounds");
        AppHost.touch(subtitles, live.centerX(), live.centerY());
        // Waits for a drawn frame whose accessibility text holds the ru line carrying the 1.6
        // figure, which matches the duration checked below.
        AppHost.await(() -> AppHost.frame(subtitles.getRootView()) != null
                && String.valueOf(subtitles.getContentDescription()).contains("\n[ru] 这句话长1.6秒") ? true : null);
        // A second touch on the same bounds stops the stream, which leads to the clip being saved.
        AppHost.touch(subtitles, live.centerX(), live.centerY());

        // The clip of the stopped stream is saved and uploaded to the conversation's media.
        AppHost.await(() -> MediaStandIn.stored(id).contains("\"kind\":\"audio\"") ? true : null);
        // The stored JSON nests sessions, then session id, then audio, then clip id. The first key
        // is taken at each level, relying on this run creating one session and one clip.
        JSONObject sessions = new JSONObject(MediaStandIn.stored(id)).getJSONObject("sessions");
        JSONObject audio = sessions.getJSONObject(sessions.keys().next()).getJSONObject("audio");
        JSONObject clip = audio.getJSONObject(audio.keys().next());
        // At least 1600 ms, matching the 1.6 s line. The clip JSON is the failure message, so a
        // short duration shows the whole record.
        assertTrue(clip.toString(), clip.getLong("durationMs") >= 1600);

        RectF history = field(subtitles, "historyButtonBounds");
        AppHost.touch(subtitles, history.centerX(), history.centerY());
        // Requiring a clickable parent skips other text views that show the same words.
        View row = inDialog(v -> v instanceof TextView
                && ((TextView) v).getText().toString().contains("这句话长") && ((View) v.getParent()).hasOnClickListeners());
        // The root is kept before tapping, because the play action is searched for in this same
        // window after the row opens its detail.
        View page = row.getRootView();
        // The click listener sits on the row's parent, so the parent is tapped.
        AppHost.tap((View) row.getParent());
        AppHost.tap(AppHost.await(() -> AppHost.find(page, v -> v instanceof TextView
                && ((TextView) v).getText().toString().endsWith("播放对话原声"))));
        // The media panel lists the clip once the history's scope of the conversation is read.
        View play = AppHost.await(() -> ShadowDialog.getShownDialogs().stream().map(d -> AppHost.find(d.getWindow().getDecorView(),
                v -> v instanceof TextView && "播放整段".contentEquals(((TextView) v).getText()))).filter(v -> v != null).findFirst().orElse(null));
        AppHost.tap(play);
        // Playing a live-caption group fetches the clip to cut out the group's part (GroupMediaAudio).
        // That cut reads the file with MediaExtractor, which Robolectric cannot parse (its muxer
        // writes no MP4 container), so playback itself is not reached here.
        String content = "GET " + clip.getString("contentPath");
        // Waits until the server has counted exactly one GET for that path.
        AppHost.await(() -> server.received(id, content) == 1 ? true : null);
    }

    /**
     * Opens the assistant sheet and types a question. It attaches a PDF through the picker and
     * waits for the answer, which quotes the question and reports the file's format, size, page
     * count and text. It then checks that one upload was made.
     */
    @Test
    public void assistantAnswersAboutAPickedDocument() throws Exception {
        StandInServer server = AppHost.start();
        String id = AppHost.paid(server, "+8613200132025");
        // Registers Documents under the media.documents authority, so the content Uri returned
        // below resolves to this provider.
        Robolectric.setupContentProvider(Documents.class, "media.documents");
        MainActivity activity = AppHost.signedIn(server, "+8613200132025", "Li");
        AppHost.tap(AppHost.find(activity.getWindow().getDecorView(), AssistantAvatarView.class::isInstance));
        // The sheet is found through its attach control's content description, and its root is
        // used for later searches.
        View sheet = inDialog(v -> "添加图片或文件".contentEquals(String.valueOf(v.getContentDescription()))).getRootView();
        ((EditText) AppHost.find(sheet, EditText.class::isInstance)).setText("这份文件讲了什么？");
        AppHost.tap(AppHost.find(sheet, v -> "添加图片或文件".contentEquals(String.valueOf(v.getContentDescription()))));

        ShadowActivity.IntentForResult picker = AppHost.await(shadowOf(activity)::getNextStartedActivityForResult);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        // The picked Uri's authority matches the registered provider; its path is not read by the
        // provider.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media.documents/plan.pdf")));

        // The size is taken from the bytes, so editing PDF keeps the expected answer in step.
        String size = String.valueOf(Documents.PDF.length);
        AppHost.await(() -> AppHost.find(sheet, v -> v instanceof TextView && ((TextView) v).getText().toString()
                .equals("「这份文件讲了什么？」\nPDF，字节数：" + size + "，页数：1，文字：「Moscow trip: 3 days」")));
        // The document goes up in exactly one upload request.
        assertEquals(1, server.received(id, "POST /v1/oss-uploads"));
    }

    /** The document app's side: one small PDF with a line of text. */
    public static final class Documents extends ContentProvider {
        /**
         * A minimal PDF with a catalog, a page tree counting one page, a 300×100 page and one
         * content stream drawing a single text string. Its length is also the SIZE that query
         * reports.
         */
        static final byte[] PDF = ("%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n"
                + "2 0 obj << /Type /Pages /Kids [3 0 R] /Count 1 >> endobj\n"
                + "3 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 300 100] /Contents 4 0 R >> endobj\n"
                + "4 0 obj << /Length 44 >> stream\nBT /F1 12 Tf 10 50 Td (Moscow trip: 3 days) Tj ET\nendstream endobj\n"
                + "trailer << /Root 1 0 R >>\n%%EOF\n").getBytes(StandardCharsets.US_ASCII);

        /**
         * Returning true marks the provider as loaded.
         */
        @Override public boolean onCreate() { return true; }
        /**
         * Every Uri reports application/pdf, whatever its path.
         */
        @Override public String getType(Uri uri) { return "application/pdf"; }
        /**
         * Ignores the Uri, projection, selection and order, and returns one row with the display
         * name and the byte size.
         */
        @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[]{"plan.pdf", PDF.length});
            return cursor;
        }
        /**
         * Each open writes a fresh temp copy of PDF and returns a read-only descriptor; the mode
         * argument is not consulted.
         */
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) {
            try {
                File file = File.createTempFile("plan", ".pdf");
                Files.write(file.toPath(), PDF);
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (java.io.IOException e) {
                // openFile here declares no checked exception, so an I/O failure is rethrown
                // unchecked.
                throw new IllegalStateException(e);
            }
        }
        /**
         * Writes do nothing: insert returns null, and delete and update report 0 rows.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Fills the bitmap with red 30, green 120, blue 200; the thumbnail check expects the blue of
     * 200.
     */
    private static Bitmap photo(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(Color.rgb(30, 120, 200));
        return bitmap;
    }

    /** The bounds of the line's photo (0) or marker (1) control, once a frame has drawn them. */
    private static RectF mediaHit(SubtitleView subtitles, int action) throws Exception {
        // Each attempt draws a frame first, since the hits exist only once drawn. It returns the
        // bounds of the first hit with the wanted action, or null so the wait goes on.
        return AppHost.await(() -> {
            AppHost.frame(subtitles.getRootView());
            for (Object hit : (List<?>) field(subtitles, "mediaHits")) {
                if ((int) field(hit, "action") == action) return (RectF) field(hit, "bounds");
            }
            return null;
        });
    }

}
