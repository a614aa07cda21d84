/*
 * Loads a click captcha and checks the tapped points against it. loadCaptcha decodes the Base64
 * image, stores the captcha id and formats the hint from the returned text. verify sends that id
 * together with the points as JSON. Both report to the View, and code 100 means success. verify
 * depends on an earlier successful load for captchaId.
 */
package cn.m4399.operate.account.verify;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Pair;

import cn.m4399.operate.Callback;
import cn.m4399.operate.JsonResponse;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.Response2;
import cn.m4399.operate.support.network.HttpRequest2;

import java.util.List;

import org.json.JSONObject;

class ClickCaptchaPresenter {
    private static final String BASE_URL = "https://m.gameapi.example/";
    private static final String CHECK_URL = BASE_URL + "captcha/click-check.html";
    private final View view;
    /**
     * Null until a load succeeds; each successful load overwrites it.
     */
    private String captchaId;

    ClickCaptchaPresenter(View view) {
        this.view = view;
    }

    void verify(List<Pair<Integer, Integer>> indexes) {
        HttpRequest2.get()
                .setUrl(CHECK_URL)
                .addQueryParam("refer", "sdk")
                .addQueryParam("captchaId", captchaId)
                .addQueryParam("v", buildPointsJson(indexes))
                .executeAsync(JsonResponse.class, new Callback<JsonResponse>() {
                    @Override
                    public void onResult(Response2<JsonResponse> response) {
                        if (response.getCode() == 100) {
                            JSONObject body = response.getData().getJson();
                            view.onVerifySuccess(
                                    new VerifyResult()
                                            .add("v_token", body.optString("token"))
                                            .add("captcha_id", captchaId).
                                            add("type", "0"));
                        } else {
                            view.onVerifyFailed(response.getMessage());
                        }
                    }
                });
    }

    void loadCaptcha(String url) {
        HttpRequest2.get()
                .setUrl(url)
                .executeAsync(JsonResponse.class, new Callback<JsonResponse>() {
                    @Override
                    public void onResult(Response2<JsonResponse> response) {
                        if (response.getCode() == 100) {
                            JSONObject object = response.getData().getJson();
                            final byte[] decodeImg = Base64.decode(object.optString("img"),
                                    Base64.DEFAULT);
                            // BitmapFactory.decodeByteArray returns null when the bytes are not a
                            // decodable image, and that value is passed on to the view as is.
                            final Bitmap captchaBitmap = BitmapFactory.decodeByteArray(
                                    decodeImg, 0, decodeImg.length);

                            captchaId = object.optString("captchaId");

                            String word = object.optString("text");
                            final String hint = ResUtils.formatString(ResUtils.stringId("m4399_ope_verify_click_captcha_text"), word);
                            view.onCaptchaLoaded(captchaBitmap, hint);
                        } else {
                            view.onLoadFailed(response.getMessage());
                        }
                    }
                });
    }

    /**
     * Serializes the taps with fixed w and h values, e.g. points (10,20) and (30,40) give
     * {"w":544,"h":306,"c":[{"x":10,"y":20},{"x":30,"y":40}]}.
     */
    private String buildPointsJson(List<Pair<Integer, Integer>> indexes) {
        StringBuilder b = new StringBuilder();
        b.append("{\"w\":544,\"h\":306,\"c\":[");
        for (Pair<Integer, Integer> p : indexes) {
            b.append("{\"x\":");
            b.append(p.first);
            b.append(",\"y\":");
            b.append(p.second);
            b.append("},");
        }
        // The loop leaves a comma after every point; this removes the one after the last point
        // before the array is closed.
        int i = b.lastIndexOf(",");
        b.replace(i, i + 1, "");
        b.append("]}");
        return b.toString();
    }

    public interface View {
        void onCaptchaLoaded(Bitmap captchaBitmap, String hint);

        void onLoadFailed(String message);

        void onVerifyFailed(String message);

        void onVerifySuccess(VerifyResult result);
    }

}
