package cn.m4399.operate.stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Stand-in server for billing: the pay config (see payConfig, served by the conf handler for
 * func=pay; QQ is shown under maintenance), order submit (pay-index), the white list, the pay notify endpoint (balance, order
 * post, captcha, display inquiry), the pay page an order hands out, gift coupons and the coupon
 * list (/stub/pay/server tells the game server id of a state's last order). It takes no money:
 * every order stays unpaid until a test calls /stub/pay/mark with the
 * order and "paid" or "failed". Balances, white-listed users and coupons are set the same way.
 */
final class PayHandler implements StubHandler {
    private static final String PAY_INDEX = "/openapiv2/pay-index.html";
    private static final String WHITE_LIST = "/openapiv2/pay-virtualRecharge.html";
    private static final String NOTIFY = "/sdk_pay_notify.php";
    private static final String GIFT_COUPON = "/openapiv2/gbcoupon-conf.html";
    private static final String COUPONS = "/openapiv2/coupon-newPay.html";
    private static final String PAGE = "/stub/pay/page";
    private static final String MARK = "/stub/pay/mark";
    private static final String SET = "/stub/pay/set";
    private static final String SERVER = "/stub/pay/server";
    private static final String NOTIFY_URL = "https://pay.vendor.example" + NOTIFY;
    // Carrier cards: their inquiry reads upstat, so an unpaid order answers with upstat 0.
    private static final Set<String> CARRIER_CARDS = new HashSet<>(java.util.Arrays.asList("161", "162", "163"));

    private static final class Order {
        final String id;
        final String uid;
        final String channel;
        String state = "unpaid";

        Order(String id, String uid, String channel) {
            this.id = id;
            this.uid = uid;
            this.channel = channel;
        }
    }

    private final Map<String, Order> orders = new HashMap<>();
    private final Set<String> marks = new HashSet<>();
    private final Map<String, Double> balances = new HashMap<>();
    // state -> the game server id its last submitted order named
    private final Map<String, String> servers = new HashMap<>();
    private final Set<String> whiteStates = new HashSet<>();
    private final List<JSONObject> coupons = new ArrayList<>();
    private final Map<String, String> captchas = new HashMap<>();
    private final Random random = new Random();
    private int lastId;

    /**
     * The "pay" object of the config: every channel the SDK knows, ranked in this order.
     */
    static JSONObject payConfig() throws JSONException {
        String[][] channels = {{"0", "Balance"}, {"126", "WeChat"}, {"54", "Pay app"}, {"39", "QQ"},
                {"77", "Pay page"}, {"222", "Game card"}, {"161", "Mobile card"}, {"162", "Unicom card"},
                {"163", "Telecom card"}};
        JSONObject list = new JSONObject();
        for (int i = 0; i < channels.length; i++) {
            JSONObject ch = new JSONObject().put("name", channels[i][1]).put("short_name", channels[i][1])
                    .put("rank", channels[i][0].startsWith("16") ? channels.length : i + 1)
                    .put("intro", channels[i][1] + " pays the order");
            // QQ is under maintenance in the stand-in.
            if (channels[i][0].equals("39")) {
                ch.put("maintain", 1).put("maintain_msg", "QQ pay is under maintenance");
            }
            if (channels[i][0].equals("222") || channels[i][0].startsWith("16")) {
                ch.put("handy_money", new JSONArray().put(10).put(30).put(50).put(100));
            }
            list.put(channels[i][0], ch);
        }
        return new JSONObject().put("pay_order_lifetime", 48).put("game_union", "stub-union")
                .put("customer_tel", "400-000-0000").put("currency_name", "coins").put("currency_rate", 10)
                .put("virtual_recharge_switch", 0).put("channels", list);
    }

    @Override
    public String[] paths() {
        return new String[]{PAY_INDEX, WHITE_LIST, NOTIFY, GIFT_COUPON, COUPONS, PAGE, MARK, SET, SERVER};
    }

    @Override
    public synchronized void handle(StubExchange ex) throws IOException {
        try {
            switch (ex.path()) {
                case PAY_INDEX:
                    submit(ex);
                    break;
                case WHITE_LIST:
                    ex.reply(200, "ok", new JSONObject().put("is_white", whiteStates.contains(ex.param("state")) ? 1 : 0));
                    break;
                case NOTIFY:
                    notify(ex);
                    break;
                case GIFT_COUPON:
                    ex.reply(200, "ok", new JSONObject().put("btn_coupon", new JSONObject()
                            .put("name", "Get coupons").put("top_cid", "1").put("func", coupons.isEmpty() ? "none" : "coupon")));
                    break;
                case COUPONS:
                    couponList(ex);
                    break;
                case PAGE:
                    Order order = orders.get(ex.param("order"));
                    ex.replyHtml("<html><body>Order " + (order == null ? "unknown" : order.id + ": " + order.state)
                            + "</body></html>");
                    break;
                case MARK:
                    mark(ex);
                    break;
                case SERVER:
                    ex.reply(0, String.valueOf(servers.get(ex.param("state"))), null);
                    break;
                default:
                    set(ex);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    // The order submit refuses a missing session (607) and a missing mark or an amount out of
    // range (400); anything else goes on (200).
    private void submit(StubExchange ex) throws IOException {
        int money = toInt(ex.param("pay_money"));
        servers.put(ex.param("state"), ex.param("server"));
        if (ex.param("state").isEmpty()) {
            ex.reply(607, "session expired", null);
        } else if (ex.param("mark").isEmpty() || money < 1 || money > 50000) {
            ex.reply(400, "bad order", null);
        } else {
            ex.reply(200, "ok", null);
        }
    }

    private void notify(StubExchange ex) throws IOException, JSONException {
        String ac = ex.param("ac");
        JSONObject body = new JSONObject();
        if ("amount".equals(ac)) {
            Double balance = balances.get(ex.param("uid"));
            body.put("stat", "success").put("amount", new JSONObject()
                    .put("u_avallable_amount", balance == null ? 0 : balance));
        } else if ("captcha".equals(ac)) {
            String cookie = "cap=" + (++lastId);
            captchas.put(cookie, String.valueOf(1000 + random.nextInt(9000)));
            // A 1x1 PNG: the code itself is read through /stub/pay/set?captcha=<cookie>.
            byte[] png = java.util.Base64.getDecoder().decode(
                    "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
            ex.setHeader("Set-Cookie", cookie);
            ex.send(200, "image/png", png);
            return;
        } else if ("checkcap".equals(ac)) {
            String code = captchas.remove(String.valueOf(ex.header("Cookie")));
            body.put("stat", code != null && code.equals(ex.param("captcha")) ? "success" : "error")
                    .put("msg", code == null ? "the code expired" : "");
        } else if ("display".equals(ac)) {
            display(ex.param("porder"), body);
        } else if ("api".equals(ac) || "department".equals(ac)) {
            post(ex, body);
        } else {
            body.put("stat", "error").put("msg", "unknown ac " + ac);
        }
        ex.send(200, "application/json; charset=UTF-8", body.toString());
    }

    private void post(StubExchange ex, JSONObject body) throws IOException, JSONException {
        String uid = ex.param("uid");
        String key = uid + "/" + ex.param("mark");
        if (ex.param("token").isEmpty() || ex.param("sdk_sign").length() != 16) {
            body.put("stat", "error").put("msg", "bad sign");
        } else if (!marks.add(key)) {
            body.put("stat", "mark_repeat").put("msg", "the mark was used before");
        } else {
            Order order = new Order("P" + (++lastId), uid, ex.param("pay_type"));
            orders.put(order.id, order);
            body.put("stat", "success").put("order", order.id).put("ordernum", order.id)
                    .put("url", "https://pay.example" + PAGE + "?order=" + order.id)
                    .put("inquiry_url", NOTIFY_URL + "?ac=display&porder=" + order.id);
        }
    }

    private void display(String id, JSONObject body) throws JSONException {
        Order order = orders.get(id);
        if (order == null) {
            body.put("stat", "error").put("msg", "no such order");
        } else if ("paid".equals(order.state)) {
            body.put("stat", "success").put("upstat", 1).put("order_stat", "1");
        } else if ("failed".equals(order.state)) {
            body.put("stat", "success").put("upstat", 1).put("order_stat", "0").put("msg", "payment failed");
        } else if (CARRIER_CARDS.contains(order.channel)) {
            body.put("stat", "success").put("upstat", 0).put("order_stat", "0");
        } else {
            body.put("stat", "processing");
        }
    }

    // Coupons set by the test, those the amount reaches.
    private void couponList(StubExchange ex) throws IOException, JSONException {
        int money = toInt(ex.param("money"));
        JSONArray list = new JSONArray();
        for (JSONObject coupon : coupons) {
            if (money >= coupon.optInt("min_recharge")) {
                list.put(coupon);
            }
        }
        ex.reply(200, "ok", new JSONObject().put("list", list));
    }

    private void mark(StubExchange ex) throws IOException {
        Order order = orders.get(ex.param("order"));
        if (order == null) {
            ex.replyStatus(404, "no such order");
        } else {
            order.state = ex.param("state");
            ex.reply(0, order.state, null);
        }
    }

    // Test settings: balance=<amount>&uid=..., white=<state>, coupon=<json>, captcha=<cookie>.
    private void set(StubExchange ex) throws IOException, JSONException {
        if (!ex.param("balance").isEmpty()) {
            balances.put(ex.param("uid"), Double.parseDouble(ex.param("balance")));
        }
        if (!ex.param("white").isEmpty()) {
            whiteStates.add(ex.param("white"));
        }
        if (!ex.param("coupon").isEmpty()) {
            coupons.add(new JSONObject(ex.param("coupon")));
        }
        ex.reply(0, captchas.containsKey(ex.param("captcha")) ? captchas.get(ex.param("captcha")) : "ok", null);
    }

    private static int toInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
