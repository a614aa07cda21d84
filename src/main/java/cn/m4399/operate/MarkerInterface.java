package cn.m4399.operate;

/**
 * Marker interface.
 */
public interface MarkerInterface {
}
