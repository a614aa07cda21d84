/*
 * Implements a card payment channel. validateOrder checks the card serial and password lengths
 * against a per-channel table, and startPay opens an invisible full-screen HTML dialog on the
 * payment URL. queryOrder fetches the order outcome once the page signals completion, using either
 * the inquiry URL held by the status manager or a display URL built from the order number. The
 * response is parsed by rules chosen by channel id, and the new status is stored before the caller
 * is notified.
 */
package cn.m4399.operate;

import android.support.v4.app.FragmentActivity;
import android.view.WindowManager;

import cn.m4399.operate.recharge.inquire.InquiryRules;
import cn.m4399.operate.recharge.status.PayStatus;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.network.HttpRequest2;

import java.util.Locale;

import org.json.JSONObject;

class CardPayChannel extends BasePayProvider {
    /**
     * Each row holds a channel id, the required serial length and the required password length; a
     * channel id missing from the table passes validation with no length check.
     */
    private static final int[][] cardRules = new int[][]{
            //channel,serialLen,cipherLen
            {160, 16, 16},
            {161, 17, 18},
            {162, 15, 19},
            {163, 19, 18},
            {222, 16, 16},
    };

    final void queryOrder(final Callback<Void> callback) {
        String url;
        // Inquiry channels reuse a URL saved earlier, for example by AcDisplayWebClient, so it
        // must be set before this query runs.
        if (ChannelStatus.isInquiryChannel(currentOrder().getChannelId())) {
            url = statusManager().getInquiryUrl();
        } else {
            url = String.format(Locale.US, "%s?ac=display&porder=%s", "https://pay.operate.example/sdk_pay_notify.php",
                    currentOrder().getOrderNo());
        }
        HttpRequest2.get().setUrl(url).executeAsync(JsonResponse.class, new Callback<JsonResponse>() {
            @Override
            public void onResult(Response2<JsonResponse> response) {
                if (response.isSuccess()) {
                    JSONObject jsonObject = response.getData().getJson();
                    Response2<Void> result = InquiryRules.forCode(currentOrder().getChannelId()).parseResult(jsonObject);
                    // The status is updated before the callback runs, so the callback already sees
                    // the new state.
                    updateStatus(result.getStatus());
                    callback.onResult(result);
                } else {
                    // On a failed request the HTTP response is wrapped and passed on, and the
                    // status is left unchanged.
                    callback.onResult(new Response2<>(response));
                }
            }
        });
    }

    @Override
    public void onResume(Callback<PayStatus> callback) {
        Logger.printObject("YiKaTong already inquiry order...");
    }

    @Override
    public Response2<Void> validateOrder(OrderInfo order) {
        String serialKey = "kastr";
        String cipherKey = "kapwd";
        String serialStr = order.params.get(serialKey);
        String cipherStr = order.params.get(cipherKey);

        // If either parameter is absent, the empty-input message is returned before any length
        // check.
        if (null == serialStr || null == cipherStr) {
            return new Response2<>(3, false,
                    ResUtils.getString("m4399_pay_impl_card_empty_input"));
        }

        for (int[] rule : cardRules) {
            // Integer.parseInt throws for a non-numeric channel id. For example, channel 161 with
            // a 17-character serial and a 16-character password passes the serial check but fails
            // the password check.
            if (rule[0] == Integer.parseInt(order.getChannelId())) {
                int serialLen = rule[1];
                int cipherLen = rule[2];
                PayChannel channel = order.getChannel();
                // The serial is checked first, so only one error message is returned per call.
                if (serialLen != serialStr.length()) {
                    return new Response2<>(3, false,
                            ResUtils.format(ResUtils.getString("m4399_pay_impl_card_error_serial"),
                                    channel.shortName, serialLen, cipherLen));
                } else if (cipherLen != cipherStr.length()) {
                    return new Response2<>(3, false,
                            ResUtils.format(ResUtils.getString("m4399_pay_impl_card_error_cipher"),
                                    channel.shortName, serialLen, cipherLen));
                }
            }
        }
        return Response2.SUCCESS;
    }

    @Override
    protected void startPay(FragmentActivity activity, JSONObject params, Callback<PayStatus> callback) {
        //noinspection ConstantConditions
        CardPayDialog dialog = new CardPayDialog(this, activity,
                params.optString("url"), 2, new AbsDialog.DialogParams()
                .setThemeRes(ResUtils.getStyle("m4399.Operate.Theme.Dialog.Fullscreen"))
                .setLayoutRes(ResUtils.getLayout("m4399_ope_support_fragment_html")),
                callback);
        // Setting window alpha to 0 keeps the dialog invisible while its page loads and the
        // interceptors react to its URLs.
        WindowManager.LayoutParams lay = dialog.getWindow().getAttributes();
        lay.alpha = 0f;
        dialog.getWindow().setAttributes(lay);
        dialog.show();
    }
}
