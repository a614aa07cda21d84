/*
 * Shows the server notice once while a persisted enable flag stays true, and ties coupon claiming
 * to the notice. The coupon request runs when the dialog is dismissed, or directly when the fetch
 * fails with code 10605. The flag is stored through PrefsStore, defaults to true, and is cleared
 * before the request is sent, so another fetch happens only after setEnabled(true).
 */
package cn.m4399.operate.account.notice;

import android.content.DialogInterface;
import android.widget.CheckBox;

import cn.m4399.operate.Callback;
import cn.m4399.operate.PrefsStore;
import cn.m4399.operate.Response2;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.coupon.CouponHelper;

/** 公告管理类 */
public class NoticeManager {

    private static final NoticeManager INSTANCE = new NoticeManager();
    private static final String KEY_NOTICE_ENABLE = "key_notice_enable";

    private NoticeManager() {}

    public static NoticeManager getInstance() {
        return INSTANCE;
    }

    private boolean isEnabled() {
        return PrefsStore.loadBoolean(KEY_NOTICE_ENABLE, true);
    }

    public void showNoticeIfNeeded() {
        if (!isEnabled()) {
            return;
        }
        // 禁用后续弹出
        setEnabled(false);
        NoticeApi.fetchNotice(
                new Callback<NoticeApi.NoticeInfo>() {
                    @Override
                    public void onResult(Response2<NoticeApi.NoticeInfo> w) {
                        if (w.isSuccess()) {
                            // 请求成功，必须执行 requestCoupon()
                            final NoticeApi.NoticeInfo info = w.getData();
                            NoticeDialog dialog = new NoticeDialog(info.title, info.content);
                            dialog.setOnDismissListener(
                                    new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog1) {
                                            // The dismissed dialog's own views are read here, so
                                            // the notice layout must contain this checkbox.
                                            NoticeDialog dialog = (NoticeDialog) dialog1;
                                            CheckBox checkBox =
                                                    (CheckBox)
                                                            dialog.findViewById(
                                                                    ResUtils.id(
                                                                            "m4399_ope_id_cb_select_not_tip"));
                                            // A ticked box tells the server to close this notice
                                            // id; the coupon request follows whether or not it is
                                            // ticked.
                                            if (checkBox.isChecked()) {
                                                NoticeApi.closeNotice(info.id);
                                            }
                                            // 对话框关闭时，才领取优惠券
                                            CouponHelper.requestCoupon();
                                        }
                                    });
                            dialog.show();
                        } else {
                            // 没有公告，看是否需要领取优惠券
                            if (w.getCode() == 10605) {
                                // Any other failure code shows nothing and claims no coupon.
                                CouponHelper.requestCoupon();
                            }
                        }
                    }
                });
    }

    /**
     * Persists the flag read by isEnabled; showNoticeIfNeeded writes false itself before each
     * fetch.
     */
    public void setEnabled(boolean enable) {
        PrefsStore.saveBoolean(KEY_NOTICE_ENABLE, enable);
    }
}
