package cn.m4399.operate;

import android.app.Activity;
import android.view.Gravity;
import android.widget.Toast;

/**
 * Toasts shown on an activity's UI thread. With the game box assistant on, they show at the top
 * of the screen, clear of the assistant's bar.
 */
public class Toaster {
    /**
     * The default is false. The setting applies to every later toast until setup is called again.
     */
    private static boolean assist;

    public static void setup(boolean assistEnabled) {
        assist = assistEnabled;
    }

    public static void show(final Activity activity, final int strRes) {
        // Nothing is shown when ActivityUtils.isAlive returns false or strRes is 0.
        if (!ActivityUtils.isAlive(activity) || strRes == 0) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(activity, strRes, Toast.LENGTH_SHORT);
                if (assist) toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
                toast.show();
            }
        });
    }
}
