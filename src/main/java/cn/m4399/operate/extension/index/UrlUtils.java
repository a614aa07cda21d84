/*
 * Appends a ready "key=value" string to a url's query and keeps any "#" fragment at the end; an
 * empty url or param returns the url unchanged.
 */
package cn.m4399.operate.extension.index;

import android.text.TextUtils;

/**
 * Adds "key=value" pairs to the query of a url.
 */
public class UrlUtils {
    public static String appendParam(String url, String param) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(param)) {
            return url;
        }
        int fragment = url.indexOf('#');
        String tail = fragment < 0 ? "" : url.substring(fragment);
        String head = fragment < 0 ? url : url.substring(0, fragment);
        // With "a?b=1#top" and "c=2", head is "a?b=1" and the joint is "&", giving
        // "a?b=1&c=2#top"; a head ending in "?" or "&" gets no joint.
        String joint = !head.contains("?") ? "?" : (head.endsWith("?") || head.endsWith("&") ? "" : "&");
        return head + joint + param + tail;
    }

    public static String appendQuery(String url, String param) {
        return appendParam(url, param);
    }
}
