/*
 * Declares the calls made on one anti-addiction controller. They read the play duration; start,
 * stop, cancel, reset or pause its timing; replace the shared request params; and open each kind
 * of server-sent UI in an Activity with those params. launchDialogForResult also takes a countdown
 * config and a delay duration.
 */
package cn.m4399.operate.aga.anti;

import android.app.Activity;

import java.util.Map;

import cn.m4399.operate.BubbleInfo;
import cn.m4399.operate.HeartbeatResult;
import cn.m4399.operate.ManualAuthInfo;
import cn.m4399.operate.NoticeInfo;
import cn.m4399.operate.PageConfig;
import cn.m4399.operate.PopupConfig;

/**
 * What the heartbeat and the dialogs ask of the anti-addiction controller: its play-time state,
 * the dialogs the server sends, and the pauses around them.
 */
interface AgaController {
    int getDuration();

    void start();

    void stop();

    void cancel();

    void reset();

    void setPaused(boolean paused);

    void updateParams(Map<String, Object> params);

    void launchBubble(Activity activity, BubbleInfo bubble, Map<String, Object> params);

    void launchDialog(Activity activity, NoticeInfo dialog, Map<String, Object> params);

    void launchGuestAuth(Activity activity, PageConfig panel, Map<String, Object> params);

    void launchManualAuth(Activity activity, ManualAuthInfo dialog, Map<String, Object> params);

    void launchPopup(Activity activity, PopupConfig popup, Map<String, Object> params);

    void launchDialogForResult(Activity activity, NoticeInfo dialog, Map<String, Object> params,
                               HeartbeatResult.CountdownConfig countdown, int delayDuration);
}
