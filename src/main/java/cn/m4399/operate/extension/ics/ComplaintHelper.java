/*
 * Fetches a complaint page's title and URL from a game-URL API and opens it. loadComplaintUrl
 * shows a loading dialog and posts the type, device id, user state and a top_bar flag. When the
 * reply arrives it dismisses the dialog, then either passes a successful response to the caller's
 * callback or shows the error message as a toast. showReportDialog uses it with the "complaint"
 * type and shows the result in a ReportViolationDialog, with the SDK version appended to the URL.
 * ComplaintInfo parses the reply and decides whether it succeeded.
 */
package cn.m4399.operate.extension.ics;

import android.app.Activity;

import cn.m4399.operate.ActivityStack;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.Callback;
import cn.m4399.operate.Response2;
import cn.m4399.operate.Toaster2;
import cn.m4399.operate.extension.index.ReportViolationDialog;
import cn.m4399.operate.extension.index.UrlUtils;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.network.HttpRequest2;
import cn.m4399.operate.support.network.ResponseParser;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ComplaintHelper {
    /**
     * Type value that asks for the page where a new complaint is submitted; CustomerServiceJs
     * sends it when opening its feedback page.
     */
    public static final String TYPE_COMPLAINT_ADD = "complaintAdd";
    public static final String TYPE_COMPLAINT = "complaint";
    private static final String GAME_URL_API = "https://m.api.example/openapiv2/game-geturl.html";

    /**
     * extraParams goes to the dialog unchanged, which adds its entries to the JSON it hands the
     * page.
     */
    public static void showReportDialog(final Activity activity, final Map<String, String> extraParams) {
        loadComplaintUrl(
                activity, TYPE_COMPLAINT,
                new Callback<ComplaintInfo>() {
                    @Override
                    public void onResult(Response2<ComplaintInfo> response) {
                        // Reached only on success, because loadComplaintUrl forwards nothing else
                        // to this callback.
                        ComplaintInfo info = response.data();
                        new ReportViolationDialog(
                                activity,
                                extraParams,
                                info.title,
                                UrlUtils.appendParam(info.url, "sdk_version=" + ActivityStack.getVersion())
                        ).show();
                    }
                });

    }

    public static void loadComplaintUrl(Activity activity, String type, final Callback<ComplaintInfo> callback) {
        final ProgressDialog loading = new ProgressDialog(activity, ResUtils.string("m4399_ope_loading"));
        loading.show();
        Map<String, String> params = new HashMap<>();
        params.put("type", type); // complaint/complaintAdd
        params.put("device", ActivityStack.instance().getDeviceId());
        params.put("state", ActivityStack.instance().getUser().state);
        params.put("top_bar", "1");

        HttpRequest2
                .post()
                .setUrl(GAME_URL_API)
                .addBodyParams(params)
                .executeAsync(ComplaintInfo.class, new Callback<ComplaintInfo>() {
                    @Override
                    public void onResult(Response2<ComplaintInfo> response) {
                        // Dismissed before the branch, so the spinner goes away on failure as well
                        // as on success.
                        loading.dismiss();
                        if (response.success()) {
                            callback.onResult(response);
                        } else {
                            // On failure the caller's callback never runs, so the toast is the
                            // only outcome.
                            Toaster2.show(response.message());
                        }
                    }
                });
    }

    public static class ComplaintInfo implements ResponseParser {
        public String title;
        public String url;

        @Override
        public boolean isSuccess(int code, JSONObject data) {
            // Success is read from the "code" field inside the JSON body, not from the int
            // argument; a missing field reads as 0 and counts as failure.
            return data.optInt("code") == 200;
        }

        @Override
        public void parseBody(JSONObject data) {
            // Missing fields become empty strings rather than null.
            title = data.optString("title", "");
            url = data.optString("url", "");
        }
    }
}
