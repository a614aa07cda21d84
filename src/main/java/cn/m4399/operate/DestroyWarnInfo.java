package cn.m4399.operate;

import org.json.JSONObject;

/**
 * The warning that a visitor account is going to be destroyed, with up to two buttons.
 */
public class DestroyWarnInfo extends DialogButtons {
    public String title = "";
    public String destroyText = "";
    public String tip = "";

    /**
     * The button fields come from DialogButtons. A missing "content" or "tips" leaves "".
     */
    @Override
    void parse(JSONObject json) {
        super.parse(json);
        title = json.optString("title");
        destroyText = json.optString("content");
        tip = json.optString("tips");
    }
}
