/*
 * Holds every SDK config section as a fixed object that is filled in place. As a ResponseParser,
 * isSuccess decides whether a reply counts, and parseBody hands its object on to initConfigs.
 * initConfigs sends each section it finds to that section's parse method. Each parse method reads
 * its fields with the optX(key, current) form, so the current value is the fallback. The section
 * fields are final, so any reference taken to a section before a merge still sees the merged
 * values afterwards.
 */
package cn.m4399.operate;

import org.json.JSONArray;
import org.json.JSONObject;

import cn.m4399.operate.support.network.ResponseParser;

/**
 * The SDK config: conf.html gives the whole tree (its "result" object), func-switch.html then
 * switches parts of it through initConfigs. Every nested config exists from the start with its
 * defaults, and a field missing from a response keeps the value it had.
 */
public class ConfigModel implements ResponseParser {
    /**
     * Final and never replaced: a merge changes fields inside these objects rather than swapping
     * them.
     */
    public final BasicConfig basic = new BasicConfig();
    public final AppInfoConfig appInfo = new AppInfoConfig();
    public final GameConfig game = new GameConfig();
    public final GameBoxConfig gamebox = new GameBoxConfig();
    /**
     * The same object as gamebox, under the name the login code reads.
     */
    public final GameBoxConfig gameBox = gamebox;
    public final OauthConfig oauth = new OauthConfig();
    public final LoginConfig login = new LoginConfig();
    public final AssistConfig assist = new AssistConfig();
    public final StatisticsConfig statistics = new StatisticsConfig();
    public final FabConfig fab = new FabConfig();
    public final CouponConfig coupon = new CouponConfig();
    public final CustomerConfig customer = new CustomerConfig();
    public final MaintainConfig maintain = new MaintainConfig();
    /**
     * update, upgradeStat, pay, dujia and options all share SwitchConfig, so only their enabled
     * flag is read from the reply.
     */
    public final SwitchConfig update = new SwitchConfig();
    public final UpgradeConfig upgrade = new UpgradeConfig();
    public final SwitchConfig upgradeStat = new SwitchConfig();
    public final SwitchConfig pay = new SwitchConfig();
    public final SwitchConfig dujia = new SwitchConfig();
    public final SwitchConfig options = new SwitchConfig();
    public final FcmConfig fcm = new FcmConfig();
    public final HealthConfig health = new HealthConfig();

    @Override
    public boolean isSuccess(int httpCode, JSONObject body) {
        // All three checks must pass: HTTP 200, a body "code" of 200 and a "result" object. optInt
        // gives 0 for a missing code, so a body without one fails. For example, HTTP 200 with
        // {"code":500} is not a success.
        return httpCode == 200 && body != null && body.optInt("code") == 200
                && body.optJSONObject("result") != null;
    }

    @Override
    public void parseBody(JSONObject result) {
        // Performs the same merge as a func-switch reply, so a full reply also leaves absent
        // fields as they were.
        initConfigs(result);
    }

    /**
     * Merges a config object into this one. Only the sections and fields present are changed.
     */
    public void initConfigs(JSONObject json) {
        // A null object changes nothing, so the defaults or earlier merged values stay.
        if (json == null) {
            return;
        }
        // o is reused for each section. optJSONObject returns null when a key is missing or holds
        // something that is not an object, such as a string or an array. That section is then
        // skipped rather than reset.
        JSONObject o;
        if ((o = json.optJSONObject("basic")) != null) basic.parse(o);
        if ((o = json.optJSONObject("app_info")) != null) appInfo.parse(o);
        if ((o = json.optJSONObject("game")) != null) game.parse(o);
        if ((o = json.optJSONObject("gamebox")) != null) gamebox.parse(o);
        if ((o = json.optJSONObject("oauth")) != null) oauth.parse(o);
        if ((o = json.optJSONObject("login")) != null) login.parse(o);
        if ((o = json.optJSONObject("assist")) != null) assist.parse(o);
        if ((o = json.optJSONObject("statistics")) != null) statistics.parse(o);
        if ((o = json.optJSONObject("fab")) != null) fab.parse(o);
        if ((o = json.optJSONObject("coupon")) != null) coupon.parse(o);
        if ((o = json.optJSONObject("customer")) != null) customer.parse(o);
        if ((o = json.optJSONObject("maintain")) != null) maintain.parse(o);
        // The JSON keys do not always match the field names: "update" fills update, "upgrade_stat"
        // fills upgradeStat, and "app_info" fills appInfo.
        if ((o = json.optJSONObject("update")) != null) update.parse(o);
        if ((o = json.optJSONObject("upgrade")) != null) upgrade.parse(o);
        if ((o = json.optJSONObject("upgrade_stat")) != null) upgradeStat.parse(o);
        if ((o = json.optJSONObject("pay")) != null) pay.parse(o);
        if ((o = json.optJSONObject("dujia")) != null) dujia.parse(o);
        if ((o = json.optJSONObject("options")) != null) options.parse(o);
        if ((o = json.optJSONObject("fcm")) != null) fcm.parse(o);
        if ((o = json.optJSONObject("health")) != null) health.parse(o);
    }

    /**
     * A section that is only switched on or off.
     */
    public static class SwitchConfig {
        public boolean enabled;

        void parse(JSONObject o) {
            // optBoolean falls back to the current value when the key is absent. org.json also
            // reads the strings "true" and "false" as booleans.
            enabled = o.optBoolean("enabled", enabled);
        }
    }

    public static class BasicConfig {
        public String name = "";
        public String bodyUrl = "";

        void parse(JSONObject o) {
            // A missing key keeps the old value. A key present with an empty string does overwrite
            // it with "".
            name = o.optString("name", name);
            bodyUrl = o.optString("body_url", bodyUrl);
        }
    }

    public static class AppInfoConfig {
        public String appId = "";

        void parse(JSONObject o) {
            appId = o.optString("app_id", appId);
        }
    }

    public static class GameConfig {
        public String key = "";
        public String uin = "";
        public int gameId;
        public int forumId;
        public boolean hasForum;
        public String gameBoxUrl = "";

        void parse(JSONObject o) {
            key = o.optString("key", key);
            uin = o.optString("uin", uin);
            // A value that optInt cannot read as a number keeps the current gameId. A numeric
            // string such as "12" is read as 12.
            gameId = o.optInt("game_id", gameId);
            forumId = o.optInt("forum_id", forumId);
            hasForum = o.optBoolean("has_forum", hasForum);
            gameBoxUrl = o.optString("gamebox_url", gameBoxUrl);
        }
    }

    public static class GameBoxConfig {
        public int gameId;
        public int circleId;
        public String giftAction = "";
        public String giftWap = "";
        public String giftUrl = "";
        public String gameRaiders = "";
        public String raiderWap = "";
        public String circleAction = "";
        public String circleWap = "";
        /**
         * Toasts take the game box style.
         */
        public boolean assist;
        /**
         * Login and switching only go through the game box app.
         */
        public boolean required;
        /**
         * Login goes through the game box app when it is installed.
         */
        public boolean preferred;

        void parse(JSONObject o) {
            gameId = o.optInt("game_id", gameId);
            circleId = o.optInt("circle_id", circleId);
            giftAction = o.optString("gift_action", giftAction);
            giftWap = o.optString("gift_wap", giftWap);
            giftUrl = o.optString("gift_url", giftUrl);
            // The key "raiders_action" feeds gameRaiders, and "raiders_wap" feeds raiderWap.
            gameRaiders = o.optString("raiders_action", gameRaiders);
            raiderWap = o.optString("raiders_wap", raiderWap);
            circleAction = o.optString("circle_action", circleAction);
            circleWap = o.optString("circle_wap", circleWap);
            assist = o.optBoolean("assist", assist);
            required = o.optBoolean("required", required);
            preferred = o.optBoolean("preferred", preferred);
        }
    }

    public static class OauthConfig {
        public String clientId = "";

        void parse(JSONObject o) {
            clientId = o.optString("client_id", clientId);
        }
    }

    public static class LoginConfig {
        public boolean popupEnabled;
        public boolean popupAutoDismiss;
        public boolean restrictSwitch;

        void parse(JSONObject o) {
            // The key is "popup", not "popup_enabled".
            popupEnabled = o.optBoolean("popup", popupEnabled);
            popupAutoDismiss = o.optBoolean("popup_auto_dismiss", popupAutoDismiss);
            restrictSwitch = o.optBoolean("restrict_switch", restrictSwitch);
        }
    }

    /**
     * Network assist: when basic is on, the host in update is pinged, and the ping times are
     * graded against fluentPing and normalPing (ms).
     */
    public static class AssistConfig {
        public boolean basic;
        public String update = "";
        /**
         * These defaults of 100 and 300 ms stay in force until a reply carries fluent_ping or
         * normal_ping.
         */
        public int fluentPing = 100;
        public int normalPing = 300;

        void parse(JSONObject o) {
            basic = o.optBoolean("basic", basic);
            update = o.optString("update", update);
            fluentPing = o.optInt("fluent_ping", fluentPing);
            normalPing = o.optInt("normal_ping", normalPing);
        }
    }

    public static class StatisticsConfig {
        /**
         * Period in seconds of the login-state timer.
         */
        public int maintain = 60;

        void parse(JSONObject o) {
            maintain = o.optInt("maintain", maintain);
        }
    }

    /**
     * The floating button: its user-center page and size.
     */
    public static class FabConfig {
        public boolean enabled;
        public String url = "";
        public int width;
        public int height;

        void parse(JSONObject o) {
            enabled = o.optBoolean("enabled", enabled);
            url = o.optString("url", url);
            width = o.optInt("width", width);
            height = o.optInt("height", height);
        }
    }

    public static class CouponConfig {
        /**
         * The coupon list page.
         */
        public String url = "";

        void parse(JSONObject o) {
            url = o.optString("url", url);
        }
    }

    public static class CustomerConfig {
        public boolean enabled;
        public String enterUrl = "";

        void parse(JSONObject o) {
            enabled = o.optBoolean("enabled", enabled);
            enterUrl = o.optString("enter_url", enterUrl);
        }
    }

    /**
     * Server maintenance: shown at init when enabled and state are both on.
     */
    public static class MaintainConfig {
        public boolean enabled;
        public boolean state;
        public String url = "";
        public String title = "";
        public boolean cancelable;

        void parse(JSONObject o) {
            enabled = o.optBoolean("enabled", enabled);
            state = o.optBoolean("state", state);
            url = o.optString("url", url);
            title = o.optString("title", title);
            cancelable = o.optBoolean("cancelable", cancelable);
        }
    }

    public static class UpgradeConfig {
        public boolean disabled;

        void parse(JSONObject o) {
            disabled = o.optBoolean("disabled", disabled);
        }
    }

    /**
     * Anti-addiction heartbeat: interval in seconds, and the key of the signed answers.
     */
    public static class FcmConfig {
        /**
         * Starts at 60 seconds, and a reply without heartbeat_interval keeps the current value.
         */
        public int heartbeatInterval = 60;
        public String ptid = "";
        public boolean verifySign;
        public String signKey = "";

        void parse(JSONObject o) {
            heartbeatInterval = o.optInt("heartbeat_interval", heartbeatInterval);
            ptid = o.optString("ptid", ptid);
            verifySign = o.optBoolean("verify_sign", verifySign);
            signKey = o.optString("sign_key", signKey);
        }
    }

    /**
     * What to do when heartbeats keep failing: after failTimes failures a dialog with the
     * given buttons.
     */
    public static class HealthConfig {
        public boolean enabled;
        /**
         * Defaults to 3 failures until a health section sends fail_times.
         */
        public int failTimes = 3;
        public String title = "";
        public String content = "";
        /**
         * Null until a reply carries a "buttons" array, so readers must handle null.
         */
        public ButtonEntity[] buttons;

        void parse(JSONObject o) {
            enabled = o.optBoolean("enabled", enabled);
            failTimes = o.optInt("fail_times", failTimes);
            title = o.optString("title", title);
            content = o.optString("content", content);
            // The whole array is replaced only when "buttons" is an array. When it is absent, the
            // earlier buttons stay, not a merge of old and new.
            JSONArray array = o.optJSONArray("buttons");
            if (array != null) {
                // The array takes the JSON length, and entries that are not objects stay null. For
                // example, [{"name":"a"},5] gives a length of 2 with buttons[1] null.
                buttons = new ButtonEntity[array.length()];
                for (int i = 0; i < array.length(); i++) {
                    JSONObject b = array.optJSONObject(i);
                    if (b != null) {
                        buttons[i] = new ButtonEntity();
                        // These use optString without a fallback, so a missing name or action
                        // becomes "".
                        buttons[i].name = b.optString("name");
                        buttons[i].action = b.optString("action");
                    }
                }
            }
        }

        public static class ButtonEntity {
            public String name;
            public String action;
        }
    }
}
