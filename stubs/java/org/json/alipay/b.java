package org.json.alipay;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Stand-in for the payment SDK's JSON array (obfuscated name kept as the callers use it), on
 * org.json. a() is the length and a(int) the element; nested arrays and objects come back as b and c.
 */
public class b {

    private final JSONArray array;

    /**
     * Text that is not a JSON array throws IllegalArgumentException.
     */
    public b(String text) {
        try {
            array = new JSONArray(text);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    b(JSONArray array) {
        this.array = array;
    }

    public int a() {
        return array.length();
    }

    public Object a(int index) {
        return c.wrap(array.opt(index));
    }

    @Override
    public String toString() {
        return array.toString();
    }
}
