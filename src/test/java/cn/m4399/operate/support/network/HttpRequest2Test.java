/*
 * Tests HttpRequest2 end to end against StubServer on both the async and the sync path, plus the
 * memory cache of NetworkImageLoader, all under Robolectric. StubServer is started once for the
 * class and NetworkConfig is set up with the application before each test. Async calls go through
 * sendAsync, which carries the callback's Response2 back to the test. Failures are checked as
 * network codes: a 404 gives 182, a 500 gives 186 and a host that can't be reached gives 184, on
 * both paths.
 */
package cn.m4399.operate.support.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;


import cn.m4399.operate.Await;
import cn.m4399.operate.Callback;
import cn.m4399.operate.JsonResponse;
import cn.m4399.operate.Response2;
import cn.m4399.operate.stub.StubServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class HttpRequest2Test {

    /**
     * The tests expect this endpoint to answer with message "echo" and a JSON object holding the
     * request method and every query and body param it received.
     */
    private static final String ECHO = "https://api.example/stub/echo";
    /**
     * The tests expect this endpoint to answer with the HTTP status named by its "status" param,
     * whether that param comes in the query or the body.
     */
    private static final String STATUS = "https://api.example/stub/status";

    @BeforeClass
    public static void startServer() {
        StubServer.start();
    }

    @Before
    public void setUp() {
        // This runs before every test, so each request starts from a NetworkConfig bound to the
        // Robolectric application.
        NetworkConfig.init(RuntimeEnvironment.getApplication());
    }

    /**
     * executeAsync reports only through the Callback. The AtomicReference carries the Response2
     * from whatever thread runs onResult to Await.value, which hands it back to the test.
     */
    private static <T extends ResponseParser> Response2<T> sendAsync(HttpRequest2 request, Class<T> cls) {
        final AtomicReference<Response2<T>> result = new AtomicReference<>();
        request.executeAsync(cls, new Callback<T>() {
            @Override
            public void onResult(Response2<T> r) {
                result.set(r);
            }
        });
        return Await.value(result);
    }

    @Test
    public void asyncPostReachesServerWithParamsAndIsParsed() throws Exception {
        // "q" travels in the URL while "name" goes in the POST body. The value holds a space, '&'
        // and '=', so it only comes back whole if the body is form-encoded and decoded again.
        Response2<JsonResponse> r = sendAsync(HttpRequest2.post().setUrl(ECHO)
                .addQueryParam("q", "1")
                .addBodyParam("name", "a b&c=d"), JsonResponse.class);

        assertTrue(r.getMessage(), r.isSuccess());
        assertEquals(200, r.getCode());
        assertEquals("echo", r.getMessage());
        JSONObject echoed = r.getData().getJson();
        assertEquals("POST", echoed.getString("method"));
        assertEquals("1", echoed.getString("q"));
        assertEquals("a b&c=d", echoed.getString("name"));
    }

    @Test
    public void syncRequestsReachServerWithParamsAndAreParsed() throws Exception {
        // The URL already carries "?a=x", so the added "k" must be joined to the existing query
        // for both values to be echoed. On the sync path a status code of 0 marks success, and the
        // HTTP code is kept apart as 200.
        HttpResponse2 get = HttpRequest2.get().setUrl(ECHO + "?a=x").addQueryParam("k", "v w").execute();
        assertEquals(0, get.getStatusCode());
        assertEquals(200, get.getHttpCode());
        // The raw body nests the echo under "result". Going through parseAs(JsonResponse.class)
        // instead exposes the same object as getData().getJson().
        JSONObject result = get.getJsonBody().getJSONObject("result");
        assertEquals("GET", result.getString("method"));
        assertEquals("x", result.getString("a"));
        assertEquals("v w", result.getString("k"));

        // The non-ASCII "ü" checks that the body's character encoding survives the round trip.
        Response2<JsonResponse> post = HttpRequest2.post().setUrl(ECHO).addBodyParam("p", "ü").execute()
                .parseAs(JsonResponse.class);
        assertTrue(post.getMessage(), post.isSuccess());
        assertEquals("ü", post.getData().getJson().getString("p"));
    }

    @Test
    public void failuresMapToNetworkCodes() {
        Response2<JsonResponse> notFound = sendAsync(HttpRequest2.get().setUrl(STATUS).addQueryParam("status", "404"),
                JsonResponse.class);
        assertFalse(notFound.isSuccess());
        assertEquals(182, notFound.getCode());

        Response2<JsonResponse> serverError = sendAsync(HttpRequest2.post().setUrl(STATUS).addBodyParam("status", "500"),
                JsonResponse.class);
        assertFalse(serverError.isSuccess());
        assertEquals(186, serverError.getCode());

        // The ".invalid" top-level domain is reserved and never resolves, so this request fails
        // before any HTTP status exists and maps to 184.
        Response2<JsonResponse> nowhere = sendAsync(HttpRequest2.get().setUrl("https://nowhere.invalid/stub/echo"),
                JsonResponse.class);
        assertFalse(nowhere.isSuccess());
        assertEquals(184, nowhere.getCode());

        // The synchronous path maps the same failures itself.
        assertEquals(182, HttpRequest2.get().setUrl(STATUS).addQueryParam("status", "404").execute().getStatusCode());
        // Here the 500 is asked for in a GET query, while the async case above sent it in a POST
        // body, so both ways of passing the param are covered.
        assertEquals(186, HttpRequest2.get().setUrl(STATUS).addQueryParam("status", "500").execute().getStatusCode());
        assertEquals(184, HttpRequest2.post().setUrl("https://nowhere.invalid/stub/echo").execute().getStatusCode());
    }

    @Test
    public void imageFromTheMemoryCacheIsShownThroughTheTransformersGiven() throws Exception {
        NetworkImageLoader loader = NetworkImageLoader.create(NetworkImageLoader.MODE_MEMORY)
                .setUrl("https://pay.vendor.example/sdk_pay_notify.php?ac=captcha");
        final AtomicReference<Drawable> fetched = new AtomicReference<>();
        loader.setProcessors(new NetworkImageLoader.DrawableTransformer() {
            @Override
            public Drawable transform(BitmapDrawable origin) {
                fetched.set(origin);
                return origin;
            }
        }).applyTo(image());
        // The image result is posted to the main looper, which Robolectric does not run by itself.
        // Each round sleeps 50 ms and then idles the looper, for up to 100 rounds (about 5 s of
        // sleep), stopping as soon as the transformer has seen a drawable.
        for (int i = 0; i < 100 && fetched.get() == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        assertNotNull(fetched.get());

        final Drawable marked = new ColorDrawable(Color.RED);
        NetworkImageView cached = image();
        loader.setProcessors(new NetworkImageLoader.DrawableTransformer() {
            @Override
            public Drawable transform(BitmapDrawable origin) {
                return marked;
            }
        }).applyTo(cached);
        // This is checked right after applyTo with no waiting or looper idling. It passes only if
        // the second load is served from memory at once and the newly given transformer's output
        // is what the view shows.
        assertSame(marked, cached.getDrawable());
    }

    /**
     * Each call gives a fresh view with WRAP_CONTENT layout params, so the second load can't reuse
     * the first view's drawable.
     */
    private static NetworkImageView image() {
        NetworkImageView view = new NetworkImageView(RuntimeEnvironment.getApplication());
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return view;
    }
}
