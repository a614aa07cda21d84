/*
 * A confirmation dialog: the base constructor fixes the confirm layout and a default medium width,
 * and the other constructors also store a message. initData inflates a scrollable message view
 * only when that message is non-empty; the buttons come from ActionDialog.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.ViewStub;
import android.widget.TextView;

import cn.m4399.operate.ResUtils;

/**
 * The dialog to show a simple message and some side action buttons.
 */
public class ConfirmDialog extends ActionDialog {

    private CharSequence message;

    public ConfirmDialog(Activity activity, DialogParams builder,
                         CharSequence message) {
        this(activity, builder);
        this.message = message;
    }

    public ConfirmDialog(Activity activity, DialogParams builder, int message) {
        this(activity, builder);
        // A resource message is resolved to text here, so initData handles both forms the same
        // way.
        this.message = activity.getString(message);
    }

    public ConfirmDialog(Activity activity, DialogParams builder) {
        super(activity, builder.setLayoutRes(
                ResUtils.layout("m4399_ope_support_dialog_confirm_layout"))
        );
        // A width already chosen by the caller is kept; only zero falls back to the medium width.
        if (builder.widthRes == 0) {
            builder.setWidthRes(ResUtils.dimen("m4399_dialog_width_medium"));
        }
    }

    @Override
    protected void initData() {
        if (!TextUtils.isEmpty(message)) {
            ((ViewStub) findViewById(ResUtils.id("m4399_component_stub_msg_view"))).inflate();
            TextView mTextView = (TextView) findViewById(ResUtils.id("m4399_component_tv_message"));
            // Lets a message longer than the view scroll inside it.
            mTextView.setMovementMethod(new ScrollingMovementMethod());
            mTextView.setText(message);
        }
    }
}
