/*
 * Checks SdkLoader when the SDK fails to load under Robolectric, so init returns false.
 * requestToken must still answer, exactly once and before it returns, with resultCode 10021 and an
 * empty resultData.
 */
package com.unicom.xiaowo.account.shield.login;

import com.unicom.xiaowo.account.shield.ResultListener;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class SdkLoaderTest {

    @Test
    public void requestTokenReportsNotInitialisedWhenTheSdkCouldNotLoad() throws Exception {
        SdkLoader loader = SdkLoader.getInstance();
        assertFalse(loader.init(RuntimeEnvironment.getApplication(), "app-id", "app-key"));

        final List<String> results = new ArrayList<>();
        loader.requestToken(RuntimeEnvironment.getApplication(), 5000, 0, new ResultListener() {
            @Override
            public void onResult(String json) {
                results.add(json);
            }
        });

        // The count is checked right after requestToken with no looper idling, so the listener has
        // to be called synchronously.
        assertEquals(1, results.size());
        JSONObject json = new JSONObject(results.get(0));
        assertEquals(10021, json.getInt("resultCode"));
        assertEquals("", json.getString("resultData"));
    }
}
