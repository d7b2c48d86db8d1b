package com.shop.fasttranslate;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChineseNormalizerTest {
    @Test
    public void traditionalBecomesSimplifiedAndNothingElseChanges() {
        assertEquals("国语说话，这个软体", ChineseNormalizer.normalize("國語說話，這個軟體"));
        assertEquals("Привет, 们 world 123!", ChineseNormalizer.normalize("Привет, 們 world 123!"));
        assertEquals("", ChineseNormalizer.normalize(null));
        // Supplementary characters (a CJK Extension B ideograph, an emoji) and a lone surrogate
        // stay as they are, next to a mapped character.
        assertEquals("\uD840\uDC00\uD83D\uDE00国\uD83D",
                ChineseNormalizer.normalize("\uD840\uDC00\uD83D\uDE00國\uD83D"));
        // ICU maps 苧 and 苎 onto each other: a second pass must not change the text again.
        String once = ChineseNormalizer.normalize("苧麻苎後");
        assertEquals(once, ChineseNormalizer.normalize(once));
        assertEquals("苧麻苎后", once);
    }
}
