package cn.m4399.operate;

/**
 * Holds the bound remote service. A thread waits on lock until ServiceConnectionImpl sets service.
 */
final class ServiceHolder {
    final Object lock = new Object();
    /**
     * The field is volatile so a thread woken on lock sees the service that another thread set.
     */
    volatile RemoteService service;
}
