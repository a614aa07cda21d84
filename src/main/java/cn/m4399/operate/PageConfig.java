/*
 * Holds one page or popup configuration delivered by the server, and fills itself from JSON as a
 * ResponseParser. isSuccess decides whether a response is acceptable, then parseBody copies the
 * scalar fields and builds each nested object. parseBody creates every nested object (links,
 * buttons, switch buttons, law content) anew on each call, so after parsing none of them is null,
 * even when its key is missing. Absent keys leave fields at their defaults, so callers should read
 * fields only after parseBody has run.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import cn.m4399.operate.support.network.ResponseParser;

import org.json.JSONArray;
import org.json.JSONObject;

public class PageConfig implements ResponseParser {

    /**
     * True only when only_first is exactly 1; any other number, or a missing key, gives false.
     */
    public boolean onlyFirst;

    public int type;

    public String id;
    public int sort;

    public String title;
    public String content;
    public String tips;

    /**
     * 按钮
     */
    public PopupAction buttons;

    public ForumTopicInfo link;

    /**
     * 子功能
     */
    public String childFunc;

    public String funcName;

    /**
     * 切换账号按钮
     */
    public SwitchButton switchAccountButton;

    /**
     * 支付-切换账号按钮
     */
    public SwitchButton paySwitchAccountButton;

    /**
     * 法律法规
     */
    public LawContent lawContent;

    public String namePlaceholder;
    public String idcardPlaceholder;
    public String labelName;
    public String labelIdcard;
    public String nameExample;
    public String idcardExample;

    public int nameLimit;
    public int idcardLimit;

    /**
     * Stays 0.6 unless parseBody finds a non-empty transparency string, which replaces it.
     */
    public float transparency = 0.6f;

    public PopupAction closeButton;

    // 错误提示文本
    public String errTips;

    public int errTipsIcon;

    public ForumTopicInfo autLink;

    @Override
    public boolean isSuccess(int code, JSONObject extra) {
        // The code argument is ignored; success depends only on extra, checked by an OrderParser
        // set up with 200 for "code" and a non-empty requirement on "result".
        return new OrderParser()
                .addValue(Integer.valueOf(200), "code")
                .addNotEmpty("result").check(extra);
    }

    @Override
    public void parseBody(JSONObject data) {
        // Missing keys fall back to defaults: optString without a default gives an empty string,
        // and optInt gives 0, so a bare {} leaves sort, type and both input limits at 0.
        this.onlyFirst = data.optInt("only_first") == 1;
        this.id = data.optString("id");
        this.childFunc = data.optString("child_func");
        this.title = data.optString("title");
        this.funcName = data.optString("funcname");
        this.content = data.optString("content");
        this.tips = data.optString("tips", "");
        this.idcardPlaceholder = data.optString("input_idcard_placeholder", "");
        this.namePlaceholder = data.optString("input_name_placeholder", "");
        this.labelName = data.optString("label_name", "");
        this.labelIdcard = data.optString("label_idcard", "");
        this.nameExample = data.optString("name_example", "");
        this.idcardExample = data.optString("idcard_example", "");
        this.sort = data.optInt("sort", 0);
        this.type = data.optInt("type", 0);
        this.errTipsIcon = data.optInt("err_tips_icon", 0);
        this.nameLimit = data.optInt("input_name_limit", 0);
        this.idcardLimit = data.optInt("input_idcard_limit", 0);
        this.errTips = data.optString("err_tips", "");
        // Read as a string and parsed here; a non-numeric value such as "abc" makes
        // Float.parseFloat throw NumberFormatException out of parseBody, so the nested objects
        // below are never set.
        String transparency = data.optString("transparency");
        if (!TextUtils.isEmpty(transparency)) {
            this.transparency = Float.parseFloat(transparency);
        }

        // Each nested object is assigned before its key is checked, so a missing link still leaves
        // a non-null, unparsed ForumTopicInfo.
        this.link = new ForumTopicInfo();
        JSONObject obj = data.optJSONObject("link");
        if (obj != null) {
            this.link.parseJson(obj);
        }

        this.autLink = new ForumTopicInfo();
        JSONObject autLink = data.optJSONObject("aut_link");
        if (autLink != null) {
            this.autLink.parseJson(autLink);
        }

        this.closeButton = new PopupAction();
        JSONObject closeButton = data.optJSONObject("close_button");
        if (closeButton != null) {
            this.closeButton.parse(closeButton);
        }

        this.buttons = new PopupAction();
        JSONArray buttons = data.optJSONArray("buttons");
        if (buttons != null) {
            // Only the first element of the buttons array is used; later elements are ignored, and
            // an empty array passes null to parse.
            this.buttons.parse(buttons.optJSONObject(0));
        }

        this.switchAccountButton = new SwitchButton();
        JSONObject switchAccountButton = data.optJSONObject("switch_account_button");
        if (switchAccountButton != null) {
            this.switchAccountButton.parse(switchAccountButton);
        }

        this.paySwitchAccountButton = new SwitchButton();
        JSONObject payswitchAccountButton = data.optJSONObject("pay_switch_account_button");
        if (payswitchAccountButton != null) {
            this.paySwitchAccountButton.parse(payswitchAccountButton);
        }

        this.lawContent = new LawContent();
        JSONObject lawContent = data.optJSONObject("law_content");
        if (lawContent != null) {
            this.lawContent.parse(lawContent);
        }
    }

    /**
     * A PopupAction that also records visibility from the boolean show key, false when missing; a
     * null object returns early so the base parse never sees it.
     */
    public static class SwitchButton extends PopupAction {

        public boolean visible;

        @Override
        public void parse(JSONObject obj) {
            if (obj == null) {
                return;
            }

            super.parse(obj);
            this.visible = obj.optBoolean("show");
        }
    }

    public static class LawContent {

        public String content;
        public String title;
        public String url;
        public String linkText;

        /**
         * Copies the four text fields, each defaulting to an empty string; it is private, so only
         * the enclosing parseBody fills it.
         */
        private void parse(JSONObject lawContent) {
            if (lawContent == null) {
                return;
            }
            this.content = lawContent.optString("content", "");
            this.title = lawContent.optString("title", "");
            this.url = lawContent.optString("url", "");
            this.linkText = lawContent.optString("link_txt", "");
        }
    }
}
