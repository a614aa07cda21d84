/*
 * Fetches the gift coupon button configuration. requestCoupon shows a loading dialog and
 * asynchronously posts the device id, the user's state and the recharge channel's money. On the
 * response it closes the dialog before passing the parsed CouponInfo to the caller. CouponInfo
 * judges success from the response's code and result fields and then reads the button fields.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.network.HttpRequest2;
import cn.m4399.operate.support.network.ResponseParser;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GiftCouponApi {
    private static final String COUPON_CONF_URL = "https://m.sdkapi.example/openapiv2/gbcoupon-conf.html";

    public static void requestCoupon(Activity activity, final Callback<CouponInfo> callback) {
        final ProgressDialog dialog = ProgressDialog.showProgress(activity, ResUtils.stringId("m4399_ope_loading"));

        HashMap<String, String> params = new HashMap<>();
        params.put("device", ActivityStack.getInstance().getDeviceId());
        params.put("state", ActivityStack.getInstance().getUser().state);
        // money is sent as its String.valueOf text.
        params.put("money", String.valueOf(RechargeManager.getInstance().getChannelInfo().getMoney()));

        HttpRequest2.post().setUrl(COUPON_CONF_URL).addBodyParams(params).executeAsync(CouponInfo.class, new Callback<CouponInfo>() {
            @Override
            public void onResult(Response2<CouponInfo> response) {
                // Dismissed before the callback on every response, whether it succeeded or not.
                dialog.dismiss();
                callback.onResult(response);
            }
        });
    }

    public static class CouponInfo implements ResponseParser {
        public boolean isCoupon;
        public String name;
        public String topCid;

        @Override
        public boolean isSuccess(int statusCode, JSONObject response) {
            // Success requires code 200 and a result entry, as checked by OrderParser.
            return new OrderParser().addValue(200, "code").addExists("result").check(response);
        }

        @Override
        public void parseBody(JSONObject processedData) {
            // Without a btn_coupon object all three fields keep their defaults of false and null.
            // optString gives an empty string for a missing key, and isCoupon is true only when
            // func is exactly "coupon".
            JSONObject info = processedData.optJSONObject("btn_coupon");
            if (info != null) {
                name = info.optString("name");
                topCid = info.optString("top_cid");
                isCoupon = "coupon".equals(info.optString("func"));
            }
        }
    }
}
