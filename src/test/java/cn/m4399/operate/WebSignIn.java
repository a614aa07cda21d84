package cn.m4399.operate;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.UUID;

import cn.m4399.operate.component.OperateActivity;

/**
 * The job tests' shared steps: inits the library, and signs a new account in as a user would, through the agreement, the
 * quick-login popup's web button and the login page, whose oauth-callback is handed to its
 * WebViewClient as the page would open it.
 */
final class WebSignIn {

    /**
     * The real sleep gives worker threads time to run, and idling the main looper then runs
     * whatever they posted to it. Waiting loops need both because the work crosses threads.
     */
    static void step() throws InterruptedException {
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Depth-first search that checks the root first and then the children in order. It returns the
     * first view of the type, or null if there is none.
     */
    static View find(View root, Class<?> type) {
        if (type.isInstance(root)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Inits the library for the game from a new activity, as a host does, and waits until it is. */
    static <A extends Activity> A init(Class<A> type, String gameKey, InitCallback host) throws InterruptedException {
        A activity = Robolectric.buildActivity(type).setup().get();
        OperateCenter.getInstance().setConfig(new OperateConfig().setGameKey(gameKey));
        OperateCenter.getInstance().init(activity, host);
        // Up to 200 steps, which is at least 10 seconds of real sleep, before the assert below
        // fails.
        for (int i = 0; i < 200 && !SdkInitializer.isInitialized(); i++) {
            step();
        }
        assertTrue(SdkInitializer.isInitialized());
        return activity;
    }

    /** The same, for a host that only waits for init. */
    static <A extends Activity> A init(Class<A> type, String gameKey) throws InterruptedException {
        return init(type, gameKey, new InitCallback() {
            @Override
            public void onInitFinished(boolean ok, User currentUser) {
            }
        });
    }

    /** A showing dialog that holds the view; others (the init's login popup) may have shown after it. */
    static Dialog showing(int viewId) {
        // Dismissed dialogs stay in the shown list, so isShowing is checked. The first match in
        // shown order wins.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(viewId) != null) {
                return dialog;
            }
        }
        return null;
    }

    /** Logs a new account in from the inited activity; the login ends once its listener is told. */
    static void signIn(Activity activity) throws InterruptedException {
        // A one-element array lets the anonymous listener set a flag that the page loop reads.
        final boolean[] done = new boolean[1];
        OperateCenter.getInstance().login(activity, new OperateCenter.OnLoginFinishedListener() {
            @Override
            public void onLoginFinished(boolean ok, int resultCode, User currentUser) {
                done[0] = true;
            }
        });
        // The first 8 characters of a random UUID give a fresh name on every run, e.g.
        // "u3f2a9c1b".
        onPages(activity, "u" + UUID.randomUUID().toString().substring(0, 8), done);
        assertTrue(OperateCenter.getInstance().isLogin());
    }

    /** Takes a login under way through its agreement, popup and login page as that new account, until done[0]. */
    static void onPages(Activity activity, String name, boolean[] done) throws InterruptedException {
        Dialog agreement = null;
        // The agreement dialog is remembered once clicked, so a dialog that is still showing is
        // not clicked again on every step.
        int positive = ResUtils.viewId("m4399_ope_id_btn_positive");
        for (int i = 0; i < 200 && !done[0]; i++) {
            step();
            Dialog dialog = showing(positive);
            if (dialog != agreement && dialog != null) {
                agreement = dialog;
                dialog.findViewById(positive).performClick();
            }
            // Each started activity is taken once. The popup page gets its web button clicked,
            // which should start the login page on a later step.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null) {
                continue;
            }
            Activity page = Robolectric.buildActivity(OperateActivity.class, next).setup().get();
            View quickWeb = page.findViewById(ResUtils.viewId("m4399_ope_id_btn_quick_web"));
            if (quickWeb != null) {
                quickWeb.performClick();
                continue;
            }
            // The login page's WebView is the one whose loaded URL carries the device parameter
            // sent back below.
            WebView webView = (WebView) find(page.getWindow().getDecorView(), WebView.class);
            Uri loaded = Uri.parse(shadowOf(webView).getLastLoadedUrl());
            String callback = "https://m.api.example/openapi/oauth-callback.html?device="
                    + Uri.encode(loaded.getQueryParameter("device"))
                    + "&username=" + Uri.encode(name) + "&password=secret";
            // The client is called directly, standing in for the page navigating to the callback,
            // since the test WebView runs no page.
            shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, callback);
        }
        assertTrue(done[0]);
    }

    private WebSignIn() {
    }
}
