/*
 * Asks the server for a bind-phone page address and opens it, or asks whether the current user
 * already has a phone bound. Both methods post the user's state from ActivityStack asynchronously
 * and turn the reply code into a listener code: 2 for already bound and 3 for other errors. When a
 * page address comes back, the outcome is reported later by BindPhoneFragment through the listener
 * held by ActivityStack, not through the listener passed in here.
 */
package cn.m4399.operate.main.bindphone;

import android.app.Activity;

import cn.m4399.operate.ActivityStack;
import cn.m4399.operate.ActivityUtils;
import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.JsonResponse;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.Response2;
import cn.m4399.operate.Callback;
import cn.m4399.operate.component.HtmlFullScreenFragment54;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.network.HttpRequest2;

import java.util.HashMap;
import java.util.Map;

/** API that fetch bind-phone page url and query isBound or not  */
public class BindPhoneHelper {
    private static final String GET_URL_API = "https://api.gamesdk.example/openapiv2/oauth-geturl.html";
    private static final String BIND_PHONE_TYPE = "SAFE_BIND_PHONE";
    private static final String USER_INFO_CHECK_API = "https://api.gamesdk.example/openapiv2/oauth-userInfoCheck.html";


    public static void requestBindPhone(final Activity activity, final OpeResultListener listener) {
        // When the activity is inactive the call ends here and the listener is not told.
        if (!ActivityUtils.isActive(activity)) {
            // when activity is finished, stop loading
            return;
        }
        final ProgressDialog dialog = new ProgressDialog(activity, ResUtils.stringId("m4399_ope_loading"));
        dialog.show();

        Map<String, String> params = new HashMap<>();
        params.put("device", ActivityStack.instance().getDeviceId());
        params.put("state", ActivityStack.instance().getUserInfo().state);
        params.put("type", BIND_PHONE_TYPE);
        HttpRequest2.post().setUrl(GET_URL_API).addBodyParams(params).executeAsync(JsonResponse.class, new Callback<JsonResponse>() {
            @Override
            public void onResult(Response2<JsonResponse> response) {
                // The dialog is closed first, so every reply branch leaves it closed.
                dialog.dismiss();
                if (response.getCode() == 200) {
                    // On 200 the JSON field url is opened in BindPhoneFragment inside
                    // OperateActivity, and the listener passed in is not called on this path.
                    HtmlFullScreenFragment54.builder()
                            .fragment(BindPhoneFragment.class)
                            .url(response.getData().getJson().optString("url"))
                            .requestCode(2)
                            .start(activity, OperateActivity.class);
                } else if (response.getCode() == BindPhoneFragment.ALREADY_BOUND_CODE){
                    listener.onResult(2, ResUtils.getString(ResUtils.stringId("m4399_ope_bind_phone_has_bound")));
                } else {
                    listener.onResult(3, ResUtils.getString(ResUtils.stringId("m4399_network_error_normal")));
                }
            }
        });
    }

    public static void queryBindStatus(final OpeResultListener listener) {
        Map<String, String> params = new HashMap<>();
        params.put("state", ActivityStack.instance().getUserInfo().state);
        HttpRequest2.post().setUrl(USER_INFO_CHECK_API).addBodyParams(params).executeAsync(JsonResponse.class, new Callback<JsonResponse>() {
            @Override
            public void onResult(Response2<JsonResponse> response) {
                if (response.getCode() == 200) {
                    // Only the string 1 counts as bound; a missing field reads as empty and gives
                    // 0.
                    boolean isBind = "1".equals(response.getData().getJson().optString("bind_phone"));
                    listener.onResult(isBind ? 2 : 0, response.getMessage());
                } else if (response.getCode() == 606) {
                    // Server code 606 is passed on as listener code 6; every other non-200 code
                    // becomes 3, and the server message is kept in both cases.
                    listener.onResult(6, response.getMessage());
                } else {
                    listener.onResult(3, response.getMessage());
                }
            }
        });
    }

}
