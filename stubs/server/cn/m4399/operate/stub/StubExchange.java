package cn.m4399.operate.stub;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in server: one request and its reply. Parameters are the query's and, for a form body,
 * the body's (a body value wins over a query value of the same name).
 */
public final class StubExchange {

    private final HttpExchange exchange;
    private Map<String, String> params;

    StubExchange(HttpExchange exchange) {
        this.exchange = exchange;
    }

    public String method() {
        return exchange.getRequestMethod();
    }

    public String path() {
        return exchange.getRequestURI().getPath();
    }

    /**
     * The Host header without its port.
     */
    public String host() {
        String host = header("Host");
        if (host == null) {
            return "";
        }
        int colon = host.indexOf(':');
        return colon < 0 ? host : host.substring(0, colon);
    }

    public String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    /**
     * Query and form parameters, read once.
     */
    public Map<String, String> params() throws IOException {
        if (params == null) {
            Map<String, String> map = new LinkedHashMap<>();
            decodeInto(exchange.getRequestURI().getRawQuery(), map);
            String type = header("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                decodeInto(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8), map);
            }
            params = map;
        }
        return params;
    }

    /**
     * A parameter, or "" when absent.
     */
    public String param(String name) throws IOException {
        String value = params().get(name);
        return value == null ? "" : value;
    }

    /**
     * Replies HTTP 200 with the envelope {code, message, result}; result may be null.
     */
    public void reply(int code, String message, Object result) throws IOException {
        JSONObject body = new JSONObject();
        try {
            body.put("code", code);
            body.put("message", message);
            if (result != null) {
                body.put("result", result);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        send(200, "application/json; charset=UTF-8", body.toString());
    }

    /**
     * Replies the HTTP status with an envelope whose code is the status and whose message is text.
     */
    public void replyStatus(int status, String text) throws IOException {
        JSONObject body = new JSONObject();
        try {
            body.put("code", status);
            body.put("message", text);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        send(status, "application/json; charset=UTF-8", body.toString());
    }

    public void setHeader(String name, String value) {
        exchange.getResponseHeaders().set(name, value);
    }

    public void replyHtml(String html) throws IOException {
        send(200, "text/html; charset=UTF-8", html);
    }

    public void send(int status, String contentType, String body) throws IOException {
        send(status, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    public void send(int status, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        boolean head = "HEAD".equals(method());
        exchange.sendResponseHeaders(status, head ? -1 : bytes.length);
        if (!head) {
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        }
    }

    private static void decodeInto(String raw, Map<String, String> map) throws IOException {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
