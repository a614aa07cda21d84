package cn.m4399.operate;

import java.io.File;

/**
 * A directory of PrefsStore2 files, e.g. one on external storage.
 */
class FileStore {
    private final File dir;

    FileStore(String dirPath) {
        dir = new File(dirPath);
    }

    /**
     * Opens the store file of that name, reading what it holds now. The mode is kept for the
     * SharedPreferences-like call form; the file is always private to the store.
     */
    PrefsStore2 openStore(String name, int mode) {
        return new PrefsStore2(new File(dir, name));
    }
}
