/*
 * Handles the bubble's open result by routing its value through JumpRouter, with the presenter's
 * bubble as host, and passing a BubbleRouteCallback that opens the bubble's community link.
 */
package cn.m4399.operate.aga.anti;

import android.app.Activity;

import cn.m4399.operate.BubbleInfo;
import cn.m4399.operate.Callback;
import cn.m4399.operate.Response2;
import cn.m4399.operate.component.JumpRouter;

class BubbleOpenCallback implements Callback<String> {
    final BubbleInfo entity;
    final Activity activity;
    final AgaDialogPresenter presenter;

    BubbleOpenCallback(AgaDialogPresenter presenter, Activity activity, BubbleInfo entity) {
        this.presenter = presenter;
        this.activity = activity;
        this.entity = entity;
    }

    /**
     * presenter.bubble is read when this runs, not when the callback was built.
     */
    @Override
    public void onResult(Response2<String> w) {
        JumpRouter.routeWithCallback(activity, presenter.bubble, w.getValue(), new BubbleRouteCallback(this));
    }
}
