/*
 * Holds the fields of the manual-review dialog parsed from one JSON object; nested objects are
 * filled in place by their own parsers.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * The manual-review dialog of the real-name check, sent by the heartbeat or by label-index when
 * its type is 4. Every nested object is non-null after parse, even when its key is absent.
 */
public class ManualAuthInfo {
    public boolean onlyFirst;
    public int type;
    public String title = "";
    public String warnTip = "";
    public int warnIcon;
    public String tip = "";
    /**
     * The nested objects are created here, not in parse, so readers never see null. When a key is
     * absent its parser gets null, and ForumTopicInfo then keeps its defaults.
     */
    public PopupAction closeButton = new PopupAction();
    public PageConfig.SwitchButton account = new PageConfig.SwitchButton();
    public ForumTopicInfo foreign = new ForumTopicInfo();
    public ForumTopicInfo link = new ForumTopicInfo();
    public ForumTopicInfo review = new ForumTopicInfo();
    public ForumTopicInfo destroy = new ForumTopicInfo();
    public float dimAmount = 0.6f;

    public void parse(JSONObject json) {
        if (json == null) {
            return;
        }
        // True only when only_first is exactly 1.
        onlyFirst = json.optInt("only_first") == 1;
        type = json.optInt("type");
        title = json.optString("title");
        warnTip = json.optString("err_tips");
        warnIcon = json.optInt("err_tips_icon");
        tip = json.optString("tips");
        closeButton.parse(json.optJSONObject("close_button"));
        account.parse(json.optJSONObject("switch_account_button"));
        foreign.parseJson(json.optJSONObject("aut_link"));
        link.parseJson(json.optJSONObject("link"));
        review.parseJson(json.optJSONObject("review_link"));
        destroy.parseJson(json.optJSONObject("destroy_tips"));
        // dimAmount stays 0.6 unless transparency is a non-empty string, so "0.8" gives 0.8f. A
        // non-numeric string throws NumberFormatException out of parse, after all the earlier
        // fields have been set.
        String transparency = json.optString("transparency");
        if (!TextUtils.isEmpty(transparency)) {
            dimAmount = Float.parseFloat(transparency);
        }
    }
}
