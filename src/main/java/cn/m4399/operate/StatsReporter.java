/*
 * Sends numbered usage events to the stats server as GET query parameters, and hands named marks
 * to EventKeys.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.network.HttpRequest2;
import cn.m4399.operate.support.network.HttpResponse2;

/**
 * Counts user actions: numbered events (with optional JSON details) and named marks go to the
 * stats server; answers are ignored.
 */
public class StatsReporter {
    private static final String STATS_URL = "https://stats.example/c.jpg";

    public static void report(int event) {
        // Null details leave the details parameter out of the request.
        report(event, null);
    }

    public static void record(int event) {
        report(event);
    }

    public static void report(int event, String details) {
        // With no config yet, the game key is sent empty, so a report still goes out.
        OperateConfig config = OperateCenter.getInstance().getConfig();
        HttpRequest2 request = HttpRequest2.get()
                .setUrl(STATS_URL)
                .addQueryParam("time", String.valueOf(System.currentTimeMillis()))
                .addQueryParam("sdk_version", ActivityStack.getVersion())
                .addQueryParam("game_key", config == null ? "" : config.getGameKey())
                .addQueryParam("event", String.valueOf(event))
                .addQueryParam("udid", ActivityStack.getInstance().getDeviceToken())
                .addQueryParam("platform", "android");
        if (details != null) {
            request.addQueryParam("details", details);
        }
        // Runs asynchronously with an empty callback, so a failed report is neither retried nor
        // surfaced.
        request.executeAsync(new Callback<HttpResponse2>() {
            @Override
            public void onResult(Response2<HttpResponse2> response) {
            }
        });
    }

    /**
     * Chosen over report(int) by argument type alone: an int is an event sent from here, a String
     * is a mark handed on.
     */
    public static void report(String mark) {
        EventKeys.reportMark(mark);
    }
}
