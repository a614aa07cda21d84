/*
 * Fetches the slider captcha and checks the user's slide. loadCaptcha stores the returned
 * CaptchaInfo, and verify sends the x offset, encrypted as JSON, together with that captcha's id.
 * Results return asynchronously through the View interface; a check answered with code 100
 * produces a VerifyResult holding the token, the captcha id and type "0". verify reads
 * captchaInfo.captchaId, so it needs a successful loadCaptcha first.
 */
package cn.m4399.operate.account.verify;

import android.util.Base64;

import cn.m4399.operate.Callback;
import cn.m4399.operate.JsonResponse;
import cn.m4399.operate.Response2;
import cn.m4399.operate.support.network.HttpRequest2;

import java.security.MessageDigest;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

class BlockCaptchaPresenter {
    static final String BASE_URL = "https://m.gameapi.example/";
    static final String CAPTCHA_CHECK_URL = BASE_URL + "captcha/jigsaw-check.html";
    static final String TOKEN_VALIDATE_URL = BASE_URL
            + "openapiv2/oauth-validateCaptchaToken.html";
    public static final String TYPE_BLOCK = "0";
    private final View view;

    /**
     * Set only by a successful load and read by verify. A later successful load replaces it, so
     * verify uses the newest captcha.
     */
    private CaptchaInfo captchaInfo;

    public interface View {
        void onVerifySuccess(VerifyResult result);

        void onCaptchaLoaded(CaptchaInfo captchaInfo);

        void onLoadFailed(String message);

        void onVerifyFailed(String message);
    }

    BlockCaptchaPresenter(View view) {
        this.view = view;
    }

    void loadCaptcha(String url) {
        HttpRequest2.get()
                .setUrl(url)
                .executeAsync(CaptchaInfo.class, new Callback<CaptchaInfo>() {
                    @Override
                    public void onResult(Response2<CaptchaInfo> response) {
                        if (response.isSuccess()) {
                            captchaInfo = response.getData();
                            view.onCaptchaLoaded(captchaInfo);
                            return;
                        }
                        view.onLoadFailed(response.getMessage());
                    }
                });
    }

    void verify(final int x) {
        // Builds the plain body, e.g. x = 132 gives {"x":132}.
        String json = String.format(Locale.getDefault(), "{\"x\":%d}", x);
        // Base64 flag 0 (DEFAULT) wraps output with line breaks every 76 characters. Stripping
        // them keeps the query value on a single line.
        final String value = encrypt(json).replace("\n", "");
        HttpRequest2.get()
                .setUrl(CAPTCHA_CHECK_URL)
                .addQueryParam("refer", "sdk")
                .addQueryParam("captchaId", captchaInfo.captchaId)
                .addQueryParam("v", value)
                .executeAsync(JsonResponse.class, new Callback<JsonResponse>() {
                    @Override
                    public void onResult(Response2<JsonResponse> response) {
                        // Only code 100 counts as a passed check. Every other code goes to
                        // onVerifyFailed with the response message.
                        if (response.getCode() == 100) {
                            JSONObject body = response.getData().getJson();
                            view.onVerifySuccess(
                                    new VerifyResult()
                                            .add("v_token", body.optString("token"))
                                            .add("captcha_id", captchaInfo.captchaId)
                                            .add("type", TYPE_BLOCK));
                        } else {
                            view.onVerifyFailed(response.getMessage());
                        }
                    }
                });
    }

    // AES/CBC encrypts the body with an MD5-derived key and returns it Base64 encoded
    private String encrypt(String vBody) {
        byte[] cipherByte = vBody.getBytes();
        try {
            String vKey = "CAPTCHA_AES_KEY_PLACEHOLDER";
            String vIv = "79c83220d9974edf";
            // The AES key is the 16-byte MD5 digest of the key string, giving AES-128. The bytes
            // of the 16-character IV string serve as the CBC IV.
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(vKey.getBytes("utf-8"));
            byte[] key = md.digest();
            SecretKeySpec keyspec = new SecretKeySpec(key, "AES");
            IvParameterSpec params = new IvParameterSpec(vIv.getBytes());
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, keyspec, params);
            cipherByte = cipher.doFinal(vBody.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Base64.encodeToString(cipherByte, 0);
    }
}
