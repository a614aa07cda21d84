package cn.com.chinatelecom.account.sdk;

import android.view.View;

/**
 * Stand-in for the China Telecom account SDK's auth page config. The stand-in shows no auth page,
 * so the builder takes the layout and view settings the callers pass and keeps none of them.
 */
public class AuthPageConfig {

    private AuthPageConfig() {
    }

    public static class Builder {

        public Builder setAuthActivityLayoutId(int layoutId) {
            return this;
        }

        public Builder setAuthActivityViewIds(int navReturn, int phone, int brand, int loginButton, int loading,
                                              int loginText, int otherWay, int privacyCheckbox, int privacyText) {
            return this;
        }

        public Builder setPrivacyDialogLayoutId(int layoutId) {
            return this;
        }

        public Builder setPrivacyDialogViewIds(int privacy, int cancel, int confirm) {
            return this;
        }

        public Builder setWebviewActivityLayoutId(int layoutId) {
            return this;
        }

        public Builder setWebviewActivityViewIds(int navReturn, int progress, int webView) {
            return this;
        }

        public Builder setExtendView1(int viewId, View.OnClickListener listener) {
            return this;
        }

        public Builder setExtendView2(int viewId, View.OnClickListener listener) {
            return this;
        }

        public Builder setExtendView3(int viewId, View.OnClickListener listener) {
            return this;
        }

        public Builder setStartActivityTransition(int enterAnim, int exitAnim) {
            return this;
        }

        public Builder setFinishActivityTransition(int enterAnim, int exitAnim) {
            return this;
        }

        public AuthPageConfig build() {
            return new AuthPageConfig();
        }
    }
}
