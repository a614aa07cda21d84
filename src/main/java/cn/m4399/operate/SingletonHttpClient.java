/*
 * Builds and hands out one shared DefaultHttpClient for HTTP/1.1, with a thread-safe pooled
 * connection manager, fixed timeouts, redirects on and a fixed user agent. getInstance creates the
 * client on the first call and returns the same one until reset or shutdown clears instance. The
 * public execute passes exceptions through unchanged. The private execute and executeWithHandler
 * variants wrap any failure in a new Exception.
 */
package cn.m4399.operate;

import android.os.Build;

import java.util.concurrent.TimeUnit;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;

public final class SingletonHttpClient {
	/**
	 * Null until the first getInstance call, and again after reset or shutdown; the next
	 * getInstance then builds a fresh client.
	 */
	static SingletonHttpClient instance;
	public static final String USER_AGENT = "msp";
	final DefaultHttpClient client;

	public static SingletonHttpClient getInstance() {
		if (instance == null) {
			// All settings go into one HttpParams, which is shared by the client and, on the
			// pooled path, by its connection manager.
			HttpParams params = new BasicHttpParams();
			// 设置版本
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			// 检测链接是否有效,这会产生效率问题
			HttpConnectionParams.setStaleCheckingEnabled(params, true);
			// 这项特征，对于那些推开请求体数据流，以确保握手符合
			params.setBooleanParameter(
					"http.protocol.expect-continue", false);

			// 设定最大总链接数
			ConnManagerParams.setMaxTotalConnections(params, 50);
			// 不同路由的最大链接数量
			ConnPerRouteBean connPerRoute = new ConnPerRouteBean(30);
			// At most 30 connections go to one route and 50 in total, so two or more hosts share
			// the 50.
			ConnManagerParams.setMaxConnectionsPerRoute(params, connPerRoute);
			// 从连接池中取连接的超时时间
			ConnManagerParams.setTimeout(params, 1000);
			// 链接超时时间
			HttpConnectionParams.setConnectionTimeout(params, 20000);
			// 读数据的超时时间
			HttpConnectionParams.setSoTimeout(params, 30000);
			// 套接字缓存大小
			HttpConnectionParams.setSocketBufferSize(params, 16384);
			// 是否延时握手
			HttpProtocolParams.setUseExpectContinue(params, false);
			// 是否可以自动重定向
			HttpClientParams.setRedirecting(params, true);
			// 是否启动验证
			HttpClientParams.setAuthenticating(params, false);
			// 设置用户代理的信息
			HttpProtocolParams.setUserAgent(params, USER_AGENT);

			// Any exception while building the SSL scheme registry or the pooled manager falls
			// through to a client built from params alone, without this registry.
			try {
				// 设置http/https
				SSLSocketFactory sslSocket = SSLSocketFactory.getSocketFactory();
				// The strict verifier rejects certificates whose names do not match the requested
				// host.
				sslSocket.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
				Scheme httpsScheme = new Scheme("https", sslSocket, 443);
				Scheme httpScheme = new Scheme("http", PlainSocketFactory.getSocketFactory(), 80);
				// Requests are routed by scheme name: https to the SSL factory on port 443, http
				// to plain sockets on port 80.
				SchemeRegistry registry = new SchemeRegistry();
				registry.register(httpsScheme);
				registry.register(httpScheme);

				// One thread-safe manager lets concurrent requests draw from the pool within the
				// limits above; a caller waits up to 1000 ms for a free connection.
				ClientConnectionManager clientConnectionManager = new ThreadSafeClientConnManager(
						params, registry);
				instance = new SingletonHttpClient(clientConnectionManager,
						params);
			} catch (Exception ex) {
				instance = new SingletonHttpClient(params);
			}
		}
		return instance;
	}

	@SuppressWarnings("unused")
	private static SingletonHttpClient getInstanceOrNull() {
		return instance;
	}

	@SuppressWarnings("unused")
	private static void reset() {
		// Drops the reference only; the old client's connections stay open unless shutdown is
		// called.
		instance = null;
	}

	private SingletonHttpClient(ClientConnectionManager clientConnectionManager, HttpParams params) {
		client = new DefaultHttpClient(clientConnectionManager, params);
	}

	private SingletonHttpClient(HttpParams params) {
		client = new DefaultHttpClient(params);
	}

	@SuppressWarnings("unused")
	private void evictIdleConnections() {
		// Closes expired connections first, then, on API 9 and above, those idle for longer than
		// 30 minutes.
		ClientConnectionManager manager = client.getConnectionManager();
		if (manager != null) {
			manager.closeExpiredConnections();
			if (Build.VERSION.SDK_INT >= 9) {
				manager.closeIdleConnections(30, TimeUnit.MINUTES);
			}
		}
	}

	@SuppressWarnings("unused")
	private void shutdown() {
		// Shuts the pool down and clears instance only when the client has a connection manager.
		ClientConnectionManager manager = client.getConnectionManager();
		if (manager != null) {
			manager.shutdown();
			instance = null;
		}
	}

	@SuppressWarnings("unused")
	private HttpParams getParams() {
		return client.getParams();
	}

	@SuppressWarnings("unused")
	private ClientConnectionManager getConnectionManager() {
		return client.getConnectionManager();
	}

	public final HttpResponse execute(HttpUriRequest request) throws Exception{
		try {
			return this.client.execute(request);
		} catch (Exception ex) {
			// Rethrows the original exception, so callers see the library's own exception types.
			throw ex;
		}
	}

	private HttpResponse execute(HttpUriRequest request, HttpContext context) throws Exception{
		try {
			return this.client.execute(request, context);
		} catch (Exception ex) {
			// The private variants wrap failures in a plain Exception, so the underlying error has
			// to be read from getCause().
			throw new Exception(ex);
		}
	}

	private HttpResponse execute(HttpHost host, HttpRequest request) throws Exception{
		try {
			return this.client.execute(host, request);
		} catch (Exception ex) {
			throw new Exception(ex);
		}
	}

	private HttpResponse execute(HttpHost host, HttpRequest request, HttpContext context) throws Exception{
		try {
			return this.client.execute(host, request, context);
		} catch (Exception ex) {
			throw new Exception(ex);
		}
	}

	/**
	 * The response handler variants return whatever the handler builds from the response.
	 */
	private <T> T executeWithHandler(HttpUriRequest request, ResponseHandler<? extends T> responseHandler) throws Exception{
		try {
			return this.client.execute(request, responseHandler);
		} catch (Exception ex) {
			throw new Exception(ex);
		}
	}

	private <T> T executeWithHandler(HttpUriRequest request, ResponseHandler<? extends T> responseHandler, HttpContext context) throws Exception{
		try {
			return this.client.execute(request, responseHandler, context);
		} catch (Exception ex) {
			throw new Exception(ex);
		}
	}

	private <T> T executeWithHandler(HttpHost host, HttpRequest request, ResponseHandler<? extends T> responseHandler) throws Exception{
		try {
			return this.client.execute(host, request, responseHandler);
		} catch (Exception ex) {
			throw new Exception(ex);
		}
	}

	private <T> T executeWithHandler(HttpHost host, HttpRequest request, ResponseHandler<? extends T> responseHandler, HttpContext context) throws Exception{
		try {
			return this.client.execute(host, request, responseHandler, context);
		} catch (Exception ex) {
			throw new Exception(ex);
		}
	}

}
