package cn.m4399.operate;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class DesCipher2 {
    private static String encrypt(final String message, final String key) {
        return cipher(Cipher.ENCRYPT_MODE, message, key);
    }

    private static String decrypt(final String message, final String key) {
        return cipher(Cipher.DECRYPT_MODE, message, key);
    }

    public static String cipher(final int mode, final String message, final String key) {
        try {
            SecretKeySpec pass = new SecretKeySpec(key.getBytes(), "DES");
            Cipher c = Cipher.getInstance("DES");
            c.init(mode, pass);
            byte[] processed = c.doFinal(mode == Cipher.DECRYPT_MODE
                    ? HexCodec.decode(message) : message.getBytes("UTF-8"));

            return mode == Cipher.DECRYPT_MODE
                    ? new String(processed) : HexCodec.encode(processed);
        } catch (Exception e) {
            return null;
        }
    }
}
