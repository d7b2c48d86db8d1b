/*
 * Turns a poster template from the app's assets into a bitmap carrying a QR code for the user's
 * invitation link. It validates the code, decodes the template and requires it to be 1024x1536
 * pixels, and copies it into a mutable ARGB bitmap. It then looks up the QR rectangle in
 * InvitePosterCatalog by the same asset path, blanks that area white and centres a freshly encoded
 * QR code in it. The result is optionally downscaled to targetHeight at a 2:3 ratio, and each
 * intermediate bitmap is recycled once it is no longer needed.
 */
package com.shop.fasttranslate;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.InputStream;
import java.util.EnumMap;
import java.util.Map;

final class InvitePosterComposer {
    private InvitePosterComposer() {}

    /**
     * Returns a new bitmap that the caller owns. It throws IllegalArgumentException for a bad
     * code, a wrong-sized template or an asset path the catalog does not list.
     */
    static Bitmap compose(Context context, String assetPath, String code, int targetHeight) throws Exception {
        if (!InvitePosterCatalog.validCode(code)) {
            throw new IllegalArgumentException("Invitation code required");
        }
        Bitmap template;
        try (InputStream stream = context.getAssets().open(assetPath)) {
            template = BitmapFactory.decodeStream(stream);
        }
        // The QR rectangles are in template pixel coordinates, so a template of any other size
        // would put the code in the wrong place.
        if (template == null || template.getWidth() != 1024 || template.getHeight() != 1536) {
            if (template != null) {
                template.recycle();
            }
            throw new IllegalArgumentException("Invalid poster template");
        }
        // Canvas drawing needs a mutable bitmap, which a decoded one may not be, hence the copy;
        // the original is recycled right away.
        Bitmap result = template.copy(Bitmap.Config.ARGB_8888, true);
        template.recycle();
        if (result == null) {
            throw new IllegalStateException("Poster unavailable");
        }
        try {
            int[] cover = InvitePosterCatalog.qrCover(assetPath);
            // The QR code is square, so the shorter side of the rectangle limits it; for the first
            // zh poster, 260 by 249 gives 249.
            int side = Math.min(cover[2] - cover[0], cover[3] - cover[1]);
            // The language is read back from the asset path so the link's lang parameter matches
            // the template's text.
            String language = assetPath.endsWith("_ru.png") ? "ru" : "zh";
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            hints.put(EncodeHintType.MARGIN, 4);
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
            BitMatrix matrix = new QRCodeWriter().encode(
                    InvitePosterCatalog.shareUrl(code, language),
                    BarcodeFormat.QR_CODE,
                    side,
                    side,
                    hints);
            // The pixel array is filled row-major, with dark modules black and all others white.
            int[] pixels = new int[matrix.getWidth() * matrix.getHeight()];
            for (int y = 0; y < matrix.getHeight(); y++) {
                for (int x = 0; x < matrix.getWidth(); x++) {
                    pixels[y * matrix.getWidth() + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            Bitmap qr = Bitmap.createBitmap(pixels, matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);
            Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            canvas.drawRect(cover[0], cover[1], cover[2], cover[3], paint);
            // Centring uses the matrix's own size, and the white rectangle fills whatever part of
            // the area the square leaves uncovered.
            canvas.drawBitmap(
                    qr,
                    cover[0] + ((cover[2] - cover[0]) - qr.getWidth()) / 2f,
                    cover[1] + ((cover[3] - cover[1]) - qr.getHeight()) / 2f,
                    null);
            qr.recycle();
            // A zero, negative or full-size target returns the unscaled poster.
            if (targetHeight <= 0 || targetHeight >= 1536) {
                return result;
            }
            // The width keeps the 2:3 ratio: a target of 768 gives round(768 * 1024 / 1536) = 512,
            // and Math.max keeps the width at least 1.
            Bitmap resized = Bitmap.createScaledBitmap(
                    result,
                    Math.max(1, Math.round(targetHeight * 1024f / 1536f)),
                    targetHeight,
                    true);
            result.recycle();
            return resized;
        } catch (Throwable failure) {
            // Recycles the working copy on any failure, including Errors, before rethrowing the
            // original exception unchanged.
            if (result != null) result.recycle();
            throw failure;
        }
    }
}
