/*
 * Runs a Worker's log cleanup and logs any Exception it throws, instead of letting it reach the
 * calling thread.
 */
package cn.m4399.operate;

/**
 * Call {@code Worker}, do not crash.
 */
public final class SafeTaskRunner implements Runnable {
    final Worker task;

    public SafeTaskRunner(Worker task) {
        this.task = task;
    }

    @Override
    public final void run() {
        try {
            task.cleanOldLogsInDir();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }
}
