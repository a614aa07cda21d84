package cn.m4399.operate;

import org.json.JSONObject;

/**
 * One button of a server dialog: the action fields of {@link PopupAction} plus the label, which
 * may carry HTML markup.
 */
public class DialogButton extends PopupAction {
    public String text;

    @Override
    void parse(JSONObject json) {
        // A null object leaves every field, text included, as it was.
        if (json == null) {
            return;
        }
        super.parse(json);
        // The label falls back to the action's display name.
        text = json.optString("text", name);
    }
}
