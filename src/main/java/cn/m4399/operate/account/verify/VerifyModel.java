/*
 * Parses the server's verification data into a url, an ab id, a message and one of five local type
 * constants, which VerifyDialogFactory switches on. The server's type numbers differ from the
 * local constants, so parse maps one onto the other.
 */
package cn.m4399.operate.account.verify;

import android.support.annotation.NonNull;

import org.json.JSONObject;

public class VerifyModel {
    public static final int TYPE_SMS = 1;
    public static final int TYPE_BLOCK = 2;
    public static final int TYPE_CLICK = 3;
    public static final int TYPE_SM = 4;
    public static final int TYPE_ALERT = 5;

    protected String url;
    protected String message;
    protected int type;
    protected String abId;

    public void parse(JSONObject data, String message) {
        this.message = message;
        url = data.optString("url");
        abId = data.optString("ab_id");
        int verifyAPIType = data.optInt("type");
        // Server type 0 covers both captchas: a url containing click-get.html gives TYPE_CLICK,
        // and any other url gives TYPE_BLOCK. The other values map as 1 to TYPE_SMS (1), 2 to
        // TYPE_SM (4) and 3 to TYPE_ALERT (5). A missing type reads as 0 through optInt, while
        // other values such as 7 become TYPE_SMS.
        if (verifyAPIType == 0) {
            if (url.contains("click-get.html")) {
                type = TYPE_CLICK;
            } else {
                type = TYPE_BLOCK;
            }
        } else if (verifyAPIType == 1) {
            type = TYPE_SMS;
        } else if (verifyAPIType == 2) {
            type = TYPE_SM;
        } else if (verifyAPIType == 3) {
            type = TYPE_ALERT;
        } else {
            type = TYPE_SMS;
        }
    }

    @NonNull
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("VerifyModel{").append("type=").append(type)
                .append(", api='").append(url).append('\'')
                .append(", abId='").append(abId).append('\'')
                .append(", message='").append(message).append('\'').append('}');
        return sb.toString();
    }
}
