package cn.m4399.operate;

/**
 * Told once the SDK init has finished, whatever its outcome.
 */
public interface OpeInitedListener {
    /**
     * No outcome is passed, so the listener cannot tell success from failure.
     */
    void onInitFinished();
}
