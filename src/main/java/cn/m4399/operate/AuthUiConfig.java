/*
 * Holds the resource ids, slogan, transition animations and extra clickable views that customise
 * an authorisation page, with chainable setters and plain getters. The constructor fills the app
 * name, page layout and privacy dialog from resources looked up by name through ResUtils. The
 * privacy web layout is fixed when the field is initialised and has no setter. Each setter returns
 * this so calls can be chained, fields keep their last written value, and nothing checks that an
 * id is valid.
 */
package cn.m4399.operate;

import android.view.View;

public class AuthUiConfig {
    /**
     * Looked up once per instance by resource name; no setter replaces it.
     */
    private final int privacyWebRes = ResUtils.layoutId("ct_account_privacy_webview_activity");
    private int logoRes;
    private int appNameRes;
    private int authLayoutRes;
    private int privacyDialogRes;
    /**
     * Animation resource ids of the page's opening and closing transitions. They and logoRes stay
     * 0 (none) until set.
     */
    private int startEnterAnim;
    private int startExitAnim;
    private String slogan;
    private int finishEnterAnim;
    private int finishExitAnim;
    private ExtendedView[] extendedViews;

    /**
     * Defaults come from named resources, so a custom value only takes effect if its setter runs
     * after construction.
     */
    public AuthUiConfig() {
        appNameRes = ResUtils.stringId("ct_account_default_app_name");
        authLayoutRes = ResUtils.layoutId("ct_account_auth_activity");
        privacyDialogRes = ResUtils.layoutId("ct_account_privacy_dialog");
    }

    public AuthUiConfig setLogoRes(int logoRes) {
        this.logoRes = logoRes;
        return this;
    }

    public AuthUiConfig setAppNameRes(int appNameRes) {
        this.appNameRes = appNameRes;
        return this;
    }

    public AuthUiConfig setAuthLayoutRes(int authLayoutRes) {
        this.authLayoutRes = authLayoutRes;
        return this;
    }

    public AuthUiConfig setPrivacyDialogRes(int privacyDialogRes) {
        this.privacyDialogRes = privacyDialogRes;
        return this;
    }

    public int getPrivacyWebRes() {
        return privacyWebRes;
    }

    public int getFinishEnterAnim() {
        return finishEnterAnim;
    }

    public int getFinishExitAnim() {
        return finishExitAnim;
    }

    /**
     * False for both null and a zero-length array, so callers can test it before iterating
     * getExtendedViews.
     */
    public boolean hasExtendedViews() {
        return extendedViews != null && extendedViews.length > 0;
    }

    public int getAuthLayoutRes() {
        return authLayoutRes;
    }

    public int getPrivacyDialogRes() {
        return privacyDialogRes;
    }

    public int getStartEnterAnim() {
        return startEnterAnim;
    }

    public int getStartExitAnim() {
        return startExitAnim;
    }

    public AuthUiConfig setSlogan(String slogan) {
        this.slogan = slogan;
        return this;
    }

    /**
     * Sets both animations of the opening transition together; passing 0 for either leaves that
     * side with no animation id.
     */
    public AuthUiConfig setStartTransition(int enterAnim, int exitAnim) {
        startEnterAnim = enterAnim;
        startExitAnim = exitAnim;
        return this;
    }

    public String getSlogan() {
        return slogan;
    }

    public ExtendedView[] getExtendedViews() {
        return extendedViews;
    }

    /**
     * Same as setStartTransition, for the closing transition read by getFinishEnterAnim and
     * getFinishExitAnim.
     */
    public AuthUiConfig setFinishTransition(int enterAnim, int exitAnim) {
        finishEnterAnim = enterAnim;
        finishExitAnim = exitAnim;
        return this;
    }

    public int getAppNameRes() {
        return appNameRes;
    }

    /**
     * With varargs, a call with no arguments stores an empty array. More than three views produce
     * a fatal-level log, and the array is then stored as passed.
     */
    public AuthUiConfig setExtendedViews(ExtendedView... extendedViews) {
        if (extendedViews != null && extendedViews.length > 3) {
            Logger.fatal("Only 3 extended view supported, ignore the excess");
        }
        this.extendedViews = extendedViews;
        return this;
    }

    public int getLogoRes() {
        return logoRes;
    }

    /**
     * Pairs a view id with the listener to attach to it; both fields are final and nothing checks
     * the listener for null.
     */
    public static final class ExtendedView {
        public final int viewId;
        public final View.OnClickListener clickListener;

        public ExtendedView(int viewId, View.OnClickListener clickListener) {
            this.viewId = viewId;
            this.clickListener = clickListener;
        }
    }
}
