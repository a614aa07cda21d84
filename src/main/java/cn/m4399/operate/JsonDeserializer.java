package cn.m4399.operate;

import java.lang.reflect.Type;

/**
 * Turns a parsed JSON value (org.json.alipay.b/c, or a plain value) into an object of the given
 * type. convert returns null when the value is not one this converter takes.
 */
public interface JsonDeserializer {

    /**
     * Decides by the raw class alone; type arguments are seen only by convert.
     */
    boolean supports(Class<?> type);

    Object convert(Object json, Type type);
}
