/*
 * Helpers that pick a TextView's color from a color string in its tag, and the text to show from
 * an AuthUiConfig.
 */
package cn.m4399.operate;

import android.graphics.Color;
import android.text.TextUtils;
import android.widget.TextView;

public class ViewUtils {
    public static int getTextColor(TextView textView) {
        // A tag such as "#FF0000" is parsed; a missing or unparsable tag falls back to the view's
        // default text color.
        String color = (String) textView.getTag();
        if (color != null) {
            try {
                return Color.parseColor(color);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return textView.getTextColors().getDefaultColor();
    }

    /**
     * The slogan is used unless it is null or empty; then the app-name string resource is read.
     */
    public static String resolveText(AuthUiConfig config) {
        String text = config.getSlogan();
        if (TextUtils.isEmpty(text)) {
            text = AppContext.getContext().getResources().getString(config.getAppNameRes());
        }
        return text;
    }
}
