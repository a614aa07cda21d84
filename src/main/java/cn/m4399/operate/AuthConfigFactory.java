/*
 * Turns an AuthUiConfig into the two configuration objects of a carrier one-click login SDK.
 * createPageConfig maps the config's layout resources onto fixed view ids, extension views and
 * activity animations. createViewConfig inflates the auth layout and the privacy dialog layout
 * only to read sizes, colors and text sizes from their views. It then builds the logo, privacy
 * text and dialog settings from those values. The detected Carrier is cached in a field after
 * first use, so the logo, titles and protocol links all come from the same carrier.
 */
package cn.m4399.operate;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.chinatelecom.account.sdk.AuthPageConfig;
import cn.com.chinatelecom.account.sdk.AuthViewConfig;
import cn.m4399.operate.AuthUiConfig.ExtendedView;

/**
 * Builds the carrier SDK's page and view configs from an AuthUiConfig. The carrier is detected
 * on first use and kept for the factory's lifetime.
 */
class AuthConfigFactory {
    /**
     * Used to inflate copies of the configured layouts. Their views are read for sizes and colors
     * and are not attached to any parent.
     */
    private final LayoutInflater inflater;
    /**
     * Null until getProvider first runs Carrier.detect; the other methods read it only through
     * getProvider.
     */
    private Carrier provider;

    AuthConfigFactory(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    AuthPageConfig createPageConfig(AuthUiConfig cfg) {
        // The nine auth ids, three dialog ids and three webview ids are positional arguments, so
        // their order must match the builder's parameter order. Each configured layout needs views
        // with these resource names.
        AuthPageConfig.Builder builder = new AuthPageConfig.Builder()
                .setAuthActivityLayoutId(cfg.getAuthLayoutRes())
                .setAuthActivityViewIds(ResUtils.id("ct_account_nav_return"), ResUtils.id("ct_account_insensitive_phone"),
                        ResUtils.id("ct_account_brand_view"), ResUtils.id("ct_account_login_btn"),
                        ResUtils.id("ct_account_login_loading"), ResUtils.id("ct_account_login_text"),
                        ResUtils.id("ct_account_other_login_way"), ResUtils.id("ct_auth_privacy_checkbox"),
                        ResUtils.id("ct_auth_privacy_text"))
                .setPrivacyDialogLayoutId(cfg.getPrivacyDialogRes())
                .setPrivacyDialogViewIds(ResUtils.id("ct_account_dialog_privacy"), ResUtils.id("ct_account_dialog_cancel"),
                        ResUtils.id("ct_account_dialog_confirm"))
                .setWebviewActivityLayoutId(cfg.getPrivacyWebRes())
                .setWebviewActivityViewIds(ResUtils.id("ct_account_webview_return"), ResUtils.id("ct_account_progressbar_gradient"),
                        ResUtils.id("ct_account_webview"));
        // Registers up to three extension views from the config; see setupExtendViews.
        setupExtendViews(builder, cfg);
        builder.setStartActivityTransition(cfg.getStartEnterAnim(), cfg.getStartExitAnim())
                .setFinishActivityTransition(cfg.getFinishEnterAnim(), cfg.getFinishExitAnim());

        return builder.build();
    }

    public AuthViewConfig createViewConfig(AuthUiConfig cfg) {
        // Inflated with a null root only so its views can be read; the result is dropped once the
        // builder is filled.
        ViewGroup layout = (ViewGroup) inflater.inflate(cfg.getAuthLayoutRes(), null);
        AuthViewConfig.Builder builder = new AuthViewConfig.Builder();
        // logo
        setupLogo(builder, cfg, layout);
        setupPrivacyText(builder, cfg, layout);
        setupDialog(builder, cfg);

        return builder.build();
    }

    /**
     * Chooses the logo by priority. A non-zero config logo wins; otherwise, if the layout's logo
     * ImageView has no drawable, the carrier's logo is used. If the layout already has a drawable,
     * no logo is set on the builder. Width and height always come from the layout's own params.
     */
    private void setupLogo(AuthViewConfig.Builder builder, AuthUiConfig cfg, ViewGroup layout) {
        ImageView ctLogo = (ImageView) layout.findViewById(ResUtils.id("ct_account_app_logo"));
        ViewGroup.LayoutParams params = ctLogo.getLayoutParams();
        if (cfg.getLogoRes() != 0) {
            builder.setLogoView(ResUtils.id("ct_account_app_logo"), cfg.getLogoRes(),
                    params.width, params.height, false, 0);
        } else if (ctLogo.getDrawable() == null) {
            // Neither the config nor the layout provides a logo: use the carrier's one
            builder.setLogoView(ResUtils.id("ct_account_app_logo"), getProvider().getLogoResId(),
                    params.width, params.height, false, 0);
        }
    }

    /**
     * Detects the carrier on the first call and returns the cached value after that.
     */
    private Carrier getProvider() {
        if (provider == null) {
            provider = Carrier.detect();
        }
        return provider;
    }

    private void setupPrivacyText(AuthViewConfig.Builder builder, AuthUiConfig cfg, ViewGroup layout) {
        // The carrier's service title is put into the link-span format, and that result is then
        // put into the prompt format.
        String sp = ResUtils.format(ResUtils.string("ct_account_fmt_link_privacy_span"),
                ResUtils.getString(getProvider().getSpTitleResId()));
        String fullPrivacy = ResUtils.format(ResUtils.string("al_formatter_privacy_prompt"), sp);
        TextView privacyView = (TextView) layout.findViewById(ResUtils.id("ct_auth_privacy_text"));
        // The link color is read through ViewUtils from the layout's privacy view, while the plain
        // text uses the view's current text color.
        int linkColor = ViewUtils.getTextColor(privacyView);
        // The link starts at the fixed index 5 and spans the span text, so a 12-character span
        // gives the range 5 to 17. The prompt format must place the span text at index 5 for the
        // link to cover it.
        int spanEnd = 5 + sp.length();
        builder.setPrivacyTextView(ResUtils.id("ct_auth_privacy_text"),
                        fullPrivacy,
                        privacyView.getCurrentTextColor(),
                        toDp(privacyView))
                .setCtAccountPrivacyProtocolLink(5, spanEnd, linkColor);
    }

    private void setupDialog(AuthViewConfig.Builder builder, AuthUiConfig cfg) {
        String ctName = ResUtils.format(ResUtils.string("ct_account_fmt_link_privacy_span"),
                ResUtils.getString(getProvider().getSpTitleResId()));
        String agreementName = ResUtils.getString(ResUtils.string("m4399_ope_quick_auth_agreement"));
        String title = ResUtils.format(ResUtils.string("al_two_formatter_privacy_prompt"),
                ctName, agreementName);
        // The dialog layout is inflated separately to read the colors and text sizes of its
        // content and confirm views.
        ViewGroup dialog = (ViewGroup) inflater.inflate(cfg.getPrivacyDialogRes(), null);
        TextView dialogContent = (TextView) dialog.findViewById(ResUtils.id("ct_account_dialog_privacy"));
        int linkColor = ViewUtils.getTextColor(dialogContent);
        // Offset of the agreement name inside the formatted title; it becomes the start of that
        // name's link span.
        int start4399 = title.indexOf(agreementName);
        TextView confirm = (TextView) dialog.findViewById(ResUtils.id("ct_account_dialog_confirm"));
        // The fixed range 5 to 18 carries both the SDK's carrier link and a custom link with the
        // carrier protocol text and title. The agreement link runs agreementName.length()
        // characters from start4399, so a 6-character name found at 20 covers 20 to 26.
        builder.setDialogView(ResUtils.id("ct_account_dialog_layout"), ResUtils.drawable("ct_account_dialog_conner_bg"),
                        linkColor, toDp(confirm))
                .setDialogPrivacyText(ResUtils.id("ct_account_dialog_privacy"),
                        title,
                        dialogContent.getCurrentTextColor(),
                        toDp(dialogContent))
                // carrier's protocol
                .setDialogCtAccountPrivacyProtocolLink(5, 18, linkColor)
                .setDialogCustomPrivacyProtocolLink(5,
                        18,
                        linkColor, ResUtils.getString(getProvider().getPrivacyProtocolResId()), ctName)
                // the SDK's own agreement
                .setDialogCustomPrivacyProtocolLink(start4399,
                        start4399 + agreementName.length(),
                        linkColor,
                        ResUtils.getString(ResUtils.string("m4399_login_privacy_protocol_4399")),
                        agreementName);
    }

    /**
     * Maps array slots 0, 1 and 2 onto the builder's three extension slots. A null array adds
     * nothing, missing or null slots are skipped, and entries past the third are ignored.
     */
    private void setupExtendViews(AuthPageConfig.Builder builder, AuthUiConfig cfg) {
        ExtendedView[] extendedViews = cfg.getExtendedViews();
        if (extendedViews == null) {
            return;
        }
        ExtendedView view0 = extendViewAt(extendedViews, 0);
        if (view0 != null) {
            builder.setExtendView1(view0.viewId, view0.clickListener);
        }
        ExtendedView view1 = extendViewAt(extendedViews, 1);
        if (view1 != null) {
            builder.setExtendView2(view1.viewId, view1.clickListener);
        }
        ExtendedView view2 = extendViewAt(extendedViews, 2);
        if (view2 != null) {
            builder.setExtendView3(view2.viewId, view2.clickListener);
        }
    }

    /**
     * Converts the view's text size from pixels to scaled units, rounding half up. For example, 42
     * px at scaledDensity 3.0 gives 14.0 + 0.5, truncated to 14.
     */
    private int toDp(TextView view) {
        float scaleDensity = AppContext.getContext().getResources().getDisplayMetrics().scaledDensity;
        return (int) ((view.getTextSize() / scaleDensity) + 0.5f);
    }

    private ExtendedView extendViewAt(ExtendedView[] views, int i) {
        // Returns null when i is past the end; for example, i = 2 on a two-element array fails
        // because 2 < 3.
        return views.length >= i + 1 ? views[i] : null;
    }
}
