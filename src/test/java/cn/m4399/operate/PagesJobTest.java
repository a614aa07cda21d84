/*
 * Covers the OperateCenter calls that open pages or report small results: gift and coupon pages,
 * game-box routes, the quit dialog, violation reports, phone binding, the bind-phone check and
 * setServer. Each test first writes this device's game and game-box config to the stub's conf
 * endpoint, then inits through WebSignIn, and signs in when the call needs a user. Some tests
 * register a game-box activity in Robolectric's package manager so the same call takes its app
 * route instead of the web one. Results collects OpeResultListener codes, and await steps the main
 * loop until exactly one code has arrived. Other helpers find the dialog, intent or fragment that
 * a call produced.
 */
package cn.m4399.operate;

import static cn.m4399.operate.WebSignIn.find;
import static cn.m4399.operate.WebSignIn.step;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.coupon.CouponListDialog;
import cn.m4399.operate.extension.index.UserCenterDialog;
import cn.m4399.operate.extension.index.ReportViolationDialog;
import cn.m4399.operate.main.bindphone.BindPhoneFragment;
import cn.m4399.operate.stub.StubServer;
import cn.m4399.operate.support.network.HttpRequest2;

/**
 * Pages and small public calls run from OperateCenter after init (and a login where the code
 * asks for one), against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class PagesJobTest {
    /**
     * The stub's config endpoint, which is keyed by device. Every init posts the game and game-box
     * settings here first.
     */
    private static final String CONF = "https://m.sdk-api.example/stub/conf/set";

    @BeforeClass
    public static void startServer() {
        StubServer.start();
    }

    /**
     * Setting a new UserInfo drops any account from an earlier test, so each test starts logged
     * out and signs in its own account when it needs one.
     */
    @Before
    public void setUp() {
        // The SDK keeps its init state in statics, which outlive a test.
        SdkInitializer.state = 0;
        // Each test signs in its own account.
        ActivityStack.getInstance().setUser(new UserInfo());
    }

    private static String device() {
        String device = ActivityStack.getInstance().getDeviceId();
        // The SDK's device id may be empty before init, so it is derived from the application in
        // that case. The conf posts and the SDK must use the same id.
        return device.isEmpty() ? DeviceInfo.from(RuntimeEnvironment.getApplication()).getDeviceId() : device;
    }

    /**
     * Inits with a config whose game has a forum, a game id and the quit dialog's three rows.
     */
    private static FragmentActivity init() throws Exception {
        // The test asserts the values "u-7", forum id 9 and the box URL in the routes' extras and
        // the opened addresses.
        return init("{\"uin\":\"u-7\",\"game_id\":7,\"forum_id\":9,\"has_forum\":true,"
                + "\"gamebox_url\":\"https://box.example/box.apk\"}");
    }

    private static FragmentActivity init(String game) throws Exception {
        // The state is reset here too because some tests init a second time, with another config,
        // in the middle of the test.
        SdkInitializer.state = 0;
        // The three action/wap pairs are the rows the quit dialog shows. The circle wap address is
        // what the forum opens when there is no game box.
        HttpRequest2.post().setUrl(CONF).addBodyParam("device", device()).addBodyParam("game", game)
                .addBodyParam("gamebox", "{\"circle_action\":\"c\",\"circle_wap\":\"https://bbs.example/c\","
                        + "\"raiders_action\":\"r\",\"raiders_wap\":\"https://bbs.example/r\","
                        + "\"gift_action\":\"g\",\"gift_wap\":\"https://bbs.example/g\"}").execute();
        // The report test expects this game key to come back as game_key.
        return WebSignIn.init(FragmentActivity.class, "pages-test");
    }

    /** Signs a new account in (see WebSignIn). */
    private static Activity signIn() throws Exception {
        Activity activity = init();
        WebSignIn.signIn(activity);
        return activity;
    }

    /**
     * Codes pile up in codes. await takes one off, so the same instance serves several calls in a
     * row.
     */
    private static class Results implements OpeResultListener {
        final List<Integer> codes = new ArrayList<>();

        @Override
        public void onResult(int code, String message) {
            codes.add(code);
        }

        int await() throws InterruptedException {
            for (int i = 0; i < 200 && codes.isEmpty(); i++) {
                step();
            }
            // Fails both when no code arrives within 200 steps and when a call reports more than
            // once.
            assertEquals(1, codes.size());
            return codes.remove(0);
        }
    }

    /**
     * Polls up to 100 steps for the next started intent and returns null when none appears.
     */
    private static Intent started(Activity activity) throws InterruptedException {
        Intent intent = null;
        for (int i = 0; i < 100 && intent == null; i++) {
            step();
            intent = shadowOf(activity).getNextStartedActivity();
        }
        return intent;
    }

    /**
     * Registers an activity under the game-box package. It answers ACTION_ROUTER with the default
     * category, which implicit activity intents carry, and it also has a MAIN/LAUNCHER filter, so
     * the package has a launcher entry as well.
     */
    private static void installGameBox() {
        ComponentName router = new ComponentName(ActionRouter.GAME_BOX_PACKAGE, "Router");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(router);
        IntentFilter routes = new IntentFilter(ActionRouter.ACTION_ROUTER);
        routes.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(router, routes);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(router, launcher);
    }

    /**
     * Runs all pending main-loop work, then finds the first showing dialog of the type. It
     * dismisses that dialog and returns the last URL its WebView loaded.
     */
    private static String loaded(Class<? extends Dialog> type) {
        shadowOf(Looper.getMainLooper()).idle();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (type.isInstance(d) && d.isShowing()) {
                // The dialog is dismissed so that a later lookup of the same type cannot match it
                // again.
                d.dismiss();
                return shadowOf((WebView) find(d.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl();
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * Resolves a string resource by name, so toast and label checks follow the resource text
     * instead of a literal.
     */
    private static String toast(String name) {
        return ResUtils.getString(ResUtils.stringId(name));
    }

    @Test
    public void giftAndCouponOpenTheUserCenterOnTheirPage() throws Exception {
        Activity activity = init();
        // Without the game box the default config's user-center and coupon-list pages open in their dialogs.
        OperateCenter.getInstance().showGift(activity);
        assertEquals("https://m.sdkapi.example/sdk/user-center.html", loaded(UserCenterDialog.class));
        OperateCenter.getInstance().showCoupon(activity);
        assertEquals("https://m.sdkapi.example/sdk/page.html?page=coupon", loaded(CouponListDialog.class));

        // After installing the game box, the same two calls start router intents and show no
        // dialogs.
        installGameBox();
        OperateCenter.getInstance().showGift(activity);
        Intent gift = shadowOf(activity).getNextStartedActivity();
        assertEquals("user_center", gift.getStringExtra("router"));
        // The uin comes from the config that init posted.
        assertEquals("u-7", gift.getStringExtra("uin"));
        OperateCenter.getInstance().showCoupon(activity);
        Intent coupon = shadowOf(activity).getNextStartedActivity();
        assertEquals("coupon", coupon.getStringExtra("router"));
        assertEquals(ActionRouter.ACTION_ROUTER, coupon.getAction());
    }

    @Test
    public void gameBoxPagesOpenTheAppOrTheWebPageOrToast() throws Exception {
        Activity activity = init();
        OperateCenter center = OperateCenter.getInstance();
        // No game box: the activity page's web address opens in the browser.
        center.showActivityDetail(activity, 3, "https://bbs.example/a3");
        // With no game box, the second argument is taken as a web address and opened through the
        // intent's data.
        assertEquals("https://bbs.example/a3", shadowOf(activity).getNextStartedActivity().getDataString());
        center.showGameForum(activity);
        assertEquals("https://bbs.example/c", shadowOf(activity).getNextStartedActivity().getDataString());
        center.startGameBox(activity);
        // Without the app, starting the game box opens the configured download URL.
        assertEquals("https://box.example/box.apk", shadowOf(activity).getNextStartedActivity().getDataString());
        // The config names no web page for the game's own page: a toast says the game box is missing.
        center.showGameDetail(activity);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(toast("m4399_ope_game_box_not_installed"), ShadowToast.getTextOfLatestToast());

        installGameBox();
        center.showGameDetail(activity);
        assertEquals("game_detail", shadowOf(activity).getNextStartedActivity().getStringExtra("router"));
        center.showGameForum(activity);
        assertEquals("game_forum", shadowOf(activity).getNextStartedActivity().getStringExtra("router"));
        // With the game box present, the same second argument travels as the title extra,
        // alongside the activity id.
        center.showActivityDetail(activity, 3, "Spring");
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(3, detail.getIntExtra("activity_id", 0));
        assertEquals("Spring", detail.getStringExtra("title"));
        center.showGameForumDetail(activity, 11);
        Intent post = shadowOf(activity).getNextStartedActivity();
        assertEquals(11, post.getIntExtra("thread_id", 0));
        // The forum id is not an argument: it comes from the config's forum_id of 9.
        assertEquals(9, post.getIntExtra("forum_id", 0));
        center.showGameCommentArea(activity);
        assertEquals("game_tab", shadowOf(activity).getNextStartedActivity().getStringExtra("router"));
        center.startGameBox(activity);
        assertEquals(ActionRouter.GAME_BOX_PACKAGE, shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());

        // A game without a forum or without a game id gets a toast instead.
        activity = init("{\"game_id\":0,\"has_forum\":false}");
        // Re-inits with a game id of 0 and no forum. The game-box app stays installed, yet each
        // call only toasts.
        center.showGameForum(activity);
        assertEquals(toast("m4399_ope_main_game_have_no_forum"), ShadowToast.getTextOfLatestToast());
        // Clears the toast record, so the next assertion on the same text can only pass if that
        // call makes its own toast.
        ShadowToast.reset();
        center.showGameForumDetail(activity, 11);
        assertEquals(toast("m4399_ope_main_game_have_no_forum"), ShadowToast.getTextOfLatestToast());
        center.showGameCommentArea(activity);
        // With a game id of 0 the comment area toasts the not-inited text and starts nothing.
        assertEquals(toast("m4399_ope_main_empty_no_inited"), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Runs pending main-loop work, then returns the first showing dialog that holds the quit-row
     * layout.
     */
    private static Dialog quitDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(ResUtils.id("m4399_ope_id_ll_quit")) != null) {
                return d;
            }
        }
        throw new AssertionError("no quit dialog");
    }

    @Test
    public void quitDialogShowsTheConfigRowsAndReportsTheChoice() throws Exception {
        Activity activity = init();
        final List<Boolean> quits = new ArrayList<>();
        OperateCenter.OnQuitGameListener listener = new OperateCenter.OnQuitGameListener() {
            @Override
            public void onQuitGame(boolean isExitGame) {
                quits.add(isExitGame);
            }
        };
        OperateCenter.getInstance().shouldQuitGame(activity, listener);
        Dialog dialog = quitDialog();
        LinearLayout rows = dialog.findViewById(ResUtils.id("m4399_ope_id_ll_quit"));
        // One row for each action/wap pair in the game-box config that init posted.
        assertEquals(3, rows.getChildCount());
        // The forum row opens the forum's web page, the game box being absent.
        rows.getChildAt(0).performClick();
        assertEquals("https://bbs.example/c", shadowOf(activity).getNextStartedActivity().getDataString());

        // The stay button is the right one.
        TextView stay = dialog.findViewById(ResUtils.id("m4399_id_tv_positive"));
        assertEquals(toast("m4399_ope_quit_stay_at_game"), stay.getText().toString());
        // Staying reports false to the listener and closes the dialog.
        stay.performClick();
        assertEquals(Collections.singletonList(false), quits);
        assertFalse(dialog.isShowing());

        OperateCenter.getInstance().shouldQuitGame(activity, listener);
        // The negative button reports true and finishes the activity, which is checked through
        // isFinishing.
        quitDialog().findViewById(ResUtils.id("m4399_id_tv_negative")).performClick();
        assertEquals(true, quits.get(1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void reportViolationHandsTheMapToItsPageAndClosesOnSuccess() throws Exception {
        // This call needs a logged-in user: its argument carries the user's state.
        Activity activity = signIn();
        OperateCenter.getInstance().reportViolation(activity, Collections.singletonMap("role", "mage"));
        ReportViolationDialog page = null;
        for (int i = 0; i < 100 && page == null; i++) {
            step();
            for (Dialog shown : ShadowDialog.getShownDialogs()) {
                page = shown instanceof ReportViolationDialog ? (ReportViolationDialog) shown : page;
            }
        }
        assertNotNull(page);
        WebView webView = (WebView) find(page.getWindow().getDecorView(), WebView.class);
        // The object registered under "reportViolationNatives" is the dialog itself, so it is cast
        // back to ReportViolationDialog to read its argument and to call its commit callback.
        ReportViolationDialog bridge = (ReportViolationDialog) shadowOf(webView).getJavascriptInterface("reportViolationNatives");
        JSONObject arg = new JSONObject(bridge.arg());
        assertEquals("mage", arg.getString("role"));
        // Besides the map's own entries, the argument carries the init's game key and the current
        // session state.
        assertEquals("pages-test", arg.getString("game_key"));
        assertEquals(ActivityStack.getInstance().getUser().state, arg.getString("state"));

        bridge.onCommitSuccess();
        // The dialog is found closed only after pending main-loop work has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(page.isShowing());
    }

    /**
     * Asks for phone binding, waits for the started page intent, and builds it into a set-up
     * OperateActivity. The controller is returned so the test can drive the page's pause, stop and
     * destroy itself.
     */
    private static ActivityController<OperateActivity> bindPage(Activity activity, Results results) throws Exception {
        OperateCenter.getInstance().bindPhone(activity, results);
        Intent page = started(activity);
        assertNotNull(page);
        return Robolectric.buildActivity(OperateActivity.class, page).setup();
    }

    /**
     * Finds the bind page among the activity's support fragments and fails when the page holds
     * none.
     */
    private static BindPhoneFragment fragmentOf(OperateActivity page) {
        for (Fragment f : page.getSupportFragmentManager().getFragments()) {
            if (f instanceof BindPhoneFragment) {
                return (BindPhoneFragment) f;
            }
        }
        throw new AssertionError("no bind page");
    }

    @Test
    public void bindPhoneReportsCancelPageCodeBoundThenAlreadyBound() throws Exception {
        Activity activity = signIn();
        Results results = new Results();

        // Closed without a result: cancelled.
        bindPage(activity, results).pause().stop().destroy();
        // A page destroyed with no result reports code 1.
        assertEquals(1, results.await());

        ActivityController<OperateActivity> page = bindPage(activity, results);
        fragmentOf(page.get()).onResult(5, "too many tries");
        // The main loop runs before the page is torn down, so the fragment's result is handled
        // first. The listener then gets 5 when the page closes.
        shadowOf(Looper.getMainLooper()).idle();
        page.pause().stop().destroy();
        assertEquals(5, results.await());

        // The page binds the phone on the server, then reports bound.
        page = bindPage(activity, results);
        // Binds a phone for this session directly on the server, so the next check sees the
        // account as bound.
        HttpRequest2.post().setUrl("https://m.sdkapi.example/sdk/bind-phone-submit.html")
                .addBodyParam("state", ActivityStack.getInstance().getUser().state)
                .addBodyParam("phone", "13800000000").execute();
        fragmentOf(page.get()).onResult(2, "bound");
        shadowOf(Looper.getMainLooper()).idle();
        page.pause().stop().destroy();
        // The fragment's 2 after binding reaches the listener as 0.
        assertEquals(0, results.await());

        OperateCenter.getInstance().bindPhone(activity, results);
        // Once the server has a phone for the account, bindPhone reports 2 at once, and await
        // needs no page.
        assertEquals(2, results.await());
    }

    @Test
    public void checkBindPhoneStateFollowsTheServer() throws Exception {
        signIn();
        String state = ActivityStack.getInstance().getUser().state;
        Results results = new Results();
        OperateCenter.getInstance().checkBindPhoneState(results);
        // The account has no phone yet, and the check reports 0.
        assertEquals(0, results.await());

        HttpRequest2.post().setUrl("https://m.sdkapi.example/sdk/bind-phone-submit.html")
                .addBodyParam("state", state).addBodyParam("phone", "13800000000").execute();
        OperateCenter.getInstance().checkBindPhoneState(results);
        assertEquals(2, results.await());

        // An expired session, then any other refusal.
        refuse(state, "606");
        OperateCenter.getInstance().checkBindPhoneState(results);
        assertEquals(6, results.await());
        refuse(state, "500");
        OperateCenter.getInstance().checkBindPhoneState(results);
        assertEquals(3, results.await());
        // An empty code is posted last, after the checks that need a refusal.
        refuse(state, "");
    }

    /**
     * Asks the stub to answer this session's user requests with the given code.
     */
    private static void refuse(String state, String code) {
        HttpRequest2.post().setUrl("https://m.sdkapi.example/stub/user/refuse")
                .addBodyParam("state", state).addBodyParam("code", code).execute();
    }

    /**
     * Scans all log entries Robolectric captured in this test for a message containing the text.
     */
    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg != null && item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void setServerIsRefusedBeforeInitThenSentWithTheNextOrder() throws Exception {
        // Before init, setServer leaves the user's server unchanged and logs the method name.
        String before = ActivityStack.getInstance().getUser().server;
        OperateCenter.getInstance().setServer("34");
        assertEquals(before, ActivityStack.getInstance().getUser().server);
        assertTrue(logged("method:setServer()"));

        Activity activity = signIn();
        OperateCenter.getInstance().setServer("12");
        assertEquals("12", ActivityStack.getInstance().getUser().server);
        final String state = ActivityStack.getInstance().getUser().state;
        // nanoTime keeps the order id different on every run. The listener is empty because only
        // the server id the order carries is checked.
        OperateCenter.getInstance().recharge(activity, 6, "server-" + System.nanoTime(), "gems",
                new OperateCenter.OnRechargeFinishedListener() {
                    @Override
                    public void onRechargeFinished(boolean ok, int errorCode, String errorMsg) {
                    }
                });
        // The stand-in tells the server id the order came with.
        String sent = null;
        // Each pass asks the stub which server id came with this session's order, up to 100 steps,
        // until it reads "12".
        for (int i = 0; i < 100 && !"12".equals(sent); i++) {
            step();
            sent = HttpRequest2.post().setUrl("https://pay.vendor.example/stub/pay/server")
                    .addBodyParam("state", state).execute().getJsonBody().optString("message");
        }
        assertEquals("12", sent);
    }
}
