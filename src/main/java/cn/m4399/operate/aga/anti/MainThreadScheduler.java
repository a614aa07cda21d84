package cn.m4399.operate.aga.anti;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs tasks on the main looper, once or every period, until they are removed.
 */
class MainThreadScheduler {
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Maps each task to its repeating wrapper, so removeCallback can find the wrapper it never
     * saw.
     */
    private final Map<Runnable, Runnable> periodic = new HashMap<>();

    void post(Runnable task) {
        handler.post(task);
    }

    /**
     * The task first runs one period from now, then once each period.
     */
    void postPeriodic(final Runnable task, final long periodMillis) {
        // Scheduling a task again replaces its earlier schedule, so only one repeat chain exists
        // per task.
        removeCallback(task);
        Runnable repeat = new Runnable() {
            @Override
            public void run() {
                // The next run is posted before the task runs. That way removeCallback(task)
                // called from inside the task still cancels it.
                handler.postDelayed(this, periodMillis);
                task.run();
            }
        };
        periodic.put(task, repeat);
        handler.postDelayed(repeat, periodMillis);
    }

    void removeCallback(Runnable task) {
        // One-shot posts of the same task are removed too.
        handler.removeCallbacks(task);
        Runnable repeat = periodic.remove(task);
        if (repeat != null) {
            handler.removeCallbacks(repeat);
        }
    }

    void clearAll() {
        // This drops everything on this handler, one-shot posts included.
        handler.removeCallbacksAndMessages(null);
        periodic.clear();
    }
}
