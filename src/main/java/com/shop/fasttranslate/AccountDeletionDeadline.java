package com.shop.fasttranslate;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** The server's account deletion deadline ("deleteAfter"), a strict UTC millisecond timestamp. */
final class AccountDeletionDeadline {
    private AccountDeletionDeadline() {}

    /** True only for the full form, such as "2025-03-01T08:30:00.000Z"; null is invalid. */
    static boolean valid(String iso) {
        return parse(iso) != null;
    }

    /**
     * The deadline in the device time zone, for example "2025年3月1日 16:30" or
     * "01.03.2025 16:30". An invalid value is returned unchanged.
     */
    static String display(String iso, boolean russian) {
        Date date = parse(iso);
        if (date == null) return iso;
        return new SimpleDateFormat(russian ? "dd.MM.yyyy HH:mm" : "yyyy年M月d日 HH:mm",
                Locale.ROOT).format(date);
    }

    /** Non-lenient parsing rejects out-of-range fields, and the whole string must be consumed. */
    private static Date parse(String value) {
        if (value == null || !value.matches(
                "[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}\\.[0-9]{3}Z")) return null;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        format.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        Date date = format.parse(value, position);
        return date == null || position.getIndex() != value.length() ? null : date;
    }
}
