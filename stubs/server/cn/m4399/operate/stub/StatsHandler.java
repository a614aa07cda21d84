package cn.m4399.operate.stub;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in server for what the SDK reports, for tests and the example only.
 * <ul>
 * <li>/c.jpg, the stats beacon: it names an event (event) or a mark (mark) with the game
 * (game_key) and device (udid); a complete one is answered with a one-pixel GIF, as a beacon
 * image, an incomplete one with 400.</li>
 * <li>/playtime/report_error.html, the error report: action, timestamp, device and detail (a JSON
 * object); it is counted per action, and the answer's result.count says how many reports of that
 * action the stand-in has had.</li>
 * </ul>
 */
final class StatsHandler implements StubHandler {
    // The smallest GIF: one transparent pixel.
    private static final byte[] PIXEL = {
            'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x80, 0, 0, 0, 0, 0, (byte) 0xff, (byte) 0xff,
            (byte) 0xff, '!', (byte) 0xf9, 4, 1, 0, 0, 0, 0, ',', 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 'D', 1, 0, ';'};
    private static final String REPORT = "/playtime/report_error.html";

    private final Map<String, Integer> reports = new HashMap<>();

    @Override
    public String[] paths() {
        return new String[]{"/c.jpg", REPORT};
    }

    @Override
    public void handle(StubExchange ex) throws IOException {
        if (REPORT.equals(ex.path())) {
            report(ex);
            return;
        }
        boolean named = !ex.param("event").isEmpty() || !ex.param("mark").isEmpty();
        if (!named || ex.param("udid").isEmpty() || ex.param("sdk_version").isEmpty()) {
            ex.replyStatus(400, "a beacon needs event or mark, udid and sdk_version");
            return;
        }
        ex.send(200, "image/gif", PIXEL);
    }

    private void report(StubExchange ex) throws IOException {
        String action = ex.param("action");
        if (action.isEmpty() || ex.param("device").isEmpty() || ex.param("timestamp").isEmpty()) {
            ex.reply(400, "a report needs action, timestamp and device", null);
            return;
        }
        try {
            new JSONObject(ex.param("detail"));
            int count;
            synchronized (reports) {
                Integer before = reports.get(action);
                count = before == null ? 1 : before + 1;
                reports.put(action, count);
            }
            ex.reply(200, "success", new JSONObject().put("count", count));
        } catch (JSONException e) {
            ex.reply(400, "detail is not a JSON object", null);
        }
    }
}
