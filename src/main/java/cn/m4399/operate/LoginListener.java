package cn.m4399.operate;

/**
 * The host's listener of a one-key (carrier) login.
 */
public interface LoginListener {
    /**
     * The carrier number was exchanged for a login to this account.
     */
    void onLoginSuccess(UserInfo user);

    /**
     * LoginSdk.notifyLoginFailure calls this only for a non-null listener.
     */
    void onLoginFailure(long code, String message);
}
