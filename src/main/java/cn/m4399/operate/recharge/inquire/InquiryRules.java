package cn.m4399.operate.recharge.inquire;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import cn.m4399.operate.ChainMap;
import cn.m4399.operate.FragmentFactory;
import cn.m4399.operate.Response2;
import cn.m4399.operate.ResUtils;

import java.util.Map;

import org.json.JSONObject;

/**
 * The inquiry rules for the payment channels.
 */
public class InquiryRules {
    /**
     * The mapping of (channel id -> inquiry rule)
     */
    private static final Map<String, Class<? extends InquiryRule>> RULES = new ChainMap<String, Class<? extends InquiryRule>>()
            .with("0", DefaultRule.class)
            .with("39", TimeoutRule.class)
            .with("54", TimeoutRule.class)
            .with("77", UpstatRule.class)
            .with("126", UpstatRule.class)
            .with("136", UpstatRule.class)
            .with("222", OrderStatRule.class)
            .with("160", OrderStatRule.class)
            .with("161", GenericRule.class)
            .with("162", GenericRule.class)
            .with("163", GenericRule.class);

    /**
     * Joins "msg" and "error_msg"; if both are empty, or the join is the text "null", the generic
     * unknown failure text is used instead.
     */
    private static String buildErrorMessage(JSONObject json) {
        // optString gives the text "null" for a JSON null, so a JSON null is taken as empty.
        String msg = json.isNull("msg") ? "" : json.optString("msg", "");
        msg += json.isNull("error_msg") ? "" : json.optString("error_msg", "");
        if (TextUtils.isEmpty(msg) || msg.equals("null")) {
            msg = ResUtils.getString(ResUtils.getStringId("m4399_pay_status_failed_details_unknown"));
        }
        return msg;
    }

    /**
     * Get the inquiry rule for the given uname.
     *
     * @param uname The id of channel.
     * @return The rule of the channel, or null if it has none.
     */
    @Nullable
    public static InquiryRule forCode(String uname) {
        // An id with no entry gives null, which keeps InquiryFragment from opening.
        Class<? extends InquiryRule> clazz = RULES.get(uname);
        // A new rule is made on each call through FragmentFactory, so each rule class needs a
        // no-argument constructor.
        return clazz != null ? (InquiryRule) FragmentFactory.newInstance(clazz) : null;
    }

    /**
     * Inquiry rule for generic channels.
     * <ul>
     * <li>success: stat = "success" && upstat = 1 && order_stat = 1 (success)</li>
     * <li>failed: stat != "success" (failed)</li>
     * <li>other: (processing)</li>
     * </ul>
     */
    static class GenericRule implements InquiryRule {
        @Override
        public Response2<Void> parseResult(@NonNull JSONObject json) {
            // A missing stat counts as ERROR, so it fails at once with code 3 rather than polling
            // on.
            String stat = json.optString(STAT_KEY, ERROR);
            if (SUCCESS.equals(stat)) {
                int flag = json.optInt(UPSTAT_KEY, 0);
                String orderStat = json.optString(ORDER_STAT_KEY, ORDER_STAT_PENDING);

                // Both flags must hold; a success stat with either missing stays processing.
                if (DEFAULT_FLAG == flag && ORDER_STAT_DONE.equals(orderStat)) {
                    return SUCCESS_RESULT;
                }

                return PROCESSING_RESULT;
            }

            return new Response2<>(3, false, buildErrorMessage(json));
        }

        @Override
        public Response2<Void> getFallbackResult() {
            return PROCESSING_RESULT;
        }
    }

    /**
     * Inquiry rule for channels which fall back to the timeout result.
     * <ul>
     * <li>success: stat = "success" && upstat = 1 && order_stat = 1 (success)</li>
     * <li>failed: stat = "success" && upstat = 1 && order_stat != 1 (failed)</li>
     * <li>other: (processing)</li>
     * </ul>
     */
    static class TimeoutRule implements InquiryRule {
        /**
         * Unlike GenericRule, a stat that isn't success keeps polling; only upstat 1 with an
         * order_stat other than done fails.
         */
        @Override
        public Response2<Void> parseResult(@NonNull JSONObject json) {
            String stat = json.optString(STAT_KEY, ERROR);
            if (SUCCESS.equals(stat)) {
                int flag = json.optInt(UPSTAT_KEY, 0);
                String orderStat = json.optString(ORDER_STAT_KEY, ORDER_STAT_PENDING);

                if (DEFAULT_FLAG == flag) {
                    if (ORDER_STAT_DONE.equals(orderStat)) {
                        return SUCCESS_RESULT;
                    }

                    return new Response2<>(3, false, buildErrorMessage(json));
                }
            }

            return PROCESSING_RESULT;
        }

        @Override
        public Response2<Void> getFallbackResult() {
            // Code 1 reports a timeout once the polls run out, where other rules report
            // processing.
            return new Response2<>(1, false,
                    ResUtils.getStringId("m4399_pay_status_timeout_details"));
        }
    }

    /**
     * Inquiry rule for channels which report the 'upstat' value.
     * <ul>
     * <li>success: stat = "success" && upstat = 1 && order_stat = 1 (success)</li>
     * <li>failed: stat = "success" && upstat = 1 && order_stat != 1 (failed)</li>
     * <li>other: (processing)</li>
     * </ul>
     */
    static class UpstatRule implements InquiryRule {
        /**
         * Parses the same way as TimeoutRule but falls back to processing.
         */
        @Override
        public Response2<Void> parseResult(@NonNull JSONObject json) {
            String stat = json.optString(STAT_KEY, ERROR);
            if (SUCCESS.equals(stat)) {
                int flag = json.optInt(UPSTAT_KEY, 0);
                String orderStat = json.optString(ORDER_STAT_KEY, ORDER_STAT_PENDING);

                if (DEFAULT_FLAG == flag) {
                    if (ORDER_STAT_DONE.equals(orderStat)) {
                        return SUCCESS_RESULT;
                    }

                    return new Response2<>(3, false, buildErrorMessage(json));
                }
            }

            return PROCESSING_RESULT;
        }

        @Override
        public Response2<Void> getFallbackResult() {
            return PROCESSING_RESULT;
        }
    }

    /**
     * For certain channels, we only take care about the 'order_stat' value:
     * <ul>
     * <li>success: stat = "success" && order_stat = 1</li>
     * <li>failed: stat = "success" && order_stat != 1</li>
     * <li>other: processing</li>
     * </ul>
     */
    static class OrderStatRule implements InquiryRule {
        /**
         * upstat is ignored; when stat is success, order_stat alone decides success or failure.
         */
        @Override
        public Response2<Void> parseResult(@NonNull JSONObject json) {
            String stat = json.optString(STAT_KEY, ERROR);
            String orderStat = json.optString(ORDER_STAT_KEY, ORDER_STAT_PENDING);
            if (SUCCESS.equals(stat)) {
                if (ORDER_STAT_DONE.equals(orderStat)) {
                    return SUCCESS_RESULT;
                } else {
                    return new Response2<>(3, false, buildErrorMessage(json));
                }
            } else {
                // Ignore.
                return PROCESSING_RESULT;
            }
        }

        @Override
        public Response2<Void> getFallbackResult() {
            return PROCESSING_RESULT;
        }
    }

    /**
     * Default rule.
     * <ul>
     * <li>success: stat = "success" && order_stat = 1</li>
     * <li>failed: stat = "success" && order_stat != 1, or stat = "error" or missing</li>
     * <li>other: processing</li>
     * </ul>
     */
    static class DefaultRule implements InquiryRule {
        @Override
        public Response2<Void> parseResult(@NonNull JSONObject json) {
            String stat = json.optString(STAT_KEY, ERROR);
            String orderStat = json.optString(ORDER_STAT_KEY, ORDER_STAT_PENDING);
            // A missing stat falls to ERROR, so it fails with code 3 and polling stops.
            if (SUCCESS.equals(stat)) {
                if (ORDER_STAT_DONE.equals(orderStat)) {
                    return SUCCESS_RESULT;
                } else {
                    return new Response2<>(3, false, buildErrorMessage(json));
                }
            } else if (ERROR.equals(json.optString(STAT_KEY, ERROR))) {
                // Inquiry failed.
                return new Response2<>(3, false, buildErrorMessage(json));
            } else {
                // Reached only when stat is some value other than success or error.
                return PROCESSING_RESULT;
            }
        }

        @Override
        public Response2<Void> getFallbackResult() {
            return PROCESSING_RESULT;
        }
    }
}
