/*
 * Turns an action string from a banner, dialog or page into an action, testing prefixes in a fixed
 * order where the first match wins. The actions are copy to clipboard, feedback, customer service,
 * game-box destinations through ActionRouter, a tool web view, ID-card authentication, or by
 * default opening the string as a web page. Embedded settings such as "&title=" are cut out with
 * plain substring work, not URL parsing, and are not URL-decoded. target is used only by the
 * authentication branch, which closes it afterwards.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;

import cn.m4399.operate.ActionRouter;
import cn.m4399.operate.ActivityStack;
import cn.m4399.operate.Callback;
import cn.m4399.operate.Response2;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.SdkInfo;
import cn.m4399.operate.Toaster2;
import cn.m4399.operate.TextHelper;
import cn.m4399.operate.extension.ics.CustomerServiceFragment;
import cn.m4399.operate.extension.ics.CustomerServiceFragment54;
import cn.m4399.operate.extension.person.BindIdCardFragment;
import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.support.app.NavigationBar;

public class JumpRouter {
    /**
     * value must be non-null.
     */
    public static void route(Activity activity, Object target, String value) {
        if (value.startsWith("copy:")) {
            // replace removes every "copy:" in the string, not just the prefix.
            TextHelper.copyToClipboard(value.replace("copy:", ""));
            Toaster2.show(ResUtils.string("m4399_ope_auth_copy_success"));
        } else if (value.startsWith("jump-to-feedback")) {
            // Full-screen when the word "fullscreen" appears anywhere in the value.
            FeedbackFragment.openFeedback(activity, value.contains("fullscreen"));
        } else if (value.startsWith("jump-to-server:") || value.startsWith("jump-to-54-server:")) {
            boolean toSdkKF = value.startsWith("jump-to-server:");
            String customTitle = ResUtils.getString(ResUtils.string("m4399_ope_index_customer_service_web_title")),
                    url = value.replace(toSdkKF ? "jump-to-server:" : "jump-to-54-server:", "");

            // Get the title in the url.
            if (value.contains("&title=")) {
                customTitle = value.substring(value.indexOf("&title=")).replace("&title=", "");
                if (customTitle.indexOf("&") > 0) {
                    customTitle = customTitle.substring(0, customTitle.indexOf("&"));
                }
                if (toSdkKF) {
                    url = url.replace("&title=" + customTitle, "");
                }
            }
            HtmlFullScreenFragment54.FragmentLauncher builder = HtmlFullScreenFragment54.newBuilder();
            // SDK-server links and devices below M use CustomerServiceFragment, otherwise
            // CustomerServiceFragment54; the launcher may still switch the fragment for sdk_54kf
            // URLs.
            builder.setFragmentClass(toSdkKF || SdkInfo.sdkInt < Build.VERSION_CODES.M ? CustomerServiceFragment.class : CustomerServiceFragment54.class)
                    .setTitle(customTitle).setEntryUrl(url)
                    .launch(activity, OperateActivity.class);
        } else if (value.startsWith("jump-to-circle")) {
            ActionRouter router = new ActionRouter();
            router.toGameForums().open(activity);
        } else if (value.startsWith("jump-to-strategy")) {
            ActionRouter router = new ActionRouter();
            router.toStrategy().open(activity);
        } else if (value.startsWith("jump-to-dynamic")) {
            ActionRouter router = new ActionRouter();
            router.toZoneTopic().open(activity);
        } else if (value.startsWith("jump-to-gift")) {
            ActionRouter router = new ActionRouter();
            router.toGiftRouter(ActivityStack.getInstance().getConfig().gamebox.giftUrl).open(activity);
        } else if (value.startsWith("jump-to-website")) {
            ActionRouter router = new ActionRouter();
            router.toGameWebsite().open(activity);
        } else if (value.startsWith("jump-to-post-detail:")) {
            // The post id must parse as an int; a NumberFormatException is not caught in this
            // branch.
            String tid = value.replace("jump-to-post-detail:", "");
            ActionRouter router = new ActionRouter();
            router.toPostDetail(
                    Integer.parseInt(tid),
                    ActivityStack.getInstance().getConfig().gamebox.gameId,
                    "extra_a_label_click")
                    .open(activity);
        } else if (value.startsWith("jump-to-post-coupon:")) {
            String cid = value.replace("jump-to-post-coupon:", "");
            ActionRouter router = new ActionRouter();
            router.toCoupon(cid).open(activity);
        } else if (value.startsWith("jump-to-game-box-activies:")) {
            String url = value.replace("jump-to-game-box-activies:", "");
            ActionRouter router = new ActionRouter();
            // Example: ".../activity/123.html" has last segment "123.html", giving activity id
            // 123.
            router
                    .toActivityDetail(Integer.parseInt(Uri.parse(url).getLastPathSegment().replace(".html", "")), url)
                    .open(activity);
        } else if (value.startsWith("jump-to-game-box-tool:")) {
            // Jump to game box tool html
            try {
                String toolUrl = value.replace("jump-to-game-box-tool:", ""),
                        htmlUrl, toolId, toolTitle = null;

                if (value.contains("&game-box-tool-id=")) {
                    int splitIndex = toolUrl.indexOf("&game-box-tool-id=");
                    htmlUrl = toolUrl.substring(0, splitIndex);
                    toolId = toolUrl.substring(splitIndex + 18);
                    if (toolId.contains("&")) {
                        toolId = toolId.substring(0, toolId.indexOf("&"));
                    }
                } else {
                    if (value.contains("&game-box-tool-title=")) {
                        htmlUrl = toolUrl.substring(0, toolUrl.indexOf("&game-box-tool-title="));
                    } else {
                        htmlUrl = toolUrl;
                    }
                    toolId = "-1";
                }
                if (value.contains("&game-box-tool-title=")) {
                    toolTitle = toolUrl.substring(toolUrl.indexOf("&game-box-tool-title=") + 21);
                }
                ActionRouter router = new ActionRouter();
                router.setTitle(toolTitle).setHtmlUrl(htmlUrl).
                        toToolWebview(Integer.parseInt(toolId), toolTitle, htmlUrl)
                        .open(activity);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (value.startsWith("jump-to-auth-H5:")) {
            String url = value.replace("jump-to-auth-H5:", "");
            // Stays -1 when no orientation marker is present.
            int direct = -1;
            if (url.contains("&bindIdCardFragmentOrientation=landscape")) {
                //横屏
                url = url.replace("&bindIdCardFragmentOrientation=landscape", "");
                direct = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            } else if (url.contains("&bindIdCardFragmentOrientation=portrait")) {
                //竖屏
                url = url.replace("&bindIdCardFragmentOrientation=portrait", "");
                direct = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            }
            String title = null;
            if (url.contains("&jump-to-auth-H5-title=")) {
                int splitIndex = url.indexOf("&jump-to-auth-H5-title=");
                // The title runs from the marker to the end of the string, so it must be the last
                // setting.
                title = url.substring(splitIndex).replace("&jump-to-auth-H5-title=", "");
                url = url.replace("&jump-to-auth-H5-title=" + title, "");
            }
            BindIdCardFragment.launch(activity, true, direct, title, url, new Callback<Void>() {
                // Close Banner or Dialog.
                @Override
                public void onResult(Response2<Void> response) {
                    // The banner or dialog is closed whatever result the authentication reports.
                    if (target instanceof Dialog) {
                        ((Dialog) target).dismiss();
                    } else if (target instanceof Banner) {
                        ((Banner) target).close();
                    }
                }
            });
        } else {
            // By default html url
            String zoneTitle = null;
            // The custom title also runs to the end of the string; with a title the navigation bar
            // is placed outside the page, otherwise inside.
            if (value.contains("&android-custom-title=")) {
                zoneTitle = value.substring(value.indexOf("&android-custom-title=")).replace("&android-custom-title=", "");
                value = value.replace("&android-custom-title=" + zoneTitle, "");
            }
            HtmlFragment.HtmlFragmentBuilder builder = HtmlFragment.builder();
            builder.setFragmentClass(HtmlFullScreenFragment.class)
                    .setNavigation(zoneTitle == null ? NavigationBar.NAV_INSIDE : NavigationBar.NAV_OUTSIDE)
                    .setTitle(zoneTitle).setEntryUrl(value)
                    .launch(activity, OperateActivity.class);
        }
    }

    /**
     * "customonclick:" links report success to the callback without routing; any other link is
     * routed with the banner as target, and the callback is not called.
     */
    public static void routeWithCallback(Activity activity, Banner banner, String clickUrl, Callback<Void> callback) {
        if (clickUrl.startsWith("customonclick:")) {
            callback.onResult(new Response2<>(Response2.SUCCESS));
        } else {
            JumpRouter.route(activity, banner, clickUrl);
        }
    }
}
