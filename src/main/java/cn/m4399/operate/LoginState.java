package cn.m4399.operate;

/**
 * The last carrier pre-login as the host sees it: its result code (0 when the number is ready),
 * the operator type and the masked mobile number.
 */
public class LoginState {
    private final long code;
    private final String operatorType;
    private final String mobile;

    /**
     * Values are kept as given with no check, so operatorType and mobile may be null.
     */
    public LoginState(long code, String operatorType, String mobile) {
        this.code = code;
        this.operatorType = operatorType;
        this.mobile = mobile;
    }

    public long getCode() {
        return code;
    }

    public String getOperatorType() {
        return operatorType;
    }

    public String getMobile() {
        return mobile;
    }
}
