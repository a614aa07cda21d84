/*
 * On each tick every STEP * 1000, tells the controller to pause counting whenever the session is
 * not valid; stop clears everything this scheduler holds.
 */
package cn.m4399.operate.aga.anti;

import cn.m4399.operate.ActivityStack;

class WatchTimer {
    private final AgaController controller;

    WatchTimer(AgaController controller) {
        this.controller = controller;
    }

    private final MainThreadScheduler handler = new MainThreadScheduler();
    private static final int STEP = 5;
    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            controller.setPaused(!ActivityStack.getInstance().isSessionValid());
        }
    };

    void start() {
        handler.postPeriodic(refreshTask, STEP * 1000);
    }

    void stop() {
        handler.clearAll();
    }
}
