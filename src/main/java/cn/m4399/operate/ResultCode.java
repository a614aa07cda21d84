/*
 * Numeric result codes kept as long constants; CODE_OK and CODE_DEFAULT are both 0, so their
 * values cannot tell them apart.
 */
package cn.m4399.operate;

public class ResultCode {
    /**
     * 代表操作成功。
     */
    public static final long CODE_OK = 0;

    /**
     * 默认代码
     */
    public static final long CODE_DEFAULT = 0;

    /**
     * 操作取消
     */
    public static final long CODE_CANCELED = 3;

    /**
     * 网络错误
     */
    public static final long CODE_NETWORK_ERROR = 80200;

    /**
     * Package-private single-bit flags that can be OR-combined, for example FLAG_ONE | FLAG_FOUR
     * is 5, and tested with a bitwise AND.
     */
    static final long FLAG_ONE = 0x0001;
    static final long FLAG_TWO = 0x0002;
    static final long FLAG_FOUR = 0x0004;

    /**
     * 登录成功
     */
    public static final long CODE_LOGIN_SUCCESS = 100001;

    /**
     * 支付成功
     */
    public static final long CODE_PAY_SUCCESS = 100002;

    /**
     * 用户关闭了操作
     */
    public static final long CODE_USER_CLOSED = -10008;

    /**
     * 取消登录
     */
    public static final long CODE_LOGIN_CANCELED = 80103;

    /**
     * 登录失败
     */
    public static final long CODE_LOGIN_FAILED = 80104;

    /**
     * 登录超时
     */
    public static final long CODE_LOGIN_TIMEOUT = 80101;
}
