package cn.m4399.operate;

/**
 * The client id the one-key login was started with (see LoginSdk.init).
 */
class ClientIdentity {
    /**
     * A single instance is shared across the process.
     */
    private static final ClientIdentity INSTANCE = new ClientIdentity();

    /**
     * Null until setClientId is called.
     */
    private String clientId;

    static ClientIdentity instance() {
        return INSTANCE;
    }

    String getClientId() {
        return clientId;
    }

    void setClientId(String clientId) {
        this.clientId = clientId;
    }
}
