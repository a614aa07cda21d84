/*
 * Bridges JavaScript calls from a customer service web page to native actions. Each bridge method
 * that acts on the UI only builds a Message with a code in what and posts it to a Handler on the
 * main looper, because WebView bridge calls arrive on a background thread. The codes are: 0 focus
 * the input, 1 open feedback, 2 back to game, 3 open a page, 4 dial. device() is the exception and
 * answers directly. The handler switches on the code and does nothing if the activity or the
 * question EditText is null. The feedback code loads a complaintAdd URL through ComplaintHelper
 * and opens FeedbackFragment with it.
 */
package cn.m4399.operate.extension.ics;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.widget.EditText;

import cn.m4399.operate.ActivityStack;
import cn.m4399.operate.Callback;
import cn.m4399.operate.Response2;
import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.extension.index.UrlUtils;
import cn.m4399.operate.extension.index.UserCenterHelper;
import cn.m4399.operate.support.app.HtmlFragment;

/**
 * JS interface injected into the customer service WebView.
 */
@Keep
public class CustomerServiceJs {
    private final FragmentActivity fragmentActivity;
    /**
     * Each bridge call replaces this with a fresh Message; the handler reads its own msg argument,
     * not this field.
     */
    private Message message;
    private final EditText edtQuestion;
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            // Both must be present even for codes that never touch the EditText, such as 2 and 4.
            if (fragmentActivity == null || edtQuestion == null) {
                return;
            }
            if (msg.what == 0) {
                showSoftInputFromWindow();
            } else if (msg.what == 1) {
                CustomerServiceJs.this.showFeedbackFullScreenDialog();
            } else if (msg.what == 2) {
                // 先发送广播，再关闭服务中心页面
                UserCenterHelper.sendCloseBroadcast(fragmentActivity);
                fragmentActivity.finish();
            } else if (msg.what == 3) {
                HtmlFragment.builder()
                        .fragment(HtmlFullScreenFragment.class)
                        .url((String) msg.obj)
                        .start(fragmentActivity, OperateActivity.class);
            } else if (msg.what == 4) {
                // obj is the string given to makePhone; for example "12345" becomes tel:12345, and
                // ACTION_DIAL opens the dialer with that number filled in rather than placing the
                // call.
                Uri uri = Uri.parse("tel:" + msg.obj);
                Intent i = new Intent(Intent.ACTION_DIAL, uri);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                fragmentActivity.startActivity(i);
            }
        }
    };

    public CustomerServiceJs(FragmentActivity activity, EditText publicQuestionView) {
        this.fragmentActivity = activity;
        this.edtQuestion = publicQuestionView;
    }

    /**
     * Runs on the main thread through code 1. Title and URL come from the server, and the SDK
     * version is appended as a query parameter before FeedbackFragment opens inside
     * OperateActivity.
     */
    private void showFeedbackFullScreenDialog() {
        ComplaintHelper.loadComplaintUrl(
                fragmentActivity, ComplaintHelper.TYPE_COMPLAINT_ADD,
                new Callback<ComplaintHelper.ComplaintInfo>() {
                    @Override
                    public void onResult(Response2<ComplaintHelper.ComplaintInfo> response) {
                        ComplaintHelper.ComplaintInfo info = response.data();
                        HtmlFragment.builder()
                                .fragment(FeedbackFragment.class)
                                .title(info.title)
                                .url(UrlUtils.appendParam(
                                        info.url,
                                        "sdk_version=" + ActivityStack.getVersion()
                                ))
                                .start(fragmentActivity, OperateActivity.class);
                    }
                });
    }

    @JavascriptInterface
    public void backToGame() {
        // Code 2: the handler sends the close broadcast and then finishes the hosting activity.
        message = new Message();
        message.what = 2;
        handler.sendMessage(message);
    }

    @JavascriptInterface
    public String device() {
        // Answered on the bridge thread instead of through the handler, since it touches no views.
        return ActivityStack.instance().getDeviceId();
    }

    /**
     * Hides the keyboard for the question field and moves the cursor to position 0; does nothing
     * when there is no field.
     */
    void hideSoftInputFromWindow() {
        if (edtQuestion == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) edtQuestion.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(edtQuestion.getWindowToken(), 0);
        }
        edtQuestion.setSelection(0);
    }

    @JavascriptInterface
    public void inputQuestion() {
        message = new Message();
        message.what = 0;
        handler.sendMessage(message);
    }

    @JavascriptInterface
    public void makePhone(String value) {
        message = new Message();
        message.what = 4;
        message.obj = value;
        handler.sendMessage(message);
    }

    /**
     * Reached through code 0. The field is made focusable in touch mode so requestFocus can take
     * focus. The cursor goes after the last character, then the input method is asked to show the
     * keyboard.
     */
    void showSoftInputFromWindow() {
        if (edtQuestion == null) {
            return;
        }
        edtQuestion.setFocusable(true);
        edtQuestion.setFocusableInTouchMode(true);
        edtQuestion.requestFocus();
        edtQuestion.setSelection(edtQuestion.length());

        InputMethodManager imm = (InputMethodManager) edtQuestion.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(edtQuestion, 0);
        }
    }

    @JavascriptInterface
    public void startFeedback() {
        message = new Message();
        message.what = 1;
        handler.sendMessage(message);
    }

    @JavascriptInterface
    public void startPage(String value) {
        message = new Message();
        message.what = 3;
        message.obj = value;
        handler.sendMessage(message);
    }
}
