/*
 * Submits a phone number and SMS code for validation. verify shows loading and posts the device
 * id, the encoded phone and the code. A code 200 reply reports a VerifyResult holding the plain
 * phone, the code and type "1". Any other reply reports its message. Loading is hidden in both
 * cases, after the view callback has run.
 */
package cn.m4399.operate.account.verify;

import cn.m4399.operate.ActivityStack;
import cn.m4399.operate.Callback;
import cn.m4399.operate.JsonResponse;
import cn.m4399.operate.RequestSigner;
import cn.m4399.operate.Response2;
import cn.m4399.operate.support.network.HttpRequest2;

class PhoneValidatePresenter {
    private static final String VALIDATE_URL =
            "https://m.gameapi.example/openapiv2/oauth-doPhoneValidate.html";
    private static final String TYPE_SMS = "1";
    private final View view;

    PhoneValidatePresenter(View view) {
        this.view = view;
    }

    void verify(final String sms, final String phone) {
        view.showLoading();
        HttpRequest2.post()
                .setUrl(VALIDATE_URL)
                .addBodyParam("device", ActivityStack.getInstance().getDeviceId())
                .addBodyParam(
                        "phone",
                        RequestSigner.buildEncodedParam("TiXOU", phone))
                .addBodyParam("sms_code", sms)
                .executeAsync(JsonResponse.class, new Callback<JsonResponse>() {
                    @Override
                    public void onResult(Response2<JsonResponse> response) {
                        if (response.getCode() == 200) {
                            view.onVerifySuccess(
                                    new VerifyResult()
                                            .add("phone", phone)
                                            .add("sms_code", sms)
                                            .add("type", TYPE_SMS)
                            );
                        } else {
                            view.onVerifyFailed(response.getMessage());
                        }
                        // This runs after onVerifySuccess, so the view must accept hideLoading
                        // after it has dismissed itself; SmsVerifyDialog's hideLoading checks
                        // isShowing first.
                        view.hideLoading();
                    }
                });
    }

    public interface View {
        void showLoading();

        void hideLoading();

        void onVerifySuccess(VerifyResult result);

        void onVerifyFailed(String message);
    }
}
