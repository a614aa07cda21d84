package cn.m4399.operate;

import java.lang.reflect.Type;

/**
 * Converter for strings: any JSON value gives its text (a nested object or array its JSON text);
 * JSON null gives null.
 */
public final class StringAdapter implements JsonAdapter {
    @Override
    public boolean supports(Class<?> type) {
        return type == String.class;
    }

    @Override
    public Object convert(Object json, Type type) {
        // JSONObject.NULL is a sentinel distinct from Java null; both convert to null.
        if (json == null || json == org.json.JSONObject.NULL) {
            return null;
        }
        // Numbers and booleans give their text, for example 12 gives "12".
        return json.toString();
    }

    @Override
    public Object serialize(Object obj) {
        // The value is returned unchanged.
        return obj;
    }
}
