/*
 * Keeps config values as strings in private shared preferences. update writes a whole map in one
 * commit and returns a status code. The static read fetches one value by key.
 */
package cn.m4399.operate;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * Config values kept in the shared preferences file "m4399_config_store".
 */
class ConfigStore {
    static final int CODE_EMPTY = 1;
    static final int CODE_WRITE_FAILED = 2;
    private static final String NAME = "m4399_config_store";
    private final Context context;

    ConfigStore(Context context) {
        this.context = context;
    }

    /**
     * Writes every pair; 0 when they were committed, else a nonzero code.
     */
    int update(Map<String, String> params) {
        // A null or empty map writes nothing and returns CODE_EMPTY.
        if (params == null || params.isEmpty()) {
            return CODE_EMPTY;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        // commit writes synchronously and reports whether it succeeded, so a false result maps to
        // CODE_WRITE_FAILED.
        return editor.commit() ? 0 : CODE_WRITE_FAILED;
    }

    static String read(Context context, String key) {
        // A key that was never stored reads as "", never null.
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(key, "");
    }
}
