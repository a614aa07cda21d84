/*
 * Decides whether the current user is on the server's white list before the channel page opens.
 * When bzTestSwitched is off it answers false at once, and a user id already in the shared set
 * answers true without a request. Otherwise it posts the user's state and device id and passes the
 * reply's is_white flag to the callback.
 */
package cn.m4399.operate.recharge;

import cn.m4399.operate.ActivityStack;
import cn.m4399.operate.Callback;
import cn.m4399.operate.Logger;
import cn.m4399.operate.OrderParser;
import cn.m4399.operate.Response2;
import cn.m4399.operate.UserInfo;
import cn.m4399.operate.support.network.HttpRequest2;
import cn.m4399.operate.support.network.ResponseParser;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * 白名单校验
 */
class WhiteListChecker {
    private static final String VIRTUAL_RECHARGE_URL = "https://api.gamesdk.example/openapiv2/pay-virtualRecharge.html";

    /**
     * This is static, so a user id cached here is seen by every instance.
     */
    protected final static Set<String> whiteListIds = new HashSet<>();

    /**
     * Set only by a successful request, so an answer taken from the cached set leaves it
     * unchanged.
     */
    private WhiteListResponse lastResponse;

    void checkWhiteList(final Callback<Boolean> callback) {
        final ActivityStack stack = ActivityStack.instance();
        final UserInfo user = stack.getUserInfo();
        final boolean rechargeEnabled = RechargeManager.getInstance().getPayConfig().bzTestSwitched;

        Logger.debug("%s, %s, %s", whiteListIds, rechargeEnabled, user.userId);
        if (!rechargeEnabled) {
            callback.onResult(new Response2<>(Response2.CODE_OK, false));
        } else if (whiteListIds.contains(user.userId)) {
            // 已包含
            callback.onResult(new Response2<>(Response2.CODE_OK, true));
        } else {
            // 没包含，则请求 API 获取最新的
            HttpRequest2.post().setUrl(VIRTUAL_RECHARGE_URL)
                    .addBodyParam("state", user.state)
                    .addBodyParam("device", stack.getDeviceId())
                    .executeAsync(WhiteListResponse.class, new Callback<WhiteListResponse>() {
                        @Override
                        public void onResult(Response2<WhiteListResponse> response) {
                            if (response.isSuccess()) {
                                lastResponse = response.getData();
                                // Only positive answers are cached, so a negative one is asked
                                // again next time.
                                if (lastResponse.isWhite) {
                                    whiteListIds.add(user.userId);
                                }
                                callback.onResult(new Response2<>(response, lastResponse.isWhite));
                            } else {
                                callback.onResult(new Response2<>(response, false));
                            }
                        }
                    });
        }
    }

    boolean isWhiteListed() {
        // False until a successful request has returned a positive answer.
        return lastResponse != null && lastResponse.isWhite;
    }

    private static class WhiteListResponse implements ResponseParser {
        boolean isWhite;

        @Override
        public boolean isSuccess(int code, JSONObject root) {
            // A reply counts as successful when OrderParser, set up with the value 200 for code
            // and the key result, accepts the JSON root.
            return new OrderParser().addValue(200, "code").addExists(new String[]{"result"}).check(root);
        }

        @Override
        public void parseBody(JSONObject response) {
            // A missing is_white reads as 0, which means not white.
            isWhite = response.optInt("is_white", 0) == 1;
        }
    }
}
