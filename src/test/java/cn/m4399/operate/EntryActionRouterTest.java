/*
 * Checks how EntryActionRouter answers each kind of entry action the stub server can hand out.
 * Each test first publishes a key's action and fallback to the stub server. Then requestAndRoute
 * asks the router to fetch that key and, only when the fetch reports 0, routes it and returns the
 * code route gives. As asserted here, the codes are 31 for an app that resolves, 32 for an inner
 * link, 33 for an outer link, 35 for a popup, 36 for a toast and 37 for a key with nothing
 * routable.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import cn.m4399.operate.stub.StubServer;
import cn.m4399.operate.support.network.HttpRequest2;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EntryActionRouterTest {
    private Activity activity;

    @BeforeClass
    public static void startServer() {
        // Started once for the whole class, since every test fetches its actions from this server.
        StubServer.start();
    }

    @Before
    public void setUp() {
        // The router and the SDK read the context, game key, current activity and device id from
        // these singletons, so they are set again before each test.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppContext.init(new AppContext.TransitionConfig(activity.getApplicationContext()));
        OperateCenter.getInstance().setConfig(new OperateConfig().setGameKey("action-test"));
        ActivityStack.getInstance().updateActivity(activity);
        ActivityStack.getInstance().setDeviceId("device-action");
    }

    /**
     * Stores on the stub server the action type and JSON arguments for a key, plus a fallback type
     * and arguments; the tests pass an empty fallback type with "{}" where no fallback is wanted.
     */
    private static void publish(String key, String type, String args, String fallbackType, String fallbackArgs) {
        HttpRequest2.post().setUrl("https://m.sdk-api.example/stub/action/publish").addBodyParam("key", key)
                .addBodyParam("action_type", type).addBodyParam("action_args", args)
                .addBodyParam("fallback_type", fallbackType).addBodyParam("fallback_args", fallbackArgs).execute();
    }

    // Asks the server for the key's action, then routes the key; -1 when the request failed.
    private static int requestAndRoute(String key) throws Exception {
        // A one-element array lets the anonymous listener hand the code back; -1 stays as the
        // marker until a callback arrives.
        final int[] answer = {-1};
        EntryActionRouter.requestEntry(key, new OpeResultListener() {
            @Override
            public void onResult(int code, String msg) {
                answer[0] = code;
            }
        });
        // Polls for up to 50 rounds of 100 ms, about five seconds, idling the main looper each
        // round so a result posted to the main thread gets delivered.
        for (int i = 0; i < 50 && answer[0] == -1; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Route reads what requestEntry fetched, so it runs only after a 0 answer.
        return answer[0] == 0 ? EntryActionRouter.route(key, null) : -1;
    }

    @Test
    public void routeAnswersEachActionTypeWithItsCode() throws Exception {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.partner";
        info.activityInfo.name = "EntryActivity";
        // Makes the partner intent resolve to an activity, so "k-app" finds its app while the
        // "com.example.none" package used below resolves to nothing.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent("com.example.partner.OPEN").setPackage("com.example.partner"), info);
        publish("k-app", "app", "{\"action\":\"com.example.partner.OPEN\",\"package\":\"com.example.partner\"}", "", "{}");
        publish("k-app-missing", "app", "{\"action\":\"com.example.none.OPEN\",\"package\":\"com.example.none\"}",
                "outer_link", "{\"url\":\"https://fallback.example/\"}");
        publish("k-inner", "inner_link", "{\"title\":\"t\",\"url\":\"https://inner.example/\",\"orientation\":\"\"}", "", "{}");
        publish("k-outer", "outer_link", "{\"url\":\"https://outer.example/\"}", "", "{}");
        publish("k-popup", "popup", "{\"title\":\"t\",\"prompt\":\"p\"}", "", "{}");
        publish("k-toast", "toast", "{\"prompt\":\"p\"}", "", "{}");

        assertEquals(31, requestAndRoute("k-app"));
        // The missing app falls back to its outer link, which gives the outer-link code 33 and
        // starts an activity whose data is the fallback URL.
        assertEquals(33, requestAndRoute("k-app-missing"));
        assertEquals("https://fallback.example/", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(32, requestAndRoute("k-inner"));
        assertEquals(33, requestAndRoute("k-outer"));
        assertEquals(35, requestAndRoute("k-popup"));
        assertEquals(36, requestAndRoute("k-toast"));
    }

    @Test
    public void unknownKeysRouteTo37() throws Exception {
        publish("k-known", "toast", "{\"prompt\":\"p\"}", "", "{}");
        // A key the server never stored gives a failed request, so no routing happens.
        assertEquals(-1, requestAndRoute("k-never-published"));
        assertEquals(36, requestAndRoute("k-known"));
        // A key that was never requested routes to 37 without any fetch.
        assertEquals(37, EntryActionRouter.route("k-other", null));
        // An app whose fallback app is missing too ends unrouted.
        publish("k-app-none", "app", "{\"action\":\"com.example.none.OPEN\",\"package\":\"com.example.none\"}",
                "box", "{\"action\":\"com.example.nobox.OPEN\",\"package\":\"com.example.nobox\"}");
        assertEquals(37, requestAndRoute("k-app-none"));
    }
}
