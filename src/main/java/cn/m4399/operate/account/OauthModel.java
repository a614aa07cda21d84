/*
 * Parses an OAuth endpoint reply. isSuccess stores the code and message and accepts only a fixed
 * list of codes. parseBody reads that stored code, so it depends on isSuccess having run first,
 * and it fills only the fields that code uses: a user, a verification model, sync dialog text or
 * four login URLs. needsVerify, needsSyncUi and isLoginOk let callers branch on the stored code.
 */
package cn.m4399.operate.account;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import cn.m4399.operate.ResUtils;
import cn.m4399.operate.UserInfo;
import cn.m4399.operate.account.verify.VerifyModel;
import cn.m4399.operate.support.network.ResponseParser;

import java.io.Serializable;

import org.json.JSONObject;

public class OauthModel implements ResponseParser, Serializable {
    private static final int CODE_VERIFY_NAME = 101;
    private static final int CODE_SYNC_UI = 102;
    private static final int CODE_VERIFY_PHONE = 103;
    public static final int CODE_VERIFY_MOBILE = 104;
    private static final int CODE_SYNC_UI_NEW = 10219;

    /**
     * Set by isSuccess; a body with no code gives 0, which isSuccess rejects.
     */
    int code;
    String message;
    UserInfo user;
    VerifyModel verifyModel;
    SyncUiModel syncUiModel;
    String webMainUrl;
    String webBackupUrl;
    String smsMainUrl;
    String smsBackupUrl;

    @Override
    public boolean isSuccess(int status, JSONObject body) {
        code = body.optInt("code");
        message = body.optString("message");
        return code == 200
                || code == 100
                || code == CODE_VERIFY_NAME
                || code == CODE_SYNC_UI
                || code == CODE_SYNC_UI_NEW
                || code == CODE_VERIFY_PHONE
                || code == CODE_VERIFY_MOBILE
                || code == 607
                || code == 608;
    }

    public boolean needsVerify() {
        return code == CODE_VERIFY_NAME
                || code == CODE_VERIFY_PHONE
                || code == CODE_VERIFY_MOBILE;
    }

    public boolean isLoginOk() {
        return code == 100
                || code == 200;
    }

    @Override
    @NonNull
    public String toString() {
        return "OauthModel{" +
                ", code=" + code +
                ", user=" + user +
                ", verifyModel=" + verifyModel +
                ", syncUiModel=" + syncUiModel +
                ", webMainUrl='" + webMainUrl + '\'' +
                ", webBackupUrl='" + webBackupUrl + '\'' +
                ", smsMainUrl='" + smsMainUrl + '\'' +
                ", smsBackupUrl='" + smsBackupUrl + '\'' +
                '}';
    }

    @Override
    public void parseBody(JSONObject body) {
        // A new user is created for every code, so user is never null after parsing, even when the
        // body holds no user.
        user = new UserInfo();
        if (code == 100 || code == 200) {
            // For 100 and 200 the user fields are read from the top-level body, not from a nested
            // user object.
            user.parse(body);
        } else if (code == CODE_VERIFY_NAME) {
            JSONObject userData = body.optJSONObject("user");
            if (userData != null) {
                user.parse(userData);
            }
            verifyModel = new VerifyModel();
            verifyModel.parse(body, message);
        } else if (code == CODE_VERIFY_PHONE
                || code == CODE_VERIFY_MOBILE) {
            // These codes carry no user, so user stays empty.
            verifyModel = new VerifyModel();
            verifyModel.parse(body, message);
        } else if (code == CODE_SYNC_UI
                || code == CODE_SYNC_UI_NEW) {
            JSONObject userData = body.optJSONObject("user");
            if (userData != null) {
                user.parse(userData);
            }
            syncUiModel = new SyncUiModel();
            JSONObject config = body.optJSONObject("config");
            if (config != null) {
                syncUiModel.parseSyncUi(config);
            }
        } else if (code == 607
                || code == 608) {
            // optString gives an empty string for a missing key, so absent URLs are empty rather
            // than null.
            webMainUrl = body.optString("login_url");
            webBackupUrl = body.optString("login_url_backup");
            smsMainUrl = body.optString("login_url_phone");
            smsBackupUrl = body.optString("login_url_backup_phone");
        }
    }

    public boolean needsSyncUi() {
        return code == CODE_SYNC_UI || code == CODE_SYNC_UI_NEW;
    }

    /**
     * Text for the sync dialog. Every field defaults to empty, and okText falls back to the
     * confirm string when btn_ok or its name is missing or empty.
     */
    static class SyncUiModel {
        String title;
        String content;
        String account;
        String nickname;
        String okText;

        void parseSyncUi(JSONObject data) {
            this.title = data.optString("title", "");
            this.content = data.optString("content", "");
            this.account = data.optString("account", "");
            this.nickname = data.optString("nickname", "");
            JSONObject ok = data.optJSONObject("btn_ok");
            if (ok != null) {
                this.okText = ok.optString("name", "");
            }
            if (TextUtils.isEmpty(this.okText)) {
                this.okText = ResUtils.getString(ResUtils.stringId("m4399_action_confirm"));
            }
        }
    }
}
