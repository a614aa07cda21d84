/*
 * Checks where ActionRouter sends a route. When an intent for the game box router resolves, it
 * goes there with the route name and the caller's package. When it does not resolve, the route's
 * url is opened with a plain ACTION_VIEW.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActionRouterTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Built only for its side effect on the app context; the instance is dropped.
        new AppContext.TransitionConfig(activity.getApplicationContext());
    }

    @Test
    public void routeGoesToGameBoxWhenItResolves() {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.m4399.gamecenter";
        info.activityInfo.name = "RouterActivity";
        // Makes the router intent aimed at the game box package resolve, as it would with that app
        // installed.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent("com.m4399.gamecenter.action.ROUTER").setPackage("com.m4399.gamecenter"), info);

        assertTrue(new ActionRouter().forum().url("https://forum.example/").open(activity));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.m4399.gamecenter.action.ROUTER", started.getAction());
        assertEquals("com.m4399.gamecenter", started.getPackage());
        // forum() maps to the route name game_forum.
        assertEquals("game_forum", started.getStringExtra("router"));
        assertEquals(activity.getPackageName(), started.getStringExtra("package"));
    }

    @Test
    public void routeOpensWebPageWithoutGameBox() {
        // Nothing is registered in this test, so the router intent does not resolve and the url is
        // opened instead.
        assertTrue(new ActionRouter().toPostDetail(5, 77, "extra_test")
                .url("https://forum.example/thread-5").open(activity));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://forum.example/thread-5", started.getDataString());
    }
}
