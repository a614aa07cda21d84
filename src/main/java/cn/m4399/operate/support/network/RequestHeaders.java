/*
 * Wraps the mutable header map that every HttpRequest2 starts from. createDefault seeds it with a
 * User-Agent made of the system http.agent property plus the configured userAgent suffix, joined
 * by a space. addHeader and addHeaders reuse HttpRequest2's map helpers.
 */
package cn.m4399.operate.support.network;

import android.text.TextUtils;

import cn.m4399.operate.AppContext;

import java.util.HashMap;
import java.util.Map;

/**
 * Headers for request, while normally you don't need to config it manually.
 */
public class RequestHeaders {

    private HashMap<String, String> headers;

    static RequestHeaders createDefault() {
        RequestHeaders headers = new RequestHeaders();
        headers.headers = new HashMap<>();
        // Set default HTTP headers.
        String userAgent = System.getProperty("http.agent");
        String ua = AppContext.getOptions().userAgent;
        if (!TextUtils.isEmpty(ua)) {
            userAgent += " " + ua;
        }
        headers.addHeader("User-Agent", userAgent);
        return headers;
    }

    HashMap<String, String> getHeaders() {
        return headers;
    }

    public RequestHeaders addHeader(String name, String value) {
        // The map created by createDefault is updated in place, so putEntry's return value can be
        // ignored; empty names are dropped and empty values are stored as "".
        HttpRequest2.putEntry(headers, name, value);
        return this;
    }


    public RequestHeaders addHeaders(Map<String, String> headers) {
        HttpRequest2.putAll(this.headers, headers);
        return this;
    }
}
