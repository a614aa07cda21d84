package cn.m4399.operate;

/**
 * Hands the remote call dispatcher the client its calls are sent through.
 */
public class ServiceProxyFactory {
    /**
     * The client is fixed at construction; getClient returns this same instance.
     */
    private final HttpClient client;

    public ServiceProxyFactory(HttpClient client) {
        this.client = client;
    }

    public HttpClient getClient() {
        return client;
    }
}
