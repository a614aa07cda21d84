/*
 * Parses the login agreement response. The success test is built from OrderParser: "code" must be
 * 200 and "result" must not be empty. The body then supplies the title text, tip text and two
 * button names that AgreementDialog shows.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.OrderParser;
import cn.m4399.operate.support.network.ResponseParser;

import org.json.JSONObject;

class AgreementInfo implements ResponseParser {
    String content;
    String tips;
    String okName;
    String cancelName;

    @Override
    public boolean isSuccess(int stat, JSONObject dsl) {
        return new OrderParser().addValue(200, "code")
                .addNotEmpty("result").check(dsl);
    }

    @Override
    public void parseBody(JSONObject body) {
        content = body.optString("content");
        tips = body.optString("tips");

        JSONObject okObj = body.optJSONObject("btn_ok");
        // A missing button object leaves the name null, which makes AgreementDialog hide that
        // button.
        okName = null == okObj ? null : okObj.optString("name");

        JSONObject cancelObj = body.optJSONObject("btn_cancel");
        cancelName = null == cancelObj ? null : cancelObj.optString("name");
    }
}
