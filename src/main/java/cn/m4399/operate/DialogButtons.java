/*
 * Holds dialog buttons parsed from a JSON "buttons" array and exposes the first two, rendering
 * their texts from HTML.
 */
package cn.m4399.operate;

import android.text.Html;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

class DialogButtons {
    /**
     * Null until parse finds a "buttons" array. Every getter checks null and length, so a missing
     * button gives null instead of an exception.
     */
    private DialogButton[] buttons;

    public DialogButton getFirstButton() {
        return buttons != null && buttons.length > 0 ? buttons[0] : null;
    }

    public CharSequence getFirstButtonText() {
        // A null or empty text also yields null rather than an empty rendered string.
        if (buttons != null && buttons.length > 0 && !TextUtils.isEmpty(buttons[0].text)) {
            return Html.fromHtml(buttons[0].text);
        }
        return null;
    }

    public DialogButton getSecondButton() {
        return buttons != null && buttons.length > 1 ? buttons[1] : null;
    }

    public CharSequence getSecondButtonText() {
        if (buttons != null && buttons.length > 1 && !TextUtils.isEmpty(buttons[1].text)) {
            return Html.fromHtml(buttons[1].text);
        }
        return null;
    }

    void parse(JSONObject json) {
        JSONArray array = json.optJSONArray("buttons");
        if (array != null) {
            // Every slot gets a DialogButton even when the array item is not an object;
            // optJSONObject then passes null to its parse.
            buttons = new DialogButton[array.length()];
            for (int i = 0, l = buttons.length; i < l; i++) {
                buttons[i] = new DialogButton();
                buttons[i].parse(array.optJSONObject(i));
            }
        }
    }
}
