/*
 * Reads and writes string values in a private SharedPreferences file named by the preference
 * argument.
 */
package cn.m4399.operate;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public final class PrefsUtil {
    // Reads a string preference, falling back to defVal.
    public static String getPref(Context context, String preference, String key, String defVal) {
        return context.getSharedPreferences(preference, Context.MODE_PRIVATE)
                .getString(key, defVal);
    }

    public static void savePrefs(Context context, String preference, Map<String, String> prefs) {
        SharedPreferences.Editor editor =
                context.getSharedPreferences(preference, Context.MODE_PRIVATE).edit();
        // Keys not in the map are left as they are; a null value removes its key.
        if (null != editor) {
            for (String key : prefs.keySet()) {
                editor.putString(key, prefs.get(key));
            }
            // commit writes synchronously and its success flag is not checked.
            editor.commit();
        }
    }
}
