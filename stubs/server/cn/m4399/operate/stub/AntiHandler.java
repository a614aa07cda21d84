/*
 * Keeps play time, issued heartbeat tokens, session start totals, real-name records and coupon
 * times in static maps read and changed under the class lock, so every instance and the label
 * calls from AccountHandler share them. A uid counts as logged in only once AccountHandler has put
 * one of its states in LOGINS. A heartbeat that carries rich_text_tip, with a token other than the
 * one issued, starts a new session whose play time adds to the total played before it; a heartbeat
 * without rich_text_tip only adds its duration. Heartbeat replies are signed with the fixed
 * SIGN_KEY, while real-name, label and coupon replies are sent unsigned.
 */
package cn.m4399.operate.stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in server for the anti-addiction endpoints: the play-time heartbeat (signed), the
 * real-name check (oauth-realname), the real-name windows of label-index (sdk_smrz_window_v2 and
 * sdk_smrz_window_ok, handed on by AccountHandler) and the new-coupon offer (gbcoupon-getNew).
 * An account without a real name gets the guest form (through a short popup at the start of a
 * session); a foreign name goes to manual review; an adult plays freely; a minor gets a countdown
 * to the daily limit (its bubbles offer "Exit game"), then a dialog that ends play. Play time is
 * what the heartbeats send.
 */
final class AntiHandler implements StubHandler {
    private static final String HEARTBEAT = "/online/heartbeat";
    private static final String REALNAME = "/openapiv2/oauth-realname.html";
    private static final String COUPON = "/openapiv2/gbcoupon-getNew.html";

    /**
     * The key heartbeat answers are signed with; the config stand-in serves it as fcm.sign_key.
     */
    static final String SIGN_KEY = "stub-fcm-sign-key";
    /**
     * A minor's daily play, in seconds.
     */
    static final int MINOR_LIMIT = 3600;
    private static final int INTERVAL = 60;

    /**
     * Session state to uid, filled by AccountHandler whenever it hands out a session.
     */
    static final Map<String, String> LOGINS = new ConcurrentHashMap<>();

    private static final class IdRecord {
        boolean review;
        boolean adult;
    }

    private static final Map<String, IdRecord> IDS = new HashMap<>();
    private static final Map<String, String> TOKENS = new HashMap<>();
    private static final Map<String, Integer> PLAYED = new HashMap<>();
    private static final Map<String, Integer> SESSION_BASE = new HashMap<>();
    private static final Map<String, Long> COUPON_TIMES = new HashMap<>();
    private static int coupons;

    @Override
    public String[] paths() {
        return new String[]{HEARTBEAT, REALNAME, COUPON};
    }

    @Override
    public void handle(StubExchange ex) throws IOException {
        synchronized (AntiHandler.class) {
            try {
                switch (ex.path()) {
                    case HEARTBEAT:
                        heartbeat(ex);
                        break;
                    case REALNAME:
                        realName(ex);
                        break;
                    default:
                        coupon(ex);
                        break;
                }
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }

    // ---- heartbeat

    private static void heartbeat(StubExchange ex) throws IOException, JSONException {
        String uid = ex.param("uid");
        if (uid.isEmpty() || !LOGINS.containsValue(uid)) {
            sendSigned(ex, 401, "Not logged in", new JSONObject());
            return;
        }
        int duration = Math.max(0, parseInt(ex.param("duration")));
        String token = ex.param("token");
        String issued = TOKENS.get(uid);
        boolean newSession = token.isEmpty() || !token.equals(issued);
        if (!ex.params().containsKey("rich_text_tip")) {
            // Offline play reported after the fact.
            PLAYED.put(uid, played(uid) + duration);
            sendSigned(ex, 200, "recorded", new JSONObject().put("token", issued == null ? "" : issued));
            return;
        }
        if (newSession) {
            issued = "hb-" + uid + "-" + Long.toHexString(System.nanoTime());
            TOKENS.put(uid, issued);
            SESSION_BASE.put(uid, played(uid));
        }
        PLAYED.put(uid, Math.max(played(uid), SESSION_BASE.get(uid) + duration));

        JSONObject result = new JSONObject().put("token", issued).put("interval", INTERVAL);
        IdRecord id = IDS.get(uid);
        if (id == null) {
            JSONObject params = new JSONObject().put("destroy_warn", destroyWarn());
            if (newSession) {
                // A short popup first; the guest form follows it.
                params.put("guest_form", guestForm().put("popup_type", "auth"));
                result.put("popup", new JSONObject()
                        .put("content", "Checking your account")
                        .put("popup_id", "guest_form")
                        .put("last", 2));
            } else {
                result.put("auth_dialog", guestForm());
            }
            sendSigned(ex, 201, "Real name required", result.put("params", params));
        } else if (id.review) {
            sendSigned(ex, 201, "Under review", result.put("review_dialog", reviewDialog()));
        } else if (id.adult) {
            sendSigned(ex, 200, "ok", result);
        } else {
            int left = MINOR_LIMIT - played(uid);
            if (left <= 0) {
                result.put("dialog", new JSONObject()
                        .put("must", 1)
                        .put("content", "Today's play time for minors is used up. Please come back tomorrow.")
                        .put("buttons", new JSONArray().put(button("Exit game", "exit_game"))));
                sendSigned(ex, 202, "Play time is over", result);
            } else {
                result.put("bubble", bubble("Play left today: " + (left + 59) / 60 + " min"))
                        .put("countdown_dialog", new JSONObject()
                                .put("must", 1)
                                .put("content", "Today's play time for minors is used up.")
                                .put("buttons", new JSONArray().put(button("Exit game", "exit_game"))))
                        .put("countdown", new JSONObject()
                                .put("steps", new JSONArray().put(300).put(60))
                                .put("bubbles", new JSONObject()
                                        .put("300", bubble("5 minutes of play left today"))
                                        .put("60", bubble("1 minute of play left today"))))
                        .put("countdown_duration", left);
                sendSigned(ex, 202, "Play time is limited", result);
            }
        }
    }

    private static int played(String uid) {
        Integer p = PLAYED.get(uid);
        return p == null ? 0 : p;
    }

    /**
     * The body is signed as the client checks it: md5 of the body without its sign entry, plus
     * the key; the sign entry comes last.
     */
    private static void sendSigned(StubExchange ex, int code, String message, JSONObject result)
            throws IOException, JSONException {
        String unsigned = new JSONObject().put("code", code).put("message", message)
                .put("result", result).toString();
        String sign = AccountHandler.md5(unsigned + SIGN_KEY);
        String body = unsigned.substring(0, unsigned.length() - 1) + ",\"sign\":\"" + sign + "\"}";
        ex.send(200, "application/json; charset=UTF-8", body);
    }

    private static JSONObject button(String text, String func) throws JSONException {
        return new JSONObject().put("text", text).put("name", text).put("func", func);
    }

    private static JSONObject bubble(String text) throws JSONException {
        return new JSONObject()
                .put("content", text)
                .put("duration", 5)
                .put("close_text", "Close")
                .put("button", button("Exit game", "exit_game"))
                .put("link", new JSONObject()
                        .put("url", "https://m.api.example/realname/rules.html")
                        .put("text", "Rules"));
    }

    static JSONObject guestForm() throws JSONException {
        return new JSONObject()
                .put("title", "Real-name registration")
                .put("tips", "The rules on minors' play time ask every player to register a real name.")
                .put("label_name", "Name")
                .put("label_idcard", "ID number")
                .put("input_name_placeholder", "Your real name")
                .put("input_idcard_placeholder", "Your 18-character ID number")
                .put("input_name_limit", 10)
                .put("input_idcard_limit", 18)
                .put("transparency", "0.6")
                .put("link", new JSONObject()
                        .put("url", "https://m.api.example/realname/help.html")
                        .put("text", "Help").put("title", "Help"))
                .put("aut_link", new JSONObject()
                        .put("url", "https://m.api.example/realname/foreign.html?uid=%s&token=%s&key=%s")
                        .put("text", "Not a resident?"))
                .put("close_button", new JSONObject()
                        .put("name", "Close").put("func", "new_popups").put("popup_id", "destroy_warn"))
                .put("buttons", new JSONArray().put(new JSONObject().put("name", "Submit").put("func", "submit")))
                .put("switch_account_button", new JSONObject()
                        .put("show", true).put("name", "Switch account").put("func", "switch_account"))
                .put("pay_switch_account_button", new JSONObject()
                        .put("show", true).put("name", "Log in again").put("func", "switch_account"))
                .put("law_content", new JSONObject()
                        .put("content", "Your name and ID number are used only for the real-name check."));
    }

    private static JSONObject destroyWarn() throws JSONException {
        return new JSONObject()
                .put("popup_type", "destroy")
                .put("title", "Leave without a real name?")
                .put("content", "A guest account without a real name is removed after 15 days.")
                .put("tips", "You can register your real name at any time.")
                .put("buttons", new JSONArray()
                        .put(button("Register now", "pop_back"))
                        .put(button("Leave", "exit_popup")));
    }

    static JSONObject reviewDialog() throws JSONException {
        return new JSONObject()
                .put("type", 4)
                .put("title", "Your details are under review")
                .put("err_tips", "A review takes up to 3 working days.")
                .put("err_tips_icon", 1)
                .put("tips", "You can play once the review has passed.")
                .put("close_button", new JSONObject().put("name", "Close").put("func", "exit_popup"))
                .put("switch_account_button", new JSONObject()
                        .put("show", true).put("name", "Switch account").put("func", "switch_account"))
                .put("aut_link", new JSONObject()
                        .put("url", "https://m.api.example/realname/foreign.html?uid=%s&token=%s&key=%s")
                        .put("text", "Not a resident?"))
                .put("link", new JSONObject()
                        .put("url", "https://m.api.example/realname/help.html").put("text", "Help"))
                .put("review_link", new JSONObject()
                        .put("url", "https://m.api.example/realname/review.html?uid=%s&token=%s&key=%s")
                        .put("text", "See the review"))
                .put("destroy_tips", new JSONObject()
                        .put("text", "A guest account without a real name is removed after 15 days."));
    }

    // ---- label-index: the real-name windows

    /**
     * Called by AccountHandler for the label keys that start with "sdk_smrz_window".
     */
    static void label(StubExchange ex, String key) throws IOException, JSONException {
        synchronized (AntiHandler.class) {
            String uid = LOGINS.get(ex.param("state"));
            if (uid == null) {
                ex.reply(401, "Not logged in", null);
            } else if ("sdk_smrz_window_ok".equals(key)) {
                ex.reply(200, "ok", new JSONObject()
                        .put("title", "You are under 18")
                        .put("content", "Play time for minors is limited. Submit these details?")
                        .put("buttons", new JSONArray()
                                .put(button("Submit", "submit"))
                                .put(button("Back", "back"))));
            } else {
                IdRecord id = IDS.get(uid);
                ex.reply(200, "ok", id != null && id.review ? reviewDialog() : guestForm());
            }
        }
    }

    // ---- oauth-realname

    private static void realName(StubExchange ex) throws IOException, JSONException {
        String uid = LOGINS.get(ex.param("state"));
        if (uid == null) {
            ex.reply(401, "Not logged in", null);
            return;
        }
        String name = decrypt("REAL_NAME_KEY", ex.param("real_name"));
        String id = decrypt("ID_SERIAL_KEY", ex.param("id_serial"));
        if (name.trim().isEmpty()) {
            ex.reply(10601, "Please enter your name", null);
            return;
        }
        int age = age(id);
        if (age < 0) {
            ex.reply(10602, "The ID number is not valid", null);
            return;
        }
        IdRecord record = new IdRecord();
        // A name in letters (a foreign holder) is checked by hand.
        record.review = !name.matches("[\\u4e00-\\u9fa5·]{2,15}");
        record.adult = age >= 18;
        IDS.put(uid, record);
        ex.reply(200, record.review ? "Your details are under review" : "Real name registered",
                new JSONObject().put("id_info", new JSONObject()
                        .put("idcard_state", record.review ? 2 : 1)
                        .put("id_checked_real", !record.review)
                        .put("idcard_editable", record.review)
                        .put("validateState", record.review ? 0 : 1)));
    }

    /**
     * The holder's age by an 18-character ID number with a right check character, or -1.
     */
    static int age(String id) {
        if (id == null || !id.matches("[1-9]\\d{16}[0-9Xx]")) {
            return -1;
        }
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        String checks = "10X98765432";
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (id.charAt(i) - '0') * weights[i];
        }
        if (checks.charAt(sum % 11) != Character.toUpperCase(id.charAt(17))) {
            return -1;
        }
        int year = Integer.parseInt(id.substring(6, 10));
        int month = Integer.parseInt(id.substring(10, 12));
        int day = Integer.parseInt(id.substring(12, 14));
        Calendar now = Calendar.getInstance();
        if (month < 1 || month > 12 || day < 1 || day > 31 || year < 1900 || year > now.get(Calendar.YEAR)) {
            return -1;
        }
        int age = now.get(Calendar.YEAR) - year;
        int m = now.get(Calendar.MONTH) + 1;
        if (m < month || (m == month && now.get(Calendar.DAY_OF_MONTH) < day)) {
            age--;
        }
        return age;
    }

    /**
     * The client encrypts these values with AES keyed by the MD5 of the key name.
     */
    private static String decrypt(String keyName, String value) {
        try {
            byte[] key = MessageDigest.getInstance("MD5").digest(keyName.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
            return new String(cipher.doFinal(Base64.getDecoder().decode(value)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    // ---- gbcoupon-getNew

    /**
     * One new coupon a day per account: the next request within a day, as last_time or the stored
     * pop time tells, gets none. The cached "connects" expires with the day.
     */
    private static void coupon(StubExchange ex) throws IOException, JSONException {
        String uid = LOGINS.get(ex.param("state"));
        long now = System.currentTimeMillis() / 1000;
        JSONObject body = new JSONObject()
                .put("connects", new JSONObject().put("cmd", new JSONObject().put("expire", String.valueOf(now + 86400))));
        if (uid == null) {
            body.put("code", 401).put("message", "Not logged in");
        } else {
            long last = parseLong(ex.param("last_time"));
            Long given = COUPON_TIMES.get(uid);
            if ((given != null && now - given < 86400) || (last > 0 && now - last < 86400)) {
                body.put("code", 10404).put("message", "No new coupon");
            } else {
                COUPON_TIMES.put(uid, now);
                int id = ++coupons;
                int type = (id - 1) % 3 + 1;
                JSONObject config = new JSONObject()
                        .put("title", "A coupon for you")
                        .put("btn_x", new JSONObject());
                JSONObject ok = new JSONObject().put("name", type == 3 ? "See the event" : "Got it")
                        .put("func", type == 3 ? "jump-to-game-box-activies" : "close_get")
                        .put("url", "https://app.gamebox.example/activity/" + (100 + id) + ".html");
                config.put("btn_ok", ok);
                if (type == 3) {
                    config.put("btn_cancel", new JSONObject().put("name", "My coupons")
                            .put("func", "jump-to-post-coupon").put("url", ""));
                }
                body.put("code", 200).put("message", "ok").put("result", new JSONObject()
                        .put("id", id)
                        .put("quota", 5 + id % 5)
                        .put("type", type)
                        .put("name", "<b>" + (5 + id % 5) + " yuan</b> off")
                        .put("desc", "For orders of " + (30 + 10 * (id % 5)) + " yuan or more")
                        .put("icon_type", id == 1 ? 1 : 0)
                        .put("config", config));
            }
        }
        ex.send(200, "application/json; charset=UTF-8", body.toString());
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static long parseLong(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
