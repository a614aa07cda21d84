package cn.m4399.operate.stub;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in server for the pad flavor's play-time report, for tests and the example only. The
 * game box hands the report URL to the game; the stand-in's is
 * https://api.operate.example/stub/pad/purchase-report. Each report (uid, duration in seconds,
 * packag) adds to the time played by that user in that game, answered as result.total.
 */
final class PadPurchaseHandler implements StubHandler {

    private static final Map<String, Long> PLAYED = new HashMap<>();

    @Override
    public String[] paths() {
        return new String[]{"/stub/pad/purchase-report"};
    }

    @Override
    public void handle(StubExchange ex) throws IOException {
        long duration;
        try {
            duration = Long.parseLong(ex.param("duration"));
        } catch (NumberFormatException e) {
            ex.reply(400, "duration is not a number", null);
            return;
        }
        if (ex.param("uid").isEmpty() || ex.param("packag").isEmpty() || duration <= 0) {
            ex.reply(400, "uid, packag and a positive duration are needed", null);
            return;
        }
        String key = ex.param("uid") + "/" + ex.param("packag");
        long total;
        synchronized (PLAYED) {
            Long before = PLAYED.get(key);
            total = (before == null ? 0 : before) + duration;
            PLAYED.put(key, total);
        }
        try {
            ex.reply(200, "success", new JSONObject().put("total", total));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
