package cn.com.chinatelecom.account.sdk;

/**
 * Stand-in for the China Telecom account SDK's auth view config. The stand-in shows no auth page,
 * so the builder takes the view settings the callers pass and keeps none of them.
 */
public class AuthViewConfig {

    private AuthViewConfig() {
    }

    public static class Builder {

        public Builder setLogoView(int viewId, int imageRes, int width, int height, boolean hidden, int offsetY) {
            return this;
        }

        public Builder setPrivacyTextView(int viewId, String text, int color, int textSizeSp) {
            return this;
        }

        public Builder setCtAccountPrivacyProtocolLink(int start, int end, int color) {
            return this;
        }

        public Builder setDialogView(int viewId, int background, int color, int textSizeSp) {
            return this;
        }

        public Builder setDialogPrivacyText(int viewId, String text, int color, int textSizeSp) {
            return this;
        }

        public Builder setDialogCtAccountPrivacyProtocolLink(int start, int end, int color) {
            return this;
        }

        public Builder setDialogCustomPrivacyProtocolLink(int start, int end, int color, String url, String title) {
            return this;
        }

        public AuthViewConfig build() {
            return new AuthViewConfig();
        }
    }
}
