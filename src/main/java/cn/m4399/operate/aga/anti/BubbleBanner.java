/*
 * Builds and shows an anti-addiction bubble banner for a BubbleInfo. It inflates the banner layout
 * and writes the bubble text, with an optional tappable link, into an AlignTextView. It then
 * attaches a countdown negative button and sets the banner's width and horizontal position before
 * showing it. Taps on the link label go to the caller's listener.
 */
package cn.m4399.operate.aga.anti;

import android.app.Activity;
import android.view.View;

import cn.m4399.operate.AppContext;
import cn.m4399.operate.BubbleInfo;
import cn.m4399.operate.Callback;
import cn.m4399.operate.DeviceUtils;
import cn.m4399.operate.ForumTopicInfo;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.TextHelper;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.Banner;
import cn.m4399.operate.component.NavigationBars;

class BubbleBanner {

    static Banner createBubbleBanner(Activity act,
                                     BubbleInfo bubble,
                                     Callback<String> labelClickListener) {
        Banner banner = Banner.create();

        View bannerView = AppContext.inflate(ResUtils.layout("m4399_ope_banner_anti_bubble"));
        banner.setView(bannerView);

        AlignTextView atvContent = (AlignTextView) bannerView.findViewById
                (ResUtils.id("m4399_ope_id_atv_content"));
        // If the layout has no content view, the banner is returned with its view set but never
        // shown, and no countdown is started.
        if (null == atvContent) {
            return banner;
        }

        atvContent.setOnALabelClick(labelClickListener);

        ForumTopicInfo link = bubble.link;
        // The link is appended as an anchor with the customonclick scheme only when both its url
        // and text are non-empty; otherwise the plain bubble text is shown.
        String content = !TextHelper.isAllNotEmpty(link.url, link.text) ? bubble.text
                : bubble.text + "  <a href='customonclick:" + link.url + "' style='color:#ffa92d'>" + link.text + "</a>";
        atvContent.setLabel(content, ResUtils.color("m4399_ope_color_ffffff"), 2.5f, 13);

        // duration is in seconds, so 5 becomes 5000 ms for the countdown; multiplying by 1000L
        // keeps the product in long range.
        long autoClose = bubble.duration * 1000L;
        banner.setNegativeCountdown(bubble.negativeText, autoClose);
        // The banner starts at x 0 only when the config is portrait and the rotation is 0;
        // otherwise it is shifted right by the navigation bar height.
        banner
                .setWidth(act.getResources().getDimensionPixelOffset(ResUtils.dimen
                        ("m4399_ope_banner_width")))
                .setX(OperateCenter.getInstance().getConfig().isPortrait() && DeviceUtils.getRotation() == 0 ? 0
                        : NavigationBars.getNavigationBarHeight(false, act))
                .show(true);


        return banner;
    }
}
