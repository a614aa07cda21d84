/*
 * Parses a client-configuration reply whose "config" field holds Base64 text of a
 * DES/CBC-encrypted JSON document, filling app IDs, secrets and gateway URLs for two channels: the
 * "tianyi" entries and the entries named by defaultKey. parseBody decrypts first, then reads the
 * "app" and "api" sections; fields stay unset when a section is absent or decryption fails.
 * isComplete reports whether all six values are non-empty.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Base64;

import java.io.Serializable;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.json.JSONException;
import org.json.JSONObject;

import cn.m4399.operate.support.network.ResponseParser;

/**
 * Configure information of client
 */
public class ClientConfig implements ResponseParser, Serializable {
    private static final long serialVersionUID = 5248967882356067238L;

    private static final String cipherTransformation = "DES/CBC/PKCS5Padding";

    private static final String defaultKey = "";
    private static final String charsetName = "utf-8";
    private static final int decryptMode = Cipher.DECRYPT_MODE;
    private static final byte[] iv = {};

    private String tianyiAppId;
    private String tianyiSecret;
    private String tianyiApi;
    private String defaultAppId;
    private String defaultSecret;
    private String defaultApi;

    @Override
    public boolean isSuccess(int status, JSONObject body) {
        // The HTTP status must be 200, "code" exactly 100 and "result" present and non-null;
        // parseBody itself reads "config".
        return status == 200 && (body.optInt("code") == 100) && !body.isNull("result");
    }

    /**
     * Get single default gateway url.
     */
    public String getDefaultApi() {
        return defaultApi;
    }

    public String getTianyiAppId() {
        return tianyiAppId;
    }

    /**
     * For single default application.
     */
    public String getDefaultAppId() {
        return defaultAppId;
    }

    public String getTianyiSecret() {
        return tianyiSecret;
    }

    /**
     * For single default application.
     */
    public String getDefaultSecret() {
        return defaultSecret;
    }

    /**
     * Config is completed:
     * 1. Has correct tianyi's appKey, secret, api.
     * 2. Has correct single sdk's appKey, secret, api.
     *
     * @return Yes is complete, otherwise is not complete
     */
    boolean isComplete() {
        // TextUtils.isEmpty treats null and "" alike, so a field never assigned because its
        // section was missing and a field set to "" by optString both make this false.
        return !TextUtils.isEmpty(tianyiAppId)
                && !TextUtils.isEmpty(tianyiSecret)
                && !TextUtils.isEmpty(tianyiApi)
                && !TextUtils.isEmpty(defaultAppId)
                && !TextUtils.isEmpty(defaultSecret)
                && !TextUtils.isEmpty(defaultApi);
    }

    @NonNull
    @Override
    public String toString() {
        return "ClientConfig{keyTelecom='" + tianyiAppId + "', secretTelecom='" + tianyiSecret + "', apiTelecom='" + tianyiApi + "" + defaultAppId +
                "" + defaultSecret +
                "" + defaultApi + "'}";
    }

    @Override
    public void parseBody(JSONObject body) {
        try {
            // decrypt returns "{}" on any failure, so the JSON parse below still gets object text
            // and every field simply keeps its earlier value.
            String text = decrypt(body.optString("config"));
            JSONObject cfg = new JSONObject(text);
            // App configs
            JSONObject app = cfg.optJSONObject("app");
            if (app != null) {
                JSONObject tianyi = app.optJSONObject("tianyi");
                if (tianyi != null) {
                    // optString returns "" rather than null for a missing key, which isComplete
                    // still counts as empty.
                    tianyiAppId = tianyi.optString("appId");
                    tianyiSecret = tianyi.optString("secret");
                }
                JSONObject def = app.optJSONObject(defaultKey);
                if (def != null) {
                    defaultAppId = def.optString("appId");
                    defaultSecret = def.optString("secret");
                }
            }
            // Api configs
            JSONObject api = cfg.optJSONObject("api");
            if (api != null) {
                // The gateway URLs live in the "api" section, keyed by the same names used under
                // "app".
                tianyiApi = api.optString("tianyi");
                defaultApi = api.optString(defaultKey);
            }
        } catch (JSONException e) {
            // Only parsing the decrypted text can throw here, and that happens before any field is
            // assigned, so the object is left as it was.
            e.printStackTrace();
        }
    }

    private String decrypt(String cipherText) {
        try {
            // 将从服务器返回的加密字符串中的 "\\" 去掉
            cipherText = cipherText.replaceAll("\\\\", "");

            // 解密
            DESKeySpec dks = new DESKeySpec(defaultKey.getBytes(charsetName));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey secretKey = keyFactory.generateSecret(dks);

            Cipher cipher = Cipher.getInstance(cipherTransformation);
            // CBC decryption needs the same IV used when encrypting; it comes from the fixed iv
            // field.
            AlgorithmParameterSpec paramSpec = new IvParameterSpec(iv);
            cipher.init(decryptMode, secretKey, paramSpec);
            // NO_WRAP decoding expects no line breaks in the text; doFinal then strips the PKCS5
            // padding.
            byte[] dst = Base64.decode(cipherText.getBytes(charsetName), Base64.NO_WRAP);
            return new String(cipher.doFinal(dst), charsetName);
        } catch (Exception e) {
            // Any failure, from key setup to a bad padding check, falls back to an empty JSON
            // object instead of propagating.
            e.printStackTrace();
            return "{}";
        }
    }

    /**
     * Get tianyi gateway url
     */
    public String getTianyiApi() {
        return tianyiApi;
    }
}
