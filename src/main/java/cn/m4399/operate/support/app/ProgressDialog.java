/*
 * Shows a wrap-width progress dialog with an optional message and a circular spinner. Both
 * constructors build the same DialogParams with the progress layout and the base dialog theme, and
 * they differ only in how the message is given. initViews writes the message if one is present,
 * and initData styles the spinner. showProgress and show create and display the dialog in a single
 * call.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.m4399.operate.ResUtils;
import cn.m4399.operate.support.component.progress.CircleProgressStyler;

/**
 * Display an indeterminate progress dialog with the specified message.
 */
public class ProgressDialog extends AbsDialog {

    private final CharSequence message;

    public ProgressDialog(Activity activity, int msgRes) {
        super(activity,
                new DialogParams()
                        .setLayoutRes(
                                ResUtils.layout("m4399_ope_support_dialog_progress_layout")
                        )
                        .setWidthRes(ViewGroup.LayoutParams.WRAP_CONTENT)
                        .setThemeRes(
                                ResUtils.style("m4399.Theme.Dialog.Base")
                        )
        );
        // The resource is turned into text now, so initViews treats both constructors alike.
        this.message = ResUtils.getString(msgRes);
    }

    public ProgressDialog(Activity activity, CharSequence message) {
        super(activity,
                new DialogParams()
                        .setLayoutRes(
                                ResUtils.layout("m4399_ope_support_dialog_progress_layout")
                        )
                        .setWidthRes(ViewGroup.LayoutParams.WRAP_CONTENT)
                        .setThemeRes(
                                ResUtils.style("m4399.Theme.Dialog.Base")
                        )
        );
        this.message = message;
    }

    public static ProgressDialog showProgress(Activity activity, int msgRes) {
        ProgressDialog loadingDialog = new ProgressDialog(activity, msgRes);
        // Returned already showing, so the caller keeps it in order to dismiss it later.
        loadingDialog.show();
        return loadingDialog;
    }

    public static ProgressDialog show(Activity activity, int msgRes) {
        return showProgress(activity, msgRes);
    }

    /**
     * Replaces the message text after the dialog has been built.
     */
    public void setMessageRes(int messageRes) {
        setTextRes(ResUtils.id("m4399_id_tv_progress_message"), messageRes);
    }

    @Override
    protected void initViews() {
        // An empty or null message leaves whatever text the layout defines.
        if (!TextUtils.isEmpty(message))
            setTextOf(ResUtils.id("m4399_id_tv_progress_message"), message);
    }

    @Override
    protected void initData() {
        ImageView loadingView = (ImageView) findViewById(ResUtils.id("m4399_id_iv_cpb"));
        // Styles the spinner image with the progress color from resources.
        CircleProgressStyler.apply(loadingView,
                ResUtils.getColor(ResUtils.color("m4399_color_progress")), 0
        );
    }
}
