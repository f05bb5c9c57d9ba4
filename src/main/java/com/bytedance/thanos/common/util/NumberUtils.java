/*
 * Parses strings into int or long values and returns the caller's default instead of throwing, so
 * bad input such as "12a" or null gives the fallback.
 */
package com.bytedance.thanos.common.util;

import androidx.annotation.Nullable;

public class NumberUtils {

    /**
     * Any input that parseIntOrDefault cannot parse, including null, gives 0.
     */
    public static int parseIntOrZero(String number) {
        return parseIntOrDefault(number, 0);
    }

    /**
     *
     * @param number 要解析的字符串
     * @param defaultIfException 当字符串为null或解析出现异常时，返回的默认值
     * @return 解析的int型value或默认值
     */
    public static int parseIntOrDefault(@Nullable String number, int defaultIfException) {
        if (number == null) {
            return defaultIfException;
        }
        int parsedInt = defaultIfException;
        try {
            parsedInt = Integer.parseInt(number);
        } catch (Exception ignored) {
        }
        return parsedInt;
    }

    public static long parseLongOrDefault(String number, long defaultIfException) {
        long parsedLong = defaultIfException;
        try {
            // Long.valueOf(null) throws NumberFormatException, which the catch turns into the
            // default, so no separate null check is needed.
            parsedLong = Long.valueOf(number);
        } catch (Exception ignored) {
        }
        return parsedLong;
    }
}
