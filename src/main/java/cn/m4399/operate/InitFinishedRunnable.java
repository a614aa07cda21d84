/*
 * Runs on the UI thread. It tells the listener that init finished, then passes on the activation
 * code and message stored on the SdkEntry.
 */
package cn.m4399.operate;

class InitFinishedRunnable implements Runnable {
    final InitListenerAdapter adapter;

    InitFinishedRunnable(InitListenerAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void run() {
        adapter.listener.onInitFinished();
        adapter.listener.onActivationState(adapter.sdk.activationCode, adapter.sdk.activationMessage);
    }
}
