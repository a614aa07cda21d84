/*
 * Base for payment channels that first create an order on the server. pay runs a fixed chain:
 * network and order checks, a loading dialog, getting an order number, posting the order and
 * checking its JSON, saving the server order and inquiry url to the order history, then the
 * subclass's startPay. Each step that fails leaves through finishPay, which applies the code to
 * the shared PayStatus, tells the caller, remembers the channel on success and dismisses the
 * dialog. onPause and onResume hide and re-show the dialog around a third-party app, and onResume
 * can start a single inquiry poll. Current order, status and history are shared through the
 * RechargeManager singleton.
 */
package cn.m4399.operate;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import cn.m4399.operate.recharge.ChannelPrefs;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.inquire.InquiryPoller;
import cn.m4399.operate.recharge.inquire.InquiryRules;
import cn.m4399.operate.recharge.order.history.OrderHistory;
import cn.m4399.operate.recharge.order.post.OrderPoster;
import cn.m4399.operate.recharge.status.PayStatus;
import cn.m4399.operate.support.app.ProgressDialog;

import org.json.JSONObject;

/**
 * 广义充值渠道。需要在服务器创建订单的充值渠道都需要实现对应的标准接口。
 */
public abstract class BasePayProvider {
    /**
     * Handed to InquiryPoller as its retry count.
     */
    private static final int MAX_RETRY = 3;

    // Maps channel ids to their provider classes.
    private static final ChainMap<String, Class<? extends BasePayProvider>> ORDER_TYPES =
            new ChainMap<String, Class<? extends BasePayProvider>>()
                    .with("0", ExchangePayHandler.class)
                    .with("39", QqPayChannel.class)
                    .with("54", AliPayProvider.class)
                    .with("77", E7PayProvider.class)
                    .with("126", WeChatPayChannel.class)
                    .with("136", WeChatPayChannel.class)
                    .with("222", CardPayChannel.class)
                    .with("160", CardPayChannel.class)
                    .with("161", CardPayChannel.class)
                    .with("162", CardPayChannel.class)
                    .with("163", CardPayChannel.class);

    /**
     * Looks up the class for the channel id and has FragmentFactory build it; several ids share a
     * class, for example "160" to "163" and "222" all yield a CardPayChannel.
     */
    public static BasePayProvider create(String channel) {
        return FragmentFactory.newInstance(ORDER_TYPES.get(channel));
    }

    // Updates the order history according to the order's state.
    private void dispatchStatus(OrderInfo order) {
        if (order == null) {
            return;
        }
        OrderHistory history = getOrderHistory();
        // States 0 and 2 store the whole order and notify the order processor; 1 refreshes the
        // stored entry by id only; 3 and 5 store the order without notifying; any other state
        // leaves history untouched.
        switch (order.getState()) {
            case 0:
            case 2:
                history.update(order);
                if (rechargeManager().getOrderProcessor() != null) {
                    rechargeManager().getOrderProcessor().notifyOrder(order);
                }
                break;
            case 1:
                history.updateById(order.getId());
                break;
            case 3:
            case 5:
                history.update(order);
                break;
            default:
                break;
        }
    }

    /**
     * @return 当前正在执行支付过程的订单信息
     */
    protected final OrderInfo currentOrder() {
        // requestOrderNo reads this rather than the order passed to pay, so the manager's channel
        // info must be set before pay runs.
        return rechargeManager().getChannelInfo();
    }

    protected final RechargeManager rechargeManager() {
        return RechargeManager.getInstance();
    }

    protected final PayStatus statusManager() {
        return rechargeManager().getRechargeStatus();
    }

    // Do basic checking, then validate the order.
    private Response2<Void> checkPrecondition(OrderInfo order) {
        // Runs first, so no validation happens while offline; the failure carries code 184.
        if (!ActivityUtils.isNetworkAvailable()) {
            return new Response2<>(184,
                    false,
                    ResUtils.getString("m4399_network_error_no_connection"));
        }
        // The first failing check is returned and later checks are skipped.
        Response2<Void> orderResult = validateOrder(order);
        if (!orderResult.isSuccess()) {
            return orderResult;
        }

        Response2<Void> orderNoResult = validateOrderNo(order.getChannelId());
        if (!orderNoResult.isSuccess()) {
            return orderNoResult;
        }

        return Response2.SUCCESS;
    }

    /**
     * Validate the order before paying.
     *
     * @param order to check.
     * @return Response2.SUCCESS if passed, or others.
     */
    protected Response2<Void> validateOrder(OrderInfo order) {
        // Default hooks accept every order; channels override them to add checks.
        return Response2.SUCCESS;
    }

    /**
     * Validate the channel id of the order.
     *
     * @param orderNo to check.
     * @return Response2.SUCCESS if passed, or others.
     */
    protected Response2<Void> validateOrderNo(String orderNo) {
        return Response2.SUCCESS;
    }

    /**
     * This is the running process of channel, all actions to fulfill a payment.
     *
     * @param activity for this callable.
     * @param order    to pay.
     * @param callback is called when fulfill finished or exception occurred.
     */
    public final void pay(
            final FragmentActivity activity,
            final OrderInfo order,
            final Callback<PayStatus> callback) {
        // On failure only a toast is shown: no dialog is opened and the callback is not called.
        Response2<Void> precondition = checkPrecondition(order);
        if (!precondition.isSuccess()) {
            Toaster2.popOnBottom(precondition.getMessage());
            return;
        }

        // Opened before any async step; every later exit reaches finishPay, which dismisses it.
        loadingDialog = ProgressDialog.show(activity, ResUtils.getString("m4399_ope_loading"));
        requestOrderNo(new Callback<String>() {
            @Override
            public void onResult(final Response2<String> orderNoResponse) {
                // The order-number response goes to finishPay unchanged, so its code becomes the
                // pay status.
                if (!orderNoResponse.isSuccess()) {
                    finishPay(orderNoResponse, callback);
                    return;
                }

                // Use order NO got.
                order.setOrderNo(orderNoResponse.getData());

                postOrder(activity, order, new Callback<JsonResponse>() {
                    @Override
                    public void onResult(Response2<JsonResponse> postResponse) {
                        if (!postResponse.isSuccess()) {
                            finishPay(postResponse, callback);
                            return;
                        }

                        // Cache every valid order we created.
                        JSONObject channelJson = postResponse.getData().getJson();
                        // checkOrderJson already required a non-empty "order"; "inquiry_url" is
                        // not checked, so optString may store an empty string.
                        order.setServerOrder(channelJson.optString("order"));
                        statusManager().setInquiryUrl(channelJson.optString("inquiry_url"));
                        // Saved before startPay, so a payment that later fails still leaves the
                        // created order in history.
                        getOrderHistory().addOrder(order);

                        // Start payment with created order.
                        startPay(activity, channelJson, new Callback<PayStatus>() {
                            @Override
                            public void onResult(Response2<PayStatus> payResponse) {
                                // The caller is told first, then history is updated from the
                                // order's state.
                                finishPay(payResponse, callback);
                                dispatchStatus(order);
                            }
                        });
                    }
                });
            }
        });
    }

    // Posts the order to the server and checks the returned order json.
    protected void postOrder(final FragmentActivity activity,
                             final OrderInfo order,
                             final Callback<JsonResponse> callback) {
        // A successful post whose JSON fails checkOrderJson becomes code 3 with the data-error
        // message; a failed post keeps code 5 and maps every other code to 3, keeping its message.
        // Server code 7 gives 3.
        new OrderPoster().submitOrder(activity, order, new Callback<JsonResponse>() {
            @Override
            public void onResult(Response2<JsonResponse> response) {
                if (response.isSuccess()) {
                    JSONObject channelJson = response.getData().getJson();
                    if (checkOrderJson(channelJson)) {
                        callback.onResult(response);
                    } else {
                        callback.onResult(new Response2<JsonResponse>(
                                3,
                                false,
                                ResUtils.getString("m4399_pay_status_failed_details_e_data")));
                    }
                } else {
                    int failCode = response.getCode() == 5
                            ? 5
                            : 3;
                    callback.onResult(new Response2<JsonResponse>(failCode, false, response.getMessage()));
                }
            }
        });
    }

    /**
     * For subclasses: moves the shared status to the code, then syncs history for the current
     * order.
     */
    protected void updateStatus(int code) {
        statusManager().applyCode(code);
        dispatchStatus(currentOrder());
    }

    public void onResume(final Callback<PayStatus> callback) {
        if (loadingDialog != null) {
            loadingDialog.show();
        }

        // startTime is not set in this class; elapsed is in milliseconds. Start at 10000 and
        // resume at 10500 gives 500, no inquiry; resume at 12000 gives 2000 and starts one.
        long elapsedSinceStart = System.currentTimeMillis() - startTime;
        Logger.debugLog("======> Resume fragment after 3rd app start: %s", elapsedSinceStart);
        // Inquire the server once when returning more than a second after the third-party app started.
        if (needInquire && !inquired && elapsedSinceStart > 1000) {
            // Set before polling so a later resume cannot start a second poller.
            inquired = true;
            Callback<Void> inquiryResult = new Callback<Void>() {
                @Override
                public void onResult(Response2<Void> response) {
                    finishPay(toStatus(response), callback);
                    dispatchStatus(currentOrder());
                    dismissLoading();
                }
            };
            // Uses the inquiry url saved in pay and rules picked by the current order's channel
            // id; the result finishes the pay, updates history and closes the dialog.
            InquiryPoller inquiryPoller = new InquiryPoller(MAX_RETRY,
                    statusManager().getInquiryUrl(),
                    InquiryRules.forCode(currentOrder().getChannelId()),
                    inquiryResult);
            // Begin the inquiry loop.
            inquiryPoller.schedulePoll();
        }
    }

    // Finish current pay and dismiss loading.
    private void finishPay(Response2<?> response, Callback<PayStatus> callback) {
        // The shared status is changed before the callback runs, so the callback sees the new code
        // and details.
        statusManager().applyCode(response.getCode()).setDetails(response.getMessage());
        callback.onResult(toStatus(response));

        // save last success channel
        if (response.isSuccess() && currentOrder() != null) {
            ChannelPrefs.saveLatestChannel(currentOrder().getChannelId());
        }

        dismissLoading();
    }

    // Hides the loading dialog without dismissing it.
    public void onPause() {
        // hide keeps the dialog so onResume can show it again; only dismissLoading releases it.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.hide();
        }
    }

    // Really pay with the structure of created order.
    protected abstract void startPay(final FragmentActivity activity,
                                     final JSONObject channelJson,
                                     final Callback<PayStatus> callback);

    private void requestOrderNo(final Callback<String> callback) {
        OrderInfo order = currentOrder();
        // An order that needs a number fetches one from its source using its mark and extra;
        // otherwise the mark itself becomes the order number.
        if (order.needsOrderNo()) {
            order.getOrderNoSource().fetch(order.getMark(), order.getExtra(), callback);
        } else {
            callback.onResult(new Response2<String>(Response2.SUCCESS, order.getMark()));
        }
    }

    /**
     * Requires non-empty "order" and "url" keys; subclasses may override to require other fields.
     */
    protected boolean checkOrderJson(JSONObject json) {
        return new OrderParser()
                .addNotEmpty("order")
                .addNotEmpty("url")
                .check(json);
    }

    /**
     * Also dismisses a dialog hidden by onPause, and clears the reference so onResume does not show
     * it again.
     */
    protected final void dismissLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    protected final OrderHistory getOrderHistory() {
        return rechargeManager().getHistoryCache();
    }

    /**
     * Reports the action, the string form of the intent extras ("null" when there are none) and
     * the exception text.
     */
    protected final void reportError(Exception e, Intent intent, String action) {
        Bundle bundle = intent.getExtras();
        new EventTracker().setAction(action).setParams(String.valueOf(bundle))
                .putErrorResponse(e.toString()).report();
        e.printStackTrace();
    }

    /**
     * Builds a new PayStatus from the response's code and message, separate from the shared one in
     * statusManager.
     */
    protected final Response2<PayStatus> toStatus(Response2<?> response) {
        return new Response2<>(response,
                new PayStatus(response.getCode()).setDetails(response.getMessage()));
    }

    private ProgressDialog loadingDialog;
    // Set once an inquiry has started.
    private boolean inquired;
    protected long startTime;
    /**
     * Turns on the one-time inquiry in onResume; volatile so a write from another thread is seen.
     */
    protected volatile boolean needInquire;
}
