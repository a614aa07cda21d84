/*
 * Updates the stored configuration with the given parameters, then reports to the callback either
 * the freshly stored value for its key with code 0, or an empty string with the nonzero update
 * code.
 */
package cn.m4399.operate;

import java.util.Map;

class QueryTask implements Runnable {
    final ConfigRequest.ResultCallback callback;
    final Map<String, String> params;
    final String key;
    final ConfigRequest config;

    QueryTask(ConfigRequest config, Map<String, String> params, ConfigRequest.ResultCallback callback, String key) {
        this.config = config;
        this.params = params;
        this.callback = callback;
        this.key = key;
    }

    @Override
    public void run() {
        int code = new ConfigStore(config.context).update(params);

        // The update still runs when no callback is given.
        if (callback == null) return;
        if (code == 0) {
            String cached = ConfigStore.read(config.context, key);
            callback.onResult(cached, 0);
        } else {
            callback.onResult("", code);
        }
    }
}
