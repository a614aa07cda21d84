/*
 * Exercises FloatingController on a real Robolectric activity, finding its views by resource name.
 * A panel shown while another is up waits its turn: clicking the shown panel's body runs its
 * confirm callback and brings up the next one. The test then checks that hideViews removes the
 * panel, that locking shows the dot view and that hide removes the icon.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FloatingControllerTest {

    @Test
    public void panelsShowOneAtATimeAndConfirmRunsTheirCallback() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FloatingController controller = new FloatingController(FloatPanel.newPanelBuilder(activity));
        controller.start();
        // Lets the work that start posts to the main thread run before any panel is shown.
        ShadowLooper.idleMainLooper();

        final List<String> confirmed = new ArrayList<>();
        controller.showPanel(new FloatPanel.ConfigBuilder().setTitle("first").setCancelable(true).build(),
                new FloatPanel.VoidCallback() {
                    @Override
                    public void onConfirm() {
                        confirmed.add("first");
                    }
                });
        // Queued behind the open first panel, so the title below still reads "first".
        controller.show(new FloatPanel.ConfigBuilder().setTitle("second").build());
        assertEquals("first", shownTitle(activity));

        // Clicking the panel body counts as confirm for the first panel.
        body(activity).performClick();
        assertEquals("[first]", confirmed.toString());
        assertEquals("second", shownTitle(activity));
        // the second panel cannot be closed by hand
        assertEquals(View.GONE, activity.findViewById(ResUtils.viewId("m4399_ope_id_tv_fab_panel_close")).getVisibility());

        controller.hideViews();
        assertNull(activity.findViewById(ResUtils.viewId("m4399_ope_id_tv_fab_panel_title")));

        controller.setLocked(true);
        assertEquals(View.VISIBLE, activity.findViewById(ResUtils.viewId("m4399_ope_id_v_fab_dot")).getVisibility());
        controller.hide();
        assertNull(activity.findViewById(ResUtils.viewId("m4399_ope_id_iv_fab_icon")));
    }

    /**
     * Fails with a clear assertion when the panel body is not in the layout, rather than with a
     * null pointer on click.
     */
    private static View body(Activity activity) {
        View body = activity.findViewById(ResUtils.viewId("m4399_ope_id_ll_fab_panel_body"));
        assertNotNull(body);
        return body;
    }

    private static String shownTitle(Activity activity) {
        return ((TextView) activity.findViewById(ResUtils.viewId("m4399_ope_id_tv_fab_panel_title"))).getText().toString();
    }
}
