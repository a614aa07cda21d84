package cn.m4399.operate.coupon;

import android.app.Activity;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import cn.m4399.operate.ResUtils;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.HtmlDialog;
import cn.m4399.operate.support.app.NavigationBar;

/**
 * The coupon list page in a web dialog. A coupon id given as topCid is passed to the page as
 * "top_cid", which lists that coupon first.
 */
public class CouponListDialog extends HtmlDialog {

    public CouponListDialog(@NonNull Activity activity, String url, String topCid) {
        super(activity, withTopCid(url, topCid), NavigationBar.NAV_OUTSIDE,
                new AbsDialog.DialogParams()
                        .setThemeRes(ResUtils.styleId("m4399.Theme.Dialog.Base"))
                        .setLayoutRes(ResUtils.layoutId("m4399_ope_support_fragment_html"))
                        .setWidthRes(ResUtils.dimenId("m4399_dialog_width_medium"))
                        .setTitleRes(ResUtils.stringId("m4399_ope_coupon_list_title")));
        setOwnerActivity(activity);
    }

    private static String withTopCid(String url, String topCid) {
        // An empty url or topCid leaves the url untouched, with no top_cid.
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(topCid)) {
            return url;
        }
        // The value is encoded and the existing query is kept. A url that already has top_cid gets
        // a second one.
        return Uri.parse(url).buildUpon().appendQueryParameter("top_cid", topCid).build().toString();
    }
}
