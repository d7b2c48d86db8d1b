/*
 * Holds the pure logic for hold recording: it maps a finger's vertical position to send, cancel or
 * edit, turns elapsed time into a rounded-up countdown, and decides whether a draft text may be
 * sent.
 */
package com.shop.fasttranslate;

/** 长按录音的纯逻辑层：手势选择、倒计时与文本上限集中在这里。 */
final class HoldGesturePolicy {
    enum Choice { SEND, CANCEL, EDIT }

    static final long MAX_CAPTURE_MS = 60_000L;
    static final long COUNTDOWN_MS = 10_000L;
    static final int MAX_TEXT_UNITS = 2000;

    /** 中心上下阈值之内为发送，上方为取消，下方为编辑。 */
    static Choice choice(float y, float recordingCenterY, float bannerHeight, float density) {
        // The offset is 18% of the banner height clamped to 44–84 dp; with density 2 and a 600 px
        // banner it is 108, between 88 and 168.
        float thresholdOffset = Math.max(44f * density,
                Math.min(84f * density, bannerHeight * 0.18f));
        float cancelBoundary = recordingCenterY - thresholdOffset;
        float editBoundary = recordingCenterY + thresholdOffset;
        // A y exactly on either boundary still counts as SEND.
        if (y < cancelBoundary) return Choice.CANCEL;
        return y > editBoundary ? Choice.EDIT : Choice.SEND;
    }

    static int secondsLeft(long elapsedMs) {
        long left = MAX_CAPTURE_MS - Math.max(0L, elapsedMs);
        // Rounds up: elapsed 59001 leaves 999 ms and shows 1; elapsed 60000 or more shows 0, and a
        // negative elapsed counts as 0, giving 60.
        return (int) Math.max(0L, (left + 999L) / 1000L);
    }

    static boolean sendable(String text) {
        // length counts UTF-16 units, so a character outside the Basic Multilingual Plane uses two
        // of the 2000.
        return text != null && !text.trim().isEmpty()
                && text.length() <= MAX_TEXT_UNITS
                && validUnicode(text);
    }

    /**
     * Rejects any lone high or low surrogate and skips the low half of each valid pair; an empty
     * string passes.
     */
    static boolean validUnicode(String text) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isHighSurrogate(c)) {
                if (i + 1 >= text.length()
                        || !Character.isLowSurrogate(text.charAt(i + 1))) return false;
                i++;
            } else if (Character.isLowSurrogate(c)) {
                return false;
            }
        }
        return true;
    }
}
