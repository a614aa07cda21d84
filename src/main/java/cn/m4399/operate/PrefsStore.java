/*
 * Wraps SharedPreferences so every key is stored through encrypt, and string values are stored
 * encrypted and decrypted on read, while ints, booleans, floats, longs and string sets are stored
 * as they are. A store comes from forApp or forName. Reads go straight to prefs, while writes are
 * staged on one lazily created editor and take effect only when apply is called on that same
 * instance. The static helpers each build a fresh forApp store and apply it immediately, one key
 * per call.
 */
package cn.m4399.operate;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Set;

/**
 * Persists values in SharedPreferences, with encrypted keys and string values.
 */
public class PrefsStore {
    public static String loadString(String key, String defVal) {
        return forApp().getString(key, defVal);
    }

    public static void saveString(String key, String value) {
        forApp().putString(key, value).apply();
    }

    public static void removeKey(String key) {
        forApp().removeEntry(key).apply();
    }

    public static boolean loadBoolean(String key, boolean defVal) {
        return forApp().getBoolean(key, defVal);
    }

    public static void saveBoolean(String key, boolean value) {
        forApp().putBoolean(key, value).apply();
    }

    public static int loadInt(String key, int defVal) {
        return forApp().getInt(key, defVal);
    }

    public static void saveInt(String key, int value) {
        forApp().putInt(key, value).apply();
    }

    /*==================Non static methods==============================*/

    private SharedPreferences prefs;
    /**
     * Created on the first write and reused by later chained calls on this instance until apply.
     */
    private SharedPreferences.Editor editor;

    private PrefsStore() { // limit the creators
    }

    /**
     * The default store for the app.
     */
    public static PrefsStore forApp() {
        // Every call makes a new instance with its own editor, so chain puts and apply on the
        // same instance.
        PrefsStore store = new PrefsStore();
        // Use the uniq tag to identify the store.
        String storeName = AppContext.getOptions().sdkName + "_pref";
        // forApp stores are named from the SDK name, so different SDK names keep separate files.
        store.prefs = AppContext.getContext().getSharedPreferences(storeName, Context.MODE_PRIVATE);
        return store;
    }

    public static PrefsStore forName(@NonNull String storeName) {
        PrefsStore store = new PrefsStore();
        store.prefs = AppContext.getContext().getSharedPreferences(storeName, Context.MODE_PRIVATE);
        return store;
    }

    @Nullable
    public String getString(String key, @Nullable String defVal) {
        // The stored value is passed through decrypt; an absent key returns
        // defVal without decryption.
        if (prefs.contains(encrypt(key))) {
            return decrypt(prefs.getString(encrypt(key), defVal));
        } else {
            return defVal;
        }
    }

    @Nullable
    public Set<String> getStringSet(String key, @Nullable Set<String> defVal) {
        // Values come back unencrypted, matching putStringSet, which stores them as they are.
        return prefs.getStringSet(encrypt(key), defVal);
    }

    public int getInt(String key, int defVal) {
        return prefs.getInt(encrypt(key), defVal);
    }

    public boolean getBoolean(String key, boolean defVal) {
        return prefs.getBoolean(encrypt(key), defVal);
    }

    public void apply() {
        // Calling apply with nothing staged still creates an editor and applies an empty edit.
        editor().apply();
    }

    public PrefsStore putStringSet(String key, @Nullable Set<String> values) {
        // A null set is ignored rather than removing the key; removeEntry does that.
        if (values != null) {
            editor().putStringSet(encrypt(key), values);
        }
        return this;
    }

    public PrefsStore removeEntry(String key) {
        editor().remove(encrypt(key));
        return this;
    }

    public boolean contains(String key) {
        return prefs.contains(encrypt(key));
    }

    private SharedPreferences.Editor editor() {
        if (editor == null) {
            editor = prefs.edit();
        }
        return editor;
    }

    public PrefsStore putString(String key, @Nullable String value) {
        // A null value leaves any existing value in place. Only non-null values are written,
        // encrypted like the key, so they must be read back through getString to be decrypted.
        if (value != null) {
            editor().putString(encrypt(key), encrypt(value));
        }
        return this;
    }

    public PrefsStore putFloat(String key, float val) {
        editor().putFloat(encrypt(key), val);
        return this;
    }

    public float getFloat(String key, float defVal) {
        return prefs.getFloat(encrypt(key), defVal);
    }

    public PrefsStore putLong(String key, long value) {
        editor().putLong(encrypt(key), value);
        return this;
    }

    public long getLong(String key, long defVal) {
        return prefs.getLong(encrypt(key), defVal);
    }

    public PrefsStore putInt(String key, int value) {
        editor().putInt(encrypt(key), value);
        return this;
    }

    public PrefsStore putBoolean(String key, boolean value) {
        editor().putBoolean(encrypt(key), value);
        return this;
    }

    /**
     * Once applied, this clears the whole file, not only the keys this class wrote.
     */
    public PrefsStore clear() {
        editor().clear();
        return this;
    }

    /**
     * Keys go through this on every read and write, so lookups match only if encrypt gives the
     * same output for the same key.
     */
    static String encrypt(String text) {
        return DesCipher.encrypt(text);
    }

    static String decrypt(String text) {
        return DesCipher.decrypt(text);
    }
}
