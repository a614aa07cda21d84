package cn.m4399.operate.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.stub.StubServer;

/**
 * Starts the host example under Robolectric against the stand-in server and prints what init
 * returned. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {

    @Test
    public void start() throws Exception {
        StubServer.start();
        System.out.println("SDK version " + OperateCenter.getVersion());
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        // The requests run on their own threads; their answers arrive through the main looper.
        for (int i = 0; i < 100 && game.events.isEmpty(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // Ten more rounds, about 1 s, let later callbacks land after the first one.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("init returned: " + (game.events.isEmpty() ? "nothing yet" : game.events));
        System.out.println("signed in: " + OperateCenter.getInstance().isLogin());
        // No dialog and a dismissed dialog both print "none".
        Dialog shown = ShadowDialog.getLatestDialog();
        System.out.println("dialog shown: " + (shown == null || !shown.isShowing() ? "none" : shown));
    }
}
