package cn.m4399.operate;

import org.json.JSONObject;

/**
 * A message for the toast host: its id, its type ("toast" to show one) and its data
 * (content, duration in ms).
 */
final class ToastMessage {
    /**
     * These fields are set directly, and nothing here checks them for null.
     */
    String id;
    String type;
    JSONObject data;

    /**
     * Result codes a toast reports.
     */
    static final class ClickType {
        /**
         * A toast ended by a click; no toast takes clicks, so it stays 0.
         */
        static int clickCode;
        /**
         * A toast that went away by itself.
         */
        static final int DISMISSED = 1;
    }
}
