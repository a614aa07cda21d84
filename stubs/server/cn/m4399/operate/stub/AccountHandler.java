/*
 * Serves the account endpoints from maps held in memory for the life of the handler: accounts by
 * name, sessions by state, refresh tokens, devices that have agreed, and closed notices. handle is
 * synchronized, so each request reads and changes these maps alone, and a JSONException from
 * building a reply comes out as an IOException. Any path that no other case matches falls through
 * to closeNotice. A password or refresh-token login goes through needsVerify and askVerify before
 * login stores a new UUID state in sessions. user records that state in AntiHandler.LOGINS and
 * keeps one refresh token per account. Uids count up from 10001 in the order accounts are made.
 */
package cn.m4399.operate.stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in server for the account endpoints: login labels (agreement and popup), the oauth entry,
 * the login page and its oauth-callback, refresh login, activation, sign-out and the notice.
 * Accounts are made by the first login under a name, with the password it sends; a login from a
 * device the account has not used asks for an SMS verification, and one after a wrong password
 * for a captcha (see VerifyHandler). Sessions are "state" tokens kept in memory. The one-key login
 * exchanges a carrier access code (signed as SignUtils signs) for a login to the account it
 * names, or to the number's own account when it names none.
 */
final class AccountHandler implements StubHandler {
    private static final String LABEL = "/openapiv2/label-index.html";
    private static final String OAUTH = "/openapiv2/oauth.html";
    private static final String LOGIN_PAGE = "/openapi/login.html";
    private static final String LOGIN_PAGE_PHONE = "/openapi/login-phone.html";
    private static final String CALLBACK = "/openapi/oauth-callback.html";
    private static final String REFRESH = "/openapiv2/oauth-getinfobyrefresh.html";
    private static final String OUT = "/openapiv2/oauth-out.html";
    private static final String ACTIVATE = "/openapiv2/oauth-activate.html";
    private static final String NOTICE = "/openapiv2/complaint-notice.html";
    private static final String CLOSE_NOTICE = "/openapiv2/complaint-closeNotice.html";
    static final String ONE_KEY_LOGIN = "/openapiv2/oneKey-login.html";
    // A test's own call: the device sent is asked for the agreement again on its next login.
    private static final String FORGET_AGREEMENT = "/stub/account/forget-agreement";

    private static final int NOTICE_ID = 1;

    private static final class Account {
        final String uid;
        final String name;
        final String password;
        final Set<String> devices = new HashSet<>();
        int failures;
        boolean activated;

        Account(String uid, String name, String password) {
            this.uid = uid;
            this.name = name;
            this.password = password;
        }
    }

    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Account> sessions = new HashMap<>();
    private final Map<String, Account> refreshTokens = new HashMap<>();
    private final Set<String> agreedDevices = new HashSet<>();
    private final Set<String> closedNotices = new HashSet<>();

    @Override
    public String[] paths() {
        return new String[]{LABEL, OAUTH, LOGIN_PAGE, LOGIN_PAGE_PHONE, CALLBACK, REFRESH, OUT,
                ACTIVATE, NOTICE, CLOSE_NOTICE, ONE_KEY_LOGIN, FORGET_AGREEMENT};
    }

    @Override
    public synchronized void handle(StubExchange ex) throws IOException {
        try {
            switch (ex.path()) {
                case LABEL:
                    label(ex);
                    break;
                case OAUTH:
                    oauth(ex);
                    break;
                case LOGIN_PAGE:
                case LOGIN_PAGE_PHONE:
                    loginPage(ex);
                    break;
                case CALLBACK:
                    callback(ex);
                    break;
                case REFRESH:
                    refresh(ex);
                    break;
                case OUT:
                    sessions.remove(ex.param("state"));
                    ex.reply(200, "signed out", null);
                    break;
                case ACTIVATE:
                    activate(ex);
                    break;
                case NOTICE:
                    notice(ex);
                    break;
                case ONE_KEY_LOGIN:
                    oneKeyLogin(ex);
                    break;
                case FORGET_AGREEMENT:
                    agreedDevices.remove(ex.param("device"));
                    ex.reply(200, "ok", null);
                    break;
                default:
                    closeNotice(ex);
                    break;
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * The agreement shows until a login from the device succeeds; the login popup shows to a uid
     * without a session.
     */
    private void label(StubExchange ex) throws IOException, JSONException {
        String key = ex.param("key");
        if ("sdk_login_window".equals(key) && !agreedDevices.contains(ex.param("device"))) {
            ex.reply(200, "ok", new JSONObject()
                    .put("content", "Please read the <a href=\"https://m.api.example/agreement.html\">user agreement</a> before logging in.")
                    .put("tips", "Logging in means you accept it.")
                    .put("btn_ok", new JSONObject().put("name", "Agree"))
                    .put("btn_cancel", new JSONObject().put("name", "Disagree")));
        } else if ("sdk_login_popup".equals(key) && !hasSession(ex.param("state"))) {
            ex.reply(200, "ok", new JSONObject()
                    .put("title", "Not logged in")
                    .put("content", "Log in to keep your progress.")
                    .put("buttons", new JSONArray().put(new JSONObject()
                            .put("name", "Log in").put("func", "login"))));
        } else if (key.startsWith("sdk_smrz_window")) {
            AntiHandler.label(ex, key);
        } else {
            ex.reply(10404, "no label", null);
        }
    }

    private boolean hasSession(String uid) {
        for (Account account : sessions.values()) {
            if (account.uid.equals(uid)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A live state is logged in already; otherwise the login page URLs, 607 when a state was sent
     * and 608 when none was.
     */
    private void oauth(StubExchange ex) throws IOException, JSONException {
        String state = ex.param("state");
        Account account = sessions.get(state);
        if (account != null) {
            ex.reply(200, "logged in", user(account, state));
            return;
        }
        String query = "?device=" + URLEncoder.encode(ex.param("device"), "UTF-8")
                + "&usernames=" + URLEncoder.encode(ex.param("usernames"), "UTF-8");
        ex.reply(ex.params().containsKey("state") ? 607 : 608, "login required", new JSONObject()
                .put("login_url", "https://m.openapi.example" + LOGIN_PAGE + query)
                .put("login_url_backup", "https://m.api.example" + LOGIN_PAGE + query)
                .put("login_url_phone", "https://m.openapi.example" + LOGIN_PAGE_PHONE + query)
                .put("login_url_backup_phone", "https://m.api.example" + LOGIN_PAGE_PHONE + query));
    }

    private void loginPage(StubExchange ex) throws IOException {
        String device = escape(ex.param("device"));
        String last = ex.param("usernames").split(",")[0];
        ex.replyHtml("<html><body><form method=\"get\" action=\"https://m.api.example" + CALLBACK + "\">"
                + "<input type=\"hidden\" name=\"device\" value=\"" + device + "\"/>"
                + "<input name=\"username\" value=\"" + escape(last) + "\"/>"
                + "<input name=\"password\" type=\"password\"/>"
                + "<button type=\"submit\">Log in</button></form></body></html>");
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }

    /**
     * The page's login: makes the account on first use, checks the password, and asks for a
     * verification when the account needs one and the request carries no accepted captcha.
     */
    private void callback(StubExchange ex) throws IOException, JSONException {
        String name = ex.param("username");
        String password = ex.param("password");
        String device = ex.param("device");
        if (name.isEmpty() || password.isEmpty()) {
            ex.reply(10100, "username and password are required", null);
            return;
        }
        Account account = accounts.get(name);
        if (account == null) {
            account = new Account(String.valueOf(10000 + accounts.size() + 1), name, password);
            account.devices.add(device);
            accounts.put(name, account);
        } else if (!account.password.equals(password)) {
            account.failures++;
            ex.reply(10102, "wrong password", null);
            return;
        }
        if (needsVerify(account, device) && !VerifyHandler.accept(ex.param("captcha"))) {
            askVerify(ex, account, device);
            return;
        }
        login(ex, account, device);
    }

    private static boolean needsVerify(Account account, String device) {
        return account.failures > 0 || !account.devices.contains(device);
    }

    /**
     * After wrong passwords a captcha (the jigsaw first, then the click one), on a new device an
     * SMS verification.
     */
    private static void askVerify(StubExchange ex, Account account, String device)
            throws IOException, JSONException {
        int type;
        String url;
        if (account.failures > 0) {
            type = 0;
            url = account.failures == 1 ? VerifyHandler.JIGSAW_GET_URL : VerifyHandler.CLICK_GET_URL;
        } else {
            type = 1;
            url = "";
        }
        ex.reply(101, "please verify", new JSONObject()
                .put("user", new JSONObject().put("uid", account.uid).put("username", account.name))
                .put("url", url)
                .put("ab_id", "ab-" + account.uid)
                .put("type", type));
    }

    private void login(StubExchange ex, Account account, String device) throws IOException, JSONException {
        account.failures = 0;
        account.devices.add(device);
        agreedDevices.add(device);
        String state = UUID.randomUUID().toString();
        sessions.put(state, account);
        ex.reply(100, "ok", user(account, state));
    }

    private JSONObject user(Account account, String state) throws IOException, JSONException {
        AntiHandler.LOGINS.put(state, account.uid);
        String refreshToken = null;
        for (Map.Entry<String, Account> e : refreshTokens.entrySet()) {
            if (e.getValue() == account) {
                refreshToken = e.getKey();
            }
        }
        if (refreshToken == null) {
            refreshToken = UUID.randomUUID().toString();
            refreshTokens.put(refreshToken, account);
        }
        return new JSONObject()
                .put("uid", account.uid)
                .put("username", account.name)
                .put("nick", account.name)
                .put("state", state)
                .put("token", md5(account.uid + state))
                .put("hello", "Welcome back, " + account.name)
                .put("activated", account.activated)
                .put("refresh_token", refreshToken);
    }

    /**
     * Login with a refresh token the game box handed over; a new device asks for SMS first.
     */
    private void refresh(StubExchange ex) throws IOException, JSONException {
        Account account = refreshTokens.get(ex.param("refresh_token"));
        String device = ex.param("device");
        if (account == null) {
            ex.reply(10401, "invalid refresh token", null);
        } else if (needsVerify(account, device) && !VerifyHandler.accept(ex.param("captcha"))) {
            askVerify(ex, account, device);
        } else {
            login(ex, account, device);
        }
    }

    private void activate(StubExchange ex) throws IOException, JSONException {
        String state = ex.param("state");
        Account account = sessions.get(state);
        if (account == null) {
            ex.reply(10401, "not logged in", null);
            return;
        }
        account.activated = true;
        ex.reply(200, "activated", user(account, state));
    }

    /**
     * One notice, until its reader closes it for good.
     */
    private void notice(StubExchange ex) throws IOException, JSONException {
        Account account = sessions.get(ex.param("state"));
        if (account == null) {
            ex.reply(10401, "not logged in", null);
        } else if (closedNotices.contains(account.uid + ":" + NOTICE_ID)) {
            ex.reply(10605, "no notice", null);
        } else {
            ex.reply(200, "ok", new JSONObject()
                    .put("id", NOTICE_ID)
                    .put("title", "Maintenance")
                    .put("content", "The servers rest on Tuesday 02:00-04:00.\r\n"
                            + "<a href=\"https://m.api.example/notice.html\">Details</a>"));
        }
    }

    private void closeNotice(StubExchange ex) throws IOException {
        Account account = sessions.get(ex.param("state"));
        if (account == null) {
            ex.reply(10401, "not logged in", null);
            return;
        }
        closedNotices.add(account.uid + ":" + ex.param("nid"));
        ex.reply(200, "closed", null);
    }

    /**
     * The sign is the MD5 of the access code, the auth code (Telecom only), the client id, the
     * package name and the username, in that order.
     */
    private void oneKeyLogin(StubExchange ex) throws IOException, JSONException {
        boolean telecom = ex.params().containsKey("authCode");
        String token = telecom ? ex.param("accessCode") : ex.param("accessToken");
        String name = ex.param("username");
        String signed = token + (telecom ? ex.param("authCode") : "") + ex.param("clientId")
                + ex.param("packageName") + name;
        if (token.isEmpty()) {
            ex.reply(10400, "access code required", null);
        } else if (!md5(signed).equals(ex.param("sign"))) {
            ex.reply(10403, "bad sign", null);
        } else {
            if (name.isEmpty()) {
                name = "m" + md5(token).substring(0, 10);
            }
            Account account = accounts.get(name);
            if (account == null) {
                account = new Account(String.valueOf(10000 + accounts.size() + 1), name,
                        UUID.randomUUID().toString());
                accounts.put(name, account);
            }
            String state = UUID.randomUUID().toString();
            sessions.put(state, account);
            ex.reply(200, "ok", user(account, state));
        }
    }

    static String md5(String text) throws IOException {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
