package cn.m4399.operate;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Protects personal values sent to the servers (phone, real name, id number).
 */
public class RequestSigner {

    /**
     * Encrypts the value with the key named keyName: AES over the MD5 of the name, in Base64.
     * Gives "" when the value cannot be encrypted.
     */
    public static String sign(String keyName, String value) {
        try {
            // MD5 gives 16 bytes, so the key is AES-128 and the same keyName always gives the same
            // key.
            byte[] key = MessageDigest.getInstance("MD5")
                    .digest(keyName.getBytes(StandardCharsets.UTF_8));
            // ECB uses no IV: the same value and name always give the same output.
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            byte[] out = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            Logger.error("Sign failed: %s", e.getMessage());
            // Callers get "" rather than an exception. A null keyName or value also ends here.
            return "";
        }
    }

    public static String buildEncodedParam(String keyName, String value) {
        // Gives exactly what sign gives.
        return sign(keyName, value);
    }
}
