/*
 * Prunes a log directory: startCleanup runs the work on a new thread through SafeTaskRunner, and
 * cleanOldLogsInDir deletes older log files. Today's log is kept. Whether the newest earlier file
 * also survives depends on the filter's verdict on JSON built from the id read out of that file.
 * The work holds this object's lock, so overlapping runs go one at a time.
 */
package cn.m4399.operate;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class Worker {
    private File logDir = null;
    private RequestTask filter = null;

    public Worker(String logDir, RequestTask filter) {
        this.logDir = new File(logDir);
        this.filter = filter;
    }

    /**
     * Wraps the id as {"type":"id","error":id}; an empty string comes back if the JSON cannot be
     * built.
     */
    private static String buildErrorJson(final String requestId) {
        JSONObject result = new JSONObject();
        try {
            result.put("type", "id");
            result.put("error", requestId);
        } catch (Exception e) {
            return "";
        }

        return result.toString();
    }

    private static void cleanOldLogs(Worker worker) throws JSONException{
        worker.cleanOldLogsInDir();
    }

    private void startCleanup() {
        new Thread(new SafeTaskRunner(this)).start();
    }

    final void cleanOldLogsInDir() throws JSONException{
        synchronized (this) {
            if (logDir == null) {
                return;
            }
            if (!logDir.exists() || !logDir.isDirectory()) {
                return;
            }
            if (logDir.list().length == 0) {
                return;
            }
            List<String> logNames = new ArrayList<>();
            for (String name : logDir.list()) {
                logNames.add(name);
            }

            // Names sort lexically, so yyyyMMdd-stamped names put the newest last.
            Collections.sort(logNames);
            String lastFileName = logNames.get(logNames.size() - 1);
            int cleanCount = logNames.size();
            Date currentDate = Calendar.getInstance().getTime();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
            String currentFormattedDate = dateFormat.format(currentDate);
            // For example, four files whose last is today's log give a cleanCount of 3. If the
            // filter then rejects the result, the count drops to 2, so only the two oldest files
            // are deleted.
            if (lastFileName.equals(currentFormattedDate + ".log")) {
                if (logNames.size() < 2) {
                    return;
                }
                lastFileName = logNames.get(logNames.size() - 2);
                cleanCount --;
            }

            String requestId = LogFileReader.read(logDir.getAbsolutePath(), lastFileName);
            String result = buildErrorJson(requestId);
            if (!filter.isSuccess(result)) {
                cleanCount --;
            }
            for (int i = 0; i < cleanCount; i++) {
                String fileName = logNames.get(i);
                new File(logDir, fileName).delete();
            }
        }
    }
}
