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
     * Every proxy call is forwarded to the dispatcher with only the method and its arguments, but
     * toString, equals and hashCode, which carry no operation type, are answered here.
     */
    @Override
    public final Object invoke(Object proxy, Method method, Object[] args) {
        if (method.getDeclaringClass() == Object.class) {
            int id = System.identityHashCode(proxy);
            return "equals".equals(method.getName()) ? (Object) (proxy == args[0])
                    : "hashCode".equals(method.getName()) ? (Object) id
                    : interfaceType.getName() + "@" + Integer.toHexString(id);
        }
        return handler.invoke(method, args);
    }
}
