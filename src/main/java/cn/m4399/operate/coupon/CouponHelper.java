/*
 * Fetches a coupon offer for the current user and, when the server returns one, shows it in a
 * modal dialog whose buttons open in-app pages or dismiss it. requestCoupon builds the POST body
 * from the user, game key, device, the last pop-up time and, while it is still valid, a cached
 * "connects" blob. The response parser stores any new "connects" blob in preferences before
 * judging success. On success the pop time is saved and a CouponDialog built from the parsed
 * CouponInfo is shown. Both preference keys end with the user's uid, so each user keeps a separate
 * cache and pop time.
 */
package cn.m4399.operate.coupon;

import android.app.Dialog;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.SdkInfo;
import cn.m4399.operate.ActionRouter;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.StatsReporter;
import cn.m4399.operate.ActivityStack;
import cn.m4399.operate.PrefsStore;
import cn.m4399.operate.Toaster2;
import cn.m4399.operate.support.network.HttpRequest2;
import cn.m4399.operate.support.network.ResponseParser;
import cn.m4399.operate.Callback;
import cn.m4399.operate.Response2;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class CouponHelper {
    /**
     * Endpoint that returns the coupon offer; it is called as a POST with body params.
     */
    private static final String COUPON_URL =
            "https://m.sdk-api.example/openapiv2/gbcoupon-getNew.html";

    /**
     * Preference key for the cached "connects" JSON, suffixed with the uid so each user on the
     * device has its own entry.
     */
    private static String connectsKey() {
        return "key_coupon_connects_" + ActivityStack.getInstance().getUser().uid;
    }

    /**
     * Returns false while the cached blob holds a cmd.expire (epoch seconds) still in the future,
     * or when it parses but lacks cmd or expire. In the other cases (empty cache, JSON that fails
     * to parse, expiry reached) it clears the entry and returns true. Example: expire "1000" at
     * current time 1200 s gives 1200 < 1000 false, so the cache is wiped.
     */
    private static boolean isCacheExpired() {
        String coupon = PrefsStore.loadString(connectsKey(), "");
        if (!TextUtils.isEmpty(coupon)) {
            try {
                JSONObject json = new JSONObject(coupon);
                JSONObject cmd = json.optJSONObject("cmd");
                if (cmd == null) {
                    return false;
                }
                String expire = cmd.optString("expire");
                if (TextUtils.isEmpty(expire)) {
                    return false;
                }
                // Millis are divided by 1000 because expire is compared as epoch seconds.
                long current = System.currentTimeMillis() / 1000;
                if (current < Long.parseLong(expire)) {
                    return false;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        PrefsStore.saveString(connectsKey(), "");
        return true;
    }

    /**
     * Preference key for the last time, in epoch seconds, a coupon dialog was shown for this uid.
     */
    private static String popTimeKey() {
        return "key_coupon_pop_time_" + ActivityStack.getInstance().getUser().uid;
    }

    /**
     * Sends the request asynchronously and shows the dialog from the callback; on failure nothing
     * is shown. The user, uid and, later, the dialog's owner activity are read from ActivityStack,
     * so a current user and activity are expected.
     */
    public static void requestCoupon() {
        HashMap<String, String> params = new HashMap<>();
        params.put("state", ActivityStack.getInstance().getUser().state);
        params.put("game_key", OperateCenter.getInstance().getConfig().getGameKey());
        params.put("device", ActivityStack.getInstance().getDeviceId());
        params.put("type", String.valueOf(1));
        // Empty on the first request for this user, since nothing has been saved yet.
        params.put("last_time", PrefsStore.loadString(popTimeKey(), ""));
        // isCacheExpired also wipes a stale blob, so connects is sent only while the cached cmd
        // has not expired.
        if (!isCacheExpired()) {
            params.put("connects", PrefsStore.loadString(connectsKey(), ""));
        }
        HttpRequest2.post().setUrl(COUPON_URL).addBodyParams(params).executeAsync(
                CouponInfo.class, new Callback<CouponInfo>() {
            @Override
            public void onResult(Response2<CouponInfo> rsp) {
                if (rsp.success()) {
                    // The pop time is saved in seconds before showing, so the next request reports
                    // it as last_time.
                    PrefsStore.saveString(popTimeKey(), String.valueOf(System.currentTimeMillis() / 1000));
                    new CouponDialog(rsp.data()).show();
                }
            }
        });
    }

    /**
     * Parsed coupon offer. Missing strings become empty and missing numbers zero through
     * optString/optInt, while the button objects stay null when absent; the dialog uses that null
     * to decide which buttons and close icon to show.
     */
    private static class CouponInfo implements ResponseParser {
        int couponId;
        int quota;
        int type;
        String name;
        String desc;
        JSONObject config;
        String title;
        JSONObject btnCancel;
        String cancelName;
        String cancelFunc;
        String cancelUrl;
        JSONObject btnOk;
        String okName;
        String okFunc;
        String okUrl;
        JSONObject btnX;
        boolean isNewIcon;

        @Override
        public boolean isSuccess(int statusCode, JSONObject json) {
            // Any connects object is cached before the success check, so it is stored even with a
            // non-200 code; requestCoupon sends it back later.
            JSONObject connects = json.optJSONObject("connects");
            if (connects != null) {
                PrefsStore.saveString(connectsKey(), String.valueOf(connects));
            }
            // Success needs code 200 and a non-null result; otherwise the callback sees a failure
            // and no dialog appears.
            return (json.optInt("code") == 200 && !json.isNull("result"));
        }

        @Override
        public void parseBody(JSONObject json) {
            this.couponId = json.optInt("id");
            this.quota = json.optInt("quota");
            this.type = json.optInt("type");
            this.name = json.optString("name");
            this.desc = json.optString("desc");
            // The title and button fields are read only when config exists; without it they stay
            // null.
            this.config = json.optJSONObject("config");
            if (this.config != null) {
                this.title = this.config.optString("title");
                this.btnCancel = this.config.optJSONObject("btn_cancel");
                if (this.btnCancel != null) {
                    this.cancelName = this.btnCancel.optString("name");
                    this.cancelFunc = this.btnCancel.optString("func");
                    this.cancelUrl = this.btnCancel.optString("url");
                }
                this.btnOk = this.config.optJSONObject("btn_ok");
                if (this.btnOk != null) {
                    this.okName = this.btnOk.optString("name");
                    this.okFunc = this.btnOk.optString("func");
                    this.okUrl = this.btnOk.optString("url");
                }
                this.btnX = this.config.optJSONObject("btn_x");
            }
            // icon_type 1 turns on the new-coupon badge; any other value or absence leaves it off.
            this.isNewIcon = json.optInt("icon_type") == 1;
        }
    }

    /**
     * Modal coupon dialog laid out in onCreate from a CouponInfo. Its buttons map to server-given
     * func/url pairs run by handleAction, and each close or jump reports a stats event carrying
     * statsParams.
     */
    private static class CouponDialog extends Dialog implements View.OnClickListener {
        private final CouponInfo coupon;
        private String statsParams;

        private CouponDialog(CouponInfo coupon) {
            // The current activity serves as both the context and the owner activity, which
            // handleAction uses to open pages.
            super(ActivityStack.getInstance().getActivity(), ResUtils.getStyleRes("m4399.Operate.Theme.Dialog.Content.Translucent"));
            // The back key and outside taps are ignored, so the dialog closes only through its
            // buttons or close icon.
            this.setCanceledOnTouchOutside(false);
            this.setCancelable(false);
            this.coupon = coupon;
            this.setOwnerActivity(ActivityStack.getInstance().getActivity());
        }

        /**
         * Runs the action named by a button's func: two names open pages through ActionRouter, two
         * dismiss the dialog, and unknown names do nothing. Each handled name reports its own
         * event code with statsParams.
         */
        private void handleAction(String func, String url) {
            switch (func) {
                case "jump-to-game-box-activies":
                    // The activity id is the url's last path segment with ".html" removed, e.g. a
                    // url ending in /detail/123.html gives 123.
                    new ActionRouter().toActivityDetail(
                            Integer.parseInt(Uri.parse(url).getLastPathSegment().replace(".html", "")), url
                    ).open(getOwnerActivity());
                    StatsReporter.report(37, statsParams);
                    break;
                case "jump-to-post-coupon":
                    // Opens the coupon page with the coupon id from the response.
                    new ActionRouter().toCoupon(String.valueOf(coupon.couponId)).open(getOwnerActivity());
                    StatsReporter.report(36, statsParams);
                    break;
                case "close_get":
                    Toaster2.show(ResUtils.getString("m4399_ope_account_coupon_dialog_get_success"));
                    dismiss();
                    StatsReporter.report(39, statsParams);
                    break;
                case "close":
                    dismiss();
                    StatsReporter.report(38, statsParams);
                    break;
                default:
                    break;
            }
        }

        /**
         * Maps each clickable view to its action. The box button runs the same ok func/url as the
         * get button because it is the ok button of the type 3 layout.
         */
        @Override
        public void onClick(View v) {
            if (v.getId() == ResUtils.getId("m4399_ope_id_btn_coupon_get")) {
                handleAction(coupon.okFunc, coupon.okUrl);
            } else if (v.getId() == ResUtils.getId("m4399_ope_id_btn_coupon_cancel")) {
                handleAction(coupon.cancelFunc, coupon.cancelUrl);
            } else if (v.getId() == ResUtils.getId("m4399_ope_id_btn_coupon_box")) {
                handleAction(coupon.okFunc, coupon.okUrl);
            } else if (v.getId() == ResUtils.getId("m4399_ope_id_iv_coupon_close")) {
                dismiss();
                StatsReporter.report(38, statsParams);
            }
        }

        /**
         * Fills the text fields, then the buttons by coupon type. Types 1 and 2 use the single get
         * button, type 3 uses the two-button row, and other types attach no button listeners.
         */
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(ResUtils.getLayout("m4399_ope_coupon_new_dialog"));
            TextView tvTitle = findViewById(ResUtils.getId("m4399_ope_id_tv_coupon_dialog_title"));
            TextView tvYuan = findViewById(ResUtils.getId("m4399_ope_id_tv_coupon_yuan"));
            TextView tvQuota = findViewById(ResUtils.getId("m4399_ope_id_tv_coupon_quota"));
            TextView tvCouponName = findViewById(ResUtils.getId("m4399_ope_id_tv_coupon_name"));
            TextView tvCouponDesc = findViewById(ResUtils.getId("m4399_ope_id_tv_coupon_desc"));
            Button btnGet = findViewById(ResUtils.getId("m4399_ope_id_btn_coupon_get"));
            // 可以有两个按钮的
            Button btnCoupon = findViewById(ResUtils.getId("m4399_ope_id_btn_coupon_cancel"));
            Button btnBox = findViewById(ResUtils.getId("m4399_ope_id_btn_coupon_box"));

            tvTitle.setText(coupon.title);
            tvQuota.setText(String.valueOf(coupon.quota));
            // The name may contain HTML markup, so it is rendered through Html.fromHtml.
            tvCouponName.setText(Html.fromHtml(coupon.name));
            tvCouponDesc.setText(coupon.desc);

            if (coupon.type == 1 || coupon.type == 2) {
                // The get button is made visible only when btn_ok was sent.
                if (coupon.btnOk != null) {
                    btnGet.setVisibility(View.VISIBLE);
                    btnGet.setText(coupon.okName);
                    btnGet.setOnClickListener(this);
                }
            } else if (coupon.type == 3) { // 两个按钮，可以不要按钮的情况
                // Each button of the row is filled only if its config object exists. When just one
                // exists, the other is hidden and the remaining one is centred at 160x37 dp with
                // 16sp text.
                if (coupon.btnCancel != null) {
                    findViewById(ResUtils.getId("m4399_ope_id_rl_coupon_btn_parent")).setVisibility(View.VISIBLE);
                    btnCoupon.setText(coupon.cancelName);
                    btnCoupon.setOnClickListener(this);
                    // 只有一个。
                    if (coupon.btnOk == null) {
                        btnBox.setVisibility(View.GONE);
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ResUtils.dp(160), ResUtils.dp(37));
                        params.addRule(RelativeLayout.CENTER_IN_PARENT);
                        btnCoupon.setLayoutParams(params);
                        btnCoupon.setTextSize(16);
                    }
                }

                // Same handling as the cancel branch, for the ok button.
                if (coupon.btnOk != null) {
                    findViewById(ResUtils.getId("m4399_ope_id_rl_coupon_btn_parent")).setVisibility(View.VISIBLE);
                    btnBox.setText(coupon.okName);
                    btnBox.setOnClickListener(this);
                    // 只有一个。
                    if (coupon.btnCancel == null) {
                        btnCoupon.setVisibility(View.GONE);
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ResUtils.dp(160), ResUtils.dp(37));
                        params.addRule(RelativeLayout.CENTER_IN_PARENT);
                        btnBox.setLayoutParams(params);
                        btnBox.setTextSize(16);
                    }
                }

                // setBackground needs API 16, so on older versions the quota background stays as
                // in the layout.
                if (SdkInfo.sdkVersion >= Build.VERSION_CODES.JELLY_BEAN) {
                    findViewById(ResUtils.getId("m4399_ope_id_ll_coupon_quota_bg")).setBackground(ContextCompat.getDrawable(getContext(), ResUtils.getDrawableRes("m4399_ope_coupon_shape_content_bg_left_yellow")));
                }
                // Type 3 switches the quota and unit text to the white colour resource.
                tvQuota.setTextColor(getContext().getResources().getColor(ResUtils.getColorRes("m4399_ope_color_ffffff")));
                tvYuan.setTextColor(getContext().getResources().getColor(ResUtils.getColorRes("m4399_ope_color_ffffff")));
            }

            if (coupon.isNewIcon) {
                findViewById(ResUtils.getId("m4399_ope_new_coupon_icon")).setVisibility(View.VISIBLE);
            }
            ImageView ivClose = findViewById(ResUtils.getId("m4399_ope_id_iv_coupon_close"));
            // The close icon appears only when btn_x was sent.
            if (coupon.btnX == null) {
                ivClose.setVisibility(View.GONE);
            } else {
                ivClose.setOnClickListener(this);
            }

            // Builds {"coupon_type":type,"uid":uid} once for all stats reports; if building fails,
            // statsParams stays null.
            try {
                statsParams = new JSONStringer().object().key("coupon_type").value(
                        coupon.type
                ).key("uid").value(
                        ActivityStack.getInstance().getUser().uid
                ).endObject().toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Reapplies centre gravity and the fixed dimension width on each focus change, so the size
         * is set once the window exists.
         */
        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            super.onWindowFocusChanged(hasFocus);
            Window dialogWindow = getWindow();
            if (dialogWindow != null) {
                WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                lp.gravity = Gravity.CENTER;
                lp.width = ResUtils.getDimenPixels(ResUtils.getDimenRes("m4399_ope_dialog_width_304"));
                dialogWindow.setAttributes(lp);
            }
        }
    }
}
