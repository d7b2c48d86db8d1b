/*
 * Tests TrialCardCode's checks on card links and its QR decoder. scannedUrl must return a scanned
 * string only when it is exactly the https card link, with an explicit port 443 dropped. cardId
 * takes the card parameter from incoming links and accepts the custom scheme only when its second
 * argument is true. The decode test draws CARD as a QR code with ZXing and reads it back from raw
 * luminance bytes.
 */
package com.shop.fasttranslate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import org.junit.Test;

public class TrialCardCodeTest {
    private static final String CARD = "https://translator.example/social/open?card=Ab_9-z";

    @Test
    public void scansAcceptOnlyTheOfficialCardLinkAndIncomingLinksYieldTheCardId() {
        assertEquals(CARD, TrialCardCode.scannedUrl(CARD));
        // With ":443" in the input, the result is the form without a port, so callers see one
        // canonical string.
        assertEquals(CARD, TrialCardCode.scannedUrl(
                "https://translator.example:443/social/open?card=Ab_9-z"));
        // Each entry differs from CARD in one way: null, scheme, host suffix, user info, port
        // 8443, trailing slash, fragment, extra parameter, a dot in the id, a 161-character id, or
        // the app scheme.
        String[] refused = {null,
                "http://translator.example/social/open?card=Ab_9-z",
                "https://translator.example.evil.example/social/open?card=Ab_9-z",
                "https://x@translator.example/social/open?card=Ab_9-z",
                "https://translator.example:8443/social/open?card=Ab_9-z",
                "https://translator.example/social/open/?card=Ab_9-z",
                "https://translator.example/social/open?card=Ab_9-z#top",
                "https://translator.example/social/open?card=Ab_9-z&from=qr",
                "https://translator.example/social/open?card=a.b",
                "https://translator.example/social/open?card=" + "a".repeat(161),
                "wanesocial://open?card=Ab_9-z"};
        // Passing raw as the message names the offending link when an assertion fails.
        for (String raw : refused) assertNull(raw, TrialCardCode.scannedUrl(raw));

        // Incoming links: the id may sit among other parameters; app links only when allowed.
        assertEquals("Ab_9-z", TrialCardCode.cardId(
                "https://translator.example/social/open?from=qr&card=Ab_9-z&x=1", false));
        assertEquals("Ab_9-z", TrialCardCode.cardId("wanesocial://open?card=Ab_9-z", true));
        assertNull(TrialCardCode.cardId("wanesocial://open?card=Ab_9-z", false));
        // Custom-scheme links must use the host open with an empty path, and the parameter must be
        // named exactly card.
        assertNull(TrialCardCode.cardId("wanesocial://open/x?card=Ab_9-z", true));
        assertNull(TrialCardCode.cardId("wanesocial://other?card=Ab_9-z", true));
        assertNull(TrialCardCode.cardId("https://translator.example/social/open?xcard=Ab_9-z", true));
        assertNull(TrialCardCode.cardId("https://translator.example/social/open", true));
    }

    @Test
    public void decodeReadsAQrCodeFromTheCameraFrame() throws Exception {
        int size = 240;
        BitMatrix matrix = new QRCodeWriter().encode(CARD, BarcodeFormat.QR_CODE, size, size);
        byte[] luminance = new byte[size * size];
        for (int y = 0; y < size; y++) {
            // A true BitMatrix cell is a dark module and becomes luminance 0; a light one becomes
            // 255. PlanarYUVLuminanceSource reads the first width times height bytes as the Y
            // plane.
            for (int x = 0; x < size; x++) luminance[y * size + x] = (byte) (matrix.get(x, y) ? 0 : 255);
        }
        assertEquals(CARD, TrialCardCode.decode(
                new PlanarYUVLuminanceSource(luminance, size, size, 0, 0, size, size, false)));
        byte[] blank = new byte[size * size];
        // A uniform grey frame contains no code, so decode must return null rather than throw.
        java.util.Arrays.fill(blank, (byte) 200);
        assertNull(TrialCardCode.decode(
                new PlanarYUVLuminanceSource(blank, size, size, 0, 0, size, size, false)));
    }
}
