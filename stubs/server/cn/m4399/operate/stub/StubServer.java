package cn.m4399.operate.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the platform's remote servers, for tests and the example only: one HTTPS server on
 * 127.0.0.1:443 that every *.example host of the code resolves to (through the JVM hosts file).
 * It serves the certificate of the keystore named by the system property stub.keystore and hands
 * each request to the handler registered for its path. State lives in memory while the JVM runs.
 */
public final class StubServer {

    /**
     * Every handler of the stand-in; add one line per new handler class.
     */
    private static final StubHandler[] HANDLERS = {
            new EchoHandler(),
            new ConfHandler(),
            new StatsHandler(),
            new AccountHandler(),
            new VerifyHandler(),
            new OneKeyConfigHandler(),
            new UpgradeHandler(),
            new PayHandler(),
            new ExtensionHandler(),
            new ActionEntryHandler(),
            new ExclusiveHandler(),
            new PadPurchaseHandler(),
            new AntiHandler(),
    };

    private static final String PASSWORD = "changeit";
    private static final int PORT = 443;

    // Marks a running server across class loaders, since each Robolectric sandbox loads this class anew.
    private static final String RUNNING = "stub.server.running";

    private static HttpsServer server;

    private StubServer() {
    }

    /**
     * Starts the server once per JVM; later calls return at once.
     */
    public static synchronized void start() {
        if (server != null || System.getProperty(RUNNING) != null) {
            return;
        }
        try {
            String path = System.getProperty("stub.keystore");
            if (path == null) {
                throw new IllegalStateException("system property stub.keystore is not set");
            }
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            try (InputStream in = new FileInputStream(path)) {
                keyStore.load(in, PASSWORD.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(keyStore, PASSWORD.toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
            ssl.init(kmf.getKeyManagers(), null, null);
            warmUp(ssl);

            final Map<String, StubHandler> routes = new HashMap<>();
            for (StubHandler handler : HANDLERS) {
                for (String p : handler.paths()) {
                    if (routes.put(p, handler) != null) {
                        throw new IllegalStateException("two handlers for " + p);
                    }
                }
            }

            HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", PORT), 64);
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
            s.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    dispatch(routes, exchange);
                }
            });
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            }));
            s.start();
            server = s;
            System.setProperty(RUNNING, "true");
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server failed to start on port " + PORT, e);
        }
    }

    /**
     * Robolectric puts Conscrypt first among the security providers, and the JDK's TLS engine
     * cannot set up its tables with Conscrypt's EC parameters; so they are set up once with the
     * JDK's providers alone, then the providers are put back as they were.
     */
    private static void warmUp(SSLContext ssl) {
        Provider[] before = Security.getProviders();
        try {
            for (Provider p : before) {
                if (p.getName().toLowerCase(Locale.ROOT).contains("conscrypt")) {
                    Security.removeProvider(p.getName());
                }
            }
            ssl.createSSLEngine().getSupportedCipherSuites();
        } finally {
            for (Provider p : Security.getProviders()) {
                Security.removeProvider(p.getName());
            }
            for (int i = 0; i < before.length; i++) {
                Security.insertProviderAt(before[i], i + 1);
            }
        }
    }

    private static void dispatch(Map<String, StubHandler> routes, HttpExchange exchange) {
        StubExchange ex = new StubExchange(exchange);
        try {
            StubHandler handler = routes.get(exchange.getRequestURI().getPath());
            if (handler == null) {
                ex.replyStatus(404, "no stand-in handler for " + exchange.getRequestURI().getPath());
            } else {
                handler.handle(ex);
            }
        } catch (Throwable t) {
            t.printStackTrace();
            try {
                ex.replyStatus(500, String.valueOf(t));
            } catch (IOException ignored) {
            }
        } finally {
            exchange.close();
        }
    }
}
