/*
 * Turns a parsed JSON value into the primitive, boxed or big-number type a field asks for. It
 * reads the value's trimmed text and branches on the raw class of the wanted type. Serializing
 * hands the object back unchanged.
 */
package cn.m4399.operate;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Converter for numbers and the other primitive values (boolean, char), boxed or not. A JSON number
 * or its text becomes the wanted type, e.g. 3.0 or "3" for an int gives 3. A container or JSON null
 * gives null.
 */
public final class NumberAdapter implements JsonAdapter {
    @Override
    public boolean supports(Class<?> type) {
        // Boolean and Character need their own checks because they are not Numbers. BigInteger and
        // BigDecimal pass through the Number check.
        return type.isPrimitive() || Number.class.isAssignableFrom(type)
                || type == Boolean.class || type == Character.class;
    }

    @Override
    public Object convert(Object json, Type type) {
        if (json == null || json == org.json.JSONObject.NULL
                || json instanceof org.json.alipay.b || json instanceof org.json.alipay.c) {
            return null;
        }
        Class<?> clazz = TypeUtils.getRawClass(type);
        // toString sends a JSON number and its quoted text down the same path. Trimming lets " 42
        // " parse.
        String text = json.toString().trim();
        if (clazz == boolean.class || clazz == Boolean.class) {
            // Only "true", in any case, gives true; "1" or "yes" give false.
            return Boolean.valueOf(text);
        }
        if (clazz == char.class || clazz == Character.class) {
            // e.g. "abc" gives 'a'.
            return text.isEmpty() ? null : text.charAt(0);
        }
        // Text that is not a number, e.g. "abc", throws NumberFormatException out of convert.
        BigDecimal number = new BigDecimal(text);
        if (clazz == int.class || clazz == Integer.class) {
            // The fraction is cut off, e.g. "3.9" gives 3. A value out of int range keeps only its
            // low-order bits.
            return number.intValue();
        } else if (clazz == long.class || clazz == Long.class) {
            return number.longValue();
        } else if (clazz == double.class || clazz == Double.class) {
            return number.doubleValue();
        } else if (clazz == float.class || clazz == Float.class) {
            return number.floatValue();
        } else if (clazz == short.class || clazz == Short.class) {
            return number.shortValue();
        } else if (clazz == byte.class || clazz == Byte.class) {
            return number.byteValue();
        } else if (clazz == BigInteger.class) {
            return number.toBigInteger();
        } else if (clazz == BigDecimal.class || clazz == Number.class) {
            // For Number, a JSON Number comes back as is, e.g. an Integer stays an Integer. Text
            // gives the BigDecimal.
            return json instanceof Number && clazz == Number.class ? json : number;
        }
        // Other numeric classes, e.g. AtomicInteger, get null.
        return null;
    }

    @Override
    public Object serialize(Object obj) {
        return obj;
    }
}
