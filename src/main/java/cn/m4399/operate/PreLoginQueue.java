package cn.m4399.operate;

import cn.com.chinatelecom.account.sdk.CtAuth;
import cn.com.chinatelecom.account.sdk.ResultListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the Telecom pre-login and keeps its answer while it holds. Callbacks added meanwhile wait
 * for the answer; those added while it still holds are answered at once.
 */
class PreLoginQueue {
    private final List<Callback<PreLoginResult>> pending = new ArrayList<>();
    private PreLoginResult result;
    private boolean running;

    /**
     * Starts a pre-login whose outcome goes to the listener.
     */
    void addListener(final ResultCallback listener) {
        // Dropping the held answer makes this caller wait for a fresh pre-login instead of reusing
        // one still valid. If a request is already running, it joins that one.
        result = null;
        addCallback(new Callback<PreLoginResult>() {
            @Override
            public void onResult(Response2<PreLoginResult> r) {
                listener.onResult(r.getCode(), r.getMessage());
            }
        });
    }

    void addCallback(Callback<PreLoginResult> callback) {
        if (result != null && result.isValid()) {
            callback.onResult(new Response2<>(0, true, result.message, result));
            return;
        }
        pending.add(callback);
        // Only one request runs at a time. Callbacks added while it runs just wait in pending.
        if (!running) {
            running = true;
            CtAuth.getInstance().requestPreLogin(new ResultListener() {
                @Override
                public void onResult(String json) {
                    // This is reset before the callbacks run, so a callback that adds another
                    // starts a new request.
                    running = false;
                    result = PreLoginResult.parse(json);
                    Response2<PreLoginResult> r = new Response2<>((int) result.code,
                            result.isValid(), result.message, result);
                    // Callbacks run on a copy, so one that adds a callback lands in the emptied
                    // list rather than this loop.
                    List<Callback<PreLoginResult>> waiting = new ArrayList<>(pending);
                    pending.clear();
                    for (Callback<PreLoginResult> cb : waiting) {
                        cb.onResult(r);
                    }
                }
            });
        }
    }

    /**
     * The last pre-login as a state; code 80104 before any answer.
     */
    LoginState queue() {
        return result == null ? new LoginState(80104L, "", "")
                : new LoginState(result.code, result.operatorType, result.mobile);
    }

    /**
     * Drops the waiting callbacks and the answer, whose access code an auth page has used.
     */
    void clear() {
        pending.clear();
        result = null;
    }
}
