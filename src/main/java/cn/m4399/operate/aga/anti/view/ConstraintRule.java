package cn.m4399.operate.aga.anti.view;

import android.text.Editable;

/**
 * One rule of a {@link ConstraintEditText}: when it applies to the text being entered, the error
 * it gives (null or empty when the input is accepted).
 */
public abstract class ConstraintRule {
    /**
     * By default a rule applies to every input.
     */
    public boolean isApplicable(Editable text, int position, String input) {
        return true;
    }

    public abstract String getError(Editable text, int position, String input);
}
