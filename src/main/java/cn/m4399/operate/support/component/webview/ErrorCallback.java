package cn.m4399.operate.support.component.webview;

/**
 * Told when a page fails to load.
 */
public interface ErrorCallback {
    /**
     * url is the page that failed; description is the failure text.
     */
    void onError(String url, String description);
}
