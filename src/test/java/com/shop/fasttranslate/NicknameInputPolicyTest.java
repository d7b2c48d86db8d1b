/*
 * Pins NicknameInputPolicy's string rules. normalize trims, collapses whitespace and drops
 * zero-width characters, and turns null into an empty string. inputError reports an empty name or
 * one longer than 20 code points once normalized. feedback returns text only for nickname codes.
 * mayReplace refuses only edits that would grow a name past the limit.
 */
package com.shop.fasttranslate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NicknameInputPolicyTest {
    /**
     * One emoji outside the BMP is two chars but one code point, so 20 of them count as 20, not
     * 40.
     */
    private static final String EMOJI = "\uD83D\uDE00";

    @Test
    public void nameIsCleanedAndCountedInCodePoints() {
        // Tab and ideographic space collapse into one space, the edges are trimmed and the
        // zero-width space is dropped.
        assertEquals("Анна М.", NicknameInputPolicy.normalize("  Анна\t\u3000М. \u200B"));
        assertEquals("李雷", NicknameInputPolicy.normalize("李\u200D雷\n"));
        assertEquals("", NicknameInputPolicy.normalize(null));

        assertEquals("NICKNAME_EMPTY", NicknameInputPolicy.inputError(" \u00A0\u200B "));
        assertNull(NicknameInputPolicy.inputError(EMOJI.repeat(20)));
        // 20 emoji pass and 21 fail, so the limit is counted in code points.
        assertEquals("NICKNAME_TOO_LONG", NicknameInputPolicy.inputError(EMOJI.repeat(21)));
        // Spaces that collapse do not count.
        assertNull(NicknameInputPolicy.inputError("a    " + "b".repeat(18)));
    }

    @Test
    public void feedbackAnswersOnlyNicknameCodes() {
        // Callers fall back to their own text on null, so other codes must not be claimed.
        assertNull(NicknameInputPolicy.feedback(null, false));
        assertNull(NicknameInputPolicy.feedback("ACCOUNT_RECOVERY_METHOD_REQUIRED", true));
        assertNull(NicknameInputPolicy.feedback("PAYMENT_ORDER_EXPIRED", false));
        String empty = NicknameInputPolicy.feedback("NICKNAME_EMPTY", true);
        String review = NicknameInputPolicy.feedback("NICKNAME_PROFANITY", true);
        assertNotNull(review);
        assertNotEquals(empty, review);
        // The too-long message names the limit of 20.
        assertTrue(NicknameInputPolicy.feedback("NICKNAME_TOO_LONG", false).contains("20"));
    }

    @Test
    public void editsStopAtTheLimitButAnOverlongNameCanBeEditedDown() {
        String full = "a".repeat(20);
        // At 20 chars, appending a letter or inserting an emoji is refused, while appended spaces
        // pass because normalizing trims them.
        assertFalse(NicknameInputPolicy.mayReplace(full, 20, 20, "b"));
        assertFalse(NicknameInputPolicy.mayReplace(full, 0, 0, EMOJI));
        assertTrue(NicknameInputPolicy.mayReplace(full, 20, 20, "  "));
        assertTrue(NicknameInputPolicy.mayReplace(full, 5, 6, "b"));
        String over = "a".repeat(25);
        // A 25-char name may shrink or swap one char in place, but a pure insert is refused since
        // it grows an over-limit name.
        assertTrue(NicknameInputPolicy.mayReplace(over, 24, 25, ""));
        assertTrue(NicknameInputPolicy.mayReplace(over, 0, 1, "b"));
        assertFalse(NicknameInputPolicy.mayReplace(over, 0, 0, "b"));
    }
}
