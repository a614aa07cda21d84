package cn.m4399.operate;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * The signed-in account, as the login servers return it. A new object is empty (strings "",
 * flags false, numbers 0) and not valid.
 */
public class UserInfo implements Serializable {
    public String uid = "";
    public String name = "";
    public String nick = "";
    public String state = "";
    public String token = "";
    public String accessToken = "";
    public String avatar = "";
    public String phone = "";
    public String greeting = "";
    /**
     * Name of the device property sent as "device" when this account signs out.
     */
    public String deviceKey = "";
    /**
     * The game server id set by the game; sent with orders.
     */
    public String server = "";
    public boolean activated;
    public int vipLevel;
    public int realNameFlag;
    public int realNameStatus;
    public int idCardState;
    public boolean idCheckedReal;
    public boolean idCardEditable;

    // The same values under the names the recharge and login code reads.
    public String userId = "";
    public String uname = "";
    public String userName = "";
    public String username = "";

    /**
     * Reads the account object; a missing field keeps its default.
     */
    public void parse(JSONObject json) {
        // Each field falls back to its current value, so a partial object keeps what an earlier
        // parse set.
        uid = json.optString("uid", uid);
        // The server key is "username"; the aliases below copy name, not the key.
        name = json.optString("username", name);
        nick = json.optString("nick", nick);
        state = json.optString("state", state);
        token = json.optString("token", token);
        accessToken = json.optString("access_token", accessToken);
        avatar = json.optString("avatar", avatar);
        phone = json.optString("phone", phone);
        greeting = json.optString("hello", greeting);
        deviceKey = json.optString("device_key", deviceKey);
        activated = json.optBoolean("activated", activated);
        vipLevel = json.optInt("vip_level", vipLevel);
        realNameFlag = json.optInt("realname_flag", realNameFlag);
        realNameStatus = json.optInt("realname_status", realNameStatus);
        idCardState = json.optInt("idcard_state", idCardState);
        idCheckedReal = json.optBoolean("id_checked_real", idCheckedReal);
        idCardEditable = json.optBoolean("idcard_editable", idCardEditable);
        // The aliases are copied only here, so setting uid or name directly later leaves them
        // stale.
        userId = uid;
        uname = userName = username = name;
    }

    /**
     * Valid once the account has a uid and a session state.
     */
    public boolean isValid() {
        // Null or "" in either field makes the account invalid, so a new object is never valid.
        return !TextUtils.isEmpty(uid) && !TextUtils.isEmpty(state);
    }

    /**
     * Same test as isValid, under the name other code calls.
     */
    public boolean isLoggedIn() {
        return isValid();
    }

    public boolean isLogin() {
        return isValid();
    }

    public String getUid() {
        return uid;
    }

    public String getName() {
        return name;
    }

    public String getNick() {
        return nick;
    }

    public String getAccessToken() {
        return accessToken;
    }

    /**
     * Despite the method name, this sets server, the game server id sent with orders.
     */
    public void setGameUid(String server) {
        this.server = server;
    }

    /**
     * Replaces only these four fields; realNameFlag keeps its value.
     */
    public void updateIdInfo(int idCardState, boolean idCheckedReal, boolean idCardEditable,
                             int realNameStatus) {
        this.idCardState = idCardState;
        this.idCheckedReal = idCheckedReal;
        this.idCardEditable = idCardEditable;
        this.realNameStatus = realNameStatus;
    }

    /**
     * The public form handed to the game.
     */
    public User toUser() {
        // server, token and accessToken are not passed on to User.
        return new User(uid, name, nick, state, activated, phone, vipLevel,
                idCheckedReal, idCardState, idCardEditable);
    }

    @NonNull
    @Override
    public String toString() {
        // Leaves out state, token, accessToken and phone.
        return "UserInfo{uid='" + uid + "', name='" + name + "', nick='" + nick
                + "', server='" + server + "', activated=" + activated + '}';
    }
}
