package cn.m4399.operate.recharge.status;

import android.support.annotation.NonNull;

import cn.m4399.operate.ResUtils;

/**
 * State of the running recharge: a code (0 success, 1 cancelled, 2 processing, 3 failed, 5 broken
 * or refused, -1 not finished yet), its details and tip, and the address that inquires the order.
 */
public class PayStatus {
    public static final int CODE_SUCCESS = 0;
    public static final int CODE_PROCESSING = 2;
    /**
     * Besides processing, this is the only code that is not final.
     */
    private static final int CODE_NOT_FINISHED = -1;

    public int code;
    public String details;
    public String tip;
    private String inquiryUrl;

    public PayStatus(int code) {
        this.code = code;
    }

    /**
     * Returns this so calls can be chained.
     */
    public PayStatus applyCode(int code) {
        this.code = code;
        return this;
    }

    public PayStatus setDetails(String details) {
        this.details = details;
        return this;
    }

    public PayStatus setDetailsRes(int resId) {
        return setDetails(ResUtils.getString(resId));
    }

    public PayStatus setTipRes(int resId) {
        tip = ResUtils.getString(resId);
        return this;
    }

    public boolean isSuccess() {
        return code == CODE_SUCCESS;
    }

    /**
     * True while the result is not final: nothing finished yet, or the payment is processing.
     */
    public boolean isResultPending() {
        // Any other code, such as 1, 3 or 5, is final.
        return code == CODE_NOT_FINISHED || code == CODE_PROCESSING;
    }

    public String getInquiryUrl() {
        return inquiryUrl;
    }

    public void setInquiryUrl(String url) {
        inquiryUrl = url;
    }

    @NonNull
    @Override
    public String toString() {
        return "PayStatus{code=" + code + ", details='" + details + "', inquiryUrl='" + inquiryUrl + "'}";
    }
}
