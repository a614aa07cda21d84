/*
 * Checks how JumpRouter acts on a prefixed string: it copies to the clipboard, opens
 * OperateActivity with an entry fragment and URL extras, or hands a click back to a caller. It
 * also checks where DashLineView draws a vertical line. Started intents are taken from the
 * ShadowActivity one at a time and in order, so each route call is followed by exactly one next()
 * or one null check.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.atomic.AtomicBoolean;

import cn.m4399.operate.AppContext;
import cn.m4399.operate.Callback;
import cn.m4399.operate.Response2;
import cn.m4399.operate.extension.ics.CustomerServiceFragment;
import cn.m4399.operate.extension.ics.CustomerServiceFragment54;
import cn.m4399.operate.extension.person.BindIdCardFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class JumpRouterTest {
    /**
     * The assertions read extras under these literal keys, so they pass only if the router writes
     * under the same strings.
     */
    private static final String ENTRY = "AbsActivity.KEY_ENTRY_FRAGMENT";
    private static final String URL = "HtmlFragment.KEY_ENTRY_URL";

    private Activity activity;
    private ShadowActivity shadow;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        new AppContext.TransitionConfig(activity.getApplicationContext());
        shadow = shadowOf(activity);
    }

    /**
     * Takes the next started intent and asserts it targets OperateActivity. If nothing was
     * started, the intent is null and getComponent throws.
     */
    private Intent next() {
        Intent intent = shadow.getNextStartedActivity();
        assertEquals(OperateActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void eachPrefixOpensItsPage() {
        // copy: puts the rest of the string on the clipboard and starts no activity.
        JumpRouter.route(activity, null, "copy:CDK-123");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("CDK-123", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertNull(shadow.getNextStartedActivity());

        // the title is taken out of the sdk's own customer-service url
        JumpRouter.route(activity, null, "jump-to-server:https://m.service-api.example/kf.html?a=1&title=Help");
        Intent kf = next();
        assertEquals(CustomerServiceFragment.class.getName(), kf.getStringExtra(ENTRY));
        // The title parameter and the ampersand before it are cut off, leaving the query that came
        // first.
        assertEquals("https://m.service-api.example/kf.html?a=1", kf.getStringExtra(URL));

        JumpRouter.route(activity, null, "jump-to-54-server:https://kf.example/chat");
        assertEquals(CustomerServiceFragment54.class.getName(), next().getStringExtra(ENTRY));

        // Both the orientation parameter and the title parameter are stripped, leaving only x=1 in
        // the query.
        JumpRouter.route(activity, null, "jump-to-auth-H5:https://api.example/auth.html?x=1&bindIdCardFragmentOrientation=portrait&jump-to-auth-H5-title=Verify");
        Intent auth = next();
        assertEquals(BindIdCardFragment.class.getName(), auth.getStringExtra(ENTRY));
        assertEquals("https://api.example/auth.html?x=1", auth.getStringExtra(URL));

        // anything else is a web page; a custom title is cut off the url
        JumpRouter.route(activity, null, "https://m.api.example/news.html&android-custom-title=News");
        Intent page = next();
        assertEquals(HtmlFullScreenFragment.class.getName(), page.getStringExtra(ENTRY));
        assertEquals("https://m.api.example/news.html", page.getStringExtra(URL));
    }

    @Test
    public void customClickGoesBackToTheCaller() {
        // The anonymous callback can write to this flag; it ends true only when the response was a
        // success.
        final AtomicBoolean called = new AtomicBoolean();
        Callback<Void> callback = new Callback<Void>() {
            @Override
            public void onResult(Response2<Void> result) {
                called.set(result.isSuccess());
            }
        };
        JumpRouter.routeWithCallback(activity, null, "customonclick:https://m.api.example/bbs.html", callback);
        // customonclick: goes to the callback as a success and opens no page.
        assertTrue(called.get());
        assertNull(shadow.getNextStartedActivity());

        // Without the prefix, routeWithCallback opens the web page, just as route does.
        JumpRouter.routeWithCallback(activity, null, "https://m.api.example/bbs.html", callback);
        assertEquals(HtmlFullScreenFragment.class.getName(), next().getStringExtra(ENTRY));
    }

    @Test
    public void verticalDashLineRunsDownTheMiddle() {
        // The tag attribute holds the line's settings as comma-separated text; its leading v is
        // the vertical case checked below.
        DashLineView line = new DashLineView(activity, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.tag, "v,#ff0000,2,2").build());
        // The view is 10 wide and 100 tall, so a vertical line down the middle sits at x = 10 / 2
        // = 5.
        line.layout(0, 0, 10, 100);
        final RectF drawn = new RectF();
        // This canvas records the bounds of the drawn path instead of painting it. For a vertical
        // line the left and right bounds are the same.
        line.draw(new Canvas() {
            @Override
            public void drawPath(Path path, Paint paint) {
                path.computeBounds(drawn, true);
            }
        });
        assertEquals(5f, drawn.left, 0.01f);
        assertEquals(5f, drawn.right, 0.01f);
    }
}
