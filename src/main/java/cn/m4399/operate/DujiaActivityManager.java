package cn.m4399.operate;

import android.app.Activity;
import android.support.annotation.Nullable;

/**
 * The exclusive module's operation activities: their pages, and the activity codes players use.
 */
public class DujiaActivityManager extends ExclusiveItems {
    private static final String CODE_URL = "https://m.sdk-api.example/openapiv2/exclusive-activity-code.html";

    private static final DujiaActivityManager INSTANCE = new DujiaActivityManager();

    public static DujiaActivityManager getInstance() {
        return INSTANCE;
    }

    public boolean hasActivities() {
        return hasItems();
    }

    /**
     * Opens the activity's page in the game box, or its web page.
     */
    public void openActivity(Activity activity, String id) {
        // A non-numeric id opens as activity 0, but the page is still looked up by the raw id.
        int activityId;
        try {
            activityId = Integer.parseInt(id);
        } catch (NumberFormatException e) {
            activityId = 0;
        }
        boolean inBox = ActivityUtils.isGameBoxMode();
        // The event is reported only when the page opened, keyed by whether the game box mode was
        // on.
        if (new ActionRouter().toActivityDetail(activityId, pageOf(id)).open(activity)) {
            StatsReporter.report(inBox ? EventKeys.ACTIVITY_YXH : EventKeys.ACTIVITY_WAP);
        }
    }

    public void checkActivityCode(String id, String code, @Nullable OpeResultListener listener) {
        checkCode(CODE_URL, id, code, listener);
    }
}
