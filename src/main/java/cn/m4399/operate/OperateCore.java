package cn.m4399.operate;

import android.app.Activity;

/**
 * What OperateApi runs on: the library's own init (OperateCenter and SdkInitializer), session
 * user (ActivityStack) and login (OperateFacade). It keeps only the listener the host set, which
 * hears init, logout and account switches.
 */
class OperateCore {
    private static final OperateCore INSTANCE = new OperateCore();

    /**
     * Volatile so a callback set on one thread is seen by the forwarder on another.
     */
    private volatile OperateCallback listener;

    /**
     * The library holds this fixed forwarder, not the host's callback, so setListener can swap or
     * clear the listener after init.
     */
    private final OperateCenter.OnInitGlobalListener forwarder = new OperateCenter.OnInitGlobalListener() {
        @Override
        public void onInitFinished(boolean ok, User currentUser) {
            // Read once into a local so that a setListener(null) between the check and the call
            // cannot cause a NullPointerException.
            OperateCallback l = listener;
            if (l != null) {
                l.onInitFinished(ok, currentUser);
            }
        }

        @Override
        public void onUserAccountLogout(boolean isAutoLogout) {
            OperateCallback l = listener;
            if (l != null) {
                l.onUserAccountLogout(isAutoLogout);
            }
        }

        @Override
        public void onSwitchUserAccountFinished(boolean logout, User newUser) {
            OperateCallback l = listener;
            if (l != null) {
                l.onSwitchUserAccountFinished(logout, newUser);
            }
        }
    };

    static OperateCore getInstance() {
        return INSTANCE;
    }

    /**
     * @return the game key of the config in use, "" before one is set
     */
    static String getKey() {
        OperateConfig config = OperateCenter.getInstance().getConfig();
        return config == null ? "" : config.getGameKey();
    }

    /**
     * Starts the library with the flow's config on the request's activity; the callback becomes
     * the listener.
     */
    void startFlow(FlowConfig flow, FlowRequest request, OperateCallback callback) {
        // Set before init so that an init finishing at once is already heard.
        listener = callback;
        OperateCenter center = OperateCenter.getInstance();
        center.setConfig(flow);
        center.init(request.getActivity(), forwarder);
    }

    boolean isReady() {
        return SdkInitializer.isInitialized();
    }

    void setListener(OperateCallback callback) {
        listener = callback;
    }

    UserInfo getCurrentUser() {
        return ActivityStack.getInstance().getUser();
    }

    void login(Activity activity, LoginRequest request, LoginCallback callback, LoginOptions options) {
        if (request.isSwitchAccount()) {
            OperateFacade.switchAccount(activity, callback);
        } else {
            OperateFacade.login(activity, callback);
        }
    }
}
