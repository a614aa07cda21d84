package cn.m4399.operate.stub;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;

/**
 * Stand-in server, for the network layer's own tests: /stub/echo answers code 200 with the
 * method and every parameter it got as result; /stub/status answers the HTTP status named by
 * its "status" parameter.
 */
final class EchoHandler implements StubHandler {

    @Override
    public String[] paths() {
        return new String[]{"/stub/echo", "/stub/status"};
    }

    @Override
    public void handle(StubExchange ex) throws IOException {
        if ("/stub/status".equals(ex.path())) {
            ex.replyStatus(Integer.parseInt(ex.param("status")), "status asked for");
            return;
        }
        JSONObject result = new JSONObject();
        try {
            result.put("method", ex.method());
            for (Map.Entry<String, String> entry : ex.params().entrySet()) {
                result.put(entry.getKey(), entry.getValue());
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        ex.reply(200, "echo", result);
    }
}
