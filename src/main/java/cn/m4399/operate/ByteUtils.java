/*
 * Converts an int to its four bytes, most significant first; 258 becomes 0, 0, 1, 2.
 */
package cn.m4399.operate;

/**
 * Byte Utility
 */
public class ByteUtils {

    // Use big-endian
    public static byte[] toBytes(int value) {
        int i = value;
        byte[] int_bytes = new byte[4];
        for (int j = 4 - 1; j >= 0; j--) {
            int_bytes[j] = (byte) (i % 256);
            i = i >> 8;
        }

        return int_bytes;
    }
}
