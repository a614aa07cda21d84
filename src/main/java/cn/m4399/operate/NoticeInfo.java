/*
 * Parses a notice's display settings from JSON, after DialogButtons.parse has read the shared
 * button fields. Missing keys fall back to optString's "" and optLong's 0, and the flags count as
 * set only when their value is 1.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import org.json.JSONObject;

public class NoticeInfo extends DialogButtons {
    public boolean onlyFirst;
    public boolean mustRead;
    public String content;
    public String tips;
    public String noticeId;
    public PopupAction closeButton;
    public long beforeStartTime;
    public ForumTopicInfo link;
    public String beforeStartFormat;
    public String beforeStartTitle;
    public String countdownTitle;
    public String countdownFormat;
    public long beforeStartCountdown;
    public String beforeStartText;
    /**
     * Kept at 0.6 when the JSON has no "transparency" or an empty one.
     */
    public float transparency = 0.6f;

    @Override
    void parse(JSONObject json) {
        super.parse(json);
        onlyFirst = json.optInt("only_first") == 1;
        mustRead = json.optInt("must") == 1;
        content = json.optString("content");
        tips = json.optString("tips");
        noticeId = json.optString("id");
        // link stays null unless "link" holds an object.
        JSONObject jsonLink = json.optJSONObject("link");
        if (jsonLink != null) {
            link = new ForumTopicInfo();
            link.parseJson(jsonLink);
        }
        beforeStartTime = json.optLong("before_start");
        beforeStartFormat = json.optString("before_start_format");
        beforeStartTitle = json.optString("before_start_title");
        countdownTitle = json.optString("before_start_countdown_title");
        countdownFormat = json.optString("before_start_countdown_format");
        beforeStartCountdown = json.optLong("before_start_countdown");
        beforeStartText = json.optString("before_start_text");
        String t = json.optString("transparency");
        if (!TextUtils.isEmpty(t)) {
            // Float.parseFloat throws NumberFormatException for non-numeric text, and that
            // exception propagates out of parse.
            transparency = Float.parseFloat(t);
        }
        JSONObject jsonCloseButton = json.optJSONObject("close_button");
        // closeButton stays null unless the object exists and its "show" is true.
        if (jsonCloseButton != null && jsonCloseButton.optBoolean("show")) {
            closeButton = new PopupAction();
            closeButton.parse(jsonCloseButton);
        }
    }
}
