/*
 * Checks manually typed text by Unicode code points rather than UTF-16 units. inspect ranks its
 * checks: an unpaired surrogate is INVALID_UNICODE, then null, zero-length or whitespace-only text
 * is EMPTY, then over 160 code points is TOO_LONG, else VALID. acceptsEdit gates each edit: a
 * well-formed result within the limit passes, and above it only a result that shrinks an already
 * over-long value passes, so over-long text can be trimmed but never grown.
 */
package com.shop.fasttranslate;

public final class ManualInputPolicy {
    public static final int MAX_CODE_POINTS = 160;

    public enum Status {VALID, EMPTY, TOO_LONG, INVALID_UNICODE}

    private ManualInputPolicy() {
    }

    public static int count(CharSequence value) {
        return value == null ? 0 : Character.codePointCount(value, 0, value.length());
    }

    public static Status inspect(CharSequence value) {
        if (!validUnicode(value)) return Status.INVALID_UNICODE;
        boolean whitespaceOnly = true;
        if (value != null) {
            for (int index = 0; index < value.length(); ) {
                int point = Character.codePointAt(value, index);
                whitespaceOnly &= Character.isWhitespace(point)
                        || Character.isSpaceChar(point);
                index += Character.charCount(point);
            }
        }
        if (whitespaceOnly) return Status.EMPTY;
        // A character outside the Basic Multilingual Plane is two chars but counts once, so 160
        // emoji (320 chars) are still VALID.
        return count(value) > MAX_CODE_POINTS ? Status.TOO_LONG : Status.VALID;
    }

    public static boolean acceptsEdit(CharSequence previous, CharSequence next) {
        if (!validUnicode(next)) return false;
        int nextCount = count(next);
        if (nextCount <= MAX_CODE_POINTS) return true;
        int previousCount = count(previous);
        // Example: previous 170, next 165 is accepted; previous 170, next 171 or previous 150,
        // next 161 is rejected.
        return previousCount > MAX_CODE_POINTS && nextCount < previousCount;
    }

    private static boolean validUnicode(CharSequence value) {
        if (value == null) return true;
        for (int index = 0; index < value.length(); index++) {
            char unit = value.charAt(index);
            if (Character.isHighSurrogate(unit)) {
                // Steps onto the unit that must be a low surrogate; a trailing high surrogate
                // fails too.
                index++;
                if (index >= value.length()
                        || !Character.isLowSurrogate(value.charAt(index))) {
                    return false;
                }
            } else if (Character.isLowSurrogate(unit)) {
                return false;
            }
        }
        return true;
    }
}
