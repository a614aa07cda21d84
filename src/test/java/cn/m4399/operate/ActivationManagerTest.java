/*
 * Checks the activation flow against StubServer. isCdk separates code-like text from other input.
 * start shows a code dialog that stays up until the server accepts an issued code. After that the
 * callback gets 200, and a later start reports 200 at once without showing a new dialog.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.widget.EditText;

import cn.m4399.operate.stub.StubServer;
import cn.m4399.operate.support.network.HttpRequest2;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ActivationManagerTest {

    @BeforeClass
    public static void startServer() {
        // One server serves every test in the class.
        StubServer.start();
    }

    @Test
    public void isCdkTellsCodesFromOtherText() {
        // Accepted: hyphenated letter-digit groups, and a letter-digit mix with surrounding
        // spaces. Refused: null, spaces inside, letters only, digits only, 5 characters, a doubled
        // hyphen, and a 33-character string.
        assertTrue(ActivationManager.isCdk("AB12-CD34-EF56"));
        assertTrue(ActivationManager.isCdk(" a1b2c3d4 "));
        assertFalse(ActivationManager.isCdk(null));
        assertFalse(ActivationManager.isCdk("hello world 2"));
        assertFalse(ActivationManager.isCdk("password"));
        assertFalse(ActivationManager.isCdk("13800138000"));
        assertFalse(ActivationManager.isCdk("AB12C"));
        assertFalse(ActivationManager.isCdk("AB12--CD34"));
        assertFalse(ActivationManager.isCdk("A1234567890123456789012345678901Z"));
    }

    private static void waitFor(int[] got, Dialog dialog, boolean showing) throws Exception {
        // Runs up to 50 rounds of 100 ms, running main-looper tasks each round. It stops early
        // once the callback has set got[0] or the dialog's showing state equals showing; with a
        // null dialog, only the callback stops it.
        for (int i = 0; i < 50 && got[0] == -1 && (dialog == null || dialog.isShowing() != showing); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void gameGoesOnOnlyOnceAnIssuedCodeIsAccepted() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppContext.init(new AppContext.TransitionConfig(activity.getApplicationContext()));
        ActivityStack.getInstance().setDeviceId("device-activation");
        OperateCenter.getInstance().setConfig(new OperateConfig().setGameKey("game-activation"));
        // An array so the anonymous callback can write to it; -1 means the callback has not fired
        // yet.
        final int[] got = {-1};
        ActivationManager.ActivationCallback callback = new ActivationManager.ActivationCallback() {
            @Override
            public void onActivation(int code, @NonNull String msg) {
                got[0] = code;
            }
        };

        ActivationManager.start(activity, callback);
        waitFor(got, null, true);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        EditText input = (EditText) dialog.findViewById(ResUtils.id("m4399_ea_id_input_cdk"));

        input.setText("WXYZ-2345-ABCD");
        // A well-formed code the server never issued: the dialog stays up and the callback does
        // not fire.
        dialog.findViewById(ResUtils.id("m4399_ea_id_activate")).performClick();
        waitFor(got, dialog, false);
        assertTrue(dialog.isShowing());
        assertEquals(-1, got[0]);

        // Asks the server to issue a real activation code for this game key.
        String code = HttpRequest2.post().setUrl("https://m.sdk-api.example/stub/exclusive/issue")
                .addBodyParam("game_key", "game-activation").addBodyParam("kind", "activation")
                .execute().getJsonBody().optJSONObject("result").optString("code");
        input.setText(code);
        dialog.findViewById(ResUtils.id("m4399_ea_id_activate")).performClick();
        waitFor(got, dialog, false);
        assertFalse(dialog.isShowing());
        assertEquals(200, got[0]);

        // Reset so the second start must report again; assertSame then shows that no new dialog
        // was shown.
        got[0] = -1;
        ActivationManager.start(activity, callback);
        waitFor(got, null, true);
        assertEquals(200, got[0]);
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }
}
