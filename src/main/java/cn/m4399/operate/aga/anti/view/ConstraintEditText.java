/*
 * Edit text that checks text against a list of ConstraintRule objects before the text enters the
 * field. Two paths feed the same check. Text typed or committed by the input method goes through a
 * wrapping input connection made in onCreateInputConnection. A context-menu paste reads the
 * clipboard first. For each applicable rule, checkConstraints asks for an error message; the first
 * non-empty one is shown as a toast and the text is dropped. Subclasses install the rules just
 * before the input connection is made, and read the length limit through getConstraintLength.
 */
package cn.m4399.operate.aga.anti.view;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;
import android.widget.TextView;

import cn.m4399.operate.AppContext;
import cn.m4399.operate.Toaster2;

public class ConstraintEditText extends EditText implements TextView.OnEditorActionListener {
    /**
     * Limit that rules read through getConstraintLength; the id card rules only check it when it
     * is positive, so the default 0 disables them.
     */
    private int constraintLength;
    private ConstraintRule[] constraints;

    public ConstraintEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public ConstraintEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOnEditorActionListener(this);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection inputConnection = super.onCreateInputConnection(outAttrs);
        // The wrapper is only installed if rules exist when the connection is made, so rules set
        // later only take effect on the next connection.
        if (hasConstraints()) {
            return new ConstraintInputConnection(inputConnection, true);
        }
        return inputConnection;
    }

    private boolean hasConstraints() {
        return null != constraints && 0 < constraints.length;
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        if (android.R.id.paste == id) {
            String copied = getCopied();
            // Returning true consumes the paste menu item without inserting anything; an empty or
            // non-text clipboard falls through to the normal paste.
            if (!TextUtils.isEmpty(copied)
                    && !checkConstraints(copied)) {
                return true;
            }
        }

        return super.onTextContextMenuItem(id);
    }

    /**
     * Get the text clipped.
     *
     * @return The text to paste, or null.
     */
    @Nullable
    private String getCopied() {
        ClipboardManager clipboard = (ClipboardManager) AppContext.getContext()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        if (null == clipboard || null == clipboard.getPrimaryClip()) {
            return null;
        }

        // Only the first clip item is read; an item with no text, such as a URI clip, yields null.
        ClipData.Item clipItem = clipboard.getPrimaryClip().getItemAt(0);
        CharSequence clipText = clipItem.getText();

        return null == clipText ? null : clipText.toString();
    }

    /**
     * Check the text about to be inserted against the constraints. If one is violated, show its
     * tip.
     *
     * @param source The text will be inserted.
     *
     * @return Whether it is accepted.
     */
    private boolean checkConstraints(CharSequence source) {
        Editable editable = getText();
        // Rules see the whole current text and the selection start; a selected range that the
        // insertion would replace is still counted in the current text.
        int position = getSelectionStart();

        for (ConstraintRule cst : constraints) {
            // The loop stops at the first rule that reports an error, so only one tip is shown
            // even if several rules would fail.
            if (!cst.isApplicable(editable, position, source.toString())) {
                continue;
            }

            String errorMsg = cst.getError(editable, position, source.toString());
            if (!TextUtils.isEmpty(errorMsg)) {
                Toaster2.show(errorMsg);
                return false;
            }
        }

        return true;
    }

    /**
     * Input connection that checks committed text against the constraints.
     */
    private class ConstraintInputConnection extends InputConnectionWrapper implements InputConnection {

        ConstraintInputConnection(InputConnection target, boolean mutable) {
            super(target, mutable);
        }

        @Override
        public boolean commitText(CharSequence text, int newCursorPosition) {
            // Short-circuit: rejected text never reaches the wrapped connection, and false goes
            // back to the input method.
            return checkConstraints(text) && super.commitText(text, newCursorPosition);
        }
    }

    /**
     * @param length The max allowed length of input text.
     */
    public void setConstraintLength(int length) {
        constraintLength = length;
    }

    public int getConstraintLength() {
        return constraintLength;
    }

    public void setConstraints(ConstraintRule... csts) {
        constraints = csts;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Returning false leaves the editor action to the framework's default handling.
        return false;
    }
}
