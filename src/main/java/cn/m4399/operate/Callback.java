package cn.m4399.operate;

/**
 * Receives the result of an asynchronous job, on the main thread for network requests.
 */
public interface Callback<T> {
    /**
     * result wraps the outcome of the job, whose value has type T.
     */
    void onResult(Response2<T> result);
}
