package org.json.alipay;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Stand-in for the payment SDK's JSON object (obfuscated name kept as the callers use it), on
 * org.json. a(String) is the value, b(String) whether the name is present, keys() the names;
 * nested arrays and objects come back as b and c, a JSON null as JSONObject.NULL.
 */
public class c {

    private final JSONObject object;

    /**
     * Text that is not a JSON object throws IllegalArgumentException.
     */
    public c(String text) {
        try {
            object = new JSONObject(text);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    c(JSONObject object) {
        this.object = object;
    }

    public Object a(String name) {
        return wrap(object.opt(name));
    }

    public boolean b(String name) {
        return object.has(name);
    }

    public Iterator<String> keys() {
        return object.keys();
    }

    @Override
    public String toString() {
        return object.toString();
    }

    static Object wrap(Object value) {
        if (value instanceof JSONObject) {
            return new c((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            return new b((JSONArray) value);
        }
        return value;
    }
}
