/*
 * Exercises the anti-addiction pieces one by one: per-uid play-time counts in AntiPrefs,
 * HeartbeatResult parsing of a heartbeat body, the length rule of IdCardNameEditText, and
 * AgaDialogPresenter moving between the guest form and the review dialog. setUp creates an
 * AppContext.TransitionConfig on the application context before each test. The dialog test
 * advances Robolectric's main looper after every click, so work posted by the click has run before
 * anything is checked.
 */
package cn.m4399.operate.aga.anti;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import cn.m4399.operate.AppContext;
import cn.m4399.operate.DestroyWarnInfo;
import cn.m4399.operate.HeartbeatResult;
import cn.m4399.operate.PageConfig;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.aga.anti.view.IdCardNameEditText;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AntiAreaTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        new AppContext.TransitionConfig(context);
    }

    @Test
    public void antiPrefsAddPlayTimePerUidAndClearTogether() {
        // Start from empty counts, so the sums below come only from this test and not from earlier
        // writes.
        AntiPrefs.clearCounts();
        // A value stored under a key that is not a uid. The later clearCounts must zero it
        // together with the uids.
        AntiPrefs.setCount("2026_12_13", 1);
        // addCount adds to the uid's running total: two 5s for 1001 give 10, while 1002 keeps its
        // own 5.
        AntiPrefs.addCount("1001", 5);
        AntiPrefs.addCount("1001", 5);
        AntiPrefs.addCount("1002", 5);
        assertEquals(10, AntiPrefs.getCount("1001"));
        assertEquals(5, AntiPrefs.getCount("1002"));

        // a new day clears every uid and the old day's mark
        AntiPrefs.clearCounts();
        assertEquals(0, AntiPrefs.getCount("1001"));
        assertEquals(0, AntiPrefs.getCount("2026_12_13"));
    }

    @Test
    public void heartbeatResultCarriesItsDialogsAndFollowUps() throws Exception {
        HeartbeatResult m = new HeartbeatResult();
        // A single body fills every section: a dialog with a link and two buttons, a review
        // dialog, a popup, a bubble, a countdown, and a params map of follow-up popups keyed by
        // popup_id.
        m.parse(new JSONObject("{\"token\":\"t1\",\"interval\":30,\"ignore_failure\":1,"
                + "\"dialog\":{\"must\":1,\"content\":\"Time is up\",\"link\":{\"url\":\"u\",\"text\":\"Rules\",\"game_id\":7},"
                + "\"buttons\":[{\"text\":\"Exit\",\"func\":\"exit_game\"},{\"text\":\"More\",\"func\":\"new_popups\",\"popup_id\":\"w\"}]},"
                + "\"review_dialog\":{\"type\":4,\"title\":\"Under review\",\"close_button\":{\"func\":\"exit_popup\"},"
                + "\"switch_account_button\":{\"show\":true,\"name\":\"Switch\",\"func\":\"switch_account\"}},"
                + "\"popup\":{\"content\":\"Wait\",\"popup_id\":\"g\",\"last\":2},"
                + "\"bubble\":{\"content\":\"5 minutes left\",\"duration\":5,\"button\":{\"name\":\"Go\",\"func\":\"wssfxx\"}},"
                + "\"countdown\":{\"steps\":[300,60],\"bubbles\":{\"60\":{\"content\":\"1 minute left\"}}},\"countdown_duration\":600,"
                + "\"params\":{\"g\":{\"popup_type\":\"auth\",\"title\":\"Register\",\"input_idcard_limit\":18},"
                + "\"w\":{\"popup_type\":\"destroy\",\"title\":\"Leave?\",\"buttons\":[{\"text\":\"Back\",\"func\":\"pop_back\"}]},"
                + "\"x\":{\"popup_type\":\"unknown\"}}}"));

        assertEquals("t1", m.token);
        assertEquals(30, m.interval);
        // ignore_failure sent as 1 parses to true, and the dialog's must of 1 becomes mustRead in
        // the same way.
        assertTrue(m.ignoreFailure);
        assertTrue(m.dialog.mustRead);
        assertEquals(7, m.dialog.link.gameId);
        // Buttons keep their JSON order: the first is exit_game and the second opens popup w.
        assertEquals("exit_game", m.dialog.getFirstButton().func);
        assertEquals("w", m.dialog.getSecondButton().popupId);
        assertEquals("Exit", m.dialog.getFirstButtonText().toString());
        assertEquals(4, m.reviewDialog.type);
        assertEquals("exit_popup", m.reviewDialog.closeButton.func);
        // switch_account_button with show true parses into account.visible.
        assertTrue(m.reviewDialog.account.visible);
        assertEquals("g", m.popup.popupId);
        assertEquals(2, m.popup.last);
        assertEquals("wssfxx", m.bubble.action.func);
        assertEquals(5, m.bubble.duration);
        assertEquals(2, m.countdown.steps.size());
        // The bubble stored under the JSON key "60" is read back with get(60), so keys are looked
        // up by step number.
        assertEquals("1 minute left", m.countdown.bubbles.get(60).text);
        assertEquals(600, m.countdownDuration);
        // The body has no section for either of these dialogs, so both stay null.
        assertNull(m.authDialog);
        assertNull(m.countdownDialog);

        // follow-up popups are typed by popup_type; an unknown type is left out
        assertEquals(18, ((PageConfig) m.params.get("g")).idcardLimit);
        // A destroy popup parses its own buttons list, which getFirstButton then reads.
        assertEquals("pop_back", ((DestroyWarnInfo) m.params.get("w")).getFirstButton().func);
        assertFalse(m.params.containsKey("x"));
    }

    @Test
    public void nameFieldCountsChineseCharactersTwice() {
        IdCardNameEditText name = new IdCardNameEditText(context, null);
        name.setConstraintLength(2);
        InputConnection input = name.onCreateInputConnection(new EditorInfo());
        // the limit allows 2 Chinese characters or 4 letters: a Chinese character takes two
        assertTrue(input.commitText("a", 1));
        assertTrue(input.commitText("\u5f20", 1));
        // Traced in units, the limit of 2 becomes 4. After "a" the total is 1, and after the first
        // Chinese character it is 3. A second Chinese character would make 5 and is refused, while
        // "b" brings it to exactly 4 and is accepted.
        assertFalse(input.commitText("\u4e09", 1));
        assertTrue(input.commitText("b", 1));
        // The refused character leaves nothing behind in the text.
        assertEquals("a\u5f20b", name.getText().toString());
    }

    /**
     * Clicks the view with the given id in the newest dialog and returns that dialog, not any
     * dialog the click opens. Idling the looper for a second lets work posted by the click run
     * before the caller checks.
     */
    private static Dialog click(String id) {
        Dialog top = ShadowDialog.getLatestDialog();
        top.findViewById(ResUtils.getId(id)).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return top;
    }

    @Test
    public void backReturnsToTheOpenerWhoseButtonsStillActOnIt() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HeartbeatResult m = new HeartbeatResult();
        // The guest form and the review dialog open each other; "back" returns to the opener.
        m.parse(new JSONObject("{\"params\":{"
                + "\"g\":{\"popup_type\":\"auth\",\"close_button\":{\"func\":\"new_popups\",\"popup_id\":\"r\"},"
                + "\"switch_account_button\":{\"show\":true,\"func\":\"pop_back\"}},"
                + "\"r\":{\"popup_type\":\"review\",\"close_button\":{\"func\":\"new_popups\",\"popup_id\":\"g\"},"
                + "\"switch_account_button\":{\"show\":true,\"func\":\"pop_back\"}}}}"));
        // Built with null and used only through showGuestAuth and the clicks below.
        AgaDialogPresenter presenter = new AgaDialogPresenter(null);

        // "back" on a form that no dialog opened just closes it.
        presenter.showGuestAuth(activity, (PageConfig) m.params.get("g"), m.params, null);
        // The account row runs the pop_back set under switch_account_button. Nothing opened this
        // form, so the form just closes.
        assertFalse(click("m4399_ope_id_ll_account").isShowing());

        presenter.showGuestAuth(activity, (PageConfig) m.params.get("g"), m.params, null);
        // Closing the guest form runs new_popups for r, so the newest dialog is now the review
        // dialog. guest still refers to the form, because click returns the dialog it clicked in.
        Dialog guest = click("m4399_ope_id_iv_close");
        click("m4399_ope_id_ll_account");
        // Back from the review dialog brings the guest form up again.
        assertTrue(guest.isShowing());
        // Its close button still acts: it opens review once more, and the guest form stops
        // showing.
        click("m4399_ope_id_iv_close");
        assertFalse(guest.isShowing());

        // The same round trip runs the other way. Closing review opens the guest form, back
        // returns to review, and review's own close then hides it.
        Dialog review = click("m4399_ope_id_iv_close");
        click("m4399_ope_id_ll_account");
        assertTrue(review.isShowing());
        click("m4399_ope_id_iv_close");
        assertFalse(review.isShowing());
    }
}
