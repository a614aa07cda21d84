/*
 * Whatever result the route reports, this opens the bubble's community link through the presenter,
 * using the stored activity.
 */
package cn.m4399.operate.aga.anti;

import cn.m4399.operate.Callback;
import cn.m4399.operate.Response2;

class BubbleRouteCallback implements Callback<Void> {
    final BubbleOpenCallback outer;

    BubbleRouteCallback(BubbleOpenCallback outer) {
        this.outer = outer;
    }

    @Override
    public void onResult(Response2<Void> w) {
        outer.presenter.openCommunity(outer.activity, outer.entity.link);
    }
}
