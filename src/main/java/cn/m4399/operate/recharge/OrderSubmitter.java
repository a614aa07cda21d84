/*
 * Submits an order to the pay index endpoint and maps the outcome to a Callback<Void>. buildParams
 * gathers device, user, order and config values into the form body. sign derives the sdk_sign
 * field from the same game union, channel id, money, mark and user fields that the body carries.
 */
package cn.m4399.operate.recharge;

import cn.m4399.operate.ActivityStack;
import cn.m4399.operate.Callback;
import cn.m4399.operate.Codec;
import cn.m4399.operate.ConfigModel;
import cn.m4399.operate.JsonResponse;
import cn.m4399.operate.Md5Util;
import cn.m4399.operate.Order;
import cn.m4399.operate.Response2;
import cn.m4399.operate.UserInfo;
import cn.m4399.operate.support.network.HttpRequest2;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

class OrderSubmitter {
    private static final String PAY_INDEX_URL = "https://m.sdkapi.example/openapiv2/pay-index.html";

    void submitOrder(Order order, final Callback<Void> callback) {
        HttpRequest2.post()
                .setUrl(PAY_INDEX_URL)
                .addBodyParams(buildParams(order))
                .executeAsync(JsonResponse.class, new Callback<JsonResponse>() {
                    @Override
                    public void onResult(Response2<JsonResponse> response) {
                        // HTTP 200 becomes the shared success response. Code 58 gets a response
                        // built from its code, the flag true and the server message. Any other
                        // code is wrapped as received.
                        int retCode = response.code();
                        if (retCode == 200) {
                            callback.onResult(Response2.SUCCESS);
                        } else if (retCode == 58) {
                            callback.onResult(new Response2<Void>(retCode, true, response.message()));
                        } else {
                            callback.onResult(new Response2<Void>(response));
                        }
                    }
                });
    }

    private Map<String, String> buildParams(Order order) {
        ActivityStack stack = ActivityStack.getInstance();
        UserInfo user = stack.getUser();
        ConfigModel config = stack.getConfig();

        Map<String, String> params = new HashMap<>();
        params.put("device", stack.getDeviceId());
        params.put("state", user.state);
        params.put("mark", order.mark());
        // This is the same hard-coded "77" that sign uses as its channel id, so changing one
        // without the other makes the signature describe a different request.
        params.put("pay_type", "77");
        params.put("token", user.token);
        // subject is left out entirely, not sent empty, when the order has no commodity.
        if (order.hasCommodity()) {
            params.put("subject", order.commodity());
        }
        // String.valueOf gives the same text that sign appends for money, so the body and the
        // digest agree.
        params.put("pay_money", String.valueOf(order.money()));
        params.put("jelock", order.supportExcess() ? "1" : "0");
        params.put("sdk_sign", sign(user, order, RechargeManager.getInstance().getPayConfig().gameUnion));
        params.put("rtnType", "info");
        params.put("server", user.server);
        params.put("body", config.basic.bodyUrl);
        return params;
    }

    /**
     * The digest depends on the exact order of the appends below, so reordering them changes every
     * signature.
     */
    private String sign(UserInfo user, Order order, String gameUnion) {
        String channelId = "77";
        String userName = user.userName;
        try {
            userName = URLEncoder.encode(userName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        StringBuilder builder = new StringBuilder()
                .append(gameUnion)
                .append(channelId)
                .append(order.money())
                .append(order.mark())
                .append(user.userId)
                .append(userName)
                .append(user.token);
        // The concatenation is Base64 encoded and hashed with MD5, and characters 8 to 23 of the
        // result, sixteen in all, are kept.
        return Md5Util.md5(Codec.base64Encode(builder)).substring(8, 24);
    }
}
