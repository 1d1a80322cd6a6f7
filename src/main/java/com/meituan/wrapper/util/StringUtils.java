/*
 * Blank check: null, empty or whitespace-only strings count as blank.
 */
package com.meituan.wrapper.util;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isNotBlank(String val) {
        return val != null && !val.trim().isEmpty();
    }
}
