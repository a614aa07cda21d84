/*
 * Copies every key of lhs and then of rhs into a new object, so rhs wins on shared keys; a null
 * input is skipped and the inputs are not changed.
 */
package cn.m4399.operate;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonMerger {
    /**
     * {"a":1,"b":2} merged with {"b":3} gives {"a":1,"b":3}.
     */
    public static JSONObject merge(JSONObject lhs, JSONObject rhs) {
        JSONObject obj = new JSONObject();
        try {
            for (JSONObject src : new JSONObject[]{lhs, rhs}) {
                if (src != null) {
                    for (Iterator<String> it = src.keys(); it.hasNext(); ) {
                        String key = it.next();
                        obj.put(key, src.get(key));
                    }
                }
            }
        } catch (JSONException ignored) {
        }
        return obj;
    }
}
