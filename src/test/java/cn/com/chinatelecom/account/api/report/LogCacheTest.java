/*
 * Checks that a trade's log is written to a one-line JSON store only after a delay, once its
 * result is recorded and a flush is scheduled. It also checks that scheduling a flush for a trade
 * that was never obtained adds nothing.
 */
package cn.com.chinatelecom.account.api.report;

import android.content.Context;

import cn.com.chinatelecom.account.api.ApiConstants;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class LogCacheTest {

    @Test
    public void finishedTradeLogReachesTheStoreAfterTheDelay() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ApiConstants.context = context;
        // The file the flush is expected to create under the app's files directory.
        File store = new File(context.getFilesDir(), "ct_account_log");

        LogCache.obtain("trade-1").appendLog("request sent");
        LogCache.handleResult("trade-1", "{\"result\":80201,\"msg\":\"denied\"}", "user refused");
        LogCache.scheduleFlush("trade-1");
        // a trade that was never obtained is not flushed
        LogCache.scheduleFlush("trade-unknown");
        // Checked right after scheduling, so the write must be deferred.
        assertFalse("flushed before the delay", store.exists());

        // Polls for up to 15 s in 200 ms steps.
        long deadline = System.currentTimeMillis() + 15000;
        while (!store.exists() && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
        }
        // Gives the writer one more step to finish after the file appears.
        Thread.sleep(200);
        List<String> lines = Files.readAllLines(store.toPath(), StandardCharsets.UTF_8);
        // A single line means only trade-1 was written.
        assertEquals(1, lines.size());
        JSONObject log = new JSONObject(lines.get(0));
        assertEquals("trade-1", log.getString("tradeId"));
        // result and resultMsg come from the JSON answer; resultDesc comes from the third argument
        // of handleResult.
        assertEquals(80201, log.getInt("result"));
        assertEquals("denied", log.getString("resultMsg"));
        assertEquals("user refused", log.getString("resultDesc"));
        assertEquals("request sent", log.getJSONArray("logs").getString(0));
    }
}
