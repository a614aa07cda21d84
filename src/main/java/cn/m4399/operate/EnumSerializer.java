/*
 * Writes an enum as its constant name and reads it back with Enum.valueOf, for any type assignable
 * to Enum.
 */
package cn.m4399.operate;

import java.lang.reflect.Type;

public final class EnumSerializer implements JsonAdapter, JsonDeserializer {
    @Override
    public Object serialize(Object obj) {
        return ((Enum<?>) obj).name();
    }

    @Override
    public boolean supports(Class<?> clazz) {
        return Enum.class.isAssignableFrom(clazz);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public Object convert(Object obj, Type fieldType) {
        // The field type must be a Class; a name with no matching constant makes valueOf throw
        // IllegalArgumentException.
        Class<Enum> clazz = (Class<Enum>) fieldType;
        return Enum.valueOf(clazz, obj.toString());
    }
}
