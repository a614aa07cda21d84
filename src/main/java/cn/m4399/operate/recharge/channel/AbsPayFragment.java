/*
 * Base for payment channel screens. It resolves the channel model for the current order and level,
 * forwards pause and resume to the channel's pay provider, and routes provider results to a status
 * or inquiry screen. isValid sets payInfo and payChannel, which onPause and onResume then read
 * without a null check. onResume gives the provider a result callback only while RechargeActivity
 * is the top activity of the front task; otherwise it polls through retryHandler, which onPause
 * clears.
 */
package cn.m4399.operate.recharge.channel;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.m4399.operate.ActivityUtils;
import cn.m4399.operate.BasePayProvider;
import cn.m4399.operate.Callback;
import cn.m4399.operate.ChannelModel;
import cn.m4399.operate.Logger;
import cn.m4399.operate.OrderInfo;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.Response2;
import cn.m4399.operate.Toaster2;
import cn.m4399.operate.component.AbsFullScreenFragment;
import cn.m4399.operate.recharge.RechargeActivity;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.inquire.InquiryFragment;
import cn.m4399.operate.recharge.status.PayStatus;
import cn.m4399.operate.recharge.status.PayStatusFragment;

import java.util.List;

/**
 * Basic fragment of a payment channel.
 */
public abstract class AbsPayFragment extends AbsFullScreenFragment {
    /**
     * Argument key for the level passed to PayFragmentFactory; when it is absent, LEVEL_FIRST is
     * used.
     */
    public static final String KEY_FRAGMENT_LEVEL = "AbsPayFragment.KEY_FRAGMENT_LEVEL";
    OrderInfo payInfo;
    ChannelModel payChannel;
    // Holds the pending retry of onResume; onPause drops it.
    private final Handler retryHandler = new Handler(Looper.getMainLooper());

    /**
     * Accepts the result of payment event.
     *
     * @param result The state of this operation.
     */
    protected void onPayResult(Response2<?> result) {
        Logger.debugLog("*************: %s", result);
        // Failures and channel "0" go straight to the status page, while any other successful
        // result goes to an inquiry page first.
        if (!result.isSuccess() || "0".equals(payInfo.getChannelId())) {
            showFragment(new PayStatusFragment(), false);
        } else {
            showFragment(new InquiryFragment(), false);
        }
    }

    @Override
    protected boolean isValid() {
        payInfo = RechargeManager.getInstance().getChannelInfo();
        // Returns false when the factory has no model for this channel and level, for example
        // channel "0" with LEVEL_SECOND.
        payChannel = new PayFragmentFactory().createFragment(payInfo.getChannelId(), getArguments().getInt(
                KEY_FRAGMENT_LEVEL, PayFragmentFactory.LEVEL_FIRST));
        return payChannel != null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dropping the pending retry keeps a paused fragment from re-running onResume in the
        // background.
        retryHandler.removeCallbacksAndMessages(null);

        BasePayProvider impl = payChannel.getPayImpl();
        if (impl != null) {
            impl.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        RechargeManager rechargeManager = RechargeManager.getInstance();
        // On a broken state or a dead activity it only warns and returns, so no retry is scheduled
        // and the provider is not resumed.
        if (rechargeManager.isStateBroken() || !ActivityUtils.isActivityAlive(getActivity())) {
            Logger.errorIfEnabled("ERROR: sdk object destroyed or activity invalid...");
            Toaster2.show(ResUtils.getString("m4399_error_broken_state"));
            return;
        }

        BasePayProvider payImpl = payChannel.getPayImpl();
        if (payImpl != null && ActivityUtils.isActivityAlive(getActivity())) {
            // If current activity is not RechargeActivity, waiting 2 seconds...
            ActivityManager activityManager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> taskList = activityManager.getRunningTasks(1);
            // getRunningTasks(1) returns just the front task, so this compares that task's top
            // activity class name with RechargeActivity.
            if (taskList.get(0).topActivity.getClassName().equals(RechargeActivity.class.getName())) {
                payImpl.onResume(new Callback<PayStatus>() {
                    @Override
                    public void onResult(Response2<PayStatus> response) {
                        onPayResult(response);
                    }
                });
            } else {
                // Retries every 2000 ms, with no limit, until RechargeActivity is on top, the
                // fragment pauses (the next onResume starts again) or the activity dies.
                retryHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AbsPayFragment.this.onResume();
                    }
                }, 2000);
            }
        }
    }
}
