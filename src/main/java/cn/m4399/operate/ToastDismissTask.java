package cn.m4399.operate;

import java.util.TimerTask;

/**
 * Runs when a shown toast is gone: tells the host the message was dismissed.
 */
final class ToastDismissTask extends TimerTask {
    private final ToastHost host;
    private final ToastMessage message;

    ToastDismissTask(ToastHost host, ToastMessage message) {
        this.host = host;
        this.message = message;
    }

    @Override
    public void run() {
        // The task runs on the Timer's thread, and an exception thrown from a TimerTask would stop
        // that Timer, so failures are only logged.
        try {
            host.reportResult(message.id, ToastMessage.ClickType.DISMISSED);
        } catch (Exception e) {
            Logger.logErrorMessage("toast result not reported: %s", e.getMessage());
        }
    }
}
