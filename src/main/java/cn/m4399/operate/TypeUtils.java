package cn.m4399.operate;

import java.lang.reflect.Array;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;

public final class TypeUtils {

    /**
     * The class behind a type: List<String> gives List, String[] and T[] give array classes, a type
     * variable or wildcard gives its first bound.
     */
    public static Class<?> getRawClass(Type type) {
        if (type instanceof Class) {
            return (Class<?>) type;
        }
        if (type instanceof ParameterizedType) {
            return getRawClass(((ParameterizedType) type).getRawType());
        }
        if (type instanceof GenericArrayType) {
            Class<?> component = getRawClass(((GenericArrayType) type).getGenericComponentType());
            // A zero-length array is made only for its class, for example List<String>[] gives
            // List[].class.
            return Array.newInstance(component, 0).getClass();
        }
        if (type instanceof TypeVariable) {
            // An unbounded T has the bound Object. <T extends Number & Comparable> gives Number.
            return getRawClass(((TypeVariable<?>) type).getBounds()[0]);
        }
        if (type instanceof WildcardType) {
            // "? super X" has the upper bound Object, so it gives Object.
            return getRawClass(((WildcardType) type).getUpperBounds()[0]);
        }
        // Any other Type implementation falls back to Object.
        return Object.class;
    }
}
