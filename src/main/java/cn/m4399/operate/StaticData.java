package cn.m4399.operate;

/**
 * The static data an upload task carries. Nothing reads it yet.
 */
final class StaticData {
}
