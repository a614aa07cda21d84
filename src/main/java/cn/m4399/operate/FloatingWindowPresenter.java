/*
 * Drives a floating ball and its popup panels over the game for the logged-in user. It observes an
 * Observable: a UserInfo with a non-empty token creates the window, an empty token destroys it,
 * and Integer values set its opacity. Creating the window starts a chain of asynchronous requests
 * (lock state, coupon status, complaint message, then announcement), each of which may show a
 * panel on the ball. Every callback rechecks popupWindow because logout can null it meanwhile.
 * ReadRecord keeps which prompts were already seen.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Pair;

import cn.m4399.operate.coupon.CouponListDialog;
import cn.m4399.operate.extension.index.UserCenterDialog;
import cn.m4399.operate.extension.index.UserCenterHtmlDialog;
import cn.m4399.operate.support.network.HttpResponse2;

import java.util.Observable;
import java.util.Observer;

public class FloatingWindowPresenter implements FloatPanel.BoolCallback, Observer {

    /**
     * Null when no user is logged in, the feature is disabled or destroyPopup ran; most methods
     * test it before use.
     */
    private FloatingController popupWindow;
    /**
     * Keeps the coupon panel to at most once per login; reset on each new login.
     */
    private boolean couponChecked = false;
    /**
     * Stops the complaint prompt from showing twice in one login even if the message is not yet
     * marked read.
     */
    private boolean promptShown = false;
    /**
     * Set when the ball opens the user center; while it is set, onClockChanged shows nothing.
     */
    private boolean userCenterOpened = false;

    public FloatingWindowPresenter(Observable observable) {
        observable.addObserver(this);
    }

    /**
     * Always starts the announcement request, whatever this response is. The complaint panel shows
     * only when the message id is neither already prompted nor read, after which the ball is
     * locked. Otherwise the ball is locked only if ReadRecord reports the message lock as active.
     */
    private void showComplaintPrompt() {
        new MessageRequest().fetchLatest(new Callback<JsonResponse>() {
            @Override
            public void onResult(Response2<JsonResponse> response) {
                showAnnouncement();
                if (popupWindow == null) {
                    return;
                }
                if (response.isSuccess()) {
                    final String id = response.getData().getJson().optString("id");
                    if (promptShown || new ReadRecord().isMessageRead(id)) {
                        if (new ReadRecord().isMessageLocked()) {
                            popupWindow.setLocked(true);
                        }
                    } else {
                        popupWindow.showPanel(new FloatPanel.ConfigBuilder()
                                        .setTitle(ResUtils.getString(ResUtils.stringId("m4399_ope_fab_msg_prompt"))).setCancelable(true)
                                        .setTouchOutside(true).build(),
                                new FloatPanel.VoidCallback() {
                                    @Override
                                    public void onConfirm() {
                                        StatsReporter.record(3);
                                        showComplaint(id);
                                    }
                                });
                        popupWindow.setLocked(true);
                        promptShown = true;
                    }
                }
            }
        });
    }

    private ActivityStack getSdk() {
        return ActivityStack.getInstance();
    }

    /**
     * Unlocks the ball before opening the user center page at the fab config URL; popupWindow must
     * already be set.
     */
    private void openUserCenter() {
        StatsReporter.record(5);
        popupWindow.setLocked(false);
        new UserCenterDialog(ActivityStack.getInstance().getActivity(),
                getSdk().getConfig().fab.url).show();
    }

    /**
     * The ball's left and top on the screen; (0, 0) while no window exists.
     */
    public Pair<Integer, Integer> getWindowPosition() {
        if (popupWindow != null) {
            return popupWindow.getPosition();
        } else {
            return new Pair<>(0, 0);
        }
    }

    /**
     * Has no null check, so this and showWindow must only be called while a window exists.
     */
    public void hideWindow() {
        popupWindow.hideViews();
    }

    public void onFabClicked() {
        userCenterOpened = true;
        openUserCenter();
    }

    public void showWindow() {
        popupWindow.showViews();
    }

    @Override
    public void update(Observable o, Object arg) {
        // The token check covers login and logout: non-empty creates a new window and clears the
        // per-login flags, empty removes the window.
        if (arg instanceof UserInfo) {
            String token = ((UserInfo) arg).token;
            if (TextHelper.isAllNotEmpty(token)) {
                createPopup();
                couponChecked = false;
                promptShown = false;
            } else {
                destroyPopup();
            }
        } else if (arg instanceof Integer && popupWindow != null) {
            this.popupWindow.setOpacity((int) arg);
        }
    }

    /**
     * Unregistering from the ping monitor and clearing the callback keep a dropped window from
     * getting opacity updates or panel events. Nulling the field makes pending request callbacks
     * skip their UI work.
     */
    private void destroyPopup() {
        if (popupWindow == null) {
            return;
        }
        getSdk().getPingMonitor().deleteObserver(FloatingWindowPresenter.this);
        popupWindow.hide();
        popupWindow.setCallback(null);
        popupWindow = null;
    }

    /**
     * Shows the coupon panel only for a response body with code 200 and only once per login, then
     * continues the chain with showComplaintPrompt.
     */
    private void fetchCouponStatus() {
        ActivityStack.getInstance().getCoupon().fetchStatus(new Callback<HttpResponse2>() {
            @Override
            public void onResult(Response2<HttpResponse2> response) {
                if (response.getData() != null &&
                        response.getData().getJsonBody() != null &&
                        response.getData().getJsonBody().optInt("code", 0) == 200
                        && !couponChecked) {
                    couponChecked = true;
                    int delay = getSdk().getCoupon().getDelay();
                    // Returning here also skips showComplaintPrompt, ending the chain when the
                    // window is gone.
                    if (popupWindow == null) {
                        return;
                    }
                    // Whole minutes, rounded down with a floor of 1: delay 150 gives 2 and delay
                    // 30 gives 1. A delay of exactly 0 uses a different message with no minute
                    // count.
                    int minute = delay / 60;
                    if (minute == 0) {
                        minute = 1;
                    }
                    String msg = delay == 0 ?
                            ResUtils.getString(ResUtils.stringId("m4399_ope_fab_delay_coupon_receive"))
                            : ResUtils.formatString(ResUtils.stringId("m4399_ope_fab_delay_prompt"), minute);
                    popupWindow.showPanel(new FloatPanel.ConfigBuilder()
                                    .setTitle(msg).setCancelable(true).build(),
                            new FloatPanel.VoidCallback() {
                                @Override
                                public void onConfirm() {
                                    new CouponListDialog(getSdk().getActivity(),
                                            ActivityStack.getInstance().getConfig().coupon.url, "").show();
                                }
                            });
                }
                // Runs whether or not the coupon panel appeared, except after the early return
                // above.
                showComplaintPrompt();
            }
        });
    }

    /**
     * Locks the ball when the state request succeeds; the coupon chain starts right away without
     * waiting for it.
     */
    private void refreshStatus() {
        new StateRequest().fetch(new Callback<Void>() {
            @Override
            public void onResult(Response2<Void> response) {
                if (popupWindow != null) {
                    if (response.isSuccess()) {
                        popupWindow.setLocked(true);
                    }
                }
            }
        });
        fetchCouponStatus();
    }

    /**
     * Shows an announcement only if its "time" value is not yet marked read. Confirming opens its
     * "url" with an ACTION_VIEW intent from the current activity, and is skipped if there is no
     * activity. The panel message takes the "title" field and the panel title takes "content".
     */
    private void showAnnouncement() {
        new AnnouncementRequest().fetch(new Callback<JsonResponse>() {
            @Override
            public void onResult(Response2<JsonResponse> response) {
                if (!response.isSuccess()) {
                    return;
                }
                final JsonResponse announcement = response.getData();
                boolean read = new ReadRecord()
                        .isAnnouncementRead(announcement.getJson().optString("time"));
                if (popupWindow != null && !read) {
                    popupWindow.showPanel(new FloatPanel.ConfigBuilder()
                                    .setMessage(announcement.getJson().optString("title"))
                                    .setTitle(announcement.getJson().optString("content"))
                                    .setCancelable(true).setTouchOutside(true).build(),
                            new FloatPanel.VoidCallback() {
                                @Override
                                public void onConfirm() {
                                    StatsReporter.record(4);
                                    Intent it = new Intent();
                                    it.setAction(Intent.ACTION_VIEW);
                                    it.setData(Uri.parse(announcement.getJson().optString("url")));
                                    Activity activity = getSdk().getActivity();
                                    if (activity != null) {
                                        activity.startActivity(it);
                                    }
                                }
                            });
                }
            }
        });
    }

    /**
     * Does nothing when the fab is disabled in config; an existing window is hidden before a new
     * one replaces it.
     */
    private void createPopup() {
        if (!getSdk().getConfig().fab.enabled) {
            return;
        }
        if (popupWindow != null) {
            popupWindow.hide();
        }
        try {
            // Registered before building so opacity updates reach this presenter. The ball's size
            // comes from the server config, and its edge and gravity from the OperateCenter
            // config.
            getSdk().getPingMonitor().addObserver(FloatingWindowPresenter.this);
            FloatPanel.PanelBuilder builder = FloatPanel.newPanelBuilder(getSdk()
                    .getActivity())
                    .setSize(getSdk().getConfig().fab.width, getSdk().getConfig().fab.height)
                    .setEdge(
                            OperateCenter.getInstance().getConfig().getPopWinPosition()
                                    .ordinal())
                    .setGravity(
                            OperateCenter.getInstance().getConfig().getPopLogoStyle());
            // The field is set before start and setCallback so the prompts and requests below find
            // it. An exception anywhere here is reported and printed, and popupWindow keeps
            // whatever value it had at that point.
            this.popupWindow = new FloatingController(builder);
            popupWindow.start();
            popupWindow.setCallback(this);
            showStatusPrompts();
            refreshStatus();
        } catch (Exception e) {
            new EventTracker().setAction("operate.popwindow.create")
                    .putThrowable(e).report();
            e.printStackTrace();
        }
    }

    @Override
    public void onChanged(boolean b) {
        if (b) {
            if (new ReadRecord().shouldShowLockTip()) {
                Toaster2.show(ResUtils.stringId("m4399_ope_fab_lock_touch_prompt"));
            }
        } else {
            userCenterOpened = false;
            new ReadRecord().resetLock();
            openUserCenter();
        }
    }

    /**
     * Restores the lock from ReadRecord and shows the close prompt if it is due; called right
     * after the window starts.
     */
    private void showStatusPrompts() {
        if (new ReadRecord().isLocked()) {
            popupWindow.setLocked(true);
        }
        if (new ReadRecord().shouldShowClosePrompt()) {
            popupWindow.show(new FloatPanel.ConfigBuilder()
                    .setMessage(ResUtils.getString(ResUtils.stringId("m4399_ope_fab_close_prompt")))
                    .setTitle(ResUtils.getString(ResUtils.stringId("m4399_ope_fab_close_prompt_content")))
                    .build());
        }
    }

    /**
     * Fetches the complaint-list page URL and opens it in an HTML dialog. On success the lock is
     * reset and the message id is marked read, so showComplaintPrompt will not prompt for it
     * again. On failure a network toast is shown.
     */
    private void showComplaint(final String complaintId) {
        new MessageRequest().fetchPage("complaintList", new Callback<JsonResponse>() {
            @Override
            public void onResult(Response2<JsonResponse> response) {
                if (response.isSuccess()) {
                    new UserCenterHtmlDialog(getSdk().getActivity(),
                            ResUtils.getString(ResUtils.stringId("m4399_ope_uc_information_center")),
                            response.getData().getJson().optString("url")).show();
                    new ReadRecord().resetLock();
                    new ReadRecord().markMessageRead(complaintId);
                    // The window is gone if the user logged out meanwhile.
                    if (popupWindow != null) {
                        popupWindow.setLocked(false);
                    }
                } else {
                    Toaster2.show(ResUtils.stringId("m4399_ope_coupon_network_abnormal"));
                }
            }
        });
    }

    /**
     * Acts only while a window exists and the user center was not opened by the ball. A due clock
     * shows the clock prompt, pausing the window first when reset is true; otherwise the complaint
     * check runs.
     */
    public void onClockChanged(boolean reset) {
        if(popupWindow != null && !userCenterOpened) {
            if (new ReadRecord().isClockDue(true)) {
                if (reset) {
                    popupWindow.onPause();
                }
                popupWindow.show(new FloatPanel.ConfigBuilder()
                        .setMessage(ResUtils.getString(ResUtils.stringId("m4399_ope_fab_clock_prompt")))
                        .setTitle(ResUtils.getString(ResUtils.stringId("m4399_ope_fab_clock_prompt_content")))
                        .build());
            } else {
                showComplaintPrompt();
            }
        }
    }
}
