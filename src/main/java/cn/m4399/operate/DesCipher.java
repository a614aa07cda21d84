package cn.m4399.operate;

import javax.crypto.Cipher;

/**
 * Encrypts the preference keys and string values of PrefsStore: DES under a key made from the
 * app's package name, so each app's store has its own key. The same text always gives the same
 * cipher text.
 */
final class DesCipher {

    static String encrypt(String message) {
        return DesCipher2.cipher(Cipher.ENCRYPT_MODE, message, key());
    }

    static String decrypt(String message) {
        return DesCipher2.cipher(Cipher.DECRYPT_MODE, message, key());
    }

    private static String key() {
        // DES takes an 8-byte key (the JVM's provider refuses any other size); short names are
        // padded, long ones cut.
        return (AppContext.getContext().getPackageName() + "........").substring(0, 8);
    }
}
