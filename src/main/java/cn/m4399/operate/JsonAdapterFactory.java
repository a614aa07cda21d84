/*
 * Converts between the parsed b/c wrapper types and org.json's JSONArray and JSONObject by
 * re-parsing their text. A value that is already of the wanted class passes through unchanged.
 */
package cn.m4399.operate;

import java.lang.reflect.Type;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converter for the JSON wrapper types themselves (org.json.alipay.b/c, JSONArray, JSONObject):
 * a value already of the wanted type is handed through, a parsed b/c becomes the org.json one.
 */
public final class JsonAdapterFactory implements JsonAdapter {
    @Override
    public boolean supports(Class<?> type) {
        return type == org.json.alipay.b.class || type == org.json.alipay.c.class
                || type == JSONArray.class || type == JSONObject.class;
    }

    @Override
    public Object convert(Object json, Type type) {
        Class<?> clazz = TypeUtils.getRawClass(type);
        // A JSONObject asked for as JSONObject is returned as it is, while a c asked for as
        // JSONObject is re-parsed.
        if (clazz.isInstance(json)) {
            return json;
        }
        return toOrgJson(json, clazz);
    }

    @Override
    public Object serialize(Object obj) {
        // An array (b) goes to JSONArray and anything else is tried as JSONObject. An input with
        // no match, such as an org.json value, is returned unchanged.
        Object converted = toOrgJson(obj, obj instanceof org.json.alipay.b ? JSONArray.class : JSONObject.class);
        return converted != null ? converted : obj;
    }

    private static Object toOrgJson(Object json, Class<?> clazz) {
        try {
            if (clazz == JSONObject.class && json instanceof org.json.alipay.c) {
                return new JSONObject(json.toString());
            }
            if (clazz == JSONArray.class && json instanceof org.json.alipay.b) {
                return new JSONArray(json.toString());
            }
        } catch (JSONException e) {
            // Malformed text comes out as an unchecked exception that keeps the cause.
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        // Null for any pair other than b→JSONArray or c→JSONObject.
        return null;
    }
}
