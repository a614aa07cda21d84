package cn.m4399.operate;

import java.io.IOException;
import java.util.Map;

/**
 * The channel remote calls go through: sends one request body with its headers and gives back the
 * reply body.
 */
public interface HttpClient {
    /**
     * Throws IOException when the call cannot complete.
     */
    byte[] post(Map<String, String> headers, byte[] body) throws IOException;
}
