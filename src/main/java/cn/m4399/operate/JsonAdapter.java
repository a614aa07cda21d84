package cn.m4399.operate;

/**
 * A converter for both directions: JsonParser reads with convert, Json writes with serialize, which
 * turns an object of a supported type into a JSON-ready value (map, list, string, number).
 */
public interface JsonAdapter extends JsonDeserializer {

    /**
     * Only called for an object whose class the adapter supports.
     */
    Object serialize(Object obj);
}
