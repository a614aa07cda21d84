package cn.m4399.operate.stub;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in server for the user center and the floating ball: the personal settings, the signed
 * page addresses (change password, bind phone, complaint pages), the bind-phone check, the
 * message center, the ball's lock state, announcements and the delayed coupon, plus the plain
 * HTML pages those addresses name. Users are known by the "state" they send; what each has
 * (bound phone, messages, delayed coupon) lives in memory and is set by the pages or by a test
 * through the /stub/... paths (/stub/user/refuse makes a state's answers carry a code, e.g. 606
 * for an expired session). Nothing is canned: an empty state gets code 606.
 */
final class ExtensionHandler implements StubHandler {
    private static final String SETTING = "/openapiv2/oauth-userSetting.html";
    private static final String GET_URL = "/openapiv2/oauth-geturl.html";
    private static final String INFO_CHECK = "/openapiv2/oauth-userInfoCheck.html";
    private static final String GAME_URL = "/openapiv2/game-geturl.html";
    private static final String MESSAGE = "/openapiv2/message-latest.html";
    private static final String LOCK_STATE = "/openapiv2/message-lockState.html";
    private static final String ANNOUNCEMENT = "/openapiv2/announcement-latest.html";
    private static final String COUPON_DELAY = "/openapiv2/gbcoupon-delay.html";
    private static final String USER_CENTER = "/sdk/user-center.html";
    private static final String PAGE = "/sdk/page.html";
    private static final String BIND_SUBMIT = "/sdk/bind-phone-submit.html";
    private static final String POST_MESSAGE = "/stub/message/post";
    private static final String POST_ANNOUNCEMENT = "/stub/announcement/post";
    private static final String SET_COUPON_DELAY = "/stub/coupon/delay";
    private static final String REFUSE = "/stub/user/refuse";

    private static final String PAGE_BASE = "https://m.sdkapi.example" + PAGE;

    private static final class User {
        boolean phoneBound;
        // message id -> read
        final TreeMap<Integer, Boolean> messages = new TreeMap<>();
        long couponDueMillis = -1;
        // A code set by a test's own call (e.g. 606 for an expired session): answers for this
        // state carry it; 0 answers normally.
        int refusal;
    }

    private final Map<String, User> users = new HashMap<>();
    private JSONObject announcement;

    @Override
    public String[] paths() {
        return new String[]{SETTING, GET_URL, INFO_CHECK, GAME_URL, MESSAGE, LOCK_STATE,
                ANNOUNCEMENT, COUPON_DELAY, USER_CENTER, PAGE, BIND_SUBMIT, POST_MESSAGE,
                POST_ANNOUNCEMENT, SET_COUPON_DELAY, REFUSE};
    }

    @Override
    public synchronized void handle(StubExchange ex) throws IOException {
        try {
            switch (ex.path()) {
                case USER_CENTER:
                    ex.replyHtml("<html><head><title>User center</title></head><body>"
                            + "<h1>User center</h1><p>Game " + escape(ex.param("game_key")) + "</p>"
                            + "<a href=\"javascript:personalCenter.personalSettingClick()\">Settings</a>"
                            + "</body></html>");
                    return;
                case PAGE:
                    page(ex);
                    return;
                case POST_ANNOUNCEMENT:
                    announcement = new JSONObject()
                            .put("time", String.valueOf(System.currentTimeMillis() / 1000))
                            .put("title", ex.param("title"))
                            .put("content", ex.param("content"))
                            .put("url", ex.param("url"));
                    ex.reply(200, "posted", announcement);
                    return;
                case ANNOUNCEMENT:
                    if (announcement == null) {
                        ex.reply(404, "no announcement", null);
                    } else {
                        ex.reply(200, "success", announcement);
                    }
                    return;
                default:
                    break;
            }

            String state = ex.param("state");
            if (state.isEmpty()) {
                ex.reply(606, "login expired, please log in again", null);
                return;
            }
            User user = users.get(state);
            if (user == null) {
                user = new User();
                users.put(state, user);
            }
            if (REFUSE.equals(ex.path())) {
                user.refusal = ex.param("code").isEmpty() ? 0 : Integer.parseInt(ex.param("code"));
                ex.reply(200, "set", null);
                return;
            }
            if (user.refusal != 0) {
                ex.reply(user.refusal, "refused by the stand-in", null);
                return;
            }
            switch (ex.path()) {
                case SETTING:
                    ex.reply(200, "success", new JSONObject()
                            .put("phone", user.phoneBound
                                    ? item("Phone", "Bound", "disable", "", "")
                                    : item("Phone", "Not bound", "url", pageUrl("bind_phone", state), "Bind phone"))
                            .put("idcard", item("Real name", "", "url", pageUrl("id_card", state) + "&bindIdCardFragmentOrientation=portrait", "Real name"))
                            .put("protocol", item("User agreement", "", "url", pageUrl("protocol", state), "User agreement")));
                    return;
                case GET_URL:
                    String type = ex.param("type");
                    if ("CHANGE_PASSWORD".equals(type)) {
                        ex.reply(200, "success", new JSONObject()
                                .put("url", pageUrl("change_password", state))
                                .put("url_backup", pageUrl("change_password", state) + "&backup=1"));
                    } else if ("SAFE_BIND_PHONE".equals(type)) {
                        if (user.phoneBound) {
                            ex.reply(201, "a phone is already bound", null);
                        } else {
                            ex.reply(200, "success", new JSONObject().put("url", pageUrl("bind_phone", state)));
                        }
                    } else {
                        ex.reply(400, "unknown type " + type, null);
                    }
                    return;
                case INFO_CHECK:
                    ex.reply(200, "success", new JSONObject().put("bind_phone", user.phoneBound ? "1" : "0"));
                    return;
                case BIND_SUBMIT:
                    if (ex.param("phone").matches("1\\d{10}")) {
                        user.phoneBound = true;
                        ex.reply(200, "bound", null);
                    } else {
                        ex.reply(400, "invalid phone number", null);
                    }
                    return;
                case GAME_URL:
                    gameUrl(ex, user, state);
                    return;
                case POST_MESSAGE:
                    int id = user.messages.isEmpty() ? 1 : user.messages.lastKey() + 1;
                    user.messages.put(id, false);
                    ex.reply(200, "posted", new JSONObject().put("id", String.valueOf(id)));
                    return;
                case MESSAGE:
                    if (user.messages.isEmpty()) {
                        ex.reply(404, "no message", null);
                    } else {
                        ex.reply(200, "success", new JSONObject().put("id", String.valueOf(user.messages.lastKey())));
                    }
                    return;
                case LOCK_STATE:
                    ex.reply(200, "success", new JSONObject().put("locked", user.messages.containsValue(false) ? 1 : 0));
                    return;
                case SET_COUPON_DELAY:
                    user.couponDueMillis = System.currentTimeMillis() + Long.parseLong(ex.param("seconds")) * 1000;
                    ex.reply(200, "set", null);
                    return;
                case COUPON_DELAY:
                    if (user.couponDueMillis < 0) {
                        ex.reply(404, "no delayed coupon", null);
                    } else {
                        long left = Math.max(0, user.couponDueMillis - System.currentTimeMillis()) / 1000;
                        ex.reply(200, "success", new JSONObject().put("delay", left));
                    }
                    return;
                default:
                    ex.replyStatus(404, "not found");
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * complaint and complaintAdd open the report pages; complaintList opens the message center and
     * marks the user's messages read.
     */
    private void gameUrl(StubExchange ex, User user, String state) throws IOException, JSONException {
        String type = ex.param("type");
        String title;
        if ("complaint".equals(type)) {
            title = "Report";
        } else if ("complaintAdd".equals(type)) {
            title = "Feedback";
        } else if ("complaintList".equals(type)) {
            title = "Messages";
            for (Map.Entry<Integer, Boolean> e : user.messages.entrySet()) {
                e.setValue(true);
            }
        } else {
            ex.reply(400, "unknown type " + type, null);
            return;
        }
        ex.reply(200, "success", new JSONObject().put("title", title).put("url", pageUrl(type, state)));
    }

    private static JSONObject item(String label, String status, String action, String url, String title)
            throws JSONException {
        return new JSONObject().put("label", label).put("status_label", status).put("action", action)
                .put("url", url).put("toast", action.equals("disable") ? "" : label).put("url_title", title);
    }

    private static String pageUrl(String page, String state) {
        return PAGE_BASE + "?page=" + page + "&state=" + state;
    }

    private static void page(StubExchange ex) throws IOException {
        String page = escape(ex.param("page"));
        String body = "<h1>" + page + "</h1>";
        if ("bind_phone".equals(page)) {
            body += "<form method=\"post\" action=\"" + BIND_SUBMIT + "\">"
                    + "<input type=\"hidden\" name=\"state\" value=\"" + escape(ex.param("state")) + "\"/>"
                    + "<input name=\"phone\"/><button>Bind</button></form>";
        }
        ex.replyHtml("<html><head><title>" + page + "</title></head><body>" + body + "</body></html>");
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
