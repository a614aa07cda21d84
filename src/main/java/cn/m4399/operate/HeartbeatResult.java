/*
 * Parses the anti-addiction heartbeat reply. isSuccess accepts a body only when its code is 100 or
 * 200–203 and it has a "result" object, and parseBody hands the body to parse. parse fills the
 * scalar fields and builds each dialog only when its key holds an object. Follow-up popups under
 * "params" are built by parseEntity according to their "popup_type" and kept by id, and
 * CountdownConfig reads the bubble steps of the countdown. Callers read the public fields directly
 * once parsing is done.
 */
package cn.m4399.operate;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import cn.m4399.operate.support.network.ResponseParser;

/**
 * The "result" of the anti-addiction heartbeat, and of the checks that run through it (login
 * verify, real-name refresh, re-check). The server code decides what is done with it (see
 * AccountStatus); the dialogs it carries are null when absent.
 */
public class HeartbeatResult implements ResponseParser {
    public String token = "";
    public int interval;
    public boolean ignoreFailure;

    /**
     * Each of these stays null unless its key holds a JSON object, and a later parse without that
     * key keeps the earlier value.
     */
    public NoticeInfo dialog;
    public PageConfig authDialog;
    public ManualAuthInfo reviewDialog;
    public PopupConfig popup;
    public BubbleInfo bubble;

    public NoticeInfo countdownDialog;
    public CountdownConfig countdown;
    public int countdownDuration;

    /**
     * Follow-up popups by their popup id, each parsed by its "popup_type".
     */
    public Map<String, Object> params = new HashMap<>();

    @Override
    public boolean isSuccess(int httpCode, JSONObject body) {
        // The HTTP status is not consulted. For example, code 201 with a result object succeeds,
        // while code 200 without one fails.
        int code = body.optInt("code");
        return (code == 100 || code == 200 || code == 201 || code == 202 || code == 203)
                && body.optJSONObject("result") != null;
    }

    @Override
    public void parseBody(JSONObject body) {
        parse(body);
    }

    public void parse(JSONObject json) {
        // A null body leaves every field as it was.
        if (json == null) {
            return;
        }
        // optString and optInt give "" and 0 for an absent key, so these are overwritten on every
        // parse.
        token = json.optString("token");
        interval = json.optInt("interval");
        // True only when "ignore_failure" is exactly 1; any other number, or an absent key, gives
        // false.
        ignoreFailure = json.optInt("ignore_failure") == 1;

        // The variable o is reused for each optional object, so each block tests only the key it
        // has just read.
        JSONObject o = json.optJSONObject("dialog");
        if (o != null) {
            dialog = new NoticeInfo();
            dialog.parse(o);
        }
        o = json.optJSONObject("auth_dialog");
        if (o != null) {
            authDialog = new PageConfig();
            authDialog.parseBody(o);
        }
        o = json.optJSONObject("review_dialog");
        if (o != null) {
            reviewDialog = new ManualAuthInfo();
            reviewDialog.parse(o);
        }
        o = json.optJSONObject("popup");
        if (o != null) {
            popup = new PopupConfig();
            popup.parseBody(o);
        }
        o = json.optJSONObject("bubble");
        if (o != null) {
            bubble = new BubbleInfo();
            bubble.parse(o);
        }
        o = json.optJSONObject("countdown_dialog");
        if (o != null) {
            countdownDialog = new NoticeInfo();
            countdownDialog.parse(o);
        }
        o = json.optJSONObject("countdown");
        if (o != null) {
            countdown = new CountdownConfig();
            countdown.parse(o);
        }
        countdownDuration = json.optInt("countdown_duration");

        // Entries add up in params across parses. A value that is not an object, or has an unknown
        // popup_type, is skipped: {"p1":{"popup_type":"toast"}} adds nothing.
        JSONObject popups = json.optJSONObject("params");
        if (popups != null) {
            Iterator<String> keys = popups.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object entity = parseEntity(popups.optJSONObject(key));
                if (entity != null) {
                    params.put(key, entity);
                }
            }
        }
    }

    /**
     * Returns one of five classes as Object, so readers of params must check the class, for
     * example instanceof DestroyWarnInfo for a "destroy" popup. A missing popup_type reads as ""
     * and falls to default.
     */
    private static Object parseEntity(JSONObject json) {
        if (json == null) {
            return null;
        }
        switch (json.optString("popup_type")) {
            case "dialog":
                NoticeInfo notice = new NoticeInfo();
                notice.parse(json);
                return notice;
            case "auth":
                PageConfig page = new PageConfig();
                page.parseBody(json);
                return page;
            case "review":
                ManualAuthInfo review = new ManualAuthInfo();
                review.parse(json);
                return review;
            case "destroy":
                DestroyWarnInfo warn = new DestroyWarnInfo();
                warn.parse(json);
                return warn;
            case "bubble":
                BubbleInfo bubble = new BubbleInfo();
                bubble.parse(json);
                return bubble;
            default:
                return null;
        }
    }

    /**
     * The countdown before play ends: a bubble at each step (seconds left), then the dialog.
     */
    public static class CountdownConfig {
        /**
         * The seconds left at which a bubble shows, in the array's order; an entry that is not a
         * number reads as 0.
         */
        public List<Integer> steps = new ArrayList<>();
        public Map<Integer, BubbleInfo> bubbles = new HashMap<>();

        /**
         * parse above calls this only with a non-null object.
         */
        void parse(JSONObject json) {
            JSONArray array = json.optJSONArray("steps");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    steps.add(array.optInt(i));
                }
            }
            JSONObject map = json.optJSONObject("bubbles");
            if (map != null) {
                Iterator<String> keys = map.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    BubbleInfo bubble = new BubbleInfo();
                    bubble.parse(map.optJSONObject(key));
                    // Keys must be decimal integers, so "60" maps to 60; any other key throws
                    // NumberFormatException out of the heartbeat parse.
                    bubbles.put(Integer.parseInt(key), bubble);
                }
            }
        }
    }
}
