/*
 * Turns the bytes of a call reply into a value of the called method's return type, the step after
 * RpcRequest builds the call and RpcTransport sends it. decode parses the reply object, raises any
 * error member, and hands the result member to convert. convert maps it onto strings, numbers,
 * booleans, raw JSON or plain classes, recursing through their public fields.
 */
package cn.m4399.operate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.util.Iterator;

/**
 * Reads a reply {"result": value} into the called method's return type, or throws the reply's
 * {"error": {"code", "message"}} as an RpcException. No bytes (a one-way call) decode to null.
 */
public class ResponseDecoder {
    private final Type type;
    private final byte[] data;

    public ResponseDecoder(Type type, byte[] data) {
        this.type = type;
        this.data = data;
    }

    public Object decode() {
        // RpcTransport hands over null bytes for a one-way call, and a void method has nothing to
        // read, so both give null without parsing.
        if (data == null || type == void.class || type == Void.class) {
            return null;
        }
        try {
            JSONObject reply = new JSONObject(new String(data, Charset.forName("UTF-8")));
            JSONObject error = reply.optJSONObject("error");
            if (error != null) {
                // optInt and optString fall back to 0 and "", so a missing code or message never
                // fails here.
                throw new RpcException(error.optInt("code"), error.optString("message"));
            }
            return convert(reply.opt("result"), type);
        } catch (JSONException | ReflectiveOperationException e) {
            throw new RpcException(RpcTransport.CODE_DECODE, e.getMessage(), e);
        }
    }

    private static Object convert(Object value, Type type) throws JSONException, ReflectiveOperationException {
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        if (type == String.class) {
            return value.toString();
        } else if (type == int.class || type == Integer.class) {
            return ((Number) value).intValue();
        } else if (type == long.class || type == Long.class) {
            return ((Number) value).longValue();
        } else if (type == double.class || type == Double.class) {
            return ((Number) value).doubleValue();
        } else if (type == boolean.class || type == Boolean.class) {
            return (Boolean) value;
        } else if (type == JSONObject.class || type == JSONArray.class || type == Object.class) {
            return value;
        } else if (type instanceof Class && value instanceof JSONObject) {
            // A plain class gets its public fields filled from the keys of the same name
            Class<?> cls = (Class<?>) type;
            // Needs a no-argument constructor. If it is missing or cannot be reached, the
            // reflective exception becomes a CODE_DECODE RpcException in decode.
            Object bean = cls.getDeclaredConstructor().newInstance();
            JSONObject json = (JSONObject) value;
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                try {
                    // getField sees only public fields, inherited ones included, and a key without
                    // one is skipped. For example, {"name":"a","age":3,"x":1} read into a class
                    // with public name and age fills those two and drops x.
                    Field field = cls.getField(key);
                    if (!Modifier.isStatic(field.getModifiers())) {
                        // Converts by the field's declared type, so nested objects recurse. A
                        // parameterized type such as List<String> is not a Class and ends at the
                        // throw below.
                        field.set(bean, convert(json.get(key), field.getGenericType()));
                    }
                } catch (NoSuchFieldException ignored) {
                }
            }
            return bean;
        }
        throw new JSONException("cannot read " + value + " as " + type);
    }
}
