/*
 * Maps each supported HTTP verb to its Volley method constant and opens plain HttpURLConnection
 * requests for an HttpRequest2. Each connection gets the request's url, timeouts and headers. For
 * POST, the form-encoded body is written before the connection is returned. The static buildUrl
 * and the private encode share one encoding routine, which joins UTF-8 URL-encoded key=value pairs
 * with '&'.
 */
package cn.m4399.operate.support.network;

import com.android.volley.Request;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * The HTTP methods the SDK sends, with their Volley method types.
 */
enum HttpMethod {
    GET("GET", Request.Method.GET),
    POST("POST", Request.Method.POST),
    HEAD("HEAD", Request.Method.HEAD);

    /**
     * Package-visible; it is also the string passed to setRequestMethod.
     */
    final String methodName;
    private final int type;

    HttpMethod(String methodName, int type) {
        this.methodName = methodName;
        this.type = type;
    }

    /**
     * The Volley Request.Method value of this method.
     */
    int getType() {
        return type;
    }

    /**
     * Opens a connection to the request's url with its headers; a POST writes its body params
     * form-encoded.
     */
    HttpURLConnection openConnection(HttpRequest2 request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.buildUrl()).openConnection();
        connection.setRequestMethod(methodName);
        connection.setConnectTimeout(HttpRequest2.DEFAULT_CONNECT_TIMEOUT);
        connection.setReadTimeout(HttpRequest2.DEFAULT_READ_TIMEOUT);
        connection.setUseCaches(false);
        connection.setDoInput(true);
        for (Map.Entry<String, String> header : request.headers.getHeaders().entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        // Only POST writes a body. GET and HEAD connections are returned unwritten and are sent on
        // the caller's first read.
        if (this == POST) {
            byte[] body = encode(request.bodyParams).getBytes("UTF-8");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", request.getContentType());
            // The body length is known in advance, so fixed-length streaming sends it without
            // buffering; this call must come before getOutputStream.
            connection.setFixedLengthStreamingMode(body.length);
            // getOutputStream connects, so every request property above must already be set.
            OutputStream out = connection.getOutputStream();
            try {
                out.write(body);
            } finally {
                out.close();
            }
        }
        return connection;
    }

    /**
     * The url with the query params appended, after any query it already has.
     */
    static String buildUrl(String url, Map<String, String> query) {
        String encoded = encode(query);
        if (encoded.isEmpty()) {
            return url;
        }
        // Examples with encoded "b=2": "a" becomes "a?b=2"; "a?" and "a?x=1&" get "b=2" appended
        // directly; "a?x=1" becomes "a?x=1&b=2".
        return url + (url.contains("?") ? (url.endsWith("?") || url.endsWith("&") ? "" : "&") : "?") + encoded;
    }

    private static String encode(Map<String, String> params) {
        StringBuilder builder = new StringBuilder();
        // A null or empty map encodes to "", which makes buildUrl return the url unchanged.
        if (params != null) {
            try {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    if (builder.length() > 0) {
                        builder.append('&');
                    }
                    // A null value encodes as an empty value, giving "key=".
                    builder.append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                            .append('=')
                            .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
                }
            } catch (UnsupportedEncodingException e) {
                // Every Java platform must support UTF-8, so this only wraps the checked
                // exception.
                throw new IllegalStateException(e);
            }
        }
        return builder.toString();
    }
}
