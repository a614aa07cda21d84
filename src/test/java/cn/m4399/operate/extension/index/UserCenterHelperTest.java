/*
 * Checks the padding UserCenterHelper.applyPadding gives to a parent holding the container view,
 * for a portrait config, a landscape config and a settings page. The screen is fixed at 400 by 800
 * dp at mdpi, and the decor view's long side sets the expected numbers. Each case goes through
 * pad. pad installs an OperateConfig with the orientation, then idles the main looper so any work
 * applyPadding posted has run before the padding is read.
 */
package cn.m4399.operate.extension.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import cn.m4399.operate.AppContext;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.ResUtils;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp-mdpi")
public class UserCenterHelperTest {

    @Test
    public void padsTheSideTowardsTheGameForEachOrientation() {
        AppContext.init(new AppContext.TransitionConfig(RuntimeEnvironment.getApplication()));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View decor = activity.getWindow().getDecorView();
        // The long side is used for both orientations. If it measures 800, the portrait top
        // padding is 800 * 3 / 16 = 150 and the landscape left padding is 800 * 7 / 16 = 350.
        int longSide = Math.max(decor.getMeasuredWidth(), decor.getMeasuredHeight());
        // An unmeasured decor view would make every expected padding 0, and the zero checks would
        // then pass for the wrong reason.
        assertTrue(longSide > 0);

        // portrait: the card leaves the top 3/16 of the long side to the game
        View portrait = pad(activity, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, false);
        assertEquals(0, portrait.getPaddingLeft());
        // Multiplying before dividing stops integer division from dropping the fraction early.
        assertEquals(longSide * 3 / 16, portrait.getPaddingTop());

        // landscape: the left 7/16 of the long side
        View landscape = pad(activity, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, false);
        assertEquals(longSide * 7 / 16, landscape.getPaddingLeft());
        assertEquals(0, landscape.getPaddingTop());

        // a settings page keeps the layout as it is
        View setting = pad(activity, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, true);
        assertEquals(0, setting.getPaddingLeft());
        assertEquals(0, setting.getPaddingTop());
    }

    private static View pad(Activity activity, int orientation, boolean setting) {
        OperateCenter.getInstance().setConfig(new OperateConfig().setOrientation(orientation));
        FrameLayout parent = new FrameLayout(activity);
        View container = new View(activity);
        // Only the parent's padding is checked; the container just carries the id applyPadding is
        // given the parent with.
        container.setId(ResUtils.viewId("m4399_ope_id_ll_container"));
        parent.addView(container);
        UserCenterHelper.applyPadding(activity, parent, setting);
        ShadowLooper.idleMainLooper();
        return parent;
    }
}
