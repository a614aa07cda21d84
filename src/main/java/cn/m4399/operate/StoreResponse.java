package cn.m4399.operate;

/**
 * The reply SdkStorage gives for a request. Its users read nothing from it.
 */
public class StoreResponse {
}
