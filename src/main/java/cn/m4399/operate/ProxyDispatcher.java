/*
 * Runs a remote call for an interface method on the calling thread and rejects the main thread.
 * The trace id comes from the method's OperationType annotation and each request gets a new
 * number. RpcRequest encodes the arguments, RpcTransport sends them through the factory's client,
 * and ResponseDecoder turns the reply bytes into the method's generic return type. The decoded
 * value passes back through a per-thread slot, so callers on different threads never see each
 * other's results.
 */
package cn.m4399.operate;

import android.os.Looper;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 远程调用分发器
 */
public final class ProxyDispatcher {
    /**
     * These per-thread slots are cleared at the start of every invoke, so a value from an earlier
     * call cannot leak into the next.
     */
    private static final ThreadLocal<Object> currentResult = new ThreadLocal<>();
    private static final ThreadLocal<Map<String, Object>> currentExtras = new ThreadLocal<>();
    private ServiceProxyFactory transport;
    private AtomicInteger requestIds;
    private byte state = 0;

    public ProxyDispatcher(ServiceProxyFactory transport) {
        this.transport = transport;
        this.requestIds = new AtomicInteger();
    }

    public final Object invoke(final Method method, final Object[] methodArgs) {
        // 主线程中不允许通过 RPC 进行调用
        boolean isUIThread = Looper.myLooper() != null
                && Looper.myLooper() == Looper.getMainLooper();
        if (isUIThread) {
            throw new IllegalThreadStateException("can't in main thread call rpc .");
        }

        // 获取远程接口的必要信息，单向调用，返回值类型等
        OperationType operation = method.getAnnotation(OperationType.class);
        boolean oneway = method.getAnnotation(Oneway.class) != null;
        Type returnType = method.getGenericReturnType();
        method.getAnnotations();
        currentResult.set(null);
        currentExtras.set(null);

        // 方法必须明确指明一种操作类型
        if (operation == null) {
            throw new IllegalStateException("OperationType must be set.");
        }

        String traceId = operation.value();
        // Ids start at 1 and increase across all threads that share this dispatcher.
        int requestId = requestIds.incrementAndGet();
        try {
            if (state == 0) {
                // 1. 编码
                PayloadCodec codec = new RpcRequest(requestId, traceId, methodArgs);
                if (currentExtras.get() != null) {
                    codec.store(currentExtras.get());
                }

                // 2. 调用并获取字节响应
                byte[] payload = codec.load();
                byte[] response = (byte[]) new RpcTransport(transport.getClient(), method, requestId,
                        traceId, payload, oneway).execute();
                currentExtras.set(null);

                // 3. 解析
                Object ret = new ResponseDecoder(returnType, response).decode();
                // Void methods leave the slot at null, so the call returns null.
                if (returnType != void.class) {
                    currentResult.set(ret);
                }
            }
        } catch (RpcException e) {
            // The trace id is attached before rethrowing so the failure can be tied to the
            // operation that raised it.
            e.setTraceId(traceId);
            throw e;
        }

        return currentResult.get();
    }
}
