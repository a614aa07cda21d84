package cn.m4399.operate;

/**
 * Reply of the device data report call. Its caller reads nothing from it.
 */
public class ReportCall {
}
