/*
 * Sends an HttpRequest2 through the shared Volley queue, parses the reply body as JSON, and turns
 * it into a typed result of the caller's ResponseParser class. On the network thread,
 * parseNetworkResponse decodes the body and records the status code. deliverResponse then combines
 * both through HttpResponse2.buildResult. Every Volley failure, including a body that is not valid
 * JSON, goes to the error listener. There toResult maps the error type to a code and message, and
 * that helper is shared with BinaryRequestSender.
 */
package cn.m4399.operate.support.network;

import cn.m4399.operate.Callback;
import cn.m4399.operate.Logger;
import cn.m4399.operate.Response2;
import cn.m4399.operate.ResUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.ClientError;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonRequestSender {
    public <T extends ResponseParser> void enqueue(HttpRequest2 request, Class<T> clz, final Callback<T> callback) {
        request.logRequest();
        NetworkConfig.requestQueue.add(new JsonRequest<>(request, clz, callback));
    }

    private static class JsonRequest<T extends ResponseParser> extends Request<JSONObject> {
        final HttpRequest2 request;
        final Class<T> responseClass;
        final Callback<T> callback;
        /**
         * Volley passes only the parsed JSONObject to delivery. The status is therefore kept here:
         * it is written in parseNetworkResponse and read later in deliverResponse.
         */
        int statusCode;

        JsonRequest(HttpRequest2 request, Class<T> responseClass, final Callback<T> callback) {
            super(request.getMethodType(), request.buildUrl(), new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    callback.onResult(new Response2<T>(toResult(error)));
                }
            });
            this.request = request;
            this.responseClass = responseClass;
            this.callback = callback;
            setRetryPolicy(NetworkConfig.retryPolicy);
        }

        @Override
        protected synchronized void deliverResponse(JSONObject response) {
            // With a null callback the parsed result is dropped without building a typed response.
            if (callback != null) {
                // buildResult gets the raw status, the JSON and the target class, so the typed
                // result depends on both the status and the body.
                Response2<T> responseWithResult = HttpResponse2.buildResult(statusCode, response, responseClass);
                callback.onResult(responseWithResult);
            }
        }

        @Override
        public Map<String, String> getHeaders() {
            return new HashMap<String, String>(request.getHeaders());
        }

        @Override
        protected Map<String, String> getParams() {
            return request.getBodyParams();
        }

        @Override
        protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
            try {
                // A HEAD reply has no body, and parsing an empty string would throw JSONException.
                // Substituting an empty object lets HEAD requests succeed. Other methods decode
                // with the charset from Content-Type, or UTF-8 when none is given.
                String body = (request.getMethodType() == Request.Method.HEAD) ?
                        "{}" : new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
                Logger.debug("\nResponse: %s, \n\tContent-length: %s \n\tHeaders:%s \n\tBody: %s",
                        response.statusCode, body.length(), response.headers, body);

                // The status is stored before the JSON parse. If parsing then fails, the field is
                // set but the error path is taken.
                statusCode = response.statusCode;
                return Response.success(new JSONObject(body), HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException e) {
                // Both decoding failures become a ParseError, which the error listener passes to
                // toResult as ERROR_NETWORK_PARSE.
                return Response.<JSONObject>error(new ParseError(e));
            } catch (JSONException je) {
                return Response.<JSONObject>error(new ParseError(je));
            }
        }
    }

    /**
     * Logs the failure and returns a non-success Response2 whose code and localized message depend
     * on the Volley error subclass.
     */
    static Response2<?> toResult(VolleyError error) {
        error.printStackTrace();
        // The body is decoded only for the debug log. Any exception is swallowed here so that the
        // code mapping below still runs.
        if (error.networkResponse != null) {
            try {
                NetworkResponse response = error.networkResponse;
                String body = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
                Logger.debug("\nVolleyError: %s, \n\tContent-length: %s \n\tNetworkTime(ms): %s \n\tHeaders:%s \n\tBody: %s",
                        error.networkResponse.statusCode, body.length(), error.getNetworkTimeMs(),
                        error.networkResponse.headers, body);
            } catch (Exception ignored) {
            }
        } else {
            Logger.debug("VolleyError: NetworkTime %s ms", error.getNetworkTimeMs());
        }

        int code;
        String errorMsg;
        // The order of the checks matters. In Volley, NoConnectionError extends NetworkError and
        // ClientError extends ServerError, so each subclass must be tested before its parent or it
        // would get the parent's code.
        if (error instanceof AuthFailureError) {
            code = HttpExecutor.ERROR_NETWORK_AUTH_FAILED;
            errorMsg = ResUtils.getString(ResUtils.stringId("m4399_network_error_auth_failure"));
        } else if (error instanceof ClientError) {
            code = HttpExecutor.ERROR_NETWORK_CLIENT;
            errorMsg = ResUtils.getString(ResUtils.stringId("m4399_network_error_client"));
        } else if (error instanceof NoConnectionError) {
            code = HttpExecutor.ERROR_NO_CONNECTION;
            errorMsg = ResUtils.getString(ResUtils.stringId("m4399_network_error_no_connection"));
        } else if (error instanceof NetworkError) {
            code = HttpExecutor.ERROR_NETWORK_GENERAL;
            errorMsg = ResUtils.getString(ResUtils.stringId("m4399_network_error_network"));
        } else if (error instanceof ParseError) {
            code = HttpExecutor.ERROR_NETWORK_PARSE;
            errorMsg = ResUtils.getString(ResUtils.stringId("m4399_network_error_parse"));
        } else if (error instanceof ServerError) {
            code = HttpExecutor.ERROR_NETWORK_SERVER;
            errorMsg = ResUtils.getString(ResUtils.stringId("m4399_network_error_server"));
        } else if (error instanceof TimeoutError) {
            code = HttpExecutor.ERROR_TIMEOUT;
            errorMsg = ResUtils.getString(ResUtils.stringId("m4399_network_error_timeout"));
        } else {
            // Any error type not listed above, such as a plain VolleyError, gets this fixed code
            // and the generic network message.
            code = 188;
            errorMsg = ResUtils.getString(ResUtils.stringId("m4399_network_error_normal"));
        }
        return new Response2<>(code, false, errorMsg);
    }
}
