/*
 * Converts between Base64 text without line breaks and bytes or UTF-8 strings.
 */
package com.tallatix.android.common.util;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * Base64 编解码
 */
public class EncodeUtil {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] decode(String str) {
        // Input that is not valid Base64 throws IllegalArgumentException rather than returning
        // null.
        return Base64.decode(str, Base64.NO_WRAP);
    }

    public static String decodeToString(String str) {
        return new String(decode(str), UTF8);
    }
}
