// Stand-in for the UTDID library's StringUtils: hashCode gives the string's own hash code (0 for null).
package com.ta.utdid2.android.utils;

public final class StringUtils {

    private StringUtils() {
    }

    public static int hashCode(String value) {
        return value == null ? 0 : value.hashCode();
    }
}
