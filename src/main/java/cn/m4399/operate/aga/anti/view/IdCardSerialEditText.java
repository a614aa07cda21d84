/*
 * Serial field with one rule that caps the plain character count of the current text plus the
 * insertion at getConstraintLength; the rule is reinstalled each time an input connection is
 * created.
 */
package cn.m4399.operate.aga.anti.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import cn.m4399.operate.ResUtils;

public class IdCardSerialEditText extends ConstraintEditText {

    public IdCardSerialEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IdCardSerialEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setInputType(InputType.TYPE_NULL);
    }

    private ConstraintRule[] createConstraints() {
        return new ConstraintRule[]{
                new ConstraintRule() {
                    @Override
                    public String getError(Editable editable, int start, String insert) {
                        // Example: with a limit of 18 and 17 characters present, a two-character
                        // insertion is rejected (19 > 18) and a one-character insertion is
                        // accepted; a limit of 0 or less skips the check.
                        if (0 < getConstraintLength()
                                && editable.length() + insert.length() > getConstraintLength()) {
                            return ResUtils.format(ResUtils.findString("m4399_ope_bind_id_card_max"),
                                    getConstraintLength() + "");
                        }
                        return "";
                    }
                }
        };
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // Installing the rules before super lets the parent wrap the connection.
        setConstraints(createConstraints());
        return super.onCreateInputConnection(outAttrs);
    }
}
