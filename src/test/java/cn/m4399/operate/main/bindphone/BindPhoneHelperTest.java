/*
 * Runs BindPhoneHelper.queryBindStatus and requestBindPhone against StubServer, which is started
 * once for the whole class. The user is switched by replacing ActivityStack's UserInfo, and each
 * listener result is read through Await.value on an AtomicReference. The codes seen are 6 for an
 * empty state, 0 while unbound and 2 once bound.
 */
package cn.m4399.operate.main.bindphone;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import cn.m4399.operate.ActivityStack;
import cn.m4399.operate.AppContext;
import cn.m4399.operate.Await;
import cn.m4399.operate.Callback;
import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.Response2;
import cn.m4399.operate.UserInfo;
import cn.m4399.operate.stub.StubServer;
import cn.m4399.operate.support.network.HttpRequest2;
import cn.m4399.operate.support.network.HttpResponse2;

/**
 * The bind-phone check and entry against the stand-in: a signed-out user, an unbound one, then
 * the same user once the bind page has bound a phone.
 */
@RunWith(RobolectricTestRunner.class)
public class BindPhoneHelperTest {

    @BeforeClass
    public static void startServer() {
        StubServer.start();
    }

    @Test
    public void checkAndEntryFollowTheBindState() {
        AppContext.init(new AppContext.TransitionConfig(RuntimeEnvironment.getApplication()));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // nanoTime makes the state unique for each run, so a phone bound in an earlier run against
        // the same server cannot make this user start out bound.
        String state = "bind-" + System.nanoTime();

        // An empty state counts as signed out and yields code 6.
        signIn("");
        assertEquals("6", query(null));

        signIn(state);
        assertEquals("0", query(null));

        // The bind is posted straight to the server's submit URL. Await.value waits until the
        // callback has stored the response in bound.
        final AtomicReference<Response2<HttpResponse2>> bound = new AtomicReference<>();
        HttpRequest2.post().setUrl("https://m.sdkapi.example/sdk/bind-phone-submit.html")
                .addBodyParam("state", state).addBodyParam("phone", "13800000000")
                .executeAsync(new Callback<HttpResponse2>() {
                    @Override
                    public void onResult(Response2<HttpResponse2> result) {
                        bound.set(result);
                    }
                });
        Await.value(bound);
        // Code 2 after the submit shows the server now ties a phone to this state.
        assertEquals("2", query(null));

        // already bound: no page, code 2 with the "has bound" text
        assertEquals("2:" + ResUtils.getString(ResUtils.stringId("m4399_ope_bind_phone_has_bound")),
                query(activity));
    }

    /**
     * Replaces the current user. Only state is set, and every other field keeps UserInfo's
     * defaults.
     */
    private static void signIn(String state) {
        UserInfo user = new UserInfo();
        user.state = state;
        ActivityStack.getInstance().setUser(user);
    }

    /**
     * queryBindStatus, or requestBindPhone when an activity is given; gives the listener's code
     * (and message for requestBindPhone).
     */
    private static String query(Activity activity) {
        final AtomicReference<String> result = new AtomicReference<>();
        // Made final so the anonymous listener can choose between the two formats.
        final boolean withMessage = activity != null;
        OpeResultListener listener = new OpeResultListener() {
            @Override
            public void onResult(int resultCode, String resultMsg) {
                result.set(withMessage ? resultCode + ":" + resultMsg : String.valueOf(resultCode));
            }
        };
        if (activity == null) {
            BindPhoneHelper.queryBindStatus(listener);
        } else {
            BindPhoneHelper.requestBindPhone(activity, listener);
        }
        return Await.value(result);
    }
}
