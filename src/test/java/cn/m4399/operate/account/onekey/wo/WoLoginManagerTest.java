/*
 * Drives WoLoginManager as LoginSdk hands it out. First it answers without a config, then with a
 * ClientConfig whose private fields are filled by reflection. Answers reach a ResultCallback that
 * stores the code in an AtomicLong, and the test polls it while idling the main looper.
 */
package cn.m4399.operate.account.onekey.wo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;

import cn.m4399.operate.AppContext;
import cn.m4399.operate.ClientConfig;
import cn.m4399.operate.LoginListener;
import cn.m4399.operate.LoginSdk;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.UserInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The Unicom agent answers 80103 before it is inited; with a config handed in, it inits the
 * carrier SDK and asks it for the pre-login, whose answer it passes on.
 */
@RunWith(RobolectricTestRunner.class)
public class WoLoginManagerTest {
    /**
     * Long.MIN_VALUE means no answer yet. The callback gives an int, so any answer differs from
     * it. AtomicLong makes the value written by the callback visible to the polling loop.
     */
    private final AtomicLong code = new AtomicLong(Long.MIN_VALUE);

    @Before
    public void setUp() {
        AppContext.init(new AppContext.TransitionConfig(RuntimeEnvironment.getApplication()));
        TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE);
        // Set before LoginSdk.init, since the test then expects the login agent to be a
        // WoLoginManager.
        shadowOf(tm).setSimOperator("46001");
        // The listener does nothing; the test reads results only through the ResultCallback.
        LoginSdk.getInstance().init("40027", new LoginListener() {
            @Override
            public void onLoginSuccess(UserInfo user) {
            }

            @Override
            public void onLoginFailure(long c, String message) {
            }
        });
    }

    private final ResultCallback callback = new ResultCallback() {
        @Override
        public void onResult(int resultCode, String desc) {
            code.set(resultCode);
        }
    };

    private static ClientConfig config() throws Exception {
        ClientConfig config = new ClientConfig();
        for (String[] f : new String[][]{{"defaultAppId", "cu40027"}, {"defaultSecret", "s"},
                {"defaultApi", "https://m.sdk-api.example/openapiv2/oneKey-login.html"}}) {
            // The three fields are private, so getDeclaredField and setAccessible are used to give
            // the config an app id, a secret and an api address.
            Field field = ClientConfig.class.getDeclaredField(f[0]);
            field.setAccessible(true);
            field.set(config, f[1]);
        }
        return config;
    }

    @Test
    public void notInitedThenPreLogin() throws Exception {
        WoLoginManager agent = (WoLoginManager) LoginSdk.getInstance().getLoginAgent();
        assertNotNull(agent);

        agent.handle(callback);
        // Without a config the agent answers 80103 before handle returns.
        assertEquals(80103, code.get());

        code.set(Long.MIN_VALUE);
        agent.handleWith(config(), callback);
        long deadline = System.currentTimeMillis() + 20000;
        // Polls for up to 20 s of real time, running the main looper's queue every 20 ms, until
        // the callback has set a code.
        while (code.get() == Long.MIN_VALUE && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The config alone makes the agent ready, whatever the pre-login answer is.
        assertTrue(agent.isReady());
        // SdkLoader's SDK class name is blanked in the code, so the SDK never loads and the
        // pre-login answers its own "not inited" code.
        assertEquals(10021, code.get());
    }
}
