package cn.m4399.operate;

/**
 * Turns an object into a JSON-ready value with the first of JsonParser's converters that supports
 * its class: beans become maps of their non-null fields, arrays and collections lists, enums their
 * names.
 */
public final class Json {

    public static Object toJson(Object obj) {
        if (obj == null) {
            return null;
        }
        // The first converter that supports the class wins, so the order of JsonParser.converters
        // matters.
        for (JsonAdapter adapter : JsonParser.converters) {
            if (adapter.supports(obj.getClass())) {
                return adapter.serialize(obj);
            }
        }
        // An unsupported class gives null, the same as a null input.
        return null;
    }
}
