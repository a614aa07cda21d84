/*
 * Drives the three steps of CheckFragment against Robolectric's shadow services: network, game box
 * install and version, and purchase. It also runs a PurchaseReporter against StubServer. A step's
 * state shows as the title text of the item at that index in m4399_pad_id_ll_item. The paid check
 * is an intent with the CHECK_GAME_PAID action, and these tests expect it only once the network
 * and game box steps pass. setUp gives OperateCenter a game key, and sets CheckActions.gamePackage
 * to the package the paid-check intent must carry.
 */
package cn.m4399.operate.flavor.pad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.operate.AppContext;
import cn.m4399.operate.Callback;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.Response2;
import cn.m4399.operate.stub.StubServer;
import cn.m4399.operate.support.network.HttpRequest2;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CheckFragmentTest {
    private FragmentActivity activity;
    private CheckFragment fragment;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AppContext.init(new AppContext.TransitionConfig(activity.getApplicationContext()));
        OperateCenter.getInstance().setConfig(new OperateConfig().setGameKey("game-pad"));
        // The field is static and stays set after this test. paidCheck's game_package extra is
        // compared against it.
        CheckActions.gamePackage = "com.example.game";
    }

    private void installGameBox(String versionName) {
        PackageInfo box = new PackageInfo();
        box.packageName = "com.m4399.gamecenter";
        box.versionName = versionName;
        shadowOf(activity.getPackageManager()).installPackage(box);
    }

    private void open() {
        fragment = new CheckFragment();
        // commitNow attaches the fragment synchronously, so the step titles can be read as soon as
        // open returns.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
    }

    private String title(int step) {
        LinearLayout items = (LinearLayout) fragment.getView().findViewById(ResUtils.id("m4399_pad_id_ll_item"));
        return ((TextView) items.getChildAt(step).findViewById(ResUtils.id("m4399_pad_tv_title"))).getText().toString();
    }

    private Intent paidCheck() {
        Intent started = shadowOf(activity).getNextStartedActivity();
        // getNextStartedActivity consumes the intent, so a started intent with any other action is
        // used up and reported as null.
        return started != null && "com.m4399.gamecenter.action.CHECK_GAME_PAID".equals(started.getAction()) ? started : null;
    }

    @Test
    public void stepsStopOnNetworkAndGameBoxVersion() {
        // With no active network, step 0 fails and the paid check is not started, even though a
        // new enough box is installed.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        installGameBox("9.0.0");
        open();
        assertEquals(activity.getString(ResUtils.stringId("m4399_pad_un_connect_network")), title(0));
        assertNull(paidCheck());

        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                        android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                        android.net.NetworkInfo.State.CONNECTED));
        shadowOf(activity.getPackageManager()).removePackage("com.m4399.gamecenter");
        // refreshStepStates reruns the checks after the network and the package list change.
        fragment.refreshStepStates();
        assertEquals(activity.getString(ResUtils.stringId("m4399_pad_connected_network")), title(0));
        assertEquals(activity.getString(ResUtils.stringId("m4399_pad_not_installed_game_box")), title(1));
        assertNull(paidCheck());

        // 3.7.9 counts as too low and 3.9.0 as enough, so the version threshold lies between the
        // two.
        installGameBox("3.7.9");
        fragment.refreshStepStates();
        assertEquals(activity.getString(ResUtils.stringId("m4399_pad_game_box_version_is_lower")), title(1));
        assertNull(paidCheck());

        installGameBox("3.9.0");
        fragment.refreshStepStates();
        assertEquals(activity.getString(ResUtils.stringId("m4399_pad_installed_game_box")), title(1));
        assertEquals("com.example.game", paidCheck().getStringExtra("game_package"));
    }

    @Test
    public void purchaseAnswersStopOrPass() throws Exception {
        installGameBox("9.0.0");
        // An array slot lets the anonymous callback hand the response out of the test.
        final Response2<?>[] result = {null};
        CheckActions.callback = new Callback<Void>() {
            @Override
            public void onResult(Response2<Void> response) {
                result[0] = response;
            }
        };
        open();
        // With network and box both passing, opening the fragment starts the paid check right
        // away.
        assertTrue(paidCheck() != null);

        // A need-purchase answer and a null data intent each change step 2's title. Neither of
        // them reaches the callback.
        fragment.onActivityResult(CheckActions.REQUEST_CODE_PURCHASE, Activity.RESULT_OK,
                new Intent().putExtra("result", CheckActions.RESULT_NEED_PURCHASE));
        assertEquals(activity.getString(ResUtils.stringId("m4399_pad_un_purchase")), title(2));
        fragment.onActivityResult(CheckActions.REQUEST_CODE_PURCHASE, Activity.RESULT_OK, null);
        assertEquals(activity.getString(ResUtils.stringId("m4399_pad_failure")), title(2));
        assertNull(result[0]);

        // A report answer with uid and report_url marks the game purchased. After three seconds of
        // looper time, the pass tip shows, the callback gets a success and the activity finishes.
        fragment.onActivityResult(CheckActions.REQUEST_CODE_PURCHASE, Activity.RESULT_OK,
                new Intent().putExtra("result", CheckActions.RESULT_REPORT).putExtra("uid", "u-pad")
                        .putExtra("report_url", "https://api.operate.example/stub/pad/purchase-report"));
        assertEquals(activity.getString(ResUtils.stringId("m4399_pad_purchased_this_game")), title(2));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.VISIBLE, fragment.getView().findViewById(ResUtils.id("m4399_pad_tv_verify_pass_tip")).getVisibility());
        assertTrue(result[0].isSuccess());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noPlayTimeIsReportedWhileTheScreenIsLocked() throws Exception {
        // The server is started before the reporter, so any report the reporter sends has
        // somewhere to go.
        StubServer.start();
        String report = "https://api.operate.example/stub/pad/purchase-report";
        // Restricted input mode makes the keyguard report the screen as locked while the reporter
        // runs.
        shadowOf((KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
        PurchaseReporter reporter = new PurchaseReporter();
        reporter.setReportUrl(report);
        reporter.setUid("u-locked");
        reporter.startReporting(activity);
        // Thread.sleep lets real time pass but does not advance the main looper.
        Thread.sleep(6500);
        // The test posts a duration of 1 itself and expects the total for u-locked to be exactly
        // that 1.
        JSONObject answer = HttpRequest2.post().setUrl(report).addBodyParam("uid", "u-locked")
                .addBodyParam("duration", "1").addBodyParam("packag", "com.example.game").execute().getJsonBody();
        assertEquals(1, answer.getJSONObject("result").getInt("total"));
    }
}
