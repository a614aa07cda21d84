/*
 * Submits a real name and id number for verification. verifyRealName first checks the id locally;
 * a valid id whose holder is under 18 brings up a server-provided tip through fetchOkWindow and
 * VerifyCallback, which later calls verifyRealName again. Otherwise it posts the signed fields,
 * updates the user's id info, refreshes the account through a heartbeat and then reports to the
 * caller. The shared settings flag is cleared before the tip is shown, which stops the second call
 * from showing it again.
 */
package cn.m4399.operate.aga.anti;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.TextUtils;

import cn.m4399.operate.ActivityStack;
import cn.m4399.operate.Callback;
import cn.m4399.operate.HeartbeatResult;
import cn.m4399.operate.RequestSigner;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.Response2;
import cn.m4399.operate.Toaster2;
import cn.m4399.operate.UserInfo;
import cn.m4399.operate.account.AccountStatus;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.network.HttpRequest2;
import cn.m4399.operate.support.network.ResponseParser;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

class RealNameChecker {
    private static final String realNameUrl = "https://api.example/openapiv2/oauth-realname.html";

    /**
     * Runs a heartbeat after a successful verification. On an auth failure the message is toasted
     * and the guest dialog stays open. Otherwise the watch is stopped, login is finished when the
     * status is acceptable, and the guest dialog is dismissed.
     */
    private static void refreshAccount(final Activity act, final GuestAuthDialog guestDialog) {
        ActivityStack.getInstance().getAntiCheat().requestHeartbeat(act, ActivityStack.getInstance().getUser(), false, new Callback<HeartbeatResult>() {
            @Override
            public void onResult(Response2<HeartbeatResult> resp2) {
                // Refresh account failed.
                if (AccountStatus.isAuthFailed(resp2)) {
                    Toaster2.show(resp2.getMessage());
                    return;
                }

                // Refresh account successfully.
                ActivityStack.getInstance().getAntiCheat().stopWatch();
                if (AccountStatus.isAcceptable(resp2)) AccountStatus.finishLogin();

                guestDialog.dismiss();
            }
        });
    }

    static void verifyRealName(final Activity activity, final String realName, final String idSerial,
                               final GuestAuthDialog guestDialog,
                               final DialogInterface dialog, final Callback<IdInfo> callback) {
        // Clearing the enabled flag makes needsUnderAgeTip return false on the next call. As a
        // result, the verifyRealName call made from the tip's button or from a failed tip fetch
        // goes straight to the request.
        if (isValidIdNumber(idSerial) && needsUnderAgeTip(idSerial)) {
            ActivityStack.getInstance().settings.setEnabled(false);
            fetchVerifyResult(activity, realName, idSerial, guestDialog, callback);
            return;
        }

        // The loading dialog is closed in the response callback, whatever the outcome.
        final Dialog loading = ProgressDialog.showProgress(activity, ResUtils.string("m4399_ope_loading"));
        loading.show();

        final UserInfo user = ActivityStack.getInstance().getUser();
        Map<String, String> dataMap = new HashMap<>();
        dataMap.put("device", ActivityStack.getInstance().getDeviceId());
        dataMap.put("state", user.state);
        // Name and id number are sent only after RequestSigner.sign with their own keys; device
        // and user state are sent as they are.
        dataMap.put("real_name", RequestSigner.sign("REAL_NAME_KEY", realName));
        dataMap.put("id_serial", RequestSigner.sign("ID_SERIAL_KEY", idSerial));

        HttpRequest2.post()
                .setUrl(realNameUrl)
                .addBodyParams(dataMap)
                .executeAsync(IdInfo.class, new Callback<IdInfo>() {
                    @Override
                    public void onResult(Response2<IdInfo> response2) {
                        loading.dismiss();

                        // On failure the guest dialog is shown again, because the under-age path
                        // hides it while the tip is up.
                        if (response2.isSuccess()) {
                            IdInfo idInfo = response2.getData();
                            user.updateIdInfo(idInfo.idcardState, idInfo.idChecked, idInfo.idcardEditable, idInfo.validateState);
                            refreshAccount(activity, guestDialog);
                        }
                        else {
                            guestDialog.show();
                        }

                        // The caller's callback runs on both success and failure. dialog is the
                        // tip dialog when the call comes from its positive button, and null
                        // otherwise.
                        callback.onResult(response2);
                        if (null != dialog) {
                            dialog.dismiss();
                        }
                    }
                });
    }

    private static void fetchVerifyResult(Activity act, String realName, String idSerial,
                                          GuestAuthDialog guestDialog,
                                          Callback<IdInfo> callback) {
        RealNameWindow.fetchOkWindow(new VerifyCallback(act, realName, idSerial, guestDialog, callback));
    }

    /**
     * Accepts only ids of at least 18 characters that match the pattern. At exactly 18 characters,
     * the last character must also equal a mod-11 weighted checksum of the first 17 digits.
     */
    private static boolean isValidIdNumber(String idcard) {
        if (TextUtils.isEmpty(idcard) || idcard.length() < 18) {
            return false;
        }

        String regx = "(^[1-9]\\d{5}" +
                "(18|19|20)" + "\\d{2}" +
                "((0[1-9])|(10|11|12))" +
                "(([0-2][1-9])|10|20|30|31)" +
                "\\d{3}[0-9Xx]$)" +
                "|" +
                "(^[1-9]\\d{5}\\d{2}" +
                "((0[1-9])|(10|11|12))" +
                "(([0-2][1-9])|10|20|30|31)\\d{3}$)";
        boolean isMatch = idcard.matches(regx);
        if (isMatch && idcard.length() == 18) {
            try {
                char[] charArr = idcard.toCharArray();
                // Each of the first 17 digits is multiplied by the weight at its position, and the
                // sum mod 11 indexes checkNumberArr. For example, remainder 0 gives "1" and
                // remainder 2 gives "X", which is compared case-insensitively with the 18th
                // character.
                int[] numberArr = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
                String[] checkNumberArr = {"1", "0", "X", "9", "8", "7", "6", "5", "4", "3", "2"};
                int sum = 0;
                for (int i = 0; i < 17; i++) {
                    int num = Integer.parseInt(String.valueOf(charArr[i]));
                    sum += num * numberArr[i];
                }
                String checkNumber = checkNumberArr[sum % 11];
                return checkNumber.toUpperCase().equals(String.valueOf(charArr[17]).toUpperCase());
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        return isMatch;
    }

    // True while the holder is not yet 18 by the birth date in the id number and the tip is still enabled
    private static boolean needsUnderAgeTip(String idSerial) {
        try {
            // Characters 6 to 9 are the birth year and 10 to 13 the month and day. For a birth
            // date of 20100315 this builds 20280315, and the tip applies until the current time is
            // past that date.
            String birthdayYear = idSerial.substring(6, 10);
            int nextYear = Integer.parseInt(birthdayYear) + 18;

            String temp = String.valueOf(nextYear) + idSerial.substring(10, 14);

            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            Date date = sdf.parse(temp);
            return (!new Date().after(date) && ActivityStack.getInstance().settings.getEnabled());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Parsed result of the verification request. Its fields keep their defaults when id_info is
     * absent.
     */
    public static class IdInfo implements ResponseParser {
        private int idcardState;
        private boolean idChecked;
        private boolean idcardEditable;
        private int validateState;

        @Override
        public boolean isSuccess(int stateCode, JSONObject bodyJson) {
            JSONObject result = bodyJson.optJSONObject("result");
            return bodyJson.optInt("code") == 200 && null != result && null != result.optJSONObject("id_info");
        }

        @Override
        public void parseBody(JSONObject bodyJson) {
            if (null == bodyJson) {
                return;
            }

            // id_info is read directly from the object passed to parseBody.
            JSONObject jid_info = bodyJson.optJSONObject("id_info");
            if (null == jid_info) {
                return;
            }

            idcardState = jid_info.optInt("idcard_state");
            idChecked = jid_info.optBoolean("id_checked_real");
            idcardEditable = jid_info.optBoolean("idcard_editable");
            validateState = jid_info.optInt("validateState");
        }
    }
}
