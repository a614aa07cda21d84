/*
 * Shows a "toast" message's content as an Android toast and schedules a ToastDismissTask for the
 * host once the toast should be gone.
 */
package cn.m4399.operate;

import android.widget.Toast;

import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

final class ToastTask implements Runnable {
    final ToastHost host;
    final ToastMessage message;

    ToastTask(ToastHost host, ToastMessage message) {
        this.host = host;
        this.message = message;
    }

    @Override
    public final void run() {
        // A null message or any other type shows nothing and schedules no dismissal.
        if (message != null && "toast".equals(message.type)) {
            JSONObject data = message.data;
            String content = data.optString("content");
            // e.g. a duration of 2000 picks LENGTH_SHORT and 3000 picks LENGTH_LONG; a missing
            // duration reads as 0 and picks LENGTH_SHORT.
            int length = data.optInt("duration") < 2500 ?
                    Toast.LENGTH_SHORT : Toast.LENGTH_LONG;
            Toast.makeText(host.context, content, length).show();
            // The dismiss is reported once the toast is gone: a short toast shows 2 s, a long
            // one 3.5 s.
            new Timer().schedule(new ToastDismissTask(host, message),
                    length == Toast.LENGTH_SHORT ? 2000 : 3500);
        }

        int code = ToastMessage.ClickType.clickCode;
        if (code != code) {
            try {
                host.reportResult(this.message.id, code);
            } catch (JSONException ignored) {
            }
        }
    }
}
