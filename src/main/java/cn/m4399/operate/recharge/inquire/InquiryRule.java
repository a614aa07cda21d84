package cn.m4399.operate.recharge.inquire;

import android.support.annotation.NonNull;

import cn.m4399.operate.Response2;
import cn.m4399.operate.ResUtils;

import org.json.JSONObject;

/**
 * The rules for inquiring recharge status by network.
 */
public interface InquiryRule {
    /**
     * Key of the request state, compared with SUCCESS or ERROR.
     */
    String STAT_KEY = "stat";
    String SUCCESS = "success";
    String ERROR = "error";

    /**
     * Key of the order state; "1" means done, "0" pending, the default when it is missing.
     */
    String ORDER_STAT_KEY = "order_stat";
    String ORDER_STAT_DONE = "1";
    String ORDER_STAT_PENDING = "0";

    /**
     * Key of the upstat flag; only the value DEFAULT_FLAG (1) counts as set.
     */
    String UPSTAT_KEY = "upstat";
    int DEFAULT_FLAG = 1;

    /**
     * Shared results: code 0 ends polling as success, code 2 keeps it going.
     */
    Response2<Void> SUCCESS_RESULT = new Response2<>(0,
            true, ResUtils.getStringId("m4399_pay_status_success_details"));
    Response2<Void> PROCESSING_RESULT = new Response2<>(2,
            true, ResUtils.getStringId("m4399_pay_status_processing_details"));

    /**
     * Parse the JSON body of HTTP response to get the corresponding status and details.
     *
     * @param json The JSON body of HTTP response.
     * @return The result response.
     */
    Response2<Void> parseResult(@NonNull JSONObject json);

    /**
     * The result when the polls run out.
     *
     * @return {@code Response} used to generate {@link cn.m4399.operate.recharge.status.PayStatus}.
     */
    Response2<Void> getFallbackResult();
}
