/*
 * Full-screen web page for real-name verification that learns from page script whether
 * verification succeeded, then acts on it when the fragment is destroyed. Script reaches the
 * fragment through two bridges. This fragment is registered as AppBridge, whose send method
 * watches for a success event. An inner object is registered as android; it gives the device id
 * and can close the page. Either path sets realNameVerified. onDestroy then refreshes the user and
 * requests an anti-cheat heartbeat. Unless authentication failed, it stops the watch, broadcasts
 * the close action and may finish login.
 */
package cn.m4399.operate.aga.auth;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.ActivityStack;
import cn.m4399.operate.Callback;
import cn.m4399.operate.HeartbeatResult;
import cn.m4399.operate.Response2;
import cn.m4399.operate.Toaster2;
import cn.m4399.operate.UserInfo;
import cn.m4399.operate.account.AccountStatus;
import cn.m4399.operate.aga.anti.CloseDialog;
import cn.m4399.operate.component.HtmlFullScreenFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class ForeignFragment extends HtmlFullScreenFragment {
    /**
     * Written by script callbacks and read in onDestroy; once set to true it is never cleared.
     */
    private boolean realNameVerified;

    private void submitRealName() {
        ActivityStack.get().refreshUser(new Callback<UserInfo>() {
            @Override
            public void onResult(Response2<UserInfo> resp) {
                if (resp.isSuccess()) {
                    ActivityStack.get().getAntiCheat().requestHeartbeat(
                                    ActivityStack.get().currentActivity(),
                                    resp.getData(), false,
                                    new Callback<HeartbeatResult>() {
                                        @Override
                                        public void onResult(Response2<HeartbeatResult> resp) {
                                            // An auth failure only shows the message. Every other
                                            // heartbeat outcome stops the watch and sends the
                                            // broadcast, but login only finishes when the status
                                            // is acceptable.
                                            if (AccountStatus.isAuthFailed(resp)) {
                                                Toaster2.show(resp.getMessage());
                                            } else {
                                                ActivityStack.get().getAntiCheat().stopWatch();
                                                Intent intent = new Intent(CloseDialog.closeAction);
                                                // Sent through the top activity: this page is already gone
                                                if (ActivityStack.get().currentActivity() != null) {
                                                    ActivityStack.get().currentActivity().sendBroadcast(intent);
                                                }
                                                if (AccountStatus.isAcceptable(resp)) {
                                                    AccountStatus.finishLogin();
                                                }
                                            }
                                        }
                                    }
                            );
                } else {
                    Toaster2.show(resp.getMessage());
                }
            }
        });
        // Runs right after the refresh is started, not when it completes, so the auth callback
        // gets SUCCESS whatever the refresh or heartbeat result.
        if (null != ActivityStack.get().getAuthCallback()) {
            ActivityStack.get().getAuthCallback().onResult(Response2.SUCCESS);
        }
    }

    @Override
    public void onDestroy() {
        if (realNameVerified) {
            submitRealName();
        }
        super.onDestroy();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        webView.addJavascriptInterface(new ForeignJsInterface(), "android");
        webView.addJavascriptInterface(this, "AppBridge");
        // Both bridges are registered before the superclass hook runs.
        super.onViewCreated(view, savedInstanceState);
    }

    @JavascriptInterface
    @Keep
    public void send(String packet) {
        try {
            // A missing or different name leaves the flag unchanged, and malformed JSON is only
            // logged.
            if ("sec:abroad/realname/success".equals(new JSONObject(packet).optString("name", ""))) {
                realNameVerified = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Keep
    private class ForeignJsInterface {

        @JavascriptInterface
        public String device() {
            return ActivityStack.get().getDeviceId();
        }

        @JavascriptInterface
        public void finishActivity(String args) {
            // The flag is set before closing so that onDestroy submits the result.
            realNameVerified = true;
            ForeignFragment.this.finishActivity();
        }
    }
}
