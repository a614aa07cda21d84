/*
 * Runs both ClientConfigLoader entry points, the in-memory and the cached one, against StubServer
 * and expects each callback to get the same failure. Each failure carries code 8 and the
 * config-missing string resource. Afterwards the preferences file must not hold the persisted
 * config key, so a failed load leaves nothing behind for later runs.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import cn.m4399.operate.stub.StubServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

/**
 * The one-key config comes encrypted with a key the client's code leaves blank: the signed
 * request is answered, but the config stays incomplete, is reported as error 8 and is not kept.
 */
@RunWith(RobolectricTestRunner.class)
public class ClientConfigLoaderTest {

    @BeforeClass
    public static void startServer() {
        StubServer.start();
    }

    @Before
    public void setUp() {
        // Runs before each test, so every test starts with a freshly initialised AppContext and
        // the same client id.
        AppContext.init(new AppContext.TransitionConfig(RuntimeEnvironment.getApplication()));
        ClientIdentity.instance().setClientId("40027");
    }

    @Test
    public void undecryptableConfigIsReportedIncomplete() {
        final AtomicReference<Response2<ClientConfig>> inMemory = new AtomicReference<>();
        final AtomicReference<Response2<ClientConfig>> cached = new AtomicReference<>();
        ClientConfigLoader loader = new ClientConfigLoader();
        // Both loads are started before either is awaited, so they may overlap; each callback
        // fills only its own reference.
        loader.obtainInMemoryConfig(new Callback<ClientConfig>() {
            @Override
            public void onResult(Response2<ClientConfig> r) {
                inMemory.set(r);
            }
        });
        loader.obtainCachedConfig(new Callback<ClientConfig>() {
            @Override
            public void onResult(Response2<ClientConfig> r) {
                cached.set(r);
            }
        });

        String missing = ResUtils.getString(ResUtils.stringId("m4399_login_error_config_miss"));
        // Await.value idles the main looper until each reference is set and fails after 20 s, so
        // both callbacks must arrive within that time.
        for (Response2<ClientConfig> r : new Response2[]{Await.value(inMemory), Await.value(cached)}) {
            assertFalse(r.isSuccess());
            assertEquals(8, r.getCode());
            assertEquals(missing, r.getMessage());
        }
        // The persisted key is looked up in the cn_m4399_operate preferences file; its absence
        // shows the failed config was not kept.
        assertFalse(RuntimeEnvironment.getApplication()
                .getSharedPreferences("cn_m4399_operate", Context.MODE_PRIVATE)
                .contains("persist_client_config"));
    }
}
