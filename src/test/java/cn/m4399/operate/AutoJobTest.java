/*
 * Drives the SDK's own background jobs end to end under Robolectric against StubServer. Helpers
 * init the SDK, sign in through the web page, step the looper, and find dialogs by class name or
 * popup banners by a view id inside them. setUp resets the static init state and login before each
 * test. tearDown destroys the anti-cheat watch loop and idles for a second so its timers do not
 * spill into the next test. Every wait is a bounded loop, so a missing dialog or window fails an
 * assertion instead of hanging.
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
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Method;
import java.time.Duration;

import cn.m4399.operate.aga.anti.CloseDialog;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.stub.StubServer;
import cn.m4399.operate.support.network.HttpRequest2;

/**
 * What the library starts by itself after init and login, against the stand-in server: the
 * anti-addiction heartbeat and its dialogs, the notice then the coupon, the floating ball, the
 * screenshot share banner and the pad purchase check.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoJobTest {

    @BeforeClass
    public static void startServer() {
        // One server serves every test in the class.
        StubServer.start();
    }

    @Before
    public void setUp() {
        // The SDK keeps its init state and account in statics, which outlive a test.
        SdkInitializer.state = 0;
        // Logs out only when a session exists.
        if (ActivityStack.getInstance().isLoggedIn()) {
            ActivityStack.getInstance().logout();
        }
    }

    @After
    public void tearDown() {
        // Stops the watch loop and lets the popup's delayed close stop its timer thread, which
        // would otherwise post into the next test.
        ActivityStack.getInstance().getAntiCheat().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Init callback that counts init results and records an account switch; switched is a
     * one-element array so WebSignIn.onPages can watch it flip.
     */
    private static class Host extends InitCallback {
        int inits;
        final boolean[] switched = new boolean[1];
        String switchedTo;

        @Override
        public void onInitFinished(boolean ok, User currentUser) {
            inits++;
        }

        @Override
        public void onSwitchUserAccountFinished(boolean logout, User newUser) {
            switched[0] = true;
            // Expects a non-null newUser.
            switchedTo = newUser.getName();
        }
    }

    /**
     * Collects the text of every visible TextView, depth first, each followed by '|'. Visibility
     * is checked on each view alone, not on its ancestors.
     */
    private static String texts(View root) {
        StringBuilder sb = new StringBuilder();
        if (root instanceof TextView && root.getVisibility() == View.VISIBLE) {
            sb.append(((TextView) root).getText()).append('|');
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) root).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    private static int id(String name) {
        // Resolves a view id from its resource name.
        return ResUtils.viewId(name);
    }

    private static Activity init(Host host) throws InterruptedException {
        // Zeroing the state lets WebSignIn.init run a full init again in the same process.
        SdkInitializer.state = 0;
        return WebSignIn.init(Activity.class, "auto-test", host);
    }

    /**
     * Init, then a login of a new account through the web page, as LoginJobTest does it.
     */
    private static Activity signedIn() throws InterruptedException {
        Activity activity = init(new Host());
        // The login ends once the first heartbeat has answered.
        WebSignIn.signIn(activity);
        assertTrue(ActivityStack.getInstance().isLoggedIn());
        return activity;
    }

    /**
     * Every view Robolectric's window manager holds, which includes popup windows and activity
     * decor views.
     */
    private static java.util.List<View> roots() {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    /**
     * The banner (a popup window) that holds a view with the id given, or null.
     */
    private static View window(String idName) {
        // PopupWindow wraps its content in a PopupDecorView, so this picks popups only, and the id
        // tells which banner it is.
        for (View v : roots()) {
            if (v.isShown() && v.getClass().getSimpleName().equals("PopupDecorView")
                    && v.findViewById(id(idName)) != null) {
                return v;
            }
        }
        return null;
    }

    /**
     * The newest dialog of that class that shows, or null.
     */
    private static Dialog showing(String simpleName) {
        Dialog found = null;
        // Shown dialogs come in show order, so keeping the last match returns the newest.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.getClass().getSimpleName().equals(simpleName)) {
                found = d;
            }
        }
        return found;
    }

    private static Dialog waitForDialog(String simpleName) throws InterruptedException {
        Dialog found = showing(simpleName);
        // Up to 100 steps before the assertion fails.
        for (int i = 0; i < 100 && found == null; i++) {
            step();
            found = showing(simpleName);
        }
        assertNotNull("no " + simpleName + " shown", found);
        return found;
    }

    /**
     * The guest form that the short popup at a session's start hands on, once the popup is gone.
     */
    private static Dialog guestForm() throws InterruptedException {
        // Waits for the popup to appear, then up to 100 steps for it to close, then for the form.
        waitForDialog("LoadingDialog");
        for (int i = 0; i < 100 && showing("LoadingDialog") != null; i++) {
            step();
        }
        return waitForDialog("GuestAuthDialog");
    }

    /**
     * An 18-character ID number with its check character, for a holder born on the date given.
     */
    private static String idNumber(String birth) {
        // Example: birth 20150101 gives the base 11010120150101123 and a weighted sum of 86; 86 %
        // 11 = 9 and charAt(9) is '3', so the number is 110101201501011233.
        String base = "110101" + birth + "123";
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (base.charAt(i) - '0') * weights[i];
        }
        // The table maps sum % 11 to the check character of the weighted mod-11 scheme used by
        // 18-character Chinese ID numbers.
        return base + "10X98765432".charAt(sum % 11);
    }

    private static void submit(Dialog form, String name, String id) throws InterruptedException {
        ((EditText) form.findViewById(id("m4399_ope_id_edt_name"))).setText(name);
        ((EditText) form.findViewById(id("m4399_ope_id_edt_identify"))).setText(id);
        // The 30 steps that follow let the request and its answer go through.
        form.findViewById(id("m4399_ope_id_tv_commit")).performClick();
        for (int i = 0; i < 30; i++) {
            step();
        }
    }

    @Test
    public void heartbeatShowsTheGuestFormWhichRefusesABadIdAndTakesAMinorsWithAPlayTimeBubble() throws Exception {
        signedIn();
        // A new account without a real name: a short popup, then the guest form.
        guestForm();
        for (int i = 0; i < 20; i++) {
            step();
        }
        // Dialog count before the next heartbeat, used later to show that a new form was shown.
        int forms = ShadowDialog.getShownDialogs().size();

        // The watch loop counts play time in 5 s steps and sends the next heartbeat after the
        // 60 s interval; its answer brings the form again.
        for (int i = 0; i < 12; i++) {
            // 12 rounds of 5 s make up the 60 s interval.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            step();
        }
        for (int i = 0; i < 20; i++) {
            step();
        }
        assertTrue(ShadowDialog.getShownDialogs().size() > forms);
        Dialog form = waitForDialog("GuestAuthDialog");

        String id = idNumber("20150101");
        // Breaks only the check character, which becomes '1' when it was '0' and '0' otherwise, so
        // 110101201501011233 becomes 110101201501011230.
        submit(form, "\u5f20\u4e09", id.substring(0, 17) + (id.charAt(17) == '0' ? '1' : '0'));
        assertTrue(form.isShowing());
        // The form stays up with its warning shown.
        assertEquals(View.VISIBLE, form.findViewById(id("m4399_ope_id_ll_warn_tip")).getVisibility());

        // A minor's ID asks for a confirmation first; then the account counts down its play time.
        submit(form, "\u5f20\u4e09", id);
        Dialog confirm = waitForDialog("UnderAgeDialog");
        // The left button carries the first one, "Submit".
        confirm.findViewById(id("m4399_id_tv_negative")).performClick();
        // Up to 60 steps for the play-time bubble to appear.
        for (int i = 0; i < 60 && window("m4399_ope_id_atv_content") == null; i++) {
            step();
        }
        assertEquals("Real name registered", ShadowToast.getTextOfLatestToast());
        assertFalse(form.isShowing());
        View bubble = window("m4399_ope_id_atv_content");
        assertNotNull(bubble);

        // The bubble's close button counts its 5 s down, then the bubble closes by itself.
        TextView close = (TextView) bubble.findViewById(id("m4399_ope_id_tv_negative"));
        assertEquals(View.VISIBLE, close.getVisibility());
        assertEquals("Close (5s)", close.getText().toString());
        // After 2 s of the 5 s countdown, the button reads 3s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("Close (3s)", close.getText().toString());
        // 2 + 4 = 6 s passes the 5 s, so the bubble has closed itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNull(window("m4399_ope_id_atv_content"));

        // The countdown's bubble at 5 minutes left; its action's button runs the action.
        for (int i = 0; i < 1000 && window("m4399_ope_id_atv_content") == null; i++) {
            // At most 1000 × 4 s of looper time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        }
        TextView exit = (TextView) window("m4399_ope_id_atv_content").findViewById(id("m4399_ope_id_tv_positive"));
        assertEquals(View.VISIBLE, exit.getVisibility());
        assertEquals("Exit game", exit.getText().toString());
        exit.performClick();
        step();
        // The exit action ends the session.
        assertFalse(ActivityStack.getInstance().isLoggedIn());
    }

    @Test
    public void switchAccountOnTheRealNameFormSignsTheOtherAccountIn() throws Exception {
        // The host is kept so the test can read what the switch callback received.
        Host host = new Host();
        Activity activity = init(host);
        WebSignIn.signIn(activity);
        String first = OperateCenter.getInstance().getCurrentAccount().getName();
        Dialog form = guestForm();

        form.findViewById(id("m4399_ope_id_ll_account")).performClick();
        // Signs in the account named "s" plus the first account's name on the page the switch
        // opened, and waits on host.switched.
        WebSignIn.onPages(activity, "s" + first, host.switched);
        for (int i = 0; i < 20 && form.isShowing(); i++) {
            step();
        }
        assertEquals("s" + first, host.switchedTo);
        assertEquals("s" + first, OperateCenter.getInstance().getCurrentAccount().getName());
        assertFalse(form.isShowing());
    }

    /**
     * Counts every broadcast sent so far with the CloseDialog action.
     */
    private static int closeBroadcasts() {
        int n = 0;
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            n += CloseDialog.closeAction.equals(i.getAction()) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void foreignRealNamePageOnceDoneBroadcastsTheDialogsClose() throws Exception {
        Activity activity = signedIn();
        Dialog form = guestForm();
        form.findViewById(id("m4399_ope_id_atv_foreign")).performClick();
        Intent next = null;
        // Up to 50 steps for the activity the link starts.
        for (int i = 0; i < 50 && next == null; i++) {
            step();
            next = shadowOf(activity).getNextStartedActivity();
        }
        // The page's own submission is played by the form's: the stand-in takes the real name.
        submit(form, "\u5f20\u4e09", idNumber("19900101"));
        // Brings up the page from the intent the form started.
        ActivityController<OperateActivity> page = Robolectric.buildActivity(OperateActivity.class, next).setup();
        WebView web = (WebView) find(page.get().getWindow().getDecorView(), WebView.class);
        // The page's JavaScript bridge, registered under the name android.
        Object bridge = shadowOf(web).getJavascriptInterface("android");
        Method finish = bridge.getClass().getMethod("finishActivity", String.class);
        // setAccessible lets the test call the method whatever the bridge class's access.
        finish.setAccessible(true);
        finish.invoke(bridge, "");
        // Counted before the page is destroyed, so only a close sent afterwards can raise it.
        int before = closeBroadcasts();
        page.pause().stop().destroy();
        // The heartbeat answers once the page is gone; the close still goes out.
        for (int i = 0; i < 60 && closeBroadcasts() == before; i++) {
            step();
        }
        // Exactly one close broadcast follows.
        assertEquals(before + 1, closeBroadcasts());
    }

    @Test
    public void noticeDontShowAgainThenTheCoupon() throws Exception {
        signedIn();
        Dialog notice = waitForDialog("NoticeDialog");
        ((CheckBox) notice.findViewById(id("m4399_ope_id_cb_select_not_tip"))).setChecked(true);
        notice.findViewById(id("m4399_ope_id_base_dialog_iv_close")).performClick();
        Dialog coupon = waitForDialog("CouponDialog");
        // The coupon dialog follows the closed notice.
        assertTrue(texts(coupon.getWindow().getDecorView()).contains("yuan off"));

        // The notice closed for good does not come again.
        coupon.dismiss();
        // Once re-enabled and asked again, the manager must still not show any notice other than
        // the first one.
        cn.m4399.operate.account.notice.NoticeManager.getInstance().setEnabled(true);
        cn.m4399.operate.account.notice.NoticeManager.getInstance().showNoticeIfNeeded();
        for (int i = 0; i < 20; i++) {
            step();
        }
        assertFalse(ShadowDialog.getLatestDialog() instanceof cn.m4399.operate.account.notice.NoticeDialog
                && ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog() != notice);
    }

    @Test
    public void floatingBallTapOpensTheUserCenterWithItsBridge() throws Exception {
        // The config of this device enables the ball from the next init on.
        init(new Host());
        // Stores the ball config for this device on the server; the init inside signedIn then
        // loads it.
        HttpRequest2.post().setUrl("https://m.sdk-api.example/stub/conf/set")
                .addBodyParam("device", ActivityStack.getInstance().getDeviceId())
                .addBodyParam("fab", "{\"enabled\":true,\"url\":\"https://m.sdkapi.example/sdk/user-center.html\"}")
                .execute();
        signedIn();
        View icon = null;
        // Up to 50 steps, searching every window root for the ball's icon.
        for (int i = 0; i < 50 && icon == null; i++) {
            step();
            // The ball sits on the window of the activity on top.
            for (View root : roots()) {
                icon = icon != null ? icon : root.findViewById(id("m4399_ope_id_iv_fab_icon"));
            }
        }
        assertNotNull(icon);
        // Touches go to the icon's parent, which handles them for the ball.
        View ball = (View) icon.getParent();
        long now = SystemClock.uptimeMillis();
        // A down, then an up 50 ms later at the same point, makes a tap.
        ball.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        ball.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        Dialog center = waitForDialog("UserCenterDialog");
        WebView web = (WebView) find(center.getWindow().getDecorView(), WebView.class);
        Object bridge = shadowOf(web).getJavascriptInterface("personalCenter");
        Method gameKey = bridge.getClass().getMethod("gameKey");
        gameKey.setAccessible(true);
        // The bridge reports the game key that init was given.
        assertEquals("auto-test", gameKey.invoke(bridge));
    }

    @Test
    public void complaintPageAnsweredAfterALogoutStillOpens() throws Exception {
        init(new Host());
        HttpRequest2.post().setUrl("https://m.sdk-api.example/stub/conf/set")
                .addBodyParam("device", ActivityStack.getInstance().getDeviceId())
                .addBodyParam("fab", "{\"enabled\":true,\"url\":\"https://m.sdkapi.example/sdk/user-center.html\"}")
                .execute();
        new ReadRecord().shouldShowClosePrompt();
        signedIn();
        // Posts a message for the signed-in user's state to the server.
        HttpRequest2.post().setUrl("https://m.api.example/stub/message/post")
                .addBodyParam("state", ActivityStack.getInstance().getUser().state).execute();
        new ReadRecord().isClockDue(true);
        ActivityStack.getInstance().getFloatingWindow().onClockChanged(false);
        View prompt = null;
        // Up to 50 steps for the panel body to appear in any window.
        for (int i = 0; i < 50 && prompt == null; i++) {
            step();
            for (View root : roots()) {
                prompt = prompt != null ? prompt : root.findViewById(id("m4399_ope_id_ll_fab_panel_body"));
            }
        }
        assertNotNull(prompt);
        prompt.performClick();
        // Logs out right after the tap; the page must still open once its answer comes.
        ActivityStack.getInstance().logout();
        waitForDialog("UserCenterHtmlDialog");
    }

    /**
     * A stand-in media store: the newest image is the one the test put there.
     */
    public static class Media extends ContentProvider {
        /**
         * Static because Robolectric creates the provider; the test sets them before notifying.
         */
        static String path;
        static long added;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Values fill the projection's columns in order, so a query must ask for the path
            // first, then the added time.
            MatrixCursor cursor = new MatrixCursor(projection);
            if (path != null) {
                cursor.addRow(new Object[]{path, added});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void newScreenshotShowsTheShareBannerAndItsDialog() throws Exception {
        // Registers it under the authority "media", the one MediaStore uris use.
        Robolectric.setupContentProvider(Media.class, "media");
        Activity activity = init(new Host());
        Media.path = "/sdcard/Pictures/Screenshots/Screenshot_1.png";
        // MediaStore keeps the added time in seconds; this makes the image look just taken.
        Media.added = System.currentTimeMillis() / 1000;
        // Tells observers of external images that a new one has arrived.
        activity.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        for (int i = 0; i < 5; i++) {
            step();
        }
        View banner = window("m4399_ope_id_tv_never_disturb");
        assertNotNull(banner);
        // The banner's positive button opens the share dialog.
        banner.findViewById(id("m4399_ope_id_tv_positive")).performClick();
        step();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ScreenshotDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The banner is gone once the dialog shows.
        assertFalse(banner.isShown() && window("m4399_ope_id_tv_never_disturb") != null);
    }

    @Test
    public void knownGamePackageStartsThePurchaseCheckAtInit() throws Exception {
        Activity activity = signedIn();
        // Resets the state so the game box client's init runs in full a second time.
        SdkInitializer.state = 0;
        final boolean[] inited = {false};
        M4399GameBoxClient.init(activity, new OperateConfig().setGameKey("auto-test"), new OpeInitedListener() {
            @Override
            public void onInitFinished() {
                inited[0] = true;
            }
        });
        Intent next = null;
        // Up to 100 steps for the activity that init starts.
        for (int i = 0; i < 100 && next == null; i++) {
            step();
            next = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull(next);
        // Starts that activity so its view can be checked.
        Activity check = Robolectric.buildActivity(OperateActivity.class, next).setup().get();
        step();
        // Without the game box the purchase cannot be checked: init stays held.
        assertTrue(texts(check.getWindow().getDecorView())
                .contains(ResUtils.getString(ResUtils.stringId("m4399_pad_not_installed_game_box"))));
        assertFalse(inited[0]);
        assertFalse(SdkInitializer.isInitialized());
    }
}
