/*
 * Exercises TokenExchanger against StubServer. params builds the one-key login request, signed
 * with SignUtils or given a dummy sign; the listener stores the user or the failure code; and
 * await idles the main looper until one of them arrives. Each exchange clears user first, so a
 * result left from the last call cannot end the wait.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.m4399.operate.stub.StubServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

/**
 * The carrier access code, signed in the order the one-key agents sign it, is exchanged for a
 * login: to the number's own account, or to the account named; a bad sign fails the login.
 */
@RunWith(RobolectricTestRunner.class)
public class TokenExchangerTest {
    private static final String API = "https://m.sdk-api.example/openapiv2/oneKey-login.html";
    private static final String CLIENT = "40027";

    private UserInfo user;
    /**
     * Zero means no failure has been reported; await stops on any other value.
     */
    private long failure;

    @BeforeClass
    public static void startServer() {
        StubServer.start();
    }

    @Before
    public void setUp() {
        AppContext.init(new AppContext.TransitionConfig(RuntimeEnvironment.getApplication()));
    }

    private Map<String, String> params(String accessCode, String username, boolean signed) {
        String pkg = SignUtils.getPackageName();
        Map<String, String> params = new HashMap<>();
        params.put("accessToken", accessCode);
        params.put("clientId", CLIENT);
        params.put("packageName", pkg);
        params.put("username", username);
        // An unsigned request carries '0' as its sign, which the server must reject.
        params.put("sign", signed ? SignUtils.sign(accessCode, CLIENT, pkg, username) : "0");
        return params;
    }

    private final LoginListener listener = new LoginListener() {
        @Override
        public void onLoginSuccess(UserInfo u) {
            user = u;
        }

        @Override
        public void onLoginFailure(long code, String message) {
            failure = code;
        }
    };

    private void await() {
        // Polls every 20 ms for up to 20 seconds, idling the main looper so callbacks posted to it
        // run; on timeout it returns quietly and leaves the asserts to fail.
        long deadline = System.currentTimeMillis() + 20000;
        while (user == null && failure == 0 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @Test
    public void signedCodeLogsInAndBadSignFails() {
        // An empty username logs in to the number's own account, and the same code sent again must
        // reach the same account.
        TokenExchanger.exchangeTokenV4(API, params("ac-1", "", true), listener, null);
        await();
        assertNotNull(user);
        assertTrue(user.isLoggedIn());
        String own = user.username;

        user = null;
        TokenExchanger.exchangeTokenV4(API, params("ac-1", "", true), listener, null);
        await();
        assertEquals(own, user.username);

        user = null;
        // V5 with a named username must log in to that account.
        TokenExchanger.exchangeTokenV5(API, params("ac-2", "amy", true), listener);
        await();
        assertEquals("amy", user.username);

        user = null;
        // Sent unsigned, the exchange must fail with code 10403.
        TokenExchanger.exchangeTokenV4(API, params("ac-3", "", false), listener, null);
        await();
        assertEquals(10403, failure);
    }

    @Test
    public void telecomReplyThatIsNotJsonFails() {
        // An empty or cut reply carries no access code, so no exchange may start from it.
        assertFalse(CtLoginResult.parse("").isSuccess());
        // A reply cut off mid-object is not JSON either.
        assertFalse(CtLoginResult.parse("{\"result\":0,").isSuccess());
    }
}
