package cn.m4399.operate;

/**
 * The stored account as DeviceIds reads it.
 */
final class AccountInfo {
    private final String id;

    /**
     * The id is "" while no account is held (see AccountStore).
     */
    AccountInfo(String id) {
        this.id = id;
    }

    String getId() {
        return id;
    }
}
