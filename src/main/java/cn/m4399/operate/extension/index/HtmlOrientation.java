/*
 * Opens a web page in the orientation that a link parameter or a type asks for. Both entry points
 * set the static landscape flag, then openPage compares it with the game's orientation. If they
 * match, the URL opens in an HtmlFullScreenDialog over the current activity. Otherwise it opens in
 * this fragment inside OperateActivity, where initViews locks the screen to the flag and onDestroy
 * restores the game's configured orientation. The flag is static, so it holds whatever the most
 * recent open call set.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.support.annotation.NonNull;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.component.HtmlFullScreenDialog;
import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.HtmlFragment;

/**
 * 根据链接中的参数或指定的类型决定页面的打开方向。
 */
public class HtmlOrientation extends HtmlFullScreenFragment {
    private static boolean landscape = false;

    public static void openWithOrientationParam(final Activity activity, CharSequence title, String url, String paramName) {
        // Example with paramName "o": a URL containing "&o=landscape" sets landscape and has that
        // text removed; "?o=landscape" does not match, because the built string starts with "&".
        landscape = url.contains(buildLandscapeParam(paramName));
        url = url.replace(buildLandscapeParam(paramName), "");

        openPage(activity, (String) title, url);
    }

    // 构建参数
    private static String buildLandscapeParam(@NonNull String paramName) {
        return "&" + paramName + "=landscape";
    }

    @Override
    protected void initViews() {
        super.initViews();

        if (landscape) {
            setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void onDestroy() {
        if (getActivity() != null) {
            getActivity().setRequestedOrientation(OperateCenter.getInstance().getConfig().getOrientation());
        }
        super.onDestroy();
    }

    public static void openWithOrientation(Activity activity, String title, String url, String type) {
        // "follow_game" takes the game's orientation; any other type, null included, means
        // landscape only when it equals "horizontal".
        if ("follow_game".equals(type)) {
            landscape = !OperateCenter.getInstance().getConfig().isPortrait();
        } else {
            landscape = "horizontal".equals(type);
        }

        openPage(activity, title, url);
    }

    private static void openPage(Activity activity, String title, String url) {
        boolean gamePortrait = OperateCenter.getInstance().getConfig().isPortrait();
        // True when the page matches the game, so no orientation change is needed and a dialog is
        // enough.
        if ((gamePortrait && !landscape) || (!gamePortrait && landscape)) {
            new HtmlFullScreenDialog(
                    activity,
                    url,
                    new AbsDialog.DialogParams()
                            .setTitle(title))
                    .show();
        } else {
            HtmlFragment.builder()
                    .fragment(HtmlOrientation.class)
                    .url(url)
                    .title(title)
                    .start(activity, OperateActivity.class);
        }
    }
}
