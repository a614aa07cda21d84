/*
 * Reflection-based JSON adapter whose supports method accepts every class. serialize walks an
 * object's class chain up to Object and collects each non-null declared field, converted by
 * Json.toJson, into a map sorted by name. convert creates an instance of the target class and
 * fills its fields by walking the same chain. Any failure, checked or not, escapes unwrapped
 * through sneakyThrow.
 */
package cn.m4399.operate;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.Map;
import java.util.TreeMap;

public final class ObjectAdapter implements JsonAdapter, JsonDeserializer {
    @Override
    public final boolean supports(Class<?> clz) {
        return true;
    }

    @Override
    public final Object serialize(Object o) {
        try {
            // TreeMap orders the output by field name. Subclass fields are put first, so a
            // superclass field with the same name replaces the subclass value.
            Map<Object, Object> fields = new TreeMap<>();
            Class clz = o.getClass();

            while (true) {
                Field[] fieldList = clz.getDeclaredFields();
                if (clz.equals(Object.class)) {
                    break;
                }
                if (fieldList != null && fieldList.length > 0) {
                    for (Field field : fieldList) {
                        Object converted;
                        // The field named this$0 is skipped, as is any null value, so neither
                        // appears in the map.
                        if (field == null || o == null || "this$0".equals(field.getName())) {
                            converted = null;
                        } else {
                            boolean accessible = field.isAccessible();
                            field.setAccessible(true);
                            Object value = field.get(o);
                            if (value != null) {
                                field.setAccessible(accessible);
                                // Each value is converted recursively through Json.toJson before
                                // it is stored.
                                converted = Json.toJson(value);
                            } else {
                                converted = null;
                            }
                        }
                        if (converted != null) {
                            fields.put(field.getName(), converted);
                        }
                    }
                }
                clz = clz.getSuperclass();
            }
            return fields;
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    @Override
    public final Object convert(Object o, Type type) {
        try {
            // Any other input class yields null instead of an exception.
            if (!o.getClass().equals(org.json.alipay.c.class)) {
                return null;
            }

            org.json.alipay.c object = (org.json.alipay.c) o;
            // type must be a plain Class with a usable no-argument constructor. Anything else
            // makes the cast or newInstance throw, and that exception is rethrown.
            Class clz = (Class) type;
            Object instance = clz.newInstance();

            while (true) {
                if (clz.equals(Object.class)) {
                    break;
                }
                Field[] fields = clz.getDeclaredFields();
                if (fields != null && fields.length > 0) {
                    for (Field field : fields) {
                        String name = field.getName();
                        Type fieldType = field.getGenericType();
                        // Fields for which object.b(name) is false keep whatever values the
                        // constructor gave them.
                        if (object.b(name)) {
                            field.setAccessible(true);
                            // Passes the field's generic type, so JsonParser.convert sees type
                            // arguments such as List<String> and not only the raw class.
                            field.set(instance, JsonParser.convert(object.a(name), fieldType));
                        }
                    }
                }
                clz = clz.getSuperclass();
            }
            return instance;
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so checked exceptions leave undeclared. The RuntimeException
        // return type only lets callers write throw sneakyThrow(...); nothing is ever returned.
        throw (T) thrown;
    }
}
