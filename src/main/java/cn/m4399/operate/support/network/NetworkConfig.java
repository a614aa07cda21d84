package cn.m4399.operate.support.network;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Singleton for SDK to share same network framework.
 */
public class NetworkConfig {

    //  The policy configure for http(s) request.
    static RequestQueue requestQueue;
    /**
     * 15-second timeout with zero retries, so a failed request is reported once and not repeated.
     */
    static DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(15000, 0,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

    public static void init(Context ctx) {
        // Only the first init creates the queue; later calls reuse it but still reinstall the TLS
        // factory.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(ctx, new HurlStack());
        }
        try {
            // Failures are printed and ignored, so init never throws and the previous default
            // factory stays.
            initSslContext();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Install a TLS context that checks server certificates with the platform's defaults.
     */
    public static void initSslContext() throws NoSuchAlgorithmException, KeyManagementException {
        final SSLContext sc = SSLContext.getInstance("TLS");
        // Null trust managers make the context use the system's default certificate checks.
        sc.init(null, null, new SecureRandom());
        // Process-wide: affects every HttpsURLConnection opened afterwards, not only this SDK's.
        HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
    }
}
