/*
 * Posts the encoded call through the HttpClient, with the operation type, call id and JSON content
 * type as headers. It returns the raw reply bytes for ResponseDecoder, or null for a one-way call.
 */
package cn.m4399.operate;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends the encoded call through the client, naming the operation and the call id in the headers.
 * A one-way call gives no reply bytes.
 */
public class RpcTransport {
    /**
     * Failure codes carried by RpcException: encoding fails in RpcRequest, sending here, decoding
     * in ResponseDecoder.
     */
    static final int CODE_ENCODE = 1001;
    static final int CODE_NETWORK = 1002;
    static final int CODE_DECODE = 1003;

    private final HttpClient client;
    private final Method method;
    private final int requestId;
    private final String operationType;
    private final byte[] payload;
    private final boolean oneway;

    public RpcTransport(HttpClient client, Method method, int requestId, String operationType,
                        byte[] payload, boolean oneway) {
        this.client = client;
        this.method = method;
        this.requestId = requestId;
        this.operationType = operationType;
        this.payload = payload;
        this.oneway = oneway;
    }

    public Object execute() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Operation-Type", operationType);
        headers.put("Request-Id", String.valueOf(requestId));
        headers.put("Content-Type", "application/json");
        try {
            byte[] reply = client.post(headers, payload);
            // A one-way call still waits for the post to finish but drops the reply, so the
            // decoder gives null.
            return oneway ? null : reply;
        } catch (IOException e) {
            // Only IOException is wrapped here, with the method name prefixed so the failing call
            // can be found.
            throw new RpcException(CODE_NETWORK, method.getName() + ": " + e.getMessage(), e);
        }
    }
}
