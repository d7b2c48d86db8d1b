/*
 * Checks that AccountDeletionDeadline accepts only a UTC timestamp with exactly three millisecond
 * digits and a trailing Z. It must refuse offsets, missing milliseconds, days or hours that do not
 * exist, trailing spaces and full-width digits. Display is checked in a fixed zone.
 */
package com.shop.fasttranslate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.TimeZone;
import org.junit.Test;

public class AccountDeletionDeadlineTest {
    @Test
    public void onlyTheFullUtcMillisecondFormIsADeadline() {
        assertTrue(AccountDeletionDeadline.valid("2025-03-01T08:30:00.000Z"));
        assertTrue(AccountDeletionDeadline.valid("2024-02-29T23:59:59.999Z"));
        String[] refused = {null, "", "2025-03-01T08:30:00Z", "2025-03-01T08:30:00.000+00:00",
                "2025-03-01 08:30:00.000Z", "2025-02-29T08:30:00.000Z", "2025-13-01T08:30:00.000Z",
                "2025-03-01T24:00:00.000Z", "2025-03-01T08:30:00.000Z ", "2025-03-01T08:30:00.0000Z",
                "２０２５-03-01T08:30:00.000Z"};
        for (String value : refused) assertFalse(value, AccountDeletionDeadline.valid(value));

        TimeZone device = TimeZone.getDefault();
        // The default zone is forced to UTC+8 and restored in finally: 08:30Z shows as 16:30, and
        // 23:59Z rolls over to 07:59 on the next day.
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
            assertEquals("2025年3月1日 16:30",
                    AccountDeletionDeadline.display("2025-03-01T08:30:00.000Z", false));
            assertEquals("02.03.2025 07:59",
                    AccountDeletionDeadline.display("2025-03-01T23:59:00.000Z", true));
            // A value that is not a valid deadline is returned unchanged.
            assertEquals("soon", AccountDeletionDeadline.display("soon", true));
        } finally {
            TimeZone.setDefault(device);
        }
    }
}
