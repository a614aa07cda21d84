package cn.m4399.operate;

import cn.m4399.operate.account.onekey.wo.WoLoginManager;

/**
 * Front of the one-key (carrier) login: the host starts it with its client id and listener, and
 * the login agent is the one for the carrier of the SIM (Unicom or Telecom; none for others).
 */
public class LoginSdk {
    private static final LoginSdk INSTANCE = new LoginSdk();

    private LoginListener loginListener;
    private OperateHost loginAgent;

    public static LoginSdk getInstance() {
        return INSTANCE;
    }

    /**
     * Each call sets the client id, replaces the listener and builds a new agent.
     */
    public void init(String clientId, LoginListener listener) {
        ClientIdentity.instance().setClientId(clientId);
        this.loginListener = listener;
        // The carrier is read on every init, so a later call may pick another agent or none.
        switch (Carrier.detect()) {
            case Unicom:
                loginAgent = new WoLoginManager();
                break;
            case Telecom:
                loginAgent = new CtLoginHandler();
                break;
            default:
                // Clears an agent left by an earlier init made on another carrier.
                loginAgent = null;
                break;
        }
    }

    /**
     * Null before init, and for a carrier without one-key login.
     */
    public OperateHost getLoginAgent() {
        return loginAgent;
    }

    public String getClientId() {
        return ClientIdentity.instance().getClientId();
    }

    public LoginListener getLoginListener() {
        return loginListener;
    }

    public static void notifyLoginFailure(LoginListener listener, long code, String message) {
        if (listener != null) {
            listener.onLoginFailure(code, message);
        }
    }
}
