package cn.m4399.operate;

/**
 * Logs an exception that is dropped.
 */
final class ErrorLogger {
    static void log(Exception e) {
        // The message goes into the text; the throwable carries the stack trace.
        Logger.logErrorWithThrowable(e, "task failed: %s", e.getMessage());
    }
}
