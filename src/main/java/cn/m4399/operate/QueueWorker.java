package cn.m4399.operate;

import android.os.Process;

final class QueueWorker implements Runnable {
    QueueWorker(SerialExecutor executor) {
        this.owner = executor;
    }

    @Override
    public final void run() {
        try {
            Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
            // Run the queued tasks in order until the queue is empty.
            while (!owner.tasks.isEmpty()) {
                // The head is read before removal, so tasks run in insertion order; null entries
                // are skipped.
                Runnable task = this.owner.tasks.get(0);
                this.owner.tasks.remove(0);
                if (task != null) {
                    task.run();
                }
            }
        } catch (Exception e) {
            // Ignored; the owner is still notified below.
        } finally {
            // Runs even when a task throws, which stops the loop and leaves the remaining tasks
            // queued.
            SerialExecutor.onWorkerDone(this.owner);
        }
    }

    final SerialExecutor owner;
}
