/*
 * Handles the image captcha that guards sending an SMS code. loadCaptcha posts the device
 * property, stores the returned captcha id and decodes the Base64 image for the view. sendSmsCode
 * posts that id, the typed captcha text, the device property and the encoded phone. Replies map to
 * View callbacks: 200 is success, 10211 on send is a bad phone number, and other codes pass the
 * server message through.
 */
package cn.m4399.operate.account.verify;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import cn.m4399.operate.Callback;
import cn.m4399.operate.JsonResponse;
import cn.m4399.operate.ActivityStack;
import cn.m4399.operate.RequestSigner;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.Response2;
import cn.m4399.operate.support.network.HttpRequest2;

import org.json.JSONObject;

class SmsCaptchaPresenter {
    private static final String CAPTCHA_URL = "https://m.gameapi.example/openapiv2/oauth-captcha.html";
    private static final String SMS_SEND_URL =
            "https://m.gameapi.example/openapiv2/oauth-smPhoneSms.html";
    private static final String EMPTY_VALUE = "";
    private final SmsCaptchaPresenter.View view;
    /**
     * Set by each successful loadCaptcha and sent with the next SMS request; it is null if no load
     * has succeeded.
     */
    private String captchaId;

    SmsCaptchaPresenter(SmsCaptchaPresenter.View view) {
        this.view = view;
    }

    void loadCaptcha(String deviceKey) {
        HttpRequest2.post()
                .setUrl(CAPTCHA_URL)
                .addBodyParam("device", ActivityStack.getInstance().getDeviceProperty(deviceKey))
                .executeAsync(JsonResponse.class, new Callback<JsonResponse>() {
                    @Override
                    public void onResult(Response2<JsonResponse> response) {
                        if (response.getCode() == 200) {
                            JSONObject object = response.getData().getJson();
                            captchaId = object.optString("captcha_id");

                            final byte[] decodeImg = Base64.decode(object.optString("image"),
                                    Base64.DEFAULT);
                            final Bitmap captchaBitmap = BitmapFactory.decodeByteArray(
                                    decodeImg, 0, decodeImg.length);
                            view.onCaptchaLoaded(captchaBitmap);
                        } else {
                            view.onCaptchaFailed(response.getMessage());
                        }
                    }
                });
    }

    void sendSmsCode(String captcha, String phone, String deviceKey) {
        // A null captcha is replaced so the request always carries a captcha_code string.
        if (captcha == null || captcha.isEmpty()) {
            captcha = EMPTY_VALUE;
        }

        String device = ActivityStack.getInstance().getDeviceProperty(deviceKey);
        HttpRequest2.post()
                .setUrl(SMS_SEND_URL)
                .addBodyParam("device", device)
                .addBodyParam("captcha_id", captchaId)
                .addBodyParam("captcha_code", captcha)
                .addBodyParam(
                        "phone",
                        RequestSigner.buildEncodedParam("TiXOU", phone))
                .executeAsync(JsonResponse.class, new Callback<JsonResponse>() {
                    @Override
                    public void onResult(Response2<JsonResponse> response) {
                        int cmd = response.getCode();
                        if (cmd == 200) {
                            view.onSmsSent();
                        } else if (cmd == 10211) {
                            view.onPhoneInvalid(ResUtils.getString(ResUtils.stringId("m4399_ope_verify_sms_phone_number_err_text")));
                        } else {
                            view.onSmsFailed(response.getMessage());
                        }
                    }
                });
    }

    public interface View {
        void onCaptchaLoaded(Bitmap captchaBitmap);

        void onCaptchaFailed(String message);

        void onSmsSent();

        void onPhoneInvalid(String message);

        void onSmsFailed(String message);
    }
}
