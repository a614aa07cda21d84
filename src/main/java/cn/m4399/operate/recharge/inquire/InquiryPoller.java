package cn.m4399.operate.recharge.inquire;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import cn.m4399.operate.AppContext;
import cn.m4399.operate.Callback;
import cn.m4399.operate.Logger;
import cn.m4399.operate.Response2;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.support.network.HttpRequest2;
import cn.m4399.operate.support.network.HttpResponse2;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * Polls the recharge status until a final result comes or the polls run out.
 */
public class InquiryPoller {
    /**
     * Not read by InquiryPoller itself.
     */
    static final int DEFAULT_RETRY = 1;

    // Default 'processing' result.
    private static final Response2<Void> PROCESSING_RESULT = new Response2<>(2,
            true, ResUtils.getStringId("m4399_pay_status_processing_details"));
    private final String inquiryUrl;   // The polling address.
    private final InquiryRule rule; // The polling rule.
    private final Handler handler;  // Handler for scheduling polling.
    /**
     * The polling times remains.
     */
    private final AtomicInteger remainingPolls;
    private Callback<Void> callback;    // The callback for final result.
    /**
     * The result of the last poll. If the number of polls ends, this result will be taken.
     */
    private Response2<Void> lastResult;

    /**
     * Construct {@link InquiryPoller} instance.
     *
     * @param polls        The max polls time.
     * @param inquiryUrl   The polling address.
     * @param rule         The polling rules.
     * @param callback     The callback for the final result.
     */
    public InquiryPoller(int polls, String inquiryUrl, InquiryRule rule, Callback<Void> callback) {
        this.remainingPolls = new AtomicInteger(polls);
        this.inquiryUrl = inquiryUrl;
        this.rule = rule;

        // Logged on the error level so the poll settings show in any log build.
        Logger.e("======> %s", toString());

        // Checks run on the main looper, so callback and schedulePoll run on the UI thread.
        this.handler = new Handler(Looper.getMainLooper());
        this.callback = callback;
    }

    @Override
    @NonNull
    public String toString() {
        return "Inquiry{" +
                "mInquiryUrl='" + inquiryUrl + '\'' +
                ", mRule=" + rule +
                ", mTimeout=" + remainingPolls +
                '}';
    }

    /**
     * Starts an inquiry and checks it a second later. While polls remain, a new one will
     * be dispatched if the last one
     * <ul>
     * <li>returns neither the 'success' nor the 'error' code;</li>
     * <li>throws some 'exceptions';</li>
     * <li>is not done yet.</li>
     * </ul>
     * Once the polls run out, the callback gets the fallback result.
     */
    public void schedulePoll() {
        // Setup inquiry call.
        final InquiryCall call = new InquiryCall();
        final FutureTask<Response2<Void>> task = new FutureTask<>(call);

        // Each call uses one poll; with polls 0 the final result is sent at once, with no request.
        if (remainingPolls.get() > 0) {
            remainingPolls.addAndGet(-1);

            // The request runs on the shared executor while the check below waits on the main
            // thread.
            AppContext.getExecutor().execute(task);

            // After one second the task is checked once; a task still running is cancelled and a
            // new poll starts, which also uses one poll.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (task.isDone()) {
                        Response2<Void> result;
                        try {
                            result = task.get();
                            if (result == null) {
                                result = PROCESSING_RESULT;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            result = PROCESSING_RESULT;
                        }

                        lastResult = result;

                        // Only code 3 (failed) and code 0 (success) end polling early; any other
                        // code polls again.
                        if (result.getCode() == 3 || result.getCode() == 0) {
                            callback.onResult(result);

                            // Ensures the callback to be executed only once.
                            callback = new Callback<Void>() {
                                @Override
                                public void onResult(Response2<Void> result) {
                                }
                            };
                        } else {
                            schedulePoll();
                        }
                    } else {
                        task.cancel(true);

                        schedulePoll();
                    }
                }
            }, 1000L);
        } else {    // The polls ran out.
            // With no result at all, processing is reported; a network error gets its own message;
            // otherwise the rule chooses the timeout result.
            if (lastResult == null) {
                lastResult = PROCESSING_RESULT;
            } else if (lastResult.isNetworkError()) {
                // Poll failed due to network error.
                lastResult = new Response2<>(2, true,
                        ResUtils.getStringId("m4399_network_error_no_connection"));
            } else {
                lastResult = rule.getFallbackResult();
            }

            callback.onResult(lastResult);
        }
    }

    int getRemainingPolls() {
        return remainingPolls.get();
    }

    /**
     * For inquiry in background thread.
     */
    private class InquiryCall implements Callable<Response2<Void>> {
        private final HttpRequest2 request;

        InquiryCall() {
            // The request is built on the calling thread and run later in call().
            request = HttpRequest2.get().setUrl(inquiryUrl);
        }

        @Override
        public Response2<Void> call() {
            Response2<Void> result;
            HttpResponse2 response = request.execute();

            // Status 0 means the request worked; any other status gives code 188, a body that
            // isn't JSON gives code 185, both seen as still processing.
            if (response.getStatusCode() == 0) {
                JSONObject json = response.getJsonBody();
                if (json != null) {
                    result = rule.parseResult(json);
                } else {
                    result = new Response2<>(185, false, ResUtils.getStringId("m4399_pay_status_processing_details"));
                }
            } else {
                result = new Response2<>(188, false, ResUtils.getStringId("m4399_pay_status_processing_details"));
            }
            return result;
        }
    }
}
