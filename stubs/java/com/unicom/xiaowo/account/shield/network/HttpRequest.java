package com.unicom.xiaowo.account.shield.network;

import android.net.Network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Unicom account "shield" SDK's HTTP request: a blocking GET on the given network
 * (the default one when null) that returns the response body.
 */
public class HttpRequest {

    private static final int TIMEOUT_MS = 10000;

    public String send(String url, HashMap<String, String> headers, Network network) throws IOException {
        URL target = new URL(url);
        HttpURLConnection conn = (HttpURLConnection) (network != null ? network.openConnection(target)
                : target.openConnection());
        try {
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                in.close();
            }
            return out.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }
}
