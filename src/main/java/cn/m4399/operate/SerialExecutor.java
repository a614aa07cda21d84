package cn.m4399.operate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Runs the tasks given to it one after another, in order, on one worker thread at a time.
 */
final class SerialExecutor implements Executor {
    final List<Runnable> tasks = Collections.synchronizedList(new ArrayList<Runnable>());
    private boolean running;

    /**
     * execute and onWorkerDone both lock the executor, so running and the start of a worker change
     * together.
     */
    @Override
    public synchronized void execute(Runnable task) {
        tasks.add(task);
        // At most one worker is started while running is true.
        if (!running) {
            running = true;
            new Thread(new QueueWorker(this)).start();
        }
    }

    /**
     * The worker has stopped. Tasks still queued (added as it finished, or left by a task that
     * threw) get a new worker.
     */
    static void onWorkerDone(SerialExecutor executor) {
        synchronized (executor) {
            // running stays true only when tasks remain, and then a fresh worker takes them.
            executor.running = !executor.tasks.isEmpty();
            if (executor.running) {
                new Thread(new QueueWorker(executor)).start();
            }
        }
    }
}
