/*
 * Runs one token request and reports its outcome once through a ResultSender, racing a timer
 * against the network callback. requestAuth creates the sender, arms a one-shot timer, then
 * startRequest makes a fresh key and asks TokenClient for a token. Whichever of the timer or the
 * token callback takes this object's lock first sends a result and clears resultSender. The other
 * then finds it null and does nothing.
 */
package com.unicom.xiaowo.account.shield.login;

import android.content.Context;

import com.unicom.xiaowo.account.shield.crypto.CryptoUtil;
import com.unicom.xiaowo.account.shield.utils.Logger;
import com.unicom.xiaowo.account.shield.network.StatusCallback;
import com.unicom.xiaowo.account.shield.network.TokenClient;

import java.net.URLDecoder;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class AuthRequest {

    /**
     * Generated per request in startRequest and read by its callback to decrypt the response's
     * data field.
     */
    private String encryptKey;
    /**
     * Non-null while a result is still owed; set to null under the object lock by whichever path
     * reports first.
     */
    private ResultSender resultSender;
    private ScheduledExecutorService timeoutExecutor;

    public AuthRequest() {
    }

    /**
     * 开始免密登录
     *
     * @param timeout  超时时间，单位:毫秒
     * @param callback 登录回调
     */
    public void requestAuth(final Context context, final int timeout, final int simId, Callback callback) {
        // Replaced on every call, so a second requestAuth on the same object drops the pending
        // sender of the first.
        resultSender = new ResultSender(callback);
        try {
            // Shuts down any timer left from an earlier call on this object before arming a new
            // one.
            cancelTimeout();
            timeoutExecutor = Executors.newScheduledThreadPool(1);
            // 超时检测
            timeoutExecutor.schedule(new Runnable() {
                @Override
                public void run() {
                    synchronized (AuthRequest.this) {
                        if (resultSender != null) {
                            // 超时直接返回
                            resultSender.sendFailure(10000, "");
                            resultSender = null;
                            // Tears down the single-thread pool running this task; the task has
                            // already done its work.
                            cancelTimeout();
                        }
                    }
                }
            }, timeout, TimeUnit.MILLISECONDS);
            startRequest(context, simId);
        } catch (Exception e) {
            Logger.log(e.getMessage());
        }
    }

    private void cancelTimeout() {
        try {
            if (timeoutExecutor != null) {
                timeoutExecutor.shutdownNow();
                timeoutExecutor = null;
            }
        } catch (Exception e) {
        }
    }

    private void startRequest(Context context, int simId) {
        encryptKey = CryptoUtil.generateKey();
        TokenClient.getInstance().fetchToken(context, simId, encryptKey, new StatusCallback() {
            @Override
            public void onResult(int errorCode, String result) {
                synchronized (AuthRequest.this) {
                    // The timeout has already reported, so a late response is dropped.
                    if (resultSender == null) {
                        return;
                    }
                    cancelTimeout();
                    // A non-zero errorCode is a transport failure whose result text becomes the
                    // message; zero means result is a JSON body with code, msg and data.
                    if (errorCode == 0) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            int code = jsonObject.optInt("code");
                            String msg = jsonObject.optString("msg");
                            String data = jsonObject.optString("data");
                            if (code == 0) {
                                // Decrypted with this request's key, then URL-decoded as UTF-8;
                                // sendSuccess parses the text as JSON when it is not empty.
                                String plaintext = CryptoUtil.decrypt(data, encryptKey);
                                plaintext = URLDecoder.decode(plaintext, "UTF-8");
                                resultSender.sendSuccess(msg, plaintext);
                            } else {
                                // A non-zero server code forwards data as the trace id.
                                resultSender.sendFailureWithTrace(code, msg, data);
                            }
                        } catch (Exception e) {
                            // Parse, decrypt or decode errors report 10002 with the exception
                            // message and the raw response as trace id.
                            resultSender.sendFailureWithTrace(10002, "" + e.getMessage(), result);
                        }
                    } else {
                        resultSender.sendFailure(errorCode, result);
                    }
                    // Cleared after every branch so a timer that fires later finds nothing to
                    // report.
                    resultSender = null;
                }
            }
        });
    }

    public interface Callback {
        void onResult(String result);
    }
}
