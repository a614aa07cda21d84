/*
 * Exercises the SDK's login, account switch, logout and game-box login under Robolectric against a
 * StubServer started once for the class, with the SDK's statics reset before and after each test.
 * Each test inits through WebSignIn.init, calls OperateCenter, then steps the main loop with
 * WebSignIn.step until its Result is marked done. On each step it acts on what the SDK shows: it
 * clicks dialog buttons, builds started OperateActivity intents into real activities, and hands
 * the login WebView's client an oauth-callback URL carrying the test's credentials. Host records
 * the host callbacks as strings. Some tests call the stub's endpoints directly through
 * HttpRequest2 to create accounts, read session codes or change the device's config.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static cn.m4399.operate.WebSignIn.find;
import static cn.m4399.operate.WebSignIn.showing;
import static cn.m4399.operate.WebSignIn.step;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import cn.m4399.operate.account.verify.BlockVerifyLayout;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.stub.StubServer;
import cn.m4399.operate.support.network.HttpRequest2;

/**
 * Login, switch account and logout run from OperateCenter after init, against the stand-in; the
 * test plays the login page's part by handing its WebViewClient the oauth-callback URL.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginJobTest {

    /**
     * Runs once before any test in the class, so every test talks to the same server and to any
     * accounts earlier tests made on it.
     */
    @BeforeClass
    public static void startServer() {
        StubServer.start();
    }

    /**
     * Carrying both annotations makes this run around every test. A test therefore starts
     * un-inited and logged out, and it leaves no user behind for the next class.
     */
    @Before
    @After
    public void reset() {
        // The SDK keeps its init state and its user in statics, which outlive a test.
        SdkInitializer.state = 0;
        ActivityStack.getInstance().logout();
    }

    /**
     * Keeps the host callbacks in arrival order as plain strings such as "switch false b1a2b3c4d".
     * Tests compare these strings exactly, so changing a format here means changing the assertions
     * too.
     */
    private static class Host extends InitCallback {
        final List<String> events = new ArrayList<>();

        @Override
        public void onInitFinished(boolean ok, User currentUser) {
            events.add("init " + ok);
        }

        @Override
        public void onUserAccountLogout(boolean isAutoLogout) {
            events.add("logout " + isAutoLogout);
        }

        @Override
        public void onSwitchUserAccountFinished(boolean logout, User newUser) {
            events.add("switch " + logout + " " + newUser.getName());
        }
    }

    /**
     * Copies the login callback's arguments. The polling loops stop once done is true, and a login
     * that never calls back leaves done false, which makes signIn's final assertion fail.
     */
    private static class Result implements OperateCenter.OnLoginFinishedListener {
        boolean done;
        boolean ok;
        int code;
        User user;

        @Override
        public void onLoginFinished(boolean ok, int resultCode, User currentUser) {
            this.done = true;
            this.ok = ok;
            this.code = resultCode;
            this.user = currentUser;
        }
    }

    private static Activity init(Host host) throws InterruptedException {
        // Every login test inits under the game key "login-test".
        return WebSignIn.init(Activity.class, "login-test", host);
    }

    private static int id(String name) {
        return ResUtils.viewId(name);
    }

    /**
     * Solves a showing jigsaw captcha as its user would: finds the gap (the stand-in draws it dark
     * gray) and lets go of the slider there.
     */
    private static boolean solveJigsaw(Dialog dialog) {
        BlockVerifyLayout layout = (BlockVerifyLayout) find(dialog.getWindow().getDecorView(), BlockVerifyLayout.class);
        Drawable background = ((ImageView) find(layout, ImageView.class)).getDrawable();
        // Until the captcha's image comes, the view holds a drawable without a bitmap.
        Bitmap bitmap = background instanceof BitmapDrawable ? ((BitmapDrawable) background).getBitmap() : null;
        // Returning false means the caller does not record this dialog as handled, so it tries the
        // same captcha again on a later step once the image is there.
        if (bitmap == null) {
            return false;
        }
        // Walks the bitmap column by column, and within a column from top to bottom. Each pixel
        // either sets gap to its x or back to -1, and both loops stop as soon as gap is
        // non-negative. gap therefore ends as the leftmost column holding a dark-gray pixel, or -1
        // if there is none.
        int gap = -1;
        for (int x = 0; x < bitmap.getWidth() && gap < 0; x++) {
            for (int y = 0; y < bitmap.getHeight() && gap < 0; y++) {
                gap = bitmap.getPixel(x, y) == 0xFF404040 ? x : -1;
            }
        }
        SeekBar slider = (SeekBar) find(layout, SeekBar.class);
        // Scales the gap column onto the slider's progress. For example, with a 340-pixel-wide
        // bitmap and the gap at x = 150, progress is round(150 * 1000 / 300) = 500.
        slider.setProgress(Math.round(gap * 1000f / (bitmap.getWidth() - 40)));
        // SeekBar offers no public getter for its listener, so the field is read by reflection.
        // Calling onStopTrackingTouch then plays the user letting go, which setProgress alone does
        // not report.
        SeekBar.OnSeekBarChangeListener listener =
                ReflectionHelpers.getField(slider, "mOnSeekBarChangeListener");
        listener.onStopTrackingTouch(slider);
        return true;
    }

    /**
     * Drives a login or switch as the user would: accepts the agreement if it shows, picks web
     * login on the quick-login popup, submits name and password on the login page, and solves
     * the jigsaw captcha if the stand-in asks for one.
     */
    private static void signIn(Activity activity, Result result, String name, String password)
            throws InterruptedException {
        // These hold the last agreement and captcha dialogs that were handled. A dialog that stays
        // on screen over several steps is then clicked or solved only once.
        Dialog agreement = null;
        Dialog captcha = null;
        // Gives the whole flow at most 300 steps and stops early once the listener has been
        // called.
        for (int i = 0; i < 300 && !result.done; i++) {
            step();
            Dialog dialog = showing(id("m4399_ope_id_btn_positive"));
            if (dialog != agreement && dialog != null) {
                agreement = dialog;
                dialog.findViewById(id("m4399_ope_id_btn_positive")).performClick();
            }
            dialog = showing(id("block_captcha_layout"));
            // The captcha is recorded only after solveJigsaw succeeds, so a captcha whose image
            // has not loaded yet is looked at again on the next pass.
            if (dialog != null && dialog != captcha && solveJigsaw(dialog)) {
                captcha = dialog;
            }
            // getNextStartedActivity takes the next recorded intent off the queue, so each start
            // is handled once. Intents that name no component are skipped, since only component
            // intents are built into OperateActivity below.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null || next.getComponent() == null) {
                continue;
            }
            // The intent is run through the full create, start and resume lifecycle so that its
            // views exist before they are looked up.
            Activity page = Robolectric.buildActivity(OperateActivity.class, next).setup().get();
            View quickWeb = page.findViewById(id("m4399_ope_id_btn_quick_web"));
            // This is the quick-login popup page. Clicking web login makes the SDK start another
            // page, which a later pass of the loop picks up.
            if (quickWeb != null) {
                quickWeb.performClick();
                continue;
            }
            WebView webView = (WebView) find(page.getWindow().getDecorView(), WebView.class);
            assertNotNull(webView);
            // Copies the device query parameter from the URL the page loaded into the callback
            // URL, so the callback names the same device as the page did.
            Uri loaded = Uri.parse(shadowOf(webView).getLastLoadedUrl());
            String callback = "https://m.api.example/openapi/oauth-callback.html?device="
                    + Uri.encode(loaded.getQueryParameter("device"))
                    + "&username=" + Uri.encode(name) + "&password=" + Uri.encode(password);
            // The client must claim the callback URL by returning true. This is how the test plays
            // the login page delivering the credentials to the SDK.
            assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, callback));
        }
        // Fails when all 300 steps pass without the listener being called.
        assertTrue(result.done);
    }

    @Test
    public void loginThroughTheWebPageSignsInTheAccountTheStandInMade() throws Exception {
        Host host = new Host();
        Activity activity = init(host);
        assertFalse(OperateCenter.getInstance().isLogin());

        // Declining the agreement ends the login with 24 and an empty user.
        HttpRequest2.post().setUrl("https://m.api.example/stub/account/forget-agreement")
                .addBodyParam("device", ActivityStack.getInstance().getDeviceId()).execute();
        Result declined = new Result();
        OperateCenter.getInstance().login(activity, declined);
        // Each pass clicks the navigate button of any dialog that shows one. The test asserts that
        // this choice ends the login with code 24.
        for (int i = 0; i < 300 && !declined.done; i++) {
            step();
            Dialog dialog = showing(id("m4399_ope_id_btn_navigate"));
            if (dialog != null) {
                dialog.findViewById(id("m4399_ope_id_btn_navigate")).performClick();
            }
        }
        assertFalse(declined.ok);
        assertEquals(24, declined.code);
        assertEquals("", declined.user.getName());

        // Builds a fresh name such as "u1a2b3c4d" (one letter plus eight UUID characters), so the
        // sign-in below uses a new name on each run.
        String name = "u" + UUID.randomUUID().toString().substring(0, 8);
        Result result = new Result();
        OperateCenter.getInstance().login(activity, result);
        signIn(activity, result, name, "secret");

        assertTrue(result.ok);
        assertEquals(16, result.code);
        assertEquals(name, result.user.getName());
        assertTrue(OperateCenter.getInstance().isLogin());
        assertEquals(name, OperateCenter.getInstance().getCurrentAccount().getName());
        // The greeting banner the stand-in wrote for the account shows.
        PopupWindow banner = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(banner.isShowing());
        assertEquals("Welcome back, " + name, ((TextView) banner.getContentView()).getText().toString());

        // A second login within 3 s reports the same account at once.
        Result again = new Result();
        // done is asserted straight after the call, with no step in between, so the listener must
        // have been called synchronously.
        OperateCenter.getInstance().login(activity, again);
        assertTrue(again.done);
        assertEquals(16, again.code);
        assertEquals(name, again.user.getName());
    }

    /**
     * Signs the given name in with the password "secret" and returns the session state of the
     * account now current. Callers pass that state to oauthCode.
     */
    private static String login(Activity activity, String name) throws InterruptedException {
        Result result = new Result();
        OperateCenter.getInstance().login(activity, result);
        signIn(activity, result, name, "secret");
        assertEquals(16, result.code);
        return OperateCenter.getInstance().getCurrentAccount().getState();
    }

    /**
     * Sends credentials straight to the oauth-callback endpoint, outside the SDK, and returns the
     * "code" from the JSON reply. optInt gives 0 when the reply has no code.
     */
    private static int callback(String device, String name, String password) {
        return HttpRequest2.get().setUrl("https://m.api.example/openapi/oauth-callback.html")
                .addQueryParam("device", device).addQueryParam("username", name)
                .addQueryParam("password", password).execute().getJsonBody().optInt("code");
    }

    /**
     * Asks the stub about a session state for this device and returns the code of its reply. The
     * tests treat 200 as a live session and 607 as an ended one.
     */
    private static int oauthCode(String state) {
        return HttpRequest2.post().setUrl("https://m.openapi.example/openapiv2/oauth.html")
                .addBodyParam("device", ActivityStack.getInstance().getDeviceId())
                .addBodyParam("state", state).execute().getJsonBody().optInt("code");
    }

    @Test
    public void switchAccountSignsInTheOtherAccountAndTellsTheHost() throws Exception {
        Host host = new Host();
        Activity activity = init(host);
        String first = "a" + UUID.randomUUID().toString().substring(0, 8);
        String firstState = login(activity, first);

        // The other account exists, and a wrong password was tried on it: the stand-in asks for a
        // captcha, which is solved, and the login retried with it.
        String second = "b" + UUID.randomUUID().toString().substring(0, 8);
        String device = ActivityStack.getInstance().getDeviceId();
        // These direct calls use the SDK's own device id, the same id the login page will send for
        // this device. The expected codes are the stub's replies to a first sign-in and to a wrong
        // password.
        assertEquals(100, callback(device, second, "secret"));
        assertEquals(10102, callback(device, second, "wrong"));
        Result result = new Result();
        OperateCenter.getInstance().switchAccount(activity, result);
        signIn(activity, result, second, "secret");

        assertTrue(result.ok);
        assertEquals(16, result.code);
        assertEquals(second, result.user.getName());
        assertEquals(second, OperateCenter.getInstance().getCurrentAccount().getName());
        // contains is used instead of checking the last event because the list also holds the
        // events recorded by init and the first login.
        assertTrue(host.events.contains("switch false " + second));
        // The first account's session ends at the stand-in; the second's stays.
        assertEquals(607, oauthCode(firstState));
        assertEquals(200, oauthCode(OperateCenter.getInstance().getCurrentAccount().getState()));
    }

    @Test
    public void logoutSignsOutTellsTheHostAndOffersTheLoginPopup() throws Exception {
        Host host = new Host();
        Activity activity = init(host);
        String state = login(activity, "c" + UUID.randomUUID().toString().substring(0, 8));
        // Checking that the session is live before logout is what makes the later 607 show that
        // logout ended it.
        assertEquals(200, oauthCode(state));

        // The init's own login popup does not count.
        List<Dialog> before = new ArrayList<>(ShadowDialog.getShownDialogs());
        OperateCenter.getInstance().logout();
        assertFalse(OperateCenter.getInstance().isLogin());
        assertEquals("", OperateCenter.getInstance().getCurrentAccount().getName());
        // Only the newest event is checked, since init and the login have already recorded events
        // of their own.
        assertEquals("logout false", host.events.get(host.events.size() - 1));
        TextView title = null;
        // Polls up to 300 steps for a newly shown popup whose title view reads "Not logged in".
        for (int i = 0; i < 300 && title == null; i++) {
            step();
            // Other dialogs (notice, anti-addiction) may show after the popup: look through all of them.
            for (Dialog popup : ShadowDialog.getShownDialogs()) {
                // Dialogs that are hidden, or that were already shown before logout, yield null
                // here, so they can never supply the title.
                TextView text = popup.isShowing() && !before.contains(popup) ? (TextView) popup.findViewById(id("m4399_id_tv_dialog_title")) : null;
                // Keeps the earlier match when this dialog's title does not fit, so a later dialog
                // in the same scan cannot clear a title already found.
                title = text != null && "Not logged in".equals(text.getText().toString()) ? text : title;
            }
        }
        assertNotNull("the login popup shows with the server's title", title);
        // The stand-in no longer knows the session.
        assertEquals(607, oauthCode(state));
    }

    @Test
    public void gameBoxLoginTakesTheAccountTheGameBoxHandsBack() throws Exception {
        // Before init the SDK's device id may be empty, so the id is then derived from the
        // application the same way the SDK's DeviceInfo does.
        String device = ActivityStack.getInstance().getDeviceId();
        if (device.isEmpty()) {
            device = DeviceInfo.from(RuntimeEnvironment.getApplication()).getDeviceId();
        }
        String name = "g" + UUID.randomUUID().toString().substring(0, 8);
        // Creates the account directly at the oauth-callback endpoint and keeps the "result"
        // object. Its uid and refresh_token are later handed back to the SDK as if the game box
        // had returned them.
        JSONObject account = HttpRequest2.get().setUrl("https://m.api.example/openapi/oauth-callback.html")
                .addQueryParam("device", device).addQueryParam("username", name)
                .addQueryParam("password", "secret").execute().getJsonBody().getJSONObject("result");
        // Installs a package record under the game-box package name, so the SDK sees that app as
        // present.
        PackageInfo gameBox = new PackageInfo();
        gameBox.packageName = "com.m4399.gamecenter";
        gameBox.applicationInfo = new ApplicationInfo();
        gameBox.applicationInfo.packageName = gameBox.packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gameBox);
        // Sets the stub's game-box config for this device to preferred, which the test relies on
        // to route the login through the game box.
        HttpRequest2.post().setUrl("https://m.sdk-api.example/stub/conf/set").addBodyParam("device", device)
                .addBodyParam("gamebox", "{\"preferred\":true}").execute();
        // The finally block sets preferred back to false, so later logins on the same device,
        // which the stub keys this config on, go back to the web page.
        try {
            Activity activity = init(new Host());
            Result result = new Result();
            OperateCenter.getInstance().login(activity, result);
            for (int i = 0; i < 300 && !result.done; i++) {
                step();
                Intent next = shadowOf(activity).getNextStartedActivity();
                if (next == null || next.getComponent() == null) {
                    continue;
                }
                // The SDK's relay page launches the game box for a result. The test asserts that
                // intent's action and then delivers RESULT_OK with the device, uid and refresh
                // token as extras.
                Activity relay = Robolectric.buildActivity(OperateActivity.class, next).setup().get();
                ShadowActivity.IntentForResult launch = shadowOf(relay).getNextStartedActivityForResult();
                assertEquals("com.m4399.gamecenter.action.OAUTH", launch.intent.getAction());
                shadowOf(relay).receiveResult(launch.intent, Activity.RESULT_OK, new Intent()
                        .putExtra("udid", device).putExtra("uid", account.getString("uid"))
                        .putExtra("refresh_token", account.getString("refresh_token")));
            }
            assertTrue(result.ok);
            assertEquals(16, result.code);
            assertEquals(name, result.user.getName());
        } finally {
            HttpRequest2.post().setUrl("https://m.sdk-api.example/stub/conf/set").addBodyParam("device", device)
                    .addBodyParam("gamebox", "{\"preferred\":false}").execute();
        }
    }

    @Test
    public void notInitedOrFinishingActivityGets21AndAnEmptyUser() {
        // The activity is set up with no init, and @Before left the init state at 0.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Result result = new Result();
        OperateCenter.getInstance().login(activity, result);
        assertTrue(result.done);
        assertFalse(result.ok);
        assertEquals(21, result.code);
        assertEquals("", result.user.getUid());

        // The second call uses a finishing activity, still without init, and must give the same
        // code 21 and an empty user.
        activity.finish();
        Result switched = new Result();
        OperateCenter.getInstance().switchAccount(activity, switched);
        assertTrue(switched.done);
        assertFalse(switched.ok);
        assertEquals(21, switched.code);
        assertEquals("", switched.user.getUid());
    }
}
