/*
 * Drives recharge from start to finish under Robolectric against StubServer, which is started once
 * for the class. setUp builds the app context, the config and a host activity. It then waits for
 * ActivityStack's init callback and installs a signed-in user and a task list topped by
 * RechargeActivity. openPayScreen starts a recharge from the host and waits for a finish callback
 * or a started activity, then builds RechargeActivity from that intent. Background work is
 * advanced by idling the main looper between short real sleeps, so that callbacks posted to the
 * main thread get to run.
 */
package cn.m4399.operate.recharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cn.m4399.operate.ActivityStack;
import cn.m4399.operate.AppContext;
import cn.m4399.operate.Callback;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.Order;
import cn.m4399.operate.OrderFinished;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.Response2;
import cn.m4399.operate.SingleGame;
import cn.m4399.operate.UserInfo;
import cn.m4399.operate.stub.StubServer;
import cn.m4399.operate.support.network.HttpRequest2;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Recharge against the stand-in server: the order is submitted, the balance, coupons and white
 * list are fetched and the pay screen opens on the first channel the order can use; paying with
 * the app channel stays unpaid until the server marks the order paid.
 */
@RunWith(RobolectricTestRunner.class)
public class RechargeFlowTest {
    /**
     * Host activity built in setUp; recharges start from it, and the intents it starts are read
     * through its shadow.
     */
    private FragmentActivity game;
    /**
     * Each entry is {ok, code, message} from onRechargeFinished; JUnit makes a new instance per
     * test, so every test starts with an empty list.
     */
    private final List<Object[]> results = new ArrayList<>();

    /**
     * Runs once before any test in the class, so every test talks to the same running StubServer.
     */
    @BeforeClass
    public static void startServer() {
        StubServer.start();
    }

    // As the SDK's init and a login leave it.
    @Before
    public void setUp() throws Exception {
        AppContext.init(new AppContext.TransitionConfig(RuntimeEnvironment.getApplication()));
        // Orientation is fixed to portrait through the config that OperateCenter holds.
        OperateCenter.getInstance().setConfig(new OperateConfig().setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT));
        game = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        final List<Response2<Void>> init = new ArrayList<>();
        // The callback only records the response; the wait below ends when it has one.
        ActivityStack.getInstance().init(game, new Callback<Void>() {
            @Override
            public void onResult(Response2<Void> response) {
                init.add(response);
            }
        });
        // If the 20-second wait runs out with no response, init.get(0) below throws instead of
        // failing the assert.
        waitUntil(init, game);
        assertEquals(true, init.get(0).isSuccess());
        signInOverPayScreen();
    }

    /** The session a login leaves, and RechargeActivity on top of the task, as the pay screen's resume needs. */
    public static UserInfo signInOverPayScreen() {
        // Both id fields get "42" and all three name fields get "player", so every alias of a
        // field reads the same value.
        UserInfo user = new UserInfo();
        user.uid = user.userId = "42";
        user.state = "state-42";
        user.token = "token-42";
        user.name = user.userName = user.uname = "player";
        ActivityStack.getInstance().setUser(user);

        Context app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, RechargeActivity.class);
        // The shadowed ActivityManager now reports exactly one running task, whose top activity is
        // RechargeActivity.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        return user;
    }

    /**
     * Ends on the first of three things: results is non-empty, the activity has a pending started
     * intent, or 20000 ms pass. peekNextStartedActivity leaves the intent queued for a later
     * getNextStartedActivity. Each round idles the main looper and then sleeps 20 ms. On timeout
     * it returns quietly and the caller's asserts fail.
     */
    private static void waitUntil(List<?> results, FragmentActivity activity) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (results.isEmpty() && shadowOf(activity).peekNextStartedActivity() == null
                && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private ActivityController<RechargeActivity> openPayScreen(String mark) throws Exception {
        // Amount 6 with the given mark and commodity "gems"; the listener appends each finish
        // report to results.
        RechargeManager.getInstance().startRecharge(game, new Order(6, mark).commodity("gems"),
                new OperateCenter.OnRechargeFinishedListener() {
                    @Override
                    public void onRechargeFinished(boolean ok, int code, String message) {
                        results.add(new Object[]{ok, code, message});
                    }
                });
        waitUntil(results, game);
        // getNextStartedActivity takes the intent off the queue, so a second call would not see it
        // again.
        Intent started = shadowOf(game).getNextStartedActivity();
        // If the recharge finished instead of opening a screen, the failure shows the first
        // result's message.
        assertNotNull("no pay screen; result: " + (results.isEmpty() ? null : results.get(0)[2]), started);
        assertEquals(RechargeActivity.class.getName(), started.getComponent().getClassName());
        // setup() runs create, start and resume; the idle afterwards runs whatever those steps
        // posted.
        ActivityController<RechargeActivity> screen = Robolectric.buildActivity(RechargeActivity.class, started).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    @Test
    public void opensPayScreenOnFirstUsableChannelThenReportsCancel() throws Exception {
        RechargeActivity payScreen = openPayScreen("flow-1").get();
        // The balance (0) can't pay 6 yuan, so the first channel by rank is skipped.
        assertEquals("126", RechargeManager.getInstance().getChannelInfo().getChannelId());
        TextView confirm = payScreen.findViewById(ResUtils.id("m4399_pay_tv_confirm"));
        assertEquals("Pay now", confirm.getText().toString());
        // No report while the screen stays open; the listener only fires when the flow ends.
        assertEquals(0, results.size());

        // The other channels: the balance can't pay, QQ is under maintenance; picking the pay
        // page's channel makes it the order's.
        payScreen.findViewById(ResUtils.id("m4399_pay_chip_select_entry")).performClick();
        // The chip entry opens a dialog, and getLatestDialog returns the most recently shown one.
        ListView ranks = ShadowDialog.getLatestDialog().findViewById(ResUtils.id("m4399_pay_channel_rank_list"));
        TextView state = ranks.getAdapter().getView(0, null, ranks).findViewById(ResUtils.id("m4399_pay_channel_state"));
        assertEquals("Amount not supported", state.getText().toString());
        state = ranks.getAdapter().getView(1, null, ranks).findViewById(ResUtils.id("m4399_pay_channel_state"));
        assertEquals("Maintenance", state.getText().toString());
        // Row 0 is the unusable balance row, so clicking it leaves the selected channel at "126";
        // row 2 switches it to "77".
        ranks.performItemClick(null, 0, 0);
        assertEquals("126", RechargeManager.getInstance().getChannelInfo().getChannelId());
        ranks.performItemClick(null, 2, 2);
        assertEquals("77", RechargeManager.getInstance().getChannelInfo().getChannelId());
        shadowOf(Looper.getMainLooper()).idle();

        // The help page shows the config's hotline; its action opens the order history.
        payScreen.findViewById(ResUtils.id("m4399_pay_nav_tools")).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TextView tel = payScreen.findViewById(ResUtils.id("m4399_pay_help_tel"));
        assertEquals("400-000-0000", tel.getText().toString());
        // A second click on the same navigation control, now acting for the help page, shows the
        // history list.
        payScreen.findViewById(ResUtils.id("m4399_pay_nav_tools")).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(payScreen.findViewById(ResUtils.id("m4399_pay_history_list")));

        // Leaving the screen cancels the recharge.
        payScreen.finish();
        // finish() reports synchronously, once, with code 1 and the cancel text.
        assertEquals(1, results.size());
        assertEquals(1, results.get(0)[1]);
        assertEquals("The recharge was cancelled", results.get(0)[2]);
    }

    @Test
    public void appChannelPaysOnceTheServerMarksTheOrderPaidThenDelivers() throws Exception {
        final List<OrderFinished> delivered = new ArrayList<>();
        // Records each delivered order and returns true for it.
        SingleGame.setDeliveringGoodsListener(new SingleGame.OnDeliveringGoodsListener() {
            @Override
            public boolean onDelivering(OrderFinished order) {
                delivered.add(order);
                return true;
            }
        });
        RechargeManager.getInstance().resetRechargeData();
        // Waits up to 200 rounds of 20 ms for the history cache after the reset, and moves on
        // quietly if it never appears.
        for (int i = 0; i < 200 && RechargeManager.getInstance().getHistoryCache() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        ActivityController<RechargeActivity> screen = openPayScreen("flow-2");
        RechargeActivity payScreen = screen.get();

        // The second quick chip is the pay app's channel.
        ViewGroup chips = payScreen.findViewById(ResUtils.id("m4399_pay_chip_group"));
        chips.getChildAt(1).performClick();
        assertEquals("54", RechargeManager.getInstance().getChannelInfo().getChannelId());
        // Advances the looper clock 3 seconds, running any delayed tasks that fall due before the
        // confirm click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        payScreen.findViewById(ResUtils.id("m4399_pay_tv_confirm")).performClick();
        List<Object> none = new ArrayList<>();
        // The list stays empty, so this wait only ends when the pay screen starts an activity or
        // after 20 seconds.
        waitUntil(none, payScreen);
        Intent payApp = shadowOf(payScreen).getNextStartedActivity();
        assertNotNull("the pay app was not opened", payApp);
        assertEquals(Intent.ACTION_VIEW, payApp.getAction());

        // The stand-in keeps the order unpaid until this call.
        String order = RechargeManager.getInstance().getChannelInfo().getId();
        HttpRequest2.post().setUrl("https://pay.vendor.example/stub/pay/mark")
                .addBodyParam("order", order).addBodyParam("state", "paid").execute();
        Thread.sleep(1100);
        // Pausing and resuming runs the screen's resume handling again; that handling relies on
        // the top-task list set in signInOverPayScreen.
        screen.pause().resume();

        View status = null;
        // Up to 60 rounds, each 300 ms of real sleep plus 500 ms of looper time, stopping once the
        // status view exists: at most 18 s of real time and 30 s of looper time.
        for (int i = 0; i < 60 && status == null; i++) {
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            status = payScreen.findViewById(ResUtils.id("m4399_pay_status_result"));
        }
        assertNotNull("no status page", status);
        assertEquals("Paid", ((TextView) status).getText().toString());
        // The paid order went to the game once.
        assertEquals(1, delivered.size());
        assertEquals(order, delivered.get(0).payId());
        assertEquals("gems", delivered.get(0).commodity());
        // Clicking finish sends the single success report: ok true with code 0.
        payScreen.findViewById(ResUtils.id("m4399_pay_status_finish")).performClick();
        assertEquals(1, results.size());
        assertEquals(true, results.get(0)[0]);
        assertEquals(0, results.get(0)[1]);
    }

    // A game sets its delivery listener after a login but before the pay config has come: the
    // orders are tracked once it comes.
    @Test
    public void deliveryListenerSetBeforeThePayConfigTracksOnceItComes() throws Exception {
        // A fresh controller, separate from the one RechargeManager uses, so its deliveringHistory
        // starts unset.
        RechargeController controller = new RechargeController();
        controller.setDeliveringGoodsListener(new SingleGame.OnDeliveringGoodsListener() {
            @Override
            public boolean onDelivering(OrderFinished order) {
                return true;
            }
        });
        controller.loadPayConfig();
        // Waits at most 200 rounds of 20 ms for the loaded config to fill deliveringHistory.
        for (int i = 0; i < 200 && controller.deliveringHistory == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The controller is detached from the ActivityStack singleton before the assert, so it is
        // removed whether or not the check passes.
        ActivityStack.getInstance().removeObserver(controller);
        assertNotNull(controller.deliveringHistory);
    }
}
