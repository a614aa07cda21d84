package cn.m4399.operate;

/**
 * Follows an upgrade step (check, download or install): it starts, may report progress, and
 * finishes with a code, a message and the step's result.
 *
 * @param <T> the result type
 */
public abstract class UpgradeProgress<T> {

    /**
     * Subclasses must implement onStart and onFinished; overriding onProgress is optional.
     */
    public abstract void onStart();

    /**
     * Progress values, e.g. bytes done and bytes in all. A check reports none, so this does
     * nothing unless overridden.
     */
    public void onProgress(long... values) {
    }

    public abstract void onFinished(int code, String message, T result);
}
