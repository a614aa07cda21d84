package cn.m4399.operate;

import cn.m4399.operate.support.network.HttpResponse2;

/**
 * Creates instances of the requested class.
 */
public abstract class ServiceFactory {
    /**
     * The response is handed to the implementation along with the class.
     */
    public abstract <T> T getService(Class<T> serviceClass, HttpResponse2 response);
}
