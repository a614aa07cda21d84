/*
 * Keeps typed key-value preferences in a java.util.Properties file. The constructor loads the file
 * once into an in-memory map, and the getters read that map. An Editor collects puts, removes and
 * a clear, and commit applies them to the map under the PrefsFile lock. Commit then writes the
 * whole map back to the file. Each value carries a one-letter type prefix so it comes back with
 * its type.
 */
package cn.m4399.operate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * A preferences file outside the app: typed values kept in a properties file, each as
 * "<type>:<value>" with the type s, i, l, f or b. Reads see the file as it was when opened; edits
 * are written on commit.
 */
class PrefsFile {
    private final File file;
    /**
     * Holds only the entries that parsed, and is shared by the getters and every commit.
     */
    private final Map<String, Object> values = new HashMap<>();

    PrefsFile(File file) {
        this.file = file;
        load();
    }

    private void load() {
        // A missing file leaves the map empty; the first commit creates the file.
        if (!file.exists()) {
            return;
        }
        Properties props = new Properties();
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            props.load(in);
        } catch (Exception e) {
            // A read failure also leaves the map empty without an error. A later commit then
            // writes only what the map holds by then.
            return;
        } finally {
            close(in);
        }
        for (String key : props.stringPropertyNames()) {
            // Entries whose text does not parse are left out of the map, so the next commit drops
            // them from the file.
            Object value = parse(props.getProperty(key));
            if (value != null) {
                values.put(key, value);
            }
        }
    }

    private static Object parse(String text) {
        // The text needs at least the type letter and colon. e.g. "i:42" gives Integer 42, "s:"
        // gives "", and "42" gives null.
        if (text == null || text.length() < 2 || text.charAt(1) != ':') {
            return null;
        }
        String value = text.substring(2);
        try {
            switch (text.charAt(0)) {
                case 's':
                    return value;
                case 'i':
                    return Integer.valueOf(value);
                case 'l':
                    return Long.valueOf(value);
                case 'f':
                    return Float.valueOf(value);
                case 'b':
                    return Boolean.valueOf(value);
                default:
                    return null;
            }
        } catch (NumberFormatException e) {
            // e.g. "i:abc" or "l:" give null. Boolean.valueOf never throws, so "b:yes" gives
            // false.
            return null;
        }
    }

    private static String format(Object value) {
        String type = value instanceof String ? "s" : value instanceof Integer ? "i"
                : value instanceof Long ? "l" : value instanceof Float ? "f" : "b";
        return type + ":" + value;
    }

    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Exception ignored) {
            }
        }
    }

    long getLong(String key, long defVal) {
        Object value = values.get(key);
        // The stored type must match exactly. A value stored with putInt is not read back by
        // getLong, which returns defVal instead.
        return value instanceof Long ? (Long) value : defVal;
    }

    String getString(String key, String defVal) {
        Object value = values.get(key);
        return value instanceof String ? (String) value : defVal;
    }

    Map<String, ?> getAll() {
        // A copy, so callers cannot change the map.
        return new HashMap<>(values);
    }

    /**
     * False once the file is gone, e.g. removed from external storage after it was opened.
     */
    boolean isValid() {
        return file.exists();
    }

    Editor edit() {
        return new Editor();
    }

    /**
     * Buffers changes; commit applies them on the current file content and writes it back.
     */
    class Editor {
        private final Map<String, Object> puts = new HashMap<>();
        private final java.util.Set<String> removes = new java.util.HashSet<>();
        private boolean clear;

        Editor putString(String key, String value) {
            if (value == null) {
                return remove(key);
            }
            return put(key, value);
        }

        Editor putInt(String key, int value) {
            return put(key, value);
        }

        Editor putLong(String key, long value) {
            return put(key, value);
        }

        Editor putFloat(String key, float value) {
            return put(key, value);
        }

        Editor putBoolean(String key, boolean value) {
            return put(key, value);
        }

        private Editor put(String key, Object value) {
            // Putting a key cancels an earlier remove of it, and remove cancels an earlier put, so
            // the last call per key wins. Clear is applied first at commit whatever its order,
            // e.g. put("a") then clear() still keeps "a".
            removes.remove(key);
            puts.put(key, value);
            return this;
        }

        Editor remove(String key) {
            puts.remove(key);
            removes.add(key);
            return this;
        }

        Editor clear() {
            clear = true;
            return this;
        }

        boolean commit() {
            // Locks the outer instance so the map changes and file writes of two editors' commits
            // do not interleave.
            synchronized (PrefsFile.this) {
                if (clear) {
                    values.clear();
                }
                for (String key : removes) {
                    values.remove(key);
                }
                values.putAll(puts);
                // Resets the editor so it can be reused. The map keeps the changes even if the
                // write below fails.
                clear = false;
                puts.clear();
                removes.clear();

                Properties props = new Properties();
                for (Map.Entry<String, Object> entry : values.entrySet()) {
                    props.setProperty(entry.getKey(), format(entry.getValue()));
                }
                OutputStream out = null;
                try {
                    File dir = file.getParentFile();
                    if (dir != null && !dir.exists()) {
                        // The result of mkdirs is not checked. A directory that cannot be made
                        // shows up as a failed FileOutputStream open, and commit returns false.
                        dir.mkdirs();
                    }
                    out = new FileOutputStream(file);
                    // Rewrites the whole file from the map, replacing its earlier content.
                    props.store(out, null);
                    return true;
                } catch (Exception e) {
                    // False means only the file write failed; the in-memory map already holds the
                    // changes.
                    return false;
                } finally {
                    close(out);
                }
            }
        }
    }
}
