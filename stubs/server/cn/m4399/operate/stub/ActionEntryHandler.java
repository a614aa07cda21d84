package cn.m4399.operate.stub;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in server for the deep-link actions, for tests and the example only.
 * <ul>
 * <li>/stub/action/publish: a test's own call; stores the entry for a key: action_type,
 * action_args (JSON text), fallback_type, fallback_args (JSON text).</li>
 * <li>/openapiv2/enter-index.html (device, key): 200 with the key's entry as result
 * (key, action_type, action_args, fallback_type, fallback_args); 404 for a key nothing was
 * published for, 400 without a device.</li>
 * </ul>
 */
final class ActionEntryHandler implements StubHandler {

    private static final Map<String, JSONObject> ENTRIES = new HashMap<>();

    @Override
    public String[] paths() {
        return new String[]{"/openapiv2/enter-index.html", "/stub/action/publish"};
    }

    @Override
    public void handle(StubExchange ex) throws IOException {
        try {
            if ("/stub/action/publish".equals(ex.path())) {
                JSONObject entry = new JSONObject();
                entry.put("key", ex.param("key"));
                entry.put("action_type", ex.param("action_type"));
                entry.put("action_args", new JSONObject(ex.param("action_args").isEmpty() ? "{}" : ex.param("action_args")));
                entry.put("fallback_type", ex.param("fallback_type"));
                entry.put("fallback_args", new JSONObject(ex.param("fallback_args").isEmpty() ? "{}" : ex.param("fallback_args")));
                synchronized (ENTRIES) {
                    ENTRIES.put(ex.param("key"), entry);
                }
                ex.reply(200, "published", entry);
                return;
            }
        } catch (JSONException e) {
            ex.reply(400, "bad JSON: " + e.getMessage(), null);
            return;
        }
        if (ex.param("device").isEmpty()) {
            ex.reply(400, "device missing", null);
            return;
        }
        JSONObject entry;
        synchronized (ENTRIES) {
            entry = ENTRIES.get(ex.param("key"));
        }
        if (entry == null) {
            ex.reply(404, "no action for key " + ex.param("key"), null);
        } else {
            ex.reply(200, "success", entry);
        }
    }
}
