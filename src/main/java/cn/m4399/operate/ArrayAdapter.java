/*
 * Converts between Java arrays and a JSON array type. serialize turns any array into a list of
 * individually serialized elements. convert builds a typed array from an org.json.alipay.b value,
 * converting each element to the array's component type.
 */
package cn.m4399.operate;

import java.lang.reflect.Array;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Array adapter.
 */
public final class ArrayAdapter implements JsonAdapter, JsonDeserializer {
    @Override
    public final boolean supports(Class<?> type) {
        return type.isArray();
    }

    @Override
    public final Object serialize(Object json) {
        final List<Object> list = new ArrayList<>();
        // Any array, primitive ones included, is read through Array. Each element is serialized
        // before being added.
        for (int i = 0; i < Array.getLength(json); i++) {
            list.add(Json.toJson(Array.get(json, i)));
        }
        return list;
    }

    @Override
    public final Object convert(Object json, Type typeOfObj) {
        Object target = null;
        // Input of any other class skips the whole block and yields null.
        if (json.getClass().equals(org.json.alipay.b.class)) {
            final org.json.alipay.b array = (org.json.alipay.b) json;
            // Only plain array classes are handled, so the cast to Class below depends on this
            // generic-array check having thrown first.
            if (typeOfObj instanceof GenericArrayType) {
                throw new IllegalArgumentException("Does not support generic array!");
            }

            Class<?> clazz = (Class<?>) typeOfObj;
            Class<?> componentType = clazz.getComponentType();
            target = Array.newInstance(componentType, array.a());
            for (int i = 0; i < Array.getLength(target); i++) {
                // Each element is converted against the component type; for a target of int[][],
                // the component type passed is int[].
                Array.set(target, i, JsonParser.convert(array.a(i), componentType));
            }
        }
        return target;
    }
}
