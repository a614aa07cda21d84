package cn.m4399.operate;

/**
 * Turns bytes into hex text and back.
 */
final class HexCodec {
    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    /**
     * Two lowercase hex digits a byte.
     */
    static String encode(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The mask keeps the sign bits of a negative byte out of the index, so -1 (0xff)
            // encodes as "ff".
            out[i * 2] = DIGITS[(bytes[i] >> 4) & 0x0f];
            out[i * 2 + 1] = DIGITS[bytes[i] & 0x0f];
        }
        return new String(out);
    }

    /**
     * The bytes of a hex string of either case; throws IllegalArgumentException on an odd length
     * or a non-hex digit.
     */
    static byte[] decode(String hex) {
        // Empty input gives an empty array, and null throws NullPointerException.
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("odd hex length");
        }
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            // Character.digit also accepts Unicode digits beyond ASCII.
            int hi = Character.digit(hex.charAt(i * 2), 16);
            int lo = Character.digit(hex.charAt(i * 2 + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("not a hex digit");
            }
            // Values over 127 wrap to negative bytes: "ff" decodes to -1.
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }
}
