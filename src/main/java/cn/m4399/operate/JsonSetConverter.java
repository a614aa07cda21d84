/*
 * Converts JSON objects to Map instances and back. convert needs a parameterized map type: it
 * picks a concrete class through newMap and runs each key and value through JsonParser.convert
 * with the type arguments. serialize builds an ordered map with string keys, passing each value
 * through Json.toJson.
 */
package cn.m4399.operate;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Converter for maps: a JSON object's entry set becomes a Map, each key and value converted to the
 * map's type arguments (Map<String, Integer> from {"a":1}). The map type must name them.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public final class JsonSetConverter implements JsonAdapter {
    @Override
    public boolean supports(Class<?> type) {
        return Map.class.isAssignableFrom(type);
    }

    @Override
    public Object convert(Object json, Type type) {
        // Anything but a parsed object gives null rather than an error.
        if (!(json instanceof org.json.alipay.c)) {
            return null;
        }
        // A raw Map type names no key or value type, so there is nothing to convert to.
        if (!(type instanceof ParameterizedType)) {
            throw new IllegalArgumentException("Does not support the implement for generics.");
        }
        Type[] args = ((ParameterizedType) type).getActualTypeArguments();
        org.json.alipay.c object = (org.json.alipay.c) json;
        Map map = newMap(TypeUtils.getRawClass(type));
        for (Iterator<String> it = object.keys(); it.hasNext(); ) {
            String key = it.next();
            map.put(JsonParser.convert(key, args[0]), JsonParser.convert(object.a(key), args[1]));
        }
        return map;
    }

    @Override
    public Object serialize(Object obj) {
        Map<String, Object> map = new LinkedHashMap<>();
        // Keys become strings through String.valueOf, so keys 1 and "1" collide and the later one
        // wins. The LinkedHashMap keeps the source map's order.
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) obj).entrySet()) {
            map.put(String.valueOf(entry.getKey()), Json.toJson(entry.getValue()));
        }
        return map;
    }

    private static Map newMap(Class<?> type) {
        // Interfaces and supertypes get a common implementation: Map gives HashMap, LinkedHashMap
        // gives LinkedHashMap (HashMap is not assignable to it), and SortedMap gives TreeMap. Any
        // other class needs an accessible no-argument constructor.
        if (type.isAssignableFrom(HashMap.class)) {
            return new HashMap();
        }
        if (type.isAssignableFrom(LinkedHashMap.class)) {
            return new LinkedHashMap();
        }
        if (SortedMap.class.isAssignableFrom(type) && type.isAssignableFrom(TreeMap.class)) {
            return new TreeMap();
        }
        try {
            return (Map) type.newInstance();
        } catch (Exception e) {
            throw new IllegalArgumentException("create instance error, class " + type.getName());
        }
    }
}
