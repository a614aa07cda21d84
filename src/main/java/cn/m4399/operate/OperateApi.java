/*
 * Static entry points that each forward to OperateCore and keep no state of their own; getKey
 * calls a static method, and every other method goes through the singleton instance.
 */
package cn.m4399.operate;

import android.app.Activity;

public class OperateApi {

	public static void startFlow(FlowConfig flow, FlowRequest request, OperateCallback callback) {
		OperateCore.getInstance().startFlow(flow, request, callback);
	}

	public static String getKey() {
		return OperateCore.getKey();
	}

	public static boolean isReady() {
		return OperateCore.getInstance().isReady();
	}

	public static void setListener(OperateCallback callback) {
		OperateCore.getInstance().setListener(callback);
	}

	public static UserInfo getCurrentUser() {
		return OperateCore.getInstance().getCurrentUser();
	}

	public static void login(Activity activity, LoginRequest request, LoginCallback callback) {
		// Plain login passes a fresh default LoginOptions, while loginWithOptions passes the
		// caller's.
		OperateCore.getInstance().login(activity, request, callback, new LoginOptions());
	}

	public static void loginWithOptions(
			Activity activity, LoginRequest request, LoginCallback callback, LoginOptions options) {
		OperateCore.getInstance().login(activity, request, callback, options);
	}

}
