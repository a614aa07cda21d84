package cn.m4399.operate;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

/**
 * JDK proxy handler.
 */
public final class ProxyHandler implements InvocationHandler {
    protected HttpClient target;
    protected Class<?> interfaceType;
    protected ProxyDispatcher handler;

    public ProxyHandler(HttpClient target, Class<?> interfaceType, ProxyDispatcher handler) {
        this.target = target;
        this.interfaceType = interfaceType;
        this.handler = handler;
    }

    /**
     * Every proxy call, including toString, equals and hashCode, is forwarded to the dispatcher
     * with only the method and its arguments.
     */
    @Override
    public final Object invoke(Object proxy, Method method, Object[] args) {
        return handler.invoke(method, args);
    }
}
