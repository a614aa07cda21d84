/*
 * An HTML fragment that closes itself when a UserCenterHelper close broadcast arrives and
 * reapplies DeviceUtils window settings. The receiver is registered in initView against the
 * current activity and unregistered in onDestroy, so its life matches the fragment's view setup.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import cn.m4399.operate.DeviceUtils;
import cn.m4399.operate.extension.index.UserCenterHelper;
import cn.m4399.operate.support.app.HtmlFragment;

public class HtmlFullScreenBackGameFragment extends HtmlFragment {
    /**
     * Null until initView registers it, and reset to null after unregistering so a later onDestroy
     * does not unregister it twice.
     */
    private BroadcastReceiver receiver;

    @Override
    public void onStateChanged(int res) {
        super.onStateChanged(res);
        // Reapplies the device window settings after each state change the base class reports.
        DeviceUtils.applyToActivity(getActivity());
    }

    @Override
    protected void initView() {
        super.initView();
        if (getActivity() != null) {
            registerReceiver(getActivity());
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters before super.onDestroy while the activity can still be reached; with no
        // activity the receiver is left as is.
        if (getActivity() != null && receiver != null) {
            getActivity().unregisterReceiver(receiver);
            receiver = null;
        }
        super.onDestroy();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        DeviceUtils.adjustActivityWindow(getActivity());
    }

    private void registerReceiver(Activity activity) {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Throwable is caught so a failing close inside the broadcast callback only prints
                // a trace instead of crashing the receiver.
                try {
                    close();
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        };
        activity.registerReceiver(receiver, UserCenterHelper.createCloseFilter());
    }
}
