package cn.com.chinatelecom.account.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import cn.com.chinatelecom.account.api.ApiConstants;
import cn.com.chinatelecom.account.api.report.LogCache;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * Stand-in for the China Telecom account SDK's entry class. It shows no auth page and reaches no
 * carrier: once inited, opening the auth page answers at once as a user tapping "login" would, with
 * a fresh access code and auth code; before init it answers a failure. Each answer is logged per
 * request id through LogCache.
 */
public class CtAuth {

    static final int RESULT_NOT_INITED = 80000;
    private static final long EXPIRES_SECONDS = 600;
    private static final CtAuth instance = new CtAuth();

    private String appId;

    private CtAuth() {
    }

    public static CtAuth getInstance() {
        return instance;
    }

    /**
     * traceLogger: the host's trace logger; the stand-in writes no trace.
     */
    public void init(Context context, String appId, String appSecret, Object traceLogger) {
        if (context != null) {
            ApiConstants.context = context.getApplicationContext();
        }
        this.appId = appId;
    }

    /**
     * The activity and both configs are ignored and no page is shown, unlike the SDK, whose auth
     * page waits for the user; here the listener is always called on the main thread with the
     * result already logged.
     */
    public void openAuthActivity(Activity activity, AuthPageConfig pageConfig, AuthViewConfig viewConfig,
                                 final ResultListener listener) {
        final String reqId = UUID.randomUUID().toString();
        LogCache.obtain(reqId).appendLog("openAuthActivity");
        final String json = buildResult(reqId);
        LogCache.handleResult(reqId, json, "");
        LogCache.scheduleFlush(reqId);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onResult(json);
            }
        });
    }

    /**
     * The stand-in opens no page, so there is none to close.
     */
    public void finishAuthActivity() {
    }

    /**
     * The pre-login answers as the gateway would for a SIM whose number it can't show: once inited,
     * result 0 with a masked placeholder number valid for EXPIRES_SECONDS; before init, a failure.
     */
    public void requestPreLogin(final ResultListener listener) {
        final String json;
        try {
            JSONObject o = new JSONObject();
            if (TextUtils.isEmpty(appId)) {
                o.put("result", RESULT_NOT_INITED).put("msg", "not inited");
            } else {
                o.put("result", 0).put("msg", "success").put("data", new JSONObject()
                        .put("number", "1**********").put("operatorType", "CT")
                        .put("expiredTime", EXPIRES_SECONDS));
            }
            json = o.toString();
        } catch (JSONException e) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onResult(json);
            }
        });
    }

    private String buildResult(String reqId) {
        try {
            JSONObject json = new JSONObject();
            json.put("reqId", reqId);
            if (TextUtils.isEmpty(appId)) {
                json.put("result", RESULT_NOT_INITED);
                json.put("msg", "not inited");
                return json.toString();
            }
            JSONObject data = new JSONObject();
            data.put("accessCode", UUID.randomUUID().toString().replace("-", ""));
            data.put("authCode", UUID.randomUUID().toString().replace("-", "").substring(0, 16));
            data.put("expiredTime", String.valueOf(EXPIRES_SECONDS));
            data.put("operatorType", "CT");
            json.put("result", 0);
            json.put("msg", "success");
            json.put("data", data);
            return json.toString();
        } catch (JSONException e) {
            return "{}";
        }
    }
}
