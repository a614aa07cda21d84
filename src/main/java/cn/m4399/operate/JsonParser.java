/*
 * Turns JSON text or already-parsed JSON values into objects of a requested type by asking an
 * ordered list of adapters in turn.
 */
package cn.m4399.operate;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public final class JsonParser {
    /**
     * Order matters: convert tries the adapters from first to last, so an earlier adapter that
     * supports a class is asked before any later one.
     */
    static List<JsonAdapter> converters = new ArrayList<>();

    static {
        converters.add(new JsonAdapterFactory());
        converters.add(new EnumSerializer());
        converters.add(new NumberAdapter());
        converters.add(new StringAdapter());
        converters.add(new JsonSetConverter());
        converters.add(new MapAdapter());
        converters.add(new ArrayAdapter());
        converters.add(new ObjectAdapter());
    }

    public static final <T> T convert(final Object json, final Type type) {
        for (JsonAdapter converter : converters) {
            if (converter.supports(TypeUtils.getRawClass(type))) {
                // A null result is not final: the loop moves on to the next adapter that supports
                // the raw class, and null is returned only when none gives a value.
                Object result = converter.convert(json, type);
                if (result != null) {
                    return (T) result;
                }
            }
        }

        return null;
    }

    public static final Object fromJson(String data, Type type) {
        // Null or empty text yields null without consulting any adapter. Otherwise the text is
        // trimmed, and only text that both starts and ends with matching brackets or braces is
        // parsed into a structure first; anything else goes to convert as the plain string.
        if (data == null || data.length() == 0) {
            return null;
        }

        data = data.trim();

        final Object input;

        if (data.startsWith("[") && data.endsWith("]")) {
            input = new org.json.alipay.b(data);
        } else if (data.startsWith("{") && data.endsWith("}")) {
            input = new org.json.alipay.c(data);
        } else {
            return convert(data, type);
        }

        return convert(input, type);
    }


}
