/*
 * Drives ProxyDispatcher against an anonymous HttpClient that records the headers and JSON body it
 * is sent and answers with a fixed reply. Calls run on a single worker thread, because the
 * dispatcher refuses the main thread, and the recorded fields are then read back to check what
 * went out. Reply decoding is checked both for a result and for an error object, which must
 * surface as RpcException.
 */
package cn.m4399.operate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class ProxyDispatcherTest {

    /**
     * Only echo carries an OperationType, so unnamed is the method the dispatcher must reject.
     */
    interface EchoApi {
        @OperationType("demo.echo")
        String echo(String text, int times);

        String unnamed();
    }

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * The client fills this on each post, so an empty map means no request went out.
     */
    private final Map<String, String> sentHeaders = new HashMap<>();
    private JSONObject sentBody;

    @After
    public void tearDown() {
        worker.shutdownNow();
    }

    private ProxyDispatcher dispatcherReplying(final String reply) {
        // The client decodes the body as UTF-8 JSON and turns any parse failure into an
        // AssertionError, so a malformed request fails the test.
        return new ProxyDispatcher(new ServiceProxyFactory(new HttpClient() {
            @Override
            public byte[] post(Map<String, String> headers, byte[] body) {
                sentHeaders.putAll(headers);
                try {
                    sentBody = new JSONObject(new String(body, "UTF-8"));
                    return reply.getBytes("UTF-8");
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        }));
    }

    /**
     * Runs invoke on the worker and blocks for its result; any exception thrown there comes back
     * wrapped in ExecutionException.
     */
    private Object invokeOffMain(final ProxyDispatcher dispatcher, final Method method, final Object... args)
            throws Exception {
        return worker.submit(new Callable<Object>() {
            @Override
            public Object call() {
                return dispatcher.invoke(method, args);
            }
        }).get();
    }

    @Test
    public void sendsOperationAndArgumentsThenDecodesReply() throws Exception {
        ProxyDispatcher dispatcher = dispatcherReplying("{\"result\":\"hi hi\"}");
        Method echo = EchoApi.class.getMethod("echo", String.class, int.class);

        assertEquals("hi hi", invokeOffMain(dispatcher, echo, "hi", 2));
        assertEquals("demo.echo", sentHeaders.get("Operation-Type"));
        assertEquals("demo.echo", sentBody.getString("operationType"));
        // Arguments go out by position in requestData, and the Request-Id header repeats the
        // body's numeric id.
        assertEquals("hi", sentBody.getJSONArray("requestData").getString(0));
        assertEquals(2, sentBody.getJSONArray("requestData").getInt(1));
        assertEquals(String.valueOf(sentBody.getInt("id")), sentHeaders.get("Request-Id"));
    }

    @Test
    public void errorReplyBecomesRpcExceptionCarryingTheOperation() throws Exception {
        ProxyDispatcher dispatcher = dispatcherReplying("{\"error\":{\"code\":7,\"message\":\"denied\"}}");
        Method echo = EchoApi.class.getMethod("echo", String.class, int.class);
        try {
            invokeOffMain(dispatcher, echo, "hi", 1);
            fail("an error reply must throw");
        } catch (ExecutionException e) {
            RpcException rpc = (RpcException) e.getCause();
            assertEquals(7, rpc.getCode());
            assertEquals("denied", rpc.getErrorMessage());
            // The trace id carries the operation type, not a value from the reply.
            assertEquals("demo.echo", rpc.getTraceId());
        }
    }

    @Test
    public void refusesMainThreadAndMethodsWithoutOperation() throws Exception {
        ProxyDispatcher dispatcher = dispatcherReplying("{\"result\":\"x\"}");
        try {
            // Called directly on the test thread, which Robolectric runs as the main thread.
            dispatcher.invoke(EchoApi.class.getMethod("echo", String.class, int.class), new Object[]{"a", 1});
            fail("main thread call must be refused");
        } catch (IllegalThreadStateException expected) {
            assertTrue(sentHeaders.isEmpty());
        }
        try {
            invokeOffMain(dispatcher, EchoApi.class.getMethod("unnamed"));
            fail("a method without OperationType must be refused");
        } catch (ExecutionException e) {
            assertTrue(e.getCause() instanceof IllegalStateException);
        }
    }
}
