package cn.m4399.operate.recharge.order.post;

import org.json.JSONObject;

/**
 * What the order post replies when the real-name check stops an order (stat "idcard_*"): the
 * dialog's title, the text of its link and the address and article code the link opens.
 */
public class AgaVerifyInfo {
    public String stat;
    public String title;
    public String linkText;
    public String url;
    public int code;

    /**
     * Missing fields read as empty strings and 0.
     */
    public void parse(JSONObject json) {
        stat = json.optString("stat");
        title = json.optString("title");
        linkText = json.optString("link_text");
        url = json.optString("url");
        code = json.optInt("code");
    }
}
