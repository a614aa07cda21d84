/*
 * Provides a persistent unique id. UdidManager caches it in memory; otherwise it asks
 * CompositeUdidStore, which combines a file store under external storage with a preferences-backed
 * store. UdidGenerator both creates new ids and validates stored ones by their trailing checksum,
 * so damaged or foreign values count as absent. When no valid id exists anywhere, a new one is
 * generated and written to both stores; when only one store holds a valid id, it is copied to the
 * other. getUdid is synchronized so that concurrent callers share one generated value.
 */
package cn.m4399.operate;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

class UdidManager {
    private final CompositeUdidStore store;
    /**
     * Empty until the first getUdid call; once set, it is returned directly on every later call.
     */
    private String udid = "";

    UdidManager() {
        store = new CompositeUdidStore();
    }

    @NonNull
    synchronized String getUdid() {
        if (!TextUtils.isEmpty(udid)) {
            return udid;
        }

        // A new id is generated only when neither store yields a valid one; saving then writes
        // both stores, so later reads, even in a new process, return the same value.
        udid = store.get();
        if (TextUtils.isEmpty(udid)) {
            udid = UdidGenerator.generate();
            store.save(udid);
        }
        return udid;
    }

    private interface UdidStore {
        void save(@NonNull String udid);

        @NonNull
        String get();

        void clear();
    }

    private static class CompositeUdidStore implements UdidStore {
        private final SdCardUdidStore sdCardStore;
        private final LocalUdidStore localStore;

        CompositeUdidStore() {
            sdCardStore = new SdCardUdidStore();
            localStore = new LocalUdidStore();
        }

        @Override
        public void save(@NonNull String udid) {
            // Clear old values first
            clear();

            // readFromFiles stops at the first valid file, so the clear before this matters: if
            // this write fails in one directory, an older id left there would otherwise win on the
            // next read.
            sdCardStore.save(udid);
            localStore.save(udid);
        }

        @NonNull
        @Override
        public String get() {
            String udidOnSdCard = sdCardStore.get();
            String udidOnLocal = localStore.get();

            // Find available udid
            String newUdid;
            // The external-storage copy takes priority over preferences. For example, if the SD
            // store holds valid A and preferences hold valid B, the result is A, and preferences
            // are overwritten with A.
            if (UdidGenerator.isValid(udidOnSdCard)) {
                newUdid = udidOnSdCard;
            } else if (UdidGenerator.isValid(udidOnLocal)) {
                newUdid = udidOnLocal;
            } else {
                newUdid = "";
            }

            // 保持同步
            if (!newUdid.equals(udidOnSdCard)) {
                sdCardStore.save(newUdid);
            }
            if (!newUdid.equals(udidOnLocal)) {
                localStore.save(newUdid);
            }
            return newUdid;
        }

        @Override
        public void clear() {
            sdCardStore.clear();
            localStore.clear();
        }
    }


    private static class SdCardUdidStore implements UdidStore {
        private final static String LEGACY_FILE_NAME = ".cn.m4399.udid.txt";
        private final static String FILE_NAME = ".sys_idx0";
        /**
         * Every directory gets a copy; reading tries them in this order and takes the first file
         * that passes the checksum.
         */
        private final static String[] DIRS = {
                ".system_ext", ".system_process", "Download", "Music", "Video", "Picture"
        };

        @Override
        public void save(@NonNull String udid) {
            // Without WRITE_EXTERNAL_STORAGE granted, save and clear do nothing and get returns
            // empty, so the composite store then relies on preferences alone.
            if (hasStoragePermission()) {
                writeFiles(udid);
            }
        }

        @NonNull
        @Override
        public String get() {
            if (hasStoragePermission()) {
                return readFromFiles();
            }
            return "";
        }

        @Override
        public void clear() {
            if (!hasStoragePermission()) {
                return;
            }
            deleteFiles();
        }

        private boolean hasStoragePermission() {
            return ContextCompat.checkSelfPermission(
                    AppContext.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED;
        }

        private File getExternalDir() {
            return Environment.getExternalStorageDirectory();
        }

        @NonNull
        private String readFromFiles() {
            File root = getExternalDir();
            // Each directory has its own try, so an error reading one only logs and moves on to
            // the next.
            for (String dir : DIRS) {
                try {
                    File udidDir = new File(root, dir);
                    File udidFile = new File(udidDir, FILE_NAME);
                    if (udidFile.exists()) {
                        String udid = FileUtils.readFileToString(udidFile);
                        if (UdidGenerator.isValid(udid)) {
                            return udid;
                        }
                    }
                } catch (Exception e) {
                    if (Logger.isDebuggable()) {
                        Logger.logErrorAlways(e.getMessage());
                    }
                }
            }
            return "";
        }

        private void writeFiles(@NonNull String udid) {
            File root = getExternalDir();
            for (String dir : DIRS) {
                try {
                    File udidDir = new File(root, dir);
                    if (!udidDir.exists()) {
                        // mkdir creates one level under the storage root and its result is not
                        // checked; a write that then fails is caught and logged.
                        udidDir.mkdir();
                    }
                    File udidFile = new File(udidDir, FILE_NAME);
                    FileUtils.writeToFile(udidFile, udid);
                } catch (Exception e) {
                    if (Logger.isDebuggable()) {
                        Logger.logErrorAlways(e.getMessage());
                    }
                }
            }

            // The legacy-named file in the storage root is also written, and deleteFiles removes
            // it again.
            try {
                File udidFile = new File(root, LEGACY_FILE_NAME);
                FileUtils.writeToFile(udidFile, udid);
            } catch (Exception e) {
                if (Logger.isDebuggable()) {
                    Logger.logErrorAlways(e.getMessage());
                }
            }
        }

        private void deleteFiles() {
            File root = getExternalDir();
            for (String dir : DIRS) {
                try {
                    File udidDir = new File(root, dir);
                    File udidFile = new File(udidDir, FILE_NAME);
                    if (udidFile.exists()) {
                        udidFile.delete();
                    }
                } catch (Exception e) {
                    if (Logger.isDebuggable()) {
                        Logger.logErrorAlways(e.getMessage());
                    }
                }
            }

            // Remove legacy
            try {
                File udidFile = new File(root, LEGACY_FILE_NAME);
                if (udidFile.exists()) {
                    udidFile.delete();
                }
            } catch (Exception e) {
                if (Logger.isDebuggable()) {
                    Logger.logErrorAlways(e.getMessage());
                }
            }
        }
    }

    private static class LocalUdidStore implements UdidStore {
        private final static String KEY = "local_udid";

        @Override
        public void save(@NonNull String udid) {
            PrefsStore.saveString(KEY, udid);
        }

        @NonNull
        @Override
        public String get() {
            String udid = PrefsStore.loadString(KEY, "");
            // An invalid stored value is reported as empty, as the SD store does, so the composite
            // comparisons treat both stores alike.
            return UdidGenerator.isValid(udid) ? udid : "";
        }

        @Override
        public void clear() {
            PrefsStore.removeKey(KEY);
        }
    }

    private static class UdidGenerator {
        private final static String SALT = "cn.m4399.uuid";
        private final static int ID_LENGTH = 48;
        private final static int CHECKSUM_LENGTH = 14;
        /**
         * A full id is 62 characters: a 48-character body followed by a 14-character checksum.
         */
        private final static int FULL_LENGTH = ID_LENGTH + CHECKSUM_LENGTH;

        @NonNull
        public static String generate() {
            final String dateForm = "yyyyMMddHHmmss";
            final SimpleDateFormat dateFormat = new SimpleDateFormat(dateForm);
            // The body is the 14-character yyyyMMddHHmmss timestamp, then an MD5 of a random UUID,
            // then "00"; isValid later accepts it only if this body is exactly 48 characters long.
            String uuid = dateFormat.format(new Date()) +
                    Md5Util.md5(UUID.randomUUID().toString()) +
                    "00";
            return uuid + checksum(uuid);
        }

        // Checksum for udid
        @NonNull
        private static String checksum(@NonNull String udid) {
            // The first 14 characters of the MD5 of SALT prefixed to the body; generate and
            // isValid both use it, so changing SALT invalidates every stored id.
            return Md5Util.md5(SALT + udid).substring(0, CHECKSUM_LENGTH);
        }

        // Check whether the udid is valid.
        public static boolean isValid(@Nullable String udid) {
            // Null and wrong lengths are rejected first; then the checksum is recomputed from the
            // first 48 characters and compared with the last 14.
            if (udid == null || udid.length() != FULL_LENGTH) {
                return false;
            }

            String id = udid.substring(0, ID_LENGTH);
            return udid.substring(ID_LENGTH).equals(checksum(id));
        }
    }
}
