package cn.m4399.operate.account;

import cn.m4399.operate.HeartbeatResult;
import cn.m4399.operate.Response2;

public class AccountStatus {
    /**
     * Finishes the current login.
     */
    public static void finishLogin() {
        LoginManager.getInstance().finishLogin();
    }

    /**
     * @param stat the user status
     * @return {@code true} if the request failed or the credentials were rejected
     * (codes 401, 402, 403), otherwise {@code false}
     */
    public static boolean isAuthFailed(Response2<HeartbeatResult> stat) {
        // Any unsuccessful response counts as failed, whatever its code.
        int code = stat.getCode();
        return !stat.isSuccess()
                || code == 401
                || code == 402
                || code == 403;
    }

    /**
     * @param stat status of {@link Response2} result
     * @return {@code true} for the codes 100, 200, 201 and 202, otherwise {@code false}
     */
    public static boolean isAcceptable(Response2<HeartbeatResult> stat) {
        int code = stat.getCode();
        // Wider than isSuccess: 201 and 202 are acceptable but are not success.
        return code == 100
                || code == 200
                || code == 201
                || code == 202;
    }

    /**
     * @param stat status of {@link Response2} result
     * @return {@code true} on success, otherwise {@code false}
     */
    public static boolean isSuccess(Response2<HeartbeatResult> stat) {
        // Only 100 and 200 count as success.
        return stat.getCode() == 100
                || stat.getCode() == 200;
    }
}
