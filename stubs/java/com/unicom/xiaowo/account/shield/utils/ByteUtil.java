package com.unicom.xiaowo.account.shield.utils;

/**
 * Stand-in for the Unicom account "shield" SDK's constant decoder. The encoding is not known here
 * and none is rebuilt: it hands back the text's bytes as they are, so a blank constant stays blank.
 */
public class ByteUtil {

    public static byte[] decode(String text) {
        return text == null ? new byte[0] : text.getBytes();
    }
}
