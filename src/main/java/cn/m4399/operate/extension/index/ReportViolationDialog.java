/*
 * Web dialog for reporting a violation, opened by ComplaintHelper.showReportDialog with a
 * server-given URL and title. It registers itself with the page under two JavaScript names.
 * Through them, arg hands the page a JSON object of game key, user state and the caller's extra
 * parameters, and onCommitSuccess sends the close broadcast once a report is submitted. Its
 * navigation bar has a back arrow, a customer service icon that opens the configured service page
 * when enabled, and a return-to-game text that also sends the close broadcast.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.view.View;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.ActivityStack;
import cn.m4399.operate.ConfigModel;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.component.HtmlFullScreenFragment54;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.extension.ics.CustomerServiceFragment;
import cn.m4399.operate.extension.ics.CustomerServiceFragment54;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.NavigationBar;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONStringer;

public class ReportViolationDialog extends BaseHtmlCloseDialog {
    private final Map<String, String> extraParams;
    private final String title;

    public ReportViolationDialog(@NonNull Activity activity,
                                 Map<String, String> extraParams,
                                 String title,
                                 String targetUrl) {
        // false is the closable flag the base passes to UserCenterHelper for padding.
        super(
                activity,
                false,
                targetUrl,
                NavigationBar.NAV_OUTSIDE,
                new AbsDialog.DialogParams()
                        .setLayoutRes(ResUtils.layout("m4399_ope_uc_general_html")));
        this.extraParams = extraParams;
        this.title = title;
    }

    @Keep
    @JavascriptInterface
    public String arg() {
        // Example: with extraParams {"role":"12"} the page gets an object holding game_key, state
        // and "role":"12". A null map adds nothing, and entries follow the map's iteration order.
        try {
            // game_key、state 及额外参数
            JSONStringer stringer = new JSONStringer().object();

            stringer.key("game_key").value(OperateCenter.getInstance().getConfig().getGameKey());
            stringer.key("state").value(ActivityStack.instance().getUser().state);
            if (extraParams != null) {
                for (String key : extraParams.keySet()) {
                    stringer.key(key).value(extraParams.get(key));
                }
            }

            stringer.endObject();

            return stringer.toString();
        } catch (JSONException e) {
            return "";
        }
    }

    @Override
    protected void initData() {
        super.initData();

        // One object serves both names, so a page calling either reportViolationNatives or
        // CommitComplaintsSuccess reaches arg and onCommitSuccess. @Keep stops shrinking tools
        // from removing or renaming these methods.
        webView.addJsInterface(this, "reportViolationNatives");
        webView.addJsInterface(this, "CommitComplaintsSuccess");

        new NavigationBar(findViewById(ResUtils.id("m4399_ope_id_ll_container")))
                .setReturnListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                })
                .setTitle(title)
                .addActions(
                        ResUtils.layout("m4399_ope_extension_nav_tools_iv_text"),
                        new NavigationBar.ViewClickAction(
                                ResUtils.id("m4399_ope_id_iv_service"),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        ConfigModel.CustomerConfig cc = ActivityStack.instance().getConfig().customer;
                                        // Nothing happens when customer service is disabled in the
                                        // config.
                                        if (cc.enabled) {
                                            String url = cc.enterUrl;
                                            HtmlFullScreenFragment54
                                                    .newBuilder()
                                                    .fragment(url.contains("https://m.api.example/openapiv2/")
                                                            ? CustomerServiceFragment.class : CustomerServiceFragment54.class)
                                                    .titleRes(Integer.valueOf(ResUtils.string("m4399_ope_index_customer_service_web_title")))
                                                    .url(url)
                                                    .start(getOwnerActivity(), OperateActivity.class);
                                        }
                                    }
                                }),
                        new NavigationBar.ViewClickAction(
                                ResUtils.id("m4399_ope_id_tv_to_game"),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        returnToGame();
                                    }
                                }));
    }

    @Keep
    @JavascriptInterface
    public void onCommitSuccess() {
        // Called by the page after a successful submission; sends the same close broadcast as the
        // return-to-game text.
        returnToGame();
    }
}
