/*
 * Launcher for customer-service pages that carry settings in the URL after an "?sdk_54kf" marker.
 * launch parses those settings into a map and rewrites the entry URL, navigation mode, title and
 * the static orientation in the args. It then starts the owner activity with either
 * CustomerServiceFragment54 or the configured fragment class. Below Android M, an alternate_link
 * setting replaces the whole URL and the configured fragment is kept.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.os.Build;

import cn.m4399.operate.SdkInfo;
import cn.m4399.operate.TextHelper;
import cn.m4399.operate.extension.ics.CustomerServiceFragment54;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.support.app.NavigationBar;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class HtmlFullScreenFragment54 extends HtmlFullScreenFragment {
    /**
     * Reset to an empty string on every launch and set only in the sdk_54kf branch; it is null
     * there when the URL has no orientation setting.
     */
    public static String orientation;
    /**
     * Arg keys under which launch reads and rewrites the entry URL and navigation mode.
     */
    private static final String ENTRY_URL_KEY = "HtmlFragment.KEY_ENTRY_URL";
    private static final String NAVIGATION_KEY = "HtmlFragment.KEY_NAVIGATION";
    private static final String ALTERNATE_LINK_KEY = "alternate_link";

    public static FragmentLauncher newBuilder() {
        return new FragmentLauncher();
    }

    /**
     * Same as newBuilder.
     */
    public static FragmentLauncher builder() {
        return newBuilder();
    }

    static public class FragmentLauncher extends HtmlFragment.HtmlFragmentBuilder {

        private Map<String, String> parseUrl(String url) {
            Map<String, String> data = new HashMap<>();
            String[] kv = url.split("\\?sdk_54kf");
            data.put("url", kv[0]);
            if (kv.length > 1) {
                String[] group = kv[1].split("&");
                for (String s : group) {
                    // A value that contains '=' keeps only the text before its second '='; a key
                    // with no '=' maps to an empty string.
                    String[] tmp = s.split("=");
                    try {
                        String key = URLDecoder.decode(tmp[0], "UTF-8"),
                                value = "";
                        if (tmp.length > 1) {
                            value = URLDecoder.decode(tmp[1], "UTF-8");
                        }
                        data.put(key, value);
                    } catch (Exception e) {
                    }
                }

                // Append the remaining query part to the alternate link.
                if (url.contains(ALTERNATE_LINK_KEY) && kv.length > 2) {
                    data.put(ALTERNATE_LINK_KEY, data.get(ALTERNATE_LINK_KEY) + "?" + kv[2]);
                }
            }
            return data;
        }

        @Override
        public void launch(Activity activity, Class<? extends AbsActivity> ownerClass) {
            String url = args.getString(ENTRY_URL_KEY);
            boolean isSDK54KFPrefix = false;
            HtmlFullScreenFragment54.orientation = "";
            if (url.contains("sdk_54kf")) {
                isSDK54KFPrefix = true;
                Map<String, String> uri = parseUrl(url);
                // Below M with an alternate link, only the entry URL is replaced, so the
                // configured fragment opens with the old title and navigation.
                if (SdkInfo.sdkInt < Build.VERSION_CODES.M && uri.get(ALTERNATE_LINK_KEY) != null) {
                    args.putString(ENTRY_URL_KEY, uri.get(ALTERNATE_LINK_KEY));
                    isSDK54KFPrefix = false;
                } else {
                    args.putString(ENTRY_URL_KEY, uri.get("url"));
                    // A numeric navigation setting wins, otherwise the existing arg, otherwise
                    // NAV_OUTSIDE.
                    args.putInt(NAVIGATION_KEY, TextHelper.parseIntOr(uri.get("navigation"), args.getInt(NAVIGATION_KEY, NavigationBar.NAV_OUTSIDE)));
                    args.putString("AbsFragment.KEY_FRAGMENT_TITLE", uri.get("title"));
                    HtmlFullScreenFragment54.orientation = uri.get("orientation");
                }
            } else {
                isSDK54KFPrefix = false;
            }
            // The sdk_54kf branch always opens CustomerServiceFragment54 unless the pre-M
            // alternate-link case cleared the flag.
            AbsActivity.builder(activity, ownerClass).withEntryFragment(isSDK54KFPrefix ? CustomerServiceFragment54.class : fragmentClass).setArgs(args).start();
        }
    }
}
