/*
 * Unchecked exception carrying an RPC error code, a message and an optional trace ID that is set
 * after construction.
 */
package cn.m4399.operate;

public class RpcException extends RuntimeException {
    private static final long serialVersionUID = -2875437994101380406L;
    private int code;
    private String message;

    public RpcException(Integer code, String message) {
        super(buildMessage(code, message));
        this.code = code;
        this.message = message;
    }

    public RpcException(Integer code, String message, Throwable cause) {
        super(buildMessage(code, message), cause);
        this.code = code;
        this.message = message;
    }

    /**
     * The super message is taken from the cause, so getErrorMessage returns null for this form.
     */
    public RpcException(Integer code, Throwable cause) {
        super(cause);
        this.code = code;
    }

    /**
     * The message goes to the superclass without the buildMessage prefix, and the code defaults to
     * 0.
     */
    public RpcException(String message) {
        super(message);
        this.code = 0;
        this.message = message;
    }

    /**
     * Example: code 5 and message "timeout" give "RPCException: [5] : timeout"; a null code drops
     * the bracket part and a null message leaves the text ending in " : ".
     */
    private static String buildMessage(Integer code, String message) {
        StringBuilder builder = new StringBuilder();

        builder.append("RPCException: ");
        if (null != code) {
            builder.append("[").append(code).append("]");
        }
        builder.append(" : ");
        if (null != message) {
            builder.append(message);
        }

        return builder.toString();
    }

    public int getCode() {
        return code;
    }

    private String traceId;

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getErrorMessage() {
        return message;
    }

    public String getTraceId() {
        return traceId;
    }
}
