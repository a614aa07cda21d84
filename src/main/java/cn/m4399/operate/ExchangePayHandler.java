/*
 * Pays an order from the account balance. validateOrderNo rejects the order when the balance held
 * by RechargeManager is below the order's money. postOrder posts the order parameters
 * asynchronously and turns the reply into a JsonResponse, and startPay then records the returned
 * order number and reports the status. A reply whose stat is request_unusual makes postOrder show
 * a captcha and, unless the captcha ends with code 1, post the same order again with the same
 * callback.
 */
package cn.m4399.operate;

import android.support.v4.app.FragmentActivity;

import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.inquire.InquiryRules;
import cn.m4399.operate.recharge.order.post.OrderCaptcha;
import cn.m4399.operate.recharge.order.post.OrderPoster;
import cn.m4399.operate.recharge.status.PayStatus;
import cn.m4399.operate.support.network.HttpRequest2;
import cn.m4399.operate.support.network.HttpResponse2;

import java.util.Map;

import org.json.JSONObject;

/**
 * The pay handler that pays an order with the account balance.
 */
class ExchangePayHandler extends BasePayProvider {
    private static final String ORDER_NUM_KEY = "ordernum";
    private static final int DEFAULT_LIMIT = 400;

    @Override
    protected Response2<Void> validateOrderNo(String amount) {
        // Balance and order money are compared directly, so an equal balance passes. A shortfall
        // fails with code 3 and a string resource id rather than a plain message.
        if (RechargeManager.getInstance().getMoney() < currentOrder().getMoney()) {
            return new Response2<>(3, false, ResUtils.stringId("m4399_pay_impl_youbi_not_affordable"));
        }
        return Response2.SUCCESS;
    }

    /**
     * True only when the reply carries a JSON body whose stat field equals request_unusual; this
     * check runs before the response code is looked at.
     */
    private boolean isRequestUnusual(HttpResponse2 r) {
        // A request that got no answer has no response.
        JSONObject json = r == null ? null : r.getJsonBody();
        return json != null && "request_unusual".equals(json.optString("stat"));
    }

    @Override
    protected void postOrder(final FragmentActivity activity, final OrderInfo order, final Callback<JsonResponse> callback) {
        // Put the order information of payment.
        Map<String, String> params = OrderPoster.buildParams(order);

        // Request for exchanging.
        params.put("", "exchange");

        // The reply arrives on the callback, and dismissLoading() runs at the end of every branch.
        // In the captcha branch it runs as soon as show() returns, not when the captcha ends.
        HttpRequest2.post()
                .setUrl("https://pay.vendor.example/sdk_pay_notify.php")
                .addBodyParams(params)
                .executeAsync(new Callback<HttpResponse2>() {

                    @Override
                    public void onResult(Response2<HttpResponse2> w) {
                        if (isRequestUnusual(w.data())) {
                            // Validate captcha.
                            new OrderCaptcha(activity) {
                                @Override
                                protected void onCaptchaResult(int code) {
                                    if (code == 1) {
                                        callback.onResult(new Response2<JsonResponse>(1, false,
                                                                                      ResUtils.stringId(
                                                                                              "m4399_pay_captcha_msg_evaded")));
                                    } else {
                                        // Retrying re-enters postOrder with the same activity,
                                        // order and callback, so each passed captcha costs one
                                        // more request.
                                        ExchangePayHandler.this.postOrder(activity, order, callback);
                                    }
                                }
                            }.show();
                        } else if (w.code() == 0) {
                            JSONObject json = w.data().getJsonBody();
                            // A reply counts as an order only if ordernum is present and not
                            // empty; otherwise the payment fails with code 3 and the data-error
                            // text.
                            if (checkOrderJson(json)) {
                                JsonResponse result = new JsonResponse();
                                result.parseBody(json);
                                callback.onResult(new Response2<JsonResponse>(Response2.SUCCESS, result));
                            } else {
                                String errorMsg = ResUtils.getString(ResUtils.stringId("m4399_pay_status_failed_details_e_data"));
                                callback.onResult(new Response2<JsonResponse>(3, false, errorMsg));
                            }
                        } else {
                            // A failed request ends the payment as failed (3), with its message.
                            callback.onResult(new Response2<JsonResponse>(3, false, w.getMessage()));
                        }
                        dismissLoading();
                    }
                });
    }

    @Override
    protected boolean checkOrderJson(JSONObject json) {
        return new OrderParser().addNotEmpty(ORDER_NUM_KEY).check(json);
    }

    @Override
    protected void startPay(FragmentActivity activity, JSONObject json,
                               Callback<PayStatus> callback) {
        // The order number is stored on the current order before that order is added to the
        // history, so the added order carries it. The pending order is cancelled only after the
        // callback has been given the status.
        currentOrder().setOrderNo(json.optString(ORDER_NUM_KEY));
        getOrderHistory().addOrder(currentOrder());
        callback.onResult(toStatus(InquiryRules.forCode("").parseResult(json)));
        RechargeManager.getInstance().cancelPendingOrder();
    }
}
