package cn.m4399.operate;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * Base64 without line breaks; text is taken and given as UTF-8.
 */
final class Base64Util {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    static String encode(String text) {
        return encode(text.getBytes(UTF8));
    }

    /**
     * Input that is not valid Base64 makes Base64.decode throw IllegalArgumentException.
     */
    static String decode(String text) {
        return new String(Base64.decode(text, Base64.NO_WRAP), UTF8);
    }
}
