/*
 * Small encoders: UTF-8 URL encoding, and URL-safe, unwrapped Base64 of text or of several values
 * joined together.
 */
package cn.m4399.operate;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class Codec {
    // URLEncode.
    public static String urlEncode(String enc) {
        // If UTF-8 encoding throws, the input is returned unchanged.
        String encoded = enc;
        try {
            encoded = URLEncoder.encode(enc, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Logger.fatal(e.getMessage());
        }
        return encoded;
    }

    // Base64
    public static String base64Encode(CharSequence src) {
        // Bytes use the platform default charset; URL_SAFE swaps + and / for - and _, and NO_WRAP
        // adds no line breaks.
        return Base64.encodeToString(src.toString().getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    // Concatenates the parts and Base64-encodes the result.
    public static String encodeParts(Object[] objs) {
        StringBuilder sb = new StringBuilder();
        for (Object v : objs) {
            // Null parts become empty, so {"a", null, 3} joins to "a3" before encoding.
            String cur = (v == null) ? "" : String.valueOf(v);
            sb.append(cur);
        }
        return Codec.base64Encode(sb.toString());
    }
}
