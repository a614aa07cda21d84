/*
 * Runs one blocking HTTP exchange for an HttpRequest2 and packs the outcome into an HttpResponse2.
 * execute opens the connection through the request's method, turns HTTP failure codes into the
 * numeric error codes declared here, and copies the headers. It reads the body only when
 * isBodyAllowed permits one. Network exceptions become error codes instead of propagating, and the
 * stream, connection and buffer are released in a finally block. HttpResponse2 maps the same codes
 * to message string ids, so the codes are a shared contract between the two classes.
 */
package cn.m4399.operate.support.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Executes http requests synchronously over HttpURLConnection.
 */
class HttpExecutor {

    /**
     * Values stored in HttpResponse2.statusCode, where 0 means success. Each non-zero code has its
     * own message id in HttpResponse2 except ERROR_RESULT_PARSE, which HttpResponse2 uses when no
     * JSON result can be built.
     */
    static final int ERROR_NORMAL = 0;
    static final int ERROR_NETWORK_AUTH_FAILED = 181;
    static final int ERROR_NETWORK_CLIENT = 182;
    static final int ERROR_NETWORK_GENERAL = 183;
    static final int ERROR_NO_CONNECTION = 184;
    static final int ERROR_NETWORK_PARSE = 185;
    static final int ERROR_NETWORK_SERVER = 186;
    static final int ERROR_TIMEOUT = 187;
    static final int ERROR_RESULT_PARSE = 188;

    private static final int BUFFER_SIZE = 16 * 1024;
    private static final int HTTP_CONTINUE = 100;

    public HttpResponse2 execute(HttpRequest2 request) {
        // Print request info for debug.
        request.logRequest();

        HttpURLConnection connection = null;
        try {
            connection = request.method.openConnection(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Opening can fail by throwing or by returning null; both cases end here with
        // ERROR_NO_CONNECTION and no http code, so the try block below always has a connection.
        if (connection == null) {
            return new HttpResponse2().setStatusCode(HttpExecutor.ERROR_NO_CONNECTION);
        }

        HttpResponse2 response = new HttpResponse2();
        InputStream in = null;
        ByteArrayOutputStream output = null;
        try {
            int resCode = connection.getResponseCode();
            // Map failed http codes (-1, 4xx, 5xx) to an error status.
            int inputErrorCode = toErrorCode(resCode);
            if (inputErrorCode != HttpExecutor.ERROR_NORMAL) {
                // An error response carries only the status and http code, e.g. a 404 gives status
                // 182 with httpCode 404. Headers stay unset and bodyReady stays false, so
                // getJsonBody later returns null; the finally block still disconnects.
                return response.setStatusCode(inputErrorCode).setHttpCode(resCode);
            }

            Map<String, String> headers = new HashMap<>();
            // HttpURLConnection lists the status line under a null key, which is skipped here; for
            // a repeated header only its first value is kept.
            for (Map.Entry<String, List<String>> ent : connection.getHeaderFields().entrySet()) {
                if (ent.getKey() != null) {
                    headers.put(ent.getKey(), ent.getValue().get(0));
                }
            }
            response.setHeaders(headers).setHttpCode(resCode);

            // Return the response immediately when body is not allowed.
            if (!isBodyAllowed(request.method.getType(), resCode)) {
                response.setStatusCode(ERROR_NORMAL).setBodyReady(true);
                response.logResponse();
                return response;
            }

            // Read the input stream, falling back to the error stream when getInputStream fails.
            in = openStream(connection);
            if (in == null) {
                // No stream to read the body from.
                return response.setStatusCode(ERROR_NETWORK_GENERAL);
            }

            output = new ByteArrayOutputStream();
            byte[] buffer = new byte[BUFFER_SIZE];
            // Copies the stream in 16 KB chunks until read returns -1, so the whole body is held
            // in memory.
            for (int n; (n = in.read(buffer)) != -1; ) {
                output.write(buffer, 0, n);
            }

            // The declared length is stored as reported, -1 when the server sent none;
            // HttpResponse2.getContentLength then falls back to the byte count.
            response
                    .setBody(output.toByteArray(), connection.getContentLength())
                    .setBodyReady(true);
        } catch (UnknownHostException e) { // High priority
            e.printStackTrace();
            // This error would be occurred while system network connection problems.
            response.setStatusCode(HttpExecutor.ERROR_NO_CONNECTION);
        } catch (SocketTimeoutException e) { // High priority
            e.printStackTrace();
            response.setStatusCode(HttpExecutor.ERROR_TIMEOUT);
        } catch (IOException e) {
            e.printStackTrace();
            response.setStatusCode(HttpExecutor.ERROR_NETWORK_PARSE);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                // Closing an invalid connection may throw an exception.
                connection.disconnect();
                if (output != null) {
                    output.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        response.logResponse();
        return response;
    }

    /**
     * Is body/entity allowed? (not 1XX, 204, 304 and responses to HEAD request).
     */
    private static boolean isBodyAllowed(int requestMethod, int responseCode) {
        // Examples: any HEAD response, a 101 or a 304 gives false, while a 200 to a GET gives
        // true.
        return !(requestMethod == HttpMethod.HEAD.getType()
                || HTTP_CONTINUE <= responseCode && responseCode < HttpURLConnection.HTTP_OK
                || responseCode == HttpURLConnection.HTTP_NO_CONTENT
                || responseCode == HttpURLConnection.HTTP_NOT_MODIFIED);
    }

    /**
     * 4xx and 5xx codes were already returned by toErrorCode, so the error stream serves other
     * read failures here and may itself be null.
     */
    private InputStream openStream(HttpURLConnection connection) {
        InputStream in;
        try {
            in = connection.getInputStream();
        } catch (IOException e) {
            e.printStackTrace();
            in = connection.getErrorStream();
        }
        return in;
    }

    /**
     * -1 (no status code could be read) maps to general, 401 and 403 map to auth failed, other 4xx
     * to client and 5xx to server. Everything else, including 3xx, counts as normal.
     */
    private static int toErrorCode(int httpCode) {
        if (httpCode == -1) {
            return ERROR_NETWORK_GENERAL;
        } else if (httpCode == HttpURLConnection.HTTP_UNAUTHORIZED
                || httpCode == HttpURLConnection.HTTP_FORBIDDEN) {
            return HttpExecutor.ERROR_NETWORK_AUTH_FAILED;
        } else if (httpCode >= 400 && httpCode <= 499) {
            return ERROR_NETWORK_CLIENT;
        } else if (httpCode >= 500 && httpCode <= 599) {
            return ERROR_NETWORK_SERVER;
        }

        return ERROR_NORMAL;
    }
}
