/*
 * Name field with a single rule that limits input by a weighted width instead of a character
 * count. The rule is rebuilt and installed each time an input connection is created. It compares
 * the width of the current text plus the insertion against twice the limit from
 * getConstraintLength.
 */
package cn.m4399.operate.aga.anti.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import cn.m4399.operate.ResUtils;

public class IdCardNameEditText extends ConstraintEditText {

    private static final String chineseCharPattern = "[\u0391-\uffe5]";

    public IdCardNameEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IdCardNameEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setInputType(InputType.TYPE_CLASS_TEXT);
    }

    // Characters in the pattern's range count as two, others as one.
    private static int displayWidth(String source) {
        int length = 0;
        for (int i = 0; i < source.length(); i++) {
            String character = source.substring(i, i + 1);
            length += character.matches(chineseCharPattern) ? 2 : 1;
        }
        return length;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // Rules are set before calling super so the parent sees them and wraps the connection.
        setConstraints(createConstraints());
        return super.onCreateInputConnection(outAttrs);
    }

    private ConstraintRule[] createConstraints() {
        return new ConstraintRule[]{
                new ConstraintRule() {
                    @Override
                    public String getError(Editable editable, int start, String insert) {
                        // Example: a limit of 5 gives a width budget of 10. Four weighted
                        // characters (8) plus one more weighted character (2) make 10 and pass; a
                        // further one makes 12 and is rejected. A limit of 0 or less skips the
                        // check.
                        if (0 < getConstraintLength()
                                && displayWidth(editable.toString())
                                + displayWidth(insert) > 2 * getConstraintLength()) {
                            // The message takes both the character limit and the doubled width as
                            // arguments.
                            return ResUtils.format(ResUtils.findString("m4399_ope_bind_id_real_name_max"),
                                    getConstraintLength() + "", 2 * getConstraintLength() + "");
                        }
                        return "";
                    }
                }
        };
    }
}
