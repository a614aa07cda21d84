/*
 * Drives the SDK's public entry classes under Robolectric against StubServer. Each test first
 * seeds the server through its /stub endpoints with HttpRequest2: config sections, issued codes or
 * published actions. It then calls the entry API and repeats WebSignIn.step until a listener
 * records an answer. Listeners collect codes or call labels in lists, and waitFor or other loops
 * capped at 200 steps turn these asynchronous answers into assertions. Because init state lives in
 * statics, every test resets SdkInitializer.state, and the exclusive test also clears
 * SdkEntry.initCalled to run init a second time.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static cn.m4399.operate.WebSignIn.step;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import cn.m4399.operate.stub.StubServer;
import cn.m4399.operate.support.network.HttpRequest2;

/**
 * The public entry classes besides OperateCenter, after init against the stand-in server:
 * ExclusiveAgent with its module off and on, OperateAction, OperateApi and the one-key login.
 */
@RunWith(RobolectricTestRunner.class)
public class EntriesJobTest {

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
     * Calls step at most 200 times and stops at the first recorded answer; the assertion then
     * fails the test if none came.
     */
    private static void waitFor(List<?> results) throws InterruptedException {
        for (int i = 0; i < 200 && results.isEmpty(); i++) {
            step();
        }
        assertFalse("no answer before the deadline", results.isEmpty());
    }

    /**
     * Prefers the device id ActivityStack holds and falls back to DeviceInfo when it is empty, so
     * config is always seeded under a non-empty device id.
     */
    private static String device() {
        String device = ActivityStack.getInstance().getDeviceId();
        return device.isEmpty() ? DeviceInfo.from(RuntimeEnvironment.getApplication()).getDeviceId() : device;
    }

    /**
     * Posts one config section as raw JSON for this device and requires code 200 back, so a failed
     * seed stops the test here instead of in a later assertion.
     */
    private static void setConf(String section, String json) {
        assertEquals(200, HttpRequest2.post().setUrl("https://m.sdk-api.example/stub/conf/set")
                .addBodyParam("device", device()).addBodyParam(section, json).execute().getJsonBody().optInt("code"));
    }

    /**
     * Has the server issue a code of the given kind for a game key and returns result.code from
     * its answer; the activation code is requested with empty id and url.
     */
    private static String issue(String gameKey, String kind, String id, String url) {
        return HttpRequest2.post().setUrl("https://m.sdk-api.example/stub/exclusive/issue")
                .addBodyParam("game_key", gameKey).addBodyParam("kind", kind).addBodyParam("id", id)
                .addBodyParam("url", url).execute().getJsonBody().optJSONObject("result").optString("code");
    }

    /**
     * setup() takes the activity through create, start and resume, so the SDK gets a running
     * foreground activity.
     */
    private static Activity activity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Records every onResult call in order; codes and messages stay index-aligned.
     */
    private static class Codes implements OpeResultListener {
        final List<Integer> codes = new ArrayList<>();
        final List<String> messages = new ArrayList<>();

        @Override
        public void onResult(int code, String msg) {
            codes.add(code);
            messages.add(msg);
        }
    }

    /**
     * Records init as "init" and each activation state as "code msg", so both order and content
     * can be asserted.
     */
    private static class Exclusive implements ExclusiveAgent.OnInitGlobalListener {
        final List<String> calls = new ArrayList<>();

        @Override
        public void onInitFinished() {
            calls.add("init");
        }

        @Override
        public void onActivationState(int code, String msg) {
            calls.add(code + " " + msg);
        }
    }

    /**
     * All five flags must share one value: false while the module is off, true once activated.
     */
    private static void checkAll(boolean expected) {
        assertEquals(expected, ExclusiveAgent.isHasGift());
        assertEquals(expected, ExclusiveAgent.isHasActivity());
        assertEquals(expected, ExclusiveAgent.isGiftEnabled());
        assertEquals(expected, ExclusiveAgent.isActivityEnabled());
        assertEquals(expected, ExclusiveAgent.isGameHubEnabled());
    }

    @Test
    public void exclusiveAgentIsSilentWithTheModuleOffAndServesItsItemsOnceActivated() throws Exception {
        String key = "entries-exclusive";
        // Three codes are issued up front for the same game key: one for gift g1, one for activity
        // 7 and one activation code.
        String giftCode = issue(key, "gift", "g1", "https://m.sdk-api.example/gift/g1.html");
        String activityCode = issue(key, "activity", "7", "https://m.sdk-api.example/activity/7.html");
        String activation = issue(key, "activation", "", "");

        // Module off: init goes through, the listener is not called and every call is a no-op.
        setConf("dujia", "{\"enabled\":false}");
        setConf("options", "{\"enabled\":true}");
        Activity activity = activity();
        Exclusive off = new Exclusive();
        ExclusiveAgent.init(activity, new OperateConfig().setGameKey(key), off);
        // Init is awaited through SdkInitializer because the listener must stay silent; the extra
        // step gives any late callback a chance to arrive before asserting that none did.
        for (int i = 0; i < 200 && !SdkInitializer.isInitialized(); i++) {
            step();
        }
        assertTrue(SdkInitializer.isInitialized());
        step();
        assertTrue(off.calls.isEmpty());
        checkAll(false);
        ExclusiveAgent.openGiftDetailById(activity, "g1");
        ExclusiveAgent.openActivityDetailById(activity, "7");
        ExclusiveAgent.openGameDetail(activity);
        ExclusiveAgent.openGameHub(activity);
        // None of the four open calls may start an activity while the module is off.
        assertNull(shadowOf(activity).getNextStartedActivity());
        Codes refused = new Codes();
        // Even a valid gift code gets no answer at all, not an error code.
        ExclusiveAgent.useGiftCode("g1", giftCode, refused);
        step();
        assertTrue(refused.codes.isEmpty());

        // Module on (a fresh start of the app): the activation dialog asks for a code first.
        ReflectionHelpers.<AtomicBoolean>getStaticField(SdkEntry.class, "initCalled").set(false);
        // Both statics are cleared so the second init runs from scratch within the same test, now
        // with the module enabled.
        SdkInitializer.state = 0;
        setConf("dujia", "{\"enabled\":true}");
        activity = activity();
        Exclusive on = new Exclusive();
        ExclusiveAgent.init(activity, new OperateConfig().setGameKey(key), on);
        Dialog dialog = null;
        // Steps until a dialog holding the code input field is showing, for up to 200 steps.
        for (int i = 0; i < 200 && dialog == null; i++) {
            step();
            dialog = WebSignIn.showing(ResUtils.id("m4399_ea_id_input_cdk"));
        }
        assertNotNull(dialog);
        ((EditText) dialog.findViewById(ResUtils.id("m4399_ea_id_input_cdk"))).setText(activation);
        // Submitting the code should lead first to the init call and then to the activation state,
        // so two calls are awaited.
        dialog.findViewById(ResUtils.id("m4399_ea_id_activate")).performClick();
        for (int i = 0; i < 200 && on.calls.size() < 2; i++) {
            step();
        }
        assertEquals("init", on.calls.get(0));
        assertEquals("200 activated", on.calls.get(1));
        checkAll(true);

        ExclusiveAgent.openGiftDetailById(activity, "g1");
        // toUri(0) serialises the whole intent, so the issued page url is found wherever the
        // intent carries it.
        assertTrue(shadowOf(activity).getNextStartedActivity().toUri(0).contains("gift/g1.html"));
        ExclusiveAgent.openActivityDetailById(activity, "7");
        assertTrue(shadowOf(activity).getNextStartedActivity().toUri(0).contains("activity/7.html"));
        // The game's detail and hub pages live in the game box, which is not installed here.
        String notInstalled = ResUtils.getString(ResUtils.stringId("m4399_ope_game_box_not_installed"));
        ExclusiveAgent.openGameDetail(activity);
        assertEquals(notInstalled, ShadowToast.getTextOfLatestToast());
        // The toast record is cleared so that the next assertion cannot pass on the previous
        // toast.
        ShadowToast.reset();
        ExclusiveAgent.openGameHub(activity);
        assertEquals(notInstalled, ShadowToast.getTextOfLatestToast());

        // A code is good once, for its own item.
        assertEquals(0, use(true, "g1", giftCode));
        // Reusing the gift code answers 401, as does the gift code sent for activity 7; the
        // activity's own code still answers 0.
        assertEquals(401, use(true, "g1", giftCode));
        assertEquals(401, use(false, "7", giftCode));
        assertEquals(0, use(false, "7", activityCode));
    }

    /**
     * Runs one code use and returns its first result code; gift picks useGiftCode over
     * useActivityCode.
     */
    private static int use(boolean gift, String id, String code) throws InterruptedException {
        Codes codes = new Codes();
        if (gift) {
            ExclusiveAgent.useGiftCode(id, code, codes);
        } else {
            ExclusiveAgent.useActivityCode(id, code, codes);
        }
        waitFor(codes.codes);
        return codes.codes.get(0);
    }

    /**
     * Publishes an action type with JSON args under a key on the server, plus a fallback type and
     * args; the app test shows the fallback running when the main action cannot.
     */
    private static void publish(String key, String type, String args, String fallbackType, String fallbackArgs) {
        HttpRequest2.post().setUrl("https://m.sdk-api.example/stub/action/publish").addBodyParam("key", key)
                .addBodyParam("action_type", type).addBodyParam("action_args", args)
                .addBodyParam("fallback_type", fallbackType).addBodyParam("fallback_args", fallbackArgs).execute();
    }

    /**
     * Loads the action for a key through OperateAction.support and returns the first code its
     * listener receives.
     */
    private static int support(String key) throws InterruptedException {
        Codes codes = new Codes();
        OperateAction.support(key, codes);
        waitFor(codes.codes);
        return codes.codes.get(0);
    }

    @Test
    public void operateActionRunsEachActionTypeOfItsKey() throws Exception {
        Activity activity = WebSignIn.init(Activity.class, "entries-action");
        publish("a-toast", "toast", "{\"prompt\":\"hello\"}", "", "");
        publish("a-popup", "popup", "{\"title\":\"T\",\"prompt\":\"P\",\"positive_text\":\"Go\",\"negative_text\":\"No\"}", "", "");
        publish("a-inner", "inner_link", "{\"title\":\"T\",\"url\":\"https://m.sdk-api.example/in.html\"}", "", "");
        publish("a-outer", "outer_link", "{\"url\":\"https://m.sdk-api.example/out.html\"}", "", "");
        publish("a-app", "app", "{\"action\":\"cn.m4399.none\",\"package\":\"cn.m4399.none\"}",
                "toast", "{\"prompt\":\"no app\"}");

        // A key nothing was published for: support answers 3, perform 37.
        assertEquals(3, support("a-none"));
        assertEquals(37, OperateAction.perform("a-none"));

        // Each perform code below names what ran: 36 toast, 35 popup, 32 inner link, 33 outer
        // link, 34 download and 31 app started; a fallback answers with the fallback's own code.
        assertEquals(0, support("a-toast"));
        // perform routes only the key support loaded last.
        assertEquals(37, OperateAction.perform("a-popup"));
        assertEquals(36, OperateAction.perform("a-toast"));
        assertEquals("hello", ShadowToast.getTextOfLatestToast());

        assertEquals(0, support("a-popup"));
        // The overload that takes an Intent runs the same popup action.
        assertEquals(35, OperateAction.perform("a-popup", new Intent()));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        assertEquals(0, support("a-inner"));
        assertEquals(32, OperateAction.perform("a-inner"));
        // For the inner link only the start of some activity is checked, not its target.
        assertNotNull(shadowOf(activity).getNextStartedActivity());

        assertEquals(0, support("a-outer"));
        assertEquals(33, OperateAction.perform("a-outer"));
        Intent outer = shadowOf(activity).getNextStartedActivity();
        // The outer link is handed out as ACTION_VIEW on exactly the published url.
        assertEquals(Intent.ACTION_VIEW, outer.getAction());
        assertEquals("https://m.sdk-api.example/out.html", outer.getDataString());

        // A download the device has not made yet is offered; its positive_text button starts it.
        publish("a-download", "download", "{\"title\":\"T\",\"prompt\":\"P\",\"positive_text\":\"Get\","
                + "\"negative_text\":\"Later\",\"url\":\"https://m.sdk-api.example/a.apk\"}", "", "");
        assertEquals(0, support("a-download"));
        assertEquals(34, OperateAction.perform("a-download"));
        Dialog offer = ShadowDialog.getLatestDialog();
        TextView get = (TextView) offer.findViewById(ResUtils.id("m4399_id_tv_positive"));
        assertEquals("Get", get.getText().toString());
        // Clicking the button and stepping once should start the download and show the running
        // toast.
        get.performClick();
        step();
        assertEquals(ResUtils.getString(ResUtils.stringId("m4399_download_toast_running")), ShadowToast.getTextOfLatestToast());

        // An app that takes the intent is started with the extras asked for.
        String pkg = activity.getPackageName();
        ComponentName box = new ComponentName(pkg, "cn.m4399.entries.BoxActivity");
        // Registering an activity with a filter for this action and the default category makes the
        // intent resolvable, so the box action starts it instead of falling back.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(box);
        IntentFilter filter = new IntentFilter("cn.m4399.entries.OPEN");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(box, filter);
        publish("a-box", "box", "{\"action\":\"cn.m4399.entries.OPEN\",\"package\":\"" + pkg
                + "\",\"extra\":{\"page\":3,\"uid\":0}}", "toast", "{\"prompt\":\"no box\"}");
        assertEquals(0, support("a-box"));
        assertEquals(31, OperateAction.perform("a-box"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("cn.m4399.entries.OPEN", started.getAction());
        assertEquals(3, started.getIntExtra("page", 0));
        // page 3 arrives as an int extra, while uid, given as 0, is left out of the intent.
        assertFalse(started.hasExtra("uid"));

        // No app handles the intent: the fallback runs.
        assertEquals(0, support("a-app"));
        // The action cn.m4399.none resolves to no activity, so perform answers 36 as a toast would
        // and shows the fallback prompt.
        assertEquals(36, OperateAction.perform("a-app"));
        assertEquals("no app", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Implements both callback interfaces so a single list shows init, logout, switch and login
     * calls in the order they came.
     */
    private static class ApiListener implements OperateCallback, LoginCallback {
        final List<String> calls = new ArrayList<>();

        @Override
        public void onInitFinished(boolean ok, User currentUser) {
            calls.add("init " + ok);
        }

        @Override
        public void onUserAccountLogout(boolean isAutoLogout) {
            calls.add("logout");
        }

        @Override
        public void onSwitchUserAccountFinished(boolean logout, User newUser) {
            calls.add("switch");
        }

        @Override
        public void onLoginFinished(boolean ok, int code, User user) {
            calls.add("login " + ok + " " + code);
        }
    }

    /**
     * Steps up to 100 times until the activity has started another one and returns that intent, or
     * null after the last step.
     */
    private static Intent nextPage(Activity activity) throws InterruptedException {
        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            step();
            // The login agreement may show first; its user accepts it.
            Dialog dialog = WebSignIn.showing(ResUtils.id("m4399_ope_id_btn_positive"));
            if (dialog != null) {
                dialog.findViewById(ResUtils.id("m4399_ope_id_btn_positive")).performClick();
            }
            // getNextStartedActivity removes the intent it returns, so each call of nextPage sees
            // only pages started since the previous call.
            next = shadowOf(activity).getNextStartedActivity();
        }
        return next;
    }

    @Test
    public void operateApiStartsTheLibraryAndItsLogin() throws Exception {
        Activity activity = activity();
        ApiListener early = new ApiListener();
        // Login before startFlow fails at once with code 21, before any step.
        OperateApi.login(activity, new LoginRequest(), early);
        assertEquals("login false 21", early.calls.get(0));
        assertFalse(OperateApi.isReady());

        FlowConfig flow = new FlowConfig();
        flow.setGameKey("entries-api");
        ApiListener replaced = new ApiListener();
        ApiListener listener = new ApiListener();
        OperateApi.setListener(replaced);
        OperateApi.startFlow(flow, new FlowRequest(activity), replaced);
        // The listener set right after startFlow replaces the one given to it, so only listener
        // gets the init answer and replaced gets nothing.
        OperateApi.setListener(listener);
        waitFor(listener.calls);
        // Init reports false here, yet isReady becomes true, the game key is kept and no user is
        // logged in.
        assertEquals("init false", listener.calls.get(0));
        assertTrue(replaced.calls.isEmpty());
        assertTrue(OperateApi.isReady());
        assertEquals("entries-api", OperateApi.getKey());
        assertFalse(OperateApi.getCurrentUser().isLoggedIn());

        // Both login forms open the login page.
        shadowOf(activity).getNextStartedActivity();
        // The page started during init has just been drained, so each login check sees only the
        // page that login opens.
        ApiListener login = new ApiListener();
        OperateApi.login(activity, new LoginRequest(), login);
        assertNotNull(nextPage(activity));
        OperateApi.loginWithOptions(activity, new LoginRequest(true), login, new LoginOptions());
        assertNotNull(nextPage(activity));
    }

    /**
     * Collects login results as longs, 0 for success and the failure code otherwise; the list
     * callback does nothing.
     */
    private static class OneKey implements LoginListener, ListCallback {
        final List<Long> codes = new ArrayList<>();

        @Override
        public void onLoginSuccess(UserInfo user) {
            codes.add(0L);
        }

        @Override
        public void onLoginFailure(long code, String message) {
            codes.add(code);
        }

        @Override
        public void onLoaded(String message, List<ListItem> items) {
        }
    }

    /**
     * Sets the SIM operator on the shadowed TelephonyManager; the carrier the login agent reports
     * after init follows from it.
     */
    private static void sim(String operator) {
        TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimOperator(operator);
    }

    @Test
    public void oneKeyLoginEndsInEachCarriersOwnError() throws Exception {
        Activity activity = WebSignIn.init(Activity.class, "entries-onekey");

        // Unicom: the stand-in SDK's class name is blank in SdkLoader, so its pre-login answers
        // "not inited" and start reports it to the host's listener.
        sim("46001");
        OneKey unicom = new OneKey();
        // init is called again for each carrier so the login agent is chosen from the operator set
        // just before.
        LoginSdk.getInstance().init("40027", unicom);
        OperateHost agent = LoginSdk.getInstance().getLoginAgent();
        assertEquals("Unicom", agent.getCarrierName());
        agent.start(activity, new ClientConfig(), null, unicom, unicom);
        waitFor(unicom.codes);
        // The failure arrives as 10021, and no page is opened.
        assertEquals(10021L, (long) unicom.codes.get(0));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Telecom: its config comes from the loader, which cannot decrypt it (blank key): error 8.
        sim("46003");
        OneKey telecom = new OneKey();
        LoginSdk.getInstance().init("40027", telecom);
        assertEquals("Telecom", LoginSdk.getInstance().getLoginAgent().getCarrierName());
        final List<Response2<ClientConfig>> config = new ArrayList<>();
        // For this carrier only the config load is exercised, through a new ClientConfigLoader and
        // its cached path.
        new ClientConfigLoader().obtainCachedConfig(new Callback<ClientConfig>() {
            @Override
            public void onResult(Response2<ClientConfig> r) {
                config.add(r);
            }
        });
        waitFor(config);
        assertEquals(8, config.get(0).getCode());
    }
}
