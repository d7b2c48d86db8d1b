package com.shop.fasttranslate;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.LuminanceSource;
import com.google.zxing.NotFoundException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.net.URI;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Card links have the form https://translator.example/social/open?card=ID; incoming app links may
 * also be wanesocial://open?card=ID.
 */
final class TrialCardCode {
    private static final String ORIGIN = "https://translator.example";
    private static final String HOST = "translator.example";
    private static final String PATH = "/social/open";
    private static final String ID = "[A-Za-z0-9_-]{1,160}";
    private static final Pattern CARD = Pattern.compile("(?:^|&)card=(" + ID + ")(?:&|$)");

    private TrialCardCode() {}

    /**
     * Returns the QR text, or null when no readable code is found.
     */
    static String decode(LuminanceSource source) {
        try {
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)),
                    Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE)).getText();
        } catch (NotFoundException | ChecksumException | FormatException none) {
            return null;
        }
    }

    /**
     * Accepts only an official card link whose whole query is the card parameter, and gives it
     * back in canonical form.
     */
    static String scannedUrl(String raw) {
        URI uri = TrialLiveLink.parse(raw);
        String query = official(uri) ? uri.getRawQuery() : null;
        return query != null && query.matches("card=" + ID) ? ORIGIN + PATH + "?" + query : null;
    }

    /**
     * Finds the card id among the query parameters of an official link, or of a
     * wanesocial://open link when appLink is set.
     */
    static String cardId(String link, boolean appLink) {
        URI uri = TrialLiveLink.parse(link);
        boolean wane = appLink && uri != null && "wanesocial".equals(uri.getScheme())
                && "open".equals(uri.getHost()) && uri.getPort() == -1
                && "".equals(uri.getRawPath());
        if (!wane && !official(uri) || uri.getRawQuery() == null) return null;
        Matcher matcher = CARD.matcher(uri.getRawQuery());
        return matcher.find() ? matcher.group(1) : null;
    }

    private static boolean official(URI uri) {
        return uri != null && "https".equals(uri.getScheme()) && HOST.equals(uri.getHost())
                && (uri.getPort() == -1 || uri.getPort() == 443) && PATH.equals(uri.getRawPath());
    }
}
