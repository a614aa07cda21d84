package cn.m4399.operate.stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in server for the exclusive module (activation, activities, gifts), for tests and the
 * example only. The code names these jobs but not their URLs; these paths are the stand-in's own
 * choice, used by ActivationManager, DujiaActivityManager and GiftCodeManager.
 * <ul>
 * <li>/stub/exclusive/issue: a test's own call (game_key, kind = activation | activity | gift,
 * id and url for an activity or gift); makes a code for it and answers it as result.code. An
 * activity or gift issued for turns that part of the module on.</li>
 * <li>/openapiv2/exclusive-config.html (device, game_key): whether the device is activated, and
 * the activity and gift lists {enabled, items [{id, url}]}.</li>
 * <li>/openapiv2/exclusive-activate.html (device, game_key, code): 200 when the code is an
 * unused activation code of the game (the device is then activated), else 401.</li>
 * <li>/openapiv2/exclusive-activity-code.html, /openapiv2/exclusive-gift-code.html (device,
 * game_key, id, code): 200 when the code is an unused code of that item, else 401.</li>
 * </ul>
 */
final class ExclusiveHandler implements StubHandler {
    private static final String ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    private static final Map<String, Game> GAMES = new HashMap<>();

    private static final class Game {
        final Set<String> activatedDevices = new HashSet<>();
        final Set<String> activationCodes = new HashSet<>();
        final Map<String, Item> activities = new LinkedHashMap<>();
        final Map<String, Item> gifts = new LinkedHashMap<>();
    }

    private static final class Item {
        String url = "";
        final Set<String> codes = new HashSet<>();
    }

    @Override
    public String[] paths() {
        return new String[]{"/stub/exclusive/issue", "/openapiv2/exclusive-config.html",
                "/openapiv2/exclusive-activate.html", "/openapiv2/exclusive-activity-code.html",
                "/openapiv2/exclusive-gift-code.html"};
    }

    @Override
    public void handle(StubExchange ex) throws IOException {
        if (ex.param("game_key").isEmpty()) {
            ex.reply(400, "game_key missing", null);
            return;
        }
        try {
            synchronized (GAMES) {
                Game game = GAMES.get(ex.param("game_key"));
                if (game == null) {
                    game = new Game();
                    GAMES.put(ex.param("game_key"), game);
                }
                switch (ex.path()) {
                    case "/stub/exclusive/issue":
                        issue(ex, game);
                        break;
                    case "/openapiv2/exclusive-config.html":
                        JSONObject result = new JSONObject();
                        result.put("activated", game.activatedDevices.contains(ex.param("device")));
                        result.put("activity", list(game.activities));
                        result.put("gift", list(game.gifts));
                        ex.reply(200, "success", result);
                        break;
                    case "/openapiv2/exclusive-activate.html":
                        if (!ex.param("device").isEmpty() && game.activationCodes.remove(ex.param("code"))) {
                            game.activatedDevices.add(ex.param("device"));
                            ex.reply(200, "activated", null);
                        } else {
                            ex.reply(401, "invalid or used activation code", null);
                        }
                        break;
                    default:
                        Map<String, Item> items = ex.path().contains("gift") ? game.gifts : game.activities;
                        Item item = items.get(ex.param("id"));
                        if (item != null && item.codes.remove(ex.param("code"))) {
                            ex.reply(200, "code accepted", null);
                        } else {
                            ex.reply(401, "invalid or used code", null);
                        }
                        break;
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static void issue(StubExchange ex, Game game) throws IOException, JSONException {
        String code = newCode();
        String kind = ex.param("kind");
        if ("activation".equals(kind)) {
            game.activationCodes.add(code);
        } else if ("activity".equals(kind) || "gift".equals(kind)) {
            Map<String, Item> items = "gift".equals(kind) ? game.gifts : game.activities;
            Item item = items.get(ex.param("id"));
            if (item == null) {
                item = new Item();
                items.put(ex.param("id"), item);
            }
            if (!ex.param("url").isEmpty()) {
                item.url = ex.param("url");
            }
            item.codes.add(code);
        } else {
            ex.reply(400, "unknown kind " + kind, null);
            return;
        }
        ex.reply(200, "issued", new JSONObject().put("code", code));
    }

    private static JSONObject list(Map<String, Item> items) throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, Item> e : items.entrySet()) {
            array.put(new JSONObject().put("id", e.getKey()).put("url", e.getValue().url));
        }
        return new JSONObject().put("enabled", !items.isEmpty()).put("items", array);
    }

    /**
     * Three groups of four letters and digits, with at least one of each.
     */
    private static String newCode() {
        while (true) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 12; i++) {
                if (i > 0 && i % 4 == 0) {
                    sb.append('-');
                }
                sb.append(ALPHABET.charAt(RANDOM.nextInt(ALPHABET.length())));
            }
            String code = sb.toString();
            if (code.matches(".*[A-Z].*") && code.matches(".*[0-9].*")) {
                return code;
            }
        }
    }
}
