package com.evratix.line;

import java.math.BigDecimal;
import java.math.RoundingMode;

/** Pure money and expiry rules. */
final class LitePolicy {
    static final long DAYS15 = 15L * 24 * 60 * 60 * 1000;

    /** Blank input yields null; any supplied rate must be a 0–999.99 percentage with at most two decimals. */
    static BigDecimal rate(String value) {
        if (value.trim().isEmpty()) return null;
        try {
            BigDecimal rate = new BigDecimal(value.trim());
            if (rate.signum() < 0 || rate.compareTo(new BigDecimal("999.99")) > 0 || rate.scale() > 2)
                throw new IllegalArgumentException();
            return rate;
        } catch (Exception e) {
            throw new IllegalArgumentException("ต้นทุนประมาณการต้องเป็น 0–999.99% หรือเว้นว่างเพื่อปิด");
        }
    }

    /** Returns -1 when no rate is set. */
    static long estimated(long grossCents, String rateText) {
        BigDecimal rate = rate(rateText);
        if (rate == null) return -1;
        long amount = BigDecimal.valueOf(grossCents).multiply(rate)
            .divide(new BigDecimal("100"), 0, RoundingMode.HALF_UP).longValueExact();
        if (amount > 999_999_999L) throw new IllegalArgumentException("");
        return amount;
    }

    static boolean due(long last, long savedAt) {
        return savedAt <= 0 || last < savedAt || last - savedAt >= DAYS15;
    }
}
