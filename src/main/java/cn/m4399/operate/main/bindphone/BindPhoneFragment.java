/*
 * Shows a full-screen web page for binding a phone and reports its outcome when the fragment is
 * destroyed. The page calls onResult through the bindPhoneCallback JavaScript interface, which
 * stores a code and message and then closes the page. onDestroy hands them to the result listener
 * held by ActivityStack. If the page never calls back, the preset cancel code and message are
 * reported.
 */
package cn.m4399.operate.main.bindphone;

import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.ActivityStack;
import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.component.HtmlFullScreenFragment;

/** Bind phone page */
public class BindPhoneFragment extends HtmlFullScreenFragment {
    static final int ALREADY_BOUND_CODE = 201;
    private static final int RESULT_BOUND = 2;
    private static final int RESULT_DEFAULT_CANCEL = -2;
    private int resultCode = RESULT_DEFAULT_CANCEL;
    private String resultMessage = ResUtils.getString(ResUtils.stringId("m4399_ope_bind_phone_cancel_bind"));

    @Override
    public void onDestroy() {
        OpeResultListener listener = ActivityStack.instance().getResultListener();
        // Page code -2 becomes 1 and page code 2 becomes 0; any other code, such as 3, is passed
        // on unchanged.
        if (resultCode == RESULT_DEFAULT_CANCEL) {
            listener.onResult(1, resultMessage);
        } else if (resultCode == RESULT_BOUND) {
            listener.onResult(0, resultMessage);
        } else {
            listener.onResult(resultCode, resultMessage);
        }
        // The orientation is reset only while the fragment is still attached to an activity.
        if (getActivity() != null) {
            getActivity().setRequestedOrientation(OperateCenter.getInstance().getConfig().getOrientation());
        }
        super.onDestroy();
    }

    @JavascriptInterface
    @Keep
    public void onResult(int code, String message) {
        resultCode = code;
        resultMessage = message;
        finishPage();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        webView.addJsInterface(this, "bindPhoneCallback");

        setMode(1);

        super.onViewCreated(view, savedInstanceState);
    }
}
