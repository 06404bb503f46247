/*
 * Shortens large numeric strings into 万 (10^4) or 亿 (10^8) units with at most one decimal,
 * truncated rather than rounded.
 */
package com.obvizo.obvizo.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 数字显示格式: 万 and 亿 with one decimal (12000 → "1.2万"); smaller numbers and text unchanged.
 */
public class NumberFormatUtil {

    public static String formatNumber(String number) {
        BigDecimal value;
        try {
            value = new BigDecimal(number.trim());
        } catch (Exception e) {
            // Text that is not a number, null included, is returned unchanged.
            return number;
        }
        BigDecimal abs = value.abs();
        // The comparison uses the absolute value so that negative numbers get units too: -15000
        // gives "-1.5万".
        if (abs.compareTo(BigDecimal.valueOf(100000000)) >= 0) {
            return scale(value, 100000000) + "亿";
        } else if (abs.compareTo(BigDecimal.valueOf(10000)) >= 0) {
            return scale(value, 10000) + "万";
        }
        return value.toPlainString();
    }

    private static String scale(BigDecimal value, long unit) {
        // DOWN truncates, so 12999 gives 1.2. stripTrailingZeros followed by toPlainString turns
        // 10.0 into "10", not "1E+1".
        return value.divide(BigDecimal.valueOf(unit), 1, RoundingMode.DOWN).stripTrailingZeros().toPlainString();
    }
}
