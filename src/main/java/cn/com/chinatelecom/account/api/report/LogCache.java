/*
 * Collects per-trade log entries in memory and writes them out in timed batches. obtain creates or
 * reuses the entry for a trade id, and handleResult and appendResponse add result data and
 * response text to it. scheduleFlush moves a finished entry into the queue and, when no write is
 * pending, starts a timer that calls flush after 8000 ms. flush hands the queued entries, plus the
 * one entry left by closeEntry, to CacheStore.saveLogs. The static state is read and changed under
 * the LogCache class lock.
 */
package cn.com.chinatelecom.account.api.report;

import android.content.Context;
import android.text.TextUtils;

import cn.com.chinatelecom.account.store.CacheStore;
import cn.com.chinatelecom.account.api.ApiConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class LogCache {
    private final static String TAG = "f";

    /**
     * Open entries keyed by trade id; an id leaves this map when closeEntry or scheduleFlush
     * finishes it.
     */
    private static Map<String, CacheEntry> entries = new HashMap<String, CacheEntry>();
    /**
     * Finished entries waiting for the next timed flush, which empties the list.
     */
    private static List<CacheEntry> queue = new ArrayList<CacheEntry>();
    /**
     * Holds only the latest entry passed to closeEntry, so a second closeEntry before a flush
     * replaces the first.
     */
    private static CacheEntry finishedEntry = null;
    /**
     * 1 while a flush timer is pending and 0 otherwise, so scheduleFlush starts no second timer.
     */
    private static int isDealing = 0;

    public static synchronized CacheEntry obtain(String tradeId) {
        try {
            CacheEntry entry = null;
            if (entries.containsKey(tradeId)) {
                entry = entries.get(tradeId);
            }
            if (entry == null) {
                entry = new CacheEntry(tradeId);
                entries.put(tradeId, entry);
            }
            return entry;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Reached only if the lookup throws; this fresh entry is returned but not kept in the map.
        return new CacheEntry(tradeId);
    }

    public static void storeLog(Context context, String log) {
        CacheStore.saveLog(context, log);
    }

    public static void appendResponse(String tradeId, String status, String body) {
        synchronized (LogCache.class) {
            try {
                if (entries.containsKey(tradeId)) {
                    entries.get(tradeId).appendLog(body);
                } else {
                    //处理queue
                    if (queue.size() > 0) {
                        // An id already moved to the queue gets the status JSON without its data
                        // field, then the body; an id found in neither place is ignored.
                        for (CacheEntry entry : queue) {
                            String id = entry.getTradeId();
                            if (id != null && id.equals(tradeId)) {
                                // A status that is not valid JSON throws here and is swallowed
                                // below, so that entry gets nothing appended.
                                JSONObject jsonObject = new JSONObject(status);
                                jsonObject.remove("data");
                                entry.appendLog(jsonObject.toString());
                                entry.appendLog(body);
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    private static void flush(Context context) {
        if (null == context) {
            return;
        }

        try {
            List<String> logs = new ArrayList<String>();
            synchronized (LogCache.class) {
                if (finishedEntry != null) {
                    logs.add(finishedEntry.toString());
                    finishedEntry = null;
                }
                for (CacheEntry entry : queue) {
                    String logContent = entry.toString();
                    logs.add(logContent);
                }
                // Reset together with clearing the queue inside the lock, so the next
                // scheduleFlush starts a fresh timer.
                isDealing = 0;
                queue.clear();
            }

            if (logs.isEmpty()) {
                return;
            }
            // Written outside the lock so storage work does not hold up the other methods.
            CacheStore.saveLogs(context, logs);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    //缓存响应处理
    public synchronized static void closeEntry(final String tradeId) {
        try {
            if (entries.containsKey(tradeId)) {
                final CacheEntry entry = entries.get(tradeId);
                entry.finish();
                finishedEntry = entry;

                entries.remove(tradeId);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    public static void handleResult(final String tradeId, String status, String description) {
        // Stays -1 when status is empty, is not JSON or has no integer result field.
        int result = -1;
        String resultMsg = "";
        try {
            if (!TextUtils.isEmpty(status)) {
                JSONObject jsonObject = new JSONObject(status);
                result = jsonObject.getInt("result");
                resultMsg = jsonObject.optString("msg");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Only a non-zero result also records the description; obtain creates an entry if the id
        // is no longer open.
        if (result == 0) {
            obtain(tradeId)
                    .setResult(result)
                    .setResultMsg(resultMsg);
        } else {
            obtain(tradeId)
                    .setResult(result)
                    .setResultMsg(resultMsg)
                    .setResultDesc(description);
        }
    }

    public static void scheduleFlush(final String tradeId) {
        try {
            synchronized (LogCache.class) {
                if (entries.containsKey(tradeId)) {
                    CacheEntry entry = entries.get(tradeId);
                    entry.finish();
                    queue.add(entry);
                    entries.remove(tradeId);
                }
                // Example: two trades finish within 8 s; the first sets isDealing and starts the
                // timer, and the second only joins the queue and returns.
                if (isDealing == 0 && !queue.isEmpty()) {
                    isDealing = 1;
                } else {
                    return;
                }
            }

            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    flush(ApiConstants.context);
                }
            };

            // Each flush gets its own Timer, and the task runs once after 8000 ms.
            Timer timer = new Timer();
            timer.schedule(task, 8000);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
