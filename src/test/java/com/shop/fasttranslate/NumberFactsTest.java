package com.shop.fasttranslate;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The number and time checks that judge a live translation against its source. */
@RunWith(RobolectricTestRunner.class)
public class NumberFactsTest {
    @Test
    public void sameNumbersWrittenEitherWayAreNoConflict() {
        // Comma thousands separators read as one number, as spaced ones do.
        assertFalse(EnhancedNumberPolicy.conflict("一共1,000,000人", "zh", "ru", "Всего 1 000 000 человек"));
        // "семью" meaning family is no seven.
        assertFalse(EnhancedNumberPolicy.conflict("Я приехал с семью", "ru", "zh", "我和家人一起来的"));
    }

    @Test
    public void aChangedHourSaidWithTheSingleHourWordIsAConflict() {
        assertTrue(ContinuousTranslationFacts.numberConflict("Встреча в час дня", "会议在下午三点"));
        assertFalse(ContinuousTranslationFacts.numberConflict("Встреча в час дня", "会议在下午一点"));
    }
}
