package cn.com.chinatelecom.account.api;

import android.content.Context;

/**
 * Stand-in for the China Telecom account SDK's shared constants: the application context that
 * CtAuth.init keeps and the log flush (LogCache) writes with.
 */
public class ApiConstants {

    public static Context context;
}
