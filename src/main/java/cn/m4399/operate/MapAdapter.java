/*
 * Converts between Java collections and parsed JSON values: serialize turns each element of an
 * Iterable into its JSON form through Json.toJson. convert builds a collection for a generic
 * required type and fills it through JsonParser.convert. supports accepts any Collection subtype.
 */
package cn.m4399.operate;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.TreeSet;

@SuppressWarnings({"unchecked", "rawtypes"})
public final class MapAdapter implements JsonAdapter, JsonDeserializer {

    // The checks run in a fixed order and the first type that can hold the candidate wins. A raw
    // Collection or Set gets a HashSet, a SortedSet a TreeSet and a List an ArrayList. Other
    // concrete classes use their no-argument constructor, and a failure there becomes
    // IllegalArgumentException.
    private static Collection<Object> newCollection(Class<?> type, Type t) {
        if (type == AbstractCollection.class) {
            return new ArrayList<Object>();
        }

        if (type.isAssignableFrom(HashSet.class)) {
            return new HashSet<Object>();
        }
        if (type.isAssignableFrom(LinkedHashSet.class)) {
            return new LinkedHashSet<Object>();
        }
        if (type.isAssignableFrom(TreeSet.class)) {
            return new TreeSet<Object>();
        }
        if (type.isAssignableFrom(ArrayList.class)) {
            return new ArrayList<Object>();
        }

        // An EnumSet cannot be created empty without its element class, so the class is taken from
        // the first type argument of the required type.
        if (type.isAssignableFrom(EnumSet.class)) {
            Type elementType = Object.class;
            if (t instanceof ParameterizedType) {
                elementType = ((ParameterizedType) t).getActualTypeArguments()[0];
            }
            return EnumSet.noneOf((Class) elementType);
        }

        try {
            return (Collection<Object>) type.newInstance();
        } catch (Exception e) {
            throw new IllegalArgumentException("create instane error, class " +
                    type.getName());
        }
    }

    @Override
    public final Object serialize(final Object entity) {
        List<Object> array = new ArrayList<>();
        for (Object item : (Iterable) entity) {
            array.add(Json.toJson(item));
        }

        return array;
    }

    @Override
    public final Object convert(final Object jsonType, final Type requiredType) {
        // Only an exact instance of org.json.alipay.b is converted; any other input, including a
        // subclass, yields null rather than an error.
        if (!jsonType.getClass().equals(org.json.alipay.b.class)) {
            return null;
        }
        Class<?> rawType = TypeUtils.getRawClass(requiredType);

        org.json.alipay.b jsonArray = (org.json.alipay.b) jsonType;
        Collection collection = newCollection(rawType, requiredType);
        // Each item is converted to the first type argument, so List<Integer> yields Integer
        // elements; a raw required type throws even though the collection was already created.
        if (requiredType instanceof ParameterizedType) {
            Type elementType = ((ParameterizedType) requiredType).getActualTypeArguments()[0];
            for (int i = 0; i < jsonArray.a(); i++) {
                collection.add(JsonParser.convert(jsonArray.a(i), elementType));
            }
        } else {
            throw new IllegalArgumentException("Does not support the implement for generics.");
        }

        return collection;
    }

    @Override
    public final boolean supports(final Class<?> type) {
        return Collection.class.isAssignableFrom(type);
    }
}
