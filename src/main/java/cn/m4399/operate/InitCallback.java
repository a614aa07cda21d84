package cn.m4399.operate;

/**
 * An init listener for games that only want the init result: logout and account switch events
 * are ignored.
 */
public abstract class InitCallback implements OperateCenter.OnInitGlobalListener {

    /**
     * The only event subclasses must handle; the other two do nothing here.
     */
    @Override
    public abstract void onInitFinished(boolean ok, User currentUser);

    @Override
    public void onUserAccountLogout(boolean isAutoLogout) {
    }

    @Override
    public void onSwitchUserAccountFinished(boolean logout, User newUser) {
    }
}
