/*
 * Submits a payment order to the server and turns the reply into a Callback result. submitOrder
 * builds signed parameters with buildParams, stores the request in the request field and runs
 * queryOrder, which reports network failures and otherwise hands the JSON to handleResponse.
 * handleResponse dispatches on the stat field: success passes through, request_unusual opens
 * OrderCaptcha and resends the stored request, ID-card statuses open an age-verification dialog
 * and return 256, bz_success returns 5, and anything else returns 3. queryOrder and the error
 * reports read the request field, so submitOrder must run first on an instance.
 */
package cn.m4399.operate.recharge.order.post;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;

import cn.m4399.operate.ActionRouter;
import cn.m4399.operate.ActivityStack;
import cn.m4399.operate.ActivityUtils;
import cn.m4399.operate.Callback;
import cn.m4399.operate.Codec;
import cn.m4399.operate.ConfigModel;
import cn.m4399.operate.EventTracker;
import cn.m4399.operate.JsonResponse;
import cn.m4399.operate.Logger;
import cn.m4399.operate.Md5Util;
import cn.m4399.operate.OrderInfo;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.Response2;
import cn.m4399.operate.UserInfo;
import cn.m4399.operate.aga.anti.AgaDialog;
import cn.m4399.operate.aga.anti.BBSFragment;
import cn.m4399.operate.aga.anti.RealNameWindow;
import cn.m4399.operate.component.HtmlFullScreenFragment54;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.support.network.HttpRequest2;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class OrderPoster {
    /**
     * Response code given to the callback for every ID-card status, which lets callers tell age
     * verification apart from the generic failure code 3.
     */
    public static final int CODE_AGA_VERIFY = 256;
    public static final String STATUS_REQUEST_UNUSUAL = "request_unusual";
    private static final String STATUS_BZ_SUCCESS = "bz_success";
    private static final String STATUS_MARK_REPEAT = "mark_repeat";
    private static final String STATUS_IDCARD_LESS_8 = "idcard_less_8";
    private static final String STATUS_IDCARD_LESS_16 = "idcard_less_16";
    private static final String STATUS_IDCARD_LESS_18 = "idcard_less_18";
    private static final String STATUS_IDCARD_NONE = "idcard_none";
    /**
     * Built by submitOrder and reused by captcha retries, so a retry resends exactly the same
     * parameters.
     */
    private HttpRequest2 request;

    private void queryOrder(final FragmentActivity activity, final OrderInfo order,
                            final Callback<JsonResponse> callback) {
        this.request.executeAsync(JsonResponse.class, new Callback<JsonResponse>() {
            @Override
            public void onResult(Response2<JsonResponse> response) {
                // A transport failure is reported with the sent body params and then passed to the
                // callback unchanged, skipping handleResponse.
                if (!response.isSuccess()) {
                    // Report exception.
                    new EventTracker().setAction("pay.order")
                            .setParams(request.getBodyParams())
                            .putErrorResponse(String.valueOf(response))
                            .putStatusCode(response.getCode())
                            .report();

                    // Forward the failed response to the user handler.
                    callback.onResult(response);
                    return;
                }
                handleResponse(activity, order, response, callback);
            }
        });
    }

    private void retryWithCaptcha(final FragmentActivity activity, final OrderInfo order,
                                  final Callback<JsonResponse> callback) {
        new OrderCaptcha(activity) {

            @Override
            protected void onCaptchaResult(int code) {
                // Code 1 from the captcha dialog ends the flow with a failed response of code 1.
                // Any other code resends the stored request, which can open another captcha if the
                // server again answers request_unusual.
                if (1 == code) {
                    // The user cancelled the captcha verification.
                    callback.onResult(
                            new Response2<>(1, false, ResUtils.getStringId("m4399_pay_captcha_msg_evaded")));
                } else {
                    queryOrder(activity, order, callback);
                }
            }
        }.show();
    }

    public static Map<String, String> buildParams(OrderInfo order) {
        final String subject = order.getCommodity();
        // Starts from a copy of order.params, so the keys put below override any same-named keys
        // from the order without changing order.params itself.
        Map<String, String> params = new HashMap<>(order.params);
        params.put("ac", "api");
        // phone is always sent empty, and jelock below is always 1.
        params.put("phone", "");
        params.put("device", ActivityStack.getInstance().getDeviceId());
        final String mark = order.getMark();
        params.put("mark", mark);
        params.put("pay_money", String.valueOf(order.getMoney()));

        params.put("jelock", "1");
        // Channel 39 gets the subject with every + removed, so Gold+Gem becomes GoldGem; all other
        // channels get the subject URL-encoded.
        if ("39".equals(order.getChannelId())) {
            params.put("subject", subject.replaceAll("\\+", ""));
        } else {
            params.put("subject", Codec.urlEncode(subject));
        }
        params.put("pay_type", order.getChannelId());
        final UserInfo user = ActivityStack.getInstance().getUser();
        params.put("uid", user.uid);
        params.put("uname", user.uname);
        params.put("token", user.token);
        params.put("server", user.server);
        ConfigModel config = ActivityStack.getInstance().getConfig();

        String gameUnion = RechargeManager.getInstance().getPayConfig().gameUnion;
        params.put("game_union", gameUnion);
        params.put("game_name", config.basic.name);

        // sdk_sign: MD5(encoded(game_union, pay_type, pay_money, mark, uid, encoded(uname),
        // token)).substring(8, 24)
        String sign = Md5Util.md5(
                Codec.encodeParts(new Object[]{gameUnion, order.getChannelId(), order.getMoney(), mark,
                        user.uid, Codec.urlEncode(user.uname), user.token}))
                .substring(8, 24);
        // The sign uses the URL-encoded user name, while the uname parameter carries it raw. The
        // 16 characters starting at index 8 of the digest string are kept.
        params.put("sdk_sign", sign);
        // Channel 77 also carries the game name as body.
        if ("77".equals(order.getChannelId())) {
            params.put("body", config.basic.name);
        }
        return params;
    }

    public void submitOrder(final FragmentActivity activity, final OrderInfo order,
                            final Callback<JsonResponse> callback) {
        RechargeManager manager = RechargeManager.getInstance();
        Map<String, String> params = buildParams(order);

        // Make & execute the request.
        final String fixedNotifyUrl = "https://pay.vendor.example/sdk_pay_notify.php";
        // Defaults to the fixed notify URL, with ac already set to api by buildParams.
        String toUrl = fixedNotifyUrl;
        // Use the department url instead when the manager allows it.
        if (manager.canRecharge()) {
            // When canRecharge is true, ac is replaced with department and the request goes to the
            // pay config's bzTestUrl instead.
            params.put("ac", "department");
            toUrl = manager.getPayConfig().bzTestUrl;
        }

        // The request is kept in the field instead of being passed along, so captcha retries and
        // error reports can reach it.
        request = HttpRequest2.post().setUrl(toUrl).addBodyParams(params);
        queryOrder(activity, order, callback);
    }

    private void handleResponse(FragmentActivity activity, OrderInfo order,
                                Response2<JsonResponse> response, Callback<JsonResponse> callback) {
        JSONObject json = response.getData().getJson();
        // A reply without stat is treated as error and ends in the default branch.
        String status = json.optString("stat", "error");
        // msg and error_msg are concatenated; for example, msg limit with an empty error_msg gives
        // limit. If both are empty, the network-error text is used.
        String msg = json.optString("msg", "") + json.optString("error_msg", "");
        if (TextUtils.isEmpty(msg)) {
            msg = ResUtils.getText(ResUtils.getStringId("m4399_login_volley_network_error"));
        }
        switch (status) {
            case "success":
                // On success, the original response with its JSON goes to the callback unchanged.
                callback.onResult(response);
                break;
            case STATUS_REQUEST_UNUSUAL:
                // The callback is not called here; it fires later from the captcha dialog's
                // result.
                retryWithCaptcha(activity, order, callback);
                break;
            case STATUS_IDCARD_NONE:
            case STATUS_IDCARD_LESS_8:
            case STATUS_IDCARD_LESS_16:
            case STATUS_IDCARD_LESS_18:
                // The dialog is shown and the callback receives code 256 immediately, without
                // waiting for the user to act on the dialog.
                showAgaDialog(activity, order, json, msg);

                callback.onResult(
                        new Response2<JsonResponse>(CODE_AGA_VERIFY, false,
                                ResUtils.getStringId("m4399_pay_status_failed_details_aga"), response.getData()));
                break;
            case STATUS_MARK_REPEAT:
            // The default label comes before bz_success, but switch matching does not depend on
            // label order, so bz_success still reaches its own branch. mark_repeat and unknown
            // stats are reported and returned with code 3.
            default:
                new EventTracker().setAction("pay.order")
                        .setParams(request.getBodyParams())
                        .putErrorResponse(String.valueOf(json))
                        .putStatusCode(3)
                        .report();
                callback.onResult(
                        new Response2<JsonResponse>(3, false,
                                msg, response.getData()));
                break;
            case STATUS_BZ_SUCCESS:
                // bz_success yields code 5 with a fixed resource message and no JSON data.
                callback.onResult(
                        new Response2<JsonResponse>(5, false,
                                ResUtils.getStringId("m4399_pay_status_bz_mode_details")));
                break;

        }
    }

    private void showAgaDialog(final Activity activity, final OrderInfo order, JSONObject json,
                               String msg) {
        final AgaVerifyInfo info = new AgaVerifyInfo();
        // The parsed info supplies the url and code used when the link is clicked, and is also
        // passed to the dialog.
        info.parse(json);

        AgaDialog dialog = new AgaDialog(activity, info, msg,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openVerifyUrl(activity, info.url, info.code);
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        verifyAga(activity, (AgaDialog) dialog, order);
                    }
                });
        dialog.show();
    }

    private void verifyAga(final Activity activity, AgaDialog dialog, final OrderInfo order) {
        RealNameWindow.startVerify(activity, dialog, new Callback<Void>() {
            @Override
            public void onResult(Response2<Void> response) {
                // A failed verification or a destroyed activity leaves the order and the activity
                // as they were.
                if (!response.isSuccess() || !ActivityUtils.isActivityAlive(activity)) {
                    return;
                }

                // Update the stored order state if the order needs to be re-verified.
                if (order.needsVerify()) {
                    // When the order needs verification, its history entry is updated by mark,
                    // money and pass-through before the activity is finished.
                    order.getHistory().updateState(order.getMark(), order.getMoney(),
                            order.getPassThrough());
                }

                activity.finish();
            }
        });
    }

    private void openVerifyUrl(Activity activity, String url, int code) {
        if (TextUtils.isEmpty(url)) {
            Logger.errorIfEnabled("WARNING:  error for url isEmpty");
            return;
        }

        // When ActionRouter.isGameBoxPackage is true for the router action, the post opens through
        // ActionRouter; otherwise the url loads in a full-screen portrait page inside
        // OperateActivity.
        if (ActionRouter.isGameBoxPackage("com.m4399.gamecenter.action.ROUTER")) {
            int articleId = 0;
            // The article id is the number after the last dash, so a url ending in thread-123
            // gives 123. No dash, or a non-numeric tail, leaves it at 0.
            if (url.contains("-")) {
                String articleIdString = url.substring(url.lastIndexOf("-") + 1);
                try {
                    articleId = Integer.parseInt(articleIdString);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            new ActionRouter().toPostDetail(articleId, code, "extra_pay_anti").open(activity);
        } else {
            HtmlFullScreenFragment54.newBuilder()
                    .setFragment(BBSFragment.class)
                    .setUrl(url)
                    .setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                    .launch(activity, OperateActivity.class);
        }
    }
}
