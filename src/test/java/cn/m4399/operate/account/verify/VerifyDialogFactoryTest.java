/*
 * Checks which dialog VerifyDialogFactory shows for each verify type, and what the callback
 * receives when that dialog is an alert. Each case builds a VerifyModel from JSON in show and
 * hands it to the factory with the test activity. It then inspects the newest dialog Robolectric
 * has recorded. Before each test, setUp initialises AppContext and makes the test activity the one
 * ActivityStack holds.
 */
package cn.m4399.operate.account.verify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.Display;

import cn.m4399.operate.ActivityStack;
import cn.m4399.operate.AppContext;
import cn.m4399.operate.Callback;
import cn.m4399.operate.Response2;
import cn.m4399.operate.support.app.ConfirmDialog;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The server's verify type picks the dialog: 0 a captcha (click or jigsaw by its URL), 1 and
 * unknown types SMS, 2 the web captcha, 3 an alert that fails the login with 104.
 */
@RunWith(RobolectricTestRunner.class)
public class VerifyDialogFactoryTest {
    /**
     * Rebuilt by setUp for every test; every dialog in the test is shown on it.
     */
    private Activity activity;
    /**
     * Last response passed to the factory's callback. It stays null until a dialog reports, so
     * only alertFailsWith104 reads it.
     */
    private Response2<VerifyResult> result;

    /**
     * Robolectric's activity context has no display of its own; the window manager's stands in.
     */
    public static class GameActivity extends Activity {
        @Override
        public Display getDisplay() {
            return getWindowManager().getDefaultDisplay();
        }
    }

    @Before
    public void setUp() {
        AppContext.init(new AppContext.TransitionConfig(RuntimeEnvironment.getApplication()));
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        ActivityStack.getInstance().updateActivity(activity);
    }

    private Dialog show(int type, String url) throws Exception {
        VerifyModel model = new VerifyModel();
        // The "alert" given to parse is the text alertFailsWith104 expects back as the response
        // message. ab_id is fixed because no case checks it.
        model.parse(new JSONObject().put("type", type).put("url", url).put("ab_id", "ab"), "alert");
        // The callback does nothing but store the response, so the assertions can read it after
        // show returns.
        new VerifyDialogFactory().show(activity, model, "", new Callback<VerifyResult>() {
            @Override
            public void onResult(Response2<VerifyResult> r) {
                result = r;
            }
        });
        // Earlier dialogs are never dismissed. getLatestDialog returns the most recently shown
        // one, so each call still inspects its own dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void typePicksTheDialog() throws Exception {
        // Both type 0 calls differ only in the captcha page named in the URL, and that alone picks
        // the dialog class.
        assertTrue(show(0, "https://m.gameapi.example/captcha/click-get.html") instanceof ClickCaptchaDialog);
        assertTrue(show(0, "https://m.gameapi.example/captcha/jigsaw-get.html") instanceof BlockCaptchaDialog);
        assertTrue(show(1, "") instanceof SmsVerifyDialog);
        assertTrue(show(2, "https://m.gameapi.example/sm.html") instanceof SmVerifyDialog);
        assertTrue(show(7, "") instanceof SmsVerifyDialog);
    }

    @Test
    public void alertFailsWith104() throws Exception {
        assertTrue(show(3, "") instanceof ConfirmDialog);
        // Nothing is clicked before these checks, so the alert delivered its failure while show
        // ran.
        assertEquals(104, result.getCode());
        assertFalse(result.isSuccess());
        assertEquals("alert", result.getMessage());
    }
}
