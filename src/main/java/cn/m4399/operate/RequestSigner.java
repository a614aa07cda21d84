package cn.m4399.operate;

import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import cn.m4399.operate.support.network.HttpRequest2;
import cn.m4399.operate.support.network.HttpResponse2;

/**
 * Protects personal values sent to the servers (phone, real name, id number), and picks the
 * answering one of a page's two addresses.
 */
public class RequestSigner {

    /**
     * Encrypts the value with the key named keyName: AES over the MD5 of the name, in Base64.
     * Gives "" when the value cannot be encrypted.
     */
    public static String sign(String keyName, String value) {
        try {
            byte[] key = MessageDigest.getInstance("MD5")
                    .digest(keyName.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            byte[] out = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            Logger.error("Sign failed: %s", e.getMessage());
            return "";
        }
    }

    public static String buildEncodedParam(String keyName, String value) {
        return sign(keyName, value);
    }

    /**
     * Delivers url when it answers with HTTP 200, else backupUrl when that does, else the
     * failure of the last address tried.
     */
    public static void requestWithFallback(final Callback<String> callback, final String url,
                                           final String backupUrl) {
        probe(url, new Callback<String>() {
            @Override
            public void onResult(Response2<String> result) {
                if (result.isSuccess() || TextUtils.isEmpty(backupUrl)) {
                    callback.onResult(result);
                } else {
                    probe(backupUrl, callback);
                }
            }
        });
    }

    private static void probe(final String url, final Callback<String> callback) {
        if (TextUtils.isEmpty(url)) {
            callback.onResult(new Response2<String>(Response2.FAILURE, url));
            return;
        }
        HttpRequest2.get().setUrl(url).executeAsync(new Callback<HttpResponse2>() {
            @Override
            public void onResult(Response2<HttpResponse2> result) {
                callback.onResult(new Response2<>(result, url));
            }
        });
    }
}
