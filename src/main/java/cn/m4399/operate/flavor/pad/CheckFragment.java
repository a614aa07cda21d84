/*
 * Shows a three-step checklist (network, main app, purchase) and drives the paid check from it.
 * Each step is an int row in stepItems; refreshStepStates sets the rows from network and version
 * checks on every resume. applyStepStyle redraws a row and, for the in-progress state, starts the
 * paid-check activity once. The reply in onActivityResult either marks a failure with an action
 * link, or starts PurchaseReporter, collapses the card, reports success through
 * CheckActions.callback and closes the activity.
 */
package cn.m4399.operate.flavor.pad;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.ActivityStack;
import cn.m4399.operate.ActivityUtils;
import cn.m4399.operate.AppContext;
import cn.m4399.operate.AppUtils;
import cn.m4399.operate.DeviceUtils;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.Response2;
import cn.m4399.operate.Toaster2;
import cn.m4399.operate.support.app.AbsFragment;

public class CheckFragment extends AbsFragment {
    /**
     * Holds the last "result" extra from the paid check, with STATE_HIDDEN meaning none. onPause
     * resets it, so a resume after leaving the screen (for example to log in) runs the check
     * again.
     */
    private int resultCode = CheckActions.STATE_HIDDEN;

    /**
     * Stays true while a paid-check activity is outstanding, which keeps applyStepStyle from
     * launching a second one.
     */
    private boolean waitingResult;
    /**
     * Each row is {step number 1-3, title string id, action label id or 0, state}. The state is
     * STATE_HIDDEN (grey), 0 (done), RESULT_REPORT (red with action shown) or 2 (in progress,
     * which starts the check).
     */
    private static int[][] stepItems;
    private NetworkCheck networkReceiver;

    @Override
    protected int getLayoutId() {
        return ResUtils.getLayout("m4399_pad_flow_fragment");
    }

    @Override
    protected void initViews() {
        RelativeLayout verifyLayout = (RelativeLayout) findView(ResUtils.getId("m4399_pad_verify_layout"));
        RelativeLayout.LayoutParams layoutlp = (RelativeLayout.LayoutParams) verifyLayout.getLayoutParams();
        // On pads the card is 407dp wide for a non-portrait config on an activity not requested as
        // portrait, and 308dp otherwise.
        if (ActivityUtils.isPad(getActivity())) {
            layoutlp.width = !OperateCenter.getInstance().getConfig().isPortrait()
                    && getActivity().getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    ? ResUtils.dp(407.f) : ResUtils.dp(308.f);
        }
        verifyLayout.setLayoutParams(layoutlp);
        // Must run before anything calls applyStepStyle, since it builds stepItems and the row
        // views.
        bindStepClicks();

        // Register receiver
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        networkReceiver = new NetworkCheck(this);
        // Registration here and unregistration in onDestroy use the same isPad test, so they stay
        // paired.
        if (ActivityUtils.isPad(getActivity())) getActivity().registerReceiver(networkReceiver, filter);
    }

    @Override
    public boolean onBackIntercepted() {
        // Back closes the whole app instead of returning to the game, and returning true consumes
        // the event.
        AppUtils.exitApp(ActivityStack.getInstance().getActivity());
        return true;
    }

    /**
     * Walks the steps in order and stops at the first that fails. With a network but no main app
     * version, step 2 turns red with the install label and step 3 greys out. Only when both checks
     * pass and no result is held does step 3 enter state 2, which starts the check.
     */
    void refreshStepStates() {
        if (!ActivityUtils.isNetworkConnected()) {
            stepItems[0][1] = ResUtils.getString("m4399_pad_un_connect_network");
            stepItems[0][3] = CheckActions.RESULT_REPORT;

            applyStepStyle(stepItems[0]);
            return;
        }
        stepItems[0][1] = ResUtils.getString("m4399_pad_connected_network");
        stepItems[0][3] = 0;
        applyStepStyle(stepItems[0]);
        String gameBoxVersion = AppUtils.getMainAppVersion();
        // An empty version means the main app is not installed; a present but smaller one needs an
        // upgrade. The two cases pick different title and action labels.
        if (TextUtils.isEmpty(gameBoxVersion)
                || gameBoxVersion.compareTo(CheckActions.MIN_GAME_BOX_VERSION) < 0) {
            boolean installed = !TextUtils.isEmpty(gameBoxVersion);
            stepItems[1][1] = ResUtils.getString(installed
                    ? "m4399_pad_game_box_version_is_lower"
                    : "m4399_pad_not_installed_game_box");
            stepItems[1][2] = ResUtils.getString(installed
                    ? "m4399_pad_upgrade_now"
                    : "m4399_pad_install_now");
            stepItems[1][3] = CheckActions.RESULT_REPORT;
            applyStepStyle(stepItems[1]);

            stepItems[2][1] = ResUtils.getString("m4399_pad_purchased");
            stepItems[2][3] = CheckActions.STATE_HIDDEN;
            applyStepStyle(stepItems[2]);
            return;
        }
        stepItems[1][1] = ResUtils.getString("m4399_pad_installed_game_box");
        stepItems[1][3] = 0;
        applyStepStyle(stepItems[1]);
        // Skipped when a result already arrived. Activity results are delivered before onResume,
        // so a red reply state is not overwritten by a fresh check.
        if (resultCode == CheckActions.STATE_HIDDEN) {
            stepItems[2][3] = 2;
            applyStepStyle(stepItems[2]);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cleared for any request code, so a later state-2 row can launch the check again.
        waitingResult = false;

        if (requestCode != CheckActions.REQUEST_CODE_PURCHASE) {
            return;
        }

        // 默认显示失败状态
        stepItems[2][1] = ResUtils.getString("m4399_pad_failure");
        stepItems[2][2] = ResUtils.getString("m4399_pad_retry");
        stepItems[2][3] = CheckActions.RESULT_REPORT;

        // Without reply data the row keeps the failure and retry defaults, and resultCode is left
        // unchanged.
        if (data == null) {
            applyStepStyle(stepItems[2]);
            return;
        }

        // A missing "result" gives 0, which matches no RESULT_ value. The row then shows failure
        // with the retry label, and the step 3 click handler has no branch for 0.
        this.resultCode = data.getIntExtra("result", 0);

        // A report result means the purchase was confirmed, and startPurchaseReport replaces the
        // failure defaults set above.
        if (this.resultCode == CheckActions.RESULT_REPORT) {
            String reportUrl = data.getStringExtra("report_url");
            String uid = data.getStringExtra("uid");
            startPurchaseReport(reportUrl, uid);
            return;
        }

        if (this.resultCode == CheckActions.RESULT_NEED_LOGIN) {
            stepItems[2][1] = ResUtils.getString("m4399_pad_un_login");
            stepItems[2][2] = ResUtils.getString("m4399_pad_login_now");
        } else if (this.resultCode == CheckActions.RESULT_NEED_PURCHASE) {
            stepItems[2][1] = ResUtils.getString("m4399_pad_un_purchase");
            stepItems[2][2] = ResUtils.getString("m4399_pad_purchase_now");
        }
        // Login and purchase results keep the red state but get their own labels. The step 3 click
        // handler turns these into a login or game-detail launch.
        stepItems[2][3] = CheckActions.RESULT_REPORT;
        applyStepStyle(stepItems[2]);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Main app versions below MIN_ORIENTATION_VERSION get portrait locked. This matches
        // startPaidCheck, which passes an orientation only to versions at or above it.
        if (!TextUtils.isEmpty(AppUtils.getMainAppVersion()) && AppUtils.getMainAppVersion().compareTo(CheckActions.MIN_ORIENTATION_VERSION) < 0) {
            setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            DeviceUtils.clearLegacyData(getActivity());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (ActivityUtils.isPad(getActivity())) getActivity().unregisterReceiver(networkReceiver);
    }

    @Override
    public void onPause() {
        super.onPause();
        // 清空结果
        this.resultCode = CheckActions.STATE_HIDDEN;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs every time the screen returns, so coming back from network settings or an install
        // re-evaluates the steps.
        refreshStepStates();
    }

    /**
     * Row order matters: addStep and fillStepViews find each row's view at child index (step
     * number minus one). The container must start empty and receive steps 1, 2 and 3 in that
     * order.
     */
    private void bindStepClicks() {
        // 设置步骤内容
        stepItems = new int[][]{
                new int[]{0x1, ResUtils.getString("m4399_pad_connect_network"), 0, CheckActions.STATE_HIDDEN},
                new int[]{0x2, ResUtils.getString("m4399_pad_install_game_box"), 0, CheckActions.STATE_HIDDEN},
                new int[]{0x3, ResUtils.getString("m4399_pad_purchased"), 0, CheckActions.STATE_HIDDEN}
        };
        // 设置网络
        addStep(stepItems[0], new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                NetworkCheck.openSettings(getContext());
            }
        });
        // 安装游戏大厅
        addStep(stepItems[1], new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CheckActions.openWebsite(getContext());
            }
        });
        // 购买游戏
        addStep(stepItems[2], new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Every action needs a network; when offline, only a toast is shown.
                if (ActivityUtils.isNetworkConnected()) {
                    // Login and game detail open other screens. The resulting pause resets
                    // resultCode, and the following resume restarts the check.
                    if (resultCode == CheckActions.RESULT_NEED_LOGIN) {
                        CheckActions.openLogin(getContext());
                    } else if (resultCode == CheckActions.RESULT_NEED_PURCHASE) {
                        CheckActions.openGameDetail(getContext());
                    } else if (resultCode == CheckActions.RESULT_RETRY) {
                        // Retry puts the row back into state 2, which starts a new check if none
                        // is outstanding.
                        stepItems[2][3] = 2;
                        applyStepStyle(stepItems[2]);
                    }
                } else {
                    Toaster2.show(ResUtils.getString("m4399_network_error_no_connection"));
                }
            }
        });
    }

    /**
     * Marks step 3 done at once, then waits 500 ms before reporting starts and the card collapses.
     */
    private void startPurchaseReport(String reportUrl, String uid) {
        final PurchaseReporter report = new PurchaseReporter();
        report.setReportUrl(reportUrl);
        report.setUid(uid);

        stepItems[2][1] = ResUtils.getString("m4399_pad_purchased_this_game");
        stepItems[2][3] = 0;
        applyStepStyle(stepItems[2]);

        View container = findView(ResUtils.getId("m4399_pad_verify_layout"));
        container.postDelayed(new Runnable() {

            @Override
            public void run() {
                report.startReporting(getContext());
                playVerifyAnimation();
            }
        }, 500);
    }

    private void playVerifyAnimation() {
        final RelativeLayout verifyLayout = (RelativeLayout) findView(ResUtils.getId("m4399_pad_verify_layout"));

        // Animates the card from its current measured height down to 74dp.
        int startHeight = verifyLayout.getMeasuredHeight();
        // Adding 0.5 rounds to the nearest pixel, so density 2.0 gives 148.5, which becomes 148.
        // The fixed 2.162162 factor is used only when the fragment is not attached, since
        // getResources needs an attached fragment.
        int endHeight = (int) (74 * (isAdded()
                ? getResources().getDisplayMetrics().density
                : 2.162162f) + 0.5f);

        ValueAnimator animator = ValueAnimator.ofInt(startHeight, endHeight);
        animator.setDuration(500);
        animator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
                // Switches the card from the step list to the success icon and tip as the shrink
                // begins.
                setViewVisible(ResUtils.getId("m4399_pad_verify_container"), false);
                setViewVisible(ResUtils.getId("m4399_pad_success"), true);
                setViewVisible(ResUtils.getId("m4399_pad_tv_verify_pass_tip"), true);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The 800 ms pause leaves the success state visible before the stored callback
                // reports success and the activity closes.
                verifyLayout.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        CheckActions.callback.onResult(Response2.SUCCESS);
                        finishActivity();
                    }
                }, 800);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame writes the animated value into the layout height, resizing the card.
                ViewGroup.LayoutParams layoutParams = verifyLayout.getLayoutParams();
                layoutParams.height = (Integer) animation.getAnimatedValue();
                verifyLayout.setLayoutParams(layoutParams);
            }
        });
        animator.start();
    }

    /**
     * Appends a freshly inflated row and fills it with this step. The click listener goes on the
     * action label only.
     */
    private void addStep(int[] stepValue, View.OnClickListener l) {
        LinearLayout linearLayout = (LinearLayout) findView(ResUtils.getId("m4399_pad_id_ll_item"));
        linearLayout.addView(AppContext.inflate(ResUtils.getLayout("m4399_pad_flow_item")));
        View itemView = fillStepViews(linearLayout, stepValue);
        TextView textView = (TextView) itemView.findViewById(ResUtils.getId("m4399_pad_tv_set_action"));
        textView.setOnClickListener(l);

        // 最后一步隐藏连接线
        if (stepValue[0] == 3) {
            linearLayout.getChildAt(stepValue[0] - 1)
                    .findViewById(ResUtils.getId("m4399_ope_id_view_line")).setVisibility(View.GONE);
        }
    }

    /**
     * 填充每个步骤的内容
     */
    private View fillStepViews(LinearLayout linearLayout, int[] stepValue) {
        // Called both when a row is built and on every restyle, so the title, label and line are
        // rewritten each time. An action id of 0 leaves the current label text in place.
        View itemView = linearLayout.getChildAt(stepValue[0] - 1);
        TextView step = (TextView) itemView.findViewById(ResUtils.getId("m4399_pad_tv_step"));
        step.setText(String.valueOf(stepValue[0]));
        TextView stepTitle = (TextView) itemView.findViewById(ResUtils.getId("m4399_pad_tv_title"));
        // The title is capped at 172dp for a non-portrait config and activity, and at 126dp when
        // either is portrait.
        stepTitle.setMaxWidth(ResUtils.dp(
                !OperateCenter.getInstance().getConfig().isPortrait()
                        && getActivity().getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                        ? 172.f : 126.f));
        stepTitle.setText(stepValue[1]);
        TextView action = (TextView) itemView.findViewById(ResUtils.getId("m4399_pad_tv_set_action"));
        if (stepValue[2] != 0) {
            action.setText(stepValue[2]);
        }
        // The row's line view is hidden only for greyed steps.
        if (stepValue[3] == CheckActions.STATE_HIDDEN) {
            linearLayout.getChildAt(stepValue[0] - 1).findViewById(ResUtils.getId("m4399_pad_line")).setVisibility(View.GONE);
        } else {
            linearLayout.getChildAt(stepValue[0] - 1).findViewById(ResUtils.getId("m4399_pad_line")).setVisibility(View.VISIBLE);
        }
        return itemView;
    }

    /**
     * Maps the state to colors and visibility. RESULT_REPORT gives red with the action shown, 0
     * gives the primary color, and STATE_HIDDEN gives grey text. Any other value shows the
     * spinner.
     */
    private void applyStepStyle(int[] stepValue) {
        int stepBgColorID = ResUtils.getColor("m4399_pad_color_white_dedede");
        int stepTextColorID = ResUtils.getColor("m4399_pad_color_black_000000");
        int actionVisibility = View.VISIBLE;
        int progressVisibility;
        int okIconVisibility;
        if (stepValue[3] == CheckActions.RESULT_REPORT) {
            stepBgColorID = ResUtils.getColor("m4399_pad_color_red_ff5746");
            stepTextColorID = ResUtils.getColor("m4399_pad_color_red_ff5746");
            progressVisibility = View.GONE;
            okIconVisibility = View.GONE;
        } else if (stepValue[3] == 0) {
            stepBgColorID = ResUtils.getColor("m4399_ope_color_primary");
            stepTextColorID = ResUtils.getColor("m4399_ope_color_primary");
            progressVisibility = actionVisibility = View.GONE;
            okIconVisibility = View.VISIBLE;
        } else if (stepValue[3] == CheckActions.STATE_HIDDEN) {
            stepTextColorID = ResUtils.getColor("m4399_pad_color_gray_40000000");
            progressVisibility = actionVisibility = View.GONE;
            okIconVisibility = View.VISIBLE;
        } else {
            progressVisibility = View.VISIBLE;
            actionVisibility = View.GONE;
            okIconVisibility = View.VISIBLE;
        }

        // The row is refilled first, so its title and label match the new state before the colors
        // are applied.
        View stepItemView = fillStepViews((LinearLayout) findView(ResUtils.getId("m4399_pad_id_ll_item")), stepValue);
        GradientDrawable stepGradient = (GradientDrawable) stepItemView
                .findViewById(ResUtils.getId("m4399_pad_tv_step"))
                .getBackground();
        stepGradient.setColor(getResources().getColor(stepBgColorID));
        ((TextView) stepItemView.findViewById(ResUtils.getId("m4399_pad_tv_title")))
                .setTextColor(getResources().getColor(stepTextColorID));
        stepItemView.findViewById(ResUtils.getId("m4399_pad_tv_set_action")).setVisibility(actionVisibility);
        View progressView = stepItemView.findViewById(ResUtils.getId("m4399_pad_progress"));
        progressView.setVisibility(progressVisibility);
        // Greyed rows leave the check icon and the spinner animation as they were.
        if (stepValue[3] != CheckActions.STATE_HIDDEN) {
            if (progressVisibility == View.GONE) {
                stepItemView.findViewById(ResUtils.getId("m4399_pad_iv_ok")).setVisibility(okIconVisibility);
                progressView.clearAnimation();
            } else {
                // State 2 starts the spinner and the paid check only once per outstanding request.
                // A second restyle while waiting just keeps the spinner visible.
                if (!waitingResult) {
                    progressView.startAnimation(AnimationUtils.loadAnimation(getContext(), ResUtils.getAnim("m4399_ope_rotate_refresh")));
                    CheckActions.startPaidCheck(this);
                    waitingResult = true;
                }
            }
        }
    }
}
