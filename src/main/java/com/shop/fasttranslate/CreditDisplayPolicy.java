/*
 * Turns a daily and a paid credit balance into the share of the total that is daily, a
 * whole-percent label and a low-balance flag. Both helpers go through remainingRatio, so invalid
 * input shows as a dash and never counts as low.
 */
package com.shop.fasttranslate;

import java.math.BigDecimal;
import java.math.RoundingMode;

final class CreditDisplayPolicy {
    private CreditDisplayPolicy() {
    }

    static BigDecimal remainingRatio(BigDecimal daily, BigDecimal paid) {
        // Null or negative balances give null, which the callers treat as unknown.
        if (daily == null || paid == null || daily.signum() < 0 || paid.signum() < 0) return null;
        BigDecimal total = daily.add(paid);
        // Both zero reports 0 instead of dividing by zero, so low() returns true.
        if (total.signum() == 0) return BigDecimal.ZERO;
        // Example: daily 3, paid 9 gives 0.25 at ten decimals; the clamp keeps the result within 0
        // to 1.
        return daily.divide(total, 10, RoundingMode.HALF_UP)
                .min(BigDecimal.ONE)
                .max(BigDecimal.ZERO);
    }

    static String percent(BigDecimal daily, BigDecimal paid) {
        BigDecimal ratio = remainingRatio(daily, paid);
        if (ratio == null) return "—";
        // Truncates, so 0.19999 shows 19%, not 20%.
        return ratio.multiply(new BigDecimal("100"))
                .setScale(0, RoundingMode.DOWN)
                .toPlainString() + '%';
    }

    static boolean low(BigDecimal daily, BigDecimal paid) {
        BigDecimal ratio = remainingRatio(daily, paid);
        // Inclusive: a ratio of exactly 0.2 already counts as low.
        return ratio != null && ratio.compareTo(new BigDecimal("0.2")) <= 0;
    }
}
