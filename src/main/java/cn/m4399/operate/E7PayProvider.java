package cn.m4399.operate;

/**
 * Channel "77": hands the order's pay address to the pay app that opens it, then inquires the
 * order when the user comes back, as AliPayProvider does.
 */
class E7PayProvider extends AliPayProvider {
    /**
     * Only the two names differ from AliPayProvider; the flow is inherited.
     */
    E7PayProvider() {
        super("pay.third.e7.launch_app", "m4399_pay_impl_e7_error_app_not_launched");
    }
}
