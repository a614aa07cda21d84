package cn.m4399.operate.account;

import android.app.Activity;

import cn.m4399.operate.ActivityStack;
import cn.m4399.operate.Callback;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.Toaster2;
import cn.m4399.operate.User;
import cn.m4399.operate.UserInfo;

public class AccountLauncher {

    public static final int TYPE_LOGIN = 1;

    public static final int TYPE_RELOGIN = 10;

    public static final int CODE_20 = 20;

    public static final int CODE_21 = 21;

    public static final int CODE_22 = 22;

    public static final int CODE_23 = 23;

    /**
     * Result code delivered when the user declines the login agreement
     */
    public static final int CODE_DISAGREEMENT = 24;

    /**
     * Digits only, so signs, spaces and decimals are rejected.
     */
    private static final String UID_PATTERN = "[0-9]+";

    /**
     * Logs out the current user.
     */
    public static void logout() {
        ActivityStack.getInstance().logout();
    }

    /**
     * Requests the login agreement and, once it is accepted or when none is returned, switches
     * the user.
     *
     * @param activity the activity to show the windows on
     * @param type     the login type
     * @param callback receives the login result
     */
    public static void relogin(Activity activity, int type, Callback<UserInfo> callback) {
        // The agreement is requested first. AgreeReloginCallback then switches the user directly
        // or after the dialog is accepted.
        LoginManager.getInstance().requestLoginWindow(new AgreeReloginCallback(activity, type, callback));
    }

    /**
     * Requests the login agreement and, once it is accepted or when none is returned, starts
     * the login.
     *
     * @param activity the activity to show the windows on
     * @param type     the login type
     * @param callback receives the login result
     */
    public static void login(Activity activity, int type, Callback<UserInfo> callback) {
        // Same flow as relogin, but it ends in LoginManager.login instead of switchUser.
        LoginManager.getInstance().requestLoginWindow(new AgreeLoginCallback(activity, type, callback));
    }

    /**
     * @return the current user
     */
    public static User getCurrentUser() {
        return ActivityStack.getInstance().getUser().toUser();
    }

    /**
     * Resumes the login of the given user.
     */
    public static void authorize(Activity activity, UserInfo userInfo,
                                 int type, Callback<UserInfo> callback) {
        LoginManager.getInstance().resumeLogin(activity, userInfo, type, callback);
    }

    public static void logout(boolean isAutoLogout) {
        LogoutHelper.logout(isAutoLogout);
    }

    /**
     * Sets the game's user id; it must be a positive number of at most 10 digits.
     *
     * @param uid user id
     */
    public static void setUid(String uid) {
        // The uid must not be null. Examples: "12345" is stored; "0", "-5" and the 11-digit
        // "12345678901" only show an error toast and leave the stored uid unchanged.
        if (uid.equals("0") || !uid.matches(UID_PATTERN) || uid.length() > 10) {
            Toaster2.show(ResUtils.stringId("m4399_ope_api_account_server_error"));
            return;
        }
        ActivityStack.getInstance().getUser().setGameUid(uid);
    }
}
