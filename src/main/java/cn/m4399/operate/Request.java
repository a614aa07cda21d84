package cn.m4399.operate;

/**
 * A request handed to SdkStorage. Its users read nothing from it.
 */
public class Request {
}
