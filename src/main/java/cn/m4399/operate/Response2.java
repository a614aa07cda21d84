package cn.m4399.operate;

import android.support.annotation.NonNull;
import android.text.TextUtils;

/**
 * The result of a job: a code, a success flag, a message and, on success, the data.
 */
public class Response2<T> {

    public static final int CODE_OK = 0;

    /**
     * Shared results without data; raw so that they can be handed to a Callback of any type.
     */
    @SuppressWarnings("rawtypes")
    public static final Response2 SUCCESS = new Response2(CODE_OK, true, "success");
    /**
     * OK is the same instance as SUCCESS, so == treats them alike.
     */
    @SuppressWarnings("rawtypes")
    public static final Response2 OK = SUCCESS;
    @SuppressWarnings("rawtypes")
    public static final Response2 FAILURE = new Response2(1, false, "failure");
    /**
     * 187 lies in the network range, so isNetworkError and isRetryable are true for TIMEOUT.
     */
    @SuppressWarnings("rawtypes")
    public static final Response2 TIMEOUT = new Response2(187, false, "timeout");

    private final int code;
    private final boolean success;
    private final String message;
    private final T data;

    public Response2(int code, boolean success, String message, T data) {
        this.code = code;
        this.success = success;
        this.message = message;
        this.data = data;
    }

    public Response2(int code, boolean success, String message) {
        this(code, success, message, null);
    }

    public Response2(int code, boolean success, int messageRes) {
        // The message is resolved now, so messageRes must be a valid string id.
        this(code, success, ResUtils.getString(messageRes), null);
    }

    public Response2(int code, boolean success, int messageRes, T data) {
        this(code, success, ResUtils.getString(messageRes), data);
    }

    /**
     * Succeeds when code is CODE_OK.
     */
    public Response2(int code, T data) {
        // The message is "", so shouldToast is false for results made this way.
        this(code, code == CODE_OK, "", data);
    }

    /**
     * Takes code, flag and message of src, without its data.
     */
    public Response2(Response2<?> src) {
        // Lets a failure be passed on to a callback of another data type.
        this(src.code, src.success, src.message, null);
    }

    /**
     * Takes code, flag and message of base, with data.
     */
    public Response2(Response2<?> base, T data) {
        // The flag is copied from base, so data can ride along with a failure too.
        this(base.code, base.success, base.message, data);
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean success() {
        return success;
    }

    public T getData() {
        return data;
    }

    public T data() {
        return data;
    }

    public T getValue() {
        return data;
    }

    public int getCode() {
        return code;
    }

    public int code() {
        return code;
    }

    public int getStatus() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String message() {
        return message;
    }

    public boolean isCanceled() {
        return code == ResultCode.CODE_CANCELED;
    }

    /**
     * A network failure (codes 181 to 187); such a request may be sent again.
     */
    public boolean isNetworkError() {
        // 187 is included, so TIMEOUT counts.
        return code >= 181 && code <= 187;
    }

    public boolean isRetryable() {
        return isNetworkError();
    }

    public boolean shouldToast() {
        // A null or empty message means no toast.
        return !TextUtils.isEmpty(message);
    }

    @NonNull
    @Override
    public String toString() {
        return "Response2{code=" + code + ", success=" + success + ", message='" + message
                + "', data=" + data + '}';
    }
}
