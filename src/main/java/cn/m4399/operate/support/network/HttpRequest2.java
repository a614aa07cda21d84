/*
 * Describes an HTTP request that is built fluently: a factory picks GET, HEAD or POST, then
 * setters fill in the URL, headers, query parameters and body parameters before an execute method
 * hands the request off. Synchronous calls go through a new HttpExecutor, and asynchronous ones
 * through a JsonRequestSender or BinaryRequestSender. The static putEntry and putAll helpers are
 * shared with RequestHeaders and create the target map lazily, so the query and body maps stay
 * null until something is added. The fields are package-private; HttpExecutor reads method
 * directly.
 */
package cn.m4399.operate.support.network;

import android.text.TextUtils;

import cn.m4399.operate.Callback;
import cn.m4399.operate.Logger;
import cn.m4399.operate.Response2;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * <p>
 * An encapsulation for http request -- managing the request parameters, including url and
 * query parameters, headers, and other parameters.
 * </p>
 *
 * All steps must be ordered in the request, putting request parameters before accessing the
 * response.
 */
public class HttpRequest2 {

    /**
     * Timeouts in milliseconds, 45 seconds each.
     */
    public static final int DEFAULT_READ_TIMEOUT = 45000;
    public static final int DEFAULT_CONNECT_TIMEOUT = 45000;

    final HttpMethod method;
    final RequestHeaders headers;
    Map<String, String> queryParams, bodyParams;
    String url;

    private HttpRequest2(HttpMethod method) {
        this.method = method;
        // Every request starts with the default header set from RequestHeaders.createDefault,
        // including User-Agent.
        this.headers = RequestHeaders.createDefault();
    }

    /**
     * Returns the map it wrote to and creates one when map is null, so callers must keep the
     * return value. Empty or null keys are dropped. A null or empty value is stored as "", e.g.
     * ("k", null) stores k="". A duplicate key replaces the earlier value.
     */
    static Map<String, String> putEntry(Map<String, String> map, String key, String value) {
        if (map == null) {
            map = new HashMap<>();
        }
        if (!TextUtils.isEmpty(key)) {
            if (TextUtils.isEmpty(value)) {
                value = "";
            }
            map.put(key, value);
        }
        return map;
    }

    public static HttpRequest2 get() {
        return new HttpRequest2(HttpMethod.GET);
    }

    public static HttpRequest2 head() {
        return new HttpRequest2(HttpMethod.HEAD);
    }

    public static HttpRequest2 post() {
        return new HttpRequest2(HttpMethod.POST);
    }

    public HttpRequest2 addHeader(String name, String value) {
        headers.addHeader(name, value);
        return this;
    }

    public HttpRequest2 addQueryParam(String key, String value) {
        queryParams = putEntry(queryParams, key, value);
        return this;
    }

    public Map<String, String> getHeaders() {
        return headers.getHeaders();
    }

    public int getMethodType() {
        return method.getType();
    }

    // Print request info for debug before send it, done with a single log.
    public void logRequest() {
        HashMap<String, String> headers = this.headers.getHeaders();
        // Only POST requests log their body parameters, rendered by toJsonBody.
        if (method.equals(HttpMethod.POST)) {
            Logger.e("\n%s %s\n \tHeaders:%s\n \tBody: %s", method.methodName, buildUrl(), headers,
                    toJsonBody(this));
        } else {
            Logger.e("\n%s %s\n \tHeaders:%s", method.methodName, buildUrl(), headers);
        }
    }

    public String buildUrl() {
        return HttpMethod.buildUrl(url, queryParams);
    }

    public HttpRequest2 addHeaders(Map<String, String> headers) {
        this.headers.addHeaders(headers);
        return this;
    }

    public HttpRequest2 addQueryParams(Map<String, String> queryParams) {
        this.queryParams = putAll(this.queryParams, queryParams);
        return this;
    }

    public HttpResponse2 execute() {
        HttpExecutor executor = new HttpExecutor();
        return executor.execute(this);
    }

    /**
     * Uses the same lazy creation as putEntry, so a null toAdd still leaves a new empty map.
     * Entries in toAdd overwrite existing keys, and unlike putEntry, empty keys and null values
     * are copied as they are.
     */
    static Map<String, String> putAll(Map<String, String> map, Map<String, String> toAdd) {
        if (map == null) {
            map = new HashMap<>();
        }
        if (toAdd != null) {
            map.putAll(toAdd);
        }
        return map;
    }

    public HttpRequest2 setUrl(String url) {
        this.url = url;
        return this;
    }

    public HttpRequest2 mergeHeaders(RequestHeaders headersToMerge) {
        this.headers.addHeaders(headersToMerge.getHeaders());
        return this;
    }

    public HttpRequest2 addBodyParam(String name, String value) {
        // A null value is rejected here instead of becoming "" as putEntry would store it; an
        // empty string still passes and is stored as "".
        if (!TextUtils.isEmpty(name) && value != null) {
            bodyParams = putEntry(bodyParams, name, value);
        }
        return this;
    }

    public HttpRequest2 addBodyParams(Map<String, String> bodyParams) {
        this.bodyParams = putAll(this.bodyParams, bodyParams);
        return this;
    }

    public Map<String, String> getBodyParams() {
        return bodyParams;
    }

    // Execute the request and parse the result into class 'cls'.
    public <T extends ResponseParser> Response2<T> executeParsed(Class<T> cls) {
        // Transport failures leave no JSON body, so parseAs reports them as ERROR_RESULT_PARSE
        // rather than the transport status code.
        return new HttpExecutor().execute(this).parseAs(cls);
    }

    /**
     * Send the request through a JsonRequestSender, reporting the result parsed into 'cls' to cb.
     */
    public <T extends ResponseParser> void executeAsync(Class<T> cls,
            Callback<T> cb) {
        new JsonRequestSender().enqueue(this, cls, cb);
    }

    /**
     * Send the request through a BinaryRequestSender, reporting the raw response to cb.
     */
    public void executeAsync(Callback<HttpResponse2> cb) {
        new BinaryRequestSender().enqueue(this, cb);
    }

    /**
     * Converting body params into a json-like string for logging. If parameter's value is
     * TextUtils.isEmpty(), set to be "".
     */
    private static String toJsonBody(HttpRequest2 request) {
        // Example: body params {a="", n="42", s="x"} render as {"a":"", "n":42, "s":"x"}, because
        // digits-only values stay unquoted. Entries follow the map's iteration order.
        Map<String, String> data = request.bodyParams;
        if (data == null) {
            return "{}";
        }

        Iterator<Map.Entry<String, String>> iterator = data.entrySet().iterator();
        if (!iterator.hasNext()) {
            return "{}";
        }

        StringBuilder builder = new StringBuilder();
        builder.append('{');
        // The loop exits only through the return once the iterator is exhausted; the hasNext check
        // above guarantees the first next() succeeds.
        for (; ; ) {
            Map.Entry<String, String> entry = iterator.next();
            String value = entry.getValue();
            if (TextUtils.isEmpty(value)) {
                value = "\"\"";
            } else if (!TextUtils.isDigitsOnly(value)) {
                value = "\"" + value + "\"";
            }
            builder.append('\"')
                    .append(entry.getKey())
                    .append('\"')
                    .append(':')
                    .append(value);
            if (!iterator.hasNext()) {
                return builder.append('}').toString();
            }
            builder.append(',').append(' ');
        }
    }

    /**
     * The same form-encoded UTF-8 type is returned for every request, whatever its method or
     * parameters.
     */
    String getContentType() {
        return "application/x-www-form-urlencoded; charset=UTF-8";
    }
}
