/*
 * Reports upgrade events through StatsReporter, each only while the configuration's upgradeStat
 * flag is enabled, which is checked on every call. The download, WAP and game box loggers first
 * report the shared game event, so one call can send two events. logInsideInstall sends only its
 * own event. logYxh with a type other than its three constants sends only the game event.
 */
package cn.m4399.operate.upgrade;

import cn.m4399.operate.ActivityStack;
import cn.m4399.operate.StatsReporter;

public class UpgradeStats {
    /**
     * Type codes for logYxh; the dialog's game box entry passes TYPE_LABEL.
     */
    static final int TYPE_ACTION = 0;
    static final int TYPE_LABEL = 1;
    static final int TYPE_WAP_URL_NULL = 2;

    private static boolean isStatEnabled() {
        return ActivityStack.get().getConfig().upgradeStat.enabled;
    }

    public static void logInsideDownload() {
        // game upgrade normal cases
        logGame();

        // Normal upgrading task
        if (isStatEnabled()) {
            StatsReporter.report("dujia-update-inside-download");
        }
    }

    public static void logInsideInstall() {
        // normal upgrading
        if (isStatEnabled()) {
            StatsReporter.report("dujia-update-inside-install");
        }
    }

    public static void logWap() {
        // game upgrade wap cases
        logGame();
        if (isStatEnabled()) {
            StatsReporter.report("dujia-update-wap");
        }
    }

    private static void logGame() {
        if (isStatEnabled()) {
            StatsReporter.report("dujia-update-game");
        }
    }

    public static void logYxh(int type) {
        // game upgrade cases
        logGame();
        if (isStatEnabled()) {
            switch (type) {
                case TYPE_ACTION:
                    StatsReporter.report("dujia-update-yxh-action");
                    break;
                case TYPE_LABEL:
                    StatsReporter.report("dujia-update-yxh-label");
                    break;
                case TYPE_WAP_URL_NULL:
                    StatsReporter.report("dujia-update-yxh-wap_url_null");
                    break;
            }
        }
    }
}
