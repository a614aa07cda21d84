/*
 * Loads the complaint page address through ComplaintHelper and opens it in this full-screen web
 * fragment inside OperateActivity. The fullscreen choice is kept in a static field set by
 * openFeedback, and isFullScreen and onViewCreated both read it later. So openFeedback must run
 * before the fragment is created. On view creation the fragment registers a JavaScript bridge that
 * closes it once a complaint is committed. It also builds a navigation bar with back,
 * customer-service and return-to-game actions, and makes a tap on the outer layout return to the
 * game.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.RelativeLayout;

import cn.m4399.operate.ActivityStack;
import cn.m4399.operate.Callback;
import cn.m4399.operate.ConfigModel;
import cn.m4399.operate.Response2;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.extension.ics.ComplaintHelper;
import cn.m4399.operate.extension.ics.CustomerServiceFragment;
import cn.m4399.operate.extension.ics.CustomerServiceFragment54;
import cn.m4399.operate.extension.index.ComplaintsJSHandler;
import cn.m4399.operate.extension.index.UrlUtils;
import cn.m4399.operate.extension.index.UserCenterHelper;
import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.support.app.NavigationBar;

public class FeedbackFragment extends HtmlFullScreenFragment {
    /**
     * Shared by every instance and set only in openFeedback, so the most recent call decides the
     * mode for the next fragment created.
     */
    private static boolean fullscreen;

    /**
     * Sends the close broadcast through UserCenterHelper only while attached to an activity, then
     * closes this fragment either way.
     */
    private void backToGame() {
        if (getActivity() != null) {
            UserCenterHelper.sendCloseBroadcast(getActivity());
        }
        close();
    }

    @Override
    protected boolean isFullScreen() {
        return fullscreen;
    }

    @Override
    protected int getLayoutId() {
        return ResUtils.layout("m4399_ope_uc_general_html");
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The page script reaches this handler under the name "CommitComplaintsSuccess", so
        // renaming it breaks the page's success notice; on completion the fragment closes itself.
        ComplaintsJSHandler callback = new ComplaintsJSHandler();
        webView.addJsInterface(callback, "CommitComplaintsSuccess");
        callback.setListener(new ComplaintsJSHandler.CompletionListener() {
            @Override
            public void onCompleted() {
                FeedbackFragment.this.close();
            }
        });

        new NavigationBar(findView(ResUtils.id("m4399_navigation_bar")))
                .setReturnListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goBack();
                    }
                })
                .setTitle(getTitle())
                .addActions(ResUtils.layout("m4399_ope_extension_nav_tools_iv_text"),
                        new NavigationBar.ViewClickAction(ResUtils.id("m4399_ope_id_iv_service"),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The customer config is read at tap time, not at view
                                        // creation, so the current config is used; when it is
                                        // disabled the tap does nothing.
                                        ConfigModel.CustomerConfig conf = ActivityStack.getInstance()
                                                .getConfig().customer;
                                        if (!conf.enabled) {
                                            return;
                                        }

                                        // Parse service url, and launch the proper ui.
                                        String url = conf.enterUrl;
                                        // An entry URL containing the openapiv2 prefix opens
                                        // CustomerServiceFragment and any other opens
                                        // CustomerServiceFragment54; the 54 launcher may still
                                        // rewrite the URL and fragment if it carries the sdk_54kf
                                        // marker.
                                        HtmlFullScreenFragment54.FragmentLauncher builder = HtmlFullScreenFragment54.newBuilder();
                                        builder
                                                .setFragmentClass(url.contains(
                                                        "https://m.service-api.example/openapiv2/") ? CustomerServiceFragment.class : CustomerServiceFragment54.class)
                                                .setTitleRes(ResUtils.string("m4399_ope_index_customer_service_web_title"))
                                                .setEntryUrl(url)
                                                .launch(getActivity(), OperateActivity.class);
                                    }
                                }),
                        new NavigationBar.ViewClickAction(ResUtils.id("m4399_ope_id_tv_to_game"),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        backToGame();
                                    }
                                })
                );
        ((RelativeLayout) findView(ResUtils.id("m4399_ope_id_rl_parent"))).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backToGame();
            }
        });
        // Uses the same static flag as isFullScreen, so padding matches the chosen theme.
        UserCenterHelper.applyPadding(getActivity(), findView(ResUtils.id("m4399_ope_id_rl_parent")), fullscreen);
    }

    public static void openFeedback(final Activity activity, final boolean fullscreen) {
        FeedbackFragment.fullscreen = fullscreen;
        // The "complaintAdd" key selects which complaint page is loaded; the launch happens inside
        // the asynchronous callback, not when openFeedback returns.
        ComplaintHelper.loadComplaintUrl(activity, "complaintAdd",
                new Callback<ComplaintHelper.ComplaintInfo>() {
                    @Override
                    public void onResult(Response2<ComplaintHelper.ComplaintInfo> complaintRsp) {
                        // Title and URL come from the response data; the URL gets an sdk_version
                        // parameter with the SDK version appended before launch.
                        ComplaintHelper.ComplaintInfo info = complaintRsp.getData();
                        HtmlFragment.builder()
                                .setFragmentClass(FeedbackFragment.class)
                                .setTitle(info.title)
                                .setEntryUrl(UrlUtils.appendParam(info.url, "sdk_version=" + ActivityStack.getVersion()))
                                .launch(activity, FeedbackFragment.fullscreen ? android.R.style.Theme_Black_NoTitleBar_Fullscreen : ResUtils.style("m4399.Operate.Theme.Activity.Translucent"), OperateActivity.class);
                    }
                });
    }
}
