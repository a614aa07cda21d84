/*
 * Pays through the QQ app: startPay opens the order's url in QQ and marks the order for a later
 * status inquiry. validateOrderNo first checks that QQ can handle its mqqapi scheme. Both failure
 * paths report code 3 with a localized message.
 */
package cn.m4399.operate;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;

import org.json.JSONObject;

import cn.m4399.operate.recharge.status.PayStatus;

class QqPayChannel extends BasePayProvider {
    private static final String QQ_SCHEME = "mqqapi://";

    QqPayChannel() {
    }

    @Override
    protected void startPay(final FragmentActivity host, final JSONObject json,
                            final Callback<PayStatus> callback) {
        // Wrap the request URL in a view intent for QQ.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(json.optString("url")));
        // Restricting the intent to the QQ package keeps other apps that handle the same url from
        // receiving it.
        intent.setPackage("com.tencent.mobileqq");
        try {
            // Launch QQ to pay.
            host.startActivity(intent);
            AppContext.TransitionConfig option = AppContext.getOptions();
            host.overridePendingTransition(option.enterAnim, option.exitAnim);

            // Record the launch time and mark the order for inquiry.
            startTime = System.currentTimeMillis();
            needInquire = true;
            updateStatus(2);
        } catch (Exception ex) {
            reportError(ex, intent, "pay.third.qq.launch_app");
            callback.onResult(toStatus(new Response2<Void>(3, false,
                    ResUtils.getString("m4399_pay_impl_qq_error_app_not_launched"))));
        }
    }

    @Override
    protected Response2<Void> validateOrderNo(String channelOrderNo) {
        Intent protocol = new Intent();
        protocol.setData(Uri.parse(QQ_SCHEME));
        protocol.setPackage("com.tencent.mobileqq");
        // If no activity in QQ's package resolves the scheme, QQ is treated as not installed.
        if (!ActivityUtils.canResolve(protocol)) {
            return new Response2<>(3, false,
                    ResUtils.getString("m4399_pay_impl_qq_error_app_not_installed"));
        }

        return Response2.SUCCESS;
    }
}
