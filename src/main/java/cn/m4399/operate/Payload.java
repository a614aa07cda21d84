package cn.m4399.operate;

/**
 * Marks data carried as a payload.
 */
public interface Payload {
}
