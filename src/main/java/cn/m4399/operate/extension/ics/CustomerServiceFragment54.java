/*
 * Customer-service web page that keeps the page above the soft keyboard by resizing the activity's
 * fragment container, and asks for confirmation before leaving. initContainer hooks a global
 * layout listener on that container which calls adjustForKeyboard, using the container's
 * FrameLayout params captured there. The navigation bar height is cached and reset on each resume.
 * Portrait is forced when HtmlFullScreenFragment54.orientation is empty or "port", and confirming
 * the exit switches back to landscape under the same condition. A JS bridge named
 * "customerService" lets the page open links in an external app.
 */
package cn.m4399.operate.extension.ics;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;

import cn.m4399.operate.component.HtmlFullScreenBackGameFragment;
import cn.m4399.operate.component.HtmlFullScreenFragment54;
import cn.m4399.operate.component.NavigationBars;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ActivityStack;
import cn.m4399.operate.ActivityUtils;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.app.NavigationBar;

public class CustomerServiceFragment54 extends HtmlFullScreenBackGameFragment {
    private FrameLayout.LayoutParams contentParams;
    private View contentView;
    /**
     * Last visible frame height seen, so the container is resized only when it changes; starting
     * at 0 makes the first layout pass resize.
     */
    private int lastVisibleHeight = 0;

    /**
     * -1 means not yet measured; getNavBarHeight fills it lazily and onResume resets it.
     */
    private int navBarHeight = -1;

    private int getNavBarHeight() {
        if (navBarHeight == -1) {
            navBarHeight = NavigationBars.getNavigationBarHeight(false, getContext());
        }
        return navBarHeight;
    }

    /**
     * Resizes the container to the visible frame when more than a quarter of the root view is
     * covered, else to the full root height, minus the navigation bar if its background view
     * exists. Example: root 2000 and visible 1100 give covered 900 > 500, so height becomes 1100;
     * visible 1900 gives 100, so the full height is used.
     */
    private void adjustForKeyboard() {
        Rect r = new Rect();
        contentView.getWindowVisibleDisplayFrame(r);
        int visibleHeight = r.bottom - r.top;
        // 高度改变了，需要动态更新视图的高度。
        if (visibleHeight != lastVisibleHeight) {
            int viewHeight = contentView.getRootView().getHeight();
            int coveredHeight = viewHeight - visibleHeight;
            // 1/4 可能不是对所有键盘都适用。
            if (coveredHeight > (viewHeight / 4)) {
                contentParams.height = viewHeight - coveredHeight;
            } else {
                // If the activity is gone, the height is left unchanged but lastVisibleHeight is
                // still updated.
                if (ActivityUtils.isActivityAlive(getActivity())) {
                    if (getActivity().findViewById(android.R.id.navigationBarBackground) == null) {
                        contentParams.height = viewHeight;
                    } else {
                        contentParams.height = viewHeight - getNavBarHeight();
                    }
                }
            }
            // requestLayout leads to another global layout callback; the updated lastVisibleHeight
            // makes that callback do nothing unless the frame changes again.
            contentView.requestLayout();
            lastVisibleHeight = visibleHeight;
        }
    }

    @Override
    protected void initView() {
        super.initView();
        if (TextUtils.isEmpty(HtmlFullScreenFragment54.orientation)
                || "port".equals(HtmlFullScreenFragment54.orientation)) {
            setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // 注册桥。
        webView.addJavascriptInterface(new CustomerServiceInterface(), "customerService");
        webView.addUserAgentInfo("Uid/" + ActivityStack.getInstance().getUser().uid);
        // 初始化自定义导航栏。
        NavigationBar bar = new NavigationBar(findView(ResUtils.getId("m4399_navigation_bar")));
        bar.setReturnListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The custom bar's return button goes through the same confirmation as the back
                // key.
                onBackPressed();
            }
        });
        initContainer();
    }

    /**
     * Always consumes back and shows a confirm dialog instead; the confirm label sits on the
     * negative button and cancel on the positive one. Confirming tells the page through
     * closeByWindow and closes the fragment; cancelling only dismisses the dialog.
     */
    @Override
    public boolean onBackPressed() {
        // 处理返回事件
        ConfirmDialog dialog = new ConfirmDialog(getActivity(),
                new AbsDialog.DialogParams()
                        .setNegativeText(
                                ResUtils.getString("m4399_action_confirm"),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (TextUtils.isEmpty(HtmlFullScreenFragment54.orientation)
                                                || "port".equals(HtmlFullScreenFragment54.orientation)) {
                                            // Undoes the portrait lock set in initView under the
                                            // same condition.
                                            setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                                        }
                                        dialog.dismiss();
                                        webView.loadJs("javascript:window.IM.SDKServer.closeByWindow()");
                                        close();
                                    }
                                })
                        .setTitleRes(ResUtils.getString("m4399_ope_customer_54_return_title"))
                        .setPositiveText(ResUtils.getString("m4399_action_cancel"),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }));
        dialog.show();
        return true;
    }

    /**
     * 部分机型隐藏导航栏。
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String model = android.os.Build.MODEL;
        // Only two specific device models are affected; the flag is OR-ed in so the other system
        // UI flags stay set.
        if ("HMA-AL00".equals(model) || "LYA-AL00".equals(model)) {
            FragmentActivity activity = getActivity();
            if (!ActivityUtils.isActivityAlive(activity)) {
                return;
            }
            View decorView = activity.getWindow().getDecorView();
            int uiOptions = decorView.getSystemUiVisibility();
            uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    @Override
    public void onResume() {
        // 重新计算虚拟按键的高度。
        navBarHeight = -1;
        super.onResume();
    }

    /**
     * Does nothing when the activity is not alive or has no container; contentView then stays null
     * and no listener is added.
     */
    public void initContainer() {
        if (ActivityUtils.isActivityAlive(getActivity())) {
            contentView = getActivity().findViewById(ResUtils.getId("m4399_fragment_container"));
            if (contentView == null) {
                return;
            }
            contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    adjustForKeyboard();
                }
            });
            // The listener runs on a later layout pass on the same thread, so contentParams is set
            // before adjustForKeyboard first uses it; the cast expects the container's params to
            // be FrameLayout params.
            contentParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();
        }
    }

    @Override
    protected int getLayoutId() {
        return ResUtils.getLayout("m4399_ope_support_fragment_html");
    }

    @Keep
    private class CustomerServiceInterface {
        @JavascriptInterface
        public void browserByIntent(String link) {
            String url = link;
            try {
                // 没有协议头时补上 http://。
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    url = "http://" + link;
                }
                Uri tip = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, tip);
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
