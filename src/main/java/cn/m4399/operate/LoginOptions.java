package cn.m4399.operate;

/**
 * Options of an OperateApi login; the default login takes none.
 */
public class LoginOptions {
}
