/*
 * Checks that the shared HttpClient from SingletonHttpClient completes an HTTPS GET against
 * StubServer and returns its echo.
 */
package cn.m4399.operate;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.m4399.operate.stub.StubServer;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SingletonHttpClientTest {

    @Test
    public void fetchesAPageFromTheStandInOverHttps() throws Exception {
        // The class has no @BeforeClass, so the server is started inside the test.
        StubServer.start();
        HttpResponse response = SingletonHttpClient.getInstance()
                .execute(new HttpGet("https://api.example/stub/echo?page=orphans"));

        assertEquals(200, response.getStatusLine().getStatusCode());
        // The stub echoes the request inside result: its method and each query parameter by name.
        JSONObject result = new JSONObject(EntityUtils.toString(response.getEntity())).getJSONObject("result");
        assertEquals("GET", result.getString("method"));
        assertEquals("orphans", result.getString("page"));
    }
}
