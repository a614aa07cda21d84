package cn.m4399.operate;

/**
 * The config OperateApi.startFlow starts the library with: an OperateConfig.
 */
public class FlowConfig extends OperateConfig {
}
