package cn.m4399.operate.extension.index;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Keep;
import android.webkit.JavascriptInterface;

/**
 * The page's "CommitComplaintsSuccess" object: the complaint page calls onCommitSuccess once the
 * complaint is sent, and the listener hears of it on the main thread.
 */
public class ComplaintsJSHandler {
    private CompletionListener listener;

    public void setListener(CompletionListener listener) {
        this.listener = listener;
    }

    @Keep
    @JavascriptInterface
    public void onCommitSuccess() {
        // JavascriptInterface methods run on a WebView background thread, so the listener is
        // reached through the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The listener is read when the post runs, so one cleared in the meantime hears
                // nothing.
                if (listener != null) {
                    listener.onCompleted();
                }
            }
        });
    }

    public interface CompletionListener {
        void onCompleted();
    }
}
