/*
 * Shows the delivery outcome of an order as a system notification, using the activity at the top
 * of ActivityStack. notifyDelivery checks that activity, asks buildNotification for a Notification
 * and posts it with the notification's number as its id. buildNotification uses a compat builder
 * below Android O and a channel-based builder from O onward. In both cases the title and text come
 * from string resources chosen by whether the order status is 0.
 */
package cn.m4399.operate.recharge.order.history;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import cn.m4399.operate.ActivityStack;
import cn.m4399.operate.ActivityUtils;
import cn.m4399.operate.Logger;
import cn.m4399.operate.ResUtils;

/**
 * Posts a system notification with the delivery result of an order. Each notification gets
 * an increasing number ({@link NotificationCompat.Builder#setNumber(int)}).
 */
class OrderNotifier {
    /**
     * Shared by all notifications and pre-incremented on each build, so the first notification
     * gets 1 and the next gets 2. Because the number also serves as the notify id, later
     * notifications do not replace earlier ones.
     */
    private static int badgeNumber = 0;

    static void notifyDelivery(OrderDbModel order) {
        Activity activity = ActivityStack.getInstance().getActivity();
        // Without a live activity there is no context to post from, so the call only logs and
        // returns.
        if (!ActivityUtils.isActivityAlive(activity)) {
            Logger.fatal("Notify delivering goods failed: Activity not valid");
            return;
        }
        OrderNotifier instance = new OrderNotifier();
        Notification notification = instance.buildNotification(activity, order);
        if (null != notification) {
            try {
                NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                if (null != nm) {
                    // Any exception from the notification service is caught and printed, so a
                    // failed post does not reach the caller.
                    nm.notify(notification.number, notification);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    private String buildTickerText(boolean success) {
        return ResUtils.format(success
                        ? ResUtils.getStringId("m4399_pay_ntf_ticker_text_success")
                        : ResUtils.getStringId("m4399_pay_ntf_ticker_text_failed"),
                ActivityStack.getInstance().getConfig().basic.name);
    }

    Notification buildNotification(Context context, OrderDbModel order) {
        // Status 0 is reported as a successful order.
        boolean success = order.status == 0;
        // Below O the compat builder is used, with a ticker, the app icon as the large icon,
        // default sound, vibration and lights, and auto-cancel. The O branch sets none of these
        // and relies on a channel instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return new NotificationCompat.Builder(context, context.getPackageName())
                    .setTicker(buildTickerText(success))
                    .setSmallIcon(ResUtils.getDrawableId("m4399_pay_small_ftnn_logo"))
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), getAppIcon(context)))
                    .setContentTitle(buildContentTitle(success))
                    .setContentText(buildContentText(order.commodity, success))
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .setNumber(++badgeNumber)
                    .build();
        } else {
            NotificationManager nm =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            String id = context.getPackageName();
            // The channel id is the package name and its name is the ticker text for the current
            // result. Each call therefore registers the same channel id again, with the latest
            // ticker text and low importance.
            NotificationChannel channel =
                    new NotificationChannel(id, buildTickerText(success),
                            NotificationManager.IMPORTANCE_LOW);
            nm.createNotificationChannel(channel);
            return new Notification.Builder(context, id).setCategory(Notification.CATEGORY_MESSAGE)
                    .setSmallIcon(ResUtils.getDrawableId("m4399_pay_small_ftnn_logo"))
                    .setContentTitle(buildContentTitle(success))
                    .setContentText(buildContentText(order.commodity, success))
                    .setWhen(System.currentTimeMillis())
                    .setNumber(++badgeNumber).build();
        }
    }

    private int getAppIcon(Context context) {
        try {
            // Reads the icon resource id of this package for the large icon. It returns 0 when the
            // package info cannot be found.
            return context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), 0)
                    .icon;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
    }

    private String buildContentTitle(boolean success) {
        return ResUtils.getText(success
                ? ResUtils.getStringId("m4399_pay_ntf_content_title_success")
                : ResUtils.getStringId("m4399_pay_ntf_content_title_failed"));
    }

    private String buildContentText(String commodity, boolean success) {
        // Each + in the commodity is replaced with the localized joining word before the text
        // fills the chosen template, so Gold+Gem becomes Gold, that word, then Gem.
        return ResUtils.format(success
                        ? ResUtils.getStringId("m4399_pay_ntf_content_success_text")
                        : ResUtils.getStringId("m4399_pay_ntf_content_failed_text"),
                commodity.replace(
                        "+", ResUtils.getText(ResUtils.getStringId("m4399_pay_ntf_content_and"))));
    }
}
