/*
 * A camera and gallery QR scanner, shown as a sheet over a dimmed scrim, that returns a recognised
 * link to its caller. onResume and the surface-texture callbacks both call startCamera, which
 * opens a camera only when the activity is active, the preview surface is ready, permission is
 * granted and no picker is open. Frames are taken one at a time: nextFrame registers a one-shot
 * callback, the single background executor decodes the frame, and the UI thread either accepts the
 * text through receive or asks for the next frame 160 ms later. A generation counter, bumped by
 * closeCamera, lets callbacks from a closed camera drop out, while the choosing and inlineDecode
 * flags pause frame capture during image picking and decoding.
 */
package com.shop.fasttranslate;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;

import java.io.InputStream;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * On success the caller gets RESULT_OK with the link under RESULT_URL; tapping the scrim or the
 * close button finishes without setting a result.
 */
public final class TrialCardScanner extends Activity
        implements TextureView.SurfaceTextureListener {
    static final String RESULT_URL = "cardUrl";
    /**
     * Request codes that tell the permission callback and onActivityResult apart.
     */
    private static final int CAMERA_PERMISSION = 1;
    private static final int SELECT_IMAGE = 2;
    private static final int SHEET_CORNER_DP = 24;

    /**
     * One thread, so camera frames and picked images are decoded strictly one after another;
     * onDestroy shuts it down.
     */
    private final ExecutorService decoder = Executors.newSingleThreadExecutor();
    private FrameLayout frame;
    private TextureView preview;
    private TextView hint;
    private Camera camera;
    /**
     * True from onSurfaceTextureAvailable until onSurfaceTextureDestroyed.
     */
    private boolean ready;
    /**
     * True between onResume and onPause; startCamera and nextFrame both refuse to run while false.
     */
    private boolean active;
    /**
     * True while the document picker is open, which keeps the camera closed and the frame loop
     * stopped.
     */
    private boolean choosing;
    /**
     * True while a picked image is decoded; it blocks nextFrame and chooseImage until the
     * UI-thread result handler clears it.
     */
    private boolean inlineDecode;
    private boolean russian;
    // Bumped whenever the camera closes so stale frame callbacks are ignored.
    private int previousGeneration;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // Any language other than "ru" leaves the Chinese texts selected by local.
        russian = "ru".equals(NativeSocialMap.uiLanguage(this));
        UiIcons.init(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        FullscreenWindowPolicy.apply(getWindow(), true);

        FrameLayout scrim = new FrameLayout(this);
        scrim.setBackgroundColor(0x47000000);
        scrim.setOnClickListener(view -> finish());

        frame = new FrameLayout(this);
        frame.setBackgroundColor(0xff171717);
        frame.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                int radius = dp(SHEET_CORNER_DP);
                // Extend below the bottom edge so only the top corners are rounded.
                outline.setRoundRect(0, 0, view.getWidth(),
                        view.getHeight() + radius, radius);
            }
        });
        // Clipping also trims the oversized preview that startCamera centres in the sheet.
        frame.setClipToOutline(true);
        // A clickable sheet consumes taps, so touches inside it never reach the scrim's finish
        // listener.
        frame.setClickable(true);
        scrim.addView(frame, new FrameLayout.LayoutParams(-1, -1));

        preview = new TextureView(this);
        preview.setOpaque(false);
        preview.setSurfaceTextureListener(this);
        // Starts as match-parent; startCamera later swaps in a larger, centred size that covers
        // the sheet.
        frame.addView(preview, new FrameLayout.LayoutParams(
                -1, -1, Gravity.CENTER));
        // Added after the preview so the guide overlay draws on top of the camera image.
        frame.addView(new ScanGuide(), new FrameLayout.LayoutParams(-1, -1));

        hint = new TextView(this);
        hint.setTextColor(0xffffffff);
        hint.setTextSize(14);
        hint.setGravity(Gravity.CENTER);
        hint.setPadding(dp(12), dp(7), dp(12), dp(7));
        hint.setBackground(PreviewDialogStyle.round(
                this, 0xb0303030, 17));
        // A polite live region lets screen readers announce each new hint text.
        hint.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        hint.setText(aim());
        FrameLayout.LayoutParams hintParams = new FrameLayout.LayoutParams(
                -2, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        hintParams.setMargins(dp(14), dp(16), dp(14), 0);
        frame.addView(hint, hintParams);

        LinearLayout controls = new LinearLayout(this);
        controls.setGravity(Gravity.CENTER_VERTICAL);
        controls.setPadding(dp(16), 0, dp(16), 0);
        ImageButton close = new ImageButton(this);
        close.setImageResource(R.drawable.ui_icon_crop_cancel);
        close.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        close.setContentDescription(
                local("关闭扫一扫", "Закрыть сканер"));
        styleControl(close, this::finish);
        close.setPadding(0, 0, 0, 0);
        close.setBackgroundTintList(null);
        controls.addView(close, new LinearLayout.LayoutParams(
                dp(48), dp(48)));
        // Zero-width spacer with weight 1 pushes the gallery button to the far end of the row.
        controls.addView(new View(this), new LinearLayout.LayoutParams(
                0, 1, 1));
        ImageButton gallery = new ImageButton(this);
        gallery.setImageDrawable(
                UiIcons.drawable("photo_library", 0xffffffff));
        gallery.setScaleType(ImageView.ScaleType.FIT_CENTER);
        gallery.setPadding(dp(12), dp(12), dp(12), dp(12));
        gallery.setContentDescription(
                local("从相册选图", "Выбрать фото"));
        styleControl(gallery, this::chooseImage);
        controls.addView(gallery, new LinearLayout.LayoutParams(
                dp(48), dp(48)));
        FrameLayout.LayoutParams controlsParams =
                new FrameLayout.LayoutParams(-1, dp(56), Gravity.BOTTOM);
        frame.addView(controls, controlsParams);
        // The sheet starts 48dp below the top inset, and the controls sit 8dp above the bottom
        // inset; consuming the insets stops children from applying them again.
        scrim.setOnApplyWindowInsetsListener((view, insets) -> {
            FullscreenWindowPolicy.Edges edges =
                    FullscreenWindowPolicy.contentInsets(insets);
            FrameLayout.LayoutParams layout =
                    (FrameLayout.LayoutParams) frame.getLayoutParams();
            layout.setMargins(edges.left, edges.top + dp(48),
                    edges.right, 0);
            frame.setLayoutParams(layout);
            FrameLayout.LayoutParams buttonLayout =
                    (FrameLayout.LayoutParams) controls.getLayoutParams();
            buttonLayout.bottomMargin = edges.bottom + dp(8);
            controls.setLayoutParams(buttonLayout);
            return insets.consumeSystemWindowInsets();
        });
        setContentView(scrim);
        // Forces a first inset dispatch so the margins above are set before the first layout.
        scrim.requestApplyInsets();

        // Skipped when state is restored, so a recreated activity does not prompt again; a denial
        // is handled later by startCamera's gallery hint.
        if (state == null && checkSelfPermission(Manifest.permission.CAMERA) !=
                PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA},
                    CAMERA_PERMISSION);
        }
    }

    private void styleControl(View view, Runnable action) {
        view.setBackground(PreviewDialogStyle.round(
                this, 0xb01a1a1a, 24));
        view.setFocusable(true);
        // The clicked view is ignored because each button carries its own action.
        view.setOnClickListener(ignored -> action.run());
    }
    private String local(String chinese, String russianText) {
        return russian ? russianText : chinese;
    }
    private String aim() {
        return local("将名片或直播二维码放入框内",
                "Поместите QR-код визитки или трансляции в рамку");
    }
    private int dp(float value) { return PreviewDialogStyle.dp(this, value); }

    @Override public void onResume() {
        super.onResume();
        // Must be set before startCamera, whose guard returns early while active is false.
        active = true;
        startCamera();
    }

    @Override protected void onPause() {
        // Cleared first so any frame callback still queued finds the loop stopped.
        active = false;
        closeCamera();
        super.onPause();
    }

    @Override protected void onDestroy() {
        // Interrupts decode work; UI posts that still arrive bail out on isDestroyed.
        decoder.shutdownNow();
        super.onDestroy();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int w, int h) {
        // The surface and onResume can arrive in either order; whichever comes second actually
        // opens the camera.
        ready = true;
        startCamera();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int w, int h) {
        // With the camera already open the guard returns at once, so the preview size is not
        // recomputed here.
        startCamera();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        ready = false;
        closeCamera();
        // Returning true lets the TextureView release the surface texture itself.
        return true;
    }

    @Override public void onSurfaceTextureUpdated(SurfaceTexture texture) {}

    @Override
    public void onRequestPermissionsResult(
            int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        // Called whether or not permission was granted; when denied, startCamera shows the gallery
        // hint instead.
        if (code == CAMERA_PERMISSION) startCamera();
    }

    private void startCamera() {
        // The camera != null check makes repeated calls from resume, surface and permission
        // callbacks harmless.
        if (camera != null || !active || !ready || choosing
                || isFinishing() || isDestroyed()) {
            return;
        }
        if (checkSelfPermission(Manifest.permission.CAMERA) !=
                PackageManager.PERMISSION_GRANTED) {
            hint.setText(local("相机未授权，可以从相册选图",
                    "Камера недоступна. Выберите фото из галереи."));
            return;
        }
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            int cameras = Camera.getNumberOfCameras();
            // Thrown only to reach the catch block and its fallback hint.
            if (cameras == 0) throw new IllegalStateException();
            // Prefer the back camera, fall back to the first one.
            int selected = 0;
            for (int i = 0; i < cameras; i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    selected = i;
                    break;
                }
            }
            // Re-read because, without a back camera, the loop leaves info holding the last camera
            // rather than camera 0.
            Camera.getCameraInfo(selected, info);
            camera = Camera.open(selected);
            int rotation = getWindowManager().getDefaultDisplay().getRotation();
            int degrees = rotation == Surface.ROTATION_90 ? 90 :
                    rotation == Surface.ROTATION_180 ? 180 :
                            rotation == Surface.ROTATION_270 ? 270 : 0;
            // Front cameras are mirrored, so their rotation is compensated.
            int orientation = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                    ? (360 - (info.orientation + degrees) % 360) % 360
                    : (info.orientation - degrees + 360) % 360;
            // For a back sensor at 90 with ROTATION_0 the result is (90 - 0 + 360) % 360 = 90; a
            // front sensor at 270 with ROTATION_90 gives (360 - 360 % 360) % 360 = 0.
            camera.setDisplayOrientation(orientation);

            Camera.Parameters parameters = camera.getParameters();
            List<String> focusModes = parameters.getSupportedFocusModes();
            // Continuous focus is applied only when the device lists it; otherwise the default
            // mode stays.
            if (focusModes != null && focusModes.contains(
                    Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(
                        Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            // Pick the preview size whose width is closest to 1280.
            Camera.Size size = parameters.getPreviewSize();
            // The strict comparison keeps the earlier size on a tie; from widths 1920, 1280 and
            // 640 the result is 1280.
            for (Camera.Size candidate : parameters.getSupportedPreviewSizes()) {
                if (Math.abs(candidate.width - 1280) <
                        Math.abs(size.width - 1280)) {
                    size = candidate;
                }
            }
            parameters.setPreviewSize(size.width, size.height);
            // NV21 puts the full luminance plane first, which PlanarYUVLuminanceSource reads with
            // no crop.
            parameters.setPreviewFormat(ImageFormat.NV21);
            camera.setParameters(parameters);

            // At 90 or 270 degrees the displayed image is transposed, so 1280x720 becomes
            // 720x1280.
            int displayWidth = orientation % 180 == 0
                    ? size.width : size.height;
            int displayHeight = orientation % 180 == 0
                    ? size.height : size.width;
            // Scale the preview to cover the whole sheet.
            if (frame.getWidth() > 0 && frame.getHeight() > 0) {
                // Taking the larger ratio covers rather than fits: a 1080x1600 sheet with a
                // 720x1280 image gives max(1.5, 1.25) = 1.5, so 1080x1920, centred with the excess
                // clipped.
                double scale = Math.max(frame.getWidth() / (double) displayWidth,
                        frame.getHeight() / (double) displayHeight);
                preview.setLayoutParams(new FrameLayout.LayoutParams(
                        (int) Math.ceil(displayWidth * scale),
                        (int) Math.ceil(displayHeight * scale), Gravity.CENTER));
            }
            camera.setPreviewTexture(preview.getSurfaceTexture());
            camera.startPreview();
            hint.setText(aim());
            // Starts the frame loop bound to the current generation.
            nextFrame(previousGeneration);
        } catch (Exception ignored) {
            // Releases a camera that opened before a later step failed, and bumps the generation.
            closeCamera();
            hint.setText(local("相机暂不可用，可以从相册选图",
                    "Камера временно недоступна. Выберите фото."));
        }
    }

    private void closeCamera() {
        // Bumped even with no camera open so any frame or decode callback captured earlier is
        // ignored.
        ++previousGeneration;
        if (camera == null) return;
        try {
            // The callback is cleared before stopping so no frame arrives during release.
            camera.setPreviewCallback(null);
            camera.stopPreview();
        } catch (RuntimeException ignored) {
        }
        camera.release();
        camera = null;
    }

    private void nextFrame(int generation) {
        // The loop stops here; startCamera and the picked-image handler restart it explicitly.
        if (camera == null || generation != previousGeneration || !active
                || choosing || inlineDecode) return;
        try {
            // A one-shot callback keeps at most one frame in flight, so decoding never queues up
            // behind the camera.
            camera.setOneShotPreviewCallback((data, source) -> {
                // A different source means the camera was closed or reopened since this callback
                // was registered.
                if (camera != source || generation != previousGeneration
                        || data == null) return;
                // The whole preview frame is passed to the decoder, not just the guide box.
                Camera.Size size = source.getParameters().getPreviewSize();
                decoder.execute(() -> {
                    String result = null;
                    // Decode failures are swallowed so the loop simply moves on to the next frame.
                    try {
                        result = TrialCardCode.decode(
                                new PlanarYUVLuminanceSource(
                                        data, size.width, size.height, 0, 0,
                                        size.width, size.height, false));
                    } catch (RuntimeException ignored) {
                    }
                    String decoded = result;
                    runOnUiThread(() -> {
                        // Checked again because the camera may have closed while the background
                        // thread was decoding.
                        if (generation != previousGeneration || isFinishing()
                                || isDestroyed()) {
                            return;
                        }
                        // When receive rejects the text it has already shown the mismatch hint,
                        // and scanning continues.
                        if (decoded != null && receive(decoded)) return;
                        preview.postDelayed(
                                () -> nextFrame(generation), 160);
                    });
                });
            });
        } catch (RuntimeException ignored) {
            // If the callback cannot be registered, the camera is released and the user is pointed
            // to the gallery.
            closeCamera();
            hint.setText(local("无法读取画面，请从相册选图",
                    "Не удалось считать изображение. Выберите фото."));
        }
    }

    private boolean receive(String rawResult) {
        // The live-link parser is tried first and the card parser second; the first non-null link
        // wins.
        String url = TrialLiveLink.fromScan(rawResult);
        if (url == null) url = TrialCardCode.scannedUrl(rawResult);
        if (url == null) {
            hint.setText(local("请使用万俄大翻译的名片或直播二维码",
                    "Используйте QR-код визитки или трансляции Ваньэ."));
            return false;
        }
        // The result must be set before finish so the caller receives it.
        setResult(RESULT_OK, new Intent().putExtra(RESULT_URL, url));
        finish();
        return true;
    }

    private void chooseImage() {
        // Stops a second picker while one is open or an image is still decoding.
        if (choosing || inlineDecode) return;
        // Set before launching so startCamera stays blocked while the picker covers the activity.
        choosing = true;
        try {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("image/*");
            startActivityForResult(intent, SELECT_IMAGE);
        } catch (ActivityNotFoundException ignored) {
            // Cleared again because no picker will report back to onActivityResult.
            choosing = false;
            hint.setText(
                    local("找不到系统相册", "Галерея недоступна."));
        }
    }

    @Override
    protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        // Other request codes leave the scanner state unchanged.
        if (code != SELECT_IMAGE) return;
        // Cleared first so the startCamera calls below are not blocked.
        choosing = false;
        Uri uri = data == null ? null : data.getData();
        // Cancelled picks and non-content URIs fall back to the camera, which opens here or on the
        // next onResume, whichever finds every startCamera condition met.
        if (result != RESULT_OK || uri == null ||
                !ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            startCamera();
            return;
        }
        inlineDecode = true;
        hint.setText(local("正在识别名片…", "Распознаём визитку…"));
        decoder.execute(() -> {
            Bitmap bitmap = null;
            String decoded = null;
            try {
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                // The first pass reads only the dimensions; the stream is reopened because the
                // first one was consumed.
                bounds.inJustDecodeBounds = true;
                try (InputStream input =
                             getContentResolver().openInputStream(uri)) {
                    BitmapFactory.decodeStream(input, null, bounds);
                }
                // Unreadable data is turned into an exception so the result stays null.
                if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                    throw new IllegalArgumentException();
                }
                // Downsample so the longer side stays within 2048 px.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 1;
                // Integer halving steps: a 5000-pixel side gives 5000, then 2500, then 1250, so
                // inSampleSize ends at 4; a 2000-pixel side keeps 1.
                while (Math.max(bounds.outWidth, bounds.outHeight) /
                        options.inSampleSize > 2048) {
                    options.inSampleSize *= 2;
                }
                try (InputStream input =
                             getContentResolver().openInputStream(uri)) {
                    bitmap = BitmapFactory.decodeStream(
                            input, null, options);
                }
                if (bitmap == null) throw new IllegalArgumentException();
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                // Holds width*height ARGB ints; OutOfMemoryError is caught below along with decode
                // exceptions.
                int[] pixels = new int[width * height];
                bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
                decoded = TrialCardCode.decode(
                        new RGBLuminanceSource(width, height, pixels));
            } catch (Exception | OutOfMemoryError ignored) {
            } finally {
                // Recycled only after the pixels were copied out, in every outcome.
                if (bitmap != null) bitmap.recycle();
            }
            String resultText = decoded;
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                // Cleared before startCamera and nextFrame, since nextFrame refuses to run while
                // it is set.
                inlineDecode = false;
                if (resultText != null && receive(resultText)) return;
                // If the camera stayed open during the decode this returns early, so the nextFrame
                // call below is what restarts the paused loop.
                startCamera();
                // Set after startCamera so this message replaces the aiming hint that startCamera
                // writes.
                hint.setText(resultText == null
                        ? local("没找到二维码，请换一张清晰照片",
                        "QR-код не найден. Выберите более чёткое фото.")
                        : local("请使用万俄大翻译的名片码",
                        "Используйте QR-код визитки Ваньэ."));
                nextFrame(previousGeneration);
            });
        });
    }

    /**
     * A non-accessible overlay that dims the sheet around a centred square and marks the square's
     * corners.
     */
    private final class ScanGuide extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF box = new RectF();

        ScanGuide() {
            super(TrialCardScanner.this);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The side is the smallest of 280dp, the width minus 44dp and the height minus 130dp,
            // never negative; on a 360x600dp sheet that is min(280, 316, 470) = 280dp.
            float side = Math.max(0, Math.min(dp(280), Math.min(
                    getWidth() - dp(44), getHeight() - dp(130))));
            // Nothing is drawn when the sheet is too small for a box.
            if (side < 1) return;
            float left = (getWidth() - side) / 2f;
            float top = (getHeight() - side) / 2f;
            box.set(left, top, left + side, top + side);
            // Dim everything outside the scan box.
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0x40000000);
            // Top band, bottom band, then the left and right strips beside the box, so no area is
            // dimmed twice.
            canvas.drawRect(0, 0, getWidth(), box.top, paint);
            canvas.drawRect(0, box.bottom, getWidth(), getHeight(), paint);
            canvas.drawRect(0, box.top, box.left, box.bottom, paint);
            canvas.drawRect(box.right, box.top, getWidth(), box.bottom, paint);

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(1));
            paint.setColor(0x80ffffff);
            canvas.drawRoundRect(box, dp(9), dp(9), paint);
            paint.setStrokeWidth(dp(3));
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setColor(0xffffffff);
            // A 280dp box gets 20dp marks; a 60dp box gets 60 / 5 = 12dp.
            float mark = Math.min(dp(20), side / 5f);
            // The signs point each mark inward along both edges from its corner.
            drawCorner(canvas, box.left, box.top, mark, mark);
            drawCorner(canvas, box.right, box.top, -mark, mark);
            drawCorner(canvas, box.left, box.bottom, mark, -mark);
            drawCorner(canvas, box.right, box.bottom, -mark, -mark);
        }

        /**
         * Draws one horizontal and one vertical line starting from the corner point.
         */
        private void drawCorner(Canvas canvas, float x, float y,
                float horizontal, float vertical) {
            canvas.drawLine(x, y, x + horizontal, y, paint);
            canvas.drawLine(x, y, x, y + vertical, paint);
        }
    }
}
