/*
 * Web page for identity (real-name) verification, opened through the static launch method. launch
 * stores the full-screen flag, the orientation and a completion callback in static fields before
 * the page's activity starts, and the fragment reads them while building its view, so the most
 * recent launch's values apply. The page reports back through the "AppBridge" JavaScript object.
 * Once the page signals success, destroying the fragment triggers a user refresh and an account
 * re-check, and then the stored callback. A close broadcast shared with the other user-center
 * pages closes this one, and dismissing this page sends that broadcast.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.RelativeLayout;

import cn.m4399.operate.Callback;
import cn.m4399.operate.ActivityStack;
import cn.m4399.operate.HeartbeatResult;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.Response2;
import cn.m4399.operate.Toaster2;
import cn.m4399.operate.UserInfo;
import cn.m4399.operate.account.AccountStatus;
import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.extension.index.UserCenterHelper;
import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.support.app.NavigationBar;

import org.json.JSONException;
import org.json.JSONObject;

public class BindIdCardFragment extends HtmlFullScreenFragment {
    /**
     * Static because it is set in launch before the fragment exists; nothing here clears it, so it
     * holds the last launcher's callback.
     */
    private static @Nullable
    Callback<Void> launchCallback;
    /**
     * Stays -1 until the first launch; it is passed to setOrientation when the view is created.
     */
    private static int orientation = -1;
    private static boolean fullScreen;
    /**
     * Set from the page's JavaScript and read once in onDestroy to decide whether to re-check the
     * account.
     */
    private boolean realNameDone;
    private BroadcastReceiver closeReceiver;

    @Override protected int getLayoutId() {
        return ResUtils.layoutId("m4399_ope_uc_general_html");
    }

    @Override protected void initView() {
        super.initView();

        // Register and receive the broadcast which is sent when user center closing.
        if (getActivity() != null) {
            // Registered only when attached to an activity; onDestroy unregisters it under the
            // same condition.
            registerCloseReceiver(getActivity());
        }

        // Click at empty area to close the id card page.
        RelativeLayout rlContainer = findView(ResUtils.id("m4399_ope_id_rl_parent"));
        rlContainer.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                dismissPage();
            }
        });
        UserCenterHelper.applyPadding(getActivity(), rlContainer, fullScreen);
    }

    @Override public void onDestroy() {
        // The re-check is deferred to destruction, so it runs both when the page closed itself
        // after ok=1 and when the user left after the success event.
        if (realNameDone) {
            checkRealName();
        }

        // Remove the broadcast receiver
        if (closeReceiver != null && getActivity() != null) {
            getActivity().unregisterReceiver(closeReceiver);
            closeReceiver = null;
        }

        super.onDestroy();
    }

    @Override public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        webView.addJsInterface(this, "AppBridge");
        setOrientation(orientation);
        super.onViewCreated(view, savedInstanceState);
        initNavigation();
    }

    @Override protected boolean isFullScreen() {
        return fullScreen;
    }

    private void checkRealName() {
        // Refresh the user, then check the account again.
        ActivityStack.getInstance().refreshUser(new Callback<UserInfo>() {
            @Override public void onResult(Response2<UserInfo> response) {
                // On a failed refresh only the message is shown and the launch callback is not
                // called, so a caller such as the settings page does not refetch.
                if (response.isSuccess()) {
                    ActivityStack.getInstance()
                            .getAntiCheat()
                            .check(ActivityStack.getInstance().getActivity(), response.getData(), false,
                                    new Callback<HeartbeatResult>() {
                                        @Override public void onResult(Response2<HeartbeatResult> response) {
                                            // An authentication failure only shows the message;
                                            // finishCheck below is reached only on the other
                                            // branch.
                                            if (AccountStatus.isAuthFailed(response)) {
                                                Toaster2.show(response.getMessage());
                                            } else {
                                                // An acceptable result finishes the login before
                                                // the check is finished.
                                                if (AccountStatus.isAcceptable(response)) {
                                                    AccountStatus.finishLogin();
                                                }
                                                ActivityStack.getInstance()
                                                        .getAntiCheat()
                                                        .finishCheck();
                                            }
                                        }
                                    });
                    // Notify the launcher that real-name is done.
                    if (launchCallback != null) {
                        // Called right after the anti-cheat check is started, without waiting for
                        // that check's result.
                        launchCallback.onResult(Response2.SUCCESS);
                    }
                } else {
                    Toaster2.show(response.getMessage());
                }
            }
        });
    }

    private void initNavigation() {
        NavigationBar navigationBar = new NavigationBar(findView(ResUtils.id("m4399_ope_id_ll_container")));
        navigationBar.setActionListener(ResUtils.layoutId("m4399_ope_extension_nav_tools_single_text"), new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        dismissPage();
                    }
                });
    }

    /**
     * Besides closing this page, the broadcast closes every other user-center page on the same
     * filter; when the fragment is detached, only this page closes.
     */
    protected void dismissPage() {
        if (getActivity() != null) {
            // Send broadcast to notify to close user center.
            UserCenterHelper.sendCloseBroadcast(getActivity());
        }
        // Dismiss self
        close();
    }

    @Keep
    @JavascriptInterface
    public void send(String json) {
        // Expects a message such as {"name":"sec:abroad/realname/success"}, which marks success
        // but keeps the page open, or {"params":{"ok":"1"}}, which marks success and closes the
        // page. Any other message is ignored, and unparsable input is only logged.
        try {
            JSONObject body = new JSONObject(json);
            JSONObject params = body.optJSONObject("params");

            // The name check wins: a message that carries both the success name and ok=1 does not
            // close the page.
            if ("sec:abroad/realname/success".equals(body.optString("name", ""))) {
                realNameDone = true;
            } else if (params != null && "1".equals(params.optString("ok"))) {
                realNameDone = true;
                close();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Start activity.
     *
     * @param activity       The context activity
     * @param isFullScreen   {@code true} for full screen
     * @param screenDir      Screen orientation
     * @param title          Title
     * @param url            loading url
     * @param launchCallback The callback invoked after real-name is done
     */
    public static void launch(@NonNull Activity activity,
                              boolean isFullScreen,
                              int screenDir,
                              String title,
                              String url,
                              @Nullable Callback<Void> launchCallback) {
        // These statics must be set before start, because the fragment reads them while creating
        // its view in the new activity.
        fullScreen = isFullScreen;
        BindIdCardFragment.launchCallback = launchCallback;
        orientation = screenDir;

        // A full-screen page uses the platform's black full-screen theme; any other page uses the
        // translucent activity theme from resources.
        HtmlFragment.builder()
                .setFragment(BindIdCardFragment.class)
                .setUrl(url)
                .setTitle(title)
                .start(activity,
                        fullScreen ? android.R.style.Theme_Black_NoTitleBar_Fullscreen
                                : ResUtils.styleId("m4399.Operate.Theme.Activity.Translucent"),
                        OperateActivity.class);
    }

    private void registerCloseReceiver(final Activity activity) {
        closeReceiver = new BroadcastReceiver() {
            // Unlike the dialogs' receiver, this one closes without checking whether the activity
            // is alive; failures are only logged.
            @Override public void onReceive(Context context, Intent intent) {
                try {
                    close();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        };
        activity.registerReceiver(closeReceiver, UserCenterHelper.createCloseFilter());
    }
}
