/*
 * Full-screen web page for customer-service chat with a native input bar below it. Typed text is
 * sent to the page by calling JavaScript functions, and a bridge named "android" exposes
 * CustomerServiceJs to the page. The screen is forced to portrait while open and restored on back
 * or destroy. A global layout listener on the activity's decor view detects the soft keyboard by
 * comparing heights, scrolls the content above it and sets keyboardVisible, which onTouch reads to
 * hide the keyboard when the page is touched.
 */
package cn.m4399.operate.extension.ics;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.component.HtmlFullScreenBackGameFragment;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ActivityStack;
import cn.m4399.operate.ActivityUtils;
import cn.m4399.operate.support.component.SimpleTextWatcher;

public class CustomerServiceFragment extends HtmlFullScreenBackGameFragment implements
        View.OnTouchListener {
    private EditText questionInput;
    private CustomerServiceJs serviceJs;
    /**
     * Kept so onDestroy can detach the listener from the same decor view; both are set in
     * initInputBox only while the activity is alive.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    private View decorView;
    /**
     * Written by the layout listener: true while the parent is taller than the visible window
     * frame.
     */
    private boolean keyboardVisible;

    @Override
    protected int getLayoutId() {
        return ResUtils.getLayout("m4399_ope_customer_service_fragment");
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void initView() {
        super.initView();
        setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        questionInput = (EditText) rootView.findViewById(ResUtils.getId("m4399_ope_id_edt_question"));

        // 注册桥。
        serviceJs = new CustomerServiceJs(getActivity(), questionInput);
        webView.addJavascriptInterface(serviceJs, "android");
        webView.addUserAgentInfo("State/" + ActivityStack.getInstance().getUser().state
                + " GameKey/" + OperateCenter.getInstance().getConfig().getGameKey());

        // 手指触摸文档也有可能需要处理
        webView.setOnTouchListener(this);
        // 初始化输入框，注册输入监听，监听到输入把消息发送至 HTML；
        // 不允许为空时禁用发送按钮。
        initInputBox();
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouch(View v, MotionEvent event) {
        // 当手指触点到触摸网页区域，隐藏键盘。
        if (keyboardVisible) {
            serviceJs.hideSoftInputFromWindow();
        }
        // Returning false lets the web view still handle the touch.
        return false;
    }

    @Override
    public boolean onBackPressed() {
        setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // 允许返回到旧的页面。
        return super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        if (getActivity() != null) {
            // Restores the orientation from the SDK config rather than a fixed value.
            getActivity().setRequestedOrientation(OperateCenter.getInstance().getConfig().getOrientation());
        }
        if (null != decorView && null != layoutListener) {
            // removeGlobalOnLayoutListener is the pre-API 16 name of the same call.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                decorView.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
            } else {
                decorView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            }
            // Nulling decorView also makes any late layout callback return early.
            decorView = null;
        }
        super.onDestroy();
    }

    /**
     * The way to handle loading error is different.
     *
     * @param failingUrl  The url that failed to load.
     * @param description Error message.
     */
    @Override
    public void onLoadFailed(String failingUrl, String description) {
        super.onLoadFailed(failingUrl, description);
        // 隐藏底部输入框。
        findView(ResUtils.getId("m4399_ope_ll_question")).setVisibility(View.GONE);
        // Tapping the error view retries: it shows the web view again, restores the input bar and
        // reloads url.
        errorView.findViewById(ResUtils.getId("m4399_webview_error_view_container")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.setVisibility(View.VISIBLE);
                errorView.setVisibility(View.GONE);
                // 恢复输入框。
                findView(ResUtils.getId("m4399_ope_ll_question")).setVisibility(View.VISIBLE);
                webView.loadUrl(url);
            }
        });
    }

    private void initInputBox() {
        final TextView sendButton = (TextView) rootView.findViewById(ResUtils.getId("m4399_ope_id_tv_send"));
        questionInput.setMovementMethod(ScrollingMovementMethod.getInstance());
        questionInput.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // 如果不为空，则允许发送消息。
                sendButton.setEnabled(!TextUtils.isEmpty(questionInput.getText().toString().trim()));
                // 状态改变时输入框的状态需要同步至 HTML。
                webView.loadJs("javascript:window.editorInputStatus();");
            }
        });
        // The keyboard listener is added only when the activity is alive; otherwise decorView and
        // layoutListener stay null and onDestroy skips the removal.
        if (ActivityUtils.isActivityAlive(getActivity())) {
            decorView = getActivity().getWindow().getDecorView();
            decorView.getViewTreeObserver().addOnGlobalLayoutListener(
                    createLayoutListener(rootView.findViewById(ResUtils.getId("m4399_ope_id_ll_parent")),
                            rootView.findViewById(ResUtils.getId("m4399_ope_id_ll_content"))));
        }
        // JSONObject.quote turns the text into a JS string literal, so quotes or newlines in the
        // question cannot break the script; e.g. He said "hi" becomes "He said \"hi\"".
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 准备好了就发送消息给 HTML，同时清空输入框的文字显示。
                webView.loadJs("javascript:window.editorRenderData("
                        + JSONObject.quote(questionInput.getText().toString()) + ");");
                questionInput.setText("");
                serviceJs.hideSoftInputFromWindow();
            }
        });
    }

    /**
     * Creates the listener and also stores it in layoutListener so onDestroy can remove it.
     */
    private ViewTreeObserver.OnGlobalLayoutListener createLayoutListener(final View parent, final View content) {
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (decorView == null) {
                    return;
                }
                // 键盘显示 or 隐藏都会回调。
                Rect rect = new Rect();
                decorView.getWindowVisibleDisplayFrame(rect);

                // offset is how much of the parent lies below the visible frame. Example: parent
                // 1920 px and visible frame 1200 px give 720, so content scrolls up 720 px and
                // keyboardVisible becomes true; 0 or less counts as hidden.
                int offset = parent.getMeasuredHeight() - rect.height();
                content.scrollTo(0, offset);
                // 键盘是否已经显示。
                keyboardVisible = offset > 0;

                // 把最底部滚动到可见区域。
                content.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadJs("javascript:window.editorScrollToBottom(0);");
                    }
                });
            }
        };
        return layoutListener;
    }
}
