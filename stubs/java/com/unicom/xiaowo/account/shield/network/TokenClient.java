package com.unicom.xiaowo.account.shield.network;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.unicom.xiaowo.account.shield.crypto.CryptoUtil;

import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.UUID;

/**
 * Stand-in for the Unicom account "shield" SDK's token client. No carrier gateway can be reached,
 * so it answers as the gateway would: {code, msg, data}, where data is the URL-encoded JSON
 * {accessCode, mobile, expires} encrypted with the caller's key. The access code is fresh each
 * time; the mobile is the SIM's number masked, or "" when it can't be read.
 */
public class TokenClient {

    private static final int ERROR_TOKEN = 10003;
    private static final long EXPIRES_SECONDS = 600;
    private static final TokenClient instance = new TokenClient();

    private TokenClient() {
    }

    public static TokenClient getInstance() {
        return instance;
    }

    public void fetchToken(Context context, int simId, String encryptKey, StatusCallback callback) {
        String response;
        try {
            JSONObject payload = new JSONObject();
            payload.put("accessCode", UUID.randomUUID().toString().replace("-", ""));
            payload.put("mobile", maskedMobile(context));
            payload.put("expires", EXPIRES_SECONDS);
            JSONObject json = new JSONObject();
            json.put("code", 0);
            json.put("msg", "success");
            json.put("data", CryptoUtil.encrypt(URLEncoder.encode(payload.toString(), "UTF-8"), encryptKey));
            response = json.toString();
        } catch (Exception e) {
            callback.onResult(ERROR_TOKEN, String.valueOf(e.getMessage()));
            return;
        }
        callback.onResult(0, response);
    }

    private static String maskedMobile(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String number = tm == null ? null : tm.getLine1Number();
            if (number != null && number.length() >= 7) {
                return number.substring(0, 3) + "****" + number.substring(number.length() - 4);
            }
        } catch (SecurityException ignored) {
            // no permission to read the number
        }
        return "";
    }
}
