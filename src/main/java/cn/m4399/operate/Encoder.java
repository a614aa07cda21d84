/*
 * Wraps Base64Util. encodeBytes first runs the bytes through ByteCodec.process with argument 2,
 * then encodes the result.
 */
package cn.m4399.operate;

public class Encoder {

    public String encodeBytes(byte[] bs) {
        bs = ByteCodec.process(bs, 2);
        return Base64Util.encode(bs);
    }

    public String decode(String ch) {
        return Base64Util.decode(ch);
    }

    public String encode(String p) {
        return Base64Util.encode(p);
    }
}
