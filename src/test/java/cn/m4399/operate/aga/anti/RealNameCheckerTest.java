/*
 * Checks how RealNameChecker.verifyRealName handles an id number before submitting it. An id with
 * a correct check character and an under-18 holder goes first to a confirmation. The other ids go
 * straight to a submission shown as a ProgressDialog. The tests read two signs: ActivityStack's
 * settings flag, which setUp turns on and the under-age path turns off, and the type of the newest
 * dialog. setUp also initialises networking and builds a GuestAuthDialog from an empty PageConfig
 * to serve as the form passed in.
 */
package cn.m4399.operate.aga.anti;

import android.app.Activity;
import android.app.Dialog;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cn.m4399.operate.ActivityStack;
import cn.m4399.operate.AppContext;
import cn.m4399.operate.Callback;
import cn.m4399.operate.PageConfig;
import cn.m4399.operate.Response2;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.network.NetworkConfig;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RealNameCheckerTest {
    private Activity activity;
    private GuestAuthDialog form;
    /**
     * Results are dropped, because the tests judge only by the flag and the dialogs.
     */
    private final Callback<RealNameChecker.IdInfo> ignore = new Callback<RealNameChecker.IdInfo>() {
        @Override
        public void onResult(Response2<RealNameChecker.IdInfo> result) {
        }
    };

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        new AppContext.TransitionConfig(activity.getApplicationContext());
        NetworkConfig.init(activity.getApplicationContext());
        // Every test starts with the flag on, so a false reading can only come from
        // verifyRealName.
        ActivityStack.getInstance().settings.setEnabled(true);
        PageConfig page = new PageConfig();
        page.parseBody(new JSONObject());
        form = new GuestAuthDialog(activity, page);
    }

    @Test
    public void underAgeHolderGoesToTheConfirmationFirst() {
        // born 2015-03-01, check character right: the under-18 confirmation is fetched, no submit yet
        ShadowDialog.reset();
        RealNameChecker.verifyRealName(activity, "Zhang San", "110105201503010010", form, null, ignore);
        assertFalse(ActivityStack.getInstance().settings.getEnabled());
        // The check passes if no dialog was shown or if some other dialog was, as long as it is
        // not the submit progress.
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    @Test
    public void badChecksumOrAdultIsSubmittedWithoutConfirmation() {
        // same birth date, wrong check character: not a valid id, so no confirmation
        ShadowDialog.reset();
        RealNameChecker.verifyRealName(activity, "Zhang San", "110105201503010011", form, null, ignore);
        assertTrue(ActivityStack.getInstance().settings.getEnabled());
        Dialog submitting = ShadowDialog.getLatestDialog();
        assertTrue(submitting instanceof ProgressDialog);
        // Dismissed so the next call does not start with this progress dialog still open.
        submitting.dismiss();

        // a well-formed adult id is submitted at once
        ShadowDialog.reset();
        RealNameChecker.verifyRealName(activity, "Li Si", "110105199003071239", form, null, ignore);
        assertTrue(ActivityStack.getInstance().settings.getEnabled());
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }
}
