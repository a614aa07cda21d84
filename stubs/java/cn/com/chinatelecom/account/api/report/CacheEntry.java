package cn.com.chinatelecom.account.api.report;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the China Telecom account SDK's log record of one trade: the lines logged for a
 * trade id, its result, and when it started and finished. toString gives the record as JSON text.
 */
public class CacheEntry {

    private final String tradeId;
    private final long startTime = System.currentTimeMillis();
    private final JSONArray logs = new JSONArray();
    private long finishTime;
    private int result = -1;
    private String resultMsg = "";
    private String resultDesc = "";

    public CacheEntry(String tradeId) {
        this.tradeId = tradeId;
    }

    public String getTradeId() {
        return tradeId;
    }

    public synchronized CacheEntry appendLog(String log) {
        logs.put(log);
        return this;
    }

    public synchronized void finish() {
        finishTime = System.currentTimeMillis();
    }

    public CacheEntry setResult(int result) {
        this.result = result;
        return this;
    }

    public CacheEntry setResultMsg(String resultMsg) {
        this.resultMsg = resultMsg;
        return this;
    }

    public CacheEntry setResultDesc(String resultDesc) {
        this.resultDesc = resultDesc;
        return this;
    }

    @Override
    public synchronized String toString() {
        try {
            JSONObject json = new JSONObject();
            json.put("tradeId", tradeId);
            json.put("startTime", startTime);
            json.put("finishTime", finishTime);
            json.put("result", result);
            json.put("resultMsg", resultMsg);
            json.put("resultDesc", resultDesc);
            json.put("logs", logs);
            return json.toString();
        } catch (JSONException e) {
            return tradeId;
        }
    }
}
