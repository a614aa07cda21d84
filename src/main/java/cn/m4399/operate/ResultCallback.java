/*
 * Receives an operation's integer result code and a text description.
 */
package cn.m4399.operate;

public interface ResultCallback {
    void onResult(int resultCode, String desc);
}
