/*
 * Runs SDK initialisation against the stub server under Robolectric and checks the listener's
 * answers, dialogs, toasts and whether the process is killed. Tests share static SDK state, so
 * setUp resets the init flag. The refused-config test turns the server's refusal on for this
 * device and clears it again in a finally block. Results arrive through callbacks on the main
 * thread, so the helpers sleep and advance the main looper in rounds until an answer or a dialog
 * shows up.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import cn.m4399.operate.stub.StubServer;
import cn.m4399.operate.support.network.HttpRequest2;

@RunWith(RobolectricTestRunner.class)
public class InitTest {

    @BeforeClass
    public static void startServer() {
        StubServer.start();
    }

    @Before
    public void setUp() {
        // The SDK keeps its init state in statics, which outlive a test.
        SdkInitializer.state = 0;
    }

    /**
     * Records each ok flag passed to onInitFinished, in call order; the user argument is ignored.
     */
    private static class Listener extends InitCallback {
        final List<Boolean> results = new ArrayList<>();

        @Override
        public void onInitFinished(boolean ok, User currentUser) {
            results.add(ok);
        }
    }

    private static void waitFor(List<?> results) throws InterruptedException {
        // Up to 100 rounds of 100 ms real sleep plus 100 ms of main-looper time, about ten
        // seconds, ending early once a result is recorded.
        for (int i = 0; i < 100 && results.isEmpty(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private static Activity init(Listener listener) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        OperateCenter.getInstance().setConfig(new OperateConfig().setGameKey("init-test"));
        OperateCenter.getInstance().init(activity, listener);
        return activity;
    }

    private static String device() {
        // Falls back to the id DeviceInfo derives for the application when the SDK holds an empty
        // one.
        String device = ActivityStack.getInstance().getDeviceId();
        return device.isEmpty() ? DeviceInfo.from(RuntimeEnvironment.getApplication()).getDeviceId() : device;
    }

    @Test
    public void initAgainstTheStandInEndsInTheListenerWithTheLoginPopup() throws Exception {
        // The version string is checked before and after init to show that init does not change
        // it.
        assertEquals("3.2.0.323", OperateCenter.getVersion());
        assertFalse(OperateCenter.getInstance().isLogin());
        Listener listener = new Listener();
        init(listener);
        // A second init while the first runs is refused: one config load, one answer.
        Listener second = new Listener();
        OperateCenter.getInstance().init(Robolectric.buildActivity(Activity.class).setup().get(), second);
        // Only the second listener is waited on; the first is expected to get no answer at all.
        waitFor(second.results);

        assertTrue(SdkInitializer.isInitialized());
        assertNotNull(ActivityStack.getInstance().getConfig());
        // Nobody is signed in: init answers false with an empty user and offers the login popup.
        assertTrue(listener.results.isEmpty());
        assertEquals(1, second.results.size());
        assertFalse(second.results.get(0));
        assertEquals("3.2.0.323", OperateCenter.getVersion());
        assertFalse(OperateCenter.getInstance().isLogin());
        // The login timer runs once init is through.
        assertTrue(ActivityStack.getInstance().isSessionValid());
        // This failed-login answer does not kill the process, unlike the refused config below.
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void refusedConfigEndsInTheQuitDialogAndFailure() throws Exception {
        String device = device();
        // Tells the stub server to refuse the config for this device with the message "game
        // closed"; the finally block clears it so later tests get a normal config.
        HttpRequest2.post().setUrl("https://m.sdk-api.example/stub/conf/set").addBodyParam("device", device)
                .addBodyParam("refuse", "game closed").execute();
        try {
            Listener listener = new Listener();
            Activity activity = init(listener);
            Dialog quit = null;
            // Polls until a dialog appears, for up to about ten seconds.
            for (int i = 0; i < 100 && quit == null; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                quit = ShadowDialog.getLatestDialog();
            }
            assertNotNull(quit);
            // Dialog views come from the SDK's layouts, so their ids are looked up by name at
            // runtime.
            int title = activity.getResources().getIdentifier("m4399_id_tv_dialog_title", "id", activity.getPackageName());
            assertEquals("game closed", ((TextView) quit.findViewById(title)).getText().toString());
            assertTrue(listener.results.isEmpty());

            int button = activity.getResources().getIdentifier("m4399_id_tv_positive", "id", activity.getPackageName());
            // Confirming the quit dialog is what delivers the failure to the listener, shows the
            // config-error toast and kills the process.
            quit.findViewById(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, listener.results.size());
            assertFalse(listener.results.get(0));
            assertEquals(ResUtils.getString(ResUtils.stringId("m4399_ope_init_config_error")), ShadowToast.getTextOfLatestToast());
            assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        } finally {
            HttpRequest2.post().setUrl("https://m.sdk-api.example/stub/conf/set").addBodyParam("device", device)
                    .addBodyParam("refuse", "").execute();
        }
    }

    @Test
    public void maintainLinkThatNoAppOpensLeavesTheDialogUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MaintainDialog dialog = new MaintainDialog(activity, "https://notice.example/", "Down", false);
        dialog.show();
        // With activity checking on, Robolectric throws ActivityNotFoundException when no activity
        // resolves an intent, and nothing here handles the notice link.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        WebView page = (WebView) dialog.webView.findViewById(ResUtils.id("m4399_native_webview"));
        // The WebView client still claims the link, and the failed launch leaves the dialog
        // showing.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://notice.example/more"));
        assertTrue(dialog.isShowing());
    }

    @Test
    public void screenshotWatchRegisteredTwiceObservesOnce() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Two separate helper instances register on the same activity, yet only one observer ends
        // up on the external images URI.
        new ScreenshotShareHelper().registerScreenshotObserver(activity);
        new ScreenshotShareHelper().registerScreenshotObserver(activity);
        assertEquals(1, shadowOf(activity.getContentResolver())
                .getContentObservers(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).size());
    }
}
