package cn.m4399.operate;

/**
 * Parameters of a RequestTask run. Its users read nothing from it.
 */
public class RequestParams {
}
