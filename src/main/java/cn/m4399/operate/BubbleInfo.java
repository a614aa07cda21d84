package cn.m4399.operate;

import org.json.JSONObject;

/**
 * A floating anti-addiction bubble: its text, an optional link (a tap opens the community page),
 * an optional action button, and the seconds before it closes itself.
 */
public class BubbleInfo {
    public String text = "";
    public PopupAction action = new PopupAction();
    public ForumTopicInfo link = new ForumTopicInfo();
    public int duration;
    public String negativeText = "";

    /**
     * A null json leaves every field unchanged. A missing key overwrites the field with "" or 0.
     */
    void parse(JSONObject json) {
        if (json == null) {
            return;
        }
        text = json.optString("content");
        // The existing action and link objects are parsed into again, not replaced.
        action.parse(json.optJSONObject("button"));
        link.parseJson(json.optJSONObject("link"));
        duration = json.optInt("duration");
        negativeText = json.optString("close_text");
    }
}
