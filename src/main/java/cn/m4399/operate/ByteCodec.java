package cn.m4399.operate;

final class ByteCodec {
    /**
     * Mixes the bytes before encoding: each byte is rotated left by shift bits (within the byte).
     * A new array is returned; the input is left as it is.
     */
    static byte[] process(byte[] bytes, int shift) {
        // Only the low 3 bits count, so 11 acts as 3 and -1 as 7. With s = 0, b >>> 8 is 0 and
        // each byte stays as it is.
        int s = shift & 7;
        byte[] out = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xff;
            // Example with s = 3: 0x81 (10000001) becomes 0x0C (00001100).
            out[i] = (byte) (((b << s) | (b >>> (8 - s))) & 0xff);
        }
        return out;
    }
}
