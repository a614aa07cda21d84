package cn.m4399.operate.stub;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Stand-in server for the game config, for tests and the example only.
 * <ul>
 * <li>/openapiv2/conf.html: the config of the device sent (its "result"); with func=pay, the pay
 * config instead (see PayHandler.payConfig). A device the stand-in refuses gets code 403 with the
 * refusal as message; a request without a device gets 400.</li>
 * <li>/openapiv2/func-switch.html: the switches (the sections that only say enabled) of that
 * device's config.</li>
 * <li>/stub/conf/set: a test's own call. For the device sent, each other parameter names a config
 * section and holds a JSON object merged into it (e.g. maintain={"enabled":true,...}); refuse
 * holds a refusal message ("" accepts the device again).</li>
 * </ul>
 * Every device starts from the platform defaults of defaults(): the upgrade check, the pay config
 * and the login popup on, the rest off; the user center, coupon list and game box pages at the
 * stand-in's own pages.
 */
final class ConfHandler implements StubHandler {
    private static final String CONF = "/openapiv2/conf.html";
    private static final String SWITCH = "/openapiv2/func-switch.html";
    private static final String SET = "/stub/conf/set";
    // ExtensionHandler serves these pages.
    private static final String PAGES = "https://m.sdkapi.example/sdk/";
    private static final String[] SWITCHES = {"update", "upgrade_stat", "pay", "dujia", "options"};

    private final Map<String, JSONObject> configs = new HashMap<>();
    private final Map<String, String> refusals = new HashMap<>();

    @Override
    public String[] paths() {
        return new String[]{CONF, SWITCH, SET};
    }

    @Override
    public void handle(StubExchange ex) throws IOException {
        String device = ex.param("device");
        if (device.isEmpty()) {
            ex.reply(400, "device is needed", null);
            return;
        }
        try {
            synchronized (this) {
                if (SET.equals(ex.path())) {
                    set(ex, device);
                } else if (CONF.equals(ex.path()) && "pay".equals(ex.param("func"))) {
                    ex.reply(200, "success", new JSONObject().put("pay", PayHandler.payConfig()));
                } else if (refusals.containsKey(device)) {
                    ex.reply(403, refusals.get(device), null);
                } else if (CONF.equals(ex.path())) {
                    ex.reply(200, "success", configOf(device));
                } else {
                    JSONObject config = configOf(device);
                    JSONObject switches = new JSONObject();
                    for (String name : SWITCHES) {
                        switches.put(name, config.getJSONObject(name));
                    }
                    ex.reply(200, "success", switches);
                }
            }
        } catch (JSONException e) {
            ex.reply(400, "not a JSON object: " + e.getMessage(), null);
        }
    }

    private void set(StubExchange ex, String device) throws IOException, JSONException {
        JSONObject config = configOf(device);
        for (Map.Entry<String, String> p : ex.params().entrySet()) {
            String name = p.getKey();
            if ("device".equals(name)) {
                continue;
            }
            if ("refuse".equals(name)) {
                if (p.getValue().isEmpty()) {
                    refusals.remove(device);
                } else {
                    refusals.put(device, p.getValue());
                }
                continue;
            }
            JSONObject section = config.optJSONObject(name);
            if (section == null) {
                section = new JSONObject();
                config.put(name, section);
            }
            JSONObject change = new JSONObject(p.getValue());
            for (Iterator<String> keys = change.keys(); keys.hasNext(); ) {
                String key = keys.next();
                section.put(key, change.get(key));
            }
        }
        ex.reply(200, "success", config);
    }

    private JSONObject configOf(String device) throws JSONException {
        JSONObject config = configs.get(device);
        if (config == null) {
            config = defaults();
            configs.put(device, config);
        }
        return config;
    }

    private static JSONObject defaults() throws JSONException {
        JSONObject config = new JSONObject();
        for (String name : SWITCHES) {
            config.put(name, new JSONObject().put("enabled", false));
        }
        config.getJSONObject("update").put("enabled", true);
        config.getJSONObject("pay").put("enabled", true);
        config.put("statistics", new JSONObject().put("maintain", 60));
        config.put("assist", new JSONObject().put("basic", false).put("update", ""));
        config.put("maintain", new JSONObject().put("enabled", false).put("state", false));
        config.put("fab", new JSONObject().put("enabled", false).put("url", PAGES + "user-center.html"));
        config.put("coupon", new JSONObject().put("url", PAGES + "page.html?page=coupon"));
        config.put("game", new JSONObject().put("gamebox_url", PAGES + "page.html?page=game_box"));
        config.put("gamebox", new JSONObject().put("assist", false));
        config.put("login", new JSONObject().put("popup", true));
        config.put("fcm", new JSONObject().put("heartbeat_interval", 60).put("verify_sign", true).put("sign_key", AntiHandler.SIGN_KEY));
        return config;
    }
}
