/*
 * Base payload holding raw bytes next to a reflective Type, both visible to subclasses.
 */
package cn.m4399.operate;

import java.lang.reflect.Type;

public abstract class TypedPayload implements Payload {
    protected Type type;
    protected byte[] data;

    public TypedPayload(Type type, byte[] data) {
        this.type = type;
        this.data = data;
    }
}
