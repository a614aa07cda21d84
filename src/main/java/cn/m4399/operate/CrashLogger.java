package cn.m4399.operate;

/**
 * Crash statistics: an uncaught exception is logged with its stack before the previous handler
 * (the app's or the system's) takes over.
 */
class CrashLogger {
    private static boolean started;

    static synchronized void start() {
        // A second start does nothing, so the handler is never wrapped around itself and a crash
        // is never logged twice.
        if (started) {
            return;
        }
        started = true;
        // The previous handler is captured before it is replaced, so the app's or the system's
        // crash handling still runs after the log.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                Logger.logErrorWithThrowable(e, "Crash in thread %s", t.getName());
                // With no previous handler, the crash is only logged.
                if (previous != null) {
                    previous.uncaughtException(t, e);
                }
            }
        });
    }
}
