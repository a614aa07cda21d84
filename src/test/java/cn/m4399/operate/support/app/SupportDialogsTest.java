/*
 * Shows the two support dialogs on a plain activity and reads their views by resource name through
 * ResUtils. ConfirmDialog puts the positive text on the negative view and the negative text on the
 * positive view. Each click runs the listener set for the text on that view, with the which
 * constant of the view clicked. ProgressDialog.showProgress shows at once with the loading string
 * and a spinner whose drawable is running.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.drawable.Animatable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import cn.m4399.operate.AppContext;
import cn.m4399.operate.ResUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SupportDialogsTest {
    private Activity activity;

    @Before
    public void setUp() {
        AppContext.init(new AppContext.TransitionConfig(RuntimeEnvironment.getApplication()));
        activity = Robolectric.setupActivity(Activity.class);
    }

    private String textOf(android.app.Dialog dialog, String id) {
        // Throws if the id has no view or the view is not a TextView.
        return ((TextView) dialog.findViewById(ResUtils.id(id))).getText().toString();
    }

    @Test
    public void confirmDialogShowsTextsAndReportsSwappedSlots() {
        final List<String> clicks = new ArrayList<>();
        AbsDialog.DialogParams params = new AbsDialog.DialogParams()
                .setTitle("Update")
                // The positive slot carries "cancel", the negative slot "go on", as callers use it.
                .setPositiveText("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        clicks.add("cancel:" + which);
                    }
                })
                .setNegativeText("Go on", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        clicks.add("goon:" + which);
                    }
                });
        ConfirmDialog dialog = new ConfirmDialog(activity, params, "A new version is out");
        dialog.show();

        assertEquals("Update", textOf(dialog, "m4399_id_tv_dialog_title"));
        assertEquals("A new version is out", textOf(dialog, "m4399_component_tv_message"));
        // The positive slot's "Cancel" shows on the negative view, and the negative slot's "Go on"
        // on the positive view.
        assertEquals("Cancel", textOf(dialog, "m4399_id_tv_negative"));
        assertEquals("Go on", textOf(dialog, "m4399_id_tv_positive"));
        assertEquals(View.VISIBLE,
                dialog.findViewById(ResUtils.id("m4399_id_dialog_actions_container")).getVisibility());

        // The negative view runs the positive slot's listener with BUTTON_NEGATIVE; the positive
        // view runs the negative slot's listener with BUTTON_POSITIVE.
        dialog.findViewById(ResUtils.id("m4399_id_tv_negative")).performClick();
        dialog.findViewById(ResUtils.id("m4399_id_tv_positive")).performClick();
        assertEquals("[cancel:" + DialogInterface.BUTTON_NEGATIVE + ", goon:"
                + DialogInterface.BUTTON_POSITIVE + "]", clicks.toString());
    }

    @Test
    public void progressDialogShowsMessageAndSpins() {
        ProgressDialog dialog = ProgressDialog.showProgress(activity,
                ResUtils.stringId("m4399_ope_loading"));

        // showProgress returns a dialog that is already showing.
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(ResUtils.stringId("m4399_ope_loading")),
                textOf(dialog, "m4399_id_tv_progress_message"));
        ImageView spinner = (ImageView) dialog.findViewById(ResUtils.id("m4399_id_iv_cpb"));
        // The spinner's drawable must implement Animatable, or this cast fails.
        assertTrue(((Animatable) spinner.getDrawable()).isRunning());
    }
}
