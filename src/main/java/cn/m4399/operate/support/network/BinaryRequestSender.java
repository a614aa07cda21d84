/*
 * Sends an HttpRequest2 through the shared Volley queue and hands back the raw response bytes
 * rather than parsed JSON. enqueue logs the request and queues a BinaryRequest. Volley then calls
 * parseNetworkResponse with the network result and deliverResponse with the wrapped HttpResponse2.
 * Any VolleyError goes to the error listener instead, and JsonRequestSender.toResult maps it to a
 * code and message.
 */
package cn.m4399.operate.support.network;

import cn.m4399.operate.Callback;
import cn.m4399.operate.Response2;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.HashMap;
import java.util.Map;

public class BinaryRequestSender {
    public void enqueue(HttpRequest2 request, final Callback<HttpResponse2> callback) {
        request.logRequest();
        NetworkConfig.requestQueue.add(new BinaryRequest(request, callback));
    }

    private static class BinaryRequest extends Request<HttpResponse2> {
        final HttpRequest2 request;
        final Callback<HttpResponse2> callback;

        BinaryRequest(HttpRequest2 request, final Callback<HttpResponse2> callback) {
            // Volley errors never reach deliverResponse. This listener wraps the failed result
            // built by toResult, so the caller gets a callback on both paths.
            super(request.getMethodType(), request.buildUrl(), new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    callback.onResult(new Response2<HttpResponse2>(JsonRequestSender.toResult(error)));
                }
            });

            this.request = request;
            this.callback = callback;
            setRetryPolicy(NetworkConfig.retryPolicy);
        }

        @Override
        protected synchronized void deliverResponse(HttpResponse2 response) {
            // Transport success alone is not enough. Only a body marked ready counts as SUCCESS,
            // which means status exactly 200. Any other status that reaches parsing is still
            // delivered, flagged FAILURE.
            Response2<HttpResponse2> result = response.isBodyReady() ?
                    new Response2<>(Response2.SUCCESS, response) :
                    new Response2<>(Response2.FAILURE, response);
            callback.onResult(result);
        }

        @Override
        public Map<String, String> getHeaders() {
            // Hands Volley a new map, so changes to the returned map cannot reach the request's
            // own header map.
            return new HashMap<String, String>(request.getHeaders());
        }

        @Override
        protected Map<String, String> getParams() {
            return request.getBodyParams();
        }

        @Override
        protected Response<HttpResponse2> parseNetworkResponse(NetworkResponse response) {
            HttpResponse2 httpResponse = new HttpResponse2();
            // The full data array becomes the body. A 200 reply is marked ready; a 206 reply is
            // stored the same way but left not ready, so deliverResponse reports it as FAILURE.
            httpResponse.setStatusCode(response.statusCode)
                    .setBodyReady(response.statusCode == 200)
                    .setHeaders(response.headers)
                    .setBody(response.data, response.data.length);
            httpResponse.logResponse();
            return Response.success(httpResponse, HttpHeaderParser.parseCacheHeaders(response));
        }
    }
}
