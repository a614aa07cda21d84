/*
 * Runs whole recharge jobs through the SDK under Robolectric. setUp initialises the SDK, waits for
 * the pay config and signs a user in; each test then opens the pay screen from the host activity,
 * picks a channel and follows the order to its status page. The helpers mix real sleeps, which let
 * background network work finish, with advancing the main looper, which runs the UI work that was
 * posted. Results reach the test through the recharge listener, which stores each callback, and
 * through the delivering listener, which stores each offered order and answers with the accept
 * flag.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.m4399.operate.recharge.RechargeActivity;
import cn.m4399.operate.recharge.RechargeFlowTest;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.stub.StubServer;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.network.HttpRequest2;

import org.junit.After;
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
 * Recharge jobs through the public calls after init and a login, against the stand-in server,
 * which keeps every order unpaid until the test marks it.
 */
@RunWith(RobolectricTestRunner.class)
public class RechargeJobTest {
    /**
     * Host activity the recharges start from; it is rebuilt for each test.
     */
    private FragmentActivity game;
    private UserInfo user;
    /**
     * Each entry is one recharge callback, stored as {ok, code, message}.
     */
    private final List<Object[]> results = new ArrayList<>();
    private final List<OrderFinished> delivered = new ArrayList<>();
    /**
     * What the delivering listener answers; false makes the game decline the goods.
     */
    private boolean accept = true;

    private final OperateCenter.OnRechargeFinishedListener listener = new OperateCenter.OnRechargeFinishedListener() {
        @Override
        public void onRechargeFinished(boolean ok, int code, String message) {
            results.add(new Object[]{ok, code, message});
        }
    };

    @BeforeClass
    public static void startServer() {
        // Started once for the class; the network calls in every test go to StubServer.
        StubServer.start();
    }

    @Before
    public void setUp() throws Exception {
        // Init state is kept in statics, which outlive a test.
        SdkInitializer.state = 0;
        ActivityStack.getInstance().logout();
        game = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        OperateCenter.getInstance().setConfig(new OperateConfig().setGameKey("recharge-job")
                .setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT));
        OperateCenter.getInstance().init(game, new OperateCenter.OnInitGlobalListener() {
            @Override
            public void onInitFinished(boolean isLogin, User userInfo) {
            }

            @Override
            public void onUserAccountLogout(boolean fromUserCenter) {
            }

            @Override
            public void onSwitchUserAccountFinished(boolean fromUserCenter, User userInfo) {
            }
        });
        // Polls in 50 ms steps, about ten seconds at most, until init is done and a pay config has
        // loaded; only init is asserted afterwards.
        for (int i = 0; i < 200 && (!SdkInitializer.isInitialized() || RechargeManager.getInstance().getPayConfig() == null); i++) {
            idle(50);
        }
        assertTrue(SdkInitializer.isInitialized());
        SingleGame.setDeliveringGoodsListener(new SingleGame.OnDeliveringGoodsListener() {
            @Override
            public boolean onDelivering(OrderFinished order) {
                delivered.add(order);
                return accept;
            }
        });
        // The signed-in user is kept so the delivery test can log it in again and the balance test
        // can change its ids.
        user = RechargeFlowTest.signInOverPayScreen();
    }

    @After
    public void tearDown() {
        // A job that failed half way leaves its recharge running; the balance is kept for minutes.
        RechargeManager.getInstance().cancelRecharge();
        RechargeManager.getInstance().cancelPendingOrder();
    }

    private static void idle(long millis) throws InterruptedException {
        // The real sleep lets background request threads progress; advancing the main looper by
        // the same span then runs the UI tasks they posted, including delayed ones that fall due
        // in that span.
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void stub(String path, String... params) throws Exception {
        HttpRequest2 request = HttpRequest2.post().setUrl("https://pay.vendor.example/stub/pay/" + path);
        // Params come as name, value pairs; an odd count reads past the end of the array and
        // throws.
        for (int i = 0; i < params.length; i += 2) {
            request.addBodyParam(params[i], params[i + 1]);
        }
        request.execute();
    }

    // Waits for the host's result or the next activity started from the given one.
    private void waitFor(FragmentActivity activity) throws InterruptedException {
        // 200 steps of 50 ms cap the wait at about ten seconds; peeking leaves the started intent
        // for the caller to take.
        for (int i = 0; i < 200 && results.isEmpty() && shadowOf(activity).peekNextStartedActivity() == null; i++) {
            idle(50);
        }
    }

    private ActivityController<RechargeActivity> openPayScreen(Order order) throws Exception {
        SingleGame.recharge(game, order, listener);
        waitFor(game);
        // Takes the intent the recharge started; if there is none, the assertion message shows the
        // first result's message in case the job ended early.
        Intent started = shadowOf(game).getNextStartedActivity();
        assertNotNull("no pay screen; result: " + (results.isEmpty() ? null : results.get(0)[2]), started);
        // The pay screen is built from that intent, as if the system had started it, and the
        // looper is drained so its start-up work runs.
        ActivityController<RechargeActivity> screen = Robolectric.buildActivity(RechargeActivity.class, started).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private static TextView statusPage(RechargeActivity payScreen) throws InterruptedException {
        TextView status = null;
        // Up to 100 steps of 100 ms, about ten seconds, for the status page to appear.
        for (int i = 0; i < 100 && status == null; i++) {
            idle(100);
            status = payScreen.findViewById(ResUtils.id("m4399_pay_status_result"));
        }
        assertNotNull("no status page", status);
        return status;
    }

    @Test
    public void badMarkEndsAtOnceWithCode5() throws Exception {
        // The mark holds '*', and one result arrives: a failure with code 5 whose message ends
        // with '*'.
        OperateCenter.getInstance().recharge(game, 6, "mark*1", "gems", listener);
        waitFor(game);
        assertEquals(1, results.size());
        assertEquals(false, results.get(0)[0]);
        assertEquals(5, results.get(0)[1]);
        assertTrue(((String) results.get(0)[2]).endsWith("*"));
    }

    private static boolean chosen(String channel) {
        // Compares against the channel RechargeManager currently has selected.
        return channel.equals(RechargeManager.getInstance().getChannelInfo().getChannelId());
    }

    // Picks the channel from the quick chips or else the selector (both follow the channel paid
    // last).
    private static void choose(RechargeActivity payScreen, String channel) {
        ViewGroup chips = payScreen.findViewById(ResUtils.id("m4399_pay_chip_group"));
        // Clicks the chips in order and stops as soon as the wanted channel is selected.
        for (int i = 0; i < chips.getChildCount() && !chosen(channel); i++) {
            chips.getChildAt(i).performClick();
        }
        if (!chosen(channel)) {
            // Falls back to the selector dialog and clicks its rows in turn until the channel is
            // selected; the final assertion fails if neither path picked it.
            payScreen.findViewById(ResUtils.id("m4399_pay_chip_select_entry")).performClick();
            ListView ranks = ShadowDialog.getLatestDialog().findViewById(ResUtils.id("m4399_pay_channel_rank_list"));
            for (int i = 0; i < ranks.getCount() && !chosen(channel); i++) {
                ranks.performItemClick(null, i, i);
            }
        }
        assertEquals(channel, RechargeManager.getInstance().getChannelInfo().getChannelId());
    }

    // Picks the game card on the pay screen, fills serial and password, and goes on past the
    // warning to the card page, which is returned.
    private CardPayDialog payByCard(RechargeActivity payScreen) throws Exception {
        choose(payScreen, "222");
        idle(3000);
        // After this confirm, the card serial and password fields are expected on the pay screen.
        payScreen.findViewById(ResUtils.id("m4399_pay_tv_confirm")).performClick();
        idle(500);

        ((EditText) payScreen.findViewById(ResUtils.id("m4399_pay_card_serial"))).setText("1234567890123456");
        ((EditText) payScreen.findViewById(ResUtils.id("m4399_pay_card_code"))).setText("6543210987654321");
        payScreen.findViewById(ResUtils.id("m4399_pay_tv_confirm")).performClick();
        // The second confirm shows a warning dialog, and its positive button must read Continue.
        TextView goOn = ShadowDialog.getLatestDialog().findViewById(ResUtils.id("m4399_id_tv_positive"));
        assertEquals("Continue", goOn.getText().toString());
        goOn.performClick();
        Dialog page = null;
        // Polls the latest dialog every 50 ms until it is the card page.
        for (int i = 0; i < 100 && !(page instanceof CardPayDialog); i++) {
            idle(50);
            page = ShadowDialog.getLatestDialog();
        }
        assertTrue("no card page", page instanceof CardPayDialog);
        return (CardPayDialog) page;
    }

    // Plays the card page's part: it opens the order's display address once the card is taken.
    private static void openDisplay(CardPayDialog page, String order) {
        WebView web = page.findViewById(ResUtils.id("m4399_native_webview"));
        // Calls the web view client directly with the display address for the order, as the card
        // page would when it loads that address.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "https://pay.vendor.example/sdk_pay_notify.php?ac=display&porder=" + order);
    }

    @Test
    public void cardOrderIsPaidOnceTheServerMarksIt() throws Exception {
        RechargeActivity payScreen = openPayScreen(new Order(10, "job-card").commodity("gems")).get();
        CardPayDialog page = payByCard(payScreen);
        // The stand-in keeps the order unpaid until marked.
        String order = RechargeManager.getInstance().getChannelInfo().getId();
        // Marked paid before the display address is opened, so the status query that follows reads
        // Paid.
        stub("mark", "order", order, "state", "paid");
        openDisplay(page, order);

        assertEquals("Paid", statusPage(payScreen).getText().toString());
        // Tapping finish delivers the single result: success with code 0.
        payScreen.findViewById(ResUtils.id("m4399_pay_status_finish")).performClick();
        assertEquals(1, results.size());
        assertEquals(true, results.get(0)[0]);
        assertEquals(0, results.get(0)[1]);
    }

    @Test
    public void paidOrderTheGameDidNotTakeIsDeliveredOnTheNextLogin() throws Exception {
        accept = false;
        RechargeActivity payScreen = openPayScreen(new Order(10, "job-deliver").commodity("gems")).get();
        CardPayDialog page = payByCard(payScreen);
        String order = RechargeManager.getInstance().getChannelInfo().getId();
        stub("mark", "order", order, "state", "paid");
        openDisplay(page, order);
        statusPage(payScreen);
        payScreen.findViewById(ResUtils.id("m4399_pay_status_finish")).performClick();
        // Offered at once; the game could not take it then.
        assertEquals(1, delivered.size());

        // The next login offers it again; taken, it is marked delivered and not offered after.
        accept = true;
        // Logging out and setting the same user again counts as the next login, and half a second
        // of idling lets the offer run.
        ActivityStack.getInstance().logout();
        ActivityStack.getInstance().setUser(user);
        idle(500);
        assertEquals(2, delivered.size());
        assertEquals(order, delivered.get(1).payId());
        assertEquals("gems", delivered.get(1).commodity());
        assertEquals(10, delivered.get(1).money());
        ActivityStack.getInstance().logout();
        ActivityStack.getInstance().setUser(user);
        idle(500);
        assertEquals(2, delivered.size());
    }

    // The balance channel posts the order with a hidden (blank) key and reads its answer with the
    // rule of a blank channel id, which does not exist: paying ends in a crash on the main thread.
    @Test
    public void balanceOrderCrashesAfterThePost() throws Exception {
        // Another player, who has a balance.
        stub("set", "balance", "100", "uid", "43");
        // Switches the signed-in user to uid 43, the one the stub just gave a balance, and makes
        // it current before the screen opens.
        user.uid = user.userId = "43";
        user.state = "state-43";
        ActivityStack.getInstance().setUser(user);
        RechargeActivity payScreen = openPayScreen(new Order(6, "job-balance").commodity("gems")).get();
        // With a balance, channel 0 is the one selected when the screen opens.
        assertEquals("0", RechargeManager.getInstance().getChannelInfo().getChannelId());
        idle(3000);
        payScreen.findViewById(ResUtils.id("m4399_pay_tv_confirm")).performClick();
        NullPointerException crash = null;
        // A main-looper task that throws propagates out of idleFor into this thread, so the loop
        // is wrapped to catch it.
        try {
            for (int i = 0; i < 100; i++) {
                idle(50);
            }
        } catch (NullPointerException e) {
            crash = e;
        }
        assertNotNull(crash);
        // The top frame must be in ExchangePayHandler, and the listener must not have been called.
        assertEquals(ExchangePayHandler.class.getName(), crash.getStackTrace()[0].getClassName());
        assertTrue(results.isEmpty());
    }

    // Pays the order with the pay app's channel, up to the pay app opening.
    private ActivityController<RechargeActivity> payByApp(String mark) throws Exception {
        ActivityController<RechargeActivity> screen = openPayScreen(new Order(6, mark).commodity("gems"));
        RechargeActivity payScreen = screen.get();
        choose(payScreen, "54");
        assertEquals("54", RechargeManager.getInstance().getChannelInfo().getChannelId());
        idle(3000);
        payScreen.findViewById(ResUtils.id("m4399_pay_tv_confirm")).performClick();
        // Waits for a result or for the pay screen to start its next activity, which must be a
        // view intent for the pay app.
        waitFor(payScreen);
        Intent payApp = shadowOf(payScreen).getNextStartedActivity();
        assertNotNull("the pay app was not opened", payApp);
        assertEquals(Intent.ACTION_VIEW, payApp.getAction());
        // Only real time passes here; the looper is not advanced during this second.
        Thread.sleep(1100);
        return screen;
    }

    private static void onTop(Class<?> activity) {
        Context app = RuntimeEnvironment.getApplication();
        // Replaces the shadow ActivityManager's running tasks with one whose top activity is the
        // given class, so code that reads the running tasks sees that class on top.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, activity);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    @Test
    public void unpaidAppOrderEndsUnknownAfterThePolls() throws Exception {
        ActivityController<RechargeActivity> screen = payByApp("job-app");
        RechargeActivity payScreen = screen.get();

        // Back from the pay app with the order unpaid.
        screen.pause().resume();
        // The stub left the order unpaid, so the status page reads Not paid, and finish reports a
        // failure with code 1.
        assertEquals("Not paid", statusPage(payScreen).getText().toString());
        payScreen.findViewById(ResUtils.id("m4399_pay_status_finish")).performClick();
        assertEquals(1, results.size());
        assertEquals(false, results.get(0)[0]);
        assertEquals(1, results.get(0)[1]);
        assertEquals("The payment result is not known yet", results.get(0)[2]);
    }

    // The answer comes while the pay screen is paused: the loading dialog that the pause hid is
    // dismissed with it.
    @Test
    public void answerWhilePausedDismissesTheLoadingDialog() throws Exception {
        ActivityController<RechargeActivity> screen = payByApp("job-paused");
        Dialog loading = null;
        // Keeps the last ProgressDialog among the dialogs shown so far, which is the loading
        // dialog of the confirm.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            loading = shown instanceof ProgressDialog ? shown : loading;
        }
        screen.pause().resume();
        // Paused again so the answer for the resumed screen arrives while the screen is paused.
        screen.pause();
        assertEquals("Not paid", statusPage(screen.get()).getText().toString());
        assertTrue(shadowOf(loading).hasBeenDismissed());
    }

    // Back while the pay app is still on top, the screen waits for it to go; paused, it stops
    // waiting, and the next resume asks for the result.
    @Test
    public void pausedPayScreenStopsWaitingForThePayApp() throws Exception {
        ActivityController<RechargeActivity> screen = payByApp("job-wait");
        // Another activity on top when the screen resumes makes it wait for the pay app to go.
        onTop(FragmentActivity.class);
        screen.pause().resume();
        screen.pause();
        // Once the pay screen is on top again, eight seconds pass while it is paused, and no
        // status page appears.
        onTop(RechargeActivity.class);
        for (int i = 0; i < 80; i++) {
            idle(100);
        }
        assertNull(screen.get().findViewById(ResUtils.id("m4399_pay_status_result")));
        // Resuming asks again, and the unpaid status follows.
        screen.resume();
        assertEquals("Not paid", statusPage(screen.get()).getText().toString());
    }
}
