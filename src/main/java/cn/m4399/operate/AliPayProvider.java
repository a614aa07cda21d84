package cn.m4399.operate;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;

import cn.m4399.operate.recharge.status.PayStatus;

import org.json.JSONObject;

/**
 * Channel "54": hands the order's pay address to the pay app that opens it, then inquires the
 * order when the user comes back.
 */
class AliPayProvider extends BasePayProvider {
    private final String launchEvent;
    private final String launchErrorName;

    AliPayProvider() {
        this("pay.third.alipay.launch_app", "m4399_pay_impl_alipay_error_app_not_launched");
    }

    /** For a channel that hands its pay address to another app the same way. */
    AliPayProvider(String launchEvent, String launchErrorName) {
        this.launchEvent = launchEvent;
        this.launchErrorName = launchErrorName;
    }

    @Override
    protected void startPay(FragmentActivity activity, JSONObject json, Callback<PayStatus> callback) {
        // startTime and needInquire are set only after the launch returns, so a failed launch is
        // never inquired.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(json.optString("url")));
        try {
            activity.startActivity(intent);
            startTime = System.currentTimeMillis();
            needInquire = true;
            updateStatus(PayStatus.CODE_PROCESSING);
        } catch (Exception e) {
            reportError(e, intent, launchEvent);
            // A failed launch is reported and ends the payment through the callback with the
            // channel's error string.
            callback.onResult(toStatus(new Response2<Void>(3, false,
                    ResUtils.getString(launchErrorName))));
        }
    }
}
