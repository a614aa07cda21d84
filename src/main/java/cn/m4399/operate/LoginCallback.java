package cn.m4399.operate;

/**
 * The host's listener of an OperateApi login.
 */
public interface LoginCallback extends OperateCenter.OnLoginFinishedListener {
}
