/*
 * Shows maintenance content as HTML in a dialog whose cancelable flag and close action both follow
 * showActions. Link taps inside the page never navigate the web view; they are sent out as view
 * intents for other apps to open.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.view.View;
import android.webkit.WebView;

import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.HtmlDialog;
import cn.m4399.operate.support.component.webview.AlWebViewClient;

/**
 * Maintenance mode dialog.
 */
class MaintainDialog extends HtmlDialog {
    private final boolean showActions;

    /**
     * showActions is passed to setCancelable as well as kept for initData, so a dialog without
     * actions is built with setCancelable(false).
     */
    MaintainDialog(@NonNull Activity activity, String html, String title,
                   boolean showActions) {
        super(activity, html, 2,
              new AbsDialog.DialogParams()
                      .setThemeRes(ResUtils.styleId("m4399.Theme.Dialog.Base"))
                      .setLayoutRes(ResUtils.layoutId("m4399_ope_maintain_dialog"))
                      .setWidthRes(ResUtils.dimenId("m4399_dialog_width_medium"))
                      .setTitle(title)
                      .setCancelable(showActions));

        this.showActions = showActions;
    }

    @Override
    protected void initData() {
        super.initData();

        // Set after super.initData(), so this client replaces any client set there.
        webView.setWebViewClient(new AlWebViewClient(getContext(), webView) {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Each URL first goes to whatever app handles ACTION_VIEW for it. Only when none
                // is found is the activity com.android.browser.BrowserActivity named explicitly.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    MaintainDialog.this.getContext().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
                    try {
                        MaintainDialog.this.getContext().startActivity(intent);
                    } catch (ActivityNotFoundException ignored) {
                        // Neither an app nor the stock browser takes the link: it stays unopened.
                    }
                }

                // Returning true for every URL keeps the page itself from navigating, whether or
                // not an activity was started.
                return true;
            }
        });

        // Without actions, the action view keeps its current visibility and no click handler is
        // attached to it.
        if (showActions) {
            // Show action button.
            setVisibleOrInvisible(ResUtils.viewId(""), true);
            setClickListener(ResUtils.viewId(""), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
    }
}
