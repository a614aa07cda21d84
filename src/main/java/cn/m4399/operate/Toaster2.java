/*
 * Shows short toasts from any thread, and starts activities so that a missing target gives false
 * instead of an exception. The show methods hand their text to toast, which drops empty text and
 * builds the toast on the main thread from the application context. The startActivity overloads
 * all end in one private method that catches ActivityNotFoundException.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

/**
 * Toasts from any thread, and starting activities without a crash when nothing answers.
 */
public class Toaster2 {

    public static void show(int strRes) {
        // A resource id of 0 shows nothing and is never looked up.
        if (strRes != 0) show(AppContext.getContext().getText(strRes));
    }

    public static void show(CharSequence message) {
        toast(message, Gravity.NO_GRAVITY);
    }

    public static void showToast(int strRes) {
        show(strRes);
    }

    /**
     * A toast at the bottom centre of the screen.
     */
    public static void popOnBottom(CharSequence message) {
        toast(message, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    }

    private static void toast(final CharSequence message, final int gravity) {
        if (TextUtils.isEmpty(message)) return;
        Runnable r = new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(AppContext.getContext(), message, Toast.LENGTH_SHORT);
                // NO_GRAVITY keeps the platform's default placement; popOnBottom is the caller
                // that passes bottom centre.
                if (gravity != Gravity.NO_GRAVITY) toast.setGravity(gravity, 0, 0);
                toast.show();
            }
        };
        // The toast is always made on the main thread: on that thread the runnable runs at once,
        // and from any other thread it is posted to a handler on the main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else new Handler(Looper.getMainLooper()).post(r);
    }

    /**
     * Starts the intent from the application context, in a new task.
     */
    public static boolean startActivity(Intent intent) {
        // The application context is not an activity, so this start needs FLAG_ACTIVITY_NEW_TASK;
        // the flag is added to the caller's own intent object.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return startActivity(AppContext.getContext(), intent);
    }

    public static boolean startActivity(Activity activity, Intent intent) {
        return startActivity((Context) activity, intent);
    }

    private static boolean startActivity(Context context, Intent intent) {
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            // Only a missing target is caught and turned into false; any other exception from
            // startActivity still reaches the caller.
            Logger.errorIfEnabled("No activity for %s", intent);
            return false;
        }
    }
}
