/*
 * Keeps the anti-addiction counters in the private preferences file sdk_anti_module. The file
 * holds both the day marker written by init and the per-uid play counts, so clearCounts wipes
 * both. Without an app context every read gives 0 and every write does nothing.
 */
package cn.m4399.operate.aga.anti;

import android.content.Context;
import android.content.SharedPreferences;

import cn.m4399.operate.AppContext;

final class AntiPrefs {//NOSONAR
    static int getCount(String key) {
        SharedPreferences prefs = getPrefs();
        return prefs == null ? 0 : prefs.getInt(key, 0);
    }

    static void addCount(String key, int step) {
        SharedPreferences prefs = getPrefs();
        if (prefs == null) {
            return;
        }
        int count = prefs.getInt(key, 0);
        prefs.edit().putInt(key, count + step).apply();
    }

    static void setCount(String key, int count) {
        SharedPreferences prefs = getPrefs();
        if (prefs == null) {
            return;
        }
        prefs.edit().putInt(key, count).apply();
    }

    static void clearCounts() {
        SharedPreferences prefs = getPrefs();
        if (prefs == null) {
            return;
        }

        prefs.edit().clear().apply();
    }

    private static SharedPreferences getPrefs() {
        Context context = AppContext.getContext();
        if (context == null) return null;

        return context.getSharedPreferences("sdk_anti_module", Context.MODE_PRIVATE);
    }
}
