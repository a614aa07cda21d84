/*
 * Singleton that runs HTTP requests on a fixed pool and hands each response string to a callback.
 * execute returns at once; HttpRequest.send and then the callback run on a pool thread. If a
 * request throws, the error is only printed and its callback is never called, so the caller gets
 * no reply.
 */
package com.unicom.xiaowo.account.shield.network;

import android.net.Network;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RequestExecutor {

    private static volatile RequestExecutor instance;
    private ExecutorService executor;

    private RequestExecutor() {
        // At most five requests run at once; further submissions wait in the pool's queue.
        executor = Executors.newFixedThreadPool(5);
    }

    public static RequestExecutor getInstance() {
        if (instance == null) {
            synchronized (RequestExecutor.class) {
                if (instance == null) {
                    instance = new RequestExecutor();
                }
            }
        }
        return instance;
    }

    public void execute(final String url, final HashMap<String, String> headers, final Network network, final ResponseCallback callback) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpRequest request = new HttpRequest();
                    String result = request.send(url, headers, network);
                    callback.onResult(result);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public interface ResponseCallback {

        void onResult(String buffer);
    }
}
