package cn.m4399.operate.support.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import cn.m4399.operate.ResUtils;

/**
 * Base dialog: the layout, width, theme, title and action texts come from {@link DialogParams}.
 * onCreate sets the layout, then calls initViews and initData.
 */
public abstract class AbsDialog extends Dialog {

    protected final DialogParams params;

    public AbsDialog(@NonNull Activity activity, DialogParams params) {
        // A zero theme falls back to the base dialog theme.
        super(activity, params.themeRes != 0 ? params.themeRes : ResUtils.style("m4399.Theme.Dialog.Base"));
        this.params = params;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be in place before initViews, which finds its views in it.
        setContentView(params.layoutRes);
        setCancelable(params.cancelable);
        // A zero animation keeps the theme's window animations.
        if (params.animationRes != 0 && getWindow() != null) {
            getWindow().setWindowAnimations(params.animationRes);
        }
        initViews();
        initData();
    }

    protected abstract void initViews();

    protected void initData() {
    }

    /**
     * Puts the title into the layout's title view when it has one, else into the window title.
     */
    @Override
    public void setTitle(CharSequence title) {
        TextView tv = (TextView) findViewById(ResUtils.id("m4399_id_tv_dialog_title"));
        if (tv != null) tv.setText(title);
        else super.setTitle(title);
    }

    @Override
    public void setTitle(int titleId) {
        setTitle(getContext().getText(titleId));
    }

    protected void setTextRes(int viewId, int strRes) {
        TextView tv = (TextView) findViewById(viewId);
        // A zero string id leaves the view's current text unchanged.
        if (tv != null && strRes != 0) tv.setText(strRes);
    }

    protected void setTextOf(int viewId, CharSequence text) {
        TextView tv = (TextView) findViewById(viewId);
        if (tv != null) tv.setText(text);
    }

    protected void setTextOf(int viewId, int strRes) {
        setTextRes(viewId, strRes);
    }

    /**
     * Shows the view when visible is true, else makes it invisible (it keeps its space).
     */
    protected void setVisibleOrInvisible(int id, boolean visible) {
        View view = findViewById(id);
        if (view != null) view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    protected void setClickListener(int id, View.OnClickListener listener) {
        View view = findViewById(id);
        if (view != null) view.setOnClickListener(listener);
    }

    /**
     * Inflates the stub once; later calls return the view it became.
     */
    protected View inflateStub(int stubId) {
        View stub = findViewById(stubId);
        // Returns null when no view has this id.
        if (stub instanceof ViewStub) return ((ViewStub) stub).inflate();
        return stub;
    }

    /**
     * Shows the view when visible is true, else hides it.
     */
    protected void setViewGone(int id, boolean visible) {
        View view = findViewById(id);
        if (view != null) view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * widthRes is a dimen id, a negative LayoutParams size (MATCH_PARENT, WRAP_CONTENT), or 0 to
     * keep the window's width.
     */
    protected void applyWindowWidth() {
        Window window = getWindow();
        // A width of 0 returns before the attributes are read, so the window keeps its own width.
        if (window == null || params.widthRes == 0) return;
        WindowManager.LayoutParams lp = window.getAttributes();
        // For example, -1 (MATCH_PARENT) is used as it is, while a positive dimen id is resolved
        // to pixels for this context.
        lp.width = params.widthRes < 0 ? params.widthRes
                : getContext().getResources().getDimensionPixelSize(params.widthRes);
        window.setAttributes(lp);
    }

    /**
     * The name some callers use for DialogParams.
     */
    public static class Builder extends DialogParams {
    }

    public static class DialogParams {
        public int layoutRes;
        public int widthRes;
        public int themeRes;
        public int animationRes;
        /**
         * titleRes and title are separate fields; which one a dialog shows is up to the subclass
         * reading them.
         */
        public int titleRes;
        public int positiveTextRes;
        public int negativeTextRes;
        /**
         * Dialogs are cancelable unless a caller turns it off.
         */
        public boolean cancelable = true;
        public CharSequence title;
        public CharSequence message;
        public CharSequence detailText;
        public DialogInterface.OnClickListener positiveListener;
        public DialogInterface.OnClickListener negativeListener;

        public DialogParams() {
        }

        public DialogParams setLayoutRes(int layoutRes) {
            this.layoutRes = layoutRes;
            return this;
        }

        public DialogParams setWidthRes(int widthRes) {
            this.widthRes = widthRes;
            return this;
        }

        public DialogParams setThemeRes(int themeRes) {
            this.themeRes = themeRes;
            return this;
        }

        public DialogParams setAnimationRes(int animationRes) {
            this.animationRes = animationRes;
            return this;
        }

        public DialogParams setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public DialogParams setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public DialogParams setTitleRes(int titleRes) {
            this.titleRes = titleRes;
            return this;
        }

        // The message of a dialog built from params alone shows in the title slot, since
        // message is the positive slot's text.
        public DialogParams setMessage(CharSequence message) {
            return setTitle(message);
        }

        public DialogParams setMessage(int messageRes) {
            return setTitleRes(messageRes);
        }

        // The positive slot is the left button: its text lives in message/positiveTextRes and
        // ActionDialog reports it as BUTTON_NEGATIVE; the negative slot is the mirror of it.
        public DialogParams setPositiveText(CharSequence text, DialogInterface.OnClickListener l) {
            this.message = text;
            this.positiveListener = l;
            return this;
        }

        public DialogParams setPositiveText(int textRes, DialogInterface.OnClickListener l) {
            this.positiveTextRes = textRes;
            this.positiveListener = l;
            return this;
        }

        public DialogParams setNegativeText(CharSequence text, DialogInterface.OnClickListener l) {
            this.detailText = text;
            this.negativeListener = l;
            return this;
        }

        public DialogParams setNegativeText(int textRes, DialogInterface.OnClickListener l) {
            this.negativeTextRes = textRes;
            this.negativeListener = l;
            return this;
        }

        /**
         * This is the same as setPositiveText(int, listener); it only adds another name.
         */
        public DialogParams setPositiveButton(int textRes, DialogInterface.OnClickListener l) {
            return setPositiveText(textRes, l);
        }

        /**
         * This is the same as setNegativeText(int, listener).
         */
        public DialogParams setNegativeButton(int textRes, DialogInterface.OnClickListener l) {
            return setNegativeText(textRes, l);
        }
    }
}
