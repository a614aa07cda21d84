/*
 * Keeps a repeating tick that measures how long the app stays in the foreground and passes each
 * tick to registered listeners. startAfter schedules TickPoster on a one-thread executor. Each run
 * samples whether the app is in the foreground and posts that flag to a main-thread Handler, where
 * TickHandler updates activeSecs and active, fires any state change, then calls every TickListener
 * with the totals. Copy-on-write lists let a listener add or remove tasks, itself included, while
 * it is being notified.
 */
package cn.m4399.operate;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.NonNull;

import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * 授时
 */
public class CountdownTimer {
    /**
     * Message code for ticks; TickHandler reads only the payload.
     */
    private static final int TICK_WHAT = 0xFF;

    /**
     * Receives the timer ticks.
     */
    public interface TickListener {
        /**
         * @param active       Whether the app is in the foreground.
         * @param activeSecs   The accumulated active time, in seconds like the period.
         * @param elapsedSecs  The seconds passed since the timer was created.
         * @param period       The polling period.
         */
        void onTick(boolean active, long activeSecs, long elapsedSecs, long period);
    }

    public enum AppState {
        APP_DID_FINISH_LAUNCHING,
        APP_WILL_RESIGN_ACTIVE,
        APP_DID_BECOME_ACTIVE
    }

    public interface StateListener {
        void onStateChanged(AppState state);
    }

    /**
     * Base for threshold listeners that can remove themselves from the login state's task list;
     * onTick is left to subclasses.
     */
    public abstract static class CountdownListener implements TickListener {
        protected final long threshold;

        public CountdownListener(long threshold) {
            this.threshold = threshold;
        }

        protected final void unregister() {
            ActivityStack.getInstance().getLoginState().removeTask(this);
        }

        @NonNull
        @Override
        public String toString() {
            return String.format(Locale.CHINA, "AbsoluteConditionTask %d: [threshold: %d]",
                    hashCode(), threshold);
        }
    }

    /**
     * Like CountdownListener, but carries its own activeSecs counter, which is zero unless given.
     */
    public abstract static class RelativeConditionTask implements TickListener {
        protected final long threshold;

        protected long activeSecs;

        public RelativeConditionTask(long threshold) {
            this(threshold, 0L);
        }

        public RelativeConditionTask(long threshold, long activeSecs) {
            this.threshold = threshold;
            this.activeSecs = activeSecs;
        }

        protected final void unregister() {
            ActivityStack.getInstance().getLoginState().removeTask(this);
        }

        @NonNull
        @Override
        public String toString() {
            return String.format(Locale.CHINA,
                    "RelativeConditionTask %d: [threshold: %d, activeSecs = %d]",
                    hashCode(), threshold, activeSecs);
        }
    }

    public abstract static class ThresholdTask implements TickListener {
        protected final long threshold;
        protected long elapsedSecs;

        public ThresholdTask(long threshold) {
            this.threshold = threshold;
        }
    }

    private final CopyOnWriteArrayList<TickListener> tasks = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<StateListener> stateListeners = new CopyOnWriteArrayList<>();
    /**
     * Taken at construction, not at start, so elapsedSecs also counts any time before a delayed
     * start.
     */
    private final long startTime = SystemClock.elapsedRealtime();
    /**
     * Ticks are handled on the main thread, so active and activeSecs are only changed there.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), new TickHandler());
    private final long period;
    private ScheduledExecutorService executor;
    private ScheduledFuture<?> ticker;
    private long activeSecs;
    private boolean active;
    private boolean started;

    public CountdownTimer(long period) {
        this.period = period;
    }

    public void start() {
        startAfter(0);
    }

    /**
     * Runs once: started is never reset, so later calls do nothing, even after stop. Because
     * active starts true, a first tick that finds the app in the background counts as a
     * transition. Both delay and period are in seconds.
     */
    public void startAfter(long delay) {
        if (!started) {
            notifyState(AppState.APP_DID_FINISH_LAUNCHING);

            active = true;
            executor = Executors.newScheduledThreadPool(1);
            ticker = executor
                    .scheduleAtFixedRate(new TickPoster(), delay, period, TimeUnit.SECONDS);
            started = true;
        }
    }

    public boolean isActive() {
        return active;
    }

    private void notifyTick(boolean active) {
        // Whole seconds since construction, truncated: 2999 ms gives 2.
        long elapsedSecs = (SystemClock.elapsedRealtime() - startTime) / 1000;

        for (TickListener t : tasks) {
            t.onTick(active, activeSecs, elapsedSecs, period);
        }
    }

    private void notifyState(AppState state) {
        for (StateListener listener : stateListeners) {
            listener.onStateChanged(state);
        }
    }

    public void addTask(TickListener tickListener) {
        tasks.add(tickListener);
    }

    public void removeTask(TickListener tickListener) {
        tasks.remove(tickListener);
    }

    /**
     * Cancels with interruption and shuts the executor down; does nothing if the timer was never
     * started.
     */
    public void stop() {
        if (ticker != null) {
            ticker.cancel(true);
            executor.shutdown();
        }
    }

    /**
     * Listen to the app state changing about foreground or background.
     */
    public void addStateListener(StateListener listener) {
        stateListeners.add(listener);
    }

    private class TickHandler implements Handler.Callback {

        @Override
        public boolean handleMessage(@NonNull Message msg) {
            boolean foreground = (boolean) msg.obj;
            // A change of foreground state earns half a period: period 60 adds 30, and period 5
            // adds 2 by integer division.
            if (foreground != active) {
                activeSecs += period / 2;
                // State listeners run before active is updated, so isActive still returns the old
                // state inside onStateChanged.
                notifyState(foreground ? AppState.APP_DID_BECOME_ACTIVE : AppState.APP_WILL_RESIGN_ACTIVE);
                active = foreground;
            } else if (foreground) {
                // Staying in the foreground earns a full period; staying in the background earns
                // nothing.
                activeSecs += period;
            }

            notifyTick(foreground);
            return false;
        }
    }

    private class TickPoster implements Runnable {
        @Override
        public void run() {
            // Runs on the executor thread and only samples the foreground flag; all counters
            // change on the main thread.
            handler.obtainMessage(TICK_WHAT, AppUtils.isForeground()).sendToTarget();
        }
    }
}
