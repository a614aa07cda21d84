/*
 * Sends periodic play-time reports once a purchase is confirmed. CheckFragment sets the URL and
 * uid from the paid-check reply, then calls startReporting. That schedules a POST every
 * REPORT_INTERVAL_SECONDS on a single background thread.
 */
package cn.m4399.operate.flavor.pad;

import android.app.KeyguardManager;
import android.content.Context;
import android.text.TextUtils;

import cn.m4399.operate.ActivityUtils;
import cn.m4399.operate.support.network.HttpRequest2;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

class PurchaseReporter {

    /**
     * Serves as both the schedule period and the "duration" value sent, so each post accounts for
     * one 6-second interval.
     */
    private static final int REPORT_INTERVAL_SECONDS = 6;

    private String reportUrl, uid;

    void setReportUrl(String reportUrl) {
        this.reportUrl = reportUrl;
    }

    void setUid(String uid) {
        this.uid = uid;
    }

    public void startReporting(final Context context) {
        // With no URL, no executor is created at all.
        if (TextUtils.isEmpty(reportUrl)) {
            return;
        }

        // A new one-thread scheduler is created per call. The first post comes after 6 seconds,
        // then one follows every 6 seconds.
        ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(1);

        scheduledExecutorService.scheduleAtFixedRate(new Runnable() {

            @Override
            public void run() {
                // A skipped tick sends nothing, so time spent locked or offline is not reported.
                if (shouldSkipReport(context)) {
                    return;
                }
                Map<String, String> params = new HashMap<String, String>();
                params.put("uid", uid);
                params.put("duration", String.valueOf(REPORT_INTERVAL_SECONDS));
                // Read from CheckActions at each tick, so it reflects the latest saveGamePackage.
                params.put("packag", CheckActions.gamePackage);

                if (!TextUtils.isEmpty(reportUrl)) {
                    HttpRequest2
                            .post()
                            .setUrl(reportUrl)
                            .addBodyParams(params)
                            .execute();
                }

            }
        }, REPORT_INTERVAL_SECONDS, REPORT_INTERVAL_SECONDS, TimeUnit.SECONDS);
    }

    private boolean shouldSkipReport(Context context) {
        KeyguardManager km = (KeyguardManager) context
                .getSystemService(Context.KEYGUARD_SERVICE);
        // inKeyguardRestrictedInputMode is true while the lock screen is shown.
        boolean isLocked = km.inKeyguardRestrictedInputMode();
        return !ActivityUtils.isNetworkConnected()
                || isLocked || TextUtils.isEmpty(uid)
                || TextUtils.isEmpty(reportUrl);
    }

}
