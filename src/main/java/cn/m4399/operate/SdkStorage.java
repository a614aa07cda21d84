/*
 * Declares one asynchronous storage operation, which takes a request and returns a Future of its
 * response.
 */
package cn.m4399.operate;

import java.util.concurrent.Future;

public interface SdkStorage {
    Future<StoreResponse> submit(Request storeRequest);
}
