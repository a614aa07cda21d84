/*
 * Base download callback whose start, progress and finish hooks do nothing until a subclass
 * overrides them.
 */
package cn.m4399.operate;

public class DownloadCallback<R> {

    public void onStart() {
        // empty
    }

    public void onFinished(final Response2<R> w) {
        // empty
    }

    public void onProgress(final long... values) {
        // empty
    }
}
