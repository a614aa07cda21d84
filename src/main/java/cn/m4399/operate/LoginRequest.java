package cn.m4399.operate;

/**
 * What an OperateApi login asks for: a login, or a switch to another account.
 */
public class LoginRequest {
    /**
     * OperateCore.login sends true to the account switch and false to the plain login.
     */
    private final boolean switchAccount;

    public LoginRequest() {
        this(false);
    }

    public LoginRequest(boolean switchAccount) {
        this.switchAccount = switchAccount;
    }

    public boolean isSwitchAccount() {
        return switchAccount;
    }
}
