package cn.m4399.operate;

import org.json.JSONObject;

public class PopupAction {
    /**
     * The display name of function.
     */
    public String name;
    /**
     * The action of function.
     */
    public String func;
    /**
     * The popup ID of function action.
     */
    public String popupId;

    void parse(JSONObject json) {
        if (json == null) {
            return;
        }
        name = json.optString("name");
        func = json.optString("func");
        popupId = json.optString("popup_id", "");
    }
}
