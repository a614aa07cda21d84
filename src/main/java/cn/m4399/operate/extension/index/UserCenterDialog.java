/*
 * Shows the user center as a full-screen web dialog and connects its page to native features. The
 * constructor loads the URL without a native navigation bar. initData registers a JavaScript
 * bridge named personalCenter, subscribes the dialog to the ping monitor and to the shared
 * ActivityStack, and re-checks the message red dot after each finished page load. update pushes
 * ping text or a user refresh into the page through runJs, and dismiss removes both subscriptions
 * and marks the center closed. Bridge methods read JSON sent by the page and switch to the UI
 * thread before they open dialogs, fragments or router targets.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.account.AccountLauncher;
import cn.m4399.operate.ActionRouter;
import cn.m4399.operate.component.HtmlFullScreenFragment54;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.coupon.CouponListDialog;
import cn.m4399.operate.Toaster;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ConfigModel;
import cn.m4399.operate.extension.ics.CustomerServiceFragment;
import cn.m4399.operate.extension.ics.CustomerServiceFragment54;
import cn.m4399.operate.extension.person.PersonalSettingHelper;
import cn.m4399.operate.ReadRecord;
import cn.m4399.operate.MessageRequest;
import cn.m4399.operate.ActivityStack;
import cn.m4399.operate.JsonResponse;
import cn.m4399.operate.UserInfo;
import cn.m4399.operate.ActivityUtils;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.NavigationBar;
import cn.m4399.operate.support.component.webview.AlWebViewClient;
import cn.m4399.operate.Callback;
import cn.m4399.operate.Response2;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户中心 Dialog
 */
public class UserCenterDialog extends BaseHtmlCloseDialog implements Observer {

    /**
     * Uses NavigationBar.NAV_NONE, so no native bar is added and the page draws its own header;
     * UserCenterHtmlDialog, opened from showPage, uses the same layout but with NAV_OUTSIDE.
     */
    public UserCenterDialog(@NonNull Activity activity, String url) {
        super(activity,
                false,
                url,
                NavigationBar.NAV_NONE,
                new AbsDialog.DialogParams().setLayoutRes(ResUtils.layoutId("m4399_ope_uc_general_html")));
    }

    /**
     * Asks MessageRequest for the latest message and, only when ReadRecord has not marked that
     * message id as read, calls the page's msgRedDotVisible function; a failed request returns
     * early and leaves the dot as the page already shows it.
     */
    private void refreshRedDot() {
        new MessageRequest().fetchLatest(new cn.m4399.operate.Callback<JsonResponse>() {
            @Override
            public void onResult(Response2<JsonResponse> result) {
                if (!result.isSuccess()) {
                    return;
                }
                // 消息记录
                JSONObject json = result.getData().getJson();
                String id = json.optString("id");
                boolean readRecord = new ReadRecord().isMessageRead(id);
                if (!readRecord) {
                    webView.runJs("javascript:window.msgRedDotVisible();");
                }
            }
        });
    }

    @Override
    public void dismiss() {
        // Removes both subscriptions added in initData before closing, so later ping or login
        // notifications no longer run scripts in this dialog's web view.
        ActivityStack.getInstance().getPingMonitor().deleteObserver(this);
        ActivityStack.getInstance().removeObserver(this);

        // Marks the shared center state as closed before the base dialog dismisses.
        ActivityStack.getInstance().getCenterState().setClosed(true);
        super.dismiss();
    }

    @Override
    protected void initData() {
        super.initData();

        // The page reaches this bridge as window.personalCenter, so the name has to match what the
        // page's scripts call.
        webView.addJsInterface(new UserCenterJsInterface(), "personalCenter");
        // Ping values arrive as Integer and login changes as UserInfo, and both go through update;
        // each subscription is undone in dismiss.
        ActivityStack.getInstance().getPingMonitor().addObserver(this);
        ActivityStack.getInstance().addObserver(this);

        // Replaces the web view client so that every finished page load, including later
        // navigation inside the web view, runs refreshRedDot again.
        webView.setWebViewClient(new AlWebViewClient(getOwnerActivity(), webView) {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                refreshRedDot();
            }
        });

        // Passing false requests the orientation-based padding from UserCenterHelper, which pushes
        // the content right in landscape or down in portrait.
        UserCenterHelper.applyPadding(getOwnerActivity(), parentLayout, false);
    }

    /**
     * Receives notifications from both observables and tells them apart by the argument's type;
     * arguments of any other type are ignored.
     */
    @Override
    public void update(Observable o, Object arg) {
        if (arg instanceof Integer) {
            int ping = (int) arg;
            String content;
            // Thresholds come from the assist config: a ping of 0 or less gets the no-value text,
            // below fluentPing the fluent text, below normalPing the normal text, and anything
            // else the un-smooth text. With fluentPing 100 and normalPing 200, a ping of 150 gets
            // the normal text.
            if (ping <= 0) {
                content = ResUtils.formatString(ResUtils.stringId("m4399_ope_index_ping_no_value"),
                        ping);
            } else if (ping < ActivityStack.getInstance().getConfig().assist.fluentPing) {
                content = ResUtils.formatString(ResUtils.stringId("m4399_ope_index_ping_fluent"),
                        ping);
            } else if (ping < ActivityStack.getInstance().getConfig().assist.normalPing) {
                content = ResUtils.formatString(ResUtils.stringId("m4399_ope_index_ping_normal"),
                        ping);
            } else {
                content = ResUtils.formatString(ResUtils.stringId("m4399_ope_index_ping_un_smooth"),
                        ping);
            }
            // The page function is called only when window.pingObservable is defined, so pages
            // without a ping widget ignore the update.
            webView.runJs("javascript: if(window.pingObservable) window" +
                    ".pingObservable('" + content + "');");
        } else if (arg instanceof UserInfo) {
            // 登录状态改变，刷新用户区域
            webView.runJs("javascript:window.userRefresh();");
        }
    }

    @Keep
    private class UserCenterJsInterface {
        @JavascriptInterface
        public void alHtmlClick(final String arg) {
            try {
                final JSONObject jsonObject = new JSONObject(arg);
                final String name = jsonObject.optString("name");
                final String url = jsonObject.optString("url");
                // 是否是使用举报界面，进行判断
                boolean isReportViolation = jsonObject.optBoolean("isReportViolationType",
                        false);
                // showPage does its own switch to the UI thread, so this handler does not post.
                showPage(name, url, isReportViolation);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void backPressed() {
            // Does nothing once the owner activity is no longer alive, so no dismiss is posted to
            // a finishing activity.
            if (!ActivityUtils.isAlive(getOwnerActivity())) {
                return;
            }
            getOwnerActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismiss();
                }
            });
        }

        @JavascriptInterface
        public void circleItemClick(String arg) {
            try {
                JSONObject jsonObject = new JSONObject(arg);
                // getInt throws when tid is missing or is not a number, so such a call opens
                // nothing; a valid thread opens inside the circle id from the gamebox config,
                // tagged with the user-center extra.
                final int tid = jsonObject.getInt("tid");
                getOwnerActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new ActionRouter()
                                .circleThread(tid, ActivityStack.getInstance().getConfig().gamebox.circleId,
                                        "extra_user_center_dialog")
                                .navigate(getOwnerActivity());
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Called synchronously from the page; the returned string goes straight back to JavaScript
         * without a UI-thread switch.
         */
        @JavascriptInterface
        public String device() {
            return ActivityStack.getInstance().getDeviceId();
        }

        @JavascriptInterface
        public void dynamicClick() {
            getOwnerActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new ActionRouter().dynamic()
                            .navigate(getOwnerActivity());
                }
            });
        }

        @JavascriptInterface
        public String gameKey() {
            return OperateCenter.getInstance().getConfig().getGameKey();
        }

        @JavascriptInterface
        public String gameUnion() {
            // Returns an empty string while the pay config is not loaded, so the page never
            // receives null here.
            if (RechargeManager.getInstance().getPayConfig() == null) {
                return "";
            }
            return RechargeManager.getInstance().getPayConfig().gameUnion;
        }

        @JavascriptInterface
        public void giftClick(String arg) {
            try {
                JSONObject jsonObject = new JSONObject(arg);
                // A missing action becomes an empty string through optString, and that empty
                // string is still routed.
                final String action = jsonObject.optString("action");
                getOwnerActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new ActionRouter().gift(action)
                                .navigate(getOwnerActivity());
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Because the flag is cleared right after it is read, only the first call after the flag
         * is set returns true; repeated calls return false until something marks coupons as new
         * again.
         */
        @JavascriptInterface
        public boolean isNewCouponState() {
            // 读取后重置状态
            boolean newCouponState = ActivityStack.getInstance().getCouponState().isNew();
            ActivityStack.getInstance().getCouponState().setNew(false);
            return newCouponState;
        }

        @JavascriptInterface
        public void itemClick(String arg) {
            try {
                JSONObject jsonObject = new JSONObject(arg);
                final String source = jsonObject.optString("source");
                jsonObject.optString("action");

                getOwnerActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Dispatches on source to circle, coupon, strategy or service. Any other
                        // value, including the empty string from a missing key, matches no case
                        // and does nothing.
                        switch (source) {
                            // 社区
                            case "circle":
                                new ActionRouter()
                                        .circle()
                                        .navigate(getOwnerActivity());
                                break;
                            // 优惠券
                            case "coupon":
                                // The coupon list opens as a dialog on top of this one, using the
                                // coupon URL from the config instead of going through
                                // ActionRouter.
                                new CouponListDialog(
                                        getOwnerActivity(),
                                        ActivityStack.getInstance().getConfig().coupon.url,
                                        "")
                                        .show();
                                break;
                            // 攻略
                            case "strategy":
                                new ActionRouter()
                                        .strategy()
                                        .navigate(getOwnerActivity());
                                break;
                            // 客服
                            case "service":
                                // Calls the same serviceClick that the page can also call
                                // directly.
                                serviceClick();
                                break;
                        }
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void personalSettingClick() {
            getOwnerActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PersonalSettingHelper.showPersonalSetting(getOwnerActivity());
                }
            });
        }

        @JavascriptInterface
        public void qaClick() {
            getOwnerActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new ActionRouter()
                            .qa()
                            .navigate(getOwnerActivity());
                }
            });
        }

        @JavascriptInterface
        public void recommendItemClick(String arg) {
            try {
                JSONObject jsonObject = new JSONObject(arg);
                final String name = jsonObject.optString("name");
                final String url = jsonObject.optString("url");
                final int id = jsonObject.optInt("id");
                // When the router action resolves on this device, the native game detail opens for
                // id (optInt gives 0 if it is missing). Otherwise the page's url is shown in a
                // UserCenterHtmlDialog titled with name.
                if (ActionRouter.isActionAvailable("com.m4399.gamecenter.action.ROUTER")) {
                    getOwnerActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new ActionRouter().gameDetail(id)
                                    .navigate(getOwnerActivity());
                        }
                    });
                } else {
                    showPage(name, url, false);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void serviceClick() {
            // Does nothing when customer service is disabled in the config.
            ConfigModel.CustomerConfig customer = ActivityStack.getInstance().getConfig().customer;
            if (customer.enabled) {
                String enterUrl = customer.enterUrl;
                // 按入口地址选择客服页面
                if (enterUrl.contains("https://m.4399api.com/openapiv2/")) {
                    // Entry URLs under the openapi path use CustomerServiceFragment and every
                    // other URL uses CustomerServiceFragment54; both open full screen in
                    // OperateActivity with the same title.
                    HtmlFullScreenFragment54
                            .builder()
                            .fragment(CustomerServiceFragment.class)
                            .title(ResUtils.stringId("m4399_ope_index_customer_service_web_title"))
                            .url(enterUrl)
                            .start(getOwnerActivity(), OperateActivity.class);
                } else {
                    HtmlFullScreenFragment54
                            .builder()
                            .fragment(CustomerServiceFragment54.class)
                            .title(ResUtils.stringId("m4399_ope_index_customer_service_web_title"))
                            .url(enterUrl)
                            .start(getOwnerActivity(), OperateActivity.class);
                }
            }
        }

        @JavascriptInterface
        public void switchAccount() {
            // A toast refuses the switch only outside game box mode and only when
            // login.restrictSwitch is set; in game box mode the switch always proceeds.
            if (!ActivityUtils.isGameBoxMode()
                    && ActivityStack.getInstance().getConfig().login.restrictSwitch) {
                getOwnerActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toaster.show(getOwnerActivity(),
                                ResUtils.stringId("m4399_ope_index_switch_account_msg"));
                    }
                });
                return;
            }

            // The result callback is empty, so the page is refreshed only if update later receives
            // a UserInfo.
            AccountLauncher.relogin(getOwnerActivity(), 22,
                    new cn.m4399.operate.Callback<UserInfo>() {
                        @Override
                        public void onResult(Response2<UserInfo> result) {

                        }
                    });
        }

        @JavascriptInterface
        public void toolItemClick(final String arg) {
            // Unlike the other JSON handlers, this one parses on the UI thread. The tool route
            // gets url, id and title, and the title is also set as the screen title.
            getOwnerActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject jsonObject = new JSONObject(arg);
                        final int id = jsonObject.optInt("id");
                        final String title = jsonObject.optString("title");
                        final String url = jsonObject.optString("url");
                        new ActionRouter().tool(url).toolInfo(id, title, url).title(title).navigate(getOwnerActivity());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @JavascriptInterface
        public String udId() {
            return ActivityStack.getInstance().getDeviceToken();
        }

        @JavascriptInterface
        public String user() {
            // Builds the current user's uid, token, state, avatar, nick and name into a JSON
            // string; if a put throws, the fields added before it are still returned.
            UserInfo userInfo = ActivityStack.getInstance().getUser();
            JSONObject json = new JSONObject();
            try {
                json.put("uid", userInfo.uid);
                json.put("accessToken", userInfo.accessToken);
                json.put("state", userInfo.state);
                json.put("avatar", userInfo.avatar);
                json.put("nick", userInfo.nick);
                json.put("name", userInfo.name);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json.toString();
        }

        @JavascriptInterface
        public void websiteClick() {
            getOwnerActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new ActionRouter()
                            .website()
                            .navigate(getOwnerActivity());
                }
            });
        }
    }

    /**
     * Picks the child dialog on the UI thread. Report pages open ReportViolationDialog with an
     * sdk_version query appended to the url, and other pages open UserCenterHtmlDialog titled with
     * name.
     */
    private void showPage(final String name, final String url, final boolean
            isReportViolation) {
        getOwnerActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isReportViolation) {
                    new ReportViolationDialog(
                            getOwnerActivity(),
                            null,
                            name,
                            UrlUtils.appendQuery(url, "sdk_version=" + ActivityStack.getVersion())).show();
                } else {
                    new UserCenterHtmlDialog(getOwnerActivity(),
                            name,
                            url).show();
                }
            }
        });
    }
}
