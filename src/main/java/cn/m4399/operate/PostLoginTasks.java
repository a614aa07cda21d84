package cn.m4399.operate;

/**
 * What runs once init has handed over to login: the login timer that ActivityStack made from the
 * config starts counting, so the session reads valid while the game is in the foreground.
 */
class PostLoginTasks implements Runnable {

    @Override
    public void run() {
        // Starts the login timer that ActivityStack holds for this session.
        ActivityStack.getInstance().getLoginState().start();
    }
}
