package cn.m4399.operate.recharge.order.history;

import cn.m4399.operate.Callback;
import cn.m4399.operate.JsonResponse;
import cn.m4399.operate.OrderInfo;
import cn.m4399.operate.Response2;
import cn.m4399.operate.SingleGame;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.inquire.InquiryRule;
import cn.m4399.operate.recharge.inquire.InquiryRules;
import cn.m4399.operate.support.network.HttpRequest2;

import java.util.Locale;

/**
 * Delivers the user's paid orders to the host's listener: at start, and each time an order is paid
 * or left processing. A processing order is inquired once a round; a paid one goes to the
 * listener, and an order it took, or one that failed, gets a notification.
 */
public class OrderProcessor {
    private static final String DISPLAY_URL = "https://pay.operate.example/sdk_pay_notify.php?ac=display&porder=%s";
    /**
     * Same codes as the stored status: 0 paid, 2 processing.
     */
    private static final int STATUS_SUCCESS = 0;
    private static final int STATUS_PROCESSING = 2;

    private final OrderHistory history;
    private final SingleGame.OnDeliveringGoodsListener listener;
    /**
     * Read in asynchronous callbacks, so a stop from another thread is seen there.
     */
    private volatile boolean running;

    public OrderProcessor(OrderHistory history, SingleGame.OnDeliveringGoodsListener listener) {
        this.history = history;
        this.listener = listener;
    }

    public void start() {
        running = true;
        processPending();
    }

    public void stop() {
        running = false;
    }

    /**
     * Called when an order of the running recharge is paid (0) or processing (2).
     */
    public void notifyOrder(OrderInfo order) {
        // The order itself is not used. All undelivered orders are scanned again.
        processPending();
    }

    private void processPending() {
        if (!running) {
            return;
        }
        // Only paid and processing rows are acted on. Any other status is left as it is.
        for (OrderDbModel model : history.getUndelivered()) {
            if (model.status == STATUS_SUCCESS) {
                deliver(model);
            } else if (model.status == STATUS_PROCESSING) {
                inquire(model);
            }
        }
    }

    private void deliver(OrderDbModel model) {
        // Currency comes from the pay config current at delivery time.
        model.setCurrency(RechargeManager.getInstance().getPayConfig().currency);
        // Marked delivered only when the listener returns true. False leaves the row to be offered
        // on the next round.
        if (running && listener.onDelivering(model)) {
            history.setState(model, STATUS_SUCCESS, OrderDbModel.DELIVER_DONE);
            OrderNotifier.notifyDelivery(model);
        }
    }

    private void inquire(final OrderDbModel model) {
        final InquiryRule rule = InquiryRules.forCode(model.channelId);
        // A channel with no inquiry rule stays processing.
        if (rule == null) {
            return;
        }
        String url = String.format(Locale.US, DISPLAY_URL, model.payId());
        HttpRequest2.get().setUrl(url).executeAsync(JsonResponse.class, new Callback<JsonResponse>() {
            @Override
            public void onResult(Response2<JsonResponse> response) {
                // A stopped processor or a failed request leaves the row processing.
                if (!running || !response.isSuccess()) {
                    return;
                }
                int code = rule.parseResult(response.getData().getJson()).getCode();
                // The order may have been paid and delivered meanwhile; only a row still
                // processing takes the answer.
                for (OrderDbModel current : history.getUndelivered()) {
                    if (current.payId().equals(model.payId()) && current.status == STATUS_PROCESSING) {
                        if (code == STATUS_SUCCESS) {
                            // Stored as paid before delivering, so a listener that declines leaves
                            // a paid row to retry rather than a processing one.
                            history.setState(current, STATUS_SUCCESS, OrderDbModel.DELIVER_NONE);
                            deliver(current);
                        } else if (code == OrderHistory.STATUS_FAILED) {
                            // Any other code leaves the row processing for a later inquiry.
                            history.setState(current, OrderHistory.STATUS_FAILED, OrderDbModel.DELIVER_NONE);
                            OrderNotifier.notifyDelivery(current);
                        }
                    }
                }
            }
        });
    }
}
