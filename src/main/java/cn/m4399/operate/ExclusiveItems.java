package cn.m4399.operate;

import android.support.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

import cn.m4399.operate.support.network.HttpRequest2;

/**
 * The part of the exclusive module's config that lists activities or gifts: a switch and the
 * items (id, page url), as ActivationManager hands it on; and the check of a code for an item.
 */
abstract class ExclusiveItems {
    private boolean enabled;
    /**
     * Ordered by insertion, id to page url. A repeated id keeps its first place and takes the last
     * url.
     */
    private final Map<String, String> pages = new LinkedHashMap<>();

    synchronized void update(@Nullable JSONObject config) {
        // Each update replaces everything; a null config switches the module off and empties the
        // list.
        pages.clear();
        enabled = config != null && config.optBoolean("enabled");
        JSONArray items = config == null ? null : config.optJSONArray("items");
        // Items that are not objects are skipped; one with no id is stored under "".
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null) {
                pages.put(item.optString("id"), item.optString("url"));
            }
        }
    }

    public synchronized boolean isEnabled() {
        return enabled;
    }

    synchronized boolean hasItems() {
        // A switched-off config counts as empty even when items are listed.
        return enabled && !pages.isEmpty();
    }

    synchronized String pageOf(String id) {
        // null for an unknown id.
        return pages.get(id);
    }

    /**
     * Sends the code for the item; the listener (may be null) hears 0 and the server's message
     * when the code is accepted, else the server's code and message.
     */
    void checkCode(String url, String id, String code, @Nullable final OpeResultListener listener) {
        // A user who is not signed in sends an empty state.
        UserInfo user = ActivityStack.getInstance().getUser();
        HttpRequest2.post()
                .setUrl(url)
                .addBodyParam("device", ActivityStack.getInstance().getDeviceId())
                .addBodyParam("game_key", ActivationManager.gameKey())
                .addBodyParam("state", user == null ? "" : user.state)
                .addBodyParam("id", id)
                .addBodyParam("code", code)
                .executeAsync(ActivationManager.Activated.class, new Callback<ActivationManager.Activated>() {
                    @Override
                    public void onResult(Response2<ActivationManager.Activated> response) {
                        if (listener != null) {
                            listener.onResult(response.isSuccess() ? 0 : response.getCode(), response.getMessage());
                        }
                    }
                });
    }
}
