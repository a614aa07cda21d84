package cn.m4399.operate;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.URLUtil;

import cn.m4399.operate.coupon.CouponListDialog;
import cn.m4399.operate.extension.index.UserCenterDialog;

/**
 * Opens pages of the game box app: a route (game details, forum, gifts, a thread...) goes to the
 * app's router with its arguments and this game's package; when the app is not installed or
 * does not take the route, the route's web page opens instead: the one the caller gave, else the
 * one the loaded config names for the route (see configPage).
 * e.g. {@code new ActionRouter().forum().url(circleWap).open(activity)}.
 */
public class ActionRouter {
    static final String GAME_BOX_PACKAGE = "com.m4399.gamecenter";
    static final String ACTION_ROUTER = "com.m4399.gamecenter.action.ROUTER";

    /**
     * This is null for the game box app itself: buildIntent then uses its launch intent and
     * configPage its gameBoxUrl.
     */
    private String route;
    /**
     * Arguments build up across calls on one object; choosing another route keeps the earlier
     * ones.
     */
    private final Bundle args = new Bundle();
    private String url;
    private String title;

    /**
     * @return whether the game box app takes the intent action
     */
    public static boolean isActionAvailable(String action) {
        return ActivityUtils.canResolve(action, GAME_BOX_PACKAGE);
    }

    public static boolean isGameBoxPackage(String action) {
        return isActionAvailable(action);
    }

    /**
     * This replaces only the route; url, title and args set before stay.
     */
    private ActionRouter to(String route) {
        this.route = route;
        return this;
    }

    /**
     * The web page opened when the game box cannot take the route.
     */
    public ActionRouter url(String url) {
        this.url = url;
        return this;
    }

    public ActionRouter setHtmlUrl(String url) {
        return url(url);
    }

    public ActionRouter title(String title) {
        this.title = title;
        return this;
    }

    public ActionRouter setTitle(String title) {
        return title(title);
    }

    public ActionRouter toUserCenter(String uin) {
        args.putString("uin", uin);
        return to("user_center");
    }

    /**
     * This game's page in the game box (the game is named by its package).
     */
    public ActionRouter toGameDetails() {
        return to("game_detail");
    }

    public ActionRouter gameDetail(int gameId) {
        args.putInt("game_id", gameId);
        return to("game_detail");
    }

    /**
     * This game's page, where the game box offers the newer version.
     */
    public ActionRouter externalUpdate() {
        args.putBoolean("upgrade", true);
        return to("game_detail");
    }

    public ActionRouter toGameForums() {
        return to("game_forum");
    }

    public ActionRouter forum() {
        return toGameForums();
    }

    public ActionRouter circle() {
        return toGameForums();
    }

    public ActionRouter toPostDetail(int threadId, int forumId, String source) {
        args.putInt("thread_id", threadId);
        args.putInt("forum_id", forumId);
        args.putString("source", source);
        return to("post_detail");
    }

    public ActionRouter circleThread(int threadId, int circleId, String source) {
        return toPostDetail(threadId, circleId, source);
    }

    public ActionRouter route(int forumId, int threadId, String source) {
        return toPostDetail(threadId, forumId, source);
    }

    public ActionRouter toStrategy() {
        return to("strategy");
    }

    public ActionRouter strategy() {
        return toStrategy();
    }

    public ActionRouter toZoneTopic() {
        return to("zone_topic");
    }

    public ActionRouter dynamic() {
        return toZoneTopic();
    }

    public ActionRouter toGameTab() {
        return to("game_tab");
    }

    public ActionRouter toGameWebsite() {
        return to("website");
    }

    public ActionRouter website() {
        return toGameWebsite();
    }

    public ActionRouter qa() {
        return to("qa");
    }

    public ActionRouter gift(String giftAction) {
        args.putString("gift_action", giftAction);
        return to("gift");
    }

    public ActionRouter giftId(String giftAction) {
        return gift(giftAction);
    }

    public ActionRouter toGiftRouter(String url) {
        return url(url).to("gift");
    }

    public ActionRouter toCoupon(String couponId) {
        args.putString("coupon_id", couponId);
        return to("coupon");
    }

    /**
     * An activity page; extra is its web address, or else its title.
     */
    public ActionRouter toActivityDetail(int activityId, String extra) {
        args.putInt("activity_id", activityId);
        // Only http and https addresses count as a page; anything else, null included, becomes the
        // title.
        if (URLUtil.isNetworkUrl(extra)) {
            url = extra;
        } else {
            title = extra;
        }
        return to("activity_detail");
    }

    public ActionRouter toToolWebview(int toolId, String title, String url) {
        args.putInt("tool_id", toolId);
        return title(title).url(url).to("tool");
    }

    public ActionRouter toolInfo(int toolId, String title, String url) {
        return toToolWebview(toolId, title, url);
    }

    public ActionRouter tool(String url) {
        return url(url).to("tool");
    }

    /**
     * The game box app itself, at its start page.
     */
    public ActionRouter toGameBox() {
        // This clears only the route; a url set before still serves as the fallback page in open.
        route = null;
        return this;
    }

    public ActionRouter forGameBox() {
        return toGameBox();
    }

    public boolean openGameBox(Activity activity) {
        return toGameBox().open(activity);
    }

    public boolean openGameBoxApp(Activity activity) {
        return openGameBox(activity);
    }

    /**
     * The intent for the game box: its router for a route, its launch intent otherwise (null when
     * the app is not installed).
     */
    Intent buildIntent(Activity activity) {
        if (route == null) {
            // This is null when the app is not installed, and open then falls back to a web page.
            return activity.getPackageManager().getLaunchIntentForPackage(GAME_BOX_PACKAGE);
        }
        Intent intent = new Intent(ACTION_ROUTER).setPackage(GAME_BOX_PACKAGE);
        intent.putExtra("router", route);
        intent.putExtra("package", activity.getPackageName());
        if (title != null) {
            intent.putExtra("title", title);
        }
        if (url != null) {
            intent.putExtra("url", url);
        }
        // Args go in last, so one of the same name as router, package, title or url would replace
        // it.
        intent.putExtras(args);
        return intent;
    }

    /**
     * Opens the route in the game box, or its web page.
     *
     * @return whether a page was opened
     */
    public boolean open(Activity activity) {
        if (!ActivityUtils.isAlive(activity)) {
            return false;
        }
        Intent intent = buildIntent(activity);
        // The intent must resolve and also start; if either fails, the web page is tried.
        if (intent != null && intent.resolveActivity(activity.getPackageManager()) != null
                && Toaster2.startActivity(activity, intent)) {
            return true;
        }
        // A url given by the caller wins over the config's page.
        String page = TextUtils.isEmpty(url) ? configPage() : url;
        if (TextUtils.isEmpty(page)) {
            Toaster2.show(ResUtils.stringId("m4399_ope_game_box_not_installed"));
            return false;
        }
        // The user center and the coupon list are pages of the SDK's own web dialogs.
        if ("user_center".equals(route)) {
            new UserCenterDialog(activity, page).show();
            return true;
        }
        if ("coupon".equals(route)) {
            new CouponListDialog(activity, page, args.getString("coupon_id")).show();
            return true;
        }
        // This returns what Toaster2.startActivity reports, so false when no app opens the page.
        return Toaster2.startActivity(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(page)));
    }

    /**
     * The route's web page in the loaded config: the game box's own address for the app itself,
     * the floating button's user-center page, the coupon list, and the forum (also for a thread),
     * strategy and gift wap pages; "" for the other routes and before the config is loaded.
     */
    private String configPage() {
        ConfigModel config = ActivityStack.getInstance().getConfig();
        // Before the config is loaded, the page is "" and open shows the not-installed message.
        if (config == null) {
            return "";
        }
        if (route == null) {
            return config.game.gameBoxUrl;
        }
        switch (route) {
            case "user_center":
                return config.fab.url;
            case "coupon":
                return config.coupon.url;
            case "game_forum":
            // A thread falls back to the forum's wap page, since no thread page is configured.
            case "post_detail":
                return config.gamebox.circleWap;
            case "strategy":
                return config.gamebox.raiderWap;
            case "gift":
                return config.gamebox.giftWap;
            default:
                return "";
        }
    }

    public boolean navigate(Activity activity) {
        return open(activity);
    }

    public boolean launch(Activity activity) {
        return open(activity);
    }

    public boolean start(Activity activity) {
        return open(activity);
    }
}
