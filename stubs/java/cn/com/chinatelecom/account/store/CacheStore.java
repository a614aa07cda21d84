package cn.com.chinatelecom.account.store;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the China Telecom account SDK's log store: appends each log, one a line, to the
 * file "ct_account_log" in the app's files folder.
 */
public class CacheStore {

    static final String FILE_NAME = "ct_account_log";

    public static void saveLog(Context context, String log) {
        saveLogs(context, Collections.singletonList(log));
    }

    public static synchronized void saveLogs(Context context, List<String> logs) {
        OutputStream out = null;
        try {
            out = new FileOutputStream(new File(context.getFilesDir(), FILE_NAME), true);
            for (String log : logs) {
                out.write((log.replace('\n', ' ') + "\n").getBytes("UTF-8"));
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
