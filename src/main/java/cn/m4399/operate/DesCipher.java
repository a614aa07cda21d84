package cn.m4399.operate;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES with the key given, or with a key made from the app's package name: the latter encrypts the
 * preference keys and string values of PrefsStore, so each app's store has its own key. The same
 * text always gives the same cipher text.
 */
public final class DesCipher {

    /**
     * Both use the package-name key, so the text decrypts only under a package name with the same
     * first eight characters.
     */
    static String encrypt(String message) {
        return cipher(Cipher.ENCRYPT_MODE, message, key());
    }

    static String decrypt(String message) {
        return cipher(Cipher.DECRYPT_MODE, message, key());
    }

    /**
     * For example, "com.ab" becomes "com.ab.." and "com.example.game" becomes "com.exam".
     */
    private static String key() {
        // DES takes an 8-byte key (the JVM's provider refuses any other size); short names are
        // padded, long ones cut.
        return (AppContext.getContext().getPackageName() + "........").substring(0, 8);
    }

    private static String encrypt(final String message, final String key) {
        return cipher(Cipher.ENCRYPT_MODE, message, key);
    }

    private static String decrypt(final String message, final String key) {
        return cipher(Cipher.DECRYPT_MODE, message, key);
    }

    /**
     * Encrypt turns UTF-8 text into hex of the cipher bytes, and decrypt expects that hex. Bad
     * hex, a wrong key or a null input gives null instead of throwing.
     */
    public static String cipher(final int mode, final String message, final String key) {
        try {
            SecretKeySpec pass = new SecretKeySpec(key.getBytes(), "DES");
            // "DES" alone means the provider's default mode and padding (ECB/PKCS5 on common
            // providers), so equal texts give equal cipher texts.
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
