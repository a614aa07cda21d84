package cn.m4399.operate;

/**
 * The host's listener for OperateApi: init finished, logout and account switch.
 */
public interface OperateCallback extends OperateCenter.OnInitGlobalListener {
}
