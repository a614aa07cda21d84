/*
 * Declares a request that runs with parameters and judges whether response text succeeded.
 */
package cn.m4399.operate;

import org.json.JSONException;

public interface RequestTask {

    boolean isSuccess(String content) throws JSONException;

    Response2 execute(RequestParams params) throws InterruptedException;
}
