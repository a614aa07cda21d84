/*
 * Holds the outcome of one HttpExecutor run: a status code from HttpExecutor's constants, the
 * server's http code, headers, the raw body, and a flag set once a body was read or none was
 * allowed. Accessors decode the body with the charset named in Content-Type and parse it as JSON.
 * parseAs then feeds that JSON to a ResponseParser to build a Response2. Setters are
 * package-private and return this, so only this package fills a response.
 */
package cn.m4399.operate.support.network;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import cn.m4399.operate.AppContext;
import cn.m4399.operate.FragmentFactory;
import cn.m4399.operate.Logger;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ChainMap;
import cn.m4399.operate.Response2;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpResponse2 {

    /*
     * Error code and message of response.
     */
    public static final ChainMap<Integer, Integer> ERROR_MESSAGE_IDS =
            new ChainMap<Integer, Integer>()
            .chain(HttpExecutor.ERROR_NETWORK_AUTH_FAILED, ResUtils.stringId
                    ("m4399_network_error_auth_failure"))
            .chain(HttpExecutor.ERROR_NETWORK_CLIENT, ResUtils.stringId("m4399_network_error_client"))
            .chain(HttpExecutor.ERROR_NO_CONNECTION, ResUtils.stringId("m4399_network_error_no_connection"))
            .chain(HttpExecutor.ERROR_NETWORK_GENERAL, ResUtils.stringId("m4399_network_error_network"))
            .chain(HttpExecutor.ERROR_NETWORK_PARSE, ResUtils.stringId("m4399_network_error_parse"))
            .chain(HttpExecutor.ERROR_NETWORK_SERVER, ResUtils.stringId("m4399_network_error_server"))
            .chain(HttpExecutor.ERROR_TIMEOUT, ResUtils.stringId("m4399_network_error_timeout"));

    /**
     * Http data
     */
    private long contentLength = 0;
    /**
     * Starts as an empty array, so the length reads in logResponse and getContentLength work for
     * responses that never read a body.
     */
    private byte[] body = new byte[0];
    private Map<String, String> headers;

    /**
     * Custom status code, the final error code when network or result processing error occurred.
     */
    private int statusCode;

    /**
     * Http response code returned by the server.
     */
    private int httpCode;

    /**
     * Body empty when initializing, set to be true when it is read.
     */
    private boolean bodyReady = false;

    public HttpResponse2() {
        super();
    }

    /**
     * The lookup matches the exact name "Content-Type" in the map HttpExecutor filled; a missing
     * or empty value yields "".
     */
    private String getContentType() {
        if (headers != null) {
            String contentType = headers.get("Content-Type");
            if (!TextUtils.isEmpty(contentType)) {
                return contentType;
            }
        }
        return "";
    }

    HttpResponse2 setStatusCode(int error) {
        this.statusCode = error;
        return this;
    }

    HttpResponse2 setHttpCode(int httpCode) {
        this.httpCode = httpCode;
        return this;
    }

    public String getBodyString() {
        try {
            if (body != null) {
                // An unknown charset name from getCharset throws UnsupportedEncodingException, and
                // the method then returns null.
                return new String(body, getCharset());
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    public final byte[] getBody() {
        return body;
    }

    public final Map<String, String> getHeaders() {
        return headers;
    }

    // Parse body data as JSON.
    public JSONObject getJsonBody() {
        JSONObject jsonObject = null;
        // Yields null when no body was read, as for any error status, or when the text is not a
        // JSON object.
        if (isBodyReady()) {
            try {
                jsonObject = new JSONObject(getBodyString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonObject;
    }

    public final long getContentLength() {
        // -1 means the server declared no length, so the real byte count is used instead, e.g.
        // 2048 for a 2 KB body sent without Content-Length.
        return contentLength == -1 ? body.length : contentLength;
    }

    public String getErrorMessage() {
        // Status 0 yields the literal "success"; any other code is resolved to a string through
        // AppContext.
        return statusCode == HttpExecutor.ERROR_NORMAL ? "success" : AppContext.getContext().
                getString(ERROR_MESSAGE_IDS.opt(statusCode, ResUtils.stringId
                        ("m4399_network_error_normal")));
    }

    // Print response info to log for debug.
    public void logResponse() {
        String contentType = getContentType();
        // Responses with an image content type log only their lengths and headers, not the body as
        // text.
        if (contentType.contains("image")) {
            Logger.e("\nResponse: %s, \n\tContent-length: %s(%s) \n\tHeaders:%s",
                    statusCode, contentLength, this.body.length, headers);
        } else {
            Logger.e("\nResponse: %s, \n\tContent-length: %s(%s) \n\tHeaders:%s \n\tBody: %s",
                    statusCode, contentLength, this.body.length, headers, getBodyString());
        }
    }

    public int getHttpCode() {
        return httpCode;
    }

    boolean isBodyReady() {
        return bodyReady;
    }

    @NonNull
    @Override
    public String toString() {
        return "Response{" +
                "mStatusCode=" + statusCode +
                ", mHeaders=" + headers +
                ", mContentLength=" + contentLength +
                '}';
    }

    HttpResponse2 setBodyReady(boolean bodyReady) {
        this.bodyReady = bodyReady;
        return this;
    }

    public final int getStatusCode() {
        return statusCode;
    }

    HttpResponse2 setHeaders(Map<String, String> headers) {
        this.headers = headers;
        return this;
    }

    HttpResponse2 setBody(byte[] body, long contentLength) {
        this.body = body;
        this.contentLength = contentLength;
        return this;
    }

    /**
     * Parsing body into an instance of 'cl', which implements 'ResponseParser'.
     */
    public <T extends ResponseParser> Response2<T> parseAs(Class<T> cl) {
        return buildResult(httpCode, getJsonBody(), cl);
    }

    static <T extends ResponseParser> Response2<T> buildResult(int httpCode, JSONObject body,
            Class<T> cls) {
        // A null parser from FragmentFactory.create and a missing JSON body both end as
        // ERROR_RESULT_PARSE with the parse error message.
        T parser = FragmentFactory.create(cls);

        if (parser == null || body == null) {
            return new Response2<T>(HttpExecutor.ERROR_RESULT_PARSE, false,
                    ResUtils.stringId("m4399_network_error_parse"));
        }

        if (parser.isSuccess(httpCode, body)) {
            // On success the parser gets the "result" object when one exists, else the whole body.
            // E.g. {"code":100,"message":"ok","result":{...}} parses result and returns code 100
            // with "ok"; with no code the result code is 0, and with no message it is "success".
            JSONObject json = body.optJSONObject("result");
            parser.parseBody(json == null ? body : json);
            String msg = body.optString("message", "success");
            int code = body.optInt("code");
            return new Response2<T>(code, true, msg, parser);
        } else {
            String msg = body.optString("message", ResUtils.getString(ResUtils
                    .stringId("m4399_network_error_normal")));
            // On failure the server's "code" wins when present and non-null, otherwise
            // ERROR_RESULT_PARSE; the message defaults to the general network error string.
            int code = HttpExecutor.ERROR_RESULT_PARSE;
            if (!body.isNull("code")) {
                code = body.optInt("code");
            }
            return new Response2<T>(code, false, msg);
        }
    }

    String getCharset() {
        String contentType = getContentType();
        if (contentType != null && !TextUtils.isEmpty(contentType)) {
            // Example: "text/html; charset=GBK" splits into "text/html" and " charset=GBK", and
            // the trimmed pair yields "GBK". The parameter name must be lowercase "charset", and
            // with no match the result is "UTF-8".
            String[] params = contentType.split(";", 0);
            for (int i = 1; i < params.length; i++) {
                String[] pair = params[i].trim().split("=", 0);
                if (pair.length == 2 && pair[0].equals("charset")) {
                    return pair[1];
                }
            }
        }
        return "UTF-8";
    }
}
