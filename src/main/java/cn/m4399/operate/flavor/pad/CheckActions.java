/*
 * Holds the shared state and intent launches for the purchase check flow. saveGamePackage must run
 * first, because it fills gamePackage, which isReady, the deep link, the paid-check intent and
 * PurchaseReporter all read. checkPurchase either reports success at once or stores the caller's
 * callback and opens OperateActivity with CheckFragment as its entry fragment. That fragment
 * invokes the callback later, once the check has passed.
 */
package cn.m4399.operate.flavor.pad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;

import cn.m4399.operate.ActivityStack;
import cn.m4399.operate.AppUtils;
import cn.m4399.operate.Callback;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.Response2;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.app.AbsActivity;

public class CheckActions {

    /**
     * Compared with the main app version by String.compareTo, so ordering goes character by
     * character and not by numeric parts.
     */
    static final String MIN_ORIENTATION_VERSION = "6.3.0.37";
    static final String MIN_GAME_BOX_VERSION = "3.8.1";
    /**
     * onActivityResult in CheckFragment accepts the paid-check reply only under this request code.
     */
    static final int REQUEST_CODE_PURCHASE = 0x2;

    /**
     * Step state for a greyed step. CheckFragment also uses it as the "no result yet" value of its
     * resultCode.
     */
    static final int STATE_HIDDEN = -1;
    /**
     * The RESULT_ values are matched against the "result" int extra that the paid-check activity
     * returns.
     */
    static final int RESULT_RETRY = 4;
    static final int RESULT_NEED_LOGIN = 1;
    static final int RESULT_NEED_PURCHASE = 2;
    static final int RESULT_REPORT = 3;

    /**
     * Set by checkPurchase and invoked by CheckFragment only after a passed check. It is static so
     * the fragment, created through the activity builder, can reach it.
     */
    static Callback<Void> callback;

    static String gamePackage;

    public static void saveGamePackage(Activity a) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(a);
        // Falls back to the host activity's own package when the preference key is absent.
        gamePackage = sp.getString("game_package_name_key", a.getPackageName());
    }

    static void openGameDetail(Context context) {
        Intent intent = new Intent();
        intent.setData(Uri.parse("m4399://gameDetail?package=" + gamePackage));
        context.startActivity(intent);
    }

    static void openLogin(Context context) {
        Intent intent = new Intent();
        intent.setAction("com.m4399.gamecenter.action.LOGIN");
        context.startActivity(intent);
    }

    public static boolean isReady() {
        return gamePackage != null && ActivityStack.getInstance().isLoggedIn();
    }

    /**
     * start activity to check whether player had paid.
     */
    public static void checkPurchase(Activity activity, Callback<Void> callback) {
        // When isReady is false, no check screen opens and the caller gets success straight away.
        if (isReady()) {
            CheckActions.callback = callback;
            AbsActivity.builder(activity, OperateActivity.class)
                    .withEntryFragment(CheckFragment.class)
                    .start();
        } else {
            callback.onResult(Response2.SUCCESS);
        }
    }

    static void startPaidCheck(Fragment f) {
        Intent intent = new Intent();
        intent.setAction("com.m4399.gamecenter.action.CHECK_GAME_PAID");
        intent.putExtra("game_package", gamePackage);
        if (!OperateCenter.getInstance().getConfig().isPortrait() && AppUtils.getMainAppVersion().compareTo(MIN_ORIENTATION_VERSION) >= 0) {
            intent.putExtra("orientation", 0);
        }
        f.startActivityForResult(intent, REQUEST_CODE_PURCHASE);
    }

    static void openWebsite(Context context) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("http://app.gamebox.example/"));
        context.startActivity(intent);
    }
}
