package cn.m4399.operate;

/**
 * Reports an error that the caller has already handled: logs its category, name and throwable.
 */
public final class ErrorReporter {

    public static void report(String category, String name, Throwable throwable) {
        // The text reads "category: name", e.g. "pay: timeout".
        Logger.logErrorWithThrowable(throwable, "%s: %s", category, name);
    }
}
