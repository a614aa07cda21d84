package cn.m4399.operate.recharge.channel;

import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.Callback;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.Response2;
import cn.m4399.operate.recharge.status.PayStatus;
import cn.m4399.operate.support.app.AbsActivity;

/**
 * Concrete channel screen whose layout, page binding and confirm button all come from the
 * payChannel model, with the fragment itself acting as the page's channel select listener.
 */
public class ChannelFragment extends AbsPayFragment implements ChannelSelectListener {
    @Override
    protected int getLayoutId() {
        return payChannel.getLayoutId();
    }

    @Override
    protected void initViews() {
        AbsActivity activity = (AbsActivity) getActivity();
        payChannel.getInflator().bindPage(activity, rootView, this);

        setupConfirmButton();
    }

    protected void setupConfirmButton() {
        TextView mConfirm = (TextView) findView(ResUtils.getId("m4399_pay_tv_confirm"));
        mConfirm.setText(payChannel.getConfirmText());
        mConfirm.setOnClickListener(new View.OnClickListener() {
            long lastClickTime;

            @Override
            public void onClick(View view) {
                long now = SystemClock.elapsedRealtime();
                // A click acts only if more than 2000 ms have passed since the previous click,
                // whether or not that click acted. Clicks at 10000, 11000 and 12500 ms act once,
                // at 10000.
                if (now - lastClickTime > 2000) {
                    AbsActivity activity = (AbsActivity) getActivity();
                    payChannel.getConfirmAction().submitCard(activity, rootView, payInfo, new Callback<PayStatus>() {
                        @Override
                        public void onResult(Response2<PayStatus> response) {
                            onPayResult(response);
                        }
                    });
                }
                lastClickTime = now;
            }
        });
    }

    @Override
    public void onChannelSelected(String newChannelId) {
        // Builds a first-level model from payInfo's channel id and rewires the confirm button
        // without re-inflating the layout. The new listener starts with lastClickTime 0, so the
        // debounce starts over.
        payChannel = new PayFragmentFactory().createFragment(payInfo.getChannelId(), PayFragmentFactory.LEVEL_FIRST);
        setupConfirmButton();
    }
}
