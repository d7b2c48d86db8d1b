/*
 * Tests TrialLiveLink's rules for live-watch links. TOKEN is 43 characters long (five characters
 * repeated eight times, plus three), and REF holds a referral code and a 43-character signature.
 * watchUrl gives the canonical link or null, fromAppLink converts custom-scheme links, sharePage
 * builds the web share page, and fromScan maps that page back. A round trip through sharePage and
 * fromScan must give back the same watch link.
 */
package com.shop.fasttranslate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class TrialLiveLinkTest {
    private static final String TOKEN = "Ab3_-".repeat(8) + "xyz";
    private static final String REF = "ref=ABCDEFGH23&refSig=" + "s".repeat(43);
    private static final String WATCH = "https://portal.example/live/" + TOKEN;

    @Test
    public void watchLinksAreCanonicalAndEveryOtherShapeIsRefused() {
        assertEquals(WATCH, TrialLiveLink.watchUrl("https://portal.example:443/live/" + TOKEN));
        assertEquals(WATCH + "?" + REF, TrialLiveLink.watchUrl(WATCH + "?" + REF));
        // Refused are null, http, a longer host, user info, a 42-character token, an extra path
        // segment, a fragment, an extra parameter, and ref and refSig in reversed order, so
        // parameter order matters.
        String[] refused = {null, "http://portal.example/live/" + TOKEN,
                "https://portal.example.evil.example/live/" + TOKEN,
                "https://user@portal.example/live/" + TOKEN,
                "https://portal.example/live/" + TOKEN.substring(1),
                "https://portal.example/live/" + TOKEN + "/x",
                WATCH + "#t", WATCH + "?" + REF + "&x=1", WATCH + "?refSig=" + "s".repeat(43) + "&ref=ABCDEFGH23"};
        for (String link : refused) assertNull(link, TrialLiveLink.watchUrl(link));
    }

    @Test
    public void appLinksAndSharePagesLeadToTheSameWatchLink() {
        assertEquals(WATCH + "?" + REF, TrialLiveLink.fromAppLink("wanesocial://open?watch=" + TOKEN + "&" + REF));
        // In app links the watch parameter must come first and may be followed only by the ref
        // pair.
        assertNull(TrialLiveLink.fromAppLink("wanesocial://open?" + REF + "&watch=" + TOKEN));
        assertNull(TrialLiveLink.fromAppLink("wanesocial://open?watch=" + TOKEN + "&next=x"));
        assertNull(TrialLiveLink.fromAppLink("wanesocial://open/x?watch=" + TOKEN));
        assertNull(TrialLiveLink.fromAppLink(WATCH));

        String share = TrialLiveLink.sharePage(WATCH + "?" + REF);
        assertEquals("https://portal.example/social/client/live-watch.html?watch=" + TOKEN + "&" + REF, share);
        assertEquals(WATCH + "?" + REF, TrialLiveLink.fromScan(share));
        assertEquals(WATCH, TrialLiveLink.fromScan(WATCH));
        assertNull(TrialLiveLink.fromScan("https://portal.example/social/client/other.html?watch=" + TOKEN));
        // A token of the wrong length makes sharePage return null.
        assertNull(TrialLiveLink.sharePage("https://portal.example/live/short"));
    }
}
