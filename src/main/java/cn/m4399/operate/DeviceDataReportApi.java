/*
 * Binds report() to the remote operation named in its annotation.
 */
package cn.m4399.operate;

public interface DeviceDataReportApi {

    @OperationType("alipay.security.device.data.report")
    ReportCall report();
}
