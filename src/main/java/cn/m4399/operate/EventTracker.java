/*
 * Collects details of a failed request or screen through chained setters, then report posts them
 * asynchronously to a fixed endpoint. Each put method writes one key of the details map, so a
 * later call on the same key replaces the earlier value. report wraps the details as JSON, adds
 * the action, a millisecond timestamp and the device ID, and only logs the server's reply.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import cn.m4399.operate.support.network.HttpRequest2;

/**
 * To report errors happened by server rejects, JSON malformed or other exceptions.
 */
public class EventTracker {
    private static final String reportUrl = "https://reports.example/playtime/report_error.html";

    private String action;
    private Object params;
    private final Map<String, String> details = new HashMap<>();

    public EventTracker setAction(String action) {
        this.action = action;
        return this;
    }

    public EventTracker putEntry(String entry) {
        details.put("entry", entry);
        return this;
    }

    /**
     * Shares the "errorResponse" key with putThrowable; whichever runs last wins.
     */
    public EventTracker putErrorResponse(String errorResponse) {
        details.put("errorResponse", errorResponse);
        return this;
    }

    public EventTracker putUrl(String url) {
        details.put("url", url);
        return this;
    }

    public EventTracker putBlankValue(String blank) {
        details.put("", blank);
        return this;
    }

    public EventTracker setParams(Object params) {
        this.params = params;
        return this;
    }

    public EventTracker putStatusCode(int status) {
        details.put("statusCode", String.valueOf(status));
        return this;
    }

    public EventTracker putThrowable(Throwable throwable) {
        // Stores the throwable's toString, its class name and message, not the stack trace.
        details.put("errorResponse", throwable.toString());
        return this;
    }

    public EventTracker putIntent(Intent intent) {
        // A null intent adds nothing, and extras are recorded only when the intent has them.
        if (null != intent) {
            if (null != intent.getExtras()) {
                details.put("intentExtras", intent.getExtras().toString());
            }
            details.put("package", intent.getPackage());
        }

        return this;
    }

    public EventTracker putFragment(Fragment fragment) {
        if (null != fragment) {
            // Like putActivity, overwrites any "entry" set by putEntry with the simple class name.
            details.put("entry", fragment.getClass().getSimpleName());
        }

        return this;
    }

    public EventTracker putActivity(Activity activity) {
        if (null != activity) {
            details.put("entry", activity.getClass().getSimpleName());
        }

        return this;
    }

    public void report() {
        // Main params
        Map<String, String> main = new HashMap<>();
        main.put("action", action);
        main.put("timestamp", String.valueOf(System.currentTimeMillis()));

        // The device ID comes from the shared ActivityStack singleton, so it reflects whatever
        // init or setDeviceId last stored.
        main.put("device", ActivityStack.getInstance().getDeviceId());

        // Details of body
        JSONObject detail = new JSONObject(details);
        try {
            if (null != params) {
                // params is added after the details map is wrapped, so it nests under its own
                // "params" key next to the string details.
                detail.put("params", params);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        main.put("detail", detail.toString());

        // Report http directly
        HttpRequest2.post()
                .setUrl(reportUrl)
                .addBodyParams(main)
                .executeAsync(JsonResponse.class, new Callback<JsonResponse>() {
                    @Override
                    public void onResult(Response2<JsonResponse> response) {
                        // The reply is only logged; failures are neither retried nor passed back
                        // to the caller.
                        Logger.debugLog("Report SDK exception: %s", response.toString());
                    }
                });
    }
}
