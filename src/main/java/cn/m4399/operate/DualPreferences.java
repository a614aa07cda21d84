/*
 * Keeps a key-value store mirrored in two places: the app's private SharedPreferences and a
 * PrefsFile in a named folder on external storage, opened through FileStore. The constructor opens
 * both copies and makes them match by comparing timestamps under reserved keys, "t" normally or
 * "t2" under forceSync, and copies the chosen side over the other in full. putString and removeKey
 * open editors lazily and stage changes in both copies. Nothing is saved until commitChanges
 * commits both, stamps "t" and reloads. Reads prefer the internal copy.
 */
package cn.m4399.operate;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;
import java.util.Map;

public class DualPreferences {
    private String storageName = "";
    private String externalDirName = "";
    private boolean useTimestamp = false;
    /**
     * A read-only volume counts as mounted but not writable; only a fully mounted volume sets
     * both.
     */
    private boolean externalMounted = false;
    private boolean externalWritable = false;
    private SharedPreferences prefs = null;
    private PrefsFile externalStore = null;
    private SharedPreferences.Editor prefsEditor = null;
    /**
     * Opened lazily by openEditors and kept after commits, so later puts stage into the same
     * editors.
     */
    private PrefsFile.Editor externalEditor = null;
    private Context context = null;
    private FileStore fileStore = null;
    /**
     * Chooses the sync rule: false syncs by the last-commit time "t", while true syncs by the "t2"
     * stamp and never writes "t" on commit.
     */
    private boolean forceSync = false;

    public DualPreferences(Context context, String externalDirName, String internalStorageName, boolean useTimestamp, boolean forceSync) {
        // Both stay 0 when a copy is missing or has no stamp; 0 on both sides is treated below as
        // a fresh store.
        long prefsVersion = 0;
        long externalVersion = 0;
        this.useTimestamp = useTimestamp;
        this.forceSync = forceSync;
        storageName = internalStorageName;
        this.externalDirName = externalDirName;
        this.context = context;
        if (context != null) {
            prefs = context.getSharedPreferences(internalStorageName, Context.MODE_PRIVATE);
            prefsVersion = prefs.getLong("t", 0);
        }
        String externalState = null;
        // Any exception from the state lookup leaves the state null, which is handled as
        // unmounted.
        try {
            externalState = Environment.getExternalStorageState();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!StringUtils.isEmpty(externalState)) {
            if (externalState.equals(Environment.MEDIA_MOUNTED)) {
                externalWritable = true;
                externalMounted = true;
            } else if (externalState.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
                externalMounted = true;
                externalWritable = false;
            } else {
                externalWritable = false;
                externalMounted = false;
            }
        } else {
            externalWritable = false;
            externalMounted = false;
        }
        // The external copy is used only with a context and a non-empty folder name. A read-only
        // volume still qualifies, though openEditors later gives it no editor.
        if ((externalMounted || externalWritable) && context != null && !StringUtils.isEmpty(externalDirName)) {
            fileStore = openExternalStore(externalDirName);
            if (fileStore != null) {
                try {
                    externalStore = fileStore.openStore(internalStorageName, 0);
                    externalVersion = externalStore.getLong("t", 0);
                    if (!forceSync) {
                        // The newer commit time wins: internal t=200 and external t=150 copy
                        // internal over external. On a tie, internal is copied too.
                        if (prefsVersion > externalVersion) {
                            copyPrefsToStore(prefs, externalStore);
                            // Reopened after copying so the in-memory store reflects what was just
                            // written; the preferences are re-fetched for the same reason in the
                            // other direction.
                            externalStore = fileStore.openStore(internalStorageName, 0);
                        } else if (prefsVersion < externalVersion) {
                            copyStoreToPrefs(externalStore, prefs);
                            prefs = context.getSharedPreferences(internalStorageName, Context.MODE_PRIVATE);
                        } else if (prefsVersion == externalVersion) {
                            copyPrefsToStore(prefs, externalStore);
                            externalStore = fileStore.openStore(internalStorageName, 0);
                        }
                    } else {
                        // In this mode the "t2" stamps decide, and an absent stamp reads as 0.
                        prefsVersion = prefs.getLong("t2", 0);
                        externalVersion = externalStore.getLong("t2", 0);
                        // The side with the smaller nonzero stamp is the source: internal t2=100
                        // and external t2=300 copy internal over external. A side at 0 takes the
                        // other side's data.
                        if (prefsVersion < externalVersion && prefsVersion > 0) {
                            copyPrefsToStore(prefs, externalStore);
                            externalStore = fileStore.openStore(internalStorageName, 0);
                        } else if (prefsVersion > externalVersion && externalVersion > 0) {
                            copyStoreToPrefs(externalStore, prefs);
                            prefs = context.getSharedPreferences(internalStorageName, Context.MODE_PRIVATE);
                        } else if (prefsVersion == 0 && externalVersion > 0) {
                            copyStoreToPrefs(externalStore, prefs);
                            prefs = context.getSharedPreferences(internalStorageName, Context.MODE_PRIVATE);
                        } else if (externalVersion == 0 && prefsVersion > 0) {
                            copyPrefsToStore(prefs, externalStore);
                            externalStore = fileStore.openStore(internalStorageName, 0);
                        } else if (prefsVersion == externalVersion) {
                            copyPrefsToStore(prefs, externalStore);
                            externalStore = fileStore.openStore(internalStorageName, 0);
                        }
                    }
                } catch (Exception e) {
                }
            }
        }
        // The compared values are the ones read before syncing, so this fires whenever the copies
        // disagreed or both were unstamped, e.g. t=200 vs 150, or an unreachable external copy
        // leaving 0 against a stamped internal. Under forceSync only the both-zero case stamps, so
        // an existing t2 is not rewritten here.
        if (prefsVersion != externalVersion || (prefsVersion == 0 && externalVersion == 0)) {
            long t = System.currentTimeMillis();
            if (!forceSync || (forceSync && prefsVersion == 0 && externalVersion == 0)) {
                if (prefs != null) {
                    SharedPreferences.Editor ed = prefs.edit();
                    ed.putLong("t2", t);
                    ed.commit();
                }
                // Exceptions while stamping the external copy are swallowed, so construction still
                // completes.
                try {
                    if (externalStore != null) {
                        PrefsFile.Editor ed2 = externalStore.edit();
                        ed2.putLong("t2", t);
                        ed2.commit();
                    }
                } catch (Exception e2) {
                }
            }
        }
    }

    /**
     * Also replaces the fileStore field, so a store opened late by commitChanges becomes the one
     * later reloads use. Returns null when no directory could be resolved.
     */
    private FileStore openExternalStore(String externalDirName) {
        FileStore store = null;
        File externalDir = ensureExternalDir(externalDirName);
        if (externalDir != null) {
            fileStore = new FileStore(externalDir.getAbsolutePath());
            store = fileStore;
        }
        return store;
    }

    /**
     * Builds root, separator and name under the external storage root and tries to create it. The
     * result of mkdirs is not checked, so a File is returned whenever the root exists.
     */
    private File ensureExternalDir(String externalDirName) {
        File externalDir = Environment.getExternalStorageDirectory();
        if (externalDir == null) {
            return null;
        }
        File externalDir2 = new File(String.format("%s%s%s", externalDir.getAbsolutePath(), File.separator, externalDirName));
        if (!externalDir2.exists()) {
            externalDir2.mkdirs();
        }
        return externalDir2;
    }

    /**
     * Commits staged internal changes first, stamping "t" with the current time unless forceSync
     * is set, then handles the external copy according to the current storage state. Returns false
     * if either editor's commit reports failure.
     */
    public boolean commitChanges() {
        boolean res = true;
        long t = System.currentTimeMillis();
        if (prefsEditor != null) {
            if (!forceSync && prefs != null) {
                prefsEditor.putLong("t", t);
            }
            if (!prefsEditor.commit()) {
                res = false;
            }
        }
        // Re-fetched so reads after the commit see the saved values.
        if (prefs != null && context != null) {
            prefs = context.getSharedPreferences(storageName, Context.MODE_PRIVATE);
        }
        String externalState = null;
        try {
            externalState = Environment.getExternalStorageState();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!StringUtils.isEmpty(externalState)) {
            if (externalState.equals(Environment.MEDIA_MOUNTED)) {
                // With no external store yet, it is opened and seeded from the internal copy
                // instead of committed; under forceSync the internal copy is overwritten from it
                // instead. A fresh editor is then opened for later writes.
                if (externalStore == null) {
                    FileStore fileStoreLocal = openExternalStore(externalDirName);
                    if (fileStoreLocal != null) {
                        externalStore = fileStoreLocal.openStore(storageName, 0);
                        if (!forceSync) {
                            copyPrefsToStore(prefs, externalStore);
                        } else {
                            copyStoreToPrefs(externalStore, prefs);
                        }
                        externalEditor = externalStore.edit();
                    }
                } else if (externalEditor != null && !externalEditor.commit()) {
                    res = false;
                }
            }
            // Reopens from fileStore to reload the external copy after a commit; on a read-only
            // volume this happens only if a store was already open.
            if (externalState.equals(Environment.MEDIA_MOUNTED) || (externalState.equals(Environment.MEDIA_MOUNTED_READ_ONLY) && externalStore != null)) {
                try {
                    if (fileStore != null) {
                        externalStore = fileStore.openStore(storageName, 0);
                    }
                } catch (Exception e2) {
                }
            }
        }
        return res;
    }

    /**
     * Empty keys and the reserved "t" are ignored; the removal is staged in both copies and needs
     * commitChanges to persist.
     */
    public void removeKey(String key) {
        if (!StringUtils.isEmpty(key) && !key.equals("t")) {
            openEditors();
            if (prefsEditor != null) {
                prefsEditor.remove(key);
            }
            if (externalEditor != null) {
                externalEditor.remove(key);
            }
        }
    }

    /**
     * Replaces the whole store with the preferences: it clears first, then copies each entry whose
     * value is a String, Integer, Long, Float or Boolean. Other types, such as string sets, are
     * dropped. Does nothing if either side is null or no editor is returned.
     */
    private void copyPrefsToStore(SharedPreferences prefs, PrefsFile store) {
        PrefsFile.Editor ed;
        if (prefs != null && store != null && (ed = store.edit()) != null) {
            ed.clear();
            Map<String, ?> prefsMap = prefs.getAll();
            for (Map.Entry<String, ?> entry : prefsMap.entrySet()) {
                String pk = entry.getKey();
                Object obj = entry.getValue();
                if (obj instanceof String) {
                    ed.putString(pk, (String) obj);
                } else if (obj instanceof Integer) {
                    ed.putInt(pk, ((Integer) obj).intValue());
                } else if (obj instanceof Long) {
                    ed.putLong(pk, ((Long) obj).longValue());
                } else if (obj instanceof Float) {
                    ed.putFloat(pk, ((Float) obj).floatValue());
                } else if (obj instanceof Boolean) {
                    ed.putBoolean(pk, ((Boolean) obj).booleanValue());
                }
            }
            ed.commit();
        }
    }

    /**
     * Returns whether the external store reports itself valid; when it does not, commitChanges
     * runs, which commits pending edits and reopens the store. Returns false when there is no
     * store.
     */
    private boolean verifyStore() {
        if (externalStore == null) {
            return false;
        }
        boolean bVerify = externalStore.isValid();
        if (!bVerify) {
            commitChanges();
        }
        return bVerify;
    }

    /**
     * Mirror of copyPrefsToStore with the direction reversed; the same five value types are copied
     * after clearing the preferences.
     */
    private void copyStoreToPrefs(PrefsFile store, SharedPreferences prefs) {
        if (store != null && prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.clear();
                Map<String, ?> allprefs = store.getAll();
                for (Map.Entry<String, ?> entry : allprefs.entrySet()) {
                    String pk = entry.getKey();
                    Object obj = entry.getValue();
                    if (obj instanceof String) {
                        ed.putString(pk, (String) obj);
                    } else if (obj instanceof Integer) {
                        ed.putInt(pk, ((Integer) obj).intValue());
                    } else if (obj instanceof Long) {
                        ed.putLong(pk, ((Long) obj).longValue());
                    } else if (obj instanceof Float) {
                        ed.putFloat(pk, ((Float) obj).floatValue());
                    } else if (obj instanceof Boolean) {
                        ed.putBoolean(pk, ((Boolean) obj).booleanValue());
                    }
                }
                ed.commit();
            }
        }
    }

    /**
     * Editors are created once and reused. The external one is created only on a writable volume
     * with an open store, so on read-only media writes reach the internal copy alone.
     */
    private void openEditors() {
        PrefsFile prefsStore2;
        if (prefsEditor == null && prefs != null) {
            prefsEditor = prefs.edit();
        }
        if (externalWritable && externalEditor == null && (prefsStore2 = externalStore) != null) {
            externalEditor = prefsStore2.edit();
        }
        verifyStore();
    }

    /**
     * An empty internal value counts as missing, so the external copy is asked next; "" comes back
     * when neither copy has a non-empty value.
     */
    public String getString(String key) {
        PrefsFile prefsStore2;
        verifyStore();
        if (prefs != null) {
            String result = prefs.getString(key, "");
            if (!StringUtils.isEmpty(result)) {
                return result;
            }
        }
        return (externalStore == null || (prefsStore2 = externalStore) == null) ? "" : prefsStore2.getString(key, "");
    }

    /**
     * Staged in both copies like removeKey; a null value goes to both editors unchanged.
     */
    public void putString(String key, String value) {
        if (!StringUtils.isEmpty(key) && !key.equals("t")) {
            openEditors();
            if (prefsEditor != null) {
                prefsEditor.putString(key, value);
            }
            if (externalEditor != null) {
                externalEditor.putString(key, value);
            }
        }
    }
}
