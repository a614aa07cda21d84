/*
 * Hosts the recharge screens, applies the configured screen orientation on creation, and cancels
 * any running recharge when it finishes or is destroyed.
 */
package cn.m4399.operate.recharge;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Nullable;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.support.app.AbsActivity;

public class RechargeActivity extends AbsActivity {
    @Override
    public void finish() {
        super.finish();
        // This runs from both finish and onDestroy, but cancelRecharge acts only while a recharge
        // runs, so the second call does nothing.
        RechargeManager.getInstance().cancelRecharge();
    }

    @SuppressLint("WrongConstant")
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(OperateCenter.getInstance().getConfig().getOrientation());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        RechargeManager.getInstance().cancelRecharge();
    }
}
