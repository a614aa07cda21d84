package cn.m4399.operate;

import java.io.File;

/**
 * A directory of PrefsFile stores, e.g. one on external storage.
 */
class FileStore {
    private final File dir;

    FileStore(String dirPath) {
        // Only the path is recorded; nothing is created here.
        dir = new File(dirPath);
    }

    /**
     * Opens the store file of that name, reading what it holds now. The mode is kept for the
     * SharedPreferences-like call form; the file is always private to the store.
     */
    PrefsFile openStore(String name, int mode) {
        return new PrefsFile(new File(dir, name));
    }
}
